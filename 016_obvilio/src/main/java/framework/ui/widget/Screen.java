package framework.ui.widget;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import framework.core.device.Engine;

/**
 * A screen: painted each frame by the canvas, which hands it the keys and touches. Once isPaused
 * reports true the canvas calls onEnter. paint draws the registered buttons through their owners.
 */
public abstract class Screen {

	private final Vector touchButtons = new Vector();
	private int focusId = -1;

	public void paint(Graphics g) {
		for (int i = 0; i < touchButtons.size(); i++) {
			Button b = (Button) touchButtons.elementAt(i);
			b.getOwner().paintItem(g, b.getId(), i, b.getId() == focusId);
		}
	}

	public void handleKey(Engine engine) {
	}

	public boolean isPaused() {
		return false;
	}

	public void onEnter() {
	}

	public void showDialog(String text) {
	}

	public int getPendingKey() {
		return 0;
	}

	public void addButton(Button button) {
		if (!touchButtons.contains(button)) {
			touchButtons.addElement(button);
		}
	}

	public void registerArea(Button area) {
		addButton(area);
	}

	public void setFocusId(int id) {
		focusId = id;
	}

	/** A touch at (x, y): the last added button that holds the point is pressed. */
	public void pointerPressed(int x, int y) {
		for (int i = touchButtons.size() - 1; i >= 0; i--) {
			Button b = (Button) touchButtons.elementAt(i);
			if (b.contains(x, y)) {
				b.getOwner().onCommand(b.getId());
				return;
			}
		}
	}
}
