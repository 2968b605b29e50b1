/*
 * Lazily builds a single cache of two data tables. Each table is read from /res/<id>.xdb as a
 * one-byte row count followed by rows, each a one-byte id and columns decoded by DataRow.
 * getInstance triggers the one-time load and getRow looks rows up by table and id.
 */
package com.obvilio.data;

import framework.io.ResourceLoader;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

public final class ResourceCache {

	private static ResourceCache instance;

	// column type codes per table: 0 byte, 1 short, 2 int, 3 UTF string, 4 short array
	private static int[][] fieldTypes = { { 3, 3, 2, 1, 0, 1, 0 },
			{ 3, 0, 0, 1, 1, 0 } };

	/**
	 * One Hashtable per table, mapping Integer row id to DataRow; getRow returns null for an id
	 * that is not present, and a repeated id in a file replaces the earlier row.
	 */
	private Hashtable[] tables;

	public static int[] getFieldTypes(int tableId) {
		return fieldTypes[tableId];
	}

	public final DataRow getRow(int tableId, int rowId) {
		return (DataRow) tables[tableId].get(new Integer(rowId));
	}

	public static ResourceCache getInstance() {
		if (instance == null)
			loadTables(2);
		return instance;
	}

	public static void loadTables(int tables) {
		if (instance != null)
			return;
		instance = new ResourceCache();
		if (instance.tables == null)
			instance.tables = new Hashtable[2];

		try {
			int k;
			for (k = 0; k < 2; k++)
				instance.loadTable(k);

		} catch (Exception e) {
		}
	}

	private void loadTable(int tableId) {
		try {
			InputStream resourceStream = ResourceLoader.openStream("/res/" + tableId + ".xdb", -1);
			DataInputStream dis = new DataInputStream(resourceStream);
			byte rows = dis.readByte();
			Hashtable table = new Hashtable();
			int i = 0;
			for (i = 0; i < rows; i++) {
				DataRow row = new DataRow();
				int id = dis.readByte();
				table.put(new Integer(id), row.read(dis, tableId));
			}
			resourceStream.close();
			// The table is stored only after a full read, so a failed load leaves its slot null.
			tables[tableId] = table;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
