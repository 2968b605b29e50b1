/*
 * Draws the battle party panel along the bottom of a 240 by 320 screen for up to three units, each
 * with a portrait, a blinking pause marker, and HP and MP bars with numbers. It is a lazily
 * created singleton whose constructor computes all positions once from frame sizes of sprites 610
 * and 611. Each paint first moves the displayed HP and MP two points toward the units' real
 * values, then draws from those displayed values, so bars and numbers animate after a change.
 */
package com.obvilio.game;

import javax.microedition.lcdui.Graphics;
import com.obvilio.engine.Sprite;
import com.obvilio.util.GameUtil;

/**
 * StatusBar - 状态栏。
 * <p>
 * 显示队伍中的角色头像、生命值和魔法值条。
 */
class StatusBar {

    /** 参与战斗的英雄列表 */
    private StageScreen[] units = new StageScreen[3];
    /**
     * Number of filled entries in units. addUnit does not check it, so at most three units may be
     * added between clearUnits calls.
     */
    private int unitCount;

    /** 每个单位的当前HP/MP动画值 */
    private int[][] barValues = new int[3][2];

    /** 绘制布局（由layout()计算） */
    private int startX;
    private int upperY;    // 单位起始X、头像Y
    private int slotSpacing;  // 每单位水平位移
    private int upperBarY;          // HP条Y
    private int upperLabelY;        // 当前HP数字Y
    private int lowerBarY;          // MP条Y
    private int lowerLabelY;            // 当前MP数字Y
    /**
     * Left X of the first unit's bars, which paint passes to paintUnit as posY.
     */
    private int iconX;            // 进度条起始X
    private int barWidth;              // bar宽度

    /** 背景渐变线右端的缩进 */
    private static final int[] barInset = new int[] {18, 18, 5, 5};

    /** Singleton */
    private static StatusBar instance;

    /**
     * 绘制状态栏（每帧调用）
     */
    public final void paint(Graphics g) {
        updateBars();
        paintBackground(g);
        int posX = startX;
        // posY is the X of the bar column, not a vertical coordinate; both it and posX advance by
        // one slot width per unit.
        int posY = iconX;
        for (int i = 0; i < unitCount; i++) {
            paintUnit(g, i, posX, posY);
            posX += slotSpacing;
            posY += slotSpacing;
        }
    }

    /**
     * 更新HP/MP动画值（每帧逐步逼近实际值）
     */
    private final void updateBars() {
        for (int i = 0; i < unitCount; i++) {
            BattleUnit h = units[i];
            // HP
            int hp = h.getHp();
            // Moves two points per paint and clamps, so it never passes the real value. Example:
            // shown 50 with real HP 45 gives 48, then 46, then 45.
            if (barValues[i][0] < hp) {
                barValues[i][0] += 2;
                barValues[i][0] = Math.min(barValues[i][0], hp);
            } else if (hp < barValues[i][0]) {
                barValues[i][0] -= 2;
                barValues[i][0] = Math.max(barValues[i][0], hp);
            }
            // MP
            int energy = h.getEnergy();
            if (barValues[i][1] < energy) {
                barValues[i][1] += 2;
                barValues[i][1] = Math.min(barValues[i][1], energy);
            } else if (energy < barValues[i][1]) {
                barValues[i][1] -= 2;
                barValues[i][1] = Math.max(barValues[i][1], energy);
            }
        }
    }

    /**
     * 绘制背景：底部渐变线条，再绘制Sprite610帧7
     */
    private final void paintBackground(Graphics g) {
        Sprite bg = Sprite.getCachedSprite(610);
        int[] colors = GameUtil.shadowColors;
        int count = colors.length;
        int lineY = 319;

        // A full-screen clip keeps the lines and frame from being cut by a clip left over from
        // other drawing.
        g.setClip(0, 0, 240, 320);

        // 底部渐变线条
        for (int i = 0; i < count; i++) {
            g.setColor(colors[i]);
            // One line per shadow colour, going up from the bottom row. barInset has four entries,
            // so shadowColors must have at most four.
            g.drawLine(0, lineY, 240 - barInset[i], lineY);
            lineY--;
        }

        // Frame 7 is drawn after the lines, anchored at the bottom-left corner of the screen.
        bg.drawAnchored(g, 0, 320,
        		7, Graphics.LEFT | Graphics.BOTTOM);
    }

    /**
     * 绘制单个角色面板（头像+HP+MP）
     *
     * @param g  Graphics上下文
     * @param i  单位索引
     * @param posX 头像X
     * @param posY 进度条左侧X
     */
    private final void paintUnit(Graphics g, int i,
                                int posX, int posY) {
        StageScreen h = units[i];
        int hp = barValues[i][0];
        int energy = barValues[i][1];

        // 头像
        Sprite ico = Sprite.getCachedSprite(611);
        // The unit's data ID selects the portrait frame.
        int frame = h.getDataId();
        ico.draw(g, posX, upperY, frame);
        // 暂停状态时在头像上方闪烁显示标记
        Sprite bg = Sprite.getCachedSprite(610);
        if(h.isPaused()){
        	  // The marker is raised 2 px whenever isBlinkOn(3) is false, so it bobs rather than
        	  // vanishes.
        	  int barH = GameUtil.isBlinkOn(3) ? 0 : -2;
              bg.drawAnchored(g, posX + (ico.getFrameWidth(frame) >> 1), upperY + barH - 2, 40,
              		Graphics.BOTTOM | Graphics.HCENTER);
        }

        // HP/MP图标（Sprite610）
        bg.drawAnchored(g, posY-3, upperLabelY,
                38, Graphics.LEFT | Graphics.TOP);
        bg.drawAnchored(g, posY-3, lowerLabelY,
                39, Graphics.LEFT | Graphics.TOP);

        // HP/MP数值（右对齐）
        GameUtil.drawNumber(g, posY + barWidth+1,
                upperLabelY, hp, 28, Graphics.RIGHT | Graphics.TOP);
        GameUtil.drawNumber(g, posY + barWidth+1,
                lowerLabelY, energy, 28, Graphics.RIGHT | Graphics.TOP);
        g.setClip(0, 0, 240, 320);
        // HP/MP进度条
        g.setColor(0x360d00);
        // Dark fill first, then the blue outline; drawRect with height 3 covers four pixel rows.
        g.fillRect(posY, upperBarY, barWidth, 3);
        g.fillRect(posY, lowerBarY, barWidth, 3);
        g.setColor(0x00b6ff);
        g.drawRect(posY, upperBarY, barWidth, 3);
        g.drawRect(posY, lowerBarY, barWidth, 3);
        // 血条/蓝条
        int maxW = barWidth-2;
        int barLeft = posY+1;
        int[] cols = GameUtil.barColors;
        int y = upperBarY+1;
        // The fill width scales the displayed value into the inner width. Example: barWidth 40
        // gives maxW 38, and 30 of 120 HP gives 30 * 38 / 120 = 9 px.
        int w = hp * maxW / h.getMaxHp();
        // One line per colour, starting one row below the outline top, so the fill is as many rows
        // tall as the colour table has entries.
        for (int j = 0; j < cols.length; j++) {
            g.setColor(cols[j]);
            g.drawLine(barLeft, y, barLeft + w, y);
            y++;
        }
        cols = GameUtil.trackColors;
         y = lowerBarY+1;
         w = energy * maxW / h.getMaxEnergy();
        for (int j = 0; j < cols.length; j++) {
            g.setColor(cols[j]);
            g.drawLine(barLeft, y, barLeft + w, y);
            y++;
        }
    }

    /**
     * 添加一个战斗单位
     */
    public final void addUnit(StageScreen h) {
        // Starts the displayed values at the unit's current HP and MP, so a new unit's bars do not
        // animate from a previous unit's values.
        barValues[unitCount][0] = h.getHp();
        barValues[unitCount][1] = h.getEnergy();
        units[unitCount++] = h;
    }

    /**
     * 清空所有单位
     */
    public final void clearUnits() {
        // barValues are left as they are; addUnit overwrites them for each new unit.
        int count = units.length;
        for (int i = 0; i < count; i++) {
            units[i] = null;
        }
        unitCount = 0;
    }

    /**
     * 计算绘制布局（构造时调用）
     */
    private final void layout() {
        Sprite bg = Sprite.getCachedSprite(610);
        Sprite ico = Sprite.getCachedSprite(611);

        // The width of background frame 7 is kept free on the left; the rest of the screen is
        // split into three slots.
        int eHp = bg.getFrameWidth(7);
        // 3个角色居中布局
        slotSpacing = (240 - eHp-5 + 3) / 3;
        startX = eHp - 3;
        iconX = startX + ico.getFrameWidth(0) + 2;
        // Bars take the slot width minus the portrait width and 4 px of gaps.
        barWidth = slotSpacing  - ico.getFrameWidth(0)- 4;

        int labelHeight = bg.getFrameHeight(28) ;
        int frontH = ico.getFrameHeight(0);
       
        // Rows are stacked upward from the top of the shadow band in this order: MP bar, MP
        // number, HP bar, HP number, with a 1 px gap between each.
        int barY = (320 - GameUtil.getShadowWidth());
      
        upperY = barY-frontH+1;
        
        lowerBarY = barY-4-1;
        lowerLabelY = lowerBarY - labelHeight-1;
        upperBarY = lowerLabelY - 4-1;
        upperLabelY = upperBarY - labelHeight-1;
    }

    public static final StatusBar getInstance() {
        // Created on first use, so layout runs only then.
        if (instance == null)
            instance = new StatusBar();
        return instance;
    }

    private StatusBar() {
        layout();
    }
}
