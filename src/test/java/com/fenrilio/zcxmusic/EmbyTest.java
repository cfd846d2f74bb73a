package com.fenrilio.zcxmusic;

import static com.fenrilio.zcxmusic.Music.api;
import static com.fenrilio.zcxmusic.SubsonicTest.login;
import static java.util.Arrays.asList;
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

import stubs.EmbyStub;

/** Jellyfin and Emby through the page's calls, against stubs/EmbyStub. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class EmbyTest {
    static EmbyStub jf, emby;

    @BeforeClass public static void serve() throws Exception {
        File root = SubsonicTest.library();
        jf = new EmbyStub(0, root, "ann", "pw1", false);
        emby = new EmbyStub(0, root, "ann", "pw1", true);
    }

    @AfterClass public static void stop() { jf.close(); emby.close(); }

    @Test public void logsInByTypeAndByDetection() throws Exception {
        Page page = Page.start();
        assertEquals("jellyfin", login(page, jf, "jellyfin", "pw1").getString("server"));
        assertEquals("emby", login(page, emby, "", "pw1").getString("server"));
        assertTrue(ServerAdapter.active() instanceof EmbyAdapter);
        JSONObject bad = login(page, jf, "jellyfin", "nope");
        assertFalse(bad.optBoolean("ok"));
        assertTrue(bad.toString(), bad.getString("error").startsWith("Jellyfin：用户名或密码错误"));
        // the next start restores the last account that logged in, with its token
        api(Page.start(), "getAlbumList2", "type", "newest");
        assertEquals("emby", ServerAdapter.active().type());
    }

    @Test public void browsesStarsStreamsAndReadsLyrics() throws Exception {
        Page page = Page.start();
        login(page, jf, "jellyfin", "pw1");
        String one = SubsonicTest.browse(page, jf.lib).getJSONObject(0).getString("id");
        assertTrue(jf.favorites.isEmpty());
        assertEquals("Hello\nWorld", api(page, "getLyrics", "id", one, "artist", "Band", "title", "One").getJSONObject("lyrics").getString("value"));
        api(page, "scrobble", "id", one);
        assertEquals(asList(one), jf.played);
    }

    @Test public void editsPlaylists() throws Exception {
        Page page = Page.start();
        login(page, jf, "jellyfin", "pw1");
        String one = null, liveOne = null, two = null;
        for (stubs.Library.Song x : jf.lib.songs.values())
            if (x.title.equals("Two")) two = x.id; else if (x.album.equals("Live")) liveOne = x.id; else one = x.id;
        api(page, "createPlaylist", "name", "Mix");
        String pid = api(page, "getPlaylists").getJSONObject("playlists").getJSONArray("playlist").getJSONObject(0).getString("id");
        for (String id : new String[]{one, liveOne, two}) api(page, "updatePlaylist", "playlistId", pid, "songIdToAdd", id);
        EmbyStub.Playlist pl = jf.playlists.get(pid);
        assertEquals(asList(one, liveOne, two), pl.songs);

        api(page, "updatePlaylist", "playlistId", pid, "songIndexToRemove", 2, "songIdToRemove", two);
        assertEquals(asList(one, liveOne), pl.songs);

        assertEquals(1, api(page, "dedupePlaylist", "playlistId", pid).getInt("removed"));
        assertEquals(asList(one), pl.songs);

        JSONArray mirror = Music.present(one).put(new JSONObject().put("id", one).put("title", "One").put("artist", "Band").put("duration", 1))
            .put(new JSONObject().put("id", two).put("title", "Two").put("artist", "Band").put("duration", 1));
        JSONObject r = api(page, "syncPlaylist", "playlistId", pid, "songs", mirror);
        assertEquals(r.toString(), 1, r.getInt("added"));
        assertFalse(r.getBoolean("more"));
        assertEquals(asList(one, two), pl.songs);
    }
}
