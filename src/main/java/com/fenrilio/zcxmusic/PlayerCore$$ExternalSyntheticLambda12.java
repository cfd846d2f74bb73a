package com.fenrilio.zcxmusic;

public final class PlayerCore$$ExternalSyntheticLambda12 implements Runnable {
    public final PlayerCore f$0;
    public final int f$1;
    public final String f$2;
    public final int f$3;
    public final long f$4;
    public final boolean f$5;

    public PlayerCore$$ExternalSyntheticLambda12(PlayerCore core, int code, String message, int extra, long value, boolean flag) {
        this.f$0 = core;
        this.f$1 = code;
        this.f$2 = message;
        this.f$3 = extra;
        this.f$4 = value;
        this.f$5 = flag;
    }

    @Override
    public final void run() {
        // Forwards the five captured values to PlayerCore in constructor order; swapping any of
        // them changes the arguments of the call.
        this.f$0._lambda$onPlayerError$16$com_fenrilio_zcxmusic_PlayerCore(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5);
    }
}
