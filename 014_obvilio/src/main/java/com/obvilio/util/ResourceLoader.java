package com.obvilio.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;

public final class ResourceLoader
{

	private static byte[] byteBuffer = new byte[1];

	private static byte[] shortBuffer = new byte[2];

	private static byte[] intBuffer = new byte[4];

	private static Random random = new Random();

	static {
		random.setSeed(System.currentTimeMillis());
	}

	public static final byte readByte(InputStream is) throws IOException {
		is.read(byteBuffer);
		return byteBuffer[0];
	}

	/**
	 * This reads little-endian and signed: bytes 0x34, 0x12 give 0x1234.
	 */
	public static final short readShort(InputStream is) throws IOException {
		is.read(shortBuffer);
		return (short) (shortBuffer[1] << 8 | (shortBuffer[0] & 0xFF));
	}

	/**
	 * The leading short is the length in bytes. It is halved to get the count of two-byte chars.
	 */
	public static final String readString(InputStream is) throws IOException {
		int len = readShort(is) / 2;
		char[] chars = new char[len];
		for (int i = 0; i < len; i++)
			chars[i] = (char) readShort(is);
		return new String(chars);
	}

	/**
	 * This reads little-endian over the given number of bytes starting at off. Only the last, most
	 * significant byte is sign-extended: FF FF gives -1, and a single byte 0xC8 gives -56.
	 */
	public static final int bytesToInt(byte b[], int off, int bytes) {
		int value = 0;
		for (int i = bytes - 1; i >= 0; i--) {
			value <<= 8;
			if (i == bytes - 1)
				value |= b[i + off];
			else
				value |= b[i + off] & 0xFF;
		}
		return value;
	}

	public static final Image loadImage(String vtfResourcePath, int index) {
		byte[] bin = readEntry(vtfResourcePath, index);
		Image image = Image.createImage(bin, 0, bin.length);
		System.gc();
		return image;
	}

	/**
	 * 从VTF资源文件中读取文本文件
	 */
	public static final String loadText(String vtfResourcePath, int index) {
		// The first two-byte unit is skipped. An 8-byte entry yields 3 chars, read from offsets 2,
		// 4 and 6.
		Object obj = null;
		byte[] bin = readEntry(vtfResourcePath, index);
		char[] chars = new char[bin.length / 2 - 1];
		for (int i = 1; i < bin.length / 2; i++) {
			chars[i - 1] = (char) bytesToInt(bin, i * 2, 2);
		}

		String text = new String(chars);
		System.gc();
		return text;
	}

	public static final String loadTextWithHeader(String vtfResourcePath,
			int index, int props[]) {
		// The header is 8 bytes. props[0] comes from bytes 0-1, props[1..4] from the single bytes
		// 2-5 (sign-extended), the text length in bytes from 6-7, and the text starts at 8. props
		// needs at least 5 elements.
		String s = null;
		byte bin[] = readEntry(vtfResourcePath, index);
		if (bin != null) {
			props[0] = bytesToInt(bin, 0, 2);
			props[1] = bytesToInt(bin, 2, 1);
			props[2] = bytesToInt(bin, 3, 1) ;
			props[3] = bytesToInt(bin, 4, 1) ;
			props[4] = bytesToInt(bin, 5, 1) ;
			int len = bytesToInt(bin, 6, 2) / 2;
			char chars[] = new char[len];
			for (int i = 0; i < len; i++) {
				chars[i] = (char) bytesToInt(bin, i * 2 + 8, 2);
			}
			s = new String(chars);
			System.gc();
		}
		return s;
	}

	public static final InputStream openEntryStream(String vtfResourcePath,
			int index) {
		// The whole offset table is read before skipping, so the returned stream is positioned
		// relative to the end of the table.
		try {
			InputStream in = vtfResourcePath.getClass().getResourceAsStream(
					vtfResourcePath);
			in.read(intBuffer);
			int entriesCount = bytesToInt(intBuffer, 0, 4);
			int offset = 0;
			for (int i = 0; i < entriesCount; i++) {
				in.read(intBuffer);
				if (i == index) {
					offset = bytesToInt(intBuffer, 0, 4);
				}
			}
			skip(in, offset);
			return in;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 从VTF资源文件中读取一个条目
	 */
	public static final byte[] readEntry(String vtfResourcePath, int index) {
		InputStream in = null;
		try {
			in = vtfResourcePath.getClass().getResourceAsStream(
					vtfResourcePath);

			// 头 4 字节是索引的数量
			in.read(intBuffer);
			int entriesCount = bytesToInt(intBuffer, 0, 4);
			int offset = 0;
			int length = 0;
			// An entry's length is the next entry's offset minus its own.
			for (int i = 0; i < entriesCount; i++) {
				// 值为条目所在的偏移量
				in.read(intBuffer);
				if (i == index) {
					offset = bytesToInt(intBuffer, 0, 4);
				} else if (i == index + 1) {
					// 值为下一条目所在的偏移量
					length = bytesToInt(intBuffer, 0, 4) - offset;
				}
			}
			// Offsets count from the end of the table, not from the start of the file, which is
			// why the loop reads every entry first.
			skip(in, offset);
			byte[] data = new byte[length];
			readAll(in, data);
			return data;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		return null;
	}

	/** Reads until buffer is full or the stream ends, and returns the count read; one read call may read fewer. */
	public static int readAll(InputStream in, byte[] buffer) throws IOException {
		int total = 0;
		while (total < buffer.length) {
			int count = in.read(buffer, total, buffer.length - total);
			if (count < 0)
				break;
			total += count;
		}
		return total;
	}

	/** Skips count bytes, or up to the end of the stream; one skip call may skip fewer. */
	private static void skip(InputStream in, long count) throws IOException {
		while (count > 0) {
			long skipped = in.skip(count);
			if (skipped <= 0) {
				if (in.read() < 0)
					break;
				skipped = 1;
			}
			count -= skipped;
		}
	}

	public static final int readInt(InputStream is) throws IOException {
		is.read(intBuffer);
		return bytesToInt(intBuffer, 0, 4);
	}

	/** A length field: a little-endian short. */
	public static final int readLength(InputStream is) throws IOException {
		return readShort(is);
	}

	public static final void skipHeaderField(InputStream is) throws IOException {
		readShort(is);
	}

	/** Skips the length field at the start of an entry. */
	public static final void prepareStream(InputStream is) throws IOException {
		readLength(is);
	}

	public static final int readValue(byte[] b, int off, int bytes) {
		return bytesToInt(b, off, bytes);
	}

	public static final byte[] readResource(String vtfResourcePath, int index) {
		return readEntry(vtfResourcePath, index);
	}

	public static final InputStream load(String vtfResourcePath, int index) {
		return openEntryStream(vtfResourcePath, index);
	}

	public static final InputStream openEntry(String vtfResourcePath, int index) {
		return openEntryStream(vtfResourcePath, index);
	}

	public static final String readText(String vtfResourcePath, int index) {
		return loadText(vtfResourcePath, index);
	}

	public static final String decodeString(String vtfResourcePath, int index) {
		return loadText(vtfResourcePath, index);
	}

	public static final String loadText(String vtfResourcePath, int index, int props[]) {
		return loadTextWithHeader(vtfResourcePath, index, props);
	}

	public static final Image loadPackedImage(String vtfResourcePath, int index) {
		return loadImage(vtfResourcePath, index);
	}

	public static final Image loadImage(String path) {
		try {
			return Image.createImage(path);
		} catch (IOException e) {
			return null;
		}
	}

	private ResourceLoader() {
	}
}
