/*
 * Shows the title menu. enter loads the menu sprite into pool slot 26, loads the backdrop and
 * picks one of two item lists. paint draws the items with the HUD, buildItemList registers a touch
 * region per item, and handleKeys moves the selection or runs the chosen item through
 * GameController. Item codes index the static iconIds table to find their frame, and code 4
 * toggles a stored setting, keeping iconIds[4] and the sound volume in step with it. leave frees
 * the sprite slot and image that enter loaded.
 */
package com.obvilio.engine;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.obvilio.game.GameController;
import com.obvilio.game.ActorManager;
import com.obvilio.util.ResourceUtil;

// 菜单与面板
public final class MenuPanel {
	private static MenuPanel instance;
	Sprite sprite;
	Image background;
	public GameController gameFlow;
	/**
	 * Shared by every use of the class; enter and item 4 rewrite index 4 to 12 or 13 so it matches
	 * the stored setting.
	 */
	private static byte[] iconIds = { 17, 10, 18, 11, 12, 14, 15, 16 };
	private static final byte[] visibleItems = { 1, 3, 4, 5, 6, 7 };
	private static final byte[] hiddenItems = { 0, 1, 4, 5, 6, 7 };
	private byte[] items;
	int selected;
	boolean initialized;
	public GameCanvas canvas;

	private MenuPanel() {
		selected = 0;
		initialized = false;
	}

	public static final MenuPanel getInstance() {
		if (instance == null) {
			instance = new MenuPanel();
		}

		return instance;
	}

	/**
	 * selected restarts at 0 on every entry, whichever list is chosen.
	 */
	public final void enter(boolean showBuiltin) {
		sprite = Sprite.loadSprite(26, 2);
		background = ResourceUtil.loadImage("/res/fpng.bin", 6);
		if (showBuiltin) {
			items = visibleItems;
			if (!initialized) {
				selected = 0;
				initialized = true;
			} else {
				selected = 0;
			}
		} else {
			items = hiddenItems;
			selected = 0;
		}

		int value;
		if ((value = gameFlow.settings.readInt(0, 1)) == 0) {
			MenuPanel.iconIds[4] = 13;
		} else {
			MenuPanel.iconIds[4] = 12;
		}
	}

	public final void leave() {
		background = null;
		Sprite.releaseSlot(26);
		sprite = null;
	}

	public final void paint(Graphics g) {
		drawBackground(g);
		drawItems(g);
	    ActorManager.drawHudLeft(g);
		ActorManager.drawHudRight(g);
	}

	private void drawBackground(Graphics g) {
		g.setClip(0, 0, 240, 320);
		g.drawImage(background, 0, 0, 0);
		// Centres frame 24 on the 240-pixel screen using getFrameWidth(24) as its width, e.g. 100 gives
		// x = 70.
		int srcX = (240 - sprite.getFrameWidth(24)) >> 1;
		int frame = 0;

		sprite.paintAt(g, srcX, 10, 24);
	}

	public final void drawFrame(Graphics g, int x, int y) {
		g.setClip(0, 0, 240, 320);
		g.setColor(0, 120, 255);
		// Fills a box inset by x on both sides, then redraws the HUD over it and resets the clip.
		// For example, x = 10 and y = 20 give width 220 and height 292.
		g.fillRect(x, y, 240 - x * 2, 320 - y - x + 2);
		ActorManager.drawHudLeft(g);
		ActorManager.drawHudRight(g);
		g.setClip(0, 0, 240, 320);
	}

	private void drawItems(Graphics g) {
		int startX = (240 - this.sprite.getFrameWidth(0)) >> 1;
		int itemHeight = this.sprite.getFrameHeight(0) + 2;
		for (int i = 0; i < items.length; i++) {
			int frame = iconIds[items[i]];
			// The selected item draws its frame id modulo 10, e.g. 17 becomes 7.
			if (i == selected) {
				frame %= 10;
			}

			sprite.paintAt(g, startX, 50 + i * itemHeight, frame);
		}
	}

	final int getItemHeight() {
		return this.sprite.getFrameHeight(0);
	}

	public final void buildItemList() {
		TouchRegions tm = TouchRegions.getInstance();
		tm.clearRegions();
		tm.addRegion(0, 0, 0, 0, 0);
		int itemHeight = getItemHeight() + 2;
		// Region i covers the rows that drawItems paints for item i, from 50 + i * itemHeight down
		// by the frame height, and is tagged 20 + i.
		for (int i = 0; i < items.length; i++) {
			tm.addRegion(0, 240, 50 + i * itemHeight, 50 + i
					* itemHeight + itemHeight - 2, 20 + i);
		}

		gameFlow.setupCommonButtons();
	}

	public final void handleKeys() {
		switch (canvas.getCurrentKey()) {
		case 16:
		case 65536:
			activateSelected();
			break;
		case 4:
			// Selection stays between 0 and items.length - 1. The key is cleared afterwards, so
			// one press acts only once.
			if (selected > 0) {
				selected--;
			}
			break;
		case 8:
			if (selected < items.length - 1) {
				selected++;
			}
		}

		canvas.clearCurrentKey();
		canvas.resetKeyBuffer();
	}

	private void activateSelected() {
		switch (items[selected]) {
		case 0:
			gameFlow.state = 5;
			gameFlow.setupGameButtons();
			break;
		case 1:
			gameFlow.newGame();
			break;
		case 3:
			gameFlow.continueGame();
			leave();
			break;
		case 2:
		default:
			break;
		case 5:
			gameFlow.showHelp();
			break;
		case 6:
			gameFlow.showAbout();
			break;
		case 4:
			int value = gameFlow.settings.readInt(0, 1);
			// Flips the stored 0/1 value and writes it back. 0 sets volume 0 and shows frame 13; 1
			// sets volume 80, shows frame 12 and calls play(0, 1).
			gameFlow.settings.writeInt(0, 1, value ^= 1);
			if (value == 0) {
				iconIds[4] = 13;
				gameFlow.sound.setVolume(0, 0);
			} else {
				iconIds[4] = 12;
				gameFlow.sound.setVolume(0, 80);
				gameFlow.sound.play(0, 1);
			}
			break;
		case 7:
			leave();
			gameFlow.exitGame();
		}
	}
}
