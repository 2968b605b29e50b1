/*
 * Derives four per-level values, each from a base and a divisor that are both read as bytes.
 */
package com.obvilio.data;

import java.io.InputStream;
import com.obvilio.util.ResourceLoader;

public class LevelGrowth {

    private LevelGrowth() {
    }

    public final void applyGrowth(int level, int[] out) {
        int[] base = this.base;
        int[] divisors = this.divisors;
        for(int i = 0; i < 4; ++i) {
            // Uses integer division, so values rise in steps: base 5, divisor 3, level 4 gives 5 +
            // 5/3 = 6. Each divisor must be nonzero, and out needs four slots.
            out[i] = base[i] + (level + 1) / divisors[i];
        }
    }

    private int[] base = new int[4];
    private int[] divisors = new int[4];

    final static LevelGrowth read(InputStream stream) {
        LevelGrowth growth = new LevelGrowth();

        try {
            for(int i = 0; i < 4; ++i) {
                growth.base[i] = ResourceLoader.readByte(stream);
            }

            for(int i = 0; i < 4; ++i) {
                growth.divisors[i] = ResourceLoader.readByte(stream);
            }
        } catch (Exception e) {
        }

        return growth;
    }

}
