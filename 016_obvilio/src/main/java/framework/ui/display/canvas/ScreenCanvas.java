package framework.ui.display.canvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import framework.core.app.AppRoot;
import framework.core.device.Display;
import framework.core.device.Engine;
import framework.ui.widget.Screen;

/**
 * The one canvas. Its thread runs a frame every 100 ms (10 a second): a pending touch goes to the current
 * screen, which then paints into the offscreen image (a message box it shows reads the key
 * there first); once the screen reports isPaused its onEnter runs; then the held key goes to the
 * current screen. paint shows the last frame.
 */
public class ScreenCanvas extends Canvas implements Runnable {

	private final Image frame;
	private volatile boolean running;
	private volatile boolean pointerPending;
	private volatile int pointerX, pointerY;

	public ScreenCanvas(int width, int height) {
		setFullScreenMode(true);
		frame = Image.createImage(width, height);
		Display.getInstance().setCanvas(this);
	}

	public void start() {
		running = true;
		new Thread(this).start();
	}

	public void stop() {
		running = false;
	}

	public void releasePointer() {
		pointerPending = false;
	}

	public void run() {
		Graphics g = frame.getGraphics();
		while (running) {
			long start = System.currentTimeMillis();
			Screen screen = AppRoot.current;
			if (screen != null) {
				if (pointerPending) {
					pointerPending = false;
					screen.pointerPressed(pointerX, pointerY);
				}
				screen = AppRoot.current;
				g.setClip(0, 0, frame.getWidth(), frame.getHeight());
				screen.paint(g);
				if (screen.isPaused()) {
					screen.onEnter();
				}
				repaint();
				Engine engine = Engine.getInstance();
				if (engine.getKey() != 0) {
					AppRoot.current.handleKey(engine);
				}
			}
			long wait = 100 - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(wait > 5 ? wait : 5);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	protected void paint(Graphics g) {
		g.drawImage(frame, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	protected void keyPressed(int keyCode) {
		Engine.getInstance().postKey(bits(keyCode));
	}

	protected void keyReleased(int keyCode) {
		Engine.getInstance().release(bits(keyCode));
	}

	protected void pointerPressed(int x, int y) {
		pointerX = x;
		pointerY = y;
		pointerPending = true;
	}

	private int bits(int keyCode) {
		int action = 0;
		try {
			action = getGameAction(keyCode);
		} catch (IllegalArgumentException e) {
		}
		return Engine.toBits(keyCode, action);
	}
}
