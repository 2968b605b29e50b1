/*
 * Holds a 4x4 isometric grid of cells together with a gold counter, a level, a tier, and the
 * animations and floating numbers drawn over the cells. Each cell moves through cellState 0
 * (closed), 1 (open and empty) and 2 (holding a GameItem copied from GameContext.items). fillCell,
 * clearCell and unlockCell change these states. paintBoard runs once per frame: it draws the
 * background, tier sprite, moving flyer and cells, then advances the effect on the selected cell,
 * the floating numbers and any message box. The effect fields are static, so every board shares a
 * single effect state machine; startEffect arms it and paintBoard calls onEffectEnd when it
 * finishes.
 */
package com.obvilio.game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import module.ekernel.animation.Animation;

import com.obvilio.gameUtil.GameUtils;
import com.obvilio.gameUtil.MessageBox;
import com.obvilio.gameUtil.Paintable;

public class GameBoard implements Paintable {
	protected int gold;
	protected int level;
	protected int baseReward;
	protected int animX;
	protected int animY;
	protected int animSpeed;
	protected int animTravel;
	protected int animDir;
	protected int animFrame;
	protected Animation flyAnim;

	/**
	 * Goes from 0 to 3; upgradeTier does not check the bound itself, so callers must check
	 * canUpgrade first, or tierCosts[tier] in paintBoard goes out of range.
	 */
	protected int tier;
	/**
	 * Although named as costs, these values are only used as the y position of the tier sprite in
	 * paintBoard.
	 */
	protected int[] tierCosts;
	protected int[] cellState;
	protected GameItem[] cells;
	protected int selected;
	public static Image cellImage;
	public static Image selectedImage;
	protected int boardX;
	protected int boardY;
	protected int cellW;
	protected int cellH;
	protected int unlockedCount;

	protected Animation bonusAnim;
	/**
	 * effectState is 0 when idle, 1 while frames advance, and 2 once the animation has wrapped;
	 * paintBoard turns 2 back to 0 after calling onEffectEnd.
	 */
	protected static int effectType;
	protected static int effectFrame;
	protected static int effectState;
	protected boolean effectOn;

	/**
	 * These five arrays are indexed by cell, so each cell has at most one floating number at a
	 * time.
	 */
	public boolean[] textActive;
	public int[] textSpeed;
	public int[] textOffset;
	public boolean[] textBold;
	public int[] textValue;
	private int idleTicks;
	private boolean effectBoost;

	private MessageBox dialog;

	protected void initBoard() {
		level = 0;
		baseReward = 40;
		tier = 0;
		cellState = new int[16];
		this.textActive = new boolean[16];
		this.textSpeed = new int[16];
		this.textOffset = new int[16];
		this.textBold = new boolean[16];
		this.textValue = new int[16];
		for (int i = 0; i < cellState.length; i++) {
			// Only cells 0-3 start open; unlockCell opens cells 4-15 later, one at a time.
			if (i < 4) {
				cellState[i] = 1;
				this.textActive[i] = false;
			} else {
				cellState[i] = 0;
			}
		}
		cells = new GameItem[16];
		selected = 0;
		try {
			// cellImage is static and loaded only once, but selectedImage is reloaded on every
			// init. If loading fails, the stack trace is printed and the image stays null.
			if (cellImage == null) {
				cellImage = Image.createImage("/res/m3.png");
			}
			selectedImage = Image.createImage("/res/m4.png");
		} catch (IOException e) {
			e.printStackTrace();
		}
		unlockedCount = 0;
		tierCosts = new int[4];
		tierCosts[0] = 35;
		tierCosts[1] = 25;
		tierCosts[2] = 15;
		tierCosts[3] = 10;

		boardX = GameContext.mapOffsetX + 130 - GameContext.cameraX;
		boardY = GameContext.mapImage.getHeight() - 134 - GameContext.cameraY;
		cellW = 30;
		cellH = 16;

		// Both animations come from the same file, as separate entries (20 and 18).
		bonusAnim = Animation.load("/res/ani.bin", 20, 1);
		animX = 160;
		animY = 75;
		animSpeed = 2;
		animTravel = 0;
		animDir = 1;
		animFrame = 0;
		this.flyAnim = Animation.load("/res/ani.bin", 18, 1);
	}

	protected void fillCell(int cellIndex, int itemIndex) {
		// Fills only open, empty cells. Each cell gets a new GameItem built from the template's
		// fields, so changing one cell leaves the template and other cells unchanged.
		if (cellState[cellIndex] == 1) {
			cellState[cellIndex] = 2;
			GameItem item = GameContext.items[itemIndex];
			cells[cellIndex] = new GameItem(item.getId(), item.getKind(), item.getPrice(), item
					.getValue());
		}
	}

	public void onSelect(GameBoard board, int cellIndex) {
	}

	protected boolean isLucky() {
		// Before start, getReward is 0, so the result depends only on the random value reaching 0.
		return GameUtils.random(100, true) >= this.getReward();
	}

	protected static int rollTier() {
		if (GameContext.tutorialMode) {
			return 1;
		}
		// Values below 40 give tier 1, values 40-79 give tier 2, and anything from 80 up gives
		// tier 3. In tutorial mode the result is always 1.
		int rand = GameUtils.random(100, true);
		if (rand < 40) {
			return 1;
		} else if (rand >= 40 && rand < 80) {
			return 2;
		} else {
			return 3;
		}
	}

	public GameItem getCell(int cellIndex) {
		return cells[cellIndex];
	}

	public int getReward() {
		if (isStarted()) {
			// Level 1 gives 40, and each further level adds 5; for example, level 3 gives 2 * 5 +
			// 40 = 50.
			return (level - 1) * 5 + baseReward;
		}
		return 0;
	}

	protected void collectCell(int cellIndex) {
		// Expects a filled cell, because an empty cell's entry is null. The item is reset only
		// when canCollect allows it.
		GameItem item = this.getCell(cellIndex);
		if (item.canCollect()) {
			item.reset();
		}
	}

	protected void refreshCell(int cellIndex) {
		GameItem item = this.getCell(cellIndex);
		if (item.canRefresh()) {
			item.reset();
		}

	}

	protected void clearCell(int cellIndex) {
		// Empties only filled cells, returning them to the open state.
		if (cellState[cellIndex] == 2) {
			cellState[cellIndex] = 1;
			cells[cellIndex] = null;
		}
	}

	public void unlockCell() {
		if (unlockedCount < 12) {
			// Opens cells in index order starting at 4; after 12 calls the board is full and
			// further calls do nothing.
			cellState[unlockedCount + 4] = 1;
			unlockedCount++;
		}
	}

	public int getUnlockedCount() {
		return unlockedCount;
	}

	public boolean canUnlockCell() {
		return unlockedCount < 12;
	}

	public void start() {
		level = 1;
	}

	public void advance() {
		level++;
	}

	public boolean isStarted() {
		return level >= 1;
	}

	public int getLevel() {
		return level;
	}

	public boolean hasMoreLevels() {
		return level < 4;
	}

	/**
	 * The frame is drawn before the move. Moving 2 pixels per call, the flyer turns after 41 calls
	 * (travel 82 > 80), so from x 160 it swings between 160 and 242. The animation row and frame
	 * are reset on each turn.
	 */
	public void drawFlyer(Graphics g) {
		flyAnim.draw(g, animX - GameContext.cameraX, animY, animDir, animFrame, 0);
		animX += animSpeed;
		animTravel += animSpeed;
		if (++animFrame > flyAnim.getFrameCount(animDir) - 1) {
			animFrame = 0;
		}
		// Turn around after travelling 80 pixels in one direction.
		if (animTravel > 80) {
			animDir = 0;
			animFrame = 0;
			animSpeed = -2;
			animTravel = 0;
		} else if (animTravel < -80) {
			animDir = 1;
			animFrame = 0;
			animSpeed = 2;
			animTravel = 0;
		}
	}

	public void upgradeTier() {
		tier++;
	}

	public boolean canUpgrade() {
		return tier < 3;
	}

	public int getTier() {
		return tier;
	}

	protected void drawFloatText(Graphics g, int x, int y, int i) {
		// Floating numbers are frozen while the game is paused.
		if (this.textActive[i] && !GameContext.getInstance().isPaused()) {
			GameUtils.drawNumber(g, GameContext.numberImage, x, y
					+ this.textOffset[i], this.textValue[i], 19, false,
					this.textBold[i]);
			// Rises 5 pixels per paint: it is drawn at offsets 0 through -40 over 9 paints, and is
			// switched off once the offset reaches -45.
			this.textOffset[i] += this.textSpeed[i];
			if (this.textOffset[i] < -40) {
				this.textActive[i] = false;
			}
		}
	}

	protected void showFloatText(int value, boolean asProgress, int slot) {
		// 1.开启闪现
		this.textActive[slot] = true;
		// 2.显示的数字
		this.textValue[slot] = value;
		// 3.显示模式
		this.textBold[slot] = asProgress;
		// 4.初始位置
		this.textOffset[slot] = 0;
		// 5.运动速度
		this.textSpeed[slot] = -5;
	}

	public void onUpdate() {
	}

	public void paintBoard(Graphics g) {
		GameContext.drawBackground(g);
		// The sprite is drawn at x 0 and at a y taken from tierCosts, with the frame chosen per
		// tier.
		GameContext.tierSprite.drawFrame(g, 0 - GameContext.cameraX,
				tierCosts[tier] - GameContext.cameraY, GameContext.tierFrames[tier], 0);
		if (isStarted()) {
			this.drawFlyer(g);
		}
		// Each group of 4 cells starts one step further right and down (30, 16). Inside a group,
		// each cell moves left and down (-30, +16). For example, cell 5 ends up at the base x and
		// 32 pixels below the base y.
		int row = this.boardX - GameContext.cameraX;
		int column = this.boardY - GameContext.cameraY;
		for (int i = 0; i < 16; i++) {
			if (i % 4 == 0 && i > 0) {
				row += cellW;
				column += cellH;
			}
			if (cellState[i] == 1) {
				if (selected == i && GameContext.isCursorVisible()) {
					g.drawImage(selectedImage, row - (i % 4) * cellW, column
									+ (i % 4) * cellH,
							Graphics.TOP | Graphics.HCENTER);
				} else {
					g.drawImage(cellImage, row - (i % 4) * cellW, column
									+ (i % 4) * cellH,
							Graphics.TOP | Graphics.HCENTER);
				}
			} else if (cellState[i] == 2) {
				if (selected == i && GameContext.isCursorVisible()) {
					g.drawImage(selectedImage, row - (i % 4) * cellW, column
									+ (i % 4) * cellH,
							Graphics.TOP | Graphics.HCENTER);
				} else {
					g.drawImage(cellImage, row - (i % 4) * cellW, column
									+ (i % 4) * cellH,
							Graphics.TOP | Graphics.HCENTER);
				}
				cells[i].draw(g, row - (i % 4) * cellW, column
						+ (i % 4) * cellH);
			}
		}
		int x = boardX - GameContext.cameraX;
		int y = boardY - GameContext.cameraY;
		// This second pass draws overlays, effects and numbers after all cells, so these appear
		// above every cell sprite.
		for (int i = 0; i < 16; i++) {
			if (i % 4 == 0 && i > 0) {
				x += cellW;
				y += cellH;
			}
			if (cellState[i] == 2) {
				if (cells[i].overlayVisible) {
					cells[i].drawOverlay(g, x - (i % 4) * cellW, y
							+ (i % 4) * cellH);
				}
			}

			if (effectOn == true) {
				drawEffect(g, i, x - (i % 4) * cellW, y + (i % 4) * cellH);
			}
			// The check runs inside the loop, but effectState is reset to 0 straight away, so
			// onEffectEnd runs at most once per paint.
			if (isEffectDone()) {
				onEffectEnd();
				effectState = 0;
			}
			this.drawFloatText(g, x - (i % 4) * cellW, y
					+ (i % 4) * cellH, i);
		}
		// Counts paints only while the effect is on; after 20 of them, tickIdle switches to the
		// boosted variant.
		if (effectOn) {
			tickIdle();
		}

        if (dialog != null) {
            dialog.paint(g);
        }
	}

	protected void drawEffect(Graphics g, int cellIndex, int x, int y) {

		// Only the selected cell draws the effect. Frames advance while effectState is 1 or the
		// boost is active; when the frame count wraps, effectState becomes 2.
		if (selected == cellIndex) {
			if (effectState == 1 || effectBoost) {
				effectFrame++;
				if (effectFrame > bonusAnim.getFrameCount(effectType) - 1) {
					effectFrame = 0;
					effectState = 2;
				}
			}

			// Per-effect drawing offsets.
			switch (effectType) {
				case 0:
					y -= 10;
					x += 20;
					break;
				case 6:
					y -= 10;
					x += 20;
					break;
				case 2:
					y += 10;
					break;
				case 8:
					y += 10;
					break;
				case 5:
					y += 10;
					break;
				case 11:
					y += 10;
					break;
				case 1:
					x += 30;
					break;
				case 7:
					x += 30;
					break;
				case 3:
				case 9:
					y += 20;
					break;
			}
			bonusAnim.draw(g, x, y, effectType, effectFrame, 0);
		}
	}

	public boolean isEffectDone() {
		if (effectState == 2) {
			return true;
		}
		return false;
	}

	public boolean isEffectIdle() {
		return effectState != 1;
	}

	public void startEffect(int cellIndex, int newEffectType, int newState) {

		selected = cellIndex;
		effectState = newState;
		// The frame is restarted only when the effect type changes, so re-arming the same type
		// keeps its current frame.
		if (newEffectType != effectType) {
			effectType = newEffectType;
			effectFrame = 0;
		}
		effectOn = true;
		resetIdle();
		GameContext.getInstance().onEffectStarted();
	}

	public void stopEffect() {
		effectOn = false;

	}

	protected void onEffectEnd() {
	}

	public int getGold() {
		return gold;
	}

	public void spendGold(int amount) {
		gold -= amount;
	}

	public void addGold(int amount) {
		gold += amount;
	}

	public void saveState(DataOutputStream dos) throws IOException {
		// The stream layout is gold, level, tier and unlockedCount, then for each of 16 cells its
		// state, its item id or -1, and, only if the id is present, the item's own data. loadState
		// reads in this exact order.
		dos.writeInt(gold);
		dos.writeInt(level);
		dos.writeInt(tier);
		dos.writeInt(unlockedCount);

		int itemIndex = -1;

		for (int i = 0; i < 16; i++) {
			dos.writeInt(cellState[i]);
			if (cells[i] == null) {
				itemIndex = -1;
			} else {
				itemIndex = cells[i].getId();
			}
			dos.writeInt(itemIndex);
			if (cells[i] != null) {
				cells[i].save(dos);
			}
		}
	}

	/**
	 * cellState and cells must already exist, so initBoard has to run first.
	 */
	public void loadState(DataInputStream dis) throws IOException {
		gold = dis.readInt();
		level = dis.readInt();
		tier = dis.readInt();
		unlockedCount = dis.readInt();
		int itemIndex = -1;
		for (int i = 0; i < 16; i++) {
			cellState[i] = dis.readInt();
			itemIndex = dis.readInt();
			if (itemIndex != -1) {
				GameContext.getInstance();
				// A saved id is used directly as an index into GameContext.items, so each item's
				// id must equal its position in that array.
				GameItem item = GameContext.items[itemIndex];
				cells[i] = new GameItem(item.getId(), item.getKind(), item
						.getPrice(), item.getValue());
				cells[i].load(dis);
			} else {
				cells[i] = null;
			}
		}
	}

	public void scrollToSelected() {
		// Gives the selected cell's world x, using the same layout rule as paintBoard; for
		// example, cell 6 gives boardX + 30 - 60 = boardX - 30.
		int row = this.boardX + cellW * (selected / 4) - (selected % 4)
				* cellW;
		// Moves the camera 5 pixels per call toward the cell and clamps it to the range 0 to
		// mapWidth - 208, so repeated calls slide the view instead of jumping.
		if (row - cellW < GameContext.cameraX) {
			GameContext.scrollSpeedX = -5;
			GameContext.cameraX += GameContext.scrollSpeedX;
			if (GameContext.cameraX < 0) {
				GameContext.cameraX = 0;
			}
		}

		if (row + cellW > GameContext.cameraX + 208) {
			GameContext.scrollSpeedX = 5;
			GameContext.cameraX += GameContext.scrollSpeedX;
			if (GameContext.cameraX > GameContext.mapImage.getWidth() - 208) {
				GameContext.cameraX = GameContext.mapImage.getWidth() - 208;
			}
		}
	}

	// After 20 idle frames, switch to the extended variant of the effect.
	private void tickIdle() {
		this.idleTicks++;
		if (this.idleTicks > 20 && !this.effectBoost) {
			this.effectBoost = true;
			// Adds 6 to pick the extended variant; resetIdle clears the boost flag but does not
			// subtract the 6.
			effectType = effectType + 6;
			effectFrame = 0;
		}
	}

	private void resetIdle() {
		this.idleTicks = 0;
		if (this.effectBoost) {
			this.effectBoost = false;
		}
	}

	public int getCellState(int index) {
		return cellState[index];
	}

	public void showDialog(String str) {
		// Only one message box is held at a time; paintBoard draws it last, on top of the board.
		dialog = new MessageBox(this);
		dialog.show(str, 0);
	}

	public void closeDialog() {
		dialog = null;
	}

}
