/*
 * Holds the server endpoints: relative paths that request senders join to getBaseUrl(), a few
 * absolute teacher URLs, and format strings with %s placeholders. getBaseUrl() picks the student
 * or teacher base path from the saved login state. resolve() lets an origin saved in preferences
 * take over the scheme, host and port of any /he/teacher/ or /he/student/ URL. HttpRequestManager
 * and HttpRequestSender pass every URL through resolve(), including relative paths after they are
 * joined to the base.
 */
package com.lanvifen.scansheet.b;

import com.lanvifen.scansheet.activity.login.UserIdentity;
import com.lanvifen.scansheet.helper.UserIdentityHelper;
import com.lanvifen.scansheet.utils.SpUtils;

/**
 * Static holder only; the path fields are public and non-final, so any code can reassign them at
 * runtime.
 */
public class ApiUrls {

    // 接口地址(scheme://host:port)，设置后所有 /he/teacher/、/he/student/ 请求都发往它
    public static final String SP_API_ORIGIN = "sp_api_origin";

    /**
     * The student base is returned only when the saved login flag is true and the identity is
     * STUDENT; in every other case, including logged out, the teacher base is used, and either
     * result still goes through resolve().
     */
    public static String getBaseUrl() {
        boolean isLogin = SpUtils.getBoolean2("sp_is_logined", false);
        // the identity is only looked up for a logged-in user
        return resolve(isLogin && UserIdentityHelper.getUserIdentity() == UserIdentity.STUDENT
            ? "https://capi.api-host.example/he/student/" :
            "https://capi.api-host.example/he/teacher/");
    }

    /** 设置了接口地址时，把 http(s)://任意主机/he/teacher|student/… 改发到该地址，路径不变 */
    public static String resolve(String url) {
        // An empty string means no override is set, and URLs are then returned unchanged.
        String origin = SpUtils.getString2(SP_API_ORIGIN, "");
        return origin.isEmpty() || url == null ? url
            : url.replaceFirst("^https?://[^/]+(?=/he/(teacher|student)/)", origin);
    }

    /**
     * Absolute URL, so senders skip the base join but still pass it through resolve().
     */
    public static String stuIntelliDetailUrl =
        "https://capi.api-host.example/he/teacher/ls/getstuintellidetail";

    public static String lsGetPagePath = "ls/getpage";

    public static String privacyPath = "static/privacy";

    //用户协议、未成年人信息保护规则、第三方共享信息清单、个人信息收集清单
    public static String userAgreementPath = "static/useragreement";
    public static String minorProtectionPath = "static/minorprotection";
    public static String thirdPartyInfoPath = "static/thirdpartyinfo";
    public static String personalInfoPath = "static/personalinfo";

    //发送邮件
    public static String sendEmailPath = "resource/sendemail";

    //获取用户信息
    public static String accountUserInfoPath = "account/userinfo";

    //获取班级列表
    public static String crmClassListPath = "crm/classlist";

    //获取邀请码列表
    public static String invitationCodeListPath = "sm/invitationcodelist";

    //邀请码说明
    public static String invitationCodeInstructionsPath = "static/invitationcodeinstructions";

    //帮助
    public static String helpPath = "static/help";

    //关于我们
    public static String aboutPath = "static/about";

    //班级码使用说明
    public static String classCodeInstructionsPath = "static/classcodeinstructions";

    //获取考试列表
    public static String wrTestListPath = "wr/testlist";

    //获取考试的班级列表
    public static String wrGetTestClassListPath = "wr/gettestclasslist";

    //扫描说明
    public static String howToScanPath = "static/howtoscan";

    //成绩对比
    public static String scoreCompareUrl = "https://capi.api-host.example/he/teacher/wr/scoreCompare";

    //分享成绩等级
    public static String shareScoreLevelFormat =
        "wr/sharescorelevel?testId=%s&classId=%s&v=%s&orderF=%s&order=%s&tcId=%s";

    //分享成绩排名
    public static String shareScoreRankFormat =
        "sharescorerank?testId=%s&classId=%s&v=%s&orderF=%s&order=%s";

    //分享成绩等级
    public static String shareScoreLevelSimpleFormat =
        "wr/sharescorelevel?testId=%s&classId=%s&v=%s";

    //分享成绩排名
    public static String shareScoreRankSimpleFormat =
        "sharescorerank?testId=%s&classId=%s&v=%s";

    //分享成绩详情
    public static String shareScoreDetailFormat = "wr/sharescoredetail?id=%s&v=%s";

    public static String douServiceValidUrl =
        "https://capi.api-host.example/he/teacher/account/douservalid";

    //添加班级
    public static String addClassPath = "crm/addclass";

    //添加学生
    public static String addStudentUrl = "https://capi.api-host.example/he/teacher/crm/addstudent";

    //邀请码验证
    public static String inputInviteCodeUrl =
        "https://capi.api-host.example/he/teacher/account/inputinvitecode";

    //绑定邮箱
    public static String addMailUrl = "https://capi.api-host.example/he/teacher/account/addmail";

    /**
     * Has no directory prefix, so it is appended straight after the base path.
     */
    public static String addClassLegacyPath = "addclass";

    //获取考试信息
    public static String getTestInfoPath = "wr/gettestinfo";

    //操作指南
    public static String operatingGuidePath = "static/operatingguide";

    //获取结果详情
    public static String getResultDetailPath = "ls/getresultdetail";

    public static String getPagePath = "ls/getpage";
}
