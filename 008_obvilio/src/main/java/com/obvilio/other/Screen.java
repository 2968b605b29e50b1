/*
 * Contract each page keeps: prepare state, paint at a slide offset, react to keys.
 */
package com.obvilio.other;

import javax.microedition.lcdui.Graphics;

public abstract interface Screen {

    public abstract void handleInput();

    public abstract void paint(Graphics graphics, int offsetX, int offsetY);

    public abstract void load();
}
