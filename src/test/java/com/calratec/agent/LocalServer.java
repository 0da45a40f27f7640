/*
 * Serves canned HTTPS answers on loopback port 443, with its certificate and key loaded from the
 * JVM's trust-store system properties. start must run before any request and stop after the last,
 * and AppTest calls them once per test class. For each request the handler records the headers in
 * received under the path plus query, then looks up answers by that same key. Both maps are
 * concurrent because handlers run on a cached thread pool while the test thread reads and clears
 * them.
 */
package com.calratec.agent;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The web server of app.example and the two font hosts, for the tests: HTTPS on this machine's
 * port 443. The build's hosts file points those names here, and its trust store holds the
 * certificate (target/tls.p12, made by build-resources.sh).
 */
final class LocalServer {

    /** What is answered for a path with its query. */
    static final class Answer {
        /**
         * The status is sent as given, so a value such as 304 lets tests reach the client's
         * fallback.
         */
        final int status;
        final String type;
        final byte[] body;
        /**
         * The handler sleeps this long before answering, which is how a test makes a live page
         * slow.
         */
        final long delayMs;

        Answer(int status, String type, byte[] body, long delayMs) {
            this.status = status;
            this.type = type;
            this.body = body;
            this.delayMs = delayMs;
        }
    }

    /** Unknown paths get 404. A request that accepts gzip gets the body gzipped. */
    static final Map<String, Answer> answers = new ConcurrentHashMap<>();
    /** The request headers last received for each path with its query. */
    static final Map<String, Headers> received = new ConcurrentHashMap<>();

    private static HttpsServer server;

    private LocalServer() {
    }

    /**
     * A 200 with no delay. A later call for the same path replaces the earlier answer.
     */
    static void answer(String path, String type, byte[] body) {
        answers.put(path, new Answer(200, type, body, 0));
    }

    static void start() throws Exception {
        // Both trust-store properties must be set, or start fails before binding. The same PKCS12
        // file and password supply the server's own key and certificate.
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("PKIX");
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        // Null trust managers and a null random source take the JDK defaults.
        tls.init(keyManagers.getKeyManagers(), null, null);
        // Binds loopback port 443, and a backlog of 0 takes the system default.
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        // A cached pool keeps one delayed answer from holding up other requests, such as the
        // startup prefetch running alongside a test.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", LocalServer::handle);
        server.start();
    }

    static void stop() {
        server.stop(0);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().toString();
        received.put(path, exchange.getRequestHeaders());
        // Unknown paths get a fresh 404 with an empty body, and it is not stored in answers.
        Answer answer = answers.getOrDefault(path, new Answer(404, "text/plain", new byte[0], 0));
        try {
            // A delay of 0 returns at once.
            Thread.sleep(answer.delayMs);
        } catch (InterruptedException e) {
            // The interrupt flag is restored and the answer is sent without the rest of the delay.
            Thread.currentThread().interrupt();
        }
        byte[] body = answer.body;
        String accepts = exchange.getRequestHeaders().getFirst("Accept-Encoding");
        // Any Accept-Encoding value containing gzip, such as "gzip, deflate", triggers
        // compression. Even an empty 404 body becomes non-empty once gzipped.
        if (accepts != null && accepts.contains("gzip")) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
                out.write(body);
            }
            body = zipped.toByteArray();
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        exchange.getResponseHeaders().set("Content-Type", answer.type);
        // A length of -1 tells HttpServer that no body follows, while 0 would mean chunked. So
        // only an empty, unzipped body is sent with no body at all.
        exchange.sendResponseHeaders(answer.status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
