/*
 * Holds one farm's state and draws it: sixteen slots with state 1 for empty and 2 for planted,
 * crops, money, and pet and house levels. init must run first, because it allocates the arrays and
 * loads the images that everything else uses. Each paint call also advances the pet's walk, the
 * focus-slot effect animation and the rising numbers. The effect's group, frame and state are
 * static, so all boards share them. save and load use the same field order.
 */
package com.obvilio.game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.obvilio.ui.Callback;
import com.obvilio.ui.GraphicsUtil;
import com.obvilio.ui.MessageBox;

import framework.core.anim.AnimationLoader;

/**
 * Sixteen land slots on a diagonal 4×4 grid with their crops, money, pet and house levels, the
 * walking cat, slot effects and floating numbers.
 */
public class PlotBoard implements Callback {// m3.png底板和选中框
	protected int money;
	private int petLevel;
	/**
	 * Base added in getCatchChance. init sets it to 40.
	 */
	private int catchBase;
	/**
	 * Pet walk: animX moves by animDx each frame, animOffset counts the distance since the last
	 * turn, and animRow picks the animation row.
	 */
	private int animX;
	private int animY;
	private int animDx;
	private int animOffset;
	private int animRow;
	private int animFrame;
	private AnimationLoader catAnim;
	protected int houseLevel;
	/**
	 * Y position of the house sprite, one entry for each houseLevel from 0 to 3.
	 */
	private int[] rowY;
	/**
	 * Slots 4 to 15 start at 0, and paint skips them until unlockNextSlot sets them to 1.
	 */
	protected int[] slotStates;		//土地(空=1 已种植=2)
	protected Crop[] slots;
	protected int focusSlot;
	/**
	 * Static, so it is loaded only once across boards. focusImage is reloaded on every init.
	 */
	private static Image plotImage;	// m3.png(土地)
	private static Image focusImage;	// m4.png(选中框)
	/**
	 * Position of slot 0. Each group of four slots steps slotStepX right and slotStepY down.
	 * Inside a group, each slot steps slotStepX left and slotStepY down.
	 */
	private int slotBaseX;
	private int slotBaseY;
	private int slotStepX;
	private int slotStepY;
	protected int unlockedCount;
	private AnimationLoader effectAnim;
	protected static int effectGroup;
	private static int effectFrame;
	/**
	 * Set by startShowing. When the effect's frames wrap it becomes 2, and paint then runs
	 * onEffectEnd and sets it back to 0.
	 */
	protected static int animState;
	private boolean showing;
	/**
	 * Per-slot rising numbers: active flag, value, flip flag, current y offset and step per frame.
	 */
	private boolean[] popupActive;
	private int[] popupStep;
	private int[] popupOffset;
	private boolean[] popupFlip;
	private int[] popupValue;
	/**
	 * Frames since startShowing. Past 20, the group moves on by 6.
	 */
	private int showTicks;
	private boolean effectDone;
	private MessageBox messageBox;		//提示信息框
	
	protected final void init() {
		petLevel = 0;
		catchBase = 40;
		houseLevel = 0;
		slotStates = new int[16];		// 16个土地的状态(空=1，已种植=2)
		popupActive = new boolean[16];
		popupStep = new int[16];
		popupOffset = new int[16];
		popupFlip = new boolean[16];
		popupValue = new int[16];
		// Only slots 0 to 3 start empty and usable. The popup arrays are already false and zero
		// after allocation.
		for (int i = 0; i < 4; i++) {
			slotStates[i] = 1;					//初始4块可用
			popupActive[i] = false;
		}
		slots = new Crop[16];			// 土地作物数据槽
		
		// A failed image load is only printed, and init goes on.
		try {
			if (plotImage == null) {
				plotImage = Image.createImage("/res/m3.png");	//土地
			}
			focusImage = Image.createImage("/res/m4.png");	//选中框
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		focusSlot = 0;
		unlockedCount = 0;
		// Indexed by houseLevel in paint, so houseLevel must stay between 0 and 3.
		rowY = new int[]{80 + FarmGame.overlayYOffset, 70 + FarmGame.overlayYOffset, 60 + FarmGame.overlayYOffset, 30 + FarmGame.overlayYOffset};
		slotBaseX = 175 - FarmGame.scrollOffset;
		slotBaseY = 140 + FarmGame.overlayYOffset;
		slotStepX = 40;
		slotStepY = 22;
		effectAnim = AnimationLoader.load("/res/ani.bin", 20, 1);
		animX = 200;
		animY = 135 + FarmGame.overlayYOffset;
		animDx = 2;
		animOffset = 0;
		animRow = 1;
		animFrame = 0;
		catAnim = AnimationLoader.load("/res/ani.bin", 18, 1);
	}

	/**
	 * 激活土地坑
	 * @param slotIndex	    土地坑索引
	 * @param cropIndex	    作物类型索引
	 */
	protected void activateSlot(int slotIndex, int cropIndex) {
		// Only an empty slot takes a crop. A new Crop is built from the FarmGame.crops template,
		// so each slot has its own copy. A planted slot is left unchanged.
		if (slotStates[slotIndex] == 1) {
			slotStates[slotIndex] = 2;	// 标记已种植
			Crop crop = FarmGame.crops[cropIndex];
			slots[slotIndex] = new Crop(crop.getId(), crop.getName(), crop.getGrowthTimes(), crop.getSeedIndex());
		}
	}

	public void steal(PlotBoard target, int slotIndex) {
	}


	/**
	 * 随机等级
	 * @return 1、2 或 3
	 */
	protected static int randomLevel() {
		// In the tutorial it always returns 1. Otherwise rnd below 40 gives 1, 40 to 79 gives 2
		// and anything higher gives 3. For example, 57 gives 2.
		if (FarmGame.tutorialActive) {
			return 1;
		}
		int rnd = GraphicsUtil.nextRandom(100, true);	// 随机数
		int result;
		if (rnd < 40) {
			result = 1;					// 40%概率
		} else if (rnd >= 40 && rnd < 80) {
			result = 2;					// 40%概率
		} else {
			result = 3;							// 20%概率
		}
		return result;
	}


	public Crop getCrop(int slotIndex) {
        return slots[slotIndex];
	}

	/**
	 * @return (petLevel - 1) * 5 + catchBase，无宠物时为 0
	 */
	public final int getCatchChance() {
		if (hasPet()) {
			// For example, petLevel 2 with catchBase 40 gives 5 + 40 = 45.
			return (petLevel - 1) * 5 + catchBase;
		}
		return 0;
	}

	/**
	 * @param slotIndex     土地槽索引
	 */
	protected void waterSlot(int slotIndex) {
		// Assumes the slot holds a crop, since getCrop returns null for an empty slot. The need is
		// cleared only if the crop wants water.
		Crop crop = getCrop(slotIndex);
		if (crop.needsWater()) {
			crop.clearNeed();
		}
	}

	/**
	 * @param slotIndex 土地槽索引
	 */
	protected void fertilizeSlot(int slotIndex) {
		Crop crop = getCrop(slotIndex);
		if (crop.needsFertilizer()) {
			crop.clearNeed();
		}
	}

	/**
	 * 重置土地为空闲状态
	 * @param slotIndex     土地槽索引
	 */
	protected final void resetSlot(int slotIndex) {
		// Only a planted slot goes back to empty and drops its crop.
		if (slotStates[slotIndex] == 2) {
			slotStates[slotIndex] = 1;
			slots[slotIndex] = null;
		}
	}

	public final void unlockNextSlot() {
		if (unlockedCount < 12) {
			// unlockedCount 0 to 12 unlocks slots 4 to 15. For example, unlockedCount 3 unlocks slot
			// 7. Past 12 this does nothing.
			slotStates[unlockedCount + 4] = 1;	// 激活下一个空槽
			unlockedCount++;
		}
	}

    public final int getUnlockedCount() {
        return unlockedCount;
    }

	/**
	 * 土地计数小于12
	 * @return boolean
	 */
	public final boolean canUnlockMore() {
		// The same test that unlockNextSlot uses, so callers can check it first.
		return unlockedCount < 12;
	}


	public final void givePet() {
		petLevel = 1;
	}

	public final void raisePetLevel() {
		petLevel++;
	}

	public final boolean hasPet() {
		return petLevel >= 1;
	}

	public final int getPetLevel() {
		return petLevel;
	}

	/**
	 * 计数小于4
	 * @return boolean
	 */
	public final boolean canRaisePetLevel() {
		// raisePetLevel does not check this itself, so callers test it first to keep petLevel at 4
		// or below.
		return petLevel < 4;
	}
	
	public final void upgradeHouse() {
		houseLevel++;
	}

    public final boolean canUpgradeHouse() {
		// upgradeHouse does not check this itself. Testing it first keeps houseLevel at 3 or
		// below, as rowY and slotIndices need.
		return houseLevel < 3;
	}

    public final int getHouseLevel() {
        return houseLevel;
    }

	/**
	 * The number starts at the slot and rises 5 pixels per drawn frame. It is drawn at offsets 0
	 * to -40, 9 frames in all, and is turned off once the offset passes -40.
	 */
	protected final void showPopup(int value, boolean isUp, int slotIndex) {
		popupValue[slotIndex] = value;
		popupFlip[slotIndex] = isUp;
		popupOffset[slotIndex] = 0;
		popupStep[slotIndex] = -5;
		popupActive[slotIndex] = true;
	}

	public void update() {
	}

	/**
	 * 绘制农场背景、土地、作物与效果动画
	 * @param g 画布对象
	 */
	public void paint(Graphics g) {
		FarmGame.drawBackground(g);
		// houseLevel indexes both rowY and slotIndices here.
		FarmGame.itemSprite.draw(g, 0 - FarmGame.scrollOffset, rowY[houseLevel], FarmGame.slotIndices[houseLevel], 0);
		// Pet walk example: with animDx 2, animOffset passes 80 after 41 frames (82). The pet then
		// switches to row 0 and walks back until animOffset falls below -80.
		if (hasPet()) {
			catAnim.draw(g, animX - FarmGame.scrollOffset, animY, animRow, animFrame, 0);
			animX += animDx;
			animOffset += animDx;
			animFrame++;
			// The frame wraps at the current row's frame count.
			if (animFrame > catAnim.getFrameCount(animRow) - 1) {
				animFrame = 0;
			}
			if (animOffset > 80) {
				animRow = 0;
				animFrame = 0;
				animDx = -2;
				animOffset = 0;
			} else if (animOffset < -80) {
				animRow = 1;
				animFrame = 0;
				animDx = 2;
				animOffset = 0;
			}
		}
		// The first pass draws plot bases and crops, and the second pass draws bubbles, the effect
		// and numbers on top. Layout example: slot 5 is in group 1 at position 1, so x = base + 40
		// - 40 = base and y = base + 22 + 22 = base + 44.
		int drawX = slotBaseX - FarmGame.scrollOffset;
		int drawY = slotBaseY;
		for (int col = 0; col < 16; col++) {
			if (col % 4 == 0 && col > 0) {
				drawX += slotStepX;
				drawY += slotStepY;
			}
			if (slotStates[col] == 1) {
				// 空槽：显示农田底图+选中高亮
				if (focusSlot == col && FarmGame.isCursorShown()) {
					g.drawImage(focusImage, drawX - (col % 4) * slotStepX, drawY + (col % 4) * slotStepY, Graphics.HCENTER | Graphics.TOP);
				} else {
					g.drawImage(plotImage, drawX - (col % 4) * slotStepX, drawY + (col % 4) * slotStepY, Graphics.HCENTER | Graphics.TOP);
				}
			} else if (slotStates[col] == 2) {
				// 已种植：显示农田底图+选中高亮+作物精灵
				if (focusSlot == col && FarmGame.isCursorShown()) {
					g.drawImage(focusImage, drawX - (col % 4) * slotStepX, drawY + (col % 4) * slotStepY, Graphics.HCENTER | Graphics.TOP);
				} else {
					g.drawImage(plotImage, drawX - (col % 4) * slotStepX, drawY + (col % 4) * slotStepY, Graphics.HCENTER | Graphics.TOP);
				}
				// A planted slot must hold a Crop. activateSlot and load always set one together
				// with state 2.
				slots[col].render(g, drawX - (col % 4) * slotStepX, drawY + (col % 4) * slotStepY);
			}
		}
		drawX = slotBaseX - FarmGame.scrollOffset;
		drawY = slotBaseY;
		for (int col = 0; col < 16; col++) {
			if (col % 4 == 0 && col > 0) {
				drawX += slotStepX;
				drawY += slotStepY;
			}
			if (slotStates[col] == 2 && slots[col].active) {
				slots[col].renderBubble(g, drawX - (col % 4) * slotStepX, drawY + (col % 4) * slotStepY);
			}
			if (showing) {
				int effectX = drawX - (col % 4) * slotStepX;
				int effectY = drawY + (col % 4) * slotStepY;
				// The effect is drawn only at focusSlot. Frames advance only when animState is 1
				// or the group has already switched, and a wrap marks the effect finished.
				if (focusSlot == col) {
					if (animState == 1 || effectDone) {
						effectFrame++;
						if (effectFrame > effectAnim.getFrameCount(effectGroup) - 1) {
							effectFrame = 0;
							animState = 2;
						}
					}
					// Groups g and g + 6 share an offset (0/6, 1/7, 2/8, 3/9, 5/11), so the switch
					// at 20 frames keeps the effect in place.
					switch (effectGroup) {
						case 0:
						case 6:
							effectY -= 10;
							effectX += 20;
							break;
						case 1:
						case 7:
							effectX += 30;
							break;
						case 2:
						case 5:
						case 8:
						case 11:
							effectY += 10;
							break;
						case 3:
						case 9:
							effectY += 20;
							break;
						default:
							break;
					}
					effectAnim.draw(g, effectX, effectY, effectGroup, effectFrame, 0);
				}
			}
			// Checked for every slot. animState is reset to 0 right away, so onEffectEnd runs once
			// per finished effect.
			if (isFinishedAnim()) {
				onEffectEnd();	// 动画播放完毕
				animState = 0;
			}

			int idx = col;
			int px = drawX - (col % 4) * slotStepX;
			int py = drawY + (col % 4) * slotStepY;
			// While FarmGame shows an overlay, numbers are neither drawn nor moved, so they resume
			// where they stopped.
			if (popupActive[idx] && !FarmGame.getInstance().hasOverlay()) {
				GraphicsUtil.drawNumberWithSuffix(g, FarmGame.iconSprite, px, py + popupOffset[idx], popupValue[idx], 19, false, popupFlip[idx]);
				popupOffset[idx] += popupStep[idx];
				if (popupOffset[idx] < -40) {
					popupActive[idx] = false;
				}
			}
		}
		if (showing) {
			showTicks++;
			// 播放一段时间后切换到后续的动画组
			if (showTicks > 20 && !effectDone) {
				effectDone = true;
				effectGroup += 6;
				effectFrame = 0;
			}
		}
		if (messageBox != null) {
			messageBox.paint(g);
		}
	}

	/**
	 * 动画是否完成
	 * @return boolean
	 */
	public final boolean isFinishedAnim() {
		return animState == 2;
	}

	public final boolean isIdleAnim() {
		return animState != 1;
	}

	/**
	 * 在焦点槽上播放效果动画
	 * @param slot    焦点槽索引
	 * @param group    动画类型
	 * @param state    动画状态
	 */
	public final void startShowing(int slot, int group, int state) {
		focusSlot = slot;
		// effectFrame restarts only when the effect group changes.
		if (group != effectGroup) {
			effectGroup = group;
			effectFrame = 0;
		}
		animState = state;
		showing = true;
		// Clearing showTicks and effectDone means each new run switches to group + 6 again after
		// 20 frames.
		showTicks = 0;
		if (effectDone) {
			effectDone = false;
		}
		FarmGame.getInstance().showCursor();
	}

	public final void stopShowing() {
		// Only hides the effect. Group, frame and animState are kept.
		showing = false;
	}

	/**
	 * 效果动画播放完毕时调用
	 */
	protected void onEffectEnd() {
	}


	public final int getMoney() {
		return money;
	}

	/**
	 * 花费金钱
	 * @param amount	 金额
	 */
	public final void spendMoney(int amount) {
		money -= amount;
	}

	/**
	 * 获得金钱
	 * @param amount	金额
	 */
	public final void addMoney(int amount) {
		money += amount;
	}

	public void save(DataOutputStream out) throws IOException {
		out.writeInt(money);					// 金钱
		out.writeInt(petLevel);			// 宠物等级
		out.writeInt(houseLevel);				// 房屋等级
		out.writeInt(unlockedCount);		// 耕地计数
		// For each slot it writes the state, then the crop id or -1, then the crop's own data only
		// when there is a crop. load reads the same order.
		for (int i = 0; i < 16; i++) {	// 16个槽位
			out.writeInt(slotStates[i]);				// 槽位状态(空=1 已种植=2)
			out.writeInt(slots[i] == null ? -1 : slots[i].getId());	// 槽位作物数据(作物ID)
			if (slots[i] != null) {
				slots[i].save(out);
			}
		}
	}

	/**
	 * init must run first, because this writes into slotStates and slots. Each crop id indexes
	 * FarmGame.crops. A fresh Crop built from that template then reads its saved fields.
	 */
	public void load(DataInputStream in) throws IOException {
		money = in.readInt();							// 金钱
		petLevel = in.readInt();					// 宠物等级
		houseLevel = in.readInt();					// 房屋等级
		unlockedCount = in.readInt();				// 耕地计数
		for (int i = 0; i < 16; i++) {	// 16个槽位
			slotStates[i] = in.readInt();				// 槽位状态(空=1 已种植=2)
			int cropId = in.readInt();						// 槽位作物数据(作物ID)
			if (cropId != -1) {				// 有种植
				FarmGame.getInstance();
				Crop crop = FarmGame.crops[cropId];	// 索引匹配作物数据
				slots[i] = new Crop(crop.getId(), crop.getName(), crop.getGrowthTimes(), crop.getSeedIndex());			// 加载所有作物
				slots[i].load(in);
			} else {
				slots[i] = null;
			}
		}
	}

	/**
	 * 滚动到选中项
	 */
	public final void scrollToFocus() {
		// posRight is the focused slot's x as paint lays it out before scroll. For example, slot 6
		// gives base + 40 - 80 = base - 40. Each call scrolls at most 5 pixels toward a slot
		// within one step of either view edge, so repeated calls move the view gradually.
		int posLeft = slotBaseX + slotStepX * (focusSlot / 4);
		int posRight = posLeft - (focusSlot % 4 * slotStepX);
		if (posRight - slotStepX < FarmGame.scrollOffset) {	// 选中项超屏幕
			FarmGame.scrollStep = -5;
			FarmGame.scrollOffset += FarmGame.scrollStep;
			if (FarmGame.scrollOffset < 0) {
				FarmGame.scrollOffset = 0;
			}
		}
        if (posRight + slotStepX > FarmGame.scrollOffset + 360) {    // 选中项超屏幕
            FarmGame.scrollStep = 5;
            FarmGame.scrollOffset += FarmGame.scrollStep;
            if (FarmGame.scrollOffset > FarmGame.backgroundImage.getWidth() - 360) {
                FarmGame.scrollOffset = FarmGame.backgroundImage.getWidth() - 360;
            }
        }
	}

	public final int getSlotState(int slotIndex) {
        return slotStates[slotIndex];
	}

	/**
	 * 显示提示信息
	 * @param text    提示文字
	 */
	public final void showMessage(String text) {
		// Replaces any open message. paint draws it last, and onComplete clears it.
		messageBox = new MessageBox(this);
		messageBox.show(text, 0);
	}

	public final void onComplete() {
		messageBox = null;
	}

}
