package com.lanvifen.ekwplugins.data;

import java.util.ArrayList;
import java.util.List;

/**
 * fetchLocalAudioSrc 的下载进度, 每下完(或失败)一个文件回调一次
 */
public class EkwDownloadData {
    public String status; // downloading / finished
    public int total; // 文件总数
    public int finished; // 已完成数(含失败)
    public int failed; // 失败数
    public List<String> oriAudioSrcArr = new ArrayList<>(); // 已完成的原地址
    public List<String> localAudioSrcArr = new ArrayList<>(); // 与 oriAudioSrcArr 对应的本地路径, 失败为 ""

    public static class Request {
        public String callBack;
        public List<String> oriAudioSrcArr;
    }
}
