package com.fenrilio.zcxmusic;

import static org.junit.Assert.*;

import android.net.Uri;
import android.webkit.WebResourceResponse;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class FolderMediaTest {
    @Test public void scanServerCuesFindsCueAudioCoverAndLyricsAndReadTextFileReadsThem() throws Exception {
        File root = new File(Samba.start(), "cuetest"), live = new File(root, "Live");
        String cue = "TITLE \"现场\"\nFILE \"Concert.wav\" WAVE\n  TRACK 01 AUDIO\n    INDEX 01 00:00:00\n";
        String lrc = "[00:00.50]第一句\n";
        Wav.write(new File(live, "Concert.wav"), 0.3);
        Files.write(new File(live, "Live.cue").toPath(), cue.getBytes(StandardCharsets.UTF_8));
        Wav.write(new File(live, "Bonus.wav"), 0.6);                 // larger, but not the one the cue names
        byte[] jpg = CoverCacheTest.image("jpg");
        Files.write(new File(live, "cover.jpg").toPath(), jpg);
        Files.write(new File(live, "Live.lrc").toPath(), lrc.getBytes(StandardCharsets.UTF_8));
        Wav.write(new File(root, "Plain/01 Song.wav"), 0.2);
        Page page = Page.start();
        assertTrue(page.call("login", "url", Samba.url("cuetest"), "user", Samba.USER, "pass", Samba.PASS, "type", "smb").optBoolean("ok"));

        JSONObject r = page.call("scanServerCues", "folderId", "Live");
        assertTrue(r.toString(), r.optBoolean("found"));
        assertEquals(cue, r.getString("cueText"));
        assertEquals("Concert.wav", r.getString("audioName"));
        assertArrayEquals(Files.readAllBytes(new File(live, "Concert.wav").toPath()), Http.bytes(r.getString("audioUrl")));
        assertEquals(lrc, r.getString("lyricText"));
        WebResourceResponse img = DevAssets.serve(page.activity, Uri.parse(page.bridge.cover(r.getString("coverArt"), 300)));
        assertEquals("image/jpeg", img.getMimeType());
        assertArrayEquals(jpg, img.getData().readAllBytes());
        assertEquals(lrc, page.call("readTextFile", "id", "Live/Live.lrc").getString("text"));

        r = page.call("scanServerCues", "folderId", "Plain");
        assertFalse(r.toString(), r.optBoolean("found", true));
    }
}
