/*
 * Runs one map scene. It loads the map's cells, trigger scripts and sprite records from a resource
 * stream over numbered phases. It spawns and detaches sprites as the camera crosses grid cells,
 * and it runs a trigger script once when the focus sprite enters that script's rectangle. The
 * static mode picks what update() advances and what paint() draws over the map. Most overlays move
 * their own step counters forward inside their draw methods, so painting also changes state.
 * Puzzle pages, choice lists and the clue carousel share the static level fields filled by
 * loadPuzzle and loadPuzzleAt. Progress, energy and solved flags are written in commitStage and
 * read back in resetAll.
 */
package com.obvilio.game;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import com.obvilio.engine.CachedSprite;
import com.obvilio.engine.SpriteSheet;
import com.obvilio.engine.TileMap;
import com.obvilio.puzzle.ExtraData;
import com.obvilio.puzzle.PuzzleFile;
import com.obvilio.puzzle.StageData;
import com.obvilio.puzzle.TileData;
import com.obvilio.util.RenderUtil;
import com.obvilio.util.ResourceLoader;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Only one instance exists: the constructor is private and loadPhase phase 0 stores the new object
 * in instance, then sets its renderer and host.
 */
public final class GameScreen {
  /**
   * One pool per sprite type, indexed by type number up to 56. loadSpriteCategory fills a pool
   * once, and spawnSprite reuses its first inactive entry.
   */
  private static Sprite[][] spritePools = new Sprite[56][];
  /**
   * Indexed by map sprite id. dropSprite sets an entry, and spawnSprite then refuses to bring that
   * id back until resetAll clears it.
   */
  protected static boolean[] spriteDisabled;
  /**
   * Indexed by script id. An entry is true while the script's trigger is live, so applySpriteData
   * fires it only on entry and not on every frame.
   */
  private static boolean[] activeFlags;
  /**
   * Slots 0 to spriteCount-1 hold map sprites by id. The 20 extra slots allocated in loadPhase
   * phase 4 take dynamic sprites spawned with a negative id.
   */
  public static Sprite[] sprites;
  /**
   * Rebuilt from sprites on each update, then sorted in place by drawSprites; only the first
   * visibleCount entries are current.
   */
  private static Sprite[] visibleSprites;
  /**
   * Scratch list that syncCells fills with the ids to spawn for a newly entered cell; at most 40
   * fit.
   */
  private static byte[] pendingIds = new byte[40];
  /**
   * One row per sprite type used by the map: column 0 is the type and column 1 the pool size, both
   * read in loadPhase phase 2.
   */
  private static int[][] stageSpecs = new int[56][2];
  /**
   * One record per script. Byte 0 is the kind, bytes 14 to 21 hold the trigger rectangle as four
   * 2-byte values, and bytes from 22 on are the arguments read by the apply methods.
   */
  private static byte[][] scriptData;
  /**
   * One record per map sprite id; byte 0 is the sprite type that spawnSprite uses to choose a
   * pool.
   */
  public static byte[][] spriteTypes;
  private int cellCount;
  private int cellWidth;
  private int cellHeight;
  private int currentCell;
  /**
   * Per grid cell, the script ids whose rectangles loadCellSprites tests while the camera is in
   * that cell; null when the cell has none.
   */
  private static byte[][] cellSprites;
  /**
   * Per grid cell, the sprite ids to have live while the camera is there. syncCells walks two of
   * these lists in step, so each list must be in ascending order.
   */
  protected static byte[][] cellSpriteIds;
  private static int hintLength;
  public static int spriteCount;
  private static int visibleCount;
  private static int stageCount = 0;
  /**
   * Selects behaviour in update() and paint(): 0 map, 1 label dialog, 2 puzzle, 3 item page, 5
   * clue carousel, 6 save popup, 7 menu. Mode 4 draws only the map and the badge.
   */
  public static int mode;
  /**
   * Sprite ids that resetAll spawns for every map load, apart from the cell lists.
   */
  private static byte[] hintBytes;
  private GameController host;
  private TileMap renderer;
  private Sprite focus;
  static GameScreen instance;
  private static int offsetX;
  private static int offsetY;
  public static PuzzleCatalog textTable;
  private int menuIndex;
  private int menuX;
  private int menuY;
  private int menuW;
  private int menuH;
  private int menuGap;
  private boolean menuChosen;
  /**
   * Index 0 leads drawMenu to mode 5 and index 1 to mode 3.
   */
  private String[] tabTitles = {"线索列表", "任务提示"};

  private int popupStep;
  private int popupTimer;
  private int popupX;
  private int popupY;
  private int popupW;
  private int popupH;
  private String dialogText;
  private int dialogStep;
  private int dialogTimer;
  private int dialogX;
  private int dialogY;
  private int dialogW;
  private int dialogH;
  private boolean unlockPending;
  private int subState;
  private static int loadedLevel = 0;
  private static int selectedIndex = 0;
  private static int selectedStage = 0;
  private static int loadedLevelKey = 0;
  private int savedIndex;
  private int savedStage;
  private boolean retryFlag;
  private boolean passFlag;
  public int pageCount;
  private int visibleLines;
  private int scrollTop;
  /**
   * Rows per page of puzzle text; it also sizes the panel height in drawPuzzle.
   */
  private int maxLines = 4;
  private int panelX;
  private int panelY;
  private int panelW;
  private int panelH;
  private int titleX;
  private int titleY;
  private int lineHeight;
  private int textX;
  private int textY;
  private String titleText;
  private int currentItem;
  private int imageId;
  public static String[] lines;
  private int wrapWidth;
  private int textColor;
  private boolean tipShown;
  boolean dialogBusy;
  private String tipText;
  private int tipX;
  private int tipY;
  private int answerId;
  private int successIndex;
  private int successStage;
  private int failIndex;
  private int failStage;
  private int tipBoxX;
  private int tipBoxY;
  private int tipBoxW;
  private int tipBoxH;
  private int badgeX;
  private int badgeY;
  private int badgeW;
  private int badgeH;
  private int[] digitIcons;
  /**
   * Kept from 0 to 990 in steps of 10, so drawTopBar's three digits always fit. It is saved
   * divided by 10.
   */
  private int energy;
  private boolean overlayShown;
  public boolean needsRedraw;
  private int colorNormal = 14869091;
  private int colorOutline = 0;
  private int colorBlink = 16711632;
  private int colorBlinkOutline = 9536256;
  private int fgColor;
  private int bgColor;
  private int blinkTick;
  private int slideStep;
  private int slideSpeed;
  private int slideX;
  private boolean slideDone;
  private boolean hasIcon;
  private int iconId;
  private int unlockSlot;
  private boolean hasUnlock;
  private boolean[] pendingActions;
  private int hoverLine;
  private int buttonW;
  private int buttonH;
  private int chooseStep;
  private String[] chooseLines;
  private int chooseX;
  private int chooseY;
  private int chooseW;
  private int chooseH;
  private int chooseGap;
  private int listStep;
  private String[] listItems;
  private int stageFlag;
  private int correctRow;
  private int correctNext;
  private int altIndex;
  private int listX;
  private int listY;
  private int itemTextX;
  private int itemY;
  private int maxItemWidth;
  private int itemW;
  private int itemH;
  private int itemPitch;
  private int selectedRow;
  private int rowCount;
  private int textShiftX;
  private boolean[] rowDone;
  private boolean allDone;
  private int slotState;
  private int slotX;
  private int slotY;
  private int slotW;
  private int slotH;
  private int slotTextH;
  private int slotGap;
  private int slotStep;
  private int slotUnit;
  private int slotCellW;
  private int slotCellH;
  private int trayX;
  private int trayY;
  private int trayW;
  private int trayH;
  private int[][] slotSpec;
  private int slotFrom;
  private int slotTo;
  private int slotCountdown;
  private String[] hintLines;
  private String hintTitle;
  private int[] unlockedIds;
  private int cursor;
  private boolean scrollForward;
  private int frameTick;
  private Walker controller;
  private int pendingCell;
  public static PuzzleFile levelCatalog;
  public static Vector levels = new Vector(100);
  public static StageData level;
  public static int levelPieces;
  public static Vector stages = new Vector(100);
  public static TileData stage;
  public static ExtraData stageCatalog;

  static InputStream inputStream = null;

  /**
   * digitIcons maps a digit to its frame in sheet 51: digit 0 uses frame 20 and digits 1 to 9 use
   * frames 11 to 19.
   */
  private GameScreen() {
    this.maxLines = 4;
    this.hoverLine = -1;
    this.buttonW = 36;
    this.buttonH = 46;
    this.pendingActions = new boolean[10];
    this.digitIcons = new int[]{20, 11, 12, 13, 14, 15, 16, 17, 18, 19};
  }

  public final void tick() {
    this.renderer.clearCache();
  }

  public final void setFocus(Sprite sprite) {
    this.focus = sprite;
  }

  public final Sprite getFocus() {
    return this.focus;
  }

  public final int getViewWidth() {
    return this.renderer.getPixelWidth();
  }

  public final int getViewHeight() {
    return this.renderer.getPixelHeight();
  }

  public final GameController getHost() {
    return this.host;
  }

  public final TileMap getRenderer() {
    return this.renderer;
  }

  /**
   * Hands out the shared visibleSprites array itself; the caller must read only the first
   * countOut[0] entries.
   */
  public final Sprite[] collectVisible(int[] countOut) {
    countOut[0] = visibleCount;
    return visibleSprites;
  }

  /**
   * Called each update in modes 0, 1 and 6, so every script listed for the current cell gets its
   * overlap with the focus tested once per frame.
   */
  private final void loadCellSprites() throws IOException {
    if (cellSprites[this.currentCell] != null) {
      for (int i = 0; i < cellSprites[this.currentCell].length; ++i) {
        this.applySpriteData(cellSprites[this.currentCell][i]);
      }

    }
  }

  /**
   * First packs the non-null slots together, and only then updates them. This lets a sprite's
   * update or tick null out a slot without moving entries during the pass.
   */
  private final void collectVisibleSprites() {
    visibleCount = 0;
    int first = 0;

    int i;
    for (i = 0; i < sprites.length; ++i) {
      if (sprites[i] != null) {
        visibleSprites[visibleCount++] = sprites[i];
      }
    }

    for (i = first; i < visibleCount; ++i) {
      if (visibleSprites[i].active) {
        visibleSprites[i].update();
        visibleSprites[i].tick();
      }
    }

  }

  /**
   * syncCells must run after the camera has moved, because it finds the current grid cell from the
   * new camera position.
   */
  private final void updateViewport() {
    Sprite target = this.getFocus();
    com.obvilio.engine.GameScreen viewport;
    (viewport = this.host.getDisplay()).update(target, this.getViewWidth(), this.getViewHeight());
    this.syncCells();
  }

  /**
   * Modes 2, 3 and 5 keep sprites animating but move neither the camera nor the triggers. Modes 0
   * and 1 also accept the keys that open an overlay.
   */
  public final void update() throws IOException {
    switch (mode) {
      case 0:
      case 1:
        this.loadCellSprites();
        this.collectVisibleSprites();
        this.updateViewport();
        this.handleStateKeys();
        break;
      case 2:
      case 3:
      case 5:
        this.collectVisibleSprites();
        break;
      case 6:
        this.loadCellSprites();
        this.collectVisibleSprites();
        this.updateViewport();
        break;
      default:
        return;
    }

  }

  /**
   * Key code 32 opens the clue carousel and key code 64 opens the item page. Keys are reset
   * whatever was read, so a press is not seen again next frame.
   */
  private void handleStateKeys() {
    switch (host.display.pollKey()) {
      case 32:
        mode = 5;
        break;
      case 64:
        mode = 3;
      default:
    }

    host.display.resetKeys();
  }

  /**
   * Draws the tab buttons and reads keys in the same call, so the menu only works while it is
   * being painted.
   */
  private void drawMenu(Graphics g) {
    for (int i = 0; i < this.tabTitles.length; ++i) {
      RenderUtil.fillArea(g, this.menuX, this.menuY + i * (this.menuH + this.menuGap), this.menuW, this.menuH, 0);
      g.setClip(0, 0, 208, 208);
      g.setColor(16767222);
      g.drawRect(this.menuX, this.menuY + i * (this.menuH + this.menuGap), this.menuW, this.menuH);
      if (i != this.menuIndex) {
        RenderUtil.drawOutlinedText(g, this.tabTitles[i], this.menuX + this.menuW / 2, this.menuY + i * (this.menuH + this.menuGap) + (this.menuH - g.getFont().getHeight()) / 2, 0, 15502080, 17);
      } else {
        RenderUtil.drawOutlinedText(g, this.tabTitles[i], this.menuX + this.menuW / 2, this.menuY + i * (this.menuH + this.menuGap) + (this.menuH - g.getFont().getHeight()) / 2, 16733184, 16774752, 17);
      }
    }

    // Key codes 4 and 8 move the highlight, clamped to 0 and the last tab; key code 16 confirms
    // the highlighted tab.
    switch (host.display.pollKey()) {
      case 4:
        --this.menuIndex;
        if (this.menuIndex < 0) {
          this.menuIndex = 0;
        }

        this.host.display.resetKeys();
        break;
      case 8:
        ++this.menuIndex;
        if (this.menuIndex >= this.tabTitles.length) {
          this.menuIndex = this.tabTitles.length - 1;
        }

        this.host.display.resetKeys();
        break;
      case 16:
        this.menuChosen = true;
    }

    if (this.menuChosen) {
      switch (this.menuIndex) {
        case 0:
          mode = 5;
          return;
        case 1:
          mode = 3;
          break;
        default:
          return;
      }

    }
  }

  /**
   * The map is drawn first and the badge last, so the badge stays above every overlay.
   */
  public final void paint(Graphics g) throws Exception {
    this.drawBackdrop(g);
    switch (mode) {
      case 0:
        this.drawSprites(g);
        break;
      case 1:
        this.drawSprites(g);
        this.drawDialog(g);
        break;
      case 2:
        this.drawSprites(g);
        this.drawPuzzle(g);
        break;
      case 3:
        this.drawSprites(g);
        this.drawItemPage(g);
        break;
      case 4:
      default:
        break;
      case 5:
        this.drawSprites(g);
        this.drawScene(g);
        break;
      case 6:
        this.drawSprites(g);
        this.drawPopup(g);
        break;
      case 7:
        this.drawSprites(g);
        this.drawMenu(g);
    }

    this.drawBadge(g);
  }

  private final void drawBackdrop(Graphics g) throws Exception {
    this.renderer.paint(g);
  }

  /**
   * Sorting before drawing paints lower kinds first and, within a kind, sprites higher on screen
   * first. Camera values are scaled by 1024, so shifting right by 10 gives pixels.
   */
  private final void drawSprites(Graphics g) {
    sortSprites(visibleSprites, visibleCount);
    com.obvilio.engine.GameScreen viewport;
    int camX = (viewport = this.host.getDisplay()).cameraX >> 10;
    int camY = viewport.cameraY >> 10;

    for (int i = 0; i < visibleCount; ++i) {
      visibleSprites[i].draw(g, camX, camY);
    }

    this.drawTopBar(g, this.energy);
    this.drawTip(g);
  }

  /**
   * Centres the box on the 208-pixel width: a width of 168 gives x 20.
   */
  private void showPopup(int y, int width, int height) {
    this.popupStep = 0;
    this.popupX = (208 - width) / 2;
    this.popupY = y;
    this.popupW = width;
    this.popupH = height;
    mode = 6;
    // An Npc in talk reads no keys while the popup waits for its answer.
    this.dialogBusy = true;
  }

  /**
   * Step 0 sets a timer of 15. Step 1 shows the saved message while the timer counts down, which
   * takes 16 frames before it reaches step 2. Step 2 shows the question and the sliding answer
   * buttons.
   */
  private void drawPopup(Graphics g) {
    switch (this.popupStep) {
      case 0:
        this.popupTimer = 15;
        ++this.popupStep;
        break;
      case 1:
        this.drawMessage(g, "当前任务已存档");
        if (this.popupTimer-- <= 0) {
          ++this.popupStep;
        }
        break;
      case 2:
        this.drawMessage(g, "是否开启自动寻路");
        this.drawChoice(g, this.popupY, this.popupH, "5键是", "1键否");
    }

    // Keys count only once the buttons have finished sliding in. Key code 16 loads the walker's
    // route before returning to the map; key code 256 returns without a route.
    if (this.slideDone) {
      switch (this.host.display.pollKey()) {
        case 16:
          this.clearMarkedEntries();
          mode = 0;
          this.needsRedraw = false;
          this.dialogBusy = false;
          this.host.display.resetKeys();
          break;
        case 256:
          mode = 0;
          this.needsRedraw = false;
          this.dialogBusy = false;
          this.host.display.resetKeys();
      }

    }
  }

  /**
   * Reloads the record table for the current saveSlots. Each row whose first column equals the
   * current stage gives the walker a path to columns 1 and 2. The row is then set to -1 so it is
   * used only once.
   */
  private void clearMarkedEntries() {
    Walker walker = (Walker) this.getFocus();
    this.host.loadRecordTable(GameController.saveSlots);

    for (int i = 0; i < GameController.slotTable.length; ++i) {
      if (GameController.slotTable[i][0] == GameController.stage) {
        walker.setPath(GameController.slotTable[i][1], GameController.slotTable[i][2]);
        walker.walkState = 10;
        GameController.slotTable[i][0] = -1;
      }
    }

  }

  /**
   * The message is centred at x 104, half of the 208-pixel width, and vertically within the popup
   * box.
   */
  private void drawMessage(Graphics g, String message) {
    g.setClip(0, 0, 208, 208);
    g.setColor(0);
    g.fillRect(this.popupX, this.popupY, this.popupW, this.popupH);
    this.host.drawFrame(g, this.popupX, this.popupY, this.popupW, this.popupH, 0);
    g.setClip(0, 0, 208, 208);
    g.setColor(14474350);
    g.drawString(message, 104, this.popupY + this.popupH / 2 - g.getFont().getHeight() / 2, 17);
  }

  private void setDialog(int x, int y, int width, int height, int timer) {
    this.dialogX = x;
    this.dialogY = y;
    this.dialogW = width;
    this.dialogH = height;
    this.dialogTimer = timer;
  }

  /**
   * Step 0 takes the text from labelTable at pendingCell and sets a 90 by 32 box with a timer of
   * 10. Step 1 draws it for 11 frames, because the timer is tested before it decrements. It then
   * returns to the map and stops the walker.
   */
  private void drawDialog(Graphics g) {
    switch (this.dialogStep) {
      case 0:
        this.dialogText = GameController.labelTable[this.pendingCell];
        this.setDialog(69, 69, 90, 32, 10);
        ++this.dialogStep;
        break;
      case 1:
        g.setClip(0, 0, 208, 208);
        g.setColor(5381641);
        g.fillRect(this.dialogX + 3, this.dialogY + 3, this.dialogW - 6, this.dialogH - 6);
        this.host.drawGoldFrame(g, this.dialogX, this.dialogY, this.dialogW, this.dialogH, 2);
        RenderUtil.drawOutlinedText(g, this.dialogText, this.dialogX + this.dialogW / 2, this.dialogY + (this.dialogH - g.getFont().getHeight()) / 2, 0, 13421670, 17);
        if (this.dialogTimer-- == 0) {
          mode = 0;
          this.dialogText = null;
          this.host.display.resetKeys();
          this.controller = (Walker) this.getFocus();
          this.controller.stop();
        }
    }

  }

  /**
   * A stageTable row holds level id, stage index and page index, in that order.
   */
  public final void enterStage(int index) {
    mode = 2;
    loadedLevel = GameController.stageTable[index][0];
    selectedIndex = GameController.stageTable[index][1];
    selectedStage = GameController.stageTable[index][2];
  }

  /**
   * A negative levelId keeps the loaded level, so jumps inside the same file pass -1.
   */
  public final void enterStageAt(int levelId, int index, int stageIndex) {
    mode = 2;
    if (levelId >= 0) {
      loadedLevel = levelId;
    }

    selectedIndex = index;
    selectedStage = stageIndex;
  }

  /**
   * Subtraction binds tighter than the shift, so the world offset from the camera is converted to
   * pixels. For example, 51200 becomes 50, and with dx 0 tipX is 22. The box is 70 by 22 and
   * starts 10 pixels above tipY.
   */
  public final void showTip(String text, int worldX, int worldY, int dx, int dy) {
    this.tipText = text;
    this.tipX = (worldX - this.host.display.cameraX >> 10) - dx - 28;
    this.tipY = (worldY - this.host.display.cameraY >> 10) - dy;
    this.setTipBox(this.tipX, this.tipY - 10, 70, 22);
  }

  public final void hideTip() {
    this.tipShown = false;
  }

  /**
   * Stores the box and turns the tip on; hideTip turns it off again.
   */
  private void setTipBox(int x, int y, int width, int height) {
    this.tipBoxX = x;
    this.tipBoxY = y;
    this.tipBoxW = width;
    this.tipBoxH = height;
    this.tipShown = true;
  }

  private void drawTip(Graphics g) {
    if (this.tipShown) {
      g.setClip(0, 0, 208, 208);
      g.setColor(5381641);
      g.fillRect(this.tipBoxX + 2, this.tipBoxY + 2, this.tipBoxW - 4, this.tipBoxH - 4);
      drawFrame(g, this.tipBoxX, this.tipBoxY, this.tipBoxW, this.tipBoxH, 3, 0, 0, 208, 208);
      g.setClip(0, 0, 208, 208);
      RenderUtil.drawOutlinedText(g, this.tipText, this.tipBoxX + this.tipBoxW / 2, this.tipBoxY + (this.tipBoxH - g.getFont().getHeight()) / 2, 0, 13421670, 17);
    }
  }

  private void setBadgeBox(int x, int y, int width, int height) {
    this.badgeX = x;
    this.badgeY = y;
    this.badgeW = width;
    this.badgeH = height;
  }

  /**
   * The frame uses corner frame 9 and clips to the badge box itself. Icon frame 10 is centred
   * inside it. resetAll places the box at 0,185 with a size of 17 by 23.
   */
  private void drawBadge(Graphics g) {
    g.setClip(0, 0, 208, 208);
    g.setColor(5381641);
    g.fillRect(this.badgeX + 3, this.badgeY + 3, this.badgeW - 6, this.badgeH - 6);
    drawFrame(g, this.badgeX, this.badgeY, this.badgeW, this.badgeH, 9, this.badgeX, this.badgeY, this.badgeW, this.badgeH);
    CachedSprite sheet;
    int iconW = (sheet = CachedSprite.get(51)).getFrameWidth(10);
    int iconH = sheet.getFrameHeight(10);
    sheet.draw(g, this.badgeX + (this.badgeW - iconW) / 2, this.badgeY + (this.badgeH - iconH) / 2, 10);
  }

  /**
   * Shows three decimal digits of value: 250 gives digits 2, 5 and 0, which are frames 12, 15 and
   * 20. A value of 1000 or more would index past digitIcons, which onKey prevents by capping
   * energy at 990.
   */
  private void drawTopBar(Graphics g, int value) {
    g.setClip(0, 0, 208, 208);
    g.setColor(5381641);
    g.fillRect(136, 3, 64, 17);
    this.drawFrameLite(g, 128, 0, 80, 23, 21);
    CachedSprite sheet;
    (sheet = CachedSprite.get(51)).draw(g, 142, 0 + (23 - sheet.getFrameHeight(22)) / 2, 22);
    sheet.draw(g, 173, 0 + (23 - sheet.getFrameHeight(20)) / 2, this.digitIcons[value / 100]);
    sheet.draw(g, 180, 0 + (23 - sheet.getFrameHeight(20)) / 2, this.digitIcons[value % 100 / 10]);
    sheet.draw(g, 187, 0 + (23 - sheet.getFrameHeight(20)) / 2, this.digitIcons[value % 100 % 10]);
  }

  /**
   * A '+' adds 10, capped at 990. A '-' subtracts 10; if the result falls below 0, energy is
   * clamped to 0 and the host moves to state 8. Either way a feedback sprite is spawned, using
   * frame 0 for a gain and 1 for a loss.
   */
  private void onKey(char op) {
    switch (op) {
      case '+':
        this.energy += 10;
        if (this.energy >= 990) {
          this.energy = 990;
        }

        this.shiftEnergy(0);
        break;
      case '-':
        this.energy -= 10;
        if (this.energy < 0) {
          this.energy = 0;
          this.host.setState(8);
        }

        this.shiftEnergy(1);
      }

  }

  /**
   * Spawns a dynamic sprite of type 18. Its offset of 106496 and 141312 from the camera equals 104
   * and 138 pixels times 1024. The sprite plays its frame once and does not loop.
   */
  private void shiftEnergy(int frame) {
    Sprite effect;
    (effect = this.spawnSprite(18, -1)).posX = this.host.display.cameraX + 106496;
    effect.posY = this.host.display.cameraY + 141312;
    effect.looping = false;
    effect.setFrame(frame);
  }

  /**
   * subState runs the puzzle. 0 opens the level and sizes the panel to maxLines rows plus 20
   * pixels. 1 loads the page text for selectedStage. 2 types it out. 3 shows a choice list, and 4
   * shows the clue carousel for an answer.
   */
  private void drawPuzzle(Graphics g) throws IOException {
    this.drawBackground(g);
    switch (this.subState) {
      case 0:
        this.loadPuzzle();
        this.layoutPanel(0, 0, 208, g.getFont().getHeight() * this.maxLines + 20, g.getFont());
        this.drawPanelBackground(g);
        ++this.subState;
        break;
      case 1:
        this.loadLevelText(g.getFont());
        this.drawPanelBackground(g);
        this.drawTitle(g);
        ++this.subState;
        break;
      case 2:
        this.drawPanelBackground(g);
        this.drawTitle(g);
        if (this.drawTextPage(g, lines)) {
          // passFlag is set when the counter button ends a page. In that case the same page index
          // stays, and the jump below takes over.
          if (!this.passFlag) {
            ++selectedStage;
          }

          // After the last page, a non-negative level.height chains to another index and page.
          // Otherwise the game returns to the map, unless the stage is hidden or locked, or a
          // failed answer needs to replay the saved point.
          if (selectedStage >= this.pageCount) {
            if (level.height >= 0) {
              selectedIndex = level.height;
              selectedStage = level.moves;
            } else {
              if (!stage.isHidden() && !stage.isLocked()) {
                mode = 0;
              }

              if (this.retryFlag) {
                this.enterStageAt(-1, this.savedIndex, this.savedStage);
                mode = 2;
                this.retryFlag = false;
              }
            }

            // applyPending must run before commitStage, because pending action 0 sets
            // unlockPending, and commitStage acts on that flag.
            this.subState = 0;
            this.clearBackgroundFlag();
            this.applyPending();
            this.commitStage();
          } else {
            this.subState = 1;
          }

          // A hidden stage turns into a choice list read from another index of the same level
          // file. Its stage fields give the correct row, the index to go to on success, and an
          // alternative index.
          if (stage.isHidden()) {
            this.subState = 3;
            this.correctRow = stage.getTop();
            this.correctNext = stage.getRight();
            this.stageFlag = stage.getLeft();
            this.altIndex = stage.getBottom();
            this.loadPuzzleAt(loadedLevel, this.stageFlag, 0, 10, this.panelY + this.panelH);
          }

          // A locked stage, or a counter press, leads to the clue carousel. The current index and
          // page are saved first, so a wrong answer can return to them.
          if (this.passFlag || stage.isLocked()) {
            this.host.display.resetKeys();
            this.savedIndex = selectedIndex;
            this.savedStage = selectedStage;
            this.passFlag = false;
            this.subState = 4;
          }
        }

        this.drawUnlockEffect(g);
        break;
      case 3:
        this.drawPanelBackground(g);
        if (this.titleText != "-1") {
          RenderUtil.drawOutlinedText(g, this.titleText, this.titleX, this.titleY, 0, 8315776, 33);
        }

        int first = lines.length - lines.length % this.maxLines;

        for (int i = first; i < lines.length; ++i) {
          RenderUtil.drawOutlinedText(g, lines[i], this.textX, this.textY + (i - lines.length + lines.length % this.maxLines) * this.lineHeight, 0, this.textColor, 20);
        }

        this.drawTitle(g);

        this.drawList(g);
        break;
      case 4:
        this.drawPanelBackground(g);
        if (this.titleText != "-1") {
          RenderUtil.drawOutlinedText(g, this.titleText, this.titleX, this.titleY, 0, 8315776, 33);
        }

        // Redraws the last page as in the list state, this time under the carousel.
        first = lines.length - lines.length % this.maxLines;

        for (int i = first; i < lines.length; ++i) {
          RenderUtil.drawOutlinedText(g, lines[i], this.textX, this.textY + (i - lines.length + lines.length % this.maxLines) * this.lineHeight, 0, this.textColor, 20);
        }

        this.drawTitle(g);

        this.drawScene(g);
    }

  }

  /**
   * Loads sheet 51 on first use. Each 5-tick cycle draws the cursor 3 pixels lower on ticks 0 and
   * 1, which makes it bob.
   */
  public final void drawCursor(Graphics g, int x, int y) {
    try {
      if (CachedSprite.get(51) == null) {
        CachedSprite.load(51, 2);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    ++this.frameTick;
    if (this.frameTick % 5 >= 2) {
      CachedSprite.get(51).draw(g, x, y, 5);

    } else {
      CachedSprite.get(51).draw(g, x, y + 3, 5);

    }
  }

  /**
   * Pending action 1 sets overlayShown, which blacks out the whole screen behind the panel until
   * the page sequence ends.
   */
  private void drawBackground(Graphics g) {
    if (this.overlayShown) {
      RenderUtil.fillArea(g, 0, 0, 208, 208, 0);

    }
  }

  private void clearBackgroundFlag() {
    if (this.overlayShown) {
      this.overlayShown = false;
    }
  }

  /**
   * Runs only after action 0 has advanced saveSlots. It writes progress, solved flags, energy / 10
   * and sprite state, then commits. needsRedraw, set only when the commit is written, makes
   * leaving the item page show the save popup.
   */
  private void commitStage() {
    if (this.unlockPending) {
      // The stage table is reloaded for the new saveSlots before mode 3 opens the item page, which
      // reads entryNames at that same slot.
      GameController.loadStageTable(GameController.saveSlots);
      mode = 3;
      this.host.saveStore.writeData(4, 1, GameController.saveSlots);
      this.host.saveStore.setFlags(PuzzleCatalog.solved);
      // resetAll reads this value back and multiplies it by 10.
      this.host.saveStore.writeData(3, 1, this.energy / 10);
      SpriteManager manager;
      (manager = SpriteManager.getInstance()).saveAll(this, this.host);
      this.host.saveStore.save();
      if (this.host.writeSaveData()) {
        this.needsRedraw = true;
      }
      this.unlockPending = false;
    }
  }

  /**
   * Puts the button colours back to the normal pair and restarts the blink cycle.
   */
  private void resetBlink() {
    this.blinkTick = 0;
    this.fgColor = this.colorNormal;
    this.bgColor = this.colorOutline;
  }

  /**
   * A 12-tick cycle. Ticks 1 to 6 and tick 12 use the blink pair, and ticks 7 to 11 use the normal
   * pair, after which the counter wraps to 0.
   */
  private void stepBlink() {
    ++this.blinkTick;
    if (this.blinkTick % 12 > 6) {
      this.fgColor = this.colorNormal;
      this.bgColor = this.colorOutline;
    } else {
      this.fgColor = this.colorBlink;
      this.bgColor = this.colorBlinkOutline;
    }

    if (this.blinkTick >= 12) {
      this.blinkTick = 0;
    }

  }

  /**
   * Step 0 spends one frame resetting. Each later frame grows both buttons by 5 pixels from
   * opposite edges until they reach 69, which takes 14 frames. slideDone is then set, and callers
   * wait for it before reading the answer keys. Callers reset slideStep to replay the slide.
   */
  private void drawChoice(Graphics g, int top, int height, String left, String right) {
    switch (this.slideStep) {
      case 0:
        this.slideSpeed = 5;
        this.slideX = 0;
        this.resetBlink();
        this.slideDone = false;
        ++this.slideStep;
        break;
      case 1:
        this.slideX += this.slideSpeed;
        if (this.slideX >= 69) {
          this.slideX = 69;
          this.slideDone = true;
        }

        drawFrame(g, -5, top + height + 30, this.slideX + 5, 26, 3, 0, 0, 208, 208);
        g.setColor(5381641);
        g.fillRect(0, top + height + 30 + 3, this.slideX - 3, 20);
        RenderUtil.drawOutlinedText(g, left, this.slideX - 5, top + height + 30 + (26 - g.getFont().getHeight()) / 2, this.bgColor, this.fgColor, 24);
        drawFrame(g, 208 - this.slideX, top + height + 30, this.slideX + 5, 26, 3, 0, 0, 208, 208);
        g.setColor(5381641);
        g.fillRect(208 - this.slideX + 3, top + height + 30 + 3, this.slideX - 3, 20);
        RenderUtil.drawOutlinedText(g, right, 208 - this.slideX + 3 + 5, top + height + 30 + (26 - g.getFont().getHeight()) / 2, this.bgColor, this.fgColor, 20);
        this.stepBlink();
      default:
    }
  }

  /**
   * The 30 by 30 frame at 89,89 is centred on the 208 by 208 screen. iconId is set by action code
   * 2 in loadLevelText.
   */
  public final void drawUnlockEffect(Graphics g) {
    if (this.hasIcon) {
      drawFrame(g, 89, 89, 30, 30, 3, 89, 89, 30, 30);

      try {
        if (CachedSprite.get(33) == null) {
          CachedSprite.load(33, 2);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }

      try {
        CachedSprite.get(33).draw(g, 92, 92, this.iconId);
      } catch (Exception e) {
        e.printStackTrace();
      }

    }
  }

  /**
   * The file is reopened only when the level id changed. selectedIndex then picks a StageData,
   * whose width is the value compared with StageData.counter to mark a counter stage.
   */
  public final void loadPuzzle() throws IOException {
    if (levelCatalog == null || loadedLevel != loadedLevelKey) {
      if (levelCatalog != null) {
        levelCatalog = null;
      }

      levelCatalog = PuzzleFile.open("/res/j" + loadedLevel + ".xaz");
      loadedLevelKey = loadedLevel;
      levels = levelCatalog.getLevels();
    }

    level = (StageData) levels.elementAt(selectedIndex);
    levelPieces = level.width;
    stages = level.getTiles();
    stageCatalog = level.getExtra();
    this.pageCount = stageCatalog.pageCount;
  }

  public final void unloadPuzzle() {
    if (levelCatalog != null) {
      levelCatalog = null;
      level = null;
      stage = null;
      stageCatalog = null;
    }
  }

  /**
   * The title button is centred at x 42, and body text starts at x 79, to its right. The title
   * text sits 10 pixels above the panel's bottom.
   */
  public final void layoutPanel(int x, int y, int width, int height, Font font) {
    this.panelY = y;
    this.panelX = x;
    this.panelW = width;
    this.panelH = height;
    this.titleX = 42;
    this.titleY = this.panelY + this.panelH - 10;
    this.textX = 79;
    this.lineHeight = font.getHeight();
    this.textY = this.panelY + 10;
  }

  /**
   * When the page's entry index is valid, the title and image come from the controller tables at
   * that index, and the image sheet is loaded if it is not cached yet.
   */
  public final void loadLevelText(Font font) {
    stage = (TileData) stages.elementAt(selectedStage);
    int entry;
    if ((entry = stageCatalog.entryIndexes[selectedStage]) >= 0 && entry < GameController.textLines.length) {
      this.currentItem = entry;
      this.titleText = GameController.textLines[entry];
      this.imageId = GameController.valueTable[entry];

      try {
        if (CachedSprite.get(this.imageId) == null) {
          CachedSprite.load(this.imageId, 2);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }

      this.titleX = 42;
      this.textX = 79;
      this.wrapWidth = 118;
    }

    // text between two '$' marks replaces the title, the rest is the body
    String text = stageCatalog.texts[selectedStage];
    int length = text.length();
    int start = 0;
    int unused = 0;
    int i = 0;

    while (i < length) {
      if (text.charAt(i) == '$') {
        ++i;
        text.charAt(i);
        start = i + 1;
      }

      if (++i >= length) {
        text = text.substring(start, i);
        break;
      }

      if (text.charAt(i) == '$') {
        this.titleText = text.substring(start, i);
        font.substringWidth(this.titleText, 0, this.titleText.length());
        this.titleX = 37;
      }
    }

    // Each new page starts with one revealed row and at the top of the text.
    lines = this.wrapText(text, font, wrapWidth);
    this.visibleLines = 1;
    this.scrollTop = 0;
    // Actions are read as pairs of opcode and argument. 1 marks a clue solved, 2 shows an icon, 3
    // queues a pending action, and 0 and 4 skip their argument. For example, {1,5,3,0} marks clue
    // 5 solved and queues action 0.
    int[] actions = stageCatalog.actions[selectedStage];
    this.hasIcon = false;

    for (int j = 0; j < actions.length; ++j) {
      switch (actions[j]) {
        case 0:
          ++j;
          break;
        case 1:
          ++j;
          textTable.markSolved(actions[j]);
          break;
        case 2:
          ++j;
          this.hasIcon = true;
          this.iconId = actions[j];
          break;
        case 3:
          ++j;
          this.hasUnlock = true;
          this.unlockSlot = actions[j];
          break;
        case 4:
          ++j;
      }
    }

    // The queued slot is only recorded here; applyPending runs it when the page sequence ends.
    if (this.hasUnlock) {
      this.pendingActions[this.unlockSlot] = true;
      this.hasUnlock = false;
    }

    // Counter and locked stages carry the expected clue id and two jump targets, one for a right
    // answer and one for a wrong one, which handleSlotKeys uses.
    if (levelPieces == StageData.counter || stage.isLocked()) {
      this.answerId = stage.getX();
      this.successIndex = stage.getY();
      this.successStage = stage.getTileWidth();
      this.failIndex = stage.getTileHeight();
      this.failStage = stage.getAngle();
    }

    if (levelPieces == StageData.counter) {
      this.textColor = 16719360;
    } else {
      this.textColor = 16764031;
    }

  }

  /**
   * Each set slot runs once and is then cleared. 0 advances saveSlots and arms commitStage, 1
   * blacks out the background, 2 removes the sprite for the current item, and 3 moves the host to
   * state 21.
   */
  private void applyPending() {
    for (int i = 0; i < this.pendingActions.length; ++i) {
      if (this.pendingActions[i]) {
        switch (i) {
          case 0:
            ++GameController.saveSlots;
            this.unlockPending = true;
            break;
          case 1:
            this.overlayShown = true;
            break;
          case 2:
            this.removeSpriteOfType(this.currentItem);
            break;
          case 3:
            this.host.setState(21);
        }

        this.pendingActions[i] = false;
      }
    }

  }

  /**
   * Finds the first sprite whose state index equals type. An Npc without a path is sent to follow
   * the focus at 20480, which is 20 times 1024, instead of being removed. Otherwise the sprite is
   * dropped for good.
   */
  private void removeSpriteOfType(int type) {
    int found = -1;

    int i;
    for (i = 0; i < sprites.length; ++i) {
      if (sprites[i] != null && sprites[i].getStateIndex() == type) {
        found = i;
        break;
      }
    }

    if (found <= 0) {
      return;
    }

    Npc npc;
    if (!(npc = (Npc) sprites[found]).hasPath()) {
      npc.followPath(this.focus, 20480);
      return;
    }

    this.dropSprite(found);
    --visibleCount;
  }

  /**
   * Reveals text a character at a time. Rows above the reveal row are drawn whole, and the reveal
   * row grows by one call of nextChar each frame. Returns true only when the reader leaves the
   * last page.
   */
  public final boolean drawTextPage(Graphics g, String[] text) {
    if (this.titleText != "-1") {
      RenderUtil.drawOutlinedText(g, this.titleText, this.titleX, this.titleY, 0, 8315776, 33);
    }

    for (int line = this.scrollTop; line < this.scrollTop + this.maxLines && line < text.length; ++line) {
      if (line < this.scrollTop + this.visibleLines - 1) {
        RenderUtil.drawOutlinedText(g, text[line], this.textX, this.textY + (line - this.scrollTop) * this.lineHeight, 0, this.textColor, 20);
      }

      if (line == this.scrollTop + this.visibleLines - 1) {
        RenderUtil.drawOutlinedText(g, RenderUtil.nextChar(text[line]), this.textX, this.textY + (line - this.scrollTop) * this.lineHeight, 0, this.textColor, 20);

      }

      // When a row finishes, the next row starts revealing, up to maxLines rows. hoverLine records
      // the last finished row.
      if (RenderUtil.textFinished()) {
        this.hoverLine = line;
        ++this.visibleLines;
        if (this.visibleLines > this.maxLines) {
          this.visibleLines = this.maxLines;
        } else {
          RenderUtil.resetTextReader();
        }
      }
    }

    com.obvilio.engine.GameScreen display;
    int key = (display = this.host.display).pollKey();
    // Input is ignored until the last line has finished, or until a full page has finished
    // revealing.
    if (this.hoverLine < text.length - 1 && (this.visibleLines != this.maxLines || !RenderUtil.textFinished())) {
      return false;
    } else {
      this.drawCursor(g, this.panelX + this.panelW - 20, this.panelY + this.panelH - 20);

      if (levelPieces == StageData.counter && this.scrollTop + this.maxLines >= text.length) {
        this.drawChoice(g, this.panelY, this.panelH, "5键继续", "3键反驳");
      }

      // Key code 16 turns the page. With 6 lines and 4 per page, scrollTop goes from 0 to 4 and
      // then to 8. Because 8 is past the end, it is put back to 4 and the call returns true.
      if (key == 16) {
        display.resetKeys();
        this.hoverLine = -1;
        this.scrollTop += this.maxLines;
        RenderUtil.resetTextReader();
        this.visibleLines = 1;
        if (this.scrollTop >= text.length) {
          this.scrollTop -= this.maxLines;
          this.slideStep = 0;
          return true;
        }
      }

      // On a counter stage, key code 1024 on the last page, once the buttons have slid in, ends
      // the text with passFlag set.
      if (levelPieces == StageData.counter && key == 1024 && this.slideDone) {
        display.resetKeys();
        if (this.scrollTop + this.maxLines >= text.length) {
          this.passFlag = true;
          this.slideStep = 0;
          return true;
        }
      }

      return false;
    }
  }

  /**
   * Returns null for null text. An empty string gives one empty row. The array is first sized from
   * the total width divided by the available width, plus one.
   */
  public final String[] wrapText(String text, Font font, int width) {
    if (text == null) {
      return null;
    } else {
      int avail = width - GameController.charWidth;
      int length = text.length();
      int totalWidth;
      String[] rows = new String[(totalWidth = font.substringWidth(text, 0, length)) / avail + 1];
      int count = 0;
      int start = 0;
      int end = 0;

      // each row grows until it reaches the available width
      while (end <= length) {
        int rowWidth;
        do {
          rowWidth = font.substringWidth(text, start, end - start);
          ++end;
        } while (rowWidth < avail && end <= length);

        rows[count] = text.substring(start, end - 1);
        start = end - 1;
        ++count;
      }

      // The array is trimmed so callers can use its length as the row count.
      if (count < rows.length) {
        String[] trimmed = new String[count];

        for (int i = 0; i < count; ++i) {
          trimmed[i] = rows[i];
        }

        rows = trimmed;
      }

      return rows;
    }
  }

  public final void drawPanelBackground(Graphics g) {
    g.setClip(0, 0, 208, 208);
    g.setColor(5381641);
    g.fillRect(this.panelX, this.panelY, this.panelW, this.panelH);
    this.host.drawFrame(g, this.panelX, this.panelY, this.panelW, this.panelH, 0);
  }

  public final void drawTitle(Graphics g) {
    this.drawTitleBox(g);
  }

  /**
   * The 36 by 46 button is centred on titleX at y 10, and frame 0 of the imageId sheet is drawn 3
   * pixels inside it. loadLevelText must have set imageId and loaded that sheet first.
   */
  public final void drawTitleBox(Graphics g) {
    g.setClip(0, 0, 208, 208);
    g.setColor(49);
    g.fillRect(this.titleX - this.buttonW / 2, 10, this.buttonW, this.buttonH);
    drawFrame(g, this.titleX - this.buttonW / 2, 10, this.buttonW, this.buttonH, 1, 0, 0, 208, 208);
    CachedSprite.get(this.imageId).draw(g, this.titleX - this.buttonW / 2 + 3, 13, 0);
    g.setClip(0, 0, 208, 208);
  }

  /**
   * Corners come from sheet 51. The bottom ones are the same frame with bit 30 set, and the right
   * ones have bit 31 set. Each side's corners are drawn only when that side's x lies inside the
   * clip range. Each edge is three lines: black, a colour chosen by frame, then black.
   */
  public static final void drawFrame(Graphics g, int x, int y, int width, int height, int frame, int clipX, int clipY, int clipW, int clipH) {
    try {
      if (CachedSprite.get(51) == null) {
        CachedSprite.load(51, 2);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    CachedSprite sheet;
    int cornerW = (sheet = CachedSprite.get(51)).getFrameWidth(frame);
    int cornerH = sheet.getFrameHeight(frame);
    g.setClip(clipX, clipY, clipW, clipH);
    if (x >= clipX && x <= clipX + clipW) {
      sheet.draw(g, x, y, frame);
      sheet.draw(g, x, y + height, frame | 1073741824);
    }

    if (x + width >= clipX && x + width <= clipX + clipW) {
      sheet.draw(g, x + width, y, frame | Integer.MIN_VALUE);
      sheet.draw(g, x + width, y + height, frame | Integer.MIN_VALUE | 1073741824);
    }

    int unused = 0;
    int lineColor;
    switch (frame) {
      case 1:
        lineColor = 3128320;
        break;
      default:
        lineColor = 14463757;
    }

    g.setClip(clipX, clipY, clipW, clipH);
    g.setColor(0);
    g.drawLine(x + cornerW, y, x + width - cornerW, y);
    g.drawLine(x + cornerW, y + 2, x + width - cornerW, y + 2);
    g.setColor(lineColor);
    g.drawLine(x + cornerW, y + 1, x + width - cornerW, y + 1);
    g.setColor(0);
    g.drawLine(x + cornerW, y + height - 1, x + width - cornerW, y + height - 1);
    g.drawLine(x + cornerW, y + height - 1 - 2, x + width - cornerW, y + height - 1 - 2);
    g.setColor(lineColor);
    g.drawLine(x + cornerW, y + height - 1 - 1, x + width - cornerW, y + height - 1 - 1);
    g.setColor(0);
    g.drawLine(x, y + cornerH, x, y + height - cornerH);
    g.drawLine(x + 2, y + cornerH, x + 2, y + height - cornerH);
    g.setColor(lineColor);
    g.drawLine(x + 1, y + cornerH, x + 1, y + height - cornerH);
    g.setColor(0);
    g.drawLine(x + width - 1, y + cornerH, x + width - 1, y + height - cornerH);
    g.drawLine(x + width - 1 - 2, y + cornerH, x + width - 1 - 2, y + height - cornerH);
    g.setColor(lineColor);
    g.drawLine(x + width - 1 - 1, y + cornerH, x + width - 1 - 1, y + height - cornerH);
  }

  /**
   * Draws only the top corners and the top and bottom edges. The clip is narrowed to the box after
   * the corners are drawn and stays set on return.
   */
  public final void drawFrameLite(Graphics g, int x, int y, int width, int height, int frame) {
    try {
      if (CachedSprite.get(51) == null) {
        CachedSprite.load(51, 2);

      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    CachedSprite sheet;
    int cornerW = (sheet = CachedSprite.get(51)).getFrameWidth(frame);
    sheet.draw(g, x, y, frame);
    sheet.draw(g, x + width, y, frame | Integer.MIN_VALUE);
    g.setClip(x, y, width, height);
    g.setColor(0);
    g.drawLine(x + cornerW, y, x + width - cornerW, y);
    g.drawLine(x + cornerW, y + 2, x + width - cornerW, y + 2);
    g.setColor(13421568);
    g.drawLine(x + cornerW, y + 1, x + width - cornerW, y + 1);
    g.setColor(0);
    g.drawLine(x + cornerW, y + height - 1, x + width - cornerW, y + height - 1);
    g.drawLine(x + cornerW, y + height - 1 - 2, x + width - cornerW, y + height - 1 - 2);
    g.setColor(13421568);
    g.drawLine(x + cornerW, y + height - 1 - 1, x + width - cornerW, y + height - 1 - 1);
  }

  /**
   * Makes a box symmetric on the 208 by 208 screen: x 20 and y 30 give 168 by 138, with 10 pixels
   * taken off the height for the button row below.
   */
  private void setGrid(int x, int y, int gap) {
    this.chooseX = x;
    this.chooseY = y;
    this.chooseW = 208 - this.chooseX * 2;
    this.chooseH = 208 - this.chooseY * 2 - 10;
    this.chooseGap = gap;
  }

  /**
   * Step 0 wraps the entry text for the current saveSlots to 148 pixels. Step 1 draws it with a
   * blinking back button.
   */
  private void drawItemPage(Graphics g) {
    switch (this.chooseStep) {
      case 0:
        this.chooseLines = this.wrapText(GameController.entryNames[GameController.saveSlots], g.getFont(), 148);
        this.resetBlink();
        this.setGrid(20, 30, 26);
        ++this.chooseStep;
        break;
      case 1:
        g.setClip(0, 0, 208, 208);
        g.setColor(5381641);
        g.fillRect(this.chooseX + 3, this.chooseY + 3, this.chooseW - 6, this.chooseH - 6);
        this.host.drawGoldFrame(g, this.chooseX, this.chooseY, this.chooseW, this.chooseH, 2);

        for (int i = 0; i < this.chooseLines.length; ++i) {
          RenderUtil.drawOutlinedText(g, this.chooseLines[i], this.chooseX + 10, this.chooseY + 10 + i * 20, 0, 13421670, 20);

        }

        g.setClip(0, 0, 208, 208);
        g.setColor(5381641);
        g.fillRect(106, this.chooseH + this.chooseY + 2, this.chooseW / 2 - 4, this.chooseGap - 4);
        drawFrame(g, 104, this.chooseH + this.chooseY, this.chooseW / 2, this.chooseGap, 3, 0, 0, 208, 208);
        RenderUtil.drawOutlinedText(g, "#键返回", 104 + this.chooseW / 4, this.chooseH + this.chooseY + 3 + (20 - g.getFont().getHeight()) / 2, this.fgColor, this.bgColor, 17);
        this.stepBlink();
    }

    // Key code 64 leaves the page. If commitStage wrote a save, the save popup opens; otherwise
    // the game returns to the map. chooseStep is reset, so the next visit wraps the text again.
    switch (host.display.pollKey()) {
      case 64:
        if (this.needsRedraw) {
          this.showPopup(40, 168, 50);
        } else {
          mode = 0;
        }

        this.chooseLines = null;
        this.chooseStep = 0;
        this.host.display.resetKeys();
      default:
    }
  }

  /**
   * Like loadPuzzle, but the level index and tile are passed in. The list items are the texts of
   * that index. drawPuzzle uses it to pull a hidden stage's choices from another index of the same
   * file.
   */
  public final void loadPuzzleAt(int levelId, int levelIndex, int tileIndex, int x, int y) {
    if (levelCatalog == null || levelId != loadedLevelKey) {
      if (levelCatalog != null) {
        levelCatalog = null;
      }

      levelCatalog = PuzzleFile.open("/res/j" + levelId + ".xaz");
      loadedLevelKey = levelId;
      levels = levelCatalog.getLevels();
    }

    level = (StageData) levels.elementAt(levelIndex);
    stages = level.getTiles();
    stage = (TileData) stages.elementAt(tileIndex);
    this.listItems = level.getExtra().texts;
    this.setListRange(x, y);
  }

  /**
   * Restarts the list at its first row; drawList re-measures item widths on the next draw.
   */
  private void setListRange(int x, int y) {
    this.listX = x;
    this.listY = y;
    this.maxItemWidth = 0;
    this.itemY = this.listY;
    this.selectedRow = 0;
    this.listStep = 0;
    this.rowCount = this.listItems.length;
  }

  /**
   * Step 0 sizes every row to the widest item plus 20 pixels, and to the font height plus 6 with a
   * pitch 5 larger. Step 1 draws the rows, moving the selected one 20 pixels in instead of 10.
   */
  private void drawList(Graphics g) {
    switch (this.listStep) {
      case 0:
        for (int i = 0; i < this.listItems.length; ++i) {
          int itemWidth = g.getFont().substringWidth(this.listItems[i], 0, this.listItems[i].length());
          if (this.maxItemWidth < itemWidth) {
            this.maxItemWidth = itemWidth;
          }
        }

        this.itemW = this.maxItemWidth + 20;
        this.itemH = g.getFont().getHeight() + 6;
        this.itemPitch = this.itemH + 5;
        ++this.listStep;
        break;
      case 1:
        g.setClip(0, 0, 208, 208);

        for (int i = 0; i < this.rowCount; ++i) {
          this.textShiftX = (this.itemW - this.maxItemWidth) / 2;
          this.itemTextX = this.listX + this.textShiftX;
          this.itemY = this.listY + i * this.itemPitch;
          if (i == this.selectedRow) {
            g.setColor(5939488);
            g.fillRect(this.listX + 20 + 2, this.itemY + 2, this.itemW - 4, this.itemH);
            drawFrame(g, this.listX + 20, this.itemY, this.itemW, this.itemH + 4, 3, 0, 0, 208, 208);
            RenderUtil.drawOutlinedText(g, this.listItems[i], this.itemTextX + 20, this.itemY + 4, 16769824, 16711680, 0);

          } else {
            g.setColor(5381641);
            g.fillRect(this.listX + 10 + 2, this.itemY + 2, this.itemW - 4, this.itemH);
            drawFrame(g, this.listX + 10, this.itemY, this.itemW, this.itemH + 4, 3, 0, 0, 208, 208);
            RenderUtil.drawOutlinedText(g, this.listItems[i], this.itemTextX + 10, this.itemY + 4, 271616, 16769824, 0);
          }
        }

        this.handleListKeys();
    }

  }

  /**
   * Key codes 4 and 8 move the selection, clamped between 0 and rowCount-1. Key code 16 confirms
   * it.
   */
  private void handleListKeys() {
    int key;
    if ((key = host.display.pollKey()) == 4) {
      --this.selectedRow;
      if (this.selectedRow < 0) {
        this.selectedRow = 0;
      }
    }

    if (key == 8) {
      ++this.selectedRow;
      if (this.selectedRow >= this.rowCount) {
        this.selectedRow = this.rowCount - 1;
      }
    }

    if (key == 16) {
      if (this.rowDone != null) {
        if (!this.allDone) {
          TileData row = (TileData) stages.elementAt(this.selectedRow);
          selectedIndex = row.getType();
        }

        this.rowDone[this.selectedRow] = true;

        for (int i = 0; i < this.rowDone.length; ++i) {
          this.allDone = this.rowDone[i];
          if (!this.allDone) {
            break;
          }
        }
      }

      // From mode 4, confirming only returns to the map, with no scoring.
      if (mode == 4) {
        mode = 0;
        return;
      }

      // The correct row gains energy and jumps to correctNext. A wrong row jumps to altIndex at a
      // cost only when altIndex is not negative; otherwise selectedIndex stays. Either way the
      // puzzle restarts from page 0 with subState 0.
      if (this.selectedRow == this.correctRow) {
        this.onKey('+');
        selectedIndex = this.correctNext;
      } else if (this.altIndex >= 0) {
        selectedIndex = this.altIndex;
        this.onKey('-');
      }

      selectedStage = 0;
      this.listStep = 0;
      this.subState = 0;
    }

  }

  /**
   * State 0 lays out the board and fills the cells. State 1 shows it idle with arrows. State 2
   * animates a slide for slotStep frames, then recentres the cells and moves the cursor one step.
   * Keys are read every frame.
   */
  public final void drawScene(Graphics g) {
    switch (this.slotState) {
      case 0:
        this.layoutSlots(30, 26, g.getFont());
        this.resetBlink();
        ++this.slotState;
        break;
      case 1:
        this.drawFrameBoard(g);
        this.drawSlots(g);
        this.drawCounter(g);
        break;
      case 2:
        --this.slotCountdown;
        this.drawFrameBoard(g);
        this.drawSlots(g);
        if (this.slotCountdown == 0) {
          this.slotState = 1;
          this.resetSlots();
          // After a forward slide, the item that sat just left of the centre becomes the centre,
          // so the cursor moves down by one.
          if (this.scrollForward) {
            this.cursor = this.wrapIndex(this.cursor - 1);
            this.loadSlotText(g.getFont());
          } else {
            this.cursor = this.wrapIndex(this.cursor + 1);
            this.loadSlotText(g.getFont());
          }
        }
    }

    this.handleSlotKeys();
  }

  /**
   * The select button appears only in puzzle mode. The exit button appears in mode 5, or in the
   * puzzle when the stage is not locked, the same cases in which handleSlotKeys accepts key code
   * 32.
   */
  public final void drawFrameBoard(Graphics g) {
    g.setClip(0, 0, 208, 208);
    g.setColor(5381641);
    g.fillRect(this.slotX + 2, this.slotY + 2, this.slotW - 4, this.slotH - 4);
    g.setColor(0);
    g.fillRect(this.trayX + 2, this.trayY + 2, this.trayW - 4, this.trayH - 4);
    if (mode == 2) {
      g.setColor(5381641);
      g.fillRect(this.slotX + 2, this.slotY + this.slotH + 2, 104 - this.slotX - 4, 22);
      drawFrame(g, this.slotX, this.slotY + this.slotH, 104 - this.slotX, 26, 3, 0, 0, 208, 208);
      RenderUtil.drawOutlinedText(g, "5键选择", 52 + this.slotX / 2, this.slotY + this.slotH + 3 + (20 - this.slotTextH) / 2, this.bgColor, this.fgColor, 17);

    }

    if (mode == 5 || mode == 2 && !stage.isLocked()) {
      g.setColor(5381641);
      g.fillRect(106, this.slotY + this.slotH + 2, 104 - this.slotX - 4, 22);
      drawFrame(g, 104, this.slotY + this.slotH, 104 - this.slotX, 26, 3, 0, 0, 208, 208);
      RenderUtil.drawOutlinedText(g, "*键退出", 104 + this.slotW / 4, this.slotY + this.slotH + 3 + (20 - this.slotTextH) / 2, this.bgColor, this.fgColor, 17);

    }

    this.stepBlink();
  }

  /**
   * Cells form an arch: the centre cell 2 is highest, cells 1 and 3 sit slotStep lower, and cells
   * 0 and 4 sit twice that. During a slide each cell moves slotUnit by 1 per elapsed tick. Over
   * slotStep ticks that adds up to exactly one cell plus one gap sideways and one row step
   * vertically.
   */
  private void drawSlots(Graphics g) {
    int cellY = 0;
    int line = 0;

    for (int i = this.slotFrom; i < this.slotTo; ++i) {
      int cellX = this.slotX + 5 + this.slotGap * i + this.slotCellW * (i - 1) + this.slotSpec[i][0] * (this.slotStep - this.slotCountdown);
      if (i == 2) {
        cellY = this.slotY + 6 + 3 + this.slotTextH + this.slotSpec[i][1] * (this.slotStep - this.slotCountdown);
        drawFrame(g, cellX, cellY, this.slotCellW, this.slotCellH, 3, this.slotX, this.slotY, this.slotW, this.slotH);
      } else if (i % 2 != 0) {
        cellY = this.slotY + 6 + 3 + this.slotTextH + this.slotSpec[i][1] * (this.slotStep - this.slotCountdown) + this.slotStep;
        drawFrame(g, cellX, cellY, this.slotCellW, this.slotCellH, 3, this.slotX, this.slotY, this.slotW, this.slotH);
      } else if (i % 2 == 0) {
        cellY = this.slotY + 6 + 3 + this.slotTextH + this.slotSpec[i][1] * (this.slotStep - this.slotCountdown) + this.slotStep * 2;

        drawFrame(g, cellX, cellY, this.slotCellW, this.slotCellH, 3, this.slotX, this.slotY, this.slotW, this.slotH);
      }

      // A negative id shows the empty label; otherwise the clue's icon frame comes from textTable.
      if (this.slotSpec[i][2] < 0) {
        RenderUtil.drawOutlinedText(g, "空", cellX + this.slotCellW / 2, cellY + 3 + (24 - this.slotTextH) / 2, 0, 13421670, 17);
      } else {
        CachedSprite.get(33).drawFrame(g, cellX + 3, cellY + 3, textTable.getId(this.slotSpec[i][2]), this.slotX, this.slotW);
      }

      // The dimming buffer covers every cell except the centre one while the board is idle.
      if (i != 2 || this.slotState != 1) {
        RenderUtil.drawBufferB(g, 0, this.slotCellW, cellX + 3, cellY + 3, this.slotCellW - 6, this.slotCellH - 6, true);
      }
    }

    this.host.drawGoldFrame(g, this.slotX, this.slotY, this.slotW, this.slotH, 2);
    drawFrame(g, this.trayX, this.trayY, this.trayW, this.trayH, 3, 0, 0, 208, 208);
    if (this.slotState == 1) {
      if (this.hintTitle != null) {
        RenderUtil.drawOutlinedText(g, this.hintTitle, 104, this.slotY + 6, 8912896, 16769824, 17);
      }

      if (this.hintLines != null) {
        for (line = 0; line < this.hintLines.length; ++line) {
          RenderUtil.drawOutlinedText(g, this.hintLines[line], this.trayX + 5, this.trayY + 5 + line * (this.slotTextH + 1), 8912896, 16769824, 20);
        }

      }
    }
  }

  /**
   * Motions: 0 is at rest, 1 moves right and down, 2 left and up, 3 right and up, and 4 left and
   * down. dx is in slotUnit pixels and dy in single pixels per tick.
   */
  private void setSlotMode(int motion, int slot) {
    switch (motion) {
      case 0:
        this.slotSpec[slot][0] = 0;
        this.slotSpec[slot][1] = 0;
        break;
      case 1:
        this.slotSpec[slot][0] = this.slotUnit;
        this.slotSpec[slot][1] = 1;
        break;
      case 2:
        this.slotSpec[slot][0] = -this.slotUnit;
        this.slotSpec[slot][1] = -1;
        break;
      case 3:
        this.slotSpec[slot][0] = this.slotUnit;
        this.slotSpec[slot][1] = -1;
        break;
      case 4:
        this.slotSpec[slot][0] = -this.slotUnit;
        this.slotSpec[slot][1] = 1;
    }

  }

  /**
   * Cells 0 and 1 rise and cells 2 and 3 fall as they move right, each one ending in the next
   * cell's spot along the arch. Cells 0 to 3 are drawn.
   */
  public final void slideForward() {
    this.setSlotMode(3, 0);
    this.setSlotMode(3, 1);
    this.setSlotMode(1, 2);
    this.setSlotMode(1, 3);
    this.slotFrom = 0;
    this.slotTo = this.slotSpec.length - 1;
    this.slotCountdown = this.slotStep;
    this.scrollForward = true;
  }

  /**
   * The mirror of slideForward: cells 1 and 2 drop as they move left, and cells 3 and 4 rise.
   * Cells 1 to 4 are drawn.
   */
  public final void slideBack() {
    this.setSlotMode(4, 1);
    this.setSlotMode(4, 2);
    this.setSlotMode(2, 3);
    this.setSlotMode(2, 4);
    this.slotFrom = 1;
    this.slotTo = this.slotSpec.length;
    this.slotCountdown = this.slotStep;
    this.scrollForward = false;
  }

  /**
   * Only the three resting cells, 1 to 3, are drawn.
   */
  public final void resetSlots() {
    this.setSlotMode(0, 1);
    this.setSlotMode(0, 2);
    this.setSlotMode(0, 3);
    this.slotFrom = 1;
    this.slotTo = this.slotSpec.length - 1;
  }

  /**
   * Both arrows wobble by 3 pixels on the same 5-tick cycle as drawCursor. The right arrow is
   * frame 6 with bit 31 set, which is the value -2147483642.
   */
  public final void drawCounter(Graphics g) {
    try {
      if (CachedSprite.get(51) == null) {
        CachedSprite.load(51, 2);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    ++this.frameTick;
    if (this.frameTick % 5 >= 2) {
      CachedSprite.get(51).draw(g, this.slotX + 30, this.slotY + 10, 6);
    } else {
      CachedSprite.get(51).draw(g, this.slotX + 33, this.slotY + 10, 6);
    }

    if (this.frameTick % 5 >= 2) {
      CachedSprite.get(51).draw(g, this.slotX + this.slotW - 30, this.slotY + 10, -2147483642);

    } else {
      CachedSprite.get(51).draw(g, this.slotX + this.slotW - 33, this.slotY + 10, -2147483642);

    }
  }

  /**
   * Key codes 1 and 2 start a slide only while the board is idle, so a slide in progress can't be
   * doubled.
   */
  public final void handleSlotKeys() {
    switch (host.display.pollKey()) {
      case 1:
        if (this.slotState == 1) {
          this.slideForward();
          this.slotState = 2;
        }
        break;
      case 2:
        if (this.slotState == 1) {
          this.slideBack();
          this.slotState = 2;
        }
        break;
      // In the puzzle, the centred clue is correct only when it is a real id, equals answerId and
      // is solved. A right answer gains energy and jumps to the success point. A wrong one costs
      // energy, jumps to the fail point and sets retryFlag, so drawPuzzle replays the saved page
      // afterwards.
      case 16:
        if (mode == 2) {
          int picked;
          if ((picked = this.unlockedIds[this.wrapIndex(this.cursor)]) != -1 && picked == this.answerId && PuzzleCatalog.solved[picked]) {
            this.enterStageAt(-1, this.successIndex, this.successStage);
            this.onKey('+');
          } else {
            this.enterStageAt(-1, this.failIndex, this.failStage);
            this.onKey('-');
            this.retryFlag = true;
          }

          this.slotState = 0;
          this.subState = 0;
        }
        break;
      // Key code 32 closes the carousel opened from the map. In an unlocked puzzle it goes back to
      // the text page instead.
      case 32:
        if (mode == 5) {
          mode = 0;
          this.slotState = 0;
        }

        if (mode == 2 && !stage.isLocked()) {
          this.slotState = 0;
          this.subState = 2;
        }
    }

    this.host.display.resetKeys();
  }

  /**
   * The five cells show the ids from cursor-2 to cursor+2 with wrap-around. The centre id's name
   * becomes the title, and its description is wrapped to the tray width minus 10.
   */
  private void loadSlotText(Font font) {
    this.slotSpec[0][2] = this.unlockedIds[this.wrapIndex(this.cursor - 2)];
    this.slotSpec[1][2] = this.unlockedIds[this.wrapIndex(this.cursor - 1)];
    this.slotSpec[2][2] = this.unlockedIds[this.wrapIndex(this.cursor)];
    this.slotSpec[3][2] = this.unlockedIds[this.wrapIndex(this.cursor + 1)];
    this.slotSpec[4][2] = this.unlockedIds[this.wrapIndex(this.cursor + 2)];
    if (this.slotSpec[2][2] >= 0) {
      this.hintTitle = textTable.getName(this.slotSpec[2][2]);
      this.hintLines = this.wrapText(textTable.getTitle(this.slotSpec[2][2]), font, this.trayW - 10);
    } else {
      this.hintTitle = null;
      this.hintLines = null;
    }
  }

  /**
   * Wraps only once, so it is valid for indexes from -length up to 2*length-1. This is enough for
   * the offsets of up to 2 used here, since collectUnlocked keeps at least 5 entries.
   */
  private int wrapIndex(int index) {
    if (index < 0) {
      return this.unlockedIds.length + index;
    } else {
      return index >= this.unlockedIds.length ? index - this.unlockedIds.length : index;
    }
  }

  /**
   * Pads to at least 5 entries with -1: solved ids {2,7} become {2,7,-1,-1,-1}. This fills the
   * five visible cells and keeps wrapIndex in range.
   */
  private void collectUnlocked() {
    int i;
    if (this.listSolvedIds().length < 5) {
      this.unlockedIds = new int[5];
    } else {
      this.unlockedIds = new int[this.listSolvedIds().length];
    }

    for (i = 0; i < this.unlockedIds.length; ++i) {
      this.unlockedIds[i] = -1;
    }

    for (i = 0; i < this.listSolvedIds().length; ++i) {
      this.unlockedIds[i] = this.listSolvedIds()[i];
    }

    this.cursor = 0;
  }

  /**
   * Returns the solved ids in ascending order, in an array sized exactly to their count.
   */
  private int[] listSolvedIds() {
    int[] found = new int[PuzzleCatalog.solved.length];
    int count = 0;

    int i;
    for (i = 0; i < PuzzleCatalog.solved.length; ++i) {
      if (PuzzleCatalog.solved[i]) {
        found[count] = i;
        ++count;
      }
    }

    int[] result = new int[count];

    for (i = 0; i < count; ++i) {
      result[i] = found[i];
    }

    return result;
  }

  /**
   * Starting from x 30, slotW is 148 and the gap is 12, so a cell plus gap is 42, which 10 doesn't
   * divide. The loop widens the board 16 times to slotX 14, slotW 180 and gap 20. That gives 50
   * and a slotUnit of 5.
   */
  public final void layoutSlots(int x, int y, Font font) {
    this.slotX = x;
    this.slotY = y;
    this.slotW = 208 - x * 2;
    this.slotH = 208 - y * 2 - 10;
    this.slotTextH = font.getHeight();
    this.slotStep = this.slotCellW = this.slotCellH = 30;
    this.slotGap = (this.slotW - 10 - this.slotCellW * 3) / 4;

    // widen the board until a cell plus its gap divides evenly into animation steps
    for (this.slotStep = 10; (this.slotCellW + this.slotGap) % this.slotStep != 0; this.slotGap = (this.slotW - 10 - this.slotCellW * 3) / 4) {
      --this.slotX;
      this.slotW += 2;
    }

    this.slotUnit = (this.slotCellW + this.slotGap) / this.slotStep;

    this.trayX = this.slotX + 5 + this.slotGap;
    // The tray starts 5 pixels below the lower edge of cells 1 and 3, which sit slotStep under the
    // centre row.
    this.trayY = this.slotY + 6 + 3 + this.slotTextH + this.slotCellH + this.slotStep + 5;
    this.trayW = this.slotW - (this.slotGap + 5) * 2;
    this.trayH = this.slotY + this.slotH - this.trayY - 5;


    // Each of the five cells holds dx, dy and the clue id shown in it.
    this.slotSpec = new int[5][3];
    RenderUtil.fillBufferB(7224320, 50);
    this.resetSlots();

    try {
      if (CachedSprite.get(33) == null) {
        CachedSprite.load(33, 2);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    this.collectUnlocked();
    this.loadSlotText(font);

  }

  /**
   * Puts the map back into its starting state. It deactivates every pooled sprite, clears the
   * disable and trigger flags, then spawns the fixed sprites and those of the camera's cell.
   * Energy and solved flags are restored from the save store unless this is a new game.
   */
  public final void resetAll() {
    int i;
    for (i = 0; i < spritePools.length; ++i) {
      for (int j = 0; spritePools[i] != null && j < spritePools[i].length; ++j) {
        spritePools[i][j].active = false;
      }
    }

    for (i = 0; i < spriteDisabled.length; ++i) {
      spriteDisabled[i] = false;
    }

    for (i = 0; i < activeFlags.length; ++i) {
      activeFlags[i] = false;
    }

    for (i = 0; i < sprites.length; ++i) {
      sprites[i] = null;
    }

    for (i = 0; i < visibleSprites.length; ++i) {
      visibleSprites[i] = null;
    }

    SpriteManager manager = SpriteManager.getInstance();

    // When the host is closing, every entry of hintBytes is spawned. Otherwise the saved sprite
    // states are restored first and spawning starts at entry 1.
    if (this.host.closing) {
      for (i = 0; i < hintBytes.length; ++i) {
        this.spawnSprite(-1, hintBytes[i]);
      }

      this.host.closing = false;
    } else {
      manager.restoreAll(this, this.host);

      for (i = 1; i < hintBytes.length; ++i) {
        this.spawnSprite(-1, hintBytes[i]);
      }
    }

    com.obvilio.engine.GameScreen viewport;
    (viewport = this.host.getDisplay()).init(this.focus, this.getViewWidth(), this.getViewHeight());
    int camX = viewport.cameraX >> 10;
    int camY = viewport.cameraY >> 10;
    this.renderer.setOffset(camX, camY);
    this.renderer.clearCache();
    // Cells are numbered by row, from the camera pixel. With 104-pixel cells on a 416-pixel-wide
    // map, camera 150,120 is row 1 of 4 columns, column 1, so cell 5.
    int cell = camY / this.cellHeight * (this.renderer.getPixelWidth() / this.cellWidth) + camX / this.cellWidth;
    this.currentCell = cell;

    for (int j = 0; cellSpriteIds[cell] != null && j < cellSpriteIds[cell].length; ++j) {
      this.spawnSprite(-1, cellSpriteIds[cell][j]);

    }

    mode = 0;
    // A saveSlots of 0 or less starts energy at 100 and saves it right away; otherwise the stored
    // tenth is scaled back up.
    if (GameController.saveSlots <= 0) {
      this.energy = 100;
      this.host.saveStore.writeData(3, 1, this.energy / 10);
      this.host.saveStore.save();
    } else {
      this.energy = this.host.saveStore.readInt(3, 1) * 10;
      PuzzleCatalog.solved = this.host.saveStore.getFlags();
    }

    this.setBadgeBox(0, 185, 17, 23);
    Walker walker = (Walker) this.getFocus();

    // The same route pickup as clearMarkedEntries, but without reloading the record table first.
    for (i = 0; i < GameController.slotTable.length; ++i) {
      if (GameController.slotTable[i][0] == GameController.stage) {
        walker.setPath(GameController.slotTable[i][1], GameController.slotTable[i][2]);
        walker.walkState = 10;
        GameController.slotTable[i][0] = -1;
      }
    }

  }

  /**
   * Moves the map offset with the camera on every call, and changes the live sprite set only when
   * the camera enters another cell.
   */
  public final void syncCells() {
    com.obvilio.engine.GameScreen viewport;
    int camX = (viewport = this.host.getDisplay()).cameraX >> 10;
    int camY = viewport.cameraY >> 10;
    this.renderer.setOffset(camX, camY);
    int cell;
    if ((cell = camY / this.cellHeight * (this.renderer.getPixelWidth() / this.cellWidth) + camX / this.cellWidth) != this.currentCell) {
      int oldPos = 0;
      int newPos = 0;
      int pending = 0;

      // both id lists are sorted: detach sprites only in the old cell, queue those only in the new one
      while (cellSpriteIds[this.currentCell] != null && cellSpriteIds[cell] != null && oldPos < cellSpriteIds[this.currentCell].length && newPos < cellSpriteIds[cell].length) {
        byte oldId = cellSpriteIds[this.currentCell][oldPos];
        byte newId = cellSpriteIds[cell][newPos];
        if (oldId < newId) {
          if (sprites[oldId] != null) {
            sprites[oldId].detach();
          }

          ++oldPos;
          continue;
        }

        if (oldId > newId) {
          pendingIds[pending++] = cellSpriteIds[cell][newPos++];
          continue;
        }

        ++oldPos;
        ++newPos;
      }

      // Ids left over in the old list belong to no shared entry, so they are all detached.
      for (; cellSpriteIds[this.currentCell] != null && oldPos < cellSpriteIds[this.currentCell].length; ++oldPos) {
        if (sprites[cellSpriteIds[this.currentCell][oldPos]] != null) {
          sprites[cellSpriteIds[this.currentCell][oldPos]].detach();
        }
      }

      for (; cellSpriteIds[cell] != null && newPos < cellSpriteIds[cell].length; ++newPos) {
        if (cellSpriteIds[cell][newPos] != 0) {
          pendingIds[pending++] = cellSpriteIds[cell][newPos];
        }
      }

      // Spawning runs only after every detach for this change has been done.
      for (int i = 0; i < pending; ++i) {
        this.spawnSprite(-1, pendingIds[i]);
      }

      this.currentCell = cell;
    }
  }

  /**
   * The rectangle is read from bytes 14 to 21. A script fires once when the focus first overlaps
   * it, and readControl may re-arm it once the focus leaves.
   */
  private final void applySpriteData(byte id) throws IOException {
    int left = ResourceLoader.bytesToInt(scriptData[id], 14, 2);
    int top = ResourceLoader.bytesToInt(scriptData[id], 16, 2);
    int width = ResourceLoader.bytesToInt(scriptData[id], 18, 2);
    int height = ResourceLoader.bytesToInt(scriptData[id], 20, 2);
    Sprite target;
    if ((target = this.getFocus()).intersects(left, top, left + width, top + height)) {
      if (!activeFlags[id]) {
        this.activateSprite(id);

      }
    } else if (activeFlags[id]) {
      this.readControl(id);

    }

    int unused = 0;
  }

  /**
   * A negative type is looked up from the sprite's record. The first inactive pool entry is used,
   * and null is returned when the pool is exhausted. A negative id takes the first free dynamic
   * slot from spriteCount on; otherwise the map slot for id is filled, unless that id is disabled.
   */
  public final Sprite spawnSprite(int type, int id) {
    Sprite template = null;
    if (type < 0) {
      type = spriteTypes[id][0];
    }

    int i;
    for (i = 0; i < spritePools[type].length && (template = spritePools[type][i]).active; ++i) {
    }

    if (i < spritePools[type].length) {
      if (id < 0) {
        for (int slot = spriteCount; slot < sprites.length; ++slot) {
          if (sprites[slot] == null) {
            sprites[slot] = template.attach(this, slot);
            sprites[slot].reset();
            return template;
          }
        }

        return null;
      }

      if (!spriteDisabled[id]) {
        sprites[id] = template.attach(this, id);
        sprites[id].load(spriteTypes[id]);
        return template;
      }
    }

    return null;
  }

  /**
   * Frees the slot and marks the sprite inactive so its pool entry can be reused; the id can still
   * be spawned again.
   */
  public final void releaseSprite(int id) {
    if (sprites[id] == null) {
      return;
    }
    sprites[id].active = false;
    sprites[id] = null;
  }

  /**
   * Unlike releaseSprite, this also marks the id disabled so spawnSprite won't bring it back,
   * unless the sprite is dynamic.
   */
  public final void dropSprite(int id) {
    if (sprites[id] == null) {
      return;
    }
    sprites[id].active = false;
    if (!sprites[id].isDynamic()) {
      spriteDisabled[id] = true;
    }

    sprites[id] = null;
  }

  /**
   * Kinds 1 and 2 re-arm the trigger when the focus leaves, so they can fire again on the next
   * entry. Other kinds stay armed until resetAll clears activeFlags.
   */
  public final void readControl(int id) {
    int kind;
    switch (kind = ResourceLoader.bytesToInt(scriptData[id], 0, 1)) {
      case 1:
        activeFlags[id] = false;
      case 2:
        activeFlags[id] = false;
    }

  }

  /**
   * The flag is set before dispatch, so a script whose action keeps the focus inside the rectangle
   * will not fire again next frame.
   */
  public final void activateSprite(int id) throws IOException {
    int kind = ResourceLoader.bytesToInt(scriptData[id], 0, 1);
    activeFlags[id] = true;
    switch (kind) {
      case 0:
        this.applyWarp(id);
        break;
      case 1:
        this.applyGatedWarp(id);
        break;
      case 2:
        this.applyFacingLabel(id);
        break;
      case 3:
        this.applyStageTrigger(id);
        break;
      case 4:
        this.applyProgressWarp(id);
    }

  }

  /**
   * Byte 22 is the next stage. A positive byte 23 sets a destination of bytes 23 and 24 times 16,
   * so 3 and 5 give 48,80. controller must already be set, through setController or an earlier
   * dialog or gate.
   */
  private void applyWarp(int id) {
    this.host.nextStage = scriptData[id][22];

    this.host.setState(17);
    if (scriptData[id][23] > 0) {
      offsetX = scriptData[id][23] * 16;
      offsetY = scriptData[id][24] * 16;
      this.controller.setDestination(offsetX, offsetY);
    }

  }

  public final void setController(Walker walker) {
    this.controller = walker;
  }

  /**
   * While saveSlots is below byte 22, the gate opens the puzzle named by bytes 23 to 25 and halts
   * the walker in walk state 9. Otherwise it warps like applyWarp, using bytes 26 to 28.
   */
  private void applyGatedWarp(int id) {
    if (GameController.saveSlots < scriptData[id][22]) {
      this.enterStageAt(scriptData[id][23], scriptData[id][24], scriptData[id][25]);
      this.controller = (Walker) this.getFocus();
      this.controller.stop();
      this.controller.walkState = 9;
    } else {
      this.host.nextStage = scriptData[id][26];
      this.host.setState(17);

      if (scriptData[id][27] > 0) {
        offsetX = scriptData[id][27] * 16;
        offsetY = scriptData[id][28] * 16;
        this.controller.setDestination(offsetX, offsetY);
      }
    }

  }

  /**
   * Byte 22 picks the required facing: 0 needs a negative direction and 1 a positive one. Byte 23
   * indexes labelTable for the dialog, and dialogStep is reset so the text loads again.
   */
  private void applyFacingLabel(int id) {
    switch (scriptData[id][22]) {
      case 0:
        if (this.getFocus().direction < 0) {
          this.pendingCell = scriptData[id][23];
          mode = 1;
          this.dialogStep = 0;

        }
        break;
      case 1:
        if (this.getFocus().direction > 0) {
          this.pendingCell = scriptData[id][23];
          mode = 1;
          this.dialogStep = 0;
        }
    }

  }

  /**
   * Fires only when saveSlots exactly equals byte 22, so it opens its puzzle at one point of
   * progress.
   */
  private void applyStageTrigger(int id) {
    if (GameController.saveSlots == scriptData[id][22]) {
      this.enterStageAt(scriptData[id][23], scriptData[id][24], scriptData[id][25]);

    }
  }

  /**
   * Byte 22 is compared with saveSlots: below uses stage byte 23, equal uses byte 24 and above
   * uses byte 25. One of the three always applies, and the destination comes from bytes 26 and 27
   * as in applyWarp.
   */
  private void applyProgressWarp(int id) {
    if (GameController.saveSlots < scriptData[id][22]) {
      this.host.nextStage = scriptData[id][23];
    }

    if (GameController.saveSlots == scriptData[id][22]) {
      this.host.nextStage = scriptData[id][24];
    }

    if (GameController.saveSlots > scriptData[id][22]) {
      this.host.nextStage = scriptData[id][25];
    }

    this.host.setState(17);
    if (scriptData[id][26] > 0) {
      offsetX = scriptData[id][26] * 16;
      offsetY = scriptData[id][27] * 16;
      this.controller.setDestination(offsetX, offsetY);
    }

  }

  /**
   * A selection sort over the first count entries, ordered by sortsBefore; equal entries may
   * change places.
   */
  private final void sortSprites(Sprite[] list, int count) {
    for (int j = 0; j < count - 1; ++j) {
      int best = j;

      for (int k = j + 1; k < count; ++k) {
        if (this.sortsBefore(list[k], list[best])) {
          best = k;
        }
      }

      if (j != best) {
        Sprite swap = list[j];
        list[j] = list[best];
        list[best] = swap;
      }
    }

  }

  /**
   * Orders by kind, then by posY ascending. A null on either side never sorts first.
   */
  private boolean sortsBefore(Sprite first, Sprite second) {
    if (first != null && second != null) {
      if (first.getKind() < second.getKind()) {
        return true;
      } else if (first.getKind() > second.getKind()) {
        return false;
      } else if (first.posY < second.posY) {
        return true;
      } else {
        return false;
      }
    } else {
      return false;
    }
  }

  /**
   * Sprite states are saved before the slots are cleared, so resetAll can restore them. Pools for
   * types whose SpriteSheet flag 1 is set are kept, and all other pools are dropped.
   */
  public final void releaseAll() {
    this.renderer.release();
    this.renderer = null;
    SpriteManager manager;
    (manager = SpriteManager.getInstance()).saveAll(this, this.host);

    int i;
    for (i = 0; i < sprites.length; ++i) {
      sprites[i] = null;
    }

    sprites = null;

    for (i = 0; i < visibleSprites.length; ++i) {
      visibleSprites[i] = null;
    }

    visibleSprites = null;

    for (i = 0; i < spritePools.length; ++i) {
      if (!SpriteSheet.hasFlag(i, 1) && spritePools[i] != null) {
        for (int j = 0; j < spritePools[i].length; ++j) {
          spritePools[i][j] = null;
        }

        spritePools[i] = null;
      }
    }

    for (i = 0; i < cellSprites.length; ++i) {
      cellSprites[i] = null;
    }

    cellSprites = null;

    for (i = 0; i < cellSpriteIds.length; ++i) {
      cellSpriteIds[i] = null;
    }

    cellSpriteIds = null;

    for (i = 0; i < spriteTypes.length; ++i) {
      spriteTypes[i] = null;
    }

    spriteTypes = null;

    for (i = 0; i < scriptData.length; ++i) {
      scriptData[i] = null;
    }

    // Frees sheets 19 to 35 and sheet 51, the sheet the overlay frames and digits come from;
    // drawFrame and drawCursor load it again when needed.
    for (i = 19; i <= 35; ++i) {
      CachedSprite.free(i);
    }

    CachedSprite.free(51);
    scriptData = null;
    activeFlags = null;
    spriteDisabled = null;
    hintBytes = null;
    this.unloadPuzzle();
    System.gc();
  }

  /**
   * Builds a type's pool only once; a later call with another count leaves the existing pool as it
   * is.
   */
  private static void loadSpriteCategory(int type, int count) {
    if (spritePools[type] == null) {
      spritePools[type] = new Sprite[count];

      for (int j = 0; j < count; ++j) {
        spritePools[type][j] = Sprite.create(type, SpriteSheet.getCached(type));
      }

    }
  }

  /**
   * Called with phases 0, 1, 2, 3 in turn; phase 3 returns true to end the sequence. Phase 1 needs
   * the sheets loaded in phase 0.
   */
  public static final boolean initPhase(int phase) throws IOException, InterruptedException {
    switch (phase) {
      case 0:
        SpriteSheet.load(0, 1);
        SpriteSheet.load(18, 1);
        SpriteSheet.load(31, 1);
        SpriteSheet.load(37, 1);
        SpriteSheet.load(53, 1);
        break;
      case 1:
        loadSpriteCategory(0, 1);
        loadSpriteCategory(18, 2);
        break;
      case 2:
        if (textTable == null) {
          textTable = new PuzzleCatalog();
        }
        break;
      case 3:
        return true;
    }

    return false;
  }

  /**
   * Phases must run from 0 to 12 in order, because phases 1 to 6 read one stream in sequence. The
   * stream is opened in phase 1 and closed in phase 6, and phase 12 returns true.
   */
  public static final boolean loadPhase(GameController controller, int entry, int phase) throws IOException, InterruptedException {
    switch (phase) {
      case 0:
        instance = new GameScreen();
        instance.renderer = new TileMap(208, 208);
        instance.host = controller;
        break;
      case 1: {
        byte extraByte = 0;
        int unused = 0;
        inputStream = ResourceLoader.openEntryStream("/res/s.bin", entry);
        instance.cellWidth = ResourceLoader.readShort(inputStream);
        instance.cellHeight = ResourceLoader.readShort(inputStream);
        int format;
        // Format 2 carries two extra header bytes, of which the second goes to the renderer.
        if ((format = inputStream.read()) == 2) {
          ResourceLoader.readByte(inputStream);
          extraByte = ResourceLoader.readByte(inputStream);
        }

        ResourceLoader.readByte(inputStream);
        byte mapByte = ResourceLoader.readByte(inputStream);
        instance.renderer.load(mapByte, extraByte, format);
        break;
      }
      case 2:
        // Each entry is a type byte followed by two bytes whose sum is the pool size: bytes 5, 2,
        // 3 give type 5 with 5 sprites.
        stageCount = inputStream.read();

        for (int i = 0; i < stageCount; ++i) {
          stageSpecs[i][0] = ResourceLoader.readByte(inputStream);
          byte base = ResourceLoader.readByte(inputStream);
          stageSpecs[i][1] = ResourceLoader.readByte(inputStream) + base;

        }
        break;
      case 3: {
        byte scriptCount;
        scriptData = new byte[scriptCount = ResourceLoader.readByte(inputStream)][];
        activeFlags = new boolean[scriptCount];
        for (int i = 0; i < scriptCount; ++i) {
          // The stored length byte leaves out the 22-byte header, so 22 is added back.
          int size = ResourceLoader.readByte(inputStream);
          size += 22;
          scriptData[i] = new byte[size];
          new java.io.DataInputStream(inputStream).readFully(scriptData[i]);
        }
        break;
      }
      case 4:
        spriteCount = inputStream.read();
        // 20 slots beyond the map sprites are kept for dynamic sprites from spawnSprite.
        sprites = new Sprite[spriteCount + 20];

        visibleSprites = new Sprite[spriteCount + 20];
        spriteTypes = new byte[spriteCount][];
        spriteDisabled = new boolean[spriteCount];

        for (int i = 0; i < spriteCount; ++i) {
          // The stored length byte leaves out a 7-byte header, so 7 is added back.
          int size = ResourceLoader.readByte(inputStream);
          size += 7;
          spriteTypes[i] = new byte[size];
          new java.io.DataInputStream(inputStream).readFully(spriteTypes[i]);

        }
        break;
      case 5:
        // One entry per grid cell: rows times columns, using the same cell sizes as syncCells. A
        // zero length leaves the cell null.
        instance.cellCount = instance.renderer.getPixelHeight() / instance.cellHeight
                * (instance.renderer.getPixelWidth() / instance.cellWidth);
        cellSprites = new byte[instance.cellCount][];

        for (int i = 0; i < instance.cellCount; ++i) {
          byte size;
          if ((size = ResourceLoader.readByte(inputStream)) > 0) {
            cellSprites[i] = new byte[size];
            new java.io.DataInputStream(inputStream).readFully(cellSprites[i]);

          }
        }
        break;
      case 6:
        hintLength = ResourceLoader.readByte(inputStream);
        hintBytes = new byte[hintLength];
        new java.io.DataInputStream(inputStream).readFully(hintBytes);
        cellSpriteIds = new byte[instance.cellCount][];

        for (int i = 0; i < instance.cellCount; ++i) {
          int size;
          if ((size = inputStream.read()) > 0) {
            cellSpriteIds[i] = new byte[size];
            new java.io.DataInputStream(inputStream).readFully(cellSpriteIds[i]);
          }
        }

        inputStream.close();
        break;
      case 7:
        // Phases 7 to 12 each load up to ten spec entries, covering all 56 rows of stageSpecs.
        for (int i = 0; i < 10; ++i) {
          if (i < stageCount) {
            SpriteSheet.load(stageSpecs[i][0], 2);
            loadSpriteCategory(stageSpecs[i][0], stageSpecs[i][1]);
          }
        }
        break;
      case 8:
        for (int i = 10; i < 20; ++i) {
          if (i < stageCount) {
            SpriteSheet.load(stageSpecs[i][0], 2);
            loadSpriteCategory(stageSpecs[i][0], stageSpecs[i][1]);
          }
        }
        break;
      case 9:
        for (int i = 20; i < 30; ++i) {
          if (i < stageCount) {
            SpriteSheet.load(stageSpecs[i][0], 2);
            loadSpriteCategory(stageSpecs[i][0], stageSpecs[i][1]);
          }
        }
        break;
      case 10:
        for (int i = 30; i < 40; ++i) {
          if (i < stageCount) {
            SpriteSheet.load(stageSpecs[i][0], 2);
            loadSpriteCategory(stageSpecs[i][0], stageSpecs[i][1]);
          }
        }
        break;
      case 11:
        for (int i = 40; i < 50; ++i) {
          if (i < stageCount) {
            SpriteSheet.load(stageSpecs[i][0], 2);
            loadSpriteCategory(stageSpecs[i][0], stageSpecs[i][1]);
          }
        }
        break;
      case 12:
        for (int i = 50; i < 56; ++i) {
          if (i < stageCount) {
            SpriteSheet.load(stageSpecs[i][0], 2);
            loadSpriteCategory(stageSpecs[i][0], stageSpecs[i][1]);
          }
        }
        return true;
    }

    return false;
  }

}
