package com.lanvifen.convert;

/**
 * 音频转MP3
 */

public class JNIConvertUtil {

    static {
        System.loadLibrary("lamemp3");
    }

    public native void convertmp3(String wav, String mp3, int sampleRate,int channel);

    private onConvertListener listener;

    public void convertCompleted() {
        if (listener != null) {
            listener.convertFinished();
        }
    }

    public void setListener(onConvertListener listener) {
        this.listener = listener;
    }

    public interface onConvertListener {
        void convertFinished();
    }
}
