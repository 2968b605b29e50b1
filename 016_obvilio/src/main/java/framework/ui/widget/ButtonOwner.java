package framework.ui.widget;

import javax.microedition.lcdui.Graphics;

/**
 * Owner of touch buttons: paints each button of its screen and takes its presses.
 */
public interface ButtonOwner {

	/** Paints button id; index is its place among the screen's buttons, focused marks the focus. */
	void paintItem(Graphics g, int id, int index, boolean focused);

	void onCommand(int id);
}
