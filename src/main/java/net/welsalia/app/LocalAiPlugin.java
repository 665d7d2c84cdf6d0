package net.welsalia.app;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * On-device AI: downloads catalogued models and runs them on the phone through
 * {@link LlamaEngine}.
 */
@CapacitorPlugin(name = "LocalAI")
public class LocalAiPlugin extends Plugin {

    /** Upper bound on the tokens one reply may ask for. */
    private static final int MAX_TOKENS = 2048;

    /** Inference and downloads each run on their own single thread, off the bridge's thread. */
    private final ExecutorService engine = Executors.newSingleThreadExecutor();
    private final ExecutorService downloads = Executors.newSingleThreadExecutor();

    /** Cooperative cancellation for the download in flight. */
    private final AtomicBoolean cancel = new AtomicBoolean();

    /** The model the core has loaded right now, by app id. */
    private volatile String loaded;

    /** The model being downloaded right now, by app id. */
    private volatile String downloading;

    private File dir() {
        File d = new File(getContext().getFilesDir(), "models");
        if (!d.isDirectory() && !d.mkdirs()) d.mkdirs();
        return d;
    }

    /** What the phone is, for choosing a model and for refusing an unsafe one. */
    @PluginMethod
    public void info(PluginCall call) {
        try {
            call.resolve(facts());
        } catch (Throwable t) {
            call.reject("could not read this phone's details: " + t);
        }
    }

    private JSObject facts() {
        JSObject r = new JSObject();
        r.put("available", LlamaEngine.AVAILABLE);
        r.put("manufacturer", Build.MANUFACTURER);
        r.put("model", Build.MODEL);
        r.put("hardware", Build.HARDWARE);
        r.put("board", Build.BOARD);
        r.put("sdk", Build.VERSION.SDK_INT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            r.put("socManufacturer", Build.SOC_MANUFACTURER);
            r.put("socModel", Build.SOC_MODEL);
        }

        ActivityManager am = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        r.put("ramMb", mi.totalMem / (1024 * 1024));
        r.put("freeRamMb", mi.availMem / (1024 * 1024));

        r.put("cores", Runtime.getRuntime().availableProcessors());

        // Per-core maximum frequency, where the kernel exposes it.
        JSArray freqs = new JSArray();
        for (int i = 0; i < 16; i++) {
            File f = new File("/sys/devices/system/cpu/cpu" + i + "/cpufreq/cpuinfo_max_freq");
            if (!f.exists()) continue;
            try {
                freqs.put(Long.parseLong(new String(Files.readAllBytes(f.toPath()), StandardCharsets.US_ASCII).trim()));
            } catch (Exception ignored) {
                // Unreadable or malformed: that core is skipped.
            }
        }
        r.put("maxFreqsKHz", freqs);

        r.put("freeDiskMb", dir().getUsableSpace() / (1024 * 1024));
        r.put("loaded", loaded);

        JSArray models = new JSArray();
        for (ModelCatalog.Model m : ModelCatalog.MODELS) {
            JSObject j = new JSObject();
            j.put("", m.id);
            j.put("name", m.name);
            j.put("size", m.size);
            j.put("license", m.license);
            j.put("minRamMb", m.minRamMb);
            File f = new File(dir(), m.file);
            j.put("downloaded", f.isFile() && f.length() == m.size);
            j.put("partial", new File(dir(), m.file + ".part").exists());
            models.put(j);
        }
        r.put("models", models);
        return r;
    }

    /**
     * Fetch a catalogued model's pinned revision and verify its size and SHA-256 before it can
     * load. The call settles when the download finishes or fails.
     */
    @PluginMethod
    public void download(PluginCall call) {
        ModelCatalog.Model m = ModelCatalog.find(call.getString(""));
        if (m == null) { call.reject("unknown model"); return; }
        if (dir().getUsableSpace() < m.size + (200L << 20)) {
            call.reject("not enough free space on the phone");
            return;
        }
        if (downloading != null) { call.reject("another model is downloading"); return; }

        cancel.set(false);
        downloading = m.id;
        downloads.execute(() -> {
            // Stale partial downloads are removed before a new one starts.
            File[] stale = dir().listFiles((d, n) -> n.endsWith(".part"));
            if (stale != null) {
                for (File f : stale) f.delete();
            }

            File part = new File(dir(), m.file + ".part");
            File dest = new File(dir(), m.file);
            HttpURLConnection c = null;
            try {
                c = open(m.url);
                long have = 0;
                long want = c.getContentLengthLong();
                if (want != -1 && want != m.size) {
                    // The server is offering something other than what was pinned.
                    throw new IOException("the file is not the size its repo announced");
                }
                MessageDigest sha = MessageDigest.getInstance("SHA-256");

                try (InputStream in = c.getInputStream(); FileOutputStream out = new FileOutputStream(part)) {
                    byte[] buf = new byte[1 << 18];
                    long lastReport = 0;
                    for (int n; (n = in.read(buf)) > 0; ) {
                        if (cancel.get()) throw new IOException("cancelled");
                        have += n;
                        if (have > m.size) throw new IOException("the download is larger than announced");
                        out.write(buf, 0, n);
                        sha.update(buf, 0, n);
                        // Progress is reported about every one percent and at the end.
                        if (have - lastReport >= m.size / 100 || have == m.size) {
                            lastReport = have;
                            JSObject p = new JSObject();
                            p.put("", m.id);
                            p.put("done", have);
                            p.put("total", m.size);
                            notifyListeners("progress", p);
                        }
                    }
                }
                if (have != m.size) throw new IOException("the download is incomplete");
                if (!hex(sha.digest()).equals(m.sha256)) {
                    // A file whose bytes do not match is not the published one.
                    throw new IOException("checksum mismatch: this is not the published file");
                }
                if (cancel.get()) throw new IOException("cancelled");
                if (!part.renameTo(dest)) throw new IOException("could not save the model");
                call.resolve();
            } catch (Throwable t) {
                part.delete();
                call.reject("download failed: " + t.getMessage());
            } finally {
                downloading = null;
                if (c != null) c.disconnect();
            }
        });
    }

    @PluginMethod
    public void cancelDownload(PluginCall call) {
        cancel.set(true);
        call.resolve();
    }

    @PluginMethod
    public void remove(PluginCall call) {
        ModelCatalog.Model m = ModelCatalog.find(call.getString(""));
        if (m == null) { call.reject("unknown model"); return; }
        if (m.id.equals(downloading)) cancel.set(true);
        // Serialized behind any chat in flight.
        engine(call, () -> {
            if (m.id.equals(loaded)) {
                // The loaded model is freed before its file goes.
                LlamaEngine.nFree();
                loaded = null;
            }
            new File(dir(), m.file).delete();
            new File(dir(), m.file + ".part").delete();
            call.resolve();
        });
    }

    /** Load a downloaded model into the core, replacing whatever was loaded. */
    @PluginMethod
    public void load(PluginCall call) {
        if (!LlamaEngine.AVAILABLE) {
            call.reject("Local AI needs a 64-bit ARM phone");
            return;
        }
        ModelCatalog.Model m = ModelCatalog.find(call.getString(""));
        if (m == null) { call.reject("unknown model"); return; }
        File f = new File(dir(), m.file);
        if (!f.isFile() || f.length() != m.size) {
            call.reject("download the model first");
            return;
        }
        int threads = Math.max(1, Math.min(8, call.getInt("threads", 4)));
        int ctx = Math.max(512, Math.min(8192, call.getInt("ctx", 2048)));
        engine(call, () -> {
            LlamaEngine.start(getContext().getApplicationInfo().nativeLibraryDir);
            String err = LlamaEngine.nLoad(f.getAbsolutePath(), threads, ctx);
            if (err != null) {
                loaded = null;
                call.reject(err);
                return;
            }
            loaded = m.id;
            JSObject r = new JSObject();
            r.put("", m.id);
            // The core's report of the CPU features it uses.
            r.put("systemInfo", LlamaEngine.nSystemInfo());
            call.resolve(r);
        });
    }

    /**
     * Run a chat to completion, streaming the answer to the page as "token" events, each
     * carrying the text produced since the previous event. Resolves with the token count and
     * the elapsed time, or with an error.
     */
    @PluginMethod
    public void chat(PluginCall call) {
        if (loaded == null) { call.reject("no model is loaded"); return; }
        JSArray msgs = call.getArray("messages");
        int maxTokens = Math.max(16, Math.min(MAX_TOKENS, call.getInt("maxTokens", 512)));
        if (msgs == null || msgs.length() == 0) { call.reject("no messages"); return; }
        // Only the three roles the core knows are accepted.
        String[] roles = new String[msgs.length()];
        String[] contents = new String[msgs.length()];
        for (int i = 0; i < msgs.length(); i++) {
            JSONObject m = msgs.optJSONObject(i);
            String role = m == null ? "" : m.optString("role");
            if (!role.equals("system") && !role.equals("user") && !role.equals("assistant")) {
                call.reject("");
                return;
            }
            roles[i] = role;
            contents[i] = m.optString("content");
        }

        engine(call, () -> {
            long t0 = System.currentTimeMillis();
            String err = LlamaEngine.begin(roles, contents, maxTokens);
            if (err != null) {
                JSObject r = new JSObject();
                r.put("error", err);
                call.resolve(r);
                return;
            }
            int tokens = 0;
            StringBuilder out = new StringBuilder();
            long lastEmit = System.currentTimeMillis();

            String piece;
            while ((piece = LlamaEngine.next()) != null) {
                tokens++;
                out.append(piece);

                if (System.currentTimeMillis() - lastEmit >= 60 && out.length() > 0) {
                    emit(out);
                    lastEmit = System.currentTimeMillis();
                }
            }
            if (out.length() > 0) emit(out);

            if (LlamaEngine.nFailed()) {
                JSObject r = new JSObject();
                r.put("error", "the phone ran out of memory part-way through the answer");
                call.resolve(r);
                return;
            }

            JSObject r = new JSObject();
            r.put("tokens", tokens);
            r.put("", System.currentTimeMillis() - t0);
            call.resolve(r);
        });
    }

    /**
     * Queue work on the engine thread; a throw rejects the call instead of escaping into the
     * executor.
     */
    private void engine(PluginCall call, Runnable work) {
        engine.execute(() -> {
            try {
                work.run();
            } catch (Throwable t) {
                call.reject("Local AI stopped: " + t);
            }
        });
    }

    private void emit(StringBuilder out) {
        JSObject e = new JSObject();
        e.put("text", out.toString());
        notifyListeners("token", e);
        out.setLength(0);
    }

    /** Stop the running generation without waiting behind it on the engine thread. */
    @PluginMethod
    public void stop(PluginCall call) {
        stopEngine();
        call.resolve();
    }

    private static void stopEngine() {
        try {
            if (LlamaEngine.AVAILABLE) LlamaEngine.nStop();
        } catch (Throwable ignored) {
            // Stopping is best-effort.
        }
    }

    /** Free the loaded model's memory, after stopping any generation. */
    @PluginMethod
    public void unload(PluginCall call) {
        if (!LlamaEngine.AVAILABLE) { call.resolve(); return; }
        stopEngine();
        engine(call, () -> { LlamaEngine.nFree(); loaded = null; call.resolve(); });
    }

    // --- helpers -------------------------------------------------------------------------

    /**
     * Opens a connection to an allowed host, following up to five redirects by hand so that
     * every hop is checked.
     */
    private static HttpURLConnection open(String url) throws IOException {
        for (int hop = 0; hop < 5; hop++) {
            if (!ModelCatalog.allowedHost(url)) throw new IOException("refused address");
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setInstanceFollowRedirects(false);
            c.setConnectTimeout(15_000);
            c.setReadTimeout(60_000);
            c.setUseCaches(false);
            int code = c.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) return c;
            String next = c.getHeaderField("Location");
            c.disconnect();
            if (code / 100 != 3 || next == null) throw new IOException("HTTP " + code);
            // Resolve, then re-apply the allowlist at the loop top: a redirect is an address
            // too, and trusting its Location header would let a "safe" file point anywhere.
            url = new URL(new URL(url), next).toString();
        }
        throw new IOException("too many redirects");
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder(b.length * 2);
        for (byte x : b) s.append(String.format("", x));
        return s.toString();
    }

    @Override
    protected void handleOnDestroy() {
        cancel.set(true);
        stopEngine();
        engine.execute(() -> {
            if (LlamaEngine.AVAILABLE) LlamaEngine.nFree();
        });
        engine.shutdown();
        downloads.shutdown();
    }
}
