/*
 * Callbacks an engine sends to its caller during a recording. The base RecordEngine itself calls
 * only onError, passing engineType() and the current mType.
 */
package com.lanvifen.engine;

public interface RecordListener {
    void onPrepared(RecordEngineFactory.RecordEngineType from, long timeBegin);
    void onStartRecord();
    void onVolume(int volume);
    void onStartEvaluate(String filePath, boolean isPath);
    void onUploadFinished(RecordResult result, String id, long timeUploaded, long timeFinished);
    void onResult(RecordResult result, String offers, String equipID, String dataV, int code);
    void onError(String errName, int errCode, RecordEngineFactory.RecordEngineType from, int type);
}
