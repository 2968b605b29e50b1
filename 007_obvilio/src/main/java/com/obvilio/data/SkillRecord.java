/*
 * Holds one skill record read from the stream, with seven per-level values that are normalised
 * right after reading.
 */
package com.obvilio.data;

import java.io.InputStream;
import com.obvilio.util.ResourceLoader;

public class SkillRecord {

    private SkillRecord() {
    }

    public final int getRange() {
        return this.range;
    }

    public final int getCooldown() {
        return this.cooldown;
    }

    /**
     * Returns the internal array after normalisation, so callers see -1 wherever the stream held
     * 2.
     */
    public final int[] getLevels() {
        return this.levels;
    }

    public final String getName() {
        return this.name;
    }

    public final String getDescription() {
        return this.description;
    }

    public final int getPower() {
        return this.power;
    }

    public final int getType() {
        return this.type;
    }

    // a stored value of 2 is turned into -1
    private void clampLevels() {
        int length = this.levels.length;

        for (int i = 0; i < length; ++i) {
            // Only exact 2s change; e.g. {0,1,2,2,0,1,0} becomes {0,1,-1,-1,0,1,0}.
            if (this.levels[i] == 2) {
                this.levels[i] = -1;
            }
        }

    }

    private String name;
    private String description;
    private int power;
    private int type;
    private int range;
    private int cooldown;
    private int[] levels = new int[7];

    final static SkillRecord read(InputStream stream) {
        SkillRecord skill = new SkillRecord();

        try {
            skill.name = ResourceLoader.readString(stream);
            skill.description = ResourceLoader.readString(stream);
            // Type is one byte, while power, range and cooldown are full ints, in this stream
            // order.
            skill.type = ResourceLoader.readByte(stream);
            skill.power = ResourceLoader.readInt(stream);
            skill.range = ResourceLoader.readInt(stream);
            skill.cooldown = ResourceLoader.readInt(stream);

            for (int i = 0; i < 7; ++i) {
                skill.levels[i] = ResourceLoader.readByte(stream);
            }

            // Sits inside the try, so an exception earlier skips it and any 2 already read stays
            // as stored; the partly read record is still returned.
            skill.clampLevels();
        } catch (Exception e) {
        }

        return skill;
    }

}
