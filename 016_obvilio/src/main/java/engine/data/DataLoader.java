/*
 * Reads one numbered entry of a packed resource through ResourceLoader, as raw bytes or as a
 * decoded image.
 */
package engine.data;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

import framework.io.ResourceLoader;

/**
 * Reads one entry of a packed file as bytes, or as an image.
 */
public final class DataLoader {

	public static byte[] read(String path, int index) throws IOException {
		// The array is sized to the entry length, so readFully takes exactly that entry.
		byte[] bytes = new byte[ResourceLoader.entryLength(path, index)];
		DataInputStream in = new DataInputStream(ResourceLoader.openStream(path, index));
		in.readFully(bytes);
		in.close();
		return bytes;
	}

	public static Image load(String path, int index) {
		try {
			byte[] png = read(path, index);
			return Image.createImage(png, 0, png.length);
		} catch (IOException e) {
			// A read failure gives null, so callers must check for it.
			return null;
		}
	}
}
