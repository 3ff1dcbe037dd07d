/*
 * Routes recordings to scoring engines according to a per-question-category setup and forwards
 * every engine callback to an outer listener. The configuration's whichSDK codes are decoded into
 * one engine definition per category (word, sentence, paragraph, multi-answer).
 * updateEngineSetting keeps one engine instance per engine type, indexed by enum ordinal. The
 * start methods resolve a question type to a category and then to a ready engine, cancel any
 * recording in progress, and start the new one. Results that carry an id but no audio URL are held
 * as pending until their upload callback arrives, and a one-shot callback registered through
 * checkUpload receives the id-to-URL map once none are pending.
 */
package com.lanvifen.scansheet.utils.recorderutil;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.lanvifen.engine.RecordEngine;
import com.lanvifen.engine.RecordEngineFactory;
import com.lanvifen.engine.RecordListener;
import com.lanvifen.engine.RecordResult;
import com.lanvifen.engine.skegn.SkegnEngine;
import com.lanvifen.http.JsonUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 描述：录音封装
 */
public class RecorderWrapper implements RecordListener {
    /**
     * Category slots used as indexes into SoundEngineCombine.mAllDef and mUsedEngines; TYPE_TOTAL
     * is the number of slots.
     */
    private static final int TYPE_SENTENCE = 1;
    private static final int TYPE_PARAGRAPH = 2;
    private static final int TYPE_MULTIANSWER = 3;
    private static final int TYPE_WORD = 0;
    private static final int TYPE_TOTAL = 4;

    /**
     * 与外界交互的监听
     */
    private WeakReference<RecordListener> mListener;
    /**
     * 可能使用到的所有录音引擎
     */
    private RecordEngine[] mAllEngines;
    /**
     * 当前的问题使用到的所有录音引擎
     */
    private RecordEngine[] mUsedEngines;
    /**
     * 读取出来的配置文件
     */
    private final SoundEngineCfgEntity mCfg;
    /**
     * 读取配置后的录音相关配置
     */
    private SoundEngineCombine mEngineSetting;
    /**
     * 错误的计数器
     */
    private int mEngineErrorCount;
    /**
     * 引擎的个数
     */
    private int mEngineCt;
    /**
     * 是否正在录音
     */
    private volatile boolean mIsRecording = false;
    /**
     * 用户ID,供评测时SDK初始化使用
     */
    private String mUid;
    private Context mContext;
    /**
     * 默认系数
     */
    private float mAdjust;
    /**
     * 回调
     */
    private onUploadListener mUploadListener;
    /**
     * 是否是这问题中使用到vad
     */
    private boolean mUseVad = false;

    /**
     * Set by createRecorder each time a kSkegn engine is built, so that startRecord can call the
     * offline start method that only SkegnEngine has.
     */
    private SkegnEngine mSkegn;
    private RecordEngine mCurrentEngine;
    /**
     * Ids of results that arrived without an audio URL and are still waiting for their upload to
     * finish; checkUpload's callback fires only when this set is empty.
     */
    private Set<String> mOfflineIds = new HashSet<>();
    /**
     * Id-to-URL pairs for results whose upload finished after they were first reported without a
     * URL.
     */
    private Map<String, String> mOfflineUrls = new HashMap<>();

    /**
     * Both arrays start empty, and updateEngineSetting then creates one engine for each type that
     * any category uses.
     */
    public RecorderWrapper(Context context, SoundEngineCfgEntity engineCfg, String uid, float adjust) {
        mContext = context;
        mCfg = engineCfg;
        mUid = uid;
        mAdjust = adjust;
        // The ordinal of the kEngineCt marker equals the number of enum constants declared before
        // it, so every real engine type's ordinal is a valid index into mAllEngines.
        mEngineCt = RecordEngineFactory.RecordEngineType.kEngineCt.ordinal();
        mAllEngines = new RecordEngine[mEngineCt];
        for (int i = 0; i < mEngineCt; ++i) {
            mAllEngines[i] = null;
        }
        int engineCt = TYPE_TOTAL;
        mUsedEngines = new RecordEngine[engineCt];
        for (int i = 0; i < engineCt; ++i) {
            mUsedEngines[i] = null;
        }
        updateEngineSetting(engineCfg);
    }

    @Override
    public void onPrepared(RecordEngineFactory.RecordEngineType engineType, long cost) {
        // The listener is held weakly, so callbacks are dropped without error once the outer
        // listener has been collected or was never set.
        if (null != mListener && mListener.get() != null) {
            mListener.get().onPrepared(engineType, cost);
        }
    }

    @Override
    public void onStartRecord() {
        if (null != mListener && mListener.get() != null) {
            mListener.get().onStartRecord();
        }
    }

    @Override
    public void onStartEvaluate(String audioPath, boolean isOnLine) {
        if (null != mListener && mListener.get() != null) {
            mListener.get().onStartEvaluate(audioPath, isOnLine);
        }
    }

    /**
     * Volume updates from the engines are not passed on to the outer listener.
     */
    @Override
    public void onVolume(int volume) {
    }

    @Override
    public void onResult(RecordResult result, String audioPath, String errInfo, String audioUrl, int code) {
        if (null != mListener && mListener.get() != null) {
            mListener.get().onResult(result, audioPath, errInfo, audioUrl, code);
        }

        // A result with an id but an empty audioUrl has not been uploaded yet, so its id becomes
        // pending until onUploadFinished reports the URL.
        if (result != null) {
            if (TextUtils.isEmpty(result.audioUrl) && !TextUtils.isEmpty(result.id)) {
                mOfflineIds.add(result.id);
            }
        }

        // Fires the waiting upload callback at most once: the callback is cleared right after it
        // is called, so a later result cannot trigger it again.
        if (mUploadListener != null && mOfflineIds.isEmpty()) {
            mUploadListener.onUploadFinished(mOfflineUrls);
            mUploadListener = null;
        }
    }

    @Override
    public void onError(String audioPath, int code, RecordEngineFactory.RecordEngineType engineType, int type) {
        if (null != mListener && mListener.get() != null) {
            mListener.get().onError(audioPath, code, engineType, type);
        }
    }

    @Override
    public void onUploadFinished(RecordResult result, String innerSkegnId, long start, long end) {
        if (null != mListener && mListener.get() != null) {
            mListener.get().onUploadFinished(result, innerSkegnId, start, end);
        }

        // Only ids that were first recorded as pending are moved into the URL map; an upload
        // report for any other id is forwarded to the listener but not stored.
        if (result != null) {
            if (!TextUtils.isEmpty(result.id)) {
                if (mOfflineIds.contains(result.id)) {
                    mOfflineUrls.put(result.id, result.audioUrl);
                    mOfflineIds.remove(result.id);
                }
            }
        }

        if (mUploadListener != null && mOfflineIds.isEmpty()) {
            mUploadListener.onUploadFinished(mOfflineUrls);
            mUploadListener = null;
        }
    }

    /**
     * Registers a one-shot callback. If nothing is pending it is called at once with the current
     * map; otherwise onResult or onUploadFinished calls it when the last pending id is resolved.
     */
    public void checkUpload(onUploadListener callback) {
        Log.e("ttt", "mOfflineIds: ------------->" + JsonUtils.toJson(mOfflineIds));
        mUploadListener = callback;
        if (mOfflineIds.isEmpty()) {
            mUploadListener.onUploadFinished(mOfflineUrls);
            mUploadListener = null;
        }
    }

    public void resetOfflineData() {
        mOfflineIds.clear();
        mOfflineUrls.clear();
    }

    /**
     * Returns a copy, so callers can change the map without affecting the stored pairs.
     */
    public HashMap<String, String> getUploadedData() {
        return new HashMap<>(mOfflineUrls);
    }

    public void removeUploadDataByRecordId(String recordId) {
        mOfflineUrls.remove(recordId);
    }

    /**
     * Only engines that createRecorder builds after this call receive the new uid; engines that
     * already exist keep the uid they were created with.
     */
    public void setUid(String uid) {
        //不能为null，不能一样
        if (TextUtils.isEmpty(uid) || uid.equals(mUid)) {
            return;
        }
        mUid = uid;
    }

    public void releaseAllEngines() {
        for (int i = 0; i < mEngineCt; ++i) {
            mAllEngines[i] = null;
        }
        int engineCt = TYPE_TOTAL;
        for (int i = 0; i < engineCt; ++i) {
            mUsedEngines[i] = null;
        }
    }

    /**
     * The bounds check ignores the kEngineCt marker itself, whose ordinal equals the array length.
     */
    public void releaseEngine(RecordEngineFactory.RecordEngineType engineType) {
        int engine = engineType.ordinal();
        if (engine < mEngineCt) {
            mAllEngines[engine] = null;
        }
    }

    public void setListener(RecordListener inter) {
        mListener = new WeakReference<>(inter);
    }

    public void increaseEngineErr() {
        ++mEngineErrorCount;
    }

    public void resetEngineErr() {
        mEngineErrorCount = 0;
    }

    public int getEngineErrCt() {
        return mEngineErrorCount;
    }

    public void setPhonetic(String phonetic) {
        for (int index = 0; index < mEngineCt; ++index) {
            if (null != mAllEngines[index]) {
                mAllEngines[index].setPhonetic(phonetic);
            }
        }
    }

    /**
     * Existing engines get the new factor here, and engines created later receive it through
     * createRecorder.
     */
    public void setAdjust(float adjust) {
        mAdjust = adjust;
        for (int index = 0; index < mEngineCt; ++index) {
            if (null != mAllEngines[index]) {
                mAllEngines[index].setScoreAdjust(adjust);
            }
        }
    }

    /**
     * Does nothing unless the flag actually changes. When VAD is off, both times are sent to every
     * existing engine as -1.
     */
    public void setVad(boolean useVad) {
        if (mUseVad != useVad) {
            mUseVad = useVad;
            int type = RecordEngineFactory.RecordEngineType.kChivox.ordinal();
            if (null != mAllEngines[type]) {
                mAllEngines[type] = createRecorder(RecordEngineFactory.RecordEngineType.kChivox);
            }
            int begin = mUseVad ? mCfg.vadBeforeMs : -1;
            int end = mUseVad ? mCfg.vadAfterMs : -1;
            for (int index = 0; index < mEngineCt; ++index) {
                if (null != mAllEngines[index]) {
                    mAllEngines[index].setVadTime(begin, end);
                }
            }
        }
    }

    public SoundEngineCombine getSoundEngineCombine() {
        return mEngineSetting;
    }

    /**
     * 集合几个问题的录音引擎设定,十位表示引擎，个位表示是否是在线
     */
    private class SoundEngineDef {
        private String mModeName;
        public String mEngineName;
        public boolean mOnline;
        public RecordEngineFactory.RecordEngineType mType;

        public SoundEngineDef(int combineSetting) {
            // 获取引擎，3：声通，其余为先声
            int engineOrder = combineSetting / 10;
            // 获取在线离线，1：离线，其余为在线
            int onlineOrder = combineSetting % 10;
            // Decodes a two-digit code. For example, 31 gives tens digit 3 and units digit 1,
            // which means kSkegn offline; 20 means kSingSound online; 0, the default for an int
            // field, also means kSingSound online.
            if (engineOrder != 3) {
                mType = RecordEngineFactory.RecordEngineType.kSingSound;
                mEngineName = "先声";
            } else {
                mType = RecordEngineFactory.RecordEngineType.kSkegn;
                mEngineName = "声通";
            }
            if (onlineOrder != 1) {// 如果不等于1，默认走在线模式
                mOnline = true;
                mModeName = "在线";
            } else {
                mOnline = false;
                mModeName = "离线";
            }
        }

        @Override
        public String toString() {
            return mEngineName + mModeName;
        }
    }

    public class SoundEngineCombine {
        private SoundEngineDef[] mAllDef;
        /**
         * 所有的引擎枚举类型
         */
        private Set<RecordEngineFactory.RecordEngineType> mAllType;

        public SoundEngineCombine(SoundEngineCfgEntity.SoundEngineSetting engineSetting) {
            // With a null setting, every category code is 0, so every category uses kSingSound
            // online.
            if (null == engineSetting) {
                engineSetting = new SoundEngineCfgEntity.SoundEngineSetting();
            }
            mAllDef = new SoundEngineDef[TYPE_TOTAL];
            mAllDef[TYPE_WORD] = new SoundEngineDef(engineSetting.word);
            mAllDef[TYPE_SENTENCE] = new SoundEngineDef(engineSetting.sentence);
            mAllDef[TYPE_PARAGRAPH] = new SoundEngineDef(engineSetting.paragraph);
            mAllDef[TYPE_MULTIANSWER] = new SoundEngineDef(engineSetting.multiAnswer);
            mAllType = new HashSet<>();
            // The set removes duplicates, so two categories that share an engine type still lead
            // to only one engine instance.
            mAllType.add(mAllDef[TYPE_WORD].mType);
            mAllType.add(mAllDef[TYPE_SENTENCE].mType);
            mAllType.add(mAllDef[TYPE_PARAGRAPH].mType);
            mAllType.add(mAllDef[TYPE_MULTIANSWER].mType);
        }

        public SoundEngineDef getSoundEngineDef(int type) {
            int index = getSoundType(type);
            return mAllDef[index];
        }

        @Override
        public String toString() {
            String ret;
            ret = "单词" + mAllDef[TYPE_WORD].toString();
            ret += " 句子" + mAllDef[TYPE_SENTENCE].toString();
            ret += " 段落" + mAllDef[TYPE_PARAGRAPH].toString();
            ret += " 多答案" + mAllDef[TYPE_MULTIANSWER].toString();
            return ret;
        }

        public Set<RecordEngineFactory.RecordEngineType> getAllEngineTypes() {
            return mAllType;
        }
    }

    /**
     * Rebuilds the engine table for the new category setup. Engine types still in use keep their
     * existing instance, new types get a freshly created one, and types no longer used are dropped
     * to null. The error counter is also reset.
     */
    public void updateEngineSetting(SoundEngineCfgEntity grade) {
        mEngineSetting = new SoundEngineCombine(grade.whichSDK);
        RecordEngine[] tmpEngines = new RecordEngine[mEngineCt];
        for (int index = 0; index < mEngineCt; ++index) {
            tmpEngines[index] = null;
        }
        for (RecordEngineFactory.RecordEngineType type : mEngineSetting.getAllEngineTypes()) {
            int currentEngine = type.ordinal();
            if (null != mAllEngines[currentEngine]) {
                tmpEngines[currentEngine] = mAllEngines[currentEngine];
            } else {
                tmpEngines[currentEngine] = createRecorder(type);
            }
        }
        for (int index = 0; index < mEngineCt; ++index) {
            mAllEngines[index] = tmpEngines[index];
        }
        mEngineErrorCount = 0;
    }

    /**
     * Maps a question type to a category slot. Type 0 maps to sentence, type 1 to paragraph, types
     * 5 to 7 to multi-answer, and everything else (for example 3) to word.
     */
    private static int getSoundType(int type) {
        int nRet = TYPE_WORD;
        switch (type) {
            case 0:
                nRet = TYPE_SENTENCE;
                break;
            case 1:
                nRet = TYPE_PARAGRAPH;
                break;
            case 5:
            case 6:
            case 7:
                nRet = TYPE_MULTIANSWER;
                break;
            default:
                break;
        }
        return nRet;
    }

    /**
     * * 根据给定的问题类型决定录音的实现 *
     *
     * @param questionType 问题类型
     */
    public void startRecord(String audioPath, String errInfo, int questionType, int currentTimes) {
        // The engine type comes from the category definition, not from the engine that
        // getEngineInstance returns. That engine may be a fallback of another type.
        SoundEngineDef def = mEngineSetting.getSoundEngineDef(questionType);
        int engineType = def.mType.ordinal();
        RecordEngine engine = getEngineInstance(questionType);
        if (engine == null) {
            this.onError("评分准备中，请稍候再试", 1000008, def.mType, questionType);
            return;
        }
        // ** 超时设定 ***
        engine.setEngineTimeOut(mCfg.timeouts);
        // A recording already in progress is cancelled first, so at most one engine is recording
        // through this wrapper.
        if (mIsRecording) {
            cancelRecord();
        }
        if (def.mOnline) {
            engine.startRecord(audioPath, errInfo, questionType, currentTimes);
        } else {
            // Offline kSkegn recording goes through mSkegn, the most recently created kSkegn
            // instance; offline recording on other engine types uses the normal start call.
            if (engineType == RecordEngineFactory.RecordEngineType.kSkegn.ordinal()) {
                mSkegn.startRecordOffLine(audioPath, errInfo, questionType, currentTimes);
            } else {
                engine.startRecord(audioPath, errInfo, questionType, currentTimes);
            }
        }
        mCurrentEngine = engine;
        mIsRecording = true;
    }

    /**
     * * 根据给定的问题类型决定录音的实现 *
     *
     * @param questionType 问题类型
     */
    public void startRecordOnline(String audioPath, String errInfo, int questionType, int currentTimes) {
        // Always starts through the engine's normal startRecord, whatever the category's online
        // flag says, and does not apply the configured timeout.
        SoundEngineDef def = mEngineSetting.getSoundEngineDef(questionType);
        RecordEngine engine = getEngineInstance(questionType);
        if (engine == null) {
            this.onError("评分准备中，请稍候再试", 1000008, def.mType, questionType);
            return;
        }
        if (mIsRecording) {
            cancelRecord();
        }
        engine.startRecord(audioPath, errInfo, questionType, currentTimes);
        mCurrentEngine = engine;
        mIsRecording = true;
    }

    /**
     * * 根据给定的问题类型决定录音的实现 *
     *
     * @param questionType 问题类型
     */
    public void startRecord(List<String> audioPathList, String errInfo, int questionType, int currentTimes) {
        // Variant for several audio files. It starts the engine the same way whatever the
        // category's online flag says.
        SoundEngineDef def = mEngineSetting.getSoundEngineDef(questionType);
        RecordEngine engine = getEngineInstance(questionType);
        if (engine == null) {
            this.onError("评分准备中，请稍候再试", 1000008, def.mType, questionType);
            return;
        }
        // ** 超时设定 ***
        engine.setEngineTimeOut(mCfg.timeouts);
        if (mIsRecording) {
            cancelRecord();
        }
        engine.startRecord(audioPathList, errInfo, questionType, currentTimes);
        mCurrentEngine = engine;
        mIsRecording = true;
    }

    /**
     * 强制取消当前录音
     */
    public synchronized void cancelRecord() {
        // Synchronized together with stopRecord, so a cancel and a stop cannot both act on the
        // same current engine. Cancelling also clears the engine's timeout timer.
        if (mCurrentEngine != null && mIsRecording) {
            mCurrentEngine.cancelRecord();
            //**录音时间超时时需要取消定时器**//
            mCurrentEngine.cancelTimeoutRunnable();
            mCurrentEngine = null;
            mIsRecording = false;
        }
    }

    /**
     * Unlike cancelRecord, this asks the engine to finish and score the recording, passing the
     * handler along, and does not cancel the timeout timer here.
     */
    public synchronized void stopRecord(Handler handler) {
        if (mCurrentEngine != null && mIsRecording) {
            mCurrentEngine.stopRecord(handler);
            mCurrentEngine = null;
            mIsRecording = false;
        }
    }

    /**
     * 根据问题类型返回得到录音引擎实例
     */
    public RecordEngine getEngineInstance(int questionType) {
        // Returns the engine for the question's category only if it reports ready, and remembers
        // it as that category's last used engine.
        SoundEngineDef def = mEngineSetting.getSoundEngineDef(questionType);
        int currentEngine = def.mType.ordinal();
        int nType = getSoundType(questionType);
        if (null != mAllEngines[currentEngine]) {
            if (mAllEngines[currentEngine].isReady()) {
                mUsedEngines[nType] = mAllEngines[currentEngine];
                return mAllEngines[currentEngine];
            } else {
                // If the configured engine is not ready, the category's last used engine is
                // returned instead when it is ready. This lets scoring continue on the old engine
                // while a new one prepares.
                if (null != mUsedEngines[nType] && mUsedEngines[nType].isReady()) {
                    return mUsedEngines[nType];
                }
                return null;
            }
        }
        // When the configured engine does not exist yet, it is created here but not returned in
        // the same call; only a ready last-used engine can be returned, otherwise null, which the
        // start methods report as error 1000008.
        mAllEngines[currentEngine] = createRecorder(def.mType);
        if (null != mUsedEngines[nType] && mUsedEngines[nType].isReady()) {
            return mUsedEngines[nType];
        }
        return null;
    }

    /**
     * 返回给定问题使用的引擎类型
     */
    public RecordEngineFactory.RecordEngineType getEngineType(int questionType) {
        SoundEngineDef def = mEngineSetting.getSoundEngineDef(questionType);
        return def.mType;
    }

    /**
     * Every engine is created with this wrapper as its listener, so all engine callbacks pass
     * through the forwarding and upload tracking above. Any type other than kSkegn produces a
     * kSingSound engine.
     */
    private RecordEngine createRecorder(RecordEngineFactory.RecordEngineType type) {
        RecordEngine engine = null;
        switch (type) {
            case kSkegn:
                engine = RecordEngineFactory.create(RecordEngineFactory.RecordEngineType.kSkegn, mContext,
                        mAdjust, "SKEGN_APP_KEY:SKEGN_SECRET_KEY", mUid, mUseVad, this);
                mSkegn = (SkegnEngine) engine;
                break;
            default:
                engine = RecordEngineFactory.create(RecordEngineFactory.RecordEngineType.kSingSound, mContext,
                        mAdjust, "SINGSOUND_APP_KEY:SINGSOUND_SECRET_KEY", mUid, mUseVad, this);
                break;
        }
        // VAD times are applied only when VAD is on; otherwise the engine is left with its
        // creation-time setting.
        if (mUseVad) {
            engine.setVadTime(mCfg.vadBeforeMs, mCfg.vadAfterMs);
        }
        return engine;
    }

    /**
     * Receives the id-to-URL map of uploads finished after their result, once no uploads are
     * pending.
     */
    public interface onUploadListener {
        void onUploadFinished(Map<String, String> map);
    }
}
