/*
 * Supplies ExoPlayer data-source and media-source factories, an optional disk cache, and
 * background preloading of upcoming tracks. A process-wide singleton holds one SimpleCache sized
 * by applyCacheConfig from Prefs.cacheBytes(), plus one low-priority daemon thread that runs
 * preload jobs one after another. schedule picks the next songs in player order, bumps a
 * generation token and queues run. run writes each song into the cache under its Song.id key, and
 * it stops once a newer schedule changes the token. While AUDIO_CACHE is false, cache() returns
 * null, so schedule returns -1, run exits at once and cacheDataSourceFactory streams directly;
 * mediaSourceFactory uses the direct stream in every case.
 */
package com.fenrilio.zcxmusic;

import android.content.Context;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheKeyFactory;
import com.google.android.exoplayer2.upstream.cache.CacheWriter;
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 本地音频磁盘缓存（Exo SimpleCache）+ 后台预加载（把后序若干首逐字节写进缓存）。
 */
public final class Preload {
    private static final String TAG = "ZXM-Preload";

    // 预加载后序首数
    public static final int PRELOAD_AHEAD = 5;
    public static final String DIR = "music_cache";
    // 预加载缓存开关：true=整轨下载进 music_cache（同时供 CacheDataSource 播放命中）；
    // false=不建缓存、不做 CacheWriter 整轨下载，走流式开放链路。
    private static final boolean AUDIO_CACHE = false;
    // 缓存上限由 Prefs.cacheBytes() 用户设置驱动（<=0=关闭缓存）；applyCacheConfig 随设置热生效。

    private static volatile Preload inst;

    /**
     * Double-checked locking on the volatile inst builds only one instance even when first calls
     * race.
     */
    public static Preload get(Context ctx) {
        if (inst == null) synchronized (Preload.class) {
            if (inst == null) inst = new Preload(ctx.getApplicationContext());
        }
        return inst;
    }

    private final android.content.Context ctx;
    private volatile SimpleCache cache;
    /**
     * -1 means no cache is built; applyCacheConfig compares it with the wanted size to decide
     * whether to rebuild.
     */
    private volatile long currentMax = -1; // 已生效的 cacheBytes；变更则热重建
    private final Object lock = new Object();
    /**
     * Generation counter: each schedule increments it, and a running job compares its own value to
     * detect that it has been superseded.
     */
    private final java.util.concurrent.atomic.AtomicInteger token = new java.util.concurrent.atomic.AtomicInteger(0);
    /**
     * A single worker means preload jobs never overlap, and the daemon flag keeps the thread from
     * holding the process alive.
     */
    private final java.util.concurrent.ExecutorService exec = java.util.concurrent.Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "zcx-preload"); t.setPriority(Thread.MIN_PRIORITY); t.setDaemon(true); return t;
    });

    // 预加载主动让路：当前正被 CacheWriter 下载的那首 key + 写入器引用。
    private volatile CacheWriter current;
    private volatile String writingKey;
    /** 起播目标正是当前正在下载缓存的这首时，取消预加载写入让路。 */
    public void yieldFor(String key) {
        if (key == null) return;
        // Each volatile field is read once into a local so the check and the cancel act on the
        // same values.
        String wk = writingKey; CacheWriter w = current;
        if (w != null && wk != null && wk.equals(key)) {
            try { w.cancel(); } catch (Throwable ignore) {}
            // Clearing the slot here makes run's finally see current != w, so it leaves any later
            // writer's slot alone.
            current = null; writingKey = null;
            android.util.Log.i(TAG, "preload yielded to playback: " + key);
        }
    }

    private Preload(Context ctx) { this.ctx = ctx; }

    /** 后台预热缓存（仅首次调用生效）。 */
    private volatile boolean initStarted = false;
    public void initAsync() {
        synchronized (lock) {
            // Checked and set under lock, so racing callers start only one init thread.
            if (initStarted) return;
            initStarted = true;
        }
        // SimpleCache construction touches disk, so it runs off the caller's thread; any failure
        // is swallowed.
        new Thread(() -> { try { applyCacheConfig(); } catch (Throwable ignore) {} }, "zcx-cache-init").start();
    }

    /** 热重建缓存使其匹配当前设置（缓存大小）：<=0=关缓存；变更则先 release 再按新配置建。 */
    public void applyCacheConfig() {
        long want = Prefs.cacheBytes();
        synchronized (lock) {
            SimpleCache old = cache;
            // Zero or negative disables caching: the field is cleared before the old instance is
            // released.
            if (want <= 0) {
                cache = null; currentMax = -1;
                try { if (old != null) old.release(); } catch (Throwable ignore) {}
                android.util.Log.i(TAG, "cache disabled by setting");
                return;
            }
            // Rebuild only when nothing is built or the size changed. The old instance is released
            // first because SimpleCache locks its folder, and a second instance on the same folder
            // would fail.
            if (old == null || currentMax != want) {
                try { if (old != null) old.release(); } catch (Throwable ignore) {}
                try {
                    File dir = new File(ctx.getCacheDir(), DIR);
                    if (!dir.exists() && !dir.mkdirs()) android.util.Log.w(TAG, "mkdir fail " + dir);
                    // Least recently used spans are evicted once the total exceeds want, e.g.
                    // 1073741824 bytes for the default.
                    cache = new SimpleCache(dir, new LeastRecentlyUsedCacheEvictor(want));
                    currentMax = want;
                    android.util.Log.i(TAG, "cache reconfigured max=" + want);
                } catch (Throwable t) { android.util.Log.w(TAG, "cache reconfig failed: " + t); }
            }
        }
    }

    /** 缓存命中优先、未命中开放流回源的 DataSource.Factory。 */
    public DataSource.Factory cacheDataSourceFactory() {
        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
                .setUserAgent("zcxmusic").setConnectTimeoutMs(Http.CONNECT_MS).setReadTimeoutMs(Http.READ_MS)
                .setAllowCrossProtocolRedirects(true);
        // Goes through cache(), so while AUDIO_CACHE is false this always takes the uncached
        // branch.
        SimpleCache c = cache();
        if (c == null) return new DefaultDataSource.Factory(ctx, http); // 缓存关闭：纯开放流
        // FLAG_IGNORE_CACHE_ON_ERROR makes a cache read error fall back to upstream for the rest
        // of that request.
        return new CacheDataSource.Factory()
                .setCache(c)
                .setUpstreamDataSourceFactory(new DefaultDataSource.Factory(ctx, http))
                .setCacheKeyFactory(KEY_FACTORY)
                .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);
    }

    /**
     * 提供给 ExoPlayer 的 MediaSourceFactory：直接开放流（directHttpFactory），
     * 并注册 AiffExtractorsFactory。
     */
    public DefaultMediaSourceFactory mediaSourceFactory() {
        // The player path never uses cacheDataSourceFactory; AiffExtractorsFactory supplies the
        // extractors used to parse the stream.
        return new DefaultMediaSourceFactory(directHttpFactory(), new AiffExtractorsFactory());
    }

    // 直连开放流，经 FnosAdapter 包装。
    private DataSource.Factory directHttpFactory() {
        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
                .setUserAgent("zcxmusic").setConnectTimeoutMs(Http.CONNECT_MS).setReadTimeoutMs(Http.READ_MS)
                .setAllowCrossProtocolRedirects(true);
        // DefaultDataSource wraps the HTTP factory so non-HTTP URIs also open, and
        // FnosAdapter.streamFactory wraps the result.
        return FnosAdapter.streamFactory(ctx, new DefaultDataSource.Factory(ctx, http));
    }

    public static boolean audioCacheEnabled() { return AUDIO_CACHE; }

    public SimpleCache cache() { return AUDIO_CACHE ? cache : null; }

    /** 缓存里已有的歌曲条数（有缓存字节的 cacheKey 数，O(n)，别频繁调）。 */
    public int cachedKeyCount() {
        try {
            // Reads the field directly rather than cache(), so it still counts a built cache while
            // AUDIO_CACHE is false.
            SimpleCache c = cache; if (c == null) return 0; int n = 0;
            // A positive result means bytes from offset 0 are cached; an uncached start yields a
            // non-positive value and is not counted.
            for (String k : c.getKeys()) if (c.getCachedLength(k, 0, -1) > 0) n++;
            return n;
        } catch (Throwable t) { return 0; }
    }

    /**
     * 调度预加载：取 startIdx 之后的 count 首，在后台串行写进缓存。
     * 返回调度的起点索引；缓存关闭时返回 -1。
     */
    public int schedule(Player player, List<Song> queue, int startIdx, int count) {
        if (!AUDIO_CACHE) return -1; // 缓存关闭：不预加载
        if (queue == null || queue.isEmpty()) return -1;
        int n = queue.size();
        // Clamps startIdx into 0..n-1, e.g. startIdx 9 with 5 songs anchors at 4, and the clamped
        // index is returned.
        int anchor = Math.min(startIdx, n - 1);
        if (anchor < 0) anchor = 0;
        final ArrayList<Song> pick = pick(player, queue, anchor, count);
        // Incrementing before queuing makes a job still running from an earlier call stop at its
        // next song.
        final int gen = token.incrementAndGet();
        exec.execute(() -> run(gen, pick));
        return anchor;
    }

    /** 从当前位沿 Player 真实顺序取最多 count 首；timeline 不可用时用 queue 顺位兜底。 */
    private ArrayList<Song> pick(Player player, List<Song> q, int curPos, int count) {
        ArrayList<Song> out = new ArrayList<>();
        int n = q.size();
        // The timeline walk starts from this clamped pos; the queue fallback below counts from
        // curPos itself.
        int pos = Math.max(0, Math.min(curPos, n - 1));
        boolean done = false;
        if (player != null) {
            try {
                Timeline tl = player.getCurrentTimeline();
                // 仅在 timeline 与 queue 一一映射时按 player 顺序走。
                if (tl == null || tl.isEmpty() || tl.getWindowCount() != n) {
                    // timeline 未就绪或与 queue 不一致 → 走下方 queue 顺位回退
                } else {
                    // Once the timeline matches the queue, a mid-walk exception keeps the partial
                    // list instead of mixing in queue order.
                    done = true; // 此后出错只返回已取到的部分，不再回退
                    int rep = player.getRepeatMode();
                    boolean shuf = player.getShuffleModeEnabled();
                    int idx = pos;
                    for (int i = 0; i < count; i++) {
                        // Follows the player's repeat and shuffle modes, so with repeat-all the
                        // step after the last window wraps to 0.
                        idx = tl.getNextWindowIndex(idx, rep, shuf);
                        // INDEX_UNSET marks the timeline's end when nothing repeats, ending the
                        // pick early.
                        if (idx == com.google.android.exoplayer2.C.INDEX_UNSET || idx < 0 || idx >= n) break;
                        out.add(q.get(idx));
                    }
                }
            } catch (Throwable ignore) { /* 取 timeline 失败回退下方 queue 顺位 */ }
        }
        if (!done) {
            // Plain queue order without wrapping, e.g. curPos 3 and count 5 in a 6-song queue
            // gives indices 4 and 5.
            for (int i = 1; i <= count; i++) {
                int idx = curPos + i;
                if (idx < 0 || idx >= q.size()) break;
                out.add(q.get(idx));
            }
        }
        return out;
    }

    private void run(int gen, List<Song> q) {
        SimpleCache c = cache();
        if (c == null) return; // 缓存关闭：不下载整轨
        for (Song s : q) {
            // Checked between songs only, so a track already being written finishes unless
            // yieldFor cancels it.
            if (token.get() != gen) return; // 被新一轮调度打断，立即让出
            // The id is the cache key and the URL the source, so a song missing either is skipped.
            if (s == null || s.id == null || s.id.isEmpty() || s.url == null || s.url.isEmpty()) continue;
            // Any cached bytes at offset 0 count as done, even when the track is only partly
            // cached.
            try { if (c.getCachedLength(s.id, 0, -1) > 0) continue; } catch (Throwable ignore) {} // 已缓存，跳过
            CacheWriter w = null;
            try {
                // A fresh factory is built for each song, and createDataSourceForDownloading gives
                // a source intended for writing into the cache.
                CacheDataSource cds = downloadingFactory(c).createDataSourceForDownloading();
                com.google.android.exoplayer2.upstream.DataSpec ds = new com.google.android.exoplayer2.upstream.DataSpec.Builder()
                        .setUri(android.net.Uri.parse(s.url)).setKey(s.id).build();
                // 128 KB copy buffer; the null listener means no progress callbacks.
                w = new CacheWriter(cds, ds, new byte[128 * 1024], null);
                // Published before the blocking call so yieldFor can cancel this writer.
                current = w; writingKey = s.id; // 让路：起播若要这首，yieldFor 取消本写入
                // A cancel ends this call with an exception, which the catch logs as a skip before
                // moving on to the next song.
                w.cache(); // 阻塞，直到写完或被取消
                android.util.Log.i(TAG, "preload ok " + s.id + " " + s.title);
            } catch (Throwable t) {
                android.util.Log.w(TAG, "preload skip " + s.id + " : " + t);
            } finally {
                // 只清自己的槽：已被别的写入器占用就别清。
                if (current == w) { current = null; writingKey = null; }
            }
        }
    }

    /** 后台写缓存用的 Factory：每次调用新建，上游经 FnosAdapter 直连。 */
    private CacheDataSource.Factory downloadingFactory(SimpleCache c) {
        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
                .setUserAgent("zcxmusic").setConnectTimeoutMs(Http.CONNECT_MS).setReadTimeoutMs(Http.READ_MS)
                .setAllowCrossProtocolRedirects(true);
        // Matches the playback cache factory except that the upstream goes through
        // FnosAdapter.streamFactory.
        return new CacheDataSource.Factory()
                .setCache(c)
                .setUpstreamDataSourceFactory(FnosAdapter.streamFactory(ctx, new DefaultDataSource.Factory(ctx, http)))
                .setCacheKeyFactory(KEY_FACTORY)
                .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);
    }

    // 缓存键优先用 DataSpec.key（预加载时设为 Song.id），否则用 URI。
    private static final CacheKeyFactory KEY_FACTORY =
            dataSpec -> dataSpec != null && dataSpec.key != null ? dataSpec.key : String.valueOf(dataSpec != null ? dataSpec.uri : "");
}
