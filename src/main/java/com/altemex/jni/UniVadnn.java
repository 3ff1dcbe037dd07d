/*
 * Wraps a voice-activity-detection handle. The constructor checks that the working directory
 * exists, obtains a handle and sets the wait-time and sensitivity options; deal feeds audio
 * through the handle, reset clears its state and release frees it. The static uniVad methods pass
 * the handle straight to vadnn, and isInit records whether the handle is live, though only
 * uniVadSetOption(int, Object) checks it.
 */
package com.altemex.jni;

import android.util.Log;

import com.altemex.edu.oraleval.sdk.sep15.OralEvalSDKFactory;

import cn.yunzhisheng.vadnn;

import java.io.File;

public class UniVadnn {
	private boolean isInit = false;
	private long handle;

	static {
		Log.e("load is or not?", "yes");
		// libvadnn is not shipped: the uniVad* functions below are served by its Java stand-in cn.yunzhisheng.vadnn
	}

	public static class VADInitFailException extends Exception {

	}

	public UniVadnn(Object config, int sensitivity, int waitTime) throws VADInitFailException {
		if (!new File(OralEvalSDKFactory.WORKINGDIRFILE).exists())
			throw new VADInitFailException();
		Log.d("UniVadnn", OralEvalSDKFactory.WORKINGDIRFILE);
		handle = uniVadInit(OralEvalSDKFactory.WORKINGDIRFILE, config);
		// -1 from init means failure, so the constructor throws and isInit stays false.
		if (handle == -1)
			throw new VADInitFailException();
		isInit = true;
		// Option 0 receives the wait time and option 2 the sensitivity, both as decimal strings.
		uniVadSetOption(handle, 0, String.valueOf(waitTime));
		uniVadSetOption(handle, 2, String.valueOf(sensitivity));

	}

	/**
	 * Null data is ignored; otherwise its toString value is sent only while initialized.
	 */
	public void uniVadSetOption(int command, Object data) {
		if (data == null)
			return;
		if (isInit())
			uniVadSetOption(handle, command, data.toString());
	}

	public int deal(byte[] data) {
		// Always passes 320 as the length, whatever data.length is.
		return uniVadProcess(handle, data, 320);
	}

	public void release() {
		uniVadFree(handle);
		isInit = false;
	}

	public static long uniVadInit(String workingDir, Object cfgObj) { return vadnn.uniVadInit(workingDir, cfgObj); }
	public static int uniVadReset(long handle) { return vadnn.uniVadReset(handle); }
	public static int uniVadFree(long handle) { return vadnn.uniVadFree(handle); }
	public static int uniVadProcess(long handle, byte[] speechData, int len) { return vadnn.uniVadProcess(handle, speechData, len); }
	public static int uniVadSetOption(long handle, int opt, String val) { return vadnn.uniVadSetOption(handle, opt, val); }

	public void reset() {
		uniVadReset(handle);
	}

	public boolean isInit() {
		return isInit;
	}
}
