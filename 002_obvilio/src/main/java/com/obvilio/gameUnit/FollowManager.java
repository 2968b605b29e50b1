package com.obvilio.gameUnit;

import com.obvilio.game.Npc;
import com.obvilio.game.Sprite;

/**
 * Makes the mover retrace the target's moves at a distance. history is a ring of 300 (direction,
 * distance) entries, written at head and read at tail: 1 left, 2 right, 3 up, 4 down, 0 a wait
 * that uses distance without moving.
 */
public final class FollowManager
{
    private Sprite target;
    private int lastX;
    private int lastY;
    private Npc mover;
    private int[][] history;
    private int head;
    private int tail;
    
    public FollowManager(final Npc mover) {
        this.history = new int[300][2];
        this.mover = mover;
    }
    
    public final void start(final Sprite target, final int n, final int n2, final int n3) {
        this.target = target;
        this.reset();
        this.planPath(n, n2, n3);
    }
    
    /**
     * The mover covers the same distance per step as the target; a target standing still halts the
     * mover.
     */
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
     * One axis is recorded per call, X first; a Y change in the same tick stays pending in lastY
     * for the next call.
     */
    private final int computeDelta() {
        int n2;
        final int n = (n2 = this.target.posX - this.lastX);
        if (n > 0) {
            n2 = n;
            this.lastX += n;
            this.pushHistory(2, n2);
            return n2;
        }
        else if (n < 0) {
            n2 = -n;
            this.lastX += n;
            this.pushHistory(1, n2);
            return n2;
        }
        int n3;
        final int n4 = (n3 = this.target.posY - this.lastY);
        if (n4 > 0) {
            n3 = n4;
            this.lastY += n4;
            this.pushHistory(4, n3);
            return n3;
        }
        if (n4 < 0) {
            n3 = -n4;
            this.lastY += n4;
            this.pushHistory(3, n3);
            return n3;
        }
        return 0;
    }
    
    // Replays recorded moves from the history until the given distance is used up.
    private final void followHistory(int min) {
        int n;
        do {
            final int[] peekHistory;
            // An entry longer than the remaining distance is shortened in place and stays at the
            // tail.
            if ((peekHistory = this.peekHistory())[1] > min) {
                n = min;
                final int[] array = peekHistory;
                final int n2 = 1;
                array[n2] -= min;
            }
            else {
                n = peekHistory[1];
                this.advanceTail();
            }
            min -= n;
            this.dispatchMove(peekHistory[0], n);
        } while (min > 0);
    }
    
    private final void dispatchMove(final int n, final int n2) {
        switch (n) {
            case 2: {
                this.mover.moveRight(n2);
                return;
            }
            case 1: {
                this.mover.moveLeft(n2);
                return;
            }
            case 4: {
                this.mover.moveDown(n2);
                return;
            }
            case 3: {
                this.mover.moveUp(n2);
                return;
            }
            case 0: {
                return;
            }
            default: {
                System.out.println(new StringBuffer().append("FollowManager::moveHandle error, direction invalid, is : ").append(n).toString());
                return;
            }
        }
    }
    
    /**
     * Seeds the history so the mover trails by n3 units of target travel: a wait for the leftover
     * gap, then the X leg, then the Y leg. Target (100, 50), mover (80, 50), n3 30: wait 10, right
     * 20.
     */
    private final void planPath(final int n, final int n2, final int n3) {
        this.lastX = this.target.posX;
        this.lastY = this.target.posY;
        final int n4 = this.lastX - n;
        int direction = 0;
        int n5;
        if (n4 > 0) {
            direction = 2;
            n5 = n4;
        }
        else if (n4 < 0) {
            direction = 1;
            n5 = -n4;
        }
        else {
            n5 = n4;
        }
        final int n6 = this.lastY - n2;
        int direction2 = 0;
        int n7;
        if (n6 > 0) {
            direction2 = 4;
            n7 = n6;
        }
        else if (n6 < 0) {
            direction2 = 3;
            n7 = -n6;
        }
        else {
            n7 = n6;
        }
        final int n8;
        if ((n8 = n3 - n5 - n7) > 0) {
            this.pushHistory(0, n8);
        }
        if (n5 > 0) {
            this.pushHistory(direction, n5);
        }
        if (n7 > 0) {
            this.pushHistory(direction2, n7);
        }
    }
    
    /**
     * Both indices are reset; old entries stay in the array.
     */
    public final void reset() {
        this.head = 0;
        this.tail = 0;
    }
    
    public final void pushHistory(final int n, final int n2) {
        this.history[this.head][0] = n;
        this.history[this.head][1] = n2;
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
