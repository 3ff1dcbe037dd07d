/*
 * Wraps the native oralEdu engine on its own "offline" handler thread, so every engine call runs
 * on that one thread in the order requests were posted. The public methods only post messages.
 * Outcomes go into a concurrent map that other threads read through getResults: an engine error
 * under "error" and the final text under "result". Because a stored error is never removed, later
 * voice batches stop at once and a stop request is skipped. release posts a last message and then
 * waits for the thread to end.
 */
package com.altemex.edu.oraleval.sdk.sep15.threads;

import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import cn.yunzhisheng.oralEdu;

import com.altemex.edu.oraleval.sdk.sep15.IOralEvalSDK;
import com.altemex.edu.oraleval.sdk.sep15.OralEvalSDKFactory;
import com.altemex.edu.oraleval.sdk.sep15.utils.LogBuffer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class OfflineClient extends WorkerHandler {
	private HandlerThread thread3;
	/**
	 * True until a start succeeds. Any error sets it back to true, and stopIfStarted calls the
	 * engine's stop only while it is false.
	 */
	private boolean canStart = true;

	public OfflineClient() {
		super(new NamedHandlerThread("offline"));
		thread3 = getThread();

	}

	private boolean hasError() {
		return results.containsKey("error");
	}

	/**
	 * Written on the worker thread and read by other threads; a concurrent map lets OfflineEval
	 * poll it without locking.
	 */
	ConcurrentHashMap<String, Object> results = new ConcurrentHashMap<>(3);

	private static final int MSG_START = 1;
	private static final int MSG_STOP = 2;
	private static final int MSG_SEND_VOICE = 3;
	private static final int MSG_RELEASE = 4;

	@Override
	public void handleMessage(Message msg) {
		LogBuffer.ONE.i("Offline-Thread", "to handle " + msg.what);
		int r;
		List<byte[]> ps;
		switch (msg.what) {
		case MSG_START:
			if (canStart) {
				@SuppressWarnings("unchecked")
				Map<String, Object> map = (Map<String, Object>) msg.obj;
				r = oralEdu.start((String)map.get("mode"), (String)map.get("text"),
						OralEvalSDKFactory.OFFLINE_SDK_WORKING_DIR);
				handleErrorCode(r);
                if(!hasError())
                    canStart = false;
            }
			break;

		case MSG_SEND_VOICE:
			ps = (List<byte[]>) msg.obj;
			try {
				if (ps == null) {
					// A null list, sent when chunks could not be read, is passed as code -4 so it
					// is stored as an error like any engine failure.
					handleErrorCode(-4);
				} else {
					for(byte[] p : ps) {
						r = oralEdu.recognize(p, p.length);
						Log.i("Offline-Thread", "Store.THIS.pcm.packCount():r:" + r);
						handleErrorCode(r);

						// The first failing frame ends the batch, and the rest of the list is
						// dropped.
						if (hasError()) {
							return;
						}
					}
				}
			} catch (Exception e) {
				LogBuffer.ONE.e("Offline-Thread", "MSG_SEND_VOICE:", e);
			}
			break;
		case MSG_RELEASE:
			stopIfStarted();
			thread3.quit();
			break;
		case MSG_STOP:
			// Stop is skipped once an error is stored, so no result is written beside it.
			if (hasError()) {
				return;
			}

			r = oralEdu.stop();
			handleErrorCode(r);

			if (hasError()) {
				return;
			}
			results.put("result", oralEdu.getResult());
			break;
		default:
			LogBuffer.ONE.w("Offline-Thread", "unhandled message:" + msg.what);
		}

	}

	/**
	 * Maps a native return code through oralEdu.getError and stores anything other than NOERROR,
	 * which also allows a new start.
	 */
	private void handleErrorCode(int r) {
		IOralEvalSDK.OfflineSDKError error = oralEdu.getError(r);
		if (error != IOralEvalSDK.OfflineSDKError.NOERROR) {
			LogBuffer.ONE.e("Offline-Thread", "offline error :" + error);
			results.put("error", error);
			canStart = true;
		}
	}

	private void stopIfStarted() {
		if(!canStart)
			oralEdu.stop();
	}

	public void startRecognition(String type, String text) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("mode", type);
        map.put("text", text);
        obtainMessage(MSG_START, map).sendToTarget();
	}

	public void enqueueVoice(List<byte[]> frames) {
		obtainMessage(MSG_SEND_VOICE, frames).sendToTarget();
	}

	public void stopRecognition() {
		sendEmptyMessage(MSG_STOP);
	}

	/**
	 * Runs on the caller's thread. MSG_RELEASE is queued behind pending messages, so earlier work
	 * finishes first; join then blocks until the handler has quit the thread.
	 */
	public void release() {
        sendEmptyMessage(MSG_RELEASE);
        try {
            thread3.join();
        } catch (Exception e) {
        }
        thread3 = null;
    }

	public Map<String, Object> getResults() {
		return results;
	}

}
