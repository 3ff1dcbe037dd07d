/*
 * Pools Android MediaPlayer instances that play audio for a web page and report playback status as
 * JSON to named JS events through the web view. play picks a fresh or reused player, and each
 * player prepares asynchronously. Its listeners then move a State machine forward and call
 * doStart, doPause, doEnd or doError, which each send a JsonBuilder payload to the player's event.
 * The player list is guarded by a lock on the pool class, and mLatestUrl is shared by all players.
 * A weakly held Handler reposts progress every PROGRESS_INTERVAL ms for players that asked for
 * details, and release() frees everything at the end.
 */
package com.lanvifen.ekwplugins.jsbridge.mediaplayer4js;

import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;

import com.lanvifen.ekwplugins.http.EkwX5DownloadUtils;
import com.lanvifen.ekwplugins.jsbridge.EkwJsBridge;
import com.lanvifen.ekwplugins.jsbridge.EkwWebViewBase;
import com.lanvifen.ekwplugins.utils.JsonBuilder;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;

public class EkwMediaPlayerPool {

    /**
     * Constant order carries meaning: doPause skips players whose ordinal is PLAY_END or later,
     * and onCompletion only ends players at SEEK_END or later, so inserting or reordering
     * constants changes both checks.
     */
    enum State {
        IDLE,
        SOURCE_SET,
        PREPARING,
        PREPARED,
        SEEKING,
        SEEK_END,
        PLAYING,
        PAUSED,
        PLAY_END,
        SOURCE_ERR,
    }

    private static final boolean LOG_ENABLE = true;
    /**
     * play still admits a new player while the size is at most this value, so the list can hold
     * one more; handlePlayEnd trims ended players only once the size reaches this value.
     */
    private static final int MAX_PLAYER_CT = 8; // mediaplayer 总数限制，不包括播放完成的
    private static final String STATUS_PLAYING = "playing";
    private static final String STATUS_PAUSED = "paused";
    private static final String STATUS_ENDED = "ended";
    private static final String STATUS_ERR = "error";
    private static final int PROGRESS_INTERVAL = 200; // JS回调间隔(ms)

    private EkwWebViewBase mWebView = null;
    /**
     * Every use checks get() for null, so once the Handler is collected, progress polling quietly
     * stops instead of failing.
     */
    private WeakReference<Handler> mHandler;
    private LinkedList<EkwMediaPlayer> mPlayers;
    /**
     * Shared by all players: set whenever any player is given a source and cleared on an error
     * reset. playWithOldPlayer compares against it to choose between seeking and reloading.
     */
    private String mLatestUrl;

    public EkwMediaPlayerPool(EkwWebViewBase webView, Handler handler) {
        mWebView = webView;
        mHandler = new WeakReference<>(handler);
        mPlayers = new LinkedList<>();
        mLatestUrl = null;
    }

    /**
     * Wraps one MediaPlayer with its JS event name, requested start offset and flags. mLoadedUrl
     * is non-null only after onPrepared, and doStart and doProgress treat it as the "prepared"
     * test.
     */
    private class EkwMediaPlayer {
        public MediaPlayer mPlayer;
        public String mUrl;
        public String mJsEvent;
        public int mOffsetMs;
        /**
         * Written both from MediaPlayer listener callbacks and from pool methods; volatile makes
         * each write visible to other threads.
         */
        public volatile State mState;
        public boolean mNeedDetails;
        public boolean mLoop;
        public boolean mCallbackActivate;
        public String mLoadedUrl;
        public Runnable mCallbackRunnable;
        private EkwMediaPlayerPool mContainer;

        public EkwMediaPlayer(String url, String jsEvent, int startMs,
                boolean needDetails, boolean loop, EkwMediaPlayerPool container) {
            mPlayer = new MediaPlayer();
            mUrl = url;
            mJsEvent = jsEvent;
            mOffsetMs = startMs;
            mState = State.IDLE;
            mNeedDetails = needDetails;
            mLoop = loop;
            mPlayer.setLooping(mLoop);
            mCallbackActivate = false;
            mContainer = container;
            mLoadedUrl = null;
            // Sends progress, then reposts itself, so it keeps running until a removeCallbacks in
            // doStart, doPause, doEnd, the error listener or a reset. mCallbackActivate records
            // whether a post is pending.
            mCallbackRunnable = new Runnable() {
                @Override
                public void run() {
                    doProgress(EkwMediaPlayer.this);
                    if (mHandler != null && mHandler.get() != null) {
                        mHandler.get().postDelayed(this, PROGRESS_INTERVAL);
                    }
                }
            };

            // 启动MediaPlayer加载文件
            try {
                // Loading starts inside the constructor, so callers get a player that is already
                // preparing. On IOException the state becomes SOURCE_ERR and an error event is
                // sent, but the listeners below are still registered.
                mPlayer.setDataSource(mUrl);
                mState = State.SOURCE_SET;
                mPlayer.prepareAsync();
                mLatestUrl = mUrl;
            } catch (IOException e) {
                mState = State.SOURCE_ERR;
                doError(EkwMediaPlayer.this);
            }
            // 设置MediaPlayer错误回调
            mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    Log.d("ttt", "OnError - Error code: " + what + " Extra code: " + extra);
                    // Only a player that was playing gets an ended event, so the page learns its
                    // audio stopped.
                    if (mState == State.PLAYING) {
                        doEnd(EkwMediaPlayer.this);
                    }
                    if (mCallbackActivate && mHandler != null && mHandler.get() != null) {
                        mHandler.get().removeCallbacks(mCallbackRunnable);
                        mCallbackActivate = false;
                    }
                    if (what == -1003 && mUrl != null && mUrl.contains("https")) {
                        try {
                            mUrl = mUrl.replace("https", "http");
                            // reset is required before setDataSource can be called again. Clearing
                            // mLoadedUrl keeps doStart from calling start() before the new prepare
                            // finishes.
                            mp.reset();
                            mLoadedUrl = null;
                            mp.setDataSource(mUrl);
                            mState = State.SOURCE_SET;
                            mp.prepareAsync();
                            mLatestUrl = mUrl;
                        } catch (IOException e) {
                            mState = State.SOURCE_ERR;
                            doError(EkwMediaPlayer.this);
                        } catch (IllegalStateException e) {
                        }
                    } else {
                        try {
                            // Resetting to IDLE and clearing mLatestUrl makes the next play of
                            // this url through playWithOldPlayer reload the source instead of
                            // seeking.
                            if (mState != State.IDLE) {
                                mp.reset();
                                mState = State.IDLE;
                                mLatestUrl = null;
                                mLoadedUrl = null;
                            }
                        } catch (IllegalStateException e) {
                        }
                        // For extra -1011, releasePlayers drops every pooled player with this url
                        // and adds a fresh one that starts loading again.
                        if (extra == -1011) {
                            mContainer.releasePlayers(EkwMediaPlayer.this);
                            mLoadedUrl = null;
                        }
                    }
                    // Returning false makes MediaPlayer also call the completion listener. The
                    // state is then IDLE or SOURCE_SET, both below SEEK_END, so onCompletion
                    // ignores it.
                    return false;
                }
            });
            // 设置MediaPlayer准备完毕回调
            mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    printf("onPrepared " + mUrl + ", mState=" + mState);
                    // Set before the paused check, so a later resume() can call start() on this
                    // player.
                    mLoadedUrl = mUrl;
                    // A player paused while preparing stays paused; resume() starts it later.
                    if (mState == State.PAUSED) {
                        return;
                    }
                    mState = State.PREPARED;
                    int duration = mPlayer.getDuration();
                    // A negative duration or an offset beyond the end restarts from zero. Example:
                    // an offset of 90000 on a 60000 ms clip plays from 0.
                    if (duration < 0 || mOffsetMs > duration) {
                        mOffsetMs = 0; // 恢复播放进度超出总时长，从头开始播放
                    }
                    if (mOffsetMs > 0) { // 有指定播放起点
                        mPlayer.seekTo(mOffsetMs);
                        if (mState != State.PAUSED) {
                            mState = State.SEEKING;
                        }
                        // Playback starts from mCompleteCb once the seek finishes, not here.
                        mPlayer.setOnSeekCompleteListener(mCompleteCb);
                    } else {
                        if (mState != State.PAUSED) {
                            mState = State.SEEK_END;
                            doStart(EkwMediaPlayer.this);
                        }
                    }
                }
            });
            // 设置MediaPlayer播放完毕回调
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Only non-looping players that reached SEEK_END or later end here. They send
                    // the ended event and are released and removed from the pool at once, so
                    // playing the same url again needs a new player.
                    if (!mLoop && mState.ordinal() >= State.SEEK_END.ordinal()) {
                        doEnd(EkwMediaPlayer.this); //发送END事件
                        removeEkwMediaPlayer(EkwMediaPlayer.this);
                    }
                }
            });
        }

        /**
         * Shared seek listener installed by onPrepared and playWithOldPlayer. It marks SEEK_END
         * and then starts playback, which also starts progress polling.
         */
        public MediaPlayer.OnSeekCompleteListener mCompleteCb = new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                mState = State.SEEK_END;
                doStart(EkwMediaPlayer.this);
            }
        };
    }

    /**
     * Stops players in PLAYING, releases every MediaPlayer and cancels pending progress posts
     * before emptying the list. A later play then builds new players, since playWithOldPlayer
     * creates one when the list is empty.
     */
    public void release() {
        synchronized (EkwMediaPlayerPool.class) {
            for (EkwMediaPlayer player : mPlayers) {
                if (player.mState == State.PLAYING) {
                    if (player.mPlayer != null) {
                        player.mPlayer.stop();
                    }
                }
                if (player.mPlayer != null) {
                    player.mPlayer.release();
                }
                if (player.mCallbackActivate) {
                    if (mHandler != null && mHandler.get() != null) {
                        mHandler.get().removeCallbacks(player.mCallbackRunnable);
                        player.mCallbackActivate = false;
                    }
                }
            }
            mPlayers.clear();
        }
    }

    /**
     * Pauses every active player, sending each a paused event on its own JS event.
     */
    public void pause() {
        handlePauseOthers();
    }

    /**
     * Only PAUSED players restart. One paused before its prepare finished has no mLoadedUrl, so
     * doStart just marks it PLAYING, and onPrepared starts it when loading completes.
     */
    public void resume() {
        synchronized (EkwMediaPlayerPool.class) {
            for (EkwMediaPlayer player : mPlayers) {
                if (player.mState == State.PAUSED) {
                    doStart(player);
                }
            }
        }
    }

    /**
     * 播放器播放逻辑
     * 1. 要求新播放器且有播放器频位，开启新播放器播放
     * 2. 否则重用播放器
     *    a. 有相同url和jsEvent的播放器，重用该播放器
     *    b. 没有时重用最近一次使用的播放器，没有任何播放器则开启新播放器
     */
    public void play(String url, int offsetMs, boolean newPlayer,
            String jsEvent, boolean pauseOthers, boolean needDetails, boolean loop,
            boolean playLocalFile) {
        // Urls shorter than four characters, or a missing jsEvent, are ignored without sending any
        // event.
        if (url == null || url.length() < 4 || jsEvent == null) {
            return ;
        }
        if (pauseOthers) {
            handlePauseOthers();
        }
        String finalUrl;
        // With playLocalFile, a downloaded copy under the audio path, named by
        // convertUrlToFileName, is preferred; otherwise the url is normalized by checkAudioUrl.
        if (playLocalFile) {
            File file = new File(EkwJsBridge.getAudioPath(), EkwX5DownloadUtils.convertUrlToFileName(url));
            if (file.isFile() && file.exists()) {
                finalUrl = file.getAbsolutePath();
            } else {
                finalUrl = checkAudioUrl(url);
            }
        } else {
            finalUrl = checkAudioUrl(url);
        }
        // Example: with 8 players a ninth is still created; with 9 the request reuses a player.
        if (newPlayer && mPlayers.size() <= MAX_PLAYER_CT) { // 1. 有频位，直接读取
            playWithNewPlayer(finalUrl, jsEvent, offsetMs, needDetails, loop);
        } else {
            playWithOldPlayer(finalUrl, jsEvent, offsetMs, needDetails, loop);
        }
    }

    /**
     * Pauses every player whose url matches directly or through its local file path. Paused events
     * go to jsEvent when it is given, otherwise to each player's own event.
     */
    public boolean pause(String url, String jsEvent) {
        url = checkAudioUrl(url);
        synchronized (EkwMediaPlayerPool.class) {
            for (int i = 0; i < mPlayers.size(); i++) {
                if (urlEqual(url, mPlayers.get(i).mUrl)) {
                    doPause(mPlayers.get(i), jsEvent);
                }
            }
        }
        return false;
    }

    /**
     * Uses a prepared pooled player with exactly this url if there is one. Otherwise it prepares a
     * temporary MediaPlayer synchronously, blocking the caller until it loads, and returns 0 on
     * IOException.
     */
    public int getDuration(String url) {
        url = checkAudioUrl(url);
        synchronized (EkwMediaPlayerPool.class) {
            for (EkwMediaPlayer player : mPlayers) {
                if (url.equals(player.mUrl)) {
                    if (player.mLoadedUrl != null) {
                        return player.mPlayer.getDuration();
                    }
                }
            }
        }
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(url);
            player.prepare();
            int duration = player.getDuration();
            player.release();
            return duration;
        } catch (IOException e) {
            player.release();
            return 0;
        }
    }

    /**
     * Answers from the first matching player only.
     */
    public boolean isPlaying(final String url) {
        String finalUrl = checkAudioUrl(url);
        synchronized (EkwMediaPlayerPool.class) {
            for (EkwMediaPlayer player : mPlayers) {
                if (urlEqual(finalUrl, player.mUrl)) {
                    return player.mPlayer.isPlaying();
                }
            }
        }
        return false;
    }

    private void playWithNewPlayer(String url, String jsEvent, int offsetMs, boolean needDetails, boolean loop) {
        EkwMediaPlayer player = new EkwMediaPlayer(url, jsEvent, offsetMs, needDetails, loop, this);
        synchronized (EkwMediaPlayerPool.class) {
            mPlayers.add(player);
        }
    }

    /**
     * Looks for a player with the same url and jsEvent, falls back to the most recently used one,
     * and creates a player only when the pool is empty.
     */
    private void playWithOldPlayer(String url, String jsEvent, int offsetMs, boolean needDetails, boolean loop) {
        EkwMediaPlayer resume = null;
        synchronized (EkwMediaPlayerPool.class) {
            // 播放器移到最新，再次播放同一音频时会取最新播放器
            for (EkwMediaPlayer player : mPlayers) {
                if (url.equals(player.mUrl) && jsEvent.equals(player.mJsEvent)) { // 相同url，可恢复
                    resume = player;
                    break;
                }
            }
            if (resume == null) { // 没有相同url和jsEvent的，使用最近一次使用者
                if (mPlayers.size() > 0) {
                    resume = mPlayers.getLast();
                }
            } else { // 有相同url和jsEvent的，移到最新
                // Moving the match to the end makes it the getLast fallback for later requests.
                mPlayers.remove(resume);
                mPlayers.add(resume);
            }
        }
        if (resume == null) { // mPlayers为空
            playWithNewPlayer(url, jsEvent, offsetMs, needDetails, loop);
        } else { // 重用播放器
            // Settings from this request overwrite the reused player's, so later events go to the
            // new jsEvent.
            resume.mJsEvent = jsEvent;
            resume.mOffsetMs = offsetMs;
            resume.mNeedDetails = needDetails;
            resume.mLoop = loop;
            resume.mPlayer.setLooping(loop);
            // Compares with the pool-wide mLatestUrl. A non-negative offset seeks and starts from
            // mCompleteCb; a negative one skips the seek and restarts only PAUSED or PLAY_END
            // players.
            if (url.equals(mLatestUrl)) { // 同一个播放源，直接重播
                if (offsetMs >= 0) {
                    resume.mPlayer.seekTo(offsetMs);
                    resume.mState = State.SEEKING;
                    resume.mPlayer.setOnSeekCompleteListener(resume.mCompleteCb);
                } else {
                    if (resume.mState == State.PAUSED || resume.mState == State.PLAY_END) {
                        doStart(resume);
                    }
                }
            } else { // 不同播放源，重置后重设
                // The pending progress chain is cancelled so it stops reporting the old source.
                // Exceptions here mark SOURCE_ERR without sending an error event.
                resume.mPlayer.reset();
                resume.mState = State.IDLE;
                resume.mLoadedUrl = null;
                if (mHandler != null && mHandler.get() != null) {
                    if (resume.mCallbackActivate) {
                        mHandler.get().removeCallbacks(resume.mCallbackRunnable);
                        resume.mCallbackActivate = false;
                    }
                }
                try {
                    // 重设状态
                    resume.mUrl = url;
                    resume.mPlayer.setDataSource(url);
                    resume.mState = State.SOURCE_SET;
                    resume.mPlayer.prepareAsync();
                    mLatestUrl = url;
                } catch (IOException e) {
                    resume.mState = State.SOURCE_ERR;
                } catch (IllegalStateException e) {
                    resume.mState = State.SOURCE_ERR;
                }
            }
        }
    }

    /**
     * 暂停正在播放的播放器
     */
    private void handlePauseOthers() {
        synchronized (EkwMediaPlayerPool.class) {
            // doPause 里的 handlePlayEnd 会从 mPlayers 移除播完的播放器，遍历副本
            for (EkwMediaPlayer player : new LinkedList<>(mPlayers)) {
                // IDLE, SOURCE_ERR and PLAY_END players have nothing to pause; doPause would also
                // skip the latter two by ordinal.
                if (player.mState != State.IDLE && player.mState != State.SOURCE_ERR
                        && player.mState != State.PLAY_END) {
                    doPause(player, null);
                }
            }
        }
    }

    /**
     * True when anotherUrl equals url, or equals the local cache path derived from url. A null url
     * never matches.
     */
    private static boolean urlEqual(String url, String anotherUrl) {
        if (url == null) {
            return false;
        }
        File file = new File(EkwJsBridge.getAudioPath(), EkwX5DownloadUtils.convertUrlToFileName(url));
        return file.getAbsolutePath().equals(anotherUrl) || url.equals(anotherUrl);
    }

    /**
     * Trims only while the list holds at least MAX_PLAYER_CT entries. After a removal the index
     * stays put, because the next player shifts into it. Example: 8 players with index 0 ended
     * leaves 7, and the loop stops.
     */
    private void handlePlayEnd() {
        synchronized (EkwMediaPlayerPool.class) {
            int i = 0;
            while (mPlayers.size() >= MAX_PLAYER_CT && i < mPlayers.size() ) {
                EkwMediaPlayer player = mPlayers.get(i);
                if (player.mState == State.PLAY_END) {
                    player.mPlayer.release();
                    mPlayers.remove(player);
                    continue;
                }
                i++;
            }
        }
    }

    /**
     * mediaplayer播放
     */
    private void doStart(EkwMediaPlayer player) {
        // Without a loaded source start() is skipped, but the state still becomes PLAYING, so
        // onPrepared starts playback when loading ends.
        if (player.mLoadedUrl != null) {
            player.mPlayer.start();
        }
        player.mState = State.PLAYING;
        printf("doStart " + player.toString());
        // One progress event is sent immediately. Any pending post is removed before a new one, so
        // each player runs only one polling chain.
        doProgress(player);
        if (player.mNeedDetails) {
            if (mHandler != null && mHandler.get() != null) {
                if (player.mCallbackActivate) {
                    mHandler.get().removeCallbacks(player.mCallbackRunnable);
                    player.mCallbackActivate = false;
                }
                mHandler.get().postDelayed(player.mCallbackRunnable, PROGRESS_INTERVAL);
                player.mCallbackActivate = true;
            }
        }
    }

    /**
     * mediaplayer暂停
     */
    private void doPause(EkwMediaPlayer player, String jsEvent) {
        // Players at PLAY_END or SOURCE_ERR are left alone.
        if (player.mState.ordinal() >= State.PLAY_END.ordinal()) {
            return ;
        }
        if (player.mPlayer.isPlaying()) {
            player.mPlayer.pause();
        }
        player.mState = State.PAUSED;
        printf("doPause " + player.toString());
        if (mWebView != null) {
            EkwPlaybackData eData = new EkwPlaybackData(STATUS_PAUSED, player.mUrl);
            eData.duration = player.mPlayer.getDuration();
            // A negative duration is reported as 0 progress of 0 duration.
            if (eData.duration < 0) {
                eData.progress = 0;
                eData.duration = 0;
            } else {
                eData.progress = player.mPlayer.getCurrentPosition();
            }
            String resume;
            // An explicit jsEvent redirects only this paused event; the player's own event is
            // unchanged.
            if (jsEvent == null) {
                resume = player.mJsEvent;
            } else {
                resume = jsEvent;
            }
            mWebView.send(resume, JsonBuilder.toJsonString(eData));
        }
        if (mHandler != null && mHandler.get() != null) {
            if (player.mCallbackActivate) {
                mHandler.get().removeCallbacks(player.mCallbackRunnable);
                player.mCallbackActivate = false;
            }
        }
        // Pausing can also trim ended players once the pool is full.
        handlePlayEnd();
    }

    private void doEnd(EkwMediaPlayer player) {
        EkwPlaybackData eData = new EkwPlaybackData(STATUS_ENDED, player.mUrl);
        eData.duration = player.mPlayer.getDuration();
        if (eData.duration < 0) {
            eData.progress = 0;
            eData.duration = 0;
        } else {
            eData.progress = player.mPlayer.getCurrentPosition();
        }
        printf("doEnd " + player.toString());
        if (mWebView != null) {
            // The ended event is sent only while the pool still holds players.
            if (!mPlayers.isEmpty()) {
                mWebView.send(player.mJsEvent, JsonBuilder.toJsonString(eData));
            }
        }
        if (mHandler != null && mHandler.get() != null) {
            if (player.mCallbackActivate) {
                mHandler.get().removeCallbacks(player.mCallbackRunnable);
                player.mCallbackActivate = false;
            }
        }
        player.mPlayer.seekTo(0);
        player.mPlayer.stop();
        // PLAY_END lets handlePlayEnd release this player and lets playWithOldPlayer restart it.
        player.mState = State.PLAY_END;
        handlePlayEnd();
    }

    /**
     * Error events carry only status and url, with no progress or duration, and are sent only when
     * a web view exists.
     */
    private void doError(EkwMediaPlayer player) {
        if (mWebView != null) {
            EkwPlaybackData eData = new EkwPlaybackData(STATUS_ERR, player.mUrl);
            mWebView.send(player.mJsEvent, JsonBuilder.toJsonString(eData));
            printf("doError " + player.toString());
        }
    }

    private void doProgress(EkwMediaPlayer player) {
        // The variable holds the status string, not a url.
        String url = STATUS_PLAYING;
        EkwPlaybackData eData = new EkwPlaybackData(url, player.mUrl);
        // Nothing is sent until the player has prepared, so polling started early stays silent
        // until onPrepared sets mLoadedUrl.
        if (player.mPlayer != null && player.mLoadedUrl != null) {
            eData.duration = player.mPlayer.getDuration();
            if (eData.duration < 0) {
                eData.duration = 0;
                eData.progress = 0;
            } else {
                eData.progress = player.mPlayer.getCurrentPosition();
            }
            if (mWebView != null) {
                mWebView.send(player.mJsEvent, JsonBuilder.toJsonString(eData));
            }
        }
    }

    private boolean canPlay(EkwMediaPlayer player) { // 是否可播放，即不是播放中，其它非空闲状态：播完，准备好，暂停中
        return player.mState == State.PLAY_END || player.mState == State.PREPARED || player.mState == State.PAUSED;
    }

    /**
     * Releases before removing, under the pool lock.
     */
    private void removeEkwMediaPlayer(EkwMediaPlayer targ) {
        synchronized (EkwMediaPlayerPool.class) {
            if (targ.mPlayer != null) {
                targ.mPlayer.release();
            }
            mPlayers.remove(targ);
        }
    }

    /**
     * Null becomes the empty string. For the host named in the check, every ".mp3" is removed,
     * e.g. "x/a.mp3" becomes "x/a". Otherwise ".wav.mp3" becomes ".wav", e.g. "a.wav.mp3" becomes
     * "a.wav".
     */
    private static String checkAudioUrl(String url) {
        if (url == null) {
            return "";
        }
        // hivoice.cn 的地址去掉 .mp3 后缀，.wav.mp3 还原为 .wav
        if (url.contains("hivoice.cn") && url.contains(".mp3")) {
            url = url.replace(".mp3", "");
        }
        return url.replace(".wav.mp3", ".wav");
    }

    /**
     * Scans backward so removal by index skips no entry. Every player whose url matches
     * case-insensitively, the failing one included, is released and dropped. A fresh player with
     * the same url, event, offset and flags is then added and starts loading at once.
     */
    private void releasePlayers(EkwMediaPlayer player) {
        if (player == null || player.mUrl == null) {
            return;
        }
        synchronized (EkwMediaPlayerPool.class) {
            for (int i = mPlayers.size() - 1; i >= 0; i--) {
                EkwMediaPlayer mp = mPlayers.get(i);
                if (mp != null && player.mUrl.equalsIgnoreCase(mp.mUrl)) {
                    if (mp.mPlayer != null) {
                        mp.mPlayer.release();
                        mp.mPlayer = null;
                    }
                    mPlayers.remove(i);
                }
            }
            EkwMediaPlayer p = new EkwMediaPlayer(player.mUrl, player.mJsEvent, player.mOffsetMs,
                    player.mNeedDetails, player.mLoop, this);
            mPlayers.add(p);
        }
    }

    /**
     * The body is empty, so every printf call has no effect.
     */
    private void printf(String log) {
    }
}
