/*
 * Displays two description lines for the current role on a single tab, inside a light frame sized
 * to the 176 by 208 screen. The constructor runs initPanel, which sets layout fields and two
 * empty-text lines. init then reads the screen height, applies the compact layout and calls
 * refreshData, which replaces the lines only when GameData reports a different role id. update
 * handles keys: isDirectionKey is consumed with no action, and a held touch closes the screen.
 */
package com.obvilio.other;

import com.obvilio.game.GameConfig;
import com.obvilio.game.GameData;
import com.obvilio.game.MainCanvas;
import com.obvilio.gameUtil.ItemListener;
import com.obvilio.gameUtil.PagedMenu;
import com.obvilio.util.GraphicsUtil;

import javax.microedition.lcdui.Graphics;

public class InfoScreen implements Screen,ItemListener {
    private ScreenManager owner;
    private MainCanvas inputHandler;
    /**
     * A single title, so lineCount becomes 1 in initPanel and drawTabs always receives a one-entry
     * array.
     */
    private static final String tabTitles[] = { GameConfig.infoTabTitle };

    private int lx;

    private int rx;
    private int dy;
    private int titleY;

    private int frameX;

    private int frameBottom;

    private int frameGap;

    private int lineCount;

    private int centerX;

    private String[] lines;

    private int currentId;

    private int scrollOffset;

    private int screenHeight;

    private int pageSize;
    private boolean paused = false;


    private int state;

    PagedMenu menu;

    private boolean active = false;

    private boolean ready = false;

	// 游戏数据对象
	GameData data;

    public InfoScreen(ScreenManager gc) {
        owner = gc;
        inputHandler = MainCanvas.getInstance();
        initPanel();
    }

	/**
	 * Only state 0 draws content. The first line starts three line heights down; the second starts
	 * one line height plus 5 below that, so its highlight sits under the first. Tabs and soft keys
	 * are drawn for every state.
	 */
	public void paint(Graphics g ,int l,int t) {
        switch (state) {
            case 0:
                GraphicsUtil.drawLightFrame(g, 0, 0, 176, 208);
                GraphicsUtil.drawScrollingText(g, lines[0], GraphicsUtil.cjkCharWidth, GraphicsUtil.lineHeight * 3,
                        GraphicsUtil.lineHeight, GraphicsUtil.lineHeight + 5, GraphicsUtil.cjkCharWidth, 0);
                GraphicsUtil.drawScrollingHighlightedText(g, lines[1], GraphicsUtil.cjkCharWidth, GraphicsUtil.lineHeight * 3 + GraphicsUtil.lineHeight + 5, GraphicsUtil.lineHeight, 208 - GraphicsUtil.lineHeight * 2 + 5, GraphicsUtil.cjkCharWidth, 0);
                break;
            default:
                break;
        }
        GraphicsUtil.drawTabs(g, state, tabTitles);
        GraphicsUtil.drawSoftKeys(g, 7);
    }

    private  void refreshData() {
        data =GameData.getInstance();
        int[] roleInfo = data.getRoleInfo();
        // Looks the lines up again only when the role id has changed. currentId starts at 0, so a
        // role id of 0 keeps the two empty-text lines set in initPanel.
        if (this.currentId != roleInfo[0]) {
            this.currentId = roleInfo[0];
            this.lines = findLines(this.currentId);
        }
    }

    /**
     * Linear search over GameConfig.roleIds, returning the entry at the same index of
     * roleDescriptions. An unmatched id yields a new two-entry array, so paint can still read
     * lines[0] and lines[1].
     */
    private final String[] findLines(int id) {
        for (int i = 0; i < GameConfig.roleIds.length; ++i) {
            if (id == GameConfig.roleIds[i]) {
                return GameConfig.roleDescriptions[i];
            }
        }
        return new String[] { GameConfig.emptyText, GameConfig.emptyText };
    }

    private  void layoutWithTitle() {
        lx = 17;
        rx = 10;
        titleY = 39;
        // With rx at 10, dy works out to 42; layoutCompact gives the same value and differs only
        // in titleY.
        dy = 52 - rx;
    }

    private  void clearState() {
	}

    /**
     * Any other key stays in MainCanvas's key state, because this method clears it only on the two
     * handled paths.
     */
    public void update() {
        MainCanvas ig = MainCanvas.getInstance();
        if (ig.isDirectionKey()) {
            ig.clearKeyState();
            return;
        }
        if (ig.isTouchHeld()) {
            closeScreen();
            ig.clearKeyState();
            return;
        }
    }

    private  void layoutCompact() {
        lx = 17;
        rx = 10;
        titleY = 34;
        dy = 52 - rx;
    }

    /**
     * Clears the scene on MainCanvas and then resets GraphicsUtil's state with (0, -1).
     */
    private final void closeScreen() {
       MainCanvas.getInstance().clearScene();
       GraphicsUtil.setState(0,-1);
    }

	public void init() {
        this.state= 0;
        screenHeight = GraphicsUtil.getScreenHeight();
        // Integer division by 80, so a 208-pixel screen gives a pageSize of 2.
        pageSize = 1 * screenHeight / 80;
        // Replaces the titled layout from initPanel: titleY becomes 34 instead of 39.
        layoutCompact();
        clearState();
        refreshData();
	}

    private void initPanel() {
        state = 0;
        frameX = 17;
        frameBottom = 204;
        // Evaluates to 208 - 204 - 5 = -1.
        frameGap = 208 - frameBottom - 5;
        layoutWithTitle();
        data = GameData.getInstance();
        lineCount = tabTitles.length;
        centerX = 88;
        lines = new String[]{GameConfig.emptyText,GameConfig.emptyText};
        layoutCompact();
    }

	public void onClose() {
        menu = null;
        scrollOffset = 0;
	}

	/**
	 * The switch has only a default branch, so every index gives the same result: the menu
	 * reference is dropped and scrolling returns to the top.
	 */
	public void onItemChosen(int itemIndex) {
        menu = null;
        switch (state) {
            default:
                scrollOffset = 0;
                return;
        }
	}
}
