/*
 * Moves the player's sprite through the tile map and changes how directional input steers it while
 * it overlaps certain tiles. step adds acceleration to velocity and copies velocity into weight
 * and ability as this step's displacement. It then rebuilds six touching flags from the tiles
 * under the hitbox and lets four collision checks shorten the displacement so the hitbox stops one
 * pixel short of a solid tile, before moving. update turns the current key action into a
 * direction. setDirection passes it to the base class unless a flag is set; in that case one of
 * six steer methods writes velX and velY directly from the direction and the current state.
 */
package com.obvilio.game;

import com.obvilio.engine.Animation;
import com.obvilio.engine.TileMap;

public class PlayerSprite extends Sprite {

    /**
     * Static, so shared by every PlayerSprite. The three pauseTicks values are the states load
     * restores for kinds 0, 1 and 2.
     */
    public static int maxLives = 6;
    public static int pauseTicksA = 0;
    public static int hitPoints = 7;
    public static int pauseTicksB = 0;
    public static int tileSize = 16;
    public static int pauseTicksC = 0;
    public boolean isActive;
    /**
     * One-element out-parameter into which findBlockingTile writes the pixel coordinate of the
     * blocking tile; the four resolve methods read it right after a hit.
     */
    int[] collisionOut = new int[1];
    /**
     * Static speed magnitudes set by the constructor. 4096 units is four pixels per step, and the
     * steer methods use these values with a sign for each direction.
     */
    public static int moveSpeed;
    public static int jumpSpeed;
    /**
     * Cleared at the start of every step and set by checkHazards, then read by setDirection. At
     * most one is true at a time, because the hazard scan stops at the first matching tile.
     */
    private boolean touchingSpike;
    private boolean touchingWater;
    private boolean touchingIce;
    private boolean touchingSwitch;
    private boolean touchingCoin;
    private boolean touchingExit;

    public PlayerSprite(int type, Animation animation) {

        // Kinds 0, 1 and 2 all set both static speeds to 4096, a value shared by every instance.
        // Other kinds leave the speeds as they were, which is 0 until one of these kinds has been
        // built.
        super(type, animation);
        switch (type) {
            case 0:
                moveSpeed = 4096;
                jumpSpeed = 4096;
                break;
            case 1:
                moveSpeed = 4096;
                jumpSpeed = 4096;
                break;
            case 2:
                moveSpeed = 4096;
                jumpSpeed = 4096;
                break;
            default:
                break;
        }
    }

    /**
     * Restores the state from pauseTicksA, B or C by kind, but only when isActive is already true.
     * In this class only attach sets that field, so a sprite loaded before it is attached skips
     * the restore. The method returns true whatever super.load returned.
     */
    public boolean load(LevelData levelData) {
        super.load(levelData);
        if (isActive) {
            switch (this.kind) {
                case 0:
                    setState(pauseTicksA);
                    break;
                case 1:
                    setState(pauseTicksB);
                    break;
                case 2:
                    setState(pauseTicksC);
                    break;
                default:
                    break;
            }
        }
        return true;
    }

    /**
     * After the base attach, asks scene.checkHit with this kind and index. A hit makes this sprite
     * the scene's focus and stage and marks it active; a miss marks it inactive. The sprite itself
     * is returned for chaining.
     */
    public Sprite attach(GameScene gameScene, int index) {
        super.attach(gameScene, index);
        if (this.scene.checkHit(this.kind, index)) {
            GameScene target = gameScene;
            target.setFocus(this);
            target.setStage(this);
            this.isActive = true;
        } else {
            this.isActive = false;
        }
        return this;
    }

    /**
     * The collision checks can only shrink weight and ability, so they must run before the
     * position update. The horizontal checks use the pre-move row span, and the vertical checks
     * use the pre-move column span. When canMove fails, only the flags are cleared, so
     * setDirection then takes the plain base-class path.
     */
    public void step() {

        if (canMove()) {
            nextFrame();
            this.velX += this.accelX;
            this.velY += this.accelY;
            this.weight = this.velX;
            this.ability = this.velY;
            clearFlags();
            checkHazards();
            // The boolean results are ignored; each call works only through weight, ability, velX
            // and velY.
            if (!resolveWallLeft()) ;
            if (!resolveWallRight()) ;
            if (!resolveCeiling()) ;
            if (!resolveFloor()) ;
            this.posX += this.weight;
            this.posY += this.ability;
            checkStandOn();
            notifyMoved();
        } else {
            clearFlags();
        }
    }

    /**
     * Reports whether the ScriptHost singleton is running; checkStandOn does nothing while it is.
     */
    private final boolean isGamePaused() {
        return ScriptHost.getInstance().isRunning();
    }

    /**
     * Gets the scene's active sprites, with their count written into a one-element array. It
     * aligns to the first other attached sprite that passes both isPastTarget and hitsSprite, and
     * later matches in the same step are not checked.
     */
    private final void checkStandOn() {
        if (isGamePaused()) {
            return;
        }
        int[] count = {0};
        Sprite[] sprites = this.scene.getActiveSprites(count);
        for (int i = 0; i < count[0]; i++) {
            Sprite other = sprites[i];
            if ((other.attached) && (other != this) && (isPastTarget(other)) && (hitsSprite(other))) {
                alignTo(other);
                return;
            }
        }
    }

    /**
     * Tests velocity after the collision checks, which zero velX or velY on a hit. So a step where
     * both were zeroed does not call updateMenu, even if weight or ability moved the sprite up to
     * the wall.
     */
    private final void notifyMoved() {
        if ((this.velX != 0) || (this.velY != 0)) {
            this.scene.updateMenu();
        }
    }

    /**
     * The isActive() method is checked here, while faceDirection checks the isActive field; both
     * must hold before input changes direction.
     */
    public void update() {
        if (isActive()) {
            onIdle();
            updateByState();
        }
    }

    public void onIdle() {
    }

    /**
     * No direction change is made while a dialog is open.
     */
    public void updateByState() {
        if (this.scene.dialog != null) {
            return;
        }
        faceDirection();
    }

    /**
     * Maps game.getKeyAction() as follows: 1 gives direction 5, 3 gives 4 with the top bit set, 5
     * gives 4, and 7 gives 3. Integer.MIN_VALUE | 4 is a value distinct from plain 4 and never
     * equals it. Any other action calls reset() instead of setting a direction.
     */
    private final void faceDirection() {
        if (!this.isActive) {
            return;
        }
        switch (this.game.getKeyAction()) {
            case 1:
                setDirection(5);
                break;
            case 3:
                setDirection(-2147483648 | 0x4);
                break;
            case 5:
                setDirection(4);
                break;
            case 7:
                setDirection(3);
                break;
            default:
                reset();
                break;
        }
    }

    /**
     * Scans the same tiles as the monster's check, but clips the move instead of reversing. On a
     * hit, velX becomes 0 and weight is set so the left edge, posX >> 10 plus hitLeft, lands at
     * hit x + tileW + 1. Example: tileW 16, a wall tile at x 32 and hitLeft 2 give posX 47·1024,
     * so the left edge is pixel 49. Any sub-pixel fraction is dropped.
     */
    private final boolean resolveWallLeft() {
        if (this.weight >= 0) {
            return false;
        }
        TileMap map = this.map;
        int i = map.tileW;
        int j = map.tileH;
        int k = (map.pixelToCol((this.posX >> 10) + this.hitLeft) - 1) * i;
        int m = map.pixelToCol((this.posX + this.weight >> 10) + this.hitLeft) * i;
        int n = map.pixelToRow((this.posY >> 10) + this.hitTop) * j;
        int i1 = map.pixelToRowCeil((this.posY >> 10) + this.hitBottom) * j;
        for (int i2 = n; i2 <= i1; i2 += j) {
            if (findBlockingTile(k, i2, m, i2, -i, 0, this.collisionOut)) {
                this.velX = 0;
                this.weight = ((this.collisionOut[0] + i) << 10) - (this.posX + (this.hitLeft - 1 << 10));
                return true;
            }
        }
        return false;
    }

    /**
     * On a hit, weight puts the right edge one pixel left of the blocking tile. A tile at x 64
     * with hitRight 10 gives posX 53·1024, so the right edge is pixel 63.
     */
    private final boolean resolveWallRight() {
        if (this.weight <= 0) {
            return false;
        }
        TileMap map = this.map;
        int i = map.tileW;
        int j = map.tileH;
        int k = (map.pixelToColCeil((this.posX >> 10) + this.hitRight) + 1) * i;
        int m = map.pixelToColCeil((this.posX + this.weight >> 10) + this.hitRight) * i;
        int n = map.pixelToRow((this.posY >> 10) + this.hitTop) * j;
        int i1 = map.pixelToRowCeil((this.posY >> 10) + this.hitBottom) * j;
        for (int i2 = n; i2 <= i1; i2 += j) {
            if (findBlockingTile(k, i2, m, i2, i, 0, this.collisionOut)) {
                this.velX = 0;
                this.weight = (this.collisionOut[0] << 10) - (this.posX + (this.hitRight + 1 << 10));
                return true;
            }
        }
        return false;
    }

    /**
     * On a hit, velY becomes 0 and ability puts the top edge at the blocking tile's y + tileH + 1,
     * just below that tile.
     */
    private final boolean resolveCeiling() {
        if (this.ability >= 0) {
            return false;
        }
        TileMap map = this.map;
        int i = map.tileW;
        int j = map.tileH;
        int k = map.pixelToCol((this.posX >> 10) + this.hitLeft) * i;
        int m = map.pixelToColCeil((this.posX >> 10) + this.hitRight) * i;
        int n = (map.pixelToRow((this.posY >> 10) + this.hitTop) - 1) * j;
        int i1 = map.pixelToRow((this.posY + this.ability >> 10) + this.hitTop) * j;
        for (int i2 = k; i2 <= m; i2 += i) {
            if (findBlockingTile(i2, n, i2, i1, 0, -j, this.collisionOut)) {
                this.velY = 0;
                this.ability = ((this.collisionOut[0] + j) << 10) - (this.posY + (this.hitTop - 1 << 10));
                return true;
            }
        }
        return false;
    }

    /**
     * On a hit, velY becomes 0 and ability puts the bottom edge one pixel above the tile. A tile
     * at y 96 with hitBottom 15 gives posY 80·1024, so the bottom edge is pixel 95.
     */
    private final boolean resolveFloor() {
        if (this.ability <= 0) {
            return false;
        }
        TileMap map = this.map;
        int i = map.tileW;
        int j = map.tileH;
        int k = map.pixelToCol((this.posX >> 10) + this.hitLeft) * i;
        int m = map.pixelToColCeil((this.posX >> 10) + this.hitRight) * i;
        int n = (map.pixelToRowCeil((this.posY >> 10) + this.hitBottom) + 1) * j;
        int i1 = map.pixelToRowCeil((this.posY + this.ability >> 10) + this.hitBottom) * j;
        for (int i2 = k; i2 <= m; i2 += i) {
            if (findBlockingTile(i2, n, i2, i1, 0, j, this.collisionOut)) {
                this.velY = 0;
                this.ability = (this.collisionOut[0] << 10) - (this.posY + (this.hitBottom + 1 << 10));
                return true;
            }
        }
        return false;
    }

    /**
     * Same axis scan and hit[0] contract as the monster's version, but it tests this class's
     * larger solid set. Exactly one of stepX and stepY is nonzero in every call here.
     */
    private final boolean findBlockingTile(int x, int y, int endX, int endY, int stepX, int stepY, int[] hit) {
        TileMap map = this.map;
        if (stepX != 0) {
            if (stepX < 0) {
                for (int i = x; i >= endX; i += stepX) {
                    if (isSolidTile(map.tileAt(i, y))) {
                        hit[0] = i;
                        return true;
                    }
                }
                return false;
            }

            int i = x;
            while (i <= endX) {
                if (isSolidTile(map.tileAt(i, y))) {
                    hit[0] = i;
                    return true;
                }
                i += stepX;
            }
            return false;
        }
        if (stepY < 0) {
            for (int i = y; i >= endY; i += stepY) {
                if (isSolidTile(map.tileAt(x, i))) {
                    hit[0] = i;
                    return true;
                }
            }
            return false;
        }

        // 遍历垂直范围（从 y (顶部) 到 endY (底部)）
        int i = y;
        while (i <= endY) {
            if (isSolidTile(map.tileAt(x, i))) {
                hit[0] = i;
                return true;
            }
            i += stepY; // stepY是垂直步长
        }
        return false;
    }

    /**
     * Four values block the player. None of the values matched by the touch tests below is among
     * them, so those tiles never stop movement.
     */
    private final boolean isSolidTile(int tile) {
        return (tile == 1) || (tile == 30) || (tile == 3) || (tile == 17);
    }

    /**
     * Each touch test matches one tile value; setFlagFromTile applies them in the order spike,
     * water, ice, switch, coin, exit.
     */
    private final boolean isSpikeTile(int tile) {
        return tile == 6;
    }

    private final boolean isWaterTile(int tile) {
        return tile == 7;
    }

    private final boolean isIceTile(int tile) {
        return tile == 8;
    }

    private final boolean isSwitchTile(int tile) {
        return tile == 11;
    }

    private final boolean isCoinTile(int tile) {
        return tile == 10;
    }

    private final boolean isExitTile(int tile) {
        return tile == 9;
    }

    public final void onDamage(int value) {
    }

    /**
     * Snaps the hitbox's pixel bounds down to tile multiples by integer division; a left edge at
     * 37 with tileW 16 starts at 32. It then walks the area 16 pixels at a time in both
     * directions. The first tile that sets a flag ends the scan, and any exception is printed and
     * ends it.
     */
    private final void checkHazards() {
        try {
            TileMap map = this.map;
            int i = map.tileW;
            int j = map.tileH;
            int k = ((this.posX >> 10) + this.hitLeft) / i * i;
            int m = ((this.posX >> 10) + this.hitRight) / i * i;
            int n = ((this.posY >> 10) + this.hitTop) / j * j;
            int i1 = ((this.posY >> 10) + this.hitBottom) / j * j;
            for (int i2 = k; i2 <= m; i2 += 16) {
                for (int i3 = n; i3 <= i1; i3 += 16) {
                    int i4 = this.map.tileAt(i2, i3);
                    if (setFlagFromTile(i4)) {
                        return;
                    }
                }
            }
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private boolean hasActiveFlag() {
        if (this.touchingSpike) {
            return true;
        }
        if (this.touchingWater) {
            return true;
        }
        if (this.touchingIce) {
            return true;
        }
        if (this.touchingSwitch) {
            return true;
        }
        if (this.touchingCoin) {
            return true;
        }
        if (this.touchingExit) {
            return true;
        }
        return false;
    }

    private void clearFlags() {
        this.touchingSpike = false;
        this.touchingWater = false;
        this.touchingIce = false;
        this.touchingSwitch = false;
        this.touchingCoin = false;
        this.touchingExit = false;
    }

    /**
     * Sets only the first matching flag and returns true so the scan stops. Any other tile returns
     * false and the scan goes on.
     */
    private boolean setFlagFromTile(int tile) {
        if (isSpikeTile(tile)) {
            this.touchingSpike = true;
            return true;
        }
        if (isWaterTile(tile)) {
            this.touchingWater = true;
            return true;
        }
        if (isIceTile(tile)) {
            this.touchingIce = true;
            return true;
        }
        if (isSwitchTile(tile)) {
            this.touchingSwitch = true;
            return true;
        }
        if (isCoinTile(tile)) {
            this.touchingCoin = true;
            return true;
        }
        if (isExitTile(tile)) {
            this.touchingExit = true;
            return true;
        }
        return false;
    }

    /**
     * With no flag set, the direction goes to the base class. With one, kind 201 ignores the
     * input. Otherwise the first set flag in the order water, spike, ice, switch, coin, exit picks
     * a steer method, which writes velX and velY itself and never calls the base setDirection.
     */
    protected void setDirection(int direction) {
        if (!hasActiveFlag()) {
            super.setDirection(direction);
            return;
        }
        switch (this.kind) {
            case 201:
                return;
        }
        if (this.touchingWater) {
            steerDown(direction);
            return;
        }
        if (this.touchingSpike) {
            steerUp(direction);
            return;
        }
        if (this.touchingIce) {
            steerLeft(direction);
            return;
        }
        if (this.touchingSwitch) {
            steerRight(direction);
            return;
        }
        if (this.touchingCoin) {
            steerFall(direction);
            return;
        }
        if (this.touchingExit) {
            steerJump(direction);
        }
    }

    /**
     * In state 4 only directions 5 and 4 change velocity, and in the top-bit state only 3 and the
     * top-bit value do. Neither branch changes state, so the opposite side's input is ignored.
     * From any other state, each of the four directions sets velocity and the state for its side.
     * resolveFloor handles positive velY, so +jumpSpeed moves down; state 4 with direction 5 gives
     * velX 4096 and velY -4096.
     */
    private void steerDown(int direction) {
        int i = direction & 0xFFFF;
        if (this.state == 4) {
            if (direction == 5) {
                this.velX = moveSpeed;
                this.velY = (-jumpSpeed);
            }
            if (direction == 4) {
                this.velX = moveSpeed;
                this.velY = 0;
            }
            return;
        }
        if (this.state == (-2147483648 | 0x4)) {
            if (direction == 3) {
                this.velX = (-moveSpeed);
                this.velY = jumpSpeed;
            }
            if (direction == (-2147483648 | 0x4)) {
                this.velX = (-moveSpeed);
                this.velY = 0;
            }
            return;
        }
        switch (direction) {
            case -2147483648 | 0x4:
                this.velX = (-moveSpeed);
                this.velY = 0;
                setState(-2147483648 | 0x4);
                break;
            case 3:
                this.velX = (-moveSpeed);
                this.velY = jumpSpeed;
                setState(-2147483648 | 0x4);
                break;
            case 4:
                this.velX = moveSpeed;
                this.velY = 0;
                setState(4);
                break;
            case 5:
                this.velX = moveSpeed;
                this.velY = (-jumpSpeed);
                setState(4);
                break;
        }
    }

    /**
     * Differs from steerDown in the diagonals: direction 3 moves right and down, direction 5 moves
     * left and up, and each enters the state of its horizontal side.
     */
    private void steerUp(int direction) {
        int i = direction & 0xFFFF;
        if (this.state == 4) {
            if (direction == 3) {
                this.velX = moveSpeed;
                this.velY = jumpSpeed;
            }
            if (direction == 4) {
                this.velX = moveSpeed;
                this.velY = 0;
            }
            return;
        }
        if (this.state == (-2147483648 | 0x4)) {
            if (direction == 5) {
                this.velX = (-moveSpeed);
                this.velY = (-jumpSpeed);
            }
            if (direction == (-2147483648 | 0x4)) {
                this.velX = (-moveSpeed);
                this.velY = 0;
            }
            return;
        }
        switch (direction) {
            case -2147483648 | 0x4:
                this.velX = (-moveSpeed);
                this.velY = 0;
                setState(-2147483648 | 0x4);
                break;
            case 3:
                this.velX = moveSpeed;
                this.velY = jumpSpeed;
                setState(4);
                break;
            case 4:
                this.velX = moveSpeed;
                this.velY = 0;
                setState(4);
                break;
            case 5:
                this.velX = (-moveSpeed);
                this.velY = (-jumpSpeed);
                setState(-2147483648 | 0x4);
                break;
        }
    }

    /**
     * The top-bit state answers only itself, moving left and down. State 3 answers only 3, falling
     * straight down with velX 0. State 4 answers 5 and 4. From elsewhere, direction 3 falls
     * straight down and enters state 3.
     */
    private void steerLeft(int direction) {
        int i = direction & 0xFFFF;
        if (this.state == (-2147483648 | 0x4)) {
            if (direction == (-2147483648 | 0x4)) {
                this.velX = (-moveSpeed);
                this.velY = jumpSpeed;
            }
            return;
        }
        if (this.state == 3) {
            if (direction == 3) {
                this.velX = 0;
                this.velY = jumpSpeed;
            }
            return;
        }
        if (this.state == 4) {
            if (direction == 5) {
                this.velX = moveSpeed;
                this.velY = (-jumpSpeed);
            }
            if (direction == 4) {
                this.velX = moveSpeed;
                this.velY = 0;
            }
            return;
        }
        switch (direction) {
            case -2147483648 | 0x4:
                this.velX = (-moveSpeed);
                this.velY = jumpSpeed;
                setState(-2147483648 | 0x4);
                break;
            case 3:
                this.velX = 0;
                this.velY = jumpSpeed;
                setState(3);
                break;
            case 4:
                this.velX = moveSpeed;
                this.velY = 0;
                setState(4);
                break;
            case 5:
                this.velX = moveSpeed;
                this.velY = (-jumpSpeed);
                setState(4);
                break;
        }
    }

    /**
     * State 5 is the straight-up state here, and direction 5 enters it with velX 0. The top-bit
     * direction moves left and up, and direction 3 moves right and down into state 4.
     */
    private void steerRight(int direction) {
        int i = direction & 0xFFFF;
        if (this.state == (-2147483648 | 0x4)) {
            if (direction == (-2147483648 | 0x4)) {
                this.velX = (-moveSpeed);
                this.velY = (-jumpSpeed);
            }
            return;
        }
        if (this.state == 5) {
            if (direction == 5) {
                this.velX = 0;
                this.velY = (-jumpSpeed);
            }
            return;
        }
        if (this.state == 4) {
            if (direction == 3) {
                this.velX = moveSpeed;
                this.velY = jumpSpeed;
            }
            if (direction == 4) {
                this.velX = moveSpeed;
                this.velY = 0;
            }
            return;
        }
        switch (direction) {
            case -2147483648 | 0x4:
                this.velX = (-moveSpeed);
                this.velY = (-jumpSpeed);
                setState(-2147483648 | 0x4);
                break;
            case 3:
                this.velX = moveSpeed;
                this.velY = jumpSpeed;
                setState(4);
                break;
            case 4:
                this.velX = moveSpeed;
                this.velY = 0;
                setState(4);
                break;
            case 5:
                this.velX = 0;
                this.velY = (-jumpSpeed);
                setState(5);
                break;
        }
    }

    /**
     * Direction 4 moves right and down, and in state 4 it is the only input that responds.
     * Direction 5 moves left and up into the top-bit state. Direction 3 falls straight down into
     * state 3.
     */
    private void steerFall(int direction) {
        int i = direction & 0xFFFF;
        if (this.state == 4) {
            if (direction == 4) {
                this.velX = moveSpeed;
                this.velY = jumpSpeed;
            }
            return;
        }
        if (this.state == 3) {
            if (direction == 3) {
                this.velX = 0;
                this.velY = jumpSpeed;
            }
            return;
        }
        if (this.state == (-2147483648 | 0x4)) {
            if (direction == (-2147483648 | 0x4)) {
                this.velX = (-moveSpeed);
                this.velY = 0;
            }
            if (direction == 5) {
                this.velX = (-moveSpeed);
                this.velY = (-jumpSpeed);
            }
            return;
        }
        switch (direction) {
            case -2147483648 | 0x4:
                this.velX = (-moveSpeed);
                this.velY = 0;
                setState(-2147483648 | 0x4);
                break;
            case 3:
                this.velX = 0;
                this.velY = jumpSpeed;
                setState(3);
                break;
            case 4:
                this.velX = moveSpeed;
                this.velY = jumpSpeed;
                setState(4);
                break;
            case 5:
                this.velX = (-moveSpeed);
                this.velY = (-jumpSpeed);
                setState(-2147483648 | 0x4);
                break;
        }
    }

    /**
     * Direction 4 moves right and up, and direction 5 goes straight up into state 5. In state 4,
     * direction 3 moves left and down without leaving state 4; from other states it enters the
     * top-bit state.
     */
    private void steerJump(int direction) {
        int i = direction & 0xFFFF;
        if (this.state == (-2147483648 | 0x4)) {
            if (direction == (-2147483648 | 0x4)) {
                this.velX = (-moveSpeed);
                this.velY = 0;
            }
            return;
        }
        if (this.state == 5) {
            if (direction == 5) {
                this.velX = 0;
                this.velY = (-jumpSpeed);
            }
            return;
        }
        if (this.state == 4) {
            if (direction == 3) {
                this.velX = (-moveSpeed);
                this.velY = jumpSpeed;
            }
            if (direction == 4) {
                this.velX = moveSpeed;
                this.velY = (-jumpSpeed);
            }
            return;
        }
        switch (direction) {
            case -2147483648 | 0x4:
                this.velX = (-moveSpeed);
                this.velY = 0;
                setState(-2147483648 | 0x4);
                break;
            case 3:
                this.velX = (-moveSpeed);
                this.velY = jumpSpeed;
                setState(-2147483648 | 0x4);
                break;
            case 4:
                this.velX = moveSpeed;
                this.velY = (-jumpSpeed);
                setState(4);
                break;
            case 5:
                this.velX = 0;
                this.velY = (-jumpSpeed);
                setState(5);
                break;
        }
    }
}
