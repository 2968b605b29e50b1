package com.obvilio.ui;

import framework.core.device.Engine;

import javax.microedition.lcdui.Graphics;

/**
 * A message overlay: a framed box with wrapped text, or a black screen
 * with the text when useBackground is set. Closes on key code 16 when
 * persistent, otherwise when the countdown runs out.
 */
public final class MessageBox {

    private int boxX;
    private int boxY;
    private int boxHeight;
    private int textX;
    private int textY;
    private int timeout = 0;          // countdown frames
    private boolean persistent = false; // true -> close only on key code 16
    private String[] lines;
    private boolean useBackground;
    private Callback callback;

    public MessageBox(Callback callback) {
        this.callback = callback;
    }

    /**
     * Draws the overlay and tracks input. Render order:
     *   1. box fill and frame (or opaque black if useBackground)
     *   2. each wrapped line, top (textY) to bottom
     *   3. read engine input into press and tick the engine
     *   4. if persistent, close on key code 16; otherwise tick the countdown
     */
    public final void paint(Graphics g) {
        // Resets any clip left by earlier drawing so the box and text are not cut off.
        g.setClip(0, 0, 360, 640);

        if (!useBackground) {
            // Dark fill, then three nested rect outlines
            // in progressively darker colours to fake a beveled border.
            g.setClip(0, 0, 360, 640);
            g.setColor(0x254B00);
            // The fill is one pixel narrower and shorter than the outer frame, so the frame lines
            // sit on its edge.
            g.fillRect(boxX, boxY, 175, boxHeight - 1);

            g.setColor(0xFCF9FF);
            g.drawRect(boxX,     boxY,     175, boxHeight - 1);
            g.setColor(0xE1E0DC);
            g.drawRect(boxX + 1, boxY + 1, 173, boxHeight - 3);
            g.setColor(0xBDBBA6);
            g.drawRect(boxX + 2, boxY + 2, 171, boxHeight - 5);
        } else {
            GraphicsUtil.fillBlack(g, 0, 0, 360, 640, 0);
        }

        g.setColor(0xFEFFA4);

        // One of the show methods must run before the first paint, because lines starts null.
        for (int i = 0; i < lines.length; ++i) {
            // The row pitch is lineHeight + 1, the same step the show methods use to size
            // boxHeight.
            g.drawString(lines[i],
                         textX,
                         textY + i * (TextMetrics.lineHeight + 1),
                         Graphics.TOP | Graphics.HCENTER);
        }

        // Sampled before tick(); the key test below uses this value, not the state after the tick.
        int press = Engine.getInstance().getKey();

        Engine.getInstance().consume();

        if (persistent) {
            if (press == 16) {
                fireCallback();
            }
        } else {
            // Pre-decrement: with duration 10 the callback fires on the 11th paint. Timeout then
            // stays at 0, so every later paint fires the callback again until another show call.
            if (--timeout < 0) {
                timeout = 0;
                fireCallback();
            }
        }
    }

    /** Forwards to the callback the user supplied at construction. */
    private void fireCallback() {
        callback.onComplete();
    }

    /**
     * Shows a message that closes after `duration` frames, or on FIRE when `duration` is 0 or less.
     * A positive `duration` is raised to at least 10.
     */
    public final void show(String text, int duration) {
        if (duration > 0 && duration <= 10) {
            duration = 10;
        }

        boxX = 92;
        // Characters per row, leaving one glyph of margin on each side of the 176px box. For
        // example, cjkWidth 12 gives (176 - 24) / 12 = 12. The split is by character count, not
        // pixel width.
        lines = GraphicsUtil.splitText(text, (176 - 2*TextMetrics.cjkWidth) / TextMetrics.cjkWidth);
        // 10px of padding above and below the text (textY = boxY + 10). For example, 3 rows with
        // lineHeight 14 give 3 * 15 + 20 = 65.
        boxHeight = (TextMetrics.lineHeight + 1) * lines.length + 20;
        // Centres the box on y 320. boxX 92 plus half of 176 is 180, the same x as textX.
        boxY = 320 - (boxHeight / 2);
        textY = (boxY + 10);
        textX = 180;
        timeout = duration;

        if (duration <= 0) {
            persistent = true;
        } else {
            persistent = false;
        }

        useBackground = false;
    }

    /** Same as show() but opaque background and 50-frame countdown. */
    public final void showWithBackground(String text, int unused) {
        boxX = 92;
        lines = GraphicsUtil.splitText(text, (176 - 2*TextMetrics.cjkWidth) / TextMetrics.cjkWidth);
        boxHeight = (TextMetrics.lineHeight + 1) * lines.length + 20;
        boxY = 320 - (boxHeight / 2);
        textY = (boxY + 10);
        textX = 180;
        timeout = 50;
        persistent = false;
        useBackground = true;
    }

    /**
     * Multi-paragraph variant. Each input string is wrapped to the box
     * width and the results are concatenated into one list,
     * with a 40-frame countdown.
     */
    public final void showLines(String[] paragraphs, int unused) {
        boxX = 92;
        int perLine = (176 - 2*TextMetrics.cjkWidth) / TextMetrics.cjkWidth;
        int total = 0;
        int n = 0;
        // First pass only counts rows to size the array; the second pass copies them. An empty
        // paragraph adds no rows.
        while (n < paragraphs.length) {
            total += GraphicsUtil.splitText(paragraphs[n], perLine).length;
            ++n;
        }
        lines = new String[total];
        int out = 0;
        int j = 0;
        while (j < paragraphs.length) {
            String[] chunk = GraphicsUtil.splitText(paragraphs[j], perLine);
            int k = 0;
            while (k < chunk.length) {
                lines[out++] = chunk[k];
                ++k;
            }
            ++j;
        }
        boxHeight = (TextMetrics.lineHeight + 1) * lines.length + 20;
        boxY = 320 - (boxHeight / 2);
        textY = (boxY + 10);
        textX = 180;
        timeout = 40;
        persistent = false;
        Engine.getInstance().consume();
        useBackground = false;
    }
}
