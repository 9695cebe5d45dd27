/*
 * Picks a client IP from request headers, falling back to the socket address; the first
 * comma-separated X-Forwarded-For entry wins, e.g. "a, b" gives "a".
 */
package com.weldanex.process.web;

import jakarta.servlet.http.HttpServletRequest;

/**
 * 解析客户端 IP：X-Forwarded-For 第一跳，其次 X-Real-IP，最后 remoteAddr。
 */
public final class HttpRequestClientIp {

    /**
     * Static utility only.
     */
    private HttpRequestClientIp() {
    }

    public static String resolve(HttpServletRequest request) {
        String forwarded = request.getHeader("X-Forwarded-For");
        if (forwarded != null && !forwarded.isBlank()) {
            return forwarded.split(",")[0].trim();
        }
        String realIp = request.getHeader("X-Real-IP");
        if (realIp != null && !realIp.isBlank()) {
            return realIp.trim();
        }
        return request.getRemoteAddr();
    }
}
