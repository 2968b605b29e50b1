/*
 * Translates raw MIDP key codes into one-bit VK_ masks and keeps key state in static fields that
 * game code polls. keyPressed stores the translated key as _curKey and cur_Touch_key and appends
 * it to a 4-slot ring buffer; keyReleased zeroes both. Every platform switch tests the constant 0,
 * so only the Nokia table and the case 0 branches are reached. instance keeps one object, whose
 * constructor stores the canvas.
 */
package com.obvilio.engine;

import com.kimjunco.j2me.ConvKeyCanvas;

public class KeyCode {
	private final static int VK_LEFT = 1 << 0;
	private final static int VK_RIGHT = 1 << 1;
	private final static int VK_UP = 1 << 2;
	private final static int VK_DOWN = 1 << 3;
	private final static int VK_FIRE = 1 << 4;
	private final static int VK_STAR = 1 << 7;
	private final static int VK_POUND = 1 << 8;
	private final static int VK_NUM0 = 1 << 9;
	private final static int VK_NUM1 = 1 << 10;
	private final static int VK_NUM3 = 1 << 12;
	private final static int VK_NUM7 = 1 << 15;
	private final static int VK_NUM9 = 1 << 17;
	private final static int VK_CANCEL_SOFT_KEY = 1 << 19;
	/**
	 * The Moto soft keys reuse bits 18 and 19 with their roles swapped: VK_CONFIRM_SOFT_KEY_MOTO
	 * equals VK_CANCEL_SOFT_KEY.
	 */
	private final static int VK_CONFIRM_SOFT_KEY = 1 << 18;
	private final static int VK_CONFIRM_SOFT_KEY_MOTO = 1 << 19;
	private final static int VK_CANCEL_SOFT_KEY_MOTO = 1 << 18;

	private static KeyCode _instance;

	private static ConvKeyCanvas _canvas;

	/**
	 * Translated mask of the key currently held, or 0 when none is held or the press was unmapped.
	 */
	private static int _curKey;

	/**
	 * Ring buffer of recent presses; _keyRear is the next slot to write.
	 */
	private static int _keyBuff[] = new int[4];

	private static int _keyRear = 0;

	public KeyCode(ConvKeyCanvas canvas) {
		_canvas = canvas;

	}

	public static KeyCode instance(ConvKeyCanvas canvas) {
		if (_instance == null) {
			_instance = new KeyCode(canvas);
		}

		return _instance;
	}

	public final static void resetKeyBuff() {
		_keyRear = 0;

		for (int i = 0; i < _keyBuff.length; ++i) {
			_keyBuff[i] = 0;
		}
	}

	/**
	 * Writes, then advances and wraps at 4, so the fifth press overwrites slot 0; there is no read
	 * position.
	 */
	private final void produceKey(int key) {
		_keyBuff[_keyRear] = key;
		++_keyRear;

		if (_keyRear >= _keyBuff.length) {
			_keyRear = 0;
		}
	}

	/**
	 * Reads a slot directly without clearing it; index must lie in 0 to 3.
	 */
	public final static int consumeKey(int index) {
		return _keyBuff[index];
	}

	public final void keyPressed(int keyCode) {
		// Unmapped codes translate to 0 and are still pushed into the buffer.
		_curKey = getTranslateKeyCode(keyCode);
		cur_Touch_key = _curKey;
		produceKey(_curKey);
	}

	public final void keyReleased(int keyCode) {
		// Any release clears the key, even when another key is still held.
		_curKey = 0;
		cur_Touch_key = _curKey;
	}

	public final static int getCurKey() {
		return _curKey;
	}

	public final static void resetCurKey() {
		_curKey = 0;
	}

	/**
	 * Dispatches to a per-platform table; with the constant selector only the Nokia table runs.
	 */
	private final int getTranslateKeyCode(int keyCode) {
		// 当前平台编号固定为0
		switch (0) {
		case 0:
		case 2:
		case 3:
			return translateKeyCodeForNokia(keyCode);

		case 1:
		case 5:
			return translateKeyCodeForMoto(keyCode);

		case 4:
			return translateKeyCodeForE2(keyCode);

		case 6:
			return translateKeyCodeForE62(keyCode);
		}

		return 0;
	}

	private final int translateKeyCodeForNokia(int keyCode) {
		// Codes 48 to 57 are '0' to '9', 35 is '#' and 42 is '*'; 1, 2, 5 and 6 match the Canvas
		// game actions UP, LEFT, RIGHT and DOWN, and the digits 2, 4, 6, 8 and 5 double as
		// directions and fire.
		switch (keyCode) {
		case -7:
			return VK_CANCEL_SOFT_KEY;
		case -6:
			return VK_CONFIRM_SOFT_KEY;
		case -5:
		case 53:
			return VK_FIRE;
		case -4:
		case 5:
		case 54:
			return VK_RIGHT;
		case -3:
		case 2:
		case 52:
			return VK_LEFT;
		case -2:
		case 6:
		case 56:
			return VK_DOWN;
		case -1:
		case 1:
		case 50:
			return VK_UP;
		case 35:
			return VK_POUND;
		case 42:
			return VK_STAR;
		case 48:
			return VK_NUM0;
		case 49:
			return VK_NUM1;
		case 51:
			return VK_NUM3;
		case 55:
			return VK_NUM7;
		case 57:
			return VK_NUM9;
		}

		return 0;
	}

	private final int translateKeyCodeForMoto(int keyCode) {
		// Same digit mapping as the Nokia table, but soft keys arrive as -21/-22 or 21/22 and fire
		// as -20/20.
		switch (keyCode) {
		case -22:
		case 22:
			return VK_CONFIRM_SOFT_KEY_MOTO;
		case -21:
		case 21:
			return VK_CANCEL_SOFT_KEY_MOTO;
		case -20:
		case 20:
		case 53:
			return VK_FIRE;
		case -6:
		case 6:
		case 56:
			return VK_DOWN;
		case -5:
		case 5:
		case 54:
			return VK_RIGHT;
		case -2:
		case 2:
		case 52:
			return VK_LEFT;
		case -1:
		case 1:
		case 50:
			return VK_UP;
		case 35:
			return VK_POUND;
		case 42:
			return VK_STAR;
		case 48:
			return VK_NUM0;
		case 49:
			return VK_NUM1;
		case 51:
			return VK_NUM3;
		case 55:
			return VK_NUM7;
		case 57:
			return VK_NUM9;
		}

		return 0;
	}

	private final int translateKeyCodeForE2(int keyCode) {
		// Accepts several codes per soft key (-22, -8, -7 and 22 for cancel; -21, -6 and 21 for
		// confirm) and maps them to the standard soft-key bits.
		switch (keyCode) {
		case -22:
		case -8:
		case -7:
		case 22:
			return VK_CANCEL_SOFT_KEY;
		case -21:
		case -6:
		case 21:
			return VK_CONFIRM_SOFT_KEY;
		case -5:
		case 20:
		case 53:
			return VK_FIRE;
		case -4:
		case 5:
		case 54:
			return VK_RIGHT;
		case -3:
		case 2:
		case 52:
			return VK_LEFT;
		case -2:
		case 6:
		case 56:
			return VK_DOWN;
		case -1:
		case 1:
		case 50:
			return VK_UP;
		case 35:
			return VK_POUND;
		case 42:
			return VK_STAR;
		case 48:
			return VK_NUM0;
		case 49:
			return VK_NUM1;
		case 51:
			return VK_NUM3;
		case 55:
			return VK_NUM7;
		case 57:
			return VK_NUM9;
		}

		return 0;
	}

	private final int translateKeyCodeForE62(int keyCode) {
		// Maps letter keys by character: t, f, h, b and g form an up, left, right, down and fire
		// cross, and 256 and 128 give pound and star.
		switch (keyCode) {
		case -7:
			return VK_CANCEL_SOFT_KEY;
		case -6:
			return VK_CONFIRM_SOFT_KEY;
		case -5:
		case 'g':
			return VK_FIRE;
		case -4:
		case 'h':
			return VK_RIGHT;
		case -3:
		case 'f':
			return VK_LEFT;
		case -2:
		case 'b':
			return VK_DOWN;
		case -1:
		case 't':
			return VK_UP;
		case 'j':
		case 256:
			return VK_POUND;
		case 'm':
			return VK_NUM0;
		case 'n':
			return VK_NUM9;
		case 'r':
			return VK_NUM1;
		case 'u':
		case 128:
			return VK_STAR;
		case 'v':
			return VK_NUM7;
		case 'y':
			return VK_NUM3;
		}

		return 0;
	}

	public final static boolean isPressConfirmKey() {
		return (isPressFireKey() || isPressConfirmSoftKey());
	}

	public final static boolean isPressCancelKey() {
		return isPressCancelSoftKey();
	}

	public static boolean isPressCancelSoftKey() {
		switch (0) {
		case 0:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
			return (_curKey == VK_CANCEL_SOFT_KEY);

		case 1:
			return (_curKey == VK_CANCEL_SOFT_KEY_MOTO);
		}

		return false;
	}

	/**
	 * Differs from isPressCancelSoftKey only in treating case 2 like Moto; with the constant 0
	 * both return the same result.
	 */
	public static boolean isPressSystemCancelSoftKey() {
		switch (0) {
		case 0:
		case 3:
		case 4:
		case 5:
		case 6:
			return (_curKey == VK_CANCEL_SOFT_KEY);

		case 1:
		case 2:
			return (_curKey == VK_CANCEL_SOFT_KEY_MOTO);
		}

		return false;
	}

	public final static boolean isPressFireKey() {
		return (_curKey == VK_FIRE);
	}

	public final static boolean isPressConfirmSoftKey() {
		switch (0) {
		case 0:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
			return (_curKey == VK_CONFIRM_SOFT_KEY);

		case 1:
			return (_curKey == VK_CONFIRM_SOFT_KEY_MOTO);
		}

		return false;
	}

	public final static boolean isPressSystemConfirmSoftKey() {
		switch (0) {
		case 0:
		case 3:
		case 4:
		case 5:
		case 6:
			return (_curKey == VK_CONFIRM_SOFT_KEY);

		case 1:
		case 2:
			return (_curKey == VK_CONFIRM_SOFT_KEY_MOTO);
		}

		return false;
	}

	/**
	 * Returns 0 under the current constant; it returns 1 only for the Moto case.
	 */
	public final static int getConfirmPos() {
		switch (0) {
		case 0:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
			return 0;
		case 1:
			return 1;
		}

		return 0;
	}

	public final static boolean standardKeyCode() {
		switch (0) {
		case 0:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
			return true;
		case 1:
			return false;
		}

		return true;
	}

	public final static boolean standardSystemKeyCode() {
		switch (0) {
		case 0:
		case 3:
		case 4:
		case 5:
		case 6:
			return true;
		case 1:
		case 2:
			return false;
		}

		// 默认
		return true;
	}

	public void pointerPressed(int x, int y) {

	}

	public void pointerReleased(int x, int y) {

	}

	/**
	 * Mirrors _curKey on every press and release.
	 */
	public static int cur_Touch_key = 0;
	// x, y, w, h, 键值
	private final static int N97_TOUCH_DATA[][] = { { 0, 320, 76, 25, VK_NUM1 },
			{ 82, 320, 76, 25, VK_UP }, { 164, 320, 76, 25, VK_NUM3 },
			{ 0, 347, 76, 25, VK_LEFT }, { 82, 347, 76, 25, VK_FIRE },
			{ 164, 347, 76, 25, VK_RIGHT }, { 0, 374, 76, 25, VK_NUM7 },
			{ 82, 374, 76, 25, VK_DOWN }, { 164, 374, 76, 25, VK_NUM9 },
			{ 0, 401, 76, 25, VK_STAR }, { 82, 401, 76, 25, VK_NUM0 },
			{ 164, 401, 76, 25, VK_POUND }, { 0, 295, 76, 25, (1 << 18) },
			{ 164, 295, 76, 25, (1 << 19) } };

	/**
	 * N97_TOUCH_DATA lays out three columns 76 pixels wide at x 0, 82 and 164, with rows 25 high
	 * spaced 27 apart from y 320, plus a row at y 295 carrying the two soft-key bits; this table
	 * pairs each index 0 to 11 with that index plus 12.
	 */
	private static final int N97_TOUCH_ACTION[][] = {
			{ 0, 12 }, { 1, 13 }, { 2, 14 }, { 3, 15 },
			{ 4, 16 }, { 5, 17 }, { 6, 18 }, { 7, 19 },
			{ 8, 20 }, { 9, 21 }, { 10, 22 }, { 11, 23 }, };

	public final void initTouchScreen() {
	}
}
