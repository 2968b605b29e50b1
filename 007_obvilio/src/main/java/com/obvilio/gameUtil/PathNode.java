/*
 * A grid cell for path search that links back to the cell it was reached from, so following parent
 * gives the path in reverse.
 */
package com.obvilio.gameUtil;

import com.obvilio.engine.TileMap;

/**
 * 路径搜索的节点
 */
class PathNode {
    /**
     * Coordinates are stored as bytes, so values outside -128 to 127 wrap, and matches() then
     * fails for the original int.
     */
    byte x;
    byte y;
    PathNode parent;

    PathNode(int i, int j, PathNode parentNode) {
        x = (byte) i;
        y = (byte) j;
        parent = parentNode;
    }

    boolean matches(int i, int j) {
        if (x == i && y == j)
            return true;
        else
            return false;
    }
    
    /**
     * Adds each free neighbour not already in the list, linked back to this node; directions 0 and
     * 1 change y by -1 and +1, and directions 2 and 3 change x by -1 and +1.
     */
    void expand(TileMap map, PathList exclude) {
        for(int dir = 0; dir < 4; dir++) {
            int nx = x + deltaX(dir);
            int ny = y + deltaY(dir);

            if(map.isFree(nx, ny)
            && !exclude.contains(nx, ny))
                exclude.add(new PathNode(nx, ny, this));
        }
    }
    private final int deltaX(int dir) {
        return dir==2?-1:dir==3?1:0;
    }

    private final int deltaY(int dir) {
        return dir==0?-1:dir==1?1:0;
    }
}
