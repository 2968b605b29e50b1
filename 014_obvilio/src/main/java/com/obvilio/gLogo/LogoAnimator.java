package com.obvilio.gLogo;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The company logo pages shown after the splash: each stays about one second (paint runs about
 * ten times a second); a soft key from the listener skips to the next one.
 */
public class LogoAnimator {
    private static final int FRAMES_PER_LOGO = 10;
    private int logos;
    private int frame;
    private int width;
    private int height;
    private LogoListener listener;

    private LogoAnimator(int logos, LogoListener listener, int width, int height) {
        this.logos = logos;
        this.listener = listener;
        this.width = width;
        this.height = height;
    }

    public static LogoAnimator create(int logos, LogoListener listener, int soundKind, int width, int height, MIDlet midlet) {
        return new LogoAnimator(logos, listener, width, height);
    }

    public void paint(Graphics g) {
        if (isFinished()) {
            return;
        }
        g.setColor(0xFFFFFF);
        g.drawString("obvilio", width / 2, height / 2, Graphics.HCENTER | Graphics.BASELINE);
        if (listener.getSoftKey() != 0) {
            frame = (frame / FRAMES_PER_LOGO + 1) * FRAMES_PER_LOGO;
        } else {
            frame++;
        }
    }

    public boolean isFinished() {
        return frame >= logos * FRAMES_PER_LOGO;
    }
}
