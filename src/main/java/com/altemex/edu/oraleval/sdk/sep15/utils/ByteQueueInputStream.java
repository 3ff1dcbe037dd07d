/*
 * Turns a queue of byte chunks pushed with append into an InputStream whose reads never block.
 * Reads drain from the head chunk and split it when a read asks for less than the whole chunk. The
 * ended flag is only set and reported for callers; reads return -1 whenever the queue is empty,
 * whether or not markEnded was called.
 */
package com.altemex.edu.oraleval.sdk.sep15.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;

public class ByteQueueInputStream extends InputStream {
	private LinkedList<byte[]> chunks = new LinkedList<byte[]>();
	
	boolean ended = false;
	public void markEnded() {
		this.ended = true;
	}
	
	public boolean isEnded() {
		return ended;
	}
	
	/**
	 * When the whole array is given, the caller's array is queued as it is and must not be
	 * modified afterwards; a subrange is copied.
	 */
	public void append(byte[] b, int offset, int length) {
		byte[] ba;
		if (offset != 0 || length < b.length) {
			ba = new byte[length];
			System.arraycopy(b, offset, ba, 0, length);
		} else {
			ba = b;
		}
		chunks.add(ba);
	}
	
	/** 
	 * 只返回当前已维护的字节，不阻塞。
	 * @see java.io.InputStream#available()
	 */
	@Override
	public int available() {
		int total = 0;
		for (byte[] c : chunks) {
			total += c.length;
		}
		return total;
	}

	@Override
	public int read() throws IOException {
		byte[] ba = new byte[1];
		int ret = read(ba, 0, 1);
		if (ret == 1) {
			return ba[0] & 0xFF;
		} else {
			return ret;
		}
	}
	
	@Override
	public int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	}
	
	/**
	 * 从当前已维护的bytes中解析，不阻塞；
	 * 读取字节的数量可能小于len
	 */
	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int retLen = 0;
		if (chunks.size() <= 0) {
			return -1;
		}
		// For example, a 10-byte head chunk with len 4 copies 4 bytes, replaces the head with the
		// 6-byte remainder and returns 4.
		while (len > 0 && chunks.size() > 0) {
			byte[] ba = chunks.get(0);
			if (ba.length <= len) {
				System.arraycopy(ba, 0, b, off, ba.length);
				chunks.remove(0);
				len -= ba.length;
				off += ba.length;
				retLen += ba.length;
			} else {
				System.arraycopy(ba, 0, b, off, len);
				byte[] remain = new byte[ba.length - len];
				System.arraycopy(ba, len, remain, 0, ba.length - len);
				chunks.set(0, remain);
				retLen += len;
				len = 0;
			}
		}
		return retLen;
	}
	
	@Override
	public long skip(long n) throws IOException {
		throw new IOException("not supported skip");
	}
	
	@Override
	public synchronized void mark(int readlimit) {
	}
	
	/**
	 * always throws IOException("not supported reset");
	 */
	@Override
	public synchronized void reset() throws IOException {
		throw new IOException("not supported reset");
	}
	
	@Override
	public void close() throws IOException {
		// Dropping the queued chunks makes later reads return -1 and available return 0.
		this.chunks.clear();
	}
	
	@Override
	public boolean markSupported() {
		return false;
	}
}
