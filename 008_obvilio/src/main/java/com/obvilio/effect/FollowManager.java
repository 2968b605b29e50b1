/*
 * Makes a listener trail a sprite. start queues a planned lead-in path. Each update turns the
 * sprite's latest one-axis movement into a new queued move and replays the same amount from the
 * front of the queue. Moves are (direction code, amount) pairs in a 300-slot ring with separate
 * write and read cursors, so the listener only receives moves that have already passed through the
 * queue. start must run before update, since update measures the sprite against the lastX/lastY
 * baseline that start sets.
 */
package com.obvilio.effect;

import com.obvilio.game.Sprite;

public class FollowManager {

    private static final int MAX_MOVEMENTS = 300;

    /**
     * Each row is {direction code, remaining amount}; replay shrinks the amount in place when a
     * move is only partly consumed.
     */
    private int[][] moveHistory;
    private int writeIndex;
    private int readIndex;
    private boolean wrapped;
    private Sprite target;
    private MoveListener listener;
    private int lastX;
    private int lastY;

    // -- Public API --

    public FollowManager(MoveListener l) {
        moveHistory = new int[MAX_MOVEMENTS][2];
        listener = l;
    }

    public final void start(Sprite sprite, int targetX, int targetY, int steps) {
        // Resetting the cursors before planning discards moves still pending from an earlier run.
        target = sprite;
        reset();
        planMoves(targetX, targetY, steps);
    }

    public final void update() {
        // The sprite's movement since the last call sets how far the listener moves now, so the
        // listener keeps the sprite's pace while lagging by whatever is queued. A call where the
        // sprite did not move sends onStop and moves nothing.
        int delta = takeMoveDelta();
        if (delta == 0) {
            finish();
        } else {
            replayMoves(delta);
        }
    }

    private final void finish() {
        listener.onStop();
    }

    // Direction codes: 0 none, 1 left, 2 right, 3 up, 4 down
    private final int takeMoveDelta() {
        // Only one axis is handled per call, because lastY is not updated when x changed: a move
        // from (10,10) to (13,12) returns 3 with code 2 now, and 2 with code 4 on the next update.
        int x = target.getPosX();
        if (x > lastX) {
            int dx = x - lastX;
            lastX = x;
            recordMove(2, dx);
            return dx;
        }
        if (x < lastX) {
            int dx = lastX - x;
            lastX = x;
            recordMove(1, dx);
            return dx;
        }

        int y = target.getPosY();
        if (y > lastY) {
            int dy = y - lastY;
            lastY = y;
            recordMove(4, dy);
            return dy;
        }
        if (y < lastY) {
            int dy = lastY - y;
            lastY = y;
            recordMove(3, dy);
            return dy;
        }

        return 0;
    }

    private final void replayMoves(int delta) {
        // The current move is recorded before this runs, so the queue always holds at least delta
        // units while fewer than 300 moves are pending. With queue (0,10),(2,20) and delta 15, the
        // idle 10 is spent silently, then moveRight(5) is sent and 15 stays queued.
        do {
            int[] move = peekMove();
            int amount;
            if (move[1] > delta) {
                amount = delta;
                move[1] -= delta;
            } else {
                amount = move[1];
                advanceRead();
            }
            delta -= amount;
            dispatchMove(move[0], amount);
        } while (delta > 0);
    }

    private final void dispatchMove(int direction, int amount) {
        switch (direction) {
            case 3:
                listener.moveUp(amount);
                break;
            case 2:
                listener.moveRight(amount);
                break;
            case 1:
                listener.moveLeft(amount);
                break;
            case 4:
                listener.moveDown(amount);
                break;
            // Code 0 uses up queued units without moving the listener; this is how planMoves
            // delays the trail.
            case 0:
                break;
            default:
                System.out.println("FollowManager::moveHandle error, direction invalid, is : " + direction);
                break;
        }
    }

    // -- Internal helpers --

    private final void planMoves(int targetPixelX, int targetPixelY, int totalSteps) {
        // This baseline is what takeMoveDelta later measures movement against.
        lastX = target.getPosX();
        lastY = target.getPosY();

        int dx;
        int direction = 0;

        // The sign picks the code: a sprite x greater than targetPixelX queues code 2 with the
        // distance, a smaller one queues code 1, and the vertical axis gives code 4 or 3 the same
        // way.
        dx = lastX - targetPixelX;
        if (dx > 0) {
            direction = 2;
        } else if (dx < 0) {
            direction = 1;
            dx = -dx;
        }

        int dy = lastY - targetPixelY;
        int directionY = 0;
        if (dy > 0) {
            directionY = 4;
        } else if (dy < 0) {
            directionY = 3;
            dy = -dy;
        }

        // Idle units pad the queue up to totalSteps: sprite at (100,50), target (80,70),
        // totalSteps 50 queues (0,10), (2,20), (3,20). If dx+dy reaches totalSteps, no idle entry
        // is queued.
        int idleSteps = totalSteps - dx - dy;
        if (idleSteps > 0) {
            recordMove(0, idleSteps);
        }

        if (dx > 0) {
            recordMove(direction, dx);
        }
        if (dy > 0) {
            recordMove(directionY, dy);
        }
    }

    // -- Move recording --

    public final void reset() {
        writeIndex = 0;
        readIndex = 0;
        wrapped = false;
    }

    public final void recordMove(int direction, int amount) {
        moveHistory[writeIndex][0] = direction;
        moveHistory[writeIndex][1] = amount;
        advanceWrite();
    }

    private final void advanceWrite() {
        // Writes wrap to slot 0 without comparing against readIndex, so callers must keep no more
        // than 300 moves pending at once.
        ++writeIndex;
        if (writeIndex >= MAX_MOVEMENTS) {
            writeIndex = 0;
            wrapped = true;
        }
    }

    public final int[] peekMove() {
        // The stored row itself is returned, so the decrement in replayMoves updates the queued
        // entry.
        return moveHistory[readIndex];
    }

    public final void advanceRead() {
        ++readIndex;
        if (readIndex >= MAX_MOVEMENTS) {
            readIndex = 0;
            wrapped = false;
        }
    }

}
