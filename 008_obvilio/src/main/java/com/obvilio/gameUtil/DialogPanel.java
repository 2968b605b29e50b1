/*
 * Draws and drives one modal dialog at a time on a 240x320 screen: a paged speech box with
 * portrait and name bubble, a paged list, a message box, a bottom-aligned menu, a caption, and a
 * centered menu. Each show method fills layout fields and sets state, and paint then draws the
 * active mode and handles its input in the same frame. Input is the pending key action from
 * GameCanvas; the menu, message and list updates clear it right after reading. finish clears the
 * texts and passes cursor to the InputListener given to the latest getInstance call.
 */
package com.obvilio.gameUtil;

import com.obvilio.engine.Animation;
import com.obvilio.game.GameCanvas;
import com.obvilio.util.BitmapFont;
import com.obvilio.util.GameUiUtil;

import javax.microedition.lcdui.Graphics;

public class DialogPanel {
	private int[] colors;
    private int boxX;
    private int boxY;
    private int boxWidth;
    private int boxHeight;
    private int msgTextX;
    private int msgTextY;
    private int msgCharsPerLine;
    private int msgLineCount;
    /**
     * Wrapped list lines for all items together, with lineItems giving each line's source item
     * index; both hold 30 lines.
     */
    private String[] wrappedLines = new String[30];
    private int[] lineItems = new int[30];
    private int wrappedTotal;
    /**
     * Zero-based list page shown; updateList advances it and finishes once it reaches pageCount.
     */
    private int pageIndex;
    private int pageCount;
    /**
     * panelB, panelC, panelD and panelE are the list panel's x, y, width and height, set by
     * layoutList.
     */
    private int panelB;
    private int panelC;
    private int panelD;
    private int panelE;
    private int wrapChars;
    private int linesPerPage;
    private int lineSpacing;
    private int firstLineY;
    /**
     * When true, the list's first page reserves space for a centered sprite and item text after
     * the first three characters is drawn in colors.
     */
    private boolean colored;
    private int listTextX;
    private String speakerName;
    private int bubbleX;
    /**
     * Set to 2 or 4 by showSpeech; it decides which side the portrait and the name bubble go.
     */
    private int style;
    /**
     * Characters per speech text line; charsPerSegLine is the number of lines, so a segment holds
     * their product.
     */
    private int charsPerSegment;
    private int charsPerSegLine;
    /**
     * Holds the y coordinate of the first speech text line, computed in layoutFrame.
     */
    private int segmentX;
    /**
     * Left x of speech text, and the inset used on both sides when sizing charsPerSegment.
     */
    private int textMargin;
    /**
     * Index into segments of the page being shown; speech text is cut into at most 20 segments.
     */
    private int segmentIndex;
    private int segmentCount;
    private String[] segments = new String[20];
    /**
     * Last result of drawCenteredTextLimited for the current segment; a confirming press only
     * moves on when it is true.
     */
    private boolean segmentDone;
    private int frameX;
    private int frameY;
    private int frameWidth;
    private int frameHeight;
    /**
     * Frame counter for the bobbing indicator, kept between 0 and 10 by paintFrame.
     */
    private int startTick;
    private int bubbleY;
    private int bubbleHeight;
    private int bubbleWidth;
    /**
     * Passed to drawCenteredTextLimited for the current segment; reset to 0 per segment and raised
     * each frame by updateSpeech.
     */
    private int scrollOffset;
	/** Callback to receive dialog results */
	private InputListener callback;
	/** Current dialog state */
	private int state;
	/** Currently selected menu item index */
	private int cursor;
	/** Menu item texts */
	private String[] items = new String[5];
	/** Number of text lines per menu item */
	private int[] itemLines = new int[5];
	/** Index of last menu item */
	private int lastIndex;
	/** Number of active menu items */
	private int itemCount;
	
	// ===== Menu layout =====
	/** Menu panel X offset */
	private int menuX;
	/** Menu panel Y offset */
	private int menuY;
	/** Menu panel width */
	private int menuWidth;
	/** Menu panel height */
	private int menuHeight;
	/** Menu text X offset */
	private int menuTextX;
	/** Menu text Y offset */
	private int menuTextY;
	/** Menu item height in pixels */
	private int menuItemHeight;
	/** Characters per line for menu text wrapping */
	private int menuCharsPerLine;
	
	// ===== Message layout =====
	/** Message text content */
	private String message;
	
	/**
	 * Animation id for the speaker portrait; -1 draws no portrait.
	 */
	private int iconId;
	/**
	 * Flags passed to the portrait's drawParts; style 2 adds the top bit.
	 */
	private int iconFlags;
	
	/** Game canvas, used to obtain the font */
	private GameCanvas canvas;
	/** Text rendering font */
	private BitmapFont font;
	
	/** Singleton instance */
	private static DialogPanel instance;
	
	/**
	 * Paint the current dialog based on state.
	 *
	 * @param g Graphics context
	 */
	public final void paint(Graphics g) {
		// Each mode draws first and then reads input, so a press that ends the dialog takes effect
		// after this frame is drawn; caption mode shares updateMessage.
		switch (state) {
			case 0:
				paintSpeech(g);
				updateSpeech();
				break;
			case 1:
				paintList(g);
				updateList();
				break;
			case 2:
				paintMessage(g);
				updateMessage();
				break;
			case 3:
				paintMenu(g);
				updateMenu();
				break;
			case 4:
				paintCaption(g);
				updateMessage();
				break;
				
			case 5:
				paintSelectableMenu(g);
				updateMenu();
				break;
		}
	}
	
	private final void finish(){
		// The listener is copied first because reset clears callback; cursor survives reset, so
		// the listener receives the menu selection, or whatever cursor last held in other modes.
		InputListener listener = this.callback;
		reset();  
		listener.onDialogResult(this.cursor);  
	  }
 	private final void reset(){ 
 		// Drops text references so strings are not held between dialogs; the loop bounds match the
 		// capacities of segments, wrappedLines and items.
 		this.callback = null;
		this.message = null;   
		for (int i = 0; i < 20; i++) this.segments[i] = null; 
		for (int j = 0; j < 30; j++) this.wrappedLines[j] = null;
		for (int k = 0; k < 5; k++) this.items[k] = null;
	  }

	private final void resetClip(Graphics g){
		// Restores black and a full-screen clip before list drawing.
		g.setColor(0);
		g.setClip(0, 0, 240, 320);
	}
	
	/**
	 * Clear the canvas's pending key action.
	 */
	private final void refreshGame() {
		// Called at the end of every show method so that a key action still pending when a dialog
		// opens is not taken as input to it.
		GameCanvas.getInstance().clearKeyAction();
	}
	
	public final void showMenu(String[] items){
		// Anchors the menu at the bottom of the screen (alignment 2).
		initMenu(items, 2);
	}
	private final void initMenu(String[] paramArrayOfString, int paramInt) {
	    // Callers may pass at most 5 items, the capacity of items. With cjkCharWidth 12, a line
	    // holds (240 - 24) / 12 = 18 characters and menuTextX is (240 - 216) / 2 = 12, centering
	    // the text block.
	    this.state = 3;
	    this.cursor = 0;
	    this.itemCount = paramArrayOfString.length;
	    this.lastIndex = (this.itemCount - 1);
	    System.arraycopy(paramArrayOfString, 0, this.items, 0, paramArrayOfString.length);
	    this.menuCharsPerLine = ((240 - (12 << 1)) / GameUiUtil.cjkCharWidth);
	    this.menuTextX = ((240 - this.menuCharsPerLine * 
	      GameUiUtil.cjkCharWidth) >> 1);
	    this.menuItemHeight = GameUiUtil.lineHeight;
	    for (int m = 0; m < this.itemCount; m++)
	    {
	      // Line count is the ceiling of length over menuCharsPerLine: a 20-character item at 18
	      // per line takes 2 lines.
	      this.itemLines[m] = (this.items[m].length() / this.menuCharsPerLine);
	      if (this.items[m].length() % this.menuCharsPerLine != 0) {
	        this.itemLines[m] += 1;
	      }
	    }
	    int n = 0;
	    for (int m = 0; m < this.itemCount; m++) {
	      n += this.itemLines[m];
	    }
	    int m = n * this.menuItemHeight;
	    
	    this.menuX = 0;
	    this.menuWidth = 240;
	    // Total text height plus colorSchemeCount() pixels of padding above and below; menuTextY
	    // starts that far below menuY.
	    this.menuHeight = (m + (GameUiUtil.colorSchemeCount() << 1));
	    this.menuY = alignOffset(paramInt, this.menuHeight);
	    this.menuTextY = (this.menuY + GameUiUtil.colorSchemeCount());
	    refreshGame();
	  }
	  
	  private final int alignOffset(int paramInt1, int paramInt2)
	  {
	    // Maps an alignment code to a top y on the 320-pixel screen: 0 top, 1 centered, 2 bottom,
	    // anything else top. Shift binds looser than subtraction, so case 1 is (320 - height) / 2;
	    // a 100-pixel panel gives 110, and case 2 gives 220.
	    switch (paramInt1)
	    {
	    case 0: 
	      return 0;
	    case 1: 
	      return 320 - paramInt2 >> 1;
	    case 2: 
	      return 320 - paramInt2;
	    }
	    return 0;
	  }
	  
	  private final void paintMenu(Graphics g){
			GameUiUtil.fillPanelBackground(g, this.menuX, this.menuY, this.menuWidth, this.menuHeight, 0xFEFEC6);
			GameUiUtil.drawPanelBorder(g, this.menuX, this.menuY, this.menuWidth, this.menuHeight);
			// Items are stacked from menuTextY, each advancing by its own line count times
			// menuItemHeight.
			int i = this.menuTextY;

			for(int index  = 0; index < this.itemCount; index++){  
				GameUiUtil.drawCenteredTextClipped(g, this.menuTextX, i,
	                    GameUiUtil.cjkCharWidth, this.menuItemHeight, this.items[index],
	                    0, this.menuCharsPerLine, this.itemLines[index], 0);
	        	i += this.itemLines[index] * this.menuItemHeight;
	        }
			// The icon's y sums the line counts of items 0 through cursor and adds half an item
			// height; cursor 0 with a one-line first item puts it 1.5 item heights below
			// menuTextY.
			int ii = 0;
			for (int index = 0; index < this.cursor + 1; index++) {
			  ii += this.itemLines[index];
			}
			GameUiUtil.drawBlinkingIcon(g, this.menuTextX,
		               this.menuTextY + ii * this.menuItemHeight + (this.menuItemHeight >> 1));
	   }
	
	private final void updateMenu(){
		int i = GameCanvas.getInstance().getKeyAction();
	    refreshGame();
	    // Action 1 lowers cursor, stopping at 0; action 7 raises it up to lastIndex - 1; action 4
	    // ends the menu and reports cursor. Other actions are only cleared.
	    switch (i)
	    {
	    case 1: 
	      this.cursor = Math.max(0, --this.cursor);
	      break;
	    case 7: 
	      this.cursor = Math.min(this.lastIndex - 1, ++this.cursor);
	      break;
	    case 4: 
	      finish();
	    }
 	}
	
	/**
	 * Display a centered message dialog.
	 *
	 * @param msg Message string to display
	 */
	public final void showMessage(String msg) {
		this.state = 2;
		// msgCharsPerLine must be set before layoutMessage divides by it.
		initMessageMetrics();
    	layoutMessage(msg);
    	refreshGame();
	}
	
	/**
	 * Paint message dialog with border frame.
	 *
	 * @param g Graphics context
	 */
	private final void paintMessage(Graphics g) {
		// The fill is inset 1 pixel on every side so the frame drawn next covers the edge.
		GameUiUtil.fillPanelBackground(g, this.boxX + 1, this.boxY + 1,
	               this.boxWidth - 2, this.boxHeight - 2, 0xFEFEC6);
	    
		GameUiUtil.drawFrameWithHighlight(g, this.boxX, this.boxY, this.boxWidth, this.boxHeight, 0xffffffff);
	    GameUiUtil.drawCenteredTextClipped(g, this.msgTextX, this.msgTextY,
	        GameUiUtil.cjkCharWidth, GameUiUtil.lineHeight, this.message, 0, this.msgCharsPerLine, this.msgLineCount, 0);
	  }
	
	/**
	 * Update message state and handle input.
	 */
	private final void updateMessage() {
		int i = GameCanvas.getInstance().getKeyAction();
	    refreshGame();
	    switch (i)
	    {
	    case 4:
	    	finish();
	      break;
	    }
	}
	
	/**
	 * Calculate message text layout and box dimensions.
	 *
	 * @param msg Message string
	 */
	private final void layoutMessage(String msg) {
		this.message = msg;
		int i = msg.length();
		// Worked case with msgCharsPerLine 8: a 20-character message needs 3 lines, so boxHeight
		// is 3 line heights plus 8.
		this.msgLineCount = (i / this.msgCharsPerLine);
	    if (i % this.msgCharsPerLine != 0) {
	    	this.msgLineCount += 1;
	    }
	    int k = GameUiUtil.cjkCharWidth / 2;
	    int m = this.msgLineCount * GameUiUtil.lineHeight + 4;
	    this.boxHeight = (m + 4);
	    
	    // Dividing the free space by 3 places the box above the vertical center.
	    this.boxY = ((320 - this.boxHeight) / 3);
	    this.msgTextY = (this.boxY + 4);
	    // Full boxes are 9 characters wide for 8 per line, leaving half a character (k) of margin
	    // on each side; a 5-character message shrinks the box to 6 characters.
	    this.boxWidth = (9 * GameUiUtil.cjkCharWidth);
	    if (i < this.msgCharsPerLine) {
	    	this.boxWidth = ((i + 1) * GameUiUtil.cjkCharWidth);
	    }
	    this.boxX = ((240 - this.boxWidth) / 2);
	    this.msgTextX = (this.boxX + k);
	}
	
	/**
	 * Initialize message panel layout metrics.
	 */
	private final void initMessageMetrics() {
		// Fixed at 8 characters per line for message boxes; showCaption also reads it.
		this.msgCharsPerLine = 8;
		int halfCharWidth = (GameUiUtil.cjkCharWidth / 2);
	}
	
	public final void showList(String[] items, int count, boolean colored){
		// layoutList must run before wrapLines, which uses wrapChars and linesPerPage, and colored
		// must be set before wrapLines too because it changes the page count. items needs at least
		// count entries.
		this.state = 1;
		this.pageIndex = 0;
	    layoutList();
	    this.colored = colored;
	    wrapLines(items, count);
	    refreshGame();
	}
	
	public final void showColoredList(String[] items, int[] colors, int count, boolean colored) {
		// Same as showList but with per-item colors; when colored is true, colors needs an entry
		// for every item index up to count - 1.
		this.state = 1;
		this.colors=new int[colors.length];
		// The caller's array itself is kept. paintListItems indexes it by the item each wrapped
		// line comes from, and an entry of -1 means black.
		this.colors = colors;
		this.pageIndex = 0;
	    layoutList();
	 
	    this.colored = colored;
	    wrapLines(items, count);
	    refreshGame();
	}
	
	
	/**
	 * Paint the list panel and its items.
	 *
	 * @param g Graphics context
	 */
	private final void paintList(Graphics g){
		// Panel frame first, then the current page's lines on top.
		GameUiUtil.drawPanelFrame(g, this.panelB, this.panelC,
  			  					this.panelD, this.panelE, 0xFEFEC6);
		paintListItems(g);
	}
	
	/**
	 * Paint list items from current page.
	 *
	 * @param g Graphics context
	 */
	private final void paintListItems(Graphics g){
		 resetClip(g);
		 String[] arrayOfString = this.wrappedLines;
		    // Text starts a tenth of the panel width in from its left edge, matching listTextX.
		    int startX = this.panelB + this.panelD / 10;
		    int y = this.firstLineY;
		    int lineSpacing = this.lineSpacing;
		    int maxLines = this.linesPerPage;
		    // When colored, page 0 holds fewer lines because the sprite at its top takes space.
		    // With panelE 176, sprite height 30 and lineSpacing 15, page 0 holds (176 - 30 - 12) /
		    // 15 = 8 lines instead of linesPerPage 10.
		    if ((this.pageIndex == 0) && (this.colored))
		    {
		      maxLines = (this.panelE - GameUiUtil.cornerSprite.getFrameHeight(9) - 12) / this.lineSpacing;
		    }
		    int startLine = this.pageIndex * maxLines;
		    if ((this.pageIndex > 0) && (this.colored))
		    {
		      startLine -= this.linesPerPage - (this.panelE - GameUiUtil.cornerSprite.getFrameHeight(9) - 12) / this.lineSpacing;
		    }
		    int totalLines = this.wrappedTotal;
		    
		    // The last page stops at wrappedTotal.
		    int endLine = Math.min(startLine + maxLines, totalLines);
		    
		    if ((this.pageIndex == 0) && (this.colored))
		    {
		      // The sprite is centered on x 120; after drawing it the text y has moved down by the
		      // sprite height plus 7.
		      int iconX = 120 - GameUiUtil.cornerSprite.getFrameWidth(9) / 2;
		      y -= 5;
		      GameUiUtil.cornerSprite.draw(g, iconX, y, 9);
		      y += GameUiUtil.cornerSprite.getFrameHeight(9) + 7 + 5;
		    }
		    
		    g.setClip(0, 0, 240, 320);
		    for (int i = startLine; i != endLine; i++)
		    {
		      // An item's first line draws its first 3 characters black, the rest 36 pixels to the
		      // right in the item's color; a line the item wraps onto is all in that color.
		      font.setColor(-1 & 0xFF000000);
		      int head = (i > 0 && this.lineItems[i] == this.lineItems[i - 1]) ? 0 : Math.min(3, arrayOfString[i].length());
		      font.draw(g, arrayOfString[i].substring(0, head), startX, y, 0x10 | 0x4);
		      if(colored){
		    	  // Item colors get the same full alpha byte as the black used for the first part;
		    	  // without colored, the whole line stays black.
		    	  if(colors[this.lineItems[i]]==-1)
		    		  font.setColor(-1 & 0xFF000000);
		    	  else
		    		  font.setColor(255 << 24|colors[this.lineItems[i]]);
		      }
		      font.draw(g, arrayOfString[i]
		          .substring(head, arrayOfString[i].length()), startX + 12 * head, y, 0x10 | 0x4);
		      y += lineSpacing;
		    }
	}
	
	/**
	 * Update list state and handle page navigation.
	 */
	private final void updateList(){
		// Only action 4 counts, advancing one page per press; the press on the last page finishes
		// the list.
		int eventCode = GameCanvas.getInstance().getKeyAction();
	    refreshGame();
	    if (eventCode != 4) {
	    	return;
	    }
	    this.pageIndex += 1;
	    if (this.pageIndex == this.pageCount) {
	    	finish();
	    }
	}
	
	/**
	 * Calculate list panel layout and pagination metrics.
	 */
	private final void layoutList(){
		// Worked case with lineHeight 16 and cjkCharWidth 12: the panel is 160 by 176 at (40, 72),
		// linesPerPage is (176 - 12) / 15 = 10, firstLineY is 72 + (176 - 150) / 2 = 85, and
		// wrapChars is (160 - 32) / 12 = 10.
		int k = 192;
	    this.panelD = 160;
	    this.panelE = (k - GameUiUtil.lineHeight);
	    
	    this.panelB = (240 - this.panelD);
	    this.panelC = (320 - this.panelE);
	    this.panelB /= 2;
	    this.panelC /= 2;
	    this.listTextX = (this.panelB + this.panelD / 10);
	    int m = 12;
	    this.lineSpacing = 15;
	    this.linesPerPage = ((this.panelE - m) / this.lineSpacing);
	    this.firstLineY = (this.panelC + 
	      (this.panelE - this.linesPerPage * this.lineSpacing >> 1));
	    this.wrapChars = ((this.panelD - this.panelD / 10 * 2) / 
	      GameUiUtil.cjkCharWidth);
	}
	
	/**
	 * Split raw strings into fixed-width lines and compute the page count.
	 *
	 * @param rawItems Raw message text lines
	 * @param rawCount Number of raw lines
	 */
	private final void wrapLines(String[] rawItems, int rawCount) {
		// Counts restart at zero, so earlier list lines are overwritten.
		this.wrappedTotal = 0;
		for (int j = 0; j < rawCount; j++) {
		    wrapLine(rawItems[j], j);
		  }
		int total = this.wrappedTotal;
		// The page-0 shortfall is added as padding so the ceiling division counts the shorter
		// first page: with the figures above, 18 lines become 20 and give 2 pages.
		if (this.colored) {
			total += this.linesPerPage - (this.panelE - GameUiUtil.cornerSprite.getFrameHeight(9) - 12) / this.lineSpacing;
		}
		this.pageCount = (total / this.linesPerPage);
		if (total % this.linesPerPage != 0) {
			this.pageCount += 1;
		}
	}
	
	private final void wrapLine(String paramString, int item)
	{
	  // Cuts full wrapChars pieces while a whole one remains, then one shorter piece for any rest,
	  // recording item for each. Length 25 with wrapChars 10 gives pieces at 0, 10 and 20; length
	  // 20 gives exactly two; an empty string adds none.
	  int i = paramString.length();
	  
	  int k = i - this.wrapChars;
	  int m = 0;
	  for (m = 0; m <= k; m += this.wrapChars) {
		this.lineItems[this.wrappedTotal] = item;
		this.wrappedLines[(this.wrappedTotal++)] = paramString.substring(m, m + this.wrapChars);
	  }
	  if (m < i) {
	    this.lineItems[this.wrappedTotal] = item;
	    this.wrappedLines[(this.wrappedTotal++)] = paramString.substring(m, i);
	  }
	}
	
	/**
	 * Display a horizontally centered single-line caption.
	 *
	 * @param msg Message string to display
	 */
	public final void showCaption(String msg) {
		// The box is 120 pixels wide and 3 line heights tall, centered on screen, and msgTextY
		// puts the text at the vertical middle; paintCaption centers the string itself on x 120.
		this.state = 4;
	    this.boxWidth = 120;
	    this.boxX = ((240 - this.boxWidth) / 2);
	    int i = (this.boxWidth - this.msgCharsPerLine * 
	      GameUiUtil.cjkCharWidth) / 2;
	    this.msgTextX = (this.boxX + i);
	    this.boxHeight = (GameUiUtil.lineHeight * 3);
	    this.msgTextY = (160 - GameUiUtil.lineHeight / 2);
	    this.boxY = (320 - this.boxHeight >> 1);
	    this.message = msg;
	    refreshGame();
	  }
	
	public final void showSpeech(int id, String title, String text, int flags, int param) {
	    // param 1 or 2 selects style 2, and 3 or 4 selects style 4; any other value keeps the
	    // previous style. The text is cut into segments before resetSegments shows the first one.
	    this.state = 0;
	    this.iconId = id;
	    this.speakerName = title.trim();
	    this.iconFlags = flags;
	    switch (param) {
	      case 1: 
	      case 2: 
	        this.style = 2;
	        break;
	      case 3: 
	      case 4: 
	        this.style = 4;
	        break;
	    }
	    Animation.loadAnimation(this.iconId, 2);
	    splitSegments(text);
	    resetSegments();
	    refreshGame();
	  }
	  
	  private final void resetSegments()
	  {
	    // Starting at -1 lets advanceSegment's increment land on segment 0 and clear its scroll
	    // and done flag.
	    this.segmentIndex = -1;
	    advanceSegment();
	  }
	  
	  private final boolean hasNextSegment()
	  {
	    return this.segmentIndex < this.segmentCount - 1;
	  }
	  
	  private final void advanceSegment()
	  {
	    this.segmentIndex += 1;
	    this.scrollOffset = 0;
	    this.segmentDone = false;
	  }
	  
	  private final void splitSegments(String text)
	  {
	    // Chunks are charsPerSegment * charsPerSegLine characters, both set by layoutFrame in the
	    // constructor. The do-while always stores at least one segment, so empty text still gives
	    // an empty segment 0; with 17 by 2, a 40-character text gives segments of 34 and 6.
	    this.segmentCount = 0;
	    int i = text.length();
	    int maxCharsPerSegment = this.charsPerSegment * this.charsPerSegLine;
	    int j = 0;
	    do
	    {
	      int k = Math.min(j + maxCharsPerSegment, i);
	      this.segments[(this.segmentCount++)] = text.substring(j, k);
	      j = k;
	    } while (j < i);
	  }
	  
	  private final void layoutFrame()
	  {
		  
		  try{
		    // With lineHeight 16 the frame is 48 tall and starts at y 277, so its last 5 rows lie
		    // below the 320-pixel screen; charsPerSegLine is (48 - 6) / 16 = 2 and the text block
		    // is centered in the frame. With cjkCharWidth 12, textMargin is 17 and a line holds
		    // (240 - 34) / 12 = 17 characters.
		    this.frameHeight = (GameUiUtil.lineHeight * 3);
		    this.frameWidth = (240 - (0 << 1));
	    this.frameX = 0;
	    
	    this.frameY = (320 - this.frameHeight + 5);
	    
	    this.charsPerSegLine = ((this.frameHeight - 6) / GameUiUtil.lineHeight);
	    this.segmentX = (this.frameY + 
	      (this.frameHeight - this.charsPerSegLine * GameUiUtil.lineHeight >> 1));
	    this.textMargin = (5 + GameUiUtil.cjkCharWidth);
	    this.charsPerSegment = ((240 - this.textMargin * 2) / GameUiUtil.cjkCharWidth);
	    // The name bubble fits 4 characters plus padding and sits 2 pixels above the frame at its
	    // left.
	    this.bubbleWidth = (GameUiUtil.cjkCharWidth * 4 + 12 + 6);
	    this.bubbleHeight = (GameUiUtil.lineHeight + 10);
	    this.bubbleX = (this.frameX + 2);
	    this.bubbleY = (this.frameY - 2 - this.bubbleHeight);
	    
		  }catch(Exception ex){
			  ex.printStackTrace();
		  }
	  }
	  
	 
	  
	  private final void paintSpeech(Graphics g)
	  {
	    // Drawn in this order so the portrait and bubble go over the frame and the text over both.
	    paintFrame(g);
	    paintBubble(g);
	    paintSegmentText(g);
	  }
	  

	  private void paintCaption(Graphics g)
	  {
	    GameUiUtil.drawPanelFrame(g, this.boxX, this.boxY, this.boxWidth, this.boxHeight, 0xFEFEC6);
	    g.setClip(0, 0, 240, 320);
	    g.setColor(0);
	    g.drawString(this.message, 240 / 2, this.msgTextY, 0x10 | 0x1);
	  }
	  
	  /**
		 * Paint selectable menu with highlighted cursor.
		 *
		 * @param g Graphics context
		 */
	    private void paintSelectableMenu(Graphics g) {
	    	// Items are centered on x 120, each advancing by its line count times the item height;
	    	// the highlighted item is red (16711680 is 0xFF0000), with the blinking icon 11 pixels
	    	// left of its text's start, reckoned as length times cjkCharWidth.
	    	GameUiUtil.fillPanelBackground(g, this.menuX, this.menuY, this.menuWidth, this.menuHeight, 0xFEFEC6);
	    	GameUiUtil.drawPanelBorder(g, this.menuX, this.menuY, this.menuWidth, this.menuHeight);
	    	int i = this.menuTextY;
	    	for (int j = 0; j < this.itemCount; j++)
	    	{
	    		g.setColor(0);
	    		if (this.cursor == j - 1)
	    		{
	    			g.setColor(16711680);
	    			GameUiUtil.drawBlinkingIcon(g, 120 - 
	    					this.items[j].length() * GameUiUtil.cjkCharWidth / 2 - 11, i + 
	    					6);
	    		}
	    		g.setClip(0, 0, 240, 320);
	    		g.drawString(this.items[j], 240 / 2, i, 0x10 | 0x1);
	    		i += this.itemLines[j] * this.menuItemHeight;
	    	}
	    	int k = 0;
	    	for (int j = 0; j < this.cursor + 1; j++) {
	    		k += this.itemLines[j];
	    	}
	    }
	  
	  
	  private final void paintFrame(Graphics g)
	  {
	    GameUiUtil.fillPanelBackground(g, this.frameX + 1, this.frameY, this.frameWidth - 3, this.frameHeight, 0xFEFEC6);

	    GameUiUtil.drawPanelBottomCorners(g, this.frameX + 2, this.frameY + 2, this.frameWidth - 4, this.frameHeight - 4);
 
	    GameUiUtil.drawInsetBorder(g, this.frameX, this.frameY, this.frameWidth, this.frameHeight, 0);

	    // the indicator bobs between two positions
	    if (this.startTick++ % 10 > 6) {
	      GameUiUtil.frameSprite.drawAligned(g, 236, 318, 42, 0x20 | 8);
	    } else {
	      GameUiUtil.frameSprite.drawAligned(g, 236, 316, 42, 0x20 | 8);
	    }
	    // Post-increment means ticks 0 to 6 draw at y 316 and 7 to 9 at 318; the reset at 10 keeps
	    // the cycle at 10 frames.
	    if (this.startTick >= 10) {
	      this.startTick = 0;
	    }
	  }
	  
	  private final void paintBubble(Graphics g){
		  // iconId -1 skips the portrait. Style 4 puts the portrait at the left edge and mirrors
		  // the name bubble to the right side; style 2 keeps the bubble at bubbleX on the left and
		  // draws the portrait from the right edge with the top flag bit set. Other styles draw
		  // neither.
		  if(iconId!=-1) {
			  Animation anim = Animation.loadAnimation(iconId, 2);
			  switch(style) {
			  case 4:
				  anim.drawParts(g, -anim.getBoundsX() + 3, frameY, iconFlags, 0, 0);
				  break;
			  case 2:
				  anim.drawParts(g, 240 - anim.getBoundsY() - 3, frameY, iconFlags | 0x80000000, 0, 0);
				  break;
		  	  }
		  }
		  switch (this.style){
		  case 2: 
		    GameUiUtil.fillPanelBackground(g, this.bubbleX + 1, this.bubbleY + 1, this.bubbleWidth - 3, this.bubbleHeight - 3, 0xFFF0A0);
		    GameUiUtil.drawInsetBorder(g, this.bubbleX, this.bubbleY, this.bubbleWidth, this.bubbleHeight, 0x0);
		    g.setClip(0, 0, 240, 320);
		    g.setColor(0);
		    g.drawString(this.speakerName, this.bubbleX + this.bubbleWidth / 2, this.bubbleY + 7, 0x1 | 0x10);
		    break;
		  case 4: 
		    GameUiUtil.fillPanelBackground(g, 240 - (this.bubbleX - 1) * 2 - this.bubbleWidth - 2, this.bubbleY + 1, this.bubbleWidth - 2, this.bubbleHeight - 3, 0xFFF0A0);
		    // The mirrored x is 240 - 2 * bubbleX - bubbleWidth, and the name is centered in that
		    // box.
		    GameUiUtil.drawInsetBorder(g, 240 - this.bubbleX * 2 - this.bubbleWidth, this.bubbleY, this.bubbleWidth, this.bubbleHeight, 0x0);
		    g.setClip(0, 0, 240, 320);
		    g.setColor(0);
		    g.drawString(this.speakerName, 240 - this.bubbleX * 2 - this.bubbleWidth / 2, this.bubbleY + 7, 0x1 | 0x10);
		  }
	  }
		
	  private final void paintSegmentText(Graphics g)
	  {
	    // The draw result becomes segmentDone each frame, which updateSpeech checks before moving
	    // on; styles 2 and 4 place text at the frame's computed text y.
	    int i = this.textMargin;
	    switch (this.style)
	    {
	    case 1: 
	      this.segmentDone = GameUiUtil.drawCenteredTextLimited(g, i, 80 - (320 - this.segmentX), GameUiUtil.cjkCharWidth, GameUiUtil.lineHeight, this.segments[this.segmentIndex], this.scrollOffset, this.charsPerSegment, 0);
	      break;
	    case 2: 
	      this.segmentDone = GameUiUtil.drawCenteredTextLimited(g, i, this.segmentX, GameUiUtil.cjkCharWidth, GameUiUtil.lineHeight, this.segments[this.segmentIndex], this.scrollOffset, this.charsPerSegment, 0);
	      break;
	    case 3: 
	      this.segmentDone = GameUiUtil.drawCenteredTextLimited(g, i, 80 - (320 - this.segmentX), GameUiUtil.cjkCharWidth, GameUiUtil.lineHeight, this.segments[this.segmentIndex], this.scrollOffset, this.charsPerSegment, 0);
	      break;
	    case 4: 
	      this.segmentDone = GameUiUtil.drawCenteredTextLimited(g, i, this.segmentX, GameUiUtil.cjkCharWidth, GameUiUtil.lineHeight, this.segments[this.segmentIndex], this.scrollOffset, this.charsPerSegment, 0);
	    
	    }
	  }
	  
	  private final void updateSpeech()
	  {
	    // scrollOffset grows by 1 every frame and by 6 on a frame with action 4; a press while
	    // segmentDone is true shows the next segment, or finishes after the last one.
	    this.scrollOffset += 1;
	    int j = GameCanvas.getInstance().getKeyAction();
	    switch (j)
	    {
	    case 4: 
	      this.scrollOffset += 5;
	      if (this.segmentDone) {
	        if (hasNextSegment()) {
	          advanceSegment();
	        } else {
	          finish();
	        }
	      }
	      break; 
	    }
	  }
	
	/**
	 * Get singleton instance with callback.
	 *
	 * @param callback Callback receiver
	 * @return DialogPanel singleton instance
	 */
	public static final DialogPanel getInstance(InputListener callback) {
		// Created on first use; the constructor reads GameCanvas.getInstance(), so the canvas must
		// exist first. Each call replaces the callback, so the latest caller receives the next
		// result.
		if (instance == null) {
			instance = new DialogPanel();
		}
		instance.setCallback(callback);
		return instance;
	}
	
	/**
	 * Set the callback for dialog results.
	 *
	 * @param callback Callback receiver
	 */
	private final void setCallback(InputListener callback) {
		this.callback = callback;
	}
	
	/**
	 * Private constructor initializes layout metrics and font.
	 */
	private DialogPanel() {
		// Speech layout is fixed once here; initMessageMetrics sets msgCharsPerLine so showCaption
		// works before any showMessage.
		layoutFrame();
		initMessageMetrics();
		canvas = GameCanvas.getInstance();
		font = canvas.getWordLibrary();
	}
	
public final void showMenuAt(String[] items,int x) {
		// Same line counting as initMenu, but the box is 120 pixels wide at x 60, text is centered
		// on x 120, and x is the vertical alignment code for alignOffset (0 top, 1 centered, 2
		// bottom). The same 5-item limit holds.
		this.state = 5;
		this.cursor = 0;
		this.itemCount = items.length;
		this.lastIndex = (this.itemCount - 1);
		System.arraycopy(items, 0, this.items, 0, items.length);
		this.menuCharsPerLine = ((240 - (12 << 1)) / GameUiUtil.cjkCharWidth);
		this.menuTextX = (240/2);
		this.menuItemHeight = GameUiUtil.lineHeight;
		for (int m = 0; m < this.itemCount; m++) {
		  this.itemLines[m] = this.items[m].length() / this.menuCharsPerLine;
		  if (this.items[m].length() % this.menuCharsPerLine != 0) {
		    this.itemLines[m] += 1;
		  }
		}
		int n = 0;
		for (int m = 0; m < this.itemCount; m++) {
		  n += this.itemLines[m];
		}
		int m = n * this.menuItemHeight;

		this.menuWidth = 240/2;
		this.menuX = (240 - this.menuWidth >> 1);
		this.menuHeight = (m + (GameUiUtil.colorSchemeCount() << 1));
		this.menuY = alignOffset(x, this.menuHeight);
		this.menuTextY = (this.menuY + GameUiUtil.colorSchemeCount());
		refreshGame();
	}
}
