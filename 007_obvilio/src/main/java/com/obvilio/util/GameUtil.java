/*
 * Shared static helpers for a 240x320 MIDP game screen: text and digit drawing, tiled and bordered
 * panels built from frames of cached sprite 610, blinking cues, sound on/off, and saving or
 * loading the game through a SaveStore. Most drawing helpers reset the clip to the full screen
 * before drawing, so they do not depend on the caller's clip. The blink helpers share one tick
 * counter that advances on every call, not once per frame. Text pages keep state between calls:
 * the loaded text, the current line offset and the layout parameters read with it.
 */
package com.obvilio.util;

import com.obvilio.engine.Sprite;
import com.obvilio.game.GameCanvas;
import com.obvilio.game.SaveData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import soundLibs.SoundManager;

public final class GameUtil
{
    private GameUtil()
    {
    }

    // Draws "\r\n"-separated lines, skipping the first i lines; returns true once the last line was reached.
    public static boolean drawLines(Graphics graphics, String string, int i, int maxLines, int lineX, int lineY, int colorStart, int colorEnd)
    {
        // endX is the index where the current line starts; it moves past each "\r\n" pair.
        int endX = 0;
        int startIndex;
        do
        {
            startIndex = string.indexOf('\r', endX);
            // Only lines after the first i skipped ones are drawn, and each drawn line uses up one
            // of maxLines.
            if (--i < 0)
            {
                --maxLines;
                if (startIndex == -1)
                {
                    // When no '\r' is found, the rest of the string is the last line. The seventh
                    // argument is passed as the drawString anchor.
                    graphics.drawString(string.substring(endX), lineX, lineY, colorStart);
                }
                else
                {
                    graphics.drawString(string.substring(endX, startIndex), lineX, lineY, colorStart);
                }
                // The eighth argument is the vertical step between drawn lines.
                lineY += colorEnd;
            }
            // Adding 2 skips both '\r' and '\n'. When startIndex is -1 the loop ends anyway.
            endX = startIndex + 2;
        } while (startIndex >= 0 && maxLines > 0);
        // True only if the last line was reached within this call's line budget, so a caller can
        // tell whether more pages remain.
        return startIndex < 0;
    }

    public static void fillArea(Graphics graphics, int x, int y, int w, int h, int color)
    {
        graphics.setClip(x, y, w, h);
        graphics.setColor(color);
        graphics.fillRect(x, y, w, h);
    }

    public static final int maxOf(int[] array)
    {
        // An empty array throws ArrayIndexOutOfBoundsException here; there is no neutral result.
        int max = array[0];
        for (int i = 1; i < array.length; ++i)
        {
            max = Math.max(max, array[i]);
        }
        return max;
    }

    public static final int minOf(int[] array)
    {
        int min = array[0];
        for (int i = 1; i < array.length; ++i)
        {
            min = Math.min(min, array[i]);
        }
        return min;
    }

    public static final int randomBelow(int bound)
    {
        // Masking off the sign bit makes the value non-negative, so the result is in 0..bound-1. A
        // bound of 0 throws ArithmeticException.
        return (random.nextInt() & 0x7FFFFFFF) % bound;
    }

    public static final int randomInt(int max)
    {
        // No sign mask here, so the result can be negative and lies in -(max-1)..max-1. A max of 0
        // returns 0 instead of dividing by zero.
        return max == 0 ? 0 : random.nextInt() % max;
    }

    public static final int getBorderWidth()
    {
        // One pixel per border ring plus one: four colors give 5.
        return borderColors.length + 1;
    }

    public static final int getShadowWidth()
    {
        return shadowColors.length + 1;
    }

    public static final int getBarHeight()
    {
        Sprite cursor = Sprite.getCachedSprite(610);
        int cursorH = cursor.getFrameHeight(9);
        int arrowH = cursor.getFrameHeight(41);
        // Border width plus the taller of frames 9 and 41, plus 2 pixels of spacing.
        return getBorderWidth() + Math.max(cursorH, arrowH) + 2;
    }

    public static final void fillTiled(Graphics graphics, int x, int y, int w, int h)
    {
        Sprite tile = Sprite.getCachedSprite(610);
        int tileW = tile.getFrameWidth(15);
        int tileH = tile.getFrameHeight(15);
        int maxX = x + w;
        int maxY = y + h;
        // Tiles start at the top-left corner and step by the frame size. The clip keeps partial
        // tiles at the right and bottom edges inside the area.
        for (int tileY = y; tileY < maxY; tileY += tileH)
        {
            for (int tileX = x; tileX < maxX; tileX += tileW)
            {
                graphics.setClip(x, y, w, h);
                tile.drawPart(graphics, tileX, tileY, 15, 0, 0, true);
            }
        }
    }

    public static final void drawBorder(Graphics graphics, int x, int y, int w, int h)
    {
        // drawRect covers w+1 by h+1 pixels, so shrinking by one first makes the outer ring
        // exactly w by h.
        --w;
        --h;
        graphics.setClip(0, 0, 240, 320);
        int length = borderColors.length;
        // Each color is drawn as one ring, moved one pixel inward and two pixels smaller than the
        // last. Four colors give four nested one-pixel rings.
        for (int i = 0; i < length; ++i)
        {
            graphics.setColor(borderColors[i]);
            graphics.drawRect(x, y, w, h);
            ++x;
            ++y;
            w -= 2;
            h -= 2;
        }
    }

    public static final void drawFrame(Graphics graphics, int x, int y, int w, int h)
    {
        Sprite sprite = Sprite.getCachedSprite(610);
        // Frame 1 is the top-left corner. drawCorners adds the other three corners.
        sprite.draw(graphics, x, y, 1);
        drawCorners(graphics, x, y, w, h);
    }

    public static final void drawCorners(Graphics graphics, int x, int y, int w, int h)
    {
        Sprite sprite = Sprite.getCachedSprite(610);
        // Anchors use the MIDP constants: 32|4 is bottom-left, 16|8 top-right and 32|8
        // bottom-right. Each corner frame therefore sits inside the rectangle.
        sprite.drawAnchored(graphics, x, y + h, 2, 32 | 4);
        sprite.drawAnchored(graphics, x + w, y, 3, 16 | 8);
        sprite.drawAnchored(graphics, x + w, y + h, 0, 32 | 8);
    }

    public static final void drawPanel(Graphics graphics, int x, int y, int w, int h)
    {
        // The order matters: the tiled fill goes under the border rings, and the corner frames are
        // drawn last so they stay on top.
        fillTiled(graphics, x, y, w, h);
        drawBorder(graphics, x, y, w, h);
        drawFrame(graphics, x, y, w, h);
    }

    public static final void drawArrowIcon(Graphics graphics, int x, int y, boolean thick)
    {
        // In thick mode the icon is drawn 2 pixels higher.
        int offset = thick ? -2 : 0;
        Sprite.getCachedSprite(610).drawAnchored(graphics, x, y + offset, 40, 32 | 1);
    }

    public static final void drawMarker(Graphics graphics, int x, int y)
    {
        Sprite sprite = Sprite.getCachedSprite(610);
        // The marker jumps 2 pixels right on alternate blink phases. The phase is read through
        // isBlinkOn, so drawing the marker also advances the shared tick counter.
        sprite.drawAnchored(graphics, x + (isBlinkOn(2) ? 0 : 2), y, 14, 8 | 2);
    }

    public static final boolean isBlinkOn(int period)
    {
        // Every call advances the shared counter, so each blink user on screen changes the phase
        // seen by the others.
        ++tickCounter;
        // True for the first period ticks of every 2*period. With period 2, counter values 0 and 1
        // mod 4 are on, and 2 and 3 are off.
        return tickCounter % (period << 1) < period;
    }

    private static final int alignX(int x, int w, int align)
    {
        // 13 masks HCENTER|LEFT|RIGHT. Exactly one of them must be set, or the switch throws.
        switch (align & 13)
        {
            case 1:
                x -= w >> 1;
                break;
            case 4:
                break;
            case 8:
                x -= w;
                break;
            default:
                throw new IllegalArgumentException("ImageEnlarger::draw()");
        }
        return x;
    }

    private static final int alignY(int y, int h, int align)
    {
        // 50 masks VCENTER|TOP|BOTTOM. As with alignX, exactly one must be set.
        switch (align & 50)
        {
            case 2:
                y -= h >> 1;
                break;
            case 16:
                break;
            case 32:
                y -= h;
                break;
            default:
                throw new IllegalArgumentException("ImageEnlarger::draw()");
        }
        return y;
    }

    public static final void drawNumber(Graphics graphics, int x, int y, int value, int offset, int align)
    {
        int digitCount = 0;
        // Digits are stored least significant first, and the do-while makes 0 produce a single
        // digit. digitBuffer holds six entries, so value must be in 0..999999.
        do
        {
            digitBuffer[digitCount++] = value % 10;
            value /= 10;
        } while (value > 0);
        Sprite digitSprite = Sprite.getCachedSprite(610);
        int digitW = digitSprite.getFrameWidth(offset);
        int digitH = digitSprite.getFrameHeight(offset);
        // The whole number is aligned as one block. For 407 the buffer holds 7,0,4, the block is
        // 3*digitW wide, and the loop below draws 4,0,7 from left to right.
        int startX = alignX(x, digitW * digitCount, align);
        int drawY = alignY(y, digitH, align);
        for (int i = digitCount - 1; i >= 0; --i)
        {
            // offset is the frame of digit 0, so digits are expected in ten consecutive frames
            // starting there.
            digitSprite.draw(graphics, startX, drawY, offset + digitBuffer[i]);
            startX += digitW;
        }
    }

    public static final void drawTitle(Graphics graphics, int x, int y)
    {
        Sprite.getCachedSprite(610).drawAnchored(graphics, x, y, 26, 4 | 2);
    }

    public static final void drawArrowSprites(Graphics graphics, int x, int y, int w, int h, boolean left, boolean right)
    {
        // While the blink is on, both arrows move 2 pixels outward.
        int offset = isBlinkOn(3) ? 2 : 0;
        Sprite arrows = Sprite.getCachedSprite(610);
        // Arrow centers sit w/12 in from each side; for w = 240 that is 20 pixels.
        int pad = w / 12;
        if (left)
        {
            // Centered vertically in the box: (h - frameHeight) >> 1.
            arrows.draw(graphics, x + pad - (arrows.getFrameWidth(6) >> 1) - offset, y + (h - arrows.getFrameHeight(6) >> 1), 6);
        }
        if (right)
        {
            arrows.draw(graphics, x + w - pad - (arrows.getFrameWidth(5) >> 1) + offset, y + (h - arrows.getFrameHeight(5) >> 1), 5);
        }
    }

    public static final void drawArrows(Graphics g, int x, int y, int w, int h, boolean left, boolean right)
    {
        drawToggleButtons(g, x, y, w, h, left, right, false);
    }

    public static final void drawToggleButtons(Graphics graphics, int x, int y, int w, int h, boolean softLeft, boolean softRight, boolean altMode)
    {
        GameCanvas canvas = GameCanvas.getInstance();
        Sprite softKeys = Sprite.getCachedSprite(610);
        int leftW = softKeys.getFrameWidth(2);
        int rightW = softKeys.getFrameWidth(0);
        int blinkOffset = isBlinkOn(6) ? -1 : 0;
        // Icons sit on the bottom border line and move up one pixel while the 6-tick blink is on.
        int drawY = y + h - getBorderWidth() + blinkOffset;
        if (softLeft)
        {
            // The canvas index decides the corner: 0 puts the icon bottom-left, any other value
            // bottom-right. altMode switches both the index source and the frame used.
            int leftIndex = altMode ? canvas.getAltIndexTwo() : canvas.getSoftKeyIndex();
            int leftSprite = altMode ? 42 : 41;
            if (leftIndex == 0)
            {
                softKeys.drawAnchored(graphics, x + leftW, drawY, leftSprite, 32 | 4);
            }
            else
            {
                softKeys.drawAnchored(graphics, x + w - rightW, drawY, leftSprite, 32 | 8);
            }
        }
        if (softRight)
        {
            int rightIndex = altMode ? canvas.getAltIndex() : canvas.getNavIndex();
            int rightSprite = altMode ? 10 : 9;
            if (rightIndex == 0)
            {
                softKeys.drawAnchored(graphics, x + leftW, drawY, rightSprite, 32 | 4);
            }
            else
            {
                softKeys.drawAnchored(graphics, x + w - rightW, drawY, rightSprite, 32 | 8);
            }
        }
    }

    public static final boolean drawTextClipped(Graphics graphics, int x, int y, int cellW, int cellH, String text, int start, int columns, int maxRows, int color)
    {
        graphics.setClip(0, 0, 240, 320);
        boolean complete = drawWrappedChars(graphics, x, y, cellW, cellH, text, start, columns, maxRows, color);
        return complete;
    }

    public static final boolean drawWrappedChars(Graphics graphics, int x, int y, int cellW, int cellH, String text, int start, int columns, int maxRows, int color)
    {
        graphics.setColor(color);
        int len = text.length();
        int drawX = x;
        int drawY = y;
        int i = start;
        while (i < len && maxRows > 0)
        {
            char ch = text.charAt(i);
            // Each character is centered in its cell using the current font's width for that
            // character.
            graphics.drawChar(ch, drawX + (cellW - graphics.getFont().charWidth(ch) >> 1), drawY, 4 | 16);
            ++i;
            // Wrapping uses the absolute string index, not the count drawn. Rows therefore break
            // at multiples of columns, and start should be such a multiple for the first row to be
            // full.
            if (i % columns == 0)
            {
                --maxRows;
                drawX = x;
                drawY += cellH;
            }
            else
            {
                drawX += cellW;
            }
        }
        // True when the text ran out before the row budget did.
        boolean complete = i >= len;
        return complete;
    }

    public static final boolean drawCharGrid(Graphics graphics, int x, int y, int cellW, int cellH, String text, int maxChars, int columns, int color)
    {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(color);
        int len = text.length();
        // Characters past maxChars are not drawn. The grid keeps growing downward with no row
        // limit.
        int drawCount = Math.min(len, maxChars);
        int drawX = x;
        int drawY = y;
        int i = 0;
        while (i < drawCount)
        {
            char ch = text.charAt(i);
            graphics.drawChar(ch, drawX + (cellW - graphics.getFont().charWidth(ch) >> 1), drawY, 4 | 16);
            ++i;
            if (i % columns == 0)
            {
                drawX = x;
                drawY += cellH;
            }
            else
            {
                drawX += cellW;
            }
        }
        // False means maxChars cut the text short.
        boolean complete = drawCount >= len;
        return complete;
    }

    public static final void drawOutlinedString(Graphics graphics, String text, int x, int y, int anchor, int outline, int fill)
    {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(outline);
        // The eight one-pixel neighbor offsets form the outline. The fill pass is drawn last, on
        // top of it.
        graphics.drawString(text, x, y - 1, anchor);
        graphics.drawString(text, x - 1, y - 1, anchor);
        graphics.drawString(text, x - 1, y, anchor);
        graphics.drawString(text, x - 1, y + 1, anchor);
        graphics.drawString(text, x, y + 1, anchor);
        graphics.drawString(text, x + 1, y + 1, anchor);
        graphics.drawString(text, x + 1, y, anchor);
        graphics.drawString(text, x + 1, y - 1, anchor);
        graphics.setColor(fill);
        graphics.drawString(text, x, y, anchor);
    }

    public static final void loadImages()
    {
        // backgroundImage stays null until this runs, and drawPanelBackground needs it.
        backgroundImage = ResourceLoader.loadImage("/res/image.bin", 2);
    }

    public static final void drawPanelBackground(Graphics graphics, int x, int y, int w, int h)
    {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(15327948);
        graphics.fillRect(x, y, w, h);
        int px = x;
        int py = y;
        int pw = w;
        int ph = h;
        int length = panelColors.length;
        // Same inward rings as drawBorder, but without shrinking first, so the outer ring spans
        // w+1 by h+1 pixels.
        for (int i = 0; i < length; ++i)
        {
            graphics.setColor(panelColors[i]);
            graphics.drawRect(px, py, pw, ph);
            ++px;
            ++py;
            pw -= 2;
            ph -= 2;
        }
        // The image is drawn twice, vertically centered: anchored left at the left edge and right
        // at the right edge.
        graphics.drawImage(backgroundImage, x, y + (h >> 1), 4 | 2);
        graphics.drawImage(backgroundImage, x + w, y + (h >> 1), 8 | 2);
    }

    public static final int getSoundSlot()
    {
        return 1;
    }

    public static final void loadSound(String string, int timbre)
    {
        // sound starts null, so this must run before any play, stop or toggle call.
        sound = SoundManager.create(getSoundSlot(), string, timbre);
    }

    public static final boolean isSoundEnabled()
    {
        return soundEnabled;
    }

    public static final void setSoundEnabled(boolean enabled)
    {
        soundEnabled = enabled;
        // The switch always takes case 0. Enabling plays track 0 with notes 1; disabling stops
        // playback.
        switch (0)
        {
            case 0:
                applySound(0, 1);
                break;
            default:
                break;
        }
    }

    public static final void resumeSound()
    {
        if (soundEnabled)
        {
            // Resumes track 1 with notes -1, the same call toggleSound makes.
            playSound(1, -1);
        }
    }

    public static final void toggleSound()
    {
        soundEnabled = !soundEnabled;
        applySound(1, -1);
    }

    private static final void applySound(int track, int notes)
    {
        if (soundEnabled)
        {
            playSound(track, notes);
        }
        else
        {
            stopSound();
        }
    }

    private static final void playSound(int track, int notes)
    {
        sound.play(track, notes);
    }

    public static final void stopSound()
    {
        // Stopping also clears the enabled flag, so resumeSound does nothing until sound is
        // enabled again.
        soundEnabled = false;
        sound.stop();
    }

    private static final void clearTextBuffer()
    {
        int length = textBuffer.length();
        textBuffer.delete(0, length);
    }

    public static final StringBuffer getTextBuffer()
    {
        // The one shared buffer is emptied on each call. Any text a caller built from an earlier
        // call is gone once another caller asks for the buffer.
        clearTextBuffer();
        return textBuffer;
    }

    /**
     * Returns false when nothing was written. A failure is also printed.
     */
    public static final boolean saveGame()
    {
        try
        {
            // SaveData writes itself into memory first, so the store is only touched once the
            // whole state has been serialized.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(baos);
            SaveData.getInstance().save(out);
            saveStore.saveRecord(baos.toByteArray());
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public static final void loadGame()
    {
        try
        {
            // Without a stored record, the game state goes back to its defaults instead of reading
            // anything.
            if (!hasSave())
            {
                resetGame();
                return;
            }
            ByteArrayInputStream bais = new ByteArrayInputStream(saveStore.loadRecord());
            DataInputStream in = new DataInputStream(bais);
            SaveData.getInstance().load(in);
        }
        catch (Exception e)
        {
            // A failed read is only printed. SaveData keeps whatever state its load left behind.
            e.printStackTrace();
        }
    }

    public static final void deleteSaveIfExists()
    {
        if (hasSave())
        {
            saveStore.deleteRecord();
        }
    }

    public static final void resetGame()
    {
        SaveData.getInstance().reset();
    }

    public static final boolean hasSave()
    {
        return saveStore.getRecordCount() > 0;
    }

    private static final void loadText(int index)
    {
        // While a text is shown, calls with another index keep the current text. The text changes
        // only after the fire key clears pendingText.
        if (pendingText != null)
        {
            return;
        }
        // textParams is filled along with the text. drawTextPage uses [1] as lines per page, [2]
        // and [3] as the start position and [4] as the line step.
        pendingText = ResourceLoader.loadString("/res/string.bin", index, textParams);
        textOffset = 0;
    }

    public static final void drawTextPage(Graphics graphics, int index)
    {
        loadText(index);
        drawPanel(graphics, 0, 0, 240, 320);
        graphics.setClip(0, 0, 240, 320);
        boolean finished = drawLines(graphics, pendingText, textOffset, textParams[1], textParams[2], textParams[3], 4 | 16, textParams[4]);
        // The left arrow is shown while more lines remain or when the page is not the first.
        boolean showLeft = !finished || textOffset != 0;
        drawArrows(graphics, 0, 0, 240, 320, showLeft, true);
        GameCanvas canvas = GameCanvas.getInstance();
        if (canvas.isOkKey())
        {
            // On the last page, OK goes back to the first line; otherwise it skips one page of
            // textParams[1] lines.
            if (finished)
            {
                textOffset = 0;
            }
            else
            {
                textOffset += textParams[1];
            }
            // The key action is cleared so one press moves only one page.
            canvas.clearKeyAction();
        }
        else if (canvas.isFireKey())
        {
            textOffset = 0;
            // Clearing pendingText lets the next drawTextPage call load a new text.
            pendingText = null;
        }
    }

    public static final int borderColors[] = { 0, 0xFFB400, 0, 0xEB7A00 },
            shadowColors[] = { 0, 0xFFB400, 0, 0xEB7A00 },
            highlightColors[] = { 0xEB7A00, 0xFFEA8D },
            barColors[] = { 0xFF8C8C, 0xFF0000 },
            trackColors[] = { 0x98FFA9, 0x0ADA00 };
    /**
     * Width of a CJK glyph in the shared font.
     */
    public static final int chineseCharWidth;
    /**
     * Font height plus one pixel of spacing.
     */
    public static final int lineHeight;
    public static final Font font;
    private static final int[] panelColors;
    private static Random random = new Random();
    // Quarter sine table, 0..90 degrees scaled to 1024.
    private static final int[] easeTable = new int[] { 0, 17, 35, 53, 71, 89, 107, 124, 142, 160, 177, 195, 212, 230, 247, 265, 282, 299, 316, 333, 350, 366, 383, 400, 416, 432, 448, 464, 480, 496, 511, 527, 542, 557, 572, 587, 601, 616, 630, 644, 658, 671, 685, 698, 711, 724, 736, 748, 760, 772, 784, 795, 806, 817, 828, 838, 848, 858, 868, 877, 886, 895, 904, 912, 920, 928, 935, 942, 949, 955, 962, 968, 973, 979, 984, 989, 993, 997, 1001, 1005, 1008, 1011, 1014, 1016, 1018, 1020, 1021, 1022, 1023, 1023, 1024 };
    /**
     * Shared by all isBlinkOn callers.
     */
    private static int tickCounter;
    private static int[] digitBuffer;
    private static Image backgroundImage;
    private static SoundManager sound;
    private static boolean soundEnabled;
    private static StringBuffer textBuffer;
    private static SaveStore saveStore;
    private static String pendingText;
    private static int textOffset;
    private static int[] textParams;

    static
    {
        panelColors = new int[] { 0x611703, 0x9C9A9A };
        GameUtil.digitBuffer = new int[6];
        GameUtil.textBuffer = new StringBuffer();
        GameUtil.saveStore = new SaveStore();
        GameUtil.textParams = new int[5];
        GameUtil.random.setSeed(System.currentTimeMillis());
        // MIDP system face, plain style, small size.
        font = Font.getFont(0, 0, 8);
        chineseCharWidth = GameUtil.font.charWidth('\u6b66');
        lineHeight = GameUtil.font.getHeight() + 1;
    }
}
