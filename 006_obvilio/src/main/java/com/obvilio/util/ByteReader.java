package com.obvilio.util;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Reads the game's little-endian data. A pack starts with an int entry count and one int offset
 * per entry, counted from the end of that table; strings are a short byte length and UTF-16LE.
 */
public final class ByteReader {

	private ByteReader() {
	}

	public static byte readByte(InputStream in) throws IOException {
		int b = in.read();
		if (b < 0) {
			throw new EOFException();
		}
		return (byte) b;
	}

	public static short readShort(InputStream in) throws IOException {
		int low = readByte(in) & 0xff;
		return (short) (readByte(in) << 8 | low);
	}

	private static int readInt(InputStream in) throws IOException {
		int low = readShort(in) & 0xffff;
		return readShort(in) << 16 | low;
	}

	public static String readString(InputStream in) throws IOException {
		char[] chars = new char[readShort(in) / 2];
		for (int i = 0; i < chars.length; i++) {
			chars[i] = (char) readShort(in);
		}
		return new String(chars);
	}

	/**
	 * Little-endian value of len bytes (at most 4) at off; the last byte carries the sign.
	 */
	public static int readField(byte[] data, int off, int len) {
		int value = data[off + len - 1];
		for (int i = len - 2; i >= 0; i--) {
			value = value << 8 | data[off + i] & 0xff;
		}
		return value;
	}

	/**
	 * Opens the pack and leaves the stream at the start of entry index.
	 */
	public static InputStream openResource(String path, int index) throws IOException {
		InputStream in = path.getClass().getResourceAsStream(path);
		if (in == null) {
			throw new IOException(path);
		}
		int count = readInt(in);
		int offset = 0;
		for (int i = 0; i < count; i++) {
			int value = readInt(in);
			if (i == index) {
				offset = value;
			}
		}
		while (offset > 0) {
			offset -= (int) in.skip(offset);
		}
		return in;
	}

	/**
	 * The bytes of one entry: up to the next entry's offset, the last one up to the end.
	 */
	public static byte[] loadEntry(String path, int index) throws IOException {
		InputStream in = path.getClass().getResourceAsStream(path);
		if (in == null) {
			throw new IOException(path);
		}
		int count = readInt(in);
		int[] offsets = new int[count];
		for (int i = 0; i < count; i++) {
			offsets[i] = readInt(in);
		}
		int skip = offsets[index];
		while (skip > 0) {
			skip -= (int) in.skip(skip);
		}
		byte[] buffer = new byte[4096];
		int length = 0;
		int limit = index + 1 < count ? offsets[index + 1] - offsets[index] : Integer.MAX_VALUE;
		int n;
		while (length < limit && (n = in.read(buffer, length, Math.min(buffer.length - length, limit - length))) > 0) {
			length += n;
			if (length == buffer.length && length < limit) {
				byte[] grown = new byte[buffer.length * 2];
				System.arraycopy(buffer, 0, grown, 0, length);
				buffer = grown;
			}
		}
		in.close();
		byte[] data = new byte[length];
		System.arraycopy(buffer, 0, data, 0, length);
		return data;
	}

	/**
	 * A PNG entry of a pack; null when it can't be read.
	 */
	public static Image loadImage(String path, int index) {
		try {
			byte[] data = loadEntry(path, index);
			return Image.createImage(data, 0, data.length);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * A text entry: a short and four signed bytes into params, then the string. Null when it
	 * can't be read.
	 */
	public static String load(String path, int index, int[] params) {
		try {
			InputStream in = openResource(path, index);
			params[0] = readShort(in);
			for (int i = 1; i < 5; i++) {
				params[i] = readByte(in);
			}
			String text = readString(in);
			in.close();
			return text;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
