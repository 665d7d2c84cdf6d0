package net.welsalia.app;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Streaming 16 kHz G.711 mu-law WAV writer: a placeholder header is written first and
 * patched with the final sizes on {@link #close}.
 */
public final class MuLawWav {

    public static final int RATE = 16000;

    private final RandomAccessFile out;
    private long samples;

    public MuLawWav(File file) throws IOException {
        out = new RandomAccessFile(file, "rw");
        out.setLength(0);
        // Placeholder header, patched with the true sizes in close().
        out.write(new byte[58]);
    }

    /** Encodes the first {@code length} PCM samples and appends them. */
    public synchronized void write(short[] pcm, int length) throws IOException {
        byte[] buf = new byte[length];
        for (int i = 0; i < length; i++) {
            buf[i] = encode(pcm[i]);
        }
        out.write(buf);
        samples += length;
    }

    /** Patches the header with the final sizes, then closes. */
    public synchronized void close() throws IOException {
        int data = (int) samples;
        out.seek(0);
        out.write(new byte[]{'R', 'I', 'F', 'F'});
        le32(50 + data);
        out.write(new byte[]{'W', 'A', 'V', 'E', 'f', 'm', 't', ' '});
        le32(18);          // fmt chunk size
        le16(0x0007);      // WAVE_FORMAT_MULAW
        le16(1);           // mono
        le32(RATE);
        le32(RATE);        // byte rate: 1 byte/sample
        le16(1);           // block align
        le16(8);           // bits, nominal for a companded stream
        le16(0);           // extension: none (18-byte fmt)
        out.write(new byte[]{'f', 'a', 'c', 't'});
        le32(4);
        le32(data);        // dwSampleLength
        out.write(new byte[]{'d', 'a', 't', 'a'});
        le32(data);
        out.close();
    }

    private void le16(int v) throws IOException {
        out.write(v & 0xff);
        out.write((v >> 8) & 0xff);
    }

    private void le32(int v) throws IOException {
        le16(v & 0xffff);
        le16((v >>> 16) & 0xffff);
    }

    /**
     * G.711 mu-law encoding of one 16-bit sample, computed rather than table-driven.
     */
    public static byte encode(short pcm) {
        int BIAS = 0x84;
        int CLIP = 32635;
        int sign = pcm < 0 ? 0x80 : 0;
        int mag = pcm < 0 ? -pcm : pcm;
        if (mag > CLIP) mag = CLIP;
        mag += BIAS;
        int exp = 7;
        for (int mask = 0x4000; (mag & mask) == 0 && exp > 0; exp--, mask >>= 1) {
        }
        int mantissa = (mag >> (exp + 3)) & 0x0f;
        return (byte) (~(sign | (exp << 4) | mantissa));
    }
}
