/*
 * Downloads a list of URLs into one directory, one file per URL named by convertUrlToFileName.
 * Files already present count as done at once, and the others are fetched into a .tmp file that is
 * renamed on success. Each completion, whether cached, downloaded or failed, goes through
 * onFileDone, which updates one shared EkwDownloadData and reports it until cancelAll stops
 * reporting.
 */
package com.lanvifen.ekwplugins.http;

import android.content.Context;

import com.lanvifen.ekwplugins.data.EkwDownloadData;
import com.lanvifen.ekwplugins.jsbridge.EkwJsBridge;
import com.lanvifen.libxutils.HttpUtils;
import com.lanvifen.libxutils.exception.HttpException;
import com.lanvifen.libxutils.http.HttpHandler;
import com.lanvifen.libxutils.http.ResponseInfo;
import com.lanvifen.libxutils.http.callback.RequestCallBack;

import java.io.File;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

/**
 * 批量下载音频到本地目录(文件名见 convertUrlToFileName), 每完成一个文件回调一次进度
 */
public class EkwX5DownloadUtils {
    private EkwX5DownloadCallback mCallback;
    private final List<HttpHandler<File>> mHandlers = new ArrayList<>();
    private volatile boolean mCancelled;

    public EkwX5DownloadUtils(Context ctx, EkwJsBridge.CommonData commData, EkwX5DownloadCallback callback) {
        mCallback = callback;
    }

    public void downloadBatch(List<String> urls, String dir) {
        EkwDownloadData progress = new EkwDownloadData();
        progress.status = "downloading";
        progress.total = urls == null ? 0 : urls.size();
        // A null or empty list still gets one callback, already marked finished.
        if (progress.total == 0) {
            progress.status = "finished";
            mCallback.onProgress(progress);
            return;
        }
        new File(dir).mkdirs();
        HttpUtils http = new HttpUtils();
        for (final String url : urls) {
            final File file = new File(dir, convertUrlToFileName(url));
            if (file.isFile()) {
                onFileDone(progress, url, file.getAbsolutePath());
                continue;
            }
            // Writing to .tmp first means a partly downloaded file never has the final name, which
            // the isFile check above would treat as done.
            final File tmp = new File(file.getPath() + ".tmp");
            final EkwDownloadData p = progress;
            mHandlers.add(http.download(url, tmp.getPath(), new RequestCallBack<File>() {
                @Override
                public void onSuccess(ResponseInfo<File> responseInfo) {
                    boolean ok = tmp.renameTo(file);
                    // A failed rename counts as a failure and reports an empty path.
                    if (!ok) {
                        p.failed++;
                    }
                    onFileDone(p, url, ok ? file.getAbsolutePath() : "");
                }

                @Override
                public void onFailure(HttpException error, String msg) {
                    tmp.delete();
                    p.failed++;
                    onFileDone(p, url, "");
                }
            }));
        }
    }

    /**
     * The same progress object is updated and passed on each call, under this object's lock, so
     * the listener sees its running state rather than a snapshot.
     */
    private synchronized void onFileDone(EkwDownloadData progress, String url, String localPath) {
        if (mCancelled) {
            return;
        }
        progress.finished++;
        progress.oriAudioSrcArr.add(url);
        progress.localAudioSrcArr.add(localPath);
        // For example, with 3 URLs of which 2 are cached and 1 fails, the third call sets finished
        // with failed = 1.
        if (progress.finished >= progress.total) {
            progress.status = "finished";
        }
        mCallback.onProgress(progress);
    }

    public void cancelAll() {
        // The flag is never reset, so this instance reports nothing afterwards, even for a new
        // batch.
        mCancelled = true;
        for (HttpHandler<File> handler : mHandlers) {
            handler.cancel();
        }
        mHandlers.clear();
    }

    /**
     * 本地文件名: 地址的 md5 + 原扩展名
     */
    public static String convertUrlToFileName(String url) {
        // For .../b.mp3?x=1 the name is b.mp3 and .mp3 is kept, while an extension longer than
        // five characters is dropped; the hash covers the whole URL, query included.
        String path = url.split("[?#]")[0];
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        String ext = dot >= 0 && name.length() - dot <= 6 ? name.substring(dot) : "";
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"))) {
                sb.append(String.format("%02x", b));
            }
            return sb + ext;
        } catch (Exception e) {
            // Used only if MD5 or UTF-8 is unavailable.
            return String.valueOf(url.hashCode()) + ext;
        }
    }

    public interface EkwX5DownloadCallback {
        void onProgress(EkwDownloadData data);
    }
}
