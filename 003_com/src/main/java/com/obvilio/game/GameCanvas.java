/*
 * Runs a three-player landlord card game on a full-screen canvas. Each paint call dispatches on
 * the integer state field to one screen routine, and most routines also read the latched key and
 * set the state for the next frame. Dealing and bidding advance one step per runBidding call, with
 * a pass through the delay state 7 between steps so each bid stays visible. Play advances one turn
 * per paintPlay call. Effects, skills, items, shop, menus and results are further states. Table,
 * the static Table.players array and the helper screens MenuScreen, LevelSelectScreen, ItemPanel
 * and PurchaseScreen share data with this class through public fields.
 */
package com.obvilio.game;

import com.nokia.mid.ui.FullCanvas;
import com.obvilio.engine.Animation;
import com.obvilio.engine.GameMIDlet;
import com.obvilio.engine.Sprite;
import com.obvilio.lxml.PropertyTable;
import com.obvilio.util.TextRenderer;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The constructor publishes the instance in the static canvas field and builds the helper screens
 * with a reference back to it.
 */
public final class GameCanvas
        extends FullCanvas {

	boolean initialized = false;
	/**
	 * Fixed logical screen size used by every routine for clipping, centring and full-screen
	 * fills; the layout values set in the constructor are tuned to 240 by 320.
	 */
	public static int screenWidth = 240;
	public static int screenHeight = 320;
	/**
	 * Bit value from mapKey for the key last pressed. keyReleased zeroes it except for the left
	 * soft key (65536), which stays latched until a handler calls clearKey.
	 */
	private int keyState;
	/**
	 * 最近一次按下的方向键编码
	 */
	public int lastDirection;
	/**
	 * Incremented once per paint call and used for blinking; for example frameCount % 6 < 3 shows
	 * an item on three frames of every six.
	 */
	public int frameCount;
	/**
	 * Frames left in state 7. paintDelay decrements before it tests, so a value of 8 keeps the
	 * delay state for nine paint calls.
	 */
	public int delayTimer;
	/**
	 * True only while paint is running; isIdle reports its inverse.
	 */
	private boolean painting;
	public GameMIDlet midlet;
	public static GameCanvas canvas;
	/**
	 * 按键队列
	 */
	private static int[] keyQueue = new int[3];
	/**
	 * Next write position in keyQueue, with queueHead as the next read position. Equal indices
	 * mean the queue is empty, so the three-slot ring holds at most two keys.
	 */
	private static int queueTail;
	private static int queueHead = 0;
	/**
	 * 游戏状态
	 */
	public int state = 17;
	/**
	 * Index of the entry under focus, whose meaning depends on the screen: a shop item 0 to 9, a
	 * skill id 0 to 33, or the item id taken from ownedItems.
	 */
	public int selection = 0;
	/**
	 * 被选择的对手，1:左，2:右
	 */
	public int target = 1;
	public boolean hintEnabled;
	public boolean storyMode;
	public int character;
	/**
	 * The current deal. paint replaces it with a new Table whenever it is null or its finished
	 * flag is set, which is how new rounds and redeals begin.
	 */
	public Table table;
	/**
	 * Seat whose turn it is. The placeholder created here is replaced by table.nextPlayer once
	 * bidding starts.
	 */
	public CardPattern currentPlayer = new CardPattern("123", 0);
	/**
	 * When set, drawTable overlays event speech or exit speech; each of these clears its own flag
	 * after about 30 frames.
	 */
	public boolean showingEvent;
	public boolean showingExit;
	/**
	 * True from landlord choice until the result screen. Screens use it to choose between
	 * drawTable and drawBackground and to decide which items may be used.
	 */
	boolean playing = false;
	Image background;
	Image bottomImage;
	/**
	 * 左侧图片精灵
	 */
	int leftSprite;
	/**
	 * 右侧图片精灵
	 */
	int rightSprite;
	/**
	 * Set by the peek item. drawTable then shows the target's hand, and paintDelay returns to the
	 * pause menu when the delay ends.
	 */
	public boolean peeking = false;
	/**
	 * 玩家眩晕状态，值为剩余眩晕回合数
	 */
	public int[] stunCount = new int[3];
	/**
	 * The three landlord cards, copied when the landlord is chosen and drawn face up by
	 * drawStatus; zeroed whenever paint creates a new Table.
	 */
	public int[] bottomCards = new int[3];
	/**
	 * Gold per seat. runBidding copies it into Table.players[i].gold, and paintPlay copies settled
	 * values back.
	 */
	public int[] playerGold = { 0, 0, 0 };
	/**
	 * Scratch sprite reference shared by the drawing helpers. Each helper reassigns it before use,
	 * so no method may assume which sprite it holds on entry.
	 */
	Sprite sprite;
	/**
	 * Helper screens created in the constructor; paint delegates several states to them.
	 */
	LevelSelectScreen LevelMapCanvas;
	ItemPanel ItemPanelCanvas;
	MenuScreen MenuScreenCanvas;
	/**
	 * Decide where the back key leads from the skill and item lists: true returns to play (state
	 * 2), false to the pause menu (59).
	 */
	boolean skillsFromGame;
	boolean itemsFromGame;
	public PurchaseScreen PurchaseScreenCanvas;
	/**
	 * Number of slots per hand revealed by the deal animation, counting up to 17.
	 */
	int introTimer = 0;
	/**
	 * 动画计数器
	 */
	int animFrame = 0;
	/**
	 * 闪电动画
	 */
	boolean lightning = false;
	/**
	 * 爆炸动画
	 */
	boolean explosion = false;
	/**
	 * Set by paintPlay when checkWinning succeeds; the next paintPlay call then opens the result
	 * screen.
	 */
	boolean roundOver = false;
	/**
	 * True while a lightning or explosion effect runs; it suppresses the half-second pause after
	 * computer turns.
	 */
	boolean effectShown = false;
	/**
	 * When set, paintDelay goes to the message screen (30) instead of play, and paintPlay stalls
	 * on a pass.
	 */
	boolean itemEffectPending = false;
	/**
	 * Tells paintDelay to return to the deal animation (13) rather than to bidding.
	 */
	boolean dealing = false;
	public Font font = Font.getFont(0, 0, 8);
	/**
	 * Progress flags for runBidding. Each call performs the first unfinished step, so all of them
	 * must be cleared together for a new deal, as paintResult and the no-bid redeal do.
	 */
	boolean dealt = false;
	boolean firstBidDone = false;
	boolean secondBidDone = false;
	boolean thirdBidDone = false;
	boolean landlordChosen = false;
	/**
	 * Highest bid so far, 0 to 3; a 3 ends the bidding at once.
	 */
	int highestBid = 0;
	int bid = 0;
	/**
	 * One-element array so evaluate can write a value back. It is set to 1 when bidding restarts.
	 */
	int[] bidState = new int[1];
	/**
	 * Bubble contents by bid order: 0 hides the bubble, 1 to 3 is the bid and 4 is a pass.
	 * bidPlayers holds the seat that made each bid and indexes bubbleX and bubbleY.
	 */
	int[] bidShown = new int[3];
	int[] bidPlayers = new int[3];
	String[] skillTitles = new String[34];
	/**
	 * 画面震动
	 */
	int shakeX;
	/**
	 * Screen offset applied to the background and portraits; set to 4 minus a random draw while an
	 * effect runs, and reset to 0 when the effect ends.
	 */
	int shakeY;
	/**
	 * Layout constants for the 240 by 320 screen, assigned in the constructor.
	 */
	int landlordIconX;
	int landlordIconY;
	/**
	 * Left edge of the human hand. Each drawn card advances x by cardSpacing, and a picked card is
	 * drawn at raisedHandY instead of handY.
	 */
	int handX;
	int handY;
	int cardSpacing;
	int raisedHandY;
	int leftX;
	int leftY;
	int rightX;
	int rightY;
	/**
	 * Opponent card-back stacks start here and step by stackStepX and stackStepY per layer; the
	 * right stack steps leftwards.
	 */
	int leftStackX;
	int rightStackX;
	int stackY;
	int stackStepX;
	int stackStepY;
	/**
	 * Top row of the three landlord cards, bottomSpacing pixels apart.
	 */
	int bottomX;
	int bottomY;
	int bottomSpacing;
	/**
	 * Bid and pass bubble positions indexed by seat: 0 the human, 1 left, 2 right.
	 */
	int[] bubbleX;
	int[] bubbleY;
	/**
	 * Played-card rows per seat; drawPlayedCards derives each row's start x from these values and
	 * the number of cards.
	 */
	int playedY0;
	int playedX1;
	int playedY1;
	int playedX2;
	int playedY2;
	int playedSpacing;
	/**
	 * Top-left of the pause and exit menus, whose rows are 30 pixels apart.
	 */
	int menuX;
	int menuY;
	/**
	 * Item and shop panel. Its 5 by 2 grid of 38-pixel cells starts at panelX plus gridOffset.
	 */
	int panelX;
	int panelY;
	int panelWidth;
	int panelHeight;
	/**
	 * Row offset of the owned-count line in the shop, in 20-pixel steps.
	 */
	int countRow;
	int leftSpeechX;
	int leftSpeechY;
	int rightSpeechX;
	int rightSpeechY;
	/**
	 * Popup box used by the level-unlocked, all-cleared and game-lost screens; its slide-in lasts
	 * (popupX + popupWidth) / 20 frames.
	 */
	public int popupX;
	public int popupY;
	public int popupWidth;
	public int popupHeight;
	/**
	 * x of the first bid button; the buttons are 50 pixels apart.
	 */
	int bidButtonX;
	int gridOffset;
	/**
	 * Enables the cursor arrow over the human hand in drawHands; it is hidden while the human
	 * chooses a bid.
	 */
	public boolean showCursor;
	/**
	 * Focused bid button, 0 to bidOptions - 1. bidOptions is the number of buttons paintBidChoice
	 * drew last.
	 */
	int bidCursor;
	int bidOptions;
	/**
	 * Per-character texts with 20 entries. Player names are compared against characterNames to
	 * pick skills and messages.
	 */
	public static String[] characterNames;
	public static String[] characterTitles;
	public static String[] characterIntros;
	/**
	 * A 1 marks a character that may be chosen; paintResult unlocks two more after the final
	 * level.
	 */
	public byte[] unlockedCharacters;
	/**
	 * Skill texts indexed by skill id 0 to 33, the same index used for ItemPanel.heldItems.
	 */
	public String[] skillEffects;
	public String[] skillNames;
	public String[] skillDescriptions;
	/**
	 * 1 when the skill needs an opponent chosen (state 6). In skillNeedsCard, 1 means the skill
	 * acts on the card under the hand cursor (state 8).
	 */
	public int[] skillNeedsTarget;
	public int[] skillNeedsCard;
	/**
	 * Scroll state of the skill list: skillListRow is the visible row 0 to 4, and skillListTop is
	 * the list's y, moved 24 pixels per scrolled row.
	 */
	public int skillListIndex;
	public int skillListRow;
	private int skillListY;
	public int skillListTop;
	private int skillListX;
	/**
	 * 38 by 38 ARGB pixels, one item cell; drawShade rewrites only the alpha byte.
	 */
	private static int[] shadeBuffer;
	String[] itemNames;
	String[] itemDescriptions;
	/**
	 * Set while an item action is in progress; it switches paintMessage to item texts and
	 * paintTargetChoice to peeking.
	 */
	boolean usingItem;
	/**
	 * Times the multiplier item has been used this round; useItem caps it at 2 and paintResult
	 * resets it.
	 */
	int doubleUses;
	/**
	 * Owned count per item id 0 to 9. buyItem caps it at 9, and the count is drawn as frame 64
	 * plus the count.
	 */
	public static byte[] itemCounts;
	/**
	 * Position in ownedItems. Items are laid out 5 per row, so Up and Down move by 5.
	 */
	int itemCursor;
	/**
	 * Lowest and highest owned item ids, refreshed on every paintItemList frame.
	 */
	int firstItem;
	int lastItem;
	/**
	 * Purchases per item id, incremented by buyItem.
	 */
	int[] itemsBought;
	/**
	 * Ids of owned items in grid order, taken from ItemPanel.ownedIndices and refreshed when
	 * returning to the item list.
	 */
	int[] ownedItems;
	/**
	 * Frame of the use animation in paintItemUsed, 0 to 16.
	 */
	int itemAnimFrame;
	/**
	 * -1 before any use. Until frame 10 of the use animation it keeps the used item's cell drawn,
	 * even when its count fell to 0.
	 */
	int lastUsedItem;
	/**
	 * Frame counter shared by paintMessage (0 to 27) and paintLevelName.
	 */
	int messageTimer;
	/**
	 * Item id whose message paintMessage is showing.
	 */
	int messageItem;
	/**
	 * Variant chosen for characters 11 to 19, who own two to four skills; describeSkill reads
	 * these to word a computer's skill message.
	 */
	public int character11Skill;
	public int character12Skill;
	public int character13Skill;
	public int character14Skill;
	public int character15Skill;
	public int character16Skill;
	public int character17Skill;
	public int character18Skill;
	public int character19Skill;
	/**
	 * 1 per item id whose use message is still to be shown; paintMessage clears the marks one at a
	 * time.
	 */
	public int[] itemMessagePending;
	/**
	 * 1 once an item has been used this round; most items are limited to one use per round.
	 */
	public int[] itemUsed;
	/**
	 * True after one of the hand-preset items (ids 4, 5, 8 and 9) has been used; only one of them
	 * is allowed per deal.
	 */
	public boolean bidItemUsed;
	/**
	 * Focused pause-menu row, 0 to 5.
	 */
	int pauseIndex;
	/**
	 * Rows 0 and 4 start blank; paintGameMenu fills them according to playing.
	 */
	String[] pauseItems;
	/**
	 * State recorded each time the purchase screen is opened.
	 */
	int returnState;
	/**
	 * Exit-menu row: 0 continues, 1 goes back to the main menu.
	 */
	int exitIndex;
	String[] exitItems;
	/**
	 * 1 per character that has cleared the last level; it prevents unlocking characters twice for
	 * the same one.
	 */
	byte[] clearedCharacters;
	/**
	 * Set when paintResult moves on to the next level.
	 */
	boolean levelAdvanced;
	/**
	 * When true, the next paintResult call draws the results and resets the round state once.
	 */
	boolean showResult;
	int scrollX;
	int scrollY;
	int scrollStep;
	/**
	 * When set, loadLevel gives both opponents of level 8 the same name.
	 */
	boolean twinOpponents;
	String[] levelNames;
	int levelTimer;
	byte[] characterFlags;
	byte[] characterLevels;
	byte[] characterWins;
	byte[] characterLosses;
	/**
	 * Last computer seat that passed; drawExitSpeech uses it to choose the speaker.
	 */
	int passedPlayer;
	/**
	 * Shows a pass bubble for the human as well as for the computers.
	 */
	boolean showPlayerPass;
	/**
	 * When set through enableRandomSpeech, drawEventSpeech picks the speaking side at random,
	 * once.
	 */
	boolean randomSpeech;
	boolean speakerChosen;
	/**
	 * Side whose portrait talks: 1 is left, any other value right.
	 */
	int speaker;
	/**
	 * Frames the event speech has been shown; it ends at 30.
	 */
	public int speechTimer;
	/**
	 * x offset of the right bubble's tail from rightSpeechX.
	 */
	int bubbleArrowX;
	String[] leftLines;
	String[] rightLines;
	int exitSpeechTimer;
	int lastSpeaker;
	/**
	 * Turn index that last got an exit speech; 999 lets the first turn speak. It stops the same
	 * turn from speaking twice.
	 */
	int spokenPlayer;
	boolean keyUp;
	/**
	 * Anchor of the result table; resultColumn is the gap to the gold column.
	 */
	int resultX;
	int resultY;
	int resultColumn;
	/**
	 * Three fixed texts handed to PurchaseScreen.show; this class passes only index 2.
	 */
	public static final String[] payMessages;
	/**
	 * Rebuilt by openMoreGames from application properties before every request.
	 */
	public static String moreGamesUrl;
	/**
	 * Per character: landlord wins, landlord losses, farmer wins and farmer losses.
	 */
	public byte[] landlordWins = new byte[20];
	public byte[] landlordLosses = new byte[20];
	public byte[] farmerWins = new byte[20];
	public byte[] farmerLosses = new byte[20];
	public boolean introShown;
	public boolean skipTurn;
	public boolean unlockAll;
	public int loadStep;
	public int roundCounter;
	public int tickCounter;
	public int pendingCount;

	static {
		// Static state is shared by all instances, so the key queue and itemCounts survive the
		// creation of a new canvas.
		queueTail = 0;
		characterNames = new String[20];
		characterTitles = new String[20];
		characterIntros = new String[20];
		int[] flags = { 0, 1, 0, 0, 0, 0, 0, 1, 0, 1, 0, 0, 1, 1, 0, 1, 0, 0, 1, 1 };
		// 38 * 38 = 1444 pixels, one item cell.
		shadeBuffer = new int[1444];
		itemCounts = new byte[10];
		payMessages = new String[] {
				"\u6fc0\u6d3b\u6b63\u7248\u6e38\u620f\u4e0e\u7f8e\u5a9a\u723d\u5feb\u7545\u73a9\uff0c\u7cbe\u5f69\u6280\u80fd\u5f00\u542f\u65e0\u9650\u4e50\u8da3\uff0c\u66f4\u591a\u6e38\u620f\u6a21\u5f0f\u7b49\u7740\u4f60\uff0c\u652f\u4ed8\u4fe1\u606f\u8d394\u5143\uff0c\u9700\u53d1\u90012\u6761\u77ed\u4fe1\uff0c2\u5143/\u6761(\u4e0d\u542b\u901a\u4fe1\u8d39)\uff082\u5143/\u6761\uff0c\u5df2\u53d1\u90010\u6761\uff09",
				"\u6fc0\u6d3b\u6b63\u7248\u6e38\u620f\u4e0e\u7f8e\u5a9a\u723d\u5feb\u7545\u73a9\uff0c\u7cbe\u5f69\u6280\u80fd\u5f00\u542f\u65e0\u9650\u4e50\u8da3\uff0c\u66f4\u591a\u6e38\u620f\u6a21\u5f0f\u7b49\u7740\u4f60\uff0c\u652f\u4ed8\u4fe1\u606f\u8d394\u5143\uff0c\u9700\u53d1\u90012\u6761\u77ed\u4fe1\uff0c2\u5143/\u6761(\u4e0d\u542b\u901a\u4fe1\u8d39)\uff082\u5143/\u6761\uff0c\u5df2\u53d1\u90011\u6761\uff09",
				"\u8d2d\u4e70\u91d1\u94b11000\uff0c\u7545\u73a9\u5404\u79cd\u6280\u80fd\uff0c\u65e0\u9650\u4e50\u8da3\u7b49\u7740\u4f60\uff0c\u652f\u4ed8\u4fe1\u606f\u8d391\u5143\uff0c\u9700\u53d1\u90011\u6761\u77ed\u4fe1\uff0c1\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\u3002" };
	}

	/**
	 * Assigns the layout and data tables, then builds the helper screens with this canvas as their
	 * owner.
	 */
	public GameCanvas(GameMIDlet midlet) {
		int[] offsets = { 100, 120, 150, 80, 90, 150, 120, 80 };
		shakeX = 0;
		shakeY = 0;
		landlordIconX = 15;
		landlordIconY = 15;
		handX = 17;
		handY = 325;
		cardSpacing = 11;
		raisedHandY = 315;
		leftX = 40;
		leftY = 90;
		rightX = 190;
		rightY = 90;
		leftStackX = 60;
		rightStackX = 190;
		stackY = 265;
		stackStepX = 3;
		stackStepY = 2;
		bottomX = 188;
		bottomY = 38;
		bottomSpacing = 22;
		bubbleX = new int[] { 110, 60, 140 };
		bubbleY = new int[] { 255, 140, 140 };
		playedY0 = 275;
		playedX1 = 65;
		playedY1 = 245;
		playedX2 = 190;
		playedY2 = 245;
		playedSpacing = 11;
		menuX = 50;
		menuY = 80;
		panelX = 22;
		panelY = 60;
		panelWidth = 230;
		panelHeight = 220;
		countRow = 4;
		leftSpeechX = 20;
		leftSpeechY = 115;
		rightSpeechX = 110;
		rightSpeechY = 115;
		popupX = 40;
		popupY = 160;
		popupWidth = 160;
		popupHeight = 60;
		bidButtonX = 30;
		gridOffset = 0;
		unlockedCharacters = new byte[20];
		skillEffects = new String[34];
		skillNames = new String[34];
		skillDescriptions = new String[34];
		// One flag per skill id 0 to 33; the array must stay as long as skillNames.
		skillNeedsTarget = new int[] { 1, 1, 0, 1, 1, 1, 0, 1, 1, 0, 1, 1, 0, 1, 0, 1, 0, 1, 1, 1, 1, 0, 0, 1,
				1, 1, 0, 1, 1, 0, 1, 0, 1, 0 };
		// Set for ids 6, 7, 16, 17, 26, 27 and 30. useSkill resolves exactly these with
		// discardSelected or giveCard(2), both of which read the hand cursor.
		skillNeedsCard = new int[] { 0, 0, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0,
				0, 0, 1, 1, 0, 0, 1, 0, 0, 0 };
		skillListY = 45;
		skillListTop = 45;
		skillListX = 20;
		itemNames = new String[10];
		itemDescriptions = new String[10];
		itemsBought = new int[10];
		lastUsedItem = -1;
		itemMessagePending = new int[10];
		itemUsed = new int[10];
		pauseItems = (new String[] {
            "", "购买道具", "使用道具", "查看金钱", "", "购买金钱"
        });
		exitItems = (new String[] {
            "\u7EE7\u7EED\u6E38\u620F", "\u56DE\u4E3B\u83DC\u5355"
        });
		clearedCharacters = new byte[20];
		levelAdvanced = false;
		showResult = false;
		levelNames = new String[10];
		characterFlags = new byte[20];
		characterLevels = new byte[20];
		characterWins = new byte[20];
		characterLosses = new byte[20];
		passedPlayer = 0;
		showPlayerPass = false;
		randomSpeech = false;
		speakerChosen = false;
		speaker = 1;
		speechTimer = 0;
		bubbleArrowX = 80;
		leftLines = new String[4];
		rightLines = new String[4];
		exitSpeechTimer = 0;
		lastSpeaker = 0;
		spokenPlayer = 999;
		resultX = 70;
		resultY = 110;
		resultColumn = 80;
		// Takes the whole display, so all coordinates here are full-screen coordinates.
		setFullScreenMode(true);

		this.midlet = midlet;
		canvas = this;
		painting = false;
		// LevelSelectScreen is created first because ItemPanel receives it.
		LevelMapCanvas = new LevelSelectScreen(this);
		ItemPanelCanvas = new ItemPanel(this, LevelMapCanvas);
		MenuScreenCanvas = new MenuScreen(this);
		PurchaseScreenCanvas = new PurchaseScreen(this);
	}

	/**
	 * Each call is one game frame. It counts the frame, starts a new Table when needed, and runs
	 * the routine for the current state.
	 */
	public final void paint(Graphics g) {
		frameCount++;
		g.setFont(font);
		painting = true;
		// A finished table means the last deal is over, either after the result or because nobody
		// bid. A fresh Table starts the next deal, and the face-up landlord cards are cleared.
		if (table == null || table.finished) {
			table = new Table(this);
			for (int i = 0; i < 3; i++) {
				bottomCards[i] = 0;
			}
		}
		// Each case is one screen, and its routine sets state for the next frame. Values without a
		// case draw nothing.
		switch (state) {
		// 发牌与叫分
		case 1:
			playing = false;
			runBidding(g);
			// runBidding sets playing only once it has chosen the landlord and pointed the table
			// at that seat; currentPlayer is then fetched from the table.
			if (playing) {
				currentPlayer = table.nextPlayer();
			}
			break;
		// 出牌
		case 2:
			paintPlay(g);
			break;
		case 5:
			paintSkills(g);
			break;
		case 6:
			paintTargetChoice(g);
			break;
		// 延时
		case 7:
			paintDelay(g);
			break;
		// 瞄准画面
		case 8:
			drawAiming(g);
			// Draws first and then handles keys, because the key handler may call useSkill, which
			// draws over the frame.
			handleAimKeys(g);
			break;
		// 游戏结束画面
		case 9:
			paintResult(g);
			break;
		// 关卡选择
		case 10:
			LevelMapCanvas.updateStartScreen(g);
			break;
		case 11:
			LevelMapCanvas.updateSelection(g, true);
			break;
		case 13:
			paintDealing(g);
			break;
		case 15:
			paintEffects(g);
			break;
		case 16:
			MenuScreenCanvas.drawLoading(g);
			break;
		case 17:
			MenuScreenCanvas.drawLogo(g);
			break;
		case 19:
			MenuScreenCanvas.handleSoundDialog(g, screenWidth / 2 - 50, screenHeight / 2);
			break;
		case 20:
			MenuScreenCanvas.drawIntro(g);
			break;
		case 21:
			MenuScreenCanvas.drawMainMenu(g);
			break;
		case 23:
			// The save runs only while MenuScreen's saving flag is set; the saving screen itself
			// is drawn every frame.
			if (MenuScreenCanvas.saving) {
				MenuScreenCanvas.saveProgress();
			}
			MenuScreenCanvas.drawSaving(g);
			break;
		case 24:
			MenuScreenCanvas.drawDialogue(g, 0);
			break;
		case 25:
			MenuScreenCanvas.drawSelectRole(g, 0);
			break;
		case 26:
			MenuScreenCanvas.drawSelectRole(g, 1);
			break;
		case 28:
			MenuScreenCanvas.drawDialogue(g, 0);
			break;
		// 道具使用
		case 30:
			paintMessage(g);
			break;
		case 32:
			LevelMapCanvas.drawLockedNotice(g);
			break;
		case 36:
			paintGameLost(g);
			break;
		case 37:
			paintAllCleared(g);
			break;
		// 帮助
		case 41:
			MenuScreenCanvas.drawSelectMode(g);
			break;
		// 商店转场
		case 46:
			MenuScreenCanvas.drawContinueMenu(g);
			break;
		case 47:
			MenuScreenCanvas.drawRoleSelect(g);
			MenuScreenCanvas.handleRoleSelectKeys();
			break;
		case 48:
			MenuScreenCanvas.drawDialogue(g, 1);
			break;
		case 50:
			paintLevelName(g);
			break;
		// 选择叫分
		case 51:
			paintBidChoice(g);
			break;
		case 54:
			paintLevelStory(g);
			break;
		// 商店
		case 55:
			paintShop(g);
			handleShopKeys();
			break;
		// 选择道具
		case 56:
			paintItemList(g);
			handleItemListKeys();
			break;
		case 57:
			MenuScreenCanvas.drawRoleStory(g);
			break;
		// 购买列表
		case 58:
			MenuScreenCanvas.drawSoundPrompt(g);
			break;
		// 暂停菜单
		case 59:
			paintGameMenu(g);
			break;
		case 60:
			paintExitMenu(g);
			break;
		// 关卡进入转场
		case 61:
			paintLevelUnlocked(g);
			break;
		// 购买确认
		case 62:
			paintBuyConfirm(g);
			break;
		// 道具使用确认
		case 63:
			paintUseItemConfirm(g);
			break;
		case 64:
			paintItemUsed(g);
			break;
		case 66:
			MenuScreenCanvas.drawConfirmClear(g);
			break;
		// 退出确认
		case 67:
			paintExitConfirm(g);
			break;
		case 68:
			MenuScreenCanvas.drawStory(g);
			break;
		// 地图浏览
		case 69:
			LevelMapCanvas.drawResetConfirm(g);
			break;
		case 70:
			PurchaseScreenCanvas.draw(g);
			PurchaseScreenCanvas.update();
			break;
		// 更多精彩游戏
		case 71:
			paintMoreGames(g);
			break;
		default:
			break;
		}
		painting = false;
	}

	/**
	 * Performs one step of dealing and bidding per call, chosen by the dealt, firstBidDone,
	 * secondBidDone, thirdBidDone and landlordChosen flags. A step that shows something sets state
	 * 7 or 51 and returns, and paintDelay later sends control back to state 1 for the next step.
	 * The order is: deal with optional rigged cards, three bids in turn, then choose the landlord
	 * or redeal.
	 */
	public final void runBidding(Graphics g) {
		// Gold is synced on every call, including each bid step.
		ItemPanelCanvas.pushGoldToState();
		for (int i = 0; i < 3; i++) {
			Table.players[i].gold = playerGold[i];
		}
		// Stuns never carry over into a new deal.
		for (int i = 0; i < 3; i++) {
			if (stunCount[i] > 0) {
				stunCount[i] = 0;
			}
		}

		// Cards are encoded as suit * 10 + rank, and suit 0 holds the two jokers coded 1 and 2.
		// board[suit][rank] is 1 while that card is still free to deal.
		if (!dealt) {
			// Number of cards already placed in each hand before the regular deal; the counts are
			// passed to dealInitialCards.
			int count0 = 0;
			int count1 = 0;
			int count2 = 0;
			// 道具预设玩家的手牌
			if (Table.players[0].jokerPreset[0] > 0
					|| Table.players[0].twoPreset[0] > 0) {
				// A preset needs the full free-card map, so every joker and suited card is marked
				// free before the preset cards are marked taken.
				table.board[0][1] = 1;
				table.board[0][2] = 1;
				for (int suit = 1; suit <= 4; suit++) {
					for (int rank = 1; rank <= 13; rank++) {
						table.board[suit][rank] = 1;
					}
				}

				// jokerPreset is checked before twoPreset: 1 gives the joker coded 1 and 2 gives
				// both jokers. Only when neither applies does twoPreset place that many twos, one
				// per suit from suit 1; for example twoPreset 2 puts 12 and 22 into slots 0 and 1.
				if (Table.players[0].jokerPreset[0] == 1) {
					table.cards[0][0] = 1;
					count0++;
					table.board[0][1] = 0;
				} else if (Table.players[0].jokerPreset[0] == 2) {
					table.cards[0][0] = 1;
					count0++;
					table.cards[0][1] = 2;
					count0++;
					table.board[0][1] = 0;
					table.board[0][2] = 0;
				} else if (Table.players[0].twoPreset[0] > 0) {
					for (int suit = 1; suit <= Table.players[0].twoPreset[0]; suit++) {
						table.cards[0][count0] = suit * 10 + 2;
						count0++;
						table.board[suit][2] = 0;
					}

				}
			}

			// Opponents with a minRank above 0 may also receive rigged cards. The else-if chain
			// lets at most one branch fire per deal, and the branches for seat 1 are tried before
			// those for seat 2.
			if (Table.players[1].minRank > 0 || Table.players[2].minRank > 0) {
				// Without a human preset, the free-card map has not yet been reset in this call.
				if (Table.players[0].jokerPreset[0] == 0
						&& Table.players[0].twoPreset[0] == 0) {
					table.board[0][1] = 1;
					table.board[0][2] = 1;
					for (int suit = 1; suit <= 4; suit++) {
						for (int rank = 1; rank <= 13; rank++) {
							table.board[suit][rank] = 1;
						}
					}

				}
				// chance is drawn once per deal. rank + 1 picks the rank for the same-rank
				// branches; for example rank 4 gives rank-5 cards.
				int chance = table.random.nextBounded(10);
				int rank = table.random.nextBounded(9);
				// Both jokers go to seat 1 only if no preset has taken either; seat 1 then holds 2
				// and 1 in slots 0 and 1.
				if (Table.players[1].minRank > 1 && chance < 3 && table.board[0][1] != 0
						&& table.board[0][2] != 0) {
					table.cards[1][0] = 2;
					count1++;
					table.board[0][2] = 0;
					table.cards[1][1] = 1;
					count1++;
					table.board[0][1] = 0;
				} else if (Table.players[1].minRank > 1 && chance < 4) {
					for (int suit = 1; suit <= 4; suit++) {
						if (table.board[suit][2] != 0) {
							table.cards[1][count1] = suit * 10 + 2;
							count1++;
							table.board[suit][2] = 0;
						}
					}

				} else if (Table.players[1].minRank == 2 && chance < 5) {
					for (int suit = 1; suit <= 4; suit++) {
						if (table.board[suit][rank + 1] != 0) {
							table.cards[1][count1] = suit * 10 + rank + 1;
							count1++;
							table.board[suit][rank + 1] = 0;
						}
					}

				} else if (Table.players[1].minRank == 2 && chance < 4
						&& table.board[1][2] != 0) {
					for (int suit = 1; suit <= 3; suit++) {
						table.cards[1][count1] = suit * 10 + 2;
						count1++;
						table.board[suit][2] = 0;
					}

				} else if (Table.players[1].minRank == 1 && chance < 5
						&& table.board[1][2] != 0) {
					for (int suit = 1; suit <= 3; suit++) {
						table.cards[1][count1] = suit * 10 + 2;
						count1++;
						table.board[suit][2] = 0;
					}

				} else if (Table.players[1].minRank == 1 && chance < 5
						&& table.board[1][rank + 1] != 0) {
					for (int suit = 1; suit <= 3; suit++) {
						table.cards[1][count1] = suit * 10 + rank + 1;
						count1++;
						table.board[suit][rank + 1] = 0;
					}

				} else if (Table.players[2].minRank > 1 && chance < 3
						&& table.board[0][2] != 0 && table.board[0][1] != 0) {
					table.cards[2][0] = 2;
					count2++;
					table.board[0][2] = 0;
					table.cards[2][1] = 1;
					count2++;
					table.board[0][1] = 0;
				} else if (Table.players[2].minRank > 1 && chance < 4
						&& table.board[1][2] != 0) {
					for (int suit = 1; suit <= 4; suit++) {
						table.cards[2][count2] = suit * 10 + 2;
						count2++;
						table.board[suit][2] = 0;
					}

				} else if (Table.players[2].minRank == 2 && chance < 5
						&& table.board[2][rank + 1] != 0) {
					for (int suit = 1; suit <= 4; suit++) {
						table.cards[2][count2] = suit * 10 + rank + 1;
						count2++;
						table.board[suit][rank + 1] = 0;
					}

				} else if (Table.players[2].minRank == 2 && chance < 4
						&& table.board[1][2] != 0) {
					for (int suit = 1; suit <= 3; suit++) {
						table.cards[2][count2] = suit * 10 + 2;
						count2++;
						table.board[suit][2] = 0;
					}

				} else if (Table.players[2].minRank == 1 && chance < 5
						&& table.board[1][2] != 0) {
					for (int suit = 1; suit <= 3; suit++) {
						table.cards[2][count2] = suit * 10 + 2;
						count2++;
						table.board[suit][2] = 0;
					}

				} else if (Table.players[2].minRank == 1 && chance < 5
						&& table.board[1][rank + 1] != 0) {
					for (int suit = 1; suit <= 3; suit++) {
						table.cards[2][count2] = suit * 10 + rank + 1;
						count2++;
						table.board[suit][rank + 1] = 0;
					}

				}
			}

			// Deals the remaining cards, passing how many preset cards each hand already holds.
			table.dealInitialCards(count0, count1, count2);
			dealt = true;
			// Each hand is sorted, and computer seats 1 and 2 are then reset for their seat.
			for (int p = 0; p < 3; p++) {
				CardPattern.sortCards(table.cards[p]);
				if (p >= 1) {
					Table.players[p].reset(p);
				}
			}

			// Restarts the deal music; the deal animation stops it when it ends.
			if (MenuScreenCanvas.soundOn) {
				MenuScreenCanvas.soundPlayer.stop();
				MenuScreenCanvas.soundPlayer.play(1, -1);
			}
			state = 13;
			return;
		}
		// A bid of 3 cannot be beaten, so all remaining bid steps are marked done and the landlord
		// is chosen in this same call.
		if (highestBid == 3) {
			firstBidDone = true;
			secondBidDone = true;
			thirdBidDone = true;
		}

		if (!firstBidDone) {
			// The first bidder is random; the loop finds the seat whose index matches it.
			int bidder = table.randomIndex();
			if (highestBid != 3) {
				for (int p = 0; p < 3; p++) {
					if (Table.players[p].index == bidder) {
						table.turnIndex = Table.players[p].index;
						// The human bids on the bid screen (51), which records the bid and sets
						// the same flags.
						if (bidder == 0) {
							currentPlayer = table.nextPlayer();
							bidCursor = 0;
							showCursor = false;
							state = 51;
							return;
						}

						drawBackground(g);
						drawHands(g, 20);
						currentPlayer = table.nextPlayer();
						// evaluate returns the computer's bid, 0 to 3, and may write back through
						// bidState.
						highestBid = currentPlayer.evaluate(bidState);
						table.bids[p] = highestBid;
						// A bid of 0 is stored as 4, the pass bubble, because 0 in bidShown means
						// no bubble.
						if (highestBid == 0) {
							bidShown[0] = 4;
						} else {
							bidShown[0] = highestBid;
						}

						bidPlayers[0] = currentPlayer.index;
						drawBids(g);
						table.advanceRound();
						firstBidDone = true;
						// The bubble stays up for 8 + 1 frames before paintDelay returns to state
						// 1.
						state = 7;
						delayTimer = 8;
						return;
					}

				}

			} else {
				// With highestBid already 3, the other seats' bids are zeroed and bidding ends.
				table.bids[1] = 0;
				table.bids[2] = 0;
				firstBidDone = true;
				secondBidDone = true;
				thirdBidDone = true;
			}
		}
		if (!secondBidDone) {
			// Cleared before each later bid; the redeal path sets it to 1 instead.
			bidState[0] = 0;
			if (highestBid != 3) {
				// The bid is computed and the table drawn before the human check, so both happen
				// on every path.
				bid = currentPlayer.evaluate(bidState);
				drawBackground(g);
				drawHands(g, 20);
				if (currentPlayer.index == 0) {
					bidCursor = 0;
					showCursor = false;
					state = 51;
					return;
				}

				// A computer must pass or outbid the highest bid, so evaluate is retried until it
				// returns 0 or a higher value.
				while (bid != 0 && bid <= highestBid) {
					bid = currentPlayer.evaluate(bidState);
				}
				table.bids[currentPlayer.index] = bid;
				if (bid > highestBid) {
					highestBid = bid;
				}

				if (bid == 0) {
					bidShown[1] = 4;
				} else {
					bidShown[1] = bid;
				}

				// Hides the first bidder's bubble so that the current bid stands out.
				bidShown[0] = 0;
				bidPlayers[1] = currentPlayer.index;
				drawBids(g);
				table.advanceRound();
				secondBidDone = true;
				state = 7;
				delayTimer = 8;
				return;
			}
			// With a bid of 3 already made, this seat is recorded as passing.
			table.bids[currentPlayer.index] = 0;
			table.advanceRound();
			secondBidDone = true;
		}
		if (!thirdBidDone) {
			bidState[0] = 0;
			if (highestBid != 3) {
				bid = currentPlayer.evaluate(bidState);
				drawBackground(g);
				drawHands(g, 20);
				if (currentPlayer.index == 0) {
					bidCursor = 0;
					showCursor = false;
					state = 51;
					return;
				}

				while (bid != 0 && bid <= highestBid) {
					bid = currentPlayer.evaluate(bidState);
				}
				table.bids[currentPlayer.index] = bid;
				if (bid > highestBid) {
					highestBid = bid;
				}

				if (bid == 0) {
					bidShown[2] = 4;
				} else {
					bidShown[2] = bid;
				}

				bidShown[0] = 0;
				bidShown[1] = 0;
				bidPlayers[2] = currentPlayer.index;
				drawBids(g);
				table.advanceRound();
				thirdBidDone = true;
				state = 7;
				delayTimer = 8;
				return;
			}
			table.bids[currentPlayer.index] = 0;
			table.advanceRound();
			thirdBidDone = true;
		}
		if (!landlordChosen) {
			// findLeader returns 999 when nobody bid.
			int landlord = table.findLeader();
			// 无人叫分，重新发牌
			if (landlord == 999) {
				// Marking the table finished makes paint build a new Table on the next frame.
				// Clearing these flags restarts runBidding from the deal.
				table.finished = true;
				dealt = false;
				firstBidDone = false;
				secondBidDone = false;
				thirdBidDone = false;
				highestBid = 0;
				bidState[0] = 1;
				for (int i = 0; i < 3; i++) {
					bidShown[i] = 0;
					bidPlayers[i] = 0;
				}

				state = 1;
				return;
			}
			// The landlord leads, so the turn, current and last player all point at that seat.
			table.currentPlayer = landlord;
			table.turnIndex = landlord;
			table.lastPlayer = landlord;
			table.dealBonusCards(Table.players[landlord]);
			// After dealBonusCards the three bottom cards sit in the landlord's slots 17 to 19.
			// They are read here, before the sort below reorders that hand.
			for (int i = 0; i < 3; i++) {
				bottomCards[i] = table.cards[Table.players[landlord].index][i + 17];
			}

			landlordChosen = true;
			// Sorted only after the landlord cards have been copied out of slots 17 to 19.
			CardPattern.sortCards(table.cards[Table.players[landlord].index]);
			// A computer landlord's slots and handCount are cleared, then the seat is reset for
			// its enlarged hand.
			if (landlord >= 1) {
				for (int i = 0; i < 20; i++) {
					Table.players[landlord].slots[i] = 0;
				}

				Table.players[landlord].handCount = 0;
				Table.players[landlord].reset(landlord);
			}

			// A null lastHand lets the landlord lead any pattern.
			table.lastHand = null;
			// Play starts in state 2 with the hand cursor visible.
			showCursor = true;
			state = 2;
			playing = true;
			return;
		}
	}

	/**
	 * Draws one bubble per shown bid at the bidder's seat. A bid of 1 to 3 uses frame 82 plus the
	 * bid, followed by frame 80; the pass value 4 uses frame 76. The tail frame 36 is drawn plain
	 * for seats 0 and 2 and with bit 31 set for seat 1.
	 */
	public final void drawBids(Graphics g) {
		for (int i = 0; i < 3; i++) {
			if (bidShown[i] != 0) {
				drawBubble(g, bubbleX[bidPlayers[i]] - 5, bubbleY[bidPlayers[i]], 35, 12);
				g.setColor(0);
				if (bidShown[i] < 4) {
					Sprite.get(21).draw(g, bubbleX[bidPlayers[i]], bubbleY[bidPlayers[i]],
							82 + bidShown[i]);
					Sprite.get(21).draw(g, bubbleX[bidPlayers[i]] + 8, bubbleY[bidPlayers[i]],
							80);
				} else {
					Sprite.get(21).draw(g, bubbleX[bidPlayers[i]], bubbleY[bidPlayers[i]],
							76);
				}

				if (bidPlayers[i] == 2 || bidPlayers[i] == 0) {
					Sprite.get(21).draw(g, bubbleX[bidPlayers[i]] + 15,
							bubbleY[bidPlayers[i]] + 14, 36);
				}

				if (bidPlayers[i] == 1) {
					Sprite.get(21).draw(g, bubbleX[bidPlayers[i]] + 15,
							bubbleY[bidPlayers[i]] + 14, 0x24 | 0x80000000);
				}

			}
		}

	}

	/**
	 * Loads the selected level's section (0 to 9) of /res/lxml.bin into the shared PropertyTable,
	 * lets LevelSelectScreen read it, and picks the two portrait sprite indices for that level.
	 * The human's name is then set from characterNames[character], so character must be set before
	 * this runs.
	 */
	public final void loadLevel() {

		if (LevelMapCanvas.selected == 0) {
			// The PropertyTable is created on first use and reused for later loads.
			if (LevelMapCanvas.xml == null) {
				LevelMapCanvas.xml = new PropertyTable();
			}
			LevelMapCanvas.xml.loadResource("/res/lxml.bin", 0);
			LevelMapCanvas.loadFromXml();
			leftSprite = 0;
			rightSprite = 1;
		} else if (LevelMapCanvas.selected == 1) {
			if (LevelMapCanvas.xml == null) {
				LevelMapCanvas.xml = new PropertyTable();
			}
			LevelMapCanvas.xml.loadResource("/res/lxml.bin", 1);
			LevelMapCanvas.loadFromXml();
			leftSprite = 2;
			rightSprite = 3;
		} else if (LevelMapCanvas.selected == 2) {
			if (LevelMapCanvas.xml == null) {
				LevelMapCanvas.xml = new PropertyTable();
			}
			LevelMapCanvas.xml.loadResource("/res/lxml.bin", 2);
			LevelMapCanvas.loadFromXml();
			leftSprite = 4;
			rightSprite = 5;
		} else if (LevelMapCanvas.selected == 3) {
			if (LevelMapCanvas.xml == null) {
				LevelMapCanvas.xml = new PropertyTable();
			}
			LevelMapCanvas.xml.loadResource("/res/lxml.bin", 3);
			LevelMapCanvas.loadFromXml();
			leftSprite = 6;
			rightSprite = 7;
		} else if (LevelMapCanvas.selected == 4) {
			if (LevelMapCanvas.xml == null) {
				LevelMapCanvas.xml = new PropertyTable();
			}
			LevelMapCanvas.xml.loadResource("/res/lxml.bin", 4);
			LevelMapCanvas.loadFromXml();
			leftSprite = 8;
			rightSprite = 9;
		} else if (LevelMapCanvas.selected == 5) {
			if (LevelMapCanvas.xml == null) {
				LevelMapCanvas.xml = new PropertyTable();
			}
			LevelMapCanvas.xml.loadResource("/res/lxml.bin", 5);
			LevelMapCanvas.loadFromXml();
			leftSprite = 10;
			rightSprite = 11;
		} else if (LevelMapCanvas.selected == 6) {
			if (LevelMapCanvas.xml == null) {
				LevelMapCanvas.xml = new PropertyTable();
			}
			LevelMapCanvas.xml.loadResource("/res/lxml.bin", 6);
			LevelMapCanvas.loadFromXml();
			leftSprite = 13;
			rightSprite = 12;
		} else if (LevelMapCanvas.selected == 7) {
			if (LevelMapCanvas.xml == null) {
				LevelMapCanvas.xml = new PropertyTable();
			}
			LevelMapCanvas.xml.loadResource("/res/lxml.bin", 7);
			LevelMapCanvas.loadFromXml();
			leftSprite = 14;
			rightSprite = 15;
		} else if (LevelMapCanvas.selected == 8) {
			if (LevelMapCanvas.xml == null) {
				LevelMapCanvas.xml = new PropertyTable();
			}
			LevelMapCanvas.xml.loadResource("/res/lxml.bin", 8);
			LevelMapCanvas.loadFromXml();
			// With twinOpponents set, the right opponent takes the left opponent's name.
			if (twinOpponents) {
				Table.players[2].name = Table.players[1].name;
			}

			leftSprite = 17;
			rightSprite = 16;
		} else if (LevelMapCanvas.selected == 9) {
			if (LevelMapCanvas.xml == null) {
				LevelMapCanvas.xml = new PropertyTable();
			}
			LevelMapCanvas.xml.loadResource("/res/lxml.bin", 9);
			LevelMapCanvas.loadFromXml();
			leftSprite = 14;
			rightSprite = 18;
		}
		// Seat 0 always takes the chosen character's name, whatever the level data set.
		Table.players[0].name = characterNames[character];
	}

	/**
	 * Loads the level, then gives both opponents that level's starting gold.
	 */
	public final void prepareGame() {
		loadLevel();
		setOpponentGold();
	}

	/**
	 * Replaces the PropertyTable and loads sections 10 to 17 into it before one loadFromXml call;
	 * System.gc then asks the VM to reclaim the old table.
	 */
	public final void loadAllLevels() {
		LevelMapCanvas.xml = new PropertyTable();
		LevelMapCanvas.xml.loadResource("/res/lxml.bin", 10);
		LevelMapCanvas.xml.loadResource("/res/lxml.bin", 11);
		LevelMapCanvas.xml.loadResource("/res/lxml.bin", 12);
		LevelMapCanvas.xml.loadResource("/res/lxml.bin", 13);
		LevelMapCanvas.xml.loadResource("/res/lxml.bin", 14);
		LevelMapCanvas.xml.loadResource("/res/lxml.bin", 15);
		LevelMapCanvas.xml.loadResource("/res/lxml.bin", 16);
		LevelMapCanvas.xml.loadResource("/res/lxml.bin", 17);
		LevelMapCanvas.loadFromXml();
		System.gc();
	}

	/**
	 * State 15. Fills the level's backdrop colour and draws the table, then runs a lightning
	 * sequence (21 frames) or an explosion (12 frames), returning to play (state 2) with the shake
	 * and effectShown cleared. With neither flag set it loops a five-frame animation.
	 */
	public final void paintEffects(Graphics g) {
		if (LevelMapCanvas.selected == 0) {
			g.setColor(5433576);
		} else if (LevelMapCanvas.selected == 1) {
			g.setColor(7083560);
		} else if (LevelMapCanvas.selected == 2) {
			g.setColor(16573545);
		} else if (LevelMapCanvas.selected == 3) {
			g.setColor(16263191);
		} else if (LevelMapCanvas.selected == 4) {
			g.setColor(11549221);
		} else if (LevelMapCanvas.selected == 5 || LevelMapCanvas.selected == 6
				|| LevelMapCanvas.selected == 7 || LevelMapCanvas.selected == 9) {
			g.setColor(11853052);
		} else if (LevelMapCanvas.selected == 8) {
			g.setColor(1579152);
		}
		g.fillRect(0, 0, screenWidth, screenHeight);

		// Before a landlord exists, only the background is drawn.
		if (playing) {
			drawTable(g);
		} else {
			drawBackground(g);
		}
		if (lightning) {
			drawLightning(g);
			// Incremented after drawing, so drawLightning sees 0 on the first frame.
			animFrame++;
			if (animFrame > 20) {
				animFrame = 0;
				shakeX = 0;
				shakeY = 0;
				lightning = false;
				effectShown = false;
				state = 2;
			}
			return;
		}
		if (explosion) {
			drawExplosion(g);
			animFrame++;
			if (animFrame > 11) {
				shakeX = 0;
				shakeY = 0;
				animFrame = 0;
				explosion = false;
				effectShown = false;
				state = 2;
			}
			return;
		}
		// Loops frames 0 to 4; the frame that resets the counter draws nothing.
		animFrame++;
		if (animFrame < 5) {
			Animation.get(23).draw(g, screenWidth / 2, screenHeight / 2, 5, animFrame, 0);
		} else {
			animFrame = 0;
		}
	}

	/**
	 * Draws bolt sprites keyed on animFrame. Frames 0 to 4 show the opening flash and a rising
	 * sprite (frame 2 is at y = 100 - 2 * 40 = 20), frames 5 to 7 draw nothing, and from frame 8
	 * bolts fall 30 pixels per frame. From frame 12 the screen also shakes.
	 */
	public final void drawLightning(Graphics g) {
		if (animFrame < 5) {
			Animation.get(23).draw(g, screenWidth / 2, screenHeight / 2, 5, animFrame, 0);
		}

		if (animFrame < 1) {
			Animation.get(22).draw(g, screenWidth / 2, 100 - animFrame * 40, 2, 0, 0);
		} else if (animFrame < 3) {
			Animation.get(22).draw(g, screenWidth / 2, 100 - animFrame * 40, 2, 0, 0);
		} else if (animFrame < 5) {
			Animation.get(22).draw(g, screenWidth / 2, 100 - animFrame * 40, 3, 0, 0);
		} else if (animFrame < 8) {
			return;
		}

		else if (animFrame < 10) {
			// Frame 9 draws the first bolt at y = (9 - 8) * 30 = 30.
			Animation.get(22).draw(g, 80, (animFrame - 8) * 30, 4, 0, 0);
		} else if (animFrame < 12) {
			Animation.get(22).draw(g, 80, (animFrame - 8) * 30, 5, 0, 0);
			Animation.get(22).draw(g, 100, 20 + (animFrame - 10) * 30, 4, 0, 0);
			Animation.get(22).draw(g, 120, 40 + (animFrame - 10) * 30, 4, 0, 0);
		} else if (animFrame < 14) {
			// 画面震动
			shakeX = 4 - table.random.nextBounded(8);
			shakeY = 4 - table.random.nextBounded(8);
			Animation.get(22).draw(g, 80, (animFrame - 8) * 30, 6, 0, 0);
			Animation.get(22).draw(g, 100, 20 + (animFrame - 10) * 30, 5, 0, 0);
			Animation.get(22).draw(g, 120, 40 + (animFrame - 10) * 30, 5, 0, 0);
			Animation.get(22).draw(g, 80, (animFrame - 12) * 30, 4, 0, 0);
			Animation.get(22).draw(g, 130, 20 + (animFrame - 12) * 30, 4, 0, 0);
			Animation.get(22).draw(g, 150, (animFrame - 12) * 30, 4, 0, 0);
			Animation.get(22).draw(g, 150, -20 + (animFrame - 12) * 30, 4, 0, 0);
		} else if (animFrame < 16) {
			shakeX = 4 - table.random.nextBounded(8);
			shakeY = 4 - table.random.nextBounded(8);
			Animation.get(22).draw(g, 80, 150, 6, 0, 0);
			Animation.get(22).draw(g, 100, 20 + (animFrame - 10) * 30, 6, 0, 0);
			Animation.get(22).draw(g, 120, 40 + (animFrame - 10) * 30, 6, 0, 0);
			Animation.get(22).draw(g, 80, (animFrame - 12) * 30, 4, 0, 0);
			Animation.get(22).draw(g, 130, 20 + (animFrame - 12) * 30, 5, 0, 0);
			Animation.get(22).draw(g, 150, (animFrame - 12) * 30, 5, 0, 0);
			Animation.get(22).draw(g, 150, -20 + (animFrame - 14) * 30, 4, 0, 0);
		} else if (animFrame < 18) {
			shakeX = 4 - table.random.nextBounded(8);
			shakeY = 4 - table.random.nextBounded(8);
			Animation.get(22).draw(g, 80, 150, 6, 0, 0);
			Animation.get(22).draw(g, 100, 170, 6, 0, 0);
			Animation.get(22).draw(g, 120, 190, 6, 0, 0);
			Animation.get(22).draw(g, 80, (animFrame - 12) * 30, 5, 0, 0);
			Animation.get(22).draw(g, 130, 20 + (animFrame - 12) * 30, 6, 0, 0);
			Animation.get(22).draw(g, 150, (animFrame - 12) * 30, 6, 0, 0);
			Animation.get(22).draw(g, 150, -20 + (animFrame - 12) * 30, 5, 0, 0);
		} else if (animFrame < 20) {
			shakeX = 4 - table.random.nextBounded(8);
			shakeY = 4 - table.random.nextBounded(8);
			Animation.get(22).draw(g, 80, 150, 6, 0, 0);
			Animation.get(22).draw(g, 100, 170, 6, 0, 0);
			Animation.get(22).draw(g, 120, 190, 6, 0, 0);
			Animation.get(22).draw(g, 80, 210, 6, 0, 0);
			Animation.get(22).draw(g, 130, 170, 6, 0, 0);
			Animation.get(22).draw(g, 150, 150, 6, 0, 0);
			Animation.get(22).draw(g, 150, 190, 6, 0, 0);
		}

	}

	/**
	 * Shakes on every frame and drops animation 23 by 40 pixels per frame from y -50; frame 10 is
	 * at y 350, below the 320-pixel screen.
	 */
	public final void drawExplosion(Graphics g) {
		shakeX = 4 - table.random.nextBounded(8);
		shakeY = 4 - table.random.nextBounded(8);
		if (animFrame < 11) {
			Animation.get(23).draw(g, screenWidth / 2, -50 + animFrame * 40, 3, 0, 0);
		}
	}

	/**
	 * The standard play frame. Later layers cover earlier ones: background, top status, hands,
	 * played cards, corner icons, then speech and the peek overlay.
	 */
	public final void drawTable(Graphics g) {
		drawBackground(g);
		drawStatus(g);
		drawHands(g, 20);
		drawPlayedCards(g);
		drawCornerIcons(g, true, true);

		if (showingEvent) {
			drawEventSpeech(g);
		} else if (showingExit) {
			drawExitSpeech(g);
		}
		if (peeking) {
			showHand(target, g);
		}
	}

	/**
	 * Soft-key icons (frame 37) in the bottom corners; callers say which sides have an action.
	 */
	public final void drawCornerIcons(Graphics g, boolean left, boolean right) {
		if (left) {
			Sprite.get(21).draw(g, 1, screenHeight - 10, 37);
		}
		if (right) {
			Sprite.get(21).draw(g, screenWidth - 10, screenHeight - 10, 37);
		}
	}

	/**
	 * Shows the level's text in a window sized to fit: n wrapped lines give a window (n + 1) * 20
	 * pixels tall at the bottom. Fire continues to the pause menu in story mode, or straight into
	 * bidding otherwise.
	 */
	public final void paintLevelStory(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		g.drawImage(background, 0, 0, 20);
		int lines = TextRenderer.countWrappedLines(g,
				LevelMapCanvas.placeInfos[LevelMapCanvas.selected],
				screenWidth - 40);
		MenuScreenCanvas.drawWindow(g, 0,
				screenHeight - (lines + 1) * 20, screenWidth,
				(lines + 1) * 20);
		MenuScreen.engineSprites[24][0].update();
		// Sprite positions are fixed point with 10 fraction bits. Division binds tighter than <<,
		// so this is 120 << 10.
		MenuScreen.engineSprites[24][0].posX = screenWidth / 2 << 10;
		MenuScreen.engineSprites[24][0].posY = screenHeight - (lines + 2) * 20
				<< 10;
		MenuScreen.engineSprites[24][0].draw(g, 0, 0);
		// Restarting animation 0 when it finishes keeps it looping.
		if (MenuScreen.engineSprites[24][0].isFinished()) {
			MenuScreen.engineSprites[24][0].setAnimation(0);
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0);
		g.drawString("5", screenWidth / 2 + 2,
				screenHeight - (lines + 2) * 20 + 5, 20);
		TextRenderer.drawWrappedText(g,
				LevelMapCanvas.placeInfos[LevelMapCanvas.selected], 0,
				lines, 22, screenHeight - (lines + 1) * 20 + 15,
				screenWidth - 40, 18);
		switch (getPressedKey()) {
		// Left and Right move bidCursor within 0 to bidOptions - 1, as on the bid screen.
		case 1:
			bidCursor--;
			if (bidCursor < 0) {
				bidCursor = 0;
			}
			clearKey();
			return;

		case 2:
			bidCursor++;
			if (bidCursor > bidOptions - 1) {
				bidCursor = bidOptions - 1;
			}
			clearKey();
			return;

		case 16:
			if (storyMode) {
				pauseIndex = 0;
				state = 59;
			} else {
				state = 1;
			}
			clearKey();
			break;

		default:
			break;
		}
	}

	/**
	 * Draws the level background and both opponent portraits with the shake applied, and picks
	 * their animations from the current speech or effect. It then draws the bottom strip, three
	 * card backs and the top status box. Every play screen calls it first.
	 */
	public final void drawBackground(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		int leftPortraitX = 0;
		int rightPortraitX = 140;
		// Levels 2 and 5 move the right portrait sideways and level 6 lowers it, except on the
		// level-unlocked (61) and saving (23) screens.
		if (LevelMapCanvas.selected == 2 && state != 61 && state != 23) {
			rightPortraitX = 158;
		} else if (LevelMapCanvas.selected == 5 && state != 61 && state != 23) {
			rightPortraitX = 128;
		}
		int rightPortraitY = 200;

		if (LevelMapCanvas.selected == 6 && state != 61 && state != 23) {
			rightPortraitY = 210;
		}

		// Fixed-point position: + binds tighter than <<, so the sum with shakeX is scaled by 1024.
		MenuScreen.engineSprites[leftSprite][0].posX = leftPortraitX + shakeX << 10;
		MenuScreen.engineSprites[leftSprite][0].posY = 200 + shakeY << 10;
		MenuScreen.engineSprites[rightSprite][0].posX = rightPortraitX + shakeX << 10;
		MenuScreen.engineSprites[rightSprite][0].posY = rightPortraitY + shakeY << 10;
		// update runs before the animation may be replaced below.
		MenuScreen.engineSprites[leftSprite][0].update();
		MenuScreen.engineSprites[rightSprite][0].update();
		g.drawImage(background, shakeX, shakeY, 20);

		// In event speech the talking side plays animation 1 and the other side 0; in exit speech
		// the talking side plays 3.
		if (showingEvent) {
			if (speaker == 1) {
                MenuScreen.engineSprites[leftSprite][0].setAnimation(0);
                MenuScreen.engineSprites[rightSprite][0].setAnimation(1);
			} else {
                MenuScreen.engineSprites[leftSprite][0].setAnimation(1);
                MenuScreen.engineSprites[rightSprite][0].setAnimation(0);
			}
		} else if (showingExit) {
			if (speaker == 1) {
                MenuScreen.engineSprites[leftSprite][0].setAnimation(0);
                MenuScreen.engineSprites[rightSprite][0].setAnimation(3);
			} else {
                MenuScreen.engineSprites[leftSprite][0].setAnimation(3);
                MenuScreen.engineSprites[rightSprite][0].setAnimation(0);
			}
		} else if (state == 15) {
			// During an effect (state 15), the right portrait plays animation 2 when seat 1 is
			// current; otherwise the left one does.
			if (currentPlayer.index - 1 == 0) {
                MenuScreen.engineSprites[leftSprite][0].setAnimation(0);
                MenuScreen.engineSprites[rightSprite][0].setAnimation(2);
			} else {
                MenuScreen.engineSprites[leftSprite][0].setAnimation(2);
                MenuScreen.engineSprites[rightSprite][0].setAnimation(0);
			}
		}
		// A finished animation falls back to animation 5.
		if (MenuScreen.engineSprites[leftSprite][0].isFinished()) {
			MenuScreen.engineSprites[leftSprite][0].setAnimation(5);
		}
		if (MenuScreen.engineSprites[rightSprite][0].isFinished()) {
			MenuScreen.engineSprites[rightSprite][0].setAnimation(5);
		}
		MenuScreen.engineSprites[leftSprite][0].draw(g, 0, 0);
		MenuScreen.engineSprites[rightSprite][0].draw(g, 0, 0);
		g.setClip(0, 0, screenWidth, screenHeight);
		// The bottom strip covers the last 90 pixels of the screen.
		g.drawImage(bottomImage, shakeX, screenHeight - 90 + shakeY, 20);
		// Three card backs along the top, bottomSpacing pixels apart.
		int x = bottomX;
		for (int i = 0; i < 3; i++) {
			Sprite.get(21).draw(g, x - 16, 2, 32);
			x += bottomSpacing;
		}

		g.setColor(255, 255, 255);
		Sprite.get(20).draw(g, 2, 2, 0);
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0);
		drawBox(g, screenWidth / 2 - 46, 2, 97, 25);
		Sprite.get(21).draw(g, screenWidth / 2 - 39, 8, 74);
		Sprite.get(21).draw(g, screenWidth / 2 + 11, 8, 75);
	}

	/**
	 * Callers pass only non-zero cards, since unused picked entries are 0 and would match.
	 */
	public final boolean isSelected(int card) {
		boolean selected = false;
		// Scans all 20 entries of seat 0's picked list.
		for (int i = 0; i < 20; i++) {
			if (card == Table.players[0].picked[i]) {
				selected = true;
				break;
			}

		}

		return selected;
	}

	/**
	 * Maps a card to its animation frame. The joker coded 1 gives 15 and the other joker 13; rank
	 * 1 gives 12, and a rank r from 2 upward gives r - 2, so rank 2 is frame 0 and rank 13 frame
	 * 11.
	 */
	public final int cardFrame(int card) {
		int suit = CardPattern.getSuit(card);
		int rank = CardPattern.getRank(card);
		if (suit == 0) {
			if (rank == 1) {
				return 15;
			}
			return 13;
		}
		if (rank == 1) {
			return 12;
		}
		return rank - 2;
	}

	/**
	 * Animation row for the card: suits 1 to 4 map to rows 0 to 3 and jokers to row 0, with
	 * cardFrame telling the jokers apart by frame.
	 */
	public final int cardSuit(int card) {
		int suit = CardPattern.getSuit(card);
		if (suit == 0) {
			return 0;
		}
		return suit - 1;
	}

	/**
	 * Cards of the last play remain in cards. This reports them so the hand drawing can leave
	 * them out.
	 */
	public final boolean isOnTable(int player, int slot) {
		boolean onTable = false;
		// Only the last player's cards can still lie on the table. The test compares card values,
		// so a slot matches when its card equals any card of the last play.
		if (player == table.lastPlayer && table.lastCards != null) {
			for (int i = 0; i < table.lastCards.length; i++) {
				if (table.cards[player][slot] == table.lastCards[i]) {
					onTable = true;
				}
			}

			return onTable;
		}
		return onTable;
	}

	/**
	 * Draws seats 2, 1 and then 0: each opponent as a stack of card backs with a count, seat 0
	 * face up. count limits how many slots are considered, which the deal animation uses to reveal
	 * cards gradually; cards still on the table are left out.
	 */
	public final void drawHands(Graphics g, int count) {
		for (int p = 2; p >= 0; p--) {
			if (p == 1) {
				// Places the label relative to the portrait height and never above y 75; for
				// example a 170-pixel frame gives 200 - 170 + 47 = 77.
				leftY = 200 - Sprite.get(leftSprite).frameHeight(0) + 47;
				if (leftY < 75) {
					leftY = 75;
				}
                int shown = 0;
				if (Table.players[1].landlord) {
					Sprite.get(21).draw(g, leftX - 30, leftY - 2, 38);
					Sprite.get(21).draw(g, leftX - 5, leftY, 95);
				} else {
					Sprite.get(21).draw(g, leftX - 20, leftY, 95);
				}
				for (int k = 0; k < count; k++) {
					if (table.cards[1][k] != 0 && !isOnTable(p, k)) {
						// While dealing, each card adds a layer, up to 6. During play one layer
						// stands for three cards, so 17 cards draw layers 0 to 5 (16 / 3 = 5).
						if (state == 13) {
							if (shown < 6) {
								int x = leftStackX + shown * stackStepX;
                                int y = stackY - shown * stackStepY;
								Animation.get(21).draw(g, x, y, 16, shown, 0);
							} else {
								int x = leftStackX + 5 * stackStepX;
								int y = stackY - 5 * stackStepY;
								Animation.get(21).draw(g, x, y, 16, 5, 0);
							}
						} else {
							int x = leftStackX + shown / 3 * stackStepX;
							int y = stackY - shown / 3 * stackStepY;
							Animation.get(21).draw(g, x, y, 16,
									shown / 3, 0);
						}
						shown++;
					}
				}

				if (shown >= 0) {
					g.setClip(0, 0, screenWidth, screenHeight);
					g.setColor(0);
					if (Table.players[1].landlord) {
						TextRenderer.drawNumber(g,
                                Sprite.get(21),
                                leftX + 38, leftY + 6, shown, false);
					} else {
						TextRenderer.drawNumber(g,
                                Sprite.get(21),
                                leftX + 23, leftY + 6, shown, false);
					}

				}
			} else if (p == 2) {
				rightY = 200 - Sprite.get(rightSprite).frameHeight(0) + 47;
				if (rightY < 75) {
					rightY = 75;
				}
                int shown = 0;
				if (Table.players[2].landlord) {
					Sprite.get(21).draw(g, rightX - 30, rightY - 2, 38);
					Sprite.get(21).draw(g, rightX - 5, rightY, 95);
				} else {
					Sprite.get(21).draw(g, rightX - 20, rightY, 95);
				}
				for (int k = 0; k < count; k++) {
					if (table.cards[2][k] != 0 && !isOnTable(p, k)) {
						if (state == 13) {
							if (shown < 6) {
								int x = rightStackX - shown * stackStepX;
								int y = stackY - shown * stackStepY;
								Animation.get(21).draw(g, x, y,
										0x10 | 0x80000000, shown, 0);
							} else {
								int x = rightStackX - 5 * stackStepX;
								int y = stackY - 5 * stackStepY;
								Animation.get(21).draw(g, x, y,
										0x10 | 0x80000000, 5, 0);
							}
						} else {
							int x = rightStackX - shown / 3 * stackStepX;
							int y = stackY - shown / 3 * stackStepY;
							Animation.get(21).draw(g, x, y,
									0x10 | 0x80000000, shown / 3, 0);
						}
						shown++;
					}
				}

				if (shown >= 0) {
					g.setClip(0, 0, screenWidth, screenHeight);
					g.setColor(0);
					if (Table.players[2].landlord) {
						TextRenderer.drawNumber(g,
                                        Sprite.get(21),
                                        rightX + 38, rightY + 6, shown, false);
					} else {
						TextRenderer.drawNumber(g,
                                        Sprite.get(21),
                                        rightX + 23, rightY + 6, shown, false);
					}
				}
			} else {
				int x = handX;
				// The human hand is drawn from the highest slot down, left to right, so a higher
				// slot lies further left; this is why Left increments the cursor in handleAimKeys.
				if (Table.players[0].landlord) {
					Sprite.get(21).draw(g, landlordIconX, landlordIconY, 38);
				}
				for (int k = count - 1; k >= 0; k--) {
					int y = handY;
					if (table.cards[0][k] != 0) {
						// Picked cards are drawn raised.
						if (isSelected(table.cards[0][k])) {
							y = raisedHandY;
						}
						if (!isOnTable(0, k)) {
							g.setClip(0, 0, screenWidth, screenHeight);
							Animation.get(21).draw(g, x, y - 10,
									cardFrame(table.cards[0][k]),
									cardSuit(table.cards[0][k]), 0);
							// The cursor arrow appears only on the human's turn and while
							// showCursor is set.
							if (k == Table.players[0].cursor
									&& currentPlayer.index == 0 && showCursor) {
								Sprite.get(20).draw(g, x - 12,
										y - 65, 1);
							}
							// x advances only for drawn cards, so gaps left by played cards close
							// up.
							x += cardSpacing;
						}
					}
				}

			}
		}

	}

	/**
	 * Draws each seat's displayCards, the cards shown as played this turn. Seat 0 is centred, seat
	 * 1 starts at playedX1 and seat 2 is right-aligned at playedX2; opponent rows wrap after 8
	 * cards into a new row 20 pixels lower.
	 */
	public final void drawPlayedCards(Graphics g) {
		for (int p = 0; p < 3; p++) {
			int x = 50;
			int y = 100;
			int column = 0;
			int count2 = 0;
			int count0 = 0;
			int count1 = 0;
			int[] sums = new int[3];
			for (int k = 0; k < 20; k++) {
				if (Table.players[2].displayCards[k] != 0) {
					count2++;
				}

				if (Table.players[0].displayCards[k] != 0) {
					count0++;
				}

				if (Table.players[1].displayCards[k] != 0) {
					count1++;
				}

			}

			switch (p) {
			case 0:
				// Example: 5 cards give (240 - 4 * 8 - 21) / 2 = 93.
				x = (screenWidth - (count0 - 1) * 8 - 21) / 2;
				y = playedY0;
				break;

			case 1:
				if (count1 >= 6) {
					x = playedX1 - 3 * playedSpacing;
				} else {
					x = playedX1;
				}
				y = playedY1;
				break;

			case 2:
				// Right-aligned: 3 cards start at 190 - 2 * 11 = 168. From 6 cards the start is
				// fixed at 190 - 44 = 146, and the rows wrap.
				if (count2 >= 6) {
					x = playedX2 - 4 * playedSpacing;
				} else {
					x = playedX2 - (count2 - 1) * playedSpacing;
				}
				y = playedY2;
				break;

			default:
				break;
			}
			for (int k = 0; k < 20; k++) {
				sums[p] += Table.players[p].displayCards[k];
			}

			if (sums[p] != 0) {
				// Sorts displayCards in place on every frame, then draws from slot 19 down.
				CardPattern.sortCards(Table.players[p].displayCards);
				for (int k = 19; k >= 0; k--) {
					if (Table.players[p].displayCards[k] != 0) {
						Animation.get(21).draw(g, x, y,
								cardFrame(Table.players[p].displayCards[k]),
								cardSuit(Table.players[p].displayCards[k]), 0);
						x += playedSpacing;
						column++;
						// 对手出牌每行最多8张
						if (column >= 8 && p != 0) {
							column = 0;
							// Back to the row start, since eight cards advanced x by 8 *
							// playedSpacing.
							x -= 8 * playedSpacing;
							y += 20;
						}
					}
				}

			} else {
				g.setColor(0, 0, 0);
			}
		}

	}

	/**
	 * Top status: the three landlord cards face up, the energy bar in story mode for characters
	 * other than 0, then the multiplier and the stake.
	 */
	public final void drawStatus(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		int x = bottomX;
		int y = bottomY;
		for (int i = 0; i < 3; i++) {
			Animation.get(21).draw(g, x - 5, y,
					cardFrame(bottomCards[i]), cardSuit(bottomCards[i]), 0);
			x += bottomSpacing;
		}

		g.setClip(0, 0, screenWidth, screenHeight);
		if (storyMode && character != 0) {
			// Energy 1 to 3 draws a five-line bar 11 pixels long per point. At 4 the bar blinks,
			// shown while frameCount % 8 is 4 to 7, half of the time.
			if (table.energy[0] > 0 && table.energy[0] < 4) {
				g.setColor(15720050);
				g.drawLine(20, 7, 20 + table.energy[0] * 11, 7);
				g.setColor(16381630);
				g.drawLine(20, 8, 20 + table.energy[0] * 11, 8);
				g.setColor(16643613);
				g.drawLine(20, 9, 20 + table.energy[0] * 11, 9);
				g.setColor(14065166);
				g.drawLine(20, 10, 20 + table.energy[0] * 11, 10);
				g.setColor(8491332);
				g.drawLine(20, 11, 20 + table.energy[0] * 11, 11);
			} else if (table.energy[0] == 4 && frameCount % 8 - 3 > 0) {
				g.setColor(15720050);
				g.drawLine(20, 7, 20 + table.energy[0] * 11, 7);
				g.setColor(16381630);
				g.drawLine(20, 8, 20 + table.energy[0] * 11, 8);
				g.setColor(16643613);
				g.drawLine(20, 9, 20 + table.energy[0] * 11, 9);
				g.setColor(14065166);
				g.drawLine(20, 10, 20 + table.energy[0] * 11, 10);
				g.setColor(8491332);
				g.drawLine(20, 11, 20 + table.energy[0] * 11, 11);
			}
		}

		g.setColor(0);
		g.setClip(0, 0, screenWidth, screenHeight);
		// Two-digit multipliers are shifted 5 pixels to the right.
		if (table.multiplier < 10) {
			TextRenderer.drawNumber(g, Sprite.get(21),
					screenWidth / 2 + 3, 10, table.multiplier, false);
		} else {
			TextRenderer.drawNumber(g, Sprite.get(21), screenWidth / 2 + 8,
					10, table.multiplier, false);
		}
		TextRenderer.drawNumber(g, Sprite.get(21), screenWidth / 2 + 43,
				10, table.stake, false);
	}

	/**
	 * Button with a 15-pixel body, end caps from frame 17 (the right one drawn as -2147483631,
	 * which is 0x80000000 | 17), and three coloured edge lines top and bottom.
	 */
	public final void drawButton(Graphics g, int x, int y, int width) {
		g.setColor(14088444);
		g.fillRect(x + 10, y + 3, width - 20, 15);
		// Caches sprite 20 in the shared sprite field.
		if (sprite != Sprite.get(20)) {
			sprite = Sprite.get(20);
		}
		sprite.draw(g, x, y, 17);
		sprite.draw(g, x + width, y, -2147483631);
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(140910);
		g.drawLine(x + 14, y, (x + width) - 14, y);
		g.drawLine(x + 14, y + 18, (x + width) - 14, y + 18);
		g.setColor(8781310);
		g.drawLine(x + 14, y + 1, (x + width) - 14, y + 1);
		g.drawLine(x + 14, y + 17, (x + width) - 14, y + 17);
		g.setColor(1197738);
		g.drawLine(x + 14, y + 2, (x + width) - 14, y + 2);
		g.drawLine(x + 14, y + 16, (x + width) - 14, y + 16);
	}

	/**
	 * Like drawButton but 18 pixels tall, with extra top corner frames 26 and 0x80000000 | 26 and
	 * edge lines from 2 pixels above to 20 below.
	 */
	public final void drawTab(Graphics g, int x, int y, int width) {
		g.setColor(14088444);
		g.fillRect(x + 10, y, width - 20, 18);
		if (sprite != Sprite.get(20)) {
			sprite = Sprite.get(20);
		}
		sprite.draw(g, x, y, 17);
		sprite.draw(g, x + width, y, -2147483631);
		sprite.draw(g, x + 10, y - 2, 26);
		sprite.draw(g, x + width - 10, y - 2, -2147483622);
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(140910);
		g.drawLine(x + 14, y - 2, (x + width) - 16, y - 2);
		g.drawLine(x + 14, y + 20, (x + width) - 16, y + 20);
		g.setColor(8781310);
		g.drawLine(x + 14, y - 1, (x + width) - 16, y - 1);
		g.drawLine(x + 14, y + 19, (x + width) - 16, y + 19);
		g.setColor(1197738);
		g.drawLine(x + 14, y, (x + width) - 16, y);
		g.drawLine(x + 14, y + 18, (x + width) - 16, y + 18);
	}

	/**
	 * State 51, the human's bid. Only bids above highestBid are offered, plus a pass: at 0 the
	 * buttons are 1, 2, 3 and pass, at 1 they are 2, 3 and pass, at 2 they are 3 and pass. The
	 * focused button is drawn 10 pixels higher.
	 */
	public final void paintBidChoice(Graphics g) {
		drawBackground(g);
		drawHands(g, 20);
		g.setColor(0, 0, 0);
		g.setClip(0, 0, screenWidth, screenHeight);
		if (highestBid == 0) {
			for (int option = 0; option < 4; option++) {
				if (option == bidCursor) {
					drawButton(g, bidButtonX + option * 50 - 13, screenHeight - 70,
							50);
					g.setColor(0, 0, 0);
					if (option < 3) {
						Sprite.get(21).draw(g, bidButtonX + option * 50, screenHeight - 66,
								77 + option);
						Sprite.get(21).draw(g, bidButtonX + 13 + option * 50,
								screenHeight - 66, 80);
					} else {
						Sprite.get(21).draw(g, bidButtonX + option * 50, screenHeight - 66,
								76);
					}
				} else {
					drawButton(g, bidButtonX + option * 50 - 13, screenHeight - 60, 50);
					g.setColor(0, 0, 0);
					if (option < 3) {
						Sprite.get(21).draw(g, bidButtonX + option * 50, screenHeight - 56,
								77 + option);
						Sprite.get(21).draw(g, bidButtonX + 13 + option * 50,
								screenHeight - 56, 80);
					} else {
						Sprite.get(21).draw(g, bidButtonX + option * 50, screenHeight - 56,
								76);
					}
				}
			}

			bidOptions = 4;
		}
		if (highestBid == 1) {
			for (int option = 1; option < 4; option++) {
				if (option - 1 == bidCursor) {
					drawButton(g, bidButtonX + (option - 1) * 50 - 13, screenHeight - 70,
							50);
					g.setColor(0, 0, 0);
					g.setColor(0, 0, 0);
					if (option < 3) {
						Sprite.get(21).draw(g, bidButtonX + (option - 1) * 50,
								screenHeight - 66, 77 + option);
						Sprite.get(21).draw(g, bidButtonX + 13 + (option - 1)
								* 50, screenHeight - 66, 80);
					} else {
						Sprite.get(21).draw(g, bidButtonX + (option - 1) * 50,
								screenHeight - 66, 76);
					}
				} else {
					drawButton(g, bidButtonX + (option - 1) * 50 - 13, screenHeight - 60, 50);
					g.setColor(0, 0, 0);
					if (option < 3) {
						Sprite.get(21).draw(g, bidButtonX + (option - 1) * 50,
								screenHeight - 56, 77 + option);
						Sprite.get(21).draw(g, bidButtonX + 13 + (option - 1)
								* 50, screenHeight - 56, 80);
					} else {
						Sprite.get(21).draw(g, bidButtonX + (option - 1) * 50,
								screenHeight - 56, 76);
					}
				}
			}

			bidOptions = 3;
		}
		if (highestBid == 2) {
			for (int option = 2; option < 4; option++) {
				if (option - 2 == bidCursor) {
					drawButton(g, bidButtonX + (option - 2) * 50 - 13, screenHeight - 70,
							50);
					g.setColor(0, 0, 0);
					g.setColor(0, 0, 0);
					g.setColor(0, 0, 0);
					if (option < 3) {
						Sprite.get(21).draw(g, bidButtonX + (option - 2) * 50,
								screenHeight - 66, 77 + option);
						Sprite.get(21).draw(g, bidButtonX + 13 + (option - 2)
								* 50, screenHeight - 66, 80);
					} else {
						Sprite.get(21).draw(g, bidButtonX + (option - 2) * 50,
								screenHeight - 66, 76);
					}
				} else {
					drawButton(g, bidButtonX + (option - 2) * 50 - 13, screenHeight - 60, 50);
					g.setColor(0, 0, 0);
					g.setColor(0, 0, 0);
					g.setColor(0, 0, 0);
					if (option < 3) {
						Sprite.get(21).draw(g, bidButtonX + (option - 2) * 50,
								screenHeight - 56, 77 + option);
						Sprite.get(21).draw(g, bidButtonX + 13 + (option - 2)
								* 50, screenHeight - 56, 80);
					} else {
						Sprite.get(21).draw(g, bidButtonX + (option - 2) * 50,
								screenHeight - 56, 76);
					}
				}
			}

			bidOptions = 2;
		}
		switch (getPressedKey()) {
		case 1:
			bidCursor--;
			if (bidCursor < 0) {
				bidCursor = 0;
			}
			clearKey();
			return;

		case 2:
			bidCursor++;
			if (bidCursor > bidOptions - 1) {
				bidCursor = bidOptions - 1;
			}
			clearKey();
			return;

		// The chosen value is bidCursor + highestBid + 1, with 4 meaning a pass; for example
		// highestBid 1 and cursor 2 give 4, recorded as 0. The flags show which bid step the human
		// is filling.
		case 16:
			System.out.println(firstBidDone);
			if (!firstBidDone) {
				highestBid = bidCursor + highestBid + 1;
				if (highestBid == 4) {
					highestBid = 0;
				}
				table.bids[0] = highestBid;
				bidShown[0] = highestBid == 0 ? 4 : highestBid;
				bidPlayers[0] = 0;
				table.advanceRound();
				firstBidDone = true;
				showCursor = true;
			} else if (!secondBidDone) {
				bid = bidCursor + highestBid + 1;
				if (bid == 4) {
					bid = 0;
				}
				table.bids[0] = bid;
				if (bid > highestBid) {
					highestBid = bid;
				}

				bidShown[1] = bid == 0 ? 4 : bid;
				bidShown[0] = 0;
				bidPlayers[1] = 0;
				table.advanceRound();
				secondBidDone = true;
				showCursor = true;
			} else if (!thirdBidDone) {
				bid = bidCursor + highestBid + 1;
				if (bid == 4) {
					bid = 0;
				}
				table.bids[0] = bid;
				if (bid > highestBid) {
					highestBid = bid;
				}

				bidShown[2] = bid == 0 ? 4 : bid;
				bidShown[0] = 0;
				bidShown[1] = 0;
				bidPlayers[2] = 0;
				table.advanceRound();
				thirdBidDone = true;
				showCursor = true;
			}
			// paintDelay then returns to state 1, where runBidding takes the next step.
			state = 7;
			delayTimer = 8;
			clearKey();
			return;

		default:
			return;
		}
	}

	/**
	 * Skill list screen: frame, character portrait, and the held skills from ItemPanel, or a fixed
	 * message when none are held. It also moves selection off skills that are not held.
	 */
	public final void drawSkillScreen(Graphics g) {
		MenuScreenCanvas.drawBackground(g, false);
		MenuScreenCanvas.drawPanel(g, 4, 200, 230, 100);
		MenuScreenCanvas.drawBox(g, 133, 28, 105, 170);
		MenuScreenCanvas.drawListFrame(g, 5, 27, 6);
		if (sprite != Sprite.get(21)) {
			sprite = Sprite.get(21);
		}
		sprite.draw(g, screenWidth / 2 - 45, 4, 47);
		sprite.draw(g, screenWidth / 2 - 22, 4, 48);
		sprite.draw(g, screenWidth / 2 + 1, 4, 49);
		sprite.draw(g, screenWidth / 2 + 24, 4, 50);
		// Character 0 uses animation 19; the others use character - 1.
		if (character == 0) {
			Animation.get(19).draw(g, 138, 100, 4, 0, 0);
		} else {
			Animation.get(character - 1).draw(g, 138, 120,
					4, 0, 0);
		}
		if (ItemPanelCanvas.countHeld() > 0) {
			// 跳过未拥有的技能
			while (ItemPanelCanvas.heldItems[selection] == 0) {
				// A lastDirection of 1 scans down through the ids and wraps to the last held
				// skill; any other value scans up and wraps to the first held one. After a wrap
				// the loop stops without checking again, so lastHeld and firstHeld must return
				// held ids.
				if (lastDirection == 1) {
					selection--;
					if (selection >= 0) {
						continue;
					}
					selection = ItemPanelCanvas.lastHeld();
				} else {
					selection++;
					if (selection <= 33) {
						continue;
					}
					selection = ItemPanelCanvas.firstHeld();
				}
				break;
			}
			MenuScreenCanvas.drawOptionList(g, skillListX, skillListY, skillListTop, skillNames, skillDescriptions,
					skillListIndex, skillListRow, ItemPanelCanvas.countHeld());
			return;
		}
		drawCornerIcons(g, false, true);
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0);
		g.drawString("\u6682\u65E0\u6280\u80FD!", screenWidth / 2, screenHeight / 2 + 80,
				17);
	}

	/**
	 * Darkens a 38 by 38 cell. It writes alpha into the top byte of every buffer pixel, keeps the
	 * RGB bits, and draws the buffer with alpha processing. For example alpha 150 gives pixels
	 * 0x96 in the top byte, black at about 59 percent opacity, since the RGB bits start at 0.
	 */
	public static final void drawShade(Graphics g, int alpha, int x, int y) {
		for (int i = 0; i < shadeBuffer.length; i++) {
			shadeBuffer[i] = alpha << 24 | shadeBuffer[i] & 0xffffff;
		}

		// Offset 0 and scan length 38 read the buffer as 38 rows of 38 pixels.
		g.drawRGB(shadeBuffer, 0, 38, x, y, 38, 38, true);
	}

	/**
	 * State 56. Draws owned items in a 5-column grid of 38-pixel cells, blinks the one under
	 * itemCursor, shades items that cannot be used in the current phase, and shows the focused
	 * item's name and description. Cell k is at column k % 5 and row k / 5, so k = 7 sits 76
	 * pixels right and 38 down.
	 */
	public final void paintItemList(Graphics g) {
		drawItemPanel(g);
		if (ItemPanelCanvas.countOwned() > 0) {
			firstItem = ItemPanelCanvas.firstOwned();
			lastItem = ItemPanelCanvas.lastOwned();
			drawCornerIcons(g, true, true);
			g.setClip(0, 0, screenWidth, screenHeight);
			if (sprite != Sprite.get(21)) {
				sprite = Sprite.get(21);
			}
			for (int k = 0; k < ownedItems.length; k++) {
				if (k == itemCursor) {
                    // Blinks by drawing on three frames of every six.
                    if (frameCount % 6 < 3) {
						sprite.draw(g, panelX + gridOffset + 3 + k % 5
								* 38, panelY + 3 + k / 5 * 38,
								55 + ownedItems[k]);
                        // The count badge is frame 64 plus the count.
                        sprite.draw(g, panelX + gridOffset + 29 + k % 5 * 38,
                                panelY + 26 + k / 5 * 38, 64 + itemCounts[ownedItems[k]]);
					}
				} else {
					sprite.draw(g, panelX + 3 + gridOffset + k % 5
							* 38, panelY + 3 + k / 5 * 38, 55 + ownedItems[k]);
                    sprite.draw(g, panelX + 29 + gridOffset + k % 5 * 38,
                            panelY + 26 + k / 5 * 38, 64 + itemCounts[ownedItems[k]]);
				}
				// 不可在当前阶段使用的道具变暗
				if (!playing) {
					// Items 0 to 3 work only during play and 4 to 9 only before it, matching
					// useItem and handleItemListKeys.
					if (ownedItems[k] == 0 || ownedItems[k] == 1
							|| ownedItems[k] == 2 || ownedItems[k] == 3) {
						drawShade(g, 150, panelX + gridOffset + k % 5 * 38,
								panelY + k / 5
								* 38);
					}
				} else if (ownedItems[k] == 4 || ownedItems[k] == 5
						|| ownedItems[k] == 6 || ownedItems[k] == 7
						|| ownedItems[k] == 8 || ownedItems[k] == 9) {
					drawShade(g, 150, panelX + gridOffset + k % 5 * 38,
							panelY + k / 5
							* 38);
				}
			}

			if (lastDirection == 4) {
				int found = 0;
				for (int k = selection; k > 0; k--) {
					if (itemCounts[selection] > 0) {
						found++;
						if (found == 5) {
							selection = k;
							break;
						}
					}
				}

				if (selection < 0) {
					selection = firstItem;
				}
			} else if (lastDirection == 8) {
				int found = 0;
				for (int k = selection; k < 9; k++) {
					if (itemCounts[selection] > 0) {
						found++;
						if (found == 5) {
							selection = k;
							break;
						}
					}
				}

				if (selection > 9) {
					selection = lastItem;
				}
			}
			// Moves selection to an id with a nonzero count: backwards after a Left move, forwards
			// otherwise, falling back to firstItem or lastItem at the ends.
			while (itemCounts[selection] == 0) {
				if (lastDirection == 1) {
					selection--;
					if (selection < 0) {
						selection = firstItem;
						System.out
								.println(new StringBuffer().append("_selected").append(firstItem)
										.toString());
					}
				} else {
					selection++;
					if (selection > 9) {
						selection = lastItem;
					}
				}
			}
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(14843391);
			// The text area describes the item at itemCursor, not selection.
			int lines = TextRenderer.countWrappedLines(g,
					itemDescriptions[ownedItems[itemCursor]],
					panelWidth - 30);
			g.setColor(0);
			g.setClip(0, 0, screenWidth, screenHeight);
			g.drawString(new StringBuffer().append(itemNames[ownedItems[itemCursor]]).append("\uFF1A  ").toString(),
					panelX, panelY + 85, 20);
			TextRenderer.drawWrappedText(g, itemDescriptions[ownedItems[itemCursor]], 0,
					lines, panelX, panelY + 105, panelWidth - 30, 18);
		} else {
			g.setColor(0);
			g.drawString("\u672A\u8D2D\u4E70\u4EFB\u4F55\u9053\u5177",
					50, ItemPanelCanvas.panelY - 10, 20);
		}
	}

	/**
	 * Moves itemCursor over ownedItems. Up and Down jump a row of 5 and are undone when they would
	 * leave the list. Fire opens the use confirmation (63) only for an item usable in the current
	 * phase; the right soft key goes back to play or to the pause menu.
	 */
	public final void handleItemListKeys() {
		int key;
		switch (key = getPressedKey()) {
		case 1:
			itemCursor--;
			if (itemCursor < 0) {
				itemCursor = 0;
			}
			clearKey();
			return;

		case 2:
			itemCursor++;
			if (itemCursor > ownedItems.length - 1) {
				itemCursor = ownedItems.length - 1;
			}
			lastDirection = key;
			clearKey();
			return;

		case 4:
			itemCursor -= 5;
			if (itemCursor < 0) {
				itemCursor += 5;
			}
			lastDirection = key;
			clearKey();
			return;

		case 8:
			// Down is tried only when a second row exists, that is, with more than 5 owned items.
			if (ItemPanelCanvas.countOwned() > 5) {
				itemCursor += 5;
				if (itemCursor > ownedItems.length - 1) {
					itemCursor -= 5;
				}
			}
			clearKey();
			return;

		case 16:
		case 65536:
			if (ItemPanelCanvas.countOwned() > 0) {
				lastDirection = 0;
				// selection changes here from a grid position to an item id; paintUseItemConfirm
				// and useItem read it as an id.
				selection = ownedItems[itemCursor];
				if (playing) {
					if (selection == 0 || selection == 1 || selection == 2 || selection == 3) {
						state = 63;
					}
				} else if (selection == 4 || selection == 5 || selection == 6 || selection == 7
						|| selection == 8 || selection == 9) {
					state = 63;
				}
			}
			clearKey();
			return;

		case 131072:
			lastDirection = 0;
			itemCursor = 0;
			if (itemsFromGame) {
				state = 2;
			} else {
				state = 59;
			}
			clearKey();
			break;

		default:
			break;
		}
	}

	/**
	 * State 63: overlays a yes/no panel with the remaining count on the item list. Fire calls
	 * useItem; the right soft key refreshes ownedItems and returns to the list.
	 */
	public final void paintUseItemConfirm(Graphics g) {
		paintItemList(g);
		MenuScreenCanvas.drawPanel(g, panelX - 2, panelY + 95,
				screenWidth - 50, 80);
		g.setColor(0);
		g.drawString("\u662F\u5426\u4F7F\u7528\u6B64\u9053\u5177\uFF1F", panelX + 8,
				panelY + 105, 20);
		g.drawString("\u5269\u4F59\u6570\u91CF\uFF1A", panelX + 28,
				panelY + 135, 20);
		TextRenderer.drawNumber(g, Sprite.get(21),
				panelX + 136, panelY + 140,
				itemCounts[selection], false);
		switch (getPressedKey()) {
		case 16:
		case 65536:
			useItem(g);
			clearKey();
			return;

		case 131072:
			ownedItems = ItemPanelCanvas.ownedIndices();
			state = 56;
			clearKey();
			break;

		default:
			break;
		}
	}

	/**
	 * State 64. Redraws the grid and plays the use animation over the cell at itemCursor: frames 0
	 * to 4 one animation, 5 to 9 another, and 10 to 16 the icon rising 16 pixels per frame. At
	 * frame 17 it refreshes ownedItems and returns to the list (56).
	 */
	public final void paintItemUsed(Graphics g) {
		drawItemPanel(g);
		int slot = 0;
		if (sprite != Sprite.get(21)) {
			sprite = Sprite.get(21);
		}
		for (int item = 0; item < 10; item++) {
			// An item whose count just reached 0 stays drawn until frame 10; after that its empty
			// cell is still counted, so later items do not shift during the animation.
			if (itemCounts[item] > 0 || lastUsedItem == item
					&& itemAnimFrame < 10) {
				sprite.draw(g, panelX + 3 + gridOffset + slot % 5
						* 38, panelY + 3 + slot / 5 * 38, 55 + item);
				if (itemCounts[item] > 0) {
					sprite.draw(g, panelX + 29 + gridOffset + slot % 5
							* 38, panelY + 26 + slot / 5 * 38,
							64 + itemCounts[item]);
				}
				if (!playing) {
					if (item == 0 || item == 1 || item == 2
							|| item == 3) {
						drawShade(g, 150, panelX + gridOffset + slot % 5 * 38,
								panelY + slot / 5
								* 38);
					}
				} else if (item == 4 || item == 5 || item == 6
						|| item == 7 || item == 8 || item == 9) {
					drawShade(g, 150, panelX + gridOffset + slot % 5 * 38,
							panelY + slot / 5
							* 38);
				}
				slot++;
			} else if (lastUsedItem == item) {
				slot++;
			}
		}

		if (itemAnimFrame < 5) {
			// Cursor positions below 5 are the top row at panelY + 15; the others are the second
			// row, 38 pixels lower.
			if (itemCursor < 5) {
                Animation.get(23).draw(g, panelX + 18 + gridOffset + itemCursor
                        * 38, panelY + 15, 6, itemAnimFrame, 0);
			} else {
                Animation.get(23).draw(g, panelX + 18 + gridOffset
                        + (itemCursor - 5) * 38, panelY + 53,
                        6, itemAnimFrame, 0);
			}
		} else if (itemAnimFrame < 10) {
			if (itemCursor < 5) {
                Animation.get(23).draw(g, panelX + 18 + gridOffset + itemCursor
                        * 38, panelY + 15, 5, itemAnimFrame - 5, 0);
			} else {
                Animation.get(23).draw(g, panelX + 18 + gridOffset
                        + (itemCursor - 5) * 38, panelY + 53,
                        5, itemAnimFrame - 5, 0);
			}
		} else if (itemAnimFrame < 17) {
			if (itemCursor < 5) {
                sprite.draw(g, panelX + 3 + gridOffset + itemCursor * 38,
                        panelY + 3 - (itemAnimFrame - 10) * 16, 55 + lastUsedItem);
			} else {
                sprite.draw(g, panelX + 3 + gridOffset + (itemCursor - 5)
                        * 38, panelY + 41 - (itemAnimFrame - 10) * 16,
                        55 + lastUsedItem);
			}
		}
		itemAnimFrame++;
		if (itemAnimFrame == 17) {
			// If the item ran out, the cursor resets and selection moves to the first owned item.
			if (itemCounts[lastUsedItem] == 0) {
				itemCursor = 0;
				selection = ItemPanelCanvas.firstOwned();
			}
			itemAnimFrame = 0;
			ownedItems = ItemPanelCanvas.ownedIndices();
			state = 56;
		}
	}

	/**
	 * Common backdrop of the item and shop screens: the table or background dimmed by 16 rows of
	 * 20 pixels (320 in all), a panel, a divider 82 pixels below panelY, and the 10 empty cell
	 * frames.
	 */
	public final void drawItemPanel(Graphics g) {
		if (playing) {
			drawTable(g);
		} else {
			drawBackground(g);
		}
		for (int row = 0; row < 16; row++) {
			MenuScreen.drawPixels(g, 0, row * 20);
		}

		MenuScreenCanvas.drawPanel(g, panelX - 17, panelY - 10,
				panelWidth, panelHeight);
		g.setColor(4615875);
		g.drawLine(panelX - 14, panelY + 82, (panelX + panelWidth) - 20,
				panelY + 82);
		g.setColor(15335167);
		g.drawLine(panelX - 14, panelY + 83, (panelX + panelWidth) - 20,
				panelY + 83);
		drawCornerIcons(g, true, true);
		g.setClip(0, 0, screenWidth, screenHeight);
		for (int k = 0; k < 10; k++) {
			g.setColor(140910);
			g.drawRect(panelX + gridOffset + k % 5 * 38,
					panelY + k / 5 * 38, 37, 37);
			g.setColor(16775825);
			g.drawRect(panelX + 1 + gridOffset + k % 5 * 38,
					panelY + 1 + k / 5 * 38, 35, 35);
			g.setColor(0);
			g.drawRect(panelX + 2 + gridOffset + k % 5 * 38,
					panelY + 2 + k / 5 * 38, 33, 33);
		}
	}

	/**
	 * State 55. Shows all ten items in 2 rows of 5, the selected one blinking, with its cost,
	 * owned count, name and description. Item 3 (column 3, 114 = 3 * 38 pixels in) is shaded for
	 * character 0, and handleShopKeys also refuses to buy it.
	 */
	public final void paintShop(Graphics g) {
		drawItemPanel(g);
		if (sprite != Sprite.get(21)) {
			sprite = Sprite.get(21);
		}
		for (int row = 0; row < 2; row++) {
			for (int column = 0; column < 5; column++) {
				if (column + 5 * row == selection) {
                    if (frameCount % 6 < 3) {
						sprite.draw(g, panelX + 3 + gridOffset + column * 38,
								panelY + 3 + row * 38, 55 + column + 5
								* row);
					}
				} else {
					sprite.draw(g, panelX + 3 + gridOffset + column * 38,
							panelY + 3 + row * 38, 55 + column + 5
							* row);
				}
			}

		}

		if (character == 0) {
			drawShade(g, 150, panelX + gridOffset + 114, panelY);
		}
		Sprite.get(20).draw(g, panelX + 100, panelY + 85,
				16);
		TextRenderer.drawNumber(g,
				sprite, panelX + 100 + 40,
				panelY + 90, ItemPanelCanvas.costs[selection],
				false);
		TextRenderer.drawNumber(g, Sprite.get(21),
				panelX + 100 + 35, panelY + 110 + countRow
				* 20, itemCounts[selection], false);
		int lines = TextRenderer.countWrappedLines(g,
				itemDescriptions[selection], panelWidth - 30);
		g.setColor(0);
		g.setClip(0, 0, screenWidth, screenHeight);
		g.drawString(new StringBuffer().append(itemNames[selection]).append("\uFF1A  ").toString(), panelX - 2,
				panelY + 85, 20);
		TextRenderer.drawWrappedText(g, itemDescriptions[selection], 0,
				lines, panelX, panelY + 105, panelWidth - 30, 18);
		g.drawString("\u62E5\u6709\u6570\u91CF\uFF1A", 50,
				panelY + 105 + countRow * 20, 20);
	}

	/**
	 * Moves selection over the 10 shop items. Left and Right clamp to 0 and 9; Up and Down move a
	 * row of 5 and are undone when out of range. Fire goes to the purchase confirmation (62),
	 * except for item 3 with character 0.
	 */
	public final void handleShopKeys() {
		switch (getPressedKey()) {
		case 1:
			selection--;
			if (selection < 0) {
				selection = 0;
			}
			clearKey();
			return;

		case 2:
			selection++;
			if (selection > 9) {
				selection = 9;
			}
			clearKey();
			return;

		case 4:
			selection -= 5;
			if (selection < 0) {
				selection += 5;
			}
			clearKey();
			return;

		case 8:
			selection += 5;
			if (selection > 9) {
				selection -= 5;
			}
			clearKey();
			return;

		case 16:
		case 65536:
			if (character != 0 || selection != 3) {
				state = 62;
			}
			clearKey();
			return;

		case 131072:
			state = 59;
			clearKey();
			break;

		default:
			break;
		}
	}

	/**
	 * State 62: overlays the question and the current gold. Fire calls buyItem; the right soft key
	 * returns to the shop.
	 */
	public final void paintBuyConfirm(Graphics g) {
		paintShop(g);
		MenuScreenCanvas.drawPanel(g, panelX - 2, panelY + 95,
				screenWidth - 50, 80);
		g.setColor(0);
		g.drawString("\u662F\u5426\u8D2D\u4E70\u6B64\u9053\u5177\uFF1F", panelX + 8,
				panelY + 105, 20);
		g.drawString("\u5269\u4F59\u91D1\u94B1\uFF1A", panelX + 28,
				panelY + 135, 20);
		TextRenderer.drawNumber(g, Sprite.get(21),
				panelX + 136, panelY + 140,
				ItemPanelCanvas.gold, false);
		switch (getPressedKey()) {
		case 16:
		case 65536:
			buyItem(g);
			clearKey();
			return;

		case 131072:
			state = 55;
			clearKey();
			break;

		default:
			break;
		}
	}

	/**
	 * Framed white box: filled body, corner frame 6 at all four corners (bit 31 added for the
	 * right corners, bit 30 for the bottom ones), and four coloured edge lines per side running 11
	 * pixels in from the corners.
	 */
	public final void drawBox(Graphics g, int x, int y, int width,
			int height) {
		g.setColor(16777215);
		g.setClip(0, 0, screenWidth, screenHeight);
		g.fillRect(x + 5, y + 3, width - 5, height - 3);
		Sprite.get(20).draw(g, x, y, 6);
		Sprite.get(20).draw(g, x + width, y, 6 | 0x80000000);
		Sprite.get(20).draw(g, x, y + height, 6 | 0x40000000);
		Sprite.get(20).draw(g, x + width, y + height,
				6 | 0x80000000 | 0x40000000);
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(16707723);
		g.drawLine(x + 11, y, (x + width) - 11, y);
		g.drawLine(x, y + 11, x, (y + height) - 11);
		g.drawLine(x + 11, (y + height) - 1, (x + width) - 11,
				(y + height) - 1);
		g.drawLine(x + width - 1, y + 11, x + width - 1,
				(y + height) - 11);
		g.setColor(9426683);
		g.drawLine(x + 11, y + 1, (x + width) - 11, y + 1);
		g.drawLine(x + 11, y + 3, (x + width) - 11, y + 3);
		g.drawLine(x + 1, y + 11, x + 1, (y + height) - 11);
		g.drawLine(x + 3, y + 11, x + 3, (y + height) - 11);
		g.drawLine(x + 11, (y + height) - 2, (x + width) - 11,
				(y + height) - 2);
		g.drawLine(x + 11, (y + height) - 4, (x + width) - 11,
				(y + height) - 4);
		g.drawLine(x + width - 2, y + 11, x + width - 2,
				(y + height) - 11);
		g.drawLine(x + width - 4, y + 11, x + width - 4,
				(y + height) - 11);
		g.setColor(140910);
		g.drawLine(x + 11, y + 2, (x + width) - 11, y + 2);
		g.drawLine(x + 2, y + 11, x + 2, (y + height) - 11);
		g.drawLine(x + 11, (y + height) - 3, (x + width) - 11,
				(y + height) - 3);
		g.drawLine(x + width - 3, y + 11, x + width - 3,
				(y + height) - 11);
		g.setColor(14088958);
		g.drawLine(x + 11, y + 4, (x + width) - 11, y + 4);
		g.drawLine(x + 4, y + 11, x + 4, (y + height) - 11);
		g.drawLine(x + 11, (y + height) - 5, (x + width) - 11,
				(y + height) - 5);
		g.drawLine(x + width - 5, y + 11, x + width - 5,
				(y + height) - 11);
	}

	/**
	 * Speech bubble: a light fill extending 3 pixels above and below the text area, corner frame
	 * 35 with bits 30 and 31 for the other corners, and three coloured outline lines per side.
	 */
	public final void drawBubble(Graphics g, int x, int y, int width,
			int height) {
		g.setColor(15923699);
		g.fillRect(x, y - 3, width, height + 6);
		Sprite.get(21).draw(g, x, y,
				0x23 | 0x40000000);
		Sprite.get(21).draw(g, x + width, y,
				0x23 | 0x40000000 | 0x80000000);
		Sprite.get(21).draw(g, x, y + height, 35);
		Sprite.get(21).draw(g, x + width, y + height,
				0x23 | 0x80000000);
		g.setColor(10095);
		g.setClip(0, 0, screenWidth, screenHeight);
		g.drawLine(x + 5, y - 5, (x + width) - 5,
				y - 5);
		g.drawLine(x, y, x, y + height);
		g.drawLine(x + 5, (y + height) + 4, (x + width) - 5,
				(y + height) + 4);
		g.drawLine(x + width - 1, y, x + width - 1,
				y + height);
		g.setColor(16775825);
		g.drawLine(x + 5, (y - 5) + 1,
				(x + width - 5) - 1, (y - 5) + 1);
		g.drawLine(x + 1, y, x + 1, y + height);
		g.drawLine(x + 5, ((y + height) + 4) - 1,
				(x + width - 5) - 1, ((y + height) + 4) - 1);
		g.drawLine(x + width - 1 - 1, y, (x + width) - 1
				- 1, y + height);
		g.setColor(15133416);
		g.drawLine(x + 5, (y - 5) + 2,
				(x + width - 5) - 2, (y - 5) + 2);
		g.drawLine(x + 2, y, x + 2, y + height);
		g.drawLine(x + 5, ((y + height) + 4) - 2,
				(x + width - 5) - 2, ((y + height) + 4) - 2);
		g.drawLine(x + width - 1 - 2, y, (x + width) - 1
				- 2, y + height);
	}

	/**
	 * Target picker: the skill screen underneath unless an item is being used, then both opponent
	 * names with the chosen target in red (target 1 upper, 2 lower).
	 */
	public final void drawTargetChoice(Graphics g) {
		if (!usingItem) {
			drawSkillScreen(g);
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		MenuScreenCanvas.drawPanel(g, screenWidth / 2, screenHeight / 2 + 25, 100,
				60);
		g.setClip(0, 0, screenWidth, screenHeight);
		if (target == 1) {
			g.setColor(255, 0, 0);
			g.drawString(Table.players[1].name, screenWidth / 2 + 15, screenHeight / 2 + 30,
					20);
			g.setColor(0);
			g.drawString(Table.players[2].name, screenWidth / 2 + 15, screenHeight / 2 + 50,
					20);
		} else if (target == 2) {
			g.setColor(0);
			g.drawString(Table.players[1].name, screenWidth / 2 + 15, screenHeight / 2 + 30,
					20);
			g.setColor(255, 0, 0);
			g.drawString(Table.players[2].name, screenWidth / 2 + 15, screenHeight / 2 + 50,
					20);
		}
	}

	/**
	 * State 8 frame: only the table and hands, so the cursor arrow over the human hand is the
	 * focus.
	 */
	public final void drawAiming(Graphics g) {
		drawBackground(g);
		g.setClip(0, 0, screenWidth, screenHeight);
		drawHands(g, 20);
	}

	/**
	 * Result panel: names and current gold for all three seats, a win or lose icon for seat 0
	 * taken from table.settled[0], and each seat's gold change. The change is multiplier * stake *
	 * 10, negative when settled is 0 and doubled for the landlord, and is hidden while the no-loss
	 * item is active. Example: multiplier 2 and stake 3 give 60, or 120 for the landlord.
	 */
	public final void drawResult(Graphics g) {
		int rowY = resultY;
		drawBackground(g);
		drawStatus(g);
		MenuScreenCanvas.drawRowPanel(g, 8, 100, 220, 3);
		if (sprite != Sprite.get(20)) {
			sprite = Sprite.get(20);
		}
		sprite.draw(g, resultX - 50, resultY + 30, 14);
		sprite.draw(g, resultX + 37, resultY + 30, 16);
		sprite.draw(g, resultX - 50, resultY + 60, 13);
		sprite.draw(g, resultX + 37, resultY + 60, 16);
		sprite.draw(g, resultX - 50, resultY + 90, 15);
		sprite.draw(g, resultX + 37, resultY + 90, 16);
		if (table.settled[0] == 0) {
			sprite.draw(g, screenWidth - 75, resultY - 60, 18);
		} else {
			sprite.draw(g, screenWidth - 75, resultY - 60, 19);
		}
		drawCornerIcons(g, true, false);
		g.setColor(0);
		g.setClip(0, 0, screenWidth, screenHeight);
		g.drawString("\u73A9\u5BB6", resultX, resultY,
				17);
		g.drawString("\u91D1\u94B1", resultX + resultColumn - 10, resultY,
				17);
		g.drawString(Table.players[0].name, resultX,
				resultY + 30, 17);
		g.drawString("=", resultX + resultColumn + 20,
				resultY + 30, 17);
		TextRenderer.drawNumber(g, Sprite.get(21),
				resultX + resultColumn + 58, resultY + 34,
				ItemPanelCanvas.gold, false);
		g.drawString(Table.players[1].name, resultX,
				resultY + 60, 17);
		g.drawString("=", resultX + resultColumn + 20,
				resultY + 60, 17);
		TextRenderer.drawNumber(g, Sprite.get(21),
				resultX + resultColumn + 58, resultY + 64, playerGold[1],
				false);
		g.drawString(Table.players[2].name, resultX,
				resultY + 90, 17);
		g.drawString("=", resultX + resultColumn + 20,
				resultY + 90, 17);
		TextRenderer.drawNumber(g, Sprite.get(21),
				resultX + resultColumn + 58, resultY + 94, playerGold[2],
				false);
		for (int p = 0; p < 3; p++) {
			int change = table.multiplier * table.stake * 10;
			if (table.settled[p] == 0) {
				change = -change;
			}
			if (!Table.players[p].landlord && table.noLoss == 0) {
				g.setColor(0);
				g.setClip(0, 0, screenWidth, screenHeight);
				if (change > 0) {
					g.drawString("+", resultX + 60, rowY + 30,
							20);
					TextRenderer.drawNumber(g, Sprite.get(21),
							resultX + 95, rowY + 34,
							change, false);
				} else {
					g.drawString("-", resultX + 60, rowY + 30,
							20);
					TextRenderer.drawNumber(g, Sprite.get(21),
							resultX + 95, rowY + 34,
							-change, false);
				}
			} else if (Table.players[p].landlord && table.noLoss == 0) {
				// 地主输赢加倍
				g.setColor(0);
				g.setClip(0, 0, screenWidth, screenHeight);
				if (change > 0) {
					g.drawString("+", resultX + 60, rowY + 30,
							20);
					TextRenderer.drawNumber(g, Sprite.get(21),
							resultX + 95, rowY + 34,
							change * 2,
							false);
				} else {
					g.drawString("-", resultX + 60, rowY + 30,
							20);
					TextRenderer.drawNumber(g, Sprite.get(21),
							resultX + 95, rowY + 34,
							-change * 2, false);
				}
			}
			// Each seat's row lies 30 pixels below the previous one.
			rowY += 30;
		}

	}

	/**
	 * State 30. A panel opens over 6 frames, holds the message for frames 6 to 26, and closes at
	 * 27. The text is an item name while usingItem is set, the human's skill effect, or a
	 * computer's skill as worded by describeSkill.
	 */
	public final void paintMessage(Graphics g) {
		if (!playing) {
			drawBackground(g);
		} else {
			drawTable(g);
		}
		// While opening, the panel grows 15 pixels taller and its top rises 2 pixels per frame.
		if (messageTimer < 6) {
			MenuScreenCanvas.drawPanel(g, 20, 50 - messageTimer * 2, 200,
					messageTimer * 15);
		} else if (messageTimer <= 26) {
			MenuScreenCanvas.drawPanel(g, 20, 40, 200, 75);
		}
		if (messageTimer >= 6 && messageTimer <= 26) {
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0);
			if (usingItem) {
				g.drawString(new StringBuffer().append(Table.players[0].name)
						.append("\u4F7F\u7528\u4E86").toString(), 45, 50, 20);
				int lines = TextRenderer.countWrappedLines(g,
						itemNames[messageItem], 120);
				TextRenderer.drawWrappedText(g,
						itemNames[messageItem], 0, lines, 45, 70, 120, 18);
			} else if (currentPlayer.index == 0) {
                g.drawString(new StringBuffer().append(Table.players[0].name)
						.append("\u4F7F\u7528\u4E86").toString(), 45, 50, 20);
				int lines = TextRenderer.countWrappedLines(g,
						skillEffects[selection], 120);
				TextRenderer.drawWrappedText(g,
						skillEffects[selection], 0, lines, 45, 70, 120, 18);
			} else {
				g.drawString(currentPlayer.name,
						45, 50, 20);
				int lines = TextRenderer.countWrappedLines(g, describeSkill(currentPlayer.name),
						120);
				TextRenderer.drawWrappedText(g, describeSkill(currentPlayer.name),
						0, lines, 45, 70, 120, 18);
			}
		}
		messageTimer++;
		if (messageTimer > 26) {
			// Each finished item message moves on to the next item still marked in
			// itemMessagePending, clearing its mark and restarting the timer. Setting the timer to
			// 27 elsewhere skips straight to this step.
			if (usingItem) {
				// 依次显示本轮使用的道具
				while (itemMessagePending[messageItem] == 0) {
					messageItem++;
					if (messageItem > 9) {
						messageItem = 9;
						break;
					}
				}
				if (itemMessagePending[messageItem] == 1) {
					messageTimer = 0;
					itemMessagePending[messageItem] = 0;
					return;
				}
				// With nothing left, control returns to play, or to bidding if play has not
				// started.
				if (playing) {
					state = 2;
				} else {
					clearKey();
					state = 1;
				}
				usingItem = false;
				messageTimer = 0;
				messageItem = 0;
				return;
			}
			if (playing) {
				state = 2;
			} else {
				clearKey();
				state = 1;
			}
			usingItem = false;
			messageTimer = 0;
			messageItem = 0;
		}
	}

	/**
	 * State 50: shows the level name for 16 frames, then loads the level and moves to the saving
	 * screen (23).
	 */
	public final void paintLevelName(Graphics g) {
		messageTimer++;
		MenuScreenCanvas.drawPanel(g, 0, 40, screenWidth, 48);
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0);
		g.drawString(levelNames[LevelMapCanvas.selected],
				screenWidth / 2 - 45, 60, 20);
		if (messageTimer > 15) {
			loadLevel();
			state = 23;
			messageTimer = 0;
		}
	}

	/**
	 * Marks as held the skills of seat 0's character, matched by name. Characters 1 to 10 own one
	 * skill each (ids 0 to 9), 11 to 14 two each, 15 to 18 three each and 19 four, covering ids 10
	 * to 33; character 0 gets none. Nothing is cleared, so skills marked earlier stay held.
	 */
	public final void unlockSkills() {
		if (Table.players[0].name.equals(characterNames[1])) {
			ItemPanelCanvas.heldItems[0] = 1;
		} else if (Table.players[0].name.equals(characterNames[2])) {
			ItemPanelCanvas.heldItems[1] = 1;
		} else if (Table.players[0].name.equals(characterNames[3])) {
			ItemPanelCanvas.heldItems[2] = 1;
		} else if (Table.players[0].name.equals(characterNames[4])) {
			ItemPanelCanvas.heldItems[3] = 1;
		} else if (Table.players[0].name.equals(characterNames[5])) {
			ItemPanelCanvas.heldItems[4] = 1;
		} else if (Table.players[0].name.equals(characterNames[6])) {
			ItemPanelCanvas.heldItems[5] = 1;
		} else if (Table.players[0].name.equals(characterNames[7])) {
			ItemPanelCanvas.heldItems[6] = 1;
		} else if (Table.players[0].name.equals(characterNames[8])) {
			ItemPanelCanvas.heldItems[7] = 1;
		} else if (Table.players[0].name.equals(characterNames[9])) {
			ItemPanelCanvas.heldItems[8] = 1;
		} else if (Table.players[0].name.equals(characterNames[10])) {
			ItemPanelCanvas.heldItems[9] = 1;
		} else if (Table.players[0].name.equals(characterNames[11])) {
			ItemPanelCanvas.heldItems[10] = 1;
			ItemPanelCanvas.heldItems[11] = 1;
		} else if (Table.players[0].name.equals(characterNames[12])) {
			ItemPanelCanvas.heldItems[12] = 1;
			ItemPanelCanvas.heldItems[13] = 1;
		} else if (Table.players[0].name.equals(characterNames[13])) {
			ItemPanelCanvas.heldItems[14] = 1;
			ItemPanelCanvas.heldItems[15] = 1;
		} else if (Table.players[0].name.equals(characterNames[14])) {
			ItemPanelCanvas.heldItems[16] = 1;
			ItemPanelCanvas.heldItems[17] = 1;
		} else if (Table.players[0].name.equals(characterNames[15])) {
			ItemPanelCanvas.heldItems[18] = 1;
			ItemPanelCanvas.heldItems[19] = 1;
			ItemPanelCanvas.heldItems[20] = 1;
		} else if (Table.players[0].name.equals(characterNames[16])) {
			ItemPanelCanvas.heldItems[21] = 1;
			ItemPanelCanvas.heldItems[22] = 1;
			ItemPanelCanvas.heldItems[23] = 1;
		} else if (Table.players[0].name.equals(characterNames[17])) {
			ItemPanelCanvas.heldItems[24] = 1;
			ItemPanelCanvas.heldItems[25] = 1;
			ItemPanelCanvas.heldItems[26] = 1;
		} else if (Table.players[0].name.equals(characterNames[18])) {
			ItemPanelCanvas.heldItems[27] = 1;
			ItemPanelCanvas.heldItems[28] = 1;
			ItemPanelCanvas.heldItems[29] = 1;
		} else if (Table.players[0].name.equals(characterNames[19])) {
			ItemPanelCanvas.heldItems[30] = 1;
			ItemPanelCanvas.heldItems[31] = 1;
			ItemPanelCanvas.heldItems[32] = 1;
			ItemPanelCanvas.heldItems[33] = 1;
		} else if (Table.players[0].name.equals(characterNames[0])) {
			;
		}
	}

	/**
	 * Words a computer's skill for the message panel from its name, inserting its target's name;
	 * characters 11 to 19 are worded by their characterNNSkill variant fields. Returns null for a
	 * name that matches none of characters 1 to 19.
	 */
	public final String describeSkill(String s) {
		// Valid only while currentPlayer is an AiPlayer; paintMessage calls this only for seats
		// other than 0.
		int targetIndex = ((AiPlayer) currentPlayer).targetIndex;
		String targetName = Table.players[targetIndex].name;
		if (s.equals(characterNames[1])) {
			return (new StringBuffer("\u5411")).append(targetName)
					.append("\u968F\u673A\u593A\u53D6\u4E00\u5F20\u724C").toString();
		}
		if (s.equals(characterNames[2])) {
			return (new StringBuffer("\u8BA9")).append(targetName)
					.append("\u968F\u673A\u4E22\u5931\u4E00\u5F20\u724C").toString();
		}
		if (s.equals(characterNames[3])) {
			return "\u4E22\u5F03\u6700\u5C0F\u4E00\u5F20\u724C";
		}
		if (s.equals(characterNames[4])) {
			return (new StringBuffer("\u5C06\u6700\u5C0F\u724C\u5F3A\u52A0\u7ED9"))
					.append(targetName).toString();
		}
		if (s.equals(characterNames[5])) {
			return (new StringBuffer("\u8BA9")).append(targetName)
					.append("\u8FC7\u724C\u4E00\u56DE\u5408").toString();
		}
		if (s.equals(characterNames[6])) {
			return (new StringBuffer("\u8BA9")).append(targetName)
					.append("\u4E22\u5931\u6700\u591A\u724C\u4E2D\u4E00\u5F20")
					.toString();
		}
		if (s.equals(characterNames[7])) {
			return "\u4E22\u5F03\u4E00\u5F20\u724C";
		}
		if (s.equals(characterNames[8])) {
			return (new StringBuffer(
					"\u5C06\u4E00\u5F20\u724C\u5F3A\u52A0\u7ED9")).append(
							targetName).toString();
		}
		if (s.equals(characterNames[9])) {
			return (new StringBuffer("\u5411"))
					.append(targetName)
					.append("\u593A\u53D6\u6700\u5927\u4E00\u5F20\u724C")
					.toString();
		}
		if (s.equals(characterNames[10])) {
			return "\u5C06\u684C\u9762\u724C\u53D8\u4E3A\u81EA\u5DF1\u7684";
		}
		if (s.equals(characterNames[11])) {
			if (character11Skill == 0) {
				return (new StringBuffer("\u5411")).append(targetName)
						.append("\u968F\u673A\u593A\u53D6\u4E00\u5F20\u724C")
						.toString();
			}
			return (new StringBuffer("\u8BA9")).append(targetName)
					.append("\u968F\u673A\u4E22\u5931\u4E00\u5F20\u724C")
					.toString();
		}
		if (s.equals(characterNames[12])) {
			if (character12Skill == 0) {
				return "\u4E22\u5F03\u6700\u5C0F\u4E00\u5F20\u724C";
			}
			return (new StringBuffer("\u5C06\u6700\u5C0F\u724C\u5F3A\u52A0\u7ED9"))
					.append(targetName).toString();
		}
		if (s.equals(characterNames[13])) {
			if (character13Skill == 0) {
				return "\u5BF9\u65B9\u6240\u6709\u4EBA\u8FC7\u724C\u4E00\u56DE\u5408";
			}
			return (new StringBuffer("\u8BA9")).append(targetName)
					.append("\u4E22\u5931\u6700\u591A\u724C\u4E2D\u4E00\u5F20")
					.toString();
		}
		if (s.equals(characterNames[14])) {
			if (character14Skill == 0) {
				return "\u4E22\u5F03\u4E00\u5F20\u724C";
			}
			return (new StringBuffer(
					"\u5C06\u4E00\u5F20\u724C\u5F3A\u52A0\u7ED9")).append(
							targetName).toString();
		}
		if (s.equals(characterNames[15])) {
			if (character15Skill == 0) {
				return (new StringBuffer("\u5411")).append(targetName)
						.append("\u593A\u53D6\u6700\u5927\u4E00\u5F20\u724C")
						.toString();
			}
			if (character15Skill == 1) {
				return (new StringBuffer("\u5411")).append(targetName)
						.append("\u593A\u53D6\u968F\u673A\u4E00\u5F20\u724C")
						.toString();
			}
			return (new StringBuffer("\u8BA9")).append(targetName)
					.append("\u968F\u673A\u4E22\u5931\u4E00\u5F20\u724C")
					.toString();
		}
		if (s.equals(characterNames[16])) {
			if (character16Skill == 0) {
				return "\u5C06\u684C\u9762\u724C\u53D8\u4E3A\u81EA\u5DF1\u7684";
			}
			if (character16Skill == 1) {
				return "\u4E22\u5F03\u6700\u5C0F\u4E00\u5F20\u724C";
			}
			return (new StringBuffer("\u5C06\u6700\u5C0F\u724C\u5F3A\u52A0\u7ED9"))
					.append(targetName).toString();
		}
		if (s.equals(characterNames[17])) {
			if (character17Skill == 0) {
				return (new StringBuffer("\u8BA9")).append(targetName)
						.append("\u8FC7\u724C\u4E00\u56DE\u5408").toString();
			}
			if (character17Skill == 1) {
				return (new StringBuffer("\u8BA9")).append(targetName)
						.append("\u4E22\u5931\u6700\u591A\u724C\u4E2D\u4E00\u5F20")
						.toString();
			}
			return "\u4E22\u5F03\u4E00\u5F20\u724C";
		}
		if (s.equals(characterNames[18])) {
			if (character18Skill == 0) {
				return (new StringBuffer(
						"\u5C06\u4E00\u5F20\u724C\u5F3A\u52A0\u7ED9"))
						.append(targetName).toString();
			}
			if (character18Skill == 1) {
				return (new StringBuffer("\u5411")).append(targetName)
						.append("\u593A\u53D6\u6700\u5927\u4E00\u5F20\u724C")
						.toString();
			}
			return "\u5C06\u684C\u9762\u724C\u53D8\u4E3A\u81EA\u5DF1\u7684";
		}
		if (s.equals(characterNames[19])) {
			if (character19Skill == 0) {
				return (new StringBuffer(
						"\u5C06\u4E00\u5F20\u724C\u5F3A\u52A0\u7ED9"))
						.append(targetName).toString();
			}
			if (character19Skill == 1) {
				return "\u5BF9\u65B9\u6240\u6709\u4EBA\u8FC7\u724C\u4E00\u56DE\u5408";
			}
			if (character19Skill == 2) {
				return (new StringBuffer("\u5411")).append(targetName)
						.append("\u593A\u53D6\u6700\u5927\u4E00\u5F20\u724C")
						.toString();
			}
			return "\u5C06\u684C\u9762\u724C\u53D8\u4E3A\u81EA\u5DF1\u7684";
		}
		return null;
	}

	/**
	 * Resolves the human's selected skill when it is held, play is running and
	 * ItemPanel.isAtMaxLevel holds; otherwise ItemPanel shows its insufficient message. Skill ids
	 * come in groups that share one effect, for example 2, 12 and 22 all discard the first card. A
	 * successful skill empties energy[0] and opens the message screen (30); a failed card check
	 * shows the unusable message instead.
	 */
	public final void useSkill(Graphics g) {
		if (ItemPanelCanvas.heldItems[selection] == 1) {
			if (playing
					&& ItemPanelCanvas.isAtMaxLevel()) {
				if (selection == 2 || selection == 12 || selection == 22) {
					drawTable(g);
					// hasEnoughCards(0) requires at least two cards apart from any still on the
					// table.
					if (hasEnoughCards(0)) {
						table.energy[0] = 0;
						// discardFirst sets state 2 itself, so the assignment of 30 must come
						// after it for the message to appear.
						discardFirst();
						state = 30;
					} else {
						ItemPanelCanvas.drawSkillUnusable(g);
					}
				} else if (selection == 6 || selection == 16 || selection == 26) {
					drawTable(g);
					if (hasEnoughCards(0)) {
						table.energy[0] = 0;
						discardSelected();
						state = 30;
					} else {
						ItemPanelCanvas.drawSkillUnusable(g);
					}
				} else if (selection == 0 || selection == 10 || selection == 19) {
					drawTable(g);
					if (hasEnoughCards(target)) {
						stealCard(1, target);
						table.energy[0] = 0;
						state = 30;
					} else {
						ItemPanelCanvas.drawSkillUnusable(g);
					}
				} else if (selection == 3 || selection == 13 || selection == 23) {
					drawTable(g);
					if (hasEnoughCards(0)) {
						giveCard(1);
						table.energy[0] = 0;
						state = 30;
					} else {
						ItemPanelCanvas.drawSkillUnusable(g);
					}
				} else if (selection == 7 || selection == 17 || selection == 27
						|| selection == 30) {
					drawTable(g);
					if (hasEnoughCards(0)) {
						giveCard(2);
						table.energy[0] = 0;
						state = 30;
					} else {
						ItemPanelCanvas.drawSkillUnusable(g);
					}
				} else if (selection == 8 || selection == 18 || selection == 28
						|| selection == 32) {
					drawTable(g);
					if (hasEnoughCards(target)) {
						stealCard(2, target);
						table.energy[0] = 0;
						state = 30;
					} else {
						ItemPanelCanvas.drawSkillUnusable(g);
					}
				} else if (selection == 5 || selection == 15 || selection == 25) {
					drawTable(g);
					if (hasEnoughCards(target)) {
						discardBestCombo(target);
						table.energy[0] = 0;
						state = 30;
					} else {
						ItemPanelCanvas.drawSkillUnusable(g);
					}
				} else if (selection == 9 || selection == 21 || selection == 29
						|| selection == 33) {
					drawTable(g);
					table.energy[0] = 0;
					// No card check here; requestTip acts only when another seat's play is on the
					// table.
					requestTip();
					state = 30;
				} else if (selection == 1 || selection == 11 || selection == 20) {
					drawTable(g);
					if (hasEnoughCards(target)) {
						discardRandom(target);
						table.energy[0] = 0;
						state = 30;
					} else {
						ItemPanelCanvas.drawSkillUnusable(g);
					}
				} else if (selection == 4 || selection == 24) {
					drawTable(g);
					// Stunning is refused when the target made the last play.
					if (table.lastPlayer != target) {
						stunTarget(1);
						table.energy[0] = 0;
						state = 30;
					} else {
						ItemPanelCanvas.drawSkillUnusable(g);
					}
				} else if (selection == 14 || selection == 31) {
					drawTable(g);
					stunOthers(1);
					table.energy[0] = 0;
					state = 30;
				}
			} else {
				ItemPanelCanvas.drawSkillInsufficient(g);
			}
		}
	}

	/**
	 * Buys selection when ItemPanel reports it affordable and fewer than 9 are owned, deducting
	 * its cost; otherwise shows the money-limit message.
	 */
	public final void buyItem(Graphics g) {
		if (ItemPanelCanvas.canAfford(selection)
				&& itemCounts[selection] < 9) {
			ItemPanelCanvas.gold = ItemPanelCanvas.gold - ItemPanelCanvas.costs[selection];
			itemCounts[selection]++;
			itemsBought[selection]++;
			state = 55;
		} else {
			ItemPanelCanvas.drawMoneyLimit(g);
		}
	}

	/**
	 * Applies item selection if one is owned. Before play, ids 4, 5, 8 and 9 preset cards for the
	 * next deal and share one use per deal through bidItemUsed, 6 bids 3 at once, and 7 doubles
	 * the multiplier up to twice a round. During play, ids 0, 1 and 3 set table flags and 2 starts
	 * a peek at a chosen opponent. All but the peek mark itemMessagePending and go to the use
	 * animation (64).
	 */
	public final void useItem(Graphics g) {
		if (itemCounts[selection] > 0) {
			// Through setItemEffect and the preset code in runBidding, item 4 gives one two, 5 the
			// joker coded 1, 8 two twos and 9 both jokers.
			if (selection == 4 && !playing && !bidItemUsed
					&& itemUsed[selection] == 0) {
				setItemEffect(2, 1);
				usingItem = true;
				state = 64;
				itemCounts[selection]--;
				bidItemUsed = true;
				itemUsed[selection] = 1;
				itemMessagePending[selection] = 1;
				lastUsedItem = selection;
			} else if (selection == 5 && !playing && !bidItemUsed
					&& itemUsed[selection] == 0) {
				setItemEffect(1, 1);
				usingItem = true;
				state = 64;
				itemCounts[selection]--;
				bidItemUsed = true;
				itemUsed[selection] = 1;
				itemMessagePending[selection] = 1;
				lastUsedItem = selection;
			} else if (selection == 8 && !playing && !bidItemUsed
					&& itemUsed[selection] == 0) {
				setItemEffect(2, 2);
				usingItem = true;
				state = 64;
				itemCounts[selection]--;
				bidItemUsed = true;
				itemUsed[selection] = 1;
				itemMessagePending[selection] = 1;
				lastUsedItem = selection;
			} else if (selection == 9 && !playing && !bidItemUsed
					&& itemUsed[selection] == 0) {
				setItemEffect(1, 2);
				usingItem = true;
				state = 64;
				itemCounts[selection]--;
				bidItemUsed = true;
				itemUsed[selection] = 1;
				itemMessagePending[selection] = 1;
				lastUsedItem = selection;
			} else if (selection == 6 && !playing && itemUsed[selection] == 0) {
				// Sets seat 0's bid to 3, the top bid, which makes runBidding end the bidding at
				// once.
				table.bids[0] = 3;
				highestBid = 3;
				usingItem = true;
				state = 64;
				itemCounts[selection]--;
				itemUsed[selection] = 1;
				itemMessagePending[selection] = 1;
				lastUsedItem = selection;
			} else if (selection == 7 && !playing && doubleUses < 2) {
				table.multiplier *= 2;
				state = 64;
				itemCounts[selection]--;
				itemUsed[selection] = 1;
				itemMessagePending[selection] = 1;
				doubleUses++;
				lastUsedItem = selection;
			} else if (selection == 1 && playing && itemUsed[selection] == 0) {
				table.noLoss = 1;
				usingItem = true;
				state = 64;
				itemCounts[selection]--;
				itemUsed[selection] = 1;
				itemMessagePending[selection] = 1;
				lastUsedItem = selection;
			} else if (selection == 3 && playing && itemUsed[selection] == 0) {
				table.doubleEnergy = 1;
				usingItem = true;
				state = 64;
				itemCounts[selection]--;
				itemUsed[selection] = 1;
				itemMessagePending[selection] = 1;
				lastUsedItem = selection;
			} else if (selection == 0 && playing && itemUsed[selection] == 0) {
				table.passCount = 1;
				usingItem = true;
				state = 64;
				itemCounts[selection]--;
				itemUsed[selection] = 1;
				itemMessagePending[selection] = 1;
				lastUsedItem = selection;
			} else if (selection == 2 && playing && itemUsed[selection] == 0) {
				usingItem = true;
				itemCounts[selection]--;
				itemUsed[selection] = 1;
				lastUsedItem = selection;
				// The peek passes through target choice (6), where paintTargetChoice shows the
				// chosen hand.
				peeking = true;
				state = 6;
			} else {
				ItemPanelCanvas.drawItemUnusable(g);
			}
		}
	}

	/**
	 * Draws the target seat's remaining cards face up in one row at y 100, 11 pixels apart, then
	 * holds for 50 + 1 frames in state 7.
	 */
	public final void showHand(int player, Graphics g) {
		int x = 20;
		for (int k = 0; k < 20; k++) {
			if (table.cards[Table.players[target].index][k] != 0
					&& !isOnTable(player, k)) {
				Animation.get(21).draw(
						g,
						x,
						100,
						cardFrame(table.cards[Table.players[target].index][k]),
						cardSuit(table.cards[Table.players[target].index][k]),
						0);
				x += 11;
			}
		}

		delayTimer = 50;
		state = 7;
	}

	/**
	 * Sets seat 0's tip flag when another seat's play is on the table. paintPlay then fills the
	 * human's next shown play from that seat's displayed cards and clears them.
	 */
	public final void requestTip() {
		if (table.lastPlayer != 0 && table.lastHand != null) {
			Table.players[0].tips[0] = 1;
		}
	}

	/**
	 * Removes the card under the hand cursor and parks the cursor at slot 19.
	 */
	public final void discardSelected() {
		table.cards[Table.players[0].index][Table.players[0].cursor] = 0;
		Table.players[0].cursor = 19;
		state = 2;
	}

	/**
	 * Removes the card in the lowest occupied slot. The scan needs at least one card in hand,
	 * which useSkill's hasEnoughCards check ensures.
	 */
	public final void discardFirst() {
		int slot;
		for (slot = 0; table.cards[0][slot] == 0; slot++) {
			;
		}
		table.cards[0][slot] = 0;
		state = 2;
	}

	/**
	 * State 8 keys. Left and Right move the hand cursor with wraparound between slots 0 and 19,
	 * skipping empty slots and slots the human's BoardScreen reports blocked. Left increments
	 * because higher slots are drawn further left. Fire resolves the skill; the right soft key
	 * returns to the skill list.
	 */
	public final void handleAimKeys(Graphics g) {
		switch (getPressedKey()) {
		case 1:
			// The loop needs at least one occupied slot that is not blocked in order to end.
			do {
				Table.players[0].cursor++;
				if (Table.players[0].cursor > 19) {
					Table.players[0].cursor = 0;
				}
			} while (table.cards[Table.players[0].index][Table.players[0].cursor] == 0
					|| ((BoardScreen) Table.players[0]).isBlocked());
			return;

		case 2:
			do {
				Table.players[0].cursor--;
				if (Table.players[0].cursor < 0) {
					Table.players[0].cursor = 19;
				}
			} while (table.cards[Table.players[0].index][Table.players[0].cursor] == 0
					|| ((BoardScreen) Table.players[0]).isBlocked());
			return;

		case 16:
			useSkill(g);
			clearKey();
			break;

		case 131072:
			state = 5;
			clearKey();
			return;

		default:
			break;
		}
	}

	/**
	 * Removes a random card from player's hand that is not part of the play on the table. It
	 * starts at a random slot, walks forward with wraparound to an occupied one, and retries when
	 * that card is on the table. Callers pass target, so the sort and reset afterwards apply to
	 * the same seat.
	 */
	public final void discardRandom(int player) {
		// removeFromTable is applied first when the target made the last play, as paintPlay does
		// before replacing a play.
		if (Table.players[target].index == table.lastPlayer) {
			Table.players[target].removeFromTable(table.lastHand, target);
		}
		int blocked;
		int slot;
		do {
			blocked = 0;
			slot = table.random.nextBounded(20);
			while (table.cards[player][slot] == 0) {
				if (++slot > 19) {
					slot = 0;
				}
			}

			// 刚打出的牌不能被弃掉
			if (table.lastCards != null) {
				for (int k = 0; k < table.lastCards.length; k++) {
					if (table.cards[player][slot] == table.lastCards[k]) {
						blocked = 1;
						break;
					}
				}

			}
		} while (blocked == 1);
		table.cards[player][slot] = 0;
		CardPattern.sortCards(table.cards[Table.players[target].index]);
		Table.players[target].reset(target);
	}

	/**
	 * Removes one card of the target's largest analysed hand. best starts at the first non-null
	 * entry of hands and moves to any later entry with a larger size. Hand.cards holds slot
	 * indices, so cards[0] is the slot of that hand's first card; 999 means no hand was found and
	 * nothing is removed.
	 */
	public final void discardBestCombo(int player) {
		int best = 999;
		if (player == table.lastPlayer && table.lastHand != null) {
			Table.players[target].removeFromTable(table.lastHand, target);
		}
		for (int k = 0; k < Table.players[player].handCount; k++) {
			if (Table.players[player].hands[k] != null) {
				best = k;
				for (int m = k; m < Table.players[player].handCount; m++) {
					if (Table.players[player].hands[m] != null
							&& Table.players[player].hands[m].size > Table.players[player].hands[best].size) {
						best = m;
					}
				}

				break;
			}
		}

		if (best != 999) {
			table.cards[player][Table.players[player].hands[best].cards[0]] = 0;
		}
		CardPattern.sortCards(table.cards[Table.players[target].index]);
		Table.players[target].reset(target);
	}

	/**
	 * Takes a card from player for the current player through takeCard. Mode 1 picks a random
	 * occupied slot and retries when that card is on the table; mode 2 walks down from slot 19 and
	 * steps past cards on the table.
	 */
	public final void stealCard(int mode, int player) {
		if (Table.players[target].index == table.lastPlayer) {
			Table.players[target].removeFromTable(table.lastHand, target);
		}
		if (mode == 1) {
			// 随机抽一张
			while (true) {
				int blocked = 0;
				int slot = table.random.nextBounded(20);
				while (table.cards[Table.players[player].index][slot] == 0) {
					if (++slot > 19) {
						slot = 0;
					}
				}

				if (table.lastCards != null) {
					for (int k = 0; k < table.lastCards.length; k++) {
						if (table.cards[player][slot] == table.lastCards[k]) {
							blocked = 1;
							break;
						}
					}

				}
				if (blocked != 1) {
					takeCard(slot, player);
					break;
				}
			}
		} else if (mode == 2) {
			// 抽最大的一张
			int slot = 19;
			while (true) {
				int blocked = 0;
				for (; table.cards[Table.players[player].index][slot] == 0; slot--) {
					;
				}
				if (table.lastCards != null) {
					for (int k = 0; k < table.lastCards.length; k++) {
						if (table.cards[Table.players[player].index][slot] == table.lastCards[k]) {
							blocked = 1;
							// Steps below the blocked slot so that the next pass continues from
							// there.
							slot--;
							break;
						}
					}
				}
				if (blocked != 1) {
					takeCard(slot, player);
					break;
				}
			}
		}
		state = 2;
	}

	/**
	 * Moves the card in player's slot into the current player's hand. Both hands are compacted by
	 * shifting cards down over empty slots, and the victim is sorted and reset. The card is then
	 * inserted before the first card with a higher cardValue, shifting later cards up, or else
	 * placed in the highest empty slot.
	 */
	public final void takeCard(int slot, int player) {
		boolean appendAtEnd = true;
		int card = table.cards[Table.players[player].index][slot];
		table.cards[Table.players[player].index][slot] = 0;
		for (int k = 0; k < 20; k++) {
			Table.players[player].slots[k] = 0;
		}

		Table.players[player].handCount = 0;
		for (int k = 0; k < 20; k++) {
			if (table.cards[currentPlayer.index][k] == 0) {
				for (int m = k; m < 19; m++) {
					table.cards[currentPlayer.index][m] = table.cards[currentPlayer.index][m + 1];
					table.cards[currentPlayer.index][m + 1] = 0;
				}
			}
			if (table.cards[Table.players[player].index][k] == 0) {
				for (int m = k; m < 19; m++) {
					table.cards[Table.players[player].index][m] = table.cards[Table.players[player].index][m
							+ 1];
					table.cards[Table.players[player].index][m + 1] = 0;
				}

			}
		}

		CardPattern.sortCards(table.cards[Table.players[player].index]);
		Table.players[player].reset(player);
		// 按牌值插入到当前玩家手牌中
		for (int k = 0; k < 20; k++) {
			if (CardPattern.cardValue(CardPattern.getSuit(table.cards[currentPlayer.index][k]),
					CardPattern.getRank(table.cards[currentPlayer.index][k]))
					> CardPattern.cardValue(CardPattern.getSuit(card),
							CardPattern.getRank(card))) {
				for (int m = 18; m >= k; m--) {
					table.cards[currentPlayer.index][m + 1] = table.cards[currentPlayer.index][m];
				}
				table.cards[currentPlayer.index][k] = card;
				appendAtEnd = false;
				break;
			}
		}

		if (appendAtEnd) {
			// Fallback: the highest empty slot, searching down to slot 1.
			for (int k = 19; k > 0; k--) {
				if (table.cards[currentPlayer.index][k] == 0) {
					table.cards[currentPlayer.index][k] = card;
					break;
				}
			}
		}
		CardPattern.sortCards(table.cards[currentPlayer.index]);
	}

	/**
	 * stunCount counts turn steps, and paintPlay decrements every counter once per turn, so turns
	 * * 3 stuns the target for that many full rounds of three seats. A stunned seat is never asked
	 * to play, so it passes.
	 */
	public final void stunTarget(int turns) {
		stunCount[target] = turns * 3;
		state = 2;
	}

	/**
	 * Stuns every seat except the current one for turns * 3 steps.
	 */
	public final void stunOthers(int turns) {
		for (int p = 0; p < 3; p++) {
			if (p != currentPlayer.index) {
				stunCount[p] = turns * 3;
			}
		}

		state = 2;
	}

	/**
	 * Moves one of the human's cards to target: mode 1 takes the lowest occupied slot, mode 2 the
	 * card under the cursor. The cursor is parked at slot 19.
	 */
	public final void giveCard(int mode) {
		if (mode == 1) {
			int slot = 0;
			while (table.cards[0][slot] == 0) {
				// With an empty hand the scan stops at slot 0.
				if (++slot > 19) {
					slot = 0;
					break;
				}
			}

			int card = table.cards[0][slot];
			table.cards[0][slot] = 0;
			Table.players[0].cursor = 19;
			addCardToTarget(card);
		} else if (mode == 2) {
			int card = table.cards[Table.players[0].index][Table.players[0].cursor];
			table.cards[Table.players[0].index][Table.players[0].cursor] = 0;
			Table.players[0].cursor = 19;
			addCardToTarget(card);
		}
		state = 2;
	}

	/**
	 * Compacts the target's hand to the front, places card in the highest empty slot, and sorts.
	 * Example: with 5 cards, slots 0 to 4 hold them after compaction and card goes into slot 19
	 * before the sort.
	 */
	public final void addCardToTarget(int card) {
		if (Table.players[target].index == table.lastPlayer && table.lastHand != null) {
			Table.players[target].removeFromTable(table.lastHand, target);
		}
		for (int k = 0; k < 20; k++) {
			Table.players[target].slots[k] = 0;
		}
		Table.players[target].handCount = 0;
		int filled = 0;
		for (int k = 0; k < 20; k++) {
			// filled is the next free slot at the front, and each card is moved down to it.
			if (table.cards[target][k] > 0) {
				if (filled != k) {
					table.cards[target][filled] = table.cards[target][k];
					table.cards[target][k] = 0;
				}
				filled++;
			}
		}

		for (int k = 19; k > 0; k--) {
			if (table.cards[target][k] == 0) {
				table.cards[target][k] = card;
				break;
			}
		}

		CardPattern.sortCards(table.cards[Table.players[target].index]);
		Table.players[target].reset(target);
	}

	// 道具添加
	public final void setItemEffect(int type, int value) {
		if (type == 1) {
			Table.players[0].jokerPreset[0] = value;
		} else if (type == 2) {
			Table.players[0].twoPreset[0] = value;
		}
	}

	/**
	 * True when player holds more than one card after discounting the play still on the table.
	 * Example: 3 cards with a pair on the table give 3 - 2 = 1, so the result is false.
	 */
	public final boolean hasEnoughCards(int player) {
		int count = 0;
		for (int k = 0; k < 20; k++) {
			if (table.cards[player][k] != 0) {
				count++;
			}
		}

		if (table.lastPlayer == player
				&& table.lastHand != null) {
			count -= table.lastHand.size;
		}
		if (count > 1) {
			return true;
		}
		return false;
	}

	/**
	 * State 13: reveals the hands introTimer cards at a time. Below 17 each frame increments the
	 * count and passes through a zero-length delay (state 7 with dealing set, which returns here),
	 * so one card appears every two frames. At 17 the music stops and bidding begins (state 1);
	 * fire jumps straight to 17.
	 */
	public final void paintDealing(Graphics g) {
		g.setClip(0, 0, 176, 208);
		drawBackground(g);
		drawHands(g, introTimer);
		if (introTimer < 17) {
			introTimer++;
			state = 7;
			delayTimer = 0;
			dealing = true;
		} else {
			MenuScreenCanvas.soundPlayer.stop();
			state = 1;
			introTimer = 0;
		}
		switch (getPressedKey()) {
		case 16:
			introTimer = 17;
			MenuScreenCanvas.soundPlayer.stop();
			clearKey();
			break;

		default:
			break;
		}
	}

	// 根据关卡，设置对手金钱
	public final void setOpponentGold() {
		// Starting gold per level for both opponents, from 100 at level 0 up to 3000 at level 9.
		if (LevelMapCanvas.selected == 0) {
			Table.players[1].gold = 100;
			Table.players[2].gold = 100;
		} else if (LevelMapCanvas.selected == 1) {
			Table.players[1].gold = 200;
			Table.players[2].gold = 200;
		} else if (LevelMapCanvas.selected == 2) {
			Table.players[1].gold = 400;
			Table.players[2].gold = 400;
		} else if (LevelMapCanvas.selected == 3) {
			Table.players[1].gold = 700;
			Table.players[2].gold = 700;
		} else if (LevelMapCanvas.selected == 4) {
			Table.players[1].gold = 1000;
			Table.players[2].gold = 1000;
		} else if (LevelMapCanvas.selected == 5) {
			Table.players[1].gold = 1300;
			Table.players[2].gold = 1300;
		} else if (LevelMapCanvas.selected == 6) {
			Table.players[1].gold = 1600;
			Table.players[2].gold = 1600;
		} else if (LevelMapCanvas.selected == 7) {
			Table.players[1].gold = 2000;
			Table.players[2].gold = 2000;
		} else if (LevelMapCanvas.selected == 8) {
			Table.players[1].gold = 2400;
			Table.players[2].gold = 2400;
		} else if (LevelMapCanvas.selected == 9) {
			Table.players[1].gold = 3000;
			Table.players[2].gold = 3000;
		}
		// Story mode copies the seat gold into playerGold; otherwise the opponents' playerGold
		// starts at 0.
		for (int p = 1; p < 3; p++) {
			if (storyMode) {
				playerGold[p] = Table.players[p].gold;
			} else {
				playerGold[p] = 0;
			}
		}
	}

	/**
	 * State 59, the pause menu, with six rows whose rows 0 and 4 depend on playing. Up and Down
	 * wrap between 0 and 5. Fire: 0 resumes (flushing pending item messages first), 1 opens the
	 * shop, 2 the item list, 3 the level map (state 10), 4 the skills during play or the main menu
	 * before it, and 5 the gold purchase screen.
	 */
	public final void paintGameMenu(Graphics g) {
		if (playing) {
			pauseItems[0] = "\u8FD4\u56DE\u6E38\u620F";
			pauseItems[4] = "\u4F7F\u7528\u6280\u80FD";
			drawTable(g);
		} else {
			pauseItems[0] = "\u7EE7\u7EED\u6E38\u620F";
			pauseItems[4] = "\u56DE\u4E3B\u83DC\u5355";
			drawBackground(g);
		}
		// Sixteen 20-pixel rows dim the whole 320-pixel screen.
		for (int row = 0; row < 16; row++) {
			MenuScreen.drawPixels(g, 0, row * 20);
		}

		MenuScreenCanvas.drawRowPanel(g, menuX, menuY, 140, 5);
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0);
		for (int k = 0; k < 6; k++) {
			g.drawString(pauseItems[k], menuX + 60 + 10, menuY + 10 + k * 30, 17);
		}

		TextRenderer.drawOutlinedText(g, pauseItems[pauseIndex],
				menuX + 60 + 10, menuY + 10
				+ pauseIndex * 30, 16775606, 15545910, 2);
		if (!playing) {
			drawCornerIcons(g, true, false);
		}
		switch (getPressedKey()) {
		case 4:
			pauseIndex--;
			if (pauseIndex < 0) {
				pauseIndex = 5;
			}
			clearKey();
			return;

		case 8:
			pauseIndex++;
			if (pauseIndex > 5) {
				pauseIndex = 0;
			}
			clearKey();
			return;

		case 16:
		case 65536:
			if (pauseIndex == 0) {
				if (usingItem) {
					// 27 makes paintMessage skip straight to its pending-item check.
					messageTimer = 27;
					messageItem = 0;
					state = 30;
				} else if (!playing) {
					clearKey();
					state = 1;
				} else {
					state = 2;
				}
			} else if (pauseIndex == 1) {
				state = 55;
			} else if (pauseIndex == 2) {
				itemCursor = 0;
				selection = ItemPanelCanvas.firstOwned();
				ownedItems = ItemPanelCanvas.ownedIndices();
				itemsFromGame = false;
				state = 56;
			} else if (pauseIndex == 4) {
				if (!playing) {
					MenuScreenCanvas.cursorIndex = 0;
					MenuScreenCanvas.resumed = false;
					// Leaving for the main menu drops the level images and sets the portrait
					// animations to 4.
					if (background != null || bottomImage != null) {
						background = null;
						bottomImage = null;
					}
					for (int k = 0; k < 20; k++) {
						MenuScreen.engineSprites[k][0].setAnimation(4);
					}
					state = 20;
				} else {
					loadLevel();
					skillsFromGame = false;
					state = 5;
					skillListRow = 0;
					skillListIndex = 0;
					// The skill list's selection starts at ItemPanel.lastHeld.
					selection = ItemPanelCanvas.lastHeld();
				}
			} else if (pauseIndex == 3) {
				state = 10;
			} else if (pauseIndex == 5) {
                // Opens the purchase screen with text index 2, and returnState records the pause
                // menu as the place to come back to.
                PurchaseScreenCanvas.show(payMessages[2], 1, font, 0, 0, 1);
				returnState = 59;
			}
			clearKey();
			break;

		case 131072:
			// The right soft key resumes only during play; before play it does nothing.
			if (playing) {
				if (usingItem) {
					messageTimer = 27;
					messageItem = 0;
					state = 30;
				} else {
					state = 2;
				}
			}
			clearKey();
			return;

		default:
			break;
		}
	}

	/**
	 * State 60, shown after a result outside story mode. Continue goes back to bidding; the second
	 * row drops the images and returns to the main menu (20), as the pause menu does.
	 */
	public final void paintExitMenu(Graphics g) {
		drawBackground(g);
		for (int row = 0; row < 16; row++) {
			MenuScreen.drawPixels(g, 0, row * 20);
		}

		MenuScreenCanvas.drawRowPanel(g, menuX, menuY, 140, 1);
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0);
		for (int k = 0; k < 2; k++) {
			g.drawString(exitItems[k], menuX + 60 + 10, menuY + 10 + k * 30, 17);
		}
		TextRenderer.drawOutlinedText(g, exitItems[exitIndex],
				menuX + 60 + 10, menuY + 10
				+ exitIndex * 30, 16775606, 15545910, 2);
		drawCornerIcons(g, true, false);
		switch (getPressedKey()) {
		case 4:
			exitIndex--;
			if (exitIndex < 0) {
				exitIndex = 1;
			}
			clearKey();
			return;

		case 8:
			exitIndex++;
			if (exitIndex > 1) {
				exitIndex = 0;
			}
			clearKey();
			return;

		case 16:
		case 65536:
			if (exitIndex == 0) {
				clearKey();
				state = 1;
			} else if (exitIndex == 1) {
				MenuScreenCanvas.cursorIndex = 0;
				MenuScreenCanvas.resumed = false;
				if (background != null || bottomImage != null) {
					background = null;
					bottomImage = null;
				}
				for (int k = 0; k < 20; k++) {
					MenuScreen.engineSprites[k][0].setAnimation(4);
				}
				state = 20;
			}
			clearKey();
			break;

		default:
			break;
		}
	}

	/**
	 * State 5, the skill list. Up and Down move selection, the list index and the visible row
	 * together, and when the row would leave 0 to 4 the list scrolls 24 pixels through
	 * skillListTop. During play, fire sends a held skill to target choice (6), to card aiming (8),
	 * or straight to useSkill.
	 */
	public final void paintSkills(Graphics g) {
		MenuScreenCanvas.drawPanel(g, 0, 0, screenWidth, screenHeight);
		drawSkillScreen(g);
		int key;
		switch (key = getPressedKey()) {
		case 4:
			skillListIndex--;
			selection--;
			skillListRow--;
			if (selection < 0) {
				selection = 0;
			}
			if (skillListRow < 0) {
				skillListRow = 0;
				if (skillListIndex >= 0) {
					skillListTop += 24;
				}
			}
			if (skillListIndex < 0) {
				skillListIndex = 0;
			}
			lastDirection = key;
			clearKey();
			return;

		case 8:
			skillListRow++;
			skillListIndex++;
			selection++;
			if (selection > 33) {
				selection = 33;
			}
			// The row is clamped both to the number of held skills and to the five visible rows.
			if (skillListRow > ItemPanelCanvas.countHeld() - 1) {
				skillListRow = ItemPanelCanvas.countHeld() - 1;
			}
			if (skillListRow > 4) {
				skillListRow = 4;
				if (skillListIndex <= ItemPanelCanvas.countHeld() - 1) {
					skillListTop -= 24;
				}
			}
			if (skillListIndex > ItemPanelCanvas.countHeld() - 1) {
				skillListIndex = ItemPanelCanvas.countHeld() - 1;
			}
			lastDirection = key;
			clearKey();
			return;

		case 16:
		case 65536:
			if (ItemPanelCanvas.heldItems[selection] > 0) {
				if (skillNeedsTarget[selection] == 1) {
					if (playing) {
						state = 6;
					}
					clearKey();
					return;
				}
				if (skillNeedsCard[selection] == 1) {
					if (playing) {
						state = 8;
					}
					clearKey();
					return;
				}
				if (playing) {
					useSkill(g);
				}
			}
			clearKey();
			break;

		case 131072:
			if (skillsFromGame) {
				state = 2;
			} else {
				state = 59;
			}
			clearKey();
			return;

		default:
			break;
		}
	}

	/**
	 * State 6. Up picks target 1 (left) and Down target 2 (right). Fire shows the hand for the
	 * peek item, goes on to aiming when the skill needs a card, or else uses the skill; the right
	 * soft key returns to the list.
	 */
	public final void paintTargetChoice(Graphics g) {
		drawTargetChoice(g);
		switch (getPressedKey()) {
		case 4:
			// Up and Down do not clear the key; later frames only reassign the same target.
			target = 1;
			return;

		case 8:
			target = 2;
			return;

		case 16:
		case 65536:
			if (usingItem) {
				drawTable(g);
				showHand(target, g);
				return;
			}
			if (skillNeedsCard[selection] == 1) {
				state = 8;
				clearKey();
				return;
			}
			useSkill(g);
			clearKey();
			break;

		case 131072:
			state = 5;
			clearKey();
			return;

		default:
			break;
		}
	}

	/**
	 * State 7. Waits delayTimer + 1 frames without drawing, then picks the next state from flags
	 * in a fixed order where the first match wins: dealing, a pending item effect, ItemPanel's
	 * skill, money, item, unused and skill-unusable messages, unfinished bidding, the end of a
	 * peek, and otherwise play. Each flag is cleared when taken, so the order decides which screen
	 * follows when several are set.
	 */
	public final void paintDelay(Graphics g) {
		delayTimer--;
		if (delayTimer < 0) {
			if (dealing) {
				state = 13;
				dealing = false;
				return;
			}
			if (itemEffectPending) {
				state = 30;
				itemEffectPending = false;
				return;
			}
			if (ItemPanelCanvas.skillMessageShown) {
				state = 5;
				ItemPanelCanvas.skillMessageShown = false;
				return;
			}
			if (ItemPanelCanvas.moneyMessageShown) {
				selection = 0;
				returnState = 55;
				ItemPanelCanvas.moneyMessageShown = false;
				clearKey();
                // The money message leads to the gold purchase screen, with the shop (55) recorded
                // as returnState.
                PurchaseScreenCanvas.show(payMessages[2], 1, font, 0, 0, 1);
				return;
			}
			if (ItemPanelCanvas.itemMessageShown) {
				itemCursor = 0;
				selection = ItemPanelCanvas.firstOwned();
				ownedItems = ItemPanelCanvas.ownedIndices();
				state = 56;
				ItemPanelCanvas.itemMessageShown = false;
				return;
			}
			if (ItemPanelCanvas.unusedFlag) {
				selection = 0;
				state = 59;
				ItemPanelCanvas.unusedFlag = false;
				return;
			}
			if (ItemPanelCanvas.skillUnusableShown) {
				selection = 0;
				state = 2;
				ItemPanelCanvas.skillUnusableShown = false;
				return;
			}
			// Before a landlord exists, the delay belonged to bidding, so runBidding continues.
			if (!landlordChosen) {
				clearKey();
				state = 1;
				return;
			}
			if (peeking) {
				peeking = false;
				state = 59;
				return;
			}
			state = 2;
		}
	}

	/**
	 * State 9. The first call after a round draws the results and resets every per-round flag and
	 * counter, including bid flags and item-use marks, so that the next deal starts clean. On fire
	 * in story mode: with no gold left the lost screen (36) follows; if both opponents still have
	 * gold the level is saved and continues through the pause menu; otherwise the level is won.
	 */
	public final void paintResult(Graphics g) {
		if (showResult) {
			drawResult(g);
			playing = false;
			table.finished = true;
			dealt = false;
			firstBidDone = false;
			secondBidDone = false;
			thirdBidDone = false;
			landlordChosen = false;
			currentPlayer.index = 0;
			highestBid = 0;
			bidState[0] = 1;
			bidItemUsed = false;
			showResult = false;
			levelAdvanced = false;
			doubleUses = 0;
			for (int k = 0; k < 3; k++) {
				bidShown[k] = 0;
				bidPlayers[k] = 0;
			}
			for (int k = 0; k < 10; k++) {
				itemMessagePending[k] = 0;
				itemUsed[k] = 0;
			}
		}
		int key;
		if ((key = getPressedKey()) == 16 || key == 65536) {
			if (storyMode) {
				if (ItemPanelCanvas.gold <= 0) {
					MenuScreenCanvas.resumed = false;
					state = 36;
				} else if (playerGold[1] > 0 && playerGold[2] > 0) {
					// maxSelectable only grows.
					if (LevelMapCanvas.selected >= LevelMapCanvas.maxSelectable) {
						LevelMapCanvas.maxSelectable = LevelMapCanvas.selected;
					}
					LevelMapCanvas.defaultIndex = LevelMapCanvas.selected;
					MenuScreenCanvas.saveProgress();
					MenuScreenCanvas.saveActorFlags();
					selection = 0;
					pauseIndex = 0;
					state = 59;
					loadLevel();
				} else {
					if (LevelMapCanvas.selected == 9) {
						System.out.println(new StringBuffer().append("sadafbgb").append(character).toString());
						System.out.println(new StringBuffer().append("sdweqweqwe").append(clearedCharacters[character]).toString());
						// 通关后解锁新人物
						if (clearedCharacters[character] == 0) {
							clearedCharacters[character] = 1;
							// Unlocks the first locked character from 1 and the one after it.
							// Example: with 1 to 5 unlocked, 6 and 7 are unlocked; if only 19 is
							// locked, only 19 is.
							for (int k = 1; k < 20; k++) {
								if (unlockedCharacters[k] == 0) {
									unlockedCharacters[k] = 1;
									if (k != 19) {
										unlockedCharacters[k + 1] = 1;
										break;
									}
								}
							}
						}
						if (MenuScreenCanvas.soundOn) {
							MenuScreenCanvas.soundPlayer.stop();
							MenuScreenCanvas.soundPlayer.play(4, -1);
						}
						state = 37;
					} else {
						// Opens the next level's slot, moves the selection to it, and shows the
						// level-unlocked screen (61).
						if (LevelMapCanvas.slots[LevelMapCanvas.selected + 1] != 1) {
							LevelMapCanvas.slots[LevelMapCanvas.selected + 1] = 1;
						}
						LevelMapCanvas.selected++;
						levelAdvanced = true;
						if (MenuScreenCanvas.soundOn) {
							MenuScreenCanvas.soundPlayer.stop();
							MenuScreenCanvas.soundPlayer.play(4, -1);
						}
						state = 61;
					}
					if (LevelMapCanvas.selected >= LevelMapCanvas.maxSelectable) {
						LevelMapCanvas.maxSelectable = LevelMapCanvas.selected;
					}
					LevelMapCanvas.defaultIndex = LevelMapCanvas.selected;
					// Opponent gold is reset for the level now selected.
					setOpponentGold();
				}
			} else {
				// Outside story mode every result is saved and the exit menu follows.
				MenuScreenCanvas.saveProgress();
				MenuScreenCanvas.saveActorFlags();
				loadLevel();
				state = 60;
			}
			clearKey();
		}
	}

	/**
	 * State 2, one turn per call. The current seat renders its move unless stunned, returning a
	 * Hand or null for a pass, and fills result[0]. paintPlay then applies the play to multiplier,
	 * energy, display and lastHand, checks for a win, and draws the table. Finally it starts an
	 * effect, shows a pass bubble, or moves to the next seat when result[0] is 0.
	 */
	public final void paintPlay(Graphics g) {
		animFrame = 0;
		Hand cardplay = null;
		int[] result = { 0 };

		// A stunned seat is never asked to play, so cardplay stays null and counts as a pass.
		if (stunCount[currentPlayer.index] == 0) {
			cardplay = currentPlayer.render(g, table.lastHand, result);
		}
		// render may open a menu, the skills or the item list; in that case this frame ends here.
		if (state != 56 && state != 10 && state != 59
				&& state != 5) {
			// While an item effect is pending, a pass does not count; the seat stays on turn and a
			// sound plays.
			if (cardplay == null && itemEffectPending) {
				if (MenuScreenCanvas.soundOn) {
					MenuScreenCanvas.soundPlayer.stop();
					MenuScreenCanvas.soundPlayer.play(2, 1);
				}
				return;
			}
			// The win was found on the previous call. The table stays visible for a second, then
			// the results are shown.
			if (roundOver) {
				try {
					Thread.sleep(1000L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				loadLevel();
				showResult = true;
				roundOver = false;
				clearKey();
				state = 9;
				return;
			}
			// The current seat's previous display is cleared before its new play or pass.
			for (int k = 0; k < 20; k++) {
				currentPlayer.displayCards[k] = 0;
			}
			if (cardplay != null) {
				// 炸弹、火箭翻倍
				if (cardplay.priority > 1) {
					table.multiplier *= 2;
				}
				// When the play beats another seat's play, that seat gains energy: 4 at once when
				// beaten by a play with priority above 1, otherwise 1, or 2 for the human with the
				// energy item, capped at 4.
				if (table.lastPlayer != currentPlayer.index) {
					if (cardplay.priority > 1) {
						table.energy[table.lastPlayer] = 4;
					}
					if (table.lastPlayer == 0 && table.doubleEnergy == 1) {
						table.energy[table.lastPlayer] += 2;
					} else {
						table.energy[table.lastPlayer]++;
					}
					if (table.energy[table.lastPlayer] > 4) {
						table.energy[table.lastPlayer] = 4;
					}
				}
				currentPlayer.playCount++;
				for (int k = 0; k < cardplay.size; k++) {
					// With the tip flag set, the shown cards are copied from the last player's
					// display, which is then cleared, instead of being read from the hand by slot
					// index.
					if (currentPlayer.tips[currentPlayer.index] == 1) {
						currentPlayer.displayCards[k] = Table.players[table.lastPlayer].displayCards[k];
						if (k == cardplay.size - 1) {
							for (int m = 0; m < 20; m++) {
								Table.players[table.lastPlayer].displayCards[m] = 0;
							}
							currentPlayer.tips[currentPlayer.index] = 0;
						}
					} else {
						currentPlayer.displayCards[k] = table.cards[currentPlayer.index][cardplay.cards[k]];
					}
				}
				// The previous leader's protection is updated from the old lastHand before that
				// play is replaced below. Reversing these steps would pass the new play instead.
				for (int p = 0; p < 3; p++) {
					if (p == table.lastPlayer && table.lastHand != null) {
						Table.players[p].removeFromTable(table.lastHand, p);
					}
				}
				table.lastHand = cardplay;
				// lastCards keeps the card values of this play; isOnTable and the discard helpers
				// compare against it.
				table.lastCards = new int[cardplay.size];
				for (int k = 0; k < cardplay.size; k++) {
					table.lastCards[k] = currentPlayer.displayCards[k];
				}
				table.lastPlayer = currentPlayer.index;
			}
			if (currentPlayer.index != 0 && cardplay == null) {
				passedPlayer = currentPlayer.index;
			}
			// 停顿一下，让玩家看清电脑出的牌
			if (!effectShown && (currentPlayer.index == 2 || currentPlayer.index == 1)) {
				try {
					Thread.sleep(500L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			// 判断胜利，计算玩家得分
			if (table.checkWinning()) {
				// Settles every seat and copies the gold back into playerGold and ItemPanel; while
				// the no-loss item is active, nothing is settled.
				for (int p = 0; p < 3; p++) {
					if (table.noLoss == 0) {
						table.settleScore(Table.players[p]);
						for (int k = 0; k < 3; k++) {
							playerGold[k] = Table.players[k].gold;
						}
						ItemPanelCanvas.setGold(playerGold[0]);
					}
				}
				roundOver = true;
			}
			drawTable(g);
			if (cardplay != null) {
				// Priority 2 starts lightning and priority 3 an explosion, both in state 15; any
				// other play starts exit speech about half of the time.
				if (cardplay.priority == 2) {
					if (MenuScreenCanvas.soundOn) {
						MenuScreenCanvas.soundPlayer.stop();
						MenuScreenCanvas.soundPlayer.play(3, 1);
					}
					lightning = true;
					effectShown = true;
					state = 15;
				} else if (cardplay.priority == 3) {
					if (MenuScreenCanvas.soundOn) {
						MenuScreenCanvas.soundPlayer.stop();
						MenuScreenCanvas.soundPlayer.play(3, 1);
					}
					explosion = true;
					effectShown = true;
					state = 15;
				} else if (table.random.nextBounded(101) < 50) {
					showingExit = true;
				}
			} else if (currentPlayer.index == 1 || currentPlayer.index == 2
                    || currentPlayer.index == 0 && showPlayerPass) {
				// A computer's pass, or the human's when showPlayerPass is set, shows a pass
				// bubble for 5 + 1 frames.
				g.setClip(0, 0, screenWidth, screenHeight);
				drawBubble(g, bubbleX[currentPlayer.index] - 5, bubbleY[currentPlayer.index], 45, 15);
				g.setColor(0);
				g.drawString("\u4E0D\u8981",
						bubbleX[currentPlayer.index],
						bubbleY[currentPlayer.index], 20);
				if (currentPlayer.index == 2 || currentPlayer.index == 0) {
					Sprite.get(21).draw(g,
							bubbleX[currentPlayer.index] + 15,
							bubbleY[currentPlayer.index] + 17, 36);
				}
				if (currentPlayer.index == 1) {
					Sprite.get(21).draw(g,
							bubbleX[currentPlayer.index] + 15,
							bubbleY[currentPlayer.index] + 17, 0x24 | 0x80000000);
				}
				state = 7;
				delayTimer = 5;
			}
			// A result[0] of 0 ends the turn: every stun counter drops by one and the table
			// advances to the next seat. Any other value leaves advanceRound uncalled.
			if (result[0] == 0) {
				for (int p = 0; p < 3; p++) {
					if (stunCount[p] > 0) {
						stunCount[p]--;
					}
				}
				table.advanceRound();
				return;
			}
			return;
		}
	}

	/**
	 * Makes the next event speech pick its speaker at random.
	 */
	public final void enableRandomSpeech() {
		randomSpeech = true;
	}

	public final void drawEventSpeech(Graphics g) {
		if (randomSpeech) {
			if (!speakerChosen) {
				speaker = table.random.nextBounded(101) % 2;
				speakerChosen = true;
			}
			drawSpeech(g, speaker, 0);
		} else if (currentPlayer.index - 1 == 0) {
			if (Table.players[0].landlord == Table.players[1].landlord) {
				drawSpeech(g, 1, 3);
			} else {
				drawSpeech(g, 1, 3);
			}
		} else if (currentPlayer.index - 1 == 1) {
			drawSpeech(g, 2, 3);
		}
		if (speechTimer >= 30) {
			showingEvent = false;
			randomSpeech = false;
			speakerChosen = false;
			speechTimer = 0;
			return;
		}
		speechTimer++;
	}

	/**
	 * Draws a bubble of wrapped text above the chosen portrait, side 1 on the left and any other
	 * side on the right. The bubble ends 5 pixels above a point 72 pixels below the portrait's
	 * top, and moves to y 5 if it would start above the screen. Example: a frame height of 150
	 * gives 122, so two lines start at 122 - 5 - 40 = 77.
	 */
	public final void drawSpeech(Graphics g, int side, int line) {
		g.setClip(0, 0, screenWidth, screenHeight);
		if (side == 1) {
			leftSpeechY = 200 - Sprite.get(leftSprite).frameHeight(0) + 72;
			int lines = TextRenderer.countWrappedLines(g,
					speechLine(side, line),
					screenWidth / 2 - 10);
			int y = leftSpeechY - 5 - lines * 20;
			if (y < 0) {
				y = 5;
			}
			drawBubble(g, 5, y, screenWidth / 2, lines * 20);
			Sprite.get(21).draw(g, 30, y + lines * 20 + 2, 36);
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0);
			TextRenderer.drawWrappedText(g,
					speechLine(side, line), 0, lines, leftSpeechX - 10,
					y, screenWidth / 2 - 10, 18);
			return;
		}
		int lines = TextRenderer.countWrappedLines(g,
				speechLine(side, line),
				screenWidth / 2 - 10);
		rightSpeechY = 200 - Sprite.get(rightSprite).frameHeight(0) + 72;
		int y = rightSpeechY - 5 - lines * 20;
		if (y < 0) {
			y = 5;
		}
		drawBubble(g, rightSpeechX, y, screenWidth / 2, lines * 20);
		Sprite.get(21).draw(g, bubbleArrowX + rightSpeechX, y + lines * 20 + 2, 0x24 | 0x80000000);
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0);
		TextRenderer.drawWrappedText(g,
				speechLine(side, line), 0, lines, rightSpeechX + 5,
				y, screenWidth / 2 - 10, 18);
	}

	/**
	 * Side 1 reads leftLines; any other side reads rightLines.
	 */
	public final String speechLine(int side, int line) {
		if (side == 1) {
			return leftLines[line];
		}
		return rightLines[line];
	}

	public final void drawExitSpeech(Graphics g) {
		lastSpeaker = table.turnIndex;
		if (exitSpeechTimer < 30 && spokenPlayer != lastSpeaker) {
			if (lastSpeaker == 1 && passedPlayer == 1
					&& Table.players[2].playCount > 0) {
				drawSpeech(g, 2, 1);
			} else if (lastSpeaker == 2
					&& Table.players[lastSpeaker].playCount > 0
					&& passedPlayer != 2) {
				drawSpeech(g, 2, 1);
			} else if (lastSpeaker == 1
					&& Table.players[lastSpeaker].playCount > 0) {
				drawSpeech(g, 1, 1);
			}
			exitSpeechTimer++;
			return;
		}
		exitSpeechTimer = 0;
		randomSpeech = false;
		spokenPlayer = lastSpeaker;
		showingExit = false;
	}

	/**
	 * Gold overview without changes: names and current gold for all seats over a dimmed table.
	 */
	public final void drawScoreBoard(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		if (playing) {
			drawTable(g);
		} else {
			drawBackground(g);
		}
		for (int row = 0; row < 16; row++) {
			MenuScreen.drawPixels(g, 0, row * 20);
		}

		MenuScreenCanvas.drawRowPanel(g, 25, 100, 200, 3);
		if (sprite != Sprite.get(20)) {
			sprite = Sprite.get(20);
		}
		sprite.draw(g, resultX - 30, resultY + 30, 14);
		sprite.draw(g, resultX + 60, resultY + 30, 16);
		sprite.draw(g, resultX - 30, resultY + 60, 13);
		sprite.draw(g, resultX + 60, resultY + 60, 16);
		sprite.draw(g, resultX - 30, resultY + 90, 15);
		sprite.draw(g, resultX + 60, resultY + 90, 16);
		drawCornerIcons(g, true, false);
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0);
		g.setClip(0, 0, screenWidth, screenHeight);
		g.drawString("\u73A9\u5BB6", resultX
				+ 10, resultY, 17);
		g.drawString("\u91D1\u94B1", resultX
				+ resultColumn + 10, resultY, 17);
		g.drawString(Table.players[0].name, resultX
				+ 18, resultY + 30, 17);
		TextRenderer.drawNumber(g,
				Sprite.get(21),
				resultX + resultColumn + 55
				, resultY + 35,
                ItemPanelCanvas.gold, false);
		g.setClip(0, 0, screenWidth, screenHeight);
		g.drawString(Table.players[1].name, resultX
				+ 18, resultY + 60, 17);
		TextRenderer.drawNumber(g,
				Sprite.get(21),
				resultX + resultColumn + 55
				, resultY + 65,
				playerGold[1], false);
		g.setClip(0, 0, screenWidth, screenHeight);
		g.drawString(Table.players[2].name, resultX
				+ 18, resultY + 90, 17);
		TextRenderer.drawNumber(g,
				Sprite.get(21),
				resultX + resultColumn + 55
				, resultY + 95,
				playerGold[2], false);
	}

	/**
	 * State 61. The popup slides in from the left for (popupX + popupWidth) / 20 = 10 frames at 20
	 * pixels per frame, grows 12 pixels per frame for the next 6 frames, then shows its full text.
	 * Fire goes to the saving screen (23). paintAllCleared and paintGameLost run the same
	 * sequence.
	 */
	public final void paintLevelUnlocked(Graphics g) {
		drawBackground(g);
		if (animFrame < (popupX + popupWidth) / 20) {
			MenuScreenCanvas.drawPanel(g, animFrame * 20 - popupWidth, popupY, popupWidth, 0);
			Animation.get(24).draw(g, animFrame * 20, popupY, 1, animFrame / 3, 0);
		} else if (animFrame <= (popupX + popupWidth) / 20 + 5) {
			MenuScreenCanvas.drawPanel(g, popupX, popupY, popupWidth, (animFrame - (popupX + popupWidth) / 20) * 12);
			Animation.get(24).draw(g, popupX + popupWidth, popupY, 1, animFrame - (popupX + popupWidth) / 20, 0);
		}
		animFrame++;
		if (animFrame > (popupX + popupWidth) / 20 + 5) {
			MenuScreenCanvas.drawPanel(g, popupX, popupY, popupWidth, popupHeight);
			Animation.get(24).draw(g, popupX + popupWidth, popupY, 1, 0, 0);
			g.setColor(0);
			g.setClip(0, 0, screenWidth, screenHeight);
			g.drawString(
					"\u606D\u559C\u5927\u4FA0", popupX
					+ 15, popupY + 6, 20);
			g.drawString("\u6FC0\u6D3B\u4E0B\u4E2A\u573A\u666F", popupX + 15,
					popupY + 26, 20);
			drawCornerIcons(g, true, false);
		}
		switch (getPressedKey()) {
		case 16:
		case 65536:
			// animFrame is shared with the effects, so it is reset before leaving.
			animFrame = 0;
			if (MenuScreenCanvas.soundOn) {
				MenuScreenCanvas.soundPlayer.stop();
			}
			state = 23;
			break;

		default:
			break;
		}
		// Any other key is discarded on every frame.
		clearKey();
	}

	/**
	 * State 37: the same popup sequence; fire resets the menu cursor and goes to the saving screen
	 * (23).
	 */
	public final void paintAllCleared(Graphics g) {
		drawBackground(g);
		if (animFrame < (popupX + popupWidth) / 20) {
			MenuScreenCanvas.drawPanel(g, animFrame * 20 - popupWidth, popupY, popupWidth, 0);
			Animation.get(24).draw(g, animFrame * 20, popupY, 1, animFrame / 3, 0);
		} else if (animFrame <= (popupX + popupWidth) / 20 + 5) {
			MenuScreenCanvas.drawPanel(g, popupX, popupY, popupWidth, (animFrame - (popupX + popupWidth) / 20) * 12);
			Animation.get(24).draw(g, popupX + popupWidth, popupY, 1, animFrame - (popupX + popupWidth) / 20, 0);
		}
		animFrame++;
		if (animFrame > (popupX + popupWidth) / 20 + 5) {
			MenuScreenCanvas.drawPanel(g, popupX, popupY, popupWidth, popupHeight);
			Animation.get(24).draw(g, popupX + popupWidth, popupY, 1, 0, 0);
			g.setColor(0);
			g.setClip(0, 0, screenWidth, screenHeight);
			g.drawString("\u606D\u559C\u901A\u5173", popupX
					+ 15, popupY + 6, 20);
			g.drawString("\u65B0\u4EBA\u7269\u4F9B\u4F60\u4F7F\u7528", popupX + 15,
					popupY + 26, 20);
			drawCornerIcons(g, true, false);
		}
		switch (getPressedKey()) {
		case 16:
		case 65536:
			animFrame = 0;
			MenuScreenCanvas.cursorIndex = 0;
			MenuScreenCanvas.resumed = false;
			if (MenuScreenCanvas.soundOn) {
				MenuScreenCanvas.soundPlayer.stop();
			}
			state = 23;
			break;

		default:
			break;
		}
		clearKey();
	}

	/**
	 * State 36: the same popup sequence; fire returns to role selection (47) with the character's
	 * portrait on animation 4.
	 */
	public final void paintGameLost(Graphics g) {
		drawBackground(g);
		if (animFrame < (popupX + popupWidth) / 20) {
			MenuScreenCanvas.drawPanel(g, animFrame * 20 - popupWidth, popupY, popupWidth, 0);
			Animation.get(24).draw(g, animFrame * 20, popupY, 1, animFrame / 3, 0);
		} else if (animFrame <= (popupX + popupWidth) / 20 + 5) {
			MenuScreenCanvas.drawPanel(g, popupX, popupY, popupWidth, (animFrame - (popupX + popupWidth) / 20) * 12);
			Animation.get(24).draw(g, popupX + popupWidth, popupY, 1, animFrame - (popupX + popupWidth) / 20, 0);
		}
		animFrame++;
		if (animFrame > (popupX + popupWidth) / 20 + 5) {
			MenuScreenCanvas.drawPanel(g, popupX, popupY, popupWidth, popupHeight);
			Animation.get(24).draw(g, popupX + popupWidth, popupY, 1, 0, 0);
			g.setColor(0);
			g.setClip(0, 0, screenWidth, screenHeight);
			g.drawString("\u80DC\u8D25\u4E43\u5175\u5BB6\u5E38\u4E8B", popupX
					+ 15, popupY + 6, 20);
			g.drawString("\u5927\u4FA0\u8BF7\u91CD\u65B0\u6765\u8FC7", popupX + 15,
					popupY + 26, 20);
			drawCornerIcons(g, true, false);
		}
		switch (getPressedKey()) {
		case 16:
		case 65536:
			animFrame = 0;
			MenuScreenCanvas.cursorIndex = 0;
			if (MenuScreenCanvas.soundOn) {
				MenuScreenCanvas.soundPlayer.stop();
			}
			MenuScreen.engineSprites[character][0].setAnimation(4);
			state = 47;
			break;

		default:
			break;
		}
		clearKey();
	}

	/**
	 * State 67: a full-screen yes/no question. The left soft key goes to the more-games screen
	 * (71), the right soft key back to the main menu (20).
	 */
	private void paintExitConfirm(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setColor(9829886);
		g.drawRect(0, 0, screenWidth - 1, screenHeight - 1);
		g.setColor(1072877);
		g.drawRect(1, 1, screenWidth - 3, screenHeight - 3);
		TextRenderer.drawOutlinedText(g,
				"\u662F\u5426\u9000\u51FA\uFF1F", screenWidth / 2, screenHeight / 2, 1072877, 12647934, 2);
		TextRenderer.drawOutlinedText(g,
				"\u662F", 20, screenHeight - 20, 1072877, 12647934, 2);
		TextRenderer.drawOutlinedText(g,
				"\u5426", screenWidth - 20, screenHeight - 20, 1072877, 12647934, 2);
		switch (getPressedKey()) {
		case 65536:
			state = 71;
			clearKey();
			break;

		case 131072:
			MenuScreenCanvas.cursorIndex = 0;
			state = 20;
			clearKey();
			return;

		default:
			break;
		}
	}

	/**
	 * 按键映射:左--1,右--2,上--4,下--8,中--16,*--32,#--64,左软键--65536,右软键--131072
	 */
	private int mapKey(int keyCode) {
		int key = 0;
		// Negative codes are the device's direction, fire and soft keys; 1, 2, 5 and 6 are the
		// MIDP game actions UP, LEFT, RIGHT and DOWN; 48 to 57 are the digit characters, 35 is '#'
		// and 42 is '*'. Digit 5 maps to fire and 2, 4, 6 and 8 to directions, the other digits
		// get their own bits, and unknown codes give 0.
		switch (keyCode) {
		case -7:
			key = 131072;
			break;

		case -6:
			key = 65536;
			break;

		case -5:
		case 53:
			key = 16;
			break;

		case -4:
		case 5:
		case 54:
			key = 2;
			break;

		case -3:
		case 2:
		case 52:
			key = 1;
			break;

		case -2:
		case 6:
		case 56:
			key = 8;
			break;

		case -1:
		case 1:
		case 50:
			key = 4;
			break;

		case 35:
			key = 64;
			break;

		case 42:
			key = 32;
			break;

		case 48:
			key = 128;
			break;

		case 49:
			key = 256;
			break;

		case 51:
			key = 1024;
			break;

		case 55:
			key = 8192;
			break;

		case 57:
			key = 32768;
			break;

		default:
			break;
		}
		return key;
	}

	/**
	 * Maps and latches the key and also queues it. The left soft key during play jumps straight to
	 * the main menu (21).
	 */
	public final void keyPressed(int keyCode) {
		keyUp = false;
		keyState = mapKey(keyCode);
		if (keyState == 65536 && state == 2) {
			MenuScreenCanvas.cursorIndex = 0;
			state = 21;
			clearKey();
		}
		queueKey(keyState);
	}

	/**
	 * Releases the latch, except for the left soft key, which handlers must clear themselves.
	 */
	public final void keyReleased(int keyCode) {
		keyUp = true;
		if (keyState != 65536) {
			keyState = 0;
		}
	}

	public final void resetKeyQueue() {
		queueHead = 0;
		queueTail = 0;
	}

	private final void queueKey(int key) {
		// Writes at the tail, then advances it modulo 3.
		keyQueue[queueTail] = key;
		queueTail++;
		if (queueTail >= 3) {
			queueTail = 0;
		}

		// 队列满时丢弃最旧的按键
		if (queueTail == queueHead) {
			queueHead++;
			if (queueHead >= 3) {
				queueHead = 0;
			}
		}
	}

	/**
	 * Returns the oldest queued key, or 0 when the queue is empty.
	 */
	public final int pollKey() {
		if (queueTail == queueHead) {
			return 0;
		}
		int key = keyQueue[queueHead];
		queueHead++;
		if (queueHead == 3) {
			queueHead = 0;
		}
		return key;
	}

	/**
	 * The latched key, not the queue; it stays set until released or cleared.
	 */
	public final int getPressedKey() {
		return keyState;
	}

	public final void clearKey() {
		keyState = 0;
	}

	/**
	 * When the canvas is hidden during play, the main menu (21) is shown next and the sound stops.
	 */
	public final void hideNotify() {
		if (state == 2 || state == 21) {
			state = 21;
		}
		if (MenuScreenCanvas.soundOn) {
			MenuScreenCanvas.soundPlayer.stop();
		}
	}

	/**
	 * True when no paint call is in progress.
	 */
	public final boolean isIdle() {
		if (!painting) {
			return true;
		}
		return false;
	}

	/**
	 * State 71: the left soft key opens the more-games page, the right soft key exits the MIDlet.
	 */
	public final void paintMoreGames(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setColor(16777215);
		g.drawString("\u66F4\u591A\u7CBE\u5F69\u6E38\u620F", screenWidth / 2, screenHeight / 2 - 7,
				33);
		g.drawString("\u5C3D\u5728\u6E38\u620F\u9891\u9053", screenWidth / 2, screenHeight / 2 - 5,
				17);
		g.drawString("\u786E\u5B9A", 2, screenHeight - 2, 36);
		g.drawString("\u9000\u51FA", screenWidth - 2, screenHeight - 2, 40);

		switch (getPressedKey()) {
		case 65536:
			openMoreGames(true, moreGamesUrl);
			clearKey();
			return;

		case 131072:
			midlet.notifyDestroyed();
			clearKey();
			return;

		default:
			return;
		}
	}

	/**
	 * The url argument is not read; the address is rebuilt from two application properties and
	 * handed to platformRequest. A true result means the MIDlet must exit before the request can
	 * go ahead, so it exits then, and also whenever exitAfter is set. Any exception is swallowed.
	 */
	public final void openMoreGames(boolean exitAfter, String url) {
		moreGamesUrl = new StringBuffer().append("http://games.example").append(midlet.getAppProperty("GameID"))
				.append("&from=").append(midlet.getAppProperty("SINA_CHANNEL_1ST"))
				.toString();
		try {
			if (midlet.platformRequest(moreGamesUrl) || exitAfter) {
				midlet.notifyDestroyed();
			}
			return;
		} catch (Throwable e) {
			return;
		}
	}
}
