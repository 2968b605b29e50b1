package com.obvilio.engine;

import java.lang.reflect.Field;

import com.obvilio.game.GameCanvas;

/**
 * Tests only: starts the game where the splash leaves it once its licence check has passed
 * (GameCanvas.run: unlock, then launchGame). No licence file is made; the test sets the check's
 * own state to that of a passed check.
 */
public class BehindTheCheck extends GameMIDlet {
    protected void startApp() {
        if (startCount == 0) {
            startCount++;
            try {
                set("midlet", this);
                set("unlockCount", new Integer(1));
                String[] strings = new String[20];
                for (int i = 0; i < 20; i++) {
                    strings[i] = "";
                    set("expectedHash" + i, new Integer(147)); // GameCanvas.hash of ""
                }
                set("checkStrings", strings);
                set("elapsedMillis", new Long(0));
            } catch (Exception e) {
                throw new IllegalStateException(e.toString());
            }
            initGame();
        }
        showGame();
    }

    private static void set(String name, Object value) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        if (value instanceof Integer && f.getType() == long.class) value = new Long(((Integer) value).intValue());
        f.set(null, value);
    }
}
