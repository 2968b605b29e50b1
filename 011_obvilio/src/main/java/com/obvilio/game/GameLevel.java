/*
 * Runs the player actor of a level. Each tick, onTick either steers it along a chain of
 * LinkedTrigger nodes (controlMode 2) or counts down its timers and turns the current key code
 * into walking, running, jumping, gliding or item use. Tile contacts arrive as HitLists in
 * handleLeftHit, handleRightHit, handleLanding and handleFloorHits. These clamp the tick's move
 * delta, launch projectiles from struck tiles and can call knockOut. The static phase selects a
 * scripted sequence (death, drop-in, level entry, respawn, goal) that runPhase advances, and a
 * 20-tick fade in tickFade and drawFade restarts the level or repositions the player at its
 * midpoint. Score, lives, coins, time and the held power-up are static, so every instance shares
 * them, and saveState and restoreState copy them to and from the scene's stored slots.
 */
package com.obvilio.game;

import com.obvilio.engine.GameCanvas;
import com.obvilio.engine.GameMIDlet;
import com.obvilio.engine.ActorSprite;
import com.obvilio.engine.TouchRegions;
import com.obvilio.map.MapData;
import com.obvilio.util.ResourceUtil;

import javax.microedition.lcdui.Graphics;

/**
 * 关卡玩家角色 — 混合了行走/跑跳/传送/陷阱等多阶段控制逻辑
 */
public class GameLevel extends Platform {

    /**
     * Horizontal speed that runRight and runLeft set directly while stateBits is 13, with accelX
     * cleared. Positions and speeds carry 10 fractional bits (posX >> 10 is compared with pixel
     * tile coordinates), so 4096 is 4 px per tick.
     */
    public static int startSpeed = 4096;

    /**
     * In state 4 the right movers add this to speedX while speedX is at most friction, and the
     * left movers subtract it while speedX is at least -friction. From speedX 1000, one right
     * press gives 3048, and the next adds nothing because 3048 is above 2048.
     */
    public static int friction = 2048;

    /**
     * enterState(4) puts this into speedY when speedX is 0. Negative values move toward smaller y.
     * readConfig first loads it from entry 37, then replaces it with a value solved from a jump
     * height.
     */
    public static int jumpVelocity = -10240;

    /**
     * The state 4 entry speed used when speedX is not 0. readConfig replaces it in the same way,
     * from the height in entry 43.
     */
    public static int jumpVelocityRun = -10240;

    /**
     * The state 5 entry in enterState applies this value negated as speedY. readConfig
     * stores the configured entry already negated.
     */
    public static int springVelocity = 10240;

    /**
     * accelX for dashing in state 2 below runMaxSpeed. runRight and runLeft also use it as the
     * braking accelX when a press goes against the current run.
     */
    public static int turnAccel = 1024;

    /**
     * Cap on |speedX| for dashRight and dashLeft, and for air steering under keys 256 and 1024 in
     * handleIdle.
     */
    public static int runMaxSpeed = 8192;

    /**
     * handleIdle uses it when no key is held in state 2. accelX opposes the facing until speedX
     * reaches or crosses 0, and then the player stops in state 0.
     */
    public static int brakeAccel = 1024;

    /**
     * Added after speedX is reversed in the state 4 branch of keys 256 and 1024. Facing right at
     * speedX 4096 with key 256 gives -4096 - 8192 = -12288, which equals wallKickMax and is kept.
     */
    public static int wallKickBoost = 8192;

    /**
     * Outside state 4, key 1024 sets speedX to half its value plus this, and key 256 to half minus
     * this. speedX 4096 with key 1024 gives 2048 + 5120 = 7168.
     */
    public static int wallKick = 5120;

    /**
     * Limit on |speedX| after the wallKickBoost reversal. A larger result is replaced by this
     * value, with the new direction's sign.
     */
    public static int wallKickMax = 12288;

    /**
     * accelX while speeding up in states 1 and 2 under runRight and runLeft, until walkMaxSpeed is
     * reached.
     */
    public static int runAccel = 512;

    /**
     * Once speedX reaches this in the walk branches, it is pinned here and accelX drops to 0.
     */
    public static int walkMaxSpeed = 4096;

    /**
     * Number of ticks a held jump key keeps subtracting accelY from speedY in state 4. readConfig
     * loads it before calling solveRoot, which takes it as an argument.
     */
    public static int MAX_BOUNCE_FRAMES = 4;

    /**
     * Static, so one count is shared by every instance. It is refilled to MAX_BOUNCE_FRAMES when a
     * jump starts and decremented while the jump key stays down. A counted head hit in
     * handleFloorHits zeroes it, and so does releasing every key in state 4.
     */
    private static int bounceFrames = MAX_BOUNCE_FRAMES;

    /**
     * updateTimers lowers it by one per tick while it is positive.
     */
    int hitCooldown = 0;

    public int counter = 0;

    /**
     * Set in handleLanding when a spawn under the feet started recoiling. It is cleared on the
     * next pass that finds no type 4, 5, 6 or 8 tile. While it is set, type 5 tiles under the feet
     * spawn nothing.
     */
    boolean wasHit = false;

    /**
     * Static running total. addPoints subtracts 1000000 when it reaches that and shows a 10000
     * effect instead.
     */
    public static int score = 0;

    /**
     * updateTimers lowers this by GameMIDlet.frameTime each tick. The HUD shows timeLeft / 1000,
     * so 500000 displays as 500. Reaching 0 calls knockOut once, because the call is skipped while
     * knocked out.
     */
    public static long timeLeft = 500000L;

    /**
     * Static. It is drawn in the HUD and the info panel and carried through saveState and
     * restoreState.
     */
    public static int coins = 0;

    /**
     * Static. knockOut lowers it and stores it at once, and addLife raises it. The death fade in
     * phase 11 ends the game when it is 0 or less.
     */
    public static int lives = 1;

    /**
     * Static value that saveState writes with setStoredStage and restoreState reads back.
     */
    public static int savedTimer = 0;

    /** 道具魔法球类型索引 */
    public static final byte[] PREFIX_BYTES = {-1, 32, 33, 34, 35};

    /**
     * Holds one entry of PREFIX_BYTES. The code treats any value at or below 0 as holding nothing,
     * and dropCarried writes -1.
     */
    public static byte powerUp = PREFIX_BYTES[0];

    /**
     * Static. handleInput returns at once while it is false. knockOut, placeAt, enterLevel,
     * beginRespawn and beginGoal clear it. animateIntro, the end of phase 9 in runTimedMove and
     * clearState set it again.
     */
    public static boolean controlsOn = true;

    /**
     * 0 means updateLinkState waits for a key. 1 means the player slides toward linkTarget, and
     * the state returns to 0 when both axes match.
     */
    private int linkState;

    /**
     * Static, so the current node outlives any one instance. updateLinkState looks one up only
     * while this is null.
     */
    public static LinkedTrigger linkTarget;

    /**
     * Fixed-point destination of the placeAt sequence: a tile index times the tile size, shifted
     * by 10.
     */
    private int targetX;

    private int targetY;

    /**
     * handleLanding sets it to 3 after a spawn under the feet. updateTimers counts it down and
     * clears recoiling when it reaches 0. While it is above 0, type 5 and 6 tiles underfoot spawn
     * nothing.
     */
    int recoilTimer = 0;

    boolean recoiling = false;

    /** 无敌闪烁计时器 */
    public int blinkTimer = 0;

    /**
     * knockOut sets it to 20. tickDeath counts it down and starts the fade once it reaches 0.
     */
    private int deathTimer;

    /**
     * Toggled by keys 8192 and 32768. While it is set, updateTimers calls dashRight or dashLeft
     * every tick according to facing, with no key held. handleRiding, and runRight or runLeft
     * pressed against the facing, cancel it.
     */
    boolean autoRun = false;

    /**
     * checkRelease compares its first byte with 100.
     */
    MapData mapData;

    /**
     * Static. -1 means no script is running. knockOut sets 6, placeAt sets 7, enterLevel sets 8,
     * runTimedMove and onFadeStart step 8 to 10 to 9, tickDeath sets 11, beginRespawn sets 12 and
     * beginGoal sets 13.
     */
    public static int phase = -1;

    /**
     * Static one-shot flag. When it is set, onAir clears it instead of starting a fall that tick.
     */
    static boolean skipNext = false;

    /**
     * Counts animateIntro ticks. beginRespawn resets it to 0.
     */
    int introStep = 0;

    /**
     * After step 10, animateIntro releases the player only while this is true. It clears it at
     * step 9 when the other object it finds has type 24.
     */
    boolean introDone;

    /**
     * Speed given to speedY when animateIntro releases the player. setStance chooses -32768 (32 px
     * per tick) or -57344 (56 px per tick).
     */
    private int kickSpeed;

    /**
     * Current step of runSequence. placeAt resets it to 0.
     */
    int seqStep = 0;

    /**
     * Ticks spent in the current runSequence step. It is reset when most steps advance.
     */
    int seqTimer = 0;

    /**
     * runSequence casts it to DropSprite, so it must hold one before a placeAt sequence starts.
     */
    public Actor linkedSprite;

    /**
     * Set to 10 when a fade begins. tickFade counts it down to 0, jumps to -10 and counts back up
     * to 0, so a fade lasts 20 ticks.
     */
    int fadeTimer = 0;

    /**
     * When true, type 5 tiles are cleared and thrown with launchAt instead of spawning a
     * launchStraight projectile. Under the feet this happens only in state 5, overhead in any
     * state.
     */
    public boolean dropping = false;

    /**
     * Type of the instance this one replaced in switchTo. It is -1 after loadFromBytes and reset.
     */
    int returnLevel = -1;

    /**
     * Tens digit of enterLevel's moveCode. It picks the phase 8 direction.
     */
    int moveDir;

    /**
     * Ones digit of moveCode. It picks the phase 9 direction, so moveCode 23 gives moveDir 2 and
     * moveKeyIndex 3.
     */
    int moveKeyIndex;

    /**
     * Tile coordinates and sector that onFadeComplete applies in phase 10.
     */
    int spawnX;

    int spawnY;

    int spawnSector;

    /**
     * Rises by 2048 per timed-move tick from 0. The tick that finds it at 32768, the seventeenth,
     * ends the move, so the player shifts 17 × 2048 = 34816, which is 34 px.
     */
    int pushDistance;

    /**
     * Ticks counted by runTimedMove. In phase 8, sideways moves use state 15 from step 8 on. In
     * phase 9 they use it for the first 4 steps.
     */
    private int moveSteps;

    /**
     * Row labels of drawInfoPanel. Their count sets the panel height, and the width of the first
     * label sets the column where values start.
     */
    private static final String[] HUD_LABELS = {"小金币：", "总积分：", "生命数：", "已存储："};

    /**
     * drawInfoPanel writes the first entry in the fourth row when no power-up is held.
     */
    private static final String[] NO_ITEM_LABELS = {"无", ""};

    /**
     * throwShot sets it to 3.
     */
    int shotCooldown;

    /**
     * Ticks during which runGoal holds all motion at 0 before it waits on the animation.
     */
    private int goalTimer = 0;

    /**
     * Set to 3 by loadFromBytes and reset. tickWait then returns true for two calls and false from
     * the third.
     */
    private int waitTimer;

    public GameLevel(int typeId, ActorSprite spriteRef) {
        super(typeId, spriteRef);
        drawPriority = 10;
        counter = 0;
    }

    /**
     * Controller for controlMode 2. In linkState 0 a key picks the neighbour node: keys 1 and 2
     * also turn the player that way, while keys 4 and 8 keep the facing. Key 16 starts the level
     * linked to the current node and records the node's slot to resume. In linkState 1 the player
     * slides toward the node by up to 4096 per axis per tick, so 10000 away in x takes steps of
     * 4096, 4096 and 1808.
     */
    private void updateLinkState() {
        // linkTarget is static and kept between calls. When no trigger is found, the tick does
        // nothing.
        if (linkTarget == null) {
            linkTarget = (LinkedTrigger) stage.findOtherObject(this, false);
            if (linkTarget == null) {
                return;
            }
        }
        switch (linkState) {
            case 0:
                {
                    GameCanvas canvas = scene.getEngine();
                    switch (canvas.getCurrentKey()) {
                        case 1:
                            facingRight = false;
                            setAnimation(0);
                            linkTo(2);
                            break;
                        case 2:
                            facingRight = true;
                            setAnimation(0);
                            linkTo(3);
                            break;
                        case 4:
                            linkTo(0);
                            break;
                        case 8:
                            linkTo(1);
                            break;
                        case 16:
                            {
                                int linkId;
                                // A negative linkedId means the node has no level to start, so key
                                // 16 is ignored there.
                                if ((linkId = linkTarget.linkedId) >= 0) {
                                    scene.requestLevelStart(linkId);
                                    scene.resumeSlot = linkTarget.index;
                                }
                                break;
                            }
                        default:
                            break;
                    }
                    return;
                }
            default:
                if (linkTarget != null) {
                    int reachedX = 0;
                    int reachedY = 0;
                    if (posX != linkTarget.posX) {
                        if (posX > linkTarget.posX) {
                            posX -= Math.min(posX - linkTarget.posX, 4096);
                        }
                        else {
                            posX += Math.min(linkTarget.posX - posX, 4096);
                        }
                    }
                    else {
                        reachedX = 1;
                    }
                    if (posY != linkTarget.posY) {
                        if (posY > linkTarget.posY) {
                            posY -= Math.min(posY - linkTarget.posY, 4096);
                        }
                        else {
                            posY += Math.min(linkTarget.posY - posY, 4096);
                        }
                    }
                    else {
                        reachedY = 1;
                    }
                    // The reach flags are set only on a tick that starts already level with the
                    // target. The state therefore returns to 0 one tick after the last step.
                    if (reachedX != 0 && reachedY != 0) {
                        linkState = 0;
                        setAnimation(0);
                    }
                }
                return;
        }
    }

    /**
     * Moves only to a neighbour that exists and is ready. Otherwise linkState stays 0 and the key
     * has no effect.
     */
    private void linkTo(int index) {
        LinkedTrigger next;
        if ((next = (LinkedTrigger) linkTarget.neighbor(index)) != null && next.ready) {
            linkTarget = next;
            linkState = 1;
            setAnimation(2);
        }
    }

    /**
     * checkExit runs before any movement, so a player who left the view is knocked out first. In
     * controlMode 2 updateTimers is skipped, so timeLeft, blinking and fades stand still.
     */
    public void onTick() {
        checkExit();
        switch (controlMode) {
            case 2:
                updateLinkState();
                return;
            default:
                updateTimers();
                handleInput();
                return;
        }
    }

    /**
     * Acts only while stage.cutsceneActive and cutsceneWait are both set. The mode picks the edge:
     * 0 when the box's right side is left of viewX, 1 when more than 320 px below viewY, 2 when
     * above viewY, 3 when more than 240 px right of viewX. drawExtras also calls it, so it can run
     * twice per frame.
     */
    private void checkExit() {
        if (stage.cutsceneActive && stage.cutsceneWait) {
            GameCanvas canvas = scene.getEngine();
            switch (stage.cutsceneMode) {
                case 0:
                    if (posX + (boxRight << 10) < canvas.viewX) {
                        // Only mode 0 clears exitPending and stops scrolling. The other modes call
                        // knockOut again on later ticks, and those calls return false once
                        // stateBits is 12.
                        stage.cutsceneActive = false;
                        canvas.clearForced();
                        knockOut();
                        return;
                    }
                    break;
                case 1:
                    if (posY > canvas.viewY + (320 << 10)) {
                        knockOut();
                        return;
                    }
                    break;
                case 2:
                    if (posY < canvas.viewY) {
                        knockOut();
                        return;
                    }
                    break;
                case 3:
                    if (posX > canvas.viewX + (240 << 10)) {
                        knockOut();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Starts the phase 7 sequence that runSequence drives. Motion and control stop, state 6 is
     * entered and posX takes x in pixels. The target is tile indices scaled to fixed point:
     * targetTileX 5 with tileW 16 gives 5 × 1024 × 16 = 81920, which is 80 px.
     */
    public final void placeAt(int x, int y, int targetTileX, int targetTileY) {
        blocked = true;
        phase = 7;
        seqStep = 0;
        speedX = 0;
        speedY = 0;
        deltaY = 0;
        accelY = 0;
        controlsOn = false;
        autoRun = false;
        enterState(6);
        posX = x << 10;
        targetX = (targetTileX << 10) * tileMap.tileW;
        targetY = (targetTileY << 10) * tileMap.tileH;
    }

    /**
     * Sideways collision on the right, where types 1, 4, 5, 6, 8, 40 and 50 block. A tile counts
     * when its rows overlap the box over this tick's vertical move. deltaX is then set so the
     * box's right edge ends 1 px left of the tile, and this tick's accelX is taken back out of
     * speedX.
     */
    protected final boolean handleRightHit(HitList hits) {
        if (hits == null) {
            return false;
        }
        for (int idx = 0; idx < hits.count; idx++) {
            int hitType = hits.getType(idx);
            int hitX = hits.getX(idx);
            int hitY = hits.getY(idx);
            switch (hitType) {
                case 1:
                case 4:
                case 5:
                case 6:
                case 8:
                case 40:
                case 50:
                    {
                        int rowTop = posY >> 10;
                        int rowBottom = posY + deltaY >> 10;
                        int rowDelta = deltaY >> 10;
                        if (hitY < rowTop + boxBottom + rowDelta && hitY + tileMap.tileH >= rowBottom + boxTop) {
                            speedX -= accelX;
                            accelX = 0;
                            // Tile at hitX 160, posX 150 px, boxRight 8: deltaX = 159 × 1024 −
                            // (153600 + 8192) = 1024, a 1 px step that brings the box to touch the
                            // tile.
                            deltaX = (hitX - 1 << 10) - (posX + (boxRight << 10));
                            // Contact flag 2 is raised only when the tile also overlaps the
                            // current position, not just the moved one.
                            if (hitY < rowTop + boxBottom && hitY + tileMap.tileH > rowTop + boxTop) {
                                markContact((byte) 2);
                            }
                            // A correction that would pull the box back more than 3 px (3072) is
                            // dropped to 0 instead.
                            if (deltaX < -3072) {
                                deltaX = 0;
                            }
                            // The first blocking tile ends the scan, and later hits in the list
                            // are not examined.
                            return true;
                        }
                        break;
                    }
                default:
                    break;
            }
        }
        return false;
    }

    /**
     * Clears run state after the base load and restarts timeLeft at 500000. reset does not restart
     * timeLeft.
     */
    public final boolean loadFromBytes(byte[] data) {
        boolean loaded = super.loadFromBytes(data);
        clearState();
        accelY = Actor.GRAVITY;
        returnLevel = -1;
        waitTimer = 3;
        timeLeft = 500000L;
        return loaded;
    }

    /**
     * Clears state the same way as loadFromBytes but keeps timeLeft. accelY is assigned after
     * super.reset, so gravity holds whatever the base set.
     */
    public void reset() {
        returnLevel = -1;
        super.reset();
        accelY = Actor.GRAVITY;
        waitTimer = 3;
        clearState();
    }

    /**
     * Puts the player back under normal control: no phase script, controlMode 0 (which also leaves
     * water mode), control on, and timers and deltas cleared.
     */
    private void clearState() {
        autoRun = false;
        dropping = false;
        controlsOn = true;
        autoRun = false;
        wasHit = false;
        phase = -1;
        blinkTimer = 0;
        deltaX = 0;
        deltaY = 0;
        seqTimer = 0;
        fadeTimer = 0;
        pushDistance = 0;
        recoilTimer = 0;
        recoiling = false;
        controlMode = 0;
        platformActive = true;
    }

    /**
     * Mirror of handleRightHit: the box's left edge is placed on the tile's right edge. A tile at
     * 144 with tileW 16 and the box's left edge at 165 px gives deltaX −5120, a 5 px move left. A
     * correction of more than 3 px to the right is dropped to 0.
     */
    protected final boolean handleLeftHit(HitList hits) {
        if (hits == null) {
            return false;
        }
        for (int idx = 0; idx < hits.count; idx++) {
            int hitType = hits.getType(idx);
            int hitX = hits.getX(idx);
            int hitY = hits.getY(idx);
            switch (hitType) {
                case 1:
                case 4:
                case 5:
                case 6:
                case 8:
                case 40:
                case 50:
                    {
                        int rowTop = posY >> 10;
                        int rowBottom = posY + deltaY >> 10;
                        int rowDelta = deltaY >> 10;
                        if (hitY < rowTop + boxBottom + rowDelta && hitY + tileMap.tileH >= rowBottom + boxTop) {
                            deltaX = (hitX + tileMap.tileW << 10) - (posX + (boxLeft << 10));
                            if (hitY < rowTop + boxBottom && hitY + tileMap.tileH > rowTop + boxTop) {
                                markContact((byte) 1);
                            }
                            if (deltaX > 3072) {
                                deltaX = 0;
                            }
                            speedX -= accelX;
                            return true;
                        }
                        break;
                    }
                default:
                    break;
            }
        }
        return false;
    }

    /**
     * Vertical collision with tiles below. Returns true when standing on type 1, 9 or 50.
     * Otherwise a type 40 hit calls knockOut and returns false. Otherwise returns true when any
     * other tile type was hit or hasRider() is true.
     */
    protected final boolean handleLanding(HitList hits) {
        // found is set when the feet rest on type 1, 9 or 50. stop is set when a type 40 tile
        // knocked the player out. hitCount counts type 4, 5, 6 and 8 tiles stood on.
        int found = 0;
        int stop = 0;
        Actor hitActor = null;
        int hitCount = 0;
        for (int idx = 0; idx < hits.count; idx++) {
            int hitType = hits.getType(idx);
            int feetX = posX >> 10;
            // feetY holds deltaX in pixels. It widens the x test for types 1, 9 and 50 by this
            // tick's sideways move.
            int feetY = deltaX >> 10;
            switch (hitType) {
                case 1:
                case 9:
                case 50:
                    {
                        int hitX = hits.getX(idx);
                        int hitY = hits.getY(idx);
                        if (hitX < feetX + boxRight + feetY && hitX + tileMap.tileW >= feetX + boxLeft) {
                            // Places the box's bottom at hitY + 1, one pixel into the tile top.
                            // For types 4 to 8, deltaY is measured from posY itself rather than
                            // from the box bottom.
                            int offset = (hitY + 1 << 10) - (posY + (boxBottom << 10));
                            speedY = 0;
                            deltaY = offset;
                            found = 1;
                            markContact((byte) 8);
                        }
                        break;
                    }
                case 4:
                    {
                        int hitY = hits.getY(idx);
                        int hitX;
                        if ((hitX = hits.getX(idx)) < feetX + boxRight && hitX + tileMap.tileW >= feetX + boxLeft) {
                            speedY = 0;
                            deltaY = (hitY + 1 << 10) - posY;
                            // In state 5 a type 4 tile acts only when another object of the
                            // pickMoveAnim() type with mode 1024 exists. A fresh projectile is
                            // then launched flat from the tile, recoiling starts and a puff
                            // appears three tiles lower. The found object is registered after the
                            // loop.
                            if (stateBits == 5) {
                                Actor linked;
                                Projectile projectile;
                                if ((linked = stage.findOtherObject(this, false)) != null
                                        && linked.type == pickMoveAnim()
                                        && (projectile = (Projectile) linked).mode == 1024) {
                                    hitActor = projectile;
                                    Projectile spawned = (Projectile) spawnActor(pickMoveAnim(), hitX, hitY);
                                    spawned.launchFlat(hitX, hitY, 50, Projectile.getDelayFor(tileMap.getPaletteIndex()), false);
                                    spawned.setAnimation(1);
                                    recoiling = true;
                                    spawnPuff(hitX, hitY + tileMap.tileH * 3, projectile.isFlipped);
                                }
                            }
                            hitCount++;
                        }
                        break;
                    }
                case 5:
                    {
                        int hitY = hits.getY(idx);
                        int hitX;
                        if ((hitX = hits.getX(idx)) < feetX + boxRight && hitX + tileMap.tileW >= feetX + boxLeft) {
                            speedY = 0;
                            deltaY = (hitY + 1 << 10) - posY;
                            markContact((byte) 8);
                            // Without dropping, a spawn needs state 5, no earlier hit and a
                            // recoilTimer that has run out. With dropping, state 5 clears the tile
                            // and throws it through launchAt. A failing setTile only prints its
                            // stack trace, and the loop continues.
                            if (!dropping) {
                                if (stateBits == 5 && !wasHit && recoilTimer <= 0) {
                                    ((Projectile) spawnActor(pickMoveAnim(), hitX, hitY))
                                            .launchStraight(hitX, hitY, hitType, tileMap.getTileIndex(hitX, hitY), false);
                                    recoiling = true;
                                }
                                hitCount++;
                                break;
                            }
                            if (stateBits == 5) {
                                int tileX = hits.getX(idx);
                                try {
                                    tileMap.setTile(tileX, hitY, 0, -1);
                                }
                                catch (Exception e) {
                                    Exception ex = e;
                                    e.printStackTrace();
                                }
                                launchAt(hitType, tileX, hitY);
                            }
                            hitCount++;
                        }
                        break;
                    }
                case 6:
                    {
                        int hitY = hits.getY(idx);
                        int hitX;
                        if ((hitX = hits.getX(idx)) < feetX + boxRight && hitX + tileMap.tileW >= feetX + boxLeft) {
                            speedY = 0;
                            deltaY = (hitY + 1 << 10) - posY;
                            // In state 5 a type 6 tile spawns once recoilTimer has run out,
                            // whether or not wasHit is set. It also adds an effect three tiles
                            // lower.
                            if (stateBits == 5 && recoilTimer <= 0) {
                                ((Projectile) spawnActor(pickMoveAnim(), hitX, hitY))
                                        .launchStraight(hitX, hitY, 50, Projectile.getDelayFor(tileMap.getPaletteIndex()), false);
                                recoiling = true;
                                spawnEffect(hitX, hitY + tileMap.tileH * 3, true, Actor.GRAVITY);
                            }
                            hitCount++;
                        }
                        break;
                    }
                case 8:
                    {
                        int hitY = hits.getY(idx);
                        int hitX;
                        if ((hitX = hits.getX(idx)) < feetX + boxRight && hitX + tileMap.tileW >= feetX + boxLeft) {
                            Actor linkedActor;
                            // In state 5 a type 8 tile opens a 5 second window on the other
                            // projectile. The first hit stamps lastTime as now + 5000 ms. Inside
                            // the window a projectile marked done is relaunched with
                            // launchToPlayer. After the window the tile becomes type 1 with the
                            // palette delay and the projectile is registered. A failed cast or map
                            // call prints its trace and skips the rest.
                            if (stateBits == 5 && (linkedActor = stage.findOtherObject(this, false)) != null) {
                                try {
                                    Projectile projectile;
                                    if ((projectile = (Projectile) linkedActor).lastTime == 0L) {
                                        projectile.lastTime = System.currentTimeMillis() + 5000L;
                                    }
                                    if (projectile.lastTime > System.currentTimeMillis()) {
                                        if (projectile.done) {
                                            projectile.launchToPlayer(8, -1, false);
                                            spawnEffect(hitX, hitY + tileMap.tileH * 3, true, Actor.GRAVITY);
                                        }
                                    }
                                    else {
                                        int delay = Projectile.getDelayFor(tileMap.getPaletteIndex());
                                        tileMap.setTile(hitX, hitY, 1, delay);
                                        spawnEffect(hitX, hitY + tileMap.tileH * 3, true, Actor.GRAVITY);
                                        projectile.register();
                                    }
                                }
                                catch (Exception e) {
                                    Exception ex = e;
                                    e.printStackTrace();
                                }
                            }
                            speedY = 0;
                            deltaY = (hitY + 1 << 10) - posY;
                            hitCount++;
                        }
                        break;
                    }
                case 40:
                    {
                        int hitX;
                        // This test needs strict overlap on the box's left side, so a type 40 tile
                        // whose right edge only touches the box does not knock the player out.
                        if ((hitX = hits.getX(idx)) < feetX + boxRight && hitX + tileMap.tileW > feetX + boxLeft) {
                            knockOut();
                            stop = 1;
                        }
                        break;
                    }
                default:
                    break;
            }
        }
        // hitActor is registered at most once per call, after all hits are scanned. If several
        // type 4 tiles match, the last object recorded is used.
        if (hitActor != null) {
            hitActor.register();
        }
        if (found != 0) {
            return true;
        }
        else if (stop != 0) {
            return false;
        }
        else {
            // Reached only with no firm footing and no type 40 knockout. While recoiling is set,
            // each pass here restarts recoilTimer at 3 and marks wasHit. A pass with no type 4 to
            // 8 tiles clears wasHit.
            if (recoiling) {
                recoilTimer = 3;
                wasHit = true;
            }
            if (hitCount == 0) {
                wasHit = false;
            }
            if (hitCount > 0) {
                return true;
            }
            else {
                if (hasRider()) {
                    return true;
                }
                else {
                    return false;
                }
            }
        }
    }

    /**
     * Starts the death sequence once: a second call finds stateBits 12 and returns false. The
     * player pops upward at -15360 under normal gravity, the key is flushed and any carrier is
     * dropped. A life is removed and stored immediately, before the fade decides between restart
     * and game over.
     */
    public final boolean knockOut() {
        if (stateBits != 12) {
            // controlMode is reset before enterState, because that method ignores state
            // changes in mode 1.
            controlMode = 0;
            controlsOn = false;
            enterState(12);
            blocked = true;
            phase = 6;
            speedX = 0;
            accelX = 0;
            accelY = Actor.GRAVITY;
            speedY = -15360;
            deathTimer = 20;
            scene.getEngine().clearCurrentKey();
            carrier = null;
            ActorManager.counter = 0;
            lives--;
            scene.setStoredLives(lives);
            return true;
        }
        else {
            return false;
        }
    }

    protected final boolean isKnockedOut() {
        if (stateBits == 12) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * True during the flicker that switchTo starts. checkDeath uses it to ignore damage.
     */
    protected final boolean isBlinking() {
        if (blinkTimer > 0) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Phase 6 tick. Once the 20 ticks from knockOut are over, a 10-tick fade starts and phase
     * becomes 11. The fadeTimer check keeps a fade already running from being restarted.
     * onFadeComplete then decides the outcome.
     */
    private void tickDeath() {
        deathTimer--;
        carrier = null;
        if (deathTimer <= 0 && fadeTimer == 0) {
            fadeTimer = 10;
            phase = 11;
        }
    }

    /**
     * Collisions above the box. A blocking tile sets deltaY so the box top sits 1 px below the
     * tile bottom, and turns speedY into its absolute value, so -6000 becomes 6000. Most types
     * also launch a projectile from the tile. Any counted hit zeroes bounceFrames, so a held jump
     * key stops adding lift.
     */
    protected final boolean handleFloorHits(HitList hits) {
        int found = 0;
        int leftX = posX >> 10;
        for (int idx = 0; idx < hits.count; idx++) {
            int hitType;
            switch (hitType = hits.getType(idx)) {
                // Types 1 and 50 only bump the head through stompAt and are not counted, so
                // bounceFrames is left as it is.
                case 1:
                case 50:
                    {
                        int hitX = hits.getX(idx);
                        int hitY = hits.getY(idx);
                        if (hitX <= leftX + boxRight && hitX + tileMap.tileW >= leftX + boxLeft) {
                            stompAt(hitX, hitY);
                        }
                        break;
                    }
                case 4:
                    {
                        int hitX = hits.getX(idx);
                        int hitY = hits.getY(idx);
                        if (hitX <= leftX + boxRight && hitX + tileMap.tileW >= leftX + boxLeft) {
                            applyGravity();
                            int newY = (hitY + tileMap.tileH + 1 << 10) - (posY + (boxTop << 10));
                            speedY = Math.abs(speedY);
                            deltaY = newY;
                            Actor linked;
                            // The object used for the puff is looked for first in the tile's own
                            // area and then anywhere, and it must be of the pickMoveAnim() type.
                            // Only an object in mode 1024 is registered.
                            if ((linked = stage.findObjectInArea(hitX, hitY, tileMap.tileW, tileMap.tileH)) == null
                                    || linked.type != pickMoveAnim()) {
                                linked = stage.findOtherObject(this, false);
                            }
                            if (linked != null && linked.type == pickMoveAnim()) {
                                Projectile projectile;
                                if ((projectile = (Projectile) linked).mode == 1024) {
                                    projectile.register();
                                }
                                spawnPuff(hitX, hitY, projectile.isFlipped);
                            }
                            Projectile spawned = (Projectile) spawnActor(pickMoveAnim(), hitX, hitY);
                            spawned.launchFlat(hitX, hitY, 50, Projectile.getDelayFor(tileMap.getPaletteIndex()), true);
                            spawned.setAnimation(1);
                            found++;
                        }
                        break;
                    }
                case 5:
                    {
                        int hitX = hits.getX(idx);
                        int hitY = hits.getY(idx);
                        if (hitX <= leftX + boxRight && hitX + tileMap.tileW >= leftX + boxLeft) {
                            applyGravity();
                            int newY = (hitY + tileMap.tileH + 1 << 10) - (posY + (boxTop << 10));
                            speedY = Math.abs(speedY);
                            deltaY = newY;
                            // Overhead, dropping clears the tile with clearTile whatever stateBits
                            // is.
                            if (!dropping) {
                                ((Projectile) spawnActor(pickMoveAnim(), hitX, hitY))
                                        .launchStraight(hitX, hitY, hitType, tileMap.getTileIndex(hitX, hitY), true);
                                found++;
                                break;
                            }
                            try {
                                tileMap.clearTile(hitX, hitY);
                            }
                            catch (Exception e) {
                                Exception ex = e;
                                e.printStackTrace();
                            }
                            launchAt(hitType, hitX, hitY);
                            found++;
                        }
                        break;
                    }
                case 6:
                case 7:
                    {
                        int hitX = hits.getX(idx);
                        int hitY = hits.getY(idx);
                        if (hitX <= leftX + boxRight && hitX + tileMap.tileW >= leftX + boxLeft) {
                            applyGravity();
                            int newY = (hitY + tileMap.tileH + 1 << 10) - (posY + (boxTop << 10));
                            speedY = Math.abs(speedY);
                            deltaY = newY;
                            ((Projectile) spawnActor(pickMoveAnim(), hitX, hitY))
                                    .launchFlat(hitX, hitY, 50, Projectile.getDelayFor(tileMap.getPaletteIndex()),
                                            true);
                            spawnEffect(hitX, hitY, true, -Actor.GRAVITY);
                            found++;
                        }
                        break;
                    }
                // Type 8 bumps the head without a horizontal overlap check. It uses the same 5
                // second window as in handleLanding, first searching a 2 px strip at the tile.
                case 8:
                    {
                        int hitX = hits.getX(idx);
                        int hitY = hits.getY(idx);
                        Actor linked;
                        if ((linked = stage.findObjectInArea(hitX, hitY, tileMap.tileW, 2)) == null
                                || linked.type != pickMoveAnim()) {
                            linked = stage.findOtherObject(this, false);
                        }
                        if (linked != null && linked.type == pickMoveAnim()) {
                            Projectile projectile;
                            if ((projectile = (Projectile) linked).lastTime == 0L) {
                                projectile.lastTime = System.currentTimeMillis() + 5000L;
                            }
                            if (projectile.lastTime > System.currentTimeMillis()) {
                                if (projectile.done) {
                                    projectile.launchToPlayer(8, -1, true);
                                    spawnEffect(hitX, hitY, true, -Actor.GRAVITY);
                                }
                            }
                            else {
                                int delay = Projectile.getDelayFor(tileMap.getPaletteIndex());
                                tileMap.setTile(hitX, hitY, 1, delay);
                                spawnEffect(hitX, hitY, true, -Actor.GRAVITY);
                                projectile.register();
                            }
                        }
                        int newY = (hitY + tileMap.tileH + 1 << 10)
                                - (posY + (boxTop << 10));
                        speedY = Math.abs(speedY);
                        deltaY = newY;
                        found++;
                        break;
                    }
                default:
                    break;
            }
        }
        if (found > 0) {
            bounceFrames = 0;
            applyGravity();
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Places a puff object centred on the tile and half a tile above it. A flipped source uses
     * object 33. Otherwise the player's own type picks 32 (type 0) or 35 (types 1 and 2), and
     * other types place nothing. Since + binds tighter than <<, x 160 with tileW 16 gives (160 +
     * 8) << 10, which is 168 px.
     */
    private void spawnPuff(int x, int y, boolean flipped) {
        if (flipped) {
            Actor puff;
            (puff = (ItemSprite) stage.findObject(33, -1)).posX = x + tileMap.tileW / 2 << 10;
            puff.posY = y - tileMap.tileH / 2 << 10;
            puff.prevPosY = puff.posY;
            return;
        }
        switch (type) {
            case 0:
                {
                    Actor puff;
                    (puff = (ItemSprite) stage.findObject(32, -1)).posX = x + tileMap.tileW / 2 << 10;
                    puff.posY = y - tileMap.tileH / 2 << 10;
                    puff.prevPosY = puff.posY;
                    return;
                }
            case 1:
            case 2:
                {
                    Actor puff;
                    (puff = (TriggerSwitch) stage.findObject(35, -1)).posX = x + tileMap.tileW / 2 << 10;
                    puff.posY = y - tileMap.tileH / 2 << 10;
                    puff.prevPosY = puff.posY;
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Obtains a pickMoveAnim() object and starts it on an arc, passing launchArc the second and
     * third arguments. The callers in this class pass the hit type, the tile x and the tile y, so
     * launchArc receives the tile x and y.
     */
    public final void launchAt(int x, int y, int kind) {
        Actor spawned;
        Projectile projectile;
        (projectile = (Projectile) (spawned = stage.findObject(pickMoveAnim(), -1)))
                .launchArc(y, kind, 0, -1, true);
    }

    /**
     * Head bump shared by tile types 1 and 50. It applies the current mode's gravity, puts the box
     * top 1 px under the tile and makes speedY non-negative. handleFloorHits does not read the
     * returned value.
     */
    private boolean stompAt(int x, int y) {
        applyGravity();
        int newY = (y + tileMap.tileH + 1 << 10)
                - (posY + (boxTop << 10));
        speedY = Math.abs(speedY);
        deltaY = newY;
        return true;
    }

    /**
     * Per-tick bookkeeping in this order: cooldown and blink countdowns, the fall cap (15360
     * except in state 13, where onAir may lower it), the level clock, auto-run steering, recoil
     * expiry and the fade.
     */
    public void updateTimers() {
        if (hitCooldown > 0) {
            hitCooldown--;
        }
        if (blinkTimer > 0) {
            blinkTimer--;
        }
        if (stateBits != 13) {
            maxSpeedY = 15360;
        }
        timeLeft -= GameMIDlet.frameTime;
        if (timeLeft <= 0L && !isKnockedOut()) {
            knockOut();
        }
        // autoRun steers through the dash routines with no key held, so the player keeps running
        // after the key is released.
        if (autoRun) {
            if (facingRight) {
                dashRight();
            }
            else {
                dashLeft();
            }
        }
        if (recoilTimer > 0) {
            recoilTimer--;
            if (recoilTimer == 0) {
                recoiling = false;
            }
        }
        tickFade();
    }

    /**
     * Sends the key to the controller for controlMode: 1 (set by enterWater) to handleMovement, 2
     * to checkRelease, and any other value to handleIdle. Nothing happens while controlsOn is
     * false.
     */
    public void handleInput() {
        if (!hasControl()) {
            return;
        }
        switch (controlMode) {
            case 1:
                handleMovement();
                return;
            case 2:
                checkRelease();
                return;
            default:
                handleIdle();
                return;
        }
    }

    /**
     * Consumes key 1 only in state 0 when the map's first byte is 100, clearing both the key and
     * the touch hit. Other keys are left alone.
     */
    private void checkRelease() {
        GameCanvas canvas = scene.getEngine();
        switch (canvas.getCurrentKey()) {
            case 1:
                {
                    byte flag;
                    if (stateBits == 0 && (flag = mapData.data[0]) == 100) {
                        canvas.clearCurrentKey();
                        TouchRegions regions;
                        (regions = TouchRegions.getInstance()).clearHit();
                        return;
                    }
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Mode 1 movement. Keys 1 and 2048 glide left, 2 and 4096 glide right, 4 and 512 rise, 8
     * sinks, 16 uses the power and then brakes, 32 drops the carried item. Any other code brakes
     * horizontally. The brake leaves accelY as moveUp or moveDown set it.
     */
    private void handleMovement() {
        GameCanvas canvas = scene.getEngine();
        switch (canvas.getCurrentKey()) {
            case 1:
                glideLeft();
                return;
            case 2:
                glideRight();
                return;
            case 4:
            case 512:
                moveUp();
                return;
            case 8:
                moveDown();
                return;
            case 16:
                onPowerUse();
                stopHorizontal();
                return;
            case 32:
                dropCarried();
                return;
            case 2048:
                glideLeft();
                return;
            case 4096:
                glideRight();
                return;
            default:
                stopHorizontal();
                return;
        }
    }

    /**
     * Brakes by 1024 per tick against the facing. Once speedX no longer points the way the player
     * faces, it and accelX are zeroed, so a player facing right while drifting left stops at once.
     */
    private void stopHorizontal() {
        if (facingRight) {
            if (speedX > 0) {
                accelX = -1024;
            }
            else {
                speedX = 0;
                accelX = 0;
            }
        }
        else if (speedX < 0) {
            accelX = 1024;
        }
        else {
            speedX = 0;
            accelX = 0;
        }
    }

    /**
     * From rest or while sinking, speedY jumps to -1024. While rising slower than 8192, accelY of
     * -512 builds speed. At 8192 or faster, speedY is pinned at -8192 with no acceleration.
     */
    private void moveUp() {
        accelX = 0;
        if (speedY >= 0) {
            speedY = -1024;
        }
        else if (speedY > -8192) {
            accelY = -512;
        }
        else {
            accelY = 0;
            speedY = -8192;
        }
    }

    /**
     * Sinking starts at 8192 at once. Beyond that, accelY of 1024 keeps adding speed, with no cap
     * in this method.
     */
    private void moveDown() {
        accelX = 0;
        if (speedY <= 8192) {
            speedY = 8192;
        }
        else {
            accelY = 1024;
        }
    }

    /**
     * Turning reapplies the current frame with the new facing. Speed starts at 1024 and gains 512
     * per tick up to 8192. accelY is zeroed and any sinking is cancelled, while an upward speed is
     * kept.
     */
    private void glideRight() {
        if (!facingRight) {
            facingRight = true;
            setAnimation(frameNo);
        }
        if (speedX <= 0) {
            speedX = 1024;
        }
        if (speedX >= 8192) {
            accelX = 0;
            speedX = 8192;
        }
        else {
            accelX = 512;
        }
        accelY = 0;
        if (speedY > 0) {
            speedY = 0;
        }
    }

    /**
     * Mirror of glideRight, using negative speeds.
     */
    private void glideLeft() {
        if (facingRight) {
            facingRight = false;
            setAnimation(frameNo);
        }
        if (speedX >= 0) {
            speedX = -1024;
        }
        if (speedX <= -8192) {
            accelX = 0;
            speedX = -8192;
        }
        else {
            accelX = -512;
        }
        accelY = 0;
        if (speedY > 0) {
            speedY = 0;
        }
    }

    /**
     * Controller for controlMode 0, reading one key code per tick. States 1 and 2 are the
     * walkMaxSpeed and runMaxSpeed modes, and 4 is entered with a jump speed. A state change made
     * early in a branch is seen by the checks after it in the same call. resetKeyBuffer runs after
     * every branch, including the no-key one.
     */
    private void handleIdle() {
        GameCanvas canvas = scene.getEngine();
        switch (canvas.getCurrentKey()) {
            // No key held. State 1 stops at once. State 2 brakes with brakeAccel unless autoRun is
            // set, and stops when speed crosses 0. States 3 and 5 end on the ground. State 4 drops
            // its remaining lift and ends once blocked, going to state 2 if the player is still
            // moving.
            case 0:
                if (stateBits == 1) {
                    enterState(0);
                }
                if (stateBits == 2 && !autoRun) {
                    if (facingRight) {
                        if (speedX > 0) {
                            accelX = -brakeAccel;
                        }
                        else {
                            speedX = 0;
                            accelX = 0;
                            enterState(0);
                        }
                    }
                    else if (speedX < 0) {
                        accelX = brakeAccel;
                    }
                    else {
                        speedX = 0;
                        accelX = 0;
                        enterState(0);
                    }
                }
                if (stateBits == 3 && onGround) {
                    enterState(0);
                }
                if (stateBits == 5 && onGround) {
                    enterState(0);
                }
                // A state 0 entered from a jump can keep a non-zero frame (see enterState), so
                // with no key held it is set back to frame 0.
                if (stateBits == 0 && frameNo != 0) {
                    setAnimation(0);
                }
                if (stateBits == 4) {
                    bounceFrames = 0;
                    if (blocked) {
                        if (speedX == 0) {
                            enterState(0);
                        }
                        else {
                            enterState(2);
                        }
                    }
                }
                break;
            case 1:
                runLeft();
                break;
            case 2:
                runRight();
                break;
            case 4:
                updateFromCanvas(canvas);
                break;
            case 8:
                handleRiding();
                break;
            case 16:
                onPowerUse();
                break;
            case 32:
                dropCarried();
                break;
            // In state 4, holding the key lifts for the remaining bounceFrames ticks and then
            // clears it. Outside state 4 the player turns left with speedX halved minus wallKick,
            // and jumps unless hitsLeftWall or handleCeiling reports a block. Inside state 4,
            // facing right with ground below reverses with wallKickBoost. Facing left, the speed
            // is capped at runMaxSpeed.
            case 256:
                if (stateBits == 4) {
                    if (bounceFrames > 0) {
                        speedY -= accelY;
                        --bounceFrames;
                    }
                    else {
                        canvas.clearCurrentKey();
                        TouchRegions regions;
                        (regions = TouchRegions.getInstance()).clearHit();
                    }
                }
                if (stateBits != 4) {
                    facingRight = false;
                    speedX = speedX / 2 - wallKick;
                    if (!hitsLeftWall() && !handleCeiling()) {
                        enterState(4);
                        bounceFrames = MAX_BOUNCE_FRAMES;
                    }
                }
                else if (facingRight && hasGroundBelow()) {
                    facingRight = false;
                    speedX = -speedX;
                    speedX -= wallKickBoost;
                    if (Math.abs(speedX) > wallKickMax) {
                        speedX = -wallKickMax;
                    }
                    enterState(4);
                    canvas.clearCurrentKey();
                    TouchRegions regions;
                    (regions = TouchRegions.getInstance()).clearHit();
                }
                else if (!facingRight && speedX < -runMaxSpeed) {
                    speedX = -runMaxSpeed;
                    accelX = 0;
                }
                // accelX is zeroed on every path of this key, so air steering changes speedX
                // directly.
                accelX = 0;
                break;
            // Mirror of key 256 to the right. The reversal here depends on hasCeilingAbove instead
            // of hasGroundBelow.
            case 1024:
                if (stateBits == 4) {
                    if (bounceFrames > 0) {
                        speedY -= accelY;
                        --bounceFrames;
                    }
                    else {
                        canvas.clearCurrentKey();
                        TouchRegions regions;
                        (regions = TouchRegions.getInstance()).clearHit();
                    }
                }
                if (stateBits != 4) {
                    facingRight = true;
                    speedX = speedX / 2 + wallKick;
                    if (!hitsRightWall() && !handleCeiling()) {
                        enterState(4);
                        bounceFrames = MAX_BOUNCE_FRAMES;
                    }
                }
                else if (!facingRight && hasCeilingAbove()) {
                    facingRight = true;
                    speedX = -speedX;
                    speedX += wallKickBoost;
                    if (Math.abs(speedX) > wallKickMax) {
                        speedX = wallKickMax;
                    }
                    enterState(4);
                }
                else if (facingRight && speedX > runMaxSpeed) {
                    speedX = runMaxSpeed;
                    accelX = 0;
                }
                accelX = 0;
                break;
            case 2048:
                dashLeft();
                break;
            case 4096:
                dashRight();
                break;
            // Keys 8192 and 32768 toggle autoRun, facing left and right respectively. Clearing the
            // key makes one press toggle once. Turning autoRun off stops the player dead in state
            // 0.
            case 8192:
                {
                    if (autoRun) {
                        autoRun = false;
                        enterState(0);
                        speedX = 0;
                    }
                    else {
                        autoRun = true;
                        facingRight = false;
                        enterState(2);
                    }
                    canvas.clearCurrentKey();
                    TouchRegions regions;
                    (regions = TouchRegions.getInstance()).clearHit();
                    break;
                }
            case 32768:
                {
                    if (autoRun) {
                        autoRun = false;
                        enterState(0);
                        speedX = 0;
                    }
                    else {
                        autoRun = true;
                        facingRight = true;
                        enterState(2);
                    }
                    canvas.clearCurrentKey();
                    TouchRegions regions;
                    (regions = TouchRegions.getInstance()).clearHit();
                    break;
                }
            default:
                break;
        }

        canvas.resetKeyBuffer();
    }

    /**
     * Key 8 handler. It cancels autoRun and brakes by 1024 against the facing while walking or
     * running. A player who is not blocked and is in state 0 at frame 0, state 1 or state 2 moves
     * to state 3. In state 3 a speed pointing against the facing is zeroed.
     */
    private void handleRiding() {
        if (autoRun) {
            autoRun = false;
        }
        if ((stateBits == 2 || stateBits == 1) && speedX != 0) {
            if (facingRight) {
                accelX = -1024;
            }
            else {
                accelX = 1024;
            }
        }
        if (!blocked && (stateBits == 0 && frameNo == 0 || stateBits == 1 || stateBits == 2)) {
            enterState(3);
        }
        if (stateBits == 3 && (facingRight && speedX < 0 || !facingRight && speedX > 0)) {
            speedX = 0;
            accelX = 0;
        }
        // State 4, or being blocked, switches to state 5.
        if (stateBits == 4 || blocked) {
            enterState(5);
        }
        // With a carrier, its timer picks a launch: at 60 or below, to the right at 12288; at 120
        // or above, to the left at -12288. Between 61 and 119 nothing more happens.
        if (carrier != null) {
            if (carrier.timer <= 60) {
                facingRight = true;
                enterState(5);
                speedX = 12288;
            }
            else if (carrier.timer >= 120) {
                facingRight = false;
                enterState(5);
                speedX = -12288;
            }
        }
    }

    /**
     * Key 4 handler. In state 4, holding the key subtracts accelY from speedY for up to
     * bounceFrames ticks, then clears the key so a new press is needed. In any state but 3, 4 and
     * 5 it starts a jump and refills bounceFrames. In state 13 only the refill happens.
     */
    private void updateFromCanvas(GameCanvas canvas) {
        if (stateBits == 4) {
            if (bounceFrames > 0) {
                speedY -= accelY;
                --bounceFrames;
            }
            else {
                canvas.clearCurrentKey();
                TouchRegions regions;
                (regions = TouchRegions.getInstance()).clearHit();
            }
        }
        if (stateBits != 4 && stateBits != 5 && stateBits != 3) {
            if (stateBits != 13) {
                enterState(4);
            }
            bounceFrames = MAX_BOUNCE_FRAMES;
        }
    }

    /**
     * Right key in ground mode. The state checks run in sequence, so one call can chain them.
     * Facing right in state 0 enters state 1 at speedX 1024, and the state 1 block then sets
     * accelX to runAccel in the same call. Facing left in state 0 only turns the player, so the
     * walk begins on the next call.
     */
    private void runRight() {
        if (autoRun && !facingRight) {
            autoRun = false;
        }
        if (stateBits == 13) {
            accelX = 0;
            speedX = startSpeed;
        }
        else {
            if (stateBits == 0) {
                if (!facingRight) {
                    facingRight = true;
                    enterState(0);
                }
                else {
                    enterState(1);
                    speedX = 1024;
                }
            }
            if (stateBits == 1) {
                if (!facingRight) {
                    facingRight = true;
                    speedX = 0;
                    enterState(1);
                }
                if (speedX < walkMaxSpeed) {
                    accelX = runAccel;
                }
                else {
                    speedX = walkMaxSpeed;
                    accelX = 0;
                }
            }
            // A left-moving run that has stopped (speedX ≥ 0) turns into a right walk. One still
            // moving left is halted and pushed right with turnAccel.
            if (stateBits == 2) {
                if (!facingRight) {
                    if (speedX >= 0) {
                        accelX = 0;
                        facingRight = true;
                        enterState(1);
                    }
                    else {
                        speedX = 0;
                        accelX = turnAccel;
                    }
                }
                else if (speedX < walkMaxSpeed) {
                    accelX = runAccel;
                }
                else {
                    speedX = walkMaxSpeed;
                    accelX = 0;
                }
            }
            // In the air the player is nudged right by friction, and returns to state 0 once
            // blocked.
            if (stateBits == 4) {
                if (speedX <= friction) {
                    speedX += friction;
                }
                if (blocked) {
                    enterState(0);
                }
            }
            if (stateBits == 5) {
                if (!facingRight) {
                    facingRight = true;
                }
                enterState(0);
            }
        }
    }

    /**
     * Right key in run mode (keys 4096, or autoRun). It refuses to start a run into a right wall
     * and accelerates with turnAccel up to runMaxSpeed.
     */
    private void dashRight() {
        if (stateBits == 0) {
            if (!facingRight) {
                facingRight = true;
                enterState(0);
            }
            else if (!hitsRightWall()) {
                enterState(2);
                speedX = 1024;
            }
        }
        if (stateBits == 2) {
            if (!facingRight) {
                facingRight = true;
                speedX = 0;
                enterState(2);
            }
            if (speedX < runMaxSpeed) {
                accelX = turnAccel;
            }
            else {
                speedX = runMaxSpeed;
                accelX = 0;
            }
        }
        if (stateBits == 4) {
            if (!facingRight && speedX >= 0) {
                facingRight = true;
                // Turning around in mid-air re-enters state 4 for the animation. speedY is
                // restored afterwards because entering state 4 would apply a fresh jump speed.
                int savedSpeedY = this.speedY;
                enterState(4);
                this.speedY = savedSpeedY;
            }
            if (speedX <= friction) {
                speedX += friction;
            }
            if (blocked) {
                enterState(0);
            }
        }
        if (stateBits == 5) {
            if (!facingRight) {
                facingRight = true;
            }
            enterState(0);
        }
    }

    /**
     * Mirror of runRight to the left.
     */
    private void runLeft() {
        if (autoRun && facingRight) {
            autoRun = false;
        }
        if (stateBits == 13) {
            accelX = 0;
            speedX = -startSpeed;
        }
        else {
            if (stateBits == 0) {
                if (facingRight) {
                    facingRight = false;
                    enterState(0);
                }
                else {
                    enterState(1);
                    speedX = -1024;
                }
            }
            if (stateBits == 1) {
                if (facingRight) {
                    facingRight = false;
                    speedX = 0;
                    enterState(1);
                }
                if (speedX > -walkMaxSpeed) {
                    accelX = -runAccel;
                }
                else {
                    speedX = -walkMaxSpeed;
                    accelX = 0;
                }
            }
            // Handles only a run still facing right. It switches to a left walk when speedX ≤ 0,
            // or otherwise halts and sets -turnAccel. In both cases, while speed is above
            // -walkMaxSpeed, accelX ends as -runAccel in the air or 0 on the ground.
            if (stateBits == 2 && facingRight) {
                if (speedX <= 0) {
                    accelX = 0;
                    facingRight = false;
                    enterState(1);
                }
                else if (speedX > 0) {
                    speedX = 0;
                    accelX = -turnAccel;
                }
                if (speedX > -walkMaxSpeed) {
                    if (!this.onGround) {
                        accelX = -runAccel;
                    }
                    else {
                        accelX = 0;
                    }
                }
                else {
                    speedX = -walkMaxSpeed;
                    accelX = 0;
                }
            }
            if (stateBits == 4 && speedX >= -friction) {
                speedX -= friction;
            }
            if (stateBits == 5) {
                if (facingRight) {
                    facingRight = false;
                }
                enterState(0);
            }
        }
    }

    /**
     * Mirror of dashRight to the left, refusing to start a run into a left wall.
     */
    private void dashLeft() {
        if (stateBits == 0) {
            if (facingRight) {
                facingRight = false;
                enterState(0);
            }
            else if (!hitsLeftWall()) {
                enterState(2);
                speedX = -1024;
            }
        }
        if (stateBits == 2) {
            if (facingRight) {
                facingRight = false;
                speedX = 0;
                enterState(2);
            }
            if (speedX > -runMaxSpeed) {
                accelX = -turnAccel;
            }
            else {
                speedX = -runMaxSpeed;
                accelX = 0;
            }
        }
        if (stateBits == 4) {
            if (facingRight) {
                facingRight = false;
                int savedSpeedY = this.speedY;
                enterState(4);
                this.speedY = savedSpeedY;
            }
            if (speedX >= -friction) {
                speedX -= friction;
            }
        }
        if (stateBits == 5) {
            if (facingRight) {
                facingRight = false;
            }
            enterState(0);
        }
    }

    public final boolean hasControl() {
        return controlsOn;
    }

    /**
     * Touching a wall on the ground while still moving puts the player in state 2. Standing still
     * changes nothing.
     */
    protected final void onLeftWall() {
        if (onGround) {
            if (speedX == 0) {
                return;
            }
            enterState(2);
        }
    }

    protected final void onRightWall() {
        if (onGround) {
            if (speedX == 0) {
                return;
            }
            enterState(2);
        }
    }

    /**
     * Acts only on the tick the ground is reached. State 5 is re-entered and any other state
     * becomes 0. Then all motion is zeroed, overriding the speeds that enterState set.
     */
    protected final void onLand() {
        if (!prevOnGround) {
            if (stateBits == 5) {
                enterState(5);
            }
            else {
                enterState(0);
            }
            accelX = 0;
            speedX = 0;
            speedY = 0;
        }
    }

    /**
     * States 5 and 3 are re-entered. Otherwise a pending skipNext is consumed instead of a fall.
     * Leaving the ground without jumping enters state 4 but keeps the current speedY, so no jump
     * speed is added. In state 13 the fall cap drops to 4096 once speedY is not negative.
     */
    protected final void onAir() {
        if (stateBits == 5) {
            enterState(5);
        }
        else if (stateBits == 3) {
            enterState(3);
        }
        else if (skipNext) {
            skipNext = false;
        }
        else if (stateBits != 4 && !blocked) {
            int savedSpeedY = this.speedY;
            if (stateBits != 13) {
                enterState(4);
                maxSpeedY = 15360;
            }
            else if (this.speedY >= 0) {
                maxSpeedY = 4096;
            }
            this.speedY = savedSpeedY;
        }
        accelX = 0;
    }

    /**
     * Runs the scripted step for phase. Phase 10 has no case, because the fade turns it into phase
     * 9 through onFadeStart. Phase 11 likewise waits on the fade that tickDeath started.
     */
    protected final void runPhase() {
        switch (phase) {
            case 6:
                tickDeath();
                return;
            case 7:
                runSequence();
                return;
            case 8:
            case 9:
                runTimedMove(phase);
                return;
            case 11:
                return;
            case 12:
                animateIntro();
                return;
            case 13:
                runGoal();
                break;
            default:
                break;
        }
    }

    /**
     * 0 picks the smaller launch, 32 px per tick. Any other value picks 56 px per tick.
     */
    public final void setStance(int stance) {
        if (stance == 0) {
            kickSpeed = -32768;
        }
        else {
            kickSpeed = -57344;
        }
    }

    /**
     * For the first 10 ticks the player sinks 3036 per tick, 30360 in all. It then waits for
     * introDone, lifts by 27324 (a net 3036 below the start) and launches upward at kickSpeed with
     * control restored. introStep keeps rising while it waits.
     */
    private void animateIntro() {
        if (introStep < 10) {
            posY += 3036;
            Actor linked;
            if (introStep == 9 && (linked = stage.findOtherObject(this, false)).type == 24) {
                linked.setAnimation(1);
                introDone = false;
            }
        }
        else if (introDone) {
            posY -= 27324;
            speedY = kickSpeed;
            accelY = Actor.GRAVITY;
            blocked = false;
            phase = -1;
            controlsOn = true;
        }
        introStep++;
    }

    /**
     * Drop-in sequence for phase 7. Step 0 waits 6 ticks, starts the DropSprite's fall and begins
     * descending. Step 1 falls until the next position passes targetY, snaps to it and faces
     * targetX. Step 2 waits for the drop's phase 2 and awards its points. Steps 3 to 5 walk right
     * toward targetX, play state 11, then walk and release the player.
     */
    private void runSequence() {
        switch (seqStep) {
            case 0:
                seqTimer++;
                if (seqTimer > 5) {
                    seqStep++;
                    seqTimer = 0;
                    DropSprite drop;
                    (drop = (DropSprite) linkedSprite).startFall();
                    accelY = 1024;
                    speedY = 1024;
                    scene.closeStores();
                }
                break;
            case 1:
                accelY = 1024;
                if (posY + deltaY > targetY) {
                    posY = targetY;
                    speedY = 0;
                    deltaY = 0;
                    seqStep++;
                    if (posX < targetX) {
                        facingRight = true;
                    }
                    else {
                        facingRight = false;
                    }
                    enterState(0);
                }
                break;
            case 2:
                {
                    accelY = 0;
                    seqTimer++;
                    DropSprite drop = (DropSprite) linkedSprite;
                    if (seqTimer > 5 && drop.phase == 2) {
                        int points = drop.getPoints();
                        addPoints(points, drop.posX >> 10, drop.posY >> 10);
                        // A drop worth 8000 points or more also gives a life, shown 60 px right of
                        // and 33 px above the drop.
                        if (points >= 8000) {
                            addLife((drop.posX >> 10) + 60, (drop.posY >> 10) - 53 + 20);
                        }
                        enterState(2);
                        seqStep++;
                        seqTimer = 0;
                    }
                    posY = targetY;
                    break;
                }
            case 3:
                // When the timer passes 10 on the same tick the walk is already done, seqStep
                // rises twice and step 4 is skipped. The walk only goes right, so with posX
                // already at or past targetX the step ends at once.
                seqTimer++;
                if (seqTimer > 10) {
                    seqStep++;
                    enterState(11);
                    seqTimer = 0;
                }
                if (posX < targetX) {
                    posX += 5120;
                    if (posX > targetX) {
                        posX = targetX;
                    }
                }
                else {
                    seqStep++;
                    enterState(11);
                }
                posY = targetY;
                break;
            case 4:
                posY = targetY;
                seqTimer++;
                if (animEnded && seqTimer > 30) {
                    seqTimer = 0;
                    seqStep++;
                    enterState(2);
                }
                break;
            case 5:
                // Releases the player only once posX has reached targetX, clearing blocked and
                // returning to state 0. savedSector is reset on every tick of this step.
                if (posX < targetX) {
                    posX += 5120;
                    if (posX > targetX) {
                        posX = targetX;
                    }
                }
                else {
                    blocked = false;
                    scene.getEngine().clearCurrentKey();
                    enterState(0);
                    TouchRegions regions;
                    (regions = TouchRegions.getInstance()).clearHit();
                }
                posY = targetY;
                ActorManager.savedSector = -1;
                break;
            default:
                break;
        }
    }

    /**
     * Calls checkExit again during drawing. The HUD and the fade are not drawn in controlMode 2.
     */
    public void drawExtras(Graphics g) {
        checkExit();
        switch (controlMode) {
            case 2:
                return;
            default:
                drawHud(g);
                drawFade(g);
                return;
        }
    }

    /**
     * Draws the clock as timeLeft / 1000, the coin count at x 30 and the lives at x 220, with
     * their icons. The clip is reset after renderShake, so later drawing covers the full 240 × 320
     * screen.
     */
    private void drawHud(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(16711680);
        ActorManager.drawSprite(graphics, 88, 2, 2);
        ActorManager.drawNumber(graphics, 140, 4, (int) (timeLeft / 1000L), 1);
        ActorManager.drawSprite(graphics, 2, 2, 1);
        ActorManager.drawSprite(graphics, 20, 5, 20);
        ActorManager.drawNumber(graphics, 30, 4, coins, 0);
        ActorManager.drawSprite(graphics, 190, 2, 0);
        ActorManager.drawSprite(graphics, 212, 4, 20);
        ActorManager.drawNumber(graphics, 220, 4, lives, 0);
        stage.renderShake(graphics);
        graphics.setClip(0, 0, 240, 320);
    }

    public final void draw(Graphics g, int x, int y) {
        // Odd blinkTimer values skip the sprite, so the 40 ticks set by switchTo hide it on 20 of
        // them. Pending stage effects are drawn either way.
        if (blinkTimer % 2 == 0) {
            super.draw(g, x, y);
        }

        stage.renderPending(g);
    }

    /** 淡出计时为正，淡入计时为负 */
    private void tickFade() {
        if (fadeTimer == 0) {
            return;
        }
        // onFadeComplete runs when the count-down ends, at the midpoint where the screen is fully
        // covered. onFadeStart runs when the count-up ends.
        if (fadeTimer > 0) {
            fadeTimer--;
            if (fadeTimer == 0) {
                fadeTimer = -10;
                onFadeComplete();
            }
        }
        else {
            fadeTimer++;
            if (fadeTimer == 0) {
                onFadeStart();
            }
        }
    }

    /**
     * Acts only while blocked. Phase 6 restarts the level. Phase 10 moves the player to the spawn
     * tile in its sector and rebuilds the view, so spawnX 3 with tileW 16 gives posX 49152, which
     * is 48 px. Phase 11 ends the game (nextState 8) when no lives remain, and otherwise restarts.
     */
    private void onFadeComplete() {
        if (blocked) {
            switch (phase) {
                case 6:
                    scene.restartLevel();
                    break;
                case 7:
                case 8:
                case 9:
                    break;
                case 10:
                    posX = (spawnX << 10) * tileMap.tileW;
                    posY = (spawnY << 10) * tileMap.tileH;
                    tileMap.setZone(spawnSector);
                    GameCanvas canvas;
                    (canvas = scene.getEngine()).initView(this, stage.getViewWidth(), stage.getViewHeight());
                    tileMap.resetCache();
                    break;
                case 11:
                    if (lives <= 0) {
                        scene.nextState = 8;
                        scene.closeStores();
                    }
                    else {
                        scene.restartLevel();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * When the fade has fully cleared while blocked, phase 6 releases the player and phase 10
     * begins the phase 9 walk-out with fresh counters.
     */
    private void onFadeStart() {
        if (blocked) {
            switch (phase) {
                case 6:
                    phase = -1;
                    blocked = false;
                    break;
                case 7:
                case 8:
                case 9:
                    break;
                case 10:
                    phase = 9;
                    moveSteps = 0;
                    pushDistance = 0;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Closes black side strips and top and bottom bands in 20ths of the screen. fadeTimer 10 gives
     * sides of 240 × 1 / 20 = 12 px and bands of 16 px. fadeTimer 1 gives 120 px and 160 px, which
     * covers everything. Negative values reopen it from -10, full, to -1, 12 px.
     */
    private void drawFade(Graphics graphics) {
        if (fadeTimer == 0) {
            return;
        }
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        int sideWidth;
        int bandHeight;
        if (fadeTimer > 0) {
            sideWidth = 240 * (10 - fadeTimer + 1) / 20;
            bandHeight = 320 * (10 - fadeTimer + 1) / 20;
        }
        else {
            sideWidth = 240 * -fadeTimer / 20;
            bandHeight = 320 * -fadeTimer / 20;
        }
        graphics.fillRect(0, 0, sideWidth, 320);
        graphics.fillRect(240 - sideWidth, 0, sideWidth, 320);
        graphics.fillRect(sideWidth, 0, 240 - 2 * sideWidth, bandHeight);
        graphics.fillRect(sideWidth, 320 - bandHeight, 240 - 2 * sideWidth, bandHeight);
    }

    public final int getFrontX(int value) {
        return super.getFrontX(value);
    }

    public final int getHeadY(int value) {
        return super.getHeadY(value);
    }

    /**
     * Ignored entirely in controlMode 1. Gravity is restored whenever a carrier is attached.
     * prevStateBits records the old state, so branches can depend on where the player came from.
     */
    protected void enterState(int state) {
        switch (controlMode) {
            case 1:
                return;
            default:
                if (carrier != null) {
                    accelY = Actor.GRAVITY;
                }
                prevStateBits = stateBits;
                stateBits = state;
                switch (stateBits) {
                    case 0:
                        accelX = 0;
                        speedX = 0;
                        speedY = 0;
                        // Coming from state 4, the current animation is kept unless it is frame 4.
                        if (frameNo != 4 && prevStateBits == 4) {
                            break;
                        }
                        setAnimation(0);
                        break;
                    case 1:
                        setAnimation(1);
                        break;
                    case 2:
                        setAnimation(2);
                        break;
                    case 3:
                        setAnimation(3);
                        break;
                    case 4:
                        accelX = 0;
                        blocked = false;
                        releasePlatform();
                        // The jump speed depends on whether the player was moving horizontally.
                        // The jump animation is not restarted when coming from states 3 or 5.
                        if (speedX == 0) {
                            speedY = jumpVelocity;
                        }
                        else {
                            speedY = jumpVelocityRun;
                        }
                        if (prevStateBits != 3 && prevStateBits != 5) {
                            setAnimation(4);
                        }
                        break;
                    case 5:
                        accelX = 0;
                        speedY = -springVelocity;
                        setAnimation(5);
                        break;
                    case 11:
                        setAnimation(9);
                        break;
                    case 12:
                        setAnimation(10);
                        break;
                    case 13:
                        setAnimation(11);
                        break;
                    case 15:
                        break;
                    // Unlisted states use their own number as the animation, as state 6 and state
                    // 7 do. State 15 keeps the current one.
                    default:
                        setAnimation(state);
                        break;
                }
                return;
        }
    }

    /**
     * enterState runs on the target before the motion fields are copied, so the copied
     * speeds overwrite those set on state entry, such as a jump speed. controlMode is not copied.
     */
    protected final void copyTo(GameLevel other) {
        other.facingRight = facingRight;
        other.enterState(stateBits);
        other.prevOnGround = prevOnGround;
        other.onGround = onGround;
        other.carrier = carrier;
        other.posX = posX;
        other.posY = posY;
        other.frameTimer = frameTimer;
        other.accelX = accelX;
        other.accelY = accelY;
        other.speedX = speedX;
        other.speedY = speedY;
        other.deltaX = deltaX;
        other.deltaY = deltaY;
        other.waitTimer = waitTimer;
        other.prevPosY = prevPosY;
        other.prevPosX = prevPosX;
        other.contactFlags = contactFlags;
        other.lastContact = lastContact;
        other.lastGround = lastGround;
    }

    /**
     * Returns null and changes nothing when already of newType. Otherwise it spawns the new
     * instance, copies state, records the type to return to, and swaps it into the stage.
     */
    public final GameLevel switchTo(int newType) {
        if (type == newType) {
            return null;
        }
        else {
            // ActorManager.counter is set to the new type before the instance is obtained from
            // stage.findObject. The new instance then takes over this one's motion.
            ActorManager.counter = newType;
            GameLevel next = (GameLevel) stage.findObject(newType, -1);
            copyTo(next);
            next.returnLevel = type;
            stage.setFocus(next);
            int tileW = tileMap.tileW;
            int tileH = tileMap.tileH;
            int edgeX = (posX >> 10) + next.boxRight;
            // The rows checked are the box's span at the moved position, trimmed by 2 px at the
            // top and bottom.
            int topY = (posY + deltaY >> 10) + boxTop + 2;
            int bottomY = (posY + deltaY >> 10) + boxBottom - 2;
            int column;
            // When the new box reaches farther right and the column under its right edge holds a
            // tile greater than 0 in those rows, the new instance is moved left by the difference.
            // boxRight 8 becoming 12 moves it 4 px left.
            if (boxRight < next.boxRight) {
                column = edgeX / tileW * tileW;
                int firstRow = topY / tileH * tileH;

                int lastRow = bottomY / tileH * tileH;
                for (int row = firstRow; row <= lastRow; row += tileH) {
                    int tile;
                    if ((tile = tileMap.getTileAt(column, row)) > 0) {
                        next.posX -= next.boxRight - boxRight << 10;
                        break;
                    }
                }
            }

            // Likewise for a new box reaching farther left. boxLeft -8 becoming -12 gives posX -=
            // (-4 << 10), a 4 px move right.
            if (boxLeft > next.boxLeft) {
                edgeX = (posX >> 10) + next.boxLeft;
                column = edgeX / tileW * tileW;
                int firstRow = topY / tileH * tileH;

                int lastRow = bottomY / tileH * tileH;
                for (int row = firstRow; row <= lastRow; row += tileH) {
                    int tile;
                    if ((tile = tileMap.getTileAt(column, row)) > 0) {
                        next.posX -= next.boxLeft - boxLeft << 10;
                        break;
                    }
                }
            }
            next.blinkTimer = 40;
            switch (controlMode) {
                case 1:
                    // copyTo does not carry controlMode, so water mode is entered again on the new
                    // instance.
                    next.enterWater();
                    break;
                default:
                    break;
            }

            stage.setPlayers(this, next);
            return next;
        }
    }

    /**
     * Does nothing in this class. handleIdle and handleMovement call it on key 16.
     */
    protected void onPowerUse() {
    }

    /**
     * Ignored while knocked out or for 0 points. A total of 999500 plus 1000 becomes 500 and shows
     * an extra 10000 effect. The stage shakes on every award.
     */
    public final void addPoints(int points, int x, int y) {
        if (stateBits != 12 && points != 0) {
            score += points;
            if (score >= 1000000) {
                score -= 1000000;
                stage.addEffect(10000, x, y);
            }
            stage.addEffect(points, x, y);
            stage.shake();
        }
    }

    /**
     * Has no effect while knocked out. Otherwise the new count is stored at once.
     */
    public final void addLife(int x, int y) {
        if (stateBits == 12) {
            return;
        } else {
            lives++;
            scene.setStoredLives(lives);
            stage.addEffect(10000, x, y);
        }
    }

    /**
     * Starts the phase 8 entry walk. moveCode 23 walks with moveDir 2, and later with moveKeyIndex
     * 3 in phase 9. All motion stops and controlMode returns to 0.
     */
    public final void enterLevel(int moveCode, int tileX, int tileY, int sector, int extra) {
        moveDir = moveCode / 10;
        moveKeyIndex = moveCode % 10;
        moveSteps = 0;
        spawnX = tileX;
        spawnY = tileY;
        spawnSector = sector;
        blocked = true;
        speedY = 0;
        accelY = 0;
        deltaY = 0;
        speedX = 0;
        accelX = 0;
        autoRun = false;
        controlsOn = false;
        phase = 8;
        controlMode = 0;
        enterState(0);
    }

    /**
     * Starts the phase 12 intro from step 0. introDone is left as it is.
     */
    public final void beginRespawn() {
        blocked = true;
        speedY = 0;
        accelY = 0;
        deltaY = 0;
        speedX = 0;
        accelX = 0;
        autoRun = false;
        controlsOn = false;
        phase = 12;
        controlMode = 0;
        enterState(0);
        introStep = 0;
    }

    /**
     * Both phases call enterState(0) first on every tick, which zeroes speeds, and then move posX
     * or posY by 2048 directly.
     */
    private final void runTimedMove(int movePhase) {
        if (movePhase == 8) {
            enterState(0);
            // moveDir 0 increases posY, 1 decreases it, and 2 and 3 move right and left. Any other
            // value skips the walk and starts the fade to phase 10 at once.
            switch (moveDir) {
                case 0:
                    posY += 2048;
                    break;
                case 1:
                    posY -= 2048;
                    break;
                case 2:
                    if (!facingRight) {
                        facingRight = true;
                        enterState(0);
                    }
                    posX += 2048;
                    if (moveSteps >= 8) {
                        enterState(15);
                    }
                    break;
                case 3:
                    if (facingRight) {
                        facingRight = false;
                        enterState(0);
                    }
                    posX -= 2048;
                    if (moveSteps >= 8) {
                        enterState(15);
                    }
                    break;
                default:
                    fadeTimer = 10;
                    phase = 10;
                    pushDistance = 0;
                    break;
            }
            moveSteps++;
            // After 17 ticks the fade starts. onFadeComplete moves the player to the spawn tile,
            // and onFadeStart begins phase 9.
            if (pushDistance < 32768) {
                pushDistance += 2048;
            } else {
                fadeTimer = 10;
                phase = 10;
                pushDistance = 0;
            }
        } else if (movePhase == 9) {
            enterState(0);
            // Walks out along moveKeyIndex for 17 ticks, then hands control back. Any other index
            // hands control back at once.
            switch (moveKeyIndex) {
                case 0:
                    if (!facingRight) {
                        facingRight = true;
                        enterState(0);
                    }
                    posY += 2048;
                    if (pushDistance < 32768) {
                        pushDistance += 2048;
                        break;
                    }
                    blocked = false;
                    pushDistance = 0;
                    phase = -1;
                    controlsOn = true;
                    break;
                case 1:
                    if (!facingRight) {
                        facingRight = true;
                        enterState(0);
                    }
                    posY -= 2048;
                    if (pushDistance < 32768) {
                        pushDistance += 2048;
                        break;
                    }
                    blocked = false;
                    phase = -1;
                    controlsOn = true;
                    pushDistance = 0;
                    break;
                case 2:
                    posX += 2048;
                    if (moveSteps < 4) {
                        facingRight = true;
                        enterState(15);
                    } else {
                        enterState(0);
                    }
                    if (pushDistance < 32768) {
                        pushDistance += 2048;
                        break;
                    }
                    blocked = false;
                    phase = -1;
                    controlsOn = true;
                    pushDistance = 0;
                    break;
                case 3:
                    posX -= 2048;
                    if (moveSteps < 4) {
                        facingRight = false;
                        enterState(15);
                    } else {
                        enterState(0);
                    }
                    if (pushDistance < 32768) {
                        pushDistance += 2048;
                        break;
                    }
                    blocked = false;
                    phase = -1;
                    controlsOn = true;
                    pushDistance = 0;
                    break;
                default:
                    blocked = false;
                    phase = -1;
                    controlsOn = true;
                    pushDistance = 0;
                    break;
            }
            moveSteps++;
        }
    }

    /**
     * Damage is ignored while knocked out or blinking.
     */
    protected void checkDeath() {
        if (!isKnockedOut() && !isBlinking()) {
            knockOut();
        }
    }

    /**
     * Writes the static session values to the scene's stores. restoreState reads the same five
     * back.
     */
    public final void saveState() {
        scene.setStoredStage(savedTimer);
        scene.setStoredMode(powerUp);
        scene.setStoredLives(lives);
        scene.setStoredScore(score);
        scene.setStoredCoins(coins);
    }

    /**
     * Calling it again has no effect. enterState must run before controlMode becomes 1,
     * because it is ignored in that mode.
     */
    public final void enterWater() {
        switch (controlMode) {
            case 1:
                return;
            default:
                enterState(7);
                controlMode = 1;
                accelY = 256;
                return;
        }
    }

    /**
     * Mode 1 uses the weaker 256, so a head bump while in water mode keeps that weight.
     */
    public final void applyGravity() {
        switch (controlMode) {
            case 1:
                accelY = 256;
                return;
            default:
                accelY = Actor.GRAVITY;
                return;
        }
    }

    public final void refreshCache() {
        rebuildCache();
    }

    /**
     * Marks the levels given by first and second as done. A negative value marks nothing.
     */
    public final void collectBonuses(int first, int second, int third, int fourth) {
        if (first >= 0) {
            scene.markLevelDone(first);
        }

        if (second >= 0) {
            scene.markLevelDone(second);
        }

    }

    public final void restoreState() {
        savedTimer = scene.getStoredStage();
        powerUp = (byte) scene.getStoredMode();
        lives = scene.getStoredLives();
        score = scene.getStoredScore();
        coins = scene.getStoredCoins();
    }

    /**
     * Draws a panel 180 px wide at x 30. Its height is 20 × 4 + 36 = 116, so it is centred at y
     * (320 − 116) / 2 = 102. Values start 11 px past the width of the first label. Coins, score
     * and lives fill rows 1 to 3. Row 4 shows the power-up's icon or the no-item text.
     */
    public final void drawInfoPanel(Graphics g) {
        int rectX = 0;
        int rectY = 0;
        int rectHeight = 0;
        int rectWidth = 0;
        int lineHeight = 0;
        int text = g.getFont().stringWidth(HUD_LABELS[0]) + 10 + 1;
        int panelHeight = 20 * HUD_LABELS.length + 36;
        int panelWidth = 0;
        int padding = (320 - panelHeight) / 2;
        scene.drawPanel(g, 30, padding, 180, panelHeight);

        for (int row = 0; row < HUD_LABELS.length; row++) {
            GameController.drawOutlinedText(g, HUD_LABELS[row], 40,
                    padding + 15 + row * 20, 16776960, 13530624, 20);
        }

        if (powerUp <= 0) {
            GameController.drawOutlinedText(g, NO_ITEM_LABELS[0], 30
                            + text, padding + 15 + 60, 16776960, 13530624,
                    20);
        }

        GameCanvas canvas = scene.getEngine();
        ActorManager.drawNumber(g, 30 + text, padding + 18, coins, 0);
        ActorManager.drawNumber(g, 30 + text, padding + 18 + 20, score, 0);
        ActorManager.drawNumber(g, 30 + text, padding + 18 + 40, lives,
                0);
        if (powerUp > 0) {
            switch (powerUp) {
                case 32:
                    ActorManager.drawSprite(g, 30 + text, padding + 15
                            + 60, 3);
                    break;
                case 33:
                    ActorManager.drawSprite(g, 30 + text, padding + 15
                            + 60, 5);
                    break;
                case 34:
                    ActorManager.drawSprite(g, 30 + text, padding + 15
                            + 60, 4);
                    break;
                case 35:
                    ActorManager.drawSprite(g, 30 + text, padding + 15
                            + 60, 6);
                    break;
                default:
                    break;
            }
        }

        ActorManager.drawHudRight(g);
        int keys;
        // Key 131072 sets scene.nextState to 5 and consumes the key and the touch hit.
        if ((keys = canvas.getCurrentKey()) == 131072) {
            scene.nextState = 5;
            canvas.clearCurrentKey();
            canvas.resetKeyBuffer();
            TouchRegions regions;
            (regions = TouchRegions.getInstance()).clearHit();
        }
    }

    public final void throwShot() {
        shotCooldown = 3;
        Actor shot;
        // Returns without effect if the spawn fails. Otherwise the shot starts at the front edge
        // of the box, moving 8 px per tick outward and downward.
        if ((shot = (ThrownShot) stage.findObject(11, -1)) == null) {
            return;
        }

        // boxTop / 3 uses integer division, so boxTop -20 gives -6 px.
        shot.setY(posY + (boxTop / 3 << 10));
        shot.speedY = 8192;
        if (facingRight) {
            shot.posX = posX + (boxRight << 10);
            shot.speedX = 8192;
            return;
        }
        shot.posX = posX + (boxLeft + shot.boxLeft << 10);
        shot.speedX = -8192;
    }

    /**
     * Places the held power-up object at the player's x and 2 tiles below viewY (tileH << 11):
     * with tileH 16, that is 32 px down. powerUp becomes -1 even when no object could be placed.
     */
    public final void dropCarried() {
        if (powerUp <= 0) {
            return;
        }
        GameCanvas canvas;
        int dropY = (canvas = scene.getEngine()).viewY
                + (tileMap.tileH << 11);
        Actor item;
        if ((item = stage.findObject(powerUp, -1)) != null) {
            item.posX = posX;
            item.posY = dropY;
            item.prevPosY = dropY;
        }
        powerUp = -1;
    }

    /**
     * Returns true and stores the mode when the item is taken. 34 is refused. 32 is taken only
     * with nothing held. 33 is taken unless 33 is already held. 35 is taken unless 33 is held. Any
     * other kind is refused.
     */
    public final boolean tryPickup(int kind) {
        if (kind == 34) {
            return false;
        }
        if (kind == 32) {
            if (powerUp <= 0) {
                powerUp = 32;
                scene.setStoredMode(powerUp);
                spawnGoldLight();
                return true;
            }

            return false;
        }

        if (kind == 33) {
            if (powerUp != 33) {
                powerUp = 33;
                scene.setStoredMode(powerUp);
                spawnGoldLight();
                return true;
            }

            return false;
        }

        if (kind == 35 && powerUp != 33) {
            powerUp = 35;
            scene.setStoredMode(powerUp);
            spawnGoldLight();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Shows object 63 at the player with animation 1, or logs a message when none is available.
     */
    private void spawnGoldLight() {
        Actor light;
        if ((light = (FollowSprite) stage.findObject(63, -1)) != null) {
            light.posX = posX;
            light.posY = posY;
            light.prevPosY = posY;
            light.setAnimation(1);
        } else {
            System.out.println("no gold light!!!!");
        }
    }

    /**
     * Freezes the player in phase 13 with state 11 and flushes all input. runGoal then waits 30
     * ticks.
     */
    public final void beginGoal() {
        blocked = true;
        phase = 13;
        enterState(11);
        controlsOn = false;
        GameCanvas canvas = scene.getEngine();
        ActorManager.savedSector = -1;
        canvas.clearCurrentKey();
        canvas.resetKeyBuffer();
        TouchRegions regions;
        (regions = TouchRegions.getInstance()).clearHit();
        goalTimer = 30;
        enterState(11);
    }

    /**
     * For 30 ticks all motion is held at 0. After that, once the animation has ended, each tick
     * sets nextState 9 when currentLevel is 8, and otherwise requests level 20.
     */
    private final void runGoal() {
        if (goalTimer > 0) {
            --goalTimer;
            speedX = 0;
            accelX = 0;
            deltaX = 0;
            speedY = 0;
            accelY = 0;
        } else if (animEnded) {
            if (scene.currentLevel == 8) {
                scene.nextState = 9;
            } else {
                scene.requestLevelStart(20);
            }
        }
    }

    /**
     * Returns true while the count stays above 0. From 3, the calls return true, true, then false.
     */
    public final boolean tickWait() {
        waitTimer--;
        if (waitTimer > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Loads movement tuning from config entries 32 to 43. springVelocity ends up holding the
     * negated entry 39.
     */
    public static final void readConfig(byte[] data) {
        walkMaxSpeed = ResourceUtil.readEntryInt(data, 32);
        runAccel = ResourceUtil.readEntryInt(data, 33);
        runMaxSpeed = ResourceUtil.readEntryInt(data, 34);
        turnAccel = ResourceUtil.readEntryInt(data, 35);
        brakeAccel = ResourceUtil.readEntryInt(data, 36);
        jumpVelocity = -ResourceUtil.readEntryInt(data, 37);
        jumpVelocityRun = -ResourceUtil.readEntryInt(data, 38);
        springVelocity = -ResourceUtil.readEntryInt(data, 39);
        Actor.GRAVITY = ResourceUtil.readEntryInt(data, 40);
        MAX_BOUNCE_FRAMES = ResourceUtil.readEntryInt(data, 41);
        int jumpHeight;
        // GRAVITY and MAX_BOUNCE_FRAMES are read above because solveRoot takes them. The jump
        // speeds kept are those solved from the heights in entries 42 and 43, given in pixels and
        // shifted to fixed point.
        int height = (jumpHeight = ResourceUtil.readEntryInt(data, 42)) << 10;
        jumpVelocity = -ResourceUtil.solveRoot(MAX_BOUNCE_FRAMES, Actor.GRAVITY, height);
        int runJumpHeight;
        int runHeight = (runJumpHeight = ResourceUtil.readEntryInt(data, 43)) << 10;
        jumpVelocityRun = -ResourceUtil.solveRoot(MAX_BOUNCE_FRAMES, Actor.GRAVITY, runHeight);
    }

}
