/*
 * One node of a tile-grid search: each stores its cell and the node it was reached from, so
 * following parent links from a goal retraces the path. expand adds every walkable neighbor in the
 * four axis directions that the NodeSet lacks, each pointing back here. Coordinates are stored as
 * bytes, so they hold -128 to 127.
 */
package com.obvilio.gameUtil;

import com.obvilio.engine.TileMap;

class SearchNode {
    byte x;
    byte y;
    SearchNode parent;
    
    SearchNode(int x, int y, SearchNode parent) {
        this.x = (byte)x;
        this.y = (byte)y;
        this.parent = parent;
    }
    
    boolean matchesPosition(int x, int y) {
        return this.x == x && this.y == y;
    }
    
    void expand(TileMap map, NodeSet accessedNodes) {
       
        for (int i=0;i<4;i++) {
        	int newX = this.x + deltaX(i);
            int newY = this.y + deltaY(i);
        	if(map.isWalkable(newX,newY)&&!accessedNodes.contains(newX,newY)) {
        		accessedNodes.add(new SearchNode(newX, newY, this));
        	}
        }
        
    }
    /**
     * Direction i gives offsets (0,-1), (0,1), (-1,0) and (1,0) for 0 to 3.
     */
    private final  int deltaX(int i) {
	    return i == 2 ? -1 : i==3 ? 1 : 0;
	}
    private final  int deltaY(int i) {
	    return i == 0 ? -1 : i==1 ? 1 : 0;
	}
}
