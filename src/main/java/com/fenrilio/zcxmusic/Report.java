/*
 * Builds a diagnostic JSON report, POSTs it with a token header, and returns a small receipt
 * object. collect gathers app package info, device and screen facts, the active server adapter
 * type and a whitelisted slice of the caller's playback state. It adds player and car diagnostics,
 * recent media button events, a filtered logcat tail and a cue folder probe. cueProbe lists a
 * folder through the active adapter and uses pickMother to pair its cue sheet with an audio track.
 * send does network I/O and runs logcat, so it belongs on a background thread.
 */
package com.fenrilio.zcxmusic;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/** 问题反馈：采集本机诊断包并 POST 到反馈服务器。 */
public final class Report {
    private Report() {}
    private static final String URL = "http://report.example:8787/report";
    private static final String TOKEN = "REPORT_TOKEN_PLACEHOLDER";
    private static final String PREF = "zcx_report";

    /** 稳定设备 id：首次随机生成并持久化。 */
    public static String deviceId(Context ctx) {
        // Uses its own preferences file, separate from Prefs, so clearing the account leaves the
        // id in place.
        SharedPreferences sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        String id = sp.getString("did", "");
        if (id == null || id.isEmpty()) {
            // "d" followed by the first 16 hex digits of a random UUID with dashes removed, 17
            // characters in all.
            id = "d" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
            sp.edit().putString("did", id).apply();
        }
        return id;
    }

    /** 采全诊断并 POST。返回回执 JSON {ok,id}；失败 {ok:false,error}。后台线程调用。 */
    public static JSONObject send(Context ctx, JSONObject play, String cueFolderId, String cueFolderName) {
        JSONObject out = new JSONObject();
        try {
            Map<String, String> h = new HashMap<>();
            h.put("X-ZXM-Token", TOKEN);
            // collect runs before the request, so an exception it lets escape lands in the catch
            // below as ok:false.
            Http.Resp r = Http.req("POST", URL, h, collect(ctx, play, cueFolderId, cueFolderName).toString());
            // When r.ok() is false the body is not parsed; only the status is reported, e.g. "HTTP
            // 500".
            if (!r.ok()) { out.put("ok", false).put("error", "HTTP " + r.code); return out; }
            JSONObject j = new JSONObject(r.body);
            // Only ok and id are copied from the reply; a missing ok reads as false and a missing
            // id as "".
            out.put("ok", j.optBoolean("ok")).put("id", j.optString("id", ""));
        } catch (Throwable t) {
            // A nested try is needed because JSONObject.put declares a checked exception.
            try { out.put("ok", false).put("error", shortErr(t)); } catch (Throwable ignore) {}
        }
        return out;
    }

    private static String shortErr(Throwable t) {
        String m = t == null ? "unknown" : (t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage());
        // Caps at 120 characters; with no message the simple class name, such as
        // "SocketTimeoutException", is used.
        return m.length() > 120 ? m.substring(0, 120) : m;
    }

    private static JSONObject collect(Context ctx, JSONObject play, String cueFolderId, String cueFolderName) throws Exception {
        JSONObject o = new JSONObject();
        o.put("schema", 1);
        o.put("sentAt", System.currentTimeMillis());
        o.put("deviceId", deviceId(ctx));

        JSONObject app = new JSONObject();
        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            // A failure here leaves app as an empty object rather than aborting the report.
            app.put("version", pi.versionName).put("code", pi.versionCode)
                    .put("installedAt", pi.firstInstallTime).put("updatedAt", pi.lastUpdateTime);
        } catch (Throwable ignore) {}
        o.put("app", app);

        JSONObject dev = new JSONObject();
        dev.put("brand", nullToEmpty(Build.BRAND)).put("manufacturer", nullToEmpty(Build.MANUFACTURER))
           .put("model", nullToEmpty(Build.MODEL)).put("product", nullToEmpty(Build.PRODUCT))
           .put("device", nullToEmpty(Build.DEVICE)).put("release", nullToEmpty(Build.VERSION.RELEASE))
           .put("sdk", Build.VERSION.SDK_INT)
           .put("abi", Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "");
        // 屏幕/车机态：分辨率、是否车 UI 模式
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        // Density is truncated to an int, so a 1080x2400 screen at density 2.75 reads
        // "1080x2400@2x".
        dev.put("screen", dm.widthPixels + "x" + dm.heightPixels + "@" + (int) dm.density + "x");
        android.content.res.Configuration cfg = ctx.getResources().getConfiguration();
        // Keeps only the UI mode type bits, dropping the night-mode bits; carUi is true when that
        // type is UI_MODE_TYPE_CAR.
        dev.put("uiMode", cfg.uiMode & android.content.res.Configuration.UI_MODE_TYPE_MASK);
        dev.put("carUi", (cfg.uiMode & android.content.res.Configuration.UI_MODE_TYPE_MASK) == android.content.res.Configuration.UI_MODE_TYPE_CAR);
        // Each optional probe has its own try, so a failure omits only that key.
        try { dev.put("carDetected", JsBridge.detectCar(ctx)); } catch (Throwable ignore) {}
        try { dev.put("locale", nullToEmpty(cfg.locale != null ? cfg.locale.toString() : "")); } catch (Throwable ignore) {}
        o.put("device", dev);

        // 服务器适配器类型（仅 type，不带账号）
        JSONObject srv = new JSONObject();
        // Only the adapter type is sent: "none" when no adapter is active, "unknown" when the
        // lookup throws.
        try { ServerAdapter ad = ServerAdapter.active(); srv.put("type", ad != null ? nullToEmpty(ad.type()) : "none"); }
        catch (Throwable t) { srv.put("type", "unknown"); }
        o.put("server", srv);

        JSONObject pb = new JSONObject();
        // Only these listed keys are copied, and absent ones are omitted; other fields of play are
        // not included.
        if (play != null) for (String k : new String[]{"playing","playWhenReady","userPaused","buffering","index","position","duration","buffered","count","repeat","shuffle","volume","available","seekable","transcoded"}) {
            if (play.has(k)) pb.put(k, play.opt(k));
        }
        o.put("playback", pb);

        // === 客户端播放/车机诊断 ===
        o.put("audio", com.fenrilio.zcxmusic.PlayerCore.audioDiagnostics(ctx));
        o.put("car", com.fenrilio.zcxmusic.PlayerCore.carDiagnostics());
        o.put("mediaButtons", com.fenrilio.zcxmusic.MediaButtonReceiver.recentEvents());
        o.put("logs", logcat());
        o.put("cueProbe", cueProbe(cueFolderId, cueFolderName));
        return o;
    }

    /** 诊断 .cue 文件夹识别：列出子项、是否识别到 .cue、能否配出母轨、能否读到内容。 */
    private static JSONObject cueProbe(String cueFolderId, String cueFolderName) throws Exception {
        JSONObject p = new JSONObject();
        if (cueFolderName != null && !cueFolderName.isEmpty()) p.put("folderName", cueFolderName);
        // Without a folder id no server call is made, and open:false with reason no_album_id
        // records that the probe was skipped.
        if (cueFolderId == null || cueFolderId.isEmpty()) { p.put("open", false).put("reason", "no_album_id"); return p; }
        p.put("open", true).put("folderId", cueFolderId);
        try {
            ServerAdapter ad = ServerAdapter.active();
            if (ad == null) { p.put("server", "none"); return p; }
            p.put("server", nullToEmpty(ad.type()));
            JSONArray listing = ad.listDirectory(cueFolderId);
            JSONArray kids = new JSONArray(); JSONArray audios = new JSONArray(); JSONObject cueJ = null;
            // Each child is summarised by name, flags and size; the last isCue entry wins, and
            // only audio entries not flagged as cue become mother candidates.
            for (int i = 0; i < listing.length(); i++) {
                JSONObject it = listing.getJSONObject(i);
                JSONObject k = new JSONObject();
                k.put("name", it.optString("name", "")).put("isCue", it.optBoolean("isCue"))
                 .put("isAudio", it.optBoolean("isAudio")).put("size", it.optLong("size", 0));
                kids.put(k);
                if (it.optBoolean("isCue")) cueJ = it; else if (it.optBoolean("isAudio")) audios.put(it);
            }
            p.put("children", kids).put("childCount", kids.length()).put("cueFound", cueJ != null);
            if (cueJ != null) {
                p.put("cueName", cueJ.optString("name", ""));
                JSONObject mother = pickMother(cueJ.optString("name"), audios);
                p.put("motherFound", mother != null);
                if (mother != null) {
                    p.put("motherName", mother.optString("name", ""));
                    // The cue text is read only once a mother track is found; cueBytes is the
                    // string's character count, not its byte count.
                    String txt = ad.readCueText(cueJ.optString("id"));
                    p.put("cueReadable", txt != null && !txt.trim().isEmpty()).put("cueBytes", txt != null ? txt.length() : 0);
                }
            }
        } catch (Throwable t) { p.put("error", shortErr(t)); }
        return p;
    }

    /** 配母轨：与 cue 同名(忽略后缀) > 最大的音频。 */
    static JSONObject pickMother(String cueName, JSONArray audios) {
        if (audios == null || audios.length() == 0) return null;
        // Callers pass optString output, which is never null. Lowercasing and dropping the last
        // extension makes "Album.CUE" and "album.flac" both compare as "album".
        String base = cueName.toLowerCase();
        // dot > 0 leaves a name that starts with its only dot whole, e.g. ".cue" stays ".cue".
        int dot = base.lastIndexOf('.'); if (dot > 0) base = base.substring(0, dot);
        JSONObject best = null; long bestSz = -1;
        for (int i = 0; i < audios.length(); i++) {
            try {
                JSONObject a = audios.getJSONObject(i);
                String n = a.optString("name", "").toLowerCase();
                int d = n.lastIndexOf('.'); if (d > 0) n = n.substring(0, d);
                // An exact base-name match returns at once; otherwise the largest size wins, and
                // ties keep the earlier entry, e.g. sizes 300, 500, 500 pick the second.
                if (n.equals(base)) return a;
                long sz = a.optLong("size", 0);
                // bestSz starts at -1, so a zero-size track is still chosen when it is the only
                // candidate.
                if (sz > bestSz) { bestSz = sz; best = a; }
            } catch (Throwable ignore) {}
        }
        return best;
    }

    /** 本 app 最近 logcat（ZXM-Car、ZXM 标签，最多 120 行），URL 脱敏。 */
    private static JSONArray logcat() {
        JSONArray out = new JSONArray();
        Process p = null;
        try {
            // -d dumps the buffer and exits instead of following it, and -s with the two tag
            // filters silences all other tags.
            p = Runtime.getRuntime().exec(new String[]{"logcat", "-d", "-v", "time", "-s", "ZXM-Car:V", "ZXM:V"});
            BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
            java.util.ArrayDeque<String> tail = new java.util.ArrayDeque<>();
            for (String ln; (ln = br.readLine()) != null; ) {
                // Skips logcat's buffer header lines.
                if (ln.startsWith("--------- beginning")) continue;
                // Each http or https URL, up to whitespace or a quote, becomes "[url]"; the deque
                // then drops its oldest lines so only the last 120 remain.
                tail.addLast(ln.replaceAll("https?://[^\\s\"']+", "[url]"));
                while (tail.size() > 120) tail.removeFirst();
            }
            br.close();
            // Lines are copied out only after the whole dump is read, so an error mid-read returns
            // an empty array.
            for (String ln : tail) out.put(ln);
        } catch (Throwable ignore) {
        } finally { if (p != null) try { p.destroy(); } catch (Throwable ignore) {} }
        return out;
    }

    private static String nullToEmpty(String s) { return s == null ? "" : s; }
}
