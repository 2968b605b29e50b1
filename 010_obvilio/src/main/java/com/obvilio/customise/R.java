package com.obvilio.customise;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class R {
	
	/**
	 * 读取资源信息的方法类
	 */
	
	/** 1字节缓冲 **/
	private static byte[] onebyte = new byte[1];
	public static byte readByte(InputStream is) throws IOException {
		is.read(onebyte);
		return onebyte[0];
	}
	public static int changeInt(byte[] buf, int offset, int counts) {
		int ret = 0;
		for (int i=0; i<counts; i++) {
			ret <<= 8;
			ret += buf[i+offset];
			if ( buf[i+offset] < 0 ) ret += 256;
		}
		return ret;
	}
	
    /** 2字节缓冲 **/
    private static byte[] twobytes = new byte[2];
    public static int readInt(byte[] data, int offset, int counts) {
        int rtValue = 0;
        for (int k = counts - 1; k >= 0; k--) {
            rtValue = (rtValue << 8) + (data[k + offset]);
            if (data[k + offset] < 0)
                rtValue += 0x100;
        }
        return rtValue;
    }
    /** 4字节缓冲 **/
    private static byte[] fourbytes = new byte[4];
    public static int readIntCaptor(byte[] data, int offset, int counts) {
        int rtValue = 0;
        for (int k = counts - 1; k >= 0; k--) {
        	rtValue <<= 8;
            if ( k == (counts-1) ) rtValue |= data[offset];
            else rtValue |= (data[counts - 1 - k + offset] & 0xFF);
        }
        return rtValue;
    }
    /** 逆序读取整数,最高字节带符号 **/
    public static int reversedReadInt(byte[] data, int offset, int counts) {
        int rtValue = 0;
        for (int k = counts - 1; k >= 0; k--) {
        	rtValue <<= 8;
            if ( k == (counts-1) ) rtValue |= data[k + offset];
            else rtValue |= (data[k + offset] & 0xFF);
        }
        return rtValue;
    }
	
	public static Image loadPng(String str, int index) throws IOException {
		Image img = null;
		if (index >= 0) {
			byte[] buffer = null;
			buffer = readInputData(str, index);
			img = Image.createImage(buffer, 0, buffer.length);
			buffer = null;
			System.gc();
		} else {
			img = Image.createImage(str);
		}
		return img;
	}
	public static DataInputStream openDataInputStream(String name, int id) throws IOException {
		DataInputStream is = null;
		is = new DataInputStream(name.getClass().getResourceAsStream(name));
		if (id >= 0) {
			int count = is.readInt(), thisOffset=0;
			for( int i=0; i<count; i++ ) {
				int value = is.readInt();
				if ( i == id ) thisOffset = value;
			}
			is.skipBytes(thisOffset); // 设置要读取的地址的起始地址到达
		}
		return is;
	}
	public static byte[] readInputData(String name, int id) throws IOException {
		byte[] thisData = null;
		int thisOffset=0, count, thisLength=0;
		DataInputStream is = null;
		is = new DataInputStream(name.getClass().getResourceAsStream(name));
		if (id >= 0) {
			count = is.readInt(); // 一共有几个地址项
			for (int i = 0; i < count; i++) { // 依次读取地址信息
				int value = is.readInt();
				if (i == id)
					thisOffset = value;
				else if (i == id + 1)
					thisLength = value - thisOffset; // 本图的地址信息为下一个地址信息的值减去本图的地址值，即为本图的长度
			}
			is.skipBytes(thisOffset); // 设置要读取的地址的起始地址到达
		} else
			thisLength = is.available();
		thisData = new byte[thisLength]; // 读取本图信息
		is.readFully(thisData); // 读取数据
		is.close(); // 释放资源
		is = null;
		System.gc();
		return thisData;
	}
	public static String readTextFile(String name, int txtType, int[] fontMessage) {
		/*
		 * 文本文件中前6个字节为文本背景、文本颜色、边框颜色、文本横向距离、文本纵向距离，
		 * 第7，8个字节为文本内容的字节长度，后面为双字节unicode方式存储的文本内容
		 */
		byte[] datas = null;
		try {
			datas = readInputData(name, txtType);
		} catch (IOException e) {
			e.printStackTrace();
		}
		String message = null;
		if (datas != null) {
			fontMessage[0] = readInt(datas, 0, 2);// 背景颜色
			fontMessage[1] = readInt(datas, 2, 1);// 文字颜色
			fontMessage[2] = readInt(datas, 3, 1);// 边框颜色
			fontMessage[3] = readInt(datas, 4, 1);// 横向距离
			fontMessage[4] = readInt(datas, 5, 1);// 纵向距离

			int length = readInt(datas, 6, 2) / 2;// 字符串长度
			char[] chs = new char[length];
			for (int i = 0; i < length; i++) {
				chs[i] = (char) readInt(datas, 8 + (i * 2), 2);
			}
			datas = null;
			message = new String(chs);// 内容
			chs = null;
		}
		return message;
	}

}
