/*
 * Shares one Random across the effect package.
 */
package com.obvilio.effect;

import java.util.Random;

class RandomUtil {

    private static Random random = new Random();

    private static final int[] easeTable = {
            0, 89, 177, 265, 350, 432, 512, 587, 658, 724, 784,
            838, 886, 928, 962, 989, 1008, 1020, 1024
    };

    static final int randomInt(int bound) {
        // Clearing the sign bit keeps results in 0..bound-1; bound must be positive, and 0 throws
        // ArithmeticException.
        return (random.nextInt() & Integer.MAX_VALUE) % bound;
    }

    private RandomUtil() {
        // utility class
    }

}
