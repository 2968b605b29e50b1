package com.obvilio.gameUtil;

import java.util.Vector;

/**
 * The breadth-first queue of PathFinder: nodes are kept after they are examined, so contains
 * also finds cells already visited.
 */
class SearchQueue {
    private Vector nodes = new Vector();
    private int head;

    void start(PathNode node) {
        nodes.removeAllElements();
        head = 0;
        nodes.addElement(node);
    }

    PathNode current() {
        return head < nodes.size() ? (PathNode) nodes.elementAt(head) : null;
    }

    void next() {
        ++head;
    }

    void add(PathNode node) {
        nodes.addElement(node);
    }

    boolean contains(int x, int y) {
        for (int i = 0; i < nodes.size(); ++i) {
            if (((PathNode) nodes.elementAt(i)).matches(x, y)) {
                return true;
            }
        }
        return false;
    }
}
