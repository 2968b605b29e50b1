/*
 * Runs a timed whack-a-mole round on a 3x3 grid: two tip boxes (state 0 and 1, advanced by
 * onComplete), then play (state 2), then a result panel (state 3) that credits score times 10 as
 * money and returns to the screen passed in. Time is counted in paint calls, and the mole's rise,
 * wait and retreat advance inside paintItem each time the target cell is drawn. Touches and mapped
 * keys both go through onCommand, whose hammer animation paintItem plays out before input is taken
 * again.
 */
package com.obvilio.play;

import com.obvilio.game.FarmGame;
import com.obvilio.ui.Callback;
import com.obvilio.ui.GraphicsUtil;
import com.obvilio.ui.MessageBox;
import com.obvilio.ui.TextMetrics;
import framework.core.anim.AnimationLoader;
import framework.core.app.AppRoot;
import framework.core.graphics.sprite.SpriteSheet;
import framework.core.device.Display;
import framework.core.device.Engine;
import framework.ui.widget.Button;
import framework.ui.widget.ButtonOwner;
import framework.ui.widget.Screen;

import javax.microedition.lcdui.Graphics;

public final class WhackScreen extends Screen implements ButtonOwner, Callback {

	/**
	 * Paints the mole stays fully up; set from the level as 20, 10 or 0, and left as it was for
	 * any other level since it is static.
	 */
	private static int difficultyDelay;

	private AnimationLoader moleAnim;

	private int animState;
	private int animFrame;
	private int gridX;
	private int gridY;
	private int cellWidth;
	private int cellHeight;
	private int targetIndex;
	private int lastIndex;
	/**
	 * Mole phase for the target cell: 0 rising (animation 0), 1 waiting up (animation 1), 2 going
	 * down (animation 2).
	 */
	private int phase;
	private int waitCount;
	private int hitIndex;
	private int hitFrame;
	/**
	 * idle marks that no hammer animation is playing; paintItem sets it and ready back to true
	 * when one ends.
	 */
	private boolean idle;
	private boolean ready;
	private int hitAnim;
	private int score;
	private int timeLeft;
	private int state;

	private int panelX;
	private int panelY;
	private int panelWidth;
	private int panelHeight;
	private int panelSepY;
	private SpriteSheet sprites;
	private int resultX;
	private int resultY;
	private int totalX;
	private int totalY;
	private int difficulty;
	private Screen returnScreen;
	private MessageBox tipBox;

	public WhackScreen(int level, Screen returnTo) {
		timeLeft = 600;
		difficulty = level;
		moleAnim = AnimationLoader.load("/res/ani.bin", 32, 1);
		cellWidth = 75;
		cellHeight = 50;
		// Places the three rows above the bottom edge: 320 - 150 - 10 = 160, plus the overlay
		// offset.
		gridY = 320 - cellHeight * 3 - 10 + FarmGame.overlayYOffset;
		gridX = cellWidth;
		idle = true;
		ready = true;
		tipBox = new MessageBox(this);
		tipBox
				.show(
						"规则说明：在规定的时间内，玩家打地洞中出现的地鼠，游戏结束后，玩家得分越多，获得的奖励越多", 40);

		sprites = SpriteSheet.load("/res/spt.bin", 32, 1);
		resultX = (360 - sprites.getFrameWidth(2) - FarmGame.iconSprite
				.getFrameWidth(19) * 5) / 2;
		resultY = 200;
		panelX = 92;
		panelY = resultY - 10;
		panelWidth = 176;
		panelSepY = resultY + 31;
		panelHeight = 80;
		totalX = panelX + TextMetrics.cjkWidth * 3 + 5;
		totalY = panelSepY + 8;
		targetIndex = GraphicsUtil.nextRandom(9, true);
		lastIndex = targetIndex;
		phase = 0;
		animState = 0;
		animFrame = 0;
		switch (difficulty) {
		case 1:
			difficultyDelay = 20;
			break;
		case 2:
			difficultyDelay = 10;
			break;
		case 3:
			difficultyDelay = 0;
		}
		// Without defense the tips are skipped and play starts at once.
		if (!FarmGame.defenseEnabled) {
			state = 2;
		}
		int i = 0;
		int startX = gridX;
		int startY = gridY;
		for (i = 0; i < 9; i++) {
			// Cell i sits at column i % 3 and row i / 3; for i = 5 that is gridX + 150, gridY +
			// 50.
			Button btn = new Button(i, this);
			// Touch areas are 39x36 at each cell's corner; paintItem draws at +19,+18 inside it.
			btn.setBounds(
					startX + i % 3 * cellWidth,
					startY + i / 3 * cellHeight, 39, 36);
			super.registerArea(btn.getArea());
			super.addButton(btn);
		}

		returnScreen = returnTo;
	}

	public final void paint(Graphics graphics) {
		graphics.drawImage(FarmGame.backgroundImage, 0, 0, 20);
		switch (state) {
		case 0:
		case 1:
			tipBox.paint(graphics);
			break;
		case 2:
			graphics.setColor(0);
			graphics.drawString("积分：" + score, 5, 2, 20);
			graphics.drawString("时间：" + (timeLeft / 10), 355, 2, 24);
			super.paint(graphics);
			// One tick per frame: 600 paints of play, shown as 60 at the start, then 50 paints on
			// the result panel.
			timeLeft--;
			if (timeLeft < 0) {
				state = 3;
				timeLeft = 50;
			}

			break;
		case 3:
			graphics.setColor(2444032);
			graphics.fillRect(panelX, panelY, panelWidth - 1,
					panelHeight - 1);
			graphics.setColor(16579071);
			graphics
					.drawRect(panelX, panelY, panelWidth - 1, panelHeight - 1);
			graphics.drawLine(panelX, panelSepY, panelX
					+ panelWidth - 1, panelSepY);
			graphics.setColor(14803164);
			graphics.drawRect(panelX + 1, panelY + 1, panelWidth - 3,
					panelHeight - 3);
			graphics.drawLine(panelX, panelSepY + 1, panelX
					+ panelWidth - 1, panelSepY + 1);
			graphics.setColor(12434342);
			graphics.drawRect(panelX + 2, panelY + 2, panelWidth - 5,
					panelHeight - 5);
			graphics.drawLine(panelX, panelSepY + 2, panelX
					+ panelWidth - 1, panelSepY + 2);

			sprites.draw(graphics, resultX, resultY, 2, 0);
			// The result line shows the constant 10 and the score with icon frame 32 between them,
			// and the total below is score * 10.
			GraphicsUtil.drawNumber(graphics, FarmGame.iconSprite,
					resultX + 80, resultY, score, 19);
			FarmGame.iconSprite.draw(graphics, resultX
					+ 60 + 6, resultY + 3, 32, 0);
			GraphicsUtil.drawNumber(graphics, FarmGame.iconSprite,
					resultX + 30, resultY, 10, 19);
			graphics.drawString("总计：", totalX, totalY, 24);
			// Shifted by the total's drawn width so the right-aligned digits begin at totalX.
			GraphicsUtil.drawNumberRightAligned(graphics,
					FarmGame.iconSprite, totalX
							+ digitWidth(score * 10), totalY,
					score * 10, 19, false);
			timeLeft--;
			if (timeLeft < 0) {
				timeLeft = 0;
				FarmGame
						.getInstance()
						.getLedger()
						.addMoney(score * 10);
				AppRoot.current = returnScreen;
				FarmGame.getInstance().startSlide();
				GraphicsUtil.playMusic(1, -1);
			}

		}
	}

	public final void handleKey(Engine engine) {
		int key = engine.getKey();
		if (state == 2) {
			// map keys to grid cells
			int keyCode = key;
			// Each recognized key is consumed and mapped to a cell index, 16 to the centre cell 4;
			// other keys map to -1 and do nothing.
			switch (keyCode) {
			case 1:
				keyCode = 3;
				Engine.getInstance().consume();
				break;
			case 2:
				keyCode = 5;
				Engine.getInstance().consume();
				break;
			case 4:
				keyCode = 1;
				Engine.getInstance().consume();
				break;
			case 1024:
				keyCode = 0;
				Engine.getInstance().consume();
				break;
			case 4096:
				keyCode = 2;
				Engine.getInstance().consume();
				break;
			case 8:
				keyCode = 7;
				Engine.getInstance().consume();
				break;
			case 32768:
				keyCode = 6;
				Engine.getInstance().consume();
				break;
			case 131072:
				keyCode = 8;
				Engine.getInstance().consume();
				break;
			case 16:
				keyCode = 4;
				Engine.getInstance().consume();
				break;
			default:
				keyCode = -1;
			}

			if (keyCode >= 0) {
				onCommand(keyCode);
			}
		} else if (state == 3 && key == 16) {
			FarmGame.getInstance().getLedger()
					.addMoney(score * 10);
			AppRoot.current = returnScreen;
			FarmGame.getInstance().startSlide();
			GraphicsUtil.playMusic(1, -1);
		}
	}

	public final void onEnter() {
	}

	public final boolean isPaused() {
		return false;
	}

	public final void paintItem(Graphics g, int index, int mode, boolean selected) {
		int x = gridX + 19 + index % 3
				* cellWidth;
		int y = gridY + 18 + index / 3
				* cellHeight;
		moleAnim.draw(g, x, y, 3, 0, 0);
		if (index == targetIndex) {

			switch (phase) {
			case 0:
				// The rise ends once animFrame passes the last frame; the wait counter then starts
				// from difficultyDelay.
				if (animFrame > moleAnim
						.getFrameCount(animState)
						- 1) {
					phase = phase + 1;
					waitCount = difficultyDelay;
					animState = 1;
					animFrame = 0;
				}
				break;
			case 1:
				// Post-decrement means a delay of 20 gives 21 waiting paints before the retreat
				// starts on the 22nd; a delay of 0 gives one.
				if (waitCount-- < 0) {
					phase = phase + 1;
					animState = 2;
					animFrame = 0;
				}
				if (animFrame > moleAnim
						.getFrameCount(1) - 1) {
					animFrame = 0;
				}
				break;
			case 2:
				if (animFrame > moleAnim
						.getFrameCount(2) - 1) {
					lastIndex = targetIndex;
					do {
						targetIndex = GraphicsUtil
								.nextRandom(9, true);
					} while (targetIndex == lastIndex);

					phase = 0;
					animState = 0;
					animFrame = 0;
				}
			}

			// Frames past the end are not drawn, which hides the mole after a hit sets animFrame
			// to the frame count.
			if (animFrame <= moleAnim
					.getFrameCount(animState) - 1) {
				moleAnim.draw(g, x, y,
						animState, animFrame, 0);
			}

			animFrame++;
		}

		if (hitIndex == index && !idle) {
			moleAnim.draw(g, x, y, hitAnim, hitFrame, 0);
			hitFrame++;

			if (hitFrame > moleAnim.getFrameCount(hitAnim) - 1) {
				hitFrame = 0;
				idle = true;
				ready = true;

				// If the hammered cell is still the target, the mole jumps to the end of its
				// retreat, so the next paint of that cell moves it elsewhere.
				if (targetIndex == hitIndex) {
					animState = 3;
					phase = 2;
					animFrame = moleAnim.getFrameCount(2);
				}
			}
		}

	}

	public final void onCommand(int index) {
		if (ready) {
			// A new hit starts only when no hammer is mid-animation; it scores when the target is
			// not retreating, and any other press plays miss animation 4.
			if (!(hitFrame != 0)) {
				if (index == targetIndex && phase != 2) {
					{
						if (idle) {
							hitAnim = 5;
							score = score + 1;
						}
					}
				} else {
					hitAnim = 4;
				}

				hitFrame = 0;
				idle = false;
				hitIndex = index;
			}
		}

		// Input stays locked after every press, even an ignored one, until paintItem finishes a
		// hammer animation.
		ready = false;
		Display.getInstance().releasePointer();
	}

	/**
	 * Called when a tip box closes: the first tip leads to the controls tip, the second starts
	 * play.
	 */
	public final void onComplete() {
		tipBox = null;
		switch (state) {
		case 0:
			tipBox = new MessageBox(this);
			tipBox
					.show(
							"操作说明：点击屏幕上的洞口会在相应的上面出现锤子打击效果,打到地鼠+10金钱",
							40);
			state = 1;
			break;
		case 1:
			state = 2;
		}
	}

	/**
	 * Counts decimal digits, with 0 counting as one, times the digit frame width; 120 gives 3
	 * widths.
	 */
	private int digitWidth(int value) {
		int width = 0;
		if (value == 0) {
			width = 1;
		} else {
			while (value != 0) {
				value /= 10;
				width++;
			}

		}

		return width * FarmGame.iconSprite.getFrameWidth(19);
	}
}
