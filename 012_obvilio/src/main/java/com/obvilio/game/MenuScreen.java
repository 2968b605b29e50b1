/*
 * Drives the game's front-end screens: a timed splash sequence, a staged resource loader with a
 * progress row, the pre-game and in-game menus, a volume panel, help and about text pages, and the
 * save, load, overwrite and no-record screens. Most methods are called once per frame for their
 * screen. They draw it, act on the canvas's pending action, and leave by writing canvas.gameState,
 * so the canvas decides which method runs next. Shared fields carry state from one screen to the
 * next: selection, loaded, confirmYes, the request flags and the shared background image. Saves go
 * through a fixed 299-slot int buffer packed into a 320-byte record: slot 0 takes four bytes, the
 * middle 292 slots one byte each, and the last six four bytes each.
 */
package com.obvilio.game;

import com.obvilio.engine.Animation;
import com.obvilio.engine.Sprite;
import com.obvilio.engine.SpriteRef;
import com.obvilio.util.RecordStore;
import com.obvilio.util.ResourceLoader;
import com.obvilio.util.SoundManager;
import com.obvilio.util.TextDrawer;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Each instance is bound to the GameScreen passed to its constructor, and it leaves every screen
 * by changing that canvas's gameState.
 */
public final class MenuScreen {
    public GameScreen canvas;
    /**
     * Index of the next runLoadStep call. It also sets how many progress icons paintLoading draws,
     * one per step already run.
     */
    public int loadStep = 0;
    public SoundManager soundManager;
    /**
     * Sprite sheet 4, fetched lazily by the menus on their first draw.
     */
    public Sprite imageSet;
    public int okX;
    public int okY;
    public int menuX;
    public int menuY;
    /**
     * Set once a save has been read in through paintReadProgress. Back navigation from the volume
     * and text screens picks state 21 when true and state 20 (or 27) when false; the game menu's
     * settings entry clears it.
     */
    public boolean loaded = false;
    /**
     * Splash phase 0..4 used by paintSplash; paintLoading resets it to 0 when loading ends.
     */
    private int stage;
    /**
     * Static, so the four splash images outlive the instance. Each is set to null once its phase
     * ends.
     */
    private static Image[] logoImages = new Image[4];
    /**
     * Indexed by sprite group id, so valid ids are 0..93. A non-null entry marks the group as
     * already built.
     */
    private static SpriteRef[][] spriteCache = new SpriteRef[94][];
    private long nowTime;
    private long stageStartTime;
    /**
     * One MIME type per player handed to SoundManager.createPlayers: entries 0 and 1 are WAV and 2
     * to 6 are MIDI, so seven players are requested.
     */
    public String[] audioTypes = new String[]{"audio/x-wav",
        "audio/x-wav", "audio/midi", "audio/midi", "audio/midi",
        "audio/midi", "audio/midi"};
    /**
     * Top of the filled strip under the loading picture; the strip runs to the bottom of the
     * screen.
     */
    int textBarY = 255;
    int loadTextX = 5;
    int loadTextY = 260;
    /**
     * Progress icons start at listX and use rowHeight as their horizontal step, so icon n sits at
     * listX + n * rowHeight; icon 3, for example, is at 15 + 36 = 51.
     */
    int listX = 15;
    int spriteY = 310;
    int rowHeight = 12;
    int iconX = 25;
    int iconY = 85;
    /**
     * Menu columns start at rowX and advance by rowSpacing, so column i is at 22 + 25 * i. rowY is
     * half the screen height plus 25, and the selected column is drawn 10 pixels higher.
     */
    int rowX = 22;
    int rowY = GameScreen.screenHeight / 2 + 25;
    int rowSpacing = 25;
    /**
     * Shared backdrop. The loader and the menus set it from m.bin, paintPressFive sets it from
     * fpng.bin, and paintReadProgress draws whatever it currently holds.
     */
    Image background = null;
    public int volumeBarX;
    public int volumeBarY;
    /**
     * Ranges over 0..100 in steps of 20 and doubles as the pixel width of the volume bar stripes.
     */
    public int volume = 80;
    /**
     * Upper bound for the main menu cursor, which stops at maxIndex - 1, that is 4.
     */
    public int maxIndex = 5;
    /**
     * Three strings per column with a blank middle one between two characters, so five columns use
     * all 15 entries; paintMainMenu walks them with a running index.
     */
    public String[] mainLabels = new String[]{"返", "", "回", "存", "",
        "储", "读", "", "取", "设", "", "置", "帮", "", "助"};
    /**
     * Remembered by the save-confirm and no-record screens to choose where to go after them.
     */
    boolean volumeRequested = false;
    boolean loadRequested = false;
    boolean exitRequested = false;
    /**
     * Upper bound for the game menu cursor, which stays within 1..5.
     */
    public int menuCount = 6;
    /**
     * Starts at 1 and is shared by both menus: paintMainMenu allows 0..4 and paintGameMenu allows
     * 1..5.
     */
    public int selection = 1;
    private String textContent;
    private int textOffset;
    /**
     * Filled by ResourceLoader.loadText. paintTextPage compares entries 0 and 1 to decide on a
     * next-page key, steps the offset by entry 1, and passes entries 1 to 4 to
     * TextDrawer.drawLines.
     */
    private int[] textMetrics = new int[5];
    /**
     * Same three-per-column layout as mainLabels, read by both drawing paths of paintGameMenu.
     */
    public final String[] gameLabels = new String[]{"开", "", "始", "读", "",
        "取", "设", "", "置", "帮", "", "助", "关", "", "于"};
    // 游戏菜单渐进显示
    public boolean fullyShown = false;
    /**
     * Number of columns drawn on the next reveal frame. It grows by one per frame until it reaches
     * 7, at which point fullyShown is set.
     */
    public int revealCount = 1;
    /**
     * Mirrors slot 0 of the save. Zero means no save, and each confirmed save stores the old value
     * plus one.
     */
    int savedCount = 0;
    /**
     * 299 slots. The record holds slot 0 as 4 bytes, slots 1..292 as 1 byte each and slots
     * 293..298 as 4 bytes each, for 4 + 292 + 24 = 320 bytes, the size passed to RecordStore.open.
     */
    int[] saveBuffer = new int[299];
    /**
     * Cursor into saveBuffer. The save and load routines start at its current value and reset it
     * to 0 afterwards, so it must be 0 on entry.
     */
    int bufferPos = 0;
    RecordStore recordStore;
    /**
     * Which option the yes/no screens highlight: the chosen option is drawn white, the other gold.
     */
    boolean confirmYes = false;
    /**
     * Screen to enter after a load finishes; 0 means state 11.
     */
    int returnScreen = 0;
    /**
     * Frame counter for the blinking prompt; it cycles through 0..5.
     */
    public int pressTimer = 0;
    /**
     * True while background holds the press-five picture, which tells the menus to reload their
     * m.bin image before drawing.
     */
    public boolean imageDirty = false;

    /**
     * Makes the first confirm on the volume panel before any load go to state 27, and later ones
     * to state 20.
     */
    public boolean firstPress = true;

    /**
     * Opens the 320-byte record store that matches the saveBuffer layout, builds the sound
     * players, and copies the soft-key label positions from the canvas, so those positions must be
     * set on the canvas before this runs.
     */
    public MenuScreen(GameScreen canvas) {
        this.canvas = canvas;
        recordStore = RecordStore.open("SwordMan-DouDIZhu", 320);
        soundManager = SoundManager.createPlayers(audioTypes);
        okX = this.canvas.useButtonX;
        okY = this.canvas.useButtonY;
        menuX = this.canvas.exitButtonX;
        menuY = this.canvas.exitButtonY;
    }

    /**
     * Advances one phase per call, or after 1400 ms for timed phases. Phase 0 loads the four logo
     * frames; 1 shows frame 0; 2 shows frames 1 and 2 on white with a credit line; 3 shows frame 3
     * centred; 4 shows a wait message and sets state 18. Timing is by wall clock, so the frame
     * rate affects smoothness but not duration.
     */
    protected final void paintSplash(Graphics g) {
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        if (stage == 0) {
            for (int i = 0; i < 4; ++i) {
                logoImages[i] = ResourceLoader.loadImage("/res/logo.bin", i);
            }
            ++stage;
            // Starts phase 1's 1400 ms window; each timed phase restarts the window as it exits.
            stageStartTime = System.currentTimeMillis();
        } else if (stage == 1) {
            g.drawImage(logoImages[0], GameScreen.screenWidth / 2,
                    (GameScreen.screenHeight - logoImages[0].getHeight()) / 2,
                    Graphics.HCENTER | Graphics.TOP);
            nowTime = System.currentTimeMillis();
            if (nowTime - stageStartTime > 1400) {
                ++stage;
                stageStartTime = System.currentTimeMillis();
                // Frees each frame once its phase ends; the phase checks ensure a freed frame is
                // not drawn again.
                logoImages[0] = null;
            }
        } else if (stage == 2) {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            g.drawImage(logoImages[1], 15, 15, Graphics.TOP | Graphics.LEFT);
            g.drawImage(logoImages[2], GameScreen.screenWidth / 2, 103, Graphics.HCENTER | Graphics.TOP);
            g.setColor(155, 166, 173);
            g.drawString("星河游戏代理发行", GameScreen.screenWidth / 2, logoImages[2].getHeight() + 105, Graphics.HCENTER | Graphics.TOP);
            nowTime = System.currentTimeMillis();
            if (nowTime - stageStartTime > 1400) {
                ++stage;
                stageStartTime = System.currentTimeMillis();
                logoImages[1] = null;
                logoImages[2] = null;
            }
        } else if (stage == 3) {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            g.drawImage(logoImages[3], (GameScreen.screenWidth - logoImages[3].getWidth()) / 2, (GameScreen.screenHeight - logoImages[3].getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
            nowTime = System.currentTimeMillis();
            // No new start time is taken here because phase 4 is not timed.
            if (nowTime - stageStartTime > 1400) {
                ++stage;
                logoImages[3] = null;
            }
        } else if (stage == 4) {
            g.setColor(0, 0, 0);
            g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            g.setColor(0xFFFFFF);
            g.drawString("请等待", GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, Graphics.HCENTER | Graphics.TOP);
            canvas.gameState = 18;
        }
    }

    /**
     * One loading frame: draws the backdrop, a label and loadStep icons from animation 54, then
     * runs the loader step whose index equals loadStep and advances it. With 19 steps (0..18), the
     * row reaches 18 icons on the last call before state 19 takes over. Group 54 is loaded here
     * because its icon is drawn before any step runs; loadSpriteGroup skips the rebuild after the
     * first call.
     */
    public final void paintLoading(Graphics g) {
        Animation.load(54, 1);
        loadSpriteGroup(54, 1);
        // The backdrop image is reloaded on every call.
        background = ResourceLoader.loadImage("/res/m.bin", 2);
        g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
        // Fills with whatever colour is currently set on g.
        g.fillRect(0, textBarY, GameScreen.screenWidth, GameScreen.screenHeight - textBarY);
        g.setColor(141, 252, 251);
        g.drawString("数据读取中...", loadTextX, loadTextY, Graphics.TOP | Graphics.LEFT);
        int x = listX;
        for (int i = 0; i < loadStep; ++i) {
            g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            Animation.getAnimation(54).paint(g, x, spriteY, 0, 0, 0);
            x += rowHeight;
        }

        // 循环加载游戏资源
        boolean done = runLoadStep(canvas, loadStep++);
        // Once step 18 has run, the splash phase is reset and state 19 takes over.
        if (done) {
            stage = 0;
            canvas.gameState = 19;
        }
    }

    /**
     * Maps a step to a slice of sprite groups. Steps 0..9 and 11..17 load groups 5n to 5n+4 (step
     * 3 loads 15..19), step 10 loads 50..53, and step 18 loads 90..93 plus the map picture and
     * scene sprite. Group 54 is left to paintLoading. Returns true only for step 18; any other
     * value does its slice, or nothing if out of range, and returns false.
     */
    public final boolean runLoadStep(GameScreen screen, int step) {
        switch (step) {
        case 0:
            preloadSprites(0, 5);
            break;
        case 1:
            preloadSprites(5, 5);
            break;
        case 2:
            preloadSprites(10, 5);
            break;
        case 3:
            preloadSprites(15, 5);
            break;
        case 4:
            preloadSprites(20, 5);
            break;
        case 5:
            preloadSprites(25, 5);
            break;
        case 6:
            preloadSprites(30, 5);
            break;
        case 7:
            preloadSprites(35, 5);
            break;
        case 8:
            preloadSprites(40, 5);
            break;
        case 9:
            preloadSprites(45, 5);
            break;
        case 10:
            preloadSprites(50, 4);
            break;
        case 11:
            preloadSprites(55, 5);
            break;
        case 12:
            preloadSprites(60, 5);
            break;
        case 13:
            preloadSprites(65, 5);
            break;
        case 14:
            preloadSprites(70, 5);
            break;
        case 15:
            preloadSprites(75, 5);
            break;
        case 16:
            preloadSprites(80, 5);
            break;
        case 17:
            preloadSprites(85, 5);
            break;
        case 18:
            preloadSprites(90, 4);
            canvas.background = ResourceLoader.loadImage("/res/map.bin", 0);
            // sceneReady is set only after both the map picture and sprite 0 are assigned.
            canvas.sceneSprite = Sprite.getSprite(0);
            canvas.sceneReady = true;
            // The sheet loaded here is what the menus later fetch through Sprite.getSprite(4).
            Sprite.load(4, 1);
            return true;
        }

        return false;
    }

    /**
     * Loads animations start..start+count-1 and builds the cached SpriteRefs for each; for
     * example, (50, 4) covers 50, 51, 52 and 53.
     */
    public final void preloadSprites(int start, int count) {
        for (int i = start; i < start + count; ++i) {
            Animation.load(i, 1);
            loadSpriteGroup(i, 1);
        }
    }

    /**
     * Builds frameCount SpriteRef objects for a group, each made from the group's animation, and
     * stores them once. Repeat calls with the same id return at once, even if frameCount differs.
     * The animation must already be loaded, which the callers ensure by calling Animation.load
     * first. A groupId outside 0..93 throws ArrayIndexOutOfBoundsException.
     */
    public static final void loadSpriteGroup(int groupId, int frameCount) {
        if (spriteCache[groupId] != null) {
            return;
        }
        spriteCache[groupId] = new SpriteRef[frameCount];
        for (int i = 0; i < frameCount; ++i) {
            spriteCache[groupId][i] = SpriteRef.create(groupId, Animation.getAnimation(groupId));
        }
    }

    /**
     * Draws the volume panel and records the bar position. The bar is a 104x14 frame around a
     * 102x12 well, with five stripes whose width equals volume; at volume 100 the stripes leave
     * one pixel of well on each side.
     */
    public final void paintVolumeMenu(Graphics g, int x, int y) {
        canvas.dialog.drawBox(g, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        g.setColor(255, 255, 255);
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        g.drawString("小", GameScreen.screenWidth / 2 - 70, GameScreen.screenHeight / 2, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        g.drawString("大", GameScreen.screenWidth / 2 + 62, GameScreen.screenHeight / 2, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        g.drawString("音量调节", GameScreen.screenWidth / 2, GameScreen.screenHeight / 2 - 20, Graphics.HCENTER | Graphics.TOP);
        g.drawString("左右键调节音量", GameScreen.screenWidth / 2, GameScreen.screenHeight / 2 + 20, Graphics.HCENTER | Graphics.TOP);
        volumeBarX = x;
        volumeBarY = y;
        g.setColor(0xFFF000);
        g.fillRect(volumeBarX - 1, volumeBarY - 1, 104, 14);
        g.setColor(0x12C4);
        g.fillRect(volumeBarX, volumeBarY, 102, 12);
        // 按颜色分层绘制音量条
        int offset = 0;
        for (int i = 0; i < colors.length; i++) {
            int color = colors[i];
            g.setColor(color);
            offset += (i != 0) ? widths[i - 1] : 0;
            g.fillRect(volumeBarX + 1, volumeBarY + 1 + offset, volume, widths[i]);
        }
    }

    /**
     * Parallel arrays: colors[i] is drawn with height widths[i], so both must have the same
     * length.
     */
    private static final int[] colors = new int[]{0xFA8800, 0xFFD800, 0xFABF00, 0xFFD800, 0xBE5703};
    private static final int[] widths = new int[]{1, 3, 2, 2, 2};

    /**
     * Applies one pending action, then draws. Action 1 lowers and action 2 raises volume by 20 and
     * pushes the new value to every player; 16 or 65536 leaves the panel. The pending action is
     * cleared on every call, so a key acts only once.
     */
    public final void updateVolumeMenu(Graphics g, int x, int y) {
        int key = canvas.getPendingAction();
        int nextState = 0;
        switch (key) {
        case 1:
            // The guards test only before stepping, so volume stays a multiple of 20 within 0..100
            // as long as it starts on one. From 80, one raise gives 100, and further raises leave
            // it at 100.
            if (volume > 0) {
                volume -= 20;
            }
            soundManager.setAllVolume(volume);
            break;
        case 2:
            if (volume < 100) {
                volume += 20;
            }
            soundManager.setAllVolume(volume);
            break;
        case 16:
        case 65536:
            // Before any load, the first confirm goes to state 27 and later ones to state 20;
            // after a load, confirm goes to state 21.
            if (loaded == false) {
                if (firstPress) {
                    nextState = 27;
                    firstPress = false;
                } else {
                    nextState = 20;
                }
            } else {
                nextState = 21;
            }
            canvas.gameState = nextState;
            break;
        }
        canvas.clearPendingAction();
        paintVolumeMenu(g, x, y);
        TextDrawer.drawOutlined(g, "确定", okX + 5, okY - 5, 0x8F2D00, 0xFFD200, 2);
    }

    /**
     * Draws five label columns and a closing plain column, then handles one action: 1 and 2 move
     * the cursor within 0..4, and 16 or 65536 act on the selected column.
     */
    public final void paintMainMenu(Graphics g) {
        if (imageSet == null) {
            imageSet = Sprite.getSprite(4);
        }
        int x = rowX;
        int y = 0;
        int spr = 3;
        int animFrame = 0;
        if (imageDirty) {
            background = ResourceLoader.loadImage("/res/m.bin", 2);
            imageDirty = false;
        }
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        g.drawImage(background, 0, 30, 0);
        imageSet.paint(g, iconX, iconY, 0);
        imageSet.paint(g, 15, 5, 7);
        // Columns 0..4 each draw a card, an icon frame cycling through 3..6 (so column 4 reuses 3)
        // and three strings 15 pixels apart. Column 5 draws frame 2 only.
        for (int i = 0; i < 6; i++) {
            if (i < 5) {
                y = rowY;
                if (i == selection) {
                    y = rowY - 10;
                }
                imageSet.paint(g, x, y, 1);
                g.setColor(99, 0, 0);
                int end = animFrame + 3;
                imageSet.paint(g, x + 5, y + 4, spr);
                if (++spr == 7) {
                    spr = 3;
                }
                // animFrame carries over between columns, so column c reads mainLabels[3c..3c+2].
                for (; animFrame < end; animFrame++) {
                    g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                    g
                            .drawString(mainLabels[animFrame], x + 10, y
                                    + 15, Graphics.HCENTER | Graphics.TOP);
                    y += 15;
                }
            } else {
                y = rowY;
                imageSet.paint(g, x, y, 2);
            }
            x += rowSpacing;
        }

        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        TextDrawer.drawOutlined(g, "确定", okX, okY, 0x8F2D00, 0xFFD200,
                2);
        TextDrawer.drawOutlined(g, "主菜单", menuX - 5, menuY, 0x8F2D00,
                0xFFD200, 2);
        int key = canvas.getPendingAction();
        switch (key) {
        case 1:
            selection--;
            if (selection < 0) {
                selection = 0;
            }
            break;
        case 2:
            selection++;
            if (selection >= maxIndex) {
                selection = maxIndex - 1;
            }
            break;
        case 16:
        case 65536:
            switch (selection) {
            case 0:
                // Returns to whatever state the canvas stored in resumeState.
                canvas.gameState = canvas.resumeState;
                break;
            case 1:
                volumeRequested = true;
                exitRequested = false;
                canvas.gameState = 23;
                break;
            case 2:
                // When a save exists, loadSaveData also copies the record into the live game
                // fields before state 24 is entered.
                loadSaveData();
                // loadRequested makes the no-record screen go back to state 21 instead of 20.
                if (savedCount == 0) {
                    loadRequested = true;
                    canvas.gameState = 42;
                } else {
                    canvas.gameState = 24;
                }
                break;
            case 3:
                canvas.gameState = 19;
                break;
            case 4:
                // Text block 1 of string.bin is shown by the text page screen (state 25), starting
                // from its first page.
                textContent = ResourceLoader
                        .loadText("/res/string.bin", 1, textMetrics);
                textOffset = 0;
                canvas.gameState = 25;
                break;
            }
            canvas.clearPendingAction();
            canvas.resetKeyQueue();
            break;
        // Goes to the save-confirm screen (state 23) with exitRequested set, so declining there
        // leads to state 20. This path returns before the clears below.
        case 0x20000:
            exitRequested = true;
            canvas.gameState = 23;
            return;
        }
        canvas.clearPendingAction();
        canvas.resetKeyQueue();
    }

    /**
     * Has two modes. Until fullyShown, each call draws one more column and ignores input. After
     * that it draws all seven columns with the selection lifted and handles actions. The first and
     * last columns are plain frames; columns 1..5 hold labels from gameLabels.
     */
    public final void paintGameMenu(Graphics g) {
        int x = 0;
        int y = 0;
        int spr = 3;
        int animFrame = 0;

        if (imageSet == null) {
            imageSet = Sprite.getSprite(4);
        }
        if (!fullyShown) {
            x = rowX;
            y = rowY;
            if (imageDirty) {
                background = ResourceLoader.loadImage("/res/m.bin", 1);
                imageDirty = false;
            }
            g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            g.drawImage(background, 0, 30, 0);
            imageSet.paint(g, iconX, iconY, 0);
            imageSet.paint(g, 15, 5, 7);
            for (int i = 0; i < revealCount; ++i) {
                if (i == 0) {
                    imageSet.paint(g, x, y, 2);
                } else if (i > 0 && i < 6) {
                    y = rowY;
                    imageSet.paint(g, x, y, 1);
                    g.setColor(99, 0, 0);
                    int end = animFrame + 3;
                    imageSet.paint(g, x + 5, y + 4, spr);
                    if (++spr == 7) {
                        spr = 3;
                    }
                    for (; animFrame < end; animFrame++) {
                        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                        g.drawString(gameLabels[animFrame], x + 10, y + 15, Graphics.HCENTER | Graphics.TOP);
                        y += 15;
                    }
                } else {
                    y = rowY;
                    imageSet.paint(g, x, y, 2);
                }
                x += rowSpacing;
            }
            // revealCount starts at 1, so six reveal frames draw 1 to 6 columns; the seventh
            // column first appears in the full-menu branch.
            if (++revealCount == 7) {
                fullyShown = true;
            }
        } else {
            x = rowX;
            y = 0;
            spr = 3;
            animFrame = 0;
            if (imageDirty) {
                background = ResourceLoader.loadImage("/res/m.bin", 1);
                imageDirty = false;
            }
            g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            g.drawImage(background, 0, 30, 0);
            imageSet.paint(g, iconX, iconY, 0);
            imageSet.paint(g, 15, 5, 7);
            for (int i = 0; i < 7; ++i) {
                if (i > 0 && i < 6) {
                    y = rowY;
                    if (i == selection) {
                        y = rowY - 10;
                    }
                    imageSet.paint(g, x, y, 1);
                    g.setColor(99, 0, 0);
                    int end = animFrame + 3;
                    imageSet.paint(g, x + 5, y + 4, spr);
                    if (++spr == 7) {
                        spr = 3;
                    }
                    for (; animFrame < end; animFrame++) {
                        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                        g.drawString(gameLabels[animFrame], x + 10, y + 15, Graphics.HCENTER | Graphics.TOP);
                        y += 15;
                    }
                } else {
                    y = rowY;
                    imageSet.paint(g, x, y, 2);
                }
                x += rowSpacing;
            }
            g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            TextDrawer.drawOutlined(g, "确定", okX, okY, 0x8F2D00, 0xFFD200, 2);
            TextDrawer.drawOutlined(g, "退出", menuX, menuY, 0x8F2D00, 0xFFD200, 2);
            int key = canvas.getPendingAction();
            switch (key) {
            case 1:
                selection--;
                if (selection < 1) {
                    selection = 1;
                }
                break;
            case 2:
                selection++;
                // The cursor stays within 1..5, matching the five label columns.
                if (selection >= menuCount) {
                    selection = menuCount - 1;
                }
                break;
            case 16:
            case 65536:
                switch (selection) {
                case 0:
                    canvas.gameState = 22;
                    break;
                case 1:
                    // Starting play stops the current sound first. If a save exists, state 41
                    // follows; otherwise progress, profile, battle and the per-round arrays are
                    // reset here and state 28 begins.
                    soundManager.stop(false);
                    loadSaveData();
                    if (savedCount > 0) {
                        canvas.gameState = 41;
                    } else {
                        canvas.gameState = 28;
                        canvas.progress = 0;
                        canvas.dialog.model.resetFlags();
                        canvas.profile.reset();
                        canvas.battle = null;
                        canvas.paused = false;
                        canvas.dataReady = true;
                        canvas.optionA = false;
                        canvas.optionB = false;
                        canvas.optionC = false;
                        canvas.optionD = false;
                        canvas.optionE = false;
                        canvas.optionIndex = 0;
                        canvas.tableOrder[0] = 1;
                        canvas.sessionFlag = false;
                        // Three entries are cleared in each array, so playCounts, lastPlays and
                        // roundScores need at least three elements.
                        for (int i = 0; i < 3; i++) {
                            canvas.playCounts[i] = 0;
                            canvas.lastPlays[i] = 0;
                            canvas.roundScores[i] = 0;
                        }
                    }
                    break;
                case 2:
                    loadSaveData();
                    if (savedCount == 0) {
                        canvas.gameState = 42;
                    } else {
                        canvas.gameState = 24;
                    }
                    soundManager.stop(false);
                    break;
                case 3:
                    // Clearing loaded sends the volume and text screens to state 20 or 27
                    // afterwards instead of 21.
                    loaded = false;
                    canvas.gameState = 19;
                    break;
                case 4:
                    textContent = ResourceLoader
                            .loadText("/res/string.bin", 1, textMetrics);
                    textOffset = 0;
                    canvas.gameState = 25;
                    break;
                case 5:
                    // Text block 0 goes to state 26, and this path returns without the clears
                    // below.
                    textContent = ResourceLoader
                            .loadText("/res/string.bin", 0, textMetrics);
                    textOffset = 0;

                    canvas.gameState = 26;
                    return;
                }
                canvas.clearPendingAction();
                canvas.resetKeyQueue();
                break;
            case 0x20000:
                ((MIDlet) canvas.midlet).notifyDestroyed();
            }
            canvas.clearPendingAction();
            canvas.resetKeyQueue();
        }
    }

    /**
     * Asks whether to save: actions 4 and 8 pick yes and no, and 16 or 65536 confirm. On yes, the
     * live game fields are packed into saveBuffer in a fixed order and the whole buffer is written
     * with the record layout and saved. On no, the request flags pick the next state. Every call
     * clears the pending action.
     */
    public final void paintSaveConfirm(Graphics g) {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        TextDrawer.drawOutlined(g, "是否要存档？", GameScreen.screenWidth / 2, 100, 0x8F2D00, 0xFFD200, 2);

        if (confirmYes) {
            TextDrawer.drawOutlined(g, "是", GameScreen.screenWidth / 2,
                    140, 0x8F2D00, 0xffffff, 2);
            TextDrawer.drawOutlined(g, "否", GameScreen.screenWidth / 2,
                    160, 0x8F2D00, 0xFFD200, 2);
        } else {
            TextDrawer.drawOutlined(g, "是", GameScreen.screenWidth / 2,
                    140, 0x8F2D00, 0xFFD200, 2);
            TextDrawer.drawOutlined(g, "否", GameScreen.screenWidth / 2,
                    160, 0x8F2D00, 0xffffff, 2);
        }
        int key = canvas.getPendingAction();
        switch (key) {
        case 4:
            confirmYes = true;
            break;
        case 8:
            confirmYes = false;
            break;
        case 16:
        case 65536:
            if (confirmYes) {
                // The stored count is the previous value plus one, so starting from 0, slot 0
                // becomes 1, which loadSaveData reads as a save.
                savedCount++;
                saveBuffer[bufferPos++] = savedCount;
                // Slots 1 and 7 are written as the constants 0 and 3, and slot 3 as 33 or 11
                // depending on sideFlag. loadSaveData reads these back as progress, difficulty and
                // the return screen.
                saveBuffer[bufferPos++] = 0;
                saveBuffer[bufferPos++] = canvas.mapStage;
                if (canvas.sideFlag) {
                    saveBuffer[bufferPos++] = 33;
                } else {
                    saveBuffer[bufferPos++] = 11;
                }
                saveBuffer[bufferPos++] = canvas.dialog.textIndex;
                saveBuffer[bufferPos++] = canvas.dialog.iconIndex;
                if (canvas.dialog.model.endingReached) {
                    saveBuffer[bufferPos++] = 1;
                } else {
                    saveBuffer[bufferPos++] = 0;
                }
                saveBuffer[bufferPos++] = 3;
                saveBuffer[bufferPos++] = canvas.settings.speed;
                saveBuffer[bufferPos++] = canvas.dialog.state;
                saveBuffer[bufferPos++] = canvas.dialog.prevState;
                // The array lengths decide every later slot index, so loadSaveData must walk
                // arrays of the same lengths in the same order, or every following field shifts.
                for (int i = 0; i < canvas.dialog.model.stats.length; i++) {
                    saveBuffer[bufferPos++] = canvas.dialog.model.stats[i];
                }
                for (int i = 0; i < canvas.dialog.model.chosenEvents.length; i++) {
                    saveBuffer[bufferPos++] = canvas.dialog.model.chosenEvents[i];
                }
                for (int i = 0; i < canvas.dialog.model.visitedEvents.length; i++) {
                    saveBuffer[bufferPos++] = canvas.dialog.model.visitedEvents[i];
                }
                for (int i = 0; i < canvas.dialog.getInventory().length; i++) {
                    saveBuffer[bufferPos++] = canvas.dialog.getInventory()[i];
                }
                for (int i = 0; i < canvas.dialog.getFlags().length; i++) {
                    saveBuffer[bufferPos++] = canvas.dialog.getFlags()[i];
                }
                saveBuffer[bufferPos++] = canvas.dialog.getCharm();
                saveBuffer[bufferPos++] = canvas.dialog.getHealth();
                saveBuffer[bufferPos++] = canvas.dialog.getMood();
                saveBuffer[bufferPos++] = canvas.dialog.getScore();
                saveBuffer[bufferPos++] = canvas.dialog.getTitle();
                saveBuffer[bufferPos++] = canvas.dialog.getRank();
                saveBuffer[bufferPos++] = canvas.dialog.getMoney();
                saveBuffer[bufferPos++] = canvas.extras[1];
                saveBuffer[bufferPos++] = canvas.extras[2];
                // Slot i goes to byte offset p: slot 0 at 0..3, slots 1..292 at offset i + 3, and
                // slots 293..298 at 296, 300 and on to 316, ending at byte 320.
                int p = 0;
                for (int i = 0; i < saveBuffer.length; i++) {
                    if (i == 0) {
                        recordStore.writeValue(p, 4, saveBuffer[i]);
                        p += 4;
                    } else if (i > 0 && i < saveBuffer.length - 6) {
                        recordStore.writeValue(p, 1, saveBuffer[i]);
                        p++;
                    } else {
                        recordStore.writeValue(p, 4, saveBuffer[i]);
                        p += 4;
                    }
                }
                // Resetting the cursor lets the next save or load start at slot 0. Slots beyond
                // those filled here keep whatever the buffer held before.
                bufferPos = 0;
                // The success box is drawn only when save() returns true, while the move to state
                // 7 with a delay of 10 happens either way.
                if (recordStore.save()) {
                    canvas.dialog.drawBox(g, GameScreen.screenWidth / 2 - 50,
                            25, 100, 36);
                    g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                    TextDrawer.drawOutlined(g, "存档成功",
                            GameScreen.screenWidth / 2, 35, 0x8F2D00, 0xFFD200, 2);
                }
                canvas.gameState = 7;
                canvas.stateDelay = 10;
            } else if (!confirmYes && exitRequested) {
                canvas.gameState = 20;
            } else if (volumeRequested) {
                canvas.gameState = 21;
                exitRequested = false;
            }
        }
        canvas.clearPendingAction();
    }

    /**
     * Reads the whole record into saveBuffer using the same 4/1/4-byte layout. If slot 0 is
     * nonzero, it then copies the slots into the live game in the order paintSaveConfirm wrote
     * them. bufferPos must be 0 on entry because parsing starts there.
     */
    public final void loadSaveData() {
        int p = 0;
        for (int i = 0; i < saveBuffer.length; i++) {
            if (i == 0) {
                saveBuffer[i] = recordStore.readValue(p, 4);
                p += 4;
            } else if (i > 0 && i < saveBuffer.length - 6) {
                saveBuffer[i] = recordStore.readValue(p, 1);
                p++;
            } else {
                saveBuffer[i] = recordStore.readValue(p, 4);
                p += 4;
            }
        }

        savedCount = saveBuffer[bufferPos++];
        // Zero in slot 0 means no save: the cursor is reset and nothing else changes, and the
        // menus use this to pick the no-record screen.
        if (savedCount == 0) {
            bufferPos = 0;
            return;
        }
        canvas.progress = saveBuffer[bufferPos++];
        canvas.mapStage = saveBuffer[bufferPos++];
        // Kept for paintReadProgress, which falls back to state 11 when this is 0.
        returnScreen = saveBuffer[bufferPos++];
        canvas.dialog.textIndex = saveBuffer[bufferPos++];
        canvas.dialog.iconIndex = saveBuffer[bufferPos++];
        if (saveBuffer[bufferPos++] == 1) {
            canvas.dialog.model.endingReached = true;
        } else {
            canvas.dialog.model.endingReached = false;
        }
        canvas.settings.difficulty = saveBuffer[bufferPos++];
        canvas.settings.speed = saveBuffer[bufferPos++];
        canvas.dialog.state = saveBuffer[bufferPos++];
        canvas.dialog.prevState = saveBuffer[bufferPos++];
        for (int i = 0; i < canvas.dialog.model.stats.length; i++) {
            canvas.dialog.model.stats[i] = saveBuffer[bufferPos++];
        }
        for (int i = 0; i < canvas.dialog.model.chosenEvents.length; i++) {
            canvas.dialog.model.chosenEvents[i] = saveBuffer[bufferPos++];
        }
        for (int i = 0; i < canvas.dialog.model.visitedEvents.length; i++) {
            canvas.dialog.model.visitedEvents[i] = saveBuffer[bufferPos++];
        }
        // The loop bounds come from the dialog arrays while the values land in the profile arrays,
        // so the profile arrays must be at least that long.
        for (int i = 0; i < canvas.dialog.getInventory().length; i++) {
            canvas.profile.skillCounts[i] = saveBuffer[bufferPos++];
        }
        for (int i = 0; i < canvas.dialog.getFlags().length; i++) {
            canvas.profile.skillLearned[i] = saveBuffer[bufferPos++];
        }
        canvas.profile.level = saveBuffer[bufferPos++];
        canvas.profile.titleIndex = saveBuffer[bufferPos++];
        canvas.profile.pendingAction = saveBuffer[bufferPos++];
        canvas.profile.exp = saveBuffer[bufferPos++];
        canvas.profile.stamina = saveBuffer[bufferPos++];
        canvas.profile.maxStamina = saveBuffer[bufferPos++];
        canvas.profile.money = saveBuffer[bufferPos++];
        canvas.extras[1] = saveBuffer[bufferPos++];
        canvas.extras[2] = saveBuffer[bufferPos++];
        bufferPos = 0;
        canvas.paused = false;
        // Requires canvas.battle to be non-null whenever a save exists.
        canvas.battle.active = true;
        canvas.dataReady = true;
        canvas.optionA = false;
        canvas.optionB = false;
        canvas.optionC = false;
        canvas.optionD = false;
        canvas.optionE = false;
        canvas.optionIndex = 0;
        canvas.tableOrder[0] = 1;
        canvas.sessionFlag = false;
        for (int i = 0; i < 3; i++) {
            canvas.playCounts[i] = 0;
            canvas.lastPlays[i] = 0;
            canvas.roundScores[i] = 0;
        }
    }

    /**
     * Shows a prompt over the fpng picture until action 16 arrives, then goes to state 20. The
     * picture is loaded only on the first call, and imageDirty marks the shared background as
     * replaced.
     */
    public final void paintPressFive(Graphics g) {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        if (!imageDirty) {
            background = ResourceLoader.loadImage("/res/fpng.bin", 0);
            imageDirty = true;
        }
        g.drawImage(background, 0, 25, Graphics.TOP | Graphics.LEFT);
        g.fillRect(0, 255, GameScreen.screenWidth, GameScreen.screenHeight - 255);
        // pressTimer runs through 0..5, so the text is red for three frames and cyan for three.
        if (pressTimer < 3) {
            g.setColor(255, 0, 0);
        } else {
            g.setColor(0, 255, 255);
        }
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        g.drawString("按“5”键继续", GameScreen.screenWidth / 2, GameScreen.screenHeight - 40, Graphics.HCENTER | Graphics.TOP);
        pressTimer++;
        if (pressTimer == 6) {
            pressTimer = 0;
        }
        int key = canvas.getPendingAction();
        // Other actions are left pending; only 16 is cleared.
        if (key == 16) {
            canvas.gameState = 20;
            canvas.clearPendingAction();
        }
    }

    // 存档读取进度
    int revealStep = 0;
    /**
     * Counters for paintReadProgress: revealStep is the icon count, revealTick the call count, and
     * revealDone the exit signal that lasts one call.
     */
    int revealTick = 0;
    boolean revealDone = false;

    /**
     * Plays a timed progress row after a load, adding one icon every second call until 18 are
     * drawn (about 36 calls). It then enters the saved return screen or state 11 and sets loaded.
     */
    public final void paintReadProgress(Graphics g) {
        TextDrawer.fillRect(g, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight, 0);
        // Draws whatever background currently holds, as set by the last menu or press-five screen.
        g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setColor(60, 232, 234);
        g.drawString("读取进度中...", loadTextX, loadTextY + 3,
                Graphics.TOP | Graphics.LEFT);
        int x = listX;
        int y = spriteY + 3;
        int i = 0;
        Animation anim = Animation.getAnimation(54);
        while (i < revealStep) {
            anim.paint(g, x, y, 0, 0, 0);
            x += rowHeight;
            i++;
        }
        // At 18 the counters reset, so the next load starts from an empty row, and revealDone
        // triggers the exit in the same call.
        if (revealStep == 18) {
            revealStep = 0;
            revealTick = 0;
            revealDone = true;
        } else {
            revealTick++;
            if (revealTick % 2 == 0) {
                revealStep++;
            }
        }
        if (revealDone) {
            revealDone = false;
            if (returnScreen != 0) {
                canvas.gameState = returnScreen;
            } else {
                canvas.gameState = 11;
            }
            loaded = true;
        }
    }

    /**
     * Pages through textContent loaded by a menu. Key 0x10000 advances by one page of
     * textMetrics[1], or wraps to the start when drawLines reports the text finished; 0x20000
     * leaves. Keys are read with dequeueKey rather than the pending action.
     */
    public final void paintTextPage(Graphics g) {
        canvas.dialog.drawBox(g, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        // The next-page soft key label appears only when textMetrics[0] is greater than
        // textMetrics[1].
        if (textMetrics[0] > textMetrics[1]) {
            TextDrawer.drawSoftKeys(g, GameScreen.screenWidth, GameScreen.screenHeight, "下一页", "返回");
        } else {
            TextDrawer.drawSoftKeys(g, GameScreen.screenWidth, GameScreen.screenHeight, null, "返回");
        }
        g.setColor(135, 112, 83);
        boolean done = TextDrawer.drawLines(g,
                textContent,
                textOffset,
                textMetrics[1],
                textMetrics[2],
                textMetrics[3],
                textMetrics[4],
                20);

        int key = canvas.dequeueKey();
        if (key == 0x10000) {
            if (done) {
                textOffset = 0;
            } else {
                textOffset += textMetrics[1];
            }
            canvas.resetKeyQueue();
            canvas.clearPendingAction();
        } else if (key == 0x20000) {
            textOffset = 0;
            // Back goes to state 20 before a load and to 21 after one; the text is dropped and
            // loaded again the next time it is opened.
            if (!loaded) {
                canvas.gameState = 20;
            } else {
                canvas.gameState = 21;
            }
            textContent = null;
            canvas.resetKeyQueue();
            canvas.clearPendingAction();
        }
    }

    /**
     * Asks whether to overwrite. Yes wipes the record and starts fresh at state 28; no or the soft
     * key returns to state 20.
     */
    public final void paintOverwriteConfirm(Graphics g) {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        TextDrawer.drawOutlined(g, "是否要覆盖存档？", GameScreen.screenWidth / 2, 100, 0x8F2D00, 0xFFD200, 2);
        if (confirmYes) {
            TextDrawer.drawOutlined(g, "是", GameScreen.screenWidth / 2,
                    140, 0x8F2D00, 0xffffff, 2);
            TextDrawer.drawOutlined(g, "否", GameScreen.screenWidth / 2,
                    160, 0x8F2D00, 0xFFD200, 2);
        } else {
            TextDrawer.drawOutlined(g, "是", GameScreen.screenWidth / 2,
                    140, 0x8F2D00, 0xFFD200, 2);
            TextDrawer.drawOutlined(g, "否", GameScreen.screenWidth / 2,
                    160, 0x8F2D00, 0xffffff, 2);
        }
        int key = canvas.getPendingAction();
        switch (key) {
        case 4:
            confirmYes = true;
            break;
        case 8:
            confirmYes = false;
            break;
        case 0x20000:
            canvas.gameState = 20;
            break;
        case 16:
        case 65536:
            if (confirmYes == true) {
                returnScreen = 0;
                // 清零存档数据并写回记录
                clearSaveBuffer();
                recordStore.save();
                savedCount = 0; // 清空存档
                canvas.gameState = 28;
                canvas.progress = 0;
                canvas.dialog.model.resetFlags();
                canvas.profile.reset();
                canvas.battle = null;
                // Difficulty 3 matches the constant that paintSaveConfirm writes to slot 7.
                canvas.settings.difficulty = 3;
                canvas.paused = false;
                canvas.dataReady = true;
                canvas.optionA = false;
                canvas.optionB = false;
                canvas.optionC = false;
                canvas.optionD = false;
                canvas.optionE = false;
                canvas.optionIndex = 0;
                canvas.tableOrder[0] = 1;
                canvas.sessionFlag = false;
                for (int i = 0; i < 3; i++) {
                    canvas.playCounts[i] = 0;
                    canvas.lastPlays[i] = 0;
                    canvas.roundScores[i] = 0;
                }
                // Resetting confirmYes makes the next yes/no screen open with no highlighted.
                confirmYes = false;
            } else {
                canvas.gameState = 20;
            }
        // The confirm case falls through to default, which does nothing.
        default:
            break;
        }
        canvas.clearPendingAction();
    }

    /**
     * Tells the player there is no save. Action 16 or 0x20000 returns to state 21 when the main
     * menu asked (loadRequested) and to state 20 otherwise, clearing the flag.
     */
    public final void paintNoRecord(Graphics g) {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        TextDrawer.drawOutlined(g, "暂无记录!",
                GameScreen.screenWidth / 2, 100, 0x8F2D00, 0xFFD200, 2);
        TextDrawer.drawOutlined(g, "返回", menuX, menuY, 0x8F2D00, 0xFFD200, 2);
        int key = canvas.getPendingAction();
        if (key == 16 || key == 0x20000) {
            if (loadRequested) {
                canvas.gameState = 21;
                loadRequested = false;
            } else {
                canvas.gameState = 20;
            }
        }
        canvas.clearPendingAction();
    }

    /**
     * Zeroes each of the 299 slots and writes it at the same offsets as a save, leaving the cursor
     * at 0; the caller must call save() to persist the result.
     */
    private void clearSaveBuffer() {
        int p = 0;
        for (int i = 0; i < saveBuffer.length; i++) {
            saveBuffer[i] = 0;
            if (i == 0) {
                recordStore.writeValue(p, 4, saveBuffer[i]);
                p += 4;
            } else if (i > 0 && i < saveBuffer.length - 6) {
                recordStore.writeValue(p, 1, saveBuffer[i]);
                p++;
            } else {
                recordStore.writeValue(p, 4, saveBuffer[i]);
                p += 4;
            }

        }
        bufferPos = 0;
    }
}
