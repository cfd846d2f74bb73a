/*
 * Shows lyrics in two overlay windows while the app is in the background: a draggable one-line
 * caption near the bottom of the screen and a small line at the top-left that touches pass
 * through. All state is static and shared. sync and the two switch setters lead into refresh,
 * which uses the background flag, the overlay permission and the two preference switches to decide
 * which windows exist, and starts or stops a 300ms ticker on the main-thread Handler. Each tick
 * picks the current line from the timeline given to setTimeline, or falls back to the text from
 * setText, and writes it into whichever views are shown.
 */
package com.fenrilio.zcxmusic;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import org.json.JSONArray;

/**
 * 桌面歌词（悬浮窗）+ 状态栏歌词。
 * 两者均需"悬浮窗权限"，仅在 app 退到后台且对应开关开启时显示，
 * 由同一个 tick 同时刷新两个窗口。桌面歌词颜色和垂直位置可调整并持久化。
 */
public final class LyricOverlay {

    private LyricOverlay() {}

    /**
     * Bound to the main looper, so sTick, and with it every view update made by a tick, runs on
     * the UI thread.
     */
    private static final Handler sHandler = new Handler(Looper.getMainLooper());
    /**
     * Set only by sync and cleared by hideAll; refresh and tick both show nothing while it is
     * false.
     */
    private static boolean appInBackground;

    /* ---------------- 状态 ---------------- */
    private static String text = "";
    /**
     * True between startTicker and stopTicker; sTick posts itself again only while this stays
     * true.
     */
    private static boolean ticking;
    /** 时间轴：lineTimes[i] 为第 i 行的起始时间(ms)，lineTexts[i] 为该行歌词；
     *  无可用时间轴时为 null，回退到文本模式。 */
    private static long[] lineTimes;
    /**
     * Parallel to lineTimes with the same length; setTimeline sets both or clears both together.
     */
    private static String[] lineTexts;

    private static boolean desktopShown;
    private static boolean statusShown;
    /**
     * Application context saved by each public entry point; tick needs it to reach PlayerCore and
     * does nothing until it is set.
     */
    private static Context appContext;

    /** 每 300ms 跑一次，只要 ticking 为真就继续，内部同时维护状态栏与桌面歌词。 */
    private static final Runnable sTick = new Runnable() {
        @Override public void run() {
            tick();
            // Checked after tick, so a stopTicker call ends the chain here instead of posting
            // again.
            if (ticking) sHandler.postDelayed(this, 300);
        }
    };

    /* ---------------- 开关（持久化，默认全关） ---------------- */
    public static boolean enabled() {
        return Prefs.sp().getBoolean("lyric_overlay", false);   // 桌面歌词
    }
    public static void setEnabled(Context ctx, boolean en) {
        Prefs.sp().edit().putBoolean("lyric_overlay", en).apply();
        // Re-evaluates at once, so turning the switch on while already in the background shows the
        // window without waiting for the next sync.
        refresh(ctx);
    }
    public static boolean statusEnabled() {
        return Prefs.sp().getBoolean("lyric_statusbar", false); // 状态栏歌词，默认关闭
    }
    public static void setStatusEnabled(Context ctx, boolean en) {
        Prefs.sp().edit().putBoolean("lyric_statusbar", en).apply();
        refresh(ctx);
    }

    /* ---------------- 桌面歌词外观 ----------------
     *  颜色（默认白色）与垂直位置（dp）持久化在 Prefs 中。 */
    public static String colorHex() {
        return Prefs.sp().getString("lyric_overlay_color", "#FFFFFF");
    }

    /** 切换预设颜色，立即生效（正在显示就地染，未显示则持久化待下次显示用）。 */
    public static void setColor(Context ctx, String hex) {
        // Null or blank input is stored as white.
        String h = (hex == null || hex.trim().isEmpty()) ? "#FFFFFF" : hex.trim();
        Prefs.sp().edit().putString("lyric_overlay_color", h).apply();
        // applyColor recolors only views that exist; a window created later reads the stored color
        // in showDesktop or showStatus.
        applyColor();
    }

    private static int colorInt() {
        // A stored value that cannot be parsed falls back to white instead of failing view
        // creation.
        try { return Color.parseColor(colorHex()); }
        catch (Throwable t) { return Color.WHITE; }
    }

    /** 默认 140dp。 */
    private static int yDp() {
        return Prefs.sp().getInt("lyric_overlay_y", 140);
    }

    public static boolean canDraw(Context ctx) {
        // Any exception or error counts as no permission, which keeps both windows hidden.
        try { return Settings.canDrawOverlays(ctx); } catch (Throwable t) { return false; }
    }

    /** 更新当前要显示的文本。 */
    public static void setText(Context ctx, String t) {
        appContext = ctx.getApplicationContext();
        // Stored trimmed and never null, so displayText and tick can test isEmpty without a null
        // check.
        text = t == null ? "" : t.trim();
        // Updates shown views at once; while a timeline is loaded, the next tick replaces this
        // with the timed line unless that line is empty.
        if (desktopShown && desktopText != null) desktopText.setText(displayText());
        if (statusShown && statusText != null) statusText.setText(displayText());
    }

    /** 推送时间轴。
     *  json：[[秒(double), "歌词"], ...]，无时间轴传 null/空。后台 tick 据此选行。 */
    public static void setTimeline(Context ctx, String json) {
        appContext = ctx.getApplicationContext();
        lineTimes = null;
        lineTexts = null;
        // A string of length 2 or less, such as an empty array, leaves timeline mode off.
        if (json != null && json.length() > 2) {
            try {
                JSONArray arr = new JSONArray(json);
                int cap = arr.length();
                if (cap > 0) {
                    // Arrays are sized to the raw row count and compacted afterwards because bad
                    // rows are skipped; for example 3 rows with a malformed middle one give n = 2.
                    long[] times = new long[cap];
                    String[] txts = new String[cap];
                    int n = 0;
                    for (int i = 0; i < cap; i++) {
                        JSONArray row = arr.optJSONArray(i);
                        if (row == null || row.length() < 2) continue;
                        // A first element that is not numeric yields NaN and drops the row.
                        double sec = row.optDouble(0, Double.NaN);
                        if (Double.isNaN(sec)) continue;
                        // 秒 -> 毫秒
                        times[n] = (long) (sec * 1000.0);
                        txts[n] = row.optString(1, "");
                        n++;
                    }
                    // Rows are kept in input order and are not sorted; the binary search in tick
                    // relies on them arriving in ascending time order.
                    if (n > 0) {
                        lineTimes = new long[n];
                        lineTexts = new String[n];
                        System.arraycopy(times, 0, lineTimes, 0, n);
                        System.arraycopy(txts, 0, lineTexts, 0, n);
                    }
                }
            } catch (Throwable ignored) {
                // 畸形 json 静默丢弃，退回文本模式
                lineTimes = null;
                lineTexts = null;
            }
        }
        // 时间轴变化后立即刷新一次，不等下一个 300ms 周期
        if (ticking) { sHandler.removeCallbacks(sTick); sHandler.post(sTick); }
    }

    /** 关掉所有歌词显示 + 停 ticker，并清除后台标记。 */
    public static void hideAll() {
        stopTicker();
        hideDesktop();
        hideStatus();
        // Unlike refresh, this also resets the background flag, so a later refresh shows nothing
        // until sync reports background again.
        appInBackground = false;
    }

    /** 同步前后台状态并刷新显示。 */
    public static void sync(Context ctx, boolean inBackground) {
        appContext = ctx.getApplicationContext();
        appInBackground = inBackground;
        refresh(ctx);
    }

    /** 按"后台 && 对应开关 && 有权限"重新决定两个窗口的显隐。 */
    private static void refresh(Context ctx) {
        appContext = ctx.getApplicationContext();
        // If either condition fails, both windows and the ticker are torn down, whatever the
        // switches say.
        boolean want = appInBackground && canDraw(ctx);
        if (!want) { hideDesktop(); hideStatus(); stopTicker(); return; }

        if (enabled()) showDesktop(ctx); else hideDesktop();
        if (statusEnabled()) showStatus(ctx); else hideStatus();
        // The ticker runs only if at least one window was actually added; a failed addView leaves
        // its shown flag false.
        if (desktopShown || statusShown) startTicker(); else stopTicker();
    }

    private static void startTicker() {
        // Prevents a second sTick chain, which would tick twice per period.
        if (ticking) return;
        ticking = true;
        sHandler.post(sTick);
    }

    private static void stopTicker() {
        ticking = false;
        // Removing pending callbacks stops the chain even when sTick is already queued.
        sHandler.removeCallbacks(sTick);
    }

    /** 后台时按当前播放位置用二分法选出生效的歌词行；无可用时间轴时
     *  回退到 text。有效歌词为空时显示音符占位而非空。 */
    private static void tick() {
        try {
            // A tick after hideAll, or before any context is set, changes nothing.
            if (!appInBackground || appContext == null) return;
            String shown;
            if (lineTimes != null && lineTimes.length > 0) {
                // +200ms 提前一点切到下一行
                long posMs = PlayerCore.get(appContext).currentPosition() + 200;
                int idx = -1;
                int lo = 0, hi = lineTimes.length - 1;
                // Finds the last line whose start is at or before posMs; for example times [0,
                // 5000, 9000] and a position of 4850 give posMs 5050, so idx = 1. If posMs is
                // before the first start, idx stays -1.
                while (lo <= hi) {
                    // The unsigned shift keeps the midpoint non-negative even if lo + hi overflows
                    // int.
                    int mid = (lo + hi) >>> 1;
                    if (lineTimes[mid] <= posMs) { idx = mid; lo = mid + 1; }
                    else { hi = mid - 1; }
                }
                shown = idx >= 0 ? lineTexts[idx] : "";
                // 首行之前或空行时回退到 text
                if (shown == null || shown.isEmpty()) shown = text;
            } else {
                shown = text;
            }
            if (shown == null || shown.isEmpty()) shown = "\u266A"; // ♪ 占位，不闪空白
            if (desktopShown && desktopText != null) desktopText.setText(shown);
            if (statusShown && statusText != null) statusText.setText(shown);
        } catch (Throwable ignored) {}
    }

    /* ================= 桌面歌词（悬浮窗） ================= */
    private static WindowManager windowManager;
    /**
     * Same object as desktopText, held as a View for addView and removeView.
     */
    private static View desktopView;
    private static TextView desktopText;
    /**
     * Created just before addView and set to null by hideDesktop; the drag handler changes its y
     * and applies it with updateViewLayout.
     */
    private static WindowManager.LayoutParams desktopParams;
    // 拖拽起点：ACTION_DOWN 时记录，ACTION_MOVE 时 desktopParams.y = dragStartY - dy
    private static float dragStartRawY;
    private static int dragStartY;

    private static int overlayType() {
        // TYPE_APPLICATION_OVERLAY is the required overlay type from API 26 on; older versions use
        // TYPE_PHONE.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
    }

    private static void showDesktop(Context ctx) {
        try {
            // When already showing, only the text is refreshed, so repeated refresh calls never
            // add a second window.
            if (desktopShown) {
                if (desktopText != null) desktopText.setText(displayText());
                return;
            }
            // Cached in a field and shared with the status window.
            if (windowManager == null) {
                windowManager = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
            }
            if (windowManager == null) return;

            float density = ctx.getResources().getDisplayMetrics().density;
            int padX = (int) (10 * density);
            int padY = (int) (6 * density);

            desktopText = new TextView(ctx);
            desktopText.setTextColor(colorInt());
            desktopText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            desktopText.setTypeface(Typeface.DEFAULT_BOLD);
            // 强阴影保证任意底色可读
            desktopText.setShadowLayer(6, 2, 2, 0xB3000000);
            desktopText.setMaxLines(1);
            desktopText.setSingleLine(true);
            desktopText.setEllipsize(TextUtils.TruncateAt.END);
            // Caps the width at 80% of the screen, so long lines end in an ellipsis instead of
            // overflowing.
            desktopText.setMaxWidth((int) (ctx.getResources().getDisplayMetrics().widthPixels * 0.80f));
            desktopText.setPadding(padX, padY, padX, padY);
            desktopText.setGravity(Gravity.CENTER);
            desktopText.setText(displayText());
            // 无背景，纯文字字幕
            desktopText.setBackground(null);
            // 拖拽：onDown 捕获 rawY + y snapshot；onMove 纯 Y 写入 desktopParams；onUp/onCancel persist dp → lyric_overlay_y
            desktopText.setOnTouchListener(new View.OnTouchListener() {
                @Override public boolean onTouch(View view, MotionEvent event) {
                    try {
                        switch (event.getActionMasked()) {
                            case MotionEvent.ACTION_DOWN:
                                dragStartRawY = event.getRawY();
                                // Snapshot of the offset from the bottom edge at touch-down; each
                                // move is measured against it.
                                dragStartY = desktopParams.y;
                                return true;
                            case MotionEvent.ACTION_MOVE: {
                                Context c = view.getContext();
                                float d = c.getResources().getDisplayMetrics().density;
                                // y counts upward from the bottom because gravity is BOTTOM, so
                                // moving the finger up increases it: start y 420 and a 100 px
                                // upward drag give newY = 520.
                                int newY = (int) (dragStartY - (event.getRawY() - dragStartRawY));
                                // Keeps the caption a 48dp margin below the status bar; for
                                // example a 2400 px screen, a 72 px status bar and a 60 px view at
                                // density 3 give 2400 - 72 - 60 - 144 = 2124.
                                int maxY = c.getResources().getDisplayMetrics().heightPixels - statusBarHeight(c) - view.getHeight() - (int) (48 * d);
                                if (maxY < 0) maxY = 0;
                                if (newY < 0) newY = 0;
                                if (newY > maxY) newY = maxY;
                                desktopParams.y = newY;
                                if (windowManager != null && desktopView != null) {
                                    windowManager.updateViewLayout(desktopView, desktopParams);
                                }
                                return true;
                            }
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_CANCEL: {
                                Context c = view.getContext();
                                float d = c.getResources().getDisplayMetrics().density;
                                int finalY = desktopParams.y;
                                // Saved in dp so the position carries across densities; 420 px at
                                // density 3 saves 140.
                                int savedDp = Math.round(finalY / d);
                                Prefs.sp().edit().putInt("lyric_overlay_y", savedDp).apply();
                                return true;
                            }
                        }
                        // Other actions are not consumed.
                        return false;
                    } catch (Throwable t) { return false; }
                }
            });
            desktopView = desktopText;

            desktopParams = new WindowManager.LayoutParams();
            desktopParams.type = overlayType();
            // Not focusable, so the caption never takes key input from the app underneath; touches
            // on it still reach the drag listener.
            desktopParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
            desktopParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            desktopParams.format = PixelFormat.TRANSLUCENT;
            desktopParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
            desktopParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            desktopParams.x = 0;
            // Y 取保存的 dp（默认 140dp），夹紧回屏幕内。
            int screenH = ctx.getResources().getDisplayMetrics().heightPixels;
            int statusH = statusBarHeight(ctx);
            // The first placement uses a 100dp margin instead of the drag limit; for example 2400
            // px, a 72 px status bar and density 3 give maxY = 2400 - 72 - 300 = 2028.
            int maxY = Math.max(screenH - statusH - (int) (100 * density), 0);
            int configuredDp = yDp();
            // A negative value counts as unset and falls back to 140dp; 0 is the bottom edge.
            // Example: at density 3.0, 140dp is 420 px above the bottom.
            int preferredY = configuredDp >= 0 ? (int) (configuredDp * density) : (int) (140 * density);
            int startY = Math.min(preferredY, maxY);
            desktopParams.y = startY;

            // If this or any earlier step throws, the catch clears the view fields so a later
            // refresh builds the window again from scratch.
            windowManager.addView(desktopView, desktopParams);
            desktopShown = true;
        } catch (Throwable t) {
            desktopView = null;
            desktopText = null;
            desktopShown = false;
            Log.w("ZXM", "lyric overlay show failed", t);
        }
    }

    private static void hideDesktop() {
        try {
            if (desktopShown && desktopView != null && windowManager != null) {
                windowManager.removeView(desktopView);
            }
        } catch (Throwable ignored) {}
        // Fields are cleared even if removeView throws, so the next showDesktop always builds a
        // fresh view.
        desktopShown = false;
        desktopView = null;
        desktopText = null;
        desktopParams = null;
    }

    /* ================= 状态栏歌词 ================= */
    private static View statusView;
    private static TextView statusText;

    private static void showStatus(Context ctx) {
        try {
            // When already showing, only the text is refreshed, which prevents a duplicate window.
            if (statusShown) {
                if (statusText != null) statusText.setText(displayText());
                return;
            }
            if (windowManager == null) {
                windowManager = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
            }
            if (windowManager == null) return;

            float density = ctx.getResources().getDisplayMetrics().density;

            statusText = new TextView(ctx);
            statusText.setTextColor(colorInt());
            statusText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            statusText.setTypeface(Typeface.DEFAULT_BOLD);
            statusText.setShadowLayer(4, 1.5f, 1.5f, 0xCC000000);
            statusText.setMaxLines(1);
            statusText.setSingleLine(true);
            statusText.setEllipsize(TextUtils.TruncateAt.END);
            // Caps the width at 55% of the screen; longer lines end in an ellipsis.
            statusText.setMaxWidth((int) (ctx.getResources().getDisplayMetrics().widthPixels * 0.55f));
            statusText.setGravity(Gravity.START);
            statusText.setText(displayText());
            statusView = statusText;

            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.type = overlayType();
            // Not touchable and not focusable, so touches pass through to whatever is below;
            // NO_LIMITS lets the window go past the normal layout bounds, so y = 0 puts it at the
            // very top.
            int flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                    | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                    | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
            lp.flags = flags;
            // API 30+ 不适配任何 inset 类型
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                try { lp.setFitInsetsTypes(0); } catch (Throwable ignored) {}
            }
            lp.gravity = Gravity.TOP | Gravity.START;
            lp.format = PixelFormat.TRANSLUCENT;
            lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            // 距左边 12dp
            lp.x = (int) (12 * density);
            lp.y = 0;

            windowManager.addView(statusView, lp);
            statusShown = true;
        } catch (Throwable t) {
            statusView = null;
            statusText = null;
            statusShown = false;
            Log.w("ZXM", "status lyric overlay show failed", t);
        }
    }

    private static void hideStatus() {
        try {
            if (statusShown && statusView != null && windowManager != null) {
                windowManager.removeView(statusView);
            }
        } catch (Throwable ignored) {}
        statusShown = false;
        statusView = null;
        statusText = null;
    }

    /* ================= 共用 ================= */
    private static String displayText() {
        // Same note placeholder as in tick, so newly created or refreshed views never show an
        // empty line.
        return text.isEmpty() ? "\u266A" : text; // ♪
    }

    /** 颜色变更：正在显示的桌面歌词与状态栏歌词就地染色。 */
    private static void applyColor() {
        int c = colorInt();
        if (desktopText != null) desktopText.setTextColor(c);
        if (statusText != null) statusText.setTextColor(c);
    }

    private static int statusBarHeight(Context ctx) {
        try {
            // Looks up the platform's status_bar_height dimension by name; if it is missing or the
            // lookup throws, falls back to 24dp, which is 72 px at density 3.
            int resId = ctx.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resId > 0) return ctx.getResources().getDimensionPixelSize(resId);
        } catch (Throwable ignored) {}
        return (int) (24 * ctx.getResources().getDisplayMetrics().density);
    }
}
