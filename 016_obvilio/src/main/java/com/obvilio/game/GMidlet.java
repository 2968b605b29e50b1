/*
 * MIDlet entry: it stores itself in FarmGame.midlet, sets up a 360×640 ScreenCanvas that starts on
 * TitleScreen, and opens FarmGame's pause menu when paused.
 */
package com.obvilio.game;

import framework.core.app.AppRoot;
import framework.core.app.BaseMidlet;
import framework.ui.display.canvas.ScreenCanvas;

public class GMidlet extends BaseMidlet {
	public GMidlet() {
		FarmGame.midlet = this;
	}

	@Override
	protected final BaseMidlet getDisplay() {return this;}

	@Override
	protected final void initDisplay(AppRoot root) {
		root.setCanvas(new ScreenCanvas(360, 640));
		AppRoot.current = new TitleScreen();
	}

	@Override
	protected void pauseApp() {
		FarmGame.showPauseMenu();
	}
}
