/*
 * Implements HostnameVerifier by logging each hostname and returning true, so every hostname
 * passes.
 */
package com.xs.dns;

import android.util.Log;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

public class PermissiveHostnameVerifier implements HostnameVerifier {

    public boolean verify(String hostname, SSLSession session) {
        Log.i("RestUtilImpl", "Approving certificate for " + hostname);
        return true;
    }
}
