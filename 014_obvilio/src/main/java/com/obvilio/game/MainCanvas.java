/*
 * Singleton MIDP canvas that routes painting, key input, play time and per-level saved values for
 * the game. create() builds the instance together with the GameScreen and BattleScene, and the map
 * scene is assigned later, while updateLoading runs. paint() switches on state: 0 GameScreen, 1
 * map scene, 2 battle, 3 ScreenManager, 4 trade list, 5 error text and 6 pause screen; an
 * exception moves it to 5. Key presses are mapped to codes held in keyState, where 16 means no
 * key, and the is*Pressed queries compare against that value. switchState, saveState and
 * restoreState keep the earlier state so screens can be left and returned to.
 */
package com.obvilio.game;

import com.obvilio.db.GameDatabase;
import com.obvilio.engine.GameMIDlet;
import com.obvilio.other.EquipShopList;
import com.obvilio.other.ItemShopList;
import com.obvilio.other.ItemSource;
import com.obvilio.other.PetShopList;
import com.obvilio.other.ScreenManager;
import com.obvilio.other.ShopItemList;
import com.obvilio.other.SkillShopList;
import com.obvilio.other.TradeListScreen;
import com.obvilio.util.GraphicsUtil;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MainCanvas extends Canvas {
  public static int pendingKey = -1;

  public static int pendingAction = -1;

  /**
   * Map scene; null until updateLoading substate 1 assigns it, so the methods that use it need a
   * finished load first.
   */
  private static com.obvilio.game.GameScene scene;

  private static com.obvilio.game.GameScreen gameLogic;

  private static com.obvilio.game.BattleScene battle;

  /**
   * Screen drawn in state 3; clearScene sets it back to null.
   */
  private static com.obvilio.other.ScreenManager currentScene;

  private static com.obvilio.other.TradeListScreen overlay;

  private static com.obvilio.game.MainCanvas instance;

  public static int touchState = 0;

  /**
   * Per-level values keyed by scene.currentLevel, each level holding an IntPairTable; see
   * saveValue and hasValue.
   */
  public static ObjectTable sessionData;

  private static int[] keyMap = {0, 1, 2, 3, 4, 5, 6, 7, 8};

  /**
   * Graphics from the latest paint call, kept so code outside paint, such as SceneBase.runScript,
   * can use it; null before the first paint.
   */
  private static Graphics currentGraphics;

  public GameMIDlet midlet;

  /**
   * Selects the paint branch; 5 is set by handleError and 6 by saveState.
   */
  public int state;

  /**
   * State to return to from the pause screen; lastState instead records the state before the most
   * recent switch.
   */
  public int previousState;

  public int lastState;

  /**
   * Step of updateLoading: 0 release, 1 load, 2 wait for the progress bar.
   */
  public int subState;

  public int progressMax;

  public int progressValue;

  public int fontHeight;

  public int indentWidth;

  /**
   * While set, every map-scene paint calls handleCommand(8) through checkRepaint.
   */
  public boolean repaintRequested;

  private Font font;

  /**
   * True while paint runs; volatile so another thread calling isNotPainting sees the change.
   */
  private volatile boolean painting;
  private boolean started;
  private boolean paused;

  private int frameCount;
  /**
   * 16 stands for no key; keyPressed overwrites it, and keyReleased, clearKeyState and switchState
   * set it back to 16.
   */
  private int keyState = 16;

  private String[] textLines;


  /**
   * startTimeSec and elapsedSec count play time in whole seconds, taken from
   * GameCanvas.currentTime divided by 1000.
   */
  private long startTimeSec;

  private long elapsedSec;

  private int sceneId;


  private String errorText;


  private String titleText;

  private int barLeft;
  private int barWidth;
  private int barY;
  private int progressTick;

  private MainCanvas(GameMIDlet midlet) {
    this.setFullScreenMode(true);
    this.midlet = midlet;
    this.painting = false;
    this.started = false;
    this.paused = false;
    this.font = GraphicsUtil.font;
    this.fontHeight = this.font.getHeight();
    // Width of one character plus 2 pixels, used as the left-margin unit in drawProgressScreen.
    this.indentWidth = this.font.substringWidth("\u725b", 0, 1) + 2;
    this.initSession();
    System.out.println("This is a Nokia!");
    System.out.println("This is a Nokia7610!");
  }

  public static final MainCanvas create(GameMIDlet midlet) {
    // create must run before getInstance, getGameLogic or getBattle return anything but null.
    instance = new MainCanvas(midlet);
    gameLogic = new com.obvilio.game.GameScreen(instance);
    battle = com.obvilio.game.BattleScene.getInstance();
    instance.state = 0;
    return instance;
  }

  public static MainCanvas getInstance() {
    return instance;
  }

  public static Graphics getGraphics() {
    return currentGraphics;
  }

  public static com.obvilio.game.GameScreen getGameLogic() {
    return gameLogic;
  }

  public final Font getFont() {
    return this.font;
  }

  public final void pause() {
    this.paused = true;
  }

  public final void paint(Graphics graphics) {
    try {
      this.painting = true;
      ++this.frameCount;
      graphics.setFont(this.font);
      currentGraphics = graphics;
      switch (state) {
        case 0:
          gameLogic.render(graphics);
          break;
        case 1:
          scene.tick();
          scene.paintState(graphics);
          this.checkRepaint();
          break;
        case 2:
          battle.paint(graphics);
          break;
        case 3:
          // updateScene may call startGame, which switches to state 1 and leaves currentScene
          // null, so this frame returns without drawing.
          this.updateScene();
          if (currentScene == null) {
            this.painting = false;
            return;
          }
          currentScene.draw(graphics);
          break;
        case 4:
          overlay.paint(graphics);
          break;
        case 5:
          this.drawError(graphics);
          break;
        case 6:
          this.drawMainMenu(graphics);
      }
      this.painting = false;
    } catch (Exception e) {
      // The exception text is stored with the current state, and state becomes 5, so the next
      // paint shows drawError instead of repeating the failing branch.
      this.handleError(e);
      e.printStackTrace();
    }
  }

  public void handleError(Exception e) {
    this.errorText = e.toString() + "_state:" + this.state;
    this.state = 5;
  }

  private void drawError(Graphics graphics) {
    graphics.setClip(0, 0, 176, 208);
    graphics.setColor(16711680);
    graphics
        .drawString(this.errorText, 10, 10, 16 | Graphics.TOP | Graphics.LEFT);
  }

  public void saveState() {
    // The guard keeps previousState from becoming 6 when already paused, which would make
    // restoreState return to the pause screen.
    if (this.state != 6) {
      this.previousState = this.state;
      this.state = 6;
    }
  }

  private void drawMainMenu(Graphics graphics) {
    GraphicsUtil.fillClipped(graphics, 0, 0, 176, 208, 0);
    GraphicsUtil.drawOutlinedText(graphics, GameConfig.introText, 88, 104, 16 | Graphics.HCENTER, 11878689, 16777215);
    GraphicsUtil.drawOutlinedText(graphics, GameConfig.footerText, 166, 200, 8 | Graphics.BOTTOM, 0, 16771377);
    boolean confirmed = false;
    // With the key-mode switch fixed at 0, isTouchHeld is true for the mapped code 131072.
    if (this.isTouchHeld()) {
      confirmed = true;
    }

    if (confirmed) {
      // Keys are cleared before leaving, so the same press does not also act on the restored
      // screen.
      this.clearKeyState();
      this.restoreState();
    }
  }

  public void restoreState() {
    this.state = this.previousState;
    // A restored battle is asked to stop and a restored menu screen to close.
    switch (state) {
      case 2:
        getBattle().requestStop();
        break;
      case 3:
        currentScene.requestClose();
        break;
    }
    GraphicsUtil.refresh();
  }

  public final void handleChoice(int index, int choice, boolean b) {

    // The battle transition is set up first, then state 2 makes the next paint draw the battle.
    battle.startTransition(index,choice, b);
    this.switchState(2);
  }

  public final void startGame() {
    scene.reset();
    this.switchState(1);
  }

  public final void enterMenuScene() {
    currentScene = com.obvilio.other.ScreenManager.getInstance();
    this.switchState(3);
  }

  public final void enterOverlayScene() {
    currentScene = com.obvilio.other.ScreenManager.getInstance();
    // Unlike enterMenuScene, this switches the ScreenManager to its screen 5 without changing the
    // canvas state.
    currentScene.switchTo(5);
  }

  /**
   * Called on each state 3 paint: with no screen it falls back to the map, and while the screen
   * reports busy the map is painted before it.
   */
  public final void updateScene() {
    if (currentScene == null) {
      this.startGame();
      return;
    }

    if (currentScene.isBusy()) {
      scene.paintState(currentGraphics);
      return;
    }
  }

  public final void openOverlay(int listType, int shopKind) {
    ItemSource source;
    // shopKind 0 picks by listType: 0 ShopItemList, 1 ItemShopList, others EquipShopList. Any
    // other shopKind gives SkillShopList for listType 0 and PetShopList for all other listTypes.
    if (shopKind == 0) {
      if (listType == 0) {
        source = new ShopItemList();
      } else if (listType == 1) {
        source = new ItemShopList();
      } else {
        source = new EquipShopList();
      }
    } else if (listType == 0) {
      source = new SkillShopList();
    } else if (listType == 2) {
      source = new PetShopList();
    } else {
      source = new PetShopList();
    }

    overlay = new TradeListScreen(source);
    overlay.setTitleLines(listType);
    this.switchState(4);
  }

  public final void handleCommand(int command) {
    this.lastState = this.state;
    gameLogic.setState(command);

    switch (command) {
      case 10:
        gameLogic.loadStrings();
        break;
      case 11:
        gameLogic.loadHelp();
        break;
      case 8:
        GraphicsUtil.hideMenu();
        break;
      default:
        // Command 25 shows one of two confirms, depending on whether the canvas was already in
        // state 0 when the command arrived; every command ends in state 0.
        if (command != 24 && command == 25) {
          if (this.lastState == 0) {
            gameLogic.showConfirmA();
          } else {
            gameLogic.showConfirmB();
          }
        }
    }
    this.switchState(0);
  }

  private final void switchState(int newState) {
    // Recording lastState lets clearScene know where to go back, and clearing keys stops a held
    // key from acting on the new screen.
    this.lastState = this.state;
    this.state = newState;
    this.clearKeyState();
  }

  public final void clearScene() {
    currentScene = null;
    overlay = null;
    // Only a return from the map (lastState 1) restarts it; for other states nothing more happens.
    switch (this.lastState) {
      case 1:
        this.startGame();
    }
  }

  public static GameScene getSceneManager() {
    return scene;
  }

  public static BattleScene getBattle() {
    return battle;
  }

  public void releaseResources() {
    GameDatabase.close();
    this.onStart();
    GameData.getInstance();
    this.markTime();
    GraphicsUtil.init();
  }

  public final void onStart() {
  }

  public final void exitGame() {
    // Exceptions from hiding the menu or destroyApp are swallowed, so exitGame never throws.
    try {
      GraphicsUtil.hideMenu();
      midlet.destroyApp(false);
    } catch (Exception e) {
    }
  }

  public final void drawProgressScreen(Graphics g) {
    GraphicsUtil.fillClipped(g, 0, 0, 176, 208, 0);
    g.setClip(0, 0, 176, 208);

    g.setColor(13345794);
    // The title is centred on row 2 and the help heading sits on row 3 one indent in. Tip lines
    // also start on row 3, five indents in and one font height apart.
    g.drawString(this.titleText, 88, this.fontHeight * 2, 16 | Graphics.HCENTER);
    g.drawString(GameConfig.helpTitle, this.indentWidth, this.fontHeight * 3, 16 | Graphics.LEFT);

    for (int i = 0; i < this.textLines.length; ++i) {
      g.drawString(this.textLines[i],
          5 * this.indentWidth,
          3 * this.fontHeight + i * this.fontHeight, 16 | Graphics.LEFT
      );
    }

    // Each call advances the bar by one tick, so with progressMax 40 the bar is full after 40
    // calls; updateLoading substate 2 waits for that.
    this.advanceProgress();
    this.drawProgressBar(g);
  }

  private void advanceProgress() {
    ++this.progressTick;
    // progressMax is also the divisor below, so initProgress, which sets it to 40, has to run
    // first.
    if (this.progressTick >= this.progressMax) {
      this.progressTick = this.progressMax;
    }
    this.progressValue = this.progressTick;
    // Example: barLeft 12 at tick 20 of 40 gives (176 - 24) * 20 / 40 = 76 pixels.
    this.barWidth = (176 - this.barLeft * 2) * this.progressTick / this.progressMax;
  }

  private void drawProgressBar(Graphics g) {
    g.setClip(0, 0, 176, 208);
    g.setColor(65280);
    // The bar is three one-pixel lines at barY, barY-1 and barY-2, with the hint text anchored at
    // barY-3.
    g.drawLine(this.barLeft, this.barY, this.barLeft + this.barWidth, this.barY);
    g.setColor(65280);
    g.drawLine(this.barLeft, this.barY - 1, this.barLeft + this.barWidth, this.barY - 1);
    g.setColor(65280);
    g.drawLine(this.barLeft, this.barY - 2, this.barLeft + this.barWidth, this.barY - 2);
    g.setColor(16777215);
    g.drawString(GameConfig.hintText, 88, this.barY - 3, 1 | 32);
  }

  /**
   * Maps stage ids onto the descriptions array by closing the gaps between id ranges: 21-29 use
   * id-4, 32-33 id-6, 35-38 id-7, 52-77 id-20 and 96-97 id-38, so id 54 reads descriptions[34].
   * Ids outside these ranges, including 93 and 94, get the fixed fallback string.
   */
  public String getMessage(int id) {
    if (id >= 0 & id <= 16) {
      return GameConfig.descriptions[id];
    }
    if (id >= 21 & id <= 29) {
      return GameConfig.descriptions[id - 4];
    }
    if (id >= 32 & id <= 33) {
      return GameConfig.descriptions[id - 6];
    }
    if (id >= 35 & id <= 38) {
      return GameConfig.descriptions[id - 7];
    }
    if (id >= 52 & id <= 77) {
      return GameConfig.descriptions[id - 20];
    }
    if (id >= 90 & id <= 97) {
      switch (id) {
        case 90:
          return GameConfig.ruleTextA;
        case 91:
          return GameConfig.ruleTextB;
        case 92:
          return GameConfig.ruleTextC;
        case 95:
          return GameConfig.ruleTextD;
        case 96:
        case 97:
          return GameConfig.descriptions[id - 38];
      }
    }
    return "\u672a\u77e5\u7684\u5f02\u754c";
  }



  public void initProgress() {
    int stageId = GameData.getInstance().getStageId();
    titleText = this.getMessage(stageId);
    // One tip is chosen at random and wrapped to 176 / cjkCharWidth - 7 characters per line; with
    // cjkCharWidth 12 that is 14 - 7 = 7.
    String tip = GameConfig.tipSets[GraphicsUtil.randomInt(GameConfig.tipSets.length, true)];
    this.textLines = GraphicsUtil.splitByWidth(tip, 176 / GraphicsUtil.cjkCharWidth - 7);
    this.barLeft = GraphicsUtil.cjkCharWidth;
    this.barY = 208 - GraphicsUtil.lineHeight;
    this.progressTick = 0;
    this.progressMax = 40;
  }

  public final boolean updateLoading(Graphics graphics) {
    // Called repeatedly; it returns false in substates 0 and 1 and true on every substate 2 call,
    // then goes back to 0 once loading completes.
    switch (this.subState) {
      case 0:
        this.sceneId = GameData.getInstance().getStageId();
        GameMap.loadCounter = 0;
        // After an earlier load, the controller, the old map and the battle engine are released
        // first; the first load skips this.
        if (this.started) {
          Controller.getInstance().reset();
          scene.release();
          battle.releaseEngine();
          this.subState = 1;
        } else {
          this.subState = 1;
        }
        break;
      case 1:
        // GameScene.stepLoad is polled on each call until it reports done; only then is the new
        // scene fetched and initialised.
        if (GameScene.stepLoad(this, this.sceneId)) {
          scene = GameScene.getInstance();
          this.initScene();
          scene.tick();
          scene.paintState(graphics);
          ScreenManager.getInstance();
          this.subState = 2;
        }
        break;
      case 2:
        // The scene keeps ticking and drawing until the progress bar fills; then the game starts
        // and any key left over from loading is cleared.
        if (this.progressValue >= this.progressMax) {
          this.startGame();
          scene.reset();
          this.subState = 0;
          GraphicsUtil.setState(0, -1);
          this.clearKeyState();
        } else {
          scene.tick();
          scene.paintState(graphics);
        }
        return true;
    }

    return false;
  }

  public void checkRepaint() {
    // Runs from the state 1 paint path, so the command executes during a paint.
    if (this.repaintRequested) {
      this.handleCommand(8);
    }
  }

  private final void initScene() {
    scene.initLevel();
    com.obvilio.game.GameData.getInstance().resetProgress();
    scene.snapToFocus();
    // Once started is set, the next updateLoading releases this scene before loading another.
    this.started = true;
  }

  public void cleanup() {
    GraphicsUtil.hideMenu();
  }

  public void onShow() {
  }

  public void hideNotify() {
    Object ref = null;
    // On hide, unless GameCanvas.checkFailed8 returns true, menus are hidden, GameScreen state 29
    // is switched to 2, and the canvas goes to the pause screen.
    if (GameCanvas.checkFailed8()) {
      return;
    }

    this.cleanup();
    switch (gameLogic.screenState) {
      case 29:
        gameLogic.setState(2);
        break;
      default:
        break;
    }
    this.saveState();
  }

  public void showNotify() {
    Object ref = null;
    if (GameCanvas.checkFailed8()) {
      return;
    }

    this.onShow();
  }

  public final boolean isNotPainting() {
    return !this.painting;
  }


  protected final void keyPressed(int keyCode) {
    // Only the last pressed key is kept: a second press replaces the first, and any release clears
    // it.
    keyState = this.mapKey(keyCode);
  }

  protected final void keyReleased(int keyCode) {
    keyState = 16;
  }

  public final int getKeyState() {
    return keyState;
  }

  public final void clearKeyState() {
    keyState = 16;
  }

  private final int mapKey(int keyCode) {
    // The selector is the constant 0, so keys go through mapKeyCode.
    switch (0) {
      case 0:
      case 2:
      case 3:
        return this.mapKeyCode(keyCode);
      case 1:
      case 5:
        return this.mapKeyAlt(keyCode);
      case 4:
        return this.mapKeyGame(keyCode);
      default:
        return 0;
    }
  }

  private final int mapKeyCode(int key) {
    // Unlisted codes map to 0, and so does 49. The digit keys 49 to 57 map to 0 to 8 in order,
    // while 48, 35 and 42 map to 48, 32 and 64.
    int result = 0;
    switch (key) {
      case -7:
        result = 131072;
        break;
      case -6:
        result = 65536;
        break;
      case -5:
      case 53:
        result = 4;
        break;
      case -4:
      case 5:
      case 54:
        result = 5;
        break;
      case -3:
      case 2:
      case 52:
        result = 3;
        break;
      case -2:
      case 6:
      case 56:
        result = 7;
        break;
      case -1:
      case 1:
      case 50:
        result = 1;
        break;
      case 35:
        result = 32;
        break;
      case 42:
        result = 64;
        break;
      case 48:
        result = 48;
        break;
      case 49:
        result = 0;
        break;
      case 51:
        result = 2;
        break;
      case 55:
        result = 6;
        break;
      case 57:
        result = 8;
    }
    return result;
  }

  private final int mapKeyAlt(int key) {
    int result = 0;
    switch (key) {
      case -22:
      case 22:
        result = 131072;
        break;
      case -21:
      case 21:
        result = 65536;
        break;
      case -20:
      case 20:
      case 53:
        result = 4;
        break;
      case -6:
      case 6:
      case 56:
        result = 7;
        break;
      case -5:
      case 5:
      case 54:
        result = 5;
        break;
      case -2:
      case 2:
      case 52:
        result = 3;
        break;
      case -1:
      case 1:
      case 50:
        result = 1;
        break;
      case 35:
        result = 32;
        break;
      case 42:
        result = 64;
        break;
      case 48:
        result = 48;
        break;
      case 49:
        result = 0;
        break;
      case 51:
        result = 2;
        break;
      case 55:
        result = 6;
        break;
      case 57:
        result = 8;
    }
    return result;
  }

  private final int mapKeyGame(int key) {
    Object ref = null;
    if (GameCanvas.checkFailed15()) {
      return 0;
    }
    int result = 0;
    switch (key) {
      case -22:
      case -8:
      case -7:
      case 22:
        result = 131072;
        break;
      case -21:
      case -6:
      case 21:
        result = 65536;
        break;
      case -5:
      case 20:
      case 53:
        result = 4;
        break;
      case -4:
      case 5:
      case 54:
        result = 5;
        break;
      case -3:
      case 2:
      case 52:
        result = 3;
        break;
      case -2:
      case 6:
      case 56:
        result = 7;
        break;
      case -1:
      case 1:
      case 50:
        result = 1;
        break;
      case 35:
        result = 32;
        break;
      case 42:
        result = 64;
        break;
      case 48:
        result = 48;
        break;
      case 49:
        result = 0;
        break;
      case 51:
        result = 2;
        break;
      case 55:
        result = 6;
        break;
      case 57:
        result = 8;
    }
    return result;
  }

  public final boolean isFirePressed() {
    switch (0) {
      case 0:
      case 1:
      case 4:
      case 5:
        // With the mode switch at 0, fire is the 65536 code, while isActionKey and isLeftHeld test
        // 131072.
        return keyState == 65536;
      case 2:
      case 3:
        return keyState == 131072;
    }
    return false;
  }

  public final boolean isActionKey() {
    Object ref = null;
    if (GameCanvas.checkFailed8()) {
      return false;
    }

    switch (0) {
      case 0:
      case 1:
      case 4:
      case 5:
        return keyState == 131072;
      case 2:
      case 3:
        return keyState == 65536;
    }
    return false;
  }

  public final boolean isDirectionKey() {
    // True for mapped code 4 or 65536.
    return this.isKeyFour() || this.isRightHeld();
  }

  public final boolean isTouchHeld() {
    return this.isLeftHeld();
  }

  public boolean isLeftHeld() {
    switch (0) {
      case 0:
      case 2:
      case 3:
      case 4:
      case 5:
        return keyState == 131072;
      case 1:
        return keyState == 65536;
    }
    return false;
  }

  public final boolean isKeyFour() {
    return keyState == 4;
  }

  public final boolean isRightHeld() {
    switch (0) {
      case 0:
      case 2:
      case 3:
      case 4:
      case 5:
        return keyState == 65536;
      case 1:
        return keyState == 131072;
    }
    return false;
  }

  public final boolean isKeyStar() {
    switch (0) {
      case 0:
      case 2:
      case 3:
      case 4:
      case 5:
        return keyState == 64;
      case 1:
        return keyState == 64;
    }
    return false;
  }

  public final boolean isKeyThirtyTwo() {
    return keyState == 32;
  }

  public final boolean isKeySixtyFour() {
    return keyState == 64;
  }

  public final int getKeyDirection() {
    switch (0) {
      case 0:
      case 2:
      case 3:
      case 4:
      case 5:
        return 0;
      case 1:
        return 1;
    }
    return 0;
  }

  protected void pointerPressed(int x, int y) {
  }

  protected void pointerReleased(int x, int y) {
  }


  public void markTime() {
    Object ref = null;
    long zero = 0L;
    Object ref2 = null;
    this.startTimeSec = GameCanvas.currentTime() / 1000L;
  }

  public void accumulateTime() {
    long previous = this.elapsedSec;
    Object ref = null;
    long zero = 0L;
    Object ref2 = null;
    // The seconds since the last mark are added and the mark is reset, so repeated calls never
    // count the same interval twice.
    this.elapsedSec = previous + (GameCanvas.currentTime() / 1000L - this.startTimeSec);
    this.markTime();
  }

  public byte[] getTimeBytes() {
    byte[] result = new byte[]{0, 0};
    this.accumulateTime();
    // Example: 8100 seconds gives hours 2 and minutes 15; hours above 127 wrap when cast to byte.
    result[0] = (byte)((int)(this.elapsedSec / 60L / 60L));
    result[1] = (byte)((int)(this.elapsedSec / 60L % 60L));
    return result;
  }

  public void setTimeFromArray(int[] times) {
    // times[0] is hours and times[1] minutes, the layout getTimeBytes produces, so {2, 15} becomes
    // 8100 seconds.
    this.elapsedSec = (long) ((times[0] * 60 + times[1]) * 60);
    this.markTime();
  }


  protected void initSession() {
    sessionData = new ObjectTable();
  }

  protected void clearSession() {
    sessionData = null;
  }

  protected void saveValue(int key, int value) {
    // Values are grouped by current level: that level's table is fetched or created, updated, and
    // stored back.
    IntPairTable table = (IntPairTable) sessionData.getEntry(scene.currentLevel);

    if (table == null) {
      table = new IntPairTable();
    }

    table.putValue(key, value);
    sessionData.putEntry(scene.currentLevel, table);
  }

  protected boolean hasValue(int sceneKey, int valueKey) {
    // Any level can be checked by id, not only the current one; a level with no table reports
    // false.
    IntPairTable table = (IntPairTable) sessionData.getEntry(sceneKey);

    if (table != null) {
      return table.getValue(valueKey) != null;
    }

    return false;
  }

  public static HudPanel getHud() {
    return HudPanel.getInstance();
  }

  public final int getState() {
    return this.state;
  }

  /** The mapped key of this frame (1 up, 3 left, 5 right, 7 down, ...). */
  public final int getDirectionKey() {
    return keyState;
  }

  public final boolean isAnyKeyPressed() {
    // Any mapped key counts, including one mapped to 0; only the sentinel 16 means none.
    return keyState != 16;
  }

  public final boolean isSelectPressed() {
    return this.isKeyFour();
  }

  /** The soft key (65536) alone: a confirm-mode message closes on key 4 by itself. */
  public final boolean isSkipPressed() {
    return this.isRightHeld();
  }

  public final boolean isMenuPressed() {
    return this.isRightHeld();
  }

  /** Key '0' pauses the map. */
  public final boolean isPausePressed() {
    return keyState == 48;
  }

  /** Key '#' leaves the map for the pause screen. */
  public final boolean isExitPressed() {
    return this.isKeyThirtyTwo();
  }

  public final boolean isPageUpPressed() {
    return keyState == 3;
  }

  public final boolean isPageDownPressed() {
    return keyState == 5;
  }

  /** Stops the map and shows the pause screen (state 6) until the back key. */
  public final void suspendScene() {
    this.saveState();
  }

  public final void showPauseMenu() {
    GraphicsUtil.hideMenu();
  }

  public final void resume() {
    this.clearScene();
  }

  public final void resetMenuCursor() {
    currentScene.returnToTitle();
  }
}
