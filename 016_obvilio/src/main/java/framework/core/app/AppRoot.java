package framework.core.app;

import javax.microedition.midlet.MIDlet;

import framework.ui.display.canvas.ScreenCanvas;
import framework.ui.widget.Screen;

/**
 * Holds the one current screen, which the canvas paints and hands keys and touches to each frame.
 */
public final class AppRoot {

	public static volatile Screen current;

	private final MIDlet midlet;

	public AppRoot(MIDlet midlet) {
		this.midlet = midlet;
		Navigator.getInstance().midlet = midlet;
	}

	public void setCanvas(ScreenCanvas canvas) {
		javax.microedition.lcdui.Display.getDisplay(midlet).setCurrent(canvas);
		canvas.start();
	}
}
