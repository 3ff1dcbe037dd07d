/*
 * Captures 16 kHz mono 16-bit audio, either from a supplied InputStream or from the microphone,
 * and passes it to the Arbitrator in fixed chunks, optionally running voice-activity detection to
 * end the session. A state machine driven by handler messages does the work: message 2 starts the
 * flow, entering endpoint opens the source, and readTick messages alternate between initialized,
 * which schedules the next tick, and reading, which reads one chunk and posts a tick. Stop
 * requests, init failures and read failures all finish in the stopped state, which releases the
 * source and reports either the error or the end reason to the Arbitrator. The nested Context
 * holds the source, last error, end reason and failure counters that these handlers share.
 */
package com.altemex.edu.oraleval.sdk.sep15.handlers;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import au.com.ds.ef.EasyFlow;
import au.com.ds.ef.EventEnum;
import au.com.ds.ef.FlowBuilder;
import au.com.ds.ef.StateEnum;
import au.com.ds.ef.StatefulContext;
import au.com.ds.ef.call.ContextHandler;

import com.altemex.edu.oraleval.sdk.sep15.IOralEvalSDK;
import com.altemex.edu.oraleval.sdk.sep15.SDKError;
import com.altemex.edu.oraleval.sdk.sep15.context.AudioSession;
import com.altemex.edu.oraleval.sdk.sep15.context.HandlerCallback;
import com.altemex.edu.oraleval.sdk.sep15.utils.ByteUtils;
import com.altemex.edu.oraleval.sdk.sep15.utils.LogBuffer;
import com.altemex.edu.oraleval.sdk.sep15.utils.SDKErrorException;
import com.altemex.jni.UniVadnn;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.HashMap;

public class VoiceSource {
    public static int processIntervalMs = 200;//stream every 200ms
    /**
     * 200 ms at 32000 bytes per second gives 6400 bytes; it is computed once at class
     * initialization, so a later change to processIntervalMs does not resize chunks.
     */
    public static int chunkBytes = processIntervalMs * 32000 / 1000;
    /**
     * Points at the most recently constructed VoiceSource.
     */
    public static VoiceSource instance;
    EasyFlow<Context> stateMachine;
    Context smContext;
    Handler handler;
    /**
     * Set on entering stopped or by quit; once set, handler messages and onEvent calls are
     * ignored.
     */
    boolean stopped = false;
    /**
     * Tracks whether the VAD has reported the start of speech, which decides which VAD results end
     * the session.
     */
    boolean inSpeech = false;
    boolean endpointFlag = false;
    UniVadnn vad;
    private int vadWaitMs = 2000;
    private int silenceCount = 0;
    /**
     * Builds the handler and state machine, then posts message 2 so that the source is opened on
     * the handler rather than in the caller.
     */
    public VoiceSource(AudioSession as, InputStream audioStream,boolean isOpusMode) {
        Log.i("VoiceSource","new "+getClass().getSimpleName()+"@ t"+Thread.currentThread().getId()+" VadAfterMs = "+as.getStartConfig().getVadAfterMs()+" VadBeforeMs = "+as.getStartConfig().getVadBeforeMs());
        instance = this;
        instance.opusMode = isOpusMode;
        handler = as.createHandler(getClass().getSimpleName(), new HandlerCallback() {
            @Override
            public void onMessage(Message m) {
                // Drops ticks already queued when the machine stopped, such as the one the reading
                // handler posts before triggering stop.
                if (stopped) {
                    LogBuffer.ONE.w("VoiceSource", "received message " + m.what + " after handler stopped");
                    return;
                }
                try {
                    switch (m.what) {
                        case 1: //read tick
                            smContext.trigger(Events.readTick);
                            break;
                        case 2: //initialize
                            stateMachine.start(true, smContext);
                            break;
                        default:
                            LogBuffer.ONE.e("VoiceSource", "unknown msg " + m.what);
                    }
                } catch (Exception e) {
                    LogBuffer.ONE.e("VoiceSource", "process message " + m.what, e);
                }
            }
        });
        smContext = new Context();
        // Transitions: endpoint goes to initialized on initOk; readTick moves initialized to
        // reading and reading back to initialized; stop, initFail and readFail each finish in
        // stopped.
        stateMachine = FlowBuilder.from(States.endpoint)
                .transit(
                        FlowBuilder.on(Events.initOk).to(States.initialized)
                                .transit(
                                        FlowBuilder.on(Events.readTick).to(States.reading)
                                                .transit(
                                                        FlowBuilder.on(Events.readTick).to(States.initialized)
                                                        , FlowBuilder.on(Events.stop).finish(States.stopped)
                                                        , FlowBuilder.on(Events.readFail).finish(States.stopped))
                                , FlowBuilder.on(Events.stop).finish(States.stopped))
                        , FlowBuilder.on(Events.initFail).finish(States.stopped)
                        , FlowBuilder.on(Events.stop).finish(States.stopped))
        ;
        stateMachine.whenEnter(States.endpoint, new ContextHandler<Context>() {
            @Override
            public void call(Context context) throws Exception {
                LogBuffer.ONE.d("VoiceSource", "SM>>" + States.endpoint.toString());
                // A null error means the stream or recorder is ready; otherwise the error is kept
                // so the stopped handler reports it instead of an end reason.
                SDKError error = context.init(audioStream);
                if (error != null) {
                    context._lastError = error;
                    context.trigger(Events.initFail);
                } else {
                    context.trigger(Events.initOk);
                }
                // The VAD is created only when the start config enables it; otherwise vad stays
                // null and the reading handler skips detection.
                if (as.getStartConfig().isVadEnable()){
                    vad = new UniVadnn(as.getContext().getApplicationContext(), as.getStartConfig().getVadBeforeMs(), as.getStartConfig().getVadAfterMs());
                    // Options 4 and 5 receive the configured low-energy value and low-energy
                    // penalty.
                    vad.uniVadSetOption(4,as.getStartConfig().getLowEnergy());
                    vad.uniVadSetOption(5,as.getStartConfig().getLowEnergyPenalty());

                    vadWaitMs = as.getStartConfig().getVadBeforeMs();
                    if (vadWaitMs < 1000)
                        vadWaitMs = 1000;

                    // Resets speech tracking so detection starts in the waiting-for-speech phase.
                    inSpeech = false;
                    silenceCount = 0;
                }
            }
        });
        stateMachine.whenEnter(States.initialized, new ContextHandler<Context>() {
            @Override
            public void call(Context context) throws Exception {
                LogBuffer.ONE.d("VoiceSource", "SM>>" + States.initialized.toString());
                // Pacing comes from getAudioProcessDelay, which aims to space reads roughly
                // processIntervalMs apart.
                int delay = context.getAudioProcessDelay();
                handler.sendEmptyMessageDelayed(1, delay);
            }
        });
        stateMachine.whenEnter(States.stopped, new ContextHandler<Context>() {
            @Override
            public void call(Context context) throws Exception {
                LogBuffer.ONE.d("VoiceSource", "SM>>" + States.stopped.toString());
                // Set before deinit and reporting so any tick still queued is discarded by the
                // handler.
                stopped = true;
                context.deinit();
                // An error takes precedence; otherwise _endReason is reported, which stays
                // UserAction unless a read or VAD result changed it.
                if (context._lastError != null) {
                    Arbitrator.instance.handleExternalEvent(Arbitrator.ExternalEvents.exVoiceSourceError, ByteUtils.toSingletonMap(context._lastError,"error"));
                } else {
                    Arbitrator.instance.handleExternalEvent(Arbitrator.ExternalEvents.exVoiceSourceEnd, ByteUtils.toSingletonMap(context._endReason,"reason"));
                }
            }
        });

        stateMachine.whenEnter(States.reading, new ContextHandler<Context>() {
            @Override
            public void call(Context context) throws Exception {
                LogBuffer.ONE.d("VoiceSource", "SM>>" + States.reading.toString());
                try {
                    // A new buffer of chunkBytes is allocated for every chunk.
                    byte[] data = new byte[chunkBytes];
                    boolean ss = context.read(data);
                    // This queued tick returns the machine to initialized, which then schedules
                    // the paced tick that reads the next chunk.
                    handler.sendEmptyMessage(1);
                    // Opus mode only changes which Arbitrator event carries the chunk; both events
                    // include the recorder session id, which stays -1 for stream input.
                    if(opusMode){
                        HashMap<String, Object> map = ByteUtils.toSingletonMap(data, "voiceData");
                        map.put("audioSessionId",smContext._audioSessionId);
                        Arbitrator.instance.handleExternalEvent(Arbitrator.ExternalEvents.exOpusData, map);
                        // When the stream has ended, the last chunk, zero-padded by read, is still
                        // delivered before the stop.
                        if (ss) {
                            smContext.setEndReason(IOralEvalSDK.EndReason.InputStreamEnd);
                            context.trigger(Events.stop);
                            return;
                        }
                    }else {
                        HashMap<String, Object> map = ByteUtils.toSingletonMap(data, "voiceData");
                        map.put("audioSessionId",smContext._audioSessionId);
                        Arbitrator.instance.handleExternalEvent(Arbitrator.ExternalEvents.exVoiceData, map);
                        if (ss) {
                            smContext.setEndReason(IOralEvalSDK.EndReason.InputStreamEnd);
                            context.trigger(Events.stop);
                            return;
                        }
                    }
                    // The VAD consumes the chunk in 320-byte packs, 160 samples or 10 ms each.
                    if(vad != null){
                        int packSize = 320;
                        // With 6400-byte chunks packCount is 20; the check below stops the loop
                        // when i is 19, so 19 packs per chunk reach the VAD.
                        int packCount = data.length / packSize;
                        for (int i = 0; i < packCount; i++) {
                            if((i + 1) * packSize >= data.length)
                                break;
                            byte[] pack = new byte[packSize];
                            System.arraycopy(data, i * packSize, pack, 0, packSize);

                            if (pack.length == packSize) {
                                int vadN = vad.deal(pack);
                                Log.d("VoiceSource",String.valueOf(vadN));
                                // Before speech, 1001 ends the session as NoVoice and a negative
                                // result marks speech begun; after that, only a positive result
                                // ends it, as VoiceEnd.
                                if (!inSpeech) {
                                    // not yet get speech begin pos, get the begin or endpoint
                                    if (vadN == 1001) {
                                        // timeout
                                        smContext.setEndReason(IOralEvalSDK.EndReason.NoVoice);
                                        LogBuffer.ONE.d("VoiceSource", "SM>>" +IOralEvalSDK.EndReason.NoVoice.name());
                                        context.trigger(Events.stop);
                                        return;
                                    } else if (vadN < 0) {
                                        // From here on, negative and 1001 results are ignored and
                                        // the next positive result ends the session.
                                        inSpeech = true;
                                        endpointFlag = false;
                                        silenceCount = 0;
                                        vadWaitMs = as.getStartConfig().getVadAfterMs();
                                        if (vadWaitMs > 3000){
                                            vadWaitMs = 3000;
                                        }

                                        if (vadWaitMs < 20)
                                            vadWaitMs = 20;
                                    }
                                } else if (vadN > 0) {
                                    // had got speech begin pos, waiting endpoint
                                    smContext.setEndReason(IOralEvalSDK.EndReason.VoiceEnd);
                                    LogBuffer.ONE.d("VoiceSource", "SM>>" + IOralEvalSDK.EndReason.VoiceEnd.name());
                                    context.trigger(Events.stop);
                                    return;
                                }
                            }
                        }
                    }
                } catch (SDKErrorException e) {
                    // The error is stored before readFail so the stopped handler reports it as a
                    // voice source error.
                    context._lastError = e.sdkError();
                    context.trigger(Events.readFail);
                    LogBuffer.ONE.e("VoiceSource", "reading", e.sdkError().exp);
                }
            }
        });
        handler.sendEmptyMessage(2);
    }

    /**
     * Only a stop event is acted on; safeTrigger is used because the request may arrive in any
     * state.
     */
    public void onEvent(Events e, HashMap<String, Object> a) {
        if (stopped) {
            //ignore events after stopped
            return;
        }
        if (e.equals(Events.stop)) {
            LogBuffer.ONE.i("LJ", "VoiceSource stop");
            // external request for stop
            smContext.safeTrigger(Events.stop);
        }
    }

    /**
     * Releases the source and VAD directly without passing through stopped, so no end or error
     * event reaches the Arbitrator from here.
     */
    public void quit() {
        LogBuffer.ONE.i("VoiceSource","quit VoiceSource");
        stopped = true;
        smContext.deinit();
        if (vad != null) {
            vad.release();
            vad = null;
        }
    }

    /**
     * State-machine context that owns the input: exactly one of _is or _ar is in use, chosen in
     * init.
     */
    static class Context extends StatefulContext {
        InputStream _is;
        AudioRecord _ar;
        long _lastReadDoneTime;
        /**
         * Defaults to UserAction, so an external stop reports that reason.
         */
        private IOralEvalSDK.EndReason _endReason = IOralEvalSDK.EndReason.UserAction;
        SDKError _lastError;
        int _audioSessionId = -1;
        /**
         * Number of all-zero microphone reads tolerated before failing; set to -1 once real audio
         * arrives, which turns the check off.
         */
        int allZeroAudioDataCheckCount = 5;
        /**
         * Microphone read failures allowed; it is never reset, so it counts failures over the
         * whole session.
         */
        int readFailedCheckCount = 3;
        /**
         * Zero buffer used to pad the unfilled part of a chunk.
         */
        static final byte[] EMPTY = new byte[chunkBytes];

        Context() {
            super("cVoiceSource");
        }

        /**
         * A non-null stream is used as-is; otherwise the microphone is opened and recording
         * started, with any exception turned into a Device error -1001.
         */
        SDKError init(InputStream in) {
            if (in != null) {
                _is = in;
                return null;
            }
            try {
                // The 32000-byte buffer holds one second of 16 kHz mono 16-bit audio.
                _ar = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, 16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, 32000);
                int retry = 2;
                // Waits at most two times 50 ms for the recorder to finish initializing.
                while (_ar.getState() != AudioRecord.STATE_INITIALIZED && retry > 0) {
                    java.lang.Thread.sleep(50);
                    retry--;
                }
                // If the recorder still is not initialized, startRecording throws
                // IllegalStateException, which is returned as a Device error.
                _ar.startRecording();
                _audioSessionId = -1;
                try{
                    Method method;
                    // The session id is read by reflection on API 16 and above; any failure is
                    // only logged and leaves it at -1.
                    if (_ar != null && Build.VERSION.SDK_INT >= 16) {
                        method = _ar.getClass().getDeclaredMethod("getAudioSessionId");
                        _audioSessionId = ((Integer) method.invoke(_ar));
                    }
                }catch (Exception e){
                    LogBuffer.ONE.e("VoiceSource","getting audio session id",e);
                }
                return null;
            } catch (IllegalStateException e) {
                return new SDKError(SDKError.Category.Device, -1001, e);
            } catch (Exception e) {
                return new SDKError(SDKError.Category.Device, -1001, e);
            }
        }

        /**
         * Fills data completely, looping over partial reads; returns true only when the input
         * stream ends, with the remainder zero-padded.
         */
        boolean read(byte[] data) throws SDKErrorException {
            int total = data.length;
            while (total > 0) {
                int num;
                if (_is != null) {
                    try {
                        num = _is.read(data, data.length - total, total);
                    } catch (IOException e) {
                        throw new SDKErrorException(new SDKError(SDKError.Category.Device, -1002, e));
                    }
                    // A read of zero or less marks the end of the stream.
                    if (num <= 0) {
                        LogBuffer.ONE.i("VoiceSource", "input voice stream ended with read return " + num);
                        System.arraycopy(EMPTY, 0, data, data.length - total, total);
                        return true;
                    }
                } else {
                    try {
                        num = _ar.read(data, data.length - total, total);
                        if (num <= 0) {
                            // Starting from 3, the first two failed reads drop the count to 2 and
                            // 1 and are retried; the third drops it to 0 and throws.
                            if(readFailedCheckCount > 0){
                                readFailedCheckCount--;
                            }
                            if(readFailedCheckCount <= 0){
                                throw new SDKErrorException(new SDKError(SDKError.Category.Device, -1001, new RuntimeException("read returns " + num)));
                            }else{
                                LogBuffer.ONE.w("VoiceSource", "read returns " + num + " time" + " -" + readFailedCheckCount);
                                // -3 is AudioRecord.ERROR_INVALID_OPERATION; recorder state is
                                // logged to help diagnose it.
                                if(num == -3){
                                    int status = _ar.getState();
                                    LogBuffer.ONE.w("VoiceSource", "audio record status:" + status);
                                    int reStatus = _ar.getRecordingState();
                                    LogBuffer.ONE.w("VoiceSource", "is audio recording?"+(reStatus==AudioRecord.RECORDSTATE_RECORDING));
                                }
                                System.arraycopy(EMPTY, 0, data, data.length - total, total);
                                // With num 0, total is unchanged, so the loop retries the same
                                // offset and the padding gets overwritten by the next read.
                                num = 0;
                            }
                        }

                        // Checks only the bytes just read; a failed read with num 0 leaves the
                        // range empty, so it also counts as all-zero.
                        if (allZeroAudioDataCheckCount > 0) {
                            boolean allzero = true;
                            for (int i = data.length-total; i < data.length-total+num; i++) {
                                if (data[i] != 0) {
                                    allzero = false;
                                    break;
                                }
                            }
                            if (allzero) {
                                allZeroAudioDataCheckCount--;
                                if (allZeroAudioDataCheckCount == 0) {
                                    throw new SDKErrorException(new SDKError(SDKError.Category.Device, -1001, new RuntimeException("all zero data from microphone")));
                                }
                            } else {
                                allZeroAudioDataCheckCount = -1;
                            }
                        }
                    } catch (SDKErrorException e) {
                        // Rethrows as-is so the errors above are not wrapped a second time.
                        throw e;
                    } catch (Exception e) {
                        throw new SDKErrorException(new SDKError(SDKError.Category.Device, -1001, e));
                    }
                }
                total -= num;
            }
            // Recorded only after a full chunk, never when the stream ends.
            _lastReadDoneTime = System.currentTimeMillis();
            return false;
        }

        /**
         * If 50 ms have passed since the last read the delay is 200 - 50 - 10 = 140 ms; past 200
         * ms, or on the first call when _lastReadDoneTime is 0, it is 0; between 191 and 200 ms it
         * is negative, which Handler treats as no delay.
         */
        int getAudioProcessDelay() {
            long d = System.currentTimeMillis() - _lastReadDoneTime;
            if (d > processIntervalMs) {
                return 0;
            }
            return (int) (processIntervalMs - d - 10);
        }

        /**
         * Closes the stream, or stops and releases the recorder, ignoring their exceptions;
         * nulling the fields makes a repeat call, from quit and the stopped handler, do nothing.
         */
        void deinit() {
            if (_is != null) {
                try {
                    _is.close();
                } catch (Exception e) {
                }
                _is = null;
            } else if (_ar != null) {
                try {
                    _ar.stop();
                } catch (Exception e) {
                }
                try {
                    _ar.release();
                } catch (Exception e) {
                }
                _ar = null;
            }
        }

        public void setEndReason(IOralEvalSDK.EndReason endReason) {
            this._endReason = endReason;
        }
    }

    /**
     * initOk and initFail come from the endpoint handler, readTick from handler message 1,
     * readFail from read errors, and stop from stream end, VAD results or onEvent.
     */
    public enum Events implements EventEnum {
        initOk,
        initFail,
        readTick,
        readFail,
        stop;
    }

    /**
     * endpoint is the start state where the source is opened; stopped is the only final state.
     */
    public enum States implements StateEnum {
        endpoint,
        initialized,
        reading,
        stopped
    }

    /**
     * Set in the constructor, it decides whether chunks are sent as exOpusData or exVoiceData.
     */
    boolean opusMode;
}
