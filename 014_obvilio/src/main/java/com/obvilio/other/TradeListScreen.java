/*
 * Shows a trading list backed by an ItemSource and moves through three states: the list (0), a
 * quantity popup (1) and a result dialog (2). reload copies every row from the source into name,
 * price and description arrays, clamps the selection, reads the player's money from GameData,
 * rebuilds the visible page and returns to state 0. paint draws the list each frame and, depending
 * on state, also handles input (handleCommands for the list, handleNav for the popup) or renders
 * the dialog, so key handling is driven by painting. Confirming in the list opens the popup at the
 * item's minimum quantity. Confirming in the popup passes the quantity to detailAt and either
 * shows the returned message in a TextMenuScreen or, on null, returns to the list; onDialogResult
 * then reloads.
 */
package com.obvilio.other;

import com.obvilio.game.GameCanvas;
import com.obvilio.game.GameConfig;
import com.obvilio.game.GameData;
import com.obvilio.game.MainCanvas;
import com.obvilio.gameUtil.DialogListener;
import com.obvilio.gameUtil.ItemListener;
import com.obvilio.gameUtil.PagedMenu;
import com.obvilio.gameUtil.TextMenuScreen;
import com.obvilio.util.GraphicsUtil;

import javax.microedition.lcdui.Graphics;

public class TradeListScreen implements DialogListener,ItemListener {

	/**
	 * In this class only the last entry is read, as the title when the source is empty.
	 */
	private static final String[] messages = { "交易成功！", "名称", "价格", "" };



	private int y;
	private int bp;
	private int st;
	private int fh;
	private int rowHeight;

	private String[] pageNames;
	private String[] pagePrices;
	private int selectedOnPage;
	private int rowsPerPage;
	private String[] allNames;
	private String[] allPrices;
	private String pageLabel;
	private String[] row;
	String[] detailLines;
	private String countText;

	// 游戏数据对象
	GameData data;

	/**
	 * Quantity to trade
	 */
	protected int optionIndex;

	/**
	 * Entry count reported by source.size() at the last reload; isEmpty tests it against zero.
	 */
	protected int total;

    private int step;

    private int pageIndex;

    private int lx;

    private int cell;
    private int pad;
    private int valueWidth;
    private int ty;
    private int actionY;

	private int by;
	private int rx;
	private int dialogY;
	private int ty2;
	private int ix0;
	private int iy0;
	private int iy1;

    private int cursorX = 0;

    private int cursorY = 0;

	private ItemSource source;


    /** 0: item list, 1: quantity popup, 2: result dialog */
    private int state;


    /**
     * Lower bound for the quantity, from countAt. maxCount holds the upper bound, from priceAt.
     */
    private int optionCount;


    private int maxCount;


    /**
     * Set to the number of loaded rows in reload. updatePageSize overwrites it with the count for
     * the pageIndex page.
     */
    private int itemCount;


    private int totalPages;


    private int pageScroll;

	private int selectedTab;


	private int typeY;

	private int scrollTicks = 0;

	MainCanvas inputHandler;

    TextMenuScreen textBox;

    PagedMenu popup;


    /**
     * All setup happens in open.
     */
    public TradeListScreen(ItemSource source) {
	    open(source);
	}

    /**
     * Example with lineHeight 16: y and ty are 32, fh is 157, and ty2 = 208 - 32 - 32 - 5 - 16 =
     * 123, giving rowsPerPage = 123 / 16 = 7. reload and buildPage divide by rowsPerPage, so it
     * must come out at least 1.
     */
    private void computeLayout() {
        y = GraphicsUtil.lineHeight * 2;
        bp = GraphicsUtil.cjkCharWidth;
        rowHeight = GraphicsUtil.lineHeight;
        st = GraphicsUtil.cjkCharWidth;
        fh = 208-GraphicsUtil.lineHeight*3 - 3;

        ty = GraphicsUtil.lineHeight * 2;
        ty2 = 208 - y - ty - 5 - GraphicsUtil.lineHeight;
        rowsPerPage = ty2 / rowHeight;

        pageNames = new String[rowsPerPage];
    }

    /**
     * Example with 10 items and 7 rows per page: 10 % 7 = 3, so pageCount is 2 and extra is 3. For
     * selectedIndex 8, pageNo is 2, pageLength is 3, and rows 7 to 9 are copied. With 14 items,
     * pageCount is 2 and the last page is a full 7.
     */
    private void buildPage() {
        int extra = 0;

         pageNo = (selectedIndex / rowsPerPage) + 1;

        if( itemCount%rowsPerPage == 0 )
        {
            pageCount = itemCount/rowsPerPage;

            // An empty list still reports one page, giving the label "1/1".
            if(itemCount<=0)
                pageCount=1;
            extra = rowsPerPage;
       } else {
    	   pageCount = itemCount/rowsPerPage + 1;
            extra = itemCount%rowsPerPage;
        }
        pageLabel = pageNo+ "/" +pageCount;


        if (pageNo == pageCount) {
        	pageLength =  extra;
        } else {
        	pageLength =  rowsPerPage;
        }

        // With no items the page arrays are left as they were; drawList checks itemCount before
        // using them.
        if(itemCount<=0)
            return;

        pageNames = new String[pageLength];
        pagePrices = new String[pageLength];

        //此处获取当前页的起始位置
        for (int i = 0,index=(pageNo - 1) * rowsPerPage; i < pageLength; ++i,++index) {
              pageNames[i]=allNames[index];
            pagePrices[i]=allPrices[index];
        }


    }

	/**
	 * perRow is cell / cell, i.e. 1, so step is 1 and updatePageSize treats each item as a page.
	 * Example with lineHeight 16: by is 80, rx is (176 - 88) / 2 = 44, dialogY is 64, and the
	 * popup lines sit at 71, 87 and 103.
	 */
	private  void layoutFields() {

        lx = 17;
        fd = 140;
        typeY = lx + GraphicsUtil.lineHeight;
        int nameY = typeY + GraphicsUtil.lineHeight;
        pad = 5;
        valueWidth = 171 - GraphicsUtil.cjkCharWidth * 4;

        cell = GraphicsUtil.lineHeight;
        int perRow = cell / cell;
        actionY = nameY + (perRow * cell >> 1);
        step = perRow;
        dp = 88;
        by = 5 * GraphicsUtil.lineHeight;
        rx = (176-dp) >> 1;
        dialogY = (208-by) >> 1;
        int textHeight = GraphicsUtil.lineHeight;
        ix0 = 71;
        iy0 = ix0 + textHeight;
        iy1 = iy0 + textHeight;

        scrollTicks = 0;
    }

	/**
	 * Displays current screen content
	 *
	 * @param g
	 *            画笔
	 */
	public final void paint(Graphics g) {
        // The list is drawn first so the popup and dialog overlay it. The clip is reset to the
        // full 176 by 208 screen before those overlays.
        drawList(g);
        g.setClip(0, 0, 176, 208);
        switch (state) {
            case 0:
                // Input for the list is read during painting, so a key is acted on when the next
                // frame is painted.
                handleCommands();
                GraphicsUtil.drawSoftKeys(g, 21);
                break;
            case 1:
                drawDetail(g);
                handleNav();
                GraphicsUtil.drawSoftKeys(g, 21);
                break;
            case 2:
                drawDialog(g);
                break;
        }
    }

	private final void closeView() {
        MainCanvas ig = MainCanvas.getInstance();
        ig.clearScene();
	}

    /**
     * reload re-reads the source, so the list shows post-trade rows and money, and it already
     * returns state to 0.
     */
    public void onDialogResult(int action) {
        textBox = null;
        reload();
        switch (state) {
            case 2:
               setStateIdle();
                break;
        }
    }


	private int dp;


	private int fd;



	private int pageNo;

	private int pageLength;

	/**
	 * Returns current item index from the source
	 *
	 * @return Item index active
	 */
	private final int currentIndex() {
		// An absolute index into the source, not the row position on the current page.
		return selectedIndex;
	}

	/**
	 * Tunes list view to know source
	 *
	 * @param src
	 *            Incoming source
	 */
	private final void open(ItemSource src) {
		// When GameCanvas.checkFailed8() reports true, nothing below is set up.
		if (GameCanvas.checkFailed8()) {
			return;
		}
		source = src;
		// computeLayout must run before reload, because reload uses rowsPerPage and builds the
		// page.
		computeLayout();
        reload();
		layoutFields();
        inputHandler = MainCanvas.getInstance();
        selectedIndex = 0;
        selectedOnPage=0;
	}

	/**
	 * Reloads the items from the source and returns to idle state
	 */
	private final void reload() {
		// Every array is reallocated to the current total, so items removed by a trade disappear
		// from the list.
		fetchCount();
		allNames = new String[total];
		allPrices = new String[total];
        detailLines = new String[total];
		int i = 0;
		// Fills indices 0 to total - 1. The row field keeps the last fieldsAt result.
		do {
			if (i >= total)
				break;
			row = source.fieldsAt(i);
            allNames[i] = row[0];
            allPrices[i] = row[1];
            detailLines[i] = source.nameAt(i);
			++i;
		} while (true);

        itemCount = allNames.length;
        // Keeps the selection inside a shrunken list. With zero items it becomes -1, and the draw
        // and input paths check itemCount before indexing.
        selectedIndex=Math.min(selectedIndex, itemCount-1);
        selectedOnPage=selectedIndex%rowsPerPage;
        data = GameData.getInstance();
        // Drawn after GameConfig.uiLabels[4] at the bottom centre of the list.
        countText = Integer.toString(data.getMoney());

        buildPage();
		updateTitle();
		// Every reload ends in the list state; callers that need another state must set it
		// afterwards.
		setStateIdle();
	}

	/**
	 * Reloads the source and fetches the newest total of items
	 */
	private final void fetchCount() {
		source.reload();
		total = source.size();
	}

	/**
	 * Returns to idle state
	 */
	private final void setStateIdle() {
		state = 0;
	}

	/**
	 * Returns true if there is no items in the source
	 *
	 * @return true for empty source, false otherwise
	 */
	private final boolean isEmpty() {
		return total == 0;
	}

	/**
	 * Choose the item amount that active player wants
	 */
	private final void openOptions() {
		// Ignored on an empty source, so the popup never opens with no item.
		if (isEmpty()) {
			return;
		}
		state = 1;
		int ix = currentIndex();
		optionCount = source.countAt(ix);
		maxCount = source.priceAt(ix);
		// The quantity starts at the item's minimum; handleNav then keeps it between optionCount
		// and maxCount.
		optionIndex = optionCount;
		popup = PagedMenu.getInstance(this);
        String[] s = {"","",""};
        // The popup is shown with three empty lines; the visible lines come from pageAt in
        // drawDetail.
        popup.showMessage(s, false);
	}

	/**
	 * Shows a message in the text dialog
	 *
	 * @param title
	 *            Text for the dialog
	 */
	private final void openDetail(String title) {
		// reload sets state 0, so state 2 must be assigned after it, not before.
		reload();
        state = 2;
		textBox = TextMenuScreen.getInstance(this);
		textBox.showCaption(title);
	}

	/**
	 * Updates the current item/page titles
	 */
	private final void updateTitle() {
		// textOffset is minus the title's pixel width, and scrollStart is the right screen edge at
		// 176.
		if (isEmpty()) {
			titleText = messages[3];
			return;
		}
		int ix = currentIndex();
		titleText = source.nameAt(ix);
        textOffset = -MainCanvas.getInstance().getFont().stringWidth(titleText);
        scrollStart = 176;
	}

	/**
	 * Updates the number of items on the current page
	 */
	private final void updatePageSize() {
        // Example: with step 1 and total 5, pageIndex 4 gives 1 item and pageIndex 5 gives 0.
        pageScroll = 0;
		int currPageRange = pageIndex * step;
        if (currPageRange + step > total) {
            itemCount = total - currPageRange;
        } else
            itemCount = step;
    }

	/**
    * Handles keys for the quantity popup
    */
    private final void handleNav() {
        if (GameCanvas.checkFailed8()) {
            return;
        }
        MainCanvas ig = MainCanvas.getInstance();
        if (ig.isDirectionKey()) {
            // The dialog path already reloaded inside openDetail. A second reload would reset
            // state to 0 and hide the dialog, so it runs only when openItem returned to the list.
            openItem();
            onClose();
            if (state != 2)
                reload();
            ig.clearKeyState();
            return;
        }
        if (ig.isTouchHeld()) {
            // A held touch cancels the popup back to the list without trading.
            setStateIdle();
            onClose();
            ig.clearKeyState();
            return;
        }
        int keyState = ig.getKeyState();
        ig.clearKeyState();
        switch (keyState) {
            case 1:
                // Example with optionCount 1 and maxCount 15: code 1 goes 1 → 11 → 15, and code 3
                // from 1 stays at 1.
                optionIndex = Math.min(optionIndex + 10, maxCount);
                break;
            case 3:
                optionIndex = Math.max(--optionIndex, optionCount);
                break;
            case 5:
                 optionIndex = Math.min(++optionIndex, maxCount);
                break;
        }
    }


	/**
	 * A null message from detailAt returns to the list; otherwise the message is shown as the
	 * dialog caption.
	 */
	private final void openItem() {
		int ix = currentIndex();
        String title = source.detailAt(ix , optionIndex);
		if (title == null) {
			setStateIdle();
		} else
			openDetail(title);

	}

	/**
	 * Handles keys for navigation
	 */
    private final void handleCommands() {
        MainCanvas ig = MainCanvas.getInstance();
        // Confirm on an empty list does nothing.
        if (ig.isDirectionKey()) {
             if (itemCount<=0) {
                 return;
             }
            openOptions();
            ig.clearKeyState();
            return;
        }
        if (ig.isTouchHeld()) {
            closeView();
            ig.clearKeyState();
            return;
        }
        // Every navigation key below needs at least one item.
        if(itemCount<=0)
            return;
        if (ig.isPageUpPressed()) {
            // Page up jumps a whole page back. Example with 10 items and 7 rows: index 3 goes to
            // -4, which wraps to the last item, 9. Page down from 8 gives 15, which wraps to 0.
            selectedIndex -= rowsPerPage;
            if (selectedIndex < 0) {
                selectedIndex = itemCount - 1;
            }
            selectedOnPage = selectedIndex % rowsPerPage;
            buildPage();
            GraphicsUtil.refresh();
            ig.clearKeyState();
            return;
        }
        if (ig.isPageDownPressed()) {
            selectedIndex += rowsPerPage;
            if (selectedIndex > itemCount - 1) {
                selectedIndex = 0;
            }
            selectedOnPage = selectedIndex % rowsPerPage;
            buildPage();
            GraphicsUtil.refresh();
            ig.clearKeyState();
            return;
        }
        int keyState = ig.getKeyState();
        ig.clearKeyState();
        // Codes 1 and 7 move one item with wraparound and rebuild the visible page. Codes 3 and 5
        // go through prevPage and nextPage, which change pageIndex and the title but not
        // pageNames.
        switch (keyState) {
            case 1:
                 if(itemCount<=0)
                    return;
                 prevItem();
                 buildPage();
                 GraphicsUtil.refresh();
                break;
            case 3:
                prevPage();
                GraphicsUtil.refresh();
                break;
            case 5:
                nextPage();
                GraphicsUtil.refresh();
                break;
            case 7:
                if(itemCount<=0)
                    return;
                nextItem();
                buildPage();
                GraphicsUtil.refresh();
                break;
        }
    }


    /**
	 * Moves page pointer to previous page, if available
	 */
	private final void prevPage() {
		// Moves only while pageIndex is above 0.
		if (canPrev()) {
			--pageIndex;
			updatePageSize();
			updateTitle();
		}
	}

	/**
	 * Returns true if there is a previous page
	 *
	 * @return ,true if possible, otherwise false
	 */
	private final boolean canPrev() {
		return pageIndex > 0;
	}

	/**
	 * Moves page pointer to next page, if available
	 */
	private final void nextPage() {
		if (GameCanvas.checkFailed15()) {
			return;
		}
		if (canNext()) {
			++pageIndex;
			updatePageSize();
			updateTitle();
		}

	}

	/**
	 * Returns true if there is a next page
	 *
	 * @return ,true if possible, otherwise false
	 */
	private final boolean canNext() {
		return pageIndex < totalPages - 1;
	}

	/**
     * Moves the selection to the previous item, wrapping to the last one
     */
    public void prevItem() {
        // Moving before the first item wraps to the last; selectedOnPage is then its row on that
        // page.
        --selectedIndex;
        if (selectedIndex<0) {
            selectedIndex=itemCount-1;
        }
        selectedOnPage=selectedIndex%rowsPerPage;
    }

    /**
     * Moves the selection to the next item, wrapping to the first one
     */
    public void nextItem() {
        // Moving past the last item wraps to the first.
        ++selectedIndex;
        if (selectedIndex>=itemCount) {
            selectedIndex=0;
        }
        selectedOnPage=selectedIndex%rowsPerPage;
    }


    /**
     * Names are left-aligned at x bp and prices right-aligned at 176 - bp, with the same row
     * highlighted in both columns. The selected item's description scrolls at y fh, and the money
     * text is centred along the bottom edge at y 205.
     */
    private final void drawList(Graphics g) {
        GraphicsUtil.drawLightFrame(g, 0, 0, 176, 208);
        GraphicsUtil.drawTabs(g, selectedTab, titleLines);
        if (itemCount<=0){
            g.setColor(0);
            g.drawString(GameConfig.emptyListText, 88, 104, Graphics.BOTTOM | Graphics.HCENTER);
            return;
        }
        // 左
        GraphicsUtil.drawMenuItems(g,bp,y,
                pageNames,rowHeight,selectedOnPage,
                Graphics.LEFT|Graphics.TOP);
        // 右
        GraphicsUtil.drawMenuItems(g,176-bp,y,
                pagePrices,rowHeight,selectedOnPage,
                Graphics.RIGHT|Graphics.TOP);
        GraphicsUtil.drawFooter(g, pageLabel);

        GraphicsUtil.drawScrollingText(g,detailLines[selectedIndex],st,
                fh,rowHeight,ty,GraphicsUtil.cjkCharWidth,0);

        GraphicsUtil.drawOutlinedText(g, GameConfig.uiLabels[4] + countText,
                88, 205,
                Graphics.HCENTER | Graphics.BOTTOM, 0x111, 0xFCFCEC);
    }

	/**
	 * The dark frame is centred on x 88 and is as wide as the first popup line times cjkCharWidth.
	 * Its height, iy1 - ix0 + lineHeight + 10, covers three lines plus a 5-pixel margin above and
	 * below; with lineHeight 16 that is 58 pixels from y 66.
	 */
	private final void drawDetail(Graphics g) {
		if (GameCanvas.checkFailed8()) {
			return;
		}
		int pageW = 88;
        String[] options = source.pageAt(
                currentIndex(), optionIndex);
        GraphicsUtil.drawDarkFrame(g, pageW - GraphicsUtil.cjkCharWidth*options[0].length()/2, ix0 - 5,
                GraphicsUtil.cjkCharWidth*options[0].length(), iy1 - ix0 + GraphicsUtil.lineHeight + 10);
        g.setClip(0, 0, 176, 208);
        g.setColor(0x000000);
       g.drawString(options[0], pageW, ix0, Graphics.TOP|Graphics.HCENTER);
       g.drawString(options[1], pageW, iy0, Graphics.TOP|Graphics.HCENTER);
       g.drawString(options[2], pageW, iy1, Graphics.TOP|Graphics.HCENTER);
       // The bracket marks are centred on x 88 at the middle of the third popup line.
       GraphicsUtil.drawBracketMarks(g, pageW ,
                GraphicsUtil.cjkCharWidth, iy1 + GraphicsUtil.lineHeight/2);
    }

	private final void drawDialog(Graphics g) {
		textBox.render(g);
	}


    /**
     * Indices 0 to 2 pick one trade tab title; any other index leaves titleLines unchanged.
     * drawList passes titleLines to drawTabs.
     */
    public void setTitleLines(int index) {
        if (GameCanvas.checkFailed15()) {
            return;
        }
        switch (index) {
            case 0:
                titleLines = new String[]{GameConfig.tradeTabTitles[0]};
                break;
            case 1:
                titleLines = new String[]{GameConfig.tradeTabTitles[1]};
                break;
            case 2:
                titleLines = new String[]{GameConfig.tradeTabTitles[2]};
                break;
        }

    }



    /** index of the selected item */
    private int selectedIndex;

    /** current title */
    private String titleText;

    /** scroll position of current text */
    private int textOffset;

    /** begin x of text scroll */
    private int scrollStart;

    /** number of pages */
    private int pageCount;

    private String[] titleLines;

	/**
	 * Called from handleNav after both confirm and cancel, dropping the popup reference.
	 */
	public void onClose() {
		popup = null;
	}

	public void onItemChosen(int itemIndex) {
	}

}
