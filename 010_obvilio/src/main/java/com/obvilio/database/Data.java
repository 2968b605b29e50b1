/*
 * Read access by index to a record's integer and integer-array fields.
 */
package com.obvilio.database;

public interface Data {
	public int getIntItem(int itemId);
	public int[] getArrayItem(int itemId);
}
