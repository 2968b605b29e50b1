/*
 * Runs a turn-based battle as a frame-driven state machine: paint switches on gameState, draws the
 * scene through drawBackground and then advances that state's logic, which sets gameState for
 * later frames. A level starts with startTransition, which covers the screen (TIVL), loads towers
 * and monsters into the six actor slots behind it, and then uncovers it (OTVL). From there the
 * flow cycles through movement (GRD), actions (STRT), round end (INBAT) and short timed waits,
 * until stage scripts, a pending mode or a dialog lead to the reward summary or the end of the
 * session. actors holds the units in turn order and actorsCopy holds the same units in draw order;
 * loadLevel fills both and release clears them. The dialog, the screen canvas and the instance
 * itself are static and shared, and dialog results come back through onDialogResult.
 */
package com.obvilio.game;

import javax.microedition.lcdui.Graphics;

import com.obvilio.gameUtil.DialogListener;
import com.obvilio.gameUtil.TextMenuScreen;
import com.obvilio.script.GameScriptAdapter;
import com.obvilio.script.ScriptReader;

public class BattleScene
		extends GameMap
		implements DialogListener {
	/**
	 * Values of gameState. paint dispatches on them every frame, and most states change it once
	 * their timer, dialog or actors finish.
	 */
	public static final int GRD = 0;
	public static final int STRT = 1;
	public static final int SCGO = 2;
	public static final int GMOVR = 3;
	public static final int INBAT = 4;
	public static final int CBINFO = 5;
	public static final int PAY = 6;
	public static final int INFTVL = 7;
	public static final int IPD = 8;
	public static final int TIVL = 9;
	public static final int OTVL = 10;
	public static final int REWARDSHOW = 11;
	public static final int WAVESTART = 12;
	public static final int VR = 13;
	public static final int GMOV = 14;
	/**
	 * Transition styles picked at random by chooseTransition. TRANSITION_BARS is zero and is also
	 * used throughout as a plain zero, for example as the effect layer, as a reset value and as a
	 * counter start.
	 */
	public static final int TRANSITION_BARS = 0;
	public static final int TRANSITION_VSTRIPESLIDE = 1;
	public static final int TRANSITION_HSTRIPESLIDE = 2;
	public static final int TRANSITION_WIPE = 3;
	public static final int TRANSITION_STRIPESLIDE = 4;
	private static final int[] transitionStyles = { TRANSITION_BARS,
			TRANSITION_VSTRIPESLIDE, TRANSITION_HSTRIPESLIDE, TRANSITION_WIPE,
			TRANSITION_STRIPESLIDE };

	/**
	 * Bars and stripes grow to twice the half width, 16 pixels, with centres 17 apart. The arc
	 * wipe grows by 10 degrees per frame up to 60.
	 */
	private static final int TRANSITION_BAR_HALF_WIDTH = 8;
	private static final int TRANSITION_BAR_SPACING = 17;
	private static final int WIPE_ANGLE_STEP = 10;
	private static final int WIPE_MAX_ANGLE = 60;
	/**
	 * Written by each state's logic during paint and by dialog callbacks, then read by paint on
	 * the next frame.
	 */
	protected int gameState;
	private boolean stopRequested;
	public boolean waiting;
	public int stageIndex;
	public int difficulty;
	public boolean autoPlay;
	public boolean paused;
	/**
	 * A null value means no dialog is open, which drawOverlay, isDialogClear and canFinishTurn all
	 * test.
	 */
	public static TextMenuScreen dialog;
	/**
	 * Frames of screen shake left. While it is positive, a new startShake is ignored and
	 * isShakeIdle is false.
	 */
	public int offsetY;
	public int shakeAmplitude;
	/**
	 * Horizontal offset for this frame's map draw, alternating between plus and minus
	 * shakeAmplitude.
	 */
	public int shakeOffset2;
	private boolean refreshPending;
	private boolean updatePending;
	/**
	 * 0 means none, 1 checks for surviving cards and 2 checks for surviving units.
	 * handlePendingMode consumes it.
	 */
	private int pendingAction;
	private int totalCost;
	/**
	 * totalCost split evenly across participating actors and passed to each actor's
	 * getDialogLines.
	 */
	private int perTurnBudget;
	private int totalPrice;
	/**
	 * Null-padded: three header lines, then one line per reward.
	 */
	private String[] menuItems = new String[20];
	private String[] messageLines = new String[20];
	private int menuHeaderCount;
	/**
	 * Line groups of the actor whose dialog is being shown, with scriptLineIndex pointing at the
	 * next group. It is null between actors.
	 */
	String[][] scriptLines;
	private int scriptLineIndex;
	/**
	 * Reward item ids, with -1 marking an empty slot.
	 */
	private int[] rewardIds = new int[20];
	protected TileSprite[] effects;
	private int transitionStyle;
	private boolean transitionDone;
	private int fadeStep;
	private int wipeAngle;
	private int slideX;
	private int stripeWidth;
	private int slideY;
	private static GameCanvas screen = new GameCanvas();
	public boolean ready;
	private MainCanvas gameData;
	private HudPanel sceneView;
	/**
	 * Three cards and three units are created once and reused for every level. actors and
	 * actorsCopy have six slots, enough to hold all of them.
	 */
	private ItemCard[] towers;
	public Unit[] monsters;
	/**
	 * Sorted by priority for turn order. Only the first actorCount slots are live.
	 */
	public BattleUnit[] actors;
	private int actorCount;
	public int actorIndex;
	/**
	 * Same units as actors but sorted by draw Y, filled from the front so the first null ends the
	 * list.
	 */
	private BattleUnit[] actorsCopy;
	private static BattleScene sharedInstance;
	/**
	 * True when the level was loaded with mode 1. beginRewardPhase uses it to decide whether the
	 * session is finished or cancelled.
	 */
	private boolean portrait;
	/**
	 * Frames left in the WAVESTART, IPD or REWARDSHOW wait.
	 */
	private int timer;
	public GameScriptAdapter scriptRunner;
	public Stage[] stages;
	public int stageScriptIndex;
	/** The id of the map action whose script ended last, and the value its enemy handed on. */
	public int lastAction;
	public int nextValue;
	private Object[][] layerCache = new Object[0][];
	private int lastResult;

	public void requestStop() {
		stopRequested = true;
	}

	/**
	 * Draws and advances the scene by one frame. Exceptions are printed, so a failing frame does
	 * not stop later frames.
	 */
	public final void paint(Graphics g) {
		try {
			switch (gameState) {
			case GRD:
				drawBackground(g);
				drawCurrentSprite(g);
				updateAll();
				break;
			case STRT:
				drawBackground(g);
				drawSprites(g);
				updateAndCheck();
				resetScreen();
				break;
			case SCGO:
				drawBackground(g);
				syncSpritesOnce();
				ItemCard.setEnabled(false);
				break;
			case GMOVR:
				drawBackground(g);
				syncSpritesAgain();
				ItemCard.setEnabled(false);
				break;
			case INBAT:
				drawBackground(g);
				updateResult();
				break;
			case PAY:
				drawBackground(g);
				syncSprites();
				ItemCard.setEnabled(false);
				break;
			case INFTVL:
				drawBackground(g);
				updateIdleCheck();
				break;
			case IPD:
				drawBackground(g);
				updateDelayed();
				break;
			case TIVL:
				drawTransition(g);
				// Once the covering transition has filled the screen, the level is loaded behind
				// it. loadLevel then switches to OTVL so the cover is removed.
				if (transitionDone)
					loadLevel(stageIndex, difficulty, autoPlay);
				break;
			case OTVL:
				drawWithTransition(g);
				break;
			case REWARDSHOW:
				drawBackground(g);
				updateFinishDelay();
				ItemCard.setEnabled(false);
				break;
			case WAVESTART:
				drawBackground(g);
				tickWaveDelay();
				break;
			case VR:
				drawBackground(g);
				drawLevelResult(g);
				syncSpritesAgain();
				break;
			case GMOV:
				drawBackground(g);
				syncSprites();
				ItemCard.setEnabled(false);
				break;
			default:
				break;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * The order matters. Shake is advanced before the map is drawn with its offset, actors go over
	 * the map and the dialog over the actors, and effects are updated and pruned before they are
	 * drawn on top.
	 */
	private final void drawBackground(Graphics g) {
		updateShake();
		drawScrollBackground(g);
		drawDialogFrame(g);
		drawActors(g);
		drawScreen(g);
		drawDialog(g);
		updateDelayedEffects();
		removeDeadEffects();
		drawEffects(g, TRANSITION_BARS);
		drawOverlay(g);
	}

	/**
	 * The HUD panel is drawn only while input is allowed and no dialog is open.
	 */
	private final void drawOverlay(Graphics g) {
		Object unused = null;
		if (GameCanvas.checkFailed8())
			return;

		if (!isInputAllowed())
			return;

		if (dialog == null) {
			sceneView.paint(g);
		}
	}

	public boolean isInputAllowed() {
		switch (gameState) {
		case INFTVL:
		case OTVL:
			return false;
		default:
			return true;
		}
	}

	public void showTitledMessage(int code, String text, int x, int y) {
		int group = code / 10;
		int index = code % 10;
		// Text before the first full-width colon becomes the title and the rest becomes the body.
		// If the colon is missing, indexOf returns -1 and substring throws.
		int separator = text.indexOf("：");
		String title = text.substring(0, separator);
		String body = text.substring(separator + 1);
		BalanceTable.getInstance();

		this.showTitleAndText(title, body);
	}

	/**
	 * Switches to GMOV. When the message dialog returns, onDialogResult moves the scene back to
	 * GRD.
	 */
	public void showDefeat() {
		Object unused = null;
		if (GameCanvas.checkFailed8())
			return;

		this.waiting = true;
		this.gameState = GMOV;
		showMessage(GameConfig.endMessage);
	}

	/**
	 * Waits ten frames in WAVESTART, after which startFinish builds the summary.
	 */
	private final void startWaveDelay() {
		timer = 10;
		gameState = WAVESTART;
	}

	private final void tickWaveDelay() {
		updateAllSprites();
		if (tickTimer()) {
			startFinish();
		}

	}

	private final void enterPostBattle() {
		gameState = VR;
	}

	private final void drawLevelResult(Graphics g) {
		beginRewardPhase();
	}

	private final void showMessage(String text) {
		showText(text);
	}

	private final void showList(String[] items, int selected, boolean closable) {
		dialog = TextMenuScreen.getInstance(this);
		// items is padded with nulls after the last line; the dialog shows the lines alone.
		int count = 0;
		while (count < items.length && items[count] != null)
			++count;
		String[] lines = new String[count];
		System.arraycopy(items, 0, lines, 0, count);
		dialog.showOptions(lines, selected);
	}

	private final void showChoices(String[] lines, int count) {
		dialog = TextMenuScreen.getInstance(this);
		dialog.showDialog(lines);
	}

	private final void drawDialog(Graphics g) {
		if (dialog != null) {
			dialog.render(g);
		}
	}

	/**
	 * dialog is cleared first so that stepScript can open the next dialog. In SCGO and PAY each
	 * dismissal shows the next script line group; in GMOV the scene returns to GRD.
	 */
	public void onDialogResult(int result) {
		dialog = null;
		this.lastResult = result;
		switch (gameState) {
		case SCGO:
			stepScript();
			break;
		case PAY:
			stepScript();
			break;
		case GMOV:
			gameState = GRD;
			break;
		default:
			break;
		}

	}

	/**
	 * A shake that is already running is not replaced. The same duration and amplitude are passed
	 * to each actor in draw order.
	 */
	public final void startShake(int duration, int amplitude) {
		if (offsetY > 0) {
			return;
		}
		offsetY = duration;
		shakeAmplitude = amplitude;
		int i = 0;

		try {
			for (; i < actorsCopy.length; i++) {
				if (actorsCopy[i] != null) {
					actorsCopy[i].startShake(duration, amplitude);
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	public void stopShake() {
		offsetY = 0;
		shakeOffset2 = 0;

		for (int i = 0; i < actorsCopy.length; ++i) {
			// actorsCopy is filled from the front, so the first null ends the list.
			if (actorsCopy[i] == null) {
				return;
			}

			actorsCopy[i].stopShake();
		}

	}

	private final boolean isShakeIdle() {
		return offsetY <= 0;
	}

	public void updateShake() {
		// the shake offset flips sign every frame while the shake lasts
		if (offsetY > 0) {
			// With duration 4, offsetY goes 3, 2, 1, 0 over four frames and gives -a, +a, -a, +a;
			// from the fifth frame the offset is 0.
			if ((--offsetY & 1) == 0) {
				shakeOffset2 = shakeAmplitude;
			} else {
				shakeOffset2 = -shakeAmplitude;
			}
		} else {
			shakeOffset2 = 0;
		}

		for (int i = 0; i < actorsCopy.length; ++i) {
			if (actorsCopy[i] == null) {
				return;
			}

			actorsCopy[i].updateShake();
		}

	}

	private final void drawScrollBackground(Graphics g) {
		engine.draw(g, shakeOffset2);
	}

	/**
	 * Re-sorts by draw Y only after requestRefresh, then draws each visible unit that has a sprite
	 * in that order.
	 */
	private final void drawActors(Graphics g) {
		Object unused = null;
		if (GameCanvas.checkFailed15())
			return;

		if (needsRefresh()) {
			sortActorsByLayer();
		}

		int count = actorCount;
		BattleUnit[] units = actorsCopy;

		for (int i = 0; i < count; ++i) {
			if (units[i].isVisible()) {
				// The clip is reset before each unit in case the previous render changed it.
				g.setClip(0, 0, 176, 208);

				if (units[i].info.getSprite() != null) {
					units[i].render(g, units[i].getShakeX());
				}
			}
		}

	}

	/**
	 * Insertion sort of actorsCopy, ascending by draw Y, so units lower on screen are drawn later
	 * and overlap those above them. Units with equal Y keep their previous order.
	 */
	private final void sortActorsByLayer() {
		Object unused = null;
		if (GameCanvas.checkFailed15())
			return;

		int count = actorCount;
		BattleUnit[] units = actorsCopy;

		for (int t = 1; t < count; ++t) {
			BattleUnit actor = units[t];
			int layer = actor.getDrawY();

			int idx;
			for (idx = t; idx > 0 && units[idx - 1].getDrawY() > layer; --idx) {
				units[idx] = units[idx - 1];
			}

			units[idx] = actor;
		}

		clearRefresh();
	}

	/**
	 * Only sets the flag; the sort itself runs on the next frame that drawActors is reached.
	 */
	public final void requestRefresh() {
		Object unused = null;
		if (GameCanvas.checkFailed8())
			return;

		refreshPending = true;
	}

	private final void clearRefresh() {
		refreshPending = false;
	}

	private final boolean needsRefresh() {
		return refreshPending;
	}

	private final void drawSprites(Graphics g) {
		int count = actorCount;
		BattleUnit[] units = actorsCopy;

		for (int i = 0; i < count; ++i) {
			units[i].renderOverlay(g);
		}

	}

	private final void drawCurrentSprite(Graphics g) {
		try {
			actors[actorIndex].drawPopup(g);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Enters GRD and selects the first movable actor from slot 0. If none can move,
	 * selectNextActor goes straight on to STRT.
	 */
	private final void resetToTitle() {
		gameState = GRD;
		actorIndex = -1;
		selectNextActor();
		paused = false;
	}

	/**
	 * Each GRD frame animates all units and lets the current actor run onStop. It then moves to
	 * the next movable actor only if markDirtyChecked flagged it.
	 */
	private final void updateAll() {
		updateAllSprites();
		updateCurrent();
		applyPendingUpdate();
	}

	private final void markUpdatePending() {
		Object unused = null;
		if (GameCanvas.checkFailed15())
			return;

		updatePending = true;
	}

	private final void clearUpdatePending() {
		updatePending = false;
	}

	private final void applyPendingUpdate() {
		if (updatePending) {
			clearUpdatePending();
			selectNextActor();
		}
	}

	public final void markDirtyChecked() {
		Object unused = null;
		if (GameCanvas.checkFailed8())
			return;

		markUpdatePending();
	}

	private final void updateCurrent() {
		actors[actorIndex].onStop();
	}

	private final void selectNextActor() {
		actorIndex = findNextActor();
		if (actorIndex == -1) {
			enterIdle();
		} else {
			startActorAction();
		}

	}

	/**
	 * Searches forward from the slot after actorIndex, so an index of -1 starts at slot 0. Returns
	 * -1 when no later actor can move.
	 */
	private final int findNextActor() {
		int index = actorIndex;

		do {
			++index;
			if (index >= actorCount) {
				return -1;
			}
		} while (!actors[index].canMove());

		return index;
	}

	private final void startActorAction() {
		actors[actorIndex].tickAndPrepare();
	}

	private final void updateAllSprites() {
		if (actors == null) {
			return;
		}
		int count = actorCount;
		BattleUnit[] units = actors;

		for (int i = 0; i < count; ++i) {
			if (units[i] != null) {
				units[i].advanceFrame();
			}
		}

	}

	/**
	 * Searches backward for an ItemCard that can move, skipping any other unit type.
	 */
	private final int findPrevActor() {
		int index = actorIndex;
		BattleUnit[] units = actors;

		while (true) {
			--index;
			if (index < 0) {
				return -1;
			}

			if (units[index] instanceof ItemCard && units[index].canMove()) {
				return index;
			}
		}
	}

	private final void selectPrevActor() {
		int previous = findPrevActor();
		// With no earlier card, the current actor stays selected and is prepared again.
		actorIndex = previous == -1 ? actorIndex : previous;
		startActorAction();
	}

	public final void stepAll() {
		selectPrevActor();
	}

	/**
	 * Reached when every actor has moved. STRT then lets actors act in slot order through
	 * advanceActor.
	 */
	private final void enterIdle() {
		gameState = STRT;
		actorIndex = -1;
		advanceActor();
	}

	private final void updateAndCheck() {
		updateAllSprites();
		stepAllActors();
		checkTurnEnd();
	}

	/**
	 * handlePendingMode is tested last, so the pending mode is consumed only when everything else
	 * is already idle. When it returns false, the REWARDSHOW delay starts.
	 */
	private final void checkTurnEnd() {
		if (canFinishTurn() && isPanelIdle() && gameState != GRD
				&& !handlePendingMode()) {
			startMode();
		}

	}

	private final boolean canFinishTurn() {
		return isShakeIdle() && isDialogClear() && isScreenIdle()
				&& allActorsIdle() && allActorsReady();
	}

	private final boolean isPanelIdle() {
		return isScreenIdle();
	}

	private final boolean allActorsIdle() {
		int count = actorCount;
		BattleUnit[] units = actors;

		int i = 0;
		for (i = 0; i < count; i++) {
			BattleUnit unit = units[i];
			if (!unit.isIdle()) {
				return false;
			}
		}

		return true;
	}

	private final boolean allActorsReady() {
		int count = actorCount;
		BattleUnit[] units = actors;

		for (int i = 0; i < count; ++i) {
			if (!units[i].isReady()) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Starts the next actor that can act. Past the last one, the round ends.
	 */
	public final void advanceActor() {
		Object unused = null;
		if (GameCanvas.checkFailed15())
			return;

		actorIndex = findNextReady();
		if (actorIndex == -1) {
			endRound();
		} else {
			advanceScript();
		}

	}

	private final int findNextReady() {
		int index = actorIndex;

		do {
			++index;
			if (index >= actorCount) {
				return -1;
			}
		} while (!actors[index].canAct());

		return index;
	}

	private final void advanceScript() {
		actors[actorIndex].beginAction();
	}

	private final void stepAllActors() {
		int count = actorCount;
		BattleUnit[] units = actors;

		for (int i = 0; i < count; ++i) {
			units[i].step();
		}

	}

	/**
	 * Resets every actor's turn and applies any pending effects, then INBAT waits until all actors
	 * are idle before starting the IPD delay.
	 */
	private final void endRound() {
		gameState = INBAT;
		waiting = false;
		resetActors();
		startLevel();
	}

	private final void updateResult() {
		updateAllSprites();
		stepAllActors();
		if (allActorsIdle()) {
			startDelayedExit();
		}

	}

	private final void resetActors() {
		int count = actorCount;
		BattleUnit[] units = actors;

		for (int i = 0; i < count; ++i) {
			units[i].resetTurn();
		}

	}

	private final void startLevel() {
		int count = actorCount;
		BattleUnit[] units = actors;

		for (int i = 0; i < count; ++i) {
			if (units[i].hasPendingEffect()) {
				units[i].applyPendingEffect();
			}
		}

	}

	public final void setModeOne() {
		pendingAction = 1;
	}

	public final void setModeTwo() {
		pendingAction = 2;
	}

	public final void clearMode() {
		pendingAction = 0;
	}

	/**
	 * Returns true when it has already moved to another state, which stops checkTurnEnd from
	 * starting REWARDSHOW. With no mode set, being in PAY also returns true.
	 */
	private final boolean handlePendingMode() {
		switch (pendingAction) {
		case 1:
			clearMode();
			return tryOpenEvent();
		case 2:
			clearMode();
			return tryOpenShop();
		default:
			return gameState == PAY;
		}
	}

	/**
	 * Mode 1: when no living card is left, the scene goes to VR and then to the reward phase.
	 */
	private final boolean tryOpenEvent() {

		if (!hasTowerAvailable()) {
			enterPostBattle();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Mode 2: when no living unit is left, apart from those whose info id is 123, the wave delay
	 * toward the summary starts.
	 */
	private final boolean tryOpenShop() {

		if (!hasMonsterAvailable()) {
			startWaveDelay();
			return true;
		} else {
			return false;
		}
	}

	private final boolean hasTowerAvailable() {
		Object unused = null;
		if (GameCanvas.checkFailed8())
			return false;

		for (int i = 0; i < actorCount; ++i) {
			if (actors[i] instanceof ItemCard
					&& actors[i].isAlive()) {
				return true;
			}
		}

		return false;
	}

	private final boolean hasMonsterAvailable() {
		for (int i = 0; i < actorCount; i++) {
			if (actors[i] instanceof Unit
					&& actors[i].isAlive()
					&& actors[i].info.getId() != 123)
				return true;
		}
		return false;
	}

	/**
	 * PAY shows a message first. Each dismissal then steps through the actors' dialog lines, just
	 * as in SCGO.
	 */
	public final void openSummary() {
		gameState = PAY;
		actorIndex = -1;
		perTurnBudget = TRANSITION_BARS;
		showMessage(GameConfig.messages[0]);
	}

	private final void finishSession() {
		Object unused = null;
		if (GameCanvas.checkFailed15())
			return;

		release();
		gameData.startGame();
		Controller.getInstance().load(MainCanvas.getSceneManager().currentLevel);
		com.obvilio.util.GraphicsUtil.setState(0, -1);
	}

	private final void cancelSession() {
		release();
		gameData.handleCommand(8);
	}

	private final void syncSprites() {
		updateAllSprites();
	}

	/**
	 * In portrait mode, the first actor with id 2 or less is defeated before the session is
	 * finished and a new game started. Otherwise the session is cancelled through gameData.
	 */
	private final void beginRewardPhase() {
		gameState = GMOVR;
		actorIndex = -1;
		perTurnBudget = TRANSITION_BARS;

		if (portrait) {
			for (int i = 0; i < actors.length; ++i) {
				if (actors[i] != null && actors[i].id <= 2) {
					actors[i].defeat();
					actors[i].getDialogLines(0);
					break;
				}
			}

			finishSession();
			return;
		}
		cancelSession();

	}

	private final void syncSpritesAgain() {
		updateAllSprites();
	}

	/**
	 * The order matters: the menu is cleared, then the experience total and its per-actor share
	 * are computed, then a reward is drawn and gold is set. Only after that are the lines built
	 * from totalCost, totalPrice and rewardIds.
	 */
	private final void startFinish() {
		gameState = SCGO;
		actorIndex = -1;
		clearMenu();
		computeTotal();
		computePerTurn();
		buildMenuText();
		pickRewards();
		buildMenuLines();
		showList(menuItems, menuHeaderCount, true);
	}

	private void clearMenu() {
		for (int i = 0; i < menuItems.length; ++i) {
			menuItems[i] = null;
		}

	}

	/**
	 * totalPrice is the sum of every actor's score value and is handed to GameData as gold.
	 */
	private final void pickRewards() {
		totalPrice = TRANSITION_BARS;

		for (int i = 0; i < actorCount; ++i) {
			totalPrice += actors[i].getScoreValue();
		}

		GameData.getInstance().setGold(totalPrice);
	}

	/**
	 * Only the first of the two picks can be set here, so at most one reward id is chosen.
	 */
	private final void buildMenuText() {
		for (int i = 0; i < 20; ++i) {
			rewardIds[i] = -1;
		}

		GameData data = GameData.getInstance();
		int count = 0;
		int[] picks = new int[] { -1, -1 };
		// When randomInt(3, true) returns more than zero, one actor is picked. An excluded actor
		// gives no reward.
		if (com.obvilio.util.GraphicsUtil.randomInt(3, true) > 0) {
			picks[0] = com.obvilio.util.GraphicsUtil.randomInt(actorCount, true);
		}

		for (int p = 0; p < picks.length; ++p) {
			if (picks[p] >= 0) {
				if (!actors[picks[p]].isExcluded()) {
					int[] drops = actors[picks[p]].getDropList();
					if (drops != null) {
						int pick = com.obvilio.util.GraphicsUtil.randomInt(drops.length, true);
						// Drop entries of 0 or -1 give no reward.
						if (drops[pick] != -1 && drops[pick] != 0) {
							rewardIds[count++] = drops[pick];
							if (com.obvilio.util.GraphicsUtil.isValidIndex(drops[pick])) {
								data.markSeen(drops[pick]);
							}
						}
					} else {
						// no drop table: pick another actor and retry this slot
						picks[p] = com.obvilio.util.GraphicsUtil.randomInt(actorCount, true);
						--p;
					}
				}
			}
		}

	}

	/**
	 * menuHeaderCount records the three header lines, and startFinish passes that value to
	 * showList as the selected index. Each reward adds one line, which is empty when its id is not
	 * a valid index or has no record.
	 */
	private final void buildMenuLines() {
		int line = 0;
		StringBuffer title = com.obvilio.util.GraphicsUtil.getTextBuffer();
		title.append(GameConfig.messages[6]);
		menuItems[line++] = title.toString();
		StringBuffer costLine = com.obvilio.util.GraphicsUtil.getTextBuffer();
		costLine.append(GameConfig.messages[8]);
		costLine.append(totalCost);
		menuItems[line++] = costLine.toString();
		StringBuffer priceLine = com.obvilio.util.GraphicsUtil.getTextBuffer();
		priceLine.append(GameConfig.messages[7]);
		priceLine.append(totalPrice);
		priceLine.append(GameConfig.messages[9]);
		menuItems[line++] = priceLine.toString();
		com.obvilio.db.GameDatabase database = com.obvilio.db.GameDatabase.getInstance();
		menuHeaderCount = line;

		for (int i = 0; i < 20; ++i) {
			StringBuffer buffer = com.obvilio.util.GraphicsUtil.getTextBuffer();
			if (rewardIds[i] != -1) {
				if (com.obvilio.util.GraphicsUtil.isValidIndex(rewardIds[i])) {
					com.obvilio.db.ItemRecord record = database.getRecord(rewardIds[i]);
					buffer.append(record != null ? record.getName() : "");
				}

				menuItems[line++] = buffer.toString();
			}
		}

	}

	private final void computeTotal() {
		int sum = 0;

		for (int i = 0; i < actorCount; ++i) {
			sum += actors[i].getExpValue();
		}

		totalCost = sum;
	}

	/**
	 * Integer division: 100 experience over 3 participants gives 33 each, and the remainder is
	 * dropped.
	 */
	private final void computePerTurn() {
		int active = countActive();
		perTurnBudget = totalCost / active;
	}

	private final int countActive() {
		Object unused = null;
		if (GameCanvas.checkFailed15())
			return TRANSITION_BARS;

		int count = TRANSITION_BARS;

		for (int i = 0; i < actorCount; ++i) {
			if (actors[i].isParticipating()) {
				++count;
			}
		}

		return count;
	}

	private final void stepScript() {
		if (runScriptSteps()) {
			finishSession();
		}

	}

	/**
	 * Walks the actors from actorIndex + 1 and shows one line group per call, returning false
	 * after showing it; the next dialog result calls it again. Example: if actor A has two groups
	 * and actor B returns null, the calls show A[0], then A[1], and the third call passes B and
	 * the end of the list and returns true.
	 */
	private final boolean runScriptSteps() {
		while (true) {
			if (scriptLines == null) {
				++actorIndex;
				if (actorIndex >= actorCount) {
					return true;
				}

				scriptLines = actors[actorIndex].getDialogLines(perTurnBudget);
			} else {
				if (scriptLineIndex < scriptLines.length) {
					showChoices(scriptLines[scriptLineIndex],
							scriptLines[scriptLineIndex].length);
					++scriptLineIndex;
					return false;
				}

				scriptLineIndex = TRANSITION_BARS;
				scriptLines = null;
			}
		}
	}

	private final void syncSpritesOnce() {
		updateAllSprites();
	}

	/**
	 * Fills result from slot 0 and returns the count. result needs room for actorCount entries.
	 */
	public final int collectAvailableTowers(BattleUnit[] result) {
		Object unused = null;
		if (GameCanvas.checkFailed8())
			return TRANSITION_BARS;

		int count = TRANSITION_BARS;

		for (int i = 0; i < actorCount; ++i) {
			if (actors[i] instanceof ItemCard
					&& actors[i].isAvailable()) {
				result[count++] = actors[i];
			}
		}

		return count;
	}

	public final int collectReadyTowers(BattleUnit[] result) {
		int count = TRANSITION_BARS;

		for (int i = 0; i < actorCount; ++i) {
			if (actors[i] instanceof ItemCard
					&& actors[i].isTargetable()) {
				result[count++] = actors[i];
			}
		}

		return count;
	}

	public final int collectAvailableMonsters(BattleUnit[] result) {
		int count = TRANSITION_BARS;

		for (int i = 0; i < actorCount; ++i) {
			if (actors[i] instanceof Unit
					&& actors[i].isAvailable()) {
				result[count++] = actors[i];
			}
		}

		return count;
	}

	public final int collectReadyMonsters(BattleUnit[] result) {
		int count = TRANSITION_BARS;

		for (int i = 0; i < actorCount; ++i) {
			if (actors[i] instanceof Unit
					&& actors[i].isTargetable()) {
				result[count++] = actors[i];
			}
		}

		return count;
	}

	/**
	 * Frees the slot of each effect whose animation has finished, so it can be reused.
	 */
	private void removeDeadEffects() {
		for (int i = TRANSITION_BARS; i < effects.length; ++i) {
			if (effects[i] != null && effects[i].animDone) {
				effects[i] = null;
			}
		}

	}

	private void drawEffects(Graphics g, int layer) {
		for (int i = TRANSITION_BARS; i < effects.length; ++i) {
			if (effects[i] != null) {
				effects[i].draw(g, TRANSITION_BARS, TRANSITION_BARS, layer);
			}
		}

	}

	private void updateDelayedEffects() {
		for (int i = TRANSITION_BARS; i < effects.length; ++i) {
			if (effects[i] != null) {
				effects[i].update();
			}
		}

	}

	/**
	 * Stores the level to load once the covering transition finishes. paint loads it while in
	 * TIVL.
	 */
	public final void startTransition(int stageIndex, int difficulty, boolean autoPlay) {
		chooseTransition();
		this.stageIndex = stageIndex;
		this.difficulty = difficulty;
		this.autoPlay = autoPlay;
		ItemCard.resetSelection();
	}

	/**
	 * As written, VSTRIPESLIDE runs the arc wipe, HSTRIPESLIDE the horizontal strip slide, WIPE
	 * the growing horizontal stripes and STRIPESLIDE the vertical column slide.
	 */
	private final void chooseTransition() {
		gameState = TIVL;
		transitionDone = false;
		transitionStyle = transitionStyles[com.obvilio.util.GraphicsUtil.randomInt(
				transitionStyles.length, true)];
		switch (transitionStyle) {
		case TRANSITION_BARS:
			initBars();
			break;
		case TRANSITION_VSTRIPESLIDE:
			initWipe();
			break;
		case TRANSITION_HSTRIPESLIDE:
			initSlideH();
			break;
		case TRANSITION_WIPE:
			initStripSlide();
			break;
		case TRANSITION_STRIPESLIDE:
			initSlideV();
			break;
		default:
			break;
		}
	}

	private final boolean isTransitionDone() {
		return transitionDone;
	}

	private final void drawTransition(Graphics g) {
		switch (transitionStyle) {
		case TRANSITION_BARS:
			expandBars(g);
			break;
		case TRANSITION_VSTRIPESLIDE:
			expandWipe(g);
			break;
		case TRANSITION_HSTRIPESLIDE:
			slideHIn(g);
			break;
		case TRANSITION_WIPE:
			stripIn(g);
			break;
		case TRANSITION_STRIPESLIDE:
			slideVIn(g);
			break;
		default:
			break;
		}
	}

	/**
	 * In OTVL the loaded scene is drawn first and the cover shrinks over it. Once the cover is
	 * gone, finishTransition picks the next state.
	 */
	private final void drawWithTransition(Graphics g) {
		drawBackground(g);
		switch (transitionStyle) {
		case TRANSITION_BARS:
			contractBars(g);
			break;
		case TRANSITION_VSTRIPESLIDE:
			contractWipe(g);
			break;
		case TRANSITION_HSTRIPESLIDE:
			slideHOut(g);
			break;
		case TRANSITION_WIPE:
			stripOut(g);
			break;
		case TRANSITION_STRIPESLIDE:
			slideVOut(g);
			break;
		default:
			break;
		}
	}

	private final void drawBarsOpen(Graphics g) {
		g.setClip(0, 0, 176, 208);
		g.setColor(0);
		// Eleven bars centred at 8, 25, … 178, each 2 * fadeStep wide.
		for (int start = TRANSITION_BAR_HALF_WIDTH; start <= 184; start += TRANSITION_BAR_SPACING) {
			g.fillRect(start - fadeStep, 0, fadeStep << 1, 208);
		}
	}

	private final void initBars() {
		fadeStep = TRANSITION_BARS;
	}

	/**
	 * fadeStep goes from 1 to 8. On the ninth frame it would pass 8, so it is clamped and the
	 * cover is complete.
	 */
	private final void expandBars(Graphics g) {
		++fadeStep;
		if (fadeStep > TRANSITION_BAR_HALF_WIDTH) {
			fadeStep = TRANSITION_BAR_HALF_WIDTH;
			transitionDone = true;
		}

		drawBarsOpen(g);
	}

	private final void contractBars(Graphics g) {
		--fadeStep;
		if (fadeStep < 0) {
			fadeStep = TRANSITION_BARS;
			finishTransition();
		}

		drawBarsOpen(g);
	}

	/**
	 * The 292 by 346 ellipse at (-58, -69) is centred on (88, 104), the middle of the 176 by 208
	 * screen, and reaches past its corners. Six sectors start 60 degrees apart, so at 60 degrees
	 * each they fill the whole ellipse.
	 */
	private final void drawWipe(Graphics g) {
		g.setClip(0, 0, 176, 208);
		g.setColor(0);
		int cx = -58;
		int cy = -69;

		for (int i = 0; i < 6; ++i) {
			g.fillArc(cx, cy, 292, 346, 60 * i, wipeAngle);
		}

	}

	private final void initWipe() {
		wipeAngle = TRANSITION_BARS;
	}

	/**
	 * 10, 20, … 60 degrees; the seventh frame clamps to 60 and completes the cover.
	 */
	private final void expandWipe(Graphics g) {
		wipeAngle += WIPE_ANGLE_STEP;
		if (wipeAngle > WIPE_MAX_ANGLE) {
			wipeAngle = WIPE_MAX_ANGLE;
			transitionDone = true;
		}

		drawWipe(g);
	}

	private final void contractWipe(Graphics g) {
		wipeAngle -= WIPE_ANGLE_STEP;
		if (wipeAngle < 0) {
			wipeAngle = TRANSITION_BARS;
			finishTransition();
		}

		drawWipe(g);
	}

	/**
	 * Rows 8 pixels high, one every 16 pixels, come in from the left at slideX, and the rows
	 * between them come in from the right at -slideX, so both meet at zero.
	 */
	private final void drawSlideStrip(Graphics g) {
		Object unused = null;
		if (GameCanvas.checkFailed8())
			return;

		g.setClip(0, 0, 176, 208);
		g.setColor(0);
		int step = 16;
		int left = slideX;

		int y;
		for (y = 0; y < 208; y += step) {
			g.fillRect(left, y, 176, TRANSITION_BAR_HALF_WIDTH);
		}

		left = -slideX;

		for (y = TRANSITION_BAR_HALF_WIDTH; y < 208; y += step) {
			g.fillRect(left, y, 176, TRANSITION_BAR_HALF_WIDTH);
		}

	}

	private final void initSlideH() {
		slideX = -176;
	}

	/**
	 * slideX goes -156, -136, … -16, then 4, which is clamped to 0 and ends the cover after nine
	 * frames.
	 */
	private final void slideHIn(Graphics g) {
		slideX += 20;
		if (slideX > TRANSITION_BARS) {
			slideX = TRANSITION_BARS;
			transitionDone = true;
		}

		drawSlideStrip(g);
	}

	private final void slideHOut(Graphics g) {
		Object unused = null;
		if (GameCanvas.checkFailed15())
			return;

		slideX -= 20;
		if (slideX < -176) {
			slideX = -176;
			finishTransition();
		}

		drawSlideStrip(g);
	}

	/**
	 * Horizontal stripes centred at 8, 25, … up to 216, each 2 * stripeWidth tall.
	 */
	private final void drawStripeV(Graphics g) {
		g.setClip(0, 0, 176, 208);
		g.setColor(0);
		int start = TRANSITION_BAR_HALF_WIDTH;

		while (start <= 216) {
			g.fillRect(TRANSITION_BARS, start - stripeWidth, 176, stripeWidth << 1);
			start += TRANSITION_BAR_SPACING;
		}

	}

	private final void initStripSlide() {
		stripeWidth = TRANSITION_BARS;
	}

	private final void stripIn(Graphics g) {
		Object unused = null;
		if (GameCanvas.checkFailed8())
			return;

		++stripeWidth;
		if (stripeWidth > TRANSITION_BAR_HALF_WIDTH) {
			stripeWidth = TRANSITION_BAR_HALF_WIDTH;
			transitionDone = true;
		}

		drawStripeV(g);
	}

	private final void stripOut(Graphics g) {
		--stripeWidth;
		if (stripeWidth < 0) {
			stripeWidth = TRANSITION_BARS;
			finishTransition();
		}

		drawStripeV(g);
	}

	/**
	 * Columns 8 pixels wide, one every 16 pixels, drop in from the top at slideY, and the columns
	 * between them rise from below at -slideY.
	 */
	private final void drawScreenBack(Graphics g) {
		g.setClip(0, 0, 176, 208);
		g.setColor(0);
		int step = 16;
		int top = slideY;

		int x;
		for (x = 0; x < 176; x += step) {
			g.fillRect(x, top, TRANSITION_BAR_HALF_WIDTH, 208);
		}

		top = -slideY;

		for (x = TRANSITION_BAR_HALF_WIDTH; x < 176; x += step) {
			g.fillRect(x, top, TRANSITION_BAR_HALF_WIDTH, 208);
		}

	}

	private final void initSlideV() {
		slideY = -208;
	}

	/**
	 * slideY goes from -188 to -8 in steps of 20, then 12 clamps to 0, eleven frames in all.
	 */
	private final void slideVIn(Graphics g) {
		slideY += 20;
		if (slideY > TRANSITION_BARS) {
			slideY = TRANSITION_BARS;
			transitionDone = true;
		}

		drawScreenBack(g);
	}

	private final void slideVOut(Graphics g) {

		slideY -= 20;
		if (slideY < -208) {
			slideY = -208;
			finishTransition();
		}

		drawScreenBack(g);
	}

	/**
	 * The order matters. The view is prepared first, then actorCount is zeroed before cards and
	 * units are appended. The draw copy is taken before sortActors reorders actors, and the shake
	 * is stopped only once actorsCopy holds the new units.
	 */
	private final void loadLevel(int stage, int mode, boolean auto) {
		prepareView(stage, mode);
		resetLevelState();
		setTransitionFlags(auto);
		spawnCurrent();
		copyActors();
		sortActors();
		flushEngine();
		stopShake();
		waitForTransition();
	}

	/**
	 * paint calls loadLevel only after transitionDone is set, so the loop exits at once and OTVL
	 * begins removing the cover on the next frame.
	 */
	private final void waitForTransition() {
		try {
			while (!isTransitionDone()) {
				Thread.sleep(100L);
			}

			gameState = OTVL;
		} catch (Exception ex) {
		}

	}

	/**
	 * If the Controller is already running, a current entry of type 0 leads to INFTVL and any
	 * other type to the IPD delay. Otherwise, a stage script that starts leads to INFTVL and no
	 * match leads to IPD.
	 */
	private final void finishTransition() {
		Controller controller = Controller.getInstance();
		controller.setRunner(scriptRunner);
		if (controller.isRunning()) {
			if (controller.getCurrent().getType() == 0) {
				enterDefeat();
			} else {
				startDelayedExit();
			}
		} else {
			if (advanceStageScript()) {
				enterDefeat();
			} else {
				startDelayedExit();
			}
		}

		releaseState();
		com.obvilio.util.GraphicsUtil.hideMenu();
		com.obvilio.util.GraphicsUtil.setState(1, -1);
	}

	public void flushEngine() {
		engine.refresh();
		screen.setMarkersVisible(false);
		screen.setOverlayVisible(false);
	}

	private final void releaseState() {
		gameData.clearKeyState();
	}

	/**
	 * Insertion sort, descending by priority, so higher-priority actors take their turns first.
	 * Equal priorities keep the card-then-unit insertion order.
	 */
	private final void sortActors() {
		for (int i = 1; i < actorCount; ++i) {
			BattleUnit actor = actors[i];

			int j;
			for (j = i; j > 0
					&& actors[j - 1].getPriority() < actor.getPriority(); --j) {
				actors[j] = actors[j - 1];
			}

			actors[j] = actor;
		}

	}

	/**
	 * requestRefresh makes the first frame sort the draw order of the newly added actors.
	 */
	private final void resetLevelState() {
		clearMode();
		clearUpdatePending();
		requestRefresh();
		actorCount = 0;
		waiting = false;
	}

	/**
	 * Each true flag takes the next free card, configured with the flag index and the card slot.
	 * With flags {false, true, true}, card 0 gets index 1 and card 1 gets index 2. More than three
	 * true flags would run past the three cards.
	 */
	private final void setTransitionFlags(boolean auto) {
		boolean[] flags = GameData.getInstance().getFlags();
		int length = flags.length;
		int slot = 0;

		for (int i = 0; i < length; ++i) {
			if (flags[i]) {
				towers[slot].configure(i, slot, auto);
				towers[slot].setSlot(actorCount);
				actors[actorCount++] = towers[slot];
				sceneView.addItem(towers[slot]);
				++slot;
			}
		}

	}

	/**
	 * Adds the first getPickedCount units after the cards, each told its slot in actors. With two
	 * cards and two units, the units land in slots 2 and 3.
	 */
	private final void spawnCurrent() {
		BalanceTable table = BalanceTable.getInstance();

		int added = 0;
		int picked = table.getPickedCount();

		for (int i = 0; i < picked; ++i) {
			monsters[i].loadUnit(i);
			monsters[i].setTeam(actorCount);
			actors[actorCount++] = monsters[i];
			sceneView.addExtra(monsters[added++]);
		}

	}

	/**
	 * Copied before sortActors reorders actors, so the draw list keeps insertion order until the
	 * refresh sort runs.
	 */
	private final void copyActors() {
		System.arraycopy(actors, 0, actorsCopy, 0, actorCount);
	}

	/**
	 * Clears the per-level references and any open dialog. The tile engine is kept and is freed
	 * only by releaseEngine.
	 */
	public void release() {
		for (int i = 0; i < 3; ++i) {
			towers[i].resetItem();
		}

		for (int i = 0; i < 3; ++i) {
			monsters[i].clearUnitData();
		}

		sceneView.clearAll();

		for (int i = 0; i < actors.length; ++i) {
			actors[i] = null;
		}

		if (stages != null) {
			for (int i = 0; i < stages.length; ++i) {
				stages[i] = null;
			}
		}

		for (int i = 0; i < effects.length; ++i) {
			effects[i] = null;
		}

		for (int i = 0; i < actorsCopy.length; ++i) {
			actorsCopy[i] = null;
		}

		for (int i = 0; i < layerCache.length; ++i) {
			if (layerCache[i] != null) {
				for (int j = 0; j < layerCache[i].length; ++j) {
					layerCache[i][j] = null;
				}

				layerCache[i] = null;
			}
		}

		if (dialog != null) {
			dialog = null;
		}

	}

	public final void releaseEngine() {
		if (engine != null) {
			engine.destroy();
			engine = null;
		}

	}

	public final MainCanvas getGameData() {
		return gameData;
	}

	public final GameCanvas getScreenManager() {
		return screen;
	}

	private final boolean isScreenIdle() {
		return !screen.isRunning();
	}

	private final void resetScreen() {
		screen.advance();
	}

	private final void drawScreen(Graphics g) {
		screen.render(g);
	}

	private final void drawDialogFrame(Graphics g) {
		screen.paintOverlayMarkers(g);
	}

	public static final BattleScene getInstance() {
		if (sharedInstance == null) {
			sharedInstance = createInstance();
		}

		return sharedInstance;
	}

	/**
	 * Reuses the engine when it already holds this stage and mode. Otherwise the engine is
	 * destroyed and createView builds a new one from stageIndex.
	 */
	private final void prepareView(int stage, int mode) {
		if (mode == 1) {
			portrait = true;
		} else {
			portrait = false;
		}

		sceneView = HudPanel.getInstance();
		if (engine != null) {
			if (engine.isLoaded(stage, mode)) {
				engine.refresh();
				return;
			}

			engine.destroy();
			engine = null;
		}

		createView();
	}

	/**
	 * Builds the single shared instance with its six actor slots and twenty effect slots.
	 */
	private static BattleScene createInstance() {
		BattleScene canvas = new BattleScene();
		canvas.gameData = MainCanvas.getInstance();
		canvas.scriptRunner = new GameScriptAdapter(MainCanvas.getGraphics(), canvas);
		canvas.towers = new ItemCard[3];

		int i;
		for (i = 0; i < 3; ++i) {
			canvas.towers[i] = new ItemCard(canvas);
		}

		canvas.monsters = new Unit[3];

		for (i = 0; i < 3; ++i) {
			canvas.monsters[i] = new Unit(canvas);
		}

		canvas.actors = new BattleUnit[6];
		canvas.actorsCopy = new BattleUnit[6];
		canvas.effects = new TileSprite[20];
		canvas.sortActors();
		return canvas;
	}

	private BattleScene() {

	}

	/**
	 * Three frames in IPD before updateDelayed acts.
	 */
	private final void startDelayedExit() {
		gameState = IPD;
		timer = 3;
	}

	/**
	 * Decrements before testing, so a timer of 3 reports done on the third call.
	 */
	private final boolean tickTimer() {
		return --timer <= 0;
	}

	/**
	 * After the delay, a stage script that starts sends the scene to INFTVL. Otherwise GRD begins
	 * a new movement pass, unless the scene is already in GRD.
	 */
	private final void updateDelayed() {
		updateAllSprites();
		if (tickTimer()) {
			if (advanceStageScript()) {
				enterDefeat();
			} else if (gameState != GRD) {
				resetToTitle();
			}
		}

	}

	private final void startMode() {
		gameState = REWARDSHOW;
		timer = 6;
	}

	private final void updateFinishDelay() {
		updateAllSprites();
		if (tickTimer()) {
			restartTurn();
		}

	}

	private final void restartTurn() {
		Object unused = null;
		if (GameCanvas.checkFailed8())
			return;

		gameState = STRT;
		advanceActor();
	}

	/**
	 * Returns the slotIndex of the first picked unit whose unit data id is in the listed set, or
	 * -1 if there is none. Any exception is printed and also gives -1.
	 */
	public int findTowerIndex() {
		Object unused = null;
		if (GameCanvas.checkFailed15())
			return 0;

		try {
			for (int i = 0; i < BalanceTable.getInstance()
					.getPickedCount(); ++i) {
				switch (monsters[i].unitData.getId()) {
				case 30:
				case 32:
				case 33:
				case 49:
				case 50:
				case 51:
				case 52:
				case 53:
				case 54:
				case 60:
					return monsters[i].slotIndex;
				default:
					break;
				}
			}
			return -1;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return -1;
	}

	/**
	 * Checks all three units that have unit data, not only the picked ones, and returns the unitId
	 * of the first one whose id is in the same set, or -1.
	 */
	public int findTowerId() {
		for (int i = 0; i < monsters.length; ++i) {
			if (monsters[i].unitData != null) {
				switch (monsters[i].unitData.getId()) {
				case 30:
				case 32:
				case 33:
				case 49:
				case 50:
				case 51:
				case 52:
				case 53:
				case 54:
				case 60:
					return monsters[i].unitId;
				default:
					break;
				}
			}
		}

		return -1;
	}

	/** A finished map script hands its action's mode (param 4) to the battle. */
	public void applyAction(int[] args) {
		pendingAction = args.length > 4 ? args[4] : 0;
	}

	public void setStageScriptIndex(int index) {
		stageScriptIndex = index;
	}

	/**
	 * Asks the current stage whether it matches the slot and id found above. A null stages array
	 * or a bad index is caught and counts as no match.
	 */
	public boolean tryRunScript() {
		try {
			if (stages[stageScriptIndex].matches(findTowerIndex(), findTowerId())) {
				return true;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return false;
	}

	public void runStageScripts() {
		ScriptReader[] scripts = stages[stageScriptIndex].getScripts();
		if (scripts != null) {
			Controller.getInstance().run(scripts, scriptRunner);
		}

	}

	/**
	 * Returns true when a stage script was started. Example with two stages: a match at index 0
	 * runs its scripts and moves the index to 1; a later match at index 1 runs its scripts and
	 * sets stages to null; the next call resets the index to 0 and returns false.
	 */
	public boolean advanceStageScript() {
		if (stages != null && stages.length != 0) {
			boolean matched = tryRunScript();
			if (!matched) {
				return false;
			} else {
				runStageScripts();
				if (stageScriptIndex < stages.length - 1) {
					++stageScriptIndex;
					return true;
				} else {
					if (stageScriptIndex == stages.length - 1) {
						stages = null;
						return true;
					} else {
						return false;
					}
				}
			}

		} else {
			stageScriptIndex = TRANSITION_BARS;
			return false;
		}
	}

	/**
	 * Replaces any open dialog with a timed message.
	 */
	public final void showText(String text) {
		dialog = TextMenuScreen.getInstance(this);
		dialog.showTimedMessage(text, 10);
	}

	public final void showTitleAndText(String title, String text) {
		dialog = TextMenuScreen.getInstance(this);
		dialog.showTextPages(title, text);
	}

	public final int getLastResult() {
		return lastResult;
	}

	public final void showThreeLines(String first, String second, String third) {
		Object unused = null;
		if (GameCanvas.checkFailed8())
			return;

		MainCanvas.getInstance().clearKeyState();
		dialog = TextMenuScreen.getInstance(this);
		String[] lines = new String[] { first, second, third };
		dialog.showDelayedLines(lines, 0);
	}

	public final boolean isDialogClear() {
		return dialog == null;
	}

	/**
	 * Linear search over the live actors, returning the first one with that id, or null if there
	 * is none.
	 */
	public final BattleUnit findActorById(int id) {
		Object unused = null;
		if (GameCanvas.checkFailed15())
			return null;

		for (int i = 0; i < actorCount; ++i) {
			if (actors[i].id == id) {
				return actors[i];
			}
		}

		return null;
	}

	/**
	 * INFTVL updates the Controller each frame until its script stops, then returns to GRD and
	 * calls requestStop.
	 */
	private final void enterDefeat() {
		gameState = INFTVL;
	}

	private final void updateIdleCheck() {
		updateAllSprites();
		Controller controller = Controller.getInstance();
		controller.update();
		if (!controller.isRunning()) {
			resetToTitle();
			requestStop();
		}

	}

	/**
	 * (width - 176) >> 1 centres the view horizontally and height - 208 aligns it to the bottom; a
	 * 240 by 320 map gives (32, 112). The tile set is chosen as stageIndex + 40.
	 */
	private void createView() {
		engine = new com.obvilio.engine.TileMap(176, 208);
		engine.setLooping(false);
		engine.setBuffered(true);
		engine.setTileSet(stageIndex + 40);
		int width = engine.getWidth();
		int height = engine.getHeight();
		engine.setViewport(width - 176 >> 1, height - 208);
	}
}
