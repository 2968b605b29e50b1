/*
 * Drives the game's screens as a state machine keyed by the integer scene. paint runs once per
 * frame, raises frameCounter and hands control to the draw-and-input routine for the current
 * scene. Each routine reads engine.getKeyState, assigns scene to move on and clears keys so a
 * press acts only once. Startup and level loading advance one GameWorld.loadStep per frame while a
 * bar is drawn, and gameplay (scene 5) ticks the GameWorld in player, overlays the HUD and shows
 * queued banner messages. Saving and loading write recordStore areas at fixed byte offsets that
 * each save method and its loader must share, and much of the state sits in static fields shared
 * with GameWorld, SkillComboScreen and ComboFighter.
 */
package com.obvilio.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import cmcc.sinaflying.game.AppMain;
import com.obvilio.engine.GameCanvas;
import com.obvilio.engine.SoundPlayer;
import com.obvilio.engine.SpriteData;
import com.obvilio.engine.SpriteData;
import com.obvilio.engine.TileSet;
import com.obvilio.engine.TileSetFactory;
import com.obvilio.util.ResourceReader;
import com.obvilio.util.SaveData;
import com.obvilio.util.ScreenEffects;
import soundLibs.SoundController;

public final class GameMain {
    /**
     * Created at loading step 16 with this instance; menus, banners, HUD slots and dialogs all
     * call into it, so scene stays 1 until loading has passed that step.
     */
    public SkillComboScreen world;
    /**
     * Taken from world.getGameState() at loading step 29; holds the skill, quest and reward tables
     * that the HUD, refreshItemImages and the quest methods read.
     */
    public GameDataTables saveData;
    public TileSet effectImages;
    /**
     * Loaded at loading step 15; nearly every frame, panel and HUD draw uses its frames and their
     * sizes from getOffsetX/getOffsetY, so screens drawing it must come after that step.
     */
    public TileSet hudImages;
    /**
     * Loaded at step 16; supplies the digit frames that drawNumber uses for the level number and
     * the quick-slot values.
     */
    public TileSet bannerImages;
    /**
     * Static skill ids, -1 for an empty entry; set to {4, 1, 13, -1} at loading step 30 and in
     * resetGameData, and saved one byte each from profile offset 181, so its four entries must
     * stay inside that range.
     */
    public static int[] equippedSkills;

    // Main menu items
    private static final String[] mainMenuItems = {"\u65b0\u7684\u6e38\u620f", "\u8bfb\u53d6\u5b58\u6863",
            "\u66f4\u591a\u6e38\u620f", "\u58f0\u97f3\u8bbe\u7f6e", "\u5e2e\u52a9", "\u5173\u4e8e", "\u9000\u51fa"};
    // Pause menu items
    private static final String[] pauseMenuItems = {"\u8fd4\u56de\u6e38\u620f", "\u58f0\u97f3\u8bbe\u7f6e",
            "\u5e2e\u52a9", "\u8fd4\u56de\u4e3b\u83dc\u5355", "\u9000\u51fa"};
    /**
     * Fixed at the pause list length of five; drawPauseMenu wraps pauseMenuIndex within 0 to
     * pauseMenuCount - 1.
     */
    private int pauseMenuCount = GameMain.pauseMenuItems.length;
    private int pauseMenuIndex;

    // Level names
    public static int levelIndex;
    public static int pendingLevel = -1;
    /**
     * Indexed by levelIndex; 34 entries, of which the picker can reach only indices 0 to
     * maxLevelIndex (24). Index 23 is an empty string, so its banner would show no name.
     */
    public static String[] levelNames = {"\u9ad8\u8001\u5e84", "\u4e94\u6307\u5c71", "\u65b9\u5bf8\u5c71",
            "\u82b1\u679c\u5c71", "\u4e94\u5e84\u89c2", "\u72ee\u9a7c\u5cad", "\u706b\u7130\u5c71", "\u76d8\u4e1d\u6d1e",
            "\u7476\u6c60", "\u5357\u5929\u95e8", "\u7075\u5bb5\u6bbf", "\u87e0\u6843\u56ed", "\u5e7f\u5bd2\u5bab",
            "\u957f\u5bff\u5c71\u5f84", "\u5e8f\u7ae0\u4e00", "\u5929\u5bab\u957f\u5eca",
            "\u515c\u7387\u5bab\u504f\u6bbf", "\u5e8f\u7ae0\u4e8c", "\u6843\u82b1\u6e90",
            "\u50b2\u6765\u90ca\u5916", "\u767d\u9aa8\u5cad", "\u86ee\u8352\u4e4b\u5730", "\u6708\u5149\u5cad", "",
            "\u521d\u5165\u6c5f\u6e56", "", "", "", "", "", "", "", "", ""};

    /**
     * Index into the main menu strings; drawIntroMenu wraps it at both ends and
     * handleMainMenuSelect switches on it, so its cases follow the order of those strings.
     */
    private int mainMenuIndex;
    /**
     * Text of the entry shown by drawTextPage or drawNpcText; set by showTextFile or
     * handleSceneAction and set back to null when those screens close.
     */
    private String textFileContent;
    /**
     * First line shown on a text page; moves in steps of textPageLines[1] from 0, so while paging
     * it is always a multiple of the page size.
     */
    private int textScrollOffset;
    /**
     * Scene to go back to from sound settings, text pages and the exit prompt; those screens test
     * it only for 2 (main menu) and 3 (pause menu).
     */
    private int returnScene;
    /**
     * Selects what paint draws and updates; a screen moves on by assigning it, and the new screen
     * runs from the next paint.
     */
    public int scene;
    /**
     * Raised once per paint; drawLevelSelect uses frameCounter % 6 to alternate its arrow spacing.
     */
    public int frameCounter;
    protected GameCanvas engine;
    /**
     * Level world returned by GameWorld.loadWorld; updateLevelIntro disposes it and sets it to
     * null at step 0 of each level load, so nothing may render it while scene is 4 or 25 before
     * the load has run.
     */
    public GameWorld player;
    /**
     * Save store opened at loading step 10; the write and read helpers below address its header,
     * status, profile, progress, bonus, settings and main-data areas by fixed byte offsets.
     */
    public SaveData recordStore;
    /**
     * 99 cells with -1 meaning empty; applyTriggerEffects stores an id next to a key,
     * checkTriggerFlag looks pairs up, and saveProgressArrays writes each cell as one byte.
     */
    public int[] itemFlags;
    /**
     * Taken from AppMain.sound at loading step 30; setPaused, setOpen and drawSoundSettings call
     * it, so they must not run before that step.
     */
    private SoundController soundController;
    /**
     * Page metrics filled by ResourceReader.loadTextEntry: index 0 is the total line count and
     * index 1 the lines per page, as the page arithmetic in drawTextPage shows; indices 2 to 4 are
     * passed on to ScreenEffects.drawLines. Static, so the help, about and NPC pages share it.
     */
    private static int[] textPageLines = new int[5];
    public static int mapFlag;
    public static int spawnFlag;

    /**
     * Runs 0 to 12 in drawMenuButton, choosing which pair of arrow frames is drawn.
     */
    int animCounter = 0;
    /**
     * Offset added to y 265 for the menu button; starts at 55 and drawIntroMenu moves it to -15
     * and then back to 0.
     */
    public int introOffsetY = 55;
    /**
     * 0 while the button rises, 1 while it drops back, 2 once settled; drawIntroMenu reads keys
     * only in phase 2.
     */
    public int introPhase = 0;

    // Cheat key flags
    public int hasKeyFlagC;
    /**
     * Set to 1 by handleSoundKey from CheatCode matches; hasKeyFlagB enables the key 128 shortcut
     * into a new game and hasKeyFlagA makes saveAllGame also call world.initDefaults.
     */
    public int hasKeyFlagD;
    public int hasKeyFlagE;
    public int hasKeyFlagB;
    public int hasKeyFlagA;

    /**
     * 0 until the key 128 shortcut first rebuilds the game data, then 1 so later presses skip the
     * rebuild; loading step 0 sets it back to 0.
     */
    private int introState;
    /**
     * Outline color for the main menu label; drawMenuButton gives item index 2 its own value.
     */
    int menuTextColor;
    /**
     * Set by the key 128 shortcut; makes startNewGame skip the overwrite prompt and enterPlayScene
     * open the level picker (scene 16). openLevelSelect clears it through clearPendingNewGame.
     */
    private boolean pendingNewGame;

    // Sound settings: volume, volume steps, chosen option, stored volume
    public static int handleCollectible;
    /**
     * Together with handleCollectible (the current volume step) and savedVolume this forms the
     * sound settings: steps run 0 to volumeSteps and the controller gets step × 20, so step 3 sets
     * volume 60 and step 5 sets 100.
     */
    static int volumeSteps;
    /**
     * 1 when the sound screen was left with keyOk, 0 when left with keyCancel.
     */
    public static int soundChoice;
    /**
     * Step restored when sound settings are cancelled; changed only when they are confirmed.
     */
    static int savedVolume;

    // Loading tips
    private String[] tipTexts;
    private String[] tipWrappedLines;
    /**
     * 0 means the tip still has to be wrapped; openLevelSelect sets it to 0 for each level load
     * and drawMessageBanner sets it to 1 after wrapping.
     */
    int tipPhase;
    int tipIndex;
    /**
     * 0 makes drawMessageBanner pick a random tip; enterPlayScene and loading a save set it to 0,
     * and between those later level banners step tipIndex forward instead of picking again.
     */
    int tipStarted;
    /**
     * 1 once the level load reaches step 20; drawMessageBanner then blinks its prompt.
     */
    private int tipBlinkTimer;
    /**
     * Line height used by the level picker and banners: font height plus 3, measured in scene 26
     * before the main menu opens.
     */
    public int fontHeight;
    int textWidth;

    /**
     * Layout numbers for panels; getFooterConst sums headerSpan, rowSpan, lineSpan and gapSpan
     * plus 5 (10 + 6 + 5 + 30 + 5 = 56) and getPanelWidthConst gives 64 - 2 × 20 = 24.
     */
    public static int panelWidth = 64;
    public static int headerSpan = 10;
    public static int rowSpan = 6;
    public static int gapSpan = 30;
    public static int lineSpan = 5;
    public static int panelPadding = 20;
    public static int titleFrame = 33;
    public static int pageArrowFrame = 32;
    public static int hudSideFrame = 31;
    public static int panelFrame = 30;
    public static int itemFrame = 36;
    public static int skillFrame = 37;
    public static int arrowFrame = 39;
    public static int buttonFrame = 38;
    /**
     * Equal to scene numbers that paint dispatches on: 19 draws world.drawPanel, 29 the ring menu,
     * 22 world.drawScreen and 30 drawClearingSave.
     */
    public static int shopScene = 19;
    public static int slotScene = 29;
    public static int comboScene = 22;
    public static int exitScene = 30;

    // Colors
    public static int slotHighlightColor = -864551053;
    /**
     * Packed ARGB values: slotHighlightColor fills slotRowImg and the error bar in paint,
     * slotFillColor fills fillImage; buildPixelImages passes them to createRGBImage with alpha
     * processing on.
     */
    public static int slotFillColor = -1216505201;
    /**
     * Colors of the fill drawn by drawProgressBar: the barHigh values and barShadow paint the two
     * end caps and the barFill values the middle.
     */
    public static int barFillA = 12652035;
    public static int barFillB = 13766658;
    public static int barFillC = 15535105;
    public static int barFillD = 16730153;
    public static int barHighA = 16749576;
    public static int barHighB = 16765448;
    public static int barHighC = 16771725;
    public static int barShadow = 14898432;

    public static int storyFlag = 0;
    public static int bonusFlag = 0;
    /**
     * Coins; stored as four bytes at header offset 10 by saveSettingsRecord and raised by
     * grantItemReward for items 44 to 46.
     */
    public int coinTotal;
    /**
     * 2 after setAttackMode(8192), otherwise 1.
     */
    public int attackScale;

    /**
     * 20 × 20 translucent overlay drawn over the selected HUD slot while the player's actionState
     * is 8192.
     */
    Image slotRowImg;
    /**
     * 20 × 20 overlay that the HUD clips to a height matching a remaining cooldown or counter.
     */
    Image fillImage;
    /**
     * 240 × 20 strip; drawSlotMachine draws it 16 times to shade all 320 rows.
     */
    Image stripeImage;
    /**
     * Per-frame scratch for drawQuickSlots; slotBarA ends as the overlay height in pixels out of
     * 16.
     */
    int slotA;
    int slotValueA;
    int slotBarA;
    int slotB;
    /**
     * Tops of the skill slot row and of the experience bar, recomputed each frame from the height
     * of HUD frame 0.
     */
    int slotRowY;
    int expBarY;
    int expBarWidth;
    /**
     * Returned by getSkillSlots for indices other than 0 and 1; one shared array, so a caller
     * writing into it changes it for every later call.
     */
    private static final int[] emptySkillSlots = {0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * 400 = 20 × 20, the pixel count of the two small overlays; the pixel arrays are only alive
     * inside buildPixelImages.
     */
    int pixelCount;
    int[] pixelsA;
    int[] pixelsB;
    int[] pixelsC;
    /**
     * Eleven counts starting at -1; saved at profile offsets 1 to 11, one byte each.
     */
    public static int[] inventoryCounts = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    /**
     * Static scratch for drawDamageDigits holding up to six digits, the top digit at the lowest
     * index used.
     */
    private static int[] digitBuffer = new int[6];

    // Bonus multipliers (per mille)
    public static int speedBonus = 1000;
    /**
     * Per mille factors with speedBonus, where 1000 is neutral; applyItemBonus sets them and
     * clamps them to at least 1000, and skillBonus to at least 0. expMultiplier also scales the
     * coin rewards in grantItemReward.
     */
    public static int expMultiplier = 1000;
    public static int dropMultiplier = 1000;
    public static int skillBonus = 0;

    /**
     * Scene that updatePause returns to when keyCancel is read on the plain pause screen.
     */
    int pausedScene;
    private int tipBlinkCounter;
    /**
     * Highest level index the picker allows; enterPlayScene sets it to 24.
     */
    private int maxLevelIndex;
    /**
     * Fetched from DropTable.getInstance at loading step 30 when still null, and kept afterwards.
     */
    public DropTable taskManager;
    public static int timeLimitA = 60;
    public static int timeLimitB = 30;
    public TileSet mapTiles;

    // Message ring buffer
    public String[] messageQueue;
    /**
     * Ring indices into messageQueue: head is the next message to show, tail the next free cell.
     * Equal means empty and tail one cell behind head means full, so at most nine of the ten cells
     * are in use.
     */
    private int messageHead;
    private int messageTail;
    /**
     * Frames left on the banner; showMessage starts it at 20 and drawMessageQueue counts it down
     * during gameplay, taking the next message at 20 and 10.
     */
    public static int messageTimer;
    /**
     * Text and code of the banner now showing; the code's tens digit is where the color changes
     * and its units digit picks the color, as drawMessageBannerText splits it.
     */
    public String messageText;
    public int messageColorCode;
    /**
     * Reused buffers: messageBuilder for queue entries, tempBuilder for reward text; each is
     * emptied before use.
     */
    private StringBuffer messageBuilder;
    private StringBuffer tempBuilder;
    /**
     * Position of the '^' separator in the entry being shown.
     */
    private int separatorIndex;

    /**
     * 0 off, 1 armed, 2 flashing: completeQuestChain turns 1 into 2, drawFlashEffect returns it to
     * 0 after 51 frames, and opening the map from the ring menu also stops it.
     */
    public static int flashState = 0;
    /**
     * Experience paid when a quest completes in checkQuestProgress or grantItemReward, then set
     * back to 0.
     */
    public static int pendingExp = 0;
    public static int pendingGold = 0;
    /**
     * flashPhase cycles 0 to 10 to pick the flash frame; flashFrames counts frames since the flash
     * began.
     */
    public int flashPhase;
    public int flashFrames;
    /**
     * Loaded by loadMenuImage and set to null by releaseImages; the confirm screens draw it.
     */
    public Image backgroundImage;
    public Image aboutImage;
    public Image logoImage;
    public static boolean firstStage = true;
    /**
     * Set when a save is chosen for loading; loadEverything acts only while it is true and clears
     * it, so the saved state is applied once.
     */
    public static boolean loadPending = false;
    public int cursorX;
    public int cursorY;
    /**
     * Twenty zeroed cells each, rebuilt whenever a game is started or loaded.
     */
    public int[] cooldowns;
    public int[] pauseImages;
    public int triggerArgA;
    public int triggerArgB;
    /**
     * Level index recorded by finishLevel.
     */
    public static int lastLevelIndex;
    public static int BLINK_FRAME_ON;
    public static int BLINK_FRAME_OFF;
    public int gameMode, promptKind, promptItem, pendingEvent, pendingNotice;
    public boolean pendingExit, pending;
    public int transitionType, transitionTimer, transitionPhase;
    public boolean transitionActive;
    public static int damageDealt, skillPoints;
    public static int selectedIndex, selectedSlot, questIndex, rewardAmount, scrollLock, hitChanceBase;
    public static int statPoints;
    public static int ARROW_NORMAL, ARROW_PRESSED;
    public static int LABEL_LEFT_FIRST = 0, LABEL_LEFT_SECOND = 1, LABEL_LEFT_THIRD = 2, LABEL_LEFT_FOURTH = 3;
    public static int LABEL_RIGHT_FIRST = 4, LABEL_RIGHT_SECOND = 5, LABEL_RIGHT_THIRD = 6, LABEL_RIGHT_FOURTH = 7;
    public static int statLife, statMagic, statDefense, statAttack;
    public static int statEnchantLife, statEnchantMagic, statEnchantDefense, statEnchantAttack;
    /**
     * Scratch key: a trigger id plus 100, the form applyTriggerEffects stores for values from its
     * first array.
     */
    int targetKey;
    /**
     * Top and height of the band drawTextPage fills; footerLast is the band's last row, 43 + 43 -
     * 1 = 85.
     */
    public static int footerTop = 43;
    public static int footerHeight = 43;
    int footerLast;
    /**
     * Four marks cleared by resetCooldown per quest slot index; loadSkillRecords calls it for each
     * entry of GameDataTables.questSlots, so that array may have at most four entries.
     */
    public int[] questMarks;

    // Slot (ring menu) state
    private TileSet animImages;
    /**
     * Width of the ring menu: six cell frames plus two end caps. With cells 30 wide and caps 10 it
     * is 200, which centres at x = (240 - 200) >> 1 = 20.
     */
    private int slotSpinTarget;
    /**
     * Highlighted ring entry, 0 to 5, wrapping at both ends.
     */
    private int slotSelected;
    /**
     * Bounce counter mod 6 for the highlighted label; a move sets it to 2 so the bounce restarts.
     */
    private int slotSpinTimer;
    /**
     * Left edge of the ring while it slides; starts at 241, just past the right edge.
     */
    private int slotOffsetX;
    /**
     * Ring state as listed at drawSlotMachine; updateSlotSelect reads keys only in state 1.
     */
    private int slotAnimState;

    /**
     * 1 when opened on the map screen, 2 on the status screen; set by setShopMode together with
     * shopStep, shopParam, shopTimer and shopOpen.
     */
    public int shopMode;
    public int shopStep;
    public int shopParam;
    public int shopTimer;
    public boolean shopOpen;
    /**
     * Frame counter for the NPC page arrows; pageArrowShift is 0 or 5 pixels.
     */
    private int pageBlinkCounter;
    private int pageArrowShift;
    /**
     * Builds the page indicator text; emptied before each use.
     */
    private StringBuffer tinyStringBuffer;
    /**
     * Step of the save dialog, 0 to 2.
     */
    private int saveStep;
    /**
     * 0 for the chest costing five keys, 1 for the one costing three.
     */
    private int buyType;
    /**
     * Results of the chest prompt: keyResult 1 when keys were spent, keyDone 1 when the prompt
     * ended without spending.
     */
    public int keyResult;
    public int keyDone;
    /**
     * 0 until the return-to-menu prompt text is set in scene 37, so it is set once per visit.
     */
    private int exitStep;
    /**
     * Music passed to setPaused when gameplay resumes; setPaused sets it to 0 when called with -1.
     */
    public int musicId;
    public static boolean soundEnabled;
    private Image promoImage;

    /**
     * Only buffers and defaults are set here; world, saveData, recordStore, images and sound stay
     * null until startLoading and the steps in updateLoading fill them, so until then paint
     * reaches only engine.drawFrame in scene 0.
     */
    public GameMain(GameCanvas engine) {
        // Seven tips; drawMessageBanner picks one at random and then steps through them on later
        // banners.
        tipTexts = new String[]{"\u6740\u732a\u5200\u6cd5\u662f\u5f20\u98de\u6240\u521b\uff0c\u636e\u8bf4\u8fd8\u6709\u4e00\u5f0f\u5200\u6311\u4e7e\u5764\u9690\u85cf\u5728\u5200\u6cd5\u4e2d\u65e0\u4eba\u5f97\u7aa5\u3002",
                "\u5347\u7ea7\u540e\u8981\u5408\u7406\u5730\u5206\u914d\u5c5e\u6027\u70b9\uff0c\u4e0d\u7136\u662f\u5f88\u96be\u6218\u80dc\u5996\u602a\u7684\u3002",
                "\u602a\u7269\u4e34\u6b7b\u524d\u88ab\u5957\u62db\u6253\u4e2d\u6700\u540e\u4e00\u51fb\uff0c\u624d\u4f1a\u88ab\u8bb0\u5165\u5341\u4eba\u65a9\u3001\u767e\u4eba\u65a9\u7b49\u3002",
                "\u602a\u7269\u88ab\u5957\u62db\u653b\u51fb\u65f6\uff0c\u4f1a\u88ab\u51cc\u5389\u7684\u771f\u6c14\u9547\u6444\u4f4f\u4ece\u800c\u65e0\u6cd5\u8fd8\u51fb\u3002",
                "\u6bcf\u4e2a\u6751\u9547\u7684\u6280\u80fd\u5e08\u5904\u53ef\u4ee5\u5bf9\u5df2\u6709\u7684\u62db\u5f0f\u8fdb\u884c\u5347\u7ea7\u3002",
                "\u98de\u9f99\u5728\u5929\u53ef\u4ee5\u5c06\u602a\u7269\u6253\u5230\u7a7a\u4e2d\u8fdb\u884c\u8fde\u7eed\u7684\u653b\u51fb\u3002",
                "\u91d1\u7b8d\u68d2\u53ef\u4ee5\u5c06\u602a\u7269\u62c9\u62fd\u5230\u8eab\u8fb9\u5b9e\u65bd\u8fd1\u8eab\u653b\u51fb\u3002"};
        tipPhase = 0;
        tipBlinkTimer = 0;
        coinTotal = 0;
        attackScale = 1;
        slotValueA = 0;
        slotBarA = 0;
        messageQueue = new String[10];
        // Non-empty so drawMessageBannerText has something to measure before any message arrives.
        messageText = " ";
        messageBuilder = new StringBuffer("");
        tempBuilder = new StringBuffer("");
        questMarks = new int[]{0, 0, 0, 0};
        tinyStringBuffer = new StringBuffer("");
        buyType = 0;
        keyResult = 0;
        keyDone = 0;
        // Kept for key reads, key clearing and drawFrame.
        this.engine = engine;
        // Scene 0 draws only the engine frame until startLoading switches to scene 1.
        scene = 0;
    }

    public final GameCanvas getEngine() {
        return engine;
    }

    private final void clearPendingNewGame() {
        pendingNewGame = false;
    }

    /**
     * Main menu (scene 2): draws the logo and the sliding button every frame, then handles keys
     * once the slide has settled. Keys 1 and 2 move through the items with wrap-around, key 16 or
     * keyOk opens the item, and key 128 with hasKeyFlagB goes straight into a new game.
     */
    private final void drawIntroMenu(Graphics g) {
        g.drawImage(logoImage, 0, 0, 0);

        int key = engine.getKeyState();

        // The button is drawn before introOffsetY moves, so each frame shows the offset left by
        // the previous frame.
        drawMenuButton(g, 265 + introOffsetY);

        // Slide the button in, overshoot, then settle
        switch (introPhase) {
        // From 55 the offset steps by 28: 55, 27, -1, then -29 is clamped to -15 and the phase
        // changes, so the rise takes three frames.
        case 0:
            if (introOffsetY >= -15) {
                introOffsetY -= 28;
                if (introOffsetY <= -15) {
                    introOffsetY = -15;
                    introPhase++;
                }
                break;
            }
            introOffsetY = -15;
            introPhase++;
            break;

        // From -15 one step of 28 gives 13, clamped to 0, so the drop back takes one frame and
        // input opens on the next.
        case 1:
            if (introOffsetY <= 0) {
                introOffsetY += 28;
                if (introOffsetY >= 0) {
                    introOffsetY = 0;
                    introPhase++;
                }
                break;
            }
            introOffsetY = 0;
            introPhase++;
            break;

        default:
            break;
        }

        // Handle input when introPhase == 2
        if (introPhase == 2) {
            // Wrap-around: from item 0, key 1 goes to the last item (index 6).
            if (key == 1) {
                mainMenuIndex--;
                if (mainMenuIndex < 0) {
                    mainMenuIndex = mainMenuItems.length - 1;
                }
            } else if (key == 2) {
                mainMenuIndex++;
                if (mainMenuIndex >= mainMenuItems.length) {
                    mainMenuIndex = 0;
                }
            } else if (key != 16 && key != keyOk()) {
                if (key == 128 && hasKeyFlagB == 1) {
                    pendingNewGame = true;
                    // The rebuild runs only the first time; introState then stays 1 until startup
                    // loading resets it.
                    if (introState == 0) {
                        itemFlags = new int[99];
                        for (int i = 0; i < itemFlags.length; i++) {
                            itemFlags[i] = -1;
                        }

                        cooldowns = new int[20];
                        for (int i = 0; i < cooldowns.length; i++) {
                            cooldowns[i] = 0;
                        }

                        pauseImages = new int[20];
                        for (int i = 0; i < pauseImages.length; i++) {
                            pauseImages[i] = 0;
                        }

                        // pendingNewGame is already true, so startNewGame goes straight to
                        // saveAllGame and enterPlayScene without the overwrite prompt.
                        startNewGame(g);
                        saveAllGame();

                        introState = 1;
                    }

                    // enterPlayScene sees pendingNewGame and opens the level picker at index 0.
                    releaseImages();
                    enterPlayScene(g);
                }
            } else {
                handleMainMenuSelect(g);
            }

            // Keys are cleared on every settled frame, pressed or not, so each press is handled in
            // one frame only.
            engine.clearKeys();
            engine.clearKey();
        }
    }

    /**
     * Maps a CheatCode.matchCode result of 0 to 4 to one hasKeyFlag each; a negative result
     * changes nothing. paint calls it every frame on the about page (scene 11), where key 64
     * starts CheatCode input through drawTextPage.
     */
    public final void handleSoundKey(Graphics g) {
        int soundKey;
        if ((soundKey = CheatCode.matchCode()) < 0) {
            return;
        }
        switch (soundKey) {
        case 0:
            hasKeyFlagB = 1;
            return;
        case 1:
            hasKeyFlagC = 1;
            return;
        case 2:
            hasKeyFlagD = 1;
            return;
        case 3:
            hasKeyFlagE = 1;
            return;
        case 4:
            hasKeyFlagA = 1;
            break;
        default:
            break;
        }
    }

    // Draws the main menu button with its arrows and current label
    private void drawMenuButton(Graphics g, int y) {
        // Centres frame 38: in 240 - w >> 1 the subtraction binds first, so a 200-pixel frame
        // lands at x 20. The arrows sit 8 pixels inside each edge and 17 pixels down.
        hudImages.draw(g, 240 - hudImages.getOffsetX(38) >> 1, y, 38);

        // Counter values 0 to 5 draw the first pair of arrow frames and 6 to 12 the second; at 12
        // the counter restarts, giving a cycle of about twelve frames.
        if (animCounter < 6) {
            animCounter++;
            hudImages.draw(g, (240 - hudImages.getOffsetX(38) >> 1) + 8, y + 17, 40);
            hudImages.draw(g, (240 + hudImages.getOffsetX(38) >> 1) - 8, y + 17, -2147483608);
        } else {
            if (animCounter == 12) {
                animCounter = 0;
            }
            hudImages.draw(g, (240 - hudImages.getOffsetX(38) >> 1) + 8, y + 17, 39);
            hudImages.draw(g, (240 + hudImages.getOffsetX(38) >> 1) - 8, y + 17, -2147483609);
            animCounter++;
        }

        g.setClip(0, 0, 240, 320);
        // Item 2 gets its own outline color; the label is placed at x 120, 4 pixels above the
        // arrows' row.
        if (mainMenuIndex == 2) {
            menuTextColor = 16711680;
        } else {
            menuTextColor = 2369068;
        }
        ScreenEffects.drawOutlinedString(g, mainMenuItems[mainMenuIndex], 120, y + 17 - 4, 16777151, menuTextColor, 17);
    }

    /**
     * Runs the main menu item under mainMenuIndex; the cases follow the order of the menu strings.
     */
    private final void handleMainMenuSelect(Graphics g) {
        switch (mainMenuIndex) {
        // New game: clears the trigger cells to -1 and the two counter arrays, then startNewGame
        // either asks before overwriting an existing save (scene 15) or starts at once.
        case 0:
            itemFlags = new int[99];
            for (int i = 0; i < itemFlags.length; i++) {
                itemFlags[i] = -1;
            }
            cooldowns = new int[20];
            for (int i = 0; i < cooldowns.length; i++) {
                cooldowns[i] = 0;
            }
            pauseImages = new int[20];
            for (int i = 0; i < pauseImages.length; i++) {
                pauseImages[i] = 0;
            }
            startNewGame(g);
            return;

        case 1: {
            int result;
            // Header byte 21 is the marker saveSettingsRecord writes as 1, so 1 means a save
            // exists. Only the level, slot data, visited maps and progress cells are read here;
            // loadPending makes loadEverything apply the rest once the level world exists.
            if ((result = recordStore.readHeader(21, 1)) == 1) {
                levelIndex = recordStore.readStatus(0, 1);
                openLevelSelect();
                loadSlotsData();
                loadIntArray(world.mapVisited);
                loadProgressArrays();
                loadPending = true;
                tipStarted = 0;
                releaseImages();
                return;
            }
            // No save: scene 30 shows a notice and returns to the menu on a key.
            scene = 30;
            return;
        }

        case 2:
            // isPaused() is passed as the launcher's flag; the menu stays on scene 2 afterwards.
            new UrlLauncher(getEngine().midlet, isPaused());
            scene = 2;
            return;

        case 3:
            returnScene = scene;
            scene = 23;
            // Sound settings; returnScene 2 brings the menu back afterwards.
            stopMusic();
            stopSoundEngine();
            return;

        case 4:
            // Help and about read entries 1 and 2 of /res/txt.bin; drawTextPage picks its title by
            // the scene number, 10 or 11.
            textScrollOffset = 0;
            returnScene = scene;
            scene = 10;
            textFileContent = null;
            showTextFile("/res/txt.bin", 1);
            return;

        case 5:
            returnScene = scene;
            textScrollOffset = 0;
            scene = 11;
            textFileContent = null;
            showTextFile("/res/txt.bin", 2);
            return;

        case 6:
            // The store is saved before the exit prompt (scene 39), which saves again on confirm.
            recordStore.save();
            returnScene = scene;
            scene = 39;
            break;

        default:
            break;
        }
    }

    public final boolean isPaused() {
        int i = 0;
        return false;
    }

    /**
     * A save exists and the player did not come through the shortcut: show the overwrite prompt.
     * Otherwise reset all game data and start; releaseImages drops the menu background after
     * enterPlayScene has chosen the next scene.
     */
    private final void startNewGame(Graphics g) {
        if (recordStore.readHeader(21, 1) != 0 && !pendingNewGame) {
            scene = 15;
            return;
        }
        saveAllGame();
        enterPlayScene(g);
        releaseImages();
    }

    /**
     * Level picker (scene 16), reached from enterPlayScene while pendingNewGame is set. Keys 1 and
     * 2 move levelIndex within 0 to maxLevelIndex without wrapping; keyCancel calls
     * enterPlayScene, which with the flag still set only puts the picker back at level 0; key 16
     * or keyOk loads the level.
     */
    private void drawLevelSelect(Graphics g) {
        ScreenEffects.fillColorRect(g, 0, 0, 240, 320, 0);
        g.setColor(255);
        g.drawRect(30, 20, 180, 270);

        // Alternates two spacings of the label every three frames, so the arrows appear to pulse.
        if (frameCounter % 6 > 2) {
            g.drawString("<  \u7b2c " + (levelIndex + 1) + " \u5173   >", 120, 160, 17);
        } else {
            g.drawString("<   \u7b2c " + (levelIndex + 1) + " \u5173    >", 120, 160, 17);
        }

        // fontHeight is measured in scene 26 before the menu, so the name sits one line under the
        // number.
        g.drawString(levelNames[levelIndex], 120, 160 + fontHeight, 17);

        int key;
        if ((key = engine.getKeyState()) != 16 && key != keyOk()) {
            if (key == keyCancel()) {
                enterPlayScene(g);
            } else {
                switch (key) {
                case 1:
                    if (levelIndex > 0) {
                        levelIndex--;
                    }
                    break;
                case 2:
                    if (levelIndex < maxLevelIndex) {
                        levelIndex++;
                    }
                    break;
                default:
                    break;
                }
            }
        } else if (levelIndex == 0) {
            scene = 25;
        } else {
            openLevelSelect();
        }

        engine.clearKey();
        engine.clearKeys();
    }

    // Confirmation that a new game clears the save
    private void drawLogoScreen(Graphics g) {
        // Overwrite prompt (scene 15): draws the background twice, the second copy through
        // TileSetFactory.TRANSFORMS[0][1] at x 117, then a framed box. keyOk resets the stored
        // save, rebuilds the default data and starts play; keyCancel returns to the main menu.
        g.drawImage(backgroundImage, -63, 0, 0);
        g.drawRegion(backgroundImage, 0, 0,
                backgroundImage.getWidth(), backgroundImage.getHeight(),
                TileSetFactory.TRANSFORMS[0][1], 117, 0, 0);

        drawFrameBoxTabs(g, 24, 130, 192, 110, 0);
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.drawString("\u65b0\u7684\u6e38\u620f\u4f1a\u6e05\u9664", 120, 155, 17);
        g.drawString("\u5b58\u6863\uff0c\u662f\u5426\u7ee7\u7eed\uff1f", 120, 175, 17);

        int key;
        if ((key = engine.getKeyState()) == keyOk()) {
            // The stored data is reset and saved before saveAllGame rebuilds the defaults, so the
            // old save is gone before play begins.
            recordStore.resetAndSave();
            saveAllGame();
            enterPlayScene(g);
            releaseImages();
        } else if (key == keyCancel()) {
            scene = 2;
        }

        engine.clearKey();
    }

    /**
     * Scene 38: draws the clearing notice for one frame; paint then sets scene 40, so
     * resetSaveAndStart runs on the next frame, after the notice is on screen.
     */
    private void drawClearSaveConfirm(Graphics g) {
        g.drawImage(backgroundImage, -63, 0, 0);
        g.drawRegion(backgroundImage, 0, 0,
                backgroundImage.getWidth(), backgroundImage.getHeight(),
                TileSetFactory.TRANSFORMS[0][1], 117, 0, 0);

        drawFrameBoxTabs(g, 24, 130, 192, 110, 0);
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.drawString("\u5b58\u6863\u6e05\u9664\u4e2d...", 120, 155, 17);
    }

    /**
     * Scene 40: the same sequence as confirming in drawLogoScreen: reset and save the store,
     * rebuild defaults, enter play, drop the menu background.
     */
    private void resetSaveAndStart(Graphics g) {
        recordStore.resetAndSave();
        saveAllGame();
        enterPlayScene(g);
        releaseImages();
    }

    /**
     * Pause menu (scene 3) drawn over the frozen game. Unlike the main menu it moves with keys 4
     * and 8, still wrapping. keyCancel or item 0 resume gameplay; key 128 with hasKeyFlagB
     * restarts into a new game and key 64 sets coinTotal to 99999.
     */
    private void drawPauseMenu(Graphics g) {
        // Panel height is 20 above, one font line per item and 20 below; with a font line of 18 it
        // is 20 + 5 × 18 + 20 = 130, centred at y 95.
        int n = 20 + pauseMenuItems.length * GameCanvas.fontHeight + 20;
        int y = (320 - n) / 2;

        drawInnerPanel(g, 60, y, 120, n);
        g.setClip(60, y, 120, n);

        for (int i = 0; i < pauseMenuCount; i++) {
            if (i == pauseMenuIndex) {
                g.setColor(16702057);
            } else {
                g.setColor(4058508);
            }

            // Item i is drawn 15 pixels into the panel plus i lines; anchor 17 is TOP | HCENTER,
            // centring it on x 120.
            g.drawString(pauseMenuItems[i], 120, y + 15 + i * GameCanvas.fontHeight, 17);
        }

        int key;
        if ((key = engine.getKeyState()) == 4) {
            if (pauseMenuIndex > 0) {
                pauseMenuIndex--;
            } else if (pauseMenuIndex == 0) {
                pauseMenuIndex = pauseMenuCount - 1;
            }
        } else if (key == 8) {
            if (pauseMenuIndex < pauseMenuCount - 1) {
                pauseMenuIndex++;
            } else if (pauseMenuIndex == pauseMenuCount - 1) {
                pauseMenuIndex = 0;
            }
        } else if (key != 16 && key != keyOk()) {
            // Scene is set to 5 before setPaused, because setPaused restarts sound only while
            // scene is 5.
            if (key == keyCancel()) {
                scene = 5;
                setPaused(musicId, -1, false);
            } else if (key == 128) {
                if (hasKeyFlagB == 1) {
                    pendingNewGame = true;
                    enterPlayScene(g);
                }
            } else if (key == 64) {
                coinTotal = 99999;
            }
        } else {
            switch (pauseMenuIndex) {
            case 0:
                scene = 5;
                setPaused(musicId, -1, false);
                break;

            case 1:
                // Sound settings opened from here come back to the pause menu because returnScene
                // is 3.
                returnScene = scene;
                scene = 23;
                stopMusic();
                stopSoundEngine();
                break;

            case 2:
                returnScene = scene;
                scene = 10;
                textFileContent = null;
                showTextFile("/res/txt.bin", 1);
                // mainMenuIndex goes back to the first item so the main menu starts there if the
                // player returns to it later.
                mainMenuIndex = 0;
                break;

            case 3:
                // exitStep 0 lets scene 37 set its prompt text once on the next frame.
                exitStep = 0;
                scene = 37;
                break;

            case 4:
                returnScene = scene;
                // setOpen(false) stops the music without changing the stored sound setting before
                // the exit prompt.
                setOpen(false);
                scene = 39;
                break;

            default:
                break;
            }
        }
        engine.clearKey();
    }

    // Loading screen with progress bar
    private void drawHelpText(Graphics g) {
        // Startup loading screen (scene 1): black with a bar for GameWorld.loadStep out of 70, 160
        // pixels wide; at step 35 the fill is 35 × 160 / 70 = 80 pixels.
        ScreenEffects.fillColorRect(g, 0, 0, 240, 320, 0);
        GameMain.drawProgressBar(g, 0, 0, GameWorld.loadStep, 70, 160, 7, 0);
    }

    /**
     * Derives the volume steps from soundEnabled: on gives step 3 for both the current and the
     * saved volume, off gives 0. Runs at the end of startup loading.
     */
    public static final void loadSoundSettings() {
        if (soundEnabled) {
            handleCollectible = 3;
            soundChoice = 1;
            savedVolume = 3;
        } else {
            handleCollectible = 0;
            soundChoice = 0;
            savedVolume = 0;
        }
        volumeSteps = 5;
    }

    /**
     * Sound settings (scene 23). Keys 1 and 2 lower and raise the volume step and apply it at
     * once; keyOk keeps the new step, keyCancel restores savedVolume, and either then leaves for
     * returnScene.
     */
    private void drawSoundSettings(Graphics g) {
        drawFrameBox(g, 0, 0, 240, 320);

        g.setColor(7920639);
        g.fillRect(0, 194, 240, 48);

        g.setColor(885218);   g.drawLine(0, 194, 240, 194); g.drawLine(0, 241, 240, 241);
        g.setColor(9829886);  g.drawLine(0, 195, 240, 195); g.drawLine(0, 240, 240, 240);
        g.setColor(9296887);  g.drawLine(0, 196, 240, 196); g.drawLine(0, 239, 240, 239);

        g.setColor(7920639);
        g.fillRect(0, 43, 240, 22);

        g.setColor(885218);   g.drawLine(0, 43, 240, 43); g.drawLine(0, 64, 240, 64);
        g.setColor(9829886);  g.drawLine(0, 44, 240, 44); g.drawLine(0, 63, 240, 63);
        g.setColor(9296887);  g.drawLine(0, 45, 240, 45); g.drawLine(0, 62, 240, 62);

        // Text
        g.setColor(0);
        g.drawString("\u58f0\u97f3\u8bbe\u7f6e", 120, 44, 17);
        g.drawString("\u5173\u95ed\u58f0\u97f3\u53ef\u4ee5\u63d0", 120, 200, 17);
        g.drawString("\u9ad8\u6e38\u620f\u8fd0\u884c\u901f\u5ea6", 120, 217, 17);
        g.drawString("\u97f3\u91cf", 60, 147, 33);

        // Volume bars
        for (int i = 0; i < volumeSteps; i++) {
            // Bar i sits at x 96 + 18i with its top at 147 - 10i and height 10i, so bar 3 spans y
            // 117 to 147; bars below the current step are colored, the rest grey.
            if (i < handleCollectible) {
                switch (i) {
                case 0: g.setColor(4246777); break;
                case 1: g.setColor(6748480); break;
                case 2: g.setColor(15595840); break;
                case 3: g.setColor(16367424); break;
                case 4: g.setColor(16346176); break;
                default: break;
                }
                g.fillRect(96 + i * 18, 147 - i * 10, 8, i * 10);
                g.setColor(8321015);
                g.drawRect(95 + i * 18, 147 - i * 10, 9, i * 10);
            } else {
                g.setColor(6917789);
                g.fillRect(96 + i * 18, 147 - i * 10, 8, i * 10);
                g.setColor(8321015);
                g.drawRect(95 + i * 18, 147 - i * 10, 9, i * 10);
            }
        }

        g.setClip(19, 295, hudImages.getOffsetX(27), hudImages.getOffsetY(27));
        hudImages.draw(g, 19, 295, 27);
        g.setClip(221 - hudImages.getOffsetX(26), 295, hudImages.getOffsetX(26), hudImages.getOffsetY(26));
        hudImages.draw(g, 221 - hudImages.getOffsetX(26), 295, 26);
        g.setClip(0, 0, 240, 320);

        // Handle input
        int key = engine.getKeyState();
        int changed = 0;
        // 131072 and 65536 are the values keyCancel() and keyOk() return.
        if (key == 131072) {
            soundChoice = 0;
            changed = 1;
        } else if (key == 65536) {
            soundChoice = 1;
            changed = 1;
        }

        switch (key) {
        case 1:
            // Lowering from 0 only turns sound off and raising stops at volumeSteps; each change
            // goes to the controller as step × 20.
            if (handleCollectible != 0) {
                handleCollectible--;
                soundController.setVolume(handleCollectible * 20);
                soundEnabled = true;
            } else {
                soundEnabled = false;
            }
            engine.clearKey();
            break;
        case 2:
            if (handleCollectible != volumeSteps) {
                handleCollectible++;
                soundController.setVolume(handleCollectible * 20);
                soundEnabled = true;
            }
            engine.clearKey();
            break;
        default:
            break;
        }

        // On keyOk a step above 0 turns sound on and becomes savedVolume. On keyCancel the saved
        // step comes back, and if sound was off both steps are set to 0.
        if (changed != 0) {
            if (soundChoice == 1) {
                if (handleCollectible > 0)
                    soundEnabled = true;
                else
                    soundEnabled = false;
                savedVolume = handleCollectible;
            } else {
                handleCollectible = savedVolume;
                if (soundEnabled) {
                    soundEnabled = true;
                } else {
                    soundEnabled = false;
                    handleCollectible = 0;
                    savedVolume = 0;
                }
            }
            // Only 2 and 3 are remembered returns; any other returnScene goes to scene 26, which
            // measures the font and reopens the main menu.
            if (returnScene == 2)
                scene = 2;
            else if (returnScene == 3)
                scene = 3;
            else
                scene = 26;
            stopMusic();
            engine.clearKey();
        }
    }

    /**
     * Opens the main menu: scene 2 with the button slide restarted from offset 55, and TileSet 18
     * loaded for the ring menu into animImages.
     */
    private final void initGameScene(Graphics g) {
        scene = 2;
        introOffsetY = 55;
        introPhase = 0;
        animImages = TileSet.load(18, 1);
        engine.clearKeys();
        engine.clearKey();
    }

    // Level intro screen showing a tip and the level name
    private void drawMessageBanner(Graphics g) {
        // Level intro (scenes 4 and 25): shows a tip, the level name and a progress bar while
        // updateLevelIntro loads, then blinks a prompt once loading waits for a key.
        ScreenEffects.fillColorRect(g, 0, 0, 240, 320, 0);
        g.setColor(255);
        g.drawRect(12, 11, 216, 298);
        g.setColor(9829886);
        g.drawRect(13, 12, 214, 296);
        g.setColor(16777215);
        // On the first banner after a reset of tipStarted a random tip index is taken. If a tip
        // was already wrapped (tipPhase 1) the new one is wrapped here; otherwise the block below
        // does it.
        if (tipStarted == 0) {
            tipIndex = ResourceReader.nextBounded(tipTexts.length);
            if (tipPhase == 1) {
                tipWrappedLines = world.wrapLinesAlt(tipTexts[tipIndex], g.getFont(), 180);
                // Advance after wrapping so the next banner shows the next tip; with seven tips
                // index 6 goes to 7 and the check below wraps it to 0.
                tipIndex = tipIndex <= tipTexts.length - 1 ? tipIndex + 1 : 0;
                if (tipIndex > tipTexts.length - 1)
                    tipIndex = 0;
            }
            tipStarted = 1;
        }

        if (tipPhase == 0) {
            tipWrappedLines = world.wrapLinesAlt(tipTexts[tipIndex], g.getFont(), 180);
            tipIndex = tipIndex <= tipTexts.length - 1 ? tipIndex + 1 : 0;
            if (tipIndex > tipTexts.length - 1)
                tipIndex = 0;
            tipPhase = 1;
        }

        world.drawTextLines(g, tipWrappedLines, 30, 36, 180, 180, 0, 18, false, 0, null, 16777215);
        g.setClip(0, 0, 240, 320);
        g.setColor(255);

        ScreenEffects.drawOutlinedString(g, levelNames[levelIndex], 120, 213, 17151, 16515071, 17);
        // Level loading waits at step 20, so the bar uses 20 as its maximum.
        GameMain.drawProgressBar(g, 0, 0, GameWorld.loadStep, 20, 160, 7, 0);

        if (tipBlinkTimer == 1) {
            tipBlinkCounter++;
            // After ten frames the prompt shows for two frames out of every four, when the counter
            // mod 4 is 0 or 1.
            if (tipBlinkCounter > 10 && tipBlinkCounter % 4 < 2) {
                ScreenEffects.drawOutlinedString(g, "\u63095\u952e\u7ee7\u7eed", 120, 290, 17151, 16515071, 33);
            }
        }
    }

    /**
     * Draws a 10-pixel trough fixed at x 33 to 205 and a fill covering value/max of width, at
     * least 1 pixel, centred by width at y 243 plus offsetY. A max of 0 or less is treated as 1
     * and a value above max is clamped to it.
     */
    public static final void drawProgressBar(Graphics g, int offsetX, int offsetY, int value, int max, int width,
            int segments, int colorMode) {
        if (max <= 0) {
            max = 1;
        }
        if (value > max) {
            value = max;
        }
        // With width 160 the fill starts at x = 80 - 1 = 39, plus offsetX.
        int x = (240 - width) / 2 - 1 + offsetX;
        int y = 243 + offsetY;
        int fill;
        if ((fill = value * width / max) == 0) {
            fill = 1;
        }

        g.setColor(1645597);  g.fillRect(33, y, 172, 10);
        g.setColor(2501677);  g.fillRect(34, y + 1, 170, 8);
        g.setColor(3422522);  g.fillRect(34, y + 1, 170, 7);
        g.setColor(5594463);  g.fillRect(34, y + 2, 170, 5);
        g.setColor(6647666);  g.fillRect(34, y + 3, 170, 1);

        switch (colorMode) {
        case 0:
            g.setColor(16726432);
            break;
        case 1:
            g.setColor(16726432);
            break;
        case 2:
            g.setColor(65280);
            break;
        default:
            break;
        }

        // The fill is three pieces: a left cap from x - 5, fill/8 + 5 wide; a middle from x +
        // fill/8, 6/8 of fill + 3 wide; and a right cap from x + 7/8 of fill. For fill 80 the caps
        // start at 34 and 109, each 15 wide, and the middle at 49, 63 wide.
        g.setColor(barHighA); g.fillRect(x - 5, y + 1, fill / 8 + 5, 8);
        g.setColor(barHighB); g.fillRect(x - 5, y + 2, fill / 8 + 5, 5);
        g.setColor(barHighC); g.fillRect(x - 5, y + 3, fill / 8 + 5, 1);
        g.setColor(barShadow); g.fillRect(x - 5, y + 8, fill / 8 + 5, 1);
        g.setColor(barFillA); g.fillRect(x + fill * 1 / 8, y + 1, fill * 6 / 8 + 3, 7);
        g.setColor(barFillC); g.fillRect(x + fill * 1 / 8, y + 2, fill * 6 / 8 + 3, 5);
        g.setColor(barFillB); g.fillRect(x + fill * 1 / 8, y + 7, fill * 6 / 8 + 3, 2);
        g.setColor(barFillD); g.fillRect(x + fill * 1 / 8, y + 3, fill * 6 / 8 + 3, 2);
        g.setColor(barHighA); g.fillRect(fill * 7 / 8 + x, y + 1, fill / 8 + 5, 8);
        g.setColor(barHighB); g.fillRect(fill * 7 / 8 + x, y + 2, fill / 8 + 5, 5);
        g.setColor(barHighC); g.fillRect(fill * 7 / 8 + x, y + 3, fill / 8 + 5, 1);
        g.setColor(barShadow); g.fillRect(fill * 7 / 8 + x, y + 8, fill / 8 + 5, 1);
    }

    /**
     * Left label at x 10 and right label at x 230, both at y 315; a null label is skipped.
     */
    private void drawSoftKeys(Graphics g, String selectLabel, String backLabel) {
        g.setClip(0, 0, 240, 320);
        if (selectLabel != null) {
            ScreenEffects.drawOutlinedString(g, selectLabel, 10, 315, 6827264, 16768392, 36);
        }
        if (backLabel != null) {
            ScreenEffects.drawOutlinedString(g, backLabel, 230, 315, 6827264, 16768392, 40);
        }
    }

    /**
     * Also refills textPageLines for that entry; the offset restarts at the first page.
     */
    public final void showTextFile(String path, int index) {
        textFileContent = ResourceReader.loadTextEntry(path, index, textPageLines);
        textScrollOffset = 0;
    }

    /**
     * Starts loading the level in levelIndex: scene 4 with GameWorld.loadStep 0, the tip marked
     * for rewrapping, pendingNewGame cleared and music stopped through setOpen(false).
     */
    public final void openLevelSelect() {
        clearPendingNewGame();
        setOpen(false);
        scene = 4;
        tipPhase = 0;
        GameWorld.loadStep = 0;
    }

    // Step-by-step resource loading
    private void updateLoading() {
        // One step per frame, so the loading bar is drawn between steps. Steps without a case,
        // including 1 to 9 and 11 to 14, go to GameWorld.loadSpritesForLevel; nothing in this
        // method increments loadStep for them.
        switch (GameWorld.loadStep) {
        case 0:
            introState = 0;
            GameWorld.loadStep++;
            return;
        case 10:
            mapFlag = 0;
            spawnFlag = 0;
            recordStore = SaveData.create("TANGSENG_0.6", 23);
            GameWorld.loadStep++;
            return;
        // loadStep is raised before the load, so if TileSet.load throws, paint shows the error and
        // the next frame goes on to step 16.
        case 15:
            GameWorld.loadStep++;
            hudImages = TileSet.load(43, 1);
            return;
        case 16:
            bannerImages = TileSet.load(44, 1);
            // world is created here, after hudImages and bannerImages exist; steps 17 to 29 all
            // call into it.
            world = new SkillComboScreen(this);
            GameWorld.loadStep++;
            return;
        // Step 17 falls through, so it also runs world.handleKey(17). Steps 17-28 each load one
        // part.
        case 17:
            loadImages();
            loadMenuImage();
            spawnFlag = 0;
            cooldowns = new int[20];
            pauseImages = new int[20];
            // falls through
        case 18:
        case 19:
        case 20:
        case 21:
        case 22:
        case 23:
        case 24:
        case 25:
        case 26:
        case 27:
        case 28:
            world.handleKey(GameWorld.loadStep);
            GameWorld.loadStep++;
            return;
        case 29:
            // saveData can be taken only after world has run steps 17 to 28.
            saveData = world.getGameState();
            engine.clearKeys();
            levelIndex = 0;
            mainMenuIndex = 0;
            GameWorld.loadStep++;
            return;
        case 30:
            // Last step: sets up sound, effect and map tiles, default skills and the overlays,
            // then leaves scene 1 for 26, so this step is not repeated even though loadStep stays
            // at 30.
            soundController = AppMain.sound;
            TileSet.load(62, 1);
            TileSet.load(60, 1);
            TileSet.load(79, 1);
            effectImages = TileSet.get(62);
            mapTiles = TileSet.get(79);
            SpriteData.loadSprite(79, 1);
            equippedSkills = new int[]{4, 1, 13, -1};
            // Builds the overlays from slotHighlightColor and slotFillColor for the HUD and ring
            // menu.
            buildPixelImages();
            scene = 26;
            loadSoundSettings();
            stopMusic();
            stopSoundEngine();
            // Only the first pass fetches the DropTable.
            if (taskManager == null) {
                taskManager = DropTable.getInstance();
                return;
            }
            break;
        default:
            GameWorld.loadSpritesForLevel();
            break;
        }
    }

    /**
     * Loads the level in steps while the intro banner shows. Step 0 disposes the old world; steps
     * 1 to 13 and any other step without a case call GameWorld.loadWorld, whose result is kept in
     * player, and nothing here increments loadStep for them; 14 and 15 reset the level and jump to
     * 18; step 20 waits for key 16 and enters gameplay.
     */
    private void updateLevelIntro(int level) {
        try {
            switch (GameWorld.loadStep) {
            case 15:
                player.resetLevel();
                // Steps 16 and 17 are skipped.
                GameWorld.loadStep = 18;
                break;
            case 18:
                engine.clearKey();
                GameWorld.loadStep++;
                break;
            case 19:
                GameWorld.loadStep++;
                break;
            case 20: {
                tipBlinkTimer = 1;
                int key;
                // Only key 16 continues here, not keyOk.
                if ((key = engine.getKeyState()) == 16) {
                    scene = 5;
                    setPaused(musicId, -1, false);
                    // world.mapVisited are written to the save through saveIntArray.
                    world.mapVisited[level] = 1;
                    // gameRunning is false for this frame; paint's scene 5 case sets it true again
                    // when gameplay is drawn.
                    GameCanvas.gameRunning = false;
                    engine.clearKeys();
                    engine.clearKey();
                }
                break;
            }
            default:
                switch (GameWorld.loadStep) {
                case 0:
                    tipBlinkTimer = 0;
                    if (player != null) {
                        player.dispose();
                        player = null;
                    }
                    GameWorld.loadStep++;
                    return;
                case 14:
                    GameWorld.loadStep++;
                    return;
                default:
                    player = GameWorld.loadWorld(this, level);
                    return;
                }
            }
        } catch (Exception e) {
            // The exception is only printed; a step that fails before changing loadStep runs again
            // on the next frame.
            e.printStackTrace();
        }
    }

    /**
     * Pause key from the engine: acts only in gameplay (scene 5). In world states 0 and 22 it
     * opens the pause menu; in states 11 to 14 it returns without clearing the key; in any other
     * state the key is cleared and ignored.
     */
    public final void handlePauseKey() {
        if (scene == 5) {
            if (GameWorld.state == 0 || GameWorld.state == 22) {
                pauseGame();
                engine.clearKey();
                return;
            }
            if (GameWorld.state == 11) {
                return;
            }
            if (GameWorld.state <= 14 && GameWorld.state >= 12) {
                return;
            }
            engine.clearKey();
        }
    }

    /**
     * Menu key in gameplay: opens the ring menu (scene 29, slide-in state 0 from x 241) only in
     * world state 0 with no script running and the player ready, and cuts off a banner still
     * showing. States 11 to 14 leave the key uncleared, as in handlePauseKey.
     */
    public final void handleMenuKey() {
        if (scene == 5) {
            if (GameWorld.state == 0) {
                if (player.script == null && player.getPlayer().isReadyOrBlock()) {
                    if (messageTimer > 0) {
                        messageTimer = 0;
                    }
                    // Ring width: six cells plus both end caps.
                    slotSpinTarget = animImages.getOffsetX(13) * 6 + animImages.getOffsetX(12) * 2;
                    slotSelected = 0;
                    slotSpinTimer = 0;
                    slotOffsetX = 241;
                    scene = 29;
                    slotAnimState = 0;
                }
                engine.clearKey();
                return;
            }
            if (GameWorld.state == 11) {
                return;
            }
            if (GameWorld.state <= 14 && GameWorld.state >= 12) {
                return;
            }
            engine.clearKey();
        }
    }

    /**
     * Startup entry point: switches from the engine frame (scene 0) to step-by-step loading.
     */
    public final void startLoading() {
        scene = 1;
        GameWorld.loadStep = 0;
    }

    /**
     * Called once per frame to draw and update the current scene. Exceptions are caught, shown as
     * text on a bar at y 20 and printed, and scene is left as it was, so the same code runs again
     * on the next frame.
     */
    public final void paint(Graphics g) {
        frameCounter++;
        try {
            switch (scene) {
            case 0:
                engine.drawFrame(g);
                break;
            case 1:
                updateLoading();
                drawHelpText(g);
                break;
            case 2:
                drawIntroMenu(g);
                break;
            case 3:
            // The pause menu (3) and the return-to-menu prompt (37) both draw the frozen world and
            // HUD underneath.
            case 37:
                player.renderBackground(g);
                player.renderSprites(g);
                drawScene(g);
                if (scene == 3) {
                    drawPauseMenu(g);
                    break;
                }
                if (exitStep == 0) {
                    world.showMessage(0, "\u786e\u5b9a\u8fd4\u56de\u4e3b\u83dc\u5355\u5417\uff1f", 200);
                    exitStep = 1;
                }
                drawDialogBox(g);
                stopSaveDialog();
                break;
            case 4:
                // Scene 4 draws the banner before the load step; scene 25 below does the reverse
                // and forces level 0.
                drawMessageBanner(g);
                updateLevelIntro(levelIndex);
                break;
            case 5:
                // tick runs before render, and the overlays are skipped when tick has left scene 5
                // or the world is in states 12 to 14.
                player.tick();
                GameCanvas.gameRunning = true;
                player.render(g);
                if (scene == 5 && GameWorld.state != 12 && GameWorld.state != 14 && GameWorld.state != 13) {
                    drawFlashEffect(g, 200, 10);
                    player.renderLabels(g);
                    drawMessageQueue(g);
                }
                break;
            case 8:
                drawGameOverText(g);
                break;
            case 9:
                drawPausedScreen(g);
                updatePause();
                break;
            case 10:
                drawTextPage(g);
                break;
            case 11:
                handleSoundKey(g);
                drawTextPage(g);
                break;
            case 15:
                drawLogoScreen(g);
                break;
            case 16:
                drawLevelSelect(g);
                break;
            case 19:
                world.drawPanel(g);
                break;
            case 21:
                world.drawStatusScreen(g);
                break;
            case 22:
                world.drawScreen(g);
                break;
            case 23:
                drawSoundSettings(g);
                break;
            case 24:
                world.drawMapScreen(g);
                break;
            case 25:
                levelIndex = 0;
                updateLevelIntro(levelIndex);
                drawMessageBanner(g);
                break;
            case 26:
                g.getFont().substringWidth("\u597d", 0, 1);
                // Measures the font here, where a Graphics is at hand, before the main menu opens.
                fontHeight = g.getFont().getHeight() + 3;
                initGameScene(g);
                break;
            case 28:
                world.drawItems(g);
                break;
            case 29:
                drawSlotMachine(g);
                updateSlotSelect();
                break;
            case 30:
                drawClearingSave(g);
                break;
            case 31:
                // Scene 31 returns straight to gameplay.
                scene = 5;
                break;
            case 34:
                drawNpcText(g);
                break;
            case 35:
                drawSaveConfirm(g);
                break;
            case 36:
                drawBuyConfirm(g);
                break;
            case 38:
                drawClearSaveConfirm(g);
                // Moves on after one frame so the notice is drawn before the reset in scene 40.
                scene = 40;
                break;
            case 39:
                drawExitConfirm(g);
                break;
            case 40:
                resetSaveAndStart(g);
                break;
            case 41:
                drawExitPromo(g);
                break;
            default:
                break;
            }
        } catch (Exception e) {
            g.setClip(0, 0, 240, 320);
            g.setColor(slotHighlightColor);
            g.fillRect(0, 20, 240, 30);
            g.setClip(0, 0, 240, 320);
            g.setColor(0);
            g.drawString(e.toString(), 0, 20, 20);
            e.printStackTrace();
        }
    }

    private void drawMessageBannerText(Graphics g) {
        // Banner box: text width plus 30, centred, at y 40.
        textWidth = g.getFont().stringWidth(messageText) + 30;
        drawInnerPanel(g, (240 - textWidth) / 2, 40, textWidth, 40);
        g.setClip(0, 0, 240, 320);
        g.setColor(SkillComboScreen.textColor);

        if (messageColorCode == 0) {
            g.drawString(messageText, 120, 40 + fontHeight / 2, 17);
            return;
        }

        // Color code: tens = split position, units = color of the tail
        int split = messageColorCode / 10;
        int colorIndex = messageColorCode - split * 10;

        g.drawString(messageText.substring(0, split), (240 - g.getFont().stringWidth(messageText)) / 2,
                40 + fontHeight / 2, 20);

        // Color indices 0 to 3; grantItemReward passes codes 20 to 23, one per slot kind.
        switch (colorIndex) {
        case 0: g.setColor(11974326); break;
        case 1: g.setColor(58918); break;
        case 2: g.setColor(2910207); break;
        case 3: g.setColor(12866303); break;
        default: break;
        }
        g.drawString(messageText.substring(split, messageText.length()),
                (240 - g.getFont().stringWidth(messageText)) / 2 + g.getFont().stringWidth(messageText.substring(0, split)),
                40 + fontHeight / 2, 20);
    }

    // In-game HUD
    public final void drawScene(Graphics g) {
        // Levels 14 and 17 get only black bars instead of the HUD.
        if (levelIndex != 14 && levelIndex != 17) {
            // Flags are re-armed every frame the HUD is drawn, including under the pause and ring
            // menus; refreshItemImages then lowers each running counter once.
            for (int i = 0; i < saveData.stateCounters[GameDataTables.ROW_STATE].length; i++) {
                saveData.setStateFlag(i);
            }

            // Frame 0 is the bottom HUD strip, and its height sets where the bars, slots and
            // numbers go. The side frames are left out while the ring menu (scene 29) is open.
            hudImages.draw(g, 0, 320 - hudImages.getOffsetY(0), 0);
            if (scene != 29) {
                hudImages.draw(g, 5, 316 - hudImages.getOffsetY(31), 31);
                hudImages.draw(g, 235 - hudImages.getOffsetX(31), 316 - hudImages.getOffsetY(31), 31);
            }

            drawProgressLines(g);

            // ComboFighter.getLevel() counts from 0, so level 0 shows as 1.
            ScreenEffects.drawNumber(g, bannerImages, 58, 320 - hudImages.getOffsetY(0) + 17,
                    ComboFighter.getLevel() + 1, false, 0);

            drawExpBar(g);
            drawSlotList(g, player.getPlayer().getSequenceIndex());
            drawQuickSlots(g);
            drawBottomBar(g);
            drawMinimap(g);
            world.drawSwitchEffect(g);
            return;
        }
        drawBlackBars(g);
    }

    // Black bars for cutscene levels
    public final void drawBlackBars(Graphics g) {
        // Both bars are as tall as HUD frame 0, one at the top and one at the bottom.
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 320 - hudImages.getOffsetY(0), 240, hudImages.getOffsetY(0));
        g.fillRect(0, 0, 240, hudImages.getOffsetY(0));
    }

    /**
     * Sits just above the HUD strip, aligned with the top of frame 3; frame 17 or 18 is chosen by
     * world.petMode.
     */
    private void drawBottomBar(Graphics g) {
        g.setClip(0, 0, 240, 320);
        int iY = 320 - hudImages.getOffsetY(0) - 1 - hudImages.getOffsetY(3) + 2;
        g.setColor(0);
        g.fillRect(3, iY, 16, 16);

        int frame = world.petMode == 0 ? 17 : 18;
        hudImages.draw(g, 4, iY + 1, frame);
        hudImages.draw(g, 1, iY - 2, 3);
        world.drawSlotIcon(g, 130, 294);
    }

    /**
     * Drawn only while ComboFighter.paused is true. The charge fill height is 16384 × charge / 30
     * >> 10, that is charge/30 of 16 pixels: charge 15 gives 8192 >> 10 = 8. The clip starts at
     * the bottom, so the fill grows upward.
     */
    private void drawMinimap(Graphics g) {
        if (ComboFighter.paused) {
            int iX = 239 - hudImages.getOffsetX(3) + 2;
            int iY = 320 - hudImages.getOffsetY(0) - 1 - hudImages.getOffsetY(3) + 2;
            int i1;
            int i2 = (i1 = 16384 * world.charge / 30) >> 10;

            world.buttonSprite.draw(g, iX, iY, 13);

            if (i2 != 0) {
                g.setClip(iX, iY + (16 - i2), 16, i2);
                g.drawImage(fillImage, iX, iY, 20);
            }

            hudImages.draw(g, iX - 2 + hudImages.getOffsetX(3), iY - 2, -2147483645);
        }
    }

    /**
     * Two quick slots, at y +15 and +38 below the HUD top. The overlay height is 16384 × value /
     * cooldown >> 10, the same share of 16 pixels: 30 of 60 gives 8. getCooldown must not return 0
     * for an assigned slot.
     */
    private void drawQuickSlots(Graphics g) {
        slotA = world.getQuickSlot(0);
        slotValueA = 0;
        slotBarA = 0;

        if (slotA != -1) {
            slotValueA = world.getMagicCooldown(slotA);
            slotBarA = 16384 * slotValueA / world.getCooldown(slotA);
            slotBarA >>= 10;

            world.buttonSprite.draw(g, 75, 320 - hudImages.getOffsetY(0) + 15, saveData.getSkillRank(slotA));
            ScreenEffects.drawNumber(g, bannerImages, 90, 320 - hudImages.getOffsetY(0) + 15 + 16 - 5,
                    world.getMaxLevel(0), false, 20);

            if (slotBarA != 0) {
                g.setClip(75, 320 - hudImages.getOffsetY(0) + 15 + 0 + (16 - slotBarA), 16, slotBarA);
                g.drawImage(fillImage, 75, 320 - hudImages.getOffsetY(0) + 15 + 0, 20);
            }
        }

        slotB = world.getQuickSlot(1);
        if (slotB != -1) {
            slotValueA = world.getSlotAttribute(slotB);
            slotBarA = 16384 * slotValueA / world.getCooldown(slotB);
            slotBarA >>= 10;

            world.buttonSprite.draw(g, 75, 320 - hudImages.getOffsetY(0) + 38, saveData.getSkillRank(slotB));
            ScreenEffects.drawNumber(g, bannerImages, 90, 320 - hudImages.getOffsetY(0) + 38 + 16 - 5,
                    world.getMaxLevel(1), false, 20);

            if (slotBarA != 0) {
                g.setClip(75, 320 - hudImages.getOffsetY(0) + 38 + 0 + (16 - slotBarA), 16, slotBarA);
                g.drawImage(fillImage, 75, 320 - hudImages.getOffsetY(0) + 0 + 38, 20);
            }
        }
    }

    /**
     * Skill row: slot i at x 96 + 17i. A running counter covers the icon from the bottom by
     * counter × 14 / turns pixels, so 7 of 14 turns covers 7. An empty slot at or above
     * world.unlockedSlots is drawn as a grey locked box; an empty slot below it draws nothing.
     */
    private void drawSlotList(Graphics g, int selected) {
        slotRowY = 320 - hudImages.getOffsetY(0) + 15;

        for (int i2 = 0; i2 < world.getActiveSlots().length; i2++) {
            if (world.getActiveSlots()[i2] != -1) {
                world.buttonSprite.draw(g, 96 + i2 * 17, slotRowY, saveData.getSkillCost(world.getActiveSlots()[i2]));

                if (saveData.getStateCounter(world.getActiveSlots()[i2]) != 0) {
                    int i3 = saveData.getStateCounter(world.getActiveSlots()[i2]) * 14
                            / saveData.getSkillTurns(world.getActiveSlots()[i2]);
                    g.setClip(96 + i2 * 17 + 1, slotRowY + (14 - i3) + 1, 14, i3);
                    // The highlight overlay marks the selected slot while the player's actionState
                    // is 8192.
                    if (selected == i2 && player.getPlayer().actionState == 8192) {
                        g.drawImage(slotRowImg, 96 + i2 * 17, slotRowY, 20);
                    } else {
                        g.drawImage(fillImage, 96 + i2 * 17, slotRowY, 20);
                    }
                }
            } else if (i2 >= world.unlockedSlots) {
                g.setClip(0, 0, 240, 320);
                g.setColor(13158600);
                g.fillRect(96 + i2 * 17, slotRowY, 15, 16);
                g.setClip(0, 0, 240, 320);
            }
        }
    }

    // HP and MP bars
    private void drawProgressLines(Graphics g) {
        // Health and energy scaled to a 57-pixel line in 10-bit fixed point: health 50 of 100
        // gives (51200 / 100) × 57 = 29184, and >> 10 gives 28.
        int i1 = (player.getPlayer().health << 10) / player.getPlayer().maxHealth * 57;
        int i2 = (player.getPlayer().energy << 10) / player.getPlayer().maxEnergy * 57;
        int i3 = i1 >> 10;
        int i4 = i2 >> 10;

        // A bar exactly full is drawn 56 long, one above its maximum gets the full 57, and
        // anything at 2 or less is drawn 2 long so it stays visible.
        if (i3 >= 57 && player.getPlayer().health <= player.getPlayer().maxHealth) {
            i3 = 56;
        }
        if (i4 >= 57 && player.getPlayer().energy <= player.getPlayer().maxEnergy) {
            i4 = 56;
        }
        if (i3 <= 2) {
            i3 = 2;
        }
        if (i4 <= 2) {
            i4 = 2;
        }
        if (i3 >= 57) {
            i3 = 57;
        }
        if (i4 >= 57) {
            i4 = 57;
        }

        g.setClip(0, 256, 240, 64);

        // Health lines are drawn only above 0; energy lines also at 0.
        if (player.getPlayer().health > 0) {
            g.setColor(16646657);
            g.drawLine(9, 295, 9 + i3, 295);
            g.setColor(16738407);
            g.drawLine(9, 296, 9 + i3, 296);
            g.setColor(9765121);
            g.drawLine(9, 297, 9 + i3, 297);
            g.setColor(6881281);
            g.drawLine(9, 298, 9 + i3, 298);
        }

        if (player.getPlayer().energy >= 0) {
            g.setColor(91900);
            g.drawLine(9, 304, 9 + i4, 304);
            g.setColor(8825087);
            g.drawLine(9, 305, 9 + i4, 305);
            g.setColor(207781);
            g.drawLine(9, 306, 9 + i4, 306);
            g.setColor(6007);
            g.drawLine(9, 307, 9 + i4, 307);
        }
    }

    /**
     * Experience bar up to 199 pixels: 203776 is 199 × 1024, divided by the level cost before
     * multiplying by experience, then shifted by 10. Cost 1000 and 500 experience give 203 × 500 =
     * 101500, >> 10 = 99, about half. The result is clamped to 0..199.
     */
    private void drawExpBar(Graphics g) {
        g.setClip(0, 0, 240, 320);
        expBarY = 320 - hudImages.getOffsetY(0) + 5;
        expBarWidth = 0;

        expBarWidth = 203776 / player.getPlayer().getLevelCost() * ComboFighter.experience;
        expBarWidth >>= 10;

        if (expBarWidth < 0) {
            expBarWidth = 0;
        }
        if (expBarWidth > 199) {
            expBarWidth = 199;
        }

        if (expBarWidth != 0) {
            g.setColor(53771);
            g.drawLine(34, expBarY, 34 + expBarWidth, expBarY);
            g.setColor(7536483);
            g.drawLine(34, expBarY + 1, 34 + expBarWidth, expBarY + 1);
            g.setColor(59144);
            g.drawLine(34, expBarY + 2, 34 + expBarWidth, expBarY + 2);
            g.setColor(39943);
            g.drawLine(34, expBarY + 3, 34 + expBarWidth, expBarY + 3);
        }
    }

    /**
     * Attack action 8192 doubles attackScale; any other value resets it to 1.
     */
    public final void setAttackMode(int i) {
        if (i == 8192) {
            this.attackScale = 2;
            return;
        }
        this.attackScale = 1;
    }

    /**
     * Lowers the counters of skills found in equippedSkills, then in the eight active and eight
     * other slots, skipping -1 entries and counters already at 0; both slot loops read exactly
     * eight entries from world. A counter is lowered only while its flag is not -1, and
     * clearStateFlag follows each decrement.
     */
    public final void refreshItemImages() {
        for (int i = 0; i < equippedSkills.length; i++) {
            if (equippedSkills[i] != -1 && saveData.getStateCounter(equippedSkills[i]) > 0
                    && saveData.getStateFlag(equippedSkills[i]) != -1) {
                saveData.decrementStateCounter(equippedSkills[i]);
                saveData.clearStateFlag(equippedSkills[i]);
            }
        }

        for (int i = 0; i < 8; i++) {
            if (world.getActiveSlots()[i] != -1 && saveData.getStateCounter(world.getActiveSlots()[i]) > 0
                    && saveData.getStateFlag(world.getActiveSlots()[i]) != -1) {
                saveData.decrementStateCounter(world.getActiveSlots()[i]);
                saveData.clearStateFlag(world.getActiveSlots()[i]);
            }
        }

        for (int i = 0; i < 8; i++) {
            if (world.getOtherSlots()[i] != -1 && saveData.getStateCounter(world.getOtherSlots()[i]) > 0
                    && saveData.getStateFlag(world.getOtherSlots()[i]) != -1) {
                saveData.decrementStateCounter(world.getOtherSlots()[i]);
                saveData.clearStateFlag(world.getOtherSlots()[i]);
            }
        }
    }

    /**
     * 0 gives the equipped skills, 1 world's active slots, anything else the shared array of eight
     * zeros.
     */
    public final int[] getSkillSlots(int i) {
        switch (i) {
        case 0:
            return equippedSkills;
        case 1:
            return world.getActiveSlots();
        default:
            return emptySkillSlots;
        }
    }

    // Builds translucent overlay images used by the HUD and the ring menu
    private void buildPixelImages() {
        // 20 × 20 pixels for each slot overlay and 240 × 20 = 4800 for the dimming strip.
        pixelCount = 400;
        pixelsA = new int[pixelCount];
        pixelsB = new int[pixelCount];
        pixelsC = new int[4800];

        for (int i = 0; i < pixelCount; i++) {
            pixelsA[i] = slotHighlightColor;
            pixelsB[i] = slotFillColor;
        }
        int shade = 2097152000;
        for (int i = 0; i < pixelsC.length; i++) {
            pixelsC[i] = shade;
        }

        // With processAlpha true the alpha bytes of the colors are kept, so the overlays let the
        // icons show through.
        slotRowImg = Image.createRGBImage(pixelsA, 20, 20, true);
        fillImage = Image.createRGBImage(pixelsB, 20, 20, true);
        stripeImage = Image.createRGBImage(pixelsC, 240, 20, true);

        // The pixel arrays are dropped once the images exist.
        pixelsB = null;
        pixelsA = null;
        pixelsC = null;
    }

    /**
     * Applies (z true) or removes (z false) the bonus of item i by its saveData bonus type; -1
     * means none. Types 0 and 3 toggle player states, while the others set a value outright, so
     * the last applied item of a kind decides it and removing any one resets it to neutral.
     * Example: type 2 applied sets speedBonus to 3000, three times neutral.
     */
    public final void applyItemBonus(int i, boolean z) {
        int b1;
        if ((b1 = saveData.getBonusType(i)) == -1) {
            return;
        }
        int i2 = 1;
        if (!z) {
            i2 = -1;
        }

        switch (b1) {
        case 0:
            player.getPlayer().setPaused(z);
            break;
        case 1:
            if (!z) speedBonus = 1000; else speedBonus = 1000 + 1000 * i2;
            break;
        case 2:
            if (!z) speedBonus = 1000; else speedBonus = 1000 + 2000 * i2;
            break;
        case 3:
            player.getPlayer().setSlowMotion(z);
            break;
        case 4:
            if (!z) expMultiplier = 1000; else expMultiplier = 1000 + 500 * i2;
            break;
        case 5:
            if (!z) expMultiplier = 1000; else expMultiplier = 1000 + 1000 * i2;
            break;
        case 6:
            if (!z) dropMultiplier = 1000; else dropMultiplier = 1000 + 500 * i2;
            break;
        case 7:
            if (!z) dropMultiplier = 1000; else dropMultiplier = 1000 + 1000 * i2;
            break;
        case 8:
            if (!z) skillBonus = 0; else skillBonus = 40 * i2;
            break;
        case 9:
            if (!z) skillBonus = 0; else skillBonus = 80 * i2;
            break;
        default:
            break;
        }

        // The bonuses never stay below their neutral values.
        skillBonus = skillBonus <= 0 ? 0 : skillBonus;
        dropMultiplier = dropMultiplier <= 1000 ? 1000 : dropMultiplier;
        expMultiplier = expMultiplier <= 1000 ? 1000 : expMultiplier;
        speedBonus = speedBonus <= 1000 ? 1000 : speedBonus;
    }

    // Adds value to the first free (-1) slot unless already present
    public final boolean addUniqueValue(int[] list, int value) {
        // Returns false both when the value is already listed and when no -1 cell is left.
        for (int i = 0; i < list.length; i++) {
            if (list[i] == value) {
                return false;
            }
        }
        for (int i = 0; i < list.length; i++) {
            if (list[i] == -1) {
                list[i] = value;
                return true;
            }
        }
        return false;
    }

    // Death screen
    private final void drawGameOverText(Graphics g) {
        // Death screen (scene 8). keyCancel goes to the main menu with the load item (index 1)
        // highlighted; keyOk reloads the last save through the level intro or, with no save,
        // returns to the menu.
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);

        g.setColor(16725401);
        g.drawString("\u751f\u6b7b\u8584\u4e0a\u53ef\u6ca1\u6709\u60a8\u7684\u5927\u540d\uff0c", 120, 150, 33);
        g.drawString("\u7a0d\u9002\u4f11\u606f\u540e\uff0c\u7ee7\u7eed\u8d77\u7a0b\u5427\uff01", 120, 170, 33);

        g.setClip(0, 0, 240, 320);
        g.setColor(16725401);
        g.drawString("\u8fd4\u56de", 240, 320, 40);
        g.drawString("\u7ee7\u7eed", 0, 320, 36);

        int key;
        if ((key = engine.getKeyState()) == keyCancel()) {
            scene = 2;
            loadImages();
            player.syncLabels();
            mainMenuIndex = 1;
        } else if (key == keyOk()) {
            int result;
            // Same save-marker test as the menu's load item; loadPending lets loadEverything
            // finish once the level world exists.
            if ((result = recordStore.readHeader(21, 1)) == 1) {
                levelIndex = recordStore.readStatus(0, 1);
                openLevelSelect();
                loadIntArray(world.mapVisited);
                loadSlotsData();
                loadProgressArrays();
                spawnFlag = 0;
                engine.followFocus = false;
                loadPending = true;
            } else {
                loadProgressArrays();
                spawnFlag = 0;
                scene = 2;
                engine.followFocus = false;
                loadImages();
                player.syncLabels();
            }
        }

        engine.clearKey();
    }

    /**
     * Starts play: by default opens level index 14 through openLevelSelect, but after the key 128
     * shortcut opens the level picker at 0 instead. loadStep and tipStarted are reset so the load
     * and the tip start fresh.
     */
    private final void enterPlayScene(Graphics g) {
        levelIndex = 14;
        firstStage = true;
        maxLevelIndex = 24;
        GameWorld.loadStep = 0;
        tipStarted = 0;

        if (pendingNewGame) {
            scene = 16;
            levelIndex = 0;
            return;
        }

        openLevelSelect();
    }

    /**
     * From gameplay opens the pause menu and stops the music; from any other scene except 9 shows
     * the plain pause screen and remembers the scene in pausedScene.
     */
    public final void pauseGame() {
        if (scene == 5) {
            scene = 3;
            setOpen(false);
            engine.clearKeys();
            return;
        }
        if (scene != 9) {
            pausedScene = scene;
            scene = 9;
        }
    }

    public final void drawPausedScreen(Graphics g) {
        g.fillRect(0, 0, 240, 320);
        g.setColor(6246231);
        // Anchor 65 is BASELINE | HCENTER; 40 is BOTTOM | RIGHT, putting the second label in the
        // lower right corner.
        g.drawString("\u6682\u505c", 120, 160, 65);
        g.setColor(16724655);
        g.drawString("\u8fd4\u56de", 237, 317, 40);
    }

    public final void updatePause() {
        // Reads GameCanvas.lastKeyCode, not getKeyState, and zeroes it so the key is used up.
        if (GameCanvas.lastKeyCode == keyCancel()) {
            scene = pausedScene;
            releaseKeys();
            GameCanvas.lastKeyCode = 0;
        }
    }

    public final void releaseKeys() {
        engine.clearKey();
    }

    public final void flushKeys() {
        engine.clearKeys();
    }

    /**
     * Confirm key code; several screens compare the literal 65536 directly, so both must change
     * together.
     */
    public static final int keyOk() {
        return 65536;
    }

    /**
     * Cancel key code; several screens compare the literal 131072 directly, so both must change
     * together.
     */
    public static final int keyCancel() {
        return 131072;
    }

    // Save record not found
    private final void drawClearingSave(Graphics g) {
        // Shown when the load item finds no save (scene 30); key 16, keyOk or keyCancel returns to
        // the main menu. Tabs flag 1 leaves out the right soft key image.
        g.drawImage(backgroundImage, -63, 0, 0);
        g.drawRegion(backgroundImage, 0, 0,
                backgroundImage.getWidth(), backgroundImage.getHeight(),
                TileSetFactory.TRANSFORMS[0][1], 117, 0, 0);

        drawFrameBoxTabs(g, 24, 130, 192, 110, 1);
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.drawString("\u6ca1\u6709\u5b58\u6863!", 120, 165, 17);

        int key;
        if ((key = engine.getKeyState()) == 16 || key == keyOk() || key == keyCancel()) {
            scene = 2;
            engine.clearKey();
        }
    }

    /**
     * All three stop methods end in SoundPlayer.stopAll.
     */
    public static final void stopMusic() {
        SoundPlayer.stopAll();
        stopSoundPlayer();
    }

    public static final void stopSoundPlayer() {
        SoundPlayer.stopAll();
    }

    private static final void stopSoundEngine() {
        SoundPlayer.stopAll();
    }

    /**
     * HUD frame 0 with its inner area filled and frame 35 corners; the right corner is drawn at x
     * 240 with a different frame value.
     */
    public final void drawFooterBar(Graphics g) {
        hudImages.draw(g, 0, 320 - hudImages.getOffsetY(0), 0);
        g.setClip(0, 320 - hudImages.getOffsetY(0), 240, hudImages.getOffsetY(0));
        g.setColor(8968959);
        g.fillRect(4, 320 - hudImages.getOffsetY(0) + 5, 232, hudImages.getOffsetY(0) - 10);
        g.fillRect(5, 320 - hudImages.getOffsetY(0) + 4, 230, hudImages.getOffsetY(0) - 8);
        g.setClip(0, 320 - hudImages.getOffsetY(0) - 8, hudImages.getOffsetX(35), hudImages.getOffsetY(35));
        hudImages.draw(g, 0, 320 - hudImages.getOffsetY(0) - 8, 35);
        g.setClip(240, 320 - hudImages.getOffsetY(0) - 8, hudImages.getOffsetX(35), hudImages.getOffsetY(35));
        hudImages.draw(g, 240, 320 - hudImages.getOffsetY(0) - 8, -2147483613);
    }

    /**
     * Layered box: three filled rectangles inset 0, 1 and 2, then two overlapping rectangles that
     * cut the corners of the inner fill, and a border at inset 3. It ends with the clip at 0, 0,
     * w, h, so callers drawing outside that must reset the clip.
     */
    public final void drawFrameBox(Graphics g, int x, int y, int w, int h) {
        g.setColor(885218);
        g.fillRect(x, y, w, h);
        g.setColor(12111869);
        g.fillRect(x + 1, y + 1, w - 2, h - 2);
        g.setColor(9829886);
        g.fillRect(x + 2, y + 2, w - 4, h - 4);
        g.setColor(8968959);
        g.fillRect(x + 4, y + 5, w - 8, h - 10);
        g.fillRect(x + 5, y + 4, w - 10, h - 8);
        g.setColor(549758);
        g.drawRect(x + 3, y + 3, w - 7, h - 7);
        // Corner images; the right/bottom corners use w and h as coordinates
        g.setClip(x, y - 1, hudImages.getOffsetX(35), hudImages.getOffsetY(35));
        hudImages.draw(g, x, y - 1, 35);
        g.setClip(w, y - 1, hudImages.getOffsetX(35), hudImages.getOffsetY(35));
        hudImages.draw(g, w, y - 1, -2147483613);
        g.setClip(x, h + 1, hudImages.getOffsetX(35), hudImages.getOffsetY(35));
        hudImages.draw(g, x, h + 1, 1073741859);
        g.setClip(w, h + 1, hudImages.getOffsetX(35), hudImages.getOffsetY(35));
        hudImages.draw(g, w, h + 1, -1073741789);
        g.setClip(0, 0, w, h);
    }

    /**
     * Like drawFrameBox, but the body starts 4 pixels lower and is 8 pixels shorter; adds soft key
     * image 27 on the left and, when flag is 0, image 26 on the right. It also ends with the clip
     * at 0, 0, w, h.
     */
    public final void drawFrameBoxTabs(Graphics g, int x, int y, int w, int h, int flag) {
        g.setColor(885218);
        g.drawLine(x + 4, y + 4, x + 4 + w - 8, y + 4);
        g.drawLine(x + 4, y + 4 + h - 9, x + 4 + w - 8, y + 4 + h - 9);
        g.drawLine(x, y + 4 + 3, x, y + 4 + h - 7 - 4);
        g.drawLine(x + w, y + 4 + 3, x + w - 1, y + 4 + h - 7 - 4);

        // Inner fill
        g.setColor(12111869);
        g.fillRect(x + 1, y + 1 + 4, w - 2, h - 2 - 8);
        g.setColor(9829886);
        g.fillRect(x + 2, y + 2 + 4, w - 4, h - 4 - 8);
        g.setColor(8968959);
        g.fillRect(x + 4, y + 5 + 4, w - 8, h - 10 - 8);
        g.fillRect(x + 5, y + 4 + 4, w - 10, h - 8 - 8);
        g.setColor(549758);
        g.drawRect(x + 3, y + 3 + 4, w - 7, h - 7 - 8);

        // Corner images
        g.setClip(x, y - 1, hudImages.getOffsetX(35), hudImages.getOffsetY(35));
        hudImages.draw(g, x, y - 1, 35);
        g.setClip(x + w, y - 1, hudImages.getOffsetX(35), hudImages.getOffsetY(35));
        hudImages.draw(g, x + w, y - 1, -2147483613);
        g.setClip(x, y + h + 1, hudImages.getOffsetX(35), hudImages.getOffsetY(35));
        hudImages.draw(g, x, y + h + 1, 1073741859);
        g.setClip(x + w, y + h + 1, hudImages.getOffsetX(35), hudImages.getOffsetY(35));
        hudImages.draw(g, x + w, y + h + 1, -1073741789);

        // Soft key images at the bottom
        g.setClip(x + 19, y + h - 25, hudImages.getOffsetX(27), hudImages.getOffsetY(27));
        hudImages.draw(g, x + 19, y + h - 25, 27);
        if (flag == 0) {
            g.setClip(x + w - 19 - hudImages.getOffsetX(26), y + h - 25,
                    hudImages.getOffsetX(26), hudImages.getOffsetY(26));
            hudImages.draw(g, x + w - 19 - hudImages.getOffsetX(26), y + h - 25, 26);
        }

        g.setClip(0, 0, w, h);
    }

    public final int getScreenHeightConst() {
        return 173;
    }

    public final int getFooterConst() {
        return headerSpan + rowSpan + lineSpan + gapSpan + 5;
    }

    public final int getPanelWidthConst() {
        return panelWidth - panelPadding * 2;
    }

    // Draws a number (max 9999) with alternating vertical offset; returns the measured width
    public static final int drawDamageDigits(Graphics g, TileSet tiles, int x, int y, int value, int baseFrame,
            boolean alignRight, int spacing) {
        // Values above 9999 are drawn as 9999. Digits are taken least significant first into the
        // end of digitBuffer, and first ends at the index of the top digit. total adds the advance
        // (frame width minus spacing) of each digit except the top one, since the loop breaks
        // before adding it: for 305, digits 5 and 0 are added and 3 breaks, with first 3.
        if (value > 9999) {
            value = 9999;
        }
        int remaining = value;
        int first = 0;
        int total = 0;
        for (int i = 0; i < 6; i++) {
            int digit = remaining % 10;
            remaining /= 10;
            digitBuffer[5 - i] = digit;
            first = 5 - i;
            if (remaining == 0) {
                break;
            }
            total += tiles.getOffsetX(baseFrame + digit) - spacing;
        }

        // Base frames 0 and 24 centre the number on x by half of total; other bases shift left by
        // total only when alignRight.
        if (baseFrame != 0 && baseFrame != 24) {
            if (alignRight) {
                x -= total;
            }
        } else {
            x -= total >> 1;
        }

        for (int i = first; i < 6; i++) {
            int digit = digitBuffer[i];
            // Odd buffer indices sit at y and even ones 2 pixels lower, staggering the digits; the
            // last digit, at index 5, is always at y.
            if (i % 2 != 0) {
                tiles.draw(g, x, y - tiles.getOffsetY(baseFrame + digit), baseFrame + digit);
            } else {
                tiles.draw(g, x, y - tiles.getOffsetY(baseFrame + digit) + 2, baseFrame + digit);
            }
            x += tiles.getOffsetX(baseFrame + digit) - spacing;
        }

        return total;
    }

    /**
     * After item i is gained, every quest slot whose reward list holds i is credited and its mark
     * cleared; an active quest then completes, pays pendingExp and may start the flash. All slots
     * are checked.
     */
    public final void checkQuestProgress(int i) {
        for (int i2 = 0; i2 < saveData.getSlotArray().length; i2++) {
            int i3;
            if (!saveData.isSlotEmpty(i2) && (i3 = saveData.findRewardSlot(i2, i)) != -1) {
                saveData.addRewardCount(i2, i3);
                resetCooldown(i2);

                if (saveData.isQuestActive(i2)) {
                    saveData.onQuestSlotClick(i2);
                    showMessage("\u4efb\u52a1\u5b8c\u6210", 0);
                    showMessage("\u83b7\u5f97\u7ecf\u9a8c " + pendingExp, 0);
                    this.player.addScoreOnly(pendingExp);
                    pendingExp = 0;
                    completeQuestChain();
                }
            }
        }
    }

    /**
     * Starts the flash only when it was armed (1).
     */
    public final void completeQuestChain() {
        if (flashState == 1) {
            flashState = 2;
            flashFrames = 0;
        }
    }

    /**
     * Finds the first non-empty quest slot for item i and returns the item its first requirement
     * asks for when world holds fewer than the required count; -1 when no slot matches, the quest
     * is done or the requirement is met.
     */
    public final int findQuestTarget(int i) {
        int i2 = 0;
        while (true) {
            if (i2 >= saveData.getSlotArray().length) {
                return -1;
            }
            if (i == saveData.getSlotItem(i2) && !saveData.isSlotEmpty(i2)) {
                break;
            }
            i2++;
        }
        if (saveData.isQuestDone(i)) {
            return -1;
        }

        int h = saveData.getQuestLevel(i2, GameDataTables.REQ1_CODE_COL);
        int g = saveData.getQuestStep(i2, GameDataTables.REQ1_CODE_COL);
        int f;
        if ((f = this.world.countItem(h)) < g) {
            return h;
        }
        return -1;
    }

    /**
     * Gives item i to the player. Items 44 to 46 become coins: (price + roll % 30) × expMultiplier
     * / 1000, so price 100, roll 57 and multiplier 1500 give 127 × 1500 / 1000 = 190. Other items
     * go into world's bag; when that fails a notice is queued only if no banner is running, and
     * false is returned.
     */
    public final boolean grantItemReward(int i) {
        // Reused builder, so it is emptied before each message.
        tempBuilder.delete(0, tempBuilder.length());
        int h = ResourceReader.nextBounded(100);

        if (i == 44) {
            int price = (saveData.getEquipPrice(i) + h % 30) * expMultiplier / 1000;
            tempBuilder.append("\u83b7\u5f97").append(saveData.getEquipDesc(i)).append(price);
            showMessage(tempBuilder.toString(), 0);
            coinTotal += price;
            return true;
        }

        if (i == 45) {
            int price = (saveData.getEquipPrice(i) + h % 30) * expMultiplier / 1000;
            tempBuilder.append("\u83b7\u5f97").append(saveData.getEquipDesc(i)).append(price);
            showMessage(tempBuilder.toString(), 0);
            coinTotal += price;
            return true;
        }

        if (i == 46) {
            int price = (saveData.getEquipPrice(i) + h % 30) * expMultiplier / 1000;
            tempBuilder.append("\u83b7\u5f97").append(saveData.getEquipDesc(i)).append(price);
            showMessage(tempBuilder.toString(), 0);
            coinTotal += price;
            return true;
        }

        if (this.world.addItem(i)) {
            int j1;
            int k1;
            // Slot kinds 0 to 3 map to codes 20 to 23: the first two characters keep the banner
            // color and the rest take color 0 to 3.
            switch (j1 = saveData.getSlotKind(i)) {
            case 0:
                k1 = 20;
                break;
            case 1:
                k1 = 21;
                break;
            case 2:
                k1 = 22;
                break;
            case 3:
                k1 = 23;
                break;
            default:
                k1 = 0;
                break;
            }

            tempBuilder.append("\u83b7\u5f97").append(saveData.getEquipDesc(i));
            showMessage(tempBuilder.toString(), k1);

            // Same crediting as checkQuestProgress, but it returns after the first quest that
            // completes.
            for (int j2 = 0; j2 < saveData.getSlotArray().length; j2++) {
                int k2;
                if (!saveData.isSlotEmpty(j2) && (k2 = saveData.findRewardSlot(j2, i)) != -1) {
                    saveData.addRewardCount(j2, k2);
                    resetCooldown(j2);

                    if (saveData.isQuestActive(j2)) {
                        saveData.onQuestSlotClick(j2);
                        showMessage("\u4efb\u52a1\u5b8c\u6210", 0);
                        showMessage("\u83b7\u5f97\u7ecf\u9a8c " + pendingExp, 0);
                        this.player.addScoreOnly(pendingExp);
                        pendingExp = 0;
                        completeQuestChain();
                        return true;
                    }
                }
            }
            return true;
        }

        // Inventory full
        if (messageTimer <= 0) {
            showMessage("\u80cc\u5305\u5df2\u6ee1", 0);
        }
        return false;
    }

    /**
     * -1 stands for no item and counts as 0.
     */
    public final int getItemCount(int i) {
        if (i == -1) {
            return 0;
        }
        return saveData.getSkillPower(i);
    }

    /**
     * Adds a random offset to world.getDefTotal(): nextBounded(f / 4) minus f / 8. With f 80 the
     * offset is nextBounded(20) - 10.
     */
    public final int calcSellPrice() {
        int f;
        int i = ResourceReader.nextBounded((f = this.world.getDefTotal()) >> 2) - (f >> 3);
        return f + i;
    }

    public final int getCurrentLevel() {
        return levelIndex;
    }

    /**
     * Wraps at the ten cells of messageQueue.
     */
    private int nextMessageIndex(int index) {
        return (index + 1) % 10;
    }

    /**
     * Full when one more step of tail would meet head, which keeps one cell free so full and empty
     * differ.
     */
    private boolean isMessageQueueFull() {
        if (nextMessageIndex(messageTail) == messageHead) {
            return true;
        }
        return false;
    }

    /**
     * Drops the message when full; showMessage frees a cell first.
     */
    private void enqueueMessage(String str) {
        if (isMessageQueueFull()) {
            return;
        }
        messageQueue[messageTail] = str;
        messageTail = nextMessageIndex(messageTail);
    }

    /**
     * Clears the cell so the ring holds no reference to a shown string.
     */
    private String dequeueMessage() {
        if (isMessageQueueEmpty()) {
            return null;
        }
        String message = messageQueue[messageHead];
        messageQueue[messageHead] = null;
        messageHead = nextMessageIndex(messageHead);
        return message;
    }

    private boolean isMessageQueueEmpty() {
        if (messageTail == messageHead) {
            return true;
        }
        return false;
    }

    /**
     * Moves tail onto head, discarding every pending message; the cells keep their old strings
     * until overwritten.
     */
    private void resetMessageQueue() {
        messageTail = messageHead;
    }

    // Queues a message as "text^colorCode"
    public final void showMessage(String str, int arg) {
        // Entries are stored as text, '^', code, and drawMessageQueue splits at the first '^', so
        // the text itself must not contain one. When the queue is full the oldest pending message
        // is dropped so the new one fits. The timer starts at 20 only if no banner is running, so
        // a new message does not restart the current one.
        messageBuilder.delete(0, messageBuilder.length());

        if (isMessageQueueFull()) {
            dequeueMessage();
        }

        if (messageTimer <= 0) {
            messageTimer = 20;
        }

        enqueueMessage(messageBuilder.append(str).append("^").append(arg).toString());
    }

    /**
     * Runs each gameplay frame. At timer 20 the first message is taken; at 10 another is taken if
     * queued and the timer set back to 20, then counted to 19. So a lone message shows for 20
     * frames and queued ones about 10 each. At 0 the queue is reset.
     */
    private void drawMessageQueue(Graphics g) {
        if (messageTimer > 0) {
            if (!isMessageQueueEmpty()) {
                if (messageTimer == 20 || messageTimer == 10) {
                    messageBuilder.delete(0, messageBuilder.length());
                    messageBuilder.append(dequeueMessage());
                    separatorIndex = messageBuilder.toString().indexOf("^");
                    messageText = messageBuilder.toString().substring(0, separatorIndex);
                    messageColorCode = Integer.parseInt(
                        messageBuilder.toString().substring(separatorIndex + 1, messageBuilder.toString().length()));
                }
                if (messageTimer == 10) {
                    messageTimer = 20;
                }
            }
            messageTimer--;
            drawMessageBannerText(g);
            return;
        }
        resetMessageQueue();
    }

    /**
     * Stops the banner and discards pending messages.
     */
    public final void clearMessages() {
        messageTimer = 0;
        messageBuilder.delete(0, messageBuilder.length());
        tempBuilder.delete(0, tempBuilder.length());
        resetMessageQueue();
    }

    /**
     * Quest flash at (x, y): frame 1 for 5 of every 11 frames and frame 2 for the other 6; it ends
     * once flashFrames passes 50, after 51 frames.
     */
    public final void drawFlashEffect(Graphics g, int x, int y) {
        if (flashState != 2) {
            return;
        }
        flashPhase = (flashPhase + 1) % 11;
        if (flashPhase < 5) {
            hudImages.draw(g, x, y, 1);
        } else {
            hudImages.draw(g, x, y, 2);
        }
        flashFrames++;
        if (flashFrames > 50) {
            flashState = 0;
        }
    }

    // Ring menu entries
    public final void handleSceneAction(int i) {
        // Opens a ring menu entry: 0 scene 22; 1 the status screen (21) in list mode 1; 2 the
        // panel (19) in list mode 0; 3 items (28) scrolled to the top; 4 the map (24), which also
        // ends a running quest flash; 5 the NPC text page (34) with entry 0 of /res/txt.bin.
        switch (i) {
        case 0:
            scene = 22;
            return;
        case 1:
            scene = 21;
            world.setListMode(1);
            return;
        case 2:
            scene = 19;
            world.setListMode(0);
            return;
        case 3:
            scene = 28;
            world.listScroll = 0;
            world.setListMode(-1);
            return;
        case 4:
            scene = 24;
            if (flashState == 2) {
                flashState = 0;
                return;
            }
            break;
        case 5:
            textFileContent = ResourceReader.loadTextEntry("/res/txt.bin", 0, textPageLines);
            textScrollOffset = 0;
            scene = 34;
            break;
        default:
            break;
        }
    }

    public final void loadImages() {
        // aboutImage is reloaded on every call and logoImage only the first time. A failure is
        // printed and leaves the images as they were.
        try {
            aboutImage = ResourceReader.loadImage(new StringBuffer("/res/bpng4.bin").toString(), 0);
            if (logoImage == null) {
                logoImage = ResourceReader.loadImage(new StringBuffer("/res/apng9.bin").toString(), 2);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void loadMenuImage() {
        // drawLogoScreen, drawClearSaveConfirm and drawClearingSave draw backgroundImage, so this
        // must have run since the last releaseImages before they show.
        backgroundImage = ResourceReader.loadImageFrame("/res/bpng2.bin", 0, -1);
        SpriteData.loadSprite(88, 1);
    }

    private void releaseImages() {
        // Drops the menu background and fixed sprites, then asks for garbage collection before
        // level data is loaded.
        backgroundImage = null;
        SpriteData.releaseFixed();
        System.gc();
    }

    public final void saveSettingsRecord() {
        // Header layout (offset, bytes): 0 level; 1, 3, 5, 7 the four stats as shorts; 9
        // statPoints; 10-13 coins; 14 skillPoints; 15-20 experience; 21 save marker; 22 sound flag.
        // loadSettingsRecordData must read the same offsets.
        recordStore.writeHeader(0, 1, (byte) ComboFighter.getLevel());
        // Stats go in as shorts and statPoints and skillPoints as single bytes, so values must fit
        // those sizes to read back unchanged.
        recordStore.writeHeader(1, 2, (short) world.vitality);
        recordStore.writeHeader(3, 2, (short) world.strength);
        recordStore.writeHeader(5, 2, (short) world.spirit);
        recordStore.writeHeader(7, 2, (short) world.agility);
        recordStore.writeHeader(9, 1, (byte) statPoints);
        recordStore.writeHeader(10, 4, coinTotal);
        recordStore.writeHeader(14, 1, (byte) skillPoints);
        recordStore.writeHeader(15, 6, ComboFighter.experience);
        // Byte 21 set to 1 is the marker that the load item and the death screen test for an
        // existing save.
        recordStore.writeHeader(21, 1, 1);
        // The sound byte uses 1 for on and -1 for off, the same values setPaused and setOpen
        // write.
        if (soundEnabled) {
            recordStore.writeHeader(22, 1, 1);
            return;
        }
        recordStore.writeHeader(22, 1, -1);
    }

    public final void loadSettingsRecordData() {
        // Reads back bytes 0 to 20; bytes 21 and 22 are not applied here.
        ComboFighter.setLevel(recordStore.readHeader(0, 1));
        world.vitality = recordStore.readHeader(1, 2);
        world.strength = recordStore.readHeader(3, 2);
        world.spirit = recordStore.readHeader(5, 2);
        world.agility = recordStore.readHeader(7, 2);
        statPoints = recordStore.readHeader(9, 1);
        coinTotal = recordStore.readHeader(10, 4);
        skillPoints = recordStore.readHeader(14, 1);
        ComboFighter.experience = recordStore.readHeader(15, 6);
    }

    /**
     * On level 0 only, stores i in the first free status byte from 10 to 16 (one reading -1); with
     * all seven in use nothing is stored.
     */
    public final void setItemSlot(int i) {
        if (levelIndex != 0) {
            return;
        }
        for (int index = 10; index < 17; index++) {
            if (recordStore.readStatus(index, 1) == -1) {
                recordStore.writeStatus(index, 1, (byte) i);
                return;
            }
        }
    }

    /**
     * Level 0 only: true when any of status bytes 10 to 16 holds i.
     */
    public final boolean hasItemInSlots(int i) {
        if (levelIndex != 0) {
            return false;
        }
        for (int i2 = 10; i2 < 17; i2++) {
            if (recordStore.readStatus(i2, 1) == i) {
                return true;
            }
        }
        return false;
    }

    /**
     * Records (k, key) pairs in itemFlags. With l 0 each positive entry of a is stored plus 100,
     * otherwise each positive entry of b as is, so 5 from a and 5 from b stay distinct as 105 and
     * 5. Each scan stops at an identical pair or at the first -1 cell, where the pair is written;
     * i3 stops at 97, so i3 + 1 stays inside the 99 cells.
     */
    public final void applyTriggerEffects(int[] a, int k, int[] b, int l) {
        if (l == 0) {
            for (int i2 = 0; i2 < a.length; i2++) {
                if (a[i2] <= 0) {
                    continue;
                }
                targetKey = a[i2] + 100;
                for (int i3 = 0; i3 < 98; i3++) {
                    if (itemFlags[i3] == k
                            && itemFlags[i3 + 1] == targetKey) {
                        break;
                    }
                    if (itemFlags[i3] == -1) {
                        itemFlags[i3] = k;
                        itemFlags[i3 + 1] = targetKey;
                        break;
                    }
                }
            }
        } else {
            for (int i2 = 0; i2 < b.length; i2++) {
                if (b[i2] <= 0) {
                    continue;
                }
                for (int i3 = 0; i3 < 98; i3++) {
                    if (itemFlags[i3] == k
                            && itemFlags[i3 + 1] == b[i2]) {
                        break;
                    }
                    if (itemFlags[i3] == -1) {
                        itemFlags[i3] = k;
                        itemFlags[i3 + 1] = b[i2];
                        break;
                    }
                }
            }
        }
    }

    /**
     * type 0 returns false at once. Otherwise scans even cells until the first -1 and returns true
     * when a cell holding arg is followed by triggerId + 100 or by type.
     */
    public final boolean checkTriggerFlag(int triggerId, int arg, int type) {
        targetKey = triggerId + 100;
        for (int i = 0; i < 98; i += 2) {
            if (itemFlags[i] == -1 || type == 0) {
                return false;
            }
            if (itemFlags[i] == arg && itemFlags[i + 1] == targetKey) {
                return true;
            }
            if (itemFlags[i] == arg && itemFlags[i + 1] == type) {
                return true;
            }
        }
        return false;
    }

    /**
     * One byte per entry in the bonus area, from offset 0.
     */
    public final void saveIntArray(int[] arr) {
        for (int index = 0; index < arr.length; index++) {
            recordStore.writeBonus(index, 1, (byte) arr[index]);
        }
    }

    public final void loadIntArray(int[] arr) {
        for (int index = 0; index < arr.length; index++) {
            arr[index] = recordStore.readBonus(index, 1);
        }
    }

    public final void loadProgressArrays() {
        // Rebuilds the trigger cells from 99 progress bytes and zeroes both twenty-cell counter
        // arrays.
        itemFlags = new int[99];
        for (int i = 0; i < itemFlags.length; i++) {
            itemFlags[i] = recordStore.readProgress(i, 1);
        }
        cooldowns = new int[20];
        for (int i = 0; i < cooldowns.length; i++) {
            cooldowns[i] = 0;
        }
        pauseImages = new int[20];
        for (int i = 0; i < pauseImages.length; i++) {
            pauseImages[i] = 0;
        }
    }

    public final void saveProgressArrays() {
        // The area is reset first and only cells other than -1 are written, so the reset decides
        // what the skipped cells read back as.
        recordStore.resetProgress();
        for (int index = 0; index < itemFlags.length; index++) {
            if (itemFlags[index] != -1) {
                recordStore.writeProgress(index, 1, (byte) itemFlags[index]);
            }
        }
    }

    public final void saveGameState() {
        // Status layout (offset, bytes): 0 level; 1 x and 3 y, both position >> 10; 5 facing; 6
        // health; 8 energy. Bytes 10 to 16 belong to setItemSlot.
        recordStore.writeStatus(0, 1, (byte) levelIndex);
        recordStore.writeStatus(1, 2, player.getPlayer().posX >> 10);
        recordStore.writeStatus(3, 2, player.getPlayer().posY >> 10);
        recordStore.writeStatus(5, 1, player.getPlayer().flipped ? 1 : 0);
        recordStore.writeStatus(6, 2, player.getPlayer().health);
        recordStore.writeStatus(8, 2, player.getPlayer().energy);
    }

    public final void loadGameState() {
        // Stored x and y are shifted right by 4 more before requestTeleport. Maximum health and
        // energy come from the stage world, not from the save.
        this.player.requestTeleport(
            recordStore.readStatus(1, 2) >> 4,
            recordStore.readStatus(3, 2) >> 4,
            recordStore.readStatus(5, 1));
        this.player.getPlayer().health = recordStore.readStatus(6, 2);
        this.player.getPlayer().energy = recordStore.readStatus(8, 2);
        this.player.getPlayer().maxHealth = this.player.getStage().world.getMaxHealth();
        this.player.getPlayer().maxEnergy = this.player.getStage().world.getMaxEnergy();
    }

    // Help / about text page
    public final void drawTextPage(Graphics g) {
        // Help or about page (scenes 10 and 11): frame, title band from y 43 to 85, scroll images,
        // page count and text. Key 2 pages forward until drawLines reports the end, key 1 back,
        // key 64 starts CheatCode input and keyCancel returns to returnScene 2, otherwise 3.
        footerLast = footerTop + footerHeight - 1;
        drawFrameBox(g, 0, 0, 240, 320);

        g.setColor(7920639);
        g.fillRect(0, footerTop, 240, footerHeight);
        g.setColor(885218);
        g.drawLine(0, footerTop, 240, footerTop);
        g.drawLine(0, footerLast, 240, footerLast);
        g.setColor(9829886);
        g.drawLine(0, footerTop + 1, 240, footerTop + 1);
        g.drawLine(0, footerLast - 1, 240, footerLast - 1);
        g.setColor(9296887);
        g.drawLine(0, footerTop + 2, 240, footerTop + 2);
        g.drawLine(0, footerLast - 2, 240, footerLast - 2);

        // Scroll indicator images
        g.setClip(160, 288, hudImages.getOffsetX(23), hudImages.getOffsetY(23));
        hudImages.draw(g, 160, 288, 23);
        g.setClip(90, 300, hudImages.getOffsetX(32), hudImages.getOffsetY(32));
        hudImages.draw(g, 90, 300, 32);
        g.setClip(150, 300, hudImages.getOffsetX(32), hudImages.getOffsetY(32));
        hudImages.draw(g, 150, 300, -2147483616);

        g.setClip(0, 0, 240, 320);
        g.setColor(0);

        // Title
        if (scene == 10) {
            g.drawString("\u5e2e\u52a9", 120, 53, 17);
        } else {
            g.drawString("\u5173\u4e8e", 120, 53, 17);
        }

        // Page indicator
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        if (textPageLines[0] > textPageLines[1]) {
            tinyStringBuffer.delete(0, tinyStringBuffer.length());
            // Page is offset / lines per page + 1 and the page count rounds up: 25 lines at 10 per
            // page and offset 10 show 2/3.
            int i = textScrollOffset / textPageLines[1] + 1;
            int j = 1 + (textPageLines[0] - 1) / textPageLines[1];
            tinyStringBuffer.append(i).append("/").append(j);
            if (i != 1 && i != j) {
                g.setColor(0);
            }
            g.drawString(tinyStringBuffer.toString(), 120, 295, 17);
        } else {
            g.drawString("1/1", 120, 295, 17);
        }

        // Draw text
        g.setClip(0, 0, 240, 320);
        // True when the last line is on screen, which stops paging forward.
        boolean atEnd = ScreenEffects.drawLines(g, textFileContent, textScrollOffset,
                textPageLines[1], textPageLines[2], textPageLines[3],
                textPageLines[4], 0);

        // Handle input
        int key;
        // Keys other than these four are left uncleared.
        if ((key = engine.getKeyState()) == 2) {
            if (!atEnd) {
                textScrollOffset += textPageLines[1];
            }
            engine.clearKeys();
            return;
        }
        if (key == 1) {
            if (textScrollOffset > 0) {
                textScrollOffset -= textPageLines[1];
            }
            engine.clearKeys();
            return;
        }
        if (key == 64) {
            CheatCode.start();
            engine.clearKeys();
            return;
        }
        if (key == 131072) {
            textScrollOffset = 0;
            if (returnScene == 2) {
                scene = 2;
            } else {
                scene = 3;
            }
            tinyStringBuffer.delete(0, tinyStringBuffer.length());
            textFileContent = null;
            engine.clearKeys();
            engine.clearKey();
        }
    }

    public final void saveSlotsData() {
        // Main-data layout: wordBuf values from offset 0, equipSlots from 710 and the first two
        // columns of each slotGrid row from 920, every value two bytes. wordBuf must fit 355
        // values before 710 and equipSlots 105 values before 920.
        int offset = 0;

        for (int i = 0; i < SkillComboScreen.wordBuf.length; i++) {
            for (int j = 0; j < SkillComboScreen.wordBuf[i].length; j++) {
                if (j == 0 || j == 1 || j == 8) {
                    recordStore.writeMainData(0 + offset, 2, SkillComboScreen.wordBuf[i][j]);
                    offset += 2;
                } else {
                    recordStore.writeMainData(0 + offset, 2, SkillComboScreen.wordBuf[i][j]);
                    offset += 2;
                }
            }
        }

        int equipOffset = 0;
        for (int i = 0; i < world.equipSlots.length; i++) {
            for (int j = 0; j < world.equipSlots[i].length; j++) {
                if (j == 0 || j == 1 || j == 8) {
                    recordStore.writeMainData(710 + equipOffset, 2, world.equipSlots[i][j]);
                    equipOffset += 2;
                } else {
                    recordStore.writeMainData(710 + equipOffset, 2, world.equipSlots[i][j]);
                    equipOffset += 2;
                }
            }
        }

        int gridOffset = 0;
        for (int i = 0; i < world.slotGrid.length; i++) {
            for (int j = 0; j < 2; j++) {
                recordStore.writeMainData(920 + gridOffset, 2, world.slotGrid[i][j]);
                gridOffset += 2;
            }
        }
    }

    public final void loadSlotsData() {
        // Reads the same offsets saveSlotsData writes; the two must change together.
        int offset = 0;
        for (int i = 0; i < SkillComboScreen.wordBuf.length; i++) {
            for (int j = 0; j < SkillComboScreen.wordBuf[i].length; j++) {
                if (j == 0 || j == 1 || j == 8) {
                    SkillComboScreen.wordBuf[i][j] = recordStore.readMainData(0 + offset, 2);
                    offset += 2;
                } else {
                    SkillComboScreen.wordBuf[i][j] = recordStore.readMainData(0 + offset, 2);
                    offset += 2;
                }
            }
        }
        int equipOffset = 0;
        for (int i = 0; i < world.equipSlots.length; i++) {
            for (int j = 0; j < world.equipSlots[i].length; j++) {
                if (j == 0 || j == 1 || j == 8) {
                    world.equipSlots[i][j] = recordStore.readMainData(710 + equipOffset, 2);
                    equipOffset += 2;
                } else {
                    world.equipSlots[i][j] = recordStore.readMainData(710 + equipOffset, 2);
                    equipOffset += 2;
                }
            }
        }
        int gridOffset = 0;
        for (int i = 0; i < world.slotGrid.length; i++) {
            for (int j = 0; j < 2; j++) {
                world.slotGrid[i][j] = recordStore.readMainData(920 + gridOffset, 2);
                gridOffset += 2;
            }
        }
    }

    public final void saveAllRecords() {
        // Profile layout: 0 unlockedSlots, 1-11 inventoryCounts, 12-176 itemGrid, 177-180
        // quickItems (the item of each quick slot, attrTable column 1), 181-184 equippedSkills (the
        // skills '5' strikes with), 185 petMode. Offsets are fixed, so each array
        // must still fit its own range if it grows.
        recordStore.writeProfile(0, 1, world.unlockedSlots);
        for (int i = 0; i < inventoryCounts.length; i++) {
            recordStore.writeProfile(1 + i, 1, inventoryCounts[i]);
        }
        int offset = 0;
        for (int i = 0; i < world.cells.length; i++) {
            for (int j = 0; j < world.cells[i].length; j++) {
                // Column 9 takes two bytes and every other column one; a ten-column row thus uses
                // 11 bytes, and the 165 bytes from 12 to 176 hold 15 such rows.
                if (j != 9) {
                    recordStore.writeProfile(12 + offset, 1, world.cells[i][j]);
                    offset++;
                } else {
                    recordStore.writeProfile(12 + offset, 2, world.cells[i][j]);
                    offset += 2;
                }
            }
        }
        for (int i = 0; i < world.attrTable.length; i++) {
            recordStore.writeProfile(177 + i, 1, world.attrTable[i][1]);
        }
        for (int i = 0; i < equippedSkills.length; i++) {
            recordStore.writeProfile(181 + i, 1, equippedSkills[i]);
        }
        recordStore.writeProfile(185, 1, world.petMode);
    }

    public final void loadAllRecords() {
        // Reads what saveAllRecords writes; it also uses player, so it runs only after the level
        // world exists.
        world.unlockedSlots = recordStore.readProfile(0, 1);
        for (int i = 0; i < inventoryCounts.length; i++) {
            inventoryCounts[i] = recordStore.readProfile(1 + i, 1);
        }
        int offset = 0;
        for (int i = 0; i < world.cells.length; i++) {
            for (int j = 0; j < world.cells[i].length; j++) {
                if (j != 9) {
                    world.cells[i][j] = recordStore.readProfile(12 + offset, 1);
                    offset++;
                } else {
                    world.cells[i][j] = recordStore.readProfile(12 + offset, 2);
                    offset += 2;
                }
            }
        }
        for (int i = 0; i < world.attrTable.length; i++) {
            // The count is the bag's, as the bag's Set takes it.
            world.attrTable[i][1] = recordStore.readProfile(177 + i, 1);
            // The other column is zeroed and refreshSlot is called for the slot after the count is
            // read.
            world.attrTable[i][0] = 0;
            world.refreshSlot(i);
        }
        for (int i = 0; i < equippedSkills.length; i++) {
            equippedSkills[i] = recordStore.readProfile(181 + i, 1);
        }
        world.petMode = recordStore.readProfile(185, 1);
        // The player's pause and slow-motion states are cleared before the equipped items' bonuses
        // are applied again, since applyItemBonus types 0 and 3 set them.
        this.player.getPlayer().setSlowMotion(false);
        this.player.getPlayer().setPaused(false);
        for (int i = 0; i < world.equipSlots.length; i++) {
            if (world.equipSlots[i][1] >= 0) {
                applyItemBonus(world.equipSlots[i][1], true);
            }
        }
    }

    public final void saveSkillRecords() {
        // Settings layout: one byte per quest slot from 0, then four two-byte reward values per
        // row from 4 for up to 32 rows, ending at 259 at most. questSlots must have at most four
        // entries or it would overlap offset 4.
        for (int i = 0; i < GameDataTables.questSlots.length; i++) {
            recordStore.writeSettings(0 + i, 1, GameDataTables.questSlots[i]);
        }
        int offset = 0;
        for (int combo = 0; combo < 32; combo++) {
            // The row check sits in the inner loop, so offset only advances for rows that exist.
            for (int skillSlot = 0; skillSlot < 4 && combo < saveData.questRewardRows.length; skillSlot++) {
                recordStore.writeSettings(4 + offset, 2, saveData.questRewardRows[combo][skillSlot]);
                offset += 2;
            }
        }
    }

    public final void loadSkillRecords() {
        // Each restored quest slot also gets its mark cleared.
        for (int i = 0; i < GameDataTables.questSlots.length; i++) {
            GameDataTables.questSlots[i] = recordStore.readSettings(0 + i, 1);
            resetCooldown(i);
        }
        int offset = 0;
        for (int combo = 0; combo < 32; combo++) {
            for (int skillSlot = 0; skillSlot < 4 && combo < saveData.questRewardRows.length; skillSlot++) {
                saveData.questRewardRows[combo][skillSlot] = recordStore.readSettings(4 + offset, 2);
                offset += 2;
            }
        }
    }

    /**
     * Writes every area in turn and then commits, returning what recordStore.save() reports;
     * player.flushSpawns runs between the profile and the progress cells.
     */
    public final boolean saveEverything() {
        saveSettingsRecord();
        saveGameState();
        saveSlotsData();
        saveAllRecords();
        this.player.flushSpawns();
        saveProgressArrays();
        saveIntArray(world.mapVisited);
        saveSkillRecords();
        return recordStore.save();
    }

    public final void loadEverything() {
        // One-shot: runs only after a save was chosen and clears the flag first, so a failure part
        // way is not tried again.
        if (!loadPending) {
            return;
        }
        if (loadPending) {
            loadPending = false;
        }
        loadSettingsRecordData();
        loadGameState();
        loadAllRecords();
        // saveData.resetAllState runs before loadSkillRecords, so the quest rows read afterwards
        // are the ones that stay.
        saveData.resetAllState();
        loadSkillRecords();
    }

    public final void resetCooldown(int index) {
        // index must be 0 to 3.
        questMarks[index] = 0;
    }

    public final void scheduleSlotSpin() {
        // Reopens the ring menu already in select state (1), skipping the slide and keeping the
        // previous highlight; drawNpcText uses it when the NPC page closes.
        slotSpinTarget = animImages.getOffsetX(13) * 6 + animImages.getOffsetX(12) * 2;
        slotSpinTimer = 0;
        scene = 29;
        slotAnimState = 1;
    }

    private void updateSlotSelect() {
        // Keys act only once the ring has settled. Keys 1 and 2 move the highlight with wrap over
        // six entries, key 16 or keyOk opens the entry while slotAnimState stays 1, and keyCancel
        // starts the slide out.
        if (slotAnimState != 1) {
            return;
        }

        int key;
        switch (key = engine.getKeyState()) {
        case 1:
            slotSelected = slotSelected - 1 < 0 ? 5 : slotSelected - 1;
            slotSpinTimer = 2;
            break;

        case 2:
            slotSelected = slotSelected + 1 > 5 ? 0 : slotSelected + 1;
            slotSpinTimer = 2;
            break;

        case 16:
        case 65536:
            handleSceneAction(slotSelected);
            break;

        case 131072:
            slotAnimState = 2;
            break;

        default:
            break;
        }

        engine.clearKeys();
        engine.clearKey();
    }

    // Ring menu over the dimmed game view; states: 0 slide in, 1 select, 2 slide out, 3 settle
    private void drawSlotMachine(Graphics g) {
        // Each frame redraws the world, the HUD and sixteen dimming strips, then the ring.
        ScreenEffects.fillColorRect(g, 0, 0, 240, 320, 0);
        player.renderBackground(g);
        player.renderSprites(g);
        drawScene(g);

        g.setClip(0, 0, 240, 320);
        for (int i = 0; i < 16; i++) {
            g.drawImage(stripeImage, 0, i * 20, 0);
        }

        switch (slotAnimState) {
        case 0:
            // Slide in: with the ring 200 wide the centre is x 20, and x goes 241, 181, 121, 61,
            // 1; at 1, below 20 - 16, it snaps to 20 and state 3 follows.
            drawSlotReel(g, slotOffsetX, 30);
            slotOffsetX -= 60;
            if (slotOffsetX < (240 - slotSpinTarget >> 1) - 16) {
                slotOffsetX = 240 - slotSpinTarget >> 1;
                slotAnimState = 3;
                return;
            }
            break;
        case 1:
            drawSlotReel(g, 240 - slotSpinTarget >> 1, 30);
            return;
        case 2:
            // Slide out at 60 pixels per frame; past x 240 gameplay resumes.
            drawSlotReel(g, slotOffsetX, 30);
            slotOffsetX += 60;
            if (slotOffsetX > 240) {
                engine.clearKey();
                scene = 5;
            }
            break;
        case 3:
            // Settle: one frame drawn 8 pixels left of its resting place, then state 1 draws it
            // centred.
            slotOffsetX -= 8;
            drawSlotReel(g, slotOffsetX, 30);
            slotAnimState = 1;
            engine.clearKey();
            return;
        default:
            break;
        }
    }

    private void drawSlotReel(Graphics g, int x, int y) {
        // Left cap (frame 12), then for each entry a cell (13), its label (i + 6) centred over the
        // icon (i) with its bottom 12 pixels below y, then the right cap. The highlighted label
        // lifts 12 pixels for three of every six frames while selecting.
        TileSet ts = animImages;
        ts.draw(g, x, y, 12);
        for (int i = 0; i <= 5; i++) {
            ts.draw(g, x + i * ts.getOffsetX(13) + ts.getOffsetX(12), y, 13);
            int bounceY;
            if (slotSelected == i && slotAnimState == 1) {
                slotSpinTimer = (slotSpinTimer + 1) % 6;
                if (slotSpinTimer >= 3) {
                    bounceY = y + 12 - ts.getOffsetY(i + 6) - 12;
                } else {
                    bounceY = y + 12 - ts.getOffsetY(i + 6);
                }
            } else {
                bounceY = y + 12 - ts.getOffsetY(i + 6);
            }
            ts.draw(g, x + i * ts.getOffsetX(13) + ts.getOffsetX(12) + 6 + ts.getOffsetX(i) / 2 - ts.getOffsetX(i + 6) / 2, bounceY, i + 6);
            ts.draw(g, x + i * ts.getOffsetX(13) + ts.getOffsetX(12) + 6, y + 6, i);
        }
        ts.draw(g, x + 6 * ts.getOffsetX(13) + ts.getOffsetX(12) * 2, y, -2147483636);
    }

    public final void drawPanelBorderBox(Graphics g, int x, int y, int w, int h) {
        // The fill runs from y with a height of 320 whatever h is; only the border uses h.
        ScreenEffects.fillColorRect(g, x, y, w, 320, 7588599);
        drawPanelBorder(g, x, y, w, h);
        hudImages.draw(g, 237 - hudImages.getOffsetX(23), 319 - hudImages.getOffsetY(23), 23);
    }

    public final void drawPanelBorder(Graphics g, int x, int y, int w, int h) {
        // Edges run between the frame 8 corner images, five nested rectangles follow from inset 1
        // to 5, and the corners are drawn at (x, y), (x + w, y), (x, y + h) and (x + w, y + h)
        // with different frame values.
        g.setClip(0, 0, 240, 320);
        g.setColor(2569529);
        g.fillRect(x + 1, y + 1, w - 3, h - 3);
        g.setColor(1737960);
        g.drawLine(x, y + hudImages.getOffsetY(8), x, y + h - hudImages.getOffsetY(8));
        g.drawLine(x + w - 1, y + hudImages.getOffsetY(8), x + w - 1, y + h - hudImages.getOffsetY(8));
        g.drawLine(x + hudImages.getOffsetX(8), y, x + w - hudImages.getOffsetX(8), y);
        g.drawLine(x + hudImages.getOffsetX(8), y + h - 1, x + w - hudImages.getOffsetX(8), y + h - 1);
        g.setColor(11719419);
        g.drawRect(x + 1, y + 1, w - 3, h - 3);
        g.setColor(13168639);
        g.drawRect(x + 2, y + 2, w - 5, h - 5);
        g.setColor(2080502);
        g.drawRect(x + 3, y + 3, w - 7, h - 7);
        g.setColor(151904);
        g.drawRect(x + 4, y + 4, w - 9, h - 9);
        g.setColor(2634032);
        g.drawRect(x + 5, y + 5, w - 11, h - 11);
        hudImages.draw(g, x, y, 8);
        hudImages.draw(g, x + w, y, -2147483640);
        hudImages.draw(g, x, y + h, 1073741832);
        hudImages.draw(g, x + w, y + h, -1073741816);
    }

    public final void drawInnerPanel(Graphics g, int x, int y, int w, int h) {
        // Smaller variant with frame 28 corners: inner fill inset 3, two lines per edge and a
        // border at inset 2.
        g.setClip(0, 0, 240, 320);
        g.setColor(2569529);
        g.fillRect(x + 3, y + 3, w - 6, h - 6);
        g.setColor(2058941);
        g.drawLine(x, y + hudImages.getOffsetY(28), x, y + h - hudImages.getOffsetY(28));
        g.drawLine(x + w - 1, y + hudImages.getOffsetY(28), x + w - 1, y + h - hudImages.getOffsetY(28));
        g.drawLine(x + hudImages.getOffsetX(28), y, x + w - hudImages.getOffsetX(28), y);
        g.drawLine(x + hudImages.getOffsetX(28), y + h - 1, x + w - hudImages.getOffsetX(28), y + h - 1);
        g.setColor(9829886);
        g.drawLine(x + 1, y + hudImages.getOffsetY(28), x + 1, y + h - hudImages.getOffsetY(28));
        g.drawLine(x + w - 2, y + hudImages.getOffsetY(28), x + w - 2, y + h - hudImages.getOffsetY(28));
        g.drawLine(x + hudImages.getOffsetX(28), y + 1, x + w - hudImages.getOffsetX(28), y + 1);
        g.drawLine(x + hudImages.getOffsetX(28), y + h - 2, x + w - hudImages.getOffsetX(28), y + h - 2);
        g.setColor(549758);
        g.drawRect(x + 2, y + 2, w - 5, h - 5);
        hudImages.draw(g, x, y, 28);
        hudImages.draw(g, x + w, y, -2147483620);
        hudImages.draw(g, x, y + h, 1073741852);
        hudImages.draw(g, x + w, y + h, -1073741796);
    }

    /**
     * 0 opens the map (scene 24) with shopMode 1, 1 the status screen (21) with shopMode 2 and
     * shopParam; any other value keeps the scene but still sets timer 15, step 1 and shopOpen.
     */
    public final void setShopMode(int i, int param) {
        switch (i) {
        case 0:
            scene = 24;
            shopMode = 1;
            break;
        case 1:
            scene = 21;
            this.shopParam = param;
            shopMode = 2;
            break;
        default:
            break;
        }
        shopTimer = 15;
        shopOpen = true;
        shopStep = 1;
    }

    /**
     * Opens the panel screen (19) for world's tutorial; finishDialog ends it and returns to
     * gameplay.
     */
    public final void startDialog(boolean j, int f) {
        shopOpen = true;
        scene = 19;
        this.world.beginTutorial(j, f);
    }

    public final void finishDialog() {
        this.world.endTutorial();
        scene = 5;
    }

    // Paged NPC text
    private void drawNpcText(Graphics g) {
        // NPC page (scene 34) over a bordered panel. Keys 2, 8, 4096 and 16384 page forward until
        // the end, keys 1, 4, 2048 and 512 page back, and keyCancel returns to the ring menu;
        // other keys are left uncleared.
        pageBlinkCounter++;
        drawPanelBorderBox(g, 0, 0, 240, 295);
        g.setClip(0, 0, 240, 320);
        g.setColor(16777215);
        if (textPageLines[0] > textPageLines[1]) {
            tinyStringBuffer.delete(0, tinyStringBuffer.length());
            int page = textScrollOffset / textPageLines[1] + 1;
            int pages = 1 + (textPageLines[0] - 1) / textPageLines[1];
            tinyStringBuffer.append(page).append("/").append(pages);
            // The shift is 5 from the counter's reset at 12 through 5 and 0 from 6 through 11, so
            // the arrows move out and in every six frames.
            if (pageBlinkCounter == 6) {
                pageArrowShift = 0;
            } else if (pageBlinkCounter == 12) {
                pageArrowShift = 5;
                pageBlinkCounter = 0;
            }
            // '<' appears only when an earlier page exists and '>' only when a later one does.
            if (page != 1) {
                g.drawString("<", 100 - pageArrowShift, 270, 17);
            }
            if (page != pages) {
                g.drawString(">", 140 + pageArrowShift, 270, 17);
            }
            g.drawString(tinyStringBuffer.toString(), 120, 270, 17);
        }
        g.setColor(SkillComboScreen.textColor);
        boolean atEnd = ScreenEffects.drawLines(g, textFileContent, textScrollOffset, textPageLines[1],
                textPageLines[2], 10, textPageLines[4], 0);
        int key;
        if ((key = engine.getKeyState()) != 2 && key != 8 && key != 4096 && key != 16384) {
            if (key != 1 && key != 4 && key != 2048 && key != 512) {
                if (key == 131072) {
                    textScrollOffset = 0;
                    scheduleSlotSpin();
                    tinyStringBuffer.delete(0, tinyStringBuffer.length());
                    textFileContent = null;
                    engine.clearKeys();
                    engine.clearKey();
                }
                return;
            }
            if (textScrollOffset > 0) {
                textScrollOffset -= textPageLines[1];
            }
            engine.clearKeys();
            return;
        }
        if (!atEnd) {
            textScrollOffset += textPageLines[1];
        }
        engine.clearKeys();
    }

    public final void resetScene() {
        openSaveConfirm();
    }

    public final void onScriptFinished() {
        world.hideMessage();
    }

    public final void finishLevel() {
        lastLevelIndex = levelIndex;
    }

    public final void advanceLevel() {
        openLevelSelect();
    }

    public final void openSaveConfirm() {
        // messageTimer 0 stops any banner; back in gameplay drawMessageQueue then discards pending
        // messages.
        scene = 35;
        messageTimer = 0;
        world.showMessage(0, "\u662f\u5426\u4fdd\u5b58\u6e38\u620f\uff1f", 200);
        saveStep = 0;
    }

    // Save dialog: ask, show "saving" for one frame, then save
    private void drawSaveConfirm(Graphics g) {
        // Step 0 waits: any key other than 16, keyOk or keyCancel keeps the prompt. Confirming
        // swaps in the second message without drawing it; step 1 draws it over the game for one
        // frame, so it is on screen before step 2 does the save.
        switch (saveStep) {
        case 0: {
            int key;
            if ((key = getEngine().getKeyState()) != 16 && key != 65536) {
                if (key == 131072) {
                    world.hideMessage();
                    scene = 5;
                    engine.clearKey();
                    return;
                }
                world.drawMessage(g, true);
                return;
            }
            saveStep++;
            world.hideMessage();
            world.showMessage(0, "\u4fdd\u5b58\u4e2d......", 200);
            return;
        }
        case 1:
            player.renderBackground(g);
            player.renderSprites(g);
            drawScene(g);
            world.drawMessage(g, false);
            saveStep++;
            return;
        case 2:
            // Saves through the world's stage; the success banner is queued only when no banner is
            // running.
            if (player.getStage().saveEverything() && messageTimer <= 0) {
                showMessage("\u4fdd\u5b58\u6210\u529f", 0);
            }
            scene = 5;
            world.hideMessage();
            engine.clearKey();
            break;
        default:
            break;
        }
    }

    public final void openBuyConfirm(int type) {
        // type 0 asks for five keys and 1 for three; keyDone is cleared so callers can wait for
        // the outcome.
        scene = 36;
        keyDone = 0;
        switch (type) {
        case 0:
            messageTimer = 0;
            world.showMessage(0, "\u662f\u5426\u6d88\u80175\u628a\u94a5\u5319\u6253\u5f00\u9ad8\u7ea7\u7bb1\u5b50\uff1f", 200);
            break;
        case 1:
            messageTimer = 0;
            world.showMessage(0, "\u662f\u5426\u6d88\u80173\u628a\u94a5\u5319\u6253\u5f00\u666e\u901a\u7bb1\u5b50\uff1f", 200);
            break;
        default:
            break;
        }
        this.buyType = type;
    }

    // Opening a chest costs keys (item 43)
    public final void drawBuyConfirm(Graphics g) {
        // On keyCancel keyResult becomes 0 and keyDone 1. On confirm with enough keys (item 43)
        // they are spent and keyResult becomes 1 with keyDone left at 0; with too few, a notice is
        // queued if no banner runs and keyDone becomes 1. Every outcome returns to gameplay.
        world.drawMessage(g, true);
        int key;
        if ((key = getEngine().getKeyState()) != 16 && key != 65536) {
            if (key == 131072) {
                this.world.hideMessage();
                scene = 5;
                keyResult = 0;
                keyDone = 1;
                engine.clearKey();
            }
            return;
        }

        if (buyType == 0) {
            if (this.world.countItem(43) >= 5) {
                keyResult = 1;
                this.world.spendItem(43, 5);
            } else {
                if (messageTimer <= 0) {
                    showMessage("\u60a8\u7684\u94a5\u5319\u4e0d\u8db3", 0);
                }
                keyDone = 1;
            }
        } else if (buyType == 1) {
            if (this.world.countItem(43) >= 3) {
                keyResult = 1;
                this.world.spendItem(43, 3);
            } else {
                if (messageTimer <= 0) {
                    showMessage("\u60a8\u7684\u94a5\u5319\u4e0d\u8db3", 0);
                }
                keyDone = 1;
            }
        }
        scene = 5;
        this.world.hideMessage();
        engine.clearKey();
    }

    public final void drawDialogBox(Graphics g) {
        world.drawMessage(g, true);
    }

    // Handles the "return to main menu?" dialog
    public final void stopSaveDialog() {
        // keyOk leaves for the main menu, stopping music, reloading the menu images and resyncing
        // labels; keyCancel returns to the pause menu. exitStep goes back to 0 either way so the
        // prompt text is set again next time.
        int key;
        if ((key = getEngine().getKeyState()) == 65536) {
            scene = 2;
            setOpen(false);
            mainMenuIndex = 0;
            exitStep = 0;
            this.world.hideMessage();
            loadImages();
            this.player.syncLabels();
            engine.clearKey();
            return;
        }

        if (key == 131072) {
            this.world.hideMessage();
            scene = 3;
            exitStep = 0;
            engine.clearKey();
        }
    }

    private void resetGameData() {
        // Defaults for a new game: level 0, empty boards, stats 6, 25, 10 and 1, the starting
        // skills and no coins, points or experience.
        ComboFighter.setLevel(0);
        world.clearBoards();
        world.vitality = 6;
        world.strength = 25;
        world.spirit = 10;
        world.agility = 1;
        equippedSkills = new int[]{4, 1, 13, -1};
        statPoints = 0;
        coinTotal = 0;
        ComboFighter.loaded = false;
        skillPoints = 0;
        ComboFighter.experience = 0;
    }

    /**
     * flag true turns sound on and stores that in header byte 22. While sound is on and scene is
     * 5, the volume is set from the current step and music i plays with argument j; with i -1
     * nothing plays and instead both steps become 3 and musicId 0.
     */
    public final void setPaused(int i, int j, boolean flag) {
        if (flag) {
            recordStore.writeHeader(22, 1, 1);
            soundEnabled = true;
        }
        if (soundEnabled && scene == 5) {
            soundController.setVolume(handleCollectible * 20);
            if (i != -1) {
                soundController.play(i, j);
                return;
            }
            handleCollectible = 3;
            savedVolume = 3;
            musicId = 0;
        }
    }

    /**
     * Stops the controller when sound is on. open true also turns sound off, with both steps 0 and
     * header byte 22 set to -1; open false only stops playback.
     */
    public final void setOpen(boolean open) {
        if (soundEnabled) {
            soundController.stop();
            if (open) {
                handleCollectible = 0;
                savedVolume = 0;
            }
        }
        if (open) {
            recordStore.writeHeader(22, 1, -1);
            soundEnabled = false;
        }
    }

    // Resets all game data for a new game
    private void saveAllGame() {
        // Resets saveData, the game fields and the starting skills, runs world.initDefaults as
        // well when hasKeyFlagA is 1, then resets the data in recordStore.
        saveData.resetAllState();
        resetGameData();
        this.world.initSkillsA();

        if (hasKeyFlagA == 1) {
            this.world.initDefaults();
        }
        recordStore.resetData();
    }

    private void drawExitPromo(Graphics g) {
        // Shown after exit is confirmed (scene 41): the promo image centred vertically, three
        // lines and soft keys. Key 16 or keyOk opens the launcher, and if that throws the MIDlet
        // ends; keyCancel ends the MIDlet.
        ScreenEffects.fillColorRect(g, 0, 0, 240, 320, 0);
        g.drawImage(promoImage, 120, (320 - promoImage.getHeight()) / 2, 17);
        ScreenEffects.drawOutlinedString(g, "\u66f4\u591a\u7cbe\u5f69\u6e38\u620f", 120,
                160 - GameCanvas.fontHeight, 0, 16777215, 17);
        ScreenEffects.drawOutlinedString(g, "\u5c3d\u5728\u6e38\u620f\u9891\u9053", 120,
                160, 0, 16777215, 17);
        ScreenEffects.drawOutlinedString(g, "wap.portal.example", 120,
                160 + GameCanvas.fontHeight, 0, 16777215, 17);
        drawSoftKeys(g, "\u786e\u8ba4", "\u9000\u51fa");

        int key;
        switch (key = engine.getKeyState()) {
        case 16:
        case 65536:
            try {
                new UrlLauncher(getEngine().midlet, true);
                engine.clearKeys();
                engine.clearKey();
                return;
            } catch (Exception e) {
                ((MIDlet) engine.midlet).notifyDestroyed();
                return;
            }
        case 131072:
            ((MIDlet) engine.midlet).notifyDestroyed();
            engine.clearKeys();
            engine.clearKey();
            break;
        default:
            break;
        }
    }

    private void drawExitConfirm(Graphics g) {
        // Exit prompt (scene 39): yes saves, stops sound, loads the promo image and moves to scene
        // 41; no returns to the pause menu when returnScene is 3, otherwise to the main menu.
        ScreenEffects.fillColorRect(g, 0, 0, 240, 320, 0);
        ScreenEffects.drawOutlinedString(g, "\u786e\u8ba4\u9000\u51fa", 120, 160, 2515967, 11337212, 17);
        drawSoftKeys(g, "\u662f", "\u5426");

        int key;
        switch (key = engine.getKeyState()) {
        case 16:
        case 65536:
            recordStore.save();
            setOpen(false);
            promoImage = ResourceReader.loadImage("/res/logoPng.bin", 14);
            scene = 41;
            engine.clearKeys();
            engine.clearKey();
            return;
        case 131072:
            if (returnScene == 3) {
                scene = 3;
            } else {
                scene = 2;
            }
            engine.clearKeys();
            engine.clearKey();
            break;
        default:
            break;
        }
    }
}
