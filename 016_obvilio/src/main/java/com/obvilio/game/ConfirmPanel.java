/*
 * Shows a modal two-button panel over the owner's background. The constructor wraps the message
 * into lines and works out every coordinate once, so paint and paintItem only read fixed fields.
 * The constructor registers buttons with ids 0 and 1. Both touches and the two handled key codes
 * end in onCommand, which calls the owner's onConfirm or onCancel and then repaints.
 */
package com.obvilio.game;

import javax.microedition.lcdui.Graphics;

import com.obvilio.ui.GraphicsUtil;
import com.obvilio.ui.TextMetrics;
import framework.core.device.Display;
import framework.core.device.Engine;
import framework.ui.widget.Button;
import framework.ui.widget.ButtonOwner;
import framework.ui.widget.Screen;

public final class ConfirmPanel extends Screen implements ButtonOwner {

	private String message;
	
	private int panelX;
	private int panelY;
	private int panelHeight;

	private int textX;
	private int textY;
	private int yesX;
	private int noX;
	private int buttonY;
	
	private ScreenCallback owner;
	
	private String[] lines;
	
	private static final int MARGIN = 10;
	
	public ConfirmPanel(String message, ScreenCallback owner) {
		this.message = message;
		this.owner = owner;
		
		this.panelX = 92;
		// The wrap width is the 176-pixel panel width less two CJK glyphs, and the characters per
		// line are that width divided by the glyph width; with a cjkWidth of 16 the width is 144
		// and each line holds 9 characters.
		int width = (176 - 2 * TextMetrics.cjkWidth);
		lines = GraphicsUtil.splitText(this.message, width / TextMetrics.cjkWidth);
		
		// One extra line slot below the text holds the buttons; with lineHeight 15 and two lines
		// the height is 16 * 3 + 20 = 68, so panelY is 286 and the panel is centred on y 320.
		this.panelHeight = (TextMetrics.lineHeight + 1) * (lines.length + 1) + MARGIN * 2;
		this.panelY = 320 - panelHeight / 2;
		
		// 180 is panelX 92 plus half of the 176-pixel width, the horizontal centre that HCENTER
		// text is anchored to.
		this.textX = 180;
		this.textY = panelY + MARGIN;
		this.yesX = panelX + MARGIN;
		this.noX = panelX + (176) - MARGIN;
		
		this.buttonY = panelY + (TextMetrics.lineHeight + 1) * lines.length + MARGIN;
		
		Button yes = new Button(0, this);
		yes.setBounds(yesX - 10, buttonY - 10, 30, 30);
		registerArea(yes.getArea());
		addButton(yes);
		
		Button no = new Button(1, this);
		no.setBounds(noX - 20, buttonY - 10, 30, 30);
		registerArea(no.getArea());
		addButton(no);

	}
	

	public void onEnter() {
	}

	public void paint(Graphics g) {
		g.setClip(0, 0, 360, 640);
		// The clip is set both before and after the owner's background, so the panel is drawn with
		// the full 360 by 640 clip whatever the owner leaves set.
		owner.paintBackground(g);
		
		g.setClip(0, 0, 360, 640);
		g.setColor(0x254B00);
		// The filled body comes first, then three outlines, each inset one pixel further, form the
		// border.
		g.fillRect(panelX, panelY, 176 - 1, panelHeight - 1);
		g.setColor(0xFCF9FF);
		g.drawRect(panelX, panelY, 176 - 1, panelHeight - 1);
		g.setColor(0xE1E0DC);
		g.drawRect(panelX + 1, panelY + 1, 176 - 3, panelHeight - 3);
		g.setColor(0xBDBBA6);
		g.drawRect(panelX + 2, panelY + 2, 176 - 5, panelHeight - 5);

		g.setColor(0xFEFFA4);
		for (int i = 0; i < lines.length; i++) {
			g.drawString(lines[i], textX, textY + i * (TextMetrics.lineHeight + 1), Graphics.HCENTER | Graphics.TOP);
		}
		super.paint(g);
	}

	
	public void handleKey(Engine event) {
		int action = event.getKey();
		switch (action) {
		case 262144:
			onCommand(0);
			Engine.getInstance().consume();
			break;
		case 524288:
			onCommand(1);
			Engine.getInstance().consume();
			break;
		}
	}


	
	public boolean isPaused() {
		return false;
	}

	public void paintItem(Graphics g, int id, int index, boolean current) {
		g.setClip(0, 0, 360, 640);
		// The id 0 label is left-anchored at yesX and the id 1 label is right-anchored at noX, so
		// they sit against opposite inner margins; the button rectangles are offset to cover them.
		if (id == 0) {
			g.setColor(0xFEFFA4);
			g.drawString("\u662f", yesX, buttonY, Graphics.TOP | Graphics.LEFT);
		} else if (id == 1) {
			g.setColor(0xFEFFA4);
			g.drawString("\u5426", noX, buttonY, Graphics.TOP | Graphics.RIGHT);
		}
	}


	
	public void onCommand(int cmd) {
		// Ids other than 0 and 1 only repaint.
		if (cmd == 0) {
			owner.onConfirm();
		} else if (cmd == 1){
			owner.onCancel();
		}
		Display.getInstance().repaint();
	}

}
