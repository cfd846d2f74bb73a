package com.fenrilio.zcxmusic;

import static org.junit.Assert.*;

import android.net.Uri;
import android.webkit.WebResourceResponse;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class CoverCacheTest {
    /** A small real image in the given ImageIO format. */
    static byte[] image(String format) throws Exception {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), format, o);
        return o.toByteArray();
    }

    @Test public void coverIsServedFromTheShareAndKeptOnDisk() throws Exception {
        File album = new File(Samba.start(), "covertest/Album");
        Wav.write(new File(album, "01 One.wav"), 0.2);
        byte[] png = image("png");
        Files.write(new File(album, "cover.png").toPath(), png);
        Page page = Page.start();
        assertTrue(page.call("login", "url", Samba.url("covertest"), "user", Samba.USER, "pass", Samba.PASS, "type", "smb").optBoolean("ok"));
        JSONObject song = Music.api(page, "getMusicDirectory", "id", "Album")
            .getJSONObject("directory").getJSONArray("child").getJSONObject(0);
        String id = song.getString("coverArt");

        WebResourceResponse r = DevAssets.serve(page.activity, Uri.parse(page.bridge.cover(id, 300)));
        assertEquals("image/png", r.getMimeType());
        assertArrayEquals(png, r.getData().readAllBytes());
        Field dir = CoverCache.class.getDeclaredField("dir");   // the app's instance outlives a test's cache dir
        dir.setAccessible(true);
        assertArrayEquals(png, new CoverCache((File) dir.get(CoverCache.get(page.activity)), 1 << 20).get(id, 300));

        r = DevAssets.serve(page.activity, Uri.parse(page.bridge.cover("img:Album/none.png", 300)));
        assertEquals(504, r.getStatusCode());
    }
}
