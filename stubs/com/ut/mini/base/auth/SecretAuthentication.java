// Stand-in for Alibaba UT (com.ut.mini.base.auth), not served: authentication by app secret.
package com.ut.mini.base.auth;

public interface SecretAuthentication extends RequestAuthentication {
    String getAppSecret();

    boolean isEncoded();
}
