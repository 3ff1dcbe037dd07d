package com.lanvifen.ekwplugins.jsbridge.mediaplayer4js;

import java.io.Serializable;

/**
 * 一些通用的音视频JS接口数据结构
 */
public class EkwPlaybackData {

    public String status; // String, 必需, 返回播放状态: playing/paused/error/ended
    public String currentSrc; // String, 必需, 触发事件的音视频地址
    public long duration; // Long型, 播放时长
    public long progress; // Long型, 播放进度

    /**
     * Duration and progress start at 0. Error events keep both at 0, and so does a negative player
     * duration.
     */
    public EkwPlaybackData(String statu, String currentSrc) {
        this.status = statu;
        this.currentSrc = currentSrc;
        this.duration = 0;
        this.progress = 0;
    }

    /**
     * The field initialisers give the defaults: a new player, pause others, no details, no loop,
     * network source.
     */
    public static class EkwPlayData implements Serializable {

        public String run = "pause"; // String, 必需, "playing" || "pause";
        public String src; // String, 必需, 播放url
        public String callBack; // String, 必需, 播放进度回调
        public boolean newPlayer = true; // 可选, Boolean型, 播放使用新的播放器或继续使用
        public boolean pauseOthers = true; // 可选, Boolean型, 是否暂停正在播放的播放器
        public long seekTime = -1; // Long型, 播放进度
        public boolean needDetails = false; // Boolean型, 是否返回进度
        public boolean loop = false; // Boolean型, 播放是否进入loop状态
        public boolean playLocalFile = false; // Boolean型, 是否播放本地文件, 默认播放网络文件

        public EkwPlayData() {
        }
    }
}
