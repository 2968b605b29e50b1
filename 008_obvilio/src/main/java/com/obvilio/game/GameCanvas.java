/*
 * Drives the game from one full-screen canvas: paint dispatches on sceneId to the menu, the world
 * with its clock, the battle, the ring menu, a trade screen, a message or the pause screen. Scene
 * changes go through setScene, which records the prior scene and clears the pending key, while
 * pause keeps its own return scene so it can be entered from any scene and restored. Key presses
 * are mapped to action codes held in keyAction, which screens poll through the is...Pressed
 * helpers. Level loading runs as a stepped state machine in updateState ending in finishLoading,
 * and the class also keeps the loading hint dialog with its progress bar, play-time counting and
 * per-level save records.
 */
package com.obvilio.game;

import com.obvilio.db.GameData;
import com.obvilio.db.ActionInfo;
import com.obvilio.engine.GameMIDlet;
import com.obvilio.engine.Animation;
import com.obvilio.other.ScreenSwitcher;
import com.obvilio.other.TradeScreen;
import com.obvilio.other.TradeScreenBase;
import com.obvilio.other.ShopItemList;
import com.obvilio.other.ShopItemMenu;
import com.obvilio.other.ShopMaterialMenu;
import com.obvilio.other.ShopToolMenu;
import com.obvilio.util.BitmapFont;
import com.obvilio.util.GameUiUtil;
import com.obvilio.util.ResourceUtil;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas {
   /**
    * Scene chosen by paint: 0 menu, 1 world, 2 battle, 3 ring menu, 4 trade overlay, 5 message, 6
    * pause.
    */
   public int sceneId;
   /**
    * Scene to restore when leaving pause; kept apart from previousScene so a pause does not
    * disturb the value exitOverlay relies on.
    */
   public int previousSceneId;
   /**
    * Stays null until updateState reaches step 1, which is why hasWorldMusic checks it.
    */
   private static GameScene world;
   private static GameMenuScreen menuScreen;
   private static BattleField battleScreen;
   private static ScreenSwitcher ringMenuScreen;
   private static TradeScreen overlayScreen;
   public static GameClock clock;
   public static int hintCount;
   public static int lastSavedSlot;
   public static RecordMap dataStore;
   /**
    * Volatile so another thread can poll isNotPainting while paint runs.
    */
   private volatile boolean painting;
   public GameMIDlet midlet;
   private static GameCanvas instance;
   private static Graphics currentGraphics;
   private int paintCount;
   private Font font;
   /**
    * Font line height and the width of one CJK glyph; the hint dialog and its bar are laid out in
    * these units.
    */
   public int lineHeight;
   public int charWidth;
   public boolean showHelp = false;
   private String message;
   public int previousScene;
   public static byte[][] backImages;
   private BitmapFont wordLibrary;
   public int mapId;
   public int barValue;
   /**
    * Step of the loading state machine in updateState: 0 release, 1 build scene, 2 finish.
    */
   public int transitionStep;
   private String[] mapNames = new String[]{"开篇", "蓬莱山山顶", "蓬莱岛", "海边", "海洋", "花果山脚下", "花果山第二层", "花果山山洞", "花果山第三层", "花果山山顶", "无名小路", "方寸村小径", "方寸村", "方寸山脚下", "方寸山第一层", "方寸山第二层", "方寸山清凉寺", "清凉寺", "灵山小路", "灵山山地", "翻斗山坡", "天池小径", "流沙河村", "迷雾小径", "迷雾山第二层", "迷雾山洞", "迷雾山山顶", "流沙河畔", "流沙河第一层", "流沙河第二层", "流沙河水底层", "海龟背上"};
   private String[] tips = new String[]{"经常储存游戏是个好习惯！", "游戏中主角的主要数值是：武力、灵力、和身法，其他数值都是由这三个数值决定的！", "如果发现某地的敌人太强，请退回到之前的场景，现在的等级还不太适合来这里。", "在战斗中点击“3”键可以使用当前最强的招式", "有些怪物是会逃跑的哦，暴击、特定法术、和某些道具可以阻止他们逃跑", "怪物如果加血，我们可以用封魔咒来阻止他，不过需要算准回合", "土地公公那里卖的东西其他地方是找不到的哦！", "小石猴的暴击可以阻止怪物逃跑！", "如果迷路了，可以查看“指路石”，通过“任务提示”来确定要干什么。", "物品文字的颜色决定物品的等级，白色是最低级，橙色是最高级", "获得装备之后及时装上，打怪会变的更容易。"};
   private String[] hintLines;
   private String mapName;
   private int barMidX;
   private int barStartX;
   private int barEndX;
   private int barY;
   private int progressValue;
   private int barWidth;
   /**
    * False until the first finishLoading; after that each new load first releases the previous
    * scene.
    */
   private boolean loaded;
   public boolean exitRequested;
   /**
    * Current mapped key action; 16 means no key, as no key mapper returns 16.
    */
   private int keyAction;
   private boolean paused;
   public static int pauseCount = 0;
   private static int[] slotOrder = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8};
   private long sessionStartTime;
   private long playSeconds;
   /**
    * Level ids for which hasWorldMusic reports true.
    */
   private static int[] playableScenes = new int[]{1, 2, 3, 5, 6, 7, 8, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 50, 28, 29, 57, 58};

   private GameCanvas(GameMIDlet midlet) {
      this.setFullScreenMode(true);
      this.midlet = midlet;
      this.painting = false;
      this.loaded = false;
      this.paused = false;
      // Metrics are read once here, so later changes to GameUiUtil.font do not reach lineHeight or
      // charWidth.
      this.font = GameUiUtil.font;
      this.lineHeight = this.font.getHeight();
      this.charWidth = this.font.substringWidth("牛", 0, 1);
      this.initStore();
      System.out.println("This is a Nokia!");
      System.out.println("This is a NokiaN73!");
   }

   /**
    * The instance is stored before GameMenuScreen is built with it, and sceneId 0 makes the first
    * paint draw the menu.
    */
   public static final GameCanvas createInstance(GameMIDlet midlet) {
      instance = new GameCanvas(midlet);
      menuScreen = new GameMenuScreen(instance);
      battleScreen = BattleField.getInstance();
      instance.sceneId = 0;
      return instance;
   }

   public static GameCanvas getInstance() {
      return instance;
   }

   public static Graphics getGraphics() {
      return currentGraphics;
   }

   public final Font getFont() {
      return this.font;
   }

   public final void setPaused() {
      this.paused = true;
   }

   public final void paint(Graphics g) {
      this.painting = true;
      ++this.paintCount;
      g.setFont(this.font);
      // Kept for getGraphics and updateRingMenu, which draw outside this call.
      currentGraphics = g;
      switch(this.sceneId) {
      case 0:
         menuScreen.render(g);
         break;
      case 1:
         // The world advances one frame per paint, so the repaint rate sets game speed.
         world.updateFrame();
         world.paint(g);
         if (this.showHelp) {
            // In GameScene state 18 the help effect is cancelled instead of drawn.
            if (GameScene.state != 18) {
               battleScreen.drawEffectStep(g);
            } else {
               this.showHelp = false;
            }
         }

         clock.tick();
         clock.paint(g);
         // Runs after drawing, so a clock expiry or exit request takes effect from the next frame.
         this.updateOverlay();
         break;
      case 2:
         battleScreen.paint(g);
         break;
      case 3:
         this.updateRingMenu();
         ringMenuScreen.paint(g);
         break;
      case 4:
         overlayScreen.paint(g);
         break;
      case 5:
         this.drawMessage(g);
         break;
      case 6:
         this.drawPauseScreen(g);
      }

      this.painting = false;
   }

   private void drawMessage(Graphics g) {
      g.setClip(0, 0, 240, 320);
      g.setColor(16711680);
      // Anchor TOP | LEFT; message must be set before scene 5 is shown or drawString gets null.
      g.drawString(this.message, 10, 10, 16 | 4);
   }

   public void enterPauseScene() {
      // Guard keeps a second pause, such as another hideNotify, from storing 6 as the return scene
      // and trapping the game in pause.
      if (this.sceneId != 6) {
         this.previousSceneId = this.sceneId;
         this.sceneId = 6;
         if (clock != null) {
            clock.pause();
         }
      }

   }

   private void drawPauseScreen(Graphics g) {
      GameUiUtil.fillClipRect(g, 0, 0, 240, 320, 0);
      GameUiUtil.drawOutlinedString(g, "游戏暂停", 120, 160, 16 | 1, 10053171, 16777113);
      GameUiUtil.drawOutlinedString(g, "返回游戏", 230, 312, 8 | 32, 0, 16771377);
      boolean resume = false;
      // Polled once per frame; the select key is the soft key mapped to 131072.
      if (this.isSelectPressed()) {
         resume = true;
      }

      if (resume) {
         // Cleared before leaving so the same press is not seen again by the restored scene.
         this.clearKeyAction();
         this.resumeFromPause();
      }

   }

   private void resumeFromPause() {
      this.sceneId = this.previousSceneId;
      if (clock != null) {
         clock.resume();
      }
      // World, trade and ring menu scenes restart music because hideNotify stopped it; battle only
      // asks for a redraw, and menu or message scenes resume silent.
      switch(this.sceneId) {
      case 1:
      case 4:
         GameUiUtil.playMusic(1, -1);
         break;
      case 2:
         getBattleScreen().requestRedraw();
         break;
      case 3:
         ringMenuScreen.setPending();
         GameUiUtil.playMusic(1, -1);
      }

   }

   public final void startBattle(int battleId, int stage, boolean fromMenu) {
      // The battle is set up before the scene switch, so the first scene-2 paint sees it ready.
      battleScreen.startBattle(battleId, stage, fromMenu);
      this.setScene(2);
   }

   public final void enterWorld() {
      world.updateRenderer();
      this.setScene(1);
   }

   public final void enterRingMenu() {
      ringMenuScreen = ScreenSwitcher.getInstance();
      this.setScene(3);
      GameUiUtil.stopMusic();
   }

   public final void updateRingMenu() {
      if (ringMenuScreen.isDone()) {
         // While the ring menu reports done, the world is painted beneath it on the Graphics
         // stored by the current paint.
         world.paint(currentGraphics);
      }

   }

   public final void enterOverlay(int dataMode, int param) {
      Object screen;
      // Two flags pick one of four screens: param 0 with dataMode 0 gives ShopItemList, param 0
      // with dataMode 1 ShopItemMenu, other param with dataMode 0 ShopMaterialMenu, otherwise
      // ShopToolMenu.
      if (param == 0) {
         if (dataMode == 0) {
            screen = new ShopItemList();
         } else {
            screen = new ShopItemMenu();
         }
      } else if (dataMode == 0) {
         screen = new ShopMaterialMenu();
      } else {
         screen = new ShopToolMenu();
      }

      overlayScreen = new TradeScreen((TradeScreenBase)screen);
      this.setScene(4);
   }

   public final void handleMenuAction(int actionId) {
      // State is set before the help or story text is loaded; every action ends in the menu scene.
      menuScreen.setState(actionId);
      if (actionId == 10) {
         menuScreen.loadHelpText();
      } else if (actionId == 11) {
         menuScreen.loadStoryText();
      } else if (actionId == 8) {
         // Action 8 is also what updateOverlay sends when exitRequested is set.
         GameUiUtil.stopMusic();
      }

      this.setScene(0);
   }

   private final void setScene(int sceneId) {
      // Also runs the key clear, so a press that triggered the change does not act in the new
      // scene.
      this.previousScene = this.sceneId;
      this.sceneId = sceneId;
      this.clearKeyAction();
   }

   public final void exitOverlay() {
      ringMenuScreen = null;
      overlayScreen = null;
      // Only a return to the world scene is handled; from any other previous scene sceneId is left
      // as it is.
      switch(this.previousScene) {
      case 1:
         this.enterWorld();
      default:
      }
   }

   public static GameScene getWorld() {
      return world;
   }

   public static BattleField getBattleScreen() {
      return battleScreen;
   }

   public void initGame() {
      GameData.init();
      this.initResources();
      GameProgress.getInstance();
      // Starts play-time counting for this session.
      this.markSessionStart();
      GameUiUtil.initMusic(GameConstants.bgmPaths);
      GameUiUtil.loadSprites();
      this.loadBackImages();
   }

   private void loadBackImages() {
      backImages = new byte[40][];

      // Four files of ten entries fill 40 slots at i*10+j; entry 3 of backpng2 lands in slot 23.
      for(int i = 0; i < 4; ++i) {
         for(int j = 0; j < 10; ++j) {
            backImages[i * 10 + j] = ResourceUtil.readEntry("/res/backpng" + i + ".bin", j);
         }
      }

   }

   public BitmapFont getWordLibrary() {
      // initResources already fills this during initGame, so the lazy branch only matters if it
      // runs first.
      if (this.wordLibrary == null) {
         this.wordLibrary = new BitmapFont(true);
         this.wordLibrary.load("/res/wordlib.xzk");
      }

      return this.wordLibrary;
   }

   private final void initResources() {
      Animation.loadAnimation(111, 1);
      Animation.loadAnimation(112, 1);
      Animation.loadAnimation(55, 1);
      Animation.loadAnimation(221, 1);
      Animation.loadAnimation(222, 1);
      Animation.loadAnimation(223, 1);
      Animation.loadAnimation(224, 1);
      this.wordLibrary = new BitmapFont(true);
      this.wordLibrary.load("/res/wordlib.xzk");
   }

   public final void exitApp() {
      try {
         GameUiUtil.stopMusic();
         this.midlet.destroyApp(false);
      } catch (Exception e) {
         ;
      }

   }

   /**
    * initHint must run first, since it sets mapName, hintLines and the bar geometry used here.
    */
   public final void drawHintDialog(Graphics g) {
      GameUiUtil.fillClipRect(g, 0, 0, 240, 320, 0);
      g.setClip(0, 0, 240, 320);
      g.setColor(16442677);
      g.drawRect(4, 4, 232, 312);
      g.setColor(14219722);
      g.drawRect(5, 5, 230, 310);
      g.setColor(13345794);
      g.drawString(this.mapName, 120, this.lineHeight * 2, 1 | 16);
      g.drawString("小提示：", this.charWidth, this.lineHeight * 3, 4 | 16);

      // Lines start on the same row as the label and are centred at 120 plus two glyph widths,
      // inside the width initHint wrapped them to.
      for(int i = 0; i < this.hintLines.length; ++i) {
         g.drawString(this.hintLines[i], 120 + this.charWidth * 2, this.lineHeight * 3 + i * this.lineHeight, 1 | 16);
      }

      this.updateProgress();
      this.drawProgressBar(g);
   }

   private void updateProgress() {
      // Adds 4 per frame, so the bar fills after 25 dialog frames and then stays clamped at 100.
      this.progressValue += 4;
      if (this.progressValue >= 100) {
         this.progressValue = 100;
      }

      this.barValue = this.progressValue;
      // Marker x moves from the left edge by barWidth*progress/100; with barWidth 180 and progress
      // 50 it sits 90 pixels in.
      this.barStartX = this.charWidth + GameUiUtil.frameSprite.getFrameWidth(31) + this.barWidth * this.progressValue / 100;
      // barMidX is the marker centre, where the fill colours switch.
      this.barMidX = this.barStartX + (GameUiUtil.frameSprite.getFrameWidth(30) >> 1);
   }

   private void drawProgressBar(Graphics g) {
      GameUiUtil.frameSprite.draw(g, this.charWidth + GameUiUtil.frameSprite.getFrameWidth(31), this.barY, -2147483617);
      GameUiUtil.frameSprite.draw(g, this.barEndX, this.barY, 31);
      g.setClip(0, 0, 240, 320);
      g.setColor(15722154);
      // Rows 0, 1, 8 and 9 form the rail across the full length; rows 3 to 6 are filled in one
      // colour set left of barMidX and another to its right.
      g.drawLine(this.charWidth + GameUiUtil.frameSprite.getFrameWidth(31), this.barY, this.barEndX, this.barY);
      g.drawLine(this.charWidth + GameUiUtil.frameSprite.getFrameWidth(31), this.barY + 9, this.barEndX, this.barY + 9);
      g.setColor(5054481);
      g.drawLine(this.charWidth + GameUiUtil.frameSprite.getFrameWidth(31), this.barY + 1, this.barEndX, this.barY + 1);
      g.drawLine(this.charWidth + GameUiUtil.frameSprite.getFrameWidth(31), this.barY + 8, this.barEndX, this.barY + 8);
      g.setColor(16511657);
      g.drawLine(this.charWidth + GameUiUtil.frameSprite.getFrameWidth(31), this.barY + 3, this.barMidX, this.barY + 3);
      g.setColor(16575327);
      g.drawLine(this.charWidth + GameUiUtil.frameSprite.getFrameWidth(31), this.barY + 4, this.barMidX, this.barY + 4);
      g.setColor(16638487);
      g.drawLine(this.charWidth + GameUiUtil.frameSprite.getFrameWidth(31), this.barY + 5, this.barMidX, this.barY + 5);
      g.setColor(15250432);
      g.drawLine(this.charWidth + GameUiUtil.frameSprite.getFrameWidth(31), this.barY + 6, this.barMidX, this.barY + 6);
      g.setColor(2855170);
      g.drawLine(this.barMidX, this.barY + 3, this.barEndX, this.barY + 3);
      g.setColor(4449793);
      g.drawLine(this.barMidX, this.barY + 4, this.barEndX, this.barY + 4);
      g.setColor(9370977);
      g.drawLine(this.barMidX, this.barY + 5, this.barEndX, this.barY + 5);
      g.setColor(13565882);
      g.drawLine(this.barMidX, this.barY + 6, this.barEndX, this.barY + 6);
      // Frame 30 is drawn 14 pixels above the bar at the marker position.
      GameUiUtil.frameSprite.draw(g, this.barStartX, this.barY - 14, 30);
   }

   public String getMapName(int id) {
      // The array covers ids 0 to 31; larger ids not listed below, such as 40, get the default
      // name, and a negative id throws.
      if (id <= 31) {
         return this.mapNames[id];
      } else {
         switch(id) {
         case 49:
            return "灵山山洞";
         case 50:
            return "仙洞第一层";
         case 51:
            return "仙洞第二层";
         case 56:
            return "流沙河山洞";
         case 57:
            return "流沙河第一层";
         case 58:
            return "流沙河第二层";
         default:
            return "星辰工作室总部";
         }
      }
   }

   public void initHint() {
      this.mapId = GameProgress.getInstance().getStageId();
      this.mapName = this.getMapName(this.mapId);
      // Picks one of the 11 tips and wraps it to the screen width less eight glyph widths.
      int index = GameUiUtil.randomBelow(11);
      this.hintLines = GameUiUtil.splitTextByWidth(this.tips[index], this.font, 240 - this.charWidth * 8);
      this.barStartX = this.charWidth + GameUiUtil.frameSprite.getFrameWidth(31);
      this.barEndX = 240 - this.charWidth - GameUiUtil.frameSprite.getFrameWidth(31);
      this.barY = 320 - this.lineHeight * 2;
      // Subtracting frame 30's width keeps the marker inside: at progress 100 barStartX becomes
      // barEndX minus that width.
      this.barWidth = this.barEndX - this.barStartX - GameUiUtil.frameSprite.getFrameWidth(30);
      this.progressValue = 0;
   }

   /**
    * Called repeatedly; returns true only on the call that completes step 2. A fresh load takes
    * three calls: 0 to 1, 1 to 2 once stepInit succeeds, then finish.
    */
   public final boolean updateState() {
      boolean finished = false;
      switch(this.transitionStep) {
      case 0:
         this.mapId = GameProgress.getInstance().getStageId();
         GameScene.initStep = 0;
         // On a reload the old script, world and battle canvas are released and the clock advances
         // 5 minutes; the first load skips this.
         if (this.loaded) {
            ScriptHost.getInstance().clearScript();
            world.release();
            battleScreen.releaseCanvas();
            clock.addMinutes(5);
            this.transitionStep = 1;
         } else {
            this.transitionStep = 1;
         }
         break;
      case 1:
         // stepInit may need many calls; the step stays at 1 until it returns true.
         if (GameScene.stepInit(this, this.mapId)) {
            world = GameScene.getInstance();
            this.transitionStep = 2;
         }
         break;
      case 2:
         this.finishLoading();
         // Reset so the next level change starts again from release.
         this.transitionStep = 0;
         ScreenSwitcher.getInstance();
         finished = true;
         pauseCount = 0;
      }

      return finished;
   }

   public void updateOverlay() {
      // Checked every world frame; showTimeUp is called on each frame while the clock stays
      // expired.
      if (clock.isExpired()) {
         getWorld().showTimeUp();
      }

      if (this.exitRequested) {
         this.handleMenuAction(8);
      }

   }

   private final void finishLoading() {
      world.loadScene();
      // Must see menuScreen.isLoading before it is cleared further down.
      GameProgress.getInstance().applyToScene(menuScreen.isLoading);
      GameData data = GameData.getInstance();

      // Preloads an animation for each action of this map, using the action's cost as the
      // animation id; null actions are skipped.
      for(int i = 0; i < data.getActionIds(this.mapId).size(); ++i) {
         ActionInfo action = (ActionInfo)data.getActions().get(data.getActionIds(this.mapId).elementAt(i));
         if (action != null) {
            int animationId = action.getCost();
            switch(animationId) {
            case 39:
            case 41:
            case 50:
            case 53:
               // Ids 39, 41, 50 and 53 fall through to load animation 33 instead.
               animationId = 33;
            default:
               Animation.loadAnimation(animationId, 2);
            }
         }
      }

      world.markSpritesDirtyAndUpdate();
      // Set before enterWorld so the next updateState treats the scene as loaded and releases it.
      this.loaded = true;
      this.enterWorld();
      menuScreen.isLoading = false;
      this.clearKeyAction();
      GameUiUtil.playMusic(1, -1);
   }

   public void stopAudio() {
      GameUiUtil.stopMusic();
   }

   public void hideNotify() {
      // Music stops and the game pauses when the canvas is hidden; resumeFromPause restarts music.
      this.stopAudio();
      this.enterPauseScene();
   }

   public final boolean isNotPainting() {
      return !this.painting;
   }

   protected final void keyPressed(int keyCode) {
      this.keyAction = this.mapKey(keyCode);
   }

   protected final void keyReleased(int keyCode) {
      // Any release clears the action, so keyAction reflects only a key currently held or not yet
      // consumed.
      this.keyAction = 16;
   }

   public final int getKeyAction() {
      return this.keyAction;
   }

   public final void clearKeyAction() {
      this.keyAction = 16;
   }

   // Handset key layout is fixed to the default profile (0).
   private final int mapKey(int keyCode) {
      byte platform = 0;

      switch(platform) {
      case 0:
      case 2:
      case 3:
         return this.mapKeyDefault(keyCode);
      case 1:
      case 5:
         return this.mapKeyAlt(keyCode);
      case 4:
         return this.mapKeyAlt2(keyCode);
      case 6:
         return this.mapKeyGame(keyCode);
      default:
         return 0;
      }
   }

   /**
    * Number keys 49 to 57 map to 0 to 8 in order, 48 to 32 and 42 to 64; unlisted codes also yield
    * 0, the same as key 49.
    */
   private final int mapKeyDefault(int keyCode) {
      int result = 0;
      switch(keyCode) {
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
      case 42:
         result = 64;
         break;
      case 48:
         result = 32;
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

   private final int mapKeyAlt(int keyCode) {
      int result = 0;
      switch(keyCode) {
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
      case 42:
         result = 64;
         break;
      case 48:
         result = 32;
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

   private final int mapKeyAlt2(int keyCode) {
      int result = 0;
      switch(keyCode) {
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
      case 42:
         result = 64;
         break;
      case 48:
         result = 32;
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

   private final int mapKeyGame(int keyCode) {
      int result = 0;
      switch(keyCode) {
      case -7:
         result = 131072;
         break;
      case -6:
         result = 65536;
         break;
      case -5:
      case 53:
      case 103:
         result = 4;
         break;
      case -4:
      case 5:
      case 54:
      case 104:
         result = 5;
         break;
      case -3:
      case 2:
      case 52:
      case 102:
         result = 3;
         break;
      case -2:
      case 6:
      case 56:
      case 98:
         result = 7;
         break;
      case -1:
      case 1:
      case 50:
      case 116:
         result = 1;
         break;
      case 48:
      case 109:
         result = 32;
         break;
      case 49:
      case 114:
         result = 0;
         break;
      case 51:
      case 121:
         result = 2;
         break;
      case 55:
      case 118:
         result = 6;
         break;
      case 57:
      case 110:
         result = 8;
      }

      return result;
   }

   /**
    * With the profile fixed at 0 this is the 65536 action, the same test as isBackPressed.
    */
   public final boolean isConfirmPressed() {
      byte platform = 0;

      switch(platform) {
      case 0:
      case 1:
      case 4:
      case 5:
      case 6:
         return this.keyAction == 65536;
      case 2:
      case 3:
         return this.keyAction == 131072;
      default:
         return false;
      }
   }

   /**
    * With profile 0 this is the 131072 action, the same test as isSoftKeyPressed.
    */
   public final boolean isCancelPressed() {
      byte platform = 0;

      switch(platform) {
      case 0:
      case 1:
      case 4:
      case 5:
      case 6:
         return this.keyAction == 131072;
      case 2:
      case 3:
         return this.keyAction == 65536;
      default:
         return false;
      }
   }

   public final boolean isAnyPressed() {
      // True for the centre action 4 or the 65536 soft key.
      return this.isActionPressed() || this.isBackPressed();
   }

   public final boolean isSelectPressed() {
      return this.isSoftKeyPressed();
   }

   public boolean isSoftKeyPressed() {
      byte platform = 0;

      switch(platform) {
      case 0:
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
         return this.keyAction == 131072;
      case 1:
         return this.keyAction == 65536;
      default:
         return false;
      }
   }

   public final boolean isActionPressed() {
      return this.keyAction == 4;
   }

   public final boolean isBackPressed() {
      byte platform = 0;

      switch(platform) {
      case 0:
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
         return this.keyAction == 65536;
      case 1:
         return this.keyAction == 131072;
      default:
         return false;
      }
   }

   public final int getDefaultKey() {
      byte platform = 0;

      switch(platform) {
      case 0:
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
         return 0;
      case 1:
         return 1;
      default:
         return 0;
      }
   }

   protected void pointerPressed(int x, int y) {
   }

   protected void pointerReleased(int x, int y) {
   }

   public void markSessionStart() {
      this.sessionStartTime = System.currentTimeMillis() / 1000L;
   }

   public void accumulatePlayTime() {
      // Adds the seconds since the last mark and re-marks, so repeated calls never count the same
      // span twice.
      this.playSeconds += System.currentTimeMillis() / 1000L - this.sessionStartTime;
      this.markSessionStart();
   }

   public byte[] getPlayTimeBytes() {
      byte[] result = new byte[]{0, 0};
      this.accumulatePlayTime();
      // Hours then minutes; 9000 seconds gives 2 and 30. Seconds are dropped, and hours above 127
      // wrap negative in the byte cast.
      result[0] = (byte)((int)(this.playSeconds / 60L / 60L));
      result[1] = (byte)((int)(this.playSeconds / 60L % 60L));
      return result;
   }

   public void setPlayTime(int[] data) {
      // Inverse of getPlayTimeBytes: {2, 30} gives 9000 seconds; re-marking keeps time before the
      // load out of the total.
      this.playSeconds = (data[0] * 60 + data[1]) * 60;
      this.markSessionStart();
   }

   private void initStore() {
      dataStore = new RecordMap();
   }

   protected void saveRecord(int slotIndex, int data) {
      // The record is keyed by the current GameScene.levelId, not a parameter, so saves always go
      // to the level being played.
      IntMap record = (IntMap)dataStore.getRecord(GameScene.levelId);
      if (record == null) {
         record = new IntMap();
      }

      record.putValue(slotIndex, data);
      // Stored back each time so a newly created map is kept.
      dataStore.putRecord(GameScene.levelId, record);
   }

   protected boolean hasRecord(int levelId, int slotIndex) {
      IntMap record = (IntMap)dataStore.getRecord(levelId);
      // False when the level has no map or the slot holds no value.
      return record != null ? record.getValue(slotIndex) != null : false;
   }

   public static boolean hasWorldMusic() {
      if (world == null) {
         return false;
      } else {
         for(int i = 0; i < playableScenes.length; ++i) {
            // Compares the current level id with each listed id; level 50 gives true, level 4
            // false.
            if (GameScene.levelId == playableScenes[i]) {
               return true;
            }
         }

         return false;
      }
   }
}
