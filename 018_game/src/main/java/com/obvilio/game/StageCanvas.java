/*
 * Drives every screen of the game from one canvas. paint counts a frame and calls paintState,
 * which switches on the static screenState and calls the matching handler. That handler draws its
 * screen, usually reads one queued key, and sets the next state. Key presses become action bits in
 * keyToAction, wait in a three-slot ring filled by queueKey and emptied by pollKey, and during
 * gameplay (state 4) also go straight to the player level. The shown flow runs intro (0), sound
 * choice (23), title (24), loading (17) and main menu (2); a new game then passes story text (18),
 * chapter header (15) and chapter dialogue (14) to loadStage, which builds the GameWorld and
 * returns through loading to gameplay. The camera is kept in fixed point with 10 fractional bits:
 * updateCamera eases scrollX and scrollY toward a target or applies a short shake, and clampCamera
 * keeps the 240 by 320 view inside the world.
 */
package com.obvilio.game;

import com.hellomoto.fullscreen.FullCn;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.obvilio.engine.GameLevel;
import com.obvilio.engine.GameMIDlet;
import com.obvilio.engine.GameWorld;
import com.obvilio.engine.ResourceLoader;
import com.obvilio.engine.SoundBank;
import com.obvilio.engine.SpriteBank;
import com.obvilio.engine.SurfaceBuffer;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// StageCanvas：核心游戏画布，通过 screenState 状态机调度片头、菜单、加载、对话、结算等画面
public final class StageCanvas extends FullCn {
    /**
     * Camera position in fixed point with 10 fractional bits, so 1024 units make one pixel.
     * clampCamera keeps the pixel part between 0 and the world size minus the view size minus 1.
     */
    public int scrollX;
    public int scrollY;
    /**
     * Point the camera settles on while followTarget is false, also in 1/1024 pixel units.
     * GameLevel.toCameraX and toCameraY turn it into a scroll target on every updateCamera.
     */
    public int anchorX;
    public int anchorY;
    /**
     * Per-call camera step. Each easing call resets it to 0 and sets it to ±10240 (10 px) across
     * or ±25600 (25 px) down only while the gap to the target is larger than that step.
     */
    private int velocityX;
    private int velocityY;
    /**
     * Scroll target in the same 1/1024 units, written by setFollowTarget or recomputed from the
     * anchor on each updateCamera while followTarget is false.
     */
    private int targetX;
    private int targetY;
    /**
     * When true, updateCamera keeps the target from setFollowTarget instead of deriving it from
     * the anchor; several screen changes clear it through stopFollowTarget.
     */
    public boolean followTarget;
    /**
     * Intro step from 0 to 4, advanced by drawIntro once roughly a second has passed in each logo
     * step.
     */
    private int introStage;
    /**
     * Action bits of the key currently held, from keyToAction; release and clearKeys set it to 0,
     * so it is non-zero only while a key is down.
     */
    private int keyState;
    /**
     * Incremented once per paint call and public, so other code can pace animations by it.
     */
    public int frameCounter;
    /**
     * True only while paint is running paintState.
     */
    private boolean painting;
    public GameMIDlet midlet;
    public GameWorld world;
    private long currentTime;
    private long stageStartTime;
    /**
     * Four logo images loaded on the first intro frame; each slot is set to null when its step
     * ends so the image can be collected.
     */
    private static Image[] logoImages;
    /**
     * Three-slot ring of action codes: keyQueueHead is the next slot to read, keyQueueTail the
     * next to write, and equal indexes mean empty, so at most two keys wait at once.
     */
    private static int[] keyQueue;
    private static int keyQueueTail;
    private static int keyQueueHead;
    public SurfaceBuffer backBuffer;
    /**
     * Shake state for updateCamera: scrolling routes it into the shake branch, scrollFrames counts
     * the remaining steps, and the two axis flags pick which coordinate is jolted.
     */
    private boolean scrolling;
    private int scrollFrames;
    private boolean scrollingX;
    private boolean scrollingY;
    /**
     * Nine menu labels. drawMainMenu draws indexes menuFirst to 7, so indexes 0 and 8 are not
     * drawn by its loop.
     */
    public static final String[] menuLabels;
    /**
     * Zero-based chapter index. Headers show stageIndex + 1, and drawStageResult saves stageIndex
     * + 1 into save slot 0.
     */
    public static int stageIndex;
    /**
     * Set by loadStage; worldLoaded true means a GameWorld exists that can be resumed or swapped
     * rather than built from nothing.
     */
    private boolean worldStarted;
    private boolean worldLoaded;
    /**
     * Main menu cursor, clamped to menuFirst..7. menuFirst is 1 while a game is in progress, which
     * makes the return-to-game row selectable, and 2 on the paths that start over.
     */
    private int menuCursor;
    private int menuFirst;
    /**
     * Frame counter for the loading dots, cycling 6 down to 1 in drawLoading; the screens that
     * lead into loading set it to 6 first.
     */
    private int loadTicks;
    /**
     * menuLast is set to 7 by initNewGame; the menu loop and clamps use the literal bounds 7 and
     * 8.
     */
    private int menuLast;
    /**
     * Paged text for states 9, 10, 18 and 30, loaded by ResourceLoader.loadString, which also
     * fills textParams.
     */
    public static String dialogText;
    /**
     * Start position in dialogText of the page shown; a page turn adds textParams[1] and it
     * returns to 0 after the last page.
     */
    private int textOffset;
    /**
     * Picks the rating title on the result screen: 0 to 3 choose the first four titles and
     * anything higher the last. drawBattleIntro adds one per frame; the new-game paths reset it to
     * 0.
     */
    private int ratingLevel;
    /**
     * Subtracted from the y of each text line in the battle intro and tutorial boxes.
     */
    private int ratingOffset;
    /**
     * Set when a stage is opened or the pause menu is entered, cleared when the menu is left for a
     * fresh start.
     */
    private boolean inMenu;
    /**
     * Set per chapter by drawChapterIntro just before its dialogue: 3 for chapter index 0, 11 for
     * 3 and 5 for 4.
     */
    public static int stageCode;
    /**
     * Set by beginFadeOut when the intro ends and cleared on the first main menu frame. While set,
     * the sound screen skips its panel and the loading screen skips its art and ends at the main
     * menu instead of gameplay.
     */
    public static boolean skipIntro;
    /**
     * True when the sound screen was opened from the main menu, so finishing it returns there
     * instead of going on to the title screen.
     */
    private boolean fromTitle;
    /**
     * Chosen on the sound screen; when true the title plays sound 0 and pausing from gameplay
     * stops the music.
     */
    public static boolean soundOn;
    /**
     * Fade transition state: fadeCounter counts up while the bands close and is -1 while they
     * open, fadeStep counts down during opening, and the three params go to player.warp once the
     * screen is covered.
     */
    private static int fadeCounter;
    private static int fadeStep;
    private static int fadeParamX;
    private static int fadeParamY;
    private static int fadeParamMode;
    /**
     * Current screen, read by paintState each frame; any class can change it, for example
     * requestFade sets 16.
     */
    public static int screenState;
    /**
     * Set by requestFade and cleared by the first frame of the fade screen.
     */
    public static boolean transitionActive;
    /**
     * Dialogue state: dialogTable holds the chapter's table, dialogIndex the current line, and
     * dialogLine is split by ResourceLoader into dialogName, dialogColor and dialogBody.
     */
    public static String dialogTable;
    public static String dialogLine;
    public static String dialogName;
    public static int dialogColor;
    public static int dialogIndex;
    public static String dialogBody;
    /**
     * Progress argument for drawTypedText; each confirm press before a line finishes adds 2, and
     * it returns to 0 for the next line.
     */
    private int typeOffset;
    /**
     * Vertical offset, about 0 to 80, of the bouncing decoration tiles on the main menu;
     * bounceStep is its signed step, reset to 4 whenever a screen returns to the menu.
     */
    private int bounceOffset;
    private int bounceStep;
    /**
     * When true, the next chapter header frame calls advanceChapter first, moving stageIndex on by
     * one.
     */
    public static boolean pendingLoad;
    /**
     * Five layout values that loadString fills. drawPagedText takes indexes 1 to 4, page turns
     * step by index 1, and index 0 compared with index 1 becomes a flag for the frame drawing.
     */
    public static int[] textParams;
    /**
     * Blink animation of the selected menu row: blinkColor walks through four colour values,
     * blinkCounter times each step, and the parity of blinkPhase decides whether the walk climbs
     * or falls.
     */
    private int blinkCounter;
    /**
     * Starting blink colour; it must equal one of the four case values in drawMainMenu or the
     * blink never advances.
     */
    private int blinkColor = 7536772;
    private int blinkPhase;
    /**
     * Shared backdrop, index 0 of img.bin; most screens reload it when it is null before drawing.
     */
    private Image background;
    /**
     * Handler for state 31; paintState calls its update and render every frame in that state.
     */
    public static ResultScreen menuState;
    /**
     * Title banner, index 2 of img.bin. openMenu drops it during gameplay, and the menu, title,
     * result and loading screens reload it when null.
     */
    private Image banner;
    /**
     * Resource path handed to loadDialogTable for the chapter dialogue.
     */
    public static String dialogPath;
    /**
     * Chooses the machine-operation hint over the charge-attack hint in drawTutorial.
     */
    public static boolean showMoveHint;
    private static short[] paletteData;
    /**
     * One 240 by 20 band (4800 shorts) of ARGB 4444 pixels that drawPixelBlock stamps repeatedly
     * down the screen.
     */
    private static short[] pixelBuffer;
    public static Font font;
    /**
     * Total score at the last result confirmation; the result screen shows GameLevel.score minus
     * this as the chapter score.
     */
    private int previousScore;

    /**
     * Makes updateCamera chase an explicit scroll target in 1/1024 pixel units instead of the
     * anchor, until stopFollowTarget is called.
     */
    public final void setFollowTarget(final int x, final int y) {
        this.targetX = x;
        this.targetY = y;
        this.followTarget = true;
    }

    public final void stopFollowTarget() {
        this.followTarget = false;
    }

    /**
     * Counts the frame, sets the system face, plain style, small size font (MIDP constants 0, 0
     * and 8), and brackets paintState with the painting flag so isPainting can tell whether a
     * frame is being drawn.
     */
    public final void paint(final Graphics graphics) {
        ++this.frameCounter;
        graphics.setFont(Font.getFont(0, 0, 8));
        this.painting = true;
        paintState(graphics);
        this.painting = false;
    }

    /**
     * Jumps the camera straight to the anchor position with no easing and zero velocity, then
     * clamps. Any exception is printed and swallowed, so the camera may be left partly updated.
     */
    public final void resetCamera() {
        try {
            final GameLevel tm = this.world.getLevel();
            this.followTarget = false;
            this.scrollX = tm.toCameraX(this.anchorX);
            this.scrollY = tm.toCameraY(this.anchorY);
            this.velocityY = 0;
            this.velocityX = 0;
            this.clampCamera();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called once per game frame: sets the target, then either applies one shake step or eases
     * toward the target, and clamps last.
     */
    public final void updateCamera() {
        final GameLevel tm = this.world.getLevel();

        // 计算目标画面位置
        if (!this.followTarget) {
            this.targetX = tm.toCameraX(this.anchorX);
            this.targetY = tm.toCameraY(this.anchorY);
        }

        // 镜头抖动：每帧交替正负偏移
        if (this.scrolling) {
            // Offsets are 4096 (4 px), their sign taken from the parity of scrollFrames. With one
            // axis on, the 4 frames from startScroll give -4, +4, -4 and +4 px, a net 0. With both
            // on, each call lowers the shared counter twice: call one gives Y -4 and X +4, call
            // two Y -4 and X +4 and ends X, call three Y -4 and ends the shake.
            if (this.scrollingY) {
                int off = -4096;
                if (this.scrollFrames % 2 > 0) {
                    off = -off;
                }
                this.scrollY += off;
                // When this axis finishes, scrolling stays on while the other axis still shakes;
                // the shake branch never eases toward the target.
                if (--this.scrollFrames < 1) {
                    this.scrollingY = false;
                    if (!this.scrollingX) {
                        this.scrolling = false;
                    }
                }
            }
            if (this.scrollingX) {
                int off = -4096;
                if (this.scrollFrames % 2 > 0) {
                    off = -off;
                }
                this.scrollX += off;
                if (--this.scrollFrames < 1) {
                    this.scrollingX = false;
                    if (!this.scrollingY) {
                        this.scrolling = false;
                    }
                }
            }
        } else {
            // Steps are recomputed each call: a gap bigger than the step moves one full step,
            // anything else snaps onto the target. Example: scrollX 0 and targetX 30720 (30 px)
            // move to 10240, then to 20480; the remaining 10240 is not greater than the step, so
            // the third call snaps to 30720.
            this.velocityY = 0;
            this.velocityX = 0;
            if (this.scrollX < this.targetX) {
                if (this.targetX - this.scrollX > 10240) {
                    this.velocityX = 10240;
                } else {
                    this.scrollX = this.targetX;
                }
            } else if (this.scrollX > this.targetX) {
                if (this.scrollX - this.targetX > 10240) {
                    this.velocityX = -10240;
                } else {
                    this.scrollX = this.targetX;
                }
            }
            // Vertical easing uses 25600, that is 25 px per call, against 10 px across.
            if (this.scrollY < this.targetY) {
                if (this.targetY - this.scrollY > 25600) {
                    this.velocityY = 25600;
                } else {
                    this.scrollY = this.targetY;
                }
            } else if (this.scrollY > this.targetY) {
                if (this.scrollY - this.targetY > 25600) {
                    this.velocityY = -25600;
                } else {
                    this.scrollY = this.targetY;
                }
            }
            // Adding after a snap changes nothing, because velocity stays 0 on every branch that
            // snapped.
            this.scrollX += this.velocityX;
            this.scrollY += this.velocityY;
        }
        // Clamping also drops the fractional bits, since clampCamera shifts right and back by 10.
        this.clampCamera();
    }

    /**
     * Starts a four-step shake on the chosen axes; updateCamera takes the direction of each step
     * from the parity of scrollFrames.
     */
    public void startScroll(final boolean x, final boolean y) {
        this.scrollingX = x;
        this.scrollingY = y;
        this.scrollFrames = 4;
        this.scrolling = true;
    }

    public boolean isScrollingX() {
        return this.scrollingX;
    }

    public boolean isScrollingY() {
        return this.scrollingY;
    }

    /**
     * Works in whole pixels: it shifts the fraction away, limits the value to 0..world size minus
     * view size minus 1, and shifts back. Example: world width 400 and scrollX 200 px give
     * min(200, 159) = 159, stored as 162816. A world narrower than the view gives a negative upper
     * bound, which max pins at 0.
     */
    private final void clampCamera() {
        int scrollX = this.scrollX >> 10;
        int scrollY = this.scrollY >> 10;
        final int viewW = 240, viewH = 320;
        scrollX = Math.max(Math.min(scrollX, this.world.getWidth() - viewW - 1), 0);
        scrollY = Math.max(Math.min(scrollY, this.world.getHeight() - viewH - 1), 0);
        this.scrollX = scrollX << 10;
        this.scrollY = scrollY << 10;
    }

    // 镜头是否已到达目标位置
    public final boolean isCameraAtTarget() {

        // 当前镜头位置
        int scrollX = this.scrollX >> 10, scrollY = this.scrollY >> 10;

        // 目标镜头位置
        int targetX = this.targetX >> 10, targetY = this.targetY >> 10;

        // 按地图大小修正目标
        final int viewW = 240, viewH = 320;
        // The target is clamped exactly like clampCamera clamps the camera, so a target near a
        // world edge still counts as reached. The comparison is in whole pixels, so fractional
        // differences are ignored.
        targetX = Math.max(Math.min(targetX, this.world.getWidth() - viewW - 1), 0);
        targetY = Math.max(Math.min(targetY, this.world.getHeight() - viewH - 1), 0);

        if (scrollX == targetX && scrollY == targetY) {
            return true;
        }
        return false;
    }

    // 启动标志画面 screenState=0
    public final void drawIntro(final Graphics graphics) {
        // Each intro step lasts a little over a second, measured by System.currentTimeMillis
        // against stageStartTime. Step 0 only loads and paints white, so the first logo appears on
        // the next frame.
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, 0, 240, 320);
        if (this.introStage == 0) {
            // Sounds load here, on the first intro frame, before any screen that plays them.
            this.loadSounds();
            for (int i = 0; i < 4; ++i) {
                // Indexes 0 to 3 of logo.bin fill the four slots; the later steps draw them
                // without null checks, so each load must succeed.
                StageCanvas.logoImages[i] = ResourceLoader.loadImage("/res/logo.bin",
                        i);
            }
            ++this.introStage;
            this.stageStartTime = System.currentTimeMillis();
        } else if (this.introStage == 1) {
            // Centred with (240 - width) / 2 and (320 - height) / 2; for example a 100 px wide
            // logo lands at x = 70.
            graphics.drawImage(StageCanvas.logoImages[0],
                    (240 - StageCanvas.logoImages[0].getWidth()) / 2,
                    (320 - StageCanvas.logoImages[0].getHeight()) / 2,
                    Graphics.LEFT | Graphics.TOP);
            this.currentTime = System.currentTimeMillis();
            if (this.currentTime - this.stageStartTime > 1000L) {
                ++this.introStage;
                this.stageStartTime = System.currentTimeMillis();
                // Dropping the reference once its step is over lets the image memory be reclaimed.
                StageCanvas.logoImages[0] = null;
            }
        } else if (this.introStage == 2) {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 240, 320);
            graphics.drawImage(StageCanvas.logoImages[2],
                    (240 - StageCanvas.logoImages[2].getWidth()) / 2,
                    (320 - StageCanvas.logoImages[2].getHeight()) / 2,
                    Graphics.LEFT | Graphics.TOP);
            // This colour applies to the drawString below; logo 1 sits at the fixed point 35, 65,
            // and the text is centred at x 120, 105 px below the top of the centred logo 2.
            graphics.setColor(155, 166, 173);
            graphics.drawImage(StageCanvas.logoImages[1], 35, 65,
                    Graphics.LEFT | Graphics.TOP);
            graphics.drawString("示例无线代理发行", 120,
                    (320 - StageCanvas.logoImages[2].getHeight()) / 2 + 105,
                    Graphics.HCENTER | Graphics.TOP);
            this.currentTime = System.currentTimeMillis();
            if (this.currentTime - this.stageStartTime > 1000L) {
                ++this.introStage;
                this.stageStartTime = System.currentTimeMillis();
                StageCanvas.logoImages[1] = null;
                StageCanvas.logoImages[2] = null;
            }
        } else if (this.introStage == 3) {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 240, 320);
            graphics.drawImage(StageCanvas.logoImages[3],
                    (240 - StageCanvas.logoImages[3].getWidth()) / 2,
                    (320 - StageCanvas.logoImages[3].getHeight()) / 2,
                    Graphics.LEFT | Graphics.TOP);
            this.currentTime = System.currentTimeMillis();
            if (this.currentTime - this.stageStartTime > 1000L) {
                // No new start time here, because step 4 hands off at once instead of waiting.
                ++this.introStage;
                StageCanvas.logoImages[3] = null;
            }
        } else if (this.introStage == 4) {
            // introStage stays 4, so coming back to state 0 would go straight to the sound screen
            // again without replaying the logos.
            this.beginFadeOut();
        }
    }

    /**
     * Turns a raw key code into one action bit, or 0 for codes it does not list. Codes 48 to 57,
     * 42 and 35 are MIDP's KEY_NUM0 to KEY_NUM9, KEY_STAR and KEY_POUND; each direction shares its
     * bit with a number key. For example -1, 1 and 50 (key 2) all give 4, which the menu uses to
     * move up, and 53 (key 5) gives 16, the confirm most screens test.
     */
    protected int keyToAction(final int n) {
        int n2 = 0;
        switch (n) {
            case -7: {
                // The two largest results are bit 19 (524288) and bit 18 (262144); screens test
                // them apart from the confirm bit 16.
                n2 = 524288;
                break;
            }
            case -6: {
                n2 = 262144;
                break;
            }
            case -1:
            case 1:
            case 50: {
                n2 = 4;
                break;
            }
            case -4:
            case 5:
            case 54: {
                n2 = 2;
                break;
            }
            case -2:
            case 6:
            case 56: {
                n2 = 8;
                break;
            }
            case -3:
            case 2:
            case 52: {
                n2 = 1;
                break;
            }
            case -5:
            case 53: {
                n2 = 16;
                break;
            }
            case 51: {
                n2 = 256;
                break;
            }
            case 48: {
                n2 = 32;
                break;
            }
            case 49: {
                n2 = 64;
                break;
            }
            case 55: {
                n2 = 2048;
                break;
            }
            case 57: {
                n2 = 8192;
                break;
            }
            case 42: {
                n2 = 16384;
                break;
            }
            case 35: {
                n2 = 32768;
                break;
            }
        }
        return n2;
    }

    /**
     * 262144 and 524288 trigger side effects before queueing. Every press except one that opens
     * the menu from gameplay is queued, an unmapped key as 0, which still takes a slot and can
     * push out an older key.
     */
    public final void KEYPRESSED(final int n) {
        this.keyState = this.keyToAction(n);
        // backToMenu checks state 4 again itself, but testing here decides whether to return
        // before queuing; in every other state 262144 is queued like any key.
        if (this.keyState == 262144 && StageCanvas.screenState == 4) {
            this.backToMenu();
            return;
        } else if (this.keyState == 524288) {
            this.skipKeyAction();
        }
        // A key that opened the menu from gameplay returned above, so the main menu does not poll
        // it as a confirm.
        this.queueKey(this.keyState);
    }

    /**
     * Release clears only keyState, not the queue, so a quick tap is still delivered later through
     * pollKey.
     */
    public final void KEYRELEASED(final int n) {
        this.keyState = 0;
    }

    /**
     * Empties the queue by making head equal tail; old slot values stay and are simply
     * overwritten.
     */
    public final void clearKeys() {
        this.keyState = 0;
        StageCanvas.keyQueueHead = 0;
        StageCanvas.keyQueueTail = 0;
    }

    // 按键放入长度为 3 的环形队列；游戏中同时交给玩家关卡处理
    public void queueKey(final int n) {
        // Example from head 0: pushing A and B fills slots 0 and 1 and tail becomes 2. Pushing C
        // writes slot 2 and wraps tail to 0, equal to head, so head moves to 1 and A is lost.
        // Equal indexes must mean empty, so one slot always stays unused.
        StageCanvas.keyQueue[StageCanvas.keyQueueTail] = n;
        ++StageCanvas.keyQueueTail;
        if (StageCanvas.keyQueueTail >= 3) {
            StageCanvas.keyQueueTail = 0;
        }
        if (StageCanvas.keyQueueTail == StageCanvas.keyQueueHead) {
            ++StageCanvas.keyQueueHead;
            if (StageCanvas.keyQueueHead >= 3) {
                StageCanvas.keyQueueHead = 0;
            }
        }
        // During gameplay the key also goes straight to the player level, cast to PlayerLevel. It
        // is queued as well, so it stays in the ring until a screen polls it or clearKeys runs.
        if (StageCanvas.screenState == 4) {
            final GameLevel tm = this.world.getLevel();
            if (tm != null) {
                ((PlayerLevel) tm).handleKey(n);
            }
        }
    }

    /**
     * Returns 0 both for an empty queue and for a queued unmapped key, so callers cannot tell them
     * apart. Each screen that reads input polls once per frame, so it handles at most one key per
     * frame.
     */
    public final int pollKey() {
        if (StageCanvas.keyQueueTail == StageCanvas.keyQueueHead) {
            return 0;
        }
        final int n = StageCanvas.keyQueue[StageCanvas.keyQueueHead];
        ++StageCanvas.keyQueueHead;
        if (StageCanvas.keyQueueHead == 3) {
            StageCanvas.keyQueueHead = 0;
        }
        return n;
    }

    public final int getKeyState() {
        return this.keyState;
    }

    public final void clearKeyState() {
        this.keyState = 0;
    }

    /**
     * Losing the display during gameplay sends the game to the main menu through resumeFromPause.
     */
    public final void hideNotify() {
        this.resumeFromPause();
    }

    /**
     * onResume has an empty body, so returning to the foreground leaves the game on whatever
     * screen it was sent to.
     */
    protected final void showNotify() {
        this.onResume();
    }

    /**
     * Returns true when no paint call is in progress, the negation of the painting flag.
     */
    public final boolean isPainting() {
        return !this.painting;
    }

    /**
     * The backdrop and banner are loaded here, before any state draws; screenState 0 starts the
     * intro, and menuState is built with this canvas.
     */
    public StageCanvas(final GameMIDlet midlet) {
        this.setFullScreenMode(true);
        this.midlet = midlet;
        this.painting = false;
        this.backBuffer = new SurfaceBuffer(240, 320);
        // 245760 = 240 << 10 and 327680 = 320 << 10, that is 240 and 320 px in camera units.
        this.anchorX = 245760;
        this.anchorY = 327680;
        this.background = ResourceLoader.loadImage("/res/img.bin", 0);
        this.banner = ResourceLoader.loadImage("/res/img.bin", 2);
        StageCanvas.dialogPath = "/res/dialoge.bin";
        StageCanvas.textParams = new int[5];
        StageCanvas.screenState = 0;
        StageCanvas.menuState = new ResultScreen(this);
    }

    // 主菜单 screenState=2
    private void drawMainMenu(final Graphics graphics) {

        // The first menu frame after the intro clears skipIntro, so later loading screens go on
        // into gameplay.
        if (StageCanvas.skipIntro) {
            StageCanvas.skipIntro = false;
        }

        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);

        // 背景图片
        graphics.drawImage(this.background, 0, 0, 0);

        if (this.banner == null) {
            try {
                this.banner = ResourceLoader.loadImage("/res/img.bin", 2);
            } catch (Exception e) {
                System.out.println("找不到文件");
            }
        }

        graphics.drawImage(this.banner, 120, 66,
                (Graphics.HCENTER | Graphics.TOP));

        // The translucent panel behind the options; the clip limits the full-height band stamping
        // to an 83 by 134 area.
        graphics.setClip(81, 172, 83, 134);
        this.fillPixelBuffer(515, 12);
        this.drawPixelBlock(graphics, 320, 1114146, 1);
        graphics.setClip(0, 0, 240, 320);

        // 菜单选项，当前项背景色循环闪烁
        for (int i = this.menuFirst; i < 8; i++) {
            // Only the selected row advances the blink, once per frame. The colours A, B, C and D
            // (in case order) ramp up and back: A, B and C hold 2 frames and D holds 4. blinkPhase
            // rises on leaving A and D, and its parity at B and C picks climb or fall. From phase
            // 0 the order is A, B, A, then B, C, D, C, B, A repeating.
            if (i == this.menuCursor) {

                switch (this.blinkColor) {
                    case 7536772: {
                        this.blinkCounter++;
                        if (this.blinkCounter % 2 == 0) {
                            this.blinkCounter = 0;
                            this.blinkColor = 9896073;
                            this.blinkPhase++;
                        }
                        break;
                    }
                    case 9896073: {
                        if (this.blinkPhase % 2 == 0) {
                            this.blinkCounter++;
                            if (this.blinkCounter % 2 == 0) {
                                this.blinkCounter = 0;
                                this.blinkColor = 12321470;
                            }
                        } else {
                            this.blinkCounter++;
                            if (this.blinkCounter % 2 == 0) {
                                this.blinkCounter = 0;
                                this.blinkColor = 7536772;
                            }
                        }
                        break;
                    }
                    case 12321470: {
                        if (this.blinkPhase % 2 == 0) {
                            this.blinkCounter++;
                            if (this.blinkCounter % 2 == 0) {
                                this.blinkCounter = 0;
                                this.blinkColor = 14690755;
                            }
                        } else {
                            this.blinkCounter++;
                            if (this.blinkCounter % 2 == 0) {
                                this.blinkCounter = 0;
                                this.blinkColor = 9896073;
                            }
                        }
                        break;
                    }
                    case 14690755: {
                        this.blinkCounter++;
                        if (this.blinkCounter % 4 == 0) {
                            this.blinkCounter = 0;
                            this.blinkColor = 12321470;
                            this.blinkPhase++;
                        }
                        break;
                    }
                }

                graphics.setColor(this.blinkColor);
                // Rows are 16 px tall from y 166, so row i starts at 166 + 16i; with menuFirst 1
                // the first drawn row starts at 182.
                graphics.fillRect(79, 166 + i * 16, 83, 16);
                ResourceLoader.drawText(graphics, StageCanvas.menuLabels[i],
                        120, 166 + i * 16,
                        (Graphics.HCENTER | Graphics.TOP), 15360,
                        16580429);
            } else {
                ResourceLoader.drawText(graphics, StageCanvas.menuLabels[i],
                        120, 166 + i * 16,
                        (Graphics.HCENTER | Graphics.TOP), 2294093, 43520);
            }
        }

        // 边框
        graphics.setClip(96, 170, 50, 4);
        // Each edge is four one-pixel lines in four shades, mirrored so the same shade is
        // outermost on opposite sides; each setClip confines drawing to that strip.
        graphics.setColor(18432);
        graphics.fillRect(96, 170, 50, 1);
        graphics.setColor(7460390);
        graphics.fillRect(96, 171, 50, 1);
        graphics.setColor(36864);
        graphics.fillRect(96, 172, 50, 1);
        graphics.setColor(3211336);
        graphics.fillRect(96, 173, 50, 1);

        graphics.setClip(96, 302, 50, 4);
        graphics.setColor(18432);
        graphics.fillRect(96, 305, 50, 1);
        graphics.setColor(7460390);
        graphics.fillRect(96, 304, 50, 1);
        graphics.setColor(36864);
        graphics.fillRect(96, 303, 50, 1);
        graphics.setColor(3211336);
        graphics.fillRect(96, 302, 50, 1);

        graphics.setClip(79, 194, 3, 114);
        graphics.setColor(36095);
        graphics.fillRect(79, 194, 1, 114);
        graphics.setColor(16777215);
        graphics.fillRect(80, 194, 1, 114);
        graphics.setColor(36095);
        graphics.fillRect(81, 194, 1, 114);

        graphics.setClip(160, 194, 3, 114);
        graphics.setColor(36095);
        graphics.fillRect(160, 194, 1, 114);
        graphics.setColor(16777215);
        graphics.fillRect(161, 194, 1, 114);
        graphics.setColor(36095);
        graphics.fillRect(162, 194, 1, 114);

        // The decoration moves by bounceStep while the offset is in 0..79, and a frame outside
        // that range draws no tiles, only reverses at speed 4. Example: at 76 with step 8 the
        // offset goes to 84 and draws; next frame 84 ≥ 80 sets step -4 and gives 80; the frame
        // after gives 76.
        if (this.bounceOffset < 80 && this.bounceOffset >= 0) {
            this.bounceOffset += this.bounceStep;
            GameWorld.tileSet.drawTile(graphics, 75, 187 + this.bounceOffset, 28);
            GameWorld.tileSet.drawTile(graphics, 78, 199 + this.bounceOffset, 29);
            GameWorld.tileSet.drawTile(graphics, 156, 267 - this.bounceOffset, 28);
            GameWorld.tileSet.drawTile(graphics, 159, 279 - this.bounceOffset, 29);
        } else if (this.bounceOffset >= 80) {
            this.bounceStep = -4;
            this.bounceOffset += this.bounceStep;
        } else if (this.bounceOffset < 0) {
            this.bounceStep = 4;
            this.bounceOffset += this.bounceStep;
        }

        // 边框角
        GameWorld.tileSet.drawTile(graphics, 77, 168, 32769);
        GameWorld.tileSet.drawTile(graphics, 77, 288, 49153);
        GameWorld.tileSet.drawTile(graphics, 146, 168, 1);
        GameWorld.tileSet.drawTile(graphics, 146, 288, 16385);
        GameWorld.tileSet.drawTile(graphics, 78, 187, 18);
        GameWorld.tileSet.drawTile(graphics, 159, 187, 18);
        GameWorld.tileSet.drawTile(graphics, 78, 281, 16402);
        GameWorld.tileSet.drawTile(graphics, 159, 281, 16402);

        // 操作处理
        final int op = this.pollKey();
        // Up (4) and down (8) raise the bounce speed to 8 in its current direction, until it drops
        // back to 4 at the next turn. The cursor clamps at menuFirst and 7 instead of wrapping.
        if (op == 4) {
            if (this.bounceStep < 0) {
                this.bounceStep = -8;
            } else {
                this.bounceStep = 8;
            }
            this.menuCursor--;
            if (this.menuCursor < this.menuFirst) {
                this.menuCursor = this.menuFirst;
            }
        } else if (op == 8) {
            if (this.bounceStep < 0) {
                this.bounceStep = -8;
            } else {
                this.bounceStep = 8;
            }
            this.menuCursor++;
            if (this.menuCursor >= 8) {
                this.menuCursor = 7;
            }
        } else if (op == 16 || op == 262144) {

            // Clearing keys first drops any presses queued behind the confirm, so the next screen
            // starts with an empty queue.
            this.clearKeys();

            switch (this.menuCursor) {
                case 7:
                    // notifyDestroyed ends the MIDlet without calling destroyApp; the return skips
                    // the rest of the frame.
                    this.midlet.notifyDestroyed();
                    return;
                case 6:
                    StageCanvas.dialogText = ResourceLoader.loadString(
                            "/res/string.bin", 1, StageCanvas.textParams);
                    this.textOffset = 0;
                    StageCanvas.screenState = 10;
                    break;
                case 5:
                    StageCanvas.dialogText = ResourceLoader.loadString("/res/string.bin", 0,
                            StageCanvas.textParams);
                    this.textOffset = 0;
                    StageCanvas.screenState = 9;
                    break;
                case 2:
                    // Save slot 0 holds the chapter number written on clearing a chapter; any
                    // value above 0 means a save exists, so a new game asks before overwriting it
                    // (state 29).
                    if (ResourceLoader.readSave(0) > 0) {
                        StageCanvas.screenState = 29;
                    } else {
                        // Without a save, the new game resets score, player flags and the
                        // per-stage counters, then opens the story text (string 4) that leads to
                        // chapter 1. world is still null before the first loadStage, hence the
                        // check.
                        GameLevel.score = 0;
                        PlayerLevel.actionLocked = false;
                        PlayerLevel.debugMode = false;
                        StageState.stageTimer = 0;
                        if (this.world != null) {
                            this.world.specialScore = 0;
                            this.world.jinxianState = 0;
                            this.world.tigerState = 0;
                            this.world.idleTimer = 0;
                            this.world.healState = 0;
                            this.world.noseScore = 0;
                        }

                        // stageIndex 0 and ratingLevel 0 are set with the text so the story and
                        // the later result start from the first chapter.
                        this.stopFollowTarget();
                        this.ratingLevel = 0;
                        StageCanvas.screenState = 18;
                        StageCanvas.dialogText = ResourceLoader.loadString("/res/string.bin", 4,
                                StageCanvas.textParams);
                        this.textOffset = 0;
                        StageCanvas.stageIndex = 0;
                    }
                    break;
                case 4:
                    // fromTitle makes the sound screen come back here instead of going on to the
                    // title screen.
                    this.fromTitle = true;
                    StageCanvas.screenState = 23;
                    break;
                case 3:
                    // Loading sets stageIndex to save slot 0, the chapter after the last one
                    // cleared, and the score to slot 6. Example: after clearing chapter 1, slot 0
                    // holds 1 and the header shows 第 2 章.
                    GameWorld.loadProgress = 0;
                    if (ResourceLoader.readSave(0) > 0) {
                        StageState.stageTimer = 0;
                        if (this.world != null) {
                            this.world.specialScore = 0;
                            this.world.jinxianState = 0;
                            this.world.tigerState = 0;
                            this.world.idleTimer = 0;
                            this.world.healState = 0;
                            this.world.noseScore = 0;
                        }

                        this.stopFollowTarget();
                        StageCanvas.stageIndex = ResourceLoader.readSave(0);
                        GameLevel.score = ResourceLoader.readSave(6);
                        StageCanvas.screenState = 15;
                    } else {
                        StageCanvas.screenState = 26;
                    }
                    break;
                case 1:
                    // 返回游戏
                    StageCanvas.screenState = 4;
                    break;
            }

        }
    }

    /**
     * Used by the title screen: marks the menu closed and starts a fresh game through initNewGame.
     */
    private void leaveMenu() {
        this.inMenu = false;
        this.initNewGame();
    }

    /**
     * Clears the stage timer and, when a world exists, its per-stage counters, then resets the
     * player action statics.
     */
    private void resetStage() {
        StageState.stageTimer = 0;
        if (this.world != null) {
            this.world.specialScore = 0;
            this.world.jinxianState = 0;
            this.world.tigerState = 0;
            this.world.idleTimer = 0;
            this.world.healState = 0;
            this.world.noseScore = 0;
        }

        this.stopFollowTarget();
        if (this.world.getLevel() != null) {
            final PlayerLevel player = ((PlayerLevel) this.world.getLevel());
            PlayerLevel.actionCode = 68;
            PlayerLevel.actionLocked = false;
            PlayerLevel.debugMode = false;
        }
    }

    // 进入关卡：重置菜单文字并载入当前章节
    private void openMenu() {
        // The banner is dropped during gameplay; screens that show it reload it when null.
        this.banner = null;
        PlayerLevel.exitRequested = false;
        PlayerLevel.debugMode = false;
        PlayerLevel.actionLocked = false;
        StageState.stageTimer = 0;
        this.inMenu = true;
        StageCanvas.menuLabels[0] = "";
        StageCanvas.menuLabels[1] = "返回游戏";
        StageCanvas.menuLabels[2] = "新游戏";
        StageCanvas.menuLabels[3] = "载入游戏";
        StageCanvas.menuLabels[4] = "声音设置";
        StageCanvas.menuLabels[5] = "帮助";
        StageCanvas.menuLabels[6] = "关于";
        StageCanvas.menuLabels[7] = "退出";
        StageCanvas.menuLabels[8] = "声音 关";
        // menuFirst 1 makes 返回游戏 selectable once a stage is running.
        this.menuFirst = 1;
        this.menuCursor = 1;
        FlowState.paused = false;
        this.stopFollowTarget();
        // Save slots 2 and 4 hold the respawn point; with both 0, a respawn restarts the chapter
        // from its header instead of warping (see drawSaveSlots).
        ResourceLoader.writeSave(2, 0);
        ResourceLoader.writeSave(4, 0);

        // On success loadStage ends by switching to the loading screen (state 17).
        this.loadStage(StageCanvas.stageIndex);
    }

    // 帮助/关于文字页 screenState=9、10
    private void drawDialog(final Graphics graphics) {
        // Reloaded only if null. A failed load is printed and the image stays null, which makes
        // drawImage throw; paintState catches it and the rest of the frame is skipped.
        if (this.background == null) {
            try {
                this.background = ResourceLoader.loadImage("/res/img.bin", 0);
            } catch (Exception e2) {
                System.out.println("找不到文件");
            }
        }
        graphics.drawImage(this.background, 0, 0, 0);
        graphics.setClip(12, 13, 215, 280);

        // The panels in this class use the same pair: fillPixelBuffer packs 12 into the alpha
        // nibble and 515 into the colour bits of every pixel, and drawPixelBlock stamps the band
        // down all 320 rows while the clip keeps it inside the panel.
        this.fillPixelBuffer(515, 12);
        this.drawPixelBlock(graphics, 320, 3479370, 1);

        // Four one-pixel lines per edge in four shades form a bevelled frame; the tiles after it
        // draw the corners over the line ends.
        graphics.setClip(27, 12, 186, 4);
        graphics.setColor(18432);
        graphics.fillRect(27, 13, 186, 1);
        graphics.setColor(7460390);
        graphics.fillRect(27, 13, 186, 1);
        graphics.setColor(36864);
        graphics.fillRect(27, 14, 186, 1);
        graphics.setColor(3211336);
        graphics.fillRect(27, 15, 186, 1);

        graphics.setClip(10, 30, 4, 260);
        graphics.setColor(18432);
        graphics.fillRect(10, 30, 1, 260);
        graphics.setColor(7460390);
        graphics.fillRect(11, 30, 1, 260);
        graphics.setColor(36864);
        graphics.fillRect(12, 30, 1, 260);
        graphics.setColor(3211336);
        graphics.fillRect(13, 30, 1, 260);

        graphics.setClip(27, 291, 186, 4);
        graphics.setColor(3211336);
        graphics.fillRect(27, 291, 186, 1);
        graphics.setColor(36864);
        graphics.fillRect(27, 292, 186, 1);
        graphics.setColor(7460390);
        graphics.fillRect(27, 293, 186, 1);
        graphics.setColor(18432);
        graphics.fillRect(27, 294, 186, 1);

        graphics.setClip(226, 30, 4, 260);
        graphics.setColor(18432);
        graphics.fillRect(229, 30, 1, 260);
        graphics.setColor(7460390);
        graphics.fillRect(228, 30, 1, 260);
        graphics.setColor(36864);
        graphics.fillRect(227, 30, 1, 260);
        graphics.setColor(3211336);
        graphics.fillRect(226, 30, 1, 260);

        GameWorld.tileSet.drawTile(graphics, 8, 10, 32769);
        GameWorld.tileSet.drawTile(graphics, 213, 10, 1);
        GameWorld.tileSet.drawTile(graphics, 8, 277, 49153);
        GameWorld.tileSet.drawTile(graphics, 213, 277, 16385);

        graphics.setColor(135, 112, 83);
        graphics.setClip(0, 0, 240, 320);

        // A true result makes the next 262144 press go back to offset 0 instead of advancing by
        // textParams[1], so paging wraps after the last page.
        final boolean localBoolean = ResourceLoader.drawPagedText(graphics, StageCanvas.dialogText, this.textOffset,
                StageCanvas.textParams[1], StageCanvas.textParams[2], StageCanvas.textParams[3],
                StageCanvas.textParams[4], Graphics.LEFT | Graphics.TOP);

        ResourceLoader.drawFrameBorder(graphics, 240, 320, StageCanvas.textParams[0] > StageCanvas.textParams[1],
                true);
        final int op = this.pollKey();
        // 262144 turns the page; 524288 leaves to the main menu, drops the text and restarts the
        // bounce from the top.
        if (op == 262144) {
            if (localBoolean) {
                this.textOffset = 0;
            } else {
                this.textOffset += StageCanvas.textParams[1];
            }
            this.clearKeys();
        } else if (op == 524288) {
            this.textOffset = 0;
            StageCanvas.screenState = 2;
            this.bounceOffset = 0;
            this.bounceStep = 4;
            StageCanvas.dialogText = null;
            this.clearKeys();
        }
    }

    // 章节开场对话 screenState=14
    private void drawStageTitle(final Graphics graphics) {
        // localBoolean stays false for chapter indexes other than 0, 3 and 4, so there a confirm
        // only adds to typeOffset.
        boolean localBoolean = false;
        if (null == this.background) {
            try {
                this.background = ResourceLoader.loadImage("/res/img.bin", 0);
            } catch (Exception e3) {
                System.out.println("找不到文件");
            }
        }
        graphics.drawImage(this.background, 0, 0, 0);

        graphics.setClip(20, 161, 202, 81);

        this.fillPixelBuffer(515, 12);
        this.drawPixelBlock(graphics, 320, 3479370, 1);
        graphics.setColor(7536822);
        graphics.fillRect(39, 168, 66, 16);
        graphics.setColor(0);
        graphics.fillRect(39, 168, 1, 1);
        graphics.fillRect(104, 168, 1, 1);
        graphics.fillRect(39, 183, 1, 1);
        graphics.fillRect(104, 183, 1, 1);

        graphics.setClip(35, 160, 172, 4);
        graphics.setColor(18432);
        graphics.fillRect(35, 160, 172, 1);
        graphics.setColor(7460390);
        graphics.fillRect(35, 161, 172, 1);
        graphics.setColor(36864);
        graphics.fillRect(35, 162, 172, 1);
        graphics.setColor(3211336);
        graphics.fillRect(35, 163, 172, 1);

        graphics.setClip(18, 175, 4, 52);
        graphics.setColor(18432);
        graphics.fillRect(18, 175, 1, 52);
        graphics.setColor(7460390);
        graphics.fillRect(19, 175, 1, 52);
        graphics.setColor(36864);
        graphics.fillRect(20, 175, 1, 52);
        graphics.setColor(3211336);
        graphics.fillRect(21, 175, 1, 52);

        graphics.setClip(35, 238, 172, 4);
        graphics.setColor(3211336);
        graphics.fillRect(35, 238, 172, 1);
        graphics.setColor(36864);
        graphics.fillRect(35, 239, 172, 1);
        graphics.setColor(7460390);
        graphics.fillRect(35, 240, 172, 1);
        graphics.setColor(18432);
        graphics.fillRect(35, 241, 172, 1);

        graphics.setClip(220, 175, 4, 52);
        graphics.setColor(18432);
        graphics.fillRect(223, 175, 1, 52);
        graphics.setColor(7460390);
        graphics.fillRect(222, 175, 1, 52);
        graphics.setColor(36864);
        graphics.fillRect(221, 175, 1, 52);
        graphics.setColor(3211336);
        graphics.fillRect(220, 175, 1, 52);

        GameWorld.tileSet.drawTile(graphics, 16, 158, 32769);
        GameWorld.tileSet.drawTile(graphics, 207, 158, 1);
        GameWorld.tileSet.drawTile(graphics, 16, 224, 49153);
        GameWorld.tileSet.drawTile(graphics, 207, 224, 16385);
        GameWorld.tileSet.drawTile(graphics, 189, 221, 17);

        // Only chapters 0, 3 and 4 have dialogue, matching the indexes drawChapterIntro sends to
        // state 14. Each case draws the speaker name at 31, 167 and the typed body one line lower,
        // a line being the font height plus 2 px, inside a 150 px wide column.
        switch (StageCanvas.stageIndex) {
            case 3: {
                graphics.setClip(20, 161, 202, 75);
                final int n = 25;
                final int n3 = 167;
                final int n4 = 150;
                final int n5 = graphics.getFont().getHeight() + 2;
                ResourceLoader.drawText(graphics, StageCanvas.dialogName,
                        31, n3, (Graphics.LEFT | Graphics.TOP), 15360,
                        16580429);
                localBoolean = ResourceLoader.drawTypedText(graphics, StageCanvas.dialogBody,
                        this.typeOffset, 2, n, n3 + n5, n4, n5, true,
                        15360, 16580429);
                // Portraits are picked by exact name match through compareTo, so a name spelled
                // differently in the table shows no portrait.
                if (StageCanvas.dialogName.compareTo("多纳泰罗") == 0) {
                    SpriteBank.loadSprite(33, 0);
                    SpriteBank.getSprite(33).draw(graphics, 60, 160,
                            StageCanvas.dialogColor, 0, 0);
                    GameWorld.tileSet.drawTile(graphics, 74, 153, 13);
                }
                if (StageCanvas.dialogName.compareTo("来昂那多") == 0) {
                    SpriteBank.loadSprite(34, 0);
                    SpriteBank.getSprite(34).draw(graphics, 180, 160,
                            StageCanvas.dialogColor | Integer.MIN_VALUE, 0, 0);
                    GameWorld.tileSet.drawTile(graphics, 166, 153, 32781);
                }
                break;
            }
            case 4: {
                graphics.setClip(20, 161, 202, 75);
                final int n = 25;
                final int n3 = 167;
                final int n4 = 150;
                final int n5 = graphics.getFont().getHeight() + 2;
                ResourceLoader.drawText(graphics, StageCanvas.dialogName,
                        31, n3, (Graphics.LEFT | Graphics.TOP), 15360,
                        16580429);
                localBoolean = ResourceLoader.drawTypedText(graphics, StageCanvas.dialogBody,
                        this.typeOffset, 2, n, n3 + n5, n4, n5, true,
                        15360, 16580429);
                if (StageCanvas.dialogName.compareTo("多纳泰罗") == 0) {
                    SpriteBank.loadSprite(33, 0);
                    SpriteBank.getSprite(33).draw(graphics, 60, 160,
                            StageCanvas.dialogColor, 0, 0);
                    GameWorld.tileSet.drawTile(graphics, 74, 153, 13);
                }
                if (StageCanvas.dialogName.compareTo("斯普林特") == 0) {
                    GameWorld.emblem.drawTile(graphics, 143, 97, 32768);
                    GameWorld.tileSet.drawTile(graphics, 166, 153, 32781);
                }
                break;
            }
            case 0: {
                graphics.setClip(20, 161, 202, 75);
                final int n = 25;
                final int n3 = 167;
                final int n4 = 150;
                final int n5 = graphics.getFont().getHeight() + 2;
                ResourceLoader.drawText(graphics, StageCanvas.dialogName,
                        31, n3, (Graphics.LEFT | Graphics.TOP), 15360,
                        16580429);
                localBoolean = ResourceLoader.drawTypedText(graphics, StageCanvas.dialogBody,
                        this.typeOffset, 2, n, n3 + n5, n4, n5, true,
                        15360, 16580429);
                if (StageCanvas.dialogName.compareTo("多纳泰罗") == 0) {
                    SpriteBank.loadSprite(33, 0);
                    SpriteBank.getSprite(33).draw(graphics, 60, 160,
                            StageCanvas.dialogColor, 0, 0);
                    GameWorld.tileSet.drawTile(graphics, 74, 153, 13);
                }
                break;
            }
        }

        int op = this.pollKey();
        if ((op == 16 || op == 262144)) {

            if (localBoolean) {
                this.typeOffset = 0;
                ++StageCanvas.dialogIndex;
                StageCanvas.dialogLine = ResourceLoader.getDialogLine(StageCanvas.dialogTable,
                        StageCanvas.dialogIndex);
                if (StageCanvas.stageIndex != 4) {
                    if (StageCanvas.dialogLine != null) {
                        StageCanvas.dialogName = ResourceLoader.getDialogName(StageCanvas.dialogLine);
                        StageCanvas.dialogColor = ResourceLoader.getDialogColor(StageCanvas.dialogLine);
                        StageCanvas.dialogBody = ResourceLoader.getDialogBody(StageCanvas.dialogLine);
                        return;
                    }
                } else if (StageCanvas.dialogIndex < 3 && StageCanvas.dialogLine != null) {
                    StageCanvas.dialogName = ResourceLoader.getDialogName(StageCanvas.dialogLine);
                    StageCanvas.dialogColor = ResourceLoader.getDialogColor(StageCanvas.dialogLine);
                    StageCanvas.dialogBody = ResourceLoader.getDialogBody(StageCanvas.dialogLine);
                    return;
                }

                // At the end the dialogue fields are nulled, chapter 4 sets flowMode 1 (one of the
                // modes drawDialogPage draws), and openMenu loads the stage behind a fresh loading
                // bar.
                StageCanvas.dialogTable = null;
                StageCanvas.dialogLine = null;
                StageCanvas.dialogName = null;
                StageCanvas.dialogBody = null;
                if (StageCanvas.stageIndex == 4) {
                    FlowState.flowMode = 1;
                }
                this.loadTicks = 6;
                GameWorld.loadProgress = 0;
                this.openMenu();
            } else {
                this.typeOffset += 2;
            }
        }

        // The prompt arrow drops one pixel on ticks where tick % 5 is 1 (302 + 1 = 303), a small
        // bob.
        if (GameMIDlet.tick % 5 == 1) {
            GameWorld.tileSet.drawTile(graphics, 5, 302 + GameMIDlet.tick % 5, 2);
        } else {
            GameWorld.tileSet.drawTile(graphics, 5, 302, 2);
        }

        graphics.setClip(0, 0, 240, 320);
        // The prompt text shows on 3 of every 5 ticks, so it blinks.
        if (GameMIDlet.tick % 5 == 0 || GameMIDlet.tick % 5 == 1 || GameMIDlet.tick % 5 == 2) {
            ResourceLoader.drawText(graphics, "按5键继续", 120, 318, Graphics.HCENTER | Graphics.BOTTOM, 15360, 16580429);
        }
    }

    // 章节标题 screenState=15：显示「第N章」，按键后进入对话或剧情文字
    private void drawChapterIntro(final Graphics graphics) {

        // advanceChapter runs before anything is drawn, so the number shown and the dialogue or
        // text chosen below use the new index.
        if (StageCanvas.pendingLoad) {
            advanceChapter();
        }

        // 底图
        if (null == this.background) {
            try {
                this.background = ResourceLoader.loadImage("/res/img.bin", 0);
            } catch (Exception e4) {
                System.out.println("找不到文件");
            }
        }
        graphics.drawImage(this.background, 0, 0, 0);

        graphics.setClip(12, 89, 215, 30);

        this.fillPixelBuffer(515, 12);
        this.drawPixelBlock(graphics, 320, 3479370, 1);

        graphics.setClip(27, 88, 186, 4);
        graphics.setColor(18432);
        graphics.fillRect(27, 88, 186, 1);
        graphics.setColor(7460390);
        graphics.fillRect(27, 89, 186, 1);
        graphics.setColor(36864);
        graphics.fillRect(27, 90, 186, 1);
        graphics.setColor(3211336);
        graphics.fillRect(27, 91, 186, 1);

        graphics.setClip(27, 118, 186, 4);
        graphics.setColor(3211336);
        graphics.fillRect(27, 118, 186, 1);
        graphics.setColor(36864);
        graphics.fillRect(27, 119, 186, 1);
        graphics.setColor(7460390);
        graphics.fillRect(27, 120, 186, 1);
        graphics.setColor(18432);
        graphics.fillRect(27, 121, 186, 1);

        // 边框
        GameWorld.tileSet.drawTile(graphics, 8, 86, 32769);
        GameWorld.tileSet.drawTile(graphics, 8, 104, 49153);
        GameWorld.tileSet.drawTile(graphics, 213, 86, 1);
        GameWorld.tileSet.drawTile(graphics, 213, 104, 16385);

        graphics.setClip(0, 0, 240, 320);

        // stageIndex is zero-based, so index 0 shows 第 1 章.
        ResourceLoader.drawText(graphics, "第 " + (StageCanvas.stageIndex + 1) + " 章", 120,
                98, (Graphics.HCENTER | Graphics.TOP), 15360, 16580429);

        if (GameMIDlet.tick % 5 == 0 || GameMIDlet.tick % 5 == 1 || GameMIDlet.tick % 5 == 2) {
            ResourceLoader.drawText(graphics, "按5键继续", 120,
                    318, (Graphics.HCENTER | Graphics.BOTTOM), 15360,
                    16580429);
        }

        final int op = this.pollKey();
        if (op == 16 || op == 262144) {

            // Chapters 0, 3 and 4 open with speaker dialogue (state 14) from their table; the rest
            // go to paged story text (state 18) picked by index: 1 to string 3, 2 to 5, 5 to 6, 6
            // to 7 and 7 to 8.
            if (StageCanvas.stageIndex == 0 || StageCanvas.stageIndex == 3 || StageCanvas.stageIndex == 4) {

                switch (StageCanvas.stageIndex) {
                    case 0:
                        StageCanvas.stageCode = 3;
                        break;
                    case 3:
                        StageCanvas.stageCode = 11;
                        break;
                    case 4:
                        StageCanvas.stageCode = 5;
                        break;
                }

                // The first line is split before entering state 14 because drawStageTitle calls
                // compareTo on dialogName straight away.
                StageCanvas.dialogIndex = 0;
                StageCanvas.dialogTable = ResourceLoader.loadDialogTable(StageCanvas.dialogPath,
                        StageCanvas.stageIndex);
                StageCanvas.dialogLine = ResourceLoader.getDialogLine(StageCanvas.dialogTable,
                        StageCanvas.dialogIndex);
                StageCanvas.dialogName = ResourceLoader.getDialogName(StageCanvas.dialogLine);
                StageCanvas.dialogColor = ResourceLoader.getDialogColor(StageCanvas.dialogLine);
                StageCanvas.dialogBody = ResourceLoader.getDialogBody(StageCanvas.dialogLine);
                StageCanvas.screenState = 14;
                return;
            }
            // Chapter 7 arms flowMode 2, one of the modes drawDialogPage draws.
            if (StageCanvas.stageIndex == 7) {
                FlowState.flowMode = 2;
            }
            // loadProgress is zeroed ahead of the loading bar that follows the story text.
            GameWorld.loadProgress = 0;

            StageCanvas.screenState = 18;

            switch (StageCanvas.stageIndex) {
                case 7:
                    StageCanvas.dialogText = ResourceLoader.loadString("/res/string.bin", 8,
                            StageCanvas.textParams);
                    this.textOffset = 0;
                    break;
                case 6:
                    StageCanvas.dialogText = ResourceLoader.loadString("/res/string.bin", 7,
                            StageCanvas.textParams);
                    this.textOffset = 0;
                    break;
                case 5:
                    StageCanvas.dialogText = ResourceLoader.loadString("/res/string.bin", 6,
                            StageCanvas.textParams);
                    this.textOffset = 0;
                    break;
                case 2:
                    StageCanvas.dialogText = ResourceLoader.loadString("/res/string.bin", 5,
                            StageCanvas.textParams);
                    this.textOffset = 0;
                    break;
                case 1:
                    StageCanvas.dialogText = ResourceLoader.loadString("/res/string.bin", 3,
                            StageCanvas.textParams);
                    this.textOffset = 0;
                    break;
            }
        }
    }

    // 音效选项 screenState=23：左软键开启，右软键关闭
    private void drawSoundOption(final Graphics graphics) {
        // Draws a backdrop taller than the screen (400 px) and the frame fill; the header panel is
        // skipped while skipIntro is set, which is the case on the first pass after the intro.
        ResourceLoader.drawBackdrop(graphics, 0, 0, 240, 400, 0);
        ResourceLoader.drawFrameFill(graphics, 240, 320, true, true);
        graphics.setColor(16580429);
        if (!StageCanvas.skipIntro) {
            graphics.setClip(12, 89, 215, 30);

            this.fillPixelBuffer(515, 12);
            this.drawPixelBlock(graphics, 320, 3479370, 1);

            graphics.setClip(27, 88, 186, 4);
            graphics.setColor(18432);
            graphics.fillRect(27, 88, 186, 1);
            graphics.setColor(7460390);
            graphics.fillRect(27, 89, 186, 1);
            graphics.setColor(36864);
            graphics.fillRect(27, 90, 186, 1);
            graphics.setColor(3211336);
            graphics.fillRect(27, 91, 186, 1);

            graphics.setClip(27, 118, 186, 4);
            graphics.setColor(3211336);
            graphics.fillRect(27, 118, 186, 1);
            graphics.setColor(36864);
            graphics.fillRect(27, 119, 186, 1);
            graphics.setColor(7460390);
            graphics.fillRect(27, 120, 186, 1);
            graphics.setColor(18432);
            graphics.fillRect(27, 121, 186, 1);

            GameWorld.tileSet.drawTile(graphics, 8, 86, 32769);
            GameWorld.tileSet.drawTile(graphics, 8, 104, 49153);
            GameWorld.tileSet.drawTile(graphics, 213, 86, 1);
            GameWorld.tileSet.drawTile(graphics, 213, 104, 16385);
        }
        graphics.setClip(0, 0, 240, 320);
        ResourceLoader.drawText(graphics, "是否开启音效", 120,
                98, (Graphics.HCENTER | Graphics.TOP), 15360, 16580429);

        final int op = this.pollKey();
        boolean b3 = false;

        // Only the two bits from raw codes -6 and -7 choose: 262144 turns sound on, 524288 off,
        // and other keys are ignored.
        switch (op) {
            case 262144: {
                StageCanvas.soundOn = true;
                b3 = true;
                break;
            }
            case 524288: {
                StageCanvas.soundOn = false;
                b3 = true;
                break;
            }
        }

        if (b3) {
            if (this.fromTitle) {
                this.fromTitle = false;
                StageCanvas.screenState = 2;
                this.bounceOffset = 0;
                this.bounceStep = 4;
            } else {
                // On the first pass after the intro, sound 0 starts only if enabled and the title
                // screen (24) follows.
                if (StageCanvas.soundOn) {
                    ResourceLoader.playSound(0, -1);
                }

                StageCanvas.screenState = 24;
            }
            // Drops any other presses queued behind the choice, so they do not act on the next
            // screen.
            this.clearKeys();
        }
    }

    // Boss 战前对话 screenState=7
    private void drawBattleIntro(final Graphics graphics) {
        // ratingLevel grows by one for every frame this screen is shown, and drawStageResult turns
        // it into a title, so a longer stay here moves the title further down its list.
        this.ratingLevel++;
        this.world.render(graphics);

        if (GameMIDlet.tick % 5 == 1) {
            GameWorld.tileSet.drawTile(graphics, 5, 302 + GameMIDlet.tick % 5, 2);
        } else {
            GameWorld.tileSet.drawTile(graphics, 5, 302, 2);
        }

        // The world is drawn first, then the portrait and the translucent box over it, so the game
        // shows behind the message.
        GameWorld.mascot.drawTile(graphics, 81, 84, 0);
        graphics.setClip(20, 161, 202, 75);

        this.fillPixelBuffer(515, 12);
        this.drawPixelBlock(graphics, 320, 3479370, 1);

        graphics.setClip(35, 160, 172, 4);
        graphics.setColor(18432);
        graphics.fillRect(35, 160, 172, 1);
        graphics.setColor(7460390);
        graphics.fillRect(35, 161, 172, 1);
        graphics.setColor(36864);
        graphics.fillRect(35, 162, 172, 1);
        graphics.setColor(3211336);
        graphics.fillRect(35, 163, 172, 1);

        graphics.setClip(18, 175, 4, 52);
        graphics.setColor(18432);
        graphics.fillRect(18, 175, 1, 52);
        graphics.setColor(7460390);
        graphics.fillRect(19, 175, 1, 52);
        graphics.setColor(36864);
        graphics.fillRect(20, 175, 1, 52);
        graphics.setColor(3211336);
        graphics.fillRect(21, 175, 1, 52);

        graphics.setClip(35, 232, 172, 4);
        graphics.setColor(3211336);
        graphics.fillRect(35, 232, 172, 1);
        graphics.setColor(36864);
        graphics.fillRect(35, 233, 172, 1);
        graphics.setColor(7460390);
        graphics.fillRect(35, 234, 172, 1);
        graphics.setColor(18432);
        graphics.fillRect(35, 235, 172, 1);

        graphics.setClip(220, 175, 4, 52);
        graphics.setColor(18432);
        graphics.fillRect(223, 175, 1, 52);
        graphics.setColor(7460390);
        graphics.fillRect(222, 175, 1, 52);
        graphics.setColor(36864);
        graphics.fillRect(221, 175, 1, 52);
        graphics.setColor(3211336);
        graphics.fillRect(220, 175, 1, 52);

        GameWorld.tileSet.drawTile(graphics, 16, 158, 32769);
        GameWorld.tileSet.drawTile(graphics, 207, 158, 1);
        GameWorld.tileSet.drawTile(graphics, 16, 218, 49153);
        GameWorld.tileSet.drawTile(graphics, 207, 218, 16385);

        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(16580429);
        graphics.setClip(20, 161, 202, 75);
        ResourceLoader.drawText(graphics, "哈，还够胆来挑战我", 36, 167 - this.ratingOffset,
                0, 15360, 16580429);
        ResourceLoader.drawText(graphics, "么？你差得太远了！", 36, 183 - this.ratingOffset,
                0, 15360, 16580429);

        final int op = this.pollKey();
        // Confirm goes to state 25, the revive prompt.
        if (op == 16 || op == 262144) {
            StageCanvas.screenState = 25;
        }

    }

    // 用同一 4444 格式像素填满半透明缓冲
    public void fillPixelBuffer(final int n, final int n2) {
        // n2 fills the top 4 bits, the alpha nibble of ARGB 4444, and n the low 12 bits; for
        // example 12 and 515 give (12 << 12) | 515 = 49667. The int is cut to a short, so alpha
        // values of 8 and up come out negative, which drawPixels reads as the same 16 bits.
        final int n3 = n2 << 12 | n;
        for (int i = 0; i < StageCanvas.pixelBuffer.length; ++i) {
            StageCanvas.pixelBuffer[i] = (short) n3;
        }
    }

    // 按 20 行一段把缓冲画到当前裁剪区域
    public void drawPixelBlock(final Graphics graphics, final int n, final int n2, final int n3) {
        // DirectUtils gives the Nokia DirectGraphics for this Graphics, so translucent 16-bit
        // pixels can be drawn. The 240 by 20 band is drawn at y = 0, 20, 40 and on below n, with
        // the last band shortened when n is not a multiple of 20; n = 310 gives 15 full bands and
        // one of 10 rows. The caller's clip decides what shows.
        final DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
        final int n4 = 240;
        int n5 = 20;
        for (int i = 0; i < n; i += 20) {
            if (i + n5 > n) {
                n5 = n - i;
            }
            // Format 4444 is DirectGraphics.TYPE_USHORT_4444_ARGB and the scan length of 240
            // matches the band width, so offset 0 reads the whole band each time.
            directGraphics.drawPixels(StageCanvas.pixelBuffer, true, 0, n4, 0, i, n4, n5, 0, 4444);
        }
    }

    /**
     * Starts a fresh game from the title: worldLoaded false forces loadStage to build a new world,
     * menuFirst 2 hides return-to-game, and state 17 runs the loading bar, which ends at the main
     * menu while skipIntro is still set.
     */
    private void initNewGame() {
        this.clearKeys();
        GameWorld.resetWorld();
        this.stopFollowTarget();
        StageCanvas.stageIndex = 0;
        this.worldLoaded = false;
        this.menuFirst = 2;
        this.menuLast = 7;
        this.menuCursor = 2;
        if (StageCanvas.skipIntro) {

        }
        StageCanvas.screenState = 17;
        this.bounceOffset = 0;
        this.bounceStep = 4;
    }

    /**
     * Resumes the world when the same stage is already loaded. Otherwise it releases the sprite
     * and sound banks, unloads the old world, builds the new one and restores the banks, so the
     * old world's resources go before the new one loads.
     */
    private void loadStage(final int n) {
        this.worldStarted = false;
        try {
            if (this.worldLoaded) {
                if (GameWorld.currentStage == n) {
                    this.world.resume();
                } else {
                    SpriteBank.releaseAll();
                    SoundBank.release();
                    this.world.unload();
                    this.world = GameWorld.createWorld(this, n);
                    SpriteBank.restoreAll();
                    SoundBank.restore();
                }
            } else {
                this.world = GameWorld.createWorld(this, n);
            }
            try {
                // A failure in start is printed and swallowed, and the world still counts as
                // loaded afterwards.
                this.world.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.worldLoaded = true;
            this.worldStarted = true;
            if (this.worldStarted) {
                // Switching to loading and clearing the held key keeps a press from the previous
                // screen from acting in the new stage.
                StageCanvas.screenState = 17;
                this.clearKeyState();
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Pause from gameplay: restores the labels and opens the main menu with the cursor on
     * return-to-game. Keys are cleared so the opening press is not read as a menu choice.
     */
    public void backToMenu() {
        if (StageCanvas.screenState == 4) {
            this.inMenu = true;
            StageCanvas.menuLabels[0] = "";
            StageCanvas.menuLabels[1] = "返回游戏";
            StageCanvas.menuLabels[2] = "新游戏";
            StageCanvas.menuLabels[3] = "载入游戏";
            StageCanvas.menuLabels[4] = "声音设置";
            StageCanvas.menuLabels[5] = "帮助";
            StageCanvas.menuLabels[6] = "关于";
            StageCanvas.menuLabels[7] = "退出";
            StageCanvas.menuLabels[8] = "声音 关";
            StageCanvas.screenState = 2;
            this.bounceOffset = 0;
            this.bounceStep = 4;
            this.menuFirst = 1;
            this.menuCursor = 1;
            this.clearKeys();
        }
    }

    public void skipKeyAction() {
        if (StageCanvas.screenState == 4) {
        }
    }

    /**
     * Despite the name, this ends the intro: it opens the sound screen and sets skipIntro.
     */
    public void beginFadeOut() {
        StageCanvas.screenState = 23;
        StageCanvas.skipIntro = true;
    }

    /**
     * Loads the sound bank, sets volume 12 and initialises playback; drawIntro calls it on its
     * first frame.
     */
    public void loadSounds() {
        ResourceLoader.loadSoundBank(3, "/res/sound.bin");
        ResourceLoader.setVolume(12);
        ResourceLoader.initSounds();
    }

    // 按 screenState 分派各画面的绘制与输入处理
    public void paintState(final Graphics graphics) {
        // paint sets the small font before this runs, so that is the font kept on the first frame.
        if (null == StageCanvas.font) {
            StageCanvas.font = graphics.getFont();
        }
        // Any exception from a screen is printed with the current state and swallowed, so a bad
        // frame does not stop painting; the same screen is tried again next frame. States with no
        // case draw nothing.
        try {
            switch (StageCanvas.screenState) {
                case 30: {
                    this.drawRestoreDialog(graphics);
                    break;
                }
                case 26: {
                    this.drawNoSaves(graphics);
                    break;
                }
                case 31: {
                    StageCanvas.menuState.update();
                    StageCanvas.menuState.render(graphics);
                    break;
                }
                case 21: {
                    this.drawStageResult(graphics);
                    break;
                }
                case 19: {
                    this.drawNeedCard(graphics);
                    break;
                }
                case 14: {
                    this.drawStageTitle(graphics);
                    break;
                }
                case 22: {
                    this.drawTutorial(graphics);
                    break;
                }
                case 23: {
                    this.drawSoundOption(graphics);
                    break;
                }
                case 18: {
                    this.drawStageText(graphics);
                    break;
                }
                case 28: {
                    this.drawCaution(graphics);
                    break;
                }
                case 16: {
                    this.drawFadeOut(graphics);
                    break;
                }
                case 25: {
                    this.drawSaveSlots(graphics);
                    break;
                }
                case 13: {
                    this.drawGameOver(graphics);
                    break;
                }
                case 17: {
                    this.drawLoading(graphics);
                    break;
                }
                case 15: {
                    this.drawChapterIntro(graphics);
                    break;
                }
                case 9:
                case 10: {
                    this.drawDialog(graphics);
                    break;
                }
                case 20: {
                    this.drawDialogPage(graphics);
                    break;
                }
                case 2: {
                    this.drawMainMenu(graphics);
                    break;
                }
                case 7: {
                    this.drawBattleIntro(graphics);
                    break;
                }
                case 24: {
                    this.drawTitleScreen(graphics);
                    break;
                }
                case 0: {
                    this.drawIntro(graphics);
                    break;
                }
                case 4: {
                    // Gameplay updates the world before rendering it, so game logic advances once
                    // per paint call.
                    this.world.update();
                    this.world.render(graphics);
                    break;
                }
                case 29: {
                    this.drawOverwriteConfirm(graphics);
                    break;
                }
            }
        } catch (Exception n) {
            n.printStackTrace();
            System.out.println("Exception: painting err: _state = " + StageCanvas.screenState + "  info = " + n);
        }
    }

    // 文字说明页 screenState=30，返回后进入结算
    private void drawRestoreDialog(final Graphics graphics) {
        // A paged text viewer like drawDialog, but 524288 leads to the result screen (21) instead
        // of the menu; the frame border is drawn before the translucent panel here.
        if (null == this.background) {
            try {
                this.background = ResourceLoader.loadImage("/res/img.bin", 0);
            } catch (Exception e) {
                System.out.println("找不到文件");
            }
        }
        graphics.drawImage(this.background, 0, 0, 0);

        ResourceLoader.drawFrameBorder(graphics, 240, 320,
                StageCanvas.textParams[0] > StageCanvas.textParams[1], true);

        graphics.setClip(12, 13, 215, 285);

        this.fillPixelBuffer(515, 12);
        this.drawPixelBlock(graphics, 320, 3479370, 1);

        graphics.setClip(27, 12, 186, 4);
        graphics.setColor(18432);
        graphics.fillRect(27, 13, 186, 1);
        graphics.setColor(7460390);
        graphics.fillRect(27, 13, 186, 1);
        graphics.setColor(36864);
        graphics.fillRect(27, 14, 186, 1);
        graphics.setColor(3211336);
        graphics.fillRect(27, 15, 186, 1);

        graphics.setClip(10, 30, 4, 260);
        graphics.setColor(18432);
        graphics.fillRect(10, 30, 1, 260);
        graphics.setColor(7460390);
        graphics.fillRect(11, 30, 1, 260);
        graphics.setColor(36864);
        graphics.fillRect(12, 30, 1, 260);
        graphics.setColor(3211336);
        graphics.fillRect(13, 30, 1, 260);

        graphics.setClip(27, 296, 186, 4);
        graphics.setColor(3211336);
        graphics.fillRect(27, 296, 186, 1);
        graphics.setColor(36864);
        graphics.fillRect(27, 297, 186, 1);
        graphics.setColor(7460390);
        graphics.fillRect(27, 298, 186, 1);
        graphics.setColor(18432);
        graphics.fillRect(27, 299, 186, 1);

        graphics.setClip(226, 30, 4, 260);
        graphics.setColor(18432);
        graphics.fillRect(229, 30, 1, 260);
        graphics.setColor(7460390);
        graphics.fillRect(228, 30, 1, 260);
        graphics.setColor(36864);
        graphics.fillRect(227, 30, 1, 260);
        graphics.setColor(3211336);
        graphics.fillRect(226, 30, 1, 260);

        GameWorld.tileSet.drawTile(graphics, 8, 10, 32769);
        GameWorld.tileSet.drawTile(graphics, 213, 10, 1);
        GameWorld.tileSet.drawTile(graphics, 8, 282, 49153);
        GameWorld.tileSet.drawTile(graphics, 213, 282, 16385);

        graphics.setColor(135, 112, 83);
        graphics.setClip(0, 0, 240, 320);

        final boolean localBoolean = ResourceLoader.drawPagedText(graphics, StageCanvas.dialogText, this.textOffset,
                StageCanvas.textParams[1], StageCanvas.textParams[2], StageCanvas.textParams[3],
                StageCanvas.textParams[4], Graphics.LEFT | Graphics.TOP);

        final int op = this.pollKey();

        // 262144 turns the page and wraps to the start after the last one.
        if (op == 262144) {
            if (localBoolean) {
                this.textOffset = 0;
            } else {
                this.textOffset += StageCanvas.textParams[1];
            }
            this.clearKeys();
        } else if (op == 524288) {
            StageCanvas.dialogText = null;
            StageCanvas.screenState = 21;
            this.clearKeys();
        }
    }

    // 是否覆盖存档 screenState=29
    private void drawOverwriteConfirm(final Graphics graphics) {
        if (null == this.background) {
            try {
                this.background = ResourceLoader.loadImage("/res/img.bin", 0);
            } catch (Exception e) {
                System.out.println("找不到文件");
            }
        }
        graphics.drawImage(this.background, 0, 0, 0);

        ResourceLoader.drawFrameFill(graphics, 240, 320, true, true);

        graphics.setClip(12, 89, 215, 30);

        this.fillPixelBuffer(515, 12);
        this.drawPixelBlock(graphics, 320, 3479370, 1);

        graphics.setClip(27, 88, 186, 4);
        graphics.setColor(18432);
        graphics.fillRect(27, 88, 186, 1);
        graphics.setColor(7460390);
        graphics.fillRect(27, 89, 186, 1);
        graphics.setColor(36864);
        graphics.fillRect(27, 90, 186, 1);
        graphics.setColor(3211336);
        graphics.fillRect(27, 91, 186, 1);

        graphics.setClip(27, 118, 186, 4);
        graphics.setColor(3211336);
        graphics.fillRect(27, 118, 186, 1);
        graphics.setColor(36864);
        graphics.fillRect(27, 119, 186, 1);
        graphics.setColor(7460390);
        graphics.fillRect(27, 120, 186, 1);
        graphics.setColor(18432);
        graphics.fillRect(27, 121, 186, 1);

        GameWorld.tileSet.drawTile(graphics, 8, 86, 32769);
        GameWorld.tileSet.drawTile(graphics, 8, 104, 49153);
        GameWorld.tileSet.drawTile(graphics, 213, 86, 1);
        GameWorld.tileSet.drawTile(graphics, 213, 104, 16385);

        graphics.setClip(0, 0, 240, 320);
        ResourceLoader.drawText(graphics, "是否覆盖存档", 120,
                98, (Graphics.HCENTER | Graphics.TOP), 15360, 16580429);

        final int n = this.pollKey();
        switch (n) {
            case 262144: {
                // 清除存档并开始新游戏
                GameLevel.score = 0;
                this.ratingLevel = 0;
                StageCanvas.screenState = 18;
                StageCanvas.dialogText = ResourceLoader.loadString("/res/string.bin", 4,
                        StageCanvas.textParams);
                this.textOffset = 0;
                StageCanvas.stageIndex = 0;

                PlayerLevel.actionLocked = false;
                PlayerLevel.debugMode = false;

                StageState.stageTimer = 0;
                if (this.world != null) {
                    this.world.specialScore = 0;
                    this.world.jinxianState = 0;
                    this.world.tigerState = 0;
                    this.world.idleTimer = 0;
                    this.world.healState = 0;
                    this.world.noseScore = 0;
                }

                // Slots 0 and 6 are zeroed and committed; the respawn slots 2 and 4 are zeroed
                // after the commit.
                ResourceLoader.writeSave(0, 0);
                ResourceLoader.writeSave(6, 0);
                ResourceLoader.commitSave();

                ResourceLoader.writeSave(2, 0);
                ResourceLoader.writeSave(4, 0);

                this.stopFollowTarget();
                break;
            }
            case 524288: {
                // 返回主菜单
                StageCanvas.screenState = 2;
                // Restarting the bounce from 0 makes the menu decoration begin at the top again.
                this.bounceOffset = 0;
                this.bounceStep = 4;
                break;
            }
        }
    }

    // 传送过场 screenState=16：四边黑幕收拢后传送玩家，再展开
    private void drawFadeOut(final Graphics graphics) {
        // The first fade frame clears the request flag set by requestFade.
        StageCanvas.transitionActive = false;
        this.world.render(graphics);
        graphics.setClip(0, 0, 240, 320);

        final PlayerLevel player = (PlayerLevel) this.world.getLevel();

        final int stepX = 12;

        final int stepY = 16;

        // Closing: each frame adds one to fadeCounter and draws bands 16 px per count from top and
        // bottom and 12 px per count from each side. The fill uses whatever colour is current
        // after the world render.
        if (StageCanvas.fadeCounter >= 0) {
            StageCanvas.fadeCounter++;

            graphics.fillRect(0, 0, 240, stepY * StageCanvas.fadeCounter);

            graphics.fillRect(0, 0, stepX * StageCanvas.fadeCounter, 320);

            graphics.fillRect(0, 320 - stepY * StageCanvas.fadeCounter, 240, stepY * StageCanvas.fadeCounter);

            graphics.fillRect(240 - stepX * StageCanvas.fadeCounter, 0, stepX * StageCanvas.fadeCounter, 320);

            // At count 11 the bands are 176 px tall and 132 px wide, more than half of 320 and
            // 240, so the screen is covered when the player performs action 35 and is warped.
            if (StageCanvas.fadeCounter > 10) {
                StageCanvas.fadeCounter = -1;
                StageCanvas.fadeStep = 11;
                player.perform(35);

                player.warp(StageCanvas.fadeParamX, StageCanvas.fadeParamY, StageCanvas.fadeParamMode);
            }
        } else {
            // Opening counts fadeStep down from 11; the first opening frame draws at 10, and at 0
            // gameplay resumes.
            StageCanvas.fadeStep--;

            graphics.fillRect(0, 0, 240, stepY * StageCanvas.fadeStep);

            graphics.fillRect(0, 0, stepX * StageCanvas.fadeStep, 320);

            graphics.fillRect(0, 320 - stepY * StageCanvas.fadeStep, 240, stepY * StageCanvas.fadeStep);

            graphics.fillRect(240 - stepX * StageCanvas.fadeStep, 0, stepX * StageCanvas.fadeStep, 320);

            if (StageCanvas.fadeStep < 1) {
                StageCanvas.fadeStep = 0;
                StageCanvas.screenState = 4;
            }
        }
    }

    // 注意，有埋伏 screenState=28
    private void drawCaution(final Graphics graphics) {
        // Draws the world, then a portrait and a one-line message in the translucent box; confirm
        // returns to gameplay.
        this.world.render(graphics);
        graphics.setClip(20, 161, 202, 75);

        this.fillPixelBuffer(515, 12);
        this.drawPixelBlock(graphics, 320, 3479370, 1);

        graphics.setClip(35, 160, 172, 4);
        graphics.setColor(18432);
        graphics.fillRect(35, 160, 172, 1);
        graphics.setColor(7460390);
        graphics.fillRect(35, 161, 172, 1);
        graphics.setColor(36864);
        graphics.fillRect(35, 162, 172, 1);
        graphics.setColor(3211336);
        graphics.fillRect(35, 163, 172, 1);

        graphics.setClip(18, 175, 4, 52);
        graphics.setColor(18432);
        graphics.fillRect(18, 175, 1, 52);
        graphics.setColor(7460390);
        graphics.fillRect(19, 175, 1, 52);
        graphics.setColor(36864);
        graphics.fillRect(20, 175, 1, 52);
        graphics.setColor(3211336);
        graphics.fillRect(21, 175, 1, 52);

        graphics.setClip(35, 232, 172, 4);
        graphics.setColor(3211336);
        graphics.fillRect(35, 232, 172, 1);
        graphics.setColor(36864);
        graphics.fillRect(35, 233, 172, 1);
        graphics.setColor(7460390);
        graphics.fillRect(35, 234, 172, 1);
        graphics.setColor(18432);
        graphics.fillRect(35, 235, 172, 1);

        graphics.setClip(220, 175, 4, 52);
        graphics.setColor(18432);
        graphics.fillRect(223, 175, 1, 52);
        graphics.setColor(7460390);
        graphics.fillRect(222, 175, 1, 52);
        graphics.setColor(36864);
        graphics.fillRect(221, 175, 1, 52);
        graphics.setColor(3211336);
        graphics.fillRect(220, 175, 1, 52);

        GameWorld.tileSet.drawTile(graphics, 16, 158, 32769);
        GameWorld.tileSet.drawTile(graphics, 207, 158, 1);
        GameWorld.tileSet.drawTile(graphics, 16, 218, 49153);
        GameWorld.tileSet.drawTile(graphics, 207, 218, 16385);

        SpriteBank.loadSprite(33, 0);
        SpriteBank.getSprite(33).draw(graphics, 120, 160, 0, 0, 0);

        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(16580429);
        ResourceLoader.drawText(graphics, "注意，有埋伏", 120, 191,
                Graphics.HCENTER | Graphics.TOP, 15360, 16580429);

        final int op = this.pollKey();
        if (op == 16 || op == 262144) {
            StageCanvas.screenState = 4;
        }
    }

    // 游戏结束 screenState=13
    private void drawGameOver(final Graphics graphics) {
        if (null == this.background) {
            try {
                this.background = ResourceLoader.loadImage("/res/img.bin", 0);
            } catch (Exception e) {
                System.out.println("找不到文件");
            }
        }
        graphics.drawImage(this.background, 0, 0, 0);

        graphics.setClip(12, 61, 215, 45);

        this.fillPixelBuffer(515, 12);
        this.drawPixelBlock(graphics, 320, 3479370, 1);

        graphics.setClip(27, 60, 186, 4);
        graphics.setColor(18432);
        graphics.fillRect(27, 60, 186, 1);
        graphics.setColor(7460390);
        graphics.fillRect(27, 61, 186, 1);
        graphics.setColor(36864);
        graphics.fillRect(27, 62, 186, 1);
        graphics.setColor(3211336);
        graphics.fillRect(27, 63, 186, 1);

        graphics.setClip(10, 78, 4, 15);
        graphics.setColor(18432);
        graphics.fillRect(10, 78, 1, 15);
        graphics.setColor(7460390);
        graphics.fillRect(11, 78, 1, 15);
        graphics.setColor(36864);
        graphics.fillRect(12, 78, 1, 15);
        graphics.setColor(3211336);
        graphics.fillRect(13, 78, 1, 15);

        graphics.setClip(27, 104, 186, 4);
        graphics.setColor(3211336);
        graphics.fillRect(27, 104, 186, 1);
        graphics.setColor(36864);
        graphics.fillRect(27, 105, 186, 1);
        graphics.setColor(7460390);
        graphics.fillRect(27, 106, 186, 1);
        graphics.setColor(18432);
        graphics.fillRect(27, 107, 186, 1);

        graphics.setClip(226, 78, 4, 15);
        graphics.setColor(18432);
        graphics.fillRect(229, 78, 1, 15);
        graphics.setColor(7460390);
        graphics.fillRect(228, 78, 1, 15);
        graphics.setColor(36864);
        graphics.fillRect(227, 78, 1, 15);
        graphics.setColor(3211336);
        graphics.fillRect(226, 78, 1, 15);

        GameWorld.tileSet.drawTile(graphics, 8, 58, 32769);
        GameWorld.tileSet.drawTile(graphics, 8, 90, 49153);
        GameWorld.tileSet.drawTile(graphics, 213, 58, 1);
        GameWorld.tileSet.drawTile(graphics, 213, 90, 16385);

        graphics.setClip(0, 0, 240, 320);
        ResourceLoader.drawText(graphics, "祝您愉快", 120,
                86, (Graphics.HCENTER | Graphics.TOP), 15360,
                16580429);
        ResourceLoader.drawText(graphics, "游戏结束", 120,
                70, (Graphics.HCENTER | Graphics.TOP), 15360, 16580429);
        ResourceLoader.drawText(graphics, "按5键返回", 120, 318,
                (Graphics.HCENTER | Graphics.BOTTOM), 15360, 16580429);

        // Confirm returns to a menu with no game to resume: labels restored, menuFirst 2 hides
        // return-to-game, and inMenu is cleared.
        final int n = this.pollKey();
        if (n == 16 || n == 262144) {
            this.inMenu = false;
            StageCanvas.menuLabels[0] = "";
            StageCanvas.menuLabels[1] = "返回游戏";
            StageCanvas.menuLabels[2] = "新游戏";
            StageCanvas.menuLabels[3] = "载入游戏";
            StageCanvas.menuLabels[4] = "声音设置";
            StageCanvas.menuLabels[5] = "帮助";
            StageCanvas.menuLabels[6] = "关于";
            StageCanvas.menuLabels[7] = "退出";
            StageCanvas.menuLabels[8] = "声音 关";
            StageCanvas.screenState = 2;
            this.menuFirst = 2;
            this.menuCursor = 2;
            this.bounceOffset = 0;
            this.bounceStep = 4;
        }
    }

    // 无存档提示 screenState=26
    private void drawNoSaves(final Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);

        ResourceLoader.drawFrameBorder(graphics, 240, 320, false, true);

        graphics.setClip(12, 61, 215, 45);

        this.fillPixelBuffer(515, 12);
        this.drawPixelBlock(graphics, 320, 3479370, 1);

        graphics.setClip(27, 60, 186, 4);
        graphics.setColor(18432);
        graphics.fillRect(27, 60, 186, 1);
        graphics.setColor(7460390);
        graphics.fillRect(27, 61, 186, 1);
        graphics.setColor(36864);
        graphics.fillRect(27, 62, 186, 1);
        graphics.setColor(3211336);
        graphics.fillRect(27, 63, 186, 1);

        graphics.setClip(10, 78, 4, 15);
        graphics.setColor(18432);
        graphics.fillRect(10, 78, 1, 15);
        graphics.setColor(7460390);
        graphics.fillRect(11, 78, 1, 15);
        graphics.setColor(36864);
        graphics.fillRect(12, 78, 1, 15);
        graphics.setColor(3211336);
        graphics.fillRect(13, 78, 1, 15);

        graphics.setClip(27, 104, 186, 4);
        graphics.setColor(3211336);
        graphics.fillRect(27, 104, 186, 1);
        graphics.setColor(36864);
        graphics.fillRect(27, 105, 186, 1);
        graphics.setColor(7460390);
        graphics.fillRect(27, 106, 186, 1);
        graphics.setColor(18432);
        graphics.fillRect(27, 107, 186, 1);

        graphics.setClip(226, 78, 4, 15);
        graphics.setColor(18432);
        graphics.fillRect(229, 78, 1, 15);
        graphics.setColor(7460390);
        graphics.fillRect(228, 78, 1, 15);
        graphics.setColor(36864);
        graphics.fillRect(227, 78, 1, 15);
        graphics.setColor(3211336);
        graphics.fillRect(226, 78, 1, 15);

        GameWorld.tileSet.drawTile(graphics, 8, 58, 32769);
        GameWorld.tileSet.drawTile(graphics, 8, 90, 49153);
        GameWorld.tileSet.drawTile(graphics, 213, 58, 1);
        GameWorld.tileSet.drawTile(graphics, 213, 90, 16385);

        graphics.setClip(0, 0, 240, 320);
        ResourceLoader.drawText(graphics, "请返回", 120,
                86, (Graphics.HCENTER | Graphics.TOP), 15360,
                16580429);
        ResourceLoader.drawText(graphics, "你还没有存档", 120,
                70, (Graphics.HCENTER | Graphics.TOP), 15360,
                16580429);

        // Only 524288 leaves; confirm keys do nothing on this screen.
        if (this.pollKey() == 524288) {
            StageCanvas.screenState = 2;
            this.bounceOffset = 0;
            this.bounceStep = 4;
        }
    }

    // 复活 screenState=25
    private void drawSaveSlots(final Graphics graphics) {
        // stageTimer is held at 0 for every frame the prompt is up.
        StageState.stageTimer = 0;

        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);

        if (GameMIDlet.tick % 5 == 1) {
            GameWorld.tileSet.drawTile(graphics, 5, 302 + GameMIDlet.tick % 5, 2);
        } else {
            GameWorld.tileSet.drawTile(graphics, 5, 302, 2);
        }
        graphics.setClip(12, 89, 215, 30);

        this.fillPixelBuffer(515, 12);
        this.drawPixelBlock(graphics, 320, 3479370, 1);

        graphics.setClip(27, 88, 186, 4);
        graphics.setColor(18432);
        graphics.fillRect(27, 88, 186, 1);
        graphics.setColor(7460390);
        graphics.fillRect(27, 89, 186, 1);
        graphics.setColor(36864);
        graphics.fillRect(27, 90, 186, 1);
        graphics.setColor(3211336);
        graphics.fillRect(27, 91, 186, 1);

        graphics.setClip(27, 118, 186, 4);
        graphics.setColor(3211336);
        graphics.fillRect(27, 118, 186, 1);
        graphics.setColor(36864);
        graphics.fillRect(27, 119, 186, 1);
        graphics.setColor(7460390);
        graphics.fillRect(27, 120, 186, 1);
        graphics.setColor(18432);
        graphics.fillRect(27, 121, 186, 1);

        GameWorld.tileSet.drawTile(graphics, 8, 86, 32769);
        GameWorld.tileSet.drawTile(graphics, 8, 104, 49153);
        GameWorld.tileSet.drawTile(graphics, 213, 86, 1);
        GameWorld.tileSet.drawTile(graphics, 213, 104, 16385);

        graphics.setClip(0, 0, 240, 320);

        ResourceLoader.drawText(graphics, "按5键复活", 120, 98,
                (Graphics.HCENTER | Graphics.TOP), 15360, 16580429);

        final int n = this.pollKey();
        if (n == 16 || n == 262144) {
            // 没有记录复活点时从章节开头重来，否则回到记录的位置
            if (ResourceLoader.readSave(2) == 0 && ResourceLoader.readSave(4) == 0) {
                // Without a respawn point, level 0 is unlocked, stage state and cleared flags are
                // reset, and the chapter header (15) is shown again for the same stageIndex.
                if (!GameWorld.levels[0].unlocked) {
                    GameWorld.levels[0].unlocked = true;
                }
                this.resetStage();
                for (int i = 0; i < GameWorld.cleared.length; ++i) {
                    GameWorld.cleared[i] = false;
                }
                if (StageCanvas.stageIndex == 4) {
                    FlowState.flowMode = 1;
                }
                StageCanvas.screenState = 15;
            } else {
                // The old player level is restarted and replaced by a new one from createLevel(-1,
                // 0) before warping. The saved point is multiplied by 16, so slot 2 holding 12
                // puts x at 192.
                this.world.getLevel().restart();
                final GameLevel tm = this.world.createLevel(-1, 0);
                this.world.attachLevel(tm);

                final PlayerLevel player = (PlayerLevel) tm;
                this.resetStage();
                for (int j = 0; j < GameWorld.cleared.length; ++j) {
                    GameWorld.cleared[j] = false;
                }

                player.warp(ResourceLoader.readSave(2) * 16, ResourceLoader.readSave(4) * 16, 0);

                // Chapter 7 re-arms flowMode 2 and resets up to three levels recorded in
                // FlowState; each index is zeroed after its reset so a later revive does not reset
                // it again.
                if (StageCanvas.stageIndex == 7) {
                    FlowState.flowMode = 2;
                    if (FlowState.flowIndexA != 0) {
                        GameWorld.levels[FlowState.flowIndexA].reset();
                        FlowState.flowIndexA = 0;
                    }
                    if (FlowState.flowIndexB != 0) {
                        GameWorld.levels[FlowState.flowIndexB].reset();
                        FlowState.flowIndexB = 0;
                    }
                    if (FlowState.flowIndexC != 0) {
                        GameWorld.levels[FlowState.flowIndexC].reset();
                        FlowState.flowIndexC = 0;
                    }
                }
                if (StageCanvas.stageIndex == 4) {
                    FlowState.flowMode = 1;
                }
                StageCanvas.screenState = 4;
            }
        } else if (n == 524288) {
            // Declining revives returns to the menu with no game to resume and resets stage state.
            this.inMenu = false;
            StageCanvas.menuLabels[0] = "";
            StageCanvas.menuLabels[1] = "返回游戏";
            StageCanvas.menuLabels[2] = "新游戏";
            StageCanvas.menuLabels[3] = "载入游戏";
            StageCanvas.menuLabels[4] = "声音设置";
            StageCanvas.menuLabels[5] = "帮助";
            StageCanvas.menuLabels[6] = "关于";
            StageCanvas.menuLabels[7] = "退出";
            StageCanvas.menuLabels[8] = "声音 关";
            StageCanvas.screenState = 2;
            this.menuFirst = 2;
            this.menuCursor = 2;
            this.resetStage();
            this.bounceOffset = 0;
            this.bounceStep = 4;
        }
    }

    // 标题画面 screenState=24：按5键开始新游戏
    private void drawTitleScreen(final Graphics graphics) {
        // 底图
        graphics.setClip(0, 0, 240, 320);
        // Fills with the colour left over from the previous drawing before the backdrop covers it;
        // two 3 px bars of one colour at 149 and 205 and two inner bars frame a 47 px strip.
        graphics.fillRect(0, 0, 240, 320);

        if (null == this.banner) {
            try {
                this.banner = ResourceLoader.loadImage("/res/img.bin", 2);
            } catch (Exception e) {
                System.out.println("找不到文件");
            }
        }

        graphics.drawImage(this.background, 0, 0, 0);
        graphics.setClip(0, 0, 240, 320);

        graphics.setColor(16776960);
        graphics.fillRect(0, 149, 240, 3);
        graphics.fillRect(0, 205, 240, 3);

        graphics.setColor(13559758);
        graphics.fillRect(0, 152, 240, 3);
        graphics.setColor(12544);
        graphics.fillRect(0, 202, 240, 3);

        // 滤镜
        graphics.setClip(0, 155, 240, 47);

        // The title strip gets a lighter tint: alpha nibble 10 instead of the 12 used by the
        // panels.
        this.fillPixelBuffer(243, 10);
        this.drawPixelBlock(graphics, 320, 3479370, 1);

        graphics.setClip(0, 0, 240, 320);

        graphics.drawImage(this.banner, 120, 83,
                (Graphics.HCENTER | Graphics.TOP));

        // 文字
        if (GameMIDlet.tick % 5 == 0 || GameMIDlet.tick % 5 == 1 || GameMIDlet.tick % 5 == 2) {
            ResourceLoader.drawText(graphics, "按 5 键 开 始", 120,
                    315, (Graphics.HCENTER | Graphics.BOTTOM), 15360,
                    16580429);
        }

        final int n = this.pollKey();
        // Confirm stops the title music and starts a new game; loadTicks and loadProgress are
        // reset for the loading screen that initNewGame switches to.
        if (n == 16 || n == 262144) {
            ResourceLoader.stopMusic();
            this.loadTicks = 6;
            GameWorld.loadProgress = 0;
            this.leaveMenu();
        }
    }

    // 剧情文字页 screenState=18
    private void drawStageText(final Graphics graphics) {
        if (null == this.background) {
            try {
                this.background = ResourceLoader.loadImage("/res/img.bin", 0);
            } catch (Exception e) {
                System.out.println("找不到文件");
            }
        }
        graphics.drawImage(this.background, 0, 0, 0);
        graphics.setClip(12, 13, 215, 280);

        this.fillPixelBuffer(515, 12);
        this.drawPixelBlock(graphics, 320, 3479370, 1);

        graphics.setClip(27, 12, 186, 4);
        graphics.setColor(18432);
        graphics.fillRect(27, 13, 186, 1);
        graphics.setColor(7460390);
        graphics.fillRect(27, 13, 186, 1);
        graphics.setColor(36864);
        graphics.fillRect(27, 14, 186, 1);
        graphics.setColor(3211336);
        graphics.fillRect(27, 15, 186, 1);

        graphics.setClip(10, 30, 4, 260);
        graphics.setColor(18432);
        graphics.fillRect(10, 30, 1, 260);
        graphics.setColor(7460390);
        graphics.fillRect(11, 30, 1, 260);
        graphics.setColor(36864);
        graphics.fillRect(12, 30, 1, 260);
        graphics.setColor(3211336);
        graphics.fillRect(13, 30, 1, 260);

        graphics.setClip(27, 291, 186, 4);
        graphics.setColor(3211336);
        graphics.fillRect(27, 291, 186, 1);
        graphics.setColor(36864);
        graphics.fillRect(27, 292, 186, 1);
        graphics.setColor(7460390);
        graphics.fillRect(27, 293, 186, 1);
        graphics.setColor(18432);
        graphics.fillRect(27, 294, 186, 1);

        graphics.setClip(226, 30, 4, 260);
        graphics.setColor(18432);
        graphics.fillRect(229, 30, 1, 260);
        graphics.setColor(7460390);
        graphics.fillRect(228, 30, 1, 260);
        graphics.setColor(36864);
        graphics.fillRect(227, 30, 1, 260);
        graphics.setColor(3211336);
        graphics.fillRect(226, 30, 1, 260);

        GameWorld.tileSet.drawTile(graphics, 8, 10, 32769);
        GameWorld.tileSet.drawTile(graphics, 213, 10, 1);
        GameWorld.tileSet.drawTile(graphics, 8, 277, 49153);
        GameWorld.tileSet.drawTile(graphics, 213, 277, 16385);

        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(16580429);
        final boolean localBoolean = ResourceLoader.drawPagedText(graphics, StageCanvas.dialogText, this.textOffset,
                StageCanvas.textParams[1], StageCanvas.textParams[2], StageCanvas.textParams[3],
                StageCanvas.textParams[4], Graphics.LEFT | Graphics.TOP);
        ResourceLoader.drawFrameMarks(graphics, 240, 320, StageCanvas.textParams[0] > StageCanvas.textParams[1],
                true);
        final int op = this.pollKey();
        // Chapter 0's text is the new-game story and goes on to the chapter 1 header (15). Every
        // other chapter's text follows its header and leads straight to loading the stage through
        // openMenu.
        switch (StageCanvas.stageIndex) {
            case 0:
                if (op == 262144) {
                    if (localBoolean) {
                        this.textOffset = 0;
                    } else {
                        this.textOffset += StageCanvas.textParams[1];
                    }
                    this.clearKeys();
                    break;
                }
                if (op == 524288) {
                    GameWorld.loadProgress = 0;
                    this.textOffset = 0;
                    StageCanvas.screenState = 15;
                    StageCanvas.dialogText = null;
                    this.clearKeys();
                }
                break;
            default:
                if (op == 262144) {
                    if (localBoolean) {
                        this.textOffset = 0;
                    } else {
                        this.textOffset += StageCanvas.textParams[1];
                    }
                    this.clearKeys();
                    break;
                }
                if (op == 524288) {
                    // loadTicks 6 starts the loading dots at one dot.
                    this.loadTicks = 6;
                    StageCanvas.dialogText = null;
                    GameWorld.loadProgress = 0;
                    this.openMenu();
                }
                break;
        }
    }

    // 操作提示 screenState=22
    private void drawTutorial(final Graphics graphics) {
        this.world.render(graphics);
        graphics.setClip(20, 161, 202, 75);

        this.fillPixelBuffer(515, 12);
        this.drawPixelBlock(graphics, 320, 3479370, 1);

        graphics.setClip(35, 160, 172, 4);
        graphics.setColor(18432);
        graphics.fillRect(35, 160, 172, 1);
        graphics.setColor(7460390);
        graphics.fillRect(35, 161, 172, 1);
        graphics.setColor(36864);
        graphics.fillRect(35, 162, 172, 1);
        graphics.setColor(3211336);
        graphics.fillRect(35, 163, 172, 1);

        graphics.setClip(18, 175, 4, 52);
        graphics.setColor(18432);
        graphics.fillRect(18, 175, 1, 52);
        graphics.setColor(7460390);
        graphics.fillRect(19, 175, 1, 52);
        graphics.setColor(36864);
        graphics.fillRect(20, 175, 1, 52);
        graphics.setColor(3211336);
        graphics.fillRect(21, 175, 1, 52);

        graphics.setClip(35, 232, 172, 4);
        graphics.setColor(3211336);
        graphics.fillRect(35, 232, 172, 1);
        graphics.setColor(36864);
        graphics.fillRect(35, 233, 172, 1);
        graphics.setColor(7460390);
        graphics.fillRect(35, 234, 172, 1);
        graphics.setColor(18432);
        graphics.fillRect(35, 235, 172, 1);

        graphics.setClip(220, 175, 4, 52);
        graphics.setColor(18432);
        graphics.fillRect(223, 175, 1, 52);
        graphics.setColor(7460390);
        graphics.fillRect(222, 175, 1, 52);
        graphics.setColor(36864);
        graphics.fillRect(221, 175, 1, 52);
        graphics.setColor(3211336);
        graphics.fillRect(220, 175, 1, 52);

        GameWorld.tileSet.drawTile(graphics, 16, 158, 32769);
        GameWorld.tileSet.drawTile(graphics, 207, 158, 1);
        GameWorld.tileSet.drawTile(graphics, 16, 218, 49153);
        GameWorld.tileSet.drawTile(graphics, 207, 218, 16385);

        SpriteBank.loadSprite(33, 0);
        SpriteBank.getSprite(33).draw(graphics, 120, 160, 0, 0, 0);

        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(16580429);

        // With showMoveHint set, only chapter indexes 0 and 2 have a hint and any other chapter
        // shows an empty box. The fourth line is an empty string and adds nothing visible.
        if (StageCanvas.showMoveHint) {
            if (StageCanvas.stageIndex == 0) {
                graphics.setClip(20, 161, 202, 75);
                ResourceLoader.drawText(graphics, "按方向键上键操作机器,", 36, 167 - this.ratingOffset, 0, 15360, 16580429);
                ResourceLoader.drawText(graphics, "将打开下方的门，从下方", 36, 183 - this.ratingOffset, 0, 15360, 16580429);
                ResourceLoader.drawText(graphics, "打开的门过关！！", 36, 199 - this.ratingOffset, 0, 15360, 16580429);
                ResourceLoader.drawText(graphics, "", 36, 217 - this.ratingOffset, 0, 15360, 16580429);
            } else if (StageCanvas.stageIndex == 2) {
                graphics.setClip(20, 161, 202, 75);
                ResourceLoader.drawText(graphics, "按方向键上键操作机器,", 36, 167 - this.ratingOffset, 0, 15360, 16580429);
                ResourceLoader.drawText(graphics, "将打开旁边的门，从旁边", 36, 183 - this.ratingOffset, 0, 15360, 16580429);
                ResourceLoader.drawText(graphics, "打开的门传送！！", 36, 199 - this.ratingOffset, 0, 15360, 16580429);
                ResourceLoader.drawText(graphics, "", 36, 217 - this.ratingOffset, 0, 15360, 16580429);
            }
        } else {
            graphics.setClip(20, 161, 202, 75);
            ResourceLoader.drawText(graphics, "按住“0”号键蓄力攻击,", 36, 167 - this.ratingOffset, 0, 15360, 16580429);
            ResourceLoader.drawText(graphics, "攻击力将加强", 36, 183 - this.ratingOffset, 0, 15360, 16580429);
        }

        final int n = this.pollKey();
        // Confirm returns to gameplay.
        if (n == 16 || n == 262144) {
            StageCanvas.screenState = 4;
        }
    }

    // 关卡结算 screenState=21：显示得分与评价，确认后写入存档
    private void drawStageResult(final Graphics graphics) {

        if (null == this.background) {
            try {
                this.background = ResourceLoader.loadImage("/res/img.bin", 0);
            } catch (Exception e) {
                System.out.println("找不到文件");
            }
        }
        graphics.drawImage(this.background, 0, 0, 0);

        if (null == this.banner) {
            try {
                this.banner = ResourceLoader.loadImage("/res/img.bin", 2);
            } catch (Exception e) {
                System.out.println("找不到文件");
            }
        }

        graphics.setClip(12, 13, 215, 280);

        this.fillPixelBuffer(515, 12);
        this.drawPixelBlock(graphics, 320, 3479370, 1);

        graphics.setClip(27, 12, 186, 4);
        graphics.setColor(18432);
        graphics.fillRect(27, 13, 186, 1);
        graphics.setColor(7460390);
        graphics.fillRect(27, 13, 186, 1);
        graphics.setColor(36864);
        graphics.fillRect(27, 14, 186, 1);
        graphics.setColor(3211336);
        graphics.fillRect(27, 15, 186, 1);

        graphics.setClip(10, 30, 4, 260);
        graphics.setColor(18432);
        graphics.fillRect(10, 30, 1, 260);
        graphics.setColor(7460390);
        graphics.fillRect(11, 30, 1, 260);
        graphics.setColor(36864);
        graphics.fillRect(12, 30, 1, 260);
        graphics.setColor(3211336);
        graphics.fillRect(13, 30, 1, 260);

        graphics.setClip(27, 291, 186, 4);
        graphics.setColor(3211336);
        graphics.fillRect(27, 291, 186, 1);
        graphics.setColor(36864);
        graphics.fillRect(27, 292, 186, 1);
        graphics.setColor(7460390);
        graphics.fillRect(27, 293, 186, 1);
        graphics.setColor(18432);
        graphics.fillRect(27, 294, 186, 1);

        graphics.setClip(226, 30, 4, 260);
        graphics.setColor(18432);
        graphics.fillRect(229, 30, 1, 260);
        graphics.setColor(7460390);
        graphics.fillRect(228, 30, 1, 260);
        graphics.setColor(36864);
        graphics.fillRect(227, 30, 1, 260);
        graphics.setColor(3211336);
        graphics.fillRect(226, 30, 1, 260);

        GameWorld.tileSet.drawTile(graphics, 8, 10, 32769);
        GameWorld.tileSet.drawTile(graphics, 213, 10, 1);
        GameWorld.tileSet.drawTile(graphics, 8, 277, 49153);
        GameWorld.tileSet.drawTile(graphics, 213, 277, 16385);

        graphics.setClip(0, 0, 240, 320);
        ResourceLoader.drawText(graphics, "第 " + (StageCanvas.stageIndex + 1) + " 章", 120,
                30, (Graphics.HCENTER | Graphics.TOP), 15360, 16580429);
        ResourceLoader.drawText(graphics, "累积得分", 60,
                92, (Graphics.HCENTER | Graphics.TOP), 15360, 16580429);
        // Right-aligned at 180 minus half the digit count, using integer division; a 4-digit score
        // anchors at x = 178.
        ResourceLoader.drawText(graphics, String.valueOf(GameLevel.score),
                (180 - String.valueOf(GameLevel.score).length() / 2),
                92, (Graphics.TOP | Graphics.RIGHT), 15360, 16580429);

        ResourceLoader.drawText(graphics, "过关评价", 60,
                118, (Graphics.HCENTER | Graphics.TOP), 15360, 16580429);

        // ratingLevel picks the title; 0 gives the first, and 4 or more all give the last.
        if (this.ratingLevel == 0) {
            ResourceLoader.drawText(graphics, "资深的忍术大师",
                    120, 144, (Graphics.HCENTER | Graphics.TOP), 15360, 16580429);
        } else if (this.ratingLevel == 1) {
            ResourceLoader.drawText(graphics, "冷静的武者",
                    120, 144, (Graphics.HCENTER | Graphics.TOP), 15360, 16580429);
        } else if (this.ratingLevel == 2) {
            ResourceLoader.drawText(graphics, "果断的忍者",
                    120, 144, (Graphics.HCENTER | Graphics.TOP), 15360, 16580429);
        } else if (this.ratingLevel == 3) {
            ResourceLoader.drawText(graphics, "轻率的冒险者",
                    120, 144, (Graphics.HCENTER | Graphics.TOP), 15360, 16580429);
        } else {
            ResourceLoader.drawText(graphics, "无畏的小白",
                    120, 144, (Graphics.HCENTER | Graphics.TOP), 15360, 16580429);
        }

        ResourceLoader.drawText(graphics, "本关分数", 60,
                66, (Graphics.HCENTER | Graphics.TOP), 15360, 16580429);
        // Chapter score is the total minus the total at the previous confirmation; previousScore
        // starts at 0, so the first result also counts a loaded total. The x uses the total's
        // digit count so both numbers line up.
        ResourceLoader.drawText(graphics, String.valueOf(GameLevel.score - this.previousScore),
                (180 - String.valueOf(GameLevel.score).length() / 2),
                66, (Graphics.TOP | Graphics.RIGHT), 15360, 16580429);

        // The player level draws itself over the panel between prepareDraw and finishDraw; the
        // cast needs the current level to be a PlayerLevel.
        final GameLevel level = (PlayerLevel) this.world.getLevel();
        level.prepareDraw();
        level.drawLevel(graphics, 0, 0);
        level.finishDraw();

        ResourceLoader.drawText(graphics, "按5键返回",
                120, 318, (Graphics.HCENTER | Graphics.BOTTOM),
                15360, 16580429);
        final int n = this.pollKey();
        if (n == 16 || n == 262144) {
            // previousScore is recorded first, so the next result shows only what is earned after
            // this point.
            this.previousScore = GameLevel.score;
            // flowMode 4 ends the game (state 13, flowMode back to 0); otherwise the next chapter
            // header follows. For indexes 0 to 6, slot 0 gets stageIndex + 1 and slot 6 the total,
            // committed, then respawn slots 2 and 4 are zeroed; index 7 or higher writes nothing.
            if (FlowState.flowMode != 4) {
                StageCanvas.screenState = 15;

                switch (StageCanvas.stageIndex) {
                    case 0:
                        ResourceLoader.writeSave(0, 1);
                        ResourceLoader.writeSave(6, GameLevel.score);
                        ResourceLoader.commitSave();
                        ResourceLoader.writeSave(2, 0);
                        ResourceLoader.writeSave(4, 0);
                        break;
                    case 1:
                        ResourceLoader.writeSave(0, 2);
                        ResourceLoader.writeSave(6, GameLevel.score);
                        ResourceLoader.commitSave();
                        ResourceLoader.writeSave(2, 0);
                        ResourceLoader.writeSave(4, 0);
                        break;
                    case 2:
                        ResourceLoader.writeSave(0, 3);
                        ResourceLoader.writeSave(6, GameLevel.score);
                        ResourceLoader.commitSave();
                        ResourceLoader.writeSave(2, 0);
                        ResourceLoader.writeSave(4, 0);
                        break;
                    case 3:
                        ResourceLoader.writeSave(0, 4);
                        ResourceLoader.writeSave(6, GameLevel.score);
                        ResourceLoader.commitSave();
                        ResourceLoader.writeSave(2, 0);
                        ResourceLoader.writeSave(4, 0);
                        break;
                    case 4:
                        ResourceLoader.writeSave(0, 5);
                        ResourceLoader.writeSave(6, GameLevel.score);
                        ResourceLoader.commitSave();
                        ResourceLoader.writeSave(2, 0);
                        ResourceLoader.writeSave(4, 0);
                        break;
                    case 5:
                        ResourceLoader.writeSave(0, 6);
                        ResourceLoader.writeSave(6, GameLevel.score);
                        ResourceLoader.commitSave();
                        ResourceLoader.writeSave(2, 0);
                        ResourceLoader.writeSave(4, 0);
                        break;
                    case 6:
                        ResourceLoader.writeSave(0, 7);
                        ResourceLoader.writeSave(6, GameLevel.score);
                        ResourceLoader.commitSave();
                        ResourceLoader.writeSave(2, 0);
                        ResourceLoader.writeSave(4, 0);
                        break;
                }
            } else {
                FlowState.flowMode = 0;
                StageCanvas.screenState = 13;
            }
        }
    }

    // 游戏中的剧情对话 screenState=20
    private void drawDialogPage(final Graphics graphics) {
        // Three blocks draw the same box and differ only in the flowMode that enables them: 6 with
        // flowCount at or below 0, 1, or 2. In any other mode only the world is drawn and
        // localBoolean stays false, so confirm presses just add to typeOffset.
        this.world.render(graphics);
        boolean localBoolean = false;
        if (FlowState.flowMode == 6 && FlowState.flowCount <= 0) {
            graphics.setClip(20, 161, 202, 81);

            this.fillPixelBuffer(515, 12);
            this.drawPixelBlock(graphics, 320, 3479370, 1);

            graphics.setColor(7536822);
            graphics.fillRect(39, 166, 66, 16);
            graphics.setColor(0);
            graphics.fillRect(39, 166, 1, 1);
            graphics.fillRect(104, 166, 1, 1);
            graphics.fillRect(39, 181, 1, 1);
            graphics.fillRect(104, 181, 1, 1);

            graphics.setClip(35, 160, 172, 4);
            graphics.setColor(18432);
            graphics.fillRect(35, 160, 172, 1);
            graphics.setColor(7460390);
            graphics.fillRect(35, 161, 172, 1);
            graphics.setColor(36864);
            graphics.fillRect(35, 162, 172, 1);
            graphics.setColor(3211336);
            graphics.fillRect(35, 163, 172, 1);

            graphics.setClip(18, 175, 4, 52);
            graphics.setColor(18432);
            graphics.fillRect(18, 175, 1, 52);
            graphics.setColor(7460390);
            graphics.fillRect(19, 175, 1, 52);
            graphics.setColor(36864);
            graphics.fillRect(20, 175, 1, 52);
            graphics.setColor(3211336);
            graphics.fillRect(21, 175, 1, 52);

            graphics.setClip(35, 238, 172, 4);
            graphics.setColor(3211336);
            graphics.fillRect(35, 238, 172, 1);
            graphics.setColor(36864);
            graphics.fillRect(35, 239, 172, 1);
            graphics.setColor(7460390);
            graphics.fillRect(35, 240, 172, 1);
            graphics.setColor(18432);
            graphics.fillRect(35, 241, 172, 1);

            graphics.setClip(220, 175, 4, 52);
            graphics.setColor(18432);
            graphics.fillRect(223, 175, 1, 52);
            graphics.setColor(7460390);
            graphics.fillRect(222, 175, 1, 52);
            graphics.setColor(36864);
            graphics.fillRect(221, 175, 1, 52);
            graphics.setColor(3211336);
            graphics.fillRect(220, 175, 1, 52);

            GameWorld.tileSet.drawTile(graphics, 16, 158, 32769);
            GameWorld.tileSet.drawTile(graphics, 207, 158, 1);
            GameWorld.tileSet.drawTile(graphics, 16, 224, 49153);
            GameWorld.tileSet.drawTile(graphics, 207, 224, 16385);
            GameWorld.tileSet.drawTile(graphics, 189, 221, 17);

            graphics.setClip(0, 0, 240, 320);
            if (GameMIDlet.tick % 5 == 0 || GameMIDlet.tick % 5 == 1 || GameMIDlet.tick % 5 == 2) {
                ResourceLoader.drawText(graphics, "按5键继续", 120,
                        318, (Graphics.HCENTER | Graphics.BOTTOM), 15360,
                        16580429);
            }
            graphics.setClip(20, 161, 202, 75);
            final int n = 25;
            final int n3 = 167;
            final int n4 = 150;
            final int n5 = graphics.getFont().getHeight() + 2;
            ResourceLoader.drawText(graphics, StageCanvas.dialogName, 31, n3,
                    (Graphics.LEFT | Graphics.TOP), 15360,
                    16580429);
            localBoolean = ResourceLoader.drawTypedText(graphics, StageCanvas.dialogBody, this.typeOffset, 2, n,
                    n3 + n5, n4, n5, true, 15360, 16580429);
            if (StageCanvas.dialogName.compareTo("多纳泰罗") == 0) {
                SpriteBank.loadSprite(33, 0);
                SpriteBank.getSprite(33).draw(graphics, 60, 160, StageCanvas.dialogColor, 0, 0);
                GameWorld.tileSet.drawTile(graphics, 74, 153, 13);
            }
            if (StageCanvas.dialogName.compareTo("斯雷德") == 0) {
                GameWorld.mascot.drawTile(graphics, 132, 83, 0);
                GameWorld.tileSet.drawTile(graphics, 166, 153, 32781);
            }
        }
        if (FlowState.flowMode == 1) {
            graphics.setClip(20, 161, 202, 81);

            this.fillPixelBuffer(515, 12);
            this.drawPixelBlock(graphics, 320, 3479370, 1);

            graphics.setColor(7536822);
            graphics.fillRect(39, 166, 66, 16);
            graphics.setColor(0);
            graphics.fillRect(39, 166, 1, 1);
            graphics.fillRect(104, 166, 1, 1);
            graphics.fillRect(39, 181, 1, 1);
            graphics.fillRect(104, 181, 1, 1);

            graphics.setClip(35, 160, 172, 4);
            graphics.setColor(18432);
            graphics.fillRect(35, 160, 172, 1);
            graphics.setColor(7460390);
            graphics.fillRect(35, 161, 172, 1);
            graphics.setColor(36864);
            graphics.fillRect(35, 162, 172, 1);
            graphics.setColor(3211336);
            graphics.fillRect(35, 163, 172, 1);

            graphics.setClip(18, 175, 4, 52);
            graphics.setColor(18432);
            graphics.fillRect(18, 175, 1, 52);
            graphics.setColor(7460390);
            graphics.fillRect(19, 175, 1, 52);
            graphics.setColor(36864);
            graphics.fillRect(20, 175, 1, 52);
            graphics.setColor(3211336);
            graphics.fillRect(21, 175, 1, 52);

            graphics.setClip(35, 238, 172, 4);
            graphics.setColor(3211336);
            graphics.fillRect(35, 238, 172, 1);
            graphics.setColor(36864);
            graphics.fillRect(35, 239, 172, 1);
            graphics.setColor(7460390);
            graphics.fillRect(35, 240, 172, 1);
            graphics.setColor(18432);
            graphics.fillRect(35, 241, 172, 1);

            graphics.setClip(220, 175, 4, 52);
            graphics.setColor(18432);
            graphics.fillRect(223, 175, 1, 52);
            graphics.setColor(7460390);
            graphics.fillRect(222, 175, 1, 52);
            graphics.setColor(36864);
            graphics.fillRect(221, 175, 1, 52);
            graphics.setColor(3211336);
            graphics.fillRect(220, 175, 1, 52);

            GameWorld.tileSet.drawTile(graphics, 16, 158, 32769);
            GameWorld.tileSet.drawTile(graphics, 207, 158, 1);
            GameWorld.tileSet.drawTile(graphics, 16, 224, 49153);
            GameWorld.tileSet.drawTile(graphics, 207, 224, 16385);
            GameWorld.tileSet.drawTile(graphics, 189, 221, 17);

            graphics.setClip(0, 0, 240, 320);

            if (GameMIDlet.tick % 5 == 0 || GameMIDlet.tick % 5 == 1 || GameMIDlet.tick % 5 == 2) {
                ResourceLoader.drawText(graphics, "按5键继续", 120,
                        318, (Graphics.HCENTER | Graphics.BOTTOM), 15360,
                        16580429);
            }
            graphics.setClip(20, 161, 202, 75);
            final int n = 25;
            final int n3 = 167;
            final int n4 = 150;
            final int n5 = graphics.getFont().getHeight() + 2;
            ResourceLoader.drawText(graphics, StageCanvas.dialogName, 31, n3,
                    (Graphics.LEFT | Graphics.TOP), 15360,
                    16580429);

            localBoolean = ResourceLoader.drawTypedText(graphics, StageCanvas.dialogBody, this.typeOffset, 2, n,
                    n3 + n5, n4, n5, true, 15360, 16580429);

            if (StageCanvas.dialogName.compareTo("多纳泰罗") == 0) {
                SpriteBank.loadSprite(33, 0);
                SpriteBank.getSprite(33).draw(graphics, 60, 160, StageCanvas.dialogColor, 0, 0);
                GameWorld.tileSet.drawTile(graphics, 74, 153, 13);
            }
            if (StageCanvas.dialogName.compareTo("斯雷德") == 0) {
                GameWorld.mascot.drawTile(graphics, 132, 83, 0);
                GameWorld.tileSet.drawTile(graphics, 166, 153, 32781);
            }
        }
        if (FlowState.flowMode == 2) {
            graphics.setClip(20, 161, 202, 81);

            this.fillPixelBuffer(515, 12);
            this.drawPixelBlock(graphics, 320, 3479370, 1);

            graphics.setColor(7536822);
            graphics.fillRect(39, 166, 66, 16);
            graphics.setColor(0);
            graphics.fillRect(39, 166, 1, 1);
            graphics.fillRect(104, 166, 1, 1);
            graphics.fillRect(39, 181, 1, 1);
            graphics.fillRect(104, 181, 1, 1);

            graphics.setClip(35, 160, 172, 4);
            graphics.setColor(18432);
            graphics.fillRect(35, 160, 172, 1);
            graphics.setColor(7460390);
            graphics.fillRect(35, 161, 172, 1);
            graphics.setColor(36864);
            graphics.fillRect(35, 162, 172, 1);
            graphics.setColor(3211336);
            graphics.fillRect(35, 163, 172, 1);

            graphics.setClip(18, 175, 4, 52);
            graphics.setColor(18432);
            graphics.fillRect(18, 175, 1, 52);
            graphics.setColor(7460390);
            graphics.fillRect(19, 175, 1, 52);
            graphics.setColor(36864);
            graphics.fillRect(20, 175, 1, 52);
            graphics.setColor(3211336);
            graphics.fillRect(21, 175, 1, 52);

            graphics.setClip(35, 238, 172, 4);
            graphics.setColor(3211336);
            graphics.fillRect(35, 238, 172, 1);
            graphics.setColor(36864);
            graphics.fillRect(35, 239, 172, 1);
            graphics.setColor(7460390);
            graphics.fillRect(35, 240, 172, 1);
            graphics.setColor(18432);
            graphics.fillRect(35, 241, 172, 1);

            graphics.setClip(220, 175, 4, 52);
            graphics.setColor(18432);
            graphics.fillRect(223, 175, 1, 52);
            graphics.setColor(7460390);
            graphics.fillRect(222, 175, 1, 52);
            graphics.setColor(36864);
            graphics.fillRect(221, 175, 1, 52);
            graphics.setColor(3211336);
            graphics.fillRect(220, 175, 1, 52);

            GameWorld.tileSet.drawTile(graphics, 16, 158, 32769);
            GameWorld.tileSet.drawTile(graphics, 207, 158, 1);
            GameWorld.tileSet.drawTile(graphics, 16, 224, 49153);
            GameWorld.tileSet.drawTile(graphics, 207, 224, 16385);
            GameWorld.tileSet.drawTile(graphics, 189, 221, 17);

            graphics.setClip(0, 0, 240, 320);

            if (GameMIDlet.tick % 5 == 0 || GameMIDlet.tick % 5 == 1 || GameMIDlet.tick % 5 == 2) {
                ResourceLoader.drawText(graphics, "按5键继续", 120,
                        318, (Graphics.HCENTER | Graphics.BOTTOM), 15360,
                        16580429);
            }
            graphics.setClip(20, 161, 202, 75);
            final int n = 25;
            final int n3 = 167;
            final int n4 = 150;
            final int n5 = graphics.getFont().getHeight() + 2;
            ResourceLoader.drawText(graphics, StageCanvas.dialogName, 31, n3,
                    (Graphics.LEFT | Graphics.TOP), 15360,
                    16580429);

            localBoolean = ResourceLoader.drawTypedText(graphics, StageCanvas.dialogBody, this.typeOffset, 2, n,
                    n3 + n5, n4, n5, true, 15360, 16580429);

            if (StageCanvas.dialogName.compareTo("多纳泰罗") == 0) {
                SpriteBank.loadSprite(33, 0);
                SpriteBank.getSprite(33).draw(graphics, 60, 160, StageCanvas.dialogColor, 0, 0);
                GameWorld.tileSet.drawTile(graphics, 74, 153, 13);
            }

            if (StageCanvas.dialogName.compareTo("斯雷德") == 0) {
                GameWorld.mascot.drawTile(graphics, 132, 83, 0);
                GameWorld.tileSet.drawTile(graphics, 166, 153, 32781);
            }
        }

        // 操作
        final int n = this.pollKey();
        if (n == 16 || n == 262144) {
            if (localBoolean) {
                this.typeOffset = 0;
                ++StageCanvas.dialogIndex;
                StageCanvas.dialogLine = ResourceLoader.getDialogLine(StageCanvas.dialogTable,
                        StageCanvas.dialogIndex);
                if (StageCanvas.stageIndex != 4) {
                    if (StageCanvas.dialogLine != null) {
                        StageCanvas.dialogName = ResourceLoader.getDialogName(StageCanvas.dialogLine);
                        StageCanvas.dialogColor = ResourceLoader.getDialogColor(StageCanvas.dialogLine);
                        StageCanvas.dialogBody = ResourceLoader.getDialogBody(StageCanvas.dialogLine);
                        return;
                    }
                } else if (StageCanvas.dialogIndex < 5 && StageCanvas.dialogLine != null) {
                    StageCanvas.dialogName = ResourceLoader.getDialogName(StageCanvas.dialogLine);
                    StageCanvas.dialogColor = ResourceLoader.getDialogColor(StageCanvas.dialogLine);
                    StageCanvas.dialogBody = ResourceLoader.getDialogBody(StageCanvas.dialogLine);
                    return;
                }

                StageCanvas.dialogTable = null;
                StageCanvas.dialogLine = null;
                StageCanvas.dialogName = null;
                StageCanvas.dialogBody = null;

                // The three checks run in this order so each mode moves one step, 6 to 3, 1 to 6
                // and 2 to 4; testing 1 before 6 would chain 1 to 6 to 3 in a single press.
                GameWorld.loadProgress = 0;
                StageCanvas.screenState = 4;

                if (FlowState.flowMode == 6) {
                    FlowState.flowMode = 3;
                }

                if (FlowState.flowMode == 1) {
                    FlowState.flowMode = 6;
                }

                if (FlowState.flowMode == 2) {
                    FlowState.flowMode = 4;
                }
            } else {
                this.typeOffset += 2;
            }
        }
    }

    // 需要卡片 screenState=19
    private void drawNeedCard(final Graphics graphics) {
        // Same box and portrait as the caution screen with a different message; confirm returns to
        // gameplay.
        this.world.render(graphics);
        graphics.setClip(20, 161, 202, 75);

        this.fillPixelBuffer(515, 12);
        this.drawPixelBlock(graphics, 320, 3479370, 1);

        graphics.setClip(35, 160, 172, 4);
        graphics.setColor(18432);
        graphics.fillRect(35, 160, 172, 1);
        graphics.setColor(7460390);
        graphics.fillRect(35, 161, 172, 1);
        graphics.setColor(36864);
        graphics.fillRect(35, 162, 172, 1);
        graphics.setColor(3211336);
        graphics.fillRect(35, 163, 172, 1);

        graphics.setClip(18, 175, 4, 52);
        graphics.setColor(18432);
        graphics.fillRect(18, 175, 1, 52);
        graphics.setColor(7460390);
        graphics.fillRect(19, 175, 1, 52);
        graphics.setColor(36864);
        graphics.fillRect(20, 175, 1, 52);
        graphics.setColor(3211336);
        graphics.fillRect(21, 175, 1, 52);

        graphics.setClip(35, 232, 172, 4);
        graphics.setColor(3211336);
        graphics.fillRect(35, 232, 172, 1);
        graphics.setColor(36864);
        graphics.fillRect(35, 233, 172, 1);
        graphics.setColor(7460390);
        graphics.fillRect(35, 234, 172, 1);
        graphics.setColor(18432);
        graphics.fillRect(35, 235, 172, 1);

        graphics.setClip(220, 175, 4, 52);
        graphics.setColor(18432);
        graphics.fillRect(223, 175, 1, 52);
        graphics.setColor(7460390);
        graphics.fillRect(222, 175, 1, 52);
        graphics.setColor(36864);
        graphics.fillRect(221, 175, 1, 52);
        graphics.setColor(3211336);
        graphics.fillRect(220, 175, 1, 52);

        GameWorld.tileSet.drawTile(graphics, 16, 158, 32769);
        GameWorld.tileSet.drawTile(graphics, 207, 158, 1);
        GameWorld.tileSet.drawTile(graphics, 16, 218, 49153);
        GameWorld.tileSet.drawTile(graphics, 207, 218, 16385);

        SpriteBank.loadSprite(33, 0);
        SpriteBank.getSprite(33).draw(graphics, 120, 160, 0, 0, 0);

        graphics.setClip(0, 0, 240, 320);
        ResourceLoader.drawText(graphics, "需要卡片", 120,
                191, (Graphics.HCENTER | Graphics.TOP), 15360,
                16580429);

        final int n = this.pollKey();
        if (n == 16 || n == 262144) {
            StageCanvas.screenState = 4;
        }
    }

    // 载入画面 screenState=17：进度条走满后进入游戏或返回主菜单
    private void drawLoading(final Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 400);
        if (!StageCanvas.skipIntro) {
            if (null == this.banner) {
                try {
                    this.banner = ResourceLoader.loadImage("/res/img.bin", 2);
                } catch (Exception e) {
                    System.out.println("找不到文件");
                }
            }

            SpriteBank.loadSprite(33, 0);
            SpriteBank.getSprite(33).draw(graphics, 120, 249, 3, 0, 0);
            graphics.setClip(0, 0, 240, 320);
            graphics.drawImage(this.banner, 120, 50, (Graphics.HCENTER | Graphics.TOP));
        }

        ResourceLoader.drawText(graphics, "载入中，请等待", 40, 241, 0, 15360, 16580429);

        // Dots cycle one per frame: loadTicks 6 down to 2 draw one to five dots and count down,
        // and 1 draws six and goes back to 6. Any other value draws no dots.
        switch (this.loadTicks) {
            case 6: {
                --this.loadTicks;
                ResourceLoader.drawText(graphics, ".", 164, 241, 0, 15360, 16580429);
                break;
            }
            case 5: {
                --this.loadTicks;
                ResourceLoader.drawText(graphics, "..", 164, 241, 0, 15360, 16580429);
                break;
            }
            case 4: {
                --this.loadTicks;
                ResourceLoader.drawText(graphics, "...", 164, 241, 0, 15360, 16580429);
                break;
            }
            case 3: {
                --this.loadTicks;
                ResourceLoader.drawText(graphics, "....", 164, 241, 0, 15360, 16580429);
                break;
            }
            case 2: {
                --this.loadTicks;
                ResourceLoader.drawText(graphics, ".....", 164, 241, 0, 15360, 16580429);
                break;
            }
            case 1: {
                this.loadTicks = 6;
                ResourceLoader.drawText(graphics, "......", 164, 241, 0, 15360, 16580429);
                break;
            }
        }
        graphics.setColor(2702848);
        graphics.setClip(10, 226, 220, 5);
        graphics.fillRect(10, 226, 220, 5);

        graphics.setColor(7460390);

        final int n = GameWorld.loadProgress * 220 / GameWorld.getLoadTotal();

        // The bar grows 4 px a frame; starting from 0 it reaches 220 and ends after 55 frames. The
        // width drawn is the value after adding 4, and the clip keeps it within 220 px.
        graphics.fillRect(10, 226, GameWorld.loadProgress += 4, 5);

        // Loading ends in gameplay, or at the main menu while skipIntro is still set after the
        // intro.
        if (GameWorld.loadProgress >= 220) {
            if (!StageCanvas.skipIntro) {
                StageCanvas.screenState = 4;
            } else {
                StageCanvas.screenState = 2;
            }
        }
        // actionLocked is cleared on every loading frame, so it is false when gameplay starts.
        PlayerLevel.actionLocked = false;
    }

    /**
     * Only during gameplay: opens the main menu on the return-to-game row, clears keys and stops
     * the music if sound is on. menuFirst is left as it was.
     */
    public void resumeFromPause() {
        if (StageCanvas.screenState == 4) {
            this.menuCursor = 1;
            StageCanvas.screenState = 2;
            this.bounceOffset = 0;
            this.bounceStep = 4;
            this.clearKeys();
            if (StageCanvas.soundOn) {
                ResourceLoader.stopMusic();
            }
        }
    }

    /**
     * Static, so game logic can ask for a covered warp: stores the target for player.warp, resets
     * both fade counters and switches to state 16.
     */
    public static void requestFade(final int n, final int n2, final int n3) {
        StageCanvas.transitionActive = true;
        StageCanvas.fadeParamX = n;
        StageCanvas.fadeParamY = n2;
        StageCanvas.fadeParamMode = n3;
        StageCanvas.fadeCounter = 0;
        StageCanvas.fadeStep = 0;
        StageCanvas.screenState = 16;
    }

    public void onResume() {
    }

    /**
     * Called by the chapter header when pendingLoad is set; clearing the flag makes the increment
     * happen once.
     */
    public static void advanceChapter() {
        ++StageCanvas.stageIndex;
        StageCanvas.pendingLoad = false;
    }

    /**
     * Sets PlayerLevel.actionCode to 68, then has the current level perform action 30 if hasSkill
     * is true, else action 0; the cast needs the level to be a PlayerLevel.
     */
    public void fireSkill() {
        final PlayerLevel player = (PlayerLevel) this.world.getLevel();
        PlayerLevel.actionCode = 68;
        if (player.hasSkill()) {
            player.perform(30);
        } else {
            player.perform(0);
        }
    }

    /**
     * Same reset as leaving the game-over screen: labels restored, inMenu cleared, main menu with
     * menuFirst 2 so there is no game to return to.
     */
    public void returnToTitle() {
        this.inMenu = false;
        StageCanvas.menuLabels[0] = "";
        StageCanvas.menuLabels[1] = "返回游戏";
        StageCanvas.menuLabels[2] = "新游戏";
        StageCanvas.menuLabels[3] = "载入游戏";
        StageCanvas.menuLabels[4] = "声音设置";
        StageCanvas.menuLabels[5] = "帮助";
        StageCanvas.menuLabels[6] = "关于";
        StageCanvas.menuLabels[7] = "退出";
        StageCanvas.menuLabels[8] = "声音 关";
        StageCanvas.screenState = 2;
        this.menuFirst = 2;
        this.menuCursor = 2;
        this.bounceOffset = 0;
        this.bounceStep = 4;
    }

    public void onTickEmpty() {
    }

    static {
        StageCanvas.logoImages = new Image[4];
        // The ring's three slots and the 4800-short band (240 × 20 pixels) must match the wrap
        // limit of 3 and the band size drawPixelBlock uses.
        StageCanvas.keyQueue = new int[3];
        StageCanvas.keyQueueHead = 0;
        StageCanvas.keyQueueTail = 0;
        menuLabels = new String[]{"", "返回游戏", "新游戏", "载入游戏", "声音设置", "帮助", "关于", "退出", "声音 关"};
        StageCanvas.pixelBuffer = new short[4800];
        StageCanvas.paletteData = new short[1760];
    }
}
