/*
 * Bridges a client-style music API onto a Synology DSM Audio Station server through its web API.
 * login gets a session id from the auth endpoint, probes which Audio Station APIs and versions the
 * server offers, and records a library diagnostic. Every later server call goes through web, which
 * builds entry.cgi requests carrying that session id and retries on expired sessions, rejected
 * library parameters and older API versions. api turns client method names into Audio Station list
 * and getinfo calls and reshapes the rows through mapSong, mapAlbum, mapArtist and mapPlaylist.
 * Album, artist and cover ids are built from names so that later calls can parse them back.
 */
package com.fenrilio.zcxmusic;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps per-server negotiation state in instance fields: cached API versions, the stream mode, the
 * probe flag and error tags. One instance therefore serves one server and its session.
 */
public class SynologyAdapter extends ServerAdapter {

    /**
     * Normalized server root with a scheme and no trailing slash; every request URL is built from
     * it, and login throws while it is empty.
     */
    public String base;

    public SynologyAdapter(String u, String a, String p) {
        baseUrl = trimSlash(u == null ? "" : u.trim());
        user = a == null ? "" : a;
        pass = p == null ? "" : p;
        base = normalizeBase(baseUrl);
        serverName = hostOf(base);
    }

    @Override public String type() { return "synology"; }
    /**
     * Reports the fixed session name rather than a version read from the server.
     */
    @Override public String serverVersion() { return SESSION; }

    static String normalizeBase(String raw) {
        String b = raw == null ? "" : raw.trim();
        if (b.isEmpty()) return "";
        if (!b.startsWith("http")) b = "http://" + b;
        while (b.endsWith("/")) b = b.substring(0, b.length() - 1);
        return b;
    }

    /**
     * Session name sent with every login request and returned by serverVersion.
     */
    private static final String SESSION = "AudioStation";

    /**
     * API names sent in entry.cgi requests; they are also the keys of apiVer and the inputs to
     * defVer.
     */
    private static final String API_ALBUM  = "SYNO.AudioStation.Album";
    private static final String API_ARTIST = "SYNO.AudioStation.Artist";
    private static final String API_SONG   = "SYNO.AudioStation.Song";
    private static final String API_STREAM = "SYNO.AudioStation.Stream";
    private static final String API_COVER  = "SYNO.AudioStation.Cover";
    private static final String API_FOLDER = "SYNO.AudioStation.Folder";
    private static final String API_PLAYLIST = "SYNO.AudioStation.Playlist";

    /**
     * Rows per page for the bulk loaders. allAlbums and allArtists stop after eight pages (4000
     * rows), and getRandomSongs stops at offset 3000.
     */
    private static final int PAGE_SIZE = 500;

    /**
     * Negotiated version per API name, filled by queryApiVersions and by the first successful
     * default-version call in web; streamUrl reads the Stream entry.
     */
    private final Map<String, Integer> apiVer = new LinkedHashMap<String, Integer>();
    /**
     * Set when the server's API info lists no Stream API; streamUrl then streams through the Song
     * API at version 1.
     */
    private boolean legacyStream = false;
    /**
     * Makes the API info probe run at most once per instance, even when that probe failed.
     */
    private boolean queried = false;

    /**
     * Distinct "v<version>:<code>" failure tags, cleared on a full login and quoted in the final
     * exception from web.
     */
    private String apiDiag = "";
    /**
     * Cleared when the info probe finds no Song API; a full login then records a diagnostic
     * instead of querying the library.
     */
    private boolean songApiPresent = true;

    /**
     * Joins the entries as key=value pairs with '&' in map order, passing only the values through
     * enc. An empty map gives an empty string, which web then leaves out.
     */
    private static String buildQuery(Map<String,String> p) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String,String> e : p.entrySet()) {
            if (sb.length() > 0) sb.append('&');
            sb.append(e.getKey()).append('=').append(enc(e.getValue()));
        }
        return sb.toString();
    }

    /**
     * Reads the arguments as alternating keys and values, and a trailing unpaired key is dropped:
     * ("limit","1","x") gives {limit=1}. A repeated key overwrites the earlier value but keeps its
     * first position.
     */
    private static Map<String,String> pairMap(String... kv) {
        LinkedHashMap<String,String> m = new LinkedHashMap<String,String>();
        for (int i = 0; i + 1 < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    /**
     * Decodes percent-encoding as UTF-8, with '+' read as a space per URLDecoder. Malformed input
     * such as a lone '%' makes decoding throw, and the raw string is then returned unchanged.
     */
    private static String dec(String s) {
        String v = s == null ? "" : s;
        try { return URLDecoder.decode(v, "UTF-8"); }
        catch (Exception e) { return s == null ? "" : s; }
    }

    /**
     * Baseline version per API: 1 for Cover, 2 for Folder, Playlist and Stream, and 3 for all
     * others. It caps the negotiated version in queryApiVersions and is the first choice in web
     * when nothing is cached.
     */
    private static int defVer(String api) {
        if (API_COVER.equals(api)) return 1;
        if (API_FOLDER.equals(api) || API_PLAYLIST.equals(api)
                || API_STREAM.equals(api)) return 2;
        return 3;
    }

    /**
     * Returns the trimmed id for use as a cover id. It returns an empty string when the id is null
     * or blank, is the literal "null" or "undefined", or contains any whitespace or control
     * character. Example: " 123 " gives "123", and "a b" gives "".
     */
    private static String cleanCover(String raw) {
        if (raw == null) return "";
        String name = raw.trim();
        if (name.isEmpty()) return "";
        if ("null".equalsIgnoreCase(name) || "undefined".equalsIgnoreCase(name)) return "";
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (Character.isISOControl(c) || Character.isWhitespace(c)) return "";
        }
        return name;
    }

    /**
     * A number is truncated to an int string, so 1999.0 becomes "1999". Any other value goes
     * through String.valueOf, and a null object or a missing key gives an empty string.
     */
    private static String yearStr(JSONObject t, String key) {
        Object y = t == null ? null : t.opt(key);
        if (y == null) return "";
        if (y instanceof Number) return String.valueOf(((Number) y).intValue());
        return String.valueOf(y);
    }

    /**
     * Returns the lower-cased text after the last dot, or an empty string when there is no dot or
     * the dot is the last character. Example: "Disc 1/Track.FLAC" gives "flac", and "track." gives
     * "".
     */
    private static String extOf(String path) {
        if (path == null) return "";
        int dot = path.lastIndexOf('.');
        return (dot < 0 || dot >= path.length() - 1) ? "" : path.substring(dot + 1).toLowerCase();
    }

    /**
     * Classifies by file extension alone, ignoring case because extOf lowers it; a null name or a
     * name without an extension is not audio.
     */
    private static boolean isAudioName(String nameOrPath) {
        switch (extOf(nameOrPath)) {
            case "mp3": case "m4a": case "mp4": case "aac": case "flac": case "wav": case "wave":
            case "ogg": case "opus": case "ape": case "wma": case "dsf": case "dff":
            case "aiff": case "aif": case "alac": case "wv": case "tta": case "mka":
            case "shn": case "mpc": case "tak":
                return true;
            default:
                return false;
        }
    }

    /**
     * Accepts either a path, meaning any text containing a dot, which is handled by extOf, or a
     * bare suffix. Unknown suffixes and null fall back to audio/mpeg. Example: "FLAC" gives
     * audio/flac, while "mp3" and "xyz" both give audio/mpeg.
     */
    private static String mimeOf(String suffixOrPath) {
        if (suffixOrPath == null) return "audio/mpeg";
        String ext = suffixOrPath.indexOf('.') >= 0
                ? extOf(suffixOrPath) : suffixOrPath.toLowerCase();
        if ("flac".equals(ext)) return "audio/flac";
        if ("wav".equals(ext) || "wave".equals(ext)) return "audio/wav";
        if ("m4a".equals(ext) || "mp4".equals(ext)) return "audio/mp4";
        if ("aac".equals(ext)) return "audio/aac";
        if ("ogg".equals(ext) || "opus".equals(ext)) return "audio/ogg";
        if ("ape".equals(ext)) return "audio/ape";
        if ("wma".equals(ext)) return "audio/x-ms-wma";
        if ("dsf".equals(ext) || "dff".equals(ext)) return "audio/dsd";
        if ("aiff".equals(ext) || "aif".equals(ext)) return "audio/aiff";
        return "audio/mpeg";
    }

    /**
     * Built ids carry a two-letter kind prefix and name fields joined by '|'. parsePair reverses
     * them, and coverUrl picks its request by the prefix. A null artist becomes an empty field,
     * while album goes to enc as given.
     */
    private static String albumId(String album, String artist) {
        return "al:" + enc(album) + "|" + enc(artist == null ? "" : artist);
    }

    private static String artistId(String artist) {
        return "ar:" + enc(artist == null ? "" : artist);
    }

    /**
     * cv: ids name an album cover by album and artist; coverUrl turns them into a getcover request
     * with album_name and album_artist_name.
     */
    private static String albumCoverId(String album, String artist) {
        return "cv:" + enc(album) + "|" + enc(artist == null ? "" : artist);
    }

    /**
     * ac: ids name an artist cover, which coverUrl resolves through getcover with artist_name.
     */
    private static String artistCoverId(String artist) {
        return "ac:" + enc(artist == null ? "" : artist);
    }

    /**
     * Drops everything up to and including the first colon, splits at the first '|' and decodes
     * both halves; without a separator the second half is empty. Example: "ar:Foo" gives {"Foo",
     * ""}, and null gives {"", ""}.
     */
    private static String[] parsePair(String id) {
        String s = id == null ? "" : id;
        int colon = s.indexOf(':');
        if (colon >= 0) s = s.substring(colon + 1);
        int sep = s.indexOf('|');
        String a = sep >= 0 ? s.substring(0, sep) : s;
        String b = sep >= 0 ? s.substring(sep + 1) : "";
        return new String[]{ dec(a), dec(b) };
    }

    /**
     * Builds short error text for user messages: the exception message, or the simple class name
     * when the message is empty, cut to 120 characters. A null exception gives an empty string.
     */
    private static String brief(Throwable e) {
        String m = e == null || e.getMessage() == null ? "" : e.getMessage();
        if (m.isEmpty() && e != null) m = e.getClass().getSimpleName();
        return m.length() > 120 ? m.substring(0, 120) : m;
    }

    /**
     * Full login: besides getting a session, it checks the song library and fills diag.
     */
    @Override
    public boolean login() throws Exception {
        return login(false);
    }

    /**
     * Tries auth API version 6, then version 3. A network failure, empty body or unparseable reply
     * only records lastErr and moves on. A version 6 rejection also falls through to version 3,
     * and only a version 3 rejection throws at once. With tokenOnly the method returns right after
     * storing the session id and probing API versions; web and fetchCover use this form to refresh
     * a session without repeating the library check.
     */
    private boolean login(boolean tokenOnly) throws Exception {
        if (base.isEmpty()) throw new Exception("服务器地址为空");
        int[] versions = {6, 3};
        String lastErr = "";
        for (int v : versions) {
            String url = base + "/webapi/auth.cgi?api=SYNO.API.Auth&version=" + v
                    + "&method=login&account=" + enc(user)
                    + "&passwd=" + enc(pass) + "&session=" + SESSION + "&format=sid";
            Http.Resp r;
            try {
                r = Http.req("GET", url, null, null);
            } catch (Exception e) {
                lastErr = "无法访问 " + hostOf(base) + "：" + brief(e);
                continue;
            }
            if (r.body == null || r.body.isEmpty()) {
                lastErr = "服务器未返回数据（HTTP " + r.code + "）";
                continue;
            }
            JSONObject j;
            try { j = new JSONObject(r.body); }
            catch (Exception e) { lastErr = "登录响应解析失败"; continue; }
            if (j.optBoolean("success", false)) {
                JSONObject d = j.optJSONObject("data");
                // A success reply without a sid counts as a failure, because every later request
                // carries the sid.
                token = d != null ? d.optString("sid", null) : null;
                if (token == null || token.isEmpty())
                    throw new Exception("登录失败：服务器未返回会话凭证");
                // diag is reset on every successful login but apiDiag only on a full one, so tags
                // gathered inside web survive its token refreshes.
                diag = "";
                if (!tokenOnly) apiDiag = "";
                // Runs once per instance and must come before the songApiPresent check below,
                // which this probe may clear.
                queryApiVersions();
                if (tokenOnly) return true;
                try {
                    if (!songApiPresent) {
                        throw new Exception("DSM 未安装或未启用 Audio Station"
                                + "（SYNO.AudioStation.Song 不存在），或当前账号无套件权限");
                    }
                    // A one-row list gives the library size; when the server omits total, the
                    // length of the returned songs array is used.
                    JSONObject song = web(API_SONG, "list", pairMap("limit", "1"));
                    int total = song.optInt("total", 0);
                    if (total <= 0) {
                        JSONArray arr = song.optJSONArray("songs");
                        total = arr != null ? arr.length() : 0;
                    }
                    diag = total > 0
                            ? "曲库 " + total + " 首"
                            : "曲库为空（账号可能没有 Audio Station 权限，或音乐位于共享库）";
                } catch (Exception e) {
                    // Library problems do not fail login: the message goes into diag and login
                    // still returns true.
                    diag = "曲库读取失败：" + brief(e);
                }
                return true;
            }
            // Error code from the reply's error object, or 0 when there is none. Only the version
            // 3 attempt turns it into an exception: the listed codes are reported as wrong
            // credentials, any other code as a general failure.
            int code = j.optJSONObject("error") == null ? 0
                    : j.optJSONObject("error").optInt("code", 0);
            if (v == 3) {
                if (code == 400 || code == 401 || code == 403
                        || code == 407 || code == 408 || code == 999 || code == 1000)
                    throw new Exception("用户名或密码错误，请检查 DSM 账号与密码");
                throw new Exception("登录失败（DSM 返回错误码 " + code + "），请确认 Audio Station 已安装并启用");
            }
        }
        // Reached when neither attempt ended in a version 3 rejection, for example when both
        // requests threw. The last transport or parse message is reported, or a generic one when
        // none was recorded.
        throw new Exception(lastErr.isEmpty() ? "登录失败：无法连接到群晖 DSM" : lastErr);
    }

    /**
     * Asks SYNO.API.Info for all APIs and records, for each Audio Station API, a version clamped
     * into the server's range. Example: Song with min 1 and max 5 gives max(1, min(3, 5)) = 3.
     * Cover with min 2 and max 4 gives max(2, min(1, 4)) = 2. Any failure is swallowed, so web
     * falls back on defVer and on stepping through versions.
     */
    private void queryApiVersions() {
        if (queried) return;
        // Set before the request so that a failed probe is not repeated.
        queried = true;
        try {
            Http.Resp r = Http.req("GET", base + "/webapi/query.cgi"
                    + "?api=SYNO.API.Info&version=1&method=query&query=all", null, null);
            if (!r.ok() || r.body == null || r.body.isEmpty()) return;
            JSONObject j = new JSONObject(r.body);
            if (!j.optBoolean("success", false)) return;
            JSONObject d = j.optJSONObject("data");
            if (d == null) return;
            String[] apis = {API_ALBUM, API_ARTIST, API_SONG, API_FOLDER, API_PLAYLIST,
                    API_COVER, API_STREAM};
            for (String api : apis) {
                JSONObject info = d.optJSONObject(api);
                if (info == null) {
                    // Only a missing Stream or Song API is remembered; any other missing API just
                    // gets no cached version.
                    if (API_STREAM.equals(api)) legacyStream = true;
                    if (API_SONG.equals(api)) songApiPresent = false;
                    continue;
                }
                int maxVer = info.optInt("maxVersion", 0);
                int lo = info.optInt("minVersion", 1);
                // A missing or zero maxVersion leaves the API without a cached version.
                if (maxVer <= 0) continue;
                int hi = Math.max(lo, Math.min(defVer(api), maxVer));
                apiVer.put(api, hi);
            }
        } catch (Exception ignored) { }
    }

    /**
     * Shorthand for a first attempt: preferred version, no retry used yet, library parameter
     * allowed.
     */
    private JSONObject web(String api, String method, Map<String,String> extra) throws Exception {
        return web(api, method, extra, 0, 0, false);
    }

    /**
     * Adds each distinct version and code pair once. Example: failures v3:102 and then v2:102
     * leave "v3:102 / v2:102", and repeats of a tag change nothing.
     */
    private void noteApiError(int version, int code) {
        String tag = "v" + version + ":" + code;
        if (apiDiag.indexOf(tag) >= 0) return;
        apiDiag = apiDiag.isEmpty() ? tag : apiDiag + " / " + tag;
    }

    /**
     * Maps a DSM error code to a hint in parentheses that web appends to its final exception;
     * unknown codes add nothing.
     */
    private static String synoHint(int code) {
        switch (code) {
            case 102:
                return "（DSM 未安装/启用 Audio Station，或账号无套件权限）";
            case 105:
                return "（账号没有 Audio Station 访问权限）";
            case 106:
            case 119:
                return "（会话失效，请重新登录）";
            case 101:
                return "（参数不被该 DSM 版本接受）";
            default:
                return "";
        }
    }

    /**
     * Sends one Audio Station request and recurses on failure. verIdx picks a version from the
     * ordered candidate list, retry counts session refreshes (at most one), and bareLib drops the
     * library parameter. On an error reply, an auto-added library parameter is dropped first for
     * codes 101, 102 and 105. Then one re-login is tried, then the next version. When all are
     * exhausted, it throws with the collected tags.
     */
    private JSONObject web(String api, String method, Map<String,String> extra,
                           int verIdx, int retry, boolean bareLib) throws Exception {
        // Gets a session lazily when none exists; a failure here propagates to the caller.
        if (token == null || token.isEmpty()) login(true);
        Integer known = apiVer.get(api);
        int preferred = known != null ? known : defVer(api);
        // Builds the distinct candidate list starting with the preferred version. Example:
        // preferred 2 gives [2, 3, 1] with ocount 3, and preferred 3 gives [3, 2, 1]. A verIdx
        // past the end is clamped to the last entry.
        int[] ordered = new int[4];
        int ocount = 0;
        for (int v : new int[]{preferred, 3, 2, 1}) {
            boolean dup = false;
            for (int k = 0; k < ocount; k++) if (ordered[k] == v) dup = true;
            if (!dup) ordered[ocount++] = v;
        }
        int version = ordered[Math.min(verIdx, ocount - 1)];

        // Copies the caller's map, so adding or removing library never changes extra, which the
        // recursive calls pass again.
        Map<String,String> params = new LinkedHashMap<String,String>(
                extra == null ? new LinkedHashMap<String,String>() : extra);
        // Every Audio Station list call gets library=all unless the caller set a library. bareLib
        // strips the parameter, including a value the caller supplied.
        if (bareLib) {
            params.remove("library");
        } else if ("list".equals(method) && !params.containsKey("library")
                && api.startsWith("SYNO.AudioStation.")) {
            params.put("library", "all");
        }

        // The session id travels in the query string, so URLs built here go stale after a
        // re-login.
        StringBuilder u = new StringBuilder(base).append("/webapi/entry.cgi?api=")
                .append(enc(api)).append("&version=").append(version)
                .append("&method=").append(enc(method))
                .append("&_sid=").append(enc(token));
        String q = buildQuery(params);
        if (!q.isEmpty()) u.append('&').append(q);

        Http.Resp r = Http.req("GET", u.toString(), null, null);
        // An HTTP 401 or 403 is answered with one re-login. The recursion restarts at the first
        // version but keeps bareLib, and a second auth failure throws.
        if (r.code == 401 || r.code == 403) {
            if (retry < 1) { login(true); return web(api, method, extra, 0, retry + 1, bareLib); }
            throw new Exception("会话已失效，请重新登录");
        }
        if (r.body == null || r.body.isEmpty())
            throw new Exception("服务器未返回数据（HTTP " + r.code + "）");
        JSONObject j = null;
        // A non-JSON body leaves j null and is handled as an error reply with code 0.
        try { j = new JSONObject(r.body); } catch (Exception ignored) { }
        if (j != null && j.optBoolean("success", false)) {
            // Only a first-try success with no cached entry is stored, so a version reached by
            // stepping down is not cached here.
            if (verIdx == 0 && known == null) apiVer.put(api, version);
            JSONObject d = j.optJSONObject("data");
            return d != null ? d : new JSONObject();
        }
        int code = (j == null || j.optJSONObject("error") == null)
                ? 0 : j.optJSONObject("error").optInt("code", 0);
        noteApiError(version, code);
        // The library parameter is dropped only when this method added it, not when the caller
        // passed one. The call restarts at the first version without using up the retry.
        if (!bareLib && params.containsKey("library") && (extra == null
                || !extra.containsKey("library"))
                && (code == 101 || code == 102 || code == 105)) {
            return web(api, method, extra, 0, retry, true);
        }
        // Errors from the refresh are ignored, and the request is repeated once from the first
        // version with the retry used up.
        if (retry < 1) {
            try { login(true); } catch (Exception ignored) { }
            return web(api, method, extra, 0, retry + 1, bareLib);
        }
        // Once the retry is used up, the remaining candidate versions are tried in order.
        if (verIdx < ocount - 1)
            return web(api, method, extra, verIdx + 1, retry, bareLib);
        // The message quotes every tag collected so far plus the hint for the last code.
        String tried = apiDiag.isEmpty() ? "v" + version + ":" + code : apiDiag;
        throw new Exception("群晖 " + api + "." + method + " 失败（" + tried + "）" + synoHint(code));
    }

    /**
     * Runs a list call whose offset and limit override any values in extra. The result array is
     * picked by the API name: albums, artists, playlists, items (or folders) for Folder, and songs
     * otherwise. A missing array gives an empty one, so callers see the end of the data as a short
     * page.
     */
    private JSONArray pageList(String api, Map<String,String> extra, int offset, int limit)
            throws Exception {
        Map<String,String> p = new LinkedHashMap<String,String>(
                extra == null ? new LinkedHashMap<String,String>() : extra);
        p.put("offset", String.valueOf(offset));
        p.put("limit", String.valueOf(limit));
        JSONObject d = web(api, "list", p);
        JSONArray a = api.contains("Album")
                ? d.optJSONArray("albums")
                : api.contains("Artist") ? d.optJSONArray("artists")
                : api.contains("Playlist") ? d.optJSONArray("playlists")
                : api.contains("Folder") ? d.optJSONArray("items") : d.optJSONArray("songs");
        if (a == null && api.contains("Folder")) a = d.optJSONArray("folders");
        return a == null ? new JSONArray() : a;
    }

    /**
     * Dispatches a client method name to Audio Station calls and returns a response object shaped
     * for that method; unknown names throw. A null parameter object is treated as empty.
     */
    @Override
    public JSONObject api(String method, JSONObject p) throws Exception {
        if (p == null) p = new JSONObject();
        JSONObject r = new JSONObject();

        switch (method) {
            case "ping": {
                // Ping makes a real one-row song list call, so it fails when the session or the
                // library is unusable.
                web(API_SONG, "list", pairMap("limit", "1", "additional", "song_tag"));
                r.put("status", "ok");
                return r;
            }
            // Reports one fixed root folder without contacting the server.
            case "getMusicFolders": {
                r.put("musicFolders", new JSONObject().put("musicFolder",
                        new JSONArray().put(new JSONObject().put("id", "root").put("name", "音乐库"))));
                return r;
            }
            case "getIndexes": {
                JSONArray child = new JSONArray().put(new JSONObject()
                        .put("id", "root").put("title", "音乐库").put("name", "音乐库")
                        .put("isDir", true).put("type", "music").put("coverArt", ""));
                r.put("indexes", new JSONObject().put("child", child).put("index", new JSONArray()));
                return r;
            }
            // Lists one folder level, up to 1000 rows, by Folder API id, leaving out the id for
            // root. Folders keep their server ids for further browsing. Songs go through mapSong
            // with only their id, title, path and tags.
            case "getMusicDirectory": {
                String pid = p.optString("id", "root");
                if (pid.isEmpty()) pid = "root";
                Map<String,String> ep = new LinkedHashMap<String,String>();
                if (!"root".equals(pid)) ep.put("id", pid);
                ep.put("additional", "song_tag,song_audio");
                ep.put("limit", "1000");
                // pageList overwrites the limit set above with the same value, 1000.
                JSONArray rows = pageList(API_FOLDER, ep, 0, 1000);
                JSONArray child = new JSONArray();
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject it = rows.optJSONObject(i);
                    if (it == null) continue;
                    String type = it.optString("type", "").toLowerCase();
                    boolean isDir = "folder".equals(type) || "directory".equals(type)
                            || it.optBoolean("isDir", false);
                    // Entries with no type, no tags and no file extension are listed as folders
                    if (isDir || (type.isEmpty()
                            && it.optJSONObject("additional") == null
                            && extOf(it.optString("path", "")).isEmpty())) {
                        // The folder name prefers title, then name, then a default label.
                        String nm = it.optString("title", it.optString("name", "未命名文件夹"));
                        child.put(new JSONObject().put("id", it.optString("id", ""))
                                .put("title", nm).put("name", nm)
                                .put("isDir", true).put("type", "music").put("coverArt", ""));
                    } else {
                        JSONObject song = new JSONObject()
                                .put("id", it.optString("id", ""))
                                .put("title", it.optString("title", it.optString("name", "")))
                                .put("path", it.optString("path", ""));
                        if (it.optJSONObject("additional") != null)
                            song.put("additional", it.optJSONObject("additional"));
                        child.put(mapSong(song));
                    }
                }
                r.put("directory", new JSONObject().put("id", pid).put("name", "音乐库").put("child", child));
                return r;
            }
            // The random type loads albums up to 4000, shuffles them and keeps the first size
            // entries, ignoring offset. Other types page on the server, sorted by year when the
            // type contains "byyear" and by name otherwise, always ascending, and a non-positive
            // size becomes 10. Example: type alphabeticalByName with size 20 and offset 40 asks
            // for rows 40 to 59 by name.
            case "getAlbumList2":
            case "getAlbums": {
                String listType = p.optString("type", "newest");
                int size = p.optInt("size", 10);
                int offset = p.optInt("offset", 0);

                List<JSONObject> pool;
                if ("random".equalsIgnoreCase(listType)) {
                    pool = allAlbums();
                    Collections.shuffle(pool);
                    while (pool.size() > size) pool.remove(pool.size() - 1);
                } else {
                    String lt = listType.toLowerCase();
                    String sortBy = lt.contains("byyear") ? "year" : "name";
                    String sortDir = "ASC";
                    JSONArray raw = pageList(API_ALBUM,
                            pairMap("sort_by", sortBy, "sort_direction", sortDir),
                            offset, size > 0 ? size : 10);
                    pool = new ArrayList<JSONObject>();
                    for (int i = 0; i < raw.length(); i++) {
                        JSONObject it = raw.optJSONObject(i);
                        if (it != null) pool.add(it);
                    }
                }
                JSONArray a = new JSONArray();
                for (JSONObject al : pool) a.put(mapAlbum(al));
                r.put("albumList2", new JSONObject().put("album", a));
                return r;
            }
            // Rebuilds the album from its built id: parsePair yields the album name and album
            // artist, which filter the song list (first 1000, sorted by title). Duration adds up
            // per song, using the song_audio duration and the tag duration only when the audio
            // value is zero or absent. The cover is the first usable song id, and the year is the
            // first non-empty tag year.
            case "getAlbum": {
                String aid = p.optString("id");
                String[] pr = parsePair(aid);
                JSONArray rows = pageList(API_SONG, pairMap("album", pr[0],
                        "album_artist", pr[1], "additional", "song_tag,song_audio",
                        "sort_by", "title", "sort_direction", "ASC"), 0, 1000);
                JSONArray songs = new JSONArray();
                long dur = 0;
                String cover = "";
                String year = "";
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject it = rows.optJSONObject(i);
                    if (it == null) continue;
                    songs.put(mapSong(it));
                    JSONObject add = it.optJSONObject("additional");
                    JSONObject tag = add == null ? null : add.optJSONObject("song_tag");
                    JSONObject au = add == null ? null : add.optJSONObject("song_audio");
                    dur += au == null ? 0 : au.optLong("duration", 0);
                    if (au == null || au.optLong("duration", 0) == 0)
                        dur += tag == null ? 0 : tag.optLong("duration", 0);
                    if (cover.isEmpty()) cover = cleanCover(it.optString("id", ""));
                    if (year.isEmpty() && tag != null) year = yearStr(tag, "year");
                }
                // Display names fall back to placeholders, but artistId is still built from the
                // raw artist, which may be empty.
                String albumName = pr[0].isEmpty() ? "未知专辑" : pr[0];
                String artist = pr[1].isEmpty() ? "未知歌手" : pr[1];
                r.put("album", new JSONObject().put("id", aid)
                        .put("name", albumName).put("title", albumName)
                        .put("artist", artist).put("artistId", artistId(pr[1]))
                        .put("coverArt", cover).put("year", year)
                        .put("songCount", songs.length()).put("duration", dur)
                        .put("song", songs));
                return r;
            }
            // getinfo may return the song itself, recognized by an id, or wrap it in a songs
            // array. If the call fails or neither shape appears, only the requested id is
            // returned.
            case "getSong": {
                String sid = p.optString("id");
                JSONObject info = null;
                try { info = web(API_SONG, "getinfo", pairMap("id", sid)); }
                catch (Exception ignored) { }
                if (info != null && info.has("id")) {
                    r.put("song", mapSong(info));
                } else {
                    JSONArray arr = info == null ? null : info.optJSONArray("songs");
                    r.put("song", arr != null && arr.length() > 0
                            ? mapSong(arr.optJSONObject(0))
                            : new JSONObject().put("id", sid));
                }
                return r;
            }
            // Loads up to 4000 artists and groups them by firstLetter in load order. It then sorts
            // the group names case-insensitively, which puts "#" before the letters and the CJK
            // group after them.
            case "getArtists": {
                List<JSONObject> pool = allArtists();
                Map<String, JSONArray> groups = new LinkedHashMap<String, JSONArray>();
                for (int i = 0; i < pool.size(); i++) {
                    JSONObject ar = pool.get(i);
                    String ch = firstLetter(ar.optString("name", ""));
                    JSONArray arr = groups.get(ch);
                    if (arr == null) { arr = new JSONArray(); groups.put(ch, arr); }
                    arr.put(ar);
                }
                JSONArray indexArr = new JSONArray();
                List<String> names = new ArrayList<String>(groups.keySet());
                Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
                for (int i = 0; i < names.size(); i++) {
                    String ch = names.get(i);
                    JSONArray la = new JSONArray();
                    JSONArray src = groups.get(ch);
                    for (int j = 0; j < src.length(); j++) {
                        JSONObject ar = src.optJSONObject(j);
                        if (ar != null) la.put(mapArtist(ar));
                    }
                    indexArr.put(new JSONObject().put("name", ch).put("artist", la));
                }
                r.put("artists", new JSONObject().put("index", indexArr));
                return r;
            }
            // The artist name from the ar: id filters the album list (first 1000), and coverArt is
            // an ac: id so that coverUrl can fetch an artist cover.
            case "getArtist": {
                String aid = p.optString("id");
                String[] pr = parsePair(aid);
                JSONArray rows = pageList(API_ALBUM, pairMap("artist", pr[0]), 0, 1000);
                JSONArray albums = new JSONArray();
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject al = rows.optJSONObject(i);
                    if (al != null) albums.put(mapAlbum(al));
                }
                r.put("artist", new JSONObject().put("id", aid)
                        .put("name", pr[0].isEmpty() ? "未知歌手" : pr[0])
                        .put("coverArt", artistCoverId(pr[0]))
                        .put("albumCount", albums.length()).put("album", albums));
                return r;
            }
            // Runs three independent searches and swallows each failure, so partial results are
            // returned. Songs are matched by title and albums by the filter parameter. Artists are
            // matched by case-insensitive substring over the whole loaded artist list. Counts of
            // zero or less fall back to 20, 10 and 8.
            case "search3": {
                String kw = p.optString("query", "");
                JSONArray songs = new JSONArray();
                JSONArray albums = new JSONArray();
                JSONArray artists = new JSONArray();
                try {
                    JSONArray rows = pageList(API_SONG, pairMap("title", kw,
                            "additional", "song_tag,song_audio"), 0,
                            p.optInt("songCount", 20) > 0 ? p.optInt("songCount", 20) : 20);
                    for (int i = 0; i < rows.length(); i++) {
                        JSONObject s = rows.optJSONObject(i);
                        if (s != null) songs.put(mapSong(s));
                    }
                } catch (Exception ignored) { }
                try {
                    JSONArray rows = pageList(API_ALBUM, pairMap("filter", kw), 0,
                            p.optInt("albumCount", 10) > 0 ? p.optInt("albumCount", 10) : 10);
                    for (int i = 0; i < rows.length(); i++) {
                        JSONObject al = rows.optJSONObject(i);
                        if (al != null) albums.put(mapAlbum(al));
                    }
                } catch (Exception ignored) { }
                try {
                    List<JSONObject> pool = allArtists();
                    String kwl = kw.toLowerCase();
                    for (int i = 0; i < pool.size()
                            && artists.length() < (p.optInt("artistCount", 8) > 0 ? p.optInt("artistCount", 8) : 8); i++) {
                        JSONObject ar = pool.get(i);
                        if (ar != null && ar.optString("name", "").toLowerCase().contains(kwl))
                            artists.put(mapArtist(ar));
                    }
                } catch (Exception ignored) { }
                r.put("searchResult3", new JSONObject()
                        .put("song", songs).put("album", albums).put("artist", artists));
                return r;
            }
            // Samples only the first 3000 songs by title, in up to six pages of 500 and stopping
            // on a short page. It shuffles them and keeps size entries, so a non-positive size
            // returns none.
            case "getRandomSongs": {
                int size = p.optInt("size", 50);
                List<JSONObject> pool = new ArrayList<JSONObject>();
                for (int off = 0; off < 3000; off += PAGE_SIZE) {
                    JSONArray rows = pageList(API_SONG, pairMap("additional", "song_tag,song_audio",
                            "sort_by", "title"), off, PAGE_SIZE);
                    for (int i = 0; i < rows.length(); i++) {
                        JSONObject it = rows.optJSONObject(i);
                        if (it != null) pool.add(it);
                    }
                    if (rows.length() < PAGE_SIZE) break;
                }
                Collections.shuffle(pool);
                JSONArray a = new JSONArray();
                for (int i = 0; i < pool.size() && a.length() < size; i++) a.put(mapSong(pool.get(i)));
                r.put("randomSongs", new JSONObject().put("song", a));
                return r;
            }
            // Starring, scan status and lyrics are answered with fixed empty responses without
            // contacting the server.
            case "getStarred2": {
                r.put("starred2", new JSONObject().put("song", new JSONArray())
                        .put("album", new JSONArray()).put("artist", new JSONArray()));
                return r;
            }
            case "getPlaylists": {
                JSONArray rows = pageList(API_PLAYLIST, new LinkedHashMap<String,String>(), 0, 1000);
                JSONArray a = new JSONArray();
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject it = rows.optJSONObject(i);
                    if (it != null) a.put(mapPlaylist(it));
                }
                r.put("playlists", new JSONObject().put("playlist", a));
                return r;
            }
            // Fetches the playlist with tag and audio details for its songs; when the reply has no
            // name, the name is looked up in the playlist list.
            case "getPlaylist": {
                String pid = p.optString("id");
                JSONObject d = web(API_PLAYLIST, "getinfo",
                        pairMap("id", pid, "additional", "songs_song_tag,songs_song_audio"));
                JSONArray raw = playlistRawArray(d);
                JSONArray songs = new JSONArray();
                for (int i = 0; i < raw.length(); i++) {
                    JSONObject s = raw.optJSONObject(i);
                    if (s != null) songs.put(mapSong(s));
                }
                String listName = d.optString("name", "");
                if (listName.isEmpty()) listName = playlistName(pid);
                r.put("playlist", new JSONObject().put("id", pid)
                        .put("name", listName)
                        .put("entry", songs));
                return r;
            }
            case "getScanStatus": {
                r.put("scanStatus", new JSONObject().put("count", 0).put("scanning", false));
                return r;
            }
            case "getLyricsBySongId":
            case "getLyrics": {
                r.put("lyrics", new JSONObject().put("value", ""));
                return r;
            }
            // Accepted and acknowledged with ok, but not forwarded to the server.
            case "star":
            case "unstar":
            case "scrobble": {
                r.put("status", "ok");
                return r;
            }
            // Handles either one removal or one addition per call, then re-reads the playlist and
            // throws when the change is not visible there.
            case "updatePlaylist": {
                String pid = p.optString("playlistId");
                if (p.has("songIndexToRemove") || p.has("songIdToRemove")) {
                    // Removal takes a song id, an index or both, and playlistIndexOf resolves the
                    // position. When only an index was given, the id is read from the track at
                    // that position, because the update call removes by id.
                    String rmId = p.optString("songIdToRemove", "");
                    int idx = p.optInt("songIndexToRemove", -1);
                    JSONArray before = playlistRawTracks(pid);
                    int at = playlistIndexOf(before, rmId, idx, "id");
                    if (at < 0)
                        throw new Exception("未找到要移除的歌曲，请刷新歌单后重试");
                    if (rmId.isEmpty()) {
                        JSONObject tr = before.optJSONObject(at);
                        rmId = tr != null ? tr.optString("id", "") : "";
                    }
                    if (rmId.isEmpty())
                        throw new Exception("歌曲 ID 为空，无法移除");
                    web(API_PLAYLIST, "update", pairMap("id", pid, "removed_song", rmId));
                    JSONArray after = playlistRawTracks(pid);
                    // The before and after lists, the id and the position are compared to confirm
                    // the removal; a mismatch is reported as missing edit rights.
                    if (!playlistEntryRemoved(before, after, rmId, at, "id"))
                        throw new Exception("服务器未执行删除：账号可能没有编辑该歌单的权限");
                } else {
                    // Adding requires songIdToAdd. A song already present is reported as ok with
                    // already=true, and no update is sent.
                    String songId = p.optString("songIdToAdd", "");
                    if (songId.isEmpty())
                        throw new Exception("群晖音乐暂不支持该歌单操作");
                    JSONArray before = playlistRawTracks(pid);
                    if (playlistIndexOf(before, songId, -1, "id") >= 0) {
                        r.put("status", "ok").put("already", true);
                        return r;
                    }
                    web(API_PLAYLIST, "update", pairMap("id", pid, "addition_song", songId));
                    JSONArray after = playlistRawTracks(pid);
                    if (playlistIndexOf(after, songId, -1, "id") < 0)
                        throw new Exception("服务器没有接受这首：曲目 ID 已失效或账号无编辑权限");
                }
                r.put("status", "ok");
                return r;
            }
            // The name comes from name, then playlistName, then a default. When the create reply
            // has no id, the first playlist with the same name among the first 1000 is used, so an
            // older playlist with that name can be returned.
            case "createPlaylist": {
                String name = p.optString("name", p.optString("playlistName", "新歌单"));
                JSONObject d = web(API_PLAYLIST, "create", pairMap("name", name));
                String pid = d.optString("id", "");
                if (pid.isEmpty()) pid = playlistIdByName(name);
                if (pid.isEmpty())
                    throw new Exception("群晖未返回新歌单 ID，请确认账号有创建歌单权限");
                r.put("status", "ok").put("playlist",
                        new JSONObject().put("id", pid).put("name", name));
                return r;
            }
            default:
                throw new Exception("群晖音乐暂不支持 " + method);
        }
    }

    /**
     * Accepts three reply shapes, checked in order: songs, items, then playlist.songs. Null data
     * or none of these shapes gives an empty array.
     */
    private static JSONArray playlistRawArray(JSONObject data) {
        if (data == null) return new JSONArray();
        JSONArray a = data.optJSONArray("songs");
        if (a == null) a = data.optJSONArray("items");
        if (a == null) {
            JSONObject pl = data.optJSONObject("playlist");
            if (pl != null) a = pl.optJSONArray("songs");
        }
        return a == null ? new JSONArray() : a;
    }

    /**
     * Reads the current track list fresh on each call; updatePlaylist calls it before and after
     * each update.
     */
    private JSONArray playlistRawTracks(String pid) throws Exception {
        return playlistRawArray(web(API_PLAYLIST, "getinfo",
                pairMap("id", pid, "additional", "songs_song_tag,songs_song_audio")));
    }

    /**
     * Returns the name of the playlist with this id among the first 1000, or an empty string when
     * it is absent or on any error.
     */
    private String playlistName(String pid) {
        try {
            JSONArray rows = pageList(API_PLAYLIST, new LinkedHashMap<String,String>(), 0, 1000);
            for (int i = 0; i < rows.length(); i++) {
                JSONObject it = rows.optJSONObject(i);
                if (it != null && pid.equals(it.optString("id", "")))
                    return it.optString("name", "");
            }
        } catch (Exception ignored) { }
        return "";
    }

    /**
     * Same scan keyed by name: the first match wins, and errors give an empty string.
     */
    private String playlistIdByName(String name) {
        try {
            JSONArray rows = pageList(API_PLAYLIST, new LinkedHashMap<String,String>(), 0, 1000);
            for (int i = 0; i < rows.length(); i++) {
                JSONObject it = rows.optJSONObject(i);
                if (it != null && name.equals(it.optString("name", "")))
                    return it.optString("id", "");
            }
        } catch (Exception ignored) { }
        return "";
    }

    /**
     * Loads name-sorted albums 500 at a time until a short page or eight pages. Example: 1200
     * albums arrive as pages of 500, 500 and 200, and loading stops after the third. Exactly 1000
     * albums take a third, empty call. Libraries larger than 4000 return only the first 4000.
     */
    private List<JSONObject> allAlbums() throws Exception {
        List<JSONObject> pool = new ArrayList<JSONObject>();
        for (int off = 0; off < PAGE_SIZE * 8; off += PAGE_SIZE) {
            JSONArray rows = pageList(API_ALBUM, pairMap("sort_by", "name",
                    "sort_direction", "ASC"), off, PAGE_SIZE);
            for (int i = 0; i < rows.length(); i++) {
                JSONObject al = rows.optJSONObject(i);
                if (al != null) pool.add(al);
            }
            if (rows.length() < PAGE_SIZE) break;
        }
        return pool;
    }

    /**
     * Same paging as allAlbums, over the artist list.
     */
    private List<JSONObject> allArtists() throws Exception {
        List<JSONObject> pool = new ArrayList<JSONObject>();
        for (int off = 0; off < PAGE_SIZE * 8; off += PAGE_SIZE) {
            JSONArray rows = pageList(API_ARTIST, pairMap("sort_by", "name",
                    "sort_direction", "ASC"), off, PAGE_SIZE);
            for (int i = 0; i < rows.length(); i++) {
                JSONObject ar = rows.optJSONObject(i);
                if (ar != null) pool.add(ar);
            }
            if (rows.length() < PAGE_SIZE) break;
        }
        return pool;
    }

    /**
     * Index key from the first character after upper-casing. A to Z keep the letter, CJK unified
     * ideographs from U+4E00 to U+9FFF share the "中文" group, and digits, other scripts and empty
     * names go to "#". Example: "abc" gives "A", and "9lives" gives "#".
     */
    private static String firstLetter(String name) {
        if (name == null || name.isEmpty()) return "#";
        char c = Character.toUpperCase(name.charAt(0));
        if (c >= 'A' && c <= 'Z') return String.valueOf(c);
        if (c >= 0x4E00 && c <= 0x9FFF) return "中文";
        return "#";
    }

    /**
     * Flattens an Audio Station song row, with optional additional.song_tag and song_audio, into
     * the client song shape. Each numeric field prefers song_audio and uses the tag when that is
     * zero: audio duration 0 with tag duration 245 gives 245. The container comes from audio, then
     * tag, then the path extension, and sets both suffix and contentType. Any exception, including
     * a null row, gives an empty object.
     */
    static JSONObject mapSong(JSONObject s) {
        try {
            JSONObject add = s.optJSONObject("additional");
            JSONObject tag = add == null ? null : add.optJSONObject("song_tag");
            JSONObject audio = add == null ? null : add.optJSONObject("song_audio");
            if (tag == null) tag = new JSONObject();
            if (audio == null) audio = new JSONObject();
            long dur = audio.optLong("duration", 0);
            if (dur == 0) dur = tag.optLong("duration", 0);
            String artist = tag.optString("artist", "");
            if (artist.isEmpty()) artist = tag.optString("album_artist", "");
            String album = tag.optString("album", "");
            String container = audio.optString("container", "");
            if (container.isEmpty()) container = tag.optString("container", "");
            if (container.isEmpty()) container = extOf(s.optString("path", ""));
            // The song id is also used as coverArt, so coverUrl, finding no known prefix, requests
            // the song's own cover.
            String id = s.optString("id", "");
            JSONObject out = new JSONObject()
                    .put("id", id)
                    .put("title", s.optString("title", s.optString("name", "未知歌曲")))
                    .put("artist", artist.isEmpty() ? "未知歌手" : artist)
                    .put("album", album)
                    .put("albumId", album.isEmpty() ? "" : albumId(album,
                            tag.optString("album_artist", artist)))
                    .put("artistId", artistId(artist))
                    .put("coverArt", cleanCover(id))
                    .put("duration", dur)
                    .put("isDir", false).put("type", "music")
                    .put("suffix", container.toLowerCase())
                    .put("contentType", mimeOf(container))
                    .put("year", tag.optInt("year", 0))
                    .put("track", tag.optInt("track", 0));
            // bitRate, size and path are added only when present, so clients must treat them as
            // optional.
            int br = audio.optInt("bitrate", 0);
            if (br == 0) br = tag.optInt("bitrate", 0);
            if (br > 0) out.put("bitRate", br);
            long size = audio.optLong("filesize", 0);
            if (size == 0) size = tag.optLong("size", 0);
            if (size > 0) out.put("size", size);
            String fpath = s.optString("path", tag.optString("path", ""));
            if (!fpath.isEmpty()) out.put("path", fpath);
            return out;
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /**
     * The album and artist names go through several key fallbacks, and the id and coverArt are
     * built from them so that getAlbum and coverUrl can parse them back. Duration is fixed at 0,
     * and any exception gives an empty object.
     */
    static JSONObject mapAlbum(JSONObject al) {
        try {
            String name = al.optString("name", al.optString("title", "未知专辑"));
            String artist = al.optString("album_artist",
                    al.optString("display_artist", al.optString("artist", "未知歌手")));
            return new JSONObject()
                    .put("id", albumId(name, artist))
                    .put("name", name).put("title", name)
                    .put("artist", artist)
                    .put("artistId", artistId(artist))
                    .put("coverArt", albumCoverId(name, artist))
                    .put("year", yearStr(al, "year"))
                    .put("songCount", al.optInt("song_count", 0))
                    .put("duration", 0);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /**
     * The id and cover id come from the name alone, so two artists with the same name map to the
     * same id.
     */
    static JSONObject mapArtist(JSONObject ar) {
        try {
            String name = ar.optString("name", ar.optString("title", "未知歌手"));
            return new JSONObject()
                    .put("id", artistId(name)).put("name", name)
                    .put("coverArt", artistCoverId(name))
                    .put("albumCount", ar.optInt("album_count", 0));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /**
     * Keeps the server's playlist id; an empty name gets a placeholder, and coverArt is left
     * empty.
     */
    static JSONObject mapPlaylist(JSONObject pl) {
        try {
            String name = pl.optString("name", "");
            return new JSONObject()
                    .put("id", pl.optString("id", ""))
                    .put("name", name.isEmpty() ? "未命名歌单" : name)
                    .put("songCount", pl.optInt("song_count", 0))
                    .put("coverArt", "");
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /**
     * Builds a Cover API URL at version 1 with library=all. cv: ids request an album cover by
     * names and ac: ids an artist cover. al: and ar: ids have no cover and give an empty string.
     * Anything else is a song id for getsongcover, the only form that takes a size. The current
     * session id is embedded, so the URL must be rebuilt after a re-login.
     */
    @Override
    public String coverUrl(String coverArt, int size) {
        if (coverArt == null || coverArt.isEmpty()) return "";
        String cov = base + "/webapi/entry.cgi?api=" + enc(API_COVER)
                + "&version=1&library=all";
        String tail = "&_sid=" + enc(token == null ? "" : token);
        if (coverArt.startsWith("cv:")) {
            String[] pr = parsePair(coverArt);
            return cov + "&method=getcover&album_name=" + enc(pr[0])
                    + "&album_artist_name=" + enc(pr[1]) + tail;
        }
        if (coverArt.startsWith("ac:")) {
            String[] pr = parsePair(coverArt);
            return cov + "&method=getcover&artist_name=" + enc(pr[0]) + tail;
        }
        if (coverArt.startsWith("al:") || coverArt.startsWith("ar:")) return "";
        return cov + "&method=getsongcover&id=" + enc(coverArt) + tail
                + (size > 0 ? "&size=" + size : "");
    }

    /**
     * Makes at most two download attempts. An exception or empty body on the first attempt
     * triggers a token refresh and a rebuilt URL, and after the second failure the last error is
     * thrown. An id with no cover returns an empty array without any request.
     */
    @Override
    public byte[] fetchCover(String coverArt, int size) throws Exception {
        if (token == null || token.isEmpty()) login(true);
        String url = coverUrl(coverArt, size);
        if (url.isEmpty()) return new byte[0];
        Exception last = null;
        for (int att = 0; att < 2; att++) {
            try {
                byte[] b = Http.bytes(url);
                if (b != null && b.length > 0) return b;
                last = new Exception("封面为空");
            } catch (Exception e) {
                last = e;
            }
            if (att == 0) {
                try { login(true); url = coverUrl(coverArt, size); } catch (Exception ignored) { }
            }
        }
        throw last != null ? last : new Exception("封面获取失败");
    }

    /**
     * Does not log in; it embeds whatever session id is current, or an empty one. Without a Stream
     * API it uses Song.stream at version 1; otherwise it uses the negotiated Stream version, or 2
     * when none was recorded.
     */
    @Override
    public String streamUrl(String songId) {
        String sid = "&_sid=" + enc(token == null ? "" : token);
        if (legacyStream) {
            return base + "/webapi/entry.cgi?api=" + enc(API_SONG)
                    + "&version=1&method=stream&id=" + enc(songId) + sid;
        }
        Integer v = apiVer.get(API_STREAM);
        int ver = v != null ? v : 2;
        return base + "/webapi/entry.cgi?api=" + enc(API_STREAM)
                + "&version=" + ver + "&method=stream&id=" + enc(songId) + sid;
    }

    /**
     * Example: 320 gives "format=mp3&maxBitRate=320", and 0 or less gives only "format=mp3".
     */
    @Override
    public String transcodeParams(int maxKbps) {
        return "format=mp3" + (maxKbps > 0 ? "&maxBitRate=" + maxKbps : "");
    }

    /**
     * Lists one folder level as file-browser entries. The name is the last path segment split on
     * '/' or '\', falling back to title or name. Unlike getMusicDirectory, only the type and isDir
     * fields mark folders. Other entries are flagged as cue sheets by a .cue suffix or as audio by
     * extension. Size prefers the song_audio filesize, then the tag size, else 0. Any failure is
     * rethrown with a short message and the cause.
     */
    @Override
    public JSONArray listDirectory(String dirId) throws Exception {
        JSONArray out = new JSONArray();
        try {
            String did = (dirId == null || dirId.isEmpty()) ? "root" : dirId;
            Map<String,String> ep = new LinkedHashMap<String,String>();
            if (!"root".equals(did)) ep.put("id", did);
            ep.put("additional", "song_tag,song_audio");
            ep.put("limit", "1000");
            JSONArray rows = pageList(API_FOLDER, ep, 0, 1000);
            for (int i = 0; i < rows.length(); i++) {
                JSONObject it = rows.optJSONObject(i);
                if (it == null) continue;
                String type = it.optString("type", "").toLowerCase();
                boolean isDir = "folder".equals(type) || "directory".equals(type)
                        || it.optBoolean("isDir", false);
                String nm = it.optString("path", "");
                int slash = Math.max(nm.lastIndexOf('/'), nm.lastIndexOf('\\'));
                if (slash >= 0) nm = nm.substring(slash + 1);
                if (nm.isEmpty()) nm = it.optString("title", it.optString("name", ""));
                boolean isCue = !isDir && nm.toLowerCase().endsWith(".cue");
                boolean isAudio = !isDir && !isCue && isAudioName(nm);
                JSONObject add = it.optJSONObject("additional");
                JSONObject au = add == null ? null : add.optJSONObject("song_audio");
                long fsize = au != null ? au.optLong("filesize", 0) : 0;
                if (fsize == 0) {
                    JSONObject tag = add == null ? null : add.optJSONObject("song_tag");
                    if (tag != null) fsize = tag.optLong("size", 0);
                }
                out.put(new JSONObject()
                        .put("id", it.optString("id", ""))
                        .put("name", nm).put("isDir", isDir)
                        .put("isAudio", isAudio).put("isCue", isCue)
                        .put("size", fsize));
            }
        } catch (Exception e) { throw new Exception("读取文件夹失败：" + brief(e), e); }
        return out;
    }

    /**
     * Returns an empty string for every song id.
     */
    @Override
    public String rawFileUrl(String songId) {
        return "";
    }

    /**
     * Returns the same URL as streamUrl, with no transcoding parameters added.
     */
    @Override
    public String streamOriginalUrl(String songId) {
        return streamUrl(songId);
    }
}
