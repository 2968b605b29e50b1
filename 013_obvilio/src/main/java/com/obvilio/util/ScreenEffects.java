/*
 * Draws screen text and digit-tile numbers, and runs a black iris transition that shrinks or grows
 * a circular opening over a fixed 240 by 320 area. The iris keeps its center and radius in static
 * fields. setIrisCenter sets them, and then closeIris or openIris is called once per frame. Each
 * of those calls draws the current mask and moves the radius by 20 pixels, until it reports
 * completion. getRingCount supplies the integer square roots that shape the circle's edge.
 */
package com.obvilio.util;

import com.obvilio.engine.TileSet;

import javax.microedition.lcdui.Graphics;

public final class ScreenEffects
{
    /**
     * Current iris radius in pixels, changed by every closeIris or openIris call.
     */
    private static int irisRadius;
    private static int irisX;
    private static int irisY;
    
    static {
        // sine table for 0..90 degrees scaled by 1024 (unused)
        int[] sineTable = {0, 17, 35, 53, 71, 89, 107, 124, 142, 160, 177, 195, 212, 230, 247, 265, 282, 299, 316, 333, 350,
                366, 383, 400, 416, 432, 448, 464, 480, 496, 511, 527, 542, 557, 572, 587, 601, 616, 630, 644, 658, 671,
                685, 698, 711, 724, 736, 748, 760, 772, 784, 795, 806, 817, 828, 838, 848, 858, 868, 877, 886, 895, 904,
                912, 920, 928, 935, 942, 949, 955, 962, 968, 973, 979, 984, 989, 993, 997, 1001, 1005, 1008, 1011, 1014,
                1016, 1018, 1020, 1021, 1022, 1023, 1023, 1024};
    }
    
    // Lines in the text are separated by "\r\n"
    public static final boolean drawLines(final Graphics graphics, final String text, int skipLines, int maxLines, final int x, int y, final int lineHeight, final int anchor) {
        // Each step takes the text up to the next '\r' and moves past the two-character separator,
        // passing over skipped lines without drawing them. For "A\r\nB\r\nC" with one skipped line
        // and one line allowed, only "B" is drawn, and false is returned because "C" remains.
        int start = 0;
        int end;
        do {
            end = text.indexOf('\r', start);
            if (--skipLines < 0) {
                --maxLines;
                if (end == -1) {
                    graphics.drawString(text.substring(start), x, y, anchor);
                }
                else {
                    graphics.drawString(text.substring(start, end), x, y, anchor);
                }
                y += lineHeight;
            }
            start = end + 2;
        } while (end >= 0 && maxLines > 0);
        // True means the last line of the text was reached.
        return end < 0;
    }
    
    // Draws the number right-aligned, ending at x; returns the left edge
    public static final int drawNumber(final Graphics graphics, final TileSet set, int x, final int y, int value, final boolean padToTwoDigits, final int firstTile) {
        // Negative values are drawn as 0.
        if (value < 0) {
            value = 0;
        }
        // Digits come out lowest first, each placed to the left of the one before. At most five
        // are drawn, so 123456 shows as 23456.
        for (int i = 0; i < 5; ++i) {
            final int digit = value % 10;
            value /= 10;
            x -= set.getOffsetX(firstTile + digit) + 1;
            set.draw(graphics, x, y, firstTile + digit);
            if (value != 0) {
                continue;
            }
            // With padding on, a one-digit value gets the zero tile, firstTile, to its left, so 7
            // draws as 07.
            if (padToTwoDigits && i < 1) {
                x -= set.getOffsetX(firstTile) + 1;
                set.draw(graphics, x, y, firstTile);
            }
            break;
        }
        return x;
    }
    
    public static final int measureNumber(final TileSet set, int number, final int firstTile, final int spacing) {
        // Zero counts as one digit wide, because the loop below would stop at once and return 0.
        if (number == 0) {
            return set.getOffsetX(firstTile) + spacing;
        }
        int width = 0;
        for (int i = 0; i < 6; ++i) {
            final int digit = number % 10;
            // The loop stops once no digits remain. For 105 the digits 5, 0 and 1 are counted, and
            // the fourth pass finds quotient 0 with digit 0. At most six digits are summed.
            if ((number /= 10) == 0 && digit == 0) {
                break;
            }
            width += set.getOffsetX(firstTile + digit) + spacing;
        }
        return width;
    }
    
    public static final void fillColorRect(final Graphics graphics, final int x, final int y, final int width, final int height, final int color) {
        // The clip stays set to this rectangle for whatever is drawn next.
        graphics.setClip(x, y, width, height);
        graphics.setColor(color);
        graphics.fillRect(x, y, width, height);
    }
    
    public static final void drawOutlinedString(Graphics graphics, final String text, final int x, final int y, final int outlineColor, final int color, final int anchor) {
        // An outline colour of 0 means no outline, so pure black cannot be used as one. Otherwise
        // the text is drawn at the four one-pixel offsets, then drawn over them in color.
        if (outlineColor != 0) {
            graphics.setColor(outlineColor);
            graphics.drawString(text, x, y - 1, anchor);
            graphics.drawString(text, x + 1, y, anchor);
            graphics.drawString(text, x, y + 1, anchor);
            graphics.drawString(text, x - 1, y, anchor);
        }
        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
    }
    
    // Center coordinates are fixed point with 10 fractional bits
    public static final void setIrisCenter(final int irisRadius, final int fixedX, final int fixedY) {
        ScreenEffects.irisRadius = irisRadius;
        // Dropping the 10 fractional bits turns 122880 into pixel 120. The center is then raised
        // by 20 pixels.
        ScreenEffects.irisX = fixedX >> 10;
        ScreenEffects.irisY = (fixedY >> 10) - 20;
    }
    
    public static final boolean closeIris(final Graphics graphics) {
        graphics.setColor(0);
        graphics.setClip(0, 0, 240, 320);
        // Four rectangles blacken everything outside the square that bounds the circle. The row
        // loops below then fill each corner of that square, from the square's side to the circle's
        // edge.
        graphics.fillRect(0, 0, 240, ScreenEffects.irisY - ScreenEffects.irisRadius);
        graphics.fillRect(0, ScreenEffects.irisY + ScreenEffects.irisRadius, 240, 320 - (ScreenEffects.irisY + ScreenEffects.irisRadius));
        graphics.fillRect(0, 0, ScreenEffects.irisX - ScreenEffects.irisRadius, 320);
        graphics.fillRect(ScreenEffects.irisX + ScreenEffects.irisRadius, 0, 240 - (ScreenEffects.irisX + ScreenEffects.irisRadius), 320);
        for (int i = 0; i < ScreenEffects.irisRadius; ++i) {
            // On row i from the top of the square, the circle's half-width is the square root of
            // r² minus (r-i)². With r 40 and i 16 that is sqrt(1600-576) = 32, so black runs from
            // the square's left side to 32 pixels left of the center.
            graphics.drawLine(ScreenEffects.irisX - ScreenEffects.irisRadius, ScreenEffects.irisY - ScreenEffects.irisRadius + i, ScreenEffects.irisX - getRingCount(ScreenEffects.irisRadius * ScreenEffects.irisRadius - (ScreenEffects.irisRadius - i) * (ScreenEffects.irisRadius - i)), ScreenEffects.irisY - ScreenEffects.irisRadius + i);
            graphics.drawLine(ScreenEffects.irisX + ScreenEffects.irisRadius, ScreenEffects.irisY - ScreenEffects.irisRadius + i, ScreenEffects.irisX + getRingCount(ScreenEffects.irisRadius * ScreenEffects.irisRadius - (ScreenEffects.irisRadius - i) * (ScreenEffects.irisRadius - i)), ScreenEffects.irisY - ScreenEffects.irisRadius + i);
        }
        // The lower half mirrors the same corners, counting rows up from the bottom of the square.
        for (int j = 0; j < ScreenEffects.irisRadius; ++j) {
            graphics.drawLine(ScreenEffects.irisX - ScreenEffects.irisRadius, ScreenEffects.irisY + ScreenEffects.irisRadius - j, ScreenEffects.irisX - getRingCount(ScreenEffects.irisRadius * ScreenEffects.irisRadius - (ScreenEffects.irisRadius - j) * (ScreenEffects.irisRadius - j)), ScreenEffects.irisY + ScreenEffects.irisRadius - j);
            graphics.drawLine(ScreenEffects.irisX + ScreenEffects.irisRadius, ScreenEffects.irisY + ScreenEffects.irisRadius - j, ScreenEffects.irisX + getRingCount(ScreenEffects.irisRadius * ScreenEffects.irisRadius - (ScreenEffects.irisRadius - j) * (ScreenEffects.irisRadius - j)), ScreenEffects.irisY + ScreenEffects.irisRadius - j);
        }
        // Each call shrinks the opening by 20. Starting at 50, the openings drawn are 50, 30 and
        // 10, and the third call returns true.
        ScreenEffects.irisRadius -= 20;
        return ScreenEffects.irisRadius < 0;
    }
    
    public static final boolean openIris(final Graphics graphics) {
        graphics.setColor(0);
        graphics.setClip(0, 0, 240, 320);
        graphics.fillRect(0, 0, 240, ScreenEffects.irisY - ScreenEffects.irisRadius);
        graphics.fillRect(0, ScreenEffects.irisY + ScreenEffects.irisRadius, 240, 320 - (ScreenEffects.irisY + ScreenEffects.irisRadius));
        graphics.fillRect(0, 0, ScreenEffects.irisX - ScreenEffects.irisRadius, 320);
        graphics.fillRect(ScreenEffects.irisX + ScreenEffects.irisRadius, 0, 240 - (ScreenEffects.irisX + ScreenEffects.irisRadius), 320);
        for (int i = 0; i < ScreenEffects.irisRadius; ++i) {
            if (ScreenEffects.irisX - ScreenEffects.irisRadius >= 0 || ScreenEffects.irisY - ScreenEffects.irisRadius >= 0) {
                graphics.drawLine(ScreenEffects.irisX - ScreenEffects.irisRadius, ScreenEffects.irisY - ScreenEffects.irisRadius + i, ScreenEffects.irisX - getRingCount(ScreenEffects.irisRadius * ScreenEffects.irisRadius - (ScreenEffects.irisRadius - i) * (ScreenEffects.irisRadius - i)), ScreenEffects.irisY - ScreenEffects.irisRadius + i);
            }
            if (ScreenEffects.irisX + ScreenEffects.irisRadius >= 0 || ScreenEffects.irisY - ScreenEffects.irisRadius >= 0) {
                graphics.drawLine(ScreenEffects.irisX + ScreenEffects.irisRadius, ScreenEffects.irisY - ScreenEffects.irisRadius + i, ScreenEffects.irisX + getRingCount(ScreenEffects.irisRadius * ScreenEffects.irisRadius - (ScreenEffects.irisRadius - i) * (ScreenEffects.irisRadius - i)), ScreenEffects.irisY - ScreenEffects.irisRadius + i);
            }
        }
        for (int j = 0; j < ScreenEffects.irisRadius; ++j) {
            if (ScreenEffects.irisX - ScreenEffects.irisRadius >= 0 || ScreenEffects.irisY + ScreenEffects.irisRadius >= 0) {
                graphics.drawLine(ScreenEffects.irisX - ScreenEffects.irisRadius, ScreenEffects.irisY + ScreenEffects.irisRadius - j, ScreenEffects.irisX - getRingCount(ScreenEffects.irisRadius * ScreenEffects.irisRadius - (ScreenEffects.irisRadius - j) * (ScreenEffects.irisRadius - j)), ScreenEffects.irisY + ScreenEffects.irisRadius - j);
            }
            if (ScreenEffects.irisX + ScreenEffects.irisRadius <= 240 || ScreenEffects.irisY + ScreenEffects.irisRadius >= 0) {
                graphics.drawLine(ScreenEffects.irisX + ScreenEffects.irisRadius, ScreenEffects.irisY + ScreenEffects.irisRadius - j, ScreenEffects.irisX + getRingCount(ScreenEffects.irisRadius * ScreenEffects.irisRadius - (ScreenEffects.irisRadius - j) * (ScreenEffects.irisRadius - j)), ScreenEffects.irisY + ScreenEffects.irisRadius - j);
            }
        }
        // The opening grows by 20 per call. Completion is reported once the square around the
        // circle reaches past all four screen edges.
        ScreenEffects.irisRadius += 20;
        return ScreenEffects.irisRadius + ScreenEffects.irisX > 240 && ScreenEffects.irisX - ScreenEffects.irisRadius < 0 && ScreenEffects.irisY + ScreenEffects.irisRadius > 320 && ScreenEffects.irisY - ScreenEffects.irisRadius < 0;
    }
    
    // Integer square root by subtracting successive odd numbers
    public static final int getRingCount(int n) {
        // Counts how many of the sums 1, 1+3, 1+3+5 and so on fit within n, which is the floor of
        // sqrt(n). The first 1 is taken by the decrement. 16 gives 4, 15 gives 3 and 0 gives 0.
        int root = 0;
        int step = 3;
        --n;
        while (n >= 0) {
            n -= step;
            step += 2;
            ++root;
        }
        return root;
    }
    
    private ScreenEffects() {
    }
}
