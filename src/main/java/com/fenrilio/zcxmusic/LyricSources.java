/*
 * Searches three online lyric sources and fetches lyric text by a prefixed id. search uses a
 * normalized source number to pick one of three searchers. Each sends a request through Http,
 * parses the service's JSON and turns every hit into a common object with id, name, artists, album
 * and duration, capped at 30 entries. tag builds an id string from a two-letter prefix, a colon
 * and the raw id; getLrc splits that string at the first colon and sends it to the matching
 * fetcher. Failures are swallowed: searches return whatever was collected, and lyric fetches
 * return null.
 */
package com.fenrilio.zcxmusic;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Online lyric sources: search and lyric lookup for NetEase, QQ Music and LRCLIB. */
final class LyricSources {
    /**
     * normalize maps anything outside 1..3 to NETEASE, so 0 and 7 both become 1.
     */
    static final int NETEASE = 1;   // ne
    static final int QQ      = 2;   // qq
    static final int LRCLIB  = 3;   // lr

    /**
     * Browser-style User-Agent passed to every GET here; the QQ search POST builds its own header
     * map instead.
     */
    private static final String UA =
            "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120 Mobile Safari/537.36";

    private LyricSources() {}

    static int normalize(int source) {
        return source >= NETEASE && source <= LRCLIB ? source : NETEASE;
    }

    /**
     * Unknown numbers get the name from the default branch, because normalize maps them to
     * NETEASE.
     */
    static String name(int source) {
        switch (normalize(source)) {
            case QQ: return "QQ\u97f3\u4e50";
            case LRCLIB: return "LRCLIB";
            default: return "\u7f51\u6613\u4e91\u97f3\u4e50";
        }
    }

    static JSONArray search(int source, String keywords) {
        switch (normalize(source)) {
            case QQ: return searchQQ(keywords);
            case LRCLIB: return searchLrclib(keywords);
            default: return searchNetease(keywords);
        }
    }

    private static JSONArray searchNetease(String keywords) {
        JSONArray out = new JSONArray();
        try {
            // Keywords are percent-encoded by enc; the request asks for 30 hits, which matches the
            // output cap.
            String url = "https://music.163.com/api/cloudsearch/pc?type=1&s=" + enc(keywords) + "&limit=30";
            Http.Resp resp = Http.get(url, UA, "https://music.163.com/");
            if (!resp.ok() || resp.body == null || resp.body.isEmpty()) return out;
            JSONObject result = new JSONObject(resp.body).optJSONObject("result");
            JSONArray songs = result != null ? result.optJSONArray("songs") : null;
            if (songs == null) return out;
            // The loop also stops once 30 entries are collected, even if the response holds more.
            for (int i = 0; i < songs.length() && out.length() < 30; i++) {
                JSONObject song = songs.getJSONObject(i);
                JSONArray artists = song.optJSONArray("artists");
                StringBuilder artist = new StringBuilder();
                if (artists != null) {
                    for (int j = 0; j < artists.length(); j++) {
                        // Several artists are joined with '/', so two names A and B give "A/B".
                        if (artist.length() > 0) artist.append("/");
                        artist.append(artists.getJSONObject(j).optString("name", ""));
                    }
                }
                JSONObject album = song.optJSONObject("album");
                // The numeric song id is stored as a string, so all three sources return ids of
                // the same type.
                out.put(new JSONObject()
                        .put("id", String.valueOf(song.optLong("id", 0)))
                        .put("name", song.optString("name", ""))
                        .put("artists", artist.toString())
                        .put("album", album != null ? album.optString("name", "") : "")
                        .put("duration", song.optInt("duration", 0)));
            }
        } catch (Exception ignored) {}
        return out;
    }

    private static JSONArray searchQQ(String keywords) {
        JSONArray out = new JSONArray();
        try {
            JSONObject root = new JSONObject();
            root.put("comm", new JSONObject().put("ct", "19").put("cv", "1859"));
            // Asks for a single page of 20 hits.
            JSONObject param = new JSONObject()
                    .put("query", keywords).put("num_per_page", 20).put("page_num", 1).put("search_type", 0);
            root.put("req", new JSONObject()
                    .put("method", "DoSearchForQQMusicDesktop")
                    .put("module", "music.search.SearchCgiService")
                    .put("param", param));

            Map<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/json");
            headers.put("Referer", "https://y.qq.com/");
            Http.Resp resp = Http.req("POST", "https://u.y.qq.com/cgi-bin/musicu.fcg", headers, root.toString());
            if (!resp.ok() || resp.body == null || resp.body.isEmpty()) return out;
            // Every level of the nested reply is optional; if any is missing, the search returns
            // an empty result.
            JSONObject req = new JSONObject(resp.body).optJSONObject("req");
            JSONObject data = req != null ? req.optJSONObject("data") : null;
            JSONObject body = data != null ? data.optJSONObject("body") : null;
            JSONObject song = body != null ? body.optJSONObject("song") : null;
            JSONArray list = song != null ? song.optJSONArray("list") : null;
            if (list == null) return out;
            for (int i = 0; i < list.length() && out.length() < 30; i++) {
                JSONObject item = list.getJSONObject(i);
                String mid = item.optString("mid", "");
                // Hits without a mid are skipped because the mid is the id that getQQ needs.
                if (mid.isEmpty()) continue;
                JSONArray singer = item.optJSONArray("singer");
                StringBuilder artist = new StringBuilder();
                if (singer != null) {
                    for (int j = 0; j < singer.length(); j++) {
                        if (artist.length() > 0) artist.append("/");
                        artist.append(singer.getJSONObject(j).optString("name", ""));
                    }
                }
                JSONObject album = item.optJSONObject("album");
                out.put(new JSONObject()
                        .put("id", mid).put("name", item.optString("title", ""))
                        .put("artists", artist.toString())
                        .put("album", album != null ? album.optString("name", "") : "")
                        .put("duration", item.optInt("interval", 0)));
            }
        } catch (Exception ignored) {}
        return out;
    }

    private static JSONArray searchLrclib(String keywords) {
        JSONArray out = new JSONArray();
        try {
            String url = "https://lrclib.net/api/search?q=" + enc(keywords);
            Http.Resp resp = Http.get(url, UA, "https://lrclib.net/");
            if (!resp.ok() || resp.body == null || resp.body.isEmpty()) return out;
            JSONArray arr = new JSONArray(resp.body);
            for (int i = 0; i < arr.length() && out.length() < 30; i++) {
                JSONObject entry = arr.optJSONObject(i);
                if (entry == null) continue;
                // trackName is preferred, with name as fallback; duration is rounded to an int, so
                // 215.6 becomes 216.
                out.put(new JSONObject()
                        .put("id", String.valueOf(entry.optLong("id", 0)))
                        .put("name", entry.optString("trackName", entry.optString("name", "")))
                        .put("artists", entry.optString("artistName", ""))
                        .put("album", entry.optString("albumName", ""))
                        .put("duration", (int) Math.round(entry.optDouble("duration", 0))));
            }
        } catch (Exception ignored) {}
        return out;
    }

    static String getLrc(String stableId) {
        if (stableId == null) return null;
        String id = stableId.trim();
        // Splits at the first colon only, so a raw id that contains colons stays whole; no colon
        // (sep -1) or an empty prefix (sep 0) returns null.
        int sep = id.indexOf(':');
        if (sep <= 0) return null;
        String source = id.substring(0, sep);
        String rawId = id.substring(sep + 1);
        try {
            // Unknown prefixes fall through to null.
            if ("ne".equals(source)) return getNetease(rawId);
            if ("qq".equals(source)) return getQQ(rawId);
            if ("lr".equals(source)) return getLrclib(rawId);
        } catch (Exception ignored) {}
        return null;
    }

    static String tag(int source, String rawId) {
        // Uses the same prefixes that getLrc checks; because of normalize, an out-of-range source
        // is tagged "ne".
        String prefix = normalize(source) == QQ ? "qq" : normalize(source) == LRCLIB ? "lr" : "ne";
        return prefix + ":" + rawId;
    }

    private static String getNetease(String rawId) {
        try {
            // A non-numeric id throws into the catch and yields null, as do zero and negative ids.
            long id = Long.parseLong(rawId); if (id <= 0) return null;
            String url = "https://music.163.com/api/song/lyric?id=" + id + "&lv=-1&kv=-1&tv=-1";
            Http.Resp resp = Http.get(url, UA, "https://music.163.com/");
            if (!resp.ok() || resp.body == null || resp.body.isEmpty()) return null;
            JSONObject lrc = new JSONObject(resp.body).optJSONObject("lrc");
            // An empty lyric string is returned as null, so an empty lyric and a missing one look
            // the same to the caller.
            String out = lrc != null ? lrc.optString("lyric", null) : null;
            return out == null || out.isEmpty() ? null : out;
        } catch (Exception e) { return null; }
    }

    private static String getQQ(String rawId) {
        if (rawId == null || rawId.isEmpty()) return null;
        try {
            String url = "https://c.y.qq.com/lyric/fcgi-bin/fcg_query_lyric_new.fcg?songmid=" + enc(rawId)
                    + "&format=json&nobase64=1&g_tk=5381";
            Http.Resp resp = Http.get(url, UA, "https://y.qq.com/portal/player.html");
            if (!resp.ok() || resp.body == null || resp.body.isEmpty()) return null;
            String out = new JSONObject(resp.body).optString("lyric", "");
            // An empty lyric field becomes null, as in the other fetchers.
            return out == null || out.isEmpty() ? null : out;
        } catch (Exception e) { return null; }
    }

    private static String getLrclib(String rawId) {
        try {
            long id = Long.parseLong(rawId); if (id <= 0) return null;
            Http.Resp resp = Http.get("https://lrclib.net/api/get?id=" + id, UA, "https://lrclib.net/");
            if (!resp.ok() || resp.body == null || resp.body.isEmpty()) return null;
            JSONObject obj = new JSONObject(resp.body);
            // Synced lyrics win and plain lyrics are the fallback; isNull is checked first because
            // optString would turn a JSON null into the text "null".
            String synced = obj.isNull("syncedLyrics") ? "" : obj.optString("syncedLyrics", "");
            if (synced != null && !synced.isEmpty()) return synced;
            String plain = obj.optString("plainLyrics", "");
            return plain == null || plain.isEmpty() ? null : plain;
        } catch (Exception e) { return null; }
    }

    private static String enc(String s) {
        if (s == null) return "";
        // URLEncoder encodes spaces as '+', which is rewritten to %20, so "a b" becomes "a%20b"; a
        // literal plus is already encoded as %2B, so the replace leaves it alone.
        try { return URLEncoder.encode(s, "UTF-8").replace("+", "%20"); }
        catch (Exception e) { return s; }
    }
}
