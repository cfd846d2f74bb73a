/*
 * Persists the server account, a cached server display name, a cached cue tree JSON string, the
 * audio cache limit, player volume and the transcode choice in one private SharedPreferences file.
 * init must run before saveAccount, clearAccount or the plain account getters, since those use the
 * static handle without a null check. The other setters do nothing while it is unset, and their
 * getters return defaults.
 */
package com.fenrilio.zcxmusic;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/** 本地持久化：服务器账号及各项设置（SharedPreferences）。纯 org.json。 */
public final class Prefs {
    private static SharedPreferences sp;
    /**
     * Only the first call opens the file, and it keeps the application context rather than the
     * caller's.
     */
    public static void init(Context c) { if (sp == null) sp = c.getApplicationContext().getSharedPreferences("zcxmusic", Context.MODE_PRIVATE); }
    public static SharedPreferences sp() { return sp; }

    public static void saveAccount(String type, String url, String user, String pass, String token, String userId) {
        sp.edit().putString("srv_type", type).putString("srv_url", url).putString("srv_user", user)
          .putString("srv_pass", pass).putString("srv_token", token).putString("srv_uid", userId).apply();
    }

    /** 清除服务器账号。 */
    public static void clearAccount() {
        // Also removes srv_name, which saveAccount never writes, so a cached display name is
        // dropped together with the account.
        sp.edit().remove("srv_type").remove("srv_url").remove("srv_user").remove("srv_pass")
          .remove("srv_token").remove("srv_uid").remove("srv_name").apply();
    }
    public static String type()   { return sp.getString("srv_type", ""); }
    public static String url()    { return sp.getString("srv_url", ""); }
    public static String user()   { return sp.getString("srv_user", ""); }
    public static String pass()   { return sp.getString("srv_pass", ""); }
    public static String token()  { return sp.getString("srv_token", ""); }
    public static String userId() { return sp.getString("srv_uid", ""); }
    // 缓存的服务器显示名
    public static void saveServerName(String n) { if (sp != null) sp.edit().putString("srv_name", n == null ? "" : n).apply(); }
    public static String serverName() { return sp != null ? sp.getString("srv_name", "") : ""; }
    /**
     * An account counts as present whenever a URL is stored; type, user and token are not checked.
     */
    public static boolean hasAccount() { return !url().isEmpty(); }

    /** 缓存的 cue 展开树（JSON） */
    public static void saveCueTree(String json) { if (sp != null) sp.edit().putString("cue_tree", json == null ? "" : json).apply(); }
    public static String cueTree() { return sp != null ? sp.getString("cue_tree", "") : ""; }

    // 本地音频缓存上限（字节）。0=关闭缓存；默认 1GB；存的是负值时按默认。
    public static final long CACHE_DEFAULT = 1024L * 1024 * 1024;
    public static void setCacheBytes(long n) { if (sp != null) sp.edit().putLong("cache_bytes", n).apply(); }
    public static long cacheBytes() {
        if (sp == null) return CACHE_DEFAULT;
        long n = sp.getLong("cache_bytes", -1L);
        // Any negative stored value, including the -1 used for a missing key, maps to the 1 GB
        // default; 0 is kept and means caching off.
        return n >= 0L ? n : CACHE_DEFAULT;
    }


    /** 主播放器音量 0.0~1.0（持久化，下次启动恢复）。 */
    public static void setVolume(float v) { if (sp != null) sp.edit().putFloat("volume", v).apply(); }
    /**
     * Clamps on read, so a stored 1.4 returns 1 and -0.2 returns 0; setVolume stores the value
     * unclamped.
     */
    public static float volume() { if (sp == null) return 1f; float v = sp.getFloat("volume", 1f); return v < 0f ? 0f : (v > 1f ? 1f : v); }

    // 整轨转码档位；off=原轨。
    public static final String TRANSCODE_OFF = "off";
    /**
     * null is stored as "off", so transcode() never returns null once sp is set.
     */
    public static void setTranscode(String v) { if (sp != null) sp.edit().putString("transcode", v == null ? TRANSCODE_OFF : v).apply(); }
    public static String transcode() { return sp != null ? sp.getString("transcode", TRANSCODE_OFF) : TRANSCODE_OFF; }

    /** 服务器账号段（明文字段，不含加密） */
    public static JSONObject accountJson() {
        JSONObject o = new JSONObject();
        try {
            // The token and user id are not included.
            o.put("url", url()); o.put("user", user()); o.put("pass", pass());
            o.put("type", type()); o.put("name", serverName());
        } catch (Exception ignored) {}
        return o;
    }
}
