/*
 * Runs one recording at a time through the Altemex oral-evaluation SDK and reports back either
 * through the inherited listener callback or through an AltemexAsyncCb. startRecord or
 * startRecordAsync converts the reference text into the SDK's format, stops any running
 * ChivoxRecorder and starts the SDK with this object as its callback. The SDK then calls onStart,
 * onVolume and onAudioData, and finally onStop or onError. mState moves from idle to recording to
 * waiting, and onStop delivers a result only when recording was stopped by stopRecord or ended by
 * VAD. Raw audio is written to mRecordFilePath, and closeRecordFile hands that path to the
 * callbacks.
 */
package com.lanvifen.engine.altemex;

import android.content.Context;
import android.os.Handler;

import com.lanvifen.engine.RecordEngine;
import com.lanvifen.engine.RecordEngineFactory;
import com.lanvifen.engine.RecordListener;
import com.lanvifen.engine.RecordResult;
import com.lanvifen.engine.chivox.ChivoxRecorder;
import com.lanvifen.http.JsonUtils;
import com.lanvifen.util.AppLogger;
import com.lanvifen.util.TextConverter;
import com.altemex.edu.oraleval.sdk.sep15.IOralEvalSDK;
import com.altemex.edu.oraleval.sdk.sep15.OralEvalSDKFactory;
import com.altemex.edu.oraleval.sdk.sep15.SDKError;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * Desc: Altemex 引擎
 */
public class AltemexEngine extends RecordEngine implements IOralEvalSDK.ICallback {

    /**
     * Non-null only while a session runs; isRecording depends on it, and stopRecord, onStop,
     * onCancel and onError each clear it.
     */
    private IOralEvalSDK mOralEval;
    /**
     * VAD windows in milliseconds, sent to the SDK only when mIsVad is true.
     */
    private int mFrontMs = 2000;
    private int mAfterMs = 3000;
    /**
     * Score adjustment passed to the SDK; the constructor clamps it into the range 0.6 to 1.9.
     */
    private float mAdjust;
    private String mService;
    private boolean mIsVad;//是否开启VAD
    //写录音文件
    private FileOutputStream mRecordFile;
    /**
     * When set, the session is asynchronous: onStart, onError and onAsyncResult go here instead of
     * mCallback, and onStop only releases it.
     */
    private AltemexAsyncCb mAsyncCb;

    public interface AltemexAsyncCb {
        // 录音开始了
        void onStartAsy();

        /**
         * resultJson receives the result URL from the SDK; replayUrl is that URL with "result"
         * replaced by "audio/play".
         */
        void onAsyncResult(String resultJson, String replayUrl, String recordFile);

        /**
         * 录音过程中错误回调
         *
         * @param errDesc desc.
         * @param errId   id.
         */
        void onError(String errDesc, int errId);
    }

    /**
     * The measured time covers only this field setup and is reported through onPrepared. Example:
     * a score of 0.3 becomes 0.6, and 2.5 becomes 1.9.
     */
    public AltemexEngine(Context context, float score, String service,
                          String baseDir, boolean vadEnable, RecordListener listener) {
        super(context, baseDir, listener);
        long startTime = System.currentTimeMillis();
        this.mAdjust = score;
        mService = service;
        mIsVad = vadEnable;
        if (mAdjust < 0.6f) {
            mAdjust = 0.6f;
        } else if (mAdjust > 1.9f) {
            mAdjust = 1.9f;
        }
        long endTime = System.currentTimeMillis();
        if (listener != null) {
            listener.onPrepared(RecordEngineFactory.RecordEngineType.kAltemex, endTime - startTime);
        }
        // 0: idle, 1: recording, 2: waiting for result
        mState = 0;
    }

    @Override
    public void setScoreAdjust(float adjust) {
        super.setScoreAdjust(adjust);
        mAdjust = adjust < 0.6f ? 1.6f : adjust;
    }

    @Override
    public void setServiceType(String serviceType) {
        mService = serviceType;
    }

    @Override
    public void setVadTime(int beforeMs, int afterMs) {
        mFrontMs = beforeMs;
        mAfterMs = afterMs;
        // VAD is on only when both windows are positive, so setting either one to 0 turns it off.
        mIsVad = mFrontMs > 0 && mAfterMs > 0;
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public void stopRecord(Handler handler) {
        super.stopRecord(handler);
        // stop asks the SDK to finish; the result still arrives later through onStop.
        if (null != mOralEval) {
            mOralEval.stop();
            mOralEval = null;
        }

        // Only a running recording advances to waiting, so a second stop call, or one made while
        // idle, leaves the state unchanged.
        if (mState == 1) {
            mState = 2;
        }
    }

    @Override
    public void cancelRecord() {
        // mOralEval stays set until the SDK calls onCancel; the partial recording file is closed
        // and the state reset to idle right away.
        if (null != mOralEval) {
            mOralEval.cancel();
        }
        closeRecordFile();
        mState = 0;
    }

    @Override
    public RecordEngineFactory.RecordEngineType engineType() {
        return RecordEngineFactory.RecordEngineType.kAltemex;
    }

    @Override
    public String engineName() {
        return "Altemex";
    }

    @Override
    public void startRecord(String refText, String uid, int type, int flag) {
        // If the sanity check fails, nothing starts and mState keeps its previous value.
        if (!checkSanity(refText)) {
            return;
        }
        super.startRecord(refText, uid, type, flag);

        refText = convertString(refText, flag);
        String service = mService;
        // Types 2 and 0 always use service "G" and override mService; other types use the
        // configured service.
        if (mType == 2 || mType == 0) {
            service = "G";
        }
        doStartRecord(refText, service, false);
        mState = 1;
    }

    @Override
    public void startRecord(List<String> sentence, String uid, int type, int flag) {
        if (!checkSanity(sentence)) {
            return;
        }
        super.startRecord(sentence, uid, type, flag);

        // The list path always serializes an AltemexData payload, whether or not flag bit 4 is
        // set.
        String ss = convertArray(sentence, flag);
        String service = mService;
        if (mType == 2 || mType == 0) {
            service = "G";
        }
        doStartRecord(ss, service, false);
        mState = 1;
    }

    @Override
    public boolean isRecording() {
        return mOralEval != null;
    }

    @Override
    public void onStartOralEval() {

    }

    @Override
    public void onStart(IOralEvalSDK sdk, int err_no) {
        if (mAsyncCb != null) {
            mAsyncCb.onStartAsy();
        } else if (mCallback != null) {
            mCallback.onStartRecord();
        }
    }

    @Override
    public void onVolume(IOralEvalSDK sdk, int volume) {
        if (mCallback != null) {
            mCallback.onVolume(volume);
        }
    }

    @Override
    public void onStop(IOralEvalSDK sdk, String engineResult, boolean isOffline, String url, IOralEvalSDK.EndReason endReason) {
        // Clearing the session first makes isRecording false before any callback runs.
        mOralEval = null;
        String filePath = closeRecordFile();
        String log = sdk.getLog();
        // For async sessions onStop only releases the callback, so mCallback gets nothing here.
        if (mAsyncCb != null) {
            mAsyncCb = null;
        } else {
            if (mCallback != null) {
                // onStartEvaluate is always reported when mCallback exists. onResult fires only in
                // state 2 (stopped by the user) or in state 1 with VAD on; after cancelRecord the
                // state is 0, so no result is sent.
                mCallback.onStartEvaluate(filePath, mIsVad);
                AppLogger.log("altemexEngine", "onResult:-engine result-----------> " + engineResult);
                RecordResult result = AltemexJsonParser.parse(engineResult, url, mPhonetic, mType, mSentenceArray);
                AppLogger.log("altemexEngine", "onResult:---record result---------> " + JsonUtils.toJson(result));
                if (mState == 2 || (mState == 1 && mIsVad)) {
                    // A missing end reason is reported as UserAction.
                    String reason = endReason == null ? IOralEvalSDK.EndReason.UserAction.toString() : endReason.toString();
                    mCallback.onResult(result, filePath, reason, log, mType);
                }
            }
        }
        // This runs in every branch, so the next session starts from idle with no pending timeout.
        mState = 0;
        mPhonetic = "";
        cancelTimeoutRunnable();
    }

    @Override
    public void onCancel() {
        mOralEval = null;
    }

    @Override
    public void onAudioData(IOralEvalSDK sdk, byte[] audio, int offset, int length) {
        recordAudioData(audio, offset, length);
    }

    @Override
    public void onOpusData(IOralEvalSDK sdk, byte[] opusFrame, int offset, int length) {
    }

    @Override
    public void onError(IOralEvalSDK sdk, SDKError sdkError, IOralEvalSDK.OfflineSDKError offlineSDKError) {
        mOralEval = null;
        // standardErr turns the raw SDK error into a display message before it reaches either
        // callback.
        String err = String.valueOf(sdkError);
        err = standardErr(sdkError.errno, err);
        closeRecordFile();
        if (null != mAsyncCb) {
            mAsyncCb.onError(err, sdkError.errno);
            mAsyncCb = null;
        } else {
            if (mCallback != null) {
                mCallback.onError(err, sdkError.errno, RecordEngineFactory.RecordEngineType.kAltemex, mType);
            }
        }
        mPhonetic = "";
        cancelTimeoutRunnable();
        mState = 0;
    }

    @Override
    public void onAsyncResult(IOralEvalSDK sdk, String resultUrl) {
        if (null != mAsyncCb) {
            // Example: ".../result/abc" gives ".../audio/play/abc"; replace changes every
            // occurrence of "result".
            String playUrl = resultUrl.replace("result", "audio/play");
            mAsyncCb.onAsyncResult(resultUrl, playUrl, mRecordFilePath);
        }
    }

    /**
     * The file path is built from mBaseDir and the current time before the sanity check, and it is
     * passed to super.startRecord in the uid position. Example: base dir /x at time 12345 gives
     * /x/12345.mp3. The async path uses mService as set, without the "G" override.
     */
    public void startRecordAsync(String refText, int type, int flag, AltemexAsyncCb cb) {
        mType = type;
        mRecordFilePath = mBaseDir.getAbsolutePath() + "/" + System.currentTimeMillis() + ".mp3";
        if (!checkSanity(refText)) {
            return;
        }
        mAsyncCb = cb;
        super.startRecord(refText, mRecordFilePath, type, flag);
        doStartRecord(convertString(refText, flag), mService, true);
        mState = 1;
    }

    public void startRecordAsync(List<String> sentence, int type, int flag, AltemexAsyncCb cb) {
        mType = type;
        mRecordFilePath = mBaseDir.getAbsolutePath() + "/" + System.currentTimeMillis() + ".mp3";
        if (!checkSanity(sentence)) {
            return;
        }
        mAsyncCb = cb;
        super.startRecord(sentence, mRecordFilePath, type, flag);
        doStartRecord(convertArray(sentence, flag), mService, true);
        mState = 1;

    }

    private void doStartRecord(String ss, String service, boolean isAsync) {
        OralEvalSDKFactory.StartConfig cfg = getCfg(ss, service, isAsync);
        AppLogger.log("altemexEngine", "config-----------> " + cfg);
        // Any running ChivoxRecorder instance is stopped first, so it does not keep capturing
        // alongside this session.
        ChivoxRecorder inst = ChivoxRecorder.getInstance();
        if (null != inst) {
            inst.stop();
        }
        mOralEval = OralEvalSDKFactory.start(mContext, cfg, this);
    }

    private OralEvalSDKFactory.StartConfig getCfg(String refText, String service, boolean isasync) {
        OralEvalSDKFactory.StartConfig cfg = new OralEvalSDKFactory.StartConfig(refText);
        // VAD is first disabled and later set again from mIsVad, so the later call decides; the
        // before and after windows are sent only when VAD is on.
        cfg.setVadEnable(false);
        cfg.setMp3Audio(true);
        cfg.setBufferLog(true);
        cfg.setMp3Audio(true);
        cfg.setScoreAdjuest(mAdjust);
        cfg.setVolumeReport(true);
        cfg.setServiceType(service);
        cfg.setUid(mUid);
        cfg.setConnectTimeout(3000);
        cfg.setAsyncRecognize(isasync);
        cfg.setVadEnable(mIsVad);
        if (mIsVad) {
            cfg.setVadBeforeMs(mFrontMs);
            cfg.setVadAfterMs(mAfterMs);
        }
        return cfg;
    }

    private void recordAudioData(byte[] audio, int offset, int length) {
        // The file opens on the first chunk. If opening fails, mRecordFile stays null and the next
        // chunk tries again, so chunks that arrive while it cannot be opened are not written.
        if (null == mRecordFile) {
            try {
                mRecordFile = new FileOutputStream(new File(mRecordFilePath));
            } catch (Exception e) {
                e.printStackTrace();
                mRecordFile = null;
            }
        }
        if (null != mRecordFile) {
            try {
                mRecordFile.write(audio, offset, length);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the path only when a file was open and closed without error, and null otherwise, for
     * example when no audio ever arrived.
     */
    private String closeRecordFile() {
        if (null != mRecordFile) {
            try {
                mRecordFile.close();
                return mRecordFilePath;
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                mRecordFile = null;
            }
        }
        return null;
    }

    /**
     * Flag value 2 runs TextConverter.convert, and flag value 4 wraps the text in AltemexData
     * JSON, converting only its DisplayText. Example: flag 6 gives JSON with a converted
     * DisplayText, flag 2 gives converted plain text, and flag 0 gives filtered plain text.
     */
    private String convertString(String str, int flag) {
        str = filterHtmlBytes(str);
        if ((flag & 4) != 0) {
            AltemexData data = new AltemexData(str, mSentenceArray);
            if ((flag & 2) != 0) {
                data.DisplayText = TextConverter.convert(data.DisplayText);
            }
            str = JsonUtils.toJson(data);
        } else if ((flag & 2) != 0) {
            str = TextConverter.convert(str);
        }
        return str;
    }

    private String convertArray(List<String> sentences, int flag) {
        // Each entry is filtered, and converted when flag value 2 is set, into a new list, so the
        // caller's list is left unchanged.
        ArrayList<String> copy = new ArrayList<>(sentences.size());
        for (String str : sentences) {
            if ((flag & 2) != 0) {
                copy.add(TextConverter.convert(filterHtmlBytes(str)));
            } else {
                copy.add(filterHtmlBytes(str));
            }
        }
        AltemexData data = new AltemexData(copy, mSentenceArray);
        return JsonUtils.toJson(data);
    }

    private String filterHtmlBytes(String str) {
        // The fixed byte sequence is decoded as UTF-8 and replaced with a space; Java always
        // supports UTF-8, so this catch is not reached in practice.
        final byte[] altemexWarnBytes = {-62, -96};
        try {
            str = str.replace(new String(altemexWarnBytes, "UTF-8"), " ");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // The space and apostrophe HTML entities are replaced, non-breaking spaces become spaces,
        // and each "%" becomes " percent" before convertWords runs. Example: "50%" becomes "50
        // percent".
        return TextConverter.convertWords(str.replace("&nbsp;", " ").replace("&#39;", "\'").replaceAll("\u00A0", " ").replaceAll("%", " percent"));
    }


    /**
     * Known codes map to fixed labels. Codes -9, -8, -7 and -1 give the poor-network message, and
     * any other code gives the busy-network message. In the busy-network message, errId is
     * replaced by 65525 whenever the error text contains "65525". Example: -3004 gives "TEXT
     * EMPTY（-3004）".
     */
    public static String standardErr(int errId, String error) {
        AppLogger.log("altemexEngine", "standardErr====================errId:" + errId + "======originalErr:" + error);
        switch (errId) {
            //空文本
            case -3004:
            case -2002:
            case 65527:
                return String.format("TEXT EMPTY（%s）", errId);
            //文本过长
            case -3003:
            case 57351:
                return String.format("TEXT TOO LONG（%s）", errId);
            //词汇超纲
            case -2001:
                return String.format("TEXT VOC（%s）", errId);
            //设备错误 -1002 -1001
            case -1002:
            case -1001:
                return String.format("DEVICE ERR（%s）", errId);
            //其他错误
            default:
                break;
        }
        if (errId == -9 || errId == -8 || errId == -7 || errId == -1) {
            return String.format("网络不佳，请切换到更流畅的网络环境（%s-%s）", errId, error);
        }
        return String.format("网络繁忙，请等待2～3分钟后重试（%s-%s）", error.contains("65525") ? 65525 : errId, error);
    }

}
