/*
 * Runs one level of the game world as a singleton. stepInit builds it in stages from a scene data
 * stream: sector sizes, per-sector trigger and actor id lists, always-present object ids, zone
 * records, and static per-kind sprite pools. After loadScene, the canvas calls updateFrame and
 * paint every frame, and both switch on the static state field. World states step sprites, check
 * zone triggers, drive the script host and move the fixed-point camera toward the focus sprite,
 * which spawns and removes actors as the camera crosses sectors. Other states run the settings
 * menu, a credits roll, a rest transition and two timed mini-games, and DialogPanel choices return
 * through onDialogResult.
 */
package com.obvilio.game;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

import com.obvilio.effect.LineEffect;
import com.obvilio.engine.Animation;
import com.obvilio.engine.GameVars;
import com.obvilio.engine.TileMap;
import com.obvilio.gameUtil.DelayTimer;
import com.obvilio.gameUtil.DialogPanel;
import com.obvilio.gameUtil.InputListener;
import com.obvilio.other.ScreenSwitcher;
import com.obvilio.script.BattleScript;
import com.obvilio.script.ScriptBase;
import com.obvilio.script.ScriptReader;
import com.obvilio.util.BitmapFont;
import com.obvilio.util.GameUiUtil;
import com.obvilio.util.ResourceUtil;

public class GameScene implements InputListener {
    /**
     * Text scrolled by drawCredits in state 9. startCreditsRoll derives the number of wrapped
     * lines from its length.
     */
    private static final String CREDITS_TEXT = "\u5c31\u8fd9\u6837\uff0c\u5f31\u4e0d\u7981\u98ce\u7684\u6587\u5f31\u4e66\u751f\u5415\u8f7b\u5019\u7528\u81ea\u5df1\u7684\u529b\u91cf\u4fdd\u4f4f\u4e86\u5927\u5bb6\u7684\u6027\u547d\u2026 \u2026\u4e09\u4e2a\u6708\u540e\uff0c\u5927\u5bb6\u56de\u5230\u4e86\u4e03\u4fa0\u9547\uff0c\u540c\u798f\u5ba2\u6808\u91cd\u65b0\u5f00\u5f20\uff0c\u5927\u5bb6\u7528\u4ee5\u5f80\u7684\u65b9\u5f0f\u7ee7\u7eed\u751f\u6d3b\u7740\uff0c\u800c\u540c\u798f\u5ba2\u6808\u5185\u7684\u6545\u4e8b\u8fd8\u5728\u4e0d\u65ad\u7684\u51fa\u73b0\uff1a\u767e\u822c\u5201\u96be\u7684\u585e\u8c82\u7985\uff0c\u91c7\u8bbf\u6210\u763e\u7684\u6155\u5bb9\u5ae3\uff0c\u8ba1\u53d6\u5a07\u59bb\u7684\u8f9b\u666e\u68ee\u2026 \u2026\u540c\u798f\u5ba2\u6808\u8fd9\u4e2a\u5927\u5bb6\u5ead\u5728\u5e26\u7ed9\u6211\u4eec\u65e0\u5c3d\u6b22\u7b11\u7684\u540c\u65f6\u4e5f\u8ba9\u6211\u4eec\u9886\u609f\u5230\u4e86\u4e00\u4e9b\u6240\u8c13\u6c5f\u6e56\u4e2d\u7684\u9053\u7406";

    /**
     * Preallocated sprites indexed by kind and filled by ensureSpritePool. They are static, so
     * they outlive a scene until release clears them. spawnSprite reuses the first entry whose
     * attached flag is false. The 300 rows cover every kind loadSpritePool can request, because
     * byte kinds are made unsigned first.
     */
    private static Sprite[][] spritePool = new Sprite[300][];
    /**
     * Rows of [kind, pool size] read by readSceneTables. Only the first entryCount rows are valid,
     * and loadSpritePool walks exactly those.
     */
    private static int[][] entryTable = new int[300][2];
    /**
     * Holds the looping sprites gathered by collectSprites, and activeCount says how many slots
     * are valid. updateSpritesAndRun steps this same buffer and paintSprites sorts it in place.
     */
    private static Sprite[] activeSprites;
    private static int activeCount;
    private TileMap renderer;
    private GameCanvas director;
    /**
     * Scratch list for refreshSectors. It collects the ids entering view during the merge so they
     * are spawned only after both sector lists have been walked.
     */
    private static int[] pendingIds = new int[40];
    private Sprite focusSprite;
    private PlayerSprite stage;
    private static int objectCount;
    /**
     * Ids of objects that loadScene spawns whatever sector the camera is in. isObjectActive
     * searches them linearly.
     */
    private static int[] objectIds;
    /**
     * Zone records in stream order. findZone binary-searches them by getType, so the stream must
     * list them in ascending type.
     */
    private LevelData[] zones;
    public static int levelId;
    /**
     * Selects the branch in updateFrame, paint and onDialogResult. 0 and 1 are normal play, 2 and
     * 3 the menu opened by setPendingLevel, 4 settings, 7 the save message, 8 to 11 credits, 12 to
     * 14 the rest slide, 15 time up, 16 the throw game, 17 the dice game and 18 stripes.
     */
    public static int state;
    private int sectorCount;
    private int sectorWidth;
    private int sectorHeight;
    /**
     * For each sector, the zone ids whose triggers runSectorTriggers tests while the camera's
     * top-left pixel lies in that sector. Sectors without ids stay null.
     */
    private static int[][] sectorObjects;
    /**
     * For each sector, the actor ids spawned when the camera enters it. refreshSectors merges two
     * of these lists and needs each one sorted ascending.
     */
    private static int[][] sectorActors;
    /**
     * Index of the sector holding the camera's top-left pixel, computed as row times columns plus
     * column.
     */
    private int currentSector;
    private static int entryCount = 0;
    /**
     * True while activeSprites matches spriteMap. markSpritesDirty sets it to false, which makes
     * the next collectSprites rebuild the buffer.
     */
    private boolean spritesDirty;
    private boolean textActive;
    private int textX;
    private int textY;
    private int textIndex;
    private String[] textLines;
    /**
     * Maps String.valueOf(id) to each attached sprite. Level ids and generated ids share this map.
     */
    private Hashtable spriteMap;
    /**
     * Generated ids start above this value. nextId pre-increments, so the first one is 268435456,
     * and isSpecialId treats any id from this value upward as generated.
     */
    private int idCounter = 268435455;
    /**
     * When set, followFocus steers the camera toward focusTargetX and focusTargetY instead of the
     * focus sprite.
     */
    private boolean hasFocusTarget;
    private int focusTargetX;
    private int focusTargetY;
    /**
     * Camera position in fixed point with 10 fractional bits, so shifting right by 10 gives the
     * top-left pixel.
     */
    public int cameraX;
    public int cameraY;
    /**
     * Passed to the focus sprite's getLeftEdge and getTopEdge. The values equal 240 and 320
     * shifted left by 10, which is the screen size in the same fixed point as the camera.
     */
    public int focusX;
    public int focusY;
    /**
     * Per-frame camera step chosen by followFocus. It is 0 or plus or minus 10240, which is 10
     * pixels.
     */
    private int scrollDx;
    private int scrollDy;
    /**
     * shakeTimer is -1 while shaking is off. updateShake alternates shakeOffset between +shakeBase
     * and -shakeBase, and drawTiles and paintSprites pass that offset to the renderers.
     */
    private int shakeBase;
    private int shakeTimer;
    private int shakeOffset;
    /**
     * Index into menuItems of the single entry drawSettingsMenu shows.
     */
    private int settingIndex;
    /**
     * Holds the last DialogPanel choice, which handleMenuResult reads. The mini-games also store
     * 10 on success or -2 on failure here for getResult callers.
     */
    private int result;
    private static final String[] menuItems;
    /**
     * Index 0 to 3 form the menu from showMainMenu, index 4 follows a save, index 5 is the end
     * prompt and index 6 the rest countdown caption.
     */
    private static String[] labels = {"\u6b22\u8fce\u5149\u4e34\uff01", "\u4e70", "\u5356", "\u79bb\u5f00",
            "\u4fdd\u5b58\u6210\u529f", "\u606d\u559c\u901a\u5173", "\u4f11\u606f\u4e86\u4e00\u5929"};
    /**
     * Non-null while a DialogPanel is open. isIdle tests it, and onDialogResult clears it before
     * acting on the choice.
     */
    DialogPanel dialog;
    /**
     * Level passed to the canvas overlay when a menu choice of 0 or 1 is made.
     */
    private int pendingLevel;
    private boolean eventFlag;
    /**
     * fadeTimer grows to stripeOffset while stripes close. stripeGap is the spacing between
     * stripes, and stripeOffset is half of it and the centre of the first stripe.
     */
    private int fadeTimer;
    private int stripeGap;
    private int stripeOffset;
    Sprite focusEffect;
    /**
     * Counters for the throw mini-game. timeLeft counts frames down from 300, and drawThrowHud
     * treats 10 ticks as one second.
     */
    private int throwCount;
    private int hitCount;
    private int timer;
    private int timeLeft;
    /**
     * Remaining steps for the thrown effect sprite. aimEffect sets it to 10, the divisor that
     * gives the effect its per-step velocity.
     */
    private int moveCounter;
    /**
     * World position of the orbit sprite at the moment the throw key was pressed, which is the
     * point the effect flies to.
     */
    private int lockX;
    private int lockY;
    private OrbitSprite orbit;
    private EffectSprite effectSprite;
    /**
     * Set from outside when a throw hits. Sub-state 3 of tickThrow counts it once and then clears
     * it.
     */
    public boolean hitFlag;
    /**
     * diceHit marks which of the five rolled digits were entered correctly, and diceIndex is the
     * next digit to match.
     */
    private boolean[] diceHit;
    private int diceIndex;
    /**
     * Overlay switches read by paintOverlay. fadeIn spawns particles from the LineEffect, flash
     * also flickers white, and shaking blacks out the screen.
     */
    public boolean fadeIn;
    public boolean flash;
    private boolean shaking;
    /**
     * Throw mini-game phase: 0 spawns the orbit, 1 waits for the lock key, 4 plays the throw
     * animation, 2 lets the effect travel and 3 scores the throw.
     */
    private int subState;
    private int maxTries;
    private int maxHits;
    /**
     * Set by readTriggerData when a data trigger fires and cleared at the start of every
     * runSectorTriggers. isAutoPlayReady reads it.
     */
    private boolean scriptPending;
    /**
     * initStep is the next stage stepInit will run. dataStream is opened by createScene and closed
     * by loadTriggers, so only steps 1 to 3 may read it.
     */
    public static int initStep;
    public static InputStream dataStream;
    /**
     * State to return to when the settings menu or the save message closes.
     */
    private int savedState;
    /**
     * After rollDice these are key action codes (digit minus one), not the shown digits, which are
     * kept in diceText.
     */
    private int[] dice;
    private String diceText;
    private int practiceTotal;
    private int practiceCount;
    private int practiceSuccess;
    /**
     * Dice mini-game phase: 3 rolls, 0 shows the roll, 4 takes input, 1 waits for the animation, 2
     * records the attempt and 5 plays the success animation.
     */
    private int subPhase;
    BitmapFont wordLibrary;
    /**
     * Created in loadScene and handed to ScriptHost by runTriggerScript. paintFrame draws only
     * while it reports running.
     */
    ScriptBase scriptRunner;
    public static GameScene instance;
    /**
     * Height of the settings panel at the bottom of the screen, one text line plus 6 pixels. It is
     * set in the static initialiser.
     */
    private static final int panelHeight;
    /**
     * Frames left on the black rest screen in state 13.
     */
    private int frameTimer;
    public int effectValue;
    public LineEffect effect;
    /**
     * fadeX is the left edge of the black slide rectangle. fadeHeight is the height of the credits
     * band, centred vertically.
     */
    private int fadeX;
    private int fadeHeight;
    /**
     * textStartX and textScrollY place the scrolling credits. lineCount and lineChars are the
     * wrapped line count and the characters per line.
     */
    private int textStartX;
    private int textScrollY;
    private int lineCount;
    private int lineChars;
    /**
     * Delay timer obtained in initMenuTimer. When it is done and a data trigger is pending,
     * tickMenuTimer starts the battle, and moveToTarget resets it.
     */
    private DelayTimer menu;

    /**
     * Instances are made only through createScene. The camera focus offsets default to the screen
     * size in fixed point.
     */
    private GameScene() {
        this.spriteMap = new Hashtable(60);
        this.focusX = 245760;
        this.focusY = 327680;
    }

    /**
     * Records the stage id and position in GameProgress together with the focus sprite's kind,
     * then hands control to canvas action 7. The focus sprite must already be set.
     */
    public void start(int id, int x, int y) {
        GameProgress r = GameProgress.getInstance();
        r.setStage(id, x, y);
        r.setSelectedStage(this.focusSprite.getKind());
        state = 1;
        this.stage.resetNow();
        this.director.handleMenuAction(7);
    }

    public void updateRenderer() {
        this.renderer.resetCache();
    }

    public int getLevelId() {
        return levelId;
    }

    public void setFocus(Sprite focus) {
        this.focusSprite = focus;
    }

    public final Sprite getFocus() {
        return this.focusSprite;
    }

    public final PlayerSprite getStage() {
        return this.stage;
    }

    public final void setStage(PlayerSprite stage) {
        this.stage = stage;
        GameProgress.getInstance().setSelectedIndex(stage.getKind());
    }

    /**
     * Returns the map width in pixels, which is the bound clampCamera and the sector arithmetic
     * use.
     */
    public final int getCameraTileX() {
        return this.renderer.getPixelWidth();
    }

    /**
     * Returns the map height in pixels.
     */
    public final int getCameraTileY() {
        return this.renderer.getPixelHeight();
    }

    public final GameCanvas getDirector() {
        return this.director;
    }

    public final TileMap getRenderer() {
        return this.renderer;
    }

    /**
     * Only the zones listed for the current sector are tested. scriptPending is cleared first, so
     * after this call it is true only if a data trigger fired in this frame.
     */
    private final void runSectorTriggers() {
        this.scriptPending = false;
        if (sectorObjects[this.currentSector] == null) {
            return;
        }

        int[] ids = sectorObjects[this.currentSector];

        for (int id : ids) {
            checkZoneTrigger(id);
        }
    }

    /**
     * The order matters. The camera is moved first, refreshSectors then swaps actors for the
     * sector the camera now lies in, and the final pixel offset goes to the tile renderer.
     */
    private final void refreshView() {
        followFocus(this.getFocus(), this.getCameraTileX(), this.getCameraTileY());
        refreshSectors();
        int x = this.cameraX >> 10;
        int y = this.cameraY >> 10;
        this.renderer.setViewOffset(x, y);
    }

    /**
     * Called once per frame. In states 0 and 1, sprites, triggers and scripts pause while the
     * director shows help, but the camera and the auto-battle timer keep running. State 2 steps
     * sprites for one frame and then opens the menu, which moves to state 3. States 8 to 14
     * advance inside paint instead, and every state ends with updateInput.
     */
    public final void updateFrame() {
        switch (state) {
            case 0:
            case 1:
                if (!this.director.showHelp) {
                    updateSpritesAndRun();
                    runSectorTriggers();
                    advanceScriptHost();
                }

                refreshView();
                tickMenuTimer();
                // In level 31, once the first progress extra is 51, the canvas receives action 2
                // every frame until it leaves the scene.
                if (levelId == 31 && GameProgress.getInstance().getExtras()[0] == 51) {
                    this.director.handleMenuAction(2);
                }
                break;
            case 2:
                updateSpritesAndRun();
                showMainMenu();
                break;
            case 16:
                updateSpritesAndRun();
                tickThrow();
                break;
            case 17:
                updateSpritesAndRun();
                updateDice();
                break;
            case 18:
                tickStripes();
                break;
            default:
                break;
        }

        updateInput();
    }

    private final boolean canRunSceneLogic() {
        return isSceneActive();
    }

    /**
     * Scene input is accepted only when no dialog is open and the script host is not running.
     */
    private final boolean isSceneActive() {
        if (!isIdle()) {
            return false;
        }
        return !ScriptHost.getInstance().isRunning();
    }

    /**
     * Only normal play reacts to keys here. Confirm stops audio and opens the settings menu, and
     * cancel opens the ring menu. Each path clears the key action so it is not handled again in a
     * later frame.
     */
    private final void updateInput() {
        if (!canRunSceneLogic()) {
            return;
        }
        switch (state) {
            case 0:
            case 1:
                if (this.director.isConfirmPressed()) {
                    this.director.stopAudio();
                    openSettingsMenu();
                    this.director.clearKeyAction();
                } else if (this.director.isCancelPressed()) {
                    this.director.enterRingMenu();
                    this.director.clearKeyAction();
                }
                break;
            default:
                break;
        }
    }

    private final void advanceScriptHost() {
        ScriptHost.getInstance().advanceScript();
    }

    /**
     * Draws by state. States 4 to 14 also read keys or advance their own counters inside the
     * drawing methods, so those transitions happen at paint time, not in updateFrame.
     */
    public final void paint(Graphics g) {
        switch (state) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 15:
                drawWorld(g);
                break;
            case 4:
                drawWorld(g);
                drawSettingsMenu(g);
                break;
            case 5:
                waitForContinueA(g);
                break;
            case 6:
                waitForContinueB(g);
                break;
            case 7:
                drawWorld(g);
                break;
            case 8:
                fadeInBands(g);
                break;
            case 9:
                drawCredits(g);
                break;
            case 10:
                drawEndPrompt(g);
                break;
            case 11:
                fadeOutBands(g);
                break;
            case 12:
                slideInScreen(g);
                break;
            case 13:
                drawCountdown(g);
                break;
            case 14:
                slideOutScreen(g);
                break;
            case 16:
                drawWorld(g);
                drawThrowHud(g);
                break;
            case 17:
                drawWorld(g);
                drawDice(g);
                break;
            case 18:
                drawStripes(g);
        }

    }

    /**
     * Only the first call takes effect. While the message is up, state 15 makes onDialogResult send
     * action 8.
     */
    public final void showTimeUp() {
        if (this.dialog == null) {
            state = 15;
            this.dialog = DialogPanel.getInstance(this);
            this.dialog.showMessage("时间已到,请按确认结束");
        }

    }

    /**
     * updateShake runs first so the tiles and sprites drawn in this frame share the same shake
     * offset. The dialog is left out while the director's sceneId is 3.
     */
    private final void drawWorld(Graphics g) {
        updateShake();
        drawTiles(g);
        paintSprites(g);
        paintOverlay(g);
        paintFrame(g);
        drawLevelTitle(g);
        if (this.director.sceneId != 3) {
            drawDialog(g);
        }

    }

    /**
     * Draws GameUiUtil.frameSprite frame 42 at both bottom corners, 8 pixels in from the sides,
     * while the battle script runs. The anchors 4|32 and 8|32 are LEFT|BOTTOM and RIGHT|BOTTOM.
     */
    public final void paintFrame(Graphics g) {
        if (!this.scriptRunner.isRunning()) {
            return;
        } else {
            g.setClip(0, 0, 240, 320);
            int y = 317;
            int margin = 8;
            GameUiUtil.frameSprite.drawAligned(g, margin, y, 42, 4 | 32);
            GameUiUtil.frameSprite.drawAligned(g, 240 - margin, y, 42, 8 | 32);
        }
    }

    /**
     * Starts or resumes shaking from the given counter. Counter parity sets the sign of the first
     * offset, and a negative timer leaves shaking off.
     */
    public final void setShake(int base, int timer) {
        this.shakeBase = base;
        this.shakeTimer = timer;
    }

    /**
     * Starts an open-ended shake. With base 3, successive frames get offsets 3, -3, 3 and so on
     * until stopShake.
     */
    public final void startShake(int base) {
        this.shakeTimer = 0;
        this.shakeBase = base;
    }

    /**
     * Only stopShake zeroes the offset. Once the timer is negative, updateShake leaves shakeOffset
     * unchanged.
     */
    public final void stopShake() {
        this.shakeTimer = -1;
        this.shakeOffset = 0;
    }

    public final void updateShake() {
        // Stops the shake once the counter reaches 1073741823, so the increment below can never
        // overflow.
        if (this.shakeTimer >= 1073741823) {
            this.shakeTimer = -1;
        }

        if (this.shakeTimer >= 0) {
            if ((this.shakeTimer & 1) == 0) {
                this.shakeOffset = this.shakeBase;
            } else {
                this.shakeOffset = -this.shakeBase;
            }

            ++this.shakeTimer;
        }

    }

    /**
     * Kind 1 starts the particle fade and kind 3 the flash. Any other kind only stores the value,
     * and effectValue is stored in every case.
     */
    public final void applyEffect(int kind, int value) {
        switch (kind) {
            case 1:
                this.startFade();
                break;
            case 2:
            default:
                break;
            case 3:
                this.startFlash();
        }

        this.effectValue = value;
    }

    /**
     * Runs after the sprites are drawn, so every overlay covers the world. With flash on, each
     * frame the buffer region is redrawn and, when randomBelow(30) returns 1, the screen is filled
     * white. Shaking fills the screen with colour 0.
     */
    public final void paintOverlay(Graphics g) {
        if (this.fadeIn) {
            this.paintFade(g);
        }

        if (this.flash) {
            GameUiUtil.drawBufferRegion(g, 0, 0, 0, 0, 240, 320, true);
            if (GameUiUtil.randomBelow(30) == 1) {
                g.setColor(16777215);
                g.fillRect(0, 0, 240, 320);
            }
        }

        if (this.shaking) {
            GameUiUtil.fillClipRect(g, 0, 0, 240, 320, 0);
        }

    }

    /**
     * Replaces any running LineEffect with a fresh full-screen one.
     */
    public final void startFade() {
        this.fadeIn = true;
        this.effect = new LineEffect(240, 320);
    }

    /**
     * Ignored while a fade is already running. Otherwise it starts the same effect with direction
     * 1, a spawn count of 10 and a screen alpha level.
     */
    public final void startFlash() {
        if (this.fadeIn) {
            return;
        }

        this.fadeIn = true;
        this.flash = true;
        this.effect = new LineEffect(240, 320);
        this.effect.setDirection(1);
        this.effect.setSpawnCount(10);
        GameUiUtil.setAlphaLevel(0, 35);
    }

    public final void stopFade() {
        this.fadeIn = false;
        this.flash = false;
        this.effect = null;
    }

    /**
     * Paints the LineEffect, then makes 20 attempts to turn particles into world sprites of kind
     * 93. Each attempt needs a particle with y at or above 0. Attempt 0 takes it only in the right
     * half (x of 120 or more) and attempt 1 only in the left half (x of 120 or less). A chosen
     * particle is reset, and the sprite is placed at its screen position converted to fixed point
     * plus the camera.
     */
    public final void paintFade(Graphics g) {
        this.effect.paint(g);
        int count = this.effect.getParticles().length;

        for (int i = 0; i < 20; ++i) {
            int index;
            // pick a random particle slot that is currently active
            for (index = 0; !this.effect.isParticleActive(index); index = GameUiUtil.randomBelow(count)) {
                ;
            }

            if (this.effect.getParticleY(index) >= 0 && (i != 0 || this.effect.getParticleX(index) >= 120) && (i != 1 || this.effect.getParticleX(index) <= 120)) {
                this.effect.resetParticle(index);
                Sprite sprite = this.spawnSprite(93, -1);
                // The kind 93 pool holds 30 sprites, and spawnSprite returns null when all of them
                // are attached.
                if (sprite != null) {
                    sprite.placeAt((this.effect.getParticleX(index) << 10) + this.cameraX, (this.effect.getParticleY(index) << 10) + this.cameraY, 0);
                }
            }
        }

    }

    /**
     * True unless showText has started a text display.
     */
    public final boolean isNotPaused() {
        return !this.textActive;
    }

    /**
     * Only mode 0 does anything, by starting showText. Other modes are ignored, and the Graphics
     * argument is not used.
     */
    public final void drawText(Graphics g, int mode, String text, int x, int y) {
        switch (mode) {
            case 0:
                this.showText(text, x, y);
                break;
            default:
                break;
        }
    }

    /**
     * Cuts text into 20-character pieces by rounding the length up to whole lines. For a
     * 45-character text this gives 3 pieces covering 0 to 20, 20 to 40 and 40 to 45. An empty text
     * gives an empty array.
     */
    public final String[] splitText(String text) {
        int height;
        if (text.length() % 20 != 0) {
            height = text.length() / 20 + 1;
        } else {
            height = text.length() / 20;
        }

        String[] items = new String[height];

        for (int i = 0; i < height; ++i) {
            items[i] = text.substring(20 * i, Math.min(20 * i + 20, text.length()));
        }

        return items;
    }

    public final void showText(String text, int x, int y) {
        if (this.wordLibrary == null) {
            this.wordLibrary = new BitmapFont(true);
            this.wordLibrary.load("/res/wordlib.xzk");
        }

        this.textLines = this.splitText(text);
        this.textX = x;
        this.textY = y;
        this.textIndex = 0;
        this.textActive = true;
    }

    private final void drawTiles(Graphics g) {
        g.setClip(0, 0, 240, 320);
        this.renderer.paint(g, this.shakeOffset, true);
    }

    /**
     * Coordinates are camera fixed-point values, as cameraX and cameraY are. They stay in use
     * until clearFocusTarget or focusOn.
     */
    public final void setFocusTarget(int x, int y) {
        this.focusTargetX = x;
        this.focusTargetY = y;
        this.hasFocusTarget = true;
    }

    public final void clearFocusTarget() {
        this.hasFocusTarget = false;
    }

    /**
     * Jumps straight to the sprite without the 10-pixel-per-frame limit and drops any focus
     * target, which suits scene entry.
     */
    public final void focusOn(Sprite sprite, int mapWidth, int mapHeight) {
        this.hasFocusTarget = false;
        this.cameraX = sprite.getLeftEdge(this.focusX);
        this.cameraY = sprite.getTopEdge(this.focusY);
        this.scrollDy = 0;
        this.scrollDx = 0;
        this.clampCamera(mapWidth, mapHeight);
    }

    /**
     * Moves at most 10240 (10 pixels) per axis each frame and snaps once within that distance.
     * With the camera at 0 and the target at 30720, the camera goes to 10240, then 20480, and
     * snaps to 30720 on the third frame because a 10240 gap is not greater than the limit.
     */
    public final void followFocus(Sprite sprite, int mapWidth, int mapHeight) {
        int targetX;
        int targetY;
        if (this.hasFocusTarget) {
            targetX = this.focusTargetX;
            targetY = this.focusTargetY;
        } else {
            targetX = sprite.getLeftEdge(this.focusX);
            targetY = sprite.getTopEdge(this.focusY);
        }

        this.scrollDy = 0;
        this.scrollDx = 0;

        // camera coordinates are fixed point (10 fractional bits); move at most 10 pixels per frame
        if (cameraX < targetX) {
            if (targetX - cameraX > 10240) {
                this.scrollDx = 10240;
            } else {
                this.cameraX = targetX;
            }
        } else if (cameraX > targetX) {
            if (cameraX - targetX > 10240) {
                this.scrollDx = -10240;
            } else {
                this.cameraX = targetX;
            }
        }
        if (cameraY < targetY) {
            if (targetY - cameraY > 10240) {
                this.scrollDy = 10240;
            } else {
                this.cameraY = targetY;
            }
        } else if (cameraY > targetY) {
            if (cameraY - targetY > 10240) {
                this.scrollDy = -10240;
            } else {
                this.cameraY = targetY;
            }
        }

        this.cameraX += this.scrollDx;
        this.cameraY += this.scrollDy;
        this.clampCamera(mapWidth, mapHeight);
    }

    /**
     * Drops the fractional bits and keeps the top-left pixel between 0 and the map size minus the
     * screen size minus 1. On a 480-pixel-wide map, x is capped at 239. A map narrower than 241
     * pixels pins x to 0, because the lower bound is applied last.
     */
    private final void clampCamera(int mapWidth, int mapHeight) {
        int px = this.cameraX >> 10;
        int py = this.cameraY >> 10;
        int mx = Math.max(Math.min(px, mapWidth - 240 - 1), 0);
        int my = Math.max(Math.min(py, mapHeight - 320 - 1), 0);
        this.cameraX = mx << 10;
        this.cameraY = my << 10;
    }

    /**
     * Uses the focus sprite's isIdle, so a focus sprite must be set.
     */
    public final boolean isCameraFree() {
        return this.getFocus().isIdle();
    }

    /**
     * Resets the level to its loaded state. All pooled sprites are detached, all zones activated
     * and generated ids restarted, then the always-present objects are spawned again.
     */
    public final void loadScene() {
        // Each scene load starts from a fresh battle script.
        this.resetIdCounter();
        this.scriptRunner = null;
        GameCanvas.getInstance();
        this.scriptRunner = new BattleScript(GameCanvas.getGraphics(), this);

        // Every pooled sprite is marked free so spawnSprite can hand it out again.
        for (int i = 0; i < spritePool.length; ++i) {
            for (int j = 0; spritePool[i] != null && j < spritePool[i].length; ++j) {
                spritePool[i][j].attached = false;
            }
        }

        // Forces activeSprites to be rebuilt on the next update.
        this.markSpritesDirty();
        int i = this.zones.length;

        for (int jx = 0; jx < i; ++jx) {
            this.zones[jx].activate();
        }

        // The always-present objects are spawned by level id, which also needs their zones active,
        // as they were just above.
        for (int j = 0; j < objectCount; ++j) {
            this.spawnSprite(-1, objectIds[j]);
        }

        // Variables 221 to 223 are set to 1 only when they have never been set. Saved values are
        // kept.
        if (GameVars.get(221) == null) {
            GameVars.set(221, 1);
        }

        if (GameVars.get(222) == null) {
            GameVars.set(222, 1);
        }

        if (GameVars.get(223) == null) {
            GameVars.set(223, 1);
        }

        this.initMenuTimer();
        // The settings values are applied at most once. settingsCleared is set before the changes,
        // and the block runs only while it was false.
        if (GameMenuScreen.settingsActive && !GameMenuScreen.settingsCleared && GameMenuScreen.setting[4] > 0) {
            GameProgress.getInstance().setExtra(0, GameMenuScreen.setting[4]);
        }

        if (GameMenuScreen.settingsActive && !GameMenuScreen.settingsCleared) {
            GameMenuScreen.settingsCleared = true;
            // setting[3] modulo 7 chooses which of stages 0 to 2 stay unlocked after all three are
            // locked. 0, 1 and 2 unlock one stage and set its item's experience, 3 to 5 unlock
            // pairs and 6 unlocks all three. For stage 2 with setting[6] of 25, the experience is
            // 25 / 10 * levelStars(25) = 2 * 10 = 20.
            int score = GameMenuScreen.setting[3] % 7;
            GameProgress p = GameProgress.getInstance();
            p.addCoins(GameMenuScreen.setting[7] * 100);
            p.lockStage(0);
            p.lockStage(1);
            p.lockStage(2);
            switch (score) {
                case 0:
                    p.unlockStage(0);
                    p.getItem(0).setExp(GameMenuScreen.setting[6] * 10);
                    break;
                case 1:
                    p.unlockStage(1);
                    p.getItem(1).setExp(GameMenuScreen.setting[6] * 10);
                    break;
                case 2:
                    p.unlockStage(2);
                    p.getItem(2).setExp(GameMenuScreen.setting[6] / 10 * levelStars(GameMenuScreen.setting[6]));
                    break;
                case 3:
                    p.unlockStage(0);
                    p.unlockStage(1);
                    break;
                case 4:
                    p.unlockStage(0);
                    p.unlockStage(2);
                    break;
                case 5:
                    p.unlockStage(1);
                    p.unlockStage(2);
                    break;
                case 6:
                    p.unlockStage(0);
                    p.unlockStage(1);
                    p.unlockStage(2);
            }

        }

        // Ends in normal play whatever state the scene was in before.
        state = 0;
    }

    /**
     * Values other than 1 to 4 fall to the default of 10, like 0 does.
     */
    public final int levelStars(int levelId) {
        switch (levelId) {
            case 0:
            default:
                return 10;
            case 1:
                return 10;
            case 2:
                return 100;
            case 3:
                return 1000;
            case 4:
                return 10000;
        }
    }

    /**
     * Despite its name, this snaps the camera onto the focus sprite, sets the view, and spawns
     * every actor of the sector under it. Actors for which the director already holds a record for
     * this level are detached right after spawning. With 240 by 320 sectors on a 720-pixel-wide
     * map, pixel (250, 330) gives sector 330 / 320 * 3 + 250 / 240 = 4.
     */
    public final void markSpritesDirtyAndUpdate() {
        this.focusOn(this.focusSprite, this.getCameraTileX(), this.getCameraTileY());
        int px = this.cameraX >> 10;
        int py = this.cameraY >> 10;
        this.renderer.setViewOffset(px, py);
        int zoneIndex = py / this.sectorHeight * (this.renderer.getPixelWidth() / this.sectorWidth) + px / this.sectorWidth;

        for (int i = 0; sectorActors[zoneIndex] != null && i < sectorActors[zoneIndex].length; ++i) {
            this.spawnSprite(-1, sectorActors[zoneIndex][i]);
            if (this.getDirector().hasRecord(levelId, sectorActors[zoneIndex][i])) {
                this.detachSprite(sectorActors[zoneIndex][i]);
            }
        }

        this.currentSector = zoneIndex;
    }

    /**
     * Runs every frame but does nothing until the camera's top-left pixel moves into another
     * sector. It then releases actors found only in the old list and spawns those found only in
     * the new one. Actors in both are left alone.
     */
    public final void refreshSectors() {
        int px = this.cameraX >> 10;
        int py = this.cameraY >> 10;
        this.renderer.setViewOffset(px, py);
        int mapWidth = this.renderer.getPixelWidth();
        int zoneIndex = py / this.sectorHeight * (mapWidth / this.sectorWidth) + px / this.sectorWidth;
        if (zoneIndex == this.currentSector) {
            return;
        }
        int i = 0;
        int j = 0;
        int count = 0;

        // both id lists are sorted: merge them to find sprites leaving and entering the view
        while (sectorActors[this.currentSector] != null && sectorActors[zoneIndex] != null && i < sectorActors[this.currentSector].length && j < sectorActors[zoneIndex].length) {
            // With old [3, 5, 8] and new [5, 9], actor 3 is released, 5 matches, 8 is released
            // since 8 is less than 9, and the tail loop queues 9. A null old list skips the merge
            // and queues the whole new list.
            int oldId = sectorActors[this.currentSector][i];
            int newId = sectorActors[zoneIndex][j];
            if (oldId < newId) {
                // activateSprite calls remove on the mapped sprite, which is how an actor that
                // left view is taken away.
                this.activateSprite(oldId);
                ++i;
            } else if (oldId > newId) {
                pendingIds[count++] = sectorActors[zoneIndex][j++];
            } else {
                ++i;
                ++j;
            }
        }

        while (sectorActors[this.currentSector] != null && i < sectorActors[this.currentSector].length) {
            this.activateSprite(sectorActors[this.currentSector][i++]);
        }

        while (sectorActors[zoneIndex] != null && j < sectorActors[zoneIndex].length) {
            // Only this tail pass skips id 0.
            if (sectorActors[zoneIndex][j] != 0) {
                pendingIds[count++] = sectorActors[zoneIndex][j];
            }

            ++j;
        }

        // Spawning happens only after both lists are walked.
        for (int k = 0; k < count; ++k) {
            this.spawnSprite(-1, pendingIds[k]);
        }

        this.currentSector = zoneIndex;
    }

    /**
     * A zone fires only while it is active, the focus sprite overlaps it, and
     * MonsterSprite.spawnedThisTurn is false. The id must name an existing zone.
     */
    private final void checkZoneTrigger(int zoneId) {
        LevelData zone = this.findZone(zoneId);
        if (zone.isActive() && this.focusSprite.collidesWith(zone) && !MonsterSprite.spawnedThisTurn) {
            this.handleLevelTrigger(zone);
        }

    }

    /**
     * The first extra byte chooses the action: 0 stores battle data and 1 runs the zone's script.
     * Any other value does nothing.
     */
    private final void handleLevelTrigger(LevelData zone) {
        switch (zone.getExtraData()[0]) {
            case 0:
                this.readTriggerData(zone);
                break;
            case 1:
                this.runTriggerScript(zone);
        }

    }

    /**
     * Bytes 1 to 4 become the battle target column and row and the slot cell column and row. They
     * are Java bytes, so values above 127 arrive negative. The battle itself starts later from
     * tickMenuTimer.
     */
    private final void readTriggerData(LevelData zone) {
        this.scriptPending = true;
        byte[] data = zone.getExtraData();
        this.targetCol = data[1];
        this.targetRow = data[2];
        this.cellCol = data[3];
        this.cellRow = data[4];
    }

    /**
     * Clears the config slots to the stored cell and starts the battle at the stored target with
     * check set to true.
     */
    public void applySelection() {
        GameConfig.getInstance().resetSlots(this.cellCol, this.cellRow);
        this.moveToTarget(true);
    }

    public void applyMoveTarget(int[] path, int x, int y, boolean check) {
        this.targetCol = x;
        this.targetRow = y;
        GameConfig.getInstance().setSlotIds(path);
        this.moveToTarget(check);
    }

    /**
     * Like applyMoveTarget, but the check flag comes from GameConfig.allNotInRange on the same
     * path.
     */
    public void applyMoveTargetList(int[] path, int x, int y) {
        this.targetCol = x;
        this.targetRow = y;
        GameConfig r = GameConfig.getInstance();
        r.setSlotIds(path);
        this.moveToTarget(r.allNotInRange(path));
    }

    private int targetCol;
    private int targetRow;
    private int cellCol;
    private int cellRow;

    /**
     * Resetting the menu timer first makes the automatic trigger wait for a full delay before it
     * can fire again.
     */
    private final void moveToTarget(boolean check) {
        this.resetMenuTimer();
        this.director.startBattle(this.targetCol, this.targetRow, check);
    }

    /**
     * Zones without commands are skipped. Otherwise the script host runs them with the scene's
     * battle script.
     */
    private final void runTriggerScript(LevelData zone) {
        ScriptReader[] s = zone.getCommands();
        if (s == null) {
            return;
        } else {
            ScriptHost.getInstance().startScript(s, this.scriptRunner);
        }
    }

    /**
     * Takes the first unattached sprite in the pool for the kind. A negative kind means the id is
     * a level id, and the kind comes from that zone's getDelay. A level id spawns only while its
     * zone is active, and id -1 gets a generated id. It returns null when the pool is full, the
     * zone is inactive, the id is any other negative value, or an exception is caught, such as a
     * kind with no pool.
     */
    public final Sprite spawnSprite(int kind, int id) {
        Sprite sprite = null;
        LevelData zone = null;
        Sprite[][] pool = spritePool;
        if (kind < 0) {
            zone = this.findZone(id);
            kind = zone.getDelay();
        }

        try {
            int length = pool[kind].length;

            int i;
            for (i = 0; i < length; ++i) {
                sprite = pool[kind][i];
                if (!sprite.attached) {
                    break;
                }
            }

            if (i < length) {
                // The zone here is the one found by the negative-kind lookup above, so callers
                // pass kind -1 together with a level id.
                if (id >= 0) {
                    if (zone.isActive()) {
                        zone.markDirty();
                        sprite.attach(this, id);
                        sprite.load(zone);
                        this.registerSprite(sprite, id);
                        return sprite;
                    }

                    return null;
                }

                if (id == -1) {
                    int n = this.nextId();
                    sprite.attach(this, n);
                    sprite.resetState();
                    this.registerSprite(sprite, n);
                    return sprite;
                }
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Frees the renderer, the sprite map and all static tables. A later scene has to be rebuilt
     * through stepInit before updateFrame or paint may run.
     */
    public void release() {
        this.renderer.release();
        this.renderer = null;
        this.clearSprites();

        int i;
        for (i = 0; i < activeSprites.length; ++i) {
            activeSprites[i] = null;
        }

        activeSprites = null;

        for (i = 0; i < spritePool.length; ++i) {
            if (spritePool[i] != null) {
                for (int j = 0; j < spritePool[i].length; ++j) {
                    spritePool[i][j] = null;
                }

                spritePool[i] = null;
            }
        }

        for (i = 0; i < sectorObjects.length; ++i) {
            sectorObjects[i] = null;
        }

        sectorObjects = null;

        for (i = 0; i < sectorActors.length; ++i) {
            sectorActors[i] = null;
        }

        sectorActors = null;
        objectIds = null;
        Animation.clearCacheStates();
        Animation.releaseUnused();
    }

    /**
     * A negative byte kind is moved into 0 to 255, so -1 becomes 255. An existing pool is kept as
     * it is even when a different count is asked for.
     */
    private static void ensureSpritePool(int kind, int count) {
        if (kind < 0) {
            kind += 256;
        }

        if (spritePool[kind] != null) {
            return;
        }

        spritePool[kind] = new Sprite[count];

        for (int i = 0; i < count; ++i) {
            spritePool[kind][i] = Sprite.create(kind, Animation.getAnimation(kind));
        }

    }

    public static GameScene getInstance() {
        return instance;
    }

    /**
     * Runs one load stage per call and is meant to be called every frame. It returns true only in
     * stage 5 once the canvas progress bar reaches 100. A caught exception returns false without
     * advancing, so the same stage is retried. Levels 0 and 1 are replaced by setting[1] while
     * unapplied settings exist.
     */
    public static boolean stepInit(GameCanvas canvas, int levelId) {
        if ((levelId == 1 || levelId == 0) && GameMenuScreen.settingsActive && !GameMenuScreen.settingsCleared && GameMenuScreen.setting[1] > 0) {
            levelId = GameMenuScreen.setting[1];
        }

        try {
            switch (initStep) {
                case 0:
                    instance = createScene(canvas, levelId);
                    GameScene.levelId = levelId;
                    initStep = 1;
                    break;
                case 1:
                    instance.readSceneHeader();
                    initStep = 2;
                    break;
                case 2:
                    instance.readSceneTables();
                    initStep = 3;
                    break;
                case 3:
                    instance.loadTriggers();
                    initStep = 4;
                    break;
                case 4:
                    instance.loadSpritePool();
                    initStep = 5;
                    break;
                case 5:
                    // Stage 5 does not advance initStep, so loadLibrary repeats on each call until
                    // the bar is full.
                    instance.loadLibrary(levelId);
                    return canvas.barValue >= 100;
                default:
                    break;
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The level id picks both the file and the entry inside it. Level 23 reads entry 3 of
     * /res/scene2.bin.
     */
    private static GameScene createScene(GameCanvas canvas, int levelId) {
        GameScene scene = new GameScene();
        scene.renderer = new TileMap(240, 320);
        scene.director = canvas;
        int scene_ = levelId / 10;
        int page = levelId % 10;
        GameScene.dataStream = ResourceUtil.openEntry("/res/scene" + scene_ + ".bin", page);
        return scene;
    }

    /**
     * Reads the sector size first, then skips a string and two bytes. The next byte is the scene
     * code, which sceneIdForLevel may override before the renderer loads that stage.
     */
    private void readSceneHeader() throws IOException {
        int skipX = 0;
        int skipY = 0;
        this.sectorWidth = ResourceUtil.readShort(dataStream);
        this.sectorHeight = ResourceUtil.readShort(dataStream);
        ResourceUtil.readString(dataStream);
        dataStream.read();
        ResourceUtil.readByte(dataStream);
        byte code = ResourceUtil.readByte(dataStream);
        int stage = sceneIdForLevel(levelId, code);
        this.renderer.setStage(stage);
        GameCanvas.getBattleScreen().releaseCanvas();
    }

    /**
     * Must read fields in exactly the stream order: the entry table, the trigger ids per sector,
     * the always-present ids, then the actor ids per sector. The sector count is rows times
     * columns of the map size set in the previous stage.
     */
    private void readSceneTables() throws IOException {
        entryCount = dataStream.read();

        for (int i = 0; i < entryCount; ++i) {
            entryTable[i][0] = ResourceUtil.readByte(dataStream);
            // Kinds are stored as signed bytes and made unsigned here, so 0xFF becomes 255.
            if (entryTable[i][0] < 0) {
                entryTable[i][0] += 256;
            }

            // A pool size is stored as two signed bytes that are added together.
            byte offset = ResourceUtil.readByte(dataStream);
            entryTable[i][1] = ResourceUtil.readByte(dataStream) + offset;
        }

        activeSprites = new Sprite[60];
        this.sectorCount = this.renderer.getPixelHeight() / this.sectorHeight * (this.renderer.getPixelWidth() / this.sectorWidth);
        sectorObjects = new int[this.sectorCount][];

        for (int i = 0; i < this.sectorCount; ++i) {
            // A count of 0 or less leaves that sector's list null, which runSectorTriggers treats
            // as no triggers.
            byte count = ResourceUtil.readByte(dataStream);
            if (count > 0) {
                sectorObjects[i] = new int[count];

                for (int j = 0; j < count; ++j) {
                    sectorObjects[i][j] = ResourceUtil.readInt(dataStream);
                }
            }
        }

        objectCount = ResourceUtil.readByte(dataStream);
        objectIds = new int[objectCount];

        for (int i = 0; i < objectCount; ++i) {
            objectIds[i] = ResourceUtil.readInt(dataStream);
        }

        sectorActors = new int[this.sectorCount][];

        for (int i = 0; i < this.sectorCount; ++i) {
            // Unlike the trigger counts, actor counts are read unsigned through read().
            int count = dataStream.read();
            if (count > 0) {
                sectorActors[i] = new int[count];

                for (int j = 0; j < count; ++j) {
                    sectorActors[i][j] = ResourceUtil.readInt(dataStream);
                }
            }
        }

    }

    /**
     * Zones are the last section, so the stream is closed and dropped once they are read.
     */
    private void loadTriggers() throws IOException {
        this.loadZones(dataStream);
        dataStream.close();
        dataStream = null;
    }

    private void loadSpritePool() {
        int i;
        for (i = 0; i < entryCount; ++i) {
            Animation.loadAnimation(entryTable[i][0], 2);
            ensureSpritePool(entryTable[i][0], entryTable[i][1]);
        }

        // Kinds 93 and 11 are always pooled because paintFade and startPlayerEffect spawn them. If
        // the scene table already lists one of them, its own size wins, because ensureSpritePool
        // keeps existing pools.
        Animation.loadAnimation(93, 2);
        ensureSpritePool(93, 30);
        Animation.loadAnimation(11, 2);
        ensureSpritePool(11, 3);
    }

    /**
     * Decides whether a kind and object id pair counts as a hit, granting rewards in some cases.
     * With unapplied settings, the wanted kind is setting[2] modulo 3. Otherwise level 0 accepts
     * any always-present id, and other levels depend on the first progress extra. The last
     * fallback accepts a hit when there is no focus sprite and the kind equals the rank of the
     * selected item.
     */
    public boolean checkHit(int kind, int id) {
        if (GameMenuScreen.settingsActive && !GameMenuScreen.settingsCleared) {
            int m = GameMenuScreen.setting[2] % 3;
            if (kind == m && isObjectActive(id)) {
                this.applyRewards(m);
                return true;
            }
        } else {
            switch (levelId) {
                case 0:
                    if (isObjectActive(id)) {
                        this.applyRewards(0);
                        return true;
                    }
                    break;
                default:
                    GameProgress p = GameProgress.getInstance();
                    if (p.getExtras()[0] == 8) {
                        if (levelId == 22 && kind == 1 && isObjectActive(id)) {
                            this.applyRewards(1);
                            return true;
                        }
                    } else if (p.getExtras()[0] == 26) {
                        if (levelId == 16 && kind == 2 && isObjectActive(id)) {
                            this.applyRewards(2);
                            return true;
                        }
                    } else if (p.getExtras()[0] == 34 && levelId == 51 && kind == 0 && isObjectActive(id)) {
                        return true;
                    }

                    if (this.getFocus() == null && isObjectActive(id) && kind == p.getItem(p.getSelectedIndex()).getRank()) {
                        return true;
                    }
            }
        }

        return false;
    }

    /**
     * Adds fixed amounts to GameProgress level and star counters, with a different set for each of
     * kinds 0, 1 and 2. Any other kind changes nothing.
     */
    private void applyRewards(int kind) {
        switch (kind) {
            case 0:
                GameProgress.getInstance().incrementLevelBy(20, 1);
                GameProgress.getInstance().incrementLevelBy(42, 1);
                GameProgress.getInstance().incrementLevelBy(62, 1);
                GameProgress.getInstance().incrementStarBy(1, 10);
                GameProgress.getInstance().incrementStarBy(5, 2);
                GameProgress.getInstance().incrementStarBy(102, 1);
                GameProgress.getInstance().incrementStarBy(103, 1);
                GameProgress.getInstance().incrementLevelBy(76, 1);
                break;
            case 1:
                GameProgress.getInstance().incrementLevel(20);
                GameProgress.getInstance().incrementLevel(42);
                GameProgress.getInstance().incrementLevel(70);
                GameProgress.getInstance().incrementStarBy(1, 5);
                GameProgress.getInstance().incrementStarBy(5, 5);
                GameProgress.getInstance().incrementStarBy(102, 1);
                GameProgress.getInstance().incrementStarBy(103, 1);
                break;
            case 2:
                GameProgress.getInstance().incrementLevel(20);
                GameProgress.getInstance().incrementLevel(52);
                GameProgress.getInstance().incrementLevel(55);
                GameProgress.getInstance().incrementStarBy(1, 7);
                GameProgress.getInstance().incrementStarBy(5, 10);
                GameProgress.getInstance().incrementStarBy(102, 1);
                GameProgress.getInstance().incrementStarBy(103, 1);
        }

    }

    /**
     * Reuses the canvas word library and switches the blackout overlay off.
     */
    private void loadLibrary(int idx) {
        this.wordLibrary = this.director.getWordLibrary();
        this.shaking = false;
    }

    /**
     * Checks membership in the always-present id list only, not whether a sprite is attached.
     */
    public static boolean isObjectActive(int id) {
        for (int i = 0; i < objectCount; ++i) {
            if (id == objectIds[i]) {
                return true;
            }
        }

        return false;
    }

    private final void resetIdCounter() {
        this.idCounter = 268435455;
    }

    /**
     * Pre-increments, so ids are unique until resetIdCounter runs in loadScene.
     */
    private final int nextId() {
        return ++this.idCounter;
    }

    // ids handed out by nextId() are not backed by level data
    private final boolean isSpecialId(int id) {
        return id >= 268435455;
    }

    /**
     * Registering an id that is already mapped replaces the old sprite in the map, and the
     * activeSprites rebuild is requested.
     */
    private final void registerSprite(Sprite sprite, int id) {
        this.markSpritesDirty();
        this.spriteMap.put(String.valueOf(id), sprite);
    }

    public final void markSpritesDirty() {
        this.spritesDirty = false;
    }

    public final Hashtable getSpriteMap() {
        return this.spriteMap;
    }

    /**
     * The count is taken once. Sprites registered during these steps mark the buffer for rebuild
     * and are stepped from the next frame onward.
     */
    private final void updateSpritesAndRun() {
        this.collectSprites();
        Sprite[] sprites = activeSprites;
        int count = activeCount;

        for (int i = 0; i < count; ++i) {
            sprites[i].step();
            sprites[i].update();
        }

    }

    /**
     * Rebuilds only after markSpritesDirty. Only looping sprites enter the 60-slot buffer, in
     * Hashtable order, which is why paint sorts them.
     */
    private final void collectSprites() {
        if (this.spritesDirty) {
            return;
        }

        this.spritesDirty = true;
        Sprite[] buffer = activeSprites;
        int count = 0;

        for (Enumeration e = this.spriteMap.elements(); e.hasMoreElements(); ) {
            Sprite sprite = (Sprite) e.nextElement();
            if (sprite.isLooping()) {
                buffer[count++] = sprite;
            }
        }

        activeCount = count;
    }

    /**
     * Unlike detachSprite, this also deactivates the zone for level ids. spawnSprite then refuses
     * that id, so the object stays gone until loadScene reactivates the zones. Generated ids have
     * no zone and skip that step.
     */
    public final void removeSprite(int id) {
        this.markSpritesDirty();
        Sprite sprite = (Sprite) this.spriteMap.remove(String.valueOf(id));
        if (sprite != null) {
            sprite.attached = false;
        }

        if (!this.isSpecialId(id)) {
            this.findZone(id).deactivate();
        }

    }

    /**
     * Frees the sprite and unmaps it but leaves its zone active, so the same level id can be
     * spawned again.
     */
    public final void detachSprite(int id) {
        this.markSpritesDirty();
        Sprite sprite = (Sprite) this.spriteMap.remove(String.valueOf(id));
        if (sprite != null) {
            sprite.attached = false;
        }

    }

    // keys of 1000 and above look a sprite up by kind (key - 1000) instead of by id
    public final Sprite getSprite(int key) {
        Sprite sprite;
        if (key >= 1000) {
            sprite = this.findSpriteByKind(key);
        } else {
            sprite = (Sprite) this.spriteMap.get(String.valueOf(key));
        }

        return sprite;
    }

    /**
     * Returns the first looping sprite of the kind in Hashtable order. When several match, which
     * one comes back is not defined.
     */
    private final Sprite findSpriteByKind(int charId) {
        int charKind = charId - 1000;
        Enumeration e = this.spriteMap.elements();

        Sprite sprite;
        do {
            if (!e.hasMoreElements()) {
                return null;
            }

            sprite = (Sprite) e.nextElement();
        } while (!sprite.isLooping() || sprite.getKind() != charKind);

        return sprite;
    }

    /**
     * The count comes back through the one-element array. Entries past it are stale.
     */
    public final Sprite[] getActiveSprites(int[] countRef) {
        countRef[0] = activeCount;
        return activeSprites;
    }

    /**
     * Calls remove on the mapped sprite but does not unmap it here. Unknown ids are ignored.
     */
    public final void activateSprite(int id) {
        Sprite sprite = (Sprite) this.spriteMap.get(String.valueOf(id));
        if (sprite != null) {
            sprite.remove();
        }

    }

    private final void clearSprites() {
        this.spriteMap.clear();
    }

    /**
     * The count is a signed byte, so at most 127 zones are read. Exceptions are swallowed.
     */
    private final void loadZones(InputStream in) {
        try {
            byte count = ResourceUtil.readByte(in);
            this.zones = new LevelData[count];
            for (int i = 0; i < count; ++i) {
                this.zones[i] = LevelData.load(in);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Binary search on zone type that returns null when the type is absent. low + high >> 1 parses
     * as (low + high) >> 1. For types [2, 5, 9] and a search for 9, mid 1 holds 5, so low becomes
     * 2, and mid 2 matches.
     */
    public final LevelData findZone(int type) {
        LevelData[] zs = this.zones;
        int low = 0;
        int high = zs.length - 1;

        while (low <= high) {
            int mid = low + high >> 1;
            int zt = zs[mid].getType();
            if (zt == type) {
                return zs[mid];
            }

            if (zt < type) {
                low = mid + 1;
            } else {
                high = mid - 1;
            }
        }

        return null;
    }

    public final void resetZones() {
        LevelData[] zs = this.zones;

        for (LevelData zone : zs) {
            zone.markDirty();
        }
    }

    /**
     * Sorting reorders the shared activeSprites buffer itself. The clip is reset before each
     * sprite, in case the previous one changed it.
     */
    private final void paintSprites(Graphics g) {
        Sprite[] paintSprites = activeSprites;
        int paintCount = activeCount;
        this.orderSprites(paintSprites, paintCount);
        int px = this.cameraX >> 10;
        int py = this.cameraY >> 10;

        for (int i = 0; i < paintCount; ++i) {
            g.setClip(0, 0, 240, 320);
            paintSprites[i].paint(g, px, py, this.shakeOffset);
        }

    }

    /**
     * Selection sort that moves the entry compareSprites ranks first to each position in turn. It
     * needs no extra memory.
     */
    private final void sortSprites(Sprite[] sprites, int count) {
        for (int i = 0; i < count - 1; ++i) {
            int best = i;
            for (int j = i + 1; j < count; ++j) {
                if (compareSprites(sprites[j], sprites[best])) {
                    best = j;
                }
            }
            if (i != best) {
                Sprite tmp = sprites[i];
                sprites[i] = sprites[best];
                sprites[best] = tmp;
            }
        }
    }

    /**
     * True when sprite should be drawn before other: lower spacing first, then smaller posY. Equal
     * spacing with posY 10 against 20 gives true. A null on either side gives false.
     */
    private boolean compareSprites(Sprite sprite, Sprite other) {
        if (sprite != null && other != null) {
            if (sprite.getSpacing() < other.getSpacing()) {
                return true;
            } else {
                return sprite.getSpacing() > other.getSpacing() ? false : sprite.posY < other.posY;
            }
        } else {
            return false;
        }
    }

    /**
     * The listed focus kinds draw by spacing layer and then y, and any other kind draws by y
     * alone. The insertion sort is stable, so sprites with equal y keep their order. A focus
     * sprite is required.
     */
    private final void orderSprites(Sprite[] sprites, int count) {
        switch (this.getFocus().kind) {
            case 0:
            case 1:
            case 8:
            case 9:
            case 11:
            case 12:
            case 13:
                this.sortSprites(sprites, count);
                break;
            default:
                // insertion sort by y position
                for (int i = 1; i < count; ++i) {
                    Sprite t = sprites[i];

                    int p;
                    for (p = i; p > 0 && sprites[p - 1].posY > t.posY; --p) {
                        sprites[p] = sprites[p - 1];
                    }

                    sprites[p] = t;
                }
                break;
        }

    }

    private final void drawDialog(Graphics g) {
        if (this.dialog != null) {
            this.dialog.paint(g);
        }
    }

    public final void showDialog(String message) {
        this.dialog = DialogPanel.getInstance(this);
        this.dialog.showMessage(message);
    }

    public final void showSpeechBubble(int avatarIndex, String name, String content, int portraitIndex, int speakerIndex) {
        this.dialog = DialogPanel.getInstance(this);
        this.dialog.showSpeech(avatarIndex, name, content, portraitIndex, speakerIndex);
    }

    /**
     * The tens digit of encoded picks the avatar through GameConfig and the units digit is the
     * portrait, so 37 gives 3 and 7. The text before the first full-width colon is the speaker
     * name, and the rest is the speech. Without that colon, substring throws, the exception is
     * caught, and no dialog opens.
     */
    public void showSpeech(int encoded, String content, int portrait, int speaker) {
        int avatarIndex = encoded / 10;
        int portraitIndex = encoded % 10;
        int sep = content.indexOf("：");

        try {
            String speaker_ = content.substring(0, sep);
            String speech = content.substring(sep + 1);
            this.showSpeechBubble(GameConfig.getInstance().lookupFrameA(avatarIndex), speaker_, speech, portraitIndex, portrait);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The scene is idle exactly when no dialog is open; onDialogResult clears the dialog.
     */
    public final boolean isIdle() {
        return this.dialog == null;
    }

    /**
     * Opens a menu of exactly three lines, and the choice comes back through onDialogResult.
     */
    public final void showDialogLines(String l1, String l2, String l3) {
        String[] lines = new String[]{l1, l2, l3};
        this.dialog = DialogPanel.getInstance(this);
        this.dialog.showMenu(lines);
    }

    public final int getResult() {
        return this.result;
    }

    /**
     * Spawns one follower for every unlocked party member other than the selected one, using
     * generated ids, at the stage sprite's position. The follower kind is that member's stage id.
     */
    public final void notifySprites() {
        int tileX = this.stage.getPosX();
        int tileY = this.stage.getPosY();
        GameProgress r = GameProgress.getInstance();
        int selected = r.getSelectedIndex();
        boolean[] unlocked = r.getUnlocked();
        int i = 0;

        for (int j = unlocked.length; i < j; ++i) {
            if (unlocked[i] && i != selected) {
                this.spawnSprite(r.getStageIdAt(i), -1).placeAt(tileX, tileY, 0);
            }
        }
    }

    /**
     * Followers are found by kind through the key offset of 1000 that getSprite understands.
     */
    public final void releaseSprites() {
        GameProgress r = GameProgress.getInstance();
        int selected = r.getSelectedIndex();
        boolean[] unlocked = r.getUnlocked();
        int i = 0;

        for (int j = unlocked.length; i < j; ++i) {
            if (unlocked[i] && i != selected) {
                Sprite sprite = this.getSprite(r.getStageIdAt(i) + 1000);
                if (sprite != null) {
                    sprite.remove();
                }
            }
        }

    }

    /**
     * Sends each follower along a path to the stage sprite's tile. A follower must exist for every
     * unlocked member other than the selected one.
     */
    public final void updateSpritePositions() {
        int tileX = this.stage.getTileX();
        int tileY = this.stage.getTileY();
        GameProgress r = GameProgress.getInstance();
        int selected = r.getSelectedIndex();
        boolean[] unlocked = r.getUnlocked();
        int i = 0;

        for (int j = unlocked.length; i < j; ++i) {
            if (unlocked[i] && i != selected) {
                Sprite sprite = this.getSprite(r.getStageIdAt(i) + 1000);
                sprite.startPath(tileX, tileY);
            }
        }

    }

    /**
     * True once every follower reports no path. It is also true when no other member is unlocked.
     */
    public final boolean allSpritesIdle() {
        GameProgress r = GameProgress.getInstance();
        int selected = r.getSelectedIndex();
        boolean[] unlocked = r.getUnlocked();
        int i = 0;

        for (int j = unlocked.length; i < j; ++i) {
            if (unlocked[i] && i != selected && !this.getSprite(r.getStageIdAt(i) + 1000).hasNoPath()) {
                return false;
            }
        }

        return true;
    }

    /**
     * The dialog is dropped before the handlers run, so they can open a new one and isIdle is
     * already true. State 3 goes to handleMenuResult, state 7 restores the saved state and state
     * 15 sends canvas action 8.
     */
    public void onDialogResult(int result) {
        this.result = result;
        this.dialog = null;
        switch (state) {
            case 3:
                this.handleMenuResult();
                break;
            case 7:
                state = this.savedState;
                break;
            case 15:
                this.director.handleMenuAction(8);
        }

    }

    public final void updateMenu() {
        this.menu.update();
    }

    private final void initMenuTimer() {
        this.scriptPending = false;
        this.menu = DelayTimer.obtain(60, 50);
    }

    /**
     * Never fires in state 1. Otherwise it needs a data trigger in this frame and no running
     * script.
     */
    private final boolean isAutoPlayReady() {
        if (state == 1) {
            return false;
        } else {
            return !this.scriptPending ? false : !ScriptHost.getInstance().isRunning();
        }
    }

    /**
     * The battle starts only when both the delay timer and the trigger condition agree, and
     * moveToTarget restarts the timer.
     */
    private final void tickMenuTimer() {
        if (this.menu.isDone()) {
            if (this.isAutoPlayReady()) {
                this.applySelection();
            }

        }
    }

    private final void resetMenuTimer() {
        this.menu.reset();
    }

    /**
     * The menu itself opens on the next updateFrame, after one more sprite step in state 2.
     */
    public final void setPendingLevel(int levelId) {
        this.pendingLevel = levelId;
        state = 2;
    }

    /**
     * Offers labels 0 to 3 as the menu items.
     */
    private final void showMainMenu() {
        state = 3;
        this.dialog = DialogPanel.getInstance(this);
        String[] items = new String[]{labels[0], labels[1], labels[2], labels[3]};
        this.dialog.showMenuAt(items, 1);
    }

    /**
     * Choices 0 and 1 enter the canvas overlay and set state 2, so the menu opens again on the
     * first frame back in the scene. Any other choice returns to play and ends the player effect.
     */
    private final void handleMenuResult() {
        switch (this.result) {
            case 0:
            case 1:
                state = 2;
                GameCanvas.getInstance().enterOverlay(this.pendingLevel, this.result);
                break;
            default:
                state = 0;
                this.stopPlayerEffect();
                break;
        }

    }

    /**
     * Listed levels use a fixed stage code, so level 45 gives 14. Any other level takes the code
     * from the scene header and turns tile flipping off. Listed levels leave the flip setting as
     * it was.
     */
    private int sceneIdForLevel(int levelId, int sceneKind) {
        int code;
        switch (levelId) {
            case 9:
                code = 1;
                break;
            case 10:
                code = 8;
                break;
            case 15:
            case 45:
            case 46:
                code = 14;
                break;
            case 19:
                code = 6;
                break;
            case 23:
                code = 18;
                break;
            case 32:
            case 39:
                code = 27;
                break;
            case 33:
                code = 25;
                break;
            case 34:
                code = 7;
                break;
            default:
                this.renderer.setFlipTiles(false);
                code = sceneKind;
                break;
            case 37:
            case 55:
                code = 36;
                break;
            case 40:
                code = 29;
                break;
            case 41:
                code = 28;
                break;
            case 42:
                code = 30;
                break;
            case 43:
                code = 20;
                break;
            case 44:
                code = 21;
                break;
            case 49:
                code = 51;
                break;
            case 53:
                code = 52;
        }

        return code;
    }

    /**
     * Level 0 shows no title. The others draw the map name outlined at the top centre, with anchor
     * 1|16 meaning HCENTER|TOP.
     */
    private void drawLevelTitle(Graphics g) {
        if (levelId != 0) {
            GameUiUtil.drawOutlinedString(g, this.director.getMapName(levelId), 120, 0, 1 | 16, 16777215, 255);
        }

    }

    /**
     * Remembers the state to return to and dims the screen behind the panel.
     */
    public final void openSettingsMenu() {
        this.savedState = state;
        state = 4;
        GameUiUtil.setAlphaLevel(0, 50);
        this.settingIndex = 0;
    }

    public void finishLevel(int kind) {
        this.director.enterRingMenu();
        this.director.clearKeyAction();
        ScreenSwitcher.getInstance().goToPage(kind);
    }

    /**
     * Draws the panel and also handles its keys each paint. The panel holds one entry of menuItems
     * at a time, and entry 2 gets an on or off suffix. Any pressed button runs the current entry.
     * Key actions 1 and 3 step back and 5 and 7 step forward, wrapping around, so with six
     * entries, stepping back from 0 gives 5.
     */
    private final void drawSettingsMenu(Graphics g) {
        int h = 320 - panelHeight;
        // The marker spans seven CJK characters, centred horizontally and vertically within the
        // panel.
        int markerLen = (5 + 2) * GameUiUtil.cjkCharWidth;
        int markerX = 120 - markerLen / 2;
        int markerY = h + (panelHeight - 6) / 2;
        GameUiUtil.drawScreenBuffer(g, 0, 0, 240, 320);
        GameUiUtil.fillClipRect(g, 0, h, 240, panelHeight, 16711366);
        GameUiUtil.drawPanelCorners(g, 0, h, 240, panelHeight);
        g.setClip(0, 0, 240, 320);
        GameUiUtil.drawArrowPair(g, markerX, markerY, markerLen, true);
        g.setClip(0, h, 240, panelHeight);
        int[] colors = GameUiUtil.highlightColors;
        int r = h;

        int i;
        // Highlight lines are drawn upward from the panel's top edge, one pixel per colour.
        for (i = 0; i < colors.length; ++i) {
            g.setColor(colors[i]);
            g.drawLine(0, r, 240, r);
            --r;
        }

        String value = menuItems[this.settingIndex];
        if (this.settingIndex == 2) {
            value = value + (GameUiUtil.isEnabled() ? "开" : "关");
        }

        g.setColor(0);
        g.drawString(value, 120, 320 - GameUiUtil.lineHeight, 16 | 1);
        if (this.director.isAnyPressed()) {
            this.handleSettingsAction(this.settingIndex);
            this.director.clearKeyAction();
        } else {
            i = menuItems.length;
            int action = this.director.getKeyAction();
            this.director.clearKeyAction();
            switch (action) {
                case 1:
                case 3:
                    --this.settingIndex;
                    if (this.settingIndex < 0) {
                        this.settingIndex = i - 1;
                    }
                    break;
                case 2:
                case 4:
                case 6:
                default:
                    break;
                case 5:
                case 7:
                    ++this.settingIndex;
                    if (this.settingIndex >= i) {
                        this.settingIndex = 0;
                    }
            }
        }

    }

    /**
     * When saving fails, nothing changes and the settings panel stays open.
     */
    private final void showSaveSuccess() {
        if (!GameUiUtil.saveGame()) {
            return;
        }
        // State 7 shows the save message, and onDialogResult then returns to savedState.
        state = 7;
        this.dialog = DialogPanel.getInstance(this);
        this.dialog.showMessage(labels[4]);
        GameUiUtil.playMusic(1, -1);
    }

    /**
     * Index 0 resumes play in the saved state and restarts music, 1 saves, and 2 toggles the
     * setting shown as on or off. Entries 3 to 5 hand canvas actions 10, 11 and 2 to the director.
     */
    private final void handleSettingsAction(int index) {
        switch (index) {
            case 0:
                state = this.savedState;
                GameUiUtil.playMusic(1, -1);
                break;
            case 1:
                this.showSaveSuccess();
                break;
            case 2:
                GameUiUtil.toggleEnabled();
                break;
            case 3:
                this.director.handleMenuAction(10);
                break;
            case 4:
                this.director.handleMenuAction(11);
                break;
            case 5:
                this.director.handleMenuAction(2);
        }

    }

    /**
     * Both wait screens go back to the settings panel when select is pressed.
     */
    private final void waitForContinueA(Graphics g) {
        if (this.director.isSelectPressed()) {
            state = 4;
            this.director.clearKeyAction();
        }

    }

    private final void waitForContinueB(Graphics g) {
        if (this.director.isSelectPressed()) {
            state = 4;
            this.director.clearKeyAction();
        }

    }

    public final void startTransition() {
        state = 8;
        this.fadeHeight = 0;
    }

    /**
     * A band of fadeHeight pixels centred vertically, with highlight lines spreading outward from
     * both edges. Since - binds before >>, top is (320 - fadeHeight) >> 1, so a height of 160
     * gives a band from 80 to 240.
     */
    private final void drawBands(Graphics g) {
        if (this.fadeHeight == 0) {
            return;
        } else {
            int top = 320 - this.fadeHeight >> 1;
            g.setClip(0, 0, 240, 320);
            g.setColor(16711366);
            g.fillRect(0, top, 240, this.fadeHeight);
            int[] colors = GameUiUtil.highlightColors;

            for (int i = 0; i < colors.length; ++i) {
                g.setColor(colors[i]);
                g.drawLine(0, top - i, 240, top - i);
                g.drawLine(0, top + this.fadeHeight + i, 240, top + this.fadeHeight + i);
            }

        }
    }

    /**
     * Grows 15 pixels per frame, reaching 165 on the eleventh frame. It is clamped to 160 and the
     * credits start.
     */
    private final void fadeInBands(Graphics g) {
        this.drawWorld(g);
        this.fadeHeight += 15;
        if (this.fadeHeight >= 160) {
            this.fadeHeight = 160;
            this.startCreditsRoll();
        }

        this.drawBands(g);
    }

    /**
     * Fits as many CJK characters as the width allows, less one, and centres them. With 12-pixel
     * characters that is 19 per line, starting at x = (240 - 228) >> 1 = 6. The line count rounds
     * up, and the text starts at the band's bottom edge, 240 for a 160 band.
     */
    private final void startCreditsRoll() {
        state = 9;
        this.lineChars = 240 / GameUiUtil.cjkCharWidth - 1;
        this.textStartX = 240 - this.lineChars * GameUiUtil.cjkCharWidth >> 1;
        this.lineCount = CREDITS_TEXT.length() / this.lineChars;
        if (CREDITS_TEXT.length() % this.lineChars != 0) {
            ++this.lineCount;
        }

        this.textScrollY = 320 - (320 - this.fadeHeight >> 1);
    }

    /**
     * Scrolls 2 pixels per frame and ends once the last line has risen above the band's top.
     * Drawing is clipped to the band less one pixel at each edge.
     */
    private final void drawCredits(Graphics g) {
        this.drawWorld(g);
        int top = 320 - this.fadeHeight >> 1;
        int textLimit = top - this.lineCount * GameUiUtil.lineHeight;
        this.textScrollY -= 2;
        if (this.textScrollY <= textLimit) {
            this.endCredits();
        }

        this.drawBands(g);
        g.setClip(0, top + 1, 240, this.fadeHeight - 2);
        GameUiUtil.drawCenteredTextWrapped(g, this.textStartX, this.textScrollY, GameUiUtil.cjkCharWidth, GameUiUtil.lineHeight,
                CREDITS_TEXT, 0, this.lineChars, this.lineCount, 0);
    }

    private final void endCredits() {
        state = 10;
        this.director.clearKeyAction();
    }

    /**
     * Shows labels[5] centred in the band and waits for an action key before shrinking the band.
     */
    private final void drawEndPrompt(Graphics g) {
        this.drawWorld(g);
        this.drawBands(g);
        g.setColor(0);
        String prompt = labels[5];
        g.drawString(prompt, 120, 320 - GameUiUtil.lineHeight >> 1, 16 | 1);
        if (this.director.isActionPressed()) {
            state = 11;
            this.director.clearKeyAction();
        }

    }

    /**
     * Shrinks by 15 pixels per frame and hands canvas action 2 to the director once the band is
     * gone.
     */
    private final void fadeOutBands(Graphics g) {
        this.drawWorld(g);
        this.fadeHeight -= 15;
        if (this.fadeHeight <= 0) {
            this.fadeHeight = 0;
            this.director.handleMenuAction(2);
        }

        this.drawBands(g);
    }

    /**
     * The black rectangle starts a full screen width to the left and slides right 10 pixels per
     * frame, covering the screen after 24 frames.
     */
    public final void startSlideIn() {
        state = 12;
        this.fadeX = -240;
    }

    private final void drawBlackSlide(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(this.fadeX, 0, 240, 320);
    }

    private final void slideInScreen(Graphics g) {
        this.drawWorld(g);
        this.fadeX += 10;
        if (this.fadeX >= 0) {
            this.fadeX = 0;
            this.startCountdown();
        }

        this.drawBlackSlide(g);
    }

    /**
     * Party stats are updated while the screen is fully black, and the caption then stays for 20
     * frames.
     */
    private final void startCountdown() {
        state = 13;
        this.frameTimer = 20;
        this.updateAllRoles();
    }

    private final void drawCountdown(Graphics g) {
        this.drawWorld(g);
        this.drawBlackSlide(g);
        String label = labels[6];
        GameUiUtil.drawOutlinedString(g, label, 120, 160, 16 | 1, 16777215, 14543185);
        --this.frameTimer;
        if (this.frameTimer <= 0) {
            state = 14;
        }

    }

    /**
     * The rectangle keeps moving right until it leaves the screen, then play resumes in state 0.
     */
    private final void slideOutScreen(Graphics g) {
        this.drawWorld(g);
        this.fadeX += 10;
        if (this.fadeX >= 240) {
            this.fadeX = 240;
            state = 0;
        }

        this.drawBlackSlide(g);
    }

    private final void updateAllRoles() {
        RoleStats[] items = GameProgress.getInstance().getItems();

        for (RoleStats item : items) {
            item.updateStats();
        }

    }

    /**
     * Type 1 starts the stripe close (param 1) or drops the blackout. Type 3 starts or stops the
     * particle fade, and types 4 and 5 pin the camera where it is or release it. Type 6 turns the
     * blackout on or off, and type 7 leaves the level to the given page.
     */
    public void onEvent(int eventType, int param) {
        switch (eventType) {
            case 1:
                if (param == 1) {
                    this.startStripes();
                } else {
                    this.shaking = false;
                }
                break;
            case 2:
                if (param == 1) {
                    this.eventFlag = true;
                } else if (param == 2) {
                    this.eventFlag = false;
                }
                break;
            case 3:
                if (param == 1) {
                    this.applyEffect(1, 0);
                } else if (param == 2) {
                    this.stopFade();
                }
                break;
            case 4:
                this.setFocusTarget(this.cameraX, this.cameraY);
                break;
            case 5:
                this.clearFocusTarget();
                break;
            case 6:
                if (param == 1) {
                    this.shaking = true;
                } else if (param == 2) {
                    this.shaking = false;
                }
                break;
            case 7:
                this.finishLevel(param);
        }
    }

    /**
     * The throw game gives 5 throws, needs 3 hits and lasts 300 ticks.
     */
    public void startPractice() {
        this.subState = 0;
        state = 16;
        this.hitFlag = false;
        this.maxTries = 5;
        this.maxHits = 3;
        this.throwCount = 0;
        this.hitCount = 0;
        this.timeLeft = 300;
    }

    /**
     * Places the orbit sprite 20 pixels (20480 in fixed point) above sprite 12 and bounds it
     * around that sprite. The scene must pool kind 99, and sprite 12 must be mapped.
     */
    private void spawnOrbit() {
        this.orbit = (OrbitSprite) this.spawnSprite(99, -1);
        this.orbit.placeAt(this.getSprite(12).posX, this.getSprite(12).posY - 20480, 0);
        this.orbit.setBoundsAround(this.getSprite(12));
        this.orbit.resetOrbit();
    }

    /**
     * The velocity is chosen so that 10 steps carry the effect from the focus sprite to the lock
     * point. A 100-pixel gap (102400) gives 10240 per step.
     */
    private void aimEffect() {
        this.effectSprite = (EffectSprite) this.spawnSprite(3, -1);
        this.effectSprite.placeAt(this.focusSprite.posX, this.focusSprite.posY, -2147483642);
        this.moveCounter = 10;
        this.effectSprite.velX = (this.lockX - this.focusSprite.posX) / this.moveCounter;
        this.effectSprite.velY = (this.lockY - this.focusSprite.posY) / this.moveCounter;
    }

    /**
     * When time runs out, the result is decided by the hits so far, but the sub-state switch below
     * still runs in the same call. In sub-state 3, after the last of maxTries throws, three or
     * more hits set result 10 and anything less sets -2. Both end the game in state 0.
     */
    private void tickThrow() {
        --this.timeLeft;
        if (this.timeLeft < 0) {
            if (this.hitCount >= this.maxHits) {
                state = 0;
                this.getSprite(12).setState(19);
                this.clearFocusTarget();
                this.result = 10;
                this.detachSprite(this.orbit.entityId);
            } else {
                this.detachSprite(this.orbit.entityId);
                state = 0;
                this.orbit = null;
                this.effectSprite = null;
                this.result = -2;
            }
        }

        switch (this.subState) {
            case 0:
                this.setFocusTarget(this.cameraX, this.cameraY);
                this.spawnOrbit();
                this.subState = 1;
                break;
            case 1:
                this.lockTarget();
                break;
            case 2:
                if (--this.moveCounter < 1) {
                    this.detachSprite(this.effectSprite.entityId);
                    this.subState = 3;
                }
                break;
            default:
                break;
            case 3:
                if (this.hitFlag) {
                    ++this.hitCount;
                }

                ++this.throwCount;
                if (this.throwCount >= this.maxTries) {
                    if (this.hitCount >= this.maxHits) {
                        state = 0;
                        this.getSprite(12).setState(19);
                        this.clearFocusTarget();
                        this.result = 10;
                    } else {
                        state = 0;
                        this.orbit = null;
                        this.effectSprite = null;
                        this.result = -2;
                    }
                }

                this.subState = 0;
                this.hitFlag = false;
                break;
            case 4:
                // The effect is launched on animation frame 6 of the focus sprite, and the travel
                // count starts dropping after that frame.
                if (this.focusSprite.frame == 6) {
                    this.aimEffect();
                }

                if (this.focusSprite.frame > 6) {
                    --this.moveCounter;
                }

                if (this.focusSprite.lastFrame) {
                    this.focusSprite.setState(2);
                    this.subState = 2;
                }
        }

    }

    /**
     * Draws black bars at the top and bottom with the throw and hit counts. Time is shown as
     * hh:mm:ss at 10 ticks per second, so 300 ticks shows 00:00:30. Anchors 4|32 and 8|32 are
     * LEFT|BOTTOM and RIGHT|BOTTOM.
     */
    private void drawThrowHud(Graphics g) {
        GameUiUtil.fillClipRect(g, 0, 0, 240, GameUiUtil.lineHeight + 1, 0);
        GameUiUtil.fillClipRect(g, 0, 320 - (GameUiUtil.lineHeight + 1), 240, GameUiUtil.lineHeight + 1, 0);
        g.setColor(16777215);
        g.drawString("扔猪次数：" + this.throwCount + " / " + this.maxTries, 0, 320, 4 | 32);
        g.drawString("命中次数：" + this.hitCount, 240, 320, 8 | 32);
        StringBuffer buf = new StringBuffer();
        int hh = this.timeLeft / 36000;
        if (hh < 10) {
            buf.append(0);
            buf.append(hh);
        } else {
            buf.append(hh);
        }

        buf.append(":");
        int mm = this.timeLeft / 600 % 60;
        if (mm < 10) {
            buf.append(0);
            buf.append(mm);
        } else {
            buf.append(mm);
        }

        buf.append(":");
        int ss = this.timeLeft / 10 % 60;
        if (ss < 10) {
            buf.append(0);
            buf.append(ss);
        } else {
            buf.append(ss);
        }

        g.setClip(0, 0, 240, 320);
        g.drawString(buf.toString(), 120, 0, 1 | 16);
    }

    /**
     * Only key action 4 locks the aim. It stores the orbit position, removes the orbit and starts
     * the throw animation.
     */
    private void lockTarget() {
        switch (this.director.getKeyAction()) {
            case 4:
                this.lockX = this.orbit.posX;
                this.lockY = this.orbit.posY;
                this.orbit.updateVisibility();
                this.detachSprite(this.orbit.entityId);
                this.focusSprite.setState(-2147483642);
                this.subState = 4;
                break;
            default:
                break;
        }
    }

    /**
     * Starts at phase 3, so the first update rolls. Five attempts are allowed.
     */
    public void initDice() {
        this.subPhase = 0;
        state = 17;
        this.subPhase = 3;
        this.practiceTotal = 5;
        this.practiceCount = 0;
        this.practiceSuccess = 0;
    }

    /**
     * A roll is shown until timer drops below 0, 51 frames after rollDice set it to 50. Input then
     * takes five keys. After the reaction animation, the attempt is counted. When all 5 attempts
     * are done, 3 or more successes play a final animation with result 10, and fewer end at once
     * with result -2.
     */
    private void updateDice() {
        switch (this.subPhase) {
            case 0:
                --this.timer;
                if (this.timer < 0) {
                    this.subPhase = 4;
                }
                break;
            case 1:
                if (this.focusSprite.lastFrame) {
                    this.focusSprite.setState(1);
                    this.subPhase = 2;
                }
                break;
            case 2:
                this.recordAttempt();
                if (this.practiceCount >= this.practiceTotal) {
                    if (this.practiceSuccess >= 3) {
                        this.focusSprite.setState(-2147483622);
                        this.subPhase = 5;
                        this.result = 10;
                    } else {
                        state = 0;
                        this.result = -2;
                    }
                } else {
                    this.subPhase = 3;
                }
                break;
            case 3:
                this.rollDice();
                this.subPhase = 0;
                break;
            case 4:
                this.checkDiceInput();
                break;
            case 5:
                if (this.focusSprite.lastFrame) {
                    state = 0;
                    this.getSprite(15).setState(1);
                    this.focusSprite.setState(1);
                }
        }

    }

    private void drawDice(Graphics g) {
        switch (this.subPhase) {
            case 0:
                this.drawRollResult(g);
                break;
            case 4:
                this.drawInputPrompt(g);
        }

        this.drawPracticeCount(g);
    }

    /**
     * Rolls five digits from 1 to 9. The text is built before convertDice, so the player sees
     * digits while dice holds codes. A roll of 3 shows 3 and expects action code 2.
     */
    private void rollDice() {
        this.dice = new int[5];
        this.diceHit = new boolean[5];

        int i;
        for (i = 0; i < this.dice.length; ++i) {
            this.dice[i] = GameUiUtil.randomBelow(9) + 1;
        }

        for (i = 0; i < this.diceHit.length; ++i) {
            this.diceHit[i] = false;
        }

        this.diceIndex = 0;
        StringBuffer sb = new StringBuffer();

        for (i = 0; i < this.dice.length; ++i) {
            sb.append(this.dice[i]);
            sb.append("  ");
        }

        this.convertDice(this.dice);
        this.diceText = sb.toString();
        this.timer = 50;
    }

    private void drawRollResult(Graphics g) {
        GameUiUtil.fillClipRect(g, 0, 320 - 20, 240, 20, 0);
        g.setColor(16777215);
        g.drawString(this.diceText, 120, 320, 1 | 32);
    }

    private void drawInputPrompt(Graphics g) {
        GameUiUtil.fillClipRect(g, 0, 320 - 20, 240, 20, 0);
        g.setColor(16777215);
        g.drawString("输入前面数字", 120, 320, 1 | 32);
    }

    private void drawPracticeCount(Graphics g) {
        GameUiUtil.fillClipRect(g, 0, 0, 240, 20, 0);
        g.setColor(16777215);
        StringBuffer buf = new StringBuffer();
        buf.append("练功次数：").append(this.practiceCount).append(" / ").append(this.practiceTotal);
        buf.append("  成功次数：").append(this.practiceSuccess);
        g.drawString(buf.toString(), 0, 0, 4 | 16);
    }

    // maps the shown digits 1..9 to the key action codes 0..8
    private void convertDice(int[] arr) {
        for (int i = 0; i < arr.length; ++i) {
            switch (arr[i]) {
                case 1:
                    arr[i] = 0;
                    break;
                case 2:
                    arr[i] = 1;
                    break;
                case 3:
                    arr[i] = 2;
                    break;
                case 4:
                    arr[i] = 3;
                    break;
                case 5:
                    arr[i] = 4;
                    break;
                case 6:
                    arr[i] = 5;
                    break;
                case 7:
                    arr[i] = 6;
                    break;
                case 8:
                    arr[i] = 7;
                    break;
                case 9:
                    arr[i] = 8;
            }
        }

    }

    /**
     * Key action 16 is ignored. Any other key uses up the current digit, so a wrong key still
     * moves to the next one. After the fifth key, the focus sprite gets one state when all five
     * matched and another when any missed.
     */
    private void checkDiceInput() {
        int key = this.director.getKeyAction();
        switch (key) {
            case 16:
                break;
            default:
                if (key == this.dice[this.diceIndex]) {
                    this.diceHit[this.diceIndex] = true;
                }

                ++this.diceIndex;
                if (this.diceIndex >= this.dice.length) {
                    this.subPhase = 1;
                    this.diceIndex = 0;

                    int i;
                    for (i = 0; i < this.diceHit.length && this.diceHit[i]; ++i) {
                    }

                    if (i >= this.diceHit.length) {
                        this.focusSprite.setState(-2147483633);
                    } else {
                        this.focusSprite.setState(-2147483631);
                    }
                }

                this.director.clearKeyAction();
        }

    }

    /**
     * An attempt counts as a success only if every one of the five digits was matched.
     */
    private void recordAttempt() {
        ++this.practiceCount;

        int i;
        for (i = 0; i < this.diceHit.length && this.diceHit[i]; ++i) {
        }

        if (i >= this.diceHit.length) {
            ++this.practiceSuccess;
        }

    }

    /**
     * The stripes are 26 pixels apart, and each grows about a centre offset by 13.
     */
    private void startStripes() {
        state = 18;
        this.fadeTimer = 0;
        this.stripeGap = 26;
        this.stripeOffset = this.stripeGap >> 1;
    }

    /**
     * After 13 frames, the stripes meet. Play resumes with the blackout on, so the screen stays
     * black.
     */
    private void tickStripes() {
        ++this.fadeTimer;
        if (this.fadeTimer >= this.stripeOffset) {
            this.fadeTimer = this.stripeOffset;
            state = 0;
            this.shaking = true;
        }

    }

    /**
     * Each stripe covers 2 * fadeTimer pixels around its centre. At fadeTimer 13, they span 0 to
     * 26, 26 to 52 and so on, covering the whole screen.
     */
    private void drawStripes(Graphics g) {
        for (int i = this.stripeOffset; i <= 320 + this.stripeOffset; i += this.stripeGap) {
            g.setClip(0, 0, 240, 320);
            g.setColor(0);
            g.fillRect(0, i - this.fadeTimer, 240, this.fadeTimer << 1);
        }

    }

    /**
     * Kind 11 has a 3-sprite pool, and the effect starts at the focus sprite's position.
     */
    public void startPlayerEffect() {
        this.focusEffect = this.spawnSprite(11, -1);
        this.focusEffect.placeAt(this.focusSprite.posX, this.focusSprite.posY, 0);
    }

    public void stopPlayerEffect() {
        if (this.focusEffect != null) {
            this.focusEffect.setState(2);
        }

    }

    static {
        // menuItems holds six entries whose order matches cases 0 to 5 of handleSettingsAction.
        // panelHeight is fixed from GameUiUtil.lineHeight when the class initialises.
        levelId = -1;
        instance = null;
        dataStream = null;
        initStep = 0;
        menuItems = new String[]{"\u8fd4\u56de\u6e38\u620f", "\u4fdd\u5b58\u6e38\u620f", "\u58f0\u97f3", "\u5e2e\u52a9",
                "\u5173\u4e8e", "\u8fd4\u56de\u4e3b\u83dc\u5355"};
        panelHeight = GameUiUtil.lineHeight + 6;
    }
}
