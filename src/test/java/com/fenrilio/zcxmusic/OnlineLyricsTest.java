package com.fenrilio.zcxmusic;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.FixedHosts;
import stubs.LyricStub;

/** lyricMatch / lyricGet against the stand-in of NetEase, QQ Music and LRCLIB at their fixed hosts. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class OnlineLyricsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test public void everySourceFindsTheSongAndGivesItsLrc() throws Exception {
        File dir = tmp.newFolder();
        String lrc = "[ti:Morning Tide]\n[ar:Ada Lark]\n[al:Harbour]\n[length:03:25]\n[00:01.00]潮水来了\n[00:05.50]Second line\n";
        Files.write(new File(dir, "Ada Lark - Morning Tide.lrc").toPath(), lrc.getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "Ben Roe - Night Bus.lrc").toPath(), "[00:01.00]x\n".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "Cam Dee - Still Air.lrc").toPath(), "[ti:Still Air]\n[ar:Cam Dee]\nNo clock\nhere\n".getBytes(StandardCharsets.UTF_8));
        FixedHosts.trust();
        try (LyricStub ly = new LyricStub(0, dir);
             FixedHosts web = new FixedHosts(443).route("music.163.com", ly).route("u.y.qq.com", ly)
                     .route("c.y.qq.com", ly).route("lrclib.net", ly)) {
            Page p = Page.start();
            for (int server = 1; server <= 3; server++) {
                JSONObject m = p.call("lyricMatch", "server", server, "query", "Morning Tide Ada Lark");
                assertEquals(m.toString(), 1, m.getInt("count"));
                JSONObject c = m.getJSONArray("candidates").getJSONObject(0);
                assertEquals("Morning Tide", c.getString("name"));
                assertEquals("Ada Lark", c.getString("artists"));
                JSONObject g = p.call("lyricGet", "id", c.getString("id"));
                assertTrue(c + " " + g, g.getBoolean("ok"));
                assertEquals(lrc, g.getString("lrc"));
            }
            // LRCLIB's unsynced lyric (syncedLyrics null) comes as its plain text
            String still = p.call("lyricMatch", "server", 3, "query", "Still Air Cam Dee").getJSONArray("candidates").getJSONObject(0).getString("id");
            assertEquals("No clock\nhere", p.call("lyricGet", "id", still).getString("lrc"));
            JSONObject none = p.call("lyricMatch", "server", 2, "query", "Nobody Sings This");
            assertTrue(none.getBoolean("ok"));
            assertEquals(0, none.getInt("count"));
        }
    }
}
