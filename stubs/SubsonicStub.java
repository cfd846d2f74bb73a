package stubs;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Stands in for a Subsonic server (REST API 1.16.1, f=json) and, with navidrome set, for Navidrome
 * (ping type "navidrome", getLyricsBySongId, /auth/login and /api/playlist/{id}/tracks).
 * Every /rest call must carry u, s and t = md5(password + s); a wrong one gets error 40.
 * Serves a Library read from a folder, as its one music folder (id 1); playlists and stars are kept in memory.
 * By hand: main(port, folder [, user, password, "navidrome"]).
 */
public final class SubsonicStub extends StubServer {
    public static final class Playlist {
        public final String id, name;
        public final List<String> songs = new ArrayList<>();
        Playlist(String id, String name) { this.id = id; this.name = name; }
    }

    public final Library lib;
    public final String user, pass;
    public final boolean navidrome;
    public final Map<String, Playlist> playlists = new LinkedHashMap<>();
    /** Starred ids (songs, albums, artists) and when. */
    public final Map<String, String> starred = new LinkedHashMap<>();
    /** The raw query of every stream request, in order (format/maxBitRate are taken but the original file is served). */
    public final List<String> streams = Collections.synchronizedList(new ArrayList<>());
    private final List<String> ndTokens = new ArrayList<>();

    public SubsonicStub(int port, File folder, String user, String pass, boolean navidrome) throws Exception {
        super(port);
        lib = new Library(folder); this.user = user; this.pass = pass; this.navidrome = navidrome;
    }

    public static void main(String[] a) throws Exception {
        SubsonicStub s = new SubsonicStub(Integer.parseInt(a[0]), new File(a[1]), a.length > 2 ? a[2] : "admin",
            a.length > 3 ? a[3] : "admin", a.length > 4 && a[4].equals("navidrome"));
        System.out.println("Subsonic stand-in on " + s.base() + " user " + s.user + " password " + s.pass);
    }

    static String md5(String s) throws Exception {
        StringBuilder b = new StringBuilder();
        for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))) b.append(String.format("%02x", x & 0xff));
        return b.toString();
    }

    @Override protected void handle(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex);
        if (navidrome && path.equals("/auth/login")) { ndLogin(ex); return; }
        if (navidrome && path.matches("/api/playlist/[^/]+/tracks")) { ndTracks(ex, path.split("/")[3]); return; }
        if (!path.startsWith("/rest/")) { send(ex, 404, "text/plain", new byte[0]); return; }
        String op = path.substring(6).replace(".view", "");
        // Only token authentication is accepted. A request that carries p (the password, plain or
        // "enc:" hex) instead of t and s gets error 10 here, while Subsonic accepts it.
        if (q.get("u") == null || q.get("t") == null || q.get("s") == null) { fail(ex, 10, "Required parameter is missing."); return; }
        if (!user.equals(q.get("u")) || !md5(pass + q.get("s")).equals(q.get("t"))) { fail(ex, 40, "Wrong username or password"); return; }
        if (op.equals("stream") || op.equals("download") || op.equals("getCoverArt")) {
            String id = q.getOrDefault("id", "");
            if (op.equals("stream")) streams.add(ex.getRequestURI().getRawQuery());
            Library.Song s = lib.songs.get(id);
            // A size parameter is ignored and the content type is fixed at image/jpeg, whereas
            // Subsonic scales the cover to the requested size.
            File f = op.equals("getCoverArt") ? cover(id) : s == null ? null : s.file;
            if (f == null) fail(ex, 70, "Not found");
            else file(ex, f, op.equals("getCoverArt") ? "image/jpeg" : "audio/wav");
            return;
        }
        JSONObject r;
        synchronized (this) { r = answer(op, q); }
        if (r == null) fail(ex, 70, "The requested data was not found.");
        else json(ex, 200, new JSONObject().put("subsonic-response", envelope("ok", r)));
    }

    private JSONObject envelope(String status, JSONObject r) throws Exception {
        r.put("status", status).put("version", "1.16.1");
        if (navidrome) r.put("type", "navidrome").put("serverVersion", "0.53.0 (stub)").put("openSubsonic", true);
        return r;
    }

    private void fail(HttpExchange ex, int code, String msg) throws Exception {
        JSONObject r = envelope("failed", new JSONObject().put("error", new JSONObject().put("code", code).put("message", msg)));
        json(ex, 200, new JSONObject().put("subsonic-response", r));
    }

    private File cover(String id) {
        Library.Song s = lib.songs.get(id);
        Library.Artist ar = lib.artists.get(id);
        Library.Album al = lib.albums.get(s != null ? s.albumId : ar != null && !ar.albums.isEmpty() ? ar.albums.get(0).id : id);
        return al == null ? null : al.cover;
    }

    private static List<String> all(Map<String, String> q, String k) {
        String v = q.get(k);
        List<String> out = new ArrayList<>();
        if (v != null) for (String x : v.split("\n")) if (!x.isEmpty()) out.add(x);
        return out;
    }

    /** The payload of an op, or null for "not found". */
    private JSONObject answer(String op, Map<String, String> q) throws Exception {
        String id = q.getOrDefault("id", "");
        int size = Integer.parseInt(q.getOrDefault("size", "10")), offset = Integer.parseInt(q.getOrDefault("offset", "0"));
        switch (op) {
            // scrobble answers ok but records nothing; unlike Subsonic, it changes no play count
            // and no now-playing list.
            case "ping": case "scrobble": return new JSONObject();
            case "getMusicFolders":
                return new JSONObject().put("musicFolders", new JSONObject().put("musicFolder",
                    new JSONArray().put(new JSONObject().put("id", 1).put("name", lib.root.getName()))));
            case "getArtists": case "getIndexes": {
                if (!q.getOrDefault("musicFolderId", "1").equals("1")) return null;
                Map<String, JSONArray> idx = new TreeMap<>();
                for (Library.Artist a : lib.artists.values())
                    idx.computeIfAbsent(a.name.substring(0, 1).toUpperCase(), k -> new JSONArray()).put(artist(a));
                JSONArray index = new JSONArray();
                for (Map.Entry<String, JSONArray> e : idx.entrySet()) index.put(new JSONObject().put("name", e.getKey()).put("artist", e.getValue()));
                // ignoredArticles is empty, so an artist is filed under the first letter of the
                // full name, and "The ..." lands under T. Subsonic by default skips such leading
                // articles.
                return new JSONObject().put(op.equals("getArtists") ? "artists" : "indexes", new JSONObject().put("ignoredArticles", "").put("index", index));
            }
            case "getArtist": {
                Library.Artist a = lib.artists.get(id);
                if (a == null) return null;
                JSONArray al = new JSONArray();
                for (Library.Album x : a.albums) al.put(album(x));
                return new JSONObject().put("artist", artist(a).put("album", al));
            }
            case "getAlbumList2": {
                List<Library.Album> l = new ArrayList<>(lib.albums.values());
                // A missing type is taken as "". Subsonic rejects a missing type as a required
                // parameter.
                String type = q.getOrDefault("type", "");
                if (type.equals("starred")) l.removeIf(x -> !starred.containsKey(x.id));
                // Only "starred" and "random" are honoured. Every other type, such as newest or
                // byYear, comes back in album-name order, where Subsonic orders or filters by that
                // type.
                if (type.equals("random")) Collections.shuffle(l);
                else l.sort((x, y) -> x.name.compareToIgnoreCase(y.name));
                JSONArray out = new JSONArray();
                for (int i = offset; i < l.size() && i < offset + size; i++) out.put(album(l.get(i)));
                return new JSONObject().put("albumList2", new JSONObject().put("album", out));
            }
            case "getAlbum": {
                Library.Album a = lib.albums.get(id);
                return a == null ? null : new JSONObject().put("album", album(a).put("song", songs(a.songs)));
            }
            case "getSong": {
                Library.Song s = lib.songs.get(id);
                return s == null ? null : new JSONObject().put("song", child(s));
            }
            case "getRandomSongs": {
                // genre, fromYear, toYear and musicFolderId are ignored here, though Subsonic
                // filters by them.
                List<Library.Song> l = lib.allSongs();
                Collections.shuffle(l);
                return new JSONObject().put("randomSongs", new JSONObject().put("song", songs(l.subList(0, Math.min(size, l.size())))));
            }
            case "getMusicDirectory": {
                JSONArray kids = new JSONArray();
                Library.Artist ar = lib.artists.get(id);
                Library.Album al = lib.albums.get(id);
                if (ar != null) for (Library.Album x : ar.albums)
                    kids.put(new JSONObject().put("id", x.id).put("parent", ar.id).put("isDir", true).put("title", x.name).put("coverArt", x.id));
                else if (al != null) kids = songs(al.songs);
                else return null;
                return new JSONObject().put("directory", new JSONObject().put("id", id).put("name", ar != null ? ar.name : al.name).put("child", kids));
            }
            case "search3": {
                String k = q.getOrDefault("query", "").replace("\"", "").toLowerCase().trim();
                JSONArray ar = new JSONArray(), al = new JSONArray();
                for (Library.Artist a : lib.artists.values()) if (a.name.toLowerCase().contains(k)) ar.put(artist(a));
                for (Library.Album a : lib.albums.values()) if (a.name.toLowerCase().contains(k)) al.put(album(a));
                List<Library.Song> so = lib.search(k);
                // artistOffset, albumOffset and songOffset are ignored, so paging always starts at
                // the first match; Subsonic skips that many.
                return new JSONObject().put("searchResult3", new JSONObject().put("artist", cut(ar, q, "artistCount"))
                    .put("album", cut(al, q, "albumCount")).put("song", cut(songs(so), q, "songCount")));
            }
            case "getStarred2": {
                JSONArray ar = new JSONArray(), al = new JSONArray(), so = new JSONArray();
                for (String s : starred.keySet()) {
                    if (lib.artists.containsKey(s)) ar.put(artist(lib.artists.get(s)));
                    if (lib.albums.containsKey(s)) al.put(album(lib.albums.get(s)));
                    if (lib.songs.containsKey(s)) so.put(child(lib.songs.get(s)));
                }
                return new JSONObject().put("starred2", new JSONObject().put("artist", ar).put("album", al).put("song", so));
            }
            case "star": case "unstar":
                for (String k : new String[]{"id", "albumId", "artistId"}) for (String s : all(q, k)) {
                    if (!lib.songs.containsKey(s) && !lib.albums.containsKey(s) && !lib.artists.containsKey(s)) return null;
                    if (op.equals("star")) starred.put(s, Instant.now().toString()); else starred.remove(s);
                }
                return new JSONObject();
            case "getPlaylists": {
                JSONArray out = new JSONArray();
                for (Playlist p : playlists.values()) out.put(playlist(p));
                return new JSONObject().put("playlists", new JSONObject().put("playlist", out));
            }
            case "getPlaylist": {
                Playlist p = playlists.get(id);
                return p == null ? null : new JSONObject().put("playlist", playlist(p).put("entry", entries(p)));
            }
            case "createPlaylist": {
                Playlist p = playlists.get(q.getOrDefault("playlistId", ""));
                if (p == null && q.containsKey("playlistId")) return null;
                if (p == null) {
                    if (!q.containsKey("name")) return null;
                    p = new Playlist(UUID.randomUUID().toString().substring(0, 8), q.get("name"));
                    playlists.put(p.id, p);
                }
                p.songs.clear();
                for (String s : all(q, "songId")) if (lib.songs.containsKey(s)) p.songs.add(s);
                return new JSONObject().put("playlist", playlist(p).put("entry", entries(p)));
            }
            case "updatePlaylist": {
                Playlist p = playlists.get(q.getOrDefault("playlistId", ""));
                // name, comment and public are ignored here, though Subsonic's updatePlaylist
                // changes them.
                if (p == null) return null;
                List<Integer> rm = new ArrayList<>();
                for (String s : all(q, "songIndexToRemove")) rm.add(Integer.parseInt(s));
                rm.sort(Collections.reverseOrder());
                for (int i : rm) if (i >= 0 && i < p.songs.size()) p.songs.remove(i);
                // ids the library doesn't hold are passed over, as the server's catalogue has no such song
                for (String s : all(q, "songIdToAdd")) if (lib.songs.containsKey(s)) p.songs.add(s);
                return new JSONObject();
            }
            case "getLyrics": {
                String ar = q.getOrDefault("artist", ""), ti = q.getOrDefault("title", ""), text = "";
                for (Library.Song s : lib.songs.values())
                    if (s.lrc != null && s.title.equalsIgnoreCase(ti) && (ar.isEmpty() || s.artist.equalsIgnoreCase(ar))) {
                        StringBuilder b = new StringBuilder();
                        for (Object[] l : lrc(s.lyrics())) b.append(l[1]).append('\n');
                        text = b.toString().trim();
                        break;
                    }
                return new JSONObject().put("lyrics", new JSONObject().put("artist", ar).put("title", ti).put("value", text));
            }
            case "getLyricsBySongId": {
                Library.Song s = lib.songs.get(id);
                if (!navidrome || s == null) return null;
                JSONArray list = new JSONArray();
                if (s.lrc != null) {
                    JSONArray lines = new JSONArray();
                    for (Object[] l : lrc(s.lyrics())) lines.put(new JSONObject().put("start", l[0]).put("value", l[1]));
                    list.put(new JSONObject().put("displayArtist", s.artist).put("displayTitle", s.title).put("lang", "xxx")
                        .put("synced", true).put("offset", 0).put("line", lines));
                }
                return new JSONObject().put("lyricsList", new JSONObject().put("structuredLyrics", list));
            }
            default: return null;
        }
    }

    /** "[mm:ss.xx]text" lines as {start ms, text}. */
    static List<Object[]> lrc(String text) {
        List<Object[]> out = new ArrayList<>();
        java.util.regex.Pattern p = java.util.regex.Pattern.compile("^\\[(\\d+):(\\d+(?:\\.\\d+)?)\\](.*)$");
        for (String line : text.split("\r?\n")) {
            java.util.regex.Matcher m = p.matcher(line.trim());
            if (m.matches()) out.add(new Object[]{(long) (Integer.parseInt(m.group(1)) * 60000 + Double.parseDouble(m.group(2)) * 1000), m.group(3).trim()});
        }
        return out;
    }

    private static JSONArray cut(JSONArray a, Map<String, String> q, String k) {
        int n = Integer.parseInt(q.getOrDefault(k, "20"));
        JSONArray out = new JSONArray();
        for (int i = 0; i < a.length() && i < n; i++) out.put(a.opt(i));
        return out;
    }

    private JSONArray songs(List<Library.Song> l) throws Exception {
        JSONArray a = new JSONArray();
        for (Library.Song s : l) a.put(child(s));
        return a;
    }

    private JSONArray entries(Playlist p) throws Exception {
        List<Library.Song> l = new ArrayList<>();
        for (String s : p.songs) l.add(lib.songs.get(s));
        return songs(l);
    }

    private JSONObject starred(JSONObject o, String id) throws Exception {
        return starred.containsKey(id) ? o.put("starred", starred.get(id)) : o;
    }

    private JSONObject child(Library.Song s) throws Exception {
        return starred(new JSONObject().put("id", s.id).put("parent", s.albumId).put("isDir", false).put("title", s.title)
            .put("album", s.album).put("artist", s.artist).put("track", s.track).put("coverArt", s.albumId)
            .put("size", s.size).put("contentType", "audio/wav").put("suffix", s.suffix).put("duration", s.seconds)
            .put("bitRate", s.sampleRate * s.channels * 16 / 1000).put("path", s.path).put("albumId", s.albumId)
            .put("artistId", s.artistId).put("type", "music"), s.id);
    }

    private JSONObject album(Library.Album a) throws Exception {
        return starred(new JSONObject().put("id", a.id).put("name", a.name).put("artist", a.artist).put("artistId", a.artistId)
            .put("coverArt", a.id).put("songCount", a.songs.size()).put("duration", a.seconds())
            .put("created", Instant.ofEpochMilli(a.dir.lastModified()).toString()), a.id);
    }

    private JSONObject artist(Library.Artist a) throws Exception {
        return starred(new JSONObject().put("id", a.id).put("name", a.name).put("albumCount", a.albums.size())
            .put("coverArt", a.id), a.id);
    }

    private JSONObject playlist(Playlist p) throws Exception {
        int secs = 0;
        for (String s : p.songs) secs += lib.songs.get(s).seconds;
        return new JSONObject().put("id", p.id).put("name", p.name).put("owner", user).put("public", false)
            .put("songCount", p.songs.size()).put("duration", secs).put("coverArt", "pl-" + p.id);
    }

    // ---- Navidrome's own API ----

    private void ndLogin(HttpExchange ex) throws Exception {
        JSONObject b = new JSONObject(body(ex));
        if (!user.equals(b.optString("username")) || !pass.equals(b.optString("password"))) {
            json(ex, 401, new JSONObject().put("error", "Invalid username or password"));
            return;
        }
        // A random UUID stands in for Navidrome's JWT; it is checked only against ndTokens and
        // never expires.
        String t = UUID.randomUUID().toString();
        synchronized (this) { ndTokens.add(t); }
        json(ex, 200, new JSONObject().put("id", "u1").put("name", user).put("username", user).put("isAdmin", true).put("token", t));
    }

    private synchronized void ndTracks(HttpExchange ex, String id) throws Exception {
        String h = ex.getRequestHeaders().getFirst("x-nd-authorization");
        if (h == null || !h.startsWith("Bearer ") || !ndTokens.contains(h.substring(7))) { send(ex, 401, "text/plain", "Unauthorized".getBytes()); return; }
        Playlist p = playlists.get(id);
        if (p == null) { send(ex, 404, "text/plain", new byte[0]); return; }
        JSONArray out = new JSONArray();
        for (int i = 0; i < p.songs.size(); i++) {
            Library.Song s = lib.songs.get(p.songs.get(i));
            out.put(new JSONObject().put("id", String.valueOf(i + 1)).put("playlistId", p.id).put("mediaFileId", s.id)
                .put("title", s.title).put("artist", s.artist).put("album", s.album).put("albumId", s.albumId)
                .put("duration", (double) s.seconds).put("path", s.path).put("missing", false));
        }
        json(ex, 200, out);
    }
}
