/*
 * Where this stub differs from HTTP servers in general: only a single range is read in file(). A
 * header such as "bytes=0-9,20-29" makes Long.parseLong throw, and the handler then answers 500.
 * HTTP allows a multipart answer or the whole file instead.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Plumbing shared by the stand-ins in stubs/ (not a stand-in itself): an HTTP server on 127.0.0.1,
 * query and body reading, JSON answers and file answers that honour Range.
 */
public abstract class StubServer implements AutoCloseable {
    protected final HttpServer http;

    protected StubServer(int port) throws IOException { this(port, null); }

    /** HTTPS under the given TLS context when tls is not null (stand-ins of the app's https hosts). */
    protected StubServer(int port, javax.net.ssl.SSLContext tls) throws IOException {
        if (tls == null) http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        else {
            com.sun.net.httpserver.HttpsServer s = com.sun.net.httpserver.HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            s.setHttpsConfigurator(new com.sun.net.httpserver.HttpsConfigurator(tls));
            http = s;
        }
        http.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stub"); t.setDaemon(true); return t; }));
        http.createContext("/", ex -> {
            try { handle(ex); }
            catch (Throwable t) {
                try { send(ex, 500, "text/plain", String.valueOf(t).getBytes(StandardCharsets.UTF_8)); } catch (Throwable ignore) {}
            } finally { ex.close(); }
        });
        http.start();
    }

    protected abstract void handle(HttpExchange ex) throws Exception;

    public int port() { return http.getAddress().getPort(); }
    public String base() { return "http://127.0.0.1:" + port(); }
    @Override public void close() { http.stop(0); }

    /** Query parameters; a repeated name keeps every value joined by '\n'. */
    public static Map<String, String> query(HttpExchange ex) {
        return form(ex.getRequestURI().getRawQuery());
    }

    public static Map<String, String> form(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return q;
        for (String kv : raw.split("&")) {
            int eq = kv.indexOf('=');
            String k = dec(eq < 0 ? kv : kv.substring(0, eq)), v = eq < 0 ? "" : dec(kv.substring(eq + 1));
            q.merge(k, v, (a, b) -> a + "\n" + b);
        }
        return q;
    }

    static String dec(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }

    public static String body(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            in.transferTo(b);
            return b.toString(StandardCharsets.UTF_8);
        }
    }

    public static void send(HttpExchange ex, int code, String mime, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", mime);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(code, head || body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0) try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }

    public static void json(HttpExchange ex, int code, Object json) throws IOException {
        send(ex, code, "application/json; charset=utf-8", String.valueOf(json).getBytes(StandardCharsets.UTF_8));
    }

    /** The file's bytes, or the part a "Range: bytes=a-b" header asks for (206). */
    public static void file(HttpExchange ex, File f, String mime) throws IOException {
        if (!f.isFile()) { send(ex, 404, "text/plain", new byte[0]); return; }
        long total = f.length(), start = 0, end = total - 1;
        String range = ex.getRequestHeaders().getFirst("Range");
        boolean partial = range != null && range.startsWith("bytes=");
        if (partial) {
            String[] p = range.substring(6).split("-", -1);
            if (!p[0].isEmpty()) start = Long.parseLong(p[0].trim());
            if (p.length > 1 && !p[1].trim().isEmpty()) end = Math.min(end, Long.parseLong(p[1].trim()));
            if (p[0].isEmpty() && p.length > 1) { start = Math.max(0, total - Long.parseLong(p[1].trim())); end = total - 1; }
            if (start >= total) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + total);
                send(ex, 416, "text/plain", new byte[0]);
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + total);
        }
        ex.getResponseHeaders().set("Content-Type", mime);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        long len = end - start + 1;
        if ("HEAD".equals(ex.getRequestMethod())) { ex.sendResponseHeaders(partial ? 206 : 200, -1); return; }
        ex.sendResponseHeaders(partial ? 206 : 200, len);
        try (RandomAccessFile raf = new RandomAccessFile(f, "r"); OutputStream os = ex.getResponseBody()) {
            raf.seek(start);
            byte[] buf = new byte[32768];
            while (len > 0) {
                int n = raf.read(buf, 0, (int) Math.min(buf.length, len));
                if (n < 0) break;
                os.write(buf, 0, n);
                len -= n;
            }
        }
    }
}
