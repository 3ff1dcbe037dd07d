/*
 * Engine start-up configuration that ChivoxEngine serializes with JsonUtils.toJson and hands to
 * AIEngine.aiengine_new. It carries the two keys, the provision file path, a cloud block built
 * from the engine's server constants, and a VAD block only when a VAD resource path is given.
 */
package com.lanvifen.engine.chivox;

public class ChivoxConfigData {
    
    private String appKey;
    private String secretKey;
    private String provision;
    
    private Cloud cloud;
    
    private Vad vad;
    
    public ChivoxConfigData(String appKey, String secretKey, String provision, String vadBinPath) {
        this.appKey = appKey;
        this.secretKey = secretKey;
        this.provision = provision;
        cloud = new Cloud(ChivoxEngine.CHIVOX_SERVER, ChivoxEngine.CHIVOX_SERVER_TIMEOUT);
        // A null path leaves vad null, which is how ChivoxEngine runs without endpoint detection.
        if (vadBinPath != null) {
            vad = new Vad(vadBinPath);
        }
    }
    
    private class Vad {
        
        public String res;
        public int speechLowSeek;
        public int sampleRate;
        public int strip;
        public int enable = 1;
    
        public Vad(String vadPath) {
            res = vadPath;
            speechLowSeek = 300;
            sampleRate = 16000;
            strip = 0;
        }
    }
    
    private class Cloud {
        
        public String server;
        public int serverTimeout;
        
        public Cloud(String server, int timeout) {
            this.server = server;
            this.serverTimeout = timeout;
        }
    }
}
