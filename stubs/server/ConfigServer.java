// Stand-in for the game's remote config site: a small local HTTP server for the start and the
// tests. GET /config redirects (302, with a cookie) to /config.txt, which serves stubs/config.txt.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

public class ConfigServer {

    public static final int PORT = 8765;

    /**
     * Starts the server once per JVM; later calls do nothing. Robolectric loads this class anew in
     * each of its sandboxes, so a static field cannot tell whether it runs: a system property,
     * which the whole JVM shares, does. The config file is read from the working directory (the
     * project root under Maven) on every request.
     */
    public static synchronized void start() throws Exception {
        if (System.getProperty("stubs.ConfigServer.started") != null)
            return;
        final HttpServer s = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        s.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                if (path.equals("/config")) {
                    exchange.getResponseHeaders().add("Location", "http://localhost:" + PORT + "/config.txt");
                    exchange.getResponseHeaders().add("Set-Cookie", "session=stub; Path=/");
                    exchange.sendResponseHeaders(302, -1);
                } else if (path.equals("/config.txt")) {
                    byte[] body = Files.readAllBytes(Paths.get("stubs", "config.txt"));
                    exchange.getResponseHeaders().add("Content-Type", "text/plain");
                    exchange.sendResponseHeaders(200, body.length);
                    OutputStream os = exchange.getResponseBody();
                    os.write(body);
                    os.close();
                } else {
                    exchange.sendResponseHeaders(404, -1);
                }
                exchange.close();
            }
        });
        // Requests run on the server's dispatcher thread, which takes its daemon flag from the
        // thread that starts it, so it is started from a daemon thread.
        Thread starter = new Thread() {
            @Override
            public void run() {
                s.start();
            }
        };
        starter.setDaemon(true);
        starter.start();
        starter.join();
        System.setProperty("stubs.ConfigServer.started", "true");
    }
}
