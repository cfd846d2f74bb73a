package com.fenrilio.zcxmusic;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowActivity;

/** The device's part for the local-music tests: its MediaStore and a folder tree granted through the picker. */
final class Host {
    /** Idles the main looper until c gives something (background work runs meanwhile). */
    static <T> T await(Callable<T> c) throws Exception {
        for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            Page.idle(10);
            T t = c.call();
            if (t != null) return t;
        }
        throw new AssertionError("timed out");
    }

    /** The answer to an MB.call made with {_id: id}. */
    static JSONObject answer(String id) throws Exception { return new JSONObject(await(() -> Page.result(id))); }

    /** The next page the app opened with this action (other starts, like the start's permission question, are passed over). */
    static Intent opened(Page p, String action, String data) throws Exception {
        Intent i = await(() -> { Intent n = shadowOf(p.activity).getNextStartedActivity(); return n != null && action.equals(n.getAction()) ? n : null; });
        assertEquals(data, i.getDataString());
        return i;
    }

    /** MB.call(action, {_id: id}) that opens the folder picker, where the user picks tree (null: backs out). */
    static ShadowActivity.IntentForResult pick(Page p, String action, String id, Uri tree) throws Exception {
        p.bridge.call(action, "{\"_id\":\"" + id + "\"}");
        ShadowActivity.IntentForResult f = await(() -> {                  // (the start's permission question is one too)
            ShadowActivity.IntentForResult n = shadowOf(p.activity).getNextStartedActivityForResult();
            return n != null && Intent.ACTION_OPEN_DOCUMENT_TREE.equals(n.intent.getAction()) ? n : null;
        });
        shadowOf(p.activity).receiveResult(f.intent, tree == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, tree == null ? null : new Intent().setData(tree));
        return f;
    }

    /**
     * MediaStore ("media"): one SQLite table of files. Audio rows are what the media scanner would
     * have added; an insert (Downloads) gets a real file under the emulated external storage.
     */
    public static class Media extends ContentProvider {
        SQLiteDatabase db;

        @Override public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE files(_id INTEGER PRIMARY KEY, title, artist, album, duration INTEGER, mime_type,"
                + " _display_name, _size INTEGER, _data, is_music INTEGER DEFAULT 0, relative_path, is_pending INTEGER)");
            return true;
        }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return db.query("files", p, s, a, null, null, o); }
        @Override public Uri insert(Uri u, ContentValues v) {
            if (!v.containsKey("_data"))
                v.put("_data", new File(Environment.getExternalStorageDirectory(), v.getAsString("relative_path") + "/" + v.getAsString("_display_name")).getPath());
            return ContentUris.withAppendedId(u, db.insert("files", null, v));
        }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return db.update("files", v, "_id=?", new String[]{u.getLastPathSegment()}); }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public String getType(Uri u) { return null; }
        @Override public ParcelFileDescriptor openFile(Uri u, String mode) throws FileNotFoundException {
            try (Cursor c = db.query("files", new String[]{"_data"}, "_id=?", new String[]{u.getLastPathSegment()}, null, null, null)) {
                if (!c.moveToFirst()) throw new FileNotFoundException(u.toString());
                File f = new File(c.getString(0));
                f.getParentFile().mkdirs();
                return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode));
            }
        }
    }

    /** A documents provider's tree URIs over a folder the test makes; document ids are "home:" + relative path. */
    public static class Docs extends ContentProvider {
        static final String AUTH = "zcx.test.docs";
        static File root;

        static Uri tree(String rel) { return DocumentsContract.buildTreeDocumentUri(AUTH, "home:" + rel); }
        private static File file(String id) { return new File(root, id.substring(5)); }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            String id = DocumentsContract.getDocumentId(u);
            MatrixCursor c = new MatrixCursor(p);
            File d = file(id);
            File[] fs = u.getLastPathSegment().equals("children") ? d.listFiles() : new File[]{d};
            for (File f : fs) {
                String n = f.getName(), cid = "home:" + root.toPath().relativize(f.toPath());
                MatrixCursor.RowBuilder r = c.newRow();
                r.add("document_id", cid).add("_display_name", n).add("_size", f.length())
                 .add("mime_type", f.isDirectory() ? DocumentsContract.Document.MIME_TYPE_DIR : n.endsWith(".wav") ? "audio/x-wav" : "application/octet-stream");
            }
            return c;
        }
        @Override public ParcelFileDescriptor openFile(Uri u, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(u)), ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public String getType(Uri u) { return null; }
    }
}
