/*
 * Holds one decoded record as an Object array. produceData fills it from a stream in the field
 * layout that GameDB.getType gives for the record's kind, and the getters cast by index.
 */
package com.obvilio.database;

import java.io.DataInputStream;
import java.io.IOException;

public class DataTable implements Data{
	public Object[] _dataTable;											//数据表里的所有数据
	
	public int[] getArrayItem(int itemId) {
		if(itemId >= _dataTable.length){
			System.out.print("越界数据：" + itemId);
		}
		return (int[])_dataTable[itemId];
	}
	
	public int getIntItem(int itemId) {
		if(itemId >= _dataTable.length){
			System.out.print("越界数据：" + itemId);
		}
		// Parses toString, so Byte, Short, Integer and numeric string fields all work; an int[]
		// field throws NumberFormatException.
		return Integer.parseInt(_dataTable[itemId].toString());
	}
	public String getStringItem(int itemId){
		if(itemId >= _dataTable.length){
			System.out.print("越界数据：" + itemId);
		}
		return (String)_dataTable[itemId];
	}

	public Data produceData(DataInputStream dis, int type){
		byte[] dt = GameDB.getType(type);
		
		_dataTable = new Object[dt.length];	//使用动态数据类型

		try {
			// Slot 0 stays null because GameDB.loadData reads the id before this call.
			for(int j = 1; j < dt.length; ++j){//忽略掉主键
				switch(dt[j]){
				case 0://byte
					byte bI = dis.readByte();
					_dataTable[j] = new Byte(bI);

					break;

				case 1://short
					short sI = dis.readShort();
					_dataTable[j] = new Short(sI);

					break;

				case 2://int
					int iI = dis.readInt();
					_dataTable[j] = new Integer(iI);

					break;

				case 3://字符串
					String strI = dis.readUTF();
					_dataTable[j] = strI;

					break;

				case 4://int数组
					// A count byte followed by that many shorts: 2, 10, -5 gives {10, -5}.
					int arrI[] = new int[dis.readByte()];//一维数组
					for(int k = 0; k < arrI.length; ++k){
						arrI[k] = dis.readShort();
					}
					_dataTable[j] = arrI;

					break;

				default:

				}
			}
			
			return this;

		}catch (IOException ex) {
			ex.printStackTrace();
		}
		
		return this;

	}
}
