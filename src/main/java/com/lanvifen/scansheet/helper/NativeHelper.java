package com.lanvifen.scansheet.helper;

/**
 * 答题卡识别的 native 接口(native-lib)
 */
public class NativeHelper {
    static {
        System.loadLibrary("native-lib");
    }

    /**
     * 识别一帧相机预览数据(NV21)
     *
     * @return 识别结果 json(uid、side、choice)，未识别时结果中含 "x"
     */
    public static native String analyse(byte[] data, int width, int height);
}
