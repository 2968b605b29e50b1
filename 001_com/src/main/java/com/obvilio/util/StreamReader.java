/*
 * Static helpers that read little-endian numbers and UTF-16 text from streams and byte arrays, and
 * pull numbered entries out of packed resource files. A packed file starts with a four-byte entry
 * count, then one four-byte offset per entry. Each offset counts from the end of that table, and
 * an entry runs up to the next entry's offset. readDataFile, openDataFile and readDateByArray walk
 * that table, and loadPng, loadString and readTextFile decode the bytes readDataFile returns. The
 * one-, two- and four-byte scratch buffers are shared statics, so calls from several threads share
 * them.
 */
package com.obvilio.util;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class StreamReader {
	// 资源读取类
	public static final int C_LINES = 0; //行数
	public static final int C_PAGE_LINES = 1; //每页显示行数
	public static final int C_XOFF = 2; //字迹中心x坐标
	public static final int C_YOFF = 3; //字迹中心y坐标
	public static final int C_PITCH_LINE = 4; //字间距
	
	
	//--------------------------------------------------------
	private static byte[] onebyte = new byte[1];
	private static byte[] twobytes = new byte[2];
	private static byte[] fourbytes = new byte[4];
	public static int[] array = {1, 4, 0, 0, 0, 0, 0, 2, 0, 0, 1, 0, 1, 2, 2};

	public static byte readByte(InputStream is) throws IOException {
		is.read(onebyte);
		return onebyte[0];
	}

	/**
	 * Little-endian: the first byte read is the low byte, so bytes 0x34, 0x12 give 0x1234, and the
	 * short cast keeps the sign of the high byte.
	 */
	public static short readShort(InputStream is) throws IOException {
		is.read(twobytes);
		return (short) ((twobytes[1] << 8) | (twobytes[0] & 0x00FF));
	}

	public static int readInt(InputStream is) throws IOException {
		is.read(fourbytes);
		return readInt(fourbytes, 0, 4);
	}

	public static boolean readBoolean(InputStream is) throws IOException {
		is.read(onebyte);
		return onebyte[0] == 1 ? true : false;
	}

	/**
	 * Reads a two-byte byte count, then that many bytes, and decodes them as little-endian 16-bit
	 * chars; a count of 6 yields 3 chars, and with an odd count len >> 1 drops the last byte.
	 */
	public static String readString(InputStream is) throws IOException {
		int len = readShort(is);
		byte[] strbytes = new byte[len];
		new DataInputStream(is).readFully(strbytes);
		int len1 = (len >> 1);
		char[] str = new char[len1];
		for (int i = 0; i < len1; ++i) {
			str[i] = (char) readInt(strbytes, i * 2, 2);
		}
		return new String(str);
	}

	/**
	 * Builds the value with the byte at sp + byteLen - 1 as most significant. That top byte is
	 * ORed in unmasked, so its sign spreads: {0x34, 0x12} gives 0x1234 but {0x00, 0xFF} gives
	 * -256. One-byte reads therefore give -128..127, while a char cast keeps only the low 16 bits,
	 * so text is unaffected.
	 */
	public static int readInt(byte[] bytes, int sp, int byteLen) {
		int value = 0;
		for (int i = byteLen - 1; i >= 0; --i) {
			value = value << 8;
			if (i == byteLen - 1) {
				value = value | bytes[i + sp];
			} else {
				value = value | (bytes[i + sp] & 0x00FF);
			}
		}
		return value;
	}

	/**
	 * Decodes entry idx of a packed file as an image.
	 */
	public static Image loadPng(String datafile, int idx) {
		byte[] da = readDataFile(datafile, idx);
		Image img = Image.createImage(da, 0, da.length);
		da = null;
		return img;
	}

	/**
	 * Returns null on any failure, after printing the stack trace.
	 */
	public static Image loadPng(String fileName) {
		Image img;
		try {
			img = Image.createImage(fileName);
		} catch (Exception e) {
			img = null;
			e.printStackTrace();
		}

		return img;
	}

	public static String loadString(String datafile, int idx) {

		byte[] da = null;
		da = readDataFile(datafile, idx);

		// The first two bytes of the entry are skipped and the rest are decoded as little-endian
		// chars, so a 10-byte entry yields 4 chars.
		char[] charA = new char[da.length / 2 - 1];
		for (int i = 1; i < da.length / 2; ++i) {
			charA[i - 1] = (char) readInt(da, i * 2, 2);
		}
		da = null;
		String str = new String(charA);
		charA = null;

		return str;

	}

	/**
	 * Fills extract with the header fields and returns the text, or null when the entry cannot be
	 * read; extract needs at least five slots.
	 */
	public static String readTextFile(String file, int idx, int[] extract) {
		// 1:行高0,页显示行数1,X偏移量2,Y偏移量3,点阵间距(Pitch)4
		String translateInfo = null;

		byte[] data = readDataFile(file, idx);

		if (data != null) {
			// info
			extract[0] = readInt(data, 0, 2);
			extract[1] = readInt(data, 2, 1);
			extract[2] = readInt(data, 3, 1);
			extract[3] = readInt(data, 4, 1);
			extract[4] = readInt(data, 5, 1);

			int len;
			len = readInt(data, 6, 2) / 2;
			char[] charA = new char[len];
			for (int i = 0; i < len; ++i) {
				charA[i] = (char) readInt(data, 8 + i * 2, 2);
			}
			translateInfo = new String(charA);
			charA = null;
			data = null;
		}

		return translateInfo;

	}

	/**
	 * Returns the resource stream positioned at the start of entry targetIndex and still open, so
	 * the caller reads from there and closes it; any exception yields null.
	 */
	public static InputStream openDataFile(String res, int targetIndex) {
		int targetIndexSP = 0;
		try {
			InputStream readstream;
			// Lookup goes through String's class, so the name needs a leading slash to resolve
			// from the archive root rather than from that class's package.
			readstream = res.getClass().getResourceAsStream(res);

			readstream.read(fourbytes);
			int binFileHeadEntryNum = readInt(fourbytes, 0, 4);

			// The whole offset table is read even past the target, because the offsets count from
			// the end of the table.
			for (int i = 0; i < binFileHeadEntryNum; ++i) {
				readstream.read(fourbytes);
				if (i == targetIndex)
					targetIndexSP = readInt(fourbytes, 0, 4);
			}
			new DataInputStream(readstream).skipBytes(targetIndexSP);

			return readstream;
		} catch (Exception e) {
			return null;
		}

	}

	/**
	 * Works like the two-argument form and also stores the next offset minus this one in
	 * length[0]. For the last entry the end offset stays 0, so the stored length is minus the
	 * start offset.
	 */
	public static InputStream openDataFile(String datafile, int targetIndex,
			int[] length) {
		int targetIndexSP = 0;
		int targetIndexEP = 0;
		try {
			InputStream readstream;
			readstream = datafile.getClass().getResourceAsStream(datafile);

			readstream.read(fourbytes);
			int binFileHeadEntryNum = readInt(fourbytes, 0, 4);

			for (int i = 0; i < binFileHeadEntryNum; ++i) {
				readstream.read(fourbytes);
				if (i == targetIndex)
					targetIndexSP = readInt(fourbytes, 0, 4);
				else if (i == targetIndex + 1)
					targetIndexEP = readInt(fourbytes, 0, 4);
			}
			new DataInputStream(readstream).skipBytes(targetIndexSP);
			length[0] = targetIndexEP - targetIndexSP;
			return readstream;
		} catch (Exception e) {
			return null;
		}

	}

	/** Reads until buf is full or the stream ends, and returns the count read; one read call may read fewer. */
	public static int readFully(InputStream is, byte[] buf) throws IOException {
		int total = 0;
		while (total < buf.length) {
			int n = is.read(buf, total, buf.length - total);
			if (n < 0) {
				break;
			}
			total += n;
		}
		return total;
	}

	/**
	 * Returns a new array holding entry idx, or null if anything throws. With offsets 0, 40, 90
	 * and idx 1, start is 40 and size 50; for the last entry size stays 0 and the array is empty.
	 */
	public static byte[] readDataFile(String datafile, int idx) {
		int start = 0;
		int size = 0;
		byte[] data;
		try {
			InputStream is;
			is = datafile.getClass().getResourceAsStream(datafile);

			is.read(fourbytes);
			int num = readInt(fourbytes, 0, 4);
			for (int i = 0; i < num; ++i) {
				is.read(fourbytes);
				if (i == idx)
					start = readInt(fourbytes, 0, 4);
				else if (i == idx + 1)
					size = readInt(fourbytes, 0, 4) - start;
			}
			new DataInputStream(is).skipBytes(start);

			data = new byte[size];
			// A single read may return fewer bytes, so readFully loops until data is full or the
			// stream ends.
			readFully(is, data);
			is.close();
			return data;
		} catch (Exception e) {
			return null;
		}

	}

	/**
	 * Returns the raw resource stream at its first byte, with no offset table parsed.
	 */
	public static InputStream openOneDataFile(String res) {
		InputStream is;
		try {
			is = res.getClass().getResourceAsStream(res);
			return is;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private StreamReader() {
	}

	/**
	 * Reads a whole resource into memory in 1024-byte chunks.
	 */
	public static byte[] loadFileDate(String strFilePath) {
		try {
			InputStream is =  strFilePath.getClass()
					.getResourceAsStream(strFilePath);
			int len = 0;
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			while ((len = is.read(buf)) != -1) {
				bos.write(buf, 0, len);
			}
			byte[] data = bos.toByteArray();
			is.close();
			return data;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;

	}

	/**
	 * Uses the same table layout as readDataFile on bytes already in memory. posize ends just past
	 * the table, so the entry starts at posize + start: with count 2 and offsets 0, 30, entry 0
	 * starts at byte 12 and is 30 bytes long.
	 */
	public static byte[] readDateByArray(byte[] data, int idx) {
		int start = 0;
		int temp = 0;
		int posize = 0;
		int size = 0;
		temp = readInt(data, temp, 4);
		posize += 4;
		for (int i = 0; i < temp; ++i) {
			if (i == idx)
				start = readInt(data, posize, 4);
			else if (i == idx + 1)
				size = readInt(data, posize, 4) - start;
			posize += 4;
		}
		temp = posize + start;

		byte[] data2 = new byte[size];
		System.arraycopy(data, temp, data2, 0, size);
		return data2;
	}

}
