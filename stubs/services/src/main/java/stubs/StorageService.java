// Stands in for a source hospital's document storage (streams a document to holders of a foreign access token), port 18084.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.stream.Stream;

final class StorageService implements HttpHandler {
    private final Path storageDir;

    StorageService(Path storageDir) {
        this.storageDir = storageDir;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        // GET /{orgId}/api/storage/stream?docId=...
        if (!ex.getRequestURI().getRawPath().matches("/[^/]+/api/storage/stream")) {
            ex.sendResponseHeaders(404, -1);
            return;
        }
        if (!Main.method(ex, "GET")) return;
        String docId = Main.query(ex).get("docId");
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : null;
        if (docId == null || token == null || !docId.equals(Main.TOKENS.get(token))) {
            ex.sendResponseHeaders(401, -1);
            return;
        }
        Optional<Path> file = find(docId);
        if (file.isEmpty()) {
            ex.sendResponseHeaders(404, -1);
            return;
        }
        ex.getResponseHeaders().set("Content-Type", contentType(file.get()));
        ex.sendResponseHeaders(200, Files.size(file.get()));
        try (OutputStream out = ex.getResponseBody()) {
            Files.copy(file.get(), out);
        }
    }

    /** The regular file in the storage folder whose name without extension equals docId. */
    private Optional<Path> find(String docId) throws IOException {
        if (!Files.isDirectory(storageDir)) return Optional.empty();
        try (Stream<Path> files = Files.list(storageDir)) {
            return files.filter(Files::isRegularFile)
                    .filter(p -> {
                        String name = p.getFileName().toString();
                        int dot = name.lastIndexOf('.');
                        return (dot < 0 ? name : name.substring(0, dot)).equals(docId);
                    })
                    .sorted()
                    .findFirst();
        }
    }

    private static String contentType(Path file) throws IOException {
        String type = Files.probeContentType(file);
        if (type != null) return type;
        return file.getFileName().toString().toLowerCase().endsWith(".txt")
                ? "text/plain;charset=UTF-8" : "application/octet-stream";
    }
}
