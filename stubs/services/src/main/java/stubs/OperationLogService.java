// Stands in for the maker's operation-log service (stores operation-log records), port 18082.
package stubs;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

final class OperationLogService implements HttpHandler {
    private final Path logFile;

    OperationLogService(Path logFile) {
        this.logFile = logFile;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        if (!ex.getRequestURI().getRawPath().equals("/api/operlog/save")) {
            ex.sendResponseHeaders(404, -1);
            return;
        }
        if (!Main.method(ex, "POST")) return;
        JsonNode record;
        try {
            record = Main.JSON.readTree(ex.getRequestBody());
        } catch (JsonProcessingException e) {
            Main.fail(ex, 400, "body is not valid JSON");
            return;
        }
        if (record == null || !record.isObject()) {
            Main.fail(ex, 400, "body must be a JSON object");
            return;
        }
        String line = Main.JSON.writeValueAsString(record);
        System.out.println("[operlog] " + line);
        synchronized (this) {
            Files.createDirectories(logFile.getParent());
            Files.writeString(logFile, line + "\n", StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        Main.ok(ex, null);
    }
}
