package com.obvilio.glogo;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The company logo screen shown before the game loads. Each of the logos stays about one second
 * (paint is called about ten times a second); a soft key reported by the listener skips to the
 * next one.
 */
public class Logo {
	private static final int FRAMES_PER_LOGO = 10;
	private int _logos;
	private int _frame;
	private int _width;
	private int _height;
	private LogoListener _listener;

	private Logo(int logos, LogoListener listener, int width, int height) {
		_logos = logos;
		_listener = listener;
		_width = width;
		_height = height;
	}

	public static Logo createLogos(int logos, LogoListener listener, int soundKind, int width, int height, MIDlet midlet) {
		return new Logo(logos, listener, width, height);
	}

	public void paint(Graphics g) {
		if (getIfFinish()) {
			return;
		}
		g.setColor(0xFFFFFF);
		g.drawString("obvilio", _width / 2, _height / 2, Graphics.HCENTER | Graphics.BASELINE);
		if (_listener.getKeyStatus() != 0) {
			_frame = (_frame / FRAMES_PER_LOGO + 1) * FRAMES_PER_LOGO;
		} else {
			_frame++;
		}
	}

	public boolean getIfFinish() {
		return _frame >= _logos * FRAMES_PER_LOGO;
	}
}
