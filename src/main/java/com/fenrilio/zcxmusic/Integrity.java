/*
 * Checks that the running package name and the PackageManager's record for it both equal the fixed
 * package name. enforce turns a failed check into a SecurityException.
 */
package com.fenrilio.zcxmusic;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;

/** 自检：运行中的应用须是本包（com.fenrilio.zcxmusic），且其 PackageManager 认得它。 */
public final class Integrity {
    private Integrity() {}

    static final String PACKAGE = "com.fenrilio.zcxmusic";

    public static boolean deepOk(Context ctx) {
        try {
            if (!PACKAGE.equals(ctx.getPackageName())) return false;
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(PACKAGE, 0);
            return pi != null && PACKAGE.equals(pi.packageName)
                && pi.applicationInfo != null && PACKAGE.equals(pi.applicationInfo.packageName);
        } catch (Throwable t) {
            return false;
        }
    }

    /** 校验不通过时抛出，由 MainActivity 的兜底展示错误页。 */
    public static void enforce(Activity a) {
        if (!deepOk(a)) throw new SecurityException("完整性校验失败：应用包已被修改");
    }
}
