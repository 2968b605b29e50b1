/*
 * Lets the player pick another farm slot to visit, listing the slots other than the current one as
 * option buttons over the current farm board. Cursor keys move a clamped cursor, select opens a
 * FarmScreen for the chosen slot, and back returns to the screen it came from. Command ids 6 and 7
 * come from the left and right buttons, while the meaning of the lower ids depends on mode. While
 * a MessageBox is open, keys and commands are ignored until onComplete clears it.
 */
package com.obvilio.game;

import javax.microedition.lcdui.Graphics;

import com.obvilio.menu.MainMenuScreen;
import com.obvilio.ui.Callback;
import com.obvilio.ui.GraphicsUtil;
import com.obvilio.ui.MessageBox;
import framework.core.app.AppRoot;
import framework.core.graphics.sprite.SpriteSheet;
import framework.core.device.Display;
import framework.core.device.Engine;
import framework.ui.widget.ButtonOwner;
import framework.ui.widget.Screen;

public final class NeighbourPicker extends Screen implements ButtonOwner, Callback {

	private PlotBoard farm;
	
	private int mode;
	/**
	 * 选择按钮的索引(光标)
	 */
	private int cursor;
	
	/**
	 * 返回的界面
	 */
	private Screen previous;
	
	/**
	 * 弹框
	 */
	private MessageBox dialog;
	
	/**
	 * 选项卡
	 */
	private int[] buttons;

	private static SpriteSheet sprite;
	
	public NeighbourPicker(int slotIndex, Screen from) {
		this.mode = slotIndex;
		// Mode 0 lists all three slots; for slotIndex 1 to 3 the loop skips slotIndex - 1, so
		// slotIndex 2 gives buttons {0, 2}. slotIndex must be 0 to 3 for the three passes to fill
		// exactly count entries.
		int count = mode == 0 ? 3 : 2;
		buttons = new int[count];
		int index = 0;
		for (int i = 0; i < 3; i++) {
			if (i == slotIndex - 1) {
				continue;
			}
			buttons[index++] = i;
		}
		this.farm = FarmGame.getInstance().getSlot(slotIndex);
		// sprite is static and is reloaded by every constructor.
		sprite = SpriteSheet.load("/res/spt.bin", 35, 1);
		
		FarmGame.addButton(6, this, this);
		FarmGame.addRightButton(7, this, this);
		
		GraphicsUtil.buildOptionButtons(0, 25, 10, buttons, this, this);
		
		this.previous = from;
	}
	
	@Override
	public void paint(Graphics g) {
		farm.paint(g);
		GraphicsUtil.drawOptionRow(g, 25, 10, sprite, buttons, true, cursor, null);
		
		FarmGame.drawLeftButton(g);
		FarmGame.drawRightButton(g);
		
		super.paint(g);
		if (dialog != null) {
			dialog.paint(g);
		}
	}
	
	public void handleKey(Engine event) {
		int action = event.getKey();
		// While a dialog is open the key returns without being consumed.
		if (dialog != null) {
			return;
		}
		switch (action) {
		case 1:
			cursor--;
			if (cursor < 0) {
				cursor = 0;
			}
			break;
		case 2:
			cursor++;
			if (cursor > buttons.length - 1) {
				cursor = buttons.length - 1;
			}
			break;
		case 16:
		case 262144:
			onCommand(cursor);
			break;
		case 524288:
			// In the tutorial on mode 0, back goes through command 7, which advances the tutorial
			// instead of leaving.
			if (mode == 0 && FarmGame.tutorialActive) {
				onCommand(7);
				break;
			}
			AppRoot.current = previous;
			FarmGame.getInstance().startSlide();
			cursor = 0;
			break;
		}
		Engine.getInstance().consume();
	}

	
	
	public boolean isPaused() {
		return false;
	}
	
	@Override
	public void paintItem(Graphics g, int id, int index, boolean c) {
	}
	
	@Override
	public void onCommand(int id) {
		if (dialog != null) {
			return;
		}
		// mode is overwritten below with the chosen slot number, so after a pick this instance
		// takes the second branch for later commands.
		boolean autoJump = mode == 0;
		if (autoJump) {
			switch (id) {
			case 0:
			case 1:
			case 2:
				cursor = id;
				// buttons holds 0-based slot indexes and mode is 1-based: from slot 2, cursor 1
				// reads buttons[1] = 2 and opens FarmScreen(3).
				mode = buttons[cursor] + 1;
				FarmScreen farmScreen = new FarmScreen(mode);
				AppRoot.current = farmScreen;
				GraphicsUtil.resetWipe();
				FarmScreen.busy = true;
				if (FarmGame.tutorialActive) {
					FarmGame.tutorialStep++;
					farmScreen.showDialog("\u4ed6\u7684\u4f5c\u7269\u6210\u719f\u4e86\uff0c\u8d81\u4ed6\u4e0d\u5728\uff0c\u5feb\u62ff\u8fc7\u6765");
				}
				break;
			case 3:
				cursor--;
				if (cursor < 0) {
					cursor = 0;
				}
				break;
			case 4:
				cursor++;
				if (cursor > buttons.length - 1) {
					cursor = buttons.length - 1;
				}
				break;
			case 6:
				AppRoot.current = new MainMenuScreen(this);
				break;
			case 7:
				if (FarmGame.tutorialActive) {
					FarmGame.queueAction();
					FarmGame.getInstance().advanceTutorial();
					return;
				}
				AppRoot.current = previous;
				FarmGame.getInstance().startSlide();
				break;
			}
			
		} else {
			// In slot mode, ids 0 and 1 pick a slot and ids 2 and 3 move the cursor, since only
			// two slots are listed.
			switch (id) {
			case 0:
			case 1:
				cursor = id;
				mode = buttons[cursor] + 1;
				AppRoot.current = new FarmScreen(mode);
				GraphicsUtil.resetWipe();
				FarmScreen.busy = true;
				break;
			case 2:
				cursor--;
				if (cursor < 0) {
					cursor = 0;
				}
				break;
			case 3:
				cursor++;
				if (cursor > buttons.length - 1) {
					cursor = buttons.length - 1;
				}
				break;
			case 6:
				AppRoot.current = new MainMenuScreen(this);
				break;
			case 7:
				AppRoot.current = previous;
				FarmGame.getInstance().startSlide();
				break;
			}
		}
		
		Display.getInstance().repaint();
	}

	public void onEnter() {
	}
	
	@Override
	public void showDialog(String info) {
		// A new box replaces any open one; this picker is its Callback, and onComplete drops the
		// box to let input through again.
		this.dialog = new MessageBox(this);
		dialog.show(info, 40);
	}
	
	@Override
	public void onComplete() {
		this.dialog = null;
	}

}
