/*
 * Stand-in for the release server (https://downloads.example/storage/android/), which can't be had
 * here: a small HTTPS server on this machine that serves a folder laid out as the real one is
 * (latest.json, releases/<versionCode>/app.apk) under the same paths, and answers 404 for anything
 * the folder lacks. The JVM settings jdk.net.hosts.file and javax.net.ssl.trustStore, which the
 * build writes, point the host name at this machine and make its certificate trusted; its key is
 * the one in that trust store.
 */
package releaseserver;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ReleaseServer implements AutoCloseable {
    private static final String PATH = "/storage/android/";
    private final HttpsServer server;

    public ReleaseServer(Path folder) throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance(System.getProperty("javax.net.ssl.trustStoreType"));
        try (InputStream input = Files.newInputStream(Path.of(System.getProperty("javax.net.ssl.trustStore")))) {
            keys.load(input, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        // The app's URLs name no port, so the server takes HTTPS's own.
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext(PATH, exchange -> {
            Path file = folder.resolve(exchange.getRequestURI().getPath().substring(PATH.length())).normalize();
            byte[] body = file.startsWith(folder) && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
