package com.weldanex.common.audit;

import java.time.LocalDateTime;

/**
 * 一次 @OperLog 调用的操作日志记录
 *
 * @param title        操作标题
 * @param businessType 业务类型
 * @param userId       操作人
 * @param method       被调用的方法（类名.方法名）
 * @param params       调用参数（JSON）
 * @param success      是否成功
 * @param errorMsg     失败原因
 * @param costTimeMs   耗时（毫秒）
 * @param operTime     操作时间
 */
public record OperationLogRecord(
        String title,
        String businessType,
        String userId,
        String method,
        String params,
        boolean success,
        String errorMsg,
        long costTimeMs,
        LocalDateTime operTime) {
}
