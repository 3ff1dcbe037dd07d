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

import com.altemex.edu.oraleval.sdk.sep15.IOralEvalSDK;
import com.altemex.edu.oraleval.sdk.sep15.SDKError;
import com.altemex.edu.oraleval.sdk.sep15.client.OfflineClient;
import com.altemex.edu.oraleval.sdk.sep15.session.AudioSession;
import com.altemex.edu.oraleval.sdk.sep15.session.HandlerCallback;
import com.altemex.edu.oraleval.sdk.sep15.utils.ByteUtils;
import com.altemex.edu.oraleval.sdk.sep15.utils.LogBuffer;
import com.altemex.edu.oraleval.sdk.sep15.utils.Store;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OfflineEval {
	public static OfflineEval instance;
	private final static String TAG = "OfflineEngine";

	public void handleExternalEvent(ExternalEvents event, HashMap<String, Object> m) {
		if (stopped) {
			return;
		}

		LogBuffer.ONE.i(TAG, "to handle external event:" + event);

		if (ExternalEvents.eGetResult.equals(event)) {
			ctx.safeTrigger(Events.getResult);
		} else {
			LogBuffer.ONE.w(TAG, "unhandled event:" + event);
		}
	}

	static public enum ExternalEvents {
		eGetResult
	}

	public static enum States implements d {
		running, waittingResult, stopped
	}

	public static enum Events implements b {
		error, getResult, gotResult
	}

	static class Context extends StatefulContext {
		OfflineClient _offline;
		String _result;
		IOralEvalSDK.OfflineSDKError lastError;

		public IOralEvalSDK.OfflineSDKError getLastError() {
			return lastError;
		}

		public void setLastError(IOralEvalSDK.OfflineSDKError lastError) {
			this.lastError = lastError;
		}

		void start(AudioSession session) {
			_offline = new OfflineClient();
			_offline.start(session.getConfig().getServiceType(), session.getConfig().getOralText());
		}

		void sendVoice() {
			try {
				if(Store.instance.pcmStore.count() - _nextOpusIdx < 0){
					_offline.feed(null);
					LogBuffer.ONE.e(TAG, "some unknown problem: opus is empty");
					return;
				}
				List<byte[]> l = new ArrayList<byte[]>(
						Store.instance.pcmStore.count() - _nextOpusIdx);
				while (_nextOpusIdx < Store.instance.pcmStore.count()) {
					l.add(Store.instance.pcmStore.get(_nextOpusIdx,
							Store.Consumer.offline));
					_nextOpusIdx++;
				}
				_offline.feed(l);
			} catch (Exception e) {
				_offline.feed(null);
				LogBuffer.ONE.e(TAG, "some unknown problem:", e);
			}
		}

		void stop() {
			_offline.stop();
		}

		void quit() {
			if (null != _offline) {
				_offline.release();
			}
			_offline = null;
		}

		boolean checkError() {
			Map<String, Object> m = _offline.getStatus();
			if (m.containsKey("error")) {
				setLastError((IOralEvalSDK.OfflineSDKError) m.get("error"));
				return true;
			}
			
			if(m.containsKey("result")) {
				setResult((String)m.get("result"));
			}
			
			return false;
		}

		void setResult(String r) {
			_result = r;
		}

		String getResult() {
			return _result;
		}

		int _checkTimes = 20000;
		private int _nextOpusIdx;
	}

	a_2<Context> machine;
	Context ctx;
	Handler handler;

	public void quit() {
		stopped = true;
		ctx.quit();
	}

	boolean stopped = false;

	public OfflineEval(AudioSession session) {
		Log.i(TAG, "new " + getClass().getSimpleName() + "@ t"
				+ Thread.currentThread().getId());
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
						switch (msg.what) {
						case 5:
							if (ctx.checkError()) {
								ctx.safeTrigger(Events.error);
							} else if (!TextUtils.isEmpty(ctx.getResult())) {
								ctx.safeTrigger(Events.gotResult);
							} else {
								if(ctx._checkTimes > 0){
									ctx._checkTimes--;
									handler.sendEmptyMessageDelayed(5, 50);
								}else{
									ctx.setLastError(IOralEvalSDK.OfflineSDKError.TIMEOUT);
									ctx.safeTrigger(Events.error);
								}
							}
							break;

						case 6:
							if (ctx.checkError()) {
								ctx.safeTrigger(Events.error);
							} else {
								ctx.sendVoice();
								handler.sendEmptyMessageDelayed(6, 200);
							}
							break;
						default:
							LogBuffer.ONE.e(TAG, "unknown msg " + msg.what);
						}
					}
				});

		ctx = new Context();
		machine = c
				.a(States.running)
				.a(c.a(Events.error)
						.b(States.stopped),
						c.a(Events.getResult)
								.a(States.waittingResult)
								.a(c.a(Events.error).b(States.stopped),
										c.a(Events.gotResult)
												.b(States.stopped)));

		machine.a(States.running, new au.com.ds.ef.a.a_2<Context>() {
			@Override
			public void a(Context c) throws Exception {
				LogBuffer.ONE.d(TAG, "SM>>" + States.running.toString());
				c.start(session);
				handler.sendEmptyMessageDelayed(6, 200);
			}
		});
		machine.a(States.waittingResult, new au.com.ds.ef.a.a_2<Context>() {
			@Override
			public void a(Context c) throws Exception {
				LogBuffer.ONE.d(TAG, "SM>>" + States.waittingResult.toString());
				handler.removeMessages(6);
				c.sendVoice();
				c.stop();
				handler.sendEmptyMessageDelayed(5, 50);
			}
		});
		machine.a(States.stopped, new au.com.ds.ef.a.a_2<Context>() {
			@Override
			public void a(Context c) throws Exception {
				LogBuffer.ONE.d(TAG, "SM>>" + States.stopped.toString());
				stopped = true;
				if (c.getLastError() != null) {
					LogBuffer.ONE.e(TAG, "error:" + c.getLastError());
					Arbitrator.instance.handleExternalEvent(
							Arbitrator.ExternalEvents.exOfflineError,
							ByteUtils.toSingletonMap(c.getLastError(), "error"));
					return;
				}
				if(c.getResult() == null){
					LogBuffer.ONE.e(TAG, "nor error neither result");
					Arbitrator.instance.handleExternalEvent(Arbitrator.ExternalEvents.exOfflineError,
							ByteUtils.toSingletonMap(
									new SDKError(SDKError.Category.Network,
											-1,
											new RuntimeException(
													"nor error neither result")),
									"error"));
				}

				LogBuffer.ONE.i(TAG, "result:" + c.getResult());
				Arbitrator.instance.handleExternalEvent(Arbitrator.ExternalEvents.exOfflineResult,
						ByteUtils.toSingletonMap(c.getResult(), "result"));
			}
		});

		machine.a(ctx);
	}
}
