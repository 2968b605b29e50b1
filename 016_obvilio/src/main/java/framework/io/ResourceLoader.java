package framework.io;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Opens a resource file, or one entry of a packed file: a short entry count, an int length per
 * entry, then the entries one after another.
 */
public final class ResourceLoader {

	/** The whole file for index -1, else the stream placed at the start of entry index. */
	public static InputStream openStream(String path, int index) throws IOException {
		InputStream in = ResourceLoader.class.getResourceAsStream(path);
		if (in == null) {
			throw new IOException("no resource " + path);
		}
		if (index < 0) {
			return in;
		}
		DataInputStream data = new DataInputStream(in);
		int count = data.readShort();
		if (index >= count) {
			throw new IOException(path + " has no entry " + index);
		}
		int skip = 0;
		for (int i = 0; i < count; i++) {
			int length = data.readInt();
			if (i < index) {
				skip += length;
			}
		}
		data.skipBytes(skip);
		return data;
	}

	/** The length of entry index, read from the pack's header. */
	public static int entryLength(String path, int index) throws IOException {
		DataInputStream data = new DataInputStream(openStream(path, -1));
		data.readShort();
		data.skipBytes(index * 4);
		int length = data.readInt();
		data.close();
		return length;
	}
}
