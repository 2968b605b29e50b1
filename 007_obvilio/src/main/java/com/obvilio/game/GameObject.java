/*
 * A base game object with a fixed-point position (pixels times 1024), a state word whose low 16
 * bits pick an animation entry and whose top bits mirror it, hit and draw boxes taken from that
 * entry, and four-direction movement. create picks a subclass from the type number, attach links
 * the object to a scene, and loadData places it and sets its state from an ObjectData record.
 * isMoving either moves the object one step along a path from PathFinder or applies its plain
 * velocity. isEnabled moves on to the next waypoint once the current one is reached. draw culls
 * against a 240 by 320 screen, draws the animation and any effect, then repaints the tiles that
 * cover the object.
 */
package com.obvilio.game;

import com.obvilio.engine.ComplexAnimation;
import com.obvilio.engine.TileMap;
import com.obvilio.gameUtil.PathFinder;

import javax.microedition.lcdui.Graphics;

public class GameObject {

    protected int typeId;
    protected int levelId;
    public int state;

    protected boolean solid;
    protected boolean enabled;
    protected int delay;		// while counting down, the object is drawn only on every other frame
    public boolean active;
    protected short imageIndex;
    protected int frame;
    protected boolean ready;

    public final boolean isReady() {
        return ready;
    }
    public boolean drawn;
    protected boolean mirrored;
    /**
     * Hit box edges in pixels, relative to the position, as set by setState for the current
     * animation entry. A zero-width or zero-height box never collides.
     */
    protected int hitLeft, hitRight, hitTop, hitBottom;
    /**
     * Drawing extents in pixels, relative to the position, used for screen culling and for finding
     * which tiles to repaint.
     */
    protected int extentLeft, extentRight, extentTop, extentBottom;
    public int spriteIndex;
    public int tileIndex;
    /**
     * Fixed point: shift right by 10 to get pixels.
     */
    public int posX, posY;
    /**
     * Added to the position on each moving update, in the same fixed-point units; 6144 is 6 pixels
     * per update.
     */
    public int velocityX, velocityY;
    protected int dirFlags;

    public int phase;

    protected ComplexAnimation sprites;
    protected GameCanvas sceneLayer;
    protected GameScene scene;
    protected TileMap tiles;

    //path finding
    //fixed point
    private int offsetX, offsetY;
    /**
     * Tile coordinates from PathFinder, each entry read as [x, y]. null means no path is being
     * followed.
     */
    private byte[][] path;
    private int pathIndex;
    private boolean reached;
    /**
     * Fixed-point point the object is heading to. Once it is reached, reached becomes true and
     * processPath picks the next target.
     */
    private int targetX, targetY;

    private int effectId;
    private int effectFrame;

    public GameObject(int type, ComplexAnimation sprites) {
        this.typeId = type;
        this.sprites = sprites;
        this.levelId = sprites.getFrameCount();
        active = false;
    }

    public int getType() {
        return typeId;
    }

    /**
     * Type 40 is checked before the range test, so 40 gives TileSprite, 6 gives TutorialHint,
     * types above 40 give EnemyAi and all others give StaticObject.
     */
    public static final GameObject create(int type, ComplexAnimation sprite) {
        switch (type) {
            case 40:
                return new TileSprite(type, sprite);
            case 6:
                return new TutorialHint(type, sprite);
            default:
                break;
        }

        if (isSpecialType(type))
            return new EnemyAi(type, sprite);
        else
            return new StaticObject(type, sprite);
    }

    private static final boolean isSpecialType(int type) {
        return (type >= 0x0028);
    }

    public boolean loadData(ObjectData data) {
        //reset
        reset();

        //load
        posX = data.getOriginX() << 10;
        // Origins are in pixels; the shift stores them in the fixed-point scale that every
        // position and velocity uses.
        posY = data.getOriginY() << 10;

        phase = 0;
        int status = data.getStatus();

        // Bits 31 and 30 of the state mirror the hit and draw boxes in setState, so these record
        // flags select mirrored boxes.
        if (data.isAutoRun())
            status |= (1 << 31);

        if (data.isSolid())
            status |= (1 << 30);

        // The collision flag comes from the record's party condition, and it overrides the true
        // that reset just set.
        solid = data.conditionsMet();

        setState(status);
        return true;
    }

    public void reset() {
        enabled = true;
        solid = true;
        velocityY = velocityX = 0;

        delay = 0;
        ready = true;
        effectId = -1;
    }

    public void setPositionAndState(int x, int y, int state) {
        posX = x;
        posY = y;
        setState(state);
    }

    public void setEnabled(boolean isEnabled) {
        enabled = isEnabled;
        stopMoving();
    }

    /**
     * The text is split at its first fullwidth colon, and it must contain one: if it does not,
     * indexOf gives -1 and substring throws.
     */
    public void showSpeech(String leftRight) {

        stopMoving();

        int i = leftRight.indexOf("\uff1a");
        String s1 = leftRight.substring(0, i);
        String s2 = leftRight.substring(++i);

        GameRules rf = GameRules.getInstance();
        scene.showChoiceDialog(rf.levelToIdLookup(getType()), s1, s2);
    }

    /**
     * Must be called before any method that uses scene or tiles. index is the key that activate
     * and deactivate pass back to the scene.
     */
    public GameObject attach(GameScene game, int index) {
        tileIndex = index;
        active = true;
        scene = game;
        sceneLayer = game.getGameApp();
        tiles = game.getScreen();
        return this;
    }

    /**
     * The scene is told whenever the collision flag changes so it can refresh its object list.
     */
    public final void setCollidable(boolean collide) {
        solid = collide;
        scene.invalidateObjectList();
    }

    public void activate() {
        scene.removeObject(tileIndex);
    }

    public void deactivate() {
        scene.discardObject(tileIndex);
    }

    // ----------------------------------
    // physics / AI
    // ----------------------------------

    public final void setState(int value) {
        state = value;
        // Only the low 16 bits select the animation entry; the top bits carry mirror flags.
        final int spriteIndex = value & 0xFFFF;
        // With bit 31 set, the horizontal box is negated and its edges swapped, so it mirrors
        // around the position. For example, an edge pair of -4 and 10 becomes -10 and 4.
        if ((state & (1 << 31)) == 0) {
            hitLeft = sprites.getFrameMinX(spriteIndex);
            hitRight = sprites.getFrameMinY(spriteIndex);
            extentRight = sprites.getMinX();
            extentLeft = sprites.getMinY();
        } else {
            hitLeft = -sprites.getFrameMinY(spriteIndex);
            hitRight = -sprites.getFrameMinX(spriteIndex);
            extentRight = -sprites.getMinY();
            extentLeft = -sprites.getMinX();
        }

        // Bit 30 mirrors the vertical box in the same way.
        if ((state & (1 << 30)) == 0) {
            hitTop = sprites.getFrameMaxX(spriteIndex);
            hitBottom = sprites.getFrameMaxY(spriteIndex);
            extentBottom = sprites.getMaxX();
            extentTop = sprites.getMaxY();
        } else {
            hitTop = -sprites.getFrameMaxY(spriteIndex);
            hitBottom = -sprites.getFrameMaxX(spriteIndex);
            extentBottom = -sprites.getMaxY();
            extentTop = -sprites.getMaxX();
        }

        // The entry's value is kept as imageIndex, which StaticObject uses as the bound for a
        // random start frame.
        imageIndex = (short) sprites.getFrameValue(spriteIndex);
        frame = 0;

        this.spriteIndex = spriteIndex;
        // Any of the top four bits marks the object as mirrored.
        dirFlags = value & 0xF0000000;
        mirrored = (value & (0xF << 28)) != 0;
    }

    public final void advanceFrame() {
        frame++;
    }

    /**
     * isMoving moves the object along its path when one exists; only without a path does this
     * apply advanceFrame and the velocity here.
     */
    public void updateMove() {
        if (isMoving()) {
            advanceFrame();
            posX += velocityX;
            posY += velocityY;
        }
    }

    public void onUpdate() {

    }

    // ----------------------------------
    // api
    // ----------------------------------

    public final boolean isSolid() {
        return solid;
    }

    /*
     * isEnabled() returns true if enabled and not moving on a path
     */
    public final boolean isEnabled() {
        // processPath has side effects: once a waypoint is reached it sets the next target, state
        // and velocity. The object counts as enabled only when no path is active.
        return !processPath() && enabled;
    }

    /**
     * Each call moves a pathing object one step, so calling it twice in one update moves the
     * object twice.
     */
    public final boolean isMoving() {
        return !advancePath();
    }

    // ----------------------------------
    // drawing
    // ----------------------------------

    public void draw(Graphics g, int cameraX, int cameraY) {
        drawn = false;
        // Example with delay 4: it becomes 3 and draws, 2 and skips, 1 and draws, then 0 and
        // skips; from then on delay 0 draws every time.
        if (delay == 0 || --delay > 0 && (delay & 1) != 0) {

            final int px = (posX >> 10) - cameraX;
            final int py = (posY >> 10) - cameraY;

            // An object is culled as soon as any extent leaves the 240 by 320 screen, not only
            // when it is fully off screen; drawn stays false.
            if (px + extentLeft < 0 || px + extentRight > 240) {
                // go X axis offscreen
                return;
            } else if (py + extentTop < 0 || py + extentBottom > 320) {
                //go Y axis offscreen
                return;
            }
            drawn = true;

            sprites.drawFrame(g, px, py, state, frame, phase);
            drawEffect(g, px, py);
            drawCovered(g);


        }
    }

    /**
     * Repaints tiles over the object so that scenery in front hides it.
     */
    private final void drawCovered(Graphics g) {
        // draw tiles over object
        TileMap s = tiles;
        int x = posX >> 10;
        int y = posY >> 10;
        // Gives the tile column and row range covered by the draw extents, which drawCovered loops
        // over inclusively.
        int a = s.toTileX(x + extentRight);
        int b = s.toTileXEnd(x + extentLeft);
        int c = s.toTileY(y + extentBottom);
        int d = s.toTileYEnd(y + extentTop);
        for (int i = c; i <= d; ++i) {
            for (int j = a; j <= b; ++j) {
                if (isAreaClear(d, j, i)) {
                    s.draw(g, j, i);
                }
            }
        }
    }

    /**
     * True only when tile (j, i) and every tile below it in column j, down to row d, are special.
     * i is a local copy, so the caller's loop is not changed.
     */
    private final boolean isAreaClear(int d, int j, int i) {
        TileMap s = tiles;
        do {
            if (!s.isSpecial(j, i))
                return false;
        } while (i++ < d);
        return true;
    }

    public final boolean wasDrawn() {
        return drawn;
    }

    // ----------------------------------
    // collision detection
    // ----------------------------------

    public boolean overlaps(int x1, int y1, int x2, int y2) {

        // Arguments are left, top, right and bottom in pixels. Zero-sized boxes on either side
        // never overlap.
        if (hitLeft != hitRight && hitTop != hitBottom && x1 != x2 && y1 != y2) {

            final int left = (posX >> 10) + hitLeft;
            final int right = (posX >> 10) + hitRight;
            final int top = (posY >> 10) + hitTop;
            final int bottom = (posY >> 10) + hitBottom;
            // The tests are strict, so boxes that only share an edge do not overlap.
            return right > x1 && left < x2 && bottom > y1 && top < y2;
        }
        return false;
    }

    public final boolean collidesWith(ObjectData data) {
        final short[] bounds = data.getBounds();
        // Bounds hold left, right, top and bottom, so they are reordered into overlaps' left, top,
        // right, bottom order. The record must have a negative mode, or bounds is null.
        return overlaps(bounds[0], bounds[2], bounds[1], bounds[3]);
    }

    /**
     * Puts this object flush against the npc's hit box on the axis it is facing and stops its
     * motion on that axis. Hit offsets are shifted by 10 to match fixed-point positions.
     */
    protected final void alignTo(GameObject npc) {
        switch (state) {
            case 0x03:
            case 0x02:
            case 0x80000002:
            case 0x80000003:
                if (posX < npc.posX)
                    posX = ((npc.posX + (npc.hitLeft << 10)) - (hitRight << 10));
                else
                    posX = ((npc.posX + (npc.hitRight << 10)) - (hitLeft << 10));
                velocityX = 0;
                break;

            case 0x00:
            case 0x01:
            case 0x04:
            case 0x05:
                // States 0, 1, 4 and 5 face along Y, so the object is pushed against the npc's top
                // or bottom edge.
                if (posY < npc.posY)
                    posY = ((npc.posY + (npc.hitTop << 10)) - (hitBottom << 10));
                else
                    posY = ((npc.posY + (npc.hitBottom << 10)) - (hitTop << 10));
                velocityY = 0;
                break;

            default:
                break;
        }
    }

    /*
     * collidesWithActor returns true if this object's hit box overlaps the
     * given actor.
     */

    public boolean collidesWithActor(GameObject actor) {
        boolean collides = false;

        final int size = 0;
        final int extra = 0;

        // This object's box is turned into pixel screen coordinates and then tested with the other
        // actor's overlaps.
        int actorLeft = hitLeft;
        int actorRight = hitRight;
        int actorTop = hitTop;
        int actorBottom = hitBottom;
        if (actorLeft == actorRight || actorTop == actorBottom) {
            return false;
        }
        actorLeft += posX >> 10;
        actorRight += posX >> 10;
        actorTop += posY >> 10;
        actorBottom += posY >> 10;
        collides = actor.overlaps(actorLeft, actorTop, actorRight, actorBottom);

        return collides;
    }

    // ----------------------------------
    // position/movement
    // ----------------------------------

    public int getLeftPos(int width) {
        return posX - (width >> 1);
    }

    public int getTopPos(int height) {
        return posY - (height >> 1);
    }

    public final int getTileX() {
        // Takes the pixel position and divides by tile size. A position exactly on a tile edge
        // belongs to the next tile.
        return (posX >> 10) / tiles.tileWidth;
    }

    public final int getTileY() {
        return (posY >> 10) / tiles.tileHeight;
    }


    public final int getPosX() {
        return posX;
    }

    public final int getPosY() {
        return posY;
    }

    public final void setPos(int x, int y) {
        posX = x;
        posY = y;
    }

    protected void changeState(int newStateIndex) {
        if (state == newStateIndex) {
            return;
        }
        // Odd states walk: 1 moves down, 3 moves right, 5 moves up and 0x80000003 moves left
        // (mirrored 3), each at 6 pixels per update. Any other value is ignored, and asking for
        // the current state keeps the current velocity.
        switch (newStateIndex) {
            case 1:
                velocityX = 0;
                velocityY = 6144;
                setState(1);
                break;

            case 3:
                velocityX = 6144;
                velocityY = 0;
                setState(3);
                break;

            case 5:
                velocityX = 0;
                velocityY = -6144;
                setState(5);
                break;

            default:
                break;

            case -2147483645:
                velocityX = -6144;
                velocityY = 0;
                setState(0x80000003);
                break;
        }
    }

    public final void resetState() {
        stopMoving();
    }

    /**
     * Zeroes velocity and swaps each walking state for its standing state one below it; other
     * states are left as they are.
     */
    protected void stopMoving() {
        velocityY = velocityX = 0;
        switch (state) {
            case 1: // 0x00000001
                setState(0x00000000);
                break;

            case 3: // 0x00000003
                setState(0x00000002);
                break;

            case 5: // 0x00000005
                setState(0x00000004);
                break;

            case -2147483645: // 0x80000003
                setState(0x80000002);
                break;

            default:
                break;

        }
    }

    /**
     * Puts the object at the centre of the tile. With 16-pixel tiles, tile 3 gives pixel 56, or
     * 57344 in fixed point.
     */
    public void placeAtTile(int tx, int ty) {
        final int posX = tx * tiles.tileWidth + (tiles.tileWidth >> 1);
        final int posY = ty * tiles.tileHeight + (tiles.tileHeight >> 1);
        this.posX = posX << 10;
        this.posY = posY << 10;
    }

    /**
     * The comparison depends on facing: down-facing states test for being above the hero,
     * right-facing for being left of it, up-facing for being below and left-facing for being
     * right.
     */
    protected boolean isBehind(GameObject hero) {
        final int heroLeft = hero.posX;
        final int heroTop = hero.posY;
        switch (state) {
            case 0: // 0x00000000
            case 1: // 0x00000001
                return posY < heroTop;

            case 2: // 0x00000002
            case 3: // 0x00000003
                return posX < heroLeft;

            case 4: // 0x00000004
            case 5: // 0x00000005
                return posY > heroTop;

            case -2147483646: // 0x80000002
            case -2147483645: // 0x80000003
                return posX > heroLeft;

            default:
                return false;

        }
    }

    /**
     * Direction codes: 3 for states 0 and 1, 1 for 2 and 3, 0 for the mirrored 2 and 3, and 2 for
     * all other states, including 4 and 5.
     */
    protected final int getDirection() {
        switch (state) {
            case 0: // 0x00000000
            case 1: // 0x00000001
                return 3;

            case 2: // 0x00000002
            case 3: // 0x00000003
                return 1;

            case -2147483646: // 0x80000002
            case -2147483645: // 0x80000003
                return 0;

            default:
                break;

        }
        return 2;
    }


    // path finding
    private final boolean hasOffset() {
        return offsetX != 0 || offsetY != 0;
    }

    /**
     * Returns true whenever a path exists, even when velocity is zero, so isMoving is false during
     * pathing.
     */
    private boolean advancePath() {
        if (path != null) {
            advanceFrame();
            // continue moving
            posX += velocityX;
            posY += velocityY;
            snapIfReached();
            return true;
        }
        return false;
    }

    private boolean processPath() {
        if (path == null) {
            return false;
        }
        // Any first-leg X offset is used first, then the Y offset, and only after those the
        // waypoints, each as a separate leg.
        if (reached) {
            // apply offset
            if (hasOffset()) {
                applyOffset();
            } else {
                nextWaypoint();
            }
            chooseDirection();
        }
        return true;
    }

    /**
     * Handles one axis per call, so X and Y corrections become two separate straight moves.
     */
    private final void applyOffset() {
        if (offsetX != 0) {
            targetX = posX + offsetX;
            targetY = posY;
            offsetX = 0;
        } else if (offsetY != 0) {
            targetX = posX;
            targetY = posY + offsetY;
            offsetY = 0;
        }
    }

    public final boolean isPathFinished() {
        return path == null;
    }

    /**
     * PathFinder is called with the current tile and the goal tile. reached is set true so the
     * next processPath call chooses the first target, and pathIndex starts at 1 because path[0] is
     * the start tile.
     */
    public final void startPath(int tx, int ty) {
        final PathFinder pf = PathFinder.getInstance();
        final TileMap map = tiles;
        path = pf.findPath((posX >> 10) / map.tileWidth, (posY >> 10) / map.tileHeight, tx, ty, map);
        computeOffsets();
        targetY = posY;
        targetX = posX;
        reached = true;
        pathIndex = 1;
    }

    /**
     * Works out how far the object must move to get onto the first path segment. For each axis the
     * pixel position is clamped to the range between the centres of path[0] and path[1]. With
     * fewer than two entries the offsets keep their previous values.
     */
    private final void computeOffsets() {
        if (path.length < 2) return;

        final TileMap map = tiles;

        final int x = posX >> 10;
        final int y = posY >> 10;
        final int x1 = path[0][0] * map.tileWidth + (map.tileWidth >> 1);
        final int y1 = path[0][1] * map.tileHeight + (map.tileHeight >> 1);
        final int x2 = path[1][0] * map.tileWidth + (map.tileWidth >> 1);
        final int y2 = path[1][1] * map.tileHeight + (map.tileHeight >> 1);
        int min = Math.min(x1, x2);
        int max = Math.max(x1, x2);
        // Example with 16-pixel tiles: the centres are both 40 and the object is at x 35, so
        // offsetX becomes 5, or 5120 in fixed point.
        if (x < min) {
            offsetX = min - x;
        } else if (max < x) {
            offsetX = max - x;
        } else {
            offsetX = 0;
        }
        min = Math.min(y1, y2);
        max = Math.max(y1, y2);
        if (y < min) {
            offsetY = min - y;
        } else if (max < y) {
            offsetY = max - y;
        } else {
            offsetY = 0;
        }
        offsetX <<= 10;
        offsetY <<= 10;
    }

    /**
     * When all waypoints are used, the object stops and path becomes null, which ends pathing for
     * both isEnabled and isMoving.
     */
    private final void nextWaypoint() {
        if (pathIndex >= path.length) {
            stopMoving();
            path = null;
            return;
        }
        final TileMap map = tiles;
        targetX = ((path[pathIndex][0] * map.tileWidth + (map.tileWidth >> 1)) << 10);
        targetY = ((path[pathIndex][1] * map.tileHeight + (map.tileHeight >> 1)) << 10);
        pathIndex++;
    }

    /**
     * X is corrected before Y, so motion toward a target is always axis-aligned and never
     * diagonal.
     */
    private final void chooseDirection() {
        reached = false;
        if (posX > targetX) {
            changeState(0x80000003);
        } else if (posX < targetX) {
            changeState(0x3);
        } else if (posY > targetY) {
            changeState(0x5);
        } else if (posY < targetY) {
            changeState(0x1);
        } else {
            stopMoving();
        }
    }

    /**
     * Checks the axis of current motion; once the target is reached or passed, the object is
     * snapped onto it so a 6-pixel step cannot overshoot. With zero velocity it snaps at once.
     */
    private final void snapIfReached() {
        if (velocityX > 0) {
            if (posX < targetX) {
                return;
            }
        } else if (velocityX < 0) {
            if (posX > targetX) {
                return;
            }
        } else if (velocityY > 0) {
            if (posY < targetY) {
                return;
            }
        } else if (velocityY < 0) {
            if (posY > targetY) {
                return;
            }
        }
        posX = targetX;
        posY = targetY;
        reached = true;
    }


    // ----------------------------------
    // effects
    // ----------------------------------

    public final void setEffect(int n) {
        effectId = n;
        effectFrame = 0;
    }

    /**
     * The effect is drawn from cached animation 5, 38 pixels above the object, for 10 draws, and
     * then turned off.
     */
    private final void drawEffect(Graphics g, int x, int y) {
        if (effectId == -1) return;
        ComplexAnimation s = ComplexAnimation.getCachedAnimation(5);
        s.draw(g, x, y - 38, effectId, effectFrame);
        if (++effectFrame >= 10) {
            effectId = -1;
        }
    }

}
