/*
 * Fixed-capacity int stack on an array, where _top marks the last pushed slot and -1 means empty;
 * pop and push do not check bounds.
 */
package com.obvilio.game;

class Stack {
	public Stack( int size )
	{
        _store = new int[ size ];
		clear();
	}

	public final  boolean isEmpty()
	{
		return _top == -1;
	}

	public final int pop()
	{
		return _store[ _top-- ];
	}

	public final void push( int value )
	{
		_store[ ++_top ] = value;
	}

	public final void clear()
	{
		_top = -1;
	}

	private int[] _store;
	private int _top;
	
}
