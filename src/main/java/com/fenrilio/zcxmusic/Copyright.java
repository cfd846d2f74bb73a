package com.fenrilio.zcxmusic;

/** 版权声明（JsBridge.aiNotice）。 */
public final class Copyright {
    private Copyright() {}

    public static String notice() { return "zcxmusic © fenrilio. All rights reserved.\n"; }
}
