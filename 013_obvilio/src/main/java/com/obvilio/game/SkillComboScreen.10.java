package com.obvilio.game;

import com.obvilio.engine.GameCanvas;
import com.obvilio.engine.SpriteData;
import javax.microedition.lcdui.Graphics;

public final class SkillComboScreen {
    private GameDataTables itemData;
    private GameMain gameContext;
    private int textWidth;
    public int state = 0;
    private boolean actionPending;
    public static int highlightColor = 2752496;
    public static int[][] slotTable = new int[30][10];
    public int[][] equipSlots = new int[8][10];
    private String description;
    private String[] descLines;
    private int[] infoOffsets;
    StringBuffer textBuffer = new StringBuffer();
    private int boxBottom;
    public int scrollY;
    private int visibleLines;
    public int cursorY2;
    private int scrollStep;
    public int rowHeight2 = 25;
    public int baseDef = 6;
    public int level = 1;
    public int baseAtk = 10;
    private boolean isFireCloudActive;
    private int comboLevel;
    private int comboPoints;
    private int comboCount = 0;
    private int remainingUses;
    private int boxWidth3;
    private StringBuffer leftPreview = new StringBuffer(" ");
    private StringBuffer rightPreview = new StringBuffer(" ");
    public int[][] attrTable = new int[2][10];
    int lastDrawn;
    int boxWidth4 = 150;
    public int[][] cells = new int[15][10];
    public int panelHeight2 = 150;
    public int panelHeight = 235;
    /**
     * Subtraction binds tighter than the shift, so this is (320 - panelHeight) / 2, which centres
     * the panel: (320 - 235) >> 1 = 42. It is computed once at construction and does not follow
     * later changes to panelHeight.
     */
    int panelY = 320 - panelHeight >> 1;
    int contentY = panelY + headerHeight + 15;
    int hoverIndex = 0;
    int pendingAction = 0;
    String tipText = null;
    int arrowLeftX;
    int arrowTopY;
    int arrowBottomY;
    int colOffset = 0;
    public int[] attributeIndexes = new int[]{GameMain.firstStatIndex, GameMain.secondStatIndex, GameMain.thirdStatIndex, GameMain.fourthStatIndex, GameMain.fifthStatIndex, GameMain.sixthStatIndex, GameMain.seventhStatIndex, GameMain.eighthStatIndex};
    public int[] attributeValues = new int[8];
    public int gemLimit = 2;
    public int[] activeSlots = new int[]{-1, -1};
    private int editSlot = -1;
    public int[][] slotGrid = new int[11][10];
    public int activeIndex;
    public int damageBonus = 0;
    public int enchantCount = 0;
    public int comboBonus = 0;
    public SpriteData animData;
    public int damageTimer = 0;
    public int dirty = 0;
    public int[] flags = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private static final String[] actionLabels;
    private static final int[][] actionGroups;
    private boolean isActionEnabled;
    private int actionIndex;
    private int actionCursor2;
    private int actionTotal;
    private int actionStep;
    private boolean customMode;
    private int actionResult;
    private int[] actionBuffer = new int[8];
    private int actionMode;
    private int actionTarget;
    private int actionOffset = 0;
    private StringBuffer actionText;
    private int eventIndex;
    private int eventCount;
    private int eventTimer;
    private int eventState;
    private boolean isEventActive;
    public boolean busy;
    public int lastResult;
    private int readyIndex;
    /**
     * readySlots holds eleven entries so it can save the whole pool while the tutorial runs.
     */
    private int[] readySlots = new int[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    private int[] readyPair = new int[]{-1, -1};
    public int[][] savedGrid = new int[11][10];
    private int actionIndex2;
    private int readyTotal;
    private boolean busy2;
    private int[][] recipeTable;

    private void openMenu(int index, int cursor, int total) {
        this.actionIndex = index;
        this.isActionEnabled = true;
        this.actionCursor2 = cursor;
        this.actionTotal = total;
        this.actionStep = 0;
    }

    private void drawMenu(Graphics graphics) {
        int pad = 0;
        int gap = 0;
        int x = this.actionCursor2;
        if (!this.isActionEnabled) {
            return;
        }
        int align = 20;
        int labelWidth;
        // Groups 0 and 1 are left-anchored (TOP|LEFT, 20) and wide enough for a label plus its
        // icon. Group 2 is centred on x (TOP|HCENTER, 17) and three times the width of label 5.
        if (this.actionIndex != 2) {
            labelWidth = graphics.getFont().stringWidth(actionLabels[0]) + gameContext.pauseImages.getFrameWidth(17) + 6;
        } else {
            labelWidth = graphics.getFont().stringWidth(actionLabels[5]) * 3;
            x -= 3;
            align = 17;
        }
        // Each row takes fontHeight plus a 1-pixel gap, and 6 pixels of padding are added. Three
        // rows at fontHeight 16 give 48 + 3 + 6 = 57, which matches the row y used at 135.
        int boxHeight = actionGroups[this.actionIndex].length * GameCanvas.fontHeight + actionGroups[this.actionIndex].length + 6;
        if (align != 17) {
            gameContext.drawInnerPanel(graphics, x, this.actionTotal, labelWidth, boxHeight);
        } else {
            // For the centred group the box's left edge sits half its width left of the text
            // anchor at x+3.
            gameContext.drawInnerPanel(graphics, x + 3 - labelWidth / 2, this.actionTotal, labelWidth, boxHeight);
        }
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(highlightColor);
        for (int row = 0; row < actionGroups[this.actionIndex].length; ++row) {
            if (this.actionStep == row) {
                graphics.setColor(16777215);
            } else {
                graphics.setColor(highlightColor);
            }
            graphics.drawString(actionLabels[actionGroups[this.actionIndex][row]], x + 3, this.actionTotal + 3 + row * (1 + GameCanvas.fontHeight), align);
            // The two "set as" entries carry an icon after their label
            if (actionGroups[this.actionIndex][row] > 1) continue;
            // Only labels 0 and 1 reach here, so they draw frames 17 and 18. The icon's bottom
            // lines up with the bottom of the text row.
            gameContext.pauseImages.drawFrame(graphics, x + 3 + graphics.getFont().stringWidth(actionLabels[actionGroups[this.actionIndex][row]]), this.actionTotal + 3 + row * (1 + GameCanvas.fontHeight) + GameCanvas.fontHeight - gameContext.pauseImages.getFrameHeight(17), actionGroups[this.actionIndex][row] + 17);
            graphics.setClip(0, 0, 240, 320);
        }
    }

    private void handleMenuKey() {
        int keyState = gameContext.getEngine().getKeyState();
        switch (keyState) {
            case 4: {
                this.actionStep = this.actionStep - 1 < 0 ? 0 : this.actionStep - 1;
                break;
            }
            case 8: {
                this.actionStep = this.actionStep + 1 >= actionGroups[this.actionIndex].length ? this.actionStep : this.actionStep + 1;
                break;
            }
            case 16: {
                switch (this.actionIndex) {
                    case 0: {
                        // Outside the tutorial checkCurrentStep always passes. Inside it, a failed
                        // step shows that step's hint, and the key is cleared so the next frame
                        // does not repeat it.
                        if (!this.checkCurrentStep()) {
                            this.showMessage(0, tutorialTexts[this.getStepTextId()], 200);
                            gameContext.getEngine().clearKey();
                            return;
                        }
                        // The cases follow row positions in actionGroups, not label ids. In group
                        // 1, step 2 is label 3, step 3 is label 4, and step 4 is label 2, so
                        // reordering a group means reordering these switches.
                        switch (this.actionStep) {
                            case 0: {
                                this.setEquipSlot(0, this.editSlot);
                                break;
                            }
                            case 1: {
                                this.setEquipSlot(1, this.editSlot);
                                break;
                            }
                            case 2: {
                                this.isActionEnabled = false;
                                break;
                            }
                        }
                        break;
                    }
                    case 1: {
                        if (!this.checkCurrentStep()) {
                            this.showMessage(0, tutorialTexts[this.getStepTextId()], 200);
                            gameContext.getEngine().clearKey();
                            return;
                        }
                        switch (this.actionStep) {
                            case 0: {
                                this.setEquipSlot(0, this.editSlot);
                                break;
                            }
                            case 1: {
                                this.setEquipSlot(1, this.editSlot);
                                break;
                            }
                            case 2: {
                                this.setCustomMode(true);
                                break;
                            }
                            case 3: {
                                // Only the eight skill columns are cleared. Column 8 (the tier
                                // index read at 485) and column 9 (the count shown at 484) are
                                // left as they are.
                                for (int slot = 0; slot < 8; ++slot) {
                                    this.slotGrid[this.editSlot][slot] = -1;
                                }
                                this.slotGrid[0][9] = 0;
                                this.resetScroll();
                                break;
                            }
                            case 4: {
                                this.isActionEnabled = false;
                                break;
                            }
                        }
                        break;
                    }
                    case 2: {
                        if (!this.checkCurrentStep()) {
                            this.showMessage(0, tutorialTexts[this.getStepTextId()], 200);
                            gameContext.getEngine().clearKey();
                            return;
                        }
                        this.resetScroll();
                        switch (this.actionStep) {
                            case 0: {
                                this.actionResult = 2;
                                break;
                            }
                            case 1: {
                                int pad = 0;
                                // With no uses left, nothing is inserted and panel 9 opens with
                                // 10.
                                int cost = this.remainingUses <= 0 ? 10 : 0;
                                if (cost != 0) {
                                    this.actionResult = 0;
                                    this.openPanel(9, false, cost);
                                    break;
                                }
                                this.actionResult = 3;
                                // Insert shifts the first gemLimit entries right by one from
                                // comboLevel, which drops the last one. System.arraycopy handles
                                // the overlap as if through a temporary copy. With gemLimit 4 and
                                // comboLevel 1, [a,b,c,d] becomes [a,-1,b,c] and the new slot
                                // waits to be filled from the pool.
                                System.arraycopy(this.slotGrid[this.editSlot], this.comboLevel, this.slotGrid[this.editSlot], this.comboLevel + 1, this.gemLimit - 1 - this.comboLevel);
                                this.slotGrid[this.editSlot][this.comboLevel] = -1;
                                break;
                            }
                            case 2: {
                                this.canClearSlot(this.comboLevel);
                                this.actionResult = 0;
                                break;
                            }
                            case 3: {
                                this.confirmExit();
                                break;
                            }
                        }
                        break;
                    }
                }
                // Every handled entry closes the menu, including ones that just opened a panel.
                // Only the tutorial refusals above return first and keep it open.
                this.isActionEnabled = false;
                break;
            }
            case 131072: {
                if (this.checkCurrentStep()) {
                    this.isActionEnabled = false;
                    if (this.actionIndex == 2) {
                        this.actionResult = 0;
                    }
                    break;
                }
                this.showMessage(0, tutorialTexts[this.getStepTextId()], 200);
                break;
            }
        }
        gameContext.getEngine().clearKey();
    }

    private void setCustomMode(boolean enabled) {
        this.customMode = enabled;
        this.actionResult = 0;
        this.resetScroll();
        if (enabled) {
            // The first eight slots are saved so isModified can tell whether the edit changed
            // anything.
            System.arraycopy(this.slotGrid[this.editSlot], 0, this.actionBuffer, 0, 8);
            this.comboLevel = 0;
            this.comboCount = 0;
            this.comboPoints = 0;
            return;
        }
        this.comboLevel = 0;
        this.comboCount = 0;
        // -1 marks that no pool entry is selected.
        this.comboPoints = -1;
    }

    private void handleSlotKey(int key) {
        if (key == 16) {
            if (!this.checkCurrentStep()) {
                this.showMessage(0, tutorialTexts[this.getStepTextId()], 200);
                return;
            }
            int emptyIndex = this.findSecondEmpty();
            // The cursor may confirm only up to the first empty slot. At or past the second empty
            // slot, panel 9 opens with 9 instead of the menu.
            if (this.comboLevel >= emptyIndex) {
                this.openPanel(9, false, 9);
                return;
            }
            this.actionResult = 1;
            this.openMenu(2, 120, 108);
        } else if (key == 1) {
            if (!this.checkCurrentStep() && !this.isNavAllowed()) {
                this.showMessage(0, tutorialTexts[this.getStepTextId()], 200);
                return;
            }
            // The info text is rebuilt only when the cursor actually moves, not when it is clamped
            // at an end.
            if (this.comboLevel - 1 >= 0) {
                this.resetScroll();
            }
            this.comboLevel = this.comboLevel - 1 < 0 ? 0 : this.comboLevel - 1;
        } else if (key == 2) {
            if (!this.checkCurrentStep() && !this.isNavAllowed()) {
                this.showMessage(0, tutorialTexts[this.getStepTextId()], 200);
                return;
            }
            ++this.comboLevel;
            if (this.comboLevel > this.gemLimit - 1) {
                this.comboLevel = this.gemLimit - 1;
            } else {
                this.resetScroll();
            }
        } else if (key == 131072) {
            if (this.checkCurrentStep()) {
                this.confirmExit();
            } else {
                this.showMessage(0, tutorialTexts[this.getStepTextId()], 200);
            }
            return;
        }
    }

    private void confirmExit() {
        boolean unlocked = this.tryUnlockSkill();
        // When tryUnlockSkill succeeds nothing more happens here. Otherwise unsaved changes open
        // panel 9 with 26, and an unchanged combo leaves custom mode and returns to menu group 1.
        if (!unlocked) {
            if (this.isModified()) {
                this.openPanel(9, false, 26);
            } else {
                this.setCustomMode(false);
                this.openMenu(1, 127, 38);
            }
        }
    }

    // Index of the second empty slot in the edited combo, or gemLimit if there is none
    private int findSecondEmpty() {
        int count = 0;
        int i = 0;
        while (i < this.gemLimit) {
            if (this.slotGrid[this.editSlot][i] == -1) {
                ++count;
            }
            if (count == 2) break;
            ++i;
        }
        // With slots [5,-1,7,-1,...] and gemLimit 8 this returns 3. If fewer than two slots are -1
        // it returns gemLimit.
        return i;
    }

    private boolean isEditing() {
        // True only in custom mode while a pool entry is being picked (2) or inserted (3).
        if ((this.actionResult == 2 || this.actionResult == 3) && this.customMode) {
            return true;
        }
        return false;
    }

    private void handlePoolKey() {
        int keyState = gameContext.keyInput.getKeyState();
        switch (keyState) {
            case 1: {
                if (this.comboPoints - 1 >= 0) {
                    --this.comboPoints;
                    this.resetScroll();
                    // Moving above the window's first row scrolls the window up so it starts at
                    // the cursor.
                    if (this.comboPoints < this.comboCount) {
                        this.comboCount = this.comboPoints;
                    }
                }
                break;
            }
            case 2: {
                // The pool list shows an eight-entry window from comboCount to comboCount+7, and
                // comboPoints is the cursor. Moving down stops at the end of inventoryCounts, or
                // at a -1 entry once the cursor is at the window's last row.
                if (this.comboPoints + 1 >= GameMain.inventoryCounts.length || GameMain.inventoryCounts[this.comboCount + 7] == -1 && this.comboPoints >= this.comboCount + 7) break;
                if (++this.comboPoints <= GameMain.inventoryCounts.length) {
                    this.resetScroll();
                }
                if (this.comboPoints <= this.comboCount + 7) break;
                if (GameMain.inventoryCounts[this.comboPoints] == -1) {
                    --this.comboPoints;
                    break;
                }
                // When the cursor passes the window, the window scrolls so the cursor becomes its
                // last row. With comboCount 0, moving to 8 sets comboCount to 1. A -1 entry there
                // undoes the move instead.
                this.comboCount = this.comboPoints - 7;
                break;
            }
            case 16: {
                if (this.actionResult == 2) {
                    if (this.checkCurrentStep()) {
                        // When canAfford returns true nothing is placed and panel 9 opens with 7.
                        // Otherwise a non-empty pool entry replaces the slot and picking ends.
                        if (!this.canAfford(this.comboPoints)) {
                            if (GameMain.inventoryCounts[this.comboPoints] != -1) {
                                this.slotGrid[this.editSlot][this.comboLevel] = GameMain.inventoryCounts[this.comboPoints];
                                this.actionResult = 0;
                                this.resetScroll();
                            } else {
                                this.openPanel(9, false, 12);
                            }
                        } else {
                            this.openPanel(9, false, 7);
                        }
                    } else {
                        this.showMessage(0, tutorialTexts[this.getStepTextId()], 200);
                    }
                } else if (this.actionResult == 3) {
                    if (GameMain.inventoryCounts[this.comboPoints] != -1) {
                        // tryAddItem returns 0 on success. Any other result is passed on as the
                        // panel 9 argument, and insert mode stays open.
                        int addResult = this.tryAddItem(GameMain.inventoryCounts[this.comboPoints], this.comboLevel);
                        if (addResult == 0) {
                            this.actionResult = 0;
                            this.resetScroll();
                        } else {
                            this.openPanel(9, false, addResult);
                        }
                    } else {
                        this.openPanel(9, false, 12);
                    }
                }
                break;
            }
            case 131072: {
                if (this.checkCurrentStep()) {
                    if (this.actionResult == 3) {
                        // Backing out of an insert undoes the shift from the menu: the entries
                        // after comboLevel move left and -1 fills the last slot. With gemLimit 4
                        // and comboLevel 1, [a,-1,b,c] becomes [a,b,c,-1].
                        System.arraycopy(this.slotGrid[this.editSlot], this.comboLevel + 1, this.slotGrid[this.editSlot], this.comboLevel, this.gemLimit - 1 - this.comboLevel);
                        this.slotGrid[this.editSlot][this.gemLimit - 1] = -1;
                    }
                    this.actionResult = 0;
                    this.resetScroll();
                } else {
                    this.showMessage(0, tutorialTexts[this.getStepTextId()], 200);
                }
                break;
            }
        }
        gameContext.keyInput.clearKey();
    }

    private boolean isModified() {
        // Only the eight skill columns are compared, since actionBuffer holds eight entries.
        for (int i = 0; i < this.actionBuffer.length; ++i) {
            if (this.actionBuffer[i] == this.slotGrid[this.editSlot][i]) continue;
            return true;
        }
        return false;
    }

    private void restoreAndOpen(int mode) {
        System.arraycopy(this.actionBuffer, 0, this.slotGrid[0], 0, 8);
        this.setCustomMode(false);
        this.openMenu(mode, 127, 38);
    }

    private void resetScroll() {
        this.actionMode = 0;
    }

    private void drawInfoPanel(Graphics graphics, int x, int y, int width, int height) {
        // actionMode 0 rebuilds the text and falls through to draw it, and 1 only draws.
        // resetScroll sets 0, so every change of selection or mode must call it, or the old text
        // stays on screen.
        switch (this.actionMode) {
            case 0: {
                // Lay out the text once, then fall through to draw it
                this.infoOffsets = null;
                // The y terms cancel. The text area is the height minus the two header lines and a
                // 2-pixel gap, rounded down to whole lines. With height 100 and fontHeight 16, 100
                // - 34 = 66 gives 4 visible lines and actionTarget 64.
                this.actionTarget = height - (y + GameCanvas.fontHeight * 2 + 2 - y);
                this.visibleLines = this.actionTarget / GameCanvas.fontHeight;
                int lineHeight = this.visibleLines * GameCanvas.fontHeight;
                if (this.actionTarget > lineHeight) {
                    this.actionTarget = lineHeight;
                }
                this.scrollY = y + GameCanvas.fontHeight * 2 + 2;
                this.boxBottom = this.scrollY;
                ++this.actionMode;
                this.cursorY2 = 0;
                this.scrollStep = 2;
                this.descLines = null;
                if (this.isFireCloudActive) {
                    if (this.comboPoints != -1) {
                        this.showSkillInfo(GameMain.inventoryCounts[this.comboPoints]);
                        this.actionText = new StringBuffer(this.description);
                    } else {
                        this.leftPreview.delete(0, this.leftPreview.length());
                        this.rightPreview.delete(0, this.rightPreview.length());
                        this.description = "\u67e5\u770b\u7ec4\u6210\u5957\u62db\u7684\u5355\u4e2a\u62db\u5f0f";
                        this.actionText = new StringBuffer(this.description);
                    }
                } else if (!this.customMode) {
                    this.leftPreview.delete(0, this.leftPreview.length());
                    this.rightPreview.delete(0, this.rightPreview.length());
                    this.leftPreview.append(this.getSlotName(0, this.editSlot));
                    this.rightPreview.append(this.slotGrid[this.editSlot][9]).append("\u4eba\u65a9");
                    this.description = this.itemData.getTextForTier(this.slotGrid[this.editSlot][8], 0);
                    this.actionOffset = this.slotGrid[this.editSlot][9];
                    this.actionText = new StringBuffer(this.description);
                    // Tier texts are appended at counts of 10, 100 and 1000. Each tier needs the
                    // one before it, with '&' placed between the sections.
                    if (this.actionOffset >= 10) {
                        this.actionText.append('&');
                        this.actionText.append("\u5341\u4eba\u65a9:").append('&').append(this.itemData.getTextForTier(this.slotGrid[this.editSlot][8], 1)).append('&');
                        if (this.actionOffset >= 100) {
                            this.actionText.append("\u767e\u4eba\u65a9:").append('&').append(this.itemData.getTextForTier(this.slotGrid[this.editSlot][8], 2)).append('&');
                            if (this.actionOffset >= 1000) {
                                this.actionText.append("\u5343\u4eba\u65a9:").append('&').append(this.itemData.getTextForTier(this.slotGrid[this.editSlot][8], 3));
                            }
                        }
                    }
                } else {
                    switch (this.actionResult) {
                        case 0: {
                            this.showSkillInfo(this.slotGrid[this.editSlot][this.comboLevel]);
                            break;
                        }
                        case 2: 
                        case 3: {
                            this.showSkillInfo(GameMain.inventoryCounts[this.comboPoints]);
                            this.handlePoolKey();
                            break;
                        }
                    }
                }
                this.descLines = this.wrapLines(this.actionText.toString(), graphics.getFont(), this.boxWidth3 - 6);
                this.layoutText();
            }
            case 1: {
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(highlightColor);
                graphics.drawString(this.leftPreview.toString(), x, y, 0);
                graphics.drawString(this.rightPreview.toString(), x, y + GameCanvas.fontHeight + 1, 0);
                // When drawTextLines returns true, the text jumps back to the top and the delay
                // counter restarts.
                if (this.drawTextLines(graphics, this.descLines, x, this.scrollY, width, this.actionTarget, 0, this.boxBottom, true, 0, null, highlightColor)) {
                    this.scrollY = this.boxBottom;
                    this.cursorY2 = 0;
                    break;
                }
                // Text scrolls only when it has more lines than fit. Because the counter is
                // post-incremented, it stays still for 11 draws (counter 0 to 10) and then rises 2
                // pixels per draw.
                if (this.descLines.length <= this.visibleLines || this.cursorY2++ <= 10) break;
                this.scrollY -= this.scrollStep;
            }
        }
    }

    private void showSkillInfo(int skill) {
        // -1 means an empty slot, and its text depends on whether custom mode is on.
        if (skill != -1) {
            this.leftPreview.delete(0, this.leftPreview.length());
            this.rightPreview.delete(0, this.rightPreview.length());
            this.leftPreview.append(this.itemData.getSkillName(skill));
            this.rightPreview.append("\u6740\u622e\u503c\uff1a").append(this.itemData.getSkillMp(skill));
            this.description = new StringBuffer(this.itemData.getSkillDesc(skill)).toString();
        } else {
            this.leftPreview.delete(0, this.leftPreview.length());
            this.rightPreview.delete(0, this.rightPreview.length());
            if (this.customMode) {
                this.description = "\u81ea\u5b9a\u4e49\u5957\u62db\u6b63\u5728\u8bbe\u7f6e\u4e2d";
            } else {
                this.description = "\u6b64\u683c\u4e3a\u7a7a";
            }
        }
    }

    public final void initSkillsA() {
        this.addItem(106);
        this.addItem(106);
        this.addItem(106);
        this.addItem(106);
        this.addItem(109);
        this.addItem(106);
        this.addItem(109);
        this.addItem(109);
        this.addItem(109);
        this.addItem(109);
        this.addItem(43);
        this.addItem(43);
        this.addItem(43);
        this.addItem(43);
        this.addItem(43);
        this.addItem(43);
        this.addItem(43);
        this.gemLimit = 2;
    }

    public final void initDefaults() {
        if (gameContext.hasKeyFlagB == 1) {
            // This replaces the pool with a fixed eleven-entry list and allows all eight combo
            // slots.
            GameMain.inventoryCounts = new int[]{0, 2, 3, 11, 6, 12, 7, 5, 10, 8, 9};
            this.gemLimit = 8;
        }
        this.gameContext.money = 60000;
        this.addItem(112);
        this.addItem(124);
        this.addItem(123);
        this.addItem(119);
        this.itemData.setSlotItem(0, 8);
        this.rowHeight2 = 10000;
        this.baseDef = 2;
        this.baseAtk = 400;
        this.isSlotOpen(0);
        this.isSlotOpen(1);
        this.isSlotOpen(2);
        this.isSlotOpen(3);
        this.isSlotOpen(4);
        this.isSlotOpen(5);
        this.isSlotOpen(6);
        this.isSlotOpen(7);
        this.isSlotOpen(8);
        this.isSlotOpen(9);
        this.isSlotOpen(0);
        this.isSlotOpen(1);
        this.isSlotOpen(2);
        this.isSlotOpen(3);
        this.isSlotOpen(4);
        this.isSlotOpen(5);
        this.isSlotOpen(6);
        this.isSlotOpen(7);
        this.isSlotOpen(8);
        this.isSlotOpen(9);
        if (gameContext.hasKeyFlagC == 1) {
            this.isSlotOpen(0);
            this.isSlotOpen(1);
            this.isSlotOpen(2);
            this.isSlotOpen(3);
            this.isSlotOpen(4);
            this.isSlotOpen(5);
            this.isSlotOpen(6);
            this.isSlotOpen(7);
            this.isSlotOpen(8);
            this.isSlotOpen(9);
        }
    }

    public final void showMessage(int index, String text, int timer) {
        this.eventTimer = timer;
        // descLines is shared with the info panel, so a message replaces the panel's text.
        // hideMessage calls resetScroll so the panel rebuilds it.
        this.descLines = null;
        this.descLines = this.wrapLines(text, this.gameContext.getEngine().font, timer - 10);
        // The extra line leaves room for the button row drawn at 646.
        this.eventState = (this.descLines.length + 1) * GameCanvas.fontHeight + 10;
        // This centres the box on the 240-pixel-wide screen and overrides the timer value stored
        // at 619.
        this.eventIndex = 120 - this.textWidth / 2;
        this.eventTimer = this.textWidth + 10;
        this.eventCount = 45;
        this.isEventActive = true;
    }

    public final void hideMessage() {
        this.resetScroll();
        this.isEventActive = false;
    }

    public final void drawMessage(Graphics graphics, boolean withButtons) {
        int extra = 0;
        if (withButtons) {
            extra = gameContext.pauseImages.getFrameHeight(27) + 5;
        }
        gameContext.drawInnerPanel(graphics, this.eventIndex - 5, this.eventCount - 5, this.eventTimer, this.eventState + extra);
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(highlightColor);
        for (int line = 0; line < this.descLines.length; ++line) {
            graphics.drawString(this.descLines[line], this.eventIndex, this.eventCount + 3 + line * GameCanvas.fontHeight, 0);
        }
        if (withButtons) {
            // Frame 27 sits at the left edge and frame 26 is right-aligned 5 pixels inside the
            // box.
            gameContext.pauseImages.drawFrame(graphics, this.eventIndex, this.eventCount + 3 + (this.descLines.length + 1) * GameCanvas.fontHeight, 27);
            gameContext.pauseImages.drawFrame(graphics, this.eventIndex - 5 + this.eventTimer - gameContext.pauseImages.getFrameWidth(27) - 5, this.eventCount + 3 + (this.descLines.length + 1) * GameCanvas.fontHeight, 26);
        }
    }

    private boolean isNavAllowed() {
        // In the tutorial, left and right still move the cursor at script rows 7 and 30 when
        // lastResult is 1, or at rows 7, 16 and 25 otherwise.
        if (this.lastResult == 1) {
            if (this.actionIndex2 != 7 && this.actionIndex2 != 30) {
                return false;
            }
            return true;
        }
        if (this.actionIndex2 != 7 && this.actionIndex2 != 16 && this.actionIndex2 != 25) {
            return false;
        }
        return true;
    }

    private boolean isFirstStep() {
        if (this.actionIndex2 == 1) {
            return true;
        }
        return false;
    }

    public final void beginTutorial(boolean enabled, int mode) {
        this.actionIndex2 = 0;
        this.readyTotal = 0;
        this.busy2 = true;
        this.busy = enabled;
        this.lastResult = mode;
        if (this.lastResult == 2) {
            this.recipeTable = this.recipeRowsAlt;
        } else {
            this.recipeTable = this.recipeRows;
        }
        // When enabled is false the script still runs, but the player's setup is neither replaced
        // nor restored.
        if (!this.busy) {
            return;
        }
        // Save the player's setup so the tutorial can run on a fixed one
        for (int row = 0; row < this.savedGrid.length; ++row) {
            for (int col = 0; col < this.savedGrid[row].length; ++col) {
                this.savedGrid[row][col] = this.slotGrid[row][col];
            }
        }
        // This save, the one at 699 and the one at 702 must run before the pool, the active pair
        // and the grid are overwritten. The copy needs inventoryCounts to hold at least 11
        // entries, the length of readySlots, or it throws.
        System.arraycopy(GameMain.inventoryCounts, 0, this.readySlots, 0, this.readySlots.length);
        this.clearSlotGrid();
        this.applyScroll(0, 0);
        for (int row = 0; row < GameMain.inventoryCounts.length; ++row) {
            GameMain.inventoryCounts[row] = -1;
        }
        // During the tutorial the pool holds only these two entries. All others are -1, which pool
        // navigation treats as the end.
        GameMain.inventoryCounts[0] = 12;
        GameMain.inventoryCounts[1] = 0;
        System.arraycopy(this.activeSlots, 0, this.readyPair, 0, this.readyPair.length);
        this.activeSlots[0] = -1;
        this.activeSlots[1] = -1;
        this.readyIndex = this.gemLimit;
    }

    public final void endTutorial() {
        this.busy2 = false;
        this.recipeTable = null;
        if (!this.busy) {
            return;
        }
        System.arraycopy(this.readySlots, 0, GameMain.inventoryCounts, 0, this.readySlots.length);
        for (int row = 0; row < this.savedGrid.length; ++row) {
            for (int col = 0; col < this.savedGrid[row].length; ++col) {
                this.slotGrid[row][col] = this.savedGrid[row][col];
            }
        }
        System.arraycopy(this.readyPair, 0, this.activeSlots, 0, this.readyPair.length);
        this.gemLimit = this.readyIndex;
    }

    private boolean checkCurrentStep() {
        if (this.busy2) {
            if (this.canPlace(this.getSlotStatus(this.actionIndex2, 0), this.getSlotStatus(this.actionIndex2, 1))) {
                // The script advances by as many rows as the passed condition used. Running past
                // the last row ends the tutorial, which restores the saved setup when busy is set.
                this.actionIndex2 += this.readyTotal;
                if (this.actionIndex2 >= this.recipeTable.length) {
                    this.endTutorial();
                }
                return true;
            }
            return false;
        }
        return true;
    }

    private int getSlotStatus(int row, int col) {
        return this.recipeTable[row][col];
    }

    // Checks one tutorial condition; readyTotal is set to the number of script rows it uses
    private boolean canPlace(int action, int arg) {
        int keyState;
        int slotType;
        switch (action) {
            case 0: {
                this.readyTotal = 1;
                // This passes when arg names the edited combo and isFireCloudActive is off.
                if (this.isFireCloudActive || this.editSlot != arg) break;
                return true;
            }
            case 1: {
                this.readyTotal = 1;
                if (this.actionStep != arg) break;
                return true;
            }
            case 2: {
                this.readyTotal = 1;
                keyState = gameContext.getEngine().getKeyState();
                // arg chooses which key states satisfy the step, and any other arg never passes.
                switch (arg) {
                    case -11: {
                        if (keyState != 131072) break;
                        return true;
                    }
                    case -12: {
                        if (keyState != 65536 && keyState != 16) break;
                        return true;
                    }
                    case 5: {
                        if (keyState != 16) break;
                        return true;
                    }
                }
                break;
            }
            case 3: {
                // A compound step passes only if the next arg script rows all pass too. The nested
                // calls overwrite readyTotal, so it is set after the loop.
                for (int i = this.actionIndex2 + 1; i <= this.actionIndex2 + arg; ++i) {
                    if (this.canPlace(this.getSlotStatus(i, 0), this.getSlotStatus(i, 1))) continue;
                    return false;
                }
                // The compound step consumes its own row plus the arg rows it checked, for example
                // arg 2 advances the script by 3.
                this.readyTotal = arg + 1;
                return true;
            }
            case 4: {
                this.readyTotal = 1;
                if (this.comboLevel != arg) break;
                return true;
            }
            case 5: {
                this.readyTotal = 1;
                if ((slotType = this.getSkillType(GameMain.inventoryCounts[this.comboPoints])) != arg) break;
                return true;
            }
            case 6: {
                this.readyTotal = 1;
                // This step shows its text and always passes.
                this.showMessage(0, tutorialTexts[arg], 200);
                return true;
            }
            case 7: {
                if (this.slotGrid[1][8] != -1 && !this.actionPending) {
                    return true;
                }
            }
        }
        return false;
    }

    private int getStepTextId() {
        // A third script column is optional and holds the hint text id, and rows without one use
        // 9.
        if (this.recipeTable[this.actionIndex2].length > 2) {
            return this.recipeTable[this.actionIndex2][2];
        }
        return 9;
    }

    public final void clearBoards() {
        // slotTable is static, so this clears it for every instance. cells is reset to -1 while
        // the other boards go to 0.
        for (int row = 0; row < slotTable.length; ++row) {
            for (int col = 0; col < slotTable[row].length; ++col) {
                slotTable[row][col] = 0;
            }
        }
        for (int row = 0; row < this.equipSlots.length; ++row) {
            for (int col = 0; col < this.equipSlots[row].length; ++col) {
                this.equipSlots[row][col] = 0;
            }
        }
        for (int row = 0; row < this.attrTable.length; ++row) {
            for (int col = 0; col < this.attrTable[row].length; ++col) {
                this.attrTable[row][col] = 0;
            }
        }
        for (int row = 0; row < this.cells.length; ++row) {
            for (int col = 0; col < this.cells[row].length; ++col) {
                this.cells[row][col] = -1;
            }
        }
        this.clearSlotGrid();
        this.applyScroll(0, 0);
    }

    static {
        String[] labels = new String[8];
        // Labels 0 and 1 have the same text and are told apart only by icon frames 17 and 18.
        labels[0] = "\u8bbe\u7f6e\u4e3a";
        labels[1] = "\u8bbe\u7f6e\u4e3a";
        labels[2] = "\u79bb\u5f00";
        labels[3] = "\u7f16\u8f91";
        labels[4] = "\u6e05\u7a7a";
        labels[5] = "\u8bbe\u7f6e";
        labels[6] = "\u63d2\u5165";
        labels[7] = "\u5220\u9664";
        actionLabels = labels;
        // Group 0 lists set, set and leave. Group 1 adds labels 3 and 4 before leave. Group 2
        // holds labels 5 to 7 and then leave.
        int[][] groups = new int[3][];
        groups[0] = new int[]{0, 1, 2};
        groups[1] = new int[]{0, 1, 3, 4, 2};
        int[] editGroup = new int[4];
        editGroup[0] = 5;
        editGroup[1] = 6;
        editGroup[2] = 7;
        editGroup[3] = 2;
        groups[2] = editGroup;
        actionGroups = groups;
    }
}
