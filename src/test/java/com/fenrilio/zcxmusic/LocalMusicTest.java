package com.fenrilio.zcxmusic;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.MediaStore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class LocalMusicTest {
    static Object asked;

    /** Waits for the permission question asked with code and answers it as Android does (dispatchActivityResult). */
    static void answer(Page p, int code, int result) throws Exception {
        ShadowActivity a = shadowOf(p.activity);
        ShadowActivity.PermissionsRequest r = Host.await(() -> a.getLastRequestedPermission() != asked
            && a.getLastRequestedPermission().requestCode == code ? a.getLastRequestedPermission() : null);
        asked = r;
        int[] res = new int[r.requestedPermissions.length];
        Arrays.fill(res, result);
        if (result == PERMISSION_GRANTED) shadowOf(p.activity.getApplication()).grantPermissions(r.requestedPermissions);
        a.internalCallDispatchActivityResult("@android:requestPermissions:", code, Activity.RESULT_OK, new Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", r.requestedPermissions)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", res));
    }

    static void song(String path, String title, String artist) {
        ContentValues v = new ContentValues();
        v.put("_data", path); v.put("title", title); v.put("artist", artist); v.put("album", "Album"); v.put("is_music", 1);
        v.put("duration", 200_000); v.put("mime_type", "audio/flac"); v.put("_display_name", new File(path).getName());
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v);
    }

    @Test public void localSongsAndFoldersWaitForThePermission() throws Exception {
        Robolectric.setupContentProvider(Host.Media.class, "media");
        song("/sdcard/Music/Album/01 One.flac", "One", "Ann");
        song("/sdcard/Music/Album/CD2/02 Two.flac", "Two", "Bob");
        song("/sdcard/Music/Other/03 Three.flac", "Three", "Cy");
        Page p = Page.start();

        answer(p, 1, PERMISSION_DENIED);                           // the start's notification/microphone question
        p.bridge.call("localDirs", "{\"_id\":\"no\"}");
        answer(p, 1002, PERMISSION_DENIED);
        assertTrue(Host.answer("no").toString(), Host.answer("no").optBoolean("denied"));

        p.bridge.call("localAudio", "{\"_id\":\"one\",\"dir\":\"/sdcard/Music/Album\",\"recursive\":false}");
        p.bridge.call("localDirs", "{\"_id\":\"dirs\"}");
        Thread.sleep(300);
        Page.idle(100);
        assertNull(Page.result("one"));                            // both wait for the one question's answer
        assertNull(Page.result("dirs"));
        answer(p, 1002, PERMISSION_GRANTED);
        JSONArray one = Host.answer("one").getJSONArray("songs");
        assertEquals(one.toString(), 1, one.length());
        JSONObject s = one.getJSONObject(0);
        assertEquals("One|Ann|200|flac|audio/flac", s.get("title") + "|" + s.get("artist") + "|" + s.get("duration") + "|" + s.get("suffix") + "|" + s.get("contentType"));
        assertTrue(s.getString("url"), s.getString("url").startsWith("content://media/"));
        JSONArray dirs = Host.answer("dirs").getJSONArray("dirs");
        assertEquals(dirs.toString(), 3, dirs.length());
        assertEquals("CD2", dirs.getJSONObject(1).get("name"));

        assertEquals(2, p.call("localAudio", "dir", "/sdcard/Music/Album").getJSONArray("songs").length());
        assertEquals("Two", p.call("localAudio", "q", "tw").getJSONArray("songs").getJSONObject(0).get("title"));
    }

    @Test public void scanCuesMatchesEachSheetWithItsAudio() throws Exception {
        File root = Host.Docs.root = Files.createTempDirectory("docs").toFile();
        cue(root, "A/A.cue", "A.wav", "A.wav");        // the FILE named in the sheet
        cue(root, "B/Renamed Rip.cue", "Renamed Rip.flac", "Renamed Rip.wav");   // same base name, not another audio beside it
        Wav.write(new File(root, "B/Crowd Noise.wav"), 0.1);
        cue(root, "C/D/x.cue", "gone.ape", "y.wav");   // any audio beside it
        Robolectric.setupContentProvider(Host.Docs.class, Host.Docs.AUTH);
        Page p = Page.start();

        assertEquals(JsBridge.REQ_CUE_TREE, Host.pick(p, "scanCues", "scan", Host.Docs.tree("")).requestCode);
        JSONArray cues = Host.answer("scan").getJSONArray("cues");
        TreeMap<String, JSONObject> got = new TreeMap<>();
        for (int i = 0; i < cues.length(); i++) got.put(cues.getJSONObject(i).getString("cueName"), cues.getJSONObject(i));
        assertEquals(cues.toString(), "[A.cue, Renamed Rip.cue, x.cue]", got.keySet().toString());
        assertEquals("A.wav renamed rip.wav y.wav", got.get("A.cue").get("audioName") + " " + got.get("Renamed Rip.cue").get("audioName") + " " + got.get("x.cue").get("audioName"));
        assertTrue(got.get("A.cue").getString("cueText").startsWith("FILE \"A.wav\""));

        Host.pick(p, "scanCues", "none", null);
        assertTrue(Host.answer("none").optBoolean("canceled"));
    }

    static void cue(File root, String cue, String named, String audio) throws Exception {
        File f = new File(root, cue);
        Wav.write(new File(f.getParentFile(), audio), 0.1);
        Files.write(f.toPath(), ("FILE \"" + named + "\" WAVE\n  TRACK 01 AUDIO\n    INDEX 01 00:00:00\n").getBytes(StandardCharsets.UTF_8));
    }
}
