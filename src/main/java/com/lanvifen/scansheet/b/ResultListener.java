/*
 * Callback contract for parsed results; onFailure2 forwards to onFailure, which does nothing by
 * default.
 */
package com.lanvifen.scansheet.b;

public interface ResultListener {

    void onSuccess(String successMsg, String tag);

    default void onFailure2(String msg, String tag, String error) {
        onFailure(msg, tag, error);
    }

    default void onFailure(String msg, String tag, String error) {
    }
}
