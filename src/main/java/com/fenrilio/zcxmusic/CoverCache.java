/*
 * Keeps a disk cache of cover images in a covers folder under the app cache directory, one file
 * per id and size, reached through a lazily created shared instance. get returns a file's bytes
 * and touches its modified time. put writes through a temporary file and a rename, then trims,
 * deleting the least recently touched files until the total is at most 64 MiB. The modified time
 * is the only recency record, and get and put synchronize on the instance.
 */
package com.fenrilio.zcxmusic;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;

/**
 * 封面磁盘 LRU：cacheDir/covers 下按 id+size 存文件，总量超限时先删最久未用的。
 * DevAssets 内存缓存未命中时读它，拉取成功后写它。
 */
public final class CoverCache {
    private static final long MAX_BYTES = 64L * 1024 * 1024;
    /**
     * volatile so the double-checked creation in get publishes a fully built instance.
     */
    private static volatile CoverCache inst;

    public static CoverCache get(Context ctx) {
        if (inst == null) {
            synchronized (CoverCache.class) {
                // Only the first caller's context is used, through its application context.
                if (inst == null) inst = new CoverCache(new File(ctx.getApplicationContext().getCacheDir(), "covers"), MAX_BYTES);
            }
        }
        return inst;
    }

    private final File dir;
    private final long maxBytes;

    CoverCache(File dir, long maxBytes) {
        this.dir = dir;
        this.maxBytes = maxBytes;
    }

    private File fileOf(String id, int size) {
        try {
            // The file name is the hex SHA-1 of id@size, so every id and size pair maps to one
            // fixed 40-character name whatever characters the id contains.
            byte[] h = MessageDigest.getInstance("SHA-1").digest((id + "@" + size).getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : h) sb.append(String.format("%02x", b));
            return new File(dir, sb.toString());
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    /** 命中返回字节（并刷新其最近使用时间），否则 null。 */
    public synchronized byte[] get(String id, int size) {
        File f = fileOf(id, size);
        if (!f.isFile()) return null;
        try {
            byte[] d = Files.readAllBytes(f.toPath());
            // Touching the modified time on a hit is what keeps this entry from being trimmed
            // early.
            f.setLastModified(System.currentTimeMillis());
            return d;
        } catch (Exception e) {
            Log.w("ZXM", "cover cache read " + e);
            return null;
        }
    }

    /** 写入失败只记日志，不抛出。 */
    public synchronized void put(String id, int size, byte[] data) {
        // Empty data is never cached, so get cannot return a zero-length hit written here.
        if (data == null || data.length == 0) return;
        try {
            if (!dir.isDirectory() && !dir.mkdirs()) throw new java.io.IOException("mkdir " + dir);
            File f = fileOf(id, size);
            // Writing to a .tmp file and then renaming means an interrupted write leaves only the
            // .tmp, never a truncated file under the real name.
            File tmp = new File(dir, f.getName() + ".tmp");
            try (FileOutputStream os = new FileOutputStream(tmp)) { os.write(data); }
            if (!tmp.renameTo(f)) throw new java.io.IOException("rename " + tmp);
            f.setLastModified(System.currentTimeMillis());
            trim();
        } catch (Throwable e) {
            Log.w("ZXM", "cover cache write " + e);
        }
    }

    private void trim() {
        File[] fs = dir.listFiles();
        if (fs == null) return;
        long total = 0;
        // Leftover .tmp files count toward the total and can be deleted like any entry.
        for (File f : fs) total += f.length();
        if (total <= maxBytes) return;
        // Oldest modified time first; at 70 MiB total, files are removed from the oldest until the
        // total is at most 64 MiB.
        Arrays.sort(fs, Comparator.comparingLong(File::lastModified));
        for (File f : fs) {
            if (total <= maxBytes) break;
            long n = f.length();
            // A failed delete is not subtracted, and the loop moves on to the next file.
            if (f.delete()) total -= n;
        }
    }
}
