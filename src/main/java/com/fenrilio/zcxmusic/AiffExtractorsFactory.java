/*
 * Builds the extractor list by putting an AIFF/AIFC extractor and DffExtractor ahead of every
 * extractor that DefaultExtractorsFactory makes. AiffExtractor checks the FORM header in sniff. On
 * its first read it walks the chunks, taking the audio layout from COMM and the byte range from
 * SSND, publishes one raw-PCM audio track and a seek map, and seeks to the sample data if needed.
 * Later reads hand out whole frames in blocks, convert each block in place to little-endian, and
 * stamp it with a time taken from a running frame count that seek recomputes.
 */
package com.fenrilio.zcxmusic;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorInput;
import com.google.android.exoplayer2.extractor.ExtractorOutput;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.extractor.PositionHolder;
import com.google.android.exoplayer2.extractor.SeekMap;
import com.google.android.exoplayer2.extractor.SeekPoint;
import com.google.android.exoplayer2.extractor.TrackOutput;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.ParsableByteArray;

import java.io.IOException;

/**
 * DefaultExtractorsFactory 的全部提取器，外加 AIFF/AIFC（未压缩 PCM）与 DFF（DffExtractor）。
 * ExoPlayer 2.19 自身没有 AIFF 提取器。
 */
public final class AiffExtractorsFactory implements ExtractorsFactory {
    private final DefaultExtractorsFactory defaults = new DefaultExtractorsFactory();

    @Override
    public Extractor[] createExtractors() {
        // Asked for new instances on every call, because an extractor keeps per-stream state
        // (AiffExtractor holds header fields and a frame counter).
        Extractor[] d = defaults.createExtractors();
        // Two extra slots at indexes 0 and 1, with the stock extractors shifted to start at 2; for
        // example, 10 defaults give an array of 12.
        Extractor[] out = new Extractor[d.length + 2];
        out[0] = new AiffExtractor();
        out[1] = new DffExtractor();
        System.arraycopy(d, 0, out, 2, d.length);
        return out;
    }

    /** AIFF / AIFC：读 COMM 与 SSND，把大端 PCM 转成 ExoPlayer 原始 PCM 要的小端（8 位转无符号）。 */
    static final class AiffExtractor implements Extractor {
        /**
         * Frames per emitted sample, which also sets the max input size in the format; with 16-bit
         * stereo (4 bytes per frame) one block is 16384 bytes.
         */
        private static final int CHUNK_FRAMES = 4096;
        private ExtractorOutput output;
        private TrackOutput track;
        /**
         * The header is parsed once per instance, and seek does not clear this flag.
         */
        private boolean headerDone;
        /**
         * bytesPerSample rounds bits up to whole bytes, and frameBytes is that times channels.
         */
        private int channels, bits, bytesPerSample, frameBytes, sampleRate;
        /**
         * Set only by the AIFC compression id sowt, whose samples are already little-endian.
         */
        private boolean littleEndian;
        /**
         * dataStart stays 0 until SSND is found, which is what ends the chunk loop; framesOut
         * counts the frames emitted so far and drives the timestamps.
         */
        private long frames, dataStart, dataEnd, framesOut;

        @Override public boolean sniff(ExtractorInput input) throws IOException {
            byte[] b = new byte[12];
            // With allowEndOfInput true, a file shorter than 12 bytes returns false here instead
            // of throwing.
            if (!input.peekFully(b, 0, 12, true)) return false;
            return tag(b, 0).equals("FORM") && (tag(b, 8).equals("AIFF") || tag(b, 8).equals("AIFC"));
        }

        @Override public void init(ExtractorOutput output) {
            this.output = output;
            // The only track has id 0; its format is set later in readHeader.
            this.track = output.track(0, C.TRACK_TYPE_AUDIO);
        }

        @Override public int read(ExtractorInput input, PositionHolder seekPosition) throws IOException {
            if (!headerDone) {
                readHeader(input);
                headerDone = true;
                // readHeader stops right after the SSND offset field, so the position equals
                // dataStart only when that offset is 0; an offset of 4 returns RESULT_SEEK to skip
                // those 4 bytes.
                if (input.getPosition() != dataStart) { seekPosition.position = dataStart; return RESULT_SEEK; }
            }
            long pos = input.getPosition();
            // Reaching dataEnd ends the stream even if further chunks follow in the file.
            if (pos >= dataEnd) return RESULT_END_OF_INPUT;
            // The long cast keeps the multiplication from overflowing int. If 1002 bytes remain
            // with 4-byte frames, want becomes 1002 and is then trimmed to 1000.
            int want = (int) Math.min((long) CHUNK_FRAMES * frameBytes, dataEnd - pos);
            want -= want % frameBytes;
            // A remainder smaller than one frame also ends the stream.
            if (want <= 0) return RESULT_END_OF_INPUT;
            byte[] buf = new byte[want];
            int got = 0;
            // Loops because read may return fewer bytes than asked; end of input stops the loop
            // early with a partial block.
            while (got < want) {
                int n = input.read(buf, got, want - got);
                if (n == C.RESULT_END_OF_INPUT) break;
                got += n;
            }
            // Drops a trailing partial frame so data and timestamps stay frame-aligned; got 1003
            // with 4-byte frames sends 1000.
            got -= got % frameBytes;
            if (got <= 0) return RESULT_END_OF_INPUT;
            toLittleEndian(buf, got);
            track.sampleData(new ParsableByteArray(buf, got), got);
            // Each block is one key-frame sample stamped framesOut / sampleRate, multiplied before
            // dividing; after 88200 frames at 44100 Hz the next block is at 2,000,000 µs.
            track.sampleMetadata(framesOut * C.MICROS_PER_SECOND / sampleRate, C.BUFFER_FLAG_KEY_FRAME, got, 0, null);
            framesOut += got / frameBytes;
            return RESULT_CONTINUE;
        }

        /**
         * Reads the 12-byte FORM header, then walks chunks (4-byte id, 4-byte big-endian size,
         * payload padded to even length) until SSND. It then validates the layout, publishes the
         * format, ends tracks and installs the seek map.
         */
        private void readHeader(ExtractorInput input) throws IOException {
            byte[] h = new byte[12];
            input.readFully(h, 0, 12);
            boolean aifc = tag(h, 8).equals("AIFC");
            boolean comm = false;
            // The loop exits only through the break at SSND; a file with no SSND runs out of input
            // inside readFully, which throws.
            while (dataStart == 0) {
                byte[] ch = new byte[8];
                input.readFully(ch, 0, 8);
                String id = tag(ch, 0);
                long size = u32(ch, 4);
                // Payloads are padded to an even length: a 23-byte payload is followed by one pad
                // byte, so next is the payload start plus 24.
                long next = input.getPosition() + size + (size & 1);
                if (id.equals("COMM")) {
                    // COMM layout: channels (2 bytes), frame count (4), bits (2) and an 80-bit
                    // sample rate (10); in AIFC a 4-byte compression id follows at offset 18.
                    byte[] c = new byte[(int) size];
                    input.readFully(c, 0, c.length);
                    channels = u16(c, 0);
                    frames = u32(c, 2);
                    bits = u16(c, 6);
                    sampleRate = (int) Math.round(extended(c, 8));
                    // Plain AIFF, or an AIFC COMM shorter than 22 bytes, counts as uncompressed
                    // big-endian.
                    String comp = aifc && size >= 22 ? tag(c, 18) : "NONE";
                    // NONE and twos mean big-endian samples, and sowt means little-endian; any
                    // other compression id is rejected.
                    if (comp.equals("sowt")) littleEndian = true;
                    else if (!comp.equals("NONE") && !comp.equals("twos")) throw ParserException.createForUnsupportedContainerFeature("AIFC " + comp);
                    comm = true;
                } else if (id.equals("SSND")) {
                    // SSND needs the layout from COMM to bound its data, so COMM must come first.
                    if (!comm) throw ParserException.createForMalformedContainer("SSND before COMM", null);
                    byte[] o = new byte[8];
                    input.readFully(o, 0, 8);
                    // The first 8 payload bytes are the offset and block size; the samples start
                    // offset bytes after them.
                    dataStart = input.getPosition() + u32(o, 0);
                    // The smaller of the chunk end (pad byte excluded) and the length implied by
                    // the COMM frame count: 2 channels, 16 bits and 1000 frames give dataStart +
                    // 4000.
                    dataEnd = Math.min(next - (size & 1), dataStart + frames * ((long) channels * ((bits + 7) / 8)));
                    break;
                }
                // Skips whatever remains of the chunk plus its pad byte; after COMM, whose payload
                // was read whole, only the pad byte is left.
                input.skipFully((int) (next - input.getPosition()));
            }
            // For example 24 bits give 3 bytes and 20 bits also give 3, but only 8, 16, 24 and 32
            // map to an encoding.
            bytesPerSample = (bits + 7) / 8;
            frameBytes = bytesPerSample * channels;
            int enc = bits == 8 ? C.ENCODING_PCM_8BIT : bits == 16 ? C.ENCODING_PCM_16BIT
                    : bits == 24 ? C.ENCODING_PCM_24BIT : bits == 32 ? C.ENCODING_PCM_32BIT : C.ENCODING_INVALID;
            // Rejects unsupported widths and a zero channel count or a rate that is not positive.
            if (enc == C.ENCODING_INVALID || channels <= 0 || sampleRate <= 0)
                throw ParserException.createForUnsupportedContainerFeature("AIFF " + bits + " bit");
            track.format(new Format.Builder()
                    .setSampleMimeType(MimeTypes.AUDIO_RAW)
                    .setPcmEncoding(enc)
                    .setChannelCount(channels)
                    .setSampleRate(sampleRate)
                    .setAverageBitrate(sampleRate * frameBytes * 8)
                    .setMaxInputSize(CHUNK_FRAMES * frameBytes)
                    .build());
            output.endTracks();
            // Frames in the bounded data, used for both duration and seeking; 4000 bytes of 4-byte
            // frames give 1000.
            final long total = (dataEnd - dataStart) / frameBytes;
            output.seekMap(new SeekMap() {
                @Override public boolean isSeekable() { return true; }
                @Override public long getDurationUs() { return total * C.MICROS_PER_SECOND / sampleRate; }
                @Override public SeekPoints getSeekPoints(long timeUs) {
                    // Clamps to a frame in [0, total] and returns that frame's exact time and byte
                    // offset, so seeks land on frame boundaries; 1.5 s at 44100 Hz with 4-byte
                    // frames gives frame 66150 at dataStart + 264600.
                    long f = Math.max(0, Math.min(total, timeUs * sampleRate / C.MICROS_PER_SECOND));
                    return new SeekPoints(new SeekPoint(f * C.MICROS_PER_SECOND / sampleRate, dataStart + f * frameBytes));
                }
            });
        }

        private void toLittleEndian(byte[] b, int n) {
            // AIFF 8-bit samples are signed and raw 8-bit PCM is unsigned, so flipping the top bit
            // maps -128..127 to 0..255; 0x00 becomes 0x80. This runs even for sowt.
            if (bytesPerSample == 1) { for (int i = 0; i < n; i++) b[i] ^= (byte) 0x80; return; }
            if (littleEndian) return;
            // Reverses the bytes of each sample: 24-bit 0x12 0x34 0x56 becomes 0x56 0x34 0x12.
            for (int i = 0; i < n; i += bytesPerSample) {
                for (int l = i, r = i + bytesPerSample - 1; l < r; l++, r--) { byte t = b[l]; b[l] = b[r]; b[r] = t; }
            }
        }

        @Override public void seek(long position, long timeUs) {
            // Recomputes the frame count from the byte offset the seek map chose, so timestamps
            // resume there; dataStart + 264600 with 4-byte frames gives 66150. An offset at or
            // before dataStart, or frameBytes still 0, restarts at frame 0.
            framesOut = position <= dataStart || frameBytes == 0 ? 0 : (position - dataStart) / frameBytes;
        }

        @Override public void release() {}

        /**
         * ISO-8859-1 maps each byte to exactly one char, so a 4-byte id compares as text.
         */
        private static String tag(byte[] b, int o) { return new String(b, o, 4, java.nio.charset.StandardCharsets.ISO_8859_1); }
        private static int u16(byte[] b, int o) { return ((b[o] & 0xFF) << 8) | (b[o + 1] & 0xFF); }
        /**
         * Big-endian unsigned, assembled in a long so values above 2^31 stay positive.
         */
        private static long u32(byte[] b, int o) { return ((long) u16(b, o) << 16) | u16(b, o + 2); }
        /** 80 位 IEEE 扩展精度（COMM 的采样率）。 */
        private static double extended(byte[] b, int o) {
            // The 15-bit exponent has its sign bit masked off and a bias of 16383.
            int exp = ((b[o] & 0x7F) << 8) | (b[o + 1] & 0xFF);
            long mant = 0;
            for (int i = 0; i < 8; i++) mant = (mant << 8) | (b[o + 2 + i] & 0xFF);
            // The 64-bit mantissa is shifted right once to stay non-negative in a signed long,
            // hence -62 instead of -63. 44100 is stored with exponent 16398 and mantissa 0xAC44
            // shifted to the top, which gives (0xAC44 << 47) × 2^-47 = 44100.
            double v = (mant >>> 1) * Math.pow(2, exp - 16383 - 62);
            return (b[o] & 0x80) != 0 ? -v : v;
        }
    }
}
