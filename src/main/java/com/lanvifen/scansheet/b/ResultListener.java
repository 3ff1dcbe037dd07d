package com.lanvifen.scansheet.b;

public interface ResultListener {

    void onSuccess(String successMsg, String tag);

    void onFailure2(String msg, String tag, String error);
}
