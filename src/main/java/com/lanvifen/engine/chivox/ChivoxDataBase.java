/*
 * Common request fields: cloud provider type, user id, and audio format fixed to 2-byte wav
 * samples using ChivoxRecorder's channel count and rate.
 */
package com.lanvifen.engine.chivox;

public class ChivoxDataBase {
    
    public String coreProvideType = "cloud";
    public ChivoxAppData app;
    public ChivoxAudioData audio;
    public Vad vad;
    
    public ChivoxDataBase(String userId) {
        app = new ChivoxAppData(userId);
        audio = new ChivoxAudioData("wav", ChivoxRecorder.CHANNELS, 2, ChivoxRecorder.FREQUENCY);
    }
    
    /**
     * Only whether path is null matters; a non-null path adds an enabled vad block.
     */
    public void setVadPath(String path) {
        if (path != null) {
            vad = new Vad();
        } else {
            vad = null;
        }
    }
    
    private class Vad {
        
        private int vadEnable = 1;
    }
}
