package com.weldanex.api.client.vector;

import com.weldanex.common.result.Result;

import java.util.List;
import java.util.Map;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;

/**
 * 向量化（Embedding）服务
 */
@FeignClient(name = "weldanex-embedding", contextId = "embeddingFeignClient")
public interface EmbeddingFeignClient {

    /** 请求体 {"text": "..."}，返回文本向量 */
    @PostMapping("/api/embedding/vector")
    Result<List<Float>> getVector(@RequestBody Map<String, String> body);
}
