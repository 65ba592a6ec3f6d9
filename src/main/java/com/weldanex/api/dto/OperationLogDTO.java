/*
 * Transport copy of OperationLogRecord for the operation-log service, with boxed types so that a
 * field missing after deserialization reads as null.
 */
package com.weldanex.api.dto;

import java.time.LocalDateTime;

import lombok.Data;

/**
 * 发往操作日志服务的日志记录
 */
@Data
public class OperationLogDTO {

    private String title;
    private String businessType;
    private String userId;
    private String method;
    private String params;
    /**
     * Boolean rather than boolean, so an absent value stays null instead of false.
     */
    private Boolean success;
    private String errorMsg;
    private Long costTimeMs;
    private LocalDateTime operTime;
}
