/*
 * Makes an Npc trail a target sprite by logging the target's movement as {direction, distance}
 * entries in a ring buffer and replaying them, oldest first, as moves for the mover. start sets
 * the target, empties the ring and seeds it with a wait plus the X and Y legs from the mover to
 * the target. Each step measures how far the target moved since the last call, logs it, and
 * replays that same amount of logged travel. If the target has not moved, the mover is halted.
 * Direction codes are 1 left, 2 right, 3 up, 4 down and 0 wait.
 */
package com.obvilio.gameUnit;

import com.obvilio.game.Npc;
import com.obvilio.game.Sprite;

public final class FollowManager
{
    private Sprite target;
    /**
     * Target position as of the last logged move; computeDelta advances it by exactly the amount
     * it logs.
     */
    private int lastX;
    private int lastY;
    private Npc mover;
    /**
     * 300 {direction, distance} pairs used as a ring; head is the next write slot and tail the
     * oldest unreplayed entry, so head equal to tail means nothing is queued.
     */
    private int[][] history;
    private int head;
    private int tail;
    
    public FollowManager(final Npc mover) {
        this.history = new int[300][2];
        this.mover = mover;
    }
    
    /**
     * Must be called before step, because step reads target, lastX and lastY, which only start
     * sets.
     */
    public final void start(final Sprite target, final int moverX, final int moverY, final int distance) {
        this.target = target;
        this.reset();
        this.planPath(moverX, moverY, distance);
    }
    
    public final void step() {
        final int computeDelta;
        if ((computeDelta = this.computeDelta()) == 0) {
            this.stopMoving();
            return;
        }
        this.followHistory(computeDelta);
    }
    
    private final void stopMoving() {
        this.mover.halt();
    }
    
    /**
     * Logs at most one axis per call, X first. If the target moved (+3, +2), this call pushes
     * right 3 and returns 3. The next call sees dx 0, pushes down 2 and returns 2.
     */
    private final int computeDelta() {
        final int dx = this.target.posX - this.lastX;
        if (dx > 0) {
            this.lastX += dx;
            this.pushHistory(2, dx);
            return dx;
        }
        else if (dx < 0) {
            this.lastX += dx;
            this.pushHistory(1, -dx);
            return -dx;
        }
        final int dy = this.target.posY - this.lastY;
        if (dy > 0) {
            this.lastY += dy;
            this.pushHistory(4, dy);
            return dy;
        }
        if (dy < 0) {
            this.lastY += dy;
            this.pushHistory(3, -dy);
            return -dy;
        }
        return 0;
    }
    
    // Replays recorded moves from the history until the given distance is used up.
    private final void followHistory(int remaining) {
        int step;
        do {
            // peekHistory hands back the stored array itself, so lowering entry[1] below keeps the
            // unreplayed part of a move in the ring for the next call.
            final int[] entry = this.peekHistory();
            // With an entry of right 5 and remaining 3, the mover goes right 3 and the entry
            // becomes right 2. With remaining 7, it takes all 5, moves tail on, and replays 2 from
            // the next entry.
            if (entry[1] > remaining) {
                step = remaining;
                entry[1] -= remaining;
            }
            else {
                step = entry[1];
                this.advanceTail();
            }
            remaining -= step;
            this.dispatchMove(entry[0], step);
        } while (remaining > 0);
    }
    
    private final void dispatchMove(final int direction, final int distance) {
        switch (direction) {
            case 2: {
                this.mover.moveRight(distance);
                return;
            }
            case 1: {
                this.mover.moveLeft(distance);
                return;
            }
            case 4: {
                this.mover.moveDown(distance);
                return;
            }
            case 3: {
                this.mover.moveUp(distance);
                return;
            }
            // Wait entries from planPath use up target travel without moving the mover, which is
            // what opens the trailing gap.
            case 0: {
                return;
            }
            default: {
                System.out.println(new StringBuffer().append("FollowManager::moveHandle error, direction invalid, is : ").append(direction).toString());
                return;
            }
        }
    }
    
    /**
     * Seeds the history so the mover trails by distance units of target travel: a wait for the
     * leftover gap, then the X leg, then the Y leg. Target (100, 50), mover (80, 50), distance 30:
     * wait 10, right 20.
     */
    private final void planPath(final int moverX, final int moverY, final int distance) {
        // Starting lastX and lastY at the target's current position means later steps log only the
        // target's movement from this point on.
        this.lastX = this.target.posX;
        this.lastY = this.target.posY;
        final int dx = this.lastX - moverX;
        int directionX = 0;
        int distanceX;
        if (dx > 0) {
            directionX = 2;
            distanceX = dx;
        }
        else if (dx < 0) {
            directionX = 1;
            distanceX = -dx;
        }
        else {
            distanceX = dx;
        }
        final int dy = this.lastY - moverY;
        int directionY = 0;
        int distanceY;
        if (dy > 0) {
            directionY = 4;
            distanceY = dy;
        }
        else if (dy < 0) {
            directionY = 3;
            distanceY = -dy;
        }
        else {
            distanceY = dy;
        }
        // When the mover's X-plus-Y distance already reaches distance, no wait is pushed and the
        // mover just follows the two legs.
        final int gap = distance - distanceX - distanceY;
        if (gap > 0) {
            this.pushHistory(0, gap);
        }
        if (distanceX > 0) {
            this.pushHistory(directionX, distanceX);
        }
        if (distanceY > 0) {
            this.pushHistory(directionY, distanceY);
        }
    }
    
    /**
     * Only rewinds the indices; old entries stay in the array until they are overwritten.
     */
    public final void reset() {
        this.head = 0;
        this.tail = 0;
    }
    
    public final void pushHistory(final int direction, final int distance) {
        this.history[this.head][0] = direction;
        this.history[this.head][1] = distance;
        this.advanceHead();
    }
    
    private final void advanceHead() {
        if (++this.head >= 300) {
            this.head = 0;
        }
    }
    
    public final int[] peekHistory() {
        return this.history[this.tail];
    }
    
    public final void advanceTail() {
        if (++this.tail >= 300) {
            this.tail = 0;
        }
    }
}
