package com.obvilio.game;

import com.obvilio.engine.Sprite2;

/**
 * Base of the player forms (GameLevel and its subclasses): the state the player keeps beside
 * Actor's motion, i.e. the carrier it stands on, the rope it rides, wall and ground contacts,
 * and the hooks enemies call when they hurt it.
 */
public class Platform extends Actor {
    /** The level's checkpoint (type 75) that moveFocusToTarget last put the player on. */
    public static LinkedTrigger checkpoint;

    /** 0 walks and jumps, 1 swims, 2 walks between the nodes of a map. */
    public int controlMode;

    /** Draw order hint; the player draws above the objects. */
    public int drawPriority;

    /** The moving block the player stands on, or null. */
    public Projectile carrier;

    /** The rope the player hangs on, or null. */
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

    public Platform(int kind, Sprite2 sprite) {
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
    protected void onStart() {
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

    /** A frozen (dying) player falls through tiles. */
    protected void resolveCollisions() {
        if (!isFrozen()) {
            super.resolveCollisions();
        }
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
