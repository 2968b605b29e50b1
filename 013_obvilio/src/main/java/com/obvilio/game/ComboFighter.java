/*
 * Runs a key-driven fighter whose update is a state machine on the state field, with combos built
 * from skill sequences. Keys 8192 and 16 load a sequence from the stage's skill slots, nextMove
 * walks it, and startMove charges energy and swaps sprite to templates[action]. Each update the
 * move handler hits targets found by findTarget, and when an animation ends updateInput or
 * updateAfterAction chains the next move or calls resetToIdle. Incoming hits go through
 * requestAttack, consumeEnergy and tickDrain, and drawExtra floats the damage number. templates,
 * level, experience, loaded and paused are static and shared by every instance, and initFromData
 * must run before stopMoving.
 */
package com.obvilio.game;

import javax.microedition.lcdui.Graphics;

import com.obvilio.engine.GameCanvas;
import com.obvilio.engine.SpriteData;
import com.obvilio.engine.TileSet;
import com.obvilio.util.ResourceReader;
import com.obvilio.util.ScreenEffects;

public final class ComboFighter extends Actor
{
  /**
   * Set true by initFromData; isInputEnabled returns it only while GameWorld.state is 0.
   */
  private boolean ready;
  /**
   * Static cache of sprite data indexed by move code, so every instance shares it. ensureTemplate
   * fills a slot once with SpriteData.getSprite(code + 1), and startMove reads templates[action],
   * so each code it can meet must be preloaded first.
   */
  private static SpriteData[] templates = new SpriteData[20];
  /**
   * Sprite held on the first initFromData; later inits, resetToIdle and the hurt and knockback
   * paths all switch back to it from a move template.
   */
  private SpriteData defaultTemplate;
  /**
   * Written only by setState, just before state is replaced.
   */
  public int previousState;
  /**
   * Selects the handler in updateByState: 0 reads keys, 1 holds a sideways move, 2 is airborne, 3
   * and 11 play a hit reaction, 4 starts a cutscene, 5 and 8 run a move sequence, 6 recovers, 7 is
   * knockback, 9 clings after keys 4 or 8 and 10 drifts after tryUltimate.
   */
  public int state;
  /**
   * Move code of the running move, from getMoveCode in startMove; -1 means none, and every
   * setState call puts it back to -1.
   */
  public int action;
  /**
   * True once the current move has landed a hit; most strike paths skip searching again while it
   * is set, and startMove and chained frames clear it.
   */
  public boolean attacked = false;
  boolean turning;
  /**
   * Counted down once per updateByState; while above zero requestAttack, requestSpecial and dodge
   * return early. Landing in knockback sets it to 20.
   */
  private int cooldown;
  Actor parent;
  /**
   * Set by keys 4 and 8; it must agree with the key pressed, with mainState 5, before the cling
   * state 9 is entered.
   */
  public boolean facingLeft;
  /**
   * Static switch; while true, updateAirborne also runs updateRecoil, which allows one extra jump.
   */
  private static boolean slowMotion;
  /**
   * Static; the ultimate key 32768 in idle works only while this is true.
   */
  public static boolean paused;
  /**
   * Static; initFromData calls loadEnergy only while false, and state 4 clears it so the next init
   * reloads health and energy.
   */
  public static boolean loaded = false;
  /**
   * Slot of the first settled target strikeNearby hit, which it keeps pushing until the move ends;
   * targetLocked stops later targets from replacing it.
   */
  private int targetId;
  private boolean targetLocked;
  /**
   * Extra plays of the throw sequence already used; updateThrow stops at 4.
   */
  private int throwCount;
  /**
   * Remaining replays of the charge run sequence, set to 5 when the run starts.
   */
  private int frames;
  /**
   * Replays left for the spin sequence; startMove sets it to 4 for action 6.
   */
  private int playsLeft;
  /**
   * Set when strikeForward first hits, so the follow-up effect runs on that same update.
   */
  private boolean grabbed;
  /**
   * Updates a buffered attack key stays in pendingKey; reset to repeatDelay on each press.
   */
  private int repeatTimer;
  private static int repeatDelay = 3;
  /**
   * Buffered key 8192 or 16 seen during a move; it starts the next sequence when the animation
   * ends, or is dropped when repeatTimer runs out or tickStun fires.
   */
  private int pendingKey;
  /**
   * Direction or jump key seen during a move; when nonzero at animation end, updateInput turns
   * toward it and returns to idle instead of chaining.
   */
  private int lastKey;
  /**
   * Move indexes that make up the current chain; loadSequence and the combo starters replace it,
   * and negative entries are skipped by nextMove.
   */
  public int[] sequence = new int[] { 1, 0, 2, 3 };
  /**
   * Position in sequence of the running move; -1 before the first move.
   */
  private int sequenceIndex;
  /**
   * 0 after a ground jump and 1 once updateRecoil has spent the extra jump; reset on landing.
   */
  private int jumpCount;
  /**
   * Set when key 16 is polled during a skill sequence; updateAfterAction chains the next move only
   * while it is true.
   */
  private boolean chargeReady;
  int lastMove = 0;
  /**
   * Incoming damage worked out by consumeEnergy, shown by drawExtra and spread over updates by
   * tickDrain.
   */
  private int damage;
  private int tickIndex;
  /**
   * Static length of sprite sequence 6, the hurt animation, over which tickDrain spreads damage.
   */
  private static int totalTicks;
  /**
   * While true, drawExtra draws the damage number at textX and textY, which stay put apart from
   * the rise of textY.
   */
  private boolean showingDamage;
  private int textPhase;
  private int textX;
  private int textY;
  /**
   * Built in computeDamage; bit 65536 flags a boosted hit and the low 16 bits hold the amount.
   */
  private int attackCode;
  private int attackValue;
  /**
   * Set to sequenceIndex in attack sequences and to -1 in skill sequences; computeAttackValue
   * scales by it.
   */
  private int attackType;
  /**
   * Countdown read by tickStun; setStun arms it with stunned set to true.
   */
  private int stunTicks;
  private boolean stunned;
  /**
   * Static level, capped at 49 by tryLevelUp.
   */
  public static int level;
  public static boolean maxLevelReached;
  public int energy = 100;
  public int maxEnergy = 100;
  /**
   * Static pool spent by tryLevelUp; an excess over one level's cost carries forward.
   */
  public static int experience = 0;

  /**
   * While levelingUp is true, paintLevelUp steps levelUpFrame once per draw at the Y held in
   * levelUpY.
   */
  private boolean levelingUp;
  private int levelUpFrame;
  private int levelUpY;

  /**
   * Each row is a list of move codes. matchCombo takes a row when its first entry equals the code
   * of the first move in sequence and checks it backwards against the moves just played.
   * startComboById uses a row directly as a move sequence.
   */
  public static int[][] comboTable = { {
    12,
    0
  }, {
    0,
    12,
    10
  }, {
    5,
    11,
    8,
    7
  }, {
    0,
    6,
    2,
    3
  }, {
    6,
    10,
    11,
    0,
    2
  }, {
    6,
    5,
    10,
    9
  }, {
    3,
    12,
    10,
    11,
    12
  }, {
    8,
    0,
    11,
    12,
    6
  }, {
    6,
    11,
    0,
    12,
    2,
    7
  }, {
    2,
    11,
    0,
    6,
    3,
    10,
    12
  } };

  public static final String[] labels = new String[] { "一斩封神", "烈火燎原", "欲擒故纵", "天崩地裂", "雷霆之怒", "撼天动地", "飞龙在天", "金龙吐珠", "风卷残云", "血溅轩辕" };

  /**
   * While flashing, tryRandomEffect absorbs every hit and paintFlash draws a rising icon for 4
   * draws.
   */
  private boolean flashing;
  private int flashY;
  private int flashFrame;

  public ComboFighter(int paramInt, SpriteData paramSpriteData)
  {
    super(paramInt, paramSpriteData);
  }

 /**
  * 初始化数据
  */
  public final boolean initFromData(byte[] paramArrayOfByte)
  {
    // Lets the base class parse the data first, then sets health and energy from the world only
    // once per load cycle, so a re-init keeps the current values.
    super.initFromData(paramArrayOfByte);
    if (!loaded)
    {
      loadEnergy();
    }

    stuck = false;
    levelingUp = false;
    accelY = gravity;
    slowMotion = false;
    paused = false;
    ready = true;
    resetMove();
    turning = false;
    // The first init keeps the loaded sprite as the default; later inits put it back, because a
    // move may have left a move template in sprite.
    if (defaultTemplate == null)
      defaultTemplate = sprite;
    else
      sprite = defaultTemplate;
    // setState(0) also clears action and shows idle frame 0, so any move left from before is
    // dropped.
    setState(0);
    actionKind = 10;
    lastMove = 0;
    grabbed = false;

    resetPlayerData();

    action = -1;
    // Starts with the skill slot list from stage slot 0, the same list key 16 loads.
    loadSequence(16);

    // Preloads templates for all fourteen codes 0 to 13, since startMove reads templates[action]
    // without a null check.
    ensureTemplate(0);
    ensureTemplate(1);
    ensureTemplate(2);
    ensureTemplate(3);
    ensureTemplate(12);
    ensureTemplate(11);
    ensureTemplate(13);
    ensureTemplate(7);
    ensureTemplate(5);
    ensureTemplate(10);
    ensureTemplate(6);
    ensureTemplate(8);
    ensureTemplate(9);
    ensureTemplate(4);

    // The damage spread length must match the hurt animation, which setState(3) starts at sequence
    // 6.
    totalTicks = sprite.getSequenceLength(6);

    return true;
  }

  public final void stopMoving()
  {
    // Runs one update step: refreshes item images, runs the state handler, then checks for a level
    // up.
    stage.refreshItemImages();
    updateByState();
    updateLevelUp();

    // maxLevelReached keeps the full-level message to a single showing; setLevel clears it when
    // the level is set below 49.
    if ((level == 49) && (!maxLevelReached)) {
      stage.showMessage("已经满级", 0);
      maxLevelReached = true;
    }
  }

  /**
   * Sprite ids are one above move codes, so code 0 loads sprite 1, and a filled slot is never
   * reloaded.
   */
  public final void ensureTemplate(int paramInt)
  {
    if (templates[paramInt] == null) {
      templates[paramInt] = SpriteData.getSprite(paramInt + 1);
    }

  }

  public final void setSlowMotion(boolean enabled)
  {
    slowMotion = enabled;
  }

  public final void setPaused(boolean enabled)
  {
    paused = enabled;
  }

  private void updateByState()
  {
    // The cooldown ticks down before the state handler runs, so a value of 20 blocks 20 updates.
    if (cooldown > 0) {
      cooldown -= 1;
    }
    switch (state) {
    case 0:
      updateIdle();
      break;
    case 1:
      updateDefend();
      break;
    case 2:
      updateAirborne();
      break;
    case 9:
      updateAirKeys();
      break;
    case 3:
      // Hurt state: the combo is reset and damage drains each update until the reaction animation
      // ends.
      scene.resetCombo();
      resetAttackStep();
      if (isFrameEnded())
        setState(0);
      tickDrain();
      break;
    case 5:
      updateAttackAction();
      break;
    case 8:
      updateAction();
      break;
    case 6:
      updateRecovery();
      tickDrain();
      break;
    case 10:
      updateDrift();
      break;
    case 7:
      scene.resetCombo();
      updateDefenseState();
      tickDrain();
      break;
    case 11:
      if (isFrameEnded())
        setState(0);
      break;
    case 4:
      // Death state starts the cutscene and clears loaded, so health and energy are reloaded on
      // the next init.
      scene.startCutscene();
      loaded = false;
      break;
    }
    // Action 3 sets a stun in startMove; that stun survives being settled only while action 3 is
    // still running.
    if ((settled) && (action != 3))
      stunned = false;
  }

  /**
   * Restores ground movement: both velocities zero, the three motion states back to 1 and normal
   * gravity.
   */
  private void resetMotion()
  {
    velX = 0;
    velY = 0;
    mainState = 1;
    moveState = 1;
    fallState = 1;
    accelY = gravity;
  }

  /**
   * Cling state 9: keys 4 and 8 slide at 4 pixels per update, while jump keys 256 and 1024 leave
   * with a diagonal launch.
   */
  private void updateAirKeys()
  {
    GameCanvas localGameCanvas = stage.getEngine();
    switch (localGameCanvas.getKeyState()) {
    case 0:
      velY = 0;
      // Picks a random idle frame, 16 or 17, only when neither is showing, so the frame does not
      // flicker each update.
      if ((frameData != 16) && (frameData != 17)) {
        int i;

        if ((i = ResourceReader.nextBounded(10) % 2) == 1)
          setFrame(17);
        else
          setFrame(16);
      }
      break;
    case 4:
      facingLeft = true;
      velY = -4096;
      if (frameData != 5)
        setFrame(5); break;
    case 8:
      facingLeft = false;
      velY = 4096;
      if (frameData != 5)
        setFrame(5); break;
    case 256:
      resetMotion();
      // Leaves the cling with resetMotion first so gravity and ground states are back before
      // launch switches to airborne.
      launch(-8192, -23552);
      jumpCount = 0;
      localGameCanvas.clearKey();
      break;
    case 1024:
      resetMotion();
      launch(8192, -23552);
      jumpCount = 0;
      localGameCanvas.clearKey();
    case 1:
    case 2:
    }
  }

  private void updateAction()
  {
    // Skill sequences use attackType -1, so computeAttackValue gives 0 for them unless a pending
    // world bonus replaces it.
    attackType = -1;
    switch (action) {
    case 13:
      applyActionHit(13);
      break;
    case 5:
      strikeNearby();
      break;
    case 0:
      applyActionHit(0);
      break;
    case 11:
      applyActionHit(11);
      break;
    case 7:
      applyActionHit(7);
      break;
    case 12:
      applyActionHit(12);
      break;
    case 10:
      applyActionHit(10);
      break;
    case 3:
      applyActionHit(3);
      break;
    case 1:
      applyActionHit(1);
      break;
    case 4:
      applyActionHit(4);
      break;
    case 6:
      updateSpin();
      break;
    case 9:
      updateThrow();
      break;
    case 2:
      strikeForward();
      break;
    case 8:
      updateCharge();
    }

    // After the move's hit logic, updateAfterAction handles buffered keys and chaining once the
    // animation ends.
    updateAfterAction();
  }

  private void updateDefenseState()
  {
    // Knockback runs sequences 13, 14 and 15; sequence 14 holds in the air until resetVerticalVel
    // switches it to 15 on landing.
    switch (frameIndex) {
    case 13:
      if (isFrameEnded())
        setFrame(0xe | this.flipBits);
      break;
    case 14:
      break;
    case 15:
      // At the end of the landing sequence a living fighter goes idle; one with no health goes to
      // state 4 with blinkTimer cleared.
      if (isFrameEnded())
        if (health > 0)
          setState(0);
        else {
          setState(4);
          blinkTimer = 0;
        }
      break;
    }
  }

  private void updateRecovery()
  {
    if (isFrameEnded())
      setState(0);
  }

  private void resetTarget()
  {
    targetId = 0;
    targetLocked = false;
  }

  /**
   * Action 5: hits one target and, for a settled one, locks onto it and drags it along with the
   * animation's reach.
   */
  private void strikeNearby()
  {
    // comboEnabled stays false unless a hit lands this update; prepareCombo later shortens the
    // combo timer when it is false.
    scene.comboEnabled = false;

    // One-element array used as an out parameter: getDrawList writes the number of valid entries
    // into count[0].
    int[] count = { 0 };

    Actor[] drawList = scene.getDrawList(count);

    for (int i = 0; i < count[0]; i++) {
      CharacterBase target = findTarget(drawList, i);
      if ((!attacked) && (target != null))
      {
        if (target.settled)
        {
          target.applyCollision(0, 0, 0, action);

          // Locking on the first settled target also jumps the animation ahead, from step 1 to 6
          // or from step 2 to 5.
          if (!targetLocked) {
            targetId = target.slot;
            targetLocked = true;
            switch (frameStep) {
            case 1:
              frameStep = 6; break;
            case 2:
              frameStep = 5;
            }

          }

        }
        else
        {
          // An airborne target is knocked back instead of locked.
          target.onHit(!flipped, 1024, 0);
        }

        attacked = true;

        Actor effect = scene.spawnSprite(80, -1);
        if (effect != null) {
          scene.addToDraw(effect);
          effect.posX = target.posX;
          effect.posY = (target.posY - 30720);
          effect.setFrame(3);

          adjustEffectOffset(effect, target.type, target.flipped);
        }

        scene.comboEnabled = true;
      }
    }

    CharacterBase locked;
    if (targetId > 0) {
      locked = (CharacterBase)scene.getSprite(targetId);

      if (locked != null)
      {
        // Drag stops while the locked target is airborne, or when it is type 48 and getPhase
        // reports 3.
        if ((!locked.settled) || ((locked.type == 48) && (((BossStage)locked).getPhase() == 3)))
          return;
        int j = 0;
        int k = 0;

        if (!flipped)
        {
          switch (frameStep) {
          case 2:
          case 3:
          case 4:
          case 5:
          case 6:
          case 7:
            // Reads the reach of the next animation frame from sprite.boxTop at that frame and
            // places the target's left edge there. For example, at posX 102400 (100 pixels), reach
            // 20 and target boxLeft -8, m is 128, and j moves the target to 131072.
            short s = sprite.getSequenceFrame(frameData & 0xFFFF, frameStep + 1);

            int m = sprite.boxTop[s] + (posX >> 10) - locked.boxLeft;

            j = (m << 10) - locked.posX;

            // The target may not end up overlapping this fighter: j is clamped so its left edge
            // stays at or past this fighter's right edge.
            if (locked.posX + j + (locked.boxLeft << 10) < posX + (boxRight << 10))
            {
              j = posX + (boxRight << 10) - locked.posX - (locked.boxLeft << 10);
            }
            locked.beginAttackChain(j);
          }
        }
        else
          switch (frameStep) {
          case 2:
          case 3:
          case 4:
          case 5:
          case 6:
          case 7:
            short s = sprite.getSequenceFrame(frameData & 0xFFFF, frameStep + 1);

            // Mirror of the unflipped case: the reach is negated and the target's right edge is
            // kept at or before this fighter's left edge.
            int m = (-sprite.boxTop[s]) + (posX >> 10) - locked.boxRight;

            j = (m << 10) - locked.posX;

            if (locked.posX + j + (locked.boxRight << 10) > posX + (boxLeft << 10))
            {
              j = posX + (boxLeft << 10) - locked.posX - (locked.boxRight << 10);
            }
            locked.beginAttackChain(j);
          }

        locked.startAttack();
      }
    }
  }

  /**
   * Throw: replays the sequence up to 4 times and, while frameStep is even and frameIndex is 0,
   * shakes the screen and spawns a projectile.
   */
  private void updateThrow()
  {
    if ((throwCount < 4) && (isFrameEnded())) {
      setFrame(frameData);
      throwCount += 1;
    }
    if ((frameStep % 2 == 0) && (frameIndex == 0))
    {
      stage.getEngine().setShake(1, 2);
      spawnProjectile();
    }
    // Action 9 counts as an instant hit, so targets can be struck on every update of the throw.
    applyActionHit(9);
  }

  /**
   * Places a projectile 44 pixels (45056) to one side: behind at step 0 and ahead on later steps,
   * mirrored when flipped, and 6 pixels below.
   */
  private void spawnProjectile()
  {
    Actor projectile = scene.spawnSprite(80, -1);

    if (projectile != null) {
      scene.addToDraw(projectile);
      if (!flipped) {
        if (frameStep == 0)
          projectile.posX = (this.posX - 45056);
        else
          projectile.posX = (this.posX + 45056);
      }
      else if (frameStep == 0)
        projectile.posX = (this.posX + 45056);
      else {
        projectile.posX = (this.posX - 45056);
      }
      projectile.posY = (this.posY + 6144);
      projectile.setFrame(10);
    }
  }

  /**
   * Three-phase charge: sequence 0 starts a 16-pixel run, sequence 1 repeats while running, and
   * sequence 2 delivers the hit.
   */
  private void updateCharge()
  {
    switch (frameData & 0xFFFF) {
    case 0:
      frames = 5;

      if (isFrameEnded()) {
        if (!flipped)
          velX = 16384;
        else {
          velX = -16384;
        }
        // The trail effect is cast to Hero and follows this fighter through setFollower, so it
        // tracks the run.
        Hero effect = (Hero)scene.spawnSprite(80, -1);

        if (effect != null) {
          if (!flipped) {
            effect.posX = (this.posX - 10240);
            effect.setFrame(4);
          }
          else {
            effect.posX = (this.posX + 10240);
            effect.setFrame(-2147483644);
          }

          effect.posY = this.posY;
          effect.setFollower(this);
        }
      }
      break;
    case 1:
      // The else binds to the inner if: velocity is zeroed only when the sequence ends with no
      // replays left.
      if (isFrameEnded())
        if ((--frames) >= 0)
          setFrame(frameData);
      else {
        velX = 0;
      }
      // Once the run stops or reverses, the frame switches to a value whose low 16 bits are 2, so
      // the finishing case takes over.
      if (!flipped) {
        if (velX <= 0)
          setFrame(-2147483646);
      }
      else if (velX >= 0)
        setFrame(2);
      break;
    case 2:
      applyActionHit(8);
    }
  }

  private void updateSpin()
  {
    // Spin: attacked is cleared every update, so one target can be hit per update through the
    // whole sequence.
    switch (frameData & 0xFFFF) {
    case 0:
      scene.comboEnabled = false;
      this.attacked = false;
      int[] count = { 0 };
      Actor[] drawList = scene.getDrawList(count);

      for (int i = 0; i < count[0]; i++) {
        CharacterBase target = findTarget(drawList, i);
        if ((!attacked) && (target != null))
        {
          target.applyCollision(0, 0, 0, action);
          attacked = true;
          scene.comboEnabled = true;
        }
      }

      // On step 1 a projectile effect is launched 38 pixels ahead at 8 pixels per update in the
      // facing direction.
      if (frameStep == 1) {
        Actor effect = scene.spawnSprite(80, -1);
        if (effect != null) {
          scene.addToDraw(effect);
          if (!flipped)
            effect.posX = (posX + 38912);
          else {
            effect.posX = (posX - 38912);
          }
          effect.posY = (posY - 10240);
          effect.setFrame(9);
          if (flipped)
            effect.velX = (-8192);
          else {
            effect.velX = 8192;
          }
        }
      }
      // playsLeft starts at 4 in startMove, so sequence 0 plays 4 times in all: the first play and 3
      // replays.
      if (isFrameEnded()) {
        if ((--playsLeft) <= 0)
          break;
        setFrame(frameData);
      }

    }
  }

  /**
   * Action 2: grabs the first target in range, then runs a follow-up effect while the grab flag is
   * set.
   */
  private void strikeForward()
  {
    scene.comboEnabled = false;

    int[] count = { 0 };
    Actor[] drawList = scene.getDrawList(count);

    for (int i = 0; i < count[0]; i++) {

      CharacterBase target = findTarget(drawList, i);
      if ((!attacked) && (target != null))
      {
        target.applyCollision(0, 0, 0, action);
        grabbed = true;
        attacked = true;
        scene.comboEnabled = true;
      }
      // Step 14 shakes the screen; the check sits inside the loop, so it runs once per draw-list
      // entry.
      if (frameStep == 14)
        stage.getEngine().setShake(8, 2);
      if (((grabbed) || (!attacked)) && (target != null))
      {
        grabbed = false;
        // Follow-up is skipped for a target whose isAttackReady is true or that is not visible
        // right now.
        if ((target.isAttackReady()) || (!target.isVisibleNow()))
          return;
        target.onTick();
        spawnEffect(target);
        Actor effect;
        if ((effect = scene.spawnSprite(80, -1)) != null) {
          scene.addToDraw(effect);
          if (flipped)
            effect.posX = (target.posX - 30720);
          else {
            effect.posX = (target.posX + 30720);
          }
          effect.posY = (target.posY - 11264);
          effect.setFrame(3);

          adjustEffectOffset(effect, target.type, target.flipped);
        }
      }
    }
  }

  private void updateAttackAction()
  {
    // Attack sequences scale by position: computeAttackValue gives half at index 1, full at 3, one
    // and a half at 5, double at 7 and 0 elsewhere.
    attackType = sequenceIndex;
    switch (action) {
    case 13:
      applyActionHit(13);
      break;
    case 5:
      strikeNearby();
      break;
    case 0:
      applyActionHit(0);
      break;
    case 11:
      applyActionHit(11);
      break;
    case 7:
      applyActionHit(7);
      break;
    case 12:
      applyActionHit(12);
      break;
    case 10:
      applyActionHit(10);
      break;
    case 3:
      applyActionHit(3);
      break;
    case 1:
      applyActionHit(1);
      break;
    case 4:
      applyActionHit(4);
      break;
    case 6:
      updateSpin();
      break;
    case 9:
      updateThrow();
      break;
    case 2:
      strikeForward();
      break;
    case 8:
      updateCharge();
    }

    // Attack sequences chain through updateInput, which also buffers keys pressed mid-move.
    updateInput();
  }

  /**
   * For the listed target types, spawns a frame 7 effect above the target and passes the target to
   * it through onMessage; other types get none.
   */
  private void spawnEffect(CharacterBase target)
  {
    Actor effect;
    switch (target.type) {
    case 21:
    case 22:
    case 30:
      effect = scene.spawnSprite(80, -1);
      if (effect != null) {
        scene.addToDraw(effect);
        if (flipped)
          effect.posX = (target.posX - 30720);
        else {
          effect.posX = (target.posX + 30720);
        }
        // Types 21, 22 and 30 get the effect 30 pixels to the side and 40 pixels up; the second
        // group gets it centred and 44 pixels up.
        effect.posY = (target.posY - 40960);
        effect.setFrame(7);
        effect.onMessage(target);
      }
      break;
    case 31:
    case 32:
    case 33:
    case 34:
    case 35:
    case 40:
    case 41:
    case 44:
    case 45:
    case 47:
    case 49:
      effect = scene.spawnSprite(80, -1);
      if (effect != null) {
        scene.addToDraw(effect);
        if (flipped)
          effect.posX = target.posX;
        else {
          effect.posX = target.posX;
        }
        effect.posY = (target.posY - 45056);
        effect.setFrame(7);
        effect.onMessage(target);
      }
      break;
    }
  }

  /**
   * Clamps only actions 0, 11 and 13. It shortens forward motion to stop at limitX but never
   * reverses it: a clamp that would push backwards becomes 0.
   */
  private void clampPosition(int move, int limitX)
  {
    // For example, unflipped with posX 0, boxRight 10 and limitX 20480, a velX of 12288 would
    // reach 22528, so velX drops to 10240; a limit already behind the box would give a negative
    // value, which becomes 0.
    switch (move) {
    case 0:
    case 11:
    case 13:
      if (flipped) {
        if (posX + (boxLeft << 10) + velX < limitX) {
          velX = (limitX - posX - (boxLeft << 10));
          if (velX > 0) {
            velX = 0; break;
          }
        }
      }
      else if (posX + (boxRight << 10) + velX > limitX) {
        velX = (limitX - posX - (boxRight << 10));
        if (velX < 0) {
          velX = 0;
        } else {
          return;
        }
      }
    }
  }

  /**
   * Main strike routine for most moves: sets this update's velocity, hits every target in range,
   * then limits the motion so this fighter stops at the target.
   */
  private void applyActionHit(int move)
  {
    scene.comboEnabled = false;
    setActionVelocity(move);

    // Most moves hit once per play; moves 9 and 11 pass isInstantHit and keep hitting on every
    // update.
    if (!(this.attacked) || (isInstantHit(move))) {
      int[] count = { 0 };
      Actor[] drawList = scene.getDrawList(count);

      for (int i = 0; i < count[0]; i++) {
        CharacterBase target;
        if ((target = findTarget(drawList, i)) != null)
        {
          // Each move picks how to strike; most apply collision and push the target by this
          // fighter's current velX.
          switch (move) {
          case 13:
            target.applyCollision(0, 0, 0, action);
            target.beginAttackChain(velX);
            scene.comboEnabled = true;
            break;

          case 1:
            target.applyCollision(0, 0, 0, action);
            target.beginAttackChain(velX);
            scene.comboEnabled = true;
            break;
          case 10:
            target.applyCollision(1, 0, 0, action);
            target.beginAttackChain(velX);
            scene.comboEnabled = true;
            break;
          case 3:
            // Move 3: a target for which advanceWait(3) is true is launched 26 pixels per update
            // upward instead of pushed.
            if (target.advanceWait(3))
              target.onHit(!flipped, 0, -26624);
            else {
              target.applyCollision(0, 0, 0, action);
              target.beginAttackChain(velX);
            }
            scene.comboEnabled = true;
            break;

          case 4:
            target.applyCollision(0, 0, 0, action);
            target.beginAttackChain(velX);
            scene.comboEnabled = true;
            break;
          case 7:
            target.onHit(!flipped, 12288, -26624);
            scene.comboEnabled = true;

            break;
          case 11:
            // Move 11 hits only on even steps; on odd steps the target is held still.
            if (frameStep % 2 == 0) {
              target.applyCollision(0, 0, 0, action);
              scene.comboEnabled = true;
            } else {
              target.velX = 0;
            }
            if (target.isHittableNow()) {
              target.beginAttackChain(velX);
            }

            break;
          case 8:
            target.applyCollision(0, 0, 0, action);
            scene.comboEnabled = true;
            break;
          default:
            target.applyCollision(0, 0, 0, action);
            target.beginAttackChain(velX);
            scene.comboEnabled = true;
          }

          // A target that can still move or cannot turn stops this fighter's advance; canMove also
          // resets the combo.
          if (target.canMove()) {
            velX = 0;
            scene.resetCombo();
          }

          if (!target.canTurnAround()) {
            velX = 0;
          }

          // Clamps against the target's near edge plus its velocity, so this fighter does not pass
          // through it.
          if (target.flipped)
            clampPosition(move, target.posX + (target.boxLeft << 10) + target.velX);
          else {
            clampPosition(move, target.posX + (target.boxRight << 10) + target.velX);
          }

          attacked = true;

          // Hit sparks show only on grounded targets; hitting an airborne target resets the combo.
          if (target.isGrounded()) {
            Actor effect;
            if ((effect = scene.spawnSprite(80, -1)) != null) {
              scene.addToDraw(effect);
              effect.posX = target.posX;
              effect.posY = (target.posY - 30720);
              effect.setFrame(3);

              adjustEffectOffset(effect, target.type, target.flipped);
            }
          } else {
            scene.resetCombo();
          }
        }
      }
    }
    checkLanding(move);
  }

  /**
   * At the last step of sequence 0 of move 0, with world slot skill 0, adds a final lunge of 12
   * pixels.
   */
  private void checkLanding(int move) {
    int i;
    if ((move == 0) && (this.frameIndex == 0) && (this.frameStep == this.sprite.getSequenceLength(0) - 1))
    {
      if ((i = this.scene.stage.world.getSlotSkill()) == 0) {
        if (flipped)
          velX = (-12288);
        else
          velX = 12288;
      }
    }
  }

  private boolean isInstantHit(int move) {
    switch (move) {
    case 11:
    case 9:
      return true;
    }
    return false;
  }

  /**
   * Sets horizontal speed by move and step; 4096 is 4 pixels, as positions carry 10 fraction bits.
   */
  private void setActionVelocity(int move)
  {
    // A pending hurt freezes motion unless the move is 8, and only move 3 goes on to its normal
    // velocity rules.
    if (hurtPending)
    {
      if (move != 8)
      {
        velX = 0;
      }
      if (move != 3)
      {
        return;
      }
    }
    switch (move) {
    case 13:
      if (frameStep == 1)
        if (flipped)
          velX = (-4096);
        else
          velX = 4096;
      else
        velX = 0;
      break;
    case 0:
      if (frameIndex == 0)
        if (frameStep == 2)
          if (flipped)
            velX = (-12288);
          else
            velX = 12288;
        else
          velX = 0;
      else {
        velX = 0;
      }
      break;
    case 11:
      if (flipped)
        velX = (-8192);
      else
        velX = 8192;
      break;
    case 3:
      if (frameStep == 1)
        if (flipped)
          velX = (-6144);
        else
          velX = 6144;
      else
        velX = 0;
      // Move 3 also jumps 26 pixels per update upward on step 3; onPostUpdate lets action 3 keep
      // this vertical motion.
      if (frameStep != 3) break;
      velY = (-26624); break;
    case 1:
      if (frameStep == 1)
        if (flipped)
          velX = 0;
        else
          velX = 0;
      else {
        velX = 0;
      }
      break;
    case 8:
      if (frameStep >= 2) {
        velX = 0;
      }
      break;
    }
  }

  /**
   * Types 33, 40 and 41 get the effect moved 8 pixels toward the side they face.
   */
  private void adjustEffectOffset(Actor effect, int targetType, boolean targetFlipped)
  {
    switch (targetType) {
    case 33:
    case 40:
    case 41:
      if (targetFlipped)
        effect.posX += 8192;
      else
        effect.posX -= 8192;
      break;
    }
  }

  /**
   * Returns the actor at that index only if it is another non-null live actor touching this one's
   * box 1, can act and is not retreating; otherwise null. Non-matching entries are skipped
   * silently.
   */
  public final CharacterBase findTarget(Actor[] paramArrayOfActor, int paramInt)
  {
    if ((paramArrayOfActor[paramInt] != this) && (paramArrayOfActor[paramInt] != null) && (isLiveTarget(paramArrayOfActor[paramInt])) && (collidesWith(paramArrayOfActor[paramInt], 1)))
    {
      if ((((CharacterBase)paramArrayOfActor[paramInt]).canAct()) && (!((CharacterBase)paramArrayOfActor[paramInt]).shouldRetreat()))
      {
        return (CharacterBase)paramArrayOfActor[paramInt];
      }
    }

    return null;
  }

  private final void updateInput()
  {
    // Buffers keys, tracks cancel keys, and at the end of each animation decides between the next
    // frame, a new sequence, the next move or idle.
    GameCanvas localGameCanvas = this.stage.getEngine();

    int j = 0;

    // j is read only while input is on, so with input off every key check below sees 0.
    if ((isInputEnabled()) && (((j = localGameCanvas.getKeyState()) == 8192) || (j == 16)))
    {
      this.pendingKey = j;
      this.repeatTimer = repeatDelay;
      this.lastKey = 0;
    }

    // The buffer lasts repeatDelay updates: from 3 the timer reads 2, 1, 0 and then -1 on the
    // fourth update, which clears the key.
    if ((--this.repeatTimer < 0) && (this.pendingKey != -1)) {
      this.pendingKey = 0;
    }
    if ((tickStun()) && (this.pendingKey != -1))
    {
      this.pendingKey = 0;
    }
    if (j == 4) this.lastKey = 4; else if (j == 1) this.lastKey = 1; else if (j == 2) this.lastKey = 2; else if (j == 256) this.lastKey = 256; else if (j == 1024) this.lastKey = 1024; else if (j == 32768) this.lastKey = 32768;
    if (isFrameEnded())
    {
      int p;
      // On the last move of a sequence, a matched combo plays the move sprite's next sequence as
      // an extension, and the hit flag is cleared for it.
      if ((matchCombo(action)) && ((p = this.frameData & 0xFFFF) + 1 < sprite.getSequenceCount()))
      {
        setFrame((p + 1 | flipBits));
        attacked = false;
        return;
      }if (((p = this.frameData & 0xFFFF) + 1 < this.sprite.getSequenceCount()) && ((this.action == 8) || (this.action == 6)))
      {
        setFrame(p + 1 | this.flipBits);
        return;
      }
      prepareCombo();

      // A direction or jump key pressed during the move cancels the chain: the fighter turns
      // toward it and goes idle.
      if (lastKey != 0)
      {
        switch (lastKey)
        {
        case 1:
        case 256:
          flipped = true;
          break;
        case 2:
        case 1024:
          flipped = false;
        }

        resetToIdle();
        return;
      }

      // A buffered 16 starts its sequence at once; a buffered 8192 waits until the current
      // sequence has no moves left.
      if ((this.pendingKey != 0) && (this.pendingKey != 8192))
      {
        int n;
        loadSequence(this.pendingKey);
        if (startSequence(this.pendingKey))
          lastMove = (n = this.pendingKey);
        else
          lastMove = (n = 0);

        stage.setAttackMode(this.pendingKey);
        localGameCanvas.clearKey();
        localGameCanvas.clearKeys();
        this.pendingKey = 0;
        return;
      }

      int m;
      if ((m = nextMove()) == -1)
      {
        if (this.pendingKey != 0) {
          int n;
          if (this.pendingKey == 16) {
            loadSequence(this.pendingKey);
            startSequence(this.pendingKey);
            stage.setAttackMode(16);
            localGameCanvas.clearKey();
            localGameCanvas.clearKeys();
          }
          else {
            loadSequence(this.pendingKey);
            if (startSequence(this.pendingKey))
              lastMove = (n = this.pendingKey);
            else
              lastMove = (n = 0);
            stage.setAttackMode(this.pendingKey);
            localGameCanvas.clearKey();
            localGameCanvas.clearKeys();
          }
          this.pendingKey = 0;
          return;
        }
        resetToIdle();

        return;
      }
      this.pendingKey = 0;
      startMove(m);
    }
  }

  /**
   * Full return from a move: default sprite, idle state, no action or sequence position, normal
   * gravity, and transition and key state cleared.
   */
  private void resetToIdle()
  {
    sprite = defaultTemplate;
    setState(0);
    action = -1;
    lastMove = 0;
    sequenceIndex = -1;
    accelY = gravity;
    scene.resetTransition();
    stage.engine.clearKey();
  }

  /**
   * End-of-animation logic for skill sequences: a buffered 8192 switches to an attack sequence,
   * and the next skill move plays only if key 16 was pressed.
   */
  private final void updateAfterAction()
  {
    GameCanvas localGameCanvas = stage.getEngine();

    if (this.isInputEnabled())
    {
      int i;
      if ((i = localGameCanvas.pollKey()) == 16) {
        if (!this.chargeReady) {
          this.chargeReady = true;
        }
      }
      else if (i == 8192) {
        this.pendingKey = i;
      }
    }

    if (tickStun()) {
      this.pendingKey = 0;
    }
    if (isFrameEnded()) {
      int i;
      // Plays the move sprite's next sequence first; the chain moves on only after the sprite's
      // last sequence.
      if (((i = this.frameData & 0xFFFF) + 1) < sprite.getSequenceCount()) {
        setFrame(i + 1 | this.flipBits);
        return;
      }

      prepareCombo();

      if (this.pendingKey != 0) {
        int j;
        loadSequence(this.pendingKey);
        if (startSequence(this.pendingKey))
          this.lastMove = (j = this.pendingKey);
        else {
          this.lastMove = (j = 0);
        }
        stage.setAttackMode(this.pendingKey);

        localGameCanvas.clearKey();
        localGameCanvas.clearKeys();
        this.pendingKey = 0;
        return;
      }

      int k;
      if (((k = nextMove()) != -1) && (this.chargeReady))
      {
        startMove(k);

        localGameCanvas.clearKeys();
        this.chargeReady = false;
      } else {
        resetToIdle();
        this.chargeReady = false;
      }
    }
  }

  /**
   * Advances to the next nonnegative entry and returns it as a move index. An entry whose
   * save-data state flag is nonzero ends the chain with -1. For {1, -1, 2} at index 0, the next
   * call skips -1 and returns 2.
   */
  private final int nextMove() {
    this.sequenceIndex += 1;

    if (this.sequenceIndex >= this.sequence.length)
      return -1;

    while (this.sequenceIndex < this.sequence.length)
    {
      int i;
      if ((i = this.sequence[this.sequenceIndex]) >= 0) {
        if (stage.saveData.getStateFlag(i) == 0) {
          return i;
        }
        return -1;
      }
      this.sequenceIndex += 1;
    }

    return -1;
  }

  /**
   * Code of the entry just before index, or -1 at the start, which lets matchCombo fail once it
   * walks past the first move.
   */
  private final int previousMoveCode(int index)
  {
    if (index > 0) {
      return getMoveCode(this.sequence[(index - 1)]);
    }
    return -1;
  }

  /**
   * Code of the entry after index, or -1 at the end; a result of -1 marks the current move as the
   * last in the chain.
   */
  public final int nextMoveCode(int index)
  {
    index++;
    if (index >= this.sequence.length) return -1;

    return getMoveCode(this.sequence[index]);
  }

  private final int moveCodeAt(int index) {
    if ((index >= 0) && (index < this.sequence.length)) {
      return getMoveCode(this.sequence[index]);
    }
    return -1;
  }

  public final int currentMove() {
    if ((this.sequenceIndex >= 0) && (this.sequenceIndex < this.sequence.length)) {
      return this.sequence[this.sequenceIndex];
    }
    return -1;
  }

  public final int getSequenceIndex() {
    return this.sequenceIndex;
  }

  /**
   * Key 8192 uses stage skill slots 1 and key 16 uses slots 0; any other key leaves sequence null.
   * The index always goes back to -1.
   */
  public final void loadSequence(int key) {
    this.sequence = null;

    switch (key) {
    case 8192:
      this.sequence = this.stage.getSkillSlots(1);
      break;
    case 16:
      this.sequence = this.stage.getSkillSlots(0);
      break;
    }
    this.sequenceIndex = -1;
  }

  private final void updateAirborne()
  {
    // The jump animation runs sequence 2, then 3, then holds on 4.
    switch (this.frameIndex) {
    case 2:
      if (isFrameEnded()) {
        setFrame(3 | this.flipBits);
      }
      break;
    case 3:
      if (isFrameEnded()) {
        setFrame(4 | this.flipBits);
      }
      break;
    default:
      break;
    }
    if (!isInputEnabled()) return;
    GameCanvas localGameCanvas = stage.getEngine();
    int i;
    // Steering toward the back is allowed only once falling faster than gravity. Steering
    // forward is immediate at 8 pixels.
    if ((i = localGameCanvas.getKeyState()) == 1) {
      if (!flipped) {
        if (velY > gravity) {
          velX = -4096;
          turning = true;
        }
      } else {
        velX = (-8192);
        turning = true;
      }
    } else if (i == 2) {
      if (flipped) {
        if (velY > gravity) {
          velX = 4096;
          turning = true;
        }
      }
      else {
        velX = 8192;
        turning = true;
      }
    } else if ((i == 4) && (facingLeft) && (mainState == 5)) {
      // Pressing toward a wall with mainState 5 starts clinging: gravity and velocity are zeroed
      // and state 9 takes over.
      mainState = 4;
      this.moveState = 4;
      this.fallState = 4;
      int k;
      if ((k = ResourceReader.nextBounded(10) % 2) == 1)
        setFrame(17);
      else
        setFrame(16);
      this.state = 9;
      velX = 0;
      this.facingLeft = true;
      velY = 0;
      accelY = 0;
    } else if ((i == 8) && (!this.facingLeft) && (mainState == 5)) {
      mainState = 4;
      this.moveState = 4;
      this.fallState = 4;
      this.state = 9;
      velX = 0;
      int l;
      if ((l = ResourceReader.nextBounded(10) % 2) == 1)
        setFrame(17);
      else
        setFrame(16);
      this.facingLeft = false;
      velY = 0;
      accelY = 0;
    }
    if ((slowMotion) && (this.state != 9))
      updateRecoil();
  }

  /**
   * Extra jump: allowed once per airborne period and only when not rising. Key 4 keeps half the
   * sideways speed, or all of it after air steering.
   */
  private void updateRecoil()
  {
    GameCanvas localGameCanvas = stage.getEngine();

    int i = localGameCanvas.getKeyState();
    if (i == 4) {
      if ((this.jumpCount == 0) && (velY >= 0)) {
        this.jumpCount = 1;
        if (!this.turning)
          launch(velX >> 1, -19456);
        else {
          int j = velX;
          launch(0, -19456);
          velX = j;
        }
        return;
      }
    }
    else if (i == 256) {
      if ((this.jumpCount == 0) && (velY >= 0)) {
        launch(-8192, -19456);
        localGameCanvas.clearKey();
        this.jumpCount = 1;
        return;
      }
    }
    else if ((i == 1024) && 
      (this.jumpCount == 0) && (velY >= 0)) { this.jumpCount = 1;
      launch(8192, -19456);
      localGameCanvas.clearKey(); }
  }

  /**
   * Idle: pendingKey is cleared first, so no key buffered during an earlier move leaks in, and
   * then each key maps to an action.
   */
  private final void updateIdle()
  {
    this.pendingKey = 0;
    if (!isInputEnabled()) return;

    GameCanvas localGameCanvas = stage.getEngine();
    int i;
    switch (i = localGameCanvas.getKeyState()) {
    case 1:
      // Key 1 moves with dash(false) at 8 pixels per update to the left, and key 2 with dash(true)
      // to the right.
      dash(false);
      break;
    case 2:
      dash(true);
      break;
    case 256:
      launch(-8192, -23552);
      this.jumpCount = 0;
      localGameCanvas.clearKey();
      break;
    case 1024:
      launch(8192, -23552);
      this.jumpCount = 0;
      localGameCanvas.clearKey();
      break;
    case 4:
      if ((this.facingLeft) && (mainState == 5)) {
        mainState = 4;
        this.moveState = 4;
        this.fallState = 4;
        int j;
        if ((j = ResourceReader.nextBounded(10) % 2) == 1)
          setFrame(17);
        else
          setFrame(16);
        this.state = 9;
        velX = 0;
        this.facingLeft = true;
        velY = 0;
        accelY = 0;
      } else {
        launch(0, -23552);
        this.jumpCount = 0;
        localGameCanvas.clearKey();
      }
      break;
    case 8:
      if ((!this.facingLeft) && (mainState == 5))
      {
        mainState = 4;
        this.moveState = 4;
        this.fallState = 4;
        this.state = 9;
        velX = 0;
        int k;
        if ((k = ResourceReader.nextBounded(10) % 2) == 1)
          setFrame(17);
        else
          setFrame(16);
        this.facingLeft = false;
        velY = 0;
        accelY = 0;
        break;
      }
      // When stage.hasKeyFlagA is 1, key 8 away from a wall refills health and energy and adds
      // 1000 experience.
      if(this.stage.hasKeyFlagA==1)
      {
      	health = maxHealth;
            this.energy = this.maxEnergy;
            experience=experience+1000;
      }
      break;
    case 8192:
      // Key 8192 starts an attack sequence without clearing the key; key 16 starts a skill
      // sequence and clears both key stores.
      loadSequence(i);
      stage.setAttackMode(i);
      if (startSequence(i)) {
        lastMove = i;
      }
      else {
        lastMove = 0;
      }
      break;
    case 16:
      loadSequence(i);
      stage.setAttackMode(i);
      startSequence(i);
      localGameCanvas.clearKey();
      localGameCanvas.clearKeys();
      break;
    case 32768:
      if (paused) {
        tryUltimate(flipped);
      }
      break;
    case 128:
      this.scene.getStage().world.switchSlot();
      localGameCanvas.clearKey();
      localGameCanvas.clearKeys();
      break;
    case 32:
      restoreHp();
      localGameCanvas.clearKey();
      localGameCanvas.clearKeys();
      break;
    case 64:
      restoreEnergy();
      localGameCanvas.clearKey();
      localGameCanvas.clearKeys();
    }
  }

  /**
   * Changes state without setState's side effects: action, frame and velocity stay as they are.
   */
  public final void setIdle()
  {
    this.state = 0;
  }

  /**
   * setState runs before startMove because setState clears action, which startMove then sets. An
   * empty or blocked sequence returns false and leaves the fighter idle.
   */
  private final boolean startSequence(int key) {
    int i;
    if ((i = nextMove()) == -1) {
      sprite = defaultTemplate;
      setState(0);
      sequenceIndex = -1;
      return false;
    }if (key == 8192) {
      setState(5);
      startMove(i);
    } else {
      setState(8);
      startMove(i);

      chargeReady = false;
    }
    return true;
  }

  /**
   * Starts one move: sets the action code, spends energy, swaps in its template and does the
   * move's own setup.
   */
  private void startMove(int moveIndex) {
    accelY = gravity;
    velX = 0;

    action = getMoveCode(moveIndex);

    // A move that costs more energy than is left cancels the whole chain back to idle.
    if (!canAfford(moveIndex)) {
      resetToIdle();
      chargeReady = false;
      return;
    }
    // World slot skill 9 keeps the scene transition running across moves; every other value resets
    // it.
    if (scene.stage.world.getSlotSkill() == 9)
    {
      if (getSequenceIndex() == 2) {}
    }
    else
    {
      scene.resetTransition();
    }

    // Relies on the preload in initFromData: an action code whose slot was never filled leaves
    // sprite null.
    sprite = templates[action];
    setFrame(0 | flipBits);

    if (GameWorld.state == 0) {
      this.stage.saveData.resetStateCounter(moveIndex);
    }
    this.attacked = false;
    targetLocked = false;
    lastKey = 0;
    throwCount = 0;
    resetTarget();

    switch (action) {
    case 12:
      return;
    case 2:
      Actor localActor2;
      if ((localActor2 = scene.spawnSprite(80, -1)) != null)
      {
        if (flipped)
          localActor2.posX = (posX - -28672);
        else {
          localActor2.posX = (posX - 28672);
        }
        localActor2.posY = (posY - 53248);
        accelY = 0;
        velY = 0;
        scene.addToDraw(localActor2);
      }
      return;
    case 7:
      Actor localActor1;
      if ((localActor1 = scene.spawnSprite(80, -1)) != null)
      {
        if (flipped)
          localActor1.posX = (posX - -24576);
        else {
          localActor1.posX = (posX - 24576);
        }
        localActor1.posY = (posY - 32768);
        accelY = 0;
        velY = 0;
        scene.addToDraw(localActor1);
      }
      return;
    case 3:
      setStun(100);

      return;
    case 6:
      playsLeft = 4;
      break;
    case 4:
      return;
    case 9:
      spawnProjectile();
    default:
      return;
    }
  }

  /**
   * Starts a jump: the frame follows the horizontal direction, setState(2) keeps the velocities
   * just set, and a dust effect appears only when leaving the ground or a carrier.
   */
  private final void launch(int vx, int vy) {
    if (vx > 0)
      setFrame(2);
    else if (vx < 0)
      setFrame(-2147483646);
    else {
      setFrame(2 | flipBits);
    }
    velX = vx;
    velY = vy;

    setState(2);
    Actor effect;
    if (((settled) || (carried)) && 
      (effect = scene.spawnSprite(80, -1)) != null) {
      effect.posX = this.posX;
      effect.posY = this.posY;
      effect.setFrame(2);
    }
  }

  /**
   * Ultimate: costs 20 energy and needs the world blink timer at 0; it plays frame 18 in state 10,
   * and isLocked makes the fighter ignore hits during steps 0 to 8.
   */
  private void tryUltimate(boolean flip)
  {
    if ((this.energy >= 20) && (this.scene.getStage().world.blinkTimer <= 0))
    {
      this.energy -= 20;
      setFrame(0x12 | this.flipBits);
      setState(10);
      this.scene.getStage().world.startBlink();

      Actor effect;

      if ((((this.settled) || (this.carried)) && 
        (effect = this.scene.spawnSprite(80, -1)) != null))
      {
        effect.posX = this.posX;
        effect.posY = this.posY;
        effect.setFrame(2);
      }
    }
  }

  /**
   * Sideways move in state 1 at 8 pixels per update; the trail effect spawns only when flip equals
   * flipped.
   */
  private final void dash(boolean flip) {
    Hero effect;
    if ((!flipped ^ flip) && 
      (effect = (Hero)scene.spawnSprite(80, -1)) != null) {
      if (!flipped) {
        effect.posX = (this.posX + 10240);
        effect.setFrame(-2147483644);
      } else {
        effect.posX = (this.posX - 10240);
        effect.setFrame(4);
      }
      effect.posY = this.posY;
      effect.setFollower(this);
    }

    if (flip) {
      this.velX = 8192;
      setFrame(1);
    } else {
      this.velX = -8192;
      setFrame(-2147483647);
    }

    setState(1);
  }

  public final boolean isActing()
  {
    return (state == 5) || (state == 8);
  }

  /**
   * Drift after the ultimate: steps 1 to 8 slide at 12 pixels per update, positive when flipped,
   * and the end of the animation returns to idle.
   */
  private void updateDrift()
  {
    if ((frameStep < 1) || (frameStep > 8)) {
      velX = 0; } else if (flipped)
    {
      velX = 12288; } else {
      velX = (-12288);
    }if (isFrameEnded()) {
      setState(0);
    }
  }

  /**
   * State 1 lasts only while the key matching the facing is held: 1 when flipped, otherwise 2.
   */
  private final void updateDefend() {
    if (!isInputEnabled()) return;
    int i = stage.getEngine().getKeyState();
    if (flipped) {
      if (i != 1)
        setState(0);
    }
    else if (i != 2)
      setState(0);
  }

  /**
   * Every state change clears action and the attack step, so a state change cancels any running
   * move.
   */
  public final void setState(int newState)
  {
    this.previousState = this.state;
    this.state = newState;
    action = -1;
    resetAttackStep();
    switch (newState) {
    case 0:
      setFrame(0 | flipBits);
      velX = 0;
      velY = 0;
      break;
    case 2:
      turning = false;
      break;
    case 3:
      setFrame(6 | flipBits);
      // Hurt and special reactions share frame 6 and 4 updates of blinking.
      blinkTimer = 4;
      break;
    case 6:
      setFrame(6 | flipBits);
      break;
    case 10:
      velX = 0;
      velY = 0;
      break;
    case 11:
      setFrame(6 | flipBits);
      blinkTimer = 4;
      break;
    }
  }

  public final boolean isInputEnabled()
  {
    if (GameWorld.state != 0) return false;

    return ready;
  }

  // 2 when standing on a platform tile, 1 on solid ground, 0 when airborne
  protected final int checkLadder()
  {
    // Moving down gives 0 at once. Otherwise the box columns are swept upward one tile at a time,
    // first against platform tiles, which gives 2, then against all tiles, which gives 1.
    if (deltaY > 0) {
      return 0;
    }
    int tileWidth = tileMap.cellWidth;
    int tileHeight = tileMap.cellHeight;
    // Pixel edges are snapped down to the tile grid; with 16-pixel cells an edge at pixel 37
    // becomes 32.
    int left = ((posX + deltaX >> 10) + boxLeft) / tileWidth * tileWidth;
    int right = ((posX + deltaX >> 10) + boxRight) / tileWidth * tileWidth;
    int top = ((posY >> 10) + boxTop) / tileHeight * tileHeight;
    int bottom = ((posY + deltaY >> 10) + boxTop) / tileHeight * tileHeight;
    int[] hit = { 0 };
    setBlockTypes(Actor.platformMask);
    for (int x = left; x <= right; x += tileWidth) {
      if (sweepTiles(x, top, x, bottom, 0, -tileHeight, hit)) {
        return 2;
      }
    }
    setBlockTypes((byte[]) null);
    for (int x = left; x <= right; x += tileWidth) {
      if (sweepTiles(x, top, x, bottom, 0, -tileHeight, hit)) {
        return 1;
      }
    }
    // With nothing found, gravity is restored so the fighter falls.
    accelY = gravity;
    return 0;
  }

  /**
   * Unless carried, any state other than airborne, knockback or a move sequence is switched to the
   * jump frame and airborne state.
   */
  public final void onIdle()
  {
    if (carried) {
      return;
    }
    switch (state) {
    case 2:
    case 5:
    case 7:
    case 8:
      break;
    default:
      setFrame(2 | flipBits);
      setState(2);
      break;
    }
  }

  /**
   * Forces the jump frame and airborne state with no check of the current state.
   */
  public final void onLanded()
  {
    setFrame(2 | flipBits);
    setState(2);
  }

  /**
   * Ground contact: clears the jump count and restores gravity; what happens next depends on the
   * state.
   */
  public final void resetVerticalVel()
  {
    settled = true;
    accelY = gravity;
    jumpCount = 0;
    switch (state) {
    case 2:
    {
      int key;
      // Jump keys still held at landing are cleared so the fighter does not jump again at once.
      if (((key = stage.getEngine().getKeyState()) == 4) || (key == 256) || (key == 1024)) {
        stage.getEngine().clearKey();
      }
      velX = 0;
      velY = 0;
      settled = true;
      setState(0);
      Hero dust;
      if ((dust = (Hero)scene.spawnSprite(80, -1)) != null) {
        dust.posX = posX + deltaX;
        dust.posY = posY + deltaY;
        dust.setFrame(1);
        dust.setFollower(this);
        return;
      }
      break;
    }
    case 7:
      velX = 0;
      // Knockback landing moves on from the airborne sequence 14 to the landing sequence 15 and
      // grants 20 updates of cooldown and blinking.
      if (frameIndex == 14) {
        setFrame(0xf | flipBits);
      }
      {
        Hero dust;
        if ((dust = (Hero)scene.spawnSprite(80, -1)) != null) {
          dust.posX = posX;
          dust.posY = posY;
          dust.setFrame(1);
          dust.setFollower(this);
        }
        cooldown = 20;
        blinkTimer = 20;
      }
      break;
    }
  }

  /**
   * Spreads damage over the hurt animation. With damage 23 and totalTicks 8, each call that brings
   * tickIndex to 1 through 7 takes 2, and the call that reaches 5 also takes the remainder 7.
   */
  private void tickDrain()
  {
    if (++tickIndex < totalTicks) {
      health -= damage / totalTicks;
      if (tickIndex == 5)
        health -= damage - damage / totalTicks * totalTicks;
    }
  }

  /**
   * Works out incoming damage as the hit value minus the world defence total, at least 1. For
   * example, 30 against 12 gives 18, and 10 against 12 gives 1. Returns true when the hit is
   * lethal.
   */
  private boolean consumeEnergy(int code)
  {
    scene.resetTransition();
    // Outside GameWorld.state 0 no damage is taken and the hit is not lethal.
    if (GameWorld.state != 0) return false;

    damage = (code - stage.world.getDefTotal());
    damage = damage <= 0 ? 1 : damage;

    if (health - damage <= 0) {
      tickIndex = 0;
      beginDamageText();
      tickDrain();
      return true;
    }
    tickIndex = 0;
    beginDamageText();
    tickDrain();
    return false;
  }

  private void beginDamageText() {
    showingDamage = true;
    textPhase = 0;
    textX = posX;
    textY = posY;
  }

  protected final void drawExtra(Graphics g, int paramInt1, int paramInt2)
  {
    if (!showingDamage) return;

    // Centres the number on textX: i is its drawn width, and glyph 64 sits just left of it.
    int i = ScreenEffects.measureNumber(TileSet.get(79), damage, 54, 1);

    TileSet.get(79).draw(g, (textX >> 10) - paramInt1 + i / 2 - i - 2 - TileSet.get(79).getOffsetX(64), (textY >> 10) - paramInt2 + boxTop - 10, 64);

    ScreenEffects.drawNumber(g, TileSet.get(79), (textX >> 10) - paramInt1 + i / 2, (textY >> 10) - paramInt2 + boxTop - 10, damage, false, 54);

    // Phase 0 falls into phase 1, so the first draw both starts the 5-step wait and lifts the text
    // 5 pixels.
    switch (textPhase) {
    case 0:
      setWaitTimer(5);
      textPhase += 1;
    case 1:
      textY -= 5120;
      if (isWaitExpired())
        showingDamage = false;
      break;
    }
  }

  /**
   * Incoming hit: ignored during the ultimate lock, while already hurt or knocked back, or while
   * blinking, and absorbed by a lucky flash.
   */
  public final void requestAttack(int paramInt, boolean paramBoolean)
  {
    if (isLocked()) {
      return;
    }
    if ((state == 3) || (state == 7) || (blinkTimer > 0)) {
      return;
    }

    if (tryRandomEffect()) {
      return;
    }
    // A lethal hit knocks the fighter back, passing false so the damage is not applied a second
    // time.
    if (consumeEnergy(paramInt)) {
      dodge(paramBoolean, paramInt, false);

      return;
    }if (health <= 0) {
      dodge(paramBoolean, paramInt);
      return;
    }
    // With cooldown running, the damage still counts but no hurt reaction plays.
    if (cooldown > 0) {
      return;
    }
    this.sequenceIndex = -1;
    (this.stage.getEngine()).clearKey();

    // The hurt reaction starts from any state: a cling restores ground motion states and gravity,
    // and an upward jump loses its rise.
    if (this.state == 9) {
      this.mainState = 1;
      this.moveState = 1;
      this.fallState = 1;
      this.accelY = gravity;
      this.sprite = defaultTemplate;
      setState(3);
    } else if (this.state == 2) {
      if (this.velY < 0)
        this.velY = 0;
      this.sprite = defaultTemplate;
      setState(3);
      this.velX = 0;
    }
    else if (this.state != 3) {
      this.sprite = defaultTemplate;
      setState(3);
      this.velX = 0;
    }
  }

  /**
   * Like requestAttack but with no damage, the lucky flash or the hurt-state check; it always ends
   * in reaction state 11.
   */
  public final void requestSpecial(boolean paramBoolean) {
    if (isLocked()) {
      return;
    }
    if (blinkTimer > 0) {
      return;
    }
    if (cooldown > 0) {
      return;
    }
    this.sequenceIndex = -1;
    (this.stage.getEngine()).clearKey();

    if (this.state == 9) {
      this.mainState = 1;
      this.moveState = 1;
      this.fallState = 1;
      this.sprite = defaultTemplate;
      setState(11);
    } else if ((this.state == 2) || (this.state == 7)) {
      if (this.velY < 0)
        this.velY = 0;
      this.sprite = defaultTemplate;
      setState(11);
      this.velX = 0;
    } else {
      this.sprite = defaultTemplate;
      setState(11);
      this.velX = 0;
    }
  }

  /**
   * True only during steps 0 to 8 of the ultimate's frame 18 in state 10.
   */
  private boolean isLocked() {
    return (this.state == 10) && (this.frameStep <= 8) && (this.frameIndex == 18);
  }

  /**
   * posX minus half the given size, rounded toward zero, for example 25 gives 12.
   */
  public final int getLeftX(int paramInt)
  {
    if (this.flipped) {
      return this.posX - paramInt * 1 / 2;
    }
    return this.posX - paramInt * 1 / 2;
  }

  public final int getTopY(int paramInt)
  {
    return this.posY - paramInt * 1 / 2;
  }

  /**
   * Only on the ground: ends a running move with a full idle reset or just enters idle, then
   * clears the viewport's keys. Returns whether it acted.
   */
  protected final boolean cancelOrRest()
  {
    if (!settled) {
      return false;
    }

    if (action != -1) {
      resetToIdle();
      velX = 0;
      velY = 0;
      chargeReady = false;
    } else {
      setState(0);
    }

    scene.getViewport().clearKey();
    scene.getViewport().clearKeys();

    return true;
  }

  public final void attackWith(int paramInt, boolean paramBoolean, CharacterBase paramCharacterBase)
  {
    if (isLocked()) {
      return;
    }
    // The hit lands only when the fighter is settled, carried, showing frame 1, or showing frame 0
    // with no move; the attacker's counters are reset only then.
    if ((!this.settled) && (!this.carried) && (this.frameIndex != 1) && ((this.frameIndex != 0) || (this.action != -1))) {
      return;
    }
    requestAttack(paramInt, paramBoolean);
    paramCharacterBase.attackPhase = 0;
    paramCharacterBase.waitCounter = 0;
    paramCharacterBase.pressCount = 0;
  }

  public final void dodge(boolean paramBoolean, int paramInt) {
    dodge(paramBoolean, paramInt, true);
  }

  /**
   * Knockback: pops up 15 pixels per update and back 8 pixels, with the direction and frame from
   * the flag; both frame values share low 16 bits 13.
   */
  private void dodge(boolean paramBoolean, int paramInt, boolean applyDamage) {
    if (isLocked()) {
      return;
    }
    if ((state == 3) || (state == 7)) {
      return;
    }

    if (applyDamage)
      consumeEnergy(paramInt);
    if (cooldown > 0) {
      return;
    }
    (this.stage.getEngine()).clearKey();
    this.sprite = defaultTemplate;
    this.sequenceIndex = -1;
    setState(7);

    this.velY = -15360;

    if (paramBoolean) {
      setFrame(-2147483635);

      this.velX = 8192;
    } else {
      setFrame(13);

      this.velX = (-8192);
    }
  }

  public final void switchWeapon(int paramInt1, int paramInt2) {
    // Loads a pose outside the move system: code 13 uses templates[12], codes 1 to 4 use
    // templates[0] to [3], and only code 0 also sets state 0.
    switch (paramInt1) {
    case 0:
      this.sprite = defaultTemplate;
      setFrame(paramInt2);
      this.state = 0;
      this.velX = 0;
      this.stage.engine.clearKey(); break;
    case 13:
      this.sprite = templates[12];
      setFrame(paramInt2);
      this.velX = 0;
      this.stage.engine.clearKey(); break;
    case 1:
      this.sprite = templates[0];
      setFrame(paramInt2);
      this.velX = 0;
      this.stage.engine.clearKey(); break;
    case 2:
      this.sprite = templates[1];
      setFrame(paramInt2);
      this.velX = 0;
      this.stage.engine.clearKey(); break;
    case 3:
      this.sprite = templates[2];
      setFrame(paramInt2);
      this.velX = 0;
      this.stage.engine.clearKey(); break;
    case 4:
      this.sprite = templates[3];
      setFrame(paramInt2);
      this.velX = 0;
      this.stage.engine.clearKey();
    }
  }

  public final void onPostUpdate()
  {
    // Move sequences stay level by dropping vertical motion, except action 3, which jumps.
    if ((this.action != 3) && ((this.state == 5) || (this.state == 8)))
    {
      deltaY = 0;
    }

    // While the camera follows, the box is kept between cameraX and cameraX + targetX.
    if (this.stage.engine.followFocus)
      if (this.posX + (this.boxLeft << 10) + this.deltaX <= this.stage.engine.cameraX)
      {
        this.posX = (this.stage.engine.cameraX - (this.boxLeft << 10) - this.deltaX);
      }
      else if (this.posX + (this.boxRight << 10) + this.deltaX >= this.stage.engine.cameraX + this.stage.engine.targetX)
      {
        this.posX = (this.stage.engine.cameraX + this.stage.engine.targetX - (this.boxRight << 10) - this.deltaX);
      }
  }

  /**
   * Builds the outgoing attack from the stage price plus the item count for the current move. A
   * low roll flags it with bit 65536 and marks hurtPending.
   */
  protected final int computeDamage()
  {
    this.hurtPending = false;

    try {
      this.attackCode = (this.scene.getStage().calcSellPrice() + this.scene.getStage().getItemCount(currentMove()));
    }
    catch (Exception e) {
      Exception localException = e;
      localException.printStackTrace();
    }

    int j;
    // Rolls 0 to 4 count; action 6 returns -1 and never qualifies, and action 0 rolls with bound
    // 40 instead of 100.
    if (((j = randomRange(action)) <= 4) && (j >= 0))
    {
      this.attackCode |= 65536;
      this.hurtPending = true;
      this.attackStep = 0;
    }

    // The last move of a chain triggers the world skill effect with the attack's 16-bit amount.
    if (nextMoveCode(this.sequenceIndex) == -1)
    {
      this.scene.getStage().world.triggerSkillEffect(this.attackCode & 0xFFFF);
    }

    return this.attackCode;
  }

  public final int getAttackType() {
    return this.attackType;
  }

  /**
   * A flagged code has its amount doubled before scaling. For example, 65536 + 50 becomes 100, and
   * attackType 5 then gives 150.
   */
  protected final int computeAttackValue()
  {
    int i = this.attackCode;
    if ((i & 0xF0000) == 65536) {
      i = (i & 65535) << 1;
    }

    switch (this.attackType) {
    case 1:
      this.attackValue = (i >> 1);
      break;
    case 3:
      this.attackValue = i;
      break;
    case 5:
      this.attackValue = (i + (i >> 1));
      break;
    case 7:
      this.attackValue = (i << 1);
      break;
    default:
      this.attackValue = 0;
    }

    // A pending world bonus replaces the computed value once and is then cleared.
    if (this.scene.getStage().world.pendingBonus > 0) {
      this.attackValue = this.scene.getStage().world.pendingBonus;
      this.scene.getStage().world.pendingBonus = 0;
    }

    return this.attackValue;
  }

  public final int randomRange(int paramInt) {
    switch (paramInt) {
    case 2:
    case 8:
    case 13:
      return ResourceReader.nextBounded(100);
    case 6:
      return -1;
    case 0:
      return ResourceReader.nextBounded(40);
    case 1:
      return ResourceReader.nextBounded(100);
    case 3:
      return ResourceReader.nextBounded(100);
    case 4:
      return ResourceReader.nextBounded(100);
    case 9:
      return ResourceReader.nextBounded(100);
    case 10:
      return ResourceReader.nextBounded(100);
    case 11:
      return ResourceReader.nextBounded(100);
    case 5:
      return ResourceReader.nextBounded(100);
    case 12:
      return ResourceReader.nextBounded(100);
    case 7:
    }
    return ResourceReader.nextBounded(100);
  }

  public final boolean checkCancel()
  {
    // For a pending hurt during one of the listed actions, the flag is cleared and false is
    // returned; every other case returns true.
    if ((this.hurtPending) && !((this.action != 5) && (this.action != 3) && (this.action != 4) && (this.action != 12) && (this.action != 9) && (this.action != 1) && (this.action != 11) && (this.action != 10) && (this.action != 13)))
    {
      if (this.hurtPending)
      {
        this.hurtPending = false;
      }
       return false;
    }

     return true;
  }

  private void setStun(int paramInt) {
    this.stunned = true;
    this.stunTicks = paramInt;
  }

  /**
   * In GameWorld.state 0 each call counts down and turns true once the count goes below zero, so a
   * stun of 100 fires on the 101st call. In other states it is true only at exactly 0.
   */
  protected final boolean tickStun()
  {
    if (!this.stunned) return false;

    if (GameWorld.state == 0) {
      this.stunTicks -= 1;
      if (this.stunTicks < 0) {
        return true;
      }
    } else if (this.stunTicks == 0) {
      return true;
    }
    return false;
  }

  /**
   * Wall contact stops horizontal motion only during move sequences.
   */
  protected final void onHitWallRight()
  {
    switch (this.state) {
    case 5:
    case 8:
      this.velX = 0;
      break;
    }
  }

  protected final void onHitWallLeft()
  {
    switch (this.state) {
    case 5:
    case 8:
      this.velX = 0;
      break;
    }
  }

  /**
   * Items work only in GameWorld.state 0 while settled and idle.
   */
  public final boolean canUseItem()
  {
    if (GameWorld.state != 0) return false;

    if (!this.settled) return false;

    if (this.state != 0) return false;

    return true;
  }

  public static final int getLevel()
  {
    return level;
  }

  /**
   * Keeps maxLevelReached in step with the level, so stopMoving shows the full-level message only
   * on reaching 49 later.
   */
  public static final void setLevel(int paramInt) {
    level = paramInt;
    if (level == 49) {
      maxLevelReached = true;
    }
    else
      maxLevelReached = false;
  }

  /**
   * Move 13 resets the combo; otherwise a move that landed no hit this update shortens the combo
   * timer by its animation length.
   */
  private void prepareCombo()
  {
    if (this.action == 13) {
      this.scene.resetCombo();
    }
    else if (!this.scene.comboEnabled) {
      this.scene.reduceComboTimer(this.sprite.getSequenceLength(this.frameIndex));
    }
  }

  private void loadEnergy() {
    maxHealth = this.scene.getStage().world.getMaxHealth();
    this.health = maxHealth;
    this.maxEnergy = this.scene.getStage().world.getMaxEnergy();
    this.energy = this.maxEnergy;
    loaded = true;
  }

  public final int getLevelCost()
  {
    return computeLevelCost();
  }

  /**
   * Cost grows with the cube of the level: level 1 needs (4 + 640) / 10 + 50 = 114, and level 10
   * needs 1090.
   */
  public final int computeLevelCost() {
    return (4 * level * level * level + 640 * level) / 10 + 50;
  }

  /**
   * At most one level per call; the leftover experience stays for later calls, and health and
   * energy refill.
   */
  private boolean tryLevelUp()
  {
    if (level < 49) {
      int exp = getLevelCost();
      if (experience >= exp) {
        experience -= exp;
        level += 1;

        scene.getStage().world.tick();

        health = maxHealth;
        energy = maxEnergy;
        return true;
      }
      return false;
    }
    return false;
  }

  private void updateLevelUp() {
    if (tryLevelUp()) {
      levelingUp = true;
      levelUpFrame = 0;
      levelUpY = posY;
    }
  }

  /**
   * Overlays are drawn after the sprite: level-up animation first, then the flash icon.
   */
  public final void draw(Graphics paramGraphics, int paramInt1, int paramInt2)
  {
    super.draw(paramGraphics, paramInt1, paramInt2);
    paintLevelUp(paramGraphics, paramInt1, paramInt2);
    paintFlash(paramGraphics, paramInt1, paramInt2);
  }

  private void paintLevelUp(Graphics paramGraphics, int paramInt1, int paramInt2)
  {
    if (this.levelingUp) {
      int i = (this.posX >> 10) - paramInt1;
      int j = (this.levelUpY >> 10) - paramInt2;

      SpriteData.getSprite(79).drawSprite(paramGraphics, i, j, 1, this.levelUpFrame, 0);

      this.levelUpFrame += 1;

      // Reaching level 1 at the end of the animation starts a 15-step transition to stage scene
      // 22.
      if (this.levelUpFrame > SpriteData.getSprite(79).getSequenceLength(1) - 1) {
        if (ComboFighter.getLevel() == 1) {
          this.stage.scene = 22;
          this.stage.transitionType = 0;
          this.stage.transitionActive = true;
          this.stage.transitionTimer = 15;
          this.stage.transitionPhase = 1;
        }
        this.levelingUp = false;
      }
    }
  }

  /**
   * Spends the move's MP from save data, only in GameWorld.state 0 and while scene.actionDone is
   * false; -1 is never affordable.
   */
  private boolean canAfford(int code) {
    if (code == -1) {
      return false;
    }
    if ((GameWorld.state == 0) && (!this.scene.actionDone)) {
      if (this.energy >= this.scene.getStage().saveData.getSkillMp(code)) {
        this.energy -= this.scene.getStage().saveData.getSkillMp(code);
      } else {
        return false;
      }
    }
    return true;
  }

  public final boolean isIdle() {
    return this.state == 0;
  }

  public final boolean isReadyOrBlock() {
    return (this.state == 0) || (this.state == 9);
  }

  /**
   * Needs a stocked, ready item 0; heals by its price, capped at maxHealth, then consumes it and
   * starts its cooldown.
   */
  public final boolean restoreHp() {
    if (this.scene.getStage().world.getMaxLevel(0) <= 0) {
      return false;
    }
    if (!this.scene.getStage().world.isReady(0))
    {
      return false;
    }

    this.health += this.scene.getStage().world.getItemPrice(0);
    this.scene.getStage().world.startHealEffect();
    if (this.health > maxHealth)
      this.health = maxHealth;
    this.scene.getStage().world.consumeItem(0);
    this.scene.getStage().world.startCooldown(0);

    return true;
  }

  /**
   * Same as restoreHp but with item 1, energy and maxEnergy.
   */
  public final boolean restoreEnergy() {
    if (this.scene.getStage().world.getMaxLevel(1) <= 0) {
      return false;
    }
    if (!this.scene.getStage().world.isReady(1))
    {
      return false;
    }

    this.energy += this.scene.getStage().world.getItemPrice(1);
    this.scene.getStage().world.startManaEffect();
    if (this.energy > this.maxEnergy)
      this.energy = this.maxEnergy;
    this.scene.getStage().world.consumeItem(1);
    this.scene.getStage().world.startCooldown(1);

    return true;
  }

  public final boolean isAttackState() {
    return (this.action == 11) || (this.action == 9);
  }

  /**
   * Checked only on the last move of a chain and while the world skill is ready. For row {12, 0}
   * and played codes [12, 0]: 0 matches, the previous code 12 matches, and the row is used up, so
   * true.
   */
  private boolean matchCombo(int paramInt) {
    int j;
    if (nextMoveCode(this.sequenceIndex) != -1) {
      return false;
    }
    if (!this.scene.getStage().world.isSkillReady()) {
      return false;
    }
    for (int i = 0; i < this.comboTable.length; i++) {
      if (moveCodeAt(0) == this.comboTable[i][0])
      {
        j = paramInt;
        int k = this.sequenceIndex;
        int m = this.comboTable[i].length - 1;

        while (true) {
          // The whole row matched back to its first entry.
          if (m < 0) {
            return true;
          }
          if (j != this.comboTable[i][m])
            break;
          j = previousMoveCode(k);
          k--; m--;
        }
      }
    }
    return false;
  }

  public final int getMoveCode(int paramInt) {
    return this.scene.getStage().world.getRowSkillType(paramInt);
  }

  /**
   * Type 0 needs the fighter idle and settled; any other type just needs state equal to it.
   */
  protected final boolean canAcceptType(int paramInt) {
    if (paramInt == 0) {
      if ((this.settled) && (this.state == paramInt)) {
        return true;
      }
      return false;
    }
    if (this.state == paramInt) {
      return true;
    }
    return false;
  }

  protected final boolean isNoAction() {
    return this.action == -1;
  }
public final void resetPlayerData()
{
      scene.getStage().world.refreshLists();
 }

  /**
   * Runs a table row as an attack sequence; returns true even when no move could start.
   */
  public final boolean startComboById(int paramInt)
  {
    this.pendingKey = 0;
    this.sequence = null;
    this.sequence = this.comboTable[paramInt];
    this.sequenceIndex = -1;
    this.stage.setAttackMode(8192);

    if (startSequence(8192))
      this.lastMove = 8192;
    else {
      this.lastMove = 0;
    }
    return true;
  }

  /**
   * Same as startComboById but with the world's other slots as the sequence.
   */
  public final boolean startRandomCombo() {
    this.pendingKey = 0;
    this.sequence = null;
    this.sequence = this.stage.world.getOtherSlots();
    this.sequenceIndex = -1;
    this.stage.setAttackMode(8192);
    if (startSequence(8192))
      this.lastMove = 8192;
    else {
      this.lastMove = 0;
    }
    return true;
  }

  private boolean tryRandomEffect()
  {
    // During a flash every hit is absorbed. Otherwise the chance is base plus the world extra
    // total: with 50, rolls up to 5 absorb the hit.
    if (this.flashing) return true;
    int i;
    if ((i = GameMain.hitChanceBase + this.scene.stage.world.getExtraTotal()) == 0) {
      return false;
    }
    int j;
    if ((j = ResourceReader.nextBounded(100)) <= i / 10) {
      this.flashing = true;
      this.flashFrame = 0;
      this.flashY = this.posY;
      return true;
    }
    return false;
  }

  /**
   * Draws icon 21 centred above the fighter, rising 10 pixels per draw, for 4 draws.
   */
  private void paintFlash(Graphics g, int paramInt1, int paramInt2)
  {
    if (this.flashing) {
      int i = (this.posX >> 10) - paramInt1 - TileSet.get(79).getOffsetX(21) / 2;
      int j = (this.flashY >> 10) - paramInt2 - TileSet.get(79).getOffsetY(21) + this.boxTop + 3;

      TileSet.get(79).draw(g, i, j, 21);

      this.flashFrame += 1;
      this.flashY -= 10240;

      if (this.flashFrame >= 4)
        this.flashing = false;
    }
  }
}
