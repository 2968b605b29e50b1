package com.obvilio.ui;

import framework.core.graphics.sprite.SpriteSheet;
import engine.data.DataLoader;
import engine.media.Presenter;
import framework.ui.widget.Button;
import framework.ui.widget.ButtonOwner;
import framework.ui.widget.Screen;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Static drawing and text helpers.
 */
public final class GraphicsUtil {

    /** Sprite sheet used for slot frames, arrows and count digits. */
    public static SpriteSheet glyphs;
    /** ARGB strip that drawBuffer draws repeatedly down the screen. */
    private static int[] tintBuffer = new int[360 * 30];
    /**
     * Last setTint arguments; both start at 0, so a first setTint(0, 0) returns early.
     */
    private static int tintRgb, tintPercent;
    private static Random random = new Random();
    private static Presenter musicPlayer;
    /** When false, playMusic only records the index. */
    private static boolean soundOn;
    private static int songIndex = 0;
    private static int scrollOffset = 0;
    private static int tileRows = 30;
    private static int fadeAmount;
    private static int wipeOffset;

    /** Draws text with a one-pixel outline in outlineColor around it. */
    public static final void drawOutlinedText(Graphics g, String text, int x, int y, int anchor,
                                              int outlineColor, int color) {
        g.setClip(0, 0, 360, 640);
        g.setColor(outlineColor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x - 1, y - 1, anchor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x - 1, y + 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.drawString(text, x + 1, y + 1, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x + 1, y - 1, anchor);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    /** Uniform random number in [0, bound). Masks off the sign bit to keep it positive. */
    public static final int nextRandom(int bound, boolean neg) {
        // bound must be positive, because zero throws ArithmeticException. The mask keeps the
        // result in [0, bound). neg is not read.
        return (random.nextInt() & 0x7FFFFFFF) % bound;
    }

    /**
     * Splits {@code text} into fixed-width rows.
     */
    public static String[] splitText(String text, int width) {
        // width must be positive. Empty text gives an empty array. Length 25 with width 12 gives 3
        // rows of 12, 12 and 1 characters.
        int lineNum = 0;

        if (text.length() % width == 0) {
            lineNum = text.length() / width;
        } else {
            lineNum = text.length() / width + 1;
        }

        String[] out = new String[lineNum];

        int i = 0;
        while (i < lineNum) {
            if ((i + 1) * width > text.length()) {
                out[i] = text.substring(i * width, text.length());
            } else {
                out[i] = text.substring(i * width, (i + 1) * width);
            }
            ++i;
        }

        return out;
    }

    /**
     * Only g is used; the full 360x640 screen is always filled.
     */
    public static void fillBlack(Graphics g, int unused1, int unused2, int w, int h, int unused3) {
        g.setClip(0, 0, 360, 640);
        int color = 0;
        g.setColor(color);
        g.fillRect(0, 0, 360, 640);
    }


    /**
     * Renders a horizontal row of slots. Each slot gets a frame plus its
     * sprite; the active slot moves 5px upward and gets a plate drawn
     * behind it. Arrow sprites are drawn left and right of the row.
     * A negative {@code x} centres the row horizontally.
     */
    public static void drawOptionRow(Graphics g, int x, int y, SpriteSheet sheet,
                                     int[] spriteIds, boolean unused,
                                     int active, int[] counts) {
        // By the code, the width of glyph 2 (slotH) is the horizontal pitch per slot. The heights
        // of glyphs 1 and 2 (iconW, iconH) set the vertical centring.
        int slotW = GraphicsUtil.glyphs.getFrameWidth(1);
        int slotH = GraphicsUtil.glyphs.getFrameWidth(2);
        int startX = x;
        int baseY = y;
        int iconW = GraphicsUtil.glyphs.getFrameHeight(1);
        int iconH = GraphicsUtil.glyphs.getFrameHeight(2);
        int total = spriteIds.length;

        int iconSprW = 0;
        int iconSprH = 0;

        // Only spriteIds[0] is measured, and its size centres the sprite in every slot. spriteIds
        // must not be empty.
        if (spriteIds[0] >= 0) {
            iconSprW = sheet.getFrameWidth(spriteIds[0]);
            iconSprH = sheet.getFrameHeight(spriteIds[0]);
        }

        int arrowW = GraphicsUtil.glyphs.getFrameWidth(0);

        if (x < 0) {
            // Example: 4 slots at a pitch of 50 give startX (360 - 200) / 2 = 80.
            startX = (360 - total * slotH) / 2;
        }

        int i = 0;
        while (i < total) {
            int appliedY = baseY;

            if (active == i) {
                appliedY = baseY - 5;
                GraphicsUtil.glyphs.draw(g, startX + i * slotH, appliedY, 2, 0);
            }

            GraphicsUtil.glyphs.draw(g,
                    startX + i * slotH + (slotH - slotW) / 2,
                    appliedY + (iconH - iconW) / 2,
                    1, 0);

            if (spriteIds[i] >= 0) {
                int sprX = startX + i * slotH + (slotH - iconSprW) / 2;
                int sprY = appliedY + (iconH - iconSprH) / 2;
                sheet.draw(g, sprX, sprY, spriteIds[i], 0);
            }

            // counts may be null. A count is drawn only when above 0, right-aligned 3px inside the
            // slot's right edge.
            if (counts != null && counts[i] > 0) {
                GraphicsUtil.drawNumberRightAligned(g, GraphicsUtil.glyphs,
                        startX + i * slotH + slotH - 3,
                        appliedY + iconW - GraphicsUtil.glyphs.getFrameHeight(7),
                        counts[i], 7, false);
            }

            ++i;
        }

        GraphicsUtil.glyphs.draw(g, startX - arrowW - 5, baseY + 5, 0, 0);
        GraphicsUtil.glyphs.draw(g, startX + total * slotH + 5 + arrowW, baseY + 5, Integer.MIN_VALUE, 0);
    }

    /**
     * Builds the touch buttons for the row that {@link #drawOptionRow}
     * paints: one button per slot plus two for the arrows.
     */
    public static void buildOptionButtons(int unused, int startX, int y, int[] slots, Screen panel, ButtonOwner listener) {
        // Must get the same startX, y and slot count as drawOptionRow so the buttons line up with
        // the painted slots.
        int fillW = GraphicsUtil.glyphs.getFrameWidth(1);
        int iconW = GraphicsUtil.glyphs.getFrameWidth(2);
        int x = startX;
        int baseY = y;
        int fillH = GraphicsUtil.glyphs.getFrameHeight(1);
        int iconH = GraphicsUtil.glyphs.getFrameHeight(2);
        int total = slots.length;

        int arrowW = GraphicsUtil.glyphs.getFrameWidth(0);
        int arrowH = GraphicsUtil.glyphs.getFrameHeight(0);

        if (startX < 0) {
            x = (360 - total * iconW) / 2;
        }

        int i = 0;
        while (i < total) {
            Button btn = new Button(i, listener);
            btn.setBounds(x + i * iconW + (iconW - fillW) / 2,
                    baseY + (iconH - fillH) / 2, iconW, iconH);
            panel.addButton(btn);
            ++i;
        }

        // Button ids: 0..total-1 are slots, total is the left arrow, and total + 1 is the right
        // arrow.
        Button leftBtn = new Button(total, listener);
        leftBtn.setBounds(x - arrowW - 5, baseY + 5, arrowW, arrowH);
        panel.addButton(leftBtn);

        Button rightBtn = new Button(total + 1, listener);
        rightBtn.setBounds(x + total * iconW + 5, baseY + 5, arrowW, arrowH);
        panel.addButton(rightBtn);
    }

    /**
     * Draws up to five digits right to left ending at {@code x}, then
     * glyph 33 (or 34 when {@code format} is set) left of them.
     * Returns the x of that last glyph.
     */
    public static int drawNumberWithSuffix(Graphics g, SpriteSheet sheet, int x, int y,
                                           int value, int unused, boolean unused2, boolean format) {
        // Digits are frames 19 + digit, with a 1px gap after each. Only the lowest five digits are
        // shown, so 123456 prints as 23456.
        int result = 0;

        if (value < 0) {
            value = 0;
        }

        int i = 0;
        while (i < 5) {
            int digit = value % 10;
            value /= 10;
            x -= sheet.getFrameWidth(digit + 19) + 1;
            sheet.draw(g, x, y, digit + 19, 0);
            // Stops after the most significant digit, so zero prints a single digit.
            if (value == 0) {
                break;
            }
            ++i;
        }

        x -= sheet.getFrameWidth(33);
        if (format) {
            sheet.draw(g, x, y, 34, 0);
        } else {
            sheet.draw(g, x, y, 33, 0);
        }

        return x;
    }

    /**
     * Right-justified digit string in {@code base} sprite range. Zero
     * still prints the {@code base} glyph; negative values clamp to 0.
     * Returns the post-render x cursor.
     */
    public static int drawNumberRightAligned(Graphics g, SpriteSheet sheet, int x, int y,
                                             int value, int base, boolean unused) {
        int result = 0;

        if (value < 0) {
            value = 0;
        }

        // No digit limit and no gap. For example, 305 with base 7 draws frames 12, 7, 10, right to
        // left.
        if (value != 0) {
            while (value != 0) {
                int digit = value % 10;
                value /= 10;
                x -= sheet.getFrameWidth(base + digit);
                sheet.draw(g, x, y, base + digit, 0, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            x -= sheet.getFrameWidth(base);
            sheet.draw(g, x, y, base, 0, Graphics.TOP | Graphics.LEFT);
        }

        return x;
    }

    /** Left-justified two-digit number with a leading zero below 10. */
    public static void drawNumber(Graphics g, SpriteSheet sheet, int x, int y, int value, int unused) {
        int unusedVar = 0;

        if (value < 0) {
            value = 0;
        }

        // Values below 10 get frame 19 as a leading digit.
        int ones = value % 10;
        int tens = value / 10;

        if (tens == 0) {
            sheet.draw(g, x, y, 19, 0);
            sheet.draw(g, x + sheet.getFrameWidth(ones + 19), y, ones + 19, 0);
        } else {
            sheet.draw(g, x, y, 19 + value / 10, 0);
            sheet.draw(g, x + sheet.getFrameWidth(ones + 19), y, ones + 19, 0);
        }
    }

    /** Resets the scroll position of {@link #drawScrollingText}. */
    public static void resetScroll() {
        scrollOffset = 0;
    }

    /**
     * Draws text inside a 166x30 clip, moving it left by 2 pixels per
     * call and restarting once it has scrolled past the left edge.
     */
    public static void drawScrollingText(Graphics g, String text, int x, int y, int maxAdvance) {
        g.setClip(x, y, 166, 30);
        g.setColor(0xFFFFFF);

        // Text starts at the clip centre (x + 83) and moves left. It restarts once its start is
        // more than length * cjkWidth left of x. With 10 characters and cjkWidth 12, that happens
        // after the offset passes 203. maxAdvance is not read.
        if (x + (166 / 2) - scrollOffset < x - text.length() * TextMetrics.cjkWidth) {
            scrollOffset = 0;
        } else {
            scrollOffset += 2;
        }
        g.drawString(text, x + (166 / 2) - scrollOffset, y, Graphics.TOP | Graphics.LEFT);

        // Restores the full-screen clip for whatever draws next.
        g.setClip(0, 0, 360, 640);
    }


    /**
     * Fills {@link #tintBuffer} with {@code rgb} at {@code percent}
     * opacity. Does nothing when called with the current values.
     */
    public static void setTint(int rgb, int percent) {
        if (tintRgb == rgb && tintPercent == percent) {
            return;
        }

        tintRgb = rgb;
        tintPercent = percent;

        // 261120 is 255 * 1024, so the alpha is about percent * 255 / 100. For example, 50 gives
        // 127 (0x7F). percent should stay within 0..100, and the top byte of rgb must be 0 or it
        // merges into the alpha.
        int pixel = rgb | percent * 261120 / 100 >> 10 << 24;
        // Skips the refill when the buffer already holds this pixel.
        if (tintBuffer[0] == pixel) {
            return;
        }
        for (int i = 0; i < tintBuffer.length; ++i) {
            tintBuffer[i] = pixel;
        }
    }

    /**
     * Draws {@link #tintBuffer} over the whole screen in strips of
     * {@link #tileRows} rows. The colour is set through {@link #setTint}.
     */
    public static void drawBuffer(Graphics g, int sx, int sy, int sw, int sh) {
        // Only g is used; the tint always covers 360x640. It is drawn in strips because the buffer
        // holds just 30 rows of 360: 21 full strips and a final 10-row strip.
        g.setClip(0, 0, 360, 640);
        int jH = 640;
        int iW = 360;
        int iY = 0;
        int iX = 0;
        int jW = 360;
        int jX = 0;
        int jY = 0;
        int outW = iW;
        if (outW > 0 && jH > 0 && iX + outW > 0 && iY + jH > 0) {
            if (iX < 0) {
                outW += iX;
                iX = 0;
            }
            if (iY < 0) {
                jH += iY;
                iY = 0;
            }
            if (jH < tileRows) {
                g.drawRGB(tintBuffer, 0, 360, iX, iY, outW, jH, true);
                return;
            }
            for (int k = 0; k < jH; k += tileRows) {
                // The last strip is shortened; k = 630 draws 10 rows.
                if (k + tileRows > jH) {
                    g.drawRGB(tintBuffer, 0, 360, iX, iY + k, outW, jH - k, true);
                } else {
                    g.drawRGB(tintBuffer, 0, 360, iX, iY + k, outW, tileRows, true);
                }
            }
        }
    }

    /** Creates the {@link Presenter} from the given names. */
    public static final void loadMusic(String[] songFiles) {
        musicPlayer = Presenter.create(1, songFiles);
    }

    public static final boolean isSoundOn() {
        return soundOn;
    }

    public static final void setSoundOn(boolean flag) {
        soundOn = flag;
    }

    public static final void toggleSound() {
        soundOn = !soundOn;
    }

    /**
     * The index is recorded even when disabled, so resumeMusic can replay it later. A negative
     * index only clears.
     */
    public static final void playMusic(int index, int count) {
        songIndex = index;
        if (soundOn) {
            musicPlayer.clear();
            if (index >= 0) {
                musicPlayer.select(index, count);
            }
        }
    }

    public static final void stopMusic() {
        musicPlayer.clear();
    }

    /** Plays the last recorded song again when the sound is on, otherwise stops the player. */
    public static final void resumeMusic() {
        if (soundOn) {
            playMusic(songIndex, -1);
        } else {
            musicPlayer.clear();
        }
    }

    /**
     * Reads a record through {@link DataLoader#read} and decodes its
     * header: five values into {@code info}[0..4], then a byte length
     * at offset 6 followed by the UTF-16 text from offset 8. Returns
     * null when nothing was read.
     */
    public static String readText(String rs, int index, int[] info) {
        byte[] record = null;

        try {
            record = DataLoader.read(rs, index);
        } catch (IOException e) {
            // On failure record stays null and the method returns null.
            e.printStackTrace();
        }

        if (record != null) {
            int j = 0;
            // Layout: bytes 0-1 as one 16-bit value, then bytes 2..5 one value each. Single bytes
            // of 0x80 or above decode as negative.
            info[j++] = readBytesAsInt(record, 0, 2);
            info[j++] = readBytesAsInt(record, 2, 1);
            info[j++] = readBytesAsInt(record, 3, 1);
            info[j++] = readBytesAsInt(record, 4, 1);
            info[j++] = readBytesAsInt(record, 5, 1);

            // The stored length is in bytes, so it is halved to a char count. A length of 10 gives
            // 5 chars from bytes 8..17.
            int strLen = readBytesAsInt(record, 6, 2) / 2;
            char[] chars = new char[strLen];
            int k = 0;
            while (k < strLen) {
                // The char cast drops the sign that readBytesAsInt carries in the high byte.
                chars[k] = (char) readBytesAsInt(record, (k << 1) + 8, 2);
                ++k;
            }

            return new String(chars);
        }

        return null;
    }

    /** Little-endian byte-to-int decoder; the highest byte keeps its sign. */
    private static int readBytesAsInt(byte[] buf, int offset, int size) {
        int result = 0;

        // Walks from the highest byte down. Only the top byte is sign-extended; lower bytes are
        // masked to 0..255. For example, {0x34, 0xFF} with size 2 gives -204.
        for (int i = size - 1; i >= 0; --i) {
            if (i == size - 1) {
                result = (result << 8) | buf[i + offset];
            } else {
                result = (result << 8) | (buf[i + offset] & 255);
            }
        }

        return result;
    }

    /**
     * Paints the {@code \r\n}-separated lines of {@code text}, skipping
     * the first {@code skipLines} and drawing at most {@code maxLines}.
     * Returns true when the last line of the text has been reached.
     */
    public static boolean drawWrappedText(Graphics g, String text, int skipLines,
                                          int maxLines, int x, int y, int lineHeight,
                                          int unused) {
        int nlIdx = 0;
        int sliceStart = 0;

        do {
            // Searches for character 13. Each break is taken as two characters, hence nlIdx + 2
            // below. Lines are centred on x 180; the x parameter is not used.
            nlIdx = text.indexOf(13, sliceStart);
            --skipLines;
            if (skipLines < 0) {
                // maxLines counts only drawn lines. If it runs out before the last line, the
                // method returns false.
                --maxLines;
                if (nlIdx == -1) {
                    g.drawString(text.substring(sliceStart), 180, y, Graphics.TOP | Graphics.HCENTER);
                } else {
                    g.drawString(text.substring(sliceStart, nlIdx), 180, y, Graphics.TOP | Graphics.HCENTER);
                }
                y += lineHeight;
            }
            sliceStart = nlIdx + 2;
            if (nlIdx < 0) {
                break;
            }
        } while (maxLines > 0);

        return nlIdx < 0;
    }

    /** Starts the {@link #fadeOutCircles} transition. */
    public static final void resetFade() {
        // Starting at 60, six sectors of 60 degrees cover the full circle.
        fadeAmount = 60;
    }

    /**
     * Scene transition: six black sectors around the centre that
     * shrink by 10 degrees per call. Returns true when finished.
     */
    public static final boolean fadeOutCircles(Graphics g) {
        // From 60, calls draw at 50, 40 … 0; the seventh call returns true.
        fadeAmount -= 10;
        if (fadeAmount < 0) {
            fadeAmount = 0;
            return true;
        }
        g.setClip(0, 0, 360, 640);
        g.setColor(0);
        for (int i = 0; i < 6; ++i) {
            // The 600x1066 ellipse is centred on (180, 320) and large enough to reach the screen
            // corners.
            g.fillArc(-120, -213, 600, 1066, i * 60, fadeAmount);
        }
        return false;
    }

    /** Starts the {@link #wipeStripes} transition. */
    public static void resetWipe() {
        // Starting at 26, each band is 52px tall, nearly filling the 53px pitch.
        wipeOffset = 26;
    }

    /** Black horizontal bands that narrow by 4 pixels per call. Returns true once they are gone. */
    public static boolean wipeStripes(Graphics g) {
        // Bands are 2 * wipeOffset tall, so they lose 4px per call. The 14th call returns true.
        wipeOffset -= 2;
        if (wipeOffset < 0) {
            wipeOffset = 0;
            return true;
        }
        g.setClip(0, 0, 360, 640);
        g.setColor(0);
        // Band centres are 26, 79 … 662: 13 bands.
        for (int i = 26; i <= 666; i += 53) {
            g.fillRect(0, (i + 0) - wipeOffset, 360, wipeOffset << 1);
        }
        return false;
    }
}
