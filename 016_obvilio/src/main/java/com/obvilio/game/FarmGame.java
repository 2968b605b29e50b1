/*
 * Runs the main farm screen. It paints the player's farm with a sliding eight-entry side menu, and
 * it drives a per-frame game clock that schedules pest attacks, neighbour pets and rank
 * promotions. It also walks a step-numbered tutorial. One instance from getInstance owns four plot
 * boards: the player's Farm in slot 0 and three RaidEvents neighbours built around that same Farm.
 * Input from handleKey or the buttons goes through onCommand, which starts the menu sliding out;
 * paint advances the slide and, once it stops, switches AppRoot.current to the chosen screen.
 * Confirmation panels and message boxes call back into onConfirm, onCancel and onComplete, and
 * saveState and loadState write and read the clock, the pest state and all four boards in one
 * fixed order.
 */
package com.obvilio.game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import framework.core.app.AppRoot;
import framework.core.graphics.sprite.SpriteSheet;
import framework.core.anim.AnimationLoader;
import framework.core.device.Display;
import framework.core.device.Engine;
import framework.ui.widget.Button;
import framework.ui.widget.ButtonOwner;
import framework.ui.widget.Screen;
import com.obvilio.shop.ShopPage;
import com.obvilio.data.DataRow;
import com.obvilio.data.ResourceCache;
import com.obvilio.menu.MainMenuScreen;
import com.obvilio.play.GameScreen;
import com.obvilio.play.WhackScreen;
import com.obvilio.ui.Callback;
import com.obvilio.ui.GraphicsUtil;
import com.obvilio.ui.MessageBox;

/**
 * Main farm game screen - side menu, crops, pest events and the tutorial
 */
public final class FarmGame extends Screen implements ButtonOwner, Callback, ScreenCallback {
    private static int initFlag;
    /** 帧数 */
    private static int dayTicks;
    public static byte shopItemCount;
    /**
     * Number of crop rows the constructor reads from table 1; it sizes the crops array.
     */
    public static byte cropCount;
    /** crop information from data table */
    public static Crop[] crops;
    public static int sceneIndex;
    /** horizontal scroll of the foreground image */
    public static int scrollOffset;
    /**
     * Last horizontal scroll step: -5 or 5 when a scroll key or scroll command moves scrollOffset,
     * and 0 after any other key in handleKey.
     */
    public static int scrollStep;
    public static Image backgroundImage;
    private static Image foregroundImage;
    public static SpriteSheet itemSprite;
    /**
     * Identity map 0 to 3, built in the constructor, with one entry per board in slots.
     */
    public static int[] slotIndices;
    public static int tickPhase;
    /**
     * The boards updated and saved here. Slot 0 is always the current ledger, and resetGame
     * replaces the boards together with it.
     */
    private static PlotBoard[] slots;
    public static int activeSlot;
    private static Farm ledger;
    private SpriteSheet menuSprite;
    /** menu layout */
    private int gridLeft;
    private int gridTop;
    private int cellWidth;
    private int cellHeight;
    /** panning offset */
    private int panOffset;
    /**
     * Pixels per frame that paint adds to panOffset: 10 slides the menu out after a command, -10
     * slides it back in, and 0 once a clamp is reached.
     */
    private static int panVelocity;
    /**
     * Highlighted menu entry, 0 to 7, moved by keys and dispatched by paint. onCommand can also
     * store 8 to 10 here from the buttons.
     */
    private int selectedIndex;
    /**
     * Index into keys of the chosen seed; refreshSeedList keeps it within the list size.
     */
    private int listCursor;
    /** Seed entries and the visible part of them */
    private int[] keys;
    private int[] values;
    private int[] visibleKeys;
    private int[] visibleValues;
    public static SpriteSheet toolSprite;
    public static SpriteSheet iconSprite;
    public static boolean visitMode;
    private static SpriteSheet bottomBarSprite;
    /**
     * Which attack question comes next and which minigame follows it: 0 after a mole warning leads
     * to WhackScreen, 1 after a locust warning leads to GameScreen.
     */
    private int pestPhase;
    /**
     * True until the first attack at tick 3000. After that, attacks come only on multiples of
     * 6000.
     */
    private boolean firstAttackPending;
    /**
     * Cleared by triggerPestEvent at the first 6000-tick attack past tick 10000, which is tick
     * 12000. Only the constructor and resetGame set it again.
     */
    public static boolean defenseEnabled;
    /**
     * While set, paint draws the circle fade and clears the flag once GraphicsUtil.fadeOutCircles
     * returns true. It also blocks input and stops updateGame through isIdle.
     */
    public static boolean dialogPending;
    /**
     * Same as dialogPending, but drives GraphicsUtil.wipeStripes.
     */
    public static boolean overlayPending;
    private boolean dialogShown;
    /**
     * Counts the steps loadResources has finished: one after the animations and one after the
     * bottom-bar sprites.
     */
    private static int loadProgress;
    /**
     * Set by onCommand so that paint opens the selected screen once the slide-out has stopped.
     */
    private boolean touchPending;
    /**
     * Set when a plot action screen opens or showCursor is called; cleared by hideCursor and
     * resetGame.
     */
    private static boolean cursorShown;
    public static boolean tutorialActive;
    /**
     * Current tutorial step. advanceTutorial, handleKey and paint advance it, and onComplete ends
     * the tutorial at step 20.
     */
    public static int tutorialStep;
    /**
     * Becomes true once the player answers the tutorial question, which stops paint from asking
     * again.
     */
    public static boolean tutorialStarted;
    private static boolean redrawFlagUnused;
    /**
     * Set by queueAction during the tutorial, so advanceTutorial treats a touch like the step's
     * key. It is cleared whenever a step acts.
     */
    public static boolean actionQueued;

    public static GMidlet midlet;
    /**
     * Added to 320 to place the bottom edge of the foreground image in drawBackground.
     * loadResources sets it to 109, which gives 429.
     */
    public static int overlayYOffset;

    /**
     * Message box shown over the farm. While it is non-null, the clock stops, input is ignored and
     * rank promotions wait.
     */
    private MessageBox dialog;
    public static boolean newGameFlag;

    /**
     * The single instance, created lazily by getInstance.
     */
    private static FarmGame instance;
    // money recorded when the tutorial opens the shop screen
    private int savedGold;

    static {
        // The shop sells 20 items: seeds 0 to 15, land, house, pet and agility.
        shopItemCount = 20;
        cropCount = 16;
        newGameFlag = false;
    }

    // ===== Constructor =====
    private FarmGame() {
        sceneIndex = 0;
        dayTicks = 0;
        tickPhase = 0;
        // An IOException is printed, and the remaining image loads in this block are skipped.
        try {
            backgroundImage = Image.createImage("/res/m1.png");
            foregroundImage = Image.createImage("/res/m2.png");
            Image.createImage("/res/m3.png");
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Slot 0 is always the player's own Farm. Slots 1 to 3 are neighbour boards built around
        // that same Farm instance, each with its own houseLevel of 1, 2 or 3.
        slots = new PlotBoard[4];
        ledger = new Farm();
        slots[0] = ledger;
        slots[1] = new RaidEvents(ledger);
        slots[2] = new RaidEvents(ledger);
        slots[3] = new RaidEvents(ledger);
        slots[1].houseLevel = 1;
        slots[2].houseLevel = 2;
        slots[3].houseLevel = 3;
        activeSlot = 0;

        // One buffer is reused for every crop row; each pass overwrites its four entries before
        // building the Crop.
        int[] growthTimes = new int[4];
        crops = new Crop[cropCount];
        for (int cropIdx = 0; cropIdx < cropCount; cropIdx++) {
            // Crop rows in table 1 start at row 1, so crop i reads row i + 1. Column 0 holds the
            // name, columns 1 to 4 the growth times and column 5 the seed index.
            DataRow row = ResourceCache.getInstance().getRow(1, cropIdx + 1);
            String name = row.getString(0);
            for (int q = 0; q < 4; q++) {
                growthTimes[q] = row.getInt(q + 1);
            }
            int seedIndex = row.getInt(5);
            crops[cropIdx] = new Crop(cropIdx, name, growthTimes, seedIndex);
        }

        slotIndices = new int[4];
        for (int i = 0; i < slotIndices.length; i++) {
            slotIndices[i] = i;
        }

        // Must run before the buttons below, because their bounds use cellWidth, cellHeight and
        // gridLeft. panOffset is still 0 here.
        initLayout();

        Button btn;
        // Menu entries 0 to 7 are stacked one cell high each and shifted by panOffset. paintItem
        // draws them with the same geometry.
        for (int i = 0; i <= 7; i++) {
            btn = new Button(i, this);
            btn.setBounds(gridLeft + panOffset, gridTop + i * cellHeight, cellWidth, cellHeight);
            registerArea(btn.getArea());
            addButton(btn);
        }

        // Button 8 sits in the bottom-left bar. onCommand treats selection 8 as opening the
        // main menu.
        btn = new Button(8, this);
        btn.setBounds(0, 622, 50, 18);
        addButton(btn);

        // Starting attack schedule: the first mole attack is pending, defense is on and the phase
        // is 0.
        firstAttackPending = true;
        defenseEnabled = true;
        pestPhase = 0;
        loadProgress = 0;
        touchPending = false;
        cursorShown = false;
    }

    /**
     * Takes the menu cell size from frame 0 of sprite 24 and right-aligns the menu column at
     * gridLeft = 360 - cellWidth, so a 60-pixel frame gives x = 300. It also resets scrollOffset,
     * so resetGame restarts the view.
     */
    private void initLayout() {
        initFlag = 0;
        menuSprite = SpriteSheet.load("/res/spt.bin", 24, 1);
        cellWidth = menuSprite.getFrameWidth(0);
        cellHeight = menuSprite.getFrameHeight(0);
        gridLeft = 360 - cellWidth;
        gridTop = 20;
        scrollOffset = 0;
    }

    /**
     * Loads the tables, animations and sprites the game screens draw with. It returns false only
     * when ResourceCache.loadTables throws, and in that case nothing after the tables is loaded.
     */
    public static boolean loadResources() {
        try {
            ResourceCache.loadTables(2);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        // 动画
        for (int i = 0; i < 18; i++) {
            AnimationLoader.load("/res/ani.bin", i, 1);
        }
        loadProgress++;
        // 底部按键
        itemSprite = SpriteSheet.load("/res/spt.bin", 33, 1);
        bottomBarSprite = SpriteSheet.load("/res/spt.bin", 23, 1);
        loadProgress++;
        // 字符库
        GraphicsUtil.glyphs = SpriteSheet.load("/res/spt.bin", 27, 1);
        // 工具
        toolSprite = SpriteSheet.load("/res/spt.bin", 22, 1);
        // 种子库
        iconSprite = SpriteSheet.load("/res/spt.bin", 27, 1);
        AnimationLoader.load("/res/ani.bin", 26, 1);
        overlayYOffset = 109;
        return true;
    }

    public static FarmGame getInstance() {
        if (instance == null) {
            instance = new FarmGame();
        }
        return instance;
    }

    /**
     * No range check is made; the valid indices are 0 to 3.
     */
    public final PlotBoard getSlot(int slotIndex) {
        return slots[slotIndex];
    }

    public static int getDayTicks() {
        return dayTicks;
    }

    /**
     * Runs once per paint call. Besides drawing, it plays the transitions, handles pending
     * navigation, moves the slide, updates the game, schedules pests and wraps up the tutorial.
     */
    public final void paint(Graphics g) {
        // The farm is drawn first, then the menu buttons through super.paint, then the dialog on
        // top.
        slots[0].paint(g);
        super.paint(g);
        if (dialog != null) {
            dialog.paint(g);
        }

        // The && short-circuits, so the fade is drawn only while the flag is set, and its true
        // return ends the fade.
        if (dialogPending && GraphicsUtil.fadeOutCircles(g)) {
            dialogPending = false;
        }

        if (overlayPending && GraphicsUtil.wipeStripes(g)) {
            overlayPending = false;
        }

        // Until the player has answered, every frame without a fade running replaces the current
        // screen with the tutorial question. onConfirm or onCancel sets tutorialStarted to stop
        // this.
        if (!dialogPending && !tutorialStarted) {
            AppRoot.current = new ConfirmPanel("是否进入教学？", this);
        }

        // Process pending sub-screen navigation after panning completes
        if (panVelocity == 0 && touchPending) {
            switch (selectedIndex) {
                case 0:
                    AppRoot.current = new NeighbourPicker(0, this);
                    break;
                case 1:
                    AppRoot.current = SeedMenu.open();
                    break;
                case 2:
                case 3:
                case 4:
                case 5:
                    // Entries 2 to 5 open the action screen. selectedAction turns the entry into
                    // the farm's action (2→3, 3→0, 4→1, 5→2), so -1 never reaches here.
                    ledger.startShowing(0, selectedAction(), 0);
                    AppRoot.current = new PlotActionScreen(ledger, this, selectedAction());
                    cursorShown = true;
                    break;
                case 6:
                    AppRoot.current = new ShopScreen();
                    break;
                case 7:
                    AppRoot.current = ShopPage.getInstance();
                    break;
                default:
                    break;
            }
            // Cleared after any entry, including unmatched ones, so each command dispatches once.
            touchPending = false;
        }

        // Apply panning
        panOffset += panVelocity;

        // Clamp panning
        if (panOffset > 360 - gridLeft + 10 && panVelocity > 0) {
            panOffset = 360 - gridLeft + 10;
            panVelocity = 0;
        }
        if (panOffset < 0 && panVelocity < 0) {
            panOffset = 0;
            panVelocity = 0;
        }

        // updateGame returns at once while a fade or dialog is up, but triggerPestEvent still runs
        // on every frame.
        updateGame();
        // Periodic pest event trigger
        triggerPestEvent(this);
        // tutorial mode
        if (tutorialActive) {
            // Step 19 follows a sale in step 18. This wraps up the tutorial: it clears the
            // neighbours' crops planted in step 11 and gives the same gift as onCancel.
            // onComplete then ends the tutorial at step 20.
            if (noDialogOpen() && tutorialStep == 19) {
                tutorialStep++;
                dialogShown = false;
                AppRoot.current = FarmGame.getInstance();
                panVelocity = -10;
                this.dialog = new MessageBox(this);
                this.dialog.showWithBackground("可以正常的开始游戏,游戏中会有小游戏可以帮助玩家赚到金钱哦", 50);
                this.slots[1].resetSlot(0);
                this.slots[2].resetSlot(0);
                this.slots[3].resetSlot(0);
                this.ledger.addSeeds(1, 4);
            }
        }
    }

    /**
     * Advances the game by one frame and does nothing while isIdle is false. The clock counts only
     * frames without a dialog and outside the tutorial, and the pest schedule, the pets and the
     * tick checks below all follow it.
     */
    public final void updateGame() {
        if (!isIdle()) {
            return;
        }

        if (isIdle()) {
            if (noDialogOpen() && !tutorialActive) {
                dayTicks++;
            }
        }
        // The neighbours' boards run only from the first sowing outside the tutorial (visitMode);
        // until then only the player's own farm, slot 0, is updated, once a frame.
        for (int plotIdx = 0; plotIdx < slots.length; plotIdx++) {
            if (visitMode) {
                slots[plotIdx].update();
            } else if (plotIdx == 0) {
                ledger.update();
            }
        }
        ((RaidEvents) slots[1]).tryRaid(ledger, 0);
        // Exact-tick checks: neighbours 1, 2 and 3 get their pets at ticks 2000, 3000 and 4000.
        if (dayTicks == 2000) {
            slots[1].givePet();
        } else if (dayTicks == 3000) {
            slots[2].givePet();
        } else if (dayTicks == 4000) {
            slots[3].givePet();
        }

        // At most one promotion happens per frame, and dialog == null makes the next one wait
        // until the previous message is closed. The 50000 branch is tested first, so a farm at
        // 400000 with rank 1 gets that message before the 300000 one.
        if (ledger.getMoney() >= 50000 && ledger.rank < 2 && dialog == null) {
            showMessage("你的资产达到50000,恭喜你已经荣升为富农");
            ledger.promote();
        } else if (ledger.getMoney() >= 300000 && ledger.rank < 3 && dialog == null) {
            showMessage("你的资产达到300000，恭喜你已经荣升为地主");
            ledger.promote();
        }

        if (RaidEvents.raided) {
            RaidEvents.resetRaid();
        }

    }

    public final boolean isIdle() {
        if (!hasOverlay() && dialog == null) {
            return true;
        }
        return false;
    }

    public final boolean hasOverlay() {
        if (dialogPending || overlayPending) {
            return true;
        }
        return false;
    }

    /**
     * Draws the background and then the player's farm, without the menu or the dialog.
     */
    public static void drawScene(Graphics g) {
        drawBackground(g);
        slots[0].paint(g);
    }

    public static void drawBackground(Graphics g) {
        // Anchor 20 is TOP|LEFT. The foreground uses 36, BOTTOM|LEFT, so its bottom edge sits at
        // 320 + overlayYOffset, and scrollOffset shifts it left.
        g.drawImage(backgroundImage, 0, 0, 20);
        g.drawImage(foregroundImage, 0 - scrollOffset, (320 + overlayYOffset), 36);
    }

    public final void showCursor() {
        cursorShown = true;
    }

    public final boolean isPaused() {
        return false;
    }

    /**
     * Shows an attack question on tick multiples: a mole attack at 3000, then every 6000 ticks,
     * alternating locusts and moles starting with locusts at 6000. Each hit moves dayTicks one
     * past the multiple so the same tick does not fire again, and checkAttackEvent looks for that
     * remainder of 1 when the player confirms.
     */
    public final void triggerPestEvent(ScreenCallback callback) {
        if (firstAttackPending) {
            if (dayTicks % 3000 == 0 && dayTicks > 0) {
                dayTicks++;
                AppRoot.current = new ConfirmPanel("你的农场受到地鼠袭击，是否回去保卫农场", callback);
                pestPhase = 0;
                firstAttackPending = false;
            }
        } else if (dayTicks % 6000 == 0 && dayTicks > 0) {
            if (dayTicks > 10000) {
                defenseEnabled = false;
            }
            if (pestPhase == 0) {
                dayTicks++;
                AppRoot.current = new ConfirmPanel("大批蝗虫袭击你的农场，是否回到农场保卫农作物", callback);
                pestPhase = 1;
            } else {
                dayTicks++;
                AppRoot.current = new ConfirmPanel("你的农场受到地鼠袭击，是否回去保卫农场", callback);
                pestPhase = 0;
            }
        }
    }

    /**
     * Reads one key per call. It is ignored while a fade runs, while the menu is between its two
     * edges or while a message is shown.
     */
    public final void handleKey(Engine engine) {
        if (dialogPending || overlayPending || !isPanAtEdge()) {
            return;
        } else {
            if (dialog != null) {
                return;
            }
            int key = engine.getKey();
            // Steps 0 and 10 advance on any key. The other steps advance through onCommand.
            if (tutorialActive && key != 0) {
                if (noDialogOpen() && tutorialStep == 0) {
                    showMessage("点击商店菜单，前往商店逛逛");
                    tutorialStep = 1 + tutorialStep;
                    Engine.getInstance().consume();
                } else if (noDialogOpen() && tutorialStep == 10 && ledger.getCrop(0) == null) {
                    showMessage("也许邻居家的作物也成熟了，点击邻居菜单去邻居家逛逛吧");
                    tutorialStep = 1 + tutorialStep;
                    Engine.getInstance().consume();
                }
            }
            // Codes 1 and 2 scroll the foreground by 5 pixels, kept between 0 and the background
            // width - 360. Codes 4 and 8 move the highlight through entries 0 to 7 with
            // wrap-around (0 - 1 gives 7), 16 runs the highlighted entry and 262144 opens the main
            // menu.
            switch (key) {
                case 1:
                    scrollStep = -5;
                    scrollOffset = scrollStep + scrollOffset;

                    if (scrollOffset < 0) {
                        scrollOffset = 0;
                        return;
                    }
                    return;
                case 2:
                    scrollStep = 5;
                    scrollOffset = scrollStep + scrollOffset;

                    if (scrollOffset > backgroundImage.getWidth() - 360) {
                        scrollOffset = backgroundImage.getWidth() - 360;
                        return;
                    }
                    return;
                case 4:
                    selectedIndex--;
                    if (selectedIndex < 0) {
                        selectedIndex = 7;
                    }
                    Engine.getInstance().consume();
                    return;
                case 16:
                    onCommand(selectedIndex);
                    Engine.getInstance().consume();
                    return;
                case 8:
                    selectedIndex++;
                    if (selectedIndex > 7) {
                        selectedIndex = 0;
                    }
                    Engine.getInstance().consume();
                    return;
                case 262144:
                    AppRoot.current = new MainMenuScreen(this);
                    Engine.getInstance().consume();
                    return;
                default:
                    // Any other key, including 0 for none, resets the scroll step.
                    scrollStep = 0;
                    return;
            }
        }
    }

    /**
     * Maps the selected menu entry to the farm's action
     */
    public final int selectedAction() {
        // Worked values: entry 1 gives 4, 2 gives 3, 3 gives 0, 4 gives 1 and 5 gives 2. Entries
        // 0, 6, 7 and any other index give -1.
        int action = -1;
        switch (selectedIndex) {
            case 1:
                action = 4;
                break;
            case 2:
                action = 3;
                break;
            case 3:
                action = 0;
                break;
            case 4:
                action = 1;
                break;
            case 5:
                action = 2;
                break;
            default:
                break;
        }
        return action;
    }

    /** Rebuilds the seed list and the visible part of it around the cursor */
    public final void refreshSeedList() {

        this.visibleKeys = new int[3];
        this.visibleValues = new int[3];
        this.keys = new int[ledger.getSeeds().size()];
        this.values = new int[ledger.getSeeds().size()];

        // Entries are copied from the last index down, so keys and values hold the table in
        // reverse enumeration order. Each value is converted through toString and parseInt.
        int idx = this.values.length - 1;
        for (Enumeration e = ledger.getSeeds().keys(); e.hasMoreElements(); ) {
            Integer key = (Integer) e.nextElement();
            this.keys[idx] = key.intValue();
            this.values[idx] = Integer.parseInt(ledger.getSeeds().get(key).toString());
            idx--;
        }

        // Clamps the cursor to 0..size-1. On an empty table, min gives -1 and max brings it back
        // to 0.
        this.listCursor = Math.min(ledger.getSeeds().size() - 1, this.listCursor);
        this.listCursor = Math.max(0, this.listCursor);

        // The three-entry window ends at the cursor. With five seeds and the cursor at 4,
        // windowStart is 2 and the window shows entries 2, 3 and 4; with the cursor at 1,
        // windowStart clamps to 0 and shows 0, 1 and 2.
        int windowStart = this.listCursor - this.visibleKeys.length + 1;
        if (windowStart < 0) {
            windowStart = 0;
        }
        // With fewer than three seeds the unused window slots stay at -1; with two seeds,
        // visibleKeys[2] is -1.
        int visibleCount = Math.min(this.visibleKeys.length, this.keys.length);
        for (int i = 0; i < this.visibleKeys.length; i++) {
            this.visibleKeys[i] = -1;
        }
        for (int i = 0; i < visibleCount; i++) {
            this.visibleKeys[i] = this.keys[i + windowStart];
            this.visibleValues[i] = this.values[i + windowStart];
        }
        // With no seeds, keys has no entry to read, so stopShowing is called instead of choosing a
        // seed.
        if (ledger.getSeeds().size() > 0) {
            ledger.setSelectedSeed(this.keys[this.listCursor]);
        } else {
            (ledger).stopShowing();
        }
    }

    /**
     * Slides the menu back in; paint moves it 10 pixels a frame until panOffset reaches 0.
     */
    public final void startSlide() {
        panVelocity = -10;
    }

    /**
     * Helper for other screens: adds a 50 by 18 button in the bottom-left bar at (0, 622), where
     * this screen's button 8 also sits.
     */
    public static void addButton(int id, ButtonOwner owner, Screen screen) {
        Button btn = new Button(id, owner);
        btn.setBounds(0, 622, 50, 18);
        screen.addButton(btn);
    }

    /**
     * Same as addButton, but at (310, 622) on the right.
     */
    public static void addRightButton(int id, ButtonOwner owner, Screen screen) {
        Button btn = new Button(id, owner);
        btn.setBounds(310, 622, 50, 18);
        screen.addButton(btn);
    }

    /**
     * Draws frame 0 of the bottom-bar sprite at the left button's position; drawRightButton draws
     * frame 1 at x = 310.
     */
    public static void drawLeftButton(Graphics g) {
        bottomBarSprite.draw(g, 0, 622, 0, 0);
    }

    public static void drawRightButton(Graphics g) {
        bottomBarSprite.draw(g, 310, 622, 1, 0);
    }

    /** Handles a chosen menu entry */
    public final void onCommand(int selection) {
        // Ignored while a message is open, while a fade runs or while the menu is between its two
        // edges.
        if (!noDialogOpen() || dialogPending || overlayPending || !isPanAtEdge()) {
            return;
        }
        if (dialog != null) {
            return;
        }
        selectedIndex = selection;

        // In the tutorial, the command first counts as the step's action and may move the step on;
        // only the pairs below let it through. At step 1, choosing entry 7 moves the tutorial to
        // step 2, which matches (2, 7), so the shop page opens. Selection 8 never matches, so the
        // main-menu button does nothing during the tutorial.
        if (tutorialActive) {
            queueAction();
            advanceTutorial();

            boolean skipAction = false;

            if (tutorialStep == 2 && selectedIndex == 7) {
                skipAction = false;
            } else if (tutorialStep == 4 && selectedIndex == 1) {
                skipAction = false;
            } else if (tutorialStep == 6 && selectedIndex == 3) {
                skipAction = false;
            } else if (tutorialStep == 8 && selectedIndex == 4) {
                skipAction = false;
            } else if (tutorialStep == 10 && selectedIndex == 5) {
                skipAction = false;
            } else {
                skipAction = true;
            }

            if (skipAction) {
                return;
            }
        }

        // Selection 8 opens the main menu at once, 9 and 10 scroll like key codes 1 and 2, and any
        // menu entry starts the slide-out that paint finishes.
        switch (selection) {
            case 8:
                AppRoot.current = new MainMenuScreen(this);
                Display.getInstance().repaint();
                return;
            case 9:
                scrollStep = -5;
                scrollOffset = scrollStep + scrollOffset;
                if (scrollOffset < 0) {
                    scrollOffset = 0;
                    return;
                }
                return;
            case 10:
                scrollStep = 5;
                scrollOffset = scrollStep + scrollOffset;
                if (scrollOffset > backgroundImage.getWidth() - 360) {
                    scrollOffset = backgroundImage.getWidth() - 360;
                    return;
                }
                return;
            default:
                panVelocity = 10;
                touchPending = true;
                Display.getInstance().repaint();
                return;
        }
    }

    /**
     * Draws button index with the same geometry as the constructor's bounds. The highlighted entry
     * is drawn 10 pixels to the left, and index 8 or above draws frame 2 of the bottom bar at (0,
     * 622).
     */
    public final void paintItem(Graphics g, int index, int x, boolean isLocked) {
        int xPos = 0;

        if (index < 8) {
            if (selectedIndex == index) {
                xPos = -10;
            }
            menuSprite.draw(g, gridLeft + panOffset + xPos, gridTop + index * cellHeight, index, 0);
        } else {
            bottomBarSprite.draw(g, 0, 622, 2, 0);
        }
    }

    public final void onEnter() {
    }

    /**
     * Writes dayTicks, pestPhase, three flags and then each board in slot order. loadState reads
     * the same sequence, so a change to one must be mirrored in the other. An IOException is only
     * printed, leaving whatever was written before it.
     */
    public final void saveState(DataOutputStream out) {
        try {
            out.writeInt(dayTicks);
            out.writeInt(pestPhase);
            out.writeBoolean(firstAttackPending);
            out.writeBoolean(defenseEnabled);
            out.writeBoolean(visitMode);
            for (int i = 0; i < slots.length; i++) {
                slots[i].save(out);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects the layout written by saveState and loads into the existing boards, so the instance
     * must already be built. If it fails midway, the fields read before the failure keep their new
     * values.
     */
    public final void loadState(DataInputStream in) {
        try {
            dayTicks = in.readInt();
            pestPhase = in.readInt();
            firstAttackPending = in.readBoolean();
            defenseEnabled = in.readBoolean();
            visitMode = in.readBoolean();
            for (int i = 0; i < slots.length; i++) {
                slots[i].load(in);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops the finished message. At step 20 it ends the tutorial and starts the circle fade.
     */
    public final void onComplete() {
        this.dialog = null;
        if (tutorialActive && tutorialStep == 20) {
            GraphicsUtil.resetFade();
            dialogPending = true;
            tutorialActive = false;
        }
    }

    public final Farm getLedger() {
        return this.ledger;
    }

    public final boolean noDialogOpen() {
        if (this.dialog == null) {
            return true;
        }
        return false;
    }

    /**
     * Replaces any dialog already shown; while it is set, noDialogOpen and isIdle are false.
     */
    public final void showMessage(String text) {
        this.dialog = new MessageBox(this);
        this.dialog.show(text, 25);
    }

    public static boolean isCursorShown() {
        return cursorShown;
    }

    public static void hideCursor() {
        cursorShown = false;
    }

    /**
     * Handles the "no" answer to a question panel: it returns to this screen and slides the menu
     * in. For the tutorial offer, the tutorial is skipped for good and the player gets 200 money
     * plus the seeds from addSeeds(1, 4), which the tutorial wrap-up in paint also grants.
     */
    public final void onCancel() {
        AppRoot.current = this;
        panVelocity = -10;
        if (!tutorialStarted) {
            tutorialActive = false;
            tutorialStarted = true;
            this.ledger.addMoney(200);
            this.ledger.addSeeds(1, 4);
        }
    }

    /**
     * Handles the "yes" answer. For the tutorial offer it starts the tutorial with a welcome
     * message; for a pest question it tries to launch the matching minigame and then starts the
     * circle fade.
     */
    public final void onConfirm() {
        if (!tutorialStarted) {
            tutorialActive = true;
            AppRoot.current = this;
            panVelocity = -10;
            tutorialStarted = true;
            showMessage("欢迎来到新手教学");
        } else {
            checkAttackEvent(this);
            GraphicsUtil.resetFade();
            dialogPending = true;
        }
    }

    /**
     * Matches only one tick past a multiple of 3000 or 6000, such as 3001 or 6001, which
     * triggerPestEvent leaves after asking. pestPhase then picks the game: 0 gives WhackScreen and
     * anything else GameScreen, both with the farm's rank and music 2. It returns false when no
     * attack tick matches.
     */
    public final boolean checkAttackEvent(Screen parent) {
        if ((dayTicks % 3000 == 1 && dayTicks > 1) || (dayTicks % 6000 == 1 && dayTicks > 0)) {
            if (pestPhase == 0) {
                AppRoot.current = new WhackScreen(ledger.rank, parent);
                GraphicsUtil.playMusic(2, -1);
            } else {
                AppRoot.current = new GameScreen(ledger.rank, parent);
                GraphicsUtil.playMusic(2, -1);
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Starts a new game in place. It builds a fresh Farm and neighbour boards like the constructor
     * does, and resets the attack schedule, clock, layout, tutorial and menu selection. Crops,
     * images and sprites are kept.
     */
    public final void resetGame() {
        this.scrollOffset = 0;
        this.ledger = new Farm();
        this.slots = null;
        this.slots = new PlotBoard[4];
        this.slots[0] = ledger;
        this.slots[1] = new RaidEvents(this.ledger);
        this.slots[2] = new RaidEvents(this.ledger);
        this.slots[3] = new RaidEvents(this.ledger);
        this.slots[1].houseLevel = 1;
        this.slots[2].houseLevel = 2;
        this.slots[3].houseLevel = 3;
        this.firstAttackPending = true;
        this.defenseEnabled = true;
        this.pestPhase = 0;
        this.dayTicks = 0;
        initLayout();
        this.tutorialStarted = false;
        this.tutorialActive = false;
        tutorialStep = 0;
        this.cursorShown = false;
        this.visitMode = false;
        this.selectedIndex = 0;
    }

    /**
     * Moves the tutorial on from the current key or a queued touch. Steps still waiting return
     * early without clearing actionQueued, while steps that act break out and clear it at the end.
     * Steps 13 to 15 and 19 onward do nothing here.
     */
    public final void advanceTutorial() {
        int key = Engine.getInstance().getKey();
        switch (tutorialStep) {
            case 0:
                // With no message open, a non-shop entry and a key down, the shop hint is shown
                // and the tutorial goes to step 1; otherwise it jumps straight to step 2.
                if (noDialogOpen() && selectedIndex != 7 && key != 0) {
                    showMessage("点击商店菜单，前往商店逛逛");
                    tutorialStep++;
                    Engine.getInstance().consume();
                    return;
                } else {
                    tutorialStep += 2;
                    Engine.getInstance().consume();
                    return;
                }
            case 1:
                if (key == 16 || actionQueued) {
                    if (selectedIndex == 7) {
                        tutorialStep++;
                    } else {
                        showMessage("前往商店逛逛");
                        Engine.getInstance().consume();
                    }
                    actionQueued = false;
                    break;
                } else {
                    return;
                }
            case 2:
                if (key == 524288 || actionQueued) {
                    // Money below 250 moves the tutorial on to planting and returns to the farm;
                    // otherwise the shop page repeats its hint.
                    if (ledger.money < 250) {
                        AppRoot.current = this;
                        panVelocity = -10;
                        showMessage("点击播种菜单，尝试种植作物吧");
                        Engine.getInstance().consume();
                        tutorialStep++;
                    } else {
                        ShopPage.getInstance().showMessage("购买一种作物");
                        Engine.getInstance().consume();
                    }
                    actionQueued = false;
                    break;
                } else {
                    return;
                }
            case 3:
                if (key == 16 || actionQueued) {
                    if (selectedIndex == 1) {
                        tutorialStep++;
                    } else {
                        showMessage("赶快种植作物吧");
                        Engine.getInstance().consume();
                    }
                    actionQueued = false;
                    break;
                } else {
                    return;
                }
            case 4:
                if (key == 524288 || actionQueued) {
                    SeedMenu.open().showDialog("不要犹豫了，赶快选择播种菜单去种植作物吧");
                    Engine.getInstance().consume();
                    break;
                } else {
                    return;
                }
            case 5:
                if (key == 16 || actionQueued) {
                    showMessage("作物生长中");
                    Engine.getInstance().consume();
                    break;
                } else {
                    return;
                }
            case 6:
                if ((key == 16 || actionQueued) && selectedIndex != 3) {
                    showMessage("作物渴啦，点击浇水菜单给缺水的作物浇浇水");
                    Engine.getInstance().consume();
                    break;
                } else {
                    return;
                }
            case 7:
                if (key == 16 || actionQueued) {
                    showMessage("作物生长中");
                    Engine.getInstance().consume();
                    break;
                } else {
                    return;
                }
            case 8:
                if ((key == 16 || actionQueued) && selectedIndex != 4) {
                    showMessage("作物生长缓慢，点击施肥菜单为作物施肥");
                    Engine.getInstance().consume();
                    break;
                } else {
                    return;
                }
            case 9:
                if (key == 16 || actionQueued) {
                    showMessage("作物生长中");
                    Engine.getInstance().consume();
                    break;
                } else {
                    return;
                }
            case 10:
                // Once crop 0 of the player's farm is gone, the step moves to 11 with the
                // neighbour hint. Until then, a command other than entry 5 repeats the harvest
                // hint.
                if (ledger.getCrop(0) == null) {
                    showMessage("也许邻居家的作物也成熟了，点击邻居菜单去邻居家逛逛吧");
                    tutorialStep++;
                    return;
                } else if ((key == 16 || actionQueued) && selectedIndex != 5) {
                    showMessage("大丰收，点击收获菜单收获成熟的作物");
                    Engine.getInstance().consume();
                    break;
                } else {
                    return;
                }
            // Advances only when entry 0 is selected. It then opens the neighbour picker and makes
            // crop slot 0 ripe on each of the three neighbour boards; paint clears those crops at
            // step 19.
            case 11:
                if ((key == 16 || actionQueued) && selectedIndex != 0 && noDialogOpen()) {
                    showMessage("快去邻居家看看");
                    Engine.getInstance().consume();
                    actionQueued = false;
                }
                if (selectedIndex == 0) {
                    AppRoot.current = new NeighbourPicker(0, this);
                    tutorialStep++;
                    NeighbourPicker picker = (NeighbourPicker) AppRoot.current;
                    picker.showDialog("可以采摘邻居成熟的作物，注意！如果邻居有宠物，会有一定概率被抓住，被抓住会被扣钱");
                    int i = 1;
                    while (true) {
                        if (i < 4) {
                            slots[i].activateSlot(0, 0);
                            slots[i].getCrop(0).forceRipe();
                            i++;
                        } else {
                            break;
                        }
                    }
                }
                return;
            case 12:
                if (key == 524288 || actionQueued) {
                    showMessage("快去邻居家看看");
                    Engine.getInstance().consume();
                    break;
                } else {
                    return;
                }
            case 16:
                // Waits for the message and the stripe wipe to end before pointing to the
                // warehouse.
                if (!noDialogOpen() || overlayPending) {
                    return;
                }
                showMessage("快去仓库看看果实吧");
                tutorialStep++;
                return;
            case 17:
                if (key == 16 || actionQueued) {
                    if (selectedIndex == 6) {
                        AppRoot.current = new ShopScreen();
                        // Records the money on entering the warehouse screen, so step 18 can
                        // detect a sale.
                        savedGold = ledger.getMoney();
                        tutorialStep++;
                    } else {
                        showMessage("快去仓库看看自己的收获吧");
                    }
                    Engine.getInstance().consume();
                    break;
                } else {
                    return;
                }
            case 18:
                if (key == 524288 || actionQueued) {
                    // A sale shows as money rising above savedGold; until then the warehouse
                    // screen, opened by step 17 and cast here to ShopScreen, repeats its hint.
                    if (savedGold >= ledger.getMoney()) {
                        ((ShopScreen) AppRoot.current).showMessage("还犹豫什么，赶快卖掉果实换点钱");
                        Engine.getInstance().consume();
                    } else {
                        AppRoot.current = this;
                        panVelocity = -10;
                        tutorialStep++;
                        showMessage("可以通过存档随时记录下拥有的财富，不要让自己的辛苦白费哦");
                    }
                    actionQueued = false;
                    break;
                } else {
                    return;
                }
            default:
                return;
        }
        actionQueued = false;
    }

    /**
     * True when the menu is fully in (0) or fully out (cellWidth + 10); input is taken only in
     * those positions.
     */
    private boolean isPanAtEdge() {
        if (panOffset == 360 - gridLeft + 10 || panOffset == 0) {
            return true;
        }
        return false;
    }

    /**
     * Takes effect only while tutorialActive is set.
     */
    public static void queueAction() {
        if (tutorialActive) {
            actionQueued = true;
        }
    }

    /**
     * Wraps the current screen in a PauseScreen unless it already is one, so repeated calls do not
     * stack pauses. Music stops either way.
     */
    public static void showPauseMenu() {
        if (!(AppRoot.current instanceof PauseScreen)) {
            AppRoot.current = new PauseScreen(AppRoot.current);
        }
        GraphicsUtil.stopMusic();
    }

    public final void clearDialog() {
        this.dialog = null;
    }

    /**
     * Draws the background and the farm, without the menu or the dialog.
     */
    public final void paintBackground(Graphics g) {
        drawScene(g);
    }
}
