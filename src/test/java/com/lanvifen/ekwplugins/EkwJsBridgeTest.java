package com.lanvifen.ekwplugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.lanvifen.ekwplugins.http.EkwX5DownloadUtils;
import com.lanvifen.ekwplugins.jsbridge.EkwJsBridge;
import com.lanvifen.ekwplugins.jsbridge.x5.EkwJsInterface;
import com.lanvifen.ekwplugins.jsbridge.x5.EkwX5WebView;
import com.lanvifen.ekwplugins.utils.EkwH5CacheManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.tencent.smtt.sdk.QbSdk;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * 页面经 window.jscomm 调用 → 处理 → javascript:bridgeClass.toJsEvent(...) 回复; Robolectric 不执行 JS,
 * 这里像页面一样直接调用注入的 @JavascriptInterface 对象(在另一个线程, 如同 WebView 的 JavaBridge 线程)
 */
@RunWith(RobolectricTestRunner.class)
public class EkwJsBridgeTest {
    private static final String PAGE = "http://127.0.0.1:1/page.html";

    /** 记录到达 customizedLocalEvent 的事件 */
    public static class PageAct extends EkwWebBaseAct {
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());

        @Override
        public boolean customizedLocalEvent(String type, String params) {
            events.add(type + ":" + params);
            return super.customizedLocalEvent(type, params);
        }
    }

    private PageAct act;
    private WebView sys;
    private EkwJsInterface js;

    @Before
    public void setUp() {
        // TBS 不上报(否则页面浏览后会连 log.tbs.qq.com)
        HashMap<String, Object> tbs = new HashMap<>();
        tbs.put(QbSdk.KEY_SET_SENDREQUEST_AND_UPLOAD, "false");
        QbSdk.initTbsSettings(tbs);
        EkwJsBridge.CommonData user = new EkwJsBridge.CommonData();
        user.uid = "42";
        user.token = "tok";
        EkwWebBaseAct.mJsCommonData = user;
        Intent intent = new Intent().putExtra("openViewJson", "{\"url\":\"" + PAGE + "\",\"data\":{\"grade\":\"7\"}}");
        act = Robolectric.buildActivity(PageAct.class, intent).setup().get();
        sys = (WebView) ((EkwX5WebView) act.findViewById(R.id.common_wv)).getView();
        js = (EkwJsInterface) shadowOf(sys).getJavascriptInterface("jscomm");
    }

    private void fromPage(final String event, final String json) throws InterruptedException {
        Thread bridge = new Thread(new Runnable() {
            @Override
            public void run() {
                js.toLocalEvent(event, json);
            }
        }, "JavaBridge");
        bridge.start();
        bridge.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** 最近一次发给页面的 event 及其 JSON 参数 */
    private JSONObject reply(String event) throws Exception {
        String url = shadowOf(sys).getLastLoadedUrl();
        String head = "javascript:bridgeClass.toJsEvent('" + event + "',";
        assertTrue(url, url.startsWith(head) && url.endsWith(");"));
        return new JSONObject(url.substring(head.length(), url.length() - 2));
    }

    private JSONObject awaitReply(String event) throws Exception {
        for (int i = 0; i < 250 && !shadowOf(sys).getLastLoadedUrl().contains("('" + event + "'"); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return reply(event);
    }

    @Test
    public void setLocalCacheThenGetLocalCache() throws Exception {
        fromPage("setLocalCache", "{\"key\":\"name\",\"value\":\"Li Lei\"}");
        fromPage("getLocalCache", "{\"key\":\"name\",\"callBack\":\"cacheCb\"}");
        assertEquals("javascript:bridgeClass.toJsEvent('cacheCb','Li Lei');", shadowOf(sys).getLastLoadedUrl());

        File dir = act.getCacheDir();
        EkwH5CacheManager cache = new EkwH5CacheManager(dir);
        cache.setData("kept", "1", true, true);
        cache.setData("kept", "2", false, true);
        cache.setData("memory", "3", true, false);
        EkwH5CacheManager restarted = new EkwH5CacheManager(dir);
        assertEquals("1", restarted.getData("kept"));
        assertEquals("", restarted.getData("memory"));
    }

    @Test
    public void playAudioAndPlayStatus() throws Exception {
        String src = "http://127.0.0.1:1/a.mp3";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(src), new ShadowMediaPlayer.MediaInfo(1234, 0));
        String status = "{\"callBack\":\"st\",\"src\":\"" + src + "\"}";
        fromPage("playStatus", status);
        JSONObject st = reply("st");
        assertEquals(src, st.getString("src"));
        assertFalse(st.getBoolean("isPlaying"));
        assertEquals(1234, st.getInt("duration"));

        fromPage("playAudio", "{\"run\":\"play\",\"src\":\"" + src + "\",\"callBack\":\"pa\"}");
        JSONObject pa = reply("pa");
        assertEquals("playing", pa.getString("status"));
        assertEquals(src, pa.getString("currentSrc"));
        assertEquals(1234, pa.getLong("duration"));
        fromPage("playStatus", status);
        assertTrue(reply("st").getBoolean("isPlaying"));
    }

    @Test
    public void failureEnvelopeShowsThePageError() throws Exception {
        // 页面加载完(WebView 的回调, 这里手动触发)后, 应用读取页面内容
        shadowOf(sys).getWebViewClient().onPageFinished(sys, shadowOf(sys).getLastLoadedUrl());
        assertEquals("javascript:window.jscomm.showSource(document.getElementsByTagName('body')[0].innerHTML);",
                shadowOf(sys).getLastLoadedUrl());
        js.showSource("<div id=\"app\">exam list</div>");
        js.showSource("<pre>{\"status\":0,\"data\":{\"list\":[]}}</pre>");
        assertTrue(act.events.isEmpty());

        js.showSource("<pre style=\"word-wrap: break-word;\">{\"status\":1,\"data\":{\"error_msg\":\"没有权限\",\"intend\":0}}</pre>");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("html_failure:没有权限"), act.events);
        assertEquals(View.VISIBLE, act.findViewById(R.id.again_loading_view).getVisibility());
        assertEquals("没有权限", ((TextView) act.findViewById(R.id.again_loading_tv)).getText().toString());
    }

    @Test
    public void proxyAndAudioDownloadOverLocalServer() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws java.io.IOException {
                String path = ex.getRequestURI().getPath();
                byte[] body = ("{\"status\":0,\"data\":{\"echo\":\"" + read(ex.getRequestBody()) + "\"}}")
                        .getBytes(StandardCharsets.UTF_8);
                if (path.endsWith(".mp3")) {
                    body = ("audio " + path).getBytes(StandardCharsets.UTF_8);
                }
                int code = path.startsWith("/missing") ? 404 : 200;
                ex.sendResponseHeaders(code, code == 404 ? -1 : body.length);
                OutputStream out = ex.getResponseBody();
                if (code == 200) {
                    out.write(body);
                }
                out.close();
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            fromPage("proxy", "{\"url\":\"" + base + "/api\",\"data\":{\"k\":\"v\"},\"success\":\"okCb\",\"fail\":\"failCb\"}");
            String echo = awaitReply("okCb").getJSONObject("data").getString("echo");
            assertEquals("uid=42&token=tok&k=v", echo);
            fromPage("proxy", "{\"url\":\"" + base + "/missing\",\"success\":\"okCb\",\"fail\":\"failCb\"}");
            awaitReplyString("failCb");

            String one = base + "/q1.mp3";
            fromPage("fetchLocalAudioSrc", "{\"callBack\":\"dl\",\"oriAudioSrcArr\":[\"" + one + "\",\"" + base + "/missing.mp3\"]}");
            JSONObject dl = awaitReply("dl");
            for (int i = 0; i < 250 && !"finished".equals(dl.getString("status")); i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
                dl = reply("dl");
            }
            assertEquals(2, dl.getInt("finished"));
            assertEquals(1, dl.getInt("failed"));
            File local = new File(EkwJsBridge.getAudioPath(), EkwX5DownloadUtils.convertUrlToFileName(one));
            assertTrue(dl.getJSONArray("localAudioSrcArr").toString().contains(local.getName()));
            assertEquals("audio /q1.mp3", new String(Files.readAllBytes(local.toPath()), StandardCharsets.UTF_8));
        } finally {
            server.stop(0);
        }
    }

    private void awaitReplyString(String event) throws Exception {
        for (int i = 0; i < 250 && !shadowOf(sys).getLastLoadedUrl().contains("('" + event + "','"); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(shadowOf(sys).getLastLoadedUrl(), shadowOf(sys).getLastLoadedUrl().startsWith(
                "javascript:bridgeClass.toJsEvent('" + event + "','"));
    }

    @Test
    public void queryLocationReadsAssetDatabase() throws Exception {
        fromPage("queryLocation", "{\"callBack\":\"locCb\",\"number\":\"13800138000\"}");
        JSONObject loc = reply("locCb");
        assertEquals("北京", loc.getString("location"));
        assertEquals("中国移动", loc.getString("operator"));
        fromPage("queryLocation", "{\"callBack\":\"locCb\",\"number\":\"17700001111\"}");
        assertEquals("-2", reply("locCb").getString("status"));
    }

    private static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        return out.toString("UTF-8");
    }
}
