/*
 * Enemy actor whose behaviour is chosen by the numeric type read from level data: types 26,
 * 31/44/45, 32, 34, 35, 36, 37, 47 and 49 each get a setup routine, called from initFromData or
 * reset, and an update routine reached through stopMoving. Each update routine is a state machine
 * on state, with attackPhase as the step inside a state and setState starting that step at 0. The
 * usual path is waiting until the player is seen, walking, deciding, attacking with a shot, dash,
 * leap or beam, then resting and going back to the wait. The hit callbacks applyCollision, onHit
 * and onTick push the actor into rest, knockback, recovery or death states, and the drop states
 * finish through updateState, tryDropItems or removal. Timers and random choices are shared across
 * types through fields such as waitTimer3, waitRandom, reloadTimer, idleTimer and the streak
 * counters of rollBurst and rollSweep, and type 49 also keeps a horizontal beam that updateSweep
 * moves and draw renders.
 */
package com.obvilio.game;

import com.obvilio.engine.GameCanvas;
import com.obvilio.engine.SpriteData;
import com.obvilio.engine.TileMap;
import com.obvilio.util.ResourceReader;
import javax.microedition.lcdui.Graphics;

// Positions and speeds are fixed-point values with 10 fractional bits.
public final class ShooterLevel extends CharacterBase {
  /**
   * Health threshold for type 26: setupIntro sets it to half of the starting 135, so 67, and
   * applyCollision switches type 26 to frame 1 and state 2 once health falls below it.
   */
  int halfWidth;
  /**
   * Counts hits taken by type 26 in applyCollision; waitTarget moves to state 3 once it reaches 2
   * and health is gone.
   */
  int attempts = 0;
  /**
   * 60 px in fixed point (60 << 10 = 61440); startShoot, updateStrike and updateCharge compare the
   * horizontal gap to the player against it.
   */
  private int nearRange = 60 << 10;
  /**
   * 100 px; a near player whose gap lies between nearRange and this value sends type 47 straight
   * into a volley with no rollBurst toss.
   */
  private int midRange = 100 << 10;
  /**
   * Scene sprite index set by setTarget, or -1 for none; attackTarget does nothing while it is -1,
   * and pursueTarget and waitTarget fetch this sprite as a Turret.
   */
  private int targetIndex;
  /**
   * Chosen in setTarget: 1 makes attackTarget place the linked sprite at this actor and add it to
   * the scene, 2 makes it take one from the turret's sparkCount.
   */
  private int targetType;
  /**
   * 120 px; type 49 aims or sweeps inside this gap, and stalkB closes in when the player is beyond
   * it.
   */
  private int farRange = 120 << 10;
  /**
   * stalkB countdown: from 5 it drops below 0 on the sixth tick, which moves stalkB to its
   * re-decision phase; that phase refills it to 5.
   */
  public int shotTimer = 5;
  /**
   * 80 px; inside it stalkB backs away from the player at 5 px per tick.
   */
  public int chaseRange = 80 << 10;
  /**
   * 1 while the player stands past sweepEndX in the direction of the actor's own velX; draw then
   * ends the beam at the player's x instead of sweepEndX.
   */
  int aimBlocked = 0;
  /**
   * 1 while the type 49 beam is live; updateB advances it on each of its calls in that case, and
   * startSweep ignores requests until it is back to 0.
   */
  public int sweepState = 0;
  /**
   * Fixed-point y of the beam, 15 px above posY when the sweep starts.
   */
  public int sweepY = 0;
  /**
   * Head of the beam; it moves by sweepSpeed on each update.
   */
  public int sweepStartX;
  /**
   * Tail of the beam; it moves by sweepSpeed plus sweepStep on each update.
   */
  public int sweepEndX;
  /**
   * Per-update advance of sweepStartX, 28 px in either direction; updateSweep zeroes it when the
   * next position is solid or the player is struck, freezing the head.
   */
  public int sweepSpeed = 0;
  /**
   * Extra per-update advance of sweepEndX on top of sweepSpeed, 6 px in either direction, which is
   * what shortens the beam.
   */
  public int sweepStep = 1 << 10;
  /**
   * Sub-step of recoverSnipe, kept apart from attackPhase; setState does not clear it, so
   * recoverSnipe resets it itself when it leaves.
   */
  private int chargeState;
  /**
   * 70 px; types 31, 44 and 45 start their dash when the player is closer than this.
   */
  public int attackRange = 70 << 10;
  /**
   * Counts finished attack animations in fireLevel; 3 ends the attack. Types 31 and 44 jump
   * straight to 3, so only type 45 passes through 1 and 2 and dashes twice.
   */
  public int dodgeCount = 0;
  /**
   * Set when dodgeCount reaches 1; while it is set fireLevel forces frameStep back to 2 on each
   * call, holding the animation until the pause ends.
   */
  public int dodgeFlag = 0;
  /**
   * Sub-step of recoverLevel; like chargeState it is cleared by recoverLevel, not by setState.
   */
  private int subState;
  /**
   * Movement ticks left in the mode 1 step phase, drawn by pickSide; the phase ends when it drops
   * below 0.
   */
  int shotsLeft = 0;
  /**
   * Step direction picked together with shotsLeft: 0 moves with negative velX, 1 with positive.
   */
  int aimDirection = 0;
  /**
   * Cut-off for pickSide: a roll above 20 gives direction 0, a roll of 20 or less gives 1.
   */
  int aimLimit = 20;
  /**
   * Movement ticks left in the non-mode-1 step phase, drawn by pickRange.
   */
  int burstsLeft = 0;
  /**
   * 0 steps with negative velX, 1 with positive; set together with burstsLeft.
   */
  int burstDirection = 0;
  /**
   * Number of true results in a row from rollBurst or rollSweep; both methods read and write it.
   */
  int missStreak = 0;
  /**
   * Number of false results in a row from rollBurst or rollSweep.
   */
  int hitStreak = 0;
  /**
   * 40 px; type 35 leaps when the player is closer than this.
   */
  private int approachRange = 40 << 10;
  /**
   * Countdown shared by the attack states: pickTrackTime, pickStrikeTimes, pickSweepTimes and
   * pickLeapTimes load it, and the attack states count it down before moving on.
   */
  private int waitTimer3;
  /**
   * Wait in ticks, passed to setWaitTimer, between an attack and the step phase that follows it;
   * each pick method rolls it again.
   */
  private int waitRandom;
  /**
   * 100 px; type 32 starts its back-off or volley when the player is closer than this.
   */
  private int threatRange = 100 << 10;
  /**
   * Calls spent in type 32's state 8; countExit returns to state 0 when it reaches 10.
   */
  int exitTimer = 0;
  /**
   * The horizontal distance at which waitForPlayer wakes the actor.
   */
  private int sightRange;
  /**
   * waitForPlayer countdown for types 31, 44, 45, 47 and 49: from 20 it reaches -1 after 21
   * decrements, then the actor may start a wander walk and the count restarts at 20.
   */
  int idleTimer = 20;
  /**
   * Countdown in tickTimers, tickB and tickLevel; when it drops below 0, after 41 calls from 40,
   * shouldWander may send the actor back to state 0.
   */
  int reloadTimer = 40;
  /**
   * Type 36 branch: 0 runs updateModeB and 1 runs updateModeA; setupHeavy picks it, and heavyDrop
   * and onTick force it to 0.
   */
  private byte heavyVariant;
  /**
   * x that heavyLunge aims for: 32 px from the current position toward the player.
   */
  private int lungeTargetX;
  /**
   * y where heavyLunge stops its move: the foot y minus 16 px, computed by computeHeavyPath.
   */
  private int targetLimit;
  /**
   * y recorded by setupHeavy after the actor is placed; heavyReturn climbs back to it.
   */
  private int startY;
  private int attackDamage;
  private int commandTimer;
  private boolean commandPending;
  /**
   * While true, updateRestC keeps velX on the ground instead of zeroing it; updateRestC clears it
   * when the rest ends.
   */
  private boolean sliding;
  /**
   * Copied onto shots spawned by spawnPatrolShot.
   */
  int depth;
  /**
   * Back-off steps already taken by aimPatrol and aimBoss in mode 1, capped at 15; alert sets it
   * back to 0.
   */
  private int stepCount;

  public ShooterLevel(int sceneRef, SpriteData sessionRef) {
    super(sceneRef, sessionRef);
  }

  /**
   * attackPhase is the step counter of each state here, as pauseTimer is in the other actors: a new
   * state starts it at 0.
   */
  protected void setState(int newState) {
    super.setState(newState);
    attackPhase = 0;
  }

  /**
   * Restores four base-class state fields; initFromData and reset call it after the type setup, so
   * these values hold whichever setup ran.
   */
  private final void resetAim() {
    actionState = 0;
    mainState = 1;
    fallState = 1;
    moveState = 0;
  }

  /**
   * Reads the spawn bytes, runs the setup for the type and copies the resulting health into
   * maxHealth; every path shown returns true.
   */
  public final boolean initFromData(byte[] args) {
    super.initFromData(args);
    actionKind = 9;
    effectActive = false;
    targetIndex = -1;
    // Shorter data falls back to one kill and no drop, the same values reset uses.
    if (args.length >= 10) {
      int randomRange;
      // When args[9] is 0 no roll is made and the bonus stays 0; otherwise the bonus is
      // nextBounded(args[9]) + 1. Example: args[7] = 3 with args[9] = 0 gives kills 3.
      if ((randomRange = args[9]) != 0) {
        randomRange = ResourceReader.nextBounded(randomRange) + 1;
      }

      kills = args[7] + randomRange;
      // Java bytes are signed, so dropIndex can be negative; reset and short data use -1 for no
      // drop.
      dropIndex = args[8];
    } else {
      kills = 1;
      dropIndex = -1;
    }

    // Types without a case here, such as 33, get no setup, so health stays as the base class left
    // it.
    switch(type) {
      case 26:
        this.setupIntro();
        break;
      // Types 31 and 44 fall through the later labels, so setupLevel runs two or three times; each
      // pass writes the same fields with the same values.
      case 31:
        this.setupLevel(31);
      case 44:
        this.setupLevel(44);
      case 45:
        this.setupLevel(45);
        break;
      case 32:
        this.setupPatrol();
        break;
      case 34:
        this.setupBoss();
        break;
      case 35:
        this.setupTurnRun();
        break;
      case 36:
        this.setupHeavy();
        break;
      case 37:
        this.setupSnipe();
        break;
      case 47:
        this.setupEscape();
        break;
      case 49:
        this.setupDash();
        break;
    }

    // resetAim runs after the setup so its four fields end the same for every type.
    this.resetAim();
    // maxHealth is read after the setup because each setup writes health.
    maxHealth = health;
    waitCounter = 0;
    pressCount = 0;
    invulnerable = false;
    return true;
  }

  /**
   * Same setup path as initFromData without the spawn bytes, so kills is fixed at 1 and dropIndex
   * at -1.
   */
  public final void reset() {
    super.reset();
    actionKind = 9;
    effectActive = false;
    targetIndex = -1;
    kills = 1;
    dropIndex = -1;
    // As in initFromData, types 31 and 44 fall through and run setupLevel again for each later
    // label.
    switch(type) {
      case 26:
        this.setupIntro();
        break;
      case 31:
        this.setupLevel(31);
      case 44:
        this.setupLevel(44);
      case 45:
        this.setupLevel(45);
        break;
      case 32:
        this.setupPatrol();
        break;
      case 34:
        this.setupBoss();
        break;
      case 35:
        this.setupTurnRun();
        break;
      case 36:
        this.setupHeavy();
        break;
      case 37:
        this.setupSnipe();
        break;
      case 47:
        this.setupEscape();
        break;
      case 49:
        this.setupDash();
        break;
    }

    this.resetAim();
    waitCounter = 0;
    pressCount = 0;
    invulnerable = false;
    maxHealth = health;
  }

  /**
   * Exit check, used as state 9 by most types, 10 by type 49 and 8 by type 34: the actor stands
   * still and, in mode 1, when touching the player while getKeyState reports 16, asks the scene
   * for attackType if the player is idle.
   */
  private void checkExit() {
    velX = 0;
    setActionFacing(frameIndex, true);
    ComboFighter player = scene.getPlayer();
    if (mode == 1 && collidesWith(player, 0) && stage.engine.getKeyState() == 16) {
      if (player.isIdle()) {
        scene.requestAction(attackType);
      }

      // Keys are released and flushed even when the player was not idle and no request was made.
      stage.releaseKeys();
      stage.flushKeys();
    }

  }

  /**
   * Type 26 setup: health is a flat 135 instead of going through getDamage as the other types do,
   * and state 0 runs fireShot.
   */
  private void setupIntro() {
    health = 135;
    setState(0);
    setActionFacing(0, false);
    accelY = gravity;
    commandTimer = 0;
    commandPending = false;
    active = false;
    // 135 >> 1 = 67, the threshold applyCollision checks.
    halfWidth = health >> 1;
    // 245760 >> 10 = 240 px of horizontal sight for waitForPlayer.
    sightRange = 245760;
    setWaitTimer(0);
  }

  /**
   * Type 26 update: state 0 fireShot, 1 pursueTarget, 2 waitTarget, 3 idleCheck. The states run
   * only while GameWorld.state is 0 or the actor is dead; otherwise it stands in frame 0 with velX
   * 0.
   */
  private void updateIntro() {
    if (GameWorld.state == 0 || health <= 0) {
      switch(state) {
        case 0:
          this.fireShot();
          return;
        case 1:
          this.pursueTarget();
          return;
        case 2:
          this.waitTarget();
          return;
        case 3:
          this.idleCheck();
      }
    } else {
      frameIndex = 0;
      velX = 0;
      if (frameIndex != 0) {
        setFrame(0 | flipBits);
      }

      setFrame(0 | flipBits);
    }
  }

  public final void resetVerticalVel() {
    super.resetVerticalVel();
  }

  /**
   * Type 26 state 0: touching the player deals requestAttack(200) and removes the actor; otherwise
   * the first call with velY at 0 shakes the viewport and moves to state 1.
   */
  public final void fireShot() {
    if (this.collidesWith(scene.getPlayer(), 0)) {
      scene.getPlayer().requestAttack(200, !flipped);
      this.removeFromScene();
    } else if (velY == 0) {
      scene.getViewport().setShake(5, 3);
      this.setState(1);
    }

    // While settled, each call zeroes velY and spawns a sprite at this position that follows the
    // actor and carries its kills count.
    if (settled) {
      velY = 0;
      Hero effect;
      if ((effect = (Hero) scene.spawnSprite(80, -1)) != null) {
        effect.posX = posX;
        effect.posY = posY;
        effect.setFrame(1);
        effect.setFollower(this);
        effect.kills = kills;
      }
    }

  }

  /**
   * Type 26 state 2: moves to state 3 with a blink once the target turret reaches state 2, or once
   * two hits have landed and health is gone.
   */
  public final void waitTarget() {
    CharacterBase target;
    if ((target = (Turret) scene.getSprite(targetIndex)) != null && target.state == 2) {
      blinkTimer = CharacterBase.defaultCooldown;
      this.setState(3);
    }

    if (attempts >= 2 && health <= 0) {
      this.setState(3);
    }

  }

  /**
   * Type 26 state 3: the actor is removed as soon as blinkTimer, loaded with defaultCooldown on
   * entry, reads 0.
   */
  public final void idleCheck() {
    if (blinkTimer == 0) {
      this.removeFromScene();
    }

  }

  /**
   * Type 26 state 1: waits for the target turret to reach state 2, then loads the blink and goes
   * to state 3.
   */
  public final void pursueTarget() {
    CharacterBase target;
    if ((target = (Turret) scene.getSprite(targetIndex)) != null && target.state == 2) {
      blinkTimer = CharacterBase.defaultCooldown;
      this.setState(3);
    }

  }

  /**
   * Type 47 setup: getDamage(135) health, 240 px of sight, state 0 with the idle animation.
   */
  private void setupEscape() {
    health = getDamage(135);
    setState(0);
    setActionFacing(0, false);
    accelY = gravity;
    commandTimer = 0;
    commandPending = false;
    active = false;
    sightRange = 245760;
    setWaitTimer(0);
  }

  /**
   * Type 47 update: states 0 to 9 are wait, walk, decide, volley, rest, knockback, drop, dash,
   * death fall and exit check. While frozen by GameWorld.state, frames are left alone in world
   * states 4, 8, 9 and 20.
   */
  private void updateEscape() {
    if (GameWorld.state == 0 || health <= 0) {
      switch(state) {
        case 0:
          this.waitForPlayer();
          return;
        case 1:
          this.approachPlayer();
          return;
        case 2:
          this.startShoot();
          return;
        case 3:
          this.updateStrike();
          return;
        case 4:
          this.updateRest();
          return;
        case 5:
          this.updateFallA();
          return;
        case 6:
          this.updateDrop();
          return;
        case 7:
          this.updateCharge();
          return;
        case 8:
          this.updateCaptureA();
          break;
        case 9:
          this.checkExit();
          return;
      }
    } else {
      frameIndex = 0;
      velX = 0;
      if (GameWorld.state != 8 && GameWorld.state != 20 && GameWorld.state != 4 && GameWorld.state != 9 && frameIndex != 0) {
        setFrame(0 | flipBits);
      }
    }

  }

  /**
   * Switches to walking (state 1, animation 1) and runs one walking tick at once.
   */
  private void retreat() {
    setActionFacing(1, false);
    this.setState(1);
    this.tickTimers();
  }

  /**
   * Walking tick for type 47: frameSteps 2 and 3 set a speed of 6 px (6144), and every 41st call
   * shouldWander may stop the walk and return the actor to state 0.
   */
  private void tickTimers() {
    switch(frameStep) {
      case 2:
      case 3:
        this.setHorizontalSpeed(6144);
    }

    --reloadTimer;
    if (reloadTimer < 0) {
      if (this.shouldWander()) {
        setActionFacing(0, false);
        this.setState(0);
        velX = 0;
      }

      reloadTimer = 40;
    }

    this.scanFloorTiles();
  }

  /**
   * Type 47 state 1. Phase 0 falls through to default, so tickTimers runs on the same call in
   * which beginApproach switches to state 2.
   */
  private void approachPlayer() {
    switch(attackPhase) {
      case 0:
        if (this.isPlayerNear() && this.isPlayerInRange(100 << 10)) {
          this.beginApproach();
        }
      default:
        this.tickTimers();
    }
  }

  /**
   * Enters state 2, which startShoot handles, with animation 1 and the facing flag set.
   */
  private void beginApproach() {
    this.setState(2);
    setActionFacing(1, true);
  }

  /**
   * Type 47 decision. isWithinLeft and isWithinRight both measure the gap on either side, so with
   * the player near there are three bands: under 60 px a rollBurst toss picks volley or dash, 60
   * to 100 px volleys, and beyond that the actor walks or retreats. Example: a gap of 80 px fails
   * the 60 px test and passes the 100 px one, so startVolley runs.
   */
  private void startShoot() {
    switch(attackPhase) {
      case 0:
        if (this.isWithinLeft(nearRange) && this.isPlayerNear()) {
          if (this.rollBurst()) {
            this.startVolley();
          } else {
            this.startFlee();
          }
        } else if (this.isWithinRight(midRange) && this.isPlayerNear()) {
          this.startVolley();
        } else if (this.isPlayerNear()) {
          if (!this.isPlayerInRange(100 << 10)) {
            this.retreat();
          } else {
            setActionFacing(1, true);
            this.tickTimers();
          }
        } else {
          this.retreat();
        }
      default:
    }
  }

  /**
   * Stops and enters state 3 (updateStrike); waitTimer3 is cleared until pickTrackTime loads it in
   * phase 0.
   */
  private void startVolley() {
    velX = 0;
    this.setState(3);
    waitTimer3 = 0;
  }

  /**
   * Stops and enters state 7 (updateCharge).
   */
  private void startFlee() {
    velX = 0;
    this.setState(7);
    waitTimer3 = 0;
  }

  /**
   * Type 47 volley. Phase 0 waits out frameSteps 2 and 3 and loads the timings; phase 1 fires at
   * the end of the animation and idles in frame 0; phase 2 steps sideways; phase 3 decides again.
   */
  private void updateStrike() {
    switch(attackPhase) {
      case 0:
        if (frameStep != 2 && frameStep != 3) {
          this.pickTrackTime();
          ++attackPhase;
          return;
        }
        break;
      case 1:
        // The end of the attack animation spawns one shot and drops back to animation 0.
        if (this.isFrameEnded()) {
          this.spawnShot();
          setActionFacing(0, false);
        }

        switch(frameIndex) {
          case 0:
            // waitTimer3 counts down only in frame 0, so it sets the idle ticks after the shot.
            // Example: 2 counts 1, 0, -1, so phase 2 starts on the third idle call.
            --waitTimer3;
            if (waitTimer3 < 0) {
              ++attackPhase;
              // Mode 1 draws its steps with pickSide, other modes with pickRange; frameStep is
              // zeroed and waitRandom sets the pause before the first step.
              if (mode == 1) {
                this.pickSide();
              } else {
                this.pickRange();
              }

              frameStep = 0;
              this.setWaitTimer(waitRandom);
            }
            break;
        }

        // A touch deals getMaxHp(575) when lives is 1 and getMaxHp(0) otherwise, and restarts the
        // state at phase 0 so the timings are rolled again.
        if (this.collidesWith(scene.getPlayer(), 1)) {
          if (lives == 1) {
            scene.getPlayer().requestAttack(this.getMaxHp(575), !flipped);
          } else {
            scene.getPlayer().requestAttack(this.getMaxHp(0), !flipped);
          }

          attackPhase = 0;
          waitCounter = 0;
          pressCount = 0;
          return;
        }
        break;
      case 2:
        // Mode 1 moves aimDirection at 6 px for shotsLeft + 1 ticks; stepMove cancels a step whose
        // leading cell reads 0.
        if (mode == 1) {
          if (this.isWaitExpired()) {
            if (aimDirection == 0) {
              velX = -6144;
            } else {
              velX = 6144;
            }

            this.stepMove();
            setActionFacing(1, false);
            --shotsLeft;
            if (shotsLeft < 0) {
              ++attackPhase;
              return;
            }
          }
          break;
        }

        // Other modes move burstDirection for burstsLeft + 1 ticks. Example: burstsLeft 4 counts
        // 3, 2, 1, 0, -1, so five ticks of movement before phase 3.
        if (this.isWaitExpired()) {
          if (burstDirection == 0) {
            velX = -6144;
          } else {
            velX = 6144;
          }

          this.stepMove();
          setActionFacing(1, false);
          --burstsLeft;
          if (burstsLeft < 0) {
            ++attackPhase;
            return;
          }
        }
        break;
      case 3:
        // Same bands as startShoot, but a player beyond 100 px ends the attack with retreat.
        if (!this.isPlayerInRange(100 << 10)) {
          this.retreat();
          return;
        }

        if (this.isWithinLeft(nearRange) && this.isPlayerNear()) {
          if (this.rollBurst()) {
            attackPhase = 1;
            this.pickTrackTime();
            this.startVolley();
            return;
          }

          attackPhase = 1;
          this.pickStrikeTimes();
          this.startFlee();
          return;
        }

        if (this.isWithinRight(midRange) && this.isPlayerNear()) {
          attackPhase = 1;
          this.pickTrackTime();
          this.startVolley();
          return;
        }

        this.beginApproach();
        break;
    }
  }

  /**
   * Type 47 state 7, a dash with no shot. pickStrikeTimes selects animation 10; while frame 10 is
   * before frameStep 6 the actor moves 15 px per tick, negative when flipped, and frameStep 6
   * stops it.
   */
  private void updateCharge() {
    switch(attackPhase) {
      case 0:
        if (frameStep != 2 && frameStep != 3) {
          this.pickStrikeTimes();
          ++attackPhase;
          return;
        }
        break;
      case 1:
        if (this.isFrameEnded()) {
          setActionFacing(0, false);
        }

        if (frameStep == 6) {
          velX = 0;
        }

        switch(frameIndex) {
          case 0:
            --waitTimer3;
            if (waitTimer3 < 0) {
              ++attackPhase;
              if (mode == 1) {
                this.pickSide();
              } else {
                this.pickRange();
              }

              // Zeroing frameStep and loading waitRandom here mirror updateStrike, so both attacks
              // share phases 2 and 3.
              frameStep = 0;
              this.setWaitTimer(waitRandom);
            }
            break;
          case 10:
            if (frameStep < 6) {
              if (flipped) {
                velX = -15360;
                break;
              }

              velX = 15360;
            }
            break;
        }

        velX = velX;
        // stepMove runs on each phase 1 call, so the dash is cancelled at a leading cell that
        // reads 0.
        this.stepMove();
        if (this.collidesWith(scene.getPlayer(), 1)) {
          if (lives == 1) {
            scene.getPlayer().requestAttack(this.getMaxHp(575), !flipped);
          } else {
            scene.getPlayer().requestAttack(this.getMaxHp(0), !flipped);
          }

          attackPhase = 0;
          waitCounter = 0;
          pressCount = 0;
          return;
        }
        break;
      case 2:
        if (mode == 1) {
          if (this.isWaitExpired()) {
            if (aimDirection == 0) {
              velX = -6144;
            } else {
              velX = 6144;
            }

            this.stepMove();
            setActionFacing(1, false);
            --shotsLeft;
            if (shotsLeft < 0) {
              ++attackPhase;
              return;
            }
          }
          break;
        }

        if (this.isWaitExpired()) {
          if (burstDirection == 0) {
            velX = -6144;
          } else {
            velX = 6144;
          }

          this.stepMove();
          setActionFacing(1, false);
          --burstsLeft;
          if (burstsLeft < 0) {
            ++attackPhase;
            return;
          }
        }
        break;
      case 3:
        if (!this.isPlayerInRange(100 << 10)) {
          this.retreat();
          return;
        }

        if (this.isWithinLeft(nearRange) && this.isPlayerNear()) {
          if (this.rollBurst()) {
            attackPhase = 0;
            this.pickTrackTime();
            this.startVolley();
            return;
          }

          attackPhase = 0;
          this.pickStrikeTimes();
          this.startFlee();
          return;
        }

        if (this.isWithinRight(midRange) && this.isPlayerNear()) {
          attackPhase = 1;
          this.pickTrackTime();
          this.startVolley();
          return;
        }

        this.beginApproach();
        break;
    }
  }

  /**
   * Dash timings: animation 10 with the facing flag, waitTimer3 = 1 + nextBounded(2) and a fresh
   * waitRandom.
   */
  private void pickStrikeTimes() {
    setActionFacing(10, true);
    waitTimer3 = 1 + ResourceReader.nextBounded(2);
    waitRandom = ResourceReader.nextBounded(10);
  }

  /**
   * Type 47 state 4 uses the shared rest handler updateRestC.
   */
  private void updateRest() {
    this.updateRestC();
  }

  /**
   * Sends type 47 back to state 0 with a wait of nextBounded(10) ticks; resetByType calls it.
   */
  private final void resetWander() {
    this.setState(0);
    setActionFacing(0, false);
    this.setWaitTimer(ResourceReader.nextBounded(10));
    velX = 0;
  }

  /**
   * State 5 knockback runs dieState, which moves to drop state 6 once health is gone.
   */
  private void updateFallA() {
    this.dieState(6);
  }

  /**
   * State 8 death fall runs fallGround, which ends in state 6.
   */
  private void updateCaptureA() {
    this.fallGround(6);
  }

  /**
   * Type 47 state 6. Phase 0 sets animation 12 and falls into phase 1 on the same call; once
   * blinkTimer reaches 0, lives 0 leads to updateState and tryDropItems, any other count to
   * attackTarget and updateState.
   */
  private void updateDrop() {
    switch(attackPhase) {
      case 0:
        setActionFacing(12, false);
        ++attackPhase;
      case 1:
        velX = 0;
        if (blinkTimer == 0) {
          if (lives == 0) {
            this.updateState();
            this.tryDropItems(dropIndex, animStep, animTick);
          } else {
            this.attackTarget();
            this.updateState();
          }

          attackPhase = 0;
        }
      default:
    }
  }

  /**
   * Links this actor to another sprite for attackTarget and for the type 26 turret checks.
   */
  public final void setTarget(int index, int kind) {
    targetIndex = index;
    targetType = kind;
  }

  /**
   * Acts on the linked sprite when the drop state ends: type 1 moves the sprite to this position
   * and marks it in the scene, type 2 takes one from the turret's sparkCount.
   */
  private void attackTarget() {
    if (targetIndex != -1) {
      switch(targetType) {
        case 1:
          GameWorld.sprites[targetIndex].inScene = true;
          GameWorld.sprites[targetIndex].posX = posX;
          GameWorld.sprites[targetIndex].posY = posY;
          break;
        case 2:
          Turret turret = (Turret) scene.getSprite(targetIndex);
          turret.sparkCount--;
      }
    }

  }

  /**
   * Horizontal gap to the player on either side, compared strictly, so a gap equal to range counts
   * as outside.
   */
  protected final boolean isWithinLeft(int range) {
    return Math.abs(scene.getPlayer().posX - posX) < range;
  }

  /**
   * Type 47 shot: spawned 40 px from posX on the side flipped selects and 20 px above posY, moving
   * 8 px per tick with no vertical acceleration, in frame 20 and carrying this actor's kills.
   */
  public final void spawnShot() {
    Actor shot;
    if ((shot = scene.spawnSprite(80, -1)) != null) {
      scene.addToDraw(shot);
      shot.flipped = flipped;
      if (shot.flipped) {
        shot.posX = posX - 40960;
        shot.velX = -8192;
      } else {
        shot.posX = posX + 40960;
        shot.velX = 8192;
      }

      shot.posY = posY - 20480;
      shot.setFrame(20);
      shot.accelY = 0;
      shot.kills = kills;
      shot.fallState = 1;
    }

  }

  /**
   * Type 49 setup; it writes the same fields and values as setupEscape.
   */
  private void setupDash() {
    health = getDamage(135);
    setState(0);
    setActionFacing(0, false);
    accelY = gravity;
    commandTimer = 0;
    commandPending = false;
    active = false;
    sightRange = 245760;
    setWaitTimer(0);
  }

  /**
   * Type 49 update: states 0 to 10 are wait, walk, decide, shot, rest, knockback, drop, beam,
   * stalk, death fall and exit check. Cases break instead of returning so the beam update below
   * runs on the same call.
   */
  private void updateB() {
    if (GameWorld.state == 0 || health <= 0) {
      switch(state) {
        case 0:
          this.waitForPlayer();
          break;
        case 1:
          this.beginWaitB();
          break;
        case 2:
          this.aimB();
          break;
        case 3:
          this.fireB();
          break;
        case 4:
          this.restB();
          break;
        case 5:
          this.fallB();
          break;
        case 6:
          this.dropB();
          break;
        case 7:
          this.sweepB();
          break;
        case 8:
          this.stalkB();
          break;
        case 9:
          this.captureB();
          break;
        case 10:
          this.checkExit();
          break;
      }

      if (sweepState == 1) {
        this.updateSweep();
      }

    } else {
      frameIndex = 0;
      velX = 0;
      if (frameIndex != 0) {
        setFrame(0 | flipBits);
      }
    }
  }

  /**
   * Walking entry for type 49, the same as retreat but with tickB's speed.
   */
  private void retreatB() {
    setActionFacing(1, false);
    this.setState(1);
    this.tickB();
  }

  /**
   * Walking tick for type 49: 2 px at frameSteps 2 and 3, with the same 41-call wander check as
   * tickTimers.
   */
  private void tickB() {
    switch(frameStep) {
      case 2:
      case 3:
        this.setHorizontalSpeed(2048);
    }

    --reloadTimer;
    if (reloadTimer < 0) {
      if (this.shouldWander()) {
        setActionFacing(0, false);
        this.setState(0);
        velX = 0;
      }

      reloadTimer = 40;
    }

    this.scanFloorTiles();
  }

  /**
   * Type 49 state 1; like approachPlayer, phase 0 falls through so tickB runs on every call.
   */
  private void beginWaitB() {
    switch(attackPhase) {
      case 0:
        if (this.isPlayerNear() && this.isPlayerInRange(100 << 10)) {
          this.aimB2();
        }
      default:
        this.tickB();
    }
  }

  /**
   * Enters state 2, handled by aimB, with animation 1 and the facing flag.
   */
  private void aimB2() {
    this.setState(2);
    setActionFacing(1, true);
  }

  /**
   * Within 120 px with the player near, rollSweep picks state 3 (shot) on true and state 7 (beam)
   * on false; otherwise the actor walks toward the player or retreats past 100 px.
   */
  private void aimB() {
    switch(attackPhase) {
      case 0:
        if (this.isNearMid(farRange) && this.isPlayerNear()) {
          if (this.rollSweep()) {
            this.chargeSnipe();
            return;
          }

          this.startSweepB();
          return;
        }

        if (this.isPlayerNear()) {
          if (!this.isPlayerInRange(100 << 10)) {
            this.retreatB();
            return;
          }

          setActionFacing(1, true);
          this.tickB();
          return;
        }

        this.retreatB();
      default:
    }
  }

  /**
   * Cancels horizontal motion when the cell at the leading box edge after this tick's move reads
   * 0. startX and endX are equal, so the loop checks one cell. Example: posX 100 px, velX -6 px
   * and boxLeft -8 check x = 94 - 8 = 86 at the next y.
   */
  protected final void stepMove() {
    TileMap map = scene.getRenderer();
    int tileSize = scene.getRenderer().cellWidth;
    int startX;
    int endX;
    if (velX < 0) {
      // + binds tighter than >> in Java, so the moved position is turned into pixels before the
      // box offset is added.
      startX = (posX + velX >> 10) + boxLeft;
      endX = (posX + velX >> 10) + boxLeft;
    } else {
      // A zero velX returns here with nothing to check.
      if (velX <= 0) {
        return;
      }

      startX = (posX + velX >> 10) + boxRight;
      endX = (posX + velX >> 10) + boxRight;
    }

    int tileY = posY + velY >> 10;
    for (int x = startX; x <= endX; x += tileSize) {
      if (map.getCell(x, tileY) == 0) {
        velX = 0;
      }
    }

  }

  /**
   * Checks the cell at the current box edge, boxRight when flipped and boxLeft otherwise; when it
   * reads 0 velX is set to 2 px pointing away from that edge.
   */
  private void probeEdge() {
    TileMap map = scene.getRenderer();
    int frontX;
    if (flipped) {
      frontX = (posX >> 10) + boxRight;
    } else {
      frontX = (posX >> 10) + boxLeft;
    }

    if (map.getCell(frontX, posY + velY >> 10) == 0) {
      if (flipped) {
        velX = -2048;
        return;
      }

      velX = 2048;
    }

  }

  /**
   * Type 49 state 8, entered after a shot or beam. The actor faces the player, keeps within a
   * distance band, and after 6 calls decides again the way aimB does.
   */
  private void stalkB() {
    switch(attackPhase) {
      case 0:
        if (this.isPlayerNear()) {
          if (scene.getPlayer().posX >= posX) {
            flipped = false;
          } else {
            flipped = true;
          }

          // When isPlayerInRange(chaseRange) holds it backs away at 5 px per tick, when
          // isPlayerInRange(farRange) fails it closes in, and between the two it holds still.
          // Example: a player on the right gives flipped false, so backing off is velX -5120.
          if (this.isPlayerInRange(chaseRange)) {
            if (flipped) {
              velX = 5120;
            } else {
              velX = -5120;
            }
          } else if (!this.isPlayerInRange(farRange)) {
            if (flipped) {
              velX = -5120;
            } else {
              velX = 5120;
            }
          } else {
            velX = 0;
          }
        }

        // The wall check and the countdown run even when isPlayerNear fails, so the stalk still
        // ends after 6 calls.
        this.stepMove();
        --shotTimer;
        if (shotTimer < 0) {
          ++attackPhase;
          return;
        }
        break;
      case 1:
        shotTimer = 5;
        if (this.isNearMid(farRange) && this.isPlayerNear()) {
          if (this.rollSweep()) {
            this.chargeSnipe();
            return;
          }

          this.startSweepB();
          return;
        }

        if (this.isPlayerNear()) {
          if (!this.isPlayerInRange(100 << 10)) {
            this.retreatB();
            return;
          }

          setActionFacing(1, true);
          this.tickB();
          return;
        }

        this.retreatB();
        break;
    }
  }

  /**
   * Stops and enters state 3 (fireB).
   */
  private void chargeSnipe() {
    velX = 0;
    this.setState(3);
    waitTimer3 = 0;
  }

  /**
   * Stops and enters state 7 (sweepB).
   */
  private void startSweepB() {
    velX = 0;
    this.setState(7);
    waitTimer3 = 0;
  }

  /**
   * Type 49 shot. Phase 1 spawns the shot at frame 2, frameStep 11, and moves to state 8 with
   * animation 10 when the animation ends; a touch damages the player.
   */
  private void fireB() {
    switch(attackPhase) {
      case 0:
        if (frameStep != 2 && frameStep != 3) {
          this.pickTrackTime();
          ++attackPhase;
          return;
        }
        break;
      case 1:
        if (this.isFrameEnded()) {
          this.setState(8);
          setActionFacing(10, false);
        }

        // Unlike the type 47 volley, a touch does not return, so the frame checks below still run
        // on that call.
        if (this.collidesWith(scene.getPlayer(), 1)) {
          scene.getPlayer().requestAttack(this.getMaxHp(0), !flipped);
          attackPhase = 0;
          waitCounter = 0;
          pressCount = 0;
        }

        switch(frameIndex) {
          case 2:
            switch(frameStep) {
              case 11:
                this.spawnShotB();
                return;
              default:
                return;
            }
          default:
            return;
        }
    }
  }

  /**
   * Type 49 beam attack: animation 13, startSweep at frame 13, frameStep 10, and state 8 when the
   * animation ends.
   */
  private void sweepB() {
    switch(attackPhase) {
      case 0:
        if (frameStep != 2 && frameStep != 3) {
          this.pickSweepTimes();
          ++attackPhase;
          return;
        }
        break;
      case 1:
        if (this.isFrameEnded()) {
          this.setState(8);
          setActionFacing(10, false);
        }

        // A touch damages the player but leaves attackPhase and the press counters as they are.
        if (this.collidesWith(scene.getPlayer(), 1)) {
          scene.getPlayer().requestAttack(this.getMaxHp(0), !flipped);
        }

        switch(frameIndex) {
          case 13:
            switch(frameStep) {
              case 10:
                this.startSweep();
                return;
              default:
                return;
            }
          default:
            return;
        }
    }
  }

  /**
   * Beam timings: animation 13 with the facing flag, waitTimer3 = 1 + nextBounded(1) and a fresh
   * waitRandom.
   */
  private void pickSweepTimes() {
    setActionFacing(13, true);
    waitTimer3 = 1 + ResourceReader.nextBounded(1);
    waitRandom = ResourceReader.nextBounded(10);
  }

  private void restB() {
    this.updateRestC();
  }

  /**
   * Type 49 counterpart of resetWander; resetByType calls it.
   */
  private final void resetWanderB() {
    this.setState(0);
    setActionFacing(0, false);
    this.setWaitTimer(ResourceReader.nextBounded(10));
    velX = 0;
  }

  /**
   * Knockback and death fall for type 49 reuse dieState and fallGround, both ending in state 6.
   */
  private void fallB() {
    this.dieState(6);
  }

  private void captureB() {
    this.fallGround(6);
  }

  /**
   * Type 49 drop: animation 14, then once the blink ends attackTarget and updateState run with no
   * lives check and no tryDropItems call.
   */
  private void dropB() {
    switch(attackPhase) {
      case 0:
        setActionFacing(14, false);
        ++attackPhase;
      case 1:
        velX = 0;
        if (blinkTimer == 0) {
          this.attackTarget();
          this.updateState();
          attackPhase = 0;
        }
      default:
    }
  }

  /**
   * Same strict either-side gap test as isWithinLeft.
   */
  protected final boolean isNearMid(int range) {
    return Math.abs(scene.getPlayer().posX - posX) < range;
  }

  /**
   * Same placement and speed as spawnShot, but in frame 21.
   */
  public final void spawnShotB() {
    Actor shot;
    if ((shot = scene.spawnSprite(80, -1)) != null) {
      scene.addToDraw(shot);
      shot.flipped = flipped;
      if (shot.flipped) {
        shot.posX = posX - 40960;
        shot.velX = -8192;
      } else {
        shot.posX = posX + 40960;
        shot.velX = 8192;
      }

      shot.posY = posY - 20480;
      shot.setFrame(21);
      shot.accelY = 0;
      shot.fallState = 1;
      shot.kills = kills;
    }

  }

  /**
   * Starts the beam only when none is live. Unflipped, the head starts 15 px right of posX and
   * moves 28 px per update while the tail starts 50 px behind it and moves 34 px, so the gap
   * closes by 6 px per update: -51200 + 8 × 6144 = -2048, which meets the 2 px limit on the eighth
   * update. Flipped mirrors every sign.
   */
  public final void startSweep() {
    if (sweepState == 0) {
      if (flipped) {
        sweepStartX = posX - 15360;
        sweepEndX = sweepStartX + 51200;
        sweepSpeed = -28672;
        sweepStep = -6144;
      } else {
        sweepStartX = posX + 15360;
        sweepEndX = sweepStartX - 51200;
        sweepSpeed = 28672;
        sweepStep = 6144;
      }

      // 15 px above posY.
      sweepY = posY - 15360;
      sweepState = 1;
    }

  }

  /**
   * Advances the beam: the head moves by sweepSpeed and the tail by sweepSpeed + sweepStep, and
   * the beam ends once the two are 2 px or less apart.
   */
  public final void updateSweep() {
    sweepStartX += sweepSpeed;
    sweepEndX += sweepSpeed + sweepStep;
    if (Math.abs(sweepEndX - sweepStartX) <= 2048) {
      sweepState = 0;
    }

    // Tests the cell the head would reach on the next update; a solid cell freezes the head, and
    // the tail then keeps closing in by sweepStep alone.
    if (this.isSolidAt(sweepStartX + sweepSpeed >> 10, sweepY >> 10)) {
      sweepSpeed = 0;
    }

    // the beam ends when it leaves the 240 pixel wide view
    if (sweepStartX > sweepEndX) {
      if ((sweepStartX >> 10) - (scene.getViewport().cameraX >> 10) < 0 || (sweepEndX >> 10) - (scene.getViewport().cameraX >> 10) > 240) {
        sweepState = 0;
      }
    } else if ((sweepEndX >> 10) - (scene.getViewport().cameraX >> 10) < 0 || (sweepStartX >> 10) - (scene.getViewport().cameraX >> 10) > 240) {
      sweepState = 0;
    }

    // The player is compared with sweepEndX using the actor's velX, not the beam's direction.
    if (velX > 0 && scene.getPlayer().posX > sweepEndX) {
      aimBlocked = 1;
    } else if (velX < 0 && scene.getPlayer().posX < sweepEndX) {
      aimBlocked = 1;
    } else {
      aimBlocked = 0;
    }

    // overlapsRect gets the smaller x first, so the argument order follows the beam's direction;
    // the box spans the row above sweepY and sweepY. On a hit the head freezes, the player takes
    // getMaxHp(0) damage and the attack counters reset.
    if (sweepStartX > sweepEndX) {
      if (scene.getPlayer().overlapsRect(sweepEndX >> 10, (sweepY >> 10) - 1, sweepStartX >> 10, sweepY >> 10)) {
        sweepSpeed = 0;
        scene.getPlayer().requestAttack(this.getMaxHp(0), !flipped);
        attackPhase = 0;
        waitCounter = 0;
        pressCount = 0;
        return;
      }
    } else if (scene.getPlayer().overlapsRect(sweepStartX >> 10, (sweepY >> 10) - 1, sweepEndX >> 10, sweepY >> 10)) {
      sweepSpeed = 0;
      scene.getPlayer().requestAttack(this.getMaxHp(0), !flipped);
      attackPhase = 0;
      waitCounter = 0;
      pressCount = 0;
    }

  }

  /**
   * Draws the base sprite, then, for type 49 with a live beam, two white lines on adjacent rows
   * from the head to sweepEndX or, when aimBlocked is 1, to the player's x.
   */
  public final void draw(Graphics graphics, int viewX, int viewY) {
    super.draw(graphics, viewX, viewY);
    if (type == 49 && sweepState == 1) {
      // The clip is widened to the full 240 by 320 area before the beam lines are drawn.
      graphics.setClip(0, 0, 240, 320);
      // 16777215 is 0xFFFFFF, white in RGB.
      graphics.setColor(16777215);
      if (aimBlocked == 1) {
        graphics.drawLine((sweepStartX >> 10) - viewX, (sweepY >> 10) - viewY, (scene.getPlayer().posX >> 10) - viewX, (sweepY >> 10) - viewY);
        graphics.drawLine((sweepStartX >> 10) - viewX, (sweepY >> 10) - 1 - viewY, (scene.getPlayer().posX >> 10) - viewX, (sweepY >> 10) - 1 - viewY);
        return;
      }

      graphics.drawLine((sweepStartX >> 10) - viewX, (sweepY >> 10) - viewY, (sweepEndX >> 10) - viewX, (sweepY >> 10) - viewY);
      graphics.drawLine((sweepStartX >> 10) - viewX, (sweepY >> 10) - 1 - viewY, (sweepEndX >> 10) - viewX, (sweepY >> 10) - 1 - viewY);
    }

  }

  /**
   * Type 37 setup: getDamage(135) health and 240 px of sight.
   */
  private void setupSnipe() {
    health = getDamage(135);
    setState(0);
    setActionFacing(0, false);
    accelY = gravity;
    commandTimer = 0;
    commandPending = false;
    active = false;
    sightRange = 245760;
    setWaitTimer(0);
  }

  /**
   * Type 37 update: states 0 to 9 are wait, walk, decide, volley, hurt, knockback, drop, recover,
   * death fall and exit check.
   */
  private void updateSnipeState() {
    if (GameWorld.state == 0 || health <= 0) {
      switch(state) {
        case 0:
          this.waitForPlayer();
          return;
        case 1:
          this.waitSnipe();
          return;
        case 2:
          this.aimSnipe();
          return;
        case 3:
          this.fireSnipe();
          return;
        case 4:
          this.landSnipe();
          return;
        case 5:
          this.fallSnipe();
          return;
        case 6:
          this.dropSnipe();
          return;
        case 7:
          this.recoverSnipe();
          return;
        case 8:
          this.captureSnipe();
          break;
        case 9:
          this.checkExit();
          return;
      }
    } else {
      frameIndex = 0;
      velX = 0;
      if (frameIndex != 0) {
        setFrame(0 | flipBits);
      }
    }
  }

  private void retreatSnipe() {
    setActionFacing(1, false);
    this.setState(1);
    this.tickSnipe();
  }

  /**
   * Walking tick for type 37: 2 px at frameSteps 2 and 3, with no reloadTimer wander check.
   */
  private void tickSnipe() {
    switch(frameStep) {
      case 2:
      case 3:
        this.setHorizontalSpeed(2048);
    }

    this.scanFloorTiles();
  }

  /**
   * Type 37 state 1; phase 0 falls through so tickSnipe runs on every call.
   */
  private void waitSnipe() {
    switch(attackPhase) {
      case 0:
        if (this.isPlayerNear() && this.isPlayerInRange(100 << 10)) {
          this.beginSnipe();
        }
      default:
        this.tickSnipe();
    }
  }

  private void beginSnipe() {
    this.setState(2);
    setActionFacing(1, true);
  }

  /**
   * Starts a volley when isPathBlocked(2, 7, 2) holds with the player near; otherwise walks toward
   * the player, or retreats past 100 px.
   */
  private void aimSnipe() {
    switch(attackPhase) {
      case 0:
        if (this.isPathBlocked(2, 7, 2) && this.isPlayerNear()) {
          this.startSnipeVolley();
          return;
        }

        if (this.isPlayerNear()) {
          if (!this.isPlayerInRange(100 << 10)) {
            this.retreatSnipe();
            return;
          }

          setActionFacing(1, true);
          this.tickSnipe();
          return;
        }

        this.retreatSnipe();
      default:
    }
  }

  private void startSnipeVolley() {
    velX = 0;
    this.setState(3);
    waitTimer3 = 0;
  }

  /**
   * Type 37 volley. No shot is spawned; damage comes from touching the player. After idling in
   * frame 0, mode 1 walks for pickSide's count at 2 px, while other modes go straight to a new
   * decision once waitRandom runs out.
   */
  private void fireSnipe() {
    switch(attackPhase) {
      case 0:
        if (frameStep != 2 && frameStep != 3) {
          this.pickTrackTime();
          ++attackPhase;
          return;
        }
        break;
      case 1:
        if (this.isFrameEnded()) {
          setActionFacing(0, false);
        }

        switch(frameIndex) {
          case 0:
            --waitTimer3;
            if (waitTimer3 < 0) {
              ++attackPhase;
              this.setWaitTimer(waitRandom);
              if (mode == 1) {
                this.pickSide();
              }
            }
            break;
        }

        // A touch deals getMaxHp(575) at 1 life and getMaxHp(0) otherwise, and restarts the state
        // at phase 0.
        if (this.collidesWith(scene.getPlayer(), 1)) {
          if (lives == 1) {
            scene.getPlayer().requestAttack(this.getMaxHp(575), !flipped);
          } else {
            scene.getPlayer().requestAttack(this.getMaxHp(0), !flipped);
          }

          attackPhase = 0;
          waitCounter = 0;
          pressCount = 0;
          return;
        }
        break;
      case 2:
        if (mode == 1) {
          if (this.isWaitExpired()) {
            if (aimDirection == 0) {
              velX = -2048;
            } else {
              velX = 2048;
            }

            this.stepMove();
            setActionFacing(1, false);
            --shotsLeft;
            if (shotsLeft < 0) {
              ++attackPhase;
              return;
            }
          }
          break;
        }

        if (this.isWaitExpired()) {
          if (!this.isPlayerInRange(100 << 10)) {
            this.retreatSnipe();
            return;
          }

          if (this.isPathBlocked(2, 7, 2) && this.isPlayerNear()) {
            attackPhase = 1;
            this.pickTrackTime();
            return;
          }

          this.beginSnipe();
          return;
        }
        break;
      case 3:
        if (!this.isPlayerInRange(100 << 10)) {
          this.retreatSnipe();
          return;
        }

        if (this.isPathBlocked(2, 7, 2) && this.isPlayerNear()) {
          attackPhase = 1;
          this.pickTrackTime();
          return;
        }

        this.beginSnipe();
        break;
    }
  }

  /**
   * Type 37 state 7, entered when a hit reaches it from the front. Step 0 counts waitTimer3 down
   * at each animation end, step 1 waits 10 + nextBounded(2) ticks and then retreats, volleys again
   * or returns to state 2.
   */
  private void recoverSnipe() {
    switch(chargeState) {
      case 0:
        if (this.isFrameEnded()) {
          --waitTimer3;
          if (waitTimer3 <= 0) {
            ++chargeState;
            this.setWaitTimer(10 + ResourceReader.nextBounded(2));
            return;
          }
        }
        break;
      case 1:
        if (this.isWaitExpired()) {
          if (!this.isPlayerInRange(100 << 10)) {
            this.retreatSnipe();
          } else if (this.isPathBlocked(2, 7, 2) && this.isPlayerNear()) {
            attackPhase = 1;
            this.setState(3);
            this.pickTrackTime();
          } else {
            this.beginSnipe();
          }

          // chargeState is reset here because setState leaves it alone.
          chargeState = 0;
        }
        break;
    }
  }

  /**
   * Type 37 hurt state 4. In the air velX halves on each call and frame 9 shows; on the ground
   * frame 9 turns into frame 10, and the end of frame 10 leaves through finishSnipe. Example: velX
   * 8192 falls to 4096, 2048, 1024 over three airborne calls.
   */
  private void landSnipe() {
    switch(attackPhase) {
      case 0:
        if (!settled && !carried) {
          velX /= 2;
          setFrame(9 | flipBits);
        } else {
          velX = 0;
        }

        if (this.isFrameEnded() && (settled || carried)) {
          if (frameIndex == 10) {
            this.finishSnipe();
          }

          if (frameIndex == 9) {
            setFrame(10 | flipBits);
            return;
          }

          this.finishSnipe();
        }
        break;
    }
  }

  /**
   * Type 37 knockback: frames 5 and 8 turn into frame 9 once the animation is done and velY is 0,
   * frame 9 on the ground turns into frame 10 with a landing sprite, and the end of frame 10
   * returns to state 0; health is not checked here.
   */
  private void fallSnipe() {
    switch(frameIndex) {
      case 5:
      case 8:
        if (this.isFrameEnded() && velY == 0) {
          setFrame(9 | flipBits);
          return;
        }
        break;
      case 9:
        if (!settled && !carried) {
          break;
        }

        velX = 0;
        setFrame(10 | flipBits);
        Hero effect;
        if ((effect = (Hero) scene.spawnSprite(80, -1)) != null) {
          effect.posX = posX;
          effect.posY = posY;
          effect.setFrame(1);
          effect.setFollower(this);
          return;
        }
        break;
      case 10:
        velX = 0;
        if (this.isFrameEnded()) {
          this.finishSnipe();
        }
        break;
    }
  }

  /**
   * Type 37 death fall: gravity back on; at an animation end on frame 4 or 9 with the actor
   * grounded it shows frame 10, spawns the landing sprite, starts the blink and moves to state 6.
   */
  private void captureSnipe() {
    this.applyGravity();
    if (this.isFrameEnded()) {
      switch(frameIndex) {
        case 4:
        case 9:
          if (!settled && !carried) {
            break;
          }

          velX = 0;
          animTick = scene.frameCount;
          setFrame(10 | flipBits);
          Hero effect;
          if ((effect = (Hero) scene.spawnSprite(80, -1)) != null) {
            effect.posX = posX;
            effect.posY = posY;
            effect.setFrame(1);
            effect.setFollower(this);
          }

          blinkTimer = CharacterBase.defaultCooldown;
          this.setState(6);
          break;
        case 5:
        case 8:
          if (this.isFrameEnded() && velY == 0) {
            setFrame(9 | flipBits);
            return;
          }
          break;
      }
    }
  }

  /**
   * Type 37 drop, with the same split on lives as updateDrop.
   */
  private void dropSnipe() {
    velX = 0;
    if (blinkTimer == 0) {
      if (lives == 0) {
        this.updateState();
        this.tryDropItems(dropIndex, animStep, animTick);
      } else {
        this.attackTarget();
        this.updateState();
      }

      attackPhase = 0;
    }
  }

  /**
   * Returns type 37 to state 0 after a wait of nextBounded(10) ticks, with the press counters
   * cleared.
   */
  private final void finishSnipe() {
    this.setState(0);
    setActionFacing(0, false);
    this.setWaitTimer(ResourceReader.nextBounded(10));
    velX = 0;
    waitCounter = 0;
    pressCount = 0;
    attackPhase = 0;
  }

  /**
   * Setup shared by types 31, 44 and 45; every kind starts at getDamage(135) with 240 px of sight.
   */
  private void setupLevel(int kind) {
    switch(kind) {
      case 31:
        health = getDamage(135);
        break;
      case 44:
        health = getDamage(135);
        break;
      case 45:
        health = getDamage(135);
        break;
    }

    setState(0);
    setActionFacing(0, false);
    accelY = gravity;
    commandTimer = 0;
    commandPending = false;
    active = false;
    sightRange = 245760;
    setWaitTimer(0);
  }

  /**
   * Shared update for types 31, 44 and 45; kind is handed to fireLevel, where each of the three
   * deals getMaxHp(0).
   */
  private void updateByKind(int kind) {
    if (GameWorld.state == 0 || health <= 0) {
      switch(state) {
        case 0:
          this.waitForPlayer();
          return;
        case 1:
          this.waitLevel();
          return;
        case 2:
          this.aimLevel();
          return;
        case 3:
          this.fireLevel(kind);
          return;
        case 4:
          this.restLevel();
          return;
        case 5:
          this.fallLevel();
          return;
        case 6:
          this.dropLevel();
          return;
        case 7:
          this.recoverLevel();
          return;
        case 8:
          this.captureLevel();
          break;
        case 9:
          this.checkExit();
          return;
      }
    } else {
      frameIndex = 0;
      velX = 0;
      if (frameIndex != 0) {
        setFrame(0 | flipBits);
      }
    }
  }

  private void retreatLevel() {
    setActionFacing(1, false);
    this.setState(1);
    this.tickLevel();
  }

  /**
   * Walking tick for types 31, 44 and 45: 2 px at frameSteps 2 and 3, with the 41-call wander
   * check using shouldWander's 3-of-10 threshold.
   */
  private void tickLevel() {
    switch(frameStep) {
      case 2:
      case 3:
        this.setHorizontalSpeed(2048);
    }

    --reloadTimer;
    if (reloadTimer < 0) {
      if (this.shouldWander()) {
        setActionFacing(0, false);
        this.setState(0);
        velX = 0;
      }

      reloadTimer = 40;
    }

    this.scanFloorTiles();
  }

  /**
   * Types 31, 44 and 45 state 1. A near player within 8 px, or touching, starts the attack for
   * every kind; types 44 and 45 also start anywhere within 100 px. tickLevel runs on every call,
   * even after the switch to state 2.
   */
  private void waitLevel() {
    switch(attackPhase) {
      case 0:
        if (this.isPlayerNear()) {
          if (!this.isPlayerInRange(8192) && !this.collidesWith(scene.getPlayer(), 0)) {
            if (type != 44 && type != 45 || !this.isPlayerInRange(100 << 10)) {
              break;
            }

            this.beginLevel();
            break;
          }

          this.beginLevel();
        }
        break;
    }

    this.tickLevel();
  }

  private void beginLevel() {
    this.setState(2);
    setActionFacing(1, true);
  }

  /**
   * Dashes when the player is within attackRange (70 px) and near; otherwise walks toward the
   * player, or retreats past 100 px.
   */
  private void aimLevel() {
    switch(attackPhase) {
      case 0:
        if (this.isInAttackRange(attackRange) && this.isPlayerNear()) {
          this.startLevelVolley();
          return;
        }

        if (this.isPlayerNear()) {
          if (!this.isPlayerInRange(100 << 10)) {
            this.retreatLevel();
            return;
          }

          setActionFacing(1, true);
          this.tickLevel();
          return;
        }

        this.retreatLevel();
      default:
    }
  }

  private void startLevelVolley() {
    velX = 0;
    this.setState(3);
    waitTimer3 = 0;
  }

  /**
   * Same strict either-side gap test as isWithinLeft.
   */
  private boolean isInAttackRange(int range) {
    return Math.abs(scene.getPlayer().posX - posX) < range;
  }

  /**
   * Dash attack for types 31, 44 and 45. At frameStep 4 the actor moves 35 px per tick, negative
   * when flipped, frameStep 6 stops it, and only frameSteps 4 to 6 can hurt the player.
   */
  private void fireLevel(int kind) {
    switch(attackPhase) {
      case 0:
        if (frameStep != 2 && frameStep != 3) {
          this.pickTrackTime();
          ++attackPhase;
          return;
        }
        break;
      case 1:
        // While dodgeFlag is set the animation is held at frameStep 2, before the dash at step 4.
        if (dodgeFlag == 1) {
          frameStep = 2;
        }

        if (frameStep == 4) {
          if (flipped) {
            velX = -35840;
          } else {
            velX = 35840;
          }
        }

        if (frameStep == 6) {
          velX = 0;
        }

        this.stepMove();
        if (frameStep >= 4 && frameStep <= 6 && this.collidesWith(scene.getPlayer(), 1)) {
          switch(kind) {
            case 31:
              scene.getPlayer().requestAttack(this.getMaxHp(0), !flipped);
              break;
            case 44:
              scene.getPlayer().requestAttack(this.getMaxHp(0), !flipped);
              break;
            case 45:
              scene.getPlayer().requestAttack(this.getMaxHp(0), !flipped);
              break;
          }

          attackPhase = 0;
          waitCounter = 0;
          pressCount = 0;
        }

        // Types 31 and 44 jump straight to 3 at the first animation end, so the reset below
        // returns them to animation 0 on the same call. Type 45 goes to 1, holds at frameStep 2
        // until waitTimer3 runs out, replays from frameStep 2 as count 2 and reaches 3 after a
        // second dash.
        if (this.isFrameEnded() && dodgeCount != 3) {
          if (type != 31 && type != 44) {
            ++dodgeCount;
          } else {
            dodgeCount = 3;
          }
        }

        if (this.isFrameEnded() && dodgeCount == 1) {
          dodgeFlag = 1;
        }

        if (dodgeCount == 3 && this.isFrameEnded()) {
          dodgeCount = 0;
          setActionFacing(0, false);
        }

        // In frame 0 waitTimer3 counts idle calls with velX held at 0; when it runs out the actor
        // moves to phase 2.
        switch(frameIndex) {
          case 0:
            --waitTimer3;
            velX = 0;
            if (waitTimer3 < 0) {
              ++attackPhase;
              frameStep = 0;
              this.setWaitTimer(waitRandom);
              if (mode == 1) {
                this.pickSide();
              }
            }
            break;
        }

        // The pause between type 45's two dashes uses waitTimer3 and refills it with 10 +
        // nextBounded(2) for the idle count in frame 0 that follows.
        if (dodgeCount == 1) {
          --waitTimer3;
          if (waitTimer3 < 0) {
            waitTimer3 = 10 + ResourceReader.nextBounded(2);
            frameStep = 2;
            dodgeFlag = 0;
            dodgeCount = 2;
            return;
          }
        }
        break;
      case 2:
        if (mode == 1) {
          if (this.isWaitExpired()) {
            if (aimDirection == 0) {
              velX = -2048;
            } else {
              velX = 2048;
            }

            this.stepMove();
            setActionFacing(1, false);
            --shotsLeft;
            if (shotsLeft < 0) {
              ++attackPhase;
              return;
            }
          }
          break;
        }

        // Other modes wait out waitRandom, then decide again; a new dash clears dodgeCount and
        // dodgeFlag first.
        if (this.isWaitExpired()) {
          if (!this.isPlayerInRange(100 << 10)) {
            this.retreatLevel();
            return;
          }

          if (this.isInAttackRange(attackRange) && this.isPlayerNear()) {
            attackPhase = 1;
            dodgeCount = 0;
            dodgeFlag = 0;
            this.pickTrackTime();
            return;
          }

          this.beginLevel();
          return;
        }
        break;
      case 3:
        if (!this.isPlayerInRange(100 << 10)) {
          this.retreatLevel();
          return;
        }

        if (this.isInAttackRange(attackRange) && this.isPlayerNear()) {
          attackPhase = 1;
          dodgeCount = 0;
          dodgeFlag = 0;
          this.pickTrackTime();
          return;
        }

        this.beginLevel();
        break;
    }
  }

  /**
   * Types 31, 44 and 45 state 7, reached from applyCollision's random turn. Step 0 counts
   * waitTimer3 down at animation ends while still able to hurt the player; step 1 waits waitRandom
   * and then decides.
   */
  private void recoverLevel() {
    switch(subState) {
      case 0:
        if (this.isFrameEnded()) {
          --waitTimer3;
          if (waitTimer3 <= 0) {
            ++subState;
            this.setWaitTimer(waitRandom);
            setActionFacing(0, false);
          }
        }

        if (this.collidesWith(scene.getPlayer(), 1)) {
          scene.getPlayer().requestAttack(this.getMaxHp(0), !flipped);
          attackPhase = 0;
          waitCounter = 0;
          pressCount = 0;
          return;
        }
        break;
      case 1:
        if (this.isWaitExpired()) {
          if (!this.isPlayerInRange(100 << 10)) {
            this.retreatLevel();
          } else if (this.isPathBlocked(2, 4, 2) && this.isPlayerNear()) {
            attackPhase = 1;
            this.pickTrackTime();
            this.setState(3);
          } else {
            this.beginLevel();
          }

          subState = 0;
        }
        break;
    }
  }

  private void restLevel() {
    this.updateRestC();
  }

  private void fallLevel() {
    this.dieState(6);
  }

  private void captureLevel() {
    this.fallGround(6);
  }

  /**
   * Death drop for types 31, 44 and 45: once the blink ends it calls updateState and tryDropItems,
   * with no lives check.
   */
  private void dropLevel() {
    velX = 0;
    if (blinkTimer == 0) {
      this.updateState();
      this.tryDropItems(dropIndex, animStep, animTick);
      attackPhase = 0;
    }
  }

  /**
   * A wait with a floor: nextBounded(5) + 5 ticks.
   */
  private final void resetWanderLevel() {
    this.setState(0);
    setActionFacing(0, false);
    this.setWaitTimer(ResourceReader.nextBounded(5) + 5);
    velX = 0;
  }

  /**
   * Type 35 setup. On screen it starts walking in state 1 at once; off screen it waits in state 0.
   * Sight is 122880 >> 10 = 120 px.
   */
  private void setupTurnRun() {
    actionState = 0;
    mainState = 1;
    fallState = 1;
    moveState = 0;
    health = getDamage(135);
    if (!this.isOnScreenX()) {
      setState(0);
      setActionFacing(0, false);
    } else {
      setState(1);
      setActionFacing(1, false);
    }

    accelY = gravity;
    commandTimer = 0;
    commandPending = false;
    active = false;
    sightRange = 122880;
    setWaitTimer(0);
  }

  /**
   * Type 35 update: states 0 to 9 are wait, walk, decide, volley, rest, knockback, drop, leap,
   * death fall and exit check.
   */
  public final void updateTurnRunState() {
    if (GameWorld.state == 0 || health <= 0) {
      switch(state) {
        case 0:
          this.waitForPlayer();
          return;
        case 1:
          this.waitTurn();
          return;
        case 2:
          this.aimTurn();
          return;
        case 3:
          this.fireTurn();
          return;
        case 4:
          this.restTurn();
          return;
        case 5:
          this.fallTurn();
          return;
        case 6:
          this.dropTurn();
          return;
        case 7:
          this.leapTurn();
          return;
        case 8:
          this.captureTurn();
          break;
        case 9:
          this.checkExit();
          return;
      }
    } else {
      frameIndex = 0;
      velX = 0;
      if (frameIndex != 0) {
        setFrame(0 | flipBits);
      }
    }
  }

  private void retreatTurn() {
    setActionFacing(1, false);
    this.setState(1);
    this.tickTurn();
  }

  /**
   * Walking tick for type 35: 2 px at frameSteps 2 and 3, no wander check.
   */
  private void tickTurn() {
    switch(frameStep) {
      case 2:
      case 3:
        this.setHorizontalSpeed(2048);
    }

    this.scanFloorTiles();
  }

  /**
   * Type 35 state 1; phase 0 falls through so tickTurn runs on every call.
   */
  private void waitTurn() {
    switch(attackPhase) {
      case 0:
        if (this.isPlayerNear() && this.isPlayerInRange(100 << 10)) {
          this.beginTurn();
        }
      default:
        this.tickTurn();
    }
  }

  private void beginTurn() {
    this.setState(2);
    setActionFacing(1, true);
  }

  /**
   * One roll of nextBounded(40) sets both the step count and the direction. Example: a roll of 25
   * is above aimLimit, giving aimDirection 0 and 26 ticks of movement; a roll of 20 gives
   * direction 1.
   */
  private void pickSide() {
    shotsLeft = ResourceReader.nextBounded(40);
    if (shotsLeft > aimLimit) {
      aimDirection = 0;
      return;
    }

    aimDirection = 1;
  }

  /**
   * rollBurst picks direction 0 with a count from nextBounded(20), or direction 1 with a count
   * from nextBounded(30).
   */
  private void pickRange() {
    if (this.rollBurst()) {
      burstsLeft = ResourceReader.nextBounded(20);
      burstDirection = 0;
      return;
    }

    burstsLeft = ResourceReader.nextBounded(30);
    burstDirection = 1;
  }

  // never returns the same answer more than three times in a row
  private boolean rollBurst() {
    // missStreak tracks true results in a row and hitStreak false ones, and rollSweep updates the
    // same two fields, so a streak built by one method can be broken by the other.
    if (missStreak > 2) {
      missStreak = 0;
      return false;
    }

    if (hitStreak > 2) {
      hitStreak = 0;
      return true;
    }

    if (ResourceReader.nextBounded(2) == 0) {
      ++missStreak;
      hitStreak = 0;
      return true;
    }

    ++hitStreak;
    missStreak = 0;
    return false;
  }

  /**
   * Same streak rule as rollBurst, but the random case answers true only when nextBounded(10) is
   * below 3.
   */
  private boolean rollSweep() {
    if (missStreak > 2) {
      missStreak = 0;
      return false;
    }

    if (hitStreak > 2) {
      hitStreak = 0;
      return true;
    }

    if (ResourceReader.nextBounded(10) < 3) {
      ++missStreak;
      hitStreak = 0;
      return true;
    }

    ++hitStreak;
    missStreak = 0;
    return false;
  }

  /**
   * Type 35 decision: when isPathBlocked(2, 4, 5) holds with the player near, rollBurst picks a
   * volley or a leap; within 40 px it leaps; otherwise it walks toward the player or retreats past
   * 100 px.
   */
  private void aimTurn() {
    switch(attackPhase) {
      case 0:
        if (this.isPathBlocked(2, 4, 5) && this.isPlayerNear()) {
          if (this.rollBurst()) {
            this.startTurnVolley();
            return;
          }

          this.startTurnLeap();
          return;
        }

        if (this.isWithinRight(approachRange) && this.isPlayerNear()) {
          this.startTurnLeap();
          return;
        }

        if (this.isPlayerNear()) {
          if (!this.isPlayerInRange(100 << 10)) {
            this.retreatTurn();
            return;
          }

          setActionFacing(1, true);
          this.tickTurn();
          return;
        }

        this.retreatTurn();
      default:
    }
  }

  private void startTurnVolley() {
    velX = 0;
    this.setState(3);
    waitTimer3 = 0;
  }

  private void startTurnLeap() {
    velX = 0;
    this.setState(7);
    waitTimer3 = 0;
  }

  /**
   * Type 35 volley: phase 1 counts waitTimer3 down at each animation end. Touch damage depends on
   * lives: getMaxHp(575) at 1, getMaxHp(850) at 2, getMaxHp(0) otherwise.
   */
  private void fireTurn() {
    switch(attackPhase) {
      case 0:
        if (frameStep != 2 && frameStep != 3) {
          this.pickTrackTime();
          ++attackPhase;
          return;
        }
        break;
      case 1:
        if (this.isFrameEnded()) {
          --waitTimer3;
          if (waitTimer3 <= 0) {
            ++attackPhase;
            this.setWaitTimer(waitRandom);
            setActionFacing(0, false);
            if (mode == 1) {
              this.pickSide();
            } else {
              this.pickRange();
            }
          }
        }

        if (this.collidesWith(scene.getPlayer(), 1)) {
          if (lives == 1) {
            scene.getPlayer().requestAttack(this.getMaxHp(575), !flipped);
          } else if (lives == 2) {
            scene.getPlayer().requestAttack(this.getMaxHp(850), !flipped);
          } else {
            scene.getPlayer().requestAttack(this.getMaxHp(0), !flipped);
          }

          attackPhase = 0;
          waitCounter = 0;
          pressCount = 0;
          return;
        }
        break;
      case 2:
        // In other modes the step only sets velX; no stepMove check runs here.
        if (this.isWaitExpired()) {
          if (mode == 1) {
            if (this.isWaitExpired()) {
              if (aimDirection == 0) {
                velX = -2048;
              } else {
                velX = 2048;
              }

              this.stepMove();
              setActionFacing(1, false);
              --shotsLeft;
              if (shotsLeft < 0) {
                ++attackPhase;
                return;
              }
            }
            break;
          }

          if (burstDirection == 0) {
            velX = -2048;
          } else {
            velX = 2048;
          }

          setActionFacing(1, false);
          --burstsLeft;
          if (burstsLeft < 0) {
            ++attackPhase;
            return;
          }
        }
        break;
      case 3:
        if (!this.isPlayerInRange(100 << 10)) {
          this.retreatTurn();
          return;
        }

        if (this.isPathBlocked(2, 4, 5) && this.isPlayerNear()) {
          if (this.rollBurst()) {
            attackPhase = 1;
            this.pickTrackTime();
            return;
          }

          attackPhase = 1;
          this.startTurnLeap();
          return;
        }

        if (this.isWithinRight(approachRange) && this.isPlayerNear()) {
          attackPhase = 1;
          this.startTurnLeap();
          return;
        }

        this.beginTurn();
        break;
    }
  }

  /**
   * Type 35 leap. Frame 10 drives the jump, frame 11 is the airborne hit window, frame 12 the
   * landing, and frame 0 hands over to the step phase with new counts and waitRandom.
   */
  private void leapTurn() {
    switch(attackPhase) {
      case 0:
        if (frameStep != 2 && frameStep != 3) {
          this.pickLeapTimes();
          ++attackPhase;
          return;
        }
        break;
      case 1:
        switch(frameIndex) {
          case 0:
            ++attackPhase;
            if (mode == 1) {
              this.pickSide();
            } else {
              this.pickRange();
            }

            this.setWaitTimer(waitRandom);
            break;
          case 10:
            // velY is set to -15 px and velX to 10 px, negative when flipped, on every call spent
            // in frame 10.
            velY = -15360;
            if (flipped) {
              velX = -10240;
            } else {
              velX = 10240;
            }

            if (this.isFrameEnded()) {
              if (flipped) {
                setFrame(11 | flipBits);
                break;
              }

              setFrame(11);
            }
            break;
          case 11:
            if (this.isFrameEnded() && velY == 0) {
              setFrame(12 | flipBits);
            }

            if (this.collidesWith(scene.getPlayer(), 1)) {
              if (lives == 1) {
                scene.getPlayer().requestAttack(this.getMaxHp(575), !flipped);
              } else if (lives == 2) {
                scene.getPlayer().requestAttack(this.getMaxHp(850), !flipped);
              } else {
                scene.getPlayer().requestAttack(this.getMaxHp(0), !flipped);
              }

              attackPhase = 0;
              waitCounter = 0;
              pressCount = 0;
            }
            break;
          case 12:
            if (this.isFrameEnded()) {
              --waitTimer3;
              // The actor returns to animation 0 only once waitTimer3 is used up and velY is 0.
              if (waitTimer3 <= 0 && velY == 0) {
                velX = 0;
                setActionFacing(0, true);
              }
            }

            if (this.collidesWith(scene.getPlayer(), 1)) {
              if (lives == 1) {
                scene.getPlayer().requestAttack(this.getMaxHp(575), !flipped);
              } else if (lives == 2) {
                scene.getPlayer().requestAttack(this.getMaxHp(850), !flipped);
              } else {
                scene.getPlayer().requestAttack(this.getMaxHp(0), !flipped);
              }

              attackPhase = 0;
              waitCounter = 0;
              pressCount = 0;
            }
            break;
        }

        return;
      case 2:
        if (mode == 1) {
          if (this.isWaitExpired()) {
            if (aimDirection == 0) {
              velX = -2048;
            } else {
              velX = 2048;
            }

            this.stepMove();
            setActionFacing(1, false);
            --shotsLeft;
            if (shotsLeft < 0) {
              ++attackPhase;
              return;
            }
          }
          break;
        }

        // Other modes use probeEdge here instead of stepMove.
        if (this.isWaitExpired()) {
          if (burstDirection == 0) {
            velX = -2048;
          } else {
            velX = 2048;
          }

          this.probeEdge();
          setActionFacing(1, false);
          --burstsLeft;
          if (burstsLeft < 0) {
            ++attackPhase;
            return;
          }
        }
        break;
      case 3:
        if (!this.isPlayerInRange(100 << 10)) {
          this.retreatTurn();
          return;
        }

        if (this.isPathBlocked(2, 4, 5) && this.isPlayerNear()) {
          if (this.rollBurst()) {
            this.startTurnVolley();
            return;
          }

          attackPhase = 0;
          this.pickLeapTimes();
          return;
        }

        if (this.isWithinRight(approachRange) && this.isPlayerNear()) {
          attackPhase = 0;
          this.pickLeapTimes();
          return;
        }

        this.beginTurn();
        break;
    }
  }

  /**
   * Leap timings: animation 10 with the facing flag, waitTimer3 = 1 + nextBounded(1) and a fresh
   * waitRandom.
   */
  private void pickLeapTimes() {
    setActionFacing(10, true);
    waitTimer3 = 1 + ResourceReader.nextBounded(1);
    waitRandom = ResourceReader.nextBounded(10);
  }

  private void restTurn() {
    this.updateRestC();
  }

  private final void resetWanderTurn() {
    this.setState(0);
    setActionFacing(0, false);
    this.setWaitTimer(ResourceReader.nextBounded(10));
    velX = 0;
  }

  private void fallTurn() {
    this.dieState(6);
  }

  private void captureTurn() {
    this.fallGround(6);
  }

  /**
   * Type 35 drop: with lives left the linked target acts and the actor is removed without calling
   * updateState.
   */
  private void dropTurn() {
    velX = 0;
    if (blinkTimer == 0) {
      if (lives == 0) {
        this.updateState();
        attackPhase = 0;
        this.tryDropItems(dropIndex, animStep, animTick);
        return;
      }

      this.attackTarget();
      this.removeFromScene();
      attackPhase = 0;
    }
  }

  protected final boolean isWithinRight(int range) {
    return Math.abs(scene.getPlayer().posX - posX) < range;
  }

  /**
   * Type 32 setup with getDamage(500) health and 240 px of sight.
   */
  private void setupPatrol() {
    health = getDamage(500);
    setState(0);
    setActionFacing(0, false);
    accelY = gravity;
    commandTimer = 0;
    commandPending = false;
    active = false;
    sightRange = 245760;
    setWaitTimer(0);
  }

  private void retreatPatrol() {
    setActionFacing(1, false);
    this.setState(1);
    this.tickPatrol();
  }

  /**
   * Walking tick for type 32: 2 px at frameSteps 2 and 3, no wander check.
   */
  private void tickPatrol() {
    switch(frameStep) {
      case 2:
      case 3:
        this.setHorizontalSpeed(2048);
    }

    this.scanFloorTiles();
  }

  private void waitPatrol() {
    switch(attackPhase) {
      case 0:
        if (this.isPlayerNear() && this.isPlayerInRange(100 << 10)) {
          this.beginPatrol();
        }
      default:
        this.tickPatrol();
    }
  }

  private void beginPatrol() {
    this.setState(2);
    setActionFacing(1, true);
  }

  private boolean isNearRight(int range) {
    return Math.abs(scene.getPlayer().posX - posX) < range;
  }

  /**
   * Type 32 decision within 100 px: in mode 1 the actor first backs away at 2 px per tick for up
   * to 15 calls counted by stepCount, then volleys. Example: a player on the right gives velX
   * -2048.
   */
  private void aimPatrol() {
    switch(attackPhase) {
      case 0:
        if (this.isNearRight(threatRange) && this.isPlayerNear()) {
          if (mode == 1 && stepCount < 15) {
            ++stepCount;
            if (scene.getPlayer().posX > posX) {
              velX = -2048;
            } else {
              velX = 2048;
            }

            setActionFacing(1, true);
            return;
          }

          this.startPatrolVolley();
          return;
        }

        if (this.isPlayerNear()) {
          if (!this.isPlayerInRange(100 << 10)) {
            this.retreatPatrol();
            return;
          }

          setActionFacing(1, true);
          this.tickPatrol();
          return;
        }

        this.retreatPatrol();
      default:
    }
  }

  private void startPatrolVolley() {
    velX = 0;
    this.setState(3);
    waitTimer3 = 0;
  }

  /**
   * Type 32 volley: the shot spawns at frame 2, frameStep 7; touch damage is getMaxHp(575) at 1
   * life and getMaxHp(15) otherwise, and a touch does not return early.
   */
  private void firePatrol() {
    switch(attackPhase) {
      case 0:
        if (frameStep != 2 && frameStep != 3) {
          this.pickTrackTime();
          ++attackPhase;
          return;
        }
        break;
      case 1:
        if (this.isFrameEnded()) {
          setActionFacing(0, false);
        }

        if (this.collidesWith(scene.getPlayer(), 1)) {
          if (lives == 1) {
            scene.getPlayer().requestAttack(this.getMaxHp(575), !flipped);
          } else {
            scene.getPlayer().requestAttack(this.getMaxHp(15), !flipped);
          }

          attackPhase = 0;
          waitCounter = 0;
          pressCount = 0;
        }

        switch(frameIndex) {
          case 0:
            --waitTimer3;
            if (waitTimer3 < 0) {
              ++attackPhase;
              frameStep = 0;
              this.setWaitTimer(waitRandom);
              if (mode == 1) {
                this.pickSide();
              }
            }
            break;
          case 2:
            switch(frameStep) {
              case 7:
                this.spawnPatrolShot();
                return;
              default:
                return;
            }
        }

        return;
      case 2:
        if (mode == 1) {
          if (this.isWaitExpired()) {
            if (aimDirection == 0) {
              velX = -2048;
            } else {
              velX = 2048;
            }

            this.stepMove();
            setActionFacing(1, false);
            --shotsLeft;
            if (shotsLeft < 0) {
              ++attackPhase;
              return;
            }
          }
          break;
        }

        // Other modes wait out waitRandom, then decide again.
        if (this.isWaitExpired()) {
          if (!this.isPlayerInRange(100 << 10)) {
            this.retreatPatrol();
            return;
          }

          if (this.isNearRight(threatRange) && this.isPlayerNear()) {
            attackPhase = 1;
            this.pickTrackTime();
            return;
          }

          this.beginPatrol();
          return;
        }
        break;
      case 3:
        if (!this.isPlayerInRange(100 << 10)) {
          this.retreatPatrol();
          return;
        }

        if (this.isNearRight(threatRange) && this.isPlayerNear()) {
          attackPhase = 1;
          this.pickTrackTime();
          return;
        }

        this.beginPatrol();
        break;
    }
  }

  private void restPatrol() {
    this.updateRestC();
  }

  private final void resetWanderPatrol() {
    this.setState(0);
    setActionFacing(0, false);
    this.setWaitTimer(ResourceReader.nextBounded(10));
    velX = 0;
  }

  private void fallPatrol() {
    this.dieState(6);
  }

  /**
   * Shared knockback handler for state 5. Frames 5 to 7 move to frame 8 when done; landing on
   * frame 8 shows frame 9 with a landing sprite and, if health is gone, starts the death blink and
   * enters nextState; the end of frame 9 hands back through resetByType.
   */
  private void dieState(int nextState) {
    switch(frameIndex) {
      case 5:
      case 6:
      case 7:
        if (this.isFrameEnded()) {
          setFrame(8 | flipBits);
          return;
        }
        break;
      case 8:
        if (!settled && !carried) {
          break;
        }

        // animStep -1 and animTick are stored for the tryDropItems call in the drop state.
        if (health <= 0) {
          animStep = -1;
          animTick = scene.frameCount;
          blinkTimer = CharacterBase.defaultCooldown;
          this.setState(nextState);
        }

        velX = 0;
        setFrame(9 | flipBits);
        Hero effect;
        if ((effect = (Hero) scene.spawnSprite(80, -1)) != null) {
          effect.posX = posX;
          effect.posY = posY;
          effect.setFrame(1);
          effect.setFollower(this);
          return;
        }
        break;
      case 9:
        velX = 0;
        if (this.isFrameEnded()) {
          this.resetByType();
        }
        break;
    }
  }

  private void capturePatrol() {
    this.fallGround(6);
  }

  /**
   * Gravity applies every tick, and while airborne and falling the frame is 8. Only after the wait
   * timer expires does a carried actor in frames 3, 4, 5 or 8 switch to frame 9, start the blink
   * and enter nextState.
   */
  private void fallGround(int nextState) {
    this.applyGravity();
    if (!settled && !carried) {
      if (velY >= 0) {
        setFrame(8 | flipBits);
      }
    } else {
      velX = 0;
    }

    if (this.isWaitExpired()) {
      switch(frameIndex) {
        case 3:
        case 4:
        case 5:
        case 8:
          if (!settled && !carried) {
            break;
          }

          velX = 0;
          animTick = scene.frameCount;
          setFrame(9 | flipBits);
          Hero effect;
          if ((effect = (Hero) scene.spawnSprite(80, -1)) != null) {
            effect.posX = posX;
            effect.posY = posY;
            effect.setFrame(1);
            effect.setFollower(this);
          }

          blinkTimer = CharacterBase.defaultCooldown;
          this.setState(nextState);
          break;
        // Frames 6 and 7 move to frame 8 at their end, and the grounded check above picks frame 8
        // up on a later call.
        case 6:
        case 7:
          if (this.isFrameEnded()) {
            setFrame(8 | flipBits);
            return;
          }
          break;
      }
    }
  }

  /**
   * Type 32 drop, with the same split on lives as dropTurn.
   */
  private void dropPatrol() {
    velX = 0;
    if (blinkTimer == 0) {
      if (lives == 0) {
        this.updateState();
        attackPhase = 0;
        this.tryDropItems(dropIndex, animStep, animTick);
        return;
      }

      this.attackTarget();
      this.removeFromScene();
      attackPhase = 0;
    }
  }

  /**
   * Type 32 shot: 80 px out, 25 px above posY, 8 px per tick, frame 17 in one of two forms chosen
   * by this actor's flipped, and this actor's depth and kills.
   */
  private void spawnPatrolShot() {
    Actor shot;
    if ((shot = scene.spawnSprite(80, -1)) != null) {
      scene.addToDraw(shot);
      if (!flipped) {
        shot.setFrame(17);
      } else {
        shot.setFrame(-2147483631);
      }

      if (shot.flipped) {
        shot.posX = posX - 81920;
        shot.velX = -8192;
      } else {
        shot.posX = posX + 81920;
        shot.velX = 8192;
      }

      shot.posY = posY - 25600;
      shot.depth = depth;
      shot.accelY = 0;
      shot.kills = kills;
      shot.fallState = 1;
    }

  }

  /**
   * Type 32 state 8: after 10 calls returns to state 0 and clears the count.
   */
  private void countExit() {
    ++exitTimer;
    if (exitTimer == 10) {
      this.setState(0);
      exitTimer = 0;
    }

  }

  /**
   * Type 32 update: states 0 to 9 are wait, walk, decide, volley, rest, knockback, drop, death
   * fall, exit countdown and exit check.
   */
  private void updatePatrolState() {
    if (GameWorld.state == 0 || health <= 0) {
      switch(state) {
        case 0:
          this.waitForPlayer();
          return;
        case 1:
          this.waitPatrol();
          return;
        case 2:
          this.aimPatrol();
          return;
        case 3:
          this.firePatrol();
          return;
        case 4:
          this.restPatrol();
          return;
        case 5:
          this.fallPatrol();
          return;
        case 6:
          this.dropPatrol();
          return;
        case 7:
          this.capturePatrol();
          return;
        case 8:
          this.countExit();
          break;
        case 9:
          this.checkExit();
          return;
      }
    } else {
      frameIndex = 0;
      velX = 0;
      if (frameIndex != 0) {
        setFrame(0 | flipBits);
      }
    }
  }

  private void setupBoss() {
    health = getDamage(135);
    setState(0);
    setActionFacing(0, false);
    accelY = gravity;
    commandTimer = 0;
    commandPending = false;
    active = false;
    sightRange = 245760;
    setWaitTimer(0);
  }

  /**
   * Types 31, 44 and 45 answer true when nextBounded(10) is 3 or more, types 47 and 49 when
   * nextBounded(2) is not 0, and every other type answers false.
   */
  private boolean shouldWander() {
    if (type != 31 && type != 44 && type != 45) {
      if (type != 47 && type != 49) {
        return false;
      }

      if (ResourceReader.nextBounded(2) != 0) {
        return true;
      }

      return false;
    }

    if (ResourceReader.nextBounded(10) >= 3) {
      return true;
    }

    return false;
  }

  /**
   * State 0 of every type except 26. Phase 0 holds still until the player is within sightRange
   * horizontally or active is already set; phase 1, once the wait timer runs out, hands each type
   * to its walk or attack entry.
   */
  private void waitForPlayer() {
    switch(attackPhase) {
      case 0:
        velX = 0;
        if (!active) {
          // Example: sightRange 245760 is 240 px, so a player 200 px away sets active.
          if (Math.abs(scene.getPlayer().posX - posX) < sightRange) {
            active = true;
            ++attackPhase;
            return;
          }
          break;
        }

        ++attackPhase;
        return;
      case 1:
        if (this.isWaitExpired()) {
          switch(type) {
            case 31:
            case 44:
            case 45:
              // For these types the 21-call idleTimer cycle may start a wander walk, while a near
              // player within 100 px starts the attack at once and refills idleTimer.
              --idleTimer;
              if (idleTimer < 0) {
                if (this.shouldWander()) {
                  this.retreatLevel();
                }

                idleTimer = 20;
              }

              if (this.isPlayerNear() && this.isPlayerInRange(100 << 10)) {
                this.beginLevel();
                idleTimer = 20;
                return;
              }
              break;
            // Types 32, 34, 35, 36 and 37 start walking as soon as the wait runs out.
            case 32:
              this.retreatPatrol();
              return;
            case 34:
              this.retreatBoss();
              return;
            case 35:
              this.retreatTurn();
              return;
            case 36:
              this.heavyWalk();
              return;
            case 37:
              this.retreatSnipe();
              return;
            case 47:
              --idleTimer;
              if (idleTimer < 0) {
                if (this.shouldWander()) {
                  this.retreat();
                }

                idleTimer = 20;
              }

              if (this.isPlayerNear() && this.isPlayerInRange(100 << 10)) {
                this.beginApproach();
                idleTimer = 20;
                return;
              }
              break;
            case 49:
              --idleTimer;
              if (idleTimer < 0) {
                if (this.shouldWander()) {
                  this.retreatB();
                }

                idleTimer = 20;
              }

              if (this.isPlayerNear() && this.isPlayerInRange(100 << 10)) {
                this.aimB2();
                idleTimer = 20;
              }
              break;
          }
        }
        break;
    }
  }

  /**
   * Type 34 state 1; phase 0 falls through so tickBoss runs on every call.
   */
  private void waitBoss() {
    switch(attackPhase) {
      case 0:
        if (this.isPlayerNear() && this.isPlayerInRange(100 << 10)) {
          this.beginBoss();
        }
      default:
        this.tickBoss();
    }
  }

  private final void resetWanderBoss() {
    this.setState(0);
    setActionFacing(0, false);
    this.setWaitTimer(ResourceReader.nextBounded(10));
    velX = 0;
  }

  private void retreatBoss() {
    setActionFacing(1, false);
    this.setState(1);
    this.tickBoss();
  }

  private void beginBoss() {
    this.setState(2);
    setActionFacing(1, true);
  }

  private void startBossVolley() {
    velX = 0;
    this.setState(3);
    waitTimer3 = 0;
  }

  /**
   * Type 34 decision: isPathBlocked(2, 0, 0) alone starts the volley, after the mode 1 back-off
   * described for aimPatrol.
   */
  private void aimBoss() {
    switch(attackPhase) {
      case 0:
        if (this.isPathBlocked(2, 0, 0)) {
          if (mode == 1 && stepCount < 15) {
            ++stepCount;
            if (scene.getPlayer().posX > posX) {
              velX = -2048;
            } else {
              velX = 2048;
            }

            setActionFacing(1, true);
            return;
          }

          this.startBossVolley();
          return;
        }

        if (this.isPlayerNear()) {
          if (!this.isPlayerInRange(100 << 10)) {
            this.retreatBoss();
            return;
          }

          setActionFacing(1, true);
          this.tickBoss();
          return;
        }

        this.retreatBoss();
      default:
    }
  }

  /**
   * Loads the attack animation and waitTimer3 per type: 10 + nextBounded(2) for 31, 44 and 45,
   * smaller counts for the other listed types, and no change for type 36. waitRandom is rolled
   * again for every type.
   */
  private void pickTrackTime() {
    switch(type) {
      case 31:
      case 44:
      case 45:
        setActionFacing(2, true);
        waitTimer3 = 10 + ResourceReader.nextBounded(2);
        break;
      case 32:
        setActionFacing(2, true);
        waitTimer3 = 1 + ResourceReader.nextBounded(2);
        break;
      case 34:
        setActionFacing(2, true);
        waitTimer3 = 1 + ResourceReader.nextBounded(1);
        break;
      case 35:
        setActionFacing(2, true);
        waitTimer3 = 1 + ResourceReader.nextBounded(1);
        break;
      case 37:
        setActionFacing(2, true);
        waitTimer3 = 1 + ResourceReader.nextBounded(2);
        break;
      case 47:
        setActionFacing(2, true);
        waitTimer3 = 1 + ResourceReader.nextBounded(2);
        break;
      case 49:
        setActionFacing(2, true);
        waitTimer3 = 1 + ResourceReader.nextBounded(2);
        break;
    }

    waitRandom = ResourceReader.nextBounded(10);
  }

  /**
   * Type 34 volley: damage only by touch, and mode 1 steps at 8 px.
   */
  private void fireBoss() {
    switch(attackPhase) {
      case 0:
        if (frameStep != 2 && frameStep != 3) {
          this.pickTrackTime();
          ++attackPhase;
          return;
        }
        break;
      case 1:
        if (this.isFrameEnded()) {
          --waitTimer3;
          if (waitTimer3 <= 0) {
            ++attackPhase;
            this.setWaitTimer(waitRandom);
            setActionFacing(0, false);
            if (mode == 1) {
              this.pickSide();
            }
          }
        }

        if (this.collidesWith(scene.getPlayer(), 1)) {
          scene.getPlayer().requestAttack(this.getMaxHp(0), !flipped);
          attackPhase = 0;
          waitCounter = 0;
          pressCount = 0;
          return;
        }
        break;
      case 2:
        if (mode == 1) {
          if (this.isWaitExpired()) {
            if (aimDirection == 0) {
              velX = -8192;
            } else {
              velX = 8192;
            }

            this.stepMove();
            setActionFacing(1, false);
            --shotsLeft;
            if (shotsLeft < 0) {
              ++attackPhase;
              return;
            }
          }
          break;
        }

        if (this.isWaitExpired()) {
          if (!this.isPlayerInRange(100 << 10)) {
            this.retreatBoss();
            return;
          }

          if (this.isPathBlocked(2, 0, 0)) {
            attackPhase = 1;
            this.pickTrackTime();
            return;
          }

          this.beginBoss();
          return;
        }
        break;
      case 3:
        if (!this.isPlayerInRange(100 << 10)) {
          this.retreatBoss();
          return;
        }

        if (this.isPathBlocked(2, 0, 0)) {
          attackPhase = 1;
          this.pickTrackTime();
          return;
        }

        this.beginBoss();
        break;
    }
  }

  private void restBoss() {
    this.updateRestC();
  }

  /**
   * Hands the actor back to its wait state; type 32 continues into the type 35 case, and types 36
   * and 37 have no case.
   */
  private void resetByType() {
    switch(type) {
      case 31:
      case 44:
      case 45:
        this.resetWanderLevel();
        break;
      case 32:
        this.resetWanderPatrol();
      case 35:
        this.resetWanderTurn();
        return;
      case 34:
        this.resetWanderBoss();
        return;
      case 47:
        this.resetWander();
        return;
      case 49:
        this.resetWanderB();
        return;
    }
  }

  /**
   * Shared hurt state 4. In the air, once falling and the wait has run out, it shows frame 8 and
   * clears the wait; on the ground it clears invulnerable, restarts the counters after a fresh
   * hit, and when both the wait and the animation are done moves frame 8 to 9 and then leaves
   * through resetByType.
   */
  private void updateRestC() {
    if (!settled && !carried) {
      if (velY >= 0 && this.isWaitExpired()) {
        setFrame(8 | flipBits);
        this.setWaitTimer(0);
      }
    } else {
      if (!sliding) {
        velX = 0;
      }

      if (invulnerable) {
        invulnerable = false;
      }

      if (this.wasHit()) {
        waitCounter = 0;
        pressCount = 0;
        attackPhase = 0;
      }

      if (this.isWaitExpired() && this.isFrameEnded()) {
        velX = 0;
        sliding = false;
        if (frameIndex == 9) {
          this.resetByType();
        }

        if (frameIndex == 8) {
          setFrame(9 | flipBits);
          return;
        }

        this.resetByType();
        return;
      }

      // Until the wait runs out, the last frame of the current animation is held by pinning
      // frameStep to its final index.
      if (this.isFrameEnded()) {
        frameStep = sprite.getSequenceLength(frameIndex) - 1;
        return;
      }
    }
  }

  private void fallBoss() {
    this.dieState(6);
  }

  private void captureBoss() {
    this.fallGround(6);
  }

  private void dropBoss() {
    velX = 0;
    if (blinkTimer == 0) {
      attackPhase = 0;
      this.updateState();
      this.tryDropItems(dropIndex, animStep, animTick);
    }
  }

  /**
   * Walking tick for type 34: 8 px at frameSteps 2 and 3, speed 0 on the other steps.
   */
  private void tickBoss() {
    switch(frameStep) {
      case 2:
      case 3:
        this.setHorizontalSpeed(8192);
        break;
      default:
        this.setHorizontalSpeed(0);
    }

    this.scanFloorTiles();
  }

  /**
   * Setting active makes waitForPlayer skip its sight check. Clearing stepCount gives aimPatrol and
   * aimBoss their 15 back-off steps again. x, y and source are not read.
   */
  public final void alert(int x, int y, int source) {
    active = true;
    stepCount = 0;
    // Types 26 and 36 keep their current state; the listed types restart at state 0.
    switch(type) {
      case 31:
      case 44:
      case 45:
        this.setState(0);
        return;
      case 32:
        this.setState(0);
        return;
      case 34:
        this.setState(0);
        return;
      case 35:
        this.setState(0);
        return;
      case 37:
        this.setState(0);
        return;
      case 47:
        this.setState(0);
        return;
      case 49:
        this.setState(0);
        break;
    }
  }

  /**
   * Type 36 is routed by heavyVariant: 0 goes to updateModeB and 1 to updateModeA. Any other value does
   * nothing.
   */
  public final void stopMoving() {
    // Per-type update dispatch; type 33 and unlisted values do nothing.
    switch(type) {
      case 26:
        this.updateIntro();
        break;
      case 31:
        this.updateByKind(31);
        break;
      case 44:
        this.updateByKind(44);
        break;
      case 45:
        this.updateByKind(45);
        break;
      case 32:
        this.updatePatrolState();
        break;
      case 34:
        this.updateBossState();
        break;
      case 35:
        this.updateTurnRunState();
        break;
      case 36:
        switch(heavyVariant) {
          case 0:
            this.updateModeB();
            return;
          case 1:
            this.updateModeA();
          default:
            return;
        }
      case 37:
        this.updateSnipeState();
        break;
      case 47:
        this.updateEscape();
        break;
      case 49:
        this.updateB();
    }

  }

  /**
   * Type 34 update: states 0 to 8 are wait, walk, decide, volley, rest, knockback, drop, death
   * fall and exit check. The frozen branch writes state 0 directly, so attackPhase keeps its
   * value.
   */
  private void updateBossState() {
    if (GameWorld.state == 0 || health <= 0) {
      switch(state) {
        case 0:
          this.waitForPlayer();
          return;
        case 1:
          this.waitBoss();
          return;
        case 2:
          this.aimBoss();
          return;
        case 3:
          this.fireBoss();
          return;
        case 4:
          this.restBoss();
          return;
        case 5:
          this.fallBoss();
          return;
        case 6:
          this.dropBoss();
          return;
        case 7:
          this.captureBoss();
          break;
        case 8:
          this.checkExit();
      }
    } else {
      state = 0;
      velX = 0;
      if (frameIndex != 0) {
        this.setFrame(0 | flipBits);
      }

      this.setFrame(0 | flipBits);
    }
  }

  /**
   * This type starts with no gravity, and onLand also clears accelY. startY is the height
   * heavyReturn climbs back to. A starting frameIndex of 5 selects heavyVariant 1, which update() routes
   * to updateModeA.
   */
  private void setupHeavy() {
    health = getDamage(135);
    setState(0);
    // stopMotion zeroes both velocities before startY is recorded.
    stopMotion();
    accelY = 0;
    commandTimer = 0;
    commandPending = false;
    active = false;
    sightRange = 245760;
    setWaitTimer(0);
    startY = posY;
    heavyVariant = 0;
    if (frameIndex == 5) {
      heavyVariant = 1;
    }

  }

  /**
   * Walking entry for type 36, state 1: variant 0 walks with animation 2 for a 10-tick wait,
   * variant 1 uses animation 5 with no wait set; velY is cleared in both.
   */
  private void heavyWalk() {
    if (heavyVariant == 0) {
      setActionFacing(2, false);
      this.setHorizontalSpeed(6144);
      this.setWaitTimer(10);
    } else {
      setActionFacing(5, false);
      this.setHorizontalSpeed(6144);
    }

    velY = 0;
    this.setState(1);
  }

  /**
   * State 7: faces, walks at 6 px and waits 10 ticks before heavyWait sends the actor to state 5.
   */
  private void heavyCharge() {
    setActionFacing(2, true);
    this.setState(7);
    this.setHorizontalSpeed(6144);
    this.setWaitTimer(10);
  }

  /**
   * Variant 0 state 1: at the end of each 10-tick wait it enters state 2 if isHeavyNear holds,
   * otherwise turns around and walks for another 10 ticks.
   */
  private void heavyPatrol() {
    switch(attackPhase) {
      case 0:
        if (this.isWaitExpired()) {
          if (this.isHeavyNear()) {
            this.setState(2);
            return;
          }

          flipped = !flipped;
          setActionFacing(2, false);
          this.setHorizontalSpeed(6144);
          this.setWaitTimer(10);
        }
      default:
    }
  }

  /**
   * Variant 1 state 1: closes in on the player's x at 6 px per tick, and when the next step would
   * land within 6 px velX becomes the exact gap. Example: posX 100 px, velX +6 px and the player
   * at 104 px give |106 - 104| = 2, so velX becomes 4 px; once the 4-tick wait runs out, state 8
   * drops the object.
   */
  private void heavyTrack() {
    switch(attackPhase) {
      case 0:
        setActionFacing(5, true);
        this.setHorizontalSpeed(6144);
        if (Math.abs(posX + velX - scene.getPlayer().posX) <= 6144) {
          velX = scene.getPlayer().posX - posX;
          this.setWaitTimer(4);
          ++attackPhase;
          return;
        }
        break;
      case 1:
        if (posX != scene.getPlayer().posX) {
          setActionFacing(5, true);
          this.setHorizontalSpeed(6144);
          if (Math.abs(posX + velX - scene.getPlayer().posX) <= 6144) {
            velX = scene.getPlayer().posX - posX;
          }
        } else {
          velX = 0;
        }

        if (this.isWaitExpired()) {
          this.setState(8);
        }
        break;
    }
  }

  /**
   * This spawns an object 20 px below the actor, falling with accelY 5120, and sends the actor
   * back to walking in heavyVariant 0.
   */
  private void heavyDrop() {
    switch(attackPhase) {
      case 0:
        heavyVariant = 0;
        this.heavyWalk();
        Actor drop;
        if ((drop = scene.spawnSprite(80, -1)) != null) {
          scene.addToDraw(drop);
          drop.posX = posX;
          drop.posY = posY + 20480;
          drop.setFrame(11);
          drop.accelY = 5120;
          drop.mainState = 1;
          drop.fallState = 5;
          drop.kills = kills;
        }
      default:
    }
  }

  private void heavyWait() {
    switch(attackPhase) {
      case 0:
        if (this.isWaitExpired()) {
          this.setState(5);
        }
      default:
    }
  }

  /**
   * Stops and waits baseTime + nextBounded(10) ticks, then moves to the next phase.
   */
  private void heavyPause(int baseTime) {
    velX = 0;
    this.setWaitTimer(baseTime + ResourceReader.nextBounded(10));
    ++attackPhase;
  }

  /**
   * State 2: a pause of 9 ticks plus a roll, then the lunge in state 3.
   */
  private void heavyRest() {
    setActionFacing(2, true);
    switch(attackPhase) {
      case 0:
        this.heavyPause(9);
        return;
      case 1:
        if (this.isWaitExpired()) {
          this.setState(3);
        }
      default:
    }
  }

  /**
   * State 6 after a slam: the same pause, then heavyCharge.
   */
  private void heavyRecover() {
    switch(attackPhase) {
      case 0:
        setActionFacing(2, true);
        this.heavyPause(9);
        return;
      case 1:
        if (this.isWaitExpired()) {
          this.heavyCharge();
        }
      default:
    }
  }

  /**
   * State 9 after a hit or grab: stunned 10 ticks in frame 9, which onTick sets, and 4 ticks
   * otherwise, then state 5.
   */
  private void heavyStun() {
    switch(attackPhase) {
      case 0:
        if (frameIndex == 9) {
          this.setWaitTimer(10);
        } else {
          this.setWaitTimer(4);
        }

        ++attackPhase;
        return;
      case 1:
        velX = 0;
        if (this.isWaitExpired()) {
          this.setState(5);
        }
      default:
    }
  }

  /**
   * State 11 after enterDeath: gravity on; at the end of the animation it records animTick and
   * moves to state 10 with animation 10.
   */
  private void heavyFall() {
    this.applyGravity();
    if (this.isFrameEnded()) {
      animTick = scene.frameCount;
      velX = 0;
      this.setState(10);
      setActionFacing(10, false);
    }

  }

  /**
   * State 10: calls updateState and tryDropItems when the animation ends.
   */
  private void heavyRemove() {
    if (this.isFrameEnded()) {
      this.updateState();
      this.tryDropItems(dropIndex, animStep, animTick);
    }

  }

  /**
   * True when the two foot heights differ by less than 16 px (16384); it also re-applies the
   * current animation with the facing flag set.
   */
  private boolean isHeavyNear() {
    Actor player = scene.getPlayer();
    this.setActionFacing(frameIndex, true);
    return Math.abs(this.getFootY() - player.getFootY()) < 16384;
  }

  /**
   * Fails when the foot is more than 320 px below the camera top; otherwise aims 32 px toward the
   * player and 16 px above the foot.
   */
  private boolean computeHeavyPath() {
    Actor player = scene.getPlayer();
    int footY;
    if ((footY = this.getFootY()) - scene.getViewport().cameraY >> 10 > 320) {
      return false;
    }

    if (posX < player.posX) {
      lungeTargetX = posX + 32768;
    } else {
      lungeTargetX = posX - 32768;
    }

    targetLimit = footY - 16384;
    return true;
  }

  /**
   * Type 36 lunge. Phase 0 sets both speeds to a quarter of the remaining distance, so the move
   * takes about four ticks: a targetLimit 40 px below posY gives velY 10 px. Phase 1 clamps the
   * last step onto targetLimit, and phase 2 slams when within 64 px of the player and climbs back
   * otherwise.
   */
  private void heavyLunge() {
    switch(attackPhase) {
      case 0:
        setActionFacing(2, true);
        if (this.computeHeavyPath()) {
          this.setHorizontalSpeed(Math.abs(lungeTargetX - posX >> 2));
          velY = targetLimit - posY >> 2;
          if (velX > 0) {
            flipped = false;
          } else {
            flipped = true;
          }

          setActionFacing(3, false);
          ++attackPhase;
          return;
        }
        break;
      case 1:
        if (this.collidesWith(scene.getPlayer(), 1)) {
          scene.getPlayer().requestAttack(this.getMaxHp(0), !flipped);
        }

        // The clamp triggers when the next step reaches or passes targetLimit from above, and sets
        // velY to land on it exactly.
        if (posY + velY >= targetLimit) {
          velY = targetLimit - posY;
          ++attackPhase;
          return;
        }
        break;
      case 2:
        velY = 0;
        velX = 0;
        if (Math.abs(posX - scene.getPlayer().posX) < 65536) {
          this.setState(4);
          return;
        }

        this.setState(5);
        break;
    }
  }

  /**
   * State 4: touch damage on every call, then a 10-tick charge at 10 px before state 6; phase 0
   * falls through to phase 1 on the same call.
   */
  private void heavySlam() {
    if (this.collidesWith(scene.getPlayer(), 1)) {
      scene.getPlayer().requestAttack(this.getMaxHp(0), !flipped);
      attackPhase = 0;
      waitCounter = 0;
      pressCount = 0;
    }

    switch(attackPhase) {
      case 0:
        setActionFacing(4, true);
        this.setHorizontalSpeed(10240);
        this.setWaitTimer(10);
        ++attackPhase;
      case 1:
        if (this.isWaitExpired()) {
          this.setState(6);
        }
      default:
    }
  }

  /**
   * State 5: climbs back to startY in about six ticks with velY = (startY - posY) / 6; for example
   * 60 px below gives -10 px per tick. The last step is clamped onto startY, then heavyWalk
   * resumes.
   */
  private void heavyReturn() {
    switch(attackPhase) {
      case 0:
        setActionFacing(2, true);
        this.setHorizontalSpeed(6144);
        velY = (startY - posY) / 6;
        ++attackPhase;
        return;
      case 1:
        if (posY + velY < startY) {
          velY = startY - posY;
          ++attackPhase;
          return;
        }
        break;
      case 2:
        this.heavyWalk();
        break;
    }
  }

  /**
   * While GameWorld.state is non-zero and the actor is alive, it is held in state 0 with frame 5. The
   * switch below still runs, so waitForPlayer keeps ticking.
   */
  private void updateModeA() {
    if (GameWorld.state != 0 && health > 0) {
      state = 0;
      velX = 0;
      if (frameIndex != 5) {
        setFrame(5 | flipBits);
      }
    }

    // heavyDrop sets heavyVariant to 0, so after the drop the actor runs updateModeB.
    switch(state) {
      case 0:
        this.waitForPlayer();
        return;
      case 1:
        this.heavyTrack();
        return;
      case 8:
        this.heavyDrop();
        return;
      case 10:
        this.heavyRemove();
        break;
      case 11:
        this.heavyFall();
        return;
    }
  }

  /**
   * Variant 0 update: held in state 0 with frame 2 while frozen; states 1 to 11 cover patrol,
   * rest, lunge, slam, return, recover, wait, stun, removal and death fall.
   */
  private void updateModeB() {
    if (GameWorld.state != 0 && health > 0) {
      state = 0;
      velX = 0;
      if (frameIndex != 2) {
        setFrame(2 | flipBits);
      }
    }

    switch(state) {
      case 0:
        this.waitForPlayer();
        return;
      case 1:
        this.heavyPatrol();
        return;
      case 2:
        this.heavyRest();
        return;
      case 3:
        this.heavyLunge();
        return;
      case 4:
        this.heavySlam();
        return;
      case 5:
        this.heavyReturn();
        return;
      case 6:
        this.heavyRecover();
        return;
      case 7:
        this.heavyWait();
        return;
      case 9:
        this.heavyStun();
        return;
      case 10:
        this.heavyRemove();
        return;
      case 11:
        this.heavyFall();
        break;
    }
  }

  /**
   * Reverses actors in states 0 to 2 and keeps frameStep across setActionFacing so the walk cycle
   * continues where it was. Type 36 reverses in any state and keeps its current animation.
   */
  protected final void turnAround() {
    switch(type) {
      case 31:
      case 44:
      case 45:
        switch(state) {
          case 0:
          case 1:
          case 2:
            velX = -velX;
            flipped = !flipped;
            int step = frameStep;
            setActionFacing(1, false);
            frameStep = step;
            break;
        }
        return;
      case 32:
        switch(state) {
          case 0:
          case 1:
          case 2:
            velX = -velX;
            flipped = !flipped;
            int step = frameStep;
            setActionFacing(1, false);
            frameStep = step;
            break;
        }
        return;
      case 34:
        switch(state) {
          case 0:
          case 1:
          case 2:
            velX = -velX;
            flipped = !flipped;
            int step = frameStep;
            setActionFacing(1, false);
            frameStep = step;
            break;
        }
        return;
      case 35:
        switch(state) {
          case 0:
          case 1:
          case 2:
            velX = -velX;
            flipped = !flipped;
            int step = frameStep;
            setActionFacing(1, false);
            frameStep = step;
            return;
          default:
            return;
        }
      case 36:
        velX = -velX;
        flipped = !flipped;
        setActionFacing(frameIndex, false);
        return;
      case 37:
        switch(state) {
          case 0:
          case 1:
          case 2:
            velX = -velX;
            flipped = !flipped;
            int step = frameStep;
            setActionFacing(1, false);
            frameStep = step;
            break;
        }
        return;
      case 47:
        switch(state) {
          case 0:
          case 1:
          case 2:
            velX = -velX;
            flipped = !flipped;
            int step = frameStep;
            setActionFacing(1, false);
            frameStep = step;
            break;
        }
        return;
      case 49:
        switch(state) {
          case 0:
          case 1:
          case 2:
            velX = -velX;
            flipped = !flipped;
            int step = frameStep;
            setActionFacing(1, false);
            frameStep = step;
            break;
        }
        return;
    }
  }

  /**
   * Reacts to a tile hit on side 0. While keys are enabled and the scene runs, the actor turns
   * only when it is wholly on one side of the player and moving away from them; otherwise any side
   * 0 hit turns it. Returns true when it turned. Box edges are pixel offsets, shifted by 10 to
   * compare with fixed-point positions.
   */
  protected final boolean onTileHit(int side) {
    switch(type) {
      case 31:
      case 37:
      case 44:
      case 45:
      case 47:
      case 49:
        if (GameCanvas.keysEnabled && !scene.paused) {
          if (side == 0 && (posX + (boxRight << 10) < scene.getPlayer().posX + (scene.getPlayer().boxLeft << 10) && velX < 0
              || posX + (boxLeft << 10) > scene.getPlayer().posX + (scene.getPlayer().boxRight << 10) && velX > 0)) {
            this.turnAround();
            return true;
          }
          break;
        }

        if (side == 0) {
          this.turnAround();
          return true;
        }
        break;
      case 32:
      case 35:
        if (GameCanvas.keysEnabled && !scene.paused) {
          if (side == 0 && (posX + (boxRight << 10) < scene.getPlayer().posX + (scene.getPlayer().boxLeft << 10) && velX < 0
              || posX + (boxLeft << 10) > scene.getPlayer().posX + (scene.getPlayer().boxRight << 10) && velX > 0)) {
            this.turnAround();
            return true;
          }
          break;
        }

        if (side == 0) {
          this.turnAround();
          return true;
        }
        break;
      case 34:
        if (GameCanvas.keysEnabled && !scene.paused) {
          if (side == 0 && (posX + (boxRight << 10) < scene.getPlayer().posX + (scene.getPlayer().boxLeft << 10) && velX < 0
              || posX + (boxLeft << 10) > scene.getPlayer().posX + (scene.getPlayer().boxRight << 10) && velX > 0)) {
            this.turnAround();
            return true;
          }
          break;
        }

        if (side == 0) {
          this.turnAround();
          return true;
        }
        break;
    }

    return false;
  }

  /**
   * Moves the actor into its death state once: types 31, 44, 45, 35, 37 and 47 use state 8, types
   * 32 and 34 state 7, type 36 state 11 and type 49 state 9; initSpawn runs on entry, for 32 and
   * 35 only with lives 0. The wait timer is floored at 6 ticks, so 3 becomes 6, while 36 and 37
   * only set their fall frame.
   */
  private final void enterDeath(int damage) {
    switch(type) {
      case 31:
      case 44:
      case 45:
        if (state != 8) {
          this.setState(8);
          this.initSpawn();
        }

        this.advanceWait(damage);
        this.updateAttack(damage);
        if (this.getWaitTimer() <= 6) {
          this.setWaitTimer(6);
          return;
        }
        break;
      case 32:
        if (state != 7) {
          this.setState(7);
          if (lives == 0) {
            this.initSpawn();
          }
        }

        this.advanceWait(damage);
        this.updateAttack(damage);
        if (this.getWaitTimer() <= 6) {
          this.setWaitTimer(6);
          return;
        }
        break;
      case 34:
        if (state != 7) {
          this.setState(7);
          this.initSpawn();
        }

        this.advanceWait(damage);
        this.updateAttack(damage);
        if (this.getWaitTimer() <= 6) {
          this.setWaitTimer(6);
          return;
        }
        break;
      case 35:
        if (state != 8) {
          this.setState(8);
          if (lives == 0) {
            this.initSpawn();
          }
        }

        this.advanceWait(damage);
        this.updateAttack(damage);
        if (this.getWaitTimer() <= 6) {
          this.setWaitTimer(6);
        }
        break;
      case 36:
        if (state != 11) {
          this.setState(11);
          this.initSpawn();
        }

        setFrame(8 | flipBits);
        return;
      case 37:
        if (state != 8) {
          this.setState(8);
          this.initSpawn();
        }

        setFrame(4 | flipBits);
        return;
      case 47:
        if (state != 8) {
          this.setState(8);
          this.initSpawn();
        }

        this.advanceWait(damage);
        this.updateAttack(damage);
        if (this.getWaitTimer() <= 6) {
          this.setWaitTimer(6);
          return;
        }
        break;
      case 49:
        if (state != 9) {
          this.setState(9);
          this.initSpawn();
        }

        this.advanceWait(damage);
        this.updateAttack(damage);
        if (this.getWaitTimer() <= 6) {
          this.setWaitTimer(6);
          return;
        }
        break;
    }
  }

  /**
   * Hit handler. Damage from the player's computeDamage is applied first for every type except 37;
   * a dead actor other than type 26 goes to enterDeath, and a live one reacts by type.
   */
  protected final void applyCollision(int hitType, int force, int hitY, int damage) {
    if (type != 37) {
      this.applyDamage(scene.getPlayer().computeDamage(), scene.getPlayer().computeAttackValue());
    }

    // When canAct fails, the hit stops after the damage.
    if (!this.canAct()) {
      return;
    }

    if (health <= 0 && type != 26) {
      if (this.getPlayer().posX < posX) {
        this.enterDeath(damage);
        return;
      }

      this.enterDeath(damage);
      return;
    }

    switch(type) {
      case 26:
        // Type 26 drops to frame 1 and state 2 once health is below halfWidth, for example at 60
        // of 135.
        if (health < halfWidth) {
          setFrame(1 | flipBits);
          this.setState(2);
        }

        ++attempts;
        break;
      case 31:
      case 44:
      case 45:
        // Frame 6 is the grabbed pose set by onTick, which these hits leave alone.
        if (frameIndex != 6) {
          switch(hitType) {
            case 1:
              this.advanceWait(damage);
              this.updateAttack(damage);
              dodgeFlag = 0;
              dodgeCount = 0;
              return;
            default:
              this.setShakeTimer(20);
              if (this.advanceWait(damage)) {
                this.updateAttack(damage);
                dodgeFlag = 0;
                dodgeCount = 0;
                this.setState(4);
              } else if (ResourceReader.nextBounded(10) < 3) {
                this.setState(7);
                if (scene.getPlayer().posX < posX && !flipped) {
                  setFrame(-2147483638);
                } else if (scene.getPlayer().posX < posX && flipped) {
                  setFrame(-2147483638);
                } else if (scene.getPlayer().posX > posX && flipped) {
                  setFrame(10);
                } else if (scene.getPlayer().posX > posX && !flipped) {
                  setFrame(10);
                }

                velX = 0;
              } else {
                this.setActionWithFlip(3, true);
                this.setWaitTimer(3);
                this.setState(4);
                dodgeFlag = 0;
                dodgeCount = 0;
                velX = 0;
              }

              if (attackPhase == 1) {
                this.updateAttack(damage);
                if (this.advanceRelease(damage)) {
                  state = 11;
                  this.setAttackMove(5, 8);
                }

                this.setState(4);
                return;
              }
              break;
          }
        }
        break;
      case 32:
        if (frameIndex != 6) {
          this.updateBehavior(hitType, force, damage, 3);
        }

        this.setState(4);
        return;
      case 34:
        if (frameIndex != 6) {
          this.updateBehavior(hitType, force, damage, 3);
        }

        this.setState(4);
        return;
      case 35:
        // A hit during the leap cancels its motion.
        if (state == 7) {
          velX = 0;
          velY = 0;
        }

        if (frameIndex != 6) {
          this.updateBehavior(hitType, force, damage, 3);
        }

        this.setState(4);
        return;
      case 36:
        // Type 36 is stunned in state 9, shown in frame 8 unless already in frame 9.
        if (frameIndex != 9) {
          setFrame(8 | flipBits);
        }

        this.setState(9);
        velX = 0;
        velY = 0;
        return;
      case 37:
        if (frameIndex != 5) {
          switch(hitType) {
            case 1:
              this.advanceWait(damage);
              setFrame(4 | flipBits);
              this.setState(4);
              velX = 0;
              return;
            default:
              // For type 37, hits taken when the facing flags differ, or when they match and the
              // player's box edge is on the tested side, send it to state 7 in frame 3 with no
              // damage; other hits set scene.hitFlag, apply damage and rest in frame 4.
              if (flipped && !scene.getPlayer().flipped || !flipped && scene.getPlayer().flipped
                  || flipped && scene.getPlayer().flipped && scene.getPlayer().posX + (scene.getPlayer().boxLeft << 10) <= posX
                  || !flipped && !scene.getPlayer().flipped && scene.getPlayer().posX + (scene.getPlayer().boxRight << 10) >= posX) {
                this.setState(7);
                setFrame(3 | flipBits);
                velX = 0;
                return;
              }

              scene.hitFlag = true;
              this.applyDamage(scene.getPlayer().computeDamage(), scene.getPlayer().computeAttackValue());
              if (this.advanceWait(damage)) {
                this.updateAttack(damage);
                setFrame(4 | flipBits);
              } else {
                setFrame(4 | flipBits);
              }

              this.setState(4);
              if (attackPhase == 1) {
                this.updateAttack(damage);
                if (this.advanceRelease(damage)) {
                  state = 11;
                  this.setAttackMove(5, 8);
                  return;
                }
              }
              break;
          }
        }
        break;
      case 47:
        if (frameIndex != 6) {
          this.updateBehavior(hitType, force, damage, 3);
        }

        this.setState(4);
        return;
      case 49:
        if (frameIndex != 6) {
          this.updateBehavior(hitType, force, damage, 3);
        }

        this.setState(4);
        return;
    }
  }

  /**
   * Knockback: state 5 with velY pushY; fromLeft picks one frame form and velX pushX, the other
   * side the plain frame and -pushX. A pushX of 0 leaves velX as it was.
   */
  public final void onHit(boolean fromLeft, int pushX, int pushY) {
    this.applyDamage(scene.getPlayer().computeDamage(), scene.getPlayer().computeAttackValue());
    switch(type) {
      case 31:
      case 44:
      case 45:
        this.setState(5);
        velY = pushY;
        if (fromLeft) {
          setFrame(-2147483641);
          if (pushX != 0) {
            velX = pushX;
            return;
          }
          break;
        }

        setFrame(7);
        if (pushX != 0) {
          velX = -pushX;
          return;
        }
        break;
      case 32:
        this.setState(5);
        velY = pushY;
        if (fromLeft) {
          setFrame(-2147483643);
          if (pushX != 0) {
            velX = pushX;
            return;
          }
          break;
        }

        setFrame(5);
        if (pushX != 0) {
          velX = -pushX;
          return;
        }
        break;
      case 34:
        this.setState(5);
        velY = pushY;
        if (fromLeft) {
          setFrame(-2147483643);
          if (pushX != 0) {
            velX = pushX;
            return;
          }
          break;
        }

        setFrame(5);
        if (pushX != 0) {
          velX = -pushX;
          return;
        }
        break;
      case 35:
        this.setState(5);
        velY = pushY;
        if (fromLeft) {
          setFrame(-2147483643);
          if (pushX != 0) {
            velX = pushX;
            return;
          }
          break;
        }

        setFrame(5);
        if (pushX != 0) {
          velX = -pushX;
          return;
        }
        break;
      case 36:
        // Type 36 goes to enterDeath on either side.
        if (this.getPlayer().posX < posX) {
          this.enterDeath(0);
          return;
        }

        this.enterDeath(0);
        break;
      case 37:
        if (health <= 0) {
          if (this.getPlayer().posX < posX) {
            this.enterDeath(0);
            return;
          }

          this.enterDeath(0);
          return;
        }

        // Type 37 takes the knockback only when it faces the player, flipped with the player on
        // the left as stalkB sets it or unflipped with the player on the right; otherwise it goes
        // to state 7 in frame 3. In frame 5 the current frameStep is kept.
        if (scene.getPlayer().posX < posX && flipped || scene.getPlayer().posX > posX && !flipped) {
          this.setState(5);
          velY = pushY;
          if (fromLeft) {
            if (frameIndex != 5) {
              setFrame(8);
            } else {
              int step = frameStep;
              setFrame(5);
              frameStep = step;
            }

            if (pushX != 0) {
              velX = pushX;
              return;
            }
            break;
          }

          if (frameIndex != 5) {
            setFrame(8);
          } else {
            int step = frameStep;
            setFrame(5);
            frameStep = step;
          }

          if (pushX != 0) {
            velX = -pushX;
            return;
          }
          break;
        }

        this.setState(7);
        setFrame(3 | flipBits);
        velX = 0;
        return;
      case 47:
        this.setState(5);
        velY = pushY;
        if (fromLeft) {
          setFrame(-2147483641);
          if (pushX != 0) {
            velX = pushX;
            return;
          }
          break;
        }

        setFrame(7);
        if (pushX != 0) {
          velX = -pushX;
          return;
        }
        break;
      case 49:
        this.setState(5);
        velY = pushY;
        if (fromLeft) {
          setFrame(-2147483641);
          if (pushX != 0) {
            velX = pushX;
            return;
          }
          break;
        }

        setFrame(7);
        if (pushX != 0) {
          velX = -pushX;
          return;
        }
        break;
    }
  }

  /**
   * An immune actor ignores the grab entirely, and the grab is not recorded. Most types pose in
   * frame 6, which onHit then ignores, and state is written directly rather than through setState.
   * Type 36 drops back to heavyVariant 0 and is stunned.
   */
  public final void onTick() {
    if (this.isImmune()) {
      return;
    }

    // Damage is applied before the pose change; types 31, 32, 34, 35, 44, 45, 47 and 49 also call
    // updateAttack(2) and hold frame 6 in state 4 with velX 0.
    this.applyDamage(scene.getPlayer().computeDamage(), scene.getPlayer().computeAttackValue());
    switch(type) {
      case 31:
      case 44:
      case 45:
        this.updateAttack(2);
        setFrame(6 | flipBits);
        if (state != 4) {
          state = 4;
        }

        velX = 0;
        return;
      case 32:
        this.updateAttack(2);
        setFrame(6 | flipBits);
        if (state != 4) {
          state = 4;
        }

        velX = 0;
        break;
      case 34:
        this.updateAttack(2);
        setFrame(6 | flipBits);
        if (state != 4) {
          state = 4;
        }

        velX = 0;
        return;
      case 35:
        this.updateAttack(2);
        setFrame(6 | flipBits);
        if (state != 4) {
          state = 4;
        }

        velX = 0;
        return;
      case 36:
        // heavyVariant 0 means the stun and the states after it run in updateModeB.
        heavyVariant = 0;
        setFrame(9 | flipBits);
        velX = 0;
        velY = 0;
        this.setState(9);
        return;
      // Type 37 rests in frame 5 through setState, which also restarts attackPhase.
      case 37:
        setFrame(5 | flipBits);
        velX = 0;
        this.setState(4);
        return;
      case 47:
        this.updateAttack(2);
        setFrame(6 | flipBits);
        if (state != 4) {
          state = 4;
        }

        velX = 0;
        return;
      case 49:
        this.updateAttack(2);
        setFrame(6 | flipBits);
        if (state != 4) {
          state = 4;
        }

        velX = 0;
        return;
    }
  }

  /**
   * For type 36 only, gravity is switched off again.
   */
  public final void onTriggered() {
    if (type == 36) {
      accelY = 0;
    }

  }

  /**
   * Type 32 goes straight into its volley; touching is not read.
   */
  protected final void onChargeStart(boolean touching) {
    if (type == 32) {
      this.startPatrolVolley();
    }

  }

  /**
   * maxVelX is in fixed point, so 2048 is 2 px per tick. Mode 1 adds 2 px for every listed type;
   * for example, type 34 goes from 8 to 10 px. Types 26 and 36 leave maxVelX untouched.
   */
  public final void updateSpeed() {
    switch(type) {
      case 31:
      case 44:
      case 45:
        maxVelX = 2048;
        if (mode == 1) {
          maxVelX = 4096;
          return;
        }
        break;
      case 32:
        maxVelX = 2048;
        if (mode == 1) {
          maxVelX = 4096;
          return;
        }
        break;
      case 34:
        maxVelX = 8192;
        if (mode == 1) {
          maxVelX = 10240;
          return;
        }
        break;
      case 35:
        maxVelX = 2048;
        if (mode == 1) {
          maxVelX = 4096;
          return;
        }
        break;
      case 37:
        maxVelX = 2048;
        if (mode == 1) {
          maxVelX = 4096;
          return;
        }
        break;
      case 47:
        maxVelX = 6144;
        if (mode == 1) {
          maxVelX = 8192;
          return;
        }
        break;
      case 49:
        maxVelX = 2048;
        if (mode == 1) {
          maxVelX = 4096;
        }
        break;
    }
  }

  /**
   * Reloads spawn data and health by type, then copies health into maxHealth. Type 33 is listed
   * here with getDamage(150), and types 26 and 36 keep their current health.
   */
  protected final void onHurt(int killCount, int dropIndex, int spawnFlag) {
    this.spawnFlag = spawnFlag;
    kills = killCount;
    this.dropIndex = dropIndex;
    switch(type) {
      case 31:
        health = getDamage(135);
        attackDamage = getMaxHp(0);
        break;
      case 32:
        health = getDamage(500);
        attackDamage = getMaxHp(15);
        break;
      case 33:
        health = getDamage(150);
        attackDamage = getMaxHp(0);
        break;
      case 34:
        health = getDamage(135);
        attackDamage = getMaxHp(0);
        break;
      case 35:
        health = getDamage(135);
        attackDamage = getMaxHp(0);
        break;
      case 37:
        health = getDamage(135);
        attackDamage = getMaxHp(0);
        break;
      case 44:
        health = getDamage(135);
        attackDamage = getMaxHp(0);
        break;
      case 45:
        health = getDamage(135);
        attackDamage = getMaxHp(0);
        break;
      case 47:
        health = getDamage(135);
        attackDamage = getMaxHp(0);
        break;
      case 49:
        health = getDamage(135);
        attackDamage = getMaxHp(0);
        break;
    }

    maxHealth = health;
  }

  /** Lets gravity pull the actor again. */
  private void applyGravity() {
    accelY = gravity;
  }

  /**
   * Zeroes both velocities.
   */
  private void stopMotion() {
    velX = 0;
    velY = 0;
  }

  /**
   * Reads invulnerable, which updateRestC clears when the actor is on the ground.
   */
  private boolean isImmune() {
    return invulnerable;
  }

  /**
   * Reads hurtPending; updateRestC uses it to restart the rest counters.
   */
  private boolean wasHit() {
    return hurtPending;
  }
}
