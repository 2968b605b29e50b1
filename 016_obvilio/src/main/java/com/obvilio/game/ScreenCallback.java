package com.obvilio.game;

import javax.microedition.lcdui.Graphics;

/**
 * The owner of a ConfirmPanel. onConfirm and onCancel answer its yes and no, and paintBackground
 * draws the owner's frame beneath it without advancing the game.
 */
public interface ScreenCallback {

    void onConfirm();

    void onCancel();

    void paintBackground(Graphics g);
}
