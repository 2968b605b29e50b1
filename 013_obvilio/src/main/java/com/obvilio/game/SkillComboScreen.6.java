package com.obvilio.game;

import com.obvilio.engine.GameCanvas;
import com.obvilio.engine.TileSet;
import com.obvilio.util.ScreenEffects;
import javax.microedition.lcdui.Graphics;

public final class SkillComboScreen {
    private GameDataTables dataTables;
    private GameMain game;
    private int textWidth;
    public int mainState = 0;
    private boolean dialogOpen;
    private int confirmScroll;
    private int confirmLineLimit;
    public static int textColor = 2752496;
    public static int[][] slots = new int[30][10];
    // 物品栏各列的索引
    private static int colCount = 0;
    private static int colItem = 1;
    private static int colBonusA = 2;
    private static int colBonusB = 3;
    private static int colBonusC = 4;
    private static int colBonusD = 5;
    private static int colEnchant = 8;
    private String detailText;
    private String[] detailLines;
    private String shortageText;
    private String[] confirmLines;
    StringBuffer textBuffer = new StringBuffer();
    public TileSet iconTiles;
    public TileSet numberTiles;
    public TileSet panelTiles;
    private int cellWidth;
    private int cellHeight;
    private int gridState;
    private int gridColumns;
    private int gridRows;
    private int listOffset;
    private int page = 0;
    private int detailHeight;
    private int detailWidth;
    private int detailX;
    private int detailTop;
    public int scrollY;
    private int scrollStart;
    public int scrollDelay;
    private int scrollSpeed;
    private int selectedSlot;
    public int markedIndex;
    private int[] recipes;
    private int recipeIndex;
    private int[] missing;
    private int replaceFlag;
    int subPage = 0; // 0=选项卡, 1=购买, 2=出售
    int tabIndex;
    private static final String[] TAB_LABELS = {"\u8d2d\u4e70", "\u51fa\u552e"};
    int tabWidth = 150;
    int tabHeight = 150;
    private int cursor;
    private int lastCursor = -1;
    public int[][] goods = new int[15][10];
    public int panelWidth = 150;
    public int panelHeight = 235;
    private int rowHeight = 22;
    /**
     * These initialisers depend on the fields declared above them, so the declaration order must
     * stay. For example, (240-150)>>1 gives panelX 45, and (320-235)>>1 gives panelY 42.
     */
    int panelX = 240 - panelWidth >> 1;
    int panelY = 320 - panelHeight >> 1;
    int gridTop = panelY + SkillComboScreen.headerOffset + 15;
    private static int rowGap = 2;
    private int mode; // 0=购买道具, 其余为升级招式
    int buyState = 0;
    int confirmShown = 0;
    String confirmText = null;
    String confirmPrompt = null;
    int confirmInit;
    int sellState;
    int animTick = 0;
    int pendingCount;
    int quantity = 0;
    int dragSpeed = 9;
    int savedIndex;
    int savedOffset;
    int frameCounter = 0;
    public int confirmHeight;
    public int confirmWidth;
    public int confirmX;
    public int confirmY;
    int auxState;
    public int displayValue;

    public final void buildAcquirePathText(int recipe, int[] shortages) {
        if (recipe == -1) {
            shortageText = null;
            return;
        }
        StringBuffer buffer = new StringBuffer("\u6750\u6599\u4e0d\u8db3\uff01&");
        // shortageText is written only when some entry is non-zero. If nothing is short, the
        // earlier value stays.
        for (int index = 0; index < shortages.length; index++) {
            if (shortages[index] != 0) {
                // Each material entry packs an item id and a count as id*100+count. For example,
                // 1203 means three of item 12.
                int itemId = dataTables.getMaterial(recipe, index) / 100;
                buffer.append(dataTables.getEquipDesc(itemId)).append("  ").append("@4\u7f3a\u5c11|").append(shortages[index]).append("\u4e2a&");
                // The buffer keeps growing, so after the loop the text holds a line for every
                // short material.
                shortageText = buffer.toString();
            }
        }
    }

    private void drawEnchantPanel(Graphics graphics, int x, int y, int width, int height, int style) {
        drawPanelBase(graphics, x, y, width, height);
        if (!dialogOpen) {
            game.pauseImages.draw(graphics, x + 3, y + height - game.pauseImages.getOffsetY(27) - 3, 27);
            game.pauseImages.draw(graphics, x + width - game.pauseImages.getOffsetX(26) - 2, y + height - game.pauseImages.getOffsetY(26) - 3, 26);
        }
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(textColor);
        graphics.drawString("\u9644\u9b54\u88c5\u5907", 120, y + 15, 17);
        drawGoldCentered(graphics, x + width / 2, y + height - 50);
    }

    private void drawGoldCentered(Graphics graphics, int x, int y) {
        numberTiles.draw(graphics, x - numberTiles.getOffsetX(35) / 2, y, 35);
        int width = ScreenEffects.measureNumber(numberTiles, game.gold, 10, 1);
        ScreenEffects.drawNumber(graphics, numberTiles, x + width / 2 + 2, y + numberTiles.getOffsetY(35) + 5, game.gold, false, 10);
    }

    private void drawGold(Graphics graphics, int x, int y) {
        if (mode == 0) {
            numberTiles.draw(graphics, x - numberTiles.getOffsetX(35), y, 35);
            ScreenEffects.drawNumber(graphics, numberTiles, x + 40, y + 1, game.gold, false, 10);
            return;
        }
        numberTiles.draw(graphics, x, y, 35);
        ScreenEffects.drawNumber(graphics, numberTiles, x + numberTiles.getOffsetX(41) + 40, y + 1, game.gold, false, 10);
    }

    /**
     * Returns how many of each recipe material are still lacking, in recipe order, with 0 for
     * materials already held. For example, entry 1203 with one item 12 owned gives 2.
     */
    public final int[] getItemFlagArray(int recipe) {
        int count = dataTables.getMaterialCount(recipe);
        int[] result = new int[count];
        for (int index = 0; index < count; index++) {
            int material = dataTables.getMaterial(recipe, index);
            int itemId = material / 100;
            int needed = material - itemId * 100;
            int owned = getOwnedCount(itemId);
            if (needed > owned) {
                result[index] = needed - owned;
            } else {
                result[index] = 0;
            }
        }
        return result;
    }

    private void setItemFlagArray() {
        int recipe;
        // The high nibble group 0xf0000 must equal 0x10000 for an enchant recipe, and the low 16
        // bits are the recipe id. For example, 0x10005 gives recipe 5. Any other value shows
        // message 33.
        if (((recipe = recipes[recipeIndex]) & 0xf0000) == 65536) {
            int recipeId = recipe & 0xffff;
            missing = getItemFlagArray(recipeId);
            int lacking = 0;
            for (int index = 0; index < missing.length; index++) {
                if (missing[index] != 0) {
                    lacking = 1;
                    break;
                }
            }
            // The checks run in a fixed order: missing materials, then gold, then an existing
            // enchantment. Nothing is spent until all three pass.
            if (lacking == 0) {
                if (game.gold < dataTables.getEnchantCost(recipeId)) {
                    showDialog(9, false, 16);
                } else if (slots[selectedSlot][colEnchant] != -1 && replaceFlag == 0) {
                    showDialog(9, false, 14);
                } else {
                    isMaterialEnough(selectedSlot, recipeId);
                    // Gold is paid before the materials are consumed. Both happen in the same
                    // step, so a failed check earlier leaves the inventory untouched.
                    game.gold -= dataTables.getEnchantCost(recipeId);
                    for (int index = 0; index < missing.length; index++) {
                        int material = dataTables.getMaterial(recipeId, index);
                        int itemId = material / 100;
                        spendItem(itemId, material - itemId * 100);
                    }
                    showDialog(9, false, 15);
                    // replaceFlag only covers one enchant, so it is cleared once the enchant is
                    // applied.
                    replaceFlag = 0;
                }
            } else {
                showDialog(7, false, 0);
            }
        } else {
            showDialog(9, false, 33);
        }
        // These are cleared on every path, so the next confirm and shortage text are rebuilt from
        // scratch.
        confirmLines = null;
        shortageText = null;
    }

    /**
     * Unlike spendItem, this empties every stack of the item regardless of its size.
     */
    public final void removeSlotItem(int itemId) {
        dataTables.consumeItem(itemId, -1);
        for (int index = 0; index < slots.length; index++) {
            if (slots[index][colItem] == itemId && slots[index][colCount] > 0) {
                slots[index][colCount] = 0;
            }
        }
    }

    /**
     * The data tables are updated first, then the amount is taken from slot stacks in slot order.
     * For example, 5 taken from stacks of 3 and 4 leaves 0 and 2.
     */
    public final void spendItem(int itemId, int amount) {
        int remaining = amount;
        dataTables.consumeItem(itemId, amount);
        for (int index = 0; index < slots.length; index++) {
            if (slots[index][colItem] == itemId && slots[index][colCount] > 0) {
                // This stack covers the rest, so the loop stops here. A request larger than all
                // stacks combined empties them and then ends quietly.
                if (slots[index][colCount] >= remaining) {
                    slots[index][colCount] -= remaining;
                    if (slots[index][colCount] < 0) {
                        slots[index][colCount] = 0;
                        return;
                    }
                    return;
                }
                remaining -= slots[index][colCount];
                slots[index][colCount] = 0;
                if (remaining == 0) {
                    return;
                }
            }
        }
    }

    public final void drawMainPage(Graphics graphics) {
        // State 0 only initialises and returns, so the first frame after opening draws nothing.
        switch (mainState) {
            case 0:
                tabIndex = 0;
                if (mode == 0) {
                    // In buy mode the screen starts at the buy/sell tab dialog rather than the
                    // grid.
                    showDialog(10, false, 0);
                    subPage = 0;
                }
                buyState = 0;
                mainState++;
                return;
            case 1:
                if (mode == 0) {
                    if (subPage != 0) {
                        if (subPage == 1) {
                            drawItemPage(graphics);
                        } else {
                            switch (sellState) {
                                case 0:
                                    page = 0;
                                    cursor = 0;
                                    resetPage();
                                    sellState++;
                                    break;
                                case 1:
                                    {
                                        int x = panelX;
                                        int y = panelY;
                                        drawLargePanel(graphics, x, y, panelWidth, panelHeight);
                                        graphics.setClip(0, 0, 240, 320);
                                        graphics.setColor(textColor);
                                        graphics.drawString("\u51fa\u552e\u9053\u5177", 120, y + 15, 17);
                                        // The grid is centred on x=120 by shifting left 16 pixels
                                        // per half the column count.
                                        drawSellGrid(graphics, 120 - gridColumns / 2 * 16 - 22, 90, gridColumns, gridRows, 18, 18, cursor);
                                        drawGoldCentered(graphics, 120, panelY + panelHeight - 24);
                                        drawItemList(graphics);
                                        if (confirmShown == 0 && !dialogOpen) {
                                            handleSellKeys();
                                        }
                                        break;
                                    }
                                default:
                                    break;
                            }
                        }
                    }
                } else {
                    drawItemPage(graphics);
                }
                // An open dialog is closed through closeMenu each frame before the frame border is
                // drawn.
                if (dialogOpen) {
                    closeMenu();
                }
                drawFrame(graphics);
                break;
            default:
                break;
        }
    }

    private void drawTabs(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        drawPanelBase(graphics, panelX, panelY, tabWidth, tabHeight);
        graphics.setClip(0, 0, 240, 320);
        for (int index = 0; index < TAB_LABELS.length; index++) {
            if (index != tabIndex) {
                graphics.setColor(4058508);
            } else {
                graphics.setColor(16702057);
            }
            // Anchor 17 is HCENTER|TOP. Tab 0 sits one text line above the panel middle and tab 1
            // sits at the middle.
            graphics.drawString(TAB_LABELS[index], panelX + (tabWidth >> 1), panelY + (tabHeight >> 1) + (index - 1) * (GameCanvas.fontHeight + 3), 17);
        }
        game.pauseImages.draw(graphics, panelX + 3, panelY + tabHeight - game.pauseImages.getOffsetY(27) - 3, 27);
        game.pauseImages.draw(graphics, panelX + tabWidth - game.pauseImages.getOffsetX(26) - 2, panelY + tabHeight - game.pauseImages.getOffsetY(26) - 3, 26);
    }

    private void handlePageKeys() {
        switch (game.engine.getKeyState()) {
            // With only two tabs, both direction keys just toggle between them.
            case 4:
                if (tabIndex == 0) {
                    tabIndex = 1;
                    break;
                }
                tabIndex = 0;
                break;
            case 8:
                if (tabIndex == 0) {
                    tabIndex = 1;
                    break;
                }
                tabIndex = 0;
                break;
            case 16:
            case 65536:
                setOpen(false);
                // subPage becomes tabIndex+1, so the first tab opens buying and the second opens
                // selling.
                if (tabIndex == 0) {
                    subPage = 1;
                    break;
                }
                subPage = 2;
                break;
            case 131072:
                resetAfterExit();
                break;
            default:
                break;
        }
        game.engine.clearKey();
    }

    public final void setChoicesWithMode(int[] choices, int mode) {
        this.mode = mode;
        // Only the first min(choices.length, 15) rows are overwritten. Rows beyond that keep their
        // earlier contents.
        for (int i = 0; i < choices.length && i < goods.length; i++) {
            goods[i][1] = choices[i];
            goods[i][colCount] = 1;
        }
        if (mode == 0) {
            for (int i = 0; i < goods.length; i++) {
                // Bonus columns are filled only in buy mode and only for item ids above 0.
                if (goods[i][1] > 0) {
                    goods[i][colBonusA] = dataTables.getEquipBonusA(goods[i][1]);
                    goods[i][colBonusB] = dataTables.getEquipBonusB(goods[i][1]);
                    goods[i][colBonusC] = dataTables.getEquipBonusC(goods[i][1]);
                    goods[i][colBonusD] = dataTables.getEquipBonusD(goods[i][1]);
                }
            }
        }
    }

    private void resetPage() {
        page = 0;
        // lastCursor -1 forces the detail text to be rebuilt on the next draw.
        lastCursor = -1;
        detailHeight = 80;
        detailWidth = 120;
        detailX = (240 - detailWidth >> 1) + 3;
        // The detail box starts 82 pixels below gridTop, which is three rows of 22 plus a gap of 2
        // each, plus 10. resetScrollY uses the same position.
        detailTop = gridTop + (rowGap + rowHeight) * 3 + 10;
        scrollY = gridTop + (rowGap + rowHeight) * 3 + 10;
        scrollStart = 0;
        scrollDelay = 0;
        scrollSpeed = 2;
        detailLines = null;
        listOffset = 0;
        gridState = 0;
    }

    public final void drawItemPage(Graphics graphics) {
        switch (buyState) {
            case 0:
                page = 0;
                cursor = 0;
                dragSpeed = 9;
                resetPage();
                // There is no break here, so the initialising frame also draws the page.
                buyState++;
            case 1:
                drawPageContents(graphics);
                if (!dialogOpen) {
                    handleCursorKeys();
                }
                break;
            default:
                break;
        }
    }

    private void drawPageContents(Graphics graphics) {
        drawTitlePanel(graphics, panelX, panelY, panelWidth, panelHeight, 0);
        drawGrid(graphics, 120 - gridColumns / 2 * 16 - 22, 90, gridColumns, gridRows, 18, 18, cursor);
        drawScrollList(graphics);
        if (mode == 0) {
            drawGold(graphics, 112, panelY + panelHeight - 30);
            return;
        }
        drawGold(graphics, panelX + 20, panelY + panelHeight - 37);
        int x = panelX + 20;
        int y = panelY + panelHeight - 23;
        numberTiles.draw(graphics, x, y, 41);
        ScreenEffects.drawNumber(graphics, numberTiles, x + numberTiles.getOffsetX(41) + 40, y + 1, GameMain.skillPoints, false, 10);
    }

    private void drawTitlePanel(Graphics graphics, int x, int y, int width, int height, int style) {
        drawLargePanel(graphics, x, y, width, height);
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(textColor);
        if (mode == 0) {
            graphics.drawString("\u8d2d\u4e70\u9053\u5177", 120, y + 15, 17);
            return;
        }
        graphics.drawString("\u5347\u7ea7\u62db\u5f0f", 120, y + 15, 17);
    }

    private void resetScrollY() {
        scrollY = gridTop + (rowGap + rowHeight) * 3 + 10;
        scrollDelay = 0;
    }

    private void handleCursorKeys() {
        // While lastCursor is -1, it is left at -1 so that drawScrollList still sees the cursor as
        // changed.
        if (lastCursor != -1) {
            lastCursor = cursor;
        }
        switch (game.engine.getKeyState()) {
            case 1:
                cursor = cursor - 1 < 0 ? cursor : cursor - 1;
                if (cursor != lastCursor) {
                    resetScrollY();
                }
                break;
            case 2:
                // The cursor is clamped to 0..14, which matches the 15 rows of goods.
                cursor = cursor + 1 > 14 ? cursor : cursor + 1;
                if (cursor != lastCursor) {
                    resetScrollY();
                }
                break;
            case 4:
                if (cursor > gridColumns - 1) {
                    cursor = cursor - gridColumns < 0 ? -1 : cursor - gridColumns;
                    resetScrollY();
                }
                if (cursor == -1) {
                    lastCursor = -1;
                }
                break;
            case 8:
                cursor = cursor + gridColumns > 14 ? cursor : cursor + gridColumns;
                resetScrollY();
                break;
            case 16:
            case 65536:
                if (mode == 0) {
                    if (goods[cursor][colItem] >= 0) {
                        quantity = 1;
                        showDialog(18, false, 0);
                        confirmShown = 1;
                    }
                    break;
                }
                if (goods[cursor][colItem] >= 0) {
                    int result;
                    // Each negative result from checkUpgrade maps to its own refusal message. Any
                    // other result opens the upgrade confirm dialog.
                    if ((result = checkUpgrade(goods[cursor][1])) == -1) {
                        showDialog(9, false, 23);
                        break;
                    }
                    if (result == -4) {
                        showDialog(9, false, 22);
                        break;
                    }
                    if (result == -2) {
                        showDialog(9, false, 24);
                        break;
                    }
                    if (result == -3) {
                        showDialog(9, false, 25);
                        break;
                    }
                    showDialog(11, false, 0);
                    confirmShown = 1;
                }
                break;
            case 131072:
                if (mode == 0) {
                    // buyState goes back to 0 so that re-entering the buy page runs its reset
                    // again.
                    buyState = 0;
                    showDialog(10, false, 0);
                    subPage = 0;
                    break;
                }
                resetAfterExit();
                break;
            default:
                break;
        }
        // A cursor past one page of cells switches the grid to page 1.
        if (cursor >= gridColumns * gridRows) {
            page = 1;
        } else {
            page = 0;
        }
        game.engine.clearKey();
    }

    private void resetAfterExit() {
        game.player.pendingTarget = null;
        Scene.mode = 0;
        refreshList();
        setOpen(false);
    }

    public static final boolean isEmptySlots() {
        for (int i = 0; i < slots.length; i++) {
            // A count of zero or less marks a slot as empty in both isEmptySlots and isFullSlots.
            if (slots[i][colCount] > 0) {
                return false;
            }
        }
        return true;
    }

    public static final boolean isFullSlots() {
        for (int i = 0; i < slots.length; i++) {
            if (slots[i][colCount] <= 0) {
                return false;
            }
        }
        return true;
    }

    public final boolean cannotAfford() {
        // The total is the unit price times the chosen quantity.
        if (game.gold < dataTables.getEquipPrice(goods[cursor][1]) * quantity) {
            return true;
        }
        return false;
    }

    public final void showConfirm(Graphics graphics, int x, int y, int width, int height) {
        StringBuffer buffer = new StringBuffer();
        if (mode == 0) {
            this.confirmHeight = height;
            this.confirmWidth = width;
            confirmY = y + 10;
            buffer.append("\u82b1\u8d39").append(dataTables.getEquipPrice(goods[cursor][1]) * quantity).append("\u91d1\u5e01\u8981\u4e70\u9053\u5177")
                    .append(dataTables.getEquipDesc(goods[cursor][1])).append("\u786e\u5b9a\u5417?");
            confirmText = buffer.toString();
            drawPanelBase(graphics, x, y, width, height);
        } else {
            buffer.append("\u8981\u6d88\u80171\u6280\u80fd\u70b9\uff0c");
            confirmText = new StringBuffer().append(dataTables.getSkillHeal(getSlotItem(cursor))).append("\u91d1\u5e01,").toString();
            confirmPrompt = "\u8981\u5347\u7ea7\u5417\uff1f";
            // The upgrade confirm has three text lines, so the panel grows by one font height.
            height += GameCanvas.fontHeight;
            drawPanelBase(graphics, x, y, width, height);
        }
        if (mode == 0) {
            // The text is wrapped only once per confirm. confirmInit must return to 0 before
            // different text is wrapped.
            if (confirmInit == 0) {
                confirmLines = null;
                confirmLines = wrapText(confirmText, graphics.getFont(), this.confirmWidth - 14);
                measureText();
                confirmInit = 1;
                confirmScroll = 0;
            }
            if (detailLines != null) {
                confirmX = x + width / 2 - textWidth / 2;
            }
            confirmLineLimit = this.confirmHeight / GameCanvas.fontHeight - 2 + 10;
            graphics.setClip(0, 0, 240, 320);
            isTextShortage(graphics, confirmLines, confirmX, confirmY, this.confirmWidth, this.confirmHeight, confirmScroll, confirmY, false, 1, null, textColor);
        } else {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(12861696);
            graphics.drawString(buffer.toString(), 120, y + 15, 17);
            graphics.drawString(confirmText, 120, y + 15 + GameCanvas.fontHeight, 17);
            graphics.drawString(confirmPrompt, 120, y + 15 + GameCanvas.fontHeight * 2, 17);
        }
        game.pauseImages.draw(graphics, x + 3, y + height - game.pauseImages.getOffsetY(27) - 3, 27);
        game.pauseImages.draw(graphics, x + width - game.pauseImages.getOffsetX(26) - 2, y + height - game.pauseImages.getOffsetY(26) - 3, 26);
    }

    /**
     * The returned value is used as the icon frame for the slot: the equip level in buy mode,
     * otherwise the skill cost. A value of -1 marks an empty slot.
     */
    private int getSlotPrice(int index) {
        int item;
        if ((item = getSlotItem(index)) != -1) {
            if (mode == 0) {
                return dataTables.getEquipLevel(item);
            }
            return dataTables.getSkillCost(item);
        }
        return -1;
    }

    public final int getSlotItem(int index) {
        // A row with a count of zero or less reads as empty and returns -1.
        if (goods[index][colCount] > 0) {
            return goods[index][1];
        }
        return -1;
    }

    private void drawGrid(Graphics graphics, int x, int y, int columns, int rows, int slotWidth, int slotHeight, int selected) {
        switch (gridState) {
            case 0:
                gridState++;
            case 1:
                {
                    // Taking the modulo by rows wraps the selection onto the visible page. For
                    // example, with 4 columns and 3 rows, cursor 14 highlights row 0, column 2 on
                    // page 1.
                    int selectedRow = selected / columns % rows;
                    int selectedColumn = selected % columns;
                    graphics.setClip(0, 0, 240, 320);
                    for (int row = 0; row < rows; row++) {
                        // Each row strip is drawn one pixel higher than its image height, so
                        // adjacent strips overlap by one pixel.
                        game.pauseImages.draw(graphics, x, y + (game.pauseImages.getOffsetY(13) - 1) * row, 13);
                    }
                    for (int row = 0; row < rows; row++) {
                        for (int column = 0; column < columns; column++) {
                            int cellX = x + 3 * (column + 1) + slotWidth * column;
                            int cellY = y + 3 * (row + 1) + slotHeight * row;
                            // For example, page 1 with 4 columns and 3 rows at row 1, column 2
                            // draws index 12+2+4=18.
                            drawSlotIcon(graphics, cellX, cellY, page * columns * rows + column + row * columns);
                            if (row == selectedRow && column == selectedColumn) {
                                graphics.setColor(16711373);
                                graphics.drawRect(cellX - 2, cellY - 2, cellWidth + 3, cellHeight + 3);
                                graphics.setColor(0);
                            }
                        }
                    }
                    break;
                }
            default:
                break;
        }
    }

    private void drawSlotIcon(Graphics graphics, int x, int y, int index) {
        int frame;
        if ((frame = getSlotPrice(index)) != -1) {
            int count = getEquipmentCount(index);
            iconTiles.draw(graphics, x, y, frame);
            // Counts are drawn only for stacks larger than one.
            if (count > 1) {
                ScreenEffects.drawNumber(graphics, numberTiles, x + cellWidth, y + cellHeight - 6, count, false, 20);
            }
        }
        graphics.setClip(0, 0, 240, 320);
    }

    private void buildDetail(int skill) {
        detailText = new StringBuffer(dataTables.getSkillName(skill)).append('&').append("\u9700\u8981\u6280\u80fd\u70b9\u65701\u70b9").append('&')
                .append("\u9700\u8981\u91d1\u94b1\uff1a").append(dataTables.getSkillHeal(skill)).append('&').append(dataTables.getSkillDesc(skill)).toString();
    }

    private void drawScrollList(Graphics graphics) {
        drawPanel(graphics, 240 - detailWidth >> 1, gridTop + (rowGap + rowHeight) * 3, detailWidth, detailHeight - 5, false);
        int index = -1;
        // The detail is rebuilt only on the first draw or when the cursor has moved since the last
        // frame.
        if ((cursor != -1 || lastCursor != -1) && cursor != lastCursor) {
            index = cursor;
            if (getSlotItem(index) == -1) {
                detailText = null;
            } else if (mode == 0) {
                buildDescription2(index, 2);
            } else {
                buildDetail(getSlotItem(index));
            }
        }
        if (index != -1) {
            if (detailText == null) {
                // An empty slot still gets wrapped, using empty text.
                detailText = "";
            }
            detailLines = wrapText(detailText, graphics.getFont(), detailWidth - 6);
            measureText();
            if (detailLines != null) {
                detailX = 120 - textWidth / 2;
            }
        }
        // When this returns true, the text jumps back to its start position and waits again.
        if (isTextShortage(graphics, detailLines, detailX, scrollY - 2, detailWidth, graphics.getFont().getHeight() * 3 - 2, 0, detailTop - 2, true, 0, null, textColor)) {
            scrollY = gridTop + (rowGap + rowHeight) * 3 + 10;
            scrollDelay = 0;
        } else if (detailLines.length > 2 && scrollDelay++ > 10) {
            scrollY -= scrollSpeed;
        }
        if (lastCursor == -1 && cursor != -1) {
            lastCursor = cursor;
        }
    }
}
