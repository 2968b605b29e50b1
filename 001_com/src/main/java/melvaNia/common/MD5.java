/*
 * Computes the MD5 digest in plain Java. Padding and the bit length are added first, then each
 * 64-byte block runs 64 rounds that fold into four chaining words, which are printed as hex.
 */
package melvaNia.common;

/**
 * MD5 message digest (RFC 1321) of a string's UTF-8 bytes, as 32 lowercase hex digits. CLDC has
 * no MessageDigest, so the rounds are done here.
 */
public class MD5 {
	private static final int[] S = { 7, 12, 17, 22, 5, 9, 14, 20, 4, 11, 16, 23, 6, 10, 15, 21 };
	private static final int[] K = new int[64];

	static {
		for (int i = 0; i < 64; i++) {
			// The product reaches past the int range, so the long cast keeps its low 32 bits as
			// the table word.
			K[i] = (int) (long) (Math.abs(Math.sin(i + 1)) * 4294967296.0);
		}
	}

	public String calcMD5(String text) {
		byte[] msg;
		try {
			msg = text.getBytes("UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			msg = text.getBytes();
		}
		// Padding: 0x80, zeros up to 56 mod 64, then the bit length, little-endian.
		int blocks = (msg.length + 8) / 64 + 1;
		byte[] data = new byte[blocks * 64];
		System.arraycopy(msg, 0, data, 0, msg.length);
		data[msg.length] = (byte) 0x80;
		long bits = (long) msg.length * 8;
		for (int i = 0; i < 8; i++) {
			data[data.length - 8 + i] = (byte) (bits >>> (8 * i));
		}
		int[] h = { 0x67452301, 0xefcdab89, 0x98badcfe, 0x10325476 };
		int[] x = new int[16];
		for (int b = 0; b < blocks; b++) {
			for (int i = 0; i < 16; i++) {
				int o = b * 64 + i * 4;
				// Each 32-bit word is built little-endian from four bytes.
				x[i] = (data[o] & 0xff) | (data[o + 1] & 0xff) << 8 | (data[o + 2] & 0xff) << 16 | (data[o + 3] & 0xff) << 24;
			}
			int a = h[0], bb = h[1], c = h[2], d = h[3];
			for (int i = 0; i < 64; i++) {
				int f, g;
				if (i < 16) {
					f = (bb & c) | (~bb & d);
					g = i;
				} else if (i < 32) {
					f = (d & bb) | (~d & c);
					g = (5 * i + 1) % 16;
				} else if (i < 48) {
					f = bb ^ c ^ d;
					g = (3 * i + 5) % 16;
				} else {
					f = c ^ (bb | ~d);
					g = (7 * i) % 16;
				}
				int t = d;
				d = c;
				c = bb;
				int sum = a + f + K[i] + x[g];
				// The row comes from the round group and the column from i mod 4, so i=17 uses
				// S[5], which is 9.
				int s = S[(i / 16) * 4 + i % 4];
				bb = bb + (sum << s | sum >>> (32 - s));
				a = t;
			}
			h[0] += a;
			h[1] += bb;
			h[2] += c;
			h[3] += d;
		}
		StringBuffer hex = new StringBuffer();
		for (int i = 0; i < 16; i++) {
			int v = (h[i / 4] >>> (8 * (i % 4))) & 0xff;
			// Each byte is written as two nibbles so that a leading zero is kept.
			hex.append(Integer.toHexString(v >> 4)).append(Integer.toHexString(v & 15));
		}
		return hex.toString();
	}
}
