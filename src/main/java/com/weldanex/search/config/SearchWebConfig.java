/*
 * Registers UserContextFilter and GlobalExceptionHandler as beans, so each request gets a user
 * context and a BizException is answered with a failed Result.
 */
package com.weldanex.search.config;

import com.weldanex.common.context.UserContextFilter;
import com.weldanex.common.result.GlobalExceptionHandler;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Web 配置：登录用户上下文与统一异常响应
 */
@Configuration
public class SearchWebConfig {

    @Bean
    public UserContextFilter userContextFilter() {
        return new UserContextFilter();
    }

    @Bean
    public GlobalExceptionHandler globalExceptionHandler() {
        return new GlobalExceptionHandler();
    }
}
