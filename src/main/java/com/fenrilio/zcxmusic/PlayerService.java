package com.fenrilio.zcxmusic;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * 播放 Service：
 * - 把播放/暂停/上一首/下一首的操作桥接到 PlayerCore
 * - startForeground 防止系统回收
 */
public class PlayerService extends Service {

    /**
     * The same id is used by startForeground and notify, so refreshes replace a single
     * notification.
     */
    private static final int NOTIF_ID = 42;
    private boolean fgStarted = false;

    @Override public void onCreate() {
        super.onCreate();
        PlayerCore.get(this).attachService(this);
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        PlayerCore core = PlayerCore.get(this);
        if (intent != null && intent.getAction() != null) {
            switch (intent.getAction()) {
                case "com.fenrilio.zcxmusic.toggle": core.toggle(); break;
                case "com.fenrilio.zcxmusic.next":   core.next();   break;
                case "com.fenrilio.zcxmusic.prev":   core.prev();   break;
            }
        }
        // 确保 startForeground
        enterForeground(core.buildNotification());
        // A sticky restart passes a null intent; that case still reaches enterForeground.
        return START_STICKY;
    }

    /** 刷新前台通知内容；尚未进入前台时先进入前台 */
    void refreshNotification(Notification n) {
        try {
            // Before the service is in the foreground, this notification is used to enter it
            // instead of being posted.
            if (!fgStarted) { enterForeground(n); return; }
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            nm.notify(NOTIF_ID, n);
        } catch (Throwable ignored) { }
    }

    private void enterForeground(Notification n) {
        try {
            if (!fgStarted) {
                startForeground(NOTIF_ID, n);
                // Set only after a successful call, so a failed attempt is retried on the next
                // refresh or start command.
                fgStarted = true;
            }
        } catch (Throwable ignored) { }
    }

    @Override public void onDestroy() {
        PlayerCore core = PlayerCore.get(this);
        // dispose runs while the service is still attached; it is detached afterwards.
        core.dispose();
        core.attachService(null);
        super.onDestroy();
    }
}
