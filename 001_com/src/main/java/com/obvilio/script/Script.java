package com.obvilio.script;

import com.obvilio.util.StreamReader;

import java.io.IOException;
import java.io.InputStream;

/**
 * A script buffer with a read cursor. Byte 0 holds the version, and reading starts at offset 1.
 */
public final class Script {


	/* 版本*/
	private int _version;
	/* 当前读取字符的位置*/
	private int _offset;
	/* 脚本内容*/
	private byte[] _bin2code;
	/*  初始位置*/
	private static final int C_SCRIPT_INIT_PTR = 1;

	/**
	 * open script file
	 * @param pFilePath
	 * @param superkey
	 * @return true
	 */
	public boolean openFile(String pFilePath, int superkey) {
		_bin2code = null;
		_bin2code = StreamReader.readDataFile(pFilePath, superkey);
		// Assumes a non-empty buffer. reset then places the cursor past the version byte.
		_version = _bin2code[0];
		reset();
		return true;
	}

	/**
	 * open a script from the bytes of a scripts file
	 * @param arrayBin   scripts file bytes
	 * @param superkey decrypt code
	 * @return true
	 */
	public boolean openFile(byte[] arrayBin, int superkey) {
		_bin2code = null;
		_bin2code = StreamReader.readDateByArray(arrayBin, superkey);
		_version = _bin2code[0];
		reset();
		return true;
	}

	/**
	 * @param pFilePath  scripts file name
	 * @return 	true, or false if reading failed
	 */
	public boolean openFile(String pFilePath) {
		InputStream inputStream = null;
		try {
			// The resource is resolved through the String class, so a relative path resolves
			// against java.lang. A failure is printed and returns false.
			inputStream = pFilePath.getClass().getResourceAsStream(pFilePath);
			int size = StreamReader.readInt(inputStream);
			_bin2code = new byte[size];
			StreamReader.readFully(inputStream, _bin2code);
			_version = _bin2code[0];
			reset();
			if (inputStream != null) {
				inputStream.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * read size,then read bytes from inputstream. inputstream is constains a scripts file
	 * @param is
	 * @return Script, or null if reading failed
	 */
	public static Script readScript(InputStream is) {
		Script script = new Script();

		try {
			int readBoyd = StreamReader.readInt(is);
			script._bin2code = new byte[readBoyd];
			// A stream that ends early returns null rather than a partially filled script.
			if (StreamReader.readFully(is, script._bin2code) != readBoyd) {
				return null;
			}
			script._version = script._bin2code[0];
			script.reset();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return script;
	}

	/**
	 * copy scripts file to a inner array
	 * @param data
	 * @return true
	 */
	public boolean readScript(byte[] data) {
		// Neither _version nor the cursor is updated here, so the caller must call reset before
		// reading.
		_bin2code = new byte[data.length];
		System.arraycopy(data, 0, _bin2code, 0, data.length);
		return true;
	}


	/**
	 * reset the script ptr to the 1
	 */
	public void reset() {
		_offset = C_SCRIPT_INIT_PTR;
	}

	/**
	 * skip num bytes
	 * @param step
	 * @return number of bytes actually skipped
	 */
	public int skip(int step) {
		final int length = this._bin2code.length;
		// The cursor never moves past the end. For example, with length 10, offset 8 and step 5,
		// only 2 bytes are skipped.
		if (this._offset + step >= length) {
			step = length - this._offset;
		}
		this._offset += step;
		return step;
	}

	/**
	 * @return offset
	 */
	public int getPtr() {
		return this._offset;
	}

	/**
	 * set the offset
	 * @param ptr offset value to set
	 */
	public void setPtr(int ptr) {
		this._offset = ptr;
	}

	public boolean isEnd() {
		final int length = this._bin2code.length;
		if (this._offset >= length) {
			return true;
		}
		return false;
	}

	/**
	 * read a integer from the loaded file
	 * @param size
	 * @return int value
	 */
	public int getInt(int size) {
		// Reads at the current cursor before advancing it by size.
		int value = StreamReader.readInt(_bin2code, this._offset, size);
		skip(size);
		return value;
	}

	/**
	 * read a boolean from the loaded file
	 * @return boolean value
	 */
	public boolean getBoolean() {
		// Bytes are signed, so values 0x80 to 0xFF read as false.
		boolean value = _bin2code[this._offset] > 0 ? true : false;
		skip(1);
		return value;
	}

	/**
	 * read a string from the loaded file
	 * @return string value
	 */
	public String getString() {
		int temp = this._offset;

		// 2-byte length in bytes, followed by 2-byte characters
		int size = StreamReader.readInt(_bin2code, temp, 2);
		temp += 2;
		// size counts bytes, so size 6 yields 3 characters and the cursor advances 8. An odd size
		// drops its last byte from the text, yet that byte is still skipped.
		StringBuffer stringBuffer = new StringBuffer(size / 2);
		for (int i = 0; i < (size / 2); i++) {
			stringBuffer.append((char) StreamReader.readInt(_bin2code, temp, 2));
			temp += 2;
		}
		String stringValue = stringBuffer.toString();
		stringBuffer = null;
		skip(size + 2);
		return stringValue;
	}

	// 得到读取到的脚本配置表版本号
	public int getVersion() {
		return _version;
	}
}
