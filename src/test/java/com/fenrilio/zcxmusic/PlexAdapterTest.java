package com.fenrilio.zcxmusic;

import static org.junit.Assert.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

import stubs.FixedHosts;
import stubs.PlexStub;
import stubs.PlexTvStub;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class PlexAdapterTest {
    static File root;
    static PlexStub plex;

    @BeforeClass public static void up() throws Exception { root = Music.folder(); plex = new PlexStub(0, root, "plex-token-1"); }
    @AfterClass public static void down() { plex.close(); }

    /** The token goes in the password field; an empty user keeps login off plex.tv. */
    static Page login() throws Exception {
        Page p = Page.start();
        JSONObject r = p.call("login", "url", plex.base(), "user", "", "pass", plex.token, "type", "plex");
        assertTrue(r.toString(), r.optBoolean("ok"));
        assertEquals("Plex stand-in", r.getString("name"));
        return p;
    }

    @Test public void refusesAWrongToken() throws Exception {
        JSONObject r = Page.start().call("login", "url", plex.base(), "user", "", "pass", "nope", "type", "plex");
        assertFalse(r.optBoolean("ok"));
        assertTrue(r.toString(), r.optString("error").startsWith("Plex：Plex 认证失败"));
    }

    /** A user name and password are traded at plex.tv (its stand-in on 443) for the token the server takes. */
    @Test public void signsInAtPlexTvWithUserAndPassword() throws Exception {
        FixedHosts.trust();
        try (PlexTvStub tv = new PlexTvStub(0, "ada@example.com", "s3cret", plex.token);
             FixedHosts web = new FixedHosts(443).route("plex.tv", tv)) {
            JSONObject bad = Page.start().call("login", "url", plex.base(), "user", "ada@example.com", "pass", "wrong", "type", "plex");
            assertFalse(bad.optBoolean("ok"));
            assertTrue(bad.toString(), bad.optString("error").startsWith("Plex：Plex 认证失败"));
            Page p = Page.start();
            JSONObject r = p.call("login", "url", plex.base(), "user", "ada@example.com", "pass", "s3cret", "type", "plex");
            assertTrue(r.toString(), r.optBoolean("ok"));
            assertEquals(2, Music.api(p, "getAlbumList2", "type", "alphabeticalByName").getJSONObject("albumList2").getJSONArray("album").length());
        }
    }

    @Test public void browsesAlbumsArtistsSearchCoverAndStream() throws Exception {
        Page p = login();
        JSONObject album = Music.firstAlbum(p, "alphabeticalByName");
        JSONObject dawn = album.getJSONArray("song").getJSONObject(0);

        Music.artistsAndSearch(p);

        assertArrayEquals(Files.readAllBytes(new File(root, "Alpha/First Light/cover.jpg").toPath()), Music.cover(p, dawn.getString("coverArt")));
        assertArrayEquals(Files.readAllBytes(new File(root, "Alpha/First Light/01 Dawn.wav").toPath()),
            Http.bytes(ServerAdapter.active().streamUrl(dawn.getString("id"))));
    }

    @Test public void playlistAddRemoveAndStar() throws Exception {
        String pid = plex.playlist("Mix");
        Page p = login();
        String noon = Music.playlistAddAndRemoveNoon(p, pid);

        Music.api(p, "star", "id", noon);
        JSONArray starred = Music.api(p, "getStarred2").getJSONObject("starred2").getJSONArray("song");
        assertEquals(1, starred.length());
        assertTrue(starred.getJSONObject(0).getBoolean("starred"));
        Music.api(p, "unstar", "id", noon);
        assertEquals(0, Music.api(p, "getStarred2").getJSONObject("starred2").getJSONArray("song").length());
    }

    /** ServerAdapter.restore gives the saved account only its token: the section and machine id must still be found. */
    @Test public void restoredAccountBrowsesAndEditsPlaylists() throws Exception {
        String pid = plex.playlist("Later");
        String dusk = Music.api(login(), "search3", "query", "dusk").getJSONObject("searchResult3").getJSONArray("song").getJSONObject(0).getString("id");
        Page next = Page.start();
        Music.api(next, "updatePlaylist", "playlistId", pid, "songIdToAdd", dusk);
        JSONObject r = Music.api(next, "getAlbumList2", "type", "alphabeticalByName");
        assertEquals(2, r.getJSONObject("albumList2").getJSONArray("album").length());
    }
}
