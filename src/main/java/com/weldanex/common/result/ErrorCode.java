/*
 * Business error codes with default texts. 401 and 403 reuse HTTP-like numbers, while the 500x
 * values cover search, index and foreign-document failures. The number becomes Result.code when a
 * BizException is handled.
 */
package com.weldanex.common.result;

import lombok.Getter;

/**
 * 业务错误码
 */
@Getter
public enum ErrorCode {

    AUTH_UNAUTHORIZED(401, "用户未登录"),
    FOREIGN_TOKEN_INVALID(403, "外院访问令牌无效"),
    ES_SEARCH_ERROR(5001, "检索失败"),
    ES_SYNC_ERROR(5002, "索引同步失败"),
    ES_INDEX_ERROR(5003, "索引操作失败"),
    FOREIGN_DOC_FETCH_ERROR(5004, "获取外院文档失败");

    private final int code;
    private final String message;

    ErrorCode(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
