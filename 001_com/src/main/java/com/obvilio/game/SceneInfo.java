/*
 * Holds a table of DataInfo records keyed by integer ids and writes it to, or reads it from, a
 * byte stream. The layout is a presence byte, a count byte, then for each entry a key byte
 * followed by what DataInfo writes. Load and save must keep that layout in step.
 */
package com.obvilio.game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public class SceneInfo {

	private Hashtable _sceneInfo;

	public SceneInfo() {
		_sceneInfo = new Hashtable();
		if (_sceneInfo == null) {
			_sceneInfo = new Hashtable();
		}
	}

	protected void addDataInfo(int key, DataInfo dataInfo) {
		// Keys are boxed Integers, so getSceneInfo(int) matches entries by value.
		_sceneInfo.put(new Integer(key), dataInfo);
	}

	protected Hashtable getSceneInfo() {
		return _sceneInfo;
	}

	protected Object getSceneInfo(int id) {
		return _sceneInfo.get(new Integer(id));
	}

	/**
	 * 载入。若该对象原有数据，将清空原有数据，采用直接覆盖方式 <br>
	 * 
	 * @param inputStream
	 */
	protected void load(InputStream inputStream) {
		DataInputStream dis = new DataInputStream(inputStream);
		try {
			// A zero first byte leaves the current table untouched rather than clearing it.
			if (dis.readByte() != 0) {// has info
				int num = dis.readByte();

				// Records are parsed into a separate table first, and the live table is replaced
				// only after all of them are read, so a failure mid-stream keeps the old data.
				Hashtable loaded = new Hashtable();
				Integer key;
				DataInfo value;
				for (int i = 0; i < num; i++) {
					key = new Integer(dis.readByte());
					value = new DataInfo();
					// 读存其他信息
					value.load(dis);
					loaded.put(key, value);
				}
				if (_sceneInfo == null) {
					_sceneInfo = new Hashtable();
				} else {
					_sceneInfo.clear();
				}
				Enumeration loadedKeys = loaded.keys();
				while (loadedKeys.hasMoreElements()) {
					Object k = loadedKeys.nextElement();
					_sceneInfo.put(k, loaded.get(k));
				}
				if (dis != null) {
					// Closing the DataInputStream also closes the caller's stream; this happens
					// only on the has-data path.
					dis.close();
					dis = null;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * @param outputStream
	 */
	protected void save(OutputStream outputStream) {

		DataOutputStream dos = new DataOutputStream(outputStream);

		try {
			Enumeration enumeration;
			if (_sceneInfo == null) {
				dos.writeByte(0);// no data
			} else {
				dos.writeByte(1);// has data
				enumeration = _sceneInfo.keys();

				// The size and each key are written as a single byte holding the low 8 bits of the
				// int.
				dos.writeByte(_sceneInfo.size());
				Integer key;
				DataInfo value;
				while (enumeration.hasMoreElements()) {
					key = (Integer) enumeration.nextElement();
					value = (DataInfo) _sceneInfo.get(key);

					dos.writeByte(key.byteValue());

					// save other data
					value.save(dos);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * 重置 clear
	 */
	protected void reset() {
		// The table is emptied but kept, so a later save writes a has-data byte followed by a zero
		// count.
		if (_sceneInfo != null) {
			_sceneInfo.clear();
		}
	}
}
