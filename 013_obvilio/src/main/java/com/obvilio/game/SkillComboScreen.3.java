package com.obvilio.game;

import com.obvilio.engine.TileSet;
import com.obvilio.util.ScreenEffects;
import javax.microedition.lcdui.Graphics;

/**
 * Equipment and item screen: it builds tooltip text for grid items, worn pieces and attribute
 * rows, draws the item grid, and routes keys to whichever dialog is open. The text uses '@' plus a
 * number to open a tagged run, '|' to close it, and '&' after each entry as a separator.
 */
public final class SkillComboScreen {
    private GameDataTables itemData;
    private GameMain gameContext;
    public int currentPage = 0;
    private boolean actionPending;
    private boolean drawReady;
    private boolean closing;
    private int animFrame;
    private int comboX;
    private int scrollOffset;
    private int maxLines;
    private int boxX;
    private int boxHeight;
    private int boxWidth;
    private int boxY;
    private int textX;
    private boolean closingFlag;
    private int detailIndex;
    /**
     * Static, so every instance shares it. Its 30 rows are the grid cells, which is why cursorPos
     * is clamped to 0..29.
     */
    public static int[][] slotTable = new int[30][10];
    // Row layout of a slot table: stat values in columns 2..5, charm id in 8, charm value in 9.
    private static int firstStatColumn = 2;
    private static int lastStatColumn = 5;
    private static int charmColumn = 8;
    private static int charmValueColumn = 9;
    public int[][] equipSlots = new int[8][10];
    private String description;
    private String confirmText;
    private String[] confirmLines;
    /**
     * Index 0 tags the set header and the bonuses of a complete set. Index 1 tags the bonuses of
     * an incomplete set and every set bonus shown outside the equipped view.
     */
    private static final String[] enchantTags = {"@3", "@6"};
    StringBuffer descBuilder = new StringBuffer();
    StringBuffer lineBuilder = new StringBuffer();
    StringBuffer textBuffer = new StringBuffer();
    public TileSet fontBase;
    public TileSet digitSprites;
    public TileSet panelTiles;
    private int cellWidth;
    private int cellHeight;
    private int drawPhase;
    private int columnCount;
    private int gridColumns;
    private int cursorPos;
    private int hoverIndex2;
    private int lastSelItem = -1;
    private int lastHoverSlot = -1;
    private int actionCount = 0;
    private int actionCursor;
    private int scrollTarget;
    public int listTop;
    public int listIndex;
    public int rowHeight = 25;
    public int visibleRows = 6;
    public int pageStep = 1;
    public int pageSize = 10;
    private static final String[] setNames = {"\u706b\u4e91\u5957\u88c5", "\u51b0\u9b44\u5957\u88c5",
            "\u98ce\u96f7\u5957\u88c5"};
    // Item ids of the four pieces of each set.
    private int[][] fireCloudSlots = {{5, 13, 21, 29}, {6, 14, 22, 30}, {7, 15, 23, 31}};
    /**
     * Only column 1 is read, as the number of pieces of that set currently counted, which is shown
     * as "(n/4)". Rows line up with setNames and fireCloudSlots.
     */
    private int[][] fireCloudOffsets = {{0, 0}, {1, 0}, {2, 0}};
    private int comboLevel;
    public int[][] quickSlots = new int[2][10];
    private int idleTimer;
    private int actionTimer;
    public int state;
    private int costFlag;
    public int[][] attrTable = new int[15][10];
    int pendingAction = 0;
    String titleText = null;
    String bodyText = null;
    int panelLeft;
    int panelTop;
    int panelIndex = 0;
    int panelWidth;
    int panelHeight;
    int panelPage = 0;
    int panelRows;
    int selectRow;
    int selectColumn;
    int selectPage = 0;
    int shopIndex;
    int shopPage = 0;
    int shopCount;
    int tradeState = 0;
    public int tradeIndex = 0;
    int tradePage = 0;
    int tradeCount = 0;
    public int[] slotDefaults = {GameMain.slotDefault1, GameMain.slotDefault2, GameMain.slotDefault3, GameMain.slotDefault4,
            GameMain.slotDefault5, GameMain.slotDefault6, GameMain.slotDefault7, GameMain.slotDefault8};
    public int[] slotValues = new int[8];
    public int slotMode = 2;
    public int selectedTask;
    public int[][] slotGrid = new int[11][10];
    public int gridCursor = 0;
    public int gridScroll = 0;
    public int stepIndex;
    public int[][] stepTable = new int[11][10];

    /**
     * Fills description for one item. Source 0 reads slotTable (grid), 1 reads equipSlots (worn)
     * and 2 reads attrTable. When the slot holds nothing (id -1), description becomes null and
     * nothing is built.
     */
    public final void buildDescription(int slot, int source) {
        int itemId = 0;
        switch (source) {
            case 0:
                itemId = this.getColumnCost(slot);
                break;
            case 1:
                itemId = this.getCount(slot);
                break;
            case 2:
                itemId = this.getSlotItem2(slot);
                break;
            default:
                break;
        }
        if (itemId == -1) {
            this.description = null;
            return;
        }
        int setCount = 0;
        // The builders are reused between calls, so they must be emptied first or the previous
        // tooltip would be prepended.
        this.descBuilder.delete(0, this.descBuilder.length());
        int kindId = this.itemData.getSlotKind(itemId);
        this.lineBuilder.delete(0, this.lineBuilder.length());
        // A kind of -1 means no tag: the description goes out bare, with no '@' and no closing
        // '|'.
        if (kindId != -1) {
            this.lineBuilder.append("@").append(kindId);
            this.descBuilder.append(this.lineBuilder).append(this.itemData.getEquipDesc(itemId)).append('|');
        } else {
            this.descBuilder.append(this.itemData.getEquipDesc(itemId));
        }
        this.descBuilder.append("&");
        switch (source) {
            case 0:
                // Stat columns 2..5 map to labels 0..3. Values of zero or less print no line.
                for (int col = firstStatColumn; col <= lastStatColumn; ++col) {
                    this.addCount(slot, col);
                }
                this.appendRequiredLevel(itemId);
                // A charm id of -1 means no charm. Otherwise each charm attribute with a positive
                // bonus adds a row, and the block gets one closing '&'.
                if (slotTable[slot][charmColumn] != -1) {
                    for (int attr = GameDataTables.firstCharmAttr; attr <= GameDataTables.lastCharmAttr; ++attr) {
                        this.appendBonusRow(slot, attr);
                    }
                    this.descBuilder.append("&");
                }
                break;
            case 1:
                for (int col = firstStatColumn; col <= lastStatColumn; ++col) {
                    this.appendGemLine(slot, col);
                }
                this.appendRequiredLevel(itemId);
                if (equipSlots[slot][charmColumn] != -1) {
                    for (int attr = GameDataTables.firstCharmAttr; attr <= GameDataTables.lastCharmAttr; ++attr) {
                        this.appendGemBonusRow(slot, attr);
                    }
                    this.descBuilder.append("&");
                }
                break;
            case 2:
                for (int col = firstStatColumn; col <= lastStatColumn; ++col) {
                    this.appendLevelLine(slot, col);
                }
                this.appendRequiredLevel(itemId);
                break;
            default:
                break;
        }
        int setIndex = this.typeToSlot(itemId);
        if (setIndex != -1) {
            // Example: with 4 pieces counted, the equipped view shows "(4/4)" and tags every set
            // bonus with enchantTags[0]. With 2 counted, it shows "(2/4)" and the bonuses keep
            // enchantTags[1].
            setCount = this.fireCloudOffsets[setIndex][1];
            String tag = SkillComboScreen.enchantTags[1];
            if (source == 1) {
                this.descBuilder.append(SkillComboScreen.enchantTags[0]).append(SkillComboScreen.setNames[setIndex]).append("(").append(setCount).append("/4)|&");
                if (setCount == 4) {
                    tag = SkillComboScreen.enchantTags[0];
                }
            }
            // Set bonuses are stored as negative numbers and printed negated: a stored -15 prints
            // as 15. Zero or positive values are skipped. Entries are joined with "|  " so they
            // run on within one '&' block.
            for (int piece = 0; piece < this.fireCloudSlots[setIndex].length; ++piece) {
                int pieceId = this.fireCloudSlots[setIndex][piece];
                if (this.itemData.getEquipBonusA(pieceId) < 0) {
                    this.descBuilder.append(tag).append(SkillComboScreen.enchantLabels[0]).append(-this.itemData.getEquipBonusA(pieceId)).append("|  ");
                }
                if (this.itemData.getEquipBonusB(pieceId) < 0) {
                    this.descBuilder.append(tag).append(SkillComboScreen.enchantLabels[1]).append(-this.itemData.getEquipBonusB(pieceId)).append("|  ");
                }
                if (this.itemData.getEquipBonusC(pieceId) < 0) {
                    this.descBuilder.append(tag).append(SkillComboScreen.enchantLabels[2]).append(-this.itemData.getEquipBonusC(pieceId)).append("|  ");
                }
                if (this.itemData.getEquipBonusD(pieceId) < 0) {
                    this.descBuilder.append(tag).append(SkillComboScreen.enchantLabels[3]).append(-this.itemData.getEquipBonusD(pieceId)).append("|  ");
                }
            }
            this.descBuilder.append("&");
        }
        final String equipName;
        int index;
        // Only the part after the full-width colon is kept, so the name goes last without its
        // prefix. A name with no colon is appended whole.
        if ((index = (equipName = this.itemData.getEquipName(itemId)).indexOf("：")) != -1) {
            this.descBuilder.append(equipName.substring(index + 1, equipName.length())).append("&");
        } else {
            this.descBuilder.append(equipName).append("&");
        }
        this.description = this.descBuilder.toString();
    }

    private void appendRequiredLevel(final int itemId) {
        final int equipSlot;
        if ((equipSlot = this.itemData.getEquipSlot(itemId)) > 0) {
            if (ComboFighter.getLevel() + 1 >= equipSlot) {
                this.descBuilder.append("需要等级：").append(equipSlot).append("级&");
                return;
            }
            this.descBuilder.append("需要等级：@4").append(equipSlot).append("|级&");
        }
    }

    /**
     * Same rule as appendRequiredLevel, but written into textBuffer for the detail text.
     */
    private void appendRequiredLevelDetail(final int itemId) {
        final int equipSlot;
        if ((equipSlot = this.itemData.getEquipSlot(itemId)) > 0) {
            if (ComboFighter.getLevel() + 1 >= equipSlot) {
                this.textBuffer.append("需要等级：").append(equipSlot).append("级&");
                return;
            }
            this.textBuffer.append("需要等级：@4").append(equipSlot).append("|级&");
        }
    }

    /**
     * Charm labels start at index 4, after the four stat labels. Every attribute with a positive
     * charm bonus prints the same value, from column 9.
     */
    private void appendBonusRow(final int slot, final int attr) {
        if (this.itemData.getCharmBonus(slotTable[slot][charmColumn], attr) > 0) {
            this.descBuilder.append(SkillComboScreen.enchantLabels[attr + 4]).append(slotTable[slot][charmValueColumn]).append("|");
        }
    }

    /**
     * The trailing '&' puts each stat on its own entry. The bonus rows above end with '|' only, so
     * they share one.
     */
    private void addCount(final int slot, final int column) {
        if (slotTable[slot][column] > 0) {
            this.descBuilder.append(SkillComboScreen.enchantLabels[column - 2]).append(slotTable[slot][column]).append(" ");
            this.descBuilder.append("&");
        }
    }

    private void appendGemBonusRow(final int slot, final int attr) {
        if (this.itemData.getCharmBonus(this.equipSlots[slot][charmColumn], attr) > 0) {
            this.descBuilder.append(SkillComboScreen.enchantLabels[attr + 4]).append(this.equipSlots[slot][charmValueColumn]).append("|");
        }
    }

    private void appendGemLine(final int slot, final int column) {
        if (this.equipSlots[slot][column] > 0) {
            this.descBuilder.append(SkillComboScreen.enchantLabels[column - 2]).append(this.equipSlots[slot][column]).append(" ");
            this.descBuilder.append("&");
        }
    }

    private void appendLevelLine(final int slot, final int column) {
        if (this.attrTable[slot][column] > 0) {
            this.descBuilder.append(SkillComboScreen.enchantLabels[column - 2]).append(this.attrTable[slot][column]).append(" ");
            this.descBuilder.append("&");
        }
    }

    /**
     * Detail variant of buildDescription. It writes confirmText, handles only sources 0 and 1, and
     * places the name right after the description line. Each stat, charm and set-bonus entry ends
     * with its own '&'.
     */
    public final void buildDetailText(int slot, int source) {
        int itemId = 0;
        switch (source) {
            case 0: {
                itemId = this.getColumnCost(slot);
                break;
            }
            case 1: {
                itemId = this.getCount(slot);
                break;
            }
            default:
                break;
        }
        if (itemId == -1) {
            this.confirmText = null;
            return;
        }
        int setCount = 0;
        this.textBuffer.delete(0, this.textBuffer.length());
        final int slotKind;
        if ((slotKind = this.itemData.getSlotKind(itemId)) != -1) {
            StringBuffer colorPrefix = new StringBuffer();
            colorPrefix.append("@").append(slotKind);
            this.textBuffer.append(colorPrefix).append(this.itemData.getEquipDesc(itemId)).append('|');
        } else {
            this.textBuffer.append(this.itemData.getEquipDesc(itemId));
        }
        final String equipName;
        int index;
        // Here the substring starts at the colon itself, so the colon stays in the text.
        // buildDescription starts one character later.
        if ((index = (equipName = this.itemData.getEquipName(itemId)).indexOf("：")) != -1) {
            this.textBuffer.append(equipName.substring(index, equipName.length())).append("&");
        } else {
            this.textBuffer.append(equipName).append("&");
        }
        switch (source) {
            case 0: {
                for (int col = firstStatColumn; col <= lastStatColumn; ++col) {
                    this.appendSlotLineDetail(slot, col);
                }
                this.appendRequiredLevelDetail(itemId);
                if (slotTable[slot][charmColumn] != -1) {
                    for (int attr = GameDataTables.firstCharmAttr; attr <= GameDataTables.lastCharmAttr; ++attr) {
                        this.appendBonusRowDetail(slot, attr);
                    }
                    break;
                }
                break;
            }
            case 1: {
                for (int col = firstStatColumn; col <= lastStatColumn; ++col) {
                    this.appendGemLineDetail(slot, col);
                }
                this.appendRequiredLevelDetail(itemId);
                if (this.equipSlots[slot][charmColumn] != -1) {
                    for (int attr = GameDataTables.firstCharmAttr; attr <= GameDataTables.lastCharmAttr; ++attr) {
                        this.appendGemBonusDetail(slot, attr);
                    }
                    break;
                }
                break;
            }
        }
        int setIndex;
        if ((setIndex = this.typeToSlot(itemId)) != -1) {
            setCount = this.fireCloudOffsets[setIndex][1];
            String tag = SkillComboScreen.enchantTags[1];
            if (source == 1) {
                this.textBuffer.append(SkillComboScreen.enchantTags[0]).append(SkillComboScreen.setNames[setIndex]).append("(").append(setCount).append("/4)").append("|").append("&");
                if (setCount == 4) {
                    tag = SkillComboScreen.enchantTags[0];
                }
            }
            for (int piece = 0; piece < this.fireCloudSlots[setIndex].length; ++piece) {
                int pieceId = this.fireCloudSlots[setIndex][piece];
                if (this.itemData.getEquipBonusA(pieceId) < 0) {
                    this.textBuffer.append(tag).append(SkillComboScreen.enchantLabels[0]).append(-this.itemData.getEquipBonusA(pieceId)).append("|&");
                }
                if (this.itemData.getEquipBonusB(pieceId) < 0) {
                    this.textBuffer.append(tag).append(SkillComboScreen.enchantLabels[1]).append(-this.itemData.getEquipBonusB(pieceId)).append("|&");
                }
                if (this.itemData.getEquipBonusC(pieceId) < 0) {
                    this.textBuffer.append(tag).append(SkillComboScreen.enchantLabels[2]).append(-this.itemData.getEquipBonusC(pieceId)).append("|&");
                }
                if (this.itemData.getEquipBonusD(pieceId) < 0) {
                    this.textBuffer.append(tag).append(SkillComboScreen.enchantLabels[3]).append(-this.itemData.getEquipBonusD(pieceId)).append("|&");
                }
            }
        }
        this.confirmText = this.textBuffer.toString();
    }

    private void appendBonusRowDetail(final int slot, final int attr) {
        if (this.itemData.getCharmBonus(slotTable[slot][charmColumn], attr) > 0) {
            this.textBuffer.append(SkillComboScreen.enchantLabels[attr + 4]).append(slotTable[slot][charmValueColumn]).append("|&");
        }
    }

    private void appendSlotLineDetail(final int slot, final int column) {
        if (slotTable[slot][column] > 0) {
            this.textBuffer.append(SkillComboScreen.enchantLabels[column - 2]).append(slotTable[slot][column]).append("&");
        }
    }

    private void appendGemBonusDetail(final int slot, final int attr) {
        if (this.itemData.getCharmBonus(this.equipSlots[slot][charmColumn], attr) > 0) {
            this.textBuffer.append(SkillComboScreen.enchantLabels[attr + 4]).append(this.equipSlots[slot][charmValueColumn]).append("|&");
        }
    }

    private void appendGemLineDetail(final int slot, final int column) {
        if (this.equipSlots[slot][column] > 0) {
            this.textBuffer.append(SkillComboScreen.enchantLabels[column - 2]).append(this.equipSlots[slot][column]).append("&");
        }
    }

    /**
     * Draws one page of the item grid with its scroll track and the highlight around `selected`.
     * drawPhase 0 falls through into 1, so the first call both advances the phase and draws.
     */
    private void drawGrid(final Graphics graphics, final int x, final int y, final int columns, final int rows, final int spacingX, final int spacingY, final int selected) {
        switch (this.drawPhase) {
            case 0: {
                ++this.drawPhase;
            }
            case 1: {
                // `selected` is a flat index. Example: with 5 columns and 3 rows, index 17 gives
                // row 17 / 5 % 3 = 0 and column 17 % 5 = 2.
                final int selRow = selected / columns % rows;
                final int selCol = selected % columns;
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0);
                // The track height is rows * (tile height - 1), because the track tiles below are
                // stacked with a 1-pixel overlap. Example: tile height 20 and 3 rows gives 57.
                graphics.drawRect(x + this.gameContext.uiSprites.getOffsetX(13) - 1, y, 11, this.gameContext.uiSprites.getOffsetY(13) * rows - rows);
                // The upper arrow is hidden on row index 0 and the lower one on row index 5.
                if (selected / columns != 0) {
                    this.gameContext.uiSprites.draw(graphics, x + this.gameContext.uiSprites.getOffsetX(13), y, 20);
                }
                if (selected / columns != 5) {
                    this.gameContext.uiSprites.draw(graphics, x + this.gameContext.uiSprites.getOffsetX(13), y + this.gameContext.uiSprites.getOffsetY(13) * rows - rows, 1073741844);
                }
                for (int i = 0; i < rows; ++i) {
                    this.gameContext.uiSprites.draw(graphics, x, y + (this.gameContext.uiSprites.getOffsetY(13) - 1) * i, 13);
                }
                for (int row = 0; row < rows; ++row) {
                    for (int col = 0; col < columns; ++col) {
                        // Each cell has a 3-pixel gap before it plus the spacing. Example: column
                        // 2 with spacingX 20 sits at x + 9 + 40 = x + 49.
                        final int cellX = x + 3 * (col + 1) + spacingX * col;
                        final int cellY = y + 3 * (row + 1) + spacingY * row;
                        // actionCount is the page number. Example: 5 columns by 3 rows on page 1
                        // starts at item index 15.
                        final int index = this.actionCount * columns * rows + col + row * columns;
                        final int icon;
                        if ((icon = this.getSlotValue(index)) != -1) {
                            final int stack = this.getSlotStack(index);
                            this.fontBase.draw(graphics, cellX, cellY, icon);
                            // A stack count is drawn only for stacks of two or more.
                            if (stack > 1) {
                                ScreenEffects.drawNumber(graphics, this.digitSprites, cellX + this.cellWidth, cellY + this.cellHeight - 6, stack, false, 20);
                            }
                        }
                        // The full 240x320 clip is restored before the highlight so it is not cut
                        // off by whatever clip the icon drawing left.
                        graphics.setClip(0, 0, 240, 320);
                        if (row == selRow && col == selCol) {
                            // The argument is a packed RGB value, 0xFEFECD. The highlight frame is
                            // then drawn 2 pixels outside the cell on every side.
                            graphics.setColor(16711373);
                            graphics.drawRect(cellX - 2, cellY - 2, this.cellWidth + 3, this.cellHeight + 3);
                            graphics.setColor(0);
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * Paints an 18x18 backing square (RGB 0x1E292C) one pixel up and left of the icon, but only
     * when the slot holds something. The clip is reset to full screen in either case.
     */
    private void drawIcon(final Graphics graphics, final int x, final int y, final int slot) {
        final int icon;
        if ((icon = this.getEquipValue(slot)) != -1) {
            graphics.setClip(x - 1, y - 1, 18, 18);
            graphics.setColor(1976620);
            graphics.fillRect(x - 1, y - 1, 18, 18);
            this.fontBase.draw(graphics, x, y, icon);
        }
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Keys for the equipment column. Indices 0..3 are stepped with keys 8 and 4, and indices 4..7
     * with keys 1 and 2, clamped to 4..7. lastHoverSlot follows the hover only while it is not -1.
     */
    private void handleMenuKeys() {
        if (this.lastHoverSlot != -1) {
            this.lastHoverSlot = this.hoverIndex2;
        }
        switch (this.gameContext.engine.getKey()) {
            case 1: {
                if (this.hoverIndex2 >= 4) {
                    this.hoverIndex2 = ((this.hoverIndex2 - 1 < 4) ? 4 : (this.hoverIndex2 - 1));
                    break;
                }
                break;
            }
            case 2: {
                if (this.hoverIndex2 >= 4) {
                    this.hoverIndex2 = ((this.hoverIndex2 + 1 > 7) ? 7 : (this.hoverIndex2 + 1));
                    break;
                }
                break;
            }
            case 8: {
                // From any index outside 0..3, including -1, key 8 jumps to index 0.
                if (this.hoverIndex2 >= 0 && this.hoverIndex2 < 4) {
                    if ((this.hoverIndex2 = this.hoverIndex2 + 1) > 3) {
                        // Leaving the equipment column moves the cursor into the item grid.
                        this.hoverIndex2 = -1;
                        this.lastHoverSlot = -1;
                        this.cursorPos = 2;
                        break;
                    }
                }
                else {
                    this.hoverIndex2 = 0;
                }
                break;
            }
            case 4: {
                if (this.hoverIndex2 >= 0 && this.hoverIndex2 < 4) {
                    // Stepping back from index 0 wraps to index 4, not to 3.
                    this.hoverIndex2 = ((this.hoverIndex2 - 1 < 0) ? 4 : (this.hoverIndex2 - 1));
                    break;
                }
                break;
            }
            case 16: {
                // Opens the worn-item dialog (panel 2) only when the hovered slot holds an item.
                if (this.getCount(this.hoverIndex2) != -1) {
                    this.openPanel(2, true, 0);
                    break;
                }
                break;
            }
            case 131072: {
                this.refreshList();
                break;
            }
            default:
                break;
        }
        this.gameContext.engine.clearKey();
    }

    /**
     * Keys for the item grid. Keys 1 and 2 move by one cell, and keys 4 and 8 move by a whole row
     * of columnCount. A move that would leave 0..29 is ignored, except moving above the top row.
     */
    private void handleListKeys() {
        if (this.lastSelItem != -1) {
            this.lastSelItem = this.cursorPos;
        }
        switch (this.gameContext.engine.getKey()) {
            case 1: {
                this.cursorPos = ((this.cursorPos - 1 < 0) ? this.cursorPos : (this.cursorPos - 1));
                break;
            }
            case 2: {
                this.cursorPos = ((this.cursorPos + 1 > 29) ? this.cursorPos : (this.cursorPos + 1));
                break;
            }
            case 4: {
                this.cursorPos = ((this.cursorPos - this.columnCount < 0) ? -1 : (this.cursorPos - this.columnCount));
                if (this.cursorPos == -1) {
                    // Leaving the top row moves the cursor into the equipment column.
                    this.lastSelItem = -1;
                    this.hoverIndex2 = 3;
                    break;
                }
                break;
            }
            case 8: {
                this.cursorPos = ((this.cursorPos + this.columnCount > 29) ? this.cursorPos : (this.cursorPos + this.columnCount));
                break;
            }
            case 131072: {
                this.refreshList();
                break;
            }
            case 16: {
                // Kind 5 items open panel 3 and every other item opens panel 0. Empty cells (-1)
                // open nothing.
                if (this.getColumnCost(this.cursorPos) != -1) {
                    if (this.itemData.getEquipKind(this.getColumnCost(this.cursorPos)) == 5) {
                        this.openPanel(3, true, 0);
                    }
                    else {
                        this.openPanel(0, true, 0);
                    }
                }
                break;
            }
            default:
                break;
        }
        // Recomputes the page after every key, so it matches drawGrid's index offset. Example:
        // with columnCount 5 and gridColumns 3, cells 15 and up are page 1. A cursor of -1 gives
        // page 0.
        if (this.cursorPos >= this.columnCount * this.gridColumns) {
            this.actionCount = 1;
        }
        else {
            this.actionCount = 0;
        }
        this.gameContext.engine.clearKey();
    }

    /**
     * Sets up the box for dialog `state` and records that state in comboX, which closeMenu
     * dispatches on. The box is centred on x = 120: a width of 100 gives boxX 70 and textX 77.
     */
    private void openPanel(final int state, final boolean closingFlag, final int messageIndex) {
        this.boxWidth = 100;
        this.boxX = 120 - this.boxWidth / 2;
        this.textX = this.boxX + 7;
        this.boxHeight = 60;
        // This tests the field this.state, not the `state` argument it shadows.
        if (this.state == 3) {
            this.boxHeight += 12;
        }
        this.boxY = 180;
        this.closingFlag = closingFlag;
        switch (state) {
            case 4: {
                this.boxHeight = 72;
                break;
            }
            case 1:
            case 6:
            case 7: {
                final int minWidth;
                // The box is widened to fit 7 glyphs plus 14 pixels of margin. Example: a glyph
                // width of 16 gives 126, so boxX becomes 57. A glyph width of 12 gives 98, so the
                // width stays at 100.
                if (this.boxWidth < (minWidth = 14 + this.gameContext.getScreen().font.stringWidth("好") * 7)) {
                    this.boxWidth = minWidth;
                }
                this.boxX = 120 - this.boxWidth / 2;
                this.scrollOffset = 0;
                this.maxLines = 0;
                break;
            }
            case 15: {
                this.scrollOffset = 0;
                break;
            }
            case 9: {
                this.detailIndex = messageIndex;
                // Message boxes are sized from their own text plus 30 pixels and are placed higher
                // on the screen, at y = 60.
                this.boxWidth = this.gameContext.getScreen().font.stringWidth(this.messageTexts[this.detailIndex]) + 30;
                this.boxX = 120 - this.boxWidth / 2;
                this.boxHeight = 100;
                this.boxY = 60;
                break;
            }
            case 19: {
                this.detailIndex = messageIndex;
                this.boxWidth = this.gameContext.getScreen().font.stringWidth(this.messageTexts[this.detailIndex]) + 30;
                this.boxX = 120 - this.boxWidth / 2;
                this.boxHeight = 100;
                this.boxY = 60;
                break;
            }
        }
        this.actionPending = true;
        // When closingFlag is set, drawReady starts false, and closeMenu ignores input until it
        // becomes true.
        if (this.closingFlag) {
            this.drawReady = false;
        }
        else {
            this.drawReady = true;
        }
        this.closing = false;
        this.animFrame = 0;
        // The timers and cursors are reset so every dialog opens in a fresh state.
        this.comboX = state;
        this.actionCursor = 0;
        this.scrollTarget = 0;
        this.idleTimer = 0;
        this.actionTimer = 0;
    }

    /**
     * Routes input to the handler of the open dialog. Nothing happens while drawReady is false.
     */
    private void closeMenu() {
        if (!this.drawReady) {
            return;
        }
        switch (this.comboX) {
            case 0: {
                this.handleItemKey();
                return;
            }
            case 2: {
                this.handleUnequipKey();
                return;
            }
            case 1:
            case 6:
            case 7: {
                this.updateListPanel(0);
                return;
            }
            case 4: {
                this.handleInfoInput();
                return;
            }
            // Message dialog. detailIndex selects the message. Keys 16 and 65536 confirm, and
            // 131072 cancels.
            case 9: {
                int key;
                switch (key = this.gameContext.engine.getKey()) {
                    case 16:
                    case 65536: {
                        switch (this.detailIndex) {
                            case 0:
                            case 2:
                            case 4:
                            case 27: {
                                // Confirming returns to the item dialog for the grid cursor, or to
                                // the worn-item dialog when the cursor is off the grid (-1).
                                if (this.cursorPos != -1) {
                                    if (this.itemData.getEquipKind(this.getColumnCost(this.cursorPos)) == 5) {
                                        this.openPanel(3, false, 0);
                                        break;
                                    }
                                    this.openPanel(0, false, 0);
                                    break;
                                }
                                this.openPanel(2, false, 0);
                                break;
                            }
                            case 1: {
                                final int equipBonusE;
                                // Confirming message 1 trades one of the item for the item id from
                                // getEquipBonusE, then shows message 6. An id of 0 means no trade,
                                // and message 2 is shown instead.
                                if ((equipBonusE = this.itemData.getEquipBonusE(this.getColumnCost(this.cursorPos))) != 0) {
                                    this.removeOne(this.cursorPos);
                                    this.clearSelection();
                                    this.addItem(equipBonusE);
                                    this.setMessage("获得 " + this.itemData.getEquipDesc(equipBonusE));
                                    this.openPanel(9, false, 6);
                                    break;
                                }
                                this.openPanel(9, false, 2);
                                break;
                            }
                            case 3: {
                                if (this.cursorPos != -1) {
                                    // Kind 6 items are never removed here: message 4 is shown
                                    // instead.
                                    if (this.itemData.getEquipKind(this.getColumnCost(this.cursorPos)) == 6) {
                                        this.openPanel(9, false, 4);
                                        break;
                                    }
                                    this.removeOne(this.cursorPos);
                                    this.clearSelection();
                                }
                                this.setOpen(false);
                                break;
                            }
                            case 22:
                            case 23:
                            case 24:
                            case 25:
                            case 33:
                            case 30:
                            case 29:
                            case 17:
                            case 16:
                            case 5: {
                                // For these messages only key 16 closes the dialog. Key 65536 is
                                // ignored.
                                if (key == 16) {
                                    this.setOpen(false);
                                    this.pendingAction = 0;
                                    break;
                                }
                                break;
                            }
                            case 6: {
                                this.setOpen(false);
                                // After message 6, the menu is reopened only in scenes 19 and 14.
                                if (this.gameContext.scene == 19 || this.gameContext.scene == 14) {
                                    this.restoreAndOpen(0);
                                }
                                this.pendingAction = 0;
                                break;
                            }
                            case 7:
                            case 9:
                            case 10:
                            case 11:
                            case 12:
                            case 13:
                            case 15:
                            case 18:
                            case 19: {
                                if (key == 16) {
                                    this.setOpen(false);
                                    break;
                                }
                                break;
                            }
                            case 14: {
                                this.resetPendingState();
                                this.costFlag = 1;
                                break;
                            }
                            case 26:
                            case 28: {
                                // The step check gates moving on. When it fails, the hint text for
                                // the current step is shown and the dialog stays open.
                                if (this.checkCurrentStep()) {
                                    this.setOpen(false);
                                    this.setCustomMode(false);
                                    this.openMenu(1, 127, 38);
                                    this.slotGrid[0][9] = 0;
                                    this.resetScroll();
                                    break;
                                }
                                this.showMessage(0, this.stepHints[this.getStepTextId()], 200);
                                break;
                            }
                            case 8: {
                                this.applyComboLevel(this.comboLevel);
                                this.setOpen(false);
                                break;
                            }
                        }
                        break;
                    }
                    case 131072: {
                        switch (this.detailIndex) {
                            // Message 6 ignores cancel, so it can only be dismissed by confirming.
                            case 6: {
                                break;
                            }
                            case 7:
                            case 9:
                            case 10:
                            case 11:
                            case 12:
                            case 13:
                            case 15:
                            case 18:
                            case 19:
                            case 20:
                            case 31:
                            case 32: {
                                this.setOpen(false);
                                break;
                            }
                            case 8:
                            case 21: {
                                this.setOpen(false);
                                break;
                            }
                            case 14: {
                                this.setOpen(false);
                                this.confirmLines = null;
                                this.confirmText = null;
                                break;
                            }
                            case 26: {
                                if (this.checkCurrentStep()) {
                                    this.setOpen(false);
                                    this.restoreAndOpen(1);
                                    break;
                                }
                                this.showMessage(0, this.stepHints[this.getStepTextId()], 200);
                                break;
                            }
                            case 28: {
                                this.setOpen(false);
                                break;
                            }
                            case 5:
                            case 16:
                            case 17:
                            case 22:
                            case 23:
                            case 24:
                            case 25:
                            case 29:
                            case 30:
                            case 33:
                            case 34: {
                                this.setOpen(false);
                                this.pendingAction = 0;
                                break;
                            }
                            // Cancelling any message not listed returns to the item or worn-item
                            // dialog, using the same rule as confirm.
                            default: {
                                if (this.cursorPos != -1) {
                                    if (this.itemData.getEquipKind(this.getColumnCost(this.cursorPos)) == 5) {
                                        this.openPanel(3, false, 0);
                                        break;
                                    }
                                    this.openPanel(0, false, 0);
                                    break;
                                }
                                this.openPanel(2, false, 0);
                                break;
                            }
                        }
                        break;
                    }
                }
                this.gameContext.engine.clearKey();
                break;
            }
            case 10: {
                this.handleCancelInput();
                return;
            }
            case 3: {
                this.handleMenuInput();
                return;
            }
            case 5: {
                this.handleOptionsNav();
                return;
            }
            case 8: {
                this.handleQuantityInput();
                return;
            }
            case 11:
            case 17: {
                this.handleConfirmInput();
                return;
            }
            case 12: {
                this.handleTabInput();
                return;
            }
            case 13: {
                this.handleHintKey();
                return;
            }
            case 14: {
                this.handleAbandonKey();
                return;
            }
            case 15: {
                this.handleDescriptionKey();
                return;
            }
            case 18: {
                this.handleUpgradeInput();
                return;
            }
            case 19: {
                // Wait for the countdown, then reopen the item dialog if one was pending.
                this.gameContext.countdown--;
                if (this.gameContext.countdown == 0) {
                    this.setOpen(false);
                    this.gameContext.countdownMode = 0;
                    if (this.gameContext.afterCountdown == 2) {
                        if (this.itemData.getEquipKind(this.getColumnCost(this.cursorPos)) == 5) {
                            this.openPanel(3, true, 0);
                            this.idleTimer = 1;
                        }
                        else {
                            this.openPanel(0, true, 0);
                            this.actionCursor = 1;
                        }
                        this.gameContext.afterCountdown = 0;
                        return;
                    }
                }
                break;
            }
        }
    }

    /**
     * Pages through confirmLines one page of maxLines at a time. Key 8 needs confirmLines to be
     * set.
     */
    private void updateListPanel(final int mode) {
        switch (this.gameContext.engine.getKey()) {
            case 4: {
                this.scrollOffset = ((this.scrollOffset - this.maxLines < 0) ? 0 : (this.scrollOffset - this.maxLines));
                break;
            }
            case 8: {
                // Example: with 10 lines and maxLines 4, the offsets go 0, 4, 8. From 8, the next
                // page would start at 12, which is past 9, so the offset stays.
                this.scrollOffset = ((this.scrollOffset + this.maxLines > this.confirmLines.length - 1) ? this.scrollOffset : (this.scrollOffset + this.maxLines));
                break;
            }
            case 16: {
                // What confirm does depends on the dialog. Dialog 6 resets the pending state,
                // dialog 7 closes, and both drop the text. Dialog 1 closes the text panel, which
                // is also what key 131072 does in every case.
                if (this.comboX == 6) {
                    this.resetPendingState();
                    this.confirmLines = null;
                    this.confirmText = null;
                    break;
                }
                if (this.comboX == 7) {
                    this.setOpen(false);
                    this.confirmLines = null;
                    this.confirmText = null;
                    break;
                }
                if (this.comboX == 1) {
                    this.closeTextPanel();
                    break;
                }
                break;
            }
            case 131072: {
                this.closeTextPanel();
                break;
            }
        }
        this.gameContext.engine.clearKey();
    }
}
