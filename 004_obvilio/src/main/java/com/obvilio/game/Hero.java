/*
 * Drives an AI actor through its physics and a frame-based state machine. Each tick, step moves
 * the actor, resolves tile contacts and advances its timers. think then runs updateState, which
 * advances the script for the current frame, and decideMove, which picks a jump, walk or attack
 * based on where stage.getHero() stands. chooseAttack fixes attackKind and attackRange, and each
 * attack chain returns to idle through launch, a hop away from the player. Static fields such as
 * health, spawned and the three slot indices are shared by every instance and tie the actor to the
 * objects it places on frame 8.
 */
package com.obvilio.game;

import com.obvilio.engine.GameHost;
import com.obvilio.engine.GameUtils;
import com.obvilio.engine.MapScene;
import com.obvilio.engine.Sprite;

import javax.microedition.lcdui.Graphics;

/**
 * AI actor for typeIds 26, 200, 300 and 400. The low bits of frame drive the state machine in
 * updateState. Positions use 1024 units per tile index, since tileAt takes posX >> 10, so 0x2800
 * is 10 tiles.
 */
public class Hero extends PhysicsActor {

    /**
     * Full health; drawOverlay draws the bar as health / 3, so 108 fills 36 of the 38-pixel
     * trough.
     */
    private static final int MAX_HP = 108;
    /**
     * Only used as STUCK_TICKS / 5, giving 20 ticks of guarding after recovery from frame 12.
     */
    private static final int STUCK_TICKS = 100;
    /**
     * While dashing, dashTicks counts up to this, so tile 2 stops blocking for 6 step calls.
     */
    private static final int DASH_TICKS = 6;
    /**
     * cooldown counts back up to this cap after frame 9 resets it to 0, and decideMove stands idle
     * instead of walking until it gets there.
     */
    private static final int COOLDOWN_TICKS = 10;

    /**
     * Refreshed from isActive on every step.
     */
    public static boolean movable;
    /**
     * Set when frame 8 places its extra objects and cleared by frame 5 once all three slots are 0;
     * while set, the mode-4 roll bound drops from 6 to 5 and a type-0 hit takes the teleport
     * branch in canBeHitBy.
     */
    public static boolean spawned;
    /**
     * Makes the mode-4 defeat outcome in frame 12 happen once.
     */
    public static boolean flagged;
    /**
     * True while frame 7 is placing its row of type-37 objects; frame 0 resets it.
     */
    public static boolean spiking;

    // Indices into MapScene.objects; cleared when those objects are removed.
    public static int slotOne;
    public static int slotTwo;
    public static int slotThree;

    // Remaining health, drawn as the overlay bar.
    public static int health;
    public static int countdown;
    /**
     * When true, think returns at once, so neither updateState nor decideMove runs, though step
     * physics still applies.
     */
    public boolean halted;

    /**
     * Selects per-stage behaviour: 1 and 2 drive the dialog and map switch in step, 4 and 6 choose
     * the attack sets, and 3, 4 and 6 choose the defeat outcome in frame 12.
     */
    static int mode;

    private int cooldown;
    /**
     * Ticks spent in frame 0; an attack needs at least 3, and turning around resets it.
     */
    private int groundTicks;
    /**
     * Frame to enter for the chosen attack: 2, 3, 4, 6 or 8.
     */
    private int attackKind;
    private int guardTicks;
    /**
     * Largest horizontal distance, in position units, at which the chosen attack may start.
     */
    private int attackRange;
    /**
     * Counts ticks in frame 12 or with negative health; recovery from frame 12 waits for 10.
     */
    private int idleTicks;
    /**
     * While true, decideMove returns immediately; launch, falling and the attack frames set it,
     * and frame 0 clears it.
     */
    private boolean locked;
    /**
     * Set when chooseAttack rolls an attack and cleared when that chain ends, so no new roll
     * happens mid-attack.
     */
    private boolean busy;
    /**
     * While true, isBlockingTile lets tile 2 through so the actor can drop past it.
     */
    private boolean dashing;
    private int dashTicks;
    /**
     * X positions for the three effects triggered on frame 8, filled by placeSpawns.
     */
    private int spawnX1;
    private int spawnX2;
    private int spawnX3;
    /**
     * Set on recovery from frame 12; canBeHitBy ignores every hit until it clears.
     */
    public boolean guarding;

    /**
     * health is static, so constructing any instance refills the shared bar to MAX_HP.
     */
    public Hero(int type, GameHost stage) {
        super(type, stage);
        health = MAX_HP;
        cooldown = COOLDOWN_TICKS;
        pendingCount = 0;
    }

    @Override
    public boolean load(byte[] data) {
        // Repeats the constructor's reset after the base load, and returns true whatever the base
        // load returned.
        super.load(data);
        health = MAX_HP;
        cooldown = COOLDOWN_TICKS;
        pendingCount = 0;
        return true;
    }

    @Override
    public void step() {
        // Repeats the integration from PhysicsActor.step without calling it, adding frame-11
        // landing rules and the per-tick timers below.
        advanceAnim();
        // Movement this tick uses the velocity from before acceleration; velX or velY changes made
        // later in the tick move the actor only on the next step.
        deltaX = velX;
        deltaY = velY;

        // Apply acceleration and clamp to configured max velocities.
        velX += accelX;
        if (accelX > 0 && velX > maxVelX) velX = maxVelX;
        if (accelX < 0 && velX < -maxVelX) velX = -maxVelX;
        velY += accelY;
        if (accelY > 0 && velY > maxVelY) velY = maxVelY;
        if (accelY < 0 && velY < -maxVelY) velY = -maxVelY;

        // Resolve collisions based on current contact flags.
        if (hitLeftWall()) onWallHit();
        if (hitRightWall()) onRightWallHit();

        // A knockback (frame 11) that reaches ground stops and becomes downed frame 12, starting a
        // vertical assets slide if none is running; any other frame goes through onGrounded.
        if (hitGround()) {
            if (this.frame == 11) {
                velX = 0;
                setFrame(12 | flipBits);
                if (!assets.isSlidingY()) assets.startSlide(false, true);
            } else {
                onGrounded();
            }
        } else if (hitPlatform()) {
            if (this.frame == 11) {
                velX = 0;
                // On a platform the knocked-back actor is also lifted 0x2000 units (8 tiles)
                // before entering frame 12.
                posY -= 0x2000;
                setFrame(12 | flipBits);
            } else {
                onGrounded();
            }
        } else if (hitCeiling()) {
            onCeilingHit();
        } else {
            onAirborne();
        }

        // Drop-through: tile 2 stays passable for a few ticks.
        if (dashing) {
            dashTicks++;
            if (dashTicks >= DASH_TICKS) {
                dashing = false;
            }
        } else {
            dashTicks = 0;
        }

        // Feeds the frame-12 recovery wait; it keeps counting while health is negative.
        if (this.frame == 12 || health < 0) {
            idleTicks++;
        } else {
            idleTicks = 0;
        }

        // Active while not in frames 11 or 12.
        movable = isActive();

        if (cooldown < COOLDOWN_TICKS) {
            cooldown++;
        }

        if (this.frame == 0) {
            groundTicks++;
        } else {
            groundTicks = 0;
        }

        // Guard lasts STUCK_TICKS / 5 = 20 ticks, after which hits register again.
        if (guarding) {
            guardTicks++;
            if (guardTicks >= STUCK_TICKS / 5) {
                guarding = false;
            }
        } else {
            guardTicks = 0;
        }

        // Runs on every tick the actor is inside the 176 << 10 = 180224-unit camera span; being
        // more than 0x7800 units (30 tiles) below cameraY selects the next map.
        if (mode == 2) {
            // Inside the round: reload the dialog line; far enough down, switch map.
            if (posX > assets.cameraX && posX < assets.cameraX + (176 << 10)) {
                if (posY > assets.cameraY + 0x7800) {
                    GameScreen.mapId = 7;
                    GameScreen.screenState = 20;
                }
                GameScreen.lineIndex = 0;
                GameScreen.dialogData = GameUtils.loadString(GameScreen.dialogPath, GameScreen.chapter);
                GameScreen.currentLine = GameUtils.getLine(GameScreen.dialogData, GameScreen.lineIndex);
                GameScreen.speakerName = GameUtils.getPrefix(GameScreen.currentLine);
                GameScreen.portraitId = GameUtils.getPercentDigit(GameScreen.currentLine);
                GameScreen.dialogBody = GameUtils.getSuffix(GameScreen.currentLine);
            }
        }

        // Same as mode 2 but with map 2, and lineIndex is kept rather than rewound to 0.
        if (mode == 1) {
            // Inside the round: reload the dialog line; far enough down, switch map.
            if (posX > assets.cameraX && posX < assets.cameraX + (176 << 10)) {
                if (posY > assets.cameraY + 0x7800) {
                    GameScreen.mapId = 2;
                    GameScreen.screenState = 20;
                }
                GameScreen.dialogData = GameUtils.loadString(GameScreen.dialogPath, GameScreen.chapter);
                GameScreen.currentLine = GameUtils.getLine(GameScreen.dialogData, GameScreen.lineIndex);
                GameScreen.speakerName = GameUtils.getPrefix(GameScreen.currentLine);
                GameScreen.portraitId = GameUtils.getPercentDigit(GameScreen.currentLine);
                GameScreen.dialogBody = GameUtils.getSuffix(GameScreen.currentLine);
            }
        }

        // Applied last, after every handler, using the deltas captured at the top of the tick.
        posX += deltaX;
        posY += deltaY;
    }

    @Override
    public void think() {
        // Only the four listed types run the AI; updateState goes first so decideMove sees any
        // frame it just set.
        if (halted) {
            return;
        }
        switch (type) {
            case 26:
            case 200:
            case 300:
            case 400:
                updateState();
                decideMove();
                break;
            default:
                break;
        }
    }

    private boolean isActive() {
        if (this.frame == 11 || this.frame == 12) {
            return false;
        }
        return true;
    }

    /**
     * Takes at most one branch per tick by comparing positions with stage.getHero(): vertical gaps
     * outrank horizontal ones, and a horizontal gap counts only beyond 0x2800 units (10 tiles).
     */
    private void decideMove() {
        Sprite player;
        if (locked) {
            return;
        }
        if (posY - stage.getHero().posY > 0x4000) {
            // Player is high above; jump to track them.
            player = stage.getHero();
            // Jumps only while the player is in frame 0, hopping 0x1800 toward the facing side
            // with an upward 0x5000 start and a fall cap of 0x3e00.
            if (player.frame == 0) {
                if (isFlipped) {
                    launch(-0x1800, -0x5000, -0x1800, 0x3e00);
                } else {
                    launch(0x1800, -0x5000, 0x1800, 0x3e00);
                }
            }
        } else if (stage.getHero().posY - posY > 0xc800) {
            // Player is far below; drop through a tile of kind 2.
            player = stage.getHero();
            // The tile read is at (posX >> 10, (posY + 6) >> 10); a zero-velocity launch then
            // simply falls while dashing makes tile 2 passable.
            if (player.frame == 0 && tileMap.tileAt(posX >> 10, posY + 6 >> 10) == 2) {
                dashing = true;
                launch(0, 0, 0, 0x3e00);
            }
        } else if (stage.getHero().posX - posX > 0x2800) {
            // Player is to the right.
            if (this.frame == 0 || this.frame == 1) {
                // Flipped means not facing right, so it turns with flip 0, unless it is staggered
                // (9) or knocked back (11).
                if (isFlipped) {
                    if (this.frame != 9 && this.frame != 11) {
                        groundTicks = 0;
                        applyAction(0);
                    }
                } else {
                    // Attack if within range, otherwise walk right.
                    if (!busy) {
                        chooseAttack();
                    }
                    // The attack window lies beyond 10 tiles and up to attackRange; for example,
                    // kind 4 with range 0x9800 starts when the player is 10 to 38 tiles away,
                    // after 3 idle ticks and a finished animation.
                    if (Math.abs(stage.getHero().posX - posX) <= attackRange
                            && Math.abs(stage.getHero().posX - posX) > 0x2800) {
                        velX = 0;
                        // A walking actor first drops back to frame 0; the attack itself starts on
                        // a later tick from frame 0.
                        if (this.frame == 1) {
                            applyAction(flipBits);
                        } else if (isAnimDone() && canAttack() && groundTicks >= 3) {
                            setFrame(attackKind | flipBits);
                        }
                    } else {
                        // Walks at 0x2800 per tick in frame 1 when the cooldown is full; during
                        // cooldown applyAction zeroes velX again, so it stands in frame 0.
                        velX = 0x2800;
                        if (cooldown >= COOLDOWN_TICKS) {
                            if (isAnimDone()) {
                                cooldown = COOLDOWN_TICKS;
                                setFrame(1 | flipBits);
                            }
                        } else {
                            applyAction(flipBits);
                        }
                    }
                }
            }
        } else if (posX - stage.getHero().posX > 0x2800) {
            // Player is to the left.
            if (this.frame == 0 || this.frame == 1) {
                // Mirror of the right-hand case; here being flipped means already facing the
                // player.
                if (isFlipped) {
                    if (!busy) {
                        chooseAttack();
                    }
                    if (Math.abs(posX - stage.getHero().posX) <= attackRange
                            && Math.abs(posX - stage.getHero().posX) > 0x2800) {
                        velX = 0;
                        if (this.frame == 1) {
                            applyAction(flipBits);
                        } else if (isAnimDone() && canAttack() && groundTicks >= 3) {
                            setFrame(attackKind | flipBits);
                        }
                    } else {
                        velX = -0x2800;
                        if (cooldown >= COOLDOWN_TICKS) {
                            if (isAnimDone()) {
                                cooldown = COOLDOWN_TICKS;
                                setFrame(1 | flipBits);
                            }
                        } else {
                            applyAction(flipBits);
                        }
                    }
                } else if (this.frame != 9 && this.frame != 11) {
                    groundTicks = 0;
                    // Integer.MIN_VALUE as the flip argument turns it to face left, the same top
                    // bit launch adds to frame 10 for leftward jumps.
                    applyAction(Integer.MIN_VALUE);
                }
            }
        } else if (isAnimDone()) {
            if (this.frame != 0 && this.frame != 12) {
                velX = 0;
                groundTicks = 0;
                applyAction(flipBits);
            }
        }
    }

    /**
     * Rolls only in modes 4 and 6, setting busy, attackKind and attackRange together; elsewhere
     * attackRange stays 0, which no distance over 10 tiles can satisfy.
     */
    private void chooseAttack() {
        int roll;
        if (mode == 6) {
            // Mode 6 picks kind 2 with range 0xcc00 (51 tiles) or kind 3 with 0x10800 (66 tiles).
            switch (GameUtils.randomInt(2)) {
                case 0:
                    busy = true;
                    attackKind = 2;
                    attackRange = 0xcc00;
                    break;
                case 1:
                    busy = true;
                    attackKind = 3;
                    attackRange = 0x10800;
                    break;
                default:
                    break;
            }
        }
        if (mode == 4) {
            // Kinds 2 and 4 each cover two roll values; for example, a roll of 3 gives kind 4 at
            // range 0x9800 (38 tiles), and kinds 6 and 8 reach 0x14000 (80 tiles).
            if (!spawned) {
                roll = GameUtils.randomInt(6);
            } else {
                roll = GameUtils.randomInt(5);
            }
            switch (roll) {
                case 0:
                case 1:
                    busy = true;
                    attackKind = 2;
                    attackRange = 0xcc00;
                    break;
                case 2:
                case 3:
                    busy = true;
                    attackKind = 4;
                    attackRange = 0x9800;
                    break;
                case 4:
                    busy = true;
                    attackKind = 6;
                    attackRange = 0x14000;
                    break;
                case 5:
                    // Only offered while nothing is spawned; locks movement.
                    locked = true;
                    busy = true;
                    attackKind = 8;
                    attackRange = 0x14000;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Locks decisions, sets velocity and the clamp limits step uses, then shows frame 10 facing
     * the direction of travel; -2147483638 is Integer.MIN_VALUE | 10, frame 10 with the top flip
     * bit, and zero horizontal speed keeps the current facing.
     */
    private void launch(int vx, int vy, int maxX, int maxY) {
        locked = true;
        velX = vx;
        velY = vy;
        maxVelX = maxX;
        maxVelY = maxY;
        grounded = false;
        if (velX > 0) {
            setFrame(10);
        } else if (velX < 0) {
            setFrame(-2147483638);
        } else {
            setFrame(10 | flipBits);
        }
    }

    /**
     * Only type 26 can begin an attack, and not while staggered (9), knocked back (11) or downed
     * (12); the other handled types walk but never start one from decideMove.
     */
    @Override
    protected boolean canAttack() {
        switch (type) {
            case 26:
                switch (this.frame) {
                    case 9:
                    case 11:
                    case 12:
                        return false;
                    default:
                        return true;
                }
            default:
                return false;
        }
    }

    /**
     * Runs the script for the current frame once per think. Attack chains are 2 to 3, then 3 to 4
     * in mode 4 or a retreat hop in mode 6, and 6 to 7, each ending in launch away from the facing
     * side; checkCollisions runs while an attack frame is still animating.
     */
    private void updateState() {
        switch (this.frame) {
            case 0:
                locked = false;
                spiking = false;
                break;
            case 2:
                if (isAnimDone()) {
                    locked = true;
                    setFrame(3 | flipBits);
                    break;
                }
                checkCollisions();
                break;
            case 3:
                if (isAnimDone()) {
                    if (mode == 6) {
                        busy = false;
                        if (isFlipped) {
                            // Flipped faces left, so the retreat hop goes right with positive
                            // velocity, and the other way when unflipped.
                            launch(0x1800, -0x5000, 0x1800, 0x3e00);
                            break;
                        } else {
                            launch(-0x1800, -0x5000, -0x1800, 0x3e00);
                            break;
                        }
                    } else if (mode == 4 && isAnimDone()) {
                        locked = true;
                        setFrame(4 | flipBits);
                        break;
                    }
                    break;
                } else {
                    checkCollisions();
                    break;
                }
            case 4:
                if (isAnimDone()) {
                    busy = false;
                    if (isFlipped) {
                        launch(0x1800, -0x5000, 0x1800, 0x3e00);
                        break;
                    } else {
                        launch(-0x1800, -0x5000, -0x1800, 0x3e00);
                        break;
                    }
                } else {
                    checkCollisions();
                    break;
                }
            case 5:
                // Clears spawned once hits have zeroed all three stored indices.
                if (slotOne == 0 && slotTwo == 0 && slotThree == 0) {
                    spawned = false;
                }
                checkCollisions();
                break;
            case 6:
                if (isAnimDone()) {
                    locked = true;
                    setFrame(7 | flipBits);
                    break;
                } else {
                    checkCollisions();
                    break;
                }
            case 7:
                if (isAnimDone()) {
                    busy = false;
                    if (isFlipped) {
                        launch(0x1800, -0x5000, 0x1800, 0x3e00);
                        break;
                    } else {
                        launch(-0x1800, -0x5000, -0x1800, 0x3e00);
                        break;
                    }
                } else {
                    // Spawn a row of type-37 objects toward the facing side.
                    spiking = true;
                    int i;
                    if (isFlipped) {
                        // Places a type-37 object every 12 tiles (12288 units), starting 0x2400 (9
                        // tiles) out and 50 tiles (51200) above posY, until the next one would
                        // leave the camera span; facing left with posX 50 tiles past cameraX, they
                        // land at 41, 29, 17 and 5 tiles. This repeats on each tick frame 7
                        // animates.
                        for (i = 0; posX - 0x2400 - (i * 12 << 10) > assets.cameraX; i++) {
                            spawnType37(37, 2, posX - 0x2400 - (i * 12 << 10), posY - 51200);
                        }
                        break;
                    } else {
                        for (i = 0; posX + 0x2400 + (i * 12 << 10) < assets.cameraX + (176 << 10); i++) {
                            spawnType37(37, 2, posX + 0x2400 + (i * 12 << 10), posY - 51200);
                        }
                        break;
                    }
                }
            case 8:
                // Spawns two pickups and three objects at shuffled positions.
                if (isAnimDone()) {
                    // With spawned false, the actor takes one of the four placeSpawns positions,
                    // the three effects take the rest, and frame 8 restarts with no flip bits;
                    // with spawned true it returns to idle.
                    locked = false;
                    busy = false;
                    if (!spawned) {
                        spawned = true;
                        locked = true;
                        spawnPickupB(20, 0, assets.cameraX + ((176 << 10) / 4), posY);
                        spawnPickupB(20, 0, assets.cameraX + (((176 << 10) * 3) / 4), posY);
                        placeSpawns();
                        setFrame(8);
                        triggerEffectA(26, 8, spawnX1, posY);
                        triggerEffectB(26, 8, spawnX2, posY);
                        triggerEffectC(26, 8, spawnX3, posY);
                        break;
                    } else {
                        applyAction(flipBits);
                        break;
                    }
                } else {
                    // While frame 8 animates, busy is cleared early but decisions stay locked.
                    busy = false;
                    locked = true;
                    break;
                }
            case 9:
                // Entering the stagger empties a full cooldown, so walking stays blocked until 10
                // more step ticks pass.
                if (cooldown >= COOLDOWN_TICKS) {
                    cooldown = 0;
                }
                if (isAnimDone()) {
                    velX = 0;
                    if (isFlipped) {
                        // When the stagger ends, the actor shifts 0x2400 units (9 tiles) toward
                        // its facing side.
                        posX -= 0x2400;
                    } else {
                        posX += 0x2400;
                    }
                    applyAction(flipBits);
                    break;
                }
                break;
            case 10:
                // Airborne; switch to frame 5 once horizontally close to the player.
                locked = true;
                if (Math.abs(stage.getHero().posX - posX) < 0x2800) {
                    velX = 0;
                    setFrame(5 | flipBits);
                    break;
                }
                break;
            case 11:
                locked = true;
                break;
            case 12:
                // Recover after the animation, or finish the fight when health is gone.
                if (health > 0) {
                    // Waits for 10 idleTicks, then returns to idle with 20 ticks of guarding.
                    if (isAnimDone() && idleTicks >= 10) {
                        guarding = true;
                        setFrame(0 | flipBits);
                        break;
                    }
                } else if (isAnimDone()) {
                    // Defeat outcome by mode: 6 selects map 5 and reloads the current dialog line,
                    // 3 calls resumeInStage and leaves a pickup, and 4 sets the player's hasFlag
                    // once.
                    if (mode == 6) {
                        GameScreen.mapId = 5;
                        GameScreen.screenState = 20;
                        GameScreen.dialogData = GameUtils.loadString(GameScreen.dialogPath, GameScreen.chapter);
                        GameScreen.currentLine = GameUtils.getLine(GameScreen.dialogData, GameScreen.lineIndex);
                        GameScreen.speakerName = GameUtils.getPrefix(GameScreen.currentLine);
                        GameScreen.portraitId = GameUtils.getPercentDigit(GameScreen.currentLine);
                        GameScreen.dialogBody = GameUtils.getSuffix(GameScreen.currentLine);
                        break;
                    } else if (mode == 3) {
                        resumeInStage();
                        spawnPickupB(20, 1, posX + 0, posY - 0);
                        break;
                    } else if (mode == 4) {
                        PlayerSprite player = (PlayerSprite) stage.getHero();
                        if (!flagged) {
                            flagged = true;
                            player.hasFlag = true;
                            PlayerSprite.flagRaised = false;
                            break;
                        } else {
                            break;
                        }
                    } else {
                        break;
                    }
                } else {
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Gives this actor one of four spots 10 tiles either side of the quarter and three-quarter
     * points of the camera span, and hands the other three to spawnX1 to spawnX3 from left to
     * right; with cameraX 0 and roll 2, spawnX1 = 34816, spawnX2 = 55296, posX = 124928 and
     * spawnX3 = 145408.
     */
    private void placeSpawns() {
        switch (GameUtils.randomInt(4)) {
            case 0:
                posX = (assets.cameraX + ((176 << 10) / 4)) - 0x2800;
                spawnX1 = (assets.cameraX + ((176 << 10) / 4)) + 0x2800;
                spawnX2 = (assets.cameraX + (((176 << 10) * 3) / 4)) - 0x2800;
                spawnX3 = (assets.cameraX + (((176 << 10) * 3) / 4)) + 0x2800;
                return;
            case 1:
                spawnX1 = (assets.cameraX + ((176 << 10) / 4)) - 0x2800;
                posX = (assets.cameraX + ((176 << 10) / 4)) + 0x2800;
                spawnX2 = (assets.cameraX + (((176 << 10) * 3) / 4)) - 0x2800;
                spawnX3 = (assets.cameraX + (((176 << 10) * 3) / 4)) + 0x2800;
                return;
            case 2:
                spawnX1 = (assets.cameraX + ((176 << 10) / 4)) - 0x2800;
                spawnX2 = (assets.cameraX + ((176 << 10) / 4)) + 0x2800;
                posX = (assets.cameraX + (((176 << 10) * 3) / 4)) - 0x2800;
                spawnX3 = (assets.cameraX + (((176 << 10) * 3) / 4)) + 0x2800;
                return;
            case 3:
                spawnX1 = (assets.cameraX + ((176 << 10) / 4)) - 0x2800;
                spawnX2 = (assets.cameraX + ((176 << 10) / 4)) + 0x2800;
                spawnX3 = (assets.cameraX + (((176 << 10) * 3) / 4)) - 0x2800;
                posX = (assets.cameraX + (((176 << 10) * 3) / 4)) + 0x2800;
                return;
            default:
                return;
        }
    }

    @Override
    public boolean isSolid() {
        // Only frame 4 reports the actor as non-solid.
        switch (this.frame) {
            case 4:
                return false;
            default:
                return true;
        }
    }

    /**
     * The argument only carries the flip bit: flipBits keeps the current facing, while 0 or
     * Integer.MIN_VALUE sets it.
     */
    private void applyAction(int flip) {
        velX = 0;
        setFrame(0 | flip);
    }

    @Override
    protected void onWallHit() {
        // A knockback into a wall starts a horizontal assets slide, guarded by isSlidingX so a
        // running slide isn't restarted; both wall hooks behave alike.
        if (this.frame == 11 && !assets.isSlidingX()) {
            assets.startSlide(true, false);
        }
    }

    @Override
    protected void onRightWallHit() {
        if (this.frame == 11 && !assets.isSlidingX()) {
            assets.startSlide(true, false);
        }
    }

    @Override
    protected void onGrounded() {
        // Returns to idle only on the tick contact begins; frame 11 is excluded because step turns
        // it into frame 12 instead.
        if (!wasGrounded && this.frame != 11) {
            applyAction(flipBits);
        }
    }

    @Override
    protected void onAirborne() {
        // Walking off a ledge from idle or walk enters frame 10, which waits until the actor is
        // within 10 tiles of the player horizontally.
        if (this.frame == 0 || this.frame == 1) {
            locked = true;
            velX = 0;
            setFrame(10 | flipBits);
        }
    }

    @Override
    protected void onCeilingHit() {
    }

    @Override
    protected boolean canHit(Sprite other) {
        return false;
    }

    @Override
    protected boolean canBeHitBy(Sprite other) {
        // Only type-0 sprites count, and not while guarding or when hasChangedSince(other) is
        // false; every type-0 contact past those checks returns true, even when no damage follows.
        if (guarding) {
            return false;
        }
        if (!hasChangedSince(other)) {
            return false;
        }
        switch (other.type) {
            case 0: {
                if (GameScreen.soundOn) {
                    GameUtils.playSound(1, 1);
                }
                // When this sprite's slot matches a stored index, that object is removed with a
                // pickup at its position and its index is set to 0.
                if (slot == slotOne || slot == slotTwo || slot == slotThree) {
                    if (slot == slotOne) {
                        spawnPickupB(20, 0, MapScene.objects[slot].posX, MapScene.objects[slot].posY);
                        MapScene.objects[slot].resumeInStage();
                        slotOne = 0;
                    }
                    if (slot == slotTwo) {
                        spawnPickupB(20, 0, MapScene.objects[slot].posX, MapScene.objects[slot].posY);
                        MapScene.objects[slot].resumeInStage();
                        slotTwo = 0;
                    }
                    if (slot == slotThree) {
                        spawnPickupB(20, 0, MapScene.objects[slot].posX, MapScene.objects[slot].posY);
                        MapScene.objects[slot].resumeInStage();
                        slotThree = 0;
                    }
                } else if (spawned) {
                    locked = true;
                    spawnPickupB(20, 1, posX, posY);
                    velX = 0;
                    velY = 0;
                    posX = other.posX;
                    posY = other.posY;
                    setFrame(5 | flipBits);
                    spawnPickupA(11, 0, posX + 0, posY - 0xa800);
                    if (slotOne != 0) {
                        spawnPickupB(20, 0, MapScene.objects[slotOne].posX, MapScene.objects[slotOne].posY);
                        MapScene.objects[slotOne].resumeInStage();
                        slotOne = 0;
                    }
                    if (slotTwo != 0) {
                        spawnPickupB(20, 0, MapScene.objects[slotTwo].posX, MapScene.objects[slotTwo].posY);
                        MapScene.objects[slotTwo].resumeInStage();
                        slotTwo = 0;
                    }
                    if (slotThree != 0) {
                        spawnPickupB(20, 0, MapScene.objects[slotThree].posX, MapScene.objects[slotThree].posY);
                        MapScene.objects[slotThree].resumeInStage();
                        slotThree = 0;
                    }
                } else {
                    // A solid attacker knocks it back 0x3c00 away from its facing and 0x1000 (4
                    // tiles) upward, clearing grounded so step's landing check turns frame 11 into
                    // 12; otherwise a grounded actor only staggers with a 0xc00 backward push.
                    if (other.isSolid()) {
                        if (isFlipped) {
                            velX += 0x3c00;
                        } else {
                            velX -= 0x3c00;
                        }
                        posY -= 0x1000;
                        grounded = false;
                        setFrame(11 | flipBits);
                        spawnPickupA(11, 1, posX + 0, posY - 0x6c00);
                        takeDamage();
                    } else if (grounded) {
                        velX = 0;
                        if (isFlipped) {
                            velX = 0xc00;
                        } else {
                            velX = -0xc00;
                        }
                        setFrame(9 | flipBits);
                        spawnPickupA(11, 0, posX + 0, posY - 0xa800);
                        takeDamage();
                    }
                    // Runs after either outcome; health at or below zero forces frame 11, which
                    // lands into frame 12 and its defeat path.
                    stage.showDialog(this);
                    if (health <= 0) {
                        setFrame(11 | flipBits);
                    }
                }
                return true;
            }
            default:
                return false;
        }
    }

    /**
     * Each hit subtracts PlayerSprite.lives from the shared health; with lives at 3, 108 drops to
     * 105 and the bar from 36 to 35 pixels.
     */
    private void takeDamage() {
        health -= PlayerSprite.lives;
    }

    @Override
    public void drawOverlay(Graphics g, Sprite layer) {
        g.setClip(88, 104, 88, 104);
        g.setColor(6825104);
        g.fillRect(130, 199, 38, 1);
        g.fillRect(130, 203, 38, 1);
        g.fillRect(129, 200, 1, 5);
        g.fillRect(168, 200, 1, 3);
        g.setColor(0);
        g.fillRect(130, 200, 38, 3);
        g.setColor(16753408);
        g.fillRect(131, 201, health / 3, 1);
        g.setColor(6825104);
        g.fillRect(111, 184, 17, 1);
        g.fillRect(111, 202, 17, 1);
        g.fillRect(110, 185, 1, 17);
        g.fillRect(128, 185, 1, 17);
        g.setColor(0);
        g.fillRect(111, 185, 17, 17);
        host.drawFrame(g, 120, 201, 13, 0, 0);
    }

    @Override
    public boolean isBlockingTile(int tile) {
        // Tiles 1, 2, 4, 6 and 10 block; while dashing, tile 2 is left out so the actor falls
        // through it, and isGroundTile never counts tile 2.
        if (!dashing) {
            return tile == 1 || tile == 6 || tile == 2 || tile == 4 || tile == 10;
        }
        return tile == 1 || tile == 6 || tile == 4 || tile == 10;
    }

    @Override
    public boolean isGroundTile(int tile) {
        return tile == 1 || tile == 6 || tile == 4 || tile == 10;
    }
}
