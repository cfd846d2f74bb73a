package com.fenrilio.zcxmusic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class DeviceCallsTest {
    @Test public void deviceAndAppCalls() throws Exception {
        Page p = Page.start();
        JsBridge b = p.bridge;
        String pkg = p.activity.getPackageName();
        assertEquals("1.4.140", b.version());
        assertFalse(b.isUpgradeInstall());
        shadowOf(p.activity.getPackageManager()).getInternalMutablePackageInfo(pkg).lastUpdateTime += 5000;
        assertTrue(b.isUpgradeInstall());
        Settings.Secure.putString(p.activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals("a1b2c3", b.getDeviceId());
        assertFalse(b.isTablet() || b.isCar());
        RuntimeEnvironment.setQualifiers("+xlarge-car");
        p.controller.configurationChange();
        assertTrue(b.isTablet() && b.isCar());
        assertTrue(b.devSignature(), b.devSignature().matches("([^|]*\\|){5}15\\|35\\|\\d+x\\d+@[\\d.]+"));
        shadowOf((PowerManager) p.activity.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(pkg, true);
        shadowOf((NotificationManager) p.activity.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        assertEquals("{\"battery\":true,\"notify\":false}", b.bgInfo());
        assertEquals(Copyright.notice() + "TRAP_STATE=ok\n", b.aiNotice());
        assertEquals("", b.appSource());

        b.requestBattery();
        Host.opened(p, Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, "package:" + pkg);
        b.overlayPermission();
        Host.opened(p, Settings.ACTION_MANAGE_OVERLAY_PERMISSION, "package:" + pkg);
        p.call("appSettings");
        Host.opened(p, Settings.ACTION_APPLICATION_DETAILS_SETTINGS, "package:" + pkg);
        b.openBrowser("https://example.org/help");
        Host.opened(p, Intent.ACTION_VIEW, "https://example.org/help");
        p.call("notificationSettings");
        assertEquals(pkg, Host.opened(p, Settings.ACTION_APP_NOTIFICATION_SETTINGS, null).getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test public void probeUrlTellsALiveAddressFromADeadOne() throws Exception {
        Page p = Page.start();
        String live;
        try (StubServer s = new StubServer(0) {
            @Override protected void handle(HttpExchange ex) throws Exception { send(ex, 404, "text/plain", new byte[0]); }
        }) {
            live = s.base() + "/";
            JSONObject r = p.call("probeUrl", "url", live);
            assertTrue(r.toString(), r.getBoolean("ok"));
            assertEquals(404, r.getInt("status"));
        }
        JSONObject dead = p.call("probeUrl", "url", live);
        assertFalse(dead.getBoolean("ok"));
        assertTrue(dead.toString(), dead.has("error"));
        assertTrue(p.call("probeUrl", "url", "/sdcard/Music").getBoolean("local"));
    }
}
