/*
 * Small map kept in two parallel arrays searched linearly, matching keys by identity or equals.
 * Removed slots become null and are reused by later puts, and the arrays grow by ten slots when no
 * free slot is left.
 */
package com.obvilio.customise;

public final class LittleHashtable {
	
	/**
	 * 小量偏静态类使用的Hashtable
	 */
	
	private Object[] _keys;
	private Object[] _table;
	private int _capacity;
	
    public LittleHashtable(int capacity) {
    	_capacity = capacity;
    	_keys = new Object[_capacity];
    	_table = new Object[_capacity];
    }
    
    /**
     * Replaces the value of an existing key in place, else fills the first null slot; when full it
     * grows and retries, so with capacity 2 full the new entry lands in slot 2 of a 12-slot array.
     * Always returns true.
     */
    public boolean put(Object key, Object value) {
		int containsKeyID = containsKey2d(key);
		if ( containsKeyID >= 0 ) {
			_keys[containsKeyID] = key;
			_table[containsKeyID] = value;
			return true;
		} else {
			for (int i=0; i<_capacity; i++) {
				if ( _keys[i] == null ) {
					_keys[i] = key;
					_table[i] = value;
					return true;
				}
			}
			resize();
			return put(key, value);
		}
    }
    public boolean remove(Object key) {
		for (int i=0; i<_capacity; i++) {
			if ( _keys[i] != null ) {
				if ( (_keys[i] == key) || _keys[i].equals(key) ) {
					_keys[i] = null;
					_table[i] = null;
					return true;
				}
			}
		}
		return false;
    }
    
    public boolean containsKey(Object key) {
		for (int i=0; i<_capacity; i++) {
			if ( _keys[i] != null ) {
				if ( (_keys[i] == key) || _keys[i].equals(key) ) return true;
			}
		}
		return false;
    }
    
    private int containsKey2d(Object key) {
		for (int i=0; i<_capacity; i++) {
			if ( _keys[i] != null ) {
				if ( (_keys[i] == key) || _keys[i].equals(key) ) return i;
			}
		}
		return -1;
    }
    
    public Object get(Object key) {
		for (int i=0; i<_capacity; i++) {
			if ( _keys[i] != null ) {
				if ( (_keys[i] == key) || _keys[i].equals(key) ) return _table[i];
			}
		}
		return null;
    }
    
    /**
     * Copies both arrays into ones ten longer and sets _capacity to the new length.
     */
    private void resize() {
    	int temp = 10;
    	Object[] tempKeys = new Object[_keys.length+temp];
    	Object[] tempTable = new Object[_table.length+temp];
        System.arraycopy(_keys, 0, tempKeys, 0, _keys.length);
        System.arraycopy(_table, 0, tempTable, 0, _table.length);
    	_keys = null;
    	_table = null;
        _keys = tempKeys;
        _table = tempTable;
        _capacity = _keys.length;
    }

}
