/*
 * Grid cell of the breadth-first search; shortPathNode links back to the cell it was reached from,
 * so the path can be rebuilt from the goal.
 */
package com.obvilio.gameUtil;

import com.obvilio.engine.TiledBackground;

class PathNode
{
	byte col;
	
	byte row;
	
	PathNode shortPathNode;
	
	private static final int C_DIR_TOP		= 0;
	private static final int C_DIR_RIGHT	= 1;
	private static final int C_DIR_BOTTOM	= 2;
	private static final int C_DIR_LEFT		= 3;
	
	private static final int C_DISTANCE_SIZE = 4;
	
	PathNode(int col, int row, PathNode shortNode)
	{
		// The byte cast keeps coordinates only within -128 to 127.
		this.col = (byte)col;
		this.row = (byte)row;
		
		this.shortPathNode = shortNode;
	}
	
	boolean isEqual(int col, int row)
	{
		return (this.col == col && this.row == row);
	}
	
	void searchNode(TiledBackground tiledBackground, PathNodeContainer nodeContainer)
	{
		int tmpCol, tmpRow;
		
		for(int i = 0; i < C_DISTANCE_SIZE; ++i)
		{
			tmpCol = col + getOffsetCol(i);
			tmpRow = row + getOffsetRow(i);
			
			// Skips cells the background reports as not passable and cells already held in the
			// container's checked range, so a cell is not queued twice.
			if(tiledBackground.isPass(tmpCol, tmpRow) == false ||
					nodeContainer.isExist(tmpCol, tmpRow))
			{
				continue;
			}
			
			nodeContainer.addNode(new PathNode(tmpCol, tmpRow, this));
		}
	}
	
	/**
	 * Indexes 0 to 3 map to top (row -1), right (col +1), bottom (row +1) and left (col -1).
	 */
	private final int getOffsetCol(int index)
	{
		switch(index)
		{
		case C_DIR_TOP:
		case C_DIR_BOTTOM:
			return 0;
		case C_DIR_RIGHT:
			return 1;
		case C_DIR_LEFT:
			return -1;
		default:
			return 0;
		}
	}
	
	private final int getOffsetRow(int index)
	{
		switch(index)
		{
		case C_DIR_TOP:
			return -1;
		case C_DIR_RIGHT:
		case C_DIR_LEFT:
			return 0;
		case C_DIR_BOTTOM:
			return 1;
		default:
			return 0;
		}
	}
}
