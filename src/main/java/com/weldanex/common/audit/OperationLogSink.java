/*
 * Receives finished operation-log records; with a single method, a lambda can implement it.
 */
package com.weldanex.common.audit;

/**
 * 操作日志的落地方式（本地写库、远程写入等）
 */
@FunctionalInterface
public interface OperationLogSink {

    /**
     * OperLogAspect catches and logs any exception thrown here.
     */
    void save(OperationLogRecord record);
}
