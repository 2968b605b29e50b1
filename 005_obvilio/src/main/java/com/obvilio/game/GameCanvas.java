/*
 * Runs the game's front end on a full-screen MIDP canvas as a state machine. Each paint call
 * dispatches on screenState to a draw routine, and usually to an input or timer routine as well;
 * those routines move the game on by assigning a new screenState. At startup the screens run in
 * order: splash logos, staged resource loading, sound settings, a press-5 prompt and a short
 * sprite intro, then the main menu. The menus branch to new game, load, save, settings and text
 * pages, and the story scene takes over at state 5. Key presses become bit-valued codes in
 * keyState, which handlers read with pollKey and clear after acting. Progress is packed into a
 * 341-int buffer and a 377-byte record store; volume lives in a separate two-byte store.
 */
package com.obvilio.game;

import com.obvilio.engine.GameMIDlet;
import com.obvilio.engine.Sprite;
import com.obvilio.engine.SpriteGroup;
import com.obvilio.story.StoryDialog;
import com.obvilio.util.ResourceLoader;
import com.obvilio.util.SaveData;
import com.obvilio.util.SoundPlayer;
import com.obvilio.util.UiDraw;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * @Description 游戏画布
 */
public final class GameCanvas extends Canvas
{
    /**
     * These two are not final, yet the static volume-bar position and the instance layout fields
     * below are computed from them when the class loads or the canvas is built, so assigning new
     * values later does not move those positions.
     */
    public static int SCREEN_WIDTH    = 240;   // 240
    public static int SCREEN_HEIGHT   = 320;   // 320

    /**
     * Each menu item is four one-character labels in consecutive slots, so item n occupies indexes
     * 4n to 4n+3 and is drawn as a vertical column; empty strings pad shorter captions. Items
     * start at 0 (new game), 4 (load), 8 (settings), 12 (help) and 16 (about).
     */
    public static final String[] mainMenuLabels = new String[] {
        "新", "的", "游", "戏", "读", "取", "进", "度", "游", "戏",
        "设", "置", "", "帮", "助", "", "", "关", "于", ""
    };
    /**
     * Same four-slot layout for the in-game menu: 0 return to game, 4 save, 8 load, 12 settings
     * and 16 help, matching the cases in handleSubMenuInput.
     */
    public static final String[] subMenuLabels = new String[] {
        "返", "回", "游", "戏", "存", "储", "游", "戏", "读", "取",
        "进", "度", "游", "戏", "设", "置", "", "帮", "助", ""
    };


    /**
     * Owning MIDlet, used here only to end the application from the main menu's right soft key.
     */
    protected GameMIDlet midlet;
    /** 按键缓冲区 - 当前按键状态 */
    private int keyState;
    /**
     * Three-slot ring of recent mapped key codes filled by pushKey; it is static, so every canvas
     * instance shares it.
     */
    private static int[] keyHistory     = new int[3];
    /**
     * Next slot pushKey writes into.
     */
    private static int keyHistoryHead   = 0;
    /**
     * Oldest held entry; head equal to tail means the ring is empty.
     */
    private static int keyHistoryTail   = 0;

    /** 场景 0: 开机画面阶段 */
    public int logoStage;

    /**
     * True only while paint is running its scene dispatch; cleared after the try block, so it is
     * reset even when a scene throws.
     */
    private boolean painting;

    /** 场景 2: 主菜单光标位置 (0-19) */
    public int mainMenuIndex;
    /** 场景 3: 子菜单光标位置 (0-19) */
    public int subMenuIndex;
    /**
     * Incremented at the start of every paint.
     */
    public int frameCount;

    /**
     * Images 0 to 3 of logo.bin, loaded at splash stage 0; each is set to null once its stage has
     * been shown.
     */
    public Image logoImages[] = new Image [4];
    /**
     * Shared backdrop. Screens that need a different picture replace it, and several transitions
     * set it to null first so the old image is dropped before the next one loads.
     */
    public Image backgroundImage;

    //开机画面时间参数
    public long splashStartTime;
    /**
     * splashStartTime marks when the current splash stage began; splashNowTime holds the latest
     * clock reading compared against it.
     */
    public long splashNowTime;

    /** 场景 5: 剧情对话 */
    public StoryDialog story;
    /** 存档次数 */
    private int saveCount = 0;
    /** 场景 10/11: 文本滚动偏移量 */
    public int textScrollOffset;

    /**
     * Card battle screen built with this canvas; the save code reads and writes its state,
     * retryCount and table turn count.
     */
    public CardBattleScreen gameData;

    /**
     * Progress store of 377 bytes, exactly the packed size of saveBuffer (see saveGame).
     */
    public SaveData saveStore;
    /**
     * Settings store of two bytes: byte 0 holds the save counter and byte 1 the volume.
     */
    public  SaveData settingStore;

    //声音
    public SoundPlayer soundPlayer;
    /**
     * Stays from 0 to 100 in steps of 20 through the settings screen; keeps the default 80 until a
     * stored value is loaded.
     */
    public int volume = 80;

    /**
     * MIME type for each sound index passed to SoundPlayer.create. Index 6, which the main menu
     * and press-5 screen play, is a MIDI entry.
     */
    public String[] soundTypes =
    {
            "audio/x-wav",
            "audio/x-wav",
            "audio/midi",
            "audio/midi",
            "audio/midi",
            "audio/midi",
            "audio/midi",
    };

    //场景标号
    public int screenState;

    /**
     * Set on the Graphics at the start of every paint, before the scene draws.
     */
    public Font smallFont;

    /**
     * Set by a menu choice that opens a shared screen (settings, text pages, load, save prompt).
     * The shared screen clears it and returns to state 2; returnToSubMenu does the same for state
     * 3. Where both are tested, returnToMenu is checked first.
     */
    public boolean returnToMenu;
    public boolean returnToSubMenu;

    /**
     * Text shown by the page viewer in states 10 and 11; set to null when the viewer closes.
     */
    public String loadedText;
    /**
     * Five header values filled by ResourceLoader.loadStringWithHeader together with loadedText.
     * drawSaveSlots uses index 1 as the page step and indexes 2 to 4 as layout for drawTextLines.
     */
    private int[] slotInfo;
    /**
     * Count of settings writes, kept in byte 0 of the settings store; reading zero means settings
     * were never saved.
     */
    private int settingsCount;

    /**
     * Builds the canvas in full-screen mode at the splash state, creates the battle screen and
     * story dialog that both hold this canvas, and opens both record stores and the sound player.
     * Nothing is read from storage here: settings are read on the first splash frame, and progress
     * only when a menu asks for it.
     */
    public GameCanvas(GameMIDlet gameMidlet) {
        //初始化
        this.smallFont  = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.saveCount  = 0;
        this.settingsCount   = 0;

        this.setFullScreenMode(true);
        this.midlet = gameMidlet;
        this.mainMenuIndex = 0;
        this.subMenuIndex = 0;
        this.slotInfo  = new int[5];
        this.screenState = 0;

        //初始化其他场景
        this.gameData = new CardBattleScreen(this);
        this.story     = new StoryDialog(this);

        //初始化数据存储
        this.saveStore = SaveData.create("SwordMan-MaJiang", 377);
        this.settingStore = SaveData.create("Setting", 2);

        //初始化声音
        this.soundPlayer = SoundPlayer.create(soundTypes);

    }

    /** 各场景状态常量 */
    public static final int SCREEN_LOGO = 0;
    /**
     * Only states 0 to 3 are named. paint uses bare numbers for the rest: 4 load, 5 story, 8 lost,
     * 9 won, 10 and 11 text pages, 13 save prompt, 14 sound settings, 15 save done, 16 progress
     * bar, 17 no record, 18 press 5, 19 intro, 20 overwrite prompt.
     */
    public static final int SCREEN_LOADING = 1;
    public static final int SCREEN_MAIN_MENU = 2;
    public static final int SCREEN_SUB_MENU = 3;

    /**
     * Frame of the selection animation. drawMenuBackground steps it while optionSelected is set,
     * and the menu item drawing reads it to pick the text color.
     */
    int animFrame = 0;

    /**
     * 主绘制方法 - 根据当前场景调用对应渲染方法
     * @param graphics 图形上下文
     */
    public final void paint(final Graphics graphics) {
        // Most states draw and then run their input or timer routine in the same paint, so one
        // paint is one game tick.
        frameCount ++;

        graphics.setFont(smallFont);
        painting = true;
        // An exception from a scene is printed and swallowed, so painting is still cleared and the
        // next paint runs the same state again unless the state had already changed.
        try {
            switch (screenState) {
                //显示logo进行循环等待
                case SCREEN_LOGO:
                    drawSplash(graphics);
                    break;
                //加载资源并显示读取进度
                case SCREEN_LOADING:
                    drawLoadingScreen(graphics);
                    break;
                //进行主菜单的画面绘制
                case SCREEN_MAIN_MENU:
                    drawMainMenu(graphics);
                    break;
                //绘制子菜单界面
                case SCREEN_SUB_MENU:
                    drawSubMenu(graphics);
                    break;

                // State 4 draws nothing; resumeGame only loads and switches to state 16 or 17.
                case 4:
                    resumeGame();
                    break;

                case 5:
                    drawStory(graphics);
                    break;

                case 8:
                    drawGameLost(graphics);
                    updateGameLost();
                    break;

                case 9:
                    drawGameWon(graphics);
                    updateGameWon();
                    break;

                // States 10 and 11 share one text viewer and differ only in which string
                // loadedText holds.
                case 10:
                case 11:
                    drawSaveSlots(graphics);
                    break;

                case 13:
                    drawConfirmDialog(graphics);
                    handleConfirmDialogInput();
                    break;

                case 14:
                    drawSoundSettings(graphics);
                    handleSoundSettingsInput();
                    break;

                case 15:
                    drawSaveSuccess(graphics);
                    tickSaveSuccess();
                    break;

                case 16:
                    drawProgressScreen(graphics);
                    updateProgressScreen();
                    break;

                case 17:
                    drawNoRecord(graphics);
                    tickNoRecord();
                    break;

                case 18:
                    drawPressFive(graphics);
                    updatePressFive();
                    break;

                case 19:
                    drawIntro(graphics);
                    tickIntro();
                    break;

                case 20:
                    drawOverwriteConfirm(graphics);
                    updateOverwriteConfirm();
                    break;

            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        this.painting = false;
    }


    /* ================================================================
     *  场景 0: 开机画面 - 显示开发商/发行商 Logo
     * ================================================================ */

    /**
     * 场景 0: 依次显示开机 Logo，结束后进入加载画面
     */
    private void drawSplash(Graphics graphics) {
        // Stage 0 loads settings, sprite group 0 and the four logos, then starts the clock. Stages
        // 1 to 3 each show one screen until more than 1700 ms have passed since that stage began.
        // Stage 4 loads the menu backdrop and moves to the loading state.
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        if (logoStage == 0) {
            loadSettings();
            SpriteGroup.load(0, 1);
            for (int i = 0; i < 4; i++) {
                this.logoImages[i] = ResourceLoader.loadImage("/res/logo.bin", i);
            }
            logoStage++;
            splashStartTime = System.currentTimeMillis();
        } else if (logoStage == 1) {
            // Anchor 17 is HCENTER|TOP: the image is centred on x 120 and its top is placed so
            // that it sits vertically centred.
            graphics.drawImage(this.logoImages[0], SCREEN_WIDTH / 2, (SCREEN_HEIGHT - this.logoImages[0].getHeight()) / 2, 17);
            splashNowTime = System.currentTimeMillis();
            if (splashNowTime - splashStartTime > 1700) {
                logoStage++;
                splashStartTime = System.currentTimeMillis();
                this.logoImages[0] = null;
            }
        } else if (logoStage == 2) {
            graphics.setColor(0xffffff);
            graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            graphics.drawImage(this.logoImages[1], 6, 6, 20);
            graphics.drawImage(this.logoImages[2], SCREEN_WIDTH / 2, (SCREEN_HEIGHT - this.logoImages[2].getHeight()) / 2, 17);
            graphics.setColor(155, 166, 173);
            // The caption sits 2 pixels below the bottom of the centred logo.
            graphics.drawString("示例公司代理发行", SCREEN_WIDTH / 2, ((SCREEN_HEIGHT - this.logoImages[2].getHeight()) / 2) + this.logoImages[2].getHeight() + 2, 17);
            splashNowTime = System.currentTimeMillis();
            if (splashNowTime - splashStartTime > 1700) {
                logoStage++;
                splashStartTime = System.currentTimeMillis();
                this.logoImages[1] = null;
                this.logoImages[2] = null;
            }
        } else if (logoStage == 3) {
            graphics.setColor(0xffffff);
            graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            // Anchor 20 is TOP|LEFT, so this stage centres the image by computing its top-left
            // corner.
            graphics.drawImage(this.logoImages[3], (SCREEN_WIDTH - this.logoImages[3].getWidth()) / 2, (SCREEN_HEIGHT - this.logoImages[3].getHeight()) / 2, 20);
            splashNowTime = System.currentTimeMillis();
            if (splashNowTime - splashStartTime > 1700) {
                logoStage++;
                this.logoImages[3] = null;
            }
        } else if (logoStage == 4) {
            // The backdrop loaded here is drawn by the loading bar and stays until the loader
            // swaps it.
            this.backgroundImage = ResourceLoader.loadImage("/res/m.bin", 1);
            screenState = SCREEN_LOADING;
        }
    }



    /** 主菜单动画参数 */
    int textX = SCREEN_WIDTH / 2 - 11;
    /**
     * With a 240 by 320 screen these give textX 109, textY 190, centerX 93, centerY 179, lowerY
     * 212, leftIconX 27, leftMidX 60, rightMidX 146 and rightIconX 178.
     */
    int textY = SCREEN_HEIGHT - 130;
    int centerX = (SCREEN_WIDTH - 54) / 2;
    int leftIconX = centerX - 66;
    int rightIconX = centerX + 85;
    int leftMidX = centerX - 33;
    int rightMidX = centerX + 53;
    int centerY = textY - 11;
    int lowerY = textY + 22;
    int logoX = 8;
    int logoY = 16;
    int titleX = 18;
    int titleY = 61;
    /**
     * Set when the cursor moves; it starts the selection animation in drawMenuBackground, which
     * clears it when the animation ends.
     */
    boolean optionSelected = false;

    /* ================================================================
     *  场景 2: 主菜单 - 显示当前选中的菜单项，左右键切换
     * ================================================================ */

    /**
     * 绘制主菜单并处理输入
     * @param graphics 图形上下文
     */
    private void drawMainMenu(Graphics graphics) {
        // Drawing comes before input handling, so a cursor move shows on the next paint.
        drawMainMenuItems(graphics);
        handleMainMenuInput();
    }

    private void drawMainMenuItems(Graphics graphics) {
        int whichItem;
        // The background is drawn first and advances animFrame, so the text color chosen below
        // sees the incremented frame.
        drawMenuBackground(graphics);
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        // The outer loop finds the selected item by its first slot. The inner loop draws that
        // item's four characters 18 pixels apart and leaves whichItem on the item's last slot.
        // Example: mainMenuIndex 4 draws slots 4 to 7 at y 190, 208, 226 and 244.
        for (whichItem = 0; whichItem < 20; whichItem++) {
            if (whichItem == this.mainMenuIndex) {
                // While animating, frames 1 and 3 use a pale red and frame 2 uses white; any other
                // frame sets no color and keeps the current one. When not animating, the item is
                // drawn in RGB 99,0,0.
                if (this.optionSelected) {
                    if (animFrame == 1 || animFrame == 3) {
                        graphics.setColor(186, 142, 142);
                    } else if (animFrame == 2) {
                        graphics.setColor(255, 255, 255);
                    }
                } else {
                    graphics.setColor(99, 0, 0);
                }
                int lineIndex;
                for (lineIndex = 0; lineIndex < 4; lineIndex++) {
                    graphics.drawString(mainMenuLabels[whichItem], textX, textY + lineIndex * 18, 20);
                    if (lineIndex != 3) {
                        whichItem++;
                    }
                }
            }
        }
        UiDraw.drawButton(graphics, 0, 0, true, 9383168, 16765440);
        UiDraw.drawButton(graphics, 7, 1, true, 9383168, 16765440);
    }

    private void handleMainMenuInput()
    {
        // Music index 6 is requested on every frame the main menu is shown.
        soundPlayer.play(6, -1);
        int action;
        // Left (1) and right (2) move by a whole four-slot item and wrap: 0 minus 4 becomes 16,
        // and 16 plus 4 becomes 0.
        if ((action = this.pollKey()) == 1) {
            this.mainMenuIndex -= 4;
            if (this.mainMenuIndex < 0) {
                this.mainMenuIndex = 16;
            }
            this.optionSelected = true;
        } else if (action == 2) {
            this.mainMenuIndex += 4;
            if (this.mainMenuIndex >= 20) {
                this.mainMenuIndex = 0;
            }
            this.optionSelected = true;
        } else if (action == 16 || action == 65536)
        {
            // Select or the left soft key activates the item; the music stops before any branch
            // runs.
            this.soundPlayer.stop(false);
            switch (this.mainMenuIndex) {
                case 0:
                {
                    // The first int of the save record is the save counter, so loading tells
                    // whether a save exists. With none, a fresh game starts on the progress bar;
                    // otherwise the overwrite prompt in state 20 asks first.
                    this.loadGame();
                    if (this.saveCount == 0) {
                        this.initNewGameState();
                        this.screenState = 16;
                    } else {
                        this.screenState = 20;
                    }
                    break;
                }

                case 4:
                {
                    // State 4 runs resumeGame on the next paint; returnToMenu lets the no-record
                    // message come back here.
                    this.returnToMenu = true;
                    this.backgroundImage = null;
                    this.backgroundImage = ResourceLoader.loadImage("/res/m.bin", 1);
                    this.screenState = 4;
                    break;
                }

                case 8:
                {
                    this.returnToMenu = true;
                    this.screenState = 14;
                    break;
                }

                case 12:
                {
                    // Help is string 0 and about is string 1 of string.bin; the call also fills
                    // slotInfo with the layout the viewer uses.
                    this.loadedText = ResourceLoader.loadStringWithHeader("/res/string.bin", 0, this.slotInfo);
                    this.textScrollOffset = 0;
                    this.returnToMenu = true;
                    this.screenState = 10;
                    break;
                }

                case 16:
                {
                    this.loadedText = ResourceLoader.loadStringWithHeader("/res/string.bin", 1, this.slotInfo);
                    this.textScrollOffset = 0;
                    this.returnToMenu = true;
                    this.screenState = 11;
                    break;
                }
            }

        } else if (action == 131072) {
            // The right soft key quits: settings are written and persisted before the MIDlet is
            // destroyed.
            this.saveSettings();
            this.settingStore.save();
            this.soundPlayer.stop(false);
            this.midlet.notifyDestroyed();
        }


        // The key is cleared every frame, so it has to be pressed again to act again, even if it
        // is still held.
        this.clearKeyState();
    }


    private void drawSubMenu(Graphics graphics) {
        drawSubMenuItems(graphics);
        handleSubMenuInput();
    }

    /**
     * 子菜单渲染：绘制背景和当前选中的菜单项
     * @param graphics 图形上下文
     */
    private void drawSubMenuItems(Graphics graphics) {
        // Same column drawing as drawMainMenuItems, but using subMenuLabels and subMenuIndex; both
        // menus share optionSelected and animFrame.
        int whichItem;
        drawMenuBackground(graphics);
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        for (whichItem = 0; whichItem < 20; whichItem++) {
            if (whichItem == this.subMenuIndex) {
                if (this.optionSelected) {
                    if (animFrame == 1 || animFrame == 3) {
                        graphics.setColor(186, 142, 142);
                    } else if (animFrame == 2) {
                        graphics.setColor(255, 255, 255);
                    }
                } else {
                    graphics.setColor(99, 0, 0);
                }
                int lineIndex;
                for (lineIndex = 0; lineIndex < 4; lineIndex++) {
                    graphics.drawString(subMenuLabels[whichItem], textX, textY + lineIndex * 18, 20);
                    if (lineIndex != 3) {
                        whichItem++;
                    }
                }
            }
        }
        UiDraw.drawButton(graphics, 0, 0, true, 9383168, 16765440);
        UiDraw.drawButton(graphics, 5, 1, true, 9383168, 16765440);
    }


    /**
     * Navigation here matches the main menu but plays no music.
     */
    private void handleSubMenuInput()
    {
        int action;
        if ((action = pollKey()) == 1)
        {
            subMenuIndex -= 4;
            if (subMenuIndex < 0) {
                subMenuIndex = 16;
            }
            optionSelected = true;
        } else if (action == 2)
        {
            subMenuIndex += 4;
            if (subMenuIndex >= 20) {
                subMenuIndex = 0;
            }
            optionSelected = true;
        } else if (action == 16 || action == 65536)
        {
            switch (subMenuIndex) {
                case 0:
                {
                    backgroundImage = null;
                    // Return to game: if the story is in state 15 or 17 it gets switchScreen
                    // first, then state 5 resumes it. The backdrop reference is released before
                    // the story scene draws.
                    if ((story.state == 15) || (story.state == 17))
                    {
                        story.switchScreen();
                    }
                    screenState = 5;
                    break;
                }

                case 4:
                {
                    // Saving always goes through the yes/no prompt in state 13.
                    returnToSubMenu = true;
                    screenState = 13;
                    break;
                }

                case 8:
                {
                    returnToSubMenu = true;
                    backgroundImage = null;
                    backgroundImage = ResourceLoader.loadImage("/res/m.bin", 1);
                    screenState = 4;
                    break;
                }

                case 12:
                {
                    returnToSubMenu = true;
                    screenState = 14;
                    break;
                }

                case 16:
                {
                    loadedText = ResourceLoader.loadStringWithHeader("/res/string.bin", 0, slotInfo);
                    textScrollOffset = 0;
                    returnToSubMenu = true;
                    screenState = 10;
                    break;
                }
            }
        } else if (action == 131072)
        {
            // The right soft key also opens the save prompt but marks returnToMenu, so answering
            // no leads to the main menu rather than back here.
            this.returnToMenu = true;
            screenState = 13;
        }
        this.clearKeyState();
    }

    /**
     * 画面背景
     * @param graphics
     */
    private void drawMenuBackground(Graphics graphics) {
        //清屏为黑色
        UiDraw.fillRectColor(graphics, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT, 0x000000);
        //绘制头部图片
        if (backgroundImage != null) {
            // Anchor 0 is treated by MIDP as TOP|LEFT, so the backdrop is drawn 28 pixels below
            // the top edge.
            graphics.drawImage(backgroundImage, 0, 28, 0);
        }
        // Sprite 1 holds the menu parts; each part number is drawn at a fixed position from the
        // layout fields.
        Sprite sprite = Sprite.getSprite(1);
        sprite.draw(graphics, logoX, logoY, 135);
        sprite.draw(graphics, titleX, titleY, 93);
        sprite.draw(graphics, leftIconX, lowerY, 110);
        sprite.draw(graphics, leftMidX, lowerY, 112);
        // On the paint where animFrame has passed 3, it resets to 0 and optionSelected is cleared,
        // but that paint still draws group frame 0 and leaves animFrame at 1. A later move
        // therefore plays frames 1, 2, 3 and then 0.
        if (optionSelected) {
            if (animFrame > 3) {
                animFrame = 0;
                optionSelected = false;
            }
            SpriteGroup spriteGroup = SpriteGroup.get(83);
            // The animation is offset by half the width and the full height of part 94, relative
            // to where the still part is drawn.
            spriteGroup.draw(graphics, centerX + sprite.getPartWidth(94) / 2, centerY + sprite.getPartHeight(94), 5, this.animFrame, 0);
            animFrame++;
        } else {
            sprite.draw(graphics, centerX, centerY, 94);
        }
        sprite.draw(graphics, rightMidX, lowerY, 112);
        sprite.draw(graphics, rightIconX, lowerY, 111);
    }


    /**
     * stageIndex counts completed load stages from 0 to 14 and sets the bar length; stageFrame
     * counts paints so the index advances on every third one.
     */
    int stageIndex = 0;
    int stageFrame = 0;
    /**
     * loadDone is set by loadChapter stage 14 and pressFiveReady by drawLoadingBar when the bar
     * completes; the loader waits for both. pressFiveReady also ends the progress screen of state
     * 16.
     */
    boolean loadDone = false;
    boolean pressFiveReady = false;

    private void drawLoadingScreen(Graphics graphics) {
        drawLoadingBar(graphics);

        // Runs on every loading paint with the current stage, so a stage's loads are issued on
        // each paint the index stays there. Trace: the index reaches 14 at the end of paint 42, so
        // loadChapter(14) sets loadDone. Paint 43 resets the index, sets pressFiveReady and runs
        // loadChapter(0) again before the transition below.
        loadChapter(this.stageIndex);
        if (this.loadDone && this.pressFiveReady) {
            this.loadDone = false;
            this.pressFiveReady = false;
            backgroundImage = null;
            // The fpng.bin image becomes the backdrop that the press-5 screen draws. Settings open
            // with neither return flag set, so confirming there moves on to state 18.
            backgroundImage = ResourceLoader.loadImage("/res/fpng.bin", 0);
            screenState = 14;
        }
    }


    /**
     * Draws one segment per completed stage, spaced 12 pixels apart from x 10, at 10 pixels above
     * the bottom, then advances the counters. The paint that finds stageIndex 14 draws all 14
     * segments (the last at x 166), resets both counters and sets pressFiveReady without
     * advancing.
     */
    public final void drawLoadingBar(Graphics graphics) {
        int idx;
        UiDraw.fillRectColor(graphics, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT, 0x000000);
        if (backgroundImage != null) {
            graphics.drawImage(backgroundImage, 0, 0, 20);
        }
        graphics.setColor(60, 232, 234);
        graphics.drawString("读取进度中……", 5, SCREEN_HEIGHT - 50, 20);
        int barLeft = 10;
        int barTop  = SCREEN_HEIGHT - 10;
        SpriteGroup sg  = SpriteGroup.get(0);
        for (idx = 0; idx < stageIndex; idx++) {
            sg.draw(graphics, barLeft, barTop, 1, 0, 0);
            barLeft += 12;
        }
        if (stageIndex == 14) {
            stageIndex = 0;
            stageFrame = 0;
            pressFiveReady = true;
            return;
        }
        stageFrame++;
        if (stageFrame % 3 == 0) {
            stageIndex++;
        }
    }


    /** 音量条位置 */
    private static final int barLeft = SCREEN_WIDTH - 100 >> 1;
    /**
     * The shift binds looser than the minus, so barLeft is (240 - 100) >> 1 = 70 and barTop is
     * 160: a 100-pixel track centred horizontally.
     */
    private static final int barTop = SCREEN_HEIGHT >> 1;

    /**
     * Stage 0 loads the map backdrop into the static CardBattleScreen.background plus sprite
     * groups 1 to 6. Stages 1 to 12 each load the next six groups, stage 13 loads eight (79 to
     * 86), and stage 14 loads the battle texts and marks loading done. Other values load nothing.
     */
    private void loadChapter(final int whichPart)
    {
        int i;
        switch (whichPart) {
            case 0:
                CardBattleScreen.background = ResourceLoader.loadImage("/res/map.bin", 0);
                for (i = 1; i < 7; i++) {
                    SpriteGroup.load(i, 1);
                }
                break;
            case 1:
                for (i = 7; i < 13; i++) {
                    SpriteGroup.load(i, 1);
                }
                break;
            case 2:
                for (i = 13; i < 19; i++) {
                    SpriteGroup.load(i, 1);
                }
                break;
            case 3:
                for (i = 19; i < 25; i++) {
                    SpriteGroup.load(i, 1);
                }
                break;
            case 4:
                for (i = 25; i < 31; i++) {
                    SpriteGroup.load(i, 1);
                }
                break;
            case 5:
                for (i = 31; i < 37; i++) {
                    SpriteGroup.load(i, 1);
                }
                break;
            case 6:
                for (i = 37; i < 43; i++) {
                    SpriteGroup.load(i, 1);
                }
                break;
            case 7:
                for (i = 43; i < 49; i++) {
                    SpriteGroup.load(i, 1);
                }
                break;
            case 8:
                for (i = 49; i < 55; i++) {
                    SpriteGroup.load(i, 1);
                }
                break;
            case 9:
                for (i = 55; i < 61; i++) {
                    SpriteGroup.load(i, 1);
                }
                break;
            case 10:
                for (i = 61; i < 67; i++) {
                    SpriteGroup.load(i, 1);
                }
                break;
            case 11:
                for (i = 67; i < 73; i++) {
                    SpriteGroup.load(i, 1);
                }
                break;
            case 12:
                for (i = 73; i < 79; i++) {
                    SpriteGroup.load(i, 1);
                }
                break;
            case 13:
                for (i = 79; i < 87; i++) {
                    SpriteGroup.load(i, 1);
                }
                break;
            case 14:
                this.gameData.loadTexts();
                this.loadDone = true;
                break;
        }
    }


    /**
     * The story dialog runs its own state machine and draws itself.
     */
    private void drawStory(Graphics graphics)
    {
        story.renderState(graphics);
    }

    /**
     * This is the paged text viewer for states 10 and 11, showing help or about text. slotInfo[1]
     * is the amount added to textScrollOffset per page.
     */
    private void drawSaveSlots(Graphics graphics)
    {
        UiDraw.drawFrame(graphics, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT - 2);
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        // Both buttons are drawn only when slotInfo[0] exceeds slotInfo[1]; otherwise only button
        // 3 is drawn.
        if (slotInfo[0] > slotInfo[1])
        {
            UiDraw.drawButton(graphics, 2, 0, false, 0, 0);
            UiDraw.drawButton(graphics, 3, 1, false, 0, 0);
        } else
        {
            UiDraw.drawButton(graphics, 3, 1, false, 0, 0);
        }
        graphics.setColor(135, 112, 83);
        // The boolean result decides whether the next page wraps to offset 0 or advances.
        boolean done   = UiDraw.drawTextLines(graphics, loadedText, textScrollOffset, slotInfo[1],
                                              slotInfo[2], slotInfo[3], slotInfo[4], 20);

        int action;
        // The left soft key pages forward: offset 0 after drawTextLines returned true, otherwise
        // the offset grows by slotInfo[1].
        if ((action = this.pollKey()) == 65536) {
            if (done) {
                this.textScrollOffset = 0;
            } else {
                this.textScrollOffset += this.slotInfo[1];
            }
            this.clearKeyState();
        } else if (action == 131072) {
            // The right soft key closes the viewer: the text is dropped and the state returns to
            // the menu named by the flag, which is then cleared.
            this.textScrollOffset = 0;
            this.loadedText = null;
            if (this.returnToMenu) {
                this.returnToMenu = false;
                this.screenState = 2;
            } else if (this.returnToSubMenu) {
                this.returnToSubMenu = false;
                this.screenState = 3;
            }
            this.clearKeyState();
        }
    }

    /**
     * Selection shared by the save prompt (13) and the overwrite prompt (20): 1 is yes and 2 is
     * no. Index 0 is the question line and can never be selected. It is reset to 1 after each
     * confirm.
     */
    int dialogIndex   = 1;
    /* ================================================================
     *  场景 13: 保存确认弹窗 - 选择"是"/"否"保存当前进度
     * ================================================================ */

    private void handleConfirmDialogInput() {
        // Up (4) and down (8) move between yes and no and stop at the ends instead of wrapping.
        int i;
        if ((i = this.pollKey()) == 4) {
            if (this.dialogIndex > 1) {
                --this.dialogIndex;
            }
        } else if (i == 8) {
            if (this.dialogIndex < 2) {
                ++this.dialogIndex;
            }
        } else if (i == 16 || i == 65536) {
            if (this.dialogIndex == 1) {
                // Yes packs the buffer and writes the store. The success message in state 15
                // appears only when saveStore.save() returns true; otherwise the prompt stays
                // open.
                this.saveGame();
                if (this.saveStore.save()) {
                    this.screenState = 15;
                }
            } else if (this.dialogIndex == 2) {
                // No returns straight to whichever menu opened the prompt.
                if (this.returnToMenu) {
                    this.returnToMenu = false;
                    this.screenState = 2;
                } else if (this.returnToSubMenu) {
                    this.returnToSubMenu = false;
                    this.screenState = 3;
                }
            }
            this.dialogIndex = 1;
        }
        this.clearKeyState();
    }

    /**
     * Question, yes and no, drawn top to bottom; the entry equal to dialogIndex is drawn in white.
     */
    String[] overwriteStrings = new String[] { "是否保存当前进度", "是", "否" };
    private void drawConfirmDialog(Graphics graphics) {
        final int centerX = SCREEN_WIDTH / 2;
        // Lines start at mid-screen, y 160, and step by 20, so yes is at 180 and no at 200.
        int yPos = SCREEN_HEIGHT / 2;
        UiDraw.fillRectColor(graphics, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT, 0x000000);
        for (int i = 0; i < this.overwriteStrings.length; ++i) {
            int color = 16765440;
            if (i == this.dialogIndex) {
                color = 0xffffff;
            }
            UiDraw.drawOutlinedText(graphics, overwriteStrings[i], centerX, yPos, 9383168, color, 2);
            yPos += 20;
        }
    }

    /**
     * 场景 4: 读取存档，有存档则进入进度画面，否则提示无记录
     */
    private void resumeGame() {
        // A nonzero save counter means loadGame has restored the saved fields. The story is then
        // reset, its map reloaded and the view centred, and both return flags are cleared because
        // play continues through the progress bar. With no save, the flags are kept so the
        // no-record message can return to the menu that asked.
        this.loadGame();
        if (this.saveCount != 0) {
            this.story.resetState();
            this.story.renderer.loadMap();
            this.story.renderer.centerView();
            this.returnToMenu = false;
            this.returnToSubMenu = false;
            this.screenState = 16;
            return;
        }
        this.backgroundImage = null;
        this.backgroundImage = ResourceLoader.loadImage("/res/m.bin", 2);
        this.screenState = 17;
    }

    /**
     * Called from keyPressed on the right soft key; it acts only while the story scene is active.
     */
    protected final void updateStory() {
        if (this.screenState == 5) {
            this.story.exitStory();
        }
    }


    /**
     * Resets story position, event arrays and seat 0 to starting values: level 1, coins and bonus
     * points 100, score 1000, roundCount -1. The loops require seat 0's tileHistory and
     * discardOrder to be at least as long as the story's item-count and skill-level arrays.
     */
    private void initNewGameState() {
        this.story.renderer.mode = 1;
        this.story.renderer.previousMode = this.story.renderer.mode;
        this.story.renderer.menuIndex = 3;
        this.story.renderer.locationId = 16;
        this.story.state = 17;
        this.story.prevState = this.story.state;
        int i;
        for (i = 0; i < this.story.playerData.triggered.length; ++i) {
            this.story.playerData.triggered[i] = 0;
        }
        for (i = 0; i < this.story.playerData.completed.length; ++i) {
            this.story.playerData.completed[i] = 0;
        }
        for (i = 0; i < this.story.playerData.counters.length; ++i) {
            this.story.playerData.counters[i] = 0;
        }
        this.gameData.state   = 0;
        this.story.speaker = -1;
        this.story.imageId = -1;
        for (i = 0; i < this.story.getItemCounts().length; ++i) {
            MahjongTable.seats[0].tileHistory[i] = 0;
        }
        for (i = 0; i < this.story.getSkillLevels().length; ++i) {
            MahjongTable.seats[0].discardOrder[i] = 0;
        }
        MahjongTable.seats[0].level = 1;
        MahjongTable.seats[0].rank = 0;
        MahjongTable.seats[0].roundCount = -1;
        MahjongTable.seats[0].levelProgress = 0;
        MahjongTable.seats[0].coins = 100;
        MahjongTable.seats[0].bonusPoints = 100;
        MahjongTable.seats[0].score = 1000;
    }

    /**
     * Cursor used while packing or unpacking; saveGame, loadGame and clearSaveBuffer each leave it
     * at 0.
     */
    int saveBufferIndex = 0;
    /**
     * Save image of 341 ints. Index 0 and indexes 330 to 340 are stored as four bytes, and indexes
     * 1 to 329 as one byte each: 4 + 329 + 11 × 4 = 377 bytes, the size given to saveStore.
     */
    int[] saveBuffer   = new int[341];

    /**
     * Increments the save counter so that a stored record reads as nonzero, packs the fields in
     * order, then writes every buffer entry to the store; the caller persists it with
     * saveStore.save(). Whether a field lands in a one-byte or four-byte slot depends on the
     * lengths of the arrays written before it.
     */
    private void saveGame() {
        int i = 0;
        this.saveCount++;
        this.saveBuffer[this.saveBufferIndex++] = this.saveCount;
        this.saveBuffer[this.saveBufferIndex++] = this.story.renderer.mode;
        this.saveBuffer[this.saveBufferIndex++] = this.story.renderer.previousMode;
        this.saveBuffer[this.saveBufferIndex++] = this.story.renderer.menuIndex;
        this.saveBuffer[this.saveBufferIndex++] = this.story.renderer.locationId;
        this.saveBuffer[this.saveBufferIndex++] = this.story.state;
        this.saveBuffer[this.saveBufferIndex++] = this.story.prevState;
        for (i = 0; i < this.story.playerData.triggered.length; ++i) {
            this.saveBuffer[this.saveBufferIndex++] = this.story.playerData.triggered[i];
        }
        for (i = 0; i < this.story.playerData.completed.length; ++i) {
            this.saveBuffer[this.saveBufferIndex++] = this.story.playerData.completed[i];
        }
        for (i = 0; i < this.story.playerData.counters.length; ++i) {
            this.saveBuffer[this.saveBufferIndex++] = this.story.playerData.counters[i];
        }
        // loadGame reads this slot into gameData.state, so a loaded game restores that state as 0.
        this.saveBuffer[this.saveBufferIndex++] = 0;
        this.saveBuffer[this.saveBufferIndex++] = this.story.speaker;
        this.saveBuffer[this.saveBufferIndex++] = this.story.imageId;
        this.saveBuffer[this.saveBufferIndex++] = this.gameData.retryCount;
        this.saveBuffer[this.saveBufferIndex++] = this.gameData.table.turnCount;
        // loadGame reads these same slots into seat 0's tileHistory and discardOrder. It reads the
        // seven values that follow into seat 0's level, rank, roundCount, levelProgress, coins,
        // bonusPoints and score.
        for (i = 0; i < this.story.getItemCounts().length; ++i) {
            this.saveBuffer[this.saveBufferIndex++] = this.story.getItemCounts()[i];
        }
        for (i = 0; i < this.story.getSkillLevels().length; ++i) {
            this.saveBuffer[this.saveBufferIndex++] = this.story.getSkillLevels()[i];
        }

        this.saveBuffer[this.saveBufferIndex++] = this.story.getLevel();
        this.saveBuffer[this.saveBufferIndex++] = this.story.getTitleIndex();
        this.saveBuffer[this.saveBufferIndex++] = this.story.getSecondaryStat();
        this.saveBuffer[this.saveBufferIndex++] = this.story.getExp();
        this.saveBuffer[this.saveBufferIndex++] = this.story.getCoin();
        this.saveBuffer[this.saveBufferIndex++] = this.story.getRank();
        this.saveBuffer[this.saveBufferIndex++] = this.story.getMoney();

        this.saveBuffer[this.saveBufferIndex++] = MahjongTable.seats[1].score;
        this.saveBuffer[this.saveBufferIndex++] = MahjongTable.seats[2].score;
        this.saveBuffer[this.saveBufferIndex++] = MahjongTable.seats[3].score;

        this.saveBuffer[this.saveBufferIndex++] = MahjongTable.seats[0].spent;
        this.saveBuffer[this.saveBufferIndex++] = MahjongTable.seats[1].spent;
        this.saveBuffer[this.saveBufferIndex++] = MahjongTable.seats[2].spent;
        this.saveBuffer[this.saveBufferIndex++] = MahjongTable.seats[3].spent;
        i = 0;
        // The byte offset grows by the width of each entry: index 0 at offset 0, indexes 1 to 329
        // at offsets 4 to 332, then index 330 at 333, 331 at 337, and so on up to 373.
        for (int j = 0; j < this.saveBuffer.length; ++j) {
            if (j == 0) {
                this.saveStore.writeValue(i, 4, this.saveBuffer[j]);
                i += 4;
            } else if (j > 0 && j < 330) {
                this.saveStore.writeValue(i, 1, this.saveBuffer[j]);
                ++i;
            } else {
                this.saveStore.writeValue(i, 4, this.saveBuffer[j]);
                i += 4;
            }
        }
        this.saveBufferIndex = 0;
    }

    /**
     * Reads the whole store back with the same widths and offsets, then unpacks in exactly the
     * order saveGame packs, so a change to one must be made to the other. A zero counter means no
     * save and leaves every game field unchanged.
     */
    private void loadGame() {
        int pos = 0;
        for (int idx = 0; idx < this.saveBuffer.length; ++idx) {
            if (idx == 0) {
                this.saveBuffer[idx] = this.saveStore.readValue(pos, 4);
                pos += 4;
            } else if (idx > 0 && idx < 330) {
                this.saveBuffer[idx] = this.saveStore.readValue(pos, 1);
                ++pos;
            } else {
                this.saveBuffer[idx] = this.saveStore.readValue(pos, 4);
                pos += 4;
            }
        }
        // Unpacking starts from saveBufferIndex, which the pack, unpack and clear routines all
        // leave at 0.
        this.saveCount = this.saveBuffer[this.saveBufferIndex++];
        if (this.saveCount == 0) {
            this.saveBufferIndex = 0;
            return;
        }
        this.story.renderer.mode = this.saveBuffer[this.saveBufferIndex++];
        this.story.renderer.previousMode = this.saveBuffer[this.saveBufferIndex++];
        this.story.renderer.menuIndex = this.saveBuffer[this.saveBufferIndex++];
        this.story.renderer.locationId = this.saveBuffer[this.saveBufferIndex++];
        this.story.state = this.saveBuffer[this.saveBufferIndex++];
        this.story.prevState = this.saveBuffer[this.saveBufferIndex++];
        for (int i = 0; i < this.story.playerData.triggered.length; ++i) {
            this.story.playerData.triggered[i] = this.saveBuffer[this.saveBufferIndex++];
        }
        for (int i = 0; i < this.story.playerData.completed.length; ++i) {
            this.story.playerData.completed[i] = this.saveBuffer[this.saveBufferIndex++];
        }
        for (int i = 0; i < this.story.playerData.counters.length; ++i) {
            this.story.playerData.counters[i] = this.saveBuffer[this.saveBufferIndex++];
        }
        this.gameData.state = this.saveBuffer[this.saveBufferIndex++];
        this.story.speaker = this.saveBuffer[this.saveBufferIndex++];
        this.story.imageId = this.saveBuffer[this.saveBufferIndex++];
        this.gameData.retryCount = this.saveBuffer[this.saveBufferIndex++];
        this.gameData.table.turnCount = this.saveBuffer[this.saveBufferIndex++];
        for (int i = 0; i < this.story.getItemCounts().length; ++i) {
            MahjongTable.seats[0].tileHistory[i] = this.saveBuffer[this.saveBufferIndex++];
        }
        for (int i = 0; i < this.story.getSkillLevels().length; ++i) {
            MahjongTable.seats[0].discardOrder[i] = this.saveBuffer[this.saveBufferIndex++];
        }

        MahjongTable.seats[0].level = this.saveBuffer[this.saveBufferIndex++];
        MahjongTable.seats[0].rank = this.saveBuffer[this.saveBufferIndex++];
        MahjongTable.seats[0].roundCount = this.saveBuffer[this.saveBufferIndex++];
        MahjongTable.seats[0].levelProgress = this.saveBuffer[this.saveBufferIndex++];
        MahjongTable.seats[0].coins = this.saveBuffer[this.saveBufferIndex++];
        MahjongTable.seats[0].bonusPoints = this.saveBuffer[this.saveBufferIndex++];
        MahjongTable.seats[0].score = this.saveBuffer[this.saveBufferIndex++];

        MahjongTable.seats[1].score = this.saveBuffer[this.saveBufferIndex++];
        MahjongTable.seats[2].score = this.saveBuffer[this.saveBufferIndex++];
        MahjongTable.seats[3].score = this.saveBuffer[this.saveBufferIndex++];

        MahjongTable.seats[0].spent = this.saveBuffer[this.saveBufferIndex++];
        MahjongTable.seats[1].spent = this.saveBuffer[this.saveBufferIndex++];
        MahjongTable.seats[2].spent = this.saveBuffer[this.saveBufferIndex++];
        MahjongTable.seats[3].spent = this.saveBuffer[this.saveBufferIndex++];
        this.saveBufferIndex = 0;
    }

    /**
     * Writes the incremented counter and the volume into the settings store; the caller persists
     * them with settingStore.save().
     */
    private void saveSettings() {
        ++this.settingsCount;
        this.settingStore.writeValue(0, 1, this.settingsCount);
        this.settingStore.writeValue(1, 1, this.volume);
    }

    /**
     * Called on the first splash frame. A zero counter means settings were never saved, so the
     * default volume stays.
     */
    private void loadSettings() {
        this.settingsCount = this.settingStore.readValue(0, 1);
        if (this.settingsCount != 0) {
            this.volume = this.settingStore.readValue(1, 1);
            this.applyVolume();
        }
    }

    /**
     * Zeroes every buffer entry and writes the zeros with saveGame's widths and offsets, so a
     * later loadGame reads counter 0 and reports no save. The caller persists with
     * saveStore.save().
     */
    private void clearSaveBuffer() {
        int i = 0;
        for (int j = 0; j < this.saveBuffer.length; ++j) {
            this.saveBuffer[j] = 0;
            if (j == 0) {
                this.saveStore.writeValue(i, 4, this.saveBuffer[j]);
                i += 4;
            } else if (j > 0 && j < 330) {
                this.saveStore.writeValue(i, 1, this.saveBuffer[j]);
                ++i;
            } else {
                this.saveStore.writeValue(i, 4, this.saveBuffer[j]);
                i += 4;
            }
        }
        this.saveBufferIndex = 0;
    }


    /* ================================================================
     *  场景 14: 声音设置 - 音量调节条（五段渐变效果）
     * ================================================================ */
    private static final int[] volumeBarColors  = { 16418816, 16766976, 16432896, 16766976, 12474115 };
    /**
     * Five stripes, each one color and height, stacked to shade the filled part; the heights sum
     * to 10 inside the 12-pixel track, starting at barTop + 1.
     */
    private static final int[] volumeBarHeights = { 1, 3, 2, 2, 2 };

    /**
     * Draws a 102 by 14 border at (69, 159), then the 100 by 12 track at (70, 160), and fills it
     * volume minus 2 pixels wide. Font sizes 16 and 8 are SIZE_LARGE and SIZE_SMALL.
     */
    public final void drawSoundSettings(final Graphics graphics) {
        UiDraw.drawFrame(graphics, 0, -2, SCREEN_WIDTH, SCREEN_HEIGHT + 4);
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        graphics.setFont(Font.getFont(0, 0, 16));
        UiDraw.drawOutlinedText(graphics, "声  音  设  置", SCREEN_WIDTH >> 1, 50, 9383168, 16765440, 2);
        graphics.setFont(Font.getFont(0, 0, 8));
        graphics.setColor(683519);
        graphics.drawString("左右键调整音量", SCREEN_WIDTH >> 1, SCREEN_HEIGHT - 80, 17);
        graphics.setColor(16773120);
        graphics.fillRect(barLeft - 1, barTop - 1, 102, 14);
        graphics.setColor(4804);
        graphics.fillRect(barLeft, barTop, 100, 12);
        int yOffset = 0;
        for (int i = 0; i < volumeBarColors.length; ++i) {
            graphics.setColor(volumeBarColors[i]);
            // yOffset adds the previous stripe's height, giving offsets 0, 1, 4, 6 and 8.
            yOffset += ((i != 0) ? volumeBarHeights[i - 1] : 0);
            // At volume 80 each stripe is 78 pixels wide starting at x 71. At volume 0 the width
            // is negative, and MIDP fillRect draws nothing.
            graphics.fillRect(barLeft + 1, barTop + 1 + yOffset, this.volume - 2, volumeBarHeights[i]);
        }
        UiDraw.drawButton(graphics, 0, 0, true, 9383168, 16765440);
    }

    public final void handleSoundSettingsInput() {
        int i;
        // Left and right change the volume by 20 within 0 to 100 and apply it at once to every
        // sound.
        if ((i = this.pollKey()) == 1) {
            this.volume = Math.max(0, this.volume - 20);
            this.applyVolume();
        } else if (i == 2) {
            this.volume = Math.min(100, this.volume + 20);
            this.applyVolume();
        } else if (i == 16 || i == 65536) {
            // Confirm returns to the menu that opened settings; with neither flag set, as after
            // startup loading, it goes on to the press-5 screen.
            if (this.returnToMenu) {
                this.returnToMenu = false;
                this.screenState = 2;
            } else if (this.returnToSubMenu) {
                this.returnToSubMenu = false;
                this.screenState = 3;
            } else {
                this.screenState = 18;
            }
        }
        this.clearKeyState();
    }

    private final void applyVolume() {
        this.soundPlayer.setAllVolume(this.volume);
    }

    /**
     * Draws a 140-wide, 30-high frame centred horizontally at y 60 with the message inside;
     * tickSaveSuccess decides when it goes away.
     */
    public final void drawSaveSuccess(final Graphics graphics) {
        int i       = 0;
        int j       = 0;
        int x       = (SCREEN_WIDTH - 140) / 2;
        final int y = 60;
        int w       = 140;
        int h       = 30;
        int k       = 0;
        UiDraw.drawFrame(graphics, x, y, w, h);
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        UiDraw.drawOutlinedText(graphics, "存储成功", SCREEN_WIDTH / 2, 68, 9383168, 16765440, 2);
    }

    int saveMsgTicks = 0;

    /**
     * The message stays for 11 paints: once the counter passes 10 it resets and the screen returns
     * to the flagged menu.
     */
    public final void tickSaveSuccess() {
        ++this.saveMsgTicks;
        if (this.saveMsgTicks > 10) {
            this.saveMsgTicks = 0;
            if (this.returnToMenu) {
                this.returnToMenu = false;
                this.screenState = 2;
                return;
            }
            if (this.returnToSubMenu) {
                this.returnToSubMenu = false;
                this.screenState = 3;
            }
        }
    }

    /**
     * Reuses the loading-bar animation without loading anything. From reset counters it takes 43
     * paints before pressFiveReady is set.
     */
    public final void drawProgressScreen(final Graphics graphics) {
        this.drawLoadingBar(graphics);
    }

    /**
     * Once the bar completes, the story scene takes over.
     */
    public final void updateProgressScreen() {
        if (this.pressFiveReady) {
            this.pressFiveReady = false;
            this.backgroundImage = null;
            this.screenState = 5;
        }
    }

    /**
     * 场景 17: 无存档提示 - 短暂显示后返回菜单
     */
    public final void drawNoRecord(final Graphics graphics) {
        // Same frame as the save message but at y 120.
        UiDraw.drawFrame(graphics, (SCREEN_WIDTH - 140) / 2, 120, 140, 30);
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        UiDraw.drawOutlinedText(graphics, "游戏无记录", SCREEN_WIDTH / 2, 128, 9383168, 16765440, 2);
    }

    int noRecordTicks = 0;

    /**
     * Same 11-paint timing as tickSaveSuccess.
     */
    public final void tickNoRecord() {
        ++this.noRecordTicks;
        if (this.noRecordTicks > 10) {
            this.noRecordTicks = 0;
            if (this.returnToMenu) {
                this.returnToMenu = false;
                this.screenState = 2;
                return;
            }
            if (this.returnToSubMenu) {
                this.returnToSubMenu = false;
                this.screenState = 3;
            }
        }
    }

    /**
     * Toggled on each paint, so the prompt alternates between two colors every frame.
     */
    boolean blinkOn  = false;

    public final void drawPressFive(final Graphics graphics) {
        UiDraw.fillRectColor(graphics, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT, 0);
        // The backdrop here is the fpng.bin image set when loading ended.
        graphics.drawImage(this.backgroundImage, 0, 28, 0);
        if (this.blinkOn) {
            this.blinkOn = false;
            graphics.setColor(16765440);
        } else {
            this.blinkOn = true;
            graphics.setColor(16777215);
        }
        // Anchor 33 is HCENTER|BOTTOM, so the text is centred with its bottom 5 pixels above the
        // screen edge.
        graphics.drawString("按\u201c5\u201d键继续", SCREEN_WIDTH / 2, SCREEN_HEIGHT - 5, 33);
    }

    public final void updatePressFive() {
        this.soundPlayer.play(6, -1);
        int i;
        // Only select (code 16, from key 5 or -5) continues; the soft keys do nothing here.
        if ((i = this.pollKey()) == 16) {
            this.backgroundImage = null;
            // The intro that follows uses m.bin image 2 as its backdrop.
            this.backgroundImage = ResourceLoader.loadImage("/res/m.bin", 2);
            this.blinkOn = false;
            this.screenState = 19;
        }
        this.clearKeyState();
    }


    /**
     * introStep selects how much of the menu layout is drawn; introTicks counts intro paints.
     */
    int introStep = 0;
    int introTicks = 0;

    /**
     * Builds the still menu layout from drawMenuBackground in three steps: the centre piece alone,
     * then the two middle parts, then all five parts.
     */
    public final void drawIntro(final Graphics graphics) {
        UiDraw.fillRectColor(graphics, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT, 0);
        graphics.drawImage(this.backgroundImage, 0, 28, 0);
        Sprite spr = Sprite.getSprite(1);
        spr.draw(graphics, logoX, this.logoY, 135);
        spr.draw(graphics, this.titleX, this.titleY, 93);
        if (this.introStep == 0) {
            spr.draw(graphics, this.centerX, this.centerY, 94);
        } else if (this.introStep == 1) {
            spr.draw(graphics, this.leftMidX, this.lowerY, 112);
            spr.draw(graphics, this.centerX, this.centerY, 94);
            spr.draw(graphics, this.rightMidX, this.lowerY, 112);
        } else if (this.introStep == 2) {
            spr.draw(graphics, this.leftIconX, this.lowerY, 110);
            spr.draw(graphics, this.leftMidX, this.lowerY, 112);
            spr.draw(graphics, this.centerX, this.centerY, 94);
            spr.draw(graphics, this.rightMidX, this.lowerY, 112);
            spr.draw(graphics, this.rightIconX, this.lowerY, 111);
        }
    }

    public final void tickIntro() {
        // The step advances when introTicks is 4, 9 and 14. When it reaches 3, both counters reset
        // and the main menu opens, so the intro lasts 15 paints.
        if (this.introTicks % 5 == 4) {
            ++this.introStep;
        }
        if (this.introStep == 3) {
            this.introStep = 0;
            this.introTicks = 0;
            this.screenState = 2;
        }
        ++this.introTicks;
    }

    /* ================================================================
     *  场景 8: 游戏失败画面 - 显示"游戏失败"，按键返回主菜单
     * ================================================================ */

    public final void drawGameLost(final Graphics graphics) {
        UiDraw.drawFrame(graphics, 0, -1, SCREEN_WIDTH, SCREEN_HEIGHT + 2);
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        graphics.setFont(Font.getFont(0, 0, 16));
        UiDraw.drawOutlinedText(graphics, "游  戏  失  败", SCREEN_WIDTH >> 1, 50, 9383168, 16765440, 2);
        graphics.setFont(Font.getFont(0, 0, 8));
        UiDraw.drawButton(graphics, 0, 0, true, 9383168, 16765440);
    }

    public final void updateGameLost() {
        int i;
        // Select or the left soft key returns to the main menu; nothing else is reset here.
        if (((i = this.pollKey()) == 16) || (i == 65536)) {
            this.screenState = 2;
        }
        this.clearKeyState();
    }


    public final void drawGameWon(final Graphics graphics) {
        UiDraw.drawFrame(graphics, 0, -1, SCREEN_WIDTH, SCREEN_HEIGHT + 2);
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        graphics.setFont(Font.getFont(0, 0, 16));
        UiDraw.drawOutlinedText(graphics, "游  戏  胜  利", SCREEN_WIDTH >> 1, 50, 9383168, 16765440, 2);
        graphics.setFont(Font.getFont(0, 0, 8));
        // The won screen draws its confirm label as plain outlined text at (10, 204) instead of a
        // button.
        UiDraw.drawOutlinedText(graphics, "确定", 10, 204, 9383168, 16765440, 0);
    }

    public final void updateGameWon() {
        int i;
        if (((i = this.pollKey()) == 16) || (i == 65536)) {
            this.screenState = 2;
        }
        this.clearKeyState();
    }

    /* ================================================================
     *  场景 20: 确认覆盖提示 - "是否覆盖当前进度"(是/否)
     * ================================================================ */

    String[] confirmStrings    = { "是否覆盖当前进度", "是", "否" };

    public final void drawOverwriteConfirm(final Graphics graphics) {
        final int centerX = SCREEN_WIDTH / 2;
        int yPos = SCREEN_HEIGHT / 2;
        UiDraw.fillRectColor(graphics, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT, 0x000000);
        // The loop bound comes from overwriteStrings, which has the same three entries as
        // confirmStrings; layout and highlight match the save prompt.
        for (int i = 0; i < this.overwriteStrings.length; ++i) {
            int color = 16765440;
            if (i == this.dialogIndex) {
                color = 0xffffff;
            }
            UiDraw.drawOutlinedText(graphics, confirmStrings[i], centerX, yPos, 9383168, color, 2);
            yPos += 20;
        }
    }

    /**
     * Navigation matches the save prompt and shares dialogIndex with it.
     */
    public final void updateOverwriteConfirm() {
        int i;
        if ((i = this.pollKey()) == 4) {
            if (this.dialogIndex > 1) {
                --this.dialogIndex;
            }
        } else if (i == 8) {
            if (this.dialogIndex < 2) {
                ++this.dialogIndex;
            }
        } else if (i == 16 || i == 65536) {
            // Yes zeroes and persists the save record, resets to a new game and starts the
            // progress bar; no returns to the main menu.
            if (this.dialogIndex == 1) {
                this.clearSaveBuffer();
                this.saveStore.save();
                this.initNewGameState();
                this.screenState = 16;
            } else if (this.dialogIndex == 2) {
                this.screenState = 2;
            }
            this.dialogIndex = 1;
        }
        this.clearKeyState();
    }


    /**
     * MIDP calls this when the canvas leaves the display. Sound stops, and a running story is
     * switched to the in-game menu with its backdrop, so play resumes at that menu.
     */
    public final void hideNotify() {
        soundPlayer.stop(false);
        if (screenState == 5) {
            backgroundImage = ResourceLoader.loadImage("/res/m.bin", 2);
            screenState = 3;
        }
    }

    /**
     * 按键映射：将 J2ME 键码映射为游戏内部按键常量
     * @param keyCode J2ME 键码
     * @return 内部按键码（1=左, 2=右, 4=上, 8=下, 16=确认, 65536=左软键, 131072=右软键/返回）
     */
    private int mapKeyCode(int keyCode) {
        // Each internal code is a distinct bit, and keyState holds one at a time. Codes 48 to 57
        // are Canvas KEY_NUM0 to KEY_NUM9, 42 is KEY_STAR and 35 is KEY_POUND; keys 2, 4, 6, 8 and
        // 5 double as up, left, right, down and select. Unlisted codes map to 0, which no handler
        // acts on.
        int mapped = 0;
        switch (keyCode) {
            // The values 1, 6, 2 and 5 accepted in these groups equal the Canvas game-action
            // constants UP, DOWN, LEFT and RIGHT.
            case -1:
            case 50:
            case 1:
            {
                mapped = 4;
                break;
            }

            case -2:
            case 56:
            case 6:
            {
                mapped = 8;
                break;
            }

            case -3:
            case 52:
            case 2:
            {
                mapped = 1;
                break;
            }

            case -4:
            case 54:
            case 5:
            {
                mapped = 2;
                break;
            }

            case -5:
            case 53:
            {
                mapped = 16;
                break;
            }

            // Star, pound and keys 0, 1, 3, 7 and 9 get their own bits, but no handler in this
            // class reads them.
            case 35:
            {
                mapped = 64;
                break;
            }

            case 42:
            {
                mapped = 32;
                break;
            }

            case 48:
            {
                mapped = 128;
                break;
            }

            case 49:
            {
                mapped = 256;
                break;
            }

            case 51:
            {
                mapped = 1024;
                break;
            }

            case 55:
            {
                mapped = 8192;
                break;
            }

            case 57:
            {
                mapped = 32768;
                break;
            }

            // -6 is the left soft key; -7 and -11 both map to the right soft key or back code.
            case -6:
            {
                mapped = 65536;
                break;
            }

            case -11:
            case -7:
            {
                mapped = 131072;
                break;
            }
        }
        return mapped;
    }

    public final void keyPressed(final int n) {
        // A new press replaces keyState, so a press not handled by a paint is lost if another
        // press arrives first.
        this.keyState = mapKeyCode(n);
        // Only the right soft key (131072) passes this test and reaches updateStory.
        if (this.keyState != 65536 && this.keyState == 131072) {
            this.updateStory();
        }
        this.pushKey(this.keyState);
    }

    /**
     * Releasing clears the key whether or not a paint has seen it yet.
     */
    public final void keyReleased(final int n) {
        this.keyState = 0;
    }

    /**
     * Writes at head and advances it with wrap. If head catches tail, the oldest entry is dropped,
     * so at most two entries are held. Trace: starting from 0/0, three pushes leave head 0 and
     * tail 1.
     */
    private final void pushKey(final int n) {
        keyHistory[keyHistoryHead] = n;
        keyHistoryHead++;
        if (keyHistoryHead >= 3) {
            keyHistoryHead = 0;
        }
        if (keyHistoryHead == keyHistoryTail) {
            keyHistoryTail++;
            if (keyHistoryTail >= 3) {
                keyHistoryTail = 0;
            }
        }
    }

    /**
     * Returns the current mapped key without consuming it; handlers call clearKeyState once they
     * have acted.
     */
    public final int pollKey() {
        return this.keyState;
    }

    /**
     * Called by each handler at the end of its frame so one press drives one action.
     */
    public final void clearKeyState() {
        this.keyState = 0;
    }

}
