/*
 * Runs the game's front end on a 240x320 screen: a timed logo sequence, a background load, a sound
 * prompt, a scripted intro animation, the main menu with its dialogs, paged help and story text, a
 * credits reveal and a numeric settings editor. render is called once per frame and dispatches on
 * sceneState. Most screens draw, read canvas key state and change sceneState in the same call, so
 * a new screen starts on the next frame. The intro is a chain of step counters (show, step,
 * animState, slideStep, mark) that each advance one step per call and start the next stage,
 * sharing the countdown field and the someSprites array. Image loading runs on a separate thread,
 * which sets sceneState when it finishes.
 */
package com.obvilio.game;

import com.obvilio.engine.Animation;
import com.obvilio.engine.FrameSprite;
import com.obvilio.util.GameUiUtil;
import com.obvilio.util.ResourceUtil;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds all menu and intro state for one GameCanvas; several fields, such as countdown, leaveState
 * and someSprites, are reused by more than one screen.
 */
public class GameMenuScreen {  
  
    /**
     * Selected row in menuLabels, kept in 0..menuLabels.length-1 by wrapping in StartMenu_f and
     * reset to 0 when images finish loading.
     */
    private int menuIndex;  
  
    /**
     * Blink counter cycling 0..9; StartMenu_f and drawContinuePrompt both use it, so its phase
     * carries over between those screens.
     */
    private int leaveState;  
  
    /**
     * Step of drawLogos: 0 loads the images, 1 to 3 each show a logo for just over 1700 ms, 4
     * hands off to loading.
     */
    private int logoStage;  
  
    /**
     * Screen chosen by render each frame; values with no case (3, 9, 12, 13, negatives and
     * anything above 21) draw nothing.
     */
    private int sceneState;  
  
    /**
     * Screen the page screens return to on select; selectMenuItem sets it to 2, the main menu.
     */
    public int nextState;  
  
    private GameCanvas canvas;  
  
    /**
     * Strings looked up by index: 0 is the question in sound_stage_2, 3 and 4 are the two corner
     * labels, 5 the clear-save question and 6 the loading caption.
     */
    private static final String dialogTexts[] = { "\u662F\u5426\u5F00\u542F\u58F0\u97F3\uFF1F", "\u52A0\u8F7D\u6570\u636E\u4E2D", "\u6E38\u620F\u7ED3\u675F", "\u662F", "\u5426", "\u662F\u5426\u6E05\u9664\u8BB0\u5F55", "\u8BFB\u53D6\u6570\u636E\u4E2D" };  
  
    /**
     * Main menu labels; an entry's index is the item number passed to selectMenuItem, and entry 2
     * gets one of two suffixes in StartMenu_f.
     */
    private static final String menuLabels[] = { "\u65B0\u7684\u6E38\u620F", "\u8BFB\u53D6\u8FDB\u5EA6", "\u58F0\u97F3", "\u5E2E\u52A9", "\u5173\u4E8E", "\u9000\u51FA" };  
  
    private long currentTime;  
  
    private long startTime;  
  
    /**
     * Static, so shared across instances; each slot is set to null once its logo stage ends, so
     * the image can be collected.
     */
    private static Image logoImage[] = new Image[4];  
  
    public boolean isLoading = false;  
  
    /**
     * Filled by ResourceUtil.readHeader for the current page text: index 0 is compared with index
     * 1, index 1 is the scroll step per page, and 3 and 4 are passed to drawMultilineText.
     */
    private static int pageInfo[] = new int[5];  
  
    private int scrollOffset;  
  
    private String pageText;  
  
    /**
     * Loading bar length in pixels, clamped to 220 when drawn and raised by 44 after each frame.
     */
    public int progress;  
  
    /**
     * The fields from clearX to bandStage describe the epilogue band being revealed; setBand
     * writes most of them and sceneAct reads them each frame.
     */
    private int clearX;  
  
    private int bandY;  
  
    private int bandGap;  
  
    private int slotSize;  
  
    private int spriteHalfWidth;  
  
    private int clearWidth;  
  
    private int lineX;  
  
    private int lineWidth;  
  
    private int spriteX;  
  
    /**
     * Frame countdown shared by sceneAct, updateCharacters and updateLeaving; a phase that waits
     * on it reloads it first and assumes no other phase is counting it down at the same time.
     */
    private int countdown;  
  
    private int spriteId;  
  
    private int bandStage;  
  
    /**
     * Phase of sceneAct: 0 black hold, 1 band reveal, 2 fade, 3 character scene, which has no
     * case, so only show_menu runs.
     */
    private int show;  
  
    /**
     * Eleven images from /res/image.bin, indexed directly by the draw code; filled on the loader
     * thread before sceneState becomes 14.
     */
    private Image images[];  
  
    /**
     * True from startEpilogue until the fade ends; while set, sceneAct draws the buffered region,
     * and the end of the fade starts the characters.
     */
    private boolean hasExtension;  
  
    /**
     * Top-left positions of the three characters drawn by drawCharacters: A uses images[4], B
     * images[6] and C images[8].
     */
    private int posXA;  
  
    private int posYA;  
  
    private int posXB;  
  
    private int posYB;  
  
    private int posXC;  
  
    private int posYC;  
  
    private boolean showSprite;  
  
    /**
     * Set by addChild; drawCharacters draws and steps the three characters only while this is
     * true.
     */
    private boolean showChildren;  
  
    /**
     * Step of updateCharacters, advanced once per frame except where a case waits on countdown.
     */
    private int step;  
  
    /**
     * Position and drawRegion transform of images[9], written only through setLeavePose.
     */
    private int leaveX;  
  
    private int leaveY;  
  
    private int leaveIndex;  
  
    private boolean isLeaving;  
  
    /**
     * Step of updateLeaving; the script ends at 16, where no case matches.
     */
    private int animState;  
  
    private boolean slide;  
  
    private int slideStep;  
  
    private int slideX;  
  
    private int slideY;  
  
    private boolean effect;  
  
    /**
     * Step of updateEffect, running from 0 to 6.
     */
    private int mark;  
  
    private int effectX;  
  
    private int effectY;  
  
    private boolean burstActive;  
  
    private boolean isEnd;  
  
    /**
     * Five sprites sharing animation 70: 0 and 1 are looping figures, 2 is the burst and 3 and 4
     * are the pair started by startPair.
     */
    private Sprite someSprites[] = new Sprite[5];  
  
    /**
     * Remaining shake frames; its parity picks the sign of shakeOffset.
     */
    private int shakeDelay;  
  
    /**
     * Current shake amplitude, reduced by one on each shaken frame and not below 0.
     */
    private int shakeY;  
  
    /**
     * Added to both x and y of most show_menu layers, so the whole scene moves diagonally.
     */
    private int shakeOffset;  
  
    /**
     * Right-hand credits column, one entry per line, revealed after all of epilogueTextA.
     */
    private String epilogueTextB[] = { "\u6C38", "\u767B", "\u6781", "\u4E50", "\u4E16", "\u754C", ".", ".", ".\uFF1F" };  
  
    /**
     * Left-hand credits column, anchored at its left edge and revealed first.
     */
    private String epilogueTextA[] = { "\u518D", "\u5706", "\u897F", "\u53BB", "\u4E4B", "\u68A6", ".", ".", ".\uFF01" };  
  
    private int textStartAX;  
  
    private int textStartAY;  
  
    private int textStartBX;  
  
    private int textStartBY;  
  
    /**
     * Frames since the credits scene started; an entry shows once this passes three times its
     * place in the combined sequence.
     */
    private int posStep;  
  
    /**
     * The credits scene returns to the menu when posStep passes this value plus 10.
     */
    private int revealLimit;  
  
    /**
     * Row labels of the settings editor; setting needs at least this many entries, since
     * render_setting reads setting[i] for each row.
     */
    private static String settingTexts[] = { "\u602A\u7269\u89E6\u53D1\u6218\u6597", "\u573A\u666F\u5207\u6362", "\u573A\u666F\u4E2D\u7684\u4E3B\u89D2\u63A7\u5236", "\u6218\u6597\u4E2D\u4E3B\u89D2\u63A7\u5236", "\u5267\u60C5\u4E4B\u4FEE\u6539", "\u4E3B\u89D2\u7B49\u7EA7", "\u4E3B\u89D2\u7ECF\u9A8C", "\u4EBA\u6C11\u5E01" };  
  
    /**
     * Static and never allocated in this class, so it must be set before state 20 is shown.
     */
    public static int setting[];  
  
    /**
     * Cleared when the settings are confirmed with every value zero; read through
     * isSettingsActive.
     */
    public static boolean settingsActive;  
  
    /**
     * Set together with the clearing of settingsActive when all settings are zero.
     */
    public static boolean settingsCleared;  
  
    /**
     * Selected settings row, wrapping to 0 after the last row.
     */
    private int cur;  
  
    /**
     * Digit-entry mode for the selected row: 1 means the next digit replaces the value, 0 means
     * the digit is appended.
     */
    private int curLen;  
  
    private int startX;  
  
    private int startY;  
  
    /**
     * Starts at the logo sequence; the other state is set up by each screen as it is entered.
     */
    public GameMenuScreen(GameCanvas gamecanvas) {  
        canvas = gamecanvas;  
        logoStage = 0;  
        sceneState = 0;  
    }  
  
    /**
     * Each handler both draws and updates its own state, so a change of sceneState takes effect on
     * the next call; states 4 and 6 share the level loading screen.
     */
    public final void render(Graphics g) {  
        switch (sceneState) {  
        case 0:  
            drawLogos(g);  
            break;  
  
        case 1:  
            loading_stage(g);  
            break;  
  
        case 2:  
            StartMenu_f(g);  
            break;  
  
        case 4:  
        case 6:  
            start_loading(g);  
            break;  
  
        case 5:  
            drawClearSavePrompt(g);  
            break;  
  
        case 7:  
            enterGame(g);  
            break;  
  
        case 8:  
            startCreditsScene(g);  
            break;  
  
        case 10:  
            help_stage_2(g);  
            break;  
  
        case 11:  
            help_stage(g);  
            break;  
  
        case 14:  
            sound_stage_2(g);  
            break;  
  
        case 15:  
            sceneAct(g);  
            break;  
  
        case 16:  
            Ending(g);  
            break;  
  
        case 17:  
            drawExitPrompt(g);  
            break;  
  
        case 18:  
            drawContinuePrompt(g);  
            break;  
  
        case 19:  
            drawTitleWithoutPrompt(g);  
            break;  
  
        case 20:  
            render_setting(g);  
            break;  
  
        case 21:  
            drawNoSaveNotice(g);  
            break;  
  
        default:  
            break;  
        }  
    }  
  
    /**
     * Enters the intro animation after the sound prompt; resetAct gives it a fresh countdown and
     * new sprites.
     */
    private final void goto_play() {  
        sceneState = 15;  
        resetAct();  
    }  
  
    /**
     * Returns to the main menu without resetting menuIndex, so the previous selection stays
     * highlighted.
     */
    private final void create_menu() {  
        sceneState = 2;  
    }  
  
    /**
     * Reads the key first, draws the animated scene with the selected label in a 42-pixel strip
     * from y 263, then acts on the key. Codes 1 and 3 move up and 5 and 7 move down, wrapping at
     * either end, so a code 1 at menuIndex 0 gives 5. Codes 4 and 65536 select.
     */
    private void StartMenu_f(Graphics g) {  
        int res = canvas.getKeyAction();  
        drawBackground(g);  
        show_menu(g);  
        String s = menuLabels[menuIndex];  
        // The suffix depends on GameUiUtil.isEnabled(), so the label shows the current toggle
        // state.
        if (menuIndex == 2) {  
            s = (new StringBuffer()).append(s).append(  
                    GameUiUtil.isEnabled() ? " \u5F00" : " \u5173")  
                    .toString();  
        }  
        int by = 278;  
        int lx = 50;  
        int rx = 170;  
        // Centres one text line vertically in the 42-pixel strip: with a lineHeight of 16 the top
        // is 263 + 13 = 276.
        GameUiUtil.drawOutlinedString(g, s, 110, 263 + (42 - GameUiUtil.lineHeight) / 2, 0x10 | 1, 10053171, 16777113);  
  
        // The post-increment sees 0 to 9; on 7, 8 and 9 the arrows sit at x 50 and 170, on the
        // other seven values 2 pixels further out, so they pulse.
        if (leaveState++ % 10 > 6) {  
            GameUiUtil.frameSprite.draw(g, lx, by, 43);  
            GameUiUtil.frameSprite.draw(g, rx, by, -2147483605);  
        } else {  
            GameUiUtil.frameSprite.draw(g, lx - 2, by, 43);  
            GameUiUtil.frameSprite.draw(g, rx + 2, by, -2147483605);  
        }  
        // Keeps the counter in 0..9 after the increment above.
        if (leaveState >= 10)  
            leaveState = 0;  
        int maxIndex = menuLabels.length;  
        // The key is already held in res, so clearing here only stops it from being seen again on
        // the next frame.
        canvas.clearKeyAction();  
        switch (res) {  
        case 1:  
        case 3:  
            menuIndex--;  
            if (menuIndex < 0)  
                menuIndex = maxIndex - 1;  
            break;  
  
        case 4:  
        case 65536:  
            selectMenuItem(menuIndex);  
            break;  
  
        case 5:  
        case 7:  
            menuIndex++;  
            if (menuIndex >= maxIndex)  
                menuIndex = 0;  
            break;  
  
        default:  
            break;  
        }  
    }  
  
    /**
     * Starts a fresh game: wipes the stored save and the in-memory save data, switches to the
     * level loading screen and creates a new GameClock at time 0, 0. The settings editor uses it
     * too.
     */
    private final void startGame() {  
        GameUiUtil.clearSave();  
        GameUiUtil.resetSaveData();  
        startLoadingLevel();  
        GameCanvas.clock = new GameClock(canvas);  
        GameCanvas.clock.setTime(0, 0);  
    }  
  
    /**
     * New game asks for confirmation (state 5) only when a save exists; load falls back to the
     * no-save notice (state 21) when none does. Help and story set nextState to 2, so their page
     * screens return to the menu.
     */
    private final void selectMenuItem(int item) {  
        switch (item) {  
        case 0:  
            if (GameUiUtil.hasSave()) {  
                sceneState = 5;  
                break;  
            }  
            newGame();  
            break;  
  
        case 1:  
            if (!GameUiUtil.hasSave()) {  
                sceneState = 21;  
                break;  
            }  
            GameUiUtil.loadGame();  
            startLoadingLevel();  
            isLoading = true;  
            break;  
  
        case 2:  
            // Toggles in place; the menu label picks up the new state on the next frame.
            GameUiUtil.toggleEnabled();  
            break;  
  
        case 3:  
            nextState = 2;  
            canvas.handleMenuAction(10);  
            loadHelpText();  
            break;  
  
        case 4:  
            canvas.handleMenuAction(11);  
            loadStoryText();  
            nextState = 2;  
            break;  
  
        case 5:  
            sceneState = 17;  
            break;  
  
        default:  
            break;  
        }  
    }  
  
    /**
     * Shows the notice inside a double border; the single label goes to the bottom-right corner
     * when getDefaultKey() is 0 and to the bottom-left otherwise. Only select leaves, back to the
     * menu.
     */
    public final void drawNoSaveNotice(Graphics g) {  
        drawBackground(g);  
        g.setColor(16442677);  
        g.drawRect(4, 4, 232, 312);  
        g.setColor(14219722);  
        g.drawRect(5, 5, 230, 310);  
        GameUiUtil.drawOutlinedString(g, "\u6682\u65E0\u5B58\u6863", 120, 160, 0x10 | 1, 10053171, 16777113);  
        int cy = 312;  
        int color1 = 0;  
        int color2 = 16771377;  
  
        if (canvas.getDefaultKey() == 0) {  
            GameUiUtil.drawOutlinedString(g, "\u8FD4\u56DE", 230, cy, 8 | 0x20,  
                    color1, color2);  
        } else {  
            GameUiUtil.drawOutlinedString(g, "\u8FD4\u56DE", 10, cy,  
                    4 | 0x20, color1, color2);  
        }  
        if (canvas.isSelectPressed())  
            create_menu();  
    }  
  
    /**
     * Timed by wall-clock time rather than by frames, so each logo stays up for just over 1700 ms
     * at any frame rate. Stage 0 only loads the images and records startTime, drawing nothing on
     * that frame.
     */
    public final void drawLogos(Graphics g) {  
        if (logoStage == 0) {  
            loadLogo();  
            logoStage++;  
            startTime = System.currentTimeMillis();  
            return;  
        }  
        if (logoStage == 1) {  
            g.setClip(0, 0, 240, 320);  
            g.setColor(16777215);  
            g.fillRect(0, 0, 240, 320);  
            // Centred with HCENTER|TOP at (320 - height) / 2; a 100-pixel-high image is drawn from
            // y 110.
            g.drawImage(logoImage[0], 120, (320 - logoImage[0].getHeight()) / 2, 1 | 0x10);  
            currentTime = System.currentTimeMillis();  
            if (currentTime - startTime > 1700L) {  
                logoStage++;  
                startTime = System.currentTimeMillis();  
                logoImage[0] = null;  
            }  
            return;  
        }  
        if (logoStage == 2) {  
            g.setClip(0, 0, 240, 320);  
            g.setColor(16777215);  
            g.fillRect(0, 0, 240, 320);  
            g.drawImage(logoImage[1], 6, 6, 4 | 0x10);  
            g.drawImage(logoImage[2], 120, (320 - logoImage[2].getHeight()) / 2, 1 | 0x10);  
            g.setColor(155, 166, 173);  
            // Caption drawn 2 pixels below the bottom of image 2 in the default font.
            g.drawString("\u65B0\u6D6A\u65E0\u7EBF\u4EE3\u7406\u53D1\u884C", 120,  
                    (320 - logoImage[2].getHeight()) / 2 + logoImage[2].getHeight() + 2, 1 | 0x10);  
            currentTime = System.currentTimeMillis();  
            if (currentTime - startTime > 1700L) {  
                logoStage++;  
                startTime = System.currentTimeMillis();  
                logoImage[1] = null;  
                logoImage[2] = null;  
            }  
            return;  
        }  
        if (logoStage == 3) {  
            g.setClip(0, 0, 240, 320);  
            g.setColor(16777215);  
            g.fillRect(0, 0, 240, 320);  
            // Subtraction binds tighter than the shift, so this is (320 - height) / 2, as in the
            // earlier stages.
            g.drawImage(logoImage[3], 120, 320 - logoImage[3].getHeight() >> 1,  
                    0x10 | 1);  
            currentTime = System.currentTimeMillis();  
            if (currentTime - startTime > 1700L) {  
                logoStage++;  
                logoImage[3] = null;  
            }  
            return;  
        }  
        // Stage 4 does not advance: finishIntro changes sceneState, so render stops calling this
        // method.
        if (logoStage == 4) {  
            GameUiUtil.fillClipRect(g, 0, 0, 240, 320, 0);  
            finishIntro();  
            return;  
        } else {  
            return;  
        }  
    }  
  
    /**
     * Loads entries 0 to 3 of /res/logo.bin into the shared array.
     */
    private final void loadLogo() {  
        for (int i = 0; i < 4; i++) {  
            logoImage[i] = ResourceUtil.loadImageEntry(  
                    "/res/logo.bin", i);  
        }  
  
    }  
  
    /**
     * Runs on the thread started by startLoadingGame; initGame finishes before the images are
     * loaded.
     */
    private void loadGameAndImages() {  
        canvas.initGame();  
        loadImages();  
    }  
  
    /**
     * Sets sceneState to 14 only after all eleven images are in place, so the sound prompt and the
     * animated scene after it never start with images unfilled.
     */
    private final void loadImages() {  
        images = new Image[11];  
        for (int i = 0; i < 11; i++) {  
            images[i] = ResourceUtil.loadImageEntry(  
                    "/res/image.bin", i);  
        }  
  
        menuIndex = 0;  
        sceneState = 14;  
    }  
  
    /**
     * Reads string entry 0 into pageText, refilling pageInfo, and starts at the first page.
     */
    public void loadHelpText() {  
        pageText = ResourceUtil.readHeader(  
                "/res/string.bin", 0, pageInfo);  
        scrollOffset = 0;  
    }  
  
    /**
     * Pages through pageText: code 5 moves forward by pageInfo[1] unless drawMultilineText
     * returned true, code 3 moves back while scrollOffset is above 0, and select returns to
     * nextState. pageInfo[1] must be non-zero because it is a divisor.
     */
    private final void help_stage_2(Graphics g) {  
        drawBackground(g);  
        drawFocusVisible(g);  
        if (pageInfo[0] > pageInfo[1]) {  
            // Page counter: with pageInfo[0] = 25 and pageInfo[1] = 10, the total is 1 + 24 / 10 =
            // 3, and scrollOffset 10 gives page 2.
            int n = (scrollOffset / pageInfo[1]) + 1;  
            int m = 1 + (pageInfo[0] - 1) / pageInfo[1];  
            StringBuffer sb = new StringBuffer();  
            sb.append(n).append("/").append(m);  
            int y = 320 - GameUiUtil.lineHeight * 2 + 6;  
            // The arrow frame starts 9 pixels left of the centred counter text and is 20 pixels
            // wider than that text.
            int px = (240 - g.getFont().stringWidth(sb.toString())) / 2 - 9;  
            int pw = g.getFont().stringWidth(sb.toString()) + 18 + 2;  
            GameUiUtil.drawArrowPair(g, px, y, pw, true);  
            g.setClip(0, 0, 240, 320);  
            g.setColor(0);  
            g.drawString(sb.toString(), 120, 320 - GameUiUtil.lineHeight,  
                    1 | 0x20);  
        }  
        g.setClip(0, 0, 240, 320);  
        g.setColor(0);  
        boolean finishedPs = GameUiUtil.drawMultilineText(g, pageText, scrollOffset,  
                pageInfo[1], 120, pageInfo[3], pageInfo[4], 1 | 0x10);  
        int res = canvas.getKeyAction();  
        switch (res) {  
        case 5:  
            if (!finishedPs) {  
                scrollOffset += pageInfo[1];  
            }  
            canvas.clearKeyAction();  
            break;  
  
        case 3:  
            if (scrollOffset > 0) {  
                scrollOffset -= pageInfo[1];  
            }  
            canvas.clearKeyAction();  
            break;  
  
        default:  
            break;  
        }  
        if (canvas.isSelectPressed()) {  
            sceneState = nextState;  
            // Also restores canvas.sceneId from previousScene before the key is cleared.
            canvas.sceneId = canvas.previousScene;  
            canvas.clearKeyAction();  
        }  
    }  
  
    /**
     * Same as loadHelpText but reads string entry 1.
     */
    public void loadStoryText() {  
        pageText = ResourceUtil.readHeader(  
                "/res/string.bin", 1, pageInfo);  
        scrollOffset = 0;  
    }  
  
    /**
     * Same paging as help_stage_2; the only difference is that the arrow pair is drawn 3 pixels
     * higher.
     */
    private final void help_stage(Graphics g) {  
        drawBackground(g);  
        drawFocusVisible(g);  
        if (pageInfo[0] > pageInfo[1]) {  
            int n = (scrollOffset / pageInfo[1]) + 1;  
            int m = 1 + (pageInfo[0] - 1) / pageInfo[1];  
            StringBuffer sb = new StringBuffer();  
            sb.append(n).append("/").append(m);  
            int y = 320 - GameUiUtil.lineHeight * 2 + 3;  
            int px = (240 - g.getFont().stringWidth(sb.toString())) / 2 - 9;  
            int pw = g.getFont().stringWidth(sb.toString()) + 18 + 2;  
            GameUiUtil.drawArrowPair(g, px, y, pw, true);  
            g.setClip(0, 0, 240, 320);  
            g.setColor(0);  
            g.drawString(sb.toString(), 120, 320 - GameUiUtil.lineHeight,  
                    1 | 0x20);  
        }  
        g.setClip(0, 0, 240, 320);  
        g.setColor(0);  
        boolean finishedPs = GameUiUtil.drawMultilineText(g, pageText, scrollOffset,  
                pageInfo[1], 120, pageInfo[3], pageInfo[4], 1 | 0x10);  
        int res = canvas.getKeyAction();  
        switch (res) {  
        case 5:  
            if (!finishedPs) {  
                scrollOffset += pageInfo[1];  
            }  
            canvas.clearKeyAction();  
            break;  
  
        case 3:  
            if (scrollOffset > 0) {  
                scrollOffset -= pageInfo[1];  
            }  
            canvas.clearKeyAction();  
            break;  
  
        default:  
            break;  
        }  
        if (canvas.isSelectPressed()) {  
            sceneState = nextState;  
            canvas.sceneId = canvas.previousScene;  
            canvas.clearKeyAction();  
        }  
    }  
  
    /**
     * Resets the loading bar so it grows from zero.
     */
    private final void start_loading() {  
        progress = 0;  
    }  
  
    /**
     * Shown while the loader thread runs; the bar grows with the frame count, not with loading
     * progress, so it is full on the sixth frame and then stays full.
     */
    private void loading_stage(Graphics g) {  
        GameUiUtil.fillClipRect(g, 0, 0, 240, 320, 0);  
        g.setColor(16776368);  
        g.drawString(dialogTexts[6], 120, 268, 0x20 | 1);  
        drawLoadingBar(g);  
    }  
  
    /**
     * Clears the bottom 98 pixels (y 222 to 320), draws the hint dialog and lets the canvas
     * advance its loading state on every frame.
     */
    private void start_loading(Graphics g) {  
        int h = 98;  
        GameUiUtil.fillClipRect(g, 0, 320 - h, 240, h, 0);  
        drawLevelHint(g);  
        canvas.updateState();  
    }  
  
    /**
     * Draws three 1-pixel lines from x 11 to 11 + progress at y 272 to 274, the middle one darker;
     * progress is clamped before drawing, so the bar is at most 220 pixels wide.
     */
    private final void drawLoadingBar(Graphics g) {  
        int x = 10;  
        int y = 271;  
        progress = Math.min(220, progress);  
        g.setColor(16776368);  
        g.drawLine(x + 1, y + 1, x + 1 + progress, y + 1);  
        g.drawLine(x + 1, y + 3, x + 1 + progress, y + 3);  
        g.setColor(13452288);  
        g.drawLine(x + 1, y + 2, x + 1 + progress, y + 2);  
        progress += 44;  
    }  
  
    private final void drawLevelHint(Graphics g) {  
        canvas.drawHintDialog(g);  
    }  
  
    /**
     * Draws frames 0 and 1 of tabSprite at x 2, the second directly below the first.
     */
    private final void drawFocusVisible(Graphics g) {  
        g.setClip(0, 0, 240, 320);  
        GameUiUtil.tabSprite.draw(g, 2, 0, 0);  
        GameUiUtil.tabSprite.draw(g, 2, GameUiUtil.tabSprite.getFrameHeight(0), 1);  
    }  
  
    /**
     * Prepares the intro: sceneAct holds a black screen while the countdown of 10 runs down, and
     * all five sprites are recreated.
     */
    private void resetAct() {  
        show = 0;  
        countdown = 10;  
        initSpriteArr();  
    }  
  
    /**
     * Shown after the intro slide settles; the prompt blinks on three frames in ten using
     * leaveState. Only key code 4 starts the closing effect and moves to state 19.
     */
    private final void drawContinuePrompt(Graphics g) {  
        drawBackground(g);  
        show_menu(g);  
        String s = "\u63095\u952E\u7EE7\u7EED";  
        if (leaveState++ % 10 > 6) {  
            GameUiUtil.drawOutlinedString(g, s, 120, 275, 0x10 | 1, 10053171, 16777113);  
        }  
        if (leaveState >= 10)  
            leaveState = 0;  
        int res = canvas.getKeyAction();  
        switch (res) {  
        case 4:  
            startEffect();  
            sceneState = 19;  
            canvas.clearKeyAction();  
            break;  
  
        default:  
            break;  
        }  
    }  
  
    /**
     * State 19 takes no input; the scene keeps animating through show_menu until updateEffect
     * hands control to the canvas.
     */
    private void drawTitleWithoutPrompt(Graphics g) {  
        drawBackground(g);  
        show_menu(g);  
    }  
  
    /**
     * Phase 0 holds black for 12 frames, because the post-decrement test fires only once countdown
     * reaches -1. Phase 1 reveals one band stage per frame, phase 2 fades, and phase 3 leaves the
     * scene to the step counters inside show_menu. updateShake runs last, so a new offset applies
     * from the next frame.
     */
    private final void sceneAct(Graphics g) {  
        drawBackground(g);  
        show_menu(g);  
        // Draws the buffered region over the scene while the epilogue bands are active.
        if (hasExtension)  
            GameUiUtil.drawBufferRegion(g, 0, 240, 0, 0, 240, 320, true);  
        switch (show) {  
        case 0:  
            GameUiUtil.fillClipRect(g, 0, 0, 240, 320, 0);  
            if (countdown-- < 0) {  
                startEpilogue();  
                GameUiUtil.playMusic(0, 1);  
            }  
            break;  
  
        case 1:  
            // Blacks out everything above the current band, draws its border lines, clears the
            // part not yet revealed, then draws the band sprite on top.
            GameUiUtil.fillClipRect(g, 0, 0, 240, bandY, 0);  
            drawBandLines(g, lineX, bandY, lineWidth, slotSize);  
            GameUiUtil.fillClipRect(g, clearX, bandY, clearWidth, slotSize + bandGap, 0);  
            drawBandSprite(g, spriteX, bandY);  
            // setBand gives each stage a delay of 1, so this moves to the next stage on every
            // frame.
            if (--countdown <= 0)  
                openEpilogue();  
            break;  
  
        case 2:  
            // Fades over five frames with alpha levels 40, 30, 20, 10 and 0; when the fade ends
            // with hasExtension set, the characters start and show becomes 3.
            if (countdown-- <= 0) {  
                if (hasExtension) {  
                    addChild();  
                    hasExtension = false;  
                    show = 3;  
                }  
                break;
            } 
            GameUiUtil.setAlphaLevel(16777215, countdown * 10);  
            break;  
  
        default:  
            break;  
        }  
        updateShake();  
    }  
  
    /**
     * Draws the scene back to front and adds shakeOffset to most layers. The characters are drawn
     * before the band that is filled from y 281, so while they sit at y 281 they are covered and
     * appear only as their y drops. Each helper also advances its own animation, so every call
     * moves the scripts forward one step.
     */
    private void show_menu(Graphics g) {  
        GameUiUtil.fillClipRect(g, 0, 0, 240, 320, 0);  
        g.setClip(0, 0, 240, 320);  
        // Background drawn 4 pixels up and left of the origin; images[3] below mirrors this with a
        // BOTTOM|LEFT anchor at y 324.
        g.drawImage(images[0], -4 + shakeOffset, -4 + shakeOffset, 0x10 | 4);  
        drawCharacters(g);  
        g.setClip(0, 0, 240, 320);  
        g.drawImage(images[5], 40 + shakeOffset, 281 + shakeOffset, 0x20 | 4);  
        g.setClip(0, 0, 240, 320);  
        g.setColor(9812570);  
        // A height of 39 reaches the bottom edge from y 281.
        g.fillRect(0, 281 + shakeOffset, 240, 39 + shakeOffset);  
        // TOP|RIGHT anchor at x 244 puts the image's right edge 4 pixels past the screen.
        g.drawImage(images[10], 244 + shakeOffset, 281 + shakeOffset, 0x10 | 8);  
        drawShakeOffset(g);  
        drawBurst(g);  
        g.setClip(0, 0, 240, 320);  
        g.drawImage(images[3], -4 + shakeOffset, 324 + shakeOffset, 0x20 | 4);  
        drawSlide(g);  
        drawEffect(g);  
        drawPair(g);  
    }  
  
    /**
     * Sizes three equal bands from frame 0 of cached sprite 221, with four equal gaps: for a frame
     * height of 60, bandGap is (320 - 180) / 4 = 35 and the rows start at y 225, 130 and 35.
     * Starts on the bottom row and turns on the alpha overlay and buffered drawing.
     */
    private void startEpilogue() {  
        slotSize = com.obvilio.engine.Sprite.getCached(221).getFrameHeight(0);  
        bandGap = (320 - slotSize * 3) / 4;  
        bandStage = 0;  
        setBand(320 - (bandGap + slotSize), 0, 240 - spriteHalfWidth, 240 - spriteHalfWidth, 1,  
                221, 240 - (spriteHalfWidth << 1));  
        show = 1;  
        GameUiUtil.setAlphaLevel(16777215, 50);  
        hasExtension = true;  
    }  
  
    // Sets up the next horizontal band of the epilogue animation
    private void setBand(int y, int clearLeft, int clearW, int lineLeft, int delay,  
            int spriteId, int spriteLeft) {  
        // lineWidth is always 180; spriteHalfWidth is read from sprite 221 whenever spriteId is
        // non-negative, whichever sprite is drawn, and a negative spriteId marks a stage with no
        // sprite.
        bandY = y;  
        clearX = clearLeft;  
        clearWidth = clearW;  
        lineX = lineLeft;  
        lineWidth = 180;  
        countdown = delay;  
        this.spriteId = spriteId;  
        spriteX = spriteLeft;  
        if (spriteId >= 0) {  
            spriteHalfWidth = com.obvilio.engine.Sprite.getCached(221).getFrameWidth(0) / 2;  
        }  
    }  
  
    private final void drawBandLines(Graphics g, int a, int b, int w, int slotWidth) {  
        g.setClip(0, 0, 240, 320);  
        g.setColor(2699335);  
        g.drawLine(a, b + 3, a + w, b + 3);  
        g.drawLine(a, (b + slotWidth) - 3, a + w, (b + slotWidth) - 3);  
        g.setColor(6584431);  
        g.drawLine(a, b + 7, a + w, b + 7);  
        g.drawLine(a, (b + slotWidth) - 7, a + w, (b + slotWidth) - 7);  
    }  
  
    /**
     * Draws nothing for a negative spriteId.
     */
    private final void drawBandSprite(Graphics g, int i, int j) {  
        g.setClip(0, 0, 240, 320);  
        if (spriteId >= 0)  
            com.obvilio.engine.Sprite.getCached(  
                    spriteId).draw(g, i, j, 0);  
    }  
  
    /**
     * Stages 1, 5 and 9 add two to bandStage, so starting from 0 the stages run 0, 1, 3, 4, 5, 7,
     * 8, 9, 11. The row moves from the bottom band (0 and 1) to the middle (3 to 5) and then the
     * top (7 to 9), and stage 11 starts the fade with a countdown of 5.
     */
    private final void openEpilogue() {  
        switch (bandStage) {  
        case 0:  
            setBand(320 - (bandGap + slotSize), 0, 240 - spriteHalfWidth - 80,  
                    240 - spriteHalfWidth - 80, 1, 221, 240 - (spriteHalfWidth << 1) - 80);  
            bandStage++;  
            break;  
  
        case 1:  
            setBand(320 - (bandGap + slotSize), 0, spriteHalfWidth, spriteHalfWidth, 1, 221, 0);  
            bandStage++;  
            bandStage++;  
            break;  
  
        case 2:  
            setBand(320 - (bandGap + slotSize), 0, 0, 0, 1, -1, 0);  
            bandStage++;  
            break;  
  
        case 3:  
            setBand(320 - ((bandGap + slotSize) << 1), spriteHalfWidth, 320 - spriteHalfWidth,  
                    0, 1, 224, 0);  
            bandStage++;  
            break;  
  
        case 4:  
            setBand(320 - ((bandGap + slotSize) << 1), spriteHalfWidth + 80, 240  
                    - spriteHalfWidth - 80, 20 + spriteHalfWidth, 1, 224, 80);  
            bandStage++;  
            break;  
  
        case 5:  
            setBand(320 - ((bandGap + slotSize) << 1), 240 - spriteHalfWidth,  
                    spriteHalfWidth, 240 - spriteHalfWidth - 60, 1, 224, 240 - (spriteHalfWidth << 1));  
            bandStage++;  
            bandStage++;  
            break;  
  
        case 6:  
            setBand(320 - ((bandGap + slotSize) << 1), 0, 0, 0, 1, -1, 0);  
            bandStage++;  
            break;  
  
        case 7:  
            setBand(320 - ((bandGap + slotSize) * 3), 0, 240 - spriteHalfWidth,  
                    240 - spriteHalfWidth, 1, 222, 240 - (spriteHalfWidth << 1));  
            bandStage++;  
            break;  
  
        case 8:  
            setBand(320 - ((bandGap + slotSize) * 3), 0, 240 - spriteHalfWidth - 80,  
                    240 - spriteHalfWidth - 80, 1, 222, 240 - (spriteHalfWidth << 1) - 80);  
            bandStage++;  
            break;  
  
        case 9:  
            setBand(320 - ((bandGap + slotSize) * 3), 0, spriteHalfWidth, spriteHalfWidth, 1,  
                    222, 0);  
            bandStage++;  
            bandStage++;  
            break;  
  
        case 10:  
            setBand(320 - ((bandGap + slotSize) * 3), 0, 0, 240, 1, -1, 0);  
            bandStage++;  
            break;  
  
        case 11:  
            show = 2;  
            countdown = 5;  
            break;  
  
        default:  
            break;  
        }  
    }  
  
    /**
     * Puts the three characters at y 281, hidden under the band, and creates five sprites from
     * animation 70. placeAt takes coordinates scaled by 1024, as playBurst shows, so sprite 0
     * starts at (113, 150) and sprite 1 at (116, 148); sprites 2 to 4 are placed when they are
     * used.
     */
    private void initSpriteArr() {  
        step = 0;  
        posXA = 80;  
        posYA = 281;  
        posXB = 36;  
        posYB = 281;  
        posXC = 105;  
        posYC = 281;  
        Animation.loadAnimation(70, 1);  
        someSprites[0] = Sprite.create(70, Animation.getAnimation(70));  
        someSprites[0].placeAt(115712, 153600, 1);  
        someSprites[0].loop = true;  
        someSprites[1] = Sprite.create(70, Animation.getAnimation(70));  
        someSprites[1].placeAt(118784, 151552, 0);  
        someSprites[1].loop = true;  
        someSprites[2] = Sprite.create(70, Animation.getAnimation(70));  
        someSprites[3] = Sprite.create(70, Animation.getAnimation(70));  
        someSprites[4] = Sprite.create(70, Animation.getAnimation(70));  
    }  
  
    /**
     * Starts the characters after a 5-frame wait that updateCharacters counts down.
     */
    private void addChild() {  
        showChildren = true;  
        countdown = 5;  
    }  
  
    /**
     * Draws B, then C, then A, so A overlaps the other two; the script advances in the same call.
     */
    private void drawCharacters(Graphics g) {  
        if (showChildren) {  
            g.setClip(0, 0, 240, 320);  
            g.drawImage(images[6], posXB + shakeOffset, posYB  
                    + shakeOffset, 0x10 | 4);  
            g.drawImage(images[8], posXC + shakeOffset, posYC  
                    + shakeOffset, 0x10 | 4);  
            g.drawImage(images[4], posXA + shakeOffset, posYA  
                    + shakeOffset, 0x10 | 4);  
            updateCharacters();  
        }  
        if (showSprite)  
            drawMainSprites(g);  
    }  
  
    /**
     * Paints and steps sprites 0 and 1, drawing images[7] at (87, 90) between them: over sprite 0
     * and under sprite 1.
     */
    private void drawMainSprites(Graphics g) {  
        for (int i = 0; i < 2; i++)  
            if (someSprites[i] != null) {  
                someSprites[i].paint(g, 0, 0, 0);  
                someSprites[i].step();  
                if (i == 0) {  
                    g.setClip(0, 0, 240, 320);  
                    g.drawImage(images[7], 87, 90, 0x10 | 4);  
                }  
            }  
  
    }  
  
    /**
     * Updates the pose before drawing, so the first frame already shows the pose set by animState
     * 0.
     */
    private void drawShakeOffset(Graphics g) {  
        if (isLeaving) {  
            updateLeaving();  
            g.setClip(0, 0, 240, 320);  
            g.drawRegion(images[9], 0, 0, images[9].getWidth(),  
                    images[9].getHeight(), leaveIndex, leaveX, leaveY, 0x10 | 4);  
        }  
    }  
  
    /**
     * Maps an image index to the y of the character drawn with that image; other indices are
     * ignored.
     */
    private void setPoseY(int i, int j) {  
        switch (i) {  
        case 4:  
            posYA = j;  
            break;  
  
        case 6:  
            posYB = j;  
            break;  
  
        case 8:  
            posYC = j;  
            break;  
  
        default:  
            break;  
        }  
    }  
  
    private void startLeaving() {  
        animState = 0;  
        isLeaving = true;  
    }  
  
    /**
     * Takes the drawRegion transform from FrameSprite.orientationTable, indexed row first.
     */
    private void setLeavePose(int x, int y, int column, int row) {  
        leaveX = x;  
        leaveY = y;  
        leaveIndex = FrameSprite.orientationTable[row][column];  
    }  
  
    /**
     * Raises the characters one after another: each jumps from near the band to a peak, drops past
     * its rest height and settles; B goes 252, 145, 161, 152, 154. Step 0 jumps straight to 2. B
     * starts after the 5-frame wait from addChild and A after 3 more frames. Step 16 starts sprite
     * 0 and the leaving script, and step 17 waits for sprite 0's last frame with frameIndex 1.
     */
    private void updateCharacters() {  
        switch (step) {  
        case 0:  
            if (--countdown <= 0) {  
                setPoseY(6, 252);  
                step += 2;  
            }  
            break;  
  
        case 2:  
            setPoseY(6, 145);  
            playBurst(50, 260, 3);  
            step++;  
            break;  
  
        case 3:  
            setPoseY(6, 161);  
            step++;  
            break;  
  
        case 4:  
            setPoseY(6, 152);  
            step++;  
            break;  
  
        case 5:  
            setPoseY(6, 154);  
            step++;  
            countdown = 3;  
            break;  
  
        case 6:  
            if (--countdown <= 0) {  
                setPoseY(4, 263);  
                step++;  
            }  
            break;  
  
        case 7:  
            setPoseY(4, 158);  
            step++;  
            break;  
  
        case 8:  
            setPoseY(4, 180);  
            playBurst(100, 260, 3);  
            step++;  
            break;  
  
        case 9:  
            setPoseY(4, 168);  
            step++;  
            break;  
  
        case 10:  
            setPoseY(4, 170);  
            step++;  
            break;  
  
        case 11:  
            if (--countdown <= 0) {  
                setPoseY(8, 252);  
                step++;  
            }  
            break;  
  
        case 12:  
            setPoseY(8, 141);  
            step++;  
            break;  
  
        case 13:  
            setPoseY(8, 153);  
            playBurst(150, 260, -2147483645);  
            step++;  
            break;  
  
        case 14:  
            setPoseY(8, 144);  
            step++;  
            break;  
  
        case 15:  
            setPoseY(8, 146);  
            step++;  
            break;  
  
        case 16:  
            showMainSprite();  
            startLeaving();  
            step++;  
            break;  
  
        case 17:  
            if (someSprites[0].frameIndex == 1 && someSprites[0].frame == someSprites[0].frameCount - 1) {  
                someSprites[0].setState(2);  
                step++;  
            }  
            break;  
  
        default:  
            break;  
        }  
    }  
  
    /**
     * Scripts images[9]: it enters from x -200, crosses to 125 with a shake, steps back, lunges to
     * 130 with a larger shake, then changes transform rows while dropping to y 280 with a burst,
     * and starts the slide 5 frames later. Case 9 fires when countdown drops to 2, which is two
     * frames after case 8 sets it to 4.
     */
    private void updateLeaving() {  
        switch (animState) {  
        case 0:  
            setLeavePose(-200, 260, 0, 0);  
            countdown = 5;  
            animState++;  
            break;  
  
        case 1:  
            if (--countdown <= 0) {  
                setLeavePose(-83, 260, 0, 0);  
                animState++;  
            }  
            break;  
  
        case 2:  
            setLeavePose(-52, 262, 0, 0);  
            animState++;  
            break;  
  
        case 3:  
            setLeavePose(15, 260, 0, 0);  
            animState++;  
            break;  
  
        case 4:  
            setLeavePose(83, 262, 0, 0);  
            animState++;  
            break;  
  
        case 5:  
            setLeavePose(125, 258, 0, 0);  
            startShake(4, 3);  
            countdown = 3;  
            animState++;  
            break;  
  
        case 6:  
            if (--countdown <= 0) {  
                setLeavePose(60, 260, 0, 0);  
                animState++;  
            }  
            break;  
  
        case 7:  
            setLeavePose(40, 262, 0, 0);  
            animState++;  
            countdown = 3;  
            break;  
  
        case 8:  
            if (--countdown <= 0) {  
                setLeavePose(130, 262, 0, 0);  
                startShake(6, 4);  
                animState++;  
                countdown = 4;  
            }  
            break;  
  
        case 9:  
            if (--countdown <= 2) {  
                setLeavePose(140, 200, 0, 3);  
                animState++;  
            }  
            break;  
  
        case 10:  
            setLeavePose(110, 220, 0, 3);  
            animState++;  
            countdown = 1;  
            break;  
  
        case 11:  
            if (--countdown <= 0) {  
                setLeavePose(68, 245, 0, 2);  
                animState++;  
                countdown = 2;  
            }  
            break;  
  
        case 12:  
            if (--countdown <= 0) {  
                setLeavePose(68, 260, 0, 2);  
                animState++;  
            }  
            break;  
  
        case 13:  
            setLeavePose(68, 280, 0, 2);  
            playBurst(100, 285, 3);  
            animState++;  
            break;  
  
        case 14:  
            setLeavePose(68, 275, 0, 2);  
            animState++;  
            countdown = 5;  
            break;  
  
        case 15:  
            if (--countdown <= 0) {  
                startSlide();  
                animState++;  
            }  
            break;  
  
        default:  
            break;  
        }  
    }  
  
    /**
     * Switches sprite 0 to state 1 and makes drawCharacters paint sprites 0 and 1.
     */
    private void showMainSprite() {  
        showSprite = true;  
        someSprites[0].setState(1);  
    }  
  
    /**
     * Starts images[2] at x 0; updateSlide sets its y before the first draw.
     */
    private void startSlide() {  
        slideStep = 0;  
        slide = true;  
        slideX = 0;  
    }  
  
    private void setSlideY(int i) {  
        slideY = i;  
    }  
  
    private void drawSlide(Graphics g) {  
        if (slide) {  
            updateSlide();  
            g.setClip(0, 0, 240, 320);  
            g.drawImage(images[2], slideX, slideY, 0x10 | 4);  
        }  
    }  
  
    /**
     * Drops images[2] in from y -70 and bounces with shrinking swings of 15, -12, 10, -8 and 6 to
     * rest at 2, then switches to the continue prompt; after step 6 the image stays where it is.
     */
    private void updateSlide() {  
        switch (slideStep) {  
        case 0:  
            setSlideY(-70);  
            slideStep++;  
            break;  
  
        case 1:  
            setSlideY(15);  
            slideStep++;  
            break;  
  
        case 2:  
            setSlideY(-12);  
            slideStep++;  
            break;  
  
        case 3:  
            setSlideY(10);  
            slideStep++;  
            break;  
  
        case 4:  
            setSlideY(-8);  
            slideStep++;  
            break;  
  
        case 5:  
            setSlideY(6);  
            slideStep++;  
            break;  
  
        case 6:  
            setSlideY(2);  
            sceneState = 18;  
            slideStep++;  
            break;  
  
        default:  
            break;  
        }  
    }  
  
    /**
     * Draws before updating, so each new y shows one frame later.
     */
    private void drawEffect(Graphics g) {  
        if (effect) {  
            g.setClip(0, 0, 240, 320);  
            g.drawImage(images[1], effectX, effectY, 0x10 | 4);  
            updateEffect();  
        }  
    }  
  
    private void setEffectY(int i) {  
        effectY = i;  
    }  
  
    /**
     * Starts images[1] at (60, 315); updateEffect raises it to 250, starts the pair and settles it
     * at 263.
     */
    private void startEffect() {  
        mark = 0;  
        effect = true;  
        effectX = 60;  
        setEffectY(315);  
    }  
  
    /**
     * Advances one step per frame; step 6 calls canvas.handleMenuAction(2) and does not advance
     * mark.
     */
    private void updateEffect() {  
        switch (mark) {  
        case 0:  
            setEffectY(315);  
            mark++;  
            break;  
  
        case 1:  
            setEffectY(250);  
            mark++;  
            break;  
  
        case 2:  
            setEffectY(250);  
            startPair();  
            mark++;  
            break;  
  
        case 3:  
            setEffectY(270);  
            mark++;  
            break;  
  
        case 4:  
            setEffectY(261);  
            mark++;  
            break;  
  
        case 5:  
            setEffectY(263);  
            mark++;  
            break;  
  
        case 6:  
            canvas.handleMenuAction(2);  
            break;
  
        default:  
            break;  
        }  
    }  
  
    /**
     * Scales pixel coordinates by 1024 (<< 10) for placeAt, passes k as the third argument, and
     * keeps the burst visible until its last frame.
     */
    private void playBurst(int i, int j, int k) {  
        burstActive = true;  
        someSprites[2].placeAt(i << 10, j << 10, k);  
    }  
  
    /**
     * Clears burstActive once the sprite reports lastFrame after stepping, so the last frame is
     * painted once.
     */
    private void drawBurst(Graphics g) {  
        if (burstActive) {  
            someSprites[2].paint(g, 0, 0, 0);  
            someSprites[2].step();  
            if (someSprites[2].lastFrame)  
                burstActive = false;  
        }  
    }  
  
    /**
     * Places sprites 3 and 4 at (75, 300) and (150, 300) in pixels.
     */
    private void startPair() {  
        isEnd = true;  
        someSprites[3].placeAt(76800, 307200, 3);  
        someSprites[4].placeAt(153600, 307200, -2147483645);  
    }  
  
    /**
     * Both sprites are stepped together; sprite 4's last frame alone ends the pair.
     */
    private void drawPair(Graphics g) {  
        if (isEnd) {  
            for (int i = 3; i < 5; i++) {  
                someSprites[i].paint(g, 0, 0, 0);  
                someSprites[i].step();  
            }  
  
            if (someSprites[4].lastFrame)  
                isEnd = false;  
            return;  
        }  
    }  
  
  
    /**
     * Sets the starting amplitude and the number of frames to shake; updateShake applies them.
     */
    public final void startShake(int amplitude, int count) {  
        shakeY = amplitude;  
        shakeDelay = count;  
    }  
  
    /**
     * Flips the offset's sign with the parity of shakeDelay while shrinking the amplitude. For
     * startShake(4, 3): delay 3 gives -4, delay 2 gives +3, delay 1 gives -2, and then 0. A delay
     * of 1073741823 or more becomes -1, which ends the shake at once.
     */
    public final void updateShake() {  
        if (shakeDelay >= 1073741823)  
            shakeDelay = -1;  
        if (shakeDelay > 0) {  
            if ((shakeDelay & 1) == 0)  
                shakeOffset = shakeY;  
            else  
                shakeOffset = -shakeY;  
            if (--shakeY <= 0)  
                shakeY = 0;  
            shakeDelay--;  
        } else {  
            shakeOffset = 0;  
        }  
    }  
  
    /**
     * Two-choice dialog: entries 3 and 4 of dialogTexts swap corners depending on getDefaultKey().
     * isAnyPressed exits the application and is checked before select, which returns to the menu;
     * in both cases the canvas is paused and the key is cleared.
     */
    private void drawExitPrompt(Graphics g) {  
        drawBackground(g);  
        g.setColor(16442677);  
        g.drawRect(4, 4, 232, 312);  
        g.setColor(14219722);  
        g.drawRect(5, 5, 230, 310);  
        GameUiUtil.drawOutlinedString(g, "\u662F\u5426\u9000\u51FA\u6E38\u620F", 120, 160,  
                0x10 | 1, 10053171, 16777113);  
        int cy = 312;  
        int color1 = 0;  
        int color2 = 16771377;  
        String s1, s2;  
        if (canvas.getDefaultKey() == 0) {  
            s1 = dialogTexts[3];  
            s2 = dialogTexts[4];  
        } else {  
            s1 = dialogTexts[4];  
            s2 = dialogTexts[3];  
        }  
        GameUiUtil.drawOutlinedString(g, s1, 10, cy, 4 | 0x20, color1, color2);  
        GameUiUtil.drawOutlinedString(g, s2, 230, cy, 8 | 0x20, color1,  
                color2);  
        boolean isClear = false;  
        if (canvas.isAnyPressed()) {  
            canvas.exitApp();  
            isClear = true;  
        } else if (canvas.isSelectPressed()) {  
            create_menu();  
            isClear = true;  
        }  
        if (isClear) {  
            canvas.setPaused();  
            canvas.clearKeyAction();  
        }  
    }  
  
    /**
     * Reveals one entry every three frames, column A first: A[i] shows once posStep passes 3i and
     * B[i] once it passes 3(i + 9). With nine entries in each column, the last entry appears at
     * posStep 52; a revealLimit of 90 keeps the screen up until posStep passes 100, when it is
     * clamped and the menu returns. Lines are lineHeight + 1 apart.
     */
    private final void startCreditsScene(Graphics g) {  
        g.setClip(0, 0, 240, 320);  
        g.setColor(0);  
        for (int i = 0; i < epilogueTextA.length; i++) {  
            if (posStep > i * 3) {  
                GameUiUtil.drawOutlinedString(g, epilogueTextA[i], textStartAX,  
                        textStartAY + i * (canvas.lineHeight + 1), 0x10 | 4, 16018209, 16771415);  
            }  
        }  
        for (int i = 0; i < epilogueTextB.length; i++) {  
            if (posStep > (i + epilogueTextA.length) * 3) {  
                GameUiUtil.drawOutlinedString(g, epilogueTextB[i], textStartBX,  
                        textStartBY + i * (canvas.lineHeight + 1), 0x10 | 8, 16018209, 16771415);  
            }  
        }  
        posStep++;  
        if (posStep > revealLimit + 10) {  
            posStep = revealLimit + 10;  
            create_menu();  
        }  
        BattleField.needRedraw = false;  
    }  
  
    /**
     * Tints the screen with an alpha overlay, copies it into the buffer and centres the columns
     * vertically: with a lineHeight of 16 they start at (320 - 144) / 2 = 88. setState runs this
     * before state 8 is shown.
     */
    public void prepareCreditsScroll() {  
        GameUiUtil.setAlphaLevel(11936256, 50);  
        GameUiUtil.copyToBuffer(GameCanvas.getGraphics(), 0, 0, 240, 320);  
        textStartAX = 80;  
        textStartAY = (320 - canvas.lineHeight * epilogueTextB.length) / 2;  
        textStartBX = 160;  
        textStartBY = textStartAY;  
        posStep = 0;  
        revealLimit = (epilogueTextB.length + epilogueTextA.length) * 5;  
    }  
  
    /**
     * State 7 switches to the level loading screen on its first frame.
     */
    private void enterGame(Graphics g) {  
        startLoadingLevel();  
    }  
  
    /**
     * Black screen until select returns to the main menu.
     */
    private void Ending(Graphics g) {  
        drawBackground(g);  
        g.setClip(0, 0, 240, 320);  
        if (canvas.isSelectPressed()) {  
            sceneState = 2;  
            canvas.clearKeyAction();  
        }  
    }  
  
    /**
     * First screen after loading: isAnyPressed enables GameUiUtil and select disables it, and both
     * then start the intro through goto_play.
     */
    private void sound_stage_2(Graphics g) {  
        drawBackground(g);  
        g.setColor(16442677);  
        g.drawRect(4, 4, 232, 312);  
        g.setColor(14219722);  
        g.drawRect(5, 5, 230, 310);  
        GameUiUtil.drawOutlinedString(g, dialogTexts[0], 120, 160, 0x10 | 1,  
                10053171, 16777113);  
        int cy = 312;  
        int color1 = 0;  
        int color2 = 16771377;  
        String s1, s2;  
        if (canvas.getDefaultKey() == 0) {  
            s1 = dialogTexts[3];  
            s2 = dialogTexts[4];  
        } else {  
            s1 = dialogTexts[4];  
            s2 = dialogTexts[3];  
        }  
        GameUiUtil.drawOutlinedString(g, s1, 10, cy, 4 | 0x20, color1, color2);  
        GameUiUtil.drawOutlinedString(g, s2, 230, cy, 8 | 0x20, color1,  
                color2);  
        boolean isClear = false;  
        if (canvas.isAnyPressed()) {  
            GameUiUtil.setEnabled(true);  
            isClear = true;  
        } else if (canvas.isSelectPressed()) {  
            GameUiUtil.setEnabled(false);  
            isClear = true;  
        }  
        if (isClear) {  
            canvas.setPaused();  
            canvas.clearKeyAction();  
            goto_play();  
        }  
    }  
  
    /**
     * Shown when a save exists: isAnyPressed runs newGame, which clears the save, and select
     * returns to the menu.
     */
    private final void drawClearSavePrompt(Graphics g) {  
        drawBackground(g);  
        g.setColor(16442677);  
        g.drawRect(4, 4, 232, 312);  
        g.setColor(14219722);  
        g.drawRect(5, 5, 230, 310);  
        GameUiUtil.drawOutlinedString(g, dialogTexts[5], 120, 120, 0x10 | 1, 10053171, 16777113);  
        int cy = 312;  
        int color1 = 0;  
        int color2 = 16771377;  
        String s1, s2;  
        if (canvas.getDefaultKey() == 0) {  
            s1 = dialogTexts[3];  
            s2 = dialogTexts[4];  
        } else {  
            s1 = dialogTexts[4];  
            s2 = dialogTexts[3];  
        }  
        GameUiUtil.drawOutlinedString(g, s1, 10, cy, 4 | 0x20, color1, color2);  
        GameUiUtil.drawOutlinedString(g, s2, 230, cy, 8 | 0x20, color1,  
                color2);  
        if (canvas.isAnyPressed()) {  
            newGame();  
        } else if (canvas.isSelectPressed()) {  
            create_menu();  
        }  
    }  
  
    /**
     * Shows the loading bar and runs initGame and image loading on a new thread; render keeps
     * drawing state 1 until that thread sets sceneState to 14.
     */
    public void startLoadingGame() {  
        sceneState = 1;  
        start_loading();  
        (new Thread() {  
            public void run() {  
                GameMenuScreen.this.loadGameAndImages();  
            }  
        }).start();  
    }  
  
    /**
     * Switches to the level loading screen, prepares its hint and resets the bar.
     */
    public void startLoadingLevel() {  
        sceneState = 4;  
        canvas.initHint();  
        start_loading();  
    }  
  
    public void finishIntro() {  
        startLoadingGame();  
    }  
  
    public void drawBackground(Graphics g) {  
        GameUiUtil.fillClipRect(g, 0, 0, 240, 320, 0);  
    }  
  
    /**
     * State 8 also prepares the credits columns before the switch, so they are ready when render
     * next runs.
     */
    public final void setState(int newState) {  
        switch (newState) {  
        case 8:  
            prepareCreditsScroll();  
            sceneState = newState;  
            break;  
  
        default:  
            sceneState = newState;  
            break;  
        }  
    }  
  
    private void newGame() {  
        startGame();  
    }  
  
    public static boolean isSettingsActive() {  
        return settingsActive;  
    }  
  
    /**
     * The selected row uses the highlight colours, with its value right-aligned at 240 - startX.
     * Code 65536 moves to the next row and resets digit entry; 131072 starts the game, first
     * clearing settingsActive and setting settingsCleared when every value is zero. Any other code
     * is mapped to a digit and typed, and the key is cleared in every branch.
     */
    private void render_setting(Graphics g) {  
        GameUiUtil.fillClipRect(g, 0, 0, 240, 320, 0);  
        for (int i = 0; i < settingTexts.length; i++) {  
            if (cur == i) {  
                GameUiUtil.drawOutlinedString(g, settingTexts[i], startX,  
                        startY + i * GameUiUtil.lineHeight, 0x10 | 4, 10053171, 16777113);  
                GameUiUtil.drawOutlinedString(g, String.valueOf(setting[i]),  
                        240 - startX, startY + i * GameUiUtil.lineHeight, 0x10 | 8,  
                        10053171, 16777113);  
            } else {  
                GameUiUtil.drawOutlinedString(g, settingTexts[i], startX,  
                        startY + i * GameUiUtil.lineHeight, 0x10 | 4, 0, 16777215);  
                GameUiUtil.drawOutlinedString(g, String.valueOf(setting[i]),  
                        240 - startX, startY + i * GameUiUtil.lineHeight, 0x10 | 8, 0,  
                        16777215);  
            }  
        }  
  
        GameUiUtil.drawOutlinedString(g, "\u4E0B\u4E00\u9879", 2, 318, 0x20 | 4,  
                10053171, 16777113);  
        GameUiUtil.drawOutlinedString(g, "\u7EE7\u7EED", 238, 318,  
                0x20 | 8, 10053171, 16777113);  
        int res = canvas.getKeyAction();  
        switch (res) {  
        case 65536:  
            if (++cur > settingTexts.length - 1)  
                cur = 0;  
            curLen = 1;  
            canvas.clearKeyAction();  
            break;  
  
        case 131072:  
            int i1;  
            // Stops at the first non-zero value, so i1 reaches setting.length only when all values
            // are zero.
            for (i1 = 0; i1 < setting.length; i1++)  
                if (setting[i1] != 0)  
                    break;  
  
            if (i1 >= setting.length) {  
                settingsActive = false;  
                settingsCleared = true;  
            }  
            startGame();  
            canvas.clearKeyAction();  
            break;  
  
        default:  
            pressKey(mapKey(res));  
            canvas.clearKeyAction();  
            break;  
        }  
    }  
  
    /**
     * Each row takes at most two digits before starting over: from curLen 1, digit 4 replaces the
     * value with 4 and sets curLen 0, digit 2 then gives 42 and sets curLen 1, and a third digit 5
     * replaces it with 5. Negative input is ignored.
     */
    private void pressKey(int i) {  
        if (i < 0)  
            return;  
        switch (curLen) {  
        case 0:  
            setting[cur] = setting[cur] * 10 + i;  
            break;  
  
        case 1:  
            setting[cur] = i;  
            break;  
  
        default:  
            break;  
        }  
        if (curLen == 0)  
            curLen = 1;  
        else  
            curLen = 0;  
    }  
  
    /**
     * Turns key codes 0 to 8 into digits 1 to 9 and code 32 into 0; any other code gives -1, which
     * pressKey ignores.
     */
    private int mapKey(int i) {  
        switch (i) {  
        case 0:  
            return 1;  
  
        case 1:  
            return 2;  
  
        case 2:  
            return 3;  
  
        case 3:  
            return 4;  
  
        case 4:  
            return 5;  
  
        case 5:  
            return 6;  
  
        case 6:  
            return 7;  
  
        case 7:  
            return 8;  
  
        case 8:  
            return 9;  
  
        case 32:  
            return 0;  
  
        default:  
            return -1;  
        }  
    }  
}
