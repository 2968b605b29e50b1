/*
 * Models one planted crop as a stage machine from 0 to 4 that drives its sprites, its need bubble
 * and its save data. setStage sets the need for stages 1 to 4: water at 1, fertilizer at 2, the
 * ripe bubble at 3 and none at 4. update counts growth ticks only while no water or fertilizer
 * need is pending and the game is idle. Callers clear needs through clearNeed and read harvest
 * results through rollOutcome. During the tutorial, update also forces needs and advances the
 * shared tutorial step.
 */
package com.obvilio.game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import com.obvilio.ui.GraphicsUtil;
import framework.core.anim.AnimationLoader;

public final class Crop {

	private int id;
	private String name;

	/**
	 * These are per-stage growth thresholds, read as growthTimes[stage] for stages 0 to 3, so the
	 * array needs at least four entries.
	 */
	private int[] growthTimes;

	private int seedIndex;

	private AnimationLoader sprite;
	private AnimationLoader sproutSprite;
	private AnimationLoader witheredSprite;

	private AnimationLoader bubbles;

	private int stage;

	/**
	 * Ticks counted in the current stage; setStage zeroes it, and RaidEvents reads it for
	 * withering and raid timing.
	 */
	public int ticks;

	/**
	 * A need of 0 means none, 1 water, 2 fertilizer and 3 the ripe bubble; bubbleRow is need - 1.
	 */
	private int need;
	public boolean active;

	private int roll;

	private int animRow;
	private byte animFrame;
	private int bubbleRow;
	private byte bubbleFrame;

	private boolean stolen;

	public Crop(int id, String name, int[] growthTimes, int seedIndex) {
		this.id = id;
		this.name = name;

		this.growthTimes = new int[growthTimes.length];
		System.arraycopy(growthTimes, 0, this.growthTimes, 0, growthTimes.length);
		this.seedIndex = seedIndex;
		this.sprite = AnimationLoader.create(seedIndex);

		this.sproutSprite = AnimationLoader.create(0);
		this.witheredSprite = AnimationLoader.create(17);
		this.bubbles = AnimationLoader.load("/res/ani.bin", 19, 1);

		this.stolen = false;

		setStage(0);

		this.active = true;
	}

	private void setStage(int stage) {
		this.stage = stage;
		this.ticks = 0;
		// Stage 0 has no case, so need keeps its value, which is the field default 0 when the
		// constructor calls setStage(0).
		switch (stage) {
		case 1:
			this.need = 1;
			break;
		case 2:
			this.need = 2;
			break;
		case 3:
			this.need = 3;
			break;
		case 4:
			this.need = 0;
			break;
		}

		// animRow is -1 at stage 0, where render draws the sprout sprite instead of reading a row.
		this.animRow = this.stage - 1;
		if (this.need > 0) {
			this.bubbleRow = this.need - 1;
			this.bubbleFrame = 0;
		}
	}

	public boolean needsWater() {
		return need == 1;
	}

	public boolean needsFertilizer() {
		return need == 2;
	}

	public void clearNeed() {
		this.need = 0;
	}

	public int rollOutcome() {
		if (FarmGame.tutorialActive) {
			return 2;
		}
		if (!stolen) {
			// A draw below 40 gives 2, 40 to 79 gives 3 and anything higher gives 4; a stolen crop
			// always gives 1 and the tutorial always gives 2.
			roll = GraphicsUtil.nextRandom(100, true);
			if (roll < 40) {
				roll = 2;
			} else if (roll >= 40 && roll < 80) {
				roll = 3;
			} else {
				roll = 4;
			}
		} else {
			roll = 1;
		}
		return roll;
	}

	public boolean isRipe() {
		return stage == 3;
	}

	public boolean isStolen() {
		return stolen;
	}

	public void markStolen() {
		stolen = true;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int[] getGrowthTimes() {
		return growthTimes;
	}

	public int getSeedIndex() {
		return seedIndex;
	}

	public void update() {
		if (this.stage == 4) {
			return;
		}
		// 可以升级
		if (!this.needsFertilizer() && !this.needsWater()) {
			// Only idle updates count: with growthTimes[0] of 3, stage 0 moves to 1 when ticks
			// reaches 31 and exceeds 30. A ripe crop also counts here and moves to stage 4 once it
			// passes growthTimes[3] * 10.
			if (FarmGame.getInstance().isIdle()) {
				this.ticks++;
				if (this.ticks > this.growthTimes[this.stage] * 10) {
					// The field is incremented first, and setStage then stores that same value and
					// resets ticks.
					setStage(++this.stage);
				}
			}
		}
		if (FarmGame.tutorialActive) {
			// Zeroing ticks after each increment keeps a ripe tutorial crop from reaching stage 4,
			// as long as growthTimes[3] is positive.
			if (stage == 3) {
				this.ticks = 0;
			}
			// Steps 5 to 9 run in order: force a water need at stage 1, wait until it is cleared,
			// force a fertilizer need at stage 2, wait again, then announce ripeness; each message
			// waits until no dialog is open.
			switch (FarmGame.tutorialStep) {
			case 5:
				if (stage == 1 && FarmGame.getInstance().noDialogOpen()) {
					this.need = 1;
					this.bubbleRow = this.need - 1;
					this.bubbleFrame = 0;
					FarmGame.getInstance().showMessage("\u4f5c\u7269\u6e34\u5566\uff0c\u70b9\u51fb\u6d47\u6c34\u83dc\u5355\u7ed9\u7f3a\u6c34\u7684\u4f5c\u7269\u6d47\u6d47\u6c34");
					FarmGame.tutorialStep++;
				}
				break;
			case 6:
				if (this.need == 0) {
					FarmGame.tutorialStep++;
				}
				break;
			case 7:
				if (stage == 2 && FarmGame.getInstance().noDialogOpen()) {
					this.need = 2;
					this.bubbleRow = this.need - 1;
					this.bubbleFrame = 0;
					FarmGame.getInstance().showMessage("\u4f5c\u7269\u751f\u957f\u7f13\u6162\uff0c\u70b9\u51fb\u65bd\u80a5\u83dc\u5355\u4e3a\u4f5c\u7269\u65bd\u80a5");
					FarmGame.tutorialStep++;
				}
				break;
			case 8:
				if (this.need == 0) {
					FarmGame.tutorialStep++;
				}
				break;
			case 9:
				if (stage == 3 && FarmGame.getInstance().noDialogOpen()) {
					FarmGame.getInstance().showMessage("\u4f5c\u7269\u5df2\u7ecf\u6210\u719f\uff0c\u53ef\u4ee5\u6536\u83b7\u4e86");
					FarmGame.tutorialStep++;
				}
				break;
			}
		}
	}

	public void render(Graphics g, int x, int y) {
		// Every sprite is drawn 18 pixels below the given y.
		y += 18;
		switch (stage) {
		case 0:
			sproutSprite.draw(g, x, y, 0, 0, 0);
			break;
		case 1:
		case 2:
		case 3:
			sprite.draw(g, x, y, animRow, animFrame, 0);
			animFrame++;
			if (animFrame >= sprite.getFrameCount(animRow & 0xFFFF)) {
				animFrame = 0;
			}
			break;
		case 4:
			witheredSprite.draw(g, x, y, 0, 0, 0);
			break;
		}
	}

	public void renderBubble(Graphics g, int x, int y) {
		g.setClip(0, 0, 360, 640);
		if (need != 0 || this.isRipe()) {
			bubbles.draw(g, x + 20, y + 10, bubbleRow, bubbleFrame, 0);
			bubbleFrame++;
			if (bubbleFrame > bubbles.getFrameCount(2) - 1) {
				bubbleFrame = 0;
			}
		}
	}

	/**
	 * load reads these fields in the same order that save writes them; animation frames and roll
	 * are not stored.
	 */
	public void save(DataOutputStream out) throws IOException {
		out.writeInt(stage);
		out.writeInt(ticks);
		out.writeInt(need);
		out.writeBoolean(stolen);
		out.writeInt(animRow);
		out.writeInt(bubbleRow);
		out.writeBoolean(active);
	}

	public void load(DataInputStream in) throws IOException {
		stage = in.readInt();
		ticks = in.readInt();
		need = in.readInt();
		stolen = in.readBoolean();
		animRow = in.readInt();
		bubbleRow = in.readInt();
		active = in.readBoolean();
	}

	public int getStage() {
		return stage;
	}

	public void forceRipe() {
		// Unlike setStage, this leaves ticks unchanged, and it sets need to 3 so the ripe bubble
		// shows.
		this.stage = 3;
		this.animRow = this.stage - 1;
		this.need = 3;
		this.bubbleRow = this.need - 1;
		this.bubbleFrame = 0;
		
	};
}
