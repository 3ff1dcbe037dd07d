package com.lanvifen.ekwplugins.data;

/**
 * setLocalCache 请求: 保存 key/value
 */
public class EkwH5CacheReqData {
    public String key;
    public String value;
    public boolean cover = true; // 已有该 key 时是否覆盖
    public boolean persistent; // 是否保存到文件(应用重启后仍在)

    /**
     * getLocalCache 请求: 读取 key, 结果发给 callBack
     */
    public static class GetDataReq {
        public String key;
        public String callBack;
    }
}
