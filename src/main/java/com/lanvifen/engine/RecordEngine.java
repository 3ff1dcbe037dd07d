/*
 * Base class for speech-evaluation engines. It holds the state shared by every engine: listener,
 * user id, record folder, current type and option, and a result timeout. The startRecord overloads
 * store the file path, type and option. When the CONTENT_CONVERT bit is set, they turn the
 * reference text into Sentence objects carrying stress and tone markers. checkSanity checks engine
 * readiness and text length, and posts failures to the listener 600 ms later. stopRecord arms a
 * timeout that cancels the recording and reports an error unless cancelTimeoutRunnable removes it
 * first.
 */
package com.lanvifen.engine;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;

import com.lanvifen.engine.altemex.AltemexEngine;
import com.lanvifen.util.TextConverter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class RecordEngine extends MarkedText {
    /**
     * Bit flags tested against mOption with &. For example, an option of 6 sets both
     * NUMBER_CONVERT and CONTENT_CONVERT.
     */
    public final static int NUMBER_CONVERT = 2;
    public final static int CONTENT_CONVERT = 4;
    protected final static int STATE_INVALID = -1;
    protected final static int STATE_IDLE = 0;
    protected final static int STATE_RECORDING = 1;
    protected final static int STATE_EVALUATING = 2;
    public final static int VAD_DISABLE = -1;

    /**
     * Type codes below 5 are taken by the single-text startRecord, and codes 5 and up by the list
     * startRecord.
     */
    public final static int CHIVOX_SENTENCE = 0;
    public final static int CHIVOX_PARAGRAPH = 1;
    public final static int CHIVOX_WORD = 2;
    public final static int CHIVOX_SENTENCE_CHILD = 3;
    public final static int CHIVOX_WORD_CHILD = 4;
    public final static int CHIVOX_ORAL_ANSWER = 5;
    public final static int CHIVOX_ORAL_ANSWER_LONG = 6;
    public final static int CHIVOX_ORAL_ANSWER_PIC = 7;

    public abstract RecordEngineFactory.RecordEngineType engineType();
    public abstract String engineName();
    public abstract boolean isReady();
    public abstract boolean isRecording();
    public abstract void cancelRecord();

    /**
     * Declared volatile because delayed runnables posted through a Handler write it, and
     * checkEngineSanity reads it.
     */
    protected volatile int mState;
    protected int mType;
    protected int mOption;
    protected RecordListener mCallback;
    protected String mUid;
    protected Context mContext;
    protected String mRecordFilePath;
    protected File mBaseDir;
    /**
     * Measured in milliseconds, as passed to postDelayed; the default is 10 000.
     */
    private int mCallbackTimeout;
    protected String mPhonetic = "";
    private Handler mDelayedHandler;
    private Handler mTimeoutHandler;
    private Runnable mTimeoutRunnable;
    private Pattern mBothPattern = Pattern.compile(PhoneticSymbols.tagPattern);

    protected ArrayList<Sentence> mSentenceArray;

    public RecordEngine(Context context, String uid, RecordListener callback) {
        mContext = context;
        mUid = uid;
        mCallback = callback;
        // The record folder is Android/data/<package>/files/record under external storage. mkdirs
        // runs only when the folder is missing, and its result is not checked.
        String originPath = context.getApplicationContext().getPackageName() + "/files/record";
        String path = Environment.getExternalStorageDirectory() + "/Android/data/" + originPath;
        mBaseDir = new File(path);
        mCallbackTimeout = 1000 * 10;
        if (!mBaseDir.exists()) {
            mBaseDir.mkdirs();
        }
        // Fires only if stopRecord armed it and cancelTimeoutRunnable did not remove it in time.
        // Clearing mTimeoutHandler at the end lets a later stopRecord arm the timeout again.
        mTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                cancelRecord();
                if (mCallback != null) {
                    mCallback.onError(AltemexEngine.standardErr(1000005,
                            "评测网络超时(ENGINE ERR)"), 1000005,
                            engineType(), mType);
                }
                mTimeoutHandler = null;
            }
        };
    }

    public void setListener(RecordListener listener) {
        mCallback = listener;
    }

    /**
     * Does nothing here; an engine subclass can override it, as it can the two setters below.
     */
    public void setVadTime(int headTime, int tailTime) {
        // do nothing
    }

    public void setServiceType(String serviceType) {
        // do nothing
    }

    public void setScoreAdjust(float adjust) {
        // do nothing
    }

    /**
     * The value is stored unchanged and later read as milliseconds, and only values above 10 000
     * replace the current one. For example, 5000 is ignored and the timeout stays at 10 000 ms,
     * while 20 000 sets a 20 s timeout.
     */
    public void setEngineTimeOut(int timeoutSec) {
        if (timeoutSec > 1000*10) {
            mCallbackTimeout = timeoutSec;
        }
    }

    /**
     * mType defaults to CHIVOX_ORAL_ANSWER (5) and takes responseType only when it is 5 or more.
     * For example, 2 gives 5 and 7 gives 7. The muteTime argument becomes mOption, and its
     * CONTENT_CONVERT bit decides whether the texts are parsed.
     */
    public void startRecord(List<String> texts, String filePath, int responseType, int muteTime) {
        mRecordFilePath = filePath;
        mType = CHIVOX_ORAL_ANSWER;
        if (responseType >= 5) {
            mType = responseType;
        }
        mOption = muteTime;
        // Old sentences are cleared even when no parsing follows, so mSentenceArray never keeps
        // the previous recording's text. The list stays null until the first parse.
        if (null != mSentenceArray) {
            mSentenceArray.clear();
        }

        if ((mOption & CONTENT_CONVERT) != 0) {
            parseArray(texts);
        }
    }

    /**
     * mType defaults to CHIVOX_SENTENCE (0) and takes responseType only when it is below 5. For
     * example, 3 gives 3 and 6 gives 0.
     */
    public void startRecord(String text, String filePath, int responseType, int option) {
        mRecordFilePath = filePath;
        mType = CHIVOX_SENTENCE;
        if (responseType < 5) {
            mType = responseType;
        }
        mOption = option;
        if (null != mSentenceArray) {
            mSentenceArray.clear();
        }

        if ((mOption & CONTENT_CONVERT) != 0) {
            parseString(text);
        }
    }

    /**
     * Arms the timeout only when a handler is given and the engine is recording. Because a timeout
     * that is already pending is left alone, repeated calls do not stack runnables.
     */
    public void stopRecord(Handler handler) {
        if (handler != null && isRecording()) {
            if (mTimeoutHandler == null) {
                mTimeoutHandler = handler;
                mTimeoutHandler.postDelayed(mTimeoutRunnable, mCallbackTimeout);
            }
        }
    }

    /**
     * Removes the pending timeout so it cannot cancel the recording, and allows the next
     * stopRecord to arm a new one.
     */
    public synchronized void cancelTimeoutRunnable() {
        if (mTimeoutHandler != null) {
            mTimeoutHandler.removeCallbacks(mTimeoutRunnable);
            mTimeoutHandler = null;
        }
    }

    /**
     * Delayed error runnables check mCallback again when they run, so an error that is already
     * queued is dropped after this call.
     */
    public void cancelCallBack() {
        if (this.mCallback != null) {
            this.mCallback = null;
        }
    }

    /**
     * Deletes the entries of the record folder on a new thread without descending into subfolders.
     * listFiles returns null when the folder is missing or cannot be read, and then nothing is
     * deleted.
     */
    public void cleanCache() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                File[] fileArray = mBaseDir.listFiles();
                if (fileArray == null || fileArray.length == 0) {
                    return;
                }
                for (File file : fileArray) {
                    file.delete();
                }
            }
        }).start();
    }

    public void setPhonetic(String phonetic) {
        mPhonetic = phonetic;
    }

    /**
     * The engine checks run first. After them, a null or blank script reports 1000001, and a
     * script longer than 14 000 characters reports 1000003; the length counts the untrimmed
     * string.
     */
    protected boolean checkSanity(String script) {
        if (!checkEngineSanity()) {
            return false;
        }

        if (script == null || TextUtils.isEmpty(script.trim())) {
            reportErrorDelayed(AltemexEngine.standardErr(1000001,
                    "TEXT EMPTY"), 1000001, 600);
            return false;
        } else if (script.length() > 14000) {
            reportErrorDelayed(AltemexEngine.standardErr(1000003,
                    "TEXT TOO LONG"), 1000003, 600);
            return false;
        }
        return true;
    }

    /**
     * A null or empty list reports 1000002. Otherwise the lengths of all strings are summed: a
     * total of 0, as for ["", ""], also reports 1000002, and a total above 14 000 reports 1000004.
     */
    protected boolean checkSanity(List<String> scripts) {
        if (!checkEngineSanity()) {
            return false;
        }

        if (scripts == null || scripts.size() <= 0) {
            reportErrorDelayed(AltemexEngine.standardErr(1000002,
                    "TEXT EMPTY"), 1000002, 600);
            return false;
        } else {
            int textLengthTotal = 0;
            for (String scriptText : scripts) {
                textLengthTotal += scriptText.length();
            }

            if (textLengthTotal <= 0) {
                reportErrorDelayed(AltemexEngine.standardErr(1000002,
                        "TEXT EMPTY"), 1000002, 600);
                return false;
            } else if (textLengthTotal > 14000) {
                reportErrorDelayed(AltemexEngine.standardErr(1000004,
                        "TEXT TOO LONG"), 1000004, 600);
                return false;
            }
        }
        return true;
    }

    /**
     * An engine that is not ready reports 1000008, and one that is already recording reports
     * 1000009. Otherwise, any state other than idle is reset through cancelRecord before the check
     * passes.
     */
    private boolean checkEngineSanity() {
        if (!isReady()) {
            reportErrorDelayed("Initialize engine failed", 1000008, 600);
            return false;
        } else if (isRecording()) {
            reportErrorDelayed("Recording is ongoing", 1000009, 600);
            return false;
        }

        if (mState != STATE_IDLE) {
            cancelRecord();
        }
        return true;
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that first calls this method.
     * mState is set to STATE_RECORDING here, and only the posted runnable sets it back to
     * STATE_IDLE. That runnable is posted only when a listener is set.
     */
    private void reportErrorDelayed(final String error, final int ret, long delayMillis) {
        if (mDelayedHandler == null) {
            mDelayedHandler = new Handler();
        }
        mState = STATE_RECORDING;
        if (mCallback != null) {
            mDelayedHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // the callback may have been cancelled during the delay
                    if (mCallback != null) {
                        mCallback.onError(error, ret, engineType(), mType);
                    }
                    mState = STATE_IDLE;
                }
            }, delayMillis);
        }
    }

    /**
     * Reports at once on the calling thread, and resets mState only when a listener received the
     * error.
     */
    protected void reportError(String error, int ret) {
        if (null != mCallback) {
            mCallback.onError(error, ret, engineType(), mType);
            mState = STATE_IDLE;
        }
    }

    private void parseString(String text) {
        if (null == mSentenceArray) {
            mSentenceArray = new ArrayList<>();
        }
        mSentenceArray.clear();
        this.parse(text);
    }

    /**
     * Produces one Sentence per input string, in list order, by appending through parse.
     */
    private void parseArray(List<String> texts) {
        if (null == mSentenceArray) {
            mSentenceArray = new ArrayList<>();
        }
        mSentenceArray.clear();
        for (String text : texts) {
            this.parse(text);
        }
    }

    private void parse(String text) {
        String attributedText = text;
        attributedText = attributedText.replaceAll(PhoneticSymbols.parenPattern, "(");
        attributedText = attributedText.replaceAll(PhoneticSymbols.spacePattern, " ");
        // This test only looks for "s:" or "t:" anywhere in the text. If no tag matches, the loop
        // adds no markers and the text still goes through tag stripping.
        if (attributedText.contains("s:") || attributedText.contains("t:")) {
            Matcher matcher = mBothPattern.matcher(attributedText);
            Sentence origin = new Sentence(null);
            int start, end;
            String matched;
            int valueStart;
            int delta = 0;
            while (matcher.find()) {
                start = matcher.start();
                end = matcher.end();
                int i = start - 1;
                int s = findWordStart(attributedText, i);
                matched = matcher.group();
                // One tag can give both markers. For "(s:1 t:2)", indexOf finds "s:" at 1 and "t:"
                // at 5, which yields stress 1 and tone 2 for the same word.
                valueStart = matched.indexOf("s:");
                if (valueStart != -1) {
                    Marker marker = new Marker();
                    // Subtracting delta, the total length of the tags already passed, turns a
                    // position in the tagged text into a position in the stripped text.
                    marker.offset = s - delta;
                    marker.length = start - s;
                    // Only the single character after "s:" is read, with 1 as the fallback, so
                    // "(s:12)" gives 1.
                    marker.value = TextConverter.parseIntOrDefault(matched.substring(valueStart + 2, valueStart + 3), 1);
                    origin.stressMarks.add(marker);
                }
                valueStart = matched.indexOf("t:");
                if (valueStart != -1) {
                    Marker marker = new Marker();
                    marker.offset = s - delta;
                    marker.length = start - s;
                    marker.value = TextConverter.parseIntOrDefault(matched.substring(valueStart + 2, valueStart + 3), 1);
                    origin.toneMarks.add(marker);
                }
                delta = delta + (end - start);
            }
            origin.text = attributedText.replaceAll(PhoneticSymbols.tagPattern, "");
            origin.text = origin.text.replaceAll("\\u00a0", " ");
            origin.text = origin.text.replaceAll("%", " percent");
            mSentenceArray.add(origin);
        } else {
            attributedText = attributedText.replaceAll("\\u00a0", " ");
            attributedText = attributedText.replaceAll("%", " percent");
            this.mSentenceArray.add(new Sentence(attributedText));
        }
    }

    /**
     * Clamps pos to the last index, then scans backwards for a space and returns the index just
     * after it. If no space is found, or pos is -1 because a tag opens the text, it returns 0.
     */
    private int findWordStart(String text, int pos) {
        int len = text.length() - 1;
        if (len <= pos) {
            pos = len;
        }
        for (;pos >= 0; pos--) {
            if (text.charAt(pos) == ' ') {
                return pos + 1;
            }
        }
        return 0;
    }
}
