/*
 * Plain stand-in for the carrier's splash screen that the project lacks: it shows a blank
 * white screen for a few frames and then reports that it has finished.
 */
package cmcc.sinaflying.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class LoadingScreen {
    private int frames;

    private LoadingScreen() {
    }

    public static LoadingScreen create(int kind, Canvas canvas, int mode, int width, int height, MIDlet midlet) {
        return new LoadingScreen();
    }

    public void draw(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
        frames++;
    }

    public boolean isFinished() {
        return frames >= 3;
    }
}
