/*
 * A FrameLayout that holds a SurfaceView and one MediaPlayer at a time. setVideoPath builds a
 * fresh player and prepares it asynchronously. start and seekTo called before preparation are
 * remembered in playWhenPrepared and seekWhenPrepared and applied in the prepared callback.
 * Surface callbacks attach or detach the display, and the background flag decides whether losing
 * the surface pauses playback.
 */
package com.lanvifen.libijkplayer.widget;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.lanvifen.libijkplayer.settings.PlayerSettings;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * 视频播放控件: 系统 MediaPlayer 画到 SurfaceView 上, 以 ijkplayer 的监听接口回调
 * (监听收到的 IMediaPlayer 为 null, 播放器不是 ijkplayer 的)
 */
public class IjkVideoView extends FrameLayout implements SurfaceHolder.Callback {

    private final PlayerSettings settings;
    private SurfaceHolder surfaceHolder;
    private MediaPlayer mediaPlayer;
    private String path;
    /**
     * Set in onPrepared and cleared by release; start, seeks and the playback queries are guarded
     * by it.
     */
    private boolean prepared;
    /**
     * Remembers a start request made before preparation; completion, errors and release(true)
     * clear it.
     */
    private boolean playWhenPrepared;
    /**
     * Position in ms to seek to once prepared; setVideoPath resets it, and so does a direct seek.
     */
    private int seekWhenPrepared;
    private boolean muted;
    /**
     * When true, losing the surface keeps the audio playing instead of pausing it.
     */
    private boolean inBackground;

    private IMediaPlayer.OnPreparedListener onPreparedListener;
    private IMediaPlayer.OnCompletionListener onCompletionListener;
    private IMediaPlayer.OnErrorListener onErrorListener;

    public IjkVideoView(Context context) {
        this(context, null);
    }

    public IjkVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IjkVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        settings = new PlayerSettings(context);
        SurfaceView surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(this);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    public void setOnErrorListener(IMediaPlayer.OnErrorListener listener) {
        onErrorListener = listener;
    }

    public void setVideoPath(String path) {
        this.path = path;
        // A new path starts from the beginning, but a pending start request carries over.
        seekWhenPrepared = 0;
        openVideo();
    }

    private void openVideo() {
        if (path == null) {
            return;
        }
        // release(false) keeps playWhenPrepared, so a start() issued before the path was set or
        // changed still plays the new video.
        release(false);
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                // The seek is issued before start, so playback begins at the remembered position;
                // 0 means no seek is pending.
                if (seekWhenPrepared > 0) {
                    mp.seekTo(seekWhenPrepared);
                }
                if (onPreparedListener != null) {
                    onPreparedListener.onPrepared(null);
                }
                if (playWhenPrepared) {
                    mp.start();
                }
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                playWhenPrepared = false;
                if (onCompletionListener != null) {
                    onCompletionListener.onCompletion(null);
                }
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                playWhenPrepared = false;
                // Returns false when no listener handles the error, in which case MediaPlayer goes
                // on to call the completion listener.
                return onErrorListener != null && onErrorListener.onError(null, what, extra);
            }
        });
        try {
            mediaPlayer.setDataSource(path);
            // Without a surface yet, the display is attached later in surfaceCreated.
            if (surfaceHolder != null) {
                mediaPlayer.setDisplay(surfaceHolder);
            }
            mediaPlayer.setScreenOnWhilePlaying(true);
            applyVolume();
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            // A setDataSource or setup failure reaches the error listener as MEDIA_ERROR_UNKNOWN,
            // and the player stays unprepared.
            if (onErrorListener != null) {
                onErrorListener.onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            }
        }
    }

    public void start() {
        if (prepared) {
            mediaPlayer.start();
        }
        // Set even when the video is already playing, so a later preparation, for example after
        // setVideoPath, starts playing on its own.
        playWhenPrepared = true;
    }

    public void seekTo(int msec) {
        if (prepared) {
            mediaPlayer.seekTo(msec);
            seekWhenPrepared = 0;
        } else {
            seekWhenPrepared = msec;
        }
    }

    public int getDuration() {
        // -1 marks an unknown duration before preparation, while the position reports 0.
        return prepared ? mediaPlayer.getDuration() : -1;
    }

    public int getCurrentPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : 0;
    }

    public boolean isPlaying() {
        return prepared && mediaPlayer.isPlaying();
    }

    public void mute() {
        muted = true;
        applyVolume();
    }

    public void unmute() {
        muted = false;
        applyVolume();
    }

    private void applyVolume() {
        // Mute is kept in a field, so a player created later by openVideo picks it up through
        // applyVolume.
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(muted ? 0f : 1f, muted ? 0f : 1f);
        }
    }

    public void stopPlayback() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
        }
        // release(true) also drops any pending start, so nothing plays again until start() is
        // called.
        release(true);
    }

    /**
     * @param clearTargetState 同时取消"准备好后播放"
     */
    public void release(boolean clearTargetState) {
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
        if (clearTargetState) {
            playWhenPrepared = false;
        }
    }

    /** 设置中的"后台播放" */
    public boolean isBackgroundPlayEnabled() {
        return settings.isBackgroundPlayEnabled();
    }

    /** 转入后台: 画面销毁后继续播放(只出声) */
    public void enterBackground() {
        inBackground = true;
    }

    public void stopBackgroundPlay() {
        // Only clears the flag; nothing is paused here, but the next loss of the surface pauses
        // playback.
        inBackground = false;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        // A player created before the surface appeared gets its display here.
        if (mediaPlayer != null) {
            mediaPlayer.setDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceHolder = null;
        if (mediaPlayer != null) {
            mediaPlayer.setDisplay(null);
            // In background mode only the display is detached and the audio goes on. Otherwise a
            // playing video is paused and stays paused when the surface returns, since
            // surfaceCreated does not restart it.
            if (!inBackground && mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
        }
    }
}
