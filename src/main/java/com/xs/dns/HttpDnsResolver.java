/*
 * Finds a reachable server IP and reports it through IpCallback.onIp, or reports onFail. resolve
 * first tries a cached "domain_SSound_ip" value; otherwise it walks domainNames and fetches an
 * entry config from each, then walks that config's WSS list. Host names in the list are looked up
 * through an HTTP DNS query against aliIps, and every candidate IP is probed at /healthy_check.
 * Each step runs asynchronously on a two-thread pool, and each failure advances domainIndex,
 * ipIndex or a per-call counter to the next candidate. A 10-second timer started by resolve and by
 * refreshWithTimer calls notifyFailure, and the shared ipReturned flag gates onIp and onFail
 * alike.
 */
package com.xs.dns;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.core.IpCallback;
import com.core.RequestCallback;
import com.core.cache.IpCache;
import com.core.entity.BasicUrlsEntity;
import com.core.entity.GingerEndpointsEntity;
import com.xs.util.IpUtil;
import com.xs.util.LogUtil;
import com.xs.util.UrlsParser;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class HttpDnsResolver {

    /**
     * Assigned to domainNames in the constructor and walked in order by tryNextDomain.
     */
    private static final String[] primaryHosts = {
            "main.service.example",
            "node-01.service.example",
            "node-02.service.example",
            "node-03.service.example",
            "203.0.113.10",
            "203.0.113.20"};
    public static final String[] allHosts = {
            "main.service.example",
            "node-01.service.example",
            "node-02.service.example",
            "node-03.service.example",
            "203.0.113.10",
            "203.0.113.20",
            "demo.service.example"};

    /**
     * HTTP DNS servers tried in order by queryAliDns; when all have failed for one host name, the
     * lookup reports failure.
     */
    private static final String[] aliIps = {"203.107.1.1", "203.107.1.33",
            "203.107.1.34", "203.107.1.35"};
    /**
     * Next position in wssUrls; reset to 0 when a new list arrives or the list is exhausted.
     */
    private int ipIndex;
    /**
     * Next position in domainNames; it is incremented only after the entry-config request for the
     * current index has been started.
     */
    private int domainIndex;
    /**
     * Two threads serve the timer and every request; the timer task holds one thread for its full
     * 10 seconds.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(2);
    private String[] domainNames;
    private Context context;
    private String appKey;
    private String applicationId;
    private IpCallback listener;
    private ArrayList<String> wssUrls = new ArrayList<>();
    /**
     * Gate shared by onIp and onFail. When it is false, a report sets it to true and calls the
     * listener; when it is true, the report resets it to false and calls nothing.
     */
    private AtomicBoolean ipReturned = new AtomicBoolean(false);

    public HttpDnsResolver(Context context, String applicationId, String key) {
        this.context = context;
        this.appKey = key;
        this.applicationId = applicationId;
        domainNames = primaryHosts;
        ipIndex = 0;
        domainIndex = 0;
    }

    public void setListener(IpCallback listener) {
        this.listener = listener;
    }

    public void resolve() {
        scheduleTimeout();
        if (hasCachedIp()) {
            String ipData = IpCache.getInstance(context).get();
            // The cached value has the form "domain_SSound_ip", so a well-formed entry splits into
            // at least two parts.
            String[] ipDatas = ipData.split("_SSound_");
            if (ipDatas.length >= 2) {
                JSONArray ips = new JSONArray();
                String domainName = ipDatas[0];
                String ip = ipDatas[1];
                ips.put(ip);
                LogUtil.info("HttpDns2", "domainName: " + domainName + "   ip: " + ip);
                // The cached IP is probed with the cached domain as Host; if the probe fails, the
                // search moves to the WSS list and then the domains.
                checkIpHealth(0, ips, domainName);
            } else {
                // A malformed cache entry starts the domain walk and is cleared.
                tryNextDomain();
                IpCache.getInstance(context).clear();
            }
        } else {
            tryNextDomain();
        }
    }

    private boolean hasCachedIp() {
        String ipData = IpCache.getInstance(context).get();
        boolean isHaveUsefulIp = !TextUtils.isEmpty(ipData);
        LogUtil.info("HttpDns2", "isHaveUsefulIp: " + isHaveUsefulIp);
        return isHaveUsefulIp;
    }

    private void fetchEntryConfig() {
        requestEntryConfig(new RequestCallback() {
            @Override
            public void onSuccess(String response) {
                parseEntryConfig(response);
            }

            @Override
            public void onFail() {
                // A failure is forwarded as an empty string, which parseEntryConfig treats as a
                // failure and moves to the next domain.
                parseEntryConfig("");
            }
        });
    }

    private void requestEntryConfig(final RequestCallback callback) {
        Log.w("HttpDns2", "mCurrentDomainNameIndex: " + domainIndex
                + " urls: " + Arrays.toString(domainNames));
        try {
            // The URL string is built on the calling thread before tryNextDomain increments
            // domainIndex, so it uses the index that was just bounds-checked.
            sendRequest(null, "https://" + domainNames[domainIndex]
                            + "/entry_param_config?application_id="
                            + applicationId + "&client_type=app",
                    new RequestCallback() {
                        @Override
                        public void onSuccess(String response) {
                            if (callback != null) {
                                callback.onSuccess(response);
                            }
                        }

                        @Override
                        public void onFail() {
                            // A failed entry-config request moves straight to the next domain
                            // without calling the outer callback.
                            tryNextDomain();
                        }
                    });
        } catch (Exception e) {
            tryNextDomain();
        }
    }

    /**
     * Each missing piece (empty text, no parsed entity, no endpoints, no or empty WSS list) moves
     * to the next domain. A usable list replaces wssUrls and its walk restarts at 0.
     */
    private void parseEntryConfig(String urls) {
        LogUtil.info("HttpDns2", "getNewUrls: " + urls);
        if (!TextUtils.isEmpty(urls)) {
            BasicUrlsEntity urlEntity = UrlsParser.parse(urls);
            if (urlEntity == null) {
                tryNextDomain();
                return;
            }
            GingerEndpointsEntity endpointsEntity = urlEntity.getGingerEndpoints();
            if (endpointsEntity == null) {
                tryNextDomain();
                return;
            }
            ArrayList<String> wssList = endpointsEntity.getWssList();
            if (wssList == null || wssList.isEmpty()) {
                tryNextDomain();
                return;
            }
            ipIndex = 0;
            wssUrls = wssList;
            tryNextWssIp();
        } else {
            tryNextDomain();
        }
    }

    private void tryNextDomain() {
        LogUtil.info("HttpDns2", "mCurrentDomainNameIndex: " + domainIndex
                + "  mDomainNameArr size: " + domainNames.length);
        // Once every domain is tried, the index resets to 0 for a later walk and failure is
        // reported.
        if (domainIndex >= domainNames.length) {
            domainIndex = 0;
            notifyFailure();
            return;
        }
        fetchEntryConfig();
        domainIndex++;
    }

    private void tryNextWssIp() {
        LogUtil.info("HttpDns2", "mCurrentIpIndex: " + ipIndex
                + "  mWssList size: " + wssUrls.size());
        if (wssUrls != null && !wssUrls.isEmpty()) {
            // After the last WSS entry has been tried, the search falls back to the next domain.
            if (ipIndex >= wssUrls.size()) {
                ipIndex = 0;
                tryNextDomain();
                return;
            }
            String originalUrl = wssUrls.get(ipIndex);
            // A literal IP is probed directly with "main.service.example" as Host; a host name
            // first goes through the HTTP DNS lookup.
            if (IpUtil.isIpAddress(originalUrl)) {
                JSONArray ip = new JSONArray();
                ip.put(originalUrl);
                checkIpHealth(0, ip, "main.service.example");
            } else {
                queryAliDns(0, originalUrl);
            }
            // The probe is asynchronous, so the index advances before any callback calls
            // tryNextWssIp again.
            ipIndex++;
        } else {
            IpCache.getInstance(context).clear();
            tryNextDomain();
        }
    }

    private void queryAliDns(int currentIndex, final String originalUrl) {
        LogUtil.debug("HttpDns2", "httpDnsReqeust originalUrl: " + originalUrl);
        // A one-element array lets the anonymous Runnable read the server index from a final
        // variable.
        final int[] innerIndex = {currentIndex};
        if (innerIndex[0] >= aliIps.length) {
            notifyFailure();
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                JSONArray ips = null;
                try {
                    String serverIP = aliIps[innerIndex[0]];
                    LogUtil.info("HttpDns2", "ali server ip: " + serverIP);
                    String url = "http:" + "//" + serverIP + "/" + appKey + "/d?host=" + originalUrl;
                    URL httpUrl = new URL(url);
                    connection = (HttpURLConnection) httpUrl.openConnection();
                    connection.setConnectTimeout(1000);
                    connection.setReadTimeout(1000);
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStream responseStream = connection.getInputStream();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(responseStream, "UTF-8"));
                        String line = null;
                        StringBuilder stringBuilder = new StringBuilder();
                        while ((line = reader.readLine()) != null) {
                            stringBuilder.append(line);
                        }
                        JSONObject resObj = new JSONObject(stringBuilder.toString());
                        // getJSONArray throws when "ips" is absent, which lands in the catch and
                        // tries the next DNS server.
                        ips = resObj.getJSONArray("ips");
                        if (ips != null && ips.length() != 0) {
                            Log.d("HttpDns2", "httpDns ip: " + ips.toString());
                            checkIpHealth(0, ips, originalUrl);
                        } else {
                            Log.d("HttpDns2", "ips.length() is 0...");
                            // An empty IP list moves on to the next WSS entry, not the next DNS
                            // server.
                            tryNextWssIp();
                        }
                    } else {
                        // A non-200 reply retries the same host name on the next server in aliIps.
                        innerIndex[0]++;
                        queryAliDns(innerIndex[0], originalUrl);
                        LogUtil.info("HttpDns2", "parse ip failed");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    innerIndex[0]++;
                    queryAliDns(innerIndex[0], originalUrl);
                    LogUtil.warn("HttpDns2", "parse ip failed");
                }
            }
        });
    }

    /**
     * Probes s[currentIndex] and steps through the array on failure; when the array is exhausted,
     * it moves to the next WSS entry.
     */
    private void checkIpHealth(int currentIndex, final JSONArray s, final String domainName) {
        final int[] innerIndex = {currentIndex};
        if (innerIndex[0] >= s.length()) {
            tryNextWssIp();
            return;
        }
        final String ip = s.optString(innerIndex[0]);
        // The Host header carries domainName, so the server sees the host name although the URL
        // uses the bare IP.
        sendRequest(domainName, "https://" + ip + "/healthy_check", new RequestCallback() {
            @Override
            public void onSuccess(String response) {
                LogUtil.info("HttpDns2", "OkReqeust responseSuccess");
                // Only a body that is exactly "OK", from a non-empty IP, counts as healthy.
                if ("OK".equals(response) && !TextUtils.isEmpty(ip)) {
                    // The cache is written only when empty, so an existing cached value is kept.
                    if (!hasCachedIp()) {
                        String cacheValue = domainName + "_SSound_" + ip;
                        IpCache.getInstance(context).save(cacheValue);
                    }
                    LogUtil.info("HttpDns2", "ipHealthyCheck  isReturnIp: " + ipReturned.get());
                    if (!ipReturned.compareAndSet(true, false)) {
                        ipReturned.set(true);
                        if (listener != null) {
                            listener.onIp(ip);
                        }
                    }
                } else {
                    // Any other body is handled like a failed request and the next IP in the array
                    // is probed.
                    onFail();
                }
            }

            @Override
            public void onFail() {
                LogUtil.info("HttpDns2", "OkReqeust responseFail");
                innerIndex[0]++;
                checkIpHealth(innerIndex[0], s, domainName);
            }
        });
    }

    private void scheduleTimeout() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // After 10000 ms failure is reported through the ipReturned gate; an interrupt
                    // skips the report.
                    Thread.sleep(10000);
                    notifyFailure();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void notifyFailure() {
        LogUtil.info("HttpDns2", "httpDNSDataFail,  isReturnIp: " + ipReturned.get());
        // Example: with the flag false, the first report calls the listener and sets it true; a
        // second report only resets it to false.
        if (!ipReturned.compareAndSet(true, false)) {
            ipReturned.set(true);
            if (listener != null) {
                listener.onFail();
            }
        }
    }

    private void sendRequest(String host, String url, RequestCallback callback) {
        if (TextUtils.isEmpty(url)) {
            notifyFailure();
        }
        // "https" is tested first because any URL containing "https" also contains "http"; both
        // tests match the substring anywhere in the URL.
        if (url.contains("https")) {
            sendHttpsRequest(host, url, callback);
        } else if (url.contains("http")) {
            sendHttpRequest(url, callback);
        } else {
            notifyFailure();
        }
    }

    /**
     * Runs on the pool and reports the response body, or onFail for any Throwable; that includes
     * non-2xx codes, since getInputStream throws for those.
     */
    private void sendHttpsRequest(final String host, final String url, final RequestCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                URL originalUrl;
                HttpsURLConnection connection = null;
                try {
                    X509TrustManager xtm = new X509TrustManager() {
                        public void checkClientTrusted(X509Certificate[] chain,
                                                       String authType) {
                        }

                        public void checkServerTrusted(X509Certificate[] chain,
                                                       String authType) {
                        }

                        public X509Certificate[] getAcceptedIssuers() {
                            return null;
                        }
                    };
                    // These are static defaults, so they apply to every HttpsURLConnection the
                    // process opens afterwards, not only this one.
                    HttpsURLConnection.setDefaultHostnameVerifier(new PermissiveHostnameVerifier());
                    SSLContext context = SSLContext.getInstance("TLS");
                    context.init(null, new TrustManager[]{xtm}, new SecureRandom());
                    HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
                    originalUrl = new URL(url);
                    connection = (HttpsURLConnection) originalUrl.openConnection();
                    connection.setConnectTimeout(1000);
                    connection.setReadTimeout(1000);
                    // Set only for health checks; the entry-config request passes a null host.
                    if (!TextUtils.isEmpty(host)) {
                        connection.setRequestProperty("Host", host);
                    }
                    connection.disconnect();
                    LogUtil.info("HttpDns2", "originalUrl: " + url);
                    byte[] data = new byte[4096];
                    StringBuilder outputStr = new StringBuilder();
                    DataInputStream dataInputStream = new DataInputStream(connection.getInputStream());
                    int count;
                    while ((count = dataInputStream.read(data)) != -1) {
                        outputStr.append(new String(data, 0, count));
                    }
                    LogUtil.info("HttpDns2", "Response: " + outputStr.toString());
                    if (callback != null) {
                        callback.onSuccess(outputStr.toString());
                    }
                } catch (Throwable e) {
                    Log.w("HttpDns2", "normal request failed.", e);
                    if (callback != null) {
                        callback.onFail();
                    }
                }
            }
        });
    }

    /**
     * Same read loop as the HTTPS path, without a Host header or TLS setup.
     */
    private void sendHttpRequest(final String url, final RequestCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    URL originalUrl = new URL(url);
                    HttpURLConnection connection = (HttpURLConnection) originalUrl.openConnection();
                    connection.setConnectTimeout(1000);
                    connection.setReadTimeout(1000);
                    byte[] data = new byte[4096];
                    StringBuilder outputStr = new StringBuilder();
                    DataInputStream dataInputStream = new DataInputStream(connection.getInputStream());
                    int count;
                    while ((count = dataInputStream.read(data)) != -1) {
                        outputStr.append(new String(data, 0, count));
                    }
                    LogUtil.info("HttpDns2", "Response: " + outputStr.toString());
                    if (callback != null) {
                        callback.onSuccess(outputStr.toString());
                    }
                } catch (Throwable e) {
                    Log.w("HttpDns2", "normal request failed.", e);
                    if (callback != null) {
                        callback.onFail();
                    }
                }
            }
        });
    }

    /**
     * Restarts the 10-second timer and continues from the current ipIndex in the existing WSS
     * list, without reading the cache.
     */
    public void refreshWithTimer() {
        LogUtil.info("HttpDns2", "updateWssUrlWithTimer");
        scheduleTimeout();
        tryNextWssIp();
    }
}
