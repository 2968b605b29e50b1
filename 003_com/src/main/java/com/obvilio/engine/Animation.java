package com.obvilio.engine;

import com.obvilio.util.ResourceReader;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Sequences of sprite frames. Animation n is /res/aN.bin, little-endian shorts: the sprite sheet,
 * the sequence count, then per sequence its frame count and per frame the sheet frame, x and y
 * offsets and the ticks it lasts.
 */
public final class Animation {

	private static Animation[] cache = new Animation[80];
	int sheet;
	short[][] sequences;

	public static final Animation get(int id) {
		if (cache[id] == null) {
			preload(id, 1);
		}
		return cache[id];
	}

	public static final void preload(int id, int count) {
		if (cache[id] != null) {
			return;
		}
		Animation anim = new Animation();
		try {
			InputStream is = "".getClass().getResourceAsStream("/res/a" + id + ".bin");
			anim.sheet = ResourceReader.readShort(is);
			anim.sequences = new short[ResourceReader.readShort(is)][];
			for (int s = 0; s < anim.sequences.length; s++) {
				anim.sequences[s] = new short[ResourceReader.readShort(is) * 4];
				for (int i = 0; i < anim.sequences[s].length; i++) {
					anim.sequences[s][i] = ResourceReader.readShort(is);
				}
			}
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
			anim.sequences = new short[0][];
		}
		cache[id] = anim;
	}

	public static final void unload(int id) {
		cache[id] = null;
	}

	public final int frameCount(int seq) {
		return (seq & 0xffff) < sequences.length ? sequences[seq & 0xffff].length / 4 : 0;
	}

	public final int duration(int seq, int frame) {
		return sequences[seq & 0xffff][frame * 4 + 3];
	}

	/** The top two bits of seq, like flags, mirror (0x80000000) and flip (0x40000000). */
	public final void draw(Graphics g, int x, int y, int seq, int frame, int flags) {
		flags |= seq & 0xc0000000;
		seq &= 0xffff;
		if (seq >= sequences.length || sequences[seq].length == 0) {
			return;
		}
		short[] s = sequences[seq];
		int f = (Math.abs(frame) % (s.length / 4)) * 4;
		int dx = (flags & 0x80000000) != 0 ? -s[f + 1] : s[f + 1];
		int dy = (flags & 0x40000000) != 0 ? -s[f + 2] : s[f + 2];
		Sprite.get(sheet).draw(g, x + dx, y + dy, s[f] | flags);
	}
}
