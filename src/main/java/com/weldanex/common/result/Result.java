/*
 * Wraps every answer as code, msg and data. The factories put msg "success" with code 200 and
 * leave data null on failure, and isSuccess compares against SUCCESS_CODE.
 */
package com.weldanex.common.result;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 统一响应结构：code 为 200 表示成功
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Result<T> {

    public static final int SUCCESS_CODE = 200;

    private int code;
    private String msg;
    private T data;

    public static <T> Result<T> success() {
        // Code 200 with null data, as returned for Result<Void>.
        return success(null);
    }

    public static <T> Result<T> success(T data) {
        return new Result<>(SUCCESS_CODE, "success", data);
    }

    public static <T> Result<T> fail(int code, String msg) {
        return new Result<>(code, msg, null);
    }

    /**
     * As a boolean is-getter, Jackson also writes it as a "success" property; e.g. fail(5001,
     * "检索失败").isSuccess() is false.
     */
    public boolean isSuccess() {
        return code == SUCCESS_CODE;
    }
}
