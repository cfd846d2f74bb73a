/*
 * Serves one in-memory snapshot of a Library over HTTP. Artists, albums, songs, playlists and
 * playlist items all draw their ratingKeys or item ids from one shared counter. Requests run one
 * at a time under the object lock.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for a Plex Media Server, for the calls PlexAdapter makes: /identity, /library/sections
 * (one music section), /library/sections/{k}/all (type 8/9/10, title and userRating filters, sort,
 * X-Plex-Container paging), /library/metadata/{k} and /children, /playlists and their items (add by
 * uri, delete by playlistItemID), PUT /:/rate, /photo/:/transcode and the part files, as JSON under
 * MediaContainer when asked with Accept: application/json. Every request must carry the X-Plex-Token
 * given to the constructor. Serves a {@link Library} folder; playlists and ratings are kept in memory.
 * By hand: PlexStub port folder [token]
 */
public final class PlexStub extends StubServer {
    public static final String SECTION = "3";
    public final String token, machineId = "stub-machine-1";
    private final Map<String, Object> items = new LinkedHashMap<>();     // ratingKey -> Artist/Album/Song
    private final Map<Object, String> keys = new HashMap<>();
    private final Map<String, Integer> ratings = new HashMap<>();
    private final Map<String, String> titles = new LinkedHashMap<>();     // playlist ratingKey -> title
    private final Map<String, List<String[]>> entries = new HashMap<>();  // -> [playlistItemID, ratingKey]
    private final Library lib;
    private int next = 1;

    public PlexStub(int port, File folder, String token) throws Exception {
        super(port);
        this.token = token;
        lib = new Library(folder);
        for (Library.Artist ar : lib.artists.values()) {
            add(ar);
            for (Library.Album al : ar.albums) { add(al); for (Library.Song s : al.songs) add(s); }
        }
    }

    private void add(Object o) { String k = String.valueOf(next++); items.put(k, o); keys.put(o, k); }

    /** A new empty audio playlist (PlexAdapter creates none); returns its ratingKey. */
    public synchronized String playlist(String title) {
        String k = String.valueOf(next++);
        titles.put(k, title);
        entries.put(k, new ArrayList<>());
        return k;
    }

    @Override protected synchronized void handle(HttpExchange ex) throws Exception {
        Map<String, String> q = query(ex);
        String tk = q.getOrDefault("X-Plex-Token", ex.getRequestHeaders().getFirst("X-Plex-Token"));
        if (!token.equals(tk)) { send(ex, 401, "text/plain", "Unauthorized".getBytes(StandardCharsets.UTF_8)); return; }
        String p = ex.getRequestURI().getPath(), m = ex.getRequestMethod();
        Matcher x;
        if ((x = Pattern.compile("/library/parts/(\\d+)/file\\.wav").matcher(p)).matches()) {
            Object s = items.get(x.group(1));
            if (s instanceof Library.Song) file(ex, ((Library.Song) s).file, "audio/wav"); else send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        if (p.equals("/photo/:/transcode")) {
            x = Pattern.compile("/library/metadata/(\\d+)/thumb").matcher(q.getOrDefault("url", ""));
            Object al = x.matches() ? items.get(x.group(1)) : null;
            // The transcoder's size arguments are ignored and the cover file is sent as it is,
            // labelled image/jpeg even when it is a PNG, where a Plex server would resize the
            // image.
            if (al instanceof Library.Album && ((Library.Album) al).cover != null) file(ex, ((Library.Album) al).cover, "image/jpeg");
            else send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        if (p.equals("/:/rate") && m.equals("PUT")) {
            ratings.put(q.get("key"), Integer.parseInt(q.get("rating")));
            send(ex, 200, "text/plain", new byte[0]);
            return;
        }
        String accept = ex.getRequestHeaders().getFirst("Accept");
        // A Plex server answers these requests in XML when JSON is not asked for, but this stub
        // answers 406 instead.
        if (accept == null || !accept.contains("application/json")) { send(ex, 406, "text/plain", new byte[0]); return; }
        JSONObject mc = new JSONObject();
        JSONArray md = new JSONArray();
        if (p.equals("/identity")) {
            // The version and machine identifier are fixed values here, unlike a real server's,
            // and the playlist uri check below accepts only this machine identifier.
            mc.put("version", "1.40.0.stub").put("friendlyName", "Plex stand-in").put("machineIdentifier", machineId);
            json(ex, 200, new JSONObject().put("MediaContainer", mc));
            return;
        } else if (p.equals("/library/sections")) {
            mc.put("Directory", new JSONArray().put(new JSONObject().put("key", SECTION).put("type", "artist").put("title", "Music")));
            json(ex, 200, new JSONObject().put("MediaContainer", mc));
            return;
        } else if ((x = Pattern.compile("/library/sections/([^/]*)/all").matcher(p)).matches()) {
            if (!SECTION.equals(x.group(1))) { send(ex, 404, "text/plain", new byte[0]); return; }
            List<Object> hits = all(q);
            int from = Math.min(hits.size(), Integer.parseInt(q.getOrDefault("X-Plex-Container-Start", "0")));
            int to = Math.min(hits.size(), from + Integer.parseInt(q.getOrDefault("X-Plex-Container-Size", "100000")));
            for (Object o : hits.subList(from, to)) md.put(meta(o));
            mc.put("totalSize", hits.size());
        } else if ((x = Pattern.compile("/library/metadata/(\\d+)(/children)?").matcher(p)).matches()) {
            Object o = items.get(x.group(1));
            if (o == null) { send(ex, 404, "text/plain", new byte[0]); return; }
            if (x.group(2) == null) md.put(meta(o));
            else if (o instanceof Library.Artist) for (Library.Album al : ((Library.Artist) o).albums) md.put(meta(al));
            else if (o instanceof Library.Album) for (Library.Song s : ((Library.Album) o).songs) md.put(meta(s));
        } else if (p.equals("/playlists")) {
            for (String k : titles.keySet())
                md.put(new JSONObject().put("ratingKey", k).put("type", "playlist").put("playlistType", "audio")
                    .put("title", titles.get(k)).put("summary", "").put("leafCount", entries.get(k).size()));
        } else if ((x = Pattern.compile("/playlists/(\\d+)/items(?:/(\\d+))?").matcher(p)).matches()) {
            List<String[]> list = entries.get(x.group(1));
            String item = x.group(2);
            if (list == null) { send(ex, 404, "text/plain", new byte[0]); return; }
            if (m.equals("POST")) {
                String uri = URLDecoder.decode(q.getOrDefault("uri", ""), StandardCharsets.UTF_8);
                Matcher u = Pattern.compile("(?:library|server)://" + machineId + "/.*/library/metadata/(\\d+)").matcher(uri);
                if (!u.matches() || !(items.get(u.group(1)) instanceof Library.Song)) { send(ex, 400, "text/plain", new byte[0]); return; }
                list.add(new String[]{String.valueOf(next++), u.group(1)});
            } else if (m.equals("DELETE")) {
                if (!list.removeIf(e -> e[0].equals(item))) { send(ex, 404, "text/plain", new byte[0]); return; }
            }
            for (String[] e : list) md.put(meta(items.get(e[1])).put("playlistItemID", Long.parseLong(e[0])));
        } else { send(ex, 404, "text/plain", new byte[0]); return; }
        mc.put("size", md.length()).put("Metadata", md);
        json(ex, 200, new JSONObject().put("MediaContainer", mc));
    }

    /** /all: type 8 artists, 9 albums, 10 tracks; title contains; userRating>>=n; sort titleSort/random. */
    private List<Object> all(Map<String, String> q) {
        Class<?> type = q.get("type").equals("8") ? Library.Artist.class : q.get("type").equals("9") ? Library.Album.class : Library.Song.class;
        String title = q.getOrDefault("title", "").toLowerCase();
        int minRating = Integer.parseInt(q.getOrDefault("userRating>>", "-1"));
        List<Object> out = new ArrayList<>();
        for (Object o : items.values())
            if (type.isInstance(o) && title(o).toLowerCase().contains(title) && rating(o) > minRating) out.add(o);
        String sort = q.getOrDefault("sort", "");
        if (sort.equals("random")) Collections.shuffle(out);
        else if (sort.equals("titleSort")) out.sort(Comparator.comparing(PlexStub::title));
        return out;
    }

    private static String title(Object o) {
        return o instanceof Library.Artist ? ((Library.Artist) o).name : o instanceof Library.Album ? ((Library.Album) o).name : ((Library.Song) o).title;
    }

    private int rating(Object o) { return ratings.getOrDefault(keys.get(o), 0); }

    private JSONObject meta(Object o) throws Exception {
        JSONObject j = new JSONObject().put("ratingKey", keys.get(o)).put("key", "/library/metadata/" + keys.get(o)).put("title", title(o));
        if (rating(o) > 0) j.put("userRating", rating(o));
        if (o instanceof Library.Artist) return j.put("type", "artist").put("childCount", ((Library.Artist) o).albums.size());
        if (o instanceof Library.Album) {
            Library.Album al = (Library.Album) o;
            j.put("type", "album").put("parentTitle", al.artist).put("parentRatingKey", keys.get(lib.artists.get(al.artistId)))
                .put("leafCount", al.songs.size()).put("duration", al.seconds() * 1000L);
            return al.cover == null ? j : j.put("thumb", "/library/metadata/" + keys.get(o) + "/thumb");
        }
        Library.Song s = (Library.Song) o;
        Library.Album al = lib.albums.get(s.albumId);
        j.put("type", "track").put("index", s.track).put("duration", s.seconds * 1000L)
            .put("parentTitle", s.album).put("parentRatingKey", keys.get(al))
            .put("grandparentTitle", s.artist).put("grandparentRatingKey", keys.get(lib.artists.get(s.artistId)))
            .put("Media", new JSONArray().put(new JSONObject().put("bitrate", s.sampleRate * s.channels * 16 / 1000)
                .put("Part", new JSONArray().put(new JSONObject().put("key", "/library/parts/" + keys.get(s) + "/file.wav")
                    .put("size", s.size).put("container", "wav")))));
        if (al.cover != null) j.put("parentThumb", "/library/metadata/" + keys.get(al) + "/thumb");
        return j;
    }

    public static void main(String[] a) throws Exception {
        PlexStub s = new PlexStub(Integer.parseInt(a[0]), new File(a[1]), a.length > 2 ? a[2] : "stub-token");
        System.out.println("Plex stand-in on " + s.base() + " token " + s.token);
    }
}
