package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in for the online lyric services the app searches: NetEase (music.163.com: cloudsearch and
 * song lyric), QQ Music (u.y.qq.com musicu.fcg search, c.y.qq.com lyric query) and LRCLIB
 * (lrclib.net: search and get). It searches a folder of .lrc files, each described by its [ti:],
 * [ar:], [al:] and [length:] tags (else by its "Artist - Title.lrc" name); every keyword of a query
 * must occur in title, artist or album. A song's id is numeric for NetEase and LRCLIB and the same
 * number in hex after "m" for QQ's mid. The paths of the three services differ, so one listener
 * serves all four host names.
 */
public final class LyricStub extends StubServer {
    static final class Lrc { long id; String title, artist, album, text; int seconds; }

    private final File dir;

    public LyricStub(int port, File dir) throws IOException { super(port); this.dir = dir; }

    @Override protected void handle(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex);
        JSONArray list = new JSONArray();
        switch (path) {
            case "/api/cloudsearch/pc":                                  // NetEase search
                for (Lrc l : search(q.get("s"))) list.put(new JSONObject().put("id", l.id).put("name", l.title)
                        .put("artists", new JSONArray().put(new JSONObject().put("name", l.artist)))
                        .put("album", new JSONObject().put("name", l.album)).put("duration", l.seconds * 1000));
                json(ex, 200, new JSONObject().put("code", 200).put("result", new JSONObject().put("songs", list).put("songCount", list.length())));
                return;
            case "/api/song/lyric": {                                    // NetEase lyric
                Lrc l = byId(q.get("id"));
                json(ex, 200, l == null ? new JSONObject().put("code", 404)
                        : new JSONObject().put("code", 200).put("lrc", new JSONObject().put("lyric", l.text)));
                return;
            }
            case "/cgi-bin/musicu.fcg": {                                // QQ search, a POSTed JSON request
                JSONObject req = new JSONObject(body(ex)).optJSONObject("req");
                if (req == null || !"DoSearchForQQMusicDesktop".equals(req.optString("method"))) {
                    json(ex, 200, new JSONObject().put("code", 500001)); return;
                }
                JSONObject param = req.optJSONObject("param");
                for (Lrc l : search(param == null ? null : param.optString("query"))) list.put(new JSONObject()
                        .put("mid", "m" + Long.toHexString(l.id)).put("title", l.title)
                        .put("singer", new JSONArray().put(new JSONObject().put("name", l.artist)))
                        .put("album", new JSONObject().put("name", l.album)).put("interval", l.seconds));
                json(ex, 200, new JSONObject().put("code", 0).put("req", new JSONObject().put("code", 0)
                        .put("data", new JSONObject().put("body", new JSONObject().put("song", new JSONObject().put("list", list))))));
                return;
            }
            case "/lyric/fcgi-bin/fcg_query_lyric_new.fcg": {            // QQ lyric by song mid
                String mid = String.valueOf(q.get("songmid"));
                Lrc l = mid.startsWith("m") ? byId(String.valueOf(parseHex(mid.substring(1)))) : null;
                json(ex, 200, l == null ? new JSONObject().put("retcode", -1901)
                        : new JSONObject().put("retcode", 0).put("lyric", l.text));
                return;
            }
            case "/api/search":                                          // LRCLIB search
                for (Lrc l : search(q.get("q"))) list.put(lrclib(l));
                json(ex, 200, list);
                return;
            case "/api/get": {                                           // LRCLIB lyric by id
                Lrc l = byId(q.get("id"));
                if (l == null) json(ex, 404, new JSONObject().put("statusCode", 404).put("message", "not found"));
                else json(ex, 200, lrclib(l));
                return;
            }
            default: send(ex, 404, "text/plain", new byte[0]);
        }
    }

    private static JSONObject lrclib(Lrc l) throws Exception {
        boolean synced = l.text.matches("(?s).*\\[\\d+:\\d+[.:]\\d+].*");
        return new JSONObject().put("id", l.id).put("trackName", l.title).put("artistName", l.artist)
                .put("albumName", l.album).put("duration", l.seconds)
                .put("syncedLyrics", synced ? l.text : JSONObject.NULL)
                .put("plainLyrics", l.text.replaceAll("\\[[^]]*]", "").trim());
    }

    private static long parseHex(String s) { try { return Long.parseLong(s, 16); } catch (Exception e) { return -1; } }

    private Lrc byId(String id) throws IOException {
        for (Lrc l : all()) if (String.valueOf(l.id).equals(id)) return l;
        return null;
    }

    private List<Lrc> search(String keywords) throws IOException {
        List<Lrc> out = new ArrayList<>();
        String[] keys = keywords == null ? new String[0] : keywords.toLowerCase().trim().split("\\s+");
        if (keys.length == 0 || keys[0].isEmpty()) return out;
        for (Lrc l : all()) {
            String hay = (l.title + " " + l.artist + " " + l.album).toLowerCase();
            if (Arrays.stream(keys).allMatch(hay::contains)) out.add(l);
        }
        return out;
    }

    /** The folder's .lrc files, read afresh on every request. */
    private List<Lrc> all() throws IOException {
        List<Lrc> out = new ArrayList<>();
        File[] fs = dir.listFiles((d, n) -> n.toLowerCase().endsWith(".lrc"));
        if (fs == null) return out;
        Arrays.sort(fs);
        for (File f : fs) {
            Lrc l = new Lrc();
            l.text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
            String base = f.getName().substring(0, f.getName().length() - 4);
            int dash = base.indexOf(" - ");
            l.title = tag(l.text, "ti", dash < 0 ? base : base.substring(dash + 3));
            l.artist = tag(l.text, "ar", dash < 0 ? "" : base.substring(0, dash));
            l.album = tag(l.text, "al", "");
            String[] len = tag(l.text, "length", "0:0").split(":");
            l.seconds = len.length == 2 ? Integer.parseInt(len[0].trim()) * 60 + (int) Double.parseDouble(len[1].trim()) : 0;
            l.id = (f.getName().hashCode() & 0x7fffffffL) + 1;
            out.add(l);
        }
        return out;
    }

    private static String tag(String text, String name, String dflt) {
        Matcher m = Pattern.compile("(?m)^\\[" + name + ":([^]]*)]").matcher(text);
        return m.find() ? m.group(1).trim() : dflt;
    }

    /** By hand: java stubs.LyricStub PORT FOLDER (plain HTTP; the app reaches it only as its fixed hosts). */
    public static void main(String[] a) throws Exception {
        new LyricStub(Integer.parseInt(a[0]), new File(a[1]));
        System.out.println("lyric stand-in on 127.0.0.1:" + a[0] + " over " + a[1]);
    }
}
