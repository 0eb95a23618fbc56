/*
 * Stand-in for the game's update server, which can't be had here. It answers GET /version.php
 * with the newest version code it was started with, as text, on 127.0.0.1. UpdateCheck reaches
 * it when the JVM's http.proxyHost and http.proxyPort point at 127.0.0.1 and port().
 */
package updates;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class UpdateServer {
    private final HttpServer server;

    public UpdateServer(String newestVersion) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/version.php", exchange -> {
            byte[] body = newestVersion.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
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
