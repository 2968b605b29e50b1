package com.obvilio.util;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Drawing helpers of the menus and the scene: translucent boxes, shadowed and outlined text,
 * wrapped text and the typewriter reveal of dialog lines.
 */
public final class Draw {

	private static int paintColor;
	private static int paintAlpha;
	private static int fadeColor;
	private static int fadeLevel;
	/** Characters of the line being typed out. */
	private static int revealed;
	private static int revealLength;

	private Draw() {
	}

	public static void fillRect(Graphics g, int x, int y, int w, int h, int rgb) {
		g.setClip(0, 0, 208, 208);
		g.setColor(rgb);
		g.fillRect(x, y, w, h);
	}

	/** Colour and opacity in percent for fillBox. */
	public static void setPaint(int rgb, int alpha) {
		paintColor = rgb;
		paintAlpha = alpha;
	}

	/**
	 * Fills the box with the paint colour. Along the axis (horizontal or vertical) the opacity
	 * rises from 0 at offset start to the full paint opacity at start + length.
	 */
	public static void fillBox(Graphics g, int start, int length, int x, int y, int w, int h, boolean horizontal) {
		fillBlend(g, paintColor, paintAlpha, start, length, x, y, w, h, horizontal);
	}

	/** Colour and level in percent for fillFade. */
	public static void setFade(int rgb, int level) {
		fadeColor = rgb;
		fadeLevel = level;
	}

	public static void fillFade(Graphics g, int start, int length, int x, int y, int w, int h, boolean horizontal) {
		fillBlend(g, fadeColor, fadeLevel, start, length, x, y, w, h, horizontal);
	}

	private static void fillBlend(Graphics g, int rgb, int alpha, int start, int length, int x, int y, int w, int h,
			boolean horizontal) {
		// only the part inside the clip is drawn
		int left = Math.max(x, g.getClipX());
		int top = Math.max(y, g.getClipY());
		int cw = Math.min(x + w, g.getClipX() + g.getClipWidth()) - left;
		int ch = Math.min(y + h, g.getClipY() + g.getClipHeight()) - top;
		if (cw <= 0 || ch <= 0) {
			return;
		}
		int[] pixels = new int[cw * ch];
		for (int j = 0; j < ch; j++) {
			for (int i = 0; i < cw; i++) {
				int t = (horizontal ? left + i - x : top + j - y) - start;
				int a = t >= length ? alpha : t <= 0 ? 0 : alpha * t / length;
				pixels[j * cw + i] = (a * 255 / 100) << 24 | rgb & 0xffffff;
			}
		}
		g.drawRGB(pixels, 0, cw, left, top, cw, ch, true);
	}

	public static void drawShadowText(Graphics g, String s, int x, int y, int rgb, int shadow, int anchor) {
		g.setColor(shadow);
		g.drawString(s, x + 1, y + 1, anchor);
		g.setColor(rgb);
		g.drawString(s, x, y, anchor);
	}

	public static void drawOutlinedString(Graphics g, String s, int x, int y, int rgb, int outline, int anchor) {
		g.setColor(outline);
		g.drawString(s, x - 1, y, anchor);
		g.drawString(s, x + 1, y, anchor);
		g.drawString(s, x, y - 1, anchor);
		g.drawString(s, x, y + 1, anchor);
		g.setColor(rgb);
		g.drawString(s, x, y, anchor);
	}

	/** The two soft-key labels in the bottom corners of the box. */
	public static void drawChoices(Graphics g, int x, int y, int w, int h, String left, String right) {
		drawShadowText(g, left, x + 3, y + h - 1, 12020736, 16580524, Graphics.LEFT | Graphics.BOTTOM);
		drawShadowText(g, right, x + w - 3, y + h - 1, 12020736, 16580524, Graphics.RIGHT | Graphics.BOTTOM);
	}

	/** Text lines are split at '\n' and spaced by the font height plus spacing. */
	public static void drawWrapped(Graphics g, String text, int x, int y, int spacing, int rgb, int shadow, int anchor) {
		int step = g.getFont().getHeight() + spacing;
		int start = 0;
		for (int end; start <= text.length(); start = end + 1, y += step) {
			end = text.indexOf('\n', start);
			if (end < 0) {
				end = text.length();
			}
			drawShadowText(g, text.substring(start, end), x, y, rgb, shadow, anchor);
		}
	}

	/** Height drawWrapped takes for the text. */
	public static int measureText(String text, int spacing) {
		int lines = 1;
		for (int i = text.indexOf('\n'); i >= 0; i = text.indexOf('\n', i + 1)) {
			lines++;
		}
		return lines * (Font.getDefaultFont().getHeight() + spacing);
	}

	/** Types one more character of the line and returns the part shown so far. */
	public static String clipLine(String line) {
		revealLength = line.length();
		if (revealed < revealLength) {
			revealed++;
		}
		return line.substring(0, revealed);
	}

	/** clipLine with a cursor after the typed part while the line is still typing. */
	public static String withCursor(String line) {
		String shown = clipLine(line);
		return revealed < revealLength ? shown + "_" : shown;
	}

	/** True once the line being typed is shown in full: the next line may start. */
	public static boolean isAdvanceKey() {
		return revealed >= revealLength;
	}

	public static boolean isRevealTick() {
		return isAdvanceKey();
	}

	public static void resetReveal() {
		revealed = 0;
	}

	public static void resetRevealTick() {
		resetReveal();
	}
}
