/*
 * Runs one tile-map scene. loadScene reads the scene record, the pooled objects and the per-cell
 * trigger and spawn lists; then update() and render() dispatch on the static sceneState each
 * frame. In the play states an update moves objects, steps the running script and moves the
 * camera. It spawns and wakes objects as the camera crosses cells, fires triggers the focus target
 * overlaps, and polls the menu keys. Cell data, pools and the active list are static, so one
 * scene's data is held at a time and release() drops it; the other render states drive the menu,
 * text pages, the ending bars and a black slide panel.
 */
package com.obvilio.game;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

/**
 * Receives MessageBox choices through onSelect, which stores the index in resultCode and closes
 * the dialog before acting on sceneState.
 */
public class GameScene implements com.obvilio.gameUtil.SelectListener {
  private TileSprite player;
  /**
   * Object the camera follows and whose overlap with a trigger fires it.
   */
  private GameObject focusTarget;
  /** The canvas object associated with this. */
  private GameCanvas gameApp;
  /**
   * Characters per line of the scrolling ending text, set by startScroll.
   */
  private int charsPerLine;
  /**
   * Number of cells when the map is split into cellWidth by cellHeight blocks; it sizes
   * cellTriggerIds and cellSpawnIds.
   */
  private int cellCount;
  private int cellWidth;
  private int cellHeight;
  /** offset */
  public int cameraX, cameraY;
  /**
   * These equal 240 << 10 and 320 << 10, the screen size in camera units, passed to the target's
   * getLeftPos and getTopPos.
   */
  public int targetXOffset = 245760;
  public int targetYOffset = 327680;
  /** The amount to scroll each tick. */
  private int scrollDx, scrollDy;
  /** The coordinates to scroll to. */
  private int savedTargetX, savedTargetY;
  /**
   * When true, followCamera heads for savedTargetX/Y instead of the focus target; snapCamera
   * clears it.
   */
  private boolean snapToTarget;
  /** The object list. */
  private Hashtable objectsById = new Hashtable(60);
  /**
   * True means activeObjects matches objectsById; invalidateObjectList sets it false and the next
   * rebuildObjectList refills the array and sets it true.
   */
  private boolean objectListDirty;
  /** Objects that are updated and drawn this frame. */
  private static GameObject[] activeObjects;
  /**
   * Number of valid leading entries in activeObjects; later slots are not cleared and may hold old
   * references.
   */
  private static int activeCount;
  /** 触发器定义 */
  private static int[][] cellTriggerIds;
  /**
   * Per cell, the ids spawned there, or null for none; updateCell merges two of these lists, so
   * each must be sorted ascending.
   */
  private static int[][] cellSpawnIds;
  /** 该场景的 ID. */
  public static int sceneId = -1;
  /** 场景的状态. */
  public static int sceneState;
  /**
   * Count and ids of objects that resetScene creates, whatever cell the camera is in.
   */
  private static int initialSpawnCount;
  private static int[] initialSpawnIds;
  /**
   * Object definitions sorted by getIndex for findTrigger's binary search; the finished flag marks
   * a definition free to spawn or fire.
   */
  private ObjectData[] triggers;
  /** 此场景的地图。 */
  private com.obvilio.engine.TileMap screen;
  /** 当前的对话对象。 */
  com.obvilio.gameUtil.MessageBox dialog;
  /** 暂存选择对话框的结果。 */
  private int resultCode;
  /**注册的id计数器（或种子）.*/
  private int idCounter = 268435455; // =2^28-1

  /**
   * Set when a jump trigger fires; runCellTriggers clears it first on each tick, so it stays true
   * only while the focus target overlaps a jump trigger.
   */
  private boolean pendingAction;
  /**map to jump to.*/
  private int mapX, mapY, tileX, tileY;
  /** when not 0, the color bars are displayed. */
  private int fadeHeight;
  /**currently selected menu option.*/
  private int menuIndex;
  /** current scroll position for text effects. */
  private int scrollY;
  private int scrollStartX;
  private int scrollLineCount;
  /**
   * Cell holding the camera origin; loadCurrentCell sets it and updateCell compares spawn lists
   * against it.
   */
  private int currentCell;
  private static int resourceLinkCount = 0;
  /**
   * Created by initTimer; checkPendingAction waits for it to expire and startEvent resets it.
   */
  private com.obvilio.gameUtil.Countdown frameTimer;
  /**
   * Stored by requestReturn and passed to showOverlay when the options dialog returns 0 or 1.
   */
  private int returnSceneId;
  private String messageText;
  private int messageX;
  private int messageY;
  private int messageWidth;
  private int messageHeight;
  private int textX;
  private int textY;
  /**
   * State restored when the menu resumes or the save message is dismissed.
   */
  private int savedState;
  /**
   * Left edge of the black panel, moved 10 pixels per frame from -240 to 0 and then on to 240.
   */
  private int slideX;
  /**
   * Frames the credit text stays up, counted down from 20.
   */
  private int holdFrames;
  /**
   * Pooled objects per animation slot, filled once by preloadObjectPool; createObject reuses the
   * first inactive one.
   */
  private static GameObject[][] objectPool = new GameObject[80][];
  /**
   * Per link, the animation slot and the pool size; up to 80 links fit.
   */
  private static int[][] resourceLinks = new int[80][2];
  /**
   * Scratch ids that updateCell creates after its merge; at most 40 per cell change.
   */
  private static int[] pendingSpawnIds = new int[40];
  private static String[] dialogLabels = {
      "欢迎光临！",
      "买", "卖", "离开",
      "保存成功",
      "恭喜通关",
      "休息了一天"
    };
  /**
   * Rebuilt by resetScene and handed to ScriptManager when a script trigger fires.
   */
  com.obvilio.script.ScriptRunner scriptRunner;
  private static final String[] menuLabels = new String[] {
    "返回游戏", "保存游戏", "声音", "帮助", "关于", "返回主菜单"
  };

  private GameScene() {
  }

  /**
   * Stores the position in SaveData and enters state 1, where pending jumps are held back, then
   * asks the canvas for screen 7.
   */
  public void startScene(int posX, int posY, int posZ) {
    SaveData.getInstance().setPosition(posX, posY, posZ);
    sceneState = 1;
    player.resetState();
    gameApp.showGame(7);
  }

  public void resetScreen() {
    screen.invalidateScroll();
  }

  public int getSceneId() {
    return sceneId;
  }

  public void setFocusTarget(GameObject targetObj) {
    focusTarget = targetObj;
  }

  public final GameObject getFocusTarget() {
    return focusTarget;
  }

  public final TileSprite getPlayer() {
    return player;
  }

  public final void setPlayer(TileSprite sprite) {
    player = sprite;
  }

  public final int getScreenWidth() {
    return screen.getPixelWidth();
  }

  public final int getScreenHeight() {
    return screen.getPixelHeight();
  }

  public final GameCanvas getGameApp() {
    return gameApp;
  }

  public final com.obvilio.engine.TileMap getScreen() {
    return screen;
  }

  /**
   * Tests every trigger listed for the current cell; pendingAction is cleared first so only a
   * trigger firing on this tick can set it.
   */
  private final void runCellTriggers() {
    pendingAction = false;
    if (cellTriggerIds[currentCell] == null) {
      return;
    }
    for (int triggerId : cellTriggerIds[currentCell]) {
      tryTrigger(triggerId);
    }
  }

  /**
   * Moves the camera, handles cell changes, then sets the map origin in pixels by dropping the 10
   * fraction bits.
   */
  private final void updateCamera() {
    followCamera(getFocusTarget(), getScreenWidth(), getScreenHeight());
    updateCell();
    int i = cameraX >> 10;
    int j = cameraY >> 10;
    screen.setOrigin(i, j);
  }

  /**
   * The order in states 0 and 1 matters: the camera moves and spawns cell objects before triggers
   * test overlap, and checkPendingAction reads the flag those triggers set. State 2 opens the
   * options dialog and moves to 3, where objects keep updating until onSelect.
   */
  public final void update() {
    switch (sceneState) {
      case 0:
      case 1:
        updateObjects();
        stopAudio();
        updateCamera();
        runCellTriggers();
        checkPendingAction();
        handleInput();
        break;
      case 2:
        updateObjects();
        showPauseMenu();
        break;
      case 3: // 从菜单（即暂停）返回
        updateObjects();
        break;
    }
  }

  private final boolean isInteractive() {
    return isReadyForInput();
  }

  private final boolean isFocusReady() {
    return isReadyForInput();
  }

  /**
   * Input is taken only when no dialog is open and no script is running; the two wrappers above
   * share this test.
   */
  private final boolean isReadyForInput() {
    if (hasNoDialog() == false) {
      return false;
    }
    return ScriptManager.getInstance().isRunning() == false;
  }

  /**
   * Soft left opens the menu and soft right calls showOther; the key action is cleared so it is
   * not handled again on the next tick.
   */
  private final void handleInput() {
    if (isInteractive() == false) {
      return;
    }
    if (gameApp.isSoftLeft()) {
      enterMenu();
      gameApp.clearKeyAction();
      return;
    }
    if (gameApp.isSoftRight()) {
      gameApp.showOther();
      gameApp.clearKeyAction();
    }
  }

  /**
   * Advances the script manager by one step on each play tick.
   */
  private final void stopAudio() {
    ScriptManager.getInstance().runStep();
  }

  /**
   * States 4, 5, 6 and 8 to 14 also read keys or advance counters while drawing, so those changes
   * happen in the render pass, not in update.
   */
  public final void render(Graphics g) {
    switch (sceneState) {
      case 0:
      case 1:
      case 2:
      case 3:
        renderWorld(g);
        break;
      case 4:
        renderWorld(g);
        renderMenu(g);
        break;
      case 5:
        drawIntroPanel(g);
        break;
      case 6:
        drawOutroPanel(g);
        break;
      case 7:
        renderWorld(g);
        break;
      case 8:
        updateFadeOut(g);
        break;
      case 9:
        drawScroll(g);
        break;
      case 10:
        drawEnding(g);
        break;
      case 11:
        updateFadeClose(g);
        break;
      case 12:
        updateSlideIn(g);
        break;
      case 13:
        drawCredits(g);
        break;
      case 14:
        updateSlideOut(g);
        break;
    }
  }

  /**
   * Draws back to front: tiles, depth-sorted objects, the message panel, any dialog, then the
   * toggle buttons.
   */
  private final void renderWorld(Graphics g) {
    renderScreen(g);
    renderObjects(g);
    drawMessage(g);
    renderDialog(g);
    renderOverlay(g);
  }

  /**
   * Buttons appear only while input is accepted.
   */
  private final void renderOverlay(Graphics g) {
    if (isFocusReady()) {
      com.obvilio.util.GameUtil.drawToggleButtons(g, 0, 0, 240, 320, true, true, true);
    }
  }

  /** draw the tiled screen */
  private final void renderScreen(Graphics g) {
    screen.draw(g);
  }

  /**
   * Snaps the camera to the location of the <code>target</code>.
   *
   * @param target
   * @param screenWidth the width of the screen used to clamp the camera.
   * @param screenHeight the height of the screen used to clamp the camera.
   */
  public final void snapCamera(GameObject target, int screenWidth, int screenHeight) {
    // Jumps straight to the target with no per-tick limit, then clamps; loadCurrentCell uses this.
    snapToTarget = false;
    cameraX = target.getLeftPos(targetXOffset);
    cameraY = target.getTopPos(targetYOffset);
    scrollDx = scrollDy = 0;
    clampCamera(screenWidth, screenHeight);
  }

  /**
   * Each axis moves at most 10240 units (10 pixels) per call, and a gap of 10 pixels or less
   * closes at once. Example: with the camera at 0 and the target at 30720 (30 px), the camera is
   * at 10240 after one call and 20480 after two, and the third call closes the last 10 px.
   */
  public final void followCamera(GameObject focus, int screenWidth, int screenHeight) {
    int savedx, savedy;
    if (snapToTarget) {
      savedx = savedTargetX;
      savedy = savedTargetY;
    } else {
      savedx = focus.getLeftPos(targetXOffset);
      savedy = focus.getTopPos(targetYOffset);
    }
    scrollDx = scrollDy = 0;
    if (cameraX < savedx) {
      if (savedx - cameraX > 10240) {
        scrollDx = 10240;
      } else {
        cameraX = savedx;
      }
    } else if (cameraX > savedx) {
      if (cameraX - savedx > 10240) {
        scrollDx = -10240;
      } else {
        cameraX = savedx;
      }
    }
    if (cameraY < savedy) {
      if (savedy - cameraY > 10240) {
        scrollDy = 10240;
      } else {
        cameraY = savedy;
      }
    } else if (cameraY > savedy) {
      if (cameraY - savedy > 10240) {
        scrollDy = -10240;
      } else {
        cameraY = savedy;
      }
    }
    cameraX += scrollDx;
    cameraY += scrollDy;
    clampCamera(screenWidth, screenHeight);
  }

  /** Clamp screen edges. */
  private final void clampCamera(int screenWidth, int screenHeight) {
    // Rounds down to whole pixels and keeps the origin in 0..mapWidth-241 and 0..mapHeight-321.
    // Example: a 480-pixel-wide map and cameraX of 300 pixels gives 239; a map 240 wide gives -1,
    // which becomes 0.
    int tileX = cameraX >> 10;
    int tileY = cameraY >> 10;
    tileX = Math.max(Math.min(tileX, screenWidth - 240 - 0x1), 0x0);
    tileY = Math.max(Math.min(tileY, screenHeight - 320 - 0x1), 0x0);
    cameraX = tileX << 10;
    cameraY = tileY << 10;
  }

  public final boolean isFocusReadyFlag() {
    return getFocusTarget().isReady();
  }

  /**
   * Rebuilds the script runner, sets every pooled object inactive, marks every definition free,
   * creates the initial objects and restarts the timer; state 0 is play with pending jumps
   * allowed.
   */
  public final void resetScene() {
    resetIdCounter();
    scriptRunner = null;
    GameCanvas.getInstance();
    scriptRunner = new com.obvilio.script.SceneScriptRunner(GameCanvas.getGraphics(), this);
    sceneState = 0;
    for (int a = 0; a < objectPool.length; a++) {
      for (int b = 0; objectPool[a] != null && b < objectPool[a].length; b++) {
        objectPool[a][b].active = false;
      }
    }
    invalidateObjectList();
    int count = triggers.length;
    for (int a = 0; a < count; a++) {
      triggers[a].setFinished();
    }
    for (int a = 0; a < initialSpawnCount; a++) {
      createObject(-1, initialSpawnIds[a]);
    }
    initTimer();
  }

  /**
   * Snaps the camera to the focus target and spawns the objects of its cell.
   */
  public final void loadCurrentCell() {
    snapCamera(focusTarget, getScreenWidth(), getScreenHeight());
    int tileX = cameraX >> 10;
    int tileY = cameraY >> 10;
    screen.setOrigin(tileX, tileY);
    // Cells are numbered row by row. Example: 240x320 cells on a 720-pixel-wide map with the
    // origin at (250, 400) give row 1 times 3 columns plus column 1, so cell 4.
    int cellIndex = tileY / cellHeight * (screen.getPixelWidth() / cellWidth) + tileX / cellWidth;
    // Creates each listed object of the starting cell directly; createObject returns null for a
    // definition already in use.
    for (int a = 0; cellSpawnIds[cellIndex] != null && a < cellSpawnIds[cellIndex].length; a++) {
      createObject(-1, cellSpawnIds[cellIndex][a]);
    }
    currentCell = cellIndex;
  }

  /** Updates the objects when the camera moves into another cell. */
  public final void updateCell() {
    int tileX = cameraX >> 10;
    int tileY = cameraY >> 10;
    screen.setOrigin(tileX, tileY);
    // Same row-by-row index as loadCurrentCell; nothing happens while the camera stays in one
    // cell.
    int cellIndex = tileY / cellHeight * (screen.getPixelWidth() / cellWidth) + tileX / cellWidth;
    if (cellIndex == currentCell) {
      return;
    }
    int oldIndex = 0;
    int newIndex = 0;
    int pendingCount = 0;
    // Walks both sorted lists like a merge: ids only in the old cell get activateObject, ids only
    // in the new cell are queued, and shared ids are skipped. Example: old {3,5,8} and new {5,9}
    // activate 3 and 8, skip 5 and queue 9. If either list is null this loop is skipped and the
    // tail loops handle the other list.
    while ((cellSpawnIds[currentCell] != null)
        && (cellSpawnIds[cellIndex] != null)
        && (oldIndex < cellSpawnIds[currentCell].length)
        && (newIndex < cellSpawnIds[cellIndex].length)) {
      int oldId = cellSpawnIds[currentCell][oldIndex];
      int newId = cellSpawnIds[cellIndex][newIndex];
      if (oldId < newId) {
        activateObject(oldId);
        oldIndex++;
      } else if (oldId > newId) {
        pendingSpawnIds[pendingCount++] = cellSpawnIds[cellIndex][newIndex++];
      } else {
        oldIndex++;
        newIndex++;
      }
    }
    while ((cellSpawnIds[currentCell] != null) && (oldIndex < cellSpawnIds[currentCell].length)) {
      activateObject(cellSpawnIds[currentCell][oldIndex++]);
    }
    while ((cellSpawnIds[cellIndex] != null) && (newIndex < cellSpawnIds[cellIndex].length)) {
      // Zero ids are skipped in this tail loop only, not inside the merge.
      if (cellSpawnIds[cellIndex][newIndex] != 0) {
        pendingSpawnIds[pendingCount++] = cellSpawnIds[cellIndex][newIndex];
      }
      newIndex++;
    }
    // Queued ids are created only after both lists are fully walked.
    for (int k = 0; k < pendingCount; k++) {
      createObject(-1, pendingSpawnIds[k]);
    }
    currentCell = cellIndex;
  }

  private final void tryTrigger(int triggerId) {
    ObjectData trigger = findTrigger(triggerId);
    // A trigger fires only while its finished flag is set and it overlaps the focus target; the id
    // must exist in triggers.
    if ((trigger.isFinished() == true)
        && (focusTarget.collidesWith(trigger) == true)
    ) {
      runTrigger(trigger);
    }
  }

  private final void runTrigger(ObjectData trigger) {
    // Extra byte 0 picks the action: 0 records a jump and 1 starts the trigger's script; other
    // values do nothing.
    switch (trigger.getExtra()[0x0]) {
      case 0: // 跳转
        applySpawn(trigger);
        break;
      case 1: // 触发脚本
        runScriptEntry(trigger);
        break;
    }
  }

  private final void applySpawn(ObjectData data) {
    pendingAction = true;
    // Bytes 1 to 4 of the extra data give the map and tile to jump to; the jump itself waits for
    // checkPendingAction.
    byte[] f = data.getExtra();
    mapX = f[0x1];
    mapY = f[0x2];
    tileX = f[0x3];
    tileY = f[0x4];
  }

  public void enterSpawnTile() {
    // Runs the recorded jump: GameRules picks ids from the target tile, then the canvas receives
    // the map with the new-game flag set.
    GameRules.getInstance().chooseRandomIds(tileX, tileY);
    startEvent(true);
  }

  public void moveAlongPath(int[] turnIds, int mapX, int mapY) {
    this.mapX = mapX;
    this.mapY = mapY;
    // Jump from a path: the given ids are copied into GameRules and the dispatch goes out without
    // the new-game flag.
    GameRules.getInstance().copyChosen(turnIds);
    startEvent(false);
  }

  private final void startEvent(boolean newGame) {
    // Restarting the timer here delays the next pending jump by a full countdown.
    resetTimer();
    gameApp.dispatchTouch(mapX, mapY, newGame);
  }

  private final void runScriptEntry(ObjectData trigger) {
    com.obvilio.script.ScriptCommand[] scripts = trigger.getScripts();
    // A trigger without scripts does nothing.
    if (scripts == null) {
      return;
    }
    // 开脚本
    ScriptManager.getInstance().start(scripts, scriptRunner);
  }

  /** Creates a new object. */
  public final GameObject createObject(int groupId, int typeId) {
    // A negative groupId means typeId is a definition id: its mode picks the pool and it supplies
    // the data. A negative typeId gives a fresh dynamic id and a reset object. Null is returned
    // when the pool has no inactive object or the definition is in use. Taking a definition marks
    // it in use until removeObject or resetScene frees it.
    GameObject v = null;
    ObjectData ancestorData = null;
    GameObject[][] pool = objectPool;
    if (groupId < 0) {
      ancestorData = findTrigger(typeId);
      groupId = ancestorData.getMode();
    }
    int poolSize = pool[groupId].length;
    int i = 0;
    while (i < poolSize) {
      v = pool[groupId][i];
      if (v.active == false) {
        break;
      }
      ++i;
    }
    if (i < poolSize) {
      if (typeId < 0) {
        int newId = nextId();
        v.attach(this, newId);
        v.reset();
        registerObject(v, newId);
        return v;
      }
      if (ancestorData.isFinished()) {
        ancestorData.clearFinished();
        v.attach(this, typeId);
        v.loadData(ancestorData);
        registerObject(v, typeId);
        return v;
      }
    }
    return null;
  }

  public void release() {
    // Drops the map, the id table and every static array; the static data stays null until the
    // next loadScene.
    screen.release();
    screen = null;
    clearObjects();
    for (int a = 0; a < activeObjects.length; a++) {
      activeObjects[a] = null;
    }
    activeObjects = null;
    for (int b = 0; b < objectPool.length; b++) {
      if (objectPool[b] != null) {
        for (int c = 0; c < objectPool[b].length; c++) {
          objectPool[b][c] = null;
        }
        objectPool[b] = null;
      }
    }
    for (int a = 0; a < cellTriggerIds.length; a++) {
      cellTriggerIds[a] = null;
    }
    cellTriggerIds = null;
    for (int a = 0; a < cellSpawnIds.length; a++) {
      cellSpawnIds[a] = null;
    }
    cellSpawnIds = null;
    initialSpawnIds = null;
    System.gc();
  }

  private static void preloadObjectPool(int slot, int count) {
    // A slot already filled keeps its first size; each new object gets the cached animation of its
    // slot.
    if (objectPool[slot] != null) {
      return;
    }
    objectPool[slot] = new GameObject[count];
    for (int i = 0; i < count; i++) {
      objectPool[slot][i] = GameObject.create(slot,
          com.obvilio.engine.ComplexAnimation.getCachedAnimation(slot));
    }
  }

  /**
   * Loads a pre-made scene from the indicated file.
   */
  public static GameScene loadScene(GameCanvas gameApp, int id) {
    // Reads in a fixed order: cell size, message text, map mode and stage, resource links,
    // per-cell trigger ids, initial spawn ids, per-cell spawn ids, then definitions. Any exception
    // yields null and leaves sceneId unchanged, though statics read before it are already
    // replaced.
    try {
      GameScene level = new GameScene();
      level.screen = new com.obvilio.engine.TileMap(240, 320);
      level.gameApp = gameApp;
      byte bgAlt = 0;
      String info = null;
      // Ten entries per file: id 23 reads entry 3 of /res/scene2.bin.
      int fileIndex = id / 10;
      int entryIndex = id % 10;

      InputStream stream = com.obvilio.util.ResourceLoader.openEntry(
          new StringBuffer().append("/res/scene").append(fileIndex).append(".bin").toString(),
          entryIndex);

      level.cellWidth = com.obvilio.util.ResourceLoader.readShort(stream);
      level.cellHeight = com.obvilio.util.ResourceLoader.readShort(stream);

      level.layoutMessage(com.obvilio.util.ResourceLoader.readString(stream));

      // Mode 2 carries two extra bytes, the second being the alternate background passed to
      // loadStage.
      int mode = stream.read();
      if (mode == 2) {
        com.obvilio.util.ResourceLoader.readByte(stream);
        bgAlt = com.obvilio.util.ResourceLoader.readByte(stream);
      }
      com.obvilio.util.ResourceLoader.readByte(stream);
      byte stageId = com.obvilio.util.ResourceLoader.readByte(stream);
      level.screen.loadStage(stageId, bgAlt, mode);

      // Each link is a slot byte plus two bytes whose sum is that slot's pool size.
      resourceLinkCount = stream.read();
      for (int a = 0; a < resourceLinkCount; a++) {
        resourceLinks[a][0x0] = com.obvilio.util.ResourceLoader.readByte(stream);
        int b = com.obvilio.util.ResourceLoader.readByte(stream);
        int c = com.obvilio.util.ResourceLoader.readByte(stream);
        resourceLinks[a][0x1] = b + c;
      }

      activeObjects = new GameObject[60];

      level.cellCount = level.screen.getPixelHeight() / level.cellHeight
          * (level.screen.getPixelWidth() / level.cellWidth);
      cellTriggerIds = new int[level.cellCount][];
      for (int a = 0; a < level.cellCount; a++) {
        // Trigger counts are signed bytes, so a count above 127 reads as negative and leaves the
        // cell empty; spawn counts below come from stream.read and are unsigned.
        byte b = com.obvilio.util.ResourceLoader.readByte(stream);
        if (b > 0) {
          cellTriggerIds[a] = new int[b];
          for (int k = 0; k < b; k++) {
            cellTriggerIds[a][k] = com.obvilio.util.ResourceLoader.readInt(stream);
          }
        }
      }
      initialSpawnCount = com.obvilio.util.ResourceLoader.readByte(stream);
      initialSpawnIds = new int[initialSpawnCount];
      for (int a = 0; a < initialSpawnCount; a++) {
        initialSpawnIds[a] = com.obvilio.util.ResourceLoader.readInt(stream);
      }
      cellSpawnIds = new int[level.cellCount][];
      for (int a = 0; a < level.cellCount; a++) {
        int b = stream.read();
        if (b > 0) {
          cellSpawnIds[a] = new int[b];
          for (int c = 0; c < b; c++) {
            cellSpawnIds[a][c] = com.obvilio.util.ResourceLoader.readInt(stream);
          }
        }
      }
      level.loadTriggers(stream);

      stream.close();

      // Animations and pools load only after the stream is closed.
      for (int a = 0; a < resourceLinkCount; a++) {
        com.obvilio.engine.ComplexAnimation.load(resourceLinks[a][0]);
        preloadObjectPool(resourceLinks[a][0], resourceLinks[a][0x1]);
      }
      info = null;
      sceneId = id;
      return level;
    } catch (Exception e) {
      return null;
    }
  }// End loadScene()

  /** reset the id counter (or seed) */
  private final void resetIdCounter() {
    idCounter = 268435455;
  }

  /** @return the new value of the id counter */
  private final int nextId() {
    // Pre-increment, so the first id after a reset is 268435456, at or above the isDynamicId
    // threshold.
    return ++idCounter;
  }

  /** @return true if id is >=268435455 (=2^28-1) */
  private final boolean isDynamicId(int typeId) {
    return typeId >= 268435455;
  }

  private final void registerObject(GameObject obj, int typeId) {
    invalidateObjectList();
    // Keys are decimal strings of the id; registering an id again replaces the earlier object.
    objectsById.put(String.valueOf(typeId), obj);
  }

  /**  Causes the array to be rebuilt with the next update().*/
  public final void invalidateObjectList() {
    objectListDirty = false;
  }

  /** Updates all the objects. */
  private final void updateObjects() {
    // Each listed object moves, then runs its own logic, in list order; renderObjects sorts the
    // same array by depth.
    rebuildObjectList();
    GameObject[] sprites = activeObjects;
    int count = activeCount;
    for (int a = 0; a < count; a++) {
      sprites[a].updateMove();
      sprites[a].onUpdate();
    }
  }

  /** Puts all the objects from the hashtable into an array. */
  private final void rebuildObjectList() {
    if (objectListDirty == true) {
      return;
    }
    objectListDirty = true;
    GameObject[] active = activeObjects;
    int count = 0;
    Enumeration elements = objectsById.elements();
    while (elements.hasMoreElements()) {
      GameObject obj = (GameObject) elements.nextElement();
      // Only objects reporting isSolid enter the list; the array holds 60.
      if (obj.isSolid()) {
        active[count++] = obj;
      }
    }
    activeCount = count;
  }

  /**
   * Removes the object with the indicated id.
   * @param typeId the id of the object to remove
   */
  public final void removeObject(int typeId) {
    invalidateObjectList();
    GameObject obj = (GameObject) objectsById.remove(String.valueOf(typeId));
    if (obj != null) {
      obj.active = false;
    }
    // A definition id is marked free again so it can respawn; dynamic ids have no definition.
    if (isDynamicId(typeId) == false) {
      ObjectData data = findTrigger(typeId);
      data.setFinished();
    }
  }

  /** Removes the object with the indicated id without touching its trigger. */
  public final void discardObject(int typeId) {
    invalidateObjectList();
    // Unlike removeObject, the definition stays in use, so it does not respawn.
    GameObject obj = (GameObject) objectsById.remove(String.valueOf(typeId));
    if (obj != null) {
      obj.active = false;
    }
  }

  public final GameObject getObjectById(int id) {
    GameObject obj;
    // An id of 1000 or more searches by type instead: 1000 plus a type finds the first solid
    // object of that type, in table order.
    if (id >= 1000) {
      obj = findObjectByKey(id);
    } else {
      obj = (GameObject) objectsById.get(String.valueOf(id));
    }
    return obj;
  }

  private final GameObject findObjectByKey(int typeId) {
    int key = typeId - 1000;
    GameObject v;
    Enumeration elements = objectsById.elements();
    while (elements.hasMoreElements()) {
      v = ((GameObject) elements.nextElement());
      if ((v.isSolid() == true)
          && (v.getType() == key)
      ) {
        return v;
      }
    }
    return null;
  }

  public final GameObject[] getObjectList(int[] output) {
    // Writes the live count into output[0] and returns the shared array itself.
    output[0x0] = activeCount;
    return activeObjects;
  }

  public final void activateObject(int typeId) {
    GameObject v = (GameObject) objectsById.get(String.valueOf(typeId));
    // Does nothing when no object has this id.
    if (v != null) {
      v.activate();
    }
  }

  /** Removes all the objects from the current screen. */
  private final void clearObjects() {
    objectsById.clear();
  }

  private final void loadTriggers(InputStream inStream) {
    try {
      byte count = com.obvilio.util.ResourceLoader.readByte(inStream);
      triggers = new ObjectData[count];
      for (int k = 0; k < count; k++) {
        triggers[k] = ObjectData.load(inStream);
      }
    } catch (Exception e) {
    }
  }

  /** Used for matching ids.
   *	 Binary search*/
  private final ObjectData findTrigger(int typeId) {
    // Needs triggers sorted by getIndex; returns null when no definition has the id.
    ObjectData[] objects = triggers;
    int low = 0;
    int high = objects.length - 1;
    while (low <= high) {
      int mid = (low + high) >> 1;
      ObjectData data = objects[mid];
      int index = data.getIndex();
      if (index == typeId) {
        return data;
      } else if (index < typeId) {
        low = mid + 1;
      } else {
        high = mid - 1;
      }
    }
    return null;
  }

  public final void refreshTriggers() {
    ObjectData[] objectArr = triggers;
    for (ObjectData data : objectArr) {
      data.markDirty();
    }
  }

  private final void renderObjects(Graphics g) {
    GameObject[] sprites = activeObjects;
    int count = activeCount;
    sortByDepth(sprites, count);
    // Each object is drawn relative to the camera origin in whole pixels.
    int tileX = cameraX >> 10;
    int tileY = cameraY >> 10;
    for (int k = 0; k < count; k++) {
      sprites[k].draw(g, tileX, tileY);
    }
  }

  // sorts the given array of Sprites by y position via an insertion sort
  private final void sortByDepth(GameObject[] a, int n) {
    int i, j;
    GameObject newValue;
    // Objects with larger posY are drawn later, so on top; objects with equal posY keep their
    // order.
    for (i = 1; i < n; i++) {
      newValue = a[i];
      j = i;
      while (j > 0 && a[j - 1].posY > newValue.posY) {
        a[j] = a[j - 1];
        j--;
      }
      a[j] = newValue;
    }
  }

  private final void renderDialog(Graphics g) {
    if (dialog != null) {
      dialog.paintState(g);
    }
  }

  public final void showDialog(String info) {
    dialog = com.obvilio.gameUtil.MessageBox.getInstance(this);
    dialog.showText(info);
  }

  public final void showChoiceDialog(int icon, String heading, String body) {
    dialog = com.obvilio.gameUtil.MessageBox.getInstance(this);
    dialog.showDialog(icon, heading, body);
  }

  public final boolean hasNoDialog() {
    // Null means no dialog is open; onSelect sets it back to null.
    return dialog == null;
  }

  public final void showTripleDialog(String info1, String info2, String info3) {
    String[] choices = {info1, info2, info3};
    dialog = com.obvilio.gameUtil.MessageBox.getInstance(this);
    dialog.showChoices(choices);
  }

  public final int getResultCode() {
    return resultCode;
  }

  public final void setResultCode(int v) {
    resultCode = v;
  }

  public final void spawnAroundPlayer() {
    // For each cleared flag except the slot from getPlayTime, takes an object from the pool named
    // by that entry's stage id and places it on the player; each such pool needs a free object.
    int px = player.getPosX();
    int py = player.getPosY();
    SaveData saves = SaveData.getInstance();
    int slot = saves.getPlayTime();
    boolean[] flags = saves.getClearedFlags();
    int count = flags.length;
    for (int k = 0; k < count; k++) {
      if (flags[k]==true && k != slot) {
        GameObject obj = createObject(saves.getStageId(k), -1);
        obj.setPositionAndState(px, py, 0);
      }
    }
  }

  public final void activateOthers() {
    SaveData saves = SaveData.getInstance();
    int slot = saves.getPlayTime();
    boolean[] flags = saves.getClearedFlags();
    int count = flags.length;
    for (int k = 0; k < count; k++) {
      if (flags[k]==true && k != slot) {
        // Looked up by type through the 1000 offset; entries not present are skipped.
        GameObject obj = getObjectById(saves.getStageId(k) + 0x3E8);
        if (obj != null) {
          obj.activate();
        }
      }
    }
  }

  public final void relocateOthers() {
    int px = player.getTileX();
    int py = player.getTileY();
    SaveData saves = SaveData.getInstance();
    int slot = saves.getPlayTime();
    boolean[] flags = saves.getClearedFlags();
    int count = flags.length;
    for (int k = 0; k < count; k++) {
      if (flags[k]==true && k != slot) {
        // Unlike activateOthers, each looked-up object must exist.
        GameObject v = getObjectById(saves.getStageId(k) + 0x3E8);
        v.startPath(px, py);
      }
    }
  }

  public final boolean allOthersReady() {
    SaveData saves = SaveData.getInstance();
    boolean[] flags = saves.getClearedFlags();
    int count = flags.length;
    for (int k = 0; k < count; k++) {
      // This covers every cleared flag, including the slot the methods above skip.
      if (flags[k] == true) {
        GameObject v = getObjectById(saves.getStageId(k) + 0x3E8);
        if (v.isPathFinished() == false) {
          return false;
        }
      }
    }
    return true;
  }

  public void onSelect(int selectIndex) {
    resultCode = selectIndex;
    dialog = null;
    // In state 3 the choice goes to the options handler; in state 7, the save message, dismissing
    // it restores the state saved by enterMenu.
    switch (sceneState) {
      case 3:
        handleMenuResult();
        break;
      case 7:
        sceneState = savedState;
        break;
    }
  }

  public final void tickTimer() {
    frameTimer.tick(); // tick once
  }

  private final void initTimer() {
    pendingAction = false;
    frameTimer = com.obvilio.gameUtil.Countdown.create(60, 50);
  }

  private final boolean canRunPending() {
    // Pending jumps run in any state except 1, and only when one was recorded and no script is
    // running.
    if ((sceneState == 1) || (pendingAction == false)) {
      return false;
    }
    return ScriptManager.getInstance().isRunning() == false;
  }

  private final void checkPendingAction() {
    if ((frameTimer.isExpired() == true) && (canRunPending() == true)) {
      enterSpawnTile();
    }
  }

  private final void resetTimer() {
    frameTimer.reset();
  }

  public final void requestReturn(int mapIndex) {
    returnSceneId = mapIndex;
    // State 2 makes the next update open the options dialog.
    sceneState = 2;
  }

  private final void showPauseMenu() {
    sceneState = 3;
    dialog = com.obvilio.gameUtil.MessageBox.getInstance(this);
    String[] options = {
      dialogLabels[0],
      dialogLabels[1],
      dialogLabels[2],
      dialogLabels[3],
    };
    // Shows the first four labels; the choice returns through onSelect in state 3.
    dialog.showOptions(options, 1);
  }

  private final void handleMenuResult() {
    // Choices 0 and 1 set state 2 and pass returnSceneId and the choice to the canvas; any other
    // choice resumes play in state 0.
    switch (resultCode) {
      default:
        sceneState = 0;
        break;
      case 0:
      case 1:
        sceneState = 2;
        GameCanvas.getInstance().showOverlay(returnSceneId, resultCode);
        break;
    }
  }

  /** Computes the dimensions of the text box. */
  private final void layoutMessage(String info) {
    messageText = info;
    messageX = 0;
    messageY = 0;
    // The margin is the width of frame 1 of cached sprite 610; width is text width plus two
    // margins plus 1, and height is one line plus two borders.
    int marginWidth = com.obvilio.engine.Sprite.getCachedSprite(610).getFrameWidth(0x1);
    textX = messageX + marginWidth;
    textY = messageY + com.obvilio.util.GameUtil.getBorderWidth() + 0x1;
    messageHeight = com.obvilio.util.GameUtil.lineHeight + (com.obvilio.util.GameUtil.getBorderWidth() << 0x1);
    messageWidth = GameCanvas.getGraphics().getFont().stringWidth(info) + (marginWidth << 0x1) + 0x1;
  }

  private final void drawMessage(Graphics g) {
    com.obvilio.util.GameUtil.drawPanel(g, messageX, messageY, messageWidth, messageHeight);
    g.setClip(0x0, 0x0, 240, 320);
    g.setColor(16775360);
    g.drawString(messageText, textX, textY + 0x1, Graphics.LEFT | Graphics.TOP);
  }

  /** Opens the main menu. */
  private final void enterMenu() {
    // The saved state is restored on resume or after the save message.
    savedState = sceneState;
    sceneState = 4;
    menuIndex = 0;
  }

  /** Draw and handle the main menu. */
  private final void renderMenu(Graphics g) {
    // The bar fills the bottom 64 pixels, y 256 to 320, with one line per highlight color starting
    // at its top edge.
    int barTop = 256;
    com.obvilio.util.GameUtil.fillArea(g, 0, barTop, 240, 64, 0);
    g.setClip(0, barTop, 240, 64);
    int[] bars = com.obvilio.util.GameUtil.highlightColors;
    int barY = barTop;
    for (int a = 0; a < bars.length; a++) {
      g.setColor(bars[a]);
      g.drawLine(0, barY, 240, barY);
      barY++;
    }
    // The panel fits the last label plus 40 pixels and is centred at (240 - width) / 2.
    int fontWidth = g.getFont().stringWidth(menuLabels[5]);
    int menuWidth = fontWidth + 0x28;
    int menuHeight = com.obvilio.util.GameUtil.lineHeight + 0x7 + 0x4;
    int menuY = barTop + (64 - menuHeight >> 0x1);
    com.obvilio.util.GameUtil.drawPanelBackground(g, 240 - menuWidth >> 0x1, menuY, menuWidth, menuHeight);
    String selectedLabel = menuLabels[menuIndex];
    if (menuIndex == 0x2) {
      String stateStr = com.obvilio.util.GameUtil.isSoundEnabled() ? "开" : "关";
      selectedLabel = new StringBuffer().append(selectedLabel).append(stateStr).toString();
    }
    com.obvilio.util.GameUtil.drawOutlinedString(g, selectedLabel, 120, menuY + 0x7,
        Graphics.HCENTER | Graphics.TOP,
        17151,
        11460349);
    // Select is handled before movement, so a frame with select does not also move the index.
    if (gameApp.isSelectPressed()) {
      handleMenuSelect(menuIndex);
      gameApp.clearKeyAction();
      return;
    }
    int menuCount = menuLabels.length;
    int keyAction = gameApp.getKeyAction();
    gameApp.clearKeyAction();
    // Actions 1 and 3 move up and 5 and 7 move down; the index is clamped at both ends and does
    // not wrap.
    switch (keyAction) {
      case 0x1:
      case 0x3:
        menuIndex--;
        if (menuIndex < 0) {
          menuIndex = 0;
        }
        break;
      case 0x5:
      case 0x7:
        menuIndex++;
        if (menuIndex >= menuCount) {
          menuIndex = menuCount - 1;
        }
        break;
    }
  }

  /** Causes the game progress to be saved. */
  private final void showSaveDialog() {
    // Nothing changes if saving fails; on success state 7 shows the saved message until it is
    // dismissed.
    if (!com.obvilio.util.GameUtil.saveGame()) {
      return;
    }
    sceneState = 7;
    dialog = com.obvilio.gameUtil.MessageBox.getInstance(this);
    dialog.showText(dialogLabels[4]);
  }

  private final void handleMenuSelect(int index) {
    // 0 resumes, 1 saves, 2 toggles sound, 3 and 4 show text pages 0 and 1 in states 5 and 6, and
    // 5 asks the canvas for screen 2.
    switch (index) {
      default:
        break;
      case 0x0:
        sceneState = savedState;
        break;
      case 0x1:
        showSaveDialog();
        break;
      case 0x2:
        com.obvilio.util.GameUtil.toggleSound();
        break;
      case 0x3:
        sceneState = 5;
        break;
      case 0x4:
        sceneState = 6;
        break;
      case 0x5:
        gameApp.showGame(2);
        break;
    }
  }

  private final void drawIntroPanel(Graphics g) {
    com.obvilio.util.GameUtil.drawTextPage(g, 0);
    // The fire key returns to the menu.
    if (gameApp.isFireKey() == true) {
      sceneState = 4;
      gameApp.clearKeyAction();
    }
  }

  private final void drawOutroPanel(Graphics g) {
    com.obvilio.util.GameUtil.drawTextPage(g, 1);
    if (gameApp.isFireKey() == true) {
      sceneState = 4;
      gameApp.clearKeyAction();
    }
  }

  public final void startFadeOut() {
    sceneState = 8;
    fadeHeight = 0;
  }

  /** Draw the fading horizontal color bars in scene transitions. */
  private final void drawFadeBars(Graphics g) {
    if (fadeHeight == 0) {
      return;
    }
    // The band of height fadeHeight is centred vertically; highlight color k draws a line k pixels
    // above and below it, so the edges fade outward.
    int h = 320 - fadeHeight >> 1;
    g.setClip(0, 0, 240, 320);
    g.setColor(0);
    g.fillRect(0, h, 240, fadeHeight);
    int[] colors = com.obvilio.util.GameUtil.highlightColors;
    for (int k = 0; k < colors.length; k++) {
      g.setColor(colors[k]);
      g.drawLine(0, h - k, 240, h - k);
      g.drawLine(0, h + fadeHeight + k, 240, h + fadeHeight + k);
    }
  }

  /** Causes the color bar to expand. */
  private final void updateFadeOut(Graphics g) {
    renderWorld(g);
    // Grows 15 pixels a frame; after 11 frames it caps at 160, half the screen, and the text
    // scroll begins.
    fadeHeight += 0xF;
    if (fadeHeight >= 0xA0) {
      fadeHeight = 0xA0;
      startScroll();
    }
    drawFadeBars(g);
  }

  private final void startScroll() {
    sceneState = 9;
    // Example: with 12-pixel characters, 240/12 - 1 = 19 per line, and lines start at (240 - 228)
    // / 2 = 6.
    charsPerLine = 240 / com.obvilio.util.GameUtil.chineseCharWidth - 1;
    scrollStartX = 240 - charsPerLine * com.obvilio.util.GameUtil.chineseCharWidth >> 1;
    String text = "\u5c31\u8fd9\u6837\uff0c\u5f31\u4e0d\u7981\u98ce\u7684\u6587\u5f31\u4e66\u751f\u5415\u8f7b\u5019\u7528\u81ea\u5df1\u7684\u529b\u91cf\u4fdd\u4f4f\u4e86\u5927\u5bb6\u7684\u6027\u547d\u2026 \u2026\u4e09\u4e2a\u6708\u540e\uff0c\u5927\u5bb6\u56de\u5230\u4e86\u4e03\u4fa0\u9547\uff0c\u540c\u798f\u5ba2\u6808\u91cd\u65b0\u5f00\u5f20\uff0c\u5927\u5bb6\u7528\u4ee5\u5f80\u7684\u65b9\u5f0f\u7ee7\u7eed\u751f\u6d3b\u7740\uff0c\u800c\u540c\u798f\u5ba2\u6808\u5185\u7684\u6545\u4e8b\u8fd8\u5728\u4e0d\u65ad\u7684\u51fa\u73b0\uff1a\u767e\u822c\u5201\u96be\u7684\u585e\u8c82\u7985\uff0c\u91c7\u8bbf\u6210\u763e\u7684\u6155\u5bb9\u5ae3\uff0c\u8ba1\u53d6\u5a07\u59bb\u7684\u8f9b\u666e\u68ee\u2026 \u2026\u540c\u798f\u5ba2\u6808\u8fd9\u4e2a\u5927\u5bb6\u5ead\u5728\u5e26\u7ed9\u6211\u4eec\u65e0\u5c3d\u6b22\u7b11\u7684\u540c\u65f6\u4e5f\u8ba9\u6211\u4eec\u9886\u609f\u5230\u4e86\u4e00\u4e9b\u6240\u8c13\u6c5f\u6e56\u4e2d\u7684\u9053\u7406";
    // Rounds up so a partial last line still counts.
    int lines = text.length() / charsPerLine;
    if (text.length() % charsPerLine != 0) {
      lines++;
    }
    scrollLineCount = lines;
    // With fadeHeight 160 this is 320 - 80 = 240, the band's bottom edge, so the text enters from
    // below.
    scrollY = 320 - (320 - fadeHeight >> 1);
  }

  /** Scrolls the ending text inside the color bars. */
  private final void drawScroll(Graphics g) {
    renderWorld(g);
    int h = 320 - fadeHeight >> 1;
    // The scroll ends once the last line has passed above the band's top edge, moving 2 pixels a
    // frame.
    int endY = h - scrollLineCount * com.obvilio.util.GameUtil.lineHeight;
    scrollY -= 0x2;
    if (scrollY <= endY) {
      finishScroll();
    }
    drawFadeBars(g);
    // The clip keeps the text inside the band, one pixel in from each edge.
    g.setClip(0, h + 0x1, 240, fadeHeight - 0x2);
    com.obvilio.util.GameUtil.drawWrappedChars(g, scrollStartX, scrollY, com.obvilio.util.GameUtil.chineseCharWidth,
        com.obvilio.util.GameUtil.lineHeight, "\u5c31\u8fd9\u6837\uff0c\u5f31\u4e0d\u7981\u98ce\u7684\u6587\u5f31\u4e66\u751f\u5415\u8f7b\u5019\u7528\u81ea\u5df1\u7684\u529b\u91cf\u4fdd\u4f4f\u4e86\u5927\u5bb6\u7684\u6027\u547d\u2026 \u2026\u4e09\u4e2a\u6708\u540e\uff0c\u5927\u5bb6\u56de\u5230\u4e86\u4e03\u4fa0\u9547\uff0c\u540c\u798f\u5ba2\u6808\u91cd\u65b0\u5f00\u5f20\uff0c\u5927\u5bb6\u7528\u4ee5\u5f80\u7684\u65b9\u5f0f\u7ee7\u7eed\u751f\u6d3b\u7740\uff0c\u800c\u540c\u798f\u5ba2\u6808\u5185\u7684\u6545\u4e8b\u8fd8\u5728\u4e0d\u65ad\u7684\u51fa\u73b0\uff1a\u767e\u822c\u5201\u96be\u7684\u585e\u8c82\u7985\uff0c\u91c7\u8bbf\u6210\u763e\u7684\u6155\u5bb9\u5ae3\uff0c\u8ba1\u53d6\u5a07\u59bb\u7684\u8f9b\u666e\u68ee\u2026 \u2026\u540c\u798f\u5ba2\u6808\u8fd9\u4e2a\u5927\u5bb6\u5ead\u5728\u5e26\u7ed9\u6211\u4eec\u65e0\u5c3d\u6b22\u7b11\u7684\u540c\u65f6\u4e5f\u8ba9\u6211\u4eec\u9886\u609f\u5230\u4e86\u4e00\u4e9b\u6240\u8c13\u6c5f\u6e56\u4e2d\u7684\u9053\u7406",
        0, charsPerLine, scrollLineCount, 16757760);
  }

  private final void finishScroll() {
    sceneState = 10;
    gameApp.clearKeyAction();
  }

  /** Text page when game is complete. */
  private final void drawEnding(Graphics g) {
    renderWorld(g);
    drawFadeBars(g);
    g.setColor(16757760);
    g.drawString(dialogLabels[5], 120, 320 - com.obvilio.util.GameUtil.lineHeight >> 1, Graphics.HCENTER | Graphics.TOP);
    // The cancel key starts closing the bars.
    if (gameApp.isCancelKey() == true) {
      sceneState = 11;
      gameApp.clearKeyAction();
    }
  }

  /** Close the color bars to end the scene. */
  private final void updateFadeClose(Graphics g) {
    renderWorld(g);
    // Shrinks 15 pixels a frame and hands control to screen 2 at zero.
    fadeHeight -= 0xF;
    if (fadeHeight <= 0) {
      fadeHeight = 0;
      gameApp.showGame(2);
    }
    drawFadeBars(g);
  }

  public final void startSlide() {
    sceneState = 12;
    // The panel starts fully off-screen to the left.
    slideX = -240;
  }

  private final void drawBlackPanel(Graphics g) {
    g.setClip(0x0, 0x0, 240, 320);
    g.setColor(0x0);
    g.fillRect(slideX, 0x0, 240, 320);
  }

  private final void updateSlideIn(Graphics g) {
    renderWorld(g);
    // 24 frames of 10 pixels cover the screen, then the credits start.
    slideX += 0xA;
    if (slideX >= 0x0) {
      slideX = 0;
      startCredits();
    }
    drawBlackPanel(g);
  }

  private final void startCredits() {
    sceneState = 13;
    // The credits stay up for 20 frames, and every stage entry's stats are applied once on entry.
    holdFrames = 0x14;
    refreshEntries();
  }

  private final void drawCredits(Graphics g) {
    renderWorld(g);
    drawBlackPanel(g);
    com.obvilio.util.GameUtil.drawOutlinedString(g, dialogLabels[6],
        120, 160, Graphics.HCENTER | Graphics.TOP, 16777215,
        14543185);
    // Pre-decrement: 20 frames are shown before the slide out.
    if (--holdFrames <= 0) {
      sceneState = 14;
    }
  }

  private final void updateSlideOut(Graphics g) {
    renderWorld(g);
    slideX += 0xA;
    // Slides off to the right in 24 frames and resumes play in state 0.
    if (slideX >= 240) {
      slideX = 240;
      sceneState = 0x0;
    }
    drawBlackPanel(g);
  }

  private final void refreshEntries() {
    // Applies the stats of every stage entry in SaveData.
    PlayerState[] arr = SaveData.getInstance().getStages();
    for (PlayerState entry : arr) {
      entry.applyStats();
    }
  }
}
