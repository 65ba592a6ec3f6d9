// Stands in for the maker's text embedding service (hashed character n-gram vectors), port 18083.
package stubs;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

final class EmbeddingService implements HttpHandler {
    private final int dims;

    EmbeddingService(int dims) {
        if (dims <= 0) throw new IllegalArgumentException("embedding.dims must be positive");
        this.dims = dims;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        if (!ex.getRequestURI().getRawPath().equals("/api/embedding/vector")) {
            ex.sendResponseHeaders(404, -1);
            return;
        }
        if (!Main.method(ex, "POST")) return;
        String text;
        try {
            JsonNode body = Main.JSON.readTree(ex.getRequestBody());
            text = body == null ? null : body.path("text").textValue();
        } catch (JsonProcessingException e) {
            Main.fail(ex, 400, "body is not valid JSON");
            return;
        }
        if (text == null || text.isBlank()) {
            Main.fail(ex, 400, "text must not be blank");
            return;
        }
        Main.ok(ex, embed(text));
    }

    /** Unigrams and bigrams of code points (whitespace dropped), hashed into dims buckets with a ±1 sign, L2-normalised. */
    float[] embed(String text) {
        int[] cps = text.toLowerCase(Locale.ROOT).codePoints().filter(c -> !Character.isWhitespace(c)).toArray();
        double[] v = new double[dims];
        for (int i = 0; i < cps.length; i++) {
            add(v, new String(cps, i, 1));
            if (i + 1 < cps.length) add(v, new String(cps, i, 2));
        }
        double norm = 0;
        for (double x : v) norm += x * x;
        norm = Math.sqrt(norm);
        float[] out = new float[dims];
        for (int i = 0; i < dims; i++) out[i] = (float) (v[i] / norm);
        return out;
    }

    private void add(double[] v, String gram) {
        long h = fnv1a64(gram.getBytes(StandardCharsets.UTF_8));
        int bucket = (int) Math.floorMod(h, (long) dims);
        v[bucket] += (h >>> 63) == 0 ? 1 : -1;
    }

    private static long fnv1a64(byte[] bytes) {
        long h = 0xcbf29ce484222325L;
        for (byte b : bytes) {
            h ^= b & 0xff;
            h *= 0x100000001b3L;
        }
        // final avalanche so the sign bit and the low bits are independent
        h ^= h >>> 33;
        h *= 0xff51afd7ed558ccdL;
        h ^= h >>> 33;
        return h;
    }
}
