package com.obvilio.engine;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.obvilio.game.MenuScreen;
import com.obvilio.game.Sprite;

/**
 * The 208x208 screen: runs the frame loop of the MenuScreen, maps the phone's keys onto the
 * game's key bits and holds the camera (in 1/1024 pixels).
 */
public final class GameCanvas extends Canvas implements Runnable {

	/** Posters 0..4 of the intro and 6 of the main menu. */
	public static Image[] images = new Image[7];
	/** Poster 5 of the scene intro. */
	public static Image[] posterImages = new Image[6];
	public Object midlet;
	public int cameraX;
	public int cameraY;
	/** While set, snapTo leaves the camera where it is. */
	public boolean followLocked;
	volatile boolean running = true;
	private final MenuScreen menu;
	/** The key pressed since the last frame, and the keys held down. */
	private volatile int pressed;
	private volatile int held;
	private int splashFrames;

	GameCanvas(Object midlet) {
		this.midlet = midlet;
		setFullScreenMode(true);
		menu = new MenuScreen(this);
	}

	public void run() {
		while (running) {
			long start = System.currentTimeMillis();
			repaint();
			serviceRepaints();
			long rest = 60 - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(rest > 5 ? rest : 5);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	protected void paint(Graphics g) {
		g.setClip(0, 0, 208, 208);
		menu.render(g);
		pressed = 0;
	}

	/** The splash of screen 0; after it the save and sound open and the sound question shows. */
	public void renderFrame(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 208, 208);
		if (++splashFrames == 10) {
			menu.loadResources();
			menu.showSoundPrompt();
		}
	}

	protected void hideNotify() {
		menu.pauseGame();
	}

	/**
	 * Arrows or 2/4/6/8 move (4 up, 8 down, 1 left, 2 right), 5 or the select key fire (16), the
	 * soft keys 65536 and 131072, '*' 32, '#' 64, '7' 8192, '9' 0x8000.
	 */
	static int keyBit(int keyCode) {
		switch (keyCode) {
			case -1: case KEY_NUM2: return 4;
			case -2: case KEY_NUM8: return 8;
			case -3: case KEY_NUM4: return 1;
			case -4: case KEY_NUM6: return 2;
			case -5: case KEY_NUM5: return 16;
			case -6: return 65536;
			case -7: return 131072;
			case KEY_STAR: return 32;
			case KEY_POUND: return 64;
			case KEY_NUM7: return 8192;
			case KEY_NUM9: return 0x8000;
		}
		return 0;
	}

	protected void keyPressed(int keyCode) {
		int bit = keyBit(keyCode);
		pressed = bit;
		held |= bit;
	}

	protected void keyReleased(int keyCode) {
		held &= ~keyBit(keyCode);
	}

	public int pressedKeys() {
		return pressed;
	}

	public int getPressedKey() {
		return pressed;
	}

	public int pollInput() {
		return pressed;
	}

	public int heldKeys() {
		return held;
	}

	public int getKey() {
		return held;
	}

	public int readKeys() {
		return held;
	}

	/** Forgets the pressed key, so it acts once. */
	public void endFrame() {
		pressed = 0;
	}

	public void clearKeys() {
		pressed = 0;
	}

	public void clearInput() {
		pressed = 0;
	}

	public void clearPressedKey() {
		pressed = 0;
	}

	/** Forgets the held keys too. */
	public void resetInput() {
		pressed = 0;
		held = 0;
	}

	/** Centres the camera on the sprite, kept inside a map of w x h pixels. */
	public void follow(Sprite sprite, int w, int h) {
		cameraX = Math.max(0, Math.min((sprite.posX >> 10) - 104, w - 208)) << 10;
		cameraY = Math.max(0, Math.min((sprite.posY >> 10) - 104, h - 208)) << 10;
	}

	/** Mode 2 holds the camera still; loading a level lets it follow again. */
	public void setMode(int mode, int level) {
		followLocked = mode == 2;
	}

	public void snapTo(Sprite sprite, int w, int h) {
		if (!followLocked) {
			follow(sprite, w, h);
		}
	}
}
