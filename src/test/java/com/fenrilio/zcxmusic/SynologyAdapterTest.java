/*
 * Tests the Synology server type against a SynologyStub serving the folder from Music.folder().
 * login is a shared helper that checks the server name and diag text before returning the page.
 * Browsing forces expired sessions between calls to exercise the adapter's re-login and retry.
 * Playlist editing reuses the Music helpers shared with other server tests.
 */
package com.fenrilio.zcxmusic;

import static org.junit.Assert.*;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

import stubs.SynologyStub;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class SynologyAdapterTest {
    static File root;
    static SynologyStub dsm;

    /**
     * The stub listens on a free port. Its credentials are read back through dsm.user and
     * dsm.pass, so the tests never repeat them.
     */
    @BeforeClass public static void up() throws Exception { root = Music.folder(); dsm = new SynologyStub(0, root, "admin", "s3cret"); }
    @AfterClass public static void down() { dsm.close(); }

    static Page login() throws Exception {
        Page p = Page.start();
        JSONObject r = p.call("login", "url", dsm.base(), "user", dsm.user, "pass", dsm.pass, "type", "synology");
        assertTrue(r.toString(), r.optBoolean("ok"));
        // The expected diag reports 3 songs in the stub's library.
        assertEquals("synology|曲库 3 首", r.getString("server") + "|" + r.getString("diag"));
        return p;
    }

    @Test public void refusesAWrongPassword() throws Exception {
        JSONObject r = Page.start().call("login", "url", dsm.base(), "user", dsm.user, "pass", "nope", "type", "synology");
        assertFalse(r.optBoolean("ok"));
        // The error prefix is compared exactly, so any change to its wording breaks this test.
        assertTrue(r.toString(), r.optString("error").startsWith("群晖音乐：用户名或密码错误"));
    }

    @Test public void browsesAlbumsArtistsSearchCoverAndStream() throws Exception {
        Page p = login();
        // The first album by name is by Alpha; its first song, Dawn, is streamed at the end of the
        // test.
        JSONObject album = Music.firstAlbum(p, "alphabeticalByName");
        assertEquals("Alpha", album.getString("artist"));
        JSONObject dawn = album.getJSONArray("song").getJSONObject(0);

        dsm.expireSessions();   // the next call is refused with code 119 and the adapter logs in again
        // The first of the helper's calls meets the expired session, and every later one must
        // succeed on the new login.
        Music.artistsAndSearch(p);

        dsm.expireSessions();   // the cover is refused once; its retry must carry the new sid
        // Comparing bytes with the file on disk shows the cover's retry returned the image rather
        // than an error body.
        assertArrayEquals(Files.readAllBytes(new File(root, "Alpha/First Light/cover.jpg").toPath()), Music.cover(p, album.getString("coverArt")));
        assertArrayEquals(Files.readAllBytes(new File(root, "Alpha/First Light/01 Dawn.wav").toPath()),
            Http.bytes(ServerAdapter.active().streamUrl(dawn.getString("id"))));
    }

    @Test public void playlistCreateAddAndRemove() throws Exception {
        Page p = login();
        String pid = Music.api(p, "createPlaylist", "name", "Mix").getJSONObject("playlist").getString("id");
        // The name check after the helper's add and remove shows the edits left the playlist
        // itself intact.
        Music.playlistAddAndRemoveNoon(p, pid);
        assertEquals("Mix", Music.api(p, "getPlaylist", "id", pid).getJSONObject("playlist").getString("name"));
    }
}
