package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Plumbing for the stand-ins of the hosts fixed in the app's code (not a stand-in itself): one HTTPS
 * listener on a fixed port of 127.0.0.1 that hands each request to the stand-in registered for its
 * Host name, so that several https hosts can share port 443. The certificate is self-signed for
 * those names and made with the JDK's keytool on first use; {@link #trust()} makes this JVM trust it.
 * The names reach 127.0.0.1 in tests through src/test/resources/hosts (surefire's argLine).
 */
public final class FixedHosts extends StubServer {
    public static final String[] NAMES = {"music.163.com", "u.y.qq.com", "c.y.qq.com", "lrclib.net",
            "apk-primary.example", "apk-backup.example", "plex.tv"};
    private static final char[] PASS = "changeit".toCharArray();
    private static SSLContext tls;
    private final Map<String, StubServer> hosts = new HashMap<>();

    public FixedHosts(int port) throws Exception { super(port, tls()); }

    /** Serves host (a name from NAMES) with the given stand-in. */
    public FixedHosts route(String host, StubServer s) { hosts.put(host, s); return this; }

    @Override protected void handle(HttpExchange ex) throws Exception {
        String h = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        StubServer s = hosts.get(h);
        if (s == null) send(ex, 421, "text/plain", ("no stand-in for " + h).getBytes());
        else s.handle(ex);
    }

    /** Key and trust for NAMES, one self-signed certificate per JVM. */
    public static synchronized SSLContext tls() throws Exception {
        if (tls != null) return tls;
        File dir = Files.createTempDirectory("stub-tls").toFile(), ks = new File(dir, "tls.p12");
        StringBuilder san = new StringBuilder();
        for (String n : NAMES) san.append(san.length() == 0 ? "SAN=" : ",").append("dns:").append(n);
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", "stub", "-keyalg", "EC", "-groupname", "secp256r1", "-validity", "2",
                "-dname", "CN=stub", "-ext", san.toString(), "-storetype", "PKCS12",
                "-keystore", ks.getPath(), "-storepass", new String(PASS), "-keypass", new String(PASS))
                .redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) throw new IOException("keytool: " + out);
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(ks)) { store.load(in, PASS); }
        ks.delete(); dir.delete();
        KeyManagerFactory km = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        km.init(store, PASS);
        TrustManagerFactory tm = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tm.init(store);
        SSLContext c = SSLContext.getInstance("TLS");
        c.init(km.getKeyManagers(), tm.getTrustManagers(), null);
        return tls = c;
    }

    /** Makes https connections opened in this JVM trust the stand-ins' certificate (and only it). */
    public static void trust() throws Exception {
        HttpsURLConnection.setDefaultSSLSocketFactory(tls().getSocketFactory());
    }
}
