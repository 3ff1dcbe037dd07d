package com.lanvifen.ekwplugins.data;

import java.util.Map;

/**
 * openView 的页面参数(h5 以 JSON 传入, 也经 Intent 的 "openViewJson" 传给新页面)
 */
public class EkwH5OpenViewData {
    public String url; // 页面地址
    public Map<String, String> data; // 追加到 url 的查询参数
    public Map<String, String> intentData; // className_android/className/className_ios/jump 及其他 Intent 参数
    public boolean localTitleBar; // 使用本地标题栏
    public String title;
    public EkwColorData naviBarColor; // 本地标题栏颜色
    public boolean fullScreen;
    public boolean needRefresh; // 从打开的页面返回时刷新
    public boolean retain; // 打开新页面后保留本页面
    public String callBack; // 打开新页面后回调 h5 的事件名
}
