// Stand-in for the hosts the app fetches from (huggingface.co, cdn-lfs.huggingface.co and
// updates.example): an HTTPS server on this machine's port 443. The build's hosts file points those
// names at it and trusts its certificate. The tests hand it their own answers; the start hands it
// folder(), which serves the files of one folder by their path.
package net.welsalia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class LocalHttps implements AutoCloseable {
    private final HttpsServer server;

    public LocalHttps(HttpHandler handler) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("tls.keystore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", handler);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** Answers a request with the file at its path under dir: 200 with its length, or 404. */
    public static HttpHandler folder(Path dir) {
        return (HttpExchange x) -> {
            try (x) {
                Path file = dir.resolve(x.getRequestURI().getPath().substring(1));
                if (!Files.isRegularFile(file)) {
                    x.sendResponseHeaders(404, -1);
                    return;
                }
                x.sendResponseHeaders(200, Files.size(file));
                Files.copy(file, x.getResponseBody());
            } catch (IOException e) {
                // The app hung up early, as it does for a cancelled or refused download.
            }
        };
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
