/*
 * Holds shared numeric result codes and Chinese user-facing messages as plain constants, plus the
 * platform label "Android". Nothing here ties a code to its source.
 */
package com.lanvifen.ekwplugins.config;

/**
 * 常量
 */

public class Constants {
    public static final String OS_PLATFORM = "Android";
    public static final int ACCOUNT_DELETED_CRM = 120070;
    public static final int ACCOUNT_DELETED_APP = 120071;
    public static final String ILLEGAL_PHONE_NUMBER = "手机号码格式不正确";
    public static final String PHONE_LOCATION_UNKNOWN = "查询不到归属地！";
    public static final int LOGIN_EXPIRED = 10000;
    public static final int LOCAL_COMMON_CODE = 2000001;
    public static final String ENGINE_WEAK_NETWORK_ERR = "网络信号不好";
}
