/*
 * Drives a six-icon ring menu. The constructor sizes a label grid once, and load() puts the cursor
 * back on icon 0. handleInput either moves the cursor with wrap-around or hands the cursor to the
 * owner's goToPage. On every frame, paint recomputes which icon frames are highlighted from the
 * cursor, then draws the ring and a blinking centre frame. Confirm and select are checked before
 * direction keys, and every branch clears the canvas key action so one press is handled once.
 */
package com.obvilio.other;

import com.obvilio.game.GameCanvas;
import com.obvilio.util.GameUiUtil;

import javax.microedition.lcdui.Graphics;

public class  MainMenu implements Screen {
    private ScreenSwitcher owner;
    private int pageCount;
    private int selection;
    private int slotCount;
    private int cursor;
    private static final String[] labels = { "人物状态", "队伍调整", "装备更换", "物品道具", "任务提示" };
    /**
     * Frame ids drawn for the icon under the cursor. iconIds holds the normal frame for the same
     * ring position. Both arrays have six entries, which matches slotCount.
     */
    private static final int[] selectedIconIds = { 0, 1, 2, 3, 13, 14 };
    private static final int[] iconIds = { 4, 5, 6, 7, 8, 9 };
    /**
     * Frame id per ring position, rebuilt by updateIcons before each paint.
     */
    private int[] iconSlots = new int[selectedIconIds.length];
    private int startX;
    private int cellWidth;
    private int columns;

    /**
     * If all labels stacked at lineHeight fit into three quarters of the height below the header,
     * each label gets an equal share of that width; otherwise each cell is lineHeight wide.
     * Example with headerHeight 40 and lineHeight 16: contentHeight is 280 and the available width
     * 210, so 80 fits, giving cellWidth 42, columns 5, startX (280-210)>>1 = 35 and pageCount 1.
     */
    private final void layoutGrid() {
        int totalLabelHeight = labels.length * GameUiUtil.lineHeight;
        int contentHeight = 320 - GameUiUtil.headerHeight();
        int availableWidth = contentHeight * 3 / 4;
        if (totalLabelHeight <= availableWidth) {
            layoutRow(availableWidth);
        } else {
            layoutColumns(availableWidth);
        }
        // Subtraction binds tighter than the shift, so this halves the leftover width to centre
        // the grid.
        startX = contentHeight - columns * cellWidth >> 1;
        // Rounds the page count up, so any partly filled last row still counts as a page.
        pageCount = labels.length / columns;
        if (labels.length % columns != 0) {
            ++pageCount;
        }
    }

    private final void layoutColumns(int sizeX) {
        cellWidth = GameUiUtil.lineHeight;
        columns = sizeX / cellWidth;
    }

    private final void layoutRow(int sizeX) {
        cellWidth = sizeX / labels.length;
        columns = labels.length;
    }

    private final void resetCursor() {
        cursor = 0;
        // The cursor wraps over all six icons, one more than there are labels.
        slotCount = iconIds.length;
    }

    private final int getCursor() {
        return cursor;
    }

    /**
     * A cursor outside 0..5 leaves every position on its normal frame.
     */
    public final void updateIcons(int cursor) {
        for (int i = 0; i < iconSlots.length; i++) {
            iconSlots[i] = i == cursor ? selectedIconIds[i] : iconIds[i];
        }
    }

    public final void paint(Graphics graphics, int x, int y) {
        int cx = 120;
        int cy = 160;
        int radius = 12;
        // All ring offsets scale with the height of frame 12, the centre piece.
        int size = GameUiUtil.frameSprite.getFrameHeight(radius);
        updateIcons(getCursor());
        int idx = 0;
        // With size 48, the top icon's bottom edge sits at y 128. The right pair start at x 142
        // with edges at y 152 and 168, and the left pair end at x 99.
        GameUiUtil.frameSprite.drawAligned(graphics, cx, cy - (size * 2 / 3), iconSlots[idx++], Graphics.BOTTOM | Graphics.HCENTER);
        GameUiUtil.frameSprite.drawAligned(graphics, cx + (size * 11 / 24), cy - (size / 6), iconSlots[idx++], Graphics.LEFT | Graphics.BOTTOM);
        GameUiUtil.frameSprite.drawAligned(graphics, cx + (size * 11 / 24), cy + (size / 6), iconSlots[idx++], Graphics.LEFT | Graphics.TOP);
        GameUiUtil.frameSprite.drawAligned(graphics, cx, cy + (size * 2 / 3), iconSlots[idx++], Graphics.TOP | Graphics.HCENTER);
        GameUiUtil.frameSprite.drawAligned(graphics, cx - (size * 21 / 48), cy + (size / 6), iconSlots[idx++], Graphics.RIGHT | Graphics.TOP);
        GameUiUtil.frameSprite.drawAligned(graphics, cx - (size * 21 / 48), cy - (size / 6), iconSlots[idx++], Graphics.RIGHT | Graphics.BOTTOM);
        GameUiUtil.frameSprite.drawAligned(graphics, cx, cy - (size / 2), radius, Graphics.HCENTER);
        // Alternates between frames 10 and 11 by blink phase. Each frame's own height centres it
        // vertically.
        int digitIndex = GameUiUtil.isBlinkPhase(7) ? 10 : 11;
        GameUiUtil.frameSprite.drawAligned(graphics, cx, cy - (GameUiUtil.frameSprite.getFrameHeight(digitIndex) / 2), digitIndex, Graphics.HCENTER);
    }

    public final void handleInput() {
        GameCanvas canvas = GameCanvas.getInstance();
        
        if (canvas.isAnyPressed()) {
            confirmSelection();
            canvas.clearKeyAction();
        } else if (canvas.isSelectPressed()) {
            closeMenu();
            canvas.clearKeyAction();
        } else {
            // Only reached when neither confirm nor select was pressed. Up and left step back,
            // right and down step forward, and any other key is just cleared.
            int key = canvas.getKeyAction();
            canvas.clearKeyAction();

            switch (key) {
                case UP: {
                    movePrev();
                    break;
                }
                case LEFT: {
                    movePrev();
                    break;
                }
                case RIGHT: {
                    moveNext();
                    break;
                }
                case DOWN: {
                    moveNext();
                    break;
                }
            }
        }
    }

    private final void closeMenu() {
        // Leaves the overlay, then starts music track 1 with -1 as the second argument.
        GameCanvas.getInstance().exitOverlay();
        GameUiUtil.playMusic(1, -1);
    }

    private final void moveNext() {
        // The pre-increment wraps 5 back to 0, and movePrev wraps 0 to 5. onResume is empty here,
        // so the new cursor shows up through paint alone.
        if (++cursor >= slotCount) {
            cursor = 0;
        }
        onResume();
    }

    private final void movePrev() {
        if (--cursor < 0) {
            cursor = slotCount - 1;
        }
        onResume();
    }

    private final void confirmSelection() {
        // The owner receives the raw cursor, 0 to 5.
        owner.goToPage(getCursor());
    }

    public final void load() {
        selection = 0;
        resetCursor();
    }

    public MainMenu(ScreenSwitcher owner) {
        this.owner = owner;
        // The layout is computed once here; load() only resets the cursor.
        layoutGrid();
    }

    public final void onResume() {
    }

    /**
     * Key action codes compared against GameCanvas.getKeyAction.
     */
    private static final int UP = 1;
    private static final int LEFT = 3;
    private static final int RIGHT = 5;
    private static final int DOWN = 7;
}
