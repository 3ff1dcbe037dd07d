/*
 * Reports the music stream's volume as a percentage and forwards system volume-change broadcasts
 * for that stream to a listener. register must come before release, because release unregisters
 * the receiver and then clears the context.
 */
package com.lanvifen.libijkplayer.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import java.lang.ref.WeakReference;

public class VolumeController {

    private Context context;
    private AudioManager audioManager;
    private int maxVolume;
    private VolumeListener volumeListener;
    private VolumeReceiver volumeReceiver;

    /**
     * The maximum is read once here and cached; it is -1 when no AudioManager is available.
     */
    public VolumeController(Context context) {
        this.context = context;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        maxVolume = getMaxVolume();
    }

    /**
     * 当前音量
     */
    private int getCurrentVolume() {
        if (audioManager == null) {
            return -1;
        }
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    /**
     * 最大音量
     */
    private int getMaxVolume() {
        if (audioManager == null) {
            return -1;
        }
        return audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    /**
     * 当前音量百分比值
     */
    public int getVolumePercent() {
        int currentVolume = getCurrentVolume();
        // Missing readings give 0; otherwise integer division applies, so 7 of 15 gives 46.
        if (currentVolume < 0 || maxVolume <= 0) {
            return 0;
        }
        return currentVolume * 100 / maxVolume;
    }

    public void setVolumeListener(VolumeListener listener) {
        this.volumeListener = listener;
    }

    public VolumeListener getVolumeListener() {
        return this.volumeListener;
    }

    public void register() {
        volumeReceiver = new VolumeReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.media.VOLUME_CHANGED_ACTION");
        context.registerReceiver(volumeReceiver, filter);
    }

    public void unregister() {
        context.unregisterReceiver(volumeReceiver);
    }

    public void release() {
        // Unregistering needs the context, so it happens before the context is cleared.
        unregister();

        context = null;
        volumeListener = null;
    }

    public interface VolumeListener {
        void onVolumeChanged(int volume);
    }

    /**
     * Being static, it holds no hidden reference to its creator and keeps the controller only
     * through a WeakReference; a collected controller makes broadcasts do nothing.
     */
    private static class VolumeReceiver extends BroadcastReceiver {
        private WeakReference<VolumeController> controllerRef;

        public VolumeReceiver(VolumeController controller) {
            this.controllerRef = new WeakReference<>(controller);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("android.media.VOLUME_CHANGED_ACTION".equals(action)) {
                // A missing stream-type extra gives -1, which fails the music-stream check.
                int type = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", -1);
                if (type == AudioManager.STREAM_MUSIC) {
                    VolumeController controller = controllerRef.get();
                    if (controller == null) {
                        return;
                    }
                    VolumeListener listener = controller.getVolumeListener();
                    int volume = controller.getVolumePercent();
                    if (listener != null) {
                        listener.onVolumeChanged(volume);
                    }
                }
            }
        }
    }
}
