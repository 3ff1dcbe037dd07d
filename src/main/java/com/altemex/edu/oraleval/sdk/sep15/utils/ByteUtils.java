/*
 * Converts ints to and from four big-endian bytes over streams, buffers and arrays, and wraps a
 * single value in a new mutable map.
 */
package com.altemex.edu.oraleval.sdk.sep15.utils;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;

public class ByteUtils {
	public static HashMap<String, Object> toSingletonMap(Object o, String key) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put(key, o);
		return map;
	}
	
	public static void writeInt(int i, OutputStream bos) throws IOException {
		// ~0xFFFFFF is 0xFF000000. The arithmetic shift may leave sign bits, but
		// OutputStream.write keeps only the low 8 bits, so 0x01020304 writes 01 02 03 04.
		bos.write((~0xFFFFFF & i) >> 24);
		bos.write((0x00FF << 16 & i) >> 16);
		bos.write(((0x0000FF << 8 ) & i) >> 8);
		bos.write(((0x000000FF) & i) >> 0);
	}
	
	public static void putInt(int i, ByteBuffer dst) {
		dst.put((byte) ((~0xFFFFFF & i) >> 24));
		dst.put((byte) ((0x00FF << 16 & i) >> 16));
		dst.put((byte) (((0x0000FF << 8 ) & i) >> 8));
		dst.put((byte) (((0x000000FF) & i) >> 0));
	}
	
	public static int readInt(ByteBuffer src) {
		byte[] ba = new byte[4];
		for (int i = 0; i < ba.length; ++i) {
			ba[i] = src.get();
		}
		return readIntAt(ba, 0);
	}
	
	/**
	 * Reads b[offset] to b[offset+3]. Each byte is masked with 0xFF before shifting, so a negative
	 * byte does not spread its sign bits.
	 */
	public static int readIntAt(byte[]b, int offset) {
		return  ((b[0+offset] & 0xFF) << 24) | ((b[1+offset] & 0xFF) << 16) | ((b[2+offset] & 0xFF) << 8) | ((b[3+offset] & 0xFF) << 0);
	}
}
