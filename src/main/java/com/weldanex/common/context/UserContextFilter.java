/*
 * Copies the X-User-Id request header into UserContextHolder for the rest of the filter chain and
 * clears it afterwards. A missing or blank header sets nothing, so downstream getContext returns
 * null. OncePerRequestFilter keeps this to one run per request.
 */
package com.weldanex.common.context;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.web.filter.OncePerRequestFilter;

/**
 * 从网关传入的 X-User-Id 请求头填充 UserContextHolder，请求结束后清除
 */
public class UserContextFilter extends OncePerRequestFilter {

    public static final String USER_ID_HEADER = "X-User-Id";

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws ServletException, IOException {
        String userId = request.getHeader(USER_ID_HEADER);
        // Example: a header of "  " is blank, so no context is set.
        if (userId != null && !userId.isBlank()) {
            UserContextHolder.setContext(new UserContext(userId));
        }
        try {
            chain.doFilter(request, response);
        } finally {
            // Runs even when the chain throws; servlet threads are reused, and a leftover context
            // would give the next request this user.
            UserContextHolder.clear();
        }
    }
}
