/*
 * Connects a web page to native audio playback, system info, batch audio downloads and HTTP
 * proxying. The constructor registers an event handle on the web view under the given interface
 * name. Each incoming event first gets goback cleanup and an optional listener veto. It is then
 * posted to the given Handler and dispatched by type, and results return to the page through send,
 * using the callback name the page supplied. Common data, the audio path and the active downloader
 * are static, so all bridge instances share them, and setCommData must run before events arrive or
 * they are dropped.
 */
package com.lanvifen.ekwplugins.jsbridge;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import com.lanvifen.ekwplugins.data.EkwDownloadData;
import com.lanvifen.ekwplugins.data.EkwSysInfoData;
import com.lanvifen.ekwplugins.http.EkwProxyRequest;
import com.lanvifen.ekwplugins.http.EkwProxyUtils;
import com.lanvifen.ekwplugins.http.EkwX5DownloadUtils;
import com.lanvifen.ekwplugins.jsbridge.mediaplayer4js.EkwMediaPlayerPool;
import com.lanvifen.ekwplugins.jsbridge.mediaplayer4js.EkwPlayStatusData;
import com.lanvifen.ekwplugins.jsbridge.mediaplayer4js.EkwPlaybackData;
import com.lanvifen.ekwplugins.utils.JsonBuilder;

import java.util.HashMap;
import java.util.Map;

public class EkwJsBridge {
    private static final String TAG = "EkwJsBridge";

    /**
     * Handle given to the web view; it receives every page event for this bridge.
     */
    private EkwLocalEventHandle mLocalHandle;
    private EkwMediaPlayerPool mPool;
    private Context mCtx;
    private EkwWebViewBase mWeb;
    private Handler mUIHandler;
    /**
     * Shared by every instance; set through setCommData and read by the info, download and proxy
     * handlers.
     */
    private static CommonData mCommData;
    /**
     * Target folder for downloads; the constructor sets a default under external storage unless
     * common data already supplies a path.
     */
    private static String mAudioPath;
    /**
     * Only one batch download is live at a time across all instances; a new fetch, a proxy request
     * or goback cancels it.
     */
    private static EkwX5DownloadUtils mDownloader;
    private EkwJsBridgeListener mListener;

    public EkwJsBridge(Context ctx, Handler handler, EkwWebViewBase web, String interfaceName) {
        mCtx = ctx;
        mWeb = web;
        mUIHandler = handler;
        mPool = new EkwMediaPlayerPool(mWeb, mUIHandler);
        // The default is set only when no download path is known yet, so a path given earlier
        // through setCommData is kept, and a later setCommData with a path overrides this default.
        if (null == mCommData || null == mCommData.downloadPath) {
            mAudioPath = Environment.getExternalStorageDirectory() + "/lanvifen/";
        }
        mLocalHandle = new EkwLocalEventHandle() {

            @Override
            public void handleLocalEvent(String type, String json) {
                Log.i(TAG, "handleLocalEvent: ====>type=" + type + " json=" + json);
                // goback cancels and drops any running download before the listener sees the
                // event, so even a goback the listener consumes stops downloads.
                if (type.equals("goback")) {
                    if (mDownloader != null) {
                        mDownloader.cancelAll();
                        mDownloader = null;
                    }
                }
                // A listener returning true takes over the event, and the built-in handling below
                // is skipped.
                if (mListener != null && mListener.customizedLocalEvent(type, json)) {//是否处理自定义事件
                    return;
                }
                // A null handler means release has run, so the event is ignored.
                if (null == mUIHandler) {
                    return;
                }

                // Without common data no event is handled at all, since several handlers below
                // need it.
                if (mCommData == null) {
                    Log.e("ekwplugins", "SET common data first!!!!!!");
                    return;
                }

                // Dispatch runs on the Handler's thread, not on the thread that delivered the
                // event.
                mUIHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        switch (type) {
                            case "playAudio":
                                EkwPlaybackData.EkwPlayData playRequest = JsonBuilder.toObject(json, EkwPlaybackData.EkwPlayData.class);
                                // Any run value other than play pauses the source.
                                if (playRequest.run.equals("play")) {
                                    // seekTime is cast to int before it reaches the pool.
                                    mPool.play(playRequest.src, (int) playRequest.seekTime, playRequest.newPlayer, playRequest.callBack, playRequest.pauseOthers, playRequest.needDetails, playRequest.loop, playRequest.playLocalFile);
                                } else {
                                    mPool.pause(playRequest.src, playRequest.callBack);
                                }
                                break;
                            case "playStatus":
                                EkwPlayStatusData.EkwPlayStatusReq statusRequest = JsonBuilder.toObject(json, EkwPlayStatusData.EkwPlayStatusReq.class);
                                // Answers with the source, whether it is playing and its duration,
                                // all read from the pool at this moment.
                                EkwPlayStatusData response = new EkwPlayStatusData(statusRequest.src, mPool.isPlaying(statusRequest.src), mPool.getDuration(statusRequest.src));
                                if (mWeb != null) {
                                    mWeb.send(statusRequest.callBack, JsonBuilder.toJsonString(response));
                                }
                                break;
                            case "getSysInfo":
                                EkwSysInfoData.Request request = JsonBuilder.toObject(json, EkwSysInfoData.Request.class);
                                EkwSysInfoData sysinfo = EkwSysInfoData.generateSysInfoData(request.request, mCtx, mCommData);
                                if (mWeb != null) {
                                    // The user agent comes from the web view, so the reply is only
                                    // built and sent while mWeb is still set.
                                    sysinfo.agent = mWeb.getUserAgent();
                                    mWeb.send(request.callBack, JsonBuilder.toJsonString(sysinfo));
                                }
                                break;
                            case "fetchLocalAudioSrc":
                                // A new fetch cancels the running batch; downloadAudio then
                                // replaces mDownloader with a fresh one.
                                if (null != mDownloader) {
                                    mDownloader.cancelAll();
                                }
                                EkwDownloadData.Request downloadRequest = JsonBuilder.toObject(json, EkwDownloadData.Request.class);
                                downloadAudio(downloadRequest);
                                break;
                            case "proxy":
                                // The listener hears of the request before it is sent, and the
                                // proxy also stops any running download batch.
                                if (null != mListener) {
                                    mListener.onProxyRequest(json);
                                }
                                if (null != mDownloader) {
                                    mDownloader.cancelAll();
                                }
                                final EkwProxyRequest pr = JsonBuilder.toObject(json, EkwProxyRequest.class);
                                new EkwProxyUtils(mCtx, mCommData, new EkwProxyUtils.ProxyCallBack() {
                                    @Override
                                    public void onSuccess(final String success) {
                                        // Results for a released bridge are dropped; the listener
                                        // is not told either, since these returns come before it.
                                        if (null == mUIHandler) {
                                            return;
                                        }
                                        if (null == mWeb)
                                            return;
                                        // The result is posted back to the handler thread and sent
                                        // to the page under the success callback name from the
                                        // request.
                                        mUIHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (mWeb != null && pr != null) {
                                                    mWeb.send(pr.success, success);
                                                }
                                            }
                                        });
                                        if (null != mListener) {
                                            mListener.onProxySuccess(pr.url, json, success);
                                        }
                                    }

                                    @Override
                                    public void onFailed(int code, final String failed) {
                                        if (null == mUIHandler) {
                                            return;
                                        }
                                        // Failure text goes to the page under the fail callback
                                        // name; the listener is told whenever the handler is still
                                        // set, even if mWeb is null.
                                        mUIHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (mWeb != null && pr != null) {
                                                    mWeb.send(pr.fail, failed);
                                                }
                                            }
                                        });
                                        if (null != mListener) {
                                            mListener.onProxyFailed(pr.url, json, code, failed);
                                        }
                                    }

                                    @Override
                                    public void onExpired(int code, String string) {
                                        // Expiry is reported only to the listener; the page gets
                                        // no callback.
                                        if (null != mListener) {
                                            mListener.onProxyExpired(code, pr.url, string);
                                        }

                                    }
                                }).handleRequest(pr);
                                break;
                            default:
                                break;
                        }
                    }
                });
            }
        };
        mWeb.addJsInterface(interfaceName, mLocalHandle);
    }

    /**
     * Starts a batch download of the request's source array into mAudioPath and sends each
     * progress report as JSON to the request's callback; a null request does nothing.
     */
    public void downloadAudio(final EkwDownloadData.Request downloadReq) {
        if (downloadReq == null) {
            return;
        }
        mDownloader = new EkwX5DownloadUtils(mCtx, mCommData, new EkwX5DownloadUtils.EkwX5DownloadCallback() {
            @Override
            public void onProgress(EkwDownloadData response) {
                if (null == mUIHandler) {
                    return;
                }
                // Progress is serialized on the callback's thread, so the posted task only sends a
                // finished string.
                final String json = JsonBuilder.toJsonString(response);
                mUIHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mWeb != null) {
                            mWeb.send(downloadReq.callBack, json);
                        }
                    }
                });
            }
        });
        // mAudioPath is read at call time, so a path set by setCommData before this call takes
        // effect.
        mDownloader.downloadBatch(downloadReq.oriAudioSrcArr, mAudioPath);
    }


    /**
     * Nulling the handler and web view makes the pending callbacks above stop sending; the pool is
     * released last.
     */
    public void release() {
        mCtx = null;
        mUIHandler = null;
        mWeb = null;
        mPool.release();
    }

    /**
     * Releases the players only, leaving context, handler and web view in place.
     */
    public void resetMedia() {
        mPool.release();
    }


    /**
     * Resumes the player pool when the host returns to the foreground; onBackground pauses it.
     */
    public void onForeground() {
        mPool.resume();
    }


    public void onBackground() {
        mPool.pause();
    }


    /**
     * Static, so it affects every bridge; a null argument or a null downloadPath leaves the
     * current audio path as it is.
     */
    public static void setCommData(CommonData commonData) {
        mCommData = commonData;
        if (null != mCommData && null != mCommData.downloadPath) {
            mAudioPath = mCommData.downloadPath;
        }
    }

    public static String getAudioPath() {
        return mAudioPath;
    }

    public void setListener(EkwJsBridgeListener listener) {
        this.mListener = listener;
    }

    /**
     * Callback the web view uses to hand page events in, as an event type and JSON parameters.
     */
    public interface EkwLocalEventHandle {
        void handleLocalEvent(String eventType, String params);
    }

    public static class CommonData {
        /**
         * Defaults: uid -1, empty token, HTTPS and online mode on, and a null downloadPath, which
         * makes the constructor fall back to the external storage path.
         */
        public String uid = "-1";
        public String token = "";
        public boolean useHttps = true;
        public boolean onlineMode = true;
        public String downloadPath = null;
        public String crtPath;
        public Map<String, String> httpParams;

        public CommonData() {
            httpParams = new HashMap<>();
        }

    }

    /**
     * Sends data straight to a named page callback without going through the handler; it needs
     * mWeb, so it must be called before release.
     */
    public void toJs(String callBack, String data) {
        mWeb.send(callBack, data);
    }

}
