package com.altemex.edu.oraleval.sdk.sep15.handlers;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import au.com.ds.ef.StatefulContext;
import au.com.ds.ef.a_2;
import au.com.ds.ef.c;
import au.com.ds.ef.d;
import au.com.ds.ef.e;

import com.altemex.edu.oraleval.sdk.sep15.IOralEvalSDK;
import com.altemex.edu.oraleval.sdk.sep15.SDKError;
import com.altemex.edu.oraleval.sdk.sep15.context.AudioSession;
import com.altemex.edu.oraleval.sdk.sep15.context.HandlerCallback;
import com.altemex.edu.oraleval.sdk.sep15.threads.OfflineClient;
import com.altemex.edu.oraleval.sdk.sep15.utils.LogBuffer;
import com.altemex.edu.oraleval.sdk.sep15.utils.MapUtils;
import com.altemex.edu.oraleval.sdk.sep15.utils.Store;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OfflineEval {

	public static OfflineEval instance;

	public enum States implements d {
		running, waittingResult, stopped
	}

	public enum Events implements au.com.ds.ef.b {
		error, getResult, gotResult
	}

	static class Context extends StatefulContext {
		OfflineClient _offline;
		int _checkTimes = 20000;
        private int _nextOpusIdx;

		void start(AudioSession session) {
			_offline = new OfflineClient();
			_offline.startRecognition(session.getStartConfig().getServiceType(), session.getStartConfig().getOralText());
		}

		void sendVoice() {
			try {

				if (Store.instance.pcmStore.packCount() - _nextOpusIdx < 0) {
					_offline.enqueueVoice(null);
					LogBuffer.ONE.e("OfflineEngine", "some unknown problem: opus is empty");
                    return;
				}
				List<byte[]> voice2send = new ArrayList<>(Store.instance.pcmStore.packCount() - _nextOpusIdx );
				while (_nextOpusIdx < Store.instance.pcmStore.packCount()) {
					voice2send.add(
					Store.instance.pcmStore.getPack(_nextOpusIdx, Store.Consumer.offline));
					_nextOpusIdx++;
                }
				_offline.enqueueVoice(voice2send);
			} catch (Exception e) {
				_offline.enqueueVoice(null);
				LogBuffer.ONE.e("OfflineEngine", "some unknown problem:", e);
			}
		}
		void stop() {
			_offline.stopRecognition();
		}

		void quit() {
			if (_offline != null)
				_offline.release();
			_offline = null;
		}


		IOralEvalSDK.OfflineSDKError lastError;
		String _result;
		public IOralEvalSDK.OfflineSDKError getLastError() {
			return lastError;
		}
		public void setLastError(IOralEvalSDK.OfflineSDKError lastError) {
			this.lastError = lastError;
		}

		boolean checkError() {
			Map<String, Object> result = _offline.getResults();
			if(result.containsKey("error")){
				setLastError((IOralEvalSDK.OfflineSDKError) result.get("error"));
				return true;
			}
			if(result.containsKey("result"))
				setResult((String)result.get("result"));
			return false;
		}

		void setResult(String string) {
			_result = string;
		}

		String getResult() {
            return _result;
        }

	}

	public enum ExternalEvents {
		eGetResult
	}

	Context context;
	boolean finished = false;
	public void onExternalEvent(ExternalEvents event, HashMap<String, Object> nothing) {
		if (finished)
			return;
		LogBuffer.ONE.i("OfflineEngine", "to handle external event:" + event);
		if (ExternalEvents.eGetResult.equals(event)) {
			context.safeTrigger(Events.getResult);
		} else {
			LogBuffer.ONE.w("OfflineEngine", "unhandled event:" + event);
		}
	}

	Handler handler;

	private static final int MSG_CHECK_RESULT = 5;
	private static final int MSG_SEND_VOICE = 6;

	a_2<Context> stateMachine;

	public void release() {
		finished = true;
		context.quit();
	}

	public OfflineEval(final AudioSession session) {
		Log.i("OfflineEngine", "new " + getClass().getSimpleName() + "@ t" + Thread.currentThread().getId());
		instance = this;
		handler = session.createHandler(getClass().getSimpleName(), new HandlerCallback() {
			@Override
			public void onMessage(Message msg) {
				if (finished) {
					LogBuffer.ONE.w("OfflineEngine", "received message " + msg.what + " after handler stopped");
					return;
				}
				switch (msg.what) {
				case MSG_CHECK_RESULT:
					if (context.checkError()) {
						context.safeTrigger(Events.error);
					} else {
						if (!TextUtils.isEmpty(context.getResult())) {
							context.safeTrigger(Events.gotResult);
						} else {
							if (context._checkTimes > 0) {
								context._checkTimes--;
								handler.sendEmptyMessageDelayed(MSG_CHECK_RESULT, 50);
							} else {
								context.setLastError(IOralEvalSDK.OfflineSDKError.TIMEOUT);
								context.safeTrigger(Events.error);
							}
						}
					}
					break;
				case MSG_SEND_VOICE:
					if (context.checkError()) {
						context.safeTrigger(Events.error);
					} else {
						context.sendVoice();
						handler.sendEmptyMessageDelayed(MSG_SEND_VOICE, 200);
					}
					break;
				default:
					LogBuffer.ONE.e("OfflineEngine", "unknown msg " + msg.what);
				}

			}
		});

		context = new Context();
		stateMachine = c.a(States.running).a(new e[]{c.a(Events.error).b(States.stopped),
				c.a(Events.getResult).a(States.waittingResult).a(c.a(Events.error).b(States.stopped),
						c.a(Events.gotResult).b(States.stopped))});

		// callbacks
		stateMachine.a(States.running, new au.com.ds.ef.a.a_2<Context>() {
			@Override
			public void a(Context context) throws Exception {
				LogBuffer.ONE.d("OfflineEngine", "SM>>" + States.running.toString());
				context.start(session);
				handler.sendEmptyMessageDelayed(MSG_SEND_VOICE, 200);
			}
		});

		stateMachine.a(States.waittingResult, new au.com.ds.ef.a.a_2<Context>() {
			@Override
			public void a(Context context) throws Exception {
				LogBuffer.ONE.d("OfflineEngine", "SM>>" + States.waittingResult.toString());
				handler.removeMessages(MSG_SEND_VOICE);
				context.sendVoice();
				context.stop();
				handler.sendEmptyMessageDelayed(MSG_CHECK_RESULT, 50);
			}
		});

		stateMachine.a(States.stopped, new au.com.ds.ef.a.a_2<Context>() {

			@Override
			public void a(Context context) throws Exception {
				LogBuffer.ONE.d("OfflineEngine", "SM>>" + States.stopped.toString());
				finished = true;
				if (context.getLastError() != null) {
					LogBuffer.ONE.e("OfflineEngine", "error:" + context.getLastError());
					Arbitrator.instance.onExternalEvent(Arbitrator.ExternalEvents.exOfflineError, MapUtils.toSingletonMap(context.getLastError(), "error"));
				} else {
					if (context.getResult() == null) {
						LogBuffer.ONE.e("OfflineEngine", "nor error neither result");
						Arbitrator.instance.onExternalEvent(Arbitrator.ExternalEvents.exOfflineError, MapUtils.toSingletonMap(
								new SDKError(SDKError.Category.Network, -1, new RuntimeException("nor error neither result")), "error"));
					}
					LogBuffer.ONE.i("OfflineEngine", "result:" + context.getResult());
					Arbitrator.instance.onExternalEvent(Arbitrator.ExternalEvents.exOfflineResult, MapUtils.toSingletonMap(context.getResult(), "result"));
				}
			}
		});
		stateMachine.a(context);
	}

}
