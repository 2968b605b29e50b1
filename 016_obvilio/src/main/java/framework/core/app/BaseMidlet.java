package framework.core.app;

import javax.microedition.midlet.MIDlet;

/**
 * The game's MIDlet base: on the first start it creates the AppRoot and lets the game set its
 * canvas and first screen through initDisplay.
 */
public abstract class BaseMidlet extends MIDlet {

	private AppRoot root;

	protected abstract BaseMidlet getDisplay();

	protected abstract void initDisplay(AppRoot root);

	protected void startApp() {
		if (root == null) {
			root = new AppRoot(getDisplay());
			initDisplay(root);
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		framework.core.device.Display.getInstance().stop();
	}
}
