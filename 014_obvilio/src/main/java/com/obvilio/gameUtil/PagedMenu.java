package com.obvilio.gameUtil;

import com.obvilio.db.GameDatabase;
import com.obvilio.game.GameConfig;
import com.obvilio.game.MainCanvas;
import com.obvilio.game.InputState;
import com.obvilio.util.GraphicsUtil;

import javax.microedition.lcdui.Graphics;

/**
 * Shared menu used for the paged item list, the paged status list and
 * message/option boxes. It handles user input and drawing of the menu.
 */
public class PagedMenu {
    /**
     * Listener to handle events like item selection or menu close.
     */
    private ItemListener listener;

    /**
     * The mode of the menu: 0 for item list, 2 for status list, 3 for message display.
     */
    private int mode;

    private String title;

    private static final int[] keyCodes = new int[]{21, 19, 20, 22};

    private static final int[][] anchors = new int[][]{
            {25, 240},
            {0, 260},
            {25, 280},
            {50, 260}
    };

    // Item ID list
    private int[] itemIds;

    // Item quantity
    private int[] counts;

    // Database
    GameDatabase database;

    private boolean[] enabledFlags;

    /**
     * States passed in for the status list, parallel to sourceIds.
     */
    private int[] sourceStates;

    /**
     * States of the entries in the current tab.
     */
    private int[] states;

    private String[] headers;

    /**
     * Horizontal margin of the panel.
     */
    private int panelHalfWidth;

    /**
     * Vertical margin of the panel.
     */
    private int panelHalfHeight;

    /**
     * The width of the panel.
     */
    private int boxWidth;

    /**
     * The height of the panel.
     */
    private int boxHeight;

    /**
     * Number of options per page when computing the option index.
     */
    private int pageStride;

    private int footerY;

    /**
     * The height of a standard line of text.
     */
    private int lineHeight;

    private String caption;

    /**
     * Vertical space of one and a half lines.
     */
    private int spacing;

    /**
     * MainCanvas instance used for handling user input.
     */
    private MainCanvas input;

    /**
     * Array storing the lines of the message or the options.
     */
    private String[] options;

    private int[] scratch;

    private String hint;

    /**
     * The currently selected option in the message box.
     */
    public int selectedIndex;

    /**
     * IDs of the entries or options.
     */
    private int[] optionIds;

    /**
     * Flag indicating if option IDs should be passed to the listener.
     */
    private boolean useIds = false;

    /**
     * Current page number of the message box.
     */
    private int page;

    private int itemWidth;

    private int itemHeight;

    private int listX;

    private int listY;

    /**
     * Height of the description area.
     */
    private int detailY;

    // Names shown on the current page
    private String[] pageNames;

    // Values shown on the current page
    private String[] pageValues;

    // Item names
    private String[] names;

    // Item values
    private String[] valueLabels;

    // Colors of the item values
    private int[] valueColors;

    private int[] pageLabelColors;

    private int[] pageValueColors;

    /**
     * Height of a menu row.
     */
    private int cellHeight;

    /**
     * Current cursor position in the list.
     */
    private int cursor;

    /**
     * Cursor position within the current page.
     */
    private int pageCursor;

    /**
     * Height of the menu list.
     */
    private int listHeight;

    /**
     * Number of items per page in the list.
     */
    private int pageSize;

    /**
     * Number of items in the menu.
     */
    public int itemCount;

    /**
     * Total number of pages in the list.
     */
    private int pageCount;

    /**
     * The currently displayed page number.
     */
    private int currentPage;

    /**
     * Number of items on the current page.
     */
    private int pageItemCount;

    /**
     * Text representing the current page number (e.g., "1/3").
     */
    private String pageText;

    /**
     * The currently selected tab of the list.
     */
    private int tabIndex;

    /**
     * Descriptions of the entries.
     */
    String[] details;

    /**
     * Array storing the source IDs for status list.
     */
    private int[] sourceIds;

    private int spare = 0;
    private int spareCount = 0;

    private boolean keyHeld[] = new boolean[5];

    private static final int[][] dirOffsets = new int[][]{
            {0, -20},
            {-20, 0},
            {20, 0},
            {0, 20}
    };

    /**
     * The singleton instance of the menu.
     */
    private static PagedMenu instance;

    /**
     * The x-coordinate of the center of the message box.
     */
    private int centerX;

    /**
     * The y-coordinate of the base of the message box.
     */
    private int baseY;

    /**
     * The horizontal position of the message text.
     */
    private int textX;

    /**
     * The vertical position of the message text.
     */
    private int textY;

    /**
     * Vertical spacing between message lines.
     */
    private int lineOffset;

    /**
     * Indicates if the message box can receive user input.
     */
    private boolean interactive;

    /**
     * Draws the current menu based on its mode and handles its input.
     *
     * @param g the Graphics object used for rendering
     */
    public final void draw(Graphics g) {
        // Each frame draws the current mode and then handles its input; any other mode value draws
        // nothing.
        switch (mode) {
            case 0:
                drawList(g);
                updateList();
                break;
            case 2:
                drawStatusList(g);
                updateStatusList();
                break;
            case 3:
                drawMessage(g);
                updateMessage();
                break;
        }
    }

    /**
     * Notifies the listener with the selected item ID.
     *
     * @param id the ID of the selected item
     */
    public final void select(int id) {
        // A blocked input state drops the choice entirely; the listener is not called and the menu
        // keeps its state.
        if (InputState.isBlocked()) return;
        // The listener must be read before clearState, which sets the field to null.
        ItemListener l = listener;
        // Clearing before the callback lets the listener open a new menu through getInstance
        // without that setup being wiped afterwards.
        clearState();
        l.onItemChosen(id);
    }

    /**
     * Notifies the listener that the menu is closed.
     */
    public final void close() {
        // Read first because clearState nulls the listener; clearing before the callback lets
        // onClose reopen the menu safely.
        ItemListener l = listener;
        clearState();
        l.onClose();
    }

    /**
     * Clears the menu's internal state, including the list of options and user selection.
     */
    private final void clearState() {
        // Only these fields are reset; mode, cursor, itemCount and the tab arrays keep their
        // values until the next show call.
        listener = null;

        options = null;
        sourceStates = null;
        enabledFlags = null;
        headers = null;
        hint = null;
        caption = null;
        scratch = null;
        title = null;
        // The next message or option box starts on its first entry.
        selectedIndex = 0;
    }

    /**
     * Flushes any pending key states related to the menu.
     */
    private final void flush() {
        // When input is blocked, pending keys are kept rather than discarded.
        if (InputState.isBlocked()) return;
        MainCanvas.getInstance().clearKeyState();
    }

    /**
     * Recomputes menu layout from the panel bounds and font metrics.
     */
    public final void layout() {
        input = MainCanvas.getInstance();
        boxWidth = 117;
        boxHeight = 89;
        // The box is centered on the 176 by 208 screen: (176 - 117) / 2 = 29 and (208 - 89) / 2 =
        // 59, truncated by integer division.
        panelHalfWidth = 176 - boxWidth;
        panelHalfHeight = 208 - boxHeight;
        panelHalfWidth /= 2;
        panelHalfHeight /= 2;
        lineHeight = GraphicsUtil.lineHeight;
        int rowSpacing = lineHeight * 3 / 2;
        spacing = lineHeight * 3 / 2;
        listY = panelHalfHeight + boxHeight - rowSpacing;
        int drawingAreaHeight = rowSpacing + (lineHeight / 2 + 4);
        // With panelHalfHeight 59 this gives a footer at y 64.
        footerY = panelHalfHeight + 5;
    }

    /**
     * Shows the item list in the menu.
     * @param itemIds Array of item IDs
     * @param counts Array of item quantities
     */
    public final void showItemList(int[] itemIds, int[] counts) {
        mode = 0;
        this.itemIds = itemIds;
        this.counts = counts;

        database = GameDatabase.getInstance();
        itemWidth = 35;
        itemHeight = 61;
        cellHeight = GraphicsUtil.lineHeight;
        listHeight = cellHeight * 4;
        // Always 4 rows per page, since listHeight is four cell heights.
        pageSize = listHeight / cellHeight;
        pageNames = new String[pageSize];
        listX = 35;
        listY = 18;
        detailY = GraphicsUtil.lineHeight * 2;

        tabIndex = 0;

        loadItemNames();
        refreshPage();
        // Pending keys are flushed so the press that opened the list is not read as a selection.
        flush();
    }

    /**
     * Shows a message in the menu.
     * @param message the message to display
     * @param interactive whether the menu is interactive
     */
    public void showMessage(String[] message, boolean interactive) {
        this.interactive = interactive;
        mode = 3;
        centerX = 88;
        baseY = 41;
        textX = 88;
        // Box lengths other than 1 to 3 keep textY and lineOffset from the previous box.
        switch (message.length) {
            case 1:
                textY = baseY + 30;
                lineOffset = 17;
                break;
            case 2:
                textY = baseY + 30;
                lineOffset = 16;
                break;
            case 3:
                textY = baseY + 30;
                lineOffset = 15;
                break;
        }
        options = message;
        itemCount = options.length;
        page = 0;
        // Reset so option IDs left by an earlier showOptions are not applied to a plain message.
        useIds = false;
    }

    /**
     * Shows options in the menu.
     * @param msgs Messages to display
     * @param captionX X coordinate for the caption
     * @param captionY Y coordinate for the caption
     * @param optionIds IDs corresponding to the options
     * @param useIds Whether to use option IDs
     */
    public void showOptions(String[] msgs, int captionX, int captionY, int[] optionIds, boolean useIds) {
        interactive = true;
        mode = 3;
        centerX = captionX;
        baseY = captionY;
        textX = centerX;
        switch (msgs.length) {
            case 1:
                textY = baseY + 30;
                lineOffset = 17;
                break;
            case 2:
                // Two options sit higher and further apart than in showMessage.
                textY = baseY + 20;
                lineOffset = 20;
                break;
            case 3:
                textY = baseY + 30;
                lineOffset = 15;
                break;
        }
        options = msgs;
        itemCount = options.length;
        page = 0;
        this.optionIds = optionIds;
        this.useIds = useIds;
    }

    /**
     * Shows a status list in the menu.
     * @param sourceIds Array of source IDs
     * @param states Array of states
     */
    public final void showStatusList(int[] sourceIds, int[] states) {
        mode = 2;
        sourceStates = states;
        int offset = 20;

        database = GameDatabase.getInstance();
        itemWidth = 35;
        // 81 - 20 gives 61, the same item height as the item list.
        itemHeight = 81 - offset;
        cellHeight = GraphicsUtil.lineHeight;
        listHeight = cellHeight * 4;
        pageSize = listHeight / cellHeight;
        pageNames = new String[pageSize];
        listX = 35;
        // 38 - 20 gives 18, the same list top as the item list.
        listY = 38 - offset;
        detailY = GraphicsUtil.lineHeight * 2;

        cursor = 0;
        pageCursor = 0;
        tabIndex = 0;

        this.sourceIds = sourceIds;
        loadStatusItems();
        refreshPage();
        flush();
    }

    private final void updateList() {
        if (InputState.isListBlocked()) return;

        MainCanvas input = MainCanvas.getInstance();
        // Order matters: confirm is checked first, then touch-held, then the page keys, then
        // single steps; each branch clears the key state so one press is handled once.
        if(input.isDirectionKey()){
            selectCurrent();
            input.clearKeyState();
            return;
        } else if(input.isTouchHeld()){
            close();
            input.clearKeyState();
            return;
        }

        // Page up
        if(input.isKeySixtyFour()){
            // Page up wraps to the last item, not the same row on the last page. With pageSize 4
            // and itemCount 10, cursor 2 becomes -2 and then 9.
            cursor-=pageSize;
            if (cursor < 0) {
                cursor = itemCount - 1;
            }
            // pageCursor is the highlighted row within the page; 9 % 4 gives row 1.
            pageCursor = cursor % pageSize;
            refreshPage();
            GraphicsUtil.resetScroll();
            input.clearKeyState();
            return;
        // Page down
        } else if(input.isKeyThirtyTwo()){
            // Page down past the end returns to the first item: cursor 8 becomes 12, which is past
            // 9, so 0.
            cursor += pageSize;
            if (cursor > itemCount - 1) {
                cursor = 0;
            }
            pageCursor = cursor % pageSize;
            refreshPage();
            GraphicsUtil.resetScroll();
            input.clearKeyState();
            return;
        }

        // The key is read and cleared before acting so it does not repeat on the next frame.
        int key = input.getKeyState();
        input.clearKeyState();
        switch (key) {
            case 1: // UP
                // Without this guard moveUp on an empty list would leave the cursor at -1.
                if (itemCount <= 0)  return;
                moveUp();
                GraphicsUtil.resetScroll();
                break;
            case 7: // DOWN
                if (itemCount <= 0) return;
                moveDown();
                GraphicsUtil.resetScroll();
                break;
            case 5: // RIGHT
                tabIndex++;
                if (tabIndex > (GameConfig.itemTabNames.length - 1)) tabIndex = 0;
                loadItemNames();
                refreshPage();
                GraphicsUtil.resetScroll();
                break;
            case 3: // LEFT
                tabIndex--;
                if (tabIndex < 0) tabIndex = GameConfig.itemTabNames.length - 1;
                loadItemNames();
                refreshPage();
                GraphicsUtil.resetScroll();
                break;
        }
    }

    public final void updateMessage() {
        // A non-interactive box only displays text and ignores every key.
        if (!interactive) return;

        MainCanvas input = MainCanvas.getInstance();

        if(input.isDirectionKey()){
            // With useIds the listener receives the ID of the option; otherwise it receives the
            // option's index.
            if (useIds) {
                select(optionIds[selectedIndex]);
            } else {
                select(selectedIndex);
            }
            input.clearKeyState();
            return;
        } else if(input.isTouchHeld()){
            close();
            input.clearKeyState();
            return;
        }

        int key = input.getKeyState();
        input.clearKeyState();
        switch (key) {
            case 1: // UP
                // Up and down wrap around the ends of the option list.
                selectedIndex--;
                if (selectedIndex < 0) {
                    selectedIndex = itemCount - 1;
                }
                break;
            case 7: // DOWN
                selectedIndex++;
                if (selectedIndex > (itemCount - 1)) {
                    selectedIndex = 0;
                }
                break;
        }
    }

    /**
     * Updates the status list menu and handles user input for navigation and selection.
     */
    public final void updateStatusList() {
        MainCanvas input = MainCanvas.getInstance();
        if(input.isDirectionKey()){
            selectIfAvailable();
            input.clearKeyState();
            return;
        } else if(input.isTouchHeld()){
            close();
            input.clearKeyState();
            return;
        }


        // Page up
        if(input.isKeySixtyFour()){
            cursor-=pageSize;
            if (cursor < 0) {
                cursor = itemCount - 1;
            }
            pageCursor = cursor % pageSize;
            refreshPage();
            GraphicsUtil.resetScroll();
            input.clearKeyState();
            return;
        // Page down
        } else if(input.isKeyThirtyTwo()){
            cursor += pageSize;
            if (cursor > itemCount - 1) {
                cursor = 0;
            }
            pageCursor = cursor % pageSize;
            refreshPage();
            GraphicsUtil.resetScroll();
            input.clearKeyState();
            return;
        }

        int key = input.getKeyState();
        input.clearKeyState();
        switch (key) {
            case 1: // UP
                moveUp();
                GraphicsUtil.resetScroll();
                break;
            case 7: // DOWN
                moveDown();
                GraphicsUtil.resetScroll();
                break;
            case 5: // RIGHT
                nextTab();
                GraphicsUtil.resetScroll();
                break;
            case 3: // LEFT
                prevTab();
                GraphicsUtil.resetScroll();
                break;
        }
    }

    private final void selectCurrent() {
        if (itemCount <= 0) return;
        select(optionIds[cursor]);
    }

    /**
     * Checks if the current selected item is available and selects it.
     */
    private final void selectIfAvailable() {
        if (InputState.isBlocked()) return;
        if (itemCount <= 0) return;

        optionIndex();
        // Only entries with state 1 or 2 can be chosen; when sourceStates is null the state check
        // is skipped by short-circuit.
        if (sourceStates == null || (states[cursor] == 2 || states[cursor] == 1)) {
            select(optionIds[cursor]);
        }
    }

    /**
     * Switches to the previous tab in the menu and refreshes the item list.
     */
    private final void prevTab() {
        tabIndex--;
        if (tabIndex < 0) tabIndex = GameConfig.statusTabNames.length - 1;
        loadStatusItems();
        refreshPage();
    }

    /**
     * Switches to the next tab in the menu and refreshes the item list.
     */
    private final void nextTab() {
        tabIndex++;
        if (tabIndex > (GameConfig.statusTabNames.length - 1)) tabIndex = 0;
        loadStatusItems();
        refreshPage();
    }

    /**
     * Computes the index of the current menu option.
     *
     * @return the index of the current menu option
     */
    private final int optionIndex() {
        // Absolute index across pages, e.g. page 1 with pageStride 3 and selectedIndex 2 gives 5.
        return page * pageStride + selectedIndex;
    }

    /**
     * Moves the menu cursor down and updates the page if necessary.
     */
    private final void moveDown() {
        cursor++;
        // Both directions wrap, so the list behaves as a ring.
        if (cursor >= itemCount) {
            cursor = 0;
        }
        pageCursor = cursor % pageSize;
        refreshPage();
    }

    /**
     * Moves the menu cursor up and updates the page if necessary.
     */
    private final void moveUp() {
        cursor--;
        if (cursor < 0) {
            cursor = itemCount - 1;
        }
        // Recomputing from cursor keeps the highlighted row in step after a wrap.
        pageCursor = cursor % pageSize;
        refreshPage();
    }

    private final void drawList(Graphics g) {
        // draw item frame
        GraphicsUtil.drawLightFrame(g, 88 - GraphicsUtil.cjkCharWidth * 6,
                104 - GraphicsUtil.lineHeight * 5, (GraphicsUtil.cjkCharWidth * 12),
                (GraphicsUtil.lineHeight * 10));

        // Item Tab
        GraphicsUtil.drawVerticalMenu(g, tabIndex,
                GameConfig.itemTabNames, 88 - GraphicsUtil.cjkCharWidth / 2 * 9,
                104 - GraphicsUtil.lineHeight);

        // Empty item list
        if (itemCount <= 0) {
            GraphicsUtil.drawText(g, GameConfig.emptyItemsText,
                    88, 104, Graphics.TOP | Graphics.HCENTER,
                    0);
            return;
        }

        // Names are left aligned five characters left of center and values right aligned five
        // characters right of it, sharing the row highlight.
        GraphicsUtil.drawMenuItems(g, 88 - GraphicsUtil.cjkCharWidth * 5, 101, pageNames,
                cellHeight, pageCursor,
                Graphics.LEFT | Graphics.TOP);
        GraphicsUtil.drawMenuItems(g, 88 + GraphicsUtil.cjkCharWidth * 5, 101, pageValues,
                cellHeight, pageCursor,
                Graphics.RIGHT | Graphics.TOP);

        g.setColor(0);
        g.drawString(pageText, 88, 104 + GraphicsUtil.lineHeight * 5,
                Graphics.HCENTER | Graphics.BOTTOM);


        // Description of the selected entry
        GraphicsUtil.drawScrollingText(g, details[cursor],
                88 - GraphicsUtil.cjkCharWidth * 5,
                104 - GraphicsUtil.lineHeight * 5 + 5,
                cellHeight, detailY,
                GraphicsUtil.cjkCharWidth, 0);
    }

    private final void drawMessage(Graphics g) {
        drawTitle(g);
        drawOptions(g);
    }

    private void drawTitle(Graphics g) {
        if (options == null) return;
        // The dark frame is one character wider than the first option and is centered on centerX.
        GraphicsUtil.drawDarkFrame(g, centerX - (options[0].length() + 1) * GraphicsUtil.cjkCharWidth / 2,
                textY - 5,
                (options[0].length() + 1) * GraphicsUtil.cjkCharWidth,
                GraphicsUtil.lineHeight * 3 + 10);
    }

    private final void drawStatusList(Graphics g) {
        // Frame
        GraphicsUtil.drawLightFrame(g, 88 - GraphicsUtil.cjkCharWidth * 6,
                104 - GraphicsUtil.lineHeight * 5, (GraphicsUtil.cjkCharWidth * 12),
                (GraphicsUtil.lineHeight * 10));

        // Current status inventory tab
        GraphicsUtil.drawVerticalMenu(g, tabIndex,
                GameConfig.statusTabNames, 88 - GraphicsUtil.cjkCharWidth / 2 * 9,
                104 - GraphicsUtil.lineHeight);

        // Empty item list
        if (itemCount <= 0) {
            GraphicsUtil.drawText(g, GameConfig.emptyStatusText,
                    88,
                    104, Graphics.TOP | Graphics.HCENTER,
                    0);
        } else {
            // Menu item
            GraphicsUtil.drawMenuItemsColored(g, 88 - GraphicsUtil.cjkCharWidth * 5, 101, pageNames,
                    cellHeight, pageCursor,
                    Graphics.LEFT | Graphics.TOP, pageLabelColors);
            GraphicsUtil.drawMenuItemsColored(g, 88 + GraphicsUtil.cjkCharWidth * 5, 101, pageValues,
                    cellHeight, pageCursor,
                    Graphics.RIGHT | Graphics.TOP, pageValueColors);
            // Page number
            g.setColor(0);
            g.drawString(
                    pageText, 88, 104 +
                            (GraphicsUtil.lineHeight * 5), Graphics.HCENTER | Graphics.BOTTOM);

            // Description of the selected entry
            GraphicsUtil.drawScrollingText(
                    g, details[cursor],
                    88 - GraphicsUtil.cjkCharWidth * 5,
                    104 - GraphicsUtil.lineHeight * 5 + 5,
                    cellHeight, detailY, GraphicsUtil.cjkCharWidth, 0);
        }
    }

    /**
     * Rebuilds the names, values and colors shown on the current page.
     */
    private void refreshPage() {
        // Pages are 1-based. With pageSize 4, itemCount 10 and cursor 9: currentPage 3, pageCount
        // 3, lastPageItems 2, pageText "3/3", and slots 0 and 1 take entries 8 and 9.
        currentPage = cursor / pageSize + 1;
        int lastPageItems;
        if (itemCount % pageSize == 0) {
            pageCount = itemCount / pageSize;
            // An empty tab still reports one page, so the footer reads "1/1" rather than "1/0".
            if (itemCount <= 0) pageCount = 1;
            lastPageItems = pageSize;
        } else {
            pageCount = itemCount / pageSize + 1;
            lastPageItems = itemCount % pageSize;
        }

        pageText = currentPage + "/" + pageCount;

        if (currentPage == pageCount) {
            pageItemCount = lastPageItems;
        } else {
            pageItemCount = pageSize;
        }

        // On an empty tab the page arrays are left as they were; both draw methods check itemCount
        // before reading them.
        if (itemCount <= 0) return;

        pageNames = new String[pageItemCount];
        pageValues = new String[pageItemCount];

        if(mode == 2){
            pageValueColors = new int[pageItemCount];
            pageLabelColors = new int[pageItemCount];
        }

        // Must run after loadItemNames or loadStatusItems so names, valueLabels and states belong
        // to the current tab.
        int i = (currentPage - 1) * pageSize;
        int end = i + pageItemCount;
        for (int slot = 0; i < end; i++, slot++) {
            pageNames[slot] = names[i];
            pageValues[slot] = valueLabels[i];

            if (mode == 2) {
                // Only status entries with a positive state keep their value color; all others use
                // the shared grey-yellow for label and value.
                if (states[i] > 0) {
                    pageValueColors[slot] = valueColors[i];
                    pageLabelColors[slot] = 0x000000;
                } else {
                    // Inactive entries are drawn greyed out
                    pageValueColors[slot] = 0xDED06F;
                    pageLabelColors[slot] = 0xDED06F;
                }
            }
        }
    }

    /**
     * Loads the status entries of the current tab.
     */
    private void loadStatusItems() {
        // The cursor returns to the top, since a cursor from the previous tab may be past the end
        // of this one.
        cursor = 0;
        pageCursor = 0;

        int amount = 0;
        int filled = 0;
        // First pass only counts matches, so every array below is sized exactly to the entries in
        // this tab.
        for (int i = 0; i < sourceIds.length; i++) {
            // Categories are 1-based while tabIndex is 0-based, so tab 0 shows category 1.
            if (database.getStatusEntry(sourceIds[i]).getCategory() == tabIndex + 1) amount++;
        }
        names = new String[amount];
        valueLabels = new String[amount];
        valueColors = new int[amount];
        details = new String[amount];
        states = new int[amount];
        optionIds = new int[amount];
        for (int i = 0; i < sourceIds.length; i++) {
            if (database.getStatusEntry(sourceIds[i]).getCategory() == tabIndex + 1) {
                names[filled] = database.getStatusEntry(sourceIds[i]).getName();

                // Current Value
                if (database.getStatusEntry(sourceIds[i]).getPrimaryValue() > 0) {
                    valueLabels[filled] = Integer.toString(
                            database.getStatusEntry(sourceIds[i]).getPrimaryValue());
                    valueColors[filled] = 0x83D552;
                } else if (database.getStatusEntry(sourceIds[i]).getSecondaryValue() > 0) {
                    valueLabels[filled] = Integer.toString(
                            database.getStatusEntry(sourceIds[i]).getSecondaryValue());
                    valueColors[filled] = 0x4279DA;
                } else {
                    valueLabels[filled] = Integer.toString(
                            database.getStatusEntry(sourceIds[i]).getBaseValue());
                    valueColors[filled] = 0x000000;
                }

                details[filled] = database.getStatusEntry(sourceIds[i]).getDescription();

                optionIds[filled] = sourceIds[i];
                // sourceStates is indexed like sourceIds, so both arrays must have the same
                // length.
                states[filled] = sourceStates[i];
                filled++;
            }
        }

        // itemCount always equals the number of entries in the current tab, never the full source
        // list.
        itemCount = names.length;
    }

    /**
     * Loads the items of the current tab.
     */
    private void loadItemNames() {
        cursor = 0;
        pageCursor = 0;

        int amount = 0;
        int filled = 0;
        for (int i = 0; i < itemIds.length; i++) {
            // Categories are 1-based while tabIndex is 0-based.
            if (database.getItem(itemIds[i]).getCategory() == tabIndex + 1) amount++;
        }

        names = new String[amount];
        valueLabels = new String[amount];
        details = new String[amount];
        optionIds = new int[amount];

        for (int i = 0; i < itemIds.length; i++) {
            if (database.getItem(itemIds[i]).getCategory() == tabIndex + 1) {
                names[filled] = database.getItem(itemIds[i]).getName();
                // counts is indexed like itemIds, so both arrays must have the same length.
                valueLabels[filled] = Integer.toString(counts[i]);
                details[filled] = database.getItem(itemIds[i]).getDescription();
                optionIds[filled] = itemIds[i];
                filled++;
            }
        }
        itemCount = names.length;
    }

    private void drawOptions(Graphics g) {
        // The clip is reset to the full screen so a clip left by earlier drawing cannot cut off
        // the options.
        g.setClip(0, 0, 176, 208);

        // Nothing is drawn after clearState has dropped the options.
        if (options == null) return;
        GraphicsUtil.drawMenuItems(g, textX, textY, options,
                GraphicsUtil.lineHeight, selectedIndex,
                Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Initializes and retrieves the singleton instance of the menu.
     *
     * @param l the listener to handle events
     * @return the instance of the menu
     */
    public final static PagedMenu getInstance(ItemListener l) {
        // One shared menu exists; every call replaces its listener, so only the latest caller is
        // notified.
        if (instance == null) {
            instance = new PagedMenu();
        }
        instance.setListener(l);
        return instance;
    }

    /**
     * Sets the listener for the menu to handle events like item selection and menu close.
     *
     * @param newListener the listener for menu events
     */
    private final void setListener(ItemListener newListener) {
        listener = newListener;
    }

    /**
     * Private constructor to initialize the menu and its components.
     */
    private PagedMenu() {
        initInput();
    }

    /**
     * Initializes the MainCanvas instance for handling user input.
     */
    private void initInput() {
        input = MainCanvas.getInstance();
    }
}
