/*
 * Best-effort step that fills UserContextHolder from a portal login JWT in the Bearer header and
 * never blocks a request, because preHandle always returns true. It skips parsing when a user id
 * header is already present, when there is no non-empty Bearer token, or when the token is the
 * internal shared token. Parsing tries the primary secret first, then the legacy one. Context is
 * set only when a user id is parsed. Any exception is logged at debug level and the request
 * continues without a user.
 */
package com.weldanex.process.auth;

import com.weldanex.common.context.UserContext;
import com.weldanex.common.context.UserContextHolder;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpHeaders;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;
import org.springframework.web.servlet.HandlerInterceptor;

/**
 * 若未显式设置 X-User-Id、且未使用内部共享密钥调用，则从 Bearer 解析用户并写入 {@link UserContextHolder}。
 */
@Component
@Slf4j
public class ProcessPortalJwtUserContextInterceptor implements HandlerInterceptor {

    private final ProcessInternalAuthProperties internalAuthProperties;
    private final String jwtSecret;
    private final String jwtLegacySecret;

    public ProcessPortalJwtUserContextInterceptor(ProcessInternalAuthProperties internalAuthProperties,
                                                  @Value("${jwt.secret:}") String jwtSecret,
                                                  @Value("${jwt.legacy-secret:}") String jwtLegacySecret) {
        this.internalAuthProperties = internalAuthProperties;
        this.jwtSecret = jwtSecret;
        this.jwtLegacySecret = jwtLegacySecret;
    }

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
        try {
            // Both header spellings are checked, and a user id supplied by the caller takes
            // precedence over any JWT.
            if (StringUtils.hasText(request.getHeader("X-User-Id"))
                    || StringUtils.hasText(request.getHeader("X-User-ID"))) {
                return true;
            }
            String auth = request.getHeader(HttpHeaders.AUTHORIZATION);
            if (auth == null || auth.isBlank()) {
                return true;
            }
            String trimmed = auth.trim();
            // Non-Bearer schemes are ignored rather than rejected, so such requests simply carry
            // no user.
            if (!trimmed.regionMatches(true, 0, "Bearer ", 0, 7)) {
                return true;
            }
            String token = trimmed.substring(7).trim();
            if (!StringUtils.hasText(token)) {
                return true;
            }
            // The internal token is recognised only while protection is enabled. Otherwise such a
            // token falls through to JWT parsing.
            if (internalAuthProperties.isProtectionEnabled()) {
                String expected = internalAuthProperties.getBearerToken().trim();
                if (token.equals(expected)) {
                    // 内部共享密钥调用，不解析用户
                    return true;
                }
            }
            // jwtSecret is an empty string when jwt.secret is not configured.
            UserContext ctx = PortalJwtParser.parseUserContext(token, jwtSecret);
            // The legacy secret is used only when the primary secret yields no context and a
            // legacy secret is configured. It is trimmed before use.
            if (ctx == null && StringUtils.hasText(jwtLegacySecret)) {
                ctx = PortalJwtParser.parseUserContext(token, jwtLegacySecret.trim());
            }
            if (ctx != null && StringUtils.hasText(ctx.getUserId())) {
                UserContextHolder.setContext(ctx);
                log.debug("已从门户 JWT 设置 UserContext: userId={}", ctx.getUserId());
            }
        } catch (Exception e) {
            // Parse errors, such as an expired or foreign token, end up here instead of failing
            // the request.
            log.debug("门户 JWT 解析未采用（可能非登录 JWT 或已过期）: {}", e.getMessage());
        }
        return true;
    }
}
