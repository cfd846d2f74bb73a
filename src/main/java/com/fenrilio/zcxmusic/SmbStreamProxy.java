/*
 * Runs a small HTTP/1.1 server on the loopback address that turns GET requests into byte streams
 * read from SMB shares (through jcifs) or from local files under registered root folders. start
 * binds the socket once, and a daemon thread runs acceptLoop, which gives each connection its own
 * daemon worker running handle. handle parses the request line and headers, then sends
 * /smb?smb=... to serve and /local?path=... to serveLocal. Both honour a Range header with 206
 * replies so a player can seek. Every reply promises Connection: close. The shared state is the
 * server field, guarded by LOCK in start, and the synchronized LOCAL_ROOTS set filled by
 * allowLocalRoot.
 */
package com.fenrilio.zcxmusic;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;

/**
 * Local HTTP proxy serving SMB and local files as seekable HTTP streams.
 */
public final class SmbStreamProxy {
    /**
     * Fixed loopback port; if it is already taken, start logs the exception and leaves server
     * null.
     */
    private static final int PORT = 18765;
    /**
     * Copy buffer size for pump and pumpRange: 32 * 1024 = 32768 bytes.
     */
    private static final int BUF = 32 * 1024;

    /**
     * Serializes start so two callers cannot both see server as null and bind twice.
     */
    private static final Object LOCK = new Object();
    /**
     * The one live listening socket, or null; volatile so acceptLoop sees a replacement and stops
     * once it no longer equals its own socket.
     */
    private static volatile ServerSocket server;
    /** Canonical folders whose files /local serves: the local video roots MvLibrary has listed. */
    private static final Set<String> LOCAL_ROOTS = Collections.synchronizedSet(new HashSet<String>());

    private SmbStreamProxy() {
    }

    /**
     * A trailing separator is added so the prefix test in underLocalRoot stops at a folder
     * boundary: with root /music/, the path /music2/a.mp3 does not match, though it would against
     * a bare /music. Callers should pass a canonical path, because underLocalRoot compares against
     * canonical paths.
     */
    static void allowLocalRoot(String canonicalRoot) {
        LOCAL_ROOTS.add(canonicalRoot.endsWith(File.separator) ? canonicalRoot : canonicalRoot + File.separator);
    }

    /**
     * Returns at once if a server already exists. Backlog 0 lets the platform choose its default
     * queue length. On any failure server is reset to null, so a later call can try again.
     */
    public static void start() {
        synchronized (LOCK) {
            if (server != null) {
                return;
            }
            try {
                ServerSocket socket = new ServerSocket(PORT, 0, InetAddress.getByName("127.0.0.1"));
                server = socket;
                // The new socket is handed to the thread so acceptLoop can tell whether it is
                // still the current server.
                Thread th = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        acceptLoop(socket);
                    }
                });
                // A daemon thread never keeps the JVM alive at exit.
                th.setDaemon(true);
                th.setName("SmbStreamProxy");
                th.start();
            } catch (Exception e) {
                server = null;
                System.err.println("SmbStreamProxy 启动失败: " + e);
            }
        }
    }

    /**
     * Accepts until the socket closes or server points elsewhere. An IOException while this socket
     * is still current is treated as transient and retried after 200 ms; any other exception ends
     * the loop.
     */
    private static void acceptLoop(ServerSocket ss) {
        while (server == ss && !ss.isClosed()) {
            try {
                final Socket client = ss.accept();
                // One thread per connection, so a long stream does not hold up other clients.
                Thread worker = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        handle(client);
                    }
                });
                worker.setDaemon(true);
                worker.start();
            } catch (IOException e) {
                if (ss.isClosed() || server != ss) {
                    break;
                }
                try {
                    Thread.sleep(200);
                } catch (Throwable ignored) {
                }
            } catch (Exception e) {
                break;
            }
        }
    }

    /**
     * Answers one request per connection. The request line is split on spaces, so "GET /smb?smb=x
     * HTTP/1.1" gives method GET and target /smb?smb=x. Headers are read into a map with
     * lowercased names until the blank line, and only range is used.
     */
    private static void handle(Socket client) {
        try {
            InputStream in = client.getInputStream();
            OutputStream out = client.getOutputStream();

            String line = readLine(in);
            // Null means the peer closed before sending any byte.
            if (line == null) {
                client.close();
                return;
            }
            String[] parts = line.split(" ");
            if (parts.length < 2) {
                sendError(out, 400);
                return;
            }
            String method = parts[0];
            String requestTarget = parts[1];
            if (!"GET".equalsIgnoreCase(method)) {
                sendError(out, 405);
                return;
            }

            // The query starts after the first '?'; with no '?' it is empty, and the route then
            // answers 400.
            int q = requestTarget.indexOf('?');
            String pathPart = q >= 0 ? requestTarget.substring(0, q) : requestTarget;
            String query = q >= 0 ? requestTarget.substring(q + 1) : "";

            Map<String, String> headers = new HashMap<String, String>();
            for (;;) {
                String h = readLine(in);
                if (h == null || h.isEmpty()) {
                    break;
                }
                // Lines with no colon, or with one at position 0, are skipped; a repeated header
                // keeps its last value.
                int colon = h.indexOf(':');
                if (colon > 0) {
                    headers.put(h.substring(0, colon).trim().toLowerCase(), h.substring(colon + 1).trim());
                }
            }
            String rangeHeader = headers.get("range");

            if ("/local".equals(pathPart)) {
                String localPath = null;
                // Takes the text after the first "path=" up to the next '&', then URL-decodes it;
                // "path=%2Fmusic%2Fa.mp3&x=1" gives /music/a.mp3. If decoding throws, the raw text
                // is used.
                int localPathAt = query.indexOf("path=");
                if (localPathAt >= 0) {
                    localPath = query.substring(localPathAt + "path=".length());
                    int next = localPath.indexOf('&');
                    if (next >= 0) {
                        localPath = localPath.substring(0, next);
                    }
                }
                if (localPath == null || localPath.isEmpty()) {
                    sendError(out, 400);
                    return;
                }
                try {
                    localPath = URLDecoder.decode(localPath, "UTF-8");
                } catch (Exception ignored) {
                }
                serveLocal(out, localPath, rangeHeader);
                return;
            }

            if (!"/smb".equals(pathPart)) {
                sendError(out, 404);
                return;
            }

            String smbUrl = null;
            // Same extraction for "smb="; a client must percent-encode the SMB URL, since a bare
            // '&' inside it would end the value there.
            int smbAt = query.indexOf("smb=");
            if (smbAt >= 0) {
                smbUrl = query.substring(smbAt + "smb=".length());
                int next = smbUrl.indexOf('&');
                if (next >= 0) {
                    smbUrl = smbUrl.substring(0, next);
                }
            }
            if (smbUrl == null || smbUrl.isEmpty()) {
                sendError(out, 400);
                return;
            }
            try {
                smbUrl = URLDecoder.decode(smbUrl, "UTF-8");
            } catch (Exception ignored) {
            }

            serve(out, smbUrl, rangeHeader);
        } catch (Exception ignored) {
        } finally {
            // Connection: close is promised on every response, so the socket ends with it.
            try {
                client.close();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Streams one SMB file. The length is read first to resolve the range, then the stream is
     * opened and skipped to the start. An SmbException before the headers gives 404 and any other
     * failure gives 500; once headers are written, an error just ends the body.
     */
    private static void serve(OutputStream out, String smbUrl, String rangeHeader) {
        SmbFileInputStream in = null;
        // Once the response headers are out, no error response can follow.
        boolean headerSent = false;
        try {
            SmbFile f = new SmbFile(smbUrl);
            if (f.isDirectory()) {
                sendError(out, 404);
                return;
            }
            long total = f.length();
            boolean partial = false;
            long start = 0;
            // By default the whole file is sent; for an empty file end is -1 and a 200 with
            // Content-Length 0 goes out.
            long end = total - 1;

            // The text after "bytes=" is split at the first dash. With total 1000: "100-" gives
            // 100-999, "100-199" gives 100-199, "-300" gives 700-999, and "0-5000" is clamped to
            // 0-999. A header with no dash is ignored and a full 200 is sent.
            if (rangeHeader != null && !rangeHeader.isEmpty()) {
                String rh = rangeHeader.trim();
                if (rh.startsWith("bytes=")) {
                    rh = rh.substring(6);
                }
                int dash = rh.indexOf('-');
                if (dash >= 0) {
                    partial = true;
                    String a = rh.substring(0, dash);
                    String b = rh.substring(dash + 1);
                    // A part that is not a number throws NumberFormatException, which ends as a
                    // 500 because no header has been sent yet.
                    if (!a.isEmpty()) {
                        start = Long.parseLong(a);
                    } else if (!b.isEmpty()) {
                        // "bytes=-N" asks for the last N bytes.
                        start = total - Long.parseLong(b);
                        b = "";
                    }
                    if (!b.isEmpty()) {
                        end = Long.parseLong(b);
                    }
                    // A suffix longer than the file, such as -5000 on 1000 bytes, starts at 0.
                    if (start < 0) {
                        start = 0;
                    }
                    if (end >= total) {
                        end = total - 1;
                    }
                    // A start at or past the end gets 416, for example bytes=1000- on a 1000-byte
                    // file, or any range on an empty file.
                    if (start >= total) {
                        sendError(out, 416);
                        return;
                    }
                    // A reversed range such as 500-100 is narrowed to the single byte at start.
                    if (end < start) {
                        end = start;
                    }
                }
            }

            in = new SmbFileInputStream(f);
            String mime = mimeOfVideo(smbUrl);

            if (partial) {
                // Skipping happens before the headers, so an IOException here still produces an
                // error status.
                skipFully(in, start);
                // Inclusive length: the range 100-199 gives 100 bytes.
                long len = end - start + 1;
                String h = "HTTP/1.1 206 Partial Content\r\n"
                        + "Content-Type: " + mime + "\r\n"
                        + "Accept-Ranges: bytes\r\n"
                        + "Content-Length: " + len + "\r\n"
                        + "Content-Range: bytes " + start + "-" + end + "/" + total + "\r\n"
                        + "Connection: close\r\n"
                        + "\r\n";
                out.write(h.getBytes("UTF-8"));
                headerSent = true;
                pumpRange(in, out, len);
            } else {
                String h = "HTTP/1.1 200 OK\r\n"
                        + "Content-Type: " + mime + "\r\n"
                        + "Accept-Ranges: bytes\r\n"
                        + "Content-Length: " + total + "\r\n"
                        + "Connection: close\r\n"
                        + "\r\n";
                out.write(h.getBytes("UTF-8"));
                headerSent = true;
                pump(in, out);
            }
            out.flush();
        } catch (SmbException e) {
            if (!headerSent) {
                sendError(out, 404);
            }
        } catch (Exception e) {
            if (!headerSent) {
                sendError(out, 500);
            }
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Throwable ignored) {
                }
            }
            try {
                out.flush();
            } catch (Throwable ignored) {
            }
        }
    }

    private static String mimeOfVideo(String url) {
        int dot = url.lastIndexOf('.');
        if (dot < 0) {
            return "application/octet-stream";
        }
        String ext = url.substring(dot + 1).toLowerCase();
        if (ext.equals("mkv") || ext.equals("webm")) {
            return "video/x-matroska";
        }
        if (ext.equals("mp4") || ext.equals("m4v")) {
            return "video/mp4";
        }
        if (ext.equals("mov")) {
            return "video/quicktime";
        }
        if (ext.equals("avi")) {
            return "video/x-msvideo";
        }
        if (ext.equals("ts") || ext.equals("m2ts") || ext.equals("mts")) {
            return "video/mp2t";
        }
        if (ext.equals("wmv")) {
            return "video/x-ms-wmv";
        }
        if (ext.equals("flv") || ext.equals("f4v")) {
            return "video/x-flv";
        }
        if (ext.equals("mpg") || ext.equals("mpeg") || ext.equals("vob")) {
            return "video/mpeg";
        }
        if (ext.equals("3gp")) {
            return "video/3gpp";
        }
        // Not a video: audio streams through the proxy too.
        return mimeOf(url);
    }

    /**
     * Serves the file only if it is a regular file whose canonical path lies under a registered
     * root. Canonicalizing first turns /music/../etc/x into /etc/x, which does not match /music/.
     * A failure before the stream opens gives 500; after it opens, no error reply is written,
     * because serveAny may already have sent headers.
     */
    private static void serveLocal(OutputStream out, String path, String rangeHeader) {
        FileInputStream in = null;
        try {
            File f = new File(path);
            if (!f.isFile() || !underLocalRoot(f.getCanonicalPath())) {
                sendError(out, 404);
                return;
            }
            in = new FileInputStream(f);
            String mime = mimeOfVideo(path);
            serveAny(out, in, mime, f.length(), rangeHeader);
        } catch (Exception e) {
            if (in == null) {
                sendError(out, 500);
            }
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Throwable ignored) {
                }
            }
            try {
                out.flush();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Checks each root as a prefix in turn. Iterating a synchronizedSet requires holding its
     * monitor, otherwise a concurrent allowLocalRoot could throw ConcurrentModificationException.
     */
    private static boolean underLocalRoot(String canonicalPath) {
        synchronized (LOCAL_ROOTS) {
            for (String root : LOCAL_ROOTS) {
                if (canonicalPath.startsWith(root)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Applies the same range rules and header layout as serve to a stream the caller has already
     * opened. Exceptions propagate, and the caller chooses the response.
     */
    private static void serveAny(OutputStream out, InputStream in, String mime, long total, String rangeHeader) throws Exception {
        boolean partial = false;
        long start = 0;
        long end = total - 1;

        if (rangeHeader != null && !rangeHeader.isEmpty()) {
            String rh = rangeHeader.trim();
            if (rh.startsWith("bytes=")) {
                rh = rh.substring(6);
            }
            int dash = rh.indexOf('-');
            if (dash >= 0) {
                partial = true;
                String a = rh.substring(0, dash);
                String b = rh.substring(dash + 1);
                if (!a.isEmpty()) {
                    start = Long.parseLong(a);
                } else if (!b.isEmpty()) {
                    // "bytes=-N" asks for the last N bytes.
                    start = total - Long.parseLong(b);
                    b = "";
                }
                if (!b.isEmpty()) {
                    end = Long.parseLong(b);
                }
                if (start < 0) {
                    start = 0;
                }
                if (end >= total) {
                    end = total - 1;
                }
                if (start >= total) {
                    sendError(out, 416);
                    return;
                }
                if (end < start) {
                    end = start;
                }
            }
        }

        if (partial) {
            skipFully(in, start);
            long len = end - start + 1;
            String h = "HTTP/1.1 206 Partial Content\r\n"
                    + "Content-Type: " + mime + "\r\n"
                    + "Accept-Ranges: bytes\r\n"
                    + "Content-Length: " + len + "\r\n"
                    + "Content-Range: bytes " + start + "-" + end + "/" + total + "\r\n"
                    + "Connection: close\r\n"
                    + "\r\n";
            out.write(h.getBytes("UTF-8"));
            pumpRange(in, out, len);
        } else {
            String h = "HTTP/1.1 200 OK\r\n"
                    + "Content-Type: " + mime + "\r\n"
                    + "Accept-Ranges: bytes\r\n"
                    + "Content-Length: " + total + "\r\n"
                    + "Connection: close\r\n"
                    + "\r\n";
            out.write(h.getBytes("UTF-8"));
            pump(in, out);
        }
        out.flush();
    }

    /**
     * Reads bytes up to '\n', drops every '\r', and casts each byte to one char, so non-ASCII
     * bytes come out as Latin-1 characters rather than decoded UTF-8. Returns null only at end of
     * stream with nothing read; a last line with no newline is still returned.
     */
    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\r') {
                continue;
            }
            if (c == '\n') {
                break;
            }
            sb.append((char) c);
        }
        if (c == -1 && sb.length() == 0) {
            return null;
        }
        return sb.toString();
    }

    /**
     * skip may return 0 before end of stream, so one read tells a stall from EOF; at EOF the
     * method stops without throwing.
     */
    private static void skipFully(InputStream in, long n) throws IOException {
        long remaining = n;
        while (remaining > 0) {
            long skipped = in.skip(remaining);
            if (skipped <= 0) {
                int b = in.read();
                if (b < 0) {
                    break;
                }
                remaining--;
            } else {
                remaining -= skipped;
            }
        }
    }

    /**
     * Copies until read returns -1; a read of 0 simply loops.
     */
    private static void pump(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[BUF];
        int n;
        while ((n = in.read(buf)) >= 0) {
            out.write(buf, 0, n);
        }
    }

    /**
     * Limits each read to what is left so no more than len bytes are copied; len 40000 reads 32768
     * and then 7232. An early EOF stops the copy.
     */
    private static void pumpRange(InputStream in, OutputStream out, long len) throws IOException {
        byte[] buf = new byte[BUF];
        long remaining = len;
        while (remaining > 0) {
            // The cast cannot overflow because the minimum is at most BUF.
            int want = (int) Math.min(buf.length, remaining);
            int n = in.read(buf, 0, want);
            if (n < 0) {
                break;
            }
            out.write(buf, 0, n);
            remaining -= n;
        }
    }

    /**
     * Writes a complete small HTML error reply. Any status other than 400, 404, 405 or 416 gets
     * the text Internal Server Error. Write failures are swallowed, so callers inside catch blocks
     * cannot throw again.
     */
    private static void sendError(OutputStream out, int status) {
        String text;
        if (status == 404) {
            text = "Not Found";
        } else if (status == 400) {
            text = "Bad Request";
        } else if (status == 405) {
            text = "Method Not Allowed";
        } else if (status == 416) {
            text = "Range Not Satisfiable";
        } else {
            text = "Internal Server Error";
        }
        // Content-Length below counts the body's UTF-8 bytes.
        String body = "<h1>" + status + " " + text + "</h1>";
        try {
            String h = "HTTP/1.1 " + status + " " + text + "\r\n"
                    + "Content-Type: text/html\r\n"
                    + "Content-Length: " + body.getBytes("UTF-8").length + "\r\n"
                    + "Connection: close\r\n"
                    + "\r\n";
            out.write(h.getBytes("UTF-8"));
            out.write(body.getBytes("UTF-8"));
            out.flush();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Audio type table keyed on the lowercased text after the last dot; an unknown or missing
     * extension gives application/octet-stream.
     */
    private static String mimeOf(String path) {
        int dot = path.lastIndexOf('.');
        if (dot < 0) {
            return "application/octet-stream";
        }
        String ext = path.substring(dot + 1).toLowerCase();
        if (ext.equals("mp3")) {
            return "audio/mpeg";
        }
        if (ext.equals("flac")) {
            return "audio/flac";
        }
        if (ext.equals("m4a") || ext.equals("mp4")) {
            return "audio/mp4";
        }
        if (ext.equals("aac")) {
            return "audio/aac";
        }
        if (ext.equals("ogg") || ext.equals("opus")) {
            return "audio/ogg";
        }
        if (ext.equals("wav") || ext.equals("wave")) {
            return "audio/wav";
        }
        if (ext.equals("ape")) {
            return "audio/ape";
        }
        if (ext.equals("wv")) {
            return "audio/x-wavpack";
        }
        if (ext.equals("aif") || ext.equals("aiff")) {
            return "audio/aiff";
        }
        if (ext.equals("dsf") || ext.equals("dff")) {
            return "audio/dsd";
        }
        if (ext.equals("alac")) {
            return "audio/alac";
        }
        if (ext.equals("tta")) {
            return "audio/x-tta";
        }
        if (ext.equals("mp2")) {
            return "audio/mpeg";
        }
        if (ext.equals("ac3")) {
            return "audio/ac3";
        }
        if (ext.equals("wma")) {
            return "audio/x-ms-wma";
        }
        if (ext.equals("mid") || ext.equals("midi")) {
            return "audio/midi";
        }
        return "application/octet-stream";
    }
}
