/*
 * A frame layout wraps an IjkVideoView, shows a thumbnail until playback starts, and reports
 * position and formatted times to an OnVideoPlayListener. playVideo stores the path and start
 * position. The prepared listener then seeks, starts playback and begins a 500 ms progress loop on
 * a main-looper handler, while completion stops the loop and rewinds to 0. A VolumeController is
 * registered during construction. release stops the player, clears the handler's queue and
 * unregisters that receiver, so it is needed to tear the view down. Progress is reported on a
 * 0–1000 scale.
 */
package com.lanvifen.libijkplayer.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvifen.libijkplayer.R;
import com.lanvifen.libijkplayer.utils.VideoUtils;
import com.lanvifen.libijkplayer.widget.IjkVideoView;

import lombok.SneakyThrows;
import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class CustomVideoView extends FrameLayout implements View.OnClickListener {

    private Context context;
    private IjkVideoView videoView;
    private LinearLayout reloadLayout;
    private ImageView thumbView;
    private VolumeController volumeController;

    private TextView failureText;

    private int seekPosition;
    private long duration;

    private boolean prepared;
    private boolean controlsHidden;

    private VideoCallback videoCallback;
    private OnVideoPlayListener playListener;

    /**
     * Posted on progressHandler from start; after 3 s it flips controlsHidden if the video is
     * still playing and controls are shown.
     */
    private ControlsAutoHider controlsHider = new ControlsAutoHider();

    /**
     * Message 1 drives the progress loop: each tick reports position and reposts itself 500 ms
     * later. start queues the first tick, completion removes pending ticks, and release clears
     * them all.
     */
    private Handler progressHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                syncProgress();
                if(!released) {
                    sendMessageDelayed(obtainMessage(1), 500);
                    refreshPlayback();
                }
            }
        }
    };

    public CustomVideoView(Context context) {
        super(context);
        init(context);
    }

    public CustomVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CustomVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public CustomVideoView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    /**
     * Native library loading failures are only logged, so the view still inflates and binds
     * listeners.
     */
    private void init(Context context) {
        this.context = context;

        volumeController = new VolumeController(this.context);
        volumeController.register();

        // init player
        try {
            IjkMediaPlayer.loadLibrariesOnce(null);
            IjkMediaPlayer.native_profileBegin("libijkplayer.so");
        } catch (Throwable e) {
            Log.e("CustomVideoView", "loadLibraries error", e);
        }

        initViews();
        bindListeners();
        initVolumeProgress();
    }

    private void initViews() {
        // Inflates into this view as root, so the found children belong to this frame.
        View view = View.inflate(context, R.layout.layout_custom_video_view, this);
        thumbView = (ImageView) view.findViewById(R.id.iv_thumb);
        videoView = (IjkVideoView) view.findViewById(R.id.ijk_video_view);
        reloadLayout = (LinearLayout) view.findViewById(R.id.ll_reload);
        failureText = (TextView) view.findViewById(R.id.tv_failure);
    }

    private void bindListeners() {
        reloadLayout.setOnClickListener(this);
        videoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer iMediaPlayer) {
                prepared = true;
                duration = videoView.getDuration();
                // The start position is applied before start() so playback begins there. For
                // example, 30000 of 120000 ms reports progress 250 and times "00:30", "02:00" and
                // "01:30".
                if (seekPosition > 0) {
                    videoView.seekTo(seekPosition);
                    // The position in milliseconds times 1000 gives the microseconds
                    // getFrameAtTime expects.
                    showThumbnail(videoPath, seekPosition);

                    int progress = duration > 0 ? (int) (1000 * seekPosition / duration) : 0;
                    String playPosition = formatTime(seekPosition);
                    String allDuration = formatTime(duration);
                    String remainDuration = formatTime(duration - seekPosition);
                    if (playListener != null) {
                        Log.e("hanlei","onPrepared   progress ==> "+progress);
                        playListener.onProgress(1000, progress);
                        playListener.onTimeUpdate(playPosition, allDuration, remainDuration);
                    }
                }
                start();

                if (playListener != null) {
                    playListener.onPrepared2();
                }
            }
        });
        videoView.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer iMediaPlayer) {
                // Pending ticks are removed before rewinding; one final sync then reports position
                // 0.
                progressHandler.removeMessages(1);
                videoView.seekTo(0);
                syncProgress();
                refreshPlayback();
                if (playListener != null) {
                    playListener.onCompletion2();
                }
            }
        });
        videoView.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer iMediaPlayer, int i, int i1) {
                if (playListener != null) {
                    playListener.onError2();
                }
                return false;
            }
        });
        // Every touch is consumed; only a finger lift after preparation toggles the controls flag.
        videoView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                int i = event.getAction();
                switch ((i & MotionEvent.ACTION_MASK)) {
                    case MotionEvent.ACTION_UP:
                        if (prepared) { toggleControls(); }
                        break;
                    case MotionEvent.ACTION_DOWN:
                        break;
                }
                return true;
            }
        });

        volumeController.setVolumeListener(new VolumeController.VolumeListener() {
            @Override
            public void onVolumeChanged(int volume) {
            }
        });
    }

    private void initVolumeProgress() {
        if (playListener != null) {
            Log.e("hanlei","setupData   progress ==> "+volumeController.getVolumePercent());
            playListener.onProgress(1000, volumeController.getVolumePercent());
        }
    }

    private String videoPath;

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.ll_reload) {
            reloadLayout.setVisibility(View.GONE);
            if (videoCallback != null) {
                videoCallback.onReload();
            }
        }
    }

    /**
     * An invalid path per VideoUtils leaves the player untouched, though videoPath is still
     * stored. With a positive start position the thumbnail waits for onPrepared; otherwise the
     * first frame is shown now.
     */
    public void playVideo(String videoPath, int seekPosition) {
        this.videoPath = videoPath;
        if (VideoUtils.isValidVideoPath(this.videoPath)) {
            this.seekPosition = seekPosition;
            videoView.setVideoPath(this.videoPath);
            if (this.seekPosition <= 0) {
                showThumbnail(videoPath, 0);
            }
        }
    }

    /**
     * Frame-grab and release failures are swallowed, leaving the thumbnail as it was; the
     * annotation lets checked exceptions pass undeclared.
     */
    @SneakyThrows
    private void showThumbnail(String filePath, long seconds) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        Bitmap bitmap = null;
        try {
            retriever.setDataSource(filePath);
            bitmap = retriever.getFrameAtTime(seconds * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        } catch (RuntimeException e) {
            // 取帧失败时不显示缩略图
        } finally {
            try {
                retriever.release();
            } catch (RuntimeException ex) {
                // 释放失败时忽略
            }
        }
        if (bitmap != null) {
            thumbView.setImageBitmap(bitmap);
            thumbView.setVisibility(VISIBLE);
        }
    }

    public void start() {
        videoView.start();
        thumbView.setVisibility(GONE);
        // The first tick comes 500 ms after starting and then repeats every 500 ms.
        progressHandler.sendEmptyMessageDelayed(1, 500);
        if (controlsHider != null) {
            controlsHider.scheduleHide();
        }
    }

    /**
     * With background play enabled the player only enters background mode; otherwise it is stopped
     * and released. The native profile is ended in both cases.
     */
    public void togglePlayPause() {
        if (videoView.isBackgroundPlayEnabled()) {
            videoView.enterBackground();
        } else {
            videoView.stopPlayback();
            videoView.release(true);
            videoView.stopBackgroundPlay();
        }
        IjkMediaPlayer.native_profileEnd();
    }

    /**
     * The player is stopped before the handler queue is cleared and the volume receiver is
     * unregistered.
     */
    public void release() {
        togglePlayPause();

        context = null;
        videoCallback = null;
        if (progressHandler != null) {
            progressHandler.removeCallbacksAndMessages(null);
        }
        if (volumeController != null) {
            volumeController.release();
        }
    }

    private boolean released;

    /**
     * Also stores the position in seekPosition, which the next onPrepared seeks to.
     */
    public int getCurrentPosition() {
        seekPosition = videoView.getCurrentPosition();
        return seekPosition;
    }

    private void syncProgress() {
        int position = (int) videoView.getCurrentPosition();
        int duration = (int) videoView.getDuration();
        if (duration > 0) {
            // A long multiply keeps 1000 × position from overflowing int past about 35.8 minutes;
            // 45000 of 180000 ms gives 250.
            long pos = 1000L * position / duration;

            if (playListener != null) {
                Log.e("hanlei","syncProgress   progress ==> "+pos);
                playListener.onProgress(1000, (int) pos);
            }
        }

        // Time strings are sent even when duration is not positive, though progress is then
        // skipped.
        String playPosition = formatTime(position);
        String allDuration = formatTime(duration);
        String remainDuration = formatTime(duration - position);
        if (playListener!=null) playListener.onTimeUpdate(playPosition, allDuration, remainDuration);
    }

    /**
     * Whole seconds split into fields: 3725000 ms becomes 3725 s, shown as "01:02:05". Under an
     * hour the result is "mm:ss", such as "02:15".
     */
    private String formatTime(long time) {
        int totalSeconds = (int) (time / 1000);
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;

        if (hours > 0) {
            return String.format("%02d:%02d:%02d", hours, minutes, seconds);
        } else {
            return String.format("%02d:%02d", minutes, seconds);
        }
    }

    private void refreshPlayback() {
        boolean isPlaying = videoView.isPlaying();
    }

    private void toggleControls() {
        controlsHidden = !controlsHidden;
    }

    private class ControlsAutoHider implements Runnable {
        private boolean scheduled = false;

        @Override
        public void run() {
            if (scheduled) {
                cancelHide();
                if (videoView.isPlaying()) {
                    if (!controlsHidden) {
                        toggleControls();
                    }
                }
            }
        }

        public void scheduleHide() {
            // The scheduled flag keeps repeated start calls from queueing more than one hide.
            if (!scheduled) {
                scheduled = true;
                progressHandler.removeCallbacks(this);
                progressHandler.postDelayed(this, 3000);
            }
        }

        public void cancelHide() {
            if (scheduled) {
                scheduled = false;
                CustomVideoView.this.removeCallbacks(this);
            }
        }
    }

    public void setVideoCallback(VideoCallback videoCallback) {
        this.videoCallback = videoCallback;
    }


    public void setOnVideoPlayListener(OnVideoPlayListener playListener) {
        this.playListener = playListener;
    }

    public void setSilence(boolean silence) {
        // Returns without effect if the view has not been inflated.
        if (videoView == null) { return; }
        if (silence) { videoView.mute(); }
        else { videoView.unmute(); }
    }

    public void setTitle(String text) {
    }

    /**
     * Receives playback events; onProgress is always given a maximum of 1000.
     */
    public interface OnVideoPlayListener {
        void onPrepared2();
        void onCompletion2();
        void onProgress(int max, int progress);
        void onError2();
        void onTimeUpdate(String playPosition, String allDuration, String remainDuration);
    }

    public interface VideoCallback { void onReload(); }
}
