/*
 * Stand-in for the transit data site: a small HTTP server on 127.0.0.1 that serves a folder's
 * files by request path (index.html for a path ending in "/", 404 otherwise). The JVM's
 * http.proxyHost and http.proxyPort point at it, so the app's fixed URLs reach it unchanged.
 */
package site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public final class SiteServer {

    final File root;
    final HttpServer server;

    public SiteServer(File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    /**
     * Sends the app's HTTP requests to this server.
     */
    public void useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    public void stop() {
        server.stop(0);
    }

    void serve(HttpExchange exchange) throws IOException {
        // Through a proxy the request URI is absolute; only its path names the file.
        String path = exchange.getRequestURI().getPath();
        if (path.endsWith("/")) {
            path += "index.html";
        }
        File file = new File(root, path);
        boolean found = file.isFile() && file.getCanonicalPath().startsWith(root.getCanonicalPath());
        byte[] body = found ? Files.readAllBytes(file.toPath()) : new byte[0];
        exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
