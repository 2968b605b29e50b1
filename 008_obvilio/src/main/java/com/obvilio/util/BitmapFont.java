/*
 * Draws text with a fixed-size 1-bit glyph font. load reads a header, a table of three-byte
 * character codes and the glyph bitmaps, and must run before draw because the tables and pixel
 * buffer are built there. draw shifts the position by the anchor, turns the text into UTF-8 and
 * renders the glyph for each three-byte group. In rgb mode one reused pixel buffer is filled per
 * glyph and blitted with drawRGB; otherwise each set bit becomes a one-pixel line.
 */
package com.obvilio.util;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public class BitmapFont {

	private int version;

	private int bytesPerRow;

	private int charWidth;

	private int charHeight;

	private int color;

	private int glyphCount;

	private int[] codes;

	private byte[][] glyphs;

	private int[] pixels;

	private boolean rgbMode;

	Hashtable cache;

	public BitmapFont(boolean rgbMode) {
		this.rgbMode = rgbMode;
		cache = new Hashtable();
	}

	/**
	 * Anchors use text.length() times charWidth: for 5 characters of width 12, HCENTER moves x
	 * left by 30 and BOTTOM moves y up by charHeight.
	 */
	public void draw(Graphics g, String text, int x, int y, int anchor) {
		if ((anchor & Graphics.RIGHT) != 0) {
			x -= charWidth * text.length();
		} else if ((anchor & Graphics.HCENTER) != 0) {
			x -= charWidth * text.length() / 2;
		}
		if ((anchor & Graphics.BOTTOM) != 0) {
			y -= charHeight;
		} else if ((anchor & Graphics.VCENTER) != 0) {
			y -= charHeight / 2;
		}
		byte[] utf8 = null;
		try {
			utf8 = text.getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
		}
		if (rgbMode) {
			drawPixels(g, utf8, x, y, text);
		} else {
			drawDots(g, utf8, x, y);
		}
	}

	/**
	 * 以像素数组(drawRGB)绘制
	 */
	private void drawPixels(Graphics g, byte[] utf8, int x, int y, String text) {
		// Each character is taken as three UTF-8 bytes, so two such characters give 6 bytes and n
		// = 2. The key sign-extends the first byte just as load does with readShort, so the two
		// kinds of key match.
		int n = utf8.length / 3;
		byte[] bs;
		for (int i = 0; i < n; ++i) {
			try {
				bs = findGlyph((utf8[i * 3] << 16)
						| ((0xff & utf8[i * 3 + 1]) << 8)
						| (0xff & utf8[i * 3 + 2]));
				if (bs == null) {
					System.out.println(text.substring(i, i + 1));
				}
				for (int j = 0; j < charHeight; ++j) {
					for (int k = 0; k < bytesPerRow; ++k) {
						// Bits used in byte k of a row: with charWidth 12 (two bytes per row), k =
						// 0 gives 12/8/1 = 1, so 8 bits, and k = 1 gives 0, so 12 % 8 = 4 bits.
						int count = (charWidth / 8 / (k + 1)) > 0 ? 8
								: (charWidth % 8);
						for (int l = 0; l < count; ++l) {
							// Bits are read high bit first, so bit 7 is the leftmost pixel. Clear
							// bits write 0, which drawRGB with alpha processing leaves
							// transparent.
							if (((bs[j * bytesPerRow + k] >> (7 - l)) & 0x1) != 0) {
								pixels[j * charWidth + k * 8 + l] = color;
							} else {
								pixels[j * charWidth + k * 8 + l] = 0;
							}
						}
					}
				}
				g.drawRGB(pixels, 0, charWidth, x, y, charWidth, charHeight,
						true);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			// x advances by one cell even when the glyph failed, which keeps later characters in
			// their columns.
			x += charWidth;
		}
	}

	/**
	 * 以离散的点绘制
	 */
	private void drawDots(Graphics g, byte[] utf8, int x, int y) {
		g.setColor(color);
		int n = utf8.length / 3;
		byte[] bs;
		for (int i = 0; i < n; ++i) {
			bs = findGlyph((utf8[i * 3] << 16) | ((0xff & utf8[i * 3 + 1]) << 8)
					| (0xff & utf8[i * 3 + 2]));
			for (int j = 0; bs != null && j < charHeight; ++j) {
				for (int k = 0; k < bytesPerRow; ++k) {
					int count = (charWidth / 8 / (k + 1)) > 0 ? 8
							: (charWidth % 8);
					for (int l = 0; l < count; ++l) {
						if (((bs[j * bytesPerRow + k] >> (7 - l)) & 0x1) != 0) {
							g
									.drawLine(x + k * 8 + l, y + j, x + k * 8
											+ l, y + j);
						}
					}
				}
			}
			x += charWidth;
		}
	}

	/**
	 * The search moves left when seed is greater than codes[m], so codes must be stored in
	 * descending order. It returns null when no code matches.
	 */
	private byte[] findGlyph(int seed) {
		int l = 0, r = glyphCount - 1, m = 0;
		while (l <= r) {
			m = (l + r) / 2;
			if (seed == codes[m]) {
				return glyphs[m];
			} else if (seed > codes[m]) {
				r = m - 1;
			} else {
				l = m + 1;
			}
		}
		return null;
	}

	public void load(String fileName) {
		InputStream in = getClass().getResourceAsStream(fileName);
		DataInputStream dis = new DataInputStream(in);
		try {
			version = ((int) dis.readByte());
			charWidth = dis.readByte();
			charHeight = dis.readByte();
			// OR-ing in 0x88000000 sets bits in the top byte, so the alpha that drawRGB sees is
			// never zero.
			color = dis.readInt() | 0x88000000; // 4
			glyphCount = dis.readShort(); // 2
			codes = new int[glyphCount]; // 3 * n
			for (int i = 0; i < glyphCount; ++i) {
				codes[i] = dis.readShort() << 8;
				codes[i] |= dis.readByte() & 0xff;
			}
			// Rows are padded to whole bytes: charWidth 12 gives 2 bytes per row, so each glyph
			// takes 2 * charHeight bytes.
			bytesPerRow = charWidth / 8;
			if (charWidth % 8 > 0) {
				++bytesPerRow;
			}
			glyphs = new byte[glyphCount][bytesPerRow * charHeight];
			for (int i = 0; i < glyphCount; ++i) {
				dis.readFully(glyphs[i]);
			}
			dis.close();
			if (rgbMode) {
				this.pixels = new int[charWidth * charHeight];
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public int getCharWidth() {
		return charWidth;
	}

	public int getCharHeight() {

		return charHeight;
	}

	/**
	 * The color is stored as given, without the top-byte bits that load adds. In rgb mode that top
	 * byte is the alpha drawRGB uses.
	 */
	public void setColor(int color) {
		this.color = color;

	}

}
