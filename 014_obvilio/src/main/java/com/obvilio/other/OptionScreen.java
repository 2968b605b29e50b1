/*
 * Runs a one-tab options menu over GameConfig.optionMenuItems and sends the chosen entry to
 * MainCanvas. On each frame update reads input in a fixed order. First, isDirectionKey dispatches
 * on optionIndex: 0 calls resume, and 1 to 4 pass command codes 10, 24, 2 and 26 to handleCommand.
 * Next, a held touch returns to the title through the owning ScreenManager. Otherwise key codes 1
 * and 7 move the highlight with wraparound, and 3 and 5 cycle pageIndex and reset the highlight.
 * Setup also builds a row of slot bar sprites, one TileSprite per GameData slot flag, when
 * GraphicsUtil reports slot support; each flagged bar is placed and enabled, and unflagged ones
 * are skipped.
 */
package com.obvilio.other;

import com.obvilio.engine.EngineContext;
import com.obvilio.game.GameConfig;
import com.obvilio.game.GameData;
import com.obvilio.game.MainCanvas;
import com.obvilio.game.TileSprite;
import com.obvilio.gameUtil.ItemListener;
import com.obvilio.gameUtil.PagedMenu;
import com.obvilio.util.GraphicsUtil;

import javax.microedition.lcdui.Graphics;

/**
 * Options menu on a single tab. Confirm maps the highlighted entry to resume() or to a setState
 * call on MainCanvas.
 */
public class OptionScreen implements Screen,ItemListener {
    private ScreenManager owner;
    private MainCanvas inputHandler;
    /**
     * A single entry, so pageCount is 1 and paging with codes 3 or 5 always lands back on page 0.
     */
    private static final String tabTitles[] = { GameConfig.optionTabTitle };

    private  int al;
    private  int am;
    private  int markTop;
    private  int ty;

    private  int stateText;

    private int rx;
    private int dy;
    private int dt;
    private int lx;

    private int frameX;

    private int frameBottom;

    private int frameGap;

    private int centerX;

    private String[] lines;

    private int currentId;

    private int scrollOffset;

    private int screenHeight;

    private int pageSize;
    private boolean paused = false;



    PagedMenu menu;

    private boolean active = false;

    private boolean ready = false;

	// 游戏数据对象
	GameData data;

    /**
     * Slot flags
     */
    private  boolean[] bsFlgs;

    private  boolean bsShow;

    private  TileSprite[] showBars;

    /**
     * Instance of Sprite for Bar
     */
    private  EngineContext[] sptBar;

	/**
	 * Set in layoutSlots: buttonY = 39 + 42 / 2 = 60 and buttonX = 176 - 17 = 159.
	 */
	private int buttonY;
	private int buttonX;

    private int pageIndex;

    private int pageCount;

    private int optionIndex;



    public OptionScreen(ScreenManager gc) {
        owner = gc;
        inputHandler = MainCanvas.getInstance();
        initPanel();
    }

	/**
	 * Page 0 draws the menu centred at x 88, starting at y 41, one line height per row, with
	 * optionIndex highlighted. The tab strip is drawn for any page.
	 */
	public void paint(Graphics g,int l,int t) {
        switch (pageIndex) {
            case 0:
                GraphicsUtil.drawLightFrame(g, 0, 0, 176, 208);
                GraphicsUtil.drawMenuItems(g, 88, 41,
                        GameConfig.optionMenuItems, GraphicsUtil.lineHeight, optionIndex,
                        Graphics.TOP|Graphics.HCENTER);
                GraphicsUtil.drawSoftKeys(g, 6);
                break;

	        default:
	            break;
	    }
        GraphicsUtil.drawTabs(g, pageIndex, tabTitles);

    }

	/**
	 * Only page 0 has a highlight to reset; it goes back to the first menu entry.
	 */
	private void resetOption() {
        switch (pageIndex) {
            case 0:
                optionIndex = 0;
                break;

            default:
                break;
        }
	}

	private  void refreshData() {
        data = GameData.getInstance();
        int[] roleInfo = data.getRoleInfo();
        // Re-reads the lines only when the role id in GameData's role info differs from the one
        // last seen. currentId starts at 0, so a role id of 0 keeps the initial empty-text lines.
        if (this.currentId != roleInfo[0]) {
            this.currentId = roleInfo[0];
            this.lines = findLines(this.currentId);
        }
    }

    /**
     * Matches id against GameConfig.roleIds and returns the description at the same index.
     * Otherwise it returns a fresh pair of empty-text strings.
     */
    private final String[] findLines(int id) {
        for (int i = 0; i < GameConfig.roleIds.length; ++i) {
            if (id == GameConfig.roleIds[i]) {
                return GameConfig.roleDescriptions[i];
            }
        }
        return new String[] { GameConfig.emptyText, GameConfig.emptyText };
    }

    /**
     * Worked values: al 17, am 10, markTop 39, ty 42, stateText 22, buttonY 60, buttonX 159, rx
     * 81, dt 104, dy 66, lx 142. The two-element sprite arrays are replaced with arrays sized to
     * the slot flags when slots are supported.
     */
    private  void layoutSlots() {
        sptBar = new EngineContext[2];
        showBars = new TileSprite[2];

        al = 17;
        am = 10;
        markTop = 39;
        ty = 52-am;
        stateText = al + 5;
        buttonY = markTop + ty / 2;
        buttonX = 176 - al;
        rx = markTop+ty;
        dt = 104;
        dy = markTop+ty-15;
        lx = 176-al*2;
    }

    /**
     * Reuses the EngineContext that EngineContext.find returns for each index, and creates one
     * with (i, 2) only when find gives null. Positions come from markTop and ty as the last layout
     * method left them.
     */
    private void buildSlots() {
        if (!GraphicsUtil.supportsSlots()) {
            bsShow = false;
        } else {
            bsShow = true;
            bsFlgs = data.getSlotFlags();
            int banLen = bsFlgs.length;
            EngineContext[] banImgs = new EngineContext[banLen];

            showBars = new TileSprite[banLen];
            sptBar = new EngineContext[banLen];

            for (int i = 0; i < banLen; ++i) {
                sptBar[i] = EngineContext.find(i);
                if (sptBar[i] == null){
                    sptBar[i] = EngineContext.create(i, 2);
                }
                showBars[i] = new TileSprite(i, sptBar[i]);
            }


            // After buildSlotsDefault in init, markTop is 34, so startY = 34 + 42 - 15 = 61.
            int startY = markTop + ty - 15;
            // The local lx shadows the field. Spacing is a quarter of the width left between pickX
            // and 176 - al; with cjkCharWidth 12, pickX is 66 and the step is (176 - 17 - 66) / 4
            // = 23.
            int pickX = al + 25 + GraphicsUtil.cjkCharWidth * 2;
            int lx = (176 - al - pickX) / 4;

            for (int i = 0; i < bsFlgs.length; ++i) {
                if (!bsFlgs[i])
                    continue;
                // Pixel coordinates are shifted left by 10 bits, i.e. multiplied by 1024, before
                // being passed to place.
                this.showBars[i].place(
                        (pickX) << 10,
                        (startY) << 10,
                        -2147483640);
                this.showBars[i].setEnabled(true);
                // Only flagged slots advance x, so enabled bars sit side by side with no gap for
                // skipped ones.
                pickX += lx;
            }
        }
    }

    public void update() {
        MainCanvas ig = MainCanvas.getInstance();
        if (ig.isDirectionKey()) {
            switch (pageIndex) {
                case 0:
                    switch (optionIndex) {
                        case 0:
                            inputHandler.resume();
                            break;
                        case 1:
                            inputHandler.handleCommand(10);
                            break;
                        case 2:
                            inputHandler.handleCommand(24);
                            break;
                        case 3:
                            inputHandler.handleCommand(2);
                            break;
                        case 4:
                            inputHandler.handleCommand(26);
                            break;
                    }
                    break;

                default:
                    break;
            }
            // Clearing here means the same press is not dispatched again on the next update.
            ig.clearKeyState();
            return;
        }
        // The switch has only a default branch, so a held touch closes the screen from any page.
        if (ig.isTouchHeld()) {
            switch (pageIndex) {
                default:
                    closeScreen();
                    ig.clearKeyState();
                    return;
            }
        }
        // The key is read and then cleared before the switch, so codes without a case are simply
        // dropped.
        int keyState = ig.getKeyState();
        ig.clearKeyState();
        switch (keyState) {
            // Moving up from entry 0 wraps to the last entry, optionMenuItems.length - 1.
            case 1:
                switch (pageIndex) {
                    case 0:
                        --optionIndex;
                        if (optionIndex < 0) {
                            optionIndex = GameConfig.optionMenuItems.length - 1;
                        }
                        return;
                    default:
                        return;
                }
            // With pageCount 1, both 3 and 5 leave pageIndex at 0; resetOption still sets the
            // highlight back to entry 0.
            case 3:
                --pageIndex;
                if (pageIndex < 0) {
                    pageIndex = pageCount - 1;
                }
                resetOption();
                break;
            case 5:
                ++pageIndex;
                if (pageIndex > pageCount - 1) {
                    pageIndex = 0;
                }
                resetOption();
                break;
            // Moving down past the last entry wraps to 0.
            case 7:
                switch (pageIndex) {
                    case 0:
                        ++optionIndex;
                        if (optionIndex > GameConfig.optionMenuItems.length - 1) {
                            optionIndex = 0;
                        }
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    /**
     * Uses the compact top of 34. Unlike buildSlots, it always creates new contexts through
     * EngineContext.create.
     */
    private  void buildSlotsDefault() {
        al = 17;
        am = 10;
        markTop = 34;
        ty = 52-am;
        if (!GraphicsUtil.supportsSlots()) {
            bsShow = false;
        } else {
            bsShow = true;

            bsFlgs = GameData.getInstance().getSlotFlags();

            // Reads indices 0 to 2, so the flag array must have at least three entries. If all
            // three are false, the first is set so that at least one bar is placed.
            if (!bsFlgs[0] && !bsFlgs[1] && !bsFlgs[2])
                bsFlgs[0]=true;

            EngineContext[] banImgs;
            int banLen;
            banLen = bsFlgs.length;
            banImgs = new EngineContext[banLen];
            showBars = new TileSprite[banLen];
            sptBar = new EngineContext[banLen];

            for (int i = 0; i < banLen; ++i) {
                sptBar[i] = EngineContext
                        .create(i, 2);
                showBars[i] = new TileSprite(
                        i, sptBar[i]);
            }

            int pickX = al + 25 + GraphicsUtil.cjkCharWidth * 2;
            int lx = (176 - al - pickX) / 4;
            int startY = markTop + ty - 15;
            for (int i = 0; i < bsFlgs.length; ++i) {
                if (!bsFlgs[i])
                    continue;
                this.showBars[i].place(
                        (pickX) << 10,
                        (startY) << 10,
                        -2147483644);
                this.showBars[i].setEnabled(true);
                pickX += lx;
            }
        }
    }

    /**
     * Leaves through the owning ScreenManager rather than clearing the scene directly.
     */
    private final void closeScreen() {
        owner.returnToTitle();
    }

	/**
	 * buildSlotsDefault runs first and leaves markTop at 34. buildSlots then rebuilds both sprite
	 * arrays and places them with that value.
	 */
	public void init() {
        pageIndex = 0;
        screenHeight = GraphicsUtil.getScreenHeight();
        // A 208-pixel screen gives 2.
        pageSize = screenHeight / 80;
        buildSlotsDefault();
        buildSlots();
        refreshData();
	}

    /**
     * layoutSlots runs first and fills every layout field. buildSlotsDefault then overrides
     * markTop with 34, so the constructor already ends on the compact layout.
     */
    private void initPanel() {
        pageIndex = 0;
        frameX = 17;
        frameBottom = 204;
        frameGap = 208 - frameBottom - 5;
        layoutSlots();
        data =GameData.getInstance();
        pageCount = tabTitles.length;
        centerX = 88;
        lines = new String[]{GameConfig.emptyText,GameConfig.emptyText};
        buildSlotsDefault();
    }

	public void onClose() {
		menu = null;
		scrollOffset = 0;
	}

	/**
	 * Any index has the same effect: the menu is dropped and scrolling resets.
	 */
	public void onItemChosen(int itemIndex) {
		menu = null;
		scrollOffset = 0;
	}
}
