package framework.core.anim;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

import framework.core.graphics.sprite.SpriteSheet;
import framework.io.ResourceLoader;

/**
 * Animations: entry id of ani.bin holds the id of the spt.bin sheet they draw from (a byte),
 * a byte action count, then per action a byte frame count and one byte sheet frame per
 * animation frame. Loaded animations are kept by id.
 */
public final class AnimationLoader {

	private static Hashtable cache = new Hashtable();
	private static int cacheSize;

	private final byte[][] actions;
	private final SpriteSheet sheet;

	private AnimationLoader(DataInputStream in) throws IOException {
		sheet = SpriteSheet.load("/res/spt.bin", in.readByte(), 1);
		actions = new byte[in.readByte()][];
		for (int i = 0; i < actions.length; i++) {
			actions[i] = new byte[in.readByte()];
			in.readFully(actions[i]);
		}
	}

	public static void setCacheSize(int size) {
		cacheSize = size;
	}

	public static AnimationLoader load(String path, int id, int unused) {
		AnimationLoader anim = create(id);
		if (anim == null) {
			try {
				DataInputStream in = new DataInputStream(ResourceLoader.openStream(path, id));
				anim = new AnimationLoader(in);
				in.close();
				if (cache.size() >= cacheSize) {
					cache.clear();
				}
				cache.put(new Integer(id), anim);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return anim;
	}

	/** The animation id from the cache, or null when it is not loaded. */
	public static AnimationLoader create(int id) {
		return (AnimationLoader) cache.get(new Integer(id));
	}

	public int getFrameCount(int action) {
		return actions[action].length;
	}

	public void draw(Graphics g, int x, int y, int action, int frame, int flags) {
		int f = actions[action][frame] & 0xFF;
		sheet.draw(g, x, y, (flags & 0x80000000) | f, 0, Graphics.BOTTOM | Graphics.HCENTER);
	}
}
