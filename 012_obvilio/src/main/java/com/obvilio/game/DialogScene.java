/*
 * Plays a scripted dialog, lets the player pick gifts, and runs timed random affection events
 * among three characters. loadDialog reads one script from a resource into parallel per-entry
 * arrays. advance then applies the current entry's rewards to the profile and the EventScheduler
 * model and jumps to the entry's successor, and applyCommand switches the numeric state that
 * render dispatches on each frame. Handlers read host.getPendingAction and clear it afterwards.
 * The affection values shared by every path live in model.stats, with slot 0 for the player and
 * slots 1 to 3 for the characters.
 */
package com.obvilio.game;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

import com.obvilio.engine.Animation;
import com.obvilio.engine.Sprite;
import com.obvilio.util.ResourceLoader;
import com.obvilio.util.TextDrawer;

// runs scripted dialog, gift use and the affection events between characters
public final class DialogScene
{

	public final static String[] characterNames =
	{
		"小豆子", 
		"佟湘玉", 
		"白展堂", 
		"莫小贝", 
		"郭芙蓉", 
		"吕秀才", 
		"邢捕头", 
		"燕小六", 
		"祝无双", 
		"姬无命", 
		"李大嘴", 
		"薛神医", 
		"杨蕙兰", 
		"钱老板", 
		"赛貂婵", 
		"小    米", 
		"李大娘", 
		"路人甲", 
		"路人乙" 
	};
	/**
	 * Eleven flags per entry, of which slots 0 to 7 are used. Each marks whether the matching
	 * optional field below was present in the script: command, choice count, state value, gold,
	 * item change, exp, title and affection.
	 */
	boolean[][] flags;
	/**
	 * One text per entry. In the choice state, the entries from currentIndex onward are the
	 * options, one per row.
	 */
	String[] lines;
	/**
	 * State that applyCommand switches to when flag 0 is set, applied as the entry is left.
	 */
	int[] commands;
	/**
	 * Number of option entries following a command entry; copied into choiceCount before the
	 * command runs.
	 */
	int[] choiceCounts;
	/**
	 * Scene value applied on leaving the entry: below 16 it selects renderer.selectedIndex and
	 * resets sceneId to 0, and 16 or more becomes sceneId directly.
	 */
	int[] stateValues;
	/**
	 * Signed money delta added to profile money; a negative one also gates option selection in
	 * handleChoiceInput.
	 */
	int[] goldRewards;
	/**
	 * Pairs of inventory slot and count delta.
	 */
	int[][] statChanges;
	int[] expRewards;
	int[] titleRewards;
	/**
	 * Two (stat index, delta) pairs applied to model.stats; an index of -1 skips its pair.
	 */
	int[][] affectionChanges;
	/**
	 * Index into characterNames for the speaker label, or -1 to keep the previous one.
	 */
	int[] textIndexes;
	/**
	 * Frame of animation 88 drawn as the portrait, or -1 for none.
	 */
	int[] iconIndexes;
	/**
	 * Entry that advance moves to after applying this one; -1 stays put.
	 */
	int[] nextIndexes;
	int entryCount;
	int currentIndex;
	int choiceCount;
	public int textIndex;
	public int iconIndex;
	/**
	 * Absolute entry index of the highlighted option, kept between currentIndex and currentIndex +
	 * choiceCount - 1.
	 */
	int cursor;
	/**
	 * Wrapped line count of each drawn option row, filled by drawChoices and read by drawCursor;
	 * drawItemName reuses slot 0.
	 */
	int[] lineCounts;
	/**
	 * Stripe height for fillBackground; drawFlash counts it down below 0 and drawFade up past 16
	 * before advancing.
	 */
	int frameTimer;
	/**
	 * Selects what render does each frame; values are the command numbers from the script.
	 */
	public int state;
	public int prevState;
	public GameScreen host;
	public EventScheduler model;
	public MapScreen renderer;
	Random random;
	/**
	 * Toggled on every text page advance, so successive portraits alternate between x offset 0 and
	 * 185.
	 */
	boolean facingFlip;
	/**
	 * The choice list shows at most this many rows. firstVisible and lastVisible are option
	 * offsets from currentIndex bounding the shown window.
	 */
	int visibleRows;
	int firstVisible;
	int lastVisible;
	/**
	 * Passed to TextDrawer.drawWrapped as its start argument; each confirm before the text is
	 * finished adds 4, the same count drawText passes as its row limit.
	 */
	int scrollOffset;
	/**
	 * Result of the last drawWrapped call in drawText; while false a confirm scrolls instead of
	 * advancing.
	 */
	boolean scrollDone;
	/**
	 * X of the leftmost gift icon. It starts at 31 and steps 38 per owned gift, and a page shift
	 * of 152 is four icons.
	 */
	int slideX;
	int slideY;
	/**
	 * Gift page shown, starting at 0.
	 */
	int pageNumber;
	/**
	 * Inventory slot from 45 to 51 of the highlighted gift, or -1 when none is owned.
	 */
	int selectedGift;
	/**
	 * Set once selectFirstGift has run for this visit to the gift screen; cleared when leaving to
	 * state 4 so the next visit starts from the first owned gift.
	 */
	boolean giftInit;
	/**
	 * Set by applyGift; drawItemName reads categoryIndex * 7 + itemIndex from
	 * GameScreen.charNames.
	 */
	int categoryIndex;
	int itemIndex;
	/**
	 * Screen row of the last confirmed option, later passed to chooseEvent as its choice.
	 */
	public int savedCursor;
	public boolean resultShown;
	/**
	 * Character pair for each choice 0 to 2 of chooseEvent, in the order of stats 1 and 2, 1 and
	 * 3, then 2 and 3.
	 */
	public String[][] pairNames =
	{
		{ "老白", "吕秀才" }, 
		{ "老白", "李大嘴" }, 
		{ "吕秀才", "李大嘴" } 
	};
	int chosenChar;
	/**
	 * Frames spent in state 20 so far, counted by tickWait.
	 */
	int waitTicks;
	/**
	 * Item names read from config.bin on demand by loadItems and dropped again on confirm.
	 */
	String[] itemNames;
	int baseDelay;
	/**
	 * Calls left before tickEvent fires; refilled by resetTimer.
	 */
	int countdown;
	/**
	 * eventTriggered marks that the countdown has fired; ready true makes the next tickEvent call
	 * start a countdown.
	 */
	boolean eventTriggered;
	boolean ready;
	/**
	 * Chances per character index 1 to 3 used by tryGift, compared against a randomInt(101) roll;
	 * index 0 is never read because pickCharacter only returns 1 to 3.
	 */
	int[] weightsGood;
	int[] weightsMid;
	int[] weightsBad;
	int textX;
	int textY;
	/**
	 * Set by challenge when the opponent drawn is the player; it records which character's dialog
	 * was loaded.
	 */
	public boolean pendingMeet;
	public int pendingChar;
	/**
	 * When non-zero, drawText prefixes characterNames2 at this index to the line; handleInput
	 * resets it to 0 on each confirm.
	 */
	int titleIndex;
	/**
	 * Index 0 is empty and 1 to 3 match the character indices used by pickCharacter and
	 * model.stats.
	 */
	public static String[] characterNames2 =
	{
		"", "白展堂", "吕秀才", "李大嘴" 
	};

	/**
	 * host.mapScreen must already exist, because renderer is taken from it here and drawing goes
	 * through it.
	 */
	public DialogScene(final GameScreen host)
	{

		this.lineCounts = new int[100];
		this.scrollDone = false;
		this.scrollOffset = 0;
		this.facingFlip = true;
		this.visibleRows = 6;
		this.firstVisible = 0;
		this.lastVisible = this.visibleRows - 1;
		this.slideX = 31;
		this.slideY = GameScreen.screenHeight / 2 - 5;
		this.pageNumber = 0;
		this.selectedGift = -1;
		this.giftInit = false;
		this.categoryIndex = 0;
		this.itemIndex = -1;
		this.savedCursor = 0;
		this.resultShown = false;
		this.chosenChar = 0;
		this.waitTicks = 0;
		this.baseDelay = 3;
		this.countdown = 0;
		this.eventTriggered = false;
		this.ready = true;
		this.weightsGood = new int[]
		{
			0, 90, 50, 70 
		};
		this.weightsMid = new int[]
		{
			0, 60, 50, 40 
		};
		this.weightsBad = new int[]
		{
			0, 40, 50, 60 
		};
		this.textX = 35;
		this.textY = GameScreen.screenHeight / 3;
		this.pendingMeet = false;
		this.pendingChar = 0;
		this.titleIndex = 0;
		this.host = host;
		// Starts in the text state, but nothing is drawn meaningfully until loadDialog fills the
		// arrays.
		this.state = 4;
		// The scheduler receives this scene, so both objects refer to each other.
		this.model = new EventScheduler(this);
		this.renderer = this.host.mapScreen;
		this.random = new Random();

	}

	public final void loadEvents()
	{

		this.model.loadEvents(0);
	}

	/**
	 * Clears the previous script first; an id of -1 leaves the scene empty and returns without
	 * touching state.
	 */
	public final void loadDialog(int dialogId)
	{

		// -1 makes the closing advance call only select entry 0, so the first entry's effects run
		// when it is left, not when it is shown.
		this.currentIndex = -1;
		this.clearData();
		if (dialogId == -1)
			return;
		this.state = 4;
		try
		{
			// Record layout: a length-prefixed text, then for each of eight optional fields a
			// presence byte and, if positive, its payload (bytes for command, choice count and
			// state value, ints for the rest), then three index bytes.
			final InputStream stream = ResourceLoader.openStream("/res/dialog.bin", dialogId);
			// One byte, so a script holds at most as many entries as a byte can count.
			this.entryCount = ResourceLoader.readByte(stream);
			this.flags = new boolean[this.entryCount][11];
			this.lines = new String[this.entryCount];
			this.commands = new int[this.entryCount];
			this.choiceCounts = new int[this.entryCount];
			this.stateValues = new int[this.entryCount];
			this.goldRewards = new int[this.entryCount];
			this.statChanges = new int[this.entryCount][2];
			this.expRewards = new int[this.entryCount];
			this.titleRewards = new int[this.entryCount];
			this.affectionChanges = new int[this.entryCount][4];
			this.textIndexes = new int[this.entryCount];
			this.iconIndexes = new int[this.entryCount];
			this.nextIndexes = new int[this.entryCount];
			for (int i = 0; i < this.entryCount; i++)
			{
				// Byte count or character count for readString is decided by ResourceLoader; it is
				// passed through unchanged.
				final short nameLength = ResourceLoader.readShort(stream);
				this.lines[i] = ResourceLoader.readString(stream, nameLength);
				this.flags[i][0] = ResourceLoader.readByte(stream) > 0;
				if (this.flags[i][0])
					this.commands[i] = ResourceLoader.readByte(stream);
				this.flags[i][1] = ResourceLoader.readByte(stream) > 0;
				if (this.flags[i][1])
					this.choiceCounts[i] = ResourceLoader.readByte(stream);
				this.flags[i][2] = ResourceLoader.readByte(stream) > 0;
				if (this.flags[i][2])
					this.stateValues[i] = ResourceLoader.readByte(stream);
				this.flags[i][3] = ResourceLoader.readByte(stream) > 0;
				if (this.flags[i][3])
					this.goldRewards[i] = ResourceLoader.readInt(stream);
				this.flags[i][4] = ResourceLoader.readByte(stream) > 0;
				if (this.flags[i][4])
				{
					this.statChanges[i][0] = ResourceLoader.readInt(stream);
					this.statChanges[i][1] = ResourceLoader.readInt(stream);
				}
				this.flags[i][5] = ResourceLoader.readByte(stream) > 0;
				if (this.flags[i][5])
					this.expRewards[i] = ResourceLoader.readInt(stream);
				this.flags[i][6] = ResourceLoader.readByte(stream) > 0;
				if (this.flags[i][6])
					this.titleRewards[i] = ResourceLoader.readInt(stream);
				this.flags[i][7] = ResourceLoader.readByte(stream) > 0;
				if (this.flags[i][7])
				{
					this.affectionChanges[i][0] = ResourceLoader.readInt(stream);
					this.affectionChanges[i][1] = ResourceLoader.readInt(stream);
					this.affectionChanges[i][2] = ResourceLoader.readInt(stream);
					this.affectionChanges[i][3] = ResourceLoader.readInt(stream);
				}
				// These three are read for every entry with no presence flag; -1 in the data means
				// none, as tested in advance and the draw methods.
				this.textIndexes[i] = ResourceLoader.readByte(stream);
				this.iconIndexes[i] = ResourceLoader.readByte(stream);
				this.nextIndexes[i] = ResourceLoader.readByte(stream);
			}
			// Any exception leaves the arrays partly filled and is ignored; the stream is then not
			// closed.
			stream.close();
		}
		catch (final Exception ex)
		{
		}
		this.advance();
	}

	/**
	 * Drops the arrays of the current script, and also zeros the model's item counts over the
	 * length of the profile inventory, so a later item change starts from profile values.
	 */
	public final void clearData()
	{

		this.flags = null;
		this.lines = null;
		this.commands = null;
		this.choiceCounts = null;
		this.stateValues = null;
		this.goldRewards = null;
		this.statChanges = null;
		this.expRewards = null;
		this.titleRewards = null;
		this.affectionChanges = null;
		this.textIndexes = null;
		this.iconIndexes = null;
		this.nextIndexes = null;
		// A request to the VM only; collection is not guaranteed.
		System.gc();
		for (int i = 0; i < this.getInventory().length; i++)
			this.model.ownedItems[i] = 0;
	}

	/**
	 * Leaving an entry applies its effects in a fixed order: money, item, exp, title, affection,
	 * scene, command. It then follows nextIndexes and refreshes the public textIndex and iconIndex
	 * for the entry now current.
	 */
	public final void advance()
	{

		// Entry effects are only applied once a script is running; the first call after loading
		// just moves to entry 0.
		if (this.currentIndex >= 0)
		{
			// The gold passes through model.currentLevel because addMoney reads it from there.
			// Example: money 100 with a reward of -30 leaves 70.
			if (this.flags[this.currentIndex][3])
			{
				this.model.currentLevel = this.goldRewards[this.currentIndex];
				this.addMoney();
			}
			if (this.flags[this.currentIndex][4])
			{
				// statChanges holds an item index and a delta. The delta is added to the player's
				// current count in the model, then copied into the player's inventory slot.
				this.model.ownedItems[this.statChanges[this.currentIndex][0]] = this.getInventory()[this.statChanges[this.currentIndex][0]] + this.statChanges[this.currentIndex][1];
				this.saveItem(this.statChanges[this.currentIndex][0]);
			}
			// Exp is added to profile.exp through model.eventCount.
			if (this.flags[this.currentIndex][5])
			{
				this.model.eventCount = this.expRewards[this.currentIndex];
				this.addScore();
			}
			// Unlike money and exp, the title value replaces profile.titleIndex.
			if (this.flags[this.currentIndex][6])
			{
				this.model.currentMood = this.titleRewards[this.currentIndex];
				this.setHealth();
			}
			// Affection deltas are not clamped here, unlike applyGift and chooseEvent.
			if (this.flags[this.currentIndex][7])
			{
				if (this.affectionChanges[this.currentIndex][0] != -1)
					this.model.stats[this.affectionChanges[this.currentIndex][0]] += this.affectionChanges[this.currentIndex][1];
				if (this.affectionChanges[this.currentIndex][2] != -1)
					this.model.stats[this.affectionChanges[this.currentIndex][2]] += this.affectionChanges[this.currentIndex][3];
			}
			// Example: value 5 selects map entry 5 in scene 0; value 20 sets sceneId 20.
			if (this.flags[this.currentIndex][2])
			{
				this.model.currentTertiary = this.stateValues[this.currentIndex];
				if (this.model.currentTertiary < 16)
				{
					this.renderer.selectedIndex = this.model.currentTertiary;
					this.renderer.sceneId = 0;
				}
				else
					this.renderer.sceneId = this.model.currentTertiary;
			}
			// choiceCount must be set before applyCommand so the choice state knows how many rows
			// follow.
			if (this.flags[this.currentIndex][0])
			{
				if (this.flags[this.currentIndex][1])
					this.choiceCount = this.choiceCounts[this.currentIndex];
				this.applyCommand(this.commands[this.currentIndex]);
			}
			// The jump happens after the command, so in a choice command the options begin at the
			// new currentIndex.
			if (this.nextIndexes[this.currentIndex] != -1)
				this.currentIndex = this.nextIndexes[this.currentIndex];
			// -1 keeps the previous speaker and portrait in the public fields.
			if (this.textIndexes[this.currentIndex] != -1)
				this.textIndex = this.textIndexes[this.currentIndex];
			if (this.iconIndexes[this.currentIndex] != -1)
			{
				this.iconIndex = this.iconIndexes[this.currentIndex];
				return;
			}
		}
		else
			this.currentIndex = 0;
	}

	/**
	 * prevState always records the old state, even for 17 or values outside 0 to 25, which leave
	 * state unchanged.
	 */
	public final void applyCommand(final int command)
	{

		this.prevState = this.state;
		switch (command)
		{
		case 0:
			this.state = command;
			break;
		// Commands 1 and 16 also mark the scheduler's selected event as visited before switching.
		case 1:
			this.model.visitedEvents[this.model.selectedEvent] = 1;
			this.state = command;
			break;
		case 2:
			this.state = command;
			break;
		case 3:
			this.state = command;
			break;
		case 4:
			this.state = command;
			break;
		case 5:
			this.state = command;
			break;
		case 6:
			this.state = command;
			break;
		case 7:
			this.state = command;
			break;
		case 8:
			this.state = command;
			break;
		case 9:
			this.state = command;
			break;
		case 10:
			this.state = command;
			break;
		case 11:
			this.state = command;
			break;
		case 12:
			this.state = command;
			break;
		case 13:
			this.state = command;
			break;
		case 14:
			this.state = command;
			break;
		case 15:
			this.state = command;
			break;
		case 16:
			this.model.visitedEvents[this.model.selectedEvent] = 1;
			this.state = command;
			break;
		case 18:
			this.state = command;
			break;
		case 19:
			this.state = command;
			break;
		case 20:
			this.state = command;
			break;
		case 21:
			this.state = command;
			break;
		case 22:
			this.state = command;
			break;
		case 23:
			this.state = command;
			break;
		case 24:
			this.state = command;
			break;
		case 25:
			this.state = command;
			break;
		}
	}

	/**
	 * Runs once per frame and both draws and handles input for the current state. States 7 to 14
	 * draw nothing, and 0, 1, 2, 15, 16, 22 and 24 hand control back to the host by setting its
	 * game state.
	 */
	public final void render(final Graphics graphics)
	{

		switch (this.state)
		{
		// States 0 and 1 pass through 15 next frame, restarting the host's state frame counter
		// first.
		case 0:
			this.state = 15;
			this.host.stateFrame = 0;
			return;
		case 1:
			this.state = 15;
			this.host.stateFrame = 0;
			return;
		case 2:
			this.host.gameState = 36;
			return;
		// Input is taken before drawing here, so a confirm that moves on is drawn with the new
		// entry this same frame.
		case 3:
			this.handleChoiceInput();
			this.drawPanel(graphics, 0, 175, 240, 145);
			return;
		// Drawing comes first so drawText refreshes scrollDone before handleInput reads it.
		case 4:
			this.drawPanel(graphics, 0, 175, 240, 145);
			this.handleInput();
			return;
		case 5:
			this.drawFlash(graphics);
			return;
		case 6:
			this.drawFade(graphics);
			return;
		case 7:
			return;
		case 8:
			return;
		case 9:
			return;
		case 10:
			return;
		case 11:
			return;
		case 12:
			return;
		case 13:
			return;
		case 14:
			return;
		// Returns the host to game state 11 and the map to scene 0.
		case 15:
			this.host.gameState = 11;
			this.host.mapScreen.sceneId = 0;
			return;
		case 16:
		case 22:
			this.host.gameState = 33;
			return;
		case 18:
			this.handleGiftInput();
			this.host.drawBackground(graphics);
			this.drawGiftList(graphics);
			this.drawUseItem(graphics);
			return;
		case 19:
			this.handleOkInput();
			this.drawItemPanel(graphics);
			return;
		case 20:
			this.tickWait();
			this.drawNoMoney(graphics);
			return;
		case 21:
			this.drawStats(graphics);
			this.handleStatsInput();
			return;
		// loadItems runs first so itemNames is loaded before drawReward needs it.
		case 23:
			this.loadItems();
			this.drawReward(graphics);
			return;
		case 24:
			this.host.gameState = 37;
			return;
		// chooseEvent changes state to 15 itself, so it runs for one frame only.
		case 25:
			this.chooseEvent(graphics, this.savedCursor);
			return;
		}
	}

	/**
	 * The same panel serves the text and choice states; drawText and drawChoices check state, so
	 * only one of them draws. Offsets are fixed relative to the panel origin.
	 */
	public final void drawPanel(final Graphics graphics, final int x, final int y, final int width, final int height)
	{

		this.renderer.drawScene(graphics);
		this.drawPanelFrame(graphics, x, y, width, height);
		this.drawPanelBody(graphics, x + 66, y - 24, width - 122, height - 58);
		this.drawSpeaker(graphics, x + 120, y - 14);
		this.drawText(graphics, x + 10, y + 6);
		this.drawChoices(graphics, x + 30, y + 6);
		this.drawCursor(graphics, x + 10, y + 6);
		this.drawIcon(graphics, x + 28, y + 0);
	}

	/**
	 * Actions 65536 and 16 both act as confirm; any other pending action is discarded.
	 */
	public final void handleInput()
	{

		int key;
		switch (key = this.host.getPendingAction())
		{
		case 65536:
		case 16:
			// Once the wrapped text has been fully shown, a confirm applies the entry and moves
			// on; cursor then starts on the first option in case a choice command was reached.
			if (this.scrollDone)
			{
				this.scrollDone = false;
				this.scrollOffset = 0;
				this.advance();
				this.cursor = this.currentIndex;
				this.subCursor = 0;
				if (this.facingFlip)
					this.facingFlip = false;
				else
					this.facingFlip = true;
			}
			else
				this.scrollOffset += 4;
			this.titleIndex = 0;
			break;
		}
		this.host.clearPendingAction();
	}

	int subCursor;

	/**
	 * Action 4 moves the highlight toward the first option and 8 toward the last; a confirm
	 * selects. subCursor is the highlighted screen row, while cursor is the absolute entry.
	 */
	public final void handleChoiceInput()
	{

		// With up to six options the window is all of them. Example: 3 options gives rows 0 to 2.
		if (this.choiceCount < this.visibleRows + 1)
			this.lastVisible = this.choiceCount - 1;
		int key;
		switch (key = this.host.getPendingAction())
		{
		case 4:
			if (this.cursor > this.currentIndex)
			{
				--this.cursor;
				// At the top row the window scrolls up one option instead of the row changing.
				if (this.subCursor > 0)
					--this.subCursor;
				else
				{
					--this.lastVisible;
					this.firstVisible = this.lastVisible - this.visibleRows + 1;
				}
			}
			break;
		case 8:
			if (this.cursor < this.currentIndex + this.choiceCount - 1)
			{
				++this.cursor;
				// Example with 8 options and the highlight on row 5: moving down keeps row 5,
				// lastVisible goes to 6 and firstVisible to 1.
				if (this.choiceCount > this.visibleRows)
				{
					if (this.subCursor < this.visibleRows - 1)
						++this.subCursor;
					else
					{
						++this.lastVisible;
						this.firstVisible = this.lastVisible - this.visibleRows + 1;
					}
				}
				else
					++this.subCursor;
			}
			break;
		case 65536:
		case 16:
			// A selection that would push money below zero goes to state 20 instead. Example:
			// money 20 and option gold -50 gives -30, so it is refused.
			if (this.getMoney() + this.goldRewards[this.cursor] < 0 && this.goldRewards[this.cursor] != 0)
				this.state = 20;
			else
			{
				// Advancing from the chosen option applies its effects and follows its
				// nextIndexes, not the command entry's.
				this.currentIndex = this.cursor;
				this.advance();
				this.cursor = this.currentIndex;
				// Stores the screen row, which equals the option offset only while the window has
				// not scrolled.
				this.savedCursor = this.subCursor;
				this.subCursor = 0;
			}
			// The window resets for the next choice list whichever way the confirm went.
			this.firstVisible = 0;
			this.lastVisible = this.visibleRows - 1;
			break;
		}
		this.host.clearPendingAction();
	}

	public final void drawChoices(final Graphics graphics, final int x, int y)
	{

		if (this.state == 3)
		{
			graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
			graphics.setColor(255, 255, 255);
			for (int i = this.firstVisible; i <= this.lastVisible; ++i)
			{
				// Rows are wrapped at 200 px, and each row moves y down by 18 px per wrapped line.
				this.lineCounts[i] = this.countLines(graphics, this.lines[this.currentIndex + i], 200);
				TextDrawer.drawWrapped(graphics, this.lines[this.currentIndex + i], 0, this.lineCounts[i], x, y, 200, 18);
				y += 18 * this.lineCounts[i];
			}
		}
	}

	/**
	 * Returns at least 1, even for an empty string. Lines are cut as TextDrawer.drawWrapped cuts
	 * them, each the longest prefix narrower than the limit. Example: at 12 px per character and
	 * width 200, lines hold 16 characters, so 40 characters give 3 lines.
	 */
	public final int countLines(final Graphics graphics, final String s, final int width)
	{

		int lineCount = 1;
		final int length = s.length();
		int substringWidth = 0;
		int end;
		for (int start = 0; start < length; start = end)
		{
			for (end = start + 1; end <= length; ++end)
			{
				if ((substringWidth = graphics.getFont().substringWidth(s, start, end - start)) >= width)
				{
					++lineCount;
					// Stepping back leaves the character that reached the limit to start the next
					// line. When the rest fits, the inner loop exits with end past the length,
					// which ends the outer loop.
					--end;
					break;
				}
			}
		}
		return lineCount;
	}

	public final void drawCursor(final Graphics graphics, final int x, int y)
	{

		if (this.state == 3)
		{
			final Sprite cursorSprite = Sprite.getSprite(0);
			// The offset multiplies the row by 18 and by one row's line count: its own for row 0,
			// where the product is 0 anyway, and the row above otherwise. Example: row 2 among
			// one-line options gives y + 36.
			if (this.subCursor == 0)
				cursorSprite.paint(graphics, x, y + this.subCursor * 18 * this.lineCounts[this.subCursor], 14);
			else
				cursorSprite.paint(graphics, x, y + this.subCursor * 18 * this.lineCounts[this.subCursor - 1], 14);
		}
	}

	public final void drawText(final Graphics graphics, final int x, final int y)
	{

		if (this.state == 4)
		{
			graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
			graphics.setColor(255, 255, 255);
			// Text wraps at 224 px with 18 px rows, four rows at a time starting at scrollOffset.
			if (this.titleIndex == 0)
				this.scrollDone = TextDrawer.drawWrapped(graphics, this.lines[this.currentIndex], this.scrollOffset, 4, x, y, 224, 18);
			else
				this.scrollDone = TextDrawer.drawWrapped(graphics, String.valueOf(DialogScene.characterNames2[this.titleIndex]) + this.lines[this.currentIndex], this.scrollOffset, 4, x, y, 224, 18);
		}
	}

	public final void drawSpeaker(final Graphics graphics, final int x, final int y)
	{

		if (this.textIndexes[this.currentIndex] != -1)
		{
			graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
			graphics.setColor(246, 255, 0);
			// Anchor 17 is TOP | HCENTER, so the name is centred on x.
			graphics.drawString(DialogScene.characterNames[this.textIndexes[this.currentIndex]], x, y, 17);
		}
	}

	public final void drawIcon(final Graphics graphics, final int x, final int y)
	{

		// Example: drawPanel passes x 28, so the portrait sits at 28 when facingFlip is true and
		// at 213 otherwise.
		int flipOffset = 185;
		if (this.facingFlip)
			flipOffset = 0;
		if (this.iconIndexes[this.currentIndex] != -1)
		{
			Animation iconAnim;
			(iconAnim = Animation.getAnimation(88)).paint(graphics, x + flipOffset, y, this.iconIndexes[this.currentIndex], 0, 0);
		}
	}

	/**
	 * Width and height are ignored; frame 78 of sprite 0 is drawn at the position alone.
	 */
	public final void drawPanelBody(final Graphics graphics, final int x, final int y, final int width, final int height)
	{

		Sprite panelSprite;
		(panelSprite = Sprite.getSprite(0)).paint(graphics, x, y, 78);
	}

	public final void drawPanelFrame(final Graphics graphics, final int x, final int y, final int width, final int height)
	{

		this.drawBox(graphics, x, y, width, height);
	}

	/**
	 * Stripes shrink by one pixel per frame, and advance runs once the height has gone below zero.
	 */
	public final void drawFlash(final Graphics graphics)
	{

		this.renderer.drawScene(graphics);
		// Commands 16 and 22 also redraw the host background under the stripes.
		if (this.commands[this.currentIndex] == 16 || this.commands[this.currentIndex] == 22)
			this.host.drawBackground(graphics);
		this.fillBackground(graphics, this.frameTimer);
		--this.frameTimer;
		if (this.frameTimer < 0)
			this.advance();
	}

	/**
	 * Stripes grow one pixel per frame and advance runs once frameTimer exceeds 16. Past 14 they
	 * already cover the gaps between 14 px rows.
	 */
	public final void drawFade(final Graphics graphics)
	{

		this.renderer.drawScene(graphics);
		this.fillBackground(graphics, this.frameTimer);
		++this.frameTimer;
		if (this.frameTimer > 16)
			this.advance();
	}

	/**
	 * Shows owned gifts from slots 45 to 51 in a strip, 38 px apart, with a marker under the
	 * selected one. When the selection runs off either edge, pageNumber changes by one.
	 */
	public final void drawGiftList(final Graphics graphics)
	{

		final Animation slideAnim = Animation.getAnimation(73);
		// Example: page 1 starts at -121, so the first four owned gifts fall at -121, -83, -45 and
		// -7 and stay hidden, and the fifth lands at 31.
		if (this.pageNumber > 0)
			this.slideX = 31 - 152 * this.pageNumber;
		this.drawPageArrows(graphics, 45, 52);
		for (int i = 45; i < 52; ++i)
		{
			if (this.host.profile.skillCounts[i] > 0)
			{
				final Animation itemAnim = Animation.getAnimation(92);
				final int frame = i - 45;
				if (i == this.selectedGift)
				{
					// Flipping the page resets slideX to 31 for this frame; the next frame
					// recomputes it from the new page.
					if (this.slideX > GameScreen.screenWidth)
					{
						this.slideX = 31;
						++this.pageNumber;
					}
					else if (this.slideX < 0)
					{
						this.slideX = 31;
						--this.pageNumber;
					}
					// Icons are drawn only at least 10 px inside both screen edges.
					if (this.slideX > 10 && this.slideX < GameScreen.screenWidth - 10)
					{
						itemAnim.paint(graphics, this.slideX, this.slideY, frame, 0, 0);
						slideAnim.paint(graphics, this.slideX, this.slideY + 14, 2, 0, 0);
					}
				}
				else if (this.slideX > 10 && this.slideX < GameScreen.screenWidth - 10)
					itemAnim.paint(graphics, this.slideX, this.slideY, frame, 0, 0);
				// Only owned slots take up a position, so empty slots leave no gap.
				this.slideX += 38;
			}
			// Drawing stops once the strip is one spacing past the right edge.
			if (this.slideX > GameScreen.screenWidth + 38)
			{
				this.slideX = 31;
				break;
			}
		}
		if (this.pageNumber == 0)
			this.slideX = 31;
	}

	/**
	 * The gift's description comes from host.menuNames at the same slot index, wrapped to 156 px
	 * and at most 10 rows.
	 */
	public final void drawUseItem(final Graphics graphics)
	{

		this.host.profile.drawInfo(graphics);
		this.drawBox(graphics, 0, 118, 176, 90);
		graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		graphics.setColor(255, 255, 255);
		if (this.selectedGift != -1)
			TextDrawer.drawWrapped(graphics, this.host.menuNames[this.selectedGift], 0, 10, 10, 128, 156, 18);
		graphics.drawString("使用", 10, 183, 20);
	}

	private void drawPageArrows(final Graphics graphics, final int start, final int end)
	{

		int ownedCount = 0;
		for (int i = start; i < end; ++i)
			if (this.host.profile.skillCounts[i] > 0)
				++ownedCount;
		// pageCount is the index of the last page, at four per page: 4 owned gives 0, 5 gives 1, 8
		// gives 1. Every slot with a non-zero count is counted here.
		int pageCount;
		if (ownedCount == 0)
			pageCount = 0;
		else if (ownedCount % 4 == 0)
			pageCount = ownedCount / 4 - 1;
		else
			pageCount = ownedCount / 4;
		final Sprite arrow = Sprite.getSprite(0);
		// Frame 15 at the left edge appears past page 0, and frame 14 at the right edge until the
		// last page.
		if (this.pageNumber > 0)
			arrow.paint(graphics, 0, GameScreen.screenHeight / 2 - 10, 15);
		if (this.pageNumber != pageCount)
			arrow.paint(graphics, GameScreen.screenWidth - 14, GameScreen.screenHeight / 2 - 10, 14);
	}

	/**
	 * Picks the lowest owned slot in 45 to 51, or -1 if none has a non-zero count.
	 */
	public final void selectFirstGift()
	{

		for (int i = 45; i < 52; ++i)
			if (this.host.profile.skillCounts[i] != 0)
			{
				this.selectedGift = i;
				return;
			}
		this.selectedGift = -1;
	}

	public final void handleGiftInput()
	{

		// Runs once per visit, so the first owned gift is selected on entry.
		if (!this.giftInit)
		{
			this.selectFirstGift();
			this.giftInit = true;
		}
		int key;
		switch (key = this.host.getPendingAction())
		{
		// Action 2 moves to the next higher owned slot, scanning past empty ones; if none is owned
		// further on, the selection stays.
		case 2:
			if (this.selectedGift < 51 && this.selectedGift != -1)
			{
				if (this.host.profile.skillCounts[this.selectedGift + 1] == 0)
				{
					for (int i = this.selectedGift + 1; i <= 51; ++i)
					{
						if (this.host.profile.skillCounts[i] != 0)
						{
							this.selectedGift = i;
							break;
						}
					}
					break;
				}
				++this.selectedGift;
				break;
			}
			break;
		// Action 1 does the same toward lower slots, down to 45.
		case 1:
			if (this.selectedGift > 45 && this.selectedGift != -1)
			{
				if (this.host.profile.skillCounts[this.selectedGift - 1] == 0)
				{
					for (int i = this.selectedGift - 1; i >= 45; --i)
					{
						if (this.host.profile.skillCounts[i] != 0)
						{
							this.selectedGift = i;
							break;
						}
					}
				}
				else
					--this.selectedGift;
			}
			break;
		case 16:
		case 65536:
			if (this.selectedGift != -1)
			{
				// One unit of the gift is consumed, and its effect is chosen by the player's own
				// affection, stats[0].
				this.decrementGift(this.selectedGift);
				this.applyGift(this.selectedGift, this.model.stats[0]);
				this.state = 19;
				break;
			}
			this.giftInit = false;
			this.state = 4;
			break;
		}
		this.host.clearPendingAction();
	}

	/**
	 * Lowers the profile count of the given slot by one, but only for a slot from 45 to the end of
	 * the inventory; other values change nothing.
	 */
	public final void decrementGift(final int gift)
	{

		for (int i = 45; i < this.getInventory().length; ++i)
		{
			if (i == gift)
			{
				--this.getInventory()[i];
				return;
			}
		}
	}

	/**
	 * Same layout as drawPanel but at the bottom 84 px of the screen, with the effect text in
	 * place of the dialog line.
	 */
	public final void drawItemPanel(final Graphics graphics)
	{

		final int x = 0;
		final int y = GameScreen.screenHeight - 84;
		final int width = GameScreen.screenWidth;
		final int height = 0;
		this.renderer.drawScene(graphics);
		this.drawPanelFrame(graphics, x, y, width, 84);
		this.drawPanelBody(graphics, x + 66, y - 24, width - 122, height + 26);
		this.drawSpeaker(graphics, x + 120, y - 14);
		this.drawItemName(graphics, x + 10, y + 6);
		this.drawChoices(graphics, x + 30, y + 6);
		this.drawCursor(graphics, x + 10, y + 6);
		this.drawIcon(graphics, x + 28, y + 0);
	}

	public final void drawItemName(final Graphics graphics, final int x, final int y)
	{

		graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		graphics.setColor(255, 255, 255);
		// Seven names per category, matching the seven gift slots. Example: category 2 and gift
		// slot 48 (item 3) give index 17.
		final int index = this.categoryIndex * 7 + this.itemIndex;
		this.lineCounts[0] = this.countLines(graphics, this.getCharacterNames()[index], 224);
		TextDrawer.drawWrapped(graphics, this.getCharacterNames()[index], 0, this.lineCounts[0], x, y, 224, 18);
	}

	public final void handleOkInput()
	{

		int key;
		switch (key = this.host.getPendingAction())
		{
		// Only action 16 leaves; 65536 does not confirm on this screen.
		case 16:
			this.giftInit = false;
			this.state = 4;
			break;
		}
		this.host.clearPendingAction();
	}

	/**
	 * Bands for value: up to 20 picks category 0, 21 to 40 picks 1, 41 to 60 picks 2, 61 to 80
	 * picks 3. The stat raised is the one with the category's index. Above 80 nothing is added and
	 * categoryIndex keeps its old value, 0 before the first gift.
	 */
	public final void applyGift(final int index, final int value)
	{

		this.itemIndex = index - 45;
		if (value <= 20)
		{
			this.categoryIndex = 0;
			this.model.stats[this.categoryIndex] += EventScheduler.effectTable[this.itemIndex][this.categoryIndex];
		}
		else if (value <= 40)
		{
			this.categoryIndex = 1;
			this.model.stats[this.categoryIndex] += EventScheduler.effectTable[this.itemIndex][this.categoryIndex];
		}
		else if (value <= 60)
		{
			this.categoryIndex = 2;
			this.model.stats[this.categoryIndex] += EventScheduler.effectTable[this.itemIndex][this.categoryIndex];
		}
		else if (value <= 80)
		{
			this.categoryIndex = 3;
			this.model.stats[this.categoryIndex] += EventScheduler.effectTable[this.itemIndex][this.categoryIndex];
		}
		// Negative effect entries can push a stat below zero, so every stat is clamped back to 0.
		for (int i = 0; i < this.model.stats.length; ++i)
			if (this.model.stats[i] < 0)
				this.model.stats[i] = 0;
	}

	/**
	 * The outcome depends on one roll. Below 60 minus profile.level it succeeds, and a roll under
	 * 50 then raises the first of the pair by 1 and lowers the second by 2, while a higher roll
	 * does the reverse. With level 10 or more, every success rolls under 50.
	 */
	public final void chooseEvent(final Graphics graphics, final int choice)
	{

		boolean positive = false;
		int roll;
		// Example: level 5 gives a threshold of 55; roll 52 succeeds in the reverse branch, and
		// roll 57 fails and changes nothing.
		if ((roll = ResourceLoader.randomInt(101)) < 60 - this.getCharm())
			positive = true;
		if (positive)
		{
			if (roll < 50)
			{
				if (choice == 0)
				{
					++this.model.stats[1];
					this.model.stats[2] -= 2;
				}
				else if (choice == 1)
				{
					++this.model.stats[1];
					this.model.stats[3] -= 2;
				}
				else if (choice == 2)
				{
					++this.model.stats[2];
					this.model.stats[3] -= 2;
				}
			}
			else if (choice == 0)
			{
				this.model.stats[1] -= 2;
				++this.model.stats[2];
			}
			else if (choice == 1)
			{
				this.model.stats[1] -= 2;
				++this.model.stats[3];
			}
			else if (choice == 2)
			{
				this.model.stats[2] -= 2;
				++this.model.stats[3];
			}
			// Stats are clamped only on success, because failure leaves them unchanged.
			for (int i = 0; i < this.model.stats.length; ++i)
				if (this.model.stats[i] < 0)
					this.model.stats[i] = 0;
		}
		// The result is drawn for this frame only; game state 7 with a delay of 10 takes over
		// afterwards.
		this.drawResult(graphics, positive, roll, choice);
		this.state = 15;
		this.host.gameState = 7;
		this.host.stateDelay = 10;
		this.resultShown = true;
		this.host.stateFrame = 0;
	}

	public final void drawResult(final Graphics graphics, final boolean positive, final int roll, final int choice)
	{

		final int x = 0;
		final int y = GameScreen.screenHeight / 3;
		this.drawBox(graphics, x, y - 10, GameScreen.screenWidth, 60);
		graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		graphics.setColor(255, 255, 255);
		// The messages mirror chooseEvent's branches, naming the pair for the same choice.
		if (!positive)
			graphics.drawString("挑衅失败！", x + 30, y, 20);
		else if (roll < 50)
		{
			graphics.drawString(String.valueOf(this.pairNames[choice][0]) + "好感度增加1!", x + 15, y, 20);
			graphics.drawString(String.valueOf(this.pairNames[choice][1]) + "好感度降低2!", x + 15, y + 15, 20);
		}
		else
		{
			graphics.drawString(String.valueOf(this.pairNames[choice][0]) + "好感度降低2!", x + 15, y, 20);
			graphics.drawString(String.valueOf(this.pairNames[choice][1]) + "好感度增加1!", x + 15, y + 15, 20);
		}
		int key;
		// Action 16 sends the host to game state 11.
		if ((key = this.host.getPendingAction()) == 16)
			this.host.gameState = 11;
		this.host.clearPendingAction();
	}

	public final void drawRelationUp(final Graphics graphics)
	{

		final int x = 0;
		final int y = GameScreen.screenHeight / 3;
		this.drawBox(graphics, x, y - 10, GameScreen.screenWidth, 60);
		graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		graphics.setColor(255, 255, 255);
		String name;
		// chosenChar 1 and 2 name their characters, and any other value names the third.
		if (this.chosenChar == 1)
			name = "老白";
		else if (this.chosenChar == 2)
			name = "吕秀才";
		else
			name = "李大嘴";
		graphics.drawString(String.valueOf(name) + "好感上升！", x + 30, y, 20);
		int key;
		if ((key = this.host.getPendingAction()) == 16)
			this.host.gameState = 11;
		this.host.clearPendingAction();
	}

	public final void drawNoMoney(final Graphics graphics)
	{

		this.drawBox(graphics, 40, 60, 100, 30);
		graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		TextDrawer.drawOutlined(graphics, "金钱不足", 90, 65, 9383168, 16765440, 2);
	}

	public final void tickWait()
	{

		// The check comes before the increment, so the seventh call returns to entry 0 and the
		// text state. waitTicks is then left at 1.
		if (this.waitTicks > 5)
		{
			this.waitTicks = 0;
			this.currentIndex = 0;
			this.state = 4;
		}
		++this.waitTicks;
	}

	/**
	 * Lists stats 0 to 3 as the player's value and one per character, one row each 18 px apart.
	 */
	public final void drawStats(final Graphics graphics)
	{

		final int x = 0;
		final int y = GameScreen.screenHeight - 84;
		this.drawBox(graphics, x, y, GameScreen.screenWidth, 84);
		graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		graphics.setColor(255, 255, 255);
		graphics.drawString("你的好感占有度：" + this.getAffections()[0], x + 10, y + 5, 20);
		graphics.drawString("老白的好感占有度：" + this.getAffections()[1], x + 10, y + 5 + 18, 20);
		graphics.drawString("秀才的好感占有度：" + this.getAffections()[2], x + 10, y + 5 + 36, 20);
		graphics.drawString("大嘴的好感占有度：" + this.getAffections()[3], x + 10, y + 5 + 54, 20);
	}

	public final void handleStatsInput()
	{

		int key;
		switch (key = this.host.getPendingAction())
		{
		case 16:
			this.state = 4;
			break;
		}
		this.host.clearPendingAction();
	}

	/**
	 * Reads the entry before currentIndex, because advance has already moved past the rewarding
	 * entry. Only the first non-zero of gold, title, exp, affection stat index and a loaded item
	 * name is shown.
	 */
	public final void drawReward(final Graphics graphics)
	{

		final int x = (GameScreen.screenWidth - 105) / 2;
		this.drawBox(graphics, x, 60, 105, 90);
		graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		graphics.setColor(255, 255, 255);
		if (this.goldRewards[this.currentIndex - 1] != 0)
		{
			graphics.drawString("得到金钱！", x + 12, 70, 20);
			graphics.setColor(255, 170, 30);
			TextDrawer.drawWrapped(graphics, String.valueOf(this.goldRewards[this.currentIndex - 1]) + "", 0, 2, x + 12, 88, 85, 18);
		}
		else if (this.titleRewards[this.currentIndex - 1] != 0)
		{
			graphics.drawString("得到称号！", x + 12, 70, 20);
			graphics.setColor(255, 170, 30);
			TextDrawer.drawWrapped(graphics, this.host.profile.titles[this.titleRewards[this.currentIndex - 1]], 0, 2, x + 12, 88, 85, 18);
		}
		else if (this.expRewards[this.currentIndex - 1] != 0)
		{
			graphics.drawString("得到经验！", x + 12, 70, 20);
			graphics.setColor(255, 170, 30);
			TextDrawer.drawWrapped(graphics, String.valueOf(this.expRewards[this.currentIndex - 1]) + "", 0, 2, x + 12, 88, 85, 18);
		}
		else if (this.affectionChanges[this.currentIndex - 1][0] != 0)
		{
			// This branch tests the first stat index and shows the first delta.
			graphics.drawString("好感度上升！", x + 12, 70, 20);
			graphics.setColor(255, 170, 30);
			TextDrawer.drawWrapped(graphics, String.valueOf(this.affectionChanges[this.currentIndex - 1][1]) + "", 0, 2, x + 12, 88, 85, 18);
		}
		else if (this.itemNames != null)
		{
			graphics.drawString("得到物品！", x + 12, 70, 20);
			graphics.setColor(255, 170, 30);
			TextDrawer.drawWrapped(graphics, this.itemNames[this.statChanges[this.currentIndex - 1][0]], 0, 2, x + 12, 88, 85, 18);
		}
	}

	public final void loadItems()
	{

		// The count is read at offset 308 and each name with 309 + i.
		if (this.itemNames == null)
		{
			final byte[] config;
			final int count = ResourceLoader.readInt(config = ResourceLoader.loadBytes("/res/config.bin", 0), 308);
			this.itemNames = new String[count];
			for (int i = 0; i < count; ++i)
				this.itemNames[i] = ResourceLoader.readString(config, 309 + i);
		}
		int key;
		switch (key = this.host.getPendingAction())
		{
		// Dropping the names here means the next reward screen reloads them.
		case 16:
			this.itemNames = null;
			this.state = 4;
			break;
		}
		this.host.clearPendingAction();
	}

	/**
	 * Fills the inner area with a dark green, then tiles sprite 0 frames 10 and 11 every 6 px
	 * along the edges between corner frames 8, 9, 12 and 13. Example: width 240 places top and
	 * bottom tiles at x + 6 through x + 228.
	 */
	public final void drawBox(final Graphics graphics, final int x, final int y, final int width, final int height)
	{

		final Sprite cornerSprite = Sprite.getSprite(0);
		graphics.setColor(0, 46, 25);
		// The clip stays on the inner area afterwards, which is why callers reset it before
		// drawing text.
		graphics.setClip(x + 2, y + 2, width - 4, height - 4);
		graphics.fillRect(x + 2, y + 2, width - 4, height - 4);
		cornerSprite.paint(graphics, x, y, 8);
		cornerSprite.paint(graphics, x, y + height - 8, 9);
		for (int i = 1; i < height / 6 - 1; ++i)
		{
			cornerSprite.paint(graphics, x, y + 6 * i, 10);
			cornerSprite.paint(graphics, x + width - 3, y + 6 * i, 10);
		}
		for (int i = 1; i < width / 6 - 1; ++i)
		{
			cornerSprite.paint(graphics, x + 6 * i, y, 11);
			cornerSprite.paint(graphics, x + 6 * i, y + height - 3, 11);
		}
		cornerSprite.paint(graphics, x + width - 10, y, 12);
		cornerSprite.paint(graphics, x + width - 10, y + height - 8, 13);
	}

	public final void fillBackground(final Graphics graphics, final int step)
	{

		graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		graphics.setColor(0, 0, 0);
		final int screenWidth = GameScreen.screenWidth;
		// Example: screen height 320 gives 23 rows at y 0, 14, through 308. A step below 1 is a
		// height of zero or less, for which fillRect draws nothing.
		final int rowCount = GameScreen.screenHeight / 14 + 1;
		final int[] rowY = new int[rowCount];
		for (int i = 0; i < rowY.length; ++i)
			rowY[i] = 14 * i;
		for (int i = 0; i < rowCount; ++i)
			graphics.fillRect(0, rowY[i], screenWidth, 1 * step);
	}

	public final void resetTimer()
	{

		// Random.nextInt can be negative, so the remainder ranges from -2 to 2 and the countdown
		// from 1 to 5. Example: nextInt -7 gives -1, so countdown 2.
		this.countdown = this.random.nextInt() % 3 + this.baseDelay;
		this.eventTriggered = false;
		this.ready = false;
	}

	/**
	 * Repeats rounds until some character is picked, so it returns only 1 to 3. Within a round,
	 * lower indices are tried first.
	 */
	public final int pickCharacter()
	{

		int result = 0;
		do
		{
			for (int i = 1; i <= 3; ++i)
			{
				// Higher affection gives a better chance: the roll must be at most 40, 30, 20 or
				// 10 for values of at least 50, at least 30, at least 20, or below 20.
				if (this.model.stats[i] >= 50)
				{
					if (ResourceLoader.randomInt(101) <= 40)
						result = i;
				}
				else if (this.model.stats[i] >= 30)
				{
					if (ResourceLoader.randomInt(101) <= 30)
						result = i;
				}
				else if (this.model.stats[i] >= 20)
				{
					if (ResourceLoader.randomInt(101) <= 20)
						result = i;
				}
				else if (ResourceLoader.randomInt(101) <= 10)
					result = i;
				if (result != 0)
					break;
			}
		} while (result == 0);
		return result;
	}

	public final void tryGift(final int character, final Graphics graphics)
	{

		int sum;
		// The gift branch only runs while the four stats total under 100. At 99 it adds 1 instead
		// of 2, so the total never passes 100 here. Example: total 98 becomes 100.
		if ((sum = this.model.stats[0] + this.model.stats[1] + this.model.stats[2] + this.model.stats[3]) < 100 && ResourceLoader.randomInt(101) <= this.weightsGood[character])
		{
			if (sum == 99)
				++this.model.stats[character];
			else
				this.model.stats[character] += 2;
			this.drawBox(graphics, 0, this.textY - 10, GameScreen.screenWidth, 60);
			graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
			graphics.setColor(255, 255, 255);
			graphics.drawString(String.valueOf(DialogScene.characterNames2[character]) + "送礼,好感上升!", this.textX - 15, this.textY, 20);
			graphics.drawString("按5键继续", this.textX - 5, this.textY + 20, 20);
			this.host.gameState = 39;
			return;
		}
		// Otherwise a roll of at most 40 may start a challenge by the middle weight, and a higher
		// roll may stir rivalry by the low weight; failing either roll leaves no event.
		if (ResourceLoader.randomInt(101) <= 40)
		{
			if (ResourceLoader.randomInt(101) <= this.weightsMid[character])
			{
				this.challenge(character, graphics);
				return;
			}
		}
		else if (ResourceLoader.randomInt(101) <= this.weightsBad[character])
		{
			this.stirRivalry(character, graphics);
		}
	}

	public final void challenge(final int character, final Graphics graphics)
	{

		int opponent;
		// Redraws until the opponent differs from the character; 0 is the player.
		while ((opponent = ResourceLoader.randomInt(4)) == character)
		{
		}
		if (opponent != 0)
		{
			final int outcome;
			// A coin flip decides who gains 1 and who loses 2. These changes are not clamped.
			if ((outcome = ResourceLoader.randomInt(2)) == 0)
			{
				++this.model.stats[opponent];
				this.model.stats[character] -= 2;
			}
			else
			{
				this.model.stats[opponent] -= 2;
				++this.model.stats[character];
			}
			this.drawBox(graphics, 0, this.textY - 10, GameScreen.screenWidth, 60);
			graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
			graphics.setColor(255, 255, 255);
			graphics.drawString(String.valueOf(DialogScene.characterNames2[character]) + "挑战" + DialogScene.characterNames2[opponent] + "!", this.textX - 15, this.textY, 20);
			if (outcome == 0)
				graphics.drawString(String.valueOf(DialogScene.characterNames2[opponent]) + "好感上升!", this.textX - 15, this.textY + 20, 20);
			else
				graphics.drawString(String.valueOf(DialogScene.characterNames2[character]) + "好感上升!", this.textX - 15, this.textY + 20, 20);
			this.host.gameState = 39;
			return;
		}
		// When the opponent is the player, a fixed dialog per character loads instead, and the
		// host enters game state 16 to play it.
		if (character == 1)
		{
			this.loadDialog(42);
			this.model.selectedEvent = 42;
		}
		else if (character == 2)
		{
			this.loadDialog(44);
			this.model.selectedEvent = 44;
		}
		else if (character == 3)
		{
			this.loadDialog(29);
			this.model.selectedEvent = 29;
		}
		this.pendingChar = character;
		this.pendingMeet = true;
		this.host.gameState = 16;
	}

	public final void stirRivalry(final int character, final Graphics graphics)
	{

		int count = 0;
		// At least two other non-zero stats must exist, or the pair search below could never end.
		for (int i = 0; i < 4; ++i)
			if (this.model.stats[i] != 0 && i != character)
				++count;
		if (count >= 2)
		{
			int first;
			int second;
			do
			{
				first = ResourceLoader.randomInt(4);
				second = ResourceLoader.randomInt(4);
			} while (first == second || first == character || second == character || this.model.stats[first] == 0 || this.model.stats[second] == 0);
			// If the player is in the pair, only a message is shown and no stat changes.
			if (first == 0 || second == 0)
			{
				this.drawBox(graphics, 0, this.textY - 10, GameScreen.screenWidth, 60);
				graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
				graphics.setColor(255, 255, 255);
				if (first == 0)
					graphics.drawString(String.valueOf(DialogScene.characterNames2[character]) + "挑拨你和" + DialogScene.characterNames2[second] + "!", this.textX - 15, this.textY, 20);
				else
					graphics.drawString(String.valueOf(DialogScene.characterNames2[character]) + "挑拨你和" + DialogScene.characterNames2[first] + "!", this.textX - 15, this.textY, 20);
				this.host.gameState = 39;
				return;
			}
			// Otherwise the first drops by 2, or by 1 when below 2, and the second gains 1.
			// Example: first at 1 ends at 0.
			if (this.model.stats[first] >= 2)
			{
				this.model.stats[first] -= 2;
				++this.model.stats[second];
			}
			else
			{
				--this.model.stats[first];
				++this.model.stats[second];
			}
			this.host.gameState = 39;
		}
	}

	// counts down to the next random character event, then restarts the timer
	public final void tickEvent(final Graphics graphics)
	{

		// A countdown starts on the first call while ready is true; after firing, the next call
		// restarts it through resetTimer.
		if (!this.eventTriggered && !this.ready)
		{
			--this.countdown;
			if (this.countdown == 0)
			{
				this.eventTriggered = true;
				this.tryGift(this.pickCharacter(), graphics);
			}
			return;
		}
		this.resetTimer();
	}

	/**
	 * Copies the model's count for the slot back into the profile inventory, completing the item
	 * change in advance.
	 */
	public final void saveItem(final int index)
	{

		this.host.profile.skillCounts[index] = this.model.ownedItems[index];
	}

	/**
	 * Reads the visited mark that applyCommand sets for commands 1 and 16.
	 */
	public final int getStatValue(final int index)
	{

		return this.model.visitedEvents[index];
	}

	public final int getScore()
	{

		return this.host.profile.exp;
	}

	public final int[] getInventory()
	{

		return this.host.profile.skillCounts;
	}

	public final int getCharm()
	{

		return this.host.profile.level;
	}

	public final int getMoney()
	{

		return this.host.profile.money;
	}

	/**
	 * Returns the map's selected index in game state 11, its scene id in game state 10, and -1
	 * otherwise.
	 */
	public final int getPortraitIndex()
	{

		if (this.host.gameState == 11)
			return this.renderer.selectedIndex;
		if (this.host.gameState == 10)
			return this.renderer.sceneId;
		return -1;
	}

	public final int getHealth()
	{

		return this.host.profile.titleIndex;
	}

	public final int getMood()
	{

		return this.host.profile.pendingAction;
	}

	public final int[] getFlags()
	{

		return this.host.profile.skillLearned;
	}

	public final int getRank()
	{

		return this.host.profile.maxStamina;
	}

	public final int getTitle()
	{

		return this.host.profile.stamina;
	}

	/**
	 * Adds the gold that advance stored in model.currentLevel.
	 */
	public final void addMoney()
	{

		final GameScreen host = this.host;
		host.profile.money += this.model.currentLevel;
	}

	/**
	 * Replaces profile.titleIndex with the title advance stored in model.currentMood.
	 */
	public final void setHealth()
	{

		this.host.profile.titleIndex = this.model.currentMood;
	}

	/**
	 * Adds the exp that advance stored in model.eventCount.
	 */
	public final void addScore()
	{

		final GameScreen host = this.host;
		host.profile.exp += this.model.eventCount;
	}

	/**
	 * Shared name table read by drawItemName for gift effect texts.
	 */
	public final String[] getCharacterNames()
	{

		return GameScreen.charNames;
	}

	public final int[] getAffections()
	{

		return this.model.stats;
	}

	/**
	 * True only in state 16, which render hands to the host as game state 33.
	 */
	public final boolean isSelecting()
	{

		return this.state == 16;
	}
}
