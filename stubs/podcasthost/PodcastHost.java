/*
 * Maps each request path onto a file under root. A file found there is sent with status 200, its
 * bytes and a content type chosen by extension (.xml, .wav, otherwise text/html). Anything else
 * gets a 404 with an empty body.
 */
package podcasthost;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the podcast host, an outside server that is not part of this app: serves the feed
 * and the audio files of the folder files/ beside it over HTTP on this machine's loopback address.
 * The pages' track arrays point at it (http://localhost:47311/). Run it from the repository's root
 * with `java stubs/podcasthost/PodcastHost.java`; the tests and the start command start it
 * in-process.
 */
public class PodcastHost {
    public static final int PORT = 47311;

    public static HttpServer start(int port, File root) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            File file = new File(root, exchange.getRequestURI().getPath());
            boolean found = file.isFile() && file.getCanonicalPath().startsWith(root.getCanonicalPath());
            byte[] body = found ? Files.readAllBytes(file.toPath()) : new byte[0];
            String name = file.getName();
            exchange.getResponseHeaders().add("Content-Type", name.endsWith(".xml") ? "application/rss+xml"
                    : name.endsWith(".wav") ? "audio/wav" : "text/html");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(PORT, new File(args.length > 0 ? args[0] : "stubs/podcasthost/files"));
        System.out.println("Podcast host stand-in on http://localhost:" + PORT + "/");
    }
}
