/*
 * Drives the video features as the page calls them: mvBrowse over SMB and local folders, the proxy
 * URLs its entries carry, and mvPlay opening MvPlayerActivity with ExoPlayer. It covers subtitles,
 * the next episode, resume and fallback, transcode seeking, the saved page place and mvHttp's
 * signed request. A pass-through MJPG decoder is registered before each test so ExoPlayer can
 * reach READY on the small AVIs from avi(). Every activity play() builds is kept in players and
 * torn down after the test. until() advances the main looper while background threads work.
 */
package com.fenrilio.zcxmusic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaFormat;
import android.widget.TextView;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.util.ReflectionHelpers;

import stubs.StubServer;

import java.io.File;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** The video jobs (mvBrowse, mvPlay, mvSession*, mvHttp, mvPickDir) as the page runs them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class VideoTest {
    /**
     * One cue from 1 s to 4 s; playsAnSmbEpisodeWithSubtitlesThenTheNextOne waits for its text to
     * appear.
     */
    static final String SRT = "1\n00:00:01,000 --> 00:00:04,000\n你好\n";
    /**
     * Torn down in close() so no player outlives its test. A test that destroys a controller
     * itself removes it here first.
     */
    final List<ActivityController<MvPlayerActivity>> players = new ArrayList<>();

    /** A pass-through decoder for the MJPG frames of the test's AVI files. */
    @Before public void decoder() {
        // Advertises a video/mjpeg codec at 16x16 with flexible YUV output. The frames avi()
        // writes are zero-filled, so playback depends on this decoder copying input to output
        // unchanged.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.mjpeg").setCapabilities(
            MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(MediaFormat.createVideoFormat("video/mjpeg", 16, 16))
                .setColorFormats(new int[]{CodecCapabilities.COLOR_FormatYUV420Flexible}).build()).build());
        ShadowMediaCodec.addDecoder("test.mjpeg", new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> out.put(in)));
    }

    @After public void close() { for (ActivityController<MvPlayerActivity> c : players) c.pause().stop().destroy(); }

    /** An AVI of one 16x16 MJPG frame a second, with its idx1 index (seekable). */
    static File avi(File f, int seconds) throws Exception {
        // fr is each frame's payload size, and every movi chunk is an 8-byte header plus fr bytes.
        // movi adds 4 for the "movi" fourcc, and idx1 takes 16 bytes per frame. For seconds = 2:
        // movi = 4 + 2·24 = 52 and idx = 32, so the buffer is 228 + 52 + 32 = 312 bytes.
        int fr = 16, movi = 4 + seconds * (8 + fr), idx = 16 * seconds;
        ByteBuffer b = ByteBuffer.allocate(228 + movi + idx).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is the whole file minus its 8-byte header (220 = 228 − 8). hdrl's 192 is 4
        // for "hdrl", 64 for avih and 124 for the strl LIST; 228 adds the 12-byte RIFF head, the
        // 200-byte hdrl LIST and the movi and idx1 headers.
        cc(b, "RIFF").putInt(220 + movi + idx); cc(b, "AVI "); cc(b, "LIST").putInt(192); cc(b, "hdrl");
        // The avih fields are 1 000 000 µs per frame (one frame a second), flag 0x10 marking an
        // index, seconds frames, one stream, a buffer of fr, and 16x16. The final 16 reserved
        // bytes are left zero.
        cc(b, "avih").putInt(56).putInt(1_000_000).putInt(0).putInt(0).putInt(0x10).putInt(seconds).putInt(0).putInt(1)
            .putInt(fr).putInt(16).putInt(16).position(b.position() + 16);
        // strl's 116 is 4 for "strl", 8 + 56 for strh and 8 + 40 for strf.
        cc(b, "LIST").putInt(116); cc(b, "strl"); cc(b, "strh").putInt(56); cc(b, "vids"); cc(b, "MJPG");
        // After the fourccs: flags, priority and initial frames are 0. Scale 1 and rate 1 give 1
        // frame per second, and the length is seconds frames with buffer fr. Quality and sample
        // size are 0, and the 8-byte frame rectangle is skipped.
        b.putInt(0).putInt(0).putInt(0).putInt(1).putInt(1).putInt(0).putInt(seconds).putInt(fr).putInt(0).putInt(0).position(b.position() + 8);
        // A 40-byte BITMAPINFOHEADER: 16x16, one plane, 24 bits, compression MJPG and image size
        // fr. Its last 16 bytes stay zero.
        cc(b, "strf").putInt(40).putInt(40).putInt(16).putInt(16).putShort((short) 1).putShort((short) 24);
        cc(b, "MJPG").putInt(fr).position(b.position() + 16);
        cc(b, "LIST").putInt(movi); cc(b, "movi");
        // Each frame is a 00dc chunk (stream 0, compressed video) whose body stays zero.
        for (int i = 0; i < seconds; i++) { cc(b, "00dc").putInt(fr).position(b.position() + fr); }
        cc(b, "idx1").putInt(idx);
        // Every entry carries the keyframe flag 0x10, so every second is a seek point. Offsets
        // count from the "movi" fourcc: 4, then 28, 52, and so on.
        for (int i = 0; i < seconds; i++) { cc(b, "00dc").putInt(0x10).putInt(4 + i * (8 + fr)).putInt(fr); }
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), b.array());
        return f;
    }

    /**
     * Returns the buffer so a chunk's size can be chained right after its fourcc.
     */
    static ByteBuffer cc(ByteBuffer b, String fourcc) { return b.put(fourcc.getBytes(StandardCharsets.US_ASCII)); }

    static void text(File f, String s) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), s.getBytes(StandardCharsets.UTF_8));
    }

    /** Runs the main looper, letting the clock move by step ms at a time, until c holds. */
    static void until(BooleanSupplier c, long step) throws Exception {
        // The 60-second deadline is wall time. The 3 ms sleep lets proxy and player threads
        // progress between looper runs.
        for (long end = System.currentTimeMillis() + 60_000; !c.getAsBoolean(); Thread.sleep(3)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Page.idle(step);
        }
    }

    /** mvPlay as the page calls it, then Android's start of the activity it asks for, played to READY. */
    ActivityController<MvPlayerActivity> play(Page p, Object... kv) throws Exception {
        // mvPlay only requests the activity. Robolectric records the intent without launching it,
        // so the test builds the activity from that intent itself.
        assertTrue(p.call("mvPlay", kv).optBoolean("ok"));
        Intent it = shadowOf(p.activity).getNextStartedActivity();
        assertEquals(MvPlayerActivity.class.getName(), it.getComponent().getClassName());
        ActivityController<MvPlayerActivity> c = Robolectric.buildActivity(MvPlayerActivity.class, it).setup();
        players.add(c);
        until(() -> player(c.get()) != null && player(c.get()).getPlaybackState() == Player.STATE_READY, 10);
        return c;
    }

    /**
     * Reads the private field; it stays null until the activity has created its player, which is
     * why the wait at 631 checks for null first.
     */
    static ExoPlayer player(MvPlayerActivity a) { return ReflectionHelpers.getField(a, "player"); }

    static JSONArray entries(Page p, JSONObject cfg, String path) throws Exception {
        JSONObject r = p.call("mvBrowse", new JSONObject().put("cfg", cfg).put("path", path));
        assertTrue(r.toString(), r.optBoolean("ok"));
        return r.getJSONArray("entries");
    }

    /**
     * An SMB cfg for the given root with the Samba account.
     */
    static JSONObject smb(String root) throws Exception {
        return new JSONObject().put("root", root).put("user", Samba.USER).put("pass", Samba.PASS);
    }

    /** The proxy URL answers with the file's bytes, and with the asked part for a Range. */
    static void serves(String url, File f) throws Exception {
        assertArrayEquals(Files.readAllBytes(f.toPath()), Http.bytes(url));
        // Bytes 8–11 of an AVI are its "AVI " form type, so a 206 with exactly that body shows the
        // range was honoured.
        Http.Resp r = Http.req("GET", url, Map.of("Range", "bytes=8-11"), null);
        assertEquals(206, r.code);
        assertEquals("AVI ", r.body);
    }

    @Test public void browsesAnSmbShareWithCredentials() throws Exception {
        File dir = new File(Samba.start(), "mvbrowse");
        new File(dir, "Extras").mkdirs();
        File b = avi(new File(dir, "b.avi"), 2);
        text(new File(dir, "A.mkv"), "x");
        text(new File(dir, "notes.txt"), "x");
        avi(new File(dir, ".hidden.avi"), 2);
        Page p = Page.start();
        // Of the six names only three are listed: the dot file and notes.txt are left out, and the
        // folder comes first. A.mkv holds just "x" yet is listed, so entries are chosen by name.
        JSONArray e = entries(p, smb(Samba.url("mvbrowse")), "");
        assertEquals(e.toString(), 3, e.length());
        assertTrue(e.getJSONObject(0).getString("name").equals("Extras") && e.getJSONObject(0).getBoolean("isDir"));
        assertEquals("A.mkv", e.getJSONObject(1).getString("name"));
        assertEquals("avi", e.getJSONObject(2).getString("ext"));
        serves(e.getJSONObject(2).getString("url"), b);

        // A cfg without a path and with only host:port as root lists the server's shares under the
        // host as title.
        JSONObject shares = p.call("mvBrowse", new JSONObject().put("cfg", smb("127.0.0.1:" + Samba.PORT)));
        assertEquals("127.0.0.1", shares.getString("title"));
        assertTrue(shares.toString(), shares.getJSONArray("entries").toString().contains("{\"name\":\"music\",\"path\":\"music\",\"isDir\":true}"));
        // A path climbing above the root with .. is refused; the message is compared exactly.
        assertEquals("目录路径不合法", p.call("mvBrowse", new JSONObject().put("cfg", smb(Samba.url(""))).put("path", "mvbrowse/../..")).getString("error"));
        // Only the password differs from a working cfg, so the error must come from the failed
        // logon.
        assertTrue(p.call("mvBrowse", "cfg", smb(Samba.url("")).put("pass", "nope")).getString("error").startsWith("SMB 无法读取"));
    }

    @Test public void browsesALocalFolderInAFreshProcess() throws Exception {
        // Closing and clearing the static server makes the proxy absent, so the local listing must
        // start it on its own.
        ServerSocket proxy = ReflectionHelpers.getStaticField(SmbStreamProxy.class, "server");   // no proxy yet, as after a start
        if (proxy != null) proxy.close();
        ReflectionHelpers.setStaticField(SmbStreamProxy.class, "server", null);
        File dir = Files.createTempDirectory("mv").toFile();
        new File(dir, "Season 1").mkdirs();
        File v = avi(new File(dir, "a.avi"), 2);
        text(new File(dir, "a.srt"), SRT);
        Page p = Page.start();
        // With nothing picked, mvPickDir returns an error containing the expected hint text.
        assertTrue(p.call("mvPickDir").getString("error").contains("填写影片文件夹路径"));
        JSONArray e = entries(p, new JSONObject().put("source", "local").put("root", dir.getPath()), "");
        // Two entries: the folder and a.avi; the subtitle a.srt is not listed on its own.
        assertEquals(e.toString(), 2, e.length());
        assertEquals("Season 1", e.getJSONObject(0).getString("name"));
        String url = e.getJSONObject(1).getString("url");
        serves(url, v);
        // The raw request has no Host header. readAllBytes only returns once the server closes the
        // connection, so a kept-open connection fails through the 10-second timeout.
        try (java.net.Socket s = new java.net.Socket("127.0.0.1", 18765)) {   // each answer ends its connection, as it says
            s.setSoTimeout(10_000);
            s.getOutputStream().write(("GET " + url.substring(url.indexOf("/local")) + " HTTP/1.1\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            assertTrue(new String(s.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1).startsWith("HTTP/1.1 200 OK"));
        }
    }

    @Test public void playsAnSmbEpisodeWithSubtitlesThenTheNextOne() throws Exception {
        File share = Samba.start(), local = Files.createTempDirectory("mv").toFile();
        avi(new File(share, "mvplay/ep1.avi"), 12);
        text(new File(share, "mvplay/subs/ep1.srt"), SRT);
        avi(new File(local, "ep2.avi"), 12);
        text(new File(local, "ep2.srt"), SRT);
        Page p = Page.start();
        // The subs folder sorts first, so ep1.avi is entry 1.
        String u1 = entries(p, smb(Samba.url("mvplay")), "").getJSONObject(1).getString("url");
        String u2 = entries(p, new JSONObject().put("source", "local").put("root", local.getPath()), "").getJSONObject(0).getString("url");
        // The subtitle URL replaces the video's file name with subs/ep1.srt, its slash
        // percent-encoded, so the proxy must accept an encoded sub-path.
        String sub = u1.replace("ep1.avi", "subs%2Fep1.srt");
        // Episode 2 is given an empty subtitle list ("s":"[]"). The check at 725 therefore shows
        // that ep2.srt is found next to ep2.avi.
        MvPlayerActivity a = play(p, "url", u1, "title", "第1集", "headers", "{\"X-Test\":\"1\"}",
            "subs", new JSONArray().put(new JSONObject().put("name", "ep1.srt").put("url", sub)).toString(),
            "eps", new JSONArray().put(new JSONObject().put("n", "第1集").put("u", u1))
                .put(new JSONObject().put("n", "第2集").put("u", u2).put("s", "[]")).toString(), "ep", 0).get();

        List<?> subs = ReflectionHelpers.getField(a, "subs");
        // Waits for the one subtitle passed in "subs" to be loaded.
        until(() -> subs.size() == 1, 10);
        ReflectionHelpers.callInstanceMethod(a, "showSubMenu");
        // The loaded track is expected at item 2 of the subtitle menu.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        TextView shown = ReflectionHelpers.getField(a, "tvSubtitle");
        // 50 ms steps let playback reach the cue at 1 s.
        until(() -> "你好".contentEquals(shown.getText()), 50);

        TextView title = ReflectionHelpers.getField(a, "tvTitle");
        // Longer steps let the 12-second ep1 play out and the activity move on to episode 2.
        until(() -> "第2集".contentEquals(title.getText()), 100);
        until(() -> player(a).getPlaybackState() == Player.STATE_READY && subs.size() == 1, 10);
        assertEquals(u2, player(a).getCurrentMediaItem().localConfiguration.uri.toString());
        assertEquals("ep2.srt", ReflectionHelpers.getField(subs.get(0), "name"));
    }

    @Test public void resumesTheLastPlaceAndFallsBack() throws Exception {
        File dir = Files.createTempDirectory("mv").toFile();
        avi(new File(dir, "m.avi"), 30);
        Page p = Page.start();
        String u = entries(p, new JSONObject().put("source", "local").put("root", dir.getPath()), "").getJSONObject(0).getString("url");
        ActivityController<MvPlayerActivity> c = play(p, "url", u, "title", "M");
        // Plays past 8 s, then a full teardown stores the place. Removal from players keeps
        // close() from destroying it a second time.
        until(() -> player(c.get()).getCurrentPosition() >= 8000, 100);
        c.pause().stop().destroy();
        players.remove(c);
        ExoPlayer again = player(play(p, "url", u, "title", "M").get());
        Page.idle(0);
        // The new player for the same URL must start from the stored place, at least 8000 ms.
        assertTrue(String.valueOf(again.getCurrentPosition()), again.getCurrentPosition() >= 8000);

        String bad = u.replace("m.avi", "gone.avi");
        // gone.avi does not exist, so the player must end up on the fallback URL.
        ExoPlayer fb = player(play(p, "url", bad, "fallback", u, "title", "M").get());
        assertEquals(u, fb.getCurrentMediaItem().localConfiguration.uri.toString());
    }

    /** Under 1080p a /mv/ film plays as a transcode opened at start=: the bar seeks and the resume point count in the whole film. */
    @Test public void seeksAndResumesATranscodeInTheWholeFilm() throws Exception {
        File film = avi(new File(Files.createTempDirectory("mv").toFile(), "m.avi"), 30);
        try (StubServer s = new StubServer(0) {   // the film, under /mv/ and as its transcode under /mv/tc/
            @Override protected void handle(HttpExchange ex) throws Exception { file(ex, film, "video/x-msvideo"); }
        }) {
            String u = s.base() + "/mv/m.avi";
            ActivityController<MvPlayerActivity> c = play(Page.start(), "url", u, "title", "M");
            MvPlayerActivity a = c.get();
            ReflectionHelpers.callInstanceMethod(a, "showResMenu");
            // Item 1 of the resolution menu switches the /mv/ film to its transcode, opened at
            // start=.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
            android.widget.SeekBar bar = ReflectionHelpers.getField(a, "seek");
            for (int at : new int[]{500, 750}) {
                bar.setProgress(at);
                shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
                until(() -> player(a).getPlaybackState() == Player.STATE_READY, 10);
            }
            // 22500 ms is 750/1000 of the 30 000 ms film. The expected value implies the bar
            // counts in thousandths of the whole film, and tcBase holds the start the transcode
            // was opened at.
            assertEquals(22500L, (long) ReflectionHelpers.getField(a, "tcBase"));
            until(() -> player(a).getCurrentPosition() >= 1000, 100);
            c.pause();
            // The stored place is tcBase plus the transcode's own position (≥ 1000 ms), so it
            // exceeds 23000.
            assertTrue(a.getSharedPreferences("zcx_mv_resume", 0).getLong("k|" + u, 0) > 23000);
        }
    }

    @Test public void keepsThePagePlaceAcrossARestart() throws Exception {
        Page p = Page.start();
        // Before anything has been saved, the place reads back as an empty string.
        assertEquals("", p.call("mvSessionGet").getString("json"));
        String place = "{\"source\":\"local\",\"path\":\"Season 1\",\"scroll\":120}";
        assertTrue(p.call("mvSessionSet", "json", place).optBoolean("ok"));
        // The activity is fully destroyed before a new start reads the place, so it must be
        // persisted beyond the activity.
        p.controller.pause().stop().destroy();
        assertEquals(place, Page.start().call("mvSessionGet").getString("json"));
    }

    @Test public void sendsThePageRequestWithTheSignature() throws Exception {
        // Slots hold, in order: the method, X-Token, the body, and the authx header.
        String[] seen = new String[4];
        try (StubServer s = new StubServer(0) {
            @Override protected void handle(HttpExchange ex) throws Exception {
                seen[0] = ex.getRequestMethod(); seen[1] = ex.getRequestHeaders().getFirst("X-Token");
                seen[2] = body(ex); seen[3] = ex.getRequestHeaders().getFirst("authx");
                send(ex, 201, "text/plain", "made".getBytes(StandardCharsets.UTF_8));
            }
        }) {
            JSONObject r = Page.start().call("mvHttp", "method", "post", "url", s.base() + "/v/api/items",
                "headers", new JSONObject().put("X-Token", "t1"), "body", "{\"a\":1}", "authx", true);
            // The whole result is compared as text, so its key order, code and body must all
            // match.
            assertEquals("{\"ok\":true,\"code\":201,\"body\":\"made\"}", r.toString());
            assertArrayEquals(new String[]{"POST", "t1", "{\"a\":1}"}, new String[]{seen[0], seen[1], seen[2]});
            // Splitting on = and & gives [nonce, N, timestamp, T, sign, S], so kv[1], kv[3] and
            // kv[5] are N, T and S.
            String[] kv = seen[3].split("[=&]");   // nonce=N&timestamp=T&sign=S
            // Recomputes the signature as the md5 of prefix, path, nonce, timestamp, md5 of the
            // body and key, joined by underscores. The constants are read from FnosAdapter by
            // reflection.
            assertEquals(md5(ReflectionHelpers.getStaticField(FnosAdapter.class, "SIGN_PREFIX") + "_/v/api/items_" + kv[1] + "_" + kv[3]
                + "_" + md5("{\"a\":1}") + "_" + ReflectionHelpers.getStaticField(FnosAdapter.class, "SIGN_KEY")), kv[5]);
        }
    }

    static String md5(String s) throws Exception {
        // Signum 1 keeps the digest non-negative, and %032x pads leading zeros so the hex is
        // always 32 characters.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))));
    }
}
