/*
 * Covers the main activity's start: the page loaded with the MB bridge and served by DevAssets,
 * the crash dialog shown after App has recorded an uncaught exception, and the permission request,
 * open-player extra, back key and theme push after setup. Page scripts are observed through
 * RecordingWebView.SCRIPTS. That list is static and shared by every test in the JVM, so the test
 * that counts scripts clears it first.
 */
package com.fenrilio.zcxmusic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class StartTest {
    /**
     * The address the WebView must load. DevAssets.serve is called with the same address to read
     * exactly what the page receives.
     */
    private static final String URL = "https://appassets.androidplatform.net/assets/www/index.html";

    /** The start job: past Integrity, the WebView with MB loads the page that DevAssets serves from the APK. */
    @Test public void startsWithPageAndBridge() throws Exception {
        Page p = Page.start();
        assertEquals(URL, shadowOf(p.web).getLastLoadedUrl());
        assertTrue(shadowOf(p.web).getJavascriptInterface("MB") instanceof JsBridge);
        WebResourceResponse r = DevAssets.serve(p.activity, Uri.parse(URL));
        assertEquals("text/html", r.getMimeType());
        String html = new String(r.getData().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(html.contains("id=\"nowplaying\"") && html.contains("class=\"mini-open\""));
        assertTrue(html.contains("MBInbox") && html.contains("__zcxApplyTheme"));

        // Once the .zcxdev marker exists in the external www folder, serve returns the file there
        // instead of the APK asset. The marker is deleted in finally so later tests in this JVM
        // get the APK page again.
        File www = new File(p.activity.getExternalFilesDir(null), "www");   // the dev marker and an edited page beside it
        www.mkdirs();
        Files.write(new File(www, ".zcxdev").toPath(), new byte[0]);
        Files.write(new File(www, "index.html").toPath(), "<p>edited</p>".getBytes(StandardCharsets.UTF_8));
        try {
            assertEquals("<p>edited</p>", new String(DevAssets.serve(p.activity, Uri.parse(URL)).getData().readAllBytes(), StandardCharsets.UTF_8));
        } finally { new File(www, ".zcxdev").delete(); }
    }

    /** A crash App recorded is shown by the next start and cleared by the dialog's button. */
    @Test public void recordedCrashShownOnNextStart() {
        Thread.UncaughtExceptionHandler saved = Thread.getDefaultUncaughtExceptionHandler();
        try {
            // The saved handler is restored in finally, so later tests keep the runner's own
            // handler.
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> {});   // App chains to this no-op
            RuntimeEnvironment.getApplication().onCreate();
            // Invokes whatever handler App.onCreate installed, as a crash would. The message is
            // checked for in the dialog later.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("测试崩溃"));
        } finally { Thread.setDefaultUncaughtExceptionHandler(saved); }
        Robolectric.buildActivity(MainActivity.class).setup();
        // The check below relies on the crash dialog being up within 1300 ms of looper time after
        // setup.
        Page.idle(1300);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(d);
        assertTrue(shadowOf(d).getMessage().toString().contains("测试崩溃"));
        // The negative button clears the record; readCrash returning null afterwards proves it.
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Page.idle(0);                                   // the dialog delivers clicks through its handler
        assertNull(App.readCrash(RuntimeEnvironment.getApplication()));
    }

    /** Permissions asked after start, zcx_open_player, back key both ways, and the theme pushed to the page. */
    @Test public void permissionsOpenPlayerBackAndTheme() {
        // Cleared so the count at 321 only sees scripts from this activity's start.
        RecordingWebView.SCRIPTS.clear();
        Intent it = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("zcx_open_player", true);
        MainActivity a = Robolectric.buildActivity(MainActivity.class, it).setup().get();
        // Gives the post-start permission request and the open-player scripts 2000 ms of looper
        // time to run.
        Page.idle(2000);
        ShadowActivity.PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
        assertEquals(1, req.requestCode);
        assertTrue(Arrays.asList(req.requestedPermissions).containsAll(Arrays.asList(
                Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.RECORD_AUDIO)));
        // Exactly two scripts must click .mini-open, no more and no fewer.
        assertEquals(2, RecordingWebView.SCRIPTS.stream().filter(s -> s.contains("querySelector('.mini-open')")).count());
        // The extra is consumed: the activity removes it from its intent once handled.
        assertFalse(a.getIntent().hasExtra("zcx_open_player"));

        // With the page's back state false, back moves the task to the background instead of
        // finishing.
        a.onBackPressed();
        assertTrue(shadowOf(a).isTaskMovedToBack());
        // The WebView is the first child of the content view; its MB interface is the same bridge
        // the page calls.
        JsBridge bridge = (JsBridge) shadowOf((WebView) ((android.view.ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getJavascriptInterface("MB");
        // With back state true, back is forwarded to the page as MBInbox.onBack. The state is
        // reset in finally so the activity is left as found.
        bridge.setBackState(true);
        try {
            a.onBackPressed();
            assertTrue(RecordingWebView.SCRIPTS.contains("try{MBInbox.onBack()}catch(e){}"));
        } finally { bridge.setBackState(false); }

        Configuration c = new Configuration(a.getResources().getConfiguration());
        // A day-mode configuration must make the activity push __zcxApplyTheme(false) to the page.
        c.uiMode = Configuration.UI_MODE_TYPE_NORMAL | Configuration.UI_MODE_NIGHT_NO;
        a.onConfigurationChanged(c);
        assertTrue(RecordingWebView.SCRIPTS.stream().anyMatch(s -> s.contains("__zcxApplyTheme(false)")));
    }
}
