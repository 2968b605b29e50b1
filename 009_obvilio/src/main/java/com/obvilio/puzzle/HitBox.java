package com.obvilio.puzzle;

import com.obvilio.util.DataReader;
import java.io.IOException;
import java.io.InputStream;

/**
 * One frame record. Optional sections are controlled by flag bytes, and absent values stay 0,
 * false or null.
 */
public final class HitBox {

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
    public HitBox (InputStream in) throws IOException {
        hasSize = DataReader.readByte(in) != 0;
        if (hasSize) {
            width = DataReader.readShort(in);
            height = DataReader.readShort(in);
        } else {
            // Width and height are present even without the size flag. They are read to keep
            // alignment, and the fields stay 0.
            DataReader.readShort(in);
            DataReader.readShort(in);
        }
        left = DataReader.readShort(in);
        top = DataReader.readShort(in);
        right = DataReader.readShort(in);
        bottom = DataReader.readShort(in);
        delay = DataReader.readShort(in);

        hasAnim = DataReader.readByte(in) != 0;
        if (hasAnim) {
            // The stream order is start, end, loop, which differs from the field order.
            animStart = DataReader.readShort(in);
            animEnd = DataReader.readShort(in);
            animLoop = DataReader.readShort(in);
            short offset = DataReader.readShort(in);
            if (offset > 0) {
                // offsets stays null when there is no animation range or the count is zero or
                // less.
                offsets = new int[offset];
                for (int i = 0; i < offset; i++) {
                    offsets[i] = DataReader.readShort(in);
                }
            }
        }

        // The extra box fields stay 0 when the flag byte is 0.
        hasExtra = DataReader.readByte(in) != 0;
        if (hasExtra) {
            extraX = DataReader.readShort(in);
            extraY = DataReader.readShort(in);
            extraW = DataReader.readShort(in);
            extraH = DataReader.readShort(in);
        }
    }

    public final int getWidth () {
        return width;
    }
    public final int getHeight () {
        return height;
    }
    public final int getLeft () {
        return left;
    }
    public final int getTop () {
        return top;
    }
    public final int getRight () {
        return right;
    }
    public final int getBottom () {
        return bottom;
    }
    public final int getDelay () {
        return delay;
    }
    public final boolean hasAnimation () {
        return hasAnim;
    }
    public final boolean hasExtraBox () {
        return hasExtra;
    }
    public final int getExtraX () {
        return extraX;
    }
    public final int getExtraY () {
        return extraY;
    }
    public final int getExtraW () {
        return extraW;
    }
    public final int getExtraH () {
        return extraH;
    }
    public final int getAnimStart () {
        return animStart;
    }
    public final int getAnimLoop () {
        return animLoop;
    }
    public final int getAnimEnd () {
        return animEnd;
    }
    /**
     * Returns the internal array, possibly null. Changes made by the caller show up in this
     * HitBox.
     */
    public final int[] getOffsets () {
        return offsets;
    }
}
