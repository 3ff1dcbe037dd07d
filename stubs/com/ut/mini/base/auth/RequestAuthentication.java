// Stand-in for Alibaba UT (com.ut.mini.base.auth), not served: how requests are authenticated.
package com.ut.mini.base.auth;

public interface RequestAuthentication {
    String getAppkey();
}
