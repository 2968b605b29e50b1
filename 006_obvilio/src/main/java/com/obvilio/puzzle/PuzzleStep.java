package com.obvilio.puzzle;

import com.obvilio.util.ByteReader;
import java.io.IOException;
import java.io.InputStream;

/**
 * One frame record. Optional sections are controlled by flag bytes, and absent values stay 0,
 * false or null.
 */
public final class PuzzleStep {

    boolean hasSize;
    int width;
    int height;
    int left;
    int top;
    int right;
    int bottom;
    int delay;
    boolean hasAnim;
    int animStart;
    int animLoop;
    int animEnd;

    boolean hasExtra;
    int extraX;
    int extraY;
    int extraW;
    int extraH;
    int[] offsets;

/**
     *  1. byte  - Has size
     *  2. short - Width (skipped without size)
     *  3. short - Height (skipped without size)
     *  4. short - Left
     *  5. short - Top
     *  6. short - Right
     *  7. short - Bottom
     *  8. short - Delay
     *  9. byte  - Has animation range
     * 10. short - Animation start
     * 11. short - Animation end
     * 12. short - Animation loop
     * 13. short - Animation offset count
     * 14. ...*n - Animation offsets
     * 15. byte  - Has extra
     * 16. short - Extra X
     * 17. short - Extra Y
     * 18. short - Extra width
     * 19. short - Extra height
**/
    public PuzzleStep (InputStream in) throws IOException {
        hasSize = ByteReader.readByte(in) != 0;
        if (hasSize) {
            width = ByteReader.readShort(in);
            height = ByteReader.readShort(in);
        } else {
            // Width and height are present even without the size flag. They are read to keep
            // alignment, and the fields stay 0.
            ByteReader.readShort(in);
            ByteReader.readShort(in);
        }
        left = ByteReader.readShort(in);
        top = ByteReader.readShort(in);
        right = ByteReader.readShort(in);
        bottom = ByteReader.readShort(in);
        delay = ByteReader.readShort(in);

        hasAnim = ByteReader.readByte(in) != 0;
        if (hasAnim) {
            // The stream order is start, end, loop, which differs from the field order.
            animStart = ByteReader.readShort(in);
            animEnd = ByteReader.readShort(in);
            animLoop = ByteReader.readShort(in);
            short offset = ByteReader.readShort(in);
            if (offset > 0) {
                // offsets stays null when there is no animation range or the count is zero or
                // less.
                offsets = new int[offset];
                for (int i = 0; i < offset; i++) {
                    offsets[i] = ByteReader.readShort(in);
                }
            }
        }

        // The extra box fields stay 0 when the flag byte is 0.
        hasExtra = ByteReader.readByte(in) != 0;
        if (hasExtra) {
            extraX = ByteReader.readShort(in);
            extraY = ByteReader.readShort(in);
            extraW = ByteReader.readShort(in);
            extraH = ByteReader.readShort(in);
        }
    }

    public final int branchA () {
        return width;
    }
    public final int branchB () {
        return height;
    }
    public final int branchC () {
        return left;
    }
    public final int branchD () {
        return top;
    }
    public final int branchE () {
        return right;
    }
    public final int branchF () {
        return bottom;
    }
    public final int branchG () {
        return delay;
    }
    public final boolean hasEvent () {
        return hasAnim;
    }
    public final boolean hasChoices () {
        return hasExtra;
    }
    public final int choiceSet () {
        return extraX;
    }
    public final int choiceA () {
        return extraY;
    }
    public final int choiceB () {
        return extraW;
    }
    public final int choiceValue () {
        return extraH;
    }
    public final int expected () {
        return animStart;
    }
    public final int failCell () {
        return animLoop;
    }
    public final int successCell () {
        return animEnd;
    }
    /**
     * Returns the internal array, possibly null. Changes made by the caller show up in this
     * PuzzleStep.
     */
    public final int[] choices () {
        return offsets;
    }
}
