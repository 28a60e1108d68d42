/*
 * Checks TextLoader first through the JVM proxy settings pointing at a file server, then against a
 * closed local port. A 200 answer gives the UTF-8 body unchanged, while a missing file or a
 * refused connection gives null.
 */
package com.blogspot.dordenix.krdtransit.net;

import org.junit.Test;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import site.SiteServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class TextLoaderTest {

    @Test
    public void givesTheBodyOnlyOnA200Answer() throws Exception {
        File root = Files.createTempDirectory("site").toFile();
        Files.write(new File(root, "data.txt").toPath(), "строка 1\nline 2".getBytes(StandardCharsets.UTF_8));
        SiteServer server = new SiteServer(root);
        server.useAsProxy();
        try {
            assertEquals("строка 1\nline 2", new TextLoader("http://example.invalid/data.txt").download());
            assertNull(new TextLoader("http://example.invalid/missing.txt").download());
        } finally {
            server.stop();
        }

        // The proxy properties are cleared so the last download goes straight to the freed port.
        // The socket is closed before that download, so nothing listens there.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        assertNull(new TextLoader("http://127.0.0.1:" + port + "/data.txt").download());
    }
}
