/*
 * Holds the JavaScript snippets and event names used to call into a web page. Each snippet is a
 * String.format template whose first %s is one of the event names below.
 */
package com.lanvifen.ekwplugins.config;

public class LocalJsConfig {
    public static final String JS_EVENT_PROXY = "proxy";
    /**
     * The second value is inserted unquoted, so it must already be a valid JS literal. For
     * example, formatting with "playStatus" and {"s":1} gives
     * javascript:bridgeClass.toJsEvent('playStatus',{"s":1});.
     */
    public static final String JS_EVENT_JSON_FORMAT = "javascript:bridgeClass.toJsEvent('%s',%s);";
    public static final String JS_EVENT_FORMAT_ONE = "javascript:bridgeClass.toJsEvent('%s');";
    /**
     * The second value is wrapped in single quotes, so it must not contain an unescaped single
     * quote.
     */
    public static final String JS_EVENT_STR_FORMAT = "javascript:bridgeClass.toJsEvent('%s','%s');";
    /**
     * Here %s is a window property name, not an event. The snippet passes the body's innerHTML to
     * that object's showSource method.
     */
    public static final String JS_EVENT_SOURCE = "javascript:window.%s.showSource(document.getElementsByTagName('body')[0].innerHTML);";


    /**网页播放音频*/
    public static final String JS_EVENT_PLAY_AUDIO = "playAudio";

    /**网页播放音频状态*/
    public static final String JS_EVENT_PLAY_STATUS = "playStatus";

    /**获取本地的音频路径*/
    public static final String JS_EVENT_FETCH_LOCAL_AUDIO = "fetchLocalAudioSrc";

    /**注销账号CRM*/
    public static final String JS_EVENT_DELETE_CRM = "deleteAccountCRM";

    /**注销账号APP*/
    public static final String JS_EVENT_DELETE_APP = "deleteAccountApp";

    /**获取缓存的数据*/
    public static final String JS_EVENT_GET_CACHE = "getLocalCache";

    /**设置缓存的数据*/
    public static final String JS_EVENT_SET_CACHE = "setLocalCache";


    /**设置导航栏数据*/
    public static final String JS_EVENT_SET_NAVI_BAR = "setNaviBar";

    /**网页关闭自己*/
    public static final String JS_EVENT_GO_BACK = "goback";

    /**返回上一页刷新数据*/
    public static final String JS_EVENT_NOTIFY_REFRESH = "gobackCB";

    /**登录过期*/
    public static final String JS_EVENT_LOGIN_EXPIRE = "ek_login_failed";

    /**获取系统数据*/
    public static final String JS_EVENT_GETSYSINFO = "getSysInfo";

    /**网页加载失败*/
    public static final String JS_HTML_LOAD_FAILED = "html_failure";

    /**打开页面*/
    public static final String JS_EVENT_OPENVIEW = "openView";

    /**打开通讯录*/
    public static final String JS_EVENT_OPEN_ADDRESS_BOOK = "addressBook";

    /**查询归属地*/
    public static final String JS_EVENT_SEARCH_PHONE_LOCATION = "queryLocation";
}
