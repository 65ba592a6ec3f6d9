// Stands in for the maker's permission service (user data scopes and foreign-document access tokens), port 18081.
package stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.UUID;

final class PermissionService implements HttpHandler {
    private static final String DATA_SCOPE = "/api/perm/data-scope/";
    private static final String FOREIGN_TOKEN = "/api/perm/foreign-token";

    private final Path scopesFile;

    PermissionService(Path scopesFile) {
        this.scopesFile = scopesFile;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath();
        if (path.startsWith(DATA_SCOPE) && path.length() > DATA_SCOPE.length()) {
            if (!Main.method(ex, "GET")) return;
            String userId = URLDecoder.decode(path.substring(DATA_SCOPE.length()), StandardCharsets.UTF_8);
            JsonNode scope = scopes().get(userId);
            if (scope == null) {
                Main.fail(ex, 404, "unknown user: " + userId);
            } else {
                Main.ok(ex, scope);
            }
        } else if (path.equals(FOREIGN_TOKEN)) {
            if (!Main.method(ex, "GET")) return;
            String docId = Main.query(ex).get("docId");
            String userId = Main.query(ex).get("userId");
            JsonNode scope = userId == null ? null : scopes().get(userId);
            if (docId == null || docId.isBlank() || scope == null) {
                Main.fail(ex, 403, "no foreign access: unknown user or missing docId");
                return;
            }
            for (JsonNode allowed : scope.path("foreignDocIds")) {
                if (allowed.asText().equals(docId)) {
                    String token = UUID.randomUUID().toString().replace("-", "");
                    Main.TOKENS.put(token, docId);
                    Main.ok(ex, token);
                    return;
                }
            }
            Main.fail(ex, 403, "user " + userId + " has no foreign access to document " + docId);
        } else {
            ex.sendResponseHeaders(404, -1);
        }
    }

    /** Read on every request so the data file can be edited while running. */
    private JsonNode scopes() throws IOException {
        return Main.JSON.readTree(scopesFile.toFile());
    }
}
