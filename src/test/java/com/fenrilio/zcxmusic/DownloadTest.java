package com.fenrilio.zcxmusic;

import static org.junit.Assert.*;

import android.os.Environment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/** Jobs that take a song or cover from the server (Samba) or ask about it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class DownloadTest {
    @Test public void downloadsCoverColorAndFormatSupport() throws Exception {
        File album = new File(Samba.start(), "dl/Album");
        File wav = Wav.write(new File(album, "01 One.wav"), 0.3);
        BufferedImage img = new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 40; x++) for (int y = 0; y < 40; y++) img.setRGB(x, y, x < 10 ? 0xFFFFFF : 0x336699);
        ImageIO.write(img, "png", new File(album, "cover.png"));
        Robolectric.setupContentProvider(Host.Media.class, "media");
        Page p = Page.start();
        JSONObject song = new JSONObject().put("id", "Album/01 One.wav").put("title", "One/Two?").put("artist", "Ann").put("suffix", "wav");

        p.call("logout");                                              // (the JVM's PlayerCore may hold another test's login)
        JSONObject no = p.call("download", song);
        assertFalse(no.optBoolean("ok"));
        assertEquals("未登录，无法下载", no.getString("error"));

        assertTrue(p.call("login", "url", Samba.url("dl"), "user", Samba.USER, "pass", Samba.PASS, "type", "smb").optBoolean("ok"));
        JSONObject acc = new JSONObject(p.bridge.account());
        assertEquals("smb " + Samba.url("dl") + " " + Samba.USER, acc.get("type") + " " + acc.get("url") + " " + acc.get("user"));
        JSONObject r = p.call("download", song);
        assertEquals(r.toString(), "One_Two_ - Ann.wav", r.getString("name"));
        assertEquals(wav.length(), r.getLong("bytes"));
        File saved = new File(Environment.getExternalStorageDirectory(), "Download/zcxmusic/One_Two_ - Ann.wav");
        assertArrayEquals(Files.readAllBytes(wav.toPath()), Files.readAllBytes(saved.toPath()));

        String cover = Music.api(p, "getMusicDirectory", "id", "Album")
            .getJSONObject("directory").getJSONArray("child").getJSONObject(0).getString("coverArt");
        JSONObject c = p.call("coverColor", "id", cover);
        assertEquals(c.toString(), "#336699", c.getString("a"));      // the middle of the cover
        assertEquals("#224568", c.getString("b"));

        JSONObject f = p.call("formatSupport");                        // SMB: no server that transcodes
        assertFalse(f.getBoolean("transcode"));
        assertTrue(f.getString("tip").startsWith("当前连接方式没有服务端转码能力"));
        try (stubs.SubsonicStub sub = new stubs.SubsonicStub(0, album.getParentFile(), "ann", "pw1", false)) {   // a server that transcodes
            assertTrue(p.call("login", "url", sub.base(), "user", "ann", "pass", "pw1", "type", "subsonic").optBoolean("ok"));
            f = p.call("formatSupport");
            assertTrue(f.getBoolean("transcode"));
            assertTrue(f.getString("tip").startsWith("已向服务器请求 MP3 转码流"));
        }
    }
}
