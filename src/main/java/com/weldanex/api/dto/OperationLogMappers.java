/*
 * Statically converts the in-process audit record into the DTO sent to the operation-log service;
 * the class has no state and cannot be instantiated.
 */
package com.weldanex.api.dto;

import com.weldanex.common.audit.OperationLogRecord;

/**
 * 操作日志记录与传输对象的转换
 */
public final class OperationLogMappers {

    private OperationLogMappers() {}

    /**
     * record must be non-null. success and costTimeMs are autoboxed, so a DTO built here never
     * holds null for them.
     */
    public static OperationLogDTO toDto(OperationLogRecord record) {
        OperationLogDTO dto = new OperationLogDTO();
        dto.setTitle(record.title());
        dto.setBusinessType(record.businessType());
        dto.setUserId(record.userId());
        dto.setMethod(record.method());
        dto.setParams(record.params());
        dto.setSuccess(record.success());
        dto.setErrorMsg(record.errorMsg());
        dto.setCostTimeMs(record.costTimeMs());
        dto.setOperTime(record.operTime());
        return dto;
    }
}
