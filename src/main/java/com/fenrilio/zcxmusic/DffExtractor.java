package com.fenrilio.zcxmusic;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorInput;
import com.google.android.exoplayer2.extractor.ExtractorOutput;
import com.google.android.exoplayer2.extractor.PositionHolder;
import com.google.android.exoplayer2.extractor.SeekMap;
import com.google.android.exoplayer2.extractor.SeekPoint;
import com.google.android.exoplayer2.extractor.TrackOutput;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.ParsableByteArray;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * DFF (DSDIFF) extractor that decodes raw DSD to 16-bit PCM at 44.1 kHz.
 * <p>
 * Each channel runs through a two-stage moving-sum FIR and is decimated by round(dsdRate / 44100).
 * DSD bytes are decoded in streaming fashion in {@code read()}; decoded PCM is emitted in chunks via
 * ParsableByteArray. Sources with more than two channels output only the first two.
 * DST-compressed files are rejected.
 */
public final class DffExtractor implements Extractor {

    /**
     * All output is labelled 44.1 kHz 16-bit PCM whatever the source rate.
     */
    private static final int OUT_RATE = 44100;
    private static final int MAX_READ_BYTES = 256 * 1024;   // max DSD bytes read per read() call

    private int outChannels;       // 实际输出声道数(1 或 2); 源声道多时只取前两个声道
    private long totalFramesWritten; // 已写出的 PCM 帧数, 用来算 trackOutput.sampleMetadata 的 PTS

    /**
     * read() parses the header only in STATE_HEADER; seek() sets it back to force a reparse.
     */
    private int state = 0;
    private static final int STATE_HEADER = 0, STATE_SAMPLES = 1;

    private ExtractorOutput output;
    private TrackOutput trackOutput;

    // DSD params (read from PROP chunk)
    private int channels;
    private int dsdRate;           // bits/s per channel; e.g. 2822400

    // Data region
    private long dataStart;        // byte offset of DSD sample data
    private long dataSize;         // byte length
    private long bytesRead;        // bytes consumed so far (interleaved, across channels)

    // FIR decimation state (initialized in readHeader())
    private int decim;             // round(dsdRate / 44100), e.g. 64
    private Decimator[] dec;       // one per output channel

    private long totalBitsRead;    // DSD bits/channel consumed so far (phase accumulator)

    // --- Sniff ---

    @Override
    public boolean sniff(ExtractorInput input) throws IOException {
        byte[] buf = new byte[16];
        // With allowEndOfInput true, a stream shorter than 16 bytes gives false instead of
        // throwing.
        if (!input.peekFully(buf, 0, 16, true)) return false;
        // "FRM8" ...
        if (buf[0] != 'F' || buf[1] != 'R' || buf[2] != 'M' || buf[3] != '8') return false;
        // Offset 12-15 should be "DSD "
        if (buf[12] != 'D' || buf[13] != 'S' || buf[14] != 'D' || buf[15] != ' ') return false;
        return true;
    }

    // --- Init ---

    @Override
    public void init(ExtractorOutput output) {
        this.output = output;
        this.trackOutput = output.track(0, C.TRACK_TYPE_AUDIO);
    }

    // --- Read ---

    @Override
    public int read(ExtractorInput input, PositionHolder seekPosition) throws IOException {
        if (state == STATE_HEADER) {
            if (!readHeader(input)) {
                return Extractor.RESULT_END_OF_INPUT;
            }
            // One-time format + seekmap
            Format fmt = new Format.Builder()
                    .setSampleMimeType(MimeTypes.AUDIO_RAW)
                    .setPcmEncoding(C.ENCODING_PCM_16BIT)
                    .setChannelCount(outChannels)
                    .setSampleRate(OUT_RATE)
                    .setAverageBitrate(OUT_RATE * outChannels * 16)
                    .build();
            trackOutput.format(fmt);
            output.endTracks();

            // 时长按每声道字节算: dataSize 是全声道总字节, dsdRate 是每声道 bit/s
            long durationUs = dsdRate > 0
                    ? (dataSize / channels) * 8L * 1_000_000L / dsdRate
                    : 0;
            // Worked example: 56,448,000 bytes over 2 channels is 28,224,000 bytes × 8 / 2,822,400
            // bit/s = 80 s.
            output.seekMap(new DffSeekMap(durationUs, dataStart, dataSize, dsdRate, channels));
            state = STATE_SAMPLES;
        }

        return readSamples(input);
    }

    /**
     * Expects the input at offset 0, since formEnd is counted from there. On success the input is
     * left at the first DSD byte, where readSamples starts reading.
     */
    private boolean readHeader(ExtractorInput input) throws IOException {
        byte[] buf = new byte[16];
        input.readFully(buf, 0, 16);
        if (buf[0] != 'F' || buf[1] != 'R' || buf[2] != 'M' || buf[3] != '8') return false;
        if (buf[12] != 'D' || buf[13] != 'S' || buf[14] != 'D' || buf[15] != ' ') return false;
        // A size with the top bit set reads as negative. formEnd then lies before the current
        // position, the loop never runs, and the header is rejected.
        long formSize = readLongBE(buf, 4);
        long formEnd = 12 + formSize; // FRM8 chunk: "FRM8"+size(8B) = 12 bytes before form data

        // Set defaults — overwritten by PROP values
        channels = 2;
        dsdRate = 2_822_400;
        dataStart = -1;
        dataSize = 0;

        byte[] b = new byte[12];
        boolean unsupportedFormat = false;

        // Stops when fewer than 12 bytes remain in the form, too few for another chunk header.
        while (input.getPosition() < formEnd && formEnd - input.getPosition() >= 12) {
            input.readFully(b, 0, 12);
            String id = new String(b, 0, 4, StandardCharsets.US_ASCII);
            long size = readLongBE(b, 4);
            // 1 << 40 bytes is 1 TiB.
            if (size < 0 || size > (1L << 40)) return false; // sanity check
            long nextPos = input.getPosition() + size + (size & 1); // DFF: pad to even alignment

            if ("PROP".equals(id)) {
                // The PROP end excludes its pad byte. A failed PROP only marks the file
                // unsupported; the scan continues and the header is rejected afterwards.
                if (!readProps(input, input.getPosition() + size)) {
                    unsupportedFormat = true;
                }
            } else if ("DST ".equals(id) || "DSTI".equals(id)) {
                // DST-compressed frame chunks; DST is not supported by this raw-DSD decoder.
                unsupportedFormat = true;
                break;
            } else if ("DSD ".equals(id)) {
                // Record data chunk location
                dataStart = input.getPosition();
                dataSize = size;
                break; // Data located; subsequent chunks don't need parsing
            }

            // Skip remaining bytes
            long cur = input.getPosition();
            if (nextPos > cur) {
                // skipFully takes an int, hence the cap.
                int skip = (int) Math.min(nextPos - cur, Integer.MAX_VALUE);
                input.skipFully(skip);
            }
        }

        // A missing or empty DSD chunk is rejected like DST, and read() then reports end of input.
        if (unsupportedFormat || dataStart < 0 || dataSize <= 0) return false;

        // Sanity: known DFF sample rates are 2.8/5.6/11.3 MHz; cap 48 MHz, min 44100.
        if (channels < 1 || channels > 8) return false;
        if (dsdRate < 44_100 || dsdRate > 48_000_000) return false;

        // Align to whole frames (one byte per channel)
        dataSize -= dataSize % channels;
        // Drops a trailing partial frame, e.g. 1001 bytes with 2 channels becomes 1000. Less than
        // one frame is rejected.
        if (dataSize < channels) return false;

        // 输出声道: 最多 2, 多声道源只取前两个声道
        outChannels = Math.min(channels, 2);

        // 2,822,400 / 44,100 = 64; 5,644,800 gives 128.
        decim = Math.max(1, (int) Math.round((double) dsdRate / OUT_RATE));
        dec = new Decimator[outChannels];
        for (int c = 0; c < outChannels; c++) dec[c] = new Decimator(decim);

        // Counters restart so a reparse after a seek to 0 begins at time zero.
        bytesRead = 0;
        totalBitsRead = 0;
        totalFramesWritten = 0;
        return true;
    }

    private boolean readProps(ExtractorInput input, long propEnd) throws IOException {
        // Property chunk: "SND " + sub-chunks
        byte[] snd = new byte[4];
        // The 4-byte form type after PROP is read but not checked.
        input.readFully(snd, 0, 4);

        byte[] b = new byte[12];
        while (input.getPosition() < propEnd && propEnd - input.getPosition() >= 12) {
            input.readFully(b, 0, 12);
            String id = new String(b, 0, 4, StandardCharsets.US_ASCII);
            long size = readLongBE(b, 4);
            if (size < 0 || size > (1L << 32)) return false; // sanity check
            long nextPos = input.getPosition() + size + (size & 1); // per-chunk pad to even byte
            // Clamped so the last sub-chunk's pad byte cannot carry the skip past the end of PROP.
            if (nextPos > propEnd) nextPos = propEnd;

            if ("FS  ".equals(id) && size >= 4) {
                byte[] fs = new byte[4];
                input.readFully(fs, 0, 4);
                // Big-endian 32-bit. A value above Integer.MAX_VALUE comes out negative and fails
                // the rate check in readHeader.
                dsdRate = readIntBE(fs, 0);
            } else if ("CHNL".equals(id) && size >= 2) {
                byte[] ch = new byte[2];
                input.readFully(ch, 0, 2);
                // Only the 16-bit channel count is read; the channel IDs after it are skipped.
                channels = ((ch[0] & 0xFF) << 8) | (ch[1] & 0xFF);
            } else if ("CMPR".equals(id) && size >= 4) {
                byte[] cmpr = new byte[4];
                input.readFully(cmpr, 0, 4);
                // DST-compressed DFF uses DST/DSTI chunks; reject it instead of decoding framed bytes as raw DSD.
                if (!"DSD ".equals(new String(cmpr, 0, 4, StandardCharsets.US_ASCII))) {
                    return false;
                }
            }

            long cur = input.getPosition();
            if (nextPos > cur) {
                int skip = (int) Math.min(nextPos - cur, Integer.MAX_VALUE);
                input.skipFully(skip);
            }
        }
        return true;
    }

    private int readSamples(ExtractorInput input) throws IOException {
        long remaining = dataSize - bytesRead;
        if (remaining <= 0) return Extractor.RESULT_END_OF_INPUT;

        // DSD interleaved reads: N bytes/channel * channels (at most 64 KiB per channel)
        int perChannel = (int) Math.min(65536L, (long) MAX_READ_BYTES / channels);
        // Worked example: 2 channels give 65,536 bytes per channel (131,072 per call); 6 channels
        // give 43,690 per channel (262,140 per call). Cutting to whole frames keeps every
        // channel's byte count equal.
        int bytesToRead = (int) Math.min((long) perChannel * channels, remaining);
        bytesToRead -= bytesToRead % channels;
        if (bytesToRead <= 0) return Extractor.RESULT_END_OF_INPUT;

        byte[] rawDsd = new byte[bytesToRead];
        input.readFully(rawDsd, 0, bytesToRead);

        // Decode raw DSD→PCM int16 interleaved
        byte[] pcmBytes = decode(rawDsd, bytesToRead / channels);
        if (pcmBytes.length == 0) return Extractor.RESULT_END_OF_INPUT;

        // Feed into ExoPlayer
        ParsableByteArray data = new ParsableByteArray(pcmBytes, pcmBytes.length);
        // Each chunk is written as one key-frame sample (PCM needs no earlier data). Its PTS comes
        // from the frames already written, e.g. 88,200 frames give 2,000,000 µs.
        trackOutput.sampleData(data, pcmBytes.length);
        long sampleTimeUs = (totalFramesWritten * 1_000_000L) / OUT_RATE;
        trackOutput.sampleMetadata(sampleTimeUs, C.BUFFER_FLAG_KEY_FRAME,
                pcmBytes.length, 0, null);
        // A frame is 2 × outChannels bytes, e.g. 4 for stereo.
        totalFramesWritten += pcmBytes.length / (outChannels * 2); // 16bit per sample, outChannels 声道

        bytesRead += bytesToRead;
        return Extractor.RESULT_CONTINUE;
    }

    // --- DSD→PCM 解码 ---
    // 每输出声道 FIR 低通 + 1/decim 抽取 → 16bit 交织。
    private byte[] decode(byte[] rawDsd, int bytesPerChannel) {
        // Every output channel yields the same frame count, because the decimation phase depends
        // only on totalBitsRead, which advances once after all channels.
        int totalBits = bytesPerChannel * 8;
        // Worked example: 65,536 bytes per channel is 524,288 bits, which at decim 64 gives 8,192
        // frames; the +2 is slack.
        int maxOut = totalBits / decim + 2;
        short[][] pcm = new short[outChannels][maxOut]; // 每输出声道独立 FIR
        int nOut = 0;

        // Decimator 输出满幅为 ±decim², 归一后乘约 1.5 倍满量程 (3 * 32767 / 2), 再钳位到 int16
        final long PCM_MUL = 98301L;
        // With decim 64, wsq is 4,096, so y = 2,048 gives 2,048 × 98,301 / 8,192 = 24,575. Any |y|
        // above about 2,731 clips.
        final long wsq = (long) decim * decim;

        for (int c = 0; c < outChannels; c++) {
            Decimator d = dec[c];
            nOut = 0;
            for (int i = 0; i < bytesPerChannel; i++) {
                // Bytes are interleaved one per channel, so source channels beyond the first two
                // are never read.
                int b = rawDsd[i * channels + c] & 0xFF;
                for (int bit = 0; bit < 8; bit++) {
                    // Bits are taken MSB first: a 1 maps to +1 and a 0 to -1.
                    int x = ((b >>> (7 - bit)) & 1) == 1 ? 1 : -1;
                    // 该声道已累计比特数(含本 bit), 用来确定抽取点
                    long sumBitsSoFar = totalBitsRead + (long) i * 8 + bit + 1;
                    // The filter sees every bit; only every decim-th result is kept.
                    int y = d.push(x);

                    // 抽取点: 每 decim 个比特出一帧
                    if (sumBitsSoFar % decim == 0 && nOut < maxOut) {
                        // Counting earlier chunks keeps the phase across calls. For example,
                        // 43,690 bytes × 8 = 349,520 bits carries 16 bits toward the next point at
                        // decim 64.
                        long pcmVal = (long) y * PCM_MUL / (2L * wsq);
                        if (pcmVal > 32767L) pcmVal = 32767L;
                        if (pcmVal < -32768L) pcmVal = -32768L;
                        pcm[c][nOut++] = (short) pcmVal;
                    }
                }
            }
        }
        // Advanced after the channel loop so all channels share one phase.
        totalBitsRead += (long) bytesPerChannel * 8;

        if (nOut <= 0) return new byte[0];

        // 打包 int16 → byte[], 交织(帧×outChannels), little-endian
        byte[] out = new byte[outChannels * nOut * 2];
        int pos = 0;
        for (int i = 0; i < nOut; i++) {
            for (int c = 0; c < outChannels; c++) {
                short s = pcm[c][i];
                // Low byte first, i.e. little-endian, as ENCODING_PCM_16BIT expects.
                out[pos++] = (byte) s;
                out[pos++] = (byte) (s >> 8);
            }
        }
        return out;
    }

    // --- Seek ---

    @Override
    public void seek(long position, long timeUs) {
        // Position 0, or no data offset yet, reparses the header from the start. Otherwise
        // decoding resumes inside the DSD chunk.
        if (position == 0 || dataStart <= 0) {
            state = STATE_HEADER;
            bytesRead = 0;
            totalBitsRead = 0;
            totalFramesWritten = 0;
            if (dec != null) for (Decimator d : dec) d.reset();
        } else {
            state = STATE_SAMPLES;
            long offsetInData = position - dataStart;
            if (offsetInData < 0) offsetInData = 0;
            // Align byte offset to channels boundary
            offsetInData -= offsetInData % channels;
            // Cut to a whole frame so the next byte read belongs to channel 0.
            bytesRead = offsetInData;
            // Rebuilt from the byte offset so decimation points stay on the same grid as playback
            // from the start.
            totalBitsRead = (bytesRead / channels) * 8L;
            // PTS resumes from the seek target time
            totalFramesWritten = timeUs * OUT_RATE / 1_000_000L;
            // PTS resumes at the target time, e.g. 1,500,000 µs gives 66,150 frames. Filter
            // history is cleared, so the first 2 × decim − 1 bits after a seek are summed with
            // zeros.
            if (dec != null) for (Decimator d : dec) d.reset();
        }
    }

    @Override
    public void release() { /* 无缓存可释放 */ }

    // --- Helpers ---

    private static int readIntBE(byte[] b, int off) {
        return ((b[off] & 0xFF) << 24)
                | ((b[off + 1] & 0xFF) << 16)
                | ((b[off + 2] & 0xFF) << 8)
                |  (b[off + 3] & 0xFF);
    }

    /**
     * Big-endian 64-bit. A set top bit gives a negative value, which the size checks reject.
     */
    private static long readLongBE(byte[] b, int off) {
        long v = 0;
        for (int i = 0; i < 8; i++) v = (v << 8) | (b[off + i] & 0xFFL);
        return v;
    }

    // --- 两级滑动和(盒式 FIR, 窗长 w) 级联, 等效三角窗低通 ---
    private static final class Decimator {
        /**
         * With ±1 inputs, sum1 stays within ±w and sum2 within ±w², e.g. ±4,096 for w = 64.
         */
        private final int w;
        private final int[] r1, r2;
        private int head2, head1;
        private int sum2, sum1;
        Decimator(int w) {
            this.w = w; r1 = new int[w]; r2 = new int[w];
        }
        void reset() {
            Arrays.fill(r1, 0); Arrays.fill(r2, 0);
            head2 = head1 = 0; sum2 = sum1 = 0;
        }
        /**
         * Each stage subtracts the value leaving its ring and adds the new one, so each sum always
         * covers exactly the last w values. Both rings start at zero.
         */
        int push(int bit) {
            // 第一级: 最近 w 个输入的滑动和 (O(1) 更新)
            sum1 += bit - r1[head1]; r1[head1] = bit; head1 = head1 + 1 == w ? 0 : head1 + 1;
            // 第二级: 最近 w 个 sum1 的滑动和
            sum2 += sum1 - r2[head2]; r2[head2] = sum1; head2 = head2 + 1 == w ? 0 : head2 + 1;
            return sum2;
        }
    }

    // --- Seek Map ---

    private static final class DffSeekMap implements SeekMap {
        private final long durationUs;
        private final long dataStart;
        private final long dataSize;
        private final int dsdRate;
        private final int channels;

        DffSeekMap(long durationUs, long dataStart, long dataSize, int dsdRate, int channels) {
            this.durationUs = durationUs;
            this.dataStart = dataStart;
            this.dataSize = dataSize;
            this.dsdRate = dsdRate;
            this.channels = channels;
        }

        /**
         * Any time is seekable because each frame sits at a fixed offset of one byte per channel.
         */
        @Override public boolean isSeekable() { return true; }

        @Override public long getDurationUs() { return durationUs; }

        @Override
        public SeekPoints getSeekPoints(long timeUs) {
            // DSD bytes are byte-interleaved channels: channel0 byte, channel1 byte, channel0 byte ...
            // frameIndex → byte offset per channel, align to channels boundary
            long frameIndex = (timeUs * dsdRate / 1_000_000) / 8;
            // Time converts to bits, then to bytes per channel: 1 s at 2,822,400 bit/s is 352,800,
            // i.e. dataStart + 705,600 for stereo. The result is clamped to the data range.
            if (frameIndex > dataSize / channels) frameIndex = dataSize / channels;
            if (frameIndex < 0) frameIndex = 0;
            long byteOffset = dataStart + frameIndex * channels;
            // This is the time of the byte boundary, so it can be up to 8 bits earlier than
            // requested.
            long pointTime = dsdRate > 0 ? (frameIndex * 8 * 1_000_000 / dsdRate) : 0;
            return new SeekPoints(new SeekPoint(pointTime, byteOffset));
        }
    }
}
