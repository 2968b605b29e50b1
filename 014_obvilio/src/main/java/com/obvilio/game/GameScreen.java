/*
 * Drives the game's front-end screens as a state machine keyed on screenState: render dispatches
 * to one draw method per state, and most of those methods both paint the 176x208 screen and read
 * and clear the shared key state held by MainCanvas, so each frame's input changes screenState for
 * the next frame. Startup runs logo animation, then splash, then startup, then the main menu. From
 * the menu, the player can reach a cheat-value editor, a two-level scene picker, paged help text
 * and a two-slot load/save screen. The load/save screen opens a PagedMenu dialog and returns
 * through the onItemChosen and onClose callbacks.
 */
package com.obvilio.game;

import com.obvilio.engine.EngineContext;
import com.obvilio.gLogo.LogoAnimator;
import com.obvilio.gLogo.LogoListener;
import com.obvilio.gameUtil.DialogListener;
import com.obvilio.gameUtil.ItemListener;
import com.obvilio.gameUtil.PagedMenu;
import com.obvilio.gameUtil.TextMenuScreen;
import com.obvilio.other.ItemBagScreen;
import com.obvilio.util.GraphicsUtil;
import com.obvilio.util.ResourceLoader;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Passes itself to LogoAnimator.create, TextMenuScreen.getInstance and PagedMenu.getInstance, so
 * those objects can call back into it through the listener interfaces.
 */
public class GameScreen implements DialogListener, ItemListener, LogoListener {
	/**
	 * Phase of drawLogo: 0 creates the animator on the next frame, 1 paints it until it reports
	 * finished.
	 */
	private int logoStep;
	private LogoAnimator logoAnim;
	/**
	 * Index into GameConfig.menuItems for the single item shown on the main menu; it wraps at both
	 * ends.
	 */
	private int menuIndex;
	/**
	 * Phase of drawSplash: 0 lets one frame pass, 1 loads the splash image and moves on.
	 */
	private int initStep;
	/**
	 * Selects the render branch; returnState is where the pager, help and status screens go back
	 * to when isTouchHeld fires.
	 */
	public int screenState;
	public int returnState;
	private MainCanvas gameContext;
	private static Image[] cachedImages = new Image[5];
	public static Image[] splashImages = new Image[1];
	private static final String[] moreGamesLabels = new String[]{"更多精彩游戏", "尽在游戏频道", "wap.games.example"};
	private static final String[] confirmMoreTexts = new String[]{"是否进入更多游戏"};
	private static final String[] confirmLabels = new String[]{"确认", "退出"};
	Image logoImage;
	/**
	 * Filled by ResourceLoader.loadText; the paging code treats index 0 as the total count and
	 * index 1 as the page step, and passes indices 3 and 4 to drawWrappedLines.
	 */
	private static int[] pageMetrics = new int[5];
	private int pageOffset;
	private String pageText;
	public int statusFlag;	
	private int menuX;
	private int menuStartY;
	private int itemX;
	private int itemStartY;
	/**
	 * animFrame counts frames of the credit scroll, and animLength is the frame count after which
	 * it ends, both set by initLogoLayout.
	 */
	private int animFrame;
	private int animLength;
	private static String[] optionNames = new String[]{
			"怪物触发战斗",
			"场景切换",
			"场景中的主角控制",
			"战斗中主角控制",
			"剧情之修改",
			"主角等级",
			"主角经验",
			"人民币"
	};
	/**
	 * Holds one value per entry of optionNames, edited digit by digit in drawCheatMenu; it is not
	 * allocated in this class.
	 */
	public static int[] optionValues;
	public static boolean cheatsEnabled;
	public static boolean cheatsApplied;
	private int optionIndex;
	/**
	 * 1 means the next digit replaces the current value, 0 means it is appended as a new lowest
	 * digit.
	 */
	private int editMode;
	private int optionLabelX;
	private int optionStartY;
	/**
	 * Phase of drawCredits: 0 while the list slides in, 1 once the message box is shown and input
	 * is handled.
	 */
	public int listScroll;
	public int listCursor;
	/**
	 * Vertical pixel offset subtracted from every list row; loadCategory sets it to 100 and
	 * drawCredits lowers it to 0.
	 */
	public int listSlide;
	public int categoryIndex;
	public int itemIndex;
	/**
	 * 0 shows the category's names and 1 shows the items under the chosen name, with listData
	 * holding a scene triple per item.
	 */
	public int listLevel;
	public String listTitle;
	public String[] listItems;
	public int[][] listData;
	public TextMenuScreen messageBox;
	private int slotLabelX;
	private int slotLabelY;
	private int slotBaseX;
	private int rowTop;
	private int slotTextX;
	private int slotPreviewY;
	private int slotGap;
	private int slotHeight;
	/**
	 * Per-slot arrays for the two save slots: slotFilled holds the saved flag rows, slotSprites
	 * and slotActors hold the preview sprites built from them, and slotUsed says whether a save
	 * exists.
	 */
	private boolean[][] slotFilled;
	private boolean[] slotUsed;
	private TileSprite[][] slotSprites;
	private EngineContext[][] slotActors;
	GameData engine;
	/**
	 * 0 while the player picks a slot, 1 while the PagedMenu confirmation dialog is open.
	 */
	private int subState;
	/**
	 * 0 makes the slot screen load a game, 1 makes it save; set by showConfirmA and showConfirmB.
	 */
	private int saveMode = 0;
	PagedMenu dialog;
	private String[] dialogLines;
	/**
	 * Highlighted save slot, always 0 or 1 because handleInput wraps it between them.
	 */
	private int dialogChoice = 0;
	/**
	 * Per-slot numbers copied from GraphicsUtil.count and GraphicsUtil.index after a restore,
	 * passed to drawNumberScore for the slot's label.
	 */
	private int[] slotX = new int[2];
	private int[] slotHeights = new int[2];

	

	/**
	 * GameConfig.loadParameters runs before showLogo, which hands GameConfig.menuData to
	 * GraphicsUtil.initMenu. initLayout then builds the slot arrays that loadSlots fills later.
	 */
	public GameScreen(MainCanvas context) {
		this.gameContext = context;
		GameConfig.loadParameters();
		showLogo();
		initLayout();
	}

	/**
	 * States 4 and 6 share the loading frame, and states 17 and 26 share the exit prompt; unknown
	 * states draw nothing, which leaves the previous frame on screen.
	 */
	public final void render(Graphics graphics) {
		switch(screenState) {
			case 0:
				drawSplash(graphics);
				break;
			case 1:
				updateStartup(graphics);
				break;
			case 2:
				drawMainMenu(graphics);
				break;
			case 4:
			case 6:
				drawFrame(graphics);
				break;
			
			case 5:
				drawHelpDialog(graphics);
				break;
			case 7:
				updateMenu(graphics);
				break;
			case 8:
				drawLogoScroll(graphics);
				break;
			case 9:
				drawConfirm(graphics);
				break;
			case 10:
				drawPager(graphics);
				break;
			case 11:
				drawHelpPage(graphics);
				break;
			case 14:
				drawSettings(graphics);
				break;
			case 16:
				drawWait(graphics);
				break;
			case 17:
			case 26:
				drawOptionsMenu(graphics);
				break;
			case 18:
				updateNothing(graphics);
				break;
			case 20:
				drawCheatMenu(graphics);
				break;
			case 21:
				drawCredits(graphics);
				break;
			
			case 24:
				drawStatus(graphics);
				break;
			case 25:
				drawLoadScreen(graphics);
				// The load/save screen is the one state whose input is handled outside its draw
				// method, right after painting.
				this.handleInput();
				break;
			case 27:
				this.drawLogo(graphics);
				break;
			case 28:
				this.drawAbout(graphics);
				break;
			case 29:
				drawExitConfirm(graphics);
				break;
			default:
				break;
		}

	}
	
	
	/**
	 * Shows the on or off label for the menu toggle held by GraphicsUtil.menu and lets keys 3 and
	 * 5 flip GraphicsUtil's enabled flag.
	 */
	private void drawStatus(Graphics graphics) {
		GraphicsUtil.drawLightFrame(graphics, 0, 0, 176, 208);
		graphics.setColor(0);
		if(GraphicsUtil.menu.isOn()) {
			graphics.drawString(GameConfig.menuItems[3] + "：" + GameConfig.onLabel, 88,
					(208 - GraphicsUtil.lineHeight) / 2, 1 | 16);
		} else {
			graphics.drawString(GameConfig.menuItems[3] + "：" + GameConfig.offLabel, 88,
					(208 - GraphicsUtil.lineHeight) / 2, 1 | 16);
		}

		MainCanvas screen = MainCanvas.getInstance();
		// Leaving returns before the soft keys are drawn, so the exiting frame shows only the
		// frame and label.
		if(screen.isTouchHeld()) {
			this.screenState = this.returnState;
			this.gameContext.state = this.gameContext.lastState;
			screen.clearKeyState();
			return;
		} else {
			int key = screen.getKeyState();
			screen.clearKeyState();
			switch(key) {
				// Both keys flip the same flag; a timer of 80 is started only when the flip turns
				// it on, and GraphicsUtil.setState(0, -1) runs in both cases.
				case 3:
				case 5:
					GraphicsUtil.toggleEnabled();
					if(GraphicsUtil.isEnabled()) {
						GraphicsUtil.setTimer(80);
					}

					GraphicsUtil.setState(0, -1);
				default:
			}
		}

		GraphicsUtil.drawSoftKeys(graphics, 61);
		GraphicsUtil.drawBracketMarks(graphics, 88, 3 * GraphicsUtil.cjkCharWidth, 104);
	}

	private void gotoMainMenu() {
		this.screenState = 2;
	}

	/**
	 * Sends command 21 to the canvas before loadCategory resets the scene picker for the chosen
	 * category.
	 */
	public final void enterLevel(int category) {
		this.gameContext.handleCommand(21);
		this.loadCategory(category);
	}

	/**
	 * The key is read before clearKeyState so the up and down handling at the end still sees this
	 * frame's key; the isDirectionKey check acts on menuIndex as it was before that move.
	 */
	private void drawMainMenu(Graphics graphics) {
		int key = this.gameContext.getKeyState();
		int count = GameConfig.menuItems.length;
		this.clearScreen(graphics);
		// Centers the splash image vertically, for example a 120-pixel image lands at y = (208 -
		// 120) / 2 = 44.
		graphics.drawImage(splashImages[0], 88, (208 - splashImages[0].getHeight()) / 2, 1 | 16);

		// Menu item 2, the exit prompt entry, is drawn in red while every other item is white.
		if(this.menuIndex == 2) {
			GraphicsUtil.drawOutlinedText(graphics, GameConfig.menuItems[this.menuIndex], 88,
					208 - GraphicsUtil.lineHeight * 2, 0x10 | 1, 0xff0000, 0x000000);
		} else {
			GraphicsUtil.drawOutlinedText(graphics, GameConfig.menuItems[this.menuIndex], 88,
					208 - GraphicsUtil.lineHeight * 2, 0x10 | 1, 0xffffff, 0x000000);
		}

		GraphicsUtil.drawScrollArrows(graphics, 88, 208 - GraphicsUtil.lineHeight * 2, 2, true, true);

		if(MainCanvas.getInstance().isDirectionKey()) {
			this.handleMenuChoice(this.menuIndex);
		}

		this.gameContext.clearKeyState();

		// Key 1 moves back and key 7 forward; with 7 items, going back from 0 gives 6 and going
		// forward from 6 gives 0.
		switch(key) {
			case 1:
				--this.menuIndex;
				if(this.menuIndex < 0) {
					this.menuIndex = count - 1;
				}
				break;
			case 7:
				++this.menuIndex;
				if(this.menuIndex >= count) {
					this.menuIndex = 0;
				}
		}

	}

	/**
	 * Order matters: GraphicsUtil is reset before openGame switches to the loading state, and the
	 * canvas session is cleared before a new one is started.
	 */
	private final void resetGame() {
		GraphicsUtil.resetGame();
		this.openGame();
		this.gameContext.clearSession();
		this.gameContext.initSession();
	}

	/**
	 * 0 starts a new game and asks first when any save exists, 1 opens the load screen, 2 the exit
	 * prompt, 3 to 5 hand off to canvas commands and set returnState to 2 for the way back, and 6
	 * opens the other exit prompt.
	 */
	private final void handleMenuChoice(int choice) {
		switch(choice) {
			case 0:
				
				// With a save present, state 5 asks whether to load it instead; otherwise a new
				// game starts at once.
				if(GraphicsUtil.hasAnySave()) {
					this.screenState = 5;
				} else {
					resetGame();
				}
				break;
			case 1:
				this.setState(25);
				this.showConfirmA();
				break;
			case 2:
				this.screenState = 29;
				break;
			case 3:
				this.gameContext.handleCommand(24);
				this.returnState = 2;
				break;
			case 4:
				this.gameContext.handleCommand(10);
				this.returnState = 2;
				this.loadStrings();
				break;
			case 5:
				this.gameContext.handleCommand(11);
				this.returnState = 2;
				break;
			case 6:
				this.screenState = 17;
		}

	}

	
	/**
	 * Also hands the menu data to GraphicsUtil here, so the menu exists before the logo sequence
	 * ends.
	 */
	public final void showLogo() {
		this.screenState = 27;
		this.logoStep = 0;
		GraphicsUtil.initMenu(GameConfig.menuData);
	}

	/**
	 * The animator is built one frame after entry and painted over a black fill each later frame
	 * until it finishes.
	 */
	public final void drawLogo(Graphics graphics) {
		switch(this.logoStep) {
			case 0:
				this.logoAnim = LogoAnimator.create(3, this, GraphicsUtil.getTypeId(), 176, 208,
						MainCanvas.getInstance().midlet);
				++this.logoStep;
				break;
			case 1:
				GraphicsUtil.fillClipped(graphics, 0, 0, 176, 208, 0);
				this.logoAnim.paint(graphics);
				if(this.logoAnim.isFinished()) {
					this.endLogo();
					// Cleared after endLogo so the animator can be collected; a later showLogo
					// rebuilds it because logoStep restarts at 0.
					this.logoAnim = null;
				}
				break;
			default:
		}
	}

	public final void endLogo() {
		this.initStep = 0;
		this.screenState = 0;
	}

	/**
	 * Passes through only the two soft-key codes 65536 and 131072 and maps every other key state
	 * to 0.
	 */
	public int getSoftKey() {
		switch(this.gameContext.getKeyState()) {
			case 65536:
				return 65536;
			case 131072:
				return 131072;
			default:
				return 0;
		}
	}

	public void openMoreGames() {
		this.launchUrl("http://go.i139.cn/gcomm1/portal/spchannel.do?url=http://gamepie.i139.cn/wap/s.do?j=3channel",
				false);
	}

	public void launchUrl(String url, boolean exitAfter) {
		// platformRequest returns true when the MIDlet must exit before the request can be served;
		// destroyApp runs only when exitAfter is set, and any exception is caught and dropped.
		try {
			boolean mustExit = ((MIDlet) MainCanvas.getInstance().midlet).platformRequest(url);
			if(mustExit || exitAfter) {
				if(exitAfter) {
					gameContext.midlet.destroyApp(false);
				}

			}
		} catch(Exception e) {
		}

	}

	/**
	 * Paints a one-line prompt inside a double border and two soft-key labels whose sides swap
	 * with getKeyDirection; isDirectionKey opens the external link and isTouchHeld returns to the
	 * main menu.
	 */
	public void drawExitConfirm(Graphics graphics) {
		this.clearScreen(graphics);
		graphics.setColor(0xFAE535);
		graphics.drawRect(4, 4, 168, 200);
		graphics.setColor(0xD8F9CA);
		graphics.drawRect(5, 5, 166, 198);
		int line = 0;
		for(; line < confirmMoreTexts.length; ++line) {
			// With one line, line - 1 is -1, so the text sits one line height above the center row
			// 104.
			GraphicsUtil.drawOutlinedText(graphics, confirmMoreTexts[line], 88,
					104 + (line - 1) * GraphicsUtil.lineHeight, 0x10 | 1, 0xB54121, 0xFFFFFF);
		}
		int baseline = 200;
		int textColor = 0;
		int outlineColor = 0xFFE931;
		int direction = this.gameContext.getKeyDirection();
		String rightLabel;
		String leftLabel;
		// Direction 0 puts the OK label on the left and Back on the right; any other value mirrors
		// them.
		if(direction == 0) {
			leftLabel = GameConfig.okLabel;
			rightLabel = GameConfig.backLabel;
		} else {
			leftLabel = GameConfig.backLabel;
			rightLabel = GameConfig.okLabel;
		}

		GraphicsUtil.drawOutlinedText(graphics, leftLabel, 10, baseline, 4 | 32, textColor, outlineColor);
		GraphicsUtil.drawOutlinedText(graphics, rightLabel, 166, baseline, 8 | 32, textColor, outlineColor);
		boolean handled = false;
		if(this.gameContext.isDirectionKey()) {
			this.openMoreGames();
			handled = true;
		} else if(this.gameContext.isTouchHeld()) {
			this.setState(2);
			handled = true;
		}

		// Keys are cleared only when one of the two branches acted, so other keys stay for the
		// next frame.
		if(handled) {
			this.gameContext.clearKeyState();
		}

	}

	/**
	 * Shows the logo and three promotional lines; either choice ends in exitGame, and the
	 * confirming one also requests the link first.
	 */
	public void drawAbout(Graphics graphics) {
		GraphicsUtil.fillClipped(graphics, 0, 0, 176, 208, 0);
		// Loaded once and kept in logoImage for later frames.
		if(this.logoImage == null) {
			this.logoImage = ResourceLoader.loadPackedImage("/res/logoPng.bin", 14);
		}

		// Subtraction binds tighter than the shift, so this is (176 - width) / 2; a 100-pixel-wide
		// image is drawn at x = 38.
		graphics.drawImage(this.logoImage, 176 - this.logoImage.getWidth() >> 1,
				208 - this.logoImage.getHeight() >> 1, 0);
		for(int line = 0; line < moreGamesLabels.length; ++line) {
			GraphicsUtil.drawOutlinedText(graphics, moreGamesLabels[line], 88,
					74 + line * GraphicsUtil.lineHeight, 1 | 16, 0xFFFFFF, 0);
		}
		int baseline = 200;
		int textColor = 0;
		int outlineColor = 0xFFE931;
		int direction = this.gameContext.getKeyDirection();
		String rightLabel;
		String leftLabel;
		if(direction == 0) {
			leftLabel = confirmLabels[0];
			rightLabel = confirmLabels[1];
		} else {
			leftLabel = confirmLabels[1];
			rightLabel = confirmLabels[0];
		}

		GraphicsUtil.drawOutlinedText(graphics, leftLabel, 10, baseline, 4 | 32, textColor, outlineColor);
		GraphicsUtil.drawOutlinedText(graphics, rightLabel, 166, baseline, 8 | 32, textColor, outlineColor);
		boolean handled = false;
		if(this.gameContext.isDirectionKey()) {
			this.launchUrl(
					"http://go.i139.cn/gcomm1/portal/spchannel.do?url=http://gamepie.i139.cn/wap/s.do?j=3channel", false);
			handled = true;
		} else if(this.gameContext.isTouchHeld()) {
			handled = true;
		}

		if(handled) {
			this.gameContext.exitGame();
		}

	}

	/**
	 * The first frame only advances initStep, and the second loads the splash image, draws the
	 * prompt and moves to state 1.
	 */
	public final void drawSplash(Graphics graphics) {
		if(this.initStep == 0) {
			++this.initStep;
		} else if(this.initStep == 1) {
			splashImages[0] = ResourceLoader.loadImage("/res/g0.png");
			GraphicsUtil.fillClipped(graphics, 0, 0, 176, 208, 0);
			graphics.setColor(0xFFFCB0);
			graphics.drawString(GameConfig.promptTexts[6], 88, 175, 32 | 1);
			this.showMainState();
		}

	}

	/**
	 * Releases canvas resources and then opens the main menu with the first item selected.
	 */
	private void onBackFromStartup() {
		this.gameContext.releaseResources();
		this.openMain();
	}

	private final void openMain() {
		this.menuIndex = 0;
		this.gotoMainMenu();
		GraphicsUtil.setState(0, -1);
		
	}
	
	/**
	 * Loads text section 0 for drawPager, and loadHelp loads section 1 for drawHelpPage; both
	 * restart at the first page.
	 */
	public void loadStrings() {
		this.pageText = ResourceLoader.loadText("/res/string.bin", 0, pageMetrics);
		this.pageOffset = 0;
	}

	/**
	 * Draws the current page of pageText under the help tabs, a page counter when there is more
	 * than one page, and handles paging and going back.
	 */
	private final void drawPager(Graphics graphics) {
		GraphicsUtil.drawLightFrame(graphics, 0, 0, 176, 208);
		GraphicsUtil.drawTabs(graphics, 0, GameConfig.helpTitles);
		if(pageMetrics[0] > pageMetrics[1]) {
			// With pageMetrics[0] = 25, pageMetrics[1] = 10 and pageOffset = 10, this shows page 2
			// of 1 + 24 / 10 = 3.
			int page = this.pageOffset / pageMetrics[1] + 1;
			int pageCount = 1 + (pageMetrics[0] - 1) / pageMetrics[1];
			StringBuffer buffer = (new StringBuffer()).append(page).append("/").append(pageCount);
			graphics.setClip(0, 0, 176, 208);
			graphics.setColor(0);
			graphics.drawString(buffer.toString(), 88, 208 - GraphicsUtil.lineHeight, 32 | 1);
		}

		graphics.setClip(0, 0, 176, 208);
		graphics.setColor(0);
		// The boolean returned here stops forward paging once the last page is shown.
		boolean lastPage = GraphicsUtil.drawWrappedLines(graphics, this.pageText, this.pageOffset, pageMetrics[1], 88,
				pageMetrics[3], pageMetrics[4], 1 | 0x10);
		int key = this.gameContext.getKeyState();
		// Key 5 pages forward and key 3 back, and pageOffset never drops below 0 through this
		// branch.
		if(key == 5) {
			if(!lastPage) {
				this.pageOffset += pageMetrics[1];
			}

			this.gameContext.clearKeyState();
		} else if(key == 3) {
			if(this.pageOffset > 0) {
				this.pageOffset -= pageMetrics[1];
			}

			this.gameContext.clearKeyState();
		}

		// Going back restores both this screen's state and the canvas state that were saved before
		// the pager opened.
		if(this.gameContext.isTouchHeld()) {
			this.screenState = this.returnState;
			this.gameContext.state = this.gameContext.lastState;
			this.gameContext.clearKeyState();
		}

		GraphicsUtil.drawSoftKeys(graphics, 61);
	}
	
	public void loadHelp() {
		Object unused = null;
		if(GameCanvas.checkFailed15()) {
			return;
		}

		this.pageText = ResourceLoader.loadText("/res/string.bin", 1, pageMetrics);
		this.pageOffset = 0;
	}

	/**
	 * Same paging logic as drawPager, but under GameConfig.instructionTitles and using the text
	 * loaded by loadHelp.
	 */
	private final void drawHelpPage(Graphics graphics) {
		GraphicsUtil.drawLightFrame(graphics, 0, 0, 176, 208);
		GraphicsUtil.drawTabs(graphics, 0, GameConfig.instructionTitles);
		if(pageMetrics[0] > pageMetrics[1]) {
			int page = this.pageOffset / pageMetrics[1] + 1;
			int pageCount = 1 + (pageMetrics[0] - 1) / pageMetrics[1];
			StringBuffer buffer = (new StringBuffer()).append(page).append("/").append(pageCount);
			graphics.setClip(0, 0, 176, 208);
			graphics.setColor(0);
			graphics.drawString(buffer.toString(), 88, 208 - GraphicsUtil.lineHeight, 32 | 1);
		}

		graphics.setClip(0, 0, 176, 208);
		graphics.setColor(0);
		boolean lastPage = GraphicsUtil.drawWrappedLines(graphics, this.pageText, this.pageOffset, pageMetrics[1], 88,
				pageMetrics[3], pageMetrics[4], 1 | 0x10);
		int key = this.gameContext.getKeyState();
		if(key == 5) {
			if(!lastPage) {
				this.pageOffset += pageMetrics[1];
			}

			this.gameContext.clearKeyState();
		} else if(key == 3) {
			if(this.pageOffset > 0) {
				this.pageOffset -= pageMetrics[1];
			}

			this.gameContext.clearKeyState();
		}

		if(this.gameContext.isTouchHeld()) {
			this.screenState = this.returnState;
			this.gameContext.state = this.gameContext.lastState;
			this.gameContext.clearKeyState();
		}

		GraphicsUtil.drawSoftKeys(graphics, 61);
	}

	private final void resetCounter() {
		this.statusFlag = 0;
	}

	/**
	 * Startup has no frame of its own: the first call releases resources and jumps to the main
	 * menu.
	 */
	private void updateStartup(Graphics graphics) {
		this.onBackFromStartup();
	}

	/**
	 * Clears the screen, lets the canvas advance its loading and then draws the progress overlay
	 * on top.
	 */
	private void drawFrame(Graphics graphics) {
		GraphicsUtil.fillClipped(graphics, 0, 0, 176, 208, 0);
		this.gameContext.updateLoading(graphics);
		this.drawOverlay(graphics);
	}

	private final void drawOverlay(Graphics graphics) {
		Object unused = null;
		if(GameCanvas.checkFailed8()) {
			return;
		}

		this.gameContext.drawProgressScreen(graphics);
	}

	private final void updateNothing(Graphics graphics) {
	}

	/**
	 * Exit prompt shared by states 17 and 26: confirming opens the about screen, and going back
	 * depends on which state opened it.
	 */
	private void drawOptionsMenu(Graphics graphics) {
		clearScreen(graphics);
		graphics.setColor(0xFAE535);
		graphics.drawRect(4, 4, 168, 200);
		graphics.setColor(0xD8F9CA);
		graphics.drawRect(5, 5, 166, 198);
		GraphicsUtil.drawOutlinedText(graphics, GameConfig.exitPrompt, 88, 104, 0x10 | 1, 0xB54121, 0xFFFFFF);
		int baseline = 200;
		int textColor = 0;
		int outlineColor = 0xFFE931;
		int direction = this.gameContext.getKeyDirection();
		String leftLabel;
		String rightLabel;
		if(direction == 0) {
			leftLabel = GameConfig.promptTexts[3];
			rightLabel = GameConfig.promptTexts[4];
		} else {
			leftLabel = GameConfig.promptTexts[4];
			rightLabel = GameConfig.promptTexts[3];
		}

		GraphicsUtil.drawOutlinedText(graphics, leftLabel, 10, baseline, 4 | 32, textColor, outlineColor);
		GraphicsUtil.drawOutlinedText(graphics, rightLabel, 166, baseline, 8 | 32, textColor, outlineColor);
		boolean handled = false;
		if(this.gameContext.isDirectionKey()) {
			this.screenState = 28;
			handled = true;
		} else if(this.gameContext.isTouchHeld()) {
			// From state 26 the canvas is put into state 3; from state 17 the main menu is shown
			// again.
			if(this.screenState == 26) {
				this.gameContext.state = 3;
			} else {
				this.gotoMainMenu();
			}

			handled = true;
		}

		if(handled) {
			// Both exits pause the canvas before keys are cleared.
			this.gameContext.pause();
			this.gameContext.clearKeyState();
		}
	}

	/**
	 * Message screen with only a return label, whose side follows getKeyDirection; isTouchHeld
	 * goes back to the main menu.
	 */
	private final void drawConfirm(Graphics graphics) {
		clearScreen(graphics);
		graphics.setColor(0xB54121);
		graphics.drawRect(4, 4, 168, 200);
		graphics.setColor(0xFFBA73);
		graphics.drawRect(5, 5, 166, 198);
		GraphicsUtil.drawOutlinedText(graphics, GameConfig.promptTexts[7], 88, 88, 0x10 | 1, 0xB54121, 0xFFFFFF);
		int baseline = 200;
		int textColor = 0xB54121;
		int outlineColor = 0xFFFFFF;
		if(this.gameContext.getKeyDirection() == 0) {
			GraphicsUtil.drawOutlinedText(graphics, GameConfig.returnLabel, 166, baseline, 8 | 32, textColor,
					outlineColor);
		} else {
			GraphicsUtil.drawOutlinedText(graphics, GameConfig.returnLabel, 10, baseline, 4 | 32, textColor,
					outlineColor);
		}

		if(this.gameContext.isTouchHeld()) {
			this.setState(2);
		}

	}

	/**
	 * Reveals credit lines and then headings one at a time, three frames apart, at positions set
	 * by initLogoLayout, and returns to the main menu when the count runs out.
	 */
	private void drawLogoScroll(Graphics graphics) {
		Object unused = null;
		if(GameCanvas.checkFailed15()) {
			return;
		}

		graphics.setClip(0, 0, 176, 208);
		graphics.setColor(0x000000);
		int line;
		for(line = 0; line < GameConfig.creditHeadings.length; ++line) {
			// Headings wait for every credit line first: with 4 credit lines, heading 0 appears
			// once animFrame exceeds 12 and heading 1 once it exceeds 15.
			if(this.animFrame > (line + GameConfig.creditLines.length) * 3) {
				GraphicsUtil.drawOutlinedText(graphics, GameConfig.creditHeadings[line], this.menuX,
						this.menuStartY + line * (gameContext.fontHeight + 1), 0x10 | 4, 0xF46B21, 0xFFE957);
			}
		}

		for(line = 0; line < GameConfig.creditLines.length; ++line) {
			if(this.animFrame > line * 3) {
				GraphicsUtil.drawOutlinedText(graphics, GameConfig.creditLines[line], this.itemX,
						this.itemStartY + line * (gameContext.fontHeight + 1), 0x10 | 8, 0xF46B21, 0xFFE957);
			}
		}

		++this.animFrame;
		// The frame count is clamped so it does not keep growing if this state is drawn again
		// before the menu takes over.
		if(this.animFrame > this.animLength + 10) {
			this.animFrame = this.animLength + 10;
			this.gotoMainMenu();
		}

	}

	private void updateMenu(Graphics graphics) {
		this.openGame();
	}

	/**
	 * Asked when a new game is chosen while a save exists: confirming opens the load screen, and
	 * going back starts a new game anyway.
	 */
	private void drawHelpDialog(Graphics graphics) {
		clearScreen(graphics);
		graphics.setColor(0xFAE535);
		graphics.drawRect(4, 4, 168, 200);
		graphics.setColor(0xD8F9CA);
		graphics.drawRect(5, 5, 166, 198);
		GraphicsUtil.drawOutlinedText(graphics, GameConfig.promptTexts[5], 88, 88, 0x10 | 1, 0xB54121, 0xFFFFFF);
		int baseline = 200;
		int textColor = 0;
		int outlineColor = 0xFFE931;
		int direction = this.gameContext.getKeyDirection();
		String leftLabel;
		String rightLabel;
		if(direction == 0) {
			leftLabel = GameConfig.promptTexts[3];
			rightLabel = GameConfig.promptTexts[4];
		} else {
			leftLabel = GameConfig.promptTexts[4];
			rightLabel = GameConfig.promptTexts[3];
		}

		GraphicsUtil.drawOutlinedText(graphics, leftLabel, 10, baseline, 4 | 32, textColor, outlineColor);
		GraphicsUtil.drawOutlinedText(graphics, rightLabel, 166, baseline, 8 | 32, textColor, outlineColor);
		if(this.gameContext.isDirectionKey()) {
			this.setState(25);
			this.showConfirmA();

		} else if(this.gameContext.isTouchHeld()) {
			this.resetGame();
		}

	}

	/**
	 * Both showMenuState and openGame reset statusFlag; showMainState simply forwards to
	 * showMenuState.
	 */
	public void showMenuState() {
		this.screenState = 1;
		this.resetCounter();
	}

	public void openGame() {
		this.screenState = 4;
		this.gameContext.initProgress();
		this.resetCounter();
	}

	public void showMainState() {
		this.showMenuState();
	}

	public void clearScreen(Graphics graphics) {
		GraphicsUtil.fillClipped(graphics, 0, 0, 176, 208, 0);
	}

	/**
	 * Only state 8 needs setup first, recomputing the credit layout and restarting its frame
	 * count; every other state is stored as given.
	 */
	public final void setState(int state) {
		switch(state) {
			case 8:
				this.initLogoLayout();
				this.screenState = state;
				break;
			
			case 21:
				this.screenState = state;
				break;
			default:
				this.screenState = state;
		}

	}

	public static boolean isCheatsEnabled() {
		return cheatsEnabled;
	}

	/**
	 * Lists every option with its value, highlighting the selected row, and uses the left soft key
	 * to step through options, the right one to start the game, and other keys to type digits.
	 */
	private void drawCheatMenu(Graphics graphics) {
		GraphicsUtil.fillClipped(graphics, 0, 0, 176, 208, 0);

		for(int option = 0; option < optionNames.length; ++option) {
			if(this.optionIndex == option) {
				GraphicsUtil.drawOutlinedText(graphics, optionNames[option], this.optionLabelX,
						this.optionStartY + option * GraphicsUtil.lineHeight, 0x10 | 4, 0xB54121, 0xFFFFFF);
				GraphicsUtil.drawOutlinedText(graphics, String.valueOf(optionValues[option]), 176 - this.optionLabelX,
						this.optionStartY + option * GraphicsUtil.lineHeight, 0x10 | 8, 0xB54121, 0xFFFFFF);
			} else {
				GraphicsUtil.drawOutlinedText(graphics, optionNames[option], this.optionLabelX,
						this.optionStartY + option * GraphicsUtil.lineHeight, 0x10 | 4, 0, 0xFFFFFF);
				GraphicsUtil.drawOutlinedText(graphics, String.valueOf(optionValues[option]), 176 - this.optionLabelX,
						this.optionStartY + option * GraphicsUtil.lineHeight, 0x10 | 8, 0, 0xFFFFFF);
			}
		}

		GraphicsUtil.drawOutlinedText(graphics, "下一项", 2, 206, 32 | 4, 0xB54121, 0xFFFFFF);
		GraphicsUtil.drawOutlinedText(graphics, "继续", 174, 206, 32 | 8, 0xB54121, 0xFFFFFF);
		int key = this.gameContext.getKeyState();
		int index;
		switch(key) {
			// Moving to a new option sets editMode to 1 so the first digit typed replaces the old
			// value.
			case 65536:
				++this.optionIndex;
				if(this.optionIndex > optionNames.length - 1) {
					this.optionIndex = 0;
				}

				this.editMode = 1;
				this.gameContext.clearKeyState();
				break;
			case 131072:
				// Cheats are switched off when every value was left at zero
				for(index = 0; index < optionValues.length && optionValues[index] == 0; ++index) {
				}

				if(index >= optionValues.length) {
					cheatsEnabled = false;
					cheatsApplied = true;
				}
				this.resetGame();
				this.gameContext.clearKeyState();
				break;
			default:
				// Keys that do not map to a digit give -1, which editValue ignores.
				index = this.digitFromKey(key);
				this.editValue(index);
				this.gameContext.clearKeyState();
		}

	}

	/**
	 * Each accepted digit flips editMode, so values hold at most two digits: after selecting an
	 * option, typing 3, 7 and 5 gives 3, then 37, then 5.
	 */
	private void editValue(int digit) {
		if(digit >= 0) {
			switch(this.editMode) {
				case 0:
					optionValues[this.optionIndex] = digit + optionValues[this.optionIndex] * 10;
					break;
				case 1:
					optionValues[this.optionIndex] = digit;
			}

			if(this.editMode == 0) {
				this.editMode = 1;
			} else {
				this.editMode = 0;
			}

		}
	}

	/**
	 * Key code 48 gives 0, and key states 0 to 8 give digits 1 to 9; anything else gives -1.
	 */
	private int digitFromKey(int key) {
		switch(key) {
			case 48:
				return 0;
			case 0:
				return 1;
			case 1:
				return 2;
			case 2:
				return 3;
			case 3:
				return 4;
			case 4:
				return 5;
			case 5:
				return 6;
			case 6:
				return 7;
			case 7:
				return 8;
			case 8:
				return 9;
			default:
				return -1;
		}
	}

	/**
	 * Resets the picker to the category's top level with the first item selected, the list pushed
	 * 100 pixels up and drawCredits in its slide-in phase.
	 */
	public void loadCategory(int category) {
		this.categoryIndex = category;
		this.listTitle = GameConfig.categoryTitles[this.categoryIndex];
		this.itemIndex = 0;
		this.listLevel = 0;
		this.listSlide = 100;
		this.refreshList();
		this.listScroll = 0;
		this.gameContext.subState = 0;
		this.listCursor = 0;
	}

	/**
	 * Level 0 lists the category's names, and level 1 lists the items under itemIndex together
	 * with their scene data and title.
	 */
	public void refreshList() {
		switch(this.listLevel) {
			case 0:
				switch(this.categoryIndex) {
					case 0:
						this.listItems = GameConfig.firstCategoryNames;
						break;
					case 1:
						this.listItems = GameConfig.secondCategoryNames;
						break;
					case 2:
						this.listItems = GameConfig.thirdCategoryNames;
				}

				this.listTitle = GameConfig.categoryTitles[this.categoryIndex];
				break;
			case 1:
				switch(this.categoryIndex) {
					case 0:
						this.listItems = GameConfig.firstCategoryItems[this.itemIndex];
						this.listData = GameConfig.firstCategoryTargets[this.itemIndex];
						this.listTitle = GameConfig.firstCategoryNames[this.itemIndex];
						break;
					case 1:
						this.listItems = GameConfig.secondCategoryItems[this.itemIndex];
						this.listData = GameConfig.secondCategoryTargets[this.itemIndex];
						this.listTitle = GameConfig.secondCategoryNames[this.itemIndex];
						break;
					case 2:
						this.listItems = GameConfig.thirdCategoryItems[this.itemIndex];
						this.listData = GameConfig.thirdCategoryTargets[this.itemIndex];
						this.listTitle = GameConfig.thirdCategoryNames[this.itemIndex];
				}
		}

	}

	/**
	 * Always loads the level-1 list for the current itemIndex whatever listLevel holds;
	 * handleListInput calls it just before setting the level to 1.
	 */
	public void reloadList() {
		switch(this.categoryIndex) {
			case 0:
				this.listItems = GameConfig.firstCategoryItems[this.itemIndex];
				this.listData = GameConfig.firstCategoryTargets[this.itemIndex];
				this.listTitle = GameConfig.firstCategoryNames[this.itemIndex];
				break;
			case 1:
				this.listItems = GameConfig.secondCategoryItems[this.itemIndex];
				this.listData = GameConfig.secondCategoryTargets[this.itemIndex];
				this.listTitle = GameConfig.secondCategoryNames[this.itemIndex];
				break;
			case 2:
				this.listItems = GameConfig.thirdCategoryItems[this.itemIndex];
				this.listData = GameConfig.thirdCategoryTargets[this.itemIndex];
				this.listTitle = GameConfig.thirdCategoryNames[this.itemIndex];
		}

	}

	/**
	 * Slides the list in by 5 pixels per frame, so from 100 it takes 20 frames; then it opens the
	 * guide message and switches to drawing the message and taking input.
	 */
	private void drawCredits(Graphics graphics) {
		GraphicsUtil.fillClipped(graphics, 0, 0, 176, 208, 0);
		graphics.setClip(0, 0, 176, 208);
		switch(this.listScroll) {
			case 0:
				if(this.listSlide <= 0) {
					this.listSlide = 0;
					this.showMessage(10, GameConfig.guideTitle + GameConfig.guideText, 4, 0);
					this.listScroll = 1;
				} else {
					this.listSlide -= 5;
				}
				break;
			case 1:
				if(this.messageBox != null) {
					this.messageBox.render(graphics);
				}
				this.handleListInput();
				break;
			default:
		}
		this.drawList(graphics);
	}

	/**
	 * Each item row is lineHeight + 6 pixels tall, and item n sits at y = (lineHeight + 6) * (n +
	 * 1) - listSlide, with the title row at -listSlide above them.
	 */
	private void drawList(Graphics graphics) {
		for(int item = 0; item < this.listItems.length; ++item) {
			// Rows are centered on x = 132 and are six CJK characters wide.
			GraphicsUtil.drawLightFrame(graphics, 132 - 3 * GraphicsUtil.cjkCharWidth,
					(GraphicsUtil.lineHeight + 6) * (item + 1) - this.listSlide,
					6 * GraphicsUtil.cjkCharWidth, GraphicsUtil.lineHeight + 6);
			if(this.itemIndex == item) {
				GraphicsUtil.drawOutlinedText(graphics, this.listItems[item], 132,
						(GraphicsUtil.lineHeight + 6) * (item + 1) - this.listSlide + 3, 1 | 16, 0, 0xFFFFFF);
			} else {
				GraphicsUtil.drawText(graphics, this.listItems[item], 132,
						(GraphicsUtil.lineHeight + 6) * (item + 1) - this.listSlide + 3, 1 | 16, 0);
			}
		}

		GraphicsUtil.drawLightFrame(graphics, 132 - 3 * GraphicsUtil.cjkCharWidth, -this.listSlide,
				6 * GraphicsUtil.cjkCharWidth, GraphicsUtil.lineHeight + 6);
		GraphicsUtil.drawText(graphics, this.listTitle, 132, 3 - this.listSlide, 1 | 16, 0);
	}

	/**
	 * Splits position into tens and units, then splits the text at the first full-width colon into
	 * a title and a body for a TextMenuScreen that stays open.
	 */
	public void showMessage(int position, String text, int x, int y) {
		Object unused = null;
		if(GameCanvas.checkFailed15()) {
			return;
		}

		int row = position / 10;
		int column = position % 10;
		// Title and body are separated by a full-width colon
		int separator = text.indexOf("：");
		try {
			String title = text.substring(0, separator);
			String body = text.substring(separator + 1);
			BalanceTable.getInstance();
			this.messageBox = TextMenuScreen.getInstance(this);
			this.messageBox.showTextPages(title, body);
			this.messageBox.setKeepOpen(true);
		} catch(Exception e) {
			e.printStackTrace();
			return;
		}

	}

	/**
	 * Leaving the slot screen in load mode returns to the main menu, and in save mode resumes the
	 * game.
	 */
	public void handleBack() {
		Object unused = null;
		if(GameCanvas.checkFailed8()) {
			return;
		}

		if(this.saveMode == 0) {
			this.setState(2);
		} else {
			this.gameContext.startGame();
			GraphicsUtil.setState(0, -1);
		}

	}

	/**
	 * Dropping the message box stops drawCredits from painting it on later frames.
	 */
	public void onDialogResult(int id) {
		this.messageBox = null;
	}

	/**
	 * Key 1 and key 7 move through listItems with wraparound, key 4 selects, and the right soft
	 * key goes back from level 1 to level 0.
	 */
	public void handleListInput() {
		int key = this.gameContext.getKeyState();
		this.gameContext.clearKeyState();
		switch(key) {
			case 1:
				--this.itemIndex;
				if(this.itemIndex < 0) {
					this.itemIndex = this.listItems.length - 1;
				}
				break;
			case 4:
				switch(this.listLevel) {
					case 0:
						this.reloadList();
						this.listLevel = 1;
						this.itemIndex = 0;
						break;
					case 1:
						// Items past the end of listData have no scene and act as a way back to
						// level 0.
						if(this.itemIndex >= this.listData.length) {
							this.listLevel = 0;
							this.itemIndex = 0;
							this.refreshList();
							return;
						}

						this.gameContext.startGame();
						// Each listData row holds three values that are passed to enterScene after
						// the game is started.
						MainCanvas.getSceneManager().enterScene(this.listData[this.itemIndex][0],
								this.listData[this.itemIndex][1], this.listData[this.itemIndex][2]);
						this.messageBox = null;
				}
				break;
			case 7:
				++this.itemIndex;
				if(this.itemIndex >= this.listItems.length) {
					this.itemIndex = 0;
				}
				break;
			case 131072:
				if(this.listLevel == 1) {
					this.listLevel = 0;
					this.itemIndex = 0;
					this.refreshList();
				}
		}

	}

	/**
	 * The two offsets of 30 cancel, so menuStartY is (208 - fontHeight * lines) / 2; with
	 * fontHeight 12 and 4 lines that is 80, and itemStartY is 80 - 60 = 20.
	 */
	public void initLogoLayout() {
		this.menuX = 70;
		this.menuStartY = (208 - this.gameContext.fontHeight * GameConfig.creditLines.length) / 2 - 30 + 30;
		this.itemX = 105;
		this.itemStartY = this.menuStartY - 30 - 30;
		this.animFrame = 0;
		// Each credit line and heading adds five frames; drawLogoScroll ends ten frames after this
		// total.
		this.animLength = (GameConfig.creditLines.length + GameConfig.creditHeadings.length) * 5;
	}

	/**
	 * Both set saveMode, reload the slot previews and set the tab title; showConfirmA sets load
	 * mode and showConfirmB save mode.
	 */
	public void showConfirmA() {
		this.saveMode = 0;
		this.loadSlots();
		this.dialogLines = new String[]{GameConfig.slotTitles[0]};
	}

	public void showConfirmB() {
		this.saveMode = 1;
		this.loadSlots();
		this.dialogLines = new String[]{GameConfig.slotTitles[1]};
	}
	
	
	/**
	 * Confirming turns GraphicsUtil's enabled flag on and going back turns it off; either way the
	 * canvas is paused and the main menu shown.
	 */
	private void drawSettings(Graphics graphics) {
		
		clearScreen(graphics);
		graphics.setColor(0xB54121);
		graphics.drawRect(4, 4, 168, 200);
		graphics.setColor(0xFFBA73);
		graphics.drawRect(5, 5, 166, 198);
		GraphicsUtil.drawOutlinedText(graphics, GameConfig.promptTexts[0], 88, 104, 0x10 | 1, 0xB54121, 0xFFFFFF);
		int baseline = 200;
		int textColor = 0xB54121;
		int outlineColor = 0xFFFFFF;
		String leftLabel;
		String rightLabel;
		if(this.gameContext.getKeyDirection() == 0) {
			leftLabel = GameConfig.promptTexts[3];
			rightLabel = GameConfig.promptTexts[4];
		} else {
			leftLabel = GameConfig.promptTexts[4];
			rightLabel = GameConfig.promptTexts[3];
		}

		GraphicsUtil.drawOutlinedText(graphics, leftLabel, 10, baseline, 4 | 32, textColor, outlineColor);
		GraphicsUtil.drawOutlinedText(graphics, rightLabel, 166, baseline, 8 | 32, textColor, outlineColor);
		boolean handled = false;
		if(this.gameContext.isDirectionKey()) {
			GraphicsUtil.setEnabled(true);
			GraphicsUtil.setState(0, -1);
			handled = true;
		} else if(this.gameContext.isTouchHeld()) {
			GraphicsUtil.setEnabled(false);
			handled = true;
		}

		if(handled) {
			this.gameContext.pause();
			this.gameContext.clearKeyState();
			this.gotoMainMenu();
		}

	}

	/**
	 * Shows a blank screen until isTouchHeld, then returns to the main menu.
	 */
	private final void drawWait(Graphics graphics) {
		Object unused = null;
		if(GameCanvas.checkFailed8()) {
			return;
		}

		clearScreen(graphics);
		graphics.setClip(0, 0, 176, 208);
		if(this.gameContext.isTouchHeld()) {
			this.screenState = 2;
			this.gameContext.clearKeyState();
		}

	}

	/**
	 * Draws the frame, the mode title tab, separator lines between slots, the two slots and the
	 * soft keys; input is handled afterwards by handleInput.
	 */
	private void drawLoadScreen(Graphics graphics) {
		GraphicsUtil.drawLightFrame(graphics, 0, 0, 176, 208);
		GraphicsUtil.drawTabs(graphics, 0, this.dialogLines);

		this.drawSeparators(graphics);
		drawSlots(graphics);

		GraphicsUtil.drawSoftKeys(graphics, 21);
	}

	/**
	 * In load mode isDirectionKey goes to handleOk, and in save mode to handleOkAlt. isTouchHeld
	 * closes an open dialog, or leaves the screen when no dialog is open. Keys 1 and 7 move either
	 * the slot choice or the dialog choice, depending on subState.
	 */
	public void handleInput() {
		MainCanvas screen = MainCanvas.getInstance();
		if(screen.isDirectionKey()) {
			switch(this.saveMode) {
				case 0:
					this.handleOk();
					break;
				case 1:
					this.handleOkAlt();
				default:
			}

			screen.clearKeyState();
		} else if(screen.isTouchHeld()) {
			if(this.dialog == null) {
				this.handleBack();
			} else {
				this.dialog.close();
			}

			screen.clearKeyState();
		} else {
			int key = screen.getKeyState();
			screen.clearKeyState();
			switch(key) {
				case 1:
					switch(this.subState) {
						case 0:
							--this.dialogChoice;
							if(this.dialogChoice < 0) {
								this.dialogChoice = 1;
							}
							break;
						case 1:
							// Dialog choices cycle from 1 to itemCount - 1 and skip index 0, which
							// holds the prompt text line.
							--this.dialog.selectedIndex;
							if(this.dialog.selectedIndex < 1) {
								this.dialog.selectedIndex = this.dialog.itemCount - 1;
							}
					}
					break;
				case 7:
					switch(this.subState) {
						case 0:
							++this.dialogChoice;
							if(this.dialogChoice > 1) {
								this.dialogChoice = 0;
							}
							break;
						case 1:
							++this.dialog.selectedIndex;
							if(this.dialog.selectedIndex > this.dialog.itemCount - 1) {
								this.dialog.selectedIndex = 1;
							}
					}
			}

		}
	}

	/**
	 * In load mode a dialog opens only for a slot that holds a save; on an empty slot confirming
	 * does nothing.
	 */
	private void handleOk() {
		Object unused = null;
		if(GameCanvas.checkFailed15()) {
			return;
		}
		
		switch(this.subState) {
			case 0:
				if(this.slotUsed[this.dialogChoice]) {
					String[] lines = new String[]{GameConfig.loadConfirmText, GameConfig.okLabel, GameConfig.backLabel};
					this.dialog = PagedMenu.getInstance(this);
					this.dialog.showMessage(lines, false);
					// Index 1 is the OK line, so the dialog opens with OK selected, and picking it
					// reaches onItemChosen with choice 1.
					this.dialog.selectedIndex = 1;
					this.subState = 1;
				}
				break;
			case 1:
				this.dialog.select(this.dialog.selectedIndex);
		}

	}

	/**
	 * Save mode opens a dialog for any slot; the prompt asks to overwrite when the slot is used
	 * and to save otherwise.
	 */
	private void handleOkAlt() {
		switch(this.subState) {
			case 0:
				String[] lines = new String[3];
				if(this.slotUsed[this.dialogChoice]) {
					lines[0] = GameConfig.overwriteConfirmText;
				} else {
					lines[0] = GameConfig.saveConfirmText;
				}

				lines[1] = GameConfig.okLabel;
				lines[2] = GameConfig.backLabel;
				this.dialog = PagedMenu.getInstance(this);
				this.dialog.showMessage(lines, false);
				this.dialog.selectedIndex = 1;
				this.subState = 1;
				break;
			case 1:
				this.dialog.select(this.dialog.selectedIndex);
		}

	}
	
	/**
	 * Draws each slot's label, highlighting the chosen slot, and either its saved number, preview
	 * sprites and any open dialog, or the empty-slot text.
	 */
	private void drawSlots(Graphics graphic) {
		int xPos = slotBaseX + 5;
		// Centers the text in the first slot row; slot 1 adds one slotHeight, so with rowTop 3,
		// slotHeight 68 and lineHeight 12, the rows are at y = 31 and 99.
		int yPos = rowTop + slotHeight / 2 - GraphicsUtil.lineHeight / 2;
		graphic.setClip(0, 0, 176, 208);
		graphic.setColor(0);
		
		for (int slot = 0; slot < 2; slot++) {
			if(this.dialogChoice == slot) {
				GraphicsUtil.drawOutlinedText(graphic, GameConfig.slotTitles[1] + (slot + 1), xPos,
						yPos + slot * this.slotHeight, 0x10 | 4, 0xFF7200, 0xFFFFFF);
			} else {
				graphic.setColor(0);
				graphic.drawString(GameConfig.slotTitles[1] + (slot + 1), xPos, yPos + slot * this.slotHeight,
						0x10 | 4);
			}
			
			if (slotUsed[slot]) {
				GraphicsUtil.drawNumberScore(graphic, this.slotLabelX, this.slotLabelY + slot * this.slotHeight,
								this.slotX[slot], this.slotHeights[slot], 32, GraphicsUtil.numberSprite);
				
				graphic.setClip(0, 0, 176, 208);
				for (int member = 0; member < this.slotFilled.length; member++) {
					if(this.slotFilled[slot][member]) {
						this.slotSprites[slot][member].draw(graphic, 0, 0, 0);
						// Each sprite is advanced after it is drawn so its animation keeps moving
						// while the screen is open.
						this.slotSprites[slot][member].update();
					}
				}

				// With subState 1 the dialog is drawn after the slot contents so it appears over
				// them.
				switch(this.subState) {
					case 1:
						this.dialog.draw(graphic);
					default:
				}
			} else {
				graphic.setColor(0);
				graphic.drawString(GameConfig.emptySlotText, 88, yPos + slot * this.slotHeight, 1 | 0x10);
				switch(this.subState) {
					case 1:
						this.dialog.draw(graphic);
					default:
				}
			}
		}
	}
		
	/**
	 * Draws a three-line bevel under each of the two slot rows: the one below slot 0 goes upward
	 * from rowTop + slotHeight, the one below slot 1 downward from rowTop + 2 * slotHeight.
	 */
	private void drawSeparators(Graphics graphic) {
		int margin = 3;
		graphic.setColor(0xB54121);
		graphic.drawLine(margin, this.rowTop + this.slotHeight, 176 - margin, this.rowTop + this.slotHeight);
		graphic.setColor(0xFFBA73);
		graphic.drawLine(margin, this.rowTop + this.slotHeight - 1, 176 - margin, this.rowTop + this.slotHeight - 1);
		graphic.setColor(0xFFFB9C);
		graphic.drawLine(margin, this.rowTop + this.slotHeight - 2, 176 - margin, this.rowTop + this.slotHeight - 2);
		graphic.setColor(0xB54121);
		graphic.drawLine(margin, this.rowTop + this.slotHeight * 2, 176 - margin, this.rowTop + this.slotHeight * 2);
		graphic.setColor(0xFFBA73);
		graphic.drawLine(margin, this.rowTop + this.slotHeight * 2 + 1, 176 - margin,
				this.rowTop + this.slotHeight * 2 + 1);
		graphic.setColor(0xFFFB9C);
		graphic.drawLine(margin, this.rowTop + this.slotHeight * 2 + 2, 176 - margin,
				this.rowTop + this.slotHeight * 2 + 2);
	}
	
	/**
	 * Splits the screen height below rowTop into three rows of (208 - 3) / 3 = 68 pixels; with a
	 * CJK width of 12, slotTextX is 17 + 25 + 24 = 66 and slotGap is (176 - 17 - 66) / 4 = 23.
	 */
	private void initLayout() {
		this.engine = GameData.getInstance();
		this.slotActors = new EngineContext[2][2];
		this.slotSprites = new TileSprite[2][2];
		this.slotUsed = new boolean[2];
		this.slotFilled = new boolean[2][];
		this.slotBaseX = 17;
		this.rowTop = 3;
		this.slotHeight = (208 - this.rowTop) / 3;
		this.slotLabelX = 176 - this.slotBaseX * 2;
		this.slotLabelY = this.rowTop + this.slotHeight - GraphicsUtil.lineHeight;
		this.slotPreviewY = this.rowTop + this.slotHeight - 15;
		this.slotTextX = this.slotBaseX + 25 + GraphicsUtil.cjkCharWidth * 2;
		this.slotGap = (176 - this.slotBaseX - this.slotTextX) / 4;
	}
	
	/**
	 * For each slot with a save, restores its data into GraphicsUtil, copies the numbers and flags
	 * shown in the preview and builds one sprite per actor. Filled entries are laid out left to
	 * right from slotTextX, each slotGap apart.
	 */
	private void loadSlots() {
		EngineContext loaded;
		for(int i = 0; i < 2; ++i) {
			if(GraphicsUtil.hasSave(i)) {
				this.slotUsed[i] = true;
				// restoreFullGame has to run first because the three fields read next come from
				// the restored data.
				GraphicsUtil.restoreFullGame(i);
				
				slotX[i] = GraphicsUtil.count;
				slotHeights[i] = GraphicsUtil.index;
				slotFilled[i] = GraphicsUtil.flags;
				
				int length = this.slotFilled.length;
				slotSprites[i] = new TileSprite[length];
				for(int j = 0; j < length; ++j) {
					// An existing actor is reused when lookup finds one; otherwise a new one is
					// created.
					slotActors[i][j] = EngineContext.lookup(j);
					if(this.slotActors[i][j] == null) {
						loaded = EngineContext.create(j, 2);
						this.slotActors[i][j] = loaded;
					}
					this.slotSprites[i][j] = new TileSprite(i, this.slotActors[i][j]);
				}
				
				// Positions are passed in fixed point with 10 fractional bits
				int x = this.slotTextX;
				for(int j = 0; j < this.slotFilled.length; ++j) {
					if(this.slotFilled[i][j]) {
						// Addition binds tighter than the shift, so the whole y sum is shifted:
						// slot 1 with slotPreviewY 56 and slotHeight 68 gives 124 << 10 = 126976.
						this.slotSprites[i][j].place(x << 10, this.slotPreviewY + i * this.slotHeight << 10, -2147483640);
						this.slotSprites[i][j].looping = true;
						x += this.slotGap;
					}
				}
				
				// Depends on GraphicsUtil.position from the restore just done, and applies only
				// when a second sprite exists.
				if(slotSprites[i][1] != null && GraphicsUtil.position > 50) {
					this.slotSprites[i][1].extraParam = 0;
				}
			} else {
				this.slotUsed[i] = false;
			}
		}

	}
	

	/**
	 * Closing the dialog returns the slot screen to picking a slot.
	 */
	public void onClose() {
		this.dialog = null;
		this.subState = 0;
	}

	/**
	 * Choice 1 is the OK line. In load mode it restores the chosen slot and starts loading; any
	 * other choice just closes. In save mode the slot previews are reloaded after either choice,
	 * so a new save appears at once.
	 */
	public void onItemChosen(int choice) {
		this.dialog = null;
		
		switch(this.saveMode) {
			case 0:
				switch(choice) {
					case 1:
						GraphicsUtil.restoreGame(this.dialogChoice);
						this.openGame();
						this.subState = 0;
						return;
				}
				this.subState = 0;
				return;
			case 1:
				switch(choice) {
					case 1: 
						// Flag 31 is set, and the item bag's pending marker cleared, only when the
						// save succeeds while that marker is set.
						if(GraphicsUtil.saveGame(this.dialogChoice) && ItemBagScreen.pendingDialog) {
							GameData.getInstance().setFlag(31, 1);
							ItemBagScreen.pendingDialog = false;
						}
						break;
				}
				this.loadSlots();
		}

		this.subState = 0;
	}
}
