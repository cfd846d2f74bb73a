package com.fenrilio.zcxmusic;

import android.os.Environment;

import java.io.File;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * MV 媒体库浏览：列出 SMB 共享或本地文件夹中的子目录与视频文件。
 * <p>视频条目的 url 指向本机 HTTP 代理（/smb 或 /local）。
 */
public final class MvLibrary {

    /**
     * Static helpers only; never instantiated.
     */
    private MvLibrary() {}

    /** 支持的视频扩展名（用于过滤列表）。 */
    private static final Set<String> VIDEO_EXT = new HashSet<>(Arrays.asList(
            "mkv","mp4","m4v","mov","m2ts","mts","ts",
            "avi","webm","wmv","flv","f4v","rmvb","rm",
            "mpg","mpeg","3gp","vob","iso","divx","mka"));
    /**
     * Caps the returned entries after filtering, so skipped hidden or non-video files do not count
     * toward the limit.
     */
    private static final int MAX_ENTRIES = 800;
    /**
     * Port of the local HTTP proxy that every video url points at.
     */
    private static final int PORT = 18765;

    /**
     * source 默认 smb → 远程 NAS；source=local → 本地文件夹（root 为绝对路径，空 = Movies 目录）。
     */
    public static JSONObject browse(JSONObject c, String rawPath) throws Exception {
        // A null config behaves like an empty one, which falls back to SMB.
        if (c == null) c = new JSONObject();
        // Runs before either branch, so both sources only ever get a rel with no leading or
        // trailing slash and no "..".
        String rel = safeRel(rawPath);
        String source = c.optString("source", "smb");
        if ("local".equals(source)) return browseLocal(c.optString("root", ""), rel);
        return browseSmb(c, rel);
    }

    /* ---------------- SMB：列目录 + 经代理流式读取 ---------------- */

    private static JSONObject browseSmb(JSONObject c, String rel) throws Exception {
        SmbRoot smb = new SmbRoot(c.optString("root", ""), c.optString("user", ""), c.optString("pass", ""));
        if (smb.host.isEmpty()) throw new Exception("请填写 NAS 共享地址");
        String host = smb.host, share = smb.path, authRoot = smb.authRoot;
        String relPath = share.isEmpty() ? rel : (rel.isEmpty() ? share : share + "/" + rel);
        // A directory URL must end with '/' for jcifs to list it.
        String dirUrl = authRoot + (relPath.isEmpty() ? "" : relPath + "/");

        // 确保流式代理已启动
        SmbStreamProxy.start();

        SmbFile dir = new SmbFile(dirUrl, smb.auth());
        SmbFile[] files;
        try { files = dir.listFiles(); }
        catch (Exception e) { throw new Exception("SMB 无法读取：" + e.getMessage()); }
        if (files == null) throw new Exception("SMB 目录为空或无权限");

        Arrays.sort(files, SMB_ORDER);
        JSONArray entries = new JSONArray();
        // The list is sorted before the cap is applied, so directories fill the limit first.
        for (int i = 0; i < files.length && entries.length() < MAX_ENTRIES; i++) {
            SmbFile f = files[i];
            String name = f.getName(); // 目录名带结尾 '/'
            if (name.endsWith("/")) name = name.substring(0, name.length() - 1);
            if (name.isEmpty() || name.startsWith(".")) continue;
            boolean isDir;
            try { isDir = f.isDirectory(); } catch (Exception e) { continue; }
            String relOut = rel.isEmpty() ? name : rel + "/" + name;
            if (isDir) {
                entries.put(new JSONObject().put("name", name).put("path", relOut).put("isDir", true));
                continue;
            }
            String ext = extOf(name);
            if (!VIDEO_EXT.contains(ext)) continue;
            long size = 0;
            // Size stays 0 if it cannot be read.
            try { size = f.length(); } catch (Exception ignore) {}
            // 播放链接：指向本机流式代理，由代理从 SMB 读取
            String smbUrl = authRoot + (relPath.isEmpty() ? "" : relPath + "/") + name;
            String url = smbProxyUrl(smbUrl);
            entries.put(new JSONObject()
                    .put("name", name).put("path", relOut).put("isDir", false).put("isVideo", true)
                    .put("ext", ext).put("size", size).put("url", url));
        }
        // At the share root the title is the share name, or the host when no share is set.
        return wrap(rel, share.isEmpty() ? host : share, entries);
    }

    /**
     * Directories first, then names compared case-insensitively; if either file throws, the
     * pair counts as equal.
     */
    static final Comparator<SmbFile> SMB_ORDER = new Comparator<SmbFile>() {
        @Override
        public int compare(SmbFile a, SmbFile b) {
            try {
                boolean ad = a.isDirectory(), bd = b.isDirectory();
                if (ad != bd) return ad ? -1 : 1;
                return a.getName().compareToIgnoreCase(b.getName());
            } catch (Exception e) { return 0; }
        }
    };

    /**
     * An SMB address as the user types it (smb://host[:port]/share/dir, \\host\share or host/share)
     * with its user name: read the same way by browseSmb and SmbAdapter.
     */
    static final class SmbRoot {
        final String host, path, domain, user, pass;
        /** smb://[domain;]user:pass@host[:port]/ */
        final String authRoot;

        SmbRoot(String root, String user, String pass) {
            root = root.trim();
            if (root.indexOf("://") >= 0) root = root.substring(root.indexOf("://") + 3);
            root = root.replace('\\', '/');
            while (root.startsWith("/")) root = root.substring(1);
            while (root.endsWith("/")) root = root.substring(0, root.length() - 1);

            int slash = root.indexOf('/');
            String hostPort = slash < 0 ? root : root.substring(0, slash);
            String path = slash < 0 ? "" : root.substring(slash + 1);
            String domain = "";
            String host = hostPort;
            int port = 445;
            int colon = hostPort.indexOf(':');
            if (colon >= 0) {
                host = hostPort.substring(0, colon);
                // An unparsable port keeps 445.
                try { port = Integer.parseInt(hostPort.substring(colon + 1)); } catch (Exception ignore) {}
            }
            // Example: "WORK\bob" or "WORK;bob" gives domain "WORK" and user "bob".
            if (user.indexOf('\\') >= 0) { int d = user.indexOf('\\'); domain = user.substring(0, d); user = user.substring(d + 1); }
            else if (user.indexOf(';') >= 0) { int d = user.indexOf(';'); domain = user.substring(0, d); user = user.substring(d + 1); }
            // An empty user falls back to "GUEST".
            if (user.isEmpty()) user = "GUEST";

            // Port 445 is left out of the URL; any other port is written after the host.
            this.authRoot = "smb://"
                    + (domain.isEmpty() ? "" : domain + ";")
                    + user + ":" + pass + "@" + host + (port != 445 ? ":" + port : "") + "/";
            this.host = host; this.path = path; this.domain = domain; this.user = user; this.pass = pass;
        }

        NtlmPasswordAuthentication auth() { return new NtlmPasswordAuthentication(domain, user, pass); }
    }

    /** The local proxy's http address for an smb:// file URL. */
    static String smbProxyUrl(String smbUrl) {
        return "http://127.0.0.1:" + PORT + "/smb?smb=" + enc(smbUrl);
    }

    /* ---------------- 本地文件夹：产出经本机 HTTP 读取的 URL ---------------- */

    private static JSONObject browseLocal(String root, String rel) throws Exception {
        File base = (root == null || root.trim().isEmpty())
                ? Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
                : new File(root.trim());
        File dir = rel.isEmpty() ? base : new File(base, rel);

        String baseCanon = base.getCanonicalPath();
        String dirCanon = dir.getCanonicalPath();
        // The separator suffix stops a sibling such as "/Movies2" from passing as inside
        // "/Movies"; canonical paths also resolve symlinks.
        if (!dirCanon.equals(baseCanon) && !dirCanon.startsWith(baseCanon + File.separator))
            throw new Exception("目录路径越界");
        if (!dir.isDirectory())
            throw new Exception("不是有效文件夹：" + dir.getPath());

        File[] files = dir.listFiles();
        if (files == null)
            throw new Exception("无法读取该文件夹（没有存储权限？）");
        // 确保本机 HTTP 代理已启动（/local 链接由它提供，只供这个根目录下的文件）
        SmbStreamProxy.start();
        SmbStreamProxy.allowLocalRoot(baseCanon);
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                boolean ad = a.isDirectory(), bd = b.isDirectory();
                if (ad != bd) return ad ? -1 : 1;
                return a.getName().compareToIgnoreCase(b.getName());
            }
        });

        JSONArray entries = new JSONArray();
        for (int i = 0; i < files.length && entries.length() < MAX_ENTRIES; i++) {
            File f = files[i];
            String name = f.getName();
            if (name.isEmpty() || name.startsWith(".")) continue;
            String relOut = rel.isEmpty() ? name : rel + "/" + name;
            if (f.isDirectory()) {
                entries.put(new JSONObject().put("name", name).put("path", relOut).put("isDir", true));
                continue;
            }
            String ext = extOf(name);
            if (!VIDEO_EXT.contains(ext)) continue;
            // 本机 HTTP 按绝对路径提供该文件
            String url = "http://127.0.0.1:" + PORT + "/local?path=" + enc(f.getAbsolutePath());
            entries.put(new JSONObject()
                    .put("name", name).put("path", relOut).put("isDir", false).put("isVideo", true)
                    .put("ext", ext).put("size", f.length()).put("url", url));
        }
        return wrap(rel, base.getName(), entries);
    }

    /* ---------------- 通用 ---------------- */

    private static JSONObject wrap(String rel, String titleBase, JSONArray entries) throws Exception {
        int sl = rel.lastIndexOf('/');
        String parent = sl < 0 ? "" : rel.substring(0, sl);
        // Example: rel "A/B/C" gives parent "A/B" and title "C"; rel "A" gives parent "" and title
        // "A".
        String title = rel.isEmpty() ? titleBase : rel.substring(rel.lastIndexOf('/') + 1);
        return new JSONObject().put("ok", true).put("path", rel).put("parent", parent)
                .put("title", title).put("entries", entries);
    }

    private static String safeRel(String p) {
        if (p == null) return "";
        p = p.replace('\\', '/').trim();
        while (p.startsWith("/")) p = p.substring(1);
        while (p.endsWith("/")) p = p.substring(0, p.length() - 1);
        // Any ".." anywhere is rejected, including inside a name such as "a..b".
        if (p.equals("..") || p.contains("../") || p.contains("/..") || p.contains("..")) {
            throw new IllegalArgumentException("目录路径不合法");
        }
        return p;
    }

    private static String extOf(String name) {
        int dot = name.lastIndexOf('.');
        // No dot, or a trailing dot as in "movie.", gives "" and never matches VIDEO_EXT; the
        // result is lower-cased, so "a.MKV" gives "mkv".
        if (dot < 0 || dot >= name.length() - 1) return "";
        return name.substring(dot + 1).toLowerCase();
    }

    private static String enc(String s) {
        // URLEncoder turns spaces into '+'; a literal '+' is already "%2B", so only spaces change.
        // Example: "a b+c" becomes "a%20b%2Bc".
        try { return URLEncoder.encode(s, "UTF-8").replace("+", "%20"); } catch (Exception e) { return s; }
    }
}
