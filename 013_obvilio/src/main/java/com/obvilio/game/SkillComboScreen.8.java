package com.obvilio.game;

import com.obvilio.engine.Fonts;
import com.obvilio.engine.SpriteSheet;
import com.obvilio.util.NumberDrawer;
import javax.microedition.lcdui.Graphics;

/**
 * Draws and handles input for the stat page, the quest detail and abandon dialogs, the hint
 * toggle, the skill slot list and the minimap, all on a 240x320 screen.
 */
public final class SkillComboScreen {
    private QuestManager questManager;
    private GameCanvas canvas;
    private int textBlockWidth;
    /**
     * Shared by the stat page and the map view. Step 0 runs one-time setup and falls through to
     * step 1, so resetting it to 0 re-runs setup on the next frame.
     */
    public int drawStep = 0;
    private boolean detailMode;
    private int scrollLine;
    private int visibleLines;
    public static int textColor = 2752496;
    public static int[][] records = new int[30][10];
    private String[] descriptionLines;
    private String[] messageLines;
    StringBuffer textBuffer = new StringBuffer();
    public SpriteSheet miscSprites;
    public SpriteSheet statusSprites;
    public SpriteSheet skillSprites;
    public int originX;
    public int originY;
    public int strength = 25;
    public int vitality = 6;
    public int agility = 1;
    public int spirit = 10;
    private int slotAnimTick;
    private int slotSubIndex;
    private int comboBoxX;
    private int comboBoxY;
    private int comboBoxWidth;
    private int comboBoxOffset;
    int dialogWidth = 150;
    public int panelWidth = 150;
    public int panelHeight = 235;
    /**
     * Shift binds looser than minus, so this is (240 - 150) >> 1 = 45, which centres the panel
     * horizontally.
     */
    int panelX = 240 - panelWidth >> 1;
    /**
     * Same precedence: (320 - 235) >> 1 = 42.
     */
    int panelY = 320 - panelHeight >> 1;
    int panelContentY = panelY + SkillComboScreen.headerHeight + 15;
    String message = null;
    String secondMessage = null;
    int pageIndex = 0;
    int menuCursor;
    int selectedTask;
    int taskCursor = 0;
    private int statCursor;
    int iconHeight;
    int statsInitialized = 0;
    public int boxHeight;
    public int boxWidth;
    public int textX;
    public int textY;
    public int taskHintOn = 0;
    int taskTextReady = 0;
    int abandonTextReady = 0;
    public int[] statLabels = {GameCanvas.LABEL_LEFT_FIRST, GameCanvas.LABEL_LEFT_SECOND, GameCanvas.LABEL_LEFT_THIRD,
            GameCanvas.LABEL_LEFT_FOURTH, GameCanvas.LABEL_RIGHT_FIRST, GameCanvas.LABEL_RIGHT_SECOND,
            GameCanvas.LABEL_RIGHT_THIRD, GameCanvas.LABEL_RIGHT_FOURTH};
    public int[] statValues = new int[8];
    public int slotCapacity = 2;
    /**
     * Entries index skillSlots, and -1 marks an empty equipped position.
     */
    public int[] equippedSlots = {-1, -1};
    /**
     * Holds the skillSlots index that is shown with icon 11 and the ultimate label instead of its
     * own skill.
     */
    public int[] ultimateSlot = {0};
    private int listTop;
    private int listCursor = -1;
    private int blinkTick = 0;
    private int highlightRow;
    private int mapViewX;
    private int mapViewY;
    private int mapScaleShift;
    private int mapViewWidth;
    private int mapViewHeight;
    private int mapScreenX;
    private int mapScreenY;
    private int mapScrollStep;
    public int mapMode;
    private int mapMinX;
    private int mapMaxX;
    private int mapMinY;
    private int mapMaxY;
    // 每个槽位：0-7 为技能数值，8 为技能编号（-1 表示空位），9 为附加值
    public int[][] skillSlots = new int[11][10];
    public int auxState = 0;
    // 各关卡小地图的横向分界（以 16 像素图块为单位）
    private static final int[] STAGE_MAP_LIMITS = {80, -1, 254, 246, 256, -1, 275, 207, -1, -1, -1, -1, -1};
    public boolean busy;
    public int targetIndex;
    public int[][] slotBackup = new int[11][10];

    private void drawHintToggleDialog(Graphics graphics, int x, int y, int width, int height) {
        drawPanel(graphics, x, y, width, height);
        StringBuffer buffer;
        (buffer = new StringBuffer()).append("\u5f00\u542f/\u5173\u95ed\u4efb\u52a1\u63d0\u793a");
        message = buffer.toString();
        canvas.uiSprites.draw(graphics, x + 3, y + height - canvas.uiSprites.getHeight(27) - 3, 27);
        canvas.uiSprites.draw(graphics, x + width - canvas.uiSprites.getWidth(26) - 2, y + height - canvas.uiSprites.getHeight(26) - 3, 26);
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(12861696);
        graphics.drawString(message, 120, y + 15, 17);
    }

    /**
     * Both confirm keys flip taskHintOn between 0 and 1 and open notice 31 when it turns off or
     * notice 32 when it turns on. The back key returns to page 12 with no change.
     */
    private void handleHintToggleInput() {
        int key;
        switch (key = canvas.input.getKey()) {
            case 16:
            case 65536:
                if (taskHintOn == 1) {
                    openPage(9, false, 31);
                    taskHintOn = 0;
                } else {
                    openPage(9, false, 32);
                    taskHintOn = 1;
                }
                closeCurrentPage();
                openPage(12, false, 0);
                break;
            case 131072:
                closeCurrentPage();
                openPage(12, false, 0);
                break;
            default:
                break;
        }
        canvas.input.clearKey();
    }

    /**
     * The quest text is wrapped only once per opening, guarded by taskTextReady. The detail and
     * abandon handlers reset that flag so the next opening wraps again.
     */
    public final void drawTaskDetail(Graphics graphics, int x, int y, int width, int height) {
        drawPanel(graphics, x, y, width, height);
        this.boxHeight = height;
        this.boxWidth = width;
        textY = y + 10;
        StringBuffer buffer;
        (buffer = new StringBuffer()).append(questManager.getQuestText(selectedTask));
        message = buffer.toString();
        if (taskTextReady == 0) {
            messageLines = null;
            messageLines = wrapText(message, graphics.getFont(), this.boxWidth - 14);
            measureLines();
            taskTextReady = 1;
            scrollLine = 0;
        }
        if (descriptionLines != null) {
            textX = x + width / 2 - textBlockWidth / 2;
        }
        // Keeps two line heights free for the icons. For example, a height of 150 with a 15-pixel
        // line gives 8 visible lines.
        visibleLines = this.boxHeight / Fonts.lineHeight - 2;
        drawTextLines(graphics, messageLines, textX, textY, this.boxWidth, visibleLines * Fonts.lineHeight, scrollLine, textY, false, 1, null, textColor);
        canvas.uiSprites.draw(graphics, x + width - canvas.uiSprites.getWidth(26) - 2, y + height - canvas.uiSprites.getHeight(26) - 3, 26);
        // 文字超出一页时显示上下翻页箭头
        if (visibleLines <= messageLines.length - 1) {
            if (scrollLine >= visibleLines) {
                canvas.uiSprites.draw(graphics, 240 - canvas.uiSprites.getWidth(32) >> 1, y - canvas.uiSprites.getWidth(32), 12320);
            }
            if (scrollLine + visibleLines <= messageLines.length - 1 || visibleLines >= messageLines.length - 1) {
                canvas.uiSprites.draw(graphics, 240 - canvas.uiSprites.getWidth(32) >> 1, y + height, 4128);
            }
            if (scrollLine + visibleLines > messageLines.length - 1 && scrollLine < visibleLines) {
                canvas.uiSprites.draw(graphics, 240 - canvas.uiSprites.getWidth(32) >> 1, y - canvas.uiSprites.getWidth(32), 12320);
                canvas.uiSprites.draw(graphics, 240 - canvas.uiSprites.getWidth(32) >> 1, y + height, 4128);
            }
        }
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(16777215);
        graphics.drawString("\u653e\u5f03", x + 3, y + height - 2, 36);
    }

    /**
     * Up and down scroll by a whole page. With 20 lines and 8 visible, the scroll goes 0, 8, 16
     * and then stays at 16 because 24 is past the last line (19). Up clamps at 0.
     */
    public final void handleTaskDetailInput() {
        int key;
        switch (key = canvas.input.getKey()) {
            case 4:
                scrollLine = scrollLine - visibleLines < 0 ? 0 : scrollLine - visibleLines;
                break;
            case 8:
                scrollLine = scrollLine + visibleLines > messageLines.length - 1 ? scrollLine : scrollLine + visibleLines;
                break;
            case 16:
            case 65536:
                // Quest 0 cannot be abandoned and gets notice 18 instead. For other quests, both
                // text flags are cleared so the confirm dialog and a later detail view re-wrap
                // their own text.
                if (selectedTask != 0) {
                    openPage(14, false, 0);
                    abandonTextReady = 0;
                    taskTextReady = 0;
                    taskCursor = 0;
                    break;
                }
                openPage(9, false, 18);
                break;
            case 131072:
                taskTextReady = 0;
                scrollLine = 0;
                closeDialog(false);
                break;
            default:
                break;
        }
        canvas.input.clearKey();
    }

    /**
     * The box height is derived from the wrapped line count rather than passed in. With 2 lines, a
     * 15-pixel line and a 12-pixel icon, it is 2*15 + 12 + 15 = 57.
     */
    public final void drawAbandonConfirm(Graphics graphics, int x, int y, int width, int height) {
        this.boxWidth = width;
        textY = y + 10;
        StringBuffer buffer;
        (buffer = new StringBuffer()).append("\u786e\u5b9a\u653e\u5f03\u5f53\u524d\u4efb\u52a1\u5417\uff1f");
        message = buffer.toString();
        if (abandonTextReady == 0) {
            messageLines = null;
            messageLines = wrapText(message, graphics.getFont(), this.boxWidth - 14);
            measureLines();
            abandonTextReady = 1;
            scrollLine = 0;
        }
        if (messageLines != null) {
            textX = x + width / 2 - textBlockWidth / 2;
        }
        visibleLines = boxHeight / Fonts.lineHeight - 2;
        boxHeight = messageLines.length * Fonts.lineHeight + canvas.uiSprites.getHeight(27) + 15;
        drawPanel(graphics, x, y, width, boxHeight);
        graphics.setClip(0, 0, 240, 320);
        drawTextLines(graphics, messageLines, textX, textY, this.boxWidth, boxHeight, scrollLine, textY, false, 0, null, textColor);
        canvas.uiSprites.draw(graphics, x + 3, y + boxHeight - canvas.uiSprites.getHeight(27) - 3, 27);
        canvas.uiSprites.draw(graphics, x + width - canvas.uiSprites.getWidth(26) - 2, y + boxHeight - canvas.uiSprites.getHeight(26) - 3, 26);
    }

    /**
     * Confirming sets the selected quest's state to -1. Either key closes the dialog.
     */
    public final void handleAbandonConfirmInput() {
        int key;
        switch (key = canvas.input.getKey()) {
            case 16:
            case 65536:
                questManager.setQuestState(selectedTask, -1);
                closeDialog(false);
                break;
            case 131072:
                closeDialog(false);
                break;
            default:
                break;
        }
        canvas.input.clearKey();
    }

    public final void drawStatusScreen(Graphics graphics) {
        switch (drawStep) {
            case 0:
                if (statsInitialized == 0) {
                    iconHeight = statusSprites.getHeight(31);
                    // The result of this call is not used.
                    graphics.getFont().substringWidth("\u6211", 0, 1);
                    statsInitialized = 1;
                    statCursor = 0;
                }
                drawStep++;
                // 初始化后直接继续绘制
            case 1:
                canvas.drawBackground(graphics, 0, 0, 240, 295);
                drawStatPanel(graphics);
                drawStatDescription(graphics);
                drawCommonOverlay(graphics);
                // A pending notice opens page 19 and skips input for this frame, so the key stays
                // unread until the notice closes.
                if (canvas.pendingNotice == 1) {
                    openPage(19, false, 0);
                    canvas.pendingNotice = 0;
                    return;
                }
                if (!detailMode) {
                    handleStatInput();
                    return;
                }
                handleDetailInput();
                break;
            default:
                break;
        }
    }

    /**
     * Slots 0-3 hold values derived by the getters and fill the left column. Slots 4-7 hold the
     * four raw attributes and fill the right column. statLabels follows the same order.
     */
    public final void drawStatPanel(Graphics graphics) {
        statValues[0] = getHealth();
        statValues[1] = getMana();
        statValues[2] = getAttack();
        statValues[3] = getArmor();
        statValues[4] = strength;
        statValues[5] = vitality;
        statValues[6] = agility;
        statValues[7] = spirit;
        int labelX = 0;
        int labelY = 0;
        int valueX = 0;
        int valueY = 0;
        int rightLabelX = 0;
        int rightLabelY = 0;
        int rightValueX = 0;
        int rightValueY = 0;
        drawFrameBox(graphics, 17, 12, 206, 105, true);
        statusSprites.draw(graphics, 71, 124, 40);
        statusSprites.draw(graphics, 71, 141, 41);
        int statPointsWidth = NumberDrawer.measure(statusSprites, GameCanvas.statPoints, 10, 1);
        NumberDrawer.draw(graphics, statusSprites, 71 + statusSprites.getWidth(40) + statPointsWidth + 12, 123 + statusSprites.getHeight(40) - statusSprites.getHeight(10), GameCanvas.statPoints, false, 10);
        int bonusPointsWidth = NumberDrawer.measure(statusSprites, GameCanvas.bonusPoints, 10, 1);
        NumberDrawer.draw(graphics, statusSprites, 71 + statusSprites.getWidth(41) + bonusPointsWidth + 12, 140 + statusSprites.getHeight(41) - statusSprites.getHeight(10), GameCanvas.bonusPoints, false, 10);
        // Rows are iconHeight + 13 apart. With an iconHeight of 12, the rows start at y 21, 46, 71
        // and 96. Separators sit under rows 0-2 only.
        for (int row = 0; row < 4; row++) {
            if (row != 3) {
                canvas.uiSprites.draw(graphics, (240 - canvas.uiSprites.getWidth(5)) / 2, 21 + (iconHeight + 13) * row + iconHeight + 6, 5);
            }
            statusSprites.drawTransformed(graphics, 33, 21 + (iconHeight + 13) * row, statLabels[row], 0, 0);
            int leftWidth = NumberDrawer.measure(statusSprites, statValues[row], 10, 1);
            NumberDrawer.draw(graphics, statusSprites, 33 + statusSprites.getWidth(statLabels[row]) + leftWidth + 17, 20 + (iconHeight + 13) * row + statusSprites.getHeight(statLabels[row]) - statusSprites.getHeight(10),
                    statValues[row], false, 10);
            statusSprites.drawTransformed(graphics, 125, 21 + (iconHeight + 13) * row, statLabels[row + 4], 0, 0);
            int rightWidth = NumberDrawer.measure(statusSprites, statValues[row + 4], 10, 1);
            NumberDrawer.draw(graphics, statusSprites, 125 + statusSprites.getWidth(statLabels[row + 4]) + rightWidth + 17,
                    20 + (iconHeight + 13) * row + statusSprites.getHeight(statLabels[row + 4]) - statusSprites.getHeight(10), statValues[row + 4], false, 10);
            int key;
            // The key is read while drawing, so the pressed arrow shows only on the cursor row
            // while key 16 is still held.
            if ((key = canvas.input.getKey()) == 16 && GameCanvas.statPoints >= 0 && row == statCursor) {
                canvas.uiSprites.drawTransformed(graphics, 195, 21 + (iconHeight + 13) * statCursor, GameCanvas.ARROW_PRESSED, 0, 0);
            } else {
                canvas.uiSprites.draw(graphics, 195, 21 + (iconHeight + 13) * row, GameCanvas.ARROW_NORMAL);
            }
        }
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(16711373);
        graphics.drawRect(194, 20 + (iconHeight + 13) * statCursor, 14, 13);
    }

    /**
     * The cursor wraps within 0..3 and maps to strength, vitality, agility and spirit, the
     * right-hand column where the arrows are drawn. Key 16 spends one point only when statPoints
     * is above zero.
     */
    public final void handleStatInput() {
        int key;
        switch (key = canvas.input.getKey()) {
            case 4:
                statCursor--;
                if (statCursor < 0) {
                    statCursor = 3;
                }
                break;
            case 8:
                statCursor++;
                if (statCursor == 4) {
                    statCursor = 0;
                }
                break;
            case 16:
                // 消耗一个属性点提升所选属性
                switch (statCursor) {
                    case 0:
                        if (GameCanvas.statPoints > 0) {
                            strength++;
                            GameCanvas.statPoints--;
                        }
                        break;
                    case 1:
                        if (GameCanvas.statPoints > 0) {
                            vitality++;
                            GameCanvas.statPoints--;
                        }
                        break;
                    case 2:
                        if (GameCanvas.statPoints > 0) {
                            agility++;
                            GameCanvas.statPoints--;
                        }
                        break;
                    case 3:
                        if (GameCanvas.statPoints > 0) {
                            spirit++;
                            GameCanvas.statPoints--;
                        }
                        break;
                    default:
                        break;
                }
                break;
            // Leaving resets the cursor so the next opening starts on the first attribute, and
            // clears canvas.statusOpen.
            case 131072:
                closeScreen();
                statCursor = 0;
                canvas.statusOpen = false;
                break;
            default:
                break;
        }
        canvas.input.clearKey();
    }

    /**
     * The description is re-wrapped every frame from statDescriptions[statCursor], so that array
     * needs at least four entries. The text sits 10 pixels inside the box: 17 + 10 = 27, and 206 -
     * 20 = 186 wide.
     */
    public final void drawStatDescription(Graphics graphics) {
        int lineX = 0;
        int lineY = 0;
        drawFrameBox(graphics, 17, 162, 206, 121, true);
        measureLines();
        graphics.setClip(0, 0, 240, 320);
        descriptionLines = wrapText(statDescriptions[statCursor], graphics.getFont(), 186);
        drawTextLines(graphics, descriptionLines, 27, 167, 186, 111, 0, 167, true, 0, null, textColor);
    }

    /**
     * Clamped at 8. For example, a capacity of 7 plus 3 gives 8.
     */
    public final void addSlotCapacity(int amount) {
        slotCapacity = slotCapacity + amount > 8 ? 8 : slotCapacity + amount;
    }

    public final void setEquippedSlot(int index, int slot) {
        equippedSlots[index] = slot;
    }

    /**
     * The parameters are ignored. Slot 0 gets id -2, which makes the list's confirm key open menu
     * type 1, and it becomes the ultimate slot.
     */
    private void resetUltimateSlot(int index, int value) {
        ultimateSlot[0] = 0;
        skillSlots[0][8] = -2;
        skillSlots[0][9] = 0;
    }

    /**
     * Every field, including the id at index 8, becomes -1, which marks every slot as empty.
     */
    private void clearSkillSlots() {
        for (int slot = 0; slot < skillSlots.length; slot++) {
            for (int field = 0; field < skillSlots[slot].length; field++) {
                skillSlots[slot][field] = -1;
            }
        }
    }

    /**
     * Keeps the selected slot inside the 6-row window. Selecting slot 8 with listTop 0 moves
     * listTop to 3, so rows 3..8 show.
     */
    private void selectSlot(int slot) {
        if (slot >= listTop + 6) {
            listTop = slot - 5;
        }
        this.listCursor = slot;
        slotAnimTick = 0;
        slotSubIndex = -1;
        refreshSelection();
    }

    public final boolean learnSkill(int skillId) {
        int slot;
        if ((slot = findFreeSlot(skillId)) == -1) {
            return false;
        }
        System.arraycopy(SkillData.skillStats[skillId], 0, skillSlots[slot], 0, SkillData.skillStats[skillId].length);
        skillSlots[slot][8] = skillId;
        skillSlots[slot][9] = 0;
        selectSlot(slot);
        return true;
    }

    /**
     * Copies only the 8 stat values of slot 0 and gives them the new id, so the learned skill
     * inherits slot 0's numbers.
     */
    public final boolean learnSkillFromBase(int skillId) {
        int slot;
        if ((slot = findFreeSlot(skillId)) == -1) {
            return false;
        }
        System.arraycopy(skillSlots[0], 0, skillSlots[slot], 0, 8);
        skillSlots[slot][8] = skillId;
        skillSlots[slot][9] = 0;
        selectSlot(slot);
        return true;
    }

    // 已学过该技能时返回 -1，否则返回第一个空槽位（没有则为 -1）
    private int findFreeSlot(int skillId) {
        for (int slot = 0; slot < skillSlots.length; slot++) {
            if (skillSlots[slot][8] == skillId) {
                return -1;
            }
        }
        int freeSlot = -1;
        for (int slot = 1; slot < skillSlots.length; slot++) {
            if (skillSlots[slot][8] == -1) {
                freeSlot = slot;
                break;
            }
        }
        return freeSlot;
    }

    private String getSkillName(int skillId) {
        if (skillId != -1) {
            return SkillData.skillNames[skillId];
        }
        return null;
    }

    private int getSlotIcon(int slot) {
        // The ultimate slot always shows icon 11, whatever id it holds.
        if (slot == ultimateSlot[0]) {
            return 11;
        }
        if (skillSlots[slot][8] == -1) {
            return -1;
        }
        return skillSlots[slot][8];
    }

    public final String getSlotLabel(int column, int slot) {
        if (slot == ultimateSlot[0]) {
            return "\u6211\u7684\u5927\u62db";
        }
        if (skillSlots[slot][8] == -1) {
            return "\u6b64\u4f4d\u4e3a\u7a7a\uff01";
        }
        return getSkillName(skillSlots[slot][8]);
    }

    /**
     * Shows 6 slots from listTop, 23 pixels apart. Empty slots leave their row blank.
     */
    private void drawSkillList(Graphics graphics) {
        int listX = 0;
        int listY = 0;
        drawFrameBox(graphics, 17, 47, 96, 145, false);
        canvas.uiSprites.draw(graphics, 65 - canvas.uiSprites.getWidth(9) / 2, 50, 1073741833);
        canvas.uiSprites.draw(graphics, 65 - canvas.uiSprites.getWidth(9) / 2, 189, 9);
        int ringX = 65 - canvas.uiSprites.getWidth(6) / 2;
        int ringY = 0;
        for (int row = 0; row < 5; row++) {
            canvas.uiSprites.draw(graphics, ringX, 72 + row * 23, 6);
        }
        int icon = -1;
        int drawn = 0;
        for (int row = 0; row < 6; row++) {
            if (skillSlots[row + listTop][8] != -1) {
                if ((icon = getSlotIcon(row + listTop)) == -1) {
                    break;
                }
                skillSprites.drawTransformed(graphics, 65 - skillSprites.getWidth(icon) / 2, 54 + row * 23, icon, 1, 0);
            }
        }
        // 选中行两侧的箭头来回闪动
        if (highlightRow > -1) {
            blinkTick++;
            if (blinkTick < 6) {
                canvas.uiSprites.draw(graphics, 22, 59 + highlightRow * 23, 4142);
                canvas.uiSprites.draw(graphics, 37 + skillSprites.getWidth(icon), 59 + highlightRow * 23, 12334);
                return;
            }
            if (blinkTick >= 12) {
                blinkTick = 0;
            }
            canvas.uiSprites.draw(graphics, 20, 59 + highlightRow * 23, 4142);
            canvas.uiSprites.draw(graphics, 40 + skillSprites.getWidth(icon), 59 + highlightRow * 23, 12334);
        }
    }

    /**
     * Draws up to two equipped skills 23 pixels apart. An equipped index of -1, or one pointing at
     * an empty slot, is skipped.
     */
    private void drawEquippedBox(Graphics graphics) {
        drawFrameBox(graphics, comboBoxX, comboBoxY + comboBoxOffset + 3, comboBoxWidth, 44, false);
        canvas.uiSprites.draw(graphics, comboBoxX + comboBoxWidth / 2 - canvas.uiSprites.getWidth(6) / 2, comboBoxY + comboBoxOffset + 3 + 22 - canvas.uiSprites.getHeight(6) / 2, 6);
        canvas.uiSprites.draw(graphics, comboBoxX + comboBoxWidth / 2 - canvas.uiSprites.getWidth(6) / 2, comboBoxY + comboBoxOffset + 3 + 22 - canvas.uiSprites.getHeight(6) / 2 - 16, 17);
        canvas.uiSprites.draw(graphics, comboBoxX + comboBoxWidth / 2 - canvas.uiSprites.getWidth(6) / 2, comboBoxY + comboBoxOffset + 3 + 22 + canvas.uiSprites.getHeight(6) / 2 + 3, 18);
        int iconX = 0;
        for (int index = 0; index < 2; index++) {
            if (equippedSlots[index] != -1 && skillSlots[equippedSlots[index]][8] != -1) {
                int icon;
                if ((icon = getSlotIcon(equippedSlots[index])) == -1) {
                    return;
                }
                skillSprites.drawTransformed(graphics, comboBoxX + comboBoxWidth / 2 - canvas.uiSprites.getWidth(6) / 2 + 19, comboBoxY + comboBoxOffset + 5 + index * 23, icon, 1, 0);
            }
        }
    }

    /**
     * Movement is allowed while canOperate() or isSelecting() is true. Confirm and back need
     * canOperate(). Otherwise a toast shows the message chosen by getBlockReason().
     */
    private void handleSkillListInput() {
        int key;
        switch (key = canvas.input.getKey()) {
            case 4:
                if (!canOperate() && !isSelecting()) {
                    showToast(0, blockMessages[getBlockReason()], 200);
                    break;
                }
                listCursor--;
                if (listCursor < listTop) {
                    listTop = listCursor;
                }
                // Moving above slot 0 hands focus to the equipped box and rewinds the window to
                // the top.
                if (listCursor == -1) {
                    setFocusOnEquipped(true);
                    listTop = 0;
                } else {
                    refreshSelection();
                }
                // highlightRow is the cursor's row on screen. It only drops once the cursor has
                // left the list from row 0.
                if (highlightRow > -1) {
                    if (highlightRow == 0) {
                        if (listCursor == -1) {
                            highlightRow--;
                        }
                        break;
                    }
                    highlightRow--;
                }
                break;
            case 8:
                if (!canOperate() && !isSelecting()) {
                    showToast(0, blockMessages[getBlockReason()], 200);
                    break;
                }
                listCursor++;
                // Down clamps at the last slot and never lands on an empty slot, so the cursor
                // stays on the last learned skill.
                if (listCursor >= skillSlots.length) {
                    listCursor = skillSlots.length - 1;
                } else if (skillSlots[listCursor][8] != -1) {
                    refreshSelection();
                } else {
                    listCursor--;
                }
                if (listCursor >= listTop + 6) {
                    listTop = listCursor - 5;
                }
                if (highlightRow < 5) {
                    highlightRow++;
                }
                // Cancels the increment above when the cursor could not move.
                if (skillSlots[listCursor][8] == -1) {
                    highlightRow--;
                }
                break;
            case 16:
                if (canOperate()) {
                    // Slots with id -2 open menu type 1, any other learned slot opens menu type 0,
                    // and empty slots do nothing.
                    if (skillSlots[listCursor][8] != -1) {
                        if (skillSlots[listCursor][8] == -2) {
                            openSlotMenu(1, 127, 38);
                            break;
                        }
                        openSlotMenu(0, 127, 38);
                    }
                    break;
                }
                showToast(0, blockMessages[getBlockReason()], 200);
                break;
            case 131072:
                if (canOperate()) {
                    closeScreen();
                    break;
                }
                showToast(0, blockMessages[getBlockReason()], 200);
                break;
            default:
                break;
        }
        canvas.input.clearKey();
    }

    public final void drawMapScreen(Graphics graphics) {
        switch (mapMode) {
            case 0:
                drawFullMap(graphics, 0, 0);
                break;
            case 1:
                drawMapView(graphics);
                break;
            default:
                break;
        }
        int key;
        // Direction keys pan only the zoomed view (mode 1) and return without clearing the key.
        switch (key = canvas.input.getKey()) {
            case 1:
                if (mapMode == 1) {
                    mapViewX += mapScrollStep;
                    return;
                }
                break;
            case 2:
                if (mapMode == 1) {
                    mapViewX -= mapScrollStep;
                    return;
                }
                break;
            case 4:
                if (mapMode == 1) {
                    mapViewY += mapScrollStep;
                    return;
                }
                break;
            case 8:
                if (mapMode == 1) {
                    mapViewY -= mapScrollStep;
                    return;
                }
                break;
            case 128:
                // 0 键在两种地图之间切换
                mapMode = (mapMode + 1) % 2;
                drawStep = 0;
                canvas.getInput().clearKey();
                canvas.getInput().reset();
                break;
            // This key is swallowed on the map with no effect.
            case 65536:
                canvas.input.clearKey();
                canvas.input.reset();
                return;
            case 131072:
                closeScreen();
                canvas.input.clearKey();
                canvas.input.reset();
                return;
            default:
                break;
        }
    }

    public final void drawMapView(Graphics graphics) {
        switch (drawStep) {
            case 0:
                canvas.drawBackground(graphics, 0, 0, 240, 295);
                graphics.setClip(0, 0, 240, 320);
                mapScaleShift = 2;
                mapViewWidth = 200;
                mapViewHeight = 150;
                mapScreenX = 20;
                mapScreenY = 53;
                // Positions carry 10 fraction bits, so >> 10 gives pixels (102400 >> 10 = 100).
                // The view spans 200 << 2 = 800 world pixels, so it starts 400 pixels left of the
                // player.
                mapViewX = (canvas.world.getPlayer().posX >> 10) - (mapViewWidth >> 1 << mapScaleShift);
                mapViewY = (canvas.world.getPlayer().posY >> 10) - (mapViewHeight >> 1 << mapScaleShift);
                mapScrollStep = 16;
                // Table entries are in 16-pixel tiles. A player left of the boundary is limited to
                // 0..(limit - 1) tiles. A player at or past it is limited to the boundary up to
                // the map's full pixel width. Stages beyond the table use the whole width.
                if (GameCanvas.currentStage < STAGE_MAP_LIMITS.length) {
                    if (canvas.world.getPlayer().posX >> 10 < STAGE_MAP_LIMITS[GameCanvas.currentStage] << 4) {
                        mapMinX = 0;
                        mapMaxX = STAGE_MAP_LIMITS[GameCanvas.currentStage] - 1 << 4;
                    } else {
                        mapMaxX = canvas.world.getMap().getPixelWidth();
                        mapMinX = STAGE_MAP_LIMITS[GameCanvas.currentStage] << 4;
                    }
                } else {
                    mapMinX = 0;
                    mapMaxX = canvas.world.getMap().getPixelWidth();
                }
                mapMinY = 0;
                mapMaxY = canvas.world.getMap().getPixelHeight();
                drawStep++;
                // 初始化后直接继续绘制
            case 1:
                // A 16-pixel margin is allowed past each edge. With mapMaxX 1600, the largest
                // viewX is 1616 - 800 = 816.
                mapViewX = Math.max(-16 + mapMinX, mapViewX);
                mapViewX = Math.min(mapMaxX + 16 - (mapViewWidth << mapScaleShift), mapViewX);
                // A map shorter than the view is centred vertically. With mapMaxY 400, viewY =
                // -300 + 200 = -100, so the 600-pixel view spans -100..500 around row 200.
                if (mapViewHeight << mapScaleShift > mapMaxY + 16) {
                    mapViewY = -(mapViewHeight >> 1 << mapScaleShift) + (mapMaxY >> 1);
                } else {
                    mapViewY = Math.min(mapMaxY + 16 - (mapViewHeight << mapScaleShift), mapViewY);
                    mapViewY = Math.max(-16 + mapMinY, mapViewY);
                }
                canvas.world.getMap().drawMiniMap(graphics, mapViewX, mapViewY, mapViewWidth << mapScaleShift, mapViewHeight << mapScaleShift, mapScreenX, mapScreenY, mapScaleShift);
                drawMapMarkers(graphics);
                drawMapFrame(graphics, mapScreenX, mapScreenY, mapViewWidth + 1, mapViewHeight + 1);
                drawMapLegend(graphics, 20, 236, 230, 100);
                break;
            default:
                break;
        }
    }

    private void drawMapLegend(Graphics graphics, int x, int y, int width, int height) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(2569529);
        graphics.setClip(0, 0, 240, 320);
        canvas.titleSprites.draw(graphics, 120 - canvas.titleSprites.getWidth(47), 22, 47);
        canvas.titleSprites.draw(graphics, 120, 22, 46);
        graphics.setColor(textColor);
        canvas.uiSprites.draw(graphics, x - 7, y, 41);
        // Each label gets its own clip so its text starts next to its icon.
        graphics.setClip(x - 7, y - 5, width - 5, height);
        graphics.drawString("\u6e38\u620f\u4eba\u7269", x + 3, y + canvas.uiSprites.getHeight(41) + 3, 36);
        canvas.uiSprites.draw(graphics, x + 80, y, 43);
        graphics.setClip(x - 3, y - 5, width, height);
        graphics.drawString("\u4e3b\u89d2", x + 90 - 3, y + canvas.uiSprites.getHeight(43) + 3, 36);
        canvas.uiSprites.draw(graphics, x + 132, y, 42);
        graphics.setClip(x, y - 5, width, height);
        graphics.drawString("\u4efb\u52a1\u4eba\u7269", x + 142, y + canvas.uiSprites.getHeight(42) + 3, 36);
        graphics.setColor(96941);
        graphics.drawString("0\u952e\u5207\u6362\u5730\u56fe", 120, 285, 33);
        canvas.uiSprites.draw(graphics, 120 - canvas.uiSprites.getWidth(5) / 2, y, 5);
    }
}
