/*
 * Adapts the app's Subsonic-style action interface to a fnOS music server's JSON HTTP API. login()
 * hashes the password, posts it with a random device id and stores the returned userToken. After
 * that, api() turns each action name into one or more signed requests through call(), and the mapX
 * helpers reshape the replies into Subsonic-style objects. Each request carries an authx header
 * built from a timestamp, a nonce and an MD5 signature; the timestamp uses a static clock offset
 * that every response re-calibrates. The static wantsHeaders/httpHeaders pair and FnosStreamSource
 * add the same authx header and token cookie to cover and ExoPlayer stream requests when this
 * adapter is the active one.
 */
package com.fenrilio.zcxmusic;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 飞牛音乐适配器。
 *
 * 鉴权：每个请求带 authx 头：nonce=&timestamp=&sign=，其中
 *   sign = md5( SIGN_PREFIX + "_" + path + "_" + nonce + "_" + timestamp + "_"
 *               + payload + "_" + SIGN_KEY )
 *   GET  的 payload = md5(canonicalQuery)   (按键排序的编码键值对，再解码再 md5)
 *   其它方法 payload = md5(rawBody)
 *
 * 登录：password = sha256(明文)，小写 hex。流走 ?guid=<trackGUID> + authx 头 + music-token cookie（/music/ 前缀）。
 */
public class FnosAdapter extends ServerAdapter {

    /**
     * Device id sent only in the login body; a new 32-hex value is drawn for each login or
     * re-login, then replaced by the server's own deviceId if the reply carries one.
     */
    private String deviceId;
    /**
     * Normalized server root ending in /music; every request URL starts with it, and wantsHeaders
     * reads it from the active adapter to match stream hosts.
     */
    public String base;
    /**
     * The two constants are the first and last parts of the string hashed in authx, so a request
     * is accepted only if both match what the server signs with.
     */
    private static final String SIGN_PREFIX = "YOUR_SIGN_PREFIX";
    private static final String SIGN_KEY = "YOUR_SIGN_KEY";
    /**
     * Used as the size parameter of list calls and as the end-of-data test in paging loops: a page
     * shorter than this is treated as the last one.
     */
    private static final int PAGE_SIZE = 500;

    /** authx 时间戳与服务器的校正偏移（毫秒），由服务器响应校准。静态共享。 */
    private static volatile long sTimeOffset = 0L;

    /**
     * Null arguments become empty strings; base is derived from the trimmed baseUrl, so both
     * fields describe the same server.
     */
    public FnosAdapter(String baseUrl, String u, String p) {
        this.baseUrl = trimSlash(baseUrl == null ? "" : baseUrl.trim());
        this.user = u == null ? "" : u;
        this.pass = p == null ? "" : p;
        this.base = normalizeBase(this.baseUrl);
    }

    /** 规范化为 {base}/music —— 容忍用户输了裸根。 */
    static String normalizeBase(String b) {
        String x = b == null ? "" : b.trim();
        if (x.isEmpty()) return "";
        if (!x.startsWith("http")) x = "http://" + x;
        while (x.endsWith("/")) x = x.substring(0, x.length() - 1);
        if (!x.toLowerCase().endsWith("/music")) x = x + "/music";
        return x;
    }

    @Override public String type() { return "fnos"; }
    @Override public String serverVersion() { return "fnOS"; }

    // ── crypto ──
    private static String md5(String s) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] d = md.digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) { return ""; }
    }
    static String sha256(String s) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] d = md.digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) { return ""; }
    }

    /**
     * Non-GET requests hash the raw body (null counts as ""). For GET, query pairs whose raw value
     * is "undefined" or "null" are dropped, keys are sorted by plain string order, values of a
     * repeated key keep their original order, and the joined string is URL-decoded before hashing.
     * Example: "size=500&page=1&sort=a%2Cb" becomes "page=1&size=500&sort=a,b", which is then
     * hashed. A GET with no query hashes "".
     */
    private static String signPayload(String method, String rawUrl, String body) {
        if (!"GET".equalsIgnoreCase(method)) return md5(body == null ? "" : body);
        String q = Uri.parse(rawUrl).getEncodedQuery();
        if (q == null || q.isEmpty()) return md5("");
        Map<String, List<String>> map = new LinkedHashMap<>();
        for (String seg : q.split("&")) {
            int i = seg.indexOf('=');
            String k = i >= 0 ? seg.substring(0, i) : seg;
            String v = i >= 0 ? seg.substring(i + 1) : "";
            if ("undefined".equals(v) || "null".equals(v)) continue;
            List<String> vs = map.get(k); if (vs == null) { vs = new ArrayList<>(); map.put(k, vs); } vs.add(v);
        }
        List<String> keys = new ArrayList<>(map.keySet()); Collections.sort(keys);
        StringBuilder canon = new StringBuilder();
        for (String k : keys) for (String v : map.get(k)) { if (canon.length() > 0) canon.append('&'); canon.append(k).append('=').append(v); }
        String canonical = canon.toString().replace("+", "%20");
        return md5(urlDecodeSafe(canonical));
    }

    /**
     * URLDecoder throws on a malformed escape such as a lone "%"; in that case the string is
     * hashed undecoded.
     */
    private static String urlDecodeSafe(String s) {
        try { return URLDecoder.decode(s, "UTF-8"); } catch (Exception e) { return s; }
    }

    /** 用服务器时钟校准 authx 时间戳。 */
    private static void calibrate(long serverMs) {
        // A non-positive value leaves the offset unchanged. Example: if the server clock is 1500
        // ms ahead, the offset becomes 1500 and later authx timestamps are the local time plus
        // 1500.
        if (serverMs > 0) sTimeOffset = serverMs - System.currentTimeMillis();
    }

    /** 构建 authx 头值。 */
    public static String authx(String method, String rawUrl, String body) {
        // (long)(random * 900000) lies in 0..899999, so the nonce is always a six-digit number
        // from 100000 to 999999.
        String nonce = String.valueOf((long) (Math.random() * 900000) + 100000L);
        String ts = String.valueOf(System.currentTimeMillis() + sTimeOffset);
        // Only the path enters the signature; the query reaches it through the payload hash
        // instead.
        String path = Uri.parse(rawUrl).getPath();
        String payload = signPayload(method, rawUrl, body);
        String sign = md5(SIGN_PREFIX + "_" + path + "_" + nonce + "_" + ts + "_" + payload + "_" + SIGN_KEY);
        return "nonce=" + nonce + "&timestamp=" + ts + "&sign=" + sign;
    }

    /** 适配器活动且 URL 属于本服务器 /music/ 路径时回 true（需带 authx+cookie）。 */
    public static boolean wantsHeaders(String url) {
        // Returns false unless the active adapter is a FnosAdapter, so other server types never
        // get these headers.
        ServerAdapter a = ServerAdapter.active();
        if (!(a instanceof FnosAdapter)) return false;
        FnosAdapter f = (FnosAdapter) a;
        try {
            Uri u = Uri.parse(url); Uri b = Uri.parse(f.base);
            return u.getHost() != null && u.getHost().equalsIgnoreCase(b.getHost())
                    && u.getPort() == b.getPort()
                    && (u.getPath() == null || u.getPath().startsWith("/music/"));
        } catch (Exception e) { return false; }
    }

    /**
     * Signs as a bodiless GET at the moment of the call, so the timestamp and nonce are fixed when
     * the headers are built. The cookie is added only while the active FnosAdapter holds a token.
     */
    public static Map<String, String> httpHeaders(String url) {
        Map<String, String> h = new LinkedHashMap<>();
        h.put("authx", authx("GET", url, null));
        ServerAdapter a = ServerAdapter.active();
        if (a instanceof FnosAdapter && ((FnosAdapter) a).token != null)
            h.put("Cookie", "music-token=" + ((FnosAdapter) a).token);
        return h;
    }

    // ── login ──
    @Override public boolean login() throws Exception {
        // A fresh device id is drawn before anything else so the login body below carries it.
        this.deviceId = randomHex();
        String initErr = "";
        try {
            // 探测 + 校准时钟（服务器不可达时直接报错）
            Map<String, String> h = new LinkedHashMap<>();
            // Probe step: a 5xx reply aborts login, a 4xx reply or any other failure is only
            // recorded in initErr and later appended to login errors after "；".
            String p = "/api/v1/initialization/state";
            h.put("authx", authx("GET", base + p, null));
            Http.Resp sr = Http.req("GET", base + p, h, null);
            // Calibrating here means the password-login request that follows already uses the
            // corrected timestamp.
            calibrate(sr.serverMillis);
            if (sr.code >= 500) throw new Exception("服务器不可达（HTTP " + sr.code + "）");
            if (sr.code >= 400) initErr = "初始化接口 HTTP " + sr.code;
        } catch (Exception e) {
            String m = e.getMessage();
            // The 5xx exception thrown inside this try lands here; its message contains 不可达, so it
            // is rethrown instead of being recorded.
            if (m != null && m.contains("不可达")) throw e;
            initErr = "初始化接口: " + e.getMessage();
        }

        // Only the SHA-256 hex of the password is sent, never the plain text.
        JSONObject body = new JSONObject().put("username", this.user)
                .put("password", sha256(this.pass)).put("deviceId", this.deviceId);
        JSONObject json;
        try {
            // rawCall sends no cookie, since no token exists yet.
            json = rawCall("POST", "/api/v1/user/password-login", null, body.toString());
        } catch (Exception e) {
            throw new Exception(e.getMessage() + (initErr.isEmpty() ? "" : "；" + initErr));
        }
        if (json.optInt("code", -1) != 0) {
            throw new Exception(json.optString("msg", "用户名或密码错误") + (initErr.isEmpty() ? "" : "；" + initErr));
        }
        JSONObject data = json.optJSONObject("data");
        // A missing data object or userToken leaves token null, which the next check turns into a
        // login failure.
        this.token = data == null ? null : data.optString("userToken", null);
        if (this.token == null || this.token.isEmpty()) throw new Exception("登录失败：服务器未返回凭证");
        String sd = data == null ? "" : data.optString("deviceId", "");
        if (!sd.isEmpty()) this.deviceId = sd;
        return true;
    }

    /**
     * 32 characters, each drawn uniformly from the 16 lowercase hex digits by SecureRandom.
     */
    private static String randomHex() {
        String chars = "0123456789abcdef"; StringBuilder sb = new StringBuilder();
        SecureRandom r = new SecureRandom();
        for (int i = 0; i < 32; i++) sb.append(chars.charAt(r.nextInt(16)));
        return sb.toString();
    }

    /**
     * Same as doCall on this adapter's base with no token cookie; used only for the initial login.
     */
    private JSONObject rawCall(String method, String path, String query, String body) throws Exception {
        return doCall(base, method, path, query, body, null);
    }

    /**
     * The query is appended as given, so callers must encode values themselves; the authx
     * signature covers this exact URL. The clock is calibrated before the body check, so even
     * error replies adjust it. An empty body throws with the HTTP code; a non-JSON body makes the
     * JSONObject constructor throw.
     */
    private static JSONObject doCall(String baseUrl, String method, String path, String query, String body, String tok) throws Exception {
        String rawUrl = baseUrl + path + (query == null || query.isEmpty() ? "" : "?" + query);
        Map<String, String> h = new LinkedHashMap<>();
        h.put("authx", authx(method, rawUrl, body));
        if (tok != null && !tok.isEmpty()) h.put("Cookie", "music-token=" + tok);
        Http.Resp r = Http.req(method, rawUrl, h, body);
        calibrate(r.serverMillis);   // 每次响应都校准，跟住时钟漂移
        if (r.body == null || r.body.isEmpty()) throw new Exception("服务器响应异常（HTTP " + r.code + "）");
        return new JSONObject(r.body);
    }

    /**
     * Synchronized so a re-login on one thread cannot interleave with another thread's use of
     * token and deviceId. Any code other than 0 throws with the server's msg; codes 99999 and
     * 120001 on the first pass trigger one re-login with a new device id, then the request is
     * retried once.
     */
    private synchronized JSONObject call(String method, String path, String query, String body) throws Exception {
        for (int i = 0; i < 2; i++) {
            JSONObject json = doCall(base, method, path, query, body, this.token);
            int code = json.optInt("code", -1);
            if (code == 0) return json;
            // 登录过期 —— 用新 deviceId 重登一次并重试
            if ((code == 99999 || code == 120001) && i == 0) {
                this.deviceId = randomHex();
                JSONObject lb = new JSONObject().put("username", this.user)
                        .put("password", sha256(this.pass)).put("deviceId", this.deviceId);
                JSONObject lj = doCall(base, "POST", "/api/v1/user/password-login", null, lb.toString(), null);
                if (lj.optInt("code", -1) != 0) throw new Exception("登录已失效，请重新登录");
                JSONObject ld = lj.optJSONObject("data");
                // If the re-login reply lacks a token, token becomes null and the retry goes out
                // without a cookie.
                this.token = ld == null ? null : ld.optString("userToken", null);
                continue;
            }
            throw new Exception(json.optString("msg", "请求失败（code " + code + "）"));
        }
        throw new Exception("请求失败");
    }

    // ── api ──
    @Override public JSONObject api(String action, JSONObject reqOrNull) throws Exception {
        // A null request becomes an empty object, so every optString/optInt below falls back to
        // its default.
        JSONObject req = reqOrNull == null ? new JSONObject() : reqOrNull;
        JSONObject out = new JSONObject();
        Map<String, String> noParams = new LinkedHashMap<>();
        switch (action) {
            case "ping": {
                // call() throws on any nonzero code, so reaching the return means the token is
                // accepted.
                call("GET", "/api/v1/user/me", null, null);
                return out.put("status", "ok");
            }
            // The next three actions are answered locally with fixed empty or idle values; no
            // request is made.
            case "getScanStatus":
                return out.put("scanStatus", new JSONObject().put("count", 0).put("scanning", false));
            case "getMusicFolders":
                return out.put("musicFolders", new JSONObject().put("musicFolder", new JSONArray()));
            case "getIndexes":
                return out.put("indexes", new JSONObject().put("index", new JSONArray()));
            case "getStarred2": {
                // Only the first page of favorites (up to PAGE_SIZE, newest first) is read; each
                // mapped song is forced to starred=true and the album list stays empty.
                JSONObject data = call("GET", "/api/v1/favorite-track/list",
                        "sort=favoriteAt,desc&page=1&size=" + PAGE_SIZE, null).optJSONObject("data");
                JSONArray songs = new JSONArray();
                for (JSONObject s : toList(data)) { JSONObject m = mapSong(s); m.put("starred", true); songs.put(m); }
                return out.put("starred2", new JSONObject().put("song", songs).put("album", new JSONArray()));
            }
            case "getArtists": {
                // Artists are grouped by firstLetter into "A"–"Z", "中文" or "#"; the groups are
                // sorted case-insensitively, which puts "#" first and "中文" after "Z", while
                // artists inside a group keep server order.
                List<JSONObject> artists = allArtists();
                Map<String, JSONArray> buckets = new LinkedHashMap<>();
                for (JSONObject ar : artists) { String letter = firstLetter(ar.optString("name", "")); JSONArray b = buckets.get(letter); if (b == null) { b = new JSONArray(); buckets.put(letter, b); } b.put(mapArtist(ar)); }
                JSONArray index = new JSONArray();
                List<String> keys = new ArrayList<>(buckets.keySet()); Collections.sort(keys, String.CASE_INSENSITIVE_ORDER);
                for (String k : keys) index.put(new JSONObject().put("name", k).put("artist", buckets.get(k)));
                return out.put("artists", new JSONObject().put("index", index));
            }
            case "getArtist": {
                // Two requests: artist detail and the first page of that artist's albums. If the
                // detail has no data, mapArtist gets an empty object and yields id "" and name
                // 未知歌手.
                String id = req.optString("id");
                JSONObject detail = call("GET", "/api/v1/artist/detail", "artistGUID=" + enc(id), null).optJSONObject("data");
                JSONObject data = detail != null ? detail : new JSONObject();
                JSONObject albumData = call("GET", "/api/v1/album/artist-detail/list", "artistGUID=" + enc(id) + "&page=1&size=" + PAGE_SIZE, null).optJSONObject("data");
                JSONArray albums = new JSONArray();
                for (JSONObject x : toList(albumData)) albums.put(mapAlbum(x));
                JSONObject artist = mapArtist(data); artist.put("album", albums);
                return out.put("artist", artist);
            }
            case "getAlbum": {
                String id = req.optString("id");
                JSONObject detail = call("GET", "/api/v1/album/detail", "albumGUID=" + enc(id), null).optJSONObject("data");
                JSONObject data = detail != null ? detail : new JSONObject();
                JSONObject tr = call("GET", "/api/v1/track/album-detail/list", "albumGUID=" + enc(id) + "&page=1&size=" + PAGE_SIZE, null).optJSONObject("data");
                JSONArray song = new JSONArray(); long duration = 0;
                // Durations are converted from ms to whole seconds track by track before summing.
                // Example: 61500 ms and 59900 ms give 61 + 59 = 120 s.
                for (JSONObject it : toList(tr)) { song.put(mapSong(it)); duration += it.optLong("duration", 0) / 1000; }
                JSONObject album = mapAlbum(data);
                album.put("duration", duration).put("songCount", song.length()).put("song", song);
                // When the album has no usable cover id, the first song's cover, which mapSong
                // already took from the track or its album, is used.
                if (album.optString("coverArt").isEmpty() && song.length() > 0) album.put("coverArt", song.optJSONObject(0).optString("coverArt"));
                return out.put("album", album);
            }
            case "getSong": {
                // 从最近曲目里查找这首的完整数据
                String id = req.optString("id");
                try {
                    JSONObject d = call("GET", "/api/v1/track/list", "sort=createdAt,desc&page=1&size=" + PAGE_SIZE, null).optJSONObject("data");
                    JSONArray ls = d == null ? new JSONArray() : d.optJSONArray("list");
                    if (ls != null) for (int i = 0; i < ls.length(); i++) { JSONObject it = ls.optJSONObject(i); if (it != null && id.equals(it.optString("guid", ""))) return out.put("song", mapSong(it)); }
                } catch (Exception ignore) {}
                return out.put("song", new JSONObject().put("id", id));
            }
            case "getAlbumList2": {
                // Defaults are newest, 10 albums and offset 0. Any type other than random gets the
                // same newTrackAddedAt,desc order.
                String type = req.optString("type", "newest"); int size = req.optInt("size", 10); int offset = req.optInt("offset", 0);
                JSONArray source;
                if ("random".equalsIgnoreCase(type)) {
                    // Random mode loads up to 8 pages, shuffles them and then applies offset to
                    // the shuffled list, so consecutive offsets come from different shuffles.
                    List<JSONObject> all = allAlbums(); Collections.shuffle(all);
                    source = new JSONArray();
                    for (int i = offset; i < all.size() && source.length() < size; i++) source.put(all.get(i));
                } else {
                    // 按 offset 定位到分页，逐页取满 size 条
                    JSONArray collected = new JSONArray();
                    // Example: offset 1200 gives page 3 and pageStart 200. With offset 495 and
                    // size 10, items 495–499 of page 1 are taken, the full page moves the loop on,
                    // and the remaining 5 come from the start of page 2.
                    int page = offset / PAGE_SIZE + 1, pageStart = offset % PAGE_SIZE;
                    while (size > 0) {
                        LinkedHashMap<String, String> params = new LinkedHashMap<>(noParams);
                        params.put("sort", "newTrackAddedAt,desc"); params.put("page", String.valueOf(page)); params.put("size", String.valueOf(PAGE_SIZE));
                        JSONObject d2 = call("GET", "/api/v1/album/list", qs(params), null).optJSONObject("data");
                        JSONArray list = d2 == null ? null : d2.optJSONArray("list");
                        // A page too short to reach pageStart means the offset lies past the end.
                        if (list == null || list.length() <= pageStart) break;
                        // size is decremented for every slot visited, including non-object entries
                        // that are skipped.
                        for (int i = pageStart; i < list.length() && size > 0; i++, size--) { JSONObject it = list.optJSONObject(i); if (it != null) collected.put(it); }
                        if (list.length() < PAGE_SIZE) break;
                        pageStart = 0; page++;
                    }
                    source = collected;
                }
                JSONArray albums = new JSONArray();
                for (int i = 0; i < source.length(); i++) { JSONObject it = source.optJSONObject(i); if (it != null) albums.put(mapAlbum(it)); }
                return out.put("albumList2", new JSONObject().put("album", albums));
            }
            case "search3": {
                // The three searches run one after another and fail independently; a failed one
                // just leaves its list empty. Each count is passed straight through as the page
                // size.
                String query = req.optString("query", ""); int sc = req.optInt("songCount", 20); int ac = req.optInt("albumCount", 10); int arc = req.optInt("artistCount", 8);
                JSONArray song = new JSONArray(), album = new JSONArray(), artist = new JSONArray();
                try { JSONObject d = call("GET", "/api/v1/search/track", "q=" + enc(query) + "&page=1&size=" + sc, null).optJSONObject("data"); for (JSONObject it : toList(d)) song.put(mapSong(it)); } catch (Exception ignore) {}
                try { JSONObject d = call("GET", "/api/v1/search/album", "q=" + enc(query) + "&page=1&size=" + ac, null).optJSONObject("data"); for (JSONObject it : toList(d)) album.put(mapAlbum(it)); } catch (Exception ignore) {}
                try { JSONObject d = call("GET", "/api/v1/search/artist", "q=" + enc(query) + "&page=1&size=" + arc, null).optJSONObject("data"); for (JSONObject it : toList(d)) artist.put(mapArtist(it)); } catch (Exception ignore) {}
                return out.put("searchResult3", new JSONObject().put("song", song).put("album", album).put("artist", artist));
            }
            case "getPlaylists": {
                // First page of playlists only; mapPlaylist gives each an empty coverArt.
                JSONObject data = call("GET", "/api/v1/playlist/list", "page=1&size=" + PAGE_SIZE, null).optJSONObject("data");
                JSONArray pls = new JSONArray();
                for (JSONObject it : toList(data)) pls.put(mapPlaylist(it));
                return out.put("playlists", new JSONObject().put("playlist", pls));
            }
            case "getPlaylist": {
                String id = req.optString("id");
                // Tracks come from the first page of the playlist detail. The name is looked up
                // separately by scanning the playlist list, and any failure there leaves it "".
                JSONObject data = call("GET", "/api/v1/track/playlist-detail/list", "playlistGUID=" + enc(id) + "&page=1&size=" + PAGE_SIZE, null).optJSONObject("data");
                JSONArray songs = new JSONArray();
                for (JSONObject it : toList(data)) songs.put(mapSong(it));
                String name = "";
                try {
                    JSONObject d2 = call("GET", "/api/v1/playlist/list", "page=1&size=" + PAGE_SIZE, null).optJSONObject("data");
                    JSONArray ls = d2 == null ? new JSONArray() : d2.optJSONArray("list");
                    for (int i = 0; i < ls.length(); i++) { JSONObject x = ls.optJSONObject(i); if (x != null && id.equals(x.optString("guid"))) { name = x.optString("name", ""); break; } }
                } catch (Exception ignore) {}
                return out.put("playlist", new JSONObject().put("id", id).put("name", name).put("entry", songs));
            }
            case "getLyrics":
            case "getLyricsBySongId": {
                try {
                    // Non-blank lyric contents are joined with newlines in server order. Any
                    // failure, including a missing list, yields an empty value instead of an
                    // error.
                    JSONObject d = call("GET", "/api/v1/lyric/list", "trackGUID=" + enc(req.optString("id")), null).optJSONObject("data");
                    JSONArray data = d == null ? new JSONArray() : d.optJSONArray("list");
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < data.length(); i++) { JSONObject el = data.optJSONObject(i); String c = el == null ? "" : el.optString("content", ""); if (!c.trim().isEmpty()) { if (sb.length() > 0) sb.append('\n'); sb.append(c); } }
                    return sb.length() == 0 ? out.put("lyrics", new JSONObject().put("value", "")) : out.put("lyrics", new JSONObject().put("value", sb.toString()));
                } catch (Exception e) { return out.put("lyrics", new JSONObject().put("value", "")); }
            }
            case "updatePlaylist": {
                // Removal runs when either removal key is present; otherwise only single-track
                // adds are supported. Both paths re-read the playlist from the server afterwards
                // and throw if the change did not take effect. Lookups see only the first
                // PAGE_SIZE entries.
                String pid = req.optString("playlistId");
                if (req.has("songIndexToRemove") || req.has("songIdToRemove")) {
                    // 删除：按 ID/索引在歌单现有曲目中定位 trackGUID，走 remove-track
                    String trackId = req.optString("songIdToRemove", ""); int rIdx = req.optInt("songIndexToRemove", -1);
                    JSONArray entries = playlistRawTracks(pid);
                    int idx = playlistIndexOf(entries, trackId, rIdx, "guid");
                    if (idx < 0) throw new Exception("未找到要移除的歌曲，请刷新歌单后重试");     // 找不到直接拒（防误删错歌）
                    // When only an index was given, the trackGUID to remove is read from the entry
                    // at the located position.
                    if (trackId.isEmpty()) { JSONObject t = entries.optJSONObject(idx); trackId = t == null ? "" : t.optString("guid", ""); }
                    if (trackId.isEmpty()) throw new Exception("歌曲 ID 为空，无法移除");
                    call("POST", "/api/v1/playlist/remove-track", null,
                            new JSONObject().put("guid", pid).put("trackGUIDs", new JSONArray().put(trackId)).toString());
                    if (!playlistEntryRemoved(entries, playlistRawTracks(pid), trackId, idx, "guid"))   // 复验：没真删到抛错，不假装成功
                        throw new Exception("服务器未执行删除：账号可能没有编辑该歌单的权限");
                } else {
                    String trackId = req.optString("songIdToAdd", "");           // 添加单曲
                    if (trackId.isEmpty()) throw new Exception("飞牛音乐暂不支持该歌单操作");
                    // An add of a track already in the playlist returns ok with already=true and
                    // sends nothing.
                    if (playlistIndexOf(playlistRawTracks(pid), trackId, -1, "guid") >= 0) return out.put("status", "ok").put("already", true);
                    call("POST", "/api/v1/playlist/add-track", null,
                            new JSONObject().put("guid", pid).put("trackGUIDs", new JSONArray().put(trackId)).toString());
                    if (playlistIndexOf(playlistRawTracks(pid), trackId, -1, "guid") < 0)     // 复验：确认已加入歌单
                        throw new Exception("服务器没有接受这首：曲目 ID 已失效或账号无编辑权限");
                }
                return out.put("status", "ok");
            }
            case "star": case "unstar": {
                // The id falls back to albumId but is always sent as trackGUID. An empty id
                // returns an empty object without any request.
                String id = req.optString("id", req.optString("albumId"));
                if (id.isEmpty()) return out;
                JSONObject pb = new JSONObject().put("trackGUID", id);
                call("POST", action.equals("star") ? "/api/v1/favorite-track/create" : "/api/v1/favorite-track/delete", null, pb.toString());
                return out;
            }
            case "getRandomSongs": {
                // The pool holds at most 3 pages (1500 of the most recently created tracks); it is
                // shuffled and the first size entries are mapped.
                int size = req.optInt("size", 50);
                List<JSONObject> pool = new ArrayList<>();
                for (int pg = 1; pg <= 3; pg++) {
                    JSONObject d = call("GET", "/api/v1/track/list", "sort=createdAt,desc&page=" + pg + "&size=" + PAGE_SIZE, null).optJSONObject("data");
                    JSONArray ls = d == null ? new JSONArray() : d.optJSONArray("list");
                    if (ls == null || ls.length() == 0) break;
                    for (int i = 0; i < ls.length(); i++) { JSONObject it = ls.optJSONObject(i); if (it != null) pool.add(it); }
                    if (ls.length() < PAGE_SIZE) break;
                }
                Collections.shuffle(pool);
                JSONArray songs = new JSONArray();
                for (int i = 0; i < pool.size() && songs.length() < size; i++) songs.put(mapSong(pool.get(i)));
                return out.put("randomSongs", new JSONObject().put("song", songs));
            }
            case "getMusicDirectory":
                throw new Exception("飞牛音乐不支持文件夹浏览");
            default:
                throw new Exception("飞牛音乐暂不支持 " + action);
        }
    }

    /** 歌单原始曲目（每次现取）。 */
    private JSONArray playlistRawTracks(String pid) throws Exception {
        // Fetched again on every call, so the checks after add or remove see the server's current
        // state rather than a cached list.
        JSONObject d = call("GET", "/api/v1/track/playlist-detail/list", "playlistGUID=" + enc(pid) + "&page=1&size=" + PAGE_SIZE, null).optJSONObject("data");
        JSONArray a = d == null ? null : d.optJSONArray("list");
        return a == null ? new JSONArray() : a;
    }

    /**
     * Keys and values are joined in map order without URL encoding, so they must already be
     * URL-safe.
     */
    private String qs(Map<String, String> p) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : p.entrySet()) { if (sb.length() > 0) sb.append('&'); sb.append(e.getKey()).append('=').append(e.getValue()); }
        return sb.toString();
    }

    /**
     * At most 8 pages, i.e. 4000 albums; it stops early at an empty or short page.
     */
    private List<JSONObject> allAlbums() throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (int pg = 1; pg <= 8; pg++) {
            JSONObject d = call("GET", "/api/v1/album/list", "sort=newTrackAddedAt,desc&page=" + pg + "&size=" + PAGE_SIZE, null).optJSONObject("data");
            JSONArray ls = d == null ? new JSONArray() : d.optJSONArray("list");
            if (ls == null || ls.length() == 0) break;
            for (int i = 0; i < ls.length(); i++) { JSONObject it = ls.optJSONObject(i); if (it != null) out.add(it); }
            if (ls.length() < PAGE_SIZE) break;
        }
        return out;
    }
    /**
     * Same paging as allAlbums: at most 8 pages of artists, stopping at an empty or short page.
     */
    private List<JSONObject> allArtists() throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (int pg = 1; pg <= 8; pg++) {
            JSONObject d = call("GET", "/api/v1/artist/list", "page=" + pg + "&size=" + PAGE_SIZE, null).optJSONObject("data");
            JSONArray ls = d == null ? new JSONArray() : d.optJSONArray("list");
            if (ls == null || ls.length() == 0) break;
            for (int i = 0; i < ls.length(); i++) { JSONObject it = ls.optJSONObject(i); if (it != null) out.add(it); }
            if (ls.length() < PAGE_SIZE) break;
        }
        return out;
    }
    /**
     * Only the first UTF-16 char counts. "beta" gives "B"; a name starting with a char in
     * U+4E00–U+9FFF (CJK Unified Ideographs) gives "中文"; digits, symbols, other scripts and empty
     * names give "#".
     */
    private static String firstLetter(String name) {
        if (name == null || name.isEmpty()) return "#"; char c = Character.toUpperCase(name.charAt(0));
        if (c >= 'A' && c <= 'Z') return String.valueOf(c); if (c >= 0x4E00 && c <= 0x9FFF) return "中文"; return "#";
    }

    /** coverId 清洗："null"/"undefined"、含控制符或空白的值当没封面。 */
    private static String cleanCover(String c) {
        if (c == null) return "";
        String t = c.trim();
        if (t.isEmpty() || "null".equalsIgnoreCase(t) || "undefined".equalsIgnoreCase(t)) return "";
        for (int i = 0; i < t.length(); i++) { char ch = t.charAt(i); if (Character.isISOControl(ch) || Character.isWhitespace(ch)) return ""; }
        return t;
    }
    /**
     * Null data or a missing list gives an empty list; entries that are not objects are skipped.
     */
    private static List<JSONObject> toList(JSONObject data) {
        List<JSONObject> out = new ArrayList<>();
        JSONArray ls = data == null ? new JSONArray() : data.optJSONArray("list");
        if (ls != null) for (int i = 0; i < ls.length(); i++) { JSONObject it = ls.optJSONObject(i); if (it != null) out.add(it); }
        return out;
    }

    // ── 映射（飞牛 guid 风格 → Subsonic 统一实体）──
    static JSONObject mapSong(JSONObject s) {
        try {
            JSONObject al = s.optJSONObject("album");
            JSONArray ars = s.optJSONArray("artists"); JSONObject a0 = ars != null && ars.length() > 0 ? ars.optJSONObject(0) : null;
            JSONObject spec = s.optJSONObject("audioSpec");
            String path = spec == null ? "" : spec.optString("path", "");
            // The suffix is the lowercased text after the last dot of audioSpec.path. Example:
            // "/m/a.FLAC" gives "flac" and audio/flac; a path with no dot gives "" and audio/mpeg.
            String suffix = path.contains(".") ? path.substring(path.lastIndexOf('.') + 1).toLowerCase() : "";
            // The track's own cover id wins; the album's cover id is used only if the track's is
            // missing or rejected by cleanCover.
            String coverId = cleanCover(s.optString("coverId", ""));
            if (coverId.isEmpty() && al != null) coverId = cleanCover(al.optString("coverId", ""));
            StringBuilder artistName = new StringBuilder();
            // All artist names are joined with " / ", while artistId comes from the first artist
            // only.
            if (ars != null) for (int i = 0; i < ars.length(); i++) { JSONObject ar = ars.optJSONObject(i); if (ar != null) { if (artistName.length() > 0) artistName.append(" / "); artistName.append(ar.optString("name", "")); } }
            JSONObject r = new JSONObject();
            r.put("id", s.optString("guid", "")).put("title", s.optString("title", "未知歌曲"))
                    .put("artist", artistName.length() > 0 ? artistName.toString() : "未知歌手")
                    .put("artistId", a0 == null ? "" : a0.optString("guid", ""))
                    .put("album", al == null ? "" : al.optString("name", ""))
                    .put("albumId", al == null ? "" : al.optString("guid", ""))
                    .put("coverArt", coverId).put("duration", s.optLong("duration", 0) / 1000)
                    .put("isDir", false).put("type", "music").put("suffix", suffix).put("contentType", mimeOf(suffix));
            if (spec != null) {
                // bitrate is converted to kbps with rounding; e.g. 320000 gives 320 and 1411200
                // gives 1411. Zero or missing values are left out rather than stored as 0.
                if (spec.optInt("bitrate", 0) > 0) r.put("bitRate", Math.round(spec.optInt("bitrate", 0) / 1000f));
                if (spec.optInt("sampleRate", 0) > 0) r.put("samplingRate", spec.optInt("sampleRate", 0));
                if (spec.optInt("bitDepth", 0) > 0) r.put("bitDepth", spec.optInt("bitDepth", 0));
            }
            r.put("year", s.optInt("year", 0)).put("track", s.optInt("trackNo", 0))
                    .put("discNumber", s.optInt("discNo", 0)).put("starred", s.optBoolean("isFavorite", false));
            // 文件大小 —— 曲目级 size 优先，audioSpec.size 兜底
            long fsz = s.optLong("size", 0);
            // The size field is omitted when neither source gives a positive value.
            if (fsz <= 0 && spec != null) fsz = spec.optLong("size", 0);
            if (fsz > 0) r.put("size", fsz);
            return r;
        } catch (Exception e) { return new JSONObject(); }
    }
    static JSONObject mapAlbum(JSONObject a) {
        try {
            JSONArray ars = a.optJSONArray("artists"); JSONObject a0 = ars != null && ars.length() > 0 ? ars.optJSONObject(0) : null;
            StringBuilder artistName = new StringBuilder();
            if (ars != null) for (int i = 0; i < ars.length(); i++) { JSONObject ar = ars.optJSONObject(i); if (ar != null) { if (artistName.length() > 0) artistName.append(" / "); artistName.append(ar.optString("name", "")); } }
            String date = a.optString("releaseDate", "");
            JSONObject r = new JSONObject();
            // The album name fills both name and title; duration goes from ms to whole seconds.
            r.put("id", a.optString("guid", "")).put("name", a.optString("name", "未知专辑")).put("title", a.optString("name", "未知专辑"))
                    .put("artist", artistName.length() > 0 ? artistName.toString() : "未知歌手")
                    .put("artistId", a0 == null ? "" : a0.optString("guid", ""))
                    .put("coverArt", cleanCover(a.optString("coverId", "")))
                    .put("year", date.length() >= 4 ? date.substring(0, 4) : "")
                    .put("songCount", a.optInt("trackCount", 0)).put("duration", a.optLong("duration", 0) / 1000);
            return r;
        } catch (Exception e) { return new JSONObject(); }
    }
    static JSONObject mapArtist(JSONObject a) {
        try {
            JSONObject r = new JSONObject();
            // Missing fields fall back to "" for id, 未知歌手 for name and 0 for albumCount.
            r.put("id", a.optString("guid", "")).put("name", a.optString("name", "未知歌手"))
                    .put("coverArt", cleanCover(a.optString("coverId", ""))).put("albumCount", a.optInt("albumCount", 0));
            return r;
        } catch (Exception e) { return new JSONObject(); }
    }
    static JSONObject mapPlaylist(JSONObject p) {
        try {
            JSONObject r = new JSONObject();
            // coverArt is set to an empty string, and trackCount becomes songCount.
            r.put("id", p.optString("guid", "")).put("name", p.optString("name", "未命名歌单"))
                    .put("songCount", p.optInt("trackCount", 0)).put("coverArt", "");
            return r;
        } catch (Exception e) { return new JSONObject(); }
    }
    private static String mimeOf(String ext) {
        // Null and any extension not listed, including "", map to audio/mpeg.
        if (ext == null) return "audio/mpeg";
        switch (ext) { case "flac": return "audio/flac"; case "m4a": case "mp4": return "audio/mp4"; case "aac": return "audio/aac"; case "ogg": case "opus": return "audio/ogg"; case "wav": case "wave": return "audio/wav"; case "ape": return "audio/ape"; case "wma": return "audio/x-ms-wma"; case "dsf": case "dff": return "audio/dsd"; case "aiff": case "aif": return "audio/aiff"; default: return "audio/mpeg"; }
    }

    @Override public String coverUrl(String id, int size) {
        // A size of 0 or less omits the size parameter; the id is encoded so it can go into the
        // query.
        return base + "/api/v1/static/cover?coverId=" + enc(id == null ? "" : id) + (size > 0 ? "&size=" + size : "");
    }
    /** 封面拉取：authx+cookie 头 + 失败重试一次 */
    @Override public byte[] fetchCover(String id, int size) throws Exception {
        // Fails fast without a token, since the request would lack its cookie.
        if (token == null) throw new Exception("未登录");
        String u = coverUrl(id, size);
        // The headers are built once, so the retry reuses the same authx timestamp and nonce.
        Map<String, String> h = httpHeaders(u);   // 已含 authx + cookie
        h.put("Accept", "image/*");
        Exception last = null;
        // Two attempts with an 800 ms pause between them; an empty body counts as a failure, and
        // the last error is rethrown.
        for (int i = 0; i < 2; i++) {
            try {
                byte[] b = Http.bytes(u, h, 20000, 60000);
                if (b != null && b.length > 0) return b;
                last = new Exception("empty body");
            } catch (Exception e) { last = e; }
            if (i == 0) try { Thread.sleep(800); } catch (Throwable ig) {}
        }
        throw last == null ? new Exception("cover empty") : last;
    }
    // 流一律走 guid 地址，鉴权靠请求头
    @Override public String streamUrl(String id) { return base + "/api/v1/track/stream?guid=" + enc(id == null ? "" : id); }
    @Override public String transcodeParams(int maxKbps) {
        // Returns a query fragment asking for mp3 at the given maximum bit rate.
        return "format=mp3&maxBitRate=" + maxKbps;
    }
    /**
     * An empty array is returned, since folder browsing is rejected in api() as well.
     */
    @Override public JSONArray listDirectory(String id) { return new JSONArray(); }

    @Override public String rawFileUrl(String guid) { return ""; }                // 飞牛无原始文件地址，恒走 stream

    /** 飞牛原画流与 streamUrl 相同。 */
    @Override public String streamOriginalUrl(String guid) { return streamUrl(guid); }

    /** 给 ExoPlayer 的工厂：飞牛流由 httpHeaders 注入鉴权（authx+cookie）。 */
    public static DataSource.Factory streamFactory(Context ctx,
            DataSource.Factory fallback) {
        // Each source created by this factory picks its real delegate only when open is called.
        return () -> new FnosStreamSource(fallback);   // 延迟到 open 才选源
    }

    /** 按 URL 现判是否需 authx 头。飞牛流 → 带 headers 的 HTTP；否则委托普通源。 */
    static final class FnosStreamSource implements DataSource {
        private final DataSource.Factory fallback;
        /**
         * Current delegate; it is null before the first open and after close.
         */
        private DataSource in;
        /**
         * Listeners arrive before any delegate exists, so they are kept and attached to each
         * delegate created in open.
         */
        private final List<TransferListener> pendingListeners = new ArrayList<>();
        FnosStreamSource(DataSource.Factory fallback) { this.fallback = fallback; }
        @Override public void addTransferListener(TransferListener listener) {
            pendingListeners.add(listener);   // open 时转发给内部源
        }
        @Override public long open(DataSpec dataSpec) throws IOException {
            // A previous delegate is closed before it is replaced; errors from that close are
            // ignored.
            try { if (in != null) in.close(); } catch (Throwable ignore) {}
            String u = dataSpec.uri == null ? "" : dataSpec.uri.toString();
            // Headers are built on each open, so every open gets a fresh authx timestamp and nonce
            // along with the current token.
            if (FnosAdapter.wantsHeaders(u)) {
                in = new DefaultHttpDataSource.Factory()
                        .setUserAgent("zcxmusic").setConnectTimeoutMs(Http.CONNECT_MS).setReadTimeoutMs(Http.READ_MS)
                        .setAllowCrossProtocolRedirects(true)
                        .setDefaultRequestProperties(FnosAdapter.httpHeaders(u)).createDataSource();
            } else {
                in = fallback.createDataSource();
            }
            // Errors while attaching a listener are ignored so they cannot block playback.
            for (TransferListener l : pendingListeners) try { in.addTransferListener(l); } catch (Throwable ig) {}
            return in.open(dataSpec);
        }
        @Override public int read(byte[] b, int off, int len) throws IOException {
            // Reading before open, or after close, reports end of input (-1).
            return in == null ? -1 : in.read(b, off, len);
        }
        @Override public Uri getUri() { return in == null ? null : in.getUri(); }
        @Override public Map<String, List<String>> getResponseHeaders() {
            return in == null ? Collections.emptyMap() : in.getResponseHeaders();
        }
        /**
         * in is cleared even if close throws, so later reads return -1 and getUri returns null.
         */
        @Override public void close() throws IOException { if (in != null) { try { in.close(); } finally { in = null; } } }
    }
}
