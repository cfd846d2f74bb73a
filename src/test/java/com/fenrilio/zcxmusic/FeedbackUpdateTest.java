package com.fenrilio.zcxmusic;

import static org.junit.Assert.*;

import android.content.ClipboardManager;
import android.content.Context;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.FixedHosts;
import stubs.ReportStub;
import stubs.UpdateStub;

/** sendReport, sendFeedback and checkUpdate against stand-ins of the report receiver and update pages. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class FeedbackUpdateTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test public void reportReachesReceiverAndFeedbackIsCopied() throws Exception {
        try (ReportStub rs = new ReportStub(8787, tmp.newFolder(), "REPORT_TOKEN_PLACEHOLDER")) {
            Page p = Page.start();
            JSONObject r = p.call("sendReport", "folderId", "", "folderName", "");
            assertTrue(r.toString(), r.getBoolean("ok"));
            JSONObject got = rs.report(r.getString("id"));
            assertEquals(140, got.getJSONObject("app").getInt("code"));
            assertEquals(35, got.getJSONObject("device").getInt("sdk"));
            assertEquals(got.toString(), 0, got.getJSONObject("playback").getInt("count"));
            assertEquals(Report.deviceId(p.activity), got.getString("deviceId"));

            assertTrue(new JSONObject(p.bridge.sendFeedback("a@b.example", "闪退", "打开即退出")).getBoolean("copied"));
            ClipboardManager cm = (ClipboardManager) p.activity.getSystemService(Context.CLIPBOARD_SERVICE);
            assertEquals("收件人：a@b.example\n主题：闪退\n\n打开即退出", cm.getPrimaryClip().getItemAt(0).getText().toString());
        }
    }

    @Test public void newerVersionOnThePrimaryPageIsAnUpdate() throws Exception {
        File dir = tmp.newFolder();
        Files.write(new File(dir, "zcxmusic_v1.4.141_141.apk").toPath(), new byte[]{'P', 'K', 3, 4});
        FixedHosts.trust();
        try (UpdateStub page = new UpdateStub(0, dir, "SHARE_CODE_PLACEHOLDER");
             FixedHosts web = new FixedHosts(443).route("apk-primary.example", page)) {
            JSONObject u = Page.start().call("checkUpdate");
            assertTrue(u.toString(), u.getBoolean("hasUpdate"));
            assertEquals("primary", u.getString("source"));
            assertEquals(141, u.getInt("versionCode"));
            assertEquals("1.4.141", u.getString("versionName"));
            assertEquals("https://apk-primary.example/zcxmusic_v1.4.141_141.apk", u.getString("apkUrl"));
        }
    }

    @Test public void primaryDownFallsBackToBackupThenBothDownIsUnavailable() throws Exception {
        File dir = tmp.newFolder();
        Files.write(new File(dir, "zcxmusic_v1.4.140_140.apk").toPath(), new byte[]{'P', 'K', 3, 4});
        FixedHosts.trust();
        Page p = Page.start();
        try (UpdateStub page = new UpdateStub(0, dir, null);
             FixedHosts web = new FixedHosts(9443).route("apk-backup.example", page)) {
            JSONObject u = p.call("checkUpdate");
            assertEquals(u.toString(), "backup", u.getString("source"));
            assertFalse(u.getBoolean("hasUpdate"));
            assertEquals(140, u.getInt("currentVersionCode"));
        }
        JSONObject none = p.call("checkUpdate");
        assertFalse(none.getBoolean("ok"));
        assertEquals("all-sources-unavailable", none.getString("error"));
    }
}
