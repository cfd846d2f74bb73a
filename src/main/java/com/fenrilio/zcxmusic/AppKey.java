package com.fenrilio.zcxmusic;

/**
 * assets/www/app.bin 的 AES 密钥与 IV（JsBridge.appSource）。
 * 密钥不在源码中：此处为空，且不附带 app.bin，appSource 走自身的失败路径返回 ""。
 */
final class AppKey {
    private AppKey() {}

    static final byte[] KEY = new byte[0];
    static final byte[] IV = new byte[0];
}
