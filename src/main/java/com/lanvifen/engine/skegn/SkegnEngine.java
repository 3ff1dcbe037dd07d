/*
 * Runs a native speech-evaluation engine (SkEgn) fed by the shared recorder. The constructor
 * creates the native engine on a single-thread executor: it copies the provision and resource
 * assets to a documents directory, builds the config JSON, calls skegn_new and then reports
 * onPrepared. Each startRecord builds a JSON request and starts the recorder. The recorder
 * callbacks then start, feed and stop the native session, and the native callback turns its JSON
 * messages into volume updates, a voice-end stop or a final result for the listener. mState is -1
 * until init succeeds, then 0 when idle, 1 while recording and 2 after the user stops. Offline
 * results are queued, converted to mp3 one at a time and uploaded in queue order, while online
 * results slower than 15 s post a timing log.
 */
package com.lanvifen.engine.skegn;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;

import com.lanvifen.convert.JNIConvertUtil;
import com.lanvifen.engine.RecordEngine;
import com.lanvifen.engine.RecordEngineFactory;
import com.lanvifen.engine.RecordListener;
import com.lanvifen.engine.RecordResult;
import com.lanvifen.engine.RecordUploader;
import com.lanvifen.engine.chivox.ChivoxRecorder;
import com.lanvifen.http.JsonUtils;
import com.lanvifen.http.NetworkRequest;
import com.lanvifen.util.AppLogger;
import com.lanvifen.util.TextConverter;
import com.lanvifen.util.UrlDecryptor;
import com.lanvifen.libxutils.exception.HttpException;
import com.tt.SkEgn;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class SkegnEngine extends RecordEngine {

    private static final boolean SEND_DEBUG = true;
    private static final String TAG = "SkegnEngine";
    private static final String DEBUG_API_URL = "http://pub.17kouyu.com:8030/s";
    /**
     * Milliseconds between the recorder stopping (beginStamp) and the result arriving (endStamp);
     * an online result above this posts a timing log, e.g. 1000 to 17000 gives 16000, which is
     * over the limit.
     */
    private static final int HIGH_LATENCY_THRESHOLD = 15000;

    /**
     * Passed as serverTimeout in the cloud block of the config JSON.
     */
    public static final int SKEGN_SERVER_TIMEOUT = 20;
    public static final String SKEGN_SERVER = "wss://api.17kouyu.com:8443";

    public static final String CORE_TYPE_WORD = "word.eval";
    private static final String CORE_TYPE_SENTENCE = "sent.eval";
    private static final String CORE_TYPE_PARAGRAPH = "para.eval";
    private static final String CORE_TYPE_MULTI_ANSWER = "open.eval";

    /**
     * Asset names copied out to the documents directory at init, because the native engine is
     * given file paths.
     */
    private static final String NATIVE_RES_FILE = "native_ekw.res";
    private static final String PROVISION_FILE = "skegn_2019_12_31.provision";

    private ChivoxRecorder mRecorder;

    /**
     * JSON request built by startRecord; onStarted passes it to skegn_start and then clears it, so
     * each request starts exactly one session.
     */
    private String mInput;
    /**
     * Native engine handle, 0 until skegn_new succeeds; volatile because it is written on the work
     * thread and read by callers of isReady and startRecord.
     */
    private volatile long mEngineId;
    /**
     * Chosen per recording: true sends the result into the mp3 conversion and upload queue and
     * skips the timing log.
     */
    private boolean mOffline;
    /**
     * Passed to onResult: "VoiceEnd" when VAD ended the recording, "UserAction" when stopRecord
     * did.
     */
    private String mEndReason;
    private String mNativeResPath;

    /**
     * Score offset computed by convertScoreAdjust and placed in every request.
     */
    private float mAdjust;
    private boolean mVad;

    /**
     * Created per online session in onStarted, stamped in onStopped and completed when the result
     * arrives.
     */
    private HighLatencyData mDebugData;
    private NetworkRequest mHttpRequest;

    /**
     * Response handler for the timing-log post; every callback is empty, so the post's outcome has
     * no effect.
     */
    private NetworkRequest.ResponseCallback mHttpCallback = new NetworkRequest.ResponseCallback() {
        @Override
        public void onStart(int index) {

        }

        public void onLoading(float rate, int index) {

        }

        @Override
        public void onSuccess(String url, String ret, int index, long startTime) {

        }

        @Override
        public void onFailure(HttpException e, String what, String s, int total, long startTime) {

        }
    };
    /**
     * Bridges recorder events to the native session: start opens it, each data chunk is fed to it,
     * stop asks for the result and an error returns the engine to idle.
     */
    private ChivoxRecorder.Callback mRecorderCB = new ChivoxRecorder.Callback() {
        @Override
        public void onStarted() {
            // start to do evaluation
            byte[] info = new byte[64];
            // Passes this recorder callback as the session's user data; the native engine reports
            // back through mNativeCallback.
            SkEgn.skegn_start(mEngineId, mInput, info, mNativeCallback, this);
            if(!mOffline) {
                mDebugData = new HighLatencyData(mInput);
            }
            mInput = null;
            if (mCallback != null) {
                mCallback.onStartRecord();
            }
        }

        @Override
        public void onData(byte[] data, int size) {
            SkEgn.skegn_feed(mEngineId, data, size);
        }

        @Override
        public void onStopped() {
            // skegn_stop ends input so the native engine produces the final result; the latency
            // clock starts right after it.
            SkEgn.skegn_stop(mEngineId);
            if(!mOffline && mDebugData != null) {
                mDebugData.beginStamp = System.currentTimeMillis();
            }
            if (mCallback != null) {
                // Tells the listener that scoring has begun, along with the recorded file path and
                // whether VAD is on.
                mCallback.onStartEvaluate(mRecordFilePath, mVad);
            }
        }

        @Override
        public void onError(String error) {
            // A recorder failure is reported with code 1000007 and the engine drops back to idle,
            // so no result from this session is delivered later.
            reportError(error, 1000007);
            mRecordFilePath = null;
            mPhonetic = "";
            cancelTimeoutRunnable();
            mState = 0;
        }
    };
    /**
     * Handles the native engine's messages; only JSON messages are acted on, and the return value
     * is always 0.
     */
    private SkEgn.skegn_callback mNativeCallback = new SkEgn.skegn_callback() {
        @Override
        public int run(byte[] userData, int type, byte[] result, int size) {
            if (type == SkEgn.SKEGN_MESSAGE_TYPE_JSON) {
                // Decodes just the first size bytes of the buffer and trims surrounding whitespace
                // before parsing.
                String resultJson = new String(result, 0, size).trim();
                AppLogger.log(TAG, "engine result : " + resultJson);
                try {
                    JSONObject jo = new JSONObject(resultJson);
                    // A message carrying sound_intensity is a volume update and returns early
                    // without ending the session.
                    if (jo.has("sound_intensity")) {
                        int level = jo.optInt("sound_intensity");
                        if (mCallback != null) {
                            mCallback.onVolume(level);
                        }
                        return 0;
                    } else if (mVad && (jo.has("vad_status") || jo.has("volume"))) {
                        if (jo.optInt("vad_status") == 2) {
                            // The stop is posted to the work thread, so the recorder stop, and the
                            // skegn_stop in onStopped, run outside this native callback.
                            runOnWorkThread(new Runnable() {
                                @Override
                                public void run() {
                                    mEndReason = "VoiceEnd";
                                    mRecorder.stop();
                                }
                            });
                        }
                        return 0;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Any other JSON message is the final result, parsed against the phonetic, the
                // type and the sentence list set up for this recording.
                RecordResult record = SkegnJsonParser.parse(resultJson, mPhonetic, mType, mSentenceArray);
                AppLogger.log(TAG,  " RecordResult : " + JsonUtils.toJson(record));
                record.offlineSpeech = mOffline;
                if(!mOffline && SEND_DEBUG && mDebugData != null) {
                    mDebugData.setResult(record);
                    // The gap is from the recorder stopping to the result arriving.
                    if(mDebugData.endStamp - mDebugData.beginStamp > HIGH_LATENCY_THRESHOLD) {
                        // Created on first use and then reused for later log posts.
                        if(mHttpRequest == null) {
                            mHttpRequest = new NetworkRequest(mContext, null, true);
                        }
                        // Sent as a form body whose log parameter is the record's JSON.
                        String param = "log=" + JsonUtils.toJson(mDebugData);
                        mHttpRequest.postBody(DEBUG_API_URL, false, null, param, 0, mHttpCallback);
                    }
                }
                // Offline results take the generated offlineSpeech id and are queued with the
                // recorded file for mp3 conversion and upload.
                if(mOffline) {
                    record.id = mOfflineRecordId;
                    convertAndUpload(record, mRecordFilePath);
                }
                // Results reach the listener only while recording (1) or after a user stop (2);
                // after cancelRecord sets 0, a late result is dropped. An empty error with score
                // above -1 counts as success, and anything else is reported as an error.
                if (mCallback != null && (mState == 2 || mState == 1)) {
                    if (TextUtils.isEmpty(record.error) && record.score > -1) {
                        mCallback.onResult(record, mRecordFilePath, mEndReason, "", mType);
                    } else {
                        mCallback.onError(record.error, record.getErrorId(), RecordEngineFactory.RecordEngineType.kSkegn, mType);
                    }
                }
                // The recorder can still be running when the result arrives first, so it is
                // stopped before the state resets to idle.
                if (mRecorder.isRunning()) {
                    mRecorder.stop();
                }
                cancelTimeoutRunnable();
                mState = 0;
                mRecordFilePath = null;
                mPhonetic = "";
            }
            return 0;
        }
    };
    /**
     * A single thread, so engine init, the VAD-triggered stop and each mp3 conversion step run one
     * after another.
     */
    private ExecutorService mWorkThread = Executors.newFixedThreadPool(1);

    private NetworkRequest.OssCallback mNetworkCB;
    private RecordUploader mUploader;
    /**
     * Upload queue in arrival order; a copy-on-write list lets the callbacks iterate it while
     * results are added or removed.
     */
    private List<RecordResultInner> mUploadFiles = new CopyOnWriteArrayList<>();
    /**
     * True while a conversion is in flight; startConvert only schedules mConvertTask when this is
     * false.
     */
    private volatile boolean mIsConverting = false;
    private JNIConvertUtil mEncoder = null;
    /**
     * Conversions run one at a time in queue order, so the first entry that has an mp3 name but is
     * not yet converted is the one that just finished. It is marked done, the next conversion is
     * scheduled and an idle uploader is started.
     */
    private JNIConvertUtil.onConvertListener mConvertCb = new JNIConvertUtil.onConvertListener() {
        @Override
        public void convertFinished() {
            for(RecordResultInner result : mUploadFiles) {
                if(result.mp3File != null && !result.converted) {
                    result.converted = true;
                    break;
                }
            }
            runOnWorkThread(mConvertTask);
            if(!mIsUploading) {
                doUploading();
            }
        }
    };
    /**
     * Starts converting the first entry that has no mp3 name yet; when none is left it clears
     * mIsConverting, so the next startConvert call starts the chain again.
     */
    private Runnable mConvertTask = new Runnable() {
        @Override
        public void run() {
            boolean doConvert = false;
            for(RecordResultInner result : mUploadFiles) {
                if(result.mp3File == null) {
                    doConvert = true;
                    // The output sits next to the input with .mp3 appended, e.g. /x/a.wav becomes
                    // /x/a.wav.mp3.
                    String mp3File = result.wavFile + ".mp3";
                    result.setMp3(mp3File);
                    mEncoder.convertmp3(result.wavFile, mp3File, 8000, 1);
                    break;
                }
            }
            mIsConverting = doConvert;
        }
    };
    /**
     * True while an upload is in flight; doUploading sets it and clears it when the head of the
     * queue is missing or not converted yet.
     */
    private volatile boolean mIsUploading = false;
    /**
     * Entry currently being uploaded; the shared upload callback is created once and reads this
     * field instead of capturing an entry.
     */
    private RecordResultInner mCurrentResult = null;
    private long mCurrentFileLength = 0;

    private String mOfflineRecordId;

    public SkegnEngine(Context context, float scoreAdjust, String keys, String uid, boolean vad, RecordListener callback) {
        super(context, uid, callback);
        final long startTime = System.currentTimeMillis();
        mVad = vad;
        // Stays -1 until the work thread finishes init; each failure path there returns before it
        // is set to 0.
        mState = -1;
        mAdjust = convertScoreAdjust(scoreAdjust);

        // Init runs on the work thread, and success is signalled only through callback.onPrepared.
        runOnWorkThread(new Runnable() {
            @Override
            public void run() {
                if(mEngineId == 0) {
                    File documentDir;
                    // getExternalFilesDir with DIRECTORY_DOCUMENTS needs API 19; below that, or
                    // when it returns null, the app-specific Documents path is built by hand.
                    if (Build.VERSION.SDK_INT >= 19) {
                        documentDir = mContext.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
                    } else {
                        documentDir = null;
                    }

                    if (documentDir == null) { // fall back to the conventional external path
                        documentDir = new File(Environment.getExternalStorageDirectory() + "/Android/data/" + mContext.getPackageName() + "/files/Documents");
                    }

                    if (!documentDir.exists()) {
                        documentDir.mkdirs();
                    }

                    // Only the resource path is checked; a null provision path leaves that field
                    // null, so it is omitted from the config JSON.
                    String provisionPath = copyFileFromAssets(documentDir, PROVISION_FILE);
                    mNativeResPath = copyFileFromAssets(documentDir, NATIVE_RES_FILE);

                    if (mNativeResPath == null) {
                        AppLogger.log(TAG, "can not find provision / native res file!!");
                        return;
                    }

                    // keys must be "appKey:secretKey", e.g. "a:b" gives ["a", "b"]; any further
                    // parts are ignored.
                    String[] info = keys.split(":");
                    if (info.length < 2) {
                        AppLogger.log(TAG, "please set \"appKey:privateKey\" as parameter keys");
                        return;
                    }

                    // VAD is always enabled in the native config; mVad only decides whether VAD
                    // messages end a recording.
                    SkegnConfigData skegnConfigData = new SkegnConfigData(info[0], info[1], provisionPath, mNativeResPath, true);
                    String config = JsonUtils.toJson(skegnConfigData);
                    mEngineId = SkEgn.skegn_new(config, mContext.getApplicationContext());
                    // A zero handle means skegn_new failed; the error is reported with code
                    // 1000008 and the state stays -1.
                    if (mEngineId == 0) {
                        if (callback != null) {
                            callback.onError("Initial Skegn engine failed", 1000008, RecordEngineFactory.RecordEngineType.kSkegn, mType);
                        }
                        return;
                    }
                }
                mState = 0;
                if (mRecorder == null) {
                    mRecorder = ChivoxRecorder.sharedInstance();
                }
                long endTime = System.currentTimeMillis();
                if (callback != null) {
                    callback.onPrepared(RecordEngineFactory.RecordEngineType.kSkegn, (endTime - startTime));
                }
            }
        });
    }

    @Override
    public boolean isRecording() {
        return mRecorder != null ? mRecorder.isRunning() : false;
    }

    @Override
    public void setScoreAdjust(float scoreAdjust) {
        mAdjust = convertScoreAdjust(scoreAdjust);
    }

    @Override
    public boolean isReady() {
        // Ready only after init succeeded: the recorder has been obtained and the native handle is
        // non-zero.
        return mRecorder != null && mEngineId != 0;
    }

    @Override
    public void startRecord(String text, String phonetic, int type, int level) {
        // A failed sanity check returns without touching the recorder or the native session.
        if (!checkSanity(text)) return;
        super.startRecord(text, phonetic, type, level);
        // Discards any native session still open before a new one starts.
        SkEgn.skegn_cancel(mEngineId);
        mOffline = false;
        // Built before the recorder starts, because onStarted consumes mInput.
        mInput = convertString(text, type);
        mRecorder.start(mRecordFilePath, mRecorderCB);
        // State 1 lets this session's result through the filter in the native callback.
        mState = 1;
    }

    @Override
    public void startRecord(List<String> wordList, String phonetic, int type, int level) {
        if (!checkSanity(wordList)) return;
        super.startRecord(wordList, phonetic, type, level);
        SkEgn.skegn_cancel(mEngineId);
        mOffline = false;
        // Multiple-answer recordings are joined into one open.eval request.
        mInput = convertArray(wordList, type);
        mRecorder.start(mRecordFilePath, mRecorderCB);
        mState = 1;
    }

    @Override
    public void stopRecord(Handler uiHandler) {
        super.stopRecord(uiHandler);
        if (mRecorder != null) {
            mRecorder.stop();
        }
        // Only a recording in progress moves to 2; an idle or uninitialised state is left alone.
        if (mState == 1) {
            mState = 2;
        }
        mEndReason = "UserAction";
    }

    @Override
    public void cancelRecord() {
        if (mRecorder != null) {
            mRecorder.stop();
        }
        // Setting 0 here makes the native callback drop any result still in flight.
        SkEgn.skegn_cancel(mEngineId);
        mState = 0;
    }

    @Override
    public RecordEngineFactory.RecordEngineType engineType() {
        return RecordEngineFactory.RecordEngineType.kSkegn;
    }

    @Override
    public void cleanCache() {
        // Stops any running recording before the base class clears its cache.
        stopRecord(null);
        super.cleanCache();
    }

    public void startRecordOffLine(String text, String phonetic, int type, int level){
        // Only word (2) and sentence (0) requests run with the offline flag; other types go to the
        // ordinary online startRecord.
        if (type == 2 || type == 0) {
            if (!checkSanity(text)) return;
            super.startRecord(text, phonetic, type, level);
            SkEgn.skegn_cancel(mEngineId);
            mOffline = true;
            mInput = convertString(text, type);
            mRecorder.start(mRecordFilePath, mRecorderCB);
        } else {
            startRecord(text, phonetic, type, level);
        }
        mState = 1;
        // Set on both paths; the native callback applies this id only when mOffline is true.
        mOfflineRecordId = "offlineSpeech" + System.currentTimeMillis();
    }

    private void runOnWorkThread(Runnable runnable) {
        mWorkThread.execute(runnable);
    }

    /**
     * Queues the result, makes sure a conversion is running and starts uploading if the uploader
     * is idle; the upload waits until the head entry is converted.
     */
    private void convertAndUpload(RecordResult result, String file) {
        mUploadFiles.add(new RecordResultInner(result, file));
        startConvert();
        if(!mIsUploading) {
            doUploading();
        }
    }

    /**
     * Starts the conversion chain only when there is work and none is running; the encoder is
     * created once and shared.
     */
    private void startConvert() {
        if(!mUploadFiles.isEmpty() && !mIsConverting) {
            mIsConverting = true;
            if(mEncoder == null) {
                mEncoder = new JNIConvertUtil();
                mEncoder.setListener(mConvertCb);
            }
            runOnWorkThread(mConvertTask);
        }
    }

    /**
     * The uploader is created lazily, and a missing mp3 file is reported as a failed upload so the
     * queue still advances.
     */
    private void upload2OSS(RecordResultInner result) {
        if(mUploader == null) {
            mUploader = new RecordUploader(mContext, "https://common.app.example/getPass?");
        }
        File file = new File(result.mp3File);
        if(file.exists() && file.isFile()) {
            mCurrentFileLength = file.length();
            mCurrentResult = result;
            if(mNetworkCB == null) {
                // Created once and reused; it reports through mCurrentResult, which holds the
                // entry being uploaded.
                mNetworkCB = new NetworkRequest.OssCallback() {
                    @Override
                    public void onStart(int index) {

                    }

                    @Override
                    public void onLoading(float rate, int index) {

                    }

                    @Override
                    public void onOssOrder(String orderNo, int index) {

                    }

                    @Override
                    public void onSuccess(String s, String result, int index, long orderNo) {
                        // Only callbacks carrying index 24051 are handled; others are ignored.
                        if (index == 24051) {
                            String url = "";
                            try {
                                // If decrypting the returned address fails, the result keeps an
                                // empty audioUrl but is still reported as finished.
                                url = UrlDecryptor.decrypt(result);
                            } catch (Exception e) {
                            }
                            mCurrentResult.result.audioUrl = url;
                            // The upload outcome goes to the listener together with the file size
                            // recorded before the upload.
                            mCallback.onUploadFinished(mCurrentResult.result, null, orderNo, mCurrentFileLength);
                            handleUploadFinished(mCurrentResult);
                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String ret, String msg, int index, long orderNo) {
                        if (index == 24051) {
                            mCallback.onUploadFinished(mCurrentResult.result, msg, orderNo, mCurrentFileLength);
                            handleUploadFinished(mCurrentResult);
                        }
                    }
                };
            }
            mUploader.upload(mCurrentResult.mp3File, mNetworkCB);
        } else {
            mCallback.onUploadFinished(result.result, "File does not exist", 0, 0);
            handleUploadFinished(result);
        }
    }

    /**
     * Uploads only the head of the queue and only once it is converted; otherwise uploading stops
     * until convertFinished calls this again, so uploads follow queue order.
     */
    private synchronized void doUploading() {
        if(!mUploadFiles.isEmpty()) {
            RecordResultInner result = mUploadFiles.get(0);
            if (result.converted) {
                mIsUploading = true;
                upload2OSS(result);
            } else {
                mIsUploading = false;
            }
        } else {
            mIsUploading = false;
        }
    }

    private void handleUploadFinished(RecordResultInner result) {
        // Removing the finished entry exposes the next one, and doUploading then continues with
        // it.
        mUploadFiles.remove(result);
        doUploading();
    }

    /**
     * 从 assets 复制文件到 dest,失败返回null
     *
     * @param dest
     * @param fileName
     * @return 复制后的文件
     */
    private String copyFileFromAssets(File dest, String fileName) {
        // An existing file is reused without copying again.
        File file = new File(dest, fileName);
        if (!file.exists()) {
            try {
                // Copying to a .tmp file and then renaming it keeps a partial copy from appearing
                // under the final name.
                File tmp = new File(dest, fileName + ".tmp");
                OutputStream os = new FileOutputStream(tmp);
                InputStream is = mContext.getAssets().open(fileName);
                byte[] buff = new byte[1024];
                int length = is.read(buff);
                // read returns -1 at end of stream, which ends the loop.
                while (length > 0) {
                    os.write(buff, 0, length);
                    length = is.read(buff);
                }

                os.flush();
                is.close();
                os.close();
                // A failed rename returns null, just like an I/O error.
                if (!tmp.renameTo(file)) {
                    return null;
                }
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
        return file.getAbsolutePath();
    }

    /**
     * 打包请求数据
     * @param refText
     * @param type
     * @return
     */
    private String convertString(String refText, int type) {
        String text = null;
        // Non-empty text of the first prepared sentence takes priority over refText.
        if (mSentenceArray.size() > 0) {
            Sentence sentence = mSentenceArray.get(0);
            if (sentence.text != null && sentence.text.length() > 0) {
                text = sentence.text;
                text = removeInvalidChar(text);
            }
        }
        if (text == null) {
            text = removeInvalidChar(refText);
        }

        // A word request containing spaces is scored as a sentence, e.g. "good morning" splits
        // into 2 parts, so type becomes 0 and sent.eval is used.
        if (type == 2) {
            String[] data = text.split(" ");
            if (data.length > 1) {
                type = 0;
            }
        }
        String coreType;
        // 2 maps to word.eval, 1 to para.eval and every other type to sent.eval.
        switch (type){
            case 2:
                coreType = CORE_TYPE_WORD;
                break;
            case 1:
                coreType = CORE_TYPE_PARAGRAPH;
                break;
            default:
                coreType = CORE_TYPE_SENTENCE;
                break;
        }

        // The possibly changed type and the offline flag are sent along with the text and the
        // score offset.
        SkegnSimpleReqData params = new SkegnSimpleReqData(text, mAdjust, coreType, mUid, type, mOffline);
        AppLogger.log(TAG, "convertString  : " + JsonUtils.toJson(params));
        return JsonUtils.toJson(params);
    }

    /**
     * 打包请求数据(选择题)
     * @param sentenceList
     * @param type
     * @return
     */
    private String convertArray(List<String> sentenceList, int type) {
        // Options are joined with '|', e.g. ["yes", "no"] gives "yes|no"; an empty list gives an
        // empty string.
        StringBuilder builder = new StringBuilder();
        for (String word : sentenceList) {
            builder.append(removeInvalidChar(word));
            builder.append('|');
        }
        if (builder.length() > 0) {
            builder.deleteCharAt(builder.length() - 1);
        }

        String coreType = CORE_TYPE_MULTI_ANSWER;
        SkegnSimpleReqData params = new SkegnSimpleReqData(builder.toString(), mAdjust, coreType, mUid, type, mOffline);
        AppLogger.log(TAG, "convertArray  : " + JsonUtils.toJson(params));
        return JsonUtils.toJson(params);
    }

    private static String removeInvalidChar(String text) {
        if (text != null) {
            // Adds a space after . ? and !, turns line breaks into spaces, collapses space runs,
            // strips double quotes, turns no-break spaces into spaces and spells out %, e.g.
            // "Hi.You" becomes "Hi. You" and "50%" becomes "50 percent".
            String s = text.replaceAll("\\.", ". ").replaceAll("\\?", "? ").replaceAll("!", "! ").
                    replaceAll("\n|\r", " ").replaceAll(" ++", " ").replaceAll("\"", "").replaceAll("\\u00a0", " ").replaceAll("%", " percent");
            // Lower-cases every occurrence of "True" before the final conversion.
            s = s.replace("True", "true");
            return TextConverter.convert(s);
        }
        return null;
    }

    private float convertScoreAdjust(float adjust) {
        // clamp the scaled value to 6..19, then map it to an offset
        int tmp = (int) (adjust * 10);
        // Examples: 0.5 gives 5 and is clamped to 6, and 2.0 gives 20 and is clamped to 19.
        if(tmp < 6) {
            tmp = 6;
        } else if(tmp > 19) {
            tmp = 19;
        }
        final int base = 16, upper = 17;
        int index;
        // 6..16 maps to index -10..0, e.g. 1.0 gives tmp 10, index -6 and an offset of about -0.6.
        if(tmp <= base) {
            index = tmp - base;
        } else if(tmp < upper) {
            index = (tmp - base) * 4;
        } else {
            // 17..19 maps to index 4, 7 and 10, so the offset jumps from 0 at 16 to about 0.4 at
            // 17 and reaches about 1.0 at 19.
            index = (tmp - upper) * 3 + 4;
        }
        return index * 0.1f;
    }

    /**
     * Upload-queue entry: mp3File stays null until mConvertTask picks the entry, and converted
     * turns true when the encoder reports it done.
     */
    private static class RecordResultInner {
        public RecordResult result;
        public String wavFile;
        public String mp3File;
        /**
         * Volatile so doUploading sees the flag written in convertFinished.
         */
        public volatile boolean converted;

        public RecordResultInner(RecordResult result, String wavFile) {
            this.result = result;
            this.wavFile = new String(wavFile);
            this.mp3File = null;
        }

        public void setMp3(String mp3File) {
            this.mp3File = mp3File;
        }
    }

    @Override public String engineName() {
        return "Skegn";
    }
}
