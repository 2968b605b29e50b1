package com.obvilio.game;

import com.obvilio.engine.GameMIDlet;
import com.obvilio.engine.Sprite;
import com.obvilio.util.ResourceLoader;
import com.obvilio.util.TextDrawer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's canvas: keeps the state number, hands each frame to the screen of that state (menus,
 * town, story, card table) and turns key codes into the action bits the screens read.
 */
public final class GameScreen extends Canvas {

	public static int screenWidth = 240;
	public static int screenHeight = 320;
	/** gift answers, seven per affection band, config.bin entries 105 on */
	public static String[] charNames;

	public GameMIDlet midlet;
	public MenuScreen menu;
	public MapScreen mapScreen;
	public DialogScene dialog;
	public PlayerProfile profile;
	public CardGame cardGame;
	public BaseMenu[] players;
	public BaseMenu currentHand;
	public Battle battle = new Battle();
	public Settings settings = new Settings();
	public Card selectedCard = new Card();

	public int gameState;
	public int resumeState = 11;
	public int nextState = -1;
	public int stateDelay;
	public int stateFrame;
	public int waitFrames;
	public boolean pendingRedraw;
	public boolean passed;

	public Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public Sprite numberFont;
	public Sprite sceneSprite;
	public boolean sceneReady;
	public Image background;
	public int useButtonX = 20;
	public int useButtonY = screenHeight - 20;
	public int exitButtonX = screenWidth - 25;
	public int exitButtonY = screenHeight - 20;

	/** item texts (config.bin entries 1 on) and skill names (entries 81 on) */
	public String[] menuNames;
	public String[] skillNames;
	public int cursorIndex;
	public int menuPage;
	public int moveDirection;
	public boolean menuBusy;
	public boolean battleOnlyHintShown;
	/** 0 or 1 for each skill: PlayerProfile.c and d count the learned skills of either kind */
	public int[] skillDisabledFlags = new int[23];

	public int progress;
	public int mapStage;
	public boolean sideFlag;
	public boolean paused;
	public boolean dataReady;
	public boolean optionA, optionB, optionC, optionD, optionE;
	public int optionIndex;
	public boolean sessionFlag;
	public int[] tableOrder = new int[3];
	public int[] playCounts = new int[3];
	public int[] lastPlays = new int[3];
	public int[] roundScores = new int[3];
	/** the points of the two computer seats, kept between rounds and saved */
	public int[] extras = {0, 1000, 1000};
	public int[] stunTurns = new int[3];
	public boolean roundOver;

	/** set while the story has started a duel (state 33), so its end goes back to the story */
	boolean storyDuel;
	boolean inDialog;
	boolean eventDue;
	int bidSeat;
	int[] bidHit = new int[1];
	int[] keyMask = new int[1];
	String tableMessage = "";

	private int pendingAction;
	private int[] keyQueue = new int[8];
	private int keyHead, keyTail;

	/** the stake factors of the last round: the landlord's bid and the doubling multiplier */
	public static final class Battle {
		public int powerA = 1;
		public int powerB = 1;
		public boolean active;
	}

	public static final class Settings {
		public int speed;
		public int difficulty = 3;
	}

	public static final class Card {
		public int index;
	}

	public GameScreen(GameMIDlet midlet) {
		setFullScreenMode(true);
		this.midlet = midlet;
		BaseMenu.game = this;
		GameState.engine = this;
		byte[] data = ResourceLoader.loadBytes("/res/config.bin", 0);
		menuNames = readStrings(data, 0);
		skillNames = readStrings(data, 80);
		charNames = readStrings(data, 104);
		menu = new MenuScreen(this);
		mapScreen = new MapScreen(this);
		dialog = new DialogScene(this);
		dialog.loadEvents(); // the event table, for a new game and a loaded one alike
		profile = new PlayerProfile(this, mapScreen);
		cardGame = new CardGame(this);
		players = CardGame.players;
	}

	private static String[] readStrings(byte[] data, int countEntry) {
		String[] s = new String[ResourceLoader.readInt(data, countEntry)];
		for (int i = 0; i < s.length; i++) {
			s[i] = ResourceLoader.readString(data, countEntry + 1 + i);
		}
		return s;
	}

	protected final void paint(Graphics g) {
		g.setFont(font);
		if (numberFont == null) {
			numberFont = Sprite.getSprite(1);
		}
		int before = gameState;
		try {
			dispatch(g);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (gameState != before) {
			stateFrame = 0;
			// the key that left a screen is not read again by the next one
			clearPendingAction();
			if (gameState == 7) {
				// a message stays for stateDelay frames and then goes back where it came from
				if (nextState < 0) {
					nextState = before == 23 ? 21 : before;
				}
				if (stateDelay <= 0) {
					stateDelay = 10;
				}
			}
			if (gameState == 10 && before == 11) {
				startScene();
			}
			if (gameState == 16) {
				inDialog = true;
			}
			if ((gameState == 12 || gameState == 4) && before != 7) {
				optionIndex = 0;
				menuBusy = false;
			}
			if (gameState == 20 && menu.selection < 1) {
				// the title's columns run 1 to 5; the main menu may have left the cursor at 0
				menu.selection = 1;
			}
			if (gameState == 11 && (before == 10 || before == 16)) {
				eventDue = true;
			}
		} else {
			stateFrame++;
		}
	}

	private void dispatch(Graphics g) {
		switch (gameState) {
		case 0:
			menu.paintSplash(g);
			break;
		case 18:
			menu.paintLoading(g);
			break;
		case 19:
			menu.updateVolumeMenu(g, (screenWidth - 102) / 2, screenHeight / 2);
			break;
		case 27:
			menu.paintPressFive(g);
			break;
		case 20:
			menu.paintGameMenu(g);
			break;
		case 21:
			menu.paintMainMenu(g);
			break;
		case 23:
			menu.paintSaveConfirm(g);
			break;
		case 24:
			menu.paintReadProgress(g);
			break;
		case 25:
		case 26:
			menu.paintTextPage(g);
			break;
		case 41:
			menu.paintOverwriteConfirm(g);
			break;
		case 42:
			menu.paintNoRecord(g);
			break;
		case 7:
			if (stateDelay-- <= 0) {
				gameState = nextState;
				nextState = -1;
			}
			break;
		case 28:
			// a new game begins in the town
			mapScreen.selectedIndex = 3;
			mapScreen.sceneId = 0;
			resumeState = 11;
			menu.loaded = true;
			gameState = 11;
			break;
		case 11:
			sideFlag = false;
			mapScreen.updateMap(g, true);
			if (eventDue && gameState == 11) {
				eventDue = false;
				dialog.tickEvent(g);
			}
			if (gameState == 12) {
				resumeState = 11;
			}
			break;
		case 32:
			mapScreen.drawScreen(g);
			mapScreen.drawConditionNotMet(g);
			break;
		case 10:
		case 16:
			if (inDialog) {
				dialog.render(g);
			} else {
				mapScreen.updateScene(g);
			}
			if (gameState == 12) {
				resumeState = 10;
			}
			break;
		case 39:
			if (getPendingAction() == 16) {
				gameState = 11;
			}
			clearPendingAction();
			break;
		case 12:
			paintProfileMenu(g);
			break;
		case 36:
		case 37:
			paintEnding(g);
			break;
		case 33:
			storyDuel = true;
			startDuel();
			break;
		case 4:
			paintDuelMenu(g);
			break;
		case 6:
			startRound();
			break;
		case 13:
			paintBid(g);
			break;
		case 2:
		case 5:
			paintTable(g);
			playTurn(g);
			break;
		case 15:
			paintTable(g);
			if (roundOver) {
				// an item used after the round only goes back to the table menu
				gameState = 4;
			} else if (stateFrame >= 4) {
				nextTurn();
			}
			break;
		case 34:
			paintTable(g);
			paintChatter(g);
			break;
		case 8:
			paintTable(g);
			profile.drawLevelUp(g);
			break;
		case 9:
			paintResult(g);
			break;
		}
	}

	/** Entering a place: the story event that fits it, if any, is played there. */
	private void startScene() {
		int event = dialog.model.pickEvent();
		inDialog = event >= 0;
		if (inDialog) {
			dialog.loadDialog(event);
		}
	}

	public final void hideNotify() {
		menu.soundManager.stop(false);
	}

	/* ============================ keys ============================ */

	/** Key codes to action bits as the menus read them. */
	private static int mapKeyCode(int keyCode) {
		switch (keyCode) {
		case -1:
		case 50:
			return 4;
		case -2:
		case 56:
			return 8;
		case -3:
		case 52:
			return 1;
		case -4:
		case 54:
			return 2;
		case -5:
		case 53:
			return 16;
		case 35:
			return 64;
		case 42:
			return 32;
		case 48:
			return 128;
		case 49:
			return 256;
		case 51:
			return 1024;
		case 55:
			return 8192;
		case 57:
			return 32768;
		case -6:
			return 65536;
		case -7:
		case -11:
			return 131072;
		}
		return 0;
	}

	protected final void keyPressed(int keyCode) {
		pendingAction = mapKeyCode(keyCode);
		keyQueue[keyHead] = pendingAction;
		keyHead = (keyHead + 1) % keyQueue.length;
		if (keyHead == keyTail) {
			keyTail = (keyTail + 1) % keyQueue.length;
		}
	}

	public final int getPendingAction() {
		return pendingAction;
	}

	public final void clearPendingAction() {
		pendingAction = 0;
	}

	public final int dequeueKey() {
		if (keyHead == keyTail) {
			return 0;
		}
		int key = keyQueue[keyTail];
		keyTail = (keyTail + 1) % keyQueue.length;
		return key;
	}

	public final void resetKeyQueue() {
		keyTail = keyHead;
	}

	/** A chatter line of the current opponent while the player thinks too long. */
	public final void startIdleEvent() {
		tableMessage = DialogScene.characterNames[dialog.textIndex] + "：快出牌呀！";
	}

	/* ====================== town menu and profile ====================== */

	/** Resets the stake factors of the next round. */
	public final void initPowerValues() {
		if (battle == null) {
			battle = new Battle();
		}
		battle.powerA = 1;
		battle.powerB = 1;
	}

	public final void drawBackground(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		if (background != null) {
			g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
	}

	private static final String[] townMenu = {"技能", "物品", "主菜单"};

	/** State 12: skills, items or the main menu; a page stays open while menuBusy. */
	private void paintProfileMenu(Graphics g) {
		if (menuBusy) {
			profile.paintMenu(g);
			return;
		}
		drawBackground(g);
		profile.drawInfo(g);
		g.setClip(0, 0, screenWidth, screenHeight);
		for (int i = 0; i < townMenu.length; i++) {
			g.setColor(i == optionIndex ? 0xFFD200 : 0xFFFFFF);
			g.drawString(townMenu[i], screenWidth / 2, 200 + i * 20, Graphics.HCENTER | Graphics.TOP);
		}
		TextDrawer.drawSoftKeys(g, screenWidth, screenHeight, "确定", "返回");
		switch (getPendingAction()) {
		case 4:
			optionIndex = (optionIndex + townMenu.length - 1) % townMenu.length;
			break;
		case 8:
			optionIndex = (optionIndex + 1) % townMenu.length;
			break;
		case 16:
		case 65536:
			if (optionIndex == 2) {
				gameState = 21;
			} else {
				menuPage = optionIndex + 1;
				cursorIndex = 0;
				menuBusy = true;
			}
			break;
		case 131072:
			gameState = resumeState;
			break;
		}
		clearPendingAction();
	}

	/** Page 1: the 23 skills, learned ones in white. */
	public final void drawItemMenu(Graphics g) {
		drawList(g, skillNames, profile.skillLearned, 23);
	}

	/** Page 2: the 52 items with their counts. */
	public final void drawOtherMenu(Graphics g) {
		drawList(g, menuNames, profile.skillCounts, 52);
	}

	private void drawList(Graphics g, String[] names, int[] counts, int n) {
		int first = cursorIndex - cursorIndex % 5;
		dialog.drawBox(g, 0, 175, screenWidth, 145);
		g.setClip(0, 0, screenWidth, screenHeight);
		for (int i = first; i < first + 5 && i < n; i++) {
			g.setColor(i == cursorIndex ? 0xFFD200 : counts[i] > 0 ? 0xFFFFFF : 0x808080);
			String name = names[i];
			if (menuPage == 2) {
				name = name + " x" + counts[i];
			}
			g.drawString(name, 12, 188 + (i - first) * 20, Graphics.TOP | Graphics.LEFT);
		}
		TextDrawer.drawSoftKeys(g, screenWidth, screenHeight, "使用", "返回");
	}

	public final boolean canScrollUp() {
		return true;
	}

	public final boolean canScrollDown() {
		return true;
	}

	public final boolean canSelectPrev() {
		return true;
	}

	public final boolean canSelectNext() {
		return true;
	}

	private void paintEnding(Graphics g) {
		drawBackground(g);
		TextDrawer.drawOutlined(g, gameState == 37 ? "恭喜通关!" : "游戏结束", screenWidth / 2, 120, 0x8F2D00, 0xFFD200, 2);
		if (getPendingAction() == 16) {
			menu.loaded = false;
			gameState = 20;
		}
		clearPendingAction();
	}

	/* ============================ card duel ============================ */

	private static final String[] duelMenu = {"开始对局", "物品", "离开"};

	/**
	 * A duel from the story: the points are the player's money and the opponents' purses. Seat 1
	 * is the story's challenger (the last speaker), or the hall's 路人乙.
	 */
	private void startDuel() {
		sideFlag = true;
		players[1].displayName = CardPlayer.characterNames[storyDuel ? dialog.textIndex : 18];
		profile.recordMoney(new int[1]);
		players[0].points = players[0].chips;
		players[1].points = extras[1];
		players[2].points = extras[2];
		gameState = 6;
	}

	/** State 4: the table menu of the gambling hall, also opened by the right soft key in play. */
	private void paintDuelMenu(Graphics g) {
		if (menuBusy) {
			profile.paintMenu(g);
			return;
		}
		if (!sideFlag) {
			storyDuel = false;
			startDuel();
			gameState = 4;
		}
		drawBackground(g);
		dialog.drawBox(g, 40, 100, 160, 90);
		g.setClip(0, 0, screenWidth, screenHeight);
		for (int i = 0; i < duelMenu.length; i++) {
			g.setColor(i == optionIndex ? 0xFFD200 : 0xFFFFFF);
			String label = i == 0 && !roundOver && players[0].size() > 0 ? "继续对局" : duelMenu[i];
			g.drawString(label, screenWidth / 2, 112 + i * 22, Graphics.HCENTER | Graphics.TOP);
		}
		switch (getPendingAction()) {
		case 4:
			optionIndex = (optionIndex + duelMenu.length - 1) % duelMenu.length;
			break;
		case 8:
			optionIndex = (optionIndex + 1) % duelMenu.length;
			break;
		case 16:
		case 65536:
			if (optionIndex == 0) {
				gameState = players[0].size() > 0 && !roundOver ? 5 : 6;
			} else if (optionIndex == 1) {
				menuPage = 2;
				cursorIndex = 0;
				menuBusy = true;
			} else {
				leaveDuel();
			}
			break;
		case 131072:
			leaveDuel();
			break;
		}
		clearPendingAction();
	}

	private void leaveDuel() {
		int[] money = {players[0].points};
		profile.setMoney(money);
		extras[1] = players[1].points;
		extras[2] = players[2].points;
		for (int i = 0; i < 3; i++) {
			players[i].hand = new int[20];
		}
		sideFlag = false;
		roundOver = true;
		optionIndex = 0;
		if (storyDuel) {
			storyDuel = false;
			backToStory(false);
		} else {
			mapScreen.sceneId = 0;
			gameState = 11;
		}
	}

	/** The story goes on from the duel: a win goes on with the dialog, a loss back to the town. */
	private void backToStory(boolean won) {
		dialog.state = won ? 4 : 15;
		inDialog = true;
		gameState = 10;
	}

	/** Deals 17 cards each and opens the bidding. */
	private void startRound() {
		cardGame.cardPool = new int[5][14];
		for (int i = 0; i < 3; i++) {
			players[i].hand = new int[20];
			players[i].winner = false;
			players[i].locked = false;
			players[i].mark = 0;
			players[i].handled = false;
			players[i].selectedCount = 0;
			players[i].selected = new int[20];
			players[i].cursor = 0;
			cardGame.roundPoints[i] = 0;
			playCounts[i] = 0;
			lastPlays[i] = 0;
			stunTurns[i] = 0;
		}
		cardGame.dealInitial(players[0], players[1], players[2], null);
		for (int i = 1; i < 3; i++) {
			((CardPlayer) players[i]).passed = false;
		}
		bidsMade = 0;
		for (int i = 0; i < 3; i++) {
			BaseMenu.sortCards(players[i].hand);
		}
		cardGame.multiplier = 1;
		cardGame.multiplierApplied = false;
		cardGame.currentTrick = null;
		cardGame.bonus = false;
		cardGame.gameOver = false;
		roundOver = false;
		bidSeat = cardGame.randomSeat();
		tableMessage = "叫分: 按0不叫, 1/2/3叫分";
		gameState = 13;
	}

	/** State 13: each seat bids 0 to 3 in turn; the highest bid takes the three extra cards. */
	private void paintBid(Graphics g) {
		paintTable(g);
		int bid;
		if (bidSeat == 0) {
			bidHit[0] = 0;
			bid = ((KeyInputMenu) players[0]).keyToDirection(bidHit);
			clearPendingAction();
			if (bidHit[0] == 0) {
				return;
			}
		} else {
			CardPlayer ai = (CardPlayer) players[bidSeat];
			ai.reorganize();
			bid = ai.pickAction(null);
		}
		cardGame.roundPoints[bidSeat] = bid;
		tableMessage = players[bidSeat].displayName + (bid == 0 ? " 不叫" : " 叫" + bid + "分");
		bidSeat = (bidSeat + 2) % 3;
		if (++bidsMade < 3 && bid < 3) {
			return;
		}
		int landlord = cardGame.findWinner();
		if (landlord == cardGame.noWinner) {
			gameState = 6;
			return;
		}
		for (int i = 0; i < 3; i++) {
			if (i != landlord) {
				players[i].winner = false;
			}
		}
		players[landlord].locked = true;
		cardGame.dealExtra(players[landlord]);
		BaseMenu.sortCards(players[landlord].hand);
		cardGame.dealer = landlord;
		cardGame.leader = landlord;
		battle.powerA = cardGame.winnerRank;
		tableMessage = players[landlord].displayName + " 当地主";
		cardGame.selectCurrent();
		gameState = 5;
	}

	private int bidsMade;

	/** One step of the seat whose turn it is: the human picks by keys, the others at once. */
	private void playTurn(Graphics g) {
		BaseMenu seat = currentHand;
		int s = seat.seatIndex;
		GameState.turn = cardGame.leader;
		GameState.lastAction = cardGame.currentTrick;
		for (int i = 0; i < 3; i++) {
			players[i].turn = cardGame.leader;
			players[i].currentTrick = cardGame.currentTrick;
			players[i].stake = cardGame.baseStake * cardGame.multiplier;
			players[i].unit = cardGame.baseStake;
		}
		SkillInfo play;
		if (stunTurns[s] > 0 && cardGame.leader != s) {
			stunTurns[s]--;
			play = null;
			passed = true;
		} else if (s == 0) {
			passed = false;
			play = seat.choose(g, cardGame.currentTrick, keyMask);
			if (play == null && !passed) {
				return;
			}
		} else {
			if (!seat.handled) {
				BaseMenu.sortCards(seat.hand);
				((CardPlayer) seat).reorganize();
			}
			play = seat.choose(g, cardGame.currentTrick, keyMask);
			if (gameState != 5 && gameState != 2) {
				return;
			}
			if (play != null && cardGame.leader != s && !cardGame.shouldTake(play)) {
				play = null;
			}
		}
		applyPlay(seat, play);
	}

	private void applyPlay(BaseMenu seat, SkillInfo play) {
		int s = seat.seatIndex;
		if (play == null) {
			lastPlays[s] = 0;
			tableMessage = seat.displayName + " 不出";
		} else {
			tableCards = new int[play.count];
			for (int i = 0; i < play.count; i++) {
				tableCards[i] = seat.hand[play.indices[i]];
			}
			seat.playGroup(play);
			cardGame.currentTrick = play;
			cardGame.leader = s;
			lastPlays[s] = play.count;
			playCounts[s]++;
			if (play.power > 1) {
				cardGame.multiplier *= 2;
			}
			tableMessage = seat.displayName + " " + play.type;
		}
		gameState = 15;
	}

	/** State 15: the round ends when a hand is empty, or the next seat takes its turn. */
	private void nextTurn() {
		if (cardGame.evaluate()) {
			endRound();
			return;
		}
		cardGame.selectCurrent();
		if (currentHand.seatIndex == cardGame.leader || cardGame.currentTrick == null) {
			// all others passed, or the leader played nothing: this seat leads anew
			cardGame.currentTrick = null;
			cardGame.leader = currentHand.seatIndex;
		}
		gameState = 5;
	}

	/** the cards of the trick on the table */
	int[] tableCards = new int[0];

	/** Settles the stakes, hands the winnings to the profile and shows the result. */
	private void endRound() {
		roundOver = true;
		for (int i = 0; i < 3; i++) {
			if (players[i].locked) {
				players[i].mark = playCounts[i] == 1 ? 1 : 0;
			}
		}
		for (int i = 0; i < 3; i++) {
			int before = players[i].points;
			cardGame.settleBet(players[i]);
			roundScores[i] = players[i].points - before;
			if (roundScores[i] > 0) {
				players[i].wins++;
			}
		}
		players[0].hasBonus = cardGame.bonus;
		battle.powerB = cardGame.multiplier;
		profile.setMoney(new int[] {players[0].points});
		profile.gainExp();
		gameState = profile.levelUpPending ? 8 : 9;
	}

	/** State 9: the scores of the round; fire goes back to the table menu or the story. */
	private void paintResult(Graphics g) {
		drawBackground(g);
		dialog.drawBox(g, 20, 80, 200, 130);
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0xFFFFFF);
		g.drawString(roundScores[0] > 0 ? "你赢了!" : "你输了!", screenWidth / 2, 90, Graphics.HCENTER | Graphics.TOP);
		for (int i = 0; i < 3; i++) {
			g.drawString(players[i].displayName + " " + (roundScores[i] > 0 ? "+" : "") + roundScores[i] + " (" + players[i].points + ")",
					30, 115 + i * 20, Graphics.TOP | Graphics.LEFT);
		}
		g.drawString("倍数 x" + cardGame.multiplier, 30, 178, Graphics.TOP | Graphics.LEFT);
		if (getPendingAction() == 16) {
			if (storyDuel) {
				storyDuel = false;
				int[] money = {players[0].points};
				profile.setMoney(money);
				sideFlag = false;
				backToStory(roundScores[0] > 0);
			} else {
				optionIndex = 0;
				gameState = 4;
			}
		}
		clearPendingAction();
	}

	private void paintChatter(Graphics g) {
		dialog.drawBox(g, 0, 124, screenWidth, 60);
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0xFFFFFF);
		g.drawString(tableMessage, 10, 135, Graphics.TOP | Graphics.LEFT);
		if (stateFrame > 15 || getPendingAction() != 0) {
			clearPendingAction();
			gameState = 5;
		}
	}

	/** Draws a card as a small white face with its rank and suit. */
	private void drawCard(Graphics g, int card, int x, int y, boolean up) {
		if (up) {
			y -= 8;
		}
		g.setColor(0xFFFFFF);
		g.fillRect(x, y, 20, 30);
		g.setColor(0);
		g.drawRect(x, y, 20, 30);
		int suit = BaseMenu.suitOf(card);
		int rank = BaseMenu.rankOf(card);
		g.setColor(suit == 1 || suit == 3 || suit == 0 && rank == 2 ? 0xC00000 : 0);
		String label = suit == 0 ? "王" : RANKS[rank];
		g.drawString(label, x + 2, y + 2, Graphics.TOP | Graphics.LEFT);
		if (suit > 0) {
			g.drawString(SUITS[suit], x + 2, y + 15, Graphics.TOP | Graphics.LEFT);
		}
	}

	private static final String[] RANKS = {"", "A", "2", "3", "4", "5", "6", "7", "8", "9", "10", "J", "Q", "K"};
	private static final String[] SUITS = {"", "♥", "♠", "♦", "♣"};

	/** The table: the two opponents, the trick in the middle and the player's hand. */
	private void paintTable(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0x106030);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setColor(0xFFFFFF);
		for (int i = 1; i < 3; i++) {
			int x = i == 1 ? screenWidth - 5 : 5;
			int anchor = (i == 1 ? Graphics.RIGHT : Graphics.LEFT) | Graphics.TOP;
			g.drawString(players[i].displayName + (players[i].locked ? "(地主)" : ""), x, 10, anchor);
			g.drawString("牌:" + players[i].size() + " 分:" + players[i].points, x, 28, anchor);
		}
		g.drawString("倍数 x" + cardGame.multiplier, screenWidth / 2, 60, Graphics.HCENTER | Graphics.TOP);
		g.drawString(tableMessage, screenWidth / 2, 170, Graphics.HCENTER | Graphics.TOP);
		if (cardGame.currentTrick != null) {
			for (int i = 0; i < tableCards.length; i++) {
				drawCard(g, tableCards[i], screenWidth / 2 - tableCards.length * 8 + i * 16, 110, false);
			}
		}
		BaseMenu me = players[0];
		g.setColor(0xFFFFFF);
		g.drawString(me.displayName + (me.locked ? "(地主)" : "") + " 分:" + me.points, 5, 205, Graphics.TOP | Graphics.LEFT);
		int x = 4;
		for (int i = 0; i < 20; i++) {
			if (me.hand[i] == 0) {
				continue;
			}
			boolean picked = false;
			for (int j = 0; j < me.selectedCount; j++) {
				picked |= me.selected[j] == me.hand[i];
			}
			drawCard(g, me.hand[i], x, 250, picked);
			if (i == me.cursor && currentHand == me) {
				g.setColor(0xFFD200);
				g.fillRect(x + 5, 284, 10, 4);
			}
			x += 11;
		}
		TextDrawer.drawSoftKeys(g, screenWidth, screenHeight, null, "菜单");
	}
}
