/*
 * Stores the user context in a ThreadLocal, so each thread sees only what was set on it and any
 * other thread reads null.
 */
package com.weldanex.common.context;

/**
 * 当前线程的登录用户上下文
 */
public final class UserContextHolder {

    private static final ThreadLocal<UserContext> CONTEXT = new ThreadLocal<>();

    private UserContextHolder() {}

    public static UserContext getContext() {
        return CONTEXT.get();
    }

    public static void setContext(UserContext context) {
        CONTEXT.set(context);
    }

    public static void clear() {
        // remove drops the thread's entry entirely instead of leaving a null value behind.
        CONTEXT.remove();
    }
}
