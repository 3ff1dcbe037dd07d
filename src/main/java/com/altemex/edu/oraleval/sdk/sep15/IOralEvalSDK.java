package com.altemex.edu.oraleval.sdk.sep15;

/** One evaluation session, as returned by {@link OralEvalSDKFactory#start}. */
public interface IOralEvalSDK {

	/** Errors of the offline evaluation engine. */
	enum OfflineSDKError {
		NOERROR, WRONG_STATE, WRONG_DATA, TEXT_EMPTY, UNKNOWN, TIMEOUT
	}

	/** Why the recording ended. */
	enum EndReason {
		UserAction, VoiceEnd, NoVoice, InputStreamEnd
	}

	/** Session events, delivered on the main thread. */
	interface ICallback {
		void onStartOralEval();

		void onStart(IOralEvalSDK sdk, int audioSessionId);

		/** @param volume 0..100 */
		void onVolume(IOralEvalSDK sdk, int volume);

		void onStop(IOralEvalSDK sdk, String result, boolean isOffline, String url, EndReason endReason);

		void onCancel();

		void onAudioData(IOralEvalSDK sdk, byte[] data, int offset, int length);

		void onOpusData(IOralEvalSDK sdk, byte[] data, int offset, int length);

		void onError(IOralEvalSDK sdk, SDKError error, OfflineSDKError offlineError);

		void onAsyncResult(IOralEvalSDK sdk, String resultUrl);
	}

	/** Ends the recording; the result follows in onStop or onError. */
	void stop();

	/** Drops the session; onCancel follows. */
	void cancel();

	/** The session's buffered log (StartConfig.setBufferLog). */
	String getLog();
}
