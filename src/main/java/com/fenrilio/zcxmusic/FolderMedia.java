/*
 * Scans one directory listing for cue album material. It picks a cover image, reads the first .lrc
 * file's text and, when a cue file is present, reads that text and finds the audio file it plays.
 * The audio file is the first one whose name matches a FILE entry in the cue; otherwise
 * Report.pickMother chooses it, and the caller's resolver gives its stream URL. All file reading
 * and URL building go through the two interfaces.
 */
package com.fenrilio.zcxmusic;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

/**
 * 服务器目录里的 cue 专辑素材：cue 文本与其母轨、封面图、.lrc 歌词。
 * 输入为 ServerAdapter.listDirectory 的 [{id,name,isDir,isAudio,isCue,size}]。
 */
public final class FolderMedia {
    private FolderMedia() {}

    /**
     * Returns a file's text by listing id; its exceptions propagate out of scan.
     */
    public interface TextReader { String read(String id) throws Exception; }
    public interface StreamResolver { String url(String id); }

    /** 目录里的封面图：cover/folder/front 优先，否则任一 jpg/png/webp；带前缀的 id，无图为 ""。 */
    static String coverId(JSONArray listing, String prefix) {
        JSONObject cover = null, anyImage = null;
        // A null listing gives no cover, so the result is "".
        for (int i = 0; listing != null && i < listing.length(); i++) {
            JSONObject it = listing.optJSONObject(i);
            if (it == null || it.optBoolean("isDir")) continue;
            String name = it.optString("name", "").toLowerCase();
            // Names are lowercased first, so Cover.JPG matches both this and the cover pattern.
            if (!name.matches(".*\\.(jpe?g|png|webp)")) continue;
            // The first cover, folder or front image in listing order wins; failing that, the
            // first image of any name.
            if (cover == null && name.matches("(cover|folder|front)\\..*")) cover = it;
            if (anyImage == null) anyImage = it;
        }
        if (cover == null) cover = anyImage;
        return cover == null ? "" : prefix + cover.optString("id");
    }

    /** 返回 {cue:{name,text,audioId,audioUrl,audioName}?, coverId, lyricText}；无 cue 时不含 cue。 */
    public static JSONObject scan(JSONArray listing, TextReader reader, StreamResolver resolver, String coverPrefix) throws Exception {
        JSONObject cueJ = null, lrc = null;
        JSONArray audios = new JSONArray();
        for (int i = 0; listing != null && i < listing.length(); i++) {
            JSONObject it = listing.optJSONObject(i);
            if (it == null || it.optBoolean("isDir")) continue;
            String name = it.optString("name", "").toLowerCase();
            // isCue is checked first, so a cue is never counted as audio, and only the first cue
            // is used.
            if (it.optBoolean("isCue")) { if (cueJ == null) cueJ = it; }
            else if (it.optBoolean("isAudio")) audios.put(it);
            else if (name.endsWith(".lrc")) { if (lrc == null) lrc = it; }
        }
        JSONObject out = new JSONObject();
        out.put("coverId", coverId(listing, coverPrefix));
        out.put("lyricText", lrc == null ? "" : reader.read(lrc.optString("id")));
        // Without a cue the result has only coverId and lyricText.
        if (cueJ == null) return out;

        String text = reader.read(cueJ.optString("id"));
        JSONObject audio = null;
        // 1) cue 的 FILE 行指向的文件
        List<String> files = JsBridge.extractCueFiles(text == null ? "" : text);
        for (String f : files) {
            // FILE paths may use either separator and only the base name is compared, ignoring
            // case, so CD1\Album.flac matches album.flac.
            String fn = f.replace('\\', '/');
            fn = fn.substring(fn.lastIndexOf('/') + 1);
            for (int i = 0; i < audios.length() && audio == null; i++) {
                JSONObject a = audios.getJSONObject(i);
                if (a.optString("name").equalsIgnoreCase(fn)) audio = a;
            }
            // The earliest FILE entry that has a match wins.
            if (audio != null) break;
        }
        // 2) 与 cue 同名，否则最大的音频
        if (audio == null) audio = Report.pickMother(cueJ.optString("name"), audios);
        JSONObject cue = new JSONObject()
            .put("name", cueJ.optString("name"))
            .put("text", text == null ? "" : text);
        // When no audio is found, the cue is returned with only its name and text.
        if (audio != null) {
            cue.put("audioId", audio.optString("id"))
               .put("audioUrl", resolver.url(audio.optString("id")))
               .put("audioName", audio.optString("name"));
        }
        out.put("cue", cue);
        return out;
    }
}
