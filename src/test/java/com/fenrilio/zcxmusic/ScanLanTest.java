package com.fenrilio.zcxmusic;

import static org.junit.Assert.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * scanLan connects to every address of the machine's /24 on seven ports, so it runs only in a network
 * namespace this test makes (iproute2, as root): the app's JVM in one namespace, a LAN peer with two
 * service ports open in another, joined by a veth pair and nothing else. The part that scans
 * (InNamespace, left out of the normal run as a nested class) first checks that it is inside that namespace.
 */
public class ScanLanTest {
    static final String NET = "10.231.7.";

    @Test public void findsTheOneServerOfItsNetworkWithItsType() throws Exception {
        String ns = "zcxlan" + ProcessHandle.current().pid(), app = ns + "a", peer = ns + "b";
        File log = new File("target/scanlan.log");
        Process host = null;
        try {
            ip("netns add " + app, "netns add " + peer, "link add lanA netns " + app + " type veth peer name lanB netns " + peer,
               "-n " + app + " addr add " + NET + "1/24 dev lanA", "-n " + peer + " addr add " + NET + "2/24 dev lanB",
               "-n " + app + " link set lanA up", "-n " + peer + " link set lanB up", "-n " + app + " link set lo up");
            host = java(peer, ScanLanTest.class.getName(), "8096", "4533").start();
            assertEquals("ready", new BufferedReader(new InputStreamReader(host.getInputStream())).readLine());
            Process run = java(app, "org.junit.runner.JUnitCore", InNamespace.class.getName())
                .redirectErrorStream(true).redirectOutput(log).start();
            if (!run.waitFor(5, TimeUnit.MINUTES)) run.destroyForcibly();
            String out = new String(Files.readAllBytes(log.toPath()));
            assertEquals(out.substring(Math.max(0, out.length() - 3000)), 0, run.waitFor());
        } finally {
            if (host != null) host.destroyForcibly();
            ip("netns del " + app, "netns del " + peer);
        }
    }

    static void ip(String... cmds) throws Exception {
        for (String c : cmds) {
            Process p = new ProcessBuilder(("ip " + c).split(" ")).redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes());
            if (p.waitFor() != 0 && !c.startsWith("netns del")) throw new IOException("ip " + c + ": " + out);
        }
    }

    /** java with this JVM's options and class path, started in namespace ns. */
    static ProcessBuilder java(String ns, String... args) {
        List<String> cmd = new ArrayList<>(Arrays.asList("ip", "netns", "exec", ns, System.getProperty("java.home") + "/bin/java"));
        cmd.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
        cmd.addAll(Arrays.asList("-Dzcx.netns=" + ns, "-cp", System.getProperty("java.class.path")));
        cmd.addAll(Arrays.asList(args));
        return new ProcessBuilder(cmd);
    }

    /** The LAN peer: accepts connections on the given ports (as a music server's ports look to scanLan); ends with its parent. */
    public static void main(String[] ports) throws Exception {
        for (String p : ports) {
            ServerSocket s = new ServerSocket(Integer.parseInt(p));
            new Thread(() -> { try { while (true) s.accept().close(); } catch (IOException e) { /* closed */ } }).start();
        }
        System.out.println("ready");
        System.in.read();
        System.exit(0);
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(shadows = RecordingWebView.class)
    public static class InNamespace {
        @Test public void scanLan() throws Exception {
            assertEquals("not in the test's own network namespace", Files.getAttribute(Paths.get("/run/netns/" + System.getProperty("zcx.netns")), "unix:ino"),
                Files.getAttribute(Paths.get("/proc/self/ns/net"), "unix:ino"));
            JSONObject r = Page.start().call("scanLan", null, 120_000);
            assertEquals(r.toString(), NET + "1 true 253", r.get("ip") + " " + r.get("full") + " " + r.get("scanned"));
            JSONArray d = r.getJSONArray("devices");
            assertEquals(d.toString(), 1, d.length());
            assertEquals("navidrome http://" + NET + "2:4533", d.getJSONObject(0).get("type") + " " + d.getJSONObject(0).get("url"));
        }
    }
}
