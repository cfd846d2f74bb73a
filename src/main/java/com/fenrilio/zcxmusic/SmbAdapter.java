package com.fenrilio.zcxmusic;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Arrays;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;

/**
 * SMB 共享（jcifs）：按文件夹浏览；歌曲、文本与封面经本机 SmbStreamProxy 以 http 读出。
 * 地址写法同 MvLibrary：smb://host[:port]/share/dir、\\host\share 或 host/share；
 * 用户名可带 DOMAIN\ 或 DOMAIN;，空用户为 GUEST。id 为根目录之下的相对路径（根为 ""）。
 */
public class SmbAdapter extends ServerAdapter {
    private final String host, share;
    /** smb://[domain;]user:pass@host[:port]/share/dir/ */
    private final String rootUrl;
    private final NtlmPasswordAuthentication auth;

    public SmbAdapter(String url, String user, String pass) {
        this.baseUrl = url == null ? "" : url.trim();
        this.user = user == null ? "" : user;
        this.pass = pass == null ? "" : pass;
        MvLibrary.SmbRoot root = new MvLibrary.SmbRoot(baseUrl, this.user, this.pass);
        host = root.host;
        int ss = root.path.indexOf('/');
        share = ss < 0 ? root.path : root.path.substring(0, ss);
        rootUrl = root.authRoot + (root.path.isEmpty() ? "" : root.path + "/");
        auth = root.auth();
        serverName = "SMB " + (share.isEmpty() ? host : share);
    }

    @Override public String type() { return "smb"; }
    @Override public String serverVersion() { return "SMB " + (share.isEmpty() ? host : host + "/" + share); }

    @Override public boolean login() throws Exception {
        if (host.isEmpty()) throw new Exception("请填写 SMB 共享地址");
        list("");
        return true;
    }

    private SmbFile[] list(String id) throws Exception {
        SmbFile dir = new SmbFile(rootUrl + (id == null || id.isEmpty() ? "" : id + "/"), auth);
        SmbFile[] files = dir.listFiles();
        if (files == null) throw new Exception("SMB 目录为空或无权限");
        Arrays.sort(files, MvLibrary.SMB_ORDER);
        return files;
    }

    @Override public JSONArray listDirectory(String folderId) throws Exception {
        String base = folderId == null ? "" : folderId;
        JSONArray out = new JSONArray();
        for (SmbFile f : list(base)) {
            String name = f.getName();
            if (name.endsWith("/")) name = name.substring(0, name.length() - 1);
            if (name.isEmpty() || name.startsWith(".") || name.endsWith("$")) continue;
            boolean isDir = f.isDirectory();
            boolean isCue = !isDir && name.toLowerCase().endsWith(".cue");
            out.put(new JSONObject()
                .put("id", base.isEmpty() ? name : base + "/" + name)
                .put("name", name).put("isDir", isDir)
                .put("isAudio", !isDir && JsBridge.isAudio(name)).put("isCue", isCue)
                .put("size", isDir ? 0 : f.length()));
        }
        return out;
    }

    @Override public JSONObject api(String op, JSONObject p) throws Exception {
        if (p == null) p = new JSONObject();
        JSONObject r = new JSONObject();
        switch (op) {
            case "ping":
                list("");
                return r.put("status", "ok");
            case "getMusicFolders":
                return r.put("musicFolders", new JSONObject().put("musicFolder",
                    new JSONArray().put(new JSONObject().put("id", "").put("name", displayName()))));
            case "getIndexes":
                return r.put("indexes", new JSONObject().put("index", new JSONArray())
                    .put("child", directory("").optJSONArray("child")));
            case "getMusicDirectory":
                return r.put("directory", directory(p.optString("id", "")));
            default:
                return r.put("error", new JSONObject().put("message", "未支持: " + op));
        }
    }

    /** Subsonic 形状的目录：文件夹与歌曲（歌曲带同目录图片作 coverArt）。 */
    private JSONObject directory(String id) throws Exception {
        JSONArray rows = listDirectory(id);
        String cover = FolderMedia.coverId(rows, "img:");
        JSONArray child = new JSONArray();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject it = rows.getJSONObject(i);
            String name = it.optString("name");
            if (it.optBoolean("isDir")) {
                child.put(new JSONObject().put("id", it.optString("id")).put("title", name).put("name", name)
                    .put("isDir", true).put("coverArt", ""));
            } else if (it.optBoolean("isAudio")) {
                int dot = name.lastIndexOf('.');
                String sfx = dot > 0 ? name.substring(dot + 1).toLowerCase() : "";
                child.put(new JSONObject().put("id", it.optString("id"))
                    .put("title", dot > 0 ? name.substring(0, dot) : name)
                    .put("isDir", false).put("suffix", sfx).put("contentType", contentTypeOf(sfx))
                    .put("size", it.optLong("size")).put("path", it.optString("id")).put("coverArt", cover));
            }
        }
        String name = id.isEmpty() ? displayName() : id.substring(id.lastIndexOf('/') + 1);
        return new JSONObject().put("id", id).put("name", name).put("child", child);
    }

    private static String contentTypeOf(String sfx) {
        switch (sfx) {
            case "mp3": return "audio/mpeg";
            case "m4a": case "mp4": case "alac": return "audio/mp4";
            case "wav": case "wave": return "audio/wav";
            case "aif": case "aiff": return "audio/x-aiff";
            case "ogg": case "opus": return "audio/ogg";
            default: return "audio/" + sfx;
        }
    }

    /** 本机代理地址：ExoPlayer、Http 与下载都读不了 smb://。 */
    private String proxyUrl(String id) {
        SmbStreamProxy.start();
        return MvLibrary.smbProxyUrl(rootUrl + id);
    }

    @Override public String streamUrl(String id) { return proxyUrl(id); }
    @Override public String streamOriginalUrl(String id) { return proxyUrl(id); }
    @Override public String rawFileUrl(String id) { return proxyUrl(id); }
    @Override public String coverUrl(String coverId, int size) {
        if (coverId == null || coverId.isEmpty()) return "";
        return proxyUrl(coverId.startsWith("img:") ? coverId.substring(4) : coverId);
    }
}
