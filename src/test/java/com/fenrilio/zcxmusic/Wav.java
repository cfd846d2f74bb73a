/*
 * Builds an in-memory 16-bit PCM WAV of a 440 Hz sine at amplitude 8000, and write stores one as
 * an 8000 Hz mono file.
 */
package com.fenrilio.zcxmusic;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

/** Short 16-bit PCM WAV files (a sine tone) for the tests to serve. */
final class Wav {
    static byte[] bytes(double seconds, int rate, int channels) {
        // Each frame holds one 2-byte sample per channel, so one mono second at 8000 Hz is 16000
        // data bytes in a 16044-byte file; the RIFF size counts all but its first 8 bytes, hence
        // 36 + data.
        int frames = (int) (seconds * rate);
        int data = frames * channels * 2;
        ByteBuffer b = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + data).put("WAVE".getBytes());
        b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) channels)
         .putInt(rate).putInt(rate * channels * 2).putShort((short) (channels * 2)).putShort((short) 16);
        b.put("data".getBytes()).putInt(data);
        for (int i = 0; i < frames; i++) {
            short v = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / rate));
            for (int c = 0; c < channels; c++) b.putShort(v);
        }
        return b.array();
    }

    static File write(File f, double seconds) throws IOException {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), bytes(seconds, 8000, 1));
        return f;
    }
}
