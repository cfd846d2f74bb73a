package com.fenrilio.zcxmusic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.audiofx.Equalizer;
import android.view.KeyEvent;

import com.google.android.exoplayer2.upstream.cache.SimpleCache;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/** The player's jobs through MB on the running MainActivity, playing 5 s WAV songs from Samba. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RecordingWebView.class, AudioHost.Track.class, AudioHost.Viz.class, AudioHost.Eq.class}, instrumentedPackages = AudioHost.TRACKER)
public class PlayerTest {
    Page p;
    JSONArray songs;

    @BeforeClass public static void share() throws Exception {
        File album = new File(Samba.start(), "player/Album");
        for (int i = 1; i <= 3; i++) Wav.write(new File(album, "0" + i + " Song" + i + ".wav"), 5);
    }

    /** Each test is a fresh process: no player, settings or queue left by an earlier test in this JVM. */
    @Before public void start() throws Exception {
        stop();
        p = Page.start();
        assertTrue(p.call("login", "url", Samba.url("player"), "user", Samba.USER, "pass", Samba.PASS, "type", "smb").optBoolean("ok"));
        songs = Music.api(p, "getMusicDirectory", "id", "Album")
            .getJSONObject("directory").getJSONArray("child");
    }

    @After public void stop() {
        PlayerCore.reset();
        if (Prefs.sp() != null) Prefs.sp().edit().clear().commit();
    }

    /** Polls `state`, letting the clock run 50 ms a round, until ok holds (streams load in real time). */
    JSONObject until(String what, Predicate<JSONObject> ok) throws Exception {
        JSONObject s = null;
        for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; ) {
            s = p.call("state");
            if (ok.test(s)) return s;
            Page.idle(50);
            Thread.sleep(5);
        }
        throw new AssertionError(what + ": " + s);
    }

    JSONObject playing(int index) throws Exception {
        return until("playing " + index, s -> s.optBoolean("playing") && s.optInt("index") == index);
    }

    void play(JSONArray items, int index) throws Exception {
        p.call("play", "items", items, "index", index);
        playing(index);
    }

    static List<String> raw(String event) {
        return RecordingWebView.SCRIPTS.stream().filter(s -> s.contains("onEvent('" + event + "'")).collect(Collectors.toList());
    }

    @Test public void playsAQueueFromIndexAndPosition() throws Exception {
        p.call("play", "items", songs, "index", 1, "position", 3000);
        JSONObject s = playing(1);
        assertTrue(s.toString(), s.getLong("position") >= 3000);
        assertEquals("Album/02 Song2.wav", s.getString("id"));
        assertTrue(Page.events("state").stream().anyMatch(e -> e.optBoolean("playing") && e.optInt("index") == 1));
        JSONObject q = p.call("queue");
        assertEquals(1, q.getInt("index"));
        assertEquals(3, q.getJSONArray("items").length());
        playing(2);                                            // the song ends and the next one plays
        until("end of the queue", x -> !x.optBoolean("playing") && x.optLong("position") >= 5000);

        p.call("play", "items", songs, "index", 0, "autoplay", false, "shuffle", true);
        s = until("loaded paused", x -> x.optInt("count") == 3 && x.optLong("duration") == 5000 && x.optInt("index") == 0);
        assertFalse(s.getBoolean("playWhenReady"));
        assertTrue(s.getBoolean("shuffle"));
        Page.idle(1000);
        assertEquals(0, p.call("state").getLong("position"));
    }

    @Test public void transport() throws Exception {
        play(songs, 0);
        p.call("pause");
        until("paused", x -> !x.optBoolean("playing"));
        JSONObject s = p.call("state");
        for (int i = 0; i < 50; i++) {                         // the playback thread takes the pause a moment later
            Page.idle(200);
            if (p.call("state").getLong("position") == s.getLong("position")) break;
            s = p.call("state");
        }
        assertTrue(s.getBoolean("userPaused"));
        Page.idle(1000);
        assertEquals(s.getLong("position"), p.call("state").getLong("position"));
        p.call("resume");
        playing(0);
        p.call("toggle");
        until("toggled off", x -> !x.optBoolean("playWhenReady"));
        p.call("toggle");
        playing(0);
        p.call("next");
        playing(1);
        until("past 3 s", x -> x.optLong("position") > 3200);
        p.call("prev");                                        // past 3 s: restart the song
        s = until("restarted", x -> x.optLong("position") < 1000);
        assertEquals(1, s.getInt("index"));
        p.call("prev");                                        // at its start: the song before
        playing(0);
        p.call("jump", "index", 2);
        playing(2);
        p.call("seek", "ms", 4000);
        assertTrue(p.call("state").getLong("position") >= 4000);
    }

    @Test public void repeatAndShuffle() throws Exception {
        play(songs, 2);
        p.call("repeat", "mode", "one");
        p.call("seek", "ms", 4800);
        until("the same song again", x -> x.optBoolean("playing") && x.optInt("index") == 2 && x.optLong("position") < 1000);
        p.call("repeat", "mode", "all");
        p.call("seek", "ms", 4800);
        playing(0);
        p.call("repeat", "mode", "off");
        p.call("jump", "index", 2);
        p.call("seek", "ms", 4800);
        JSONObject s = until("stopped at the end", x -> !x.optBoolean("playing") && x.optLong("position") >= 5000);
        assertEquals("off", s.getString("repeat"));
        assertEquals(2, s.getInt("index"));

        p.call("shuffle", "on", true);
        p.call("repeat", "mode", "all");
        assertTrue(p.call("state").getBoolean("shuffle"));
        java.util.Set<Integer> seen = new java.util.HashSet<>();
        for (int i = 0; i < 3; i++) {                         // repeat all + shuffle: next walks all songs
            int from = p.call("state").getInt("index");
            p.call("next");
            seen.add(until("next", x -> x.optBoolean("playing") && x.optInt("index") != from).getInt("index"));
        }
        assertEquals(3, seen.size());
    }

    @Test public void editsTheQueue() throws Exception {
        JSONArray two = new JSONArray().put(songs.get(0)).put(songs.get(1));
        play(two, 0);
        p.call("append", "items", new JSONArray().put(songs.get(2)));
        p.call("insertNext", "item", songs.get(2), "index", 1);
        until("four songs", x -> x.optInt("count") == 4);
        JSONArray q = p.call("queue").getJSONArray("items");
        assertEquals("Album/03 Song3.wav", q.getJSONObject(1).getString("id"));
        assertEquals("Album/03 Song3.wav", q.getJSONObject(3).getString("id"));
        p.call("next");
        assertEquals("Album/03 Song3.wav", playing(1).getString("id"));
        p.call("removeAt", "index", 0);                         // the playing song moves up to 0
        JSONObject s = playing(0);
        assertEquals("Album/03 Song3.wav", s.getString("id"));
        assertEquals(3, s.getInt("count"));
        p.call("clearQueue");
        s = until("cleared", x -> x.optInt("count") == 0);
        assertFalse(s.getBoolean("playing"));
        assertEquals(0, p.call("queue").getJSONArray("items").length());
    }

    /** The app process ends and starts again: the queue comes back paused, with volume and repeat. */
    @Test public void nextStartRestoresQueuePausedWithVolume() throws Exception {
        play(songs, 0);
        p.call("volume", "v", 0.4);
        p.call("repeat", "mode", "all");
        p.call("jump", "index", 2);
        playing(2);
        p.controller.pause().stop().destroy();
        PlayerCore.reset();
        p = Page.start();                                      // onResume -> onForeground -> restoreIfIdle
        JSONObject s = until("restored", x -> x.optInt("count") == 3 && x.optInt("index") == 2);
        assertFalse(s.getBoolean("playWhenReady"));
        assertEquals(0.4, s.getDouble("volume"), 1e-6);
        assertEquals("all", s.getString("repeat"));
        assertEquals(3, p.call("queue").getJSONArray("items").length());
        p.call("login", "url", Samba.url("player"), "user", Samba.USER, "pass", Samba.PASS, "type", "smb");
        p.call("resume");                                      // the restored stream URLs play
        assertEquals("Album/03 Song3.wav", playing(2).getString("id"));
    }

    @Test public void notificationAndItsActions() throws Exception {
        play(songs, 0);
        Application app = p.activity.getApplication();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PlayerService.class.getName(), started.getComponent().getClassName());
        ServiceController<PlayerService> sc = Robolectric.buildService(PlayerService.class, started).create().startCommand(0, 1);
        Notification n = shadowOf(sc.get()).getLastForegroundNotification();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertNotNull(nm.getNotificationChannel("playback_quiet"));
        assertEquals("playback_quiet", n.getChannelId());
        assertEquals(R.drawable.ic_note_small, n.getSmallIcon().getResId());
        assertEquals("01 Song1", n.extras.getString(Notification.EXTRA_TITLE));
        String[] acts = {"prev", "toggle", "next"};
        Intent[] sent = new Intent[3];
        for (int i = 0; i < 3; i++) {
            sent[i] = shadowOf(n.actions[i].actionIntent).getSavedIntent();
            assertEquals("com.fenrilio.zcxmusic." + acts[i], sent[i].getAction());
            assertEquals(PlayerService.class.getName(), sent[i].getComponent().getClassName());
        }
        assertEquals("暂停", n.actions[1].title);
        sc.withIntent(sent[2]).startCommand(0, 2);             // next
        playing(1);
        sc.withIntent(sent[1]).startCommand(0, 3);             // toggle
        until("paused", x -> !x.optBoolean("playWhenReady"));
        assertEquals("播放", shadowOf(nm).getNotification(42).actions[1].title);
        sc.withIntent(sent[0]).startCommand(0, 4);             // prev, within 3 s
        assertEquals(0, until("previous", x -> x.optInt("index") == 0).getInt("index"));
    }

    @Test public void mediaButtonsReachThePlayerOrTheMvPage() throws Exception {
        play(songs, 0);
        Context app = p.activity.getApplication();
        Intent next = new Intent(Intent.ACTION_MEDIA_BUTTON).setClass(app, MediaButtonReceiver.class)
            .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT));
        app.sendBroadcast(next);
        playing(1);
        p.bridge.setMvPage(true);
        try {
            app.sendBroadcast(next);
            Page.idle(100);
            assertTrue(raw("mvkey").toString(), raw("mvkey").stream().anyMatch(e -> e.contains("'mvkey',\"" + KeyEvent.KEYCODE_MEDIA_NEXT + "\"")));
            assertEquals(1, p.call("state").getInt("index"));
        } finally { p.bridge.setMvPage(false); }
    }

    @Test public void brokenStreamIsRetriedThenSkipped() throws Exception {
        JSONArray items = new JSONArray().put(new JSONObject(songs.get(0).toString()).put("id", "Album/gone.wav").put("title", "gone"))
            .put(songs.get(1));
        ShadowLog.clear();
        p.call("play", "items", items, "index", 0);
        assertEquals("Album/02 Song2.wav", playing(1).getString("id"));
        long errors = ShadowLog.getLogsForTag("ZXM").stream().filter(l -> l.msg.contains("player error") && l.msg.contains("gone.wav")).count();
        assertEquals("first try and two retries", 3, errors);
        assertEquals("已跳过无法播放的：gone", ShadowToast.getTextOfLatestToast());
    }

    @Test public void soundEffectsAndSpectrum() throws Exception {
        shadowOf(p.activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        play(songs, 0);
        JSONObject info = p.call("dspInfo");
        assertTrue(info.toString(), info.getBoolean("hasEq"));
        assertEquals(5, info.getInt("bands"));
        Equalizer eq = AudioHost.Eq.last;
        p.call("dspPreset", "name", "bass");
        info = p.call("dspInfo");
        assertTrue(eq.getEnabled());
        JSONArray lv = info.getJSONArray("levels");
        assertEquals("[345,-21,-200,-200,-200]", lv.toString());   // the bass curve at the band centres
        assertEquals(eq.getBandLevel((short) 4), lv.getInt(4));
        p.call("dspNode", "node", 0, "level", -900);
        info = p.call("dspInfo");
        assertEquals("custom", info.getString("preset"));
        assertEquals("[-900,200,-100,-200,-200,-200,-200]", info.getJSONArray("nodes").toString());   // seeded from bass
        assertEquals(-565, eq.getBandLevel((short) 0));            // 75 Hz between the 60 and 125 Hz nodes
        p.call("next");                                            // a new song gets a new Equalizer with the curve
        playing(1);
        Page.idle(700);
        assertNotSame(eq, AudioHost.Eq.last);
        eq = AudioHost.Eq.last;
        assertTrue(eq.getEnabled());
        assertEquals(-565, eq.getBandLevel((short) 0));
        p.call("dspEnabled", "on", false);
        assertFalse(eq.getEnabled());
        assertFalse(p.call("dspInfo").getBoolean("enabled"));

        RecordingWebView.SCRIPTS.clear();
        p.call("retrySpectrum");
        Page.idle(50);
        AudioHost.Viz.last.triggerDataCapture();
        Page.idle(50);
        assertFalse(raw("spectrum").isEmpty());
    }

    @Test public void setCacheStoresTheSizeAndReconfiguresTheCache() throws Exception {
        File dir = new File(((Context) ReflectionHelpers.getField(Preload.get(null), "ctx")).getCacheDir(), Preload.DIR);
        p.call("setCache", "bytes", 64L << 20);
        assertEquals(64L << 20, p.bridge.cacheBytes());
        assertTrue(SimpleCache.isCacheFolderLocked(dir));
        p.call("setCache", "bytes", 0);
        assertEquals(0, p.bridge.cacheBytes());
        assertFalse(SimpleCache.isCacheFolderLocked(dir));
    }

    /** A bitrate applies to the playing song at once: its stream is asked for again, transcoded, from where it was. */
    @Test public void setTranscodeReResolvesThePlayingSong() throws Exception {
        File root = java.nio.file.Files.createTempDirectory("lib").toFile();
        Wav.write(new File(root, "Band/Album/01 One.wav"), 5);
        try (stubs.SubsonicStub sub = new stubs.SubsonicStub(0, root, "ann", "pw1", false)) {
            assertTrue(p.call("login", "url", sub.base(), "user", "ann", "pass", "pw1", "type", "subsonic").optBoolean("ok"));
            JSONArray one = Music.api(p, "getAlbum", "id", sub.lib.albums.keySet().iterator().next())
                .getJSONObject("album").getJSONArray("song");
            p.call("play", "items", one, "index", 0, "position", 2000);
            long at = until("playing", x -> x.optBoolean("playing") && x.optLong("position") >= 2000).getLong("position");
            int asked = sub.streams.size();
            p.call("setTranscode", "mode", "128");
            JSONObject s = until("transcoded", x -> x.optBoolean("transcoded") && x.optBoolean("playing") && sub.streams.size() > asked);
            assertTrue(sub.streams.toString(), sub.streams.get(asked).endsWith("&format=mp3&maxBitRate=128"));
            assertTrue(at + " " + s, s.getLong("position") >= at && s.getLong("position") < at + 1500);
        }
    }
}
