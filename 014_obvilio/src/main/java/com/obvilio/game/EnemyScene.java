/*
 * Drives a wandering map enemy: each think() call picks a velocity, each update() moves by it, and
 * touching the view sprite starts a battle. think() holds the enemy still while GameData's
 * remaining count is positive. Otherwise it wanders at random, steers toward the view sprite when
 * that sprite is inside a box around the start point, keeps itself inside the same box, and checks
 * for contact. On contact, trySpawnEnemy draws one to three enemy ids for the current level and
 * hands them, with a level tier, to the scene. It then passes the action's values to the battle
 * and removes itself.
 */
package com.obvilio.game;

import com.obvilio.db.GameDatabase;
import com.obvilio.engine.EngineContext;
import com.obvilio.util.GraphicsUtil;

import java.util.Vector;

public class EnemyScene extends SceneBase {

  /**
   * Filled by pickEnemies, which allocates a new array on every call.
   */
  private int[] enemyIndices;

  public EnemyScene(int name, EngineContext context) {
    super(name, context);
  }

  public void place(int x, int y, int z) {
    super.place(x, y, z);
  }

  public void think() {
    // While GameData's remaining is above zero the enemy stands still, and none of the movement or
    // contact checks run.
    if (GameData.getInstance().remaining > 0) {
      velX = 0;
      velY = 0;
      return;
    }

    // Random wander runs first, then chasing overrides it on any axis where enemy and view
    // positions differ, and clamping runs last so the box limit wins over both.
    randomizeX();
    randomizeY();
    chaseIfNear();
    clampToBounds();
    trySpawnEnemy();
  }

  public void update() {
    advanceFrame();
    // Velocity is copied into pendingDx/pendingDy before the four wall checks, and the position
    // then moves by whatever pending values remain after them.
    saveDirection();
    checkLeftWall();
    checkDownWall();
    checkRightWall();
    checkUpWall();
    posX += pendingDx;
    posY += pendingDy;
  }

  public void saveDirection(){

    pendingDx = velX;
    pendingDy = velY;

  };

  public int getEnemyTier(){

    // Levels not listed keep the default of 2; for example level 29 gives 4, level 74 gives 5 and
    // level 15 gives 9.
    int tier = 2;

    switch (scene.currentLevel){

      case 32:
      case 5:
      case 6:
      case 7:
      case 10:
      case 21:
      case 22:
      case 23:
      case 52:
      case 9:
      case 11:
      case 12:
      case 13:
      case 14:
      case 33:
        tier = 2;
        break;
      case 29:
        tier = 4;
        break;
      case 8:
        tier = 4;
        break;
      case 74:
      case 26:
      case 27:
      case 28:
        tier = 5;
        break;
      case 36:
      case 35:
      case 37:
      case 38:
        tier = 6;
        break;
      case 15:
        tier = 9;
        break;
    }
    return tier;
  }

  public void trySpawnEnemy() {

    // Spawning needs the view sprite enabled and no helper on the GameMap; contact uses the
    // hit-box test in isOverlapping.
    if (scene.getView().enabled && ((GameMap)scene).helper == null) {

      if (this.isOverlapping()) {

        // With cheats on and option 0 set, contact is ignored and the enemy stays on the map.
        if (GameScreen.isCheatsEnabled() && GameScreen.optionValues[0] != 0) {
          return;
        }

        // A roll of 20 or less gives three enemies, 21 to 69 gives two, and anything higher gives
        // one.
        int roll = GraphicsUtil.randomInt(100, true);
        int count = 0;
        if (roll <= 20) {
          count = 3;
        }
        else if (roll > 20 && roll < 70) {
          count = 2;
        }
        else {
          count = 1;
        }
        // getEnemyTier is passed for both tier arguments, and pickEnemies returns null for a level
        // with no enemy ids.
        scene.loadMap(pickEnemies(count), getEnemyTier(), getEnemyTier());

        // These two calls read action before removeFromScene, which sets action to null.
        MainCanvas.getBattle().nextValue = action.getNextValue();

        MainCanvas.getBattle().setStageScriptIndex(action.getStageScriptIndex());

        removeFromScene();
      }

      return;
    }
  }

  public int[] pickEnemies(int count) {

    enemyIndices = new int[count];

    // Ids come from GameDatabase for the current level; an empty list logs the level and returns
    // null.
    Vector vector = GameDatabase.getInstance().getEnemyIds(scene.currentLevel);


    if (vector.isEmpty()) {
      System.out.println(" scene.id:  " + scene.currentLevel + "  enemyInx: isEmpty");
      return null;
    }
    int idCount = vector.size();
    int[] entry  = new int[idCount];
    Object[] result = new Object[idCount];
    vector.copyInto(result); //存入数组中
    for (int i = 0; i < entry.length; i++) {
      entry[i] = ((Integer) result[i]).intValue(); //强制转换为int
    }

    // Both loops leave entry holding the vector's ids in order, so validCount equals the list
    // size.
    int counter = 0;

    for (int i = 0; i < entry.length; i++) {
      int value = ((Integer)vector.elementAt(i)).intValue();
      entry[counter++] = value;
    }

    int validCount = counter;

    if (validCount <= 0) {
      System.out.println(" scene.id:  " + scene.currentLevel + "  validCount: isEmpty");
      return null;
    }

    int[] trimmedEntry = new int[validCount];
    System.arraycopy(entry, 0, trimmedEntry, 0, validCount);

    // Each slot draws independently, so repeats are possible: with ids {4, 7} and count 3 the
    // result could be {7, 4, 7}.
    for (int i = 0; i < count;  i++) {
      enemyIndices[i] = trimmedEntry[GraphicsUtil.randomInt(trimmedEntry.length, true)];
    }

    return enemyIndices;
  }

  public  void clampToBounds(){

    // Keeps the enemy within 51200 of its start on each axis; on leaving that box it snaps to the
    // edge and gets a velocity of 3072 pointing back inside.
    if (posX < startX - 51200) {
      posX = startX - 51200;
      velX = 3072;
    }
    else if (posX > startX + 51200) {
      posX = startX + 51200;
      velX = -3072;
    }

    if (posY < startY - 51200) {
      posY = startY - 51200;
      velY = 3072;
    }
    else if (posY > startY + 51200) {
      posY = startY + 51200;
      velY = -3072;
    }
  };


  public  void randomizeX(){

    // A zero velocity is first set to 3072 so there is a direction to flip; X flips above 88 while
    // Y flips only above 95, so for the same roll range horizontal turns come more often.
    if (velX == 0) {
      velX = 3072;
    }
    if (GraphicsUtil.randomInt(100, true) > 88) {
      velX = -velX;
    }
  };

  public  void randomizeY(){

    if (velY == 0) {
      velY = 3072;
    }
    if (GraphicsUtil.randomInt(100, true) > 95) {
      velY = -velY;
    }
  };

  private void chaseIfNear() {

    if (isNearTarget()) {
      chasePlayer();
    }
  }
  private boolean isNearTarget() {

    // Uses the same box as clampToBounds, so the enemy chases only while the view sprite is inside
    // the area it can reach.
    int minX = startX - 51200;
    int maxX = startX + 51200;
    int minY = startY - 51200;
    int maxY = startY + 51200;
    int viewX = scene.getView().posX;
    int viewY = scene.getView().posY;

    return viewX <= maxX && viewX >= minX
        && viewY <= maxY && viewY >= minY;
  }


  public void chasePlayer() {
    TileSprite view = scene.getView();
    // Each axis moves at 3072 toward the view; on an axis where the positions are equal, the
    // previous velocity is kept.
    if (posX < view.posX) {
      velX = 3072;
    } else if (posX > view.posX) {
      velX = -3072;
    }
    if (posY < view.posY) {
      velY = 3072;
    } else if (posY > view.posY) {
      velY = -3072;
    }
  }

}
