package com.fenrilio.zcxmusic;

import android.media.AudioTrack;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Visualizer;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowEqualizer;
import org.robolectric.shadows.ShadowVisualizer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Optional;

/**
 * Lets ExoPlayer play under Robolectric. PCM WAV needs no decoder (ExoPlayer bypasses MediaCodec
 * for raw PCM), but Robolectric's AudioTrack counts every written frame as played at once, so a
 * queue would race to its end: {@link Track} moves the play head with the Robolectric clock
 * instead. ExoPlayer's position tracker smooths against System.nanoTime, so test classes also
 * instrument {@link #TRACKER}, which puts its nanoTime on that clock. Use:
 * {@code @Config(shadows = {RecordingWebView.class, AudioHost.Track.class, AudioHost.Viz.class, AudioHost.Eq.class},
 * instrumentedPackages = AudioHost.TRACKER)}.
 */
final class AudioHost {
    static final String TRACKER = "com.google.android.exoplayer2.audio.AudioTrackPositionTracker";

    @Implements(AudioTrack.class)
    public static class Track extends ShadowAudioTrack {
        @RealObject AudioTrack real;
        private long played, since = -1;

        private long head() {
            long run = since < 0 ? 0 : (SystemClock.uptimeMillis() - since) * real.getSampleRate() / 1000;
            return Math.min(super.getPlaybackHeadPosition(), played + run);
        }
        @Implementation @Override protected int getPlaybackHeadPosition() { return (int) head(); }
        @Implementation @Override protected void play() { super.play(); if (since < 0) since = SystemClock.uptimeMillis(); }
        @Implementation protected void pause() { played = head(); since = -1; Shadow.directlyOn(real, AudioTrack.class, "pause"); }
        @Implementation @Override protected void flush() { super.flush(); played = 0; if (since >= 0) since = SystemClock.uptimeMillis(); }
    }

    /** Robolectric's Visualizer leaves its static capture limits null/0; a device reports these. */
    @Implements(Visualizer.class)
    public static class Viz extends ShadowVisualizer {
        static volatile Viz last;
        @Implementation protected static int[] getCaptureSizeRange() { return new int[]{128, 1024}; }
        @Implementation protected static int getMaxCaptureRate() { return 20000; }
        @Implementation @Override protected int setDataCaptureListener(Visualizer.OnDataCaptureListener l, int rate, boolean wave, boolean fft) {
            last = this;
            return super.setDataCaptureListener(l, rate, wave, fft);
        }
    }

    /**
     * Robolectric's Equalizer knows only its 5 bands; a device also reports their frequency
     * ranges, the level range and a level for every band. Keeps the last one for the tests.
     */
    @Implements(Equalizer.class)
    public static class Eq extends ShadowEqualizer {
        static volatile Equalizer last;
        private static final int[] EDGES = {30000, 120000, 460000, 1800000, 7000000, 20000000};   // mHz
        @RealObject Equalizer real;

        @Override protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer key) {
            last = real;
            ByteBuffer k = key.duplicate().order(ByteOrder.nativeOrder()), v = ByteBuffer.allocate(8).order(ByteOrder.nativeOrder());
            switch (k.getInt(0)) {
                case Equalizer.PARAM_LEVEL_RANGE: v.putShort((short) -1500).putShort((short) 1500); break;
                case Equalizer.PARAM_BAND_LEVEL: v.putShort((short) 0); break;
                case Equalizer.PARAM_BAND_FREQ_RANGE: v.putInt(EDGES[k.getInt(4)]).putInt(EDGES[k.getInt(4) + 1]); break;
                default: return super.getDefaultParameter(key);
            }
            v.flip();
            return Optional.of(v);
        }
    }
}
