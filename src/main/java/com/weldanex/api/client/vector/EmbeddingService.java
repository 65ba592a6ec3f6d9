/*
 * Turns text into a float vector through the embedding Feign client and exposes the
 * embedding.enabled switch, which defaults to false. Every failure collapses into a null return,
 * so callers test for null instead of catching: a thrown exception, a null or non-success Result,
 * or an empty vector.
 */
package com.weldanex.api.client.vector;

import com.weldanex.common.result.Result;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * 文本向量化：通过 Embedding 服务把文本转为向量，由 embedding.enabled 开关
 */
@Service
public class EmbeddingService {

    private static final Logger log = LoggerFactory.getLogger(EmbeddingService.class);

    private final EmbeddingFeignClient embeddingClient;

    /**
     * getVector never reads this flag, so callers must consult isEnabled themselves.
     */
    @Value("${embedding.enabled:false}")
    private boolean enabled;

    public EmbeddingService(EmbeddingFeignClient embeddingClient) {
        this.embeddingClient = embeddingClient;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * @return 文本向量；服务失败或无向量时返回 null
     */
    public Float[] getVector(String text) {
        try {
            // Map.of rejects a null value, so null text throws here, falls into the catch and
            // returns null.
            Result<List<Float>> result = embeddingClient.getVector(Map.of("text", text));
            // Example: a Result with code 500 gives null, and so does code 200 with an empty list.
            if (result == null || !result.isSuccess() || result.getData() == null || result.getData().isEmpty()) {
                return null;
            }
            // Copies the list into a boxed Float array; the empty array argument lets toArray
            // allocate one of exactly the list's size.
            return result.getData().toArray(new Float[0]);
        } catch (Exception e) {
            // Only the exception's toString is logged, without a stack trace.
            log.warn("[Embedding] 向量化失败: {}", e.toString());
            return null;
        }
    }
}
