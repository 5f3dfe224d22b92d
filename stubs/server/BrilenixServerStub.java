// Stand-in for the app's server, which is not part of this project: a small HTTP server on
// 127.0.0.1 that serves only the routes the app calls, from a data file, with real state.
//
//   java -cp target/classes server.BrilenixServerStub PORT DATA_FILE
//
// The data file is a properties file: "token" is the bearer token every /api route requires,
// "call.<id>.status" and "call.<id>.ringExpiresAt" describe calls, and "media.<name>" names an
// image file served at /media/<name>. What the reply and mark-read routes receive is kept and
// listed at GET /stub/received.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves each request through handle, which closes the exchange even when routing throws, and
 * route, which tries paths in a fixed order: /stub/received and /media/ need no token, anything
 * outside /api/ gets 404, and every /api route first needs the bearer header to match a non-empty
 * token. Ending a call with POST rewrites its status to ended in the loaded properties, so a later
 * GET of that call reports ended; that change is kept only in memory. Each channel POST, message
 * or read, takes the next id counting from 1, though only messages answer with it. Call handling
 * and the received list share the instance lock. An empty body is sent with length -1, meaning no
 * body.
 */
public final class BrilenixServerStub {
    private static final Pattern CALL = Pattern.compile("/api/calls/([^/]+)(/end)?");
    private static final Pattern CHANNEL = Pattern.compile("/api/channels/(\\d+)/(messages|read)");

    private final Properties data;
    private final File dataDir;
    private final List<String> received = new ArrayList<>();
    private final HttpServer server;
    private int nextMessageId = 1;

    public BrilenixServerStub(int port, File dataFile) throws IOException {
        data = new Properties();
        try (InputStream input = new FileInputStream(dataFile)) {
            data.load(input);
        }
        dataDir = dataFile.getAbsoluteFile().getParentFile();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        BrilenixServerStub stub = new BrilenixServerStub(Integer.parseInt(args[0]), new File(args[1]));
        stub.start();
        System.out.println("Server stand-in on http://127.0.0.1:" + stub.port());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** What the reply and mark-read routes received, one "METHOD path body" line each. */
    public synchronized List<String> received() {
        return new ArrayList<>(received);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            route(exchange);
        } finally {
            exchange.close();
        }
    }

    private void route(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/stub/received")) {
            send(exchange, 200, "text/plain", String.join("\n", received()).getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (path.startsWith("/media/")) {
            serveFile(exchange, path.substring("/media/".length()));
            return;
        }
        if (!path.startsWith("/api/")) {
            send(exchange, 404, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (!("Bearer " + data.getProperty("token", "")).equals(authorization) || data.getProperty("token", "").isEmpty()) {
            send(exchange, 401, "application/json", "{\"error\":\"unauthorized\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Matcher call = CALL.matcher(path);
        if (call.matches()) {
            call(exchange, method, URLDecoder.decode(call.group(1), StandardCharsets.UTF_8), call.group(2) != null);
            return;
        }
        Matcher channel = CHANNEL.matcher(path);
        if (channel.matches() && method.equals("POST")) {
            String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            int id;
            synchronized (this) {
                received.add(method + " " + path + " " + body);
                id = nextMessageId++;
            }
            String answer = channel.group(2).equals("messages") ? "{\"id\":" + id + "}" : "{}";
            send(exchange, 200, "application/json", answer.getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (path.equals("/api/media/profile-image") && method.equals("GET")) {
            profileImage(exchange);
            return;
        }
        send(exchange, 404, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
    }

    private synchronized void call(HttpExchange exchange, String method, String callId, boolean end) throws IOException {
        String status = data.getProperty("call." + callId + ".status");
        if (status == null) {
            send(exchange, 404, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (end) {
            if (!method.equals("POST")) {
                send(exchange, 405, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
                return;
            }
            data.setProperty("call." + callId + ".status", "ended");
            received.add(method + " " + exchange.getRequestURI().getPath() + " " + new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
            send(exchange, 200, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String expires = data.getProperty("call." + callId + ".ringExpiresAt", "0");
        String json = "{\"id\":\"" + callId + "\",\"status\":\"" + status + "\",\"ringExpiresAt\":" + Long.parseLong(expires) + "}";
        send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    /** Answers the image at the url parameter: a file of this server, or fetched from its host. */
    private void profileImage(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String target = null;
        for (String part : query == null ? new String[0] : query.split("&")) {
            if (part.startsWith("url=")) {
                target = URLDecoder.decode(part.substring(4), StandardCharsets.UTF_8);
            }
        }
        if (target == null) {
            send(exchange, 400, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        URI uri = URI.create(target);
        if (uri.getPort() == port() && uri.getPath().startsWith("/media/")) {
            serveFile(exchange, uri.getPath().substring("/media/".length()));
            return;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(target).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        try {
            if (connection.getResponseCode() != 200) {
                send(exchange, 404, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
                return;
            }
            send(exchange, 200, connection.getContentType(), readAll(connection.getInputStream()));
        } finally {
            connection.disconnect();
        }
    }

    private void serveFile(HttpExchange exchange, String name) throws IOException {
        String file = data.getProperty("media." + name);
        if (file == null) {
            send(exchange, 404, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        File image = new File(file).isAbsolute() ? new File(file) : new File(dataDir, file);
        send(exchange, 200, name.endsWith(".png") ? "image/png" : "image/jpeg", Files.readAllBytes(image.toPath()));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length == 0) {
            return;
        }
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }

    private static byte[] readAll(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read; (read = input.read(buffer)) > 0; ) {
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }
}
