/*
 * Drives the player's command input in battle. PagedMenu calls back onFinish and onCancel for
 * pages 0 to 2, while the target pick polls key actions from onTurnStart. showMenuPage pushes the
 * page being left onto history, and cancelling or the fire key pops it to reopen that page, so
 * backing out retraces the path. Popping the -1 pushed at turn start leaves the menu through
 * exitToTitle. Choices feed selectAttack, selectItem or selectSkill, and skill counts are read
 * from and spent in SaveData.
 */
package com.obvilio.game;

import com.obvilio.data.Database;
import com.obvilio.data.SkillRecord;
import com.obvilio.data.StatusRecord;
import com.obvilio.engine.ComplexAnimation;
import com.obvilio.gameUtil.Listener;
import com.obvilio.gameUtil.PagedMenu;
import com.obvilio.util.GameUtil;
import javax.microedition.lcdui.Graphics;

/**
 * Player-side battle unit that runs the command menus. menuPage picks the page: 0 main, 1 item list,
 * 2 skill list, 3 target pick, -1 none open.
 */
public class StageScreen extends BattleUnit implements Listener {
	GameCanvas controller;
	private static final String[] labels = { "\u88AB\u5077\u8D70", "(", ")" };

	private boolean paused;
	private int menuPage;
	PagedMenu menu;
	/**
	 * The deepest path pushes three entries: -1, then 0, then 2 before the target pick.
	 */
	private IntStack history = new IntStack(4);
	private PlayerState stage;

	private boolean showHint;

	public final boolean isPaused() {
		return paused;
	}

	private final void pause() {
		paused = true;
	}

	private final void resume() {
		paused = false;
	}

	protected final void prepareItemTargets() {
		memberCount = battle.collectPursuersLive(members);
	}

	protected final void prepareSkillTargets() {
		memberCount = battle.collectRunnersLive(members);
	}

	/**
	 * A hasted unit skips input and ends the turn at once; otherwise only the target pick polls
	 * keys here, because the other pages are driven by PagedMenu callbacks.
	 */
	protected void onTurnStart() {
		if (isHasted()) {
			prepareTurn();
			notifyScene();
		} else {
			switch (menuPage) {
			case 3:
				handleKeyAction();
				break;
			}
		}
	}

	/**
	 * Fire pops history and reopens the previous page; actions 1 and 3 move up, 5 and 7 move down,
	 * and 4 ends the turn via notifyScene. Key state is cleared on both paths so one press acts
	 * once.
	 */
	private final void handleKeyAction() {
		if (controller.isFireKey()) {
			dispatchMenuAction();
			controller.clearKeyAction();
		} else {
			switch (controller.getKeyAction()) {
			case 1:
			case 3:
				moveCursorUp();
				break;
			case 5:
			case 7:
				moveCursorDown();
				break;
			case 4:
				notifyScene();
				break;
			}
			controller.clearKeyAction();
		}
	}

	/**
	 * Wraps around: with rowCount 3, row 2 goes to 0, and moveCursorUp takes row 0 to 2.
	 */
	private final void moveCursorDown() {
		currentRow++;
		if (currentRow >= rowCount)
			currentRow = 0;
	}

	private final void moveCursorUp() {
		currentRow--;
		if (currentRow < 0)
			currentRow = rowCount - 1;
	}

	/**
	 * menuPage is set to -1 before the first push, so the bottom of history is -1 and cancelling
	 * the main menu exits via exitToTitle.
	 */
	protected void onSkillStart() {
		pause();
		clearHistory();
		clearState();
		showMenuPage(0);
	}

	public final void clearState() {
		menuPage = -1;
	}

	private final void showMenuPage(int page) {
		pushState();
		switch (page) {
		case 0:
			showMainMenu();
			break;
		case 1:
			showItemMenu();
			break;
		case 2:
			showSkillMenu();
			break;
		case 3:
			showStatusMenu();
			break;
		}
	}

	private final void dispatchMenuAction() {
		switch (peekHistory()) {
		case -1:
			exitToTitle();
			break;
		case 0:
			showMainMenu();
			break;
		case 1:
			showItemMenu();
			break;
		case 3:
			showStatusMenu();
			break;
		// Page 2 is on the stack only when a skill was picked and the target pick was then left;
		// showNoItemMessage runs first so the rebuilt list shows the restored count.
		case 2:
			showNoItemMessage();
			showSkillMenu();
			break;
		}
	}

	// gives back the item kept in action[4]
	private final void showNoItemMessage() {
		SaveData.getInstance().addSkill(action[4]);
	}

	private final void exitToTitle() {
		resume();
		battle.retreatToRunner();
	}

	private final void showMainMenu() {
		menuPage = 0;
		showMainMenuItems();
	}

	private final void showSkillMenu() {
		menuPage = 2;
		showSkillList();
	}

	private final void showItemMenu() {
		menuPage = 1;
		showItemList();
	}

	private final void showStatusMenu() {
		menuPage = 3;
		resetRow();
	}

	public void onFinish(int action) {
		clearMenu();
		handleSelection(action);
	}

	public void onCancel() {
		clearMenu();
		dispatchMenuAction();
	}

	private final void clearMenu() {
		menu = null;
	}

	/**
	 * Routes by the page that was open: page 1 lists PlayerState base stat entries, and page 2
	 * lists owned skills.
	 */
	private final void handleSelection(int i) {
		switch (menuPage) {
		case 0:
			handleMainSelection(i);
			break;
		case 1:
			selectFromList(i);
			break;
		case 2:
			handleItemSelect(i);
			break;
		}
	}

	/**
	 * Main choices: 0 picks an attack and goes to the target pick, 1 opens page 1, 2 opens page 2
	 * if any skill is held, and 3 flees and ends the turn.
	 */
	private final void handleMainSelection(int i) {
		switch (i) {
		case 0:
			selectAttack();
			refreshAfterAction();
			break;
		case 1:
			openItemMenu();
			break;
		case 2:
			useItemOrNext();
			break;
		case 3:
			finishTurn();
			break;
		}
	}

	private final void finishTurn() {
		selectFlee();
		notifyScene();
	}

	protected void notifyScene() {
		resume();
		super.notifyScene();
	}

	/**
	 * With no skills held, the main menu is shown again without a push, so history stays
	 * unchanged.
	 */
	private final void useItemOrNext() {
		SaveData save = SaveData.getInstance();

		int itemType = save.getSkillListSize();
		if (itemType > 0) {
			showMenuPage(2);
		} else
			showMainMenu();
	}

	private final void openItemMenu() {
		showMenuPage(1);
	}

	protected boolean isMoveEnabled() {
		return GameRules.getInstance().checkChance(stage.getEscapeRate());
	}

	protected boolean hasTarget() {
		return true;
	}

	protected void onReset() {
		checkTutorialFlag();
		action[0] = 4;
	}

	protected int getTurnOrder() {
		return 0;
	}

	protected boolean canChainAttack() {
		return GameRules.getInstance().rollUnderNinety();
	}

	protected int getPriority() {
		return -1;
	}

	protected int getSpeed() {
		return 0;
	}

	protected boolean hasMoreSteps() {
		return !isDead();
	}

	/**
	 * Copies current hp and energy back to the PlayerState before experience is added; a dead unit
	 * gets no experience and returns null.
	 */
	protected String getLabel(int expShare) {
		checkTutorialFlag();
		syncStageCursor();
		if (!isDead()) {
			return stage.addExp(expShare);
		}
		return null;
	}

	/**
	 * When action[0] is 2 a skill is re-added; onReset calls this before overwriting action[0]
	 * with 4.
	 */
	private final void checkTutorialFlag() {
		if (action[0] == 2) {
			showNoItemMessage();
		}
	}

	private final void syncStageCursor() {
		stage.setHp(hp);
		stage.setMp(energy);
	}

	protected int getBaseX() {
		return posX + 25600;
	}

	protected int getBaseY() {
		return posY;
	}

	protected int getSpriteX() {
		return posX - 25600;
	}

	protected int getSpriteY() {
		return posY;
	}

	protected int getSkillX() {
		return posX + 30720;
	}

	protected int getSkillY() {
		return posY;
	}

	protected int getTargetX() {
		return posX - 30720;
	}

	protected int getTargetY() {
		return posY;
	}

	/**
	 * Frame bounds are shifted left 10, i.e. multiplied by 1024, before being added to the
	 * position.
	 */
	protected int getAtkBonus() {
		return posX
				+ (animation.getFrameMinY(6) << 10);
	}

	protected int getDefBonus() {
		return posY
				+ (animation.getFrameMaxX(6) << 10);
	}

	protected int getAttackStat() {
		return posX;
	}

	protected int getDefenseStat() {
		// Adds half the animation's max x times 1024; maxX 40 adds 20480.
		return posY + (animation.getMaxX() >> 1 << 10);
	}

	protected int getHitStat() {
		return 49152;
	}

	protected int getDodgeStat() {
		return 215040;
	}

	protected void drawBody(Graphics g, int x, int y) {
		ComplexAnimation animation = ComplexAnimation
				.getCachedAnimation(skillPower);

		if (isEscaping()) {
			animation.draw(g, x, y, 1, frame);
		} else {
			animation.draw(g, x, y, 0, frame);
		}
	}

	protected void drawOverlay(Graphics g, int x, int y) {
	}

	protected void onRecovered() {
		battle.startGame();
	}

	protected boolean isReadyToAct() {
		return true;
	}

	protected void onDeath() {
		battle.setModeScripted();
	}

	/**
	 * When rollUnder(flag) succeeds, one random owned skill loses a count and a dialog shows its
	 * name followed by labels[0]; nothing happens when no skill is held.
	 */
	protected void setFlag(int flag) {
		GameRules rules = GameRules.getInstance();
		if (rules.rollUnder(flag)) {
			SaveData save = SaveData.getInstance();
			int itemType = save.getSkillListSize();
			if (itemType == 0)
				return;

			byte[][] itemList = save.getSkillList();
			int rand = GameUtil.randomBelow(itemType);
			byte id = itemList[rand][0];
			SkillRecord item = Database.getInstance().getSkill(id);
			save.removeSkill(id);

			StringBuffer sb = GameUtil.getTextBuffer();
			sb.append(item.getName());
			sb.append(labels[0]);
			battle.showDialog(sb.toString());
		}
	}

	protected String getTitle() {
		return stage.getName();
	}

	public void playAnimation(int action) {
		setSpriteFrame(action);
	}

	public void start(int index, int level, boolean isMonster) {
		stage = SaveData.getInstance().getStage(index);
		id = stage.getLevelBase();
		animation = ComplexAnimation.load(id);
		// Stats array order: max hp, max energy, base value, level.
		int status[] = stage.getStats();
		maxHp = status[0];
		maxEnergy = status[1];
		baseValue = status[2];
		this.level = status[3];

		hp = stage.getHp();
		energy = stage.getMp();

		int coord[] = GameRules.getInstance().copyPosition(level);
		// isMonster is kept as showHint and passed to startChoice when the main menu opens.
		showHint = isMonster;
		init(coord);
		resume();
	}

	public final void releaseStage() {
		stage = null;
		animation = null;
	}

	public StageScreen(BattleScene scene) {
		super(scene);
		controller = scene.getMenu();
	}

	private final void pushState() {
		history.push(menuPage);
	}

	private final int peekHistory() {
		return history.pop();
	}

	private final void clearHistory() {
		history.clear();
	}

	private final void showMainMenuItems() {
		menu = PagedMenu.getInstance(this);
		menu.startChoice(showHint, SaveData.getInstance().getSkillListSize() != 0);
	}

	private final void showItemList() {
		Database content = Database.getInstance();
		int[] items = stage.getBaseStats();
		int size = items.length;
		String[] labels = new String[size];
		String[] explains = new String[size];
		boolean[] enabled = new boolean[size];
		for (int i = 0; i < size; i++) {
			StatusRecord record = content.getStatus(items[i]);
			labels[i] = record.getName();
			explains[i] = record.getKey();
			// An entry is selectable only while energy is at least its getGroup() value: energy 10
			// against 12 disables it.
			enabled[i] = energy >= record.getGroup();
		}

		menu = PagedMenu.getInstance(this);
		menu.start(labels, enabled, getTitle(), explains);
	}

	private final void showSkillList() {
		SaveData save = SaveData.getInstance();
		byte[][] itemList = save.getSkillList();
		int size = save.getSkillListSize();
		Database content = Database.getInstance();
		String[] labels = new String[size];
		String[] explains = new String[size];
		for (int i = 0; i < size; i++) {
			SkillRecord record = content.getSkill(itemList[i][0]);
			// The label is the name plus the count in parentheses, so a count of 3 gives name(3).
			StringBuffer sb = GameUtil.getTextBuffer();
			sb.append(record.getName());
			sb.append(StageScreen.labels[1]);
			sb.append(itemList[i][1]);
			sb.append(StageScreen.labels[2]);
			labels[i] = sb.toString();
			explains[i] = record.getDescription();
		}
		menu = PagedMenu.getInstance(this);
		menu.showPaged(labels, getTitle(), explains);
	}

	private final void refreshAfterAction() {
		updateFrameTimer();
		countRows();
		showMenuPage(3);
	}

	/**
	 * action[1] picks the target side and layout: 0 and 1 use prepareItemTargets, 2 and 3
	 * prepareSkillTargets; even values fill by order, odd ones by row.
	 */
	private final void updateFrameTimer() {
		switch (action[1]) {
		case 0:
			prepareItemTargets();
			fillGridByOrder();
			break;
		case 1:
			prepareItemTargets();
			fillGridByRow();
			break;
		case 2:
			prepareSkillTargets();
			fillGridByOrder();
			break;
		case 3:
			prepareSkillTargets();
			fillGridByRow();
			break;
		}
	}

	private final void selectFromList(int i) {
		selectItem(stage.getBaseStats()[i], stage.getStage());
		refreshAfterAction();
	}

	private final void handleItemSelect(int i) {
		SaveData save = SaveData.getInstance();
		byte[][] itemList = save.getSkillList();
		byte id = itemList[i][0];
		selectSkill(id);
		// The skill is spent before the target pick; backing out through dispatchMenuAction adds
		// it back.
		save.removeSkill(id);
		refreshAfterAction();
	}

	private final void drawMenu(Graphics g) {
		menu.render(g);
	}

	protected void drawOver(Graphics g) {
		// Nothing is drawn while hasted, or when menuPage is -1.
		if (isHasted())
			return;
		switch (menuPage) {
		case 0:
		case 1:
		case 2:
			drawMenu(g);
			break;
		case 3:
			drawStatusPanel(g);
			break;
		}
	}

	/**
	 * Draws up to three units of the highlighted row and stops at the first empty slot; the arrows
	 * blink with isBlinkOn(3).
	 */
	private final void drawStatusPanel(Graphics g) {
		BattleUnit[] list = grid[currentRow];
		boolean showLeft = GameUtil.isBlinkOn(3);
		for (int i = 0; i < 3; i++) {
			if (list[i] == null)
				return;
			list[i].drawNameLabel(g);
			GameUtil.drawArrowIcon(g, list[i].getScreenX(), list[i].getBarY()
					- GameUtil.lineHeight + 1, showLeft);
		}
	}
}
