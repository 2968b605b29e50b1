/*
 * Stand-in for the advert SDK class AdvertTorpedoLi (default package), which no package registry
 * serves. Plain stand-in, no advert: it never offers a start screen, so the MIDlet goes straight
 * to the game.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class AdvertTorpedoLi extends Canvas {

    public static AdvertTorpedoLi Instance(MIDlet midlet) {
        return new AdvertTorpedoLi();
    }

    public boolean isStartScreen() {
        return false;
    }

    protected void paint(Graphics g) {
    }
}
