/*
 * Static helpers for a 240x320 screen: text wrapping and drawing, number glyphs, panel frames,
 * fixed-point sine, random numbers, music control, save records and a translucent fill buffer.
 * Nothing is created; callers share the class state directly. Each sprite-based drawer needs
 * loadSprites to have run, and each music call other than initMusic needs initMusic to have run
 * first. digitBuffer is scratch space for every digit drawer, scrollOffset and scrollTick are
 * shared by both scrolling routines, and pixelBuffer is filled by setAlphaLevel and then drawn by
 * drawBufferRegion. Saves pass GameProgress through in-memory data streams into one RecordStorage.
 */
package com.obvilio.util;

import com.obvilio.engine.Sprite;
import com.obvilio.game.GameCanvas;
import com.obvilio.game.GameProgress;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Has only static members, and the private constructor stops it from being created. Many drawers
 * reset the clip to the full 240x320 screen before they draw, but fillClipRect and the scrolling
 * routines leave a narrower clip in place when they return.
 */
public final class GameUiUtil {

    /**
     * Seeded with the current time in the static block, so each run gives a different sequence.
     */
    private static Random random = new Random();
    /**
     * These font fields come before the static block in the source, so they are set before the
     * block reads lineHeight to compute titleY.
     */
    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Width of one CJK glyph in the small system font. drawScrollingText replaces a charWidth
     * equal to this value with 12.
     */
    public static final int cjkCharWidth = font.charWidth('武');
    /**
     * One spare pixel below each glyph row. drawScrollingText also maps both this value and
     * paddedLineHeight to 12.
     */
    public static final int lineHeight = font.getHeight() + 1;
    public static final int paddedLineHeight = lineHeight + 2;
    // sine of 0..90 degrees, scaled by 1024
    private static final int[] sinTable;
    /**
     * colorSchemeCount reports this array's length plus one, which is 5 with the four entries set
     * in the static block.
     */
    public static final int[] goldColors;
    public static final int[] amberColors;
    public static final int[] highlightColors;
    public static final int[] alertColors;
    public static final int[] shadeColors;
    public static int itemHeight;
    public static int bottomMargin;
    /**
     * One counter for all callers of isBlinkPhase, so each call moves the phase that every other
     * caller sees.
     */
    private static int blinkCounter;
    /**
     * Scratch space for the digit drawers. Digits are stored least significant first and can be
     * overwritten by the next call.
     */
    private static int[] digitBuffer;
    private static int animCounter;
    /**
     * Stays null until initMusic runs.
     */
    private static SoundPlayer musicPlayer;
    /**
     * Starts false, so playMusic only stops music until setEnabled(true) or toggleEnabled is
     * called.
     */
    private static boolean enabled;
    /**
     * A single buffer shared by every caller. getTextBuffer empties it on each call.
     */
    private static StringBuffer textBuffer;
    private static RecordStorage saveStore;
    /**
     * Number of rows pixelBuffer holds. drawBufferRegion splits taller regions into strips of this
     * many rows.
     */
    public static int sliceHeight;
    /**
     * Together with cachedAlphaLevel, this records the last arguments to setAlphaLevel so that a
     * repeated call skips the refill.
     */
    public static int cachedIndex;
    public static int cachedAlphaLevel;
    public static int[] pixelBuffer;
    /**
     * Shared by drawScrollingText and drawScrollingLines. It counts pixels scrolled and starts at
     * 12, the same value resetScroll restores.
     */
    private static int scrollOffset;
    /**
     * Only ever set to 0 or raised by 3 here, so unless other code in the package changes it, the
     * %3 test always passes and the scroll moves one pixel on each call.
     */
    static int scrollTick;
    public static int titleY;
    public static int menuHeight;
    public static int pendingState;
    public static Sprite dotSprite;
    public static Sprite digitSprites;
    public static Sprite cornerSprite;
    public static Sprite bottomSprite;
    public static Sprite tabSprite;
    public static Sprite frameSprite;

    /**
     * Wraps s into lines that fit fonwidth pixels by measuring a window of chars that grows one
     * char at a time. Returns null for a null s, and a single empty line for an empty s.
     */
    public static String[] splitTextByWidth(String s, Font font1, int fonwidth) {
        if (s == null) {
            return null;
        }
        int len = s.length();
        // The capacity is one line per char plus one; slots left unused are trimmed
        // below.
        String lines[] = new String[len + 1];
        int count = 0;
        int start = 0;
        int end = start;
        while (end <= len) {
            int width;
            // Grows the window one char at a time, measuring before each step; the cut becomes the
            // next start, so each character lands on exactly one line.
            do {
                width = font1.substringWidth(s, start, end - start);
                end++;
            } while (width <= fonwidth && end <= len);
            // Example with chars 10 px wide, fonwidth 25, s = "abcd": the widths measured are 0,
            // 10, 20 and then 30, which is too wide, leaving end = 4. The cut is end-2 = 2, so the
            // line is "ab". A single char wider than the limit fails the end-2 > start test, so
            // the cut becomes start+1 and each pass still moves forward.
            int cut = (width > fonwidth && end - 2 > start) ? end - 2 : end - 1;
            lines[count] = s.substring(start, cut);
            start = cut;
            end = cut + 1;
            count++;
        }

        // Copies the used slots into an array of the exact size, because lines was sized for the
        // worst case.
        if (count < lines.length) {
            String trimmed[] = new String[count];
            for (int i = 0; i < count; i++) {
                trimmed[i] = lines[i];
            }

            return trimmed;
        } else {
            return lines;
        }
    }

    /**
     * Draws text that is split at '\r' line breaks. The first skipLines lines are passed over,
     * then at most maxLines lines are drawn, each lineSpacing pixels below the last. Returns true
     * once the final segment has been reached, and false when drawing stopped with text still
     * left.
     */
    public static boolean drawMultilineText(Graphics g, String s, int skipLines, int maxLines, int x, int y, int lineSpacing, int anchor) {
        int start = 0;
        int breakPos;
        do {
            breakPos = s.indexOf('\r', start);
            // Example with "A\r\nB\r\nC", skipLines 1 and maxLines 1: "A" is skipped, "B" is
            // drawn, and maxLines drops to 0 while a break was still found, so the method returns
            // false.
            if (--skipLines < 0) {
                maxLines--;
                if (breakPos == -1) {
                    g.drawString(s.substring(start), x, y, anchor);
                } else {
                    g.drawString(s.substring(start, breakPos), x, y, anchor);
                }
                y += lineSpacing;
            }
            // skip the "\r\n" pair
            start = breakPos + 2;
        } while (breakPos >= 0 && maxLines > 0);
        return breakPos < 0;
    }

    /**
     * Leaves the clip set to this rectangle, so later drawing outside it is cut off until a caller
     * resets the clip.
     */
    public static void fillClipRect(Graphics g, int x, int y, int width, int height, int color) {
        g.setClip(x, y, width, height);
        g.setColor(color);
        g.fillRect(x, y, width, height);
    }

    public static final int randomBelow(int bound) {
        if (bound == 0) {
            return 0;
        }
        // Masking the sign bit makes the value non-negative before %, so a positive bound gives a
        // result in 0..bound-1.
        return (random.nextInt() & 0x7fffffff) % bound;
    }

    public static final int randomSignedBelow(int bound) {
        if (bound == 0) {
            return 0;
        }
        // Java's % keeps the sign of the dividend, so a positive bound gives a result in
        // -(bound-1)..bound-1.
        return random.nextInt() % bound;
    }

    /**
     * Returns sine scaled by 1024, in the range -1024..1024. The angle is folded into the 0..90
     * table by symmetry.
     */
    public static final int sinFixed(int degrees) {
        degrees %= 360;
        // In Java, % gives a negative result for a negative angle. For example, -30 becomes 330,
        // which takes the last branch and returns -sinTable[30].
        if (degrees < 0) {
            degrees = 360 + degrees;
        }
        if (degrees <= 90) {
            return sinTable[degrees];
        }
        if (degrees <= 180) {
            // Second quadrant mirrors the first. For example, 150 degrees reads sinTable[30], the
            // same as 30 degrees.
            return sinTable[180 - degrees];
        }
        if (degrees <= 270) {
            return -sinTable[degrees - 180];
        } else {
            return -sinTable[360 - degrees];
        }
    }

    public static final int cosFixed(int degrees) {
        // Uses cos(d) = sin(d + 90), so cosFixed(0) reads sinTable[90] = 1024.
        return sinFixed(90 + degrees);
    }

    public static final int colorSchemeCount() {
        return goldColors.length + 1;
    }

    public static final int headerHeight() {
        return 40;
    }

    /**
     * The order matters: the background is filled first, then the corner pieces and the border
     * lines are drawn over it.
     */
    public static final void drawPanelFrame(Graphics g, int x, int y, int width, int height, int color) {
        fillPanelBackground(g, x, y, width, height, color);
        drawPanelCorners(g, x, y, width, height);
        drawPanelBorder(g, x, y, width, height);
    }

    public static final void fillPanelBackground(Graphics g, int x, int y, int width, int height, int color) {
        // Resets the clip to the full screen, then fills from x+1 to x+width-1. The pixels at x
        // and x+width stay free for the border lines that drawPanelBorder draws there.
        g.setClip(0, 0, 240, 320);
        g.setColor(0xfefec6);
        g.fillRect(x + 1, y + 1, width - 1, height - 1);
    }

    public static final void drawPanelCorners(Graphics g, int x, int y, int width, int height) {
        frameSprite.drawClipped(g, (x + width) - frameSprite.getFrameWidth(28), y + 32, 28, 20, x, y, width, height);
        frameSprite.drawClipped(g, x + width, (y + height) - frameSprite.getFrameHeight(29) - 20, 29, 24, x, y, width, height);
        frameSprite.drawClipped(g, x, (y + height) - frameSprite.getFrameHeight(26) - 1, 26, 20, x, y, width, height);
    }

    public static final void drawPanelBottomCorners(Graphics g, int x, int y, int width, int height) {
        frameSprite.drawClipped(g, x + frameSprite.getFrameWidth(29) - 5, (y + height) - frameSprite.getFrameHeight(29) - 20, 29, 24, x, y, width, height);
        frameSprite.drawClipped(g, x + width, (y + height) - frameSprite.getFrameHeight(26) - 1, 0x8000001a, 20, x, y, width, height);
    }

    /**
     * Draws two-tone edges: lighter lines on the panel edge and darker lines one pixel outside it.
     * Each segment is shortened by frame 23's size at both ends so that the corner pieces drawn
     * last close the gaps.
     */
    public static final void drawPanelBorder(Graphics g, int x, int y, int width, int height) {
        g.setClip(0, 0, 240, 320);
        g.setColor(250, 180, 70);
        g.drawLine((x + frameSprite.getFrameWidth(23)) - 1, y, (x + width) - frameSprite.getFrameWidth(23) + 2, y);
        g.drawLine((x + frameSprite.getFrameWidth(23)) - 1, y + height, (x + width) - frameSprite.getFrameWidth(23) + 2, y + height);
        g.drawLine(x, (y + frameSprite.getFrameHeight(23)) - 1, x, (y + height) - frameSprite.getFrameHeight(23) + 1);
        g.drawLine(x + width, (y + frameSprite.getFrameHeight(23)) - 1, x + width, (y + height) - frameSprite.getFrameHeight(23) + 1);
        g.setColor(230, 130, 20);
        g.drawLine((x + frameSprite.getFrameWidth(23)) - 1, y - 1, (x + width) - frameSprite.getFrameWidth(23) + 2, y - 1);
        g.drawLine((x + frameSprite.getFrameWidth(23)) - 1, y + height + 1, (x + width) - frameSprite.getFrameWidth(23) + 2, y + height + 1);
        g.drawLine(x - 1, (y + frameSprite.getFrameHeight(23)) - 1, x - 1, (y + height) - frameSprite.getFrameHeight(23) + 2);
        g.drawLine(x + width + 1, (y + frameSprite.getFrameHeight(23)) - 1, x + width + 1, (y + height) - frameSprite.getFrameHeight(23) + 1);
        frameSprite.drawAligned(g, x - 1, (y + frameSprite.getFrameHeight(23)) - 1, 0x40000017, 20);
        frameSprite.drawAligned(g, x - 1, y + height + 2, 23, 36);
        frameSprite.drawAligned(g, x + width + 2 + frameSprite.getFrameWidth(23), (y + frameSprite.getFrameHeight(23)) - 1, 0xc0000017, 24);
        frameSprite.drawAligned(g, x + width + 2 + frameSprite.getFrameWidth(23), y + height + 2, 0x80000017, 40);
    }

    /**
     * Draws the four corner pieces first, then two rings of edge lines in two colours. The second
     * ring sits one pixel inside the first, and every line stops 3 px short of the start corner
     * and 6 px short of the end corner.
     */
    public static final void drawInsetBorder(Graphics g, int x, int y, int width, int height, int color) {
        g.setClip(0, 0, 240, 320);
        frameSprite.drawAligned(g, x, y, 45, 20);
        frameSprite.drawAligned(g, x + width, y, 0x8000002d, 20);
        frameSprite.drawAligned(g, x, y + height, 0x4000002d, 20);
        frameSprite.drawAligned(g, x + width, y + height, 0xc000002d, 20);
        g.setClip(0, 0, 240, 320);
        g.setColor(15106580);
        g.drawLine(x + 3, y, (x + width) - 6, y);
        g.drawLine(x + 3, (y + height) - 1, (x + width) - 6, (y + height) - 1);
        g.drawLine(x, y + 3, x, (y + height) - 6);
        g.drawLine((x + width) - 1, y + 3, (x + width) - 1, (y + height) - 6);
        g.setColor(16430150);
        g.drawLine(x + 3, y + 1, (x + width) - 6, y + 1);
        g.drawLine(x + 3, (y + height) - 2, (x + width) - 6, (y + height) - 2);
        g.drawLine(x + 1, y + 3, x + 1, (y + height) - 6);
        g.drawLine((x + width) - 2, y + 3, (x + width) - 2, (y + height) - 6);
    }

    public static final void drawCursorPair(Graphics g, int x, int y) {
        tabSprite.draw(g, x, y, 0);
        tabSprite.draw(g, x, y + tabSprite.getFrameHeight(0), 1);
    }

    public static final void drawTabPair(Graphics g, int x, int y) {
        tabSprite.draw(g, x, y, 0);
        tabSprite.draw(g, x, y + tabSprite.getFrameHeight(0), 1);
    }

    public static final void drawBottomSprite(Graphics g, int x, int y) {
        // Centres the sprite horizontally: a frame 100 px wide gives (240-100)>>1 = 70.
        // Vertically, its bottom sits bottomMargin (20) px above y+320.
        bottomSprite.draw(g, (240 - bottomSprite.getFrameWidth(0)) >> 1, (y + 320) - bottomSprite.getFrameHeight(0) - bottomMargin, 0);
    }

    public static final void drawBorderLines(Graphics g, int x, int y, int width, int height) {
        int cornerSize = 16;
        g.setColor(250, 180, 70);
        g.setClip(0, 0, 240, 320);
        g.drawLine(x - 2, y - 2, (x - 2) + width, (y + height) - 2);
        g.setColor(230, 130, 20);
        g.setClip(0, 0, 240, 320);
        g.drawLine(x - 1, y - 1, (x - 1) + width, y + height - 1);
    }

    /**
     * Tabs are laid out from right to left. Each unselected tab takes step pixels and the selected
     * one takes selectedStep, and the selected tab is drawn last so it overlaps its neighbours.
     * The labels follow the same order, in black, using the canvas word library.
     */
    public static final void drawTabBar(Graphics g, int x, int y, String labels[], int selected, int widthScale, GameCanvas canvas) {
        int top = y;
        int selectedStep = frameSprite.getFrameWidth(18) * 5 / 6;
        int step = frameSprite.getFrameWidth(15) * widthScale / 5;
        // Start position of the rightmost tab. Example with three tabs, selected = 0, a frame-15
        // width of 40 and widthScale 5: step = 40. If frame 18 is 48 wide, selectedStep = 40, so
        // tabX starts at x+80, the next tab goes at x+40, and the selected tab goes at x.
        int tabX = (x + step * (labels.length - 2)) + selectedStep;
        for (int i = labels.length - 1; i >= 0; i--) {
            if (i != selected) {
                frameSprite.drawAligned(g, tabX, top + frameSprite.getFrameHeight(18), 15, 36);
                tabX -= step;
            } else {
                tabX -= selectedStep;
            }
        }

        frameSprite.drawAligned(g, x + selected * step, top + frameSprite.getFrameHeight(18), 18, 36);
        int textX = (x + step * (labels.length - 2)) + selectedStep;
        g.setClip(0, 0, 240, 320);
        canvas.getWordLibrary().setColor(0xff000000);
        for (int i = labels.length - 1; i >= 0; i--) {
            if (i != selected) {
                // The label is centred horizontally on the tab, and a text box 12 px tall is
                // centred within the height of frame 18.
                canvas.getWordLibrary().draw(g, labels[i], textX + frameSprite.getFrameWidth(15) / 2, (top + (frameSprite.getFrameHeight(18) - 12) / 2), 17);
                textX -= step;
            } else {
                textX -= selectedStep;
            }
        }

        canvas.getWordLibrary().draw(g, labels[selected], x + selected * step + frameSprite.getFrameWidth(18) / 2, (top + (frameSprite.getFrameHeight(15) - 12) / 2), 17);
    }

    public static final void drawBlinkingIcon(Graphics g, int x, int y) {
        // On the off phase the icon drops by 2 px, so repeated calls make it bob up and down.
        int offset = isBlinkPhase(2) ? 0 : 2;
        dotSprite.drawAligned(g, x, y + offset, 29, 10);
    }

    /**
     * Raises the shared counter, then returns true for the first period calls of every 2*period.
     * With period 2, the calls whose counter mod 4 is 0 or 1 return true.
     */
    public static final boolean isBlinkPhase(int period) {
        blinkCounter++;
        return blinkCounter % (period << 1) < period;
    }

    /**
     * The sign of value is dropped. Digits go into digitBuffer least significant first and are
     * drawn from the last entry, which gives the usual left-to-right order, each spaced 4/5 of the
     * base frame's width apart.
     */
    public static final void drawIntegerSprites(Graphics g, int x, int y, int value, int reserved, int baseFrame, int mode) {
        int count = 0;
        if (value < 0) {
            value = -value;
        }
        do {
            digitBuffer[count++] = value % 10;
            value /= 10;
        } while (value > 0);
        // When baseFrame is 10 or 0, one extra entry is added after the digits, so it is drawn
        // first, to their left. For example, value 42 with baseFrame 10 stores [2, 4, 20] and
        // draws frames 30, 14 and 12.
        if (baseFrame == 10) {
            digitBuffer[count++] = 30 - baseFrame;
        } else if (baseFrame == 0) {
            digitBuffer[count++] = 31 - baseFrame;
        }
        int spacing = digitSprites.getFrameWidth(baseFrame) * 4 / 5;
        digitSprites.getFrameHeight(baseFrame);
        for (int i = count - 1; i >= 0; i--) {
            digitSprites.drawPart(g, x, y, baseFrame + digitBuffer[i], mode, 0);
            x += spacing;
        }

    }

    /**
     * Draws the digits of the absolute value of val, one frame width apart, starting with the most
     * significant. A negative val draws the same glyphs as its magnitude.
     */
    public static final void drawSignedNumber(Graphics g, int x, int y, int val, int digit, int anchor) {
        int idx = 0;
        if (val < 0) {
            val = -val;
        }
        do {
            digitBuffer[idx++] = val % 10;
            val /= 10;
        } while (val > 0);

        int spacing = digitSprites.getFrameWidth(digit);
        for (int i = idx - 1; i >= 0; i--) {

            digitSprites.drawRegion(g, x, y, digit + digitBuffer[i], 0, anchor);

            x += spacing;
        }
    }

    public static final void drawIntegerAt(Graphics g, int x, int y, int frame, int anchor) {
        digitSprites.drawRegion(g, x, y, frame, 0, anchor);
    }

    public static final void drawDigitSprite(Graphics g, int x, int y, int frame) {
        digitSprites.draw(g, x, y, frame);
    }

    public static final void drawPlaceholder(Graphics g, int x, int y, int width, int height, boolean first, boolean second) {
    }

    public static final void drawPlaceholderWithFlag(Graphics g, int x, int y, int width, int height, boolean borderB, boolean borderA) {
        drawPlaceholderFull(g, x, y, width, height, borderB, borderA, false);
    }

    public static final void drawPlaceholderFull(Graphics g, int x, int y, int width, int height, boolean borderB, boolean fill, boolean tint) {
    }

    public static final boolean drawCenteredTextClipped(Graphics g, int startX, int startY, int dx, int dy, String str, int strIdx, int wrapCount, int lineCount, int color) {
        g.setClip(0, 0, 240, 320);
        return drawCenteredTextWrapped(g, startX, startY, dx, dy, str, strIdx, wrapCount, lineCount, color);
    }

    /**
     * Puts each char in a fixed cell dx pixels wide, centred by its own width, and starts a new
     * row dy lower whenever the global index strIdx reaches a multiple of wrapCount. Returns true
     * once the whole string has been drawn, and false if lineCount ran out first.
     */
    public static final boolean drawCenteredTextWrapped(Graphics g, int startX, int startY, int dx, int dy, String str, int strIdx, int wrapCount, int lineCount, int color) {
        g.setColor(color);
        int strLen = str.length();
        int curX = startX;
        int curY = startY;

        while (strIdx < strLen && lineCount > 0) {
            char ch = str.charAt(strIdx);
            g.drawChar(ch, curX + ((dx - g.getFont().charWidth(ch)) >> 1), curY, 0x14);

            strIdx++;
            // The wrap test uses the index into the whole string, not a count from where drawing
            // started. With wrapCount 5 and a start at strIdx 3, the first row ends after only two
            // chars.
            if (strIdx % wrapCount == 0) {
                lineCount--;
                curX = startX;
                curY += dy;
            } else {
                curX += dx;
            }
        }

        return strIdx >= strLen;
    }

    /**
     * Uses the same cell layout as drawCenteredTextWrapped, but draws at most maxChars chars from
     * the start of the string. Returns true when no chars were cut off.
     */
    public static final boolean drawCenteredTextLimited(Graphics g, int startX, int startY, int dx, int dy, String str, int maxChars, int wrapCount, int color) {
        g.setClip(0, 0, 240, 320);
        g.setColor(color);
        int strLen = str.length();
        int limit = Math.min(strLen, maxChars);
        int curX = startX;
        int curY = startY;

        for (int i = 0; i < limit; i++) {
            char ch = str.charAt(i);
            g.drawChar(ch, curX + ((dx - g.getFont().charWidth(ch)) >> 1), curY, 0x14);

            if ((i + 1) % wrapCount == 0) {
                curX = startX;
                curY += dy;
            } else {
                curX += dx;
            }
        }

        return limit >= strLen;
    }

    public static final void drawOutlinedString(Graphics g, String str, int x, int y, int anchor, int outlineColor, int fillColor) {
        g.setClip(0, 0, 240, 320);
        g.setColor(outlineColor);

        // The eight copies offset by one pixel form the outline. The fill colour is drawn last, on
        // top, so the text sits inside the outline.
        g.drawString(str, x, y - 1, anchor);
        g.drawString(str, x - 1, y - 1, anchor);
        g.drawString(str, x - 1, y, anchor);
        g.drawString(str, x - 1, y + 1, anchor);
        g.drawString(str, x, y + 1, anchor);
        g.drawString(str, x + 1, y + 1, anchor);
        g.drawString(str, x + 1, y, anchor);
        g.drawString(str, x + 1, y - 1, anchor);

        g.setColor(fillColor);
        g.drawString(str, x, y, anchor);
    }

    public static void drawToggleIcon(Graphics graphics, int x, int y, boolean enabled) {
        if (enabled) {
            frameSprite.drawAligned(graphics, x, y, 36, 17);
        } else {
            frameSprite.draw(graphics, x, y, 35);
        }
    }

    public static void drawArrowPair(Graphics graphics, int x, int y, int offset, boolean animate) {
        // The counter cycles every 11 calls. Calls 6 to 11 move the left arrow 3 px left and the
        // right arrow 3 px right (x-3 plus offset+6), which makes the pair pulse outward.
        animCounter++;
        if (animCounter > 5) {
            if (animCounter > 10) {
                animCounter = 0;
            }
            x -= 3;
            offset += 6;
        }

        frameSprite.draw(graphics, x, y, 43);
        frameSprite.draw(graphics, x + offset, y, 0x8000002b);
    }

    /**
     * Builds the decimal digits of num as full-width digit characters. Example: 1234 gives len 4,
     * and the digits 4, 3, 2, 1 are each put in front of the string built so far, giving "１２３４".
     */
    public static String toFullWidthNumber(int num) {
        int len = 1;
        if (num / 10 > 0) {
            len = 2;
        }
        if (num / 100 > 0) {
            len = 3;
        }
        if (num / 1000 > 0) {
            len = 4;
        }
        // len is capped at 5. From 100000 up, the top digit num/10000 is more than 9 and falls to
        // the default character.
        if (num / 10000 > 0) {
            len = 5;
        }
        String nums[] = new String[len];
        String numStr = null;
        int i = 0;
        int digit = 0;
        for (i = 1; i <= len; i++) {
            if (len == 1) {
                digit = num;
            } else if (len == 2) {
                if (i == 1) {
                    digit = num % 10;
                } else {
                    digit = num / 10;
                }
            } else if (len == 3) {
                if (i == 1) {
                    digit = num % 10;
                } else if (i == 2) {
                    digit = (num / 10) % 10;
                } else {
                    digit = num / 100;
                }
            } else if (len == 4) {
                if (i == 1) {
                    digit = num % 10;
                } else if (i == 2) {
                    digit = (num / 10) % 10;
                } else if (i == 3) {
                    digit = (num / 100) % 10;
                } else {
                    digit = num / 1000;
                }
            } else if (len == 5) {
                if (i == 1) {
                    digit = num % 10;
                } else if (i == 2) {
                    digit = (num / 10) % 10;
                } else if (i == 3) {
                    digit = (num / 100) % 10;
                } else if (i == 4) {
                    digit = (num / 1000) % 10;
                } else {
                    digit = num / 10000;
                }
            }
            switch (digit) {
                case 0:
                // A negative num keeps len 1 and uses num itself as the digit, so -1 gives the
                // zero character and any other negative number gives the default character.
                case -1:
                    nums[i - 1] = "０";
                    break;
                case 1:
                    nums[i - 1] = "１";
                    break;
                case 2:
                    nums[i - 1] = "２";
                    break;
                case 3:
                    nums[i - 1] = "３";
                    break;
                case 4:
                    nums[i - 1] = "４";
                    break;
                case 5:
                    nums[i - 1] = "５";
                    break;
                case 6:
                    nums[i - 1] = "６";
                    break;
                case 7:
                    nums[i - 1] = "７";
                    break;
                case 8:
                    nums[i - 1] = "８";
                    break;
                case 9:
                    nums[i - 1] = "９";
                    break;
                default:
                    nums[i - 1] = "空";
                    break;
            }
            if (i > 1) {
                numStr = nums[i - 1] + numStr;
            } else {
                numStr = nums[0];
            }
        }

        return numStr;
    }

    /**
     * Splits text into fixed-length lines of (240 - 2*offsetX)/charWidth chars and draws them
     * rising through a clip window startY pixels tall. Each call moves the text up by one pixel,
     * and once it has scrolled past all lines it starts again from offset 1.
     */
    public static void drawScrollingText(Graphics g, String text, int offsetX, int offsetY, int lineHeight, int startY, int charWidth, int color, GameCanvas canvas) {
        if (lineHeight == GameUiUtil.lineHeight || lineHeight == paddedLineHeight) {
            lineHeight = 12;
        }
        if (charWidth == cjkCharWidth) {
            charWidth = 12;
        }
        int lineCount = 0;
        // Example: offsetX 20 and charWidth 12 give (240-40)/12 = 16 chars per line, so a 20-char
        // text takes two lines.
        int charsPerLine = (240 - offsetX * 2) / charWidth;
        if (text.length() % charsPerLine == 0) {
            lineCount = text.length() / charsPerLine;
        } else {
            lineCount = text.length() / charsPerLine + 1;
        }

        String[] tmpStr = new String[lineCount];
        // The clip reaches 5 px beyond the text margins on each side and stays set after the
        // method returns.
        g.setClip(offsetX - 5, offsetY, 240 - offsetX * 2 + 10, startY);
        for (int i = 0; i < lineCount; i++) {
            if ((i + 1) * charsPerLine > text.length()) {
                tmpStr[i] = text.substring(i * charsPerLine, text.length());
            } else {
                tmpStr[i] = text.substring(i * charsPerLine, (i + 1) * charsPerLine);
            }
            canvas.getWordLibrary().setColor(color | 0xff000000);
            // A line's y is offsetY + startY + i*lineHeight - scrollOffset, so the text starts
            // just below the window and rises into it as scrollOffset grows.
            canvas.getWordLibrary().draw(g, tmpStr[i], offsetX, offsetY + startY + i * lineHeight - scrollOffset, 16 | 4);
        }

        if (scrollTick % 3 == 0) {
            scrollOffset++;
            scrollTick = 0;
        }
        // The loop ends when scrollOffset passes the total height of the lines plus the window
        // height. With two lines of 12 px and startY 60, that happens above 84.
        if (scrollOffset > lineHeight * lineCount + startY) {
            scrollOffset = 1;
        }
        scrollTick += 3;
    }

    public static final int getPlayerType() {
        return SoundPlayer.TYPE_REWIND;
    }

    public static final void initMusic(String names[]) {
        // Must be called before setEnabled, toggleEnabled, playMusic, startMusic or stopMusic.
        musicPlayer = SoundPlayer.create(getPlayerType(), names);
    }

    public static final boolean isEnabled() {
        return enabled;
    }

    /**
     * initMusic must run first; musicPlayer is null until then.
     */
    public static final void setEnabled(boolean flag) {
        enabled = flag;
        musicPlayer.setEnabled(flag);
    }

    public static final void toggleEnabled() {
        enabled = !enabled;
        // Changes the flag and the player together, so isEnabled always reports what the player
        // was last given.
        musicPlayer.setEnabled(enabled);
    }

    /**
     * Id 1 plays only when GameCanvas.hasWorldMusic() allows it; a blocked request, or any request
     * while disabled, stops whatever is playing.
     */
    public static final void playMusic(int id, int loopCount) {
        if (!canPlayMusic(id)) {
            stopMusic();
            return;
        }
        if (isEnabled()) {
            startMusic(id, loopCount);
        } else {
            stopMusic();
        }
    }

    public static final void startMusic(int id, int loopCount) {
        musicPlayer.stop();
        // Stopping first makes sure only the newly requested track plays.
        musicPlayer.play(id, loopCount);
    }

    public static final void stopMusic() {
        musicPlayer.stop();
    }

    /**
     * Every id except 1 is allowed.
     */
    public static final boolean canPlayMusic(int id) {
        switch (id) {
            case 1: {
                if (GameCanvas.hasWorldMusic()) {
                    return true;
                }
                return false;
            }

        }
        return true;
    }

    private static final void clearTextBuffer() {
        int len = textBuffer.length();
        textBuffer.delete(0, len);
    }

    /**
     * Returns the shared buffer after emptying it. Whatever the previous caller left in it is
     * lost, so it should not be held across calls.
     */
    public static final StringBuffer getTextBuffer() {
        clearTextBuffer();
        return textBuffer;
    }

    /**
     * Serialises GameProgress in memory and stores the bytes as one record. Returns false when
     * nothing was written; an exception is also printed.
     */
    public static final boolean saveGame() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            // All progress is written to memory first, so an exception while writing means nothing
            // reaches the store.
            GameProgress.getInstance().save(dos);
            return saveStore.save(baos.toByteArray());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns false, after resetting progress, when no record exists or a read throws; the
     * exception is printed.
     */
    public static final boolean loadGame() {
        try {
            if (!hasSave()) {
                resetSaveData();
                return false;
            }
            ByteArrayInputStream bais = new ByteArrayInputStream(saveStore.load());
            DataInputStream dis = new DataInputStream(bais);
            // If the read throws partway, the catch below resets progress, so a half-loaded state
            // is not kept.
            GameProgress.getInstance().load(dis);
        } catch (Exception e) {
            e.printStackTrace();
            resetSaveData();
            return false;
        }
        return true;
    }

    public static final boolean loadSettings() {
        try {
            if (!hasSave()) {
                resetSaveData();
                return false;
            }
            ByteArrayInputStream bais = new ByteArrayInputStream(saveStore.load());
            DataInputStream dis = new DataInputStream(bais);
            // Reads only the header part of the same record that loadGame reads in full.
            GameProgress.getInstance().loadHeader(dis);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    public static final void clearSave() {
        // The store is deleted only when it holds at least one record.
        if (hasSave()) {
            saveStore.deleteStore();
        }
    }

    public static final void resetSaveData() {
        GameProgress.getInstance().reset();
    }

    /**
     * Accepts 1 to 19 and 102 to 105. The bounds are exclusive, so 0, 20, 101 and 106 are
     * rejected.
     */
    public static boolean isValidSlot(int slot) {
        if (slot > 0 && slot < 20) {
            return true;
        }
        if (slot > 101 && slot < 106) {
            return true;
        }
        return false;
    }

    public static final boolean hasSave() {
        if (saveStore.getRecordCount() > 0) {
            return true;
        }
        return false;
    }

    public static int percentToAlpha(int percent) {
        // Maps 0 to 100 onto 0 to 255 with 10-bit fixed point, rounding down: 50 gives
        // 12750<<10/100>>10 = 127, and 100 gives 255.
        return ((percent * 255) << 10) / 100 >> 10;
    }

    /**
     * Fills every entry of pixelBuffer with color and the alpha from alphaPercent in the top byte.
     * With color 0x000000 at 50%, that is 0x7F000000. Two checks skip the fill: the same arguments
     * as last time, or a first pixel that already has the value.
     */
    public static void setAlphaLevel(int color, int alphaPercent) {
        if (cachedIndex == color && cachedAlphaLevel == alphaPercent) {
            return;
        }
        cachedIndex = color;
        cachedAlphaLevel = alphaPercent;
        int alphaVal = color | percentToAlpha(alphaPercent) << 24;
        if (pixelBuffer[0] == alphaVal) {
            return;
        }
        for (int i = 0; i < pixelBuffer.length; i++) {
            pixelBuffer[i] = alphaVal;
        }
    }

    public static void copyToBuffer(Graphics g, int x, int y, int width, int height) {
        // Draws pixelBuffer with a row length of 240 into the given rectangle through
        // drawBufferRegion, so regions taller than sliceHeight are drawn in strips.
        drawBufferRegion(g, 0, 240, x, y, width, height, true);
    }

    public static void drawScreenBuffer(Graphics g, int alphaComposite, int color, int alphaBlendMode, int region) {
        g.setClip(0, 0, 240, 320);
        // Covers the whole screen: 320 rows make ten full strips of 30 rows and a last strip of
        // 20.
        drawBufferRegion(g, 0, 240, 0, 0, 240, 320, true);
    }

    /**
     * Returns early when the region is empty or lies fully off the top or left edge. A negative x
     * or y is trimmed to 0, and width or height shrinks by the same amount.
     */
    public static void drawBufferRegion(Graphics g, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha) {
        if (width <= 0 || height <= 0 || x + width <= 0 || y + height <= 0) {
            return;
        }
        if (x < 0) {
            width += x;
            x = 0;
        }
        if (y < 0) {
            height += y;
            y = 0;
        }
        if (height < sliceHeight) {
            g.drawRGB(pixelBuffer, offset, scanlength, x, y, width, height, processAlpha);
            return;
        }
        // the buffer only holds sliceHeight rows, so draw in horizontal strips
        for (int i = 0; i < height; i += sliceHeight) {
            // Every strip reads the same rows, starting at offset, so the buffer is repeated down
            // the region. The last strip covers only the rows that remain.
            if (i + sliceHeight > height) {
                g.drawRGB(pixelBuffer, offset, scanlength, x, y + i, width, height - i, processAlpha);
                continue;
            }
            g.drawRGB(pixelBuffer, offset, scanlength, x, y + i, width, sliceHeight, processAlpha);
        }

    }

    private GameUiUtil() {
    }

    /**
     * Uses the same fixed-length line split and rising scroll as drawScrollingText, but draws with
     * Graphics.drawString and uses lineSpacing and charWidth exactly as given. Because the two
     * methods share scrollOffset, calling both in one frame moves the scroll twice.
     */
    public static void drawScrollingLines(Graphics g, String text, int offsetX, int offsetY, int lineSpacing, int scrollHeight, int charWidth, int color) {
        int lineCount = 0;
        int charsPerLine = (240 - offsetX * 2) / charWidth;
        if (text.length() % charsPerLine == 0) {
            lineCount = text.length() / charsPerLine;
        } else {
            lineCount = text.length() / charsPerLine + 1;
        }
        String[] tmpStr = new String[lineCount];
        for (int i = 0; i < lineCount; i++) {
            if ((i + 1) * charsPerLine > text.length()) {
                tmpStr[i] = text.substring(i * charsPerLine, text.length());
            } else {
                tmpStr[i] = text.substring(i * charsPerLine, (i + 1) * charsPerLine);
            }
            g.setColor(color);
            g.setClip(offsetX - 5, offsetY, 240 - offsetX * 2 + 10, scrollHeight);
            g.drawString(tmpStr[i], offsetX, offsetY + scrollHeight + i * lineSpacing - scrollOffset, 16 | 4);
        }

        if (scrollTick % 3 == 0) {
            scrollOffset++;
            scrollTick = 0;
        }
        if (scrollOffset > lineSpacing * lineCount + scrollHeight) {
            scrollOffset = 1;
        }
        scrollTick += 3;
    }

    public static void resetScroll() {
        // Puts the scroll back at its starting value, so the text starts again 12 px above where
        // it begins to enter the window.
        scrollOffset = 12;
    }

    /**
     * Splits text into pieces of charsPerLine chars using ceiling division. A length of 10 with 4
     * per line gives "4+4+2" chars in three pieces, and an empty text gives no pieces.
     */
    public static String[] splitByCharCount(String text, int charsPerLine) {
        int lineCount = 0;
        if (text.length() % charsPerLine == 0) {
            lineCount = text.length() / charsPerLine;
        } else {
            lineCount = text.length() / charsPerLine + 1;
        }
        String[] tmpStr = new String[lineCount];
        for (int i = 0; i < lineCount; i++) {
            if ((i + 1) * charsPerLine > text.length()) {
                tmpStr[i] = text.substring(i * charsPerLine, text.length());
            } else {
                tmpStr[i] = text.substring(i * charsPerLine, (i + 1) * charsPerLine);
            }
        }

        return tmpStr;
    }

    /**
     * Draws four corner pieces, two rings of edge lines, and, when innerColor is not -1, a third
     * ring in a fixed colour. The value of innerColor only switches that ring on or off.
     */
    public static final void drawFrameWithHighlight(Graphics g, int startX, int startY, int width, int height, int innerColor) {
        frameSprite.drawAligned(g, startX + frameSprite.getFrameWidth(33), startY, 0x80000021, 20);
        frameSprite.drawAligned(g, startX + width, startY, 33, 24);
        frameSprite.drawAligned(g, startX + frameSprite.getFrameWidth(33), startY + height, 0xc0000021, 20);
        frameSprite.drawAligned(g, startX + width, startY + height, 0x40000021, 24);
        g.setClip(0, 0, 240, 320);
        g.setColor(14110981);
        g.drawLine(startX + 3, startY, (startX + width) - 6, startY);
        g.drawLine(startX + 3, (startY + height) - 1, (startX + width) - 6, (startY + height) - 1);
        g.drawLine(startX, startY + 3, startX, (startY + height) - 6);
        g.drawLine((startX + width) - 1, startY + 3, (startX + width) - 1, (startY + height) - 6);
        g.setColor(16440182);
        g.drawLine(startX + 3, startY + 1, (startX + width) - 6, startY + 1);
        g.drawLine(startX + 3, (startY + height) - 2, (startX + width) - 6, (startY + height) - 2);
        g.drawLine(startX + 1, startY + 3, startX + 1, (startY + height) - 6);
        g.drawLine((startX + width) - 2, startY + 3, (startX + width) - 2, (startY + height) - 6);
        if (innerColor != -1) {
            g.setColor(13661193);
            g.drawLine(startX + 4, startY + 2, (startX + width) - 5, startY + 2);
            g.drawLine(startX + 4, (startY + height) - 3, (startX + width) - 6, (startY + height) - 3);
            g.drawLine(startX + 2, startY + 4, startX + 2, (startY + height) - 6);
            g.drawLine((startX + width) - 2 - 1, startY + 4, (startX + width) - 2 - 1, (startY + height) - 6);
        }
    }

    /**
     * Draws right to left with startX as the right edge: the fraction digits starting from the
     * least significant, then frame 46 as a separator, then the digits of the absolute value of
     * value. Example: value 3 and fractionalPart 25 draw 5, 2, the separator and then 3, moving
     * left each time.
     */
    public static final void drawFractionText(Graphics g, int startX, int startY, int value, int fractionalPart, int type) {
        int spacing = digitSprites.getFrameWidth(type) + 1;
        digitSprites.getFrameHeight(type);
        int len = 0;
        do {
            digitBuffer[len++] = fractionalPart % 10;
            fractionalPart /= 10;
        } while (fractionalPart > 0);
        for (int i = 0; i <= len - 1; i++) {
            digitSprites.draw(g, startX, startY, type + digitBuffer[i]);
            startX -= spacing;
        }

        digitSprites.draw(g, startX, startY, 46);
        startX -= digitSprites.getFrameWidth(46);
        len = 0;
        if (value < 0) {
            value = -value;
        }
        do {
            digitBuffer[len++] = value % 10;
            value /= 10;
        } while (value > 0);
        for (int j = 0; j <= len - 1; j++) {
            digitSprites.draw(g, startX, startY, type + digitBuffer[j]);
            startX -= spacing;
        }

    }

    /**
     * Fills the box, draws the corner piece at the bottom left, and then draws lighter inner lines
     * and darker outer lines. The bottom lines start framewidth pixels in, so they do not run over
     * the corner piece.
     */
    public static final void drawFramedBox(Graphics g, int startX, int startY, int width, int height) {
        g.setClip(0, 0, 240, 320);
        int frameHeight = frameSprite.getFrameHeight(34);
        int framewidth = frameSprite.getFrameWidth(34);
        g.setColor(8618891);
        g.fillRect(startX + 2, startY + 1, width - 3, height - 7);
        frameSprite.drawAligned(g, startX, (startY + height) - frameHeight, 34, 20);
        g.setClip(0, 0, 240, 320);
        g.setColor(16440182);
        g.drawLine(startX + 1, startY, (startX + width) - 1, startY);
        g.drawLine(startX + 1, startY, startX + 1, (startY + height) - frameHeight);
        g.drawLine(startX + framewidth, (startY + height) - 2, (startX + width) - 1, (startY + height) - 2);
        g.drawLine((startX + width) - 1, startY, (startX + width) - 1, (startY + height) - 1);
        g.setColor(14110981);
        g.drawLine(startX, startY, startX, (startY + height) - frameHeight);
        g.drawLine(startX + framewidth, (startY + height) - 1, startX + width, (startY + height) - 1);
        g.drawLine(startX + width, startY, startX + width, (startY + height) - 1);
    }

    /**
     * Splits at the first full-width colon, which stays at the end of the first part. When there
     * is no colon, indexOf returns -1, so the first part is empty and the second part is the whole
     * text.
     */
    public static String[] splitAtColon(String text) {
        int colonPos = text.indexOf("：");
        String[] str = new String[2];
        str[0] = text.substring(0, colonPos + 1);
        str[1] = text.substring(colonPos + 1, text.length());
        return str;
    }

    /**
     * Draws HH:MM with each field padded to two digits, so 9 and 5 are drawn as 09 and 05. Each
     * digit is drawn by its own drawIntegerSprites call, 1.5 times frame 59's width apart, with
     * frame 58 between the hours and the minutes.
     */
    public static void drawClockDisplay(Graphics g, int x, int y, int hour, int min, int reserved, int baseFrame, Sprite digitSprite) {
        if (hour < 10) {
            drawIntegerSprites(g, x, y, 0, reserved, baseFrame, 0);
            x += digitSprite.getFrameWidth(59) * 3 / 2;
            drawIntegerSprites(g, x, y, hour, reserved, baseFrame, 0);
        } else {
            int low = hour % 10;
            int high = hour / 10;
            drawIntegerSprites(g, x, y, high, reserved, baseFrame, 0);
            x += digitSprite.getFrameWidth(59) * 3 / 2;
            drawIntegerSprites(g, x, y, low, reserved, baseFrame, 0);
        }
        x += digitSprite.getFrameWidth(59);
        digitSprite.draw(g, x, y, 58);
        x += digitSprite.getFrameWidth(59);
        if (min < 10) {
            drawIntegerSprites(g, x, y, 0, reserved, baseFrame, 0);
            x += digitSprite.getFrameWidth(59) * 3 / 2;
            drawIntegerSprites(g, x, y, min, reserved, baseFrame, 0);
        } else {
            int low = min % 10;
            int high = min / 10;
            drawIntegerSprites(g, x, y, high, reserved, baseFrame, 0);
            x += digitSprite.getFrameWidth(59) * 3 / 2;
            drawIntegerSprites(g, x, y, low, reserved, baseFrame, 0);
        }
    }

    /**
     * Until this runs, every sprite field is null, so all sprite-based drawers depend on it having
     * run first.
     */
    public static void loadSprites() {
        dotSprite = Sprite.loadSprite(111, 1);
        digitSprites = Sprite.loadSprite(110, 1);
        cornerSprite = Sprite.loadSprite(109, 1);
        bottomSprite = Sprite.loadSprite(89, 1);
        tabSprite = Sprite.loadSprite(61, 1);
        frameSprite = Sprite.loadSprite(60, 1);
        Sprite.loadSprite(221, 1);
        Sprite.loadSprite(222, 1);
        Sprite.loadSprite(224, 1);
    }

    static {
        // Seeds with the current time so each run gives a different random sequence.
        random.setSeed(System.currentTimeMillis());
        // Has 91 entries, one per degree from 0 to 90 inclusive. The last entry, 1024, is the
        // scale that sinFixed and cosFixed return for a full unit.
        sinTable = (new int[]{0, 17, 35, 53, 71, 89, 107, 124, 142, 160, 177, 195, 212, 230, 247, 265, 282, 299, 316, 333, 350, 366, 383, 400, 416, 
                432, 448, 464, 480, 496, 511, 527, 542, 557, 572, 587, 601, 616, 630, 644, 658, 671, 
                685, 698, 711, 724, 
                736, 748, 760, 772, 784, 795, 806, 817, 828, 838, 848, 858, 868, 877, 886, 895, 904, 
                912, 920, 928, 935, 942, 949, 955, 962, 968, 973, 979, 984, 989, 993, 997, 1001, 1005, 
                1008, 1011, 1014, 1016, 1018, 1020, 1021, 1022, 1023, 1023, 1024});
        goldColors = (new int[]{0, 0xffb400, 0, 0xeb7a00});
        amberColors = (new int[]{0, 0xffb400, 0, 0xeb7a00});
        highlightColors = (new int[]{0xeb7a00, 0xffea8d});
        alertColors = (new int[]{0xff8c8c, 0xff0000});
        shadeColors = (new int[]{0x98ffa9, 0x0ada00});
        itemHeight = 59;
        bottomMargin = 20;
        digitBuffer = new int[6];
        animCounter = 0;
        textBuffer = new StringBuffer();
        saveStore = new RecordStorage();
        sliceHeight = 30;
        // 240 × 30 = 7200 pixels, one full screen width by sliceHeight rows.
        pixelBuffer = new int[240 * sliceHeight];
        scrollOffset = 12;
        scrollTick = 0;
        // Is based on the font line height, which was already set because its initialiser comes
        // earlier in the source.
        titleY = lineHeight + 10;
        menuHeight = 78;
        pendingState = 0;
    }
}
