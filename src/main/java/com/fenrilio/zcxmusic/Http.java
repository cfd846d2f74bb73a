/*
 * Sends HTTP requests through HttpURLConnection. open sets the timeouts, a User-Agent and a JSON
 * Accept header, then applies caller headers over them. req writes an optional UTF-8 body and
 * reads the status, Date header and body into a Resp, using the error stream for 400 and above,
 * without throwing on HTTP status. bytes instead throws on any status outside 2xx and returns the
 * raw body; both disconnect in finally.
 */
package com.fenrilio.zcxmusic;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * 极简 HTTP 客户端：各适配器、歌词源、反馈上报共用。
 * 非 2xx 也返回 Resp（含错误体）；网络故障抛出 java.net 异常原样交给调用方判断。
 */
public final class Http {
    private Http() {}

    /**
     * 15 s to connect and 30 s between reads, unless bytes is given its own values.
     */
    static final int CONNECT_MS = 15000, READ_MS = 30000;

    public static final class Resp {
        public int code;
        public String body;
        /** 响应 Date 头的毫秒时间；没有为 0。 */
        public long serverMillis;
        public boolean ok() { return code >= 200 && code < 300; }
    }

    public static Resp get(String url) throws IOException { return req("GET", url, null, null); }

    public static Resp get(String url, String userAgent, String referer) throws IOException {
        Map<String, String> h = new HashMap<>();
        // A null value adds no header, so open's default User-Agent stays.
        if (userAgent != null) h.put("User-Agent", userAgent);
        if (referer != null) h.put("Referer", referer);
        return req("GET", url, h, null);
    }

    public static Resp post(String url, String body) throws IOException { return req("POST", url, null, body); }

    /** embyAuthorization 为 X-Emby-Authorization 头的值，可为 null。 */
    public static Resp postJson(String url, String json, String embyAuthorization) throws IOException {
        Map<String, String> h = new HashMap<>();
        if (embyAuthorization != null) h.put("X-Emby-Authorization", embyAuthorization);
        return req("POST", url, h, json);
    }

    public static Resp del(String url) throws IOException { return req("DELETE", url, null, null); }

    public static Resp req(String method, String url, Map<String, String> headers, String body) throws IOException {
        HttpURLConnection c = open(url, headers, CONNECT_MS, READ_MS);
        try {
            c.setRequestMethod(method);
            if (body != null) {
                // A caller-supplied Content-Type is kept; otherwise the body is labelled as UTF-8
                // JSON.
                if (c.getRequestProperty("Content-Type") == null) c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // Output must be enabled before getOutputStream is called.
                c.setDoOutput(true);
                try (OutputStream os = c.getOutputStream()) { os.write(body.getBytes(StandardCharsets.UTF_8)); }
            }
            Resp r = new Resp();
            r.code = c.getResponseCode();
            // A missing Date header gives the default 0; the max also turns a date before 1970
            // into 0.
            r.serverMillis = Math.max(0, c.getHeaderFieldDate("Date", 0));
            // Redirect codes below 400 read the normal stream; getErrorStream can return null,
            // which gives an empty body.
            InputStream in = r.code >= 400 ? c.getErrorStream() : c.getInputStream();
            r.body = in == null ? "" : new String(readAll(in), StandardCharsets.UTF_8);
            return r;
        } finally { c.disconnect(); }
    }

    public static byte[] bytes(String url) throws IOException { return bytes(url, null); }

    public static byte[] bytes(String url, Map<String, String> headers) throws IOException {
        return bytes(url, headers, CONNECT_MS, READ_MS);
    }

    /** 下载原始字节；非 2xx 抛 IOException。 */
    public static byte[] bytes(String url, Map<String, String> headers, int connectMs, int readMs) throws IOException {
        HttpURLConnection c = open(url, headers, connectMs, readMs);
        try {
            int code = c.getResponseCode();
            // A 404, for example, throws IOException "HTTP 404" and its body is discarded.
            if (code < 200 || code >= 300) throw new IOException("HTTP " + code);
            return readAll(c.getInputStream());
        } finally { c.disconnect(); }
    }

    private static HttpURLConnection open(String url, Map<String, String> headers, int connectMs, int readMs) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(connectMs);
        c.setReadTimeout(readMs);
        c.setRequestProperty("User-Agent", "zcxmusic");
        c.setRequestProperty("Accept", "application/json");
        // Caller headers are set after the defaults, so they replace User-Agent or Accept.
        if (headers != null) for (Map.Entry<String, String> e : headers.entrySet()) c.setRequestProperty(e.getKey(), e.getValue());
        return c;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        // try-with-resources closes the given stream whether the read succeeds or fails.
        try (InputStream is = in) {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[16384];
            int n;
            while ((n = is.read(buf)) > 0) bo.write(buf, 0, n);
            return bo.toByteArray();
        }
    }
}
