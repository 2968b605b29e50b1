package com.obvilio.game;
import javax.microedition.lcdui.Graphics;

import com.obvilio.engine.Animation;
import com.obvilio.engine.FontInfo;
import com.obvilio.engine.SpriteSheet;
import com.obvilio.util.ScreenEffects;

public final class SkillComboScreen {
    private GameDataTables itemData;
    private GameMain gameContext;
    public int state = 0;
    private boolean actionPending;
    /**
     * Column COL_COUNT holds the count and COL_ITEM the item id. The 30 rows match the 0 to 29
     * cursor range used in confirmBuy.
     */
    public static int[][] slotTable = new int[30][10];
    private static int COL_COUNT = 0;
    private static int COL_ITEM = 1;
    private String itemDescription;
    private String description;
    StringBuffer textBuffer = new StringBuffer();
    public SpriteSheet fontBase;
    public SpriteSheet digitSprites;
    public SpriteSheet buttonSprite;
    private int cellWidth;
    private int cellHeight;
    private int columnsPerPage;
    private int gridColumns;
    private int cursorPos;
    private int actionCount = 0;
    public int posX;
    public int posY;
    public int panelHeight = 25;
    public int pageSize = 6;
    public int stepSize = 1;
    public int maxLevel = 10;
    /**
     * Each row is one type from typeToSlot, and column 1 counts stacked items. findFullStack looks
     * for a count of exactly 4.
     */
    private int[][] fireCloudOffsets = { { 0, 0 }, { 1, 0 }, { 2, 0 } };
    private boolean isFireCloudActive;
    private int comboLevel;
    private int comboPoints;
    private int comboCount = 0;
    private int remainingUses;
    private int listX;
    private int listY;
    private int listWidth;
    private int boxX2;
    private int boxY2;
    private int boxWidth3;
    private int bagUsed;
    private int cursorFrame = 1;
    private int previewIndex;
    /**
     * Row 0 holds an item with id 106 to 108 and row 1 an item with id 109 to 111, in slotTable's
     * column layout.
     */
    public int[][] attrTable = new int[2][10];
    private static final String[] menuLabels = {"\u67e5\u770b", "\u8bbe\u7f6e", "\u4e22\u5f03", "\u53d6\u6d88"};
    private int idleTimer;
    /**
     * Row 0 is indexed by item - 106 (items 106 to 108), row 1 by item - 109 (items 109 to 111).
     * An item outside its row's range indexes past the array and throws.
     */
    private int[][] cooldowns = { { 0, 0, 0 }, { 0, 0, 0 } };
    private int attachPage;
    private static final String[] enchantActions = {"\u67e5\u770b", "\u9644\u9b54", "\u53d6\u6d88"};
    private int actionTimer;
    public int activeSlot;
    private int[] attachItems;
    private int attachIndex;
    int scrollOffset = 0;
    int scrollLimit;
    int textAreaWidth = 150;
    public int boxWidth = 150;
    // centred on the 240x320 screen
    int boxX = 240 - boxWidth >> 1;
    /**
     * Subtraction binds tighter than >>, so this is (320 - boxHeight) / 2. Likewise boxX is (240 -
     * 150) / 2 = 45.
     */
    int boxY = 320 - boxHeight >> 1;
    int firstLine = 0;
    int lineCount = 0;
    int textLeft;
    int textTop;
    int textRight;
    int textBottom;
    int lineSpacing;
    int pageIndex = 0;
    int pageCount = 0;
    int linesPerPage = 9;
    int visibleLines;
    int frameCounter = 0;
    int tickCount = 0;
    public int gemLimit = 2;
    public int[] selectedItems = { 0 };
    private int equipSlot;
    private int editSlot = -1;
    private int blinkTimer = 0;
    private int blinkPhase;
    public int[][] slotGrid = new int[11][10];
    public int activeIndex;
    public int comboBonus = 0;
    public Animation animData;
    public int dirty = 0;
    private boolean isActionEnabled;
    private boolean customMode;
    private int actionResult;
    private boolean isEventActive;
    public boolean busy;
    public int lastResult;
    public int[][] savedGrid = new int[11][10];
    private int actionIndex2;
    private boolean busy2;

    private void drawPanel(Graphics graphics, int x, int y,
            int width, int height, boolean showIcon) {
        // Resets the clip to the full 240x320 screen, because drawSelectBox leaves a small clip
        // behind.
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(1976620);
        graphics.fillRect(x, y, width, height);
        if (showIcon) {
            // Panels wider than frame 24 get it twice at fixed offsets; narrower ones get it once
            // at the left edge.
            if (width > gameContext.pauseImages.getOffsetX(24)) {
                gameContext.pauseImages.draw(graphics, x + 30, y + 7, 24);
                gameContext.pauseImages.draw(graphics, x + 100, y + 28, 24);
            } else {
                gameContext.pauseImages.draw(graphics, x, y + 9, 24);
            }
        }
        drawCell(graphics, x, y, width, height);
    }

    // border lines plus the four corner pieces (mirrored through the flag bits)
    private void drawCell(Graphics graphics, int x, int y,
            int width, int height) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(9298427);
        // Side lines stop offsetY(10) short of each end, and top and bottom lines stop offsetX(10)
        // short, so the corner frames drawn last are not overdrawn. Each edge is two pixels: the
        // outer line in this colour, then a black line one pixel inside.
        graphics.drawLine(x,
                y + gameContext.pauseImages.getOffsetY(10),
                x,
                y + height - gameContext.pauseImages.getOffsetY(10));
        graphics.drawLine(x + width - 1,
                y + gameContext.pauseImages.getOffsetY(10),
                x + width - 1,
                y + height - gameContext.pauseImages.getOffsetY(10));
        graphics.drawLine(x + gameContext.pauseImages.getOffsetX(10), y,
                x + width - gameContext.pauseImages.getOffsetX(10), y);
        graphics.drawLine(x + gameContext.pauseImages.getOffsetX(10), y + height - 1,
                x + width - gameContext.pauseImages.getOffsetX(10), y + height - 1);
        graphics.setColor(0);
        graphics.drawLine(x + 1,
                y + gameContext.pauseImages.getOffsetY(10),
                x + 1,
                y + height - gameContext.pauseImages.getOffsetY(10));
        graphics.drawLine(x + width - 2,
                y + gameContext.pauseImages.getOffsetY(10),
                x + width - 2,
                y + height - gameContext.pauseImages.getOffsetY(10));
        graphics.drawLine(x + gameContext.pauseImages.getOffsetX(10), y + 1,
                x + width - gameContext.pauseImages.getOffsetX(10), y + 1);
        graphics.drawLine(x + gameContext.pauseImages.getOffsetX(10), y + height - 2,
                x + width - gameContext.pauseImages.getOffsetX(10), y + height - 2);
        gameContext.pauseImages.draw(graphics, x, y, 10);
        gameContext.pauseImages.draw(graphics, x + width, y, -2147483638);
        gameContext.pauseImages.draw(graphics, x, y + height, 1073741834);
        gameContext.pauseImages.draw(graphics, x + width, y + height, -1073741814);
    }

    private void incrementStack(int type) {
        int slot;
        slot = this.typeToSlot(type);
        if (slot != -1)
            fireCloudOffsets[slot][1]++;
    }

    private void decrementStack(int type) {
        int slot;
        slot = typeToSlot(type);
        if (slot != -1)
            fireCloudOffsets[slot][1]--;
    }

    /**
     * Returns the first row whose count equals 4. A count that has gone past 4 is not reported.
     */
    private int findFullStack() {
        for (int i = 0; i < fireCloudOffsets.length; i++)
            if (fireCloudOffsets[i][1] == 4)
                return i;
        return -1;
    }

    /**
     * Kinds repeat in steps of 6: 3, 9, 15 and 21 map to row 0; 4, 10, 16 and 22 to row 1; 5, 11,
     * 17 and 23 to row 2. Kind 16 gives row 1. Every other kind gives -1, and the stack counters
     * then ignore it.
     */
    private int typeToSlot(int type) {
        switch (itemData.getRawKind(type)) {
            case -1:
                return -1;
            case 3:
            case 9:
            case 15:
            case 21:
                return 0;
            case 4:
            case 10:
            case 16:
            case 22:
                return 1;
            case 5:
            case 11:
            case 17:
            case 23:
                return 2;
            default:
                return -1;
        }
    }

    private void enterSelect(boolean active) {
        isFireCloudActive = active;
        cursorFrame = 1;
        resetScroll();
    }

    public final void drawScreen(Graphics graphics) {
        switch (state) {
            case 0:
                listX = 120 - gameContext.pauseImages.getOffsetX(11) + 2;
                listY = 254;
                listWidth = 140;
                comboLevel = -1;
                comboPoints = -1;
                editSlot = -1;
                equipSlot = 0;
                comboCount = 0;
                blinkPhase = -1;
                boxX2 = 118;
                boxWidth3 = 107;
                boxY2 = 13;
                bagUsed = 132;
                enterSelect(true);
                setCustomMode(false);
                resetScroll();
                // No break follows: after setup the same call drops into case 1, so the screen is
                // drawn and a key is read on the very first frame.
                state++;
            case 1:
                if (isEventActive) {
                    drawMessage(graphics, false);
                    int keyCode;
                    keyCode = gameContext
                            .getEngine().getKeyState();
                    // Only keys 16 and 131072 dismiss the message; the early return keeps that
                    // same key from also reaching the list handlers.
                    if (keyCode == 16 || keyCode == 131072) {
                        hideMessage();
                        gameContext.engine.clearKey();
                        return;
                    }
                } else {
                    drawItemBar(graphics);
                    drawFrame(graphics);
                    if (busy2) {
                        if (getSlotStatus(actionIndex2, 0) == 6)
                            checkCurrentStep();
                        if (getSlotStatus(actionIndex2, 0) == 7)
                            checkCurrentStep();
                    }
                    // The handlers below are tried in a fixed priority and each returns once it
                    // runs, so only one of them consumes the key in any frame.
                    if (actionPending) {
                        closeMenu();
                        return;
                    }
                    if (isActionEnabled) {
                        handleMenuKey();
                        return;
                    }
                    if (isFireCloudActive) {
                        if (comboPoints != -1) {
                            handleSelectInput();
                            return;
                        }
                        handleEquipKey();
                        return;
                    }
                    if (!customMode) {
                        handleBrowseKey();
                        return;
                    }
                    // In custom mode actionResult picks the handler: 0 edits the slot row, 2 and 3
                    // the pool. Any other value ignores the key, but it is still cleared below.
                    int keyCode = gameContext.getEngine().getKeyState();
                    switch (actionResult) {
                        case 0:
                            handleSlotKey(keyCode);
                            break;
                        case 2:
                        case 3:
                            handlePoolKey();
                            break;
                    }
                    gameContext.getEngine().clearKey();
                }
                break;
        }
    }

    private void drawItemBar(Graphics graphics) {
        int unused1 = 0, unused2 = 0, width;
        gameContext.drawPanelBox(graphics, 0, 0, 240, 295);
        // 40 is the same weight cap that tryAddItem enforces. With 28 used, 12 is shown.
        remainingUses = 40 - usedWeight();
        width = ScreenEffects
                .measureNumber(digitSprites, remainingUses, 10, 1);

        digitSprites.draw(graphics, 69, 205, 44);
        ScreenEffects.drawNumber(graphics, digitSprites, 75 + width +
                digitSprites.getOffsetX(44) + 0, 207, remainingUses,
                false, 10);
        drawSlots2(graphics);
        drawItemList2(graphics);
        drawSlotList(graphics);
        drawEquipSlots(graphics);
        drawPanel(graphics, boxX2, boxY2, boxWidth3, bagUsed, false);
        drawInfoPanel(graphics, boxX2 + 3, boxY2 + 3,
                boxWidth3 - 6, bagUsed - 6);
        drawMenu(graphics);
    }

    private boolean clearSlot(int index) {
        if (index == -1)
            return false;
        slotGrid[editSlot][index] = -1;
        previewIndex -= itemData.getSkillMp(slotGrid[editSlot][index]);
        itemDescription = null;
        // Closes the gap left at index by pulling each later entry one place left, so filled
        // entries stay contiguous from column 0. With gemLimit 3 and index 0, columns [-1, a, b]
        // become [a, b, -1].
        for (int pos = index; pos < gemLimit - 1; pos++)
            if (slotGrid[editSlot][pos] == -1 && pos != gemLimit - 1) {
                slotGrid[editSlot][pos] = slotGrid[editSlot][pos + 1];
                slotGrid[editSlot][pos + 1] = -1;
            }
        return true;
    }

    /**
     * Returns 0 when the item is placed. It returns 10 if the column is occupied or the new total
     * would exceed 40. A total of exactly 40 is accepted: 35 used plus a cost of 5 fits.
     */
    private int tryAddItem(int item, int index) {
        if (slotGrid[editSlot][index] == -1
                && usedWeight() + itemData
                        .getSkillMp(item) <= 40) {
            slotGrid[editSlot][index] = item;
            return 0;
        }
        return 10;
    }

    /**
     * Key 8 starts editing slot 0, but only when checkCurrentStep or isFirstStep allows it.
     * Otherwise the step's text is shown.
     */
    private void handleEquipKey() {
        int keyCode;
        switch (keyCode = gameContext.engine.getKeyState()) {
            case 8:
                if (!checkCurrentStep() && !isFirstStep()) {
                    showMessage(0, tutorialTexts[getStepTextId()], 200);
                    break;
                }
                enterSelect(false);
                editSlot = 0;
                equipSlot = 0;
                blinkPhase = 0;
                break;
            case 16:
                if (checkCurrentStep()) {
                    comboPoints = 0;
                    comboCount = 0;
                    resetScroll();
                    break;
                }
                showMessage(0, tutorialTexts[getStepTextId()], 200);
                break;
            case 131072:
                if (checkCurrentStep())
                    refreshList();
                else
                    showMessage(0, tutorialTexts[getStepTextId()], 200);
                break;
        }
        gameContext.engine.clearKey();
    }

    private void handleSelectInput() {
        int keyCode;
        switch (keyCode = gameContext.engine.getKeyState()) {
            case 1:
                if (comboPoints - 1 >= 0) {
                    comboPoints--;
                    resetScroll();
                    // Dragging the window start back keeps the cursor visible.
                    if (comboPoints < comboCount)
                        comboCount = comboPoints;
                }
                break;
            case 2:
                // Moves right while in range, and only while the window's last entry is filled or
                // the cursor is still inside the 8-wide window.
                if (comboPoints + 1 < GameMain.inventoryCounts.length
                        && (GameMain.inventoryCounts[comboCount + 7] != -1
                                || comboPoints < comboCount + 7)) {
                    comboPoints++;
                    if (comboPoints <= GameMain.inventoryCounts.length)
                        resetScroll();
                    // If stepping past the window lands on an empty entry, the move is undone.
                    // Otherwise the window start follows, keeping the cursor on the 8th cell.
                    if (comboPoints > comboCount + 7)
                        if (GameMain.inventoryCounts[comboPoints] == -1) {
                            comboPoints--;
                            break;
                        } else
                            comboCount = comboPoints - 7;
                }
                break;
            case 131072:
                if (isFireCloudActive) {
                    comboPoints = -1;
                    resetScroll();
                }
                break;
        }
        gameContext.engine.clearKey();
    }

    private void drawSlots2(Graphics graphics) {
        int x;
        int unused = 0;
        x = 120 - gameContext.pauseImages.getOffsetX(11);
        gameContext.pauseImages.draw(graphics, x, 227, 11);
        gameContext.pauseImages.draw(graphics,
                x + gameContext.pauseImages.getOffsetX(11) - 1, 227, 12);
        // Columns at or past gemLimit get the extra overlay drawn over the cell.
        for (int index = 0; index < 8; index++) {
            if (editSlot != -1 && slotGrid[editSlot][index] != -1)
                fontBase.draw(graphics, 120 -
                        gameContext.pauseImages.getOffsetX(11) + index *
                        17 + 2,
                        228, itemData.getSkillCost(slotGrid[editSlot][index]));
            if (index >= gemLimit)
                drawHeader(graphics, 120 -
                        gameContext.pauseImages.getOffsetX(11) + index *
                        17 + 2,
                        1, 229);
            if (customMode && comboLevel == index)
                drawSelectBox(graphics, 120 -
                        gameContext.pauseImages.getOffsetX(11) + index *
                        17 + 1,
                        227, 17, 17, 16711373);
        }
    }

    private void drawSelectBox(Graphics graphics, int x, int y,
            int width, int height, int color) {
        // drawRect covers width + 1 by height + 1 pixels, so the clip is one pixel larger in each
        // direction. The narrowed clip is left in place, which is why other draw methods reset it
        // to the full screen first.
        graphics.setClip(x, y, width + 1, height + 1);
        graphics.setColor(color);
        graphics.drawRect(x, y, width, height);
    }

    private void drawItemList2(Graphics graphics) {
        drawPanel(graphics, 17, 13, 96, 28, false);
        buttonSprite.drawPart(graphics, 65 -
                buttonSprite.getOffsetX(10) / 2,
                27 -
                        buttonSprite.getOffsetY(10) /
                        2,
                10, cursorFrame, 0);
        // Twelve-frame cycle: ticks 0 to 5 draw the arrows at one spacing, ticks 6 to 11 draw them
        // a few pixels further apart, and the timer then restarts.
        if (blinkPhase == -1) {
            blinkTimer++;
            if (blinkTimer < 6) {
                gameContext.pauseImages.draw(graphics, 22, 22, 4142);
                gameContext.pauseImages.draw(graphics,
                        37 + buttonSprite.getOffsetX(10), 22, 12334);
            } else {
                if (blinkTimer >= 12)
                    blinkTimer = 0;
                gameContext.pauseImages.draw(graphics, 20, 22, 4142);
                gameContext.pauseImages.draw(graphics,
                        40 + buttonSprite.getOffsetX(10), 22, 12334);
            }
        }
        if (!customMode && comboPoints == -1)
            return;
        int x = 120 - gameContext.pauseImages.getOffsetX(11), unused = 0;
        gameContext.pauseImages.draw(graphics, x, 252, 11);
        gameContext.pauseImages.draw(graphics,
                x + gameContext.pauseImages.getOffsetX(11) - 1, 252, 12);
        // Shows at most 8 entries, starting at comboCount, 17 px apart.
        for (int pos = comboCount; pos < GameMain.inventoryCounts.length
                && pos - comboCount < 8; pos++) {
            if (GameMain.inventoryCounts[pos] != -1) {
                fontBase.draw(graphics, listX +
                        (pos - comboCount) *
                        17, listY,
                        itemData.getSkillCost(GameMain
                                .inventoryCounts[pos]));
                if (customMode && (canAfford(pos) || actionResult == 0 ||
                        actionResult == 1))
                    drawHeader(graphics, listX +
                            (pos - comboCount) *
                            17, 1, listY);
            }
            if (comboPoints == pos && (!customMode || isEditing()))
                drawSelectBox(graphics, listX +
                        (pos - comboCount) *
                        17 - 1,
                        listY - 1, 17, 17, 16711373);
        }
        // The left arrow appears when entries before comboCount are hidden. The right arrow
        // appears when more entries lie past the window.
        if (comboCount > 0)
            gameContext.pauseImages.draw(graphics, 120 -
                    gameContext.pauseImages.getOffsetX(11) - 8, listY +
                    7 -
                    gameContext.pauseImages.getOffsetY(32) /
                    2, 32);
        if (comboCount < GameMain.inventoryCounts.length - 8
                && GameMain.inventoryCounts[comboCount] != -1)
            gameContext.pauseImages.draw(graphics, 120 -
                    gameContext.pauseImages.getOffsetX(11) +
                    listWidth + 8, listY +
                    7 -
                    gameContext.pauseImages.getOffsetY(32) /
                    2, -2147483616);
    }

    /**
     * Returns true when the candidate does not fit. The slot at comboLevel is freed before the
     * candidate cost is taken: remaining 3, freed 2, candidate 6 gives 3 + 2 - 6 = -1, so true.
     * Needs editSlot and comboLevel to be valid indexes.
     */
    private boolean canAfford(int index) {
        int total;
        total = remainingUses +
                itemData
                        .getSkillMp(slotGrid[editSlot][comboLevel]);
        if (total -
                itemData
                        .getSkillMp(GameMain.inventoryCounts[index]) < 0)
            return true;
        return false;
    }

    /**
     * Only the first 8 columns count, matching the 8 drawn cells. With no slot being edited the
     * weight is 0.
     */
    private int usedWeight() {
        if (editSlot == -1)
            return 0;
        int sum = 0;
        for (int index = 0; index < 8; index++)
            if (slotGrid[editSlot][index] != -1)
                sum +=
                        itemData.getSkillMp(slotGrid[editSlot][index]);
        return sum;
    }

    private int getSlotItem(int index) {
        if (attrTable[index][COL_COUNT] > 0)
            return attrTable[index][COL_ITEM];
        return -1;
    }

    /**
     * Recounts from the inventory only for rows 0 and 1, and only when the stored item is one of
     * 106 to 111.
     */
    private void refreshSlot(int index) {
        if (index == 0 || index == 1) {
            int item = attrTable[index][COL_ITEM];
            if (getRequiredAmount(item) != -1)
                attrTable[index][COL_COUNT] = countItem(item);
        }
    }

    private void drawCaption(Graphics graphics, int x, int y, int slot) {
        // Refreshes first so the number drawn below is the current count.
        refreshSlot(slot);
        int icon = itemData.getEquipLevel(getSlotItem(slot));
        gameContext.pauseImages.draw(
                graphics,
                x,
                y,
                15);
        if (icon != -1) {
            fontBase.draw(graphics, x + 3, y + 3, icon);
            ScreenEffects
                    .drawNumber(graphics, digitSprites, x +
                            cellWidth + 3, y +
                            cellHeight - 3, attrTable[slot][COL_COUNT],
                            false, 20);
        }
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * The cost value picks the target row: 106 to 108 fill row 0, 109 to 111 fill row 1. Columns 1
     * to 9 are copied, and the count is then recounted rather than copied. Other values change
     * nothing. id indexes slotTable, so it must be 0 to 29.
     */
    public final void applyItem(int id) {
        int column;
        column = getColumnCost(id);
        switch (column) {
            case 106:
            case 107:
            case 108:

                System.arraycopy(slotTable[id], 1, attrTable[0], 1, 9);
                attrTable[0][COL_COUNT] = countItem(attrTable[0][COL_ITEM]);
                break;
            case 109:
            case 110:
            case 111:

                System.arraycopy(slotTable[id], 1, attrTable[1], 1, 9);
                attrTable[1][COL_COUNT] = countItem(attrTable[1][COL_ITEM]);
                break;
        }
    }

    private void handleMenuInput() {
        int keyCode;
        switch (keyCode = gameContext.engine.getKeyState()) {
            case 4:
                // Wraps around: going back from 0 lands on the last label, index 3.
                idleTimer = idleTimer - 1 < 0 ? menuLabels.length - 1 : idleTimer - 1;
                break;
            case 8:
                idleTimer = idleTimer + 1 > menuLabels.length - 1 ? 0 : idleTimer + 1;
                break;
            case 16:
            case 65536:
                switch (idleTimer) {
                    case 0:
                        openPanel(1, false, 0);
                        break;
                    case 1:
                        applyItem(cursorPos);
                        setOpen(true);
                        break;
                    case 2:

                        openPanel(9, false, 3);
                        break;
                    case 3:
                        setOpen(true);
                        break;
                }
                break;
            case 131072:
                setOpen(true);
                break;
        }
        gameContext.engine.clearKey();
    }

    private void drawMenuLabels(Graphics graphics, int x, int y) {
        graphics.setClip(0, 0, 240, 320);
        for (int index = 0; index < menuLabels.length; index++) {
            if (index != idleTimer)
                graphics.setColor(4058508);
            else
                graphics.setColor(16702057);
            // Anchor 17 is Graphics.TOP | Graphics.HCENTER, so x is each label's centre. Rows are
            // fontHeight + 3 apart.
            graphics
                    .drawString(
                            menuLabels[index],
                            x,
                            y +
                                    index *
                                    (FontInfo.fontHeight + 3),
                            17);
        }
    }

    public final int getMaxLevel(int index) {
        return attrTable[index][COL_COUNT];
    }

    public final int getOwnedItem(int index) {
        if (attrTable[index][COL_COUNT] > 0)
            return attrTable[index][COL_ITEM];
        return -1;
    }

    public final int getRequiredAmount(int item) {
        switch (item) {
            case 106:
            case 107:
            case 108:
                return 0;
            case 109:
            case 110:
            case 111:
                return 1;
        }
        return -1;
    }

    /**
     * Takes one from this row's count and from the first slotTable row with a positive count
     * holding the same item. Only one row is decremented. Neither count is clamped at 0.
     */
    public final void consumeItem(int index) {
        attrTable[index][COL_COUNT]--;
        for (int i = 0; i < slotTable.length; i++) {
            if (slotTable[i][COL_COUNT] <= 0
                    || slotTable[i][COL_ITEM] != attrTable[index][COL_ITEM])
                continue;
            slotTable[i][COL_COUNT]--;
            break;
        }
    }

    public final int getItemPrice(int index) {
        int item;
        item = attrTable[index][COL_ITEM];
        switch (item) {
            case 106:
                return 100;
            case 107:
                return 200;
            case 108:
                return 400;
            case 109:
                return 50;
            case 110:
                return 100;
            case 111:
                return 200;
        }
        return 200;
    }

    /**
     * Items 106 and 109 get 20 ticks; every other item gets 100.
     */
    public final int getCooldown(int item) {
        switch (item) {
            case 106:
                return 20;
            case 109:
                return 20;
        }
        return 100;
    }

    /**
     * The column comes from the stored item id, so attrTable row 0 must hold 106 to 108 and row 1
     * must hold 109 to 111. Any other index is ignored.
     */
    public final void startCooldown(int index) {
        switch (index) {
            case 0:
                cooldowns[0][attrTable[0][COL_ITEM] - 106] = getCooldown(attrTable[0][COL_ITEM]);
                break;
            case 1:
                cooldowns[1][attrTable[1][COL_ITEM] - 109] = getCooldown(attrTable[1][COL_ITEM]);
                break;
        }
    }

    /**
     * Counts each timer down by one per call and stops at 0. isReady then reports true.
     */
    public final void tickCooldowns() {
        for (int i = 0; i < 3; i++) {
            if (cooldowns[0][i] > 0)
                cooldowns[0][i]--;
            if (cooldowns[1][i] > 0)
                cooldowns[1][i]--;
        }
    }

    public final boolean isReady(int index) {
        switch (index) {
            case 0:
                if (cooldowns[0][attrTable[0][COL_ITEM] - 106] == 0)
                    return true;
                break;
            case 1:
                if (cooldowns[1][attrTable[1][COL_ITEM] - 109] == 0)
                    return true;
                break;
        }
        return false;
    }

    /**
     * item must be 106 to 108. getSlotAttribute below needs 109 to 111.
     */
    public final int getMagicCooldown(int item) {
        return cooldowns[0][item - 106];
    }

    public final int getSlotAttribute(int item) {
        return cooldowns[1][item - 109];
    }

    /**
     * Resetting state makes the next draw call rerun its setup step.
     */
    public final void openMenu(int slot) {
        state = 0;
        activeSlot = slot;
    }

    public final void drawScreen2(Graphics graphics) {
        switch (state) {
            case 0:
                actionCount = 0;
                attachPage = 0;
                actionTimer = 0;
                // No break follows: the reset falls straight into case 1, so the first frame
                // already draws and reads input.
                state++;

            case 1:
                drawWindow(graphics, 45, 72, 150, 180, 0);
                // Integer division: with columnsPerPage 5, this is 120 - 2 * 16 - 20 = 68.
                drawGrid(graphics, 120 - columnsPerPage / 2 *
                        16 - 20,
                        120, columnsPerPage, gridColumns, 18, 18, attachPage);
                drawFrame(graphics);
                if (!actionPending)
                    confirmBuy();
                else
                    closeMenu();
                break;
        }
    }

    private void confirmBuy() {
        int keyCode;
        keyCode = gameContext.engine.getKeyState();
        switch (keyCode) {
            case 1:
                attachPage = attachPage - 1 < 0 ? attachPage : attachPage - 1;
                break;
            case 2:
                // Steps that would leave 0 to 29 are dropped, which keeps attachPage a valid
                // slotTable row.
                attachPage = attachPage + 1 > 29 ? attachPage : attachPage + 1;
                break;
            case 4:
                if (attachPage > columnsPerPage - 1)
                    attachPage = attachPage - columnsPerPage < 0 ? 0 : attachPage -
                            columnsPerPage;
                break;
            case 8:
                attachPage = attachPage + columnsPerPage > 29 ? attachPage : attachPage +
                        columnsPerPage;
                break;
            case 16:
            case 65536:
                // Only rows holding at least one item open the panel.
                if (slotTable[attachPage][COL_COUNT] > 0)
                    openPanel(4, false, 0);
                break;
            case 131072:
                gameContext.player.activeDialog = null;
                GameWorld.state = 0;
                refreshList();
                break;
        }
        // Set once the cursor passes the first columnsPerPage * gridColumns cells. With 5 columns
        // and 4 rows, cells 20 to 29 give 1.
        if (attachPage >= columnsPerPage * gridColumns)
            actionCount = 1;
        else
            actionCount = 0;
        gameContext.engine.clearKey();
    }

    private void handleEnchantMenu() {
        int keyCode;
        keyCode = gameContext.engine.getKeyState();
        switch (keyCode) {
            case 4:
                actionTimer = actionTimer - 1 < 0 ? enchantActions.length - 1 : actionTimer - 1;
                break;
            case 8:
                actionTimer = actionTimer + 1 > enchantActions.length - 1 ? 0 : actionTimer + 1;
                break;
            case 16:
            case 65536:
                switch (actionTimer) {
                    case 0:
                        openPanel(1, false, 0);
                        break;
                    case 1:
                        setOpen(false);
                        attachItems = itemData.getSlotsForEquip(slotTable[attachPage][COL_ITEM]);
                        if (attachItems != null) {
                            // -1 means no entry is flagged as available. handleOptionsNav then
                            // ignores left and right, but confirm still opens panel 6.
                            attachIndex = -1;
                            // preselect the first entry flagged as available
                            for (int index = 0; index < attachItems.length; index++)
                                if ((attachItems[index] & 0xf0000) == 65536) {
                                    attachIndex = index;
                                    break;
                                }

                            openPanel(5, false, 0);
                        } else {
                            openPanel(9, false, 13);
                        }
                        break;
                    case 2:
                        setOpen(false);
                        break;
                }
                break;
            case 131072:
                setOpen(false);
                break;
        }
        gameContext.engine.clearKey();
    }

    private void drawItemOptions(Graphics graphics, int x, int y) {
        graphics.setClip(0, 0, 240, 320);
        for (int index = 0; index < attachItems.length; index++) {
            int entry;
            // Flagged entries keep their code in the low 16 bits. Other entries are passed whole,
            // and only their colour differs.
            if (((entry = attachItems[index]) & 0xf0000) == 65536) {
                int code = entry & 0xFFFF;
                graphics.setColor(index == attachIndex ? 16702057 : 4058508);
                graphics.drawString(itemData.getCharmName(code), x, y +
                        index * (FontInfo.fontHeight + 3), 17);
            } else {
                graphics.setColor(index == attachIndex ? 16702057 : 4735040);
                graphics.drawString(itemData.getCharmName(attachItems[index]), x, y +
                        index * (FontInfo.fontHeight + 3), 17);
            }
        }

    }

    private void handleOptionsNav() {
        int keyCode;
        keyCode = gameContext.engine.getKeyState();
        switch (keyCode) {
            case 4:
                if (attachIndex != -1)
                    attachIndex = attachIndex - 1 < 0 ? attachItems.length - 1 : attachIndex - 1;
                break;
            case 8:
                if (attachIndex != -1)
                    attachIndex = attachIndex + 1 >= attachItems.length ? 0 : attachIndex + 1;
                break;
            case 16:
            case 65536:
                openPanel(6, false, 0);
                break;
            case 131072:
                setOpen(false);
                break;
        }
        gameContext.engine.clearKey();
    }

    /**
     * Parts are joined by '&', with none after the final range. grade sets how many cost lines are
     * added; 0 adds none. An item of -1 clears the text.
     */
    public final void buildDescription(int item) {
        if (item == -1) {
            description = null;
            return;
        }
        int grade = itemData.getCharmGrade(item);
        StringBuffer buffer;
        buffer = new StringBuffer();
        buffer.append("\u6548\u679c\uff1a").append("&");
        buffer.append(itemData.getCharmDescText(item)).append("&");
        buffer.append("\u6761\u4ef6\uff1a").append("&");
        for (int index = 0; index < grade; index++)
            buffer.append(itemData.getCharmCostText(item, index)).append("&");
        buffer.append("\u9700\u91d1\u94b1\uff1a").append(itemData.getCharmRange(item));
        description = buffer.toString();
    }
}
