package com.obvilio.engine;

import java.util.Hashtable;

/**
 * Game-wide integer variables by key; a key never set reads null.
 */
public final class GameVars {
    private static Hashtable values = new Hashtable();

    public static Object get(int key) {
        return values.get(new Integer(key));
    }

    public static void set(int key, int value) {
        values.put(new Integer(key), new Integer(value));
    }

    private GameVars() {
    }
}
