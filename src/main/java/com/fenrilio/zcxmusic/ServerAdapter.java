package com.fenrilio.zcxmusic;

import android.util.Log;

import java.net.URLEncoder;

/**
 * 媒体服务器适配器基类：登录、目录浏览、流地址、封面地址与歌单读写，
 * 以及按地址自动探测服务器类型。
 */
public abstract class ServerAdapter {

    /** 列出文件夹/目录内容（导航的基本单位；格式由各后端定义）。 */
    public abstract org.json.JSONArray listDirectory(String folderId) throws Exception;

    /** 连接并校验凭据。true=可用。 */
    public abstract boolean login() throws Exception;
    /** 协议类型。 */
    public abstract String type();
    /** 通用 JSON 调用。 */
    public abstract org.json.JSONObject api(String op, org.json.JSONObject params) throws Exception;
    /** 流地址。 */
    public abstract String streamUrl(String id);
    /** 原始文件直链（readCueText 用它读取文本文件）。 */
    public abstract String rawFileUrl(String id) throws Exception;
    /** 原始文件流地址。 */
    public abstract String streamOriginalUrl(String id);
    /** 按 coverUrl 拉取封面字节。 */
    public byte[] fetchCover(String coverId, int size) throws Exception {
        return Http.bytes(coverUrl(coverId, size));
    }
    /**
     * 从服务器读一份文本文件（主要给 .cue 用），超过 2MB 截断以防 OOM。
     */
    public String readCueText(String itemId) throws Exception {
        String u = rawFileUrl(itemId);
        Http.Resp r = Http.get(u);
        if (!r.ok()) throw new Exception("读取文件失败 HTTP " + r.code);
        String b = r.body == null ? "" : r.body;
        final int MAX = 2 * 1024 * 1024;
        if (b.length() > MAX) b = b.substring(0, MAX);
        return b;
    }

    /** 封面地址；size 是请求的封面边长。 */
    public abstract String coverUrl(String coverId, int size);

    /** 转码参数串；默认 null。 */
    public String transcodeParams(int qualityMax) { return null; }

    /** 服务器版本串。 */
    public abstract String serverVersion();

    private static volatile ServerAdapter active = null;
    public static void setActive(ServerAdapter a) { active = a; }
    public static ServerAdapter active() { return active; }

    public String user, pass, userId;
    public String token, baseUrl;
    /** 简要诊断信息。 */
    public String diag = "";
    /** 服务器显示名；空时退回 host。 */
    protected String serverName = "";

    /** 展示名：优先服务器名，退回 host，都没有时为 zcxmusic。 */
    public String displayName() {
        String n = serverName == null ? "" : serverName.trim();
        if (n.isEmpty()) n = hostOf(baseUrl);
        return n.isEmpty() ? "zcxmusic" : n;
    }
    /** 从 URL 取 host（去掉 http(s):// 和路径/端口），仅作显示兜底。 */
    protected static String hostOf(String url) {
        String u = url == null ? "" : url;
        try {
            int s = u.indexOf("://"); if (s >= 0) u = u.substring(s + 3);
            int p = u.indexOf('/'); if (p >= 0) u = u.substring(0, p);
            int q = u.indexOf(':'); if (q >= 0) u = u.substring(0, q);
        } catch (Exception e) { return ""; }
        return u;
    }

    protected static String enc(String s) {
        try { return URLEncoder.encode(s == null ? "" : s, "UTF-8"); } catch (Exception e) { return s; }
    }
    protected static String trimSlash(String u) { return (u != null && u.endsWith("/")) ? u.substring(0, u.length() - 1) : u; }

    protected static final int SYNC_MAX = 60;

    // 每次去重最多删除的条数
    private static final int DEDUPE_MAX = 60;

    /** 判断 after 是否比 before 恰好少了一项（有 id 时按 id 出现次数比较）。 */
    protected static boolean playlistEntryRemoved(org.json.JSONArray before, org.json.JSONArray after, String matchId, int matchIndex, String idKey) {
        if (before == null || after == null) return false;
        if (matchId != null && !matchId.isEmpty()) {
            int b = playlistCountId(before, matchId, idKey);
            if (b <= 0) return false;
            int a = playlistCountId(after, matchId, idKey);
            return a == b - 1;
        }
        // 没有 id 时按总数比较
        return after.length() == before.length() - 1;
    }
    /** 歌单中某项的下标：按 id 找（fallbackIndex 处的 id 相同时优先），无 id 时用 fallbackIndex；找不到为 -1。 */
    protected static int playlistIndexOf(org.json.JSONArray arr, String id, int fallbackIndex, String idKey) {
        if (arr == null) return -1;
        boolean inRange = fallbackIndex >= 0 && fallbackIndex < arr.length();
        if (id == null || id.isEmpty()) return inRange ? fallbackIndex : -1;
        if (inRange) {
            org.json.JSONObject o = arr.optJSONObject(fallbackIndex);
            if (o != null && id.equals(o.optString(idKey, ""))) return fallbackIndex;
        }
        for (int i = 0; i < arr.length(); i++) {
            org.json.JSONObject o = arr.optJSONObject(i);
            if (o != null && id.equals(o.optString(idKey, ""))) return i;
        }
        return -1;
    }
    private static int playlistCountId(org.json.JSONArray arr, String id, String idKey) {
        int c = 0; for (int i = 0; i < arr.length(); i++) {
            org.json.JSONObject o = arr.optJSONObject(i);
            if (o != null && id.equals(o.optString(idKey, ""))) c++;
        } return c;
    }
    /** 为空或为「未知歌曲/未知艺人/未知专辑」占位值。 */
    protected static boolean isPlaceholder(String t) {
        if (t == null) t = ""; t = t.trim();
        return t.isEmpty() || "未知歌曲".equals(t) || "未知艺人".equals(t) || "未知专辑".equals(t);
    }
    /** 重复项下标：id 或路径相同，或标题+艺人相同且时长相差不超过 3 秒。 */
    protected static java.util.ArrayList<Integer> playlistDuplicateIndexes(org.json.JSONArray arr, String idKey) {
        java.util.ArrayList<Integer> out = new java.util.ArrayList<>();
        if (arr == null) return out;
        java.util.HashSet<String> firstIds = new java.util.HashSet<>();
        java.util.HashSet<String> firstPaths = new java.util.HashSet<>();
        java.util.HashMap<String, java.util.ArrayList<Integer>> metaFirsts = new java.util.HashMap<>();
        for (int i = 0; i < arr.length(); i++) {
            org.json.JSONObject o = arr.optJSONObject(i);
            if (o == null) continue;
            String id = o.optString(idKey, "");
            String rawTitle = o.optString("title", o.optString("name", ""));
            String rawArtist = o.optString("artist", "");
            String path = o.optString("path", "");
            String title = normMeta(rawTitle);
            String artist = normMeta(rawArtist);
            int dur = o.optInt("duration", 0);
            boolean valid = !title.isEmpty() && !artist.isEmpty() && dur > 0
                && !isPlaceholder(rawTitle) && !isPlaceholder(rawArtist);
            boolean dupe = false;
            if (!id.isEmpty() && !firstIds.add(id)) dupe = true;
            path = path == null ? "" : path.trim().toLowerCase();
            if (!dupe && !path.isEmpty() && !firstPaths.add(path)) dupe = true;
            if (!dupe && valid) {
                java.util.ArrayList<Integer> durs = metaFirsts.get(title + "\u0001" + artist);
                if (durs != null) for (int fd : durs) {
                    if (java.lang.Math.abs(fd - dur) <= 3) { dupe = true; break; }
                }
            }
            if (dupe) { out.add(i); continue; }
            if (valid) {
                String key = title + "\u0001" + artist;
                java.util.ArrayList<Integer> list = metaFirsts.get(key);
                if (list == null) { list = new java.util.ArrayList<>(); metaFirsts.put(key, list); }
                list.add(dur);
            }
        }
        return out;
    }

    /** 只保留小写字母和数字，用于元数据比较。 */
    protected static String normMeta(String s) {
        if (s == null) return "";
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = Character.toLowerCase(s.charAt(i));
            if (Character.isLetterOrDigit(c)) out.append(c);
        }
        return out.toString();
    }

    /** 从后往前删除歌单中的重复项，每次最多 DEDUPE_MAX 条。 */
    public org.json.JSONObject dedupePlaylist(org.json.JSONObject args) throws Exception {
        String pid = args == null ? "" : args.optString("playlistId");
        if (pid.isEmpty()) throw new Exception("歌单 ID 为空");
        org.json.JSONObject info = api("getPlaylist", new org.json.JSONObject().put("id", pid));
        org.json.JSONObject pl = info == null ? null : info.optJSONObject("playlist");
        org.json.JSONArray entries = pl == null ? null : pl.optJSONArray("entry");
        if (entries == null) throw new Exception("无法读取歌单内容");
        java.util.ArrayList<Integer> dupes = playlistDuplicateIndexes(entries, "id");
        if (dupes.isEmpty()) return new org.json.JSONObject().put("status", "ok").put("removed", 0).put("more", false);
        int want = java.lang.Math.min(dupes.size(), DEDUPE_MAX);
        int done = 0;
        for (int n = 0; n < want; n++) {
            int idx = dupes.get(want - 1 - n);
            org.json.JSONObject entry = entries.optJSONObject(idx);
            String id = entry == null ? "" : entry.optString("id", "");
            if (id.isEmpty()) continue;
            try {
                api("updatePlaylist", new org.json.JSONObject()
                    .put("playlistId", pid)
                    .put("songIndexToRemove", String.valueOf(idx))
                    .put("songIdToRemove", id));
                done++;
            } catch (Exception e) {
                if (done == 0) throw new Exception("去重失败：" + e.getMessage());
                Log.w("ZXM", "plDedupe stopped at " + done + "/" + dupes.size(), e);
                break;
            }
        }
        return new org.json.JSONObject()
            .put("status", "ok")
            .put("removed", done)
            .put("more", dupes.size() > done);
    }

    protected static String playlistMetaKey(org.json.JSONObject o) {
        if (o == null) return "";
        String a = o.optString("title", o.optString("name", ""));
        String b = o.optString("artist", "");
        String t = normMeta(a), r = normMeta(b);
        int dur = o.optInt("duration", 0);
        return (t.isEmpty() || r.isEmpty() || dur <= 0 || isPlaceholder(a) || isPlaceholder(b))
            ? "" : "m\u0001" + t + "\u0001" + r + "\u0001" + dur;
    }

    protected static java.util.HashSet<String> playlistHaveKeys(org.json.JSONArray arr) {
        java.util.HashSet<String> out = new java.util.HashSet<>();
        if (arr == null) return out;
        for (int i = 0; i < arr.length(); i++) {
            org.json.JSONObject o = arr.optJSONObject(i);
            if (o == null) continue;
            String id = o.optString("id", "");
            if (!id.isEmpty()) out.add(id);
            String meta = playlistMetaKey(o);
            if (!meta.isEmpty()) out.add(meta);
        }
        return out;
    }

    protected static org.json.JSONArray playlistMerge(org.json.JSONArray backup, org.json.JSONArray replica) {
        org.json.JSONArray out = new org.json.JSONArray();
        java.util.HashSet<String> seen = new java.util.HashSet<>();
        for (int pass = 0; pass < 2; pass++) {
            org.json.JSONArray arr = pass == 0 ? backup : replica;
            if (arr == null) continue;
            for (int i = 0; i < arr.length(); i++) {
                org.json.JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                String id = o.optString("id", ""), key = playlistMetaKey(o);
                if (key.isEmpty()) key = id.isEmpty() ? "" : "i\u0001" + id;
                if (!key.isEmpty() && seen.add(key)) out.put(o);
            }
        }
        return out;
    }

    /** 把 songs 中歌单里还没有的曲目加入歌单，每次最多加入 SYNC_MAX 条；more = 还有没扫到的曲目。 */
    public org.json.JSONObject syncPlaylist(org.json.JSONObject args) throws Exception {
        String pid = args == null ? "" : args.optString("playlistId");
        if (pid.isEmpty()) throw new Exception("歌单 ID 为空");
        org.json.JSONArray songs = args == null ? null : args.optJSONArray("songs");
        boolean backupOnly = args != null && args.optBoolean("backupOnly", false);
        org.json.JSONObject cur = api("getPlaylist", new org.json.JSONObject().put("id", pid));
        org.json.JSONObject curPl = cur == null ? null : cur.optJSONObject("playlist");
        org.json.JSONArray live = curPl == null ? null : curPl.optJSONArray("entry");
        if (live == null) live = new org.json.JSONArray();
        java.util.HashSet<String> have = playlistHaveKeys(live);
        int added = 0, skipped = 0, rebound = 0, pending = 0;
        int i = 0;
        if (!backupOnly && songs != null) for (; i < songs.length() && added < SYNC_MAX; i++) {
            org.json.JSONObject s = songs.optJSONObject(i);
            if (s == null) continue;
            String id = s.optString("id", ""), key = playlistMetaKey(s);
            if ((!id.isEmpty() && have.contains(id)) || (!key.isEmpty() && have.contains(key))) { skipped++; continue; }
            try {
                org.json.JSONObject re = api("updatePlaylist", new org.json.JSONObject()
                    .put("playlistId", pid).put("songIdToAdd", id)
                    .put("title", s.optString("title", ""))
                    .put("artist", s.optString("artist", ""))
                    .put("duration", String.valueOf(s.optInt("duration", 0))));
                added++;
                if (re != null && re.optBoolean("rebound", false)) rebound++;
                if (!id.isEmpty()) have.add(id);
                if (!key.isEmpty()) have.add(key);
                String realId = re == null ? "" : re.optString("realSongId", "");
                if (!realId.isEmpty()) have.add(realId);
            } catch (Exception e) { pending++; }
        }
        org.json.JSONObject r = new org.json.JSONObject();
        Log.i("ZXM", "plSync pid=" + pid + " backupOnly=" + backupOnly + " live=" + live.length()
            + " mirror=" + (songs == null ? 0 : songs.length()) + " added=" + added + " rebound=" + rebound + " pending=" + pending);
        r.put("status", "ok").put("added", added).put("rebound", rebound).put("pending", pending).put("skipped", skipped)
            .put("more", added >= SYNC_MAX && i < songs.length());
        return r;
    }

    // ---------- 自动探测 ----------
    /**
     * 自动探测服务器类型。登录成功返回适配器，失败抛出明确原因。
     */
    public static ServerAdapter detect(String rawUrl, String user, String pass) throws Exception {
        return detect(rawUrl, user, pass, "");
    }
    /**
     * 带类型提示重载：有提示时直接用对应适配器登录；否则依次探测
     * Subsonic -> Jellyfin/Emby -> Plex -> 群晖 -> 飞牛。
     */
    public static ServerAdapter detect(String rawUrl, String user, String pass, String type) throws Exception {
        String url = rawUrl == null ? "" : rawUrl.trim();
        url = trimSlash(url);
        if (url.isEmpty()) throw new Exception("服务器地址为空");
        String tHint = type == null ? "" : type.trim().toLowerCase();
        if (!"smb".equals(tHint) && !url.startsWith("http")) url = "http://" + url;

        // 有类型提示时直接登录对应适配器
        if (!tHint.isEmpty()) {
            ServerAdapter direct = adapterFor(tHint, url, user, pass);
            if (direct != null) {
                try {
                    if (direct.login()) return direct;
                } catch (Exception e) {
                    if (isNetError(e)) throw new Exception(netReason(url, e));
                    String lockHint = isAuthRejection(e)
                        ? "；若确认密码无误，可能是 NAS 因多次登录失败封禁/锁定了账号（飞牛需重启 NAS 或换管理员账号解封，重置密码无效）" : "";
                    throw new Exception(typeLabel(tHint) + "：" + brief(e) + "（设备时间 " + deviceTime() + "）" + lockHint);
                }
                throw new Exception(typeLabel(tHint) + "：登录未通过（服务器未接受凭证）（设备时间 " + deviceTime()
                    + "）；若确认密码无误，请检查 NAS 是否因多次登录失败封禁了账号");
            }
        }

        // 各探测步骤的失败原因
        java.util.ArrayList<String> notes = new java.util.ArrayList<>();

        // 1. Subsonic
        try {
            SubsonicAdapter sub = new SubsonicAdapter(url, user, pass);
            if (sub.login()) return sub;
            note(notes, "Subsonic", "未响应");
        } catch (Exception e) {
            if (isNetError(e)) throw new Exception(netReason(url, e));
            note(notes, "Subsonic", brief(e));
        }
        // 2. Jellyfin / Emby
        try {
            Http.Resp r = Http.get(url + "/System/Info/Public");
            if (r.ok()) {
                org.json.JSONObject info = new org.json.JSONObject(r.body);
                String name = info.optString("ProductName", "");
                String sid = info.optString("Id", "");
                if (name.toLowerCase().contains("jellyfin") || name.toLowerCase().contains("emby") || !sid.isEmpty()) {
                    EmbyAdapter jf = new EmbyAdapter(url, user, pass, name.toLowerCase().contains("jellyfin") ? "jellyfin" : "emby");
                    if (jf.login()) return jf;
                    note(notes, "Emby", "登录未通过");
                }
            }
        } catch (Exception e) {
            if (isNetError(e)) throw new Exception(netReason(url, e));
            note(notes, "Emby", brief(e));
        }
        // 3. Plex
        try {
            PlexAdapter plex = new PlexAdapter(url, user, pass);
            if (plex.login()) return plex;
            note(notes, "Plex", "登录未通过");
        } catch (Exception e) {
            if (isNetError(e)) throw new Exception(netReason(url, e));
            note(notes, "Plex", brief(e));
        }
        // 4. 群晖
        try {
            SynologyAdapter syn = new SynologyAdapter(url, user, pass);
            if (syn.login()) return syn;
            note(notes, "群晖", "登录未通过");
        } catch (Exception e) {
            if (isNetError(e)) throw new Exception(netReason(url, e));
            note(notes, "群晖", brief(e));
        }
        // 5. 飞牛
        try {
            FnosAdapter fno = new FnosAdapter(url, user, pass);
            if (fno.login()) return fno;
            note(notes, "飞牛", "登录未通过");
        } catch (Exception e) {
            if (isNetError(e)) throw new Exception(netReason(url, e));
            note(notes, "飞牛", brief(e));
        }

        // 全部失败：有凭据类错误时优先提示它
        String devTime = "设备时间 " + deviceTime();
        String tried = joinNotes(notes);
        String credHint = credentialHint(notes);
        if (credHint != null) {
            throw new Exception("服务器已响应，但登录未通过：" + credHint + "（" + devTime + "）");
        }
        throw new Exception("无法识别的服务器，或凭证有误（" + tried + "；" + devTime + "）");
    }

    /** 按类型提示创建适配器；未知类型或创建失败返回 null。 */
    private static ServerAdapter adapterFor(String tHint, String url, String user, String pass) {
        try {
            if ("fnos".equals(tHint)) return new FnosAdapter(url, user, pass);
            if ("synology".equals(tHint)) return new SynologyAdapter(url, user, pass);
            if ("smb".equals(tHint)) return new SmbAdapter(url, user, pass);
            if ("plex".equals(tHint)) return new PlexAdapter(url, user, pass);
            if ("jellyfin".equals(tHint) || "emby".equals(tHint)) return new EmbyAdapter(url, user, pass, tHint);
            if ("navidrome".equals(tHint) || "subsonic".equals(tHint)) {
                SubsonicAdapter s = new SubsonicAdapter(url, user, pass); s.serverType = tHint; return s;
            }
        } catch (Exception ignored) {}
        return null;
    }

    /** 服务器类型的中文名（供"登录未通过"类错误拼上"X：…"）。 */
    private static String typeLabel(String t) {
        if ("fnos".equals(t)) return "飞牛音乐";
        if ("synology".equals(t)) return "群晖音乐";
        if ("smb".equals(t)) return "SMB 共享";
        if ("plex".equals(t)) return "Plex";
        if ("jellyfin".equals(t)) return "Jellyfin";
        if ("emby".equals(t)) return "Emby";
        if ("navidrome".equals(t)) return "Navidrome";
        if ("subsonic".equals(t)) return "Subsonic";
        return t;
    }

    /** 设备当前时间，附在探测错误信息中。 */
    private static String deviceTime() {
        try {
            return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.US).format(new java.util.Date());
        } catch (Exception e) {
            return "未知";
        }
    }

    /** 记录一条探测失败原因（超过 70 字截断）。 */
    private static void note(java.util.ArrayList<String> notes, String engine, String reason) {
        if (reason == null || reason.isEmpty()) return;
        String r = reason;
        if (r.length() > 70) r = r.substring(0, 70) + "…";
        notes.add(engine + ": " + r);
    }

    /** 异常的简要描述：消息为空时用类名。 */
    private static String brief(Exception e) {
        if (e == null) return "未知错误";
        String m = e.getMessage();
        if (m == null || m.isEmpty()) m = e.getClass().getSimpleName();
        return m;
    }

    /** 是否网络层错误（沿 cause 链最多查 4 层）。 */
    private static boolean isNetError(Throwable e) {
        for (int depth = 0; e != null && depth < 4; depth++, e = e.getCause()) {
            if (e instanceof java.net.SocketTimeoutException
                || e instanceof java.net.ConnectException
                || e instanceof java.net.UnknownHostException
                || e instanceof java.net.NoRouteToHostException
                || e instanceof javax.net.ssl.SSLException) return true;
            String n = String.valueOf(e.getMessage()).toLowerCase();
            if (n.contains("timed out") || n.contains("failed to connect")
                || n.contains("unable to resolve host")
                || n.contains("connection refused") || n.contains("econnrefused")
                || n.contains("enetunreach") || n.contains("no route to host")
                || n.contains("network is unreachable")) return true;
        }
        return false;
    }

    /** 网络错误提示：主机端口、简要原因和设备时间。 */
    private static String netReason(String url, Throwable e) {
        String m = brief(e instanceof Exception ? (Exception) e : new Exception(e));
        if (m.length() > 60) m = m.substring(0, 60) + "…";
        return "无法访问 " + hostPort(url) + "：" + m
            + "（请检查地址、端口和网络；设备时间 " + deviceTime() + "）";
    }

    /** 从 URL 取 host:port（去掉协议和路径）。 */
    private static String hostPort(String url) {
        try {
            String u = url; int s = u.indexOf("://");
            if (s >= 0) u = u.substring(s + 3);
            int p = u.indexOf('/'); if (p >= 0) u = u.substring(0, p);
            return u;
        } catch (Exception e) { return url; }
    }

    /**
     * 异常信息是否像凭据被拒或账号被锁定（沿 cause 链最多查 4 层；含 x-plex-token 的不算）。
     */
    private static boolean isAuthRejection(Throwable e) {
        for (int depth = 0; e != null && depth < 4; depth++, e = e.getCause()) {
        String m = String.valueOf(e.getMessage()).toLowerCase();
        if (m.contains("x-plex-token")) return false;
        for (String k : new String[] {"封禁","锁定","禁用","冻结","次数过多","失败次数","密码","凭证","用户名","认证",
            "鉴权","未授权","登录失败","无权限","拒绝登录","401","403","unauthorized","forbidden","locked","disabled",
            "authentication","too many","invalid credentials","login failed"}) {
            if (m.contains(k)) return true;
        }
        }
        return false;
    }

    /** 找出第一条像凭据错误的探测记录，没有则 null。 */
    private static String credentialHint(java.util.ArrayList<String> notes) {
        String[] need = {"密码", "凭证", "用户名", "认证失败", "鉴权", "登录失败", "未授权", "unauthorized", "invalid credentials", "401", "token"};
        for (String n : notes) {
            String l = n.toLowerCase();
            if (l.contains("x-plex-token")) continue;
            for (String k : need) if (l.contains(k.toLowerCase())) return n;
        }
        return null;
    }

    private static String joinNotes(java.util.ArrayList<String> notes) {
        StringBuilder sb = new StringBuilder();
        for (String n : notes) {
            if (sb.length() + n.length() > 160) break;   // 总长不超过 160
            if (sb.length() > 0) sb.append("；");
            sb.append(n);
        }
        return sb.toString();
    }

    /** 按已保存的账号恢复适配器；没有账号时返回 null。 */
    public static ServerAdapter restore() {
        if (!Prefs.hasAccount()) return null;
        String type = Prefs.type(), url = Prefs.url(), user = Prefs.user();
        String pass = Prefs.pass(), token = Prefs.token(), userId = Prefs.userId();
        ServerAdapter a;
        if ("jellyfin".equals(type) || "emby".equals(type)) { EmbyAdapter e = new EmbyAdapter(url, user, pass, type); e.token = token; e.userId = userId; a = e; }
        else if ("plex".equals(type)) { PlexAdapter p = new PlexAdapter(url, user, pass); p.token = token; a = p; }
        else if ("fnos".equals(type)) { FnosAdapter f = new FnosAdapter(url, user, pass); f.token = token; a = f; }
        else if ("synology".equals(type)) { SynologyAdapter y = new SynologyAdapter(url, user, pass); y.token = token; a = y; }
        else if ("smb".equals(type)) a = new SmbAdapter(url, user, pass);
        else { SubsonicAdapter s = new SubsonicAdapter(url, user, pass); s.serverType = type.isEmpty() ? "subsonic" : type; a = s; }
        return a;
    }
}
