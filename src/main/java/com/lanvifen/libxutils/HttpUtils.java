/*
 * Holds client settings and turns each send or download call into an HttpHandler that runs on one
 * process-wide thread pool, three threads by default. Each handler receives this instance, and
 * openConnection is where the configured timeouts and optional TLS socket factory are applied.
 * send passes the cache expiry when useCache is set, plus the retry count. The pool is static, so
 * resizing it through any instance affects all of them.
 */
package com.lanvifen.libxutils;

import com.lanvifen.libxutils.http.HttpHandler;
import com.lanvifen.libxutils.http.RequestParams;
import com.lanvifen.libxutils.http.callback.RequestCallBack;
import com.lanvifen.libxutils.http.client.HttpRequest;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * HTTP 客户端(HttpURLConnection): 文本请求(GET/POST 表单、文件)与文件下载(可断点续传)
 */
public class HttpUtils {

    public static final int DEFAULT_CONN_TIMEOUT = 15 * 1000;

    /**
     * Fixed at three threads with an unbounded queue, so extra requests wait instead of being
     * rejected; idle threads exit after 30 seconds because core timeout is allowed.
     */
    private static final ThreadPoolExecutor EXECUTOR =
        new ThreadPoolExecutor(3, 3, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    static {
        EXECUTOR.allowCoreThreadTimeOut(true);
    }

    private int connTimeout;
    private int soTimeout;
    private int retryCount = 3;
    private long cacheExpiry = 60 * 1000;
    private SSLSocketFactory sslSocketFactory;

    public HttpUtils() {
        this(DEFAULT_CONN_TIMEOUT);
    }

    public HttpUtils(int connTimeout) {
        this.connTimeout = connTimeout;
        // The read timeout starts equal to the connect timeout; configTimeout later changes only
        // the connect timeout.
        this.soTimeout = connTimeout;
    }

    /** GET 文本结果的缓存时长 */
    public HttpUtils configCurrentHttpCacheExpiry(long cacheExpiry) {
        this.cacheExpiry = cacheExpiry;
        return this;
    }

    public HttpUtils configTimeout(int timeout) {
        this.connTimeout = timeout;
        return this;
    }

    public HttpUtils configSoTimeout(int timeout) {
        this.soTimeout = timeout;
        return this;
    }

    /** GET 请求在网络异常时的重试次数 */
    public HttpUtils configRequestRetryCount(int count) {
        this.retryCount = count;
        return this;
    }

    public HttpUtils configRequestThreadPoolSize(int size) {
        // The order matters because ThreadPoolExecutor rejects a maximum below the core size: grow
        // the maximum first, and shrink the core first. Sizes of 0 or below are ignored.
        if (size > EXECUTOR.getMaximumPoolSize()) {
            EXECUTOR.setMaximumPoolSize(size);
            EXECUTOR.setCorePoolSize(size);
        } else if (size > 0) {
            EXECUTOR.setCorePoolSize(size);
            EXECUTOR.setMaximumPoolSize(size);
        }
        return this;
    }

    /** https 连接改用给定的工厂(如只信任指定证书) */
    public HttpUtils configSSLSocketFactory(final org.apache.http.conn.ssl.SSLSocketFactory factory) {
        // The platform default factory supplies only the cipher suite lists.
        final SSLSocketFactory system = (SSLSocketFactory) SSLSocketFactory.getDefault();
        this.sslSocketFactory = new SSLSocketFactory() {
            @Override
            public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
                // Every host and port overload opens a plain Socket and hands it to this layered
                // call, so the given factory performs the TLS handshake on each one.
                return factory.createSocket(s, host, port, autoClose);
            }

            @Override
            public Socket createSocket(String host, int port) throws IOException {
                return createSocket(new Socket(host, port), host, port, true);
            }

            @Override
            public Socket createSocket(String host, int port, InetAddress local, int localPort) throws IOException {
                return createSocket(new Socket(host, port, local, localPort), host, port, true);
            }

            @Override
            public Socket createSocket(InetAddress host, int port) throws IOException {
                return createSocket(new Socket(host, port), host.getHostName(), port, true);
            }

            @Override
            public Socket createSocket(InetAddress host, int port, InetAddress local, int localPort) throws IOException {
                return createSocket(new Socket(host, port, local, localPort), host.getHostName(), port, true);
            }

            @Override
            public String[] getDefaultCipherSuites() {
                return system.getDefaultCipherSuites();
            }

            @Override
            public String[] getSupportedCipherSuites() {
                return system.getSupportedCipherSuites();
            }
        };
        return this;
    }

    public <T> HttpHandler<T> send(HttpRequest.HttpMethod method, String url, RequestParams params,
        RequestCallBack<T> callBack) {
        return send(method, url, params, true, callBack);
    }

    /**
     * @param useCache GET 请求是否使用(并写入)缓存
     */
    public <T> HttpHandler<T> send(HttpRequest.HttpMethod method, String url, RequestParams params,
        boolean useCache, RequestCallBack<T> callBack) {
        // Without useCache the expiry passed is 0; the null file and the two false flags are the
        // download-only arguments.
        return start(new HttpHandler<T>(this, method, url, params, useCache ? cacheExpiry : 0, retryCount,
            null, false, false, callBack));
    }

    public HttpHandler<File> download(String url, String target, RequestCallBack<File> callback) {
        return download(url, target, false, false, callback);
    }

    /**
     * @param autoResume 目标文件已存在时从其末尾续传
     * @param autoRename 按响应的 Content-Disposition 文件名重命名
     */
    public HttpHandler<File> download(String url, String target, boolean autoResume, boolean autoRename,
        RequestCallBack<File> callback) {
        // Unlike send, download URLs pass through ApiUrls.resolve first. Downloads never use the
        // cache, and the target path is wrapped in a File.
        return start(new HttpHandler<File>(this, HttpRequest.HttpMethod.GET, com.lanvifen.scansheet.b.ApiUrls.resolve(url), null, 0, retryCount,
            new File(target), autoResume, autoRename, callback));
    }

    /** 按本客户端的超时与 https 设置打开连接 */
    public HttpURLConnection openConnection(URL url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(connTimeout);
        conn.setReadTimeout(soTimeout);
        // The custom factory is set only on https connections; without one the connection keeps
        // the platform default.
        if (sslSocketFactory != null && conn instanceof HttpsURLConnection) {
            ((HttpsURLConnection) conn).setSSLSocketFactory(sslSocketFactory);
        }
        return conn;
    }

    private <T> HttpHandler<T> start(HttpHandler<T> handler) {
        // The handler is returned at once while the request runs later on a pool thread.
        EXECUTOR.execute(handler);
        return handler;
    }
}
