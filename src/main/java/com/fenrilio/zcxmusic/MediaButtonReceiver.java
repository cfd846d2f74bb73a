/*
 * Receives media-button broadcasts, logs recent key presses for debug display, and sends each
 * key-down either to the page through JsBridge when MV page mode is on, or to PlayerCore transport
 * calls.
 */
package com.fenrilio.zcxmusic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.view.KeyEvent;

import java.util.ArrayDeque;

import org.json.JSONArray;

/**
 * 媒体按键广播：按下事件记入最近事件环，MV 页面模式下转发给页面，否则直接控制 PlayerCore。
 */
public class MediaButtonReceiver extends BroadcastReceiver {

    /**
     * Shared across receiver instances; all access goes through the synchronized static methods,
     * which lock the class.
     */
    private static final ArrayDeque<String> RECENT = new ArrayDeque<>();
    private static final int RECENT_N = 30;

    /** 记最近事件：{@code ts|keyCode|down}，最多保留 {@value #RECENT_N} 条 */
    private static synchronized void note(String s) {
        // Trims from the front, so the 31st entry evicts the oldest.
        RECENT.addLast(s);
        while (RECENT.size() > RECENT_N) RECENT.removeFirst();
    }

    /** 返回最近 {@value #RECENT_N} 条（调试展示）。 */
    public static synchronized JSONArray recentEvents() {
        JSONArray a = new JSONArray();
        // Returns a new oldest-first copy, never the live deque.
        for (String s : RECENT) a.put(s);
        return a;
    }

    @Override public void onReceive(Context ctx, Intent it) {
        if (it == null || !Intent.ACTION_MEDIA_BUTTON.equals(it.getAction())) return;
        Parcelable extra = it.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        if (!(extra instanceof KeyEvent)) return;
        KeyEvent ke = (KeyEvent) extra;
        // Key-up events are dropped, so one press acts once.
        if (ke.getAction() != KeyEvent.ACTION_DOWN) return;   // 只处理按下事件
        note(System.currentTimeMillis() + "|" + ke.getKeyCode() + "|down");
        // MV 页面模式：仅转发给页面，不动 PlayerCore
        if (JsBridge.mvPageMode()) { JsBridge.dispatchMediaKey(ke.getKeyCode()); return; }
        PlayerCore pc = PlayerCore.get(ctx);
        // Other key codes, such as stop, are logged but cause no action.
        switch (ke.getKeyCode()) {
            case KeyEvent.KEYCODE_MEDIA_NEXT:         pc.next(); break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:     pc.prev(); break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:        pc.pause(); break;
            case KeyEvent.KEYCODE_MEDIA_PLAY:         pc.resume(); break;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:   pc.toggle(); break;
        }
    }
}
