/*
 * Owns one session's looper, its Arbitrator and a main-thread wrapper around the app's callback.
 * The Arbitrator gets its Handler from createHandler, bound to the session thread's looper, and
 * sends every app event through getCallback, which reposts it to the main looper. State moves from
 * created to running on start, to stopping on the first stop while running, and to ended when the
 * Arbitrator calls release, which also quits the looper.
 */
package com.altemex.edu.oraleval.sdk.sep15.context;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;

import com.altemex.edu.oraleval.sdk.sep15.IOralEvalSDK;
import com.altemex.edu.oraleval.sdk.sep15.OralEvalSDKFactory;
import com.altemex.edu.oraleval.sdk.sep15.SDKError;
import com.altemex.edu.oraleval.sdk.sep15.handlers.Arbitrator;
import com.altemex.edu.oraleval.sdk.sep15.threads.NamedHandlerThread;
import com.altemex.edu.oraleval.sdk.sep15.utils.LogBuffer;

/**
 * One evaluation session: a looper shared by the handlers, the Arbitrator that drives them,
 * and the app's callback, called on the main thread.
 */
public class AudioSessionImpl implements AudioSession {
	private static final int STATE_CREATED = 0, STATE_RUNNING = 1, STATE_STOPPING = 2, STATE_ENDED = 3;

	private final Context context;
	private final OralEvalSDKFactory.StartConfig config;
	private final IOralEvalSDK.ICallback callback;
	/**
	 * Field initializers run before the constructor body, so the thread exists when the
	 * Arbitrator's constructor asks createHandler for its looper.
	 */
	private final NamedHandlerThread thread = new NamedHandlerThread("oraleval-session");
	private final Arbitrator arbitrator;
	private volatile int state = STATE_CREATED;

	public AudioSessionImpl(Context context, OralEvalSDKFactory.StartConfig config, IOralEvalSDK.ICallback appCallback) {
		this.context = context;
		this.config = config;
		// Wrapped so the Arbitrator can call it from the session looper while the app receives
		// every event on the main thread.
		this.callback = new MainThreadCallback(appCallback);
		arbitrator = new Arbitrator(this);
	}

	@Override
	public void start() {
		state = STATE_RUNNING;
		arbitrator.start();
	}

	@Override
	public void stop() {
		// A second stop, or one before start or after the end, is ignored; cancel below is always
		// forwarded and the Arbitrator decides whether it still applies.
		if (state == STATE_RUNNING) {
			state = STATE_STOPPING;
			arbitrator.stop();
		}
	}

	@Override
	public void cancel() {
		arbitrator.cancel();
	}

	/** Called by the Arbitrator once the session has ended. */
	@Override
	public void release() {
		state = STATE_ENDED;
		// quitSafely lets messages already due run, then ends the looper; messages sent after that
		// are not delivered.
		thread.quitSafely();
	}

	@Override
	public String getLog() {
		return LogBuffer.ONE.getString();
	}

	@Override
	public OralEvalSDKFactory.StartConfig getStartConfig() {
		return config;
	}

	@Override
	public IOralEvalSDK.ICallback getCallback() {
		return callback;
	}

	@Override
	public Context getContext() {
		return context;
	}

	@Override
	public String getAppId() {
		return context.getPackageName();
	}

	@Override
	public String getSecret() {
		return config.getSecret();
	}

	@Override
	public int getState() {
		return state;
	}

	@Override
	public Handler createHandler(final String who, final HandlerCallback cb) {
		return new Handler(thread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// A RuntimeException from one message is logged with the owner's name and the
				// message code instead of ending the session thread.
				try {
					cb.onMessage(msg);
				} catch (RuntimeException e) {
					LogBuffer.ONE.e(who, "message " + msg.what, e);
				}
			}
		};
	}

	@Override
	public String getSdkName() {
		return "oraleval-sep15";
	}

	/** The device's anonymous id (the end user's id is StartConfig.getUid()). */
	@Override
	public String getUserId() {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// ANDROID_ID can be null, in which case the fixed id "anonymous" is returned.
		return id == null ? "anonymous" : id;
	}

	/** Passes each event on to the app's callback on the main thread, in order. */
	private class MainThreadCallback implements IOralEvalSDK.ICallback {
		private final IOralEvalSDK.ICallback cb;
		/**
		 * Every call posts to this one main-looper Handler, so events posted from one thread reach
		 * the app in the order sent; byte arrays are passed on as given, not copied.
		 */
		private final Handler main = new Handler(Looper.getMainLooper());

		MainThreadCallback(IOralEvalSDK.ICallback cb) {
			this.cb = cb;
		}

		public void onStartOralEval() { main.post(() -> cb.onStartOralEval()); }
		public void onStart(IOralEvalSDK s, int id) { main.post(() -> cb.onStart(s, id)); }
		public void onVolume(IOralEvalSDK s, int v) { main.post(() -> cb.onVolume(s, v)); }
		public void onStop(IOralEvalSDK s, String r, boolean off, String url, IOralEvalSDK.EndReason why) { main.post(() -> cb.onStop(s, r, off, url, why)); }
		public void onCancel() { main.post(() -> cb.onCancel()); }
		public void onAudioData(IOralEvalSDK s, byte[] d, int o, int n) { main.post(() -> cb.onAudioData(s, d, o, n)); }
		public void onOpusData(IOralEvalSDK s, byte[] d, int o, int n) { main.post(() -> cb.onOpusData(s, d, o, n)); }
		public void onError(IOralEvalSDK s, SDKError e, IOralEvalSDK.OfflineSDKError oe) { main.post(() -> cb.onError(s, e, oe)); }
		public void onAsyncResult(IOralEvalSDK s, String url) { main.post(() -> cb.onAsyncResult(s, url)); }
	}
}
