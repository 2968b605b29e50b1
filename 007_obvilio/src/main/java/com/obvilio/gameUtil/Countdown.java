/*
 * One shared timer: create() reconfigures and resets the single instance, so every caller holds
 * the same object. tick() waits duration + 1 ticks, then runs with cooldown as its budget until it
 * expires, and stays expired until reset().
 */
package com.obvilio.gameUtil;

import com.obvilio.util.GameUtil;

public class Countdown {

    private int state;
    private int remaining;
    private int duration;
    private int cooldown;
    private static Countdown instance = new Countdown();

    public final void tick() {
        switch (state) {
            case 0:
                tickWaiting();
                break;

            case 1:
                tickRunning();
                break;
        }
    }

    private final void tickWaiting() {
        // The check follows the decrement, so with duration 2 the timer leaves waiting on the
        // third tick.
        if (--remaining < 0) {
            state = 1;
            remaining = cooldown;
        }
    }

    private final void tickRunning() {
        if (checkExpired())
            state = 2;
        else
            remaining--;
    }

    public final boolean isExpired() {
        return state == 2;
    }

    /**
     * Expires once the budget reaches 0, or earlier whenever GameUtil.randomBelow(remaining)
     * returns 0.
     */
    private final boolean checkExpired() {
        if (remaining <= 0)
            return true;
        else
            return GameUtil.randomBelow(remaining) == 0;
    }

    public final void reset() {
        state = 0;
        remaining = duration;
    }

    public static final Countdown create(int duration, int cooldown) {
        instance.duration = duration;
        instance.cooldown = cooldown;
        instance.reset();
        return instance;
    }

    private Countdown() {
    }
}
