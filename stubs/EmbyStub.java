/*
 * handle lets the public info and login calls through without a token, then demands an api_key
 * that login placed in tokens. Streams, downloads and album covers are sent straight from the
 * Library files, and playback reports append to played. Every other call runs answer under the
 * object's lock, where an Integer result becomes a bare status and null a 404. item gives songs,
 * albums, artists and playlists one JSON shape, which items filters and sorts and page slices.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stands in for a Jellyfin server (or, with emby set, an Emby server, whose public info names no
 * product): /System/Info/Public, /Users/AuthenticateByName (401 on a bad password), then every call
 * checked for the api_key it handed out: /System/Info, /Users/{u}/Items (with the filters the client
 * sends), /Users/{u}/Items/{id}, /Artists, /Playlists and their items, /Users/{u}/FavoriteItems/{id},
 * /Audio/{id}/stream, /Audio/{id}/Lyrics, /Items/{id}/Images/Primary, /Items/{id}/Download and
 * /Sessions/Playing (the reported ItemIds kept in played). Serves a Library read from a folder; playlists
 * and favourites are kept in memory.
 * By hand: main(port, folder [, user, password, "emby"]).
 */
public final class EmbyStub extends StubServer {
    public static final class Playlist {
        public final String id, name;
        /** Song ids in order, and beside them each entry's PlaylistItemId. */
        public final List<String> songs = new ArrayList<>(), entryIds = new ArrayList<>();
        Playlist(String id, String name) { this.id = id; this.name = name; }
    }

    public final Library lib;
    public final String user, pass, userId = "f0e1d2c3b4a5968778695a4b3c2d1e0f";
    public final boolean emby;
    public final Map<String, Playlist> playlists = new LinkedHashMap<>();
    public final Set<String> favorites = new LinkedHashSet<>();
    /** The ItemIds of the playback reports, in order. */
    public final List<String> played = new ArrayList<>();
    private final Set<String> tokens = new LinkedHashSet<>();
    private int entrySeq;

    public EmbyStub(int port, File folder, String user, String pass, boolean emby) throws Exception {
        super(port);
        lib = new Library(folder); this.user = user; this.pass = pass; this.emby = emby;
    }

    public static void main(String[] a) throws Exception {
        EmbyStub s = new EmbyStub(Integer.parseInt(a[0]), new File(a[1]), a.length > 2 ? a[2] : "admin",
            a.length > 3 ? a[3] : "admin", a.length > 4 && a[4].equals("emby"));
        System.out.println((s.emby ? "Emby" : "Jellyfin") + " stand-in on " + s.base() + " user " + s.user + " password " + s.pass);
    }

    private JSONObject info() throws Exception {
        JSONObject o = new JSONObject().put("ServerName", "stub-media").put("Version", "10.9.11").put("Id", "5e7f00d1c0ffee");
        return emby ? o : o.put("ProductName", "Jellyfin Server");
    }

    @Override protected void handle(HttpExchange ex) throws Exception {
        String m = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex);
        String[] p = path.substring(1).split("/");
        if (path.equals("/System/Info/Public")) { json(ex, 200, info()); return; }
        if (path.equals("/Users/AuthenticateByName") && m.equals("POST")) { login(ex); return; }
        // Only the api_key query parameter is checked here, so a token sent in an X-Emby-Token or
        // Authorization header, which Jellyfin accepts, gets 401 from this stub.
        synchronized (this) { if (!tokens.contains(q.getOrDefault("api_key", ""))) { send(ex, 401, "text/plain", "Unauthorized".getBytes()); return; } }
        if (p.length == 3 && p[0].equals("Audio") && p[2].equals("stream") || p.length == 3 && p[0].equals("Items") && p[2].equals("Download")) {
            Library.Song s = lib.songs.get(p[1]);
            if (s == null) send(ex, 404, "text/plain", new byte[0]); else file(ex, s.file, "audio/wav");
            return;
        }
        if (p.length == 4 && p[0].equals("Items") && p[2].equals("Images") && p[3].equals("Primary")) {
            Library.Song s = lib.songs.get(p[1]);
            Library.Album al = lib.albums.get(s != null ? s.albumId : p[1]);
            if (al == null || al.cover == null) send(ex, 404, "text/plain", new byte[0]); else file(ex, al.cover, "image/jpeg");
            return;
        }
        if (path.equals("/Sessions/Playing") && m.equals("POST")) {   // a report without a known ItemId is refused
            String b = body(ex), item = b.isEmpty() ? "" : new JSONObject(b).optString("ItemId");
            synchronized (this) { if (lib.songs.containsKey(item)) played.add(item); }
            send(ex, lib.songs.containsKey(item) ? 204 : 400, "text/plain", new byte[0]);
            return;
        }
        Object r;
        synchronized (this) { r = answer(m, p, q); }
        if (r == null) send(ex, 404, "text/plain", new byte[0]);
        else if (r instanceof Integer) send(ex, (Integer) r, "text/plain", new byte[0]);
        else json(ex, 200, r);
    }

    private void login(HttpExchange ex) throws Exception {
        JSONObject b = new JSONObject(body(ex));
        if (!user.equalsIgnoreCase(b.optString("Username")) || !pass.equals(b.optString("Pw"))) {
            send(ex, 401, "text/plain", "Error processing request.".getBytes());
            return;
        }
        String t = UUID.randomUUID().toString().replace("-", "");
        synchronized (this) { tokens.add(t); }
        json(ex, 200, new JSONObject().put("User", new JSONObject().put("Id", userId).put("Name", user))
            .put("AccessToken", t).put("ServerId", info().getString("Id")).put("SessionInfo", new JSONObject()));
    }

    /** A JSON answer, an HTTP code (Integer) with no body, or null for 404. */
    private Object answer(String m, String[] p, Map<String, String> q) throws Exception {
        String path = String.join("/", p);
        if (path.equals("System/Info")) return info();
        if (path.equals("Artists")) {
            List<JSONObject> l = new ArrayList<>();
            for (Library.Artist a : lib.artists.values()) l.add(item(a.id));
            return page(l, q);
        }
        if (p.length == 3 && p[0].equals("Audio") && p[2].equals("Lyrics")) {
            Library.Song s = lib.songs.get(p[1]);
            if (s == null || s.lrc == null) return null;
            JSONArray lines = new JSONArray();
            for (Object[] l : SubsonicStub.lrc(s.lyrics())) lines.put(new JSONObject().put("Start", (Long) l[0] * 10000).put("Text", l[1]));
            return new JSONObject().put("Metadata", new JSONObject()).put("Lyrics", lines);
        }
        if (path.equals("Playlists") && m.equals("POST")) {
            Playlist pl = new Playlist(UUID.randomUUID().toString().replace("-", ""), q.getOrDefault("Name", ""));
            playlists.put(pl.id, pl);
            if (!add(pl, q.getOrDefault("Ids", ""))) return 400;
            return new JSONObject().put("Id", pl.id);
        }
        if (p.length == 3 && p[0].equals("Playlists") && p[2].equals("Items")) {
            Playlist pl = playlists.get(p[1]);
            if (pl == null) return null;
            if (m.equals("POST")) return add(pl, q.getOrDefault("Ids", "")) ? 204 : 400;
            if (m.equals("DELETE")) {
                for (String e : q.getOrDefault("EntryIds", "").split(",")) {
                    int i = pl.entryIds.indexOf(e);
                    if (i >= 0) { pl.entryIds.remove(i); pl.songs.remove(i); }
                }
                return 204;
            }
            List<JSONObject> l = new ArrayList<>();
            for (int i = 0; i < pl.songs.size(); i++) l.add(item(pl.songs.get(i)).put("PlaylistItemId", pl.entryIds.get(i)));
            return page(l, q);
        }
        if (p.length < 3 || !p[0].equals("Users") || !p[1].equals(userId)) return null;
        if (p.length == 4 && p[2].equals("FavoriteItems")) {
            if (item(p[3]) == null) return null;
            if (m.equals("POST")) favorites.add(p[3]); else if (m.equals("DELETE")) favorites.remove(p[3]);
            return item(p[3]).getJSONObject("UserData");
        }
        if (p.length == 4 && p[2].equals("Items")) return item(p[3]);
        if (p.length == 3 && p[2].equals("Items")) return page(items(q), q);
        return null;
    }

    private boolean add(Playlist pl, String ids) {
        for (String s : ids.split(",")) if (!s.isEmpty() && !lib.songs.containsKey(s)) return false;
        for (String s : ids.split(",")) if (!s.isEmpty()) { pl.songs.add(s); pl.entryIds.add("e" + (++entrySeq)); }
        return true;
    }

    /** /Users/{u}/Items: ParentId or Recursive over IncludeItemTypes, then ArtistIds, Filters, SearchTerm, Genres, SortBy. */
    private List<JSONObject> items(Map<String, String> q) throws Exception {
        List<String> types = Arrays.asList(q.getOrDefault("IncludeItemTypes", "").split(","));
        List<String> ids = new ArrayList<>();
        String parent = q.get("ParentId");
        if (parent != null) {
            Library.Album al = lib.albums.get(parent);
            Library.Artist ar = lib.artists.get(parent);
            if (al != null) for (Library.Song s : al.songs) ids.add(s.id);
            if (ar != null) for (Library.Album x : ar.albums) ids.add(x.id);
        } else if ("true".equalsIgnoreCase(q.get("Recursive"))) {
            ids.addAll(lib.artists.keySet()); ids.addAll(lib.albums.keySet()); ids.addAll(lib.songs.keySet()); ids.addAll(playlists.keySet());
        }
        List<JSONObject> out = new ArrayList<>();
        String artistIds = q.getOrDefault("ArtistIds", ""), filters = q.getOrDefault("Filters", "");
        String term = q.getOrDefault("SearchTerm", "").toLowerCase();
        for (String id : ids) {
            JSONObject it = item(id);
            JSONObject ud = it.getJSONObject("UserData");
            if (types.size() > 1 || !types.get(0).isEmpty()) if (!types.contains(it.getString("Type"))) continue;
            if (!artistIds.isEmpty() && !String.valueOf(it.optJSONArray("AlbumArtists")).contains("\"" + artistIds + "\"")) continue;
            if (filters.contains("IsFavorite") && !ud.getBoolean("IsFavorite")) continue;
            if (filters.contains("IsPlayed") && !ud.getBoolean("Played")) continue;
            if (!term.isEmpty() && !it.getString("Name").toLowerCase().contains(term)) continue;
            // Jellyfin keeps the items matching the given genres; here any Genres parameter
            // empties the result.
            if (q.containsKey("Genres")) continue;   // the folder carries no genres
            out.add(it);
        }
        String sort = q.getOrDefault("SortBy", "SortName");
        if (sort.contains("Random")) Collections.shuffle(out);
        else {
            Comparator<JSONObject> c = sort.startsWith("ParentIndexNumber") ? Comparator.comparingInt(o -> o.optInt("IndexNumber"))
                : sort.startsWith("DateCreated") ? Comparator.comparing(o -> o.optString("DateCreated"))
                : sort.startsWith("PlayCount") ? Comparator.comparingInt(o -> o.optJSONObject("UserData").optInt("PlayCount"))
                : Comparator.comparing(o -> o.optString("Name").toLowerCase());
            out.sort("Descending".equals(q.get("SortOrder")) ? c.reversed() : c);
        }
        return out;
    }

    private static JSONObject page(List<JSONObject> l, Map<String, String> q) throws Exception {
        int start = Integer.parseInt(q.getOrDefault("StartIndex", "0")), limit = Integer.parseInt(q.getOrDefault("Limit", "100000"));
        JSONArray a = new JSONArray();
        for (int i = start; i < l.size() && i < start + limit; i++) a.put(l.get(i));
        return new JSONObject().put("Items", a).put("TotalRecordCount", l.size()).put("StartIndex", start);
    }

    private static JSONArray ref(String name, String id) throws Exception {
        return new JSONArray().put(new JSONObject().put("Name", name).put("Id", id));
    }

    /** The item of any id in the library or a playlist, or null. */
    private JSONObject item(String id) throws Exception {
        // Played stays false and PlayCount 0 here whatever is reported, unlike Jellyfin, which
        // keeps per-user played state and play counts.
        JSONObject o = new JSONObject().put("Id", id).put("ServerId", info().getString("Id"))
            .put("UserData", new JSONObject().put("IsFavorite", favorites.contains(id)).put("Played", false).put("PlayCount", 0));
        Library.Song s = lib.songs.get(id);
        Library.Album al = lib.albums.get(id);
        Library.Artist ar = lib.artists.get(id);
        Playlist pl = playlists.get(id);
        if (s != null) return o.put("Name", s.title).put("Type", "Audio").put("MediaType", "Audio").put("Album", s.album)
            .put("AlbumId", s.albumId).put("AlbumArtist", s.artist).put("AlbumArtists", ref(s.artist, s.artistId))
            .put("Artists", new JSONArray().put(s.artist)).put("ArtistItems", ref(s.artist, s.artistId))
            .put("RunTimeTicks", s.seconds * 10_000_000L).put("IndexNumber", s.track).put("ParentIndexNumber", 1)
            .put("Container", s.suffix).put("ParentId", s.albumId).put("Path", s.file.getPath())
            .put("DateCreated", Instant.ofEpochMilli(s.file.lastModified()).toString())
            .put("MediaStreams", new JSONArray().put(new JSONObject().put("Type", "Audio").put("Codec", "pcm_s16le")
                .put("BitRate", s.sampleRate * s.channels * 16).put("Channels", s.channels).put("SampleRate", s.sampleRate)));
        if (al != null) return o.put("Name", al.name).put("Type", "MusicAlbum").put("IsFolder", true).put("AlbumArtist", al.artist)
            .put("AlbumArtists", ref(al.artist, al.artistId)).put("ChildCount", al.songs.size())
            .put("RunTimeTicks", al.seconds() * 10_000_000L).put("Path", al.dir.getPath())
            .put("DateCreated", Instant.ofEpochMilli(al.dir.lastModified()).toString());
        if (ar != null) return o.put("Name", ar.name).put("Type", "MusicArtist").put("IsFolder", true).put("ChildCount", ar.albums.size());
        if (pl != null) return o.put("Name", pl.name).put("Type", "Playlist").put("MediaType", "Audio").put("IsFolder", true)
            .put("ChildCount", pl.songs.size());
        return null;
    }
}
