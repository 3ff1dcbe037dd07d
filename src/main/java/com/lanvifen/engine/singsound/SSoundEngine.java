/*
 * Drives a cloud speech-scoring session: the constructor starts engine setup on a background
 * thread and takes the shared ChivoxRecorder, and onReady marks the engine ready and reports how
 * long setup took. startRecord cleans the reference text, builds a JSON request from it and the
 * task type, starts the engine with it, then starts the recorder, whose buffers are passed to
 * mSingEngine as they arrive. Recording ends through stopRecord, cancelRecord, a VAD timeout, the
 * length limit or a recorder error. Results and errors arrive in mResultListener, are parsed by
 * SingsoundJsonParser and forwarded to mCallback. mState is -1 until onReady, 0 after ready,
 * cancel or recorder error, 1 while recording, and 2 after stopRecord during a recording.
 */
package com.lanvifen.engine.singsound;

import android.content.Context;
import android.os.Handler;

import com.constraint.CoreProvideTypeEnum;
import com.lanvifen.engine.RecordEngine;
import com.lanvifen.engine.RecordEngineFactory;
import com.lanvifen.engine.RecordListener;
import com.lanvifen.engine.RecordResult;
import com.lanvifen.engine.chivox.ChivoxRecorder;
import com.lanvifen.http.JsonUtils;
import com.lanvifen.util.AppLogger;
import com.lanvifen.util.TextConverter;
import com.xs.BaseSingEngine;
import com.xs.a_2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SSoundEngine xs singsound
 */

public class SSoundEngine extends RecordEngine {
    /**
     * Core type identifiers placed in the scoring request; startString and startArray choose one
     * from the task type.
     */
    private static final String CORE_TYPE_WORD = "en.word.score";
    private static final String CORE_TYPE_SENTENCE = "en.sent.score";
    private static final String CORE_TYPE_PARAGRAPH = "en.pred.score";
    private static final String CORE_TYPE_PCHE = "en.pche.score";
    private static final String CORE_TYPE_PCHA = "en.pcha.score";
    private static final String CORE_TYPE_ALPHA = "en.alpha.score"; //字母发音
    private static final String CORE_TYPE_RETELL_STORY = "en.retell.score";
    private static final String CORE_TYPE_ORAL_COMPOSITION = "en.pict.score";
    private static final String CORE_TYPE_MULTI_ANSWER = "en.pqan.score";
    private static final String CORE_TYPE_CHOC = "en.choc.score";
    private static final String CORE_TYPE_SENT_REC= "en.sent.rec";
    private String TAG = "SSoundEngine";

    /**
     * Assigned on the initEngine thread, so it is null until that thread has run.
     */
    private a_2 mSingEngine = null;
    /**
     * Set true only in onReady, and isReady returns it.
     */
    private Boolean mInitSingEngine = false;
    /**
     * Passed to mCallback.onResult: stopRecord sets UserAction, while the back-VAD timeout and the
     * length limit set VoiceEnd.
     */
    private String mEndReason;

    /**
     * startTime is taken in the constructor before setup begins and endTime in onReady, and their
     * difference goes to onPrepared as the setup time.
     */
    private long startTime;
    private long endTime;

    private boolean mVad;
    /**
     * Level from convertScoreAdjust, sent with each single-text request built in startString.
     */
    private int mTypeThres;
    private ChivoxRecorder mRecorder;
    /**
     * onResult and onEnd both stop the recorder if it is still running and cancel the timeout
     * runnable, so either one ends the session.
     */
    private BaseSingEngine.c mResultListener = new BaseSingEngine.c() {
        @Override
        public void onBegin() {
            AppLogger.log("SingSoundEngine", "onBegin:------------> " );
        }

        @Override
        public void onResult(JSONObject json) {
            AppLogger.log("SingSoundEngine", "onResult:----engine result--------> " + json.toString());
            // The parser uses mType and mSentenceArray from the current recording to read the
            // result for that task.
            RecordResult result = SingsoundJsonParser.parse(json, mType, mSentenceArray);
            AppLogger.log("SingSoundEngine", "onResult:---RecordResult---------> " + JsonUtils.toJson(result));

            if (mCallback != null) {
                mCallback.onResult(result, mRecordFilePath, mEndReason, "", mType);

            }
            if (mRecorder.isRunning()) {
                mRecorder.stop();
            }
            cancelTimeoutRunnable();
        }

        @Override
        public void onEnd(int i, String s) {
            AppLogger.log("SingSoundEngine", "onEnd: i = " + i + " s = " + s);

            String result = SingsoundJsonParser.standardErr(i, s);
            // Only a nonzero code reaches mCallback.onError, but the recorder is stopped and the
            // timeout cancelled for any code.
            if (mCallback != null && i != 0) {
                AppLogger.log("SingSoundEngine", "onEnd: ------onError------> " );
                mCallback.onError(result, i, RecordEngineFactory.RecordEngineType.kSingSound, mType);
            }
            if (mRecorder.isRunning()) {
                mRecorder.stop();
            }
            cancelTimeoutRunnable();
        }

        @Override
        public void onUpdateVolume(int i) {
            if (mCallback != null) {
                mCallback.onVolume(i);
            }
        }


        @Override
        public void onFrontVadTimeOut() {
            if (mRecorder != null) {
                mRecorder.stop();
            }
            if (mSingEngine != null) {
                mSingEngine.i();
            }
        }

        @Override
        public void onBackVadTimeOut() {
            if (mRecorder != null) {
                mRecorder.stop();
            }

            if (mSingEngine != null) {
                mSingEngine.h();
            }
            mEndReason = "VoiceEnd";
        }

        @Override
        public void onRecordLengthOut() {
            if (mRecorder != null) {
                mRecorder.stop();
            }
            if (mSingEngine != null) {
                mSingEngine.h();
            }
            mEndReason = "VoiceEnd";
        }

        @Override
        public void onReady() {
            // mState moves from -1 to 0 here, so isReady and the state both change only once this
            // callback fires.
            mInitSingEngine = true;
            mState = 0;
            endTime = System.currentTimeMillis();

            if (mCallback != null) {
                mCallback.onPrepared(RecordEngineFactory.RecordEngineType.kSingSound, endTime - startTime);
            }
        }

        @Override
        public void onRecordingBuffer(byte[] bytes, int i) {

        }

        @Override
        public void onRecordStop() {

        }

        @Override
        public void onPlayCompeleted() {

        }
    };

    /**
     * Links the recorder to the engine: captured audio flows through onData, and a stop or failure
     * is reported back.
     */
    private ChivoxRecorder.Callback mRecorderCB = new ChivoxRecorder.Callback() {
        @Override
        public void onStarted() {
            if (mCallback != null) {
                mCallback.onStartRecord();
            }
        }

        @Override
        public void onData(byte[] buff, int size) {
            if (mSingEngine != null) {
                // Each recorded buffer and its byte count are handed straight to mSingEngine, and
                // they are dropped while it is still null.
                mSingEngine.a(buff, size);
            }
        }

        @Override
        public void onStopped() {
            // Whatever caused the stop, h() is called and mCallback is told that evaluation has
            // started, with the file path and the VAD flag.
            if (mSingEngine != null) {
                mSingEngine.h();
            }

            if (mCallback != null) {
                mCallback.onStartEvaluate(mRecordFilePath, mVad);
            }
        }

        @Override
        public void onError(String msg) {
            // A recorder failure is reported with code 1000007, and the path, phonetic and state
            // are reset so that a new recording can start.
            reportError(msg, 1000007);
            mRecordFilePath = null;
            mPhonetic = "";
            cancelTimeoutRunnable();
            mState = 0;
        }
    };

    public SSoundEngine(Context context, float rsType, String uid, boolean vad, RecordListener callback) {
        super(context, uid, callback);
        mVad = vad;
        // For example, an rsType of 0.7 gives mTypeThres 3.
        mTypeThres = convertScoreAdjust(rsType);

        startTime = System.currentTimeMillis();

        mState = -1;
        initEngine(context, vad);
        // The field is still null at this point, so the shared recorder is always taken.
        if (mRecorder == null) {
            mRecorder = ChivoxRecorder.sharedInstance();
        }
    }

    private void initEngine(final Context context, final boolean vad) {
        //get SSoundEngine instance
        new Thread() {
            @Override
            public void run() {
                try {
                    mSingEngine = a_2.c(context);
                    mSingEngine.a(mResultListener);
                    mSingEngine.a(CoreProvideTypeEnum.CLOUD);
                    mSingEngine.a(0L);

                    mSingEngine.a(false);
                    mSingEngine.b(4L);
                    // 配置vad 参数
                    String vadBinFile = "vad.0.1.bin";
                    // The vad flag from the constructor and the bundled vad.0.1.bin file are
                    // handed to the engine together.
                    mSingEngine.a(vad, vadBinFile);

                    String appKey = "YOUR_APP_KEY";
                    String secrectKey = "YOUR_SECRET_KEY";
                    // The config built from the key pair is passed back into the engine before the
                    // last two setup calls.
                    JSONObject cfg = mSingEngine.a(appKey, secrectKey);
                    mSingEngine.a(cfg);

                    mSingEngine.b();
                    mSingEngine.e();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    @Override
    public void cancelRecord() {
        if (mRecorder != null) {
            mRecorder.stop();
        }
        if (mSingEngine != null) {
            mSingEngine.i();
        }
        // The state returns to 0 without waiting for any engine callback.
        mState = 0;
    }

    @Override
    public RecordEngineFactory.RecordEngineType engineType() {
        return RecordEngineFactory.RecordEngineType.kSingSound;
    }

    @Override
    public String engineName() {
        return "SingSoundEngine";
    }

    @Override
    public boolean isReady() {
        return mInitSingEngine;
    }

    @Override
    public boolean isRecording() {
        return mRecorder != null && mRecorder.isRunning();
    }

    @Override
    public void startRecord(String text, String filePath, int type, int duration) {
        // When checkSanity rejects the text, nothing is started and mState is left unchanged.
        if (checkSanity(text)) {
            super.startRecord(text, filePath, type, duration);
            // The engine request is issued before the recorder starts, so the first buffers from
            // onData arrive after the start calls in startString.
            startString(removeInvalidChar(text), type);
            mRecorder.start(filePath, mRecorderCB);
            mState = 1;
        }
    }

    @Override
    public void startRecord(List<String> textArray, String filePath, int type, int duration) {
        if (checkSanity(textArray)) {
            super.startRecord(textArray, filePath, type, duration);
            // Each entry is cleaned on its own and keeps its position, so answer order is
            // preserved.
            List<String> cleanedArray = new ArrayList<>(textArray.size());
            for (int i = 0; i < textArray.size(); ++i) {
                cleanedArray.add(removeInvalidChar(textArray.get(i)));
            }
            startArray(cleanedArray, type);
            mRecorder.start(filePath, mRecorderCB);
            mState = 1;
        }
    }

    @Override
    public void stopRecord(Handler handler) {
        super.stopRecord(handler);
        if (mRecorder != null) {
            mRecorder.stop();
        }

        if (mSingEngine != null) {
            mSingEngine.h();
        }

        // Only a recording in progress moves to 2; a stop while idle leaves the state as it was.
        if (mState == 1) {
            mState = 2;
        }
        mEndReason = "UserAction";
    }

    private void startString(String text, int type) {
        try {
            String str;
            // Type 1 selects paragraph scoring and type 2 word scoring, and any other value, for
            // example 3, selects sentence scoring.
            switch (type) {
                case 1:
                    str = JsonUtils.toJson(new SingsoundStringData(CORE_TYPE_PARAGRAPH, text, mTypeThres));
                    break;
                case 2:
                    str = JsonUtils.toJson(new SingsoundStringData(CORE_TYPE_WORD, text, mTypeThres));
                    break;
                default:
                    str = JsonUtils.toJson(new SingsoundStringData(CORE_TYPE_SENTENCE, text, mTypeThres));
                    break;
            }

            JSONObject request = new JSONObject(str);
            AppLogger.log(TAG, "SingSoundEngine:  request" + JsonUtils.toJson(request));
            JSONObject startCfg =  mSingEngine.a(mUid, request);
            AppLogger.log(TAG, "SingSoundEngine:  startCfg" + JsonUtils.toJson(startCfg));
            // Both calls run only when a start config came back; otherwise the request is dropped
            // while the caller still starts the recorder.
            if (mSingEngine != null && startCfg != null) {
                mSingEngine.b(startCfg);
                mSingEngine.g();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startArray(List<String> textArray, int type) {
        try {
            String str;
            // Type 7 sends the list as picture-talk long data and type 5 as multiple answers, and
            // any other type is sent as story retelling.
            switch (type) {
                case 7:
                    str = JsonUtils.toJson(new SingsoundMultiLongData(CORE_TYPE_ORAL_COMPOSITION, textArray));
                    break;
                case 5:
                    str = JsonUtils.toJson(new SingsoundMultiAnswersData(CORE_TYPE_MULTI_ANSWER, textArray));
                    break;
                default:
                    str = JsonUtils.toJson(new SingsoundMultiLongData(CORE_TYPE_RETELL_STORY, textArray));
                    break;
            }

            JSONObject request = new JSONObject(str);
            JSONObject startCfg =  mSingEngine.a(mUid, request);
            AppLogger.log(TAG, "SingSoundEngine:  startCfg" + JsonUtils.toJson(startCfg));
            if (mSingEngine != null && startCfg != null) {
                mSingEngine.b(startCfg);
                mSingEngine.g();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Null input returns null. For example, "Hi.How  are\nyou?" becomes "Hi. How are you? " before
     * TextConverter.convert runs.
     */
    public static String removeInvalidChar(String data) {
        data = data != null ? data.replaceAll("\\.", ". ") : null;
        data = data != null ? data.replaceAll("\\?", "? ") : null;
        data = data != null ? data.replaceAll("!", "! ") : null;
        data = data != null ? data.replaceAll("\n|\r", " ") : null;
        // This runs after the punctuation steps, so the spaces added after '.', '?' and '!' merge
        // with any existing space into one.
        data = data != null ? data.replaceAll(" ++", " ") : null;
        data = data != null ? data.replaceAll("\"", "") : null;
        data = data != null? data.replaceAll("\\u00a0", " ") : null;
        // For example, "50%" becomes "50 percent".
        data = data != null ? data.replaceAll("%", " percent") : null;
        // This is a literal, case-sensitive replacement of every occurrence of "True".
        data = data != null ? data.replace("True", "true") : null;


        data = data != null ? TextConverter.convert(data) : null;
        return data;
    }

    /**
     * Maps a float to a level from 1 to 4, which is checked in order: values from 0.6 to 0.8 give
     * 3, values above 0.8 and below 1.1 give 1, values above 1.6 up to 1.9 give 4, and everything
     * else gives 2.
     */
    private int convertScoreAdjust(float score) {
        final double thre1 = 0.6;
        final double thre2 = 0.8;
        final double thre3 = 1.1;
        final double thre4 = 1.6;
        final double thre5 = 1.9;

        // The value 0.8 matches this first test, so it returns 3 and never reaches the 1 branch.
        if (thre1 <= score && score <= thre2) {
            return 3;
        }
        if (thre2 <= score && score < thre3) {
            return 1;
        }
        // The test is strict at 1.6, so 1.6 itself falls through to 2, as do all values from 1.1
        // to 1.6 and those below 0.6.
        if (thre4 < score && score <= thre5) {
            return 4;
        } else {
            return 2;
        }
    }
}
