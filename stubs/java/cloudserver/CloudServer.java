/*
 * Stand-in for the cloud server the app talks to over HTTP, which cannot be had here.
 * A small program on the JDK's com.sun.net.httpserver: it listens on the local port it is given,
 * keeps its state in the folder it is given, and prints what the user must read (such as an SMS code).
 * Each part of the server (sign-in, sync store, ...) is a class of its own in this package.
 *
 * Run: java cloudserver.CloudServer <port> <state folder>
 */
package cloudserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class CloudServer {

    private final HttpServer http;
    public final File dir;
    /** Users and their sessions; other parts ask it who a request's user is. */
    public final Accounts accounts;

    private CloudServer(int port, File dir) throws IOException {
        this.dir = dir;
        dir.mkdirs();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        accounts = new Accounts(this);
        new SyncStore(this);
        new PhotoStore(this);
        new UpdateFeedback(this);
    }

    /** Starts the server on 127.0.0.1:port (0 picks a free port), state kept under dir. */
    public static CloudServer start(int port, File dir) throws IOException {
        CloudServer server = new CloudServer(port, dir);
        server.http.start();
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** host:port, as the app's server-address setting takes it. */
    public String address() {
        return "127.0.0.1:" + port();
    }

    public void stop() {
        http.stop(0);
    }

    void route(String path, HttpHandler handler) {
        http.createContext(path, exchange -> {
            try {
                handler.handle(exchange);
            } catch (RuntimeException e) {
                e.printStackTrace();
                reply(exchange, 500, "text/plain", String.valueOf(e));
            }
        });
    }

    static byte[] body(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    /** The query string's parameters, or a form body's. */
    static Map<String, String> params(String query) {
        Map<String, String> map = new HashMap<>();
        if (query == null) {
            return map;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    static void reply(HttpExchange exchange, int status, String type, String text) throws IOException {
        reply(exchange, status, type, text.getBytes(StandardCharsets.UTF_8));
    }

    static void reply(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File dir = new File(args.length > 1 ? args[1] : "cloudserver-state");
        CloudServer server = start(port, dir);
        System.out.println("Cloud server stand-in listening on " + server.address() + ", state in " + dir);
    }
}
