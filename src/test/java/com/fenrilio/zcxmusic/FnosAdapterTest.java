package com.fenrilio.zcxmusic;

import static org.junit.Assert.*;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import stubs.FnosStub;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class FnosAdapterTest {
    static File root;
    static FnosStub fnos;

    @BeforeClass public static void up() throws Exception { root = Music.folder(); fnos = new FnosStub(0, root, "admin", "s3cret"); }
    @AfterClass public static void down() { fnos.close(); }

    static Page login() throws Exception {
        Page p = Page.start();
        JSONObject r = p.call("login", "url", fnos.base(), "user", fnos.user, "pass", fnos.pass, "type", "fnos");
        assertTrue(r.toString(), r.optBoolean("ok"));
        assertEquals("fnos", r.getString("server"));
        return p;
    }

    @Test public void refusesAWrongPassword() throws Exception {
        JSONObject r = Page.start().call("login", "url", fnos.base(), "user", fnos.user, "pass", "nope", "type", "fnos");
        assertFalse(r.optBoolean("ok"));
        assertTrue(r.toString(), r.optString("error").startsWith("飞牛音乐：账号或密码错误"));
    }

    @Test public void browsesAlbumsArtistsSearchLyricsCoverAndStream() throws Exception {
        Page p = login();
        JSONObject album = Music.firstAlbum(p, "newest");
        assertEquals("Alpha", album.getString("artist"));
        JSONObject dawn = album.getJSONArray("song").getJSONObject(0);

        Music.artistsAndSearch(p);
        assertEquals(Music.LRC, Music.api(p, "getLyrics", "id", dawn.getString("id")).getJSONObject("lyrics").getString("value"));

        assertArrayEquals(Files.readAllBytes(new File(root, "Alpha/First Light/cover.jpg").toPath()), Music.cover(p, dawn.getString("coverArt")));
        DataSource in = FnosAdapter.streamFactory(p.activity, new DefaultHttpDataSource.Factory()).createDataSource();
        in.open(new DataSpec(Uri.parse(ServerAdapter.active().streamUrl(dawn.getString("id")))));
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf, 0, buf.length)) > 0; ) got.write(buf, 0, n);
        in.close();
        assertArrayEquals(Files.readAllBytes(new File(root, "Alpha/First Light/01 Dawn.wav").toPath()), got.toByteArray());
    }

    @Test public void playlistAddRemoveStarAndExpiredLogin() throws Exception {
        String pid = fnos.playlist("Mix");
        Page p = login();
        String noon = Music.playlistAddAndRemoveNoon(p, pid);
        assertEquals("Mix", Music.api(p, "getPlaylist", "id", pid).getJSONObject("playlist").getString("name"));

        fnos.expireTokens();   // refused with the expired code: the adapter logs in again
        Music.api(p, "star", "id", noon);
        JSONArray starred = Music.api(p, "getStarred2").getJSONObject("starred2").getJSONArray("song");
        assertEquals("Noon", starred.getJSONObject(0).getString("title"));
        Music.api(p, "unstar", "id", noon);
        assertEquals(0, Music.api(p, "getStarred2").getJSONObject("starred2").getJSONArray("song").length());
    }
}
