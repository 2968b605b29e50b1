/*
 * Text and fill helpers for a 208-pixel-wide screen. measureHeight and drawLines split a string at
 * each character 13 and take the next line to start two characters later, past a CR LF pair. Two
 * shared ARGB buffers of 208 × stripHeight pixels are filled with one translucent color and
 * blitted in bands of at most stripHeight rows. A static reader, started by resetTextReader,
 * returns a string one character longer on each nextChar call.
 */
package com.obvilio.util;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class RenderUtil
{

	/** 随机对象 */
	private static Random random = new Random();

	static {
		random.setSeed(System.currentTimeMillis());
	}

	/** 获得一段文本所占用的总高度 */
	public static final int measureHeight(String text, int lineHeight) {

		int from = 0;
		int to = 0;
		int totalHeight = 0;
		do {
			// Each pass adds one line, so a, CR LF, b gives 2 × lineHeight, and an empty string
			// gives one lineHeight.
			to = text.indexOf(13, from);
			totalHeight += lineHeight;
			from = to + 2;
		} while (to >= 0);
		return totalHeight;
	}

	/** 按行绘制描边字符串 */
	public static final void drawLines(Graphics g, String str, int x, int y,
			int lineHeight, int bdColor, int fontColor, int anchor) {
		int to;
		int from = 0;
		do {
			to = str.indexOf(13, from);

			if (to == -1) {
				drawOutlinedText(g, str.substring(from), x, y, bdColor,
						fontColor, anchor);
				break;
			}
			drawOutlinedText(g, str.substring(from, to), x, y, bdColor,
					fontColor, anchor);
			y += lineHeight;
			from = to + 2;
		} while (to >= 0);
	}

	/** 绘制纯色矩形填充区域 */
	public static final void fillArea(Graphics g, int x, int y, int w, int h,
			int color) {
		// The clip is reset to the full 208 × 208 area first, so a clip set by the caller is
		// dropped for this draw and for later ones.
		g.setClip(0, 0, 208, 208);
		g.setColor(color);
		g.fillRect(x, y, w, h);
	}

	/**
	 * 绘制描边字体，<br>
	 * 描边颜色会向上下左右各偏移1px呈现出粗体的效果，方便看到文字。
	 */
	public static final void drawOutlinedText(Graphics g, String str, int x,
			int y, int strokeColor, int fontColor, int anchor) {
		// A stroke color of 0 turns the outline off, so pure black can't be used as an outline
		// color.
		if (strokeColor != 0) {
			g.setColor(strokeColor);
			g.drawString(str, x, y - 1, anchor);
			g.drawString(str, x + 1, y, anchor);
			g.drawString(str, x, y + 1, anchor);
			g.drawString(str, x - 1, y, anchor);
		}
		g.setColor(fontColor);
		g.drawString(str, x, y, anchor);
	}

	/** 读取多行文本，以':'分割提示文本 */
	public static final String getLine(String text, int lineIndex) {
		try {
			int from = 0;
			int to = 0;
			do {
				to = text.indexOf(13, from);
				// The result runs from just after the first ':' at or after the line start up to
				// that line's CR. If no CR follows the requested line, to is -1, substring throws,
				// and the caught exception makes the method return null.
				if (--lineIndex < 0) {
					return text
							.substring(text.indexOf(':', from) + 1, to);
				}
				from = to + 1;
			} while (true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static final int percentToLevel(int percent) {
		// Maps 0 to 100 onto the byte range: 100 gives 261120 >> 10 = 255, and 50 gives 130560 >>
		// 10 = 127.
		return (percent * 261120) / 100 >> 10;
	}

	/** 渲染缓冲分段高度 */
	public static int stripHeight = 40;

	/** 渲染缓冲区A */
	public static int[] bufferA = new int[208 * stripHeight];

	/** 渲染缓冲区B */
	public static int[] bufferB = new int[208 * stripHeight];

	public static final void fillBufferA(int color, int linearPercent) {
		color |= (percentToLevel(linearPercent) << 24);
		// Only the first pixel is checked, because every fill writes one value to the whole
		// buffer. For example, 50 percent over 0x000000 stores 0x7F000000 in every pixel.
		if (bufferA[0] == color) {
			return;
		}
		for (int i = 0; i < bufferA.length; i++) {
			bufferA[i] = color;
		}
	}

	public static final void fillBufferB(int color, int linearPercent) {
		color |= (percentToLevel(linearPercent) << 24);
		if (bufferB[0] == color) {
			return;
		}
		for (int i = 0; i < bufferB.length; i++) {
			bufferB[i] = color;
		}
	}

	public static final void drawBufferA(Graphics g, int x, int y, int bufx,
			int bufy, int w, int h, boolean alpha) {
		// Negative source offsets are clipped by shrinking the width or height. The rows are then
		// sent in bands of at most stripHeight rows.
		if (w <= 0 || h <= 0 || bufx + w <= 0 || bufy + h <= 0) {
			return;
		}
		if (bufx < 0) {
			w = bufx + w;
			bufx = 0;
		}
		if (bufy < 0) {
			h = bufy + h;
			bufy = 0;
		}
		if (h < stripHeight) {
			g.drawRGB(bufferA, x, y, bufx, bufy, w, h, alpha);
		} else {
			for (int step = 0; step < h; step += stripHeight) {
				if (step + stripHeight > h) {
					g.drawRGB(bufferA, x, y, bufx, bufy + step, w, h - step,
							alpha);
				} else {
					g
							.drawRGB(bufferA, x, y, bufx, bufy + step, w,
									stripHeight, alpha);
				}
			}
		}
	}

	public static final void drawBufferB(Graphics g, int x, int y, int bufx,
			int bufy, int w, int h, boolean alpha) {
		// Clipping and strip drawing work as in drawBufferA, but over bufferB. The host's drawRGB
		// does not clip, so a carousel cell that slides past the right edge is cut there.
		if (bufx + w > 208) {
			w = 208 - bufx;
		}
		if (w <= 0 || h <= 0 || bufx + w <= 0 || bufy + h <= 0) {
			return;
		}
		if (bufx < 0) {
			w = bufx + w;
			bufx = 0;
		}
		if (bufy < 0) {
			h = bufy + h;
			bufy = 0;
		}
		if (h < stripHeight) {
			g.drawRGB(bufferB, x, y, bufx, bufy, w, h, alpha);
		} else {
			for (int step = 0; step < h; step += stripHeight) {
				if (step + stripHeight > h) {
					g.drawRGB(bufferB, x, y, bufx, bufy + step, w, h - step,
							alpha);
				} else {
					g
							.drawRGB(bufferB, x, y, bufx, bufy + step, w,
									stripHeight, alpha);
				}
			}
		}
	}

	/**
	 * 求出一个-range到range之间的随机数
	 */
	public static final int randomInt(int range)
			throws IllegalArgumentException {
		if (range <= 0)
			throw new IllegalArgumentException();
		// Java's remainder keeps the sign of nextInt, so a range of 3 yields -3 through 3.
		return random.nextInt() % (range + 1);
	}

	public static final int randomBetween(int min, int max)
			throws IllegalArgumentException {
		if (min <= 0 || max <= 0)
			throw new IllegalArgumentException();
		int range = max - min;
		int result = random.nextInt();
		if (result < 0) {
			result = -result;
		}

		// With min 2 and max 5, the remainder mod 4 is 0 to 3 after Math.abs, giving 2 to 5.
		// Math.abs also covers Integer.MIN_VALUE, whose negation stays negative.
		return Math.abs(result % (range + 1)) + min;
	}

	private RenderUtil() {
	}

	private static int readPos;

	private static boolean finished;

	public static final void resetTextReader() {
		readPos = 1;
		finished = false;
	}

	public static final String nextChar(String text) {
		if (text == null)
			return null;
		// After a reset, "abc" gives "a", then "ab", then "abc". The third call sets finished, and
		// later calls keep returning the whole text.
		int end = readPos++;

		if (readPos > text.length()) {
			readPos = text.length();
			finished = true;
		}
		return text.substring(0, end);
	}

	public static final boolean textFinished() {
		return finished;
	}

}
