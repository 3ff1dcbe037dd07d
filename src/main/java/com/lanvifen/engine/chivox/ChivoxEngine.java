/*
 * Adapts the native AIEngine speech-scoring library to the RecordEngine contract. Construction
 * queues setup on a one-thread executor: asset files are copied into app storage, a
 * ChivoxConfigData JSON creates the native engine, and the shared ChivoxRecorder is attached
 * before onPrepared fires. Each startRecord builds a request JSON from the content and type, and
 * the recorder callback starts the native session, feeds it audio chunks and stops it. Native JSON
 * messages come back through mNativeCallback, which filters VAD progress, parses the final result
 * with ChivoxJsonParser and reports it to mCallback. mState moves through -1 (not ready), 0
 * (idle), 1 (recording) and 2 (stopped by the user, awaiting the result).
 */
package com.lanvifen.engine.chivox;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.chivox.AIEngine;
import com.lanvifen.engine.RecordEngine;
import com.lanvifen.engine.RecordEngineFactory;
import com.lanvifen.engine.RecordListener;
import com.lanvifen.engine.RecordResult;
import com.lanvifen.http.JsonUtils;
import com.lanvifen.util.AppLogger;
import com.lanvifen.util.TextConverter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class ChivoxEngine extends RecordEngine {
    
    public static final String CHIVOX_SERVER = "ws://cloud.chivox.com:80/";
    /**
     * Copied into the cloud block of every ChivoxConfigData.
     */
    public static final int CHIVOX_SERVER_TIMEOUT = 10;
    private static final String VAD_BIN_FILE = "vad.0.10.20131216.bin";
    private static final String PROVISION_FILE = "aiengine_2017_8_7.provision";

    private static final String CORE_TYPE_WORD = "en.word.score";
    private static final String CORE_TYPE_SENTENCE_CHILD = "en.sent.child";
    private static final String CORE_TYPE_SENTENCE = "en.sent.score";
    private static final String CORE_TYPE_PARAGRAPH = "en.pred.exam";
    private static final String CORE_TYPE_MULTI_ANSWER = "en.strn.exam";
    private static final String CORE_TYPE_ORAL_COMPOSITION_NULL = "en.oesy.exam";
    private static final String CORE_TYPE_WORD_CHILD = "en.word.child";
    private static final String CORE_TYPE_ORAL_COMPOSITION_PIC = "en.pict.exam";
    
    /**
     * Set only after the native engine exists; isReady and isRecording both depend on it being
     * non-null.
     */
    private ChivoxRecorder mRecorder;
    
    /**
     * Native handle, where 0 means no engine; volatile because it is written on the work thread
     * and read outside it.
     */
    private volatile long mEngineId;
    /**
     * A single thread runs setup and VAD-triggered stops one at a time, in submission order.
     */
    private ExecutorService mWorkThread = Executors.newFixedThreadPool(1);
    
    /**
     * Passed with each result: "UserAction" after stopRecord, "VoiceEnd" when VAD reports the end
     * of speech.
     */
    private String mEndReason;
    
    /**
     * Non-null only when useEndPoint was set and the VAD file copied; it turns on VAD in the
     * config, in every request, and in the filtering inside mNativeCallback.
     */
    private String mVadBinPath;
    
    public ChivoxEngine(Context context, String keys, String uid, boolean useEndPoint, RecordListener listener) {
        super(context, uid, listener);
        // Start time for the prepare delay reported to onPrepared.
        long start = System.currentTimeMillis();
        // Stays -1 until the setup task reaches its end.
        mState = -1;
        runOnWorkThread(new Runnable() {
            
            @Override
            public void run() {
                if (mEngineId == 0) {
                    File file = mContext.getApplicationContext().getFilesDir();
                    if (!file.exists()) {
                        file.mkdirs();
                    }
                    // The config carries file paths, so assets are copied into the files directory
                    // first.
                    String provisionPath = copyFileFromAssets(file, PROVISION_FILE);
                    // The VAD file is copied before the provision check, so it is copied even if
                    // setup then aborts.
                    mVadBinPath = useEndPoint ? copyFileFromAssets(file, VAD_BIN_FILE) : null;
                    // A missing provision file or bad keys only log and return: no listener call,
                    // mState stays -1 and mRecorder stays null, so isReady stays false.
                    if (provisionPath == null) {
                        AppLogger.error("ChivoxEngine", "can not find provision file!!");
                        return;
                    }
                    // Example: "abc:xyz" gives appKey abc and secret xyz; any further
                    // ":"-separated parts are ignored.
                    String[] keyArray = keys.split(":");
                    if (keyArray.length < 2) {
                        AppLogger.error("ChivoxEngine", "please set \"appKey:privateKey\" as parameter keys");
                        return;
                    }
                    
                    String config = JsonUtils.toJson(new ChivoxConfigData(keyArray[0],keyArray[1],provisionPath,mVadBinPath));
                    long startMs = System.currentTimeMillis();
                    mEngineId = AIEngine.aiengine_new(config, mContext.getApplicationContext());
                    AppLogger.info("ChivoxEngine", "AIEngine.aiengine_new finished, spent " + (System.currentTimeMillis() - startMs) + " ms");
                    // A zero handle means aiengine_new failed; the listener gets error 1000008 and
                    // the engine stays not ready.
                    if (mEngineId == 0) {
                        // loading the engine failed
                        if (listener != null) {
                            listener.onError("Initial SSound engine failed", 1000008, RecordEngineFactory.RecordEngineType.kChivox, mType);
                        }
                        return;
                    }
                }
                // Reached only once a handle exists; attaching the recorder is what makes isReady
                // true.
                if (mRecorder == null) {
                    mRecorder = ChivoxRecorder.sharedInstance();
                }
                long now = System.currentTimeMillis();
                mState = 0;
                if (listener != null) {
                    listener.onPrepared(RecordEngineFactory.RecordEngineType.kChivox, now - start);
                }
            }
        });
    }
    
    /**
     * Work waits behind any pending setup, since the executor has one thread.
     */
    private void runOnWorkThread(Runnable runnable) {
        mWorkThread.execute(runnable);
    }
    
    @Override
    public boolean isRecording() {
        return mRecorder != null && mRecorder.isRunning();
    }
    
    @Override
    public boolean isReady() {
        // Setup is not retried, so after a failed setup this stays false.
        return mRecorder != null;
    }
    
    @Override
    public void startRecord(final String content, String recordFilePath, int type, int timeoutSeconds) {
        // Rejected content returns without starting the recorder or changing mState.
        if (!checkSanity(content)) {
            return;
        }
        // The base call runs first; the recorder then writes to mRecordFilePath as it stands after
        // that call.
        super.startRecord(content, recordFilePath, type, timeoutSeconds);
        mRecorder.start(mRecordFilePath, new ChivoxRecorder.Callback() {
            
            @Override
            public void onStarted() {
                byte[] reserved = new byte[64];
                // The native session starts only once the recorder is running, with the request
                // JSON built from content and mType; this callback object is passed as the native
                // user argument.
                AIEngine.aiengine_start(mEngineId, convertString(content, mType), reserved, mNativeCallback, this);
                if (mCallback != null) {
                    mCallback.onStartRecord();
                }
            }
            
            @Override
            public void onData(byte[] buffer, int length) {
                // Each recorded chunk is streamed to the native session as it arrives.
                AIEngine.aiengine_feed(mEngineId, buffer, length);
            }
            
            @Override
            public void onStopped() {
                AIEngine.aiengine_stop(mEngineId);
                if (mCallback != null) {
                    // onStartEvaluate gets the file path and whether VAD is enabled.
                    mCallback.onStartEvaluate(mRecordFilePath, mVadBinPath != null);
                }
            }
            
            @Override
            public void onError(String error) {
                // A recorder failure reports 1000006, clears the session fields, cancels the
                // timeout and returns to idle.
                reportError(error, 1000006);
                mRecordFilePath = null;
                mPhonetic = "";
                cancelTimeoutRunnable();
                mState = 0;
            }
        });
        // Set after start returns; mNativeCallback delivers results only in states 1 and 2.
        mState = 1;
    }
    
    @Override
    public void startRecord(final List<String> content, String recordFilePath, int type, int timeoutSeconds) {
        // Same flow as the single-string overload, but the request comes from convertArray, the
        // failure code is 1000007, and onStopped does not call onStartEvaluate.
        if (!checkSanity(content)) {
            return;
        }
        super.startRecord(content, recordFilePath, type, timeoutSeconds);
        mRecorder.start(mRecordFilePath, new ChivoxRecorder.Callback() {
            
            @Override
            public void onStarted() {
                byte[] reserved = new byte[64];
                AIEngine.aiengine_start(mEngineId, convertArray(content, mType), reserved, mNativeCallback, this);
                if (mCallback != null) {
                    mCallback.onStartRecord();
                }
            }
            
            @Override
            public void onData(byte[] buffer, int length) {
                AIEngine.aiengine_feed(mEngineId, buffer, length);
            }
            
            @Override
            public void onStopped() {
                AIEngine.aiengine_stop(mEngineId);
            }
            
            @Override
            public void onError(String error) {
                reportError(error, 1000007);
                mRecordFilePath = null;
                mPhonetic = "";
                cancelTimeoutRunnable();
                mState = 0;
            }
        });
        mState = 1;
    }
    
    /**
     * Receives every native message; only JSON messages are handled, and any message that is not a
     * VAD update ends by clearing mRecordFilePath and mPhonetic.
     */
    private AIEngine.aiengine_callback mNativeCallback = new AIEngine.aiengine_callback() {
        
        @Override
        public int run(byte[] id, int type, byte[] info, int infoSize) {
            if (type == AIEngine.AIENGINE_MESSAGE_TYPE_JSON) {
                // Decoded with the platform default charset and trimmed before parsing.
                String result = new String(info, 0, infoSize).trim();
                // With VAD on, messages carrying vad_status or volume are progress updates, not
                // results.
                if (mVadBinPath != null) {
                    try {
                        JSONObject json = new JSONObject(result);
                        if (json.has("vad_status") || json.has("volume")) {
                            // vad_status 2 queues a stop on the work thread with end reason
                            // VoiceEnd; other progress values are ignored.
                            if (json.optInt("vad_status") == 2) {
                                runOnWorkThread(new Runnable() {
                                    
                                    @Override
                                    public void run() {
                                        mEndReason = "VoiceEnd";
                                        mRecorder.stop();
                                    }
                                });
                            }
                            // Returns before the clearing below, so the session keeps its path and
                            // phonetic.
                            return 0;
                        }
                    } catch (JSONException e) {
                        // Unparsable JSON falls through and is treated as a result.
                        e.printStackTrace();
                    }
                }
                // Parsed against the current phonetic, type and sentence list of the session.
                RecordResult rawResult = ChivoxJsonParser.parse(result, mPhonetic, mType, mSentenceArray);

                // State 0 means cancelled or idle, so a late result is dropped; the recorder is
                // still stopped and the state reset below.
                if (mCallback != null && (mState == 2 || mState == 1)) {
                    // An empty error string means success; otherwise the parser's error text and
                    // id go to onError.
                    if (TextUtils.isEmpty(rawResult.error)) {
                        mCallback.onResult(rawResult, mRecordFilePath, mEndReason, "", mType);
                    } else {
                        mCallback.onError(rawResult.error, rawResult.getErrorId(), RecordEngineFactory.RecordEngineType.kChivox, mType);
                    }
                }
                // A result can arrive while the recorder still runs, so it is stopped here too.
                if (mRecorder.isRunning()) {
                    mRecorder.stop();
                }
                cancelTimeoutRunnable();
                mState = 0;
            }
            mRecordFilePath = null;
            mPhonetic = "";
            return 0;
        }
    };
    
    @Override
    public void stopRecord(Handler handler) {
        super.stopRecord(handler);
        if (mRecorder != null) {
            mRecorder.stop();
        }
        // Moving 1 to 2 keeps the pending result deliverable; from any other state mState is left
        // as is.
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
        AIEngine.aiengine_cancel(mEngineId);
        // State 0 makes mNativeCallback drop any result that still arrives from the cancelled
        // session.
        mState = 0;
    }
    
    @Override
    public RecordEngineFactory.RecordEngineType engineType() {
        return RecordEngineFactory.RecordEngineType.kChivox;
    }
    
    @Override
    public void cleanCache() {
        // Stops any recording before the base cleanup runs.
        stopRecord(null);
        super.cleanCache();
    }
    
    /**
     * Copies an asset once into dir and returns its absolute path; an existing file is reused as
     * is. Writing to a .tmp file and renaming it means the final name only appears after a
     * complete copy. Any IOException, including a failed rename, deletes the temp file and returns
     * null.
     */
    private String copyFileFromAssets(File dir, String fileName) {
        File file = new File(dir, fileName);
        if (!file.exists()) {
            File tmp = new File(dir, fileName + ".tmp");
            try {
                OutputStream os = new FileOutputStream(tmp);
                InputStream is = mContext.getAssets().open(fileName);
                byte[] buffer = new byte[1024];
                int length = is.read(buffer);
                // read returns -1 at end of stream, and the loop stops on any count that is not
                // positive.
                while (length > 0) {
                    os.write(buffer, 0, length);
                    length = is.read(buffer);
                }
                os.flush();
                is.close();
                os.close();
                if (!tmp.renameTo(file)) {
                    throw new IOException("rename failed: " + fileName);
                }
            } catch (IOException e) {
                e.printStackTrace();
                tmp.delete();
                return null;
            }
        }
        return file.getAbsolutePath();
    }
    
    @Override
    public String engineName() {
        return "Chivox";
    }
    
    /**
     * Builds request JSON for single-text evaluation; type picks the core: 1 CORE_TYPE_PARAGRAPH,
     * 2 CORE_TYPE_WORD, 3 CORE_TYPE_SENTENCE_CHILD, 4 CORE_TYPE_WORD_CHILD, anything else
     * CORE_TYPE_SENTENCE.
     */
    private String convertString(String evalString, int type) {
        String content = removeInvalidChar(evalString);
        // a word evaluation with more than one word falls back to the sentence core
        if (type == 2) {
            // Example: "good morning" splits into 2 parts, so type becomes 0 and the default
            // sentence core is used; "good" keeps type 2.
            int length = content.split(" ").length;
            if (length > 1) {
                type = 0;
            }
        }
        String requestJson;
        switch (type) {
            case 1: {
                ChivoxParagraphData data = new ChivoxParagraphData(mUid, CORE_TYPE_PARAGRAPH, content);
                // Every branch passes the VAD path, so each request matches the VAD setting of the
                // engine.
                data.setVadPath(mVadBinPath);
                requestJson = JsonUtils.toJson(data);
                break;
            }
            case 2: {
                // The boolean is true for the word cores and false for the sentence cores.
                ChivoxWordSentenceData data = new ChivoxWordSentenceData(mUid, CORE_TYPE_WORD, content, true);
                data.setVadPath(mVadBinPath);
                requestJson = JsonUtils.toJson(data);
                break;
            }
            case 3: {
                ChivoxWordSentenceData data = new ChivoxWordSentenceData(mUid, CORE_TYPE_SENTENCE_CHILD, content, false);
                data.setVadPath(mVadBinPath);
                requestJson = JsonUtils.toJson(data);
                break;
            }
            case 4: {
                ChivoxWordSentenceData data = new ChivoxWordSentenceData(mUid, CORE_TYPE_WORD_CHILD, content, true);
                data.setVadPath(mVadBinPath);
                requestJson = JsonUtils.toJson(data);
                break;
            }
            default: {
                ChivoxWordSentenceData data = new ChivoxWordSentenceData(mUid, CORE_TYPE_SENTENCE, content, false);
                data.setVadPath(mVadBinPath);
                requestJson = JsonUtils.toJson(data);
                break;
            }
        }
        return requestJson;
    }
    
    /**
     * Chooses the core for multi-text evaluation: CORE_TYPE_MULTI_ANSWER by default,
     * CORE_TYPE_ORAL_COMPOSITION_NULL for type 6, and CORE_TYPE_ORAL_COMPOSITION_PIC for type 7
     * only with more than three texts.
     */
    private String convertArray(List<String> text, int type) {
        String content = CORE_TYPE_MULTI_ANSWER;
        switch (type) {
            case 6:
                content = CORE_TYPE_ORAL_COMPOSITION_NULL;
                break;
            case 7:
                // Example: type 7 with 4 texts uses the picture core; with 3 texts or a null list
                // it keeps the multi-answer core.
                if (text != null && text.size() > 3) {
                    content = CORE_TYPE_ORAL_COMPOSITION_PIC;
                }
                break;
        }
        ChivoxMultiAnswersData data = new ChivoxMultiAnswersData(mUid, content, text);
        data.setVadPath(mVadBinPath);
        return JsonUtils.toJson(data);
    }
    
    /**
     * Normalizes text before scoring: a space follows each . ? and !, line breaks become spaces,
     * runs of spaces collapse to one, double quotes are dropped, non-breaking spaces become spaces
     * and % becomes " percent", then TextConverter.convert runs on the result. Example: Hi."Go" 5%
     * becomes Hi. Go 5 percent before conversion. Null input returns null.
     */
    public static String removeInvalidChar(String input) {
        if (input != null) {
            return TextConverter.convert(input.replaceAll("\\.", ". ").replaceAll("\\?", "? ").replaceAll(
                    "!", "! ").replaceAll("\n|\r", " ").replaceAll(" ++", " ").replaceAll("\"", "").replaceAll(
                    "\\u00a0", " ").replaceAll("%", " percent"));
        }
        return null;
    }
}
