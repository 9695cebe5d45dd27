/*
 * Gives static access to a UserContext for each thread. The request filter in ProcessWebConfig
 * calls clear() in a finally block.
 */
package com.weldanex.common.context;

/**
 * 当前线程的用户上下文；请求结束时须 clear()
 */
public final class UserContextHolder {

    private static final ThreadLocal<UserContext> HOLDER = new ThreadLocal<>();

    private UserContextHolder() {
    }

    public static UserContext getContext() {
        return HOLDER.get();
    }

    public static void setContext(UserContext context) {
        HOLDER.set(context);
    }

    /**
     * Returns null both when no context is set and when the context has no userId.
     */
    public static String getUserId() {
        UserContext context = HOLDER.get();
        return context == null ? null : context.getUserId();
    }

    public static void clear() {
        HOLDER.remove();
    }
}
