/*
 * Runs one smbd per test JVM for the SMB tests. start writes a private smb.conf under a temp
 * folder, creates the Unix user and its Samba password, and launches smbd in the foreground. It
 * then waits until the port accepts a connection and publishes the share path in a system
 * property, so later calls and other sandboxes' copies reuse the running server. url builds the
 * address the tests pass to login and mvBrowse. It only reaches a server after start has returned.
 */
package com.fenrilio.zcxmusic;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Debian's Samba (smbd) on 127.0.0.1:1445 for the SMB tests: one share "music" over a temp folder,
 * user zcxtest. Started once per test JVM and stopped when it exits.
 */
final class Samba {
    static final int PORT = 1445;
    static final String USER = "zcxtest", PASS = "s3cret-Pw";
    /**
     * The "music" folder inside the temp folder. It is set on a fresh start and also when a path
     * is adopted from the system property.
     */
    static File share;
    /**
     * Null until this copy of the class has launched smbd itself. The early return at 46 depends
     * on it.
     */
    private static Process smbd;

    static synchronized File start() throws Exception {
        // A repeated call in the same class copy returns the same share without doing anything
        // else.
        if (smbd != null) return share;
        // Test classes with other shadows run in other Robolectric sandboxes, each with its own
        // copy of this class: the JVM-wide property keeps them on the one smbd.
        if (System.getProperty("zcx.samba.share") != null) return share = new File(System.getProperty("zcx.samba.share"));
        File d = Files.createTempDirectory("samba").toFile();
        share = new File(d, "music");
        // Every runtime directory the conf names (pid, lock, state, cache, private) lives under
        // the temp folder and is created here, before smbd or smbpasswd reads the conf.
        for (String s : new String[]{"music", "run", "lock", "state", "cache", "private"}) new File(d, s).mkdirs();
        File conf = new File(d, "smb.conf");
        String p = d.getAbsolutePath();
        // NT1 as the minimum protocol and ntlm auth accept older dialects and NTLM logons. smbd
        // listens only on lo at PORT, with netbios off. force user = root makes share access run
        // as root whatever the logged-in account's file rights.
        Files.write(conf.toPath(), ("[global]\n"
            + "server min protocol = NT1\nntlm auth = yes\nsmb ports = " + PORT + "\n"
            + "interfaces = lo\nbind interfaces only = yes\ndisable netbios = yes\n"
            + "pid directory = " + p + "/run\nlock directory = " + p + "/lock\n"
            + "state directory = " + p + "/state\ncache directory = " + p + "/cache\n"
            + "private dir = " + p + "/private\npassdb backend = tdbsam:" + p + "/private/passdb.tdb\n"
            + "log file = " + p + "/log.smbd\nload printers = no\nprinting = bsd\nprintcap name = /dev/null\n"
            + "[music]\npath = " + share.getAbsolutePath() + "\nread only = no\nguest ok = no\nforce user = root\n")
            .getBytes(StandardCharsets.UTF_8));
        // smbpasswd -a needs an existing system account, so the user is added only when id fails;
        // -M skips the home directory.
        run("sh", "-c", "id " + USER + " >/dev/null 2>&1 || useradd -M " + USER);
        // With -s, smbpasswd reads the password twice from stdin (new and confirm). Closing the
        // stream ends that input so the process can finish. Merged error output puts its message
        // into the exception.
        Process pw = new ProcessBuilder("smbpasswd", "-c", conf.getPath(), "-s", "-a", USER).redirectErrorStream(true).start();
        pw.getOutputStream().write((PASS + "\n" + PASS + "\n").getBytes(StandardCharsets.UTF_8));
        pw.getOutputStream().close();
        if (pw.waitFor() != 0) throw new IOException("smbpasswd: " + new String(pw.getInputStream().readAllBytes()));
        // --foreground keeps smbd as this child process, so the shutdown hook's destroyForcibly
        // ends it. Its output goes to smbd.out, which the failure at 76 reports.
        smbd = new ProcessBuilder("smbd", "--foreground", "--no-process-group", "-s", conf.getPath())
            .redirectErrorStream(true).redirectOutput(new File(d, "smbd.out")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> smbd.destroyForcibly()));
        // Polls up to 200 times, 50 ms apart: about 10 seconds plus connect time before giving up.
        for (int i = 0; i < 200; i++) {
            // The property is set only once the port answers, so another sandbox never adopts a
            // share without a listening server.
            try (Socket s = new Socket("127.0.0.1", PORT)) { System.setProperty("zcx.samba.share", share.getPath()); return share; }
            catch (IOException e) { Thread.sleep(50); }
        }
        throw new IOException("smbd did not start: " + new String(Files.readAllBytes(new File(d, "smbd.out").toPath())));
    }

    /** The share's address as a user types it. */
    static String url(String dir) { return "smb://127.0.0.1:" + PORT + "/music" + (dir.isEmpty() ? "" : "/" + dir); }

    /**
     * Runs a command with the JVM's own stdin/stdout/stderr and throws, naming the command, on any
     * non-zero exit.
     */
    private static void run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IOException(String.join(" ", cmd) + " failed");
    }
}
