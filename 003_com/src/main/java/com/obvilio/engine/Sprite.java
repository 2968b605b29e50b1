package com.obvilio.engine;

import com.obvilio.util.ResourceReader;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sheet of frames cut from one image. Sheet n is /res/sN.png with its frame table /res/sN.bin:
 * a little-endian short count, then per frame six shorts x, y, width, height, offset x, offset y.
 * The frame argument of draw carries flags in its top bits: 0x80000000 mirrors, 0x40000000 flips.
 */
public final class Sprite {

	private static Sprite[] cache = new Sprite[32];
	private Image image;
	private short[] frames;

	public static final Sprite get(int id) {
		if (cache[id] == null) {
			preload(id, 1);
		}
		return cache[id];
	}

	public static final void preload(int id, int count) {
		if (cache[id] != null) {
			return;
		}
		Sprite sprite = new Sprite();
		try {
			sprite.image = Image.createImage("/res/s" + id + ".png");
			InputStream is = "".getClass().getResourceAsStream("/res/s" + id + ".bin");
			sprite.frames = new short[ResourceReader.readShort(is) * 6];
			for (int i = 0; i < sprite.frames.length; i++) {
				sprite.frames[i] = ResourceReader.readShort(is);
			}
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
			sprite.frames = new short[0];
		}
		cache[id] = sprite;
	}

	public final int getFrameWidth(int frame) {
		frame &= 0xffff;
		return frame * 6 < frames.length ? frames[frame * 6 + 2] : 0;
	}

	public final int frameHeight(int frame) {
		frame &= 0xffff;
		return frame * 6 < frames.length ? frames[frame * 6 + 3] : 0;
	}

	public final void draw(Graphics g, int x, int y, int frame) {
		int f = (frame & 0xffff) * 6;
		if (f >= frames.length || frames[f + 2] <= 0 || frames[f + 3] <= 0) {
			return;
		}
		int transform = javax.microedition.lcdui.game.Sprite.TRANS_NONE;
		int ox = frames[f + 4];
		int oy = frames[f + 5];
		if ((frame & 0x80000000) != 0 && (frame & 0x40000000) != 0) {
			transform = javax.microedition.lcdui.game.Sprite.TRANS_ROT180;
			ox = -ox - frames[f + 2];
			oy = -oy - frames[f + 3];
		} else if ((frame & 0x80000000) != 0) {
			transform = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
			ox = -ox - frames[f + 2];
		} else if ((frame & 0x40000000) != 0) {
			transform = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180;
			oy = -oy - frames[f + 3];
		}
		g.drawRegion(image, frames[f], frames[f + 1], frames[f + 2], frames[f + 3], transform,
				x + ox, y + oy, Graphics.TOP | Graphics.LEFT);
	}
}
