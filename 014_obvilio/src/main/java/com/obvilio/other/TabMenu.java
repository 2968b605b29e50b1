/*
 * Draws a top bar of tab labels and lets the player move a highlight across them and pick one.
 * update reads one key per frame: keys 5 and 3 cycle the selection with wrap-around, a direction
 * key hands the selected index to the host through switchTo, and a held touch clears the scene
 * instead. The layout is computed once in the constructor from GameConfig.tabLabels, and init only
 * resets the highlight to the first tab.
 */
package com.obvilio.other;

import com.obvilio.game.GameConfig;
import com.obvilio.game.MainCanvas;
import com.obvilio.util.GraphicsUtil;

import javax.microedition.lcdui.Graphics;

public class TabMenu implements Screen {
    private ScreenManager host;
    private int selected;
    private int tabCount;
    private int tabSpacing;
    private int barHeight;
    
    private final void computeLayout() {
        tabCount=GameConfig.tabLabels.length;
        // Spreads the tabs evenly across 172 pixels with tabCount + 1 equal gaps. Example: 4 tabs
        // of width 12 give (172 - 48) / 5 = 24.
        tabSpacing = (172- tabCount * GraphicsUtil.cjkCharWidth) / (tabCount +1);// 选择每列占宽
        // Leaves room for two stacked text lines plus padding.
        barHeight = (2 * GraphicsUtil.lineHeight + 4) + 4;
    }

    private final void resetSelection() {
        selected = 0;
    }

    // 选择象征标签
    public final void update() {
        MainCanvas screen = MainCanvas.getInstance();
        if (screen.isDirectionKey()) {

            notifyHost();
            screen.clearKeyState();
            return;
        }
        if (screen.isTouchHeld()) {
            openSelected();
            screen.clearKeyState();
            return;
        }
        int key = screen.getKeyState();
        screen.clearKeyState();
        switch (key) {

        case 5:
            moveNext();
            break;

        case 3:
            movePrev();
            break;
        }
    }

    /**
     * Clears the canvas scene and sets the GraphicsUtil state directly, without going through the
     * host.
     */
    private final void openSelected() {
        MainCanvas.getInstance().clearScene();
        GraphicsUtil.setState(0, -1);
    }

    // 下一个标签
    private final void moveNext() {
        selected++;
        if (selected >= tabCount) {
            selected = 0;
        }
    }

    // 上一个标签
    private final void movePrev() {
        selected--;
        if (selected < 0) {
            selected = tabCount - 1;
        }
    }

    private final void notifyHost() {
        host.switchTo(selected);
    }

    public final void init() {
        resetSelection();
    }

    public TabMenu(ScreenManager host) {
        this.host = host;
        computeLayout();
    }

    public final void paint(Graphics g, int w, int h) {
        paintTabs(g);
    }

    private void paintTabs(Graphics g) {
        GraphicsUtil.drawLightFrame(g, 0, 0, 176, barHeight);
        for (int i = 0; i < GameConfig.tabLabels.length; i++) {
            if (this.selected == i) {
                // Each label is drawn as two characters stacked vertically, so every label needs
                // at least two characters; the selected tab is outlined and the others are plain.
                // With the spacing example above, tab 0 sits at x = 26 and tab 1 at x = 62.
                GraphicsUtil.drawOutlinedText(g, GameConfig.tabLabels[i].substring(0, 1),
                        2+this.tabSpacing * (i+1) + GraphicsUtil.cjkCharWidth * i, 4,
                        Graphics.TOP | Graphics.LEFT, 0, 16777215);
                GraphicsUtil.drawOutlinedText(g, GameConfig.tabLabels[i].substring(1, 2),
                        2+this.tabSpacing *(i+1) + GraphicsUtil.cjkCharWidth * i, 4+GraphicsUtil.lineHeight,
                        Graphics.TOP | Graphics.LEFT, 0, 16777215);
            } else {
                GraphicsUtil.drawText(g, GameConfig.tabLabels[i].substring(0, 1),
                        2+this.tabSpacing * (i+1) + GraphicsUtil.cjkCharWidth * i, 4,
                        Graphics.TOP | Graphics.LEFT, 0);
                GraphicsUtil.drawText(g, GameConfig.tabLabels[i].substring(1, 2),
                        2+this.tabSpacing * (i+1) + GraphicsUtil.cjkCharWidth * i, 4+GraphicsUtil.lineHeight,
                        Graphics.TOP | Graphics.LEFT, 0);
            }
        }

    }

}
