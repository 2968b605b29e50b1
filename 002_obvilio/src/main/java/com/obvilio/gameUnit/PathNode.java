/*
 * A search cell holding its column and row as bytes, so coordinates outside -128 to 127 wrap, plus
 * the node it was reached from.
 */
package com.obvilio.gameUnit;

import com.obvilio.engine.TileMap;

final class PathNode
{
    byte col;
    byte row;
    PathNode parent;
    
    PathNode(final int colInModel, final int rowInModel, final PathNode theParent) {
        this.col = (byte)colInModel;
        this.row = (byte)rowInModel;
        this.parent = theParent;
    }
    
    final boolean isAt(final int col, final int row) {
        if (this.col == col && this.row == row) {
            return true;
        }
        return false;
    }
    
    /**
     * Tries row minus one, row plus one, column minus one, then column plus one. A neighbour is
     * queued only if the map block at its cell origin is 3 and the cell is not already in the
     * queue's scanned window.
     */
    final void expand(final TileMap tileMap, final NodeQueue nodeQueue) {
        for (int i = 0; i < 4; ++i) {
            final int col = this.col + this.deltaCol(i);
            final int row = this.row + this.deltaRow(i);
            if (tileMap.getBlock(col * tileMap.blockTileWidth, row * tileMap.blockTileHeight) == 3 && !nodeQueue.containsPosition(col, row)) {
                nodeQueue.push(new PathNode(col, row, this));
            }
        }
    }
    
    private final int deltaCol(final int direction) {
        if (direction == 2) {
            return -1;
        }
        if (direction == 3) {
            return 1;
        }
        return 0;
    }
    
    private final int deltaRow(final int direction) {
        if (direction == 0) {
            return -1;
        }
        if (direction == 1) {
            return 1;
        }
        return 0;
    }
}
