/*
 * STAND-IN for the outside hosts the app talks to (the feed host, the podcast audio host, the YouTube Data API),
 * which this build cannot reach: one small HTTP server on 127.0.0.1:8089. It serves every file under stubs/data/
 * at /files/<path>, and the YouTube Data API through YouTubeApiHandler.
 */
package com.mivorio.dev542811.app500881;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/** The host's part: tests and the start command start it; the app's resources point at it. */
public final class StubServer {

    public static final int PORT = 8089;
    public static final File DATA = new File(System.getProperty("stub.data", "stubs/data"));

    private static HttpServer server;

    private StubServer() {
    }

    /** Starts the server once; a server already listening on the port (another run of this tree) is used as it is. */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        } catch (BindException e) {
            return;
        }
        server.createContext("/files/", StubServer::serveFile);
        server.createContext("/youtube/v3/", new YouTubeApiHandler());
        server.start();
    }

    private static void serveFile(HttpExchange exchange) throws IOException {
        File file = new File(DATA, exchange.getRequestURI().getPath().substring("/files/".length()));
        if (!file.isFile() || !file.getCanonicalPath().startsWith(DATA.getCanonicalPath())) {
            send(exchange, 404, "text/plain", "not found".getBytes("UTF-8"));
            return;
        }
        send(exchange, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(status, head ? -1 : body.length);
        if (!head) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private static String contentType(String name) {
        if (name.endsWith(".mp3")) return "audio/mpeg";
        if (name.endsWith(".xml")) return "application/rss+xml";
        if (name.endsWith(".html")) return "text/html";
        if (name.endsWith(".json")) return "application/json";
        return "application/octet-stream";
    }
}
