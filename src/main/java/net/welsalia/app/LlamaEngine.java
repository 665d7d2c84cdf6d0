package net.welsalia.app;

import java.nio.charset.StandardCharsets;

/**
 * The JNI seam to the on-device engine. Message contents cross as UTF-8 byte arrays.
 */
final class LlamaEngine {

    /** False when the native library could not be loaded: the feature is disabled, never a crash. */
    static final boolean AVAILABLE;
    static {
        boolean ok = false;
        try {
            System.loadLibrary("welsalia_llm");
            ok = true;
        } catch (Throwable ignored) {
            // The library is missing for this ABI or failed to link: UI only.
        }
        AVAILABLE = ok;
    }

    private LlamaEngine() { }

    private static boolean started;

    static synchronized void start(String libDir) {
        if (!started) {
            nInit(libDir);
            started = true;
        }
    }

    /**
     * Starts a generation over the given messages.
     *
     * @return an error message, or null when the generation started
     */
    static String begin(String[] roles, String[] contents, int maxTokens) {
        byte[][] encoded = new byte[contents.length][];
        for (int i = 0; i < contents.length; i++) {
            encoded[i] = contents[i].getBytes(StandardCharsets.UTF_8);
        }
        return nBegin(roles, encoded, maxTokens);
    }

    /** Next chunk of the answer, or null when the generation is over. */
    static String next() {
        byte[] chunk = nNext();
        if (chunk == null) {
            return null;
        }
        return new String(chunk, StandardCharsets.UTF_8);
    }

    static native String nBegin(String[] roles, byte[][] contents, int maxTokens);
    /** Next chunk as UTF-8 bytes, or null when done. */
    static native byte[] nNext();
    static native String nSystemInfo();

    static native void nInit(String libDir);
    static native String nLoad(String path, int threads, int ctx);

    /** True once the last generation stopped because the phone ran out of memory. */
    static native boolean nFailed();

    /** Stops the running generation. */
    static native void nStop();

    static native void nFree();
}
