/*
 * Runs the board for a farm that can be raided. update advances planted crops and calls
 * fertilizeSlot or waterSlot for any crop with that need. It also unlocks plots on a schedule,
 * resets ripe crops left too long and activates pending plots. tryRaid decides whether a thief got
 * away from the owning farm, and resetRaid then marks the taken plots. All raid state is static
 * and shared by every instance, and the constructor resets it.
 */
package com.obvilio.game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import com.obvilio.ui.GraphicsUtil;

public final class RaidEvents extends PlotBoard {

	private static Farm farm;

	private static final int[] unlockSchedule = new int[]{250, 300, 350, 650, 950, 1250, 1550, 1850, 2150, 2450, 2750, 3050, 3350};

	private static int raidCooldown;

	public static boolean raided;
	
	private static boolean thiefPicked;
	
	private static int raidCount;
	
	public RaidEvents(Farm owner) {
		farm = owner;
		init();
		raided = false;
		raidCount = 0;
		thiefPicked = false;
		raidCooldown = 300;
	}

	public void update() {
		for (int i = 0; i < 16; i++) {
			// Only slots in state 2 hold growing crops here.
			if (slotStates[i] != 2) {
				continue;
			}
			Crop c = getCrop(i);
			if (c == null) {
				continue;
			}
			c.update();
			if (c.needsFertilizer()) {
				fertilizeSlot(i);
			}
			if (c.needsWater()) {
				waterSlot(i);
			}
		}

		// Only the first 12 of the 13 table entries are ever read. The next plot is unlocked once
		// day ticks / 10 passes the entry for the current count.
		if (unlockedCount < 12) {
			if (FarmGame.getDayTicks() / 10 > unlockSchedule[unlockedCount]) {
				unlockNextSlot();
			}
		}

		// 自然枯死
		for (int i = 0; i < 16; i++) {
			Crop c = getCrop(i);
			// A ripe crop past 500 ticks is reset.
			if (c != null && c.isRipe() && c.ticks > 500) {
				resetSlot(i);
			}
		}

		for (int i = 0; i < 16; i++) {
			if (slotStates[i] == 1) {
				// Pending slots in state 1 are activated with a random value, and a draw of 0
				// becomes 5.
				int r = GraphicsUtil.nextRandom(16, true);
				if (r == 0) {
					r = 5;
				}
				activateSlot(i, r);
			}
		}
	}
	
	public void tryRaid(PlotBoard farm, int index) {
		// The cooldown starts at 300, so the first call can raid; after a raid it restarts at 0,
		// and the 300th call after that is the next that can.
		if (++raidCooldown < 300) {
			return;
		}
		for (int i = 0; i < 16; i++) {
			// this.farm reads the static owner field, not the farm parameter, which shadows it.
			Crop c = this.farm.getPlot(i);
			if (c == null || !c.isRipe()) {
				continue;
			}
			// Only ripe, unstolen plots whose ticks is exactly 200 or 500 qualify, and the ticks++
			// below moves the plot off that value so the same moment is not raided twice.
			if (c.ticks != 200 && c.ticks != 500) {
				continue;
			}
			if (c.isStolen()) {
				continue;
			}

			// A draw above the catch chance sets thiefPicked, which lets resetRaid mark plots;
			// otherwise thiefPicked is cleared and resetRaid does nothing.
			if (GraphicsUtil.nextRandom(100, true) > this.farm.getCatchChance()) {
				FarmGame.getInstance().getLedger().showMessage("\u4f60\u7684\u4f5c\u7269\u88ab\u4eba\u91c7\u6458\u4e86");
				raided = true;
				thiefPicked = true;
				c.ticks++;
				raidCooldown = 0;
			} else {
				FarmGame.getInstance().getLedger().showMessage("\u4f60\u7684\u5ba0\u7269\u6293\u4f4f\u4e86\u91c7\u6458\u4f60\u4f5c\u7269\u7684\u4eba");
				raided = true;
				thiefPicked = false;
				c.ticks++;
				raidCooldown = 0;
			}
			return;
		}
	}

	public static void resetRaid() {
		if (!thiefPicked) {
			return;
		}
		for (int i = 0; i < 16; i++) {
			Crop plot = farm.getPlot(i);
			if (plot != null && plot.isRipe() && !plot.isStolen()) {
				raidCount++;
				// The limit is ((petLevel + 4) * 2) / 3: with petLevel 2 it is 4, so four plots
				// are marked and the fifth match resets the count and stops. If the loop ends
				// before that, raidCount carries over to the next call.
				if (raidCount > ((farm.getPetLevel() + 4) << 1) / 3) {
					raidCount = 0;
					break;
				}
				farm.showPopup(PlotBoard.randomLevel(), false, i);
				plot.markStolen();
			}
		}
		raided = false;
	}

	protected void onEffectEnd() {
		if (isFinishedAnim()) {
			switch (effectGroup) {
			case 5:
				farm.steal(this, focusSlot);
				break;
			}
			animState = 0;
		}
	}
	
	@Override
	public void save(DataOutputStream out) throws IOException {
		// load must read in the same order: the board first, then the cooldown.
		super.save(out);
		out.writeInt(raidCooldown);
	}
	
	@Override
	public void load(DataInputStream in) throws IOException {
		super.load(in);
		raidCooldown = in.readInt();
	}
}
