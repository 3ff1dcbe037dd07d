/*
 * Builds the configuration object that is serialized to JSON and passed to skegn_new. It carries
 * the key pair, an optional provision path and a native resource path. It also holds a cloud block
 * that points at the engine's server and timeout. When vad is requested, a Vad block with seek 300
 * is added; otherwise vad stays null and Gson's default output leaves it out.
 */
package com.lanvifen.engine.skegn;

import com.google.gson.annotations.SerializedName;

/**
 * skegn_new 接口输入参数对象
 */
public class SkegnConfigData {
    private String appKey;
    private String secretKey;
    private String provision;
    /**
     * Written under the JSON key "native", because native is a Java keyword and can't be a field
     * name.
     */
    @SerializedName("native")
    private String _native;
    private Vad vad;
    private Cloud cloud;

    public SkegnConfigData(String appKey, String secretKey, String provision, String aNative, boolean vad) {
        this.appKey = appKey;
        this.secretKey = secretKey;
        this.provision = provision;
        this._native = aNative;
        this.cloud = new Cloud(SkegnEngine.SKEGN_SERVER, SkegnEngine.SKEGN_SERVER_TIMEOUT);
        if (vad) {
            this.vad = new Vad(300);
        }
    }

    /**
     * Leaves provision null, so Gson's default serialization omits that key from the config JSON.
     */
    public SkegnConfigData(String appKey, String secretKey, String aNative, boolean vad) {
        this.appKey = appKey;
        this.secretKey = secretKey;
        this._native = aNative;
        this.cloud = new Cloud(SkegnEngine.SKEGN_SERVER, SkegnEngine.SKEGN_SERVER_TIMEOUT);
        if (vad) {
            this.vad = new Vad(300);
        }
    }

    private class Vad {
        public int enable = 1;
        public int seek;

        public Vad(int seek) {
            this.seek = seek;
        }
    }

    private class Cloud {
        public String server;
        private int enable = 1;
        public int serverTimeout;

        public Cloud(String server, int serverTimeout) {
            this.server = server;
            this.serverTimeout = serverTimeout;
        }
    }
}
