/*
 * Turns a BizException thrown from a controller into a failed Result, whose code is the
 * ErrorCode's number and whose msg is the exception message.
 */
package com.weldanex.common.result;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

/**
 * 将业务异常转换为失败的 Result
 */
@RestControllerAdvice
public class GlobalExceptionHandler {

    private static final Logger log = LoggerFactory.getLogger(GlobalExceptionHandler.class);

    @ExceptionHandler(BizException.class)
    public Result<Void> handleBizException(BizException e) {
        log.warn("业务异常: code={}, msg={}", e.getErrorCode(), e.getMessage());
        // No response status is set here, so HTTP stays at 200 and the failure shows only in the
        // body, e.g. code 403 for FOREIGN_TOKEN_INVALID.
        return Result.fail(e.getErrorCode().getCode(), e.getMessage());
    }
}
