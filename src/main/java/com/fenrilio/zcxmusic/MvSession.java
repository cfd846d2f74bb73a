package com.fenrilio.zcxmusic;

import android.content.Context;

/**
 * MV 浏览状态持久化：仅存一小段 JSON，读写失败时容错。
 */
public final class MvSession {

    private static final String PREF = "zcx_mv_session";
    private static final String KEY = "json";

    private MvSession() { }

    /**
     * Null is stored as "". apply() writes in the background, and any failure is swallowed.
     */
    public static void save(Context ctx, String json) {
        try {
            ctx.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE)
               .edit().putString(KEY, json == null ? "" : json).apply();
        } catch (Throwable ignore) { }
    }

    public static String load(Context ctx) {
        try {
            // Returns "" when nothing is stored or the read fails.
            return ctx.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(KEY, "");
        } catch (Throwable e) { return ""; }
    }

    public static void clear(Context ctx) {
        // Clearing stores "" rather than removing the key.
        save(ctx, "");
    }
}
