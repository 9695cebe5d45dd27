/*
 * Lets a request through only if its Authorization header carries the configured internal shared
 * token as a Bearer credential. When protection is disabled, every request passes unchecked. Any
 * failure writes a 401 JSON Result body and returns false, so Spring MVC stops before the handler
 * runs.
 */
package com.weldanex.process.auth;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.weldanex.common.result.Result;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.core.annotation.Order;
import org.springframework.http.HttpHeaders;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.HandlerInterceptor;

/**
 * 校验 Authorization 头中携带的内部共享密钥。
 */
@Component
@Order(25)
@RequiredArgsConstructor
@Slf4j
public class InternalBearerAuthInterceptor implements HandlerInterceptor {

    /**
     * Supplies the on/off switch and the expected token, both read on every request.
     */
    private final ProcessInternalAuthProperties internalAuthProperties;
    private final ObjectMapper objectMapper;

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
        if (!internalAuthProperties.isProtectionEnabled()) {
            return true;
        }
        String auth = request.getHeader(HttpHeaders.AUTHORIZATION);
        if (auth == null || auth.isBlank()) {
            return unauthorized(response, "Missing Authorization header");
        }
        String trimmed = auth.trim();
        // Case-insensitive check of the 7-character "Bearer " prefix, so "bearer abc" passes. A
        // bare "Bearer" is trimmed to 6 characters and fails here.
        if (!trimmed.regionMatches(true, 0, "Bearer ", 0, 7)) {
            return unauthorized(response, "Authorization must be Bearer token");
        }
        // Text after the prefix is trimmed, so "Bearer   abc " yields "abc". Both sides are
        // trimmed, so stray whitespace in the configured token does not cause a mismatch.
        String token = trimmed.substring(7).trim();
        String expected = internalAuthProperties.getBearerToken().trim();
        if (!expected.equals(token)) {
            log.warn("Internal auth failed: invalid bearer token, uri={}", request.getRequestURI());
            return unauthorized(response, "Invalid bearer token");
        }
        return true;
    }

    /**
     * Always returns false so callers can return its result directly. If serialising or writing
     * the body throws, the 401 status is still set.
     */
    private boolean unauthorized(HttpServletResponse response, String message) {
        try {
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            response.setContentType("application/json;charset=UTF-8");
            response.getWriter().write(objectMapper.writeValueAsString(Result.fail(HttpServletResponse.SC_UNAUTHORIZED, message)));
        } catch (Exception e) {
            log.error("Failed to write unauthorized response", e);
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        }
        return false;
    }
}
