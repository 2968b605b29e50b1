/*
 * Keeps a fixed-capacity list of tile hits in three parallel arrays indexed up to count, and clear
 * only resets count. add silently drops hits once the list is full, and indexOfType returns the
 * first matching index or -1.
 */
package com.obvilio.game;

public final class HitList
{
	int[] xs;
	int[] ys;
	int[] types;
	int capacity;
	public int count;

	public HitList( int cap )
	{
		capacity = cap;
		xs = new int[capacity];
		ys = new int[capacity];
		types = new int[capacity];
		count = 0;
	}

	public final void clear() { count = 0; }
	public final int getType( int idx ) { return types[idx]; }
	public final int getX( int idx ) { return xs[idx]; }
	public final int getY( int idx ) { return ys[idx]; }

	public final void add( int x, int y, int type )
	{
		if( count >= capacity ) { return; }
		xs[count] = x;
		ys[count] = y;
		types[count] = type;
		count++;
	}

	public final int indexOfType( int type )
	{
		for( int i=0; i<count; i++ )
		{
			if (type != types[i]) { continue; }
			return i;
		}
		return -1;
	}
}
