package framework.core.device;

/**
 * The one input object: the key bits of the key held or posted (1 left, 2 right, 4 up, 8 down,
 * 16 fire, digits 0..9 as 1 << (9 + n) for those without a direction, 128 star, 256 pound,
 * 262144 left soft, 524288 right soft) until it is released or consumed.
 */
public final class Engine {

	private static final Engine instance = new Engine();

	private volatile int key;

	public static Engine getInstance() {
		return instance;
	}

	public int getKey() {
		return key;
	}

	public void consume() {
		key = 0;
	}

	public void postKey(int bits) {
		key = bits;
	}

	/** Key up: the held bits go when that key is released. */
	public void release(int bits) {
		if (key == bits) {
			key = 0;
		}
	}

	/** The bits for a device key code and its game action. */
	public static int toBits(int keyCode, int gameAction) {
		switch (keyCode) {
		case -6: return 262144;
		case -7: return 524288;
		case 42: return 128;
		case 35: return 256;
		case 50: return 4;
		case 52: return 1;
		case 53: return 16;
		case 54: return 2;
		case 56: return 8;
		}
		if (keyCode >= 48 && keyCode <= 57) {
			return 1 << (9 + keyCode - 48);
		}
		switch (gameAction) {
		case javax.microedition.lcdui.Canvas.LEFT: return 1;
		case javax.microedition.lcdui.Canvas.RIGHT: return 2;
		case javax.microedition.lcdui.Canvas.UP: return 4;
		case javax.microedition.lcdui.Canvas.DOWN: return 8;
		case javax.microedition.lcdui.Canvas.FIRE: return 16;
		}
		return 0;
	}
}
