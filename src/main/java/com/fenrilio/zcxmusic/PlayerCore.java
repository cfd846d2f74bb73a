/*
 * Drives the app's audio playback around a single ExoPlayer that is created on first use, with a
 * song queue that matches the player's media items index for index. A play request parses JSON
 * songs and resolves stream URLs on a worker thread. It then returns to the main thread, where a
 * playSeq check drops any request that a newer play, clear or logout has replaced. Every transport
 * call and player event ends in pushState, which builds a JSON snapshot for the listener and
 * refreshes the media session, the service notification and the car broadcasts. A tick once per
 * second runs the pause and silence watchdogs. Visualizer and Equalizer effects attach to the
 * player's audio session and are rebuilt shortly after each track change.
 */
package com.fenrilio.zcxmusic;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Visualizer;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.audio.AudioAttributes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * zcxmusic audio engine wrapping ExoPlayer: queue, transport, audio focus,
 * MediaSession, notification, car broadcasts, equalizer and visualizer.
 * State goes out as one JSON object via {@link Listener}.
 */
public class PlayerCore implements Player.Listener {
    /** Playback state snapshots and spectrum data for the player UI. */
    public interface Listener {
        /**
         * Receives the object that snapshot() builds inside pushState, so each field it sees
         * (playing, index, position, duration, count, volume and the rest) comes from that method.
         */
        void onState(JSONObject s);
        /** base64 FFT bytes from Visualizer */
        void onSpectrum(String base64);
    }

    /**
     * The one instance for the whole process; get creates it and reset drops it. It is built with
     * the application context, so the Context passed to get is never stored.
     */
    private static PlayerCore inst;

    /**
     * Synchronized, so two threads calling get at the same moment cannot build two cores, each
     * with its own player.
     */
    public static synchronized PlayerCore get(Context ctx) {
        if (inst == null) inst = new PlayerCore(ctx.getApplicationContext());
        return inst;
    }

    /**
     * Main-looper handler. Every worker thread posts its results here, so the queue, the player
     * and the effects are only changed on the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Context ctx;
    private Listener listener;
    /**
     * Set by attachService and cleared by logoutStop. Notification refreshes happen only while it
     * is non-null, and updateNotification starts the service when it is missing.
     */
    private PlayerService service;
    /**
     * Right edge of the last preload window that Preload.schedule returned, or -1 when nothing has
     * been scheduled since the queue was replaced. maybeExtendPreload uses it to decide when the
     * window must move forward.
     */
    private int lastPreloadedIndex = -1;
    /** Bumped whenever a new play/clear/logout supersedes pending async work. */
    private volatile int playSeq = 0;


    /** False once creating the player or its media session failed. */
    private boolean available = true;

    /** URL cache keyed by song id. */
    private final Map<String, String> urlCache = java.util.Collections.synchronizedMap(new HashMap<>());
    /** Current playback queue; mirrors the ExoPlayer media items order. */
    private final ArrayList<Song> queue = new ArrayList<>();

    /** Current server adapter. */
    private ServerAdapter adapter;
    /**
     * Also registers the adapter as the static active source. Later URL resolutions, cover fetches
     * and transcode fallbacks read this field at the moment they run.
     */
    public void setAdapter(ServerAdapter a){ adapter=a; ServerAdapter.setActive(a); }
    public ServerAdapter adapter(){ return adapter; }

    /**
     * Null until ensurePlayer succeeds and again after shutdown. Most public transport methods
     * return early while it is null.
     */
    private ExoPlayer player;
    private MediaSession session;
    private Equalizer eq;
    /**
     * Audio session id the current Equalizer is bound to, or -1 when there is none.
     * ensureEqualizer skips recreating the effect when asked for the same session.
     */
    private int eqSession = -1;
    private Visualizer visualizer;

    /**
     * Free-form mode string. repeatMode maps "one" and "all" to ExoPlayer modes and any other
     * value to off, but the raw string is what gets persisted as q_repeat and reported in
     * snapshots.
     */
    private String repeat = "off";   // off | all | one
    private boolean shuffle = false;
    /**
     * Debounce for pushCarMetadata. An unchanged song and play state is re-broadcast only after 20
     * seconds, so the one-second progress tick does not flood receivers.
     */
    private static final long CAR_REPUSH_MS = 20000L;

    // ===== DSP（12 条预设曲线 + custom / 节点滑条 → 均衡段增益）=====
    private static final String[] DSP_PRESETS = {
      "pop","classical","live","vocal","bass","rock","dance","jazz","electronic","treble","soft","acoustic","custom"
    };
    // 每预设 10 段 (频率Hz, 增益dB)
    private static final float[][] DSP_CURVES = {
      {31,3, 62,2, 125,0, 250,-1, 500,-2, 1000,-2, 2000,-1, 4000,0, 8000,0, 16000,1},     // pop
      {31,-2, 62,-1, 125,0, 250,0, 500,0, 1000,0, 2000,0, 4000,1, 8000,1, 16000,1},      // classical
      {31,-2, 62,-1, 125,0, 250,1, 500,2, 1000,2, 2000,1, 4000,0, 8000,-1, 16000,-2},    // live
      {31,-4, 62,-3, 125,-2, 250,-1, 500,1, 1000,2, 2000,3, 4000,3, 8000,1, 16000,0},     // vocal
      {31,5, 62,4, 125,2, 250,0, 500,-1, 1000,-2, 2000,-2, 4000,-2, 8000,-2, 16000,-2},   // bass
      {31,4, 62,3, 125,1, 250,-2, 500,-3, 1000,-2, 2000,-1, 4000,0, 8000,0, 16000,0},     // rock
      {31,5, 62,4, 125,2, 250,0, 500,-2, 1000,-3, 2000,-3, 4000,-1, 8000,0, 16000,-2},    // dance
      {31,2, 62,2, 125,1, 250,-2, 500,-1, 1000,-1, 2000,0, 4000,1, 8000,0, 16000,-2},     // jazz
      {31,4, 62,3, 125,0, 250,-3, 500,-4, 1000,-3, 2000,-1, 4000,0, 8000,2, 16000,2},     // electronic
      {31,-4, 62,-3, 125,-2, 250,-1, 500,0, 1000,1, 2000,2, 4000,2, 8000,2, 16000,3},     // treble
      {31,3, 62,2, 125,0, 250,0, 500,0, 1000,0, 2000,-1, 4000,-1, 8000,-1, 16000,-2},     // soft
      {31,-1, 62,0, 125,0, 250,0, 500,2, 1000,1, 2000,1, 4000,0, 8000,-1, 16000,-2},      // acoustic
      new float[0]                                                                         // custom：由 dsp_nodes 决定
    };
    /**
     * Seven custom gains in millibels, one for each frequency in EQ_NODES. Loaded lazily from the
     * dsp_nodes preference and saved back as a comma-separated list whenever a slider moves.
     */
    private short[] dspNodes;
    // 滑条节点频率 (Hz): 60 125 500 1k 2k 4k 12k
    private static final int[] EQ_NODES = {60,125,500,1000,2000,4000,12000};

    /** ducked==true while another app holds focus that allows us to duck */
    private volatile boolean ducked = false;
    /** zcxmusic 内部音量 0~1（与系统音量相乘） */
    private volatile float userVolume = 1f;
    /**
     * True only when the most recent requestAudioFocus call was granted; cleared by abandonFocus.
     * It is mirrored into diagFocusHeld for the static diagnostics.
     */
    private boolean focusHeld = false;
    /** paused because focus was transiently lost (call/nav) — resume when granted */
    private boolean pausedByFocus = false;
    /** 用户主动暂停（保活看门狗据此拒绝自动恢复；resume/play 置 false） */
    private boolean userPaused = false;
    /** BECOMING_NOISY 接收器：耳机拔出/蓝牙断开 → 暂停播放 */
    private android.content.BroadcastReceiver noisyReceiver;
    /**
     * Tracks whether noisyReceiver is registered with the context, so it is never registered twice
     * or unregistered when it is not registered.
     */
    private boolean noisyRegistered = false;
    /**
     * Fetched lazily by ensureAudioManager and then reused by the focus, audibility and diagnostic
     * helpers.
     */
    private AudioManager audioManager;
    private AudioManager.OnAudioFocusChangeListener afListener;

    /**
     * Serializes the queue in order. If a song fails to serialize, the array returned holds the
     * songs serialized before it.
     */
    public JSONArray queueJson() {
        JSONArray a = new JSONArray();
        try { for (Song s : queue) a.put(s.toJson()); } catch (Throwable ignored) {}
        return a;
    }
    /**
     * Runs on the main looper about once a second. ensurePlayer starts it and shutdown removes it.
     * It posts itself again at the end of each run, so the watchdogs and progress pushes keep
     * going as long as the player exists.
     */
    private final Runnable progressTick = new Runnable() {
        @Override public void run() {
            guardUserPause();   // 已暂停却在播放 → 立即掐停（不依赖事件）
            maybeHealSilence(); // 播放中长期零振幅 → 自动 pause/resume 修复静音
            pushState();
            // Watchdog: visualizer liveness —— 播放中超过 3s 没有新的 FFT 回调
            // → 判 Visualizer 已死 → 强制重建。
            try {
                // lastFftAt stays 0 until the first FFT arrives, so a Visualizer that never
                // started is not restarted here. Example: playing, last FFT 3.4 s ago and no
                // cooldown, so since = 3400 > 3000 and the Visualizer is rebuilt. The cooldown
                // skips this check during the 600 ms after a track change, while the old
                // Visualizer has been released on purpose.
                if (player != null && player.isPlaying() && !visualizerCooldown) {
                    long since = System.currentTimeMillis() - lastFftAt;
                    if (lastFftAt > 0 && since > 3000) forceRestartVisualizer();
                }
            } catch (Throwable ignored) {}
            main.postDelayed(this, 1000);
        }
    };

    /**
     * Audio session id the current Visualizer is attached to, or -1 after release. startVisualizer
     * compares against it to avoid rebuilding an effect that is already on the right session.
     */
    private int visualizerTag = -1;
    // Timestamp of the last FFT callback (0 = not yet started); checked by the progress-tick watchdog.
    private volatile long lastFftAt = 0L;

    /**
     * Prefs.init must run before Prefs.volume and restoreQueue read preferences. restoreQueue only
     * fills the queue list; no ExoPlayer is built until a playback or restore call needs one.
     */
    private PlayerCore(Context ctx) {
        this.ctx = ctx;
        Prefs.init(ctx);
        userVolume = Prefs.volume();
        diagUserVol = userVolume;
        preload = Preload.get(ctx);
        preload.initAsync();
        restoreQueue();
    }

    /** 车载广播推送诊断快照。 */
    public static JSONObject carDiagnostics() {
        // Reads static fields that pushCarMetadata and ensurePlayer write without a lock. Fields
        // in one snapshot may therefore come from different pushes, and all of them stay at their
        // defaults until the first push.
        JSONObject j = new JSONObject();
        try {
            j.put("pushCount", carPushCount);
            j.put("lastPushAt", carLastAt);
            j.put("lastSent", carLastSent);
            j.put("targetsCount", carTargetsCount);
            j.put("targets", carLastTargets);
            j.put("lastTitle", carLastTitle);
            j.put("lastArtist", carLastArtist);
            j.put("lastPlaying", carLastPlaying);
            j.put("sessionActive", carSessionActive);
        } catch (Throwable ignored) {}
        return j;
    }

    // ===== 音频诊断 =====
    // 音乐流音量/静音、模式、输出设备、焦点持有/ducking、用户音量及自动修复记录。
    public static JSONObject audioDiagnostics(Context ctx) {
        // Static so it works even when no core exists yet. In that case the diag fields report
        // their initial values, for example userVol -1 and healCount 0.
        JSONObject j = new JSONObject();
        try {
            // A missing AudioManager returns at once with only the am marker, so no other keys are
            // present.
            AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
            if (am == null) { j.put("am","null"); return j; }
            int stream = AudioManager.STREAM_MUSIC;
            int max  = am.getStreamMaxVolume(stream);
            int vol  = am.getStreamVolume(stream);
            j.put("stream", "music"); j.put("vol", vol); j.put("max", max);
            try { j.put("mute", am.isStreamMute(stream)); } catch (Throwable ignored) {}
            j.put("mode", am.getMode());
            j.put("ringer", am.getRingerMode());
            j.put("wired", am.isWiredHeadsetOn());
            j.put("speaker", am.isSpeakerphoneOn());
            try { j.put("btA2dp", am.isBluetoothA2dpOn()); } catch (Throwable ignored) {}
            // 当前可用输出设备
            try {
                android.media.AudioDeviceInfo[] outs = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
                JSONArray da = new JSONArray();
                if (outs != null) for (android.media.AudioDeviceInfo d : outs) {
                    JSONObject o = new JSONObject();
                    // A device with no product name is written as an empty string, so every entry
                    // has both a type and a name.
                    o.put("type", d.getType()); o.put("name", d.getProductName()==null?"":d.getProductName().toString());
                    da.put(o);
                }
                j.put("devices", da);
            } catch (Throwable ignored) {}
            j.put("focusHeld", diagFocusHeld);
            j.put("ducked", diagDucked);
            j.put("userVol", diagUserVol);
            j.put("healCount", diagHealCount);
            j.put("healAt", diagHealAt);
            j.put("autoFix", diagAudibleFix);
            j.put("autoFixFrom", diagAudibleFrom);
        } catch (Throwable t) {
            try { j.put("error", String.valueOf(t)); } catch (Throwable ig) {}
        }
        return j;
    }
    /**
     * Static diagnostics. The instance code updates them so that the static audioDiagnostics can
     * report them without holding a PlayerCore. Volatile so the latest write is visible to
     * whichever thread reads diagnostics.
     */
    private static volatile int diagAudibleFix = 0;     // ensureAudible 自动修复次数
    private static volatile int diagAudibleFrom = -1;   // 上次修复前的流音量
    private static volatile boolean diagFocusHeld = false;
    private static volatile boolean diagDucked = false;
    private static volatile float   diagUserVol = -1f;

    /** 保活看门狗：用户本意是暂停但播放器仍 playWhenReady → 掐停（1.5s 节流）。 */
    private void guardUserPause() {
        // Acts only when the user has paused and the player still wants to play, for example after
        // a media button or an outside controller set playWhenReady. Throttle example: a forced
        // pause at t=0 blocks the next one until now exceeds 1500 ms, so with a one-second tick
        // the next forced pause can happen at t=2000.
        if (!userPaused || player == null) return;
        try {
            if (player.getPlayWhenReady()) {
                long now = System.currentTimeMillis();
                if (now - lastGuardFix > 1500) { lastGuardFix = now; player.pause(); }
            }
        } catch (Throwable ignored) {}
    }
    // 静音看门狗的修复记录（诊断用）
    private static volatile int  diagHealCount = 0;
    private static volatile long diagHealAt    = 0L;
    /**
     * Time of the last forced pause, used only for the 1.5 s throttle in guardUserPause.
     */
    private long lastGuardFix = 0;   // 上次掐停时间节流
    // 静音看门狗：播放中波形持续接近 0 视为输出静音，需要恢复。
    // 波形可能"暂时 0"（歌曲起始/静音段），所以用累计静音时长而非单次 0 判定。
    private long silenceSince = 0L;     // 首次检测到整段静音的时间；一旦出现非零就重置
    /**
     * Cooldown clock for maybeHealSilence. Together with the 30000 ms check it spaces out heal
     * attempts, even across songs.
     */
    private long lastHealAt = 0L;       // 上次修复时间（冷却，避免反复打扰）
    private int healCount = 0;          // 当前歌曲的修复次数（>=2 后不再修）
    private String healSongId = null;   // 当前修复计数对应的歌曲 id（换歌时重置 healCount）
    /**
     * Set on every media item transition; maybeHealSilence treats the first 10 s after it as a
     * transition and uses the shorter 2.5 s silence threshold.
     */
    private long lastTransitionAt = 0L;
    /**
     * True from a track change until the delayed Visualizer rebuild runs. Both the FFT liveness
     * watchdog and the immediate READY rebuild wait while it is set.
     */
    private boolean visualizerCooldown = false;

    /** 看门狗处理 Visualizer 波形数据：取峰值振幅，峰值 <=4 时累计静音时长。 */
    private void handleWaveform(byte[] waveform) {
        // Visualizer waveform bytes are unsigned 8-bit samples centered on 128, so (b & 0xFF) -
        // 128 gives the signed amplitude. The scan stops at the first sample above 4, since one
        // loud sample is enough to reset silence. Example: bytes 128, 131, 126 give amplitudes 0,
        // 3, 2, so the peak is 3 and the frame counts as silent. silenceSince is only set by the
        // first silent frame, so it measures continuous silence until a loud frame clears it.
        try {
            if (waveform == null || waveform.length == 0) return;
            int peak = 0;
            for (byte b : waveform) { int v = (b & 0xFF) - 128; if (v < 0) v = -v; if (v > peak) { peak = v; if (v > 4) break; } }
            long now = System.currentTimeMillis();
            if (peak > 4) { silenceSince = 0; return; }   // 有声 → 重置
            if (silenceSince == 0) silenceSince = now;
        } catch (Throwable ignored) {}
    }

    /**
     * 静音看门狗：播放中波形持续静音 >=6s（换歌后 10s 内缩短为 2.5s）→
     * 自动 pause/resume 强制恢复。每首歌最多修 2 次，冷却 30s。
     * 放在进度 tick 里调，每秒跑一次。
     */
    private void maybeHealSilence() {
        // Example: silence began 7 s ago and the last track change was 15 s ago. That is not a
        // transition, so need = 6000 and 7000 passes; the heal runs if the last heal was over 30 s
        // ago and this song has fewer than two heals.
        if (player == null || !player.isPlaying()) return;
        // Visualizer 还没起来时波形永远空 → 没法判 → 不处理（避免误判）
        if (visualizer == null) return;
        if (silenceSince == 0) return;
        long now = System.currentTimeMillis();
        // 换歌过渡期更快检出；稳态放宽避免误判
        boolean inTransition = (now - lastTransitionAt) < 10000;
        long need = inTransition ? 2500 : 6000;
        if (now - silenceSince < need) return;
        if (now - lastHealAt < 30000) return;
        String cur = null;
        try { MediaItem item = player.getCurrentMediaItem(); if (item != null) cur = item.mediaId; } catch (Throwable ig) {}
        // 换了歌才重置计数；同一首只修最多 2 次
        if (cur == null || !cur.equals(healSongId)) { healSongId = cur; healCount = 0; }
        if (healCount >= 2) return;
        // The cooldown and counters are recorded before the pause is issued, so ticks during the
        // 350 ms gap see the cooldown and do not start a second heal.
        lastHealAt = now; healCount++;
        diagHealAt = now; diagHealCount = healCount;
        android.util.Log.i("ZXM", "silence watchdog: playing but muted output, auto pause/resume (#"+healCount+") "+audioStateText());
        try {
            // Pausing and resuming 350 ms later goes through the same steps as a normal resume:
            // focus request, user volume restored unless ducked, noisy receiver registered, and
            // stored DSP re-applied after another 400 ms when an Equalizer exists. silenceSince is
            // not cleared here; the next loud waveform clears it.
            player.setPlayWhenReady(false);
            main.postDelayed(() -> { try {
                if (player == null) return;
                requestFocus(); if (!ducked) player.setVolume(userVolume); player.setPlayWhenReady(true);
                registerNoisy();
                if (eq != null) { main.postDelayed(() -> { try { applyStoredDsp(); } catch (Throwable ig) {} }, 400); }
                pushState();
            } catch (Throwable ig) {} }, 350);
        } catch (Throwable ignored) {}
    }

    /**
     * Returns true at once when a player exists, so repeated calls are cheap. Creation first tries
     * the cache-backed factory from Preload and falls back to a plain builder. If that also fails,
     * or any later setup step throws, player and session are nulled and available becomes false,
     * which snapshot reports.
     */
    private boolean ensurePlayer() {
        if (player != null) return true;
        try {
            // Cache-backed source factory from Preload
            player = new ExoPlayer.Builder(ctx).setMediaSourceFactory(preload.mediaSourceFactory()).build();
        } catch (Throwable t) {
            android.util.Log.w("ZXM", "cache media source unavailable, fallback: " + t);
            try {
                player = new ExoPlayer.Builder(ctx).build();
            } catch (Throwable t2) { player = null; available = false; session = null; return false; }
        }
        try {
            player.addListener(this);
            try { player.setVolume(userVolume); } catch (Throwable ignored) {}
            // Music-class audio attributes (usage media, content type music);
            // focus is handled by PlayerCore itself, not by ExoPlayer.
            try {
                // Passing false for handleAudioFocus keeps ExoPlayer out of focus handling, so
                // only requestFocus and its listener pause, duck or resume in response to focus
                // changes.
                player.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(C.USAGE_MEDIA)
                        .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                        .build(), false);
            } catch (Throwable t) { android.util.Log.w("ZXM", "setAudioAttributes fail: " + t); }
            session = new MediaSession(ctx, "zcxmusic");
            // Session callbacks from system controls, Bluetooth and car head units go through the
            // same public methods as the app UI, so userPaused and focus stay consistent whichever
            // side pressed the button.
            session.setCallback(new MediaSession.Callback() {
                @Override public void onPlay() {
                    // 系统 play/pause 直接映射到 resume/pause，不走 toggle 取反。
                    resume();
                }
                @Override public void onPause() { pause(); }
                @Override public void onSkipToNext() { next(); }
                @Override public void onSkipToPrevious() { prev(); }
                @Override public void onSeekTo(long posMs) { seek(posMs); }
            });
            // Both flags tell the platform that this session takes media buttons and transport
            // controls; setActive then makes it eligible to receive them.
            session.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS
                    | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
            session.setActive(true);
            // Recorded for carDiagnostics. pushCarMetadata refreshes it from the session field on
            // each push.
            carSessionActive = true;
            updateSession();
            // Tap on the media session → bring player UI forward
            try {
                // Same open-player intent as the notification's content intent, so tapping the
                // session in a system media surface also brings the player screen forward.
                Intent open = new Intent(ctx, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                open.putExtra("zcx_open_player", true);
                PendingIntent pi = PendingIntent.getActivity(ctx, 0, open,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                session.setSessionActivity(pi);
            } catch (Throwable ignored) {}
            // 硬件媒体键（车机/蓝牙）→ 投递给本 app 的 MediaButtonReceiver。
            try {
                Intent mb = new Intent(ctx, MediaButtonReceiver.class);
                mb.setAction(Intent.ACTION_MEDIA_BUTTON);
                PendingIntent mbPi = PendingIntent.getBroadcast(ctx, 0, mb, PendingIntent.FLAG_IMMUTABLE);
                session.setMediaButtonReceiver(mbPi);
            } catch (Throwable ignored) {}
            // Any earlier tick is removed before scheduling a new one, so recreating the player
            // after a failure never leaves two ticks running at once.
            main.removeCallbacks(progressTick);
            main.postDelayed(progressTick, 1000);
            available = true;
            return true;
        } catch (Throwable t) { player = null; session = null; available = false; return false; }
    }

    /**
     * Only one listener is held; setting a new one replaces the previous one without notice.
     */
    public void setListener(Listener l) { this.listener = l; }
    /** Only detaches if {@code l} is still the active listener. */
    public void clearListener(Listener l) { if (listener == l) listener = null; }
    public void attachService(PlayerService s) { this.service = s; }

    /**
     * shutdown persists the queue and releases the effects, session and player. The next get then
     * builds a fresh core, which reloads the saved queue from preferences.
     */
    public static synchronized void reset() {
        if (inst != null) { inst.shutdown(); inst = null; }
    }

    /** Logout: stop playback, drop queue + adapter, stop the foreground service and return to idle. */
    public void logoutStop() {
        // playSeq is bumped first, so any resolve thread still running drops its result on the
        // main thread instead of refilling the queue after logout. userPaused is set so the
        // watchdog pauses anything that tries to restart.
        playSeq++;
        adapter = null;
        ServerAdapter.setActive(null);   // 登出：清掉主动源
        userPaused = true; pausedByFocus = false;
        try { if (player != null) { player.stop(); player.clearMediaItems(); } } catch (Throwable ignored) {}
        queue.clear();
        urlCache.clear();
        errorSongId = null; errorRetry = 0;
        lastPreloadedIndex = -1;
        lastNotifKey = ""; lastCarKey = ""; lastCarPushAt = 0;
        carTargetPkgs = null;
        releaseVisualizer();
        releaseEqualizer();
        abandonFocus();
        // Saving the now-empty queue writes an empty array, so a later restoreQueue finds no songs
        // to restore.
        persistQueue();
        // release foreground: remove notification + stop service
        Service s = service;
        if (s != null) {
            // If stopForeground(true) throws, the service falls back to the boolean-false form and
            // stops itself. stopSelf is then called once more, whichever path ran.
            try { s.stopForeground(true); } catch (Throwable t) {
                try { s.stopForeground(false); s.stopSelf(); } catch (Throwable ignored) {}
            }
            try { s.stopSelf(); } catch (Throwable ignored) {}
            service = null;
        }
        pushState();
    }

    /** 在指定位置插入一首（位置夹到队列范围内） */
    public void insertNext(Song incoming, int playingIdx) {
        // The URL is resolved only when the song has none; existing URLs are kept as they are. The
        // insert is dropped if a newer play, clear or logout bumped playSeq while resolving.
        if (incoming == null) return;
        int seq = playSeq;
        new Thread(() -> {
            if (incoming.url == null || incoming.url.isEmpty()) resolveUrl(incoming);
            main.post(() -> {
                if (seq != playSeq) return;
                // The position is clamped on the main thread against the queue as it is then.
                // Example: queue size 5 and playingIdx 9 give pos 5, which appends at the end; -2
                // gives 0.
                int pos = Math.max(0, Math.min(playingIdx, queue.size()));
                queue.add(pos, incoming);
                if (player != null) player.addMediaItem(pos, toMediaItem(incoming));
                persistQueue();
                pushState();
            });
        }).start();
    }

    /** Append incoming list to the end of the current queue (without interrupting play) */
    public void appendItems(JSONArray itemsJson) {
        // Null or empty input and arrays with no object entries return without starting a thread.
        // Every appended song gets a freshly resolved URL on a worker thread before it reaches the
        // player.
        if (itemsJson == null || itemsJson.length() == 0) return;
        ArrayList<Song> incoming = new ArrayList<>();
        for (int i = 0; i < itemsJson.length(); i++) {
            JSONObject o = itemsJson.optJSONObject(i);
            if (o != null) incoming.add(Song.from(o));
        }
        if (incoming.isEmpty()) return;
        int seq = playSeq;
        new Thread(() -> {
            // resolve URLs off main thread
            for (Song s : incoming) ensureFreshUrl(s);
            main.post(() -> {
                if (seq != playSeq) return;
                // The queue and the player get the same songs in the same order at the same
                // moment, which keeps indexes matched between them.
                queue.addAll(incoming);
                if (player != null) {
                    ArrayList<MediaItem> add = new ArrayList<>();
                    for (Song s : incoming) add.add(toMediaItem(s));
                    player.addMediaItems(add);
                }
                persistQueue();
                pushState();
            });
        }).start();
    }

    /**
     * Songs are parsed on the calling thread. URL resolution runs on the zcx-play-resolve thread,
     * and startPlayback runs back on the main thread. Any non-object entries are skipped, so
     * indexes refer to the filtered list.
     */
    public void play(JSONArray items, int startIndex, boolean start, long startPos, boolean shuffle) {
        ArrayList<Song> list = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject o = items.optJSONObject(i);
            if (o != null) list.add(Song.from(o));
        }
        if (list.isEmpty()) return;

        // Bumped before the worker starts. If a second play starts, the first one's seq no longer
        // matches and its results are discarded.
        final int seq = ++playSeq;
        // Clamped only to choose which song resolves first. Example: startIndex 7 with a 5-song
        // list resolves list[4] first; startPlayback still receives the original startIndex.
        final int target = Math.max(0, Math.min(startIndex, list.size() - 1));
        // Resolve stream urls off the main thread, then hop back to start playback.
        new Thread(() -> {
            try {
                // First the chosen start song, then the rest. Per-song failure
                // of the rest is tolerable (bad URL just won't play).
                ensureFreshUrl(list.get(target));
                for (int i = 0; i < list.size(); i++) {
                    if (i == target) continue;
                    try { ensureFreshUrl(list.get(i)); } catch (Throwable t) { android.util.Log.w("ZXM", "resolve url fail: "+t); }
                }
            } catch (Throwable t2) { android.util.Log.w("ZXM", "resolve urls failed: "+t2); }
            // 无论解析是否出错，都回主线程发起播放
            main.post(() -> {
                // Playback is started only if no newer play, clear or logout has happened since
                // this request began. If startPlayback throws, a state push still goes out so the
                // UI is not left waiting.
                if (seq != playSeq) return;
                try { startPlayback(list, startIndex, start, startPos, shuffle); }
                catch (Throwable t) { android.util.Log.w("ZXM", "startPlayback failed: "+t); pushState(); }
            });
        }, "zcx-play-resolve").start();
    }

    // 把歌曲构造成 MediaItem，同时告诉 ExoPlayer 容器 MIME。
    // 服务器转码（format=mp3）输出恒为 mp3；原始流则按 contentType / 后缀给容器。
    // mimeOf 返回 null 表示未知（让框架自己猜）。
    private static MediaItem toMediaItem(Song s) {
        // The cache key is the song id, so a refreshed URL with new query parameters still reads
        // and writes the same cache entry in Preload's cache.
        MediaItem.Builder b = new MediaItem.Builder()
                .setUri(s.url)
                .setMediaId(s.id)
                // cache key = song id, not URL
                .setCustomCacheKey(s.id);
        String mime = mimeOf(s);
        if (mime != null) b.setMimeType(mime);
        return b.build();
    }
    /**
     * Order of tests: transcoded URLs are always audio/mpeg, then DSD content types get no MIME,
     * then standard audio/ types are used as they are, then the suffix (or the URL's file
     * extension) is mapped. Example: contentType audio/x-flac skips the third test, suffix flac
     * gives audio/flac. A suffix outside the table returns null, so ExoPlayer sniffs the
     * container.
     */
    private static String mimeOf(Song s) {
        if (s == null) return null;
        if (s.transcoded) return "audio/mpeg"; // 服务端转 mp3
        String ct = s.contentType == null ? "" : s.contentType.trim().toLowerCase();
        if (ct.contains("dsd")) return null;           // DSD：不指定
        if (ct.startsWith("audio/") && !ct.startsWith("audio/x-")) return ct; // 规范 MIME 直接用
        String sfx = s.suffix == null ? "" : s.suffix.trim().toLowerCase();
        if (sfx.isEmpty()) sfx = suffixOfUrl(s.url);
        switch (sfx) {
            case "mp3":  return "audio/mpeg";
            case "m4a": case "mp4": return "audio/mp4";
            case "aac":            return "audio/aac";
            case "flac":           return "audio/flac";
            case "ogg":            return "audio/ogg";
            case "opus":           return "audio/opus";
            case "alac":           return "audio/alac";
            case "wav": case "wave": return "audio/wav";
            case "aif": case "aiff": return "audio/x-aiff";
            case "mkv": case "mka":  return "audio/x-matroska";
            default: return null;
        }
    }
    /**
     * The extension comes from the last path segment, so a query string is ignored. Example:
     * .../song.M4A?id=1 gives m4a. A leading dot, as in .mp3, or a trailing dot, as in song.,
     * gives an empty string.
     */
    private static String suffixOfUrl(String url) {
        if (url == null) return "";
        try {
            String path = Uri.parse(url).getLastPathSegment();
            if (path == null) return "";
            int dot = path.lastIndexOf('.');
            if (dot > 0 && dot < path.length()-1) return path.substring(dot+1).toLowerCase();
        } catch (Throwable ignored) {}
        return "";
    }

    /** 预载半径：当前位置之后的歌曲数，交给 Preload 调度 */
    private static final int PRELOAD_RADIUS = 5;
    private final Preload preload;
    /**
     * Does nothing when the audio cache is disabled or the queue is empty. Only a non-negative
     * right edge from Preload updates lastPreloadedIndex, so a failed schedule leaves the old
     * window in place.
     */
    private void schedulePreload(int index) {
        if (!Preload.audioCacheEnabled()) return;   // 缓存关：不预载任何音频
        try {
            if (player == null || queue.isEmpty()) return;
            int right = preload.schedule(player, queue, index, PRELOAD_RADIUS);
            if (right >= 0) lastPreloadedIndex = right;
        } catch (Throwable t) {
            android.util.Log.w("ZXM", "preload schedule fail: "+t);
        }
    }
    /** 切歌时推进预载窗口：尚未预载或已接近上次窗口末端时重新调度 */
    private void maybeExtendPreload(int currentIndex) {
        // Example: window edge 8. Moving to index 7 gives 7 >= 7, so the window is rescheduled; at
        // index 6 it is not. With no window yet (-1) it always schedules.
        if (lastPreloadedIndex < 0) { schedulePreload(currentIndex); return; }
        if (currentIndex >= lastPreloadedIndex - 1) schedulePreload(currentIndex);
    }

    /**
     * Runs on the main thread from play's posted task. It replaces both the queue and the player
     * items as a whole, then sets modes and position before playWhenReady so the first audio comes
     * from the right song and offset.
     */
    private void startPlayback(ArrayList<Song> list, int startIndex, boolean start,
                               long startPos, boolean shuffle) {
        // ExoPlayer is created lazily; if creation fails, snapshot shows available=false.
        if (!ensurePlayer()) { return; }
        queue.clear();
        queue.addAll(list);
        // A new queue invalidates the old preload window, so the next schedule starts again from
        // the start song.
        lastPreloadedIndex = -1;
        this.shuffle = shuffle;
        player.setShuffleModeEnabled(shuffle);

        // 把即将播放的歌从预载里让出来
        if (startIndex >= 0 && startIndex < list.size()) {
            // Frees the preload slot of the song about to play so its stream is not fetched twice
            // at the same time.
            preload.yieldFor(list.get(startIndex).id);
        }

        List<MediaItem> items = new ArrayList<>();
        for (Song s : list) items.add(toMediaItem(s));
        // Build the full item list first, then seek to the starting song.
        player.setMediaItems(items, false);
        player.setRepeatMode(repeatMode());
        player.prepare();
        // only a positive start position is honoured; otherwise start from 0
        Song startSong = (startIndex >= 0 && startIndex < list.size()) ? list.get(startIndex) : list.get(0);
        // Example: startPos 42000 gives safePos 42000 whatever the duration. A startPos of 0 or
        // below yields a start of 0 once Math.max is applied in seekTo.
        long safePos = (startSong.duration >= 10*60 || startPos > 0) ? startPos : 0;
        player.seekTo(Math.max(0, startIndex), Math.max(0, safePos));
        if (start) {
            // Cleared before setPlayWhenReady(true). Otherwise a leftover userPaused would let
            // guardUserPause pause the new playback on the next tick, and a leftover duck would
            // keep the 0.3 gain.
            userPaused = false; pausedByFocus = false; ducked = false; diagDucked = false;
            player.setVolume(userVolume);
        }
        player.setPlayWhenReady(start);
        if (start) {
            // Focus, the noisy receiver and the audibility fix are only set up for an actual
            // start. A queue loaded paused holds none of them until resume.
            requestFocus();
            registerNoisy();
            // 保险：系统流音量为 0/静音时兜底到可听
            ensureAudible();
        }
        // 起播诊断：记录当前音频状态
        if (start) android.util.Log.i("ZXM-Car", "play start "+audioStateText());
        // May do nothing when the audio session id is still 0. onPlaybackStateChanged calls it
        // again once the player reaches READY.
        startVisualizer();
        persistQueue();
        startForeground();
        pushState();
        final int si = Math.max(0, Math.min(startIndex, list.size()-1));
        // Preloading waits 1500 ms so the start song gets the bandwidth first. The index is
        // clamped into the list so a large startIndex still schedules from a real song.
        main.postDelayed(() -> schedulePreload(si), 1500);
    }

    /** lazily resolve system AudioManager (cheap & cached) */
    private void ensureAudioManager() {
        // Cheap to call repeatedly; after the first successful lookup it is only a null check.
        if (audioManager == null) audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * 保险：把系统音乐流音量兜底到"听得见"。流音量为 0 或被静音时，解除静音并提高一级；
     * 仍为 0 则设到最大音量的 ~1/8（不直接拉满 max）。
     * 起播时（startPlayback）与恢复播放（resume）时调用。
     */
    private void ensureAudible() {
        // Example: max 15, volume 0, not muted. fix = max(1, min(15, round(1.875))) = 2.
        // ADJUST_RAISE then runs; if the volume reads 1 afterwards, fix becomes 1, and if it still
        // reads 0, the stream is set to 2. The diag counters change only when a fix was attempted,
        // that is when the volume was 0 or the stream was muted.
        try {
            ensureAudioManager();
            if (audioManager == null) return;
            int stream = AudioManager.STREAM_MUSIC;
            int max = audioManager.getStreamMaxVolume(stream);
            int cur = audioManager.getStreamVolume(stream);
            boolean muted = false;
            try { muted = audioManager.isStreamMute(stream); } catch (Throwable ig) {}
            if (cur > 0 && !muted) return; // 已可听 → 不打扰
            int fix = Math.max(1, Math.min(max, Math.round(max / 8f))); // ~1/8 最大音量
            if (muted) { try { audioManager.adjustStreamVolume(stream, AudioManager.ADJUST_UNMUTE, 0); } catch (Throwable ig) {} }
            try { audioManager.adjustStreamVolume(stream, AudioManager.ADJUST_RAISE, 0); } catch (Throwable ig) {}
            int after = audioManager.getStreamVolume(stream);
            if (after <= 0) { try { audioManager.setStreamVolume(stream, fix, 0); } catch (Throwable ig) {} }
            else fix = after;
            diagAudibleFix++; diagAudibleFrom = cur;
            android.util.Log.i("ZXM-Car", "ensureAudible vol="+cur+" mute="+muted+" max="+max+" -> "+fix);
        } catch (Throwable t) { android.util.Log.w("ZXM", "ensureAudible fail: "+t); }
    }

    /** 诊断文本：当前音乐流音量+静音+模式+输出设备数+焦点 */
    private String audioStateText() {
        // Builds a one-line summary for log messages. The outs field reads -1 when listing devices
        // throws, and the whole text becomes audio=err if anything else fails.
        try {
            ensureAudioManager();
            if (audioManager == null) return "audio=n/a";
            int stream = AudioManager.STREAM_MUSIC;
            int max = audioManager.getStreamMaxVolume(stream);
            int cur = audioManager.getStreamVolume(stream);
            boolean muted = false;
            try { muted = audioManager.isStreamMute(stream); } catch (Throwable ig) {}
            int outDevs = 0;
            try {
                android.media.AudioDeviceInfo[] outs = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
                if (outs != null) outDevs = outs.length;
            } catch (Throwable ig) { outDevs = -1; }
            return "vol=" + cur + "/" + max + " mute=" + muted + " mode=" + audioManager.getMode() + " outs=" + outDevs + " focused=" + focusHeld;
        } catch (Throwable t) { return "audio=err"; }
    }

    /**
     * 申请 AUDIOFOCUS_GAIN。永久丢焦点 → 暂停；暂时丢焦点 → 暂停，重新获得后自动恢复
     * （用户未主动暂停时）；可降音量的短暂占用 → 内部音量降到 0.3，获得焦点后复原。
     */
    private void requestFocus() {
        // The listener is created once and reused, so abandonFocus passes the same object the
        // request registered. Each call asks again for full focus on the music stream.
        ensureAudioManager();
        if (audioManager == null) return;
        if (afListener == null) {
            afListener = focusChange -> {
                try {
                    switch (focusChange) {
                        // Permanent loss pauses the player directly rather than calling pause().
                        // userPaused is therefore unchanged and the noisy receiver stays
                        // registered, while pausedByFocus is cleared so a later GAIN does not
                        // resume.
                        case AudioManager.AUDIOFOCUS_LOSS:
                            // 永久丢焦点 → 暂停并放弃焦点
                            pausedByFocus = false;
                            if (player != null) player.pause();
                            abandonFocus();
                            pushState();
                            break;
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                            // 暂时失去（电话 / 导航等）→ 先暂停，等重新获得焦点再恢复
                            if (player != null && player.getPlayWhenReady()) {
                                pausedByFocus = true;
                                player.pause();
                                pushState();
                            }
                            break;
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                            // 允许降音量的短暂占用 → 降低内部音量
                            ducked = true; diagDucked = true;
                            // Ducking uses a fixed 0.3 player gain, not a fraction of userVolume.
                            // setVolume and the transport methods check ducked so they do not undo
                            // it while it lasts.
                            if (player != null) player.setVolume(0.3f);
                            break;
                        case AudioManager.AUDIOFOCUS_GAIN:
                            // 焦点回来：恢复正常音量；若因焦点而暂停且用户未主动暂停则恢复播放
                            ducked = false;
                            diagDucked = false;
                            if (player != null) player.setVolume(userVolume);
                            // Resume happens only when this core paused for focus and the user has
                            // not paused since. Example: a call interrupts playback and the user
                            // presses pause during the call; when focus returns, userPaused is
                            // true and playback stays paused.
                            boolean shouldResume = pausedByFocus && !userPaused;
                            pausedByFocus = false;
                            if (shouldResume) resume();
                            break;
                        default:
                            break;
                    }
                } catch (Throwable ignored) {}
            };
        }
        int res = audioManager.requestAudioFocus(afListener,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        // Only a GRANTED result counts as holding focus; a delayed or failed request leaves
        // focusHeld false.
        focusHeld = (res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        diagFocusHeld = focusHeld;
    }

    /**
     * Safe to call before any request: with no listener it only clears the flags. The flags are
     * cleared in every case so diagnostics never report focus after an abandon attempt.
     */
    private void abandonFocus() {
        ensureAudioManager();
        if (audioManager != null && afListener != null) {
            try { audioManager.abandonAudioFocus(afListener); } catch (Throwable ignored) {}
        }
        focusHeld = false; diagFocusHeld = false;
    }

    /**
     * A cached URL returns without contacting the adapter and refreshes the transcoded flag from
     * the URL. Otherwise the adapter's stream URL gets transcode parameters appended, either the
     * user's bitrate or 320 kbps when the format needs transcoding. Example: transcode off and
     * suffix ape give appended transcodeParams(320). Only non-empty URLs are cached, so a failed
     * lookup is tried again next time.
     */
    private String resolveUrl(Song s) {
        if (s == null || s.id == null) return "";
        String key = s.id;
        if (urlCache.containsKey(key)) {
            s.url = urlCache.get(key);
            s.transcoded = isTranscodedUrl(s.url);
            return s.url;
        }
        ServerAdapter a = adapter;
        if (a == null) return "";
        String raw = "";
        // A checked exception from the adapter becomes an empty URL, and the song keeps whatever
        // url it had before.
        try { raw = a.streamUrl(key); } catch (Exception e) { raw = ""; }
        // 设置了转码码率 → 用该码率；未设置但格式需要转码 → 兜底 320kbps。
        int kbps = currentTranscodeKbps();
        String extra = null;
        if (kbps > 0 && adapter != null) extra = adapter.transcodeParams(kbps);
        if (extra == null && needsTranscode(s)) {
            String ex = (kbps > 0 ? adapter.transcodeParams(kbps) : adapter.transcodeParams(320));
            if (ex != null && !ex.isEmpty()) extra = ex;
        }
        // Parameters are only appended to a non-empty URL, so an empty result never turns into a
        // bare query string.
        if (extra != null && raw != null && !raw.isEmpty()) raw = appendQuery(raw, extra);
        if (raw != null && !raw.isEmpty()) {
            s.url = raw;
            urlCache.put(key, raw);
            s.transcoded = isTranscodedUrl(raw);
        }
        return raw != null ? raw : "";
    }

    /** URL 是否经过服务端转码为 mp3（format=mp3 查询参数）。 */
    private static boolean isTranscodedUrl(String url) {
        // Lowercased first, so FORMAT=MP3 also matches; the %3d form matches a query where the
        // equals sign is percent-encoded.
        if (url == null) return false;
        String u = url.toLowerCase(Locale.ROOT);
        return u.contains("format=mp3") || u.contains("format%3dmp3");
    }

    /** url 拼查询参数：已有 ? 用 &，否则用 ? */
    private static String appendQuery(String url, String extra) {
        return url + (url.indexOf('?') >= 0 ? "&" : "?") + extra;
    }

    /** 读设置里的转码码率(kbps)。"off"/空/非法/超出 1~320 → 0。 */
    private static int currentTranscodeKbps() {
        // Examples: "128" gives 128, "off" or "" gives 0, "500" is out of range and gives 0, and
        // "abc" throws while parsing and gives 0.
        try {
            String v = Prefs.transcode();
            if (v == null || v.isEmpty() || "off".equalsIgnoreCase(v)) return 0;
            int k = Integer.parseInt(v);
            return (k > 0 && k <= 320) ? k : 0;
        } catch (Throwable t) { return 0; }
    }

    /** 转码设置被改 → 即时应用到当前播放歌（重取 URL 并原位重载）。 */
    public void applyTranscodeNow() {
        // Position, index and play intent are captured before the URL refresh, so the reload
        // continues from where the user was. The thread does not check playSeq; the reload is
        // abandoned only if the player is empty or the current index changed meanwhile.
        if (player == null || player.getMediaItemCount() == 0) return;
        final int idx = player.getCurrentMediaItemIndex();
        final Song s = songByIndex(idx);
        if (s == null) return;
        final long pos = player.getCurrentPosition();
        final boolean wasPlaying = player.getPlayWhenReady();
        new Thread(() -> {
            try { ensureFreshUrl(s); } catch (Throwable ignored) {}
            main.post(() -> {
                try {
                    if (player == null || player.getMediaItemCount() == 0) return;
                    if (idx != player.getCurrentMediaItemIndex()) return;   // 中途切歌了，放弃
                    player.replaceMediaItem(idx, toMediaItem(s));
                    try { player.stop(); } catch (Throwable ignored2) {}
                    player.seekTo(idx, pos);
                    player.prepare();
                    // A user pause made during the refresh wins over the captured playing state.
                    player.setPlayWhenReady(wasPlaying && !userPaused);
                    pushState();
                } catch (Throwable ignored2) {}
            });
        }).start();
    }

    /** 播放前确保流 url 是新鲜的：丢弃缓存并重新解析（本地歌曲除外）。 */
    private void ensureFreshUrl(Song s) {
        if (s == null) return;
        // 本地歌曲：content:// / file:// 直读，不经 adapter 解析
        if (s.id != null && s.id.startsWith("local:")) return;
        if (s.url != null && s.url.startsWith("content://")) return;
        if (s.url != null && s.url.startsWith("file://")) return;
        if (adapter == null) return;
        urlCache.remove(s.id);
        resolveUrl(s);
    }

    /**
     * Returns null for any index outside the queue, including the -1 that ExoPlayer can report.
     */
    private Song songByIndex(int idx) {
        return (idx < 0 || idx >= queue.size()) ? null : queue.get(idx);
    }

    /** 是否需要服务端转码：非本地歌曲且格式属于 ExoPlayer 无法直放的一类。 */
    private static boolean needsTranscode(Song s) {
        // Local songs never transcode. With no suffix, the format is inferred from the content
        // type; for example audio/x-ms-wma becomes wma and returns true, while an unrecognized
        // type leaves the suffix empty and returns false.
        if (s == null) return false;
        if (isLocalSong(s)) return false;   // 本地文件直放
        String sfx = s.suffix == null ? "" : s.suffix.trim().toLowerCase();
        if (sfx.isEmpty()) {
            // 无后缀时从 contentType 推断格式
            String ct = s.contentType==null?"":s.contentType.trim().toLowerCase();
            if      (ct.contains("wma"))   sfx = "wma";
            else if (ct.contains("alac"))  sfx = "alac";
            else if (ct.contains("dsf") || ct.contains("dff"))   sfx = "dsf";
        }
        switch (sfx) {
            case "wma": case "ape": case "wv": case "alac":
            case "shn": case "mpc": case "tak":
                return true;
            default:
                return false;
        }
    }
    /** 本地内置歌（id=local:） OR url 为 content:// / file:// 的歌。 */
    private static boolean isLocalSong(Song s) {
        // Any one of the three tests is enough to mark a song local.
        if (s.id != null && s.id.startsWith("local:")) return true;
        String u = s.url == null ? "" : s.url;
        return u.startsWith("content://") || u.startsWith("file://");
    }

    // ===== transport =====
    public void toggle() { if (player != null) toggle(!player.getPlayWhenReady()); else toggle(true); }
    /** 显式设置播放/暂停（不翻转）。 */
    public void toggle(boolean target) {
        // Builds the player on demand, so a play press with no player yet can still create one
        // before resuming.
        if (!ensurePlayer()) return;
        if (target) resume(); else pause();
    }
    /**
     * Requests focus and resets ducking before play(), so sound starts at the user volume.
     * userPaused is cleared in the same main-thread step, so the watchdog never sees a playing
     * player with userPaused still set.
     */
    public void resume() {
        if (!ensurePlayer()) return;
        requestFocus();
        ducked = false; diagDucked = false; player.setVolume(userVolume);
        ensureAudible();      // 恢复播放前兜底音量不静音
        player.play();
        startForeground();
        userPaused = false;    // 用户确认播放 → 解除保活看门狗
        registerNoisy();
        pushState();
        // 预载尚未触发 → 恢复时补一次
        if (lastPreloadedIndex < 0 && !queue.isEmpty()) {
            int ci = Math.max(0, player.getCurrentMediaItemIndex());
            main.postDelayed(() -> schedulePreload(ci), 800);
        }
    }
    /**
     * Focus is abandoned, so no GAIN callback arrives to auto-resume. userPaused makes
     * guardUserPause stop any restart that does not come through resume or a new play.
     */
    public void pause() {
        if (player == null) return;
        player.pause();
        abandonFocus();
        userPaused = true;     // 用户主动暂停 → 保活看门狗拒绝任何自动恢复
        unregisterNoisy();
        pushState();
    }
    /** 用户是否已主动暂停。 */
    public boolean isUserPaused() { return userPaused; }
    /** 耳机拔出/蓝牙断开 → 暂停播放（避免扬声器突然响） */
    private void registerNoisy() {
        // The receiver object is created once. The registered flag keeps repeated resume calls
        // from registering it again.
        try {
            if (noisyReceiver == null) noisyReceiver = new android.content.BroadcastReceiver() {
                @Override public void onReceive(android.content.Context c, android.content.Intent i) {
                    // Routes through pause(), so an unplugged headset counts as a user pause and
                    // focus regain will not restart playback through the speaker.
                    if (i != null && android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(i.getAction())) pause();
                }
            };
            if (!noisyRegistered) {
                ctx.registerReceiver(noisyReceiver, new android.content.IntentFilter(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY));
                noisyRegistered = true;
            }
        } catch (Throwable ignored) {}
    }
    /**
     * Only unregisters when registered. Failures are ignored, but the flag is cleared either way.
     */
    private void unregisterNoisy() {
        if (noisyReceiver != null && noisyRegistered) {
            try { ctx.unregisterReceiver(noisyReceiver); } catch (Throwable ignored) {}
            noisyRegistered = false;
        }
    }
    /** 注销 noisy 接收器并放弃音频焦点（不释放播放器） */
    public void dispose() { unregisterNoisy(); abandonFocus(); }
    /**
     * seekToNext follows ExoPlayer's repeat and shuffle settings. Volume is restored only when
     * playing and not ducked, so a duck in progress keeps its 0.3 gain.
     */
    public void next() { if (player == null) return; player.seekToNext(); if (!ducked && player.getPlayWhenReady()) player.setVolume(userVolume); pushState(); }
    /**
     * Example: at 5000 ms, prev rewinds to 0 within the same song; at 2000 ms it goes to the
     * previous item.
     */
    public void prev() {
        if (player == null) return;
        if (!ducked && player.getPlayWhenReady()) player.setVolume(userVolume);
        // Mid-track: previous rewinds to start; at start: previous skips back.
        if (player.getCurrentPosition() > 3000) player.seekTo(0L);
        else player.seekToPrevious();
        pushState();
    }
    /** 播放队列指定位置 */
    public void jump(int index) {
        if (player == null) return;
        // An out-of-range index does not seek, but state is still pushed and the queue is still
        // saved.
        if (index >= 0 && index < queue.size()) player.seekTo(index, 0L);
        if (!ducked && player.getPlayWhenReady()) player.setVolume(userVolume);
        pushState();
        persistQueue();
    }
    /**
     * If the logging calls throw, the catch still seeks once so the request is not lost.
     */
    public void seek(long ms) {
        if (player == null) return;
        // 先记诊断再 seekTo，seekTo 后再记一次位置。
        try {
            android.util.Log.i("ZXM-Car", "seek req=" + ms + " cur=" + player.getCurrentPosition()
                    + " dur=" + player.getDuration() + " seekable=" + player.isCurrentMediaItemSeekable());
            player.seekTo(ms);
            android.util.Log.i("ZXM-Car", "seek after pos=" + player.getCurrentPosition());
        } catch (Throwable t) { try { player.seekTo(ms); } catch (Throwable ig) {} }
        pushState();
    }
    /** Current playback position in ms (0 if no player). */
    public long currentPosition() { return player != null ? player.getCurrentPosition() : 0; }

    // ===== queue editing =====
    public void removeAt(int idx) {
        // Requires a player. The song is removed from the queue and the player at the same index
        // so the two stay matched.
        if (player == null) return;
        if (idx < 0 || idx >= queue.size()) return;
        queue.remove(idx);
        player.removeMediaItem(idx);
        persistQueue();
        pushState();
    }
    /**
     * Stops playback and empties the queue, but keeps the adapter, URL cache, service and focus,
     * unlike logoutStop. userPaused blocks the watchdog from restarting anything.
     */
    public void clearQueue() {
        try { if (player != null) { player.pause(); player.clearMediaItems(); } } catch (Throwable ignored) {}
        queue.clear();
        playSeq++;       // 让任何正在异步 resolve 的 play() 作废，防清空后又自启
        userPaused = true;
        try { persistQueue(); } catch (Throwable ignored) {}
        pushState();
    }
    /**
     * A null mode becomes "off". Any other string is stored as given, and only "one" and "all"
     * change the player's repeat mode.
     */
    public void setRepeat(String mode) {
        this.repeat = mode == null ? "off" : mode;
        if (player != null) player.setRepeatMode(repeatMode());
        persistQueue();
        pushState();
    }
    /**
     * Applied to the player at once when one exists, and persisted as q_shuffle for the next
     * restore.
     */
    public void setShuffle(boolean on) {
        this.shuffle = on;
        if (player != null) player.setShuffleModeEnabled(on);
        persistQueue();
        pushState();
    }
    /**
     * Any value other than "one" or "all" falls through to REPEAT_MODE_OFF.
     */
    private int repeatMode() {
        if ("one".equals(repeat)) return Player.REPEAT_MODE_ONE;
        if ("all".equals(repeat)) return Player.REPEAT_MODE_ALL;
        return Player.REPEAT_MODE_OFF;
    }
    /** 内部音量 0~1（夹到范围内），只作用于本播放器，不碰系统音量；持久化到 Prefs。 */
    public void setVolume(float v) {
        // Example: 1.4 is clamped to 1 and -0.2 to 0. While ducked the value is only stored; the
        // GAIN handler applies it when focus returns.
        if (v < 0f) v = 0f; if (v > 1f) v = 1f; userVolume = v;
        diagUserVol = userVolume;
        try { if (player != null && !ducked) player.setVolume(userVolume); } catch (Throwable ignored) {}
        try { Prefs.setVolume(userVolume); } catch (Throwable ignored) {}
    }
    public float getVolume() { return userVolume; }

    /** Current playback state as JSON; must be called on the main thread. */
    public JSONObject snapshot() {
        JSONObject o = new JSONObject();
        // Called off the main thread, it returns only available and an error marker instead of
        // touching the player.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            android.util.Log.w("ZXM", "snapshot() off main thread: "+Thread.currentThread().getName());
            try { o.put("available", available && player!=null).put("error","wrong-thread"); } catch (Throwable ignored) {}
            return o;
        }
        try {
            // available = false when ExoPlayer creation failed. Pure read; no player alloc, no state change.
            o.put("available", available && player != null);
            // With no player, only available and the queue count are reported.
            if (player == null) { o.put("count", queue.size()); return o; }
            int idx = player.getCurrentMediaItemIndex();
            Song s = (idx >= 0 && idx < queue.size()) ? queue.get(idx) : null;
            o.put("playing", player.isPlaying());
            o.put("playWhenReady", player.getPlayWhenReady());
            // 用户意图：是否主动暂停
            o.put("userPaused", userPaused);
            // 真实加载态（Player.STATE_BUFFERING）
            o.put("buffering", player.getPlaybackState() == Player.STATE_BUFFERING);
            o.put("index", idx);
            o.put("position", player.getCurrentPosition());
            // Example: while ExoPlayer does not yet know the length, a song with duration 215
            // (seconds) reports 215000 ms; once the player reports a positive duration, that value
            // is used instead.
            long dur = player.getDuration() > 0 ? player.getDuration() : (s != null ? s.duration * 1000L : 0);
            o.put("duration", dur);
            o.put("buffered", player.getBufferedPosition());
            o.put("count", queue.size());
            o.put("repeat", repeat);
            o.put("shuffle", shuffle);
            o.put("id", s != null ? s.id : "");
            o.put("volume", userVolume);   // 与 getVolume() 对齐
            try { o.put("seekable", player.isCurrentMediaItemSeekable()); } catch (Throwable ignored) { o.put("seekable", true); }
            // 当前播放的 url 是否带转码参数
            final String srcUrl = (s != null && s.url != null) ? s.url : ""; // s.url 可能 null
            // Broader than isTranscodedUrl: a maxBitRate= parameter also marks the song as
            // transcoded here.
            o.put("transcoded", srcUrl.indexOf("format=mp3") >= 0
                    || srcUrl.indexOf("maxBitRate=") >= 0);
        } catch (Exception e) { android.util.Log.w("ZXM", "snapshot failed", e); try { o.put("error","snapshot-failed"); } catch (Throwable ig) {} }
        return o;
    }

    /** Broadcast state & refresh OS media session / notification / car broadcasts */
    private void pushState() {
        // Every state change goes through here. The snapshot is built once and given to the
        // listener, while the session, notification and car paths each read the player again on
        // their own.
        JSONObject s = snapshot();
        if (listener != null) listener.onState(s);
        updateSession();
        updateNotification();
        pushCarMetadata();
    }

    /**
     * Fires on every playing or not-playing change, including buffering stalls, so the UI, session
     * and car receivers follow the real audio state.
     */
    @Override public void onIsPlayingChanged(boolean isPlaying) {
        pushState();
        if (!isPlaying) stopForegroundIfPaused();
    }
    /**
     * READY can arrive again after each rebuffer; startVisualizer returns early when its
     * Visualizer is already attached to the same session.
     */
    @Override public void onPlaybackStateChanged(int state) {
        pushState();
        // 只在真正可播放(READY)时启动可视化
        if (state == Player.STATE_READY) {
            // During the post-transition cooldown the rebuild is delayed 600 ms. Whichever delayed
            // task runs first clears the flag, and the transition task then skips its own rebuild.
            if (visualizerCooldown) {
                // 换歌刚就位 → 等 600ms 再建 Visualizer
                main.postDelayed(() -> { visualizerCooldown = false; startVisualizer(); }, 600);
            } else {
                startVisualizer();
            }
        }
        // On ENDED the final index and position are saved, so a restart after the queue ran out
        // restores that point.
        if (state == Player.STATE_ENDED) {
            persistQueue();
            stopForegroundIfPaused();
        }
    }
    /**
     * Each new item yields its preload slot, resets the silence watchdog for the new song, and
     * releases both effects so they can be rebuilt on the player's current audio session.
     */
    @Override public void onMediaItemTransition(MediaItem item, int reason) {
        // 释放绑在旧 session 上的 Visualizer/Equalizer，下面延迟重建。
        if (item != null && item.mediaId != null) preload.yieldFor(item.mediaId);   // 让位：腾出预载槽位给当前歌
        // 静音看门狗状态重置（新的一首）
        healSongId = null; healCount = 0; silenceSince = 0;
        lastTransitionAt = System.currentTimeMillis();
        visualizerCooldown = true;   // 换歌冷却：期间不做 Visualizer 看门狗重建
        // Effects are released right away and rebuilt 600 ms later by the delayed task. That task
        // also re-creates the Equalizer, which then re-applies the stored DSP preset.
        releaseVisualizer(); releaseEqualizer();
        persistQueue();
        pushState();
        // 换歌后延迟 600ms 重建 Visualizer 与 Equalizer
        main.postDelayed(() -> { if (visualizerCooldown) { visualizerCooldown = false; startVisualizer();
            try { ensureEqualizer(player != null ? player.getAudioSessionId() : 0); } catch (Throwable ig) {} } }, 600);
        // Advances the preload window once playback reaches the last or second-to-last song that
        // was preloaded.
        if (player != null) maybeExtendPreload(player.getCurrentMediaItemIndex());
    }
    /**
     * Seeks, auto-advances and repeats all move the position, so a state push keeps the UI
     * position in step.
     */
    @Override public void onPositionDiscontinuity(Player.PositionInfo oldPos, Player.PositionInfo newPos, int reason) {
        pushState();
    }

    /**
     * Id of the song the retry count belongs to; cleared by logoutStop, giveUp and the wav
     * fallback.
     */
    private String errorSongId;
    /**
     * Consecutive error count for errorSongId.
     */
    private int errorRetry;
    /**
     * Example for one song: first error gives errorRetry 1 and a retry after 500 ms; second gives
     * 2 and 1000 ms; third exceeds 2 and gives up. A wav song first tries the mp3 fallback, which
     * resets the count, so the backoff starts again after the fallback.
     */
    @Override public void onPlayerError(PlaybackException ex) {
        if (player == null) return;
        String failId = null;
        try { MediaItem cur = player.getCurrentMediaItem(); if (cur != null) failId = cur.mediaId; } catch (Throwable ig) {}
        android.util.Log.w("ZXM", "player error code="+ex.errorCode+" id="+failId+" msg="+ex.getMessage());
        // 同一首重复失败计数；换了歌从 1 重新计
        if (failId != null && failId.equals(errorSongId)) errorRetry++;
        else { errorSongId = failId; errorRetry = 1; }
        int idx = player.getCurrentMediaItemIndex();
        long pos = Math.max(0, player.getCurrentPosition());
        String title = songTitle(failId);
        int seq = playSeq; boolean start = player.getPlayWhenReady();
        // wav 出错时先尝试切 320kbps mp3 转码重试
        if (failId != null && tryWavTranscodeFallback(failId, idx, pos, start, seq)) return;
        if (errorRetry <= 2) {   // 前两次：退避后刷新 url 原位重试
            main.postDelayed(new PlayerErrorRetry(this, seq, failId, idx, pos, start), 500L * errorRetry);
        } else {
            giveUp(failId, title, ex);
        }
    }

    // The retry posted by onPlayerError (PlayerErrorRetry) with its captured values.
    void retryAfterError(int seq, String failId, int idx, long pos, boolean start) { try {
            // The same checks run before the URL thread starts and again after it returns. A newer
            // play, an emptied player or a change of current song in between cancels the reload
            // instead of jumping back.
            if (seq != playSeq || player == null || player.getMediaItemCount() == 0) return;
            // 确认播放项没变过才重试，避免重试时跳到其它歌
            if (failId != null) { MediaItem cur = player.getCurrentMediaItem(); if (cur == null || !failId.equals(cur.mediaId)) return; }
            Song s = songByIndex(idx); if (s == null) return;
            // 后台刷新 url 后替换 MediaItem 续播
            new Thread(() -> { try { ensureFreshUrl(s); } catch (Throwable ig) {} main.post(() -> { try {
                if (seq != playSeq || player == null || player.getMediaItemCount() == 0) return;
                if (failId != null) { MediaItem cur = player.getCurrentMediaItem(); if (cur == null || !failId.equals(cur.mediaId)) return; }
                player.replaceMediaItem(idx, toMediaItem(s));
                try { player.stop(); } catch (Throwable ignored) {}
                // The index is clamped to the player's current item count, in case items were
                // removed while the URL was being resolved.
                player.seekTo(Math.min(idx, player.getMediaItemCount()-1), pos);
                player.prepare(); player.setPlayWhenReady(start && !userPaused);
                pushState();
            } catch (Throwable ig) {} }); }).start();
    } catch (Throwable t) {} }

    /**
     * wav/wave 歌曲播放出错时，改用 320kbps mp3 转码 url 原位重试。
     * 已是转码 url / 拼不出 url → 返回 false，交给正常退避流程。
     */
    private boolean tryWavTranscodeFallback(String failId, int idx, long pos, boolean start, int seq) {
        // Applies only to remote wav songs, by suffix, URL extension or a content type containing
        // wav. Returns false when the URL is already transcoded, which limits it to one fallback
        // per song. It also returns false when no base URL or transcode parameters are available,
        // leaving those cases to the backoff path.
        try {
            Song s = songByIndex(idx);
            if (s == null || isLocalSong(s) || adapter == null) return false;
            String sfx = s.suffix==null?"":s.suffix.trim().toLowerCase();
            if (sfx.isEmpty()) sfx = suffixOfUrl(s.url);
            String ct = s.contentType==null?"":s.contentType.trim().toLowerCase();
            boolean wav = "wav".equals(sfx)||"wave".equals(sfx)||ct.contains("wav");
            if (!wav) return false;
            String existing = s.url != null ? s.url : "";
            if (isTranscodedUrl(existing)) return false;   // 已是转码仍错交给退避流
            // With no stored URL, a base URL is fetched from the adapter for the failed id.
            String base = existing.isEmpty() ? adapter.streamUrl(failId) : existing;
            if (base == null || base.isEmpty()) return false;
            String extra = adapter.transcodeParams(320);
            if (extra == null || extra.isEmpty()) return false;
            String newUrl = appendQuery(base, extra);
            // The cache is updated too, so a later resolveUrl returns the transcoded URL instead
            // of the failing wav stream.
            s.url = newUrl; s.transcoded = true; urlCache.put(failId, newUrl);
            errorSongId = null; errorRetry = 0;   // 重新累计
            android.util.Log.w("ZXM", "wav fallback -> mp3 id="+failId);
            // Clamped against the queue size, so an index from a shrunken queue still points at a
            // real item.
            final int idxF = Math.min(idx, Math.max(0, queue.size()-1));
            main.postDelayed(() -> { try {
                if (seq != playSeq || player == null || player.getMediaItemCount()==0) return;
                MediaItem cur = player.getCurrentMediaItem();   // 确认还是同一首
                if (cur == null || !failId.equals(cur.mediaId)) return;
                player.replaceMediaItem(idxF, toMediaItem(s));
                try { player.stop(); } catch (Throwable ignored) {}
                player.seekTo(Math.min(idxF, player.getMediaItemCount()-1), pos);
                player.prepare(); player.setPlayWhenReady(start && !userPaused);
                pushState();
            } catch (Throwable ig) {} }, 300);
            return true;
        } catch (Throwable t) { return false; }
    }

    /**
     * Linear scan that returns the first song with the id, so duplicate songs in the queue give
     * the earliest one.
     */
    private Song songById(String id) {
        if (id == null) return null;
        for (Song s : queue) if (id.equals(s.id)) return s;
        return null;
    }
    /**
     * Falls back to the artist when the title is empty; returns null when the id is not in the
     * queue.
     */
    private String songTitle(String id) {
        Song s = songById(id);
        if (s == null) return null;
        String t = s.title; return (t == null || t.isEmpty()) ? s.artist : t;
    }
    /** retry exhausted → skip to the next song (or pause at the end of the queue) with a toast */
    private void giveUp(String failId, String title, PlaybackException ex) {
        // The retry state is cleared so the next song starts counting errors from scratch.
        errorSongId = null; errorRetry = 0;
        String name = (title == null || title.isEmpty()) ? "该曲目" : title;
        android.util.Log.w("ZXM", "giveUp skip \""+name+"\" (#"+(ex!=null?ex.errorCode:0)+")");
        // Captures seq and the play intent now; the posted skip is dropped if a newer play, clear
        // or logout happens first.
        int seq = playSeq; boolean wasPlaying = player != null && player.getPlayWhenReady();
        main.post(() -> { try {
            if (seq != playSeq || player == null || player.getMediaItemCount()==0) return;
            int idx = player.getCurrentMediaItemIndex();
            // Example: 5 items with the failing one at index 2 skips to index 3 with a fresh URL.
            // At index 4, the last item, the player pauses and a long toast appears instead.
            if (idx + 1 < player.getMediaItemCount()) {
                Song s = songByIndex(idx+1);
                // The next song's URL is refreshed here on the main thread before it replaces the
                // item, so the skip does not land on an expired URL.
                if (s != null) { ensureFreshUrl(s); player.replaceMediaItem(idx+1, toMediaItem(s)); }
                try { player.stop(); } catch (Throwable ignored) {}
                player.seekTo(idx+1, 0L); player.prepare(); player.setPlayWhenReady(wasPlaying && !userPaused);
                if (name != null && !name.isEmpty())
                    android.widget.Toast.makeText(ctx, "已跳过无法播放的："+name, android.widget.Toast.LENGTH_SHORT).show();
            } else {
                player.pause();
                android.widget.Toast.makeText(ctx, "无法播放："+name+"（已是列表最后一首）", android.widget.Toast.LENGTH_LONG).show();
            }
            pushState();
        } catch (Throwable ignored) {} });
    }


    // ===== equalizer =====
    private void ensureEqualizer(int sessionId) {
        // Session id 0 means the player has no audio session yet. An Equalizer already on the same
        // session is kept, so its current gains stay as they are.
        if (sessionId == 0) return;
        if (eq != null && eqSession == sessionId) return;
        // Equalizer 在主线程创建；其它线程调用时 post 到主线程。
        if (Looper.myLooper() == Looper.getMainLooper()) {
            createEqualizer(sessionId);
        } else {
            main.post(() -> createEqualizer(sessionId));
        }
    }
    /** 建立 EQ 并应用已保存的 DSP 设置；失败只记日志，不影响播放。 */
    private void createEqualizer(int sessionId) {
        // Any previous Equalizer is released before creating the new one. The custom nodes are
        // loaded before applyStoredDsp so a saved custom curve can be applied on the first attach.
        try {
            releaseEqualizer();
            eq = new Equalizer(0, sessionId);
            eqSession = sessionId;
            short bands = eq.getNumberOfBands();
            // 懒加载自定义节点曲线
            if (dspNodes == null) dspNodes = loadNodes();
            applyStoredDsp();
            android.util.Log.i("ZXM-DSP", "equalizer attached session="+sessionId+" bands="+bands);
        } catch (Throwable e) {
            android.util.Log.w("ZXM-DSP", "equalizer failed: "+e);
        }
    }
    /**
     * Disabled before release, and the session tag reset, so the next ensureEqualizer always
     * creates a new effect.
     */
    private void releaseEqualizer() {
        if (eq != null) {
            try { eq.setEnabled(false); eq.release(); } catch (Exception ignored) {}
            eq = null; eqSession = -1;
        }
    }

    // ===== DSP =====
    /** 从偏好读预设 → 驱动 Equalizer（enabled ＋ 预设曲线 或 自定义节点） */
    private void applyStoredDsp() {
        // Effect state comes from the dsp_on and dsp_preset preferences. With DSP off the effect
        // is disabled and the gains are left untouched. With DSP on and preset off it is enabled
        // with its current gains.
        if (eq == null) return;
        try {
            boolean on = Prefs.sp().getBoolean("dsp_on", false);
            String preset = Prefs.sp().getString("dsp_preset", "off");
            eq.setEnabled(on);
            if (!on) return;
            if ("custom".equals(preset)) {
                applyCustom();
            } else if (!"off".equals(preset)) {
                setPresetCurves(preset);
            }
            // "off" 预设 → 不改动各频段增益
        } catch (Throwable ignored) {}
    }
    /** 预设曲线插值 → 驱动各频段增益 */
    private void setPresetCurves(String preset) {
        // Band frequency ranges are in milliHertz, so the band center in Hz is (lo + hi) / 2000.
        // Example: a band from 1,000,000 to 2,000,000 mHz is centered at 1500 Hz; pop goes from -2
        // dB at 1000 Hz to -1 dB at 2000 Hz, t = ln 1.5 / ln 2 ≈ 0.585, giving about -1.415 dB,
        // which is written as -141 mB.
        if (eq == null) return;
        try {
            short bands = eq.getNumberOfBands();
            short[] range = eq.getBandLevelRange();
            for (short i = 0; i < bands; i++) {
                int[] fr = eq.getBandFreqRange(i);
                float freq = (fr[0] + fr[1]) / 2000f;   // mHz → Hz（频段中心）
                float db = presetGainDb(preset, freq);
                eq.setBandLevel(i, clampMb(db * 100f, range));
            }
        } catch (Throwable ignored) {}
    }
    /** 自定义：7 节点 log 插值 → 驱动各频段 */
    private void applyCustom() {
        // Uses the same band-center calculation as the presets, but reads gains from the seven
        // custom nodes.
        if (eq == null || dspNodes == null) return;
        try {
            short bands = eq.getNumberOfBands();
            short[] range = eq.getBandLevelRange();
            for (short i = 0; i < bands; i++) {
                int[] fr = eq.getBandFreqRange(i);
                float freq = (fr[0] + fr[1]) / 2000f;
                float db = nodeGainDb(freq);
                eq.setBandLevel(i, clampMb(db * 100f, range));
            }
        } catch (Throwable ignored) {}
    }
    /** 节点曲线 log 插值 → 某频点增益(dB) */
    private float nodeGainDb(float freq) {
        // Node values are millibels and are divided by 100 to get dB. Example: at 250 Hz between
        // the 125 Hz node (300 mB) and the 500 Hz node (-100 mB), t = ln 2 / ln 4 = 0.5, giving
        // 100 mB, or 1 dB. Below 60 Hz and above 12 kHz the end nodes are held flat.
        if (dspNodes == null || dspNodes.length != EQ_NODES.length) return 0;
        if (freq <= EQ_NODES[0]) return dspNodes[0] / 100f;
        if (freq >= EQ_NODES[EQ_NODES.length-1]) return dspNodes[EQ_NODES.length-1] / 100f;
        for (int i = 0; i < EQ_NODES.length-1; i++) {
            float f0 = EQ_NODES[i], f1 = EQ_NODES[i+1];
            if (freq >= f0 && freq <= f1) {
                double t = (Math.log(Math.max(freq,1)) - Math.log(f0)) / (Math.log(f1) - Math.log(f0));
                return (float) ((dspNodes[i] + (dspNodes[i+1] - dspNodes[i]) * t) / 100);
            }
        }
        return 0;
    }
    /** 预设曲线 log 插值 → 某频点(Hz)增益(dB) */
    private static float presetGainDb(String preset, float freqHz) {
        // Unknown presets give 0 dB. So does custom, since its curve array is empty and fails the
        // length check. Frequencies below 31 Hz or above 16 kHz take the first or last control
        // point's gain.
        int idx = -1;
        for (int i = 0; i < DSP_PRESETS.length; i++) if (DSP_PRESETS[i].equals(preset)) { idx = i; break; }
        if (idx < 0) return 0;
        float[] ctrl = DSP_CURVES[idx];
        if (ctrl == null || ctrl.length < 4) return 0;
        int n = ctrl.length / 2;
        if (freqHz <= ctrl[0]) return ctrl[1];
        if (freqHz >= ctrl[(n-1)*2]) return ctrl[(n-1)*2+1];
        for (int i = 0; i < n-1; i++) {
            float f0 = ctrl[i*2], g0 = ctrl[i*2+1];
            float f1 = ctrl[(i+1)*2], g1 = ctrl[(i+1)*2+1];
            if (freqHz >= f0 && freqHz <= f1) {
                double t = (Math.log(Math.max(freqHz,1)) - Math.log(f0)) / (Math.log(f1) - Math.log(f0));
                return (float) (g0 + (g1 - g0) * t);
            }
        }
        return 0;
    }
    /** 毫贝值 clamp 到硬件支持的 min/max（无范围时 ±1500） */
    private static short clampMb(float db, short[] range) {
        // The first argument is already in millibels despite its name. Example: 1800 with range
        // [-1500, 1500] gives 1500. The short cast drops any fraction after clamping.
        if (range == null || range.length != 2) return (short) Math.max(-1500, Math.min(1500, db));
        return (short) Math.max(range[0], Math.min(range[1], db));
    }

    // ===== custom nodes (SharedPreferences) =====
    private String nodesToString() {
        // Example: nodes {300, 0, -150, 0, 0, 200, 0} become "300,0,-150,0,0,200,0", the form
        // loadNodes parses.
        if (dspNodes == null) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < dspNodes.length; i++) { if (i>0) sb.append(','); sb.append(dspNodes[i]); }
        return sb.toString();
    }
    /**
     * Always returns seven entries. A missing preference, a short list or an entry that will not
     * parse leaves that node at 0, and entries past the seventh are ignored.
     */
    private short[] loadNodes() {
        short[] nodes = new short[EQ_NODES.length];
        try {
            String s = Prefs.sp().getString("dsp_nodes", "");
            if (!s.isEmpty()) {
                String[] arr = s.split(",");
                for (int i = 0; i < nodes.length && i < arr.length; i++) {
                    try { nodes[i] = (short) Integer.parseInt(arr[i].trim()); } catch (Exception ignored) {}
                }
            }
        } catch (Throwable ignored) {}
        return nodes;
    }
    private JSONArray nodesToArray() {
        JSONArray a = new JSONArray();
        if (dspNodes != null) for (short n : dspNodes) a.put(n);
        return a;
    }
    /** 各节点当前增益(毫贝)：自定义取 dspNodes，预设取曲线，off 为 0 —— 用于 UI 显示滑条位置 */
    private JSONArray nodeLevelsToArray() {
        // Reports millibels at each slider frequency. Example: pop at 60 Hz lies between 31 Hz (3
        // dB) and 62 Hz (2 dB); t = ln(60/31) / ln 2 ≈ 0.953, giving about 2.047 dB, reported as
        // 205.
        JSONArray a = new JSONArray();
        String preset = Prefs.sp().getString("dsp_preset","off");
        for (int i=0;i<EQ_NODES.length;i++){
            int mb;
            if ("custom".equals(preset) && dspNodes!=null && i<dspNodes.length) mb = dspNodes[i];
            else if ("off".equals(preset)) mb = 0;
            else mb = Math.round(presetGainDb(preset, EQ_NODES[i]) * 100f);
            a.put(mb);
        }
        return a;
    }

    // ===== public DSP API =====
    /** 选预设 —— preset == "off" 关 DSP */
    public void applyDspPreset(String preset) {
        // The preference is written before checking for an Equalizer, so a preset chosen with no
        // player still takes effect when createEqualizer later runs applyStoredDsp.
        boolean on = !"off".equals(preset);
        Prefs.sp().edit().putString("dsp_preset", preset).putBoolean("dsp_on", on).apply();
        ensureReadyForDsp();
        if (eq == null) return;
        try {
            eq.setEnabled(on);
            if (on) { if ("custom".equals(preset)) applyCustom(); else setPresetCurves(preset); }
        } catch (Throwable ignored) {}
    }
    /** 拖滑条：改某节点 → 自动转 custom，保存节点曲线，驱动硬件。 */
    public void setDspNode(int nodeIdx, int mb) {
        // Dragging a slider while a preset is active first copies that preset's curve into all
        // seven nodes, so the other sliders keep their positions when the mode switches to custom.
        // The new value is clamped to the hardware range, or to ±1500 mB when no Equalizer exists
        // yet.
        if (nodeIdx < 0 || nodeIdx >= EQ_NODES.length) return;
        ensureReadyForDsp();
        String preset = Prefs.sp().getString("dsp_preset", "off");
        // 若之前不是自定义，用当前预设曲线初始化全部节点
        if (dspNodes == null) dspNodes = loadNodes();
        if (!"custom".equals(preset)) {
            for (int i=0;i<EQ_NODES.length;i++) dspNodes[i] = (short)("off".equals(preset)?0:Math.round(presetGainDb(preset, EQ_NODES[i])*100f));
        }
        short[] range = null;
        try { if (eq!=null) range = eq.getBandLevelRange(); } catch (Throwable ignored) {}
        if (range == null) range = new short[]{-1500, 1500};
        dspNodes[nodeIdx] = clampMb(mb, range);
        Prefs.sp().edit().putString("dsp_preset", "custom").putBoolean("dsp_on", true).putString("dsp_nodes", nodesToString()).apply();
        if (eq == null) return;
        try { applyCustom(); eq.setEnabled(true); } catch (Throwable ignored) {}
    }
    /** DSP 开关 */
    public void setDspEnabled(boolean on) {
        // The switch is saved even without an Equalizer, so the next createEqualizer picks it up.
        Prefs.sp().edit().putBoolean("dsp_on", on).apply();
        ensureReadyForDsp();
        if (eq == null) return;
        try { eq.setEnabled(on); } catch (Throwable ignored) {}
    }
    /** EQ 没准备好 → 向 ExoPlayer 重新拿 audioSessionId 并创建 */
    private void ensureReadyForDsp() {
        // Creates the effect only when a player with a non-zero session exists. On the main thread
        // the Equalizer is ready as soon as this returns; from other threads it is created later
        // by a posted task.
        if (eq != null) return;
        if (player == null) return;
        int sid = 0;
        try { sid = player.getAudioSessionId(); } catch (Throwable ignored) {}
        if (sid != 0) ensureEqualizer(sid);
    }
    /**
     * DSP 查询 —— bands / freqs / levels / range / preset / enabled / nodes
     * hasEq false == 还没有可用的 Equalizer
     */
    public JSONObject getDspInfo() {
        // hasEq tells the UI whether the band arrays are real. Without an effect, bands is 0 but
        // the preset, enabled flag and node levels still come from preferences. The freqs entries
        // are band centers in whole Hz.
        JSONObject j = new JSONObject();
        try {
            ensureReadyForDsp();
            j.put("ok", true);
            j.put("hasEq", eq != null);
            if (eq != null) {
                short bands = eq.getNumberOfBands();
                JSONArray freqs = new JSONArray(), levels = new JSONArray();
                for (short i = 0; i < bands; i++) {
                    int[] fr = eq.getBandFreqRange(i);
                    freqs.put((fr[0] + fr[1]) / 2 / 1000);
                    levels.put(eq.getBandLevel(i));
                }
                j.put("bands", bands);
                j.put("freqs", freqs);
                j.put("levels", levels);
                short[] range = eq.getBandLevelRange();
                j.put("range", new JSONArray().put(range[0]).put(range[1]));
            } else { j.put("bands", 0); }
            j.put("preset", Prefs.sp().getString("dsp_preset", "off"));
            j.put("enabled", Prefs.sp().getBoolean("dsp_on", false));
            j.put("nodeLevels", nodeLevelsToArray());
            j.put("nodes", nodesToArray());
        } catch (Throwable ignored) {}
        return j;
    }

    // ===== visualizer (spectrum for player UI) =====
    private void startVisualizer() {
        // Reads the session id on the calling thread; the Visualizer is then built in a posted
        // main-thread task. It captures at the largest supported size and half the maximum rate,
        // with both waveform and FFT turned on. It also attaches the Equalizer to the same
        // session.
        if (player == null) return;
        int sid = player.getAudioSessionId();
        if (sid == 0) return;
        // Create the Visualizer on the main thread; start once per audio session.
        main.post(() -> {
            try {
                // An existing Visualizer on the same session is kept, so repeated READY events do
                // not restart capture.
                if (visualizer != null && visualizerTag == sid) return; // already attached
                releaseVisualizer();
                visualizer = new Visualizer(sid);
                visualizerTag = sid;
                // largest supported capture size
                visualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
                // waveform feeds the silence watchdog, FFT feeds the spectrum
                visualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
                    @Override public void onWaveFormDataCapture(Visualizer v, byte[] w, int r) {
                        handleWaveform(w);
                    }
                    @Override public void onFftDataCapture(Visualizer v, byte[] fft, int r) {
                        lastFftAt = System.currentTimeMillis();
                        // Records liveness for the tick watchdog before the listener check, so
                        // capture counts as alive even when no UI is attached. FFT bytes reach the
                        // UI as one line of Base64.
                        if (listener != null) listener.onSpectrum(
                                Base64.encodeToString(fft, Base64.NO_WRAP));
                    }
                }, Visualizer.getMaxCaptureRate()/2, true, true);
                visualizer.setEnabled(true);
                android.util.Log.i("ZXM-PlayerCore", "visualizer started session="+sid);
                ensureEqualizer(sid);
            } catch (Throwable t) {
                android.util.Log.w("ZXM-PlayerCore", "visualizer failed (need RECORD_AUDIO?): "+t);
            }
        });
    }

    /** 重新走 startVisualizer，不动 playback。 */
    public void retryVisualizer() { startVisualizer(); }

    /**
     * 看门狗检测到 Visualizer 失效时直接重建：与 startVisualizer 不同，不检查是否已挂在同一
     * session 上，总是释放旧实例再起；之后同样 ensureEqualizer。
     */
    public void forceRestartVisualizer() {
        // Reads the session id inside the posted task, so a rebuild after a track change attaches
        // to the player's session at that moment.
        main.post(() -> {
            try {
                if (player == null) return;
                int sid = player.getAudioSessionId();
                if (sid == 0) return;
                releaseVisualizer();
                visualizer = new Visualizer(sid);
                visualizerTag = sid;
                visualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
                visualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
                    @Override public void onWaveFormDataCapture(Visualizer v, byte[] w, int r) {
                        handleWaveform(w);
                    }
                    @Override public void onFftDataCapture(Visualizer v, byte[] fft, int r) {
                        lastFftAt = System.currentTimeMillis();
                        if (listener != null) listener.onSpectrum(
                                Base64.encodeToString(fft, Base64.NO_WRAP));
                    }
                }, Visualizer.getMaxCaptureRate()/2, true, true);
                visualizer.setEnabled(true);
                android.util.Log.i("ZXM-PlayerCore", "visualizer FORCE restarted session="+sid);
                ensureEqualizer(sid);
            } catch (Throwable t) {
                android.util.Log.w("ZXM-PlayerCore", "force restart visualizer failed: "+t);
            }
        });
    }
    /**
     * Disabled before release, and the tag reset, so the next startVisualizer never mistakes a
     * released effect for a live one.
     */
    private void releaseVisualizer() {
        if (visualizer != null) {
            try { visualizer.setEnabled(false); visualizer.release(); } catch (Exception ignored) {}
            visualizer = null; visualizerTag = -1;
        }
    }

    /** 字段空 → 空串 */
    private static String nz(String s) { return s == null ? "" : s; }
    /**
     * Metadata is set only when the current index maps to a queue song; the playback state is set
     * on every call. Song duration is in seconds and converted to ms; the track number is the
     * 1-based queue position.
     */
    private void updateSession() {
        if (session == null || player == null) return;
        try {
            int idx = player.getCurrentMediaItemIndex();
            Song s = (idx >= 0 && idx < queue.size()) ? queue.get(idx) : null;

            if (s != null) {
                String t = nz(s.title), ar = nz(s.artist), al = nz(s.album);
                MediaMetadata.Builder b = new MediaMetadata.Builder()
                        .putString(MediaMetadata.METADATA_KEY_TITLE, t)
                        .putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, t)
                        .putString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE, ar)
                        .putString(MediaMetadata.METADATA_KEY_DISPLAY_DESCRIPTION, al)
                        .putString(MediaMetadata.METADATA_KEY_ALBUM_ARTIST, ar)
                        .putString(MediaMetadata.METADATA_KEY_MEDIA_ID, nz(s.id))
                        .putString(MediaMetadata.METADATA_KEY_ARTIST, ar)
                        .putString(MediaMetadata.METADATA_KEY_ALBUM, al)
                        .putLong(MediaMetadata.METADATA_KEY_DURATION, s.duration * 1000L)
                        .putLong(MediaMetadata.METADATA_KEY_TRACK_NUMBER, idx + 1)
                        .putLong(MediaMetadata.METADATA_KEY_NUM_TRACKS,    queue.size());
                // 通知栏封面已缓存 → 一并放进 Session metadata
                if (notifCover!=null && s.id!=null && s.id.equals(notifCoverSongId))
                    b.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, notifCover);
                session.setMetadata(b.build());
            }
            // Every state other than playing is reported as paused, buffering included. The
            // position sent is the one read during this call.
            PlaybackState ps = new PlaybackState.Builder()
                    .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE
                            | PlaybackState.ACTION_PLAY_PAUSE
                            | PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS
                            | PlaybackState.ACTION_SEEK_TO)
                    .setState(player.isPlaying() ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED,
                            player.getCurrentPosition(), 1.0f)
                    // active queue item id = current index
                    .setActiveQueueItemId(idx)
                    .build();
            session.setPlaybackState(ps);
        } catch (Throwable ignored) {}
    }

    // ===== car broadcasts =====
    // 在 MediaSession 之外，再按各家播放器的 metachanged/playstatechanged 广播格式推送当前曲目，
    // 广播一份不指定包名，另外给每个声明了接收器的包各定向发一份。
    private static final String[] CAR_ACTIONS = {
        "com.android.music.metachanged",
        "com.android.music.playstatechanged",
        "com.android.music.queuechanged",
        "com.htc.music.metachanged",
        "com.htc.music.playstatechanged",
        "com.miui.player.metachanged",
        "com.miui.player.playstatechanged",
        "com.huawei.music.metachanged",
        "com.oppo.music.metachanged",
        "com.vivo.music.metachanged",
    };

    /** 缓存：声明了播放器广播接收器的其它包名（60s 刷新）。 */
    private List<String> carTargetPkgs;
    /**
     * When the target list was last built; carTargetPackages rebuilds it after 60 seconds.
     */
    private long carTargetsAt;
    /** 去抖：同一曲目/状态 20s 内不重复推送。 */
    private String lastCarKey = "";
    /**
     * Paired with lastCarKey for the 20 s debounce; logoutStop resets both so the next song is
     * pushed at once.
     */
    private long lastCarPushAt = 0;

    /**
     * Builds the list of other packages that declare a receiver for any of the probe actions.
     * Duplicates and this app's own package are skipped, and the list is cached for 60 s. A failed
     * query keeps the packages found before it.
     */
    private List<String> carTargetPackages() {
        long now = System.currentTimeMillis();
        if (carTargetPkgs != null && now - carTargetsAt < 60_000) return carTargetPkgs;
        carTargetsAt = now;
        ArrayList<String> out = new ArrayList<>();
        try {
            PackageManager pm = ctx.getPackageManager();
            String[] probes = {
                "com.android.music.metachanged",
                "com.htc.music.metachanged",
                "com.miui.player.metachanged",
                "com.huawei.music.metachanged",
            };
            for (String a : probes) {
                List<ResolveInfo> ris = pm.queryBroadcastReceivers(new Intent(a), 0);
                if (ris == null) continue;
                for (ResolveInfo ri : ris) {
                    if (ri == null || ri.activityInfo == null) continue;
                    String pkg = ri.activityInfo.packageName;
                    if (pkg != null && !pkg.equals(ctx.getPackageName()) && !out.contains(pkg)) out.add(pkg);
                }
            }
        } catch (Throwable ignored) {}
        carTargetPkgs = out;
        return out;
    }

    /**
     * FLAG_INCLUDE_STOPPED_PACKAGES lets apps that have not run since install or a force stop
     * receive the broadcast. Title, artist and album are each sent under several key names, and
     * numbers are sent as long values.
     */
    private android.content.Intent carIntent(String action, Song s, boolean playing,
                                             long durMs, long posMs, long queueLen, long id) {
        android.content.Intent i = new android.content.Intent(action);
        i.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        // 字段名覆盖多种常见键名，接收方读哪个都能拿到。
        String t = nz(s.title), ar = nz(s.artist), al = nz(s.album);
        String pkg = ctx.getPackageName();
        // id/duration/position/ListSize 以 long 传递
        i.putExtra("id", id);               // 歌曲 id 的哈希值
        i.putExtra("track", t); i.putExtra("title", t);
        i.putExtra("song", t); i.putExtra("songname", t); i.putExtra("song_name", t);
        i.putExtra("name", t); i.putExtra("media_title", t); i.putExtra("trackname", t);
        i.putExtra("artist", ar); i.putExtra("artistname", ar); i.putExtra("artist_name", ar);
        i.putExtra("media_artist", ar); i.putExtra("singer", ar);
        i.putExtra("album", al); i.putExtra("albumname", al); i.putExtra("album_name", al);
        i.putExtra("media_album", al); i.putExtra("albumid", 0L); i.putExtra("artistid", 0L);
        i.putExtra("playing", playing); i.putExtra("isplaying", playing);
        // duration/position 为毫秒
        i.putExtra("duration", durMs); i.putExtra("position", posMs);
        i.putExtra("ListSize", queueLen);
        i.putExtra("package", pkg); i.putExtra("source", pkg);
        i.putExtra("sourcePackage", pkg); i.putExtra("media_package", pkg);
        return i;
    }

    /**
     * Static record of the last push, read by carDiagnostics. Volatile so a diagnostics read on
     * another thread sees the latest values.
     */
    private static volatile long carLastAt; private static volatile int carLastSent;
    private static volatile int carTargetsCount; private static volatile String carLastTargets = "";
    private static volatile String carLastTitle = ""; private static volatile String carLastArtist = "";
    private static volatile boolean carLastPlaying; private static volatile boolean carSessionActive;
    private static volatile int carPushCount;

    /**
     * The key leaves out position, so seeks and progress ticks do not trigger a push. Example: the
     * same song still playing 10 s after a push is skipped, while a play-to-pause change alters
     * the key and goes out at once. Each push sends every action once without a package and once
     * to each target; with 10 actions and 2 targets that is 30 broadcasts.
     */
    private void pushCarMetadata() {
        if (player == null || queue.isEmpty()) return;
        int idx = player.getCurrentMediaItemIndex();
        Song s = (idx >= 0 && idx < queue.size()) ? queue.get(idx) : null;
        if (s == null) return;
        boolean playing = player.isPlaying();
        String key = nz(s.id) + "|" + playing + "|" + nz(s.title) + "|" + nz(s.artist) + "|" + nz(s.album);
        long now = System.currentTimeMillis();
        if (key.equals(lastCarKey) && now - lastCarPushAt < CAR_REPUSH_MS) return;   // 20s 去抖
        lastCarKey = key; lastCarPushAt = now;

        long durMs = s.duration * 1000L;
        long posMs = player.getCurrentPosition();
        long qlen = queue.size();
        // The hash of the song id gives the numeric id that receivers read under the id key.
        long id = nz(s.id).hashCode();
        int sent = 0;
        List<String> pkgs = carTargetPackages();
        for (String a : CAR_ACTIONS) {
            try { ctx.sendBroadcast(carIntent(a, s, playing, durMs, posMs, qlen, id)); sent++; } catch (Throwable ignored) {}
            for (String pkg : pkgs) {
                try {
                    android.content.Intent ti = carIntent(a, s, playing, durMs, posMs, qlen, id);
                    ti.setPackage(pkg);
                    ctx.sendBroadcast(ti); sent++;
                } catch (Throwable ignored) {}
            }
        }
        android.util.Log.i("ZXM-Car", "push title="+nz(s.title)+" playing="+playing+" targets="+pkgs.size()+" sent="+sent);
        // 记录诊断，供 carDiagnostics() 读取
        carPushCount++; carLastAt = now; carLastSent = sent;
        carTargetsCount = pkgs.size();
        StringBuilder tb = new StringBuilder();
        for (String p : pkgs) { if (tb.length() > 0) tb.append(','); tb.append(p); }
        carLastTargets = tb.toString();
        carLastTitle = nz(s.title); carLastArtist = nz(s.artist);
        carLastPlaying = playing;
        carSessionActive = (session != null);
    }

    // ===== foreground service =====
    private void startForeground() {
        // Uses startForegroundService on API 26 and later and startService on older versions;
        // failures are ignored.
        try {
            Intent i = new Intent(ctx, PlayerService.class);
            if (Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(i);
            else ctx.startService(i);
        } catch (Throwable ignored) {}
    }
    /** Builds the media notification (used by PlayerService): song info, cover when
     *  cached, prev/toggle/next actions and a MediaStyle bound to the MediaSession. */
    Notification buildNotification() {
        // Falls back to index 0 with no player, and to the app name as title when no song matches.
        // The channel is created on each call, before the builder needs it.
        int idx = player != null ? player.getCurrentMediaItemIndex() : 0;
        Song s = (idx >= 0 && idx < queue.size()) ? queue.get(idx) : null;
        boolean playing = player != null && player.isPlaying();
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel ch = new NotificationChannel("playback_quiet",
                    "\u64ad\u653e", NotificationManager.IMPORTANCE_LOW); // 静默通知带播控
            ch.setDescription("zcxmusic \u64ad\u653e\u63a7\u5236");
            ch.setSound(null, null);
            ch.setShowBadge(false);
            ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            nm.createNotificationChannel(ch);
        }

        // Content intent: open MainActivity with the zcx_open_player marker.
        Intent open = new Intent(ctx, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        open.putExtra("zcx_open_player", true);
        // Same open-player intent as the media session's activity, so tapping the notification
        // brings the player screen forward.
        PendingIntent pi = PendingIntent.getActivity(ctx, 0, open, PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder b = (Build.VERSION.SDK_INT >= 26)
                ? new Notification.Builder(ctx, "playback_quiet") : new Notification.Builder(ctx);
        b.setSmallIcon(R.drawable.ic_note_small)
         .setContentTitle(s != null ? s.title : "zcxmusic")
         .setContentText(s != null ? s.artist : "")
         .setContentIntent(pi)
         .setOngoing(playing)
         .setVisibility(Notification.VISIBILITY_PUBLIC);

        // Large icon: song cover if already fetched, else start fetching it.
        if (s != null && notifCover != null && s.id.equals(notifCoverSongId)) {
            b.setLargeIcon(notifCover);
        } else if (s != null && s.coverArt != null && !s.coverArt.isEmpty() && adapter != null) {
            // A missing cover starts a background fetch; this notification goes out without a
            // large icon, and the fetch rebuilds it once the bitmap is ready.
            fetchNotifCover(s);
        }

        // Actions (MediaStyle compact view shows all three)
        b.addAction(new Notification.Action.Builder(null, "\u4e0a\u4e00\u9996", actionIntent("prev")).build());
        b.addAction(new Notification.Action.Builder(null, playing ? "\u6682\u505c" : "\u64ad\u653e", actionIntent("toggle")).build());
        b.addAction(new Notification.Action.Builder(null, "\u4e0b\u4e00\u9996", actionIntent("next")).build());
        // The MediaStyle compact view shows the three actions in order (previous, toggle, next)
        // and links the notification to the session's controls.
        if (session != null) {
            Notification.MediaStyle ms = new Notification.MediaStyle().setMediaSession(session.getSessionToken());
            ms.setShowActionsInCompactView(0, 1, 2);
            b.setStyle(ms);
        }
        return b.build();
    }

    /**
     * One cached cover for the song in notifCoverSongId; the next successful fetch replaces it.
     * updateSession adds it to the session metadata only when the ids match.
     */
    private Bitmap notifCover;
    private String notifCoverSongId;
    private volatile String notifCoverFetching=""; // songId 正在拉封面，防 pushState 高频触发重复拉取

    /** Asynchronously fetch the current song's cover into the notification once ready. */
    private void fetchNotifCover(final Song s) {
        // notifCoverFetching, checked under the instance lock, keeps repeated state pushes from
        // starting a second fetch for the same song, and the finally block clears it. Only http or
        // https cover URLs at size 128 are fetched. Empty bodies or bytes that do not decode leave
        // the old cover in place.
        try {
            if (s==null||s.id.equals(notifCoverSongId)) return;
            synchronized(PlayerCore.this){ if(s.id.equals(notifCoverFetching)) return; notifCoverFetching=s.id; }
            new Thread(()->{ try {
                if (adapter==null) return;
                String u = adapter.coverUrl(s.coverArt, 128);
                if (u==null||!u.startsWith("http")) return;
                // FnosAdapter 封面请求需附带其请求头
                Map<String,String> hdr = (adapter instanceof FnosAdapter)
                        ? FnosAdapter.httpHeaders(u) : null;
                byte[] d = (hdr!=null) ? Http.bytes(u,hdr) : Http.bytes(u);
                if (d==null||d.length==0) return;
                Bitmap b = BitmapFactory.decodeByteArray(d,0,d.length);
                if (b==null) return;
                main.post(()->{ try {
                    notifCover=b; notifCoverSongId=s.id;
                    // The bitmap is stored on the main thread. The notification is rebuilt only if
                    // a service exists and the queue is not empty.
                    if (service!=null && player!=null && !queue.isEmpty())
                        service.refreshNotification(buildNotification());
                } catch (Throwable ignored) {} });
            } catch (Throwable ignored) {}
            finally { synchronized(PlayerCore.this){ if(s.id.equals(notifCoverFetching)) notifCoverFetching=""; } } }).start();
        } catch (Throwable ignored) {}
    }
    /**
     * Each action has its own request code and action string, so the three PendingIntents are
     * separate and do not replace each other.
     */
    private PendingIntent actionIntent(String action) {
        Intent intent = new Intent(ctx, PlayerService.class).setAction("com.fenrilio.zcxmusic." + action);
        return PendingIntent.getService(ctx, action.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    // 通知栏：曲目 id 或播/停状态变化时才重建。
    private String lastNotifKey = "";

    /**
     * Rebuilds only when the song id or playing flag changes, except that a missing service
     * bypasses the check. That way the first push after the service attaches always refreshes,
     * even though the key was already recorded while starting it.
     */
    private void updateNotification() {
        if (player == null || queue.isEmpty()) return;
        int idx = player.getCurrentMediaItemIndex();
        Song s = (idx >= 0 && idx < queue.size()) ? queue.get(idx) : null;
        String key = (s != null ? s.id : "") + "|" + player.isPlaying();
        if (key.equals(lastNotifKey) && service != null) return;   // 同曲同状态不重复刷新
        lastNotifKey = key;
        if (service == null) startForeground();          // 尚无前台服务 → 补起
        if (service != null) try { service.refreshNotification(buildNotification()); } catch (Throwable ignored) {}
    }

    // ===== persistence =====
    private void persistQueue() {
        // Saves the queue, index, repeat, shuffle and position together, so restoreIfIdle sees one
        // matching set. apply() writes asynchronously, so a caller does not wait on storage.
        try {
            JSONArray a = new JSONArray();
            for (Song s : queue) a.put(s.toJson());
            Prefs.sp().edit()
                    .putString("queue", a.toString())
                    .putInt("q_index", player != null ? player.getCurrentMediaItemIndex() : 0)
                    .putString("q_repeat", repeat)
                    .putBoolean("q_shuffle", shuffle)
                    .putLong("q_pos", player != null ? player.getCurrentPosition() : 0L)
                    .apply();
        } catch (Throwable ignored) {}
    }
    /**
     * Restores only the songs, repeat and shuffle; the index and position are read later by
     * restoreIfIdle. A bad entry stops the loop and keeps the songs added before it.
     */
    private void restoreQueue() {
        try {
            String raw = Prefs.sp().getString("queue", "");
            if (raw.isEmpty()) return;
            JSONArray a = new JSONArray(raw);
            queue.clear();
            for (int i = 0; i < a.length(); i++) queue.add(Song.from(a.getJSONObject(i)));
            repeat = Prefs.sp().getString("q_repeat", "off");
            shuffle = Prefs.sp().getBoolean("q_shuffle", false);
        } catch (Throwable ignored) {}
    }
    /**
     * 把保存的队列装进 ExoPlayer，但不自动播放（playWhenReady=false）。
     * 时长 10 分钟以上的歌才恢复到保存的位置，其余从头开始。
     */
    public void restoreIfIdle() {
        // Example: a saved position of 120000 ms on a song of 700 s is restored, while on a 400 s
        // song playback starts at 0.
        if (queue.isEmpty() || !ensurePlayer()) return;
        if (player.getMediaItemCount() > 0) return; // 已有内容
        final int seq = playSeq;
        final int idx = Prefs.sp().getInt("q_index", 0);
        final long pos = Prefs.sp().getLong("q_pos", 0L);
        // The worker walks a copy, since the main thread may change the queue meanwhile.
        final List<Song> songs = new ArrayList<>(queue);
        new Thread(() -> {
            for (Song s : songs) ensureFreshUrl(s);
            main.post(() -> {
                // Skipped if a newer play, clear or logout happened, or the player got items in
                // the meantime, so this restore never overwrites a real play request.
                if (seq != playSeq || player == null || player.getMediaItemCount() > 0) return;
                java.util.List<MediaItem> it = new java.util.ArrayList<>();
                // Items are built from the live queue at this moment, keeping the player's items
                // matched to it, while the refreshed URLs come from the Song objects shared with
                // the copy.
                for (Song s : queue) it.add(toMediaItem(s));
                player.setMediaItems(it, false);
                player.setRepeatMode(repeatMode());
                player.setShuffleModeEnabled(shuffle);
                player.prepare();
                Song rs = (idx >= 0 && idx < queue.size()) ? queue.get(idx) : null;
                long safePos = (rs != null && rs.duration >= 600) ? pos : 0;
                player.seekTo(Math.max(0, idx), Math.max(0, safePos));
                player.setPlayWhenReady(false);    // only restore state
                pushState();
                // 挂载后补一次预载
                int ci = Math.max(0, Math.min(idx, queue.size() - 1));
                main.postDelayed(() -> schedulePreload(ci), 1500);
            });
        }).start();
    }

    /** App-resume entry point: restore the saved queue if there is no player yet, else push state. */
    public void onForeground() {
        // With no player and a saved queue, the queue is loaded paused; with a player, only a
        // state push is sent. Failures are logged, not thrown, so a resume of the app is never
        // interrupted.
        try {
            if (player == null) { if (!queue.isEmpty()) restoreIfIdle(); return; }
            pushState();
        } catch (Throwable t) { android.util.Log.w("ZXM", "onForeground failed", t); }
    }

    /**
     * The tick is removed first, so it cannot run against a released player. The queue is saved
     * while the player still exists, so the index and position are kept. After this, player and
     * session are null and a later ensurePlayer builds new ones.
     */
    public void shutdown() {
        main.removeCallbacks(progressTick);
        persistQueue();
        releaseVisualizer();
        releaseEqualizer();
        if (session != null) { try { session.release(); } catch (Exception ignored) {} session = null; }
        if (player != null) { try { player.release(); } catch (Exception ignored) {} player = null; }
    }
    private void stopForegroundIfPaused() {
        // Intentionally does nothing: the service stays in the foreground while paused.
    }
}
