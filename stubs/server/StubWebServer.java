/*
 * Stand-in for the web hosts the app talks to (podcast feeds, remote audio files, remote
 * playlists, a live stream's SHOUTcast status page). It serves the files under stubs/www/ on
 * http://localhost:8089/, the address the app's resource arrays name. Built with the tests and the
 * start command, not into the app.
 */
package quran.tilawatequran.AlZainMohammadAhmad;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class StubWebServer {
    public static final int PORT = 8089;
    private static HttpServer server;

    /**
     * Starts the server once per JVM; later calls do nothing.
     */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        final File root = new File("stubs/www").getAbsoluteFile();
        server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        server.createContext("/", exchange -> {
            File file = new File(root, exchange.getRequestURI().getPath());
            if (!file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            byte[] body = Files.readAllBytes(file.toPath());
            exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    private static String contentType(String name) {
        if (name.endsWith(".wav")) {
            return "audio/x-wav";
        } else if (name.endsWith(".flac")) {
            return "audio/flac";
        } else if (name.endsWith(".xml")) {
            return "application/rss+xml";
        } else if (name.endsWith(".m3u")) {
            return "audio/x-mpegurl";
        }
        return "text/html";
    }
}
