package com.obvilio.gameUtil;

import com.obvilio.engine.TileMap;

/**
 * Breadth-first path search over the walkable tiles of a TileMap.
 */
public class PathFinder {
    private static PathFinder instance;

    /**
     * Waypoints (x, y) from the start tile to the target tile, or null when the target cannot be
     * reached.
     */
    public final byte[][] findPath(int sx, int sy, int tx, int ty, TileMap map) {
        NodeSet nodes = new NodeSet();
        nodes.add(new SearchNode(sx, sy, null));
        SearchNode current;
        while ((current = nodes.next()) != null) {
            if (current.matchesPosition(tx, ty)) {
                return buildPath(current);
            }
            current.expand(map, nodes);
        }
        return null;
    }

    private final byte[][] buildPath(SearchNode target) {
        int length = 0;
        for (SearchNode node = target; node != null; node = node.parent) {
            length++;
        }
        byte[][] path = new byte[length][2];
        SearchNode node = target;
        for (int i = length - 1; i >= 0; i--) {
            path[i][0] = node.x;
            path[i][1] = node.y;
            node = node.parent;
        }
        return path;
    }

    public static final PathFinder getInstance() {
        if (instance == null) {
            instance = new PathFinder();
        }
        return instance;
    }

    private PathFinder() {
    }
}
