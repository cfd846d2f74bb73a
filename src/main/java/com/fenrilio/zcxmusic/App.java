/*
 * Installs, when the application starts, a default uncaught-exception handler that writes the
 * thread name and stack trace to a file in the files directory. It then passes the exception on to
 * the handler that was installed before. readCrash returns that file's text and clearCrash deletes
 * it.
 */
package com.fenrilio.zcxmusic;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Application：记录未捕获异常的堆栈，下次启动由 MainActivity.showCrashIfAny 展示。 */
public class App extends Application {
    private static final String CRASH_FILE = "last_crash.txt";

    @Override
    public void onCreate() {
        super.onCreate();
        final Context app = this;
        // Captured before the handler is replaced so it can still run after the record is written.
        final Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            try {
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                // FileOutputStream overwrites the file, so only the most recent crash is kept.
                try (FileOutputStream os = new FileOutputStream(crashFile(app))) {
                    os.write(("thread=" + t.getName() + "\n" + sw).getBytes(StandardCharsets.UTF_8));
                }
            } catch (Throwable w) { Log.w("ZXM", "crash record failed", w); }
            if (prev != null) prev.uncaughtException(t, e);
        });
    }

    private static File crashFile(Context ctx) { return new File(ctx.getFilesDir(), CRASH_FILE); }

    /** 上次崩溃记录；没有返回 null。 */
    public static String readCrash(Context ctx) {
        try {
            File f = crashFile(ctx);
            // A read error also yields null, the same as having no file.
            return f.isFile() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : null;
        } catch (Throwable t) { return null; }
    }

    public static void clearCrash(Context ctx) { crashFile(ctx).delete(); }
}
