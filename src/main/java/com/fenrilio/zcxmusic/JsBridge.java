/*
 * Connects a WebView page to the native player, media servers, local storage and system screens.
 * JavaScript calls call(action, argsJson) with an _id. Commands listed in FAST_ACTIONS are posted
 * to the main looper in call order, and every other command runs on the six-thread POOL; dispatch
 * then routes each one to PlayerCore, a ServerAdapter, MediaStore or SAF queries, or a system
 * intent. Answers go back through result(), which posts to the main thread and calls
 * MBInbox.onResult with the same id, while the PlayerCore listener pushes state and spectrum
 * events through emit and emitRaw. Permission and folder-picker flows keep the request id in
 * pendingLocals, pendingCueId or pendingFsId until onLocalPermissionResult, onCueTreeResult or
 * onFsTreeResult is called, and detach nulls web so later callbacks do nothing.
 */
package com.fenrilio.zcxmusic;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JS Bridge. 命令经 @JavascriptInterface 进入；事件/结果经
 * evaluateJavascript 回调 window.MBInbox.onEvent / MBInbox.onResult(id, payload)。
 * 播放命令转发到主线程执行。
 */
public class JsBridge {

    /**
     * Request codes. REQ_LOCAL goes to requestPermissions in requestAudioPerm, and REQ_CUE_TREE
     * and REQ_FS_TREE go to startActivityForResult from scanCues and localPickTree. Whatever
     * receives those results tells the three flows apart by these values before calling
     * onLocalPermissionResult, onCueTreeResult or onFsTreeResult.
     */
    public static final int REQ_LOCAL = 1002;
    public static final int REQ_CUE_TREE = 1003;
    public static final int REQ_FS_TREE = 1004;   // 本地目录授权（SAF）
    /**
     * Used as a plain Context for services and intents, and cast to Activity for permission
     * checks, folder pickers and MediaStore queries; those features answer with a "context" error
     * or no permission when it is not an Activity.
     */
    private final Context ctx;
    /**
     * Every emit and result posts through this handler so evaluateJavascript runs on the UI
     * thread, whichever binder or pool thread produced the answer.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    // IO 线程池：不在 FAST_ACTIONS 里的命令在此执行，不堵主线程
    private static final java.util.concurrent.ExecutorService POOL =
            java.util.concurrent.Executors.newFixedThreadPool(6);
    // Scan pool：局域网网段探测的大并发池（独立于 POOL，专供 scanLan）
    private static final java.util.concurrent.ExecutorService SCAN_POOL =
            java.util.concurrent.Executors.newFixedThreadPool(72);
    // 需要在主线程按顺序执行的命令
    private static final java.util.Set<String> FAST_ACTIONS = new java.util.HashSet<String>(java.util.Arrays.asList(
            "state", "queue", "play", "toggle", "pause", "resume", "next", "prev", "jump", "seek",
            "removeAt", "repeat", "shuffle", "insertNext", "append", "dspInfo", "dspPreset", "dspNode",
            "dspEnabled", "setCache", "logout", "appSettings", "notificationSettings", "volume", "clearQueue",
            "retrySpectrum", "setTranscode"));
    // 封面主色缓存 coverId->hex
    private static final android.util.LruCache<String, String> COLOR_CACHE = new android.util.LruCache<String, String>(64);
    // 影视页模式：由 JS 经 setMvPage 设置，detach 时归零
    private static volatile boolean MV_PAGE = false;
    /**
     * Reads the flag that the page sets through setMvPage; the field is volatile because
     * JavaScript interface calls arrive on a WebView background thread while readers may be on
     * other threads.
     */
    public static boolean mvPageMode() { return MV_PAGE; }
    /**
     * Set from the page's JavaScript thread. detach clears it only when this bridge is still
     * ACTIVE, so a newer bridge keeps its own setting.
     */
    @android.webkit.JavascriptInterface
    public void setMvPage(boolean on) { MV_PAGE = on; }
    // 当前活动的 JsBridge：供 dispatchMediaKey 把按键转发给页面（mvkey 事件）
    private static volatile JsBridge ACTIVE = null;
    /**
     * Static entry point for code that holds no bridge reference. ACTIVE is copied into a local
     * once, so a concurrent detach cannot null it between the check and the call. The key code is
     * sent as its decimal string under the "mvkey" event.
     */
    public static void dispatchMediaKey(int code) {
        JsBridge ab = ACTIVE;
        if (ab != null) ab.emitRaw("mvkey", String.valueOf(code));
    }
    /**
     * Nulls web first, so callbacks already queued on the main handler find null and do nothing.
     * ACTIVE and MV_PAGE are reset only if no newer bridge has replaced this one. Any failure
     * while removing the listener is swallowed so detach cannot throw.
     */
    public void detach() {
        web = null;
        if (ACTIVE == this) { ACTIVE = null; MV_PAGE = false; }
        try { core.clearListener(listener); } catch (Throwable ignore) {}
    }

    private final PlayerCore core;
    /**
     * Volatile because it is read on binder threads, pool threads and the main thread, and written
     * by detach.
     */
    private volatile android.webkit.WebView web;   // detach 后置空，之后不再回调页面
    /**
     * Only one pending picker request of each kind is tracked: a new scanCues or localPickTree
     * call overwrites the stored id, and the matching result method clears it.
     */
    private String pendingCueId = null;
    private String pendingFsId = null;
    /**
     * Request ids parked while the audio permission dialog is open. Insertion order is kept, so
     * results are delivered in request order. All access synchronizes on the map itself because
     * requests arrive from pool threads.
     */
    private final java.util.LinkedHashMap<String, PendingLocal> pendingLocals = new java.util.LinkedHashMap<String, PendingLocal>();

    /**
     * Registers this instance as ACTIVE and hooks the listener into the PlayerCore from
     * PlayerCore.get. If ServerAdapter.restore returns a saved adapter, it is installed right
     * away, so a relaunched page is connected without a new login call.
     */
    public JsBridge(Context ctx, android.webkit.WebView web) {
        this.ctx = ctx; this.web = web; ACTIVE = this; this.core = PlayerCore.get(ctx);
        core.setListener(listener);
        ServerAdapter saved = ServerAdapter.restore();
        if (saved != null) core.setAdapter(saved);
    }

    /**
     * Forwards player events to the page: state is serialized to JSON text, and spectrum data is
     * already a string.
     */
    private final PlayerCore.Listener listener = new PlayerCore.Listener() {
        @Override public void onState(JSONObject s) { emit("state", s.toString()); }
        @Override public void onSpectrum(String s) { emitRaw("spectrum", s); }
    };

    /**
     * The first null check avoids posting after detach, and the re-read inside the posted task
     * covers a detach that happens between post and run. The payload is wrapped with
     * JSONObject.quote, so it arrives in JavaScript as a string literal ({"a":1} becomes
     * "{\"a\":1}") that the page has to parse. The event name is pasted inside single quotes
     * unescaped, so it must not contain a quote.
     */
    private void emit(String event, String payloadJson) {
        if (web == null) return;
        main.post(() -> { try {
            android.webkit.WebView v = web;
            if (v == null) return;
            v.evaluateJavascript(
                "window.MBInbox&&MBInbox.onEvent('" + event + "'," + JSONObject.quote(payloadJson) + ")", null);
        } catch (Exception ignore) {} });
    }

    /**
     * Builds the same JavaScript call as emit, with the payload quoted the same way. It is used
     * for spectrum frames and mvkey codes.
     */
    private void emitRaw(String event, String rawJson) {
        if (web == null) return;
        main.post(() -> { try {
            android.webkit.WebView v = web;
            if (v == null) return;
            v.evaluateJavascript("window.MBInbox&&MBInbox.onEvent('" + event + "'," + JSONObject.quote(rawJson) + ")", null);
        } catch (Exception ignore) {} });
    }

    /**
     * The payload is turned into text on the caller's thread before posting, so later changes to
     * the object are not sent. Both the id and the payload are quoted. The leading
     * window.MBInbox&& makes the call a no-op when the page has not defined its inbox yet.
     */
    private void result(String rid, JSONObject payload) {
        if (web == null) return;
        final String p = payload.toString();
        main.post(() -> { try {
            android.webkit.WebView v = web;
            if (v == null) return;
            v.evaluateJavascript(
                "window.MBInbox&&MBInbox.onResult(" + JSONObject.quote(rid) + "," + JSONObject.quote(p) + ")", null);
        } catch (Exception ignore) {} });
    }

    // LAN scan 辅助：服务类型优先级 + 本机 IPv4
    private static int lanRank(String t) {
        // Priority for deduplicating scan hits: a lower number wins, and null or unlisted types
        // get 99. For example, if one IP answered on ports typed with rank 1 and rank 2, scanLan
        // keeps the rank-1 entry.
        if (t == null) return 99;
        switch (t) { case "fnos": return 0; case "navidrome": return 1; case "jellyfin": return 2; case "subsonic": return 3; case "plex": return 4; case "emby": return 6; }
        return 99;
    }
    /**
     * Returns the first IPv4 address found on an interface that is up, not loopback and not
     * virtual, skipping link-local and wildcard addresses. When several interfaces qualify,
     * enumeration order decides. It returns null when none is found or when enumeration throws.
     */
    private static String lanLocalIPv4() {
        try {
            java.util.Enumeration<java.net.NetworkInterface> ifs = java.net.NetworkInterface.getNetworkInterfaces();
            while (ifs != null && ifs.hasMoreElements()) {
                java.net.NetworkInterface ni = ifs.nextElement();
                if (ni == null || !ni.isUp() || ni.isLoopback() || ni.isVirtual()) continue;
                java.util.Enumeration<java.net.InetAddress> addrs = ni.getInetAddresses();
                while (addrs.hasMoreElements()) {
                    java.net.InetAddress a = addrs.nextElement();
                    if (a instanceof java.net.Inet4Address && !a.isLoopbackAddress() && !a.isLinkLocalAddress() && !a.isAnyLocalAddress()) {
                        String ip = a.getHostAddress();
                        // A textual check on the loopback and link-local ranges, repeating the
                        // InetAddress tests on the dotted string.
                        if (ip != null && !ip.startsWith("127.") && !ip.startsWith("169.254.")) return ip;
                    }
                }
            }
        } catch (Throwable ignore) {}
        return null;
    }

    // 读 /proc/net/arp 取已知邻居 IP（跳过 flags 为 0x0 的条目）
    private static java.util.List<String> lanArpIps() {
        // Each line is split on runs of whitespace: column 0 is the IP and column 2 is the flags
        // field, and entries whose flags are 0x0 (incomplete neighbours) are dropped. A first
        // token that is not an IP, such as the header's, passes here but is removed by scanLan's
        // subnet-prefix filter. Read errors leave whatever was collected so far.
        java.util.List<String> out = new java.util.ArrayList<String>();
        java.io.BufferedReader br = null;
        try {
            br = new java.io.BufferedReader(new java.io.FileReader("/proc/net/arp"));
            String line;
            while ((line = br.readLine()) != null) {
                String[] p = line.trim().split("\\s+");
                if (p.length >= 4 && !"0x0".equalsIgnoreCase(p[2])) out.add(p[0]);
            }
        } catch (Throwable ignore) {
        } finally { try { if (br != null) br.close(); } catch (Throwable ig) {} }
        return out;
    }

    // 局域网设备 TCP 探测扫描：arp 邻居（不足时全网段）× 多端口并行 connect
    // 返回 JSON {ok, ip, full, scanned, ms, devices:[{ip, port, type, url, ms}]}
    private void scanLan(final String reqId) {
        // The whole scan, including the blocking wait on the latch, runs on one POOL thread. The
        // probes themselves run on SCAN_POOL so they do not use up POOL's six threads.
        POOL.execute(() -> {
            JSONObject r = new JSONObject();
            try {
                // 1) 本机 IPv4 + 子网 /24
                String myIp = lanLocalIPv4();
                // Without a usable IPv4 address there is no subnet to scan, so the page gets an
                // error and nothing is probed.
                if (myIp == null) {
                    r.put("ok", false).put("error", "未获取到局域网 IP，请确认已连接 WiFi 或以太网");
                    main.post(() -> result(reqId, r));
                    return;
                }
                // Assumes a /24 network: an address a.b.c.d gives the prefix "a.b.c." and myLast
                // d, which is skipped in a full sweep.
                String[] parts = myIp.split("\\.");
                String prefix = parts[0] + "." + parts[1] + "." + parts[2] + ".";
                int myLast = Integer.parseInt(parts[3]);
                // 2) 先取 arp 缓存里的同网段邻居
                java.util.LinkedHashSet<String> hosts = new java.util.LinkedHashSet<String>();
                java.util.List<String> arpIps = lanArpIps();
                // The LinkedHashSet drops duplicate neighbours and keeps ARP order. Only
                // same-prefix addresses other than this device are kept.
                for (String h : arpIps) if (h.startsWith(prefix) && !h.equals(myIp)) hosts.add(h);
                // With fewer than two ARP neighbours, every host from 1 to 254 except this device
                // is added. ARP hosts already present are absorbed by the set. A full sweep is 253
                // hosts times 7 ports, which is 1771 probe tasks.
                boolean fullScan = (hosts.size() < 2); // arp 邻居少于 2 个时全网段扫描
                if (fullScan) {
                    for (int i = 1; i <= 254; i++) { if (i != myLast) hosts.add(prefix + i); }
                }
                // 扫描端口：常见自托管音乐服务器
                // 5666=飞牛fnos、4533=Navidrome、9453=Navidrome备、8096=Jellyfin、4040=Subsonic、32400=Plex、8920=Emby
                final int[] PORTS = {5666, 4533, 9453, 8096, 4040, 32400, 8920};
                // Parallel to PORTS by index: PNAMES[i] is the type reported for a hit on
                // PORTS[i]. Two ports share one type name.
                final String[] PNAMES = {"fnos", "navidrome", "navidrome", "jellyfin", "subsonic", "plex", "emby"};
                // Per-connect timeout in milliseconds. In a full sweep, 1771 tasks on 72 threads
                // take about 25 rounds, so roughly 7.5 s if every connect times out, which is well
                // inside the 26 s wait below.
                final int CONT = 300;   // connect 超时 ms
                // Synchronized because up to 72 probe threads add hits at once.
                final java.util.List<JSONObject> found = java.util.Collections.synchronizedList(new java.util.ArrayList<JSONObject>());
                // One count per host-port pair. Every task counts down in its finally block,
                // including the early return after a failed connect, so the latch reaches zero
                // only when all probes have ended.
                final CountDownLatch latch = new CountDownLatch(hosts.size() * PORTS.length);
                final long ts = System.currentTimeMillis();
                for (String ip : hosts) {
                    for (int pi = 0; pi < PORTS.length; pi++) {
                        final String host = ip; final int port = PORTS[pi]; final String pname = PNAMES[pi];
                        // A successful TCP connect is the only test: no request is sent, so the
                        // reported type is inferred from the port number alone.
                        SCAN_POOL.execute(() -> {
                            try {
                                long t0 = System.currentTimeMillis();
                                java.net.Socket s = new java.net.Socket();
                                try {
                                    s.connect(new java.net.InetSocketAddress(host, port), CONT);
                                } catch (Throwable ce) { try { s.close(); } catch (Throwable ig) {} return; }
                                try { s.close(); } catch (Throwable ig) {}
                                JSONObject dev = new JSONObject();
                                // Ports other than 80 and 443 keep an explicit ":port" in the URL.
                                String url = port == 80 ? "http://" + host : (port == 443 ? "https://" + host : "http://" + host + ":" + port);
                                // ms is the time the connect took, measured from just before the
                                // socket was created.
                                dev.put("ip", host).put("port", port).put("type", pname).put("url", url).put("ms", (System.currentTimeMillis() - t0));
                                found.add(dev);
                            } catch (Throwable ignore) {} finally { latch.countDown(); }
                        });
                    }
                }
                // Waits at most 26 s. If the wait times out or is interrupted, the hits gathered
                // so far are reported.
                try { latch.await(26, TimeUnit.SECONDS); } catch (InterruptedException ie) {}
                // 去重：同一 IP 多个端口时按 lanRank 取优先级最高的类型
                java.util.Map<String, JSONObject> byIp = new java.util.HashMap<String, JSONObject>();
                for (JSONObject d : found) {
                    String ip = d.optString("ip");
                    JSONObject exist = byIp.get(ip);
                    if (exist == null || (lanRank(d.optString("type")) < lanRank(exist.optString("type")))) byIp.put(ip, d);
                }
                JSONArray arr = new JSONArray();
                java.util.List<JSONObject> sorted = new java.util.ArrayList<JSONObject>(byIp.values());
                // Plain string comparison of the IPs, so ordering is lexical: "x.x.x.10" sorts
                // before "x.x.x.9".
                java.util.Collections.sort(sorted, (a, b) -> a.optString("ip").compareTo(b.optString("ip")));
                for (JSONObject d : sorted) arr.put(d);
                // "scanned" counts hosts, not host-port probes, and "full" tells the page whether
                // the whole /24 was swept.
                r.put("ok", true).put("ip", myIp).put("full", fullScan).put("scanned", hosts.size())
                 .put("ms", System.currentTimeMillis() - ts).put("devices", arr);
            } catch (Throwable e) {
                // String.valueOf turns a missing exception message into the text "null".
                try { r.put("ok", false).put("error", String.valueOf(e.getMessage())); } catch (Throwable ig) {}
            }
            // result() posts to the main thread again, so the reply reaches the page after a
            // second hop through the handler.
            main.post(() -> result(reqId, r));
        });
    }

    /**
     * 封面 URL：未登录或 id 为空时返回空串，否则返回 appassets 域下的 /cover/{id}?size= 地址。
     */
    @android.webkit.JavascriptInterface
    public String cover(String id, int size) {
        // Returns an empty string when no adapter is set or the id is empty, so the page can treat
        // "" as no cover. The id is URI-encoded, so slashes or spaces stay inside one path
        // segment, and size is passed through as given.
        if (core.adapter() == null || id == null || id.isEmpty()) return "";
        return "https://appassets.androidplatform.net/cover/" + android.net.Uri.encode(id) + "?size=" + size;
    }

    // 账号信息 JSON（读 Prefs）
    @android.webkit.JavascriptInterface
    public String account() {
        // Any failure falls back to "{}", so the page always receives parseable JSON.
        try { return Prefs.accountJson().toString(); } catch (Throwable t) { return "{}"; }
    }

    // 返回键语义：true = 由 JS 自行处理返回
    @android.webkit.JavascriptInterface
    public void setBackState(boolean jsCanBack) { try { MainActivity.jsCanBack = jsCanBack; } catch (Throwable t) {} }

    // 原生 APK 版本号（versionName）
    @android.webkit.JavascriptInterface
    public String version() {
        // versionName from the package manager; an empty string if the lookup fails.
        try { return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName; }
        catch (Throwable t) { return ""; }
    }

    /** 是否覆盖升级安装：lastUpdateTime 比 firstInstallTime 晚 2 秒以上。 */
    @android.webkit.JavascriptInterface
    public boolean isUpgradeInstall() {
        // A fresh install has lastUpdateTime equal to firstInstallTime, so the difference is 0 and
        // the result is false. An update installed a minute later gives 60000 > 2000, which is
        // true. The 2-second margin absorbs small gaps between the two timestamps.
        try {
            android.content.pm.PackageInfo p = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            return (p.lastUpdateTime - p.firstInstallTime) > 2000L;
        } catch (Throwable t) { return false; }
    }
    // 安卓设备ID（ANDROID_ID）
    @android.webkit.JavascriptInterface
    public String getDeviceId() {
        // Settings.Secure.ANDROID_ID, or an empty string when the lookup throws.
        try { return Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID); }
        catch (Throwable t) { return ""; }
    }
    // 平板判定（屏幕布局 LARGE 及以上）
    @android.webkit.JavascriptInterface
    public boolean isTablet() {
        // The size bits of screenLayout are compared against LARGE, so both LARGE and XLARGE
        // screens count as tablets.
        try {
            return (ctx.getResources().getConfiguration().screenLayout & android.content.res.Configuration.SCREENLAYOUT_SIZE_MASK) >= android.content.res.Configuration.SCREENLAYOUT_SIZE_LARGE;
        } catch (Throwable t) { return false; }
    }
    /** 是否车机环境：UI_MODE_TYPE_CAR 直接判定，或按已知车机品牌/设备指纹判定 */
    public static boolean detectCar(Context c) {
        // The car UI mode decides the answer first. Otherwise the five Build fields are
        // lower-cased, with null read as empty, joined with "|", and searched for fixed
        // substrings. Any exception yields false.
        try {
            if (((c.getResources().getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_TYPE_MASK)
                    == android.content.res.Configuration.UI_MODE_TYPE_CAR)) return true;
            String fp = ((Build.MANUFACTURER == null ? "" : Build.MANUFACTURER) + "|"
                    + (Build.BRAND == null ? "" : Build.BRAND) + "|"
                    + (Build.MODEL == null ? "" : Build.MODEL) + "|"
                    + (Build.PRODUCT == null ? "" : Build.PRODUCT) + "|"
                    + (Build.DEVICE == null ? "" : Build.DEVICE))
                    .toLowerCase(java.util.Locale.US);
            if (fp.contains("tb8163") || fp.contains("_bsp")
                    || fp.contains("headunit") || fp.contains("byd")    // 比亚迪车机
                    || fp.contains("dilink")                            // 比亚迪 DiLink
                    || fp.contains("qin")
            ) return true;
            // This one token counts only on SDK level 29 or lower; on newer levels it falls
            // through to false.
            if (fp.contains("alps") && android.os.Build.VERSION.SDK_INT <= 29) return true;  // alps 仅 Android 10 及以下算车机
            return false;
        } catch (Throwable t) { return false; }
    }
    /**
     * JavaScript wrapper over detectCar using this bridge's context.
     */
    @android.webkit.JavascriptInterface
    public boolean isCar() { return detectCar(ctx); }

    /**
     * 设备指纹：MANUFACTURER+BRAND+MODEL+PRODUCT+DEVICE+RELEASE+SDK+screen，以 | 分隔。
     */
    @android.webkit.JavascriptInterface
    public String devSignature() {
        // Nine fields in a fixed order, each followed by "|", with the screen part last as
        // WIDTHxHEIGHT@density. Density is rounded to two decimals: 2.625 becomes
        // Math.round(262.5f) = 263, then 2.63. If reading display metrics fails, the string ends
        // after the SDK field and its trailing "|".
        try {
            StringBuilder sb = new StringBuilder();
            sb.append(nonNullLower(Build.MANUFACTURER)).append('|');
            sb.append(nonNullLower(Build.BRAND)).append('|');
            sb.append(nonNullLower(Build.MODEL)).append('|');
            sb.append(nonNullLower(Build.PRODUCT)).append('|');
            sb.append(nonNullLower(Build.DEVICE)).append('|');
            sb.append(nonNullLower(Build.VERSION.RELEASE)).append('|');
            sb.append(Build.VERSION.SDK_INT).append('|');
            try {
                android.util.DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
                sb.append(dm.widthPixels).append('x').append(dm.heightPixels).append('@')
                  .append(Math.round(dm.density * 100f) / 100.0);
            } catch (Throwable ig) {}
            return sb.toString();
        } catch (Throwable t) { return ""; }
    }
    /**
     * Locale.US keeps lower-casing independent of the device language, such as Turkish dotted and
     * dotless i.
     */
    private static String nonNullLower(String s) { return s == null ? "" : s.toLowerCase(java.util.Locale.US); }

    // ========== 歌词悬浮窗 ==========
    @android.webkit.JavascriptInterface
    public boolean overlayEnabled() { return LyricOverlay.enabled(); }
    /**
     * The getters run directly on the JavaScript binder thread, while the setters below post to
     * the main thread before touching LyricOverlay.
     */
    @android.webkit.JavascriptInterface
    public boolean overlayCanDraw() { return LyricOverlay.canDraw(ctx); }
    /**
     * Each overlay change is posted to the main thread, and its effect happens after this method
     * has already returned to JavaScript.
     */
    @android.webkit.JavascriptInterface
    public void overlaySet(boolean on) { main.post(() -> LyricOverlay.setEnabled(ctx, on)); }
    @android.webkit.JavascriptInterface
    public void overlayText(String text) { main.post(() -> LyricOverlay.setText(ctx, text)); }
    @android.webkit.JavascriptInterface
    public void overlayTimeline(String json) { main.post(() -> LyricOverlay.setTimeline(ctx, json)); }
    @android.webkit.JavascriptInterface
    public boolean overlayStatusEnabled() { return LyricOverlay.statusEnabled(); }
    @android.webkit.JavascriptInterface
    public void overlayStatusSet(boolean on) { main.post(() -> LyricOverlay.setStatusEnabled(ctx, on)); }
    @android.webkit.JavascriptInterface
    public String overlayColor() { return LyricOverlay.colorHex(); }
    @android.webkit.JavascriptInterface
    public void overlayColorSet(String hex) { main.post(() -> LyricOverlay.setColor(ctx, hex)); }
    @android.webkit.JavascriptInterface
    public void overlayPermission() {
        // Tries the overlay-permission screen for this package first. If that start throws, it
        // retries with the same action and no package data, and a second failure is swallowed.
        try {
            android.content.Intent i = new android.content.Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, android.net.Uri.parse("package:" + ctx.getPackageName()));
            i.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK); ctx.startActivity(i);
        } catch (Throwable t) {
            try { android.content.Intent i = new android.content.Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION); i.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK); ctx.startActivity(i); } catch (Throwable x) {}
        }
    }
    // ========== 歌词悬浮窗：结束 ==========

    // 用系统浏览器打开外链
    @android.webkit.JavascriptInterface
    public String sendFeedback(String to, String subject, String body) {
        // Builds one plain-text block from the recipient, subject and body (null fields become
        // empty) and puts it on the clipboard; no intent is started. Returns {"copied":true} only
        // when the clipboard service exists and setting the clip did not throw, and
        // {"copied":false} otherwise.
        JSONObject r = new JSONObject();
        boolean copied = false;
        try {
            String full = "收件人：" + (to == null ? "" : to) + "\n主题：" + (subject == null ? "" : subject)
                    + "\n\n" + (body == null ? "" : body);
            android.content.ClipboardManager cm = (android.content.ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
            if (cm != null) { cm.setPrimaryClip(android.content.ClipData.newPlainText("ZMusic反馈", full)); copied = true; }
        } catch (Throwable ignore) {}
        try { r.put("copied", copied); } catch (Throwable t) {}
        return r.toString();
    }

    /**
     * Opens any URI with ACTION_VIEW. FLAG_ACTIVITY_NEW_TASK allows starting from a non-Activity
     * context, and a null or unhandled URL fails silently.
     */
    @android.webkit.JavascriptInterface
    public void openBrowser(String url) {
        try { android.content.Intent i = new android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(url)); i.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK); ctx.startActivity(i); } catch (Throwable t) {}
    }

    // 缓存设置（字节）
    @android.webkit.JavascriptInterface
    public long cacheBytes() { return Prefs.cacheBytes(); }
    // 设置页：读取转码播放模式
    @android.webkit.JavascriptInterface
    public String transcode() { return Prefs.transcode(); }

    // 版权声明 + 完整性状态（TRAP_STATE=ok/modified）
    @android.webkit.JavascriptInterface
    public String aiNotice() {
        try { return Copyright.notice() + "TRAP_STATE=" + (Integrity.deepOk(ctx) ? "ok" : "modified") + "\n"; }
        catch (Throwable t) { return Copyright.notice() + "TRAP_STATE=ok\n"; }
    }

    // 解密 assets/www/app.bin（AES/CBC/PKCS5）得到小程序 JS 源（UTF-8）；失败返回空串
    @android.webkit.JavascriptInterface
    public String appSource() {
        // Reads the whole asset into memory, then decrypts it in one doFinal with the key and IV
        // from AppKey and decodes the plaintext as UTF-8. A missing asset, a bad key or bad
        // padding all end in the catch and return an empty string.
        try {
            java.io.InputStream in = ctx.getAssets().open("www/app.bin");
            java.io.ByteArrayOutputStream o = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[8192]; int n;
            while ((n = in.read(buf)) > 0) o.write(buf, 0, n);
            in.close();
            byte[] bin = o.toByteArray();
            javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(javax.crypto.Cipher.DECRYPT_MODE,
                    new javax.crypto.spec.SecretKeySpec(AppKey.KEY, "AES"),
                    new javax.crypto.spec.IvParameterSpec(AppKey.IV));
            return new String(c.doFinal(bin), "UTF-8");
        } catch (Throwable t) {
            Log.w("ZXM", "appSource decrypt failed " + t);
            return "";
        }
    }

    // 设置页：App 自身后台保活状态（电池白名单 + 通知开关）。{battery:bool, notify:bool}
    @android.webkit.JavascriptInterface
    public String bgInfo() {
        // Each key is added only after its service call succeeds. If the notification check
        // throws, the object still carries "battery" but has no "notify".
        JSONObject o = new JSONObject();
        try {
            PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            o.put("battery", pm.isIgnoringBatteryOptimizations(ctx.getPackageName()));
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            o.put("notify", nm.areNotificationsEnabled());
        } catch (Exception ignore) {}
        return o.toString();
    }

    // 设置页：弹出忽略电池优化的系统对话框
    @android.webkit.JavascriptInterface
    public void requestBattery() {
        // Starts the system dialog to exempt this package from battery optimisation; it returns
        // before the user answers, and start failures are swallowed.
        try {
            Intent it = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:" + ctx.getPackageName()));
            it.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(it);
        } catch (Exception ignore) {}
    }

    /**
     * Logs every command except login's arguments, then chooses a thread. FAST_ACTIONS run one
     * after another on the main looper; the rest run concurrently on POOL, so their replies can
     * arrive in any order and the page must match them by _id.
     */
    @android.webkit.JavascriptInterface
    public void call(String action, String argsJson) {
        // login 参数含密码，不写入日志
        Log.i("ZXM", "call " + action + " " + ("login".equals(action) ? "(hidden)" : (argsJson == null ? "" : argsJson)));
        // rid is declared outside the try so the catch can still answer the request. If argsJson
        // is not valid JSON, the catch replies with an empty id, because _id was never read.
        Runnable task = () -> {
        String rid = "";
        try {
            JSONObject a = new JSONObject(argsJson == null ? "{}" : argsJson);
            rid = a.optString("_id");
            dispatch(action, a, rid);
        } catch (Throwable t) {
            Log.w("ZXM", "call " + action + " failed", t);
            result(rid, err(t));   // 任何异常都给在途命令回 JSON
        }
        };
        // FAST_ACTIONS 在主线程串行执行，其余命令在 IO 线程执行
        if (FAST_ACTIONS.contains(action)) main.post(task); else POOL.execute(task);
    }

    /**
     * Runs on whichever thread call() chose. Many cases then re-post to main or POOL, and result()
     * itself always posts, so a result being queued does not mean the page has received it.
     */
    private void dispatch(String action, JSONObject a, String rid) throws Exception {
        switch (action) {
            // login runs on POOL, so ServerAdapter.detect can block on the network. The adapter
            // switch, account save (a null token or userId is stored as "") and the reply happen
            // on the main thread, and restoreIfIdle is called only after the reply is queued.
            case "login": {
                final ServerAdapter adapter = ServerAdapter.detect(
                        a.optString("url"), a.optString("user"), a.optString("pass"), a.optString("type", ""));
                main.post(() -> { try {
                    core.setAdapter(adapter);
                    Prefs.saveAccount(adapter.type(), adapter.baseUrl, adapter.user, adapter.pass,
                            adapter.token == null ? "" : adapter.token, adapter.userId == null ? "" : adapter.userId);
                    Prefs.saveServerName(adapter.displayName());
                    JSONObject r = new JSONObject().put("ok", true).put("server", adapter.type())
                            .put("version", adapter.serverVersion()).put("name", adapter.displayName());
                    r.put("diag", adapter.diag != null ? adapter.diag : "");   // 探测诊断信息
                    result(rid, r);
                    core.restoreIfIdle();
                } catch (Throwable t) { result(rid, err(t)); }
                });
                return; }
            // Prefs are cleared before the player stops, and the reply is sent only when both have
            // succeeded.
            case "logout":
                main.post(() -> { try {
                    Prefs.clearAccount();
                    core.logoutStop();
                    result(rid, new JSONObject().put("ok", true));
                } catch (Throwable t) { result(rid, err(t)); } });
                return;
            // Reads the snapshot inside a main-thread task and replies with it unchanged.
            case "state":
                // 播放器状态在主线程读
                main.post(() -> { try { result(rid, core.snapshot()); } catch (Throwable t) { result(rid, err(t)); } });
                return;
            // items and index are read in the same main-thread task, so the index always refers to
            // the returned item list.
            case "queue":
                // items+index 同一主线程快照
                main.post(() -> { try {
                    result(rid, new JSONObject().put("items", core.queueJson())
                            .put("index", core.snapshot().optInt("index", 0)));
                } catch (Throwable t) { result(rid, err(t)); } });
                return;
            // Runs on a POOL thread because "api" is not in FAST_ACTIONS. A missing adapter
            // answers {"error":{"message":...}}, which is shaped differently from err(). Two
            // method names go to dedicated adapter methods and all others go to adapter.api. The
            // log line keeps only the first 160 characters of the response.
            case "api":
                // api 不在 FAST_ACTIONS 中，在 IO 线程执行
                final ServerAdapter adapter = core.adapter();
                if (adapter == null) {
                    Log.w("ZXM", "api " + a.optString("m") + " -> 未登录(adapter null)");
                    result(rid, new JSONObject().put("error", new JSONObject().put("message", "未登录"))); return;
                }
                final String apiMethod = a.optString("m");
                final JSONObject apiParams = a.optJSONObject("p");
                final JSONObject apiResp;
                if ("dedupePlaylist".equals(apiMethod)) {
                    apiResp = adapter.dedupePlaylist(apiParams);
                } else if ("syncPlaylist".equals(apiMethod)) {
                    apiResp = adapter.syncPlaylist(apiParams);
                } else {
                    apiResp = adapter.api(apiMethod, apiParams);
                }
                String apiOut = apiResp.toString();
                Log.i("ZXM", "api " + a.optString("m") + " -> " + (apiOut.length() > 160 ? apiOut.substring(0, 160) : apiOut));
                result(rid, apiResp); return;
            // ---- 以下播放命令转主线程 ----
            case "play":
                // Defaults: index 0, autoplay true, position 0, shuffle false. The reply is
                // {"ok":true} once core.play returns.
                runMain(() -> core.play(a.optJSONArray("items"), a.optInt("index"),
                        a.optBoolean("autoplay", true), a.optLong("position"), a.optBoolean("shuffle")), rid);
                return;
            case "append":
                runMain(() -> core.appendItems(a.optJSONArray("items")), rid); return;
            case "toggle":
                runMain(core::toggle, rid); return;
            case "pause":
                runMain(core::pause, rid); return;
            case "resume":
                runMain(core::resume, rid); return;
            case "next":
                runMain(core::next, rid); return;
            case "prev":
                runMain(core::prev, rid); return;
            case "jump":
                runMain(() -> core.jump(a.optInt("index")), rid); return;
            case "seek":
                runMain(() -> core.seek(a.optLong("ms")), rid); return;
            case "repeat":
                runMain(() -> core.setRepeat(a.optString("mode")), rid); return;
            case "shuffle":
                runMain(() -> core.setShuffle(a.optBoolean("on")), rid); return;
            // Forces the Visualizer to be reattached, and the inner block sends its own ok or
            // error reply.
            case "retrySpectrum": // 强制重新挂载 Visualizer
                runMain(() -> { try { core.forceRestartVisualizer(); result(rid, new JSONObject().put("ok", true)); } catch (Throwable t) { result(rid, err(t)); } }, rid); return;
            case "removeAt":
                runMain(() -> core.removeAt(a.optInt("index")), rid); return;
            case "insertNext":
                // The item JSON becomes a Song through Song.from before being inserted at the
                // given index.
                runMain(() -> core.insertNext(Song.from(a.optJSONObject("item")), a.optInt("index")), rid); return;
            case "clearQueue":
                runMain(core::clearQueue, rid); return;
            case "volume":
                // A missing v defaults to 1.0, and the double is narrowed to float for setVolume.
                runMain(() -> core.setVolume((float) a.optDouble("v", 1.0)), rid); return;
            case "dspInfo": // DSP 参数信息
                // Replies with the DSP info object produced by core.getDspInfo on the main thread.
                runMain(() -> result(rid, core.getDspInfo()), rid); return;
            case "dspNode": // 设置单个 DSP 节点的 level
                runMain(() -> core.setDspNode(a.optInt("node"), a.optInt("level")), rid); return;
            case "dspPreset": // 按名称应用 DSP 预设
                // A missing preset name falls back to "off".
                runMain(() -> core.applyDspPreset(a.optString("name", "off")), rid); return;
            case "dspEnabled": // 开/关 DSP 链
                runMain(() -> core.setDspEnabled(a.optBoolean("on")), rid); return;
            // Addresses not starting with "http" are reported as local and reachable with 0 ms,
            // without a request. Otherwise ok is true for any status from 1 to 499: a 403 or 404
            // counts as reachable, while 503 or a code of 0 does not. Exceptions report the
            // elapsed time and the message.
            case "probeUrl": {  // 可达性探测：GET 请求 + 耗时 → {ok, ms, status}
                final String u = a.optString("url");
                POOL.execute(() -> {
                    long t0 = System.currentTimeMillis();
                    try {
                        if (!u.startsWith("http")) {
                            // 非 http 地址视为本地，直接可达
                            JSONObject lo = new JSONObject().put("ok", true).put("ms", 0).put("local", true);
                            main.post(() -> result(rid, lo));
                            return;
                        }
                        Http.Resp resp = Http.req("GET", u, null, null);
                        long ms = System.currentTimeMillis() - t0;
                        JSONObject jr = new JSONObject().put("ok", resp.code > 0 && resp.code < 500).put("ms", ms).put("status", resp.code);
                        main.post(() -> result(rid, jr));
                    } catch (Exception e) {
                        long ms = System.currentTimeMillis() - t0;
                        JSONObject jr = new JSONObject();
                        try { jr.put("ok", false).put("ms", ms).put("error", String.valueOf(e.getMessage())); } catch (Exception ig) {}
                        main.post(() -> result(rid, jr));
                    }
                });
                return; }
            // Runs on the main thread as a FAST action. The preference is saved before
            // applyTranscodeNow, and a failure in applying it still answers ok.
            case "setTranscode":
                Prefs.setTranscode(a.optString("mode", "off"));
                // 立即应用新的转码模式
                try { core.applyTranscodeNow(); } catch (Throwable ignore) {}
                result(rid, new JSONObject().put("ok", true));
                return;
            case "setCache":
                // A missing "bytes" field is stored as -1.
                Prefs.setCacheBytes(a.optLong("bytes", -1));
                // Reapplies the cache settings right away, so the new limit needs no restart.
                Preload.get(ctx).applyCacheConfig();   // 就地应用新的缓存配置
                result(rid, new JSONObject().put("ok", true)); return;
            // Both settings commands answer ok as soon as startActivity was tried, even if it
            // failed.
            case "notificationSettings":
                openNotifSettings();
                result(rid, new JSONObject().put("ok", true)); return;
            case "appSettings":
                openAppSettings();
                result(rid, new JSONObject().put("ok", true)); return;

            // ---- 本地导入（SAF）----
            case "scanCues": {
                // A folder picker needs an Activity. The request id is stored before the picker is
                // posted, and cleared again if starting it throws, so onCueTreeResult answers only
                // real picker results. On SDK 26+ the last saved tree is offered as the starting
                // folder.
                if (!(ctx instanceof Activity)) { result(rid, new JSONObject().put("ok", false).put("error", "context")); return; }
                final Activity act = (Activity) ctx;
                pendingCueId = rid;
                main.post(() -> { try {
                    Intent it = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                    it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                    if (android.os.Build.VERSION.SDK_INT >= 26) {
                        String saved = Prefs.cueTree();
                        if (!saved.isEmpty()) try { it.putExtra(android.provider.DocumentsContract.EXTRA_INITIAL_URI, android.net.Uri.parse(saved)); } catch (Throwable ig) {}
                    }
                    act.startActivityForResult(it, REQ_CUE_TREE);
                } catch (Throwable t) { pendingCueId = null; result(rid, err(t)); } });
                return; }
            case "localDirs": {
                // With permission, the query runs right here on the POOL thread. Without it, the
                // request is parked and the dialog is requested only when the map was empty: two
                // calls before the user answers give one dialog and two results later.
                if (hasAudioPerm()) { try { result(rid, queryLocalDirs()); } catch (Throwable t) { result(rid, err(t)); } }
                else { boolean ask; synchronized (pendingLocals) { ask = pendingLocals.isEmpty(); pendingLocals.put(rid, new PendingLocal("", "", true)); } if (ask) requestAudioPerm(); }
                return; }
            case "localAudio": {
                // recursive defaults to true, and q and dir default to empty, which means no
                // filter.
                final String lq = a.optString("q", ""), ldir = a.optString("dir", ""); final boolean lrec = a.optBoolean("recursive", true);
                if (hasAudioPerm()) { try { result(rid, queryLocalAudio(lq, ldir, lrec)); } catch (Throwable t) { result(rid, err(t)); } }
                else { boolean ask; synchronized (pendingLocals) { ask = pendingLocals.isEmpty(); pendingLocals.put(rid, new PendingLocal(lq, ldir, false, lrec)); } if (ask) requestAudioPerm(); }
                return; }
            case "localBrowse": // 目录树浏览
                // Delegates directory browsing to LocalFs with the key from the page, and any
                // failure becomes an err() reply.
                try { result(rid, LocalFs.browse(ctx, a.optString("key", ""))); }
                catch (Throwable t) { result(rid, err(t)); }
                return;
            case "localFolderSongs": try {
                result(rid, LocalFs.folderSongs(ctx, a.optString("key", ""), a.optBoolean("recursive", false)));
            } catch (Throwable t) { result(rid, err(t)); } return;
            // Answers ok at once, before the posted settings page opens. On SDK 30+ it opens the
            // all-files access page for this package, falls back to the app details page on older
            // versions, and retries a generic action if the start throws.
            case "localGrantAll": // 跳「所有文件访问」授权页（Android 11+ 直开系统页；更早回退应用详情）
                main.post(() -> {
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            Intent it = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                                    Uri.parse("package:" + ctx.getPackageName()));
                            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            ctx.startActivity(it);
                        } else {
                            openAppSettings();
                        }
                    } catch (Throwable t) {
                        try { Intent it = new Intent("android.settings.MANAGE_ALL_FILES_ACCESS_PERMISSION");
                              it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); ctx.startActivity(it); }
                        catch (Throwable ig) {}
                    }
                });
                result(rid, new JSONObject().put("ok", true));
                return;
            // The flow mirrors scanCues, but stores the id in pendingFsId and uses REQ_FS_TREE. It
            // offers the same saved tree from Prefs.cueTree as the starting folder, and
            // onFsTreeResult saves to that same preference, so both pickers remember one shared
            // folder.
            case "localPickTree": { // 本地目录授权（SAF 树授权，持久化）
                if (!(ctx instanceof Activity)) { result(rid, err(new Exception("context"))); return; }
                final Activity ftAct = (Activity) ctx;
                pendingFsId = rid;
                main.post(() -> { try {
                    Intent it = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                    it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                    if (android.os.Build.VERSION.SDK_INT >= 26) {
                        String saved = Prefs.cueTree();
                        if (!saved.isEmpty()) try { it.putExtra(android.provider.DocumentsContract.EXTRA_INITIAL_URI, android.net.Uri.parse(saved)); } catch (Throwable ig) {}
                    }
                    ftAct.startActivityForResult(it, REQ_FS_TREE);
                } catch (Throwable t) { pendingFsId = null; result(rid, err(t)); } });
                return; }
            // The method is upper-cased and defaults to GET. Headers with empty values are
            // dropped. The authx header is computed on this thread from the method, URL and body
            // exactly as they will be sent. The request runs on POOL, only http and https URLs are
            // accepted, and an empty body is sent as no body.
            case "mvHttp": { // 原生代发 HTTP 请求（method/url/headers/body），可选附加 authx 头
                final String mmethod = a.optString("method", "GET").toUpperCase();
                final String murl = a.optString("url", "");
                final String mbody = a.optString("body", "");
                final boolean authx = a.optBoolean("authx", false);
                final java.util.Map<String, String> mhdrs = new java.util.HashMap<String, String>();
                try { org.json.JSONObject jh = a.optJSONObject("headers"); if (jh != null) {
                    for (java.util.Iterator<String> it = jh.keys(); it.hasNext(); ) { String k = it.next(); String v = jh.optString(k, ""); if (!v.isEmpty()) mhdrs.put(k, v); } } } catch (Throwable ig) {}
                if (authx) mhdrs.put("authx", FnosAdapter.authx(mmethod, murl, mbody));
                POOL.execute(() -> {
                    try {
                        if (!murl.startsWith("http://") && !murl.startsWith("https://")) throw new Exception("影视服务地址无效");
                        Http.Resp mr = Http.req(mmethod, murl, mhdrs, mbody.isEmpty() ? null : mbody);
                        JSONObject mres = new JSONObject().put("ok", mr.ok()).put("code", mr.code).put("body", mr.body == null ? "" : mr.body);
                        main.post(() -> result(rid, mres));
                    } catch (Exception e) {
                        main.post(() -> result(rid, err(e)));
                    }
                });
                return; }
            // A missing cfg is replaced by an empty object, and the browse runs on POOL with its
            // result posted back.
            case "mvBrowse": {  // 影视库浏览，在 IO 线程执行
                final org.json.JSONObject cfg = a.optJSONObject("cfg");
                final String bpath = a.optString("path", "");
                POOL.execute(new Runnable() { @Override public void run() {
                    try { final JSONObject r = MvLibrary.browse(cfg == null ? new JSONObject() : cfg, bpath);
                          main.post(new Runnable() { @Override public void run() { result(rid, r); } }); }
                    catch (Throwable t) { main.post(new Runnable() { @Override public void run() { result(rid, err(t)); } }); }
                } });
                return; }
            // Uses ServerAdapter.active() rather than core.adapter(). FolderMedia.scan gets the
            // directory listing plus callbacks for reading cue text and resolving original stream
            // URLs. The reply is flattened to found, coverArt and lyricText, and the cue fields
            // are added only when a cue was found.
            case "scanServerCues": { // 服务器目录：扫描 cue + 音频 + 封面/歌词
                final String coverPrefix = "img:";
                final String sfid = a.optString("folderId");
                ServerAdapter sa = com.fenrilio.zcxmusic.ServerAdapter.active();
                if (sa == null) { result(rid, err(new Exception("未连接服务器"))); }
                else POOL.execute(() -> {
                    try {
                        JSONObject res = com.fenrilio.zcxmusic.FolderMedia.scan(sa.listDirectory(sfid), new com.fenrilio.zcxmusic.FolderMedia.TextReader() {
                            @Override public String read(String id) throws Exception { return sa.readCueText(id); }
                        }, new com.fenrilio.zcxmusic.FolderMedia.StreamResolver() {
                            @Override public String url(String id) { return sa.streamOriginalUrl(id); }
                        }, coverPrefix);
                        JSONObject cue = res.optJSONObject("cue");
                        JSONObject qr = new JSONObject();
                        qr.put("found", cue != null);
                        qr.put("coverArt", res.optString("coverId", ""));
                        qr.put("lyricText", res.optString("lyricText", ""));
                        if (cue != null) {
                            qr.put("cueName", cue.optString("name"));
                            qr.put("cueText", cue.optString("text"));
                            qr.put("audioId", cue.optString("audioId"));
                            qr.put("audioUrl", cue.optString("audioUrl"));
                            qr.put("audioName", cue.optString("audioName"));
                        }
                        main.post(() -> result(rid, qr));
                    } catch (Exception e) {
                        main.post(() -> result(rid, err(e)));
                    }
                });
                return;
            }
            // Reads any file id through readCueText on POOL and returns its text under "text".
            case "readTextFile": { // 读取服务器上的文本文件
                final String rdid = a.optString("id");
                ServerAdapter ra = com.fenrilio.zcxmusic.ServerAdapter.active();
                if (ra == null) { result(rid, err(new Exception("未连接服务器"))); }
                else POOL.execute(() -> {
                    try {
                        String txt = ra.readCueText(rdid);
                        JSONObject tr = new JSONObject().put("ok", true).put("text", txt);
                        main.post(() -> result(rid, tr));
                    } catch (Exception e) {
                        main.post(() -> result(rid, err(e)));
                    }
                });
                return;
            }
            // The whole download runs on this POOL thread and is held in memory before saving. The
            // user gets a toast for both success and failure, and the page gets a reply either
            // way.
            case "download": { // 下载原文件到系统「下载/zcxmusic」
                final String dlId = a.optString("id", "");
                final String dlTitle = a.optString("title", "song");
                final String dlArtist = a.optString("artist", "");
                final String dlSuffix = a.optString("suffix", "");
                final ServerAdapter dla = core.adapter();
                if (dla == null) { result(rid, err(new Exception("未登录，无法下载"))); return; }
                try {
                    // An empty or null raw-file URL means this adapter cannot supply the original
                    // file.
                    String dlUrl = dla.rawFileUrl(dlId);
                    if (dlUrl == null || dlUrl.isEmpty()) { result(rid, err(new Exception("该服务器不支持下载"))); return; }
                    byte[] data = Http.bytes(dlUrl);
                    if (data == null || data.length == 0) { result(rid, err(new Exception("下载失败：空文件或需要认证"))); return; }
                    final String dlName = buildDownloadName(dlTitle, dlArtist, dlSuffix, dlUrl);
                    saveToDownloads(dlName, mimeOf(dlName), data);
                    main.post(() -> toast("已下载：" + dlName));
                    result(rid, new JSONObject().put("ok", true).put("name", dlName).put("bytes", data.length));
                } catch (Exception e) {
                    final String dlMsg = e.getMessage() == null ? "下载出错" : e.getMessage();
                    main.post(() -> toast("下载失败：" + dlMsg));
                    result(rid, err(e));
                }
                return; }

            // ---- 歌词 ----
            case "lyricMatch": {
                // The server index is normalized, with 1 as the default. Each candidate id is
                // tagged with the server through LyricSources.tag, which lets lyricGet work from
                // the id alone. Only five fields of each hit are passed to the page.
                final String mq = a.optString("query", "");
                final int server = LyricSources.normalize(a.optInt("server", 1));
                try {
                    JSONArray hits = LyricSources.search(server, mq);
                    JSONObject r = new JSONObject();
                    r.put("ok", true);
                    r.put("server", server);
                    r.put("source", LyricSources.name(server));
                    r.put("query", mq);
                    r.put("count", hits.length());
                    JSONArray cand = new JSONArray();
                    for (int i = 0; i < hits.length(); i++) {
                        JSONObject h = hits.getJSONObject(i);
                        cand.put(new JSONObject()
                                .put("id", LyricSources.tag(server, h.optString("id", "")))
                                .put("name", h.optString("name", ""))
                                .put("artists", h.optString("artists", ""))
                                .put("album", h.optString("album", ""))
                                .put("duration", h.optInt("duration", 0)));
                    }
                    r.put("candidates", cand);
                    result(rid, r);
                } catch (Exception e) { result(rid, err(e)); }
                return;
            }
            // ok is true only when non-empty lyric text came back; a null result is sent as an
            // empty lrc string.
            case "lyricGet": {
                final String id = a.optString("id", "");
                try {
                    String lrc = LyricSources.getLrc(id);
                    JSONObject jr = new JSONObject();
                    jr.put("ok", lrc != null && !lrc.isEmpty());
                    jr.put("lrc", lrc == null ? "" : lrc);
                    result(rid, jr);
                } catch (Exception e) { result(rid, err(e)); }
                return;
            }

            // Transcoding counts as available when transcodeParams(320) returns non-null. No
            // active adapter, or an exception, counts as unavailable, and the tip text is chosen
            // to match.
            case "formatSupport": { // 服务器是否提供转码 + 对应提示
                boolean hasTc = false;
                com.fenrilio.zcxmusic.ServerAdapter tca = com.fenrilio.zcxmusic.ServerAdapter.active();
                if (tca != null) try { hasTc = tca.transcodeParams(320) != null; } catch (Throwable ig) {}
                result(rid, new JSONObject().put("ok", true)
                        .put("transcode", hasTc)
                        .put("tip", hasTc ? "已向服务器请求 MP3 转码流；高位深/浮点 WAV 会自动回退转码。若仍无声，请在「设置-系统-转码播放」开启，或转成 16bit PCM WAV / FLAC"
                                : "当前连接方式没有服务端转码能力，请把 APE/WMA 转成 FLAC/MP3，高位深或浮点 WAV 请转成 16bit PCM WAV，或改用 Navidrome/Subsonic 连接")); return; }
            // The snapshot is taken on the main thread, then Report.send runs on a new thread
            // named "zcx-report", so the network work blocks neither main nor POOL.
            case "sendReport": // 在后台线程发送故障报告
                main.post(() -> {
                    JSONObject snap;
                    try { snap = core.snapshot(); } catch (Throwable t) { snap = new JSONObject(); }
                    final String fid = a.optString("folderId", "");
                    final String fname = a.optString("folderName", "");
                    final JSONObject snapFinal = snap;
                    new Thread(() -> {
                        try { result(rid, Report.send(ctx, snapFinal, fid, fname)); }
                        catch (Throwable t) { result(rid, err(t)); }
                    }, "zcx-report").start();
                }); return;
            // Runs on POOL because coverColor may download an image. With a colour, "a" is the
            // average colour and "b" is that colour scaled to 68 %; without one, "a" is JSON null
            // and there is no "b".
            case "coverColor": { // 封面主色 → {a 顶色, b 暗化底色}
                String hex = coverColor(a.optString("id"));
                JSONObject cr = new JSONObject();
                if (hex != null) { cr.put("a", hex); cr.put("b", shade(hex, 0.68)); } else { cr.put("a", JSONObject.NULL); }
                result(rid, cr); return; }
            // Tries the primary page, then the backup, and fails with "all-sources-unavailable"
            // only when both return null. hasUpdate needs a strictly greater remote versionCode,
            // and a failed local lookup leaves curCode at 0, so any remote code above 0 then
            // counts as an update.
            case "checkUpdate": // 拉取更新页解析版本，与当前 versionCode 比较
                try {
                    JSONObject upObj = fetchUpdatePage(UPD_PRIMARY_PAGE, UPD_PRIMARY_BASE, "primary");
                    if (upObj == null) upObj = fetchUpdatePage(UPD_BACKUP_PAGE, UPD_BACKUP_BASE, "backup");
                    if (upObj == null) {
                        result(rid, new JSONObject().put("ok", false).put("error", "all-sources-unavailable"));
                        return;
                    }
                    int curCode = 0;
                    try {
                        android.content.pm.PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
                        curCode = pi.versionCode;
                    } catch (Throwable ignore) {}
                    boolean hasUpd = upObj.getInt("versionCode") > curCode;
                    upObj.put("hasUpdate", hasUpd);
                    upObj.put("currentVersionCode", curCode);
                    result(rid, upObj);
                } catch (Throwable t) {
                    try { result(rid, new JSONObject().put("ok", false).put("error", t.getMessage())); } catch (Exception ignore) {}
                }
                return;
            // Returns the stored session as loaded by MvSession under "json".
            case "mvSessionGet": // 读取影视播放会话
                try { result(rid, new JSONObject().put("ok", true).put("json", com.fenrilio.zcxmusic.MvSession.load(ctx))); }
                catch (Exception e) { result(rid, err(e)); }
                return;
            // A missing json field saves an empty string.
            case "mvSessionSet": { // 写入影视播放会话
                final String mvsJson = a.optString("json", "");
                try { com.fenrilio.zcxmusic.MvSession.save(ctx, mvsJson); result(rid, new JSONObject().put("ok", true)); }
                catch (Exception e) { result(rid, err(e)); }
                return; }
            // Always fails, with a message asking the user to type the folder path instead.
            case "mvPickDir": // 安卓端不支持选目录，提示手填路径
                result(rid, new JSONObject().put("ok", false).put("error", "安卓请直接填写影片文件夹路径（留空 = 默认影片目录）")); return;
            case "mvOpen": { // 在独立的 MvActivity 中打开影视页面
                final String murl = a.optString("url", "");
                final String mtitle = a.optString("title", "MV");
                final String mtype = a.optString("type", "fnos");
                main.post(() -> {
                    try {
                        if (!murl.startsWith("http://") && !murl.startsWith("https://")) throw new Exception("影视服务地址无效");
                        Intent it = new Intent(ctx, MvActivity.class);
                        it.putExtra("url", murl); it.putExtra("title", mtitle); it.putExtra("type", mtype);
                        it.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK); ctx.startActivity(it);
                        result(rid, new JSONObject().put("ok", true));
                    } catch (Throwable t) { result(rid, err(t)); }
                }); return; }
            // Copies the playback fields into Intent extras for MvPlayerActivity. headers defaults
            // to "{}", and subs and eps default to empty strings.
            case "mvPlay": { // 在独立的 MvPlayerActivity 中播放
                final String pUrl = a.optString("url", "");
                final String pFb = a.optString("fallback", "");
                final String pTitle = a.optString("title", "MV");
                final String pHdr = a.optString("headers", "{}");
                final String pSubs = a.optString("subs", "");
                // 选集数组过大时裁剪：最多 120 集，只保留 n/u，字幕 s 置空
                String pEpsRaw = a.optString("eps", "");
                // Only an eps string longer than 131072 characters is rebuilt, which keeps the
                // Intent extras small: large extras can exceed the binder transaction limit. For
                // example, 300 episodes in 200000 characters become the first 120 entries with
                // only n and u, with s set to the string "[]". Entries that are not objects are
                // skipped, and unparseable input becomes "[]".
                if (pEpsRaw.length() > 131072) {   // 不超过 128KB 时原样传递
                    try {
                        org.json.JSONArray oe = new org.json.JSONArray(pEpsRaw);
                        org.json.JSONArray na = new org.json.JSONArray();
                        int lim = Math.min(oe.length(), 120);
                        for (int ei = 0; ei < lim; ei++) {
                            JSONObject ep = oe.optJSONObject(ei);
                            if (ep == null) continue;
                            na.put(new JSONObject().put("n", ep.optString("n", "")).put("u", ep.optString("u", "")).put("s", "[]"));
                        }
                        pEpsRaw = na.toString();
                    } catch (Throwable te) { pEpsRaw = "[]"; }
                }
                final String pEps = pEpsRaw;
                // ep defaults to -1 and position to 0 ms when the page omits them.
                final int pEp = a.optInt("ep", -1);
                // 续播位置 ms（默认 0）
                final long pPos = a.optLong("position", 0);
                main.post(() -> {
                    try {
                        if (!pUrl.startsWith("http://") && !pUrl.startsWith("https://")) throw new Exception("播放地址无效");
                        Intent it = new Intent(ctx, com.fenrilio.zcxmusic.MvPlayerActivity.class);
                        it.putExtra("url", pUrl); it.putExtra("fallback", pFb); it.putExtra("title", pTitle);
                        it.putExtra("headers", pHdr); it.putExtra("subs", pSubs);
                        it.putExtra("eps", pEps); it.putExtra("ep", pEp);
                        it.putExtra("position", pPos);
                        it.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK); ctx.startActivity(it);
                        result(rid, new JSONObject().put("ok", true));
                    } catch (Throwable t) { result(rid, err(t)); }
                }); return; }
            // Starts the subnet scan; its reply comes later from the POOL task.
            case "scanLan":
                scanLan(rid); return;
            default:
                // Unknown actions are logged and answered with an error, so the page's pending
                // request is still settled.
                Log.w("ZXM", "unknown action " + action);
                result(rid, err(new IllegalArgumentException("未知命令: " + action)));
        }
    }

    /**
     * A no-argument task for runMain. runMain posts it to the main thread, runs it, and replies
     * {"ok":true}, or err() if it throws an Exception. For FAST actions this is a second post
     * queued behind earlier main-thread work, so their order matches call order.
     */
    private interface Act { void run(); }
    private void runMain(Act act, String rid) {
        main.post(() -> {
            try { act.run(); result(rid, ok()); } catch (Exception e) { result(rid, err(e)); }
        });
    }

    // ---- 更新检查：主源失败时切备源 ----
    private static final String UPD_PRIMARY_PAGE = "https://apk-primary.example/?sharecode=SHARE_CODE_PLACEHOLDER";
    /**
     * Base URLs used to resolve relative .apk links found on the matching update page.
     */
    private static final String UPD_PRIMARY_BASE = "https://apk-primary.example/";
    private static final String UPD_BACKUP_PAGE = "https://apk-backup.example:9443/";
    private static final String UPD_BACKUP_BASE = "https://apk-backup.example:9443/";

    // 拉取更新页+解析版本信息+构建 apkUrl；任一环节失败返回 null（由调用方切备源）
    private JSONObject fetchUpdatePage(String pageUrl, String baseUrl, String src) {
        try {
            // Appends a current-millis "_" parameter so caches do not return an old page, joining
            // with "&" when the URL already has a query and "?" otherwise. Two timeout values are
            // passed, and an empty body counts as this source being unavailable.
            byte[] pageBytes = Http.bytes(pageUrl + (pageUrl.contains("?") ? "&_=" : "?_=") + System.currentTimeMillis(), null, 6000, 8000);
            if (pageBytes == null || pageBytes.length == 0) return null;   // 空响应=该源不可用
            String html = new String(pageBytes, java.nio.charset.StandardCharsets.UTF_8);
            // Takes the first "versionCode" followed by optional whitespace and digits:
            // "versionCode 57" gives 57. A number too large for int fails to parse, leaves
            // remoteCode null, and marks the source unavailable.
            java.util.regex.Matcher vcm = java.util.regex.Pattern.compile("versionCode\\s*(\\d+)").matcher(html);
            Integer remoteCode = null;
            if (vcm.find()) { try { remoteCode = Integer.parseInt(vcm.group(1)); } catch (Exception ig) {} }
            if (remoteCode == null) return null;   // 页面无 versionCode，视为该源不可用
            // The first "v" followed by three dotted numbers: "v1.2.3" gives "1.2.3". It is
            // optional and becomes "" when absent.
            java.util.regex.Matcher vnm = java.util.regex.Pattern.compile("v(\\d+\\.\\d+\\.\\d+)").matcher(html);
            String remoteName = vnm.find() ? vnm.group(1) : null;
            // The first href whose value contains ".apk", with the non-greedy match stopping at
            // the closing quote.
            java.util.regex.Matcher apm = java.util.regex.Pattern.compile("href=\"([^\"]+?\\.apk[^\"]*)\"").matcher(html);
            String apkPath = apm.find() ? apm.group(1) : null;
            JSONObject uo = new JSONObject();
            uo.put("ok", true);
            uo.put("versionName", remoteName == null ? "" : remoteName);
            uo.put("versionCode", remoteCode);
            uo.put("source", src);
            uo.put("pageUrl", pageUrl);
            // Absolute links are kept as they are. A relative one is joined to baseUrl without its
            // leading slash, so "/files/a.apk" becomes baseUrl + "files/a.apk". With no link,
            // apkUrl falls back to the page URL itself.
            String apkUrl = apkPath == null ? pageUrl : (apkPath.startsWith("http") ? apkPath
                    : baseUrl + (apkPath.startsWith("/") ? apkPath.substring(1) : apkPath));
            uo.put("apkUrl", apkUrl);
            return uo;
        } catch (Throwable t) {
            Log.w("ZXM", "checkUpdate " + src + " unavailable: " + t);
            return null;
        }
    }

    /**
     * JSONObject.put declares a checked exception, so the catch returns an empty object to keep
     * the method free of throws clauses.
     */
    private JSONObject ok() { try { return new JSONObject().put("ok", true); } catch (Exception e) { return new JSONObject(); } }

    private JSONObject foundFalse() { try { return new JSONObject().put("found", false); } catch (Exception e) { return new JSONObject(); } }

    /**
     * A null exception message becomes a generic error text, so "error" is always a string.
     */
    private JSONObject err(Throwable t) {
        try { return new JSONObject().put("ok", false).put("error", t.getMessage() == null ? "错误" : t.getMessage()); }
        catch (Exception e) { return new JSONObject(); }
    }

    /** 原生 toast（任意线程可调，内部切主线程） */
    private void toast(final String msg) {
        // A null message is shown as empty text; the toast is posted to the main thread so any
        // caller thread may use this.
        final String m = msg == null ? "" : msg;
        main.post(() -> { try { Toast.makeText(ctx, m, Toast.LENGTH_SHORT).show(); } catch (Throwable ig) {} });
    }

    // ---- 下载到系统「下载/zcxmusic」 ----

    // 扩展名→MIME
    private String mimeOf(String name) {
        String ext = "";
        int dot = name.lastIndexOf('.');
        if (dot >= 0) ext = name.substring(dot + 1).toLowerCase();
        switch (ext) {
            case "ape":  return "audio/x-monkeys-audio";
            case "wma":  return "audio/x-ms-wma";
            case "alac": return "audio/x-matroska";
            case "flac": return "audio/flac";
            case "mp3":  return "audio/mpeg";
            case "m4a":  return "audio/mp4";
            case "aac":  return "audio/aac";
            case "wav":  return "audio/wav";
            case "ogg": case "opus": return "audio/ogg";
            case "mka":  return "audio/x-matroska";
            case "mp4":  return "video/mp4";
            default:     return "audio/*";
        }
    }
    // 拼文件名：title[ - artist].suffix（禁用字符 → _）；suffix 为空时取 URL 扩展名，仍无效则用 mp3
    private String buildDownloadName(String title, String artist, String suffix, String url) {
        // Example: title "A/B", artist "C", no suffix, and a URL ending "stream.flac?x=1" give
        // "A_B - C.flac". The query is cut off before looking for the last dot. If the only dot in
        // the URL is in the host name, the text after it contains "/" and fails the [a-z0-9]+
        // check, so the extension becomes mp3.
        String base = title == null ? "song" : title.trim();
        if (artist != null && !artist.trim().isEmpty()) base = base + " - " + artist.trim();
        // Replaces characters that are not allowed in file names with "_". If the name is then
        // empty, "song" is used.
        base = base.replaceAll("[\\\\/:*?\"<>|]", "_").trim();
        if (base.isEmpty()) base = "song";
        String ext = suffix == null ? "" : suffix.trim().toLowerCase();
        if (ext.isEmpty()) {
            try {
                String p = url;
                int q = p.indexOf('?'); if (q >= 0) p = p.substring(0, q);
                int d = p.lastIndexOf('.');
                if (d >= 0) ext = p.substring(d + 1).toLowerCase();
            } catch (Throwable ignore) {}
        }
        if (ext.isEmpty() || !ext.matches("[a-z0-9]+")) ext = "mp3";
        return base + "." + ext;
    }
    // 写入系统「下载/zcxmusic/」：Android 10+ 走 MediaStore，低版本落公共 Download 目录 + 触发 MediaScan
    private void saveToDownloads(String fileName, String mime, byte[] data) throws Exception {
        android.content.ContentResolver cr = ctx.getContentResolver();
        // On SDK 29+ the entry is inserted into MediaStore Downloads with IS_PENDING=1, written,
        // then updated to IS_PENDING=0, so other apps do not see a half-written file.
        if (Build.VERSION.SDK_INT >= 29) {
            android.content.ContentValues cv = new android.content.ContentValues();
            cv.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            cv.put(MediaStore.MediaColumns.MIME_TYPE, mime);
            cv.put(MediaStore.MediaColumns.RELATIVE_PATH,
                    Environment.DIRECTORY_DOWNLOADS + "/zcxmusic");
            cv.put(MediaStore.MediaColumns.IS_PENDING, 1);
            android.net.Uri uri = cr.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
            if (uri == null) throw new Exception("无法创建下载文件");
            try (java.io.OutputStream out = cr.openOutputStream(uri)) { out.write(data); }
            cv.clear();
            cv.put(MediaStore.MediaColumns.IS_PENDING, 0);
            cr.update(uri, cv, null, null);
        } else {
            // Before SDK 29 the file goes straight into the public Download/zcxmusic folder, which
            // is created if missing.
            java.io.File dir = new java.io.File(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "zcxmusic");
            if (!dir.exists()) dir.mkdirs();
            java.io.File file = new java.io.File(dir, fileName);
            // Name clashes get numbered: if "x.mp3" exists, "x (1).mp3" is tried, then "x
            // (2).mp3", until a free name is found.
            if (file.exists()) { // 重名自动编号（避免覆盖）
                String nm = fileName; String ex = "";
                int d = nm.lastIndexOf('.');
                if (d >= 0) { ex = nm.substring(d); nm = nm.substring(0, d); }
                int n = 1; while (file.exists()) { file = new java.io.File(dir, nm + " (" + n + ")" + ex); n++; }
            }
            try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) { out.write(data); }
            // Asks the media scanner to index the new file so it shows up in media apps; scan
            // failures are ignored.
            try { MediaScannerConnection.scanFile(ctx, new String[]{file.getAbsolutePath()},
                    new String[]{mime}, null); } catch (Throwable ignore) {}
        }
    }

    // URL 编码（UTF-8）
    private static String encode(String s) {
        try { return java.net.URLEncoder.encode(s == null ? "" : s, "UTF-8"); }
        catch (Exception e) { return ""; }
    }

    // ---- 本地音频查询（MediaStore.Audio）----
    // 音频读权限（33+ 用 READ_MEDIA_AUDIO）
    private String audioPerm() {
        // SDK 33+ uses READ_MEDIA_AUDIO; older versions use READ_EXTERNAL_STORAGE.
        return Build.VERSION.SDK_INT >= 33 ? Manifest.permission.READ_MEDIA_AUDIO
                : Manifest.permission.READ_EXTERNAL_STORAGE;
    }
    /**
     * A context that is not an Activity always reports the permission as missing.
     */
    private boolean hasAudioPerm() {
        if (!(ctx instanceof Activity)) return false;
        return ((Activity) ctx).checkSelfPermission(audioPerm()) == PackageManager.PERMISSION_GRANTED;
    }
    private void requestAudioPerm() {
        if (!(ctx instanceof Activity)) return;
        final Activity act = (Activity) ctx;
        // The dialog is requested from the main thread, and the answer arrives later through
        // onLocalPermissionResult.
        main.post(() -> { try { act.requestPermissions(new String[]{audioPerm()}, REQ_LOCAL); } catch (Throwable ignore) {} });
    }

    // 本地查询挂起（等权限回调）
    private static final class PendingLocal { final String q, dir; final boolean dirs, recursive; PendingLocal(String q, String dir, boolean dirs){this(q,dir,dirs,true);} PendingLocal(String q, String dir, boolean dirs, boolean recursive){ this.q=q; this.dir=dir; this.dirs=dirs; this.recursive=recursive; } }

    // 权限回调：逐个完成挂起的本地查询
    public void onLocalPermissionResult(boolean granted) {
        // Invalidates the directory cache first, then copies and clears the parked requests under
        // the lock, so requests arriving during delivery start a new permission round. Queries run
        // on the caller's thread, and a denial answers each request with
        // {"ok":false,"denied":true}.
        LocalFs.invalidate();   // 权限变化 → 作废目录树缓存
        java.util.List<java.util.Map.Entry<String, PendingLocal>> items;
        synchronized (pendingLocals) { items = new java.util.ArrayList<java.util.Map.Entry<String, PendingLocal>>(pendingLocals.entrySet()); pendingLocals.clear(); }
        for (java.util.Map.Entry<String, PendingLocal> en : items) {
            String rid = en.getKey(); PendingLocal pl = en.getValue();
            try {
                if (!granted) { result(rid, new JSONObject().put("ok", false).put("denied", true)); continue; }
                result(rid, pl.dirs ? queryLocalDirs() : queryLocalAudio(pl.q, pl.dir, pl.recursive));
            } catch (Throwable t) { result(rid, err(t)); }
        }
    }

    // MediaStore.Audio 查询：dir=父目录前缀，q=标题模糊；返回 {songs:[{id,title,artist,album,duration,suffix,contentType,url}]}
    private JSONObject queryLocalAudio(String q, String dir, boolean recursive) throws Exception {
        // Selection example: dir "/sdcard/Music" becomes LIKE "/sdcard/Music/%", and a
        // non-recursive query also adds NOT LIKE "/sdcard/Music/%/%" to exclude subfolders. A
        // non-empty q adds a title LIKE "%q%". Rows are ordered by title, at most 800 are
        // returned, and durations go from ms to whole seconds (215500 becomes 215).
        JSONObject r = new JSONObject();
        JSONArray songs = new JSONArray();
        if (!(ctx instanceof Activity)) { r.put("ok", false).put("error", "context"); return r; }
        final Activity act = (Activity) ctx;
        Uri col = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String[] proj = {
                MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.MIME_TYPE,
                MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.SIZE,
                MediaStore.Audio.Media.DATA
        };
        // IS_MUSIC=1 keeps only entries that MediaStore flags as music.
        StringBuilder sel = new StringBuilder("(" + MediaStore.Audio.Media.IS_MUSIC + "=1)");
        java.util.List<String> args = new java.util.ArrayList<String>();
        if (dir != null && !dir.trim().isEmpty()) {
            String d = dir.trim().replace('\\', '/'); if (!d.endsWith("/")) d += "/";
            sel.append(" AND (").append(MediaStore.Audio.Media.DATA).append(" LIKE ?)"); args.add(d + "%");
            if (!recursive) {
                // 仅当前层：排除子目录里的曲（_data 再含 /）
                sel.append(" AND (").append(MediaStore.Audio.Media.DATA).append(" NOT LIKE ?)"); args.add(d + "%/%");
            }
        }
        if (q != null && !q.trim().isEmpty()) { sel.append(" AND (").append(MediaStore.Audio.Media.TITLE).append(" LIKE ?)"); args.add("%" + q.trim() + "%"); }
        String[] selArgs = args.isEmpty() ? null : args.toArray(new String[0]);
        String order = MediaStore.Audio.Media.TITLE + " ASC";
        // try-with-resources accepts a null cursor and skips closing it, and the null check inside
        // then leaves the song list empty.
        try (Cursor cur = act.getContentResolver().query(col, proj, sel.toString(), selArgs, order)) {
            if (cur != null) {
                int iId = cur.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
                int iTi = cur.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);
                int iAr = cur.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST);
                int iAl = cur.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM);
                int iDu = cur.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION);
                int iMi = cur.getColumnIndexOrThrow(MediaStore.Audio.Media.MIME_TYPE);
                int iDn = cur.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME);
                int n = 0;
                while (cur.moveToNext() && n < 800) { // 上限 800 曲
                    long aid = cur.getLong(iId);
                    Uri uri = android.content.ContentUris.withAppendedId(col, aid);
                    String mime = cur.getString(iMi); String dn = cur.getString(iDn);
                    JSONObject s = new JSONObject();
                    // The id gets a "local:" prefix, and url is the content URI built from the
                    // MediaStore _ID, so playback goes through the content resolver rather than
                    // the file path.
                    s.put("id", "local:" + aid).put("title", cur.getString(iTi)).put("artist", cur.getString(iAr))
                            .put("album", cur.getString(iAl)).put("duration", cur.getLong(iDu) / 1000)
                            .put("suffix", suffixOf(dn, mime)).put("contentType", mime)
                            .put("url", uri.toString());
                    songs.put(s); n++;
                }
            }
        }
        r.put("ok", true).put("songs", songs);
        return r;
    }

    // 取后缀：文件名 .x 优先，缺省从 MIME
    private static String suffixOf(String dispName, String mime) {
        // "song.FLAC" gives "flac". A name with no dot, or ending in a dot, falls back to the MIME
        // subtype: "audio/x-wav" gives "x-wav". With neither, the result is empty.
        if (dispName != null) {
            int dot = dispName.lastIndexOf('.');
            if (dot >= 0 && dot < dispName.length() - 1) return dispName.substring(dot + 1).toLowerCase();
        }
        if (mime != null && mime.contains("/")) {
            // audio/flac -> flac；audio/x-wav -> x-wav 取尾
            return mime.substring(mime.indexOf('/') + 1).toLowerCase();
        }
        return "";
    }

    // 文件夹列表：扫全局音频的 _data 父目录去重 → [{path,name,count}]
    private JSONObject queryLocalDirs() throws Exception {
        // Counts music files per direct parent directory: "/a/b/1.mp3" and "/a/b/2.mp3" give
        // {path:"/a/b", name:"b", count:2}. Files under nested folders count only toward their own
        // folder. Paths with no slash, or only a leading one, are skipped, and the list is sorted
        // case-insensitively.
        JSONObject r = new JSONObject(); JSONArray dirs = new JSONArray();
        if (!(ctx instanceof Activity)) { r.put("ok", false).put("error", "context"); return r; }
        final Activity act = (Activity) ctx;
        final Uri col = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        final String[] proj = { MediaStore.Audio.Media.DATA };
        final java.util.Map<String, Integer> dirCount = new java.util.LinkedHashMap<String, Integer>();
        String sel = "(" + MediaStore.Audio.Media.IS_MUSIC + "=1)";
        try (Cursor cur = act.getContentResolver().query(col, proj, sel, null, MediaStore.Audio.Media.DATA + " ASC")) {
            if (cur != null) {
                int iDa = cur.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
                while (cur.moveToNext()) {
                    String p = cur.getString(iDa); if (p == null || p.isEmpty()) continue;
                    int slash = p.lastIndexOf('/'); if (slash <= 0) continue;
                    String d = p.substring(0, slash);
                    Integer c = dirCount.get(d); dirCount.put(d, c == null ? 1 : c + 1);
                }
            }
        }
        java.util.List<String> keys = new java.util.ArrayList<String>(dirCount.keySet());
        java.util.Collections.sort(keys, String.CASE_INSENSITIVE_ORDER);
        for (String p : keys) {
            int slash = p.lastIndexOf('/'); String nm = (slash >= 0 && slash < p.length() - 1) ? p.substring(slash + 1) : p;
            JSONObject d = new JSONObject(); d.put("path", p).put("name", nm).put("count", dirCount.get(p)); dirs.put(d);
        }
        r.put("ok", true).put("dirs", dirs);
        return r;
    }

    // ---- SAF 树授权回调 ----
    public void onFsTreeResult(Uri uri) {
        // The pending id is taken and cleared first, so a second callback for the same picker is
        // ignored. A null uri means the user cancelled. A failure to take the persistable
        // permission is ignored, and the tree is still saved and answered with its LocalFs key and
        // last path segment.
        String rid = this.pendingFsId;
        this.pendingFsId = null;
        if (rid == null) return;
        if (uri == null) {
            try { result(rid, new JSONObject().put("ok", false).put("canceled", true)); } catch (Exception ignore) {}
            return;
        }
        try { ctx.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION); } catch (Throwable ignore) {}
        try {
            Prefs.saveCueTree(uri.toString());
            LocalFs.invalidate();
            result(rid, new JSONObject().put("ok", true).put("key", LocalFs.safRootKey(uri))
                    .put("name", uri.getLastPathSegment()));
        } catch (Throwable t) { result(rid, err(t)); }
    }

    // 回到前台：作废目录树缓存并通知页面
    public void onFsResume() {
        // Drops the cached directory tree and sends an "fsperm" event so the page can reload after
        // permissions may have changed.
        LocalFs.invalidate();
        emit("fsperm", "{}");
    }

    public void onCueTreeResult(Uri uri) {
        // The same id handling as onFsTreeResult. After saving the tree, the slow recursive cue
        // scan runs on POOL, and result() posts the answer back.
        String rid = this.pendingCueId;
        this.pendingCueId = null;
        if (rid == null) return;
        if (uri == null) {
            try { result(rid, new JSONObject().put("ok", false).put("canceled", true)); } catch (Exception ignore) {}
            return;
        }
        try { ctx.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION); } catch (Throwable ignore) {}
        Prefs.saveCueTree(uri.toString());
        POOL.execute(() -> {
            try { result(rid, scanCuesTree(uri)); }
            catch (Throwable t) { result(rid, err(t)); }
        });
    }

    // 在授权目录树下查找 .cue，并为每个 cue 匹配同目录的音频文件
    private JSONObject scanCuesTree(Uri tree) throws Exception {
        // A depth-first walk using explicit stacks. The root is level 0, and subfolders are pushed
        // only while their level is below 7, so level 6 is the deepest folder listed. The limits
        // of 200 cues and 3000 folders are checked before each folder, so the last folder listed
        // can take the cue count past 200.
        JSONArray cues = new JSONArray();
        String rootId = DocumentsContract.getTreeDocumentId(tree);
        List<CueHit> hits = new ArrayList<CueHit>();
        Deque<String> stack = new ArrayDeque<String>();
        // levels is pushed and popped together with stack, so each popped folder gets its own
        // depth back.
        Deque<Integer> levels = new ArrayDeque<Integer>();   // 与 stack 并行：每个目录自己的深度
        stack.push(rootId);
        levels.push(0);
        int level = 0, dirCount = 0;
        while (!stack.isEmpty() && level <= 7 && hits.size() < 200 && dirCount < 3000) {
            String dirId = stack.pop();
            level = levels.pop();
            int nextLevel = level + 1;
            Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, dirId);
            try (Cursor cur = ctx.getContentResolver().query(children,
                    new String[]{"document_id", "_display_name", "mime_type"}, null, null, null)) {
                // A folder that cannot be listed is skipped, and exceptions are logged so one bad
                // folder does not end the scan.
                if (cur == null) continue;
                int iId = cur.getColumnIndexOrThrow("document_id");
                int iName = cur.getColumnIndexOrThrow("_display_name");
                int iMime = cur.getColumnIndexOrThrow("mime_type");
                while (cur.moveToNext()) {
                    String docId = cur.getString(iId);
                    String name = cur.getString(iName);
                    if (name == null) name = "";
                    // The standard DocumentsContract MIME type for folders; only names ending in
                    // ".cue" (any case) become hits, and the parent folder is recorded for the
                    // audio lookup.
                    if ("vnd.android.document/directory".equals(cur.getString(iMime))) {
                        dirCount++;
                        if (nextLevel < 7) { stack.push(docId); levels.push(nextLevel); }
                    } else if (name.toLowerCase().endsWith(".cue")) {
                        hits.add(new CueHit(dirId, docId, name));
                    }
                }
            } catch (Throwable t) {
                Log.w("ZXM", "cue scan dir fail", t);
            }
        }
        // Second pass: each cue is read and its folder listed again, with names lower-cased as
        // keys. If two names differ only by case, the later one wins. An empty cue, or no audio
        // match, drops that cue.
        for (CueHit hit : hits) {
            try {
                String text = readDocText(tree, hit.cueDocId);
                if (text == null || text.trim().isEmpty()) continue;
                Uri siblings = DocumentsContract.buildChildDocumentsUriUsingTree(tree, hit.parentDirId);
                Map<String, DocInfo> byName = new HashMap<String, DocInfo>();
                try (Cursor cur = ctx.getContentResolver().query(siblings,
                        new String[]{"document_id", "_display_name", "mime_type"}, null, null, null)) {
                    if (cur != null) {
                        int iId = cur.getColumnIndexOrThrow("document_id");
                        int iName = cur.getColumnIndexOrThrow("_display_name");
                        int iMime = cur.getColumnIndexOrThrow("mime_type");
                        while (cur.moveToNext()) {
                            String name = cur.getString(iName);
                            if (name == null) name = "";
                            byName.put(name.toLowerCase(), new DocInfo(cur.getString(iId), cur.getString(iMime)));
                        }
                    }
                }
                // Three matching stages. Example: the cue says FILE "Album.wav" but the folder
                // holds "album.flac". Stage 1 misses because there is no album.wav; stage 2
                // compares base names ("album") and picks album.flac. Stage 1 keeps the cue's own
                // spelling, stages 2 and 3 return the lower-cased name, and stage 3 takes
                // whichever audio file the HashMap yields first.
                List<String> files = extractCueFiles(text);
                String audioName = null, audioId = null, audioMime = null;
                // 1) cue 里 FILE 指向的同名文件
                for (String f : files) {
                    DocInfo info = byName.get(f.toLowerCase());
                    if (info != null) { audioName = f; audioId = info.id; audioMime = info.mime; break; }
                }
                // 2) 主文件名相同的音频
                if (audioId == null && !files.isEmpty()) {
                    String want = baseName(files.get(0)).toLowerCase();
                    for (Map.Entry<String, DocInfo> e : byName.entrySet()) {
                        if (isAudio(e.getKey()) && baseName(e.getKey()).equals(want)) {
                            audioName = e.getKey(); audioId = e.getValue().id; audioMime = e.getValue().mime; break;
                        }
                    }
                }
                // 3) 同目录任意音频
                if (audioId == null) {
                    for (Map.Entry<String, DocInfo> e : byName.entrySet()) {
                        if (isAudio(e.getKey())) {
                            audioName = e.getKey(); audioId = e.getValue().id; audioMime = e.getValue().mime; break;
                        }
                    }
                }
                if (audioId == null) continue;
                Uri audioUri = DocumentsContract.buildDocumentUriUsingTree(tree, audioId);
                // The suffix comes from the matched name's last dot, lower-cased, or is empty when
                // there is none.
                String audioSuffix = audioName.contains(".") ? audioName.substring(audioName.lastIndexOf('.') + 1).toLowerCase() : "";
                JSONObject o = new JSONObject();
                // Removes a trailing ".cue" in any case to get the display name.
                o.put("name", hit.cueName.replaceAll("(?i)\\.cue$", ""));
                o.put("cueName", hit.cueName);
                o.put("audioName", audioName);
                o.put("audioUri", audioUri.toString());
                o.put("audioSuffix", audioSuffix);
                o.put("audioContentType", audioMime == null ? "" : audioMime);
                o.put("cueText", text);
                cues.put(o);
            } catch (Throwable t) {
                Log.w("ZXM", "cue build one fail", t);
            }
        }
        return new JSONObject().put("ok", true).put("cues", cues);
    }

    // 解析 cue 中的 FILE 行（双引号/单引号/无引号），去重保序
    static List<String> extractCueFiles(String cue) {
        // Lines are split on "\n", and trim removes a trailing "\r". The prefix check ignores
        // case, but the regex does not, so a line such as `file "x.wav" WAVE` passes the check and
        // is then skipped. `FILE "Disc 1.flac" WAVE` gives "Disc 1.flac", and `FILE track.ape
        // WAVE` gives "track.ape". Exact duplicates are kept once, in first-seen order.
        List<String> out = new ArrayList<String>();
        Set<String> seen = new HashSet<String>();
        for (String line : cue.split("\n")) {
            String t = line.trim();
            if (!t.toUpperCase().startsWith("FILE ")) continue;
            Matcher m = Pattern.compile("FILE\\s+\"([^\"]*)\"|FILE\\s+'([^']*)'|FILE\\s+(\\S+)").matcher(t);
            if (!m.find()) continue;
            String f = m.group(1) != null ? m.group(1) : (m.group(2) != null ? m.group(2) : m.group(3));
            if (f != null && !f.isEmpty() && seen.add(f)) out.add(f);
        }
        return out;
    }

    // 按扩展名判断是否音频文件
    static boolean isAudio(String name) {
        // Decides by extension only. Names with no dot, or whose only dot is the first character,
        // have an empty extension and are rejected. Video containers such as mkv and mp4 are
        // accepted.
        String ext = extensionOf(name);
        if (ext.isEmpty()) return false;
        switch (ext) {
            case "wv": case "aac": case "aif": case "ape": case "dff": case "dsf": case "m4a": case "mka":
            case "mkv": case "mp3": case "mp4": case "mpc": case "ogg": case "shn": case "tak": case "tta":
            case "wav": case "wma": case "aiff": case "alac": case "flac": case "opus": case "wave":
                return true;
            default:
                return false;
        }
    }

    // 从文件列表中挑 cue 对应的音频：主文件名相同优先，否则取 size 最大者
    private JSONObject pickMother(String cueName, JSONArray files) {
        JSONObject best = null;
        if (files == null || files.length() == 0) return null;
        String want = cueName.toLowerCase();
        int dot = want.lastIndexOf('.');
        if (dot > 0) want = want.substring(0, dot);
        long bestSize = -1;
        for (int i = 0; i < files.length(); i++) {
            try {
                JSONObject f = files.getJSONObject(i);
                String n = f.optString("name", "").toLowerCase();
                int d = n.lastIndexOf('.');
                if (d > 0) n = n.substring(0, d);
                if (n.equals(want)) return f;
                long size = f.optLong("size", 0);
                if (size > bestSize) { best = f; bestSize = size; }
            } catch (Exception ignore) {}
        }
        return best;
    }

    // 去掉目录和扩展名
    private static String baseName(String path) {
        // The folder part and the last extension are removed: "dir/a.b.flac" gives "a.b". A name
        // whose only dot is at position 0, such as ".hidden", is kept whole.
        int slash = path.lastIndexOf('/');
        if (slash >= 0) path = path.substring(slash + 1);
        int dot = path.lastIndexOf('.');
        return dot > 0 ? path.substring(0, dot) : path;
    }

    // 取文件名的扩展名（小写），无扩展名返回空串
    private static String extensionOf(String path) {
        // "x.FLAC" gives "flac", while ".cue" and "noext" give "", because a dot at position 0 is
        // not treated as an extension.
        int slash = path.lastIndexOf('/');
        if (slash >= 0) path = path.substring(slash + 1);
        int dot = path.lastIndexOf('.');
        return dot > 0 ? path.substring(dot + 1).toLowerCase() : "";
    }

    // 读取 SAF 文档文本（UTF-8，最多约 2MB）；失败返回 null
    private String readDocText(Uri tree, String docId) {
        // Reads 8 KB chunks and stops as soon as the running total passes 2,000,000 bytes; the
        // chunk that crosses the limit is not written, so at most 2,000,000 bytes are kept. The
        // bytes are decoded as UTF-8, so other encodings show replacement characters. Any error
        // returns null.
        Uri doc = DocumentsContract.buildDocumentUriUsingTree(tree, docId);
        try (InputStream in = ctx.getContentResolver().openInputStream(doc)) {
            if (in == null) return null;
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            long total = 0; int n;
            while ((n = in.read(buf)) > 0) {
                total += n;
                if (total > 2000000L) break;
                o.write(buf, 0, n);
            }
            return new String(o.toByteArray(), StandardCharsets.UTF_8);
        } catch (Throwable t) {
            Log.w("ZXM", "cue read text fail", t);
            return null;
        }
    }

    // ---- 封面主色：取 100px 封面，对中心区域每 4px 采样求均色 → #RRGGBB（带缓存）；失败返 null ----
    private String coverColor(String coverId) {
        // Only successful colours are cached, keyed by cover id, in the 64-entry LruCache. A 100
        // px cover is fetched, with extra headers for a FnosAdapter. The centre half is sampled
        // every 4 px: a 100×100 image uses x and y from 25 to 73, which is 13×13 = 169 pixels.
        // Alpha is ignored, and channel averages use integer division.
        ServerAdapter ad = ServerAdapter.active();
        if (ad == null || coverId == null || coverId.isEmpty()) return null;
        String cached = COLOR_CACHE.get(coverId);
        if (cached != null) return cached;
        try {
            String url = ad.coverUrl(coverId, 100);
            if (url == null || !url.startsWith("http")) return null;
            Map<String, String> hdrs = ad instanceof FnosAdapter ? FnosAdapter.httpHeaders(url) : null;
            byte[] bytes = hdrs != null ? Http.bytes(url, hdrs) : Http.bytes(url);
            if (bytes == null) return null;
            Bitmap bm = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (bm == null) return null;
            int w = bm.getWidth(), h = bm.getHeight();
            long n = 0, r = 0, g = 0, b = 0;
            for (int x = w / 4; x < w * 3 / 4; x += 4) {
                for (int y = h / 4; y < h * 3 / 4; y += 4) {
                    int px = bm.getPixel(x, y);
                    r += (px >> 16) & 0xff;
                    g += (px >> 8) & 0xff;
                    b += px & 0xff;
                    n++;
                }
            }
            if (n == 0) return null;
            String hex = String.format("#%02X%02X%02X", r / n, g / n, b / n);
            COLOR_CACHE.put(coverId, hex);
            return hex;
        } catch (Exception e) {
            return null;
        }
    }

    // 按系数暗化颜色（factor 0-1）；解析失败返回原值
    private static String shade(String hex, double factor) {
        // Each channel is multiplied, clamped to 0–255 and truncated: "#804020" × 0.68 gives 87,
        // 43 and 21, which is "#572B15". Input that is not "#" plus hex returns unchanged.
        try {
            int c = Integer.parseInt(hex.substring(1), 16);
            int r = (int) Math.max(0.0, Math.min(255.0, ((c >> 16) & 0xff) * factor));
            int g = (int) Math.max(0.0, Math.min(255.0, ((c >> 8) & 0xff) * factor));
            int b = (int) Math.max(0.0, Math.min(255.0, (c & 0xff) * factor));
            return String.format("#%02X%02X%02X", r, g, b);
        } catch (Exception e) {
            return hex;
        }
    }

    // 开系统应用信息页
    private void openAppSettings() {
        // Opens this package's app-details screen in a new task; failures are swallowed.
        try {
            Intent it = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + ctx.getPackageName()));
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(it);
        } catch (Exception ignore) {}
    }

    // 开系统「通知管理」页
    private void openNotifSettings() {
        // Opens the notification settings screen for this package, which is identified through
        // EXTRA_APP_PACKAGE; failures are swallowed.
        try {
            Intent it = new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, ctx.getPackageName());
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(it);
        } catch (Exception ignore) {}
    }

    /**
     * A cue found during the walk. parentDirId is kept so the second pass can list the cue's
     * sibling files and match its audio.
     */
    private static final class CueHit {
        final String parentDirId;
        final String cueDocId;
        final String cueName;
        CueHit(String parentDirId, String cueDocId, String cueName) {
            this.parentDirId = parentDirId;
            this.cueDocId = cueDocId;
            this.cueName = cueName;
        }
    }

    /**
     * The document id and MIME type of one sibling file, stored by lower-cased name while matching
     * a cue's audio.
     */
    private static final class DocInfo {
        final String id;
        final String mime;
        DocInfo(String id, String mime) {
            this.id = id;
            this.mime = mime;
        }
    }
}
