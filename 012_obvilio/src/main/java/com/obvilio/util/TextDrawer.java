/*
 * Static drawing helpers for an MIDP Graphics context: outlined text, text wrapped to a pixel
 * width, text split at carriage returns, and numbers built from Sprite frames. The line-based
 * methods treat '\r' plus one following character as the separator, and they take startLine so
 * callers can scroll. Several methods leave the clip or colour changed.
 */
package com.obvilio.util;

import javax.microedition.lcdui.Graphics;

import com.obvilio.engine.Sprite;
import com.obvilio.game.GameScreen;

/**
 * 与文本绘制相关的工具方法.
 */
public final class TextDrawer
{

	public static final void drawOutlined(Graphics g, String text, int x, int y, int outlineclr, int bgclr, int anchor)
	{

		g.setColor(outlineclr);
		// The eight one-pixel offsets around (x, y) form the outline, and the main text is drawn
		// last so it sits on top.
		g.drawString(text, x - 1, y + 1, getAnchor(g, anchor));
		g.drawString(text, x, y + 1, getAnchor(g, anchor));
		g.drawString(text, x + 1, y + 1, getAnchor(g, anchor));
		g.drawString(text, x + 1, y, getAnchor(g, anchor));
		g.drawString(text, x + 1, y - 1, getAnchor(g, anchor));
		g.drawString(text, x, y - 1, getAnchor(g, anchor));
		g.drawString(text, x - 1, y - 1, getAnchor(g, anchor));
		g.drawString(text, x - 1, y, getAnchor(g, anchor));

		g.setColor(bgclr);
		g.drawString(text, x, y, getAnchor(g, anchor));
	}

	/**
	 * 将文本自动拆分成多行, 但是受限于最大行数、单行最大宽度以及绘制区域限制.
	 * @see javax.microedition.lcdui.Graphics#drawSubstring
	 * @param g
	 * @param text 整段文本.
	 * @param startLine 从整段文本的第几行开始显示, 用于翻行.
	 * @param maxLines 最大行数.
	 * @param x
	 * @param y 从此开始往下, 最多显示 <code>maxLines</code> 行文本.
	 * @param maxWidth 单行文本允许的最大宽度.
	 * @param lineHeight 行高.
	 * @return <code>true</code>表示整段文本全部绘制完毕, <code>false</code>表示达到最大行数后仍有文本没绘制.
	 */
	public static final boolean drawWrapped(Graphics g, String text, final int startLine, int maxLines,
											int x, int y, final int maxWidth, final int lineHeight)
	{
		int curLine = 0, linestart = 0, lineend;
		final int len = text.length();

		// Resets the clip to the whole screen, which discards any clip the caller set.
		g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);

		for (; linestart < len && maxLines > 0; linestart = lineend)
		{

			for (lineend = linestart + 1; lineend <= len; lineend++)
			{

				int curx = x;

				// The line grows one character at a time until its width reaches maxWidth, then
				// drops the last character. For example, with maxWidth 40 and 6-pixel characters,
				// the loop stops at 7 characters (42 >= 40) and keeps 6.
				if (g.getFont().substringWidth(text, linestart, lineend - linestart) + curx >= (x + maxWidth))
				{
					lineend--;
					break;
				}

				if (lineend == len)
				{
					break;
				}

			}

			// Lines before startLine are still measured so the wrap points stay the same while
			// scrolling; only later lines are drawn and counted against maxLines.
			if (++curLine > startLine)
			{
				g.drawSubstring(text, linestart, lineend - linestart, x, y, Graphics.LEFT | Graphics.TOP);
				y += lineHeight;

				maxLines--;
			}

		}

		if (linestart < len)
		{
			return false;
		}

		return true;
	}

	public static final boolean drawLines(Graphics g, String text, int startLine, int maxLines, int x, int y, int lineHeight, int anchor)
	{
		int linestart = 0, lineend = 0;

		do
		{

			lineend = text.indexOf('\r', linestart);

			if (--startLine < 0)
			{

				maxLines--;

				if (lineend == -1)
				{
					g.drawString(text.substring(linestart), x, y, anchor);
				} else
				{
					g.drawString(text.substring(linestart, lineend), x, y, anchor);
				}

				y += lineHeight;

			}

			// Skips two characters, so each '\r' is taken to be followed by one more separator
			// such as '\n'.
			linestart = lineend + 2;

		} while (lineend >= 0 && maxLines > 0);

		if (lineend < 0)
		{
			return true;
		}

		return false;
	}


	/**
	 * Returns the zero-based line numbered line, split the same way, or null when the text has
	 * fewer lines.
	 */
	public static final String getLine(String text, int line)
	{
		int linestart = 0, lineend = 0;

		String str = null;

		do
		{

			lineend = text.indexOf('\r', linestart);

			if (lineend == -1)
			{
				if (--line < 0)
				{
					str = text.substring(linestart);
				}
				break;
			}

			--line;

			if (line < 0)
			{
				str = text.substring(linestart, lineend);
				break;
			}

			linestart = lineend + 2;

		} while (lineend >= 0);

		return str;
	}


	public static final int drawNumber(Graphics g, Sprite drawer, int x, int y, int number, int base, boolean ex, int anchor)
	{

		int value = Math.max(number, 0), n, i;

		// Digits are stored least significant first, and at most seven are drawn.
		int[] p = new int[]{0, 0, 0, 0, 0, 0, 0};

		for (n = 0; n < p.length; n++)
		{

			// 为了对齐应该先算出右端的位置.
			p[n] = value % 10;
			value /= 10;

			if ((anchor & Graphics.LEFT) != 0)
			{
				// With a LEFT anchor, x first moves right by the total width, because the digits
				// are then drawn right to left.
				x += drawer.getPartWidth(base + p[n]);
			}

			// ex forces at least two digits: for 5 the loop stores 5 and then 0 before breaking,
			// so "05" is drawn.
			if (value == 0 && (!ex || n > 0))
			{
				break;
			}
		}

		i = Math.min(n, p.length - 1);

		int dx = x;

		if ((anchor & Graphics.BOTTOM) != 0)
		{
			y -= drawer.getPartHeight(base + p[0]);
		}

		for (n = 0; n <= i; n++)
		{

			x -= drawer.getPartWidth(base + p[n]);

			// The frames run 1 to 9 starting at base, and zero is frame base + 9.
			if (p[n] == 0)
			{
				drawer.paintFrame(g, x, y, base + 9, 0, 0);
			} else
			{
				drawer.paintFrame(g, x, y, base + p[n] - 1, 0, 0);
			}
		}

		// With LEFT the method returns the right edge; with other anchors it returns the left
		// edge.
		if ((anchor & Graphics.LEFT) != 0)
		{
			return dx;
		}

		return x;
	}


	public static final int drawScore(Graphics g, Sprite drawer, int x, int y, int number, boolean ex)
	{

		int value = number, n;
		int base = 45;

		// 负数统一按 55 绘制.
		if (number < 0)
		{
			value = 55;
		}

		// Draws at most five digits right to left from x, one pixel apart. Zero uses part 55, and
		// digits 1 to 9 use parts 46 to 54.
		for (n = 0; n < 5; n++)
		{

			int index = value % 10;
			value /= 10;

			if (index == 0)
			{
				base = 55;
			}

			x -= drawer.getPartWidth(base + index) + 1;

			drawer.paint(g, x, y, base + index);

			if (base == 55)
			{
				base = 45;
			}

			if (value != 0)
			{
				continue;
			}

			// For a one-digit value, ex adds part 45 to its left.
			if (ex && n < 1)
			{
				x -= drawer.getPartWidth(base) + 1;
				drawer.paint(g, x, y, base);
			}
			break;

		}

		return x;
	}


	public static final void fillRect(Graphics g, int x, int y, int w, int h, int color)
	{
		// The clip stays set to this rectangle after the call.
		g.setClip(x, y, w, h);
		g.setColor(color);
		g.fillRect(x, y, w, h);
	}

	public static final void drawSoftKeys(Graphics g, int w, int h, String left, String right)
	{
		g.setColor(0xFFFFFF);

		if (left != null)
		{
			g.drawString(left, 7, h - 6, Graphics.LEFT | Graphics.BOTTOM);
		}

		if (right != null)
		{
			g.drawString(right, w - 7, h - 6, Graphics.RIGHT | Graphics.BOTTOM);
		}
	}

	public static final int getAnchor(Graphics g, int type)
	{
		if (type == 0)
		{
			return Graphics.LEFT | Graphics.BOTTOM;
		}
		if (type == 1)
		{
			return Graphics.RIGHT | Graphics.BOTTOM;
		}
		if (type == 2)
		{
			return Graphics.HCENTER | Graphics.TOP;
		}
		// Only types 0 to 2 map to anchors, and any other value returns -1.
		return -1;
	}

	private TextDrawer()
	{
	}
}
