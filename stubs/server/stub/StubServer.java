// Stand-in for the app's outside servers, run on this machine for tests and the start command:
// the API server (https://app-api.example/: agreement addresses, feedback) and the image CDN
// (https://icon.app-cdn.example/: wallpapers). The JVM's jdk.net.hosts.file points both names at
// 127.0.0.1 and its trust store holds this server's self-signed certificate (stub-server.p12).
package stub;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {
    private static final File DIR = new File(System.getProperty("stub.server.dir", "stubs/server"));
    private static final Pattern WALLPAPER = Pattern.compile("/wallpaper-20250401/(\\w+)/(\\d+)\\.jpg");

    /** Every feedback received, with the fields the app sent. */
    public static final List<Map<String, Object>> feedbacks = Collections.synchronizedList(new ArrayList<>());

    private static HttpsServer server;

    private StubServer() {
    }

    public static synchronized void start() throws Exception {
        if (server != null) return;
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(new File(DIR, "stub-server.p12"))) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("stub.server.port", 443)), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", StubServer::handle);
        server.start();
    }

    public static synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        server = null;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Matcher wallpaper = WALLPAPER.matcher(path);
        if (path.equals("/ntyyap/agmbrv/protocol/config/getConfig.json")) {
            send(exchange, 200, "application/json", Files.readAllBytes(new File(DIR, "getConfig.json").toPath()));
        } else if (path.equals("/ntyyap/agmbrv/feedback/add.json")) {
            JsonObject json = body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
            boolean hasContent = json.has("content") && !json.get("content").getAsString().trim().isEmpty();
            if (hasContent) {
                @SuppressWarnings("unchecked")
                Map<String, Object> fields = new Gson().fromJson(json, Map.class);
                feedbacks.add(fields);
            }
            String answer = hasContent ? "{\"code\":200,\"msg\":\"success\"}" : "{\"code\":400,\"msg\":\"content is empty\"}";
            send(exchange, 200, "application/json", answer.getBytes(StandardCharsets.UTF_8));
        } else if (wallpaper.matches() && new File(DIR, "wallpaper-20250401/" + wallpaper.group(1) + ".jpg").isFile()) {
            send(exchange, 200, "image/jpeg",
                    Files.readAllBytes(new File(DIR, "wallpaper-20250401/" + wallpaper.group(1) + ".jpg").toPath()));
        } else {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }
}
