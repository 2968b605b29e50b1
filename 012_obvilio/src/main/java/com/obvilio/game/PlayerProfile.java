/*
 * Holds the player's progress (experience, level, stamina, money, title, item counts and learned
 * skills) and draws it on the profile menu. paintMenu draws the background, then drawInfo (which
 * draws the experience and stamina gauges), then the owner's current page. It then reacts to the
 * owner's pending key code by moving owner.cursorIndex or by routing a confirm to useItem or
 * learnSkill. Money moves through recordMoney and setMoney, which mirror it into
 * CardGame.players[0].chips; gainExp may raise the level and set levelUpPending, which drawLevelUp
 * consumes over ten calls. Results mostly reach the rest of the game by writing owner.gameState
 * and owner.stateDelay rather than through return values.
 */
package com.obvilio.game;

import javax.microedition.lcdui.Graphics;

import com.obvilio.engine.Animation;
import com.obvilio.util.ResourceLoader;
import com.obvilio.util.TextDrawer;

public final class PlayerProfile {
	/**
	 * Its length, five, sets how many stripes each gauge loop draws.
	 */
	private static final int BAR_COLORS[] = {0xfa8800, 0xffd800, 0xfabf00, 0xffd800, 0xbe5703};

	/**
	 * Stripe offsets accumulate to 0, 1, 4, 6, 8, so the five stripes fill ten rows starting one
	 * pixel below panelY.
	 */
	private static final int BAR_HEIGHTS[] = {1, 3, 2, 2, 2};

	public int panelX;
	public int panelY;
	/**
	 * Reset to 0 on each level-up; the threshold is 50*(level*(level-1)+1), so 50 at level 1, 150
	 * at level 2 and 350 at level 3.
	 */
	public int exp = 0;
	public int level = 1;
	public int maxStamina = 100;
	public int stamina = 100;
	public int money = 100000;
	/**
	 * Index into titles, so it must stay within 0..4; reset sets it to 0.
	 */
	public int titleIndex = 4;

	/**
	 * 玩家称号，一共5个
	 */
	public String titles[] = {"新手", "牌才", "牌将", "牌王", "牌圣"};

	public int pendingAction = -1;

	/**
	 * 道具与技能数量
	 */
	public int skillCounts[] = {
			1, 2, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1
	};

	/**
	 * 是否已经学会此项技能？0：未学习； 1：已学习
	 */
	public int skillLearned[] = {
			1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1
	};

	int savedMoney = 0;
	public boolean levelUpPending = false;

	int levelUpX = 60;
	/**
	 * Computed when the object is built, so GameScreen.screenHeight must already be set by then.
	 */
	int levelUpY = GameScreen.screenHeight / 3;
	int infoX = 70;
	int infoY = 45;
	int levelUpFrame = 0;
	public boolean learnedSkill = false;
	boolean insufficientSkill = false;
	boolean pendingSkillUse = false;
	boolean newSkillLearned = false;

	public GameScreen owner;
	public MapScreen hud;

	public PlayerProfile(GameScreen cardGame, MapScreen hud) {
		owner = cardGame;
		this.hud = hud;
	}

	/**
	 * Description : 显示技能值
	 *
	 * @param g   Graphics
	 * @param x   int
	 * @param y   int
	 * @param extraWidth int 额外宽度
	 * @param framed boolean 是否绘制边框
	 */
	public final void drawGauge(Graphics g, int x, int y, int extraWidth, boolean framed) {
		panelX = x;
		panelY = y;
		// Framed panels are 100 wide and others 150; extraWidth widens both.
		int w = framed ? 100 : 150;
		g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		if (framed) {
			g.setColor(0xfff000);
			g.fillRect(panelX - 1, panelY - 1, w + 2 + extraWidth, 12 + 1);
			g.setColor(0x12c4);
			g.fillRect(panelX, panelY, w + extraWidth, 12 - 1);
		}
		int h = 0;
		for (int i = 0; i < BAR_COLORS.length; i++) {
			g.setColor(51, 133, 255);
			// Each stripe starts below the previous one by that stripe's height.
			h += i == 0 ? 0 : BAR_HEIGHTS[i - 1];
			// Width is scaled by stamina/maxStamina, multiplying before dividing so integer math
			// keeps precision. For example, framed with stamina 50 of 100 gives 100*50/100-2 = 48.
			// At zero stamina the width is -2, and MIDP fillRect draws nothing for a non-positive
			// width.
			g.fillRect(panelX + 1, panelY + 1 + h, (w + extraWidth) * stamina / maxStamina - 2, BAR_HEIGHTS[i]);
		}
		// Draws the current value, a numberFont frame at the gauge centre, then maxStamina seven
		// pixels to its right.
		TextDrawer.drawNumber(g, owner.numberFont, x + w / 2 - 2, y + 2, stamina, 0x2e, false, 8);
		owner.numberFont.paint(g, x + w / 2, y + 2, 56);
		TextDrawer.drawNumber(g, owner.numberFont, x + w / 2 + 7, y + 2, maxStamina, 0x2e, false, 4);
	}

	/**
	 * Description : 显示经验值
	 *
	 * @param g   Graphics
	 * @param x   int
	 * @param y   int
	 * @param extraWidth int
	 * @param framed boolean
	 */
	public final void drawExpGauge(Graphics g, int x, int y, int extraWidth, boolean framed) {
		panelX = x;
		panelY = y;
		g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		if (framed) {
			g.setColor(0xfff000);
			g.fillRect(panelX - 1, panelY - 1, 100 + 2 + extraWidth, 12 + 1);
			g.setColor(0x12c4);
			g.fillRect(panelX, panelY, 100 + extraWidth, 12 - 1);
		}
		int h = 0;
		for (int i = 0; i < BAR_COLORS.length; i++) {
			g.setColor(51, 133, 255);
			h += i == 0 ? 0 : BAR_HEIGHTS[i - 1];
			// Same stripe scheme, scaled by exp over the level threshold. For example, level 2
			// with exp 75 gives 100*75/150-2 = 48. The divisor is at least 50, because
			// level*(level-1)+1 is never below 1 for positive levels.
			g.fillRect(panelX + 1, panelY + 1 + h, (100 + extraWidth) * exp / (50 * (level * (level - 1) + 1)) - 2, BAR_HEIGHTS[i]);
		}
		TextDrawer.drawNumber(g, owner.numberFont, x + 50 - 2, y + 2, exp, 0x2e, false, 8);
		owner.numberFont.paint(g, x + 50, y + 2, 56);
		TextDrawer.drawNumber(g, owner.numberFont, x + 50 + 7, y + 2, 50 * (level * (level - 1) + 1), 0x2e, false, 4);
	}

	/**
	 * Description : 显示个人信息
	 *
	 * @param g Graphics
	 */
	public final void drawInfo(Graphics g) {
		Animation.getAnimation(88).paint(g, infoX - 30, infoY + 58, 0, 0, 0);

		g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		g.setColor(0xffffff);
		g.drawString("称号：" + titles[titleIndex], infoX, infoY, 20);
		g.drawString("等级：", infoX, infoY + 20, 20);
		TextDrawer.drawScore(g, owner.numberFont, infoX + 55, infoY + 25, level, false);
		owner.numberFont.paint(g, infoX + 60, infoY + 25, 0x39);
		TextDrawer.drawScore(g, owner.numberFont, infoX + 107, infoY + 25, money, false);

		g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		g.drawString("经验 ", infoX, infoY + 42, 20);
		// Both gauges overwrite panelX and panelY, so after drawInfo they hold the stamina gauge's
		// position (infoX+41, infoY+65).
		drawExpGauge(g, infoX + 41, infoY + 45, 0, true);

		g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		g.setColor(0xffffff);
		g.drawString("技能 ", infoX, infoY + 62, 20);
		drawGauge(g, infoX + 41, infoY + 65, 0, true);
	}

	public final int countItems() {
		int item = 0;
		// Counts distinct item kinds with a positive count, not their total quantity; the initial
		// array yields 14.
		for (int i = 0; i < 52; i++)
			if (skillCounts[i] > 0)
				item++;
		return item;
	}

	public final int countSkills() {
		int skill = 0;
		// Slot j of skillLearned corresponds to skillCounts index j+12, as learnSkill maps it.
		for (int i = 0; i < 23; i++)
			if (skillLearned[i] != 0)
				skill++;
		return skill;
	}

	/**
	 * countEnabledSkills counts learned skills whose owner flag is 0, and countDisabledSkills
	 * those whose flag is 1.
	 */
	public final int countEnabledSkills() {
		int skill = 0;
		for (int i = 0; i < 23; i++)
			if ((skillLearned[i] != 0) && (owner.skillDisabledFlags[i] == 0))
				skill++;
		return skill;
	}

	public final int countDisabledSkills() {
		int skill = 0;
		for (int i = 0; i < 23; i++)
			if ((skillLearned[i] != 0) && (owner.skillDisabledFlags[i] == 1))
				skill++;
		return skill;
	}

	/**
	 * Description : 显示个人信息菜单并处理按键
	 *
	 * @param g Graphics
	 */
	public final void paintMenu(Graphics g) {
		g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		owner.drawBackground(g);
		drawInfo(g);

		if (owner.menuPage == 1)
			owner.drawItemMenu(g);
		else
			owner.drawOtherMenu(g);

		// The pending key code is read once per paint and cleared at the end, so each key acts on
		// a single frame.
		switch (owner.getPendingAction()) {
			case 1:
				// The cursor moves only when the page's own check allows it. The wrap then keeps
				// page 1 within 0..22 (one per skill slot) and page 2 within 0..51 (one per
				// skillCounts entry).
				if ((owner.menuPage == 2) && owner.canScrollUp() || owner.menuPage == 1 && owner.canSelectPrev())
					owner.cursorIndex--;
				if (owner.menuPage == 1) {
					if (owner.cursorIndex < 0)
						owner.cursorIndex = 22;
				} else if ((owner.menuPage == 2) && (owner.cursorIndex < 0))
					owner.cursorIndex = 51;
				// moveDirection records the last move, 1 for decrement and 2 for increment.
				owner.moveDirection = 1;
				break;
			case 2:
				if ((owner.menuPage == 2) && owner.canScrollDown() || owner.menuPage == 1 && owner.canSelectNext())
					owner.cursorIndex++;
				if (owner.menuPage == 1) {
					if (owner.cursorIndex > 22)
						owner.cursorIndex = 0;
				} else if ((owner.menuPage == 2) && (owner.cursorIndex > 51))
					owner.cursorIndex = 0;
				owner.moveDirection = 2;
				break;
			// Both codes confirm. On page 2, indexes below 12 are consumed through useItem and
			// indexes 12..34 are learned through learnSkill.
			case 16:
			case 65536:
				if (owner.menuPage == 2) {
					if (owner.cursorIndex < 12 && skillCounts[owner.cursorIndex] > 0) {
						useItem(owner.cursorIndex);
						break;
					}
					// The upper bound 35 keeps cursorIndex-12 inside the 23 entries of
					// skillLearned.
					if (owner.cursorIndex >= 12 && owner.cursorIndex < 35 && skillCounts[owner.cursorIndex] > 0) {
						learnedSkill = true;
						learnSkill(owner.cursorIndex, g);
					}
					break;
				}
				if (owner.menuPage == 1) {
					owner.dialog.drawBox(g, 0, hud.textAreaY, GameScreen.screenWidth, GameScreen.screenHeight - hud.textAreaY);
					g.setColor(0xffffff);
					g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
					g.drawString("技能只能在对局时使用!", GameScreen.screenWidth / 2, hud.textAreaY + 20, 0x11);
					// Shows the hint, then hands control to state 7 for 15 ticks;
					// battleOnlyHintShown tells which message raised that state.
					owner.gameState = 7;
					owner.stateDelay = 15;
					owner.battleOnlyHintShown = true;
				}
				break;
			// Code 131072 leaves the menu by clearing menuBusy.
			case 65536 << 1:
				owner.menuBusy = false;
				owner.clearPendingAction();
				break;
			default:
				break;
		}
		owner.clearPendingAction();
	}

	/**
	 * Records money as the baseline that gainExp() compares against to decide whether exp is earned.
	 */
	public final void recordMoney(int args[]) {
		args[0] = money;
		CardGame.players[0].chips = money;
		savedMoney = money;
	}

	public final void setMoney(int args[]) {
		// Does not touch savedMoney, so gainExp still compares against the last recordMoney.
		money = args[0];
		CardGame.players[0].chips = money;
	}

	/**
	 * Exp accrues only when money rose above the baseline from recordMoney. At level 1 the (level-1)
	 * term is zero, so a win gives exactly 50. A bonus doubles only the product term. Level 30 is
	 * the cap.
	 */
	public final void gainExp() {
		if (level == 30)
			return;
		if (money - savedMoney > 0) {
			if (CardGame.players[0].hasBonus)
				exp += (owner.battle.powerA * owner.battle.powerB * 2 * (level - 1) * 15 + 50);
			else exp += (owner.battle.powerA * owner.battle.powerB * (level - 1) * 15 + 50);
		}
		// exp restarts from 0 rather than carrying the surplus, so one call raises at most one
		// level. The check also runs when money did not rise.
		if (exp >= 50 * (level * (level - 1) + 1)) {
			exp = 0;
			level++;
			maxStamina += 10;

			stamina = maxStamina;

			levelUpPending = true;
		}
	}

	public final void drawLevelUp(Graphics g) {
		// The box is drawn on ten calls; on the tenth, levelUpFrame reaches 10 and the check below
		// immediately clears the flag and moves to state 9.
		if (levelUpFrame < 10) {
			int x = levelUpX;
			int y = levelUpY;
			owner.dialog.drawBox(g, x - 15, y - 10, 140, 96);
			g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
			g.setColor(0xffffff);
			g.drawString("恭喜升到", x - 2, y, 20);
			g.setColor(0xffaa1e);
			g.drawString(level + "级", x + 78, y, 20);
			levelUpFrame++;
		}
		if (levelUpFrame >= 10) {
			levelUpPending = false;
			levelUpFrame = 0;
			owner.gameState = 9;
		}
	}

	public int[] skillCosts;

	/**
	 * Description : 扣除技能消耗，技能值不足时返回false
	 *
	 * @return boolean
	 */
	public final boolean spendSkillCost(int i) {
		// The cost table is reloaded from config.bin on every call, with the entry count read at
		// offset 0x38; i must be below that count.
		byte config[] = ResourceLoader.loadBytes("/res/config.bin", 0);
		int k = ResourceLoader.readInt(config, 0x38);
		skillCosts = new int[k];
		for (int j = 0; j < k; j++)
			skillCosts[j] = ResourceLoader.readInt(config, 0x39 + j);
		System.gc();
		// When the cost exceeds stamina, nothing is deducted. For example, stamina 30 with cost 40
		// returns false and stamina stays 30.
		if (stamina - skillCosts[i] >= 0) {
			stamina -= skillCosts[i];
			return true;
		}
		return false;
	}

	/**
	 * Description : 技能值不足的情况
	 *
	 * @param g Graphics
	 */
	public final void drawLowStamina(Graphics g) {
		g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		owner.dialog.drawBox(g, 0, 124, GameScreen.screenWidth, GameScreen.screenHeight - 124);
		g.setColor(0xffffff);
		g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		g.drawString("技能值不足！", 35, 135, 20);
		owner.gameState = 7;
		// insufficientSkill marks this message as the cause of state 7.
		insufficientSkill = true;
		owner.stateDelay = 15;
	}

	public final void useItem(int i) {
		// Stops any playing sound first so sound 4 starts fresh.
		if (owner.menu.soundManager.isPlaying())
			owner.menu.soundManager.stop(false);
		owner.menu.soundManager.play(4, 1);
		if (skillCounts[i] > 0) {
			// Items 10 and 11 raise only maxStamina, by 10 and 50, leaving current stamina as it
			// is.
			if (i == 10 || i == 11) {
				if (i == 10)
					maxStamina += 10;
				else
					maxStamina += 50;
				skillCounts[i]--;
			} else if (i >= 0 && i <= 9) {
				switch (i) {
					case 0: // '\0'
						stamina += 20;
						break;

					case 1: // '\001'
						stamina += 35;
						break;

					case 2: // '\002'
						stamina += 50;
						break;

					case 3: // '\003'
						stamina += 75;
						break;

					case 4: // '\004'
						stamina += 90;
						break;

					case 5: // '\005'
						stamina += 120;
						break;

					case 6: // '\006'
						stamina += maxStamina / 10;
						break;

					case 7: // '\007'
						// Division happens first: with maxStamina 150, 150/100 = 1 gives +45, and
						// item 8 gives (150/10)*8 = +120.
						stamina += (maxStamina / 100) * 45;
						break;

					case 8: // '\b'
						stamina += (maxStamina / 10) * 8;
						break;

					case 9: // '\t'
						stamina = maxStamina;
						break;
				}
				// Clamping keeps stamina at or below maxStamina after any refill.
				if (stamina > maxStamina) stamina = maxStamina;
				skillCounts[i]--;
			}
			// State 12 is kept. Otherwise a finished round defers to state 15 with pendingSkillUse
			// set, and any other case goes to state 5.
			if (owner.gameState == 12) {
				owner.gameState = 12;
				return;
			}
			if (owner.roundOver) {
				pendingSkillUse = true;
				owner.gameState = 15;
				return;
			}
			owner.gameState = 5;
		}
	}

	public final void learnSkill(int i, Graphics g) {
		// Already known skills are skipped, so their item count is not consumed and no message
		// appears.
		if (skillLearned[i - 12] == 0) {
			skillLearned[i - 12] = 1;
			skillCounts[i]--;
			g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
			owner.dialog.drawBox(g, 0, 124, GameScreen.screenWidth, GameScreen.screenHeight - 124);
			g.setColor(0xffffff);
			g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
			g.drawString("习得新技能！", 35, 135, 20);
			owner.gameState = 7;
			owner.stateDelay = 15;
			newSkillLearned = true;
		}
	}

	public final void reset() {
		exp = 0;
		level = 1;
		maxStamina = 100;
		stamina = 100;
		// Unlike the field initializers, a reset starts with 1000 money and the first title.
		money = 1000;
		titleIndex = 0;
		pendingAction = -1;
		// The first 23 indices clear both arrays; the rest clear only skillCounts.
		for (int i = 0; i < 52; i++)
			if (i < 23) {
				skillCounts[i] = 0;
				skillLearned[i] = 0;
			} else skillCounts[i] = 0;
	}
}
