/*
 * Holds one track's metadata in public mutable fields and converts it to and from org.json
 * objects; from reads the same key names that toJson writes.
 */
package com.fenrilio.zcxmusic;

import org.json.JSONObject;

public class Song {
    public String id;
    public String title;
    public String artist;
    public String album;
    public String albumId;
    public String coverArt;
    public int duration;
    public String url;
    public String suffix;
    public String contentType;
    public int bitrate;
    public long size;
    public boolean transcoded;

    /**
     * Missing keys become empty strings, 0 or false, since org.json's opt getters return defaults
     * instead of throwing. bitrate uses the key "bitrate" first, then "bitRate", then 0, so both
     * spellings from a server are accepted.
     */
    public static Song from(JSONObject j) {
        Song s = new Song();
        s.id = j.optString("id");
        s.title = j.optString("title");
        s.artist = j.optString("artist");
        s.album = j.optString("album");
        s.albumId = j.optString("albumId");
        s.coverArt = j.optString("coverArt");
        s.duration = j.optInt("duration", 0);
        s.url = j.optString("url", "");
        s.suffix = j.optString("suffix", "");
        s.contentType = j.optString("contentType", "");
        // The inner optInt is the fallback, evaluated before the outer lookup; {"bitRate":320}
        // gives 320.
        s.bitrate = j.optInt("bitrate", j.optInt("bitRate", 0));
        s.size = j.optLong("size", 0);
        s.transcoded = j.optBoolean("transcoded", false);
        return s;
    }

    /**
     * Writes every field under the names from reads. put can throw JSONException, and any failure
     * returns the object with the keys written so far.
     */
    public JSONObject toJson() {
        JSONObject j = new JSONObject();
        try {
            j.put("id", id);
            j.put("title", title);
            j.put("artist", artist);
            j.put("album", album);
            j.put("albumId", albumId);
            j.put("coverArt", coverArt);
            j.put("duration", duration);
            j.put("url", url);
            j.put("suffix", suffix);
            j.put("contentType", contentType);
            j.put("bitrate", bitrate);
            j.put("size", size);
            j.put("transcoded", transcoded);
        } catch (Exception e) {
        }
        return j;
    }
}
