/*
 * Runs a battle unit whose stats, action sequence and drops all come from one level record loaded
 * by loadLevel, which takes the record and screen placement from GameConfig. Each turn,
 * advanceTurn moves a cursor through a private copy of the record's effect ids, chooses an action,
 * and then settles the formation state. The action is chosen in this order: a low-HP proc forces
 * id 80, an exhausted cursor or an immobile unit falls back to id 0, and otherwise the id at the
 * cursor is loaded as a skill. levelData must stay loaded between loadLevel and unloadLevel,
 * because turns, status expiry, drawing and drops all read it.
 */
package com.obvilio.game;

import com.obvilio.db.ActionInfo;
import com.obvilio.db.BuffInfo;
import com.obvilio.db.GameData;
import com.obvilio.engine.Animation;
import com.obvilio.engine.Sprite;
import com.obvilio.util.GameUiUtil;
import javax.microedition.lcdui.Graphics;

public class BattleStage extends BattleUnit
{
  /**
   * Set to 30, 20 and 10 percent of maxHp by computeThresholds, which loadLevel calls after it has
   * set maxHp.
   */
  private int warnHigh;
  private int warnMid;
  private int warnLow;
  private int[] slotTimers = new int[3];
  /**
   * Index into levelSequence of the current entry. A value of -1 means no entry: loadLevel starts
   * it there, and advanceCursor sets it there again when it runs off the end.
   */
  private int cursor;
  /**
   * Copy of the level record's effect ids. An entry of 0 applies plain stats, 80 triggers the
   * special, -1 is skipped, and any other id is loaded as a skill.
   */
  private int[] levelSequence;
  public ActionInfo levelData;
  public static String[] elementNames = { "无属性", "金", "木", "水", "火", "土" };

  public BattleStage(BattleField host)
  {
    super(host);
  }

  protected boolean isBusy()
  {
    return true;
  }

  /**
   * The order matters: the cursor moves first so that applyAction reads the new entry, and
   * updateState settles the formation before onReset. A silenced unit skips the whole turn.
   */
  private final void advanceTurn() {
    if (isSilenced()) return;
    tryNextEntry();
    applyAction();
    updateState();
    onReset();
  }

  protected void onPrepare()
  {
  }

  protected void onReady() {
    if (isActing())
      onReset();
    else
      advanceTurn();
  }

  public void finishTurn()
  {
    enterIdle();
  }

  /**
   * Integer division truncates; for example, maxHp 95 gives 28, 19 and 9.
   */
  private final void computeThresholds() {
    warnHigh = (this.maxHp * 30 / 100);
    warnMid = (this.maxHp * 20 / 100);
    warnLow = (this.maxHp * 10 / 100);
  }

  /**
   * Only -1 is rejected; 0 and every other id count as valid, so advanceCursor stops on any entry
   * except -1.
   */
  private final boolean isValidSlot(int index)
  {
    switch (index)
    {
    case -1:
      return false;
    case 0:
      return true;
    }
    return true;
  }

  private final boolean isBelowMidHp()
  {
    // The 20 percent limit is inclusive and computed fresh on each call; for example, with maxHp
    // 250, hp of 50 or less qualifies.
    return this.hp <= this.maxHp * 20 / 100;
  }

  private final void tryNextEntry() {
    if (isSilenced()) return;
    advanceCursor();
  }

  /**
   * Pre-increments the cursor, so starting from -1 the first index checked is 0. Example: with the
   * sequence {5,-1,7} and cursor 0, index 1 is skipped and the cursor stops at 2. On the next call
   * the loop does not run, so the cursor becomes -1, and the call after that starts again at index
   * 0.
   */
  private final void advanceCursor() {
    while (this.cursor < this.levelSequence.length - 1) {
      int id = this.levelSequence[(++this.cursor)];
      if (isValidSlot(id)) return;
    }
    this.cursor = -1;
  }

  /**
   * Sets the timer to 2 and shakes for that long. While the unit is in danger, hitRate is also
   * forced to 40.
   */
  public void onRetreat()
  {
    this.timer = 2;
    setShake(this.timer, 2);
    if (isInDanger()) resetTimer();
  }

  public final void resetTimer() {
    this.hitRate = 40;
  }

  /**
   * Restores hitRate and attack from the level record, undoing the 40 set by resetTimer.
   */
  public final void loadStats() {
    this.hitRate = this.levelData.getRank();
    this.attack = this.levelData.getSpeed();
  }

  /**
   * Outside danger the stats are reloaded every turn, so the hitRate of 40 from resetTimer lasts
   * only while the unit is in danger. Example: with the sequence {12}, cursor 0, a failed proc and
   * a unit that can move, loadSkill(12, 0) runs.
   */
  private final void applyAction() {
    if (isSilenced()) return;
    if (!isInDanger()) {
      loadStats();
    }
    int id = 0;
    if (rollProc()) {
      id = 80;
    } else if ((this.cursor == -1) || (!canMove()))
      id = 0;
    else
      id = this.levelSequence[this.cursor];
    switch (id) {
    case 0:
      applyStats();
      break;
    case 80:
      triggerSpecial();
      break;
    default:
      loadSkill(id, 0);
    }
  }

  private void triggerSpecial()
  {
    initAttackState();
  }

  public void performAction()
  {
    this.timer = 0;
    this.actionState[2] = 1;
  }

  /**
   * Velocity is minus one third of the attack point; for example, an attack point of (30000, 9000)
   * gives (-10000, -3000).
   */
  public void performSpecial()
  {
    this.velX = (-getAttackX() / 3);
    this.velY = (-getAttackY() / 3);
    this.timer = 3;
  }

  /**
   * Reuses rowOffset, which loadLevel fills from the level record's flags.
   */
  protected int getAttackPower()
  {
    return this.rowOffset;
  }

  public int getDamageFor(int opponent)
  {
    return this.counters[opponent];
  }

  /**
   * Skipped while actionState[0] is 4. Phase 1 makes this unit the only member and rebuilds the
   * rows; phases 3 and 4, and every other phase through endTurn, clear the formation and reset the
   * row.
   */
  private final void updateState()
  {
    if (isInAttackState()) return;
    if (isPhaseThreeOrFour()) {
      clearFormation();
      resetRow();
    } else if (isPhaseOne()) {
      beginTurn();
    } else {
      endTurn();
    }
  }

  private final void beginTurn()
  {
    this.members[0] = this;
    this.memberCount = 1;
    buildRows();
    this.rowIndex = 0;
  }

  private final void clearTurn()
  {
    clearFormation();
    resetRow();
  }

  private final void endTurn()
  {
    clearTurn();
  }

  private final boolean isPhaseOne() {
    return this.actionState[1] == 1;
  }

  private final boolean isPhaseThreeOrFour()
  {
    return (this.actionState[1] == 4) || (this.actionState[1] == 3);
  }

  protected boolean hasRemaining()
  {
    return false;
  }

  public boolean hasPendingHit()
  {
    return false;
  }

  public final void clearSlot(int index)
  {
    this.counters[index] = 0;
  }

  /**
   * This getter and getTeamCount report level record values only once the unit is defeated, and 0
   * before that.
   */
  protected int getDodge()
  {
    return isDefeated() ? this.levelData.getId() : 0;
  }

  protected int getTeamCount()
  {
    return isDefeated() ? this.levelData.getRadius() : 0;
  }

  protected String[][] getLabels(int mode)
  {
    return null;
  }

  /**
   * Returns null while the unit is alive or when the record has no steps. Each positive id is kept
   * only if a roll from randomBelow(100) comes in under its chance, taken from the item value when
   * GameUiUtil.isValidSlot accepts the id and from the buff value otherwise; a failed id is set to
   * -1. Example: with value 30, a roll of 45 clears the entry. When no buff is found the value
   * stays -1, which clears the entry for any non-negative roll.
   */
  protected int[] getStatArray()
  {
    if (!isDefeated()) return null;
    GameData data = GameData.getInstance();
    int[] items = this.levelData.getSteps();
    if (items == null) return null;
    try {
      for (int i = 0; i < items.length; i++) {
        if (items[i] <= 0) continue;
        int value = -1;
        if (GameUiUtil.isValidSlot(items[i]))
          value = data.getItem(items[i]).getValue();
        else {
          BuffInfo buff = data.getBuff(items[i]);
          if (buff != null) {
            value = buff.getValue();
          }
        }
        if (GameUiUtil.randomBelow(100) >= value) {
          items[i] = -1;
        }
      }
      return items;
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return items;
  }

  protected int getSkillId()
  {
    return 0;
  }

  public boolean isStatusClear()
  {
    return this.levelData.getFlags() == 0;
  }

  protected boolean isInRange()
  {
    return false;
  }

  public boolean isTargetReady()
  {
    return !isBurning();
  }

  /**
   * The unit is in danger only when the level flags are 0 and hp is at or below 20 percent of
   * maxHp.
   */
  protected boolean isInDanger()
  {
    return isStatusClear() && isBelowMidHp();
  }

  public boolean rollProc()
  {
    // Needs low hp, statusTimers[0] at or below 0, and a percent roll under the record's type
    // value.
    return (isBelowMidHp()) && (this.statusTimers[0] <= 0) && (GameUiUtil.randomBelow(100) < this.levelData.getType());
  }

  public boolean hasShield()
  {
    return this.statusTimers[8] > 0;
  }

  private final boolean isInAttackState()
  {
    return this.actionState[0] == 4;
  }

  /**
   * When a status ends, restores the record values it changed: 3 restores defense, 5 attack, 11
   * both, and 14 hitRate. Other ids change nothing.
   */
  protected final void onStatusEnd(int id)
  {
    switch (id) {
    case 3:
      this.defense = this.levelData.getPower();
      break;
    case 5:
      this.attack = this.levelData.getSpeed();
      break;
    case 11:
      this.attack = this.levelData.getSpeed();
      this.defense = this.levelData.getPower();
      break;
    case 14:
      this.hitRate = this.levelData.getRank();
      break;
    default:
      break;
    }
  }

  protected final void resetStatic() {
    this.memberCount = this.stage.collectReadyHeroes(this.members);
  }

  protected final void prepareTurn() {
    this.memberCount = this.stage.collectDeadHeroes(this.members);
  }

  protected boolean isBlocked()
  {
    return !isDying();
  }

  /**
   * Each of the three slots still flagged as blocked has its counter cleared. Then every flag is
   * set back to true before actionState[0] becomes 5.
   */
  protected void updateView()
  {
    for (int i = 0; i < 3; i++) {
      if (this.blocked[i]) clearSlot(i);
      this.blocked[i] = true;
    }
    this.actionState[0] = 5;
  }

  protected int getCenterX() {
    return this.worldX + 25600;
  }

  protected int getCenterY() {
    return this.worldY + 12800;
  }

  protected int getAttackX() {
    return this.worldX + 8192;
  }

  protected int getAttackY() {
    return this.worldY;
  }

  protected int getMoveY() {
    return this.worldX - 25600;
  }

  protected int getMoveX()
  {
    return this.worldY - 25600;
  }

  protected void startCasting()
  {
    this.velX = 0; this.velY = 0;
    this.stage.setMenuActionTwo();
  }

  protected void onDeath()
  {
    this.stage.setMenuActionTwo();
  }

  protected boolean isFinished()
  {
    return true;
  }

  protected void drawBodyAt(Graphics g, int dx, int dy) {
    if (hasShield())
      drawLabel(g, dx, getScreenY());
  }

  /**
   * Icons are laid out left to right, and dx advances by 1.5 frame widths of sprite 109 for each
   * icon drawn; a frame width of 10 gives a step of 15. The danger and burning icons are drawn one
   * step further right but do not advance dx.
   */
  protected void drawStatusIcons(Graphics g, int dx, int dy)
  {
    int step = Sprite.getCached(109).getFrameWidth(0) * 3 / 2;
    Sprite.getCached(109).getFrameHeight(0);

    if (!canMove()) {
      drawFrameAt(g, 3, dx, dy);
      dx += step;
    }
    if (isSilenced()) {
      drawFrameAt(g, 4, dx, dy);
      dx += step;
    }
    if (isSleeping()) {
      drawFrameAt(g, 0, dx, dy);
      dx += step;
    }
    if (isFrozen()) {
      drawFrameAt(g, 2, dx, dy);
      dx += step;
    }
    if (isInDanger()) {
      drawFrameAt(g, 2, dx + step, dy);
    }
    if (isBurning())
      drawFrameAt(g, 5, dx + step, dy);
  }

  protected void drawSprite(Graphics g, int dx, int dy)
  {
  }

  /**
   * Draws frame flags + 36, 6 pixels above dy. Nothing is drawn when the flags are 0.
   */
  protected void drawLabel(Graphics g, int dx, int dy) {
    if (this.levelData.getFlags() != 0) {
      GameUiUtil.frameSprite.drawAligned(g, dx, dy - 6, this.levelData.getFlags() + 36, 0x20 | 1);
    }
  }

  protected void drawPortrait(Graphics g)
  {
  }

  protected String getTitle() {
    return this.levelData.getName();
  }

  /**
   * hp is set to maxHp before computeThresholds so that the thresholds use the new maximum.
   * getEnemyFrame returns GameConfig's shared scratch array, so on stage 4 with three stages
   * cleared the 96/192 override writes into that buffer just before initFromData reads it.
   */
  public void loadLevel(int index) {
    GameConfig cfg = GameConfig.getInstance();
    this.levelData = cfg.getLevelAt(index);
    this.levelSequence = new int[this.levelData.getEffects().length];
    System.arraycopy(this.levelData.getEffects(), 0, this.levelSequence, 0, this.levelSequence.length);
    int cost = this.levelData.getCost();
    this.unitId = cost;
    this.animator = getSprite(cost);
    this.maxHp = this.levelData.getRange();
    this.attack = this.levelData.getSpeed();
    this.skillParam = this.levelData.getCount();
    this.hitRate = this.levelData.getRank();
    this.defense = this.levelData.getPower();
    this.magic = this.levelData.getDelay();
    this.level = this.levelData.getLevel();
    this.rowOffset = this.levelData.getFlags();
    this.hp = this.maxHp;
    computeThresholds();
    this.cursor = -1;
    this.level = this.levelData.getRank();
    int[] frame = cfg.getEnemyFrame(index, this.stage.engineCanvas.stageId);
    if ((this.stage.engineCanvas.stageId == 4) && (GameProgress.getInstance().countCleared() == 3))
    {
      frame[0] = 96;
      frame[1] = 192;
    }
    initFromData(frame);
    this.drawFlags = this.levelData.getSlot();
  }

  public final void unloadLevel()
  {
    this.levelData = null;
    this.animator = null;
  }

  /**
   * Ids 39, 41, 50 and 53 share animation 33; every other id loads its own animation.
   */
  public Animation getSprite(int id)
  {
    switch (id) {
    case 39:
    case 41:
    case 50:
    case 53:
      id = 33;
      break;
    default:
      break;
    }
    return Animation.loadAnimation(id, 2);
  }

  protected void applyHit(int row, int attackerId)
  {
  }

  boolean canTarget(int casterId)
  {
    return false;
  }
}
