package com.obvilio.gameUtil;

import com.obvilio.engine.TileMap;

/**
 * A node in the pathfinding grid.
 * Stores a position and parent reference for path reconstruction.
 */
class PathNode {

    /** X coordinate in grid coordinates. */
    byte x;

    /** Y coordinate in grid coordinates. */
    byte y;

    /** Parent node in the path tree, null for start node. */
    PathNode parent;

    /**
     * Creates a new node at (px, py) with the given parent.
     */
    PathNode(int px, int py, PathNode p) {
        // Coordinates are stored as bytes, so values outside -128 to 127 wrap; for example, 130
        // becomes -126. A target x of 128 or more can never match.
        x = (byte) px;
        y = (byte) py;
        parent = p;
    }

    /**
     * Checks if this node's position matches the target.
     */
    boolean matches(int tx, int ty) {
        return x == tx && y == ty;
    }

    /**
     * Expands this node by exploring all four cardinal directions.
     * For each unexplored, walkable neighbor, creates a new node
     * and adds it to the queue.
     */
    void expand(TileMap map, SearchQueue queue) {
        for (int i = 0; i < 4; i++) {
            // Neighbours are computed as ints and can be -1 or past the map edge, so isWalkable is
            // what rejects off-map cells. Directions are added in the order up, right, down, left.
            int nx = x + deltaX(i);
            int ny = y + deltaY(i);
            // Cells already reported by queue.contains are not added again, so a cell gets a node
            // only the first time it is reached.
            if (map.isWalkable(nx, ny) && !queue.contains(nx, ny)) {
                queue.add(new PathNode(nx, ny, this));
            }
        }
    }

    /**
     * Returns the X offset for cardinal direction d (0=up, 1=right, 2=down, 3=left).
     */
    private final int deltaX(int d) {
        switch (d) {
        case 1: return 1;
        case 3: return -1;
        default: return 0;
        }
    }

    /**
     * Returns the Y offset for cardinal direction d (0=up, 1=right, 2=down, 3=left).
     */
    private final int deltaY(int d) {
        switch (d) {
        case 0: return -1;
        case 2: return 1;
        default: return 0;
        }
    }
}
