package melvaNia.common.ui;

/**
 * What CMGPPointUI needs from the screen that opens it: the polled key, the digit key, and where
 * to go back to.
 */
public interface CMGPPointUIListener {
	/** 2 up, 3 down, 4 left, 5 right, 0 confirm, 1 back, -10 none. */
	int getKeyStatus();

	/** 0..9, or -10 when no digit key is down. */
	int getNumericKey();

	void clearKeyStatus();

	void backToGame();

	void boughtThingSuccessed();

	void boughtThingFailed();
}
