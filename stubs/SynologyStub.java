/*
 * Answers SynologyAdapter's Audio Station calls from a Library folder. A login on auth.cgi hands
 * out a random sid kept in sids, and query.cgi reports each API in APIS with its maximum version.
 * On entry.cgi, handle checks the sid first, then the API name (102) and the version range (104),
 * before switching on API and method. Playlist ids are built from the current playlist count.
 * expireSessions empties sids, so every later entry.cgi call gets code 119 until the adapter logs
 * in again.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for a Synology DSM with Audio Station, for the calls SynologyAdapter makes:
 * /webapi/auth.cgi (SYNO.API.Auth login, format=sid), /webapi/query.cgi (SYNO.API.Info) and
 * /webapi/entry.cgi for SYNO.AudioStation.Song (list, getinfo), Album, Artist and Folder (list),
 * Playlist (list, getinfo, update, create), Cover (getcover, getsongcover) and Stream (stream),
 * answering {success, data} or {success:false, error:{code}}. Every entry.cgi call must carry a
 * _sid from a login; an unknown one is answered with code 119, on which the adapter logs in again.
 * Serves a {@link Library} folder; playlists are kept in memory. By hand: SynologyStub port folder [user pass]
 */
public final class SynologyStub extends StubServer {
    public static final int BAD_SID = 119;
    public final String user, pass;
    private final Library lib;
    private final Set<String> sids = ConcurrentHashMap.newKeySet();
    private final Map<String, String> names = new LinkedHashMap<>();          // playlist id -> name
    private final Map<String, List<String>> lists = new LinkedHashMap<>();   // playlist id -> song ids
    private static final String[][] APIS = {{"SYNO.API.Auth", "6"}, {"SYNO.AudioStation.Song", "3"}, {"SYNO.AudioStation.Album", "3"},
        {"SYNO.AudioStation.Artist", "4"}, {"SYNO.AudioStation.Folder", "2"}, {"SYNO.AudioStation.Playlist", "3"},
        {"SYNO.AudioStation.Cover", "3"}, {"SYNO.AudioStation.Stream", "2"}};

    public SynologyStub(int port, File folder, String user, String pass) throws Exception {
        super(port);
        this.user = user; this.pass = pass;
        lib = new Library(folder);
    }

    /** Forgets every session, as DSM does when sessions time out. */
    public void expireSessions() { sids.clear(); }

    @Override protected synchronized void handle(HttpExchange ex) throws Exception {
        Map<String, String> q = query(ex);
        String p = ex.getRequestURI().getPath(), api = q.getOrDefault("api", ""), m = q.getOrDefault("method", "");
        if (p.equals("/webapi/auth.cgi") && api.equals("SYNO.API.Auth") && m.equals("login")) {
            if (!user.equals(q.get("account")) || !pass.equals(q.get("passwd"))) { json(ex, 200, fail(400)); return; }
            String sid = UUID.randomUUID().toString().replace("-", "");
            sids.add(sid);
            json(ex, 200, ok(new JSONObject().put("sid", sid)));
            return;
        }
        if (p.equals("/webapi/query.cgi") && api.equals("SYNO.API.Info")) {
            JSONObject d = new JSONObject();
            for (String[] a : APIS) d.put(a[0], new JSONObject().put("path", a[0].endsWith("Auth") ? "auth.cgi" : "entry.cgi")
                .put("minVersion", 1).put("maxVersion", Integer.parseInt(a[1])));
            json(ex, 200, ok(d));
            return;
        }
        if (!p.equals("/webapi/entry.cgi")) { send(ex, 404, "text/plain", new byte[0]); return; }
        boolean binary = api.endsWith(".Cover") || api.endsWith(".Stream");
        if (!sids.contains(q.getOrDefault("_sid", ""))) { json(ex, binary ? 403 : 200, fail(BAD_SID)); return; }
        String max = null;
        for (String[] a : APIS) if (a[0].equals(api)) max = a[1];
        if (max == null) { json(ex, 200, fail(102)); return; }
        int v = Integer.parseInt(q.getOrDefault("version", "0"));
        if (v < 1 || v > Integer.parseInt(max)) { json(ex, 200, fail(104)); return; }
        Library.Song song = lib.songs.get(q.getOrDefault("id", ""));
        String pid = q.getOrDefault("id", "");
        switch (api.substring("SYNO.AudioStation.".length()) + "." + m) {
            case "Stream.stream":
                if (song == null) send(ex, 404, "text/plain", new byte[0]); else file(ex, song.file, "audio/wav");
                return;
            case "Cover.getcover": case "Cover.getsongcover": {
                File cover = null;
                for (Library.Album al : lib.albums.values()) {
                    boolean hit = song != null ? al.id.equals(song.albumId) : q.containsKey("album_name")
                        ? al.name.equals(q.get("album_name")) && al.artist.equals(q.get("album_artist_name"))
                        : al.artist.equals(q.get("artist_name"));
                    if (hit && al.cover != null) { cover = al.cover; break; }
                }
                if (cover == null) send(ex, 404, "text/plain", new byte[0]); else file(ex, cover, "image/jpeg");
                return;
            }
            case "Song.list": {
                List<Library.Song> hits = new ArrayList<>();
                String title = q.getOrDefault("title", "").toLowerCase();
                for (Library.Song s : lib.songs.values())
                    if (s.title.toLowerCase().contains(title) && (!q.containsKey("album") || s.album.equals(q.get("album"))
                            && s.artist.equals(q.get("album_artist")))) hits.add(s);
                if ("title".equals(q.get("sort_by"))) hits.sort(Comparator.comparing((Library.Song s) -> s.title));
                JSONArray a = new JSONArray();
                for (Object s : page(hits, q)) a.put(song((Library.Song) s));
                json(ex, 200, ok(new JSONObject().put("songs", a).put("total", hits.size())));
                return;
            }
            case "Song.getinfo":
                if (song == null) json(ex, 200, fail(408));
                else json(ex, 200, ok(new JSONObject().put("songs", new JSONArray().put(song(song)))));
                return;
            case "Album.list": {
                List<Library.Album> hits = new ArrayList<>();
                String filter = q.getOrDefault("filter", "").toLowerCase();
                for (Library.Album al : lib.albums.values())
                    if (al.name.toLowerCase().contains(filter) && (!q.containsKey("artist") || al.artist.equals(q.get("artist")))) hits.add(al);
                hits.sort(Comparator.comparing((Library.Album al) -> al.name));
                if ("DESC".equals(q.get("sort_direction"))) Collections.reverse(hits);
                JSONArray a = new JSONArray();
                for (Object o : page(hits, q)) {
                    Library.Album al = (Library.Album) o;
                    a.put(new JSONObject().put("name", al.name).put("album_artist", al.artist).put("display_artist", al.artist)
                        .put("artist", al.artist).put("year", 0).put("song_count", al.songs.size()));
                }
                json(ex, 200, ok(new JSONObject().put("albums", a).put("total", hits.size())));
                return;
            }
            case "Artist.list": {
                JSONArray a = new JSONArray();
                List<Library.Artist> all = new ArrayList<>(lib.artists.values());
                all.sort(Comparator.comparing((Library.Artist ar) -> ar.name));
                for (Object o : page(all, q))
                    a.put(new JSONObject().put("name", ((Library.Artist) o).name).put("album_count", ((Library.Artist) o).albums.size()));
                json(ex, 200, ok(new JSONObject().put("artists", a).put("total", all.size())));
                return;
            }
            case "Folder.list": {
                JSONArray a = new JSONArray();
                String id = q.getOrDefault("id", "");
                for (Library.Artist ar : lib.artists.values()) {
                    if (id.isEmpty()) a.put(new JSONObject().put("id", "dir_" + ar.id).put("title", ar.name).put("path", "/music/" + ar.name).put("type", "folder"));
                    for (Library.Album al : ar.albums) {
                        if (id.equals("dir_" + ar.id))
                            a.put(new JSONObject().put("id", "dir_" + al.id).put("title", al.name).put("path", "/music/" + ar.name + "/" + al.name).put("type", "folder"));
                        if (id.equals("dir_" + al.id)) for (Library.Song s : al.songs) a.put(song(s));
                    }
                }
                json(ex, 200, ok(new JSONObject().put("items", a).put("total", a.length())));
                return;
            }
            case "Playlist.list": {
                JSONArray a = new JSONArray();
                for (String id : names.keySet())
                    a.put(new JSONObject().put("id", id).put("name", names.get(id)).put("library", "personal").put("type", "normal").put("song_count", lists.get(id).size()));
                json(ex, 200, ok(new JSONObject().put("playlists", a).put("total", a.length())));
                return;
            }
            case "Playlist.create": {
                String id = "playlist_personal_normal/" + (names.size() + 1);
                names.put(id, q.getOrDefault("name", ""));
                lists.put(id, new ArrayList<>());
                json(ex, 200, ok(new JSONObject().put("id", id)));
                return;
            }
            case "Playlist.getinfo": case "Playlist.update": {
                List<String> list = lists.get(pid);
                if (list == null) { json(ex, 200, fail(1004)); return; }
                if (m.equals("update")) {
                    String add = q.get("addition_song"), rm = q.get("removed_song");
                    if (add != null && !lib.songs.containsKey(add)) { json(ex, 200, fail(1005)); return; }
                    if (add != null) list.add(add);
                    if (rm != null) list.remove(rm);
                    json(ex, 200, ok(new JSONObject()));
                    return;
                }
                JSONArray a = new JSONArray();
                for (String id : list) a.put(song(lib.songs.get(id)));
                json(ex, 200, ok(new JSONObject().put("id", pid).put("name", names.get(pid)).put("songs", a)));
                return;
            }
            default: json(ex, 200, fail(103));
        }
    }

    private static List<Object> page(List<?> all, Map<String, String> q) {
        int off = Math.min(all.size(), Integer.parseInt(q.getOrDefault("offset", "0")));
        int lim = Integer.parseInt(q.getOrDefault("limit", "-1"));
        return new ArrayList<>(all.subList(off, lim < 0 ? all.size() : Math.min(all.size(), off + lim)));
    }

    private static JSONObject song(Library.Song s) throws Exception {
        return new JSONObject().put("id", s.id).put("title", s.title).put("path", "/music/" + s.path).put("type", "file")
            .put("additional", new JSONObject()
                .put("song_tag", new JSONObject().put("album", s.album).put("album_artist", s.artist).put("artist", s.artist)
                    .put("track", s.track).put("year", 0))
                .put("song_audio", new JSONObject().put("duration", s.seconds).put("bitrate", s.sampleRate * s.channels * 16 / 1000)
                    .put("filesize", s.size).put("container", s.suffix)));
    }

    private static JSONObject ok(JSONObject data) throws Exception { return new JSONObject().put("success", true).put("data", data); }
    private static JSONObject fail(int code) throws Exception { return new JSONObject().put("success", false).put("error", new JSONObject().put("code", code)); }

    public static void main(String[] a) throws Exception {
        SynologyStub s = new SynologyStub(Integer.parseInt(a[0]), new File(a[1]), a.length > 3 ? a[2] : "admin", a.length > 3 ? a[3] : "secret");
        System.out.println("Synology stand-in on " + s.base() + " user " + s.user);
    }
}
