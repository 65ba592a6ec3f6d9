// Starts the stand-ins for the maker's permission, operation-log, embedding and source-hospital storage services in one JVM.
package stubs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public final class Main {
    static final ObjectMapper JSON = new ObjectMapper();
    /** Foreign access tokens issued by the permission stand-in: token -> docId. */
    static final Map<String, String> TOKENS = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        Path dir = Path.of(System.getProperty("stubs.dir", "stubs/services")).toAbsolutePath().normalize();
        start("permission", Integer.getInteger("perm.port", 18081), "/api/perm/", new PermissionService(dir.resolve("data/data-scopes.json")));
        start("operation-log", Integer.getInteger("operlog.port", 18082), "/api/operlog/", new OperationLogService(dir.resolve("logs/operation-log.jsonl")));
        start("embedding", Integer.getInteger("embedding.port", 18083), "/api/embedding/", new EmbeddingService(Integer.getInteger("embedding.dims", 1024)));
        start("storage", Integer.getInteger("storage.port", 18084), "/", new StorageService(dir.resolve("storage")));
        System.out.println("stand-ins ready, data dir " + dir);
    }

    private static void start(String name, int port, String context, HttpHandler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(context, exchange -> {
            try (exchange) {
                handler.handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                exchange.sendResponseHeaders(500, -1);
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println(name + " stand-in listening on 127.0.0.1:" + port);
    }

    static void ok(HttpExchange ex, Object data) throws IOException {
        result(ex, 200, "success", data);
    }

    static void fail(HttpExchange ex, int code, String msg) throws IOException {
        result(ex, code, msg, null);
    }

    /** Writes {"code":..,"msg":..,"data":..} with HTTP status 200; the caller reads the code. */
    private static void result(HttpExchange ex, int code, String msg, Object data) throws IOException {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("code", code);
        body.put("msg", msg);
        body.put("data", data);
        byte[] bytes = JSON.writeValueAsBytes(body);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Answers 405 and returns false unless the request uses the given method. */
    static boolean method(HttpExchange ex, String method) throws IOException {
        if (method.equalsIgnoreCase(ex.getRequestMethod())) {
            return true;
        }
        ex.getResponseHeaders().set("Allow", method);
        ex.sendResponseHeaders(405, -1);
        return false;
    }

    static Map<String, String> query(HttpExchange ex) {
        Map<String, String> params = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) {
            return params;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.putIfAbsent(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    private Main() {
    }
}
