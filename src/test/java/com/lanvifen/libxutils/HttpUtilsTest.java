/*
 * Exercises HttpUtils against a JDK HttpServer started on a free loopback port before each test
 * and stopped after it. The /echo handler reflects the method, raw query, content type and body.
 * The /broken handler answers 500 with no body, and /file serves the tail of FILE from the Range
 * header's offset. Each test sends through HttpUtils with a Recorder callback, then await pumps
 * Robolectric's main looper until the recorder marks itself done, so callbacks posted there can
 * run.
 */
package com.lanvifen.libxutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanvifen.libxutils.exception.HttpException;
import com.lanvifen.libxutils.http.RequestParams;
import com.lanvifen.libxutils.http.ResponseInfo;
import com.lanvifen.libxutils.http.callback.RequestCallBack;
import com.lanvifen.libxutils.http.client.HttpRequest;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class HttpUtilsTest {

    /**
     * 20 bytes. The resume test stores the first 8 bytes locally, so /file must send the remaining
     * 12.
     */
    private static final byte[] FILE = "0123456789abcdefghij".getBytes(StandardCharsets.UTF_8);

    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, and a backlog of 0 selects the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                // getFirst gives null when no Content-Type header was sent, and the concatenation
                // then prints "null".
                String body = ex.getRequestMethod() + " " + ex.getRequestURI().getRawQuery() + " "
                    + ex.getRequestHeaders().getFirst("Content-Type") + " " + read(ex.getRequestBody());
                reply(ex, 200, body.getBytes(StandardCharsets.UTF_8));
            }
        });
        server.createContext("/broken", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                reply(ex, 500, new byte[0]);
            }
        });
        server.createContext("/file", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                // Dropping every non-digit turns an open range such as "bytes=8-" into 8.
                int from = Integer.parseInt(ex.getRequestHeaders().getFirst("Range").replaceAll("\\D", ""));
                // For an offset of 8 this is "bytes 8-19/20".
                ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (FILE.length - 1) + "/" + FILE.length);
                // 20 - 8 = 12 bytes are sent with status 206.
                byte[] rest = new byte[FILE.length - from];
                System.arraycopy(FILE, from, rest, 0, rest.length);
                reply(ex, 206, rest);
            }
        });
        server.start();
        // The URL is built from the port actually bound, since 0 was requested.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void formPostAnswerReachesOnSuccessAfterOnStart() {
        RequestParams params = new RequestParams();
        params.addQueryStringParameter("os", "Android");
        // The value holds non-ASCII characters and a space, which the expected body shows as UTF-8
        // percent escapes and '+'.
        params.addBodyParameter("name", "张 三");
        params.addBodyParameter("v", "2.5");
        Recorder<String> cb = new Recorder<>();
        new HttpUtils().send(HttpRequest.HttpMethod.POST, base + "/echo", params, cb);

        await(cb);
        assertEquals("[start, success]", cb.events.toString());
        // Only os reaches the query string, and the body parameters arrive form-encoded in
        // insertion order.
        assertEquals("POST os=Android application/x-www-form-urlencoded; charset=UTF-8 name=%E5%BC%A0+%E4%B8%89&v=2.5",
            cb.result);
        // The request URL reported to the callback includes the appended query string.
        assertEquals(base + "/echo?os=Android", cb.getRequestUrl());
    }

    @Test
    public void serverErrorReachesOnFailureWithStatus() {
        Recorder<String> cb = new Recorder<>();
        new HttpUtils().send(HttpRequest.HttpMethod.POST, base + "/broken", new RequestParams(), cb);

        await(cb);
        assertEquals("[start, failure]", cb.events.toString());
        assertEquals(500, cb.error.getExceptionCode());
        // The message is the reason phrase the JDK server sends with status 500.
        assertEquals("Internal Server Error", cb.message);
    }

    @Test
    public void downloadResumesFromTheExistingPart() throws IOException {
        // The temp file with the first 8 bytes is the partial download the request should continue
        // from.
        File target = File.createTempFile("part", ".bin");
        FileOutputStream out = new FileOutputStream(target);
        out.write(FILE, 0, 8);
        out.close();
        Recorder<File> cb = new Recorder<>();
        new HttpUtils().download(base + "/file", target.getPath(), true, false, cb);

        await(cb);
        assertTrue(cb.events.contains("success"));
        assertEquals(new String(FILE, StandardCharsets.UTF_8),
            new String(Files.readAllBytes(cb.result.toPath()), StandardCharsets.UTF_8));
        // The last progress value is 20: the 8 bytes already on disk plus the 12 received.
        assertEquals(FILE.length, cb.loaded);
    }

    private static void await(Recorder<?> cb) {
        // The limit is real time, 10 s, so a callback that never comes fails the test instead of
        // hanging it.
        long deadline = System.currentTimeMillis() + 10000;
        while (!cb.done && System.currentTimeMillis() < deadline) {
            // Runs the tasks posted to the main looper, where the callbacks are delivered.
            ShadowLooper.idleMainLooper();
            try {
                // The short sleep gives the request and server threads time to progress between
                // looper passes.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("no callback arrived", cb.done);
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toString("UTF-8");
    }

    private static void reply(HttpExchange ex, int code, byte[] body) throws IOException {
        // A length of -1 tells the JDK server there is no body, whereas 0 would mean a chunked
        // body of unknown length.
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
        // Closing ends the exchange, and the client sees the response complete.
        ex.close();
    }

    /**
     * Records the order of callbacks as "start", "success" and "failure" entries, together with
     * the values each one carried.
     */
    private static class Recorder<T> extends RequestCallBack<T> {
        final List<String> events = new ArrayList<>();
        /**
         * Volatile so that await's loop sees the write whichever thread makes it.
         */
        volatile boolean done;
        T result;
        HttpException error;
        String message;
        long loaded;

        @Override
        public void onStart() {
            events.add("start");
        }

        @Override
        public void onLoading(long total, long current, boolean isUploading) {
            // Only the latest progress is kept, so after a download it holds the final count.
            loaded = current;
        }

        @Override
        public void onSuccess(ResponseInfo<T> responseInfo) {
            events.add("success");
            result = responseInfo.result;
            done = true;
        }

        @Override
        public void onFailure(HttpException error, String msg) {
            events.add("failure");
            this.error = error;
            message = msg;
            done = true;
        }
    }
}
