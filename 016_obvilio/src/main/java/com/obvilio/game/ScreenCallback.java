package com.obvilio.game;

import javax.microedition.lcdui.Graphics;

/**
 * Implemented by FarmScreen. onReturn makes it current again, and paintSubScreen draws its frame
 * without advancing the game.
 */
public interface ScreenCallback {

    void onConfirm();

    void onCancel();

    void paintBackground(Graphics g);
}
