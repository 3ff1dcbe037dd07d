/*
 * Mirrors every log call to android.util.Log. With a positive capacity it also appends a
 * tab-separated line to an in-memory text buffer, which getString hands out before starting over.
 * SETONE swaps the shared instance ONE, so code that cached the old reference keeps writing to it.
 */
package com.altemex.edu.oraleval.sdk.sep15.utils;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogBuffer {
	public static LogBuffer ONE = new LogBuffer(0);
	/**
	 * Debug gives an initial capacity of 100 * 1024; otherwise capacity 0 turns off buffering
	 * while Log output continues.
	 */
	public static synchronized void SETONE(boolean debug) {
		if (debug) {
			ONE = new LogBuffer(100 * 1024);
		} else {
			ONE = new LogBuffer(0);
		}
	}
	
	static final DateFormat DATE_FORMAT = new SimpleDateFormat("MM/dd HH:mm:ss.SSS");
	static final String D = "dbg";
	static final String E = "err";
	static final String I = "inf";
	static final String V = "veb";
	static final String W = "war";
	StringWriter sw = null;
	PrintWriter pw = null;
	private final int _initCap;
	
	public LogBuffer(int initialCapacity) {
		_initCap = initialCapacity;
		this.sw = new StringWriter(_initCap);
		this.pw = new PrintWriter(sw);
	}
	
	/**
	 * The text is captured after the writer is closed, and the reset message is logged after that,
	 * so it is not in the returned string.
	 */
	public synchronized String getString() {
		pw.close();
		String s = sw.getBuffer().toString();
		i("LogBuffer", "to reset");
		
		sw = new StringWriter(_initCap);
		pw = new PrintWriter(sw);
		
		return s;
	}
	
	private synchronized void append(String lvl, String tag, Throwable t, String msg) {
		// The capacity is only an initial size. The StringWriter grows, so buffered text is
		// bounded only by calls to getString.
		if (_initCap <= 0) return;
		
		final long threadID = Thread.currentThread().getId();
		
		// Line layout: thread id, timestamp, level, tag, then the message and stack trace when
		// present, all tab-separated.
		pw.print(threadID);
		pw.print('\t');
		pw.print(DATE_FORMAT.format(new Date()));
		pw.print('\t');
		pw.print(lvl);
		pw.print('\t');
		pw.print(tag);
		if (msg != null) {
			pw.print('\t');
			pw.print(msg);
		}
		
		if (t != null) {
			pw.print('\t');
			t.printStackTrace(pw);
		}
		
		pw.println();
	}
	
	public int d(String tag, String msg) {
		append(D, tag, null, msg);
		return Log.d(tag, msg);
	}
	
	public int d(String tag, String msg, Throwable t) {
		append(D, tag, t, msg);
		return Log.d(tag, msg, t);
	}
	
	public int e(String tag, String msg) {
		append(E, tag, null, msg);
		return Log.e(tag, msg);
	}
	
	public int e(String tag, String msg, Throwable t) {
		append(E, tag, t, msg);
		return Log.e(tag, msg, t);
	}
	
	public int i(String tag, String msg) {
		append(I, tag, null, msg);
		return Log.i(tag, msg);
	}
	
	public int i(String tag, String msg, Throwable t) {
		append(I, tag, t, msg);
		return Log.i(tag, msg, t);
	}
	
	public int v(String tag, String msg, Throwable t) {
		append(V, tag, t, msg);
		return Log.v(tag, msg, t);
	}
	
	public int v(String tag, String msg) {
		append(V, tag, null, msg);
		return Log.v(tag, msg);
	}
	
	public int w(String tag, Throwable t) {
		append(W, tag, t, null);
		return Log.w(tag, t);
	}
	public int w(String tag, String msg, Throwable t) {
		append(W, tag, t, msg);
		return Log.w(tag, msg, t);
	}
	public int w(String tag, String msg) {
		append(W, tag, null, msg);
		return Log.w(tag, msg);
	}
}
