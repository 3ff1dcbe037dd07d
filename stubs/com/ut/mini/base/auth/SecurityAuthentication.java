// Stand-in for Alibaba UT (com.ut.mini.base.auth), not served: authentication by security auth code.
package com.ut.mini.base.auth;

public interface SecurityAuthentication extends RequestAuthentication {
    String getAuthCode();
}
