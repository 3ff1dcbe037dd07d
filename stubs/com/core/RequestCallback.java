// Stand-in for the SingSound SDK (com.core), proprietary: the outcome of an HTTP request.
package com.core;

public interface RequestCallback {
    void onSuccess(String response);

    void onFail();
}
