package com.fenrilio.zcxmusic;

import static org.junit.Assert.*;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Floating and status-bar lyrics (LyricOverlay) as the page drives them through MB.overlay*. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class OverlayTest {
    static List<TextView> lyricWindows(Page p) {
        List<TextView> out = new ArrayList<>();
        ShadowWindowManagerImpl wm = Shadow.extract(p.activity.getSystemService(Context.WINDOW_SERVICE));
        for (View v : wm.getViews()) if (v instanceof TextView) out.add((TextView) v);
        return out;
    }

    @Test public void lyricWindowsShowInTheBackgroundAndFollowThePlayer() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        File wav = Wav.write(new File(Environment.getExternalStorageDirectory(), "Music/t.wav"), 10);
        Page p = Page.start();
        p.call("clearQueue");                                     // (the JVM's PlayerCore may hold another test's song)
        p.bridge.overlaySet(true);
        p.bridge.overlayStatusSet(true);
        p.bridge.overlayTimeline("[[0,\"first line\"],[5,\"second line\"]]");
        p.bridge.overlayColorSet("#FF3366");
        Page.idle(400);
        assertTrue(p.bridge.overlayEnabled() && p.bridge.overlayStatusEnabled());
        assertEquals("#FF3366", p.bridge.overlayColor());
        assertEquals(0, lyricWindows(p).size());                 // not while the app is in front

        p.controller.pause();
        Page.idle(400);
        List<TextView> shown = lyricWindows(p);
        assertEquals(2, shown.size());
        for (TextView t : shown) {
            assertEquals("first line", t.getText().toString());
            assertEquals(0xFFFF3366, t.getCurrentTextColor());
        }
        JSONObject song = new JSONObject().put("id", "local:t").put("title", "t").put("suffix", "wav").put("url", Uri.fromFile(wav).toString());
        p.call("play", "items", new JSONArray().put(song), "index", 0, "autoplay", false, "position", 6000);
        Host.await(() -> shown.get(0).getText().toString().equals("second line") ? true : null);   // the line at 6 s

        p.controller.resume();
        assertEquals(0, lyricWindows(p).size());
        ShadowSettings.setCanDrawOverlays(false);
        p.controller.pause();
        assertEquals(0, lyricWindows(p).size());
    }
}
