/*
 * Lists local folders for browsing, using java.io.File for filesystem paths and DocumentsContract
 * queries for SAF trees. Each listing is JSON {ok,key,name,parent,entries}, with folders first and
 * then audio files, each group sorted by name ignoring case. browse picks the lister by key shape
 * and caches successful listings until invalidate. folderSongs walks listings, through subfolders
 * if asked, and turns audio entries into song objects. A SAF subfolder's parent is recorded only
 * when its parent folder is listed.
 */
package com.fenrilio.zcxmusic;

import android.content.Context;
import android.content.UriPermission;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 本机目录树（localBrowse / localFolderSongs）。
 * key："" = 根列表（可读的存储根 + 授权过的 SAF 树）；绝对路径 = 该文件夹；
 * "saf|&lt;treeUri&gt;|&lt;documentId&gt;" = SAF 树里的文件夹（safRootKey 给出树根）。
 * 列表按 key 缓存，invalidate() 作废。
 */
public final class LocalFs {
    private LocalFs() {}

    private static final String SAF = "saf|";
    /**
     * Holds only successful listings; error results are returned without being stored.
     */
    private static final Map<String, JSONObject> CACHE = new ConcurrentHashMap<>();
    /** SAF 子目录 key → 上级 key（文档 id 无法通用地推出上级）。 */
    private static final Map<String, String> SAF_PARENT = new ConcurrentHashMap<>();

    /**
     * SAF_PARENT is not cleared here, so known parents survive a refresh.
     */
    public static void invalidate() { CACHE.clear(); }

    public static String safRootKey(Uri tree) {
        return SAF + tree + "|" + DocumentsContract.getTreeDocumentId(tree);
    }

    public static JSONObject browse(Context ctx, String key) throws Exception {
        // A null key means the root list.
        String k = key == null ? "" : key;
        JSONObject hit = CACHE.get(k);
        if (hit != null) return hit;
        JSONObject r;
        try {
            r = k.isEmpty() ? roots(ctx) : k.startsWith(SAF) ? listSaf(ctx, k) : listFile(k);
        } catch (Exception e) {
            // e.getMessage() may be null; String.valueOf turns that into the text "null".
            return new JSONObject().put("ok", false).put("key", k).put("error", String.valueOf(e.getMessage()));
        }
        CACHE.put(k, r);
        return r;
    }

    /** 文件夹里的歌曲（queryLocalAudio 的形状）；recursive 时含子文件夹。 */
    public static JSONObject folderSongs(Context ctx, String key, boolean recursive) throws Exception {
        JSONArray songs = new JSONArray();
        JSONObject top = browse(ctx, key);
        // A failed top listing is returned as is, carrying its error.
        if (!top.optBoolean("ok")) return top;
        collect(ctx, top, recursive, songs);
        return new JSONObject().put("ok", true).put("songs", songs);
    }

    private static void collect(Context ctx, JSONObject listing, boolean recursive, JSONArray songs) throws Exception {
        JSONArray es = listing.optJSONArray("entries");
        for (int i = 0; es != null && i < es.length(); i++) {
            JSONObject e = es.getJSONObject(i);
            if (e.optBoolean("isDir")) {
                // Without recursion subfolders are skipped; once inside, recursion continues to
                // every depth.
                if (!recursive) continue;
                JSONObject sub = browse(ctx, e.optString("key"));
                // A subfolder that fails to list is skipped silently.
                if (sub.optBoolean("ok")) collect(ctx, sub, true, songs);
                continue;
            }
            String name = e.optString("name");
            int dot = name.lastIndexOf('.');
            // Song.FLAC gives title Song, suffix flac and, with no mime, contentType audio/flac.
            String sfx = dot > 0 ? name.substring(dot + 1).toLowerCase() : "";
            String url = e.optString("url");
            // The url doubles as the id; album is the folder's name and a duration of 0 means
            // unknown.
            songs.put(new JSONObject().put("id", url).put("title", dot > 0 ? name.substring(0, dot) : name)
                .put("artist", "").put("album", listing.optString("name")).put("duration", 0)
                .put("suffix", sfx).put("contentType", e.optString("mime", "audio/" + sfx)).put("url", url));
        }
    }

    private static JSONObject roots(Context ctx) throws Exception {
        JSONArray es = new JSONArray();
        File ext = Environment.getExternalStorageDirectory();
        // The storage root is offered only if it is readable and can actually be listed.
        if (ext != null && ext.canRead() && ext.list() != null)
            es.put(new JSONObject().put("key", ext.getAbsolutePath()).put("name", "内部存储").put("isDir", true).put("size", 0));
        LinkedHashSet<String> trees = new LinkedHashSet<>();
        // The set drops a cue tree that is also a persisted permission and keeps it first.
        if (!Prefs.cueTree().isEmpty()) trees.add(Prefs.cueTree());
        try {
            for (UriPermission p : ctx.getContentResolver().getPersistedUriPermissions())
                if (p.isReadPermission()) trees.add(p.getUri().toString());
        } catch (Throwable ignore) {}
        for (String t : trees) {
            Uri u = Uri.parse(t);
            try {
                String doc = DocumentsContract.getTreeDocumentId(u);
                // The name is the document id after its first colon, so primary:Music shows Music;
                // primary: with nothing after the colon shows the whole id.
                es.put(new JSONObject().put("key", safRootKey(u)).put("name", doc.substring(doc.indexOf(':') + 1).isEmpty() ? doc : doc.substring(doc.indexOf(':') + 1))
                    .put("isDir", true).put("size", 0));
            } catch (Throwable ignore) {}
        }
        return new JSONObject().put("ok", true).put("key", "").put("name", "本机").put("parent", "").put("entries", es);
    }

    private static JSONObject listFile(String path) throws Exception {
        File dir = new File(path);
        if (!dir.isDirectory()) throw new Exception("文件夹不存在：" + path);
        File[] fs = dir.listFiles();
        if (fs == null) throw new Exception("无法读取该文件夹（没有存储权限？）");
        List<JSONObject> dirs = new ArrayList<>(), files = new ArrayList<>();
        for (File f : fs) {
            String n = f.getName();
            // Names starting with a dot are hidden; non-audio files are left out below.
            if (n.startsWith(".")) continue;
            if (f.isDirectory()) dirs.add(new JSONObject().put("key", f.getAbsolutePath()).put("name", n).put("isDir", true).put("size", 0));
            else if (JsBridge.isAudio(n)) files.add(new JSONObject().put("key", f.getAbsolutePath()).put("name", n).put("isDir", false)
                .put("size", f.length()).put("url", Uri.fromFile(f).toString()));
        }
        File root = Environment.getExternalStorageDirectory();
        // The storage root's parent is "", which leads back to the root list; at "/" getParent is
        // null, which also becomes "".
        String parent = root != null && dir.getAbsolutePath().equals(root.getAbsolutePath()) ? "" : dir.getParent();
        return listing(path, dir.getName(), parent == null ? "" : parent, dirs, files);
    }

    private static JSONObject listSaf(Context ctx, String key) throws Exception {
        int bar = key.indexOf('|', SAF.length());   // 树 uri 已编码不含 |，文档 id 可能含
        Uri tree = Uri.parse(key.substring(SAF.length(), bar));
        // For saf|<tree uri>|primary:Music the tree is the middle part and the document id is
        // primary:Music.
        String docId = key.substring(bar + 1);
        Uri kids = DocumentsContract.buildChildDocumentsUriUsingTree(tree, docId);
        List<JSONObject> dirs = new ArrayList<>(), files = new ArrayList<>();
        try (Cursor c = ctx.getContentResolver().query(kids, new String[]{
                DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                DocumentsContract.Document.COLUMN_MIME_TYPE, DocumentsContract.Document.COLUMN_SIZE}, null, null, null)) {
            if (c == null) throw new Exception("无法读取该文件夹：" + docId);
            while (c.moveToNext()) {
                String id = c.getString(0), n = c.getString(1), mime = c.getString(2);
                if (n == null || n.startsWith(".")) continue;
                if (DocumentsContract.Document.MIME_TYPE_DIR.equals(mime)) {
                    // Child keys reuse the same tree URI, so every folder below stays inside that
                    // grant.
                    String ck = SAF + tree + "|" + id;
                    SAF_PARENT.put(ck, key);
                    dirs.add(new JSONObject().put("key", ck).put("name", n).put("isDir", true).put("size", 0));
                } else if (JsBridge.isAudio(n)) {
                    String url = DocumentsContract.buildDocumentUriUsingTree(tree, id).toString();
                    JSONObject f = new JSONObject().put("key", url).put("name", n).put("isDir", false)
                        .put("size", c.isNull(3) ? 0 : c.getLong(3)).put("url", url);
                    if (mime != null) f.put("mime", mime);
                    files.add(f);
                }
            }
        }
        // Takes the last path segment after / or, without one, after the colon: primary:Music/Live
        // gives Live and primary:Music gives Music.
        String name = docId.substring(docId.lastIndexOf(docId.contains("/") ? '/' : ':') + 1);
        // A folder whose parent was never listed gets "", pointing back to the root list.
        String parent = SAF_PARENT.get(key);
        return listing(key, name, parent == null ? "" : parent, dirs, files);
    }

    private static JSONObject listing(String key, String name, String parent, List<JSONObject> dirs, List<JSONObject> files) throws Exception {
        java.util.Comparator<JSONObject> byName = (a, b) -> a.optString("name").compareToIgnoreCase(b.optString("name"));
        dirs.sort(byName);
        files.sort(byName);
        JSONArray es = new JSONArray();
        for (JSONObject d : dirs) es.put(d);
        for (JSONObject f : files) es.put(f);
        return new JSONObject().put("ok", true).put("key", key).put("name", name).put("parent", parent).put("entries", es);
    }
}
