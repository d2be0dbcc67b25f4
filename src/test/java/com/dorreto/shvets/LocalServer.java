package com.dorreto.shvets;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A local HTTP server on 127.0.0.1 with a free port, serving fixed bodies by path, for tests. */
final class LocalServer implements AutoCloseable {

    private final HttpServer server;
    /**
     * Each page is {Integer status, String content type, byte[] body}. It is a concurrent map
     * because handler threads read it while the test adds pages.
     */
    private final Map<String, Object[]> pages = new ConcurrentHashMap<>();

    LocalServer() throws IOException {
        // Port 0 takes any free port; backlog 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // An unknown path gets an empty 404 with text/plain.
            Object[] page = pages.get(exchange.getRequestURI().getPath());
            byte[] body = page == null ? new byte[0] : (byte[]) page[2];
            exchange.getResponseHeaders().set("Content-Type",
                    page == null ? "text/plain" : (String) page[1]);
            // A length of -1 sends no body; 0 would mean chunked.
            exchange.sendResponseHeaders(page == null ? 404 : (Integer) page[0],
                    body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        // A pool, so a slow download does not hold up other requests.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
    }

    /** Serves body at path with the given status and content type. */
    LocalServer serve(String path, int status, String contentType, byte[] body) {
        pages.put(path, new Object[] {status, contentType, body});
        return this;
    }

    /**
     * Serves count chunks of chunk zero bytes at path, one every delayMillis, so that a download
     * of it is still running a while later (its own handler; the body stops when the client goes).
     */
    LocalServer serveSlowly(String path, String contentType, int chunk, int count,
            long delayMillis) {
        // A more specific context, so it is chosen over "/" for this path.
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // The cast to long keeps chunk * count from overflowing int.
            exchange.sendResponseHeaders(200, (long) chunk * count);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < count; i++) {
                    out.write(new byte[chunk]);
                    out.flush();
                    // When the client goes, the next write throws IOException, which ends the
                    // handler.
                    Thread.sleep(delayMillis);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        return this;
    }

    /** The URL of path on this server. */
    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        // Stops at once, without waiting for open exchanges.
        server.stop(0);
    }
}
