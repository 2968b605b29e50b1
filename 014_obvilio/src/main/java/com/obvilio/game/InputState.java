package com.obvilio.game;

/**
 * Whether the menus may take the player's choice: not while the game is paused (state 6).
 */
public class InputState {
    public static boolean isBlocked() {
        return MainCanvas.getInstance().state == 6;
    }

    public static boolean isListBlocked() {
        return isBlocked();
    }
}
