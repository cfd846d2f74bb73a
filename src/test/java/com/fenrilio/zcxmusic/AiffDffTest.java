package com.fenrilio.zcxmusic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.FormatHolder;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SeekParameters;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.analytics.PlayerId;
import com.google.android.exoplayer2.decoder.DecoderInputBuffer;
import com.google.android.exoplayer2.source.MediaPeriod;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.SampleStream;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.FixedTrackSelection;
import com.google.android.exoplayer2.upstream.DefaultAllocator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AiffDffTest {
    @Test public void aiffAndDffPlayAsPcmAndWavIsLeftToExoPlayer() throws Exception {
        byte[] w = Wav.bytes(0.5, 22050, 2), le = Arrays.copyOfRange(w, 44, w.length);   // 16-bit LE sine
        byte[] be = new byte[le.length], s8 = new byte[le.length / 2], u8 = new byte[s8.length];
        for (int i = 0; i < le.length; i += 2) { be[i] = le[i + 1]; be[i + 1] = le[i]; s8[i / 2] = le[i + 1]; u8[i / 2] = (byte) (le[i + 1] ^ 0x80); }
        check(aiff(16, 2, 22050, be), 2, 22050, C.ENCODING_PCM_16BIT, 500_000, le);
        check(aiff(8, 1, 11025, s8), 1, 11025, C.ENCODING_PCM_8BIT, 2_000_000, u8);

        byte[] dsd = new byte[2 * 35_280];                           // 0.1 s of DSD64: left all ones, right all zeros
        for (int i = 0; i < dsd.length; i += 2) dsd[i] = (byte) 0xFF;
        ByteBuffer d = ByteBuffer.allocate(16 + 12 + 34 + 12 + dsd.length);
        d.put("FRM8".getBytes()).putLong(d.capacity() - 12).put("DSD ".getBytes())
         .put("PROP".getBytes()).putLong(34).put("SND ".getBytes())
         .put("FS  ".getBytes()).putLong(4).putInt(2_822_400).put("CHNL".getBytes()).putLong(2).putShort((short) 2)
         .put("DSD ".getBytes()).putLong(dsd.length).put(dsd);
        byte[] pcm = check(d.array(), 2, 44100, C.ENCODING_PCM_16BIT, 100_000, null);
        assertEquals(4410 * 4, pcm.length);
        assertArrayEquals(new byte[]{-1, 127, 0, -128}, Arrays.copyOfRange(pcm, pcm.length - 4, pcm.length));

        byte[] wav = Wav.bytes(0.25, 8000, 1);
        check(wav, 1, 8000, C.ENCODING_PCM_16BIT, 250_000, Arrays.copyOfRange(wav, 44, wav.length));
    }

    static byte[] aiff(int bits, int channels, int rate, byte[] data) {
        int e = 31 - Integer.numberOfLeadingZeros(rate);             // 80-bit extended sample rate
        return ByteBuffer.allocate(54 + data.length).put("FORM".getBytes()).putInt(46 + data.length).put("AIFF".getBytes())
            .put("COMM".getBytes()).putInt(18).putShort((short) channels).putInt(data.length / channels / (bits / 8))
            .putShort((short) bits).putShort((short) (16383 + e)).putLong((long) rate << (63 - e))
            .put("SSND".getBytes()).putInt(8 + data.length).putInt(0).putInt(0).put(data).array();
    }

    /** Plays the file through Preload's media source factory (PlayerCore's) and returns the PCM it yields. */
    static byte[] check(byte[] file, int channels, int rate, int encoding, long durationUs, byte[] want) throws Exception {
        File f = File.createTempFile("zcx", ".bin");
        f.deleteOnExit();
        Files.write(f.toPath(), file);
        MediaSource src = Preload.get(RuntimeEnvironment.getApplication()).mediaSourceFactory().createMediaSource(MediaItem.fromUri(Uri.fromFile(f)));
        Timeline[] tl = new Timeline[1];
        src.prepareSource((s, t) -> tl[0] = t, null, PlayerId.UNSET);
        MediaPeriod period = src.createPeriod(new MediaSource.MediaPeriodId(tl[0].getUidOfPeriod(0)), new DefaultAllocator(true, 65536), 0);
        boolean[] prepared = {false};
        period.prepare(new MediaPeriod.Callback() {
            @Override public void onPrepared(MediaPeriod p) { prepared[0] = true; }
            @Override public void onContinueLoadingRequested(MediaPeriod p) {}
        }, 0);
        while (!prepared[0]) { period.maybeThrowPrepareError(); shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5); }
        Format fmt = period.getTrackGroups().get(0).getFormat(0);
        assertEquals(channels, fmt.channelCount);
        assertEquals(rate, fmt.sampleRate);
        assertEquals(encoding, fmt.pcmEncoding);
        assertEquals(40_000, period.getAdjustedSeekPositionUs(40_000, SeekParameters.CLOSEST_SYNC));  // a whole frame in each file
        SampleStream[] streams = new SampleStream[1];
        period.selectTracks(new ExoTrackSelection[]{new FixedTrackSelection(period.getTrackGroups().get(0), 0)}, new boolean[1], streams, new boolean[1], 0);
        period.continueLoading(0);                                   // prepare() holds loading until the player asks
        DecoderInputBuffer buf = new DecoderInputBuffer(DecoderInputBuffer.BUFFER_REPLACEMENT_MODE_NORMAL);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int r; !buf.isEndOfStream(); ) {
            buf.clear();
            r = streams[0].readData(new FormatHolder(), buf, 0);
            if (r == C.RESULT_BUFFER_READ && !buf.isEndOfStream()) out.write(buf.data.array(), 0, buf.data.position());
            if (r == C.RESULT_NOTHING_READ) { streams[0].maybeThrowError(); shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5); }
        }
        src.releasePeriod(period);
        assertEquals(durationUs, tl[0].getWindow(0, new Timeline.Window()).durationUs);
        if (want != null) assertArrayEquals(want, out.toByteArray());
        return out.toByteArray();
    }
}
