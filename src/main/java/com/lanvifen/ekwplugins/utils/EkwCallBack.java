package com.lanvifen.ekwplugins.utils;

/**
 * 事件发给 h5 之后的回调
 */
public interface EkwCallBack {
    void callBack(String event);
}
