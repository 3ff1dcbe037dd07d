/*
 * Hands out two lazily created, process-wide HttpUtils instances: one for plain requests and one
 * for requests that trust a certificate from the app's assets. Both share static settings: the
 * last non-null certificate name, an optional cache expiry and an SSL availability flag. Each SSL
 * request rebuilds the trust store and installs a new socket factory on the shared SSL instance
 * before returning it.
 */
package com.lanvifen.http;

import android.content.Context;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * Factory class for xutils Httputils wrapper with SSL support
 */
public class HttpClientFactory {

    private static com.lanvifen.libxutils.HttpUtils httpUtils;
    private static com.lanvifen.libxutils.HttpUtils sslHttpUtils;
    
    /**
     * While this is negative the cache expiry is left alone; only zero or more is pushed to the
     * instances.
     */
    private static long cacheTimeout = -1;

    /**
     * Kept across calls, so later callers that pass null reuse the last name given.
     */
    private static String certFileName;

    private static boolean sslUnavailable;

    public static com.lanvifen.libxutils.HttpUtils getHttpUtils(Context ctx, boolean enableSsl, String certName) {
        return getHttpUtilsWithThreads(ctx, enableSsl, certName, com.lanvifen.libxutils.HttpUtils.DEFAULT_CONN_TIMEOUT);
    }

    public static com.lanvifen.libxutils.HttpUtils getHttpUtilsWithThreads(Context ctx, boolean enableSsl, String certName, int maxThreadCount) {
        if (certName != null) {
            certFileName = certName;
        }
        // When sslUnavailable is set, SSL requests fall through to the plain instance.
        if (enableSsl && sslUnavailable == false) {
            if (sslHttpUtils == null) {
                // Double-checked creation; the pool-size call sits on this path only, so it runs
                // when the instance was found null, not on every call.
                synchronized (HttpClientFactory.class) {
                    if (sslHttpUtils == null) {
                        sslHttpUtils = new com.lanvifen.libxutils.HttpUtils(maxThreadCount);
                    }
                    sslHttpUtils.configRequestThreadPoolSize(2);
                }
            }
            try {
                // Runs on every SSL call, re-reading the asset and replacing the socket factory;
                // if loading fails, any factory installed earlier stays.
                KeyStore trustStore = loadKeyStore(ctx, certFileName);
                if (trustStore != null) {
                    // Apache constructor arguments: TLS, no client key store or password, the
                    // asset certificate as the only trust anchor, a fresh SecureRandom and no
                    // host-name resolver.
                    SSLSocketFactory socketFactory = new SSLSocketFactory("TLS", null, null, trustStore, new SecureRandom(), null);
                    sslHttpUtils.configSSLSocketFactory(socketFactory);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            
            if (cacheTimeout >= 0 && sslHttpUtils != null) {
            	sslHttpUtils.configCurrentHttpCacheExpiry(cacheTimeout);
            }
            return sslHttpUtils;
        } else {
            if (httpUtils == null) {
                synchronized (HttpClientFactory.class) {
                    if (httpUtils == null) {
                        httpUtils = new com.lanvifen.libxutils.HttpUtils(maxThreadCount);
                    }
                    httpUtils.configRequestThreadPoolSize(2);
                }
            }
            
            if (cacheTimeout >= 0 && httpUtils != null) {
            	httpUtils.configCurrentHttpCacheExpiry(cacheTimeout);
            }
            return httpUtils;
        }
    }

    /**
     * Reads one X.509 certificate from the assets and wraps it in a key store of the platform
     * default type; any failure is printed and yields null.
     */
    private static KeyStore loadKeyStore(Context ctx, String certFileName) {
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            InputStream caInput = ctx.getAssets().open(certFileName);
            Certificate ca;
            try {
                ca = cf.generateCertificate(caInput);
            } finally {
                caInput.close();
            }
            String keyStoreType = KeyStore.getDefaultType();
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            // Loading with a null stream and password sets up an empty store, which must happen
            // before entries can be added.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("trust", ca);
            return keyStore;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
