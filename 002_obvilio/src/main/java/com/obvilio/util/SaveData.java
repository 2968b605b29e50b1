package com.obvilio.util;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import com.obvilio.game.SaveSlot;

public final class SaveData
{

	private int dataSize;

	private String storeName;

	/** 保存的数据 */
	private byte[] data;

	/** 保存的标志 */
	private byte[] flags;

	/** 保存的变量 */
	private byte[] values;

	/** 保存的槽位 */
	private byte[] slots;

	/** 创建 */
	public static final SaveData open(String storeName, int dataSize) {
		// flags, values and slots start at 50, 150 and 50 bytes. A load that finds records
		// replaces these arrays with the stored ones, lengths included.
		SaveData sd = new SaveData();
		sd.dataSize = dataSize;
		sd.data = new byte[dataSize];
		sd.flags = new byte[50];
		sd.values = new byte[150];
		sd.slots = new byte[50];
		sd.storeName = storeName;
		sd.load();
		return sd;
	}

	/** 读取 */
	public final void load() {
		sync(0);
	}

	/** 保存 */
	public final boolean save() {
		return sync(1);
	}

	/** 清除 */
	public final void reset() {
		// Only the in-memory arrays are cleared. Nothing reaches the store until save() is called.
		sync(2);
	}

	public final int readInt(int start, int len) {
		// This reads little-endian with the top byte sign-extended, matching how writeData stores
		// values.
		return ResourceLoader.bytesToInt(data, start, len);
	}

	public final boolean[] getFlags() {
		boolean[] flags = new boolean[this.flags.length];
		for (int i = 0; i < this.flags.length; i++) {

			if (this.flags[i] == 0) {
				flags[i] = false;
			} else {
				flags[i] = true;
			}
		}
		return flags;
	}

	public final int readValue(int start, int len) {
		return ResourceLoader.bytesToInt(values, start, len);
	}

	public final SaveSlot[] getSlots() {
		// Each slot takes 8 bytes: a present flag of 1, then type, spriteId, spriteIndex, frameIndex,
		// posX, posY and linkedId. Only the first two slots are read. One-byte fields are sign-extended, so
		// stored values above 127 load back negative.
		SaveSlot[] ss = new SaveSlot[2];
		for (int i = 0; i < ss.length; i++) {
			if (ResourceLoader.bytesToInt(slots, 0 + i * 8, 1) == 1) {
				// 存在
				ss[i] = new SaveSlot();
				ss[i].type = ResourceLoader.bytesToInt(slots, 1 + i * 8, 1);
				ss[i].spriteId = ResourceLoader.bytesToInt(slots, 2 + i * 8, 1);
				ss[i].spriteIndex = ResourceLoader.bytesToInt(slots, 3 + i * 8, 1);
				ss[i].frameIndex = ResourceLoader.bytesToInt(slots, 4 + i * 8, 1);
				// 坐标以 16 像素为单位保存，读出后转为定点数
				ss[i].posX = (ResourceLoader.bytesToInt(slots, 5 + i * 8, 1) * 16) << 10;
				ss[i].posY = (ResourceLoader.bytesToInt(slots, 6 + i * 8, 1) * 16) << 10;
				ss[i].linkedId = ResourceLoader.bytesToInt(slots, 7 + i * 8, 1);
			}
		}
		return ss;
	}

	public final void setSlots(SaveSlot[] ss) {
		for (int i = 0; i < ss.length; i++) {
			if (ss[i] != null) {
				slots[0 + i * 8] = (byte) 1;
				slots[1 + i * 8] = (byte) (ss[i].type & 0xFF);
				slots[2 + i * 8] = (byte) (ss[i].spriteId & 0xFF);
				slots[3 + i * 8] = (byte) (ss[i].spriteIndex & 0xFF);
				slots[4 + i * 8] = (byte) (ss[i].frameIndex & 0xFF);
				// posX and posY are fixed point with 10 fraction bits and are stored as whole 16-pixel
				// units. posX = 50 << 10 saves 3 and loads back as 48 << 10.
				slots[5 + i * 8] = (byte) (((ss[i].posX >> 10) / 16) & 0xFF);
				slots[6 + i * 8] = (byte) (((ss[i].posY >> 10) / 16) & 0xFF);
				slots[7 + i * 8] = (byte) (ss[i].linkedId & 0xFF);
			} else {
				slots[0 + i * 8] = (byte) 0;
				slots[1 + i * 8] = (byte) 0;
				slots[2 + i * 8] = (byte) 0;
				slots[3 + i * 8] = (byte) 0;
				slots[4 + i * 8] = (byte) 0;
				slots[5 + i * 8] = (byte) 0;
				slots[6 + i * 8] = (byte) 0;
				slots[7 + i * 8] = (byte) 0;
			}
		}
	}

	/**
	 * This writes little-endian: writeData(0, 2, 0x1234) stores 0x34 then 0x12. A one-byte 200
	 * reads back through readInt as -56.
	 */
	public final void writeData(int start, int len, int value) {
		for (int i = 0; i < len; i++) {
			data[start + i] = (byte) (value & 0xFF);
			value >>>= 8;
		}
	}

	public final void setFlags(boolean[] flags) {
		for (int i = 0; i < flags.length; i++) {

			// This runs once per flag, so flag i takes exactly one byte, at index i.
			for (int k = 0; k < 1; k++) {
				if (flags[i]){
					this.flags[i + k] = 1;
				} else {
					this.flags[i + k] = 0;
				}
			}
		}
	}

	public final void writeValue(int start, int len, int value) {
		for (int i = 0; i < len; i++) {
			values[start + i] = (byte) (value & 0xFF);
			value >>>= 8;
		}
	}

	/**
	 * Mode 0 loads, 1 saves and 2 clears. Records are matched by id: 1 is data, 2 flags, 3 values
	 * and 4 slots. This holds because the first save adds them in that order to an empty store,
	 * where ids start at 1. Any exception is printed and false returned, leaving the arrays as
	 * they were.
	 */
	private boolean sync(int mode) {
		RecordStore rs = null;
		RecordEnumeration re = null;
		try {
			if (mode == 2) {
				clearAll();
			}
			rs = RecordStore.openRecordStore(storeName, true);
			re = rs.enumerateRecords(null, null, false);
			if (re.hasNextElement()) {
				switch (mode) {
				case 0:
					while (true) {
						switch (re.nextRecordId()) {
						case 1:
							data = rs.getRecord(1);
							break;
						case 2:
							flags = rs.getRecord(2);
							break;
						case 3:
							values = rs.getRecord(3);
							break;
						case 4:
							slots = rs.getRecord(4);
							break;
						}
						if (!re.hasNextElement()) {
							break;
						}
					}

					break;
				case 1:
					while (true) {
						switch (re.nextRecordId()) {
						case 1:
							rs.setRecord(1, data, 0, data.length);
							break;
						case 2:
							rs.setRecord(2, flags, 0, flags.length);
							break;
						case 3:
							rs.setRecord(3, values, 0, values.length);
							break;
						case 4:
							rs.setRecord(4, slots, 0, slots.length);
							break;
						}
						if (!re.hasNextElement()) {
							break;
						}
					}

					break;
				}
			} else {
				// With no records yet, a save creates all four, while a load clears the arrays to
				// zero.
				switch (mode) {
				case 1:
					rs.addRecord(data, 0, data.length);
					rs.addRecord(flags, 0, flags.length);
					rs.addRecord(values, 0, values.length);
					rs.addRecord(slots, 0, slots.length);
					break;
				case 0:
					clearAll();
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (re != null) {
				re.destroy();
			}
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return true;
	}

	private void clearAll() {
		for (int i = 0; i < dataSize; i++) {
			data[i] = (byte) 0;
		}
		for (int i = 0; i < flags.length; i++) {
			flags[i] = (byte) 0;
		}
		for (int i = 0; i < values.length; i++) {
			values[i] = (byte) 0;
		}
		for (int i = 0; i < slots.length; i++) {
			slots[i] = (byte) 0;
		}
	}

	private SaveData() {
	}

}
