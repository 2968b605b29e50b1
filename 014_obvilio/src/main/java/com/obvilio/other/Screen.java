package com.obvilio.other;

import javax.microedition.lcdui.Graphics;

/** Top-level screen contract shared by all UI screens. */
public interface Screen {
    /** Per-frame tick. */
    void update();
    /** Per-frame paint. */
    void paint(Graphics _g, int x, int y);
    /** Called once when screen becomes active. */
    void init();
}
