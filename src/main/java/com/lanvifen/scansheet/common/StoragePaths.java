/*
 * Fixed storage paths under a "shuangyu" folder at the external storage root, built once when the
 * class loads. Most end with "/", so a file name can be appended directly; imageRootDir has no
 * trailing separator.
 */
package com.lanvifen.scansheet.common;

import android.os.Environment;

/**
 * 项目中存储的文件夹
 */
public class StoragePaths {

    public static final String rootDir = Environment.getExternalStorageDirectory() + "/shuangyu";

    public static final String packageDir = rootDir + "/package/";

    /** 下载保存音频根目录 */
    public static final String audioDir = rootDir + "/audio/";

    /** 临时文件根目录 */
    public static final String tempDir = rootDir + "/temp/";

    /** 拍照生成文件 */
    public static final String captureDir = rootDir + "/capture/";

    /** 图片目录 */
    public static final String imageDir = rootDir + "/image/";

    /** 图片文件夹目录（不带结尾分隔符） */
    public static final String  imageRootDir =  rootDir+ "/image";

    /** 图片裁剪 */
    public static final String tailoringDir = rootDir + "/tailoring/";

    public static final String txtDir = rootDir + "/txt/";

    /** 录音文件根目录 */
    public static final String recordDir = rootDir + "/record/";

    public static final String shareResultDir = rootDir + "/shareresult/";

    /**
     * These upper-case aliases hold the same strings as the fields above them.
     */
    public static final String PACKAGE_DIR = packageDir;
    public static final String AUDIO_DIR = audioDir;
    public static final String TEMP_DIR = tempDir;
    public static final String RECORD_DIR = recordDir;
}
