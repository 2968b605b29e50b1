/*
 * Base game object with a fixed-point position, velocity and acceleration (10 fractional bits).
 * Its animation state uses the low 16 bits to pick a frame and the top bits to mirror the hit and
 * drawing boxes. create picks a subclass by kind. attach binds the scene, director and tile map,
 * which removal, tile, path and terrain code read. isActive advances path waypoints, canMove and
 * step move the sprite along a path, toward a target or by plain velocity, and paint draws it with
 * fading, blinking, screen cut-off and terrain overpaint.
 */
package com.obvilio.game;

import com.obvilio.engine.Animation;
import com.obvilio.engine.TileMap;
import com.obvilio.gameUtil.PathFinder;
import com.obvilio.util.GameUiUtil;

import javax.microedition.lcdui.Graphics;

/**
 * Base game object with animation, movement, and rendering.
 */
public class Sprite {
    /**
     * EMOTE_DURATION is how many paints an emote stays set, and FADE_STEPS is how many steps a
     * fade takes.
     */
    private static final int EMOTE_DURATION = 10;
    private static final int FADE_STEPS = 10;
    private static final int MOVE_NONE = 0;
    /**
     * FADE_IN shares the value 0 with MOVE_NONE, but the two belong to different fields: fadeIndex
     * and moveMode.
     */
    private static final int FADE_IN = 0;
    private static final int FADE_SPREAD = 5;
    private static final int FADE_OUT = 1;
    private static final int MOVE_SMART = 1;

    /**
     * Type number that create, setDirection, reset, getSpacing and paint switch on.
     */
    protected int kind;
    public int entityId;
    public boolean attached;
    public boolean visible;
    protected int delay;
    public int state;
    public int frameIndex;
    protected int frame;
    protected boolean lastFrame;
    /**
     * Part count of the current frame, refreshed by setState; frame runs from 0 to frameCount-1.
     */
    protected short frameCount;
    /**
     * Drawing bounds relative to the position, mirrored by the flip bits. paint uses them for
     * screen cut-off and for the fade size.
     */
    protected int boxLeft;
    protected int boxRight;
    protected int boxTop;
    protected int boxBottom;
    /**
     * Hit box in pixels relative to the position. Equal left and right, or equal top and bottom,
     * means there is no box.
     */
    protected int hitLeft;
    protected int hitRight;
    protected int hitTop;
    protected int hitBottom;
    /**
     * Fixed point with 10 fractional bits, so posX 5120 is pixel 5.
     */
    public int posX;
    public int posY;
    public int velX;
    public int velY;
    public int accelX;
    public int accelY;
    /**
     * Spawn position, captured by load and placeAt and restored by subclasses.
     */
    public int startX;
    public int startY;
    public int repeatCount;
    public int variant;
    protected boolean flagged;
    /**
     * Top four bits of the state as set by setState; flagged is true when any of them is set.
     */
    protected int flagBits;
    protected Animation renderer;
    protected TileMap map;
    protected GameCanvas game;
    /**
     * MOVE_SMART while setMoveTarget movement runs. tryArrive resets it to MOVE_NONE.
     */
    public int moveMode;
    public int weight;
    public int ability;
    public boolean loop;
    protected GameScene scene;
    protected boolean enabled;
    protected boolean looping;
    /**
     * Tile coordinates from PathFinder, each entry holding a column then a row. It is null when no
     * path is being followed.
     */
    private byte[][] path;
    private boolean arrived;
    private boolean highlighted;
    private int targetX;
    private int targetY;
    /**
     * Fixed-point correction that moves the sprite onto the first path segment before it walks any
     * waypoint.
     */
    private int pathOffsetX;
    private int pathOffsetY;
    protected int sizeHint;
    private int emoteTime;
    private int emoteType;
    private int fadeStep;
    private int fadeIndex;
    private boolean fadeFinished;
    private int fadeTotal;
    private int pathIndex;
    private boolean pathDone;

    public Sprite(int id, Animation anim) {
        kind = id;
        renderer = anim;
        sizeHint = anim.getFrameCount();
        attached = false;
    }

    public int getKind() {
        return kind;
    }

    public static final Sprite create(int kind, Animation anim) {
        switch (kind) {
            case 0:
            case 1:
            case 2:
                return new PlayerSprite(kind, anim);
            case 3:
                return new EffectSprite(kind, anim);
            case 4:
                return new PrizeSprite(kind, anim);
            case 11:
                return new ActionSprite(kind, anim);
            case 33:
                return new MonsterSprite(kind, anim);
            case 40:
                return new MovingEntity(kind, anim);
            case 45:
                return new ActionSprite(kind, anim);
            case 61:
                return new PlayerSprite(kind, anim);
            case 64:
                return new Sprite(kind, anim);
            case 80:
            case 81:
                return new TreasureChestSprite(kind, anim);
            case 96:
                return new SwingEffect(kind, anim);
            case 99:
                return new OrbitSprite(kind, anim);
            case 111:
            case 112:
                return new StageSprite(kind, anim);
            default:
                if (isWideType(kind))
                    return new MovingEntity(kind, anim);
                return new ActionSprite(kind, anim);
        }
    }

    private static final boolean isWideType(int kind) {
        switch (kind) {
            case 5:
            case 93:
                return true;
            default:
                return false;
        }
    }

    public boolean load(LevelData data) {
        resetState();
        // Level coordinates are in pixels, and shifting by 10 turns them into fixed point.
        posX = data.getPosX() << 10;
        posY = data.getPosY() << 10;
        startX = posX;
        startY = posY;
        variant = 0;
        int stateValue = data.getParam0();
        // The flip flags become bits 31 and 30 of the state, which setState reads to mirror the
        // boxes.
        if (data.isFlippedX())
            stateValue |= 0x80000000;
        if (data.isFlippedY())
            stateValue |= 0x40000000;
        looping = data.checkConditions();
        setState(stateValue);
        if (data.getExtraData() != null) {
            // Kind 80 gets variant 1 only when the first extra entry is 1. Every other kind takes
            // the second entry directly.
            switch (kind) {
                case 80:
                    if (data.getExtraData()[0] == 1)
                        variant = 1;
                    else
                        variant = 0;
                    break;
                default:
                    variant = data.getExtraData()[1];
                    break;
            }
        }
        return true;
    }

    public void resetState() {
        enabled = true;
        looping = true;
        velY = 0;
        velX = 0;
        delay = 0;
        loop = true;
        emoteType = -1;
    }

    public void placeAt(int tx, int ty, int stateValue) {
        posX = tx;
        posY = ty;
        startX = posX;
        startY = posY;
        setState(stateValue);
    }

    public void setEnabled(boolean enable) {
        enabled = enable;
        // reset zeroes the velocity and turns a walking state into its standing state before the
        // clock is changed.
        reset();
        if (enable) {
            GameCanvas.clock.unfreeze();
            // Each call that enables the sprite also takes 5 minutes off the clock's countdown.
            GameCanvas.clock.reduceCountdownMinutes(5);
        } else {
            GameCanvas.clock.freeze();
        }
    }

    public Sprite attach(GameScene owner, int id) {
        entityId = id;
        attached = true;
        scene = owner;
        game = scene.getDirector();
        map = scene.getRenderer();
        return this;
    }

    public final void setVelocity(int vx, int vy) {
        velX = vx;
        velY = vy;
    }

    public final void setLooping(boolean loop) {
        looping = loop;
        scene.markSpritesDirty();
    }

    public void remove() {
        scene.removeSprite(entityId);
    }

    public void fadeOut() {
        startFade(1);
    }

    public void setState(int stateValue) {
        state = stateValue;
        // The low 16 bits index the animation frame and the bits above them are flags. For
        // 0x80000004, the frame is 4 and the horizontal edges are mirrored.
        int frameIndex = stateValue & 0x00FFFF;
        // Flags: High 16 bits specify transformation
        if ((state & 0x80000000) == 0) {
            // A horizontal flip negates and swaps the edges, so a frame range of -3..5 becomes
            // -5..3.
            hitLeft = renderer.getFrameX(frameIndex);
            hitRight = renderer.getFrameY(frameIndex);
            boxLeft = renderer.getBoundsX();
            boxRight = renderer.getBoundsY();
        } else {
            hitRight = -renderer.getFrameX(frameIndex);
            hitLeft = -renderer.getFrameY(frameIndex);
            boxLeft = -renderer.getBoundsY();
            boxRight = -renderer.getBoundsX();
        }
        // Bit 30 mirrors the vertical edges the same way.
        if ((state & 0x40000000) == 0) {
            hitTop = renderer.getFrameWidth(frameIndex);
            hitBottom = renderer.getFrameHeight(frameIndex);
            boxTop = renderer.getBoundsWidth();
            boxBottom = renderer.getBoundsHeight();
        } else {
            hitTop = -renderer.getFrameHeight(frameIndex);
            hitBottom = -renderer.getFrameWidth(frameIndex);
            boxTop = -renderer.getBoundsHeight();
            boxBottom = -renderer.getBoundsWidth();
        }
        // Any state change restarts the animation at part 0 and clears lastFrame.
        frameCount = renderer.getFramePartCount(frameIndex);
        frame = 0;
        this.frameIndex = frameIndex;
        lastFrame = false;
        flagBits = (state & 0xf0000000);
        flagged = (state & 0xf0000000) != 0;
    }

    /**
     * Advances one part and raises lastFrame on the final part. Past the end, a looping sprite
     * goes back to part 0 and a non-looping one stays on its last part. repeatCount is then
     * decremented, and while it stays positive the animation restarts at 0. For example, with
     * frameCount 3 the parts go 0, 1, 2 (lastFrame set), then the sprite wraps.
     */
    public final void nextFrame() {
        frame++;
        if (frame == frameCount - 1)
            lastFrame = true;
        if (frame >= frameCount) {
            if (loop) {
                frame = 0;
            } else
                frame--;
            repeatCount--;
            if (repeatCount > 0) {
                frame = 0;
                lastFrame = false;
            }
            lastFrame = false;
        }
    }

    /**
     * The sprite integrates here only when canMove found neither path nor target movement, because
     * those already moved it, so one tick never moves twice.
     */
    public void step() {
        if (canMove()) {
            nextFrame();
            velX += accelX;
            velY += accelY;
            posX += velX;
            posY += velY;
        }
    }

    public void update() {
    }

    public final boolean isLooping() {
        return looping;
    }

    /**
     * Calling this advances path waypoints as a side effect. It returns true only when no path is
     * active and the sprite is enabled.
     */
    public final boolean isActive() {
        if (!updatePath() && enabled)
            return true;
        else
            return false;
    }

    public final boolean canMove() {
        if (!followPath() && !moveTowardTarget())
            return true;
        return false;
    }

    public boolean isIdle() {
        return !fadeFinished && !fading;
    }

    public void paint(Graphics g, int cameraX, int cameraY, int parallax) {
        visible = false;
        // While delay counts down, paints where the decremented value is even, or has reached
        // zero, draw nothing, so the sprite flashes. With delay 4 it draws only when delay is 3 or
        // 1.
        if (delay != 0 && (--delay <= 0 || (delay & 1) == 0))
            return;
        // The parallax value is added to both axes.
        int screenX = (posX >> 10) - cameraX + parallax;
        int screenY = (posY >> 10) - cameraY + parallax;
        // Drawing is skipped when the bounds lie wholly outside a 240 by 320 area, and visible
        // then stays false.
        if (screenX + boxRight < 0 || screenX + boxLeft > 240)
            return;
        if (screenY + boxBottom < 0 || screenY + boxTop > 320)
            return;
        visible = true;
        try {
            if (fading) {
                paintFade(g, screenX, screenY, state, frame, variant, -boxLeft + boxRight, -boxTop + boxBottom);
            } else {
                if (highlighted) {
                    renderer.drawPartsScaled(g, screenX, screenY, state, frame, variant, 10);
                } else {
                    renderer.drawParts(g, screenX, screenY, state, frame, variant);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        paintEmote(g, screenX, screenY);
        // Kind 111 skips the terrain overpaint; every other kind redraws the map cells around it.
        switch (kind) {
            case 111:
                break;
            default:
                paintTerrain(g);
                break;
        }

    }

    public void highlight() {
        highlighted = true;
    }

    public void unhighlight() {
        highlighted = false;
    }

    /**
     * ----------------------------------------------
     * 
     * ANIMATION
     * 
     */

    public void startFade(int mode) {
        fadeIndex = mode;
        fading = true;
        fadeFinished = false;
        // A fade out counts fadeStep down from 10 and a fade in counts up from 0. Other modes keep
        // the previous step.
        switch (mode) {
            case FADE_OUT:
                fadeStep = FADE_STEPS;
                break;
            case FADE_IN:
                fadeStep = 0;
                break;
            default:
                break;
        }
        fadeTotal = FADE_STEPS;
    }

    private boolean fading = false;

    /**
     * Each paint moves one step, so a fade lasts FADE_STEPS drawing paints plus one. A finished
     * fade out detaches the sprite from the scene. When either fade ends, fading is cleared so
     * paint goes back to normal drawing.
     */
    public void paintFade(Graphics g, int x, int y, int pos, int pIndex, int poly, int ww, int hh) {
        switch (fadeIndex) {
            case FADE_IN:
                if (fadeStep < FADE_STEPS) {
                    fadeStep++;
                    paintRadial(g, fadeStep, fadeTotal, 0, renderer, pos, pIndex, poly, x, y, ww, hh, FADE_SPREAD);
                } else {
                    fadeFinished = true;
                }
                break;
            case FADE_OUT:
                if (fadeStep > 0) {
                    fadeStep--;
                    paintRadial(g, fadeStep, fadeTotal, 0, renderer, pos, pIndex, poly, x, y, ww, hh,
                            FADE_SPREAD);
                } else {
                    fadeFinished = true;
                    scene.detachSprite(entityId);
                }
                break;
            default:
                break;
        }
        if (fadeFinished) {
            fadeFinished = false;
            fading = false;
        }
    }

    public void paintRadial(Graphics g, int counter, int range, int direction, Animation anim, int pos, int pIndex,
            int poly, int x, int y, int ww, int hh, int den) {

        int span;
        int depth;
        if (direction == 0) {
            span = ww;
            depth = hh;
        } else {
            depth = hh;
            span = ww;
        }

        int halfDiff = span / 2;
        int loopMax = depth / (1);
        // Strip width grows with counter, and the wave amplitude shrinks as counter nears range.
        // With span 40, range 10 and counter 5, the width is 20, the amplitude is 40*5/40=5 and
        // the start angle is 180. stepAngle spreads den full turns over the rows, for example 30
        // degrees per row for 60 rows and den 5.
        int startWidth = (span * counter / range);
        int startHeight = (span * (range - counter) / (range * 4));
        int startAngle = (360 * counter / range);
        int stepAngle = (360 * den / loopMax);
        int offs;
        for (int i = 0; i < loopMax; i++) {
            // Each one-pixel row is shifted sideways by the amplitude times the cosine, shifted
            // down by 10 to remove the fixed-point scale.
            offs = (startHeight * GameUiUtil.cosFixed(startAngle)) >> 10;
            if (direction == 0) {
                anim.drawPartsClipped(g, x + offs, y, pos, pIndex, poly, x + boxLeft + halfDiff - (startWidth / 2)
                        + offs, y + boxTop + (i * 1), (startWidth), (1));
            } else {
                anim.drawPartsClipped(g, x, y + offs, pos, pIndex, poly, x + boxLeft + (i * 1), y + boxTop
                        + halfDiff - (startWidth / 2) + offs, (1), (startWidth));
            }
            startAngle += stepAngle;
        }
    }

    /**
     * ----------------------------------------------
     * 
     * COLLISIONS & TILES
     * 
     */

    public void spawnAt(int tx, int ty, int st) {
        // Places the sprite at the tile's top-left corner in fixed point, whereas setTile centres
        // it.
        posX = ((tx << 10) * map.tileW);
        posY = ((ty << 10) * map.tileH);
        setState(st);
    }

    public boolean overlaps(int x1, int y1, int x2, int y2) {
        // An empty own box or a zero-size rectangle never overlaps. The tests are strict, so edges
        // that only touch do not count here, unlike in overlapsHero.
        if (((hitLeft == hitRight) || (hitTop == hitBottom)) || ((x1 == x2) || (y1 == y2))) {
            return false;
        }
        int hitL = (posX >> 10) + hitLeft;
        int hitR = (posX >> 10) + hitRight;
        int hitT = (posY >> 10) + hitTop;
        int hitB = (posY >> 10) + hitBottom;
        if (hitR > x1 && hitL < x2 && hitB > y1 && hitT < y2)
            return true;
        return false;
    }

    public final boolean collidesWith(LevelData script) {
        short[] areas = script.getBounds();
        int x1 = 0 + areas[0];
        int y1 = 0 + areas[1];
        int x2 = 0 + areas[2];
        int y2 = 0 + areas[3];
        return overlaps(x1, x2, y1, y2);
    }

    /**
     * In horizontal states (1, 4 and their flipped forms), the sprite is pushed so its hit box
     * touches r's on the side it came from, and velX stops. Vertical states do the same on y. For
     * example, with r at pixel 100, r.hitLeft -8 and this hitRight 6, approaching from the left
     * gives posX pixel 86.
     */
    protected final void alignTo(Sprite r) {
        switch (state) {
            case -2147483647:
            case -2147483644:
            case 1:
            case 4:
                if (posX < r.posX) {
                    posX = (r.posX + (r.hitLeft << 10)) - (hitRight << 10);
                } else {
                    posX = (r.posX + (r.hitRight << 10)) - (hitLeft << 10);
                }
                velX = 0;
                break;
            case 0:
            case 2:
            case 3:
            case 5:
                if (posY < r.posY) {
                    posY = (r.posY + (r.hitTop << 10)) - (hitBottom << 10);
                } else
                    posY = (r.posY + (r.hitBottom << 10)) - (hitTop << 10);
                velY = 0;
                break;
            default:
                break;
        }
    }

    public boolean hitsSprite(Sprite sprite) {
        int left1 = 0;
        int left2 = 0;
        int right1 = 0;
        int right2 = 0;
        int up1 = 0;
        int up2 = 0;
        left1 = hitLeft;
        left2 = hitRight;
        up1 = hitTop;
        up2 = hitBottom;
        if (((left1 == left2) || (up1 == up2)))
            return false;
        left1 = (left1 + (posX >> 10));
        left2 = (left2 + (posX >> 10));
        right1 = up1 + (posY >> 10);
        right2 = up2 + (posY >> 10);
        return (sprite.overlaps(left1, right1, left2, right2));
    }

    public int getLeftEdge(int rt) {
        return posX - (rt >> 1);
    }

    public int getTopEdge(int bot) {
        return posY - (bot >> 1);
    }

    public final int getTileX() {
        return (posX >> 10) / map.tileW;
    }

    public final int getTileY() {
        return (posY >> 10) / map.tileH;
    }

    public final int getPosX() {
        return posX;
    }

    // Offset above the sprite, in fixed point.
    public int getScreenX() {
        // Animation 6 uses half of getBoundsHeight minus half of getBoundsWidth, plus 15. Other
        // animations use the full difference plus 10. With height 40 and width 10, the result is
        // 40 pixels, or 40<<10.
        if (renderer.getId() == 6) {
            return ((renderer.getBoundsHeight() / 2 - renderer.getBoundsWidth() / 2) + 15) << 10;
        } else {
            return (renderer.getBoundsHeight() - renderer.getBoundsWidth() + 10) << 10;
        }
    }

    public final int getPosY() {
        return posY;
    }

    public final void setPos(int x, int y) {
        posX = x;
        posY = y;
    }

    /**
     * ----------------------------------------------
     * 
     * MOVEMENT AI ----------------
     */

    private static final int MOVE_VELOCITY = 1024 * 10;
    private static final int MOVE_VELOCITY_SLOW = 1024 * 5;

    /**
     * Kind 201 is left untouched. Velocity is set even when the direction is unchanged, but
     * setState runs only on a change, so repeated calls do not restart the animation.
     */
    protected void setDirection(int direction) {
        switch (kind) {
            case 201:
                return;
            default:
                if (path != null) {
                    switch (direction) {
                        case -2147483644:
                            velX = -MOVE_VELOCITY;
                            velY = 0;
                            break;
                        case 3:
                            velX = 0;
                            velY = MOVE_VELOCITY;
                            break;
                        case 4:
                            velX = MOVE_VELOCITY;
                            velY = 0;
                            break;
                        case 5:
                            velX = 0;
                            velY = -MOVE_VELOCITY;
                            break;
                        default:
                            break;
                    }
                } else {
                    switch (direction) {
                        case -2147483644:
                            velX = -MOVE_VELOCITY_SLOW;
                            velY = 0;
                            break;
                        case 3:
                            velX = 0;
                            velY = MOVE_VELOCITY_SLOW;
                            break;
                        case 4:
                            velX = MOVE_VELOCITY_SLOW;
                            velY = 0;
                            break;
                        case 5:
                            velX = 0;
                            velY = -MOVE_VELOCITY_SLOW;
                            break;
                        default:
                            break;
                    }
                }
                if (state == direction)
                    return;
                setState(direction);
        }
    }

    public final void resetNow() {
        reset();
    }

    /**
     * Zeroes the velocity and maps each walking state to its standing state, as stopMotion does in
     * EffectSprite. Kind 201 keeps its state.
     */
    protected void reset() {
        velY = 0;
        velX = 0;
        switch (kind) {
            case 201:
                return;
            default:
                switch (state) {
                    case -2147483644:
                        setState(-2147483647);
                        break;
                    case 3:
                        setState(0);
                        break;
                    case 4:
                        setState(1);
                        break;
                    case 5:
                        setState(2);
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    /**
     * Runs one tick of setMoveTarget movement: advance the animation, integrate, then stop once
     * the target is reached or passed.
     */
    public boolean moveTowardTarget() {
        if (moveMode == MOVE_SMART) {
            nextFrame();
            velX += accelX;
            velY += accelY;
            posX += velX;
            posY += velY;
            stopIfArrived();
            return true;
        } else
            return false;
    }

    /**
     * The target is the tile's top-left corner, and the velocity splits the gap over steps. From
     * pixel 0 to tile 3 with tileW 16 and steps 4, the target is 48<<10 and velX is 12 pixels per
     * tick.
     */
    public void setMoveTarget(int tx, int ty, int steps) {
        arrived = false;
        moveMode = MOVE_SMART;
        targetX = (tx << 10) * (map.tileW);
        targetY = (ty << 10) * (map.tileH);
        velY = (targetY - posY) / steps;
        velX = (targetX - posX) / steps;
    }

    private void stopIfArrived() {
        if (tryArrive()) {
            velX = 0;
            velY = 0;
        }
    }

    /**
     * Tells whether this sprite is already beyond sprite along its facing: left-facing means
     * further right, facing 0 or 3 means higher up, and so on.
     */
    protected boolean isPastTarget(Sprite sprite) {
        int px = sprite.posX;
        int py = sprite.posY;
        switch (state) {
            case -2147483647:
            case -2147483644:
                return (posX > px);
            case 0:
            case 3:
                return (posY < py);
            case 1:
            case 4:
                return (posX < px);
            case 2:
            case 5:
                return (posY > py);
        }
        return false;
    }

    /**
     * Maps the facing to a direction code: flipped 1 or 4 gives 0, 0 or 3 gives 3, 1 or 4 gives 1,
     * and any other state gives 2.
     */
    protected final int getDirection() {
        switch (state) {
            case -2147483647:
            case -2147483644:
                return 0;
            case 0:
            case 3:
                return 3;
            case 1:
            case 4:
                return 1;
        }
        return 2;
    }

    private final boolean hasPendingMove() {
        return (pathOffsetX != 0 || pathOffsetY != 0);
    }

    private boolean followPath() {
        if (path != null) {
            nextFrame();
            posX += velX;
            posY += velY;
            tryArrive();
            return true;
        } else
            return false;
    }

    /**
     * While a segment is in progress nothing changes. Once pathDone is set, a pending offset is
     * applied before the next waypoint, and faceTarget then sets velocity and state toward the new
     * target.
     */
    private boolean updatePath() {
        if (path == null)
            return false;
        if (pathDone) {
            if (hasPendingMove())
                applyPathOffset();
            else
                nextPathPoint();
            faceTarget();
        }
        return true;
    }

    /**
     * Only one axis is corrected per call: x first, then y on the next arrival.
     */
    private final void applyPathOffset() {
        if (pathOffsetX != 0) {
            targetX = posX + pathOffsetX;
            targetY = posY;
            pathOffsetX = 0;
        } else if (pathOffsetY != 0) {
            targetX = posX;
            targetY = posY + pathOffsetY;
            pathOffsetY = 0;
        }
    }

    public final boolean hasNoPath() {
        return path == null;
    }

    /**
     * Start to walk across the given path.
     */
    public final void startPath(int ex, int ey) {
        PathFinder finder = PathFinder.getInstance();
        TileMap r = map;
        // The start tile comes from the current pixel position; ex and ey are tile coordinates.
        path = finder.findPath((posX >> 10) / (r.tileW), (posY >> 10) / (r.tileH), ex, ey, r);
        try {
            computePath();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The target equals the current position and pathDone is true, so the next updatePath
        // picks the first move at once. Index 1 skips the starting tile at index 0.
        targetX = posX;
        targetY = posY;
        pathDone = true;
        pathIndex = 1;
    }

    /**
     * Measures, per axis, how far the sprite lies outside the span between the centres of the
     * first two path tiles. With tiles 16 wide and the first two columns 2 and 3, the centres are
     * 40 and 56, so a sprite at pixel 60 gets pathOffsetX -4 before the shift into fixed point.
     */
    private final void computePath() {
        int i = 0;
        if (path.length < 2)
            return;
        TileMap r = map;
        int px = posX >> 10;
        int py = posY >> 10;
        int ax = path[i][0] * r.tileW + (r.tileW >> 1);
        int ay = path[i][1] * r.tileH + (r.tileH >> 1);
        int bx = path[1][0] * r.tileW + (r.tileW >> 1);
        int by = path[1][1] * r.tileH + (r.tileH >> 1);
        int left = Math.min(ax, bx);
        int right = Math.max(ax, bx);
        if (px < left)
            pathOffsetX = left - px;
        else if (right < px)
            pathOffsetX = right - px;
        else
            pathOffsetX = 0;
        left = Math.min(ay, by);
        right = Math.max(ay, by);
        if (py < left)
            pathOffsetY = left - py;
        else if (right < py)
            pathOffsetY = right - py;
        else
            pathOffsetY = 0;
        pathOffsetX <<= 10;
        pathOffsetY <<= 10;
    }

    public boolean hasArrived() {
        return arrived;
    }

    private final void nextPathPoint() {
        // Past the last waypoint the sprite stops, stands and drops the path, which ends path
        // following.
        if (pathIndex >= path.length) {
            reset();
            path = null;
            return;
        }
        TileMap map = this.map;
        // Waypoints aim at tile centres, converted to fixed point.
        targetX = ((path[pathIndex][0] * map.tileW)) + (map.tileW >> 1);
        targetX <<= 10;
        targetY = ((path[pathIndex][1] * map.tileH)) + (map.tileH >> 1);
        targetY <<= 10;
        pathIndex++;
    }

    /**
     * x differences are resolved before y, so each leg is straight. If the sprite is already on
     * the target, it stands instead.
     */
    private final void faceTarget() {
        pathDone = false;
        if (posX > targetX)
            setDirection(-2147483644);
        else if (posX < targetX)
            setDirection(4);
        else if (posY > targetY)
            setDirection(5);
        else if (posY < targetY)
            setDirection(3);
        else
            reset();
    }

    /**
     * Arrival is tested on the first non-zero velocity component, x before y, so a zero velocity
     * arrives at once. On arrival the sprite snaps onto the target, ends setMoveTarget movement
     * and marks the path step done.
     */
    private final boolean tryArrive() {
        if (velX > 0) {
            if (posX < targetX)
                return false;
        } else if (velX < 0) {
            if (posX > targetX)
                return false;
        } else if (velY > 0) {
            if (posY < targetY)
                return false;
        } else if (velY < 0 && posY > targetY)
            return false;
        posX = targetX;
        posY = targetY;
        moveMode = MOVE_NONE;
        pathDone = true;
        arrived = true;
        return true;
    }

    public final void setEmote(int e) {
        emoteType = e;
        emoteTime = 0;
    }

    /**
     * Counts paints since setEmote and clears the emote after EMOTE_DURATION of them.
     */
    private final void paintEmote(Graphics g, int x, int y) {
        if (emoteType == -1)
            return;
        emoteTime++;
        if (emoteTime >= EMOTE_DURATION) {
            emoteType = -1;
        }
    }

    protected Sprite() {
    }

    /**
     * Kinds 31 and 201 use spacing 2; every other kind uses 5.
     */
    public int getSpacing() {
        switch (kind) {
            case 31:
            case 201:
                return 2;
        }
        return 5;
    }

    public void reportFinished() {
        scene.getDirector().saveRecord(entityId, 1);
    }

    public final boolean isVisible() {
        return visible;
    }

    /**
     * After the sprite is drawn, redraws map cells in a window from 20 pixels left to 20 right and
     * from 45 pixels above down to the hit bottom. A cell is drawn only if every cell from it down
     * to the window's last row passes prepareCell.
     */
    private final void paintTerrain(Graphics g) {
        TileMap map = this.map;
        if (this.map == null)
            return;
        int ww = posX >> 10;
        int hh = posY >> 10;
        int x1 = map.pixelToCol(ww - 20);
        int x2 = map.pixelToColCeil(ww + 20);
        int y1 = map.pixelToRow(hh - 45);
        int y2 = map.pixelToRowCeil(hh + hitBottom);
        for (int y = y1; y <= y2; y++) {
            for (int x = x1; x <= x2; x++) {
                if (!isColumnClear(y2, x, y))
                    continue;
                map.paintCells(g, x, y);
            }
        }
    }

    private final boolean isColumnClear(int y2, int col, int row) {
        TileMap map = this.map;
        while (true) {
            if (!map.prepareCell(col, row))
                return false;
            // row++ compares before incrementing, so the last row y2 is still checked.
            if (row++ >= y2)
                return true;
        }
    }

    /**
     * Centres the sprite in the given tile; for tileW 16 and ttx 2, that is pixel 40.
     */
    public void setTile(int ttx, int tty) {
        int x = ttx * map.tileW + (map.tileW >> 1);
        int y = tty * map.tileH + (map.tileH >> 1);
        posX = x << 10;
        posY = y << 10;
    }

}
