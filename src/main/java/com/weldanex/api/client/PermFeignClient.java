/*
 * Calls the permission service. One GET fetches a user's data scope, with the user ID as a path
 * segment. The other GET fetches an access token for a foreign document, with document and user
 * IDs as query parameters. Both answers come wrapped in Result.
 */
package com.weldanex.api.client;

import com.weldanex.api.dto.DataScopeDTO;
import com.weldanex.common.result.Result;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * 权限服务：用户数据范围与外院文档访问令牌
 */
@FeignClient(name = "weldanex-perm", contextId = "permFeignClient")
public interface PermFeignClient {

    /**
     * The userId becomes the last path segment, e.g. /api/perm/data-scope/doc_card.
     */
    @GetMapping("/api/perm/data-scope/{userId}")
    Result<DataScopeDTO> getDataScope(@PathVariable("userId") String userId);

    /**
     * Sent as ?docId=…&userId=…; the token is the Result's data string.
     */
    @GetMapping("/api/perm/foreign-token")
    Result<String> getForeignToken(@RequestParam("docId") String docId, @RequestParam("userId") String userId);
}
