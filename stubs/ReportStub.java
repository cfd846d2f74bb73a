package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;

/**
 * Stands in for the feedback report receiver (http://report.example:8787/report): takes a POSTed
 * JSON report carrying the X-ZXM-Token header it was given, stores it in the folder as &lt;id&gt;.json
 * and answers {ok:true, id}; a wrong token gets 401, a body that is no report (no deviceId) 400.
 */
public final class ReportStub extends StubServer {
    private final File dir;
    private final String token;
    private int next;

    public ReportStub(int port, File dir, String token) throws IOException {
        super(port);
        this.dir = dir;
        this.token = token;
        String[] old = dir.list();
        next = old == null ? 0 : old.length;
    }

    @Override protected void handle(HttpExchange ex) throws Exception {
        if (!"/report".equals(ex.getRequestURI().getPath()) || !"POST".equals(ex.getRequestMethod())) {
            send(ex, 404, "text/plain", new byte[0]); return;
        }
        if (!token.equals(ex.getRequestHeaders().getFirst("X-ZXM-Token"))) {
            json(ex, 401, new JSONObject().put("ok", false).put("error", "bad token")); return;
        }
        JSONObject report = new JSONObject(body(ex));
        if (report.optString("deviceId").isEmpty()) {
            json(ex, 400, new JSONObject().put("ok", false).put("error", "no deviceId")); return;
        }
        String id;
        synchronized (this) { id = "r" + (++next); }
        Files.write(new File(dir, id + ".json").toPath(), report.toString(1).getBytes(StandardCharsets.UTF_8));
        json(ex, 200, new JSONObject().put("ok", true).put("id", id));
    }

    /** A stored report. */
    public JSONObject report(String id) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(new File(dir, id + ".json").toPath()), StandardCharsets.UTF_8));
    }

    /** By hand: java stubs.ReportStub PORT FOLDER [TOKEN] (the app sends its built-in token). */
    public static void main(String[] a) throws Exception {
        new ReportStub(Integer.parseInt(a[0]), new File(a[1]), a.length > 2 ? a[2] : "REPORT_TOKEN_PLACEHOLDER");
        System.out.println("report stand-in on 127.0.0.1:" + a[0] + " storing in " + a[1]);
    }
}
