/*
 * Ring-buffer queue for the breadth-first search: getNodeInx reads, setNodeInx writes, and getNode
 * returns null once they meet. Duplicate checks keep only the previous, current and next layers,
 * since on a grid a neighbour of layer n lies in layer n-1 or n+1, so older slots are reused.
 */
package com.obvilio.gameUtil;

public class PathNodeContainer
{
	private static final int C_DEFALULT_INIT_NODE_NUM	= 100;
	
	private static final int C_ENLARGE_SIZE				= 50;
	
	private PathNode[]		container;
	
	private int				getNodeInx;
	
	private int				setNodeInx;
	
	private int				checkEndInx;
	
	private int				nextCheckEndInx;
	
	private int				checkRemainNum;
	
	private int				nextCheckRemainNum;
	
	{
		container = new PathNode[C_DEFALULT_INIT_NODE_NUM];
	}
	
	boolean isExist(int col, int row)
	{
		final PathNode[] tmpContainer = container;
		
		// Scans backward from the newest node down to checkEndInx inclusive.
		int tmpInx = setNodeInx;
		
		do
		{
			if(--tmpInx < 0)
			{
				tmpInx = tmpContainer.length - 1;
			}
			
			if(tmpContainer[tmpInx].isEqual(col, row))
			{
				return true;
			}
		}while(tmpInx != checkEndInx);
		
		return false;
	}
	
	PathNode getNode()
	{
		return (getNodeInx == setNodeInx?null:container[getNodeInx]);
	}
	
	void nextNode()
	{
		if(++getNodeInx == container.length)
		{
			getNodeInx = 0;
		}
		
		// When the current layer runs out, the checked window moves up one layer; after the start
		// node, checkEndInx stays 0 and nextCheckEndInx becomes 1.
		if(--checkRemainNum == 0)
		{
			checkEndInx = nextCheckEndInx;
			nextCheckEndInx = getNodeInx;
			
			checkRemainNum = nextCheckRemainNum;
			
			nextCheckRemainNum = 0;
		}
	}
	
	void startUp(PathNode startNode)
	{
		checkEndInx = 0;
		nextCheckEndInx = 0;
		nextCheckRemainNum = 0;
		checkRemainNum = 1;
		
		container[setNodeInx++] = startNode;
	}
	
	void addNode(PathNode node)
	{
		// Writing at checkEndInx would overwrite a node still checked, so the ring is full.
		if(setNodeInx == checkEndInx)
		{
			enlarge();
		}
		
		++nextCheckRemainNum;
		
		container[setNodeInx++] = node;
		
		if(setNodeInx == container.length)
		{
			setNodeInx = 0;
		}
	}
	
	private final void enlarge()
	{
		final PathNode[] tmpContainer = container;
		
		final int tmpOriLength = tmpContainer.length;
		
		container = new PathNode[tmpOriLength + C_ENLARGE_SIZE];
		
		// Rotates so slot checkEndInx becomes 0; with length 100 and checkEndInx 40, getNodeInx 70
		// becomes 30.
		System.arraycopy(tmpContainer, 
				checkEndInx, container, 
				0, 
				tmpOriLength - checkEndInx);
		
		System.arraycopy(tmpContainer, 
				0, container, 
				tmpOriLength - checkEndInx, 
				checkEndInx);
		
		getNodeInx -= checkEndInx;
		if(getNodeInx < 0)
		{
			getNodeInx += tmpOriLength;
		}
		nextCheckEndInx -= checkEndInx;
		if(nextCheckEndInx < 0)
		{
			nextCheckEndInx += tmpOriLength;
		}
		
		setNodeInx = tmpOriLength;
		checkEndInx = 0;
	}
}
