package com.obvilio.game;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// ================================================================
// Puzzle Menu entry - holds title, body text, sprite frame
// ================================================================
public final class PuzzleMenu {

    // ---- Static data ----
    protected static boolean[] unlocked;
    /**
     * unlocked is the live state. savedUnlocked is the copy the menu browses and the cursor moves
     * over. All four arrays have one slot per entry in entries.
     */
    private static boolean[] savedUnlocked;
    private static boolean[] removable;
    private static int[] parentIndex;
    private static Vector entries = new Vector(100);  // puzzle entries
    private static com.obvilio.puzzle.PuzzleFile puzzleData;

    // ---- Instance state ----
    private com.obvilio.puzzle.PuzzleEntry currentEntry;
    private int imageId;
    private String title;
    private String body;
    public int cursor;  // current menu cursor position
    public int selectedIndex = -1;   // selected puzzle entry
    public boolean flagged;
    public boolean active;

    // ---- Layout / animation ----
    public boolean visible;
    public int originX, originY;  // window origin
    public int panelWidth, panelHeight;
    private int titleX, titleY;  // image position
    private int bodyX;                // body text X base
    private int titleTop;             // title row
    private int bodyLeft;             // body text X
    private int bodyTop;              // first body text row
    private int lineHeight; // pixel height of one text line
    private int slideX;           // current X of slide panel
    private String[] lines;       // wrapped body text
    public int slideOffset; // remaining slide offset
    public int slideStep; // slide step delta

    // ================================================================
    // Constructor
    // ================================================================
    // ----------------------------------------------------------------
    // Constructor - loads puzz.bin
    // ----------------------------------------------------------------
    public PuzzleMenu() throws IOException {
        // The tables are static and loaded once. A non-null unlocked marks them as loaded, so
        // later instances skip reading the file and keep the current unlock state.
        if (unlocked != null) {
            // Already loaded - reuse existing tables
            return;
        }

        puzzleData = com.obvilio.puzzle.PuzzleFile.load("/res/puzz.bin", 0);
        // Replaces the initial empty Vector with the loaded entries.
        entries = puzzleData.getEntries();

        // Allocate parallel arrays
        final int count = entries.size();
        unlocked = new boolean[count];
        savedUnlocked = new boolean[count];
        removable = new boolean[count];
        parentIndex = new int[count];

        // Clear unlock flags
        for (int i = 0; i < count; i++) {
            unlocked[i] = false;
        }

        // Populate removable flags and parent indices
        for (int i = 0; i < count; i++) {
            com.obvilio.puzzle.PuzzleEntry e = (com.obvilio.puzzle.PuzzleEntry) entries.elementAt(i);
            removable[i] = e.removable;
            if (e.hasParent) {
                parentIndex[i] = e.parentIndex;
            } else {
                // -1 marks an entry with no parent.
                parentIndex[i] = -1;
            }
        }
    }  // End constructor

    // ================================================================
    // Unlock management
    // ================================================================

    public final void copyUnlocked() {
        for (int i = 0; i < unlocked.length; i++) {
            savedUnlocked[i] = unlocked[i];
        }
        // The cursor ends on the highest unlocked index. With none unlocked it keeps its old
        // value.
        for (int i = 0; i < savedUnlocked.length; i++) {
            if (savedUnlocked[i]) {
                cursor = i;
            }
        }
    }  // End copyUnlocked()

    // ----------------------------------------------------------------
    // reset: a level starts with no entry picked and the cursor on the first
    // ----------------------------------------------------------------
    public final void reset() {
        cursor = 0;
        selectedIndex = -1;
        flagged = false;
    }

    // ----------------------------------------------------------------
    // applyUnlocked: mark entries at specified indices as unlocked
    // ----------------------------------------------------------------
    public final void applyUnlocked(int[] levelIndices) {
        // Clear all unlock flags
        for (int i = 0; i < savedUnlocked.length; i++) {
            savedUnlocked[i] = false;
        }
        // Mark specific entries
        for (int i = 0; i < levelIndices.length; i++) {
            // Indices outside the table are ignored.
            if (levelIndices[i] < savedUnlocked.length && levelIndices[i] >= 0) {
                savedUnlocked[levelIndices[i]] = true;
            }
        }
        // Set cursor to the last unlocked entry
        for (int i = 0; i < savedUnlocked.length; i++) {
            if (savedUnlocked[i]) cursor = i;
        }
    }  // End applyUnlocked()

    // ================================================================
    // Layout setup
    // ================================================================

    // ----------------------------------------------------------------
    // setBounds: configure the visual layout from display dimensions
    // ----------------------------------------------------------------
    public final void setBounds(
            int x, int y, int w, int h, Font font) {
        this.originX = x;
        this.originY = y;
        this.panelWidth = w;
        this.panelHeight = h;
        // The image sits 13 px right of and 25 px below the origin. bodyX is 42 px right of the
        // image, which is 42 px wide, and body text starts 10 px further. For example, origin (10,
        // 20) gives image (23, 45), bodyLeft 75 and titleTop 25.
        this.titleX = this.originX + 0xd;
        this.titleY = this.originY + 0x19;
        this.bodyX = this.titleX + 42;
        this.titleTop = this.originY + 5;
        this.bodyLeft = this.bodyX + 10;
        this.lineHeight = font.getHeight();
        this.bodyTop = this.titleTop + this.lineHeight;
        this.visible = true;
        if (this.active) {
            // An active panel starts at 208 px with slideStep 30. An inactive one starts at -208
            // with slideStep -30.
            this.slideOffset = 0xd0;
            this.slideStep = 30;
        } else {
            this.slideOffset = -208;
            this.slideStep = -30;
        }
    }  // End setBounds()

    // ----------------------------------------------------------------
    // loadEntry: load a puzzle entry by index
    // ----------------------------------------------------------------
    public final void loadEntry(Font font, int index) {
        this.currentEntry = (com.obvilio.puzzle.PuzzleEntry) PuzzleMenu.entries.elementAt(index);
        this.imageId = this.currentEntry.imageId;
        this.title = this.currentEntry.title;
        this.body = this.currentEntry.description;
        // Body text is wrapped to 140 px.
        this.lines = wrapText(this.body, font, 140);
    }  // End loadEntry()

    // ----------------------------------------------------------------
    // wrapText: wrap text to fit pixel width
    // Returns String[] of wrapped lines
    // ----------------------------------------------------------------
    public final String[] wrapText(
            String text, Font font, int maxWidth) {
        if (text == null) return null;
        final int textLen = text.length();
        int totalWidth = font.substringWidth(text, 0, textLen);
        // The slot count is estimated from the total width: 300 px of text at 140 px gives 3
        // slots.
        String[] lines = new String[totalWidth / maxWidth + 1];

        int linesFit = 0;
        int start = 0;
        int pos = 0;

        // Lines are split on pixel width only, not at spaces, so a word may be cut.
        while (pos <= textLen) {
            int lineWidth;
            do {
                lineWidth = font.substringWidth(text, start, pos - start);
                pos++;
            } while (lineWidth <= maxWidth && pos <= textLen);
            if (lineWidth > maxWidth) {
                pos--;
            }

            // Store wrapped line
            if (linesFit == lines.length) {
                String[] grown = new String[linesFit + 1];
                System.arraycopy(lines, 0, grown, 0, linesFit);
                lines = grown;
            }
            lines[linesFit++] = text.substring(start, pos - 1);
            start = pos - 1;
        }

        // Trim to actual number of lines
        if (linesFit < lines.length) {
            String[] trimmed = new String[linesFit];
            for (int i = 0; i < lines.length - 1; i++) {
                trimmed[i] = lines[i];
            }
            return trimmed;
        }
        return lines;
    }  // End wrapText()

    // ================================================================
    // Slide animation
    // ================================================================

    // ----------------------------------------------------------------
    // slide: update slide position
    // ----------------------------------------------------------------
    public final void slide(Font font, int slideoffset, int stepdelta) {
        // Compute slide X
            this.slideX = this.originX + slideoffset;

        // Recompute sub-panel positions
        this.titleX = this.slideX + 13;
        // Positions are recomputed from slideX on each call, so they follow the panel as it moves.
        // titleY and titleTop stay fixed to originY.
        this.titleY = this.originY + 25;
        this.bodyX = this.titleX + 42;
        this.titleTop = this.originY + 5;
        this.bodyLeft = this.bodyX + 10;
        this.lineHeight = font.getHeight();
        this.bodyTop = this.titleTop + this.lineHeight;

        // Update slide offset
        this.slideOffset -= stepdelta;

        // Clamp and stop
        if (this.active) {
            // Active: 208 stepping by 30 goes 178, 148, …, 28, -2. That is clamped to 0 on the
            // seventh call, which also ends the slide by clearing visible.
            if (this.slideOffset < 0) {
                this.slideOffset = 0;
                this.visible = false;
            }
        } else {
            // Inactive: stops once the offset passes zero.
            if (this.slideOffset > 0) {
                this.slideOffset = 0;
                this.visible = false;
            }
        }
    }  // End slide()

    // ================================================================
    // Rendering
    // ================================================================

    // ----------------------------------------------------------------
    // render: fill the panel and draw its border
    // ----------------------------------------------------------------
    public final void render(Graphics g) {
        // The clip is set to the full 208x208 screen before the fill.
        g.setClip(0, 0, 0xd0, 0xd0);
        g.setColor(0x001563);
        g.fillRect(this.originX, this.originY + 1, this.panelWidth + 2, this.panelHeight);

        // Draw double border
        drawDoubleBorder(g, this.originX + 1, this.originY + 1,
                this.panelWidth, this.panelHeight,
                0xA0C8FF, 0x304665);
    }  // End render()

    // ----------------------------------------------------------------
    // renderPanel: draw text, image border and entry image
    // ----------------------------------------------------------------
    public final void renderPanel(Graphics g) {
        drawText(g, this.lines);

        // Two borders around the 42x42 image
        drawBorder(g, this.titleX - 1, this.titleY - 1, 42, 42, 0x304665);
        drawBorder(g, this.titleX - 2, this.titleY - 2, 44, 44, 0xA0C8FF);

        // Draw entry image
        com.obvilio.engine.SpriteAnimation asset = com.obvilio.engine.SpriteAnimation.get(this.imageId);
        asset.drawFrame(g, this.titleX, this.titleY, 0, 0, 0);
    }  // End renderPanel()

    // ----------------------------------------------------------------
    // drawDoubleBorder: draw horizontal line pairs above and below the
    // area, alternating two colors
    // ----------------------------------------------------------------
    public final void drawDoubleBorder(Graphics g, int x1, int y1,
            int x2, int y2, int color1, int color2) {
        // Lines in color1
        g.setColor(color1);
        // x2 and y2 are width and height, not end points. Four rows above the panel (y1-3 to y1)
        // and four below (y1+y2 to y1+y2+3) alternate colours, with color2 on the outermost and
        // innermost rows.
        g.drawLine(x1, y1 - 1, x2 + x1, y1 - 1);
        g.drawLine(x1, y1 - 2, x1 + x2, y1 - 2);
        g.drawLine(x1, y2 + y1 + 1, x1 + x2, y1 + (y2 + 1));
        g.drawLine(x1, y2 + y1 + 2, x1 + x2, y1 + (y2 + 2));

        // Lines in color2
        g.setColor(color2);
        g.drawLine(x1, y1, x1 + x2, y1);
        g.drawLine(x1, y1 - 3, x1 + x2, y1 - 3);
        g.drawLine(x1, y2 + y1, x1 + x2, y1 + y2);
        g.drawLine(x1, y2 + y1 + 3, x1 + x2, y1 + (y2 + 3));
    }  // End drawDoubleBorder()

    public final void drawBorder(Graphics g, int x, int y,
            int w, int h, int color) {
        g.setColor(color);
        g.drawLine(x, y, x, y + h);
        g.drawLine(x, y, x + w, y);
        g.drawLine(x + w, y, x + w, y + h);
        g.drawLine(x, y + h, x + w, y + h);
    }  // End drawBorder()

    // ----------------------------------------------------------------
    // drawText: render text
    // ----------------------------------------------------------------
    public final void drawText(Graphics g, String[] lines) {
        // Draw header title (centered)
        com.obvilio.util.Draw.drawOutlinedString(g, this.title, this.slideX + this.panelWidth / 2, this.titleTop, 0xC9009C, 0xFFD8F6, 17);

        // Draw body text lines
        for (int i = 0; i < lines.length; i++) {
            com.obvilio.util.Draw.drawOutlinedString(g, lines[i], this.bodyLeft, this.bodyTop + i * this.lineHeight, 0x22BB, 0x7CFEFF, 20);
        }
    }  // End drawText()

    // ----------------------------------------------------------------
    // prevEntry: cycle to previous unlocked entry
    // ----------------------------------------------------------------
    public final void prevEntry() {
        // At least one savedUnlocked entry must be true, or this loop never ends.
        do {
            cursor--;
            if (cursor < 0) {
                cursor = savedUnlocked.length - 1;  // Wrap around
            }
        } while (!savedUnlocked[cursor]);  // Skip locked entries
    }  // End prevEntry()

    // ----------------------------------------------------------------
    // nextEntry: cycle to next unlocked entry
    // ----------------------------------------------------------------
    public final void nextEntry() {
        // Same precondition as prevEntry.
        do {
            cursor++;
            if (cursor >= savedUnlocked.length) {
                cursor = 0;  // Wrap around
            }
        } while (!savedUnlocked[cursor]);  // Skip locked entries
    }  // End nextEntry()

    // ================================================================
    // Unlock/lock methods
    // ================================================================

    // ----------------------------------------------------------------
    // unlock: unlock an entry unless its parent entry is already unlocked
    // ----------------------------------------------------------------
    public final void unlock(int index) {
        if (PuzzleMenu.unlocked == null) {
            return;
        }
        // Only a locked entry changes. It is set, then set back if its parent is already unlocked.
        // Only a parentIndex of 0 or above is consulted, and -1 means no parent.
        if (!PuzzleMenu.unlocked[index]) {
            PuzzleMenu.unlocked[index] = true;
            if (parentIndex[index] >= 0
                    && PuzzleMenu.unlocked[PuzzleMenu.parentIndex[index]]) {
                PuzzleMenu.unlocked[index] = false;
            }
        }
    }  // End unlock()

    // ----------------------------------------------------------------
    // lock: lock a puzzle entry if it's removable
    // ----------------------------------------------------------------
    public final void lock(int index) {
        if (PuzzleMenu.unlocked == null) {
            return;
        }
        // Only entries marked removable can be locked again. An entry that is already locked is
        // left as it is.
        if (PuzzleMenu.unlocked[index] && removable[index]) {
            PuzzleMenu.unlocked[index] = false;
        }
    }  // End lock()

}
