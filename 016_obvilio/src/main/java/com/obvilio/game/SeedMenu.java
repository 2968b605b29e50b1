/*
 * Shows the farm's seeds three at a time as option buttons over the running scene and picks one
 * for planting. loadSeeds copies the seed table into ids and counts. refreshView slides a
 * three-button window so that selected stays visible and passes the chosen id to the farm. A pick
 * opens a PlotActionScreen with mode 4. One shared instance is reused, and open refreshes its farm
 * and seed list every time.
 */
package com.obvilio.game;

import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;

import com.obvilio.ui.Callback;
import com.obvilio.ui.GraphicsUtil;
import com.obvilio.ui.MessageBox;
import framework.core.app.AppRoot;
import framework.core.device.Display;
import framework.core.device.Engine;
import framework.ui.widget.ButtonOwner;
import framework.ui.widget.Screen;

/**
 * 选种子
 */
public final class SeedMenu extends Screen implements ButtonOwner, Callback {
	
	private Farm farm;
	private int selected;
	
	private int[] ids;
	private int[] values;
	/**
	 * 显示出来的
	 */
	private int[] buttons;
	/**
	 * 显示出来的值
	 */
	private int[] grayLabels;
	
	private int cursor;
	private static SeedMenu instance;
	
	private SeedMenu() {
	}
	
	public static SeedMenu open() {
		if (instance == null) {
			instance = new SeedMenu();
		}
		instance.farm = FarmGame.getInstance().getLedger();
		// loadSeeds must run before buildOptionButtons, because buttons is null until the first
		// load.
		instance.loadSeeds();
		GraphicsUtil.buildOptionButtons(0, -1, 590, instance.buttons, instance, instance);
		FarmGame.addRightButton(7, instance, instance);
		instance.loadSeeds();
		return instance;
	}
	
	public void paint(Graphics g) {
		FarmGame.getInstance().drawScene(g);
		// The game keeps updating while the menu is shown, once per paint.
		FarmGame.getInstance().updateGame();
        
		GraphicsUtil.drawOptionRow(g, -1, 590, FarmGame.toolSprite, buttons, true, cursor, grayLabels);
		
		super.paint(g);
		if (dialog != null) {
			dialog.paint(g);
		}
	}
	
	public void handleKey(Engine event) {
		int action = event.getKey();
		if (dialog != null) {
			return;
		}
		switch (action) {
		case 1:
			onCommand(3);
			Engine.getInstance().consume();
			break;
		case 2:
			onCommand(4);
			Engine.getInstance().consume();
			break;
		case 16:
			onCommand(cursor);
			Engine.getInstance().consume();
			break;
		case 524288:
			onCommand(7);
			Engine.getInstance().consume();
			break;
		}
	}
	
	public void onEnter() {
	}
	
	public void loadSeeds() {
		buttons = new int[3];
		grayLabels = new int[3];
		
		ids = new int[farm.getSeeds().size()];
		values = new int[farm.getSeeds().size()];
		// The arrays are filled from the end, so ids run in reverse enumeration order. Seed keys
		// must be Integer and values must print as a decimal int, or parseInt throws.
		int i = values.length - 1;
		for (Enumeration en = farm.getSeeds().keys(); en.hasMoreElements();) {
			Integer key = (Integer) en.nextElement();
			ids[i] = key.intValue();
			values[i--] = Integer.parseInt(farm.getSeeds().get(key).toString());
		}
		
		refreshView();
	}
	
	private void refreshView() {
		// With no seeds, selected clamps to 0.
		selected = Math.min(farm.getSeeds().size() - 1, selected);
		selected = Math.max(0, selected);
		
		// The window ends at selected: with five seeds and selected 4, start is 2, the buttons
		// show ids[2] to ids[4] and cursor is 2; with selected 1, start is 0 and cursor is 1.
		int start = selected - buttons.length + 1;
		if (start < 0) {
			start = 0;
		}
		
		int len = Math.min(buttons.length, ids.length);
		// Buttons past the last seed hold -1 when there are fewer than three seeds.
		for (int i = 0; i < buttons.length; i++) {
			buttons[i] = -1;
		}
		for (int i = 0; i < len; i++) {
			buttons[i] = ids[i + start];
			grayLabels[i] = values[i + start];
		}
		
		if (selected > buttons.length - 1) {
			cursor = buttons.length - 1;
		} else {
			cursor = selected;
		}
		
		// With no seeds the menu stays current while the farm stops showing and the cursor is
		// hidden.
		if (farm.getSeeds().size() > 0) {
			farm.setSelectedSeed(ids[selected]);
		} else {
			AppRoot.current = this;
			farm.stopShowing();
			FarmGame.hideCursor();
		}
	}
	
	@Override
	public void paintItem(Graphics g, int id, int index, boolean current) {
		if (id == 7) {
			FarmGame.drawRightButton(g);
		}
	}
	
	@Override
	public void onCommand(int id) {
		if (dialog != null) {
			return;
		}
		switch (id) {
		case 0:
		case 1:
		case 2:
			int oldIndex = selected;
			// Button i maps to seed index start + i: from selected 4 with cursor 2, button 0 gives
			// 4 + (0 - 2) = 2. An index past the last seed restores the old one and does nothing
			// else.
			selected += (id - cursor);
			if (selected > farm.getSeeds().size() - 1){
				selected = oldIndex;
				break;
			}
			refreshView();
			if (farm.getSeeds().size() > 0) {
				farm.startShowing(0, 4, 0);
				farm.setSelectedSeed(ids[selected]);
				AppRoot.current = new PlotActionScreen(farm, this, 4);
			}
			break;
		case 3:
			// Ids 3 and 4 wrap around the seed list instead of clamping.
			selected--;
			if (selected < 0) {
				selected = farm.getSeeds().size() - 1;
			}
			refreshView();
			break;
		case 4:
			selected++;
			if (selected > farm.getSeeds().size() - 1) {
				selected = 0;
			}
			refreshView();
			break;
		case 7:
			// At tutorial step 4 the back command advances the tutorial instead of leaving.
			if (FarmGame.tutorialActive && FarmGame.tutorialStep == 4) {
				FarmGame.queueAction();
				FarmGame.getInstance().advanceTutorial();
				return;
			}
			AppRoot.current = FarmGame.getInstance();
			FarmGame.getInstance().startSlide();
			break;
		}
		Display.getInstance().repaint();
	}

	private MessageBox dialog;

	@Override
	public void showDialog(String info) {
		// A new box replaces any open one; this menu is its Callback, and onComplete drops the box
		// to let input through again.
		this.dialog = new MessageBox(this);
		dialog.show(info, 0);
	}
	
	@Override
	public void onComplete() {
		this.dialog = null;
	}

	public boolean isPaused() {
		return false;
	}
}
