/*
 * Runs a breadth-first search over tile-map cells through one shared instance. Each polled node is
 * tested against the destination before it is expanded and then released from the queue. The first
 * node found at the destination therefore has the fewest steps, and its parent chain becomes the
 * path.
 */
package com.obvilio.gameUnit;

import com.obvilio.engine.TileMap;

public final class PathFinder
{
    private static PathFinder instance;
    
    // Breadth-first search over blocks of type 3; returns the (col, row) steps or null if unreachable.
    public final byte[][] findPath(final int sourceX, final int sourceY, final int destinationX, final int destinationY, final TileMap tileMap) {
        final NodeQueue nodeQueue = new NodeQueue();
        nodeQueue.start(new PathNode(sourceX, sourceY, null));
        PathNode node;
        while ((node = nodeQueue.poll()) != null) {
            if (node.isAt(destinationX, destinationY)) {
                nodeQueue.clear();
                return this.buildPath(node);
            }
            node.expand(tileMap, nodeQueue);
            nodeQueue.release();
        }
        return null;
    }
    
    /**
     * Counts the chain first, then fills from the end, so path[0] is the source and the last row
     * is the destination. If source equals destination, the path has one row.
     */
    private final byte[][] buildPath(final PathNode pathNode) {
        int count = 0;
        PathNode parent = pathNode;
        do {
            ++count;
        } while ((parent = parent.parent) != null);
        parent = pathNode;
        final byte[][] path = new byte[count][2];
        for (int i = count - 1; i >= 0; --i) {
            path[i][0] = parent.col;
            path[i][1] = parent.row;
            parent = parent.parent;
        }
        return path;
    }
    
    public static final PathFinder getInstance() {
        if (PathFinder.instance == null) {
            PathFinder.instance = new PathFinder();
        }
        return PathFinder.instance;
    }
    
    private PathFinder() {
    }
}
