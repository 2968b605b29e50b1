/*
 * Holds the MIDlet that AppRoot hands it; flush stops the canvas loop first and then ends that
 * MIDlet.
 */
package framework.core.app;

import javax.microedition.midlet.MIDlet;

/**
 * Leaves the application: flush ends the MIDlet.
 */
public final class Navigator {

	private static final Navigator instance = new Navigator();

	MIDlet midlet;

	public static Navigator getInstance() {
		return instance;
	}

	public void flush() {
		framework.core.device.Display.getInstance().stop();
		midlet.notifyDestroyed();
	}
}
