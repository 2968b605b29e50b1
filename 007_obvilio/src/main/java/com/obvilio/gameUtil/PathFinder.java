package com.obvilio.gameUtil;

import com.obvilio.engine.TileMap;

/**
 * Grid path search utility.
 * Finds a path on the tile map from a start position to a target.
 */
public class PathFinder {

    /** Single shared instance. */
    private static PathFinder instance;

    /**
     * Finds a path from (sx,sy) to (tx,ty) on the given map.
     * Returns an array of (x,y) waypoints in forward order (start → target),
     * or null if no path exists.
     */
    public final byte[][] findPath(int sx, int sy, int tx, int ty, TileMap map) {
        // Nodes are examined in the order the queue yields them. The search ends at the first node
        // matching the target, or returns null once current() gives null. If the start equals the
        // target, the result is a single waypoint.
        PathList queue = new PathList();
        queue.start(new PathNode(sx, sy, null));

        PathNode current;
        while ((current = queue.current()) != null) {
            if (current.matches(tx, ty)) {
                return buildPath(current);
            }
            current.expand(map, queue);
            queue.next();
        }
        return null;
    }

    /**
     * Traces the path from target back to start by following parent pointers,
     * producing an array in forward (start → target) order.
     */
    private final byte[][] buildPath(PathNode target) {
        // Walk back to count the path length
        int length = 0;
        // The start node has a null parent, so the count includes both the start and the target.
        PathNode node = target;
        do {
            length++;
            node = node.parent;
        } while (node != null);

        // Fill the array from the end while walking back to the start
        node = target;
        byte[][] path = new byte[length][2];
        // Filled from the end. For start, A, target: length 3, with path[0] as the start and
        // path[2] as the target.
        for (int i = length - 1; i >= 0; i--) {
            path[i][0] = node.x;
            path[i][1] = node.y;
            node = node.parent;
        }
        return path;
    }

    /**
     * Returns the singleton instance.
     */
    public static final PathFinder getInstance() {
        if (instance == null) {
            instance = new PathFinder();
        }
        return instance;
    }

    /**
     * Private constructor.
     */
    private PathFinder() {
    }
}
