/*
 * Drives one online evaluation request as an EasyFlow state machine through connecting,
 * sendingVoice, gettingResult and stopped, with an Android Handler doing the timed polling between
 * states. Entering connecting builds the uploader and HTTP client, then message 3 polls the
 * connection every 100 ms; once connected, message 6 enqueues newly stored opus chunks every 350
 * ms until a result is requested. gettingResult flushes the remaining voice, calls execute on the
 * client and polls message 5 every 200 ms. The shared Context holds the chunk cursor, the wait
 * budget, the last error and the result, and entering stopped passes either the error or the
 * result to the Arbitrator.
 */
package com.altemex.edu.oraleval.sdk.sep15.handlers;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import au.com.ds.ef.EasyFlow;
import au.com.ds.ef.EventEnum;
import au.com.ds.ef.FlowBuilder;
import au.com.ds.ef.StateEnum;
import au.com.ds.ef.StatefulContext;
import au.com.ds.ef.call.ContextHandler;

import com.altemex.edu.oraleval.sdk.sep15.SDKError;
import com.altemex.edu.oraleval.sdk.sep15.privprotocol.Response;
import com.altemex.edu.oraleval.sdk.sep15.context.AudioSession;
import com.altemex.edu.oraleval.sdk.sep15.context.HandlerCallback;
import com.altemex.edu.oraleval.sdk.sep15.threads.OnlineHttpClient;
import com.altemex.edu.oraleval.sdk.sep15.utils.ByteUtils;
import com.altemex.edu.oraleval.sdk.sep15.utils.LogBuffer;
import com.altemex.edu.oraleval.sdk.sep15.utils.OralEvalEnum;
import com.altemex.edu.oraleval.sdk.sep15.utils.SDKErrorException;
import com.altemex.edu.oraleval.sdk.sep15.utils.Store;
import com.altemex.edu.oraleval.sdk.sep15.utils.http.HttpUploader;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

public class OnlineHTTP {

	/**
	 * Set by the constructor to the most recently created instance.
	 */
	public static OnlineHTTP instance;
	private final static String TAG = "OnlineHttp";
	static public enum ExternalEvents {
		eGetResult
	}

	/**
	 * Ignored once stopped is set. For eGetResult the needResult flag is set before the trigger,
	 * so the message 6 loop in sendingVoice also triggers getResult on its next tick.
	 */
	public void handleExternalEvent(ExternalEvents event, HashMap<String, Object> m) {
		if (stopped) {
			return;
		}

		LogBuffer.ONE.i(TAG, "to handle external event:" + event);

		if (ExternalEvents.eGetResult.equals(event)) {
			ctx.needResult(true);
			ctx.safeTrigger(Events.getResult);

		} else {
			LogBuffer.ONE.w(TAG, "unhandled event:" + event);
		}
	}

	public static enum States implements StateEnum {
		connecting, sendingVoice, gettingResult, stopped
	}

	public static enum Events implements EventEnum {
		connectFailed, connectOK, sendVoiceFailed, getResult, gotResult, getResultFailed
	}

	/**
	 * Shared machine state: the HTTP client, the next chunk to upload, the result-wait budget, and
	 * the error or result that the stopped state reports.
	 */
	static class Context extends StatefulContext {

		int stopTimeout; // ms
		/**
		 * Index of the first opus chunk in the store not yet handed to the client; it only grows,
		 * so each chunk is enqueued once.
		 */
		int _nextOpusIdx;
		SDKError lastError;
		private String _mp3URL;

		public SDKError getLastError() {
			return lastError;
		}

		public void setLastError(SDKError lastError) {
			this.lastError = lastError;
		}

		Context() {
			super("cOnlineHttp");
		}

		/**
		 * t is elapsed polling time in ms; with stopTimeout 2000 the check first passes at 11
		 * attempts, 2200 ms.
		 */
		boolean isStopTimeout(int t) {
			return t > stopTimeout;
		}

		/**
		 * Collects every chunk added since the last call, from _nextOpusIdx up to the current
		 * chunk count, and enqueues them as one batch; any failure is returned as a Network error
		 * -9 instead of being thrown.
		 */
		SDKError toSendVoice() {
			try {
				final List<byte[]> opuses = new ArrayList<byte[]>(
						Store.instance.opusStore.getChunkCount() - _nextOpusIdx);

				while (_nextOpusIdx < Store.instance.opusStore
						.getChunkCount()) {
					opuses.add(Store.instance.opusStore.getChunk(
							_nextOpusIdx, Store.Consumer.onlineHttp));
					_nextOpusIdx++;
				}

				_http.enqueueVoice(opuses);
				return null;
			} catch (Exception e) {
				return new SDKError(SDKError.Category.Network,
						-9, e);

			}
		}

		OnlineHttpClient _http;

		void toStop() throws SDKErrorException {
			_http.execute();
		}

		/**
		 * Derives the result-wait budget from the text length and starts the upload request;
		 * returns null on success or a Network error -7.
		 */
		SDKError toConnect(String host, String appKey, String anonymousId,
				String userId, String sessionId, String token, String text,
				String ServiceType, String Epid, int timeout, OralEvalEnum mode) {
			// One second per started block of ten characters: a 35-character text gives (35+9)/10
			// = 4, so 4000 ms; a 5-character text gives 1000 ms, raised to the 2000 ms floor
			// below.
			stopTimeout = (text.length() + 9) / 10 * 1000;
			if (stopTimeout < 2000) {
				stopTimeout = 2000;
			}
			// A timeout of 0 is replaced by the stop budget plus one second, e.g. 3000 ms for a
			// short text.
			if (timeout == 0) {
				timeout = stopTimeout + 1000;
			}
			LogBuffer.ONE.d(TAG, "SM>>"+"INFO : host-> "+host);
			try {
				// The uploader identifies the user by userId, falling back to anonymousId when
				// userId is empty.
				HttpUploader u = HttpUploader.create(timeout, timeout,
						TextUtils.isEmpty(userId) ? anonymousId : userId,
						token, text, ServiceType, sessionId, Epid, mode);
				_http = new OnlineHttpClient(host);
				_http.startRequest(u);
				return null;
			} catch (Exception e) {
				return new SDKError(SDKError.Category.Network,
						-7, e);
			}
		}

		boolean isConnected() throws IOException {
			return _http.isConnected();
		}

		public void needResult(boolean b) {
			_needResult = b;
		}

		private boolean _needResult;

		public boolean isNeedResult() {
			return _needResult;
		}

		/**
		 * Calling again does nothing, since the client reference is nulled after stopping it.
		 */
		public void deinit() {
			if (null != _http) {
				_http.stop();
				_http = null;
			}
		}

		/**
		 * Returns true when polling can end with either lastError or the result set, false while
		 * the request is pending. A reported exception wins over any code; a missing code counts
		 * as 0 and, like 200, stays pending until the result is non-empty; other codes become
		 * error -8, with 501 under Unknown_word and the rest under Network.
		 */
		public boolean tryFetchResult() {
			SDKError e = (SDKError) _http.getResults()
					.get("exception");
			String m = (String) _http.getResults().get("error");
			String r = (String) _http.getResults().get("result");
			String u = (String) _http.getResults().get("url");
			Object o = _http.getResults().get("code");
			int code = (o == null ? 0 : (Integer) o);
			if (e != null) {
				setLastError(e);
				return true;
			}
			if (HttpURLConnection.HTTP_OK == code || 0 == code) {
				if (TextUtils.isEmpty(r)) {
					return false;
				} else {
					setResult(r);
					// The url entry goes through Response.buildAudioUrl before being kept for the
					// stopped state.
					setURL(Response.buildAudioUrl(u));
					return true;
				}
			} else {
				if (code == 501) {
					setLastError(new SDKError(
							SDKError.Category.Unknown_word, -8,
							new RuntimeException("http code:" + code
									+ " message:" + m)));
				} else {
					setLastError(new SDKError(SDKError.Category.Network, -8,
							new RuntimeException("http code:" + code
									+ " message:" + m)));
				}

				return true;
			}
		}

		public void setURL(String u) {
			_mp3URL = u;
		}

		public String getURL() {
			return _mp3URL;
		}

		void setResult(String result) {
			_result = result;
		}

		String getResult() {
			return _result;
		}

		/**
		 * @return 在线http请求报告的错误，无错误返回null
		 */
		public SDKError hasError() {
			return (SDKError) _http.getResults()
					.get("exception");
		}

		private String _result;
		static Pattern IP4 = Pattern.compile("([0-9.]+){4}");
	}

	EasyFlow<Context> machine;
	Context ctx;
	Handler handler;

	/**
	 * Marks the machine stopped so the handler and handleExternalEvent ignore later input, then
	 * releases the HTTP client.
	 */
	public void quit() {
		stopped = true;
		ctx.deinit();
	}

	boolean stopped = false;

	/**
	 * Connect polls run 100 ms apart and result polls 200 ms apart, so attempts times the interval
	 * approximates elapsed time.
	 */
	int connectAttempts = 0;
	int stopAttempts = 0;

	public OnlineHTTP(final AudioSession session, final String host) {
		Log.i(TAG, "new " + getClass().getSimpleName() + "@ t"
				+ Thread.currentThread().getId());
		LogBuffer.ONE.i(TAG, "host : " + host);

		instance = this;

		// All timed steps run as messages on this handler: 3 polls the connection, 6 uploads
		// pending voice, 5 polls for the result, and 1 triggers getResult.
		handler = session.createHandler(this.getClass().getSimpleName(),
				new HandlerCallback() {

					@Override
					public void onMessage(Message msg) {
						// Messages arriving after quit or the stopped state are dropped, so no
						// trigger reaches a finished machine.
						if (stopped) {
							LogBuffer.ONE.w(
									TAG,
									"received message " + msg.what
											+ " after handler stopped");
							return;
						}
						try {
							switch (msg.what) {
							case 1:
								ctx.trigger(Events.getResult);
								break;
							case 3:
								boolean c = false;
								try {
									c = ctx.isConnected();
								} catch (Exception e) {
									ctx.setLastError(new SDKError(SDKError.Category.Network, -7, e));
									ctx.trigger(Events.connectFailed);
									return;
								}
								if (c) {
									ctx.trigger(Events.connectOK);
								} else {
									// Gives up once polled time reaches the configured connect
									// timeout; with 3000 ms that is after 30 retries.
									if (connectAttempts * 100 >= session
											.getStartConfig()
											.getConnectTimeout()) {
										ctx.setLastError(new SDKError(SDKError.Category.Network, -7, new RuntimeException(
												"connect timeout "
														+ connectAttempts * 100)));
										ctx.trigger(Events.connectFailed);
									} else {
										connectAttempts++;
										handler.sendEmptyMessageDelayed(3, 100);
									}
								}
								break;
							case 5:
								if (ctx.tryFetchResult()) {
									ctx.trigger(Events.gotResult);
								} else {
									if (ctx.isStopTimeout(stopAttempts
											* 200)) {
										ctx.setLastError(new SDKError(SDKError.Category.Network, -10,
												new RuntimeException(
														"stop timeout in "
																+ (stopAttempts * 200))));
										ctx.trigger(Events.getResultFailed);
									} else {
										stopAttempts++;
										handler.sendEmptyMessageDelayed(5, 200);
									}
								}
								break;
							case 6:
								// An error already reported by the client ends sending before more
								// voice is enqueued.
								SDKError e = ctx.hasError();
								if (e != null) {
									ctx.setLastError(e);
									ctx.trigger(Events.sendVoiceFailed);
									return;
								}
								e = ctx.toSendVoice();
								if (e != null) {
									ctx.setLastError(e);
									ctx.trigger(Events.sendVoiceFailed);
								} else {
									// Once a result has been requested, the loop stops
									// rescheduling itself and moves to gettingResult.
									if (ctx.isNeedResult()) {
										ctx.trigger(Events.getResult);
									} else {
										handler.sendEmptyMessageDelayed(6, 350);
									}
								}
								break;
							default:
								LogBuffer.ONE.e(TAG, "unknown msg " + msg.what);
							}
						} catch (Exception e) {
							LogBuffer.ONE.e(TAG, "process message " + msg.what,
									e);
						}
					}
				});

		// If the context cannot be created, the Arbitrator gets a Device error -1003 and no
		// machine is built.
		try {
			ctx = new Context();
		} catch (Exception e) {
			SDKError err = new SDKError(SDKError.Category.Device, -1003, e);
			Arbitrator.instance.handleExternalEvent(
					Arbitrator.ExternalEvents.exOnlineHttpError,
					ByteUtils.toSingletonMap(err, "error"));
			return;
		}

		// connecting goes to sendingVoice on connectOK or ends on connectFailed; sendingVoice goes
		// to gettingResult on getResult or ends on sendVoiceFailed; gettingResult ends on
		// gotResult or getResultFailed. Every path finishes in stopped.
		machine = FlowBuilder.from(States.connecting).transit(
				FlowBuilder.on(Events.connectOK).to(States.sendingVoice).transit(
						FlowBuilder.on(Events.getResult).to(States.gettingResult).transit(
								FlowBuilder.on(Events.gotResult).finish(States.stopped),
								FlowBuilder.on(Events.getResultFailed).finish(States.stopped)),
						FlowBuilder.on(Events.sendVoiceFailed).finish(States.stopped)),
				FlowBuilder.on(Events.connectFailed).finish(States.stopped));

		machine.whenEnter(States.connecting, new ContextHandler<Context>() {
			@Override
			public void call(Context c) throws Exception {
				LogBuffer.ONE.d(TAG, "SM>>"+States.connecting.toString());

				// The token is the app id, with @secret appended when a secret is configured; each
				// connection gets a fresh random session id.
				SDKError e = c.toConnect(
						host,
						session.getAppId(),
						session.getUserId(),
						session.getStartConfig().getUid(),
						UUID.randomUUID().toString(),
						TextUtils.isEmpty(session.getStartConfig().getSecret()) ? session
								.getAppId() : session.getAppId() + "@"
								+ session.getStartConfig().getSecret(),
						session.getStartConfig().getOralText(), session.getStartConfig()
								.getServiceType(), session.getStartConfig().getHost_ip(),
						session.getStartConfig().getSocket_timeout(), session.getStartConfig()
								.getOralEvalMode());

				if (e != null) {
					c.setLastError(e);
					c.trigger(Events.connectFailed);
				} else {
					handler.sendEmptyMessageDelayed(3, 100);
				}
			}
		});
		machine.whenEnter(States.sendingVoice, new ContextHandler<Context>() {
			@Override
			public void call(Context c) throws Exception {
				LogBuffer.ONE.d(TAG, "SM>>"+States.sendingVoice.toString());
				handler.sendEmptyMessageDelayed(6, 350);
			}
		});
		machine.whenEnter(States.gettingResult, new ContextHandler<Context>() {
			@Override
			public void call(Context c) throws Exception {
				LogBuffer.ONE.d(TAG, "SM>>"+States.gettingResult.toString());
				// Cancels the pending upload tick so no voice is enqueued after the final flush,
				// then enqueues the chunks that arrived since the last tick before execute is
				// called.
				handler.removeMessages(6);
				c.toSendVoice();
				c.toStop();
				handler.sendEmptyMessageDelayed(5, 200);
			}
		});
		machine.whenEnter(States.stopped, new ContextHandler<Context>() {
			@Override
			public void call(Context c) throws Exception {

				LogBuffer.ONE.d(TAG, "SM>>"+States.stopped.toString());
				// Set first so late handler messages and external events are ignored.
				stopped = true;
				// An error takes precedence and is reported alone.
				if (c.getLastError() != null) {
					LogBuffer.ONE.e(TAG, "error:" + c.getLastError(),
							c.getLastError().exp);
					Arbitrator.instance.handleExternalEvent(Arbitrator.ExternalEvents.exOnlineHttpError,
							ByteUtils.toSingletonMap(c.getLastError(), "error"));
					return;
				}
				if(c.getResult() == null){
					LogBuffer.ONE.e(TAG,"nor error neither result");
					Arbitrator.instance.handleExternalEvent(
							Arbitrator.ExternalEvents.exOnlineHttpError,
							ByteUtils.toSingletonMap(
									new SDKError(SDKError.Category.Network,
											-8,
											new RuntimeException(
													"nor error neither result")),
									"error"));
				}
				

				LogBuffer.ONE.i(TAG, "result:" + c.getResult());

				// The result is reported together with the audio url under the url key.
				HashMap<String, Object> map = ByteUtils.toSingletonMap(
						c.getResult(), "result");
				map.put("url", c.getURL());

				Arbitrator.instance.handleExternalEvent(Arbitrator.ExternalEvents.exOnlineHttpResult,
						map);
			}
		});

		machine.start(ctx);
	}
}
