/*
 * A single handler answers each request from the root folder. HEAD gets headers only, and a path
 * whose canonical form falls outside the root is treated as missing.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Stand-in for the deployment's content web server (config.json, media, client.apk): serves the
 * files of one folder over HTTP on 127.0.0.1 and a given port, with Last-Modified; a missing file
 * is a 404.
 */
public class ContentServer {
    private final HttpServer server;

    public ContentServer(final File root, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            File f = new File(root, exchange.getRequestURI().getPath());
            boolean found = f.isFile() && f.getCanonicalPath().startsWith(root.getCanonicalPath());
            if (found) {
                SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
                http.setTimeZone(TimeZone.getTimeZone("GMT"));
                exchange.getResponseHeaders().set("Last-Modified", http.format(new Date(f.lastModified())));
            }
            boolean head = exchange.getRequestMethod().equals("HEAD");
            exchange.sendResponseHeaders(found ? 200 : 404, head ? -1 : (found ? f.length() : -1));
            if (found && !head) {
                try (OutputStream os = exchange.getResponseBody()) {
                    Files.copy(f.toPath(), os);
                }
            }
            exchange.close();
        });
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }
}
