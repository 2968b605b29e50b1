package com.obvilio.other;

import com.obvilio.db.GameDatabase;
import com.obvilio.db.SkillInfo;
import com.obvilio.game.Effect;
import com.obvilio.game.GameCanvas;
import com.obvilio.game.GameConfig;
import com.obvilio.game.GameData;
import com.obvilio.game.MainCanvas;
import com.obvilio.gameUtil.DialogListener;
import com.obvilio.gameUtil.TextMenuScreen;
import com.obvilio.util.GraphicsUtil;

import javax.microedition.lcdui.Graphics;

/** A Screen that lets the player use items from a party member's inventory.
 * Shows an item list with a description pane and a target picker. */
public class ItemUseScreen implements Screen, DialogListener {
    // ── Dependencies ────────────────────────────────────────────────────
    /** Database for item lookups. */
    GameDatabase database;
    /** Game state holder — source of party data. */
    GameData gameState;
    /** Screen state: 0 = item list, 1 = picking a target, 2 = effect countdown. */
	private int screenState;
	/** Count of active party members found by collectSelection. */
	private int selectedCount;
	/** Party roster. */
	private Effect[] roles;
	/** Flags of the active party members. */
	boolean[] selected;
	/** Listener for screen transitions. */
	private ScreenManager listener;
	/** Row labels rendered next to each party-member target. */
	private static final String[] actionLabels = { 
		GameConfig.labelAction0, GameConfig.labelAction1, GameConfig.labelAction2 };
	/** Item ids of the current role. */
	private int[] itemIds;
	/** Message dialog, or null when none is shown. */
	private TextMenuScreen dialog;
	/** Message shown when the item's cost can't be paid. */
	private static String confirmTitle = GameConfig.confirmTitleText;
	/** Left inset (px) for the description text. */
	private int margin;
	/** Global cursor index across all items (not page-local). */
	private int cursor;
	/** Y pixel where the description pane starts. */
	private int detailY;
	/** Number of entries on the current page. */
	private int pageItemCount;
	/** Two line heights, passed when drawing the description. */
	private int rowGap;
	/** Y pixel where the item list starts (just below the tab bar). */
	private int listTop;
	/** Number of entries per page (derived from list area height). */
	private int pageSize;
	/** Total number of items. */
	private int itemCount;
	/** Page number within the paged item list. */
	private int pageIndex;
	/** Formatted "page/pageCount" footer string. */
	private String pageLabel;
	/** Total number of pages. */
	private int pageCount;
	/** Cursor index within the visible list. */
	private int pageCursor;
	/** Pixel height of the item list area. */
	private int listHeight;
	/** Currently selected tab (role index). */
	private int roleIndex;
	/** Layout constant, set to 6. */
	private int gridColumns;
	/** Top margin (px) above the item list. */
    private int topMargin;
	/** Left X pixel of the item name column. */
	private int leftX;
	/** Right X pixel of the item value column. */
	private int rightX;
	/** Names on the current page. */
	private String[] pageNames;
	/** Values on the current page. */
	private String[] pageValues;
	/** Status strings for tab row, indexed by role. */
	private String[] statusNames;
	/** All item names (full inventory, not just current page). */
	private String[] itemNames = new String[50];
	/** All item values (full inventory, not just current page). */
	private String[] itemValues = new String[50];
	/** Value colors on the current page. */
	private int[] pageColors = new int[50];
	/** Per-item value color, chosen by which value is shown. */
	private int[] itemColors = new int[50];
	/** Descriptions per item. */
	String[] itemDescs = new String[50];
	/** Per-member stat snapshot: current values and their maximums. */
	private int[][] statBars = new int[2][6];
	/** Party member cursor while choosing an item-use target (0-based). */
	private int selectedSlot;
	/** Effect countdown length in frames. */
	private static int timerFrames = 15;
	/** Current frame countdown — ticks toward 0. */
	private int timer = 0;
	private int spareCounter = 0;
	/** Accumulated bonus passed to startEffect. */
	private int bonusTotal;
	/** Effect magnitude (heal amount). */
	private int effectAmount;
	/** Effect type. */
	private int effectType;
	/** Effect target indicator. */
	private int effectTarget;

    /** One-shot setup; loads items, builds pages, loads status names. */
	public final void init() {
        if (GameCanvas.checkFailed15()) return;
        
		screenState = 0;
		roleIndex = 0;
		gameState = GameData.getInstance();
		roles = gameState.getEffects();
		database = GameDatabase.getInstance();
		// loadItems must run before buildPage, because buildPage reads itemCount and copies from
		// the arrays that loadItems fills.
		loadItems();
        buildPage();
		pageCount = itemCount / pageSize;
		// prevRole and nextRole wrap on statusNames.length, so the number of tabs is set here.
		loadStatusNames();
	}

    /** Computes layout coordinates. Call before init(). */
	private void initLayout() {
		gridColumns = 6;
		topMargin = 10;
		// The name column starts two CJK character widths in from the left edge of the 176 px wide
		// screen, and rightX sits the same distance in from the right edge.
		leftX = GraphicsUtil.cjkCharWidth * 2;
		listTop = topMargin + GraphicsUtil.lineHeight;
		rightX = 176 - GraphicsUtil.cjkCharWidth * 2;
		margin = GraphicsUtil.cjkCharWidth;
		// The description pane takes the last three text lines of the 208 px high screen, moved up
		// a further 3 px.
		detailY = 208 - GraphicsUtil.lineHeight * 3 - 3;
		rowGap = GraphicsUtil.lineHeight * 2;
		listHeight = 208 - listTop - GraphicsUtil.lineHeight * 4;
		// The list height is whatever is left below the tab bar after four lines are reserved at
		// the bottom. For example, if lineHeight were 16: listTop = 26, listHeight = 208 - 26 - 64
		// = 118, and pageSize = 7.
		pageSize = listHeight / GraphicsUtil.lineHeight;
		pageNames = new String[pageSize];
	}

    /** Rebuilds the page label and the pageNames/pageValues/pageColors arrays
     * for the page holding {@code cursor}. */
	private void buildPage() {
		// pageIndex is 1-based. For example, with pageSize 5 and cursor 11, pageIndex = 3.
		pageIndex = cursor / pageSize + 1;
		int rawCount;
		// For example, with pageSize 5: 12 items give pageCount 3 and 2 entries on the last page,
		// while 10 items give pageCount 2 with both pages full. 0 items still report one page.
		if(itemCount % pageSize == 0) {
			pageCount = itemCount / pageSize;
			if(itemCount <= 0)
				pageCount = 1;
			rawCount = pageSize;
		}
		else {
			pageCount = itemCount / pageSize + 1;
			rawCount = itemCount % pageSize;
		}
		// Page counter text: pageIndex/pageCount
		pageLabel = new StringBuffer().append(pageIndex).append("/").append(pageCount).toString();
		if(pageIndex == pageCount)
			pageItemCount = rawCount;
		else
			pageItemCount = pageSize;
		
		// With no items, the page arrays keep their old contents; paint returns before it reads
		// them.
		if(itemCount <= 0) 
			return;
			
		pageNames = new String[pageItemCount];
		pageValues = new String[pageItemCount];
		pageColors = new int[pageItemCount];
		// k walks the global item index from the first entry of the page, and k1 is the slot
		// within the page.
		int k1, k = (pageIndex-1) * pageSize;
		int end = k + pageItemCount;
		for (k1 = 0; k < end; k1++, k++) {
			pageNames[k1] = itemNames[k];
			pageValues[k1] = itemValues[k];
			pageColors[k1] = itemColors[k];
		}
	}

    /** Loads the current role's item list into the parallel name/value/color/description
     * arrays and resets the cursor. */
	private void loadItems() {
		// The per-item arrays are 50 entries long, so at most 50 ids are listed: the learned skills
		// (GameData.getUnits rows of id and level), which the battle's skill command uses too.
		byte[][] skills = gameState.getUnits();
		itemIds = new int[skills.length];
		for (int i = 0; i < skills.length; i++) itemIds[i] = skills[i][0];
		itemCount = itemIds.length;
		
		cursor = 0;
		pageCursor = 0;
		for(int i = 0; i < itemIds.length; i++) {
			SkillInfo info = database.getSkillInfo(itemIds[i]);
			itemNames[i]  = info.getName();
			itemDescs[i] = info.getDescription();
			// The value column shows the first positive value in this order: primary value, then
			// threshold, then base value. Each has its own colour.
			if(info.getPrimaryValue()  > 0) { 
				itemValues[i] = Integer.toString(info.getPrimaryValue());
				itemColors[i] = 0x83d552;
			} else if(info.getThreshold() > 0) {
				itemValues[i] = Integer.toString(info.getThreshold());
				itemColors[i] = 0x4279da;
			} else {
				itemValues[i] = Integer.toString(info.getBaseValue());
				itemColors[i] = 0;
			}
		}
		itemCount = itemIds.length;
	}

    /** Populates {@code statusNames} from {@code GameConfig.statusNamesFull}
     * or {@code GameConfig.statusNamesShort}, depending on whether
     * {@code GraphicsUtil.getFirstStat()} is above 50. */
    private void loadStatusNames() {
        GameData data = GameData.getInstance();
        Effect[] effects = data.getEffects();
        boolean[] flags = data.getEnabled();
        int activeCount = 0;
        for (int i = 0; i < effects.length; i++) if(flags[i]) activeCount++;
        int count = (activeCount);
        statusNames = new String[count];
        int j = 0;
        for (int i = 0; i < effects.length; i++) {
            if(flags[i]) {
                statusNames[j++] = (GraphicsUtil.getFirstStat() > 50) ? GameConfig.statusNamesFull[i] : GameConfig.statusNamesShort[i];
            }
        }
    }

    /** Renders tabs, the item list with values, the description, the page counter
     * and the target picker or dialog. */
	public final void paint(Graphics _g, int x, int y) {
        GraphicsUtil.drawLightFrame(_g, 0, 0, 176, 208);
        GraphicsUtil.drawTabs(_g, roleIndex, statusNames);

        // An empty list draws only the frame, the tabs and the message, with no soft keys or
        // dialog.
        if(itemCount <= 0) {
            /* Empty list message. */
            GraphicsUtil.drawOutlinedText(_g, GameConfig.emptyListText, 88, 104, Graphics.BOTTOM | Graphics.HCENTER, 0, 0xffffff);
            return;
        }

        GraphicsUtil.drawMenuItems(_g, leftX, listTop, pageNames, GraphicsUtil.lineHeight, pageCursor, Graphics.LEFT | Graphics.TOP);
        GraphicsUtil.drawMenuItemsColored(_g, rightX, listTop, pageValues, GraphicsUtil.lineHeight, pageCursor, Graphics.RIGHT | Graphics.TOP, pageColors);
        // itemDescs is indexed by the global cursor, not by pageCursor.
        GraphicsUtil.drawScrollingText(_g, itemDescs[cursor], margin, detailY, GraphicsUtil.lineHeight, rowGap, GraphicsUtil.cjkCharWidth, 0);
        GraphicsUtil.drawFooter(_g, pageLabel);

        // The picker is drawn in both state 1 and state 2, so it stays visible during the effect
        // countdown.
        switch(screenState) {
	        case 1:
	        case 2:
	            paintSelectedStats(_g);
	            break;
	    }

        // An open dialog is drawn in place of the soft keys.
        if(dialog != null)
            dialog.render(_g);
        else
            GraphicsUtil.drawSoftKeys(_g, 4);
	}

    /** Per-frame input and state update. */
	public final void update() {
		if (GameCanvas.checkFailed8()) return;
		
		switch(screenState) {
	        case 0:
	            handleMainInput();
	            break;
	        case 1:
	            handleDetailInput();
	            break;
	        case 2:/* Effect countdown; back to the list when it runs out. */
	        	// With timerFrames 15, the list returns on the 16th update, when timer first drops
	        	// below 0.
	        	if(--timer < 0) {
	        		screenState = 0;
	        		timer = 0;
	        	}
	            break;
	    }
	}

    /** While picking a target, uses the current item. */
	public void onKey(int menuIndex) {
        switch(screenState) {
        	case 1: useItem(menuIndex); break;
        	default: break;
        }
    }

    /** Returns to the item list. */
	private void goBack() {
		resetState();
	}

    /** Handles input on the item list (key codes 1 up, 3 left, 5 right, 7 down). */
    private final void handleMainInput() {
	    MainCanvas game = MainCanvas.getInstance();
	    // This key does nothing while the list is empty.
	    if (game.isDirectionKey()) { if(itemCount <= 0) return; tryAction(); game.clearKeyState(); return; }
	    if (game.isTouchHeld()) { confirm(); game.clearKeyState(); return; }
	    // Page jumps wrap to an end of the list rather than keeping the row. For example, with
	    // pageSize 5 and 12 items: from cursor 3 going back gives 11, and from cursor 8 going
	    // forward gives 0.
	    if (game.isKeySixtyFour()) { cursor -= pageSize; if(cursor < 0) cursor = itemCount - 1; pageCursor = cursor%pageSize; buildPage(); GraphicsUtil.resetScroll(); game.clearKeyState(); return; }
	    if (game.isKeyThirtyTwo()) { cursor += pageSize; if(cursor > itemCount - 1) cursor = 0; pageCursor = cursor%pageSize; buildPage(); GraphicsUtil.resetScroll(); game.clearKeyState(); return; }
	    int k = game.getKeyState();
	    game.clearKeyState();
	    switch (k) {
	        // loadItems resets the cursor to 0, so buildPage then shows page 1 of the new role.
	        case 3: prevRole(); GraphicsUtil.resetScroll(); loadItems(); buildPage(); break;
	        case 5: nextRole(); GraphicsUtil.resetScroll(); loadItems(); buildPage(); break;
	        case 1: if(itemCount <= 0) return; moveCursorUp(); buildPage(); GraphicsUtil.resetScroll(); break;
	        case 7: if(itemCount <= 0) return; moveCursorDown(); buildPage(); GraphicsUtil.resetScroll(); break;
	    }
	}

    /** Handles input while picking a target. */
    private final void handleDetailInput() {
	    MainCanvas game = MainCanvas.getInstance();
	    // The item is used first and then the stats are snapshotted again, so the picker shows the
	    // values after use.
	    if (game.isDirectionKey()) { onKey(selectedSlot); collectSelection(); game.clearKeyState(); return; }
	    // Closes the picker without using the item.
	    if (game.isTouchHeld()) { resetState(); goBack(); game.clearKeyState(); return; }
	    int k = game.getKeyState();
	    game.clearKeyState();
	    switch (k) {
	        case 1: prevSelected(); break;
	        case 7: nextSelected(); break;
	    }
	}

   /** Switches back to the list state. */
	private final void resetState() {
		screenState = 0;
	}

    /** Steps to the previous tab, wrapping. */
	private final void prevRole() {
		roleIndex--;
		if(roleIndex < 0)
			roleIndex = statusNames.length - 1;
	}

    /** Steps to the next tab, wrapping. */
	private final void nextRole() {
		roleIndex++;
		if(roleIndex > statusNames.length - 1)
			roleIndex = 0;
	}

    /** Leaves this screen through the listener. */
	private final void confirm() {
		listener.returnToTitle();
	}

    /** Paints the target picker with each active member's label and stats;
     * with target kind 2 every label is highlighted. */
	private void paintSelectedStats(Graphics _g)
    {
	    GraphicsUtil.drawLightFrame(_g, 29, 104 - GraphicsUtil.lineHeight * 4, 116, GraphicsUtil.lineHeight * 8);
	    // Target kind 2 highlights every label, because applyItem then heals every member.
	    int _i = database.getSkillInfo(itemIds[cursor]).getTargetKind();
	    for(int _s = 0; _s < selected.length; _s++) {
	        if(selected[_s])
	        {
	        	if(_i == 2) {
		            GraphicsUtil.drawOutlinedText(_g, actionLabels[_s], 35, 104 - GraphicsUtil.lineHeight * 2 + GraphicsUtil.lineHeight * 3 * _s, Graphics.LEFT | Graphics.TOP, 0xff0000, 0xffffff);
	        	}
	        	else
	        	{
		            if(selectedSlot == _s)
		                GraphicsUtil.drawOutlinedText(_g, actionLabels[_s], 35, 104 - GraphicsUtil.lineHeight * 2 + GraphicsUtil.lineHeight * 3 * _s, Graphics.LEFT | Graphics.TOP, 0xff0000, 0xffffff);
		            else
		                GraphicsUtil.drawOutlinedText(_g, actionLabels[_s], 35, 104 - GraphicsUtil.lineHeight * 2 + GraphicsUtil.lineHeight * 3 * _s, Graphics.LEFT | Graphics.TOP, 0, 0xffffff);

	        	}
		        // Each member takes three lines for current/max pairs: hp, mp, then level over
		        // 100. Member 0's rows start 3 lines above centre, and member 1's rows start at
		        // centre.
		        GraphicsUtil.drawSpacedNumberPair(_g, 139, 104 - GraphicsUtil.lineHeight * (3 - _s * 3), statBars[_s][0], statBars[_s][3], 0, 31, 0x2);
		        GraphicsUtil.drawSpacedNumberPair(_g, 139, 104 - GraphicsUtil.lineHeight * (2 - _s * 3), statBars[_s][1], statBars[_s][4], 0, 31, 0);
		        GraphicsUtil.drawSpacedNumberPair(_g, 139, 104 - GraphicsUtil.lineHeight * (1 - _s * 3), statBars[_s][2], statBars[_s][5], 10, 31, 0);
	        }
	    }
	}

    /** Moves the cursor up one item, wrapping to the last. */
	public void moveCursorUp()
    {
		cursor--;
		if(cursor < 0)
			cursor = itemCount - 1;
		
		// This keeps pageCursor on the same row that buildPage will show for this cursor.
		pageCursor = cursor%pageSize;
	}

    /** Increases the global cursor; wraps to 0 when past the end. */
	public void moveCursorDown()
    {
		cursor++;
		if(cursor >= itemCount)
			cursor = 0;
		
		pageCursor = cursor%pageSize;
	}

    /** Opens the target picker for a usable item, or a message dialog
     * when the item's cost can't be paid. */
	public void tryAction() {
		// Only the item ids listed in isConsumable open the picker. Any other item ignores the key
		// with no message.
		if(isConsumable() == false)
			return;
		
        // If the cost can't be paid, the message dialog opens and the screen stays in the list
        // state.
        boolean _b1 = canAfford();
	    if (!_b1) {
	        dialog = TextMenuScreen.getInstance(this);
	        dialog.showMessage(confirmTitle);
	        return;
	    }
	    
	    // The stats must be snapshotted before state 1, because paint reads statBars as soon as
	    // the picker shows.
	    collectSelection();
	    selectedSlot = 0;
	    screenState = 1;
	}

    /** Snapshots current and maximum stats of each active party member
     * and counts them. */
	public void collectSelection() {
        // statBars has rows for members 0 and 1 only, and actionLabels has three entries.
        selected = gameState.getSelected();
        selectedCount = 0;
        for(int q=0; q<selected.length;q++) {
        	if(selected[q]) {
        		statBars[q][0] = roles[q].getHp();
        		statBars[q][1] = roles[q].getMp();
        		statBars[q][2] = roles[q].getLevel();
                // The maximum hp and mp come from baseStats 4 and 6, and the level is shown out of
                // a fixed 100.
                statBars[q][3] = roles[q].baseStats[4];
                statBars[q][4] = roles[q].baseStats[6];
                statBars[q][5] = 100;
	            selectedCount++;
        	}
        }
    }

    /** Moves the target cursor up, wrapping. */
	public void prevSelected() {
        selectedSlot--;
        if(selectedSlot < 0)
            selectedSlot = selectedCount - 1;
    }

    /** Moves the target cursor down, wrapping. */
	public void nextSelected() {
	    selectedSlot++;
	    if(selectedSlot > selectedCount - 1)
	        selectedSlot = 0;
	}

    /** Applies the current item and starts the effect countdown if anything happened. */
	public void useItem(int key) {
		if(itemIds == null || itemIds.length == 0)
			return;
		
		applyItem();
		// timer is 0 on entering the picker (its initial value, or reset when a countdown ends),
		// so a positive value means startEffect ran.
		if(timer > 0)
			screenState = 2;
	}

    /** Heals the chosen member (or every member for target kind 2) by the item amount
     * plus stat 7 of the chosen member, then charges the item's MP cost to the current
     * role if anyone was healed. */
	public void applyItem() {
		/* Nothing happens without enough MP or with a zero amount. */
		int _value = database.getSkillInfo(itemIds[cursor]).getAmount() + roles[selectedSlot].getStats()[7];
		// The threshold is the MP cost, the same value canAfford checks.
		int _threshold = database.getSkillInfo(itemIds[cursor]).getThreshold();
		int _targeType = database.getSkillInfo(itemIds[cursor]).getTargetKind();
		boolean _e = false;
		// The cost is charged to the role whose tab is open, not to the healed member.
		int _sel = roleIndex;
		int _mp = roles[_sel].getMp();
		int _cost = _threshold;
		// Nothing changes and no MP is spent when MP is short or the heal amount is zero.
		if(_mp < _cost || _value == 0)
			return;
		for(int _x = 0; _x < roles.length; _x++)
		{
			// Target kind 2 visits every member. Other kinds visit only selectedSlot.
			if(_targeType != 2 && _x != selectedSlot)
				continue;
			
			int _hp = roles[_x].getStats()[4];
			int _curHp = roles[_x].getHp();
			// A member already at stats[4] is skipped and does not count as healed.
			if(_curHp == _hp)
				continue;
			
			roles[_x].setHp(Math.min(_hp, _curHp + _value));
			_e = true;
			// The effect gets the hp actually restored. For example, with max 100, current 80 and
			// value 50, hp becomes 100 and the effect gets 20.
			startEffect(Math.min(_hp - _curHp, _value), 2, 0, 0);
		}

		// The cost is charged once per use, even when several members were healed.
		if(_e)
			roles[_sel].setMp(Math.max(0, _mp - _cost));
	}

    /** Whether the selected item can be used from this screen. */
    private boolean isConsumable() {
	    int _id = itemIds[cursor];
	    return (_id == 7 || _id == 8 || _id == 9 || _id == 10 || _id == 48 || _id == 49 || _id == 50);
    }

    /** Starts the effect countdown and stores the effect's values. */
	private void startEffect(int _i, int _type, int _role, int _amount)
    {
		// Each call restarts the countdown, so with target kind 2 the last healed member's amount
		// is the one that stays.
		timer = timerFrames;
		effectAmount = _i;
		effectType = _type;
		effectTarget = _role;
		// applyItem always passes 0 here.
		bonusTotal += _amount;
	}

    /** Whether the current role has enough MP for the item's cost. */
    private boolean canAfford() {
        return (database.getSkillInfo(itemIds[cursor]).getThreshold()) <= (roles[roleIndex].getMp());
	}
	
    /** init listener. */
	public ItemUseScreen(ScreenManager _listener)
    {
		listener = _listener;
		// Layout must be set before init, because init and buildPage divide by pageSize.
		initLayout();
	}

    // ── Dialog callback ─────────────────────────────────────────────────

    /** Drops the closed dialog. */
	public void onDialogResult(int id) {
		dialog = null;
	}
}
