/*
 * Saves and loads single byte-array records in three record stores chosen by an index of 0, 1 or
 * 2, and counts the records in the first two stores. A save overwrites the first record of its
 * store, or adds one if the store is empty, so a store written only here holds at most one record.
 * Every method opens its store with create set to true, so reading or counting a missing store
 * creates it empty. Errors are printed and turned into a result of 0, false or null.
 */
package com.obvilio.util;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class RMSRecord {
	
	private static final String RECORD_NAME = "swordmanRPG";		//存储盒名字
	private static final String RECORD_NAME1 = "swordmanRPG1";		//存储盒名字1
	private static final String RECORD_NAME2 = "good";			//存储盒名字2
	
	/** 得到记录个数 */
	public int getRecordNum()
	{
		// Sums only the first two stores; store 2 is never counted. Any failure returns 0 rather
		// than a partial sum.
		int num = 0;
		RecordStore _recordStore = null;				//存储盒声明
		
		try {
			_recordStore =  RecordStore.openRecordStore(RECORD_NAME, true);
			num = _recordStore.getNumRecords();
			_recordStore.closeRecordStore();
			_recordStore = null;
			
			_recordStore =  RecordStore.openRecordStore(RECORD_NAME1, true);
			num += _recordStore.getNumRecords();
			_recordStore.closeRecordStore();
			_recordStore = null;
			
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
		
		return num;
	}
	
	/**
	 * 得到记录库的个数,传入0得到记录库1中纪录的个数 
	 */
	public int getRecordNum(int num)
	{
		// A num other than 0 or 1 matches no case and returns -1; an error while opening or
		// reading a store returns 0.
		int recordNum = -1;
		RecordStore _recordStore = null;				//存储盒声明
		
		switch(num)
		{
		case 0:
			try {
				_recordStore =  RecordStore.openRecordStore(RECORD_NAME, true);
				recordNum = _recordStore.getNumRecords();
				_recordStore.closeRecordStore();
				_recordStore = null;
				
			} catch (Exception e) {
				e.printStackTrace();
				return 0;
			}
			break;
		case 1:
			try {	
				_recordStore =  RecordStore.openRecordStore(RECORD_NAME1, true);
				recordNum = _recordStore.getNumRecords();
				_recordStore.closeRecordStore();
				_recordStore = null;
				
			} catch (Exception e) {
				e.printStackTrace();
				return 0;
			}
			break;
		}
		return recordNum;
	}
	
	/**
	 * 保存数据
	 */
	public final boolean saveData(byte[] data,int num) {
		String storage = null;
		RecordStore _recordStore = null;				//存储盒声明
		
		RecordEnumeration re = null;
		// num must be 0, 1 or 2. Otherwise storage stays null, opening fails, the error is
		// printed and false is returned.
		switch( num)
		{
			case 0 :
				storage = RECORD_NAME;
				break;
				
			case 1:
				storage = RECORD_NAME1;
				break;
				
			case 2:
				storage = RECORD_NAME2;
				break;				
		}

		try {
			_recordStore = RecordStore.openRecordStore(storage, true);

			// With no filter or comparator the enumeration order is left to the record store
			// implementation; whichever record comes first is the one overwritten.
			re = _recordStore.enumerateRecords(null, null, false);
			
			if( re.hasNextElement() )
			{
				_recordStore.setRecord( re.nextRecordId(), data, 0, data.length);
			}
			
			else
			{
				_recordStore.addRecord(data, 0, data.length);
			}
			re.destroy();
			_recordStore.closeRecordStore();
			_recordStore = null;
			re = null;

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			close(re, _recordStore);
		}
		return true;
	}

	/**
	 * 清除数据库
	 */
	public final void clearData() {
		// Deletes only the first store; stores 1 and 2 and their records stay in place.
		try {
			RecordStore.deleteRecordStore(RECORD_NAME);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * 读取数据
	 * 
	 * @param num
	 *            需要读取的记录库编号
	 * @return 数据
	 */
	public byte[] loadData(int num) {
		String storage = null;
		RecordStore _recordStore = null;				//存储盒声明
		
		// An index outside 0 to 2 leaves storage null, so the open fails, the error is printed and
		// null is returned.
		switch( num)
		{
			case 0 :
				storage = RECORD_NAME;
				break;
				
			case 1:
				storage = RECORD_NAME1;
				break;
				
			case 2:
				storage = RECORD_NAME2;
				break;				
		}
		
		byte[] ret = null;
		RecordEnumeration re = null;

		try {
			_recordStore = RecordStore.openRecordStore(storage, true);
			re = _recordStore.enumerateRecords(null, null,
					false);
			// Returns the first record found, or null when the store is empty; a store that did
			// not exist is created empty and also gives null.
			if (re.hasNextElement()) {
				ret = re.nextRecord();
			}
			re.destroy();
			re = null;
			_recordStore.closeRecordStore();
			_recordStore = null;

		} catch (Exception e) {
			e.printStackTrace();
			ret = null;
		} finally {
			close(re, _recordStore);
		}
		return ret;
	}

	/** Releases what an error left open; both are null after a read or save that went through. */
	private static void close(RecordEnumeration re, RecordStore recordStore) {
		try {
			if (re != null) re.destroy();
		} catch (Exception e) {
		}
		try {
			if (recordStore != null) recordStore.closeRecordStore();
		} catch (Exception e) {
		}
	}
}
