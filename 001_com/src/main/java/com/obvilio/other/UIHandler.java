/*
 * Per-frame screen contract: reset state, handle input, then draw.
 */
package com.obvilio.other;

import javax.microedition.lcdui.Graphics;

public interface UIHandler
{
    void update();
    
    void draw(Graphics g, int windowWidth, int windowHeight);
    
    void reset();
}
