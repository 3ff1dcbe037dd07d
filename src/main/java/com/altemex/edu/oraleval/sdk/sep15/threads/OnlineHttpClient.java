/*
 * Streams captured audio to an HTTP uploader from a dedicated "http" handler thread. startRequest
 * opens the connection and attaches a byte-queue stream as the request body. enqueueVoice appends
 * frames to that stream while it is open, and execute marks it ended, sends the request and reads
 * the response. Outcomes go into a concurrent map that callers poll: connection state under
 * "isconnected", failures as an SDKError under "exception", and response fields under "url",
 * "code", "error" and "result". Calls must come in that order, because voice and execute use the
 * stream that connect creates.
 */
package com.altemex.edu.oraleval.sdk.sep15.threads;

import android.os.HandlerThread;
import android.os.Message;

import com.altemex.edu.oraleval.sdk.sep15.SDKError;
import com.altemex.edu.oraleval.sdk.sep15.utils.ByteQueueInputStream;
import com.altemex.edu.oraleval.sdk.sep15.utils.LogBuffer;
import com.altemex.edu.oraleval.sdk.sep15.utils.http.HttpUploader;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class OnlineHttpClient extends WorkerHandler {

    /**
     * Passed to openConnection2 when the connection is opened.
     */
    private final String tag;
    private HandlerThread thread2;
    private HttpUploader request;

    /**
     * Written on the worker thread; read from other threads through getResults and isConnected.
     */
    ConcurrentHashMap<String, Object> resultMap = new ConcurrentHashMap<>(3);

    public OnlineHttpClient(String tag) {
        super(new NamedHandlerThread("http"));
        this.tag = tag;
        thread2 = getThread();
    }

    /**
     * Body stream created on a successful connect; voice is buffered in it until execute marks it
     * ended.
     */
    ByteQueueInputStream connection;
    @Override
    public void handleMessage(Message msg) {
        LogBuffer.ONE.i("HTTP-Thread", "to handle " + msg.what);
        switch(msg.what){
            case MSG_CONNECT:
                try {
                    request.openConnection2(tag);
                    resultMap.put("isconnected", true);
                    connection = new ByteQueueInputStream();
                    request.setBodyStream(connection);
                }  catch (Exception e) {
                    // A failure to open is recorded with code -7, isconnected becomes false and
                    // the uploader is released.
                    resultMap.put("exception", new SDKError(SDKError.Category.Network, -7, e));
                    resultMap.put("isconnected", false);
                    closeConnection();
                }
                break;
            case MSG_EXECUTE:
                // Marking the stream ended first means any MSG_SEND_VOICE handled after this point
                // appends nothing.
                connection.markEnded();
                try {
                    // Each stage records its own code: -7 for connecting, -9 for writing the body
                    // and -8 for reading the response. A failure returns at once and skips the
                    // later stages.
                    request.connect();
                } catch (Exception e) {
                    resultMap.put("exception", new SDKError(SDKError.Category.Network, -7, e));
                    return;
                }

                try {
                    request.writeBody();
                    request.finishWriting();
                } catch (Exception e) {
                    resultMap.put("exception", new SDKError(SDKError.Category.Network, -9, e));
                    return;
                }

                try {
                    HashMap<Integer, Object> resp = request.getResponse();
                    // Each field is copied only when present, because ConcurrentHashMap rejects
                    // null values; the session id value is stored under the key "url".
                    if (resp.get(HttpUploader.KEY_SESSION_ID) != null) {
                        LogBuffer.ONE.i("HTTP-Thread", "url:" + resp.get(HttpUploader.KEY_SESSION_ID));
                        resultMap.put("url", resp.get(HttpUploader.KEY_SESSION_ID));
                    }
                    if (resp.get(HttpUploader.KEY_RESPONSE_CODE) != null) {
                        LogBuffer.ONE.i("HTTP-Thread", "http status code:" + resp.get(HttpUploader.KEY_RESPONSE_CODE));
                        resultMap.put("code", resp.get(HttpUploader.KEY_RESPONSE_CODE));
                    }
                    if (resp.get(HttpUploader.KEY_TEXT) != null) {
                        LogBuffer.ONE.i("HTTP-Thread", "error msg:" + resp.get(HttpUploader.KEY_TEXT));
                        resultMap.put("error", resp.get(HttpUploader.KEY_TEXT));
                    }
                    if (resp.get(HttpUploader.KEY_JSON) != null) {
                        LogBuffer.ONE.i("HTTP-Thread", "result:" + resp.get(HttpUploader.KEY_JSON));
                        resultMap.put("result", resp.get(HttpUploader.KEY_JSON));
                    }
                } catch (Exception e) {
                    resultMap.put("exception", new SDKError(SDKError.Category.Network, -8, e));
                }

                break;
            case MSG_SEND_VOICE:
                // Frames that arrive after the stream is ended are discarded. For example, three
                // 640-byte frames add 1920 bytes, and that total is logged.
                if (!connection.isEnded()) {
                    List<byte[]> ps = (List<byte[]>) msg.obj;
                    int accLen = 0;
                    for(byte[] p : ps) {
                        connection.append(p, 0, p.length);
                        accLen += p.length;
                    }
                    LogBuffer.ONE.i("HTTP-Thread", "send " + accLen + " bytes voices to buffer");
                }
                break;
            // Releases the uploader and quits the looper from the worker thread itself.
            case MSG_EXIT:
                closeConnection();
                thread2.quit();
                break;

            default:
                LogBuffer.ONE.w("HTTP-Thread", "unhandled message:" + msg.what);
        }
    }

    private void closeConnection() {
        try {
            request.release();
        } catch (Exception ignore) {
        }
    }

    private static final int MSG_CONNECT = 1;
    private static final int MSG_EXECUTE = 2;
    private static final int MSG_SEND_VOICE = 3;
    private static final int MSG_EXIT = 4;

    /**
     * Must be called first, because it sets the uploader that every later message uses before the
     * connect message is posted.
     */
    public void startRequest(HttpUploader up) {
        request = up;
        sendEmptyMessage(MSG_CONNECT);
    }

    public void execute() {
        sendEmptyMessage(MSG_EXECUTE);
    }

    /**
     * Runs on the caller's thread. Quitting the looper drops messages still queued, and the
     * uploader is then released directly rather than through MSG_EXIT.
     */
    public void stop() {
        thread2.quit();
        closeConnection();
    }

    /**
     * False both before the connect message has been handled and after a failed connect.
     */
    public boolean isConnected() {
        return Boolean.TRUE.equals(resultMap.get("isconnected"));
    }

    public void enqueueVoice(List<byte[]> bytes2send) {
        obtainMessage(MSG_SEND_VOICE, bytes2send).sendToTarget();
    }

    public Map<String, Object> getResults() {
        return resultMap;
    }


}
