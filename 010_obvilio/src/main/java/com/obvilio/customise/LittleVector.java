/*
 * Append-only list on an array that grows by the fixed increment whenever it is full, so capacity
 * 4 with increment 2 becomes 6 on the fifth add.
 */
package com.obvilio.customise;

public class LittleVector {

	/**
	 * 小量偏静态类使用的Vector，
	 */

	protected Object[] _table;
	protected int _capacity, _increment, _size;

	public LittleVector(int capacity, int increment) {
		_capacity = capacity;
		_increment = increment;
		_size = 0;
		_table = new Object[_capacity];
	}

	public void addElement(Object value) {
		if ( _size < _capacity ) _table[_size++] = value;
		else {
			resize();
			addElement(value);
		}
	}

	/**
	 * Returns null for any index outside 0 to size minus one.
	 */
	public Object elementAt(int id) {
		if (!isEmpty() && (id >= 0) && (id < _size)) return _table[id];
		return null;
	}
	public boolean isEmpty() {
		return _size <= 0;
	}
	public int size() {
		return _size;
	}

	private void resize() {
		Object[] temp = new Object[_capacity+_increment];
		System.arraycopy(_table, 0, temp, 0, _capacity);
		_table = null;
		_table = temp;
		_capacity += _increment;
	}

}
