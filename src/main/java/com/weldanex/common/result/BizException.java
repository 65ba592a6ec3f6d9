/*
 * Unchecked business exception that pairs an ErrorCode with a message; GlobalExceptionHandler
 * turns it into a failed Result.
 */
package com.weldanex.common.result;

import lombok.Getter;

/**
 * 业务异常，携带错误码
 */
@Getter
public class BizException extends RuntimeException {

    private final ErrorCode errorCode;

    /**
     * This message, not the ErrorCode's default text, is what reaches the response.
     */
    public BizException(ErrorCode errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public BizException(ErrorCode errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }
}
