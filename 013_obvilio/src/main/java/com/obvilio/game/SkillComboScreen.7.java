package com.obvilio.game;
import javax.microedition.lcdui.Graphics;

import com.obvilio.engine.GameCanvas;
import com.obvilio.engine.TileSet;

public final class SkillComboScreen {

    private GameDataTables itemData;
    private GameMain gameContext;
    private int textWidth;
    public int state = 0;
    private boolean actionPending;
    private int scrollOffset;
    private int maxLines;
    public static int highlightColor = 2752496;
    /**
     * Shared by all instances. The 30 rows match the 0..29 range the cursor is clamped to in
     * drawHint.
     */
    public static int[][] slotTable = new int[30][10];
    private static int COL_ITEM = 1;
    private static int COL_ATTR_A = 2;
    private static int COL_ATTR_D = 5;
    private static int COL_SOURCE = 8;
    public int[][] equipSlots = new int[8][10];
    private String description;
    private String[] descLines;
    private String[] confirmLines;
    private static final String[] enchantTags = {"@3", "@6"};
    StringBuffer descBuilder = new StringBuffer();
    StringBuffer lineBuilder = new StringBuffer();
    StringBuffer textBuffer = new StringBuffer();
    public TileSet itemSprites;
    public TileSet digitSprites;
    public TileSet labelSprites;
    private int columnCount;
    private int gridColumns;
    private int actionCount = 0;
    private int boxHeight2;
    private int boxWidth2;
    private int descTextX;
    private int boxBottom;
    public int scrollY;
    private int visibleLines;
    public int cursorY2;
    private int scrollStep;
    private static final String[] setNames = {"火云套装", "冰魄套装",
            "风雷套装"};
    /**
     * One row per setNames entry, each holding 4 item ids, matching the "/4" in the set line. Rows
     * are selected by typeToSlot.
     */
    private int[][] fireCloudSlots = {{5, 13, 21, 29}, {6, 14, 22, 30}, {7, 15, 23, 31}};
    private int[][] fireCloudOffsets = {{0, 0}, {1, 0}, {2, 0}};
    public int[][] spareSlots = new int[2][10];
    int hasUpgrade = 0;                      // 1 while buying from the shop list
    private int cellIndex;
    private int lastSelected = -1;
    public int[][] cells = new int[15][10];
    public int panelWidth = 235;
    private int rowHeight = 22;
    int contentY = contentTop + SkillComboScreen.titleHeight + 15;
    private static int borderSize = 2;
    private int footerY;                     // 0 = item trading, otherwise skill upgrade
    int pendingAction = 0;
    String tipText = null;
    String hintText = null;
    int actionState;
    int hintY;
    int hintOffset = 0;
    int confirmed;
    private StringBuffer hintBuffer = new StringBuffer();
    int hintHeight;
    int pageCount = 0;
    int arrowX;
    int arrowLeftX;
    int arrowRightX;
    int arrowTopY;
    int arrowBottomY;
    int arrowPhase = 0;
    int costMultiplier = 0;
    int dragSpeed = 9;
    int descItem;
    int dragIndex = 0;
    private boolean blinkOn;
    private byte blinkTimer2;
    private int dragCount;
    private int[] dragBuffer = new int[4];   // marquee x positions of the slot names
    int cursorX;
    int cursor = 0;
    private String currentName;
    public int areaHeight;
    public int areaWidth;
    public int textX2;
    public int textY;
    private static final String[] detailLabels = {"查看详情", "放弃任务"};
    int cursorY;
    public int detailState = 0;
    int detailScroll = 0;
    int colOffset = 0;
    public int[] slotTypes = {GameMain.SLOT_TYPE_FOURTH, GameMain.SLOT_TYPE_THIRD, GameMain.SLOT_TYPE_SECOND,
            GameMain.SLOT_TYPE_FIRST, GameMain.SLOT_TYPE_FIFTH, GameMain.SLOT_TYPE_SIXTH,
            GameMain.SLOT_TYPE_EIGHTH, GameMain.SLOT_TYPE_SEVENTH};
    public int[] slotValues = new int[8];
    public int counterValue;
    public int counterIndex = 0;

    public final void buildDescription2(int italicsOn, int sourceType) {
        int itemType = 0;
        switch (sourceType) {
            case 2: itemType = getSlotItem2(italicsOn); break;
            case 0: itemType = getColumnCost(italicsOn); break;
            case 1: itemType = getEquipItem(italicsOn); break;
        }

        // A source cell without an item leaves description null, and callers test for that.
        if (itemType == -1) {
            description = null;
            return;
        }
        // Both builders are reused across calls, so they are emptied first to avoid leftover text
        // from the previous item.
        descBuilder.delete(0, descBuilder.length());
        int originalSlot = itemData.getSlotKind(itemType);

        lineBuilder.delete(0, lineBuilder.length());
        if (originalSlot != -1) {
            lineBuilder.append("@").append(originalSlot);
            descBuilder.append((Object) lineBuilder)
                    .append(itemData.getEquipDesc(itemType)).append('|');
        } else {
            descBuilder.append(itemData.getEquipDesc(itemType));
        }

        descBuilder.append("&");
        switch (sourceType) {
            case 0:
                for (int i = COL_ATTR_A; i <= COL_ATTR_D; i++) {
                    addCount(italicsOn, i);
                }
                if (itemData.getEquipPrice(getColumnCost(italicsOn)) != 0) {
                    // The shown sale price is the stored price divided by 10 with integer
                    // truncation, so a price of 255 displays as 25.
                    descBuilder.append("售价：")
                            .append(itemData.getEquipPrice(getColumnCost(italicsOn)) / 10).append("&");
                } else {
                    descBuilder.append("该道具不能出售").append("&");
                }
                appendRequiredLevel(itemType);
                if (slotTable[italicsOn][COL_SOURCE] != -1) {
                    for (int i = GameDataTables.GEM_ATTR_FIRST; i <= GameDataTables.GEM_ATTR_LAST; i++) {
                        appendBonusRow(italicsOn, i);
                    }
                    descBuilder.append("&");
                }
                break;
            case 1:
                for (int i = COL_ATTR_A; i <= COL_ATTR_D; i++) {
                    appendGemLine(italicsOn, i);
                }
                appendRequiredLevel(itemType);
                if (equipSlots[italicsOn][COL_SOURCE] != -1) {
                    for (int i = GameDataTables.GEM_ATTR_FIRST; i <= GameDataTables.GEM_ATTR_LAST; i++) {
                        appendGemBonusRow(italicsOn, i);
                    }
                    descBuilder.append("&");
                }
                break;
            case 2:
                for (int i = COL_ATTR_A; i <= COL_ATTR_D; i++) {
                    appendLevelLine(italicsOn, i);
                }
                descBuilder.append("价格：").append(itemData.getEquipPrice(getSlotItem2(italicsOn))).append("&");
                appendRequiredLevel(itemType);
                break;
        }

        int setIndex = typeToSlot(itemType);
        if (setIndex != -1) {

            // Column 1 of fireCloudOffsets is the count shown as "n/4". Only a full set of 4
            // switches the bonus lines from tag "@6" to "@3".
            int torque = fireCloudOffsets[setIndex][1];

            String color = enchantTags[1];
            if (sourceType == 1) {
                descBuilder.append(enchantTags[0])
                        .append(setNames[setIndex])
                        .append("(")
                        .append(torque)
                        .append("/4)|&");
                if (torque == 4) {
                    color = enchantTags[0];
                }
            }
            for (int i = 0; i < fireCloudSlots[setIndex].length; i++) {
                int item = fireCloudSlots[setIndex][i];
                // Set bonuses are listed only when the stored value is negative, and they are
                // printed negated, so -30 shows as 30.
                if (itemData.getEquipBonusA(item) < 0) {
                    descBuilder.append(color).append(enchantLabels[0])
                            .append(-itemData.getEquipBonusA(item)).append("|  ");
                }
                if (itemData.getEquipBonusB(item) < 0) {
                    descBuilder.append(color).append(enchantLabels[1])
                            .append(-itemData.getEquipBonusB(item)).append("|  ");
                }
                if (itemData.getEquipBonusC(item) < 0) {
                    descBuilder.append(color).append(enchantLabels[2])
                            .append(-itemData.getEquipBonusC(item)).append("|  ");
                }
                if (itemData.getEquipBonusD(item) < 0) {
                    descBuilder.append(color).append(enchantLabels[3])
                            .append(-itemData.getEquipBonusD(item)).append("|  ");
                }
            }
            descBuilder.append("&");

        }
        String rawName = itemData.getEquipName(itemType);
        // Only the text after the first full-width colon is kept, so a name "A：B" adds "B".
        int openParenIndex = rawName.indexOf("：");
        if (openParenIndex != -1) { // full-width colon in the name detected

            descBuilder.append(rawName.substring(openParenIndex + 1, rawName.length())).append("&");
        } else {
            descBuilder.append(rawName).append("&");
        }
        description = descBuilder.toString();
    }

    private void drawFooterIcons(Graphics graphics, int x, int y, int width, int height) {
        drawPanelBase(graphics, x, y, width, height + 5);
        // The panel is drawn 5 px taller than height, so both corner icons are shifted down 4 px
        // to stay on its bottom edge.
        gameContext.pauseImages.draw(graphics, x + 3, y + height - gameContext.pauseImages.getOffsetY(27) - 3 + 4, 27);
        gameContext.pauseImages.draw(graphics, x + width - gameContext.pauseImages.getOffsetX(26) - 2, y + height - gameContext.pauseImages.getOffsetY(26) - 3 + 4, 26);
    }

    private void drawItemList(Graphics graphics) { //绘制状态箱子的道具
        // Shift binds more loosely than minus, so this is (240 - boxWidth2) / 2, which centres the
        // box; a width of 200 gives x = 20.
        drawPanel(graphics, 240 - boxWidth2 >> 1,
                contentY + (borderSize + rowHeight) * 3,
                boxWidth2,
                boxHeight2 - 5, false);

        int focus = -1;
        if (cellIndex != -1 || lastSelected != -1) {
            // The description is rebuilt only when the cursor moved since the last frame, or when
            // a sale forced a refresh through hintHeight == 1. Otherwise the wrapped lines from
            // earlier frames are reused.
            if (cellIndex == lastSelected && hintHeight != 1) {

            } else {
                focus = cellIndex;
                hintHeight = 0;
                if (footerY == 0) {
                    buildDescription(focus, 0);
                } else {
                    updateItemLine(getSlotItem2(focus));
                }
            }
        }
        if (focus != -1) {
            if (getColumnCost(focus) == -1) {
                description = null;
            }

            if (description == null) {
                description = "";
            } else {
                buildDescription2(focus, 0);
            }

            descLines = wrapLines(description, graphics.getFont(), boxWidth2 - 6);

            layoutText();
            if (descLines != null)
                descTextX = 120 - textWidth / 2;
        }

        if (drawTextLines(graphics, descLines, descTextX, scrollY,
                boxWidth2, boxHeight2 - 5 - 2 * (boxBottom - (contentY + (borderSize + rowHeight) * 3)),
                0, boxBottom, true, 0, null, highlightColor)) {

            scrollY = contentY + (borderSize + rowHeight) * 3 + 10;
            cursorY2 = 0;
        } else {
            if (descLines.length > 2) {
                // Same delay as in drawCosts: the text stays still for 11 frames, and it scrolls
                // only when there are more than 2 lines.
                if (cursorY2++ > 10) {
                    scrollY -= scrollStep;
                }
            }
        }

        // Marks the first focused cell as already described, so the next frame does not rebuild
        // the same text.
        if (lastSelected == -1 && cellIndex != -1) {
            lastSelected = cellIndex;
        }
    }

    private void drawHint() {      //快捷键

        // Records the position from before this frame's key is applied, so the comparisons below
        // can detect a real move. It stays -1 until drawItemList sets it.
        if (lastSelected != -1) {
            lastSelected = cellIndex;
        }

        switch (gameContext.engine.getKeyState()) {

            case 1:
                // Moving back stops at cell 0, and moving forward stops at cell 29, the last of
                // the 30 rows in slotTable.
                cellIndex = cellIndex - 1 < 0 ? cellIndex : cellIndex - 1;
                if (cellIndex != lastSelected) {
                    refreshCursor();
                }
                break;


            case 2:
                cellIndex = cellIndex + 1 > 29 ? cellIndex : cellIndex + 1;
                if (cellIndex != lastSelected) {
                    refreshCursor();
                }
                break;


            case 4:
                // Up only moves when the cursor is below the first row, so the subtraction can
                // never go below zero.
                if (cellIndex > columnCount - 1) {
                    cellIndex = cellIndex - columnCount < 0 ? -1 : cellIndex - columnCount;
                    refreshCursor();
                }
                if (cellIndex == -1) {
                    lastSelected = -1;
                }
                break;
            case 8:
                cellIndex = cellIndex + columnCount > 29 ? cellIndex : cellIndex + columnCount;
                refreshCursor();
                break;
            case 16:
            case 65536:
                // Items with a price of 0 or less open message panel 30 instead of a sale. Stacks
                // of more than one item go through the quantity panel 8 first, while a single item
                // goes straight to confirm panel 17.
                if (getColumnCost(cellIndex) >= 0) {
                    if (itemData.getEquipPrice(getColumnCost(cellIndex)) <= 0) {
                        openPanel(9, false, 30);
                    } else {
                        hintOffset = getSlotStack(cellIndex);
                        if (hintOffset != 1) {
                            pageCount = 1;
                            openPanel(8, false, 0);
                        } else {
                            pageCount = 1;
                            if (slotTable[cellIndex][COL_ITEM] >= 0) {
                                openPanel(17, false, 0);
                            }
                            // Clearing confirmed makes drawSellConfirm wrap its text again for the
                            // newly chosen item.
                            confirmed = 0;
                        }
                    }
                    pendingAction = 1;
                }
                break;


            case 131072:
                hintY = 0;
                openPanel(10, false, 0);
                hasUpgrade = 0;
                break;

            default:
                break;
        }

        // actionCount is 1 only while the cursor is past the columnCount * gridColumns cells of
        // the grid.
        if (cellIndex >= columnCount * gridColumns) {
            actionCount = 1;

        } else {
            actionCount = 0;

        }

        gameContext.engine.clearKey();
    }

    public final void drawSellConfirm(Graphics graphics, int x, int y, int width, int height) {
        hintBuffer.delete(0, hintBuffer.length());
        if (footerY == 0) {


            areaHeight = height;
            areaWidth = width;
            textY = y + 10;
            // Multiplying before dividing rounds only once: price 35 and count 3 give 105 / 10 =
            // 10 gold, whereas 35 / 10 * 3 would give 9.
            hintBuffer.append("出售道具").append(itemData.getEquipDesc(getColumnCost(cellIndex)))
                    .append("获得").append(itemData.getEquipPrice(getColumnCost(cellIndex)) * pageCount / 10)
                    .append("金币确定吗？");

            tipText = hintBuffer.toString();

            drawPanelBase(graphics, x, y, width, height);
        } else {
            hintBuffer.append("要消耗1技能点，");
            tipText = "要升级吗？";

            // Skill-upgrade mode draws two text lines, so the panel grows by one font height.
            height += GameCanvas.fontHeight;
            drawPanelBase(graphics, x, y, width, height);
        }
        if (footerY == 0) {
            // The confirm text is wrapped once per opening, and input handlers reset confirmed to
            // 0 to force a rewrap.
            if (confirmed == 0) {
                confirmLines = null;
                confirmLines = wrapLines(tipText, graphics.getFont(), areaWidth - 14);
                layoutText();
                confirmed = 1;
                scrollOffset = 0;
            }
            if (descLines != null) {
                textX2 = x + (width / 2) - textWidth / 2;
            }
            maxLines = areaHeight / GameCanvas.fontHeight - 2;

            // The clip is reset to the full 240x320 screen because drawPanelBase or earlier
            // drawing may have narrowed it.
            graphics.setClip(0, 0, 240, 320);
            drawTextLines(graphics, confirmLines, textX2, y + 10,
                    areaWidth, areaHeight, scrollOffset, textY, false, 0, null, highlightColor);
        } else {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0xc44100);
            graphics.drawString(hintBuffer.toString(), 120, y + 15, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString(tipText, 120, y + 15 + GameCanvas.fontHeight, Graphics.TOP | Graphics.HCENTER);
        }

        gameContext.pauseImages.draw(graphics, x + 3, y + height - gameContext.pauseImages.getOffsetY(27) - 3, 27);
        gameContext.pauseImages.draw(graphics, (x + width - gameContext.pauseImages.getOffsetX(26)) - 2, y + height - gameContext.pauseImages.getOffsetY(26) - 3, 26);
    }

    private void handleConfirmInput() {

        switch (gameContext.engine.getKeyState()) {

            case 16:
            case 65536:

                if (footerY == 0) {
                    if (hasUpgrade == 1) {

                        // The buy checks run in order: a full inventory (message 5), then the cap
                        // (message 16), then enough free space for the whole quantity (message
                        // 34). Gold is deducted only when all three pass.
                        if (isFullSlots()) {
                            openPanel(9, false, 5);
                        } else {
                            if (isCapped()) {
                                openPanel(9, false, 16);
                            } else {
                                if (countFreeSpace(cells[cellIndex][1]) >= costMultiplier) {

                                    gameContext.money -= itemData.getEquipPrice(cells[cellIndex][1]) * costMultiplier;


                                    // Items are added one at a time, so a quantity of 3 calls
                                    // addItem three times.
                                    for (int i = 0; i < costMultiplier; ++i) {
                                        addItem(cells[cellIndex][1]);
                                    }

                                    openPanel(9, false, 17);
                                } else {
                                    openPanel(9, false, 34);
                                }
                            }
                        }
                    } else {
                        // Gold is credited before removeCount because the price is read through
                        // getColumnCost(cellIndex); once the stack is removed, that cell may no
                        // longer resolve to the sold item. The formula must stay identical to the
                        // one in drawSellConfirm so the gold paid matches the gold promised.
                        gameContext.money += itemData.getEquipPrice(getColumnCost(cellIndex)) * pageCount / 10;
                        openPanel(9, false, 29);
                        removeCount(cellIndex, pageCount);


                        // Setting hintHeight to 1 makes drawItemList rebuild the description next
                        // frame even though the cursor has not moved, since the sold cell may now
                        // hold something else.
                        hintHeight = 1;
                    }
                } else {
                    int index = cells[cellIndex][1];

                    // checkUpgrade result 1 spends one skill point plus the skill's cost in gold,
                    // and -5 shows message 16. Any other result changes nothing.
                    switch (checkUpgrade(index)) {

                        case 1:
                            GameMain.skillPoints--;
                            gameContext.money -= itemData.getSkillHeal(index);

                            exitMenu(index);
                            setMessage(new StringBuffer().append("升级到").append(itemData.getSkillName(index)).toString());
                            openPanel(9, false, 6);
                            break;
                        case -5:
                            openPanel(9, false, 16);
                            break;

                    }

                }
                // Every confirm path resets these three flags, so the next prompt starts
                // unconfirmed and its text is wrapped again.
                actionState = 0;
                confirmed = 0;
                pendingAction = 0;
                break;
            case 131072:

                pendingAction = 0;
                actionState = 0;
                confirmed = 0;
                setOpen(false);
                break;


            default:
                break;
        }
        gameContext.engine.clearKey();
    }

    private void handleQuantityInput() {

        switch (gameContext.engine.getKeyState()) {
            case 4:
                // Keeps the sell quantity in 1..hintOffset, wrapping at both ends; with a stack of
                // 5, up from 5 gives 1 and down from 1 gives 5.
                if (pageCount < hintOffset) {
                    pageCount++;
                } else {
                    pageCount = 1;
                }
                break;

            case 8:
                if (pageCount > 1) {
                    pageCount--;
                } else {
                    pageCount = hintOffset;
                }
                break;
            case 16:
            case 65536:
                if (slotTable[cellIndex][COL_ITEM] >= 0) {
                    openPanel(17, false, 0);
                }
                confirmed = 0;
                break;


            case 131072:

                pendingAction = 0;

                setOpen(false);
                confirmed = 0;
                break;


            default:
                break;
        }
        gameContext.engine.clearKey();
    }

    public final void drawSellPrompt(Graphics graphics, int x, int y, int width, int height) {
        StringBuffer stringBuffer = new StringBuffer();
        String countText = new StringBuffer().append("").append(pageCount).toString();
        arrowX = 128;
        arrowLeftX = 123;
        arrowRightX = 133;
        // arrowPhase flips every frame, so the arrows above and below the count at x 128 jump 3 px
        // apart and back, blinking at half the frame rate.
        if (arrowPhase == 0) {
            arrowPhase = 1;
        } else {
            arrowPhase = 0;
        }

        if (arrowPhase == 0) {
            arrowTopY = y;
            arrowBottomY = y;
        } else {
            arrowTopY = y - 3;
            arrowBottomY = y + 3;
        }

        stringBuffer = stringBuffer.append("卖出").append(" ");
        tipText = stringBuffer.toString();
        drawPanelBase(graphics, x, y, width, height);

        graphics.setClip(0, 0, 240, 320);


        graphics.setColor(0xfee7ae);
        // The upper triangle points up over y+10..y+15 and the lower one points down over
        // y+35..y+39, bracketing the count drawn at y+15.
        graphics.fillTriangle(arrowX, arrowTopY + 10, arrowLeftX, arrowTopY + 15, arrowRightX, arrowTopY + 15);
        graphics.fillTriangle(arrowX, arrowBottomY + 40 - 1, arrowLeftX + 1, arrowBottomY + 40 - 5, arrowRightX - 1, arrowBottomY + 40 - 5);


        gameContext.pauseImages.draw(graphics, x + 3, y + height - gameContext.pauseImages.getOffsetY(27) - 3, 27);
        gameContext.pauseImages.draw(graphics, (x + width - gameContext.pauseImages.getOffsetX(26)) - 2, y + height - gameContext.pauseImages.getOffsetY(26) - 3, 26);


        graphics.setClip(0, 0, 240, 320);


        graphics.setColor(0x3ded8c);
        if (footerY == 0) {
            graphics.drawString(tipText, 110, y + 15, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString("个", 140, y + 15, Graphics.TOP | Graphics.HCENTER);
            graphics.setColor(0xfeda69);
            graphics.drawString(countText, 128, y + 15, Graphics.TOP | Graphics.HCENTER);
        } else {
            graphics.drawString(stringBuffer.toString(), 120, y + 15, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString(tipText, 120, y + 15 + GameCanvas.fontHeight, Graphics.TOP | Graphics.HCENTER);
        }
    }

    private void handleUpgradeInput() {

        switch (gameContext.engine.getKeyState()) {
            case 4:
                // Keeps the buy quantity in 1..dragSpeed (9), wrapping at both ends the same way
                // as the sell quantity.
                if (costMultiplier < dragSpeed) {
                    costMultiplier++;
                } else {
                    costMultiplier = 1;
                }
                break;

            case 8:
                if (costMultiplier > 1) {
                    costMultiplier--;
                } else {
                    costMultiplier = dragSpeed;
                }
                break;
            case 16:
            case 65536:
                // The purchase confirm panel opens only when the selected shop cell holds an item.
                if (cells[cellIndex][COL_ITEM] >= 0) {
                    openPanel(11, false, 0);
                }
                actionState = 0;
                break;


            case 131072:
                pendingAction = 0;
                setOpen(false);
                actionState = 0;
                break;



            default:
                break;
        }
        gameContext.engine.clearKey();
    }

    public final void drawBuyPrompt(Graphics graphics, int x, int y, int width, int height) {
        StringBuffer stringBuffer = new StringBuffer();
        String countstring = new StringBuffer().append("").append(costMultiplier).toString();
        arrowX = 128;
        arrowLeftX = 123;
        arrowRightX = 133;
        if (arrowPhase == 0) {
            arrowPhase = 1;
        } else {
            arrowPhase = 0;
        }

        if (arrowPhase == 0) {
            arrowTopY = y;
            arrowBottomY = y;
        } else {
            arrowTopY = y - 3;
            arrowBottomY = y + 3;
        }

        stringBuffer = stringBuffer.append("购买").append(" ");
        tipText = stringBuffer.toString();
        drawPanelBase(graphics, x, y, width, height);

        graphics.setClip(0, 0, 240, 320);


        graphics.setColor(0xfee7ae);
        graphics.fillTriangle(arrowX, arrowTopY + 10, arrowLeftX, arrowTopY + 15, arrowRightX, arrowTopY + 15);
        graphics.fillTriangle(arrowX, arrowBottomY + 40 - 1, arrowLeftX + 1, arrowBottomY + 40 - 5, arrowRightX - 1, arrowBottomY + 40 - 5);


        gameContext.pauseImages.draw(graphics, x + 3, y + height - gameContext.pauseImages.getOffsetY(27) - 3, 27);
        gameContext.pauseImages.draw(graphics, (x + width - gameContext.pauseImages.getOffsetX(26)) - 2, y + height - gameContext.pauseImages.getOffsetY(26) - 3, 26);


        graphics.setClip(0, 0, 240, 320);


        graphics.setColor(0x3ded8c);
        graphics.drawString(tipText, 110, y + 15, Graphics.TOP | Graphics.HCENTER);
        graphics.drawString("个", 140, y + 15, Graphics.TOP | Graphics.HCENTER);
        graphics.setColor(0xfeda69);
        graphics.drawString(countstring, 128, y + 15, Graphics.TOP | Graphics.HCENTER);
    }

    public final void drawItems(Graphics graphics) {
        switch (state) {

            // State 0 is a one-frame setup: it resets the marquees to the clip edge at x 72 and
            // re-lays out the tip area, then returns without drawing.
            case 0:
                if (cursor == 0) {
                    cursorX = graphics.getFont().getHeight();
                    graphics.getFont().substringWidth("我", 0, 1);
                    cursor = 1;
                    dragCount = 0;
                }
                dragIndex = 0;
                for (int i = 0; i < dragBuffer.length; ++i) {
                    dragBuffer[i] = 72;
                }
                setupTipArea(141, 196);
                state++;
                return;

            case 1:
                if (cursor == 0) {
                    cursorX = graphics.getFont().getHeight();
                    graphics.getFont().substringWidth("我", 0, 1);
                    cursor = 1;
                    cursorY2 = 0;
                }
                gameContext.drawPanelBox(graphics, 0, 0, 240, 295);
                drawSlots(graphics);
                drawCosts(graphics);
                drawFrame(graphics);
                // A pending event opens panel 19 and consumes the event, and input is skipped for
                // that frame.
                if (gameContext.pendingEvent == 1) {
                    openPanel(19, false, 0);
                    gameContext.pendingEvent = 0;
                } else {
                    if (!actionPending) {
                        handleMainInput();
                    } else {
                        closeMenu();
                    }
                }
                break;

            default:
                return;
        }
    }

    public final void drawSlots(Graphics graphics) { //绘制道具目标槽
        drawPanel(graphics, 17, 12, 206, 123, true);
        digitSprites.draw(graphics, 31, 40 - digitSprites.getOffsetY(43), 43);
        digitSprites.draw(graphics, 31, 72 - digitSprites.getOffsetY(42), 42);
        graphics.setColor(highlightColor);
        for (int i = 0; i < itemData.getSlotArray().length; ++i) {

            // A separator is drawn under every row except index 3.
            if (i != 3)
                gameContext.pauseImages.draw(graphics, (240 - gameContext.pauseImages.getOffsetX(5)) / 2, 42 + i * 32, 5);

            if (itemData.getSlotItem(i) != -1) {
                // This clip stays set after the loop; the blink frames at x 195 still fall inside
                // 72..202.
                graphics.setClip(72, 0, 130, 320);
                currentName = itemData.getQuestText(i);
                int width = graphics.getFont().stringWidth(currentName);
                graphics.drawString(currentName, dragBuffer[i], 40 + i * 32, Graphics.BOTTOM | Graphics.LEFT);
                // Only names wider than the 130 px clip scroll. They move 2 px left per frame and
                // restart at x 72 once the whole name has passed x 0; a 200 px name restarts after
                // reaching -201.
                if (width > 130) {
                    dragBuffer[i] -= 2;
                    if (dragBuffer[i] + width < 0) {
                        dragBuffer[i] = 72;
                    }
                }
            }

            if (i == descItem) {
                if (blinkOn) {
                    gameContext.pauseImages.drawPart(graphics, 195, 25 + i * 32, GameMain.BLINK_FRAME_ON, 0, 0);
                    // The blink frame flips each time the timer drops below zero and is then reset
                    // to 2, so the frame changes every third frame. The first flip comes after one
                    // frame, since the byte starts at 0.
                    if (--blinkTimer2 < 0) {
                        blinkOn = false;
                        blinkTimer2 = 2;
                    }
                } else {
                    gameContext.pauseImages.drawPart(graphics, 195, 25 + i * 32, GameMain.BLINK_FRAME_OFF, 0, 0);
                    if (--blinkTimer2 < 0) {
                        blinkOn = true;
                        blinkTimer2 = 2;
                    }
                }
            }
        }

    }

    public final void drawCosts(Graphics graphics) {   //绘制道具详细信息
        int i = 0;
        drawPanel(graphics, 17, 141, 206, 141, true);
        if (itemData.getSlotItem(descItem) != -1) {
            if (dragIndex == 0) {
                descLines = wrapLines(itemData.getQuestTitle(descItem), graphics.getFont(), 196);
                layoutText();
                descTextX = 120 - textWidth / 2;
                dragIndex = 1;
            }
            // drawTextLines returning true resets the scroll to the top and restarts the wait
            // counter.
            if (drawTextLines(graphics, descLines, descTextX, scrollY + i,
                    boxWidth2, boxHeight2 - GameCanvas.fontHeight - 10, 0, boxBottom + i, true, 0, null,
                    highlightColor)) {
                scrollY = 320 - boxHeight2 - 38 + 5;

                cursorY2 = 0;
                return;
            }
            // Scrolling begins only when the text has more lines than fit. It starts after
            // cursorY2 has counted 0..10, so the text holds still for 11 frames.
            if (descLines.length > visibleLines && cursorY2++ > 10)
                scrollY -= scrollStep;
        }
    }

    public final void refreshList() {
        if (!gameContext.pendingExit) {
            state = 0;
            setOpen(false);
            syncCounts();
            // Both branches close the screen and sync counts first. Only the follow-up differs: a
            // slot spin unless scene is 5, or finishDialog when an exit is pending.
            if (gameContext.scene != 5) {
                gameContext.scheduleSlotSpin();
            }
        } else {
            state = 0;
            setOpen(false);
            syncCounts();
            gameContext.finishDialog();
        }
    }

    private void handleMainInput() {
        switch (gameContext.engine.getKeyState()) {
            case 4:
                // descItem wraps in 0..3. Clearing dragIndex makes drawCosts wrap the newly
                // selected text again.
                descItem--;
                if (descItem < 0) {
                    descItem = 3;
                }
                dragIndex = 0;
                setupTipArea(141, 196);
                break;

            case 8:
                descItem++;
                if (descItem >= 4) {
                    descItem = 0;
                }
                dragIndex = 0;
                setupTipArea(141, 196);
                break;

            case 16:
                if (itemData.getSlotItem(descItem) != -1) {
                    openPanel(15, false, 0);
                    detailScroll = 0;
                }
                break;
            case 131072:
                refreshList();
                // Clearing cursor makes the font height be measured again the next time the screen
                // opens.
                descItem = 0;
                cursor = 0;
                break;



            default:
                break;
        }
        gameContext.engine.clearKey();
    }

    private void drawListBox(Graphics graphics, int i, int j, int k, int l) {
        graphics.setClip(0, 0, 240, 320);
        drawPanelBase(graphics, i, j, k, l);

        graphics.setClip(0, 0, 240, 320);
        for (int i1 = 0; i1 < detailLabels.length; i1++) {
            if (i1 != cursorY) {
                graphics.setColor(0x3ded8c);
            } else {
                graphics.setColor(0xfeda69);
            }

            // Label 0 is drawn one line (fontHeight + 3) above the vertical centre and label 1 at
            // the centre. The selected label is drawn in 0xfeda69.
            graphics.drawString(detailLabels[i1], i + (k >> 1), j + (l >> 1) + (i1 - 1) * (GameCanvas.fontHeight + 3), Graphics.TOP | Graphics.HCENTER);
        }
        gameContext.pauseImages.draw(graphics, i + 3, j + l - gameContext.pauseImages.getOffsetY(27) - 3, 27);
        gameContext.pauseImages.draw(graphics, (i + k - gameContext.pauseImages.getOffsetX(26)) - 2, j + l - gameContext.pauseImages.getOffsetY(26) - 3, 26);
    }

    private void handleTabInput() {
        switch (gameContext.engine.getKeyState()) {

            // With two labels, up and down both just toggle cursorY between 0 and 1.
            case 4:
                if (cursorY == 0) {
                    cursorY = 1;
                } else {
                    cursorY = 0;
                }
                break;

            case 8:
                if (cursorY == 1) {
                    cursorY = 0;
                } else {
                    cursorY = 1;
                }
                break;



            case 16:
            case 65536:
                setOpen(false);

                if (cursorY == 0) {
                    openPanel(15, false, 0);
                } else {
                    // Choosing the second label on slot 0 opens message 18 instead of panel 14.
                    if (descItem == 0) {
                        openPanel(9, false, 18);
                    } else {
                        openPanel(14, false, 0);
                        colOffset = 0;
                    }
                }
                cursorY = 0;
                break;


            case 131072:
                // Backing out clears the player's pending item and resets GameWorld.state before
                // closing.
                gameContext.player.pendingItem = null;

                GameWorld.state = 0;
                refreshList();

                state = 0;
                setOpen(false);
                break;

            default:
                break;
        }
        gameContext.engine.clearKey();
    }


}
