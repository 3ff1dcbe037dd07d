/*
 * Creates and starts an evaluation session. start prepares a working directory under the app's
 * files dir, stores its path in two static fields, and sets up LogBuffer from the config's
 * bufferLog flag. It then hands the config and callback to an AudioSessionImpl, starts it and
 * returns it as the app's IOralEvalSDK handle. StartConfig carries what the session and its
 * Arbitrator read: the text, VAD timing, service mode, an optional proxy and an optional audio
 * stream.
 */
package com.altemex.edu.oraleval.sdk.sep15;

import android.content.Context;

import com.altemex.edu.oraleval.sdk.sep15.context.AudioSessionImpl;
import com.altemex.edu.oraleval.sdk.sep15.utils.LogBuffer;
import com.altemex.edu.oraleval.sdk.sep15.utils.OralEvalEnum;

import java.io.File;
import java.io.InputStream;

public class OralEvalSDKFactory {
	/** Working directory of the offline engine and of the VAD. */
	public static String OFFLINE_SDK_WORKING_DIR;
	public static String WORKINGDIRFILE;

	/** Starts recording and evaluating cfg's text; events go to cb. */
	public static IOralEvalSDK start(Context context, StartConfig cfg, IOralEvalSDK.ICallback cb) {
		File dir = new File(context.getFilesDir(), "oraleval");
		// A directory that can't be created is only logged; the paths below are still set and
		// start goes on.
		if (!dir.exists() && !dir.mkdirs())
			LogBuffer.ONE.w("OralEvalSDKFactory", "cannot create " + dir);
		OFFLINE_SDK_WORKING_DIR = WORKINGDIRFILE = dir.getAbsolutePath();
		LogBuffer.SETONE(cfg.isBufferLog());
		LogBuffer.ONE.i("OralEvalSDKFactory", "start " + cfg);
		// The session gets the application context, so it keeps no reference to the caller's
		// Activity or other short-lived context.
		AudioSessionImpl session = new AudioSessionImpl(context.getApplicationContext(), cfg, cb);
		// start only marks the session running and queues the Arbitrator's start message;
		// recording and evaluation then run on the session looper, and results reach cb later.
		session.start();
		return session;
	}

	public static class StartConfig {
		private final String oralText;
		/**
		 * Defaults: service "A", VAD off with windows 3000 before and 1000 after, score factor
		 * 1.0, connect timeout 3000, socket timeout 0, synchronous result, US service, microphone
		 * input.
		 */
		private String serviceType = "A";
		private String uid;
		private String secret;
		private String host_ip;
		private boolean vadEnable;
		private int vadBeforeMs = 3000;
		private int vadAfterMs = 1000;
		private Integer lowEnergy;
		private Integer lowEnergyPenalty;
		private boolean mp3Audio;
		private boolean bufferLog;
		private boolean volumeReport;
		private float scoreAdjuest = 1.0f;
		private int connectTimeout = 3000;
		private int socket_timeout;
		private boolean asyncRecognize;
		/**
		 * OnlineCH makes the Arbitrator pick the Chinese default server; any other value picks the
		 * US one.
		 */
		private OralEvalEnum oralEvalMode = OralEvalEnum.OnlineUS;
		private InputStream audioStream;

		public StartConfig(String oralText) {
			this.oralText = oralText;
		}

		public String getOralText() { return oralText; }
		public String getServiceType() { return serviceType; }
		public void setServiceType(String serviceType) { this.serviceType = serviceType; }
		public String getUid() { return uid; }
		public void setUid(String uid) { this.uid = uid; }
		public String getSecret() { return secret; }
		/** The HTTP proxy "ip:port"; when set, evaluation goes over HTTP. */
		public String getHost_ip() { return host_ip; }
		public boolean isVadEnable() { return vadEnable; }
		public void setVadEnable(boolean vadEnable) { this.vadEnable = vadEnable; }
		public int getVadBeforeMs() { return vadBeforeMs; }
		public void setVadBeforeMs(int vadBeforeMs) { this.vadBeforeMs = vadBeforeMs; }
		public int getVadAfterMs() { return vadAfterMs; }
		public void setVadAfterMs(int vadAfterMs) { this.vadAfterMs = vadAfterMs; }
		public Integer getLowEnergy() { return lowEnergy; }
		public Integer getLowEnergyPenalty() { return lowEnergyPenalty; }
		public void setMp3Audio(boolean mp3Audio) { this.mp3Audio = mp3Audio; }
		public boolean isBufferLog() { return bufferLog; }
		public void setBufferLog(boolean bufferLog) { this.bufferLog = bufferLog; }
		public boolean isVolumeReport() { return volumeReport; }
		public void setVolumeReport(boolean volumeReport) { this.volumeReport = volumeReport; }
		public void setScoreAdjuest(float scoreAdjuest) { this.scoreAdjuest = scoreAdjuest; }
		public int getConnectTimeout() { return connectTimeout; }
		public void setConnectTimeout(int connectTimeout) { this.connectTimeout = connectTimeout; }
		public int getSocket_timeout() { return socket_timeout; }
		public boolean isAsyncRecognize() { return asyncRecognize; }
		public void setAsyncRecognize(boolean asyncRecognize) { this.asyncRecognize = asyncRecognize; }
		public OralEvalEnum getOralEvalMode() { return oralEvalMode; }
		/** Audio to evaluate instead of the microphone: 16 kHz mono 16-bit PCM. */
		public InputStream getAudioStream() { return audioStream; }

		@Override
		public String toString() {
			// The proxy part is appended only when host_ip is non-null, so an unset proxy leaves
			// no trace in the line.
			return "StartConfig{text=" + oralText + ", service=" + serviceType + ", uid=" + uid + ", vad=" + vadEnable
					+ "(" + vadBeforeMs + "/" + vadAfterMs + "), mp3=" + mp3Audio + ", volume=" + volumeReport
					+ ", adjust=" + scoreAdjuest + ", connectTimeout=" + connectTimeout + ", async=" + asyncRecognize
					+ ", mode=" + oralEvalMode + (host_ip == null ? "" : ", proxy=" + host_ip) + "}";
		}
	}
}
