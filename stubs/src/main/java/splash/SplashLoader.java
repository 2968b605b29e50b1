/*
 * Stand-in for the company-logo module that the farm game (016) shows at start: it shows no
 * logo and is done at once.
 */
package splash;

import javax.microedition.lcdui.Graphics;

public final class SplashLoader {

	public static SplashLoader create(int kind, Object listener, int config, int width, int height, Object midlet) {
		return new SplashLoader();
	}

	public void draw(Graphics g) {
	}

	public boolean isDone() {
		return true;
	}
}
