/*
 * Holds up to eight screens: slot 0 is the TabMenu built in the constructor, and switchTo creates
 * the others on first use. draw is called each frame and dispatches on state: state 0 paints and
 * updates the current screen, while states 1 to 4 slide it 50 pixels per frame until
 * finishTransition returns to state 0. isBusy reports whether a transition, the title slot or a
 * pending close should block other input.
 */
package com.obvilio.other;

import javax.microedition.lcdui.Graphics;

public class ScreenManager {
	private int state;
	private int currentIndex;
	/**
	 * Slot number is the menu index plus 1; slot 0 holds the tab menu and switchTo fills slots 1
	 * to 6.
	 */
	private Screen[] screens = new Screen[8];

	public boolean ready;
	private int slideX;
	private int slideY;
	private boolean closePending;
	private static ScreenManager instance;

	private final void showTitle() {
		this.state = 0;

		this.ready = true;

		this.currentIndex = 0;

		this.screens[0].init();
	}

	/**
	 * Screens are cached once created, but init runs on every switch so each visit starts from
	 * current data.
	 */
	public final void switchTo(int screenIndex) {
		this.currentIndex = (screenIndex + 1);
		if (this.screens[this.currentIndex] == null) {
			switch (this.currentIndex) {
				case 1:
					this.screens[1] = new StatusScreen(this);
					break;
				case 2:
					this.screens[2] = new ItemBagScreen(this);
					break;
				case 3:
					this.screens[3] = new ShopScreen(this);
					break;
				case 4:
					this.screens[4] = new ItemUseScreen(this);
					break;
				case 5:
					this.screens[5] = new OptionScreen(this);
					break;
				case 6:
					this.screens[6] = new InfoScreen(this);
			}
		}

		this.screens[this.currentIndex].init();
		beginTransition();
	}

	public final void returnToTitle() {
		this.currentIndex = 0;
		beginTransition();
	}

	/**
	 * Starts the slide-in from above: slideY climbs by 50 per frame from -208 through -158, -108,
	 * -58 and -8 to 42, at which point finishTransition pins it to 0, so the screen settles on the
	 * fifth frame.
	 */
	public final void beginTransition() {
		this.state = 4;

		this.slideX = 0;
		this.slideY = -208;
	}

	private final void finishTransition() {
		this.state = 0;

		this.ready = true;

		this.slideX = 0;
		this.slideY = 0;
	}

	public final void draw(Graphics g) {
		switch (this.state) {
			case 0:
				drawCurrent(g);
				break;
			case 1:
				drawSlideLeftOut(g);
				break;
			case 2:
				drawSlideLeftIn(g);
				break;
			case 3:
				drawSlideUpOut(g);
				break;
			case 4:
				drawSlideUpIn(g);
		}
	}

	/**
	 * 向左滑出绘制
	 */
	private final void drawSlideLeftOut(Graphics g) {
		this.slideX -= 50;
		if (this.slideX <= 0) {
			finishTransition();
		}

		this.screens[this.currentIndex].paint(g, this.slideX, this.slideY);
	}

	private final void drawSlideLeftIn(Graphics g) {
		this.slideX += 50;
		if (this.slideX >= 0) {
			finishTransition();
		}

		this.screens[this.currentIndex].paint(g, this.slideX, this.slideY);
	}

	private final void drawSlideUpOut(Graphics g) {
		this.slideY -= 50;
		if (this.slideY <= 0) {
			finishTransition();
		}

		this.screens[this.currentIndex].paint(g, this.slideX, this.slideY);
	}

	private final void drawSlideUpIn(Graphics g) {
		this.slideY += 50;
		if (this.slideY >= 0) {
			finishTransition();
		}

		this.screens[this.currentIndex].paint(g, this.slideX, this.slideY);
	}

	/**
	 * Only this steady state runs update, so the screen ignores input while a slide is in
	 * progress.
	 */
	private final void drawCurrent(Graphics g) {
		this.screens[this.currentIndex].paint(g, this.slideX, this.slideY);

		this.screens[this.currentIndex].update();
	}

	/**
	 * A pending close is consumed by the first call that sees it, so it blocks exactly one check.
	 */
	public final boolean isBusy() {
		if ((this.state != 0) || (this.currentIndex == 0)
				|| (this.closePending)) {
			if (this.closePending)
				this.closePending = false;
			return true;
		}
		return false;
	}

	public void requestClose() {
		this.closePending = true;
	}

	/**
	 * Every call, including the first, resets to the title slot and re-inits the tab menu.
	 */
	public static final ScreenManager getInstance() {
		if (instance == null) {
			instance = new ScreenManager();
		}
		instance.showTitle();
		return instance;
	}

	private ScreenManager() {
		this.screens[0] = new TabMenu(this);
	}
}
