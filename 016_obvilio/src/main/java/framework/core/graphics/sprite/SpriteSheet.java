package framework.core.graphics.sprite;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import framework.io.ResourceLoader;

/**
 * A sheet of frames cut from one image: entry id of spt.bin holds a short frame count, then
 * x, y, width, height (shorts) per frame, then the PNG. Loaded sheets are kept by id. A frame
 * index with bit 31 set is drawn mirrored, with a left x as its right edge.
 */
public final class SpriteSheet {

	private static Hashtable cache = new Hashtable();
	private static int cacheSize;

	private final Image image;
	private final short[] frames;

	private SpriteSheet(DataInputStream in, int length) throws IOException {
		int count = in.readShort();
		frames = new short[count * 4];
		for (int i = 0; i < frames.length; i++) {
			frames[i] = in.readShort();
		}
		byte[] png = new byte[length - 2 - count * 8];
		in.readFully(png);
		image = Image.createImage(png, 0, png.length);
	}

	public static void setCacheSize(int size) {
		cacheSize = size;
	}

	public static SpriteSheet load(String path, int id, int unused) {
		SpriteSheet sheet = get(id);
		if (sheet == null) {
			try {
				DataInputStream in = new DataInputStream(ResourceLoader.openStream(path, id));
				sheet = new SpriteSheet(in, ResourceLoader.entryLength(path, id));
				in.close();
				put(id, sheet);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sheet;
	}

	private static void put(int id, SpriteSheet sheet) {
		if (cache.size() >= cacheSize) {
			cache.clear();
		}
		cache.put(new Integer(id), sheet);
	}

	public static SpriteSheet get(int id) {
		return (SpriteSheet) cache.get(new Integer(id));
	}

	public int getFrameWidth(int frame) {
		return frames[(frame & 0x7FFFFFFF) * 4 + 2];
	}

	public int getFrameHeight(int frame) {
		return frames[(frame & 0x7FFFFFFF) * 4 + 3];
	}

	public void draw(Graphics g, int x, int y, int frame, int palette) {
		draw(g, x, y, frame, palette, Graphics.TOP | Graphics.LEFT);
	}

	public void draw(Graphics g, int x, int y, int frame, int palette, int anchor) {
		int f = (frame & 0x7FFFFFFF) * 4;
		int transform = Sprite.TRANS_NONE;
		if (frame < 0) {
			transform = Sprite.TRANS_MIRROR;
			if ((anchor & (Graphics.HCENTER | Graphics.RIGHT)) == 0) {
				x -= frames[f + 2];
			}
		}
		g.drawRegion(image, frames[f], frames[f + 1], frames[f + 2], frames[f + 3], transform, x, y, anchor);
	}
}
