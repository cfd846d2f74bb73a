/*
 * Adapts a media server's REST API to the client's generic method calls and JSON shapes. login
 * must run first: it stores the access token and user id, and every later request carries the
 * token as an api_key query parameter and mostly the user id in its path. api dispatches a method
 * name to a private handler. Most handlers fetch an item list through items() and convert each
 * server item with song, album, artist or playlist into a flat object with lowercase keys. The URL
 * builders at the end make no request; they return links with the token embedded.
 */
package com.fenrilio.zcxmusic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Jellyfin / Emby adapter — REST API at /Users/. */
public class EmbyAdapter extends ServerAdapter {

    /**
     * Server kind chosen by the caller, reported unchanged by type() and by the ping reply.
     */
    private final String kind;
    /**
     * Stays empty until a login whose system-info request succeeds.
     */
    private String serverVersion = "";

    /**
     * Makes no network call; token and userId stay unset until login succeeds.
     */
    EmbyAdapter(String baseUrl, String user, String pass, String kind) {
        this.baseUrl = baseUrl; this.user = user; this.pass = pass; this.kind = kind;
    }

    @Override public String type() { return kind; }
    @Override public String serverVersion() { return serverVersion; }

    // ── auth ──

    @Override public boolean login() throws Exception {
        // Credentials go in a JSON body, not in the query string.
        JSONObject body = new JSONObject().put("Username", user).put("Pw", pass);
        Http.Resp r = Http.postJson(baseUrl + "/Users/AuthenticateByName", body.toString(),
                "MediaBrowser Client=\"zcxmusic\", Device=\"Android\", DeviceId=\"zcxmusic-android\", Version=\"1.1.0\"");
        // A 401 gets its own message so bad credentials can be told apart from other HTTP
        // failures.
        if (!r.ok()) throw new Exception(r.code == 401 ? "用户名或密码错误" : "登录失败 HTTP " + r.code);
        JSONObject j = new JSONObject(r.body);
        // Missing fields become empty strings, and the check below turns either empty value into a
        // login failure.
        token = j.optString("AccessToken", "");
        userId = j.optJSONObject("User") != null ? j.optJSONObject("User").optString("Id", "") : "";
        j.optJSONObject("SessionInfo"); // ignore
        if (token.isEmpty() || userId.isEmpty()) throw new Exception("登录响应缺少令牌");
        // fetch server version
        Http.Resp sr = Http.get(baseUrl + "/System/Info?" + apiKeyQuery());
        // A failed system-info request does not fail the login; serverVersion and serverName keep
        // their earlier values.
        if (sr.ok()) { JSONObject sj = new JSONObject(sr.body);
            serverVersion = sj.optString("Version", "");
            serverName = sj.optString("ServerName", ""); }
        return true;
    }

    /**
     * Requires a prior login, since the token is read at call time.
     */
    private String apiKeyQuery() { return "api_key=" + enc(token); }

    // ── helpers ──

    private static String firstArtist(JSONObject item) {
        // Prefers the first name in the Artists array and falls back to AlbumArtist, then to "".
        JSONArray a = item.optJSONArray("Artists");
        if (a != null && a.length() > 0) return a.optString(0);
        return item.optString("AlbumArtist", "");
    }

    private static String firstArtistId(JSONObject item) {
        // Uses the id of the first ArtistItems entry; returns "" if the array is missing, empty,
        // or its first element is not an object.
        JSONArray a = item.optJSONArray("ArtistItems");
        if (a != null && a.length() > 0 && a.optJSONObject(0) != null)
            return a.optJSONObject(0).optString("Id");
        return "";
    }

    private static String firstAlbumArtistId(JSONObject item) {
        // Same as firstArtistId but reads AlbumArtists, so album objects link to the album artist
        // rather than the track artist.
        JSONArray a = item.optJSONArray("AlbumArtists");
        if (a != null && a.length() > 0 && a.optJSONObject(0) != null)
            return a.optJSONObject(0).optString("Id");
        return "";
    }

    /**
     * If anything throws while filling, the fields put so far are still returned, so callers never
     * get null.
     */
    private JSONObject song(JSONObject it) {
        JSONObject s = new JSONObject();
        try {
            String id = it.optString("Id");
            s.put("id", id);
            s.put("title", it.optString("Name"));
            s.put("artist", firstArtist(it));
            s.put("artistId", firstArtistId(it));
            s.put("album", it.optString("Album"));
            s.put("albumId", it.optString("AlbumId"));
            // Falls back to the song's own id for cover art when it has no AlbumId, so coverUrl
            // still gets a non-empty id.
            s.put("coverArt", it.optString("AlbumId").isEmpty() ? id : it.optString("AlbumId"));
            // RunTimeTicks is divided by 10,000,000 and truncated, e.g. 2,457,000,000 ticks gives
            // 245 seconds.
            s.put("duration", (int) (it.optLong("RunTimeTicks", 0) / 10000000));
            s.put("track", it.optInt("IndexNumber", 0));
            s.put("year", it.optInt("ProductionYear", 0));
            JSONArray genres = it.optJSONArray("Genres");
            s.put("genre", genres != null && genres.length() > 0 ? genres.optString(0) : "");
            // Only true when UserData exists and IsFavorite is set; a missing UserData counts as
            // not starred.
            s.put("starred", it.optJSONObject("UserData") != null && it.optJSONObject("UserData").optBoolean("IsFavorite"));
            // size/bitrate/format from the first MediaSources entry and the MediaStreams of the item
            String container = it.optString("Container", "");
            JSONArray sources = it.optJSONArray("MediaSources");
            JSONObject ms = sources != null ? sources.optJSONObject(0) : null;
            if (ms != null) {
                long size = ms.optLong("Size", 0);
                // size is left out entirely, not set to 0, when the source reports no size.
                if (size > 0) s.put("size", size);
                if (container.isEmpty()) container = ms.optString("Container", "");
            }
            JSONArray streams = it.optJSONArray("MediaStreams");
            if (streams != null) {
                for (int i = 0; i < streams.length(); i++) {
                    JSONObject st = streams.optJSONObject(i);
                    // Only the first stream whose Type is Audio (case-insensitive) is used; the
                    // break skips any later audio streams.
                    if (st != null && "Audio".equalsIgnoreCase(st.optString("Type", ""))) {
                        long br = st.optLong("BitRate", 0);
                        // Bits per second become kbit/s rounded to nearest: 320000 gives 320 and
                        // 128500 gives 129.
                        if (br > 0) s.put("bitRate", Math.round(br / 1000f));
                        if (container.isEmpty()) container = st.optString("Codec", "");
                        break;
                    }
                }
            }
            if (!container.isEmpty()) {
                // e.g. container "FLAC" gives suffix "flac" and contentType "audio/flac"; with no
                // container found both keys are left out.
                String ext = container.toLowerCase();
                s.put("suffix", ext);
                s.put("contentType", "audio/" + ext);
            }
        } catch (Exception e) { /* skip */ }
        return s;
    }

    private JSONObject album(JSONObject it) {
        JSONObject a = new JSONObject();
        try {
            a.put("id", it.optString("Id"));
            a.put("name", it.optString("Name"));
            a.put("artist", it.optString("AlbumArtist"));
            a.put("artistId", firstAlbumArtistId(it));
            // An album's cover is its own item id, matching song's coverArt when the song has an
            // AlbumId.
            a.put("coverArt", it.optString("Id"));
            // Prefers SongCount, then ChildCount, then 0.
            a.put("songCount", it.optInt("SongCount", it.optInt("ChildCount", 0)));
            a.put("year", it.optInt("ProductionYear", 0));
            a.put("duration", (int) (it.optLong("RunTimeTicks", 0) / 10000000));
            a.put("starred", it.optJSONObject("UserData") != null && it.optJSONObject("UserData").optBoolean("IsFavorite"));
        } catch (Exception e) { /* skip */ }
        return a;
    }

    private JSONObject artist(JSONObject it) {
        JSONObject a = new JSONObject();
        try {
            a.put("id", it.optString("Id"));
            a.put("name", it.optString("Name"));
            // ChildCount is reported as the artist's album count.
            a.put("albumCount", it.optInt("ChildCount", 0));
        } catch (Exception e) { /* skip */ }
        return a;
    }

    private JSONObject playlist(JSONObject it) {
        JSONObject p = new JSONObject();
        try {
            p.put("id", it.optString("Id"));
            p.put("name", it.optString("Name"));
            // The server's Overview text becomes the playlist comment, "" when absent.
            p.put("comment", it.optString("Overview", ""));
            p.put("songCount", it.optInt("ChildCount", 0));
            p.put("coverArt", it.optString("Id"));
        } catch (Exception e) { /* skip */ }
        return p;
    }

    /**
     * Appends the token with "?" or "&" depending on whether listPath already has a query, e.g.
     * "/Artists?UserId=u" gets "&api_key=...".
     */
    private JSONArray items(String listPath) throws Exception {
        String sep = listPath.contains("?") ? "&" : "?";
        Http.Resp r = Http.get(baseUrl + listPath + sep + apiKeyQuery());
        // A non-OK status throws, so every list handler fails as a whole instead of returning a
        // partial result.
        if (!r.ok()) throw new Exception("HTTP " + r.code);
        JSONObject j = new JSONObject(r.body);
        JSONArray a = j.optJSONArray("Items");
        // A response without an Items array yields an empty list rather than null.
        return a != null ? a : new JSONArray();
    }

    // ── domain API ──

    @Override public JSONObject api(String method, JSONObject p) throws Exception {
        // A null parameter object is treated like an empty one, so every optString call below
        // returns "".
        if (p == null) p = new JSONObject();
        switch (method) {
            case "ping":              return new JSONObject().put("status", "ok").put("version", serverVersion).put("type", kind);
            case "getArtists":        return artists();
            case "getArtist":         return getArtist(p.optString("id"));
            case "getAlbumList2":     return albumList(p);
            case "getAlbum":          return getAlbum(p.optString("id"));
            case "getPlaylists":      return playlists();
            case "getPlaylist":       return getPlaylist(p.optString("id"));
            case "getStarred2":       return starred();
            case "star":              return star(p, true);
            case "unstar":            return star(p, false);
            case "search3":           return search(p.optString("query"));
            case "getSong":           return getSong(p.optString("id"));
            // Defaults to 100 songs and no genre filter.
            case "getRandomSongs":    return randomSongs(p.optInt("size", 100), p.optString("genre", ""));
            case "createPlaylist":    return createPlaylist(p);
            case "updatePlaylist":    return updatePlaylist(p);
            case "getLyrics":         return lyrics(p);
            case "getLyricsBySongId": return lyricsBySongId(p.optString("id"));
            case "scrobble":          return scrobble(p);
            // Unknown methods return an error object instead of throwing, the same shape used for
            // missing albums and artists.
            default:                  return new JSONObject().put("error", new JSONObject().put("message", "未支持: " + method));
        }
    }

    private JSONObject albumList(JSONObject p) throws Exception {
        // Defaults: alphabetical, 12 albums, starting at offset 0.
        String type = p.optString("type", "alphabeticalByName");
        int size = p.optInt("size", 12), offset = p.optInt("offset", 0);
        String sortBy = "SortName", filters = "", sortOrder = "";
        // Each type sets sort key, optional filter and optional descending order; unknown types
        // and "starred" keep the ascending SortName sort.
        switch (type) {
            case "newest":              sortBy = "DateCreated"; sortOrder = "&SortOrder=Descending"; break;
            case "random":              sortBy = "Random"; break;
            case "recent":              sortBy = "DatePlayed"; filters = "&Filters=IsPlayed"; sortOrder = "&SortOrder=Descending"; break;
            case "frequent":            sortBy = "PlayCount"; filters = "&Filters=IsPlayed"; sortOrder = "&SortOrder=Descending"; break;
            case "starred":             filters = "&Filters=IsFavorite"; break;
            default: break;
        }
        // e.g. type "recent", size 20, offset 40 gives
        // SortBy=DatePlayed&Filters=IsPlayed&SortOrder=Descending&Limit=20&StartIndex=40.
        String path = "/Users/" + userId + "/Items?IncludeItemTypes=MusicAlbum&Recursive=true"
                + "&SortBy=" + sortBy + filters + sortOrder + "&Limit=" + size + "&StartIndex=" + offset
                + "&Fields=ChildCount,ProductionYear,DateCreated";
        JSONArray items = items(path);
        JSONArray result = new JSONArray();
        for (int i = 0; i < items.length(); i++) result.put(album(items.getJSONObject(i)));
        return new JSONObject().put("albumList2", new JSONObject().put("album", result));
    }

    private JSONObject getSong(String id) throws Exception {
        // An empty id or a failed request returns an empty song object instead of an error, unlike
        // getAlbum.
        if (id.isEmpty()) return new JSONObject().put("song", new JSONObject());
        Http.Resp r = Http.get(baseUrl + "/Users/" + userId + "/Items/" + enc(id)
                + "?Fields=MediaStreams,MediaSources&" + apiKeyQuery());
        if (!r.ok()) return new JSONObject().put("song", new JSONObject());
        return new JSONObject().put("song", song(new JSONObject(r.body)));
    }

    private JSONObject getAlbum(String id) throws Exception {
        // Two requests: the album item itself, then its audio children.
        Http.Resp r = Http.get(baseUrl + "/Users/" + userId + "/Items/" + enc(id) + "?" + apiKeyQuery());
        if (!r.ok()) return new JSONObject().put("error", new JSONObject().put("message", "专辑不存在"));
        JSONObject alb = album(new JSONObject(r.body));
        JSONArray songs = items("/Users/" + userId + "/Items?ParentId=" + enc(id)
                + "&IncludeItemTypes=Audio&SortBy=ParentIndexNumber,IndexNumber&Fields=MediaStreams,MediaSources");
        JSONArray sl = new JSONArray();
        for (int i = 0; i < songs.length(); i++) sl.put(song(songs.getJSONObject(i)));
        alb.put("song", sl);
        return new JSONObject().put("album", alb);
    }

    private JSONObject artists() throws Exception {
        // Artists are grouped by the upper-cased first character of their name, with "#" for an
        // empty name.
        JSONArray items = items("/Artists?UserId=" + userId);
        // Artists keep the server's order within each letter group; only the group keys are sorted
        // afterwards.
        Map<String, List<JSONObject>> grouped = new LinkedHashMap<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject a = artist(items.getJSONObject(i));
            String letter = a.optString("name", "#").isEmpty() ? "#" :
                    a.optString("name").substring(0, 1).toUpperCase();
            grouped.computeIfAbsent(letter, k -> new ArrayList<>()).add(a);
        }
        JSONArray index = new JSONArray();
        List<String> sorted = new ArrayList<>(grouped.keySet());
        // Plain string sort, so "#" (0x23) comes before digits, and digits come before letters.
        Collections.sort(sorted);
        for (String l : sorted)
            index.put(new JSONObject().put("name", l).put("artist", new JSONArray(grouped.get(l))));
        return new JSONObject().put("artists", new JSONObject().put("index", index));
    }

    private JSONObject getArtist(String id) throws Exception {
        // Fetches the artist item, then its albums by ArtistIds, ordered by year and then name.
        Http.Resp r = Http.get(baseUrl + "/Users/" + userId + "/Items/" + enc(id) + "?" + apiKeyQuery());
        if (!r.ok()) return new JSONObject().put("error", new JSONObject().put("message", "艺人不存在"));
        JSONObject ar = artist(new JSONObject(r.body));
        JSONArray albums = items("/Users/" + userId + "/Items?IncludeItemTypes=MusicAlbum&Recursive=true"
                + "&ArtistIds=" + enc(id) + "&SortBy=ProductionYear,SortName");
        JSONArray al = new JSONArray();
        for (int i = 0; i < albums.length(); i++) al.put(album(albums.getJSONObject(i)));
        ar.put("album", al);
        return new JSONObject().put("artist", ar);
    }

    private JSONObject playlists() throws Exception {
        JSONArray items = items("/Users/" + userId + "/Items?IncludeItemTypes=Playlist&Recursive=true&SortBy=SortName");
        JSONArray pl = new JSONArray();
        for (int i = 0; i < items.length(); i++) pl.put(playlist(items.getJSONObject(i)));
        return new JSONObject().put("playlists", new JSONObject().put("playlist", pl));
    }

    /**
     * Playlist metadata comes from the item endpoint, while entries come from the playlist's own
     * Items endpoint.
     */
    private JSONObject getPlaylist(String id) throws Exception {
        Http.Resp r = Http.get(baseUrl + "/Users/" + userId + "/Items/" + enc(id) + "?" + apiKeyQuery());
        if (!r.ok()) return new JSONObject().put("error", new JSONObject().put("message", "歌单不存在"));
        JSONObject pl = playlist(new JSONObject(r.body));
        JSONArray itms = items("/Playlists/" + enc(id) + "/Items?UserId=" + userId);
        JSONArray entries = new JSONArray();
        for (int i = 0; i < itms.length(); i++) entries.put(song(itms.getJSONObject(i)));
        pl.put("entry", entries);
        return new JSONObject().put("playlist", pl);
    }

    private JSONObject starred() throws Exception {
        // One request returns favorites of all three types; the loop below sorts them by Type into
        // three arrays.
        JSONArray items = items("/Users/" + userId
                + "/Items?Filters=IsFavorite&IncludeItemTypes=Audio,MusicAlbum,MusicArtist"
                + "&Recursive=true&Fields=MediaStreams,MediaSources");
        JSONArray songs = new JSONArray(), albums = new JSONArray(), artists = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            JSONObject it = items.getJSONObject(i);
            String t = it.optString("Type");
            // Items of any other Type are dropped.
            if ("Audio".equals(t)) songs.put(song(it));
            else if ("MusicAlbum".equals(t)) albums.put(album(it));
            else if ("MusicArtist".equals(t)) artists.put(artist(it));
        }
        return new JSONObject().put("starred2",
                new JSONObject().put("song", songs).put("album", albums).put("artist", artists));
    }

    private JSONObject star(JSONObject p, boolean isStar) throws Exception {
        // Uses albumId when id is empty; if both are empty the id segment of the URL is empty.
        String id = p.optString("id").isEmpty() ? p.optString("albumId") : p.optString("id");
        String url = baseUrl + "/Users/" + userId + "/FavoriteItems/" + enc(id) + "?" + apiKeyQuery();
        // Starring is a POST and unstarring a DELETE on the same URL.
        Http.Resp r = isStar ? Http.post(url, null) : Http.del(url);
        if (!r.ok()) throw new Exception("收藏操作失败");
        return new JSONObject().put("status", "ok");
    }

    private JSONObject search(String q) throws Exception {
        // The server returns at most 60 mixed items; the loop caps songs at 40, albums at 12 and
        // artists at 8.
        JSONArray items = items("/Users/" + userId + "/Items?SearchTerm=" + enc(q)
                + "&Recursive=true&IncludeItemTypes=Audio,MusicAlbum,MusicArtist&Limit=60"
                + "&Fields=ChildCount,ProductionYear,MediaStreams,MediaSources");
        JSONArray songs = new JSONArray(), albums = new JSONArray(), artists = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            JSONObject it = items.getJSONObject(i);
            String t = it.optString("Type");
            // Once a type is at its cap, further items of that type are skipped while the other
            // types keep filling.
            if ("Audio".equals(t) && songs.length() < 40) songs.put(song(it));
            else if ("MusicAlbum".equals(t) && albums.length() < 12) albums.put(album(it));
            else if ("MusicArtist".equals(t) && artists.length() < 8) artists.put(artist(it));
        }
        return new JSONObject().put("searchResult3",
                new JSONObject().put("song", songs).put("album", albums).put("artist", artists));
    }

    private JSONObject randomSongs(int size) throws Exception { return randomSongs(size, ""); }

    private JSONObject randomSongs(int size, String genre) throws Exception {
        // The genre filter is added only for a non-empty genre.
        String genreParam = genre.isEmpty() ? "" : "&Genres=" + enc(genre);
        JSONArray items = items("/Users/" + userId + "/Items?IncludeItemTypes=Audio&Recursive=true"
                + "&SortBy=Random&Limit=" + size + genreParam + "&Fields=MediaStreams,MediaSources");
        JSONArray songs = new JSONArray();
        for (int i = 0; i < items.length(); i++) songs.put(song(items.getJSONObject(i)));
        return new JSONObject().put("randomSongs", new JSONObject().put("song", songs));
    }

    private JSONObject createPlaylist(JSONObject p) throws Exception {
        String name = p.optString("name");
        String songId = p.optString("songId");
        // With no songId the playlist is created empty.
        String ids = songId.isEmpty() ? "" : "&Ids=" + enc(songId);
        Http.Resp r = Http.post(baseUrl + "/Playlists?Name=" + enc(name)
                + "&UserId=" + userId + ids + "&" + apiKeyQuery(), null);
        if (!r.ok()) throw new Exception("创建歌单失败");
        return new JSONObject().put("status", "ok");
    }

    private JSONObject updatePlaylist(JSONObject p) throws Exception {
        String playlistId = p.optString("playlistId");
        String itemsPath = "/Playlists/" + enc(playlistId) + "/Items?UserId=" + userId;

        // The presence of songIndexToRemove selects the remove path; otherwise the call is an add.
        if (p.has("songIndexToRemove")) {
            String songId = p.optString("songIdToRemove", "");
            // The index is passed to playlistIndexOf alongside the song id, with -1 when absent.
            int fallbackIndex = p.optInt("songIndexToRemove", -1);
            // The current list is fetched first so the entry can be found and then compared after
            // the delete.
            JSONArray before = items(itemsPath);
            int index = playlistIndexOf(before, songId, fallbackIndex, "Id");
            if (index < 0) throw new Exception("未找到要移除的歌曲，请刷新歌单后重试");

            JSONObject entry = before.optJSONObject(index);
            // The server's PlaylistItemId is preferred, with the item Id as the fallback when it
            // is missing.
            String entryId = entry == null ? "" : entry.optString("PlaylistItemId", "");
            if (entryId.isEmpty()) entryId = entry != null ? entry.optString("Id", "") : "";
            if (entryId.isEmpty()) throw new Exception("无法定位歌单条目");

            // Remove by the playlist-entry identifier, falling back to the item id.
            Http.Resp r = Http.del(baseUrl + "/Playlists/" + enc(playlistId)
                    + "/Items?EntryIds=" + enc(entryId)
                    + "&UserId=" + userId + "&" + apiKeyQuery());
            if (!r.ok()) throw new Exception("移除歌单歌曲失败 HTTP " + r.code);
            // An OK status alone is not accepted; the list is fetched again and
            // playlistEntryRemoved compares it with the earlier one.
            JSONArray after = items(itemsPath);
            if (!playlistEntryRemoved(before, after, songId, index, "Id"))
                throw new Exception("服务器未执行删除：歌单可能为只读或账号无编辑权限");
            return new JSONObject().put("status", "ok");
        }

        String songIdToAdd = p.optString("songIdToAdd");
        if (songIdToAdd.isEmpty()) throw new Exception("歌曲 ID 为空");
        // Adding a song that is already listed makes no request and returns "already": true.
        if (playlistIndexOf(items(itemsPath), songIdToAdd, -1, "Id") >= 0)
            return new JSONObject().put("status", "ok").put("already", true);

        Http.Resp r = Http.post(baseUrl + "/Playlists/" + enc(playlistId)
                + "/Items?Ids=" + enc(songIdToAdd)
                + "&UserId=" + userId + "&" + apiKeyQuery(), null);
        if (!r.ok()) throw new Exception("更新歌单失败 HTTP " + r.code);

        // As with removal, the list is re-read and the song must now appear, or an exception is
        // thrown.
        JSONArray after = items(itemsPath);
        if (playlistIndexOf(after, songIdToAdd, -1, "Id") < 0)
            throw new Exception("服务器没有接受这首：曲目 ID 已失效或账号无编辑权限");
        return new JSONObject().put("status", "ok");
    }

    private JSONObject lyrics(JSONObject p) throws Exception {
        // GET /Audio/{id}/Lyrics returns a "Lyrics" array of lines with a "Text" field.
        String id = p.optString("id"), artist = p.optString("artist"), title = p.optString("title");
        // The result starts with an empty value, so an empty id or any failure below still returns
        // artist and title.
        JSONObject result = new JSONObject().put("lyrics",
                new JSONObject().put("artist", artist).put("title", title).put("value", ""));
        if (id.isEmpty()) return result;
        try {
            Http.Resp r = Http.get(baseUrl + "/Audio/" + enc(id) + "/Lyrics?" + apiKeyQuery());
            if (r.ok()) {
                JSONArray lines = new JSONObject(r.body).optJSONArray("Lyrics");
                if (lines != null) {
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < lines.length(); i++) {
                        // Each line's Text is joined with newlines; trim drops the trailing
                        // newline and leading or trailing blank lines.
                        sb.append(lines.getJSONObject(i).optString("Text")).append('\n');
                    }
                    result.getJSONObject("lyrics").put("value", sb.toString().trim());
                }
            }
        } catch (Exception ignored) { }
        return result;
    }

    // Wraps the plain lyrics into an unsynced structuredLyrics shape, one line every 5 seconds.
    private JSONObject lyricsBySongId(String id) throws Exception {
        JSONObject ly = lyrics(new JSONObject().put("id", id)).optJSONObject("lyrics");
        JSONArray lines = new JSONArray();
        if (ly != null) {
            // Splitting "" gives one empty part, so a song without lyrics still yields a single
            // line at start 0.
            String[] parts = ly.optString("value", "").split("\n");
            for (int i = 0; i < parts.length; i++)
                lines.put(new JSONObject().put("start", i * 5000).put("value", parts[i]));
        }
        JSONObject structured = new JSONObject().put("synced", false).put("offset", 0).put("line", lines);
        return new JSONObject().put("lyricsList",
                new JSONObject().put("structuredLyrics", new JSONArray().put(structured)));
    }

    private JSONObject scrobble(JSONObject p) throws Exception {
        // The playback report names the song by ItemId. Scrobble failures are swallowed, so this
        // always reports ok.
        try { Http.post(baseUrl + "/Sessions/Playing?" + apiKeyQuery(), new JSONObject().put("ItemId", p.optString("id")).toString()); } catch (Exception e) { /* ok */ }
        return new JSONObject().put("status", "ok");
    }

    // ── URL builders ──

    @Override public String coverUrl(String id, int size) {
        // A null or empty id gives "" rather than a URL with an empty item segment.
        if (id == null || id.isEmpty()) return "";
        // The same size bounds both width and height, e.g. size 300 gives
        // maxWidth=300&maxHeight=300.
        return baseUrl + "/Items/" + enc(id) + "/Images/Primary?maxWidth=" + size
                + "&maxHeight=" + size + "&quality=90&" + apiKeyQuery();
    }

    @Override public String streamUrl(String id) {
        // static=true is sent on every stream URL; the token travels in the query.
        return baseUrl + "/Audio/" + enc(id) + "/stream?static=true&" + apiKeyQuery();
    }

    // ── browse (Folders view) ──

    @Override public JSONArray listDirectory(String parentId) throws Exception {
        // Recursive=false lists only direct children; Path is requested for the cue-sheet check
        // below.
        JSONArray items = items("/Users/" + userId + "/Items?ParentId=" + enc(parentId)
                + "&Recursive=false&Fields=Path,ChildCount");
        JSONArray result = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            JSONObject it = items.getJSONObject(i);
            String type = it.optString("Type"), name = it.optString("Name");
            // Folder, MusicAlbum and CollectionFolder count as directories; every other type is a
            // leaf.
            boolean isDir = "Folder".equals(type) || "MusicAlbum".equals(type)
                    || "CollectionFolder".equals(type);
            boolean isAudio = "Audio".equals(type);
            // A cue sheet is recognized by a ".cue" ending on either the name or the file path,
            // case-insensitive.
            boolean isCue = name.toLowerCase().endsWith(".cue")
                    || it.optString("Path", "").toLowerCase().endsWith(".cue");
            JSONObject e = new JSONObject();
            e.put("id", it.optString("Id")); e.put("name", name);
            e.put("isDir", isDir); e.put("isAudio", isAudio); e.put("isCue", isCue);
            // Items without Size report 0.
            e.put("size", it.optLong("Size", 0));
            result.put(e);
        }
        return result;
    }

    @Override public String rawFileUrl(String id) throws Exception {
        // original file via the item download endpoint
        return baseUrl + "/Items/" + enc(id) + "/Download?" + apiKeyQuery();
    }

    // Same static audio stream as streamUrl.
    @Override public String streamOriginalUrl(String id) {
        return baseUrl + "/Audio/" + enc(id) + "/stream?static=true&" + apiKeyQuery();
    }

}
