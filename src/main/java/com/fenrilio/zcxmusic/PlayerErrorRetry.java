package com.fenrilio.zcxmusic;

public final class PlayerErrorRetry implements Runnable {
    public final PlayerCore core;
    public final int seq;
    public final String failId;
    public final int idx;
    public final long pos;
    public final boolean start;

    public PlayerErrorRetry(PlayerCore core, int seq, String failId, int idx, long pos, boolean start) {
        this.core = core;
        this.seq = seq;
        this.failId = failId;
        this.idx = idx;
        this.pos = pos;
        this.start = start;
    }

    @Override
    public final void run() {
        // Forwards the five captured values to PlayerCore in constructor order; swapping any of
        // them changes the arguments of the call.
        this.core.retryAfterError(this.seq, this.failId, this.idx, this.pos, this.start);
    }
}
