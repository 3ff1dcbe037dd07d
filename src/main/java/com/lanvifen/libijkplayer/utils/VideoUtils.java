/*
 * Any string containing "://" is accepted as a network or stream address; anything else must name
 * an existing regular file.
 */
package com.lanvifen.libijkplayer.utils;

import android.text.TextUtils;

import java.io.File;

public class VideoUtils {

    /**
     * 可播放的地址: 网络/流地址(含 "://"), 或存在的本地文件
     */
    public static boolean isValidVideoPath(String path) {
        return !TextUtils.isEmpty(path) && (path.contains("://") || new File(path).isFile());
    }
}
