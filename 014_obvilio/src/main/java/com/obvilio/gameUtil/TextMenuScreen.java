package com.obvilio.gameUtil;

import com.obvilio.game.GameConfig;
import com.obvilio.game.GameCanvas;
import com.obvilio.game.MainCanvas;
import com.obvilio.other.ShopScreen;
import com.obvilio.util.GraphicsUtil;

import javax.microedition.lcdui.Graphics;

/**
 * Generic screen for displaying various types of dialog and menu UIs.
 * Supports step dialogs, confirmation prompts, text panels, messages,
 * captions, menus, scrolling text, and score displays.
 */
public class TextMenuScreen {

    /** Display states. */
    private static final int STATE_PAGE = 0;
    private static final int STATE_TEXT_SCROLL = 1;
    private static final int STATE_CAPTION = 2;
    private static final int STATE_MENU = 3;
    private static final int STATE_CAPTION_ONLY = 4;
    private static final int STATE_OPTION_MENU = 5;
    private static final int STATE_MESSAGE = 6;
    private static final int STATE_SCORES_TEXT = 7;
    private static final int STATE_SCORES_SELECT = 9;
    private static final int STATE_SCORES = 10;

    /** Screen size in pixels. */
    private static final int SCREEN_W = 176;
    private static final int SCREEN_H = 208;

    /** Key codes returned by the key state. */
    private static final int KEY_UP = 1;
    private static final int KEY_CONFIRM_ALT = 4;
    private static final int KEY_DOWN = 7;
    private static final int KEY_SCORES = 131072;

    /** Vertical menu alignments. */
    private static final int ALIGN_TOP = 0;
    private static final int ALIGN_CENTER = 1;
    private static final int ALIGN_BOTTOM = 2;

    /** Page display modes. */
    private static final int PAGE_CENTER = 1;
    private static final int PAGE_TOP = 2;
    private static final int PAGE_BOTTOM = 3;
    private static final int PAGE_RIGHT = 4;

    /** Listener notified of dialog interaction results. */
    private DialogListener listener;

    /** Current display/interaction state (see state constants above). */
    private int state;

    /** X position of the menu title header. */
    private int titleX;

    /** Y position of the menu title header. */
    private int titleY;

    /** Index of the currently selected menu item. */
    private int selectedIndex;

    /** Menu item strings available for selection. */
    private String[] items = new String[5];

    /** Number of text lines each menu item occupies (for wrapping). */
    private int[] lineCounts = new int[5];

    /** Index of the last usable menu slot. */
    private int lastIndex;

    /** Total number of menu items. */
    private int itemCount;

    /** Vertical scroll offset of the menu. */
    private int scrollOffset;

    /** Top Y coordinate of the menu panel. */
    private int originY;

    /** Width of the menu panel in pixels. */
    private int panelWidth;

    /** Height of the menu panel in pixels. */
    private int panelHeight;

    /** X offset for menu inner text content. */
    private int itemsX;

    /** Y offset for menu inner text content. */
    private int itemsY;

    /** Line height for menu text rendering. */
    private int lineHeight;

    /** Maximum characters per menu text line. */
    private int charsPerLine;

    /** Caption text displayed in caption/message states. */
    private String caption;

    /** Left X coordinate of the caption box. */
    private int centerX;

    /** Top Y coordinate of the vertically centred caption box. */
    private int bottomY;

    /** Width of the caption box in pixels. */
    private int boxWidth;

    /** Height of the caption box in pixels. */
    private int boxHeight;

    /** X position of the caption text. */
    private int captionX;

    /** Y position of the caption text. */
    private int captionY;

    /** X coordinate of the message label. */
    private int labelX;

    /** Y coordinate of the message label. */
    private int labelY;

    /** Characters per line of the caption. */
    private int captionChars;

    /** Number of caption rows to display. */
    private int captionRows;

    /** Timeout in frames before auto-close is triggered. */
    private int timeoutFrames = 0;

    /** Whether the message closes on the confirm key rather than after a timeout. */
    private boolean autoClose = false;

    /** Maximum delay in frames for reveal animation. */
    private int delayMax;

    /** Step increment for reveal delay animation. */
    private int delayStep;

    /** Delay for item 0 in the reveal animation. */
    private int delayA;

    /** Delay for item 1 in the reveal animation. */
    private int delayB;

    /** Delay for item 2 in the reveal animation. */
    private int delayC;

    /** Per-item remaining display frames for sequential reveal. */
    private int[] itemDelays;

    /** Per-item frame counters for timed reveal steps. */
    private int[] itemTimers;

    /** Total frames until the reveal animation completes. */
    private int finishTicks;

    /** Frame counter for the current reveal tick. */
    private int tickCount;

    /** Frame counter for the first group of revealed lines. */
    private int revealTick;

    /** Frames before switching from the first group of lines to the rest. */
    private int revealLimit;

    /** Number of lines in the first reveal group. */
    private int revealLines;

    /** Per-item reveal frame steps. */
    private int[] itemRevealSteps;

    /** Current reveal animation frame index. */
    private int revealIndex;

    /** Array of lines that are revealed one-by-one. */
    private String[] delayedLines;

    /** Current sub-phase within the score reveal animation. */
    private int phase;

    /** Counter within the current sub-phase. */
    private int phaseCounter;

    /** Set to 5 or 6 depending on the message length. */
    private int lineCount;

    /** Total number of text lines. */
    private int pageLineCount;

    /** Text lines of the scrolling text view. */
    private String[] textLines = new String[30];

    /** Whether the text is centered. */
    private boolean centerText;

    /** Current page of the text view. */
    private int lineIndex;

    /** Number of lines visible per text screen. */
    private int linesPerPage;

    /** Number of pages of the text view. */
    private int lineLimit;

    /** Base Y scroll adjustment. */
    private int scrollBase;

    /** Smooth scroll fraction. */
    private int scrollFraction;

    /** Height of the visible text viewport. */
    private int viewHeight;

    /** Starting Y position for text lines. */
    private int textStartY;

    /** Spacing between text lines in text scroll mode. */
    private int lineSpacing;

    /** X position of the right value column in the score dialog. */
    private int column4X;

    /** Right-column values in the score dialog. */
    private String[] rightColumn = new String[4];

    /** Left-column values in the score dialog. */
    private String[] leftColumn = new String[4];

    /** Title text for the score dialog header. */
    private String scoreTitle;

    /** Footnote text displayed below the score table. */
    private String footer;

    /** X position of the dialog title. */
    private int labelColumnX;

    /** Y position of the dialog title. */
    private int rowStartY;

    /** X position of the label column. */
    private int column2X;

    /** X position of the left value column. */
    private int column3X;

    /** Y position of the first data row. */
    private int rowY;

    /** Y increment between score data rows. */
    private int rowStep;

    /** Text chunks, one per page. */
    private String[] pageLines = new String[20];

    /** Total number of pages in the text content. */
    private int pageCount;

    /** Zero-based index of the current page. */
    private int pageIndex;

    /** Character index within the current page for typewriter animation. */
    private int charCount;

    /** Whether the typewriter animation has completed this page. */
    private boolean pageFull;

    /** Horizontal padding for page content rendering. */
    private int pagePadX;

    /** Top Y coordinate of the page panel. */
    private int panelTop;

    /** Inner width of the text panel (screen width - 2 * pagePadX). */
    private int innerWidth;

    /** Height of the page panel. */
    private int innerHeight;

    /** Number of characters per line within the page text box. */
    private int charsPerPage;

    /** X coordinate of the page title. */
    private int textStartX;

    /** Y coordinate of the page title. */
    private int textY;

    /** Height of the page header area. */
    private int headerHeight;

    /** Number of text lines the panel can hold. */
    private int linesFitting;

    /** Left X of the text rendering area. */
    private int textLeft;

    /** Top Y of the text rendering area. */
    private int textTop;

    /** Whether the page view ignores key input. */
    private boolean keepOpen;

    /** Page display mode (1 to 4, see page mode constants above). */
    private int pageMode;

    /** Title text shown at the top of the current page. */
    private String pageText;

    /** Single shared instance. */
    private static TextMenuScreen instance;

    /** Scores: Y position of the first display row. */
    private int scoreRowY;

    /** Scores: Y increment between score rows. */
    private int scoreRowStep;

    /** Scores: X position of the name column. */
    private int scoreNameX;

    /** Scores: X position of the value column. */
    private int scoreValueX;

    /** Scores: X position of the second value column. */
    private int scoreBarX;

    /** Score entry names. */
    private String[] scoreNames;

    /** Current score values per entry. */
    private int[] scoreValues;

    /** Second value per entry. */
    private int[] scoreTotals;

    /** Text colors of the second value per entry. */
    private int[] scoreColors;

    /**
     * Dispatches rendering based on the current state.
     *
     * @param g the Graphics context to draw into
     */
    public final void render(Graphics g) {
        // Each state draws and then handles input in the same frame. The score-text and
        // score-dialog states have no update step because their draw methods count frames and
        // close themselves.
        switch (state) {
            case STATE_PAGE:
                drawPage(g);
                updatePage();
                break;
            case STATE_TEXT_SCROLL:
                drawTextScreen(g);
                updateTextScroll();
                break;
            case STATE_CAPTION:
                drawCaption(g);
                updateCaption();
                break;
            case STATE_MENU:
                drawMenu(g);
                updateMenu();
                break;
            case STATE_CAPTION_ONLY:
                drawCaptionOnly(g);
                updateCaption();
                break;
            case STATE_OPTION_MENU:
                drawOptions(g);
                updateMenuWithInput();
                break;
            case STATE_MESSAGE:
                drawMessage(g);
                updateMessage();
                break;
            case STATE_SCORES_TEXT:
                drawDelayedLines(g);
                break;
            case STATE_SCORES_SELECT:
                drawDialog(g);
                break;
            case STATE_SCORES:
                drawScores(g);
                updateScores();
                break;
        }
    }

    /**
     * Notifies the listener of the selected item and resets state.
     */
    private final void finishSelection() {
        // The listener is copied first because reset() nulls the field. reset() runs before the
        // callback, so the listener may open another dialog from onDialogResult without that
        // dialog being cleared afterwards. selectedIndex survives reset() and is still the chosen
        // value.
        DialogListener l = listener;
        reset();
        l.onDialogResult(selectedIndex);
    }

    /**
     * Clears the listener and all stored text.
     */
    public final void reset() {
        // Loop bounds 20, 30 and 5 match the sizes of pageLines, textLines and items. State,
        // indexes and layout fields are left as they are.
        listener = null;
        caption = null;
        for (int i = 0; i < 20; i++) {
            pageLines[i] = null;
        }
        for (int i = 0; i < 30; i++) {
            textLines[i] = null;
        }
        for (int i = 0; i < 5; i++) {
            items[i] = null;
        }
    }

    /**
     * Sets the drawing color to black and resets the clip to the full screen.
     */
    private final void clearBackground(Graphics g) {
        // Nothing is filled here. Callers draw over whatever the frame already holds.
        g.setColor(0x00000000);
        g.setClip(0, 0, SCREEN_W, SCREEN_H);
    }

    /**
     * Clears any pending key input.
     */
    private final void pollInput() {
        MainCanvas.getInstance().clearKeyState();
    }

    /**
     * Shows a bottom-aligned menu.
     *
     * @param items array of menu item strings
     */
    public final void showMenu(String[] items) {
        // Alignment 2 is ALIGN_BOTTOM.
        setupMenu(items, 2);
    }

    /**
     * Initializes menu state with the given items and alignment,
     * then clears pending input.
     *
     * @param items array of menu item strings
     * @param align alignment: 0=top, 1=center, 2=bottom
     */
    private final void setupMenu(String[] items, int align) {
        state = STATE_MENU;
        selectedIndex = 0;
        // items can hold only 5 entries, so a longer array makes the copy below throw. Slots past
        // items.length keep earlier values but are never read, because loops stop at itemCount.
        itemCount = items.length;
        lastIndex = itemCount - 1;
        System.arraycopy(items, 0, this.items, 0, items.length);
        layoutMenu(align);
        pollInput();
    }

    /**
     * Computes menu line counts, panel dimensions, and positions.
     */
    private final void layoutMenu(int align) {
        // With 12 px of padding on each side, 152 pixels remain. At a 12-pixel glyph width that is
        // 152 / 12 = 12 characters per line.
        int padding = 12;
        int usableWidth = SCREEN_W - (padding << 1);
        charsPerLine = usableWidth / GraphicsUtil.cjkCharWidth;
        itemsX = 25;
        lineHeight = GraphicsUtil.lineHeight;
        for (int i = 0; i < itemCount; i++) {
            // This is a ceiling division. A 13-character item with 12 characters per line takes 1
            // + 1 = 2 lines. An empty item takes 0 lines and no height. A null item throws.
            lineCounts[i] = items[i].length() / charsPerLine;
            if (items[i].length() % charsPerLine != 0) {
                lineCounts[i]++;
            }
        }
        int totalLines = 0;
        for (int i = 0; i < itemCount; i++) {
            totalLines += lineCounts[i];
        }
        int textHeight = totalLines * lineHeight;
        scrollOffset = 0;
        panelWidth = SCREEN_W;
        // The value from getColorCount() is used as a margin above and below the text, so it is
        // added twice. itemsY starts one margin below originY.
        panelHeight = textHeight + (GraphicsUtil.getColorCount() << 1);
        originY = computeOffsetY(align, panelHeight);
        itemsY = originY + GraphicsUtil.getColorCount();
    }

    /**
     * Computes the Y offset based on the alignment constant.
     */
    private final int computeOffsetY(int align, int height) {
        switch (align) {
            case ALIGN_TOP:
                return 0;
            case ALIGN_CENTER:
                // For a 60-pixel panel this gives (208 - 60) >> 1 = 74. A panel taller than the
                // screen gets a negative offset.
                return (SCREEN_H - height) >> 1;
            case ALIGN_BOTTOM:
                return SCREEN_H - height;
            default:
                return 0;
        }
    }

    /**
     * Draws the bottom menu with word-wrapped items and arrow indicator.
     */
    private final void drawMenu(Graphics g) {
        drawPanel(g);
        int y = itemsY;
        for (int i = 0; i < itemCount; i++) {
            GraphicsUtil.drawTextBox(g, itemsX, y,
                GraphicsUtil.cjkCharWidth, lineHeight,
                items[i], 0, charsPerLine, lineCounts[i], 0);
            y += lineCounts[i] * lineHeight;
        }
        // Lines are summed up to and including the selected item. The arrow therefore sits half a
        // line below that item's last line. With items of 1 and 2 lines and item 1 selected:
        // itemsY + 3 * lineHeight + lineHeight / 2.
        int indicatorLines = 0;
        for (int i = 0; i < selectedIndex + 1; i++) {
            indicatorLines += lineCounts[i];
        }
        GraphicsUtil.drawDownArrow(g, itemsX, itemsY + indicatorLines * lineHeight + (lineHeight >> 1));
    }

    /**
     * Handles input for the bottom menu (arrow keys and confirm).
     */
    private final void updateMenu() {
        // Key state is cleared right after it is read, so one press is acted on only once.
        int key = MainCanvas.getInstance().getKeyState();
        pollInput();
        switch (key) {
            case KEY_UP:
                // Pre-decrement and then clamp, so pressing up at index 0 keeps 0.
                selectedIndex = Math.max(0, --selectedIndex);
                break;
            case KEY_CONFIRM_ALT:
                finishSelection();
                break;
            case KEY_DOWN:
                selectedIndex = Math.min(lastIndex, ++selectedIndex);
                break;
            default:
                break;
        }
    }

    /**
     * Handles input for the option menu, including the touch and right-key shortcuts.
     */
    private final void updateMenuWithInput() {
        MainCanvas scr = MainCanvas.getInstance();
        // Touch picks index lastIndex - 1. For the option menu lastIndex equals itemCount, so that
        // is the final item. The right key confirms the current selection instead.
        if (scr.isTouchHeld()) {
            selectedIndex = lastIndex - 1;
            finishSelection();
        } else if (scr.isRightHeld()) {
            finishSelection();
        }
        int key = scr.getKeyState();
        pollInput();
        switch (key) {
            case KEY_UP:
                selectedIndex = Math.max(0, --selectedIndex);
                break;
            case KEY_CONFIRM_ALT:
                finishSelection();
                break;
            case KEY_DOWN:
                selectedIndex = Math.min(lastIndex - 1, ++selectedIndex);
                break;
            default:
                break;
        }
    }

    /**
     * Shows a temporary message with confirm-to-close behavior.
     *
     * @param text the message text
     */
    public final void showMessage(String text) {
        // In this mode the message closes on the confirm key, and timeoutFrames is not used.
        timeoutFrames = 0;
        autoClose = true;
        state = STATE_MESSAGE;
        setMessage(text);
        pollInput();
    }

    /**
     * Shows a temporary message that auto-closes after a timeout.
     *
     * @param text    the message text
     * @param timeout timeout in frames
     */
    public final void showTimedMessage(String text, int timeout) {
        // updateMessage pre-decrements and closes once the count goes below zero. A timeout of 3
        // therefore closes on the 4th update, and a timeout of 0 closes on the first.
        timeoutFrames = timeout;
        autoClose = false;
        state = STATE_MESSAGE;
        setMessage(text);
        pollInput();
    }

    /**
     * Shows a sequential reveal animation displaying one line at a time,
     * then completes when the last line finishes.
     *
     * @param lines   array of text lines to reveal
     * @param delayed number of leading lines that should delay before reveal
     */
    public final void showDelayedLines(String[] lines, int delayed) {
        // A null in lines marks the end of the list, and a null first line closes the screen on
        // the first draw. When delayed > 0, lines must hold at least 5 entries, because indexes 0
        // to 4 of itemRevealSteps are written.
        state = STATE_SCORES_TEXT;
        revealIndex = 0;
        itemDelays = new int[lines.length];
        itemTimers = new int[lines.length];
        itemRevealSteps = new int[lines.length];
        for (int i = 0; i < itemDelays.length; i++) {
            itemDelays[i] = 15;
            itemTimers[i] = 0;
            if (delayed > 0) {
                itemRevealSteps[0] = 5;
                itemRevealSteps[1] = 6;
                itemRevealSteps[2] = 7;
                itemRevealSteps[3] = 5;
                itemRevealSteps[4] = 5;
                // finishTicks depends on where the first null is. At index 1 to 3 it is 15 + (i -
                // 1) * 3; at index 5 it is 30 + 4 * 3 = 42. Without a null, the end of the array
                // counts as one: 5 lines give 42 too.
                if (lines[i] == null) {
                    if (i == 0) {
                        finishTicks = 0;
                        break;
                    }
                    if (i < 4 && i > 0) {
                        finishTicks = 15 + (i - 1) * 3;
                        break;
                    }
                    finishTicks = 30 + (i - 1) * 3;
                    break;
                }
                finishTicks = 30 + i * 3;
            } else {
                itemRevealSteps[i] = 6;
                // Without delayed lines, finishTicks follows the last non-null line seen. Index 0
                // gives 20, and index 3 gives 15 + 2 * 3 = 21.
                if (lines[i] == null) {
                    if (i == 0) {
                        finishTicks = 0;
                        break;
                    }
                    finishTicks = 15 + (i - 1) * 3;
                    break;
                }
                if (i == 0) {
                    finishTicks = 20;
                } else {
                    finishTicks = 15 + (i - 1) * 3;
                }
            }
        }
        revealTick = 0;
        tickCount = 0;
        // itemDelays[0] is still 15 here. With 2 delayed lines, the first group shows for 15 + 2 *
        // 3 = 21 frames before the rest replace it.
        revealLimit = itemDelays[0] + delayed * 3;
        delayMax = 15;
        delayStep = delayMax;
        delayA = delayMax;
        delayB = delayMax;
        delayC = delayMax;
        delayedLines = lines;
        phase = 2;
        phaseCounter = 0;
        revealLines = delayed;
    }

    /**
     * Draws the sequential reveal lines with dynamic frame effects.
     * Lines appear one at a time after a delay, each with a highlight frame.
     */
    private void drawDelayedLines(Graphics g) {
        int start = 0;
        int end = revealLines;
        int revealTick0 = 0;
        // Once revealTick passes revealLimit, only lines from revealLines onward are drawn. Their
        // row index restarts at 0, so they reuse the first group's screen rows.
        if (revealLines > 0) {
            if (++revealTick > revealLimit) {
                start = revealLines;
                end = itemDelays.length;
            }
        } else {
            end = itemDelays.length;
        }
        for (int i = start; i < end; i++) {
            if (delayedLines[i] != null) {
                int rdy;
                if (start > 0) {
                    rdy = i - start;
                } else {
                    rdy = i;
                }
                // Line rdy waits rdy * 3 frames. It is then shown while its 15-frame budget counts
                // down, which lasts 14 frames. Because of short-circuiting, the budget only starts
                // to drop after the wait.
                if (itemTimers[i]++ > rdy * 3 && --itemDelays[i] > 0) {
                    // The frame is one glyph wider than the text and centred on the screen. Five
                    // characters at 12 px give a width of 72 and x = (176 - 72) / 2 = 52. Rows are
                    // two line heights apart, starting at y 59.
                    GraphicsUtil.drawLightFrame(g, (SCREEN_W - ((delayedLines[i].length() + 1) * GraphicsUtil.cjkCharWidth)) / 2,
                        59 + rdy * GraphicsUtil.lineHeight * 2 - 3,
                        (delayedLines[i].length() + 1) * GraphicsUtil.cjkCharWidth,
                        GraphicsUtil.lineHeight + 6);
                    GraphicsUtil.drawText(g, delayedLines[i],
                        88,
                        59 + rdy * GraphicsUtil.lineHeight * 2,
                        Graphics.TOP | Graphics.HCENTER, 0);
                }
            } else {
                // Drawing stops at the first null. Only a null at index 0 closes the screen from
                // here; otherwise finishTicks decides.
                if (i == 0) {
                    finishSelection();
                    return;
                }
                break;
            }
        }
        if (++tickCount > finishTicks) {
            finishSelection();
        }
    }

    /**
     * Draws the caption as a wrapped text box.
     */
    private final void drawCaption(Graphics g) {
        GraphicsUtil.drawTextBox(g, captionX, captionY,
            GraphicsUtil.cjkCharWidth, GraphicsUtil.lineHeight,
            caption, 0, captionChars, captionRows, 0);
    }

    /**
     * Handles caption input: confirm closes the caption.
     */
    private final void updateCaption() {
        int key = MainCanvas.getInstance().getKeyState();
        pollInput();
        if (key == KEY_CONFIRM_ALT) {
            finishSelection();
        }
    }

    /**
     * Draws the message text centered inside a light frame.
     */
    private final void drawMessage(Graphics g) {
        // The frame is centred on captionX with a 6-pixel margin on every side. Four 12-pixel
        // glyphs give a width of 60 and a left edge of 88 - 24 - 6 = 58.
        GraphicsUtil.drawLightFrame(g, captionX - caption.length() * GraphicsUtil.cjkCharWidth / 2 - 6, captionY - 6,
            caption.length() * GraphicsUtil.cjkCharWidth + 12, GraphicsUtil.lineHeight + 12);
        g.setColor(0x00000000);
        g.drawString(caption, captionX, captionY,
            Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Handles message input: closes on the skip shortcut, on confirm,
     * or when the timeout runs out.
     */
    private final void updateMessage() {
        MainCanvas scr = MainCanvas.getInstance();
        // The skip shortcut closes the message in both modes.
        if (scr.isSkipPressed()) {
            finishSelection();
            pollInput();
            return;
        }
        int key = scr.getKeyState();
        pollInput();
        if (autoClose) {
            if (key == KEY_CONFIRM_ALT) {
                finishSelection();
            }
        } else if (--timeoutFrames < 0) {
            // Clamped so a later message does not start from a negative count.
            timeoutFrames = 0;
            finishSelection();
        }
    }

    /**
     * Stores the message text and sets up its position.
     */
    private void setMessage(String text) {
        caption = text;
        if (text.length() > 5) {
            lineCount = 6;
        } else {
            lineCount = 5;
        }
        // captionX 88 is half of SCREEN_W. captionY works out to 69 - 9 = 60.
        labelX = 88;
        labelY = 69;
        captionX = 88;
        captionY = labelY - 9;
    }

    /**
     * Initializes caption dimensions.
     */
    private final void initCaptionSize() {
        // Read by showCaption and drawCaption for the caption column width.
        captionChars = 8;
    }

    /**
     * Initializes layout coordinates for score dialog rows.
     */
    private void initLayout() {
        // The title is centred at x 88. The label, left-value and right-value columns start 3, 6
        // and 10 glyph widths from the left, which at 12 px is 36, 72 and 120. Data rows begin one
        // line below the title.
        labelColumnX = SCREEN_W / 2;
        rowStartY = GraphicsUtil.lineHeight * 2;
        column2X = GraphicsUtil.cjkCharWidth * 3;
        column3X = column2X + GraphicsUtil.cjkCharWidth * 3;
        column4X = column2X + GraphicsUtil.cjkCharWidth * 7;
        rowY = rowStartY + GraphicsUtil.lineHeight;
        rowStep = GraphicsUtil.lineHeight;
    }

    /**
     * Shows the two-column score dialog.
     *
     * @param data title, four left values, four right values and an optional footer
     */
    public final void showDialog(String[] data) {
        // data[0] is the title, 1 to 4 fill the left column and 5 to 8 the right column. Index 9
        // is an optional footer, so at least 9 entries are required. Keys are ignored, and the
        // dialog closes on its 19th draw.
        state = STATE_SCORES_SELECT;
        footer = null;
        tickCount = 0;
        finishTicks = 18;
        scoreTitle = data[0];
        for (int i = 0; i < leftColumn.length; i++) {
            leftColumn[i] = data[i + 1];
        }
        for (int i = 0; i < rightColumn.length; i++) {
            rightColumn[i] = data[i + 1 + leftColumn.length];
        }
        if (data.length > 9) {
            footer = data[9];
        }
        pollInput();
    }

    /**
     * Draws the two-column score dialog, one row per stat label.
     */
    private final void drawDialog(Graphics g) {
        clearBackground(g);
        // The frame is symmetric about the centre: it starts at column2X - 5 and ends the same
        // distance from the right edge. Its height allows the stat rows plus 5 lines.
        GraphicsUtil.drawLightFrame(g, column2X - 5, rowStartY - GraphicsUtil.lineHeight, SCREEN_W - (column2X - 5) * 2, (GameConfig.statNames.length + 5) * GraphicsUtil.lineHeight);
        int ry = rowY;
        g.setColor(0x00000000);
        g.drawString(scoreTitle, labelColumnX, rowStartY,
            Graphics.TOP | Graphics.HCENTER);
        // The columns are read with the same index as GameConfig.statNames, so statNames must not
        // have more than 4 entries.
        for (int i = 0; i < GameConfig.statNames.length; i++) {
            GraphicsUtil.drawOutlinedText(g, GameConfig.statNames[i],
                column2X, ry,
                Graphics.LEFT | Graphics.TOP, 0x00000000, 0x00FFFFFF);
            g.setColor(0x00000000);
            g.drawString(leftColumn[i], column3X, ry,
                Graphics.TOP | Graphics.LEFT);
            g.drawString(rightColumn[i], column4X, ry,
                Graphics.TOP | Graphics.LEFT);
            // The arrow sits two glyphs right of the left value column and halfway down the row.
            GraphicsUtil.drawLeftArrow(g, column3X + GraphicsUtil.cjkCharWidth * 2, ry + GraphicsUtil.lineHeight / 2);
            ry += rowStep;
        }
        if (footer != null) {
            g.drawString(footer, column2X, ry,
                Graphics.TOP | Graphics.LEFT);
        }
        if (++tickCount > finishTicks) {
            finishSelection();
        }
    }

    /**
     * Draws the text screen using the custom text scroll renderer.
     */
    private final void drawTextScreen(Graphics g) {
        drawTextLines(g);
    }

    /**
     * Renders the visible lines of the current text page in black
     * with the appropriate spacing and alignment.
     */
    private final void drawTextLines(Graphics g) {
        clearBackground(g);
        String[] buf = textLines;
        int scrollPos = scrollBase + scrollFraction / 10;
        int startY = textStartY;
        int spacing = lineSpacing;
        int linesToPrint = linesPerPage;
        // Only the first page of centred text derives its line count from viewHeight. Later pages
        // use linesPerPage.
        if (lineIndex == 0 && centerText) {
            linesToPrint = (viewHeight - 12) / lineSpacing;
        }
        int startLine = lineIndex * linesToPrint;
        int endLine = Math.min(startLine + linesToPrint, pageLineCount);
        if (lineIndex == 0 && centerText) {
            // The net shift is lineHeight / 2 downwards, for example 8 pixels at a 16-pixel line
            // height.
            startY -= 5;
            startY += GraphicsUtil.lineHeight / 2 + 5;
        }
        g.setClip(0, 0, SCREEN_W, SCREEN_H);
        g.setColor(0x00000000);
        int line = startLine;
        // The loop stops only on equality, so startLine must not exceed pageLineCount.
        while (line != endLine) {
            g.drawString(buf[line], 88, startY,
                Graphics.TOP | Graphics.HCENTER);
            startY += spacing;
            line++;
        }
    }

    /**
     * Handles text scroll input: confirm advances to the next page.
     */
    private final void updateTextScroll() {
        int key = MainCanvas.getInstance().getKeyState();
        pollInput();
        if (key != KEY_CONFIRM_ALT) {
            return;
        }
        // Pages 0 to lineLimit - 1 are shown. Confirm on the last page closes the view.
        if (++lineIndex == lineLimit) {
            finishSelection();
        }
    }

    /**
     * Shows a single centered caption line.
     *
     * @param text the caption text
     */
    public final void showCaption(String text) {
        state = STATE_CAPTION_ONLY;
        // The box is half the screen wide, starting at x 44. captionY is centred on 104, half of
        // SCREEN_H. drawCaptionOnly itself draws centred at x 88 and uses only captionY.
        boxWidth = SCREEN_W / 2;
        centerX = (SCREEN_W - boxWidth) / 2;
        int colW = captionChars * GraphicsUtil.cjkCharWidth;
        int pad = (boxWidth - colW) / 2;
        captionX = centerX + pad;
        boxHeight = GraphicsUtil.lineHeight * 3;
        captionY = 104 - GraphicsUtil.lineHeight / 2;
        bottomY = (SCREEN_H - boxHeight) >> 1;
        caption = text;
        pollInput();
    }

    /**
     * Shows a paged text view in the bottom panel.
     *
     * @param title title text shown in the page header
     * @param body  full body text
     */
    public final void showTextPages(String title, String body) {
        pageMode = PAGE_TOP;
        state = STATE_PAGE;
        // splitPages must run before resetPages, which shows page 0. Key input is enabled, so
        // confirm can page through.
        pageText = title.trim();
        splitPages(body);
        resetPages();
        pollInput();
        setKeepOpen(false);
    }

    /**
     * Resets the page navigation state.
     */
    private final void resetPages() {
        // Starting at -1 lets advancePage move to page 0 and reset the typewriter in one place.
        pageIndex = -1;
        advancePage();
    }

    /**
     * Returns true if there is a page after the current one.
     */
    private final boolean hasNextPage() {
        return pageIndex < pageCount - 1;
    }

    /**
     * Advances to the next page and resets the typewriter animation.
     */
    private final void advancePage() {
        pageIndex++;
        charCount = 0;
        pageFull = false;
    }

    /**
     * Splits the body text into page chunks, each containing up to
     * {@code charsPerPage} characters per line and {@code linesFitting} lines.
     */
    private final void splitPages(String text) {
        // Lengths are counted on the string returned by parseHighlights, and chunks are cut at
        // fixed character counts. With 12 characters and 2 lines per page, a 60-character text
        // splits into 24, 24 and 12. The do-while yields one empty page for empty text. chunkSize
        // must be positive, and the text must fit in 20 pages, the size of pageLines.
        text = GraphicsUtil.parseHighlights(text);
        pageCount = 0;
        int totalLen = text.length();
        int chunkSize = charsPerPage * linesFitting;
        int offset = 0;
        do {
            int end = Math.min(offset + chunkSize, totalLen);
            pageLines[pageCount++] = text.substring(offset, end);
            offset = end;
        } while (offset < totalLen);
    }

    /**
     * Computes the page layout metrics.
     */
    private final void initPageMetrics() {
        try {
            int padding = 2;
            // This reduces to 3 * lineHeight + 9. At a 16-pixel line height that is 57, so
            // panelTop = 151. headerHeight is 19, and linesFitting = (57 - 19 - 4) / 16 = 2.
            innerHeight = GraphicsUtil.lineHeight * 3 + 6 + padding * 2 + 2 - 3;
            int margin = 0;
            panelTop = 208 - innerHeight;
            innerWidth = 176 - margin * 2;
            pagePadX = margin;
            headerHeight = 3 + GraphicsUtil.lineHeight;
            textStartX = pagePadX + GraphicsUtil.cjkCharWidth;
            textY = panelTop + padding;
            linesFitting = (innerHeight - headerHeight - 4) / GraphicsUtil.lineHeight;
            textTop = panelTop + headerHeight + padding;
            textLeft = textStartX + 5;
            // With 12-pixel glyphs, textLeft is 12 + 5 = 17, giving (176 - 34) / 12 + 1 = 12
            // characters per row.
            charsPerPage = (176 - textLeft * 2) / GraphicsUtil.cjkCharWidth + 1;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws the paged text view (title header + word-wrapped body).
     */
    private final void drawPage(Graphics g) {
        drawPanel(g);
        drawPageHeader(g);
        drawPageText(g);
    }

    /**
     * Draws a caption-only overlay without a frame background.
     */
    private void drawCaptionOnly(Graphics g) {
        g.setClip(0, 0, SCREEN_W, SCREEN_H);
        g.setColor(0x00000000);
        g.drawString(caption, 88, captionY,
            Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Draws the option selection menu.
     */
    private void drawOptions(Graphics g) {
        int colW = GraphicsUtil.cjkCharWidth * 2;
        GraphicsUtil.drawDarkFrame(g, 88 - colW, itemsY - GraphicsUtil.lineHeight / 2, GraphicsUtil.cjkCharWidth * 4, GraphicsUtil.lineHeight * 4);
        int y = itemsY;
        for (int i = 0; i < itemCount; i++) {
            if (selectedIndex == i) {
                GraphicsUtil.drawOutlinedText(g, items[i],
                    88,
                    y,
                    Graphics.TOP | Graphics.HCENTER, 0x00FF7200, 0x00FFFFFF);
            } else {
                g.setColor(0x00000000);
                g.drawString(items[i], 88, y,
                    Graphics.TOP | Graphics.HCENTER);
            }
            y += lineHeight;
        }
    }

    /**
     * Draws the dark panel at the bottom of the screen.
     */
    private final void drawPanel(Graphics g) {
        // The panel spans from panelTop to the bottom edge, so its height equals innerHeight. The
        // menu also draws this panel, not one at originY.
        GraphicsUtil.drawDarkFrame(g, 0, panelTop, 176, 208 - panelTop);
    }

    /**
     * Draws the page title header at the top of the panel.
     */
    private final void drawPageHeader(Graphics g) {
        g.setClip(0, 0, SCREEN_W, SCREEN_H);
        // PAGE_CENTER and PAGE_BOTTOM draw no title.
        switch (pageMode) {
            case PAGE_TOP:
                g.setColor(0x00FC8C04);
                g.drawString(pageText, textStartX, textY, Graphics.LEFT | Graphics.TOP);
                break;
            case PAGE_RIGHT:
                g.setColor(0x00FC8C04);
                g.drawString(pageText, 176 - textStartX, textY, Graphics.RIGHT | Graphics.TOP);
                break;
            default:
                break;
        }
    }

    /**
     * Draws the page body text with typewriter animation.
     */
    private final void drawPageText(Graphics g) {
        Object gs = null;
        // When checkFailed15() returns true, nothing is drawn and pageFull keeps its previous
        // value.
        if (GameCanvas.checkFailed15()) {
            return;
        }
        int drawX = textLeft;
        switch (pageMode) {
            case PAGE_TOP:
                // pageFull comes from the renderer's return value and decides whether confirm may
                // leave the page.
                pageFull = GraphicsUtil.drawHighlightedTextRows(g, drawX, textTop, GraphicsUtil.cjkCharWidth, GraphicsUtil.lineHeight, pageLines[pageIndex], charCount, charsPerPage, 0, pageIndex);
                break;
            case PAGE_CENTER:
                // With textTop at 172, y is 80 - 36 = 44.
                pageFull = GraphicsUtil.drawHighlightedTextRows(g, drawX, 80 - (208 - textTop), GraphicsUtil.cjkCharWidth, GraphicsUtil.lineHeight, pageLines[pageIndex], charCount, charsPerPage, 0, pageIndex);
                break;
            case PAGE_BOTTOM:
                pageFull = GraphicsUtil.drawHighlightedTextRows(g, drawX, 80 - (208 - textTop), GraphicsUtil.cjkCharWidth, GraphicsUtil.lineHeight, pageLines[pageIndex], charCount, charsPerPage, 0, pageIndex);
                break;
            case PAGE_RIGHT:
                pageFull = GraphicsUtil.drawHighlightedTextRows(g, drawX, textTop, GraphicsUtil.cjkCharWidth, GraphicsUtil.lineHeight, pageLines[pageIndex], charCount, charsPerPage, 0, pageIndex);
                break;
            default:
                break;
        }
    }

    /**
     * Handles page input: advances typewriter animation and responds to confirm.
     */
    private final void updatePage() {
        Object gs = null;
        if (GameCanvas.checkFailed8()) {
            return;
        }
        // The typewriter advances one character per frame even while keepOpen ignores keys.
        charCount++;
        if (keepOpen) {
            return;
        }
        int key = MainCanvas.getInstance().getKeyState();
        pollInput();
        switch (key) {
            case KEY_CONFIRM_ALT:
                // Confirm adds 5 characters. If the page was not yet full, the press only speeds
                // up the text and the page stays.
                charCount += 5;
                if (pageFull) {
                    if (hasNextPage()) {
                        advancePage();
                    } else {
                        finishSelection();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Configures whether the page view ignores key input.
     *
     * @param flag true to ignore key input in the page view
     */
    public final void setKeepOpen(boolean flag) {
        keepOpen = flag;
    }

    /**
     * Returns the singleton instance and sets the dialog listener.
     *
     * @param listener the dialog listener for interaction callbacks
     */
    public static final TextMenuScreen getInstance(DialogListener listener) {
        if (instance == null) {
            instance = new TextMenuScreen();
        }
        // Every call replaces the listener, including with null.
        instance.setListener(listener);
        return instance;
    }

    /**
     * Stores the dialog listener for later callback dispatch.
     */
    private final void setListener(DialogListener l) {
        Object gs = null;
        // When checkFailed15() returns true, the listener stays unchanged.
        if (GameCanvas.checkFailed15()) {
            return;
        }
        listener = l;
    }

    /**
     * Shows an option selection menu with title header.
     *
     * @param items array of option strings
     * @param tag   not used by this layout
     */
    public final void showOptions(String[] items, int tag) {
        state = STATE_OPTION_MENU;
        selectedIndex = 0;
        itemCount = items.length;
        // Here lastIndex equals itemCount, so the down-key clamp of lastIndex - 1 reaches the last
        // item. Options are limited to 5, the size of items. Rows are indicatorHeight apart,
        // starting at y 71.
        lastIndex = itemCount;
        System.arraycopy(items, 0, this.items, 0, items.length);
        int pad = 12;
        itemsX = 88;
        lineHeight = GraphicsUtil.lineHeight;
        itemsY = 71;
        titleX = 88;
        titleY = 41;
        pollInput();
    }

    /**
     * Private constructor.
     */
    private TextMenuScreen() {
        // This must run first because splitPages needs charsPerPage and linesFitting.
        // initCaptionSize must also run before showCaption reads captionChars.
        initPageMetrics();
        initCaptionSize();
        initLayout();
    }

    /**
     * Shows the score display screen with two value columns per entry.
     */
    public void showScores(String[] names, int[] amounts, int[] totals, int[] colors) {
        state = STATE_SCORES;
        scoreNameX = GraphicsUtil.cjkCharWidth * 2;
        scoreValueX = scoreNameX + GraphicsUtil.cjkCharWidth * 3;
        scoreBarX = scoreNameX + GraphicsUtil.cjkCharWidth * 8;
        scoreRowY = GraphicsUtil.lineHeight;
        scoreRowStep = GraphicsUtil.lineHeight;
        // The arrays are kept as given. names sets the row count, so the other three arrays must
        // be at least as long.
        scoreNames = names;
        scoreValues = amounts;
        scoreTotals = totals;
        scoreColors = colors;
    }

    /**
     * Draws the score display, one row per entry.
     */
    private final void drawScores(Graphics g) {
        GraphicsUtil.drawLightFrame(g, 0, 0, SCREEN_W, SCREEN_H);
        int y = scoreRowY;
        for (int i = 0; i < scoreNames.length; i++) {
            GraphicsUtil.drawOutlinedText(g, scoreNames[i],
                scoreNameX, y,
                Graphics.LEFT | Graphics.TOP, 0x00000000, 0x00FFFFFF);
            g.setColor(0x00000000);
            g.drawString("" + scoreValues[i], scoreValueX, y,
                Graphics.TOP | Graphics.LEFT);
            // The second value is drawn in its entry's own colour.
            g.setColor(scoreColors[i]);
            g.drawString("" + scoreTotals[i], scoreBarX, y,
                Graphics.TOP | Graphics.LEFT);
            GraphicsUtil.drawLeftArrow(g, scoreValueX + GraphicsUtil.cjkCharWidth * 3, y + GraphicsUtil.lineHeight / 2);
            y += scoreRowStep;
        }
    }

    /**
     * Handles score screen input: confirm closes the screen,
     * and KEY_SCORES resets the shop state.
     */
    private final void updateScores() {
        int key = MainCanvas.getInstance().getKeyState();
        pollInput();
        if (key == KEY_CONFIRM_ALT) {
            finishSelection();
        }
        // This key resets the shop state while the score screen stays open.
        if (key == KEY_SCORES) {
            ShopScreen.resetState();
        }
    }
}
