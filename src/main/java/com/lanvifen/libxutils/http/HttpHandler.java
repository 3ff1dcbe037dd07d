/*
 * Runs one request on a worker thread. run resolves the URL with the query string, posts onStart,
 * then calls execute and posts onSuccess or onFailure. Only GET requests are retried on I/O
 * errors. execute serves fresh GET text from a cache shared by all handlers. Otherwise it opens
 * the connection through utils, writes a body for non-GET requests, and either reads text or
 * streams into target, with optional resume and rename. Every callback is posted to the main
 * looper and dropped once cancel has set the volatile flag, except onCancelled. cancel also
 * disconnects the live connection so blocked reads fail quickly.
 */
package com.lanvifen.libxutils.http;

import android.os.Handler;
import android.os.Looper;

import com.lanvifen.libxutils.HttpUtils;
import com.lanvifen.libxutils.exception.HttpException;
import com.lanvifen.libxutils.http.callback.RequestCallBack;
import com.lanvifen.libxutils.http.client.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 一次请求(文本请求或文件下载): 在线程池中执行, 回调投递到主线程, 可取消
 */
public class HttpHandler<T> implements Runnable {

    /** onLoading 的最小间隔(毫秒) */
    private static final long LOADING_RATE = 1000;

    /** GET 文本结果的内存缓存: url -> {结果, 过期时间} */
    private static final Map<String, Object[]> CACHE = new LinkedHashMap<String, Object[]>(16, 0.75f, true) {
        // Access-ordered (third constructor argument true), so get moves an entry to the end. Once
        // a put makes the size 101, the least recently used URL is evicted, capping the cache at
        // 100 entries. Expired entries are not purged; they are only skipped on read or replaced
        // by a later put.
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Object[]> eldest) {
            return size() > 100;
        }
    };

    private final HttpUtils utils;
    private final HttpRequest.HttpMethod method;
    private final String url;
    private final RequestParams params;
    private final long cacheExpiry;
    private final int retryCount;
    private final File target;
    private final boolean autoResume;
    private final boolean autoRename;
    private final RequestCallBack<T> callback;

    /**
     * Written by cancel on any thread; read by the worker thread and by the posted Runnables on
     * the main thread.
     */
    private volatile boolean cancelled;
    /**
     * Set for each attempt in execute and cleared in run's finally; cancel reads it once to
     * disconnect.
     */
    private volatile HttpURLConnection connection;
    /**
     * Touched only by loading, which runs on the worker thread during upload and download.
     */
    private long lastLoadingTime;

    /**
     * @param cacheExpiry GET 结果的缓存时长, 0 不缓存
     * @param target 下载保存的文件, 文本请求为 null
     */
    public HttpHandler(HttpUtils utils, HttpRequest.HttpMethod method, String url, RequestParams params,
        long cacheExpiry, int retryCount, File target, boolean autoResume, boolean autoRename,
        RequestCallBack<T> callback) {
        this.utils = utils;
        this.method = method;
        this.url = url;
        // A null params becomes an empty one, so queryString and writeBody can always be called.
        this.params = params == null ? new RequestParams() : params;
        this.cacheExpiry = cacheExpiry;
        this.retryCount = retryCount;
        this.target = target;
        this.autoResume = autoResume;
        this.autoRename = autoRename;
        this.callback = callback;
    }

    public void cancel() {
        // A second cancel returns here, so onCancelled is posted at most once.
        if (cancelled) {
            return;
        }
        cancelled = true;
        // Read into a local because run's finally may null the field at the same time.
        HttpURLConnection conn = connection;
        if (conn != null) {
            conn.disconnect();
        }
        // evenIfCancelled is true, so this is the one callback that still runs after the flag is
        // set.
        post(new Runnable() {
            @Override
            public void run() {
                callback.onCancelled();
            }
        }, true);
    }

    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void run() {
        URL requestUrl;
        try {
            // A malformed URL fails at once, without onStart and without retry.
            requestUrl = HttpRequest.resolveUrl(url, params.queryString());
        } catch (IOException e) {
            deliverFailure(new HttpException(e));
            return;
        }
        // Set directly on the worker thread before onStart is posted, so getRequestUrl already has
        // a value inside onStart.
        if (callback != null) {
            callback.setRequestUrl(requestUrl.toString());
        }
        post(new Runnable() {
            @Override
            public void run() {
                callback.onStart();
            }
        });
        // Retry loop for GET. With retryCount 2, the failures at retried 0 and 1 loop again, and
        // the failure at retried 2 is delivered, so there are three attempts in all.
        for (int retried = 0; ; retried++) {
            try {
                final ResponseInfo<T> info = execute(requestUrl);
                // A result finished after cancel is not posted; post would also drop it on the
                // main thread.
                if (!cancelled) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(info);
                        }
                    });
                }
                return;
            } catch (HttpException e) {
                deliverFailure(e);
                return;
            } catch (IOException e) {
                // Both cancel's disconnect and checkCancelled surface here as IOException. The
                // handler stays silent because onCancelled was already posted.
                if (cancelled) {
                    return;
                }
                if (method != HttpRequest.HttpMethod.GET || retried >= retryCount) {
                    deliverFailure(new HttpException(e));
                    return;
                }
            } finally {
                // Cleared after every attempt so a later cancel does not disconnect a finished
                // connection.
                connection = null;
            }
        }
    }

    @SuppressWarnings("unchecked")
    private ResponseInfo<T> execute(URL requestUrl) throws IOException, HttpException {
        // The cache is used only for text GET requests with a positive expiry, keyed by the full
        // URL including the query.
        boolean useCache = target == null && cacheExpiry > 0 && method == HttpRequest.HttpMethod.GET;
        if (useCache) {
            synchronized (CACHE) {
                Object[] hit = CACHE.get(requestUrl.toString());
                // hit[1] is an absolute expiry time in milliseconds. An expired hit falls through
                // to the network, and the fresh result overwrites it.
                if (hit != null && (Long) hit[1] > System.currentTimeMillis()) {
                    // A cache hit opens no connection and reports no progress.
                    return new ResponseInfo<>((T) hit[0]);
                }
            }
        }
        HttpURLConnection conn = utils.openConnection(requestUrl);
        // Published before checkCancelled, so a cancel after this line can disconnect. A cancel
        // before it is caught by the check.
        connection = conn;
        checkCancelled();
        conn.setRequestMethod(method.name());
        // Resume only applies to an existing target with autoResume. Example: a 1000-byte file
        // sends "bytes=1000-". Otherwise existing is 0 and no Range header is sent.
        long existing = target != null && autoResume && target.exists() ? target.length() : 0;
        if (existing > 0) {
            conn.setRequestProperty("Range", "bytes=" + existing + "-");
        }
        if (method != HttpRequest.HttpMethod.GET) {
            // writeBody streams the body and reports upload progress and cancellation through this
            // handler.
            params.writeBody(conn, this);
        }
        int code = conn.getResponseCode();
        // This path does no rename and reports no progress.
        if (code == 416 && existing > 0) {
            // 文件已完整下载
            return new ResponseInfo<>((T) target);
        }
        if (code >= 300) {
            throw new HttpException(code, conn.getResponseMessage());
        }
        if (target != null) {
            // Only 206 means the server honoured Range. A 200 restarts at 0, and download then
            // overwrites the file instead of appending.
            return new ResponseInfo<>((T) download(conn, code == 206 ? existing : 0));
        }
        String result = readText(conn);
        if (useCache) {
            synchronized (CACHE) {
                // Example: a cacheExpiry of 60000 keeps the result valid for one minute from now.
                CACHE.put(requestUrl.toString(), new Object[]{result, System.currentTimeMillis() + cacheExpiry});
            }
        }
        return new ResponseInfo<>((T) result);
    }

    private String readText(HttpURLConnection conn) throws IOException {
        String charset = "UTF-8";
        String type = conn.getContentType();
        // "text/html; charset=GBK" yields "GBK". The lower-cased copy only locates the index; the
        // name is cut from the original string, so its case is kept.
        if (type != null && type.toLowerCase().contains("charset=")) {
            charset = type.substring(type.toLowerCase().indexOf("charset=") + 8).split(";")[0].trim();
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = conn.getInputStream();
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                // Cancellation is checked once per chunk of up to 8192 bytes.
                checkCancelled();
                bytes.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        // An unknown charset name throws UnsupportedEncodingException, an IOException, which run
        // treats like any I/O error, retries included.
        return bytes.toString(charset);
    }

    private File download(HttpURLConnection conn, long current) throws IOException {
        // Taken from the absolute path so a bare relative file name still has a parent directory.
        File parent = target.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        int length = conn.getContentLength();
        // An unknown length (-1) keeps total at -1. Otherwise the resume offset is added, e.g.
        // 1000 already saved plus 500 sent gives 1500.
        long total = length < 0 ? -1 : current + length;
        InputStream in = conn.getInputStream();
        // Appends only when resuming from a 206; otherwise the file is truncated.
        OutputStream out = new FileOutputStream(target, current > 0);
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                checkCancelled();
                out.write(buffer, 0, n);
                current += n;
                loading(total, current, false);
            }
        } finally {
            out.close();
            in.close();
        }
        // With an unknown length, current is passed as total so current equals total, bypassing
        // the throttle and forcing a final report.
        loading(total < 0 ? current : total, current, false);
        String disposition = conn.getHeaderField("Content-Disposition");
        int index = disposition == null ? -1 : disposition.indexOf("filename=");
        if (autoRename && index >= 0) {
            // Example: attachment; filename="docs/a.pdf" gives docs/a.pdf after the quotes are
            // removed; the next line keeps only a.pdf.
            String name = disposition.substring(index + 9).split(";")[0].replace("\"", "").trim();
            name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
            File renamed = new File(parent, name);
            // On a name clash, the current time in milliseconds is prefixed until the name is
            // free.
            while (renamed.exists()) {
                renamed = new File(parent, System.currentTimeMillis() + name);
            }
            // An empty name or a failed rename leaves the result as target.
            if (name.length() > 0 && target.renameTo(renamed)) {
                return renamed;
            }
        }
        return target;
    }

    /**
     * Package-visible so RequestParams.writeBody can use it during upload. InterruptedIOException
     * is an IOException, so run's IOException branch sees the flag and returns silently.
     */
    void checkCancelled() throws IOException {
        if (cancelled) {
            throw new InterruptedIOException("cancelled");
        }
    }

    void loading(final long total, final long current, final boolean isUploading) {
        long now = System.currentTimeMillis();
        // Reports at most once per LOADING_RATE, except that a call with current equal to total
        // always passes.
        if (now - lastLoadingTime < LOADING_RATE && current != total) {
            return;
        }
        lastLoadingTime = now;
        post(new Runnable() {
            @Override
            public void run() {
                callback.onLoading(total, current, isUploading);
            }
        });
    }

    private void deliverFailure(final HttpException e) {
        // Failures after cancel are suppressed so that only onCancelled is delivered.
        if (cancelled) {
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                callback.onFailure(e, e.getMessage());
            }
        });
    }

    private void post(Runnable r) {
        post(r, false);
    }

    /** 投递到主线程; 取消后只投递 onCancelled */
    private void post(final Runnable r, final boolean evenIfCancelled) {
        // With a null callback every post is a no-op, but the request itself still runs.
        if (callback == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The flag is checked again when the Runnable runs on the main thread, so anything
                // queued before a cancel is dropped too.
                if (evenIfCancelled || !cancelled) {
                    r.run();
                }
            }
        });
    }
}
