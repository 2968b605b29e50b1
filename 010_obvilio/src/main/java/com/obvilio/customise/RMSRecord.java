/*
 * Saves and loads game progress in three record-store slots, each holding one record that starts
 * with four ints for the save menu (level, hour, minute, scenario) followed by the scene's own
 * data. saveGame writes that header through saveRmsUIProperty and then the scene; loadGame skips
 * the header and hands the rest to the scene. loadRmsUIProperty reads only the header into the
 * static per-slot arrays the menu shows, and the private instance _rms carries the store access
 * methods.
 */
package com.obvilio.customise;

import com.obvilio.game.GameMainLogic;
import com.obvilio.game.Scene;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * 进度保存管理<br/>
 */
public class RMSRecord {

	private static RMSRecord _rms = new RMSRecord();

	/** 获取当前记录个数 **/
	public int getRecordNum(int recordID) {
		String recordName = null;
		// Slots 0, 1 and 2 map to three store names; opening with create set to true means a
		// missing store is created and counts 0 records.
		switch (recordID) {
		case 0:
			recordName = "Adventure";
			break;
		case 1:
			recordName = "Adventure1";
			break;
		case 2:
			recordName = "Adventure2";
			break;
		}
		RecordStore rs = null;
		int recordNum = 0;
		try {
			rs = RecordStore.openRecordStore(recordName, true);
			recordNum = rs.getNumRecords();
			rs.closeRecordStore();
		} catch (Exception err) {
			err.printStackTrace();
			// Any failure reports zero records, so the slot looks empty.
			recordNum = 0;
		}
		rs = null;
		return recordNum;
	}

	/** RMS文件内保存信息-Start **/
	/** 存储记录 **/
	public final void saveData(byte[] data, int recordID) {
		RecordStore rs = null;
		String recordName = null;
		switch (recordID) {
		case 0:
			recordName = "Adventure";
			break;
		case 1:
			recordName = "Adventure1";
			break;
		case 2:
			recordName = "Adventure2";
			break;
		}
		try {
			rs = RecordStore.openRecordStore(recordName, true);
			// Only the first record is used: it is overwritten when present, else added, so each
			// store keeps one save.
			RecordEnumeration re = rs.enumerateRecords(null, null, false);
			if (re.hasNextElement())
				rs.setRecord(re.nextRecordId(), data, 0, data.length);
			else
				rs.addRecord(data, 0, data.length);
			re.destroy();
			rs.closeRecordStore();
			rs = null;
			re = null;
		} catch (Exception err) {
			close(rs);
			err.printStackTrace();
			// Rethrown so that saveGame skips marking the slot as existing.
			throw new RuntimeException(err.toString());
		}
	}

	/** Closes a store that an error left open. */
	private static void close(RecordStore rs) {
		if (rs != null) {
			try {
				rs.closeRecordStore();
			} catch (Exception closeErr) {
			}
		}
	}

	/** 读取记录 **/
	public byte[] loadData(int recordID) {
		RecordStore rs = null;
		RecordEnumeration re = null;
		String recordName = null;
		switch (recordID) {
		case 0:
			recordName = "Adventure";
			break;
		case 1:
			recordName = "Adventure1";
			break;
		case 2:
			recordName = "Adventure2";
			break;
		}
		// Stays null when the store is empty or any store call fails.
		byte[] data = null;
		try {
			rs = RecordStore.openRecordStore(recordName, true);
			re = rs.enumerateRecords(null, null, false);
			if (re.hasNextElement())
				data = re.nextRecord();
			re.destroy();
			rs.closeRecordStore();
			rs = null;
			re = null;
		} catch (Exception error) {
			close(rs);
			data = null;
		}
		return data;
	}
	
	/** 存储记录-输入存储位置 **/
	public static final void saveGame(int recordID) {
		// Header and scene data are built in one in-memory buffer before the single store write,
		// so a failure while building them writes nothing.
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream os = new DataOutputStream(baos);
			/** 存储主菜单使用信息 **/
			saveRmsUIProperty(recordID, os);
			/** 存储数据 **/
			(Scene.getInstance()).save(os);
			/** 保存RMS文件 **/
			_rms.saveData(baos.toByteArray(), recordID);
			_existRms[recordID] = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/** 读取记录-输入存储位置 **/
	public static final boolean loadGame(int recordID) {
		try {
			boolean isGetData = isExistRecord(recordID);
			// With no record, resetGame runs and false is returned without touching the scene.
			if (!isGetData) {
				resetGame();
				return false;
			}
			/** 读取RMS文件 **/
			ByteArrayInputStream bais = new ByteArrayInputStream(_rms.loadData(recordID));
			// The first four ints are the menu header and are skipped here; their count must match
			// saveRmsUIProperty.
			DataInputStream is = new DataInputStream(bais);
			/** 读取主菜单使用信息 **/
			is.readInt();
			is.readInt();
			is.readInt();
			is.readInt();
			/** 读取数据 **/
			(Scene.getInstance()).load(is);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	/** RMS文件内保存信息-End **/
	
	/** 保存主菜单需要使用的信息-Start **/
	/** 更新是否有存储记录信息 **/
	public static boolean[] _existRms = new boolean[3];
	public static int[] _rmsGameSceneID = new int[3];
	public static int[] _rmsGameTimeHour = new int[3];
	public static int[] _rmsGameTimeMinut = new int[3];
	public static int[] _rmsGameScenario = new int[3];

	/** 读取各存档的主菜单信息 **/
	public static final boolean loadRmsUIProperty() {
		try {
			/** 进入页面需要从RMS中读取信息 **/
			for ( int i=0; i<3; i++ ) {
				// Slots without a record keep their earlier values, including their _existRms
				// flag.
				boolean isGetData = isExistRecord(i);
				if (isGetData) {
					_existRms[i] = true;
					/** 读取RMS文件 **/
					ByteArrayInputStream bais = new ByteArrayInputStream(
							_rms.loadData(i));
					DataInputStream is = new DataInputStream(bais);
					_rmsGameSceneID[i] = is.readInt();
					_rmsGameTimeHour[i] = is.readInt();
					_rmsGameTimeMinut[i] = is.readInt();
					_rmsGameScenario[i] = is.readInt();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Updates the cached menu values for the slot first, then writes them in the order
	 * loadRmsUIProperty reads them: level, hour, minute, scenario. Write errors are only printed,
	 * and true is returned either way.
	 */
	public static final boolean saveRmsUIProperty(int recordID,DataOutputStream os) {
		_rmsGameTimeHour[recordID] = (GameMainLogic.getInstance()).returnTimeArray()[0];
		_rmsGameTimeMinut[recordID] = (GameMainLogic.getInstance()).returnTimeArray()[1];
		_rmsGameSceneID[recordID] = (Scene.getInstance()).getGameLogic().getLevel();
		_rmsGameScenario[recordID] = GameMainLogic._gameScenario;
		try {
			os.writeInt((Scene.getInstance()).getGameLogic().getLevel());
			os.writeInt(_rmsGameTimeHour[recordID]);
			os.writeInt(_rmsGameTimeMinut[recordID]);
			os.writeInt(GameMainLogic._gameScenario);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return true;
	}

	/** 保存主菜单需要使用的信息-End **/
	/** 是否存在记录 **/
	public static final boolean isExistRecord(int recordID) {
		if (_rms.getRecordNum(recordID) > 0)
			return true;
		else
			return false;
	}
	public static final void resetGame() {
	}

}
