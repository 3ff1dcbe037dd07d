/*
 * Holds the reply to a play-status query: source, playing flag and duration; the inner class
 * carries a status request's callback name and source.
 */
package com.lanvifen.ekwplugins.jsbridge.mediaplayer4js;

public class EkwPlayStatusData {

    private String src;
    private boolean isPlaying; // true表示正在播放，false表示没有播放
    private int duration;

    public EkwPlayStatusData(String src, boolean isPlaying, int duration) {
        this.src = src;
        this.isPlaying = isPlaying;
        this.duration = duration;
    }

    /**
     * Not static, so an instance needs an enclosing EkwPlayStatusData.
     */
    public class EkwPlayStatusReq {
        public String callBack;
        public String src;
    }
}
