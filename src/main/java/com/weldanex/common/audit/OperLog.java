package com.weldanex.common.audit;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 操作日志注解：标注的方法每次调用都会由 OperLogAspect 生成一条操作日志记录
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface OperLog {

    /** 操作模块/标题 */
    String title();

    /** 业务类型（如 QUERY、EXPORT） */
    String businessType();
}
