/*
 * Connects the app to a Plex Media Server and answers the app's API calls with reshaped JSON.
 * login() gets a token, either from the password field or by signing in at plex.tv, and checks it
 * against /identity. While checking, it records the server version, name and machine id, and it
 * finds the library section used for music. api() sends each command name to a private method.
 * That method fetches MediaContainer.Metadata through meta() and converts each item with song(),
 * album() or artist(). token, musicSection and machineId are shared across calls, and every
 * section-based query depends on musicSection having been found first.
 */
package com.fenrilio.zcxmusic;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance serves one server and account; baseUrl, user, pass, token and serverName are
 * inherited fields that this class fills in.
 */
public class PlexAdapter extends ServerAdapter {

    /**
     * Holds the key of the first section whose type is "artist" and stays empty until tryToken
     * finds one; sec() builds every library-wide query path from it.
     */
    private String musicSection = ""; // 音乐库 section key
    private String serverVersion = "";
    private String machineId = "";

    /**
     * Only stores the values; no request is made until login() or api() runs.
     */
    PlexAdapter(String baseUrl, String username, String credential) {
        this.baseUrl = baseUrl;
        this.user    = username;
        this.pass    = credential;
    }

    @Override public String type() { return "plex"; }
    @Override public String serverVersion() { return serverVersion; }

    // ---- 认证：判断怎么拿 token 并校验 ----

    private String tokenQuery() { return "X-Plex-Token=" + enc(token); }

    @Override
    public boolean login() throws Exception {
        // 1) 密码框就是 token
        if (pass != null && !pass.isEmpty()) {
            // The password is tried as a token first, so a token typed into the password box needs
            // just one round trip; if that fails, the same string is then sent to plex.tv as a
            // real password.
            if (tryToken(pass)) return true;
        }
        // 2) 用户名/邮箱 + 密码 → 向 plex.tv 换 token
        if (user != null && !user.isEmpty() && pass != null && !pass.isEmpty()) {
            // plexTvToken returns null on any failure, so a null here falls straight through to
            // the exception below.
            String tk = plexTvToken(user, pass);
            if (tk != null && tryToken(tk)) return true;
        }
        // Reached when both routes fail, or at once when the password is empty, because a username
        // alone is never tried.
        throw new Exception("Plex 认证失败（可在密码框直接填 X-Plex-Token）");
    }

    private boolean tryToken(String tk) {
        try {
            // The field is assigned before the request because tokenQuery() reads it; if the check
            // fails, the field keeps the rejected value.
            token = tk;
            Http.Resp r = Http.get(baseUrl + "/identity?" + tokenQuery());
            if (!r.ok()) return false;
            // A response without a MediaContainer object counts as a rejected token, even when the
            // HTTP status passed.
            JSONObject mc = new JSONObject(r.body).optJSONObject("MediaContainer");
            if (mc == null) return false;
            serverVersion = mc.optString("version", "");
            serverName    = mc.optString("friendlyName", "");
            machineId     = mc.optString("machineIdentifier", "");

            // 找音乐库 section
            Http.Resp r2 = Http.get(baseUrl + "/library/sections?" + tokenQuery());
            if (r2.ok()) {
                JSONObject m = new JSONObject(r2.body).optJSONObject("MediaContainer");
                JSONArray dirs = m == null ? null : m.optJSONArray("Directory");
                if (dirs != null)
                    for (int i = 0; i < dirs.length(); i++) {
                        JSONObject d = dirs.optJSONObject(i);
                        // Only the first "artist" section is used. For example, Directory
                        // [{type:"movie",key:"1"},{type:"artist",key:"3"}] sets musicSection to
                        // "3".
                        if (d != null && "artist".equals(d.optString("type"))) {
                            musicSection = d.optString("key");
                            break;
                        }
                    }
            }
            // A token the server accepts still fails here when no music section exists, so login()
            // goes on to the plex.tv route or throws.
            if (musicSection != null && !musicSection.isEmpty()) return true;
            Log.w("ZXM", "Plex 未找到音乐库(section type=artist)");
            return false;
        } catch (Exception e) { return false; }
    }

    /** 用 plex.tv 的用户名/邮箱+密码换 authToken */
    private String plexTvToken(String login, String password) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("https://plex.tv/api/v2/users/signin").openConnection();
            c.setRequestMethod("POST");
            // Allows 12 s to connect and 15 s to read the response.
            c.setConnectTimeout(12000); c.setReadTimeout(15000);
            c.setRequestProperty("Content-Type", "application/json");
            c.setRequestProperty("X-Plex-Client-Identifier", "zcxmusic-android");
            c.setRequestProperty("X-Plex-Product", "zcxmusic");
            c.setDoOutput(true);
            // The sign-in body is a JSON object with login and password fields, sent as UTF-8.
            byte[] body = new JSONObject().put("login", login).put("password", password).toString().getBytes("UTF-8");
            c.getOutputStream().write(body);
            int code = c.getResponseCode();
            // Any 4xx or 5xx status gives null without reading the body, so login() treats it like
            // a failed exchange.
            if (code >= 400) return null;
            BufferedReader rd = new BufferedReader(new InputStreamReader(c.getInputStream()));
            StringBuilder sb = new StringBuilder(); String ln;
            while ((ln = rd.readLine()) != null) sb.append(ln);
            // The null fallback makes a response without authToken count as a failure in login().
            return new JSONObject(sb.toString()).optString("authToken", null);
        } catch (Exception e) { return null; }
    }

    /** 取 MediaContainer.Metadata，自动附加 includeMedia=1 和 token */
    private JSONArray meta(String pathAndQuery) throws Exception {
        // The separator is chosen before includeMedia is appended.
        // "/library/sections/3/all?type=8" becomes "...?type=8&includeMedia=1&X-Plex-Token=…".
        String sep = pathAndQuery.contains("?") ? "&" : "?";
        if (!pathAndQuery.contains("includeMedia"))
            pathAndQuery += sep + "includeMedia=1";
        // The "?" check runs again because includeMedia may have just added one:
        // "/playlists/5/items" becomes "/playlists/5/items?includeMedia=1&X-Plex-Token=…".
        String full = baseUrl + pathAndQuery + (pathAndQuery.contains("?") ? "&" : "?") + tokenQuery();
        Http.Resp r = Http.get(full);
        // A failed request throws with its status code, and every caller lets the exception reach
        // the api() caller.
        if (!r.ok()) throw new Exception("HTTP " + r.code);
        JSONObject mc = new JSONObject(r.body).optJSONObject("MediaContainer");
        JSONArray md = mc == null ? null : mc.optJSONArray("Metadata");
        // An empty result has no Metadata array, so an empty array is returned and callers' loops
        // run zero times.
        return md == null ? new JSONArray() : md;
    }

    // ---- Metadata → 统一格式工具 ----

    private JSONObject song(JSONObject md) {
        // For a track, grandparent fields describe the artist and parent fields describe the
        // album.
        JSONObject o = new JSONObject();
        try {
            o.put("id", md.optString("ratingKey"));
            o.put("title", md.optString("title"));
            o.put("artist", md.optString("grandparentTitle"));
            o.put("artistId", md.optString("grandparentRatingKey"));
            o.put("album", md.optString("parentTitle"));
            o.put("albumId", md.optString("parentRatingKey"));
            // Tracks point at their album's key so they share album art, and they fall back to
            // their own ratingKey when no parent key exists.
            o.put("coverArt", md.optString("parentRatingKey").isEmpty() ? md.optString("ratingKey") : md.optString("parentRatingKey"));
            // Plex gives milliseconds, and this keeps whole seconds by truncating: 215999 becomes
            // 215.
            o.put("duration", (int) (md.optLong("duration", 0) / 1000));
            o.put("track", md.optInt("index", 0));
            o.put("year", md.optInt("year", 0));

            // 风格
            JSONArray genre = md.optJSONArray("Genre");
            // Only the first Genre tag is kept, and an empty string is used when none exists.
            o.put("genre", genre != null && genre.length() > 0 && genre.optJSONObject(0) != null
                    ? genre.optJSONObject(0).optString("tag") : "");

            // 喜欢 → userRating > 0
            o.put("starred", md.optDouble("userRating", 0) > 0);

            // 从 Media 数组取文件信息
            JSONArray mediaArr = md.optJSONArray("Media");
            // Only the first Media entry and its first Part are read; bitRate, size, suffix and
            // contentType are left out, not set to zero, when absent.
            if (mediaArr != null && mediaArr.length() > 0) {
                JSONObject media = mediaArr.optJSONObject(0);
                if (media != null) {
                    int br = media.optInt("bitrate", 0);
                    if (br > 0) o.put("bitRate", br);
                    JSONArray parts = media.optJSONArray("Part");
                    if (parts != null && parts.length() > 0) {
                        JSONObject part = parts.optJSONObject(0);
                        if (part != null) {
                            long sz = part.optLong("size", 0);
                            if (sz > 0) o.put("size", sz);
                            String container = part.optString("container", "");
                            if (!container.isEmpty()) {
                                // A container of "FLAC" gives suffix "flac" and contentType
                                // "audio/flac".
                                o.put("suffix", container.toLowerCase());
                                o.put("contentType", "audio/" + container.toLowerCase());
                            }
                        }
                    }
                }
            }
        } catch (Exception ignored) {}
        // If a put throws partway, the fields filled so far are still returned.
        return o;
    }

    /**
     * For an album, the parent fields describe the artist.
     */
    private JSONObject album(JSONObject md) {
        JSONObject o = new JSONObject();
        try {
            o.put("id", md.optString("ratingKey"));
            o.put("name", md.optString("title"));
            o.put("artist", md.optString("parentTitle"));
            o.put("artistId", md.optString("parentRatingKey"));
            o.put("coverArt", md.optString("ratingKey"));
            // leafCount is the album's number of tracks.
            o.put("songCount", md.optInt("leafCount", 0));
            o.put("year", md.optInt("year", 0));
            o.put("duration", (int) (md.optLong("duration", 0) / 1000));
            // Any positive rating counts as starred, matching song(), so rate(a, 10) and rate(a,
            // 0) switch this flag.
            o.put("starred", md.optDouble("userRating", 0) > 0);
        } catch (Exception ignored) {}
        return o;
    }

    /**
     * childCount from Plex becomes albumCount.
     */
    private JSONObject artist(JSONObject md) {
        JSONObject o = new JSONObject();
        try {
            o.put("id", md.optString("ratingKey"));
            o.put("name", md.optString("title"));
            o.put("albumCount", md.optInt("childCount", 0));
        } catch (Exception ignored) {}
        return o;
    }

    // ---- API 分发 ----

    @Override
    public JSONObject api(String m, JSONObject a) throws Exception {
        // A null argument object is replaced with an empty one, so every optString and optInt
        // below returns its default.
        if (a == null) a = new JSONObject();
        // A restored account has only its token (ServerAdapter.restore): find the section and machine id first.
        if (musicSection.isEmpty()) tryToken(token);
        switch (m) {
            // Answered from the stored version without a request.
            case "ping":          return new JSONObject().put("status","ok").put("version", serverVersion).put("type","plex");
            case "getArtists":    return artists();
            case "getArtist":     return getArtist(a.optString("id"));
            case "getAlbum":      return getAlbum(a.optString("id"));
            case "getSong":       return getSong(a.optString("id"));
            case "getAlbumList2": return albumList(a);
            case "getPlaylists":  return playlists();
            case "getPlaylist":   return getPlaylist(a.optString("id"));
            case "updatePlaylist":return updatePlaylist(a);
            case "getStarred2":   return starred();
            case "search3":       return search(a.optString("query"));
            // Returns 100 songs when size is not given.
            case "getRandomSongs":return randomSongs(a.optInt("size", 100));
            case "star":          return rate(a, 10);   // 喜欢 = 10 星
            case "unstar":        return rate(a, 0);    // 取消 = 0 星
            // Acknowledged without contacting the server.
            case "scrobble":      return new JSONObject().put("status","ok");  // 忽略
            // Both lyrics commands return empty but well-formed structures instead of an error.
            case "getLyrics":     return new JSONObject().put("lyrics", new JSONObject().put("value",""));
            case "getLyricsBySongId": return new JSONObject().put("lyricsList", new JSONObject().put("structuredLyrics", new JSONArray()));
            // Unknown commands return an error object rather than throwing.
            default:              return new JSONObject().put("error", new JSONObject().put("message", "未支持: " + m));
        }
    }

    /**
     * Set by a login, or by api() for a restored account.
     */
    private String sec() { return "/library/sections/" + musicSection; }

    /**
     * type=8 asks the music section for artists; they are grouped by the uppercased first
     * character of the name.
     */
    private JSONObject artists() throws Exception {
        JSONArray md = meta(sec() + "/all?type=8");
        Map<String, List<JSONObject>> by = new LinkedHashMap<>();
        for (int i = 0; i < md.length(); i++) {
            JSONObject ar = artist(md.getJSONObject(i));
            // Empty names go under "#". Names "abba", "Air" and "" give "A":[abba, Air] and
            // "#":[""].
            String key = ar.optString("name","#").isEmpty() ? "#" : ar.optString("name").substring(0, 1).toUpperCase();
            by.computeIfAbsent(key, k -> new ArrayList<>()).add(ar);
        }
        JSONArray index = new JSONArray();
        List<String> keys = new ArrayList<>(by.keySet());
        // Keys are sorted by natural String order, so "#" comes before the letters, while artists
        // within a group keep the server's order.
        Collections.sort(keys);
        for (String k : keys) index.put(new JSONObject().put("name", k).put("artist", new JSONArray(by.get(k))));
        return new JSONObject().put("artists", new JSONObject().put("index", index));
    }

    /**
     * Makes two requests, the artist itself and then its children, which are its albums.
     */
    private JSONObject getArtist(String id) throws Exception {
        JSONArray arr = meta("/library/metadata/" + enc(id));
        // An unknown id returns an error object instead of throwing.
        if (arr.length() == 0) return new JSONObject().put("error", new JSONObject().put("message","艺人不存在"));
        JSONObject o = artist(arr.getJSONObject(0));
        JSONArray albums = meta("/library/metadata/" + enc(id) + "/children");
        JSONArray out = new JSONArray();
        for (int i = 0; i < albums.length(); i++) out.put(album(albums.getJSONObject(i)));
        o.put("album", out);
        return new JSONObject().put("artist", o);
    }

    /**
     * Follows the same two-request pattern as getArtist, with the album's children being its
     * tracks.
     */
    private JSONObject getAlbum(String id) throws Exception {
        JSONArray arr = meta("/library/metadata/" + enc(id));
        if (arr.length() == 0) return new JSONObject().put("error", new JSONObject().put("message","专辑不存在"));
        JSONObject o = album(arr.getJSONObject(0));
        JSONArray songs = meta("/library/metadata/" + enc(id) + "/children");
        JSONArray out = new JSONArray();
        for (int i = 0; i < songs.length(); i++) out.put(song(songs.getJSONObject(i)));
        o.put("song", out);
        return new JSONObject().put("album", o);
    }

    private JSONObject getSong(String id) throws Exception {
        // An empty id returns an empty song object without making any request.
        if (id.isEmpty()) return new JSONObject().put("song", new JSONObject());
        JSONArray md = meta("/library/metadata/" + enc(id));
        if (md.length() == 0) return new JSONObject().put("song", new JSONObject());
        return new JSONObject().put("song", song(md.getJSONObject(0)));
    }

    private JSONObject albumList(JSONObject a) throws Exception {
        String t = a.optString("type", "alphabeticalByName");
        // Defaults are 12 albums from offset 0.
        int size = a.optInt("size", 12), off = a.optInt("offset", 0);
        String sort;
        switch (t) {
            case "newest":   sort = "addedAt:desc"; break;
            case "recent":   sort = "lastViewedAt:desc"; break;
            case "random":   sort = "random"; break;
            case "starred":  sort = "userRating:desc"; break;
            case "frequent": sort = "viewCount:desc"; break;
            // Unknown or missing types sort by titleSort.
            default:         sort = "titleSort";
        }
        // For {type:"newest", size:20, offset:40}, this requests type=9 (albums) with
        // sort=addedAt:desc, X-Plex-Container-Start=40 and X-Plex-Container-Size=20.
        JSONArray md = meta(sec() + "/all?type=9&sort=" + sort
                + "&X-Plex-Container-Start=" + off + "&X-Plex-Container-Size=" + size);
        JSONArray out = new JSONArray();
        for (int i = 0; i < md.length(); i++) out.put(album(md.getJSONObject(i)));
        return new JSONObject().put("albumList2", new JSONObject().put("album", out));
    }

    private JSONObject playlists() throws Exception {
        // Lists audio playlists only.
        JSONArray md = meta("/playlists?playlistType=audio");
        JSONArray out = new JSONArray();
        for (int i = 0; i < md.length(); i++) {
            JSONObject p = md.getJSONObject(i);
            out.put(new JSONObject()
                .put("id", p.optString("ratingKey"))
                .put("name", p.optString("title"))
                .put("comment", p.optString("summary", ""))
                .put("songCount", p.optInt("leafCount", 0))
                .put("coverArt", p.optString("ratingKey")));
        }
        return new JSONObject().put("playlists", new JSONObject().put("playlist", out));
    }

    private JSONObject getPlaylist(String id) throws Exception {
        JSONArray md = meta("/playlists/" + enc(id) + "/items");
        JSONArray entries = new JSONArray();
        for (int i = 0; i < md.length(); i++) entries.put(song(md.getJSONObject(i)));
        // The id is echoed back and the name is a fixed label; the playlist's title is not fetched
        // here.
        JSONObject pl = new JSONObject().put("id", id).put("name", "歌单").put("entry", entries);
        return new JSONObject().put("playlist", pl);
    }

    /**
     * Reads the playlist items both before and after posting, so the result reflects what the
     * server actually stored.
     */
    private JSONObject addPlaylistSong(JSONObject a) throws Exception {
        String playlistId = a.optString("playlistId");
        String trackId = a.optString("songIdToAdd", "");
        if (playlistId.isEmpty() || trackId.isEmpty()) throw new Exception("歌单或歌曲 ID 为空");
        String itemsUrl = "/playlists/" + enc(playlistId) + "/items";
        // 已在歌单中则直接返回
        int beforeIndex = playlistIndexOf(meta(itemsUrl), trackId, -1, "ratingKey");
        // A track that is already present returns success with already:true and posts nothing.
        if (beforeIndex >= 0) return new JSONObject().put("status","ok").put("already",true);
        String path = "/library/metadata/" + trackId;
        String uri1 = "library://" + machineId + "/item/" + enc(path);
        Http.Resp r = Http.post(baseUrl + itemsUrl + "?uri=" + enc(uri1) + "&" + tokenQuery(), null);
        if (!r.ok()) {
            // 回退到 server:// 形式的 uri
            String uri2 = "server://" + machineId + "/com.plexapp.plugins.library" + path;
            r = Http.post(baseUrl + itemsUrl + "?uri=" + enc(uri2) + "&" + tokenQuery(), null);
        }
        if (!r.ok()) throw new Exception("更新歌单失败 HTTP " + r.code);
        // Even after an accepted post, a missing track in the re-read list is reported as an
        // error.
        int afterIndex = playlistIndexOf(meta(itemsUrl), trackId, -1, "ratingKey");
        if (afterIndex < 0) throw new Exception("服务器没有接受这首：曲目 ID 已失效或账号无编辑权限");
        return new JSONObject().put("status", "ok");
    }

    private JSONObject updatePlaylist(JSONObject a) throws Exception {
        // Any songIdToAdd key sends the call to addPlaylistSong; otherwise it removes by
        // songIdToRemove and/or songIndexToRemove.
        if (a.has("songIdToAdd")) return addPlaylistSong(a);
        String playlistId = a.optString("playlistId");
        String removeId = a.optString("songIdToRemove", "");
        int removeIndex = a.optInt("songIndexToRemove", -1);
        String itemsUrl = "/playlists/" + enc(playlistId) + "/items";
        JSONArray before = meta(itemsUrl);
        int index = playlistIndexOf(before, removeId, removeIndex, "ratingKey");
        if (index < 0) throw new Exception("未找到要移除的歌曲，请刷新歌单后重试");
        JSONObject entry = before.optJSONObject(index);
        // Deletion needs the entry's playlistItemID, not the track's ratingKey, which is why the
        // list is read before deleting.
        String itemId = entry == null ? "" : entry.optString("playlistItemID", "");
        if (itemId.isEmpty()) throw new Exception("无法定位歌单条目");
        Http.Resp r = Http.del(baseUrl + "/playlists/" + enc(playlistId)
                + "/items/" + enc(itemId) + "?" + tokenQuery());
        if (!r.ok()) throw new Exception("移除歌单歌曲失败 HTTP " + r.code);
        JSONArray after = meta(itemsUrl);
        // The lists from before and after are compared, so a DELETE the server accepted but did
        // not apply still throws.
        if (!playlistEntryRemoved(before, after, removeId, index, "ratingKey"))
            throw new Exception("服务器未执行删除：歌单可能为只读或账号无编辑权限");
        return new JSONObject().put("status","ok");
    }

    private JSONObject starred() throws Exception {
        // Asks the music section for tracks (type=10) with a rating filter.
        JSONArray md = meta(sec() + "/all?type=10&userRating%3E%3E=1");
        JSONArray out = new JSONArray();
        // Only songs are returned, and the album and artist arrays stay empty.
        for (int i = 0; i < md.length(); i++) out.put(song(md.getJSONObject(i)));
        // 统一格式：starred2 结构
        return new JSONObject().put("starred2", new JSONObject()
            .put("song", out)
            .put("album", new JSONArray())
            .put("artist", new JSONArray()));
    }

    /** 通过 PUT /:/rate 设置评分；服务器拒绝（4xx/5xx）时抛出 */
    private JSONObject rate(JSONObject a, int rating) throws Exception {
        String id = a.optString("id");
        // Falls back to albumId, so the same call rates albums as well as tracks.
        if (id.isEmpty()) id = a.optString("albumId");
        String url = baseUrl + "/:/rate?key=" + enc(id) + "&identifier=com.plexapp.plugins.library&rating=" + rating + "&" + tokenQuery();
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Sends a PUT with no body; the rating travels in the query string.
        c.setRequestMethod("PUT");
        c.setConnectTimeout(10000); c.setReadTimeout(10000);
        // Reading the response code also makes the request run; a rejected rating is an error.
        int code = c.getResponseCode();
        // Disconnects before checking the code, so the connection is released on both outcomes.
        c.disconnect();
        if (code >= 400) throw new Exception("评分失败 HTTP " + code);
        return new JSONObject().put("status", "ok");
    }

    private JSONObject search(String q) throws Exception {
        JSONArray songs = new JSONArray(), albums = new JSONArray(), artists = new JSONArray();
        // Makes three separate title searches, one each for tracks, albums and artists.
        JSONArray ms = meta(sec() + "/all?type=10&title=" + enc(q));
        // The caps of 40 songs, 12 albums and 8 artists are applied while copying the results.
        for (int i = 0; i < ms.length() && songs.length() < 40; i++) songs.put(song(ms.getJSONObject(i)));
        JSONArray al = meta(sec() + "/all?type=9&title=" + enc(q));
        for (int i = 0; i < al.length() && albums.length() < 12; i++) albums.put(album(al.getJSONObject(i)));
        JSONArray ar = meta(sec() + "/all?type=8&title=" + enc(q));
        for (int i = 0; i < ar.length() && artists.length() < 8; i++) artists.put(artist(ar.getJSONObject(i)));
        return new JSONObject().put("searchResult3", new JSONObject().put("song", songs).put("album", albums).put("artist", artists));
    }

    private JSONObject randomSongs(int n) throws Exception {
        // n is passed straight through as the container size.
        JSONArray md = meta(sec() + "/all?type=10&sort=random&X-Plex-Container-Size=" + n);
        JSONArray out = new JSONArray();
        for (int i = 0; i < md.length(); i++) out.put(song(md.getJSONObject(i)));
        return new JSONObject().put("randomSongs", new JSONObject().put("song", out));
    }

    // ---- 取媒体 URL ----

    @Override
    public String coverUrl(String id, int size) {
        // An empty string stands for "no cover", both here and on any failure below.
        if (id == null || id.isEmpty()) return "";
        // Plex 封面：用 thumb 路径走 photo/:/transcode
        try {
            Http.Resp r = Http.get(baseUrl + "/library/metadata/" + enc(id) + "?" + tokenQuery());
            // The body is parsed without checking the status; a failed parse is caught and gives
            // "".
            JSONObject mc = new JSONObject(r.body).optJSONObject("MediaContainer");
            JSONArray md = mc == null ? null : mc.optJSONArray("Metadata");
            if (md != null && md.length() > 0) {
                String thumb = md.getJSONObject(0).optString("thumb");
                // Falls back to parentThumb when the item has no thumb of its own.
                if (thumb.isEmpty()) thumb = md.getJSONObject(0).optString("parentThumb");
                if (!thumb.isEmpty()) {
                    // Asks the server to transcode the image to a square; size 300 gives
                    // width=300&height=300.
                    return baseUrl + "/photo/:/transcode?width=" + size + "&height=" + size
                        + "&minSize=1&url=" + enc(thumb) + "&" + tokenQuery();
                }
            }
        } catch (Exception ignored) {}
        return "";
    }

    /** 取第一个 Part.key 作为播放地址；失败则回退到元数据地址 */
    @Override
    public String streamUrl(String id) {
        try {
            // Fetches the item to find its first Part key, which is a server path appended to
            // baseUrl.
            Http.Resp r = Http.get(baseUrl + "/library/metadata/" + enc(id) + "?" + tokenQuery());
            JSONObject mc = new JSONObject(r.body).optJSONObject("MediaContainer");
            JSONArray md = mc == null ? null : mc.optJSONArray("Metadata");
            if (md != null && md.length() > 0) {
                JSONArray mediaArr = md.getJSONObject(0).optJSONArray("Media");
                if (mediaArr != null && mediaArr.length() > 0) {
                    JSONArray parts = mediaArr.getJSONObject(0).optJSONArray("Part");
                    if (parts != null && parts.length() > 0) {
                        String partKey = parts.getJSONObject(0).optString("key");
                        return baseUrl + partKey + "?" + tokenQuery();
                    }
                }
            }
        } catch (Exception ignored) {}
        // This fallback, like the Part URL, always contains "?", so rawFileUrl() can append with
        // "&".
        return baseUrl + "/library/metadata/" + enc(id) + "?" + tokenQuery();
    }

    // ---- 文件浏览 ----

    @Override
    public JSONArray listDirectory(String id) throws Exception {
        // Lists the children of any item and flags each as a directory, an audio file or a cue
        // sheet.
        JSONArray md = meta("/library/metadata/" + enc(id) + "/children");
        JSONArray out = new JSONArray();
        for (int i = 0; i < md.length(); i++) {
            JSONObject x = md.getJSONObject(i);
            String mediaId = x.optString("ratingKey");
            String name = x.optString("title");
            String t = x.optString("type");
            // isDir needs type "directory", isAudio needs type "track", and isCue is judged by the
            // name ending in ".cue".
            boolean isDir = "directory".equals(t);
            boolean isCue = name.toLowerCase().endsWith(".cue");
            boolean isAudio = "track".equals(t);
            JSONObject obj = new JSONObject();
            obj.put("id", mediaId);
            obj.put("name", name);
            obj.put("isDir", isDir);
            obj.put("isAudio", isAudio);
            obj.put("isCue", isCue);
            // Size comes from the child's top-level field and is 0 when absent.
            obj.put("size", x.optLong("size", 0));
            out.put(obj);
        }
        return out;
    }

    @Override
    public String rawFileUrl(String id) throws Exception {
        // streamUrl() always returns a URL with a query string, so adding "&download=1" keeps it
        // valid.
        return streamUrl(id) + "&download=1";
    }

    @Override
    public String streamOriginalUrl(String id) {
        // Adds no transcoding parameters, so it is the same URL as streamUrl().
        return streamUrl(id);
    }
}
