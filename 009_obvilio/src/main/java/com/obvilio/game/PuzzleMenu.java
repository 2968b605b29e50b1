/*
 * Keeps the unlock state of the puzzle entries and draws a panel describing one of them. The first
 * instance loads /res/puzz.bin into static arrays shared by all instances and by the entities.
 * unlocked is the live set other classes read, pending the set a player can browse, and selected
 * walks pending with wrap-around. setPanel fixes the layout and starts a slide, slide moves it,
 * selectEntry wraps the chosen text, and drawPanel and drawSelected paint it.
 */
package com.obvilio.game;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import com.obvilio.engine.ResourcePool;
import com.obvilio.puzzle.LevelInfo;
import com.obvilio.puzzle.ResourcePack;
import com.obvilio.util.Gfx;

public final class PuzzleMenu {

    protected static boolean[] unlocked;
    private static boolean[] pending;
    private static boolean[] permanent;
    private static int[] linkedIndex;

    private String[] lines;

    private static ResourcePack puzzleData;
    private static Vector entries = new Vector(100);
    private LevelInfo current;
    private int currentIcon;
    private String currentTitle;
    private String currentText;

    public int selected;
    public int hoverIndex = -1;
    public boolean visible;
    public boolean fromRight;
    public boolean animating;

    public int panelX;
    public int panelY;
    public int panelWidth;
    public int panelHeight;

    private int innerX;
    private int innerY;
    private int textX;
    private int textY;
    private int lineX;
    private int lineY;
    private int lineHeight;
    private int slideBase;

    public int slideOffset;
    public int slideStep;

    public PuzzleMenu() throws IOException {
        // The static state is built once; later instances return here and reuse it, keeping their
        // own fields at defaults.
        if (unlocked != null) return;

        puzzleData = ResourcePack.load("/res/puzz.bin", 0);
        entries = puzzleData.getEntries();

        int count = entries.size();
        unlocked = new boolean[count];
        pending = new boolean[count];
        permanent = new boolean[count];
        linkedIndex = new int[count];

        for (int i = 0; i < count; i++) {
            unlocked[i] = false;
        }
        for (int i = 0; i < count; i++) {
            LevelInfo info = (LevelInfo) entries.elementAt(i);
            // permanent comes from looping and decides whether lock may relock an entry;
            // linkedIndex takes imageId only for entries with hasImage.
            permanent[i] = info.looping;
            if (info.hasImage) {
                linkedIndex[i] = info.imageId;
            } else {
                linkedIndex[i] = -1;
            }
        }
    }

    public final void saveUnlocks() {
        for (int i = 0; i < unlocked.length; i++) {
            pending[i] = unlocked[i];
        }
        // selected ends on the highest unlocked index, or stays as it was if none is unlocked.
        for (int i = 0; i < pending.length; i++) {
            if (pending[i]) {
                selected = i;
            }
        }
    }

    public final void setUnlocked(int[] indices) {
        for (int i = 0; i < pending.length; i++) {
            pending[i] = false;
        }
        for (int i = 0; i < indices.length; i++) {
            // Negative or too large indices are skipped and repeats do no harm. pending was
            // cleared first, so it holds exactly the listed entries.
            if (indices[i] < pending.length && indices[i] >= 0) {
                pending[indices[i]] = true;
            }
        }
        for (int i = 0; i < pending.length; i++) {
            if (pending[i]) {
                selected = i;
            }
        }
    }

    public final void setPanel(int x, int y, int w, int h, Font font) {
        panelX = x;
        panelY = y;
        panelWidth = w;
        panelHeight = h;
        // With x 10 and y 20, innerX is 13, innerY 30, textX 48 and textY 25. The first text line
        // sits at 25 plus the font height plus 2.
        innerX = panelX + 3;
        innerY = panelY + 10;
        textX = innerX + 35;
        textY = panelY + 5;
        lineX = textX;
        lineHeight = font.getHeight();
        lineY = textY + lineHeight + 2;
        animating = true;
        // slideOffset starts 176 px, the width of the clip drawPanel sets, to the right or left,
        // and slideStep gets the matching sign.
        if (fromRight) {
            slideOffset = 176;
            slideStep = 30;
        } else {
            slideOffset = -176;
            slideStep = -30;
        }
    }

    public final void selectEntry(Font font, int index) {
        current = (LevelInfo) entries.elementAt(index);
        currentIcon = current.type;
        currentTitle = current.title;
        currentText = current.description;
        lines = wrapText(currentText, font, 80);
    }

    /**
     * Breaks at characters, not words: the line grows one character at a time until it is wider
     * than maxW and is cut before that character. With 10 px characters and maxW 25, "abcdef"
     * gives "ab", "cd", "ef". An empty string gives one empty line and null gives null.
     */
    public final String[] wrapText(String str, Font font, int maxW) {
        if (str == null) return null;
        int len = str.length();
        int w = font.substringWidth(str, 0, len);
        int guessLines = w / maxW + 1;
        String[] buf = new String[guessLines];
        int idx = 0;
        int lineStart = 0;
        int pos = 0;
        int lineWidth = 0;
        while (pos <= len) {
            do {
                lineWidth = font.substringWidth(str, lineStart, pos - lineStart);
                pos++;
            } while (lineWidth <= maxW && pos <= len);
            if (lineWidth > maxW) {
                pos--;
            }
            // When the first guess of total width / maxW + 1 lines is too small, the array grows
            // one slot at a time.
            if (idx == buf.length) {
                String[] grown = new String[idx + 1];
                System.arraycopy(buf, 0, grown, 0, idx);
                buf = grown;
            }
            buf[idx] = str.substring(lineStart, pos - 1);
            lineStart = pos - 1;
            idx++;
        }
        if (idx < buf.length) {
            String[] trimmed = new String[idx];
            for (int i = 0; i < buf.length - 1; i++) {
                trimmed[i] = buf[i];
            }
            return trimmed;
        }
        return buf;
    }

    /**
     * Rebuilds the layout from panelX plus dx. slideOffset drops by dy until it is clamped at 0
     * from either side, which ends the animation.
     */
    public final void slide(Font font, int dx, int dy) {
        slideBase = panelX + dx;
        innerX = slideBase + 3;
        innerY = panelY + 10;
        textX = innerX + 35;
        textY = panelY + 5;
        lineX = textX;
        lineHeight = font.getHeight();
        lineY = textY + lineHeight;
        // With fromRight and dy 30, 176 runs 146, 116, 86, 56, 26, -4, so the sixth call clamps to
        // 0 and stops the animation.
        slideOffset -= dy;
        if (fromRight) {
            if (slideOffset < 0) {
                slideOffset = 0;
                animating = false;
            }
        } else if (slideOffset > 0) {
            slideOffset = 0;
            animating = false;
        }
    }

    public final void drawPanel(Graphics g) {
        // Resets the clip to the full 176 x 220 area before filling.
        g.setClip(0, 0, 176, 220);
        g.setColor(0x00001563);
        g.fillRect(panelX, panelY + 1, panelWidth + 2, panelHeight);
        drawBox(g, panelX + 1, panelY + 1,
                panelWidth, panelHeight, 0x00A0C8FF, 0x00304665);
    }

    public final void drawSelected(Graphics g) {
        drawText(g, lines);
        drawFrame(g, innerX - 1, innerY - 1, 32, 32, 0x00304665);
        drawFrame(g, innerX - 2, innerY - 2, 34, 34, 0x00A0C8FF);
        // Icons 39, 42 and 45 are drawn with only bit 31 set in the flags; the rest get 0.
        if (currentIcon == 39 || currentIcon == 42 || currentIcon == 45) {
            ResourcePool.getSprite(currentIcon).drawFrame(g, innerX, innerY, 0x80000000, 0, 0);
        } else {
            ResourcePool.getSprite(currentIcon).drawFrame(g, innerX, innerY, 0, 0, 0);
        }
    }

    /**
     * Draws only horizontal lines: above the box, fy-3 inner, fy-2 and fy-1 outer and fy inner,
     * mirrored below from fy+fh. The sides stay open.
     */
    public final void drawBox(Graphics g, int fx, int fy, int fw, int fh,
            int outerColor, int innerColor) {
        g.setColor(outerColor);
        g.drawLine(fx, fy - 1, fx + fw, fy - 1);
        g.drawLine(fx, fy - 2, fx + fw, fy - 2);
        g.drawLine(fx, fy + fh + 1, fx + fw, fy + fh + 1);
        g.drawLine(fx, fy + fh + 2, fx + fw, fy + fh + 2);

        g.setColor(innerColor);
        g.drawLine(fx, fy, fx + fw, fy);
        g.drawLine(fx, fy - 3, fx + fw, fy - 3);
        g.drawLine(fx, fy + fh, fx + fw, fy + fh);
        g.drawLine(fx, fy + fh + 3, fx + fw, fy + fh + 3);
    }

    /**
     * drawLine includes both end points, so the outline spans fw + 1 by fh + 1 pixels. The 32 x 32
     * calls frame a 33 px square around the icon.
     */
    public final void drawFrame(Graphics g, int fx, int fy, int fw, int fh, int color) {
        g.setColor(color);
        g.drawLine(fx, fy, fx, fy + fh);
        g.drawLine(fx, fy, fx + fw, fy);
        g.drawLine(fx + fw, fy, fx + fw, fy + fh);
        g.drawLine(fx, fy + fh, fx + fw, fy + fh);
    }

    public final void drawText(Graphics g, String[] textLines) {
        Gfx.drawBorderedString(g, currentTitle, textX, textY, 0x00C9009C, 0x00FFD8F6, 20);
        for (int i = 0; i < textLines.length; i++) {
            Gfx.drawBorderedString(g, textLines[i], lineX, lineY + i * lineHeight,
                    0x000022BB, 0x007CFEFF, 20);
        }
    }

    public final void prevEntry() {
        // Wraps at both ends and stops only on a pending entry, so at least one pending entry must
        // exist or the loop never ends.
        do {
            selected--;
            if (selected < 0) selected = pending.length - 1;
        } while (!pending[selected]);
    }

    public final void nextEntry() {
        do {
            selected++;
            if (selected >= pending.length) selected = 0;
        } while (!pending[selected]);
    }

    /**
     * An entry stays locked while its linked entry is unlocked. A link of -1 is ignored. With
     * linkedIndex[5] = 7 and entry 7 unlocked, unlock(5) has no effect.
     */
    public final void unlock(int index) {
        if (unlocked == null) return;
        if (!unlocked[index]) {
            unlocked[index] = true;
            if (linkedIndex[index] >= 0 && unlocked[linkedIndex[index]]) {
                unlocked[index] = false;
            }
        }
    }

    public final void lock(int index) {
        if (unlocked == null) return;
        // Only entries with permanent set are relocked. For others lock does nothing, as it does
        // before the first instance exists.
        if (unlocked[index] && permanent[index]) {
            unlocked[index] = false;
        }
    }
}
