/*
 * Wires audit logging for this service by building an OperLogAspect around an OperationLogSink, so
 * operation log records go to a remote service through OperationLogFeignClient. The sink sends one
 * record per call and only logs a warning when the write is rejected or throws. As a result, a
 * failed write does not propagate an exception out of the sink to the audited request.
 */
package com.weldanex.search.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.weldanex.api.client.OperationLogFeignClient;
import com.weldanex.api.dto.OperationLogMappers;
import com.weldanex.common.audit.OperLogAspect;
import com.weldanex.common.audit.OperationLogSink;
import com.weldanex.common.result.Result;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;

/**
 * 操作日志远程写入配置
 */
@Configuration(proxyBeanMethods = false)
@EnableAspectJAutoProxy(proxyTargetClass = true)
public class RemoteOperationLogConfig {

    private static final Logger log = LoggerFactory.getLogger(RemoteOperationLogConfig.class);

    @Bean
    public OperationLogSink operationLogSink(OperationLogFeignClient operationLogFeignClient) {
        // Each record is mapped to a DTO and sent in one blocking remote call. A null Result is
        // treated the same as a non-success Result, and both are logged with the Result's string
        // form.
        return record -> {
            try {
                Result<Void> r = operationLogFeignClient.saveOperationLog(OperationLogMappers.toDto(record));
                if (r == null || !r.isSuccess()) {
                    log.warn("远程写入操作日志失败: {}", r);
                }
            } catch (Exception e) {
                // Exceptions from the mapping or the remote call are caught and logged by toString
                // only, without a stack trace, so the caller carries on as if the write succeeded.
                log.warn("远程写入操作日志异常: {}", e.toString());
            }
        };
    }

    @Bean
    public OperLogAspect operLogAspect(OperationLogSink operationLogSink, ObjectMapper objectMapper) {
        return new OperLogAspect(operationLogSink, objectMapper);
    }
}
