/*
 * Answers WebView requests for one fixed host: paths under /assets/ become files read from the APK
 * assets, or from the app's external files directory when a marker file exists, and paths under
 * /cover/ become cover images. serve() routes by path prefix. cover() checks a short-lived failure
 * map, then an in-memory LRU, then the disk cache, then the active ServerAdapter, and writes each
 * fetched cover back into both caches. COVER_CACHE and COVER_FAIL are static and shared by every
 * call, and COVER_FAIL is only touched inside blocks synchronized on itself.
 */
package com.fenrilio.zcxmusic;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.util.LruCache;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * 为 WebView 的 {@code https://appassets.androidplatform.net/...} 请求提供内容。
 * <p>
 * 两类 URL:
 * <ul>
 *   <li>{@code /assets/xxx} — 默认从 APK assets 读;
 *       若存在 {@code <files>/www/.zcxdev} 开发标记且外部文件目录下有对应文件 → 优先返回该文件。</li>
 *   <li>{@code /cover/<id>?size=} — 封面; 先查内存缓存和磁盘缓存 {@link CoverCache},
 *       再经 {@link ServerAdapter#coverUrl} 判定、{@link ServerAdapter#fetchCover} 拉取; 抓不到 → 504。</li>
 *   <li>其他 — 返回 null, 交回原逻辑。</li>
 * </ul>
 */
final class DevAssets {

    private DevAssets() {}

    static final String BASE = "https://appassets.androidplatform.net/assets/www/";
    static final String COVER = "https://appassets.androidplatform.net/cover/";
    /**
     * serve() returns null for any request whose host does not equal this string.
     */
    static final String HOST = "appassets.androidplatform.net";

    /**
     * Keys are lower-case extensions; an extension not listed here, or a path with no dot, is
     * served as application/octet-stream.
     */
    private static final Map<String, String> MIME = new HashMap<>();
    static {
        MIME.put("html", "text/html");
        MIME.put("js", "application/javascript");
        MIME.put("css", "text/css");
        MIME.put("json", "application/json");
        MIME.put("svg", "image/svg+xml");
        MIME.put("png", "image/png");
        MIME.put("jpg", "image/jpeg");
        MIME.put("webp", "image/webp");
        MIME.put("woff2", "font/woff2");
        MIME.put("ttf", "font/ttf");
    }

    /** 是否存在 \<files\>/www/.zcxdev 标记(开发改前端用, 存在时才切到本地目录)。 */
    static boolean devOverrideEnabled(Context ctx) {
        // Any Throwable here counts as no marker, so requests fall back to the APK assets.
        try {
            return new File(ctx.getExternalFilesDir(null), "www/.zcxdev").isFile();
        } catch (Throwable ignore) { return false; }
    }

    /**
     * 拦一个资源请求。返回 null = 不归本类管(交回原逻辑/别处)。
     */
    static WebResourceResponse serve(Context ctx, Uri u) {
        try {
            // A null URI, another host or a null path returns null, so the WebView handles the
            // request itself.
            if (u == null || !HOST.equals(u.getHost())) return null;
            String path = u.getPath();
            if (path == null) return null;
            if (path.startsWith("/cover/")) {
                return cover(ctx, u, path.substring("/cover/".length()));
            } else if (path.startsWith("/assets/")) {
                String sub = path.substring("/assets/".length());
                String ext = "";
                // The extension is the text after the last dot, lower-cased, e.g.
                // "www/js/App.MIN.JS" gives "js".
                int d = sub.lastIndexOf('.');
                if (d >= 0) ext = sub.substring(d + 1).toLowerCase();
                String mime = MIME.containsKey(ext) ? MIME.get(ext) : "application/octet-stream";
                InputStream in = null;
                // The override applies only under www/, the folder that holds the marker:
                // "www/index.html" is looked up as www/index.html in the external files dir.
                // If that file is absent, the APK asset is used.
                if (devOverrideEnabled(ctx) && sub.startsWith("www/")) {
                    File f = new File(ctx.getExternalFilesDir(null), sub);
                    if (f.isFile()) in = new FileInputStream(f);
                }
                // The asset path is what follows /assets/, e.g. /assets/www/index.html opens asset
                // www/index.html; a missing asset throws and ends in the 404 below.
                if (in == null) in = ctx.getAssets().open(sub);
                // The whole file is read into memory before the stream is closed, and the response
                // gets its own in-memory stream.
                byte[] bytes = readAll(in);
                in.close();
                WebResourceResponse r = new WebResourceResponse(mime, "utf-8", new ByteArrayInputStream(bytes));
                Map<String, String> h = new HashMap<>();
                // no-store asks the WebView not to cache assets, so each load reads the file
                // again.
                h.put("Cache-Control", "no-store");
                r.setResponseHeaders(h);
                return r;
            }
        } catch (Throwable e) {
            Log.w("ZXM", "asset miss " + u, e);
            WebResourceResponse r = new WebResourceResponse("text/plain", "utf-8",
                    new ByteArrayInputStream(("not found: " + u).getBytes(StandardCharsets.UTF_8)));
            // Setting the status is guarded because it can throw; the not-found body is returned
            // either way.
            try { r.setStatusCodeAndReasonPhrase(404, "AssetNotFound"); } catch (Throwable ignore) {}
            return r;
        }
        // Reached for this host when the path has neither the /cover/ nor the /assets/ prefix.
        return null;
    }

    private static WebResourceResponse cover(Context ctx, Uri u, String rawId) {
        // The id segment is URL-decoded, so %2F in the path becomes a slash in the id.
        String id = Uri.decode(rawId);
        String sizeQ = u.getQueryParameter("size");
        int size = 300;
        // A missing or non-numeric size keeps the default, e.g. ?size=abc is served as size 300.
        if (sizeQ != null) { try { size = Integer.parseInt(sizeQ); } catch (Exception ignore) {} }

        // Id and size together form the key, e.g. "42@300", so each size of a cover is cached and
        // failure-blocked separately.
        String cacheKey = id + "@" + size;
        // 失败短路: 这个 id 最近刚求封面失败过, 直接 504, 不每次都起拉取
        synchronized (COVER_FAIL) {
            Long until = COVER_FAIL.get(cacheKey);
            if (until != null && until > System.currentTimeMillis())
                return fail(504, "CoverFailCached");
        }
        // 1. 内存缓存(极快命中)
        byte[] data = COVER_CACHE.get(cacheKey);
        // 2. 磁盘 LRU
        if (data == null) {
            try {
                // A disk hit is also copied into memory, so the next request for this key skips
                // the disk.
                byte[] d = CoverCache.get(ctx).get(id, size);
                if (d != null) { data = d; COVER_CACHE.put(cacheKey, d); }
            } catch (Throwable ignore) {}
        }
        // 3. 经 ServerAdapter 拉取; 只有抛异常才记入失败短路
        if (data == null) {
            try {
                ServerAdapter sa = ServerAdapter.active();
                // With no active adapter this returns 404 at once and writes no failure record.
                if (sa == null) return fail(404, "NoAdapter");
                String remote = sa.coverUrl(id, size);
                // A null or empty URL returns 504 without a failure record, so the next request
                // tries again.
                if (remote == null || remote.isEmpty()) return fail(504, "CoverFetchFailed");
                byte[] d = sa.fetchCover(id, size);
                // A null or empty result is neither cached nor recorded; it falls through to the
                // 504 below.
                if (d != null && d.length > 0) {
                    data = d;
                    COVER_CACHE.put(cacheKey, d);
                    // A failed disk write only loses the disk copy; the cover is still served.
                    try { CoverCache.get(ctx).put(id, size, d); } catch (Throwable ignore) {}
                    synchronized (COVER_FAIL) { COVER_FAIL.remove(cacheKey); } // 成功→清除失败记录
                }
            } catch (Throwable e) {
                Log.w("ZXM", "cover failed " + id + " " + e);
                // Blocks this key for COVER_FAIL_TTL from now: a failure at time T answers 504
                // without fetching until T + 120000 ms.
                synchronized (COVER_FAIL) { COVER_FAIL.put(cacheKey, System.currentTimeMillis() + COVER_FAIL_TTL); }
            }
            if (data == null) {
                return fail(504, "CoverFetchFailed");
            }
        }
        String mime = guessImageMime(data);
        // The charset is null because the body is binary image data.
        return new WebResourceResponse(mime, null, new ByteArrayInputStream(data));
    }

    /** 失败短路窗口(ms): 同一封面失败后多久内不再重试 */
    private static final long COVER_FAIL_TTL = 120_000L;
    /** id@size → 内存缓存, 容量按 KB 计重 */
    private static final LruCache<String, byte[]> COVER_CACHE = new LruCache<String, byte[]>(48) {
        // Weight is whole KB, rounded down with a floor of 1. The capacity of 48 is counted in
        // these units: a 500-byte image weighs 1, and two 30 KB covers total 60, which exceeds 48
        // and evicts the older.
        @Override protected int sizeOf(String k, byte[] v) { return Math.max(1, v.length / 1024); }
    };
    /** id@size → 失败过期时间: 短路重复失败的封面 */
    private static final Map<String, Long> COVER_FAIL = new HashMap<>();

    private static WebResourceResponse fail(int code, String reason) {
        // 返回带给定状态码的空响应, 不返回 null
        WebResourceResponse r = new WebResourceResponse("text/plain", "utf-8",
                new ByteArrayInputStream(new byte[0]));
        // If setting the status throws, the empty body is still returned, with the default status.
        try { r.setStatusCodeAndReasonPhrase(code, reason); } catch (Throwable ignore) {}
        return r;
    }

    private static String guessImageMime(byte[] b) {
        // Each check tests a few leading bytes and first requires a minimum length, so short
        // arrays are never indexed past their end.
        if (b.length > 8 && (b[0] & 0xFF) == 0x89 && b[1] == 0x50 && b[2] == 0x4E && b[3] == 0x47)
            return "image/png";
        if (b.length > 3 && (b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xD8)
            return "image/jpeg";
        if (b.length > 12 && b[0] == 0x52 && b[1] == 0x49 && b[2] == 0x46 && b[3] == 0x46)
            return "image/webp";
        if (b.length > 4 && b[0] == 0x47 && b[1] == 0x49 && b[2] == 0x46)
            return "image/gif";
        // Data matching none of the checks is labeled image/jpeg.
        return "image/jpeg";
    }

    private static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        // Copies in 8 KB chunks until read returns -1; a read of 0 bytes just loops again.
        byte[] buf = new byte[8192]; int n;
        while ((n = in.read(buf)) >= 0) bo.write(buf, 0, n);
        return bo.toByteArray();
    }

}
