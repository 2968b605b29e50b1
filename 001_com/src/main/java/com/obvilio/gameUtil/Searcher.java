/*
 * Finds a shortest four-direction path on the tiled background by breadth-first search, returning
 * [col, row] pairs from start to end inclusive, or null when the queue empties first.
 */
package com.obvilio.gameUtil;

import com.obvilio.engine.TiledBackground;

public class Searcher
{
	private static Searcher inst;
	
	public final byte[][] getPath(int startCol, int startRow, int endCol, int endRow, TiledBackground background)
	{
		// A fresh container per call keeps searches independent.
		PathNodeContainer container = new PathNodeContainer();
		
		container.startUp(new PathNode(startCol, startRow, null));
		
		PathNode node;
		while((node = container.getNode()) != null)
		{
			if(node.isEqual(endCol, endRow) == true)
			{
				return collectPath(node);
			}
			
			node.searchNode(background, container);
			container.nextNode();
		}
		
		return null;
	}
	
	private final byte[][] collectPath(PathNode node)
	{
		int pathSize = 0;
		PathNode endNode = node;
		
		// The first pass counts links and the second fills the array backward; start, A, end gives
		// size 3 with path[0] the start.
		do
		{
			++pathSize;
			node = node.shortPathNode;
		}while(node != null);
		
		node = endNode;
		byte[][] path = new byte[pathSize][2];
		for(int i = pathSize - 1; i >= 0; --i)
		{
			path[i][0] = node.col;
			path[i][1] = node.row;
			node = node.shortPathNode;
		}
		
		return path;
	}
	
	public static final Searcher getInstance()
	{
		if(inst == null)
		{
			inst = new Searcher();
		}
		
		return inst;
	}
	
	private Searcher()
	{
		
	}
}
