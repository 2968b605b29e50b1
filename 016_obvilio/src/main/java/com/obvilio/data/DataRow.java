/*
 * Holds one record's column values, decoded by read using the table's type codes from
 * ResourceCache and then fetched by index.
 */
package com.obvilio.data;

import java.io.DataInputStream;
import java.io.IOException;

public final class DataRow {

	private Object[] values;

	public final int getInt(int col) {
		if (col >= values.length)
			System.out.print("越界数据：" + col);

		// Parsing the value's text lets getInt accept a Byte, Short, Integer or numeric String
		// column alike.
		return Integer.parseInt(values[col].toString());
	}

	public final String getString(int col) {
		if (col >= values.length)
			System.out.print("越界数据：" + col);
		return (String) values[col];
	}

	public final DataRow read(DataInputStream resourceStream, int tableId) {
		int[] fields = ResourceCache.getFieldTypes(tableId);
		values = new Object[fields.length];
		try {
			for (int i = 0; i < fields.length; i++) {
				switch (fields[i]) {
				case 0:
					values[i] = new Byte(resourceStream.readByte());
					break;
				case 1:
					values[i] = new Short(resourceStream.readShort());
					break;
				case 2:
					values[i] = new Integer(resourceStream.readInt());
					break;
				case 3:
					values[i] = resourceStream.readUTF();
					break;
				case 4:
					// Array columns carry a one-byte element count followed by that many shorts.
					int[] array = new int[resourceStream.readByte()];
					for (int j = 0; j < array.length; j++) {
						array[j] = resourceStream.readShort();
					}
					values[i] = array;
					break;
				}
			}
		} catch (IOException e) {
			// On a read error the remaining columns stay null, yet the row is still returned.
			e.printStackTrace();
		}
		return this;
	}
}
