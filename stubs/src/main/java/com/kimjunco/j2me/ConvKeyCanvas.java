/*
 * Stand-in for the porting library's com.kimjunco.j2me.ConvKeyCanvas, which no package
 * registry serves: a MIDP Canvas that hands paint and key events to the game's
 * pai_m/keyPress_m/keyReleas_m, and repai_m to repaint.
 */
package com.kimjunco.j2me;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public abstract class ConvKeyCanvas extends Canvas {

    public abstract void pai_m(Graphics g);

    public abstract void keyPress_m(int keyCode);

    public abstract void keyReleas_m(int keyCode);

    public void repai_m() {
        repaint();
    }

    protected void paint(Graphics g) {
        pai_m(g);
    }

    protected void keyPressed(int keyCode) {
        keyPress_m(keyCode);
    }

    protected void keyReleased(int keyCode) {
        keyReleas_m(keyCode);
    }
}
