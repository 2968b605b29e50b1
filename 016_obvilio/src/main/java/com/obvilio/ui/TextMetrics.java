package com.obvilio.ui;

import javax.microedition.lcdui.Font;

/**
 * Pre-computed font metrics used by text-bearing screens.
 */
public final class TextMetrics {

    private static Font font;
    /** Pixel width of a single CJK glyph at the default UI font. */
    public static final int cjkWidth = (font = Font.getFont(0, 0, 8)).charWidth('\u4ed9');
    /** Line height at the default UI font, padded by one pixel. */
    public static final int lineHeight = font.getHeight() + 1;
}
