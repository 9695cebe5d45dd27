/*
 * Verifies a portal-issued JWT against an HMAC key built from a shared secret and copies its
 * string claims into a UserContext. Every failure is reported as null rather than as an exception,
 * so callers only need to test for null.
 */
package com.weldanex.process.auth;

import com.weldanex.common.context.UserContext;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import java.nio.charset.StandardCharsets;

import javax.crypto.SecretKey;

import org.springframework.util.StringUtils;

/**
 * 解析门户 JWT 为用户上下文。
 */
public final class PortalJwtParser {

    private PortalJwtParser() {
    }

    /**
     * @return 解析成功且 userId 存在时返回上下文，否则 null
     */
    public static UserContext parseUserContext(String token, String jwtSecret) {
        // A blank token or secret returns null before any key is built.
        if (!StringUtils.hasText(token) || !StringUtils.hasText(jwtSecret)) {
            return null;
        }
        try {
            // Keys.hmacShaKeyFor rejects secrets shorter than 256 bits; that exception, like a bad
            // signature, an expired token or a malformed token, is caught below and yields null.
            SecretKey key = Keys.hmacShaKeyFor(jwtSecret.getBytes(StandardCharsets.UTF_8));
            Claims claims = Jwts.parser()
                    .verifyWith(key)
                    .build()
                    .parseSignedClaims(token.trim())
                    .getPayload();
            UserContext context = new UserContext();
            // Each claim must be a string when present; a claim of another type makes claims.get
            // throw, which also ends in null.
            context.setUserId(claims.get("userId", String.class));
            context.setAccount(claims.get("account", String.class));
            context.setRealName(claims.get("realName", String.class));
            context.setOrgId(claims.get("orgId", String.class));
            context.setOrgName(claims.get("orgName", String.class));
            context.setOrgCode(claims.get("orgCode", String.class));
            context.setDeptId(claims.get("deptId", String.class));
            context.setDeptName(claims.get("deptName", String.class));
            context.setDeptCode(claims.get("deptCode", String.class));
            context.setUserType(claims.get("userType", String.class));
            context.setTitleLevel(claims.get("titleLevel", String.class));
            context.setToken(token.trim());
            // A token that verifies but carries no userId is treated as invalid.
            return StringUtils.hasText(context.getUserId()) ? context : null;
        } catch (Exception ignored) {
            return null;
        }
    }
}
