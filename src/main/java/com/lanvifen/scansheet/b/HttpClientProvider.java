/*
 * Lazily creates one shared HTTP client for both request classes, configuring it under a lock on
 * the client class with a 10 s cache expiry, 60 s timeouts and a two-thread request pool.
 */
package com.lanvifen.scansheet.b;

import android.content.Context;

public class HttpClientProvider {

    private static com.lanvifen.libxutils.HttpUtils instance = null;

    public static com.lanvifen.libxutils.HttpUtils getHttpClient(Context mContext) {
        if (instance == null) {
            synchronized (com.lanvifen.libxutils.HttpUtils.class) {
                if (instance == null) {
                    instance = new com.lanvifen.libxutils.HttpUtils();
                }
                instance.configCurrentHttpCacheExpiry(10 * 1000L);
                instance.configTimeout(60 * 1000);
                instance.configSoTimeout(60 * 1000);
                instance.configRequestThreadPoolSize(2);
            }
        }
        return instance;
    }
}
