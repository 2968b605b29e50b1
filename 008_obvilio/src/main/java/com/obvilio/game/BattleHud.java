/*
 * Draws the battle HUD on a 240x320 screen: up to three unit boxes along the bottom edge and up to
 * three titled panels with HP bars. One lazily created instance holds the units and panels.
 * addUnit and addPanel register them, and clearAll releases them together. Each paint call first
 * eases the shown HP and SP toward each unit's real values, then draws every unit box, and draws
 * the panels only when no panel reports isStatusClear. The constructor runs layout once, which
 * fixes all pixel positions from one animation's bounds and loads the three box icons.
 */
package com.obvilio.game;

import com.obvilio.engine.Animation;
import com.obvilio.util.GameUiUtil;
import javax.microedition.lcdui.Graphics;

class BattleHud {
    /**
     * Filled in order by addUnit; paint reads only the first unitCount slots.
     */
    private BattleScene[] units = new BattleScene[3];
    private BattleStage[] panels = new BattleStage[3];
    private int unitCount;
    private int panelCount;
    /**
     * Per-unit HP (column 0) and SP (column 1) as currently shown. They trail the real values so
     * the bars animate instead of jumping.
     */
    private int[][] displayValues = new int[3][2];
    private int padding;
    private int baseY;
    private int rowHeight;
    private int barY;
    private int topY;
    private int bottomY;
    private int midY;
    private int offsetY;
    private int barWidth;
    private int margin;
    private int barHeight;
    private int startY;
    /**
     * All three are set to false by layout.
     */
    public boolean[] pendingFlags = new boolean[3];
    /**
     * Box portraits 0 to 2, picked in drawUnit by the unit's cost value 221, 223 or 224.
     */
    private Animation[] icons;
    GameCanvas screen;
    private static final int[] sizes = new int[]{18, 18, 5, 5};
    private static BattleHud instance;

    /**
     * Boxes go left to right, each rowHeight px further on; x is a box's left edge and y2 the
     * right edge its numbers and bars align to.
     */
    public final void paint(Graphics graphics) {
        this.updateValues();
        int y = this.padding;
        int y2 = this.offsetY;
        int x = this.margin;
        for (int i = 0; i < this.unitCount; ++i) {
            this.drawUnit(graphics, i, x, y2);
            x += this.rowHeight;
            y2 += this.rowHeight;
        }
        // The whole panel pass is skipped as soon as any panel returns true from isStatusClear.
        boolean allClear = true;
        for (int i = 0; i < this.panelCount; ++i) {
            if (this.panels[i].isStatusClear()) {
                allClear = false;
                break;
            }
        }
        if (!allClear) {
            return;
        }
        for (int i = 0; i < this.panelCount; ++i) {
            this.drawPanel(graphics, i);
        }
    }

    // Moves the displayed HP/SP toward the real values by at most 99 per call.
    private final void updateValues() {
        // For example, a shown HP of 50 chasing a real 300 reads 149, then 248, then 300 on
        // successive frames, because the min/max clamp stops the last step from overshooting.
        for (int i = 0; i < this.unitCount; ++i) {
            BattleUnit unit = this.units[i];
            int value = unit.getHp();
            if (this.displayValues[i][0] < value) {
                this.displayValues[i][0] += 99;
                this.displayValues[i][0] = Math.min(this.displayValues[i][0], value);
            } else if (value < this.displayValues[i][0]) {
                this.displayValues[i][0] -= 99;
                this.displayValues[i][0] = Math.max(this.displayValues[i][0], value);
            }
            int sp = unit.getSp();
            if (this.displayValues[i][1] < sp) {
                this.displayValues[i][1] += 99;
                this.displayValues[i][1] = Math.min(this.displayValues[i][1], sp);
            } else if (sp < this.displayValues[i][1]) {
                this.displayValues[i][1] -= 99;
                this.displayValues[i][1] = Math.max(this.displayValues[i][1], sp);
            }
        }
    }

    /**
     * Uses the eased values from displayValues rather than the unit's live HP and SP.
     */
    private final void drawUnit(Graphics graphics, int index, int x, int rightX) {
        int frameIndex = 0;
        int hp = this.displayValues[index][0];
        int sp = this.displayValues[index][1];
        int cost = this.units[index].getUnitCost();
        // A unit taking its turn has every element lifted 3 px while the others sit 1 px lower, so
        // the active box stands 4 px above its neighbours.
        int raise = 3;
        int drop = 1;
        int boxY = this.startY + drop;
        int hpTextY = this.topY + drop;
        int spTextY = this.midY + drop;
        int hpBarY = this.barY + drop;
        int spBarY = this.bottomY + drop;
        int iconX = x + this.rowHeight * 2 / 3;
        int iconY = this.baseY;
        if (this.units[index].isTakingTurn()) {
            boxY = this.startY - raise;
            hpTextY = this.topY - raise;
            spTextY = this.midY - raise;
            hpBarY = this.barY - raise;
            spBarY = this.bottomY - raise;
            iconY = this.baseY - raise;
        }
        int backColor = 0;
        // The cost value picks the background colour, icon frame and icon offset; any other value
        // keeps frame 0 and colour 0.
        switch (cost) {
            case 221: {
                backColor = 15555391;
                frameIndex = 0;
                break;
            }
            case 223: {
                backColor = 16293921;
                frameIndex = 1;
                iconY += 5;
                break;
            }
            case 224: {
                backColor = 9795785;
                frameIndex = 2;
                iconY += 10;
                iconX -= 5;
                break;
            }
            default:
                break;
        }
        // Background and icon are clipped to the box interior, inset 3 px on each side. The clip
        // is then reset to the full screen so later draws are not cut off.
        GameUiUtil.fillClipRect(graphics, x + 3, boxY + 3, this.rowHeight - this.margin - 6, this.barHeight - 6, backColor);
        this.icons[frameIndex].drawPartsClipped(graphics, iconX, iconY, 0, 0, 0, x + 3, boxY + 3, this.rowHeight - this.margin - 6, this.barHeight - 6);
        graphics.setClip(0, 0, 240, 320);
        GameUiUtil.dotSprite.draw(graphics, x + 5, boxY + 5, 32);
        this.drawCount(graphics, this.units[index].getLevel(), x + 5, boxY + 5);
        GameUiUtil.drawFrameWithHighlight(graphics, x, boxY, this.rowHeight - this.margin, this.barHeight, 0);
        graphics.setColor(0);
        // Black block behind the text and both bars, from 1 px above the HP text to 3 px below the
        // top of the SP bar.
        graphics.fillRect(rightX - this.barWidth - 1, hpTextY - 1, this.barWidth + 1, spBarY + 4 - (hpTextY - 1));
        GameUiUtil.drawFractionText(graphics, rightX - 4, hpTextY, hp, this.units[index].getMaxHp(), 36);
        GameUiUtil.drawFractionText(graphics, rightX - 4, spTextY, sp, this.units[index].getMaxSp(), 36);
        graphics.setClip(0, 0, 240, 320);
        int[] emptyColors = {11909055, 9674142, 6711923};
        int barX = rightX - this.barWidth;
        int[] hpColors = {16275791, 13511714, 10753809};
        int hpLineY = hpBarY;
        // Fill length in px, e.g. 50 of 100 HP with barWidth 36 gives 50*36/100-2 = 16. Each of
        // the three 1 px rows draws the filled part, plus the rest in emptyColors unless HP is
        // full.
        int hpFill = hp * this.barWidth / this.units[index].getMaxHp() - 2;
        for (int i = 0; i < hpColors.length; ++i) {
            if (hp != this.units[index].getMaxHp()) {
                graphics.setColor(emptyColors[i]);
                graphics.drawLine(barX + hpFill, hpLineY, barX + this.barWidth - 2, hpLineY);
            }
            if (hp > 0) {
                graphics.setColor(hpColors[i]);
                graphics.drawLine(barX, hpLineY, barX + hpFill, hpLineY);
            }
            ++hpLineY;
        }
        int[] spColors = {5600733, 2185932, 1129895};
        int spLineY = spBarY;
        // Same scheme as the HP bar; getMaxSp must be nonzero or the integer division throws
        // ArithmeticException.
        int spFill = sp * this.barWidth / this.units[index].getMaxSp() - 2;
        for (int i = 0; i < spColors.length; ++i) {
            if (sp != this.units[index].getMaxSp()) {
                graphics.setColor(emptyColors[i]);
                graphics.drawLine(barX + spFill, spLineY, barX + this.barWidth - 2, spLineY);
            }
            if (sp > 0) {
                graphics.setColor(spColors[i]);
                graphics.drawLine(barX, spLineY, barX + spFill, spLineY);
            }
            ++spLineY;
        }
        // The status marks sit one text line plus 1 px above the box.
        this.units[index].drawStatusIcons(graphics, x, boxY - this.screen.getWordLibrary().getCharHeight() - 1);
    }

    private final void layout() {
        Animation animation = Animation.loadAnimation(221, 2);
        int gap = 5;
        int width = animation.getBoundsWidth();
        int height = animation.getBoundsHeight();
        this.margin = 3;
        this.padding = 6;
        // Box height is two-thirds of the bounds width of animation 221 set 2, and startY puts the
        // box flush with the bottom edge.
        this.barHeight = width * 2 / 3;
        this.startY = 320 - this.barHeight;
        // With padding 6 this is (240-24)/3+6 = 78, so offsetY = 3+78-3-3 = 75. Rows stack up from
        // the bottom: bottomY 313, midY 308, barY 305, topY 300.
        this.rowHeight = (240 - this.padding * 4) / 3 + this.padding;
        this.offsetY = this.margin + this.rowHeight - this.margin - 3;
        this.barWidth = 36;
        this.baseY = 320;
        this.bottomY = 320 - 7;
        this.midY = this.bottomY - gap;
        this.barY = this.midY - 3;
        this.topY = this.barY - gap;
        for (int i = 0; i < 3; ++i) {
            this.pendingFlags[i] = false;
        }
        this.screen = GameCanvas.getInstance();
        this.icons = new Animation[3];
        this.icons[0] = Animation.loadAnimation(221, 1);
        this.icons[1] = Animation.loadAnimation(223, 1);
        this.icons[2] = Animation.loadAnimation(224, 1);
    }

    // Draws the number vertically, one digit frame below the other.
    private void drawCount(Graphics graphics, int count, int x, int y) {
        // Frames go downward step px apart, and frame 47 is drawn in the fourth slot for every
        // count.
        int step = GameUiUtil.digitSprites.getFrameHeight(48) + 1;
        int drawY = y + 7;
        int drawX = x + 2;
        int firstDigitFrame = 48;
        int value = count;
        GameUiUtil.digitSprites.draw(graphics, drawX, drawY + step * 3, 47);
        // Counts up to 10 draw one frame, 47+count, in the second slot; for example 10 gives 57
        // and 0 gives 47.
        if (count <= 10) {
            GameUiUtil.digitSprites.draw(graphics, drawX, drawY + step, firstDigitFrame + count - 1);
        } else if (count % 10 == 0 && count >= 20) {
            int tens = value / 10;
            GameUiUtil.digitSprites.draw(graphics, drawX, drawY, firstDigitFrame + tens - 1);
            GameUiUtil.digitSprites.draw(graphics, drawX, drawY + step * 2, firstDigitFrame + 9);
        } else if (count > 10 && count < 20) {
            int ones = value % 10;
            GameUiUtil.digitSprites.draw(graphics, drawX, drawY, firstDigitFrame + 9);
            GameUiUtil.digitSprites.draw(graphics, drawX, drawY + step * 2, firstDigitFrame + ones - 1);
        } else {
            int tens = count / 10;
            GameUiUtil.digitSprites.draw(graphics, drawX, drawY, firstDigitFrame + tens - 1);
            int middleY = drawY + step;
            GameUiUtil.digitSprites.draw(graphics, drawX, middleY, firstDigitFrame + 9);
            int lowerY = middleY + step;
            int ones = count % 10;
            GameUiUtil.digitSprites.draw(graphics, drawX, lowerY, firstDigitFrame + ones - 1);
        }
    }

    public void drawPanel(Graphics graphics, int index) {
        // Only a panel that is blocked and not finished is drawn, and a pending hit shifts it 3 px
        // down.
        if (!this.panels[index].isBlocked() || this.panels[index].isFinished()) {
            return;
        }
        int panelX = 0;
        int panelY = this.panels[index].pendingHit ? 3 : 0;
        int titleColor = 0;
        // Three panels menuHeight wide share the 240 px width with equal gaps: index 2 sits at the
        // left edge, index 0 in the middle and index 1 at the right edge.
        int gap = (240 - 3 * GameUiUtil.menuHeight) / 2;
        switch (index) {
            case 0: {
                panelX = GameUiUtil.menuHeight + gap;
                break;
            }
            case 1: {
                panelX = GameUiUtil.menuHeight * 2 + gap * 2;
                break;
            }
            case 2: {
                panelX = 0;
                break;
            }
            default:
                break;
        }
        int barX = panelX + 6;
        int barLength = GameUiUtil.menuHeight - 8;
        int barTop = panelY + GameUiUtil.lineHeight + 4;
        this.panels[index].drawStatusIcons(graphics, panelX, panelY + GameUiUtil.titleY);
        GameUiUtil.drawPanelBorder(graphics, panelX, panelY, GameUiUtil.menuHeight, GameUiUtil.titleY);
        // Ranks outside 0 to 5 leave the title in colour 0.
        switch (this.panels[index].levelData.getRank()) {
            case 0: {
                titleColor = 0;
                break;
            }
            case 1: {
                titleColor = 16777215;
                break;
            }
            case 2: {
                titleColor = 13434763;
                break;
            }
            case 3: {
                titleColor = 6683382;
                break;
            }
            case 4: {
                titleColor = 14589439;
                break;
            }
            case 5: {
                titleColor = 16753920;
                break;
            }
            default:
                break;
        }
        graphics.setColor(titleColor);
        graphics.drawString(this.panels[index].getTitle(), panelX + 3, panelY + 2, 0x10 | 4);
        // Five frame rows from barTop-1 start at barX-2, barX-2, barX-2, barX-1 and barX. The HP
        // rows drawn next overwrite rows barTop to barTop+2 from barX to barX+barLength-1.
        int lineY = barTop - 1;
        graphics.setColor(6366753);
        for (int i = 0; i < 5; ++i) {
            if (i < 3) {
                graphics.drawLine(barX - 2, lineY, barX + barLength, lineY);
            }
            if (i == 3) {
                graphics.drawLine(barX - 1, lineY, barX + barLength, lineY);
            }
            if (i == 4) {
                graphics.drawLine(barX, lineY, barX + barLength, lineY);
            }
            ++lineY;
        }
        int[] emptyColors = {11909055, 9674142, 6711923};
        int[] hpColors = {16275791, 13511714, 10753809};
        int hpLineY = barTop;
        // Subtracts 1 rather than 2, and the empty part is drawn even at full HP; for example 30
        // of 60 HP with barLength 40 gives 19.
        int hpFill = this.panels[index].getHp() * barLength / this.panels[index].getMaxHp() - 1;
        for (int i = 0; i < hpColors.length; ++i) {
            graphics.setColor(emptyColors[i]);
            graphics.drawLine(barX + hpFill, hpLineY, barX + barLength - 1, hpLineY);
            if (this.panels[index].getHp() > 0) {
                graphics.setColor(hpColors[i]);
                graphics.drawLine(barX, hpLineY, barX + hpFill, hpLineY);
            }
            ++hpLineY;
        }
    }

    /**
     * Seeds the shown values with the real ones so a new unit's bars start without easing. A
     * fourth call before clearAll throws ArrayIndexOutOfBoundsException.
     */
    public final void addUnit(BattleScene display) {
        this.displayValues[this.unitCount][0] = display.getHp();
        this.displayValues[this.unitCount][1] = display.getSp();
        this.units[this.unitCount++] = display;
    }

    /**
     * Three slots, as in addUnit.
     */
    public final void addPanel(BattleStage levelRenderer) {
        this.panels[this.panelCount++] = levelRenderer;
    }

    /**
     * Walks all three slots, not just the counted ones, releasing or unloading each non-null
     * entry. The arrays keep their references; only the counts drop to zero.
     */
    public final void clearAll() {
        int n = this.units.length;
        for (int i = 0; i < n; ++i) {
            if (this.units[i] == null) continue;
            this.units[i].release();
        }
        n = this.panels.length;
        for (int i = 0; i < n; ++i) {
            if (this.panels[i] == null) continue;
            this.panels[i].unloadLevel();
        }
        this.unitCount = 0;
        this.panelCount = 0;
    }

    /**
     * The first call builds the instance, and later calls reuse its geometry and icons.
     */
    public static final BattleHud getInstance() {
        if (instance == null) {
            instance = new BattleHud();
        }
        return instance;
    }

    /**
     * layout runs first, then new empty three-slot arrays replace the ones set by the field
     * initialisers.
     */
    private BattleHud() {
        this.layout();
        this.units = new BattleScene[3];
        this.panels = new BattleStage[3];
    }
}
