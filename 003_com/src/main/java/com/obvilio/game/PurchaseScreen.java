/*
 * Runs the SMS payment prompt the canvas shows in state 70. show records the return state and
 * resets the prompt. update runs on the game loop: it reads keys, starts the send and applies
 * every payment confirmed since the last frame. The SMS callbacks can arrive on another thread, so
 * they only touch the volatile phase and paid fields, and update does all state changes.
 */
package com.obvilio.game;

import com.obvilio.util.TextRenderer;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import melvaNia.common.SmsCallback;
import melvaNia.sina.sms.v20.SmsSender;

/**
 * Screen 70: asks the player to pay by SMS and sends the messages through SmsSender. Type 0 is
 * the activation of the full game (one SMS per step of MenuScreen.activeFlag), type 1 buys 1000
 * gold. A refused SMS shows the failure; the right soft key goes back.
 */
public final class PurchaseScreen implements SmsCallback {

	static final int ASKING = 0;
	static final int SENDING = 1;
	static final int FAILED = 2;

	GameCanvas canvas;
	String text;
	Font font;
	int type;
	int fromState;
	volatile int phase;
	volatile int paid;

	public PurchaseScreen(GameCanvas canvas) {
		this.canvas = canvas;
	}

	public final void show(String text, int count, Font font, int x, int y, int type) {
		this.text = text;
		this.font = font;
		this.type = type;
		// Remembered so that close can go back to the screen that opened the prompt.
		fromState = canvas.state;
		phase = ASKING;
		paid = 0;
		canvas.state = 70;
	}

	public final void draw(Graphics g) {
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		g.setFont(font);
		g.setColor(0xffffff);
		// Leaves a 10-pixel margin on each side, which matches the x of 10 below; lines are 18
		// pixels apart, starting at y 20.
		int width = GameCanvas.screenWidth - 20;
		TextRenderer.drawWrappedText(g, text, 0, TextRenderer.countWrappedLines(g, text, width),
				10, 20, width, 18);
		if (phase == SENDING) {
			g.drawString("\u53d1\u9001\u4e2d\u2026", GameCanvas.screenWidth / 2,
					GameCanvas.screenHeight - 60, Graphics.TOP | Graphics.HCENTER);
		} else if (phase == FAILED) {
			g.drawString("\u53d1\u9001\u5931\u8d25", GameCanvas.screenWidth / 2,
					GameCanvas.screenHeight - 60, Graphics.TOP | Graphics.HCENTER);
		}
		if (phase == ASKING) {
			g.drawString("\u786e\u5b9a", 2, GameCanvas.screenHeight - 2,
					Graphics.BOTTOM | Graphics.LEFT);
		}
		g.drawString("\u8fd4\u56de", GameCanvas.screenWidth - 2, GameCanvas.screenHeight - 2,
				Graphics.BOTTOM | Graphics.RIGHT);
	}

	public final void update() {
		// onSuccess only counts payments, so this loop drains every payment counted since the last
		// frame.
		while (paid > 0) {
			paid--;
			if (type == 0) {
				canvas.MenuScreenCanvas.activeFlag++;
				canvas.MenuScreenCanvas.saveFlag();
				// With activeFlag at 0, one payment makes it 1, which shows payMessages[1] and
				// asks again; a second payment makes it 2 and closes.
				if (canvas.MenuScreenCanvas.activeFlag < 2) {
					text = GameCanvas.payMessages[canvas.MenuScreenCanvas.activeFlag];
					phase = ASKING;
				} else {
					close();
				}
			} else {
				canvas.ItemPanelCanvas.gold += 1000;
				close();
			}
		}
		int key = canvas.getPressedKey();
		// Accepted only while ASKING, so pressing again during SENDING or after FAILED starts no
		// second send.
		if ((key == 65536 || key == 16) && phase == ASKING) {
			phase = SENDING;
			// A false return ends the attempt at once; otherwise onSuccess or onFailure reports
			// the result later.
			if (!SmsSender.sendSms(canvas.midlet, type, null, null, this)) {
				phase = FAILED;
			}
			canvas.clearKey();
		} else if (key == 131072) {
			close();
			canvas.clearKey();
		}
	}

	private void close() {
		canvas.state = type == 1 ? canvas.returnState : fromState;
	}

	public void onSuccess(int cmd, String msg) {
		paid++;
	}

	public void onFailure(int cmd, String msg) {
		phase = FAILED;
	}
}
