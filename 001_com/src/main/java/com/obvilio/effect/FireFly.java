/*
 * Draws a firefly effect of twenty 2x2 dots that drift sideways at random speeds and up or down
 * one pixel per update, each respawning after its lifetime. A single shared instance comes from
 * getFireFly, and update takes the camera position that paint then uses.
 */
package com.obvilio.effect;

import com.obvilio.util.Function;

import javax.microedition.lcdui.Graphics;

public class FireFly {
	int _sw;

	int _sh;

	int[] _x;

	int[] _y;

	int[] _time;

	int[] _dirX;

	int[] _dirY;

	private final static int MAX_NUM = 20;

	private static FireFly _ff;

	private int _camx;

	private int _camy;

	private FireFly(int sw, int sh) {
		_sw = sw;
		_sh = sh;
		_x = new int[MAX_NUM];
		_y = new int[MAX_NUM];
		_time = new int[MAX_NUM];
		_dirX = new int[MAX_NUM];
		_dirY = new int[MAX_NUM];
	}

	/**
	 * x is relative to the screen, with the camera x added only in paint, while y is absolute and
	 * placed from the current camera y.
	 */
	private void init(int idx){
		_x[idx] = 0 + Math.abs(Function.RandomNoAbs()) % _sw;
		_y[idx] = _camy + Function.RandomNoAbs() % _sh;
		_time[idx] = 40 + Function.Random(20, true);
	}

	/** 获取萤火虫效果实例 */
	public final static FireFly getFireFly(int sw, int sh, int camx, int camy) {
		// The size and camera arguments are used only on the first call; later calls return the
		// existing instance unchanged.
		if (_ff == null) {
			_ff = new FireFly(sw, sh);
			_ff._sw = sw;
			_ff._sh = sh;
			_ff._camx = camx;
			_ff._camy = camy;
			for(int i = 0; i < MAX_NUM; i++){
				_ff.init(i);
			}
		}
		return _ff;
	}

	public final void update(int camx, int camy) {
		_camx = camx;
		_camy = camy;
		for (int i = 0; i < MAX_NUM; i++) {
			_x[i] += getDSX(3, i);
			_y[i] += getDSY(3, i);
			_time[i]--;
			if (_dirY[i] > 0) {
				_dirY[i]--;
			} else if (_dirY[i] < 0) {
				_dirY[i]++;
			} else {
				_dirY[i] = Function.RandomNoAbs() % 22;
			}
			// Expiry alone does not respawn a dot: the same test paint uses must also select the
			// second colour, so an expired dot can linger.
			if (_time[i] <= 0 && (Math.abs(_dirY[i]) + Math.abs(_dirX[i])) % 8 >= 4) {
				this.init(i);
			}
			if (_dirX[i] > 0) {
				_dirX[i]--;
			} else if (_dirX[i] < 0) {
				_dirX[i]++;
			} else {
				_dirX[i] = Function.RandomNoAbs() % 22;
			}
			// Wraps y within a 240-pixel band that starts at the camera y, regardless of _sh.
			if (_y[i] < _camy) {
				_y[i] = _camy + 240;
			} else if (_y[i] > _camy + 240) {
				_y[i] = _camy;
			}
			
		}

	}

	/** x轴方向随机,小于0 表示向左 大于0表示向右 */
	private final int getDSX(int num, int idx) {
		int t = Function.Random(num, true);
		if (_dirX[idx] < 0) {
			t = -t;
		} else if (_dirX[idx] == 0) {
			t = 0;
		}
		return t;
	}

	/** Y轴方向: _dirY 大于0 返回1, 等于0 返回0, 小于0 返回-1 */
	private final int getDSY(int num, int idx) {
		// The random result is discarded, so the vertical step is one pixel toward the sign of
		// _dirY, or none when it is zero.
		Function.Random(num, true);
		int dir = 1;
		if (_dirY[idx] < 0) {
			dir = -1;
		} else if (_dirY[idx] == 0) {
			dir = 0;
		}
		return dir;

	}

	public final void paint(Graphics g) {
    	g.setClip(0, _camy, _sw, _sh);
		for (int i = 0; i < MAX_NUM; i++) {
			if ((Math.abs(_dirY[i]) + Math.abs(_dirX[i])) % 8 < 4) {
				g.setColor(0x93d1ce);
				g.fillRect(_x[i] - 1 + _camx, _y[i] - 1, 2, 2);
			} else {
				g.setColor(0xc9fdf0);
				g.fillRect(_x[i] - 1 + _camx, _y[i] - 1, 2, 2);
			}
		}

	}
}
