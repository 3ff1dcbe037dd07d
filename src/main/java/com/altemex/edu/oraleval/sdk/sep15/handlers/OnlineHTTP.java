package com.altemex.edu.oraleval.sdk.sep15.handlers;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import au.com.ds.ef.StatefulContext;
import au.com.ds.ef.a_2;
import au.com.ds.ef.b;
import au.com.ds.ef.c;
import au.com.ds.ef.d;

import com.altemex.edu.oraleval.sdk.sep15.SDKError;
import com.altemex.edu.oraleval.sdk.sep15.client.OnlineHttpClient;
import com.altemex.edu.oraleval.sdk.sep15.privprotocol.Response;
import com.altemex.edu.oraleval.sdk.sep15.session.AudioSession;
import com.altemex.edu.oraleval.sdk.sep15.session.HandlerCallback;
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

	public static OnlineHTTP instance;
	private final static String TAG = "OnlineHttp";
	static public enum ExternalEvents {
		eGetResult
	}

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

	public static enum States implements d {
		connecting, sendingVoice, gettingResult, stopped
	}

	public static enum Events implements b {
		connectFailed, connectOK, sendVoiceFailed, getResult, gotResult, getResultFailed
	}

	static class Context extends StatefulContext {

		int stopTimeout; // ms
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

		boolean isStopTimeout(int t) {
			return t > stopTimeout;
		}

		SDKError toSendVoice() {
			try {
				final List<byte[]> opuses = new ArrayList<byte[]>(
						Store.instance.opusStore.size() - _nextOpusIdx);

				while (_nextOpusIdx < Store.instance.opusStore
						.size()) {
					opuses.add(Store.instance.opusStore.get(
							_nextOpusIdx, Store.Consumer.onlineHttp));
					_nextOpusIdx++;
				}

				_http.feed(opuses);
				return null;
			} catch (Exception e) {
				return new SDKError(SDKError.Category.Network,
						-9, e);

			}
		}

		OnlineHttpClient _http;

		void toStop() throws SDKErrorException {
			_http.stop();
		}

		SDKError toConnect(String host, String appKey, String anonymousId,
				String userId, String sessionId, String token, String text,
				String ServiceType, String Epid, int timeout, OralEvalEnum mode) {
			stopTimeout = (text.length() + 9) / 10 * 1000;
			if (stopTimeout < 2000) {
				stopTimeout = 2000;
			}
			if (timeout == 0) {
				timeout = stopTimeout + 1000;
			}
			LogBuffer.ONE.d(TAG, "SM>>"+"INFO : host-> "+host);
			try {
				HttpUploader u = HttpUploader.create(timeout, timeout,
						TextUtils.isEmpty(userId) ? anonymousId : userId,
						token, text, ServiceType, sessionId, Epid, mode);
				_http = new OnlineHttpClient(host);
				_http.connect(u);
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

		public void deinit() {
			if (null != _http) {
				_http.release();
				_http = null;
			}
		}

		public boolean tryFetchResult() {
			SDKError e = (SDKError) _http.getStatus()
					.get("exception");
			String m = (String) _http.getStatus().get("error");
			String r = (String) _http.getStatus().get("result");
			String u = (String) _http.getStatus().get("url");
			Object o = _http.getStatus().get("code");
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
			return (SDKError) _http.getStatus()
					.get("exception");
		}

		private String _result;
		static Pattern IP4 = Pattern.compile("([0-9.]+){4}");
	}

	a_2<Context> machine;
	Context ctx;
	Handler handler;

	public void quit() {
		stopped = true;
		ctx.deinit();
	}

	boolean stopped = false;

	int connectAttempts = 0;
	int stopAttempts = 0;

	public OnlineHTTP(final AudioSession session, final String host) {
		Log.i(TAG, "new " + getClass().getSimpleName() + "@ t"
				+ Thread.currentThread().getId());
		LogBuffer.ONE.i(TAG, "host : " + host);

		instance = this;

		handler = session.createHandler(this.getClass().getSimpleName(),
				new HandlerCallback() {

					@Override
					public void handleMessage(Message msg) {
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
									if (connectAttempts * 100 >= session
											.getConfig()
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

		try {
			ctx = new Context();
		} catch (Exception e) {
			SDKError err = new SDKError(SDKError.Category.Device, -1003, e);
			Arbitrator.instance.handleExternalEvent(
					Arbitrator.ExternalEvents.exOnlineHttpError,
					ByteUtils.toSingletonMap(err, "error"));
			return;
		}

		machine = c.a(States.connecting).a(
				c.a(Events.connectOK).a(States.sendingVoice).a(
						c.a(Events.getResult).a(States.gettingResult).a(
								c.a(Events.gotResult).b(States.stopped),
								c.a(Events.getResultFailed).b(States.stopped)),
						c.a(Events.sendVoiceFailed).b(States.stopped)),
				c.a(Events.connectFailed).b(States.stopped));

		machine.a(States.connecting, new au.com.ds.ef.a.a_2<Context>() {
			@Override
			public void a(Context c) throws Exception {
				LogBuffer.ONE.d(TAG, "SM>>"+States.connecting.toString());

				SDKError e = c.toConnect(
						host,
						session.getAppKey(),
						session.getAnonymousId(),
						session.getConfig().getUid(),
						UUID.randomUUID().toString(),
						TextUtils.isEmpty(session.getConfig().getSecret()) ? session
								.getToken() : session.getToken() + "@"
								+ session.getConfig().getSecret(),
						session.getConfig().getOralText(), session.getConfig()
								.getServiceType(), session.getConfig().getHost_ip(),
						session.getConfig().getSocket_timeout(), session.getConfig()
								.getOralEvalMode());

				if (e != null) {
					c.setLastError(e);
					c.trigger(Events.connectFailed);
				} else {
					handler.sendEmptyMessageDelayed(3, 100);
				}
			}
		});
		machine.a(States.sendingVoice, new au.com.ds.ef.a.a_2<Context>() {
			@Override
			public void a(Context c) throws Exception {
				LogBuffer.ONE.d(TAG, "SM>>"+States.sendingVoice.toString());
				handler.sendEmptyMessageDelayed(6, 350);
			}
		});
		machine.a(States.gettingResult, new au.com.ds.ef.a.a_2<Context>() {
			@Override
			public void a(Context c) throws Exception {
				LogBuffer.ONE.d(TAG, "SM>>"+States.gettingResult.toString());
				handler.removeMessages(6);
				c.toSendVoice();
				c.toStop();
				handler.sendEmptyMessageDelayed(5, 200);
			}
		});
		machine.a(States.stopped, new au.com.ds.ef.a.a_2<Context>() {
			@Override
			public void a(Context c) throws Exception {

				LogBuffer.ONE.d(TAG, "SM>>"+States.stopped.toString());
				stopped = true;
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

				HashMap<String, Object> map = ByteUtils.toSingletonMap(
						c.getResult(), "result");
				map.put("url", c.getURL());

				Arbitrator.instance.handleExternalEvent(Arbitrator.ExternalEvents.exOnlineHttpResult,
						map);
			}
		});

		machine.a(ctx);
	}
}
