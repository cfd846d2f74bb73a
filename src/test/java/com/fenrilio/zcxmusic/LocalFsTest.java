package com.fenrilio.zcxmusic;

import static org.junit.Assert.*;

import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class LocalFsTest {
    static String names(JSONObject listing) throws Exception {
        StringBuilder b = new StringBuilder();
        JSONArray es = listing.getJSONArray("entries");
        for (int i = 0; i < es.length(); i++) b.append(es.getJSONObject(i).getString("name")).append(es.getJSONObject(i).getBoolean("isDir") ? "/ " : " ");
        return b.toString().trim();
    }

    @Test public void browsesAFolderOfTheStorageAndPlaysItsSongs() throws Exception {
        File album = new File(Environment.getExternalStorageDirectory(), "Music/Album");
        Wav.write(new File(album, "02 Two.wav"), 0.2);
        Wav.write(new File(album, "01 One.flac"), 0.2);
        Wav.write(new File(album, "CD2/03 Three.wav"), 0.2);
        Files.write(new File(album, "notes.txt").toPath(), new byte[1]);
        Page p = Page.start();

        JSONObject r = p.call("localBrowse", "key", album.getPath());
        assertEquals(r.toString(), "CD2/ 01 One.flac 02 Two.wav", names(r));
        assertEquals(album.getParent(), r.getString("parent"));
        JSONObject songs = p.call("localFolderSongs", "key", album.getPath());
        JSONObject one = songs.getJSONArray("songs").getJSONObject(0);
        assertEquals(2, songs.getJSONArray("songs").length());
        assertEquals("01 One", one.getString("title"));
        assertEquals("flac", one.getString("suffix"));
        assertTrue(one.getString("url"), one.getString("url").startsWith("file:///"));
        assertEquals(3, p.call("localFolderSongs", "key", album.getPath(), "recursive", true).getJSONArray("songs").length());

        Wav.write(new File(album, "04 Four.wav"), 0.2);           // cached until the app comes back to the front
        assertEquals(3, p.call("localBrowse", "key", album.getPath()).getJSONArray("entries").length());
        p.controller.pause().resume();
        assertEquals(4, p.call("localBrowse", "key", album.getPath()).getJSONArray("entries").length());

        JSONObject gone = p.call("localBrowse", "key", album.getPath() + "/nope");
        assertFalse(gone.optBoolean("ok"));
        assertTrue(gone.toString(), gone.getString("error").contains("nope"));
    }

    @Test public void aPickedTreeIsKeptListedAndBrowsed() throws Exception {
        Host.Docs.root = Files.createTempDirectory("docs").toFile();
        Wav.write(new File(Host.Docs.root, "Music/Live|2020/01 Intro.wav"), 0.2);
        Wav.write(new File(Host.Docs.root, "Music/02 Song.wav"), 0.2);
        Robolectric.setupContentProvider(Host.Docs.class, Host.Docs.AUTH);
        Page p = Page.start();

        assertEquals(JsBridge.REQ_FS_TREE, Host.pick(p, "localPickTree", "pick", Host.Docs.tree("Music")).requestCode);
        String key = Host.answer("pick").getString("key");

        JSONObject roots = p.call("localBrowse", "key", "");
        assertTrue(roots.toString(), roots.toString().contains(JSONObject.quote(key)));
        assertTrue(roots.toString(), roots.toString().contains(JSONObject.quote(Environment.getExternalStorageDirectory().getPath())));
        JSONObject r = p.call("localBrowse", "key", key);
        assertEquals(r.toString(), "Live|2020/ 02 Song.wav", names(r));
        String live = r.getJSONArray("entries").getJSONObject(0).getString("key");
        assertEquals(key, p.call("localBrowse", "key", live).getString("parent"));
        JSONArray songs = p.call("localFolderSongs", "key", key, "recursive", true).getJSONArray("songs");
        assertEquals(songs.toString(), 2, songs.length());
        String url = songs.getJSONObject(1).getString("url");
        try (InputStream in = p.activity.getContentResolver().openInputStream(Uri.parse(url))) {
            assertArrayEquals(Files.readAllBytes(new File(Host.Docs.root, "Music/02 Song.wav").toPath()), in.readAllBytes());
        }

        Host.pick(p, "localPickTree", "back", null);
        assertTrue(Host.answer("back").optBoolean("canceled"));

        p.call("localGrantAll");
        Host.opened(p, Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, "package:" + p.activity.getPackageName());
    }
}
