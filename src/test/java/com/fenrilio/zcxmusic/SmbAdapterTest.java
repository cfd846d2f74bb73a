/*
 * Tests the SMB server type end to end against the smbd from Samba. Class setup writes two WAVs
 * and a cue sheet into smbtest/Album. One test logs in at smbtest, lists Album through the api
 * call, and compares the streamed bytes and the cue text with the files. The other checks that a
 * wrong password's error carries the server's reason.
 */
package com.fenrilio.zcxmusic;

import static org.junit.Assert.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class SmbAdapterTest {
    /**
     * Lies under smbtest, the folder login points at, so the album's id relative to the login is
     * "Album".
     */
    static File album;

    @BeforeClass public static void share() throws Exception {
        album = new File(Samba.start(), "smbtest/Album");
        Wav.write(new File(album, "01 One.wav"), 0.5);
        Wav.write(new File(album, "02 Two.wav"), 0.5);
        // The cue sheet names only the first WAV; the test later checks that the read-back text
        // starts with that FILE line.
        Files.write(new File(album, "Album.cue").toPath(),
            "FILE \"01 One.wav\" WAVE\n  TRACK 01 AUDIO\n    INDEX 01 00:00:00\n".getBytes(StandardCharsets.UTF_8));
    }

    @Test public void logsInListsAndReadsThroughTheProxy() throws Exception {
        Page page = Page.start();
        JSONObject r = page.call("login", "url", Samba.url("smbtest"), "user", Samba.USER, "pass", Samba.PASS, "type", "smb");
        assertTrue(r.toString(), r.optBoolean("ok"));
        assertEquals("smb", r.getString("server"));

        JSONObject api = Music.api(page, "getMusicDirectory", "id", "Album");
        JSONArray child = api.getJSONObject("directory").getJSONArray("child");
        // The folder holds three files, yet two children are expected: the cue sheet must not be
        // listed as a song.
        assertEquals(api.toString(), 2, child.length());
        JSONObject song = child.getJSONObject(0);
        assertEquals("01 One", song.getString("title"));
        assertEquals("wav", song.getString("suffix"));

        ServerAdapter sa = ServerAdapter.active();
        // The stream URL is fetched over HTTP, so the bytes pass through the adapter's proxy and
        // must equal the file byte for byte.
        byte[] wav = Http.bytes(sa.streamUrl(song.getString("id")));
        assertArrayEquals(Files.readAllBytes(new File(album, "01 One.wav").toPath()), wav);
        // The cue path is given relative to the login folder, like the directory id above.
        assertTrue(sa.readCueText("Album/Album.cue").startsWith("FILE \"01 One.wav\""));
    }

    @Test public void wrongPasswordShowsTheReason() throws Exception {
        Page page = Page.start();
        JSONObject r = page.call("login", "url", Samba.url("smbtest"), "user", Samba.USER, "pass", "nope", "type", "smb");
        assertFalse(r.optBoolean("ok"));
        assertTrue(r.toString(), r.optString("error").contains("Logon failure"));
    }
}
