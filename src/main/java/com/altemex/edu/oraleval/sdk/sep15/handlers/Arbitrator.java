/*
 * Every public entry point only posts a message to the Handler from session.createHandler, so
 * begin, onEvent and finish all run on the session looper and share their fields without locking.
 * begin creates the store and voice source and picks one evaluator. exVoiceSourceEnd asks that
 * evaluator for its result, and a result or error goes through succeed or fail and then finish.
 * Once finished is set, later events and cancel are dropped, so the app gets at most one of
 * onStop, onError or onCancel.
 */
package com.altemex.edu.oraleval.sdk.sep15.handlers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.altemex.edu.oraleval.sdk.sep15.IOralEvalSDK;
import com.altemex.edu.oraleval.sdk.sep15.OralEvalSDKFactory;
import com.altemex.edu.oraleval.sdk.sep15.SDKError;
import com.altemex.edu.oraleval.sdk.sep15.context.AudioSession;
import com.altemex.edu.oraleval.sdk.sep15.context.HandlerCallback;
import com.altemex.edu.oraleval.sdk.sep15.utils.LogBuffer;
import com.altemex.edu.oraleval.sdk.sep15.utils.OralEvalEnum;
import com.altemex.edu.oraleval.sdk.sep15.utils.ServerAddresses;
import com.altemex.edu.oraleval.sdk.sep15.utils.Store;

import java.util.HashMap;

/**
 * The session's hub, on the session looper: voice from {@link VoiceSource} goes to the {@link Store} and the app;
 * the end of voice asks the evaluator for its result; the evaluator's result or error ends the session, once.
 * The evaluator is the online service (private protocol, or HTTP through a proxy) when a network is up, and the
 * offline engine otherwise or when the service can't be reached.
 */
public class Arbitrator {
	private static final String TAG = "Arbitrator";
	public static Arbitrator instance;

	public enum ExternalEvents {
		exVoiceData, exOpusData, exVoiceSourceEnd, exVoiceSourceError,
		exOnlinePrivResult, exOnlinePrivError_dns, exOnlinePrivError_conn, exOnlinePrivError_other,
		exOnlineHttpResult, exOnlineHttpError, exOfflineResult, exOfflineError, exCancel
	}

	private static final int MSG_START = 1, MSG_EVENT = 2, MSG_STOP = 3, MSG_CANCEL = 4, MSG_OFFLINE_GET_RESULT = 5;

	private final AudioSession session;
	private final Handler handler;
	private VoiceSource voice;
	private OnlinePriv onlinePriv;
	private OnlineHTTP onlineHttp;
	private OfflineEval offline;
	/**
	 * gotVoice marks the first chunk, voiceEnded that the source has ended (needed if the
	 * evaluator changes later), finished that the session is over.
	 */
	private boolean gotVoice, voiceEnded, finished;
	private IOralEvalSDK.EndReason endReason = IOralEvalSDK.EndReason.UserAction;

	public Arbitrator(AudioSession session) {
		instance = this;
		this.session = session;
		handler = session.createHandler(TAG, new HandlerCallback() {
			@Override
			public void onMessage(Message msg) {
				switch (msg.what) {
				case MSG_START:
					begin();
					break;
				case MSG_EVENT:
					Object[] ev = (Object[]) msg.obj;
					@SuppressWarnings("unchecked")
					HashMap<String, Object> m = (HashMap<String, Object>) ev[1];
					// Senders may pass a null map; an empty one keeps the m.get calls in onEvent
					// from failing.
					onEvent((ExternalEvents) ev[0], m == null ? new HashMap<String, Object>() : m);
					break;
				case MSG_STOP:
					// stop only reaches the voice source; the result is requested later, when
					// exVoiceSourceEnd arrives.
					if (voice != null)
						voice.onEvent(VoiceSource.Events.stop, null);
					break;
				case MSG_CANCEL:
					// Cancel after the end is ignored; otherwise teardown runs before onCancel is
					// posted to the app.
					if (!finished) {
						finish();
						Arbitrator.this.session.getCallback().onCancel();
					}
					break;
				case MSG_OFFLINE_GET_RESULT:
					if (offline != null)
						offline.handleExternalEvent(OfflineEval.ExternalEvents.eGetResult, null);
					break;
				}
			}
		});
	}

	public void start() {
		handler.sendEmptyMessage(MSG_START);
	}

	public void stop() {
		handler.sendEmptyMessage(MSG_STOP);
	}

	public void cancel() {
		handler.sendEmptyMessage(MSG_CANCEL);
	}

	/** Any thread: the event is handled on the session looper. */
	public void handleExternalEvent(ExternalEvents event, HashMap<String, Object> info) {
		handler.obtainMessage(MSG_EVENT, new Object[]{event, info}).sendToTarget();
	}

	private void begin() {
		OralEvalSDKFactory.StartConfig cfg = session.getStartConfig();
		new Store();
		session.getCallback().onStartOralEval();
		voice = new VoiceSource(session, cfg.getAudioStream(), false);
		// Without a network the offline engine is used from the start; with one, an empty proxy
		// selects OnlinePriv on the default host and port, and a set proxy selects OnlineHTTP with
		// the default host.
		if (!networkUp()) {
			LogBuffer.ONE.i(TAG, "no network, evaluating offline");
			offline = new OfflineEval(session);
		} else {
			ServerAddresses.ServerAddress addr = ServerAddresses.defaultAddress(cfg.getOralEvalMode() == OralEvalEnum.OnlineCH);
			if (TextUtils.isEmpty(cfg.getHost_ip()))
				onlinePriv = new OnlinePriv(session, addr.host, addr.port, false);
			else
				onlineHttp = new OnlineHTTP(session, addr.host);
		}
	}

	private boolean networkUp() {
		ConnectivityManager cm = (ConnectivityManager) session.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm == null ? null : cm.getActiveNetworkInfo();
		return ni != null && ni.isConnected();
	}

	private void onEvent(ExternalEvents event, HashMap<String, Object> m) {
		if (finished) {
			LogBuffer.ONE.i(TAG, "ignore " + event + " after the end");
			return;
		}
		// Per-chunk voice and opus events are not logged.
		if (event != ExternalEvents.exVoiceData && event != ExternalEvents.exOpusData)
			LogBuffer.ONE.i(TAG, "event " + event);
		switch (event) {
		case exVoiceData:
			onVoice((byte[]) m.get("voiceData"), (Integer) m.get("audioSessionId"));
			break;
		case exOpusData:
			Store.instance.opusStore.chunks.add((byte[]) m.get("voiceData"));
			break;
		case exVoiceSourceEnd:
			voiceEnded = true;
			if (m.get("reason") != null)
				endReason = (IOralEvalSDK.EndReason) m.get("reason");
			// At most one evaluator is non-null at a time, since a fallback nulls the online ones
			// before creating the offline one; if none is set, nothing is asked.
			if (onlinePriv != null)
				onlinePriv.handleExternalEvent(OnlinePriv.ExternalEvents.eGetResult, null);
			else if (onlineHttp != null)
				onlineHttp.handleExternalEvent(OnlineHTTP.ExternalEvents.eGetResult, null);
			else if (offline != null)
				offline.handleExternalEvent(OfflineEval.ExternalEvents.eGetResult, null);
			break;
		case exOnlinePrivResult:
		case exOnlineHttpResult:
			succeed((String) m.get("result"), false, (String) m.get("url"), (String) m.get("online_result_url"));
			break;
		case exOnlinePrivError_dns:
		case exOnlinePrivError_conn:
		case exOnlinePrivError_other:
		case exOnlineHttpError:
			SDKError e = (SDKError) m.get("error");
			// Only a Network error falls back, and only once: with offline already in use (no
			// network at start, or an earlier fallback) any error ends the session. For example a
			// connection error after voice has ended starts the offline engine and asks it for a
			// result 100 ms later.
			if (e.category == SDKError.Category.Network && offline == null)
				evaluateOffline(e);
			else
				fail(e, IOralEvalSDK.OfflineSDKError.NOERROR);
			break;
		case exOfflineResult:
			// A null offline result is ignored and the session keeps waiting.
			if (m.get("result") != null)
				succeed((String) m.get("result"), true, null, null);
			break;
		case exOfflineError:
			Object err = m.get("error");
			// The offline engine reports either a full SDKError or a bare OfflineSDKError code,
			// which offlineError turns into a Server-category SDKError.
			if (err instanceof SDKError)
				fail((SDKError) err, IOralEvalSDK.OfflineSDKError.NOERROR);
			else
				fail(offlineError((IOralEvalSDK.OfflineSDKError) err), (IOralEvalSDK.OfflineSDKError) err);
			break;
		case exVoiceSourceError:
		case exCancel:
			fail((SDKError) m.get("error"), IOralEvalSDK.OfflineSDKError.NOERROR);
			break;
		}
	}

	private void onVoice(byte[] pcm, int audioSessionId) {
		IOralEvalSDK.ICallback cb = session.getCallback();
		// onStart goes to the app once, with the audio session id of the first chunk.
		if (!gotVoice) {
			gotVoice = true;
			cb.onStart(session, audioSessionId);
		}
		Store.instance.pcmStore.storePcm(pcm);
		Store.instance.opusStore.storeOpus(pcm, session);
		if (session.getStartConfig().isVolumeReport())
			cb.onVolume(session, volume(pcm));
		cb.onAudioData(session, pcm, 0, pcm.length);
	}

	/** The service can't be reached: the offline engine evaluates the voice kept in the store. */
	private void evaluateOffline(SDKError cause) {
		LogBuffer.ONE.w(TAG, "online failed (" + cause + "), evaluating offline");
		quitOnline();
		offline = new OfflineEval(session);
		// If voice is still coming, the later exVoiceSourceEnd asks the new offline engine
		// instead.
		if (voiceEnded)
			handler.sendEmptyMessageDelayed(MSG_OFFLINE_GET_RESULT, 100);
	}

	private void succeed(String result, boolean isOffline, String url, String resultUrl) {
		finish();
		IOralEvalSDK.ICallback cb = session.getCallback();
		// onAsyncResult is sent only with async recognition on and a non-null result URL, and
		// always before onStop.
		if (session.getStartConfig().isAsyncRecognize() && resultUrl != null)
			cb.onAsyncResult(session, resultUrl);
		cb.onStop(session, result, isOffline, url, endReason);
	}

	private void fail(SDKError error, IOralEvalSDK.OfflineSDKError offlineError) {
		LogBuffer.ONE.e(TAG, "error " + error + " / " + offlineError);
		finish();
		session.getCallback().onError(session, error, offlineError);
	}

	private void finish() {
		finished = true;
		// Teardown runs before the app's callback; clearing the queue drops pending work such as a
		// queued offline result request, and session.release then quits the looper.
		handler.removeCallbacksAndMessages(null);
		if (voice != null)
			voice.quit();
		quitOnline();
		if (offline != null)
			offline.quit();
		if (Store.instance != null && Store.instance.pcmStore != null)
			Store.instance.release();
		session.release();
	}

	private void quitOnline() {
		try {
			if (onlinePriv != null)
				onlinePriv.release();
			if (onlineHttp != null)
				onlineHttp.quit();
		} catch (RuntimeException e) {
			LogBuffer.ONE.w(TAG, "quit online", e);
		}
		// Nulled even if quitting threw, so later events can't reach the old online evaluator.
		onlinePriv = null;
		onlineHttp = null;
	}

	private static SDKError offlineError(IOralEvalSDK.OfflineSDKError e) {
		// TEXT_EMPTY maps to -3004, every other code to -3100 minus its ordinal, e.g. WRONG_STATE
		// to -3101 and TIMEOUT to -3105.
		int errno = e == IOralEvalSDK.OfflineSDKError.TEXT_EMPTY ? -3004 : -3100 - e.ordinal();
		return new SDKError(SDKError.Category.Server, errno, new RuntimeException("offline engine: " + e));
	}

	/** 0..100 from the chunk's level: -60 dBFS and below is 0. */
	static int volume(byte[] pcm) {
		double sum = 0;
		int n = pcm.length / 2;
		for (int i = 0; i < n; i++) {
			// Little-endian 16-bit sample: the low byte is masked to 0..255 and the high byte
			// keeps its sign.
			int s = (short) ((pcm[2 * i] & 0xFF) | (pcm[2 * i + 1] << 8));
			sum += (double) s * s;
		}
		// Subtracting 90.31, the level of a full-scale sample, gives dBFS: an RMS of 327.68 is -40
		// dBFS, mapped to (-40+60)*100/60 = 33, while silence or an empty chunk gives -100 and so
		// 0.
		double db = n == 0 || sum == 0 ? -100 : 10 * Math.log10(sum / n) - 90.31;
		return (int) Math.max(0, Math.min(100, (db + 60) * 100 / 60));
	}
}
