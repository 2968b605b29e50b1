/*
 * Runs every screen of a 208x208 game except stage play, as one integer state machine driven by
 * render(), which the host calls once per frame. Each draw method paints its screen, polls one key
 * and may change state. setState() also lays out the menu, and statics such as stage, saveSlots
 * and loadProgress carry data between screens. The usual path is: sound prompt 14, then loading 1
 * through advanceLoading(), then intro 22, then main menu 2. A new game then runs story 24, then
 * 17, then stage loading 4 through startStage(), and finally play 5. initGame() must run before
 * any sound or save call, and any exception thrown inside render() moves the game to error state
 * 100.
 */
package com.obvilio.game;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Main game controller managing state flow and screen rendering.
 *
 * Handles the menu system, intro animation, text screens, frame drawing,
 * sound options and save data.
 */
public final class GameController {
    /**
     * Set to true only by setState(24), the transition into the story crawl.
     */
    public boolean closing;
    /**
     * Stage index shared across screens. advanceLoading resets it to 0, the load path reads it
     * from save slot 1, and restoreStage copies it from nextStage. playStageMusic picks its track
     * from this value.
     */
    public static int stage;
    /**
     * Filled line by line by loadLines from a txt.bin section. The section may hold at most 45
     * lines, because a longer one would run past the end of the array.
     */
    public static final String[] textLines = new String[45];
    /**
     * Filled by loadValues with the number after the colon on each line, up to 45 lines.
     */
    public static final int[] valueTable = new int[45];
    /**
     * Filled by loadLabels with whole lines, up to 35 lines.
     */
    public static final String[] labelTable = new String[35];
    /**
     * Filled by loadNames with the text after the colon on each line, up to 50 lines.
     */
    public static final String[] entryNames = new String[50];
    /**
     * Cursor shared by the main, pause and sound menus. setState restores it from savedCursorMain
     * or savedCursorSub when entering states 2 or 3, and sets it to 0 for the sound menu.
     */
    private int selected;
    /**
     * Text of the help or about page from string.bin. initTextScroll measures it and
     * drawAboutScreen draws it.
     */
    private String message;
    /**
     * Counts frames once the intro has finished, so the continue prompt shows on 4 of every 10
     * frames (remainders 6 to 9).
     */
    private int frameCounter;
    /**
     * Current screen id, dispatched in render. The values used are 0, 1, 2, 3, 4, 5, 8, 10, 11,
     * 14, 15, 17, 19 to 24 and 100.
     */
    public int state;
    public int tickCount;
    /**
     * Engine screen that supplies key polling, the text height and the MIDlet used for exit.
     */
    protected com.obvilio.engine.GameScreen display;
    /**
     * Stage scene from this package, assigned in startStage once loading is done. render updates
     * and paints it while state is 5.
     */
    protected GameScreen scene;
    /**
     * Shared music player, created in initGame and used by every screen that starts or stops
     * tracks.
     */
    public static com.obvilio.util.MidiPlayer sound;
    public static boolean soundMuted;
    /**
     * Save store. In this class, readInt(1, 1) holds the stage and readInt(4, 1) holds the
     * save-slot count.
     */
    public com.obvilio.util.SaveData saveStore;
    private static int[] readBuffer = new int[5]; // buffer passed to loadTextWithHeader
    // ---- Menu layout ----
    private int menuX;
    private int menuY;
    private int menuWidth;
    private int menuItemHeight;
    private int menuSpacing;
    /**
     * Cursor positions kept while the player visits subscreens, so returning to the main (2) or
     * pause (3) menu puts the highlight back where it was.
     */
    private int savedCursorMain;
    private int savedCursorSub;
    /**
     * Set when a confirm key is pressed and consumed later in the same frame by the selection
     * switch. layoutMenu clears it, so a press never carries over into the next screen.
     */
    private boolean actionPending;
    // ---- Menu text pools ----
    private String[] menuItems = {
        "\u65b0\u7684\u6e38\u620f", "\u8f7d\u5165\u8fdb\u5ea6", // 新的游戏, 载入进度
        "\u97f3\u91cf\u63a7\u5236", "\u5e2e\u52a9",             // 音量控制, 帮助
        "\u5173\u4e8e", "\u9000\u51fa\u6e38\u620f"              // 关于, 退出游戏
    };
    /**
     * Order must match the cases in drawPauseMenu: 0 resume, 1 sound, 2 help, 3 main menu.
     */
    private String[] pauseMenuItems = {
        "\u8fd4\u56de\u6e38\u620f", "\u97f3\u91cf\u63a7\u5236",       // 返回游戏, 音量控制
        "\u5e2e\u52a9", "\u8fdb\u5165\u4e3b\u83dc\u5355"              // 帮助, 进入主菜单
    };
    /**
     * Indices map to volumes 80, 50 and 20 in drawSoundOptions; index 3 stops the music and sets
     * soundMuted.
     */
    private String[] soundLevels = {
        "\u5927", "\u4e2d", "\u5c0f", "\u5173\u95ed" // 大, 中, 小, 关闭
    };
    /**
     * Current step of runIntro, 0 to 12. Phase 12 repeats until the player presses FIRE.
     */
    private int introPhase;
    /**
     * Cached sprites fetched in initIntro: id 0x27 for the backdrop bands, 0x26 for the title and
     * 0x12 for the effect marks.
     */
    private com.obvilio.engine.CachedSprite backdrop;
    private com.obvilio.engine.CachedSprite titleSprite;
    private com.obvilio.engine.CachedSprite effectSprite;
    /**
     * Height of backdrop frame 0. The picture area between the top and bottom bands is 208 - 2 *
     * bandHeight tall, starting at y = bandHeight.
     */
    private int bandHeight;
    private int titleX, titleY;
    private int centerX, bottomY;
    private int effectWidth, effectHeight;
    /**
     * Top y of the four intro lines, computed in initIntro so that the block of lines sits in the
     * vertical middle of the screen.
     */
    private int lineStartY;
    private int scrollY;
    /**
     * One countdown shared by every intro phase. Each phase sets it to its own length before
     * moving on to the next phase.
     */
    private int timer;
    /**
     * Phase 4 walks actor by actor (actorIndex) and, within an actor, through the waypoint columns
     * of actorParams in steps of 3 (frameIndex).
     */
    private int actorIndex;
    private int frameIndex;
    /**
     * True when phase 4 must load the waypoint at frameIndex before counting down its hold time.
     */
    private boolean needStart;
    /**
     * Shows the death caption under the actor during a waypoint whose hold time is 10 or more
     * frames.
     */
    private boolean showSubtitle;
    private int linesShown;
    /**
     * Pixel gap between the intro lines. Three gaps are used for the four lines in lineStartY.
     */
    private int lineSpacing = 10;
    // ---- Intro sequence text pools ----
    private String[] introLines = {
        "\u4f20\u8bf4", // 传说
        "\u8fd9\u662f\u4e00\u4e2a\u88ab\u8bc5\u5492\u7684\u5730\u65b9", // 这是一个被诅咒的地方
        "\u6765\u8fc7\u7684\u4eba", // 来过的人
        "\u90fd\u4f1a\u6b7b" // 都会死
    };
    /**
     * Indexed by actorIndex in phase 4, one caption for each of the five actors.
     */
    private String[] deathNames = {
        "\u6316\u5fc3", // 挖心
        "\u5272\u5589", // 割喉
        "\u9524\u80f8", // 锤胸
        "\u65ad\u5934", // 断头
        "\u4e94\u9a6c\u5206\u5c38" // 五马分尸
    };
    /**
     * Waypoint rows indexed by actor; layoutIntro fills rows 0 to 4.
     */
    private int[][] actorParams = new int[6][9];
    /**
     * Five intro actors, all created from sheet 0x1f with different start frames.
     */
    private Sprite[] actors = new Sprite[5];
    // ---- Actor offset and position data ----
    private int offsetX = 16;
    private int offsetY = 0;
    /**
     * Offsets added to actorXs and actorYs in initIntro. With both at 0 the positions stay as
     * listed.
     */
    private int jitterX = 0;
    private int jitterY = 0;
    /**
     * Screen positions of the four effect marks and fallers (indices 0 to 3) and of the final
     * actor (index 4).
     */
    private int[] actorXs = {62, 116, 47, 140, 142};
    private int[] actorYs = {160, 163, 180, 182, 118};
    /**
     * Base points plus offsetX/offsetY. They are the end waypoint for actors 0 to 3 and the start
     * waypoint for actor 4.
     */
    private int[] actorBaseXs = {25, 144, 28, 133, 90};
    private int[] actorBaseYs = {86, 88, 159, 152, 25};
    /**
     * Four looping sprites placed at actorXs/actorYs 0 to 3 when intro phase 7 ends.
     */
    private Sprite[] fallers = new Sprite[4];
    private Sprite finalActor;
    /**
     * Six enemy slots, parallel to enemyStates and spawnTimers by index.
     */
    private Sprite[] enemies = new Sprite[6];
    /**
     * Set by spawnEnemies; until then updateEnemies does nothing.
     */
    private boolean enemiesActive;
    /**
     * Allows one spawn attempt. It is cleared after a spawn and set again by cullEnemies while a
     * slot is free, so at most one enemy appears per frame.
     */
    private boolean spawnDue;
    private int maxEnemies = 6;
    private int enemyCount = 0;
    /**
     * Re-rolled between 1 and 2 at each spawn attempt. It caps how many enemies in states 6 to 8
     * may be live before new ones are limited to states 4 and 5.
     */
    private int spawnLimit;
    private int[] enemyStates = new int[6]; // 0 means the slot is free
    /**
     * Countdown for each slot. A slot's timer only runs once the timer of the slot before it (slot
     * 5 for slot 0) has reached zero, so spawns ripple around the ring.
     */
    private int[] spawnTimers = new int[6];
    // Enemy movement and spawn ranges
    private int timerMinA = 8;
    /**
     * timerMinA..timerMaxA bounds the leftward speed and jitterMin..jitterMax the downward speed,
     * both re-rolled for every enemy on every frame.
     */
    private int timerMaxA = 13;
    private int jitterMin = 3;
    private int jitterMax = 6;
    /**
     * Spawn x range 208 to 238 is just past the right edge of the 208-wide screen, so enemies
     * enter from off screen.
     */
    private int spawnMinX = 208;
    private int spawnMaxX = 238;
    /**
     * Frame counter for the bobbing scroll arrows on the help and about pages; their position
     * changes every 2 frames.
     */
    int blinkCounter;
    /**
     * Story crawl step: 0 loads and wraps the text, 1 clears the screen once, 2 scrolls.
     */
    private int scrollPhase;
    /**
     * Y of the first story line. It starts at 208, just below the screen, and falls by 1 each
     * frame.
     */
    private int textY;
    private String storyText;
    private String[] storyLines;
    /**
     * Levels from 0 to 100 passed to fillBufferA and fillBufferB. runStory moves them by
     * scrollStep per frame while a line crosses the lower or upper band.
     */
    private int scrollBarTop;
    private int scrollBarBottom;
    private int scrollStep;
    /**
     * Top of the story view; the clip and the upper band in runStory are measured from this y.
     */
    private int viewTop;
    private int lineHeight;
    /**
     * Vertical offset of the help text, from -textTotalHeight (bottom) to 0 (top). Each UP or DOWN
     * press moves it by one line.
     */
    private int creditsOffset;
    /**
     * Thumb position inside the scroll bar, from 0 to textHeight - 4 - thumbLength.
     */
    private int thumbOffset;
    private int thumbLength;
    private int arrowX;
    private int barY;
    private int barWidth;
    private int barHeight;
    private int textLeft;
    private int textTop;
    private int textWidth;
    private int textHeight;
    private int textTotalHeight;
    /**
     * Pixels moved per key press: one text line for the text, and thumbStepSize for the thumb.
     */
    private int scrollStepSize;
    private int thumbStepSize;
    private int helpLineHeight;
    /**
     * True while the pause menu was opened from a stage. Subscreens then go back with setState(2)
     * followed by setState(3), which lands on the pause menu instead of the main menu.
     */
    private boolean returnToMenu;
    /**
     * State that was active when the game was paused (5 or 18), or -1. Resuming only happens when
     * it is 5.
     */
    private int returnState = -1;
    /**
     * Stage to run after the story, copied into stage by restoreStage.
     */
    public int nextStage;
    /**
     * Step counter for the step-by-step loaders (initPhase, loadPhase). It also drives the
     * progress bars, and returnToTitle resets it to 0.
     */
    public static int loadProgress;
    public String errorText;
    /**
     * Up to ten (x, y, z) entries filled by loadRecordTable. clearRecords sets column 0 to -1 to
     * mark empty rows.
     */
    public static int[][] slotTable = new int[10][3];
    /**
     * 50 rows of three values, allocated by resetStageTable. The table is saved and loaded value
     * by value at store index i * 3 + column.
     */
    public static int[][] stageTable;
    /**
     * Save-slot count read from store int 4. A value of 0 means a fresh game, which startStage
     * treats by resetting the store.
     */
    public static int saveSlots;
    public static int sectionStory = 0; // section indices in /res/txt.bin
    public static int sectionLines = 1;
    public static int sectionLabels = 2;
    public static int sectionRecords = 3;
    public static int sectionNames = 4;
    public static int sectionValues = 5;
    /**
     * Read by loadRecordTable. The help screen text comes from string.bin instead.
     */
    public static int sectionHelp = 6;
    /**
     * Pixel width of one wide glyph, measured in advanceLoading. wrapText subtracts it from every
     * wrap width.
     */
    public static int charWidth;

    // ---- Construction and dispatch ----

    public GameController(com.obvilio.engine.GameScreen display) {
        // Starts in state 0, where render hands painting to the display until openSoundPrompt
        // moves on.
        this.display = display;
        this.state = 0;
    }

    public final com.obvilio.engine.GameScreen getDisplay() {
        return display;
    }

    // ---- State transitions ----

    public final void setState(int nextState) {
        // Lays out the menu for screens that use one: main 2 and pause 3 at y 30 with width 80
        // (menuX 64, item rows at 30, 54, 78, …), dialogs at y 100 with width 104 (menuX 52), and
        // the sound menu at y 50.
        switch (nextState) {
            case 2:
                layoutMenu(30, 80, 22, 2);
                // Main and pause menus reuse the same geometry but keep separate saved cursors.
                selected = savedCursorMain;
                break;
            case 3:
                layoutMenu(30, 80, 22, 2);
                selected = savedCursorSub;
                break;
            case 10:
            case 11:
            case 15:
            case 19:
            case 20:
                // The confirm dialogs (load 19, exit 20, overwrite 15) draw a single box at menuY
                // - menuItemHeight / 2 = 89. Help (10) and about (11) do not use the menu
                // geometry.
                layoutMenu(104, 100, 22, 2);
                break;
            case 23:
                layoutMenu(50, 50, 22, 2);
                selected = 0;
                break;
            case 24:
                // Entering the story crawl also clears nextStage, so after the crawl restoreStage
                // starts stage 0.
                closing = true;
                nextStage = 0;
                break;
        }
        switch (nextState) {
            case 8:
            case 21:
                // The ending screens switch to track 6 only when music is already playing, so a
                // muted game stays silent.
                if (sound.isPlaying()) {
                    sound.stop(true);
                    sound.reload("/res/sound.bin", 6);
                    sound.play(6, -1);
                }
                break;
        }
        // The state is assigned after the layout, so the next render draws with the new geometry.
        this.state = nextState;
    }

    /**
     * Configure menu geometry.
     */
    private void layoutMenu(int topY, int width, int itemHeight, int gap) {
        // Center horizontally on 208-wide screen
        this.menuX = 104 - width / 2;
        // Unlike menuX, the y value is the top edge of the first row. Each later row is
        // menuItemHeight + menuSpacing (24 px) further down.
        this.menuY = topY;
        this.menuWidth = width;
        this.menuItemHeight = itemHeight;
        this.menuSpacing = gap;
        // Clearing here drops any confirm press left over from the screen being left.
        this.actionPending = false;
    }

    // ---- Main menu ----

    private void drawMainMenu(Graphics g) {
        // Each frame repaints the whole menu and then handles at most one key, so selection
        // changes appear on the next frame.
        drawBackground(g);
        for (int i = 0; i < menuItems.length; i++) {
            g.setClip(0, 0, 208, 208);
            // Row i has top y menuY + i * 24; the black fill is inset 3 px inside the frame on
            // every side.
            GameScreen.drawFrame(g, menuX, menuY + i * (menuItemHeight + menuSpacing),
                    menuWidth, menuItemHeight, 1,
                    menuX, menuY + i * (menuItemHeight + menuSpacing),
                    menuWidth, menuItemHeight);
            com.obvilio.util.RenderUtil.fillArea(g,
                    menuX + 3, menuY + i * (menuItemHeight + menuSpacing) + 3,
                    menuWidth - 6, menuItemHeight - 6, 0);
            // The highlighted row uses a different pair of text colours; all other rows share the
            // normal pair.
            if (i != selected) {
                com.obvilio.util.RenderUtil.drawOutlinedText(g, menuItems[i],
                        menuX + menuWidth / 2,
                        menuY + i * (menuItemHeight + menuSpacing) + (menuItemHeight - g.getFont().getHeight()) / 2,
                        0, 1997102, 17);
            } else {
                com.obvilio.util.RenderUtil.drawOutlinedText(g, menuItems[i],
                        menuX + menuWidth / 2,
                        menuY + i * (menuItemHeight + menuSpacing) + (menuItemHeight - g.getFont().getHeight()) / 2,
                        14155826, 16776371, 17);
            }
        }

        drawSoftKeys(g, "\u786e\u8ba4", "\u9000\u51fa");

        int key = display.pollKey();
        switch (key) {
            case 4: // UP
                // Movement is clamped at both ends, with no wrap-around.
                if (--selected < 0) selected = 0;
                display.resetKeys();
                break;
            case 8: // DOWN
                if (++selected >= menuItems.length) selected = menuItems.length - 1;
                display.resetKeys();
                break;
            case 16: // FIRE
            case 65536: // left soft key
                // The cursor is remembered before acting so that returning to the main menu puts
                // the highlight on the chosen item.
                savedCursorMain = selected;
                actionPending = true;
                display.resetKeys();
                break;
            case 131072: // right soft key
                // The right soft key always opens the exit dialog, whatever item is highlighted,
                // without setting actionPending.
                setState(20);
                savedCursorMain = selected;
                display.resetKeys();
                break;
        }

        if (!actionPending) return;

        switch (selected) {
            case 0: // Start new game
                // An existing save (count above 0) must be confirmed for overwrite first.
                // Otherwise a fresh stage table is built from record 0 of txt.bin, written out and
                // the story crawl starts.
                saveSlots = saveStore.readInt(4, 1);
                if (saveSlots > 0) {
                    setState(15);
                } else {
                    // Order matters: loadStageTable writes into the table that resetStageTable
                    // allocates, and writeSaveData saves that table.
                    resetStageTable();
                    saveSlots = 0;
                    loadStageTable(0);
                    writeSaveData();
                    setState(24);
                }
                break;
            case 1: // Load saved game
                // Both values are read before the dialog so that drawLoadConfirm can show "no
                // save" when saveSlots is 0.
                stage = saveStore.readInt(1, 1);
                saveSlots = saveStore.readInt(4, 1);
                setState(19);
                break;
            case 2: // Volume control
                setState(23);
                break;
            case 3: // Help
                // Help is block 0 of string.bin. initTextScroll must run on the new text before
                // drawAboutScreen paints it.
                message = com.obvilio.util.ResourceLoader.loadTextWithHeader("/res/string.bin", 0, readBuffer);
                setState(10);
                initTextScroll(g, message);
                break;
            case 4: // About
                message = com.obvilio.util.ResourceLoader.loadTextWithHeader("/res/string.bin", 1, readBuffer);
                setState(11);
                initTextScroll(g, message);
                break;
            case 5: // Quit
                setState(20);
                break;
        }
        // The flag is cleared after any item runs, so one press acts only once.
        actionPending = false;
    }

    /**
     * Draw soft key hints at bottom of screen.
     */
    private void drawSoftKeys(Graphics g, String leftLabel, String rightLabel) {
        g.setClip(0, 0, 208, 208);
        // A null label draws nothing; the load dialog uses this to hide "yes" when there is no
        // save.
        if (leftLabel != null) {
            com.obvilio.util.RenderUtil.drawOutlinedText(g, leftLabel, 10, 198, 0,
                    12577679, 36);
        }
        if (rightLabel != null) {
            com.obvilio.util.RenderUtil.drawOutlinedText(g, rightLabel, 198, 198, 0,
                    12577679, 40);
        }
    }

    // ---- Confirmation dialogs ----

    private void drawSaveConfirm(Graphics g) {
        // Same dialog layout as the load and exit dialogs: one box centred on menuY with one line
        // of text.
        drawBackground(g);
        GameScreen.drawFrame(g, menuX, menuY - menuItemHeight / 2, menuWidth, menuItemHeight, 1,
                menuX, menuY - menuItemHeight / 2, menuWidth, menuItemHeight);
        com.obvilio.util.RenderUtil.fillArea(g, menuX + 3, menuY - menuItemHeight / 2 + 3,
                menuWidth - 6, menuItemHeight - 6, 0);
        com.obvilio.util.RenderUtil.drawOutlinedText(g, "\u662f\u5426\u8986\u76d6\u5b58\u6863", // 是否覆盖存档
                menuX + menuWidth / 2, menuY - g.getFont().getHeight() / 2,
                0, 1997102, 17);
        drawSoftKeys(g, "\u662f", "\u5426");
        int key = display.pollKey();
        switch (key) {
            case 16:
            case 65536:
                // Confirming runs the same fresh-game sequence as choosing New Game with no save
                // present, then starts the story crawl.
                resetStageTable();
                saveSlots = 0;
                loadStageTable(0);
                writeSaveData();
                setState(24);
                display.resetKeys();
                break;
            case 131072:
                setState(2);
                display.resetKeys();
                break;
        }
    }

    private void drawLoadConfirm(Graphics g) throws IOException, InterruptedException {
        drawBackground(g);
        GameScreen.drawFrame(g, menuX, menuY - menuItemHeight / 2, menuWidth, menuItemHeight, 1,
                menuX, menuY - menuItemHeight / 2, menuWidth, menuItemHeight);
        com.obvilio.util.RenderUtil.fillArea(g, menuX + 3, menuY - menuItemHeight / 2 + 3,
                menuWidth - 6, menuItemHeight - 6, 0);

        // With no save the dialog only offers a way back, and the confirm keys below do nothing.
        if (saveSlots <= 0) {
            com.obvilio.util.RenderUtil.drawOutlinedText(g, "\u6682\u65e0\u5b58\u6863", // 暂无存档
                    menuX + menuWidth / 2, menuY - g.getFont().getHeight() / 2,
                    0, 1997102, 17);
            drawSoftKeys(g, null, "\u8fd4\u56de"); // 返回
        } else {
            com.obvilio.util.RenderUtil.drawOutlinedText(g, "\u662f\u5426\u8f7d\u5165\u5b58\u6863", // 是否载入存档
                    menuX + menuWidth / 2, menuY - g.getFont().getHeight() / 2,
                    0, 1997102, 17);
            drawSoftKeys(g, "\u662f", "\u5426");
        }

        int key = display.pollKey();
        switch (key) {
            case 16:
            case 65536:
                // Returns before resetKeys, so a confirm press here takes no action.
                if (saveSlots <= 0) return;
                // The save data fills stageTable, saveSlots and stage. returnToTitle then sets
                // state 4 and loadProgress 0, so the following frames load the saved stage through
                // drawEnterGame.
                loadSaveData();
                returnToTitle(g);
                display.resetKeys();
                break;
            case 131072:
                setState(2);
                display.resetKeys();
                break;
        }
    }

    // ---- Pause menu ----

    private void drawPauseMenu(Graphics g) {
        drawBackground(g);
        for (int i = 0; i < pauseMenuItems.length; i++) {
            g.setClip(0, 0, 208, 208);
            GameScreen.drawFrame(g, menuX, menuY + i * (menuItemHeight + menuSpacing),
                    menuWidth, menuItemHeight, 1,
                    menuX, menuY + i * (menuItemHeight + menuSpacing),
                    menuWidth, menuItemHeight);
            com.obvilio.util.RenderUtil.fillArea(g,
                    menuX + 3, menuY + i * (menuItemHeight + menuSpacing) + 3,
                    menuWidth - 6, menuItemHeight - 6, 0);
            if (i != selected) {
                com.obvilio.util.RenderUtil.drawOutlinedText(g, pauseMenuItems[i],
                        menuX + menuWidth / 2,
                        menuY + i * (menuItemHeight + menuSpacing) + (menuItemHeight - g.getFont().getHeight()) / 2,
                        0, 1997102, 17);
            } else {
                com.obvilio.util.RenderUtil.drawOutlinedText(g, pauseMenuItems[i],
                        menuX + menuWidth / 2,
                        menuY + i * (menuItemHeight + menuSpacing) + (menuItemHeight - g.getFont().getHeight()) / 2,
                        14155826, 16776371, 17);
            }
        }
        drawSoftKeys(g, "\u786e\u8ba4", "\u8fd4\u56de"); // 确认, 返回

        int key = display.pollKey();
        switch (key) {
            case 4:
                if (--selected < 0) selected = 0;
                display.resetKeys();
                break;
            case 8:
                if (++selected >= pauseMenuItems.length) selected = pauseMenuItems.length - 1;
                display.resetKeys();
                break;
            case 16:
            case 65536:
                actionPending = true;
                savedCursorSub = selected;
                display.resetKeys();
                break;
            case 131072:
                // The right soft key resumes only when the pause came from state 5. From state 18
                // it just remembers the cursor and stays in the menu.
                if (returnState == 5) {
                    state = 5;
                    returnToMenu = false;
                    // togglePause stopped the music, so resuming restarts the stage track.
                    playStageMusic();
                }
                savedCursorSub = selected;
                display.resetKeys();
                break;
        }

        if (!actionPending) return;

        switch (selected) {
            case 0: // Back to game
                if (returnState == 5) {
                    state = 5;
                    returnToMenu = false;
                    playStageMusic();
                }
                break;
            case 1: // Sound/volume settings
                setState(23);
                break;
            case 2: // Help
                message = com.obvilio.util.ResourceLoader.loadTextWithHeader("/res/string.bin", 0, readBuffer);
                setState(10);
                initTextScroll(g, message);
                break;
            case 3: // Return to main menu
                // Clearing returnToMenu makes later back presses on subscreens lead to the main
                // menu instead of this pause menu.
                returnToMenu = false;
                setState(2);
                break;
        }
        actionPending = false;
    }

    // ---- Title/loading screens ----

    private void drawBackground(Graphics g) {
        // The fill clears the screen and drawFrame(…, 0) puts a border around the full 208x208
        // area; every menu and dialog starts with this.
        com.obvilio.util.RenderUtil.fillArea(g, 0, 0, 208, 208, 0);
        drawFrame(g, 0, 0, 208, 208, 0);
    }

    private void drawLoadingScreen(Graphics g) throws IOException, InterruptedException {
        // One loading step runs before the screen is drawn. When the last step finishes,
        // advanceLoading has already moved the game to the intro.
        advanceLoading(g);
        com.obvilio.util.RenderUtil.fillArea(g, 0, 0, 208, 208, 0);
        com.obvilio.util.RenderUtil.drawOutlinedText(g, "\u52a0\u8f7d\u6570\u636e\u4e2d", 104, 104,
                0, 7825485, 17); // 加载数据中
        // Maximum 3. For example, loadProgress 1 fills ((174 << 10) / 3 * 1) >> 10 = 58 of the 174
        // inner pixels.
        drawProgressBar(g, 15, 138, 178, 6, 5570577, 16618087, loadProgress, 3);
    }

    // ---- Intro sequence / opening animation ----

    private void initIntro() {
        // Load failures are printed and ignored, and setup continues with whatever the cache
        // holds.
        try {
            com.obvilio.engine.CachedSprite.load(0x12, 2);
            com.obvilio.engine.CachedSprite.load(0x1f, 2);
            com.obvilio.engine.CachedSprite.load(0x25, 2);
            com.obvilio.engine.CachedSprite.load(0x26, 2);
            com.obvilio.engine.CachedSprite.load(0x27, 2);
        } catch (Exception e) {
            e.printStackTrace();
        }
        backdrop = com.obvilio.engine.CachedSprite.get(0x27);
        titleSprite = com.obvilio.engine.CachedSprite.get(0x26);
        effectSprite = com.obvilio.engine.CachedSprite.get(0x12);
        // The poster image goes into the shared splash slot 0; releaseIntroAssets clears it again.
        com.obvilio.engine.GameScreen.splashImages[0] = com.obvilio.util.ResourceLoader.loadImage("/res/poster.bin", 0);
        // All five actors share sheet 0x1f with type 31. The frames set below give each one a
        // different pose.
        actors[0] = Sprite.create(31, com.obvilio.engine.SpriteSheet.getCached(0x1f));
        actors[1] = Sprite.create(31, com.obvilio.engine.SpriteSheet.getCached(0x1f));
        actors[2] = Sprite.create(31, com.obvilio.engine.SpriteSheet.getCached(0x1f));
        actors[3] = Sprite.create(31, com.obvilio.engine.SpriteSheet.getCached(0x1f));
        actors[4] = Sprite.create(31, com.obvilio.engine.SpriteSheet.getCached(0x1f));
        actors[0].setFrame(0);
        actors[1].setFrame(1);
        actors[2].setFrame(4);
        actors[3].setFrame(3);
        actors[4].setFrame(2);
        bandHeight = backdrop.getFrameHeight(0);
        // The title sprite is centred on the screen using frame 0's size.
        titleX = (208 - titleSprite.getFrameWidth(0)) / 2;
        titleY = (208 - titleSprite.getFrameHeight(0)) / 2;
        centerX = 104;
        // The poster is later drawn with its bottom edge at this y, the top of the lower band.
        bottomY = 208 - bandHeight;
        effectWidth = effectSprite.getFrameWidth(0);
        effectHeight = effectSprite.getFrameHeight(0);
        // For example, with a text height of 12: (208 - 48 - 30) / 2 = 65, so the lines start at y
        // 65, 87, 109 and 131.
        lineStartY = (208 - display.textHeight * 4 - lineSpacing * 3) / 2;
        introPhase = 0;
        // The backdrop starts pushed out by one band height, and phase 1 slides it in.
        scrollY = bandHeight;
        timer = 5;
        // The offsets are added on every call, so calling this again shifts the positions further
        // unless both offsets are 0.
        for (int i = 0; i < actorXs.length; i++) {
            actorXs[i] += jitterX;
            actorYs[i] += jitterY;
        }
    }

    // Each actor row holds three waypoints of (x, y, frames): start, middle and end.
    private void layoutIntro(int y) {
        // Actors 0 to 3 start at (104, 124) and hold there 10 frames, hold 1 frame at the midpoint
        // and 1 frame at their base point. Actor 4 does the reverse and holds its last waypoint
        // for 10 frames.
        for (int i = 0; i < actors.length; i++) {
            switch (i) {
                case 0:
                    actorParams[i][0] = 104;
                    actorParams[i][1] = 124;
                    actorParams[i][2] = 10;
                    actorParams[i][5] = 1;
                    actorParams[i][8] = 1;
                    break;
                case 1:
                    actorParams[i][0] = 104;
                    actorParams[i][1] = 124;
                    actorParams[i][2] = 10;
                    actorParams[i][5] = 1;
                    actorParams[i][8] = 1;
                    break;
                case 2:
                    actorParams[i][0] = 104;
                    actorParams[i][1] = 124;
                    actorParams[i][2] = 10;
                    actorParams[i][5] = 1;
                    actorParams[i][8] = 1;
                    break;
                case 3:
                    actorParams[i][0] = 104;
                    actorParams[i][1] = 124;
                    actorParams[i][2] = 10;
                    actorParams[i][5] = 1;
                    actorParams[i][8] = 1;
                    break;
            }
        }
        for (int i = 0; i < actors.length; i++) {
            switch (i) {
                case 0:
                    // The end point is each actor's own base point plus the offset. For actor 0
                    // that is (25 + 16, 86 + 0) = (41, 86).
                    actorParams[i][6] = actorBaseXs[i] + offsetX;
                    actorParams[i][7] = actorBaseYs[i] + offsetY;
                    break;
                case 1:
                    actorParams[i][6] = actorBaseXs[i] + offsetX;
                    actorParams[i][7] = actorBaseYs[i] + offsetY;
                    break;
                case 2:
                    actorParams[i][6] = actorBaseXs[i] + offsetX;
                    actorParams[i][7] = actorBaseYs[i] + offsetY;
                    break;
                case 3:
                    actorParams[i][6] = actorBaseXs[i] + offsetX;
                    actorParams[i][7] = actorBaseYs[i] + offsetY;
                    break;
                case 4:
                    // Actor 4 moves in the opposite direction: from its base point (106, 25) to
                    // the centre point (104, 124).
                    actorParams[i][0] = actorBaseXs[i] + offsetX;
                    actorParams[i][1] = actorBaseYs[i] + offsetY;
                    actorParams[i][2] = 1;
                    actorParams[i][5] = 1;
                    actorParams[i][8] = 10;
                    actorParams[i][6] = 104;
                    actorParams[i][7] = 124;
                    break;
            }
        }
        for (int i = 0; i < actors.length; i++) {
            switch (i) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                    // The midpoint is halfway between start and end, with division truncating
                    // toward zero. For actor 0: (41 - 104) / 2 + 104 = -31 + 104 = 73, and (86 -
                    // 124) / 2 + 124 = 105.
                    actorParams[i][3] = (actorParams[i][6] - actorParams[i][0]) / 2 + actorParams[i][0];
                    actorParams[i][4] = (actorParams[i][7] - actorParams[i][1]) / 2 + actorParams[i][1];
                    break;
            }
        }
    }

    private void spawnFallers() {
        // Each faller gets its own looping type-37 sprite. frameTick i * 3 starts them 3 ticks
        // apart so their animations do not run in step.
        for (int i = 0; i < fallers.length; i++) {
            Sprite faller = Sprite.create(37, com.obvilio.engine.SpriteSheet.getCached(37));
            fallers[i] = faller;
            fallers[i].setFrame(0);
            faller = fallers[i];
            faller.looping = true;
            faller.frameTick = i * 3;
            faller = fallers[i];
            faller.posX = actorXs[i];
            faller.posY = actorYs[i];
        }
    }

    private void initFinalActor() {
        // The final actor uses the same sheet 53 as the enemies and stands at slot 4 of
        // actorXs/actorYs.
        finalActor = Sprite.create(53, com.obvilio.engine.SpriteSheet.getCached(53));
        finalActor.setFrame(0);
        finalActor.looping = true;
        finalActor.posX = actorXs[4];
        finalActor.posY = actorYs[4];
    }

    private void drawBackdrop(Graphics g, int topOffset) {
        // Does nothing before initIntro has set the backdrop. Negative offsets are clamped to 0.
        if (backdrop == null) return;
        if (topOffset < 0) topOffset = 0;

        g.setClip(0, 0, 208, 208);
        // Four copies fill the corners. The flags are the ones drawFrame uses for its right and
        // bottom corners: Integer.MIN_VALUE (0x80000000) for the right copies and 0x40000000 for
        // the bottom ones. As topOffset falls to 0, the top pair moves down and the bottom pair
        // moves up.
        backdrop.draw(g, 0, 0 - topOffset, 0);
        backdrop.draw(g, 208, 0 - topOffset, Integer.MIN_VALUE);
        backdrop.draw(g, 0, 208 + topOffset, 1073741824);
        backdrop.draw(g, 208, 208 + topOffset, -1073741824);
    }

    /**
     * Step the intro animation state machine.
     * Returns true when the intro is complete.
     */
    private boolean runIntro(Graphics g) {
        // Every phase starts from a cleared screen, so each phase redraws everything it shows.
        com.obvilio.util.RenderUtil.fillArea(g, 0, 0, 208, 208, 0);
        switch (introPhase) {
            case 0:
                // Phase 0 waits 6 frames (timer 5 down to 0) and leaves timer at -1.
                if (timer-- == 0) introPhase++;
                break;
            case 1:
                drawBackdrop(g, scrollY);
                // Phase 1 speeds up as it goes. timer starts at 0, so with bandHeight 30 the
                // offset goes 30, 25, 15, 0, -20, and the phase ends once it drops below 0.
                timer++;
                scrollY -= bandHeight / 6 * timer;
                if (scrollY < 0) {
                    timer = 5;
                    introPhase++;
                }
                break;
            case 2:
                drawBackdrop(g, 0);
                // Phase 2 holds the closed bands for 6 frames before the text starts.
                if (timer-- == 0) {
                    timer = 15;
                    linesShown = 1;
                    introPhase++;
                }
                break;
            case 3:
                drawBackdrop(g, 0);
                g.setClip(0, 0, 208, 208);
                // Phase 3 shows one more intro line every 15 frames on top of the closed backdrop.
                for (int line = 0; line < linesShown; line++) {
                    com.obvilio.util.RenderUtil.drawOutlinedText(g, introLines[line], 104,
                            lineStartY + line * (display.textHeight + lineSpacing),
                            14155837, 14743778, 17);
                }
                if (--timer <= 0) {
                    if (linesShown == introLines.length) {
                        timer = 16;
                    } else {
                        timer = 15;
                    }
                    // When the fourth line has been on screen for its 15 frames, the middle area
                    // is filled, the actor waypoints are built and phase 4 starts from actor 0,
                    // waypoint 0.
                    if (++linesShown > introLines.length) {
                        com.obvilio.util.RenderUtil.fillArea(g, 0, bandHeight,
                                208, 208 - bandHeight * 2, 16777215);
                        actorIndex = 0;
                        frameIndex = 0;
                        needStart = true;
                        showSubtitle = false;
                        layoutIntro(bandHeight);
                        introPhase++;
                    }
                }
                break;
            case 4:
                // Loads the next waypoint's position and hold time. A hold of 10 or more frames
                // also turns on the caption.
                if (needStart) {
                    actors[actorIndex].posX = actorParams[actorIndex][frameIndex];
                    actors[actorIndex].posY = actorParams[actorIndex][frameIndex + 1];
                    timer = actorParams[actorIndex][frameIndex + 2];
                    needStart = false;
                    if (timer >= 10) showSubtitle = true;
                }
                if (--timer <= 0) {
                    // Each actor row has 9 columns, so after three waypoints the walk moves to the
                    // next actor. After actor 4 it fills the middle area and goes to phase 5.
                    frameIndex += 3;
                    if (frameIndex >= actorParams[actorIndex].length) {
                        actorIndex++;
                        if (actorIndex >= actors.length) {
                            com.obvilio.util.RenderUtil.fillArea(g, 0,
                                    bandHeight, 208, 208 - bandHeight * 2, 6553616);
                            introPhase++;
                        }
                        frameIndex = 0;
                    }
                    // The caption is cleared whenever a waypoint ends. The caption below therefore
                    // never reads deathNames with actorIndex 5.
                    showSubtitle = false;
                    needStart = true;
                }
                // Draws every actor up to the current one, so finished actors stay on screen at
                // their last waypoint. The actorIndex bound skips drawing on the frame the last
                // actor ends.
                for (int a = 0; a <= actorIndex && actorIndex < actors.length; a++) {
                    actors[a].engine.drawEntry(g, actors[a].posX, actors[a].posY,
                            actors[a].frameCode, actors[a].frameTick, actors[a].extra);
                }
                if (showSubtitle) {
                    g.setClip(0, 0, 208, 208);
                    com.obvilio.util.RenderUtil.drawOutlinedText(g, deathNames[actorIndex],
                            104, 208 - bandHeight - 20, 14155837, 14743778, 17);
                }
                // The backdrop is drawn last so the bands cover any actor that pokes into them.
                drawBackdrop(g, 0);
                break;
            case 5:
                // Phase 5 shows all five actors for a single frame, then sets a 7-frame flash.
                for (int a = 0; a < actors.length; a++) {
                    actors[a].engine.drawEntry(g, actors[a].posX, actors[a].posY,
                            actors[a].frameCode, actors[a].frameTick, actors[a].extra);
                }
                introPhase++;
                timer = 6;
                drawBackdrop(g, 0);
                break;
            case 6:
                drawBackdrop(g, 0);
                // With timer going from 6 down to 0, frames 6 and 4 fill the middle, frames 5, 3
                // and 1 show the title, and frames 2 and 0 show only the backdrop.
                if (timer % 2 == 0) {
                    if (timer >= 4) {
                        com.obvilio.util.RenderUtil.fillArea(g, 0, bandHeight, 208,
                                208 - bandHeight * 2, 16777215);
                    }
                } else {
                    titleSprite.draw(g, titleX, titleY, 0);
                }
                // Enemies start at timer 3 and from then on are drawn every frame by updateEnemies
                // at the end of this method.
                if (timer == 3) spawnEnemies();
                if (--timer < 0) {
                    introPhase++;
                    timer = 4;
                }
                break;
            case 7:
                drawBackdrop(g, 0);
                // Phase 7 keeps the title up for 4 more frames, then places the fallers.
                if (timer-- > 0) {
                    titleSprite.draw(g, titleX, titleY, 0);
                } else {
                    spawnFallers();
                    introPhase++;
                    timer = 6;
                }
                break;
            case 8:
                drawBackdrop(g, 0);
                // Timer values 6 and 4 flash the middle and 5 shows only the backdrop. From 3 down
                // to 0 the poster and the four effect marks appear.
                if (timer < 4) {
                    g.setClip(0, 0, 208, 208);
                    // Anchor 0x21 is HCENTER | BOTTOM, so the poster's bottom edge sits centred on
                    // (104, bottomY).
                    g.drawImage(com.obvilio.engine.GameScreen.splashImages[0], centerX, bottomY, 0x21);
                    for (int i = 0; i < 4; i++) {
                        effectSprite.draw(g, actorXs[i] - effectWidth / 2,
                                actorYs[i] - effectHeight, 0);
                    }
                } else if (timer % 2 == 0) {
                    com.obvilio.util.RenderUtil.fillArea(g, 0, bandHeight,
                            208, 208 - bandHeight * 2, 16777215);
                }
                if (--timer < 0) {
                    timer = 8;
                    introPhase++;
                }
                break;
            case 9:
                g.drawImage(com.obvilio.engine.GameScreen.splashImages[0], centerX, bottomY, 0x21);
                // Phase 9 keeps marks 0 and 1 and animates fallers 2 and 3 in place of marks 2 and
                // 3, for 9 frames.
                for (int i = 0; i < 2; i++) {
                    effectSprite.draw(g, actorXs[i] - effectWidth / 2,
                            actorYs[i] - effectHeight, 0);
                }
                for (int i = 2; i < fallers.length; i++) {
                    fallers[i].engine.drawEntry(g, fallers[i].posX, fallers[i].posY,
                            fallers[i].frameCode, fallers[i].frameTick, fallers[i].extra);
                    fallers[i].update();
                }
                drawBackdrop(g, 0);
                if (--timer < 0) {
                    timer = 8;
                    introPhase++;
                }
                break;
            case 10:
                g.drawImage(com.obvilio.engine.GameScreen.splashImages[0], centerX, bottomY, 0x21);
                // Phase 10 animates all four fallers for 9 frames, then creates the final actor.
                for (int i = 0; i < fallers.length; i++) {
                    fallers[i].engine.drawEntry(g, fallers[i].posX, fallers[i].posY,
                            fallers[i].frameCode, fallers[i].frameTick, fallers[i].extra);
                    fallers[i].update();
                }
                drawBackdrop(g, 0);
                if (--timer < 0) {
                    initFinalActor();
                    timer = 5;
                    introPhase++;
                }
                break;
            case 11:
                g.drawImage(com.obvilio.engine.GameScreen.splashImages[0], centerX, bottomY, 0x21);
                for (int i = 0; i < fallers.length; i++) {
                    fallers[i].engine.drawEntry(g, fallers[i].posX, fallers[i].posY,
                            fallers[i].frameCode, fallers[i].frameTick, fallers[i].extra);
                    fallers[i].update();
                }
                finalActor.engine.drawEntry(g, finalActor.posX, finalActor.posY,
                        finalActor.frameCode, finalActor.frameTick, finalActor.extra);
                finalActor.update();
                drawBackdrop(g, 0);
                // The final actor goes from frame 0 to 1 to 2, switching only when its animation
                // wraps to tick 0. Testing frame 1 first means a 0-to-1 switch cannot jump
                // straight to 2 in the same frame.
                if (finalActor.frameTick == 0 && finalActor.frameCode == 1) {
                    finalActor.setFrame(2);
                    introPhase++;
                }
                if (finalActor.frameTick == 0 && finalActor.frameCode == 0) {
                    finalActor.setFrame(1);
                }
                // Drops key presses made while phase 11 plays.
                display.resetKeys();
                break;
            case 12:
                // Phase 12 repeats the finished scene until runIntroScreen sees FIRE.
                g.drawImage(com.obvilio.engine.GameScreen.splashImages[0], centerX, bottomY, 0x21);
                for (int i = 0; i < fallers.length; i++) {
                    fallers[i].engine.drawEntry(g, fallers[i].posX, fallers[i].posY,
                            fallers[i].frameCode, fallers[i].frameTick, fallers[i].extra);
                    fallers[i].update();
                }
                finalActor.engine.drawEntry(g, finalActor.posX, finalActor.posY,
                        finalActor.frameCode, finalActor.frameTick, finalActor.extra);
                finalActor.update();
                drawBackdrop(g, 0);
                break;
        }
        // Enemies, once spawned in phase 6, are updated in every later phase.
        updateEnemies(g);
        return introPhase == 12;
    }

    private void spawnEnemies() {
        // Slot 0 keeps timer 0, so it is the first to spawn. Each later slot counts down its
        // random start of 1 to 6 only after the slot before it has reached 0.
        for (int i = 1; i < spawnTimers.length; i++) {
            spawnTimers[i] = com.obvilio.util.RenderUtil.randomBetween(1, 6);
        }
        for (int i = 0; i < enemies.length; i++) {
            // All six sprites are created at once and reused. enemyStates, not the sprite, says
            // whether a slot is live.
            enemies[i] = Sprite.create(53, com.obvilio.engine.SpriteSheet.getCached(53));
            enemies[i].looping = true;
        }
        enemiesActive = true;
        spawnDue = true;
    }

    private void updateEnemies(Graphics g) {
        if (!enemiesActive) return;
        // Order per frame: draw and move the live enemies, perhaps spawn one, then free those that
        // have left the screen.
        drawEnemies(g);
        trySpawnEnemy();
        cullEnemies();
    }

    private void drawEnemies(Graphics g) {
        for (int i = 0; i < enemies.length; i++) {
            // Only slots with a non-zero state are drawn. Speed is re-rolled every frame, so each
            // enemy drifts left and down along a slightly uneven path.
            if (enemyStates[i] != 0) {
                enemies[i].engine.drawEntry(g, enemies[i].posX, enemies[i].posY,
                        enemies[i].frameCode, enemies[i].frameTick, enemies[i].extra);
                enemies[i].velX = -com.obvilio.util.RenderUtil.randomBetween(timerMinA, timerMaxA);
                enemies[i].velY = com.obvilio.util.RenderUtil.randomBetween(jitterMin, jitterMax);
                enemies[i].update();
            }
        }
    }

    private void trySpawnEnemy() {
        if (!spawnDue) return;
        // Counts the live enemies whose state is 6, 7 or 8. Once that count reaches spawnLimit,
        // new enemies only get states 4 or 5.
        spawnLimit = com.obvilio.util.RenderUtil.randomBetween(1, 2);
        int activeCount = 0;
        for (int i = 0; i < enemyStates.length; i++) {
            switch (enemyStates[i]) {
                case 6:
                case 7:
                case 8:
                    activeCount++;
                    break;
            }
        }
        for (int i = 0; i < enemyStates.length; i++) {
            if (enemyStates[i] != 0) continue;
            // The slot before slot 0 is slot 5. A slot's timer only counts down once its
            // predecessor's timer is at or below 0.
            if (i - 1 >= 0 && spawnTimers[i - 1] <= 0) {
                spawnTimers[i]--;
            } else if (i == 0 && spawnTimers[enemyStates.length - 1] <= 0) {
                spawnTimers[i]--;
            }
            if (spawnTimers[i] <= 0) {
                if (activeCount >= spawnLimit) {
                    enemyStates[i] = com.obvilio.util.RenderUtil.randomBetween(4, 5);
                } else {
                    enemyStates[i] = com.obvilio.util.RenderUtil.randomBetween(4, 8);
                }
                // The slot's state doubles as the sprite frame, so it decides how the enemy looks.
                enemies[i].setFrame(enemyStates[i]);
                // New enemies appear just right of the screen at a y from randomInt(104).
                enemies[i].posX = com.obvilio.util.RenderUtil.randomBetween(spawnMinX, spawnMaxX);
                enemies[i].posY = com.obvilio.util.RenderUtil.randomInt(104);
                // Only one spawn per attempt; cullEnemies allows the next attempt.
                spawnDue = false;
                break;
            }
        }
    }

    private void cullEnemies() {
        for (int i = 0; i < enemies.length; i++) {
            // An enemy more than 20 px past the left edge, or below the screen, frees its slot.
            // The sprite is kept for the next spawn.
            if (enemies[i].posX < -20 || enemies[i].posY > 208) {
                enemyStates[i] = 0;
            }
        }
        enemyCount = 0;
        for (int i = 0; i < enemyStates.length; i++) {
            if (enemyStates[i] != 0) enemyCount++;
        }
        // A new spawn is allowed whenever fewer than six slots are live.
        if (enemyCount < maxEnemies) spawnDue = true;
    }

    private void releaseIntroAssets() {
        // Frees the intro images and sheets. After this, actors, fallers and enemies are null, so
        // neither initIntro nor runIntro can run again without new arrays.
        com.obvilio.engine.GameScreen.splashImages[0] = null;
        com.obvilio.engine.CachedSprite.free(0x12);
        com.obvilio.engine.CachedSprite.free(36);
        com.obvilio.engine.CachedSprite.free(38);
        com.obvilio.engine.CachedSprite.free(39);
        for (int i = 0; i < actors.length; i++) {
            actors[i] = null;
        }
        for (int i = 0; i < fallers.length; i++) {
            fallers[i] = null;
        }
        for (int i = 0; i < enemies.length; i++) {
            enemies[i] = null;
        }
        actors = null;
        fallers = null;
        enemies = null;
        finalActor = null;
        com.obvilio.engine.SpriteSheet.releaseSheet(0x1f);
        com.obvilio.engine.SpriteSheet.releaseSheet(0x25);
        com.obvilio.engine.SpriteSheet.releaseSheet(53);
        System.gc();
    }

    // ---- Intro flow ----

    private void runIntroScreen(Graphics g) {
        if (runIntro(g)) {
            g.setClip(0, 0, 208, 208);
            // The continue prompt shows on 4 of every 10 frames once the intro has reached its
            // last phase.
            if (frameCounter++ % 10 >= 6) {
                com.obvilio.util.RenderUtil.drawOutlinedText(g, "\u6309 5 \u952e\u7ee7\u7eed", 104, 203, 1,
                        11921583, 33); // 按 5 键继续
            }
            int key = display.pollKey();
            // Only FIRE leaves the intro. The soft keys are ignored here.
            if (key == 16) {
                releaseIntroAssets();
                setState(2);
                display.resetKeys();
            }
        }
    }

    // ---- Sound prompt ----

    private void drawSoundPrompt(Graphics g) {
        com.obvilio.util.RenderUtil.fillArea(g, 0, 0, 208, 208, 0);
        drawSoftKeys(g, "\u662f", "\u5426"); // 是, 否
        com.obvilio.util.RenderUtil.drawOutlinedText(g, "\u662f\u5426\u64ad\u653e\u58f0\u97f3", // 是否播放声音
                104, 104, 0, 1997102, 17);
        int key = display.pollKey();
        boolean proceed = false;
        switch (key) {
            // Left soft turns sound on and starts track 0. Right soft stops playback and sets
            // soundMuted. Other keys keep the prompt up.
            case 65536:
                sound.reload("/res/sound.bin", 0);
                sound.play(0, -1);
                soundMuted = false;
                proceed = true;
                break;
            case 131072:
                sound.stop(false);
                soundMuted = true;
                proceed = true;
                break;
        }
        if (proceed) {
            // Goes straight to the loading screen without setState, because loading uses no menu
            // layout.
            state = 1;
            display.resetKeys();
        }
    }

    // ---- Sound settings ----

    private void drawSoundOptions(Graphics g) {
        drawBackground(g);
        // The title box is 90 px wide starting at x 59, so it is centred on x 104. It uses the
        // same layout as the help and about headers.
        GameScreen.drawFrame(g, 0x3b, menuItemHeight / 2, 0x5a, menuItemHeight, 1,
                0x3b, menuItemHeight / 2, 0x5a, menuItemHeight);
        com.obvilio.util.RenderUtil.fillArea(g, 0x3e, menuItemHeight / 2 + 3, 0x54, menuItemHeight - 6, 0);
        com.obvilio.util.RenderUtil.drawOutlinedText(g, "\u58f0\u97f3\u9009\u9879", // 声音选项
                104, menuItemHeight - g.getFont().getHeight() / 2,
                0, 15502080, 17);

        for (int i = 0; i < soundLevels.length; i++) {
            g.setClip(0, 0, 208, 208);
            GameScreen.drawFrame(g, menuX, menuY + i * (menuItemHeight + menuSpacing),
                    menuWidth, menuItemHeight, 1,
                    menuX, menuY + i * (menuItemHeight + menuSpacing),
                    menuWidth, menuItemHeight);
            com.obvilio.util.RenderUtil.fillArea(g,
                    menuX + 3, menuY + i * (menuItemHeight + menuSpacing) + 3,
                    menuWidth - 6, menuItemHeight - 6, 0);
            if (i != selected) {
                com.obvilio.util.RenderUtil.drawOutlinedText(g, soundLevels[i],
                        menuX + menuWidth / 2,
                        menuY + i * (menuItemHeight + menuSpacing) + (menuItemHeight - g.getFont().getHeight()) / 2,
                        0, 1997102, 17);
            } else {
                com.obvilio.util.RenderUtil.drawOutlinedText(g, soundLevels[i],
                        menuX + menuWidth / 2,
                        menuY + i * (menuItemHeight + menuSpacing) + (menuItemHeight - g.getFont().getHeight()) / 2,
                        14155826, 16776371, 17);
            }
        }
        drawSoftKeys(g, "\u786e\u8ba4", "\u8fd4\u56de"); // 确认, 返回

        int key = display.pollKey();
        switch (key) {
            case 4:
                if (--selected < 0) selected = 0;
                display.resetKeys();
                break;
            case 8:
                if (++selected >= soundLevels.length) selected = soundLevels.length - 1;
                display.resetKeys();
                break;
            case 16:
            case 65536:
                // Levels 0 to 2 set the volume, and restart menu track 0 if the player is idle,
                // for example after the music was turned off.
                switch (selected) {
                    case 0:
                        sound.setVolume(80);
                        if (sound.isIdle()) {
                            sound.reload("/res/sound.bin", 0);
                            sound.play(0, -1);
                        }
                        soundMuted = false;
                        break;
                    case 1:
                        sound.setVolume(50);
                        if (sound.isIdle()) {
                            sound.reload("/res/sound.bin", 0);
                            sound.play(0, -1);
                        }
                        soundMuted = false;
                        break;
                    case 2:
                        sound.setVolume(20);
                        if (sound.isIdle()) {
                            sound.reload("/res/sound.bin", 0);
                            sound.play(0, -1);
                        }
                        soundMuted = false;
                        break;
                    case 3:
                        sound.setVolume(0);
                        sound.stop(true);
                        soundMuted = true;
                        break;
                }
                // Setting the flag makes the block below apply the volume again and leave the menu
                // in this same frame.
                actionPending = true;
                display.resetKeys();
                break;
            case 131072:
                // setState(2) then setState(3) sends the player back to the pause menu when the
                // options were opened from a paused stage.
                setState(2);
                if (returnToMenu) setState(3);
                display.resetKeys();
                break;
        }

        if (!actionPending) return;
        switch (selected) {
            case 0: sound.setVolume(80); break;
            case 1: sound.setVolume(50); break;
            case 2: sound.setVolume(20); break;
            case 3: sound.stop(true); break;
        }
        setState(2);
        if (returnToMenu) setState(3);
        actionPending = false;
    }

    // ---- Game entry ----

    private void drawEnterGame(Graphics g) throws IOException, InterruptedException {
        // Runs one loading step per frame. Even when loading finishes and state becomes 5, this
        // frame still draws the loading screen.
        startStage(stage);
        drawBackground(g);
        com.obvilio.util.RenderUtil.drawOutlinedText(g, "\u8f7d\u5165\u6e38\u620f\u4e2d\uff0c\u8bf7\u7b49\u5019....", // 载入游戏中，请等候....
                104, 104, 0, 7825485, 17);
        // Shows loadProgress - 1 of 9. startStage has already advanced the counter, so the first
        // frame shows 0.
        drawProgressBar(g, 15, 138, 178, 6, 5570577, 16618087, loadProgress - 1, 9);
        display.resetKeys();
    }

    /**
     * Draw a horizontal progress bar.
     */
    private void drawProgressBar(Graphics g, int x, int y, int width, int height,
                                  int borderColor, int fillColor, int current, int max) {
        g.setClip(0, 0, 208, 208);
        // Border rectangle
        g.setColor(borderColor);
        g.drawLine(x, y, x, y + height);
        g.drawLine(x, y, x + width, y);
        g.drawLine(x + width, y, x + width, y + height);
        g.drawLine(x, y + height, x + width, y + height);
        // Black fill inside
        com.obvilio.util.RenderUtil.fillArea(g, x + 1, y + 1, width - 2, height - 2, 0);
        // Progress fill using fixed-point ratio (>> 10)
        g.setColor(fillColor);
        // current is capped at max so the bar never draws past its frame. max must be above 0.
        if (current >= max) current = max;
        // Fixed point with 10 fractional bits. For width 178, max 9 and current 3: (174 << 10) / 9
        // = 19797, × 3 = 59391, >> 10 = 57 px.
        int fillWidth = ((width - 4 << 10) / max * current) >> 10;
        g.fillRect(x + 2, y + 2, fillWidth, height - 3);
    }

    // ---- Text utilities ----

    /**
     * Word-wrap text for target width.
     */
    private String[] wrapText(String text, Font font, int wrapWidth) {
        if (text == null) return null;
        // The inner loop only stops after the measured text has reached the width, so a line can
        // run past it by one character. Subtracting one glyph width keeps lines within the width
        // asked for.
        wrapWidth -= charWidth;
        int totalLen = text.length();
        int totalWidth = font.substringWidth(text, 0, totalLen);
        // The array size is an estimate from the total width; any unused slots are trimmed off
        // before returning.
        String[] result = new String[totalWidth / wrapWidth + 1];
        int lineIdx = 0;
        int segStart = 0;
        int segEnd = 0;
        int segWidth = 0;
        while (segEnd <= totalLen) {
            // Grows the segment one character at a time until its measured width reaches wrapWidth
            // or the text ends.
            do {
                segWidth = font.substringWidth(text, segStart, segEnd - segStart);
                segEnd++;
            } while (segWidth < wrapWidth && segEnd <= totalLen);
            result[lineIdx] = text.substring(segStart, segEnd - 1);
            // The character that overflowed the line becomes the first character of the next line.
            segStart = segEnd - 1;
            lineIdx++;
        }
        if (lineIdx < result.length) {
            String[] trimmed = new String[lineIdx];
            for (int j = 0; j < lineIdx; j++) {
                trimmed[j] = result[j];
            }
            return trimmed;
        }
        return result;
    }

    // ---- Story crawl ----

    /**
     * Story text scrolling upward one pixel per frame, fading in and out at the edges.
     */
    private void runStory(Graphics g) {
        switch (scrollPhase) {
            case 0:
                storyText = null;
                // The text starts at y 208, just below the screen, and scrolls up from there.
                textY = 208;
                storyText = com.obvilio.util.ResourceLoader.loadText("/res/txt.bin", sectionStory);
                // The width is 188 minus charWidth, and lines are drawn from x 10.
                storyLines = wrapText(storyText, g.getFont(), 188);
                scrollStep = 5;
                lineHeight = 20;
                scrollPhase++;
                break;
            case 1:
                com.obvilio.util.RenderUtil.fillArea(g, 0, 0, 208, 208, 0);
                scrollPhase++;
                break;
            case 2:
                com.obvilio.util.RenderUtil.fillArea(g, 0, 0, 208, 208, 0);
                // Both band levels are pushed to their buffers every frame before the lines are
                // drawn over them.
                com.obvilio.util.RenderUtil.fillBufferA(0, scrollBarTop);
                com.obvilio.util.RenderUtil.fillBufferB(0, scrollBarBottom);
                g.setClip(0, viewTop, 208, 208 - viewTop);
                for (int i = 0; i < storyLines.length; i++) {
                    // Only lines lying completely between viewTop and the bottom edge are drawn.
                    if (textY + i * lineHeight > viewTop
                            && textY + (i + 1) * lineHeight < 208) {
                        com.obvilio.util.RenderUtil.drawOutlinedText(g, storyLines[i],
                                10, textY + i * lineHeight, 0,
                                13544541, 20);
                    }
                    // When a line reaches one line below the top of the view, the top band level
                    // restarts at 0. It then rises by 5 each frame, and with 20 px lines and 1 px
                    // per frame it reaches 100 as the line leaves the band.
                    if (textY + i * lineHeight == lineHeight + viewTop) {
                        scrollBarBottom = 0;
                        com.obvilio.util.RenderUtil.fillBufferB(0, scrollBarBottom);
                    }
                    if (textY + i * lineHeight > viewTop
                            && textY + i * lineHeight < lineHeight + viewTop) {
                        com.obvilio.util.RenderUtil.drawBufferB(g, 0, 208, 0,
                                textY + i * lineHeight, 208, lineHeight, true);
                        scrollBarBottom += scrollStep;
                        if (scrollBarBottom > 100) scrollBarBottom = 100;
                    }
                    // The lower band works the other way: the level is set to 100 as a line
                    // reaches y 188 and falls by 5 per frame to 0 across the 20 px band.
                    if (textY + i * lineHeight == 208 - lineHeight) {
                        scrollBarTop = 100;
                        com.obvilio.util.RenderUtil.fillBufferA(0, scrollBarTop);
                    }
                    if (textY + i * lineHeight < 208 - lineHeight
                            && textY + i * lineHeight > 208 - lineHeight * 2) {
                        com.obvilio.util.RenderUtil.drawBufferA(g, 0, 208, 0,
                                textY + i * lineHeight, 208, lineHeight, true);
                        scrollBarTop -= scrollStep;
                        if (scrollBarTop < 0) scrollBarTop = 0;
                    }
                }
                textY--;
                g.setClip(0, 0, 208, 208);
                break;
        }

        int key = display.pollKey();
        // The crawl ends when the last line has scrolled above viewTop. FIRE can end it sooner,
        // but only in phase 2 and only after the last line has come on screen.
        if (textY + (storyLines.length - 1) * lineHeight < viewTop
                || (key == 16 && scrollPhase == 2
                    && textY + (storyLines.length - 1) * lineHeight < 208)) {
            scrollPhase = 0;
            // Goes to state 17, which calls restoreStage and returnToTitle and so starts stage
            // nextStage (0).
            state = 17;
            storyText = null;
            for (int i = 0; i < storyLines.length; i++) {
                storyLines[i] = null;
            }
            storyLines = null;
            nextStage = 0;
            display.resetKeys();
        }
    }

    // ---- Scrolling text (help/about screens) ----

    /**
     * Initialize scroll state for text display.
     */
    private void initTextScroll(Graphics g, String text) {
        helpLineHeight = 20;
        creditsOffset = 0;
        thumbOffset = 0;
        textLeft = 20;
        textTop = 50;
        textWidth = 208 - textLeft * 2;
        // (208 - 100) / 20 * 20 + 4 = 104, a window five lines tall with 4 px to spare.
        textHeight = (208 - textTop * 2) / helpLineHeight * helpLineHeight + 4;
        arrowX = 178;
        barY = textTop;
        barWidth = 6;
        barHeight = textHeight;
        textTotalHeight = com.obvilio.util.RenderUtil.measureHeight(text, helpLineHeight);
        // The thumb gets five lines' worth of the bar. For a 200 px text: 100 / 10 * 5 = 50 px.
        thumbLength = (textHeight - 4) / (textTotalHeight / helpLineHeight)
                      * (textHeight / helpLineHeight);
        // After this, textTotalHeight is how far the text can scroll: for 200 px, 200 - 104 = 96.
        textTotalHeight -= textHeight;
        scrollStepSize = helpLineHeight;
        // For the 200 px example: (100 - 50) / (96 / 20) = 50 / 4 = 12 px per press. The text must
        // be at least 124 px tall, or this division by zero throws and render switches to the
        // error state.
        thumbStepSize = (textHeight - 4 - thumbLength) / (textTotalHeight / helpLineHeight);
    }

    public final void drawThumbBox(Graphics g, int x, int y, int offset, int w, int h) {
        g.setColor(16702393);
        g.drawLine(x, y, x, y + h);
        g.drawLine(x, y, x + w, y);
        g.drawLine(x + w, y, x + w, y + h);
        g.drawLine(x, y + h, x + w, y + h);
        // The thumb is three 1-px columns inside the outline. Its length comes from the
        // thumbLength field, not from the parameters.
        g.drawLine(x + 2, y + 2 + offset, x + 2, y + 2 + thumbLength + offset);
        g.drawLine(x + 3, y + 2 + offset, x + 3, y + 2 + thumbLength + offset);
        g.drawLine(x + 4, y + 2 + offset, x + 4, y + 2 + thumbLength + offset);
    }

    /**
     * Draw scrolling text screen (help or about).
     */
    private void drawAboutScreen(Graphics g) {
        drawBackground(g);
        GameScreen.drawFrame(g, 0x3b, menuItemHeight / 2, 0x5a, menuItemHeight, 1,
                0x3b, menuItemHeight / 2, 0x5a, menuItemHeight);
        com.obvilio.util.RenderUtil.fillArea(g, 0x3e, menuItemHeight / 2 + 3, 0x54, menuItemHeight - 6, 0);
        // The header shows "help" in state 10 and "about" in state 11.
        if (state == 10) {
            com.obvilio.util.RenderUtil.drawOutlinedText(g, "\u5e2e\u52a9",    // 帮助
                    104, menuItemHeight - g.getFont().getHeight() / 2,
                    0, 15502080, 17);
        } else {
            com.obvilio.util.RenderUtil.drawOutlinedText(g, "\u5173\u4e8e",    // 关于
                    104, menuItemHeight - g.getFont().getHeight() / 2,
                    0, 15502080, 17);
        }
        com.obvilio.util.RenderUtil.drawOutlinedText(g, "\u8fd4\u56de",        // 返回
                198, 198, 0, 12577679, 40);

        // The clip limits the text to the window, so the offset text is cut at its edges.
        g.setClip(textLeft, textTop, textWidth, textHeight + 1);
        com.obvilio.util.RenderUtil.drawLines(g, message, textLeft, textTop + creditsOffset,
                helpLineHeight, 0, 15502080, 20);
        drawThumbBox(g, arrowX, barY, thumbOffset, barWidth, barHeight);
        g.setClip(0, 0, 208, 208);

        // Sprite 0x33 is loaded on first use; the ending screens free it on exit.
        try {
            if (com.obvilio.engine.CachedSprite.get(0x33) == null) {
                com.obvilio.engine.CachedSprite.load(0x33, 2);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        blinkCounter++;

        // At the top only the lower arrow shows, at the bottom only the upper one, and in between
        // both show. Each bobs 3 px every 2 frames.
        if (creditsOffset == 0) {
            if (blinkCounter % 4 >= 2) {
                com.obvilio.engine.CachedSprite.get(0x33).draw(g,
                        arrowX - 15, textTop + textHeight - 5, 4);
            } else {
                com.obvilio.engine.CachedSprite.get(0x33).draw(g,
                        arrowX - 15, textTop + textHeight - 8, 4);
            }
        } else if (creditsOffset == -textTotalHeight) {
            if (blinkCounter % 4 >= 2) {
                // Frame 4 with the 0x40000000 bit is the same flag drawFrame uses for its lower
                // corners, so it turns the lower arrow into the upper one.
                com.obvilio.engine.CachedSprite.get(0x33).draw(g,
                        arrowX - 15, textTop + 5, 1073741828);
            } else {
                com.obvilio.engine.CachedSprite.get(0x33).draw(g,
                        arrowX - 15, textTop + 8, 1073741828);
            }
        } else {
            if (blinkCounter % 4 >= 2) {
                com.obvilio.engine.CachedSprite.get(0x33).draw(g,
                        arrowX - 15, textTop + textHeight - 5, 4);
            } else {
                com.obvilio.engine.CachedSprite.get(0x33).draw(g,
                        arrowX - 15, textTop + textHeight - 8, 4);
            }
            if (blinkCounter % 4 >= 2) {
                com.obvilio.engine.CachedSprite.get(0x33).draw(g,
                        arrowX - 15, textTop + 5, 1073741828);
            } else {
                com.obvilio.engine.CachedSprite.get(0x33).draw(g,
                        arrowX - 15, textTop + 8, 1073741828);
            }
        }

        int key = display.getKeyState();
        switch (key) {
            case 4: // UP
                // Text and thumb are clamped separately, each in its own range, so the thumb can
                // stop short of or past the end a frame before the text does.
                creditsOffset += scrollStepSize;
                if (creditsOffset >= 0) creditsOffset = 0;
                if (thumbOffset <= 0) {
                    thumbOffset = 0;
                } else {
                    thumbOffset -= thumbStepSize;
                }
                display.resetKeys();
                break;
            case 8: // DOWN
                creditsOffset -= scrollStepSize;
                if (creditsOffset <= -textTotalHeight) creditsOffset = -textTotalHeight;
                if (thumbOffset >= textHeight - 4 - thumbLength) {
                    thumbOffset = textHeight - 4 - thumbLength;
                } else {
                    thumbOffset += thumbStepSize;
                }
                display.resetKeys();
                break;
            // Only the right soft key leaves. FIRE does nothing on this screen.
            case 131072:
                setState(2);
                if (returnToMenu) setState(3);
                display.resetKeys();
                break;
        }
    }

    // ---- Ending sequences ----

    /**
     * Ending picture with a continue prompt.
     */
    private void drawEndingScreen(Graphics g) {
        // Ensure prompt sprite (0x33) is cached
        try {
            if (com.obvilio.engine.CachedSprite.get(0x33) == null) {
                com.obvilio.engine.CachedSprite.load(0x33, 2);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        g.setClip(0, 0, 208, 208);
        // The screen is cleared to black before the framed background, and the picture is drawn
        // centred from frame 8 of sprite 0x33.
        g.setColor(0);
        g.fillRect(0, 0, 208, 208);
        drawBackground(g);
        g.setClip(0, 0, 208, 208);
        com.obvilio.util.RenderUtil.drawOutlinedText(g, "\u7ee7\u7eed", // 继续
                198, 198, 0, 12577679, 40);
        com.obvilio.engine.CachedSprite prompt = com.obvilio.engine.CachedSprite.get(0x33);
        prompt.draw(g, (208 - prompt.getFrameWidth(8)) / 2,
                (208 - prompt.getFrameHeight(8)) / 2, 8);
        int key = display.pollKey();
        switch (key) {
            // Leaving frees sprite 0x33; drawFrame and the scroll screens reload it when they next
            // need it.
            case 131072:
                setState(2);
                com.obvilio.engine.CachedSprite.free(0x33);
                display.resetKeys();
                break;
        }
    }

    /**
     * Second ending picture with a continue prompt.
     */
    private void drawEndingScreenAlt(Graphics g) {
        try {
            if (com.obvilio.engine.CachedSprite.get(0x33) == null) {
                com.obvilio.engine.CachedSprite.load(0x33, 2);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        g.setClip(0, 0, 208, 208);
        g.setColor(0);
        g.fillRect(0, 0, 208, 208);
        drawBackground(g);
        g.setClip(0, 0, 208, 208);
        com.obvilio.util.RenderUtil.drawOutlinedText(g, "\u7ee7\u7eed", // 继续
                198, 198, 0, 12577679, 40);
        com.obvilio.engine.CachedSprite prompt = com.obvilio.engine.CachedSprite.get(0x33);
        // Same as drawEndingScreen, but centred on frame 7 of sprite 0x33.
        prompt.draw(g, (208 - prompt.getFrameWidth(7)) / 2,
                (208 - prompt.getFrameHeight(7)) / 2, 7);
        int key = display.pollKey();
        switch (key) {
            case 131072:
                setState(2);
                com.obvilio.engine.CachedSprite.free(0x33);
                display.resetKeys();
                break;
        }
    }

    // ---- Exit confirmation ----

    private void drawExitConfirm(Graphics g) {
        drawBackground(g);
        GameScreen.drawFrame(g, menuX, menuY - menuItemHeight / 2, menuWidth, menuItemHeight, 1,
                menuX, menuY - menuItemHeight / 2, menuWidth, menuItemHeight);
        com.obvilio.util.RenderUtil.fillArea(g, menuX + 3, menuY - menuItemHeight / 2 + 3,
                menuWidth - 6, menuItemHeight - 6, 0);
        com.obvilio.util.RenderUtil.drawOutlinedText(g, "\u662f\u5426\u9000\u51fa\u6e38\u620f", // 是否退出游戏
                menuX + menuWidth / 2, menuY - g.getFont().getHeight() / 2,
                0, 1997102, 17);
        drawSoftKeys(g, "\u662f", "\u5426"); // 是, 否
        int key = display.pollKey();
        switch (key) {
            case 16:
            case 65536:
                // The save is written before the MIDlet reports that it is ending.
                saveStore.save();
                ((MIDlet) display.midlet).notifyDestroyed();
                display.resetKeys();
                break;
            case 131072:
                setState(2);
                display.resetKeys();
                break;
        }
    }

    // ---- Game lifecycle methods ----

    /**
     * Release the current scene and start loading the stage.
     */
    public final void returnToTitle(Graphics g) throws IOException, InterruptedException {
        // Releases the current scene, if one exists, before the next stage loads. Unlocked sprite
        // sheets are cleared too.
        if (GameScreen.instance != null) {
            GameScreen.instance.tick();
            com.obvilio.engine.SpriteSheet.clearUnlocked();
            GameScreen.instance.releaseAll();
        }
        state = 4;
        // Resetting the counter makes drawEnterGame start loading from step 0 on the next frame.
        loadProgress = 0;
    }

    /**
     * Take the next stage and stop the music.
     */
    public final void restoreStage() {
        // Called from state 17, just before returnToTitle, so the stage that then loads is
        // nextStage.
        stage = nextStage;
        sound.stop(true);
    }

    /**
     * Advance the initial resource loading by one step; starts the intro when done.
     */
    public final void advanceLoading(Graphics g) throws IOException, InterruptedException {
        display.resetKeys();
        // initPhase returns false while more steps remain; each such call advances the counter by
        // one and returns.
        if (!GameScreen.initPhase(loadProgress)) {
            loadProgress++;
            return;
        }
        // When loading is complete the record table is emptied, the cursor and stage are reset,
        // the intro is built and state 22 starts.
        clearRecords();
        loadProgress++;
        stage = 0;
        selected = 0;
        frameCounter = 0;
        initIntro();
        state = 22;
        // Measures one wide glyph in the current font for wrapText's margin.
        charWidth = g.getFont().substringWidth("\u725b", 0, 1);
    }

    /**
     * Load a stage step by step and start it when loading is done.
     */
    public final void startStage(int stageIndex) throws IOException, InterruptedException {
        // Same stepping as advanceLoading: each frame runs one loadPhase step until it reports
        // done.
        if (!GameScreen.loadPhase(this, stageIndex, loadProgress)) {
            loadProgress++;
            return;
        }
        scene = GameScreen.instance;
        loadProgress++;
        // Only sheets that are not locked are released once the stage has loaded.
        com.obvilio.engine.SpriteSheet.releaseUnlocked();
        // A fresh game clears the stored save data
        if (saveSlots == 0) {
            // saveSlots 0 means a new game, so the store and the solved flags are cleared before
            // the stage starts.
            saveStore.reset();
            GameScreen.textTable.resetSolved();
        }
        // Store int 1 holds the stage that loadSaveData reads back as stage when loading a saved
        // game.
        saveStore.writeData(1, 1, stageIndex);
        saveStore.save();
        scene.resetAll();
        // Gameplay starts: render now calls scene.update and scene.paint every frame.
        state = 5;
        com.obvilio.util.RenderUtil.resetTextReader();
        playStageMusic();
        display.clearKeyState();
    }

    /**
     * Play the music track for the current stage.
     */
    public final void playStageMusic() {
        // A muted game returns before stop, so nothing is started or stopped.
        if (soundMuted) return;
        sound.stop(true);
        // Stage to track: 0→1, 1→2, 2 and 24→4, 3 and 5→3, 6→5, any other stage→7.
        switch (stage) {
            case 0:
                sound.reload("/res/sound.bin", 1);
                sound.play(1, -1);
                break;
            case 1:
                sound.reload("/res/sound.bin", 2);
                sound.play(2, -1);
                break;
            case 2:
            case 24:
                sound.reload("/res/sound.bin", 4);
                sound.play(4, -1);
                break;
            case 3:
            case 5:
                sound.reload("/res/sound.bin", 3);
                sound.play(3, -1);
                break;
            case 6:
                sound.reload("/res/sound.bin", 5);
                sound.play(5, -1);
                break;
            default:
                sound.reload("/res/sound.bin", 7);
                sound.play(7, -1);
                break;
        }
    }

    /**
     * Pause if in gameplay state.
     */
    public final void pauseIfPlaying() {
        // Only states 5 and 18 count as play, so calls from other screens do nothing.
        if (state == 5 || state == 18) {
            togglePause();
        }
    }

    /**
     * Show the sound on/off prompt.
     */
    public final void openSoundPrompt() {
        state = 14;
    }

    /**
     * Initialize game data and sound system.
     */
    public final void initGame() {
        // Must run before any screen touches sound or saveStore. It also loads the four text
        // tables from txt.bin.
        saveStore = com.obvilio.util.SaveData.open("TRUTH2.9", 5);
        loadLines();
        loadValues();
        loadLabels();
        loadNames();
        sound = com.obvilio.util.MidiPlayer.create("/res/sound.bin", 8);
    }

    /**
     * Paint the current state to the graphics context.
     */
    public final void render(Graphics g) {
        // Each frame draws exactly one screen. States with no case draw nothing.
        tickCount++;
        try {
            switch (state) {
                case 0:
                    display.render(g);
                    break;
                case 1:
                    drawLoadingScreen(g);
                    break;
                case 2:
                    drawMainMenu(g);
                    break;
                case 3:
                    drawPauseMenu(g);
                    break;
                case 4:
                    drawEnterGame(g);
                    break;
                case 5:
                    // The scene advances one tick before it is painted.
                    scene.update();
                    scene.paint(g);
                    break;
                case 8:
                    drawEndingScreenAlt(g);
                    break;
                case 10:
                case 11:
                    drawAboutScreen(g);
                    break;
                case 14:
                    drawSoundPrompt(g);
                    break;
                case 15:
                    drawSaveConfirm(g);
                    break;
                case 17:
                    // A one-frame state: the stage is chosen and the scene released, and from the
                    // next frame state 4 loads the stage.
                    restoreStage();
                    returnToTitle(g);
                    break;
                case 19:
                    drawLoadConfirm(g);
                    break;
                case 20:
                    drawExitConfirm(g);
                    break;
                case 21:
                    drawEndingScreen(g);
                    break;
                case 22:
                    runIntroScreen(g);
                    break;
                case 23:
                    drawSoundOptions(g);
                    break;
                case 24:
                    runStory(g);
                    break;
                case 100:
                    drawError(g);
                    break;
            }
        } catch (Exception e) {
            // Any exception from a screen, such as a bad parse or a missing resource, switches to
            // state 100, which shows the exception text.
            setError(e);
            e.printStackTrace();
        }
    }

    /**
     * Store error for display.
     */
    public final void setError(Exception e) {
        state = 100;
        errorText = e.toString();
    }

    /**
     * Draw error message in red at top-left.
     */
    public final void drawError(Graphics g) {
        g.setClip(0, 0, 208, 208);
        g.setColor(16711680);
        // Anchor 20 is TOP | LEFT, so the text starts at the screen's top-left corner.
        g.drawString(errorText, 0, 0, 20);
        g.drawString(errorText, 0, 0, 20);
    }

    /**
     * Open the pause menu while a stage is being played; otherwise just reset keys and stop the music.
     */
    public final void togglePause() {
        if (state == 5 || state == 18) {
            // Remembers the play state so that the pause menu can resume only from state 5. Sets
            // the cursor to 0, overriding the one setState restored.
            returnState = state;
            setState(3);
            selected = 0;
            returnToMenu = true;
            display.clearKeyState();
            display.resetKeys();
            // sound is checked for null because this can run before initGame has created the
            // player.
            if (sound != null) sound.stop(true);
            return;
        }
        // Outside play, the music still stops and the keys are reset, but the screen does not
        // change.
        display.resetKeys();
        if (sound != null) sound.stop(true);
    }

    // ---- Data tables ----

    public static final void clearRecords() {
        // Only column 0 is set; -1 there marks an empty row, and the other columns keep their old
        // values.
        for (int i = 0; i < slotTable.length; i++) {
            slotTable[i][0] = -1;
        }
    }

    public final void loadRecordTable(int recordIndex) {
        clearRecords();
        // Takes line recordIndex of the txt.bin section and parses it as "x y z;x y z;…" into rows
        // 0, 1, … of slotTable. For example, "3 4 5;6 7 8" fills (3,4,5) and (6,7,8). A line may
        // hold at most ten entries.
        String table = com.obvilio.util.ResourceLoader.loadText("/res/txt.bin", sectionHelp);
        String row = com.obvilio.util.RenderUtil.getLine(table, recordIndex);
        int start = 0;
        int pos = 0;
        int entryIndex = 0;
        while (pos >= 0) {
            int space = row.indexOf(' ', start);
            int x = Integer.parseInt(row.substring(start, space));
            slotTable[entryIndex][0] = x;
            int nextSpace = row.indexOf(' ', space + 1);
            int y = Integer.parseInt(row.substring(space + 1, nextSpace));
            slotTable[entryIndex][1] = y;
            int semi = row.indexOf(';', nextSpace + 1);
            // The last entry has no ';' and runs to the end of the line. pos -1 then ends the
            // loop.
            if (semi < 0) {
                int l = row.length();
                int z = Integer.parseInt(row.substring(nextSpace + 1, l));
                slotTable[entryIndex][2] = z;
                pos = -1;
            } else {
                int z = Integer.parseInt(row.substring(nextSpace + 1, semi));
                slotTable[entryIndex][2] = z;
                pos = semi;
            }
            start = pos + 1;
            entryIndex++;
        }
    }

    public static final void resetStageTable() {
        // A fresh, zeroed 50x3 table. loadStageTable and loadSaveData both need it allocated
        // first.
        stageTable = new int[50][3];
    }

    public final void loadSaveData() {
        resetStageTable();
        for (int i = 0; i < stageTable.length; i++) {
            // Each row takes three consecutive store values: row i is stored at indices 3i, 3i + 1
            // and 3i + 2.
            stageTable[i][0] = saveStore.readValue(i * 3, 1);
            stageTable[i][1] = saveStore.readValue(i * 3 + 1, 1);
            stageTable[i][2] = saveStore.readValue(i * 3 + 2, 1);
        }
        saveSlots = saveStore.readInt(4, 1);
        stage = saveStore.readInt(1, 1);
    }

    /**
     * Needs stageTable to be set. It ends with save() so the values are written out, and returns
     * false when they were not.
     */
    public final boolean writeSaveData() {
        // Writes the same index layout that loadSaveData reads, then saves the store.
        for (int i = 0; i < stageTable.length; i++) {
            saveStore.writeValue(i * 3, 1, stageTable[i][0]);
            saveStore.writeValue(i * 3 + 1, 1, stageTable[i][1]);
            saveStore.writeValue(i * 3 + 2, 1, stageTable[i][2]);
        }
        return saveStore.save();
    }

    public static final void loadLines() {
        String data = com.obvilio.util.ResourceLoader.loadText("/res/txt.bin", sectionLines);
        int start = 0;
        int pos = 0;
        int index = 0;
        while (pos >= 0) {
            // Lines end in a two-character break starting with char 13, hence start = pos + 2. The
            // last line has no break and runs to the end of the text.
            pos = data.indexOf(13, start);
            if (pos < 0) {
                int l = data.length();
                textLines[index] = data.substring(start, l);
                pos = -1;
            } else {
                textLines[index] = data.substring(start, pos);
                start = pos + 2;
                ++index;
            }
        }
    }

    public static final void loadValues() {
        String data = com.obvilio.util.ResourceLoader.loadText("/res/txt.bin", sectionValues);
        int start = 0;
        int pos = 0;
        int index = 0;
        while (pos >= 0) {
            // Each line has the form "label:number", and only the number after ':' (char 58) is
            // kept. For "a:12\r\nb:7" the values are 12, then 7.
            pos = data.indexOf(13, start);
            start = data.indexOf(58, start);
            if (pos < 0) {
                int l = data.length();
                valueTable[index] = Integer.parseInt(data.substring(start + 1, l));
                pos = -1;
            } else {
                valueTable[index] = Integer.parseInt(data.substring(start + 1, pos));
                start = pos + 2;
                ++index;
            }
        }
    }

    public static final void loadLabels() {
        String data = com.obvilio.util.ResourceLoader.loadText("/res/txt.bin", sectionLabels);
        int start = 0;
        int pos = 0;
        int index = 0;
        while (pos >= 0) {
            // Same line splitting as loadLines, but into labelTable, at most 35 lines.
            pos = data.indexOf(13, start);
            if (pos < 0) {
                int l = data.length();
                labelTable[index] = data.substring(start, l);
                pos = -1;
            } else {
                labelTable[index] = data.substring(start, pos);
                start = pos + 2;
                ++index;
            }
        }
    }

    public static final void loadStageTable(int recordIndex) {
        String table = com.obvilio.util.ResourceLoader.loadText("/res/txt.bin", sectionRecords);
        String row = com.obvilio.util.RenderUtil.getLine(table, recordIndex);
        int pos = 0;
        int start = 0;
        while (pos >= 0) {
            // Parses line recordIndex as "row value value;…". "2 5 1;7 3 0" sets stageTable[2] =
            // {5, 1, 0} and stageTable[7] = {3, 0, 0}. Column 2 is always reset to 0.
            pos = row.indexOf(32, start);
            int stageIndex = Integer.parseInt(row.substring(start, pos));
            start = pos + 1;
            pos = row.indexOf(32, start);
            stageTable[stageIndex][0] = Integer.parseInt(row.substring(start, pos));
            int semi = row.indexOf(';', pos + 1);
            if (semi < 0) {
                stageTable[stageIndex][1] = Integer.parseInt(row.substring(pos + 1, row.length()));
                pos = -1;
            } else {
                stageTable[stageIndex][1] = Integer.parseInt(row.substring(pos + 1, semi));
                pos = semi;
            }
            start = pos + 1;
            stageTable[stageIndex][2] = 0;
        }
    }

    public static final void loadNames() {
        String data = com.obvilio.util.ResourceLoader.loadText("/res/txt.bin", sectionNames);
        int start = 0;
        int pos = 0;
        int index = 0;
        while (pos >= 0) {
            // Keeps the text after the first ':' of each line, at most 50 lines.
            pos = data.indexOf(13, start);
            if (pos < 0) {
                int l = data.length();
                int colon = data.indexOf(58, start);
                entryNames[index] = data.substring(colon + 1, l);
                pos = -1;
            } else {
                int colon = data.indexOf(58, start);
                entryNames[index] = data.substring(colon + 1, pos);
                start = pos + 2;
                ++index;
            }
        }
    }

    // ---- Frame drawing ----

    /**
     * Draw framed rectangle using corner/border sprites.
     *
     * Graphics params:
     *   g - Graphics context
     *   x, y - top-left position
     *   width, height - frame dimensions
     *   cornerFrame - corner sprite frame index
     */
    public final void drawFrame(Graphics g, int x, int y, int width, int height, int cornerFrame) {
        // Sprite 0x33 is loaded if it is not cached yet, so the frame can be drawn after the
        // ending screens have freed it.
        try {
            if (com.obvilio.engine.CachedSprite.get(0x33) == null) {
                com.obvilio.engine.CachedSprite.load(0x33, 2);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        com.obvilio.engine.CachedSprite sprite = com.obvilio.engine.CachedSprite.get(0x33);
        // The edge lines run between the corner sprites, so each line starts cornerW (or cornerH)
        // pixels in from both ends.
        int cornerW = sprite.getFrameWidth(cornerFrame);  // corner width
        int cornerH = sprite.getFrameHeight(cornerFrame);  // corner height
        // Draw 4 corners (TL, TR, BL, BR)
        sprite.draw(g, x, y, cornerFrame);
        // The same corner frame is mirrored with the flag bits 0x80000000 (right side) and
        // 0x40000000 (bottom), and both bits for the bottom-right corner.
        sprite.draw(g, x + width, y, cornerFrame | 0x80000000);
        sprite.draw(g, x, y + height, cornerFrame | 0x40000000);
        sprite.draw(g, x + width, y + height,
                cornerFrame | 0x80000000 | 0x40000000);

        // Detailed border lines
        g.setClip(0, 0, 208, 208);
        g.setColor(0);
        // Each edge is a 5-px band: rows 0, 2 and 4 are black, row 1 takes the light colour and
        // row 3 the dark one. The bottom and right edges repeat this pattern inward from height -
        // 1 and width - 1.
        g.drawLine(x + cornerW, y, x + width - cornerW, y);
        g.drawLine(x + cornerW, y + 2, x + width - cornerW, y + 2);
        g.drawLine(x + cornerW, y + 4, x + width - cornerW, y + 4);
        g.setColor(16742502);
        g.drawLine(x + cornerW, y + 1, x + width - cornerW, y + 1);
        g.setColor(13369354);
        g.drawLine(x + cornerW, y + 3, x + width - cornerW, y + 3);

        g.setColor(0);
        g.drawLine(x + cornerW, y - 1 + height, x + width - cornerW, y - 1 + height);
        g.drawLine(x + cornerW, y - 1 + height - 2, x + width - cornerW, y - 1 + height - 2);
        g.drawLine(x + cornerW, y - 1 + height - 4, x + width - cornerW, y - 1 + height - 4);
        g.setColor(16742502);
        g.drawLine(x + cornerW, y - 1 + height - 1, x + width - cornerW, y - 1 + height - 1);
        g.setColor(13369354);
        g.drawLine(x + cornerW, y - 1 + height - 3, x + width - cornerW, y - 1 + height - 3);

        g.setColor(0);
        g.drawLine(x, y + cornerH, x, y + height - cornerH);
        g.drawLine(x + 2, y + cornerH, x + 2, y + height - cornerH);
        g.drawLine(x + 4, y + cornerH, x + 4, y + height - cornerH);
        g.setColor(16742502);
        g.drawLine(x + 1, y + cornerH, x + 1, y + height - cornerH);
        g.setColor(13369354);
        g.drawLine(x + 3, y + cornerH, x + 3, y + height - cornerH);

        g.setColor(0);
        g.drawLine(x - 1 + width, y + cornerH, x - 1 + width, y + height - cornerH);
        g.drawLine(x - 1 + width - 2, y + cornerH, x - 1 + width - 2, y + height - cornerH);
        g.drawLine(x - 1 + width - 4, y + cornerH, x - 1 + width - 4, y + height - cornerH);
        g.setColor(16742502);
        g.drawLine(x - 1 + width - 1, y + cornerH, x - 1 + width - 1, y + height - cornerH);
        g.setColor(13369354);
        g.drawLine(x - 1 + width - 3, y + cornerH, x - 1 + width - 3, y + height - cornerH);
    }

    /**
     * Draw a framed rectangle in gold tones, with a single highlight line on the
     * top and bottom edges.
     */
    public final void drawGoldFrame(Graphics g, int x, int y, int width, int height, int cornerFrame) {
        // Same corner handling and side edges as drawFrame, but in gold colours.
        try {
            if (com.obvilio.engine.CachedSprite.get(0x33) == null) {
                com.obvilio.engine.CachedSprite.load(0x33, 2);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        com.obvilio.engine.CachedSprite sprite = com.obvilio.engine.CachedSprite.get(0x33);
        int cornerW = sprite.getFrameWidth(cornerFrame);  // corner width
        int cornerH = sprite.getFrameHeight(cornerFrame);  // corner height
        // Draw 4 corners (TL, TR, BL, BR)
        sprite.draw(g, x, y, cornerFrame);
        sprite.draw(g, x + width, y, cornerFrame | 0x80000000);
        sprite.draw(g, x, y + height, cornerFrame | 0x40000000);
        sprite.draw(g, x + width, y + height,
                cornerFrame | 0x80000000 | 0x40000000);

        g.setClip(0, 0, 208, 208);
        g.setColor(0);
        // The top and bottom bands are moved 2 px inward and have only one colour row, at offset
        // 3, between two black rows.
        g.drawLine(x + cornerW, y + 2, x + width - cornerW, y + 2);
        g.drawLine(x + cornerW, y + 2 + 2, x + width - cornerW, y + 2 + 2);
        g.setColor(13395456);
        g.drawLine(x + cornerW, y + 1 + 2, x + width - cornerW, y + 1 + 2);

        g.setColor(0);
        g.drawLine(x + cornerW, y + height - 1 - 2, x + width - cornerW, y + height - 1 - 2);
        g.drawLine(x + cornerW, y + height - 1 - 2 - 2, x + width - cornerW, y + height - 1 - 2 - 2);
        g.setColor(13395456);
        g.drawLine(x + cornerW, y + height - 1 - 1 - 2, x + width - cornerW, y + height - 1 - 1 - 2);

        g.setColor(0);
        g.drawLine(x, y + cornerH, x, y + height - cornerH);
        g.drawLine(x + 2, y + cornerH, x + 2, y + height - cornerH);
        g.drawLine(x + 4, y + cornerH, x + 4, y + height - cornerH);
        g.setColor(16764006);
        g.drawLine(x + 1, y + cornerH, x + 1, y + height - cornerH);
        g.setColor(13395456);
        g.drawLine(x + 3, y + cornerH, x + 3, y + height - cornerH);

        g.setColor(0);
        g.drawLine(x - 1 + width, y + cornerH, x - 1 + width, y + height - cornerH);
        g.drawLine(x - 1 + width - 2, y + cornerH, x - 1 + width - 2, y + height - cornerH);
        g.drawLine(x - 1 + width - 4, y + cornerH, x - 1 + width - 4, y + height - cornerH);
        g.setColor(16764006);
        g.drawLine(x - 1 + width - 1, y + cornerH, x - 1 + width - 1, y + height - cornerH);
        g.setColor(13395456);
        g.drawLine(x - 1 + width - 3, y + cornerH, x - 1 + width - 3, y + height - cornerH);
    }
}
