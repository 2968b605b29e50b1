/*
 * Keeps an in-game clock and an optional countdown, both paced by wall-clock time. tick adds
 * elapsed milliseconds to an accumulator, carries whole seconds into minutes and hours with a wrap
 * at 24, and then runs the countdown the same way in reverse. tick has to be called regularly.
 * Pause, resume, freeze and unfreeze reset the last-tick stamps so that stopped spans are not
 * counted. paint draws the current period name and, while counting down and unfrozen, the
 * remaining time.
 */
package com.obvilio.game;

import javax.microedition.lcdui.Graphics;

import com.obvilio.engine.Sprite;
import com.obvilio.util.GameUiUtil;

public class GameClock {

	GameCanvas controller;
	private boolean running;
	private int hours;
	private int minutes;
	private int seconds;
	private long lastTick;
	private int shichenX;
	private int shichenY;
	private boolean countingDown;
	private int millisAccum;
	private boolean frozen;
	private int countdownMillis;
	private int countdownSeconds;
	private int countdownMinutes;
	private int countdownHours;
	private boolean expired;
	private long countdownLastTick;
	private int timeX;
	private int timeY;
	/**
	 * Twelve names, one per two-hour period, indexed by getShichenName.
	 */
	private String shichenNames[] = { "\u5B50\u65F6", "\u4E11\u65F6",
			"\u5BC5\u65F6", " \u536F\u65F6", "\u8FB0\u65F6", " \u5DF3\u65F6",
			"\u5348\u65F6", "\u672A\u65F6", "\u7533\u65F6", "\u9149\u65F6",
			"\u620C\u65F6", "\u4EA5\u65F6" };

	public GameClock(GameCanvas controller) {
		this.controller = controller;
	}

	public void setTime(int hours, int minutes) {
		this.hours = hours;
		this.minutes = minutes;
		seconds = 0;
		millisAccum = 0;
		lastTick = System.currentTimeMillis();
		setShichenPos(0, 0);
		running = true;
	}

	/**
	 * Minutes are added without a carry; tick moves 60 at a time into hours, so 50 + 30 = 80
	 * becomes 20 and one more hour on the next tick. The countdown loses the same minutes.
	 */
	public void addMinutes(int minutes) {
		this.minutes += minutes;
		lastTick = System.currentTimeMillis();
		reduceCountdownMinutes(minutes);
	}

	/**
	 * Pausing also freezes the countdown. resume resets lastTick so the paused span is not
	 * counted.
	 */
	public void pause() {
		running = false;
		freeze();
	}

	public void resume() {
		running = true;
		lastTick = System.currentTimeMillis();
		unfreeze();
	}

	public void tick() {
		if (!running) {
			return;
		}
		// At most one second is carried per call: after a 3500 ms gap, 2500 ms stay in the
		// accumulator and later calls each take one more second.
		millisAccum += System.currentTimeMillis() - lastTick;
		lastTick = System.currentTimeMillis();
		if (millisAccum >= 1000) {
			millisAccum -= 1000;
			seconds++;
		}
		if (seconds >= 60) {
			seconds -= 60;
			minutes++;
		}
		if (minutes >= 60) {
			minutes -= 60;
			hours++;
		}
		if (hours >= 24) {
			hours -= 24;
		}
		tickCountdown();
	}

	public String getShichenName() {
		// Each index covers an odd hour and the even hour after it: hour 1 or 2 gives 1, and hour
		// 23 or 0 gives 0.
		return shichenNames[(hours + 1) / 2 % 12];
	}

	public int getHours() {
		return hours;
	}

	public int getMinutes() {
		return minutes;
	}

	private void setShichenPos(int x, int y) {
		shichenX = x;
		shichenY = y;
	}

	public void paint(Graphics g) {
		paintShichen(g);
		drawCountdown(g);
	}

	public void paintShichen(Graphics g) {
		if (!running) {
			return;
		} else {
			GameUiUtil.drawOutlinedString(g, getShichenName(), shichenX, shichenY,
					Graphics.TOP | Graphics.LEFT, 0xffffff, 255);
			return;
		}
	}

	public void startCountdown(int hours, int minutes, int seconds) {
		countingDown = true;
		frozen = false;
		expired = false;
		countdownMillis = 0;
		countdownSeconds = seconds;
		countdownMinutes = minutes;
		countdownHours = hours;
		countdownLastTick = System.currentTimeMillis();
		// Anchored at x 240, just above the height of frame 42 of sprite 60, and drawn from its
		// bottom-right corner.
		setTimePosition(240, 320 - Sprite.getCached(60).getFrameHeight(42));
	}

	public void stopCountdown() {
		countingDown = false;
		frozen = false;
		expired = false;
		countdownMillis = 0;
		countdownSeconds = 0;
		countdownMinutes = 0;
		countdownHours = 0;
	}

	public void reduceCountdownMinutes(int minutes) {
		if (!countingDown)
			return;
		// The minutes may go negative; tickCountdown borrows an hour per call, so -5 becomes 55
		// with one hour less.
		countdownMinutes -= minutes;
		countdownLastTick = System.currentTimeMillis();
	}

	public void freeze() {
		if (!countingDown) {
			return;
		}
		frozen = true;
	}

	public void unfreeze() {
		if (!countingDown) {
			return;
		}
		frozen = false;
		countdownLastTick = System.currentTimeMillis();
	}

	public void tickCountdown() {
		if (!countingDown) {
			return;
		}
		if (frozen) {
			return;
		}
		countdownMillis += System.currentTimeMillis() - countdownLastTick;
		countdownLastTick = System.currentTimeMillis();
		if (countdownMillis >= 1000) {
			countdownMillis -= 1000;
			countdownSeconds--;
		}
		// Borrowing: seconds -1 become 59 and minutes drop by one. From 0:0:0 one more second
		// drives hours to -1, which sets expired and stops the countdown.
		if (countdownSeconds < 0) {
			countdownSeconds = 60 + countdownSeconds;
			countdownMinutes--;
		}
		if (countdownMinutes < 0) {
			countdownMinutes = 60 + countdownMinutes;
			countdownHours--;
		}
		if (countdownHours < 0) {
			expired = true;
			countingDown = false;
		}
	}

	public boolean isCountingDown() {
		return countingDown;
	}

	public boolean isExpired() {
		return expired;
	}

	private void setTimePosition(int timeX, int timeY) {
		this.timeX = timeX;
		this.timeY = timeY;
	}

	private void drawCountdown(Graphics g) {
		if (!countingDown) {
			return;
		}
		if (frozen) {
			return;
		} else {
			// Fields are appended as plain integers, so no zero padding is added.
			GameUiUtil.drawOutlinedString(g, new StringBuffer().append(
					countdownHours).append("\uFF1A").append(countdownMinutes)
					.append("\uFF1A").append(countdownSeconds).toString(),
					timeX, timeY, Graphics.BOTTOM | Graphics.RIGHT,
					0xffffff, 255);
			return;
		}
	}

	public int getCountdownSeconds() {
		return countdownSeconds;
	}

	public int getCountdownMinutes() {
		return countdownMinutes;
	}

	public int getCountdownHours() {
		return countdownHours;
	}
}
