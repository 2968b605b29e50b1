/*
 * Runs the card game's front end as a set of screen handlers that the canvas calls once per frame
 * according to its state number. The screens are a timed logo, a 30-frame loader, the intro grid
 * and title menu, the in-game pause menu, mode and role selection, paged help and role texts, and
 * a scrolling story. runLoadingStep must finish before any menu draws, because it opens the
 * animation scenes and sprite instances the menus index into. It also runs init, which preloads
 * sprite set 20, tints the overlay strip and creates the sound player. Progress lives in four
 * record stores: each save method writes one whole record and the matching load method reads it
 * back field by field in the same order. Screens share cursorIndex, animStep, the title glyph
 * offsets and canvas.levelTimer, so handlers that switch screens often reset the values the next
 * screen reads.
 */
package com.obvilio.game;

import com.obvilio.engine.Animation;
import com.obvilio.engine.AnimInstance;
import com.obvilio.engine.Sprite;
import com.obvilio.util.DataReader;
import com.obvilio.util.DataWriter;
import com.obvilio.util.PersistentRecords;
import com.obvilio.util.ResourceReader;
import com.obvilio.util.TextRenderer;
import module.sound.SoundPlayer;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Front-end screens of the game: logo, loading, title, pause menu, mode and role selection, story
 * and help pages, plus saving and loading of the four record stores. Each draw method runs once
 * per frame, handles its own keys and hands over by setting canvas.state.
 */
public final class MenuScreen {

	/**
	 * Owning canvas; every handler reads keys from it and moves the game on by writing
	 * canvas.state.
	 */
	public GameCanvas canvas;

	/**
	 * Phase of drawLogo: 0 loads the image, 1 shows it and 2 hands over. drawLoading sets it back
	 * to 0 when loading ends.
	 */
	private int logoState;
	/**
	 * Only slot 0 is used, for the logo, and it is set to null once the logo time is up.
	 */
	private static Image[] logoImages = new Image[4];

	/**
	 * Title backdrop, loaded in the last loading step and drawn by drawIntro once the grid
	 * animation has ended.
	 */
	Image deskImage;

	/**
	 * Animation instances made by loadSprites, one row per scene id. A row stays null until its
	 * scene is opened, so ids must be below 80 and opened before use. Rows 0 to 19 serve as role
	 * previews, with row 19 also used for role 0, and row 24 holds the pause menu figure.
	 */
	public static AnimInstance engineSprites[][] = new AnimInstance[80][];

	/**
	 * Time of the current logo frame, compared with startTime.
	 */
	private long nowTime;

	/**
	 * Time at which the logo image finished loading; the logo stays up until 1700 ms after it.
	 */
	private long startTime;

	/**
	 * Set after drawDialogue loads a level and when a saved game is continued; cleared from the
	 * title menu and on resigning. The settings dialog and help pager return to state 21 when it
	 * is set and to state 20 when it is not.
	 */
	public boolean resumed;

	/**
	 * Step number passed to runLoadingStep, one step per loading frame, reset to 0 when loading
	 * completes.
	 */
	public int frameCounter;

	/**
	 * Created by init during loading step 2.
	 */
	public SoundPlayer soundPlayer;

	/**
	 * Whether the player turned sound on. The title menu restarts playback and selectRole stops it
	 * only while this is set.
	 */
	boolean soundOn;

	/**
	 * Paths handed to SoundPlayer.create in init.
	 */
	public String soundFiles[] = { "/res/1.mid", "/res/2.wav", "/res/3.mid",
			"/res/4.wav", "/res/5.mid" };

	/**
	 * Pixel length of a progress fill. It is the loader bar width in drawLoading and the title-bar
	 * fill in drawDialogue; both grow it by 6 per frame and reset it to 0 when they finish.
	 */
	int loadProgress;

	// Translucent overlay strip, one screen wide and 20 pixels high
	private static int pixelBuffer[];

	/**
	 * Frames the locked notice has been on screen; drawLockedNotice resets it after the notice's
	 * eleventh frame.
	 */
	int tickCounter;

	/**
	 * Place texts indexed by canvas.LevelMapCanvas.selected, which drawDialogue splits on
	 * full-width commas into vertical columns.
	 */
	String optionNames[] = new String[10];

	/**
	 * Pause menu anchor: row j is drawn at menuY + j * menuSpacing, and the panel and figure are
	 * placed relative to menuX and menuY.
	 */
	int menuX;

	int menuY;

	int menuSpacing;

	/**
	 * Row count of the pause menu; cursorIndex wraps within 0 to menuItemCount - 1 there.
	 */
	public int menuItemCount;

	/**
	 * Selected row, shared by the 4-row pause menu and the 6-row title menu; each wraps it with
	 * its own count.
	 */
	public int cursorIndex;

	/**
	 * Pause menu labels, in the order the cursorIndex switch of drawMainMenu handles them.
	 */
	public String menuLabels[] = { "返回游戏", "游戏设置", "游戏帮助", "认输退出"

	};

	/**
	 * Number of title menu entries, matching the length of mainMenuItems.
	 */
	public int itemCount;

	/**
	 * Help or about text loaded from /res/string.bin by the menus and paged by drawSelectRole,
	 * which sets it to null on exit.
	 */
	private String textBuffer;

	/**
	 * Start position in textBuffer of the page on screen; each page advances it by scoreArray[1].
	 */
	private int textOffset;

	/**
	 * Header values returned with textBuffer by readStringWithHeader. drawSelectRole passes
	 * entries 1 to 4 to drawTextLines, uses entry 1 as the page step and compares entry 0 with
	 * entry 1 to decide on the left arrow.
	 */
	private int scoreArray[];

	/**
	 * Title menu entries, in the order of the cursorIndex switch in drawIntro.
	 */
	public final String mainMenuItems[] = { "开始游戏", "游戏设置", "更多游戏", "游戏帮助", "游戏关于",
			"退出游戏"

	};

	/**
	 * Frames of the intro animation, capped at 45. Ticks 0 to 5 show the grid, 6 to 32 turn the
	 * tiles, 33 to 44 fly them out, and 45 holds the title.
	 */
	int introTicks;

	/**
	 * Set when key 16 is pressed on the finished intro; from then on drawIntro shows the title
	 * menu instead of the prompt.
	 */
	boolean introDone;

	/**
	 * Speed in pixels per frame for each of the nine intro tiles, one {dx, dy} pair per tile, used
	 * in the fly-out phase.
	 */
	int cursorOffsets[][];

	/**
	 * Store for the single activation byte, record 1.
	 */
	PersistentRecords activeStore;

	/**
	 * Store for the money and win and loss counts of every role, kept together in record 1.
	 */
	PersistentRecords winLoseStore;

	/**
	 * Store with one record per role holding gold values, map progress and item counts.
	 */
	PersistentRecords itemStore;

	/**
	 * Store for the cleared and unlocked flags of every role plus the ten map slots, record 1.
	 */
	PersistentRecords scoreStore;

	/**
	 * Readers and writers are kept only for the length of one load or save call and are set to
	 * null after a successful pass. Each one pairs with the store of the same prefix.
	 */
	DataReader activeReader;

	DataReader winLoseReader;

	DataReader itemReader;

	DataReader scoreReader;

	/**
	 * Writers are created fresh on every save, so each record is rebuilt in full rather than
	 * patched.
	 */
	DataWriter activeWriter;

	DataWriter winLoseWriter;

	DataWriter itemWriter;

	DataWriter scoreWriter;

	/**
	 * Set by drawSaving while the saving notice is up and cleared by saveProgress once both
	 * records are written.
	 */
	boolean saving;

	/**
	 * Frames the place dialogue has run; it stops at 29, where the continue prompt appears.
	 */
	int scrollIndex;

	/**
	 * Set once the dialogue reaches its last frame; only then does key 16 load the level.
	 */
	boolean waitingForKey;

	/**
	 * Mode shown on the mode screen, 0 or 1; keys 1 and 2 wrap it between the two.
	 */
	public int modeIndex;

	/**
	 * Frame counter of the mode card animation: 0 to 9 play the reveal and 10 to 19 loop. Setting
	 * it to 14 skips the reveal; setting it to 0 replays it.
	 */
	public int animStep;

	/**
	 * Y positions of the four title glyphs. They start at 9, move between 6 and 8 while shaking
	 * and rest at 8.
	 */
	public int digitLeft;

	public int digitRight;

	public int digitLeft2;

	public int digitRight2;

	/**
	 * Upper bound of scrollPos on the mode screen; the role screen also writes its page count here
	 * in story mode.
	 */
	int maxScroll;

	/**
	 * First wrapped line shown of the mode description, kept between 0 and maxScroll.
	 */
	int scrollPos;

	/**
	 * Question shown by drawConfirmClear before a role's save is cleared.
	 */
	String confirmText;

	/**
	 * Role under the cursor, 0 to 19. Role 0 is always unlocked and previews with row 19.
	 */
	public int selectedRole;

	/**
	 * Cursor row within the visible part of the role list, 0 to rowCount - 1.
	 */
	public int rowIndex;

	/**
	 * Description page in story mode: page 0 shows sentences 0 and 1, page 1 shows sentences 2 and
	 * 3.
	 */
	public int pageIndex;

	/**
	 * Role title split on ideographic full stops; drawRoleSelect rebuilds it each frame and
	 * handleRoleSelectKeys reads its length for paging.
	 */
	String descLines[];

	/**
	 * Set when a locked role is confirmed; drawRoleSelect shows the notice until drawLockedNotice
	 * clears it.
	 */
	boolean showLocked;

	/**
	 * Activation byte stored as the single byte of the NEEDACTIVE record.
	 */
	public byte activeFlag;

	int frame;

	/**
	 * Text scrolled by drawStory.
	 */
	String storyText;

	/**
	 * Frames the story has scrolled; the text rises 2 pixels per frame.
	 */
	int scrollY;

	/**
	 * Per role, whether saved data exists for the hintEnabled mode. saveActorFlags sets it,
	 * clearSave clears it and selectRole checks it to offer continuing.
	 */
	byte activeFlags[];

	/**
	 * Per role, whether a story-mode ITEM record exists. loadItems reads it from the record and
	 * selectRole checks it to offer continuing.
	 */
	byte itemFlags[];

	static {
		int[] colors = { 16418816, 16766976, 16432896, 16766976, 12474115 };
		int[] counts = { 1, 3, 2, 2, 2 };
		// Starts all zero, which drawRGB with alpha processing treats as fully transparent, until
		// init calls setAlpha.
		pixelBuffer = new int[GameCanvas.screenWidth * 20];
	}

	/**
	 * Sets layout constants and opens the four record stores. ITEM holds 20 records, one per
	 * actor; record n belongs to actor n - 1, which is why every access uses character + 1.
	 */
	public MenuScreen(GameCanvas canvas) {
		resumed = false;
		frameCounter = 0;
		loadProgress = 0;
		menuX = 110;
		menuY = 110;
		menuSpacing = 30;
		// listTop and listY start equal, so role 0 sits in the top visible row; listY then moves
		// in steps of 24 as the list scrolls.
		listTop = 45;
		listY = 45;
		margin = 25;
		rowCount = 6;
		panelY = 220;
		menuItemCount = 4;
		itemCount = 6;
		cursorIndex = 0;
		// Nine pairs, one per intro tile in grid order, so index k of the tile loop in drawIntro
		// is always in range.
		cursorOffsets = (new int[][] { { 20, 30 }, { -20, -30 }, { 20, -30 },
				{ -30, 20 }, { 30, 30 }, { -30, 30 }, { 25, -25 }, { 25, -30 },
				{ -25, -35 } });
		saving = false;
		scrollIndex = 0;
		waitingForKey = false;
		// 9 keeps the title glyphs one pixel below their resting 8 until drawHud or drawSelectMode
		// first sets them.
		digitLeft = 9;
		digitRight = 9;
		digitLeft2 = 9;
		digitRight2 = 9;
		confirmText = "确认要清除该人物对应的相关存档吗？";
		storyText = "仙剑世界喧嚣落定，六界一片祥和。不甘寂寞的神兽花楹为取得仙剑斗地主大赛冠军，遍游仙剑世界，与历代经典人物切磋牌技，不曾想众人都对斗地主一见如故，爱不释手，纷纷加入到花楹的挑战队伍里，一同向着仙剑斗地主大赛桂冠，发起了冲击……";
		scrollY = 0;
		activeFlags = new byte[20];
		itemFlags = new byte[20];
		scoreArray = new int[5];
		this.canvas = canvas;
		activeStore = new PersistentRecords("NEEDACTIVE", 1);
		winLoseStore = new PersistentRecords("WINANDLOST", 1);
		itemStore = new PersistentRecords("ITEM", 20);
		scoreStore = new PersistentRecords("SCORE", 1);
	}

	/**
	 * Runs as loading step 2, before any menu draws. It tints the overlay strip to alpha 0x78,
	 * preloads sprite set 20 used by every frame drawer, and opens scene 24 for the pause menu
	 * figure.
	 */
	public final void init() {
		setAlpha(0x78);
		Sprite.preload(0x14, 1);
		openScene(0x18);
		soundPlayer = SoundPlayer.create(7, soundFiles);
	}

	protected final void drawLogo(Graphics g) {
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		// The first call only loads the image and records the time; nothing is drawn on that
		// frame.
		if (logoState == 0) {
			logoImages[0] = ResourceReader.loadImage("/res/logo.bin", 1);
			logoState++;
			startTime = System.currentTimeMillis();
			return;
		}
		if (logoState == 1) {
			g.setColor(0xffffff);
			g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			// Anchor 20 is TOP | LEFT, so the image is centred by hand: the screen size minus the
			// image size, halved.
			g.drawImage(logoImages[0], (GameCanvas.screenWidth - logoImages[0]
					.getWidth()) / 2, (GameCanvas.screenHeight - logoImages[0]
					.getHeight()) / 2, 20);
			nowTime = System.currentTimeMillis();
			// After more than 1.7 seconds the image reference is dropped, and the next call hands
			// over to state 16.
			if (nowTime - startTime > 1700L) {
				logoState++;
				logoImages[0] = null;
			}
		} else if (logoState == 2) {
			canvas.state = 16;
		}
	}

	public final void drawLoading(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		g.setColor(9829886);
		g.drawRect(0, 0, GameCanvas.screenWidth - 1,
				GameCanvas.screenHeight - 1);
		g.setColor(1072877);
		g.drawRect(1, 1, GameCanvas.screenWidth - 3,
				GameCanvas.screenHeight - 3);
		g.setColor(7185857);
		g.drawRect(40, GameCanvas.screenHeight - 100, 174, 10);
		g.setColor(16445471);
		// Fill width equals loadProgress. The bar is drawn before the increment, so the last frame
		// shows 29 * 6 = 174, the width of the outline above.
		g.fillRect(41, GameCanvas.screenHeight - 99, loadProgress, 9);
		g.drawString("加载数据中。。。", GameCanvas.screenWidth / 2,
				GameCanvas.screenHeight / 2, 1 | 16);
		loadProgress += 6;
		// Step 0 does nothing, steps 1 to 28 load and step 29 returns true, so loading takes 30
		// frames. The counters are reset so that a later loading pass starts again from step 0.
		if (runLoadingStep(canvas, frameCounter++)) {
			logoState = 0;
			loadProgress = 0;
			frameCounter = 0;
			canvas.state = 58;
		}
	}

	/**
	 * The height argument is used as the length of the highlight fill drawn from x + 14, with the
	 * animation 24 marker placed at its end. Passing a growing value, as drawDialogue does with
	 * loadProgress, therefore animates a progress fill.
	 */
	public final void drawTitleBar(Graphics g, int x, int y, int width,
			int height) {
		// Sprite set 20 is looked up again only when canvas.sprite holds a different set; the same
		// check recurs in every frame drawer that draws from it.
		if (canvas.sprite != Sprite.get(20))
			canvas.sprite = Sprite.get(20);
		canvas.sprite.draw(g, x, y, 12);
		canvas.sprite.draw(g, x + width, y, 12 | 0x80000000);
		canvas.sprite.draw(g, x + 14, y + 6, 24 | 1);
		canvas.sprite.draw(g, x + width - 14, y + 6, 25 | 0x80000000);
		g.setColor(7185857);
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		// The bar is built from horizontal lines between x + 16 and x + width - 16, one colour per
		// row from y to y + 19.
		g.drawLine(x + 16, y, (x + width) - 16, y);
		g.drawLine(x + 16, y + 3, (x + width) - 16, y + 3);
		g.drawLine(x + 16, y + 19, (x + width) - 16, y + 19);
		g.drawLine(x + 16, y + 16, (x + width) - 16, y + 16);
		g.setColor(9426683);
		g.drawLine(x + 16, y + 1, (x + width) - 16, y + 1);
		g.drawLine(x + 16, y + 4, (x + width) - 16, y + 4);
		g.drawLine(x + 16, y + 18, (x + width) - 16, y + 18);
		g.drawLine(x + 16, y + 15, (x + width) - 16, y + 15);
		g.setColor(605280);
		g.drawLine(x + 10, y + 2, (x + width) - 16, y + 2);
		g.drawLine(x + 10, y + 17, (x + width) - 16, y + 17);
		g.setColor(4159114);
		g.drawLine(x + 16, y + 5, (x + width) - 16, y + 5);
		g.drawLine(x + 16, y + 14, (x + width) - 16, y + 14);
		g.setColor(11052695);
		g.drawLine(x + 16, y + 6, (x + width) - 16, y + 6);
		g.setColor(13290178);
		g.drawLine(x + 16, y + 7, (x + width) - 16, y + 7);
		g.setColor(9342319);
		g.drawLine(x + 16, y + 8, (x + width) - 16, y + 8);
		g.drawLine(x + 16, y + 9, (x + width) - 16, y + 9);
		g.setColor(8814441);
		g.drawLine(x + 16, y + 10, (x + width) - 16, y + 10);
		g.setColor(7695703);
		g.drawLine(x + 16, y + 11, (x + width) - 16, y + 11);
		g.setColor(6514010);
		g.drawLine(x + 16, y + 12, (x + width) - 16, y + 12);
		g.setColor(5984580);
		g.drawLine(x + 16, y + 13, (x + width) - 16, y + 13);
		g.setColor(15720050);
		// Eight rows from y + 6 to y + 13 make up the fill, with colours shading from its top edge
		// to its bottom edge.
		g.drawLine(x + 14, y + 6, x + 14 + height, y + 6);
		g.setColor(16381630);
		g.drawLine(x + 14, y + 7, x + 14 + height, y + 7);
		g.drawLine(x + 14, y + 8, x + 14 + height, y + 8);
		g.setColor(16643613);
		g.drawLine(x + 14, y + 9, x + 14 + height, y + 9);
		g.drawLine(x + 14, y + 10, x + 14 + height, y + 10);
		g.setColor(14065166);
		g.drawLine(x + 14, y + 11, x + 14 + height, y + 11);
		g.drawLine(x + 14, y + 12, x + 14 + height, y + 12);
		g.setColor(8491332);
		g.drawLine(x + 14, y + 13, x + 14 + height, y + 13);
		Animation.get(24).draw(g, x + 14 + height, y + 6, 0, 0, 0);
	}

	/**
	 * Each call performs one step so the loader can redraw between steps. Scenes 0 to 23 are
	 * opened in steps 1 to 23 (scene 0 together with 3), then scenes 25 and 32; scene 24 comes
	 * from init in step 2. Steps 26 to 28 read the saves and step 29 loads the two images and
	 * reports completion; any other step value does nothing.
	 */
	public final boolean runLoadingStep(GameCanvas t, int step) {
		System.out.println(step);
		switch (step) {
		case 1: // '\001'
			canvas.loadAllLevels();
			openScene(1);
			return false;

		case 2: // '\002'
			init();
			openScene(2);
			return false;

		case 3: // '\003'
			openScene(0);
			openScene(3);
			return false;

		case 4: // '\004'
			openScene(4);
			return false;

		case 5: // '\005'
			openScene(5);
			return false;

		case 6: // '\006'
			openScene(6);
			return false;

		case 7: // '\007'
			openScene(7);
			return false;

		case 8: // '\b'
			openScene(8);
			return false;

		case 9: // '\t'
			openScene(9);
			return false;

		case 10: // '\n'
			openScene(10);
			return false;

		case 11: // '\013'
			openScene(11);
			return false;

		case 12: // '\f'
			openScene(12);
			return false;

		case 13: // '\r'
			openScene(13);
			return false;

		case 14: // '\016'
			openScene(14);
			return false;

		case 15: // '\017'
			openScene(15);
			return false;

		case 16: // '\020'
			openScene(16);
			return false;

		case 17: // '\021'
			openScene(17);
			return false;

		case 18: // '\022'
			openScene(18);
			return false;

		case 19: // '\023'
			openScene(19);
			return false;

		case 20: // '\024'
			openScene(20);
			return false;

		case 21: // '\025'
			openScene(21);
			return false;

		case 22: // '\026'
			openScene(22);
			return false;

		case 23: // '\027'
			openScene(23);
			return false;

		case 24: // '\030'
			openScene(25);
			return false;

		case 25: // '\031'
			openScene(32);
			return false;

		case 26: // '\032'
			// The load results are ignored, so a missing record leaves the existing values in
			// place.
			loadRoster();
			return false;

		case 27: // '\033'
			loadActorFlags();
			return false;

		case 28: // '\034'
			loadFlag();
			return false;

		case 29: // '\035'
			// deskImage must be loaded here because drawIntro draws it as soon as the grid
			// animation ends.
			deskImage = ResourceReader.loadImage("/res/indesk1.bin", 4);
			canvas.LevelMapCanvas.background = ResourceReader.loadImage("/res/m.bin",
					0);
			return true;
		}
		return false;
	}

	/**
	 * Scene 22 gets ten instances and every other scene one. loadSprites returns early for a row
	 * that already exists, so reopening a scene keeps its first instances.
	 */
	public final void openScene(int id) {
		Animation.preload(id, 1);
		if (id == 22)
			loadSprites(id, 10);
		else
			loadSprites(id, 1);
	}

	/**
	 * Returns at once if the row exists, so repeated calls keep both the first instances and the
	 * first count. Every instance of a row is created from the same Animation.get(id).
	 */
	public static final void loadSprites(int id, int count) {
		if (engineSprites[id] != null)
			return;
		engineSprites[id] = new AnimInstance[count];
		for (int k = 0; k < count; k++)
			engineSprites[id][k] = AnimInstance.create(id, Animation
					.get(id));

	}

	/**
	 * Fills the screen, places sprite set 20 frame 3 at the four corners with flag bits, draws
	 * black and coloured border lines, and tiles the top and bottom edges. bMenuBar adds six side
	 * pieces.
	 */
	public final void drawBackground(Graphics g, boolean bMenuBar) {
		g.setColor(11530751);
		g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		if (canvas.sprite != Sprite.get(20))
			canvas.sprite = Sprite.get(20);
		canvas.sprite.draw(g, 0, 0, 3);
		canvas.sprite.draw(g, GameCanvas.screenWidth, 0, 3 | 0x80000000);
		canvas.sprite.draw(g, 0, GameCanvas.screenHeight, 3 | 0x40000000);
		canvas.sprite.draw(g, GameCanvas.screenWidth,
				GameCanvas.screenHeight, 3 | 0x80000000 | 0x40000000);
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		g.setColor(0);
		g.drawLine(14, 0, (GameCanvas.screenWidth - 15), 0);
		g.drawLine(14, 2, (GameCanvas.screenWidth - 15), 2);
		g.drawLine(14, 4, (GameCanvas.screenWidth - 15), 4);
		g.drawLine(14, GameCanvas.screenHeight - 3,
				(GameCanvas.screenWidth - 15), GameCanvas.screenHeight - 3);
		g.drawLine(14, GameCanvas.screenHeight - 5,
				(GameCanvas.screenWidth - 15), GameCanvas.screenHeight - 5);
		g.drawLine(2, 17, 2, GameCanvas.screenHeight - 17);
		g.drawLine(0, 10, 0, GameCanvas.screenHeight - 17);
		g.drawLine(GameCanvas.screenWidth - 3, 17, GameCanvas.screenWidth - 3,
				GameCanvas.screenHeight - 17);
		g.drawLine(GameCanvas.screenWidth - 1, 10, GameCanvas.screenWidth - 1,
				GameCanvas.screenHeight - 17);
		g.setColor(9040112);
		g.drawLine(14, 1, (GameCanvas.screenWidth - 15), 1);
		g.drawLine(14, 3, (GameCanvas.screenWidth - 15), 3);
		g.drawLine(14, GameCanvas.screenHeight - 2,
				(GameCanvas.screenWidth - 15), GameCanvas.screenHeight - 2);
		g.drawLine(14, GameCanvas.screenHeight - 1,
				(GameCanvas.screenWidth - 15), GameCanvas.screenHeight - 1);
		g.drawLine(14, GameCanvas.screenHeight - 4,
				(GameCanvas.screenWidth - 15), GameCanvas.screenHeight - 4);
		g.drawLine(1, 17, 1, GameCanvas.screenHeight - 17);
		g.drawLine(GameCanvas.screenWidth - 2, 17, GameCanvas.screenWidth - 2,
				GameCanvas.screenHeight - 17);
		// Edge tiles sit at fixed x positions 48 pixels apart.
		canvas.sprite.draw(g, 72, 11, 0x14 | 0x40000000 | 0x80000000);
		canvas.sprite.draw(g, 120, 11, 0x14 | 0x40000000 | 0x80000000);
		canvas.sprite.draw(g, 168, 11, 0x14 | 0x40000000 | 0x80000000);
		canvas.sprite.draw(g, 216, 11, 0x14 | 0x40000000 | 0x80000000);
		canvas.sprite.draw(g, 27, GameCanvas.screenHeight - 11, 20);
		canvas.sprite.draw(g, 75, GameCanvas.screenHeight - 11, 20);
		canvas.sprite.draw(g, 123, GameCanvas.screenHeight - 11, 20);
		canvas.sprite.draw(g, 171, GameCanvas.screenHeight - 11, 20);
		// Side pieces at fixed y positions on both edges.
		if (bMenuBar) {
			canvas.sprite.draw(g, 3, 135, 0x15 | 0x40000000);
			canvas.sprite.draw(g, 3, 242, 0x15 | 0x40000000);
			canvas.sprite.draw(g, 3, 293, 0x16 | 0x40000000);
			canvas.sprite.draw(g, GameCanvas.screenWidth - 3, 31,
					0x15 | 0x80000000);
			canvas.sprite.draw(g, GameCanvas.screenWidth - 3, 138,
					0x15 | 0x80000000);
			canvas.sprite.draw(g, GameCanvas.screenWidth - 3, 241,
					0x16 | 0x80000000);
		}
	}

	/**
	 * For the first 10 frames of canvas.levelTimer the four title digits get y values from 6 to 8
	 * (8 - nextInt(3)), which makes them shake; after that they stay at 8. The left pair shares
	 * one random value and the right pair the other.
	 */
	public final void drawHud(Graphics g, boolean bTitleBar) {
		if (bTitleBar)
			drawBackground(g, true);
		else
			drawBackground(g, false);
		if (canvas.levelTimer < 10) {
			canvas.levelTimer++;
			int cc1 = canvas.table.random.nextBounded(3);
			int cc2 = canvas.table.random.nextBounded(3);
			digitLeft = 8 - cc2;
			digitRight = 8 - cc1;
			digitLeft2 = 8 - cc2;
			digitRight2 = 8 - cc1;
		} else {
			digitLeft = 8;
			digitRight = 8;
			digitLeft2 = 8;
			digitRight2 = 8;
		}
		// The shading band is clipped two pixels short of the screen bottom; the clip is reset to
		// the full screen before the lines are drawn.
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight - 2);
		g.setColor(7722235);
		g.fillRect(2, 2, GameCanvas.screenWidth - 5, 24);
		if (canvas.sprite != Sprite.get(20))
			canvas.sprite = Sprite.get(20);
		canvas.sprite.draw(g, 0, 0, 3);
		canvas.sprite.draw(g, GameCanvas.screenWidth, 0, 3 | 0x80000000);
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		g.setColor(0);
		g.drawLine(4, 26, (GameCanvas.screenWidth - 4), 26);
		g.drawLine(14, 2, (GameCanvas.screenWidth - 15), 2);
		g.drawLine(14, 4, (GameCanvas.screenWidth - 15), 4);
		g.drawLine(2, 17, 2, GameCanvas.screenHeight - 17);
		canvas.sprite.draw(g, 65, 11, 0x14 | 0x40000000 | 0x80000000);
		canvas.sprite.draw(g, 226, 11, 0x14 | 0x40000000 | 0x80000000);
		canvas.sprite.draw(g, 20, 20, 20);
		canvas.sprite.draw(g, 180, 20, 20);
		canvas.sprite.draw(g, 27, GameCanvas.screenHeight - 11, 20);
		canvas.sprite.draw(g, 75, GameCanvas.screenHeight - 11, 20);
		canvas.sprite.draw(g, 123, GameCanvas.screenHeight - 11, 20);
		canvas.sprite.draw(g, 171, GameCanvas.screenHeight - 11, 20);
		// Two end caps at centre plus and minus 70 frame the title lines drawn between plus and
		// minus 47.
		canvas.sprite.draw(g, GameCanvas.screenWidth / 2 - 70, 4, 2);
		canvas.sprite.draw(g, GameCanvas.screenWidth / 2 + 70, 4,
				2 | 0x80000000);
		g.setColor(1803930);
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		g.drawLine(GameCanvas.screenWidth / 2 - 47, 6,
				GameCanvas.screenWidth / 2 + 47, 6);
		g.setColor(8781310);
		g.drawLine(GameCanvas.screenWidth / 2 - 47, 5,
				GameCanvas.screenWidth / 2 + 47, 5);
		g.drawLine(GameCanvas.screenWidth / 2 - 47, 7,
				GameCanvas.screenWidth / 2 + 47, 7);
		g.drawLine(GameCanvas.screenWidth / 2 - 47, 24,
				GameCanvas.screenWidth / 2 + 47, 24);
		g.setColor(3983063);
		g.drawLine(GameCanvas.screenWidth / 2 - 47, 25,
				GameCanvas.screenWidth / 2 + 47, 25);
	}

	/**
	 * Frame with sprite pieces at each corner and three-colour border lines. The side lines start
	 * 37 pixels in from one end and 10 from the other, so the box is not symmetric top to bottom.
	 */
	public final void drawBox(Graphics g, int x, int y, int width, int height) {
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		if (canvas.sprite != Sprite.get(20))
			canvas.sprite = Sprite.get(20);
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		canvas.sprite.draw(g, x + 23, y, 9 | 0x80000000);
		canvas.sprite.draw(g, x + width - 23, y + height, 9 | 0x40000000);
		canvas.sprite.draw(g, x + width, y + 1, 5 | 0x80000000);
		canvas.sprite.draw(g, x, y + height - 1, 5 | 0x40000000);
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		g.setColor(492700);
		g.drawLine(x + 23, y + 2, (x + width) - 10, y + 2);
		g.drawLine(x + 23, y + 5, (x + width) - 10, y + 5);
		g.drawLine(x + 9, (y + height) - 6, (x + width) - 23, (y + height) - 6);
		g.drawLine(x + 9, (y + height) - 3, (x + width) - 23, (y + height) - 3);
		g.drawLine(x + 2, y + 37, x + 2, (y + height) - 9);
		g.drawLine(x + 5, y + 37, x + 5, (y + height) - 9);
		g.drawLine(x + width - 6, y + 10, x + width - 6, (y + height) - 37);
		g.drawLine(x + width - 3, y + 10, x + width - 3, (y + height) - 37);
		g.setColor(7137527);
		g.drawLine(x + 23, y + 4, (x + width) - 10, y + 4);
		g.drawLine(x + 9, (y + height) - 4, (x + width) - 23, (y + height) - 4);
		g.drawLine(x + 3, y + 37, x + 3, (y + height) - 9);
		g.drawLine(x + width - 4, y + 10, x + width - 4, (y + height) - 37);
		g.setColor(14088444);
		g.drawLine(x + 23, y + 4, (x + width) - 10, y + 4);
		g.drawLine(x + 9, (y + height) - 5, (x + width) - 23, (y + height) - 5);
		g.drawLine(x + 4, y + 37, x + 4, (y + height) - 9);
		g.drawLine(x + width - 5, y + 10, x + width - 5, (y + height) - 37);
	}

	/**
	 * Draws a top cap, one 24-pixel segment per row starting 13 pixels below y, and a cap at y +
	 * 26 + rows * 24. drawRoleSelect passes 6 rows to match rowCount.
	 */
	public final void drawListFrame(Graphics g, int x, int y, int rows) {
		if (canvas.sprite != Sprite.get(20))
			canvas.sprite = Sprite.get(20);
		canvas.sprite.draw(g, x, y, 7);
		for (int i = 0; i < rows; i++) {
			canvas.sprite.draw(g, x + 1, y + 13 + i * 24, 8);
		}
		canvas.sprite.draw(g, x, y + 26 + rows * 24, 7 | 0x40000000);
	}

	/**
	 * Fills the inside, tiles the top and bottom edges at fixed offsets up to x + 216, then draws
	 * layered border lines.
	 */
	public final void drawWindow(Graphics g, int x, int y, int width,
			int height) {
		g.setColor(10939647);
		g.fillRect(x + 4, y + 5, width - 5, height - 5);
		if (canvas.sprite != Sprite.get(20))
			canvas.sprite = Sprite.get(20);
		canvas.sprite.draw(g, x + 72, y + 11,
				0x14 | 0x40000000 | 0x80000000);
		canvas.sprite.draw(g, x + 120, y + 11,
				0x14 | 0x40000000 | 0x80000000);
		canvas.sprite.draw(g, x + 168, y + 11,
				0x14 | 0x40000000 | 0x80000000);
		canvas.sprite.draw(g, x + 216, y + 11,
				0x14 | 0x40000000 | 0x80000000);
		canvas.sprite.draw(g, x + 27, y + height - 8, 20);
		canvas.sprite.draw(g, x + 75, y + height - 8, 20);
		canvas.sprite.draw(g, x + 123, y + height - 8, 20);
		canvas.sprite.draw(g, x + 171, y + height - 8, 20);
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		g.setColor(0);
		g.drawLine(x, y, x + width, y);
		g.setColor(7263449);
		g.drawLine(x, y + 1, x + width, y + 1);
		g.drawLine(x, y + 2, x + width, y + 2);
		g.drawLine(x, (y + height) + 1, x + width, (y + height) + 1);
		g.drawLine(x, y + height, x + width, y + height);
		g.setColor(2716791);
		g.drawLine(x, y + 3, x + width, y + 3);
		g.drawLine(x, (y + height) - 1, x + width, (y + height) - 1);
		g.setColor(15335167);
		g.drawLine(x + 3, y + 4, (x + width) - 3, y + 4);
		g.drawLine(x + 3, (y + height) - 2, (x + width) - 3, (y + height) - 2);
		g.drawLine(x, y + 4, x, (y + height) - 2);
		g.drawLine(x + 2, y + 4, x + 2, (y + height) - 2);
		g.drawLine(x + width, y + 4, x + width, (y + height) - 2);
		g.drawLine(x + width - 2, y + 4, x + width - 2, (y + height) - 2);
		g.setColor(4615875);
		g.drawLine(x + 3, y + 5, (x + width) - 3, y + 5);
		g.drawLine(x + 3, (y + height) - 3, (x + width) - 3, (y + height) - 3);
		g.drawLine(x + 1, y + 4, x + 1, (y + height) - 2);
		g.drawLine(x + 3, y + 4, x + 3, (y + height) - 2);
		g.drawLine((x + width) - 1, y + 4, (x + width) - 1, (y + height) - 2);
		g.drawLine(x + width - 3, y + 4, (x + width) - 3, (y + height) - 2);
	}

	/**
	 * Panel height is (rows + 1) * 30 + 10, and each row adds a two-line divider 30 pixels below
	 * the previous one, starting at y + 33. With 3 rows the panel is 130 high and the dividers sit
	 * at y + 33, 63 and 93. The pause menu, drawn 10 pixels below the panel top with menuSpacing
	 * 30, places its labels at y + 10, 40, 70 and 100, one between each pair of dividers.
	 */
	public final void drawRowPanel(Graphics g, int x, int y, int width,
			int rows) {
		drawPanel(g, x, y, width, (rows + 1) * 30 + 10);
		for (int i = 0; i < rows; i++) {
			g.setColor(4615875);
			g.drawLine(x + 3, y + 33 + i * 30, (x + width) - 3, y + 33 + i * 30);
			g.setColor(15335167);
			g.drawLine(x + 3, y + 34 + i * 30, (x + width) - 3, y + 34 + i * 30);
		}
	}

	/**
	 * Fills the inside and draws border lines from the outer edge inward. The four corner pieces
	 * of sprite set 20 are drawn last, on top of the line ends. The clip is reset to the full
	 * screen both at entry and at exit.
	 */
	public final void drawPanel(Graphics g, int x, int y, int width, int height) {
		g.setColor(12313846);
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		g.fillRect(x + 2, y + 2, width - 5, height - 5);
		if (canvas.sprite != Sprite.get(20))
			canvas.sprite = Sprite.get(20);

		g.setColor(0);
		g.drawLine(x + 12, y, (x + width) - 12, y);
		g.drawLine(x + 9, y + height - 1, (x + width) - 12, y + height - 1);
		g.setColor(1395306);
		g.drawLine(x + 1, y + 3, x + 1, (y + height) - 3);
		g.drawLine(x + width - 2, y + 3, x + width - 2, (y + height) - 5);
		g.setColor(1340032);
		g.drawLine(x + 12, y + 3, (x + width) - 13, y + 3);
		g.drawLine(x + 9, y + height - 4, (x + width) - 13, (y + height) - 4);

		g.setColor(7132888);
		g.drawLine(x + 12, y + 1, (x + width) - 13, y + 1);
		g.drawLine(x + 12, y + height - 2, (x + width) - 13, (y + height) - 2);
		g.setColor(8781310);
		g.drawLine(x + 12, y + 2, (x + width) - 13, y + 2);
		g.drawLine(x + 12, y + height - 3, (x + width) - 13, (y + height) - 3);

		g.setColor(7123686);
		g.drawLine(x + 6, y + 6, x + 6, (y + height) - 9);
		g.drawLine(x + width - 7, y + 6, x + width - 7, (y + height) - 9);
		g.setColor(7449565);
		g.drawLine(x + 3, y + 6, x + 3, (y + height) - 9);
		g.drawLine(x + width - 4, y + 6, x + width - 4, (y + height) - 9);

		g.drawLine(x + 4, y + 6, x + 4, (y + height) - 9);
		g.drawLine(x + width - 5, y + 6, x + width - 5, (y + height) - 9);

		g.drawLine(x + 5, y + 6, x + 5, (y + height) - 9);
		g.drawLine(x + width - 6, y + 6, x + width - 6, (y + height) - 9);

		g.setColor(0xFFFFFF);
		g.drawLine(x + 7, y + 6, x + 7, (y + height) - 9);
		g.drawLine(x + width - 8, y + 6, x + width - 8, (y + height) - 9);

		g.drawLine(x + 9, y + 6, x + 9, (y + height) - 9);
		g.drawLine(x + width - 10, y + 6, x + width - 10, (y + height) - 9);

		g.drawLine(x + 12, y + 4, (x + width) - 13, y + 4);
		g.drawLine(x + 9, (y + height) - 5, (x + width) - 13, (y + height) - 5);
		g.drawLine(x + 2, y + 5, x + 2, (y + height) - 10);
		g.drawLine(x + width - 3, y + 5, x + width - 3, (y + height) - 10);

		g.setColor(4615875);
		g.drawLine(x + 8, y + 6, x + 8, (y + height) - 9);
		g.drawLine(x + width - 11, y + 6, x + width - 11, (y + height) - 9);
		g.drawLine(x + 10, y + 6, x + 10, (y + height) - 9);
		g.drawLine(x + width - 9, y + 6, x + width - 9, (y + height) - 9);
		g.drawLine(x + 12, y + 5, (x + width) - 13, y + 5);
		g.drawLine(x + 9, (y + height) - 6, (x + width) - 13, (y + height) - 6);

		canvas.sprite.draw(g, x, y, 4);
		canvas.sprite.draw(g, x + width, y, 4 | 0x80000000);
		canvas.sprite.draw(g, x, y + height, 4 | 0x40000000);
		canvas.sprite.draw(g, x + width, y + height,
				4 | 0x80000000 | 0x40000000);
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	}

	/**
	 * Key 65536 or 16 turns sound on at volume 40 and calls play(0, -1); key 131072 leaves it off.
	 * Both go to state 20. The key is cleared every frame, so any other key is dropped.
	 */
	public final void drawSoundPrompt(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		g.setColor(9829886);
		g.drawRect(0, 0, GameCanvas.screenWidth - 1,
				GameCanvas.screenHeight - 1);
		g.setColor(1072877);
		g.drawRect(1, 1, GameCanvas.screenWidth - 3,
				GameCanvas.screenHeight - 3);
		TextRenderer
				.drawOutlinedText(g, "是否开启声音", GameCanvas.screenWidth / 2,
						GameCanvas.screenHeight / 2, 1072877, 12647934, 0x2);
		TextRenderer.drawOutlinedText(g, "是", 20, GameCanvas.screenHeight - 20,
				1072877, 12647934, 0x2);
		TextRenderer.drawOutlinedText(g, "否", GameCanvas.screenWidth - 20,
				GameCanvas.screenHeight - 20, 1072877, 12647934, 0x2);
		int i = canvas.getPressedKey();
		switch (i) {
		case 65536:
		case 16:
			soundOn = true;
			soundPlayer.setVolume(40);
			soundPlayer.play(0, -1);
			canvas.state = 20;
			break;
		case 131072:
			soundOn = false;
			canvas.state = 20;
			break;
		}
		canvas.clearKey();
	}

	/**
	 * Drawing half of the settings dialog; handleSoundDialog reads the keys first and then calls
	 * this.
	 */
	public final void drawSoundDialog(Graphics g, int x, int y) {
		drawBackground(g, true);
		drawPanel(g, 20, GameCanvas.screenHeight / 2 - 20, 200, 50);
		g.setColor(0x000000);
		g.drawString("是否开启声音", GameCanvas.screenWidth / 2,
				GameCanvas.screenHeight / 2, 1 | 16);
		drawArrows(g, true, true);
	}

	public final void drawArrows(Graphics g, boolean leftVisible,
			boolean rightVisible) {
		if (leftVisible)
			Sprite.get(20)
					.draw(g, 5, GameCanvas.screenHeight - 30, 10);
		if (rightVisible)
			Sprite.get(20).draw(g, GameCanvas.screenWidth - 30,
					GameCanvas.screenHeight - 30, 11);
	}

	/**
	 * Unlike the startup prompt, turning sound on here only sets the volume and starts no
	 * playback, while turning it off stops the player. resumed picks the return state: 21 when
	 * set, 20 otherwise.
	 */
	public final void handleSoundDialog(Graphics g, int x, int y) {
		int i = canvas.getPressedKey();
		switch (i) {
		case 65536:
			soundOn = true;
			soundPlayer.setVolume(40);
			if (!resumed)
				canvas.state = 20;
			else
				canvas.state = 21;
			break;
		case 131072:
			soundOn = false;
			soundPlayer.stop();
			if (!resumed)
				canvas.state = 20;
			else
				canvas.state = 21;
			break;
		}
		canvas.clearKey();
		drawSoundDialog(g, x, y);
	}

	/**
	 * Replaces only the top byte of each pixel and keeps its RGB. Only the low 8 bits of alpha
	 * survive the shift; for example 0x78 turns a zero pixel into 0x78000000, black at 120/255
	 * opacity.
	 */
	public static final void setAlpha(int alpha) {
		for (int j = 0; j < pixelBuffer.length; j++)
			pixelBuffer[j] = alpha << 24 | pixelBuffer[j] & 0xffffff;

	}

	/**
	 * Blends one 20-row strip at (x, y), reading rows of screenWidth pixels from the buffer.
	 * Callers stack 16 strips at multiples of 20 to dim rows 0 to 319.
	 */
	public static final void drawPixels(Graphics g, int x, int y) {
		g.drawRGB(pixelBuffer, 0, GameCanvas.screenWidth, x, y,
				GameCanvas.screenWidth, 20, true);
	}

	/**
	 * Pause menu drawn over the table: a dimming layer, a panel with the animated figure, every
	 * label in black and the selected one again in outlined colours. Keys 4 and 8 move with
	 * wraparound, 16 or 65536 run the selected row, and 131072 goes to state 2 like row 0.
	 */
	public final void drawMainMenu(Graphics g) {
		canvas.drawTable(g);
		for (int i = 0; i < 16; i++)
			drawPixels(g, 0, i * 20);
		drawRowPanel(g, menuX - 60, menuY - 10, 140, 3);
		// Positions are fixed point with 10 fraction bits. Subtraction binds tighter than the
		// shift, so with menuX 110, posX is 65 << 10 = 66560.
		engineSprites[24][0].posX = menuX - 45 << 10;
		engineSprites[24][0].posY = menuY + 130 << 10;
		engineSprites[24][0].update();
		engineSprites[24][0].draw(g, 0, 0);
		// Animation 0 is restarted when it finishes, so the figure keeps playing while the menu is
		// open.
		if (engineSprites[24][0].isFinished())
			engineSprites[24][0].setAnimation(0);
		g.setColor(0);
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		for (int j = 0; j < 4; j++)
			g.drawString(menuLabels[j], menuX + 10, menuY + j * menuSpacing,
					1 | 16);

		TextRenderer.drawOutlinedText(g, menuLabels[cursorIndex], menuX + 10,
				menuY + cursorIndex * menuSpacing, 16775606, 15545910, 0x2);
		int k = canvas.getPressedKey();
		if (k == 4) {
			cursorIndex--;
			if (cursorIndex < 0)
				cursorIndex = menuItemCount - 1;
			canvas.clearKey();
			return;
		}
		if (k == 8) {
			cursorIndex++;
			if (cursorIndex >= menuItemCount)
				cursorIndex = 0;
			canvas.clearKey();
			return;
		}
		// Only 131072 clears the key on this path; any other unhandled key returns without
		// clearing.
		if (k != 16 && k != 65536) {
			if (k == 131072) {
				canvas.state = 2;
				canvas.clearKey();
			}
			return;
		}
		switch (cursorIndex) {
		case 0: // '\0'
			canvas.state = 2;
			break;

		case 1: // '\001'
			canvas.state = 19;
			break;

		case 2: // '\002'
			// Help: loads text section 1 and resets levelTimer so the title glyphs shake again on
			// the next screen.
			canvas.levelTimer = 0;
			textBuffer = ResourceReader.readStringWithHeader(
					"/res/string.bin", 1, scoreArray);
			textOffset = 0;
			canvas.state = 25;
			break;

		case 3: // '\003'
			// Resign clears resumed, so the settings dialog later returns to state 20. It then
			// empties 20 slots of one card row, row 1 when player 0 or player 1 is landlord and
			// row 2 otherwise, before going to state 2.
			resumed = false;
			if (Table.players[0].landlord) {
				for (int i = 0; i < 20; i++)
					canvas.table.cards[1][i] = 0;

			} else if (Table.players[1].landlord) {
				for (int i = 0; i < 20; i++)
					canvas.table.cards[1][i] = 0;

			} else {
				for (int i = 0; i < 20; i++)
					canvas.table.cards[2][i] = 0;

			}
			canvas.state = 2;
			break;
		}
		canvas.clearKey();
	}

	/**
	 * Plays the intro on a black screen, then shows the title menu. introTicks picks the phase and
	 * only grows, up to 45, so the grid phases do not repeat while it stays there. The menu shows
	 * one entry at a time between up and down arrows.
	 */
	public final void drawIntro(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		Animation anim = Animation.get(32);
		introTicks++;
		if (introTicks > 45)
			introTicks = 45;
		// Ticks 0 to 5: tile i of the 3 by 3 grid, at x = 20 + 66 * column and y = 104, 208 or
		// 312, shows frame i.
		if (introTicks < 6) {
			for (int i = 0; i < 9; i++)
				if (i < 3)
					anim.draw(g, 20 + 66 * i, 104, i, 0, 0);
				else if (i < 6)
					anim.draw(g, 20 + 66 * (i - 3), 208, i, 0, 0);
				else
					anim.draw(g, 20 + 66 * (i - 6), 312, i, 0, 0);

		} else if (introTicks < 33) {
			// Ticks 6 to 32: tile j turns while (introTicks - 6) / 3 equals j, using animation 9
			// frame (introTicks - 3) % 3, so each tile takes three ticks. Tiles already turned
			// show animation 10. At tick 12, tile 2 turns on frame 0 while tiles 0 and 1 are done.
			for (int j = 0; j < 9; j++)
				if (j < 3)
					if ((introTicks - 6) / 3 - j == 0)
						anim.draw(g, 20 + 66 * j, 104, 9, (introTicks - 3) % 3,
								0);
					else if ((introTicks - 6) / 3 - j > 0)
						anim.draw(g, 20 + 66 * j, 104, 10, 0, 0);
					else
						anim.draw(g, 20 + 66 * j, 104, j, 0, 0);
				else if (j < 6)
					if ((introTicks - 6) / 3 - j == 0)
						anim.draw(g, 20 + 66 * (j - 3), 208, 9, (introTicks - 3) % 3, 0);
					else if ((introTicks - 6) / 3 - j > 0)
						anim.draw(g, 20 + 66 * (j - 3), 208, 10, 0, 0);
					else
						anim.draw(g, 20 + 66 * (j - 3), 208, j, 0, 0);
				else if ((introTicks - 6) / 3 - j == 0)
					anim.draw(g, 20 + 66 * (j - 6), 312, 9, (introTicks - 3) % 3, 0);
				else if ((introTicks - 6) / 3 - j > 0)
					anim.draw(g, 20 + 66 * (j - 6), 312, 10, 0, 0);
				else
					anim.draw(g, 20 + 66 * (j - 6), 312, j, 0, 0);

		} else if (introTicks < 45) {
			// Ticks 33 to 44: each turned tile moves by its cursorOffsets pair times (introTicks -
			// 33). Tile 0, with {20, 30}, is 140 pixels right and 210 pixels down of its place at
			// tick 40.
			for (int k = 0; k < 9; k++)
				if (k < 3) {
					if (20 + 66 * k + cursorOffsets[k][0] * (introTicks - 33) > 0
							|| 20 + 66 * k + cursorOffsets[k][0]
									* (introTicks - 33) < 240
							|| 104 + cursorOffsets[k][1] * (introTicks - 33) > 0
							|| 104 + cursorOffsets[k][1] * (introTicks - 33) < 320)
						anim.draw(g, 20 + 66 * k + cursorOffsets[k][0]
								* (introTicks - 33), 104 + cursorOffsets[k][1]
								* (introTicks - 33), 10, 0, 0);
				} else if (k < 6) {
					if (20 + 66 * (k - 3) + cursorOffsets[k][0]
							* (introTicks - 33) > 0
							|| 20 + 66 * (k - 3) + cursorOffsets[k][0]
									* (introTicks - 33) < 240
							|| 208 + cursorOffsets[k][1] * (introTicks - 33) > 0
							|| 208 + cursorOffsets[k][1] * (introTicks - 33) < 320)
						anim.draw(g, 20 + 66 * (k - 3) + cursorOffsets[k][0]
								* (introTicks - 33), 208 + cursorOffsets[k][1]
								* (introTicks - 33), 10, 0, 0);
				} else if (20 + 66 * (k - 6) + cursorOffsets[k][0]
						* (introTicks - 33) > 0
						|| 20 + 66 * (k - 6) + cursorOffsets[k][0]
								* (introTicks - 33) < 240
						|| 312 + cursorOffsets[k][1] * (introTicks - 33) > 0
						|| 312 + cursorOffsets[k][1] * (introTicks - 33) < 320)
					anim.draw(g, 20 + 66 * (k - 6) + cursorOffsets[k][0]
							* (introTicks - 33), 312 + cursorOffsets[k][1]
							* (introTicks - 33), 10, 0, 0);

		}
		// Title menu: keys 1 or 4 step back and 2 or 8 step forward, wrapping over itemCount. 16
		// or 65536 runs the entry shown.
		if (introDone) {
			g.drawImage(deskImage, 0, 13, 20);
			Sprite.get(21).draw(g, GameCanvas.screenWidth / 2 - 5,
					GameCanvas.screenHeight - 43, 37 | 0x40000000);
			Sprite.get(21).draw(g, GameCanvas.screenWidth / 2 - 5,
					GameCanvas.screenHeight - 18, 37);
			g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			g.setColor(16449397);
			g.drawString(mainMenuItems[cursorIndex],
					GameCanvas.screenWidth / 2,
					GameCanvas.screenHeight - 40, 1 | 16);
			int l = canvas.getPressedKey();
			if (l == 1 || l == 4) {
				cursorIndex--;
				if (cursorIndex < 0)
					cursorIndex = itemCount - 1;
				canvas.clearKey();
				return;
			}
			if (l == 2 || l == 8) {
				cursorIndex++;
				if (cursorIndex >= itemCount)
					cursorIndex = 0;
				canvas.clearKey();
				return;
			}
			if (l == 16 || l == 65536) {
				switch (cursorIndex) {
				case 0: // '\0'
					// Start restarts playback if sound is on, then sets animStep to 14, so the
					// mode screen skips its reveal and opens on mode 0.
					if (soundOn) {
						soundPlayer.stop();
						soundPlayer.play(0, -1);
					}
					animStep = 14;
					modeIndex = 0;
					canvas.state = 41;
					break;

				case 1: // '\001'
					resumed = false;
					canvas.state = 19;
					break;

				// More games passes the canvas URL to openMoreGames and then sets state 20.
				case 2: // '\002'
					canvas.openMoreGames(false, GameCanvas.moreGamesUrl);
					canvas.state = 20;
					break;

				case 3: // '\003'
					textBuffer = ResourceReader.readStringWithHeader(
							"/res/string.bin", 1, scoreArray);
					textOffset = 0;
					canvas.levelTimer = 0;
					canvas.state = 25;
					break;

				// About loads text section 0 and returns before the key clearing below.
				case 4: // '\004'
					textBuffer = ResourceReader.readStringWithHeader(
							"/res/string.bin", 0, scoreArray);
					textOffset = 0;
					canvas.levelTimer = 0;
					canvas.state = 26;
					return;
					
				case 5: // '\005'
					canvas.state = 67;
					break;
				}
				canvas.clearKey();
				canvas.resetKeyQueue();
				return;
			}
		}
		// After the intro, before the first key: animation 32 is released, the desk is drawn, and
		// only key 16 sets introDone.
		if (introTicks == 45 && !introDone) {
			Animation.unload(32);
			g.drawImage(deskImage, 0, 13, 20);
			g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			g.setColor(16449397);
			// The prompt blinks on frameCount % 6 < 3: three frames on, three off.
			if (canvas.frameCount % 6 < 3)
				g.drawString("按“5”键继续", GameCanvas.screenWidth / 2,
						GameCanvas.screenHeight - 40, 1 | 16);
			int i1 = canvas.getPressedKey();
			if (i1 == 16) {
				introDone = true;
				canvas.clearKey();
				return;
			}
		}
	}

	/**
	 * Only draws the notice and sets saving; the store writes happen in saveProgress.
	 */
	public final void drawSaving(Graphics g) {
		canvas.drawTable(g);
		drawPanel(g, 25, 145, GameCanvas.screenWidth - 50, 60);
		g.setColor(0);
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		g.drawString("游戏保存中！", 160, 160, 1 | 16);
		saving = true;
	}

	/**
	 * Writes the SCORE record and this role's ITEM record; WINANDLOST is left as it is. At place 9
	 * with introShown unset, it plays animation 4 on the preview row with the current character's
	 * index and goes to state 47. Otherwise it clears introShown and goes to state 11.
	 */
	public final void saveProgress() {
		saveRoster();
		saveItems();
		saving = false;
		if (canvas.LevelMapCanvas.selected == 9 && !canvas.introShown) {
			engineSprites[canvas.character][0].setAnimation(4);
			canvas.state = 47;
			return;
		} else {
			canvas.introShown = false;
			canvas.state = 11;
		}
	}

	/**
	 * SCORE record 1 gets 50 bytes: a cleared byte and an unlocked byte per role, interleaved,
	 * then the ten slot bytes; loadRoster reads them in the same order. Exceptions are caught and
	 * ignored, so callers get no sign that a write failed.
	 */
	public final void saveRoster() {
		scoreWriter = new DataWriter();
		try {
			for (int i = 0; i < 20; i++) {
				scoreWriter.writeByte(canvas.clearedCharacters[i]);
				scoreWriter.writeByte(canvas.unlockedCharacters[i]);
			}

			for (int j = 0; j < 10; j++)
				scoreWriter.writeByte(canvas.LevelMapCanvas.slots[j]);

			byte data[] = scoreWriter.toByteArray();
			scoreStore.writeRecord(data, 1);
			scoreWriter = null;
			System.out.println((new StringBuffer())
					.append("_gs._mainActorIndex::::")
					.append(canvas.character).append(1).toString());
		} catch (Exception _ex) {
		}
	}

	/**
	 * Marks the current role active, then writes the whole WINANDLOST record: a flag byte, a money
	 * int and four count bytes per role, 180 bytes for 20 roles. loadActorFlags and clearSave use
	 * the same layout.
	 */
	public final void saveActorFlags() {
		winLoseWriter = new DataWriter();
		activeFlags[canvas.character] = 1;
		try {
			for (int i = 0; i < 20; i++) {
				winLoseWriter.writeByte(activeFlags[i]);
				winLoseWriter.writeInt(canvas.ItemPanelCanvas.getMoneyHistory()[i]);
				winLoseWriter.writeByte(canvas.landlordWins[i]);
				winLoseWriter.writeByte(canvas.landlordLosses[i]);
				winLoseWriter.writeByte(canvas.farmerWins[i]);
				winLoseWriter.writeByte(canvas.farmerLosses[i]);
			}

			byte data[] = winLoseWriter.toByteArray();
			winLoseStore.writeRecord(data, 1);
			winLoseWriter = null;
		} catch (Exception _ex) {
		}
	}

	/**
	 * ITEM record character + 1 holds 25 bytes: flag byte, gold int, two unlock-cost ints, desk
	 * and stage bytes, then 10 item counts. loadItems and clearSave use the same layout.
	 */
	public final void saveItems() {
		// The flag is set in memory as well as written, so selectRole offers to continue this role
		// without reloading the record.
		itemFlags[canvas.character] = 1;
		itemWriter = new DataWriter();
		try {
			itemWriter.writeByte(itemFlags[canvas.character]);
			itemWriter.writeInt(canvas.ItemPanelCanvas.gold);
			itemWriter.writeInt(canvas.playerGold[1]);
			itemWriter.writeInt(canvas.playerGold[2]);
			itemWriter.writeByte(canvas.LevelMapCanvas.defaultIndex);
			itemWriter.writeByte(canvas.LevelMapCanvas.maxSelectable);
			for (int i = 0; i < 10; i++)
				itemWriter.writeByte(GameCanvas.itemCounts[i]);

			byte data[] = itemWriter.toByteArray();
			itemStore.writeRecord(data, canvas.character + 1);
			itemWriter = null;
		} catch (Exception _ex) {
		}
	}

	/**
	 * NEEDACTIVE record 1 holds activeFlag as its only byte; loadFlag reads it back at loading
	 * step 28.
	 */
	public final void saveFlag() {
		activeWriter = new DataWriter();
		try {
			activeWriter.writeByte(activeFlag);
			byte data[] = activeWriter.toByteArray();
			activeStore.writeRecord(data, 1);
			activeWriter = null;
		} catch (Exception _ex) {
		}
	}

	/**
	 * A record of length 1 means no save: the method returns false and leaves the canvas arrays
	 * unchanged. On a read error the values read so far stay in place and it still returns true.
	 */
	public final boolean loadRoster() {
		byte data[] = scoreStore.readRecord(1);
		if (data.length == 1) {
			return false;
		} else {
			scoreReader = new DataReader(data);
			try {
				for (int i = 0; i < 20; i++) {
					canvas.clearedCharacters[i] = scoreReader.readByte();
					canvas.unlockedCharacters[i] = scoreReader.readByte();
				}

				for (int j = 0; j < 10; j++)
					canvas.LevelMapCanvas.slots[j] = scoreReader.readByte();

				scoreReader = null;
				return true;
			} catch (Exception _ex) {
				System.out.println(_ex);
				return true;
			}
		}
	}

	/**
	 * Same conventions as loadRoster. The int of each 9-byte entry goes into moneyHistory.
	 */
	public final boolean loadActorFlags() {
		byte data[] = winLoseStore.readRecord(1);
		if (data.length == 1) {
			return false;
		} else {
			winLoseReader = new DataReader(data);
			try {
				for (int i = 0; i < 20; i++) {
					activeFlags[i] = winLoseReader.readByte();
					canvas.ItemPanelCanvas.moneyHistory[i] = winLoseReader
							.readInt();
					canvas.landlordWins[i] = winLoseReader.readByte();
					canvas.landlordLosses[i] = winLoseReader.readByte();
					canvas.farmerWins[i] = winLoseReader.readByte();
					canvas.farmerLosses[i] = winLoseReader.readByte();
				}

				winLoseReader = null;
				return true;
			} catch (Exception _ex) {
				System.out.println(_ex);
				return true;
			}
		}
	}

	/**
	 * Reads ITEM record character + 1 in the order saveItems writes it. With no saved record
	 * (length 1), only gold is set, to 100, and itemFlags keeps its current value, which
	 * selectRole then checks.
	 */
	public final boolean loadItems() {
		byte data[] = itemStore.readRecord(canvas.character + 1);
		if (data.length == 1) {
			canvas.ItemPanelCanvas.gold = 100;
			return false;
		} else {
			itemReader = new DataReader(data);
			try {
				itemFlags[canvas.character] = itemReader.readByte();
				canvas.ItemPanelCanvas.gold = itemReader.readInt();
				canvas.playerGold[1] = itemReader.readInt();
				canvas.playerGold[2] = itemReader.readInt();
				canvas.LevelMapCanvas.defaultIndex = itemReader.readByte();
				canvas.LevelMapCanvas.maxSelectable = itemReader.readByte();
				for (int i = 0; i < 10; i++)
					GameCanvas.itemCounts[i] = itemReader.readByte();

				itemReader = null;
				return true;
			} catch (Exception _ex) {
				System.out.println(_ex);
				return true;
			}
		}
	}

	/**
	 * Reads the first byte with no length check. If reading fails, the exception is printed and
	 * activeFlag keeps its value; the method always returns true.
	 */
	public final boolean loadFlag() {
		byte data[] = activeStore.readRecord(1);
		activeReader = new DataReader(data);
		try {
			activeFlag = activeReader.readByte();
			activeReader = null;
		} catch (Exception _ex) {
			System.out.println(_ex);
		}
		return true;
	}

	/**
	 * Left inset for description text; wrapped text is given a width of screenWidth - 2 * margin.
	 */
	private int margin;

	/**
	 * Y of the title bar in the place dialogue.
	 */
	int panelY;

	/**
	 * Visible rows of the role list, 6, the same row count drawRoleSelect passes to drawListFrame.
	 */
	int rowCount;

	/**
	 * Y of the first visible role row and top of the list clip.
	 */
	private int listTop;

	/**
	 * Y of role 0's name. It moves by 24 for each row the list scrolls, so the name of role i sits
	 * at listY + i * 24.
	 */
	private int listY;

	/**
	 * Comma-separated parts of the current place text, rebuilt each frame by drawDialogue.
	 */
	String wrappedLines[];

	/**
	 * Item selected in the continue menu: 0 continues, 1 starts a new game. selectRole sets it to
	 * 0 before entering that menu.
	 */
	private int continueIndex;

	/**
	 * Place dialogue shown before a level. It runs a 29-frame progress fill, loads missing map
	 * images meanwhile, then waits for key 16 to load the level. continueMode chooses the state
	 * that follows.
	 */
	public final void drawDialogue(Graphics g, int continueMode) {
		drawBackground(g, true);
		int i1;
		// Text starts at y 80 for places 0 and 1 and at y 40 for the rest.
		if (canvas.LevelMapCanvas.selected != 0 && canvas.LevelMapCanvas.selected != 1)
			i1 = 40;
		else
			i1 = 80;
		drawTitleBar(g, 20, panelY, 200, loadProgress);
		wrappedLines = TextRenderer.splitString(
				optionNames[canvas.LevelMapCanvas.selected], "，");
		// Each comma part becomes a vertical column of characters 20 pixels apart. Columns run
		// right to left from screenWidth / 2 + parts * 10, so three parts give columns at the
		// centre plus 30, plus 10 and minus 10.
		int j1 = GameCanvas.screenWidth / 2 + wrappedLines.length * 10;
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		g.setColor(0);
		for (int k1 = 0; k1 < wrappedLines.length; k1++)
			for (int l1 = 0; l1 < wrappedLines[k1].length(); l1++)
				TextRenderer.drawOutlinedText(g, TextRenderer.charAsString(
						wrappedLines[k1], l1), j1 - k1 * 20,
						i1 + l1 * 20, 16709042, 0, 0x1);

		// The fill grows for 29 frames to 174 pixels, the same length the loader bar reaches.
		if (scrollIndex < 29)
			loadProgress += 6;
		if (scrollIndex == 29) {
			TextRenderer.drawOutlinedText(g, "按“5”键继续",
					GameCanvas.screenWidth / 2,
					GameCanvas.screenHeight - 30, 16709042, 0, 0x2);
			waitingForKey = true;
		} else {
			// While the fill grows, map resources for the place are loaded whenever either canvas
			// image is still missing.
			if (canvas.background == null || canvas.bottomImage == null) {
				System.out.println((new StringBuffer())
						.append("_curPlace::").append(canvas.LevelMapCanvas.selected)
						.toString());
				canvas.LevelMapCanvas.loadMapResources(canvas.LevelMapCanvas.selected);
			}
			scrollIndex++;
		}
		int i2 = canvas.getPressedKey();
		if (waitingForKey && i2 == 16) {
			// Sets animation 5 on preview rows 0 to 19, all of which were opened during loading.
			for (int j2 = 0; j2 < 20; j2++)
				engineSprites[j2][0].setAnimation(5);

			scrollIndex = 0;
			loadProgress = 0;
			waitingForKey = false;
			canvas.loadLevel();
			if (canvas.storyMode) {
				canvas.unlockSkills();
				// Skill names and descriptions are replaced by the item panel's lists when those
				// are not null and kept otherwise; a null field is filled either way.
				if (canvas.skillNames == null
						|| canvas.ItemPanelCanvas.heldNames() != null)
					canvas.skillNames = canvas.ItemPanelCanvas
							.heldNames();
				if (canvas.skillDescriptions == null
						|| canvas.ItemPanelCanvas.heldDescriptions() != null)
					canvas.skillDescriptions = canvas.ItemPanelCanvas
							.heldDescriptions();
			}
			resumed = true;
			// continueMode 0 goes to state 59 with pauseIndex 0 in story mode, or to state 1
			// otherwise; any other value goes to state 54.
			if (continueMode == 0)
				if (canvas.storyMode) {
					canvas.pauseIndex = 0;
					canvas.state = 59;
				} else {
					canvas.clearKey();
					canvas.state = 1;
				}
			else
				canvas.state = 54;
			canvas.clearKey();
			return;
		}
	}

	/**
	 * Pages through textBuffer: drawTextLines draws from textOffset using header values 1 to 4 and
	 * reports whether the end was reached. Key 65536 shows the next page, wrapping to the start
	 * after the last one. 0x20000 drops the text and returns to state 20 or 21 depending on
	 * resumed. selectMode picks which glyph pair titles the page. Keys come from pollKey here, not
	 * getPressedKey.
	 */
	public final void drawSelectRole(Graphics g, int selectMode) {
		drawHud(g, true);
		if (canvas.sprite != Sprite.get(21))
			canvas.sprite = Sprite.get(21);
		if (selectMode == 0) {
			canvas.sprite.draw(g, GameCanvas.screenWidth / 2 - 30,
					digitLeft, 0x33);
			canvas.sprite.draw(g, GameCanvas.screenWidth / 2, digitRight,
					0x34);
		} else {
			canvas.sprite.draw(g, GameCanvas.screenWidth / 2 - 30,
					digitLeft2, 0x35);
			canvas.sprite.draw(g, GameCanvas.screenWidth / 2,
					digitRight2, 0x36);
		}
		if (scoreArray[0] > scoreArray[1])
			drawArrows(g, true, true);
		else
			drawArrows(g, false, true);
		g.setColor(0);
		boolean done = TextRenderer.drawTextLines(g, textBuffer, textOffset,
				scoreArray[1], scoreArray[2], scoreArray[3], scoreArray[4], 20);

		int key = canvas.pollKey();
		if (key == 65536) {
			if (done)
				textOffset = 0;
			else
				textOffset += scoreArray[1];
			canvas.resetKeyQueue();
			canvas.clearKey();
			return;
		}
		if (key == 0x20000) {
			textOffset = 0;
			if (!resumed)
				canvas.state = 20;
			else
				canvas.state = 21;
			textBuffer = null;
			canvas.resetKeyQueue();
			canvas.clearKey();
			return;
		}
	}

	/**
	 * Mode screen: frames, an animated card pair, the mode bubble and description, and four title
	 * glyphs. animStep picks the phase each frame, and both modes run the same phases with
	 * different animations and text. After each frame animStep advances up to 19 and then wraps to
	 * 10, so frames 10 to 19 loop.
	 */
	public final void drawSelectMode(Graphics g) {
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		drawHud(g, false);
		drawPanel(g, 8, 210, 225, 100);
		drawBox(g, 4, 28, 230, 179);
		Animation anim = Animation.get(25);
		if (modeIndex == 0) {
			// Steps 0 and 1: the glyphs shake and the right card plays animation 5 (mode 0) or 2
			// (mode 1) on frame animStep.
			if (animStep < 2) {
				int cc1 = canvas.table.random.nextBounded(3);
				int cc2 = canvas.table.random.nextBounded(3);
				digitLeft = 8 - cc2;
				digitRight = 8 - cc1;
				digitLeft2 = 8 - cc2;
				digitRight2 = 8 - cc1;
				anim.draw(g, GameCanvas.screenWidth / 2 - 15,
						GameCanvas.screenHeight / 2 - 38, 6, 0, 0);
				anim.draw(g, GameCanvas.screenWidth / 2 + 15,
						GameCanvas.screenHeight / 2 - 25, 5, animStep, 0);
			} else if (animStep < 4) {
				digitLeft = 8;
				digitRight = 8;
				digitLeft2 = 8;
				digitRight2 = 8;
				anim.draw(g, GameCanvas.screenWidth / 2 - 15 - animStep * 10,
						GameCanvas.screenHeight / 2 - 38 - animStep * 10, 6, 0,
						0);
				anim.draw(g, GameCanvas.screenWidth / 2 + 15 + animStep * 10,
						(GameCanvas.screenHeight / 2 - 25) + animStep * 10, 6,
						0, 0);
			} else if (animStep < 7) {
				anim.draw(g, (GameCanvas.screenWidth / 2 + 15)
						- (animStep - 2) * 15 + 30,
						(GameCanvas.screenHeight / 2 - 25)
								- (animStep - 2) * 10 + 10 + 17, 6, 0, 0);
				anim.draw(g, (GameCanvas.screenWidth / 2 - 15)
						+ (animStep - 2) * 15 - 30,
						(GameCanvas.screenHeight / 2 - 38)
								+ (animStep - 2) * 10 - 10 - 17, 6, 0, 0);
			} else if (animStep < 10) {
				anim.draw(g, GameCanvas.screenWidth / 2 - 15,
						GameCanvas.screenHeight / 2 - 38, 6, 0, 0);
				g.setClip(0, 0, GameCanvas.screenWidth,
						GameCanvas.screenHeight);
				g.setColor(13499644);
				g.fillRect(GameCanvas.screenWidth / 2 - 40, 70, 110, 110);
				anim.draw(g, GameCanvas.screenWidth / 2 + 15,
						GameCanvas.screenHeight / 2 - 25, 0, animStep - 7, 0);
			} else {
				anim.draw(g, GameCanvas.screenWidth / 2 - 15,
						GameCanvas.screenHeight / 2 - 38, 6, 0, 0);
				g.setClip(0, 0, GameCanvas.screenWidth,
						GameCanvas.screenHeight);
				g.setColor(13499644);
				g.fillRect(GameCanvas.screenWidth / 2 - 40, 70, 110, 110);
				anim.draw(g, GameCanvas.screenWidth / 2 + 15,
						GameCanvas.screenHeight / 2 - 25, 1, animStep - 10, 0);
				canvas.drawBubble(g, GameCanvas.screenWidth / 2 + 28, 60, 80,
						15);
				Sprite.get(21).draw(
						g,
						GameCanvas.screenWidth / 2 + 28 + 21,
						77,
						36 | 0x80000000);
				g.setClip(0, 0, GameCanvas.screenWidth,
						GameCanvas.screenHeight);
				g.setColor(0);
				g.drawString("仙迷模式", GameCanvas.screenWidth / 2 + 33, 60,
						0x4 | 0x10);
				// Four description lines fit in the box, so the scroll limit is the wrapped line
				// count minus 4; with 9 lines, scrollPos runs from 0 to 5.
				maxScroll = TextRenderer.countWrappedLines(g,
						"为仙剑粉丝倾心打造的专属模式，历代仙剑经典人物悉数登场，失传绝技“飞龙探云手”“乾坤一掷”一一再现人间，通过考验后还能使用重楼、玄霄等经典反派与正道高手于五灵六界一决雌雄。",
						GameCanvas.screenWidth - margin * 2) - 4;
				// At the top only the lower arrow shows, at the limit only the flipped upper one,
				// and in between both.
				if (scrollPos == 0)
					Sprite.get(21).draw(g,
							GameCanvas.screenWidth / 2 - 5, 300, 37);
				else if (scrollPos == maxScroll)
					Sprite.get(21).draw(g,
							GameCanvas.screenWidth / 2 - 5, 220,
							37 | 0x40000000);
				else {
					Sprite.get(21).draw(g,
							GameCanvas.screenWidth / 2 - 5, 220,
							37 | 0x40000000);
					Sprite.get(21).draw(g,
							GameCanvas.screenWidth / 2 - 5, 300, 37);
				}
				g.setClip(0, 0, GameCanvas.screenWidth,
						GameCanvas.screenHeight);
				TextRenderer.drawWrappedText(g,
						"为仙剑粉丝倾心打造的专属模式，历代仙剑经典人物悉数登场，失传绝技“飞龙探云手”“乾坤一掷”一一再现人间，通过考验后还能使用重楼、玄霄等经典反派与正道高手于五灵六界一决雌雄。",
						scrollPos, 4,
						margin + 2, GameCanvas.screenHeight / 2 + 60,
						GameCanvas.screenWidth - margin * 2, 18);
			}
			// Reaching 19 wraps to 10, so the loop never replays the reveal.
			if (animStep <= 18)
				animStep++;
			else
				animStep = 10;
		} else {
			if (animStep < 2) {
				int cc1 = canvas.table.random.nextBounded(3);
				int cc2 = canvas.table.random.nextBounded(3);
				digitLeft = 8 - cc2;
				digitRight = 8 - cc1;
				digitLeft2 = 8 - cc2;
				digitRight2 = 8 - cc1;
				anim.draw(g, GameCanvas.screenWidth / 2 - 15,
						GameCanvas.screenHeight / 2 - 38, 6, 0, 0);
				anim.draw(g, GameCanvas.screenWidth / 2 + 15,
						GameCanvas.screenHeight / 2 - 25, 2, animStep, 0);
			} else if (animStep < 4) {
				digitLeft = 8;
				digitRight = 8;
				digitLeft2 = 8;
				digitRight2 = 8;
				anim.draw(g, GameCanvas.screenWidth / 2 - 15 - animStep * 10,
						GameCanvas.screenHeight / 2 - 38 - animStep * 10, 6, 0,
						0);
				anim.draw(g, GameCanvas.screenWidth / 2 + 15 + animStep * 10,
						(GameCanvas.screenHeight / 2 - 25) + animStep * 10, 6,
						0, 0);
			} else if (animStep < 7) {
				anim.draw(g, (GameCanvas.screenWidth / 2 + 15)
						- (animStep - 2) * 15 + 30,
						(GameCanvas.screenHeight / 2 - 25)
								- (animStep - 2) * 10 + 10 + 17, 6, 0, 0);
				anim.draw(g, (GameCanvas.screenWidth / 2 - 15)
						+ (animStep - 2) * 15 - 30,
						(GameCanvas.screenHeight / 2 - 38)
								+ (animStep - 2) * 10 - 10 - 17, 6, 0, 0);
			} else if (animStep < 10) {
				anim.draw(g, GameCanvas.screenWidth / 2 - 15,
						GameCanvas.screenHeight / 2 - 38, 6, 0, 0);
				g.setClip(0, 0, GameCanvas.screenWidth,
						GameCanvas.screenHeight);
				g.setColor(13499644);
				g.fillRect(GameCanvas.screenWidth / 2 - 40, 70, 110, 110);
				anim.draw(g, GameCanvas.screenWidth / 2 + 15,
						GameCanvas.screenHeight / 2 - 25, 3, animStep - 7, 0);
			} else {
				anim.draw(g, GameCanvas.screenWidth / 2 - 15,
						GameCanvas.screenHeight / 2 - 38, 6, 0, 0);
				g.setClip(0, 0, GameCanvas.screenWidth,
						GameCanvas.screenHeight);
				g.setColor(13499644);
				g.fillRect(GameCanvas.screenWidth / 2 - 40, 70, 110, 110);
				anim.draw(g, GameCanvas.screenWidth / 2 + 15,
						GameCanvas.screenHeight / 2 - 25, 4, animStep - 10, 0);
				canvas.drawBubble(g, GameCanvas.screenWidth / 2 + 28, 60, 80,
						15);
				Sprite.get(21).draw(
						g,
						GameCanvas.screenWidth / 2 + 28 + 21,
						77,
						36 | 0x80000000);
				g.setClip(0, 0, GameCanvas.screenWidth,
						GameCanvas.screenHeight);
				g.setColor(0);
				g.drawString("积分模式", GameCanvas.screenWidth / 2 + 33, 60,
						0x4 | 0x10);
				g.setColor(0);
				TextRenderer
						.drawWrappedText(
								g,
								"正统的斗地主模式，获胜即可获得积分，无技能及道具辅助。",
								0,
								TextRenderer
										.countWrappedLines(
												g,
												"正统的斗地主模式，获胜即可获得积分，无技能及道具辅助。",
												GameCanvas.screenWidth
														- margin * 2),
								margin + 2, GameCanvas.screenHeight / 2 + 60,
								GameCanvas.screenWidth - margin * 2, 18);
			}
			if (animStep <= 18)
				animStep++;
			else
				animStep = 10;
		}
		if (canvas.sprite != Sprite.get(21))
			canvas.sprite = Sprite.get(21);
		g.setColor(0xff, 0xff, 0);
		canvas.sprite.draw(g, GameCanvas.screenWidth / 2 - 45,
				digitLeft, 0x2b);
		canvas.sprite.draw(g, GameCanvas.screenWidth / 2 - 22,
				digitRight, 0x2c);
		canvas.sprite.draw(g, GameCanvas.screenWidth / 2 + 1,
				digitLeft2, 0x2d);
		canvas.sprite.draw(g, GameCanvas.screenWidth / 2 + 24,
				digitRight2, 0x2e);

		int i1 = canvas.getPressedKey();
		// Changing mode restarts the reveal from step 0.
		if (i1 == 1) {
			animStep = 0;
			modeIndex--;
			if (modeIndex < 0)
				modeIndex = 1;
		} else if (i1 == 2) {
			animStep = 0;
			modeIndex++;
			if (modeIndex > 1)
				modeIndex = 0;
		} else if (i1 == 4) {
			// Keys 4 and 8 scroll the description, clamped to 0 and maxScroll.
			scrollPos--;
			if (scrollPos < 0)
				scrollPos = 0;
		} else if (i1 == 8) {
			scrollPos++;
			if (scrollPos > maxScroll)
				scrollPos = maxScroll;
		} else if ((i1 == 16 || i1 == 65536) && (animStep >= 10 || animStep == 0)) {
			if (modeIndex == 1) {
				canvas.hintEnabled = true;
				canvas.storyMode = false;
			} else {
				canvas.storyMode = true;
				canvas.hintEnabled = false;
			}
			animStep = 0;
			// Resets row 19, the preview of role 0, to animation 4, and resets levelTimer so the
			// next screen starts with a shaking title.
			engineSprites[19][0].setAnimation(4);
			canvas.levelTimer = 0;
			canvas.state = 47;
		} else if (i1 == 0x20000)
			canvas.state = 20;
		canvas.clearKey();
	}

	/**
	 * Two-item menu over the dimmed role screen, toggled with keys 4 and 8. Continue sets resumed
	 * and goes to state 24 in the hintEnabled mode or 11 otherwise; new game goes to state 66.
	 * 0x20000 returns to state 47, the state drawSelectMode enters on confirm.
	 */
	public final void drawContinueMenu(Graphics g) {
		drawRoleSelect(g);
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		for (int i = 0; i < 16; i++)
			drawPixels(g, 0, i * 20);

		drawRowPanel(g, 65, GameCanvas.screenHeight / 2 - 30, 120, 1);
		if (continueIndex == 0) {
			TextRenderer.drawOutlinedText(g, "继续游戏",
					GameCanvas.screenWidth / 2 - 30,
					GameCanvas.screenHeight / 2 - 19, 16775606, 14305116, 0x3);
			g.setColor(0);
			g.drawString("新的游戏", GameCanvas.screenWidth / 2 - 30,
					GameCanvas.screenHeight / 2 + 11, 0x4 | 0x10);
		} else {
			g.setColor(0);
			g.drawString("继续游戏", GameCanvas.screenWidth / 2 - 30,
					GameCanvas.screenHeight / 2 - 19, 0x4 | 0x10);
			TextRenderer.drawOutlinedText(g, "新的游戏",
					GameCanvas.screenWidth / 2 - 30,
					GameCanvas.screenHeight / 2 + 11, 16775606, 14305116, 0x3);
		}
		int i1 = canvas.getPressedKey();
		if (i1 == 4) {
			animStep = 0;
			continueIndex--;
			if (continueIndex < 0)
				continueIndex = 1;
		} else if (i1 == 8) {
			animStep = 0;
			continueIndex++;
			if (continueIndex > 1)
				continueIndex = 0;
		} else if (i1 == 16 || i1 == 65536) {
			if (continueIndex == 0) {
				canvas.clearKey();
				animStep = 0;
				resumed = true;
				if (canvas.hintEnabled)
					canvas.state = 24;
				else
					canvas.state = 11;
			} else {
				canvas.state = 66;
			}
		} else if (i1 == 0x20000)
			canvas.state = 47;
		canvas.clearKey();
	}

	/**
	 * Asks before wiping the current role's progress; the role screen is drawn dimmed underneath.
	 */
	public final void drawConfirmClear(Graphics g) {
		drawRoleSelect(g);
		g.setColor(0);
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		for (int i = 0; i < 16; i++)
			drawPixels(g, 0, i * 20);
		canvas.MenuScreenCanvas.drawPanel(g, 10, 200, GameCanvas.screenWidth - 20, 85);
		g.setColor(0);
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		int lines = TextRenderer.countWrappedLines(g, confirmText, 160);
		TextRenderer.drawWrappedText(g, confirmText, 0, lines, 40, 210, 150, 18);
		drawArrows(g, true, true);
		int key = canvas.getPressedKey();
		if (key != 16 && key != 65536) {
			// Only 131072 clears the key here; it returns to state 46, which selectRole also
			// enters when a save exists.
			if (key == 131072) {
				canvas.state = 46;
				canvas.clearKey();
			}
			return;
		}
		// In the hintEnabled mode: a new random place, zero gold and state 24. Otherwise: place,
		// default and stage indices set to 0, an empty inventory and state 68. In both cases
		// clearSave then rewrites the role's record.
		if (canvas.hintEnabled) {
			canvas.state = 24;
			canvas.LevelMapCanvas.selected = canvas.LevelMapCanvas.randomIndex(canvas.character);
			canvas.ItemPanelCanvas.gold = 0;
		} else {
			canvas.state = 68;
			canvas.LevelMapCanvas.selected = 0;
			canvas.LevelMapCanvas.defaultIndex = 0;
			canvas.LevelMapCanvas.maxSelectable = 0;
			canvas.ItemPanelCanvas.clearInventory();
		}
		animStep = 0;
		clearSave(canvas.character + 1);
		canvas.clearKey();
	}

	/**
	 * Lists count names 24 pixels apart from top inside a 100 by 150 clip at (x, y), then redraws
	 * names[selected] in red at y + row * 24. The selected description is wrapped below the screen
	 * middle, in a width of the screen width minus 2 * x.
	 */
	public final void drawOptionList(Graphics g, int x, int y, int top,
			String names[], String descriptions[], int selected, int row,
			int count) {
		g.setColor(0);
		g.setClip(x, y, 100, 150);
		for (int i = 0; i < count; i++)
			g.drawString(names[i], x, top + i * 24, 20);
		g.setColor(16711680);
		g.drawString(names[selected], x, y + row * 24, 20);
		int lines = TextRenderer.countWrappedLines(g, descriptions[selected],
				GameCanvas.screenWidth - x * 2);
		g.setColor(0);
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		TextRenderer.drawWrappedText(g, descriptions[selected], 0, lines,
				x + 2, GameCanvas.screenHeight / 2 + 60,
				GameCanvas.screenWidth - x * 2, 18);
	}

	/**
	 * Role screen: a list of all 20 roles, a preview animation, and either story text or the
	 * role's saved stats. Keys are handled separately by handleRoleSelectKeys.
	 */
	public final void drawRoleSelect(Graphics g) {
		// Roles 0 to 14 have a single description page, so the page is forced back to 0 for them.
		if (selectedRole < 15)
			pageIndex = 0;
		drawHud(g, false);
		drawPanel(g, 7, 200, 225, 110);
		drawListFrame(g, 5, 28, 6);
		// Role 0 previews with row 19 and role n with row n - 1. Positions are fixed point with 10
		// fraction bits: 141312 is 138 << 10.
		if (selectedRole == 0) {
			engineSprites[19][0].update();
			engineSprites[19][0].posX = 141312;
			engineSprites[19][0].posY = 97280;
			engineSprites[19][0].draw(g, 0, 0);
			if (engineSprites[19][0].isFinished())
				engineSprites[19][0].setAnimation(4);
		} else {
			engineSprites[selectedRole - 1][0].update();
			engineSprites[selectedRole - 1][0].posX = 141312;
			engineSprites[selectedRole - 1][0].posY = 122880;
			engineSprites[selectedRole - 1][0].draw(g, 0, 0);
			if (engineSprites[selectedRole - 1][0].isFinished())
				engineSprites[selectedRole - 1][0].setAnimation(4);
		}
		g.setColor(11530751);
		g.fillRect(138, 180, 80, 13);
		drawBox(g, 133, 29, 103, 170);
		if (canvas.sprite != Sprite.get(21))
			canvas.sprite = Sprite.get(21);
		canvas.sprite.draw(g, GameCanvas.screenWidth / 2 - 45,
				digitLeft, 39);
		canvas.sprite.draw(g, GameCanvas.screenWidth / 2 - 22,
				digitRight, 40);
		canvas.sprite.draw(g, GameCanvas.screenWidth / 2 + 1,
				digitLeft2, 41);
		canvas.sprite.draw(g, GameCanvas.screenWidth / 2 + 24,
				digitRight2, 42);
		canvas.sprite.draw(g, 140, 180, 92);
		g.setColor(0);
		// All 20 names are drawn at listY + i * 24, and the 140-pixel clip from listTop shows only
		// the rows in the window.
		g.setClip(margin, listTop, 100, 140);
		for (int i = 0; i < 20; i++)
			g.drawString(GameCanvas.characterNames[i], margin + 20, listY + i * 24,
					20);
		// Locked roles other than role 0 get a grey name at the cursor; unlocked ones also get an
		// outlined name.
		if (canvas.unlockedCharacters[selectedRole] != 1 && selectedRole != 0) {
			g.setColor(9015184);
		} else {
			g.setColor(14305116);
			TextRenderer.drawOutlinedText(g, GameCanvas.characterNames[selectedRole],
					margin + 20, listTop + rowIndex * 24, 16775606, 14305116,
					0x3);
		}
		g.drawString(GameCanvas.characterNames[selectedRole], margin + 20,
				listTop + rowIndex * 24, 20);
		// Story mode shows the role title split on full stops, two sentences per page, the second
		// one 36 pixels lower (two 18-pixel lines).
		if (canvas.storyMode) {
			descLines = TextRenderer.splitString(
					GameCanvas.characterTitles[selectedRole], "。");
			g.setColor(0);
			g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			if (pageIndex == 0) {
				int lines = TextRenderer.countWrappedLines(g, descLines[0],
						GameCanvas.screenWidth - margin * 2);
				TextRenderer.drawWrappedText(g, descLines[0], 0, lines,
						margin + 2, GameCanvas.screenHeight / 2 + 55,
						GameCanvas.screenWidth - margin * 2, 18);
				if (descLines.length > 1) {
					lines = TextRenderer.countWrappedLines(g, descLines[1],
							GameCanvas.screenWidth - margin * 2);
					TextRenderer.drawWrappedText(g, descLines[1], 0, lines,
							margin + 2, GameCanvas.screenHeight / 2 + 55 + 36,
							GameCanvas.screenWidth - margin * 2, 18);
				}
			} else {
				if (descLines.length > 2) {
					int lines = TextRenderer.countWrappedLines(g, descLines[2],
							GameCanvas.screenWidth - margin * 2);
					TextRenderer.drawWrappedText(g, descLines[2], 0, lines,
							margin + 2, GameCanvas.screenHeight / 2 + 55,
							GameCanvas.screenWidth - margin * 2, 18);
				}
				if (descLines.length > 3) {
					int lines = TextRenderer.countWrappedLines(g, descLines[3],
							GameCanvas.screenWidth - margin * 2);
					TextRenderer.drawWrappedText(g, descLines[3], 0, lines,
							margin + 2, GameCanvas.screenHeight / 2 + 55 + 36,
							GameCanvas.screenWidth - margin * 2, 18);
				}
			}
			g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		} else {
			// Otherwise shows the role's saved money and its wins and losses as landlord and as
			// farmer.
			g.setColor(0);
			g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			g.drawString("当前金钱：", margin + 2,
					GameCanvas.screenHeight / 2 + 55, 20);
			TextRenderer.drawNumber(g, Sprite.get(21),
					GameCanvas.screenWidth / 2 + 20,
					GameCanvas.screenHeight / 2 + 60,
					canvas.ItemPanelCanvas.moneyHistory[selectedRole], false);
			g.drawString("地主", margin + 2, GameCanvas.screenHeight / 2 + 75, 20);
			g.drawString("胜：", margin + 50, GameCanvas.screenHeight / 2 + 75, 20);
			TextRenderer.drawNumber(g, Sprite.get(21), margin + 90,
					GameCanvas.screenHeight / 2 + 80,
					canvas.landlordWins[selectedRole], true);
			g.drawString("负：", GameCanvas.screenWidth / 2 + 20,
					GameCanvas.screenHeight / 2 + 75, 20);
			TextRenderer.drawNumber(g, Sprite.get(21),
					GameCanvas.screenWidth / 2 + 60,
					GameCanvas.screenHeight / 2 + 80,
					canvas.landlordLosses[selectedRole], true);
			g.drawString("农民", margin + 2, GameCanvas.screenHeight / 2 + 95, 20);
			g.drawString("胜：", margin + 50, GameCanvas.screenHeight / 2 + 95, 20);
			TextRenderer.drawNumber(g, Sprite.get(21), margin + 90,
					GameCanvas.screenHeight / 2 + 100,
					canvas.farmerWins[selectedRole], true);
			g.drawString("负：", GameCanvas.screenWidth / 2 + 20,
					GameCanvas.screenHeight / 2 + 95, 20);
			TextRenderer.drawNumber(g, Sprite.get(21),
					GameCanvas.screenWidth / 2 + 60,
					GameCanvas.screenHeight / 2 + 100,
					canvas.farmerLosses[selectedRole], true);
		}
		if (showLocked)
			drawLockedNotice(g);
		// Page count is 1 for roles 0 to 14 and 2 for the others.
		if (canvas.storyMode) {
			if (selectedRole < 15)
				maxScroll = 1;
			else
				maxScroll = 2;
			// Page indicator: current page and page count
			TextRenderer.drawNumber(g, Sprite.get(21),
					GameCanvas.screenWidth / 2 - 10,
					GameCanvas.screenHeight - 30, pageIndex + 1, false);
			TextRenderer.drawNumber(g, Sprite.get(21),
					GameCanvas.screenWidth / 2 + 10,
					GameCanvas.screenHeight - 30, maxScroll, false);
			Sprite.get(21).draw(g, GameCanvas.screenWidth / 2 - 5,
					GameCanvas.screenHeight - 30, 93);
		}
	}

	/**
	 * Called each frame while showLocked is set. On the eleventh call tickCounter passes 10, is
	 * reset, and the notice is hidden.
	 */
	public final void drawLockedNotice(Graphics g) {
		tickCounter++;
		drawPanel(g, 50, GameCanvas.screenHeight / 2 - 25, 140, 50);
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		g.setColor(0);
		g.drawString("该人物未激活", 65, GameCanvas.screenHeight / 2 - 5, 20);
		if (tickCounter > 10) {
			tickCounter = 0;
			showLocked = false;
		}
	}

	/**
	 * Key handling for the role screen, called separately from drawRoleSelect; the key is cleared
	 * at the end whatever it was.
	 */
	public final void handleRoleSelectKeys() {
		int key = canvas.getPressedKey();
		switch (key) {
		// Keys 1 and 2 flip description pages in story mode; page 1 is allowed only when there are
		// more than two sentences.
		case 1:
			if (canvas.storyMode)
				pageIndex = 0;
			break;
		case 2:
			if (canvas.storyMode && descLines.length > 2)
				pageIndex = 1;
			break;
		// Up moves the cursor; in the top row the list scrolls instead, unless role 0 was already
		// selected. Example: rowIndex 0 on role 6 moves to role 5 and raises listY by 24, so role
		// 5 appears in the top row.
		case 4:
			selectedRole--;
			rowIndex--;
			if (rowIndex < 0) {
				rowIndex = 0;
				if (selectedRole >= 0)
					listY += 24;
			}
			if (selectedRole < 0)
				selectedRole = 0;
			if (selectedRole == 0) {
				engineSprites[19][0].setAnimation(4);
				break;
			}
			engineSprites[selectedRole - 1][0].setAnimation(4);
			break;
		// Down mirrors this: in row rowCount - 1 the list scrolls up by 24, unless role 19 was
		// already selected, and the role is then clamped to 19.
		case 8:
			selectedRole++;
			rowIndex++;
			if (rowIndex > rowCount - 1) {
				rowIndex = rowCount - 1;
				if (selectedRole <= 19)
					listY -= 24;
			}
			if (selectedRole > 19)
				selectedRole = 19;
			if (selectedRole == 0) {
				engineSprites[0][0].setAnimation(4);
				break;
			}
			engineSprites[selectedRole - 1][0].setAnimation(4);
			break;
		case 16:
		case 65536:
			// Locked roles other than 0 show the notice, unless canvas.unlockAll is set.
			if (!isUnlocked(selectedRole) && !canvas.unlockAll) {
				showLocked = true;
				break;
			}
			// While activeFlag is below 2, confirm starts an activation request instead of
			// selecting, so activeFlag must be a valid index into payMessages.
			if (activeFlag < 2) {
				canvas.PurchaseScreenCanvas.show(
						GameCanvas.payMessages[activeFlag], 2,
						canvas.font, 0, 0, 0);
				break;
			}
			selectRole();
			break;
		// Key 128 opens the role story on its first page in state 57.
		case 128:
			frame = 0;
			canvas.state = 57;
			break;
		// Returns to the mode screen at loop step 14, skipping its reveal, with the title shake
		// restarted.
		case 131072:
			animStep = 14;
			canvas.levelTimer = 0;
			canvas.state = 41;
			break;
		}
		canvas.clearKey();
	}

	/**
	 * Commits selectedRole as canvas.character and routes by mode. If neither hintEnabled nor
	 * storyMode is set, only the shared reset at the end runs.
	 */
	public final void selectRole() {
		if (!isUnlocked(selectedRole) && !canvas.unlockAll) {
			showLocked = true;
			return;
		}
		if (soundOn)
			soundPlayer.stop();
		Table.players[0].name = GameCanvas.characterNames[selectedRole];
		canvas.character = selectedRole;
		// A role with activeFlags set restores its money and goes to state 46 to offer continuing;
		// otherwise it starts at state 24 with zero gold. Both paths pick a random place and
		// prepare the game.
		if (canvas.hintEnabled) {
			if (activeFlags[canvas.character] > 0) {
				continueIndex = 0;
				canvas.ItemPanelCanvas.gold = canvas.ItemPanelCanvas.moneyHistory[canvas.character];
				canvas.LevelMapCanvas.selected = canvas.LevelMapCanvas
						.randomIndex(canvas.character);
				canvas.state = 46;
			} else {
				canvas.state = 24;
				animStep = 0;
				canvas.LevelMapCanvas.selected = canvas.LevelMapCanvas
						.randomIndex(canvas.character);
				canvas.ItemPanelCanvas.gold = 0;
			}
			canvas.prepareGame();
		} else if (canvas.storyMode) {
			// loadItems must run before the itemFlags check, because it reads that flag, the gold
			// and the map indices from the role's ITEM record. A saved role resumes at
			// maxSelectable in state 46; a new one starts at place 0 with 100 gold in state 68.
			canvas.ItemPanelCanvas.clearInventory();
			loadItems();
			if (itemFlags[canvas.character] > 0) {
				canvas.LevelMapCanvas.selected = canvas.LevelMapCanvas.maxSelectable;
				continueIndex = 0;
				canvas.state = 46;
			} else {
				animStep = 0;
				canvas.LevelMapCanvas.selected = 0;
				canvas.LevelMapCanvas.defaultIndex = 0;
				canvas.LevelMapCanvas.maxSelectable = 0;
				canvas.ItemPanelCanvas.gold = 100;
				canvas.prepareGame();
				canvas.state = 68;
			}
		}
		// Round state on the canvas is reset whichever branch ran, so the next deal starts from
		// scratch.
		resumed = false;
		canvas.table.finished = true;
		canvas.roundOver = false;
		canvas.dealt = false;
		canvas.landlordChosen = false;
		canvas.playing = false;
		canvas.dealing = false;
		canvas.introTimer = 0;
		canvas.bidState[0] = 1;
		canvas.levelAdvanced = false;
		canvas.introShown = false;
		canvas.bidItemUsed = false;
		canvas.doubleUses = 0;
		for (int i = 0; i < 3; i++) {
			canvas.bidShown[i] = 0;
			canvas.bidPlayers[i] = 0;
			canvas.stunCount[i] = 0;
		}
		for (int i = 0; i < 10; i++)
			canvas.itemUsed[i] = 0;
	}

	/**
	 * Role 0 is always available; any other role needs a positive unlockedCharacters entry.
	 */
	public final boolean isUnlocked(int role) {
		if (canvas.unlockedCharacters[role] <= 0 && role != 0)
			return false;
		return true;
	}

	public final void drawRoleStory(Graphics g) {
		drawHud(g, true);
		if (canvas.sprite != Sprite.get(21))
			canvas.sprite = Sprite.get(21);
		g.setColor(0xff, 0xff, 0);
		canvas.sprite.draw(g, GameCanvas.screenWidth / 2 - 45, 4, 39);
		canvas.sprite.draw(g, GameCanvas.screenWidth / 2 - 22, 4, 40);
		canvas.sprite.draw(g, GameCanvas.screenWidth / 2 + 1, 4, 41);
		canvas.sprite.draw(g, GameCanvas.screenWidth / 2 + 24, 4, 42);
		int lines = TextRenderer.countWrappedLines(g,
				GameCanvas.characterIntros[selectedRole],
				GameCanvas.screenWidth - 40);
		// The left arrow appears only when the intro needs a second page.
		drawArrows(g, lines > 14, true);
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		g.setColor(0);
		if (frame == 0)
			TextRenderer.drawWrappedText(g,
					GameCanvas.characterIntros[selectedRole], 0, 14, 22, 35,
					GameCanvas.screenWidth - 40, 18);
		if (frame == 1)
			TextRenderer.drawWrappedText(g,
					GameCanvas.characterIntros[selectedRole], 14, lines - 14, 22,
					35, GameCanvas.screenWidth - 40, 18);
		int key = canvas.getPressedKey();
		switch (key) {
		case 65536:
			if (lines > 14)
				frame = (frame + 1) % 2;
			canvas.clearKey();
			return;
		case 131072:
			engineSprites[19][0].setAnimation(4);
			canvas.state = 47;
			canvas.clearKey();
			break;
		}
	}

	/**
	 * Draws the map background dimmed, then scrolls storyText up 2 pixels per frame, in 40-pixel
	 * lines, inside a clip from y 50 to screenHeight - 50. Keys 16, 65536 or 131072 skip straight
	 * to state 11.
	 */
	public final void drawStory(Graphics g) {
		g.drawImage(canvas.LevelMapCanvas.background, 0, 0, 20);
		for (int i = 0; i < 16; i++)
			drawPixels(g, 0, i * 20);
		g.setColor(16777215);
		int lines = TextRenderer.countWrappedLines(g, storyText,
				GameCanvas.screenWidth - 40);
		int top = GameCanvas.screenHeight - 50;
		g.setClip(0, 50, GameCanvas.screenWidth, GameCanvas.screenHeight - 100);
		TextRenderer.drawWrappedText(g, storyText, 0, lines, 22,
				top - scrollY * 2, GameCanvas.screenWidth - 40, 40);
		scrollY++;
		// Ends when the text top passes 50 - lines * 40 + 20. On a 320-pixel screen with 6 lines
		// the top starts at 270, so the end comes when 270 - 2 * scrollY < -170, at scrollY 221.
		if (top - scrollY * 2 < 50 - lines * 40 + 20) {
			scrollY = 0;
			canvas.state = 11;
		}
		int key = canvas.getPressedKey();
		switch (key) {
		case 16:
		case 65536:
		case 131072:
			scrollY = 0;
			canvas.state = 11;
			canvas.clearKey();
			break;
		}
	}

	// Resets the saved data of the given actor (1-based index)
	private void clearSave(int actorNumber) {
		// In the hintEnabled mode only WINANDLOST data is reset: the role's counts, money and flag
		// are zeroed in memory, and the whole record is rewritten in saveActorFlags' layout. ITEM
		// is left untouched.
		if (canvas.hintEnabled) {
			canvas.ItemPanelCanvas.gold = 0;
			canvas.landlordWins[actorNumber - 1] = 0;
			canvas.landlordLosses[actorNumber - 1] = 0;
			canvas.farmerWins[actorNumber - 1] = 0;
			canvas.farmerLosses[actorNumber - 1] = 0;
			canvas.ItemPanelCanvas.moneyHistory[actorNumber - 1] = 0;
			activeFlags[actorNumber - 1] = 0;
			winLoseWriter = new DataWriter();
			try {
				for (int i = 0; i < 20; i++) {
					winLoseWriter.writeByte(activeFlags[i]);
					winLoseWriter.writeInt(canvas.ItemPanelCanvas.getMoneyHistory()[i]);
					winLoseWriter.writeByte(canvas.landlordWins[i]);
					winLoseWriter.writeByte(canvas.landlordLosses[i]);
					winLoseWriter.writeByte(canvas.farmerWins[i]);
					winLoseWriter.writeByte(canvas.farmerLosses[i]);
				}
				byte data[] = winLoseWriter.toByteArray();
				winLoseStore.writeRecord(data, 1);
				winLoseWriter = null;
				return;
			} catch (Exception _ex) {
				return;
			}
		}
		// Otherwise a default 25-byte item record is written: flag 0, 100 gold, both unlock costs
		// 100, desk and stage 0, and all item counts 0. It goes to record character + 1, which
		// matches actorNumber only when callers pass character + 1, as drawConfirmClear does.
		canvas.ItemPanelCanvas.gold = 100;
		canvas.playerGold[1] = 100;
		canvas.playerGold[2] = 100;
		canvas.LevelMapCanvas.selected = 0;
		canvas.LevelMapCanvas.defaultIndex = 0;
		canvas.LevelMapCanvas.maxSelectable = 0;
		// Clearing the in-memory flag matches the flag byte 0 written below, so selectRole treats
		// the role as new both now and after a later loadItems.
		itemFlags[actorNumber - 1] = 0;
		itemWriter = new DataWriter();
		try {
			itemWriter.writeByte((byte) 0);
			itemWriter.writeInt(100);
			itemWriter.writeInt(100);
			itemWriter.writeInt(100);
			itemWriter.writeByte((byte) 0);
			itemWriter.writeByte((byte) 0);
			for (int i = 0; i < 10; i++)
				itemWriter.writeByte((byte) 0);
			byte data[] = itemWriter.toByteArray();
			System.out.println((new StringBuffer())
					.append("_gs._mainActorIndex::::")
					.append(canvas.character).toString());
			itemStore.writeRecord(data, canvas.character + 1);
			itemWriter = null;
			return;
		} catch (Exception _ex) {
			return;
		}
	}
}
