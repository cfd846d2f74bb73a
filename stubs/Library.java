/*
 * Scans the root folder once, in the constructor: artist folders, then album folders, then their
 * .wav files, each level sorted by path. It fills three insertion-ordered maps keyed by ids that
 * hash the slash-separated path relative to the root, so renaming a file or folder changes its id.
 * A song's rate, channels and length come from its WAV header, and its track and title come from a
 * leading "NN " in the file name. An album's cover is the last image named cover*, else the first
 * .jpg, .jpeg or .png.
 */
package stubs;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The music library the stand-ins serve, read from a folder laid out as Artist/Album/NN Title.wav,
 * with an optional cover image (cover.jpg / .png) per album folder and an optional NN Title.lrc beside
 * a song. Ids are stable across scans: "ar-", "al-", "so-" plus a hash of the relative path.
 * Durations, rates and channels come from the WAV headers.
 */
public final class Library {
    public static final class Song {
        public String id, title, artist, album, albumId, artistId, suffix, path;
        public int track, seconds, sampleRate, channels;
        public long size;
        public File file, lrc;
        public String lyrics() throws IOException { return lrc == null ? "" : new String(Files.readAllBytes(lrc.toPath()), StandardCharsets.UTF_8); }
    }
    public static final class Album {
        public String id, name, artist, artistId;
        public File dir, cover;
        public final List<Song> songs = new ArrayList<>();
        public int seconds() { int s = 0; for (Song x : songs) s += x.seconds; return s; }
    }
    public static final class Artist {
        public String id, name;
        public final List<Album> albums = new ArrayList<>();
    }

    public final File root;
    public final Map<String, Artist> artists = new LinkedHashMap<>();
    public final Map<String, Album> albums = new LinkedHashMap<>();
    public final Map<String, Song> songs = new LinkedHashMap<>();

    public Library(File root) throws IOException {
        this.root = root;
        File[] ars = sorted(root);
        for (File ad : ars) {
            if (!ad.isDirectory()) continue;
            Artist ar = new Artist();
            ar.name = ad.getName();
            ar.id = id("ar-", ad);
            artists.put(ar.id, ar);
            for (File ald : sorted(ad)) {
                if (!ald.isDirectory()) continue;
                Album al = new Album();
                al.name = ald.getName(); al.dir = ald; al.artist = ar.name; al.artistId = ar.id; al.id = id("al-", ald);
                for (File f : sorted(ald)) {
                    String n = f.getName().toLowerCase();
                    if (n.matches(".*\\.(jpe?g|png)") && (al.cover == null || n.startsWith("cover"))) al.cover = f;
                    if (!n.endsWith(".wav")) continue;
                    Song s = new Song();
                    String base = f.getName().substring(0, f.getName().length() - 4);
                    java.util.regex.Matcher m = java.util.regex.Pattern.compile("^(\\d+)\\s+(.*)$").matcher(base);
                    s.track = m.matches() ? Integer.parseInt(m.group(1)) : 0;
                    s.title = m.matches() ? m.group(2) : base;
                    s.artist = ar.name; s.artistId = ar.id; s.album = al.name; s.albumId = al.id;
                    s.suffix = "wav"; s.file = f; s.size = f.length(); s.id = id("so-", f);
                    s.path = root.toPath().relativize(f.toPath()).toString().replace('\\', '/');
                    File lrc = new File(ald, base + ".lrc");
                    s.lrc = lrc.isFile() ? lrc : null;
                    readWav(s);
                    al.songs.add(s);
                    songs.put(s.id, s);
                }
                ar.albums.add(al);
                albums.put(al.id, al);
            }
        }
    }

    private static File[] sorted(File d) {
        File[] fs = d.listFiles();
        if (fs == null) return new File[0];
        Arrays.sort(fs);
        return fs;
    }

    private String id(String prefix, File f) {
        String rel = root.toPath().relativize(f.toPath()).toString().replace('\\', '/');
        return prefix + Integer.toHexString(rel.hashCode() & 0x7fffffff);
    }

    /** Rate, channels and whole seconds from a PCM WAV header ("fmt " and "data" chunks). */
    private static void readWav(Song s) throws IOException {
        try (RandomAccessFile r = new RandomAccessFile(s.file, "r")) {
            byte[] h = new byte[12];
            r.readFully(h);
            int byteRate = 0;
            while (r.getFilePointer() + 8 <= r.length()) {
                byte[] c = new byte[8];
                r.readFully(c);
                String id = new String(c, 0, 4, StandardCharsets.ISO_8859_1);
                long size = le(c, 4);
                if (id.equals("fmt ")) {
                    byte[] f = new byte[(int) size];
                    r.readFully(f);
                    s.channels = (int) (le(f, 0) >>> 16);
                    s.sampleRate = (int) le(f, 4);
                    byteRate = (int) le(f, 8);
                } else if (id.equals("data")) {
                    s.seconds = byteRate > 0 ? (int) Math.max(1, Math.round(size / (double) byteRate)) : 0;
                    return;
                } else r.seek(r.getFilePointer() + size + (size & 1));
            }
        }
    }

    private static long le(byte[] b, int o) {
        return (b[o] & 0xFFL) | (b[o + 1] & 0xFFL) << 8 | (b[o + 2] & 0xFFL) << 16 | (b[o + 3] & 0xFFL) << 24;
    }

    public List<Song> allSongs() { return new ArrayList<>(songs.values()); }

    /** Songs whose title, artist or album contains q (case-insensitive). */
    public List<Song> search(String q) {
        String k = q == null ? "" : q.toLowerCase().replace("\"", "").trim();
        List<Song> out = new ArrayList<>();
        for (Song s : songs.values())
            if (s.title.toLowerCase().contains(k) || s.artist.toLowerCase().contains(k) || s.album.toLowerCase().contains(k)) out.add(s);
        return out;
    }
}
