/*
 * Keeps the player's item inventory and gold and draws short notice panels. The query methods scan
 * two inventories: the first ten counts in the static GameCanvas.itemCounts, and the 34 entries of
 * heldItems, where any nonzero entry counts as held. Gold lives in the gold field and is copied
 * out to canvas.playerGold[0], to seat 0 of Table.players and to moneyHistory. Every notice method
 * draws a panel, then sets canvas.state to 7, canvas.delayTimer to 15 and its own shown flag.
 */
package com.obvilio.game;

import javax.microedition.lcdui.Graphics;

// =================== 道具面板 ===================
public final class ItemPanel {
    public GameCanvas canvas;
	public int ownedItems[] = new int[34] /* 34种道具 */;
	/**
	 * Indexed by item slot 0–9 in canAfford.
	 */
	public int costs[] = new int[10] /* 道具价格 */;
	int panelX = 30 /* 面板位置X */;
    int panelY = 200 /* 面板位置Y */;
	public int gold = 0 /* 金币 */;
	public int moneyHistory[] = new int[20] /* 金币历史 */;
	/**
	 * A nonzero entry at slot k puts skillTitles[k] and skillEffects[k] into heldNames and
	 * heldDescriptions.
	 */
	public int heldItems[] = { 0,0,0,0,0,0,0,0,0,0, 0,0,0,0,0,0,0,0,0,0, 0,0,0,0,0,0,0,0,0,0, 0,0,0,0 } /* 持有道具列表 */;
	boolean skillMessageShown = false /* 技能不足提示 */;
	boolean skillUnusableShown = false /* 技能不可用提示 */;
	boolean moneyMessageShown = false /* 金币不足提示 */;
	boolean itemMessageShown = false /* 道具不可用提示 */;
	boolean unusedFlag = false;

	/** 获取已购道具数量 */
	public final int countOwned() {
		int count = 0;
		for (int i = 0; i < 10; i++) {
			if (GameCanvas.itemCounts[i] > 0)
				count++;
		}
		return count;
	}
	/** 获取首个已购道具索引 */
	public final int firstOwned() {
		// Returns 0 both when slot 0 is the first owned and when nothing is owned, so check
		// countOwned first.
		int itemIdx = 0;
		for (int i = 0; i < 10; i++) {
			if (GameCanvas.itemCounts[i] > 0) {
				itemIdx = i;
				break;
			}
		}
		return itemIdx;
	}
	/** 获取末个已购道具索引 */
	public final int lastOwned() {
		// Returns 0 both when nothing is owned and when only slot 0 is owned.
		int last = 0;
		for (int i = 0; i < 10; i++) {
			if (GameCanvas.itemCounts[i] > 0) {
				last = i;
			}
		}
		return last;
	}
	/** 获取已购道具分组索引 */
	public final int[] ownedIndices() {
		// The first pass sizes the array exactly and the second fills it in slot order, so counts
		// above zero at slots 2 and 6 give {2, 6}, and no owned items give an empty array.
		int tmpItemCount = 0;
		for (int i = 0; i < 10; i++) {
			if (GameCanvas.itemCounts[i] > 0) {
				tmpItemCount++;
			}
		}
		int[] itemIds = new int[tmpItemCount];
		int idx = 0;
		for (int i = 0; i < 10; i++) {
			if (GameCanvas.itemCounts[i] > 0) {
				itemIds[idx] = i;
				idx++;
			}
		}
		return itemIds;
	}
	public final int firstHeld() {
		// Returns 0 when nothing is held, the same as when slot 0 is the first held.
		int held = 0;
		for (int i = 0; i < 34; i++) {
			if (this.heldItems[i] != 0) {
				held = i;
				break;
			}
		}
		return held;
	}
	public final int lastHeld() {
		int last = 0;
		for (int i = 0; i < 34; i++) {
			if (this.heldItems[i] != 0) {
				last = i;
			}
		}
		return last;
	}
	public final int countHeld() {
		int count = 0;
		for (int i = 0; i < 34; i++) {
			if (this.heldItems[i] != 0) {
				count++;
			}
		}
		return count;
	}
	public final String[] heldNames() {
		int tmpItemCount = 0;
		for (int i = 0; i < 34; i++) {
			if (this.heldItems[i] != 0) {
				tmpItemCount++;
			}
		}
		String names[] = new String[tmpItemCount];
		int idx = 0;
		for (int k = 0; k < 34; k++) {
			if (this.heldItems[k] != 0) {
				// Names come from skillTitles at the held slot's own index, so held slots 3 and 7
				// give {skillTitles[3], skillTitles[7]}.
				names[idx] = this.canvas.skillTitles[k];
				idx++;
			}
		}
		return names;
	}
	public final String[] heldDescriptions() {
		int tmpItemCount = 0;
		for (int i = 0; i < 34; i++) {
			if (this.heldItems[i] != 0) {
				tmpItemCount++;
			}
		}
		String descriptions[] = new String[tmpItemCount];
		int idx = 0;
		for (int i = 0; i < 34; i++) {
			if (this.heldItems[i] != 0) {
				// Built in the same slot order as heldNames, so entries at equal positions belong
				// together.
				descriptions[idx] = this.canvas.skillEffects[i];
				idx++;
			}
		}
		return descriptions;
	}
	public ItemPanel(GameCanvas canvas, LevelSelectScreen game) {
		// The second argument is not stored.
		this.canvas = canvas;
	}
	/** 保存金币 */

	public final void pushGoldToState() {
		canvas.playerGold[0] = gold;
	}

	/** 设置金币值 */

	public final void setGold(int amount) {
		this.gold = amount;
		// Seat 0's gold is kept equal to the panel's gold.
		Table.players[0].gold = gold;
	}

	/** 判断玩家0的计数是否达到4 */

	public final boolean isAtMaxLevel() {
		// Only an exact 4 counts; any other value, larger ones included, gives false.
		if (canvas.table.energy[0] == 4)
			return true;
		else
			return false;
	}

	/** 绘制技能值不足提示 */

	public final void drawSkillInsufficient(Graphics g) {
		canvas.MenuScreenCanvas.drawPanel(g, panelX - 10, panelY, canvas.screenWidth - 60, 50);
		g.setColor(0);
		g.setClip(0, 0, canvas.screenWidth, canvas.screenHeight);
		g.drawString("技能值不足！", panelX + 5, panelY + 10, 20);
		canvas.state = 7;
		skillMessageShown = true;
		canvas.delayTimer = 15;
	}

	/** 绘制技能不可用提示 */
	public final void drawSkillUnusable(Graphics g) {
		canvas.MenuScreenCanvas.drawPanel(g, panelX - 10, panelY, canvas.screenWidth - 60, 50);
		g.setColor(0);
		g.setClip(0, 0, canvas.screenWidth, canvas.screenHeight);
		g.drawString("该技能不能使用！", panelX + 5, panelY + 10, 20);
		canvas.state = 7;
		skillUnusableShown = true;
		canvas.delayTimer = 15;
	}

	/** 判断金币余额是否足够购买 */
	
	public final boolean canAfford(int itemUnitPrice) {
		// The argument is a slot into costs, not a price: gold 50 against a cost of 60 leaves -10
		// and gives false, while an exact match leaves 0 and gives true.
		int remaining = gold - this.costs[itemUnitPrice];
		if (remaining >= 0)
			return true;
		else
			return false;
	}

	/** 绘制金币不足/达上限提示 */
	
	public final void drawMoneyLimit(Graphics g) {
		// This panel is 80 pixels tall and starts 45 above panelY so that both lines of text fit.
		canvas.MenuScreenCanvas.drawPanel(g, panelX - 10, panelY - 45, canvas.screenWidth - 50, 80);
		g.setColor(0);
		g.setClip(0, 0, canvas.screenWidth, canvas.screenHeight);
		g.drawString("金钱不足或达到", panelX, panelY - 30, 20);
		g.drawString("购买上限！", panelX, panelY - 10, 20);
		canvas.state = 7;
		moneyMessageShown = true;
		canvas.delayTimer = 15;
	}

	/** 获取金币历史 */
	
	public final int[] getMoneyHistory() {
		// Records gold under the current character, which must be below 20. The shared array
		// itself is then returned.
		moneyHistory[canvas.character] = gold;
		return moneyHistory;
	}

	/** 绘制道具不可用提示 */
	
	public final void drawItemUnusable(Graphics g) {
		canvas.MenuScreenCanvas.drawPanel(g, panelX - 10, panelY - 15, canvas.screenWidth - 50, 80);
		g.setColor(0);
		g.setClip(0, 0, canvas.screenWidth, canvas.screenHeight);
		g.drawString("该道具不能使用！", panelX, panelY, 20);
		canvas.state = 7;
		itemMessageShown = true;
		canvas.delayTimer = 15;
	}

	/** 清空道具栏 */
	
	public final void clearInventory() {
		// Clears both inventories, including the static counts shared through GameCanvas.
		for (int i = 0; i < 34; i++)
			this.heldItems[i] = 0;
		for (int j = 0; j < 10; j++)
			GameCanvas.itemCounts[j] = 0;
	}
}
