package com.fenrilio.zcxmusic;

import android.util.Log;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class SubsonicAdapter extends ServerAdapter {
    // 服务器类型:取自 ping 返回的 type 字段,缺省为 subsonic
    String serverType = "subsonic";
    // 服务端版本号(ping 返回)
    private String serverVersion = "";
    // 盐:每个适配器实例内固定,用作 MD5 令牌的扰动
    private final String salt = Long.toHexString(new Random().nextLong());
    // Navidrome 原生 REST 令牌缓存;空=未登录
    private String ndTokenCache = "";

    /**
     * Only stores the credentials and makes no network call; login() must run before type() and
     * serverVersion() reflect the server.
     */
    SubsonicAdapter(String url, String user, String pass) {
        this.baseUrl = url; this.user = user; this.pass = pass;
    }

    /**
     * Returns the query prefix that callers extend with "&key=value" pairs; f=json is what lets
     * every response be parsed as JSON under the subsonic-response key.
     */
    private String auth() {
        // Subsonic 令牌认证:t=md5(password+salt), s=salt
        String token = md5(pass + salt);
        return "u=" + enc(user) + "&t=" + token + "&s=" + salt + "&v=1.16.1&c=zcxmusic&f=json";
    }

    /**
     * Produces lowercase hex with two characters per byte, so the result is 32 characters long;
     * for example, byte -1 formats as "ff" and byte 10 as "0a". Any exception returns "", which
     * leaves the token empty.
     */
    static String md5(String s) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] d = md.digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) { return ""; }
    }

    @Override
    public String type() { return serverType; }

    @Override
    public String serverVersion() { return serverVersion; }

    @Override
    public boolean login() throws Exception {
        // A transport or HTTP failure returns false, while a body that is not JSON throws from the
        // JSONObject constructor.
        Http.Resp r = Http.get(baseUrl + "/rest/ping.view?" + auth());
        if (!r.ok()) return false;
        JSONObject root = new JSONObject(r.body).optJSONObject("subsonic-response");
        if (root == null) return false;
        // A reply that arrives but is not ok throws with the server's message, so callers can tell
        // a rejected login from an unreachable server.
        if (!"ok".equals(root.optString("status"))) {
            JSONObject err = root.optJSONObject("error");
            throw new Exception(err != null ? err.optString("message", "认证失败") : "认证失败");
        }
        // Prefers the serverVersion key and falls back to the protocol version key, then to "".
        serverVersion = root.optString("serverVersion", root.optString("version", ""));
        // type 缺省或为空时视作 subsonic
        String t = root.optString("type", "subsonic");
        serverType = t.isEmpty() ? "subsonic" : t;
        return true;
    }

    // 调用 Subsonic REST 端点;歌单增删歌曲走带校验的专门路径
    @Override
    public JSONObject api(String endpoint, JSONObject params) throws Exception {
        // A null params object is replaced here so the routing checks below can call has() on it.
        if (params == null) params = new JSONObject();

        // Removal is tested before addition, so a params object that carries both keys only
        // removes.
        if ("updatePlaylist".equals(endpoint) && params.has("songIndexToRemove"))
            return removePlaylistSong(params);
        if ("updatePlaylist".equals(endpoint) && params.has("songIdToAdd"))
            return addPlaylistSong(params);

        // Every value is sent through optString, so numbers and booleans travel as their text form
        // after the auth prefix.
        StringBuilder q = new StringBuilder(auth());
        if (params != null) for (Iterator<String> it = params.keys(); it.hasNext(); ) {
            String k = it.next();
            q.append('&').append(enc(k)).append('=').append(enc(params.optString(k)));
        }
        Http.Resp r = Http.get(baseUrl + "/rest/" + endpoint + ".view?" + q);
        // A non-2xx reply throws. A Subsonic-level failure instead returns {"error": ...}, unlike
        // ensureOk, so callers of api() must check for the error key.
        if (!r.ok()) throw new Exception("HTTP " + r.code);
        JSONObject root = new JSONObject(r.body).optJSONObject("subsonic-response");
        if (root == null) throw new Exception("响应格式错误");
        if (!"ok".equals(root.optString("status"))) {
            JSONObject err = root.optJSONObject("error");
            JSONObject res = new JSONObject();
            res.put("error", err != null ? err : new JSONObject().put("message", "服务器错误"));
            return res;
        }
        // Strips the envelope fields so only payload keys remain; for getPlaylist, for example,
        // the result is {"playlist":{...}}.
        root.remove("status"); root.remove("version"); root.remove("type"); root.remove("serverVersion"); root.remove("openSubsonic");
        return root;
    }

    /**
     * Resolves the target against a fresh server copy instead of the caller's list, then deletes
     * and verifies by re-reading. The resolved index, not the caller's raw index, is what gets
     * sent.
     */
    private JSONObject removePlaylistSong(JSONObject params) throws Exception {
        String playlistId = params.optString("playlistId");
        String songId = params.optString("songIdToRemove", "");
        int index = params.optInt("songIndexToRemove", -1);
        if (playlistId.isEmpty()) throw new Exception("歌单 ID 为空");

        JSONArray entries = playlistEntries(playlistId);
        // A negative result aborts before any write is attempted.
        int resolved = playlistIndexOf(entries, songId, index, "id");
        if (resolved < 0) throw new Exception("未找到要移除的歌曲，请刷新歌单后重试");
        // When the caller sent only an index, the song ID is taken from the resolved entry so that
        // later verification and logging have an ID to look for.
        if (songId == null || songId.isEmpty()) {
            JSONObject e = entries.optJSONObject(resolved);
            songId = e != null ? e.optString("id", "") : "";
        }
        Log.i("ZXM", "plRemove pid=" + playlistId + " idx=" + resolved
                + " sid=" + songId + " type=" + serverType + " count=" + entries.length());

        // Navidrome 直接用 createPlaylist 整单重建
        if ("navidrome".equalsIgnoreCase(serverType) && rebuildPlaylist(playlistId, entries, resolved) > 0) {
            JSONArray after = playlistEntries(playlistId);
            Log.i("ZXM", "plRemove rebuild -> " + after.length() + " target=" + playlistCountId(after, songId, "id"));
            // A successful rebuild that still leaves the entry in place throws at once, without
            // trying deletion by index.
            if (!playlistEntryRemoved(entries, after, songId, resolved, "id"))
                throw new Exception("服务器未执行删除：歌单可能是只读/智能歌单，或账号没有编辑权限");
            return new JSONObject().put("status", "ok");
        }

        // 其它服务器按索引删;未生效再整单重建兜底
        Http.Resp r = Http.get(baseUrl + "/rest/updatePlaylist.view?" + auth()
                + "&playlistId=" + enc(playlistId) + "&songIndexToRemove=" + resolved);
        // ensureOk throws on an HTTP or Subsonic failure, so the verification below runs only
        // after an accepted request.
        ensureOk(r);

        JSONArray after = playlistEntries(playlistId);
        Log.i("ZXM", "plRemove byIndex -> " + after.length() + " target=" + playlistCountId(after, songId, "id"));
        // The before and after lists are compared because an ok reply does not prove the entry is
        // gone.
        if (playlistEntryRemoved(entries, after, songId, resolved, "id"))
            return new JSONObject().put("status", "ok");

        // Fallback rebuild from the pre-delete snapshot minus the resolved index. The verifying
        // re-read runs only when the rebuild returned 1.
        if (rebuildPlaylist(playlistId, entries, resolved) > 0
                && playlistEntryRemoved(entries, playlistEntries(playlistId), songId, resolved, "id"))
            return new JSONObject().put("status", "ok");
        throw new Exception("服务器未执行删除：歌单可能是只读/智能歌单，或账号没有编辑权限");
    }

    /**
     * Counts the entries whose idKey field equals id, and returns 0 for a null or empty id; for
     * example, ids [a,b,a] with id a give 2. It is used only in log lines.
     */
    private static int playlistCountId(JSONArray arr, String id, String idKey) {
        if (id == null || id.isEmpty()) return 0;
        int count = 0;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o != null && id.equals(o.optString(idKey, ""))) count++;
        }
        return count;
    }

    /**
     * The body is parsed here after ensureOk has already accepted it. A missing playlist object
     * yields an empty JSONObject, so callers see no entries instead of null.
     */
    private JSONObject playlistDetail(String playlistId) throws Exception {
        Http.Resp r = Http.get(baseUrl + "/rest/getPlaylist.view?" + auth() + "&id=" + enc(playlistId));
        ensureOk(r);
        JSONObject root = new JSONObject(r.body).optJSONObject("subsonic-response");
        JSONObject detail = root == null ? null : root.optJSONObject("playlist");
        return detail != null ? detail : new JSONObject();
    }

    /**
     * Never returns null; a playlist with no entry array gives an empty array.
     */
    private JSONArray playlistEntries(String playlistId) throws Exception {
        JSONObject detail = playlistDetail(playlistId);
        JSONArray arr = detail.optJSONArray("entry");
        return arr != null ? arr : new JSONArray();
    }

    // 加入前检查是否已在歌单;加入后重读校验,未生效则按元数据找回真实 songId 再加一次。
    // 找回成功时返回 rebound=true 与 realSongId。
    private JSONObject addPlaylistSong(JSONObject params) throws Exception {
        String playlistId = params.optString("playlistId");
        String songId = params.optString("songIdToAdd", "");
        if (playlistId.isEmpty() || songId.isEmpty()) throw new Exception("歌单或歌曲 ID 为空");
        // Rejected before any network call, so IDs like file paths never reach updatePlaylist.
        if (isVirtualSongId(songId))
            throw new Exception("本地文件/虚拟曲目不能加入在线歌单，请在服务器曲库里搜索后添加");

        JSONArray entries = playlistEntries(playlistId);
        // Returns already=true without writing, so this path never adds a second copy of the same
        // ID.
        if (playlistIndexOf(entries, songId, -1, "id") >= 0)
            return new JSONObject().put("status", "ok").put("already", true);

        Http.Resp r = Http.get(baseUrl + "/rest/updatePlaylist.view?" + auth()
                + "&playlistId=" + enc(playlistId) + "&songIdToAdd=" + enc(songId));
        ensureOk(r);

        // 服务器可能回 status=ok 却没有写入,重读一次确认
        if (playlistIndexOf(playlistEntries(playlistId), songId, -1, "id") >= 0)
            return new JSONObject().put("status", "ok");
        // Only the caller's title, artist and duration feed the lookup; the ID that failed plays
        // no part in it.
        String real = resolveSongId(params);
        if (!real.isEmpty() && !real.equals(songId)) {
            // Checks the snapshot taken before the first add, not a fresh read.
            if (playlistIndexOf(entries, real, -1, "id") >= 0)
                return new JSONObject().put("status", "ok").put("already", true).put("rebound", true);
            Http.Resp r2 = Http.get(baseUrl + "/rest/updatePlaylist.view?" + auth()
                    + "&playlistId=" + enc(playlistId) + "&songIdToAdd=" + enc(real));
            ensureOk(r2);
            if (playlistIndexOf(playlistEntries(playlistId), real, -1, "id") >= 0) {
                Log.i("ZXM", "plAdd rebound " + songId + " -> " + real);
                return new JSONObject().put("status", "ok").put("rebound", true).put("realSongId", real);
            }
        }
        // Reached when neither the given ID nor a resolved one shows up after re-reading.
        throw new Exception("服务器没有接受这首：歌曲 ID 已失效或服务器上不存在该曲目，请在曲库里重新搜索后添加");
    }

    // 为空或含字母数字、- 和 _ 以外字符的 id 视为客户端生成的虚拟曲目
    protected static boolean isVirtualSongId(String id) {
        // Character.isLetterOrDigit accepts any Unicode letter, so "歌1" counts as a real ID while
        // "a b" or "a/b.mp3" counts as virtual.
        if (id == null || id.isEmpty()) return true;
        for (int i = 0; i < id.length(); i++) {
            char c = id.charAt(i);
            if (!Character.isLetterOrDigit(c) && c != '-' && c != '_') return true;
        }
        return false;
    }

    // 按标题+艺人精确搜索找回真实 songId,并校验时长
    private String resolveSongId(JSONObject params) throws Exception {
        String title = params.optString("title", "");
        String artist = params.optString("artist", "");
        // A duration of 0 turns off the duration check in searchExactSong.
        int duration = params.optInt("duration", 0);
        if (isPlaceholder(title)) return "";
        String nt = normMeta(title);
        String na = normMeta(artist);
        // 去掉全角/半角括号内的注释作次级匹配键
        String bareRaw = title.replaceAll("[（(\\[【][^)）\\]】]*[)）\\]】]", "").trim();
        String nb = normMeta(bareRaw);
        // Searches first with the full trimmed title. The bare title is searched only when it is
        // not empty and normalises to something other than the full title.
        String res = searchExactSong(title.trim(), nt, nb, na, duration);
        if (res.isEmpty() && !bareRaw.isEmpty() && !nb.equals(nt))
            res = searchExactSong(bareRaw, nt, nb, na, duration);
        return res;
    }

    private String searchExactSong(String query, String nt, String nb, String na, int duration) throws Exception {
        // songCount=40 caps the candidates, and albums and artists are suppressed. Candidates are
        // accepted when their normalised title matches either nt or nb.
        Http.Resp sr = Http.get(baseUrl + "/rest/search3.view?" + auth()
                + "&query=" + enc(query) + "&songCount=40&albumCount=0&artistCount=0");
        // A failed search returns "" instead of throwing, so a failed lookup shows up only as an
        // empty result.
        if (!sr.ok()) return "";
        JSONObject sroot = new JSONObject(sr.body).optJSONObject("subsonic-response");
        JSONObject res = sroot == null ? null : sroot.optJSONObject("searchResult3");
        JSONArray results = res == null ? null : res.optJSONArray("song");
        if (results == null) return "";
        // 艺人完全一致的候选优先,否则返回首个艺人部分匹配的候选
        String weak = "";
        for (int k = 0; k < results.length(); k++) {
            JSONObject c = results.optJSONObject(k);
            if (c == null) continue;
            String ct = normMeta(c.optString("title", ""));
            if (ct.isEmpty() || (!ct.equals(nt) && !ct.equals(nb))) continue;
            String ca = normMeta(c.optString("artist", ""));
            // An empty caller artist accepts any candidate. Otherwise the artists must be equal,
            // or one must contain the other; for example, "jay" against "jay feat x" passes only
            // as a weak match.
            if (!na.isEmpty() && !(ca.equals(na) || (!ca.isEmpty() && (ca.contains(na) || na.contains(ca))))) continue;
            int cdur = c.optInt("duration", 0);
            // The tolerance is 3 seconds and applies only when both durations are known; for
            // example, 200 against 204 is rejected and 200 against 203 passes.
            if (duration > 0 && cdur > 0 && Math.abs(cdur - duration) > 3) continue;
            String cid = c.optString("id", "");
            if (cid.isEmpty() || isVirtualSongId(cid)) continue;
            // An exact artist match returns at once, and with no caller artist the first title
            // match wins.
            if (ca.equals(na) || na.isEmpty()) return cid;
            if (weak.isEmpty()) weak = cid;
        }
        // The weak result is the first partial artist match, in the server's order.
        return weak;
    }

    private void ensureOk(Http.Resp r) throws Exception {
        // A null response reports "HTTP 0". Unlike api(), a Subsonic-level failure throws here.
        if (r == null || !r.ok()) throw new Exception("HTTP " + (r == null ? 0 : r.code));
        JSONObject root = new JSONObject(r.body).optJSONObject("subsonic-response");
        if (root == null) throw new Exception("服务器响应格式错误");
        if (!"ok".equals(root.optString("status"))) {
            JSONObject err = root.optJSONObject("error");
            throw new Exception(err != null ? err.optString("message", "服务器错误") : "服务器错误");
        }
    }

    @Override
    public JSONObject dedupePlaylist(JSONObject params) throws Exception {
        String playlistId = params == null ? "" : params.optString("playlistId");
        if (playlistId.isEmpty()) throw new Exception("歌单 ID 为空");
        JSONObject detail = playlistDetail(playlistId);
        JSONArray entries = detail.optJSONArray("entry");
        if (entries == null) entries = new JSONArray();
        // The server's songCount may exceed the entries it lists, and the difference is treated as
        // stale; for example, songCount 105 with 100 entries gives stale 5.
        int songCount = detail.optInt("songCount", entries.length());
        int stale = Math.max(0, songCount - entries.length());
        ArrayList<Integer> dupe = playlistDuplicateIndexes(entries, "id");
        if (dupe.isEmpty() && stale <= 0)
            return new JSONObject().put("status", "ok").put("removed", 0).put("stale", 0).put("more", false);

        int removed = dupe.size();
        // 不超过 200 首时用一次 createPlaylist 整单重建去重
        if (entries.length() <= 200) {
            HashSet<Integer> drop = new HashSet<>();
            for (Integer i : dupe) drop.add(i);
            if (rebuildPlaylist(playlistId, entries, drop) > 0) {
                JSONObject after = playlistDetail(playlistId);
                JSONArray afterEntries = after.optJSONArray("entry");
                if (afterEntries == null) afterEntries = new JSONArray();
                int afterCount = after.optInt("songCount", afterEntries.length());
                // 重建后校验条目数与无重复,未通过则回退逐首处理
                if (afterEntries.length() > 0 && afterEntries.length() == entries.length() - removed
                        && playlistDuplicateIndexes(afterEntries, "id").isEmpty()) {
                    // Stale entries count as cleared only when the server's songCount no longer
                    // exceeds the listed entries after the rebuild; otherwise stale is reported as
                    // 0.
                    int realStale = afterCount <= afterEntries.length() ? stale : 0;
                    Log.i("ZXM", "plDedupe rebuild " + entries.length() + " -> " + afterEntries.length()
                            + " serverCount " + songCount + " -> " + afterCount + " dup=" + removed);
                    return new JSONObject().put("status", "ok").put("removed", removed).put("stale", realStale).put("more", false);
                }
                Log.w("ZXM", "plDedupe rebuild verify failed: " + entries.length() + " -> " + afterEntries.length());
            }
        }
        // 重建不可用或校验未过时交给父类逐首删除
        if (dupe.isEmpty()) return new JSONObject().put("status", "ok").put("removed", 0).put("stale", 0).put("more", false);
        return super.dedupePlaylist(params);
    }

    private String navidromeToken() {
        // A cached token is returned without checking serverType again. Failures return "" and
        // leave the cache empty, so the next call retries the login.
        if (!ndTokenCache.isEmpty()) return ndTokenCache;
        if (!"navidrome".equalsIgnoreCase(serverType)) return "";
        try {
            JSONObject body = new JSONObject().put("username", user).put("password", pass);
            // Sends the plain username and password as a JSON body, since this endpoint does not
            // use the salted /rest token.
            Http.Resp r = Http.postJson(baseUrl + "/auth/login", body.toString(), null);
            if (!r.ok()) return "";
            return ndTokenCache = new JSONObject(r.body).optString("token", "");
        } catch (Exception e) { return ""; }
    }

    // Navidrome 原生 REST 取歌单全量(含 missing 条目),id 取 mediaFileId;失败返回 null
    private JSONArray navidromeFullEntries(String playlistId) {
        String token = navidromeToken();
        if (token.isEmpty()) return null;
        try {
            HashMap<String, String> h = new HashMap<>();
            h.put("x-nd-authorization", "Bearer " + token);
            Http.Resp r = Http.req("GET", baseUrl + "/api/playlist/" + enc(playlistId) + "/tracks", h, null);
            // Any non-2xx reply clears the cached token so that the next call fetches a new one;
            // this call still returns null.
            if (!r.ok()) { ndTokenCache = ""; return null; }
            JSONArray tr = new JSONArray(r.body);
            JSONArray out = new JSONArray();
            for (int i = 0; i < tr.length(); i++) {
                JSONObject t = tr.optJSONObject(i);
                if (t == null) continue;
                // Reshapes each track into the same fields as a getPlaylist entry. The duration is
                // truncated to whole seconds, so 215.9 becomes 215.
                out.put(new JSONObject().put("id", t.optString("mediaFileId", ""))
                        .put("title", t.optString("title", ""))
                        .put("artist", t.optString("artist", ""))
                        .put("album", t.optString("album", ""))
                        .put("duration", (int) t.optDouble("duration", 0))
                        .put("path", t.optString("path", ""))
                        .put("missing", t.optBoolean("missing", false)));
            }
            return out;
        } catch (Exception e) { return null; }
    }

    private JSONObject syncAddParams(String playlistId, JSONObject song, String id) throws Exception {
        // The duration goes in as text; the optInt reads in addPlaylistSong and resolveSongId turn
        // numeric strings back into numbers.
        return new JSONObject().put("playlistId", playlistId).put("songIdToAdd", id)
                .put("title", song.optString("title", ""))
                .put("artist", song.optString("artist", ""))
                .put("duration", String.valueOf(song.optInt("duration", 0)));
    }

    @Override
    public JSONObject syncPlaylist(JSONObject params) throws Exception {
        String playlistId = params == null ? "" : params.optString("playlistId");
        if (playlistId.isEmpty()) throw new Exception("歌单 ID 为空");
        boolean backupOnly = params != null && params.optBoolean("backupOnly", false);
        JSONArray replica = params == null ? null : params.optJSONArray("songs");
        // Null when the server is not navidrome or no token could be obtained; backedUp is then 0
        // and fullEntries is left out.
        JSONArray full = navidromeFullEntries(playlistId);
        // 合并原生备份与客户端副本
        JSONArray songs = playlistMerge(full, replica);
        JSONArray entries = playlistEntries(playlistId);
        // Holds both song IDs and metadata keys of live entries; it grows as songs are added so
        // that later duplicates in the list are skipped.
        HashSet<String> have = playlistHaveKeys(entries);
        int added = 0, rebound = 0, pending = 0, skipped = 0;
        // 每轮最多加入 60 首；已在歌单里或加入失败的不占名额
        int i = 0;
        // With backupOnly the loop is skipped entirely, and the result only carries counters and
        // the backup.
        if (!backupOnly) for (; i < songs.length() && added < SYNC_MAX; i++) {
            JSONObject song = songs.optJSONObject(i);
            if (song == null) continue;
            String id = song.optString("id", "");
            String mk = playlistMetaKey(song);
            // Skipped songs do not count toward the SYNC_MAX limit.
            if ((!id.isEmpty() && have.contains(id)) || (!mk.isEmpty() && have.contains(mk))) { skipped++; continue; }
            boolean ok = false, byRebind = false;
            if (!id.isEmpty() && !isVirtualSongId(id)) {
                try {
                    // Exceptions are swallowed so one bad song does not end the round. A
                    // realSongId returned by a rebound is added to have.
                    JSONObject r = addPlaylistSong(syncAddParams(playlistId, song, id));
                    ok = true; byRebind = r != null && r.optBoolean("rebound", false);
                    String real = r == null ? "" : r.optString("realSongId", "");
                    if (!real.isEmpty()) have.add(real);
                } catch (Exception ignore) {}
            }
            // id 无效或加入失败时按标题+艺人+时长找回真实 songId 再加入
            if (!ok && song.optInt("duration", 0) > 0) {
                String resolved = "";
                try { resolved = resolveSongId(song); } catch (Exception ignore) {}
                if (!resolved.isEmpty() && !have.contains(resolved))
                    try { addPlaylistSong(syncAddParams(playlistId, song, resolved)); ok = byRebind = true;
                        have.add(resolved); } catch (Exception ignore) {}
            }
            if (ok) {
                added++; if (byRebind) rebound++;
                if (!id.isEmpty()) have.add(id);
                if (!mk.isEmpty()) have.add(mk);
            } else pending++;
        }
        Log.i("ZXM", "plSync(subsonic) pid=" + playlistId + " backupOnly=" + backupOnly
                + " full=" + (full == null ? -1 : full.length()) + " live=" + entries.length()
                + " added=" + added + " rebound=" + rebound + " pending=" + pending);
        // fullEntries 仅在取到原生备份时返回
        JSONObject res = new JSONObject().put("status", "ok").put("added", added)
                .put("rebound", rebound).put("pending", pending).put("skipped", skipped)
                .put("more", added >= SYNC_MAX && i < songs.length()).put("backedUp", full == null ? 0 : full.length());
        if (full != null) res.put("fullEntries", full);
        return res;
    }

    private int rebuildPlaylist(String playlistId, JSONArray entries, int index) {
        // Wraps a single index in a skip set for the shared rebuild.
        HashSet<Integer> skip = new HashSet<>();
        skip.add(index);
        return rebuildPlaylist(playlistId, entries, skip);
    }

    // 整单重建:按 entries 顺序重新创建歌单,跳过 skipIndexes 中的索引。返回 1 成功/0 太大不处理/-1 失败。
    private int rebuildPlaylist(String playlistId, JSONArray entries, Set<Integer> skipIndexes) {
        // A null list or more than 200 entries returns 0 without sending a request.
        if (entries == null || entries.length() > 200) return 0;
        try {
            StringBuilder url = new StringBuilder(baseUrl + "/rest/createPlaylist.view?"
                    + auth() + "&playlistId=" + enc(playlistId));
            for (int i = 0; i < entries.length(); i++) {
                if (skipIndexes != null && skipIndexes.contains(i)) continue;
                JSONObject entry = entries.optJSONObject(i);
                String id = entry == null ? "" : entry.optString("id", "");
                // Entries without an ID are dropped from the rebuilt list without any notice.
                if (!id.isEmpty()) url.append("&songId=").append(enc(id));
            }
            Http.Resp r = Http.get(url.toString());
            if (!r.ok()) return -1;
            JSONObject root = new JSONObject(r.body).optJSONObject("subsonic-response");
            // Returns 1 only when the response carries status ok; any other reply or an exception
            // gives -1.
            return root != null && "ok".equals(root.optString("status")) ? 1 : -1;
        } catch (Exception e) {
            Log.w("ZXM", "plRemove rebuild failed", e);
            return -1;
        }
    }

    @Override
    public String coverUrl(String coverId, int size) {
        // A null or empty cover ID gives "", so no request URL is built for it.
        if (coverId == null || coverId.isEmpty()) return "";
        return baseUrl + "/rest/getCoverArt.view?" + auth() + "&id=" + enc(coverId) + "&size=" + size;
    }

    @Override
    public String streamUrl(String songId) {
        // The URL embeds the auth token, which stays valid for this instance because the salt
        // never changes.
        return baseUrl + "/rest/stream.view?" + auth() + "&id=" + enc(songId);
    }

    @Override
    public String transcodeParams(int maxKbps) {
        // Returns query pairs without a leading "&"; for example, 320 gives
        // "format=mp3&maxBitRate=320".
        return "format=mp3&maxBitRate=" + maxKbps;
    }

    @Override
    public JSONArray listDirectory(String remoteId) throws Exception {
        // api() returns an error object instead of throwing on a Subsonic failure, so a missing
        // directory gives an empty list here.
        JSONObject resp = api("getMusicDirectory", new JSONObject().put("id", remoteId));
        JSONArray out = new JSONArray();
        JSONObject dir = resp.optJSONObject("directory");
        if (dir == null) return out;
        JSONArray children = dir.optJSONArray("child");
        if (children == null) return out;
        for (int i = 0; i < children.length(); i++) {
            // getJSONObject throws on a child that is not an object, which aborts the whole
            // listing.
            JSONObject c = children.getJSONObject(i);
            // The title is preferred over the name, so audio files show their tag title and
            // folders fall back to name.
            String name = c.optString("title", c.optString("name", ""));
            String path = c.optString("path", "").toLowerCase();
            String suffix = c.optString("suffix", "").toLowerCase();
            String contentType = c.optString("contentType", "").toLowerCase();
            boolean isDir = c.optBoolean("isDir", false);
            // suffix 不带点;非目录时按 audio/* contentType 或音频扩展名判定音频
            boolean isCue = suffix.equals("cue") || path.endsWith(".cue");
            boolean isAudio = !isDir && (contentType.startsWith("audio/") || isAudioSuffix(suffix));
            JSONObject entry = new JSONObject();
            entry.put("id", c.optString("id"));
            entry.put("name", name);
            entry.put("isDir", isDir);
            entry.put("isAudio", isAudio);
            entry.put("isCue", isCue);
            entry.put("size", c.optLong("size", 0));
            out.put(entry);
        }
        return out;
    }

    @Override
    public String rawFileUrl(String fileId) throws Exception {
        // download.view serves the file as stored; the auth token is embedded just as in
        // streamUrl.
        return baseUrl + "/rest/download.view?" + auth() + "&id=" + enc(fileId);
    }

    @Override
    public String streamOriginalUrl(String fileId) {
        // maxBitRate=0 requests the stream without any bitrate cap.
        return baseUrl + "/rest/stream.view?" + auth() + "&id=" + enc(fileId) + "&maxBitRate=0";
    }

    private static boolean isAudioSuffix(String s) {
        // Matching is exact and has no dot; callers pass a lowercased suffix, so "flac" matches
        // while ".flac" or "FLAC" would not.
        if (s.isEmpty()) return false;
        String[] a = {"mp3", "flac", "m4a", "mp4", "aac", "ogg", "opus", "wav", "wave",
            "aif", "aiff", "ape", "wv", "tta", "wma", "alac", "dsf", "dff", "tak", "mpc", "shn", "mka", "mkv"};
        for (String x : a) if (x.equals(s)) return true;
        return false;
    }
}
