/*
 * Runs BaseH5Activity under Robolectric with a signed-in user written to preferences, then drives
 * it through its jscomm bridge. It checks that the opened URL carries the user's id and token, and
 * that a getSysInfo request is answered with a callback holding the user id. It then checks that a
 * page body reporting an expired login shows the message, clears the token and starts
 * LoginSelectActivity.
 */
package com.lanvifen.ekwplugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.lanvifen.ekwplugins.jsbridge.x5.EkwJsInterface;
import com.lanvifen.ekwplugins.jsbridge.x5.EkwX5WebView;
import com.lanvifen.scansheet.activity.base.BaseH5Activity;
import com.lanvifen.scansheet.activity.login.LoginSelectActivity;
import com.lanvifen.scansheet.utils.SpUtils;
import com.tencent.smtt.sdk.QbSdk;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * 应用的 h5 基类: 登录用户交给 js 桥; 页面内容为登录过期的返回时退出登录
 */
@RunWith(RobolectricTestRunner.class)
public class BaseH5ActivityTest {

    @Test
    public void signedInUserReachesBridgeAndExpiredPageSignsOut() throws Exception {
        HashMap<String, Object> tbs = new HashMap<>();
        tbs.put(QbSdk.KEY_SET_SENDREQUEST_AND_UPLOAD, "false");
        QbSdk.initTbsSettings(tbs);
        // These three entries make the stored user id 7 with token abc, the values the URL below
        // must carry.
        SpUtils.putString("sp_user_id", "7");
        SpUtils.putString("sp_user_token", "abc");
        SpUtils.putBoolean("sp_is_logined", true);

        Intent intent = new Intent().putExtra("openViewJson", "{\"url\":\"https://capi.api-host.example/he/teacher/p.html\"}");
        BaseH5Activity act = Robolectric.buildActivity(BaseH5Activity.class, intent).setup().get();
        WebView sys = (WebView) ((EkwX5WebView) act.findViewById(R.id.common_wv)).getView();
        // The stored id goes in twice, as uid and author_id, followed by the token.
        assertEquals("https://capi.api-host.example/he/teacher/p.html?uid=7&author_id=7&token=abc", shadowOf(sys).getLastLoadedUrl());

        // 内置事件需要用户信息(公共数据)
        EkwJsInterface js = (EkwJsInterface) shadowOf(sys).getJavascriptInterface("jscomm");
        js.toLocalEvent("getSysInfo", "{\"callBack\":\"si\"}");
        // The reply only appears once the main looper runs its queued work.
        shadowOf(Looper.getMainLooper()).idle();
        String url = shadowOf(sys).getLastLoadedUrl();
        String head = "javascript:bridgeClass.toJsEvent('si',";
        assertTrue(url, url.startsWith(head));
        // Stripping the call's head and its last two characters, which close the call, leaves the
        // JSON argument.
        JSONObject info = new JSONObject(url.substring(head.length(), url.length() - 2));
        assertEquals("7", info.getString("uid"));
        assertEquals("Android", info.getString("os"));

        js.showSource("<pre>{\"status\":1,\"data\":{\"error_msg\":\"登录已过期\",\"intend\":10000}}</pre>");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("登录已过期", ShadowToast.getTextOfLatestToast());
        // The token is set to the empty string, not removed: a removed key would return the
        // default "?".
        assertEquals("", SpUtils.getString("sp_user_token", "?"));
        assertEquals(LoginSelectActivity.class.getName(),
                shadowOf(act).getNextStartedActivity().getComponent().getClassName());
    }
}
