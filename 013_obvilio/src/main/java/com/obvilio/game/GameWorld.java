/*
 * Runs one loaded level: it builds the level over several frames, then advances logic in tick and
 * paints in render, both steered by the static state code. loadWorld is called once per frame from
 * loadStep 2 and reads tile sizes, map header, event records, sprite slot records and per-cell
 * lists from one stream, returning the world only at its last step. resetLevel spawns the start
 * sprites and places the camera. Each tick then fires the events of the camera's cell, updates
 * sprites and camera, and compares per-cell sprite lists as the view crosses cells. Events are
 * byte records with a type at offset 0, a rectangle at 14 to 21 and arguments from 22.
 */
package com.obvilio.game;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

import com.obvilio.engine.GameCanvas;
import com.obvilio.engine.SpriteData;
import com.obvilio.engine.TileMap;
import com.obvilio.engine.TileSet;
import com.obvilio.s2nparser.ScriptLoader;
import com.obvilio.util.ResourceReader;
import com.obvilio.util.ScreenEffects;

/**
 * Most level data lives in static fields shared by every instance, while init makes a fresh
 * instance per level and keeps it in instance. dispose nulls those statics, so they are unusable
 * between dispose and the next finished loadWorld.
 */
public final class GameWorld {
    public boolean dirty;
    protected int mode;
    /**
     * Preallocated actors per sprite type, up to 100 types. An actor counts as in use while its
     * inScene flag is set. spawnSprite takes the first actor of a type whose flag is clear, and
     * resetLevel clears every flag instead of freeing actors.
     */
    private static Actor[][] spritePool;
    /**
     * Per fixed slot. Once releaseSprite sets an entry, spawnSprite refuses that slot, so the
     * sprite stays gone when its cell comes back into view. Only resetLevel clears these flags.
     */
    private static boolean[] spriteReleased;
    /**
     * Per event record. Set once runEvent has acted, so refreshEvent does not act again while the
     * focus stays inside the rectangle. finishEvent clears it for some event types when the focus
     * leaves, and resetLevel clears all of them.
     */
    private static boolean[] scriptDone;
    /**
     * Active sprites by slot. Slots below spriteSlotCount are fixed and filled from spriteData.
     * The 20 slots above them are dynamic and handed out when spawnSprite gets a negative slot.
     * getPlayer reads slot 0 as the player.
     */
    public static Actor[] sprites;
    /**
     * Rebuilt by updateSprites each tick and sorted in place by renderSprites. Only the first
     * drawCount entries are valid.
     */
    private static Actor[] drawList;
    private static Actor[] layerAbove, layerBelow, layerMid;
    /**
     * Scratch list of slot ids that updateTiles collects and then spawns. One cell change can
     * queue at most 40.
     */
    private static byte[] removeQueue;
    /**
     * Pairs of sprite type and pool size read by loadSpriteData. The size byte is made unsigned,
     * so a stored -56 becomes 200. At most 100 pairs fit.
     */
    private static int[][] scriptRefs;
    /**
     * Event records. Each record is its stored length plus 22 bytes, so the fixed header through
     * offset 21 always exists.
     */
    public static byte[][] scriptData;
    /**
     * Per fixed slot, the record whose byte 0 gives the pool type used when spawnSprite is called
     * with a negative type.
     */
    public static byte[][] spriteData;
    private int tileCount;
    private int tileWidth, tileHeight;
    private int currentTile;
    /**
     * Indexed by map cell in row-major order. tileEnterEvents lists event ids tested each tick for
     * the cell under the camera. tileExitEvents lists, in ascending order, the fixed slot ids
     * whose sprites belong to that cell. A null entry means an empty list.
     */
    private static byte[][] tileEnterEvents, tileExitEvents;
    protected static int globalEventCount;
    public static int spriteSlotCount;
    private static int drawCount;
    private static int refCount = 0;
    /**
     * State code read by tick, render and checkScript. Groups of its values choose which updates
     * and which draws run each frame.
     */
    public static int state;
    /**
     * Fixed slots that resetLevel spawns first. Focus and camera are set from sprites[0] right
     * after, so slot 0 is expected among them.
     */
    private static byte[] initEvents;
    protected GameMain stage;
    private TileMap renderer;
    private Actor focusSprite;
    /**
     * Step counter shared by loadWorld and loadSpritesForLevel. Each call handles the step it
     * finds and then advances the counter by one.
     */
    public static int loadStep;
    public int frameCount;
    public StringBuffer textBuffer = new StringBuffer("");
    public String[] lines;
    private int[] lineWidths;
    public int curLine;
    int prevState;
    public int lineHeight;
    protected ScriptLoader script;
    public int rectX;
    int rectY;
    int rectH;
    int rectW;
    int spawnCount;
    public int rangeMin;
    public int rangeMax;
    public GameCanvas viewport;
    public int level;
    private boolean effectActive;
    private boolean effectTriggered;
    private int effectTarget;
    private int effectX, effectY;
    private int effectTimer;
    private int effectFrame;
    private int effectSource;
    /**
     * Event ids marked by addRecent, grown by doubling. finishEvent leaves recent type-11 events
     * marked as done.
     */
    private int[] recentTriggers = new int[8];
    private int recentCount;
    private StringBuffer msgBuffer = new StringBuffer("");
    private boolean pendingMove;
    private int moveDir, moveX, moveY;
    /**
     * Target written by requestTeleport in 10-bit fixed point and consumed once by applyTeleport.
     */
    private static int teleportX, teleportY;
    private static boolean teleportPending;
    private static int teleportMode;
    private static GameWorld instance;
    private static InputStream loadStream;
    private static int loadFlags;
    public ScriptRuntime resources;
    protected int cameraOffset;
    protected int scrollX;
    private int hitCount;
    public boolean comboEnabled;
    private boolean comboTimerOn;
    private int comboStep;
    private int comboLeft;
    public int maxCombo;
    public boolean paused;
    public boolean hitFlag;
    public boolean dropPending;
    private int comboTimer;
    /**
     * Corners of the inner and outer wave quads in screen pixels. They are null while no wave
     * runs.
     */
    private int[] waveX, waveY, outerWaveX, outerWaveY;
    private int waveGrow = 0;
    private int waveHits = 0;
    private int waveState = 0;
    private int waveWidth;
    private int waveMargin;
    private StringBuffer labelBuffer = new StringBuffer("");
    int labelRow = 0;
    private int fadeStage;
    private boolean fadeActive;
    private int fadeTotal;
    private int fadeValue;
    private int fadeTimer;
    public boolean loading;
    /**
     * Corners of a quad covering the whole 240 by 320 screen, filled by drawFadeOverlay.
     */
    int[] clipX = {0, 240, 240, 0};
    int[] clipY = {0, 0, 320, 320};
    int fadeAlpha = 0;
    int transitionState;
    public boolean pendingAction;
    private int pendingKey;
    public boolean actionDone;
    private static final String[] monsterNames;
    private CharacterBase[] bullets;
    private int spawnType, spawnTotal, spawnCap;
    private int spawnRadius, spawnOffsetY;
    private boolean spawning;
    private int spawnedCount;
    private int[] spawnTimers;
    private int clearLevel;
    public boolean pendingClear;
    private int slideY;
    private int pageStep;
    private int pageTimer;
    public int nextState;
    String text;

    static {
        // Pool and reference tables have room for 100 sprite types. removeQueue caps one cell
        // change at 40 spawns.
        spritePool = new Actor[100][];
        scriptRefs = new int[100][2];
        removeQueue = new byte[40];
        instance = null;
        loadStream = null;
        loadFlags = 1;
        monsterNames = new String[]{"牛魔王", "持枪天兵", "蝙蝠怪", "持剑虎怪",
                "玉兔", "哮天犬", "熊怪", "石头怪", "六耳猕猴", "二郎神", "持刀虎怪", "持斧虎怪",
                "持戈天兵", "持戟天兵", "狐狸精", "白骨精", "蜘蛛精", "神秘怪物"};
    }

    public final void flushRenderer() {
        this.renderer.reset();
    }

    public final void setFocus(Actor actor) {
        this.focusSprite = actor;
    }

    public final Actor getFocus() {
        return this.focusSprite;
    }

    /**
     * The cast throws unless slot 0 holds a ComboFighter.
     */
    public final ComboFighter getPlayer() {
        return (ComboFighter) sprites[0];
    }

    public final int getScreenWidth() {
        return this.renderer.getMapPixelWidth();
    }

    public final int getScreenHeight() {
        return this.renderer.getMapPixelHeight();
    }

    public final GameMain getStage() {
        return this.stage;
    }

    public final TileMap getRenderer() {
        return this.renderer;
    }

    /**
     * Returns the shared array itself, not a copy. The count goes into count[0] because only that
     * many entries are valid.
     */
    public final Actor[] getDrawList(int[] count) {
        count[0] = drawCount;
        return drawList;
    }

    /**
     * For the cell currently under the camera, each listed event is handed to refreshEvent, which
     * decides whether to run or close it. A cell without a list does nothing.
     */
    private final void triggerEvents() {
        if (tileEnterEvents[this.currentTile] == null) {
            return;
        }
        for (int i = 0; i < tileEnterEvents[this.currentTile].length; i++) {
            refreshEvent(tileEnterEvents[this.currentTile][i]);
        }
    }

    /**
     * Rebuilds the draw list and three direction buckets from the slot array, then updates
     * in-scene sprites bucket by bucket. The bucket arrays are not cleared; the local counts mark
     * how much of each is valid this tick.
     */
    private final void updateSprites() {
        drawCount = 0;
        int above = 0, below = 0, mid = 0;
        int i;

        // When the player passes its own isTargetType check, is idle and spawnFlag is 1, every
        // sprite update is skipped. drawCount is already zero, so renderSprites draws only what
        // addToDraw adds until the next full pass.
        if (sprites[0].isTargetType(sprites[0]) && getPlayer().isIdle() && GameMain.spawnFlag == 1) {
            return;
        }

        for (i = 0; i < sprites.length; i++) {
            if (sprites[i] == null) continue;

            drawList[drawCount++] = sprites[i];
            // A direction of -1 goes to the below bucket, 1 to the above bucket, and any other
            // value to the mid bucket.
            switch (sprites[i].getDirection()) {
                case -1:
                    layerBelow[below++] = sprites[i];
                    break;
                case 1:
                    layerAbove[above++] = sprites[i];
                    break;
                default:
                    layerMid[mid++] = sprites[i];
                    break;
            }
        }

        // Sprites out of the scene or suppressed by the stage trigger flag are skipped. A sprite
        // of target type moves only while its score is 0; all others move every tick.
        for (i = 0; i < above; i++) {
            if (layerAbove[i].inScene == false
                    || this.stage.checkTriggerFlag(-1, GameMain.levelIndex, layerAbove[i].slot))
                continue;

            if (layerAbove[i].isTargetType(layerAbove[i])) {
                if (layerAbove[i].score == 0) {
                    layerAbove[i].updatePhysics();
                    layerAbove[i].stopMoving();
                }
            } else {
                layerAbove[i].updatePhysics();
                layerAbove[i].stopMoving();
            }
        }

        // The mid and below buckets follow the same rules. The fixed order above, mid, below
        // decides which sprites move first within one tick.
        for (i = 0; i < mid; i++) {
            if (layerMid[i].inScene == false
                    || this.stage.checkTriggerFlag(-1, GameMain.levelIndex, layerMid[i].slot)) continue;

            if (layerMid[i].isTargetType(layerMid[i])) {
                if (layerMid[i].score == 0) {
                    layerMid[i].updatePhysics();
                    layerMid[i].stopMoving();
                }
            } else {
                layerMid[i].updatePhysics();
                layerMid[i].stopMoving();
            }
        }
        for (int j = 0; j < below; j++) {

            if (layerBelow[j].inScene == false
                    || this.stage.checkTriggerFlag(-1, GameMain.levelIndex, layerBelow[j].slot)) continue;

            if (layerBelow[j].isTargetType(layerBelow[j])) {
                if (layerBelow[j].score == 0) {
                    layerBelow[j].updatePhysics();
                    layerBelow[j].stopMoving();
                }
            } else {
                layerBelow[j].updatePhysics();
                layerBelow[j].stopMoving();
            }
        }
    }

    /**
     * The camera follows the focus sprite within the map's pixel size, then updateTiles syncs the
     * scroll and the cell lists with the new camera position.
     */
    private final void updateView() {
        Actor player = getFocus();
        GameCanvas engine = this.stage.getEngine();
        engine.updateCamera(player, getScreenWidth(), getScreenHeight());
        updateTiles();
    }

    /**
     * Used after an iris close. The pending teleport is applied first, so the camera snaps to the
     * new position. The renderer is reset, and updateView plus triggerEvents run, so the new
     * cell's events fire in the same tick.
     */
    private void resetView() {
        applyTeleport();
        getViewport().cameraX = this.focusSprite.getLeftX(getViewport().targetX);
        getViewport().cameraY = this.focusSprite.getTopY(getViewport().targetY);
        getRenderer().reset();
        updateView();
        triggerEvents();
    }

    /**
     * Per-frame logic. The effect prompt, move intent, script and pending action are handled
     * first; then the state code picks the update set. States 0, 21 and 22 run the full set,
     * including spawning, combo and cooldowns.
     */
    public final void tick() {
        ++frameCount;
        updateEffect();
        // The move intent is cleared before events run, so an intent set by a type-9 event lasts
        // only until the start of the next tick.
        clearMove();
        checkScript();
        // While an action prompt waits, any key that does not match is cleared every tick, so
        // other input is swallowed until the right key arrives.
        if (pendingAction) {
            if (matchTrigger(this.pendingKey)) {
                pendingAction = false;
                this.actionDone = true;
            } else {
                this.stage.getEngine().clearKey();
                this.stage.getEngine().clearKeys();
            }
        }
        switch (state) {
            case 0:
            case 21:
            case 22:
                triggerEvents();
                updateSprites();
                updateView();
                updateSpawn();
                updateComboState();
                checkClearLevel();
                stage.world.tickCooldowns();
                stage.world.tickBlink();
                return;
            // These states update sprites and camera but skip spawning, combo and cooldown timers.
            case 4:
            case 9:
            case 15:
            case 17:
            case 19:
            case 20:
            case 24:
                triggerEvents();
                updateSprites();
                updateView();
                break;
            // Events and camera still run, but sprites stay frozen.
            case 5:
            case 6:
            case 7:
            case 8:
                triggerEvents();
                updateView();
                return;
            // Teleport sequence: runEvent type 8 sets state 15, render closes the iris and sets
            // 16, this case moves the view and sets 17, render opens the iris and sets 18, and the
            // next tick returns to 0.
            case 16:
                resetView();
                updateSprites();
                updateView();
                updateComboState();
                ScreenEffects.setIrisCenter(5, getPlayer().posX - getViewport().cameraX,
                        getPlayer().posY - getViewport().cameraY);
                state = 17;
                return;
            case 18:
                state = 0;
                return;
            default:
                break;
        }
    }

    public final void render(Graphics graphics) {
        if (state != prevState) {
            prevState = state;
        }
        // Scene 4 paints the screen black and nothing else.
        if (stage.scene == 4) {
            ScreenEffects.fillColorRect(graphics, 0, 0, 240, 320, 0);
            return;
        }
        switch (state) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 20:
            case 21:
            case 22:
                renderBackground(graphics);
                renderSprites(graphics);
                instance.getStage().world.drawHitEffect(graphics);
                instance.getStage().world.drawBuffEffects(graphics);
                instance.getStage().world.drawRecovery(graphics, getPlayer().posX, getPlayer().posY);
                instance.getStage().world.drawBanner(graphics);
                renderCombo(graphics);
                stage.drawScene(graphics);
                renderFade(graphics);
                return;
            case 4:
                renderHud(graphics);
                return;
            // Prepares wrapped text for the HUD state without drawing. The wrap width comes from
            // getScreenHeightConst, and the text scroll restarts at 0.
            case 5: {
                int wrapWidth = this.stage.getScreenHeightConst();
                this.lines = null;
                this.lineWidths = null;
                this.lines = stage.world.wrapLines(this.textBuffer.toString(),
                        graphics.getFont(), wrapWidth);
                // The number of whole font lines in 48 pixels; a 16-pixel font gives 3.
                this.lineHeight = 48 / graphics.getFont().getHeight();
                this.lineWidths = stage.world.getCounts();
                instance.scrollX = 0;
                this.stage.engine.clearKey();
                return;
            }
            case 6:
                state = 7;
                return;
            case 7:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                return;
            // While loading, state 9 shows a black screen instead of the scene.
            case 9:
                if (!loading) {
                    renderBackground(graphics);
                    renderSprites(graphics);
                    stage.drawScene(graphics);
                    return;
                }
                ScreenEffects.fillColorRect(graphics, 0, 0, 240, 320, 0);
                return;
            case 10:
                state = 11;
                return;
            case 12:
                renderBackground(graphics);
                renderSprites(graphics);
                stage.drawScene(graphics);
                stage.world.drawMainPage(graphics);
                return;
            case 13:
                renderBackground(graphics);
                renderSprites(graphics);
                stage.drawScene(graphics);
                stage.world.drawWarp(graphics);
                break;
            case 14:
                renderBackground(graphics);
                renderSprites(graphics);
                stage.drawScene(graphics);
                stage.world.drawNpcBox(graphics);
                return;
            // The closing iris is drawn over the scene. When closeIris reports it is done, tick
            // moves the view in state 16.
            case 15:
                renderBackground(graphics);
                renderSprites(graphics);
                renderCombo(graphics);
                stage.drawScene(graphics);
                if (ScreenEffects.closeIris(graphics)) {
                    state = 16;
                    return;
                }
                break;
            case 17:
                renderBackground(graphics);
                renderSprites(graphics);
                renderCombo(graphics);
                stage.drawScene(graphics);
                if (ScreenEffects.openIris(graphics)) {
                    state = 18;
                    return;
                }
                break;
            // Closes the iris, then hands over to stage scene 8 and closes the stage.
            case 19:
                renderBackground(graphics);
                renderSprites(graphics);
                renderCombo(graphics);
                stage.drawScene(graphics);
                if (ScreenEffects.closeIris(graphics)) {
                    getStage().scene = 8;
                    GameMain.spawnFlag = 0;
                    this.stage.setOpen(false);
                    return;
                }
                break;
            case 23:
                renderDialog(graphics);
                return;
            default:
                break;
        }
    }

    private void renderHud(Graphics graphics) {
        if (!this.loading) {
            this.renderBackground(graphics);
            this.renderSprites(graphics);
        } else {
            ScreenEffects.fillColorRect(graphics, 0, 0, 240, 270, 0);
        }
        int color = 3348998;
        // Levels 14 and 17 use black bars and a different text color, unless loading is set. All
        // other cases draw the footer and a three-line frame.
        if (GameMain.levelIndex != 14 && GameMain.levelIndex != 17 || loading) {
            stage.drawFooterBar(graphics);
            graphics.setClip(0, 0, 240, 320);
            // Three rectangles, each one pixel further in and two pixels smaller, frame the HUD
            // image part 0 at the bottom of the screen.
            graphics.setColor(549758);
            graphics.drawRect(14, 320 - stage.hudImages.getOffsetY(0) + 15 - 1,
                    stage.hudImages.getOffsetX(0) + 5, stage.hudImages.getOffsetY(0) + 5);
            graphics.setColor(9829886);
            graphics.drawRect(15, 320 - stage.hudImages.getOffsetY(0) + 15,
                    stage.hudImages.getOffsetX(0) + 3, stage.hudImages.getOffsetY(0) + 3);
            graphics.setColor(0);
            graphics.drawRect(16, 320 - stage.hudImages.getOffsetY(0) + 15 + 1,
                    stage.hudImages.getOffsetX(0) + 1, stage.hudImages.getOffsetY(0) + 1);
        } else {
            stage.drawBlackBars(graphics);
            color = 16777215;
        }
        // curLine picks which part of hudImages is drawn inside the frame.
        stage.hudImages.drawPart(graphics, 17, 320 - stage.hudImages.getOffsetY(0) + 15 + 2, curLine, 0, 0);
        graphics.setClip(0, 0, 240, 270);
        // The text is clipped to the top 270 rows and shifted by scrollX, with the line widths
        // saved in state 5.
        stage.world.drawTextLines(graphics, lines, stage.getFooterConst(), 267, stage.getScreenHeightConst(), stage.getPanelWidthConst() * 2, scrollX, 267, false, 0, lineWidths, color);
    }

    /**
     * Index -1 only drops the current script. Any other index fetches that script node and sets
     * state 20, and checkScript then advances it once per tick.
     */
    public final void startScript(int index) {
        if (index != -1) {
            script = null;
            script = resources.getNode(index);
            state = 20;
            return;
        }
        script = null;
    }

    public final void loadScripts() {
        script = null;
        // The file name is built from the level, so level 3 reads /res/script3.bin for every
        // script tree slot.
        StringBuffer buffer = new StringBuffer("/res/script").append(GameMain.levelIndex).append(".bin");
        for (int i = 0; i < ScriptRuntime.MAX_TREES; i++) {
            resources.loadNode(buffer.toString(), i);
        }
    }

    /**
     * Advances the running script each tick. When advance returns true the script is finished, so
     * it is dropped and the stage is told.
     */
    private final void checkScript() {
        if (script != null) {
            if (!script.advance()) {
                return;
            }
            this.script = null;
            stage.onScriptFinished();
        } else {
            // With no script running, the stage scene is forced to 5.
            if (stage.scene != 5) {
                stage.scene = 5;
            }
            // Outside the listed play and iris states, the state falls back to 0. States such as
            // 20 or 23 therefore last only while a script runs.
            if (state == 0 || state == 16 || state == 15 || state == 17
                    || state == 18 || state == 19 || state == 21
                    || state == 22) return;
            state = 0;
        }
    }

    public final void renderBackground(Graphics graphics) {
        // Transition state 2 means the fade has reached full black, so the map is no longer
        // painted.
        if (this.transitionState != 2) {
            this.renderer.paint(graphics);
        }
    }

    public final void renderSprites(Graphics graphics) {
        // Sorting by action kind, then by y, puts lower sprites later in the list, so they draw on
        // top.
        sortByPriority(drawList, drawCount);

        GameCanvas camera = this.stage.getEngine();
        // 坐标为定点数，右移 10 位得到像素
        int camX = camera.cameraX >> 10;
        int camY = camera.cameraY >> 10;
        boolean waveDrawn = false;

        // 第一遍：绘制所有精灵的基本图像
        for (int i = 0; i < drawCount; i++) {
            if (drawList[i].inScene
                    && !this.stage.checkTriggerFlag(-1, GameMain.levelIndex,
                    drawList[i].slot)) {

                // The fade overlay is drawn once, just before the first sprite with action kind
                // above 1. Lower kinds end up under the overlay and higher kinds stay above it.
                if (drawList[i].actionKind > 1 && !waveDrawn) {
                    waveDrawn = true;
                    renderTransition(graphics);
                }

                drawList[i].draw(graphics, camX, camY);
            }
        }

        // 第二遍：绘制所有精灵的额外元素
        for (int i = 0; i < drawCount; i++) {
            // A second pass draws the extras after every base image, so no sprite's body covers
            // another sprite's extras.
            if (drawList[i].inScene
                    && !this.stage.checkTriggerFlag(-1, GameMain.levelIndex,
                    drawList[i].slot)) {

                drawList[i].drawExtra(graphics, camX, camY);
            }
        }

        // Both icons share effectX and effectY. Each call advances effectFrame, so with both
        // visible the animation steps twice per frame.
        drawFrameEffect(graphics, effectActive, effectX,
                effectY, effectTarget);

        drawFrameEffect(graphics, pendingAction, effectX,
                effectY, pendingKey);

    }

    /**
     * Returns the level to its start. The order matters: all pools, flags and slot arrays are
     * cleared before the start sprites are spawned, and the teleport is applied before the camera
     * is placed.
     */
    public final void resetLevel() {
        state = 0;
        loading = false;
        paused = false;
        resetTransition();
        this.stage.clearMessages();
        resetFade();
        clearRecent();
        pendingAction = false;
        effectActive = false;
        // Pools are kept, not freed; only their in-scene flags are dropped.
        for (int i = 0; i < spritePool.length; i++) {
            for (int i2 = 0; spritePool[i] != null
                    && i2 < spritePool[i].length; i2++) {
                spritePool[i][i2].inScene = false;
            }
        }
        for (int i = 0; i < spriteReleased.length; i++) {
            spriteReleased[i] = false;
        }
        for (int i = 0; i < scriptDone.length; i++) {
            scriptDone[i] = false;
        }
        for (int i = 0; i < sprites.length; i++) {
            sprites[i] = null;
        }
        for (int i = 0; i < layerAbove.length; i++) {
            layerAbove[i] = null;
            layerBelow[i] = null;
            layerMid[i] = null;
        }
        for (int i = 0; i < drawList.length; i++) {
            drawList[i] = null;
        }
        // Each start slot is spawned with a negative type, so its pool type comes from byte 0 of
        // its spriteData record.
        for (int i = 0; i < initEvents.length; i++) {
            spawnSprite(-1, initEvents[i]);
        }
        setFocus(sprites[0]);
        this.stage.loadEverything();
        // A teleport requested before the reset, for example by enterLevel, places the player
        // before the camera is computed from it.
        applyTeleport();
        GameCanvas camera = this.stage.getEngine();
        camera.resetCamera(sprites[0], getScreenWidth(), getScreenHeight());
        int camX = camera.cameraX >> 10;
        int camY = camera.cameraY >> 10;
        this.renderer.setScroll(camX, camY);
        // Row-major cell under the camera. For example, with 240 by 270 cells on a 960-pixel-wide
        // map, camera pixel (500, 300) gives row 300/270 = 1 times 4 columns plus column 500/240 =
        // 2, which is cell 6.
        int tileIndex = camY / this.tileHeight
                * (this.renderer.getMapPixelWidth() / this.tileWidth) + camX
                / this.tileWidth;
        // The sprites of the start cell are spawned here. updateTiles compares later cells against
        // this list.
        for (int i3 = 0; tileExitEvents[tileIndex] != null
                && i3 < tileExitEvents[tileIndex].length; i3++) {
            spawnSprite(-1, tileExitEvents[tileIndex][i3]);
        }
        if (script != null) {
            script.prepare();
        }
        // currentTile must match the cell whose sprites were just spawned, or the next updateTiles
        // would compare against the wrong list.
        this.currentTile = tileIndex;
        resetTimer();
        this.dirty = false;
        resetCombo();
        checkEndLevel();
    }

    /**
     * Runs after every camera move. When the camera enters a new cell, it walks the old and new
     * sorted slot lists together. Slots only in the old list get updateState, and slots only in
     * the new list are queued and spawned.
     */
    public final void updateTiles() {
        GameCanvas camera = this.stage.getEngine();
        int camX = camera.cameraX >> 10;
        int camY = camera.cameraY >> 10;
        this.renderer.setScroll(camX, camY);
        int newTile = camY / this.tileHeight
                * (this.renderer.getMapPixelWidth() / this.tileWidth) + camX
                / this.tileWidth;
        // Staying in the same cell costs nothing beyond the scroll update.
        if (newTile == this.currentTile) {
            return;
        }
        int toDespawn = 0;
        int toSpawn = 0;
        int queued = 0;
        // 两个列表均已排序，逐个比较找出离开和新进入的事件
        while (tileExitEvents[this.currentTile] != null
                && tileExitEvents[newTile] != null
                && toDespawn < tileExitEvents[this.currentTile].length
                && toSpawn < tileExitEvents[newTile].length) {
            // Example: old {2,5,7} and new {5,8}. 2 < 5 calls updateState on sprite 2; 5 = 5
            // advances both lists; 7 < 8 calls updateState on sprite 7; then the tail loop queues
            // 8.
            byte oldEvt = tileExitEvents[this.currentTile][toDespawn];
            byte newEvt = tileExitEvents[newTile][toSpawn];
            if (oldEvt < newEvt) {
                if (sprites[oldEvt] != null) {
                    sprites[oldEvt].updateState();
                }
                toDespawn++;
            } else if (oldEvt > newEvt) {
                removeQueue[queued++] = tileExitEvents[newTile][toSpawn++];
            } else {
                toDespawn++;
                toSpawn++;
            }
        }
        // Old ids left over after the new list ran out, or all old ids when the new cell has no
        // list.
        while (tileExitEvents[this.currentTile] != null
                && toDespawn < tileExitEvents[this.currentTile].length) {
            if (sprites[tileExitEvents[this.currentTile][toDespawn]] != null) {
                sprites[tileExitEvents[this.currentTile][toDespawn]]
                        .updateState();
            }
            toDespawn++;
        }
        // New ids left over, or all of them when the old cell has no list. Slot 0 is never queued
        // here.
        while (tileExitEvents[newTile] != null
                && toSpawn < tileExitEvents[newTile].length) {
            if (tileExitEvents[newTile][toSpawn] != 0) {
                removeQueue[queued++] = tileExitEvents[newTile][toSpawn];
            }
            toSpawn++;
        }
        // Spawning happens after both lists are walked, so the comparison reads a stable sprites
        // array.
        for (int i3 = 0; i3 < queued; i3++) {
            spawnSprite(-1, removeQueue[i3]);
        }
        this.currentTile = newTile;
    }

    /**
     * The trigger rectangle is four two-byte values at offsets 14, 16, 18 and 20. While the focus
     * overlaps it, runEvent is called on every tick until the event marks itself done. Once the
     * focus is outside, a done event goes to finishEvent.
     */
    private final void refreshEvent(byte event) {
        int x1 = ResourceReader.bytesToInt(scriptData[event], 14, 2);
        int y1 = ResourceReader.bytesToInt(scriptData[event], 16, 2);
        int x2 = ResourceReader.bytesToInt(scriptData[event], 18, 2);
        int y2 = ResourceReader.bytesToInt(scriptData[event], 20, 2);
        Actor focus = this.getFocus();
        if (focus.overlapsRect(x1, y1, x2, y2)) {
            if (!scriptDone[event]) {
                runEvent(event);
            }
        } else if (scriptDone[event]) {
            finishEvent(event);
        }
    }

    /**
     * type is a pool type and slot is a sprite slot. A negative type means the type is
     * read from that slot's data. A negative slot means the first free dynamic slot is used. If
     * both are negative, or the pool is missing or fully in the scene, it returns null.
     */
    public final Actor spawnSprite(int type, int slot) {
        if (type < 0 && slot < 0) {
            return null;
        }

        Actor actor = null;
        if (type < 0) {
            type = spriteData[slot][0];
        }
        if (spritePool[type] == null) {
            return null;
        }
        int i = 0;

        // The first actor of that type not in the scene is taken. If every actor is in use, the
        // index ends equal to the length and null is returned.
        for (i = 0; i < spritePool[type].length; i++) {
            actor = spritePool[type][i];
            if (!actor.inScene)
                break;
        }

        if (i < spritePool[type].length) {
            if (slot < 0) {
                // Dynamic requests scan only the slots above the fixed ones. If all 20 are taken,
                // the request fails and returns null.
                for (int j = spriteSlotCount; j < sprites.length; j++) {
                    if (sprites[j] == null) {

                        sprites[j] = actor.bind(this, j);
                        sprites[j].reset();
                        return actor;
                    }
                }
                return null;
            }
            // A released fixed slot stays empty until resetLevel. Otherwise the actor is bound to
            // the slot and set up from that slot's record.
            if (!spriteReleased[slot]) {

                sprites[slot] = actor.bind(this, slot);
                sprites[slot].initFromData(spriteData[slot]);
                return actor;
            }
        }
        return null;
    }

    /**
     * Appends after the entries from updateSprites. The array holds spriteSlotCount plus 20
     * entries, and the next updateSprites rebuilds it from scratch.
     */
    public final void addToDraw(Actor actor) {
        drawList[(drawCount++)] = actor;
    }

    /**
     * A sprite still in the array but already out of the scene counts as absent.
     */
    public final Actor getSprite(int slot) {
        return (sprites[slot] != null) && (sprites[slot].inScene)
                ? sprites[slot] : null;
    }

    /**
     * The slot may be filled again by a later spawnSprite call.
     */
    public final void removeSprite(int slot) {
        if (sprites[slot] == null) {
            return;
        }

        sprites[slot].inScene = false;
        sprites[slot] = null;
    }

    /**
     * Unlike removeSprite, this also marks the slot as released, unless the actor reports
     * isSlotAboveLimit. A released slot is not refilled when its cell returns.
     */
    public final void releaseSprite(int slot) {
        if (sprites[slot] == null) {
            return;
        }
        sprites[slot].inScene = false;
        if (!sprites[slot].isSlotAboveLimit()) {
            spriteReleased[slot] = true;
        }
        sprites[slot] = null;
    }

    /**
     * Called when the focus leaves a done event's rectangle. Only types 3 and 11 re-arm; every
     * other type stays done until resetLevel.
     */
    public final void finishEvent(int event) {
        switch (ResourceReader.bytesToInt(scriptData[event], 0, 1)) {
            // Type 3 passes byte 23 plus 100 to removeActorError and re-arms the event.
            case 3:
                this.resources.removeActorError(ResourceReader.bytesToInt(
                        scriptData[event], 23, 1) + 100, 0);
                scriptDone[event] = false;
                return;
            // Type 11 re-arms only if the stage holds no item for it and it was not recorded as
            // recent. It also drops the prompt effect if this event started it.
            case 11:
                if (!this.stage.hasItemInSlots(event)) {
                    if (!isRecent(event)) {
                        scriptDone[event] = false;
                    }
                    if (effectSource == event) {
                        clearEffect();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Dispatches on the type byte. Types that do not mark themselves done run again on each tick
     * while the focus overlaps, which is how types 8 and 10 poll for the key press.
     */
    public final void runEvent(int event) {
        switch (ResourceReader.bytesToInt(scriptData[event], 0, 1)) {
            // The spawn wave starts only if the stage has no trigger flag for this event in this
            // level.
            case 1:
                GameMain.spawnFlag = 0;
                if (!this.stage.checkTriggerFlag(event, GameMain.levelIndex, -1)) {
                    applyEventFlags(event);
                    return;
                }
                break;
            case 5:
                scriptDone[event] = true;
                return;
            // Locks the camera where it is. If byte 22 names a live slot, that sprite's
            // onTriggered runs.
            case 6: {
                scriptDone[event] = true;
                GameCanvas engine = this.stage.getEngine();
                engine.setFocus(engine.cameraX, engine.cameraY);
                byte targetId;
                CharacterBase targetActor;
                if ((targetId = scriptData[event][22]) != -1
                        && (targetActor = (CharacterBase) getSprite(targetId)) != null) {
                    targetActor.onTriggered();
                    return;
                }
                break;
            }
            case 7:
                enterLevel(event);
                return;
            // A door that needs key state 4 and a player able to use items. If the requirement in
            // bytes 26 and 27 fails, the key is consumed and nothing else happens.
            case 8: {
                int key = this.getViewport().getKeyState();
                if (getPlayer().canUseItem() && key == 4) {
                    if (checkRequirement(event, 26, 27)) {
                        this.getViewport().clearKey();
                        this.getViewport().clearKeys();
                        return;
                    }
                    // Each coordinate is the sum of two unsigned bytes, so values reach 510 units.
                    // For example, bytes 200 and 100 give 300, which requestTeleport turns into
                    // fixed point.
                    instance.requestTeleport((scriptData[event][22] & 0xFF)
                                    + (scriptData[event][23] & 0xFF),
                            (scriptData[event][24] & 0xFF)
                                    + (scriptData[event][25] & 0xFF), 0);
                    // Starts the iris-close sequence. The iris centers on the player's screen
                    // position.
                    state = 15;
                    this.getViewport().clearKey();
                    this.getViewport().clearKeys();
                    ScreenEffects.setIrisCenter(180, getPlayer().posX
                                    - this.getViewport().cameraX,
                            getPlayer().posY - this.getViewport().cameraY);
                    return;
                }
                break;
            }
            // Byte 22 is the direction. The coordinates are sums of two unsigned bytes, like the
            // teleport target.
            case 9:
                setMoveIntent(scriptData[event][22],
                        (scriptData[event][23] & 0xFF) + (scriptData[event][24] & 0xFF),
                        (scriptData[event][25] & 0xFF) + (scriptData[event][26] & 0xFF));
                return;
            // Same key check as type 8, but the player goes to another level instead of
            // teleporting within this one.
            case 10:
                if ((this.getViewport().getKeyState() == 4) && (getPlayer().canUseItem())) {
                    this.enterLevel(event);
                    this.getViewport().clearKey();
                    this.getViewport().clearKeys();
                    return;
                }
                break;
            // Marks itself done. Without a matching stage item it shows a prompt or starts a
            // script through handleEventB.
            case 11:
                scriptDone[event] = true;
                if (!this.stage.hasItemInSlots(event)) {
                    handleEventB(event);
                    return;
                }
                break;
            case 12:
                if (!this.stage.hasItemInSlots(event)) {
                    beginTransition(event);
                }
                break;
            // Skipped when byte 29 is set and save slot 0 does not equal byte 29 minus 1, or when
            // the stage trigger flag is set. Otherwise the rectangle, spawn argument and range are
            // read from the record.
            case 13: {
                scriptDone[event] = true;
                if (scriptData[event][29] != 0
                        && this.stage.saveData.getSlotItem(0) != scriptData[event][29] - 1
                        || this.stage.checkTriggerFlag(event, GameMain.levelIndex, -1)) {
                    break;
                }
                this.viewport = this.stage.getEngine();
                this.rectX = scriptData[event][22];
                this.rectY = scriptData[event][23];
                this.rectW = scriptData[event][24];
                this.rectH = scriptData[event][25];
                byte spawnArg = scriptData[event][26];
                // A positive byte 27 records this event in the first free cooldown entry.
                if (scriptData[event][27] > 0) {
                    for (int l2 = 0; l2 < this.stage.cooldowns.length; l2++) {
                        if (this.stage.cooldowns[l2] == 0) {
                            this.stage.cooldowns[l2] = event;
                            break;
                        }
                    }
                }
                byte spawnFlag = scriptData[event][28];
                this.rangeMin = ResourceReader.bytesToInt(scriptData[event], 14, 2);
                this.rangeMax = ResourceReader.bytesToInt(scriptData[event], 18, 2);
                // spawnCount keeps this to one companion of type 80 per level load; nothing in
                // this file resets it.
                if (this.spawnCount == 0) {
                    Hero hero = (Hero) instance.spawnSprite(80, -1);
                    if (hero != null) {
                        instance.addToDraw(hero);
                        // 122880 is 120 pixels in 10-bit fixed point. If the player's left box
                        // edge lies inside the range from rangeMin to rangeMax, the companion
                        // stands 120 pixels to the left, flipped; otherwise it stands 120 pixels
                        // to the right.
                        if (((this.getPlayer().posX >> 10) + this.getPlayer().boxLeft >= this.rangeMin)
                                && ((this.getPlayer().posX >> 10) + this.getPlayer().boxLeft <= this.rangeMax)) {
                            hero.posX = (this.getPlayer().posX - 122880);
                            hero.flipped = true;
                        } else {
                            hero.posX = (this.getPlayer().posX + 122880);
                            hero.flipped = false;
                        }
                        hero.velX = 0;
                        hero.posY = this.getPlayer().posY;
                        hero.setFrame(28);
                        hero.accelY = 0;
                        hero.fallState = 0;
                        this.spawnCount = 1;
                    }
                    // A positive byte 29 arms checkClearLevel, which waits until save slot 0
                    // equals that value.
                    if (scriptData[event][29] > 0) {
                        this.clearLevel = scriptData[event][29];
                        this.pendingClear = true;
                    }
                    if (hero != null) {
                        hero.setSpawn(this.rectX, this.rectY, this.rectW,
                                this.rectH, spawnArg, level, spawnFlag);
                    }
                    return;
                }
                break;
            }
            // Records the event in a free cooldown entry and copies bytes 23 and 24 into the stage
            // trigger arguments. It sets spawnFlag, then starts the script indexed by byte 22.
            case 14:
                scriptDone[event] = true;
                if (!this.stage.checkTriggerFlag(event, GameMain.levelIndex, -1)) {
                    byte scriptIndex = scriptData[event][22];
                    for (int i1 = 0; i1 < this.stage.cooldowns.length; i1++) {
                        if ((this.stage.cooldowns[i1] == 0)
                                && (this.stage.cooldowns[i1] != event)) {
                            this.stage.cooldowns[i1] = event;
                            break;
                        }
                    }
                    this.stage.triggerArgA = scriptData[event][23];
                    this.stage.triggerArgB = scriptData[event][24];
                    // Writes each positive argument into a free pauseImages entry. Argument A goes
                    // into entry i1 and argument B into entry i1 + 1, and the loop stops early
                    // when B is 0.
                    for (int i1 = 0; i1 < this.stage.pauseImages.length - 1; i1++) {
                        if ((this.stage.pauseImages[i1] == 0)
                                && (this.stage.triggerArgA > 0)
                                && (this.stage.pauseImages[i1] != this.stage.triggerArgA)) {
                            this.stage.pauseImages[i1] = this.stage.triggerArgA;
                            if (this.stage.triggerArgB == 0) {
                                break;
                            }
                        }
                        if ((this.stage.pauseImages[(i1 + 1)] == 0)
                                && (this.stage.triggerArgB > 0)
                                && (this.stage.pauseImages[i1] != this.stage.triggerArgB)) {
                            this.stage.pauseImages[(i1 + 1)] = this.stage.triggerArgB;
                            break;
                        }
                    }
                    GameMain.spawnFlag = 1;
                    instance.startScript((int) scriptIndex);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Stops the player and shows a prompt whose timer is -1. updateEffect then returns the state
     * to 0 as soon as the prompt key is pressed, so state 22 holds until then.
     */
    private void beginTransition(int event) {
        byte x = scriptData[event][22];
        byte y = scriptData[event][23];
        byte target = scriptData[event][24];
        getPlayer().cancelOrRest();
        scriptDone[event] = true;
        this.getPlayer().velX = 0;
        scriptDone[event] = true;
        setEffect(x, y, target, -1, event);
        state = 22;
    }

    /**
     * Byte 25 picks the branch. -1 shows a key prompt with the timer from byte 24; any other value
     * is a script index that starts at once.
     */
    private void handleEventB(int event) {
        byte x = scriptData[event][22];
        byte y = scriptData[event][23];
        byte timer = scriptData[event][24];
        byte scriptIndex = scriptData[event][25];
        byte target = scriptData[event][26];
        if (scriptIndex == -1) {
            setEffect(x, y, target, timer, event);
            return;
        }
        // recentTriggers grows as needed. isRecent scans all of them, so ids stay marked until
        // clearRecent.
        addRecent(event);
        this.startScript((int) scriptIndex);
    }

    /**
     * Duplicates are ignored, so each id is stored once.
     */
    private void addRecent(int id) {
        if (isRecent(id)) {
            return;
        }
        // When full, a doubled array is made, holding the old ids with -1 in the new entries. The
        // ninth id grows the array from 8 to 16.
        if (recentCount >= recentTriggers.length) {
            int[] grown = new int[recentTriggers.length * 2];
            for (int i = 0; i < grown.length; i++) {
                grown[i] = i < recentTriggers.length ? recentTriggers[i] : -1;
            }
            recentTriggers = grown;
        }
        recentTriggers[recentCount++] = id;
    }

    private void clearRecent() {
        for (int i = 0; i < recentTriggers.length; i++) {
            recentTriggers[i] = -1;
        }
        this.recentCount = 0;
    }

    /**
     * A request for the same target while a prompt is active is ignored, so repeated ticks in the
     * rectangle do not restart it. x is masked to 0..255 and y keeps its sign; both are multiplied
     * by 16 into pixels, so x byte -56 gives 200 * 16 = 3200.
     */
    private void setEffect(int x, int y, int effectTarget, int effectTimer, int effectSource) {
        if (effectActive && this.effectTarget == effectTarget) {
            return;
        }
        effectActive = true;
        effectTriggered = false;
        effectX = (x & 0xff) << 4;
        effectY = y << 4;
        this.effectTarget = effectTarget;
        this.effectTimer = effectTimer;
        effectFrame = 0;
        this.effectSource = effectSource;
    }

    private void clearEffect() {
        this.effectActive = false;
    }

    /**
     * Draws frame effectFrame of sprite set 16 at the given map pixel, relative to the camera. The
     * target picks the image within the set.
     */
    private void drawFrameEffect(Graphics graphics, boolean effectActive2, int x,
                                 int y, int effect) {
        if (!effectActive2) {
            return;
        }
        GameCanvas engine = this.stage.getEngine();
        int cameraX = engine.cameraX >> 10;
        int cameraY = engine.cameraY >> 10;
        SpriteData spriteData = SpriteData.getSprite(16);
        spriteData.drawSprite(graphics, x - cameraX, y - cameraY,
                effect, this.effectFrame, 0);
        // The frame wraps at the length of sequence 0, so the animation loops.
        this.effectFrame = (this.effectFrame + 1)
                % SpriteData.getSprite(16).getSequenceLength(0);
    }

    /**
     * Before the key is pressed, the prompt waits for matchTrigger on its target. Afterwards the
     * timer counts down once per tick and the prompt clears when the timer goes below 0.
     */
    private void updateEffect() {
        if (!effectActive) {
            return;
        }
        if (!effectTriggered) {
            if (matchTrigger(effectTarget)) {
                startEffect();
            }
            // A negative timer, as beginTransition sets, clears the prompt in the same tick the
            // key is pressed and returns the state to 0.
            if (effectTriggered && this.effectTimer < 0) {
                clearEffect();
                state = 0;
                return;
            }
        } else if (this.effectTimer-- < 0) {
            clearEffect();
        }
    }

    /**
     * Indexes 0 to 11 each match one exact key-state value; any other index never matches. Because
     * equality is tested, a combined key state matches none of them.
     */
    private boolean matchTrigger(int event) {
        int i = stage.getEngine().getKeyState();
        boolean j = false;
        switch (event) {
            case 0:
                if (i == 128) {
                    j = true;
                }
                break;
            case 1:
                if (i == 256) {
                    j = true;
                }
                break;
            case 2:
                if (i == 4) {
                    j = true;
                }
                break;
            case 3:
                if (i == 1024) {
                    j = true;
                }
                break;
            case 4:
                if (i == 1) {
                    j = true;
                }
                break;
            case 5:
                if (i == 16) {
                    j = true;
                }
                break;
            case 6:
                if (i == 2) {
                    j = true;
                }
                break;
            case 7:
                if (i == 8192) {
                    j = true;
                }
                break;
            case 8:
                if (i == 8) {
                    j = true;
                }
                break;
            case 9:
                if (i == 32768) {
                    j = true;
                }
                break;
            case 10:
                if (i == 32) {
                    j = true;
                }
                break;
            case 11:
                if (i == 64) {
                    j = true;
                }
                break;
            default:
                break;
        }
        return j;
    }

    /**
     * Passes the collected cooldown and pause-image ids to the stage for modes 0 and 1, then
     * zeroes both arrays so the next level starts empty.
     */
    public final void flushSpawns() {
        this.stage.applyTriggerEffects(this.stage.cooldowns, GameMain.levelIndex,
                this.stage.pauseImages, 0);
        this.stage.applyTriggerEffects(this.stage.cooldowns, GameMain.levelIndex,
                this.stage.pauseImages, 1);
        for (int i = 0; i < this.stage.cooldowns.length; i++) {
            this.stage.cooldowns[i] = 0;
        }
        for (int i = 0; i < this.stage.pauseImages.length; i++) {
            this.stage.pauseImages[i] = 0;
        }
    }

    /**
     * Pressing the prompt key gives the stage the item for the source event and marks that event
     * as recent, so finishEvent will not re-arm it.
     */
    private void startEffect() {
        effectTriggered = true;
        this.stage.setItemSlot(effectSource);
        addRecent(effectSource);
    }

    /**
     * Scans every entry, not only the first recentCount.
     */
    private boolean isRecent(int trigger) {
        for (int i = 0; i < recentTriggers.length; i++) {
            if (recentTriggers[i] == trigger) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses requirement columns 27 and 28. If they block, nothing changes. Otherwise pending spawns
     * are flushed, byte 22 becomes the level index and the stage opens level select.
     */
    public final void enterLevel(int event) {
        if (this.checkRequirement(event, 27, 28)) {
            return;
        }
        this.flushSpawns();
        GameMain.levelIndex = scriptData[event][22];
        this.getStage().openLevelSelect();
        // The target uses two-byte sums like type 8. Byte 29 is the teleport mode that
        // applyTeleport uses to set the facing.
        instance.requestTeleport((scriptData[event][23] & 0xFF)
                        + (scriptData[event][24] & 0xFF),
                (scriptData[event][25] & 0xFF)
                        + (scriptData[event][26] & 0xFF),
                scriptData[event][29]);
    }

    /**
     * Returns true when the player is blocked. The byte at taskColumn is the required task id, and
     * the byte at levelColumn is a level that must not exceed getLevel() + 1. For example, a
     * requirement of 10 at level 8 gives 9 < 10, so the player is blocked. A message is shown only
     * when no message timer is running.
     */
    public final boolean checkRequirement(int event, int levelColumn,
                                          int taskColumn) {
        byte i = scriptData[event][levelColumn];
        byte j = scriptData[event][taskColumn];
        // The buffer is reused, so it is emptied first.
        this.msgBuffer.delete(0, this.msgBuffer.length());
        if (this.stage.saveData.getSlotItem(0) < j) {

            // Events run each tick while overlapped, so checking the message timer keeps the same
            // message from being posted again every tick.
            if (GameMain.messageTimer <= 0) {
                this.stage.showMessage(
                        this.msgBuffer.append("好像还有些事没做完呢！").toString(), 0);
            }
            return true;
        }
        if (ComboFighter.getLevel() + 1 < i) {

            if (GameMain.messageTimer <= 0) {
                this.msgBuffer.append(i).append("级以下不得放行。");
                this.stage.showMessage(this.msgBuffer.toString(), 0);
            }
            return true;
        }
        return false;
    }

    /**
     * Calling this again during the sequence does not move the iris center.
     */
    public final void startCutscene() {
        if (state == 19) {
            return;
        }
        state = 19;

        ScreenEffects.setIrisCenter(180, getPlayer().posX - getViewport().cameraX,
                getPlayer().posY - getViewport().cameraY);
    }

    /**
     * The coordinates come in 16-pixel units and are stored in pixels.
     */
    private void setMoveIntent(int dir, int x, int y) {
        this.pendingMove = true;
        this.moveDir = dir;
        this.moveX = (x << 4);
        this.moveY = (y << 4);
    }

    /**
     * Only effective between an event setting the intent and the start of the next tick, when
     * clearMove drops it.
     */
    public final void applyMove() {
        if (!this.pendingMove) {
            return;
        }

        getViewport().clampCamera(this.moveDir, this.moveX, this.moveY);
    }

    private void clearMove() {
        this.pendingMove = false;
    }

    /**
     * One-shot: the focus sprite jumps to the stored target and the request is cleared.
     */
    public final void applyTeleport() {
        if (!teleportPending) {
            return;
        }
        this.focusSprite.posX = teleportX;
        this.focusSprite.posY = teleportY;
        // Mode 0 re-applies the current frame and mode 1 re-applies it with the sign bit set.
        // Other modes leave the frame alone.
        if (teleportMode == 0) {
            this.focusSprite.setFrame(this.focusSprite.frameIndex);
        } else if (teleportMode == 1) {
            this.focusSprite.setFrame(this.focusSprite.frameIndex | 0x80000000);
        }
        teleportPending = false;
    }

    /**
     * Arguments are in 16-pixel units. The shift by 14 is 4 bits for the ×16 plus 10 bits for
     * fixed point. For example, 300 gives 300<<14 = 4915200, which is 4800 px.
     */
    // Set while a level-end actor holds the scene (written from PlayerSprite's calls).
    public boolean inputLocked;

    /**
     * Clears the focus only if it is this actor.
     */
    public final void detachActor(Actor actor) {
        focusSprite = focusSprite == actor ? null : focusSprite;
    }

    public final void applyKey(int levelIndex) {
        GameMain.levelIndex = levelIndex;
    }

    /**
     * Stored in static fields, so the request outlives this call. It is applied by the next
     * resetView or resetLevel.
     */
    public final void requestTeleport(int tileX, int tileY,
                                      int mode) {
        teleportX = (tileX << 14);
        teleportY = (tileY << 14);
        teleportMode = mode;
        teleportPending = true;
    }

    /**
     * Selection sort over the first count entries, in place and not stable. For example, kinds
     * (1,y=50), (0,y=90), (1,y=20) sort to (0,90), (1,20), (1,50).
     */
    private final void sortByPriority(Actor[] actors, int count) {
        for (int i = 0; i < count - 1; i++) {
            int j = i;
            for (int k = i + 1; k < count; k++) {
                if (isBefore(actors[k], actors[j])) {
                    j = k;
                }
            }
            if (i != j) {
                Actor a = actors[i];
                actors[i] = actors[j];
                actors[j] = a;
            }
        }
    }

    /**
     * Null entries never come first, so the sort does not move them ahead of real actors.
     */
    private boolean isBefore(Actor first, Actor second) {
        if ((first == null) || (second == null))
            return false;
        if (first.actionKind < second.actionKind) {
            return true;
        }
        if (first.actionKind > second.actionKind) {
            return false;
        }
        if (first.posY < second.posY) {
            return true;
        }
        return false;
    }

    /**
     * Releases the level. Renderer, spawning and script runtime are shut down before the static
     * tables are nulled.
     */
    public final void dispose() {
        this.renderer.release();
        this.renderer = null;
        endSpawn();
        this.resources.clear();
        this.resources = null;
        for (int i = 0; i < sprites.length; i++) {
            sprites[i] = null;
        }
        sprites = null;
        for (int i = 0; i < drawList.length; i++) {
            drawList[i] = null;
        }
        drawList = null;
        for (int i = 0; i < layerAbove.length; i++) {
            layerAbove[i] = null;
        }
        layerAbove = null;
        for (int i = 0; i < layerBelow.length; i++) {
            layerBelow[i] = null;
        }
        layerBelow = null;
        for (int i = 0; i < layerMid.length; i++) {
            layerMid[i] = null;
        }
        layerMid = null;
        for (int i = 0; i < spritePool.length; i++) {
            // The pool for type 0 is kept, so ensureSpritePool does not rebuild it on the next
            // load and its actors are reused.
            if ((i != 0) && (spritePool[i] != null)) {
                for (int j = 0; j < spritePool[i].length; j++) {
                    spritePool[i][j] = null;
                }
                spritePool[i] = null;
            }
        }
        for (int i = 0; i < tileEnterEvents.length; i++) {
            tileEnterEvents[i] = null;
        }
        tileEnterEvents = null;
        for (int i = 0; i < tileExitEvents.length; i++) {
            tileExitEvents[i] = null;
        }
        tileExitEvents = null;
        for (int i = 0; i < spriteData.length; i++) {
            spriteData[i] = null;
        }
        spriteData = null;
        for (int i = 0; i < scriptData.length; i++) {
            scriptData[i] = null;
        }
        scriptData = null;
        this.focusSprite = null;
        scriptDone = null;
        spriteReleased = null;
        initEvents = null;
        // Sprite images are unloaded only when the level changes, so reloading the same level
        // keeps them.
        if (GameMain.lastLevelIndex != GameMain.levelIndex) {
            SpriteData.markAllUnused();
            SpriteData.releaseUnused();
        }
        GameMain.lastLevelIndex = GameMain.levelIndex;
        System.gc();
    }

    /**
     * Builds a pool once per type. A later request with another size for the same type keeps the
     * first pool.
     */
    private static void ensureSpritePool(int type, int size) {
        if (spritePool[type] != null) {
            return;
        }

        spritePool[type] = new Actor[size];
        for (int i = 0; i < size; i++) {
            spritePool[type][i] = Actor.create(type,
                    SpriteData.getSprite(type));
        }
    }

    /**
     * Loads the image set for the current step and advances the step. Steps without a case load
     * nothing but still advance.
     */
    public static final void loadSpritesForLevel() {
        switch (loadStep) {
            case 2:
                SpriteData.loadSprite(0, 1);
                SpriteData.loadSprite(79, 1);
                break;
            case 3:
                SpriteData.loadSprite(1, 1);
                SpriteData.loadSprite(28, 1);
                SpriteData.loadSprite(33, 1);
                SpriteData.loadSprite(40, 1);
                SpriteData.loadSprite(41, 1);
                break;
            case 4:
                TileSet.load(45, 1);
                SpriteData.loadSprite(32, 1);
                SpriteData.loadSprite(2, 1);
                break;
            case 5:
                SpriteData.loadSprite(3, 1);
                SpriteData.loadSprite(84, 1);
                SpriteData.loadSprite(76, 1);
                SpriteData.loadSprite(77, 1);
                break;
            case 6:
                SpriteData.loadSprite(82, 1);
                SpriteData.loadSprite(80, 1);
                SpriteData.loadSprite(4, 1);
                SpriteData.loadSprite(5, 1);
                break;
            case 7:
                SpriteData.loadSprite(10, 1);
                SpriteData.loadSprite(13, 1);
                SpriteData.loadSprite(9, 1);
                break;
            case 8:
                SpriteData.loadSprite(12, 1);
                SpriteData.loadSprite(11, 1);
                SpriteData.loadSprite(7, 1);
                break;
            case 9:
                SpriteData.loadSprite(14, 1);
                SpriteData.loadSprite(8, 1);
                SpriteData.loadSprite(6, 1);
                SpriteData.loadSprite(23, 1);
                break;
            case 11:
                SpriteData.loadSprite(16, 1);
                break;
            default:
                break;
        }
        ++loadStep;
    }

    private void resetTimer() {
        this.cameraOffset = 0;
    }

    /**
     * The previous instance is dropped. The map renderer gets a 240 by 270 viewport.
     */
    private static void init(GameMain game, int level) throws Exception {
        instance = null;
        loadStream = null;
        instance = new GameWorld();
        instance.renderer = new TileMap(240, 270, level);
        instance.stage = game;
        instance.resources = ScriptRuntime.obtain(instance);
    }

    /**
     * Reads a flags byte; when it is 2, one byte is skipped and the next is the layer id. Then one
     * byte is skipped and the map id is read.
     */
    private static void loadHeader() throws Exception {
        byte layerId = 0;
        loadFlags = loadStream.read();
        if (loadFlags == 2) {
            ResourceReader.readByte(loadStream);
            layerId = ResourceReader.readByte(loadStream);
        }
        ResourceReader.readByte(loadStream);
        byte mapId = ResourceReader.readByte(loadStream);
        instance.renderer.loadLevel(mapId, layerId, loadFlags,
                instance.stage.backgroundImage);
    }

    /**
     * Reads the record count and its pairs of type and pool size, then the event records, then the
     * fixed sprite slot records. Each record is a length byte followed by that many bytes plus a
     * fixed header.
     */
    private static void loadSpriteData() throws Exception {
        refCount = loadStream.read();
        for (int i = 0; i < refCount; i++) {
            scriptRefs[i][0] = ResourceReader.readByte(loadStream);
            scriptRefs[i][1] = ResourceReader.readByte(loadStream);
            if (scriptRefs[i][1] < 0) {
                scriptRefs[i][1] += 256;
            }
        }
        // Each record is read to the full length of its array, so its header bytes exist.
        byte eventCount = ResourceReader.readByte(loadStream);
        scriptData = new byte[eventCount][];
        scriptDone = new boolean[eventCount];
        for (int i = 0; i < eventCount; i++) {
            int j = ResourceReader.readByte(loadStream);
            j += 22;
            scriptData[i] = new byte[j];
            loadStream.read(scriptData[i]);
        }
        // Five arrays get 20 extra entries for dynamic sprites. spriteData and spriteReleased
        // cover only the fixed slots.
        spriteSlotCount = loadStream.read();
        sprites = new Actor[spriteSlotCount + 20];
        drawList = new Actor[spriteSlotCount + 20];
        layerAbove = new Actor[spriteSlotCount + 20];
        layerBelow = new Actor[spriteSlotCount + 20];
        layerMid = new Actor[spriteSlotCount + 20];
        spriteData = new byte[spriteSlotCount][];
        spriteReleased = new boolean[spriteSlotCount];
        for (int i = 0; i < spriteSlotCount; i++) {
            int j = ResourceReader.readByte(loadStream);
            j += 7;
            spriteData[i] = new byte[j];
            loadStream.read(spriteData[i]);
        }
    }

    /**
     * One list per map cell. For example, a 960 by 540 map with 240 by 270 cells has 4 columns and
     * 2 rows, which is 8 cells. A cell with count 0 keeps a null entry.
     */
    private static void loadTileData() throws Exception {
        instance.tileCount = instance.renderer.getMapPixelHeight() / instance.tileHeight * (instance.renderer
                .getMapPixelWidth() / instance.tileWidth);

        tileEnterEvents = new byte[instance.tileCount][];
        for (int i = 0; i < instance.tileCount; i++) {
            byte count;
            if ((count = ResourceReader.readByte(loadStream)) > 0) {
                tileEnterEvents[i] = new byte[count];
                loadStream.read(tileEnterEvents[i]);
            }
        }
        globalEventCount = ResourceReader.readByte(loadStream);
        initEvents = new byte[globalEventCount];
        loadStream.read(initEvents);
        tileExitEvents = new byte[instance.tileCount][];
        for (int i = 0; i < instance.tileCount; i++) {
            int k;
            if ((k = loadStream.read()) > 0) {
                tileExitEvents[i] = new byte[k];
                loadStream.read(tileExitEvents[i]);
            }
        }
    }

    /**
     * Called once per frame. Each call does one step and returns null until step 13, which closes
     * the stream and returns the finished world. loadStep should be 2 before the first call.
     */
    public static final GameWorld loadWorld(GameMain game, int level) {
        try {
            switch (loadStep) {
                case 2:
                    init(game, level);
                    break;
                case 3:
                    loadStream = ResourceReader.openEntry("/res/s.bin",
                            level);
                    instance.tileWidth = ResourceReader.readShort(loadStream);
                    instance.tileHeight = ResourceReader.readShort(loadStream);
                    break;
                case 4:
                    loadHeader();
                    break;
                case 5:
                    loadSpriteData();
                    break;
                case 6:
                    loadTileData();
                    break;
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                    loadSpriteChunk(0);
                    break;
                case 13:
                    instance.loadScripts();
                    instance.spawning = false;
                    loadStream.close();
                    loadStream = null;
                    loadStep++;
                    instance.flushRenderer();
                    return instance;
                default:
                    break;
            }
            ++loadStep;
            return null;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    private static void loadSpriteChunk(int paramInt) {
        // 每个加载步骤处理 20 个精灵类型
        int i = Math.min(
                (GameWorld.loadStep - 7) * 20, 100);
        // Each step covers 20 reference entries: step 7 covers 0 to 19 and step 11 covers 80 to
        // 99. Step 12 gives an empty range, and entries at or past refCount are skipped.
        int j = Math.min(
                (GameWorld.loadStep - 6) * 20, 100);
        for (int k = i; k < j; k++) {
            if (k < refCount) {
                SpriteData.loadSprite(scriptRefs[k][0], 2);

                ensureSpritePool(scriptRefs[k][0], scriptRefs[k][1]);
            }
        }
    }

    public final GameCanvas getViewport() {
        return this.stage.getEngine();
    }

    public final int getHitCount() {
        return hitCount;
    }

    /**
     * Every hit restarts the idle window at 8 ticks.
     */
    public final void addHit() {
        hitCount++;
        this.comboTimer = 8;
    }

    private void setCombo(int step, int left) {
        this.comboLeft = left;
        this.comboStep = step;
    }

    /**
     * Adds combo points. While comboEnabled is set and the player is acting, each call adds the
     * current skill damage and sets how many later calls repeat it. Attack types 0, 2, 4 and 6
     * give 1 to 4 repeats.
     */
    public final void updateCombo() {
        if (this.comboTimerOn) {
            // With step 5 and 3 left, the next three calls add 5 each. The fourth call turns the
            // repeat off.
            if (this.comboLeft-- > 0) {
                hitCount += this.comboStep;
            } else {
                this.comboTimerOn = false;
            }
        }
        if (this.comboEnabled) {
            if ((getPlayer().action == -1) || (getPlayer().isNoAction()))
                return;
            int i = this.stage.saveData.getSkillDamage(getPlayer().currentMove());
            int j = getPlayer().getAttackType();

            this.comboTimerOn = false;
            if (j != -1) {
                this.comboTimerOn = true;
            }
            switch (j) {
                case 0:
                    setCombo(i, 1);
                    break;
                case 2:
                    setCombo(i, 2);
                    break;
                case 4:
                    setCombo(i, 3);
                    break;
                case 6:
                    setCombo(i, 4);
                    break;
                default:
                    break;
            }
            // The first hit gets a longer window, 8 ticks plus the player's frameStep plus 1.
            if (hitCount == 0) {
                this.comboTimer = (8 + getPlayer().frameStep + 1);
            } else {
                this.comboTimer = 8;
            }
            hitCount += i;
        }
    }

    public final void resetCombo() {
        hitCount = 0;
        this.maxCombo = 0;
        this.comboTimer = 8;
        this.comboEnabled = false;
    }

    /**
     * The timer runs down only while the player has no action (-1). For example, after addHit sets
     * 8, nine idle ticks bring it to -1 and the whole combo resets, including maxCombo.
     */
    public final void updateComboState() {
        updateCombo();
        if (this.maxCombo < hitCount) {
            this.maxCombo = hitCount;
        }
        if (getPlayer().action == -1) {
            this.comboTimer -= 1;
        }
        if (this.comboTimer < 0) {
            resetCombo();
        }
    }

    public final void reduceComboTimer(int ticks) {
        this.comboTimer -= ticks;
    }

    /**
     * Shown from three hits up. While paused, the number is drawn 5 pixels higher with another
     * style argument.
     */
    public final void renderCombo(Graphics graphics) {
        if (hitCount >= 3) {
            getStage().bannerImages.draw(graphics, 187, 10, 34);
            if (!this.paused) {
                ScreenEffects.drawNumber(graphics, getStage().bannerImages, 187, 10,
                        hitCount, false, 0);
                return;
            }
            ScreenEffects.drawNumber(graphics, getStage().bannerImages, 187, 5,
                    hitCount, false, 24);
        }
    }

    /**
     * Only sprite type 76 has a wave; any other type returns false. The clip is reset to the full
     * screen first.
     */
    public final boolean renderWave(Graphics graphics, int x,
                                    int y, boolean flipped, int camX,
                                    int camY, int spriteType) {
        graphics.setClip(0, 0, 240, 320);
        if (spriteType == 76) {
            return drawWave(graphics, x, y, flipped,
                    camX, camY);
        }
        return false;
    }

    /**
     * Animates a column of two quads from the top of the screen down to the sprite. It pulses
     * twice, shrinks past its center, then drops its top edge and frees its arrays.
     */
    private boolean drawWave(Graphics graphics, int x, int y,
                             boolean flipped, int camX, int camY) {
        if (this.waveX != null) {
            if (this.waveState == 5) {
                this.waveState = 0;
                return true;
            }

            DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);

            // The quads are widened by waveGrow before drawing. States 0 to 3 rebuild them at base
            // width afterwards, so the drawn half-width is width plus waveGrow.
            stretchWave(x, flipped, camX);
            directGraphics.fillPolygon(this.waveX, 0, this.waveY, 0,
                    this.waveY.length, 1348597485);
            directGraphics.fillPolygon(this.outerWaveX, 0, this.outerWaveY, 0,
                    this.outerWaveY.length, 1348597485);
            switch (this.waveState) {
                case 0:
                    this.waveGrow += 4;
                    updateWaveGeometry(x, y, flipped,
                            camX, camY);
                    // Grow goes 4, 8, 12, which takes three frames per peak. The second peak makes
                    // waveHits 2, so the next updateWaveGeometry switches state 1 to 2.
                    if (this.waveGrow >= 12) {
                        this.waveState += 1;
                        this.waveHits += 1;
                    }
                    break;
                case 1:
                    this.waveGrow -= 4;
                    updateWaveGeometry(x, y, flipped,
                            camX, camY);
                    if (this.waveGrow <= 0) {
                        this.waveState = 0;
                    }
                    break;
                case 2:
                    this.waveGrow -= 4;
                    updateWaveGeometry(x, y, flipped,
                            camX, camY);
                    if (this.waveGrow <= 0) {
                        this.waveState = 3;
                    }
                    break;
                // Grow keeps falling below zero and narrows the quads, until stretchWave sees the
                // outer left edge cross the center and sets state 4.
                case 3:
                    this.waveGrow -= 4;
                    updateWaveGeometry(x, y, flipped,
                            camX, camY);
                    break;
                // The top edges move down 80 pixels a frame. With the sprite at screen y 200, the
                // top passes it on the third frame and the wave ends.
                case 4:
                    this.waveY[0] += 80;
                    this.waveY[1] += 80;
                    this.outerWaveY[0] += 80;
                    this.outerWaveY[1] += 80;
                    if (this.waveY[0] > this.waveY[2]) {
                        this.waveState = 5;
                        this.waveX = null;
                        this.outerWaveX = null;
                        this.waveY = null;
                        this.outerWaveY = null;
                        this.waveHits = 0;
                        this.waveGrow = 0;
                    }
                    break;
                default:
                    break;
            }
        }
        return false;
    }

    /**
     * Rebuilds both quads at base width from the screen top down to the sprite, centered 3 pixels
     * toward the facing side. camX and camY are in pixels here.
     */
    private void updateWaveGeometry(int x, int y, boolean flipped,
                                    int camX, int camY) {
        int i;
        if (!flipped) {
            i = (x >> 10) - camX + 3;
        } else {
            i = (x >> 10) - camX - 3;
        }
        int j = (y >> 10) - camY;
        this.waveX[0] = (i - this.waveWidth);
        this.waveX[1] = (i + this.waveWidth);
        this.waveX[2] = this.waveX[1];
        this.waveX[3] = this.waveX[0];
        this.waveY[0] = 0;
        this.waveY[1] = 0;
        this.waveY[2] = j;
        this.waveY[3] = j;
        this.outerWaveX[0] = (i - this.waveWidth - this.waveMargin);
        this.outerWaveX[1] = (i + this.waveWidth + this.waveMargin);
        this.outerWaveX[2] = this.outerWaveX[1];
        this.outerWaveX[3] = this.outerWaveX[0];
        this.outerWaveY[0] = 0;
        this.outerWaveY[1] = 0;
        this.outerWaveY[2] = j;
        this.outerWaveY[3] = j;
        // After two pulses, any state other than 3 becomes the final shrink state 2.
        if ((this.waveHits >= 2) && (this.waveState != 3)) {
            this.waveState = 2;
        }
    }

    /**
     * Same layout as updateWaveGeometry, but it reads the camera from the viewport and shifts it
     * out of fixed point. It also allocates the arrays and restarts the animation.
     */
    public final void initWave(int x, int y, boolean flipped,
                               int width, int margin) {
        int i;
        if (!flipped) {
            i = (x >> 10) - (getViewport().cameraX >> 10) + 3;
        } else {
            i = (x >> 10) - (getViewport().cameraX >> 10) - 3;
        }
        int j = (y >> 10) - (getViewport().cameraY >> 10);
        this.waveX = new int[4];
        this.outerWaveX = new int[4];
        this.waveY = new int[4];
        this.outerWaveY = new int[4];
        this.waveWidth = width;
        this.waveMargin = margin;
        this.waveX[0] = (i - width);
        this.waveX[1] = (i + width);
        this.waveX[2] = this.waveX[1];
        this.waveX[3] = this.waveX[0];
        this.waveY[0] = 0;
        this.waveY[1] = 0;
        this.waveY[2] = j;
        this.waveY[3] = j;
        this.outerWaveX[0] = (i - width - margin);
        this.outerWaveX[1] = (i + width + margin);
        this.outerWaveX[2] = this.outerWaveX[1];
        this.outerWaveX[3] = this.outerWaveX[0];
        this.outerWaveY[0] = 0;
        this.outerWaveY[1] = 0;
        this.outerWaveY[2] = j;
        this.outerWaveY[3] = j;
        this.waveState = 0;
        this.waveHits = 0;
        this.waveGrow = 0;
    }

    /**
     * Growth accumulates on the current corners. In state 4 no rebuild happens, so the edges keep
     * moving by waveGrow each frame and are clamped to the center.
     */
    private void stretchWave(int x, boolean flipped, int camX) {
        int i;
        if (!flipped) {
            i = (x >> 10) - camX + 3;
        } else {
            i = (x >> 10) - camX - 3;
        }
        this.waveX[0] -= this.waveGrow;
        this.waveX[1] += this.waveGrow;
        this.waveX[2] += this.waveGrow;
        this.waveX[3] -= this.waveGrow;
        this.outerWaveX[0] -= this.waveGrow;
        this.outerWaveX[1] += this.waveGrow;
        this.outerWaveX[2] += this.waveGrow;
        this.outerWaveX[3] -= this.waveGrow;
        if (this.waveX[0] > i) {
            this.waveX[0] = i;
        }
        if (this.waveX[3] > i) {
            this.waveX[3] = i;
        }
        if (this.waveX[1] < i) {
            this.waveX[1] = i;
        }
        if (this.waveX[2] < i) {
            this.waveX[2] = i;
        }
        // Example with width 10 and margin 6: once grow reaches -20, the outer left edge lands at
        // center plus 4. It is clamped to the center and the wave switches to state 4.
        if (this.outerWaveX[0] > i) {
            this.outerWaveX[0] = i;
            this.waveState = 4;
        }
        if (this.outerWaveX[3] > i) {
            this.outerWaveX[3] = i;
        }
        if (this.outerWaveX[1] < i) {
            this.outerWaveX[1] = i;
        }
        if (this.outerWaveX[2] < i) {
            this.outerWaveX[2] = i;
        }
    }

    /**
     * Experience stops growing from level 49. Unlike addScoreOnly, this also resyncs the world
     * counters.
     */
    public final void addScore(int points) {
        if (ComboFighter.level < 49) {
            ComboFighter.experience += points;
            this.stage.world.syncCounts();
        }
    }

    public final void addScoreOnly(int points) {
        if (ComboFighter.level < 49) {
            ComboFighter.experience += points;
        }
    }

    /**
     * Lists one line per quest requirement column of each occupied save slot. labelRow restarts at
     * 0 every frame so the lines stack from the top.
     */
    public final void renderLabels(Graphics graphics) {
        this.labelRow = 0;
        for (int i = 0; i < this.stage.saveData.getSlotArray().length; i++) {
            if (this.stage.saveData.getSlotItem(i) != -1) {
                drawLabel(graphics, i, GameDataTables.REQ1_CODE_COL, 1);
                drawLabel(graphics, i, GameDataTables.REQ2_CODE_COL, 2);
                drawLabel(graphics, i, GameDataTables.REQ3_CODE_COL, 3);
            }
        }
    }

    /**
     * Draws nothing when the cell is below 1. Otherwise it writes a name plus progress in the form
     * name (done/total) and moves to the next row.
     */
    private void drawLabel(Graphics graphics, int slot, int column,
                           int requirement) {
        if (this.stage.saveData.getRawCell(this.stage.saveData.getSlotItem(slot),
                column) >= 1) {
            this.labelBuffer.delete(0, this.labelBuffer.length());
            graphics.setClip(0, 0, 240, 320);
            int i = this.stage.saveData.getRawCell(this.stage.saveData.getSlotItem(slot),
                    column);
            // 千位为类别，余数为编号
            int j = i / 1000;
            // Example: 2035 gives category 2 and number 35. Categories 2 and 4 look up a monster
            // name and 1, 3 and 5 an equipment name.
            i -= j * 1000;
            if ((j == 2) || (j == 4)) {
                this.labelBuffer.append(getMonsterName(i));
            } else if ((j == 1) || (j == 3) || (j == 5)) {
                this.labelBuffer.append(this.stage.saveData.getEquipName(i));
            }
            int k;
            // Categories up to 2 count rewards. Higher categories take the quest step for both
            // numbers.
            if (j <= 2) {
                k = this.stage.saveData.getRewardCount(slot, requirement);
            } else {
                k = this.stage.saveData.getQuestStep(slot, column);
            }
            graphics.setColor(16711935);
            this.labelBuffer.append(" (").append(k).append("/").append(this.stage.saveData.getQuestStep(slot, column));
            this.labelBuffer.append(")");
            graphics.drawString(this.labelBuffer.toString(), 10, 10 + this.labelRow
                    * GameCanvas.fontHeight, 0);
            this.labelRow++;
        }
    }

    /**
     * Shows a bar whose length is value out of total. total must be nonzero, since renderFade
     * divides by it.
     */
    public final void startFade(int total, int value) {
        this.fadeActive = true;
        this.fadeTotal = total;
        this.fadeValue = value;
        this.fadeStage = 0;
        this.fadeTimer = 0;
    }

    private void resetFade() {
        this.fadeActive = false;
        this.fadeStage = 0;
        this.fadeTimer = 0;
    }

    /**
     * A bar at the top of the screen is shown for 40 frames, then blinks on even frames until the
     * timer reaches 50, then stops.
     */
    public final void renderFade(Graphics graphics) {
        if (!this.fadeActive) {
            return;
        }
        // A value of 0 or less skips the steady phase and starts blinking straight away.
        if ((this.fadeValue <= 0) && (this.fadeStage == 0)) {
            this.fadeValue = 0;
            this.fadeStage = 1;
            this.fadeTimer = 40;
        }
        // Bar length is value out of total on 78 pixels, in 10-bit fixed point. Total 200 and
        // value 50 give 50 << 10 / 200 = 256, 256 * 78 = 19968, and >> 10 is 19 pixels.
        int j = (this.fadeValue << 10) / this.fadeTotal * 78 >> 10;
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(16777215);
        if (this.fadeStage == 0) {
            graphics.fillRect(80, 5, 80, 3);
            graphics.setColor(16711680);
            graphics.fillRect(81, 6, j, 1);
            if (++this.fadeTimer < 40) {
                return;
            }
            this.fadeStage += 1;
        } else if (this.fadeStage == 1) {
            // The timer runs from 41 to 50, so the bar shows on five of these ten frames.
            if (++this.fadeTimer % 2 == 0) {
                graphics.fillRect(80, 5, 80, 3);
                graphics.setColor(16711680);
                graphics.fillRect(81, 6, j, 1);
            }
            if (this.fadeTimer >= 50) {
                resetFade();
            }
        }
    }

    /**
     * Level 17 starts script 0 only on its first entry, and level 14 on every reset.
     */
    private void checkEndLevel() {
        if ((GameMain.firstStage) && (GameMain.levelIndex == 17)) {
            GameMain.firstStage = false;
            this.startScript(0);
            state = 20;
        }
        if (GameMain.levelIndex == 14) {
            this.startScript(0);
            state = 20;
        }
    }

    public final void resetTransition() {
        this.transitionState = 0;
    }

    /**
     * Darkens a little more on each call. Starting at 0, alpha steps by 13 through 247 over 20
     * calls; the 21st call fills black and sets state 2, which also stops map drawing.
     */
    private void renderTransition(Graphics graphics) {
        if (this.transitionState == 0) {
            return;
        }

        graphics.setClip(0, 0, 240, 320);
        if (this.fadeAlpha <= 255) {
            drawFadeOverlay(graphics, this.fadeAlpha);
            this.fadeAlpha += 13;
        } else {
            ScreenEffects.fillColorRect(graphics, 0, 0, 240, 320, 0);
            this.transitionState = 2;
        }
    }

    /**
     * The color is black with alpha in the top byte of the ARGB value.
     */
    public final void drawFadeOverlay(Graphics graphics, int alpha) {
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);

        directGraphics.fillPolygon(this.clipX, 0, this.clipY, 0,
                this.clipY.length, 0 | alpha << 24);
    }

    /**
     * Ignored while another prompt waits. The icon is placed at the player's x, 20 pixels above
     * the player's box top, and the state is forced to 0.
     */
    public final void requestAction(int key) {
        if (this.pendingAction) {
            return;
        }
        this.pendingAction = true;
        this.pendingKey = key;
        this.effectX = (getPlayer().posX >> 10);
        this.effectY = ((getPlayer().posY >> 10) + getPlayer().boxTop - 20);
        this.effectFrame = 0;
        this.actionDone = false;
        state = 0;
    }

    /**
     * Ids 30 to 49 map to table entries out of index order; 32 gives entry 6 and 36 gives entry 2.
     * Ids 42, 43, 46 and any other value give the last entry.
     */
    private String getMonsterName(int paramInt) {
        switch (paramInt) {
            case 30:
                return monsterNames[0];
            case 31:
                return monsterNames[1];
            case 32:
                return monsterNames[6];
            case 33:
                return monsterNames[3];
            case 34:
                return monsterNames[4];
            case 35:
                return monsterNames[5];
            case 36:
                return monsterNames[2];
            case 37:
                return monsterNames[7];
            case 38:
                return monsterNames[8];
            case 39:
                return monsterNames[9];
            case 40:
                return monsterNames[10];
            case 41:
                return monsterNames[11];
            case 44:
                return monsterNames[12];
            case 45:
                return monsterNames[13];
            case 47:
                return monsterNames[14];
            case 48:
                return monsterNames[15];
            case 49:
                return monsterNames[16];
            default:
                return monsterNames[17];
        }
    }

    /**
     * When byte 22 is 0, the event marks itself done and records itself in the first free cooldown
     * entry. Byte 23 picks the camera lock mode, and bytes 24 to 29 set the spawn wave.
     */
    private void applyEventFlags(int fromEvent) {
        if (scriptData[fromEvent][22] == 0) {
            scriptDone[fromEvent] = true;
            for (int i1 = 0; i1 < this.stage.cooldowns.length; i1++) {
                if (this.stage.cooldowns[i1] == 0) {
                    this.stage.cooldowns[i1] = fromEvent;
                    break;
                }
            }
        }
        // Mode 1 fixes the camera on both axes at its current position; any other value uses focus
        // mode 0 at the current x.
        byte focusMode = scriptData[fromEvent][23];
        GameCanvas camera = this.stage.getEngine();
        if (focusMode == 1)
            camera.setFocus(camera.cameraX, camera.cameraY);
        else
            camera.setFocusMode(0, camera.cameraX);

        initSpawn(scriptData[fromEvent][24],
                scriptData[fromEvent][25],
                (scriptData[fromEvent][26] & 0xFF)
                        + (scriptData[fromEvent][27] & 0xFF),
                scriptData[fromEvent][28],
                scriptData[fromEvent][29]);
    }

    /**
     * Sets up a wave of total bullets of one type, each waiting 20 ticks. cap is a y in 16-pixel
     * units, kept in fixed point. The first two bullets start at once from the left and right
     * edges.
     */
    private void initSpawn(int type, int total, int cap,
                           int radius, int offsetY) {
        this.bullets = null;
        this.spawnTimers = null;
        this.bullets = new CharacterBase[total];
        this.spawnTimers = new int[total];
        for (int i5 = 0; i5 < this.spawnTimers.length; i5++) {
            this.spawnTimers[i5] = 20;
        }
        this.spawnedCount = 0;
        this.spawnType = type;
        this.spawnTotal = total;
        this.spawnCap = (cap << 14);
        this.spawnRadius = radius;
        this.spawnOffsetY = offsetY;
        this.spawning = true;

        // These two count toward total, so total must be at least 2.
        this.bullets[(this.spawnedCount++)] = createBullet(-1);
        this.bullets[(this.spawnedCount++)] = createBullet(1);
    }

    /**
     * Each tick while spawning, bullets that report isAttackReady count down. When a count hits
     * zero the bullet is replaced by one or two new ones and removed. Once all bullets exist,
     * ready ones are removed, and the wave ends when none remain.
     */
    private void updateSpawn() {
        if (!this.spawning) {
            return;
        }
        // spawnTotal drops once per removed bullet, so it reaches 0 only after every created
        // bullet has been removed.
        if (this.spawnedCount >= this.bullets.length) {
            for (int i = 0; i < this.bullets.length; i++) {
                if ((this.bullets[i] != null)
                        && (this.bullets[i].isAttackReady())) {
                    this.bullets[i] = null;
                    this.spawnTotal -= 1;
                }
            }
            if (this.spawnTotal == 0) {

                endSpawn();
            }
            return;
        }
        int i = this.spawnedCount;
        // The bound is taken before the loop, so bullets created this tick start counting next
        // tick.
        for (int j = 0; j < i; j++) {
            if ((this.bullets[j] == null)
                    || (!this.bullets[j].isAttackReady()))
                continue;
            this.spawnTimers[j] -= 1;
            if (this.spawnTimers[j] != 0)
                continue;
            if (this.spawnedCount < this.bullets.length) {
                // A coin flip picks one replacement on the parent's side, passed as its hurtValue,
                // or two: one on that side and one on the opposite side while room remains.
                if (ResourceReader.nextBounded(2) == 0) {
                    this.bullets[(this.spawnedCount++)] = createBullet(this.bullets[j].hurtValue);
                } else {
                    this.bullets[(this.spawnedCount++)] = createBullet(this.bullets[j].hurtValue);

                    if (this.spawnedCount < this.bullets.length) {
                        this.bullets[(this.spawnedCount++)] = createBullet(-this.bullets[j].hurtValue);
                    }
                }
            }

            this.bullets[j] = null;
            this.spawnTotal -= 1;
        }
    }

    /**
     * Takes a dynamic slot of the wave's type, sets it up and places it at the wave's fixed
     * height, just off one screen edge.
     */
    private CharacterBase createBullet(int side) {
        CharacterBase bullet = (CharacterBase) spawnSprite(this.spawnType, -1);
        bullet.onHurt(this.spawnRadius, this.spawnOffsetY, side);

        bullet.posY = this.spawnCap;
        bullet.setHoldingAndReleased(true, true);
        // 从屏幕左侧或右侧外生成
        if (side == -1) {
            // The offset is the box width, boxRight minus boxLeft, shifted into fixed point. With
            // width 30, a left bullet starts 30 pixels left of the camera and a right bullet 270
            // pixels right of it.
            bullet.posX = this.getViewport().cameraX - (-bullet.boxLeft + bullet.boxRight << 10);
        } else if (side == 1) {
            bullet.posX = this.getViewport().cameraX + (240 + (-bullet.boxLeft + bullet.boxRight) << 10);
        }
        bullet.setActionWithFlip(bullet.frameIndex, true);
        return bullet;
    }

    /**
     * Releases the camera lock set by the spawning event and stops updateSpawn.
     */
    private void endSpawn() {
        this.getViewport().clearFocus();
        this.spawning = false;
        System.out.println("我解屏幕了");
    }

    /**
     * Once save slot 0 reaches the value from event type 13, the camera lock is released,
     * spawnFlag is cleared and the player stops holding.
     */
    private void checkClearLevel() {
        if (!this.pendingClear) {
            return;
        }
        if ((this.clearLevel != 0)
                && (this.stage.saveData.getSlotItem(0) == this.clearLevel)) {
            this.pendingClear = false;
            GameMain.spawnFlag = 0;
            this.getViewport().clearFocus();
            this.getPlayer().setHolding(false);
        }
    }

    /**
     * Step 0 wraps the text at 220 pixels. Step 1 scrolls it up 2 pixels a frame from y 267,
     * reaching 160 pixels after 80 frames. Step 2 waits 20 more frames and sets nextState to 2.
     */
    public final void renderDialog(Graphics graphics) {
        switch (this.pageStep) {
            case 0:
                graphics.setClip(0, 0, 240, 320);
                this.lines = stage.world.wrapLines(
                        this.text.toString(), graphics.getFont(), 220);
                this.lineWidths = stage.world.getCounts();
                this.pageTimer = 20;
                this.slideY = 0;
                this.pageStep += 1;
                return;
            case 1:
                ScreenEffects.fillColorRect(graphics, 0, 0, 240, 320, 0);
                stage.world.drawTextLines(graphics, this.lines, 10, 267
                        - this.slideY, 230, 320, 0, 0, false, 0, this.lineWidths, 16777215);
                this.slideY += 2;
                if (this.slideY >= 160) {
                    this.pageStep += 1;
                    return;
                }
                break;
            case 2:
                this.pageTimer -= 1;
                if (this.pageTimer == 0) {
                    this.nextState = 2;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Starts the scrolling text page in state 23. nextState becomes 1 now and 2 when the page
     * ends.
     */
    public final void showText(String paramString) {
        this.text = null;
        this.nextState = 1;
        this.text = paramString;
        this.pageStep = 0;
        state = 23;
    }

    /**
     * Points the stage background at the tile image the map renderer currently holds.
     */
    public final void syncLabels() {
        stage.backgroundImage = TileMap.tileImage;
    }
}
