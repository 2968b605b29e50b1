/*
 * Runs a turn-based battle as a frame-driven state machine: paint is called each frame, and the
 * value of state picks what it renders and which single step it advances. startBattle picks a
 * random screen transition. Once the transition covers the screen, startStage loads heroes and
 * enemies into actors, the transition plays out, and finishEffects runs the battle scripts. Rounds
 * alternate between GS_NEW, where each able actor prepares a command in actors order, and
 * GS_BATTLE, where each actor that can attack acts, with timed waits in between. Menu actions set
 * by units end the battle in defeat or victory, and both paths close with a transition back to the
 * world.
 */
package com.obvilio.game;

import javax.microedition.lcdui.Graphics;

import com.obvilio.db.BuffInfo;
import com.obvilio.db.GameData;
import com.obvilio.db.ItemInfo;
import com.obvilio.engine.Animation;
import com.obvilio.gameUtil.InputListener;
import com.obvilio.script.GameScript;
import com.obvilio.script.ScriptReader;
import com.obvilio.util.GameUiUtil;

/**
 * Singleton reached through getInstance, and passed to DialogPanel.getInstance as the panel's
 * listener so that closed dialogs come back through onDialogResult.
 */
public class BattleField implements InputListener {
	private static final int GS_NEW = 0;

	private static final int GS_BATTLE = 1;

	private static final int GS_MESSAGE = 2;

	private static final int GS_TEXT = 3;

	private static final int GS_END = 4;

	private static final int GS_RESET = 6;

	private static final int GS_EMPTY = 7;

	private static final int GS_FORWARD = 8;

	private static final int GS_STAGE = 9;

	private static final int GS_TRANS = 10;

	private static final int GS_ESCAPE = 11;

	private static final int GS_BACK = 12;

	private static final int GS_RESULT = 13;

	private static final int GS_RETURN = 14;

	private static final int GS_ALERT = 15;

	/**
	 * Battle texts picked by index: 0 is shown when the reward screen starts, 2 and 3 wrap the
	 * experience line, 4 and 5 wrap the coin line, and 2 also starts each item line.
	 */
	private static final String[] messages = { "\u9003\u8dd1\u6210\u529f\uff01",
			"\u5931\u8d25\u4e86\uff01\u8bf7\u91cd\u65b0\u5f00\u59cb", "\u83b7\u5f97\uff1a", "\u7ecf\u9a8c", "\u91d1\u94b1\uff1a", "\u94b1" };

	/**
	 * Current step of the battle flow, one of the GS_ values; paint switches on it, and most
	 * transitions happen by assigning it.
	 */
	protected int state;

	/**
	 * Set to 2 at each loadEnemies and raised to 3 when any loaded enemy reports isStatusClear.
	 */
	private int formationMode = 2;

	/**
	 * Static, so any code can ask for a full repaint; paint reads it only in GS_NEW and clears it
	 * after redrawing.
	 */
	public static boolean needRedraw;

	public void requestRedraw() {
		needRedraw = true;
	}

	/**
	 * GS_STAGE and GS_RETURN draw only the covering transition; GS_NEW redraws the full scene only
	 * when needed; the other branches draw the scene through renderFrame (GS_TRANS through
	 * drawEndScreen) before ticking. Any exception in a frame is printed and swallowed, so the
	 * next frame still runs.
	 */
	public final void paint(Graphics g) {
		try {
			switch (state) {
			case GS_NEW:
				// In the command phase the scene is repainted only while the current actor is busy
				// or a redraw was requested; otherwise only that actor's portrait is drawn this
				// frame.
				if (this.actors[this.currentIndex].isBusy() || needRedraw) {
					this.renderFrame(g);
					needRedraw = false;
				}
				this.drawCurrentActor(g);
				this.updateActors();
				break;

			case GS_BATTLE:
				this.renderFrame(g);
				this.drawActors(g);
				this.updateAndCheck();
				this.updateGameData();
				break;

			case GS_MESSAGE:
				this.renderFrame(g);
				this.tickWait();
				break;

			case GS_TEXT:
				this.renderFrame(g);
				this.tickFlash();
				break;
			case GS_END:
				this.renderFrame(g);
				this.tickResult();
				break;

			case GS_RESET:
				this.renderFrame(g);
				this.tickEffect();
				break;

			case GS_EMPTY:
				this.renderFrame(g);
				this.tickEnd();
				break;

			case GS_FORWARD:
				this.renderFrame(g);
				this.updateTimedState();
				break;

			case GS_STAGE:
				this.drawEffectFrame(g);
				// The transition-in keeps drawing until it reports the screen covered; the stage
				// is then built with the arguments that startBattle saved.
				if (this.effectDone) {
					this.startStage(this.pendingIndex, this.pendingCount, this.pendingFlag);
				}
				break;

			case GS_TRANS:
				this.drawEndScreen(g);
				break;

			case GS_ESCAPE:
				this.renderFrame(g);
				this.tickWaitState();
				break;

			case GS_BACK:
				this.renderFrame(g);
				this.tickAndFinish();
				break;
			case GS_RESULT:
				this.renderFrame(g);
				this.showResults(g);
				this.tickFlash();
				break;

			case GS_RETURN:
				this.drawEffectFrame(g);
				// After the closing transition covers the screen, the world view resumes, music 1
				// starts, and resetEffect primes the counters so the transition can play out from
				// fully covered.
				if (this.effectDone) {
					this.hud.enterWorld();
					GameUiUtil.playMusic(1, -1);
					this.resetEffect();
				}
				break;

			case GS_ALERT:
				this.renderFrame(g);
				this.updateAllActors();
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reached when the alert raised by enterEscapeFail is dismissed in GS_ALERT.
	 */
	private void stepCurrentActor() {
		this.actors[this.currentIndex].finishTurn();
	}

	private final void renderFrame(Graphics g) {
		// Shake is advanced first so that the background and the units in this frame use offsets
		// from the same tick.
		this.updateShake();
		this.engineCanvas.setViewOffset(0, 0);
		this.renderBackground(g);
		// The background effect sprite is drawn here only for stage 4 while exactly one hero slot
		// is cleared; renderActors can also draw it between units.
		if (this.engineCanvas.stageId == 4
				&& GameProgress.getInstance().countCleared() == 1) {
			this.renderEffect(g);
		}

		this.drawGameData(g);
		// Stage 4 draws the pause overlay and the units beneath the HUD layers; other stages draw
		// the layers first and then the overlay and units on top.
		if (this.engineCanvas.stageId == 4) {
			g.setClip(0, 0, 240, 320);
			this.renderOverlay(g);
			this.renderActors(g);
			this.renderLayers(g);
		} else {
			this.renderLayers(g);
			this.renderOverlay(g);
			this.renderActors(g);
		}

		// Effects are stepped, finished ones are dropped, and the rest are drawn last, above
		// everything else; a sprite whose lastFrame is true after stepping is not drawn again.
		this.renderDialog(g);
		this.updateEffects();
		this.removeFinishedEffects();
		this.drawEffects(g, 0);
	}

	/**
	 * Looping animation created by configureStage for stage 4 only; it is null in other stages,
	 * which renderEffect tolerates.
	 */
	public Sprite effectSprite;

	/**
	 * Each draw also steps the animation, so if both renderFrame and renderActors draw the sprite
	 * in one frame, it advances twice.
	 */
	public void renderEffect(Graphics g) {
		if (this.effectSprite != null) {
			this.effectSprite.paint(g, 0, 0, 0);
			this.effectSprite.step();
		}
	}

	/**
	 * Set by pause; it hides the HUD layers through isInteractive and makes renderOverlay draw a
	 * layer at alpha level 75.
	 */
	private boolean paused;

	public void pause() {
		this.paused = true;
	}

	public void resume() {
		this.paused = false;
	}

	public void renderOverlay(Graphics g) {
		if (this.paused) {
			GameUiUtil.setAlphaLevel(0, 75);
			GameUiUtil.drawBufferRegion(g, 0, 240, 0, 0, 240, 320, true);
		}
	}

	private final void renderLayers(Graphics g) {
		// The layers are hidden while paused, in GS_EMPTY and GS_TRANS, and whenever a dialog is
		// open.
		if (!this.isInteractive()) {
			return;
		}
		if (this.dialog == null) {
			this.layers.paint(g);
		}
	}

	/**
	 * False in the script phase (GS_EMPTY) and during the transition play-out (GS_TRANS);
	 * otherwise true unless paused.
	 */
	public boolean isInteractive() {
		switch (this.state) {
		case GS_EMPTY:
		case GS_TRANS:
			return false;

		default:
			return !this.paused;
		}
	}

	/**
	 * Splits the line into a name and a message at the first separator character, and picks the
	 * dialog frame from the tens digit of id, passing the units digit as the index; for example,
	 * id 23 gives section 2 and index 3.
	 */
	public void showNamedDialog(int id, String text, int portrait, int speaker) {
		int section = id / 10;
		int index = id % 10;
		int sep = text.indexOf("\uff1a");
		String name = text.substring(0, sep);
		String msg = text.substring(sep + 1);
		this.showNamedDialog(GameConfig.getInstance().lookupFrameA(section), name, msg, index, portrait);
	}

	/**
	 * Three reusable hero units, refilled by loadHeroes for each battle.
	 */
	private BattleScene[] heroes;

	/**
	 * Three reusable enemy units, refilled by loadEnemies from GameConfig.
	 */
	public BattleStage[] enemies;

	private BattleHud layers;

	public com.obvilio.util.BitmapFont uiLayer;

	/**
	 * Filled with heroes, then enemies, then reordered by descending getLevel; only the first
	 * actorCount entries are valid, and turn order walks this array.
	 */
	public BattleUnit[] actors;

	private int actorCount;

	/**
	 * Index into actors of the unit whose turn it is; it is -1 before a pass, so searches that
	 * pre-increment start at 0.
	 */
	public int currentIndex;

	/**
	 * Same units as actors, reordered by getRecoilOffset for drawing; it is kept separate so that
	 * drawing order does not disturb turn order.
	 */
	private BattleUnit[] sortedActors;

	private static BattleField instance;

	private GameCanvas hud;

	/**
	 * True when the stage was configured with difficulty 1; after a defeat it decides between
	 * returning to the world and showing the fail screen.
	 */
	private boolean hardMode;

	/**
	 * Frame countdown used by the timed states and consumed by tickCounter.
	 */
	private int timer;

	public GameScript scriptRunner;

	/**
	 * Battle script conditions, checked in order by advanceScript; set to null once the last one
	 * has fired.
	 */
	public Condition[] scripts;

	/**
	 * Index of the next condition in scripts to test.
	 */
	public int scriptIndex;

	/**
	 * Open dialog panel, or null; several flows wait for it to become null, which onDialogResult
	 * does when the player closes the panel.
	 */
	private com.obvilio.gameUtil.DialogPanel dialog;

	public void resetToStart() {
		this.state = GS_NEW;
	}

	/**
	 * Victory path: waits 10 frames in GS_BACK before the rewards are built.
	 */
	private final void enterTimeoutState() {
		this.timer = 10;
		this.state = GS_BACK;
	}

	/**
	 * Example: after enterTimeoutState, the tenth call finds the timer at zero and begins the
	 * reward dialogs.
	 */
	private final void tickAndFinish() {
		this.updateAllActors();
		if (this.tickCounter()) {
			this.beginBattleEnd();
		}
	}

	/**
	 * Defeat path: the next paint in GS_RESULT calls showResults.
	 */
	private final void enterEndState() {
		this.state = GS_RESULT;
	}

	private final void showResults(Graphics g) {
		this.beginResults();
	}

	private final void showText(String text) {
		this.showMessage(text);
	}

	/**
	 * closeFirst is passed through as given: reward lists pass true, and label groups from
	 * advanceStrings pass false.
	 */
	private final void showChoices(String[] items, int count, boolean closeFirst) {
		this.dialog = com.obvilio.gameUtil.DialogPanel.getInstance(this);
		this.dialog.showList(items, count, closeFirst);
	}

	private final void showRewards(String[] items, int[] colors, int count, boolean closeFirst) {
		this.dialog = com.obvilio.gameUtil.DialogPanel.getInstance(this);
		this.dialog.showColoredList(items, colors, count, closeFirst);
	}

	private final void renderDialog(Graphics g) {
		if (this.dialog != null) {
			this.dialog.paint(g);
		}
	}

	/**
	 * Called when the dialog panel closes; the panel reference is dropped first so that
	 * isDialogClear turns true and the flows waiting on it can continue.
	 */
	public void onDialogResult(int action) {
		this.dialog = null;
		this.lastArg = action;

		switch (this.state) {
		// Reward and escape dialogs: each close shows the next label group. After the last unit,
		// the closing transition starts, the stage is released, one world script step runs, and 10
		// minutes come off the countdown.
		case GS_MESSAGE:
			if (this.advanceStrings()) {
				this.chooseEffectResult();
				this.clearStage();
				ScriptHost.getInstance().runStep(GameCanvas.getWorld().scriptRunner);
				GameCanvas.clock.reduceCountdownMinutes(10);
			}
			break;

		case GS_RESET:
			if (this.advanceStrings()) {
				this.chooseEffectResult();
				this.clearStage();
				ScriptHost.getInstance().runStep(GameCanvas.getWorld().scriptRunner);
				GameCanvas.clock.reduceCountdownMinutes(10);
			}
			break;

		// In the script phase the label groups are paged through, and reaching the end changes
		// nothing else.
		case GS_EMPTY:
			this.advanceStrings();
			break;

		// The escape-failed alert ends the current actor's turn once it is dismissed.
		case GS_ALERT:
			this.stepCurrentActor();
			break;
		}
	}

	/**
	 * Remaining shake frames; updateShake counts them down.
	 */
	public int shakeTime;

	public int shakeAmount;

	public int shakeOffset;

	/**
	 * Stores the shake for the background and passes it to every drawn unit; null slots are
	 * skipped, and any exception is printed and ignored.
	 */
	public final void setShake(int duration, int amount) {
		this.shakeTime = duration;
		this.shakeAmount = amount;

		int i = 0;
		try {
			for (; i < this.sortedActors.length; i++) {
				if (this.sortedActors[i] != null) {
					this.sortedActors[i].setShake(duration, amount);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stops at the first null slot, because copyActors fills sortedActors from the front.
	 */
	private final void resetShake() {
		this.shakeTime = 0;
		this.shakeOffset = 0;

		for (int i = 0; i < this.sortedActors.length; i++) {
			if (this.sortedActors[i] == null) {
				return;
			}
			this.sortedActors[i].clearShake();
		}
	}

	private final boolean isShakeIdle() {
		return this.shakeTime <= 0;
	}

	/**
	 * While frames remain, the offset flips sign each frame. Example: setShake(4, 3) gives -3, 3,
	 * -3, 3 over the next four frames, then 0.
	 */
	private final void updateShake() {
		if (this.shakeTime > 0) {
			if ((--this.shakeTime & 1) == 0) {
				this.shakeOffset = this.shakeAmount;
			} else {
				this.shakeOffset = -this.shakeAmount;
			}
		} else {
			this.shakeOffset = 0;
		}

		// Each unit's own shake is ticked too, up to the first empty slot.
		for (int i = 0; i < this.sortedActors.length; i++) {
			if (this.sortedActors[i] == null) {
				return;
			}

			this.sortedActors[i].tickShake();
		}
	}

	/**
	 * Tile map drawn as the background; it is kept across battles when configureStage finds that
	 * it already holds the requested stage.
	 */
	public com.obvilio.engine.TileMap engineCanvas;

	public int sourceValue;

	private final void renderBackground(Graphics g) {
		this.engineCanvas.paint(g, this.shakeOffset, false);
	}

	/**
	 * Sorting happens lazily here, only after markSortPending, so units whose recoil changed are
	 * drawn in the new order on the next frame.
	 */
	private final void renderActors(Graphics g) {
		if (this.isSortPending()) {
			this.sortActors();
		}
		int n = this.actorCount;
		BattleUnit[] a = this.sortedActors;

		for (int i = 0; i < n; i++) {
			// Only units whose isBlocked returns true are drawn, each with its own shake offset
			// and a full-screen clip.
			if (a[i].isBlocked()) {
				g.setClip(0, 0, 240, 320);
				a[i].drawUnit(g, a[i].getShakeOffset());
			}

			// A unit with animator id 63 gets the background effect sprite drawn right after it,
			// so later units are drawn over the sprite.
			if (a[i].animator.getId() == 63) {
				this.renderEffect(g);
			}
		}
	}

	private boolean sortPending;

	/**
	 * Stable insertion sort of the first actorCount entries by ascending getRecoilOffset. Example:
	 * offsets 5, 2, 5 become 2, 5, 5, with the two 5s in their original order.
	 */
	private final void sortActors() {
		int n = this.actorCount;
		BattleUnit[] a = this.sortedActors;

		for (int i = 1; i < n; i++) {
			BattleUnit u = a[i];
			int off = u.getRecoilOffset();
			int j = i;

			for (; j > 0 && a[j - 1].getRecoilOffset() > off; j--) {
				a[j] = a[j - 1];
			}

			a[j] = u;
		}
		this.clearSortPending();
	}

	public final void markSortPending() {
		this.sortPending = true;
	}

	private final void clearSortPending() {
		this.sortPending = false;
	}

	private final boolean isSortPending() {
		return this.sortPending;
	}

	/**
	 * Draws each unit's overlay in drawing order during the action phase.
	 */
	private final void drawActors(Graphics g) {
		int n = this.actorCount;
		BattleUnit[] a = this.sortedActors;

		for (int i = 0; i < n; i++) {
			a[i].drawOverlay(g);
		}
	}

	private final void drawCurrentActor(Graphics g) {
		try {
			this.actors[this.currentIndex].drawPortrait(g);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Starts a new command phase from the first able actor; if none can act, it falls straight
	 * through to the action phase.
	 */
	private final void restartLevel() {
		this.state = GS_NEW;
		this.currentIndex = -1;
		this.advanceToNextActor();
	}

	/**
	 * Command-phase tick: every unit animates, the current one handles readiness, and then any
	 * pending transition request is resolved.
	 */
	private final void updateActors() {
		this.updateAllActors();
		this.stepCurrentUpdate();
		this.checkTransition();
	}

	private boolean transitionPending;

	private final void setTransitionPending() {
		this.transitionPending = true;
	}

	private final void clearTransitionPending() {
		this.transitionPending = false;
	}

	/**
	 * Set through requestTransition. If the current actor has a pending hit, it acts at once in
	 * GS_BATTLE; otherwise the next actor is prepared.
	 */
	private final void checkTransition() {
		if (this.transitionPending) {
			if (this.actors[this.currentIndex].hasPendingHit()) {
				this.state = GS_BATTLE;
				this.startActor();
				this.clearTransitionPending();
			} else {
				this.clearTransitionPending();
				this.advanceToNextActor();
			}
		}
	}

	public final void requestTransition() {
		this.setTransitionPending();
	}

	private final void stepCurrentUpdate() {
		this.actors[this.currentIndex].onReady();
	}

	/**
	 * When no actor remains, the command phase ends and the action phase begins with the first
	 * unit that can attack.
	 */
	private final void advanceToNextActor() {
		this.currentIndex = this.findNextActor();
		if (this.currentIndex == -1) {
			this.endAllActors();
		} else {
			this.startCurrentActor();
		}
	}

	/**
	 * Scans forward from currentIndex + 1 for a unit whose canUseItem is true. Example: with four
	 * actors where only 0 and 2 are able, -1 gives 0, 0 gives 2, and 2 gives -1.
	 */
	private final int findNextActor() {
		int i = this.currentIndex;

		do {
			i++;
			if (i >= this.actorCount) {
				return -1;
			}
		} while (!this.actors[i].canUseItem());

		return i;
	}

	private final void startCurrentActor() {
		this.actors[this.currentIndex].onPrepare();
	}

	private final void updateAllActors() {
		// The null checks cover the frames after clearStage, which empties actors without
		// resetting actorCount.
		if (this.actors == null) {
			return;
		}

		int n = this.actorCount;
		BattleUnit[] a = this.actors;

		for (int i = 0; i < n; i++) {
			if (a[i] != null) {
				a[i].tickAndAdvance();
			}
		}
	}

	/**
	 * Scans backward from currentIndex - 1 for a hero (BattleScene) whose canUseItem is true, or
	 * returns -1 if there is none.
	 */
	private final int findPrevCharacter() {
		int i = this.currentIndex;
		BattleUnit[] a = this.actors;

		do {
			if (--i < 0) {
				return -1;
			}
		} while (!(a[i] instanceof BattleScene) || !a[i].canUseItem());

		return i;
	}

	/**
	 * Stays on the current actor when no earlier hero can act, and re-runs that actor's
	 * preparation in either case.
	 */
	private final void moveToPrevCharacter() {
		int id = this.findPrevCharacter();
		this.currentIndex = id == -1 ? this.currentIndex : id;
		this.startCurrentActor();
	}

	public final void moveToPrevCharacter2() {
		this.moveToPrevCharacter();
	}

	/**
	 * Begins the action phase: state becomes GS_BATTLE and the search restarts from index 0.
	 */
	private final void endAllActors() {
		this.state = GS_BATTLE;
		this.currentIndex = -1;
		this.advanceActor();
	}

	/**
	 * Action-phase tick: animate all units, advance their states, then check whether the current
	 * step has finished.
	 */
	private final void updateAndCheck() {
		this.updateAllActors();
		this.stepAllActors();
		this.checkFinish();
	}

	/**
	 * A menu action is handled only once all blocking work is done (see canFinish); if handling
	 * returns false, the flow waits six frames in GS_ESCAPE before the next actor.
	 */
	private final void checkFinish() {
		if (this.canFinish() && this.state != GS_NEW
				&& !this.handleMenuAction()) {
			this.enterRewardState();
		}
	}

	/**
	 * True when the screen no longer shakes, no dialog is open, the shared effect player is idle,
	 * and every unit reports canAct.
	 */
	private final boolean canFinish() {
		return this.isShakeIdle() && this.isDialogClear() && this.isGameDataReady()
				&& this.allActorsDone();
	}

	/**
	 * True when actorCount is zero, since the loop then checks nothing.
	 */
	private final boolean allActorsDone() {
		int n = this.actorCount;
		BattleUnit[] a = this.actors;

		for (int i = 0; i < n; i++) {
			if (!a[i].canAct()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Like advanceToNextActor, but selects by canAttack; once none is left, the round moves to its
	 * result step.
	 */
	private final void advanceActor() {
		this.currentIndex = this.findNextPlayable();
		if (this.currentIndex == -1) {
			this.enterResultState();
		} else {
			this.startActor();
		}
	}

	private final int findNextPlayable() {
		int i = this.currentIndex;

		do {
			i++;
			if (i >= this.actorCount) {
				return -1;
			}

		} while (!this.actors[i].canAttack());
		return i;
	}

	private final void startActor() {
		this.actors[this.currentIndex].advanceAndPlan();
	}

	private final void stepAllActors() {
		int n = this.actorCount;
		BattleUnit[] a = this.actors;

		for (int i = 0; i < n; i++) {
			a[i].tickState();
		}
	}

	/**
	 * End of round: every unit updates its view and active units update their statuses, then
	 * tickResult waits for all of them.
	 */
	private final void enterResultState() {
		this.state = GS_END;
		this.prepareActors();
		this.finishActors();
	}

	/**
	 * Once every unit reports canAct, a three-frame wait leads to a new command phase or to a
	 * script.
	 */
	private final void tickResult() {
		this.updateAllActors();
		this.stepAllActors();
		if (this.allActorsDone()) {
			this.enterBattleState();
		}
	}

	private final void prepareActors() {
		int n = this.actorCount;
		BattleUnit[] a = this.actors;

		for (int i = 0; i < n; i++) {
			a[i].updateView();
		}
	}

	private final void finishActors() {
		int n = this.actorCount;
		BattleUnit[] a = this.actors;

		for (int i = 0; i < n; i++) {
			if (a[i].isActive()) {
				a[i].updateStatuses();
			}
		}
	}

	/**
	 * 0 for none, 1 to check for defeat, 2 to check for victory; set by the public setters and
	 * consumed by handleMenuAction.
	 */
	private int menuAction;

	public final void setMenuActionOne() {
		this.menuAction = 1;
	}

	public final void setMenuActionTwo() {
		this.menuAction = 2;
	}

	public final void clearMenuAction() {
		this.menuAction = 0;
	}

	/**
	 * Returns true when the flow was redirected, so that checkFinish must not move on. With no
	 * action set, it returns true only when state is GS_RESET, so a reward screen started during
	 * this frame is not replaced by GS_ESCAPE.
	 */
	private final boolean handleMenuAction() {
		switch (this.menuAction) {
		case 1:
			this.clearMenuAction();
			return this.handleActionOne();

		case 2:
			this.clearMenuAction();
			return this.handleActionTwo();
		}

		return this.state == GS_RESET;
	}

	/**
	 * Action 1 ends the battle in GS_RESULT only when no hero is alive; otherwise play continues.
	 */
	private final boolean handleActionOne() {
		if (!this.hasCharacterAlive()) {
			this.enterEndState();
			return true;
		}
		return false;
	}

	/**
	 * Action 2 starts the ten-frame victory wait only when no enemy is alive.
	 */
	private final boolean handleActionTwo() {
		if (!this.hasEnemyAlive()) {
			this.enterTimeoutState();
			return true;
		}
		return false;
	}

	private final boolean hasCharacterAlive() {
		for (int i = 0; i < this.actorCount; i++) {
			if (this.actors[i] instanceof BattleScene && this.actors[i].isAlive()) {
				return true;
			}
		}
		return false;
	}

	private final boolean hasEnemyAlive() {
		for (int i = 0; i < this.actorCount; i++) {
			if (this.actors[i] instanceof BattleStage && this.actors[i].isAlive()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Escape path: shows message 0, then through onDialogResult in GS_RESET pages each unit's
	 * labels at rewardLevel 0 before returning to the world.
	 */
	public final void startRewardScreen() {
		this.state = GS_RESET;
		this.currentIndex = -1;
		this.rewardLevel = 0;
		this.showText(messages[0]);
	}

	/**
	 * The dismissal of this alert is handled by onDialogResult in GS_ALERT.
	 */
	public final void enterEscapeFail() {
		this.state = GS_ALERT;
		this.showText("\u9003\u8dd1\u5931\u8d25");
	}

	/**
	 * Return to the world after a hard-mode defeat: release the battle units, switch the canvas
	 * back, prime the transition counters, run one world script step, take 10 minutes off the
	 * countdown, and start music 1.
	 */
	private final void finishRound() {
		this.clearStage();
		this.hud.enterWorld();
		this.resetEffect();
		ScriptHost.getInstance().runStep(GameCanvas.getWorld().scriptRunner);
		GameCanvas.clock.reduceCountdownMinutes(10);
		GameUiUtil.playMusic(1, -1);
	}

	/**
	 * Defeat outside hard mode: release the battle units and pass menu action 8 to the canvas.
	 */
	private final void showFailScreen() {
		this.clearStage();
		this.hud.handleMenuAction(8);
	}

	private final void tickEffect() {
		updateAllActors();
	}

	/**
	 * Defeat: in hard mode, the first unit with unitId 2 or less is made idle and its level-0
	 * labels are fetched before returning to the world; otherwise the fail screen is shown. Both
	 * branches run in the same paint call that set the state.
	 */
	private final void beginResults() {
		this.state = GS_TEXT;
		this.currentIndex = -1;
		this.rewardLevel = 0;

		if (this.hardMode) {
			for (int i = 0; i < actors.length; i++) {
				if (actors[i] != null && actors[i].unitId <= 2) {
					actors[i].enterIdle();
					actors[i].getLabels(0);
					break;
				}
			}
			this.finishRound();
		} else {
			this.showFailScreen();
		}
	}

	private final void tickFlash() {
		updateAllActors();
	}

	/**
	 * Victory: tally experience, reward level, items and coins, then show them as one coloured
	 * list, whose close continues in onDialogResult under GS_MESSAGE. The reward level needs
	 * expEarned, and the texts need all the tallies, so the order is fixed.
	 */
	private final void beginBattleEnd() {
		this.state = GS_MESSAGE;
		this.currentIndex = -1;
		this.sumExp();
		this.computeRewardLevel();
		this.collectItems();
		this.sumCoins();
		this.buildRewardTexts();
		this.showRewards(this.rewardTexts, this.rewardIcons, this.rewardCount, true);
	}

	private int coinsEarned;

	/**
	 * Sums getTeamCount over all units and credits the total to GameProgress at once.
	 */
	private final void sumCoins() {
		this.coinsEarned = 0;
		for (int i = 0; i < this.actorCount; i++) {
			this.coinsEarned += actors[i].getTeamCount();
		}

		GameProgress.getInstance().addCoins(this.coinsEarned);
	}

	/**
	 * Item ids won in the last battle, packed from index 0, with -1 in the unused slots.
	 */
	private int[] collectedItems = new int[20];

	/**
	 * All 20 slots are reset first so that buildRewardTexts can skip the -1 entries. Ids of -1 or
	 * 0 are ignored; each kept id increments the star count when isValidSlot accepts it and the
	 * level count otherwise.
	 */
	private final void collectItems() {
		for (int i = 0; i < 20; i++) {
			this.collectedItems[i] = -1;
		}
		GameProgress progress = GameProgress.getInstance();
		int idx = 0;

		for (int i = 0; i < this.actorCount; i++) {
			int[] items = actors[i].getStatArray();
			if (items != null) {
				for (int j = 0; j < items.length; j++) {
					if (items[j] != -1 && items[j] != 0) {
						this.collectedItems[idx++] = items[j];
						if (com.obvilio.util.GameUiUtil.isValidSlot(items[j])) {
							progress.incrementStar(items[j]);
						} else {
							progress.incrementLevel(items[j]);
						}
					}
				}
			}
		}
	}

	private String[] rewardTexts = new String[20];

	private int[] rewardIcons = new int[20];

	private int rewardCount;

	/**
	 * Builds the experience line and the coin line with icon -1, then one line per collected id.
	 * Ids that isValidSlot rejects are looked up as buffs and the rest as items, using the entry's
	 * colour and name, or -1 and an empty name when the entry is missing. rewardCount ends as 2
	 * plus the number of items.
	 */
	private final void buildRewardTexts() {
		this.rewardCount = 0;
		StringBuffer sb = com.obvilio.util.GameUiUtil.getTextBuffer();

		sb.append(messages[2]);
		sb.append(GameUiUtil.toFullWidthNumber(this.expEarned));
		sb.append(messages[3]);
		this.rewardIcons[this.rewardCount] = -1;
		this.rewardTexts[this.rewardCount++] = sb.toString();

		sb = com.obvilio.util.GameUiUtil.getTextBuffer();
		sb.append(messages[4]);
		sb.append(GameUiUtil.toFullWidthNumber(this.coinsEarned));
		sb.append(messages[5]);
		this.rewardIcons[this.rewardCount] = -1;
		this.rewardTexts[this.rewardCount++] = sb.toString();

		GameData data = GameData.getInstance();
		for (int i = 0; i < 20; i++) {
			sb = com.obvilio.util.GameUiUtil.getTextBuffer();
			if (this.collectedItems[i] != -1) {
				if (!com.obvilio.util.GameUiUtil.isValidSlot(this.collectedItems[i])) {
					BuffInfo info = data.getBuff(this.collectedItems[i]);
					this.rewardIcons[this.rewardCount] = info != null ? info.getColor() : -1;
					sb.append(messages[2]);
					sb.append(info != null ? info.getName() : "");
				} else {
					ItemInfo info = data.getItem(this.collectedItems[i]);

					this.rewardIcons[this.rewardCount] = info != null ? info.getColor() : -1;
					sb.append(messages[2]);
					sb.append(info != null ? info.getName() : "");
				}
				this.rewardTexts[this.rewardCount++] = sb.toString();
			}
		}
	}

	private int expEarned;

	/**
	 * Experience is the sum of getDodge over every unit.
	 */
	private final void sumExp() {
		int total = 0;

		for (int i = 0; i < this.actorCount; i++) {
			total += this.actors[i].getDodge();
		}
		this.expEarned = total;
	}

	private int rewardLevel;

	/**
	 * Example: 120 experience over 3 units for which isInRange is true gives reward level 40,
	 * which advanceStrings passes to getLabels.
	 */
	private final void computeRewardLevel() {
		int defeated = this.countDefeated();
		this.rewardLevel = this.expEarned / defeated;
	}

	private final int countDefeated() {
		int count = 0;
		for (int i = 0; i < this.actorCount; i++) {
			if (this.actors[i].isInRange()) {
				count++;
			}
		}
		return count;
	}

	String[][] pendingStrings;

	private int pendingStringIndex;

	/**
	 * Pages through label groups. When no groups are pending, each call moves to the next unit; it
	 * shows the next group as a list and returns false, or returns true after the last unit.
	 * Callers must set currentIndex to -1 first; pendingStrings and pendingStringIndex keep the
	 * position between dialog closes. A unit whose getLabels returns null is passed over.
	 */
	private final boolean advanceStrings() {
		while (true) {
			if (this.pendingStrings == null) {
				this.currentIndex++;
				if (this.currentIndex >= this.actorCount) {
					return true;
				}
				this.pendingStrings = this.actors[this.currentIndex]
						.getLabels(this.rewardLevel);
			} else if (this.pendingStringIndex < this.pendingStrings.length) {
				this.showChoices(this.pendingStrings[this.pendingStringIndex], this.pendingStrings[this.pendingStringIndex].length, false);
				this.pendingStringIndex++;
				return false;
			} else {
				this.pendingStringIndex = 0;
				this.pendingStrings = null;
			}
		}
	}

	private final void tickWait() {
		this.updateAllActors();
	}

	/**
	 * Each of the four collectors writes matching units to out from index 0, in actors order, and
	 * returns how many it wrote; out must have room for all of them.
	 */
	public final int collectDeadHeroes(BattleUnit[] out) {
		int count = 0;
		for (int i = 0; i < this.actorCount; i++) {
			if (this.actors[i] instanceof BattleScene && this.actors[i].isFinished()) {
				out[count++] = this.actors[i];
			}
		}
		return count;
	}

	public final int collectReadyHeroes(BattleUnit[] out) {
		int count = 0;
		for (int i = 0; i < this.actorCount; i++) {
			if (this.actors[i] instanceof BattleScene && this.actors[i].isReady()) {
				out[count++] = this.actors[i];
			}
		}
		return count;
	}

	public final int collectDeadEnemies(BattleUnit[] out) {
		int count = 0;
		for (int i = 0; i < this.actorCount; i++) {
			if (this.actors[i] instanceof BattleStage && this.actors[i].isFinished()) {
				out[count++] = this.actors[i];
			}
		}
		return count;
	}

	public final int collectReadyEnemies(BattleUnit[] out) {
		int count = 0;
		for (int i = 0; i < this.actorCount; i++) {
			if (this.actors[i] instanceof BattleStage && this.actors[i].isReady()) {
				out[count++] = this.actors[i];
			}
		}
		return count;
	}

	protected Sprite[] effects;

	/**
	 * Puts the sprite in the first free slot and gives it a constant velocity that reaches the
	 * target after as many steps as the frame has parts. Example: from x 0 to 1200 with 6 parts
	 * gives velX 200. With no free slot, nothing spawns.
	 */
	public void spawnEffect(int spriteType, int sx, int sy, int tx, int ty, int n) {
		// the low 16 bits select the animation frame used for the travel time
		int frame = n & 0xFFFF;
		for (int i = 0; i < this.effects.length; i++) {
			if (this.effects[i] != null) {
				continue;
			}

			Animation a = com.obvilio.engine.Animation.getAnimation(spriteType);
			this.effects[i] = Sprite.create(spriteType, a);
			this.effects[i].placeAt(sx, sy, n);
			this.effects[i].velX = (tx - sx) / a.getFramePartCount(frame);
			this.effects[i].velY = (ty - sy) / a.getFramePartCount(frame);
			break;
		}
	}

	private void removeFinishedEffects() {
		for (int i = 0; i < this.effects.length; i++) {
			if (this.effects[i] != null && this.effects[i].lastFrame) {
				this.effects[i] = null;
			}
		}
	}

	private void drawEffects(Graphics g, int offset) {
		for (int i = 0; i < this.effects.length; i++) {
			if (this.effects[i] != null) {
				this.effects[i].paint(g, 0, 0, offset);
			}
		}
	}

	private void updateEffects() {
		for (int i = 0; i < this.effects.length; i++) {
			if (this.effects[i] != null) {
				this.effects[i].step();
			}
		}
	}

	/**
	 * Only starts the covering transition and saves the arguments; paint builds the stage once the
	 * transition reports done.
	 */
	public final void startBattle(int levelId, int difficulty, boolean showIntro) {
		this.chooseEffect();
		this.pendingIndex = levelId;
		this.pendingCount = difficulty;
		this.pendingFlag = showIntro;
	}

	public int pendingIndex;

	public int pendingCount;

	public boolean pendingFlag;

	private int effectType;

	private boolean effectDone;

	private static final int[] effectChoices = { 0, 1, 2, 3, 4 };

	/**
	 * Puts the flow in GS_STAGE with one of five transitions chosen at random; each reset leaves
	 * the screen uncovered so that drawEffectFrame can grow the transition.
	 */
	private final void chooseEffect() {
		this.state = GS_STAGE;
		this.effectDone = false;
		this.effectType = effectChoices[GameUiUtil.randomBelow(effectChoices.length)];
		switch (this.effectType) {
		case 0:
			this.resetFlash();
			break;

		case 1:
			this.resetSpin();
			break;

		case 2:
			this.resetScroll();
			break;

		case 3:
			this.resetBars();
			break;

		case 4:
			this.resetSlide();
			break;
		}
	}

	/**
	 * Same choice as chooseEffect, but in GS_RETURN, so completion resumes the world instead of
	 * building a stage.
	 */
	private final void chooseEffectResult() {
		this.state = GS_RETURN;
		this.effectDone = false;
		this.effectType = effectChoices[GameUiUtil.randomBelow(effectChoices.length)];
		switch (this.effectType) {
		case 0:
			this.resetFlash();
			break;
		case 1:
			this.resetSpin();
			break;
		case 2:
			this.resetScroll();
			break;
		case 3:
			this.resetBars();
			break;
		case 4:
			this.resetSlide();
			break;
		}
	}

	/**
	 * Sets the chosen transition's counter to its fully covering value so that drawEffectStep can
	 * uncover the screen, and raises the canvas's showHelp until that finishes.
	 */
	public void resetEffect() {
		this.hud.showHelp = true;
		this.effectDone = false;

		switch (this.effectType) {
		case 0:
			this.flashFrames = 12;
			break;

		case 1:
			this.spinFrames = 60;
			break;

		case 2:
			this.scrollX = 0;
			break;

		case 3:
			this.scrollY = 13;
			break;

		case 4:
			this.slideOffset = 0;
			break;
		}
	}

	/**
	 * Plays the current transition out by one step; on completion it also clears showHelp and
	 * MonsterSprite.spawnedThisTurn. Example: a flash at 12 shrinks by one per call and completes
	 * on the thirteenth call.
	 */
	public void drawEffectStep(Graphics g) {
		switch (this.effectType) {
		case 0:
			this.flashFrames--;
			if (this.flashFrames < 0) {
				this.flashFrames = 0;
				this.effectDone = true;
				this.hud.showHelp = false;
				MonsterSprite.spawnedThisTurn = false;
			}
			this.drawFlashBars(g);
			break;

		case 1:
			this.spinFrames -= 10;
			if (this.spinFrames < 0) {
				this.spinFrames = 0;
				this.effectDone = true;
				this.hud.showHelp = false;
				MonsterSprite.spawnedThisTurn = false;
			}
			this.drawSpinRays(g);
			break;

		case 2:
			this.scrollX -= 20;
			if (this.scrollX < -240) {
				this.scrollX = -240;
				this.effectDone = true;
				this.hud.showHelp = false;
				MonsterSprite.spawnedThisTurn = false;
			}
			this.drawScrollLines(g);
			break;

		case 3:
			this.scrollY--;
			if (this.scrollY < 0) {
				this.scrollY = 0;
				this.effectDone = true;
				this.hud.showHelp = false;
				MonsterSprite.spawnedThisTurn = false;
			}
			this.drawBars(g);
			break;

		case 4:
			this.slideOffset -= 20;
			if (this.slideOffset < -320) {
				this.slideOffset = -320;
				this.effectDone = true;
				this.hud.showHelp = false;
				MonsterSprite.spawnedThisTurn = false;
			}
			this.drawSlideLines(g);
			break;
		}
	}

	private final boolean isEffectDone() {
		return this.effectDone;
	}

	/**
	 * Grows the chosen transition by one step per call until it reports done.
	 */
	private final void drawEffectFrame(Graphics g) {
		switch (this.effectType) {
		case 0:
			this.fadeFlashIn(g);
			break;

		case 1:
			this.spinIn(g);
			break;

		case 2:
			this.scrollIn(g);
			break;

		case 3:
			this.barsIn(g);
			break;

		case 4:
			this.slideIn(g);
			break;
		}
	}

	/**
	 * Draws the scene, then shrinks the transition over it; finishEffects runs on the step where
	 * the screen fully opens.
	 */
	private final void drawEndScreen(Graphics g) {
		this.renderFrame(g);
		switch (this.effectType) {
		case 0:
			this.fadeFlashOut(g);
			break;

		case 1:
			this.spinOut(g);
			break;

		case 2:
			this.scrollOut(g);
			break;

		case 3:
			this.barsOut(g);
			break;

		case 4:
			this.slideOut(g);
			break;
		}
	}

	private int flashFrames;

	/**
	 * Eleven bars centred at 12, 36, ..., 252, each 2 * flashFrames wide; at 12 frames each bar is
	 * 24 wide and together they tile the screen.
	 */
	private final void drawFlashBars(Graphics g) {
		g.setClip(0, 0, 240, 320);
		g.setColor(0);

		for (int x = 12; x <= 252; x += 24) {
			g.fillRect(x - this.flashFrames, 0, this.flashFrames << 1, 320);
		}
	}

	private final void resetFlash() {
		this.flashFrames = 0;
	}

	/**
	 * Grows by one per frame and is done on the thirteenth call, when it is clamped at 12.
	 */
	private final void fadeFlashIn(Graphics g) {
		this.flashFrames++;
		if (this.flashFrames > 12) {
			this.flashFrames = 12;
			this.effectDone = true;
		}
		this.drawFlashBars(g);
	}

	private final void fadeFlashOut(Graphics g) {
		this.flashFrames--;
		if (this.flashFrames < 0) {
			this.flashFrames = 0;
			this.finishEffects();
		}
		this.drawFlashBars(g);

	}

	private int spinFrames;

	/**
	 * Six sectors of an ellipse centred on (120, 160), starting every 60 degrees and each
	 * spinFrames degrees wide; at 60 they join into a full ellipse that covers the screen's
	 * corners.
	 */
	private final void drawSpinRays(Graphics g) {
		g.setClip(0, 0, 240, 320);
		g.setColor(0);

		int x = -80;
		int y = -106;

		for (int i = 0; i < 6; i++) {
			g.fillArc(x, y, 400, 532, 60 * i, this.spinFrames);
		}
	}

	private final void resetSpin() {
		this.spinFrames = 0;
	}

	/**
	 * Grows by 10 degrees per frame, reaches 60 on the sixth call, and is marked done on the
	 * seventh.
	 */
	private final void spinIn(Graphics g) {
		this.spinFrames += 10;
		if (this.spinFrames > 60) {
			this.spinFrames = 60;
			this.effectDone = true;
		}

		this.drawSpinRays(g);
	}

	private final void spinOut(Graphics g) {
		this.spinFrames -= 10;

		if (this.spinFrames < 0) {
			this.spinFrames = 0;
			this.finishEffects();
		}

		this.drawSpinRays(g);

	}

	private int scrollX;

	/**
	 * Eight-pixel stripes every 16 rows: even stripes start at scrollX and odd stripes at
	 * -scrollX, so at 0 they interleave to cover the screen and at -240 both sets are off-screen.
	 */
	private final void drawScrollLines(Graphics g) {
		g.setClip(0, 0, 240, 320);
		g.setColor(0);

		int h = 16;

		int x = this.scrollX;
		for (int y = 0; y < 320; y += h) {
			g.fillRect(x, y, 240, 8);
		}

		x = -this.scrollX;
		for (int y = 8; y < 320; y += h) {
			g.fillRect(x, y, 240, 8);
		}
	}

	private final void resetScroll() {
		this.scrollX = -240;
	}

	/**
	 * From -240, it moves 20 per frame and is done on the thirteenth call.
	 */
	private final void scrollIn(Graphics g) {
		this.scrollX += 20;
		if (this.scrollX > 0) {
			this.scrollX = 0;
			this.effectDone = true;
		}
		this.drawScrollLines(g);
	}

	private final void scrollOut(Graphics g) {
		this.scrollX -= 20;
		if (this.scrollX < -240) {
			this.scrollX = -240;
			this.finishEffects();
		}
		this.drawScrollLines(g);
	}

	private int scrollY;

	/**
	 * Horizontal bars centred at 13, 39, ..., 325, each 2 * scrollY tall; at 13 they are 26 tall
	 * and tile the screen.
	 */
	private final void drawBars(Graphics g) {
		g.setClip(0, 0, 240, 320);
		g.setColor(0);

		for (int y = 13; y <= 333; y += 26) {
			g.fillRect(0, y - this.scrollY, 240, this.scrollY << 1);
		}
	}

	private final void resetBars() {
		this.scrollY = 0;
	}

	/**
	 * From 0, it moves one per frame and is done on the fourteenth call, when it is clamped at 13.
	 */
	private final void barsIn(Graphics g) {
		this.scrollY++;

		if (this.scrollY > 13) {
			this.scrollY = 13;
			this.effectDone = true;
		}

		this.drawBars(g);
	}

	private final void barsOut(Graphics g) {
		this.scrollY--;

		if (this.scrollY < 0) {
			this.scrollY = 0;
			this.finishEffects();
		}

		this.drawBars(g);
	}

	private int slideOffset;

	/**
	 * Vertical counterpart of drawScrollLines: 8-pixel columns every 16 pixels, even columns at y
	 * = slideOffset and odd ones at -slideOffset, covering the screen at 0 and off-screen at -320.
	 */
	private final void drawSlideLines(Graphics g) {
		g.setClip(0, 0, 240, 320);
		g.setColor(0);

		int w = 16;

		int x = this.slideOffset;
		for (int y = 0; y < 240; y += w) {
			g.fillRect(y, x, 8, 320);
		}

		x = -this.slideOffset;
		for (int y = 8; y < 240; y += w) {
			g.fillRect(y, x, 8, 320);
		}
	}

	private final void resetSlide() {
		this.slideOffset = -320;
	}

	/**
	 * From -320, it moves 20 per frame and is done on the seventeenth call.
	 */
	private final void slideIn(Graphics g) {
		this.slideOffset += 20;
		if (this.slideOffset > 0) {
			this.slideOffset = 0;
			this.effectDone = true;
		}

		this.drawSlideLines(g);
	}

	private final void slideOut(Graphics g) {
		this.slideOffset -= 20;
		if (this.slideOffset < -320) {
			this.slideOffset = -320;
			this.finishEffects();
		}

		this.drawSlideLines(g);
	}

	/**
	 * Order matters: configureStage picks the map and hard mode, resetState empties actors, heroes
	 * and then enemies are appended, the drawing copy is taken before actors is reordered by
	 * level, and shake is cleared on that copy.
	 */
	private void startStage(int levelId, int difficulty, boolean showIntro) {
		this.configureStage(levelId, difficulty);
		this.resetState();
		this.loadHeroes(showIntro);
		this.loadEnemies();
		this.copyActors();
		this.sortActorsByPriority();
		this.clearCanvas();
		this.resetShake();
		this.waitForEffect();
	}

	// blocks until the transition-in effect has finished drawing
	private final void waitForEffect() {
		// Reached from paint only after effectDone was set, so the loop exits at once and the
		// transition play-out begins.
		try {
			while (!this.isEffectDone()) {
				Thread.sleep(100);
			}
			this.state = GS_TRANS;
		} catch (Exception e) {
		}
	}
	/**
	 * Runs one battle script step. If the script host keeps running, GS_EMPTY is entered when its
	 * runner's current value is 0, and GS_FORWARD otherwise. If the host stopped, a fired battle
	 * condition leads to GS_EMPTY and no fired condition leads to GS_FORWARD. Keys are then
	 * cleared and the music stopped.
	 */
	private final void finishEffects() {
		ScriptHost host = ScriptHost.getInstance();
		host.runStep(this.scriptRunner);

		if (host.isRunning()) {
			if (host.getRunner().getCurrent() == 0) {
				this.enterStateSeven();
			} else {
				this.enterBattleState();
			}
		} else if (this.advanceScript()) {
			this.enterStateSeven();
		} else {
			this.enterBattleState();
		}
		this.closeHud();
		com.obvilio.util.GameUiUtil.stopMusic();
	}

	private final void clearCanvas() {
		this.engineCanvas.resetCache();
	}

	private final void closeHud() {
		this.hud.clearKeyAction();
	}

	/**
	 * Stable insertion sort of actors by descending getLevel, which fixes turn order; units with
	 * equal levels keep their loading order, with heroes before enemies.
	 */
	private final void sortActorsByPriority() {
		for (int i = 1; i < this.actorCount; i++) {
			BattleUnit unit = this.actors[i];
			int j = i;

			for (; j > 0 && this.actors[j - 1].getLevel() < unit.getLevel(); j--) {
				this.actors[j] = this.actors[j - 1];
			}
			this.actors[j] = unit;
		}
	}

	/**
	 * Clears what a previous battle left; actorCount must be zero before units are appended.
	 */
	private final void resetState() {
		this.clearMenuAction();
		this.clearTransitionPending();
		this.markSortPending();
		this.actorCount = 0;
	}

	/**
	 * Each set cleared flag loads its character index into the next hero slot and registers that
	 * hero with the HUD layers; with no flag set, character 0 fills slot 0, so a battle always has
	 * a hero.
	 */
	private void loadHeroes(boolean showIntro) {
		boolean[] cleared = GameProgress.getInstance().getCleared();
		int len = cleared.length;
		int idx = 0;

		for (int i = 0; i < len; i++) {
			if (cleared[i]) {
				this.heroes[idx].loadUnit(i, idx, showIntro);
				this.actors[this.actorCount++] = this.heroes[idx];
				this.layers.addUnit(this.heroes[idx]);
				idx++;
			}
		}

		if (this.actorCount == 0) {
			this.heroes[idx].loadUnit(0, idx, showIntro);
			this.actors[this.actorCount++] = this.heroes[idx];
			this.layers.addUnit(this.heroes[idx]);
			idx++;
		}
	}

	/**
	 * Loads as many enemies as GameConfig's count gives, appends each to actors, and registers it
	 * with the HUD layers.
	 */
	private final void loadEnemies() {
		GameConfig config = GameConfig.getInstance();
		int idx = 0;
		this.formationMode = 2;

		for (int i = 0, count = config.getCount(); i < count; i++) {
			this.enemies[i].loadLevel(i);
			this.actors[this.actorCount++] = this.enemies[i];
			this.layers.addPanel(this.enemies[idx++]);

			if (this.enemies[i].isStatusClear()) {
				this.formationMode = 3;
			}
		}
	}

	/**
	 * Only the first actorCount entries are copied; later slots keep what they held, which is null
	 * after clearStage.
	 */
	private final void copyActors() {
		System.arraycopy(this.actors, 0, this.sortedActors, 0,
				this.actorCount);
	}

	/**
	 * Releases the three heroes and three enemies and drops every reference the battle held;
	 * actorCount is left as is until the next startStage resets it.
	 */
	private final void clearStage() {
		for (int i = 0; i < 3; i++) {
			this.heroes[i].release();
		}

		for (int i = 0; i < 3; i++) {
			this.enemies[i].unloadLevel();
		}
		this.layers.clearAll();

		this.effectSprite = null;
		this.uiLayer = null;
		int i;

		for (i = 0; i < this.actors.length; i++) {
			this.actors[i] = null;
		}

		if (this.scripts != null) {
			for (i = 0; i < this.scripts.length; i++) {
				this.scripts[i] = null;
			}
		}

		for (i = 0; i < this.effects.length; i++) {
			this.effects[i] = null;
		}

		for (i = 0; i < this.sortedActors.length; i++) {
			this.sortedActors[i] = null;
		}
	}

	public final void releaseCanvas() {
		if (this.engineCanvas != null) {
			this.engineCanvas.release();
			this.engineCanvas = null;
		}
	}

	public final GameCanvas getHud() {
		return this.hud;
	}

	/**
	 * Static effect player shared by all battles; it is drawn on every renderFrame but updated
	 * only in GS_BATTLE.
	 */
	private static EffectPlayer gameData = new EffectPlayer();

	public final EffectPlayer getGameData() {
		return gameData;
	}

	/**
	 * The action phase waits while the shared effect player is still active.
	 */
	private final boolean isGameDataReady() {
		return !gameData.isActive();
	}

	/**
	 * When true, each action-phase frame scatters random effects of spawnKind through spawnGrid.
	 */
	public boolean autoPlay;

	private final void updateGameData() {
		gameData.update();
		this.renderAutoPlay();
	}

	public int spawnKind;

	public int spawnLevel;

	public int spawnBaseY;

	public void renderAutoPlay() {
		if (!autoPlay) {
			return;
		}

		this.spawnGrid(spawnKind, spawnLevel);
	}

	/**
	 * Spawns effects over a gridW by gridW grid in 10-bit fixed point, each cell with a 1 in
	 * chance probability and with equal source and target, so velocity is 0. Cell size is computed
	 * before the switch, so it stays 40960 by 21504 whatever gridW becomes. Example: type 112 with
	 * n 7 uses a 4 by 4 grid at 1 in 30, with the first column at 0 and rows from spawnBaseY - 32.
	 */
	public void spawnGrid(int spriteType, int n) {
		int xOff = 0;
		int y = this.spawnBaseY << 10;
		int gridW = 5;
		int chance = 10;

		int cellW = 240 / (gridW + 1) << 10;
		int cellH = 320 / (gridW * 3) << 10;

		switch (spriteType) {
		case 55:
			y = this.spawnBaseY - 53 << 10;
			xOff += cellW;
			gridW = 5;
			chance = 15;
			break;

		case 111:
			gridW = 5;
			if (n == 5) {
				chance = 13;
				xOff += cellW;
				y = this.spawnBaseY << 10;
			} else {
				y = this.spawnBaseY - 53 << 10;
			}
			break;

		case 112:
			if (n == 7) {
				gridW = 4;
				chance = 30;
				xOff -= cellW;
				y = this.spawnBaseY - 32 << 10;
			} else if (n == 5) {
				gridW = 3;
				y = this.spawnBaseY << 10;
				chance = 20;
			}
			break;
		}

		int row = 0;
		int curY = y;

		for (int i = 0; i < gridW; i++) {
			int curX = xOff;
			for (int j = 0; j < gridW; j++) {
				curX += cellW;
				if (GameUiUtil.randomBelow(chance) == 0) {
					this.spawnEffect(spriteType, curX, curY, curX, curY, n);
				}
			}
			curY += cellH;
		}
	}

	private final void drawGameData(Graphics g) {
		gameData.render(g);
	}

	/**
	 * Creates the single instance on first use.
	 */
	public static final BattleField getInstance() {
		if (instance == null) {
			instance = createInstance();
		}
		return instance;
	}

	/**
	 * Reuses the current tile map when hasStage accepts the level and difficulty, clearing only
	 * its cache; otherwise a new map is built, and its view is centred horizontally and aligned to
	 * the bottom. Example: a 480 by 640 map gets offset (120, 320).
	 */
	private final void configureStage(int levelId, int difficulty) {
		if (difficulty == 1) {
			this.hardMode = true;
		} else {
			this.hardMode = false;
		}

		// Stage 4 chooses between two looping background sprites depending on how many hero slots
		// are cleared.
		if (levelId == 4) {
			if (GameProgress.getInstance().countCleared() < 2) {
				this.effectSprite = Sprite.create(31,
						com.obvilio.engine.Animation.loadAnimation(31, 2));
				this.effectSprite.placeAt(172032, 229376, -2147483647);
			} else {
				this.effectSprite = Sprite.create(64,
						com.obvilio.engine.Animation.loadAnimation(64, 2));
				this.effectSprite.placeAt(165888, 229376, 1);
			}
			this.effectSprite.loop = true;
		}

		this.layers = BattleHud.getInstance();

		if (this.engineCanvas != null) {
			if (this.engineCanvas.hasStage(levelId, difficulty)) {
				this.engineCanvas.resetCache();
				return;
			} else {
				this.engineCanvas.release();
				this.engineCanvas = null;
			}
		}
		this.initEngine();

		int w = this.engineCanvas.getPixelWidth();
		int h = this.engineCanvas.getPixelHeight();
		this.engineCanvas.setViewOffset(w - 240 >> 1, h - 320);
	}

	/**
	 * Allocates the fixed pools once: three heroes, three enemies, six actor slots, six drawing
	 * slots and twenty effect slots.
	 */
	private static BattleField createInstance() {
		BattleField instance = new BattleField();
		instance.hud = GameCanvas.getInstance();
		instance.scriptRunner = new GameScript(GameCanvas.getGraphics(),
				instance);
		instance.heroes = new BattleScene[3];

		for (int i = 0; i < 3; i++) {
			instance.heroes[i] = new BattleScene(instance);
		}

		instance.enemies = new BattleStage[3];

		for (int i = 0; i < 3; i++) {
			instance.enemies[i] = new BattleStage(instance);
		}
		instance.actors = new BattleUnit[6];
		instance.sortedActors = new BattleUnit[6];
		instance.effects = new Sprite[20];
		// actorCount is still zero here, so this sort leaves the array unchanged.
		instance.sortActorsByPriority();
		instance.uiLayer = instance.hud.getWordLibrary();
		return instance;
	}

	private BattleField() {
	}

	/**
	 * The stage id comes from GameScene.levelId through mapSpriteId, not from the arguments given
	 * to configureStage.
	 */
	public void initEngine() {
		this.engineCanvas = new com.obvilio.engine.TileMap(240, 320);
		this.engineCanvas.setFlipTiles(false);
		this.engineCanvas.setSkipCacheFlush(true);
		com.obvilio.engine.TileMap map = this.engineCanvas;
		GameCanvas.getWorld();
		map.setStage(this.mapSpriteId(GameScene.levelId));
	}
	/**
	 * Stage id for each level; levels not listed use 60.
	 */
	private int mapSpriteId(int levelId) {
		switch (levelId) {
		case 0:
			return 66;
		case 4:
		case 31:
			return 4;
		case 7:
		case 35:
		case 50:
		case 49:
			return 61;
		case 8:
			return 60;
		case 9:
			return 69;
		case 10:
		case 11:
		case 13:
		case 14:
		case 20:
			return 70;
		case 15:
		case 16:
		case 23:
		case 24:
			return 71;
		case 25:
		case 56:
		case 51:
			return 67;
		case 26:
			return 65;
		case 28:
		case 29:
		case 57:
		case 58:
			return 63;
		case 30:
			return 64;
		default:
			return 60;
		}
	}

	/**
	 * Waits three frames in GS_FORWARD before the next phase.
	 */
	private final void enterBattleState() {
		this.state = GS_FORWARD;
		this.timer = 3;
	}

	/**
	 * Pre-decrements, so a timer of 3 reports done on the third call.
	 */
	private final boolean tickCounter() {
		return --this.timer <= 0;
	}

	/**
	 * After the wait, a fired battle condition hands over to the script phase; otherwise a new
	 * command phase starts.
	 */
	private final void updateTimedState() {
		this.updateAllActors();
		if (this.tickCounter()) {
			if (this.advanceScript()) {
				this.enterStateSeven();
			} else if (this.state != GS_NEW) {
				this.restartLevel();
			}
		}
	}

	/**
	 * Six-frame pause in GS_ESCAPE between actors of the action phase.
	 */
	private final void enterRewardState() {
		this.state = GS_ESCAPE;
		this.timer = 6;
	}

	private final void tickWaitState() {
		this.updateAllActors();
		if (this.tickCounter()) {
			this.advanceFromWait();
		}
	}

	/**
	 * A hero with a pending hit that can act goes back to GS_NEW to choose again, and its pending
	 * hit is cleared; if it cannot act, the flow stays in GS_BATTLE on the same actor. Any other
	 * case moves on to the next attacker.
	 */
	private final void advanceFromWait() {
		this.state = GS_BATTLE;
		if (this.actors[this.currentIndex].hasPendingHit()
				&& this.actors[this.currentIndex] instanceof BattleScene) {
			if (this.actors[this.currentIndex].canAct()) {
				this.state = GS_NEW;
				this.startCurrentActor();
				this.actors[this.currentIndex].clearPendingHit();
			}
		} else {
			this.advanceActor();
		}
	}

	/**
	 * Returns the hp of the first enemy, within GameConfig's count, whose animator id is in the
	 * listed set; returns -1 when none matches or an exception occurs.
	 */
	public int findTargetSpriteId() {
		try {
			for (int i = 0; i < GameConfig.getInstance().getCount(); i++) {
				switch (this.enemies[i].animator.getId()) {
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
					return this.enemies[i].hp;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * Returns maxHp from the same set of ids, searching all enemy slots and skipping those without
	 * an animator.
	 */
	public int findTargetArg() {
		for (int i = 0; i < enemies.length; i++) {
			if (enemies[i].animator == null) {
				continue;
			}

			switch (this.enemies[i].animator.getId()) {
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
				return this.enemies[i].maxHp;
			}

		}
		return -1;
	}

	public void resetScriptIndex() {
		this.scriptIndex = 0;
	}

	/**
	 * Tests the current condition against those two values; an exception is printed and counts as
	 * not met.
	 */
	public boolean runScriptStep() {
		try {
			if (scripts[scriptIndex].checkScaled(this.findTargetSpriteId(),
					this.findTargetArg())) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public void runScriptCommands() {
		ScriptReader[] reader = scripts[scriptIndex].getActions();
		if (reader != null) {
			ScriptHost.getInstance().startScript(reader, this.scriptRunner);
		}
	}

	/**
	 * Returns true when the current condition fired: its actions start in the script host and the
	 * index moves on, or after the last condition scripts becomes null so no further checks run.
	 * An unmet condition returns false and leaves the index unchanged. Example: with 2 conditions,
	 * the first firing moves the index to 1, and the second clears scripts.
	 */
	public boolean advanceScript() {
		if (this.scripts == null || this.scripts.length == 0) {
			this.scriptIndex = 0;
			return false;
		}

		if (this.runScriptStep()) {
			this.runScriptCommands();

			if (this.scriptIndex < this.scripts.length - 1) {
				this.scriptIndex++;
				return true;
			} else if (this.scriptIndex == this.scripts.length - 1) {
				this.scripts = null;
				return true;
			}
		}
		return false;
	}

	public final void showMessage(String text) {
		this.dialog = com.obvilio.gameUtil.DialogPanel.getInstance(this);
		this.dialog.showMessage(text);
	}

	public final void showNamedDialog(int frameId, String name, String content, int a, int b) {
		this.dialog = com.obvilio.gameUtil.DialogPanel.getInstance(this);
		this.dialog.showSpeech(frameId, name, content, a, b);
	}

	private int lastArg;

	public final int getLastArg() {
		return this.lastArg;
	}

	public final void showThreeLines(String s, String s2, String s3) {
		GameCanvas.getInstance().clearKeyAction();
		this.dialog = com.obvilio.gameUtil.DialogPanel.getInstance(this);
		String[] msgs = new String[3];
		msgs[0] = s;
		msgs[1] = s2;
		msgs[2] = s3;
		this.dialog.showMenu(msgs);
	}

	public final boolean isDialogClear() {
		return this.dialog == null;
	}

	/**
	 * Searches only the first actorCount units and returns null when no unitId matches.
	 */
	public final BattleUnit findActorById(int id) {
		for (int i = 0; i < this.actorCount; i++) {
			if (this.actors[i].unitId == id) {
				return this.actors[i];
			}
		}
		return null;
	}

	public BattleUnit getActor(int i) {
		return this.actors[i];
	}

	private final void enterStateSeven() {
		this.state = GS_EMPTY;
	}

	/**
	 * Script phase: the host advances once per frame, and when it stops, a new command phase
	 * starts with a full redraw.
	 */
	private final void tickEnd() {
		this.updateAllActors();
		ScriptHost host = ScriptHost.getInstance();
		host.advanceScript();
		if (!host.isRunning()) {
			this.restartLevel();
			this.requestRedraw();
		}
	}
}
