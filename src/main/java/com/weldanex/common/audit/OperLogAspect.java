/*
 * Wraps every method annotated with @OperLog. It notes the start time and current user, runs the
 * method, and in a finally block builds one OperationLogRecord for OperationLogSink, whether the
 * call returns or throws. The method's result or exception passes through unchanged, and a failing
 * sink only logs a warning. Arguments are stored as JSON, leaving out servlet request and response
 * objects.
 */
package com.weldanex.common.audit;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.weldanex.common.context.UserContext;
import com.weldanex.common.context.UserContextHolder;

import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;

import java.time.LocalDateTime;
import java.util.Arrays;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 操作日志切面：围绕每个 @OperLog 方法生成一条记录并交给 OperationLogSink
 */
@Aspect
public class OperLogAspect {

    private static final Logger log = LoggerFactory.getLogger(OperLogAspect.class);

    private final OperationLogSink sink;
    private final ObjectMapper objectMapper;

    public OperLogAspect(OperationLogSink sink, ObjectMapper objectMapper) {
        this.sink = sink;
        this.objectMapper = objectMapper;
    }

    /**
     * The pointcut binds the annotation instance to operLog, which supplies title and
     * businessType.
     */
    @Around("@annotation(operLog)")
    public Object around(ProceedingJoinPoint joinPoint, OperLog operLog) throws Throwable {
        long start = System.currentTimeMillis();
        // Read before proceed, so the record names the user in context when the call started; a
        // null context gives a null userId.
        UserContext user = UserContextHolder.getContext();
        // Stays null on success; success and errorMsg in the record are derived from it.
        Throwable error = null;
        try {
            return joinPoint.proceed();
        } catch (Throwable e) {
            // Kept for the record, then rethrown unchanged so callers see the original exception.
            error = e;
            throw e;
        } finally {
            // The method is the declaring type name plus the method name, e.g.
            // com.example.Foo.bar, and the cost is elapsed milliseconds since start.
            OperationLogRecord record = new OperationLogRecord(
                    operLog.title(),
                    operLog.businessType(),
                    user != null ? user.getUserId() : null,
                    joinPoint.getSignature().getDeclaringTypeName() + "." + joinPoint.getSignature().getName(),
                    toJson(joinPoint.getArgs()),
                    error == null,
                    error != null ? error.getMessage() : null,
                    System.currentTimeMillis() - start,
                    LocalDateTime.now());
            // Without this catch, a sink exception thrown from finally would replace the method's
            // own result or exception.
            try {
                sink.save(record);
            } catch (Exception e) {
                log.warn("操作日志写入异常: {}", e.toString());
            }
        }
    }

    /**
     * Returns null if serialization fails, so params in the record may be null.
     */
    private String toJson(Object[] args) {
        try {
            // 请求/响应对象不可序列化，不记入参数
            return objectMapper.writeValueAsString(Arrays.stream(args)
                    .filter(a -> !(a instanceof ServletRequest || a instanceof ServletResponse))
                    .toList());
        } catch (Exception e) {
            return null;
        }
    }
}
