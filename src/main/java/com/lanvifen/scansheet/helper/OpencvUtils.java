/*
 * Loads native-lib when the class is first used and exposes its single native entry point,
 * getResult, which takes a byte array and six ints and returns a string; the paths name three
 * folders under external storage.
 */
package com.lanvifen.scansheet.helper;

import android.os.Environment;

public class OpencvUtils {
    static {
        System.loadLibrary("native-lib");
    }

    public static final String rootPath = Environment.getExternalStorageDirectory() + "/aaa答题卡扫描测试图片";
    public static final String image1Path = rootPath + "/image1/";
    public static final String image2Path = rootPath + "/image2/";
    public static final String image3Path = rootPath + "/image3/";

    public native static String getResult(byte[] data, int cols, int rows, int count, int width, int height, int index);

}
