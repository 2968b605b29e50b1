/*
 * Singleton that holds the current battle's level slot ids, per-rank stat scaling tables,
 * percent-roll helpers and sprite placement frames. setSlotIds packs ids into slotIds, and
 * getLevelAt resolves one slot to an ActionInfo through GameData. getPlayerFrame and getEnemyFrame
 * copy the triple chosen by pickFrame into a single shared scratch array, so each call overwrites
 * the previous result.
 */
package com.obvilio.game;

import com.obvilio.db.ActionInfo;
import com.obvilio.db.GameData;
import com.obvilio.util.GameUiUtil;

public class GameConfig
{
  private static GameConfig instance = null;
  /**
   * Each scale table is indexed by rank 0 to 2; any other rank throws
   * ArrayIndexOutOfBoundsException.
   */
  private static final int[] hitScale = { 12, 10, 8 };

  private static final int[] dodgeScale = { 15, 12, 6 };

  private static final int[] critScale = { 7, 9, 14 };

  private static final int[] blockScale = { 12, 12, 15 };

  private static final int[] speedScale = { 2, 3, 2 };

  private static final int[] evadeScale = { 20, 15, 10 };

  public static final int[] baseCosts = { 5, 5, 2, 5, 5, 3, 1, 1 };

  public static final int[][] statTable = {
    { 12, 17, 19, 18, 16, 22, 14, 20, 15, 12, 28 }, 
    { 8, 14, 16, 15, 13, 9, 9, 11, 12, 8, 17 }, 
    { 6, 10, 12, 11, 8, 14, 7, 6, 6, 6, 13 }, 
    { 0, 3, 0, 0, 0, 6, 6, 7, 11, 0 }, { 0, 0, 0, 0, 0, 2, 0, 1, 2, 0 }, 
    { 0, 0, 0, 0, 0, 0, 0, 1, 1, 0 }, { 0, 0, 0, 0, 0, 2, 0, 1, 2, 0 } };

  /**
   * Key and frame id pairs, searched linearly by lookupFrameA and lookupFrameB.
   */
  private static int[][] frameIdsA = { { 1, 221 }, { 2, 223 }, { 3, 224 }, { 4, 222 } };

  private static int[][] frameIdsB = { { 0, 221 }, { 4, 222 }, { 1, 223 }, { 2, 224 } };

  private int count;
  /**
   * Shared buffer returned by both frame getters; callers that change it change what the next
   * reader sees.
   */
  private int[] scratch = new int[3];
  /**
   * Holds up to three ids; setSlotIds with more than three ids other than -1 throws
   * ArrayIndexOutOfBoundsException.
   */
  private int[] slotIds = new int[3];

  public static final GameConfig getInstance()
  {
    if (instance == null) instance = new GameConfig();
    return instance;
  }

  public final ActionInfo getLevelAt(int index) {
    int id = this.slotIds[index];
    return GameData.getInstance().getAction(id);
  }

  public final int getCount() {
    return this.count;
  }

  public final int scaleHit(int rank, int stat)
  {
    return stat * hitScale[rank];
  }

  /**
   * The /10 tables scale in tenths; for example, rank 0 with stat 20 gives 20*15/10 = 30.
   */
  public final int scaleDodge(int rank, int stat)
  {
    return stat * dodgeScale[rank] / 10;
  }

  public final int scaleCrit(int rank, int stat)
  {
    return stat * critScale[rank];
  }

  public final int scaleBlock(int rank, int stat)
  {
    return stat * blockScale[rank] / 10;
  }

  public final int scaleSpeed(int rank, int stat)
  {
    return stat * speedScale[rank];
  }

  public final int scaleEvade(int rank, int stat)
  {
    return stat * evadeScale[rank] / 10;
  }

  /**
   * Sets count to a random value from randomBelow(3) + 1 and zeroes that many slot ids.
   */
  public final void resetSlots(int rank, int count) {
    this.count = (GameUiUtil.randomBelow(3) + 1);
    int total = GameData.getInstance().getActionCount();
    int[] ids = new int[total];
    int k = 0;
    for (int i = 0; i < total; i++) {
      ids[(k++)] = 0;
    }
    for (int i = 0; i < this.count; i++)
      this.slotIds[i] = 0;
  }

  /**
   * A bonus first cuts the chance to 80 percent, and a negative chance is clamped to 0. A miss
   * needs a roll strictly above the chance: a dodge of 50 with the bonus becomes 40, so only rolls
   * above 40 miss.
   */
  public final boolean rollMiss(int dodgeChance, boolean bonus)
  {
    if (bonus) dodgeChance = dodgeChance * 80 / 100;
    if (dodgeChance < 0) dodgeChance = 0;
    return GameUiUtil.randomBelow(100) > dodgeChance;
  }

  /**
   * Example: 50 with the bonus becomes 40, which hits on rolls below 40.
   */
  public final boolean rollHit(int hitChance, boolean bonus) {
    if (bonus) hitChance = hitChance * 80 / 100;
    return GameUiUtil.randomBelow(100) < hitChance;
  }

  public final boolean rollHitAlt(int hitChance, boolean bonus) {
    if (bonus) hitChance = hitChance * 80 / 100;
    return GameUiUtil.randomBelow(100) < hitChance;
  }

  public final boolean allNotInRange(int[] ids) {
    for (int i = 0; i < ids.length; i++) {
      if (isSpecialRange(ids[i])) return false;
    }
    return true;
  }

  /**
   * The range 80 to 91 is inclusive at both ends.
   */
  public final boolean isSpecialRange(int id) {
    return (id >= 80) && (id <= 91);
  }

  public final int passThroughCost(int cost) {
    return cost * 1;
  }

  public final int passThroughInt(int value) {
    return value * 1;
  }

  /**
   * Example: stat 75 gives 25/5 + 5 = 10. Division truncates toward zero, so stat 47 gives -3/5 =
   * 0, and the result is 5.
   */
  public final int statToLevel(int stat) {
    return (stat - 50) / 5 + 5;
  }

  /**
   * Drops -1 entries and packs the remaining ids from index 0, leaving count equal to the number
   * kept.
   */
  public final void setSlotIds(int[] ids) {
    int len = ids.length;
    this.count = 0;
    for (int i = 0; i < len; i++)
      if (ids[i] != -1)
        this.slotIds[(this.count++)] = ids[i];
  }

  public final int shiftLeft(int val, int shift)
  {
    return val << shift;
  }

  public final int[] getPlayerFrame(int direction, int act) {
    System.arraycopy(pickFrame(true, direction, act), 0, this.scratch, 0, this.scratch.length);

    return this.scratch;
  }

  public final int[] getEnemyFrame(int level, int stage) {
    System.arraycopy(pickFrame(false, level, stage), 0, this.scratch, 0, this.scratch.length);

    return this.scratch;
  }

  /**
   * act picks a base x and y, and an unlisted act leaves both at 0; direction 0 to 2 then picks
   * one of three offset triples, and player and enemy use different offset sets. Example: enemy,
   * act 4, direction 1 gives {224, 228, 1}.
   */
  public final int[] pickFrame(boolean isPlayer, int direction, int act) {
    int x = 0; int y = 0;
    switch (act) {
    case 0:
    case 60:
    case 61:
    case 70:
    case 72:
    case 74:
      x = isPlayer ? 160 : 48;
      y = isPlayer ? 240 : 96;
      break;
    case 4:
      x = isPlayer ? 176 : 160;
      y = isPlayer ? 240 : 224;
      break;
    case 62:
    case 67:
    case 71:
      x = isPlayer ? 176 : 80;
      y = isPlayer ? 224 : 80;
      break;
    case 63:
      x = isPlayer ? 176 : 64;
      y = isPlayer ? 240 : 80;
      break;
    case 64:
    case 69:
      x = isPlayer ? 160 : 64;
      y = isPlayer ? 224 : 88;
      break;
    case 65:
    case 68:
      x = isPlayer ? 176 : 96;
      y = isPlayer ? 256 : 112;
      break;
    case 66:
      x = isPlayer ? 176 : 80;
      y = isPlayer ? 224 : 96;
      break;
    case 73:
      x = isPlayer ? 128 : 48;
      y = isPlayer ? 272 : 112;
      break;
    default:
      break;
    }
    int[][] frames;
    if (isPlayer)
      frames = buildFramesRight(x, y);
    else
      frames = buildFramesLeft(x, y);
    return frames[direction];
  }

  public int[][] buildFramesLeft(int x, int y)
  {
    return new int[][] { { x, y, 2 }, { x + 64, y + 4, 1 }, { x - 16, y + 48, 0 } };
  }

  public int[][] buildFramesRight(int x, int y)
  {
    return new int[][] { { x, y, 2 }, { x + 16, y - 48, 1 }, { x - 64, y - 4, 0 } };
  }

  /**
   * 40 maps to 5 and values up to 3 pass through unchanged; anything else maps to 6 if walkable
   * and 4 otherwise.
   */
  public static final int categorize(int type)
  {
    if (type == 40) return 5;
    if (type <= 3) return type;
    return isWalkable(type) ? 6 : 4;
  }

  public static boolean isWalkable(int tile)
  {
    switch (tile) {
    case 34:
    case 35:
    case 46:
    case 63:
      return false;
    default:
      return true;
    }
  }

  /**
   * Returns -1 when the key is absent.
   */
  public final int lookupFrameA(int key)
  {
    int len = frameIdsA.length;
    for (int i = 0; i < len; i++) {
      if (frameIdsA[i][0] == key) return frameIdsA[i][1];
    }
    return -1;
  }

  public final int lookupFrameB(int key) {
    int len = frameIdsB.length;
    for (int i = 0; i < len; i++) {
      if (frameIdsB[i][0] == key) return frameIdsB[i][1];
    }
    return -1;
  }

  private GameConfig()
  {
  }
}
