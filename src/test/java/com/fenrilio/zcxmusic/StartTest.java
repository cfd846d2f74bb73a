package com.fenrilio.zcxmusic;

import static org.junit.Assert.*;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test public void startsWithPageAndBridge() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        Object content = ((android.view.ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(String.valueOf(content), content instanceof WebView);
        WebView w = (WebView) content;
        assertEquals("https://appassets.androidplatform.net/assets/www/index.html", Shadows.shadowOf(w).getLastLoadedUrl());
        assertTrue(Shadows.shadowOf(w).getJavascriptInterface("MB") instanceof JsBridge);
    }
}
