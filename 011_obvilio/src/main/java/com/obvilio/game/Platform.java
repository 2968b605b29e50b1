package com.obvilio.game;

import com.obvilio.engine.ActorSprite;

/**
 * Base of the player forms (GameLevel and its subclasses): the state the player keeps beside
 * Actor's motion, i.e. the carrier it stands on, the rope it rides, wall and ground contacts,
 * and the hooks enemies call when they hurt it.
 */
public class Platform extends Actor {
    /** 0 walks and jumps, 1 swims, 2 walks between the nodes of a map. */
    public int controlMode;

    /** Draw order hint; the player draws above the objects. */
    public int drawPriority;

    /** The moving block the player stands on, or null. */
    public Projectile carrier;

    /** The block or rope seat the player stands on, or null. */
    public Actor rider;

    /** Contact bits of this tick's wall hits (1 left, 2 right, 8 head), the last one, and the ground. */
    public byte contactFlags, lastContact, lastGround;

    public int frameTimer;

    public int maxJumps;

    /** Ticks counted down while the scene shows the form change. */
    public int remaining;

    /** Set by the goal flag once its animation reaches the goal frame. */
    public boolean goalReached;

    /** Traps the scene updates (HUD slots), cached by rebuildCache. */
    private final Actor[] traps = new Actor[15];

    private int trapCount;

    public Platform(int kind, ActorSprite sprite) {
        super(kind, sprite);
    }

    public void reset() {
        super.reset();
        carrier = null;
        rider = null;
        contactFlags = lastContact = 0;
        goalReached = false;
    }

    protected final void markContact(byte flag) {
        contactFlags |= flag;
        lastContact = flag;
        if (onGround) {
            lastGround = flag;
        }
    }

    public final boolean hasRider() {
        return rider != null;
    }

    public final void clearRider() {
        rider = null;
    }

    protected final void rebuildCache() {
        trapCount = stage.collectHud(traps);
    }

    /** The player form that a hurt falls back to; the plain form dies. */
    protected void hurt() {
        checkDeath();
    }

    protected void checkDeath() {
    }

    public void beginGoal() {
    }

    /** Starts the scripted phase given (9 walks in after a form change). */
    public final void startTransition(int phase) {
        GameLevel.phase = phase;
        blocked = true;
    }

    /** The scripted phase the player is in (death, sequences, goal), run once per tick. */
    protected void runPhase() {
    }

    /**
     * A knocked-out (dying) player falls through tiles. Falling onto the top of a block the scene moves
     * (a trap or a rope's seat) lands on it, and standing there carries the player by the block's
     * own move; a jump or stepping off its edge lets go.
     */
    protected void resolveCollisions() {
        if (isKnockedOut()) {
            return;
        }
        Actor block = blockBelow();
        rider = block;
        if (block == null) {
            super.resolveCollisions();
            return;
        }
        deltaX += block.getDeltaX();
        deltaY = (block.getTopY() - boxBottom << 10) - posY;
        speedY = 0;
        prevOnGround = onGround;
        onGround = true;
        onLand();
        if (hitsRightWall()) {
            onRightWall();
        }
        if (hitsLeftWall()) {
            onLeftWall();
        }
    }

    /** The block the feet rest on after this tick's fall, or null; the scene has moved it already. */
    private Actor blockBelow() {
        if (deltaY < 0) {
            return null;
        }
        rebuildCache();
        int left = (posX + deltaX >> 10) + boxLeft;
        int right = (posX + deltaX >> 10) + boxRight;
        int feet = (posY >> 10) + boxBottom;
        for (int i = 0; i < trapCount; i++) {
            Actor block = traps[i];
            int top = block.getTopY();
            if (right < block.getLeftX() || left > block.getRightX()) {
                continue;
            }
            if (block == rider || feet <= top - (block.getDeltaY() >> 10) + 1 && (posY + deltaY >> 10) + boxBottom >= top) {
                return block;
            }
        }
        return null;
    }

    /** Moves, runs the phase, and takes the goal flag's signal, once per tick. */
    public void update() {
        super.update();
        runPhase();
        if (goalReached) {
            goalReached = false;
            if (GameLevel.phase != 13) {
                beginGoal();
            }
        }
    }
}
