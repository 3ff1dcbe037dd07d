/*
 * Collects a request's parameters and turns them into what HttpHandler sends. queryString
 * URL-encodes the query pairs for HttpRequest.resolveUrl. writeBody, which HttpHandler calls only
 * for non-GET requests, writes a single body form, reports upload progress, and checks
 * cancellation through the handler passed in. Pairs keep insertion order, and duplicate names are
 * all sent.
 */
package com.lanvifen.libxutils.http;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;

/**
 * 请求参数: 查询参数, 表单参数, 文件(multipart) 或整个请求体
 */
public class RequestParams {

    private static final String CHARSET = "UTF-8";

    private final List<String[]> queryParams = new ArrayList<>();
    private final List<String[]> bodyParams = new ArrayList<>();
    /**
     * Each entry is {key, File, mime type}; the File is streamed only when the body is written.
     */
    private final List<Object[]> fileParams = new ArrayList<>();
    private HttpEntity bodyEntity;

    public void addQueryStringParameter(String name, String value) {
        queryParams.add(new String[]{name, value});
    }

    public void addBodyParameter(String name, String value) {
        bodyParams.add(new String[]{name, value});
    }

    public void addBodyParameter(String key, File file, String mimeType) {
        // A null mime type falls back to application/octet-stream.
        fileParams.add(new Object[]{key, file, mimeType == null ? "application/octet-stream" : mimeType});
    }

    public void setBodyEntity(HttpEntity bodyEntity) {
        // Once set, writeBody ignores the body parameters and files; query parameters still apply.
        this.bodyEntity = bodyEntity;
    }

    String queryString() throws IOException {
        // An empty list gives an empty string, which leaves the URL unchanged in resolveUrl.
        return encode(queryParams);
    }

    /**
     * 写请求体: 设置了 entity 时写 entity, 有文件时为 multipart, 否则为 url 编码的表单
     */
    void writeBody(HttpURLConnection conn, HttpHandler<?> handler) throws IOException {
        // Must be set before getOutputStream is called.
        conn.setDoOutput(true);
        if (bodyEntity != null) {
            // An entity without a content type leaves the Content-Type header unset.
            if (bodyEntity.getContentType() != null) {
                conn.setRequestProperty("Content-Type", bodyEntity.getContentType().getValue());
            }
            OutputStream out = conn.getOutputStream();
            bodyEntity.writeTo(out);
            out.close();
            return;
        }
        // Without files the body is a URL-encoded form, e.g. a=1 and b="x y" give "a=1&b=x+y".
        if (fileParams.isEmpty()) {
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + CHARSET);
            OutputStream out = conn.getOutputStream();
            out.write(encode(bodyParams).getBytes(CHARSET));
            out.close();
            return;
        }
        String boundary = "----LibXUtils" + System.currentTimeMillis();
        List<Object> parts = new ArrayList<>();
        // Text fields come first, then each file with its header and trailing CRLF, then the
        // closing delimiter.
        for (String[] p : bodyParams) {
            parts.add(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + p[0] + "\"\r\n\r\n"
                + (p[1] == null ? "" : p[1]) + "\r\n").getBytes(CHARSET));
        }
        for (Object[] f : fileParams) {
            parts.add(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + f[0] + "\"; filename=\""
                + ((File) f[1]).getName() + "\"\r\nContent-Type: " + f[2] + "\r\n\r\n").getBytes(CHARSET));
            parts.add(f[1]);
            parts.add("\r\n".getBytes(CHARSET));
        }
        parts.add(("--" + boundary + "--\r\n").getBytes(CHARSET));
        // Summing every part first gives the exact byte count, so fixed-length streaming can send
        // a Content-Length and progress has a real total.
        long total = 0;
        for (Object part : parts) {
            total += part instanceof File ? ((File) part).length() : ((byte[]) part).length;
        }
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        conn.setFixedLengthStreamingMode(total);
        OutputStream out = conn.getOutputStream();
        long current = 0;
        byte[] buffer = new byte[8192];
        for (Object part : parts) {
            // Headers and delimiters are written without progress or cancellation checks; only
            // file bytes are checked.
            if (part instanceof byte[]) {
                out.write((byte[]) part);
                current += ((byte[]) part).length;
                continue;
            }
            InputStream in = new FileInputStream((File) part);
            try {
                for (int n; (n = in.read(buffer)) != -1; ) {
                    handler.checkCancelled();
                    out.write(buffer, 0, n);
                    current += n;
                    handler.loading(total, current, true);
                }
            } finally {
                in.close();
            }
        }
        out.close();
        // A final call with current equal to total bypasses the throttle, so the last progress
        // report is always sent.
        handler.loading(total, current, true);
    }

    private static String encode(List<String[]> params) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (String[] p : params) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(URLEncoder.encode(p[0], CHARSET)).append('=')
                .append(p[1] == null ? "" : URLEncoder.encode(p[1], CHARSET));
        }
        return sb.toString();
    }
}
