/*
 * Runs the game as a state machine driven by the paint thread. Each call to paint bumps
 * frameCounter, applies a pending nextState, then switches on state to a handler that draws one
 * screen, polls keys and sets the next state. Resource loading (beginLoad to initGame) and level
 * building (loadLevelAsync to loadLevel) run on their own threads. The paint thread watches
 * ActorManager.loadCounter and loadDone to draw progress and to switch to play. Four RecordBuffer
 * stores hold the sound flag, level flags, player data and gold data. loadSaves must run before
 * any method that reads or writes them, and each screen rebuilds its TouchRegions through one of
 * the setup methods.
 */
package com.obvilio.game;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import com.obvilio.engine.GameCanvas;
import com.obvilio.engine.MenuPanel;
import com.obvilio.engine.Sprite;
import com.obvilio.engine.ActorSprite;
import com.obvilio.engine.TouchRegions;
import com.obvilio.util.AudioPlayer;
import com.obvilio.util.GraphicsUtil;
import com.obvilio.util.RecordBuffer;
import com.obvilio.util.ResourceUtil;

/**
 * Central controller of the game.
 *
 * <p>Each frame {@link #paint} dispatches on {@link #state} to the matching
 * screen handler (loading, title, overlay menu, in-game, dialogs, etc.).
 * Level loading runs on a background thread while the paint thread shows
 * the progress bar.
 */

public final class GameController {
    /**
     * Sized by config entry 0 and filled from entries 1 to 9, so entry 0 must be at least 9 or the
     * ninth store throws.
     */
    private String[] configStrings;
    /**
     * Holds menuLabelCount labels. drawMainMenu also reads index menuItemCount as the sound-off
     * text for row 1, so menuLabelCount must be greater than menuItemCount.
     */
    private String[] menuLabels;
    /** Number of loaded menu labels */
    private int menuLabelCount;
    /** Number of items shown in the in-game menu */
    private int menuItemCount;
    /** Index of the currently highlighted menu item */
    private int selectedMenuItem;
    /**
     * Read from config entry 11. drawLevelSelect keeps currentLevel in 0 to maxLevel - 1; with
     * maxLevel 8 the range is 0..7.
     */
    private int maxLevel;
    /** Current level number */
    public int currentLevel;
    /** True after the first level load */
    private boolean levelLoaded;

    /** Overlay menu panel */
    MenuPanel overlay;
    /** Localised UI strings bundle */
    private static String[] strings;

    /** Text layout parameters filled in when a text resource is loaded */
    private static int[] textParams = new int[5];
    /** 0 = loading in progress, 1 = loading task complete */
    private int loadDone = 0;
    /** -1 = no saved resume-point, otherwise slot index */
    public int resumeSlot = -1;
    /**
     * Loaded from /res/l.bin when the title screen is left and drawn in state 21. It is set back
     * to null when that screen hands over to the overlay menu.
     */
    Image backgroundImage;
    /** Splash-screen tick counter */
    int splashTicks = 0;
    /**
     * Filled by showHelp, showAbout, showDialog and the about menu item, and drawn with
     * textParams. The text page and dialog handlers null it when they close.
     */
    private String dialogText;

    /** Accumulated scroll offset */
    private int dialogScroll;
    /** Current top-level game state */
    public int state;
    /** State to return to after closing an overlay/dialog */
    private int previousState;
    /** Persistence store for level flags */
    public RecordBuffer levelData;

    /** Monotonic frame counter incremented every paint() call */
    public int frameCounter;
    /** The MIDlet's game canvas */
    protected GameCanvas engine;
    /** Current game scene */
    protected ActorManager scene;
    /** Sound effect system (music + SFX) */
    public AudioPlayer sound;
    /** Persistence store for the sound flag */
    public RecordBuffer settings;
    /** Persistence store for the player's lives, score, stage and mode */
    public RecordBuffer playerData;

    /** Persistence store for gold/coin data */
    public RecordBuffer goldData;
    /** Frames to wait in state 18 before the scene resumes */
    public int delayTicks = 0;
    /** Deferred game-state transition */
    int nextState;
    /**
     * Set by requestLevelStart and consumed on the next paint in state 22, so the level load
     * starts from the paint thread.
     */
    int pendingLevel;

    /**
     * Starts in state 0, the splash handler. No store is opened here: loadSaves must run before
     * the title, menu or level code touches settings, playerData, levelData or goldData.
     */
    public GameController(final GameCanvas engine) {
        this.engine = engine;
        this.state = 0;
    }

    public final GameCanvas getEngine() {
        return this.engine;
    }

    /**
     * Null until the first loadLevel completes. Every state that renders or updates the scene (3,
     * 5, 8, 17, 18, 19, 24) needs it set.
     */
    public final ActorManager getScene() {
        return this.scene;
    }

    /**
     * Reads level count, text strings, sound names and menu labels from the config file
     */
    public final void loadConfig() {
        // Entries are read by index. 0 is the config-string count and 1-9 are the config strings.
        // 11 is maxLevel, 12 is the sound count and 13 onward are sound names. 18 and 19 are the
        // label and item counts, 20 onward are labels, 25 is the string count and 26 onward are
        // the UI strings.
        final byte[] data = ResourceUtil.readEntryBytes("/res/config.bin", 0);
        this.maxLevel = ResourceUtil.readEntryInt(data, 11);
        ResourceUtil.readEntryInt(data, 10);
        this.configStrings = new String[ResourceUtil.readEntryInt(data, 0)];
        this.configStrings[0] = ResourceUtil.readEntryString(data, 1);
        this.configStrings[1] = ResourceUtil.readEntryString(data, 2);
        this.configStrings[2] = ResourceUtil.readEntryString(data, 3);
        this.configStrings[3] = ResourceUtil.readEntryString(data, 4);
        this.configStrings[4] = ResourceUtil.readEntryString(data, 5);
        this.configStrings[5] = ResourceUtil.readEntryString(data, 6);
        this.configStrings[6] = ResourceUtil.readEntryString(data, 7);
        this.configStrings[7] = ResourceUtil.readEntryString(data, 8);
        this.configStrings[8] = ResourceUtil.readEntryString(data, 9);
        final int soundCount = ResourceUtil.readEntryInt(data, 12);
        // With a sound count of 0, sound stays null. onHide is the one method here that checks
        // sound for null before using it.
        if (soundCount > 0) {
            final String[] soundNames = new String[soundCount];
            for (int i = 0; i < soundCount; i++) {
                // Sound names start at entry 13 and the menu-label count sits at 18, so at most
                // five names fit before the two ranges meet.
                soundNames[i] = ResourceUtil.readEntryString(data, 13 + i);
            }
            this.sound = AudioPlayer.create("/res/sound.bin", soundNames);
        }
        this.menuLabelCount = ResourceUtil.readEntryInt(data, 18);
        this.menuItemCount = ResourceUtil.readEntryInt(data, 19);
        this.menuLabels = new String[this.menuLabelCount];
        for (int i = 0; i < this.menuLabelCount; i++) {
            // Labels start at entry 20 and the string count sits at 25, so up to five labels fit
            // without overlapping it.
            this.menuLabels[i] = ResourceUtil.readEntryString(data, 20 + i);
        }
        final int stringCount = ResourceUtil.readEntryInt(data, 25);
        // strings is static, so a second loadConfig replaces the bundle for every user of the
        // class.
        strings = new String[stringCount];
        for (int i = 0; i < stringCount; i++) {
            strings[i] = ResourceUtil.readEntryString(data, 26 + i);
        }
        // GameLevel reads its own entries from the same decoded buffer.
        GameLevel.readConfig(data);
        System.gc();
    }

    /**
     * Handles state 15. Key 65536 moves to state 4, the progress screen, which switches to play as
     * soon as loadDone is 1. Key 131072 returns to the overlay menu with its item list rebuilt.
     */
    private void drawInfoScreen(final Graphics g) {
        // FlowState 15 — draw info panel
        GraphicsUtil.drawLabeledBox(g, 0, 0, 240, 320, strings[0], strings[1]);
        // A single int to setColor is 0xRRGGBB, so 255 draws pure blue. Anchor 17 is HCENTER|TOP,
        // which centres the string on x 120.
        g.setColor(255);
        g.drawString(strings[5], 120, 160, 17);
        final int k = this.engine.pollKey();
        if (k == 65536) {
            this.state = 4;
            this.engine.clearCurrentKey();
            this.engine.resetKeyBuffer();
            return;
        }
        if (k == 131072) {
            // back to the overlay menu
            this.state = 2;
            this.overlay.enter(true);
            this.overlay.buildItemList();
            this.engine.resetKeyBuffer();
            this.engine.clearCurrentKey();
        }
    }

    /**
     * Handles state 2. The MenuPanel both paints and reads its own keys, so it must have been
     * created by initGame before this state is entered.
     */
    private void drawOverlay(final Graphics g) {
        // Clear screen to black
        GraphicsUtil.fillRect(g, 0, 0, 240, 320, 0);
        // Delegate to MenuPanel
        this.overlay.paint(g);
        this.overlay.handleKeys();
    }

    /**
     * Opens text page 1 of the string resource
     */
    public final void showHelp() {
        // loadHeader fills textParams with the layout values that drawTextPage uses. previousState
        // is saved so that key 131072 on the page goes back to where the player was.
        this.dialogText = ResourceUtil.loadHeader("/res/string.bin", 1, textParams);
        this.dialogScroll = 0;
        this.previousState = this.state;
        this.state = 11;
    }

    /**
     * Opens text page 0 of the string resource
     */
    public final void showAbout() {
        // State 10 and state 11 share the drawTextPage handler; only the loaded page differs.
        this.dialogText = ResourceUtil.loadHeader("/res/string.bin", 0, textParams);
        this.dialogScroll = 0;
        this.previousState = this.state;
        this.state = 10;
    }

    /**
     * main menu button
     */
    public final void setupMenuButtons() {
        final TouchRegions touchRegions;
        touchRegions = TouchRegions.getInstance();
        // Any earlier regions are dropped first, because setupCommonButtons appends rather than
        // replaces.
        touchRegions.clearRegions();// clear

        // Rows are centred vertically so they line up with drawMainMenu. With 4 items and a 20 px
        // font, freeHeight is 200 and top is 100, so row 0 covers y 120 to 138 and row 1 starts at 140.
        // drawMainMenu draws row 0 at cy + 20 = 120.
        final int freeHeight = 320 - (40 + menuItemCount * this.engine.fontHeight);
        final int rowHeight = this.engine.fontHeight;
        final int top = freeHeight / 2;

        // A zero-sized region with id 0 is added ahead of the menu rows.
        touchRegions.addRegion(0, 0, 0, 0, 0);
        int index = 0;
        while (index < menuItemCount) {
            // Each row spans the full width. Its id is 20 + index, so with the 20 px example above
            // row 2 gets id 22 and covers y 160 to 178.
            touchRegions.addRegion(0, 240, top + 20 + index * rowHeight, top + 20 + index * rowHeight + rowHeight - 2, index + 0 + 20);
            ++index;
        }
        System.out.println("addInnerMenuBtn");
        // The ok and cancel corners are appended after the rows.
        setupCommonButtons();
    }

    public final void loadSaves() {
        // The second argument of each open call differs per store: 2 for settings, 40 for level
        // flags, 20 for player data and 127 for gold.
        this.settings = RecordBuffer.open("SUPERMARIO1.0", 2);
        this.levelData = RecordBuffer.open("SUPERMARIO_LEVEL_1.0", 5 * 8);
        // Slot 13 of the level flags is set to 1 on every start, the same slot resetProgress marks
        // after wiping.
        this.levelData.writeInt(13, 1, 1);
        this.playerData = RecordBuffer.open("SUPERMARIO_MAINACTOR1.0", 20);
        this.goldData = RecordBuffer.open("SUPERMARIO_GOLD1.0", 127);
        // Config is read after the stores are open, so loadConfig and GameLevel.readConfig run
        // with the saves already available.
        this.loadConfig();
    }

    /**
     * Draws a framed box from the four frames of ActorManager.iconFont and does nothing while that
     * sprite is still null. Frames 0 to 3 go to the top-left, top-right, bottom-left and
     * bottom-right corners. Coloured one-pixel lines then shade the right, bottom and left edges.
     */
    public final void drawPanel(final Graphics g, final int x, final int y, final int width, final int height) {
        final Sprite icons = ActorManager.iconFont;
        if (icons == null) {
            return;
        }
        final int topRightW = icons.getFrameWidth(1);
        final int bottomLeftH = icons.getFrameHeight(2);
        final int bottomRightW = icons.getFrameWidth(3);
        // The clip is widened to the full 240x320 screen first, so a clip left by an earlier
        // caller cannot cut off the panel.
        g.setClip(0, 0, 240, 320);
        g.setColor(0, 120, 255);
        g.fillRect(x + 2, y + 4, width - 4, height - 4);
        icons.paintAt(g, x, y, 0);
        // The top-right frame is aligned to the right edge by its own width. With x 60, width 120
        // and a 16 px frame it is drawn at x 164.
        icons.paintAt(g, (x + width) - topRightW, y, 1);
        icons.paintAt(g, x + 2, (y + height) - bottomLeftH, 2);
        icons.paintAt(g, ((x + width) - bottomRightW) - 2, (y + height) - bottomLeftH, 3);
        g.setClip(0, 0, 240, 320);
        g.setColor(22, 93, 0);
        g.drawLine((x + width) - 3, y + 14, (x + width) - 3, (y + height) - 4);
        g.drawLine(x + 10, (y + height) - 1, (x + width) - 3, (y + height) - 1);
        g.setColor(13, 56, 0);
        g.drawLine((x + width) - 4, y + 14, (x + width) - 4, (y + height) - 4);
        g.drawLine(x + 10, (y + height) - 2, (x + width) - 3, (y + height) - 2);
        g.setColor(12, 48, 206);
        g.drawLine((x + width) - 5, y + 14, (x + width) - 5, (y + height) - 4);
        g.drawLine(x + 10, (y + height) - 3, (x + width) - 3, (y + height) - 3);
        g.setColor(120, 180, 255);
        g.drawLine(x + 2, y + 14, x + 2, (y + height) - 2);
        g.setColor(0, 120, 255);
        g.drawLine(x + 15, y + 4, (x + width) - 16, y + 4);
        g.drawLine(x + 15, y + 5, (x + width) - 16, y + 5);
        g.setColor(120, 120, 255);
        g.drawLine(x + 3, y + 14, x + 3, (y + height) - 3);
    }

    private void drawDeathMessage(final Graphics g) {
        // The panel is as wide as the longer of the two lines plus 10, giving the 5 px inset used
        // by both drawString calls.
        final int width = Math.max(g.getFont().stringWidth(deathMessages[0]),
                g.getFont().stringWidth(deathMessages[1])) + 10;
        // The height fits two text lines plus 10 px above and below. Together with the width, this
        // centres the panel on the 240x320 screen.
        final int h = g.getFont().getHeight() * 2 + 20;
        final int x = (240 - width) / 2;
        final int y = (320 - h) / 2;
        this.drawPanel(g, x, y, width, h);
        g.setColor(0);
        // Clipping to the panel keeps an over-long line inside the frame. Anchor 20 is TOP|LEFT.
        g.setClip(x, y, width, h);
        g.drawString(deathMessages[0], x + 5, y + 10, 20);
        g.drawString(deathMessages[1], x + 5, y + g.getFont().getHeight() + 10, 20);
        ActorManager.drawHudLeft(g);
        final int k = this.engine.getCurrentKey();
        // In state 25, key 65536 ends the whole MIDlet through exitGame rather than returning to a
        // menu.
        if (k == 65536) {
            this.exitGame();
        }
    }

    /**
     * 打开文本显示
     *
     * @param index
     */
    public final void showDialog(final int index) {
        // The text comes from /res/dialog.bin rather than string.bin. Keys are cleared because
        // drawTextDialog closes on any non-zero current key, so the key that opened the dialog
        // would otherwise close it at once.
        this.dialogText = ResourceUtil.loadHeader("/res/dialog.bin", index, textParams);
        this.dialogScroll = 0;
        this.state = 24;
        this.engine.clearCurrentKey();
        this.engine.resetKeyBuffer();
    }

    /**
     * set game buttons
     */
    public final void setupGameButtons() {
        final TouchRegions touchRegions;
        touchRegions = TouchRegions.getInstance();
        touchRegions.clearRegions();// clear

        // Five 18x18 squares sit in a row at y 290 to 308 between x 71 and 169. Their ids are 1,
        // 3, 7, 9 and 10, and id 10 is the middle square at x 111 to 129.
        touchRegions.addRegion(71, 89, 290, 308, 1);
        touchRegions.addRegion(91, 109, 290, 308, 3);
        touchRegions.addRegion(131, 149, 290, 308, 7);
        touchRegions.addRegion(151, 169, 290, 308, 9);
        touchRegions.addRegion(111, 129, 290, 308, 10);
        setupCommonButtons();
    }

    public final void setupLoadingButtons() {
        final TouchRegions regions = TouchRegions.getInstance();
        regions.clearRegions();// clear

        // One region covers the whole screen with id 40, so a touch anywhere on the start image
        // counts. No ok or cancel corners are added here.
        regions.addRegion(0, 240, 0, 320, 40);
    }

    public final void setupCommonButtons() {
        final TouchRegions l = TouchRegions.getInstance();

        // The two 40x30 corners are appended to whatever regions already exist; only initGame
        // calls this without clearing first.
        l.addRegion(0, 40, 290, 320, 50); // ok
        l.addRegion(200, 240, 290, 320, 51); // cancel
    }


    /**
     * 关闭程序
     */
    public final void exitGame() {
        // 关闭之前存储的信息
        this.settings.save();
        // closeStores saves all four stores, including settings again. The sound is stopped only
        // if it is still playing before the MIDlet is destroyed.
        this.closeStores();
        if (this.sound.isPlaying()) this.sound.stop(true);
        ((MIDlet) this.engine.midlet).notifyDestroyed();
    }

    /**
     * 可以继续之前的游戏
     */
    public final void continueGame() {
        // An empty player store sends the player to state 23, the "no save" notice. Otherwise
        // loading goes straight to level 20, the map.
        if (this.playerData.isEmpty()) {
            // 没有存档信息
            this.state = 23;
            return;
        }

        this.startLevel(20);
    }

    /**
     * 新的游戏
     */
    public final void newGame() {
        // 判断是否有已经存在的保存
        // An existing save sends the player to the overwrite confirmation (state 20) first.
        // previousState lets cancel come back here.
        if (!this.playerData.isEmpty()) {
            this.previousState = this.state; // bakUp 下先前的状态
            this.state = 20;
            return;
        }

        // With no save present the stores are wiped anyway before the map is loaded, so the new
        // game starts from the defaults resetProgress writes.
        resetProgress();
        this.startLevel(20);
    }

    /**
     * Handles state 14. Key 65536 turns sound on and key 131072 turns it off. The choice is stored
     * in the settings byte at offset 0 that drawMainMenu and onMenuSelect read later.
     */
    private void drawTitleScreen(final Graphics g) {
        GraphicsUtil.drawLabeledBox(g, 0, 0, 240, 320, strings[0], strings[1]);
        // 是否要启动音乐
        drawOutlinedText(g, strings[4], 120, 160, 16776960, 13530624, 17);
        final int k = this.engine.pollKey();
        boolean chosen = false;
        if (k == 65536) {
            // 需要打开音乐开关
            this.settings.writeInt(0, 1, 1); // 打开 声音
            // Track 0 starts at volume 80 only on the sound-on branch.
            this.sound.play(0, 1);
            this.sound.setVolume(0, 80);
            chosen = true;
        } else {
            if (k == 131072) {
                this.settings.writeInt(0, 1, 0);
                chosen = true;
            }
        }
        if (chosen) {
            // Either answer leads to state 21. If the image fails to load, backgroundImage stays
            // null and drawLoadingStatic just skips drawing it.
            this.state = 21;
            try {
                this.backgroundImage = Image.createImage("/res/l.bin");
            } catch (final IOException l) {
                l.printStackTrace();
            }
            // The full-screen region (id 40) replaces the title regions so any touch can dismiss
            // the start image.
            this.setupLoadingButtons();
            this.engine.clearCurrentKey();
            this.engine.resetKeyBuffer();
        }
    }

    /**
     * Starts the initial loading on a background thread
     */
    public final void beginLoad() {
        // State 1 shows drawLoading. The counter is zeroed before the thread starts, so the bar
        // never flashes a stale full width.
        this.state = 1;
        ActorManager.loadCounter = 0;
        this.loadDone = 0;
        (new Thread() {
            public final void run() {
                try {
                    // If initGame throws, the trace is printed and state stays 1, because state 14
                    // is set only at the end of initGame.
                    GameController.this.initGame();
                } catch (final Exception e1) {
                    e1.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Start loading a specific level on a background thread.
     *
     * @param levelId level index
     */
    public final void startLevel(final int levelId) {
        // currentLevel must be set before loadLevelAsync, because its thread reads the field
        // rather than taking an argument.
        this.currentLevel = levelId;
        this.loadLevelAsync();
    }

    /**
     * 失败或者开始的时候重新开始本关
     */
    public final void restartLevel() {
        // The reset is done on the next paint in state 17, so the scene is rebuilt on the paint
        // thread and not by the caller.
        this.state = 17;
    }

    /**
     * paint the loading screen on paint thread
     */
    private void drawLoading(final Graphics g) {
        GraphicsUtil.fillRect(g, 0, 0, 240, 320, 0);
        // 加载数据中 显示在正中央
        g.setColor(65280);
        drawOutlinedText(g, "加载数据中", 120, 160, 16776960, 13530624, 17);
        // The bar grows to 240 px as loadCounter approaches ActorManager.getVersion(). A counter
        // of 50 out of 200 gives a 60 px line. A divisor of zero throws, and paint catches and
        // prints it.
        final int housePack = ActorManager.loadCounter * 240 / ActorManager.getVersion();
        g.setColor(16777215);
        g.drawLine(0, 310, housePack, 310); // 底部的线
    }


    /**
     * 初始化游戏 进入关卡选择等待画面
     */
    private void initGame() {
        // Runs on the loader thread. Keys are cleared so input pressed during loading does not
        // carry into the title screen.
        this.engine.clearCurrentKey();
        this.engine.resetKeyBuffer();
        ActorManager.loadResources();
        this.currentLevel = 0;
        // Resetting levelLoaded makes the next loadLevel build a scene without first unloading a
        // previous one.
        this.levelLoaded = false;
        // The overlay is created once and linked back to this controller and the canvas. A reload
        // keeps the existing panel.
        if (this.overlay == null) {
            this.overlay = MenuPanel.getInstance();
            this.overlay.gameFlow = this;
            this.overlay.canvas = this.engine;
            this.overlay.enter(true);
        }
        // Forces the bar to full width before the repaint, since loadResources may not bring the
        // counter up to getVersion() itself.
        ActorManager.loadCounter = ActorManager.getVersion();
        ((Canvas) this.engine).repaint();
        // The title screen takes over on a later paint. The common corners are appended without
        // clearing, so earlier regions stay in place.
        this.state = 14;
        this.setupCommonButtons();
    }

    /**
     * Builds the scene for the given level, syncs the player's saved data
     * and flags loading as done.
     *
     * @param levelId level to load
     */
    private void loadLevel(final int levelId) {
        try {
            if (this.levelLoaded) {
                // Drop the previous scene before building the new one
                ActorSprite.resetFlags();
                this.scene.unload();
                this.scene = null;
                this.scene = ActorManager.create(this, levelId);
                ActorSprite.releaseUnused();
            } else {
                this.scene = ActorManager.create(this, levelId);
            }
            // The new scene is reset and its player updated before levelLoaded is set, so a later
            // load always takes the unload branch.
            this.scene.reset();
            this.scene.updatePlayer();
            this.levelLoaded = true;
            // Clear any stale touch input
            this.engine.clearCurrentKey();
            final GameLevel actor = (GameLevel) this.scene.getFocus();
            // A positive ActorManager.counter is applied to the focus actor through switchTo, and
            // the old form is removed right away.
            if (ActorManager.counter > 0) {
                actor.switchTo(ActorManager.counter);
                this.scene.removeOldForm();
            }
            // Level 20 is the map: the player walks between its nodes, on the node last left.
            if (levelId == 20) {
                ((GameLevel) this.scene.getFocus()).controlMode = 2;
                this.scene.moveFocusToTarget();
            }
            // Sync the remaining lives and save data with the game level actor
            GameLevel.lives = this.playerData.readInt(0, 1);
            if ((GameLevel.lives == 0) && (levelId != 20)) {
                GameLevel.lives = 3;
                this.playerData.writeInt(0, 1, 2);
            }
            // These reads use the same offset and width pairs as getStoredStage, getStoredCoins,
            // getStoredScore and getStoredMode: (7,2), (5,2), (1,4) and (9,1).
            GameLevel.savedTimer = this.playerData.readInt(7, 2);
            GameLevel.coins = this.playerData.readInt(5, 2);
            GameLevel.score = this.playerData.readInt(1, 4);
            GameLevel.powerUp = (byte) this.playerData.readInt(9, 1);
            // loadDone is set last, after the game buttons exist. drawLoadProgress switches to
            // state 5 only once it sees 1. On an exception loadDone stays 0 and the progress
            // screen keeps showing.
            this.setupGameButtons();
            this.loadDone = 1;
            return;
        } catch (final Exception e1) {
            e1.printStackTrace();
            return;
        }
    }

    /**
     * Loads {@link #currentLevel} on a background thread
     */
    public final void loadLevelAsync() {
        // loadDone is reset before the thread starts. A 1 left over from the previous load would
        // otherwise make the progress screen switch to play at once.
        this.state = 4;
        ActorManager.loadCounter = 0;
        this.loadDone = 0;
        (new Thread() {
            public final void run() {
                try {
                    // The thread reads currentLevel when it runs, so a change to the field before
                    // then loads that level instead.
                    GameController.this.loadLevel(GameController.this.currentLevel);
                    return;
                } catch (final Exception e1) {
                    e1.printStackTrace();
                    return;
                }
            }
        }).start();
    }

    /**
     * Restarts the initial loading
     */
    public final void reload() {
        // Same as beginLoad: state 1, then resources are loaded again on a new thread.
        this.beginLoad();
    }

    /**
     * called when this MIDlet is hidden, process pause thing
     */
    public final void onHide() {
        // The switch to the in-game menu happens only while playing (state 5), with the menu's
        // touch rows installed.
        if (this.state == 5) {
            this.state = 3; // 到菜单
            this.setupMenuButtons();
            this.engine.clearCurrentKey();
            this.engine.resetKeyBuffer();
        }
        // Whenever sound exists, it is stopped and the sound flag is written as 0. drawMainMenu
        // then shows the sound-off label at index menuItemCount until the player turns it back on.
        if (this.sound != null) {
            this.sound.stop(false);
            this.settings.writeInt(0, 1, 0);
        }
        System.out.println("notifyHide!");
    }

    /**
     * Opens the in-game menu while playing
     */
    public final void pauseGame() {
        // Has effect only in state 5, and then does everything onHide does, including stopping
        // sound.
        if (this.state == 5) onHide();
    }

    /**
     * 显示 中断 只有在游戏状态
     */
    public final void showGameMenu() {
        if (this.state == 5) {
            // State 19 renders the scene and the focus actor's info panel each frame. Any screen
            // shake is stopped first.
            this.state = 19;
            this.scene.stopShake();
            this.engine.clearCurrentKey();
            this.engine.resetKeyBuffer();
        }
    }

    /**
     * The two lines shown in state 25; drawDeathMessage sizes its panel to the wider one.
     */
    String[] deathMessages = {"您在这一关已经死很多次了", "请您休息一下在继续游戏"};

    private void drawTextDialog(final Graphics g) {
        // With no text loaded, state is set back to 5, but the rest of this frame still runs.
        if (this.dialogText == null) {
            this.state = 5; // restart state
            System.out.println("没有字符串!");
        }
        this.scene.render(g);
        int y = 0;
        g.setClip(0, 0, 240, 320);
        // textParams[3] is treated as a byte. Negative values get 256 added, and anything still
        // below 127 gets another 256. So -56 becomes 200, 100 becomes 356, and 200 stays 200; the
        // result is always at least 127.
        int y2 = textParams[3];
        if (y2 < 0) {
            y2 += 256;
        }
        if (y2 < 127) {
            y2 += 256;
        }
        y = y2;
        // Box height is params 1 times param 4 plus 2. Width leaves param 2 on each side: a margin
        // of 10 gives a 220 px box at x 10.
        final int height = (textParams[1] * textParams[4]) + 2;
        final int width = 240 - (2 * textParams[2]);
        g.setColor(0x4455AA);
        g.fillRect(((240 - width) / 2), y - 2, width, height);
        g.setColor(0xff0000);
        // The red border sits one pixel outside the filled box on each side.
        g.drawRect(((240 - width) / 2) - 1, y - 2 - 1, width + 2, height + 1);
        g.setColor(0);
        // Anchor 0x14 is TOP|LEFT, matching drawTextPage.
        GraphicsUtil.drawWrappedText(g, this.dialogText, this.dialogScroll,
                textParams[1], textParams[2], y, textParams[4], 0x14);
        final int currKey = this.engine.getCurrentKey();
        // Any non-zero current key closes the dialog and resumes play in state 5, dropping the
        // text.
        if (currKey != 0) {
            this.engine.clearCurrentKey();
            this.engine.resetKeyBuffer();
            this.state = 5;//return to game state
            this.dialogText = null;
        }
    }

    private final void drawWinScreen(final Graphics g) {
        // Handles state 9. Key 65536 returns to the overlay menu with a rebuilt item list.
        GraphicsUtil.drawLabeledBox(g, 0, 0, 240, 320, "确定", null);
        drawOutlinedText(g, "游戏胜利！", 120, 160, 16776960, 13530624, 17);
        final int key = this.engine.getCurrentKey();
        if (key == 65536) {
            this.state = 2;
            this.overlay.enter(true);
            this.overlay.buildItemList();
            this.engine.clearCurrentKey();
            this.engine.resetKeyBuffer();
        }
    }


    public final void paint(final Graphics g) {
        // The counter rises before the try, so it advances even on frames whose handler throws.
        // drawLevelSelect uses it for blinking.
        this.frameCounter++;
        try {
            // 处理状态的分发
            if (this.nextState >= 0) {
                this.state = this.nextState;
                this.nextState = -1;
            }
            switch (this.state) {
                case 0:
                    this.engine.drawSplash(g);
                    break;
                case 1:
                    this.drawLoading(g);
                    break;
                case 2:
                    this.drawOverlay(g);
                    break;
                case 3:
                    // in-game menu
                    this.scene.render(g);
                    this.drawMainMenu(g);
                    break;
                case 4:
                    this.drawLoadProgress(g);
                    break;
                case 5:
                    // Play is the only state where the scene updates before rendering.
                    this.scene.update();
                    this.scene.render(g);
                    break;
                case 8:// 游戏失败， 是否重玩游戏
                    g.setColor(16777215);
                    GraphicsUtil.drawLabeledBox(g, 0, 0, 240, 320, strings[0], strings[1]);
                    g.setColor(16777215);
                    drawOutlinedText(g, "游戏失败，是否继续？", 120, 160, 16776960, 13530624, 17);
                    // Key 65536 replays in place. Lives become 3 and the store gets 2, and the
                    // same scene is ended and reset rather than reloaded. The scene counter is
                    // zeroed and savedSector set to -1. Key 131072 wipes all progress and returns
                    // to the overlay menu.
                    if (this.engine.getCurrentKey() == 65536) {
                        GameLevel.lives = 3;
                        setStoredLives(2);
                        this.scene.endScene();
                        this.scene.reset();
                        System.gc();
                        ActorManager.counter = 0;
                        ActorManager.savedSector = -1; // 重玩
                        this.state = 5;
                        this.engine.clearCurrentKey();
                        this.engine.resetKeyBuffer();
                    } else if (this.engine.getCurrentKey() == 131072) {
                        this.resetProgress();
                        this.state = 2;
                        this.overlay.enter(true);
                        this.overlay.buildItemList();
                        this.engine.clearCurrentKey();
                        this.engine.resetKeyBuffer();
                    }
                    break;
                case 9:
                    // win stage
                    this.drawWinScreen(g);
                    break;
                case 10:
                case 11:
                    this.drawTextPage(g);
                    break;
                case 14:
                    this.drawTitleScreen(g);
                    break;
                case 15:
                    this.drawInfoScreen(g);
                    break;
                case 16:
                    this.drawLevelSelect(g);
                    break;
                case 17:
                    // 新的关卡初始化
                    this.scene.endScene();
                    this.scene.reset();
                    this.scene.restorePosition(this.currentLevel);
                    System.gc();
                    this.state = 5;
                    break;
                case 18:
                    if (this.delayTicks > 0) {
                        this.delayTicks--;
                    }

                    // The scene's tickFormChange result and the delay must both be done before play
                    // resumes. Once delayTicks reaches 0 it stays at 0, so only tickFormChange gates
                    // further frames.
                    if ((this.scene.tickFormChange(this.delayTicks) && (this.delayTicks <= 0))) {
                        this.scene.removeOldForm();
                        this.state = 5;
                        final GameLevel pl = (GameLevel) this.scene.getFocus();
                        if (pl.type == 2) {
                            pl.restoreState();
                            pl.startTransition(9);
                        }
                    }
                    this.scene.renderWorld(g);
                    break;

                case 19:
                    this.scene.render(g);
                    ((GameLevel) this.scene.getFocus()).drawInfoPanel(g);
                    break;

                case 20:
                    // 开始新游戏
                    GraphicsUtil.drawLabeledBox(g, 0, 0, 240, 320, strings[0], strings[1]);
                    drawOutlinedText(g, "新的游戏会覆盖原来的", 120, 140, 16776960, 13530624, 17);
                    drawOutlinedText(g, "存档！是否要覆盖？", 120, 160, 16776960, 13530624, 17);
                    // Key 131072 cancels back to previousState. On key 65536, state 5 is set and
                    // then replaced by 4 inside startLevel, so the progress screen runs while the
                    // wiped save loads the map.
                    if (this.engine.getCurrentKey() == 131072) {
                        this.state = this.previousState;
                        this.engine.clearCurrentKey();
                        this.engine.resetKeyBuffer();
                    } else if (this.engine.getCurrentKey() == 65536) {
                        this.state = 5;
                        // 删除之前的存档游戏
                        this.resetProgress();
                        this.resumeSlot = -1;
                        this.engine.clearCurrentKey();
                        this.engine.resetKeyBuffer();
                        this.overlay.leave();
                        // 新游戏
                        this.startLevel(20);
                    }
                    break;
                case 21:
                    this.drawLoadingStatic(g);
                    break;
                case 22:
                    // startLevel changes state to 4, so this runs for a single frame.
                    this.startLevel(this.pendingLevel);
                    break;
                case 23:
                    // 没有存档 提示信息
                    g.setColor(16777215);
                    GraphicsUtil.drawLabeledBox(g, 0, 0, 240, 320, null, strings[3]);
                    g.setColor(16777215);
                    drawOutlinedText(g, "没有存档！", 120, 160, 16776960, 13530624, 17);
                    // Keys are cleared every frame here, whether or not they matched, so only a
                    // key present at this paint is seen.
                    if (this.engine.getCurrentKey() == 131072) {
                        this.state = 2;
                        this.overlay.enter(true);
                        this.overlay.buildItemList();
                    }
                    this.engine.clearCurrentKey();
                    this.engine.resetKeyBuffer();
                    break;
                case 24:
                    // 显示文本 是一个 dialog
                    this.drawTextDialog(g);
                    break;
                case 25:
                    this.drawDeathMessage(g);
                    break;
                default:
                    break;
            }
            return;
        } catch (final Exception l) {
            l.printStackTrace();
            return;
        }
    }

    private void drawLevelSelect(final Graphics g) {
        // Handles state 16.
        GraphicsUtil.fillRect(g, 0, 0, 240, 320, 0);
        g.setColor(255);
        g.drawRect(30, 20, 180, 270);
        // frameCounter % 6 gives frames 3 to 5 one string and frames 0 to 2 the other, so the
        // arrows shift every three frames.
        if (this.frameCounter % 6 > 2) {
            g.drawString("<  Level " + this.currentLevel + "   >", 120, 160, 17);
        } else {
            g.drawString("<   Level " + this.currentLevel + "    >", 120, 160, 17);
        }
        switch (this.engine.pollKey()) {
            // 左键
            case 1: {
                // Left and right keys (1 and 2) move currentLevel but never below 0 or above
                // maxLevel - 1. With maxLevel 0 the right key does nothing.
                if (this.currentLevel > 0) {
                    --this.currentLevel;
                }
                break;
            }
            // 右键
            case 2: {
                if (this.currentLevel < this.maxLevel - 1) {
                    ++this.currentLevel;
                }
                break;
            }
            // 开始游戏
            case 65536:
            // Key 16 or 65536 starts loading currentLevel as shown on screen.
            case 16: {
                this.loadLevelAsync();
                break;
            }
            default:
                break;
        }
    }

    private void drawLoadingStatic(final Graphics g) {
        // 开始画面
        GraphicsUtil.fillRect(g, 0, 0, 240, 320, 0);
        // 画起始画面
        if (this.backgroundImage != null) {
            // Anchor 0 is treated by MIDP as TOP|LEFT, so the image starts at the screen corner.
            final int scrW = 240;
            final int scrH = 320;
            g.setClip(0, 0, scrW, scrH);
            g.drawImage(this.backgroundImage, 0, 0, 0);
        }
        // splashTicks is not reset in this class. The prompt shows on even ticks from tick 10 on,
        // blinking every other frame.
        this.splashTicks++;
        if (this.splashTicks >= 10 && this.splashTicks % 2 == 0) {
            this.drawPressAnyKey(g);
        }
        final int key = this.engine.getCurrentKey();
        // Keys before tick 10 are ignored, and since all keys are cleared each frame they are not
        // queued for later.
        if (this.splashTicks >= 10 && key != 0) {

            this.state = 2;
            // Leaving state 21 frees the start image and opens the overlay menu.
            this.overlay.buildItemList();
            this.backgroundImage = null;
            this.overlay.enter(true);
        }
        this.engine.clearCurrentKey();
        this.engine.resetKeyBuffer();
    }

    private void drawMainMenu(final Graphics g) {
        // ***** 绘制 菜单文字 ******
        int cy = 0;
        int width = 0;
        int x = 0;
        int y = 0;
        // Panel height is 40 plus one font row per item, centred vertically. With 4 items and a 20
        // px font, h is 120 and cy is 100, so row k is drawn at y 120 + 20k.
        final int h = 40 + (engine.fontHeight * menuItemCount);
        cy = (320 - h) / 2;
        // A fixed 120 px width centred at x 60. Labels use anchor 17 so they are centred on x 120.
        width = 120;
        x = (240 - width) / 2;
        y = cy;
        drawPanel(g, x, y, width, h);
        for (int k = 0; k < menuItemCount; k++) {
            if (k == selectedMenuItem) {
                g.setColor(255, 255, 0);
            } else {
                g.setColor(255, 150, 0);
            }
            // Row 1 reflects the sound flag. When it is on, row 1 shows label 1 and sets volume 80
            // and calls play on every frame. When it is off, row 1 shows label menuItemCount at
            // volume 0.
            if (k == 1) {
                if (this.settings.readInt(0, 1) > 0) {
                    g.drawString(menuLabels[k], 120, (cy + 20) + (k * engine.fontHeight), 17);
                    this.sound.setVolume(0, 80);
                    this.sound.play(0, 1);
                } else {
                    g.drawString(menuLabels[menuItemCount], 120, (cy + 20 + (k * engine.fontHeight)), 17);
                    this.sound.setVolume(0, 0);
                }
            } else {
                g.drawString(menuLabels[k], 120, (cy + 20) + (k * engine.fontHeight), 17);
            }
        }
        final int key = this.engine.pollKey();
        // Key 4 moves up and key 8 moves down, both clamped to 0..menuItemCount - 1. Key 16 or
        // 65536 selects after the buffer is cleared.
        if (key == 4) {
            // up key
            if (this.selectedMenuItem > 0) {
                this.selectedMenuItem--;
            }
        } else {
            if (key == 8) {
                // down key
                if (this.selectedMenuItem < menuItemCount - 1) {
                    this.selectedMenuItem++;
                }
            } else {
                if (key == 16 || key == 65536) {
                    this.engine.resetKeyBuffer();
                    this.engine.clearCurrentKey();
                    this.onMenuSelect();
                }
            }
        }
    }


    /**
     * select menu item
     */
    private void onMenuSelect() {
        // Only item 0 rebuilds touch regions (the game buttons). The other items leave the menu
        // regions in place.
        switch (selectedMenuItem) {
            case 0: {
                // back to the game
                this.state = 5;
                this.setupGameButtons();
                break;
            }
            case 1: {
                // sound open or close
                final int level = this.settings.readInt(0, 1);
                // XOR with 1 flips 1 to 0 and 0 to 1. Any other stored value, such as 2, becomes 3
                // and still reads as on.
                this.settings.writeInt(0, 1, level ^ 1);
                break;
            }
            case 2: {
                // about the game
                this.dialogText = ResourceUtil.loadHeader("/res/string.bin", 0, textParams);
                this.dialogScroll = 0;
                this.previousState = this.state;
                this.state = 10;
                break;
            }
            case 3: {
                this.state = 2;
                this.overlay.enter(true);
                this.overlay.buildItemList();
                break;
            }
            default:
                break;
        }

    }

    /**
     * Only records the level. The actual load starts on the next paint in state 22.
     */
    public final void requestLevelStart(final int pendingLevel) {
        this.state = 22;
        this.pendingLevel = pendingLevel;
    }

    /**
     * draw the level loading progress bar
     */
    private void drawLoadProgress(final Graphics g) {
        GraphicsUtil.fillRect(g, 0, 0, 240, 320, 0);
        g.setColor(13530624);
        // A frame inset by 3 px with small squares in each corner.
        g.drawRect(3, 3, 233, 313);
        g.drawRect(0, 0, 6, 6);
        g.drawRect(233, 0, 6, 6);
        g.drawRect(0, 313, 6, 6);
        g.drawRect(233, 313, 6, 6);
        // 加载数据中 显示在正中央
        g.setColor(65280);
        final String daton = "加载数据中";
        g.getFont().stringWidth(daton);
        drawOutlinedText(g, daton, 120, 160, 16776960, 13530624, 17);
        // The bar holds 160 px inside a 161 px frame at x 40. A counter of 30 out of 120 fills 40
        // px.
        int cs = ActorManager.loadCounter * 160 / ActorManager.getVersion();
        // loadDone 1 fills the bar and hands over to play on this frame.
        if (this.loadDone == 1) {
            // 加载完毕
            cs = 160;
            this.state = 5;
        }
        g.setColor(255);
        g.fillRect(40, 280, 160 + 1, 11);
        g.setColor(13530624);
        g.drawRect(40, 280, 160 + 1, 11);
        g.setColor(0xffff00);
        g.fillRect(41, 281, cs, 10); // total length 160
    }

    private void drawTextPage(final Graphics g) {
        // The frame is placed 6 px left of and 16 px above the text origin taken from textParams.
        this.overlay.drawFrame(g, textParams[2] - 6, textParams[3] - 16);
        g.setColor(0);
        final boolean finished = GraphicsUtil.drawWrappedText(g, this.dialogText, this.dialogScroll,
                textParams[1], textParams[2], textParams[3], textParams[4], 0x14);
        final int key = this.engine.pollKey();
        // Key 65536 scrolls forward by param 1. When drawWrappedText reports the text finished,
        // the scroll wraps back to 0, so the pages cycle.
        if (key == 65536) {
            // next page, or back to the first one at the end
            if (finished) {
                this.dialogScroll = 0;
            } else {
                this.dialogScroll += textParams[1];
            }
            this.engine.clearCurrentKey();
            this.engine.resetKeyBuffer();
            return;
        }
        // Key 131072 closes the page and returns to previousState, which showHelp, showAbout or
        // the about menu item saved.
        if (key == 131072) {
            this.dialogScroll = 0;
            this.state = this.previousState;
            this.dialogText = null;
            this.engine.clearCurrentKey();
            this.engine.resetKeyBuffer();
        }
    }

    private void drawPressAnyKey(final Graphics g) {
        // Centred at y 213 below the middle of the start image.
        drawOutlinedText(g, "按任意键继续", 120, 213, 16776960, 13530624, 17);
    }

    /**
     * Draws text with a one-pixel outline
     */
    public static final void drawOutlinedText(final Graphics graphics, final String message, final int x, final int y, final int fill, final int outline, final int anchor) {
        // Four copies are offset one pixel left, right, up and down in the outline colour. The
        // fill copy is drawn last so it covers their centre, and the graphics colour is left set
        // to fill.
        graphics.setColor(outline);
        graphics.drawString(message, x + 1, y, anchor);
        graphics.drawString(message, x - 1, y, anchor);
        graphics.drawString(message, x, y + 1, anchor);
        graphics.drawString(message, x, y - 1, anchor);
        graphics.setColor(fill);
        graphics.drawString(message, x, y, anchor);
    }


    /**
     * 根据 id 读取关卡标志
     */

    public final int getLevelFlag(final int slot) {
        // A negative slot returns 0 without reading the store.
        if (slot < 0) {
            return 0;
        }
        final int finished = this.levelData.readInt(slot, 1);
        return finished;
    }

    public final void markLevelDone(final int slot) {
        // Unlike the player-data setters, the level-flag writes are saved right away.
        this.levelData.writeInt(slot, 1, 1);
        this.levelData.save();
    }

    public final void clearLevelFlag(final int slot) {
        this.levelData.writeInt(slot, 1, 0);
        this.levelData.save();
    }

    /**
     * 删除之前的存储索引
     */
    public final void resetProgress() {
        // Every level flag is erased, then slot 13 is set to 1 again, the same slot loadSaves sets
        // on start.
        final int LEVEL_OFF_STAR_FLAG_COUNT = 13;
        this.levelData.erase(); // erase all
        this.markLevelDone(LEVEL_OFF_STAR_FLAG_COUNT);
        this.levelData.save(); // save

        // 此外游戏相关的信息也需要删除掉
        this.playerData.erase();
        this.playerData.save();
        this.playerData.writeInt(0, 1, 2);
        this.goldData.erase();
        this.goldData.save();
        // Clears the scene counter, savedSector and resumeSlot so the next load starts without a
        // position to resume.
        ActorManager.counter = 0;
        ActorManager.savedSector = -1; // reset 当前的 关卡位置
        this.resumeSlot = -1;

        final ActorManager focusScene = this.scene;
        if (focusScene != null) {
            final Actor player = focusScene.getFocus();
            // The link target is cleared only when a scene with a focus actor exists. With a scene
            // but no focus, a message is printed instead.
            if (player != null) {
                GameLevel.linkTarget = null;
            } else {
                System.out.println("初始化失败 : init failed!");
            }
        }

        this.closeStores();
    }

    public final int getStoredLives() {
        // Lives live at offset 0 with width 1.
        return this.playerData.readInt(0, 1);
    }

    public final void setStoredLives(final int value) {
        // Does not save; the value persists when closeStores, exitGame or resetProgress runs.
        this.playerData.writeInt(0, 1, value);
    }

    public final int getStoredScore() {
        // Score uses offset 1 with width 4, fitting between lives at 0 and coins at 5.
        return this.playerData.readInt(1, 4);
    }

    public final void setStoredScore(final int score) {
        this.playerData.writeInt(1, 4, score);
    }

    public final int getStoredCoins() {
        return this.playerData.readInt(5, 2);
    }

    public final void closeStores() {
        // Calls save on each of the four stores in turn.
        this.playerData.save();
        this.levelData.save();
        this.goldData.save();
        this.settings.save();
    }

    public final void setStoredCoins(final int coins) {
        // Coins use offset 5 with width 2. Like the other setters, this writes without saving.
        this.playerData.writeInt(5, 2, coins);
    }

    public final int getStoredStage() {
        // Reads the same (7,2) field that loadLevel copies into GameLevel.savedTimer.
        return this.playerData.readInt(7, 2);
    }

    public final void setStoredStage(final int stage) {
        this.playerData.writeInt(7, 2, stage);
    }

    public final int getStoredMode() {
        // Reads the same (9,1) field that loadLevel copies into GameLevel.powerUp.
        return this.playerData.readInt(9, 1);
    }

    public final void setStoredMode(final int mode) {
        this.playerData.writeInt(9, 1, mode);
    }
}
