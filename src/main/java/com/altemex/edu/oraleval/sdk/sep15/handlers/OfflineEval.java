/*
 * Runs one offline evaluation as a small state machine driven by a handler that the session
 * supplies. Entering running starts an OfflineClient and posts newly captured audio chunks to it
 * every 200 ms. An external eGetResult moves the flow to waittingResult, which flushes the last
 * chunks, asks the client to stop and polls the client's shared results map every 50 ms. An error
 * or a non-empty result ends in stopped, which marks the object finished and reports to
 * Arbitrator. Both the handler and the external entry point check the finished flag, so late
 * messages and events are dropped.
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
import au.com.ds.ef.Transition;
import au.com.ds.ef.call.ContextHandler;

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

	/**
	 * Points at the most recently constructed OfflineEval; the constructor sets it and this class
	 * never clears it.
	 */
	public static OfflineEval instance;

	public enum States implements StateEnum {
		running, waittingResult, stopped
	}

	public enum Events implements EventEnum {
		error, getResult, gotResult
	}

	/**
	 * Per-evaluation data carried by the state machine: the worker client, the remaining poll
	 * budget, the read position in the shared PCM store, and the last error and result seen.
	 */
	static class Context extends StatefulContext {
		OfflineClient _offline;
		/**
		 * Number of further 50 ms result polls allowed; 20000 polls means at least 1000 s of
		 * waiting before TIMEOUT is set.
		 */
		int _checkTimes = 20000;
        /**
         * Index of the next PCM chunk not yet handed to the offline client; it only moves forward.
         */
        private int _nextOpusIdx;

		void start(AudioSession session) {
			_offline = new OfflineClient();
			_offline.startRecognition(session.getStartConfig().getServiceType(), session.getStartConfig().getOralText());
		}

		void sendVoice() {
			try {

				// A chunk count below the read index leaves nothing readable, so null is enqueued
				// and the client records an error instead of waiting for audio.
				if (Store.instance.pcmStore.getChunkCount() - _nextOpusIdx < 0) {
					_offline.enqueueVoice(null);
					LogBuffer.ONE.e("OfflineEngine", "some unknown problem: opus is empty");
                    return;
				}
				// Copies every chunk added since the last call. For example, with 7 chunks and
				// index 4 it sends chunks 4, 5 and 6 and leaves the index at 7. When the count
				// equals the index, it sends an empty list.
				List<byte[]> voice2send = new ArrayList<>(Store.instance.pcmStore.getChunkCount() - _nextOpusIdx );
				while (_nextOpusIdx < Store.instance.pcmStore.getChunkCount()) {
					voice2send.add(
					Store.instance.pcmStore.getChunk(_nextOpusIdx, Store.Consumer.offline));
					_nextOpusIdx++;
                }
				_offline.enqueueVoice(voice2send);
			} catch (Exception e) {
				// Any read failure becomes the same null frame list, so the error surfaces through
				// the client's results map.
				_offline.enqueueVoice(null);
				LogBuffer.ONE.e("OfflineEngine", "some unknown problem:", e);
			}
		}
		void stop() {
			_offline.stopRecognition();
		}

		void quit() {
			// Covers release before start has run, when no client exists yet.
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

		/**
		 * Reads the worker's concurrent results map. A stored error takes priority and returns
		 * true; otherwise a result, which appears once the worker has handled its stop, is copied
		 * into _result.
		 */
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
	/**
	 * Acts only on eGetResult, and ignores every event once the flow has finished.
	 */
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

	public void handleExternalEvent(ExternalEvents event, HashMap<String, Object> m) {
		onExternalEvent(event, m);
	}

	Handler handler;

	private static final int MSG_CHECK_RESULT = 5;
	private static final int MSG_SEND_VOICE = 6;

	EasyFlow<Context> stateMachine;

	/**
	 * Setting finished first turns queued handler messages and later events into no-ops.
	 * context.quit then blocks until the worker thread ends.
	 */
	public void release() {
		finished = true;
		context.quit();
	}

	public void quit() {
		release();
	}

	public OfflineEval(final AudioSession session) {
		Log.i("OfflineEngine", "new " + getClass().getSimpleName() + "@ t" + Thread.currentThread().getId());
		instance = this;
		handler = session.createHandler(getClass().getSimpleName(), new HandlerCallback() {
			@Override
			public void onMessage(Message msg) {
				// Delayed messages can still arrive after stopped or release, so they are dropped
				// here.
				if (finished) {
					LogBuffer.ONE.w("OfflineEngine", "received message " + msg.what + " after handler stopped");
					return;
				}
				switch (msg.what) {
				case MSG_CHECK_RESULT:
					// Polls the worker. An error ends the flow and a non-empty result finishes it;
					// otherwise it re-polls in 50 ms until _checkTimes reaches zero, then sets
					// TIMEOUT.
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
				// While running, checks for a worker error before each batch and reschedules
				// itself every 200 ms; entering waittingResult removes this message, which ends
				// the loop.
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
		// From running, error goes to stopped and getResult goes to waittingResult. From
		// waittingResult, error or gotResult goes to stopped.
		stateMachine = FlowBuilder.from(States.running).transit(new Transition[]{FlowBuilder.on(Events.error).finish(States.stopped),
				FlowBuilder.on(Events.getResult).to(States.waittingResult).transit(FlowBuilder.on(Events.error).finish(States.stopped),
						FlowBuilder.on(Events.gotResult).finish(States.stopped))});

		// callbacks
		stateMachine.whenEnter(States.running, new ContextHandler<Context>() {
			@Override
			public void call(Context context) throws Exception {
				LogBuffer.ONE.d("OfflineEngine", "SM>>" + States.running.toString());
				context.start(session);
				handler.sendEmptyMessageDelayed(MSG_SEND_VOICE, 200);
			}
		});

		stateMachine.whenEnter(States.waittingResult, new ContextHandler<Context>() {
			@Override
			public void call(Context context) throws Exception {
				LogBuffer.ONE.d("OfflineEngine", "SM>>" + States.waittingResult.toString());
				handler.removeMessages(MSG_SEND_VOICE);
				// Pending sends are removed first. A final sendVoice then queues the remaining
				// chunks on the worker ahead of the stop message.
				context.sendVoice();
				context.stop();
				handler.sendEmptyMessageDelayed(MSG_CHECK_RESULT, 50);
			}
		});

		stateMachine.whenEnter(States.stopped, new ContextHandler<Context>() {

			@Override
			public void call(Context context) throws Exception {
				LogBuffer.ONE.d("OfflineEngine", "SM>>" + States.stopped.toString());
				// Stops handler processing and outside events; this report is the last thing the
				// flow produces.
				finished = true;
				// A stored error, whether from the worker or TIMEOUT, is reported instead of a
				// result.
				if (context.getLastError() != null) {
					LogBuffer.ONE.e("OfflineEngine", "error:" + context.getLastError());
					Arbitrator.instance.handleExternalEvent(Arbitrator.ExternalEvents.exOfflineError, MapUtils.toSingletonMap(context.getLastError(), "error"));
				} else {
					if (context.getResult() == null) {
						LogBuffer.ONE.e("OfflineEngine", "nor error neither result");
						Arbitrator.instance.handleExternalEvent(Arbitrator.ExternalEvents.exOfflineError, MapUtils.toSingletonMap(
								new SDKError(SDKError.Category.Network, -1, new RuntimeException("nor error neither result")), "error"));
					}
					LogBuffer.ONE.i("OfflineEngine", "result:" + context.getResult());
					Arbitrator.instance.handleExternalEvent(Arbitrator.ExternalEvents.exOfflineResult, MapUtils.toSingletonMap(context.getResult(), "result"));
				}
			}
		});
		// Starting the flow enters running, which creates the client and begins the send loop, so
		// the handler and every callback must be set up before this line.
		stateMachine.start(context);
	}

}
