/*
 * Robolectric tests for the LocalAI plugin and the first model in ModelCatalog. A local HTTPS stub
 * plays both the catalog host, which redirects, and the storage host, which sends the file; the
 * volatile mode picks how the file is sent, and two latches hold the "slow" download mid-way so it
 * can be cancelled. Tests cover info, download with progress events and remove, the refused
 * downloads that must leave no file behind, and load, chat, stop and unload on a model file laid
 * out by hand.
 */
package net.welsalia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.PluginCall;
import com.sun.net.httpserver.HttpExchange;

import net.welsalia.stubs.LocalHttps;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocalAiTest {
    static final ModelCatalog.Model MODEL = ModelCatalog.MODELS[0];
    static final String ID = "{\"\":\"" + MODEL.id + "\"}";

    /** What the download host answers: ok, length, long, short, port or slow. */
    volatile String mode;
    /**
     * firstBytes opens once the slow download's first chunk is flushed; release lets the server
     * carry on.
     */
    final CountDownLatch firstBytes = new CountDownLatch(1);
    final CountDownLatch release = new CountDownLatch(1);

    void serve(HttpExchange x) throws IOException {
        try (x) {
            // In "port" mode the redirect names port 444, which the app refuses to follow.
            if (x.getRequestHeaders().getFirst("Host").startsWith("huggingface.co")) {
                // The catalog's host hands the file on to its storage host.
                String port = mode.equals("port") ? ":444" : "";
                x.getResponseHeaders().set("Location", "https://cdn-lfs.huggingface.co" + port + "/blob");
                x.sendResponseHeaders(302, -1);
                return;
            }
            // Bytes actually sent: one over the size in "long", 1000 in "short", otherwise exactly
            // the size.
            long size = mode.equals("long") ? MODEL.size + 1 : mode.equals("short") ? 1000 : MODEL.size;
            // The declared length: the true size for "ok" and "slow", 10 for "length", otherwise
            // 0, which makes the server send chunked with no length.
            x.sendResponseHeaders(200, mode.equals("ok") || mode.equals("slow") ? MODEL.size
                    : mode.equals("length") ? 10 : 0);
            OutputStream out = x.getResponseBody();
            byte[] buf = new byte[1 << 20];
            // Only the first 1 MiB chunk starts with "GGUF"; buf[0] is zeroed after it.
            System.arraycopy("GGUF".getBytes(), 0, buf, 0, 4);
            for (long sent = 0; sent < size; sent += buf.length) {
                // The last chunk is cut to what remains, so exactly size bytes go out.
                out.write(buf, 0, (int) Math.min(buf.length, size - sent));
                buf[0] = 0;
                // In "slow" each chunk is flushed and then held for up to 30 seconds, until
                // release opens.
                if (mode.equals("slow")) {
                    out.flush();
                    firstBytes.countDown();
                    release.await(30, TimeUnit.SECONDS);
                }
            }
        } catch (IOException | InterruptedException e) {
            // The app hung up early, as it does for a refused download.
        }
    }

    static File model(TestApp app) {
        return new File(app.activity.getFilesDir(), "models/" + MODEL.file);
    }

    @Test
    public void infoDownloadAndRemove() throws Exception {
        TestApp app = new TestApp();
        JSONObject info = app.call("LocalAI.info", "{}").result();
        assertTrue(info.getBoolean("available"));
        JSONObject first = info.getJSONArray("models").getJSONObject(0);
        assertEquals(MODEL.id, first.getString(""));
        assertFalse(first.getBoolean("downloaded"));

        mode = "ok";
        try (LocalHttps server = new LocalHttps(this::serve)) {
            PluginCall download = app.call("LocalAI.download", ID);
            assertNull(download.error());
        }
        assertEquals(MODEL.size, model(app).length());
        List<String> progress = app.events("LocalAI.progress");
        // At least 100 progress events arrive, the last reporting the full size as done.
        assertTrue(progress.size() >= 100);
        JSONObject last = new JSONObject(progress.get(progress.size() - 1));
        assertEquals(MODEL.size, last.getLong("done"));
        first = app.call("LocalAI.info", "{}").result().getJSONArray("models").getJSONObject(0);
        assertTrue(first.getBoolean("downloaded"));
        assertFalse(first.getBoolean("partial"));

        assertNull(app.call("LocalAI.remove", ID).error());
        assertFalse(model(app).exists());
        assertEquals("unknown model", app.call("LocalAI.remove", "{\"\":\"none\"}").error());
    }

    /** A download once the previous one has let go (it rejects just before it does). */
    static String download(TestApp app) throws Exception {
        String error;
        for (int i = 0; "another model is downloading".equals(error = app.call("LocalAI.download", ID).error())
                && i < 200; i++) {
            Thread.sleep(10);
        }
        return error;
    }

    @Test
    public void downloadsThatAreNotThePinnedFileAreRefused() throws Exception {
        TestApp app = new TestApp();
        try (LocalHttps server = new LocalHttps(this::serve)) {
            mode = "slow";
            PluginCall download = app.send("LocalAI.download", ID);
            assertTrue(firstBytes.await(30, TimeUnit.SECONDS));
            // One download at a time: a second, started while the first is held, is refused.
            assertEquals("another model is downloading", app.call("LocalAI.download", ID).error());
            // Cancelling and then releasing the server lets the first download end as cancelled,
            // with its .part file removed.
            assertNull(app.call("LocalAI.cancelDownload", "{}").error());
            release.countDown();
            assertTrue(download.await(30_000));
            assertEquals("download failed: cancelled", download.error());
            assertFalse(new File(model(app) + ".part").exists());

            // Each case pairs a mode with its error; neither the model nor its .part file may
            // remain.
            String[][] cases = {
                {"length", "download failed: the file is not the size its repo announced"},
                {"long", "download failed: the download is larger than announced"},
                {"short", "download failed: the download is incomplete"},
                {"port", "download failed: refused address"},
            };
            for (String[] c : cases) {
                mode = c[0];
                assertEquals(c[0], c[1], download(app));
                assertFalse(model(app).exists());
                assertFalse(new File(model(app) + ".part").exists());
            }
        }
    }

    @Test
    public void loadChatStopAndUnload() throws Exception {
        TestApp app = new TestApp();
        assertEquals("download the model first", app.call("LocalAI.load", ID).error());
        assertEquals("no model is loaded", app.call("LocalAI.chat", "{}").error());
        File f = model(app);
        f.getParentFile().mkdirs();
        // A file with the "GGUF" start and the catalog's exact size is enough for load to accept
        // it.
        try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
            raf.write("GGUF".getBytes());
            raf.setLength(MODEL.size);
        }
        assertEquals(MODEL.id, app.call("LocalAI.load", ID).result().getString(""));

        String words = "one two three four five six seven eight nine ten eleven twelve thirteen fourteen"
                + " fifteen sixteen seventeen eighteen";
        String chat = "{\"maxTokens\":1,\"messages\":[{\"role\":\"system\",\"content\":\"be brief\"},"
                + "{\"role\":\"user\",\"content\":\"" + words + "\"}]}";
        PluginCall answer = app.call("LocalAI.chat", chat);
        // maxTokens is raised to its floor of 16.
        assertEquals(16, answer.result().getInt("tokens"));
        StringBuilder text = new StringBuilder();
        for (String e : app.events("LocalAI.token")) text.append(new JSONObject(e).getString("text"));
        assertEquals(words.substring(0, words.indexOf(" seventeen")), text.toString());

        // A message in the tool role is rejected with an empty error text.
        assertEquals("", app.call("LocalAI.chat", "{\"messages\":[{\"role\":\"tool\",\"content\":\"x\"}]}").error());
        assertEquals("no messages", app.call("LocalAI.chat", "{\"messages\":[]}").error());

        // The page stops the answer as soon as its first words arrive.
        app.bridge.setListener((kind, target, payload) -> {
            if (target.equals("LocalAI.token")) app.send("LocalAI.stop", "{}");
        });
        // Replacing "1," raises maxTokens to 100; stop has to end the answer before 18 tokens.
        int tokens = app.call("LocalAI.chat", chat.replace("1,", "100,")).result().getInt("tokens");
        assertTrue(String.valueOf(tokens), tokens < 18);

        // After unload, chat again finds no model.
        assertNull(app.call("LocalAI.unload", "{}").error());
        assertEquals("no model is loaded", app.call("LocalAI.chat", chat).error());
    }
}
