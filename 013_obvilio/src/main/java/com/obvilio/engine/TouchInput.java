package com.obvilio.engine;

/**
 * Pointer input: the game is played with keys, so a pointer event does nothing.
 */
final class TouchInput {
    private TouchInput() {
    }

    static void onPointerEvent() {
    }
}
