package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the app's update pages (https://apk-primary.example/?sharecode=... and
 * https://apk-backup.example:9443/): "/" is a download page for the newest installer in the folder,
 * an .apk named NAME_vX.Y.Z_CODE.apk, showing its version name, "versionCode CODE" and a link to it;
 * the link serves the file. A folder without an installer gives a page without a version. When a
 * share code is given, the page answers only to that ?sharecode=.
 */
public final class UpdateStub extends StubServer {
    private static final Pattern APK = Pattern.compile(".*_v(\\d+\\.\\d+\\.\\d+)_(\\d+)\\.apk");
    private final File dir;
    private final String shareCode;

    public UpdateStub(int port, File dir, String shareCode) throws IOException {
        super(port);
        this.dir = dir;
        this.shareCode = shareCode;
    }

    @Override protected void handle(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        if (!path.equals("/")) { file(ex, new File(dir, path.substring(1)), "application/vnd.android.package-archive"); return; }
        if (shareCode != null && !shareCode.equals(query(ex).get("sharecode"))) { send(ex, 404, "text/html", new byte[0]); return; }
        File newest = null;
        int best = -1;
        File[] fs = dir.listFiles();
        for (File f : fs == null ? new File[0] : fs) {
            Matcher m = APK.matcher(f.getName());
            if (m.matches() && Integer.parseInt(m.group(2)) > best) { best = Integer.parseInt(m.group(2)); newest = f; }
        }
        String html;
        if (newest == null) html = "<html><body><p>暂无安装包</p></body></html>";
        else {
            Matcher m = APK.matcher(newest.getName());
            m.matches();
            html = "<html><body><h1>v" + m.group(1) + "</h1><p>versionCode " + m.group(2) + " · "
                    + newest.length() + " bytes</p><a href=\"/" + newest.getName() + "\">下载</a></body></html>";
        }
        send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    /** By hand: java stubs.UpdateStub PORT FOLDER [SHARECODE] (plain HTTP). */
    public static void main(String[] a) throws Exception {
        new UpdateStub(Integer.parseInt(a[0]), new File(a[1]), a.length > 2 ? a[2] : null);
        System.out.println("update page stand-in on 127.0.0.1:" + a[0] + " over " + a[1]);
    }
}
