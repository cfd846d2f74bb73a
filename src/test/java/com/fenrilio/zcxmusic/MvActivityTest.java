package com.fenrilio.zcxmusic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class MvActivityTest {
    @Test public void mvOpenStartsTheServicePageAndBackWalksItsHistory() throws Exception {
        Page page = Page.start();
        String url = "http://127.0.0.1:5666/v";
        assertTrue(page.call("mvOpen", "url", url, "title", "飞牛影视").optBoolean("ok"));
        Intent it = shadowOf(page.activity.getApplication()).getNextStartedActivity();
        assertEquals(MvActivity.class.getName(), it.getComponent().getClassName());
        assertEquals(url, it.getStringExtra("url"));
        assertEquals("飞牛影视", it.getStringExtra("title"));

        MvActivity mv = Robolectric.buildActivity(MvActivity.class, it).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) mv.findViewById(android.R.id.content)).getChildAt(0);
        WebView w = (WebView) root.getChildAt(0);
        ShadowWebView web = shadowOf(w);
        assertEquals(url, web.getLastLoadedUrl());
        assertTrue(w.getSettings().getJavaScriptEnabled());
        assertEquals("飞牛影视", mv.getTitle());
        web.setCanGoBack(true);
        mv.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(mv.isFinishing());
        web.setCanGoBack(false);
        mv.onBackPressed();
        assertTrue(mv.isFinishing());

        JSONObject r = page.call("mvOpen", "url", "file:///sdcard/v.html");
        assertEquals("影视服务地址无效", r.optString("error"));
        assertNull(shadowOf(page.activity.getApplication()).getNextStartedActivity());
    }
}
