/*
 * Runs the Subsonic and Navidrome server types through the page's login and api calls. It uses two
 * SubsonicStub servers over one on-disk library, one flagged as Navidrome. Setup builds the
 * library once per class. Each login switches ServerAdapter.active(), and browse is a shared walk
 * (album list, album, search, star, stream) run after a login. The stubs' lib, starred and
 * playlists are read directly to check what the adapter actually sent.
 */
package com.fenrilio.zcxmusic;

import static com.fenrilio.zcxmusic.Music.api;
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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubs.StubServer;
import stubs.SubsonicStub;

/** Subsonic and Navidrome through the page's calls, against stubs/SubsonicStub. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class SubsonicTest {
    /**
     * Both stubs listen on a free port (0) and serve the same root for user ann with pw1. Only nd
     * has the Navidrome flag, which editsPlaylists reads back as s.navidrome.
     */
    static SubsonicStub nd, sub;

    /** Band/Album/{01 One, 02 Two} with cover and lyrics, and Band/Live/01 One (a copy of the same song). */
    static File library() throws Exception {
        // Live/01 One is a second copy of Album's first song, so two songs titled One exist on
        // different albums; editsPlaylists relies on this for its dedupe.
        File root = Files.createTempDirectory("lib").toFile(), al = new File(root, "Band/Album"), live = new File(root, "Band/Live");
        live.mkdirs(); al.mkdirs();
        for (File f : new File[]{new File(al, "01 One.wav"), new File(al, "02 Two.wav"), new File(live, "01 One.wav")})
            Files.write(f.toPath(), Wav.bytes(1, 8000, 1));
        // Two timed lines; getLyrics is expected to return only their text joined by a newline:
        // "Hello\nWorld".
        Files.write(new File(al, "01 One.lrc").toPath(), "[00:00.00]Hello\n[00:00.50]World\n".getBytes(StandardCharsets.UTF_8));
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(4, 4, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", new File(al, "cover.jpg"));
        return root;
    }

    @BeforeClass public static void serve() throws Exception {
        File root = library();
        nd = new SubsonicStub(0, root, "ann", "pw1", true);
        sub = new SubsonicStub(0, root, "ann", "pw1", false);
    }

    @AfterClass public static void stop() { nd.close(); sub.close(); }

    /**
     * Passing "" as type leaves detection to the app (used at 410).
     */
    static JSONObject login(Page p, StubServer s, String type, String pass) throws Exception {
        return p.call("login", "url", s.base(), "user", "ann", "pass", pass, "type", type);
    }

    /** Album list → Album → Two, search3 finds Two, Two starred and unstarred, Two's stream bytes; returns Album's songs. */
    static JSONArray browse(Page page, stubs.Library lib) throws Exception {
        // Sorted by name, "Album" comes before "Live", so the first album is Album, whose second
        // song is Two.
        JSONArray albums = api(page, "getAlbumList2", "type", "alphabeticalByName", "size", 20).getJSONObject("albumList2").getJSONArray("album");
        assertEquals("Album", albums.getJSONObject(0).getString("name"));
        JSONArray songs = api(page, "getAlbum", "id", albums.getJSONObject(0).getString("id")).getJSONObject("album").getJSONArray("song");
        assertEquals("Two", songs.getJSONObject(1).getString("title"));
        String two = songs.getJSONObject(1).getString("id");
        // A search for "two" must return Two as its first song.
        assertEquals(two, api(page, "search3", "query", "two").getJSONObject("searchResult3").getJSONArray("song").getJSONObject(0).getString("id"));
        api(page, "star", "id", two);
        // After star, getStarred2 must list Two; unstar follows so the stub's starred set ends
        // empty, as 423 checks.
        assertEquals(two, api(page, "getStarred2").getJSONObject("starred2").getJSONArray("song").getJSONObject(0).getString("id"));
        api(page, "unstar", "id", two);
        // lib.songs maps a song id to its source file, so the proxied stream is compared with the
        // exact bytes on disk.
        assertArrayEquals(Files.readAllBytes(lib.songs.get(two).file.toPath()), Http.bytes(ServerAdapter.active().streamUrl(two)));
        return songs;
    }

    @Test public void logsInByTypeAndByDetection() throws Exception {
        Page page = Page.start();
        assertEquals("navidrome", login(page, nd, "navidrome", "pw1").getString("server"));
        assertEquals("subsonic", login(page, sub, "subsonic", "pw1").getString("server"));
        // With no type given, detection must still pick Navidrome for nd.
        assertEquals("navidrome", login(page, nd, "", "pw1").getString("server"));
        JSONObject bad = login(page, sub, "subsonic", "nope");
        assertFalse(bad.optBoolean("ok"));
        // The prefix includes a full-width colon and must match exactly.
        assertTrue(bad.toString(), bad.getString("error").startsWith("Subsonic：Wrong username or password"));
        // the next start restores the last account that logged in
        api(Page.start(), "getAlbumList2", "type", "newest");
        // The failed subsonic login does not count: a new start restores nd, the last account that
        // logged in successfully.
        assertEquals("navidrome", ServerAdapter.active().type());
    }

    @Test public void browsesStarsStreamsAndReadsLyrics() throws Exception {
        Page page = Page.start();
        login(page, nd, "navidrome", "pw1");
        browse(page, nd.lib);
        assertTrue(nd.starred.isEmpty());
        assertEquals("Hello\nWorld", api(page, "getLyrics", "artist", "Band", "title", "One").getJSONObject("lyrics").getString("value"));
        // 文件夹: the music folder → its index → Band → Album → the songs
        Object folder = api(page, "getMusicFolders").getJSONObject("musicFolders").getJSONArray("musicFolder").getJSONObject(0).get("id");
        // The first index's first artist is expected to be Band, the only artist in the library.
        String band = api(page, "getIndexes", "musicFolderId", folder).getJSONObject("indexes").getJSONArray("index")
            .getJSONObject(0).getJSONArray("artist").getJSONObject(0).getString("id");
        // Band's first child is expected to be the Album folder, ahead of Live.
        String album = api(page, "getMusicDirectory", "id", band).getJSONObject("directory").getJSONArray("child").getJSONObject(0).getString("id");
        JSONArray kids = api(page, "getMusicDirectory", "id", album).getJSONObject("directory").getJSONArray("child");
        assertEquals("Two", kids.getJSONObject(1).getString("title"));
    }

    /** Create, add, remove, dedupe and sync, on Navidrome (rebuilds, native backup) and on Subsonic (removal by index). */
    @Test public void editsPlaylists() throws Exception {
        Page page = Page.start();
        // The same sequence runs on both stubs; ids are taken from each stub's own lib.
        for (SubsonicStub s : new SubsonicStub[]{nd, sub}) {
            login(page, s, s.navidrome ? "navidrome" : "subsonic", "pw1");
            String one = null, liveOne = null, two = null;
            // Songs are sorted into the three ids by title Two, album Live, and the remaining One.
            for (stubs.Library.Song x : s.lib.songs.values())
                if (x.title.equals("Two")) two = x.id; else if (x.album.equals("Live")) liveOne = x.id; else one = x.id;
            String pid = api(page, "createPlaylist", "name", "Mix").getJSONObject("playlist").getString("id");
            for (String id : new String[]{one, liveOne, two}) api(page, "updatePlaylist", "playlistId", pid, "songIdToAdd", id);
            assertEquals(asList(one, liveOne, two), s.playlists.get(pid).songs);

            // Both the index (2, Two's place in [one, liveOne, two]) and the id are sent. One stub
            // removes by index and the other rebuilds the list, so either way Two must go.
            api(page, "updatePlaylist", "playlistId", pid, "songIndexToRemove", 2, "songIdToRemove", two);
            assertEquals(asList(one, liveOne), s.playlists.get(pid).songs);

            // liveOne is a copy of One on another album; dedupe counts it as the one duplicate and
            // keeps the first, leaving [one].
            assertEquals(1, api(page, "dedupePlaylist", "playlistId", pid).getInt("removed"));
            assertEquals(asList(one), s.playlists.get(pid).songs);

            // a copy of the playlist kept by the page: One is there (61 times), Two under an id the server no longer knows
            JSONArray mirror = Music.present(one).put(new JSONObject().put("id", one).put("title", "One").put("artist", "Band").put("duration", 1))
                .put(new JSONObject().put("id", "gone-2").put("title", "Two").put("artist", "Band").put("duration", 1));
            // The mirror's copies of One add nothing because One is already in the playlist.
            // gone-2 is unknown to the server, so it is matched to the server's Two through its
            // other fields (rebound) and added, giving [one, two].
            JSONObject r = api(page, "syncPlaylist", "playlistId", pid, "songs", mirror);
            assertEquals(r.toString(), 1, r.getInt("added"));
            assertEquals(r.toString(), 1, r.getInt("rebound"));
            assertFalse(r.getBoolean("more"));
            assertEquals(asList(one, two), s.playlists.get(pid).songs);
        }
    }
}
