// Stand-in for the SingSound SDK (com.core), proprietary: the outcome of resolving the evaluation server.
package com.core;

public interface IpCallback {
    void onIp(String ip);

    void onFail();
}
