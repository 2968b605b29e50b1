package com.obvilio.engine;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The map cells waiting to be drawn into the tile buffer, at most a given number; past that the
 * cell touched least recently is dropped.
 */
public final class CellCache {
    private final int capacity;
    private final Hashtable cells = new Hashtable();
    private final Vector order = new Vector();

    public CellCache(int capacity) {
        this.capacity = capacity;
    }

    public void put(Integer key, Integer value) {
        if (cells.put(key, value) == null) {
            order.addElement(key);
            if (order.size() > capacity) {
                cells.remove(order.elementAt(0));
                order.removeElementAt(0);
            }
        } else {
            touch(key);
        }
    }

    /** Marks a held cell as the most recently used; a cell not held is left out. */
    public void touch(Integer key) {
        if (order.removeElement(key)) {
            order.addElement(key);
        }
    }

    public Enumeration keys() {
        return cells.keys();
    }

    public void clear() {
        cells.clear();
        order.removeAllElements();
    }
}
