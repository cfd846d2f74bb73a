/*
 * handle is synchronized, so requests run one at a time. Any path outside /music/api/v1/ gets 404,
 * and every other request must pass signed, login included. Only the state and login calls are
 * answered without a music-token cookie that login placed in tokens. Stream and cover failures get
 * a bare 401 or 404, while the other calls get JSON wrapped by ok with code 0 on success. List
 * calls fill out and share the paging at the end: page counts from 1 and size defaults to 500, so
 * page 2 returns entries 500 to 999. Playlists exist only through playlist(); add-track keeps
 * known guids, and remove-track drops the first match of each guid.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the fnOS music service, for the calls FnosAdapter makes under /music/api/v1:
 * initialization/state, user/password-login (password = sha256 hex), user/me, artist, album and
 * track lists and details, search, playlists (list, detail, add-track, remove-track), favourites,
 * lyric/list, static/cover and track/stream. Every request must carry an authx header signed as
 * FnosAdapter.authx signs it (same constants; path, nonce, timestamp within 5 minutes, md5 of the
 * sorted decoded query or of the body); every call after login must carry the music-token cookie,
 * and an unknown token is answered with code 120001, on which the adapter logs in again. The JDK
 * server adds the Date header the adapter sets its clock by. Serves a {@link Library} folder;
 * playlists and favourites are kept in memory. By hand: FnosStub port folder [user pass]
 */
public final class FnosStub extends StubServer {
    static final String SIGN_PREFIX = "YOUR_SIGN_PREFIX", SIGN_KEY = "YOUR_SIGN_KEY";   // FnosAdapter's
    public static final int EXPIRED = 120001;
    public final String user, pass;
    private final Library lib;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet(), favorites = ConcurrentHashMap.newKeySet();
    private final Map<String, String> names = new LinkedHashMap<>();          // playlist guid -> name
    private final Map<String, List<String>> lists = new LinkedHashMap<>();   // -> track guids

    public FnosStub(int port, File folder, String user, String pass) throws Exception {
        super(port);
        this.user = user; this.pass = pass;
        lib = new Library(folder);
    }

    /** A new empty playlist (FnosAdapter creates none); returns its guid. */
    public synchronized String playlist(String name) {
        String g = "pl-" + (names.size() + 1);
        names.put(g, name);
        lists.put(g, new ArrayList<>());
        return g;
    }

    /** Forgets every login token, as the server does when sessions expire. */
    public void expireTokens() { tokens.clear(); }

    @Override protected synchronized void handle(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
        String body = method.equals("GET") ? "" : body(ex);
        if (!path.startsWith("/music/api/v1/")) { send(ex, 404, "text/plain", new byte[0]); return; }
        boolean binary = path.endsWith("/static/cover") || path.endsWith("/track/stream");
        if (!signed(ex, path, method, body)) {
            if (binary) send(ex, 401, "text/plain", new byte[0]);
            else json(ex, 401, new JSONObject().put("code", 401).put("msg", "authx 签名无效"));
            return;
        }
        Map<String, String> q = query(ex);
        String ep = path.substring("/music/api/v1".length());
        if (ep.equals("/initialization/state")) { json(ex, 200, ok(new JSONObject().put("initialized", true))); return; }
        if (ep.equals("/user/password-login")) {
            JSONObject b = new JSONObject(body);
            if (!user.equals(b.optString("username")) || !sha256(pass).equals(b.optString("password"))) {
                json(ex, 200, new JSONObject().put("code", 1001).put("msg", "账号或密码错误"));
                return;
            }
            String tk = UUID.randomUUID().toString();
            tokens.add(tk);
            json(ex, 200, ok(new JSONObject().put("userToken", tk).put("deviceId", b.optString("deviceId"))));
            return;
        }
        String cookie = String.valueOf(ex.getRequestHeaders().getFirst("Cookie"));
        String tk = cookie.replaceAll("(?:^|.*;\\s*)music-token=([^;]*).*", "$1");
        if (!cookie.contains("music-token=") || !tokens.contains(tk)) {
            if (binary) send(ex, 401, "text/plain", new byte[0]);
            else json(ex, 200, new JSONObject().put("code", EXPIRED).put("msg", "登录已过期"));
            return;
        }
        Library.Song song = lib.songs.get(q.getOrDefault("guid", q.getOrDefault("trackGUID", "")));
        Library.Album album = lib.albums.get(q.getOrDefault("albumGUID", ""));
        Library.Artist artist = lib.artists.get(q.getOrDefault("artistGUID", ""));
        String kw = q.getOrDefault("q", "").toLowerCase();
        List<JSONObject> out = new ArrayList<>();
        switch (ep) {
            case "/track/stream":
                if (song == null) send(ex, 404, "text/plain", new byte[0]); else file(ex, song.file, "audio/wav");
                return;
            case "/static/cover": {
                Library.Album al = lib.albums.get(q.getOrDefault("coverId", ""));
                if (al == null || al.cover == null) send(ex, 404, "text/plain", new byte[0]); else file(ex, al.cover, "image/jpeg");
                return;
            }
            case "/user/me": json(ex, 200, ok(new JSONObject().put("username", user))); return;
            case "/lyric/list": {
                JSONArray a = new JSONArray();
                if (song != null && song.lrc != null) a.put(new JSONObject().put("content", song.lyrics()));
                json(ex, 200, ok(new JSONObject().put("list", a)));
                return;
            }
            case "/artist/detail": json(ex, 200, ok(artist == null ? null : artist(artist))); return;
            case "/album/detail": json(ex, 200, ok(album == null ? null : album(album))); return;
            case "/artist/list": for (Library.Artist ar : lib.artists.values()) out.add(artist(ar)); break;
            case "/search/artist": for (Library.Artist ar : lib.artists.values()) if (ar.name.toLowerCase().contains(kw)) out.add(artist(ar)); break;
            case "/album/list": for (Library.Album al : lib.albums.values()) out.add(album(al)); break;
            case "/album/artist-detail/list": if (artist != null) for (Library.Album al : artist.albums) out.add(album(al)); break;
            case "/search/album": for (Library.Album al : lib.albums.values()) if (al.name.toLowerCase().contains(kw)) out.add(album(al)); break;
            case "/track/list": tracks(lib.songs.keySet(), out); break;
            case "/track/album-detail/list": if (album != null) for (Library.Song s : album.songs) out.add(track(s)); break;
            case "/search/track": for (Library.Song s : lib.search(kw)) out.add(track(s)); break;
            case "/favorite-track/list": tracks(favorites, out); break;
            case "/favorite-track/create": case "/favorite-track/delete": {
                String g = new JSONObject(body).optString("trackGUID");
                if (!lib.songs.containsKey(g)) { json(ex, 200, new JSONObject().put("code", 404).put("msg", "曲目不存在")); return; }
                if (ep.endsWith("create")) favorites.add(g); else favorites.remove(g);
                json(ex, 200, ok(null));
                return;
            }
            case "/playlist/list":
                for (String g : names.keySet()) out.add(new JSONObject().put("guid", g).put("name", names.get(g)).put("trackCount", lists.get(g).size()));
                break;
            case "/track/playlist-detail/list": {
                List<String> l = lists.get(q.getOrDefault("playlistGUID", ""));
                if (l != null) tracks(l, out);
                break;
            }
            case "/playlist/add-track": case "/playlist/remove-track": {
                JSONObject b = new JSONObject(body);
                List<String> l = lists.get(b.optString("guid"));
                JSONArray ids = b.optJSONArray("trackGUIDs");
                if (l == null || ids == null) { json(ex, 200, new JSONObject().put("code", 404).put("msg", "歌单不存在")); return; }
                for (int i = 0; i < ids.length(); i++)
                    if (ep.endsWith("add-track") && lib.songs.containsKey(ids.getString(i))) l.add(ids.getString(i));
                    else l.remove(ids.getString(i));
                json(ex, 200, ok(null));
                return;
            }
            default: json(ex, 404, new JSONObject().put("code", 404).put("msg", "not found")); return;
        }
        int size = Integer.parseInt(q.getOrDefault("size", "500")), from = (Integer.parseInt(q.getOrDefault("page", "1")) - 1) * size;
        JSONArray a = new JSONArray();
        for (int i = Math.max(0, from); i < out.size() && i < from + size; i++) a.put(out.get(i));
        json(ex, 200, ok(new JSONObject().put("list", a).put("total", out.size())));
    }

    /** authx = nonce=&timestamp=&sign=, sign = md5(PREFIX_path_nonce_timestamp_payload_KEY). */
    private static boolean signed(HttpExchange ex, String path, String method, String body) {
        Map<String, String> a = form(ex.getRequestHeaders().getFirst("authx"));
        String ts = a.getOrDefault("timestamp", "");
        if (!ts.matches("\\d+") || Math.abs(Long.parseLong(ts) - System.currentTimeMillis()) > 300_000) return false;
        String payload = md5(body);
        if (method.equals("GET")) {
            TreeMap<String, List<String>> sorted = new TreeMap<>();
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null && !raw.isEmpty()) for (String kv : raw.split("&")) {
                int eq = kv.indexOf('=');
                String k = eq < 0 ? kv : kv.substring(0, eq), v = eq < 0 ? "" : kv.substring(eq + 1);
                if (!v.equals("undefined") && !v.equals("null")) sorted.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
            }
            StringBuilder c = new StringBuilder();
            for (Map.Entry<String, List<String>> e : sorted.entrySet())
                for (String v : e.getValue()) c.append(c.length() > 0 ? "&" : "").append(e.getKey()).append('=').append(v);
            payload = md5(URLDecoder.decode(c.toString().replace("+", "%20"), StandardCharsets.UTF_8));
        }
        String want = md5(SIGN_PREFIX + "_" + path + "_" + a.get("nonce") + "_" + ts + "_" + payload + "_" + SIGN_KEY);
        return want.equals(a.get("sign"));
    }

    private void tracks(Collection<String> ids, List<JSONObject> out) throws Exception {
        for (String g : ids) if (lib.songs.containsKey(g)) out.add(track(lib.songs.get(g)));
    }

    private static JSONArray by(String guid, String name) throws Exception { return new JSONArray().put(new JSONObject().put("guid", guid).put("name", name)); }

    private JSONObject track(Library.Song s) throws Exception {
        String cover = lib.albums.get(s.albumId).cover == null ? "" : s.albumId;
        return new JSONObject().put("guid", s.id).put("title", s.title).put("artists", by(s.artistId, s.artist))
            .put("album", new JSONObject().put("guid", s.albumId).put("name", s.album).put("coverId", cover)).put("coverId", cover)
            .put("duration", s.seconds * 1000L).put("trackNo", s.track).put("discNo", 1).put("isFavorite", favorites.contains(s.id))
            .put("size", s.size).put("audioSpec", new JSONObject().put("path", "/vol1/music/" + s.path)
                .put("bitrate", s.sampleRate * s.channels * 16).put("sampleRate", s.sampleRate).put("bitDepth", 16).put("size", s.size));
    }

    private static JSONObject album(Library.Album al) throws Exception {
        return new JSONObject().put("guid", al.id).put("name", al.name).put("artists", by(al.artistId, al.artist))
            .put("coverId", al.cover == null ? "" : al.id).put("releaseDate", "").put("trackCount", al.songs.size()).put("duration", al.seconds() * 1000L);
    }

    private static JSONObject artist(Library.Artist ar) throws Exception {
        String cover = "";
        for (Library.Album al : ar.albums) if (cover.isEmpty() && al.cover != null) cover = al.id;
        return new JSONObject().put("guid", ar.id).put("name", ar.name).put("coverId", cover).put("albumCount", ar.albums.size());
    }

    private static JSONObject ok(JSONObject data) throws Exception { return new JSONObject().put("code", 0).put("msg", "success").put("data", data == null ? JSONObject.NULL : data); }

    static String md5(String s) { return hex("MD5", s); }
    static String sha256(String s) { return hex("SHA-256", s); }

    private static String hex(String alg, String s) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance(alg).digest(s.getBytes(StandardCharsets.UTF_8))) b.append(String.format("%02x", x));
            return b.toString();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    public static void main(String[] a) throws Exception {
        FnosStub s = new FnosStub(Integer.parseInt(a[0]), new File(a[1]), a.length > 3 ? a[2] : "admin", a.length > 3 ? a[3] : "secret");
        System.out.println("fnOS music stand-in on " + s.base() + "/music user " + s.user);
    }
}
