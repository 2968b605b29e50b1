/*
 * Static helpers for a 176 by 208 MIDP canvas, covering text, number, frame and menu drawing, a
 * degree-based sine lookup, a wrapper that turns the shared menu on and off, and save and restore
 * through a record store. Most draw methods reset the clip to the full 176 by 208 area first,
 * while fillClipped and the frame helpers leave it narrowed to their rectangle. Several methods
 * share state across calls: blink advances one counter on every call, the two scrolling methods
 * share scrollY and scrollTick, and parseHighlights fills highlightPositions, which the
 * highlighted-text methods then read. initMenu must run before any menu method except hideMenu,
 * and init must run before the arrow and number-pair drawers use their sprites.
 */
package com.obvilio.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import com.obvilio.engine.EngineContext;
import com.obvilio.engine.Sprite;
import com.obvilio.game.GameConfig;
import com.obvilio.game.GameData;

public final class GraphicsUtil {

    // === Random / Math ===
    private static Random random = new Random();

    // === Font Metrics ===
    public static final Font font = Font.getFont(0, 0, 8);
    /**
     * The width of one CJK glyph in the small plain system font; the layout code uses it as the
     * size of a full-width text cell.
     */
    public static final int cjkCharWidth = font.charWidth('仙');
    /**
     * The font height plus one pixel of spacing; it is the default row step and the starting value
     * of scrollY.
     */
    public static final int lineHeight = font.getHeight() + 1;

    public static int tick = 0;

    // === Sine Table (0-90°, 91 entries, scaled by 1024) ===
    private static final int[] sineTable = {
              0,   17,   35,   53,   71,   89,  107,  124,  142,  160,
            177,  195,  212,  230,  247,  265,  282,  299,  316,  333,
            350,  366,  383,  400,  416,  432,  448,  464,  480,  496,
            511,  527,  542,  557,  572,  587,  601,  616,  630,  644,
            658,  671,  685,  698,  711,  724,  736,  748,  760,  772,
            784,  795,  806,  817,  828,  838,  848,  858,  868,  877,
            886,  895,  904,  912,  920,  928,  935,  942,  949,  955,
            962,  968,  973,  979,  984,  989,  993,  997, 1001, 1005,
           1008, 1011, 1014, 1016, 1018, 1020, 1021, 1022, 1023, 1023,
           1024
    };

    public static Menu menu;
    /**
     * Mirrors the enabled flag passed to menu; setState and toggleEnabled read it to decide
     * between showing and hiding.
     */
    private static boolean enabled;
    /**
     * The last state passed to setState; a state of 2 is applied once and then stored as 0.
     */
    private static int state = 0;
    /**
     * The delay handed to menu on each setState; setEnabled sets it to 80 when enabling and to 0
     * when disabling.
     */
    private static int delay;
    /**
     * A single buffer shared by every caller of getTextBuffer.
     */
    private static StringBuffer textBuffer = new StringBuffer();
    private static RecordStore recordStore = new RecordStore();
    public static boolean[] flags;
    public static int selectedIndex;
    public static int scrollOffset;
    public static int pageIndex;
    public static final int[] titleColors;
    public static final int[] labelColors;
    public static final int[] warmColors;
    public static final int[] redColors;
    public static final int[] greenColors;
    private static int blinkCounter;
    private static int[] workBuffer;
    public static boolean inHighlight;
    public static Vector highlightPositions;
    private static int scrollY;
    static int scrollTick;
    public static Sprite hudHP;
    public static Sprite numberSprite;
    public static Sprite arrowSprite;
    public static int numberBase;
    public static int smallDigitSpacing;
    public static int signedDigitSpacing;
    public static final int[] redBarColors;
    public static final int[] blueBarColors;
    public static final int[] greenBarColors;
    public static final EngineContext hudContext;
    public static final int rowHeight;
    public static final Sprite defaultNumberSprite;
    public static final EngineContext panelContext;
    public static int animFrame;
    /** The MP, rage and highlight bar colours. */
    public static final int[] coolColors = { 5406961, 2114999, 2114999 };
    public static final int[] neutralColors = { 7139400, 2672159, 370178 };
    public static final int[] highlightColors = { 16776076, 16360550, 12538884 };
    /** The stage, gold and second member's level of the save restoreFullGame read last. */
    public static int count;
    public static int index;
    public static int position;
    public static final int[] darkFrameColors;
    public static final int[] lightFrameColors;

    public static void fillClipped(Graphics g, int x, int y, int w, int h, int color) {
        g.setClip(x, y, w, h);
        g.setColor(color);
        g.fillRect(x, y, w, h);
    }

    /**
     * Seeding from the clock gives a different sequence on each run; without it the sequence
     * follows the unseeded Random.
     */
    public static final void reseedRandom() {
        random.setSeed(System.currentTimeMillis());
    }

    /**
     * With absolute set, the sign bit is cleared, so the result lies in 0..range-1; otherwise it
     * can be negative, down to -(range-1). A range of zero throws ArithmeticException.
     */
    public static final int randomInt(int range, boolean absolute) {
        int val = random.nextInt();
        if (absolute) {
            val &= Integer.MAX_VALUE;
        }
        return val % range;
    }

    // === Sine Functions ===
    public static final int sinDeg(int degrees) {
        // Negative angles are folded into 0..359, so -30 becomes 330 and returns -sineTable[30],
        // which is -511.
        int d = degrees % 360;
        if (d < 0) {
            d = 360 + d;
        }
        if (d <= 90) {
            return sineTable[d];
        }
        // In the second quadrant the table is mirrored, so 150 degrees reads sineTable[30], giving
        // 511.
        if (d <= 180) {
            return sineTable[180 - d];
        }
        if (d <= 270) {
            return -sineTable[d - 180];
        }
        return -sineTable[360 - d];
    }

    public static final int cosDeg(int degrees) {
        // The angle is shifted by 90 degrees, so cosDeg(0) returns sinDeg(90), which is 1024.
        return sinDeg(90 + degrees);
    }

    public static final int getTypeId() {
        return 1;
    }

    public static final void initMenu(String[] items) {
        // Replaces the shared menu; the setters below dereference menu without a null check, so
        // this must run first.
        menu = Menu.create(getTypeId(), items);
    }

    public static final boolean isEnabled() {
        return enabled;
    }

    /**
     * Unlike toggleEnabled, this also resets state to 0 and picks the delay, 80 when on and 0 when
     * off, but it does not show anything until setState or refresh is called.
     */
    public static final void setEnabled(boolean val) {
        enabled = val;
        menu.setEnabled(val);
        state = 0;
        if (!enabled) {
            delay = 0;
        } else {
            delay = 80;
        }
    }

    public static final void toggleEnabled() {
        enabled = !enabled;
        menu.setEnabled(enabled);
        // Re-applies the current state so the menu is shown or hidden to match the new flag.
        setState(state, -1);
    }

    public static final void setState(int newState, int param) {
        state = newState;
        if (enabled) {
            // When enabled, the menu is shown for the new state and then gets the stored delay;
            // when disabled, it is only hidden.
            showState(newState, param);
            menu.setDelay(delay);
        } else {
            hideMenu();
        }
        // State 2 is shown this once, and later refresh calls re-apply state 0 instead.
        if (state == 2) {
            state = 0;
        }
    }

    public static final void refresh() {
        setState(state, -1);
    }

    /**
     * The menu is always hidden first, so a negative stateType just hides it.
     */
    public static final void showState(int stateType, int param) {
        menu.hide();
        if (stateType >= 0) {
            menu.show(stateType, param);
        }
    }

    public static final void hideMenu() {
        // The only menu method here that tolerates a menu that initMenu has not yet created.
        if (menu != null) {
            menu.hide();
        }
    }

    /**
     * The delay is stored on the menu and locally, so later setState calls reuse it.
     */
    public static final void setTimer(int val) {
        menu.delay = val;
        delay = val;
        menu.setDelay(menu.delay);
        // A positive delay turns the menu on and a zero or negative one turns it off; a toggle
        // happens only when the current flag disagrees.
        if (val <= 0 && isEnabled() || val > 0 && !isEnabled()) {
            toggleEnabled();
        }
    }

    public static final int getMenuValue() {
        return menu.getValue();
    }

    /**
     * Deleting the whole contents keeps the same StringBuffer object, which is reused.
     */
    private static final void clearText() {
        int len = textBuffer.length();
        textBuffer.delete(0, len);
    }

    public static final StringBuffer getTextBuffer() {
        // Each call empties the buffer, so text built by an earlier caller is lost.
        clearText();
        return textBuffer;
    }

    public static final boolean saveGame(int slot) {
        // Returns false when nothing was written. A failure is also printed.
        try {
            // The game data is serialised in memory first, so the record store gets one complete
            // byte array for the slot.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            GameData.getInstance().save(dos);
            recordStore.write(baos.toByteArray(), slot);
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    public static final boolean restoreGame(int slot) {
        try {
            // Returns false for an empty slot or a failed read, after resetting the game. A
            // failed read is also printed.
            if (!hasSave(slot)) {
                resetGame();
                return false;
            }
            // The slot's bytes are read whole and parsed by GameData.load.
            ByteArrayInputStream bais = new ByteArrayInputStream(recordStore.read(slot));
            DataInputStream dis = new DataInputStream(bais);
            GameData.getInstance().load(dis);
        } catch (Exception ex) {
            ex.printStackTrace();
            resetGame();
            return false;
        }
        return true;
    }

    public static final boolean restoreFullGame(int slot) {
        // Returns false for an empty slot or a failed read, printing the failure. Only the empty
        // slot resets the game; a failed read here leaves GameData as the partial load left it.
        try {
            if (!hasSave(slot)) {
                resetGame();
                return false;
            }
            ByteArrayInputStream bais = new ByteArrayInputStream(recordStore.read(slot));
            DataInputStream dis = new DataInputStream(bais);
            GameData data = GameData.getInstance();
            // The header, body and tail are read in this order from one stream, matching the
            // layout the slot was written in.
            data.readHeader(dis);
            data.readBody(dis);
            data.readTail(dis);
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    public static final void resetGame() {
        GameData.getInstance().reset();
    }

    public static final boolean hasAnySave() {
        return recordStore.getRecordCount() > 0;
    }

    public static final boolean hasSave(int slot) {
        // A slot counts as saved only when its record size is above zero.
        return recordStore.getRecordSize(slot) > 0;
    }

    public static final int getColorCount() {
        // One more than the four title colours, so this returns 5.
        return titleColors.length + 1;
    }

    public static final void drawDownArrow(Graphics g, int x, int y) {
        // Frame 15 of arrowSprite, which init must have loaded, bobs 2 pixels down on alternating
        // four-call phases of blink.
        int offset = blink(4) ? 0 : 2;
        arrowSprite.paintAnchored(g, x, y + offset, 15, Graphics.RIGHT | Graphics.VCENTER);
    }

    public static final void drawUpArrow(Graphics g, int x, int y) {
        int yOffset = y + (blink(4) ? 0 : 2);
        g.setClip(0, 0, 176, 208);
        arrowSprite.paintAnchored(g, x, yOffset, 15, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * The counter is shared and moves on every call from any method, so each caller's phase also
     * depends on how many other blink calls ran first. With interval 4, counts 0..3 of each 8
     * return true.
     */
    public static final boolean blink(int interval) {
        blinkCounter++;
        return blinkCounter % (interval << 1) < interval;
    }

    /**
     * The y parameter is used as the horizontal centre of the chevrons, height as the row's top,
     * and direction as the extra gap above and below that row.
     */
    public static final void drawScrollArrows(Graphics g, int y, int height, int direction,
            boolean arrowUp, boolean arrowDown) {
        // On blink phases the chevrons move 2 pixels further out from the row.
        int offset = blink(2) ? 2 : 0;
        g.setClip(0, 0, 176, 208);
        g.setColor(16777215);
        if (arrowUp) {
            // The up chevron has its apex 3 pixels above its arms, which spread 3 pixels to each
            // side.
            g.drawLine(y, height - direction - offset - 3,
                    y - 3, height - direction - offset);
            g.drawLine(y, height - direction - offset - 3,
                    y + 3, height - direction - offset);
        }
        if (arrowDown) {
            // The down chevron sits below the row by lineHeight plus the gap, with its apex 3
            // pixels below its arms.
            g.drawLine(y, height + lineHeight + direction + offset + 3,
                    y - 3, height + lineHeight + direction + offset);
            g.drawLine(y, height + lineHeight + direction + offset + 3,
                    y + 3, height + lineHeight + direction + offset);
        }
    }

    // Draws the lines of text separated by "\r\n", skipping the first skipLines lines
    public static boolean drawWrappedLines(Graphics g, String text, int skipLines, int maxLines,
            int x, int y, int lineHeight, int anchor) {
        // Lines are split at each '\r', and the next line starts two characters later, so the
        // separator must be "\r\n". The loop body runs at least once, so with skipLines 0 one line
        // is drawn even when maxLines is 0.
        int startIdx = 0;
        int endIdx;
        do {
            endIdx = text.indexOf('\r', startIdx);
            if (--skipLines < 0) {
                maxLines--;
                if (endIdx == -1) {
                    g.drawString(text.substring(startIdx), x, y, anchor);
                } else {
                    g.drawString(text.substring(startIdx, endIdx), x, y, anchor);
                }
                y += lineHeight;
            }
            // For "A\r\nB\r\nC" with skipLines 1 and maxLines 1, only "B" is drawn; the loop then
            // stops with endIdx 4, so the method returns false because text remains.
            startIdx = endIdx + 2;
        } while (endIdx >= 0 && maxLines > 0);
        // True means the last line of the text was reached.
        return endIdx < 0;
    }

    // Draws up to five digits right-aligned, ending at x; returns the leftmost x drawn
    public static int drawNumber(Graphics g, Sprite sprite, int x, int y, int value,
            int frameBase, boolean forceWidth) {
        int frameOffset = frameBase;
        // Negative values are drawn as 0.
        if (value < 0) {
            value = 0;
        }
        int digitIndex = 0;
        // Digits are drawn from least significant leftward, each preceded by a 1-pixel gap, so
        // only the low five digits of 123456 appear.
        while (digitIndex < 5) {
            int digit = value % 10;
            value /= 10;
            x -= sprite.getWidth(frameOffset + digit) + 1;
            sprite.paint(g, x, y, frameOffset + digit);
            if (value == 0) {
                // With forceWidth, a one-digit value gets a leading zero from frame frameBase, so
                // 7 is drawn as 07.
                if (forceWidth && digitIndex < 1) {
                    x -= sprite.getWidth(frameOffset) + 1;
                    sprite.paint(g, x, y, frameOffset);
                }
                return x;
            }
            digitIndex++;
        }
        return x;
    }

    public static final boolean drawTextBox(Graphics g, int x, int y, int charWidth, int lineH,
            String text, int start, int maxChars, int maxLines, int color) {
        g.setClip(0, 0, 176, 208);
        return drawCharGrid(g, x, y, charWidth, lineH, text, start, maxChars, maxLines, color);
    }

    public static final boolean drawCharGrid(Graphics g, int x, int y, int charWidth,
            int lineH, String text, int startPos, int maxChars, int maxLines, int color) {
        g.setColor(color);
        int textLen = text.length();
        int drawX = x;
        int drawY = y;
        int i = startPos;
        while (i < textLen && maxLines > 0) {
            char ch = text.charAt(i);
            // Each glyph is centred in a fixed cell: (charWidth - glyph width) >> 1 is added to
            // the cell's left edge.
            int xPos = drawX + (charWidth - g.getFont().charWidth(ch) >> 1);
            g.drawChar(ch, xPos, drawY, Graphics.LEFT | Graphics.TOP);
            i++;
            // Wrapping tests the absolute index i, not the count drawn, so with startPos 3 and
            // maxChars 5 the first row holds only indices 3 and 4.
            if (i % maxChars == 0) {
                maxLines--;
                drawX = x;
                drawY += lineH;
            } else {
                drawX += charWidth;
            }
        }
        // True when every character from startPos on was drawn, and false when maxLines ran out
        // first.
        return i >= textLen;
    }

    // Removes the \u2018/\u2019 markers and records the positions of the enclosed characters
    public static String parseHighlights(String text) {
        StringBuffer result = new StringBuffer();
        int offset = 0;
        // Positions are kept as strings so that Vector.contains can match them by equals in the
        // drawing methods.
        highlightPositions.removeAllElements();
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if ("\u2018".equals(String.valueOf(ch))) {
                offset++;
                // inHighlight is static and is not cleared at the start, so an opening mark left
                // unclosed carries into the next call.
                inHighlight = true;
            } else if ("\u2019".equals(String.valueOf(ch))) {
                offset++;
                inHighlight = false;
            } else {
                result.append(ch);
                if (inHighlight) {
                    highlightPositions.addElement(String.valueOf(i - offset));
                }
            }
        }
        return result.toString();
    }

    public static final boolean drawHighlightedTextRows(Graphics g, int x, int y, int charWidth,
            int lineH, String text, int maxChars, int maxLines, int color, int lineOffset) {
        // The highlight lookup is offset by lineOffset * maxLines * 2, and wrapping below happens
        // every maxLines characters, so maxLines acts as the column count here.
        int endPos = lineOffset * maxLines * 2;
        g.setClip(0, 0, 176, 208);
        g.setColor(color);
        int textLen = text.length();
        int total = Math.min(textLen, maxChars);
        int drawX = x;
        int drawY = y;
        for (int i = 0; i < total; i++) {
            // Characters whose offset position was recorded by parseHighlights are drawn in the
            // highlight colour; the rest use color.
            if (highlightPositions.contains(String.valueOf(i + endPos))) {
                g.setColor(16550916);
            } else {
                g.setColor(color);
            }
            char ch = text.charAt(i);
            int xPos = drawX + (charWidth - g.getFont().charWidth(ch) >> 1);
            g.drawChar(ch, xPos, drawY, Graphics.LEFT | Graphics.TOP);
            if ((i + 1) % maxLines == 0) {
                drawX = x;
                drawY += lineH;
            } else {
                drawX += charWidth;
            }
        }
        // True when the whole text fitted within maxChars.
        return total >= textLen;
    }

    public static final boolean drawHighlightedTextCells(Graphics g, int x, int y, int charWidth,
            int lineH, String text, int maxChars, int maxCols, int color, int lineOffset) {
        // The lookup offset is lineOffset * maxCols; when each row is a splitByWidth chunk of
        // maxCols characters, this is the row's start in the parsed text, so row 2 with 10 columns
        // starts at 20.
        int endPos = lineOffset * maxCols;
        g.setColor(color);
        int textLen = text.length();
        int total = Math.min(textLen, maxChars);
        int drawX = x;
        int drawY = y;
        for (int i = 0; i < total; i++) {
            if (highlightPositions.contains(String.valueOf(i + endPos))) {
                g.setColor(16550916);
            } else {
                g.setColor(color);
            }
            char ch = text.charAt(i);
            int xPos = drawX + (charWidth - g.getFont().charWidth(ch) >> 1);
            g.drawChar(ch, xPos, drawY, Graphics.LEFT | Graphics.TOP);
            if ((i + 1) % maxCols == 0) {
                drawX = x;
                drawY += lineH;
            } else {
                drawX += charWidth;
            }
        }
        return total >= textLen;
    }

    public static void drawScrollingText(Graphics g, String text, int x, int y, int charWidth,
            int height, int maxChars, int color) {
        // maxChars is used as the pixel width of one character, so x 8 and maxChars 12 give (176 -
        // 16) / 12, which is 13 characters per line.
        String[] lines = splitByWidth(text, (176 - (x << 1)) / maxChars);
        int lineCount = lines.length;
        // charWidth serves as the row step, so this is how many rows fit in height.
        int visibleLines = height / charWidth;
        if (lineCount <= visibleLines) {
            // Text that fits is pinned: the draw y becomes y plus height minus visibleLines *
            // step, plus the row offset, so the rows sit at the top of the box.
            scrollY = visibleLines * charWidth;
        }
        // The clip spans the text column with a 5-pixel margin on each side, and height rows from
        // y.
        g.setClip(x - 5, y, 176 - x * 2 + 10, height);
        for (int i = 0; i < lineCount; i++) {
            g.setColor(color);
            // Rows start height below the box top and move up as scrollY grows.
            g.drawString(lines[i], x, y + height + i * charWidth - scrollY,
                    Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(x - 5, y, 176 - x * 2 + 10, height);
        if (lineCount > visibleLines) {
            // scrollTick is reset to 0 and raised by 3 each call, so while only this code and its
            // twin change it, it stays a multiple of 3 and scrollY rises one pixel per call.
            if (scrollTick % 3 == 0) {
                scrollY++;
                scrollTick = 0;
            }
            // Once the last row has scrolled above the box, scrollY returns to 1 and the text
            // restarts from below.
            if (scrollY > charWidth * lineCount + height) {
                scrollY = 1;
            }
            scrollTick += 3;
        }
    }

    public static void drawScrollingHighlightedText(Graphics g, String text, int x, int y, int charWidth,
            int height, int maxChars, int color) {
        // Markers are removed and positions recorded first, because splitByWidth and the cell
        // drawing must work on the parsed text that the positions index.
        String parseTemp = parseHighlights(text);
        int maxLineWidth = (176 - (x << 1)) / maxChars;
        String[] lines = splitByWidth(parseTemp, maxLineWidth);
        int lineCount = lines.length;
        int visibleLines = height / charWidth;
        if (lineCount <= visibleLines) {
            scrollY = visibleLines * charWidth;
        }
        g.setClip(x - 5, y, 176 - x * 2 + 10, height);
        for (int i = 0; i < lineCount; i++) {
            g.setColor(color);
            // Passing i as lineOffset together with maxLineWidth as the column count makes each
            // row's highlight lookup start at i * maxLineWidth.
            drawHighlightedTextCells(g, x, y + height + i * charWidth - scrollY,
                    cjkCharWidth, lineHeight, lines[i], lines[i].length(),
                    maxLineWidth, color, i);
        }
        // The clip is widened back to the full area after the rows, unlike drawScrollingText.
        g.setClip(0, 0, 176, 208);
        if (lineCount > visibleLines) {
            if (scrollTick % 3 == 0) {
                scrollY++;
                scrollTick = 0;
            }
            if (scrollY > charWidth * lineCount + height) {
                scrollY = 1;
            }
            scrollTick += 3;
        }
    }

    public static void resetScroll() {
        // This is the same start value the static block sets, so the next scroll starts one row
        // below its first position.
        scrollY = lineHeight;
    }

    public static String[] splitByWidth(String text, int charsPerLine) {
        int lineCount = 0;
        // This is a ceiling division: 25 characters at 10 per line give 3 lines of 0-10, 10-20 and
        // 20-25. Empty text gives an empty array, and charsPerLine 0 throws ArithmeticException.
        if (text.length() % charsPerLine == 0) {
            lineCount = text.length() / charsPerLine;
        } else {
            lineCount = text.length() / charsPerLine + 1;
        }
        String[] result = new String[lineCount];
        for (int i = 0; i < lineCount; i++) {
            if ((i + 1) * charsPerLine > text.length()) {
                result[i] = text.substring(i * charsPerLine, text.length());
            } else {
                result[i] = text.substring(i * charsPerLine, (i + 1) * charsPerLine);
            }
        }
        return result;
    }

    public static final void drawOutlinedText(Graphics g, String text, int x, int y,
            int anchor, int outlineColor, int textColor) {
        g.setClip(0, 0, 176, 208);
        // Drawing the text at its eight one-pixel neighbours first, then in the middle, gives a
        // one-pixel outline.
        g.setColor(outlineColor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x - 1, y - 1, anchor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x - 1, y + 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.drawString(text, x + 1, y + 1, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x + 1, y - 1, anchor);
        g.setColor(textColor);
        g.drawString(text, x, y, anchor);
    }

    public static final void drawText(Graphics g, String text, int x, int y, int anchor, int color) {
        g.setClip(0, 0, 176, 208);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    public static void init() {
        // These three sprites back hudHP, the number-pair and signed-number drawers, and the arrow
        // drawers.
        hudHP = Sprite.loadSprite(111, 1);
        numberSprite = Sprite.loadSprite(110, 1);
        arrowSprite = Sprite.loadSprite(98, 1);
    }

    // Draws "firstStat/secondStat" right-aligned, ending at x
    public static final void drawNumberPair(Graphics g, int x, int y,
            int firstStat, int secondStat) {
        int digit;
        // secondStat is drawn from the right with frames 20 plus digit. A value of 0 draws no
        // digits.
        while (secondStat > 0) {
            x -= smallDigitSpacing;
            digit = secondStat % numberBase;
            secondStat /= numberBase;
            numberSprite.paint(g, x, y, 20 + digit);
        }
        x -= smallDigitSpacing;
        // Frame 30 is drawn between the two numbers.
        numberSprite.paint(g, x, y, 30);
        // This loop runs while firstStat is 0 or more and is ended by setting it to -1, so 0 still
        // draws one digit. With x 100, firstStat 12 and secondStat 5, the digits land at 96, 92,
        // 88 and 84.
        while (firstStat >= 0) {
            x -= smallDigitSpacing;
            digit = firstStat % numberBase;
            firstStat /= numberBase;
            numberSprite.paint(g, x, y, 20 + digit);
            if (firstStat == 0) {
                firstStat = -1;
            }
        }
    }

    public static final void drawSpacedNumberPair(Graphics g, int x, int y,
            int firstStat, int secondStat, int firstFrame, int secondFrame, int frameOffset) {
        while (secondStat > 0) {
            x -= 8;
            int digit = secondStat % numberBase;
            secondStat /= numberBase;
            numberSprite.paintWithOffset(g, x, y, firstFrame + digit, frameOffset, 0);
        }
        // A negative firstStat skips the separator and the first number, leaving only secondStat.
        if (firstStat < 0) {
            return;
        }
        // This is the same layout as drawNumberPair, with a fixed 8-pixel step and caller-chosen
        // digit and separator frames.
        x -= 8;
        numberSprite.paint(g, x, y, secondFrame);
        while (firstStat >= 0) {
            x -= 8;
            int digit = firstStat % numberBase;
            firstStat /= numberBase;
            numberSprite.paintWithOffset(g, x, y, firstFrame + digit, frameOffset, 0);
            if (firstStat == 0) {
                firstStat = -1;
            }
        }
    }

    public static final void drawSignedNumber(Graphics g, int x, int y,
            int value, int offset, int frame) {
        int absVal;
        // Zero draws frame 0 at x itself without stepping left.
        if (value == 0) {
            numberSprite.paintWithOffset(g, x, y, 0, 0, 0);
            return;
        }
        if (value > 0) {
            absVal = value;
        } else {
            // Only the magnitude is drawn, with no sign. For Integer.MIN_VALUE the negation stays
            // negative, so nothing is drawn.
            absVal = -value;
        }
        while (absVal > 0) {
            x -= signedDigitSpacing;
            int digit = absVal % numberBase;
            absVal /= numberBase;
            numberSprite.paintWithOffset(g, x, y, offset + digit, 0, 0);
        }
    }

    public static final void drawColorBars(Graphics g, int x, int y, int current, int max,
            int[] colors) {
        // The fill is a 1/1024 fixed-point fraction of a bar three cells wide: current 50 of max
        // 100 with 12-pixel cells gives 512 * 36 >> 10, which is 18 pixels. A max of 0 throws
        // ArithmeticException.
        int barWidth = (current << 10) / max * cjkCharWidth * 3 >> 10;
        // Each colour is a one-pixel row under the last, so the bar is colors.length pixels tall
        // and starts three cells left of x.
        for (int i = 0; i < colors.length; i++) {
            g.setColor(colors[i]);
            g.drawLine(x - cjkCharWidth * 3, y,
                    x - cjkCharWidth * 3 + barWidth, y);
            y++;
        }
    }

    public static final void drawStatusIcon(Graphics g, int x, int y, int linkState) {
        // Only 0 selects the first label; any other value shows the second.
        if (linkState == 0) {
            drawOutlinedText(g, GameConfig.statusLabels[0], x, y,
                    Graphics.HCENTER | Graphics.TOP, 16777215, 0);
        } else {
            drawOutlinedText(g, GameConfig.statusLabels[1], x, y,
                    Graphics.HCENTER | Graphics.TOP, 16777215, 0);
        }
    }

    public static void drawFooter(Graphics g, String text) {
        g.setClip(0, 0, 176, 208);
        g.setColor(0);
        // The text is centred at x 88, with its bottom 5 pixels above the point three rows up from
        // the 208 bottom; the side labels sit one pixel higher.
        g.drawString(text, 88, 208 - lineHeight * 3 - 5,
                Graphics.HCENTER | Graphics.BOTTOM);
        g.drawString(GameConfig.footerLeftLabel, 88 - cjkCharWidth * 4,
                208 - lineHeight * 3 - 6, Graphics.LEFT | Graphics.BOTTOM);
        g.drawString(GameConfig.footerRightLabel, 88 + cjkCharWidth * 1,
                208 - lineHeight * 3 - 6, Graphics.LEFT | Graphics.BOTTOM);
        // The rule runs from one cell in from each edge, along the footer text's bottom line.
        g.drawLine(cjkCharWidth, 208 - lineHeight * 3 - 5, 176 - cjkCharWidth, 208 - lineHeight * 3 - 5);
    }

    public static void drawFooterLine(Graphics g) {
        g.setColor(0);
        g.drawLine(cjkCharWidth, 208 - lineHeight * 3 - 5, 176 - cjkCharWidth, 208 - lineHeight * 3 - 5);
    }

    public static void drawTabs(Graphics g, int activeTab, String[] tabLabels) {
        int count = 0;
        // Only non-null labels count toward the tab width, but placement below still uses the
        // array index, so null entries leave gaps. An all-null array makes count 0 and throws
        // ArithmeticException.
        for (int i = 0; i < tabLabels.length; i++) {
            if (tabLabels[i] != null) {
                count++;
            }
        }
        int width = 176 / count;
        for (int i = 0; i < tabLabels.length; i++) {
            if (tabLabels[i] != null) {
                int x = width * i + width / 2;
                int y = 3;
                // The last index gets the leftover pixels, so three tabs are 58, 58 and 60 wide
                // and fill all 176 pixels.
                if (i == tabLabels.length - 1) {
                    drawLightFrame(g, width * i, y - 3, width + 176 % count, lineHeight + 6);
                } else {
                    drawLightFrame(g, width * i, y - 3, width, lineHeight + 6);
                }
                if (i == activeTab) {
                    // The active tab is drawn outlined. Inactive labels use plain drawString under
                    // the clip that drawLightFrame left set to their frame.
                    drawOutlinedText(g, tabLabels[i], x, y,
                            Graphics.HCENTER | Graphics.TOP, 16740864, 16777215);
                } else {
                    g.setColor(0);
                    g.drawString(tabLabels[i], x, y,
                            Graphics.HCENTER | Graphics.TOP);
                }
            }
        }
    }

    public static void drawVerticalMenu(Graphics g, int activeItem, String[] items, int startX, int startY) {
        // Items are laid out left to right, three cells apart, one row above startY. They are
        // painted from the last to the first, so each frame covers the edge of the one to its
        // right.
        for (int i = items.length - 1; i >= 0; i--) {
            int x = startX + i * (cjkCharWidth * 3 + 0);
            int y = startY - lineHeight - 0;
            // The frame is three cells wide, and with an even cell width it is centred on the
            // item's x.
            drawLightFrame(g, x - cjkCharWidth / 2 * 3, y - 3, cjkCharWidth * 3, lineHeight + 6);
            if (i != activeItem) {
                g.setColor(0);
                g.drawString(items[i], x, y, Graphics.HCENTER | Graphics.TOP);
            } else {
                drawOutlinedText(g, items[i], x, y,
                        Graphics.HCENTER | Graphics.TOP, 16740864, 16777215);
            }
        }
    }

    /**
     * The lineHeight parameter sets the row step and hides the static field of the same name.
     */
    public static void drawMenuItems(Graphics g, int x, int y, String[] items,
            int lineHeight, int activeIndex, int anchor) {
        for (int i = 0; i < items.length; i++) {
            if (i == activeIndex) {
                drawOutlinedText(g, items[i], x, y + i * lineHeight,
                        anchor, 16740864, 16777215);
            } else {
                drawText(g, items[i], x, y + i * lineHeight, anchor, 0);
            }
        }
    }

    public static void drawSoftKeys(Graphics g, int gameState) {
        String leftKey = null;
        String rightKey = null;
        // State 2 uses the alternate left label, the listed states show only the right key, and
        // every other state shows both.
        switch (gameState) {
            case 2:
                leftKey = GameConfig.softKeyLeftAlt;
                rightKey = GameConfig.softKeyRight;
                break;
            case 1:
            case 4:
            case 7:
            case 21:
            case 31:
            case 51:
            case 61:
                rightKey = GameConfig.softKeyRight;
                break;
            default:
                leftKey = GameConfig.softKeyLeft;
                rightKey = GameConfig.softKeyRight;
                break;
        }
        if (leftKey != null) {
            drawOutlinedText(g, leftKey, 2, 206,
                    Graphics.LEFT | Graphics.BOTTOM, 273, 16579820);
        }
        if (rightKey != null) {
            drawOutlinedText(g, rightKey, 174, 206,
                    Graphics.RIGHT | Graphics.BOTTOM, 273, 16579820);
        }
    }

    public static void drawMenuItemsColored(Graphics g, int x, int y, String[] items,
            int lineHeight, int activeIndex, int anchor, int[] colors) {
        for (int i = 0; i < items.length; i++) {
            if (i == activeIndex) {
                // An active item whose colour is 14602351 gets that colour as its outline instead
                // of the usual one. colors must have at least items.length entries.
                if (colors[i] != 14602351) {
                    drawOutlinedText(g, items[i], x, y + i * lineHeight,
                            anchor, 16740864, 16777215);
                } else {
                    drawOutlinedText(g, items[i], x, y + i * lineHeight,
                            anchor, 14602351, 16777215);
                }
            } else {
                drawText(g, items[i], x, y + i * lineHeight, anchor, colors[i]);
            }
        }
    }

    public static boolean isValidIndex(int index) {
        // Accepts 1 to 47; 0 is excluded.
        return index > 0 && index < 48;
    }

    public static void drawNumberScore(Graphics g, int x, int y,
            int firstNum, int secondNum, int baseDigit, Sprite digitSprite) {
        int spaceDigit = 32;
        int nextX;
        // Each field has two digits; a value below 10 is drawn as 0 followed by the digit, so 7
        // shows as 07.
        if (firstNum < 10) {
            drawNumber(g, digitSprite, x, y, 0, baseDigit, false);
            // drawNumber right-aligns at its x, so the units digit ends one and a half widths of
            // frame 32 after the tens digit.
            nextX = x + digitSprite.getWidth(spaceDigit) * 3 / 2;
            drawNumber(g, digitSprite, nextX, y, firstNum, baseDigit, false);
        } else {
            int secondDigit = firstNum % 10;
            // For values of 100 or more, firstNum / 10 has several digits, all right-aligned to
            // end at x.
            drawNumber(g, digitSprite, x, y, firstNum / 10, baseDigit, false);
            nextX = x + digitSprite.getWidth(spaceDigit) * 3 / 2;
            drawNumber(g, digitSprite, nextX, y, secondDigit, baseDigit, false);
        }
        // The frame-42 separator is drawn at the units field's x, and the second field starts past
        // it plus the same one-and-a-half-width gap.
        digitSprite.paint(g, nextX, y, 42);
        nextX += digitSprite.getWidth(42) + digitSprite.getWidth(spaceDigit) * 3 / 2;
        if (secondNum < 10) {
            drawNumber(g, digitSprite, nextX, y, 0, baseDigit, false);
            drawNumber(g, digitSprite, nextX + digitSprite.getWidth(spaceDigit) * 3 / 2, y,
                    secondNum, baseDigit, false);
        } else {
            int secondDigit = secondNum % 10;
            drawNumber(g, digitSprite, nextX, y, secondNum / 10, baseDigit, false);
            drawNumber(g, digitSprite, nextX + digitSprite.getWidth(spaceDigit) * 3 / 2, y,
                    secondDigit, baseDigit, false);
        }
    }

    public static int getScreenHeight() {
        // Matches the 208-pixel height used in every clip.
        return 208;
    }

    /** The party banners of the option and info screens are shown. */
    public static boolean supportsSlots() {
        return true;
    }

    public static int getFirstStat() {
        // Returns element 0 of GameData's stats array.
        return GameData.getInstance().getStats()[0];
    }

    public static void drawNestedFrame(Graphics g, int x, int y, int maxW, int maxH, int[] colors) {
        // The clip is one pixel larger than maxW and maxH because drawRect covers width + 1 by
        // height + 1 pixels. The clip is left set.
        g.setClip(x, y, maxW + 1, maxH + 1);
        for (int i = 0; i < colors.length; i++) {
            g.setColor(colors[i]);
            // Each colour is inset one more pixel, so three colours draw three concentric
            // one-pixel rings.
            g.drawRect(x + i, y + i, maxW - i * 2, maxH - i * 2);
        }
    }

    public static void drawLightFrame(Graphics g, int x, int y, int w, int h) {
        // Both frame helpers leave the clip narrowed to the frame's rectangle for any drawing that
        // follows.
        fillClipped(g, x, y, w, h, 14474428);
        drawNestedFrame(g, x, y, w, h, lightFrameColors);
    }

    public static void drawDarkFrame(Graphics g, int x, int y, int w, int h) {
        fillClipped(g, x, y, w, h, 11001087);
        drawNestedFrame(g, x, y, w, h, darkFrameColors);
    }

    public static void drawLeftArrow(Graphics g, int x, int y) {
        g.setColor(0);
        // Draws an 8-pixel horizontal stem from x, with the arrowhead at its right end, x + 8.
        g.drawLine(x, y, x + 8, y);
        g.drawLine(x + 8, y, x + 8 - 3, y - 3);
        g.drawLine(x + 8, y, x + 8 - 3, y + 3);
    }

    public static void drawBracketMarks(Graphics g, int x, int gap, int y) {
        // On blink phases both marks move 2 pixels outward.
        int offset = blink(2) ? 2 : 0;
        g.setClip(0, 0, 176, 208);
        g.setClip(0, 0, 176, 208);
        g.setColor(0);
        // The mark at x - gap points left and the mark at x + gap points right, each with arms 3
        // pixels long.
        g.drawLine(x - gap - offset, y, x - gap + 3 - offset, y - 3);
        g.drawLine(x - gap - offset, y, x - gap + 3 - offset, y + 3);
        g.drawLine(x + gap + offset, y, x + gap - 3 + offset, y - 3);
        g.drawLine(x + gap + offset, y, x + gap - 3 + offset, y + 3);
    }

    static {
        titleColors = new int[] { 0, 16757760, 0, 15432192 };
        labelColors = new int[] { 0, 16757760, 0, 15432192 };
        warmColors = new int[] { 15432192, 16771725 };
        redColors = new int[] { 16747660, 16711680 };
        greenColors = new int[] { 10026921, 711168 };
        workBuffer = new int[6];
        inHighlight = false;
        highlightPositions = new Vector();
        // Same start as resetScroll.
        scrollY = lineHeight;
        scrollTick = 0;
        numberBase = 10;
        smallDigitSpacing = 4;
        signedDigitSpacing = 9;
        redBarColors = new int[] { 16734794, 13510945, 9314351 };
        blueBarColors = new int[] { 5406961, 2114999, 2114999 };
        greenBarColors = new int[] { 7139400, 2672159, 370178 };
        hudContext = EngineContext.load(111, 1);
        // One row plus 3 pixels of padding.
        rowHeight = lineHeight + 3;
        defaultNumberSprite = Sprite.loadSprite(110, 1);
        panelContext = EngineContext.load(100, 1);
        animFrame = 0;
        // Ring colours for drawLightFrame, listed from the outermost ring inward.
        lightFrameColors = new int[] { 12538884, 16360550, 16776076 };
        darkFrameColors = new int[] { 1254966, 5865904, 11001087 };
    }
}
