/*
 * Holds one status record read from the stream: a run of byte-sized settings, two optional linear
 * formulas, and seven per-level values normalised after reading. linearPrimary and linearSecondary
 * evaluate base + level × slope for formula 0 and formula 1. Each has its own rule for reporting
 * an unused formula.
 */
package com.obvilio.data;

import java.io.InputStream;
import com.obvilio.util.ResourceLoader;

public class StatusRecord {

    private StatusRecord() {
    }

    public final int getMaxValue() {
        return this.maxValue;
    }

    public final int getMinValue() {
        return this.minValue;
    }

    public final int getStartValue() {
        return this.startValue;
    }

    public final int getCap() {
        return this.cap;
    }

    public final int getStep() {
        return this.step;
    }

    public final int getRadius() {
        return this.radius;
    }

    public final int getSpeed() {
        return this.speed;
    }

    public final int getDelay() {
        return this.delay;
    }

    public final String getKey() {
        return this.key;
    }

    public final int linearPrimary(int level) {
        // Formula 0 is gated by its flag and yields 0 when off; e.g. base 3, slope 2, level 5
        // gives 3 + 10 = 13.
        return this.enabled[0] ? this.primaryBase[0] + level * this.primarySlope[0] : 0;
    }

    public final int getFlags() {
        return this.flags;
    }

    public final int linearSecondary(int level) {
        // Formula 1 ignores enabled[1] and instead treats a base of 0 as unused, returning -1 even
        // when the slope is nonzero; e.g. base 4, slope 1, level 2 gives 6.
        return this.primaryBase[1] == 0 ? -1 : this.primaryBase[1] + level * this.primarySlope[1];
    }

    public final int getGroup() {
        return this.group;
    }

    /**
     * Returns the internal array, with stored 2s already turned into -1.
     */
    public final int[] getLevels() {
        return this.levels;
    }

    public final String getName() {
        return this.name;
    }

    public final int getPriority() {
        return this.priority;
    }

    // a stored value of 2 is turned into -1
    private void clampLevels() {
        int length = this.levels.length;

        for (int i = 0; i < length; ++i) {
            if (this.levels[i] == 2) {
                this.levels[i] = -1;
            }
        }

    }

    private String name;
    private String key;
    private int maxValue;
    private int minValue;
    private int startValue;
    private int cap;
    private int step;
    private int radius;
    private int speed;
    private int delay;
    private int priority;
    private int group;
    private int flags;
    private boolean[] enabled = new boolean[2];
    private int[] primaryBase = new int[2];
    private int[] primarySlope = new int[2];
    private int[] levels = new int[7];

    final static StatusRecord read(InputStream stream) {
        StatusRecord status = new StatusRecord();

        try {
            status.name = ResourceLoader.readString(stream);
            status.key = ResourceLoader.readString(stream);
            status.maxValue = ResourceLoader.readByte(stream);
            status.minValue = ResourceLoader.readByte(stream);
            status.startValue = ResourceLoader.readByte(stream);
            status.cap = ResourceLoader.readByte(stream);
            status.step = ResourceLoader.readByte(stream);
            status.radius = ResourceLoader.readByte(stream);
            status.speed = ResourceLoader.readByte(stream);
            status.delay = ResourceLoader.readByte(stream);
            status.priority = ResourceLoader.readByte(stream);
            // Group is the only setting here read as a full int; the settings before and after it
            // are single bytes.
            status.group = ResourceLoader.readInt(stream);
            status.flags = ResourceLoader.readByte(stream);

            // Each pass reads a boolean, an int base and an int slope for one formula, so the
            // stream holds all of formula 0 before formula 1.
            for (int i = 0; i < 2; ++i) {
                status.enabled[i] = ResourceLoader.readBoolean(stream);
                status.primaryBase[i] = ResourceLoader.readInt(stream);
                status.primarySlope[i] = ResourceLoader.readInt(stream);
            }

            for (int i = 0; i < 7; ++i) {
                status.levels[i] = ResourceLoader.readByte(stream);
            }

            // Skipped when an earlier read throws, which leaves raw level values in the returned
            // record.
            status.clampLevels();
        } catch (Exception e) {
        }

        return status;
    }

}
