package com.obvilio.util;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * 资源读取工具类
 */
public class ResourceLoader {

	private ResourceLoader() {
	};

	/**
	 * These static buffers are shared by every read method, so reads must not run on two threads
	 * at once.
	 */
	private static byte[] oneByteBuf = new byte[1];

	public static byte readByte(InputStream in) throws IOException {
		new java.io.DataInputStream(in).readFully(oneByteBuf);
		return oneByteBuf[0];
	}

	private static byte[] twoByteBuf = new byte[2];

	/**
	 * 小端
	 */
	public static short readShort(InputStream in) throws IOException {
		new java.io.DataInputStream(in).readFully(twoByteBuf);
		return (short) (twoByteBuf[1] << 8 | (0xff & twoByteBuf[0]));
	}

	private static byte[] fourByteBuf = new byte[4];

	public static int readInt(InputStream in) throws IOException {
		new java.io.DataInputStream(in).readFully(fourByteBuf);
		return bytesToInt(fourByteBuf, 0, fourByteBuf.length);
	}

	/**
	 * 字节数组转换为int
	 * 
	 * @param bs字节数组
	 * @param offset偏移
	 * @param len长度(最大为4)
	 */
	public static int bytesToInt(byte[] bs, int offset, int len) {
		// Little-endian with the last byte sign-extended. len 1 therefore yields -128 to 127.
		int res = 0;
		for (int i = len - 1; i >= 0; --i) {
			res <<= 8;
			if (i == len - 1) {
				res |= bs[i + offset];
			} else {
				res |= (bs[i + offset] & 0xff);
			}
		}
		return res;
	}

	public static Image loadImage(String res, int index) {
		byte[] bs = readPackEntry(res, index);
		Image retObj = Image.createImage(bs, 0, bs.length);
		bs = null;
		// The local is cleared first so the collection can reclaim the encoded bytes.
		System.gc();
		return retObj;
	}

	/**
	 * 读取打包文件中的UCS2编码字符串(跳过首个字符)
	 */
	public static String readText(String res, int index) {
		String ret = null;
		byte[] bs = readPackEntry(res, index);
		if (bs == null || bs.length < 2) {
			return null;
		}
		// Code units are little-endian two-byte values, and an odd trailing byte is ignored.
		char[] chs = new char[bs.length / 2 - 1];
		for (int i = 1; i < bs.length / 2; ++i) {
			chs[i - 1] = (char) bytesToInt(bs, i * 2, 2);
		}
		bs = null;
		ret = new String(chs);
		chs = null;
		System.gc();
		return ret;
	}

	/**
	 * params needs room for 5 values: a 2-byte field, then four signed 1-byte fields (bytes above
	 * 0x7F come back negative). Next comes the byte length of the text, with the text itself at
	 * offset 8. Example: a length of 10 gives 5 chars. Returns null and leaves params untouched
	 * when the entry can't be read.
	 */
	public static String loadString(String res, int index, int[] params) {
		byte[] bs = readPackEntry(res, index);
		String ret = null;
		if (bs != null) {
			params[0] = bytesToInt(bs, 0, 2);
			params[1] = bytesToInt(bs, 2, 1);
			params[2] = bytesToInt(bs, 3, 1);
			params[3] = bytesToInt(bs, 4, 1);
			params[4] = bytesToInt(bs, 5, 1);
			int length = bytesToInt(bs, 6, 2) / 2;
			char[] chs = new char[length];
			for (int i = 0; i < length; ++i) {
				chs[i] = (char) bytesToInt(bs, i * 2 + 8, 2);
			}
			bs = null;
			ret = new String(chs);
			chs = null;
			System.gc();
		}
		return ret;
	}

	/**
	 * Same table layout as SoundPlayer.openStream. The returned stream starts at entry index and
	 * reads on to the end of the file. Returns null on any error.
	 */
	public static InputStream openEntry(String res, int index) {
		int offset = 0;
		int cnt = 0;
		InputStream in;
		try {
			in = res.getClass().getResourceAsStream(res);
			new java.io.DataInputStream(in).readFully(fourByteBuf);
			cnt = bytesToInt(fourByteBuf, 0, fourByteBuf.length);
			for (int i = 0; i < cnt; ++i) {
				new java.io.DataInputStream(in).readFully(fourByteBuf);
				if (i == index) {
					offset = bytesToInt(fourByteBuf, 0, fourByteBuf.length);
				}
			}
			new java.io.DataInputStream(in).skipBytes(offset);
			return in;
		} catch (Exception ex) {
			return null;
		}
	}
	/**
	 * Length is the next offset minus this one, so the last entry in the table reads as empty.
	 * Returns null on any error.
	 */
	public static byte[] readPackEntry(String res, int index) {
		int offset = 0;
		int cnt = 0;
		int len = 0;
		InputStream in = null;
		byte[] retObj;
		try {
			in = res.getClass().getResourceAsStream(res);
			new java.io.DataInputStream(in).readFully(fourByteBuf);
			cnt = bytesToInt(fourByteBuf, 0, fourByteBuf.length);
			for (int i = 0; i < cnt; ++i) {
				new java.io.DataInputStream(in).readFully(fourByteBuf);
				if (i == index) {
					offset = bytesToInt(fourByteBuf, 0, fourByteBuf.length);
				} else if (i == index + 1) {
					len = bytesToInt(fourByteBuf, 0, fourByteBuf.length)
							- offset;
				}
			}
			new java.io.DataInputStream(in).skipBytes(offset);
			retObj = new byte[len];
			int n = 0;
			while (n < len) {
				int r = in.read(retObj, n, len - n);
				if (r < 0) {
					break;
				}
				n += r;
			}
			return retObj;
		} catch (Exception ex) {
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * The length prefix is a little-endian short counting bytes, and chars are little-endian too.
	 * Example: prefix 6 gives 3 chars.
	 */
	public static String readString(InputStream in) throws IOException {
		String retStr;
		byte[] bs;
		short len = readShort(in);
		bs = new byte[len];
		new java.io.DataInputStream(in).readFully(bs);
		char[] chs = new char[len >> 1];
		for (int i = 0; i < chs.length; ++i) {
			chs[i] = (char) bytesToInt(bs, i * 2, 2);
		}
		retStr = new String(chs);
		chs = null;
		bs = null;
		return retStr;
	}

	/**
	 * Only the byte value 1 reads as true.
	 */
	public static boolean readBoolean(InputStream in) throws IOException {
		new java.io.DataInputStream(in).readFully(oneByteBuf);
		return oneByteBuf[0] == 1;
	}

	public static InputStream open(String res, int index) {
		return openEntry(res, index);
	}

	public static InputStream openStream(String res, int index) {
		return openEntry(res, index);
	}

	/**
	 * Skips the one header byte of a sprite entry.
	 */
	public static void skipHeader(InputStream in) throws IOException {
		readByte(in);
	}

	/**
	 * flag[0] becomes 1 when the entry opens; it stays 0 when the pack is missing, and the caller
	 * then falls back to a single sprite.
	 */
	public static InputStream openTypedEntry(String res, int index, int[] flag) {
		InputStream in = openEntry(res, index);
		flag[0] = in == null ? 0 : 1;
		return in;
	}
}
