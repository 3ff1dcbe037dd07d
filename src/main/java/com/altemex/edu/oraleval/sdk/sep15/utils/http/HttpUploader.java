/*
 * Sends a multipart voice upload as an HTTP POST to an evaluation host and reads back the reply.
 * create stores the settings, setBodyStream wraps the audio in a MultipartBodyStream, and
 * openConnection2 builds the connection with its headers. connect, writeBody and finishWriting
 * then send the body, and getResponse collects the status code, session id and body into a map
 * keyed by the KEY_ constants. The connection, request stream and body stream are instance state
 * shared by these calls, so they must run in that order on one instance; release closes all three
 * and clears them.
 */
package com.altemex.edu.oraleval.sdk.sep15.utils.http;

import android.text.TextUtils;
import android.util.Log;

import com.altemex.edu.oraleval.sdk.sep15.utils.OralEvalEnum;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.HashMap;

public class HttpUploader {

    /**
     * The _HOST_TBR_ token is replaced with the host given to openConnection2.
     */
    static final String URL_TEMPLATE = "http://_HOST_TBR_/eval/opus";
    /**
     * Keys of the map returned by getResponse.
     */
    public final static Integer KEY_SESSION_ID = 1;
    public final static Integer KEY_JSON = 2;
    public final static Integer KEY_TEXT = 3;
    public final static Integer KEY_RESPONSE_CODE = 4;
    private OutputStream requestStream;
    private HttpURLConnection connection;
    private MultipartBodyStream bodyStream;

    private int connectTimeout;
    private int readTimeout;
    private String text;
    private String mode;
    private String boundary;
    private String sessionId;
    private String deviceId;
    private String appKey;
    private String proxy;
    private OralEvalEnum engineType = OralEvalEnum.OnlineUS;

    public static HttpUploader create(int connectTimeout, int readTimeout, String deviceId, String appKey, String text, String mode, String boundary, String proxy, OralEvalEnum oralEvalEnum) throws IOException {
        HttpUploader result = new HttpUploader();
        // Dashes are stripped for the multipart boundary, while sessionId keeps the raw value: a
        // boundary of a-b-c becomes abc in the body and Content-Type but stays a-b-c in the
        // session-id header.
        result.boundary = boundary.replaceAll("-", "");
        result.text = text;
        result.mode = mode;
        result.connectTimeout = connectTimeout;
        result.readTimeout = readTimeout;
        result.deviceId = deviceId;
        result.appKey = appKey;
        result.sessionId = boundary;
        result.proxy = proxy;
        result.engineType=oralEvalEnum;
        return result;
    }

    /**
     * Must run before writeBody; the body is built from the text and mode given to create, placed
     * around this audio stream.
     */
    public void setBodyStream(InputStream bodyStream) {
        this.bodyStream = new MultipartBodyStream(boundary, text, mode, bodyStream);
    }

    public void openConnection2(String host) throws IOException {
        // A proxy of host:port uses that port; a value without exactly one colon takes the text
        // before the first colon as host with port 80, and a non-numeric port makes
        // Integer.parseInt throw.
        if (proxy != null && !proxy.trim().equals("")) {
            String[] vs = proxy.split(":");
            Proxy httpProxy = null;
            if (vs.length == 2)
                httpProxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(vs[0], Integer.parseInt(vs[1])));
            else
                httpProxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(vs[0], 80));
            connection = (HttpURLConnection) new URL(URL_TEMPLATE.replace("_HOST_TBR_", host)).openConnection(httpProxy);
        } else
            connection = (HttpURLConnection) new URL(URL_TEMPLATE.replace("_HOST_TBR_", host)).openConnection();

        // Only the OnlineCH engine adds the X-EngineType header.
        if(engineType==OralEvalEnum.OnlineCH)
            connection.setRequestProperty("X-EngineType","oral.zh_CH");
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        connection.setDoOutput(true);
        // Chunked streaming sends the body without a declared length, so audio can be written as
        // it is read from the body stream.
        connection.setChunkedStreamingMode(1);

        connection.setRequestProperty("Connection", "close");
        connection.setRequestProperty("X-Attr", host);
        connection.setRequestProperty("session-id", this.sessionId);
        connection.setRequestProperty("device-id", deviceId);
        connection.setRequestProperty("appkey", appKey);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + this.boundary);
    }

    /**
     * Call after finishWriting; the map always holds the response code, and it holds the session
     * id only on a 200 with a non-empty session-id header.
     */
    public HashMap<Integer, Object> getResponse() throws IOException {
        HashMap<Integer, Object> resultMap = new HashMap<>(4);
        resultMap.put(KEY_RESPONSE_CODE, connection.getResponseCode());
        if (HttpURLConnection.HTTP_OK == connection.getResponseCode()) {
            String sessionId = connection.getHeaderField("session-id");
            if (!TextUtils.isEmpty(sessionId))
                resultMap.put(KEY_SESSION_ID, sessionId);
        }
        InputStream is;
        // getInputStream throws for error statuses, so the error stream is tried in its place; if
        // neither is available, the map is returned without a body entry.
        try {
            is = connection.getInputStream();
            if (is == null) {
                is = connection.getErrorStream();
                if (is == null)
                    return resultMap;
            }
        } catch (Exception e) {
            Log.d("getResponse", e.getMessage());
            try {
                is = connection.getErrorStream();
            } catch (Exception e2) {
                Log.d("getResponse", e2.getMessage());
                return resultMap;
            }
            if (is == null)
                return resultMap;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(2048);
        byte[] buffer = new byte[1024];
        int ret;
        // Reads until read returns 0 or -1, buffering the whole body in memory.
        do {
            ret = is.read(buffer);
            if (ret > 0) {
                bytes.write(buffer, 0, ret);
            }
        } while (ret > 0);
        // Decoded with the platform default charset.
        String text = new String(bytes.toByteArray());
        // a body that does not start with '{' is kept as plain text
        if (!text.startsWith("{"))
            resultMap.put(KEY_TEXT, text);
        else
            resultMap.put(KEY_JSON, text);
        // A close failure is ignored because the body has already been read.
        try {
            is.close();
        } catch (Exception e) {

        }
        return resultMap;
    }

    /**
     * Each close is guarded on its own, so one failure or a still-null field does not stop the
     * others.
     */
    public void release() throws IOException {
        try {
            requestStream.close();
        } catch (Exception e) {

        }
        try {
            bodyStream.close();
        } catch (Exception e) {

        }
        try {
            connection.disconnect();
        } catch (Exception e) {

        }
        requestStream = null;
        bodyStream = null;
        connection = null;
    }

    public void connect() throws Exception {
        connection.connect();
    }

    /**
     * Copies the multipart body to the connection 1024 bytes at a time until the body stream
     * returns 0 or -1; setBodyStream, openConnection2 and connect must come first.
     */
    public void writeBody() throws Exception {
        requestStream = connection.getOutputStream();
        int ret;
        do {
            byte[] buffer = new byte[1024];
            ret = bodyStream.read(buffer);
            if (ret > 0) {
                requestStream.write(buffer, 0, ret);
            }
        } while (ret > 0);

    }

    /**
     * Closing the request stream ends the chunked body.
     */
    public void finishWriting() throws Exception {
        requestStream.close();
    }


}
