/*
 * Parses a scan callback's JSON into an answer card, drops side "B" cards unless allowed, converts
 * the card into the upload shape and hands it to the listener as a one-element JSON array.
 * Conversion and the listener callback run inside a lock on this instance, so only one card is
 * processed at a time. Choices become a padded string list, and scores become beans carrying
 * Base64-encoded images. setStopped makes later scan callbacks return at once, and
 * deleteCachedFiles removes, on a background thread, the files stored under a key in filePaths.
 */
package com.lanvifen.scansheet.utils.analysis;

import android.os.Build;
import android.text.TextUtils;

import com.lanvifen.scansheet.common.ThreadUtils;
import com.lanvifen.scansheet.entity.AnswerCardEntity;
import com.lanvifen.scansheet.entity.AnswerCardPhpEntity;
import com.lanvifen.scansheet.utils.Base64Utils;
import com.lanvifen.scansheet.utils.JsonUtils;
import com.lanvifen.scansheet.utils.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * description：答题卡数据解析器
 */
public class AnswerCardAnalyzer {
    public void setStopped(boolean stopped) {
        this.stopped = stopped;
    }

    /**
     * Volatile so that a setStopped call from another thread is seen by the next onScanResult
     * check.
     */
    private volatile boolean stopped;

    /**
     * Holds uname followed by side for the most recent card passed to onResult.
     */
    private volatile String lastKey;
    private volatile HashMap<String, List<String>> filePaths = new HashMap<>();
    /**
     * These timing values are logged and restarted by resetStats after each converted card.
     */
    private long sessionStartTime = System.currentTimeMillis();
    private int scanCount = 0;
    private int retryCount = 0;
    private long totalStartTime = 0;
    private boolean closed = false;

    /**
     * 解析监听
     */
    public interface AnalysisListener {
        void onResult(String json, String key, String uname, String side);
        void onIgnored();
        void onError();
    }

    private AnalysisListener listener;
    private boolean allowSideB;
    private boolean enableChecks;

    public AnswerCardAnalyzer(AnalysisListener listener, boolean allowSideB, boolean enableChecks) {
        this.listener = listener;
        this.allowSideB = allowSideB;
        this.enableChecks = enableChecks;
        // The first card's logged total therefore counts from construction, and later cards count
        // from the previous resetStats.
        totalStartTime = System.currentTimeMillis();
    }

    /**
     * 解析相关
     */
    public void onScanResult(String fileName) {
        // Once stopped, callbacks are dropped before parsing, and no listener method is called.
        if (stopped) {
            return;
        }
        LogUtils.d("EkScanner", fileName);
        // The argument is parsed directly as JSON text.
        AnswerCardEntity answerCardEntity = JsonUtils.fromJson(fileName, AnswerCardEntity.class);
        // A parse that yields null, or a card with an empty side, goes to the else branch and
        // reports onError.
        if (answerCardEntity != null && !TextUtils.isEmpty(answerCardEntity.getSide())) {
            // The side is compared case-sensitively, so only an exact "B" is ignored here.
            if (!allowSideB && answerCardEntity.getSide().equals("B")) {
                listener.onIgnored();
                return;
            }

            // onResult is called while the lock is held, so a slow listener delays every other
            // scan thread waiting here.
            synchronized (this) {//同一时刻只能解析一张答题卡
                LogUtils.log(" ==> start -- " + Thread.currentThread().getName());

                AnswerCardPhpEntity answerCardPhpEntity = convertToPhpEntity(answerCardEntity);
                // null comes only from the exception path in convertToPhpEntity.
                if (answerCardPhpEntity == null) {
                    LogUtils.d("analysisException", "answerCardPhpEntity == null" + "====2");
                    listener.onError();
                    return;
                }
                resetStats(true);

                if (listener != null) {
                    // For example, uname "1023" and side "A" give the key "1023A". The same string
                    // is passed to onResult as its key.
                    lastKey = answerCardPhpEntity.getUname() + answerCardPhpEntity.getSide();
                    List<AnswerCardPhpEntity> answerCardPhpEntityList = new ArrayList<>();
                    answerCardPhpEntityList.add(answerCardPhpEntity);
                    final String json = JsonUtils.toJsonWithOption(answerCardPhpEntityList, true);

                    listener.onResult(json, answerCardPhpEntity.getUname() + answerCardPhpEntity.getSide(), answerCardPhpEntity.getUname(), answerCardPhpEntity.getSide());
                }
                LogUtils.log(" ==> end -- " + Thread.currentThread().getName());
            }

        } else {
            listener.onError();
            LogUtils.d("analysisException", "answerCardEntity == null" + "====1");
        }
    }

    /**
     * Logs the time since totalStartTime and the scanCount, then restarts both timers and sets
     * scanCount back to zero.
     */
    private void resetStats(boolean completed) {
        LogUtils.log("单答题卡扫描总时间：" + (System.currentTimeMillis() - totalStartTime));
        LogUtils.log("单答题卡扫描总次数：" + scanCount);
        String model = Build.MODEL.trim();
        model = model.replace(' ', '+');
        model = model.replace('_', '+');
        sessionStartTime = System.currentTimeMillis();
        scanCount = 0;
        totalStartTime = System.currentTimeMillis();
    }

    /**
     * Copies uid into uname and copies the side. Every exception is turned into an onError call
     * and a null return.
     */
    private AnswerCardPhpEntity convertToPhpEntity(AnswerCardEntity answerCardEntity) {
        try {
            String choiceStr = answerCardEntity.getChoice();
            AnswerCardPhpEntity answerCardPhpEntity = new AnswerCardPhpEntity();
            answerCardPhpEntity.setUname(answerCardEntity.getUid());
            answerCardPhpEntity.setSide(answerCardEntity.getSide());
            //turn choices to string list
            if (!TextUtils.isEmpty(choiceStr)) {
                // realCount is the number of '|' characters plus one. split drops trailing empty
                // strings, so "A|B||" yields ["A","B"] while realCount is 4. The padding below
                // then adds two "" so that every slot is kept.
                int realCount = choiceStr.length() - choiceStr.replaceAll("\\|", "").length() + 1;
                List<String> answerList = new ArrayList<String>();
                String[] choiceSplit = choiceStr.split("\\|");
                for (int i = 0; i < choiceSplit.length; i++) {
                    answerList.add(choiceSplit[i]);
                }
                if (answerList.size() < realCount) {
                    int count = realCount - answerList.size();
                    for (int i = 0; i < count; i++) {
                        answerList.add("");
                    }
                }
                answerCardPhpEntity.setXzAnswer(answerList);
            }

            // Side "A" gets one bean per score. Only the first bean gets an image, from the first
            // image path; if there are no images, its picture stays unset. Any other side gets one
            // bean per image, with the score "0".
            if (answerCardEntity.getSide().equals("A")) {
                ArrayList<AnswerCardPhpEntity.ScoreBean> scoreList = new ArrayList<>();
                for (int i = 0; i < answerCardEntity.getScore().size(); i++) {
                    AnswerCardPhpEntity.ScoreBean scoreBean = new AnswerCardPhpEntity.ScoreBean();
                    if (i == 0) {
                        if (answerCardEntity.getImages().size() > 0) {
                            String base64Str = Base64Utils.fileToBase64(answerCardEntity.getImages().get(i));
                            scoreBean.setAnswerPic(base64Str);
                        }
                    } else {
                        scoreBean.setAnswerPic("");
                    }
                    scoreBean.setSubScore(String.valueOf(answerCardEntity.getScore().get(i)));
                    scoreList.add(scoreBean);
                }
                answerCardPhpEntity.setScore(scoreList);
            } else {
                ArrayList<AnswerCardPhpEntity.ScoreBean> scoreList = new ArrayList<>();
                for (int i = 0; i < answerCardEntity.getImages().size(); i++) {
                    AnswerCardPhpEntity.ScoreBean scoreBean = new AnswerCardPhpEntity.ScoreBean();
                    String base64Str = Base64Utils.fileToBase64(answerCardEntity.getImages().get(i));
                    scoreBean.setAnswerPic(base64Str);
                    scoreBean.setSubScore("0");
                    scoreList.add(scoreBean);
                }
                answerCardPhpEntity.setScore(scoreList);
            }
            return answerCardPhpEntity;
        } catch (Exception e) {
            if (listener != null) {
                LogUtils.d("analysisException", "answerCardPhpEntity == null" + "====3" + e.getMessage());
                listener.onError();
            }
            return null;
        }
    }

    /**
     * 删除缓存文件
     */
    public void deleteCachedFiles(final String key) {
        // The method returns at once. A key with no list, or with an empty list, does nothing.
        // Paths that no longer exist are skipped, and the result of delete is not checked.
        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                List<String> paths = filePaths.get(key);
                if (paths == null || paths.size() == 0) {
                    return;
                }

                for (int i = 0; i < paths.size(); i++) {
                    String path = paths.get(i);
                    File file = new File(path);
                    if (file.exists()) {
                        file.delete();
                    }
                }
            }
        });
    }
}
