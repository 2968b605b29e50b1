package framework.core.device;

import framework.ui.display.canvas.ScreenCanvas;

/**
 * The display side of the canvas: asks for a repaint and drops a held touch.
 */
public final class Display {

	private static final Display instance = new Display();

	private ScreenCanvas canvas;

	public static Display getInstance() {
		return instance;
	}

	public void setCanvas(ScreenCanvas canvas) {
		this.canvas = canvas;
	}

	public void repaint() {
		if (canvas != null) {
			canvas.repaint();
		}
	}

	public void releasePointer() {
		if (canvas != null) {
			canvas.releasePointer();
		}
	}

	public void stop() {
		if (canvas != null) {
			canvas.stop();
		}
	}
}
