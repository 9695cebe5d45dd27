/*
 * Guards controller methods marked with RequireApiAuth by authenticating third-party apps before
 * the handler runs. preHandle first decides whether a request needs checking. It then chooses full
 * HMAC authentication when all four signature headers are present, or a reduced app-key-only check
 * allowed just for POST to the external execute endpoints. Both paths look the app up through
 * ApiAuthService, reject unknown, non-ACTIVE or expired apps, check the client IP, and on success
 * store the app as the request attribute apiClient. Every rejection writes a JSON Result body
 * through sendError and returns false, so the handler is not called.
 */
package com.weldanex.process.auth;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.weldanex.common.result.Result;
import com.weldanex.common.util.IdGenerator;
import com.weldanex.process.entity.ThirdPartyApp;
import com.weldanex.process.web.HttpRequestClientIp;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerInterceptor;

/**
 * API认证拦截器
 *
 * 验证HMAC签名
 */
@Component
@Slf4j
@RequiredArgsConstructor
public class ApiAuthInterceptor implements HandlerInterceptor {

    /**
     * Supplies app lookup, IP and path access checks and signature verification; this class only
     * orders those calls and maps their failures to HTTP statuses.
     */
    private final ApiAuthService apiAuthService;
    private final ApiAuthProperties apiAuthProperties;
    private final ObjectMapper objectMapper;

    /**
     * The HMAC path needs all four headers non-blank; the app-key-only path needs just X-App-Key.
     */
    private static final String HEADER_APP_KEY = "X-App-Key";
    private static final String HEADER_TIMESTAMP = "X-Timestamp";
    private static final String HEADER_NONCE = "X-Nonce";
    private static final String HEADER_SIGNATURE = "X-Signature";

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
        // 非HandlerMethod直接放行
        if (!(handler instanceof HandlerMethod handlerMethod)) {
            // Non-controller handlers such as static resources have no annotation to inspect, so
            // they pass unchecked.
            return true;
        }

        // 检查注解
        RequireApiAuth annotation = handlerMethod.getMethodAnnotation(RequireApiAuth.class);
        // A method-level annotation wins outright: the class annotation is read only when the
        // method has none, so required = false on a method exempts it even inside a class that
        // requires auth.
        if (annotation == null) {
            annotation = handlerMethod.getBeanType().getAnnotation(RequireApiAuth.class);
        }

        if (annotation == null || !annotation.required()) {
            return true;
        }

        // 如果禁用API认证，直接放行
        if (!apiAuthProperties.isEnabled()) {
            // With the enabled property off, annotated endpoints are open and no requestId is
            // assigned.
            return true;
        }

        // The id and start time are stored only on requests that actually go through
        // authentication, and they tie together the log lines below.
        String requestId = IdGenerator.uuid();
        request.setAttribute("requestId", requestId);
        request.setAttribute("requestStartTime", System.currentTimeMillis());

        String appKey = request.getHeader(HEADER_APP_KEY);
        String timestamp = request.getHeader(HEADER_TIMESTAMP);
        String nonce = request.getHeader(HEADER_NONCE);
        String signature = request.getHeader(HEADER_SIGNATURE);

        // A blank header counts as missing, e.g. an X-Nonce of only spaces; such a request cannot
        // use HMAC and is tried against the app-key-only rule instead.
        boolean hasFullHmac = hasText(appKey) && hasText(timestamp) && hasText(nonce) && hasText(signature);
        if (hasFullHmac) {
            return authenticateWithHmac(request, response, appKey, timestamp, nonce, signature, requestId);
        }

        // 仅携带 X-App-Key 时，只允许 POST /external/execute 与 /external/execute-multipart
        if (hasText(appKey) && isAppKeyOnlyExecuteEndpoint(request)) {
            // The key is trimmed here before lookup, while the HMAC path passes the header value
            // as sent. Example: POST /ctx/v1/external/execute carrying only X-App-Key reaches this
            // branch, while a GET to the same path gets 401.
            return authenticateWithAppKeyOnly(request, response, appKey.trim(), requestId);
        }

        // Reached when the HMAC headers are incomplete and either X-App-Key is absent or the
        // endpoint does not accept app-key-only calls.
        log.warn("API auth failed: missing authentication headers, requestId={}", requestId);
        sendError(response, HttpServletResponse.SC_UNAUTHORIZED, "Missing authentication headers (HMAC headers or X-App-Key for /execute only)");
        return false;
    }

    private static boolean hasText(String s) {
        return s != null && !s.isBlank();
    }

    /**
     * Matches by suffix after removing any query part and the context path, so any prefix works:
     * context /proc with URI /proc/api/external/execute leaves /api/external/execute, which
     * matches, while /external/execute/extra does not.
     */
    private static boolean isAppKeyOnlyExecuteEndpoint(HttpServletRequest request) {
        if (!"POST".equalsIgnoreCase(request.getMethod())) {
            return false;
        }
        String uri = request.getRequestURI();
        if (uri == null) {
            return false;
        }
        int q = uri.indexOf('?');
        if (q >= 0) {
            uri = uri.substring(0, q);
        }
        String cp = request.getContextPath();
        if (cp != null && !cp.isEmpty() && uri.startsWith(cp)) {
            uri = uri.substring(cp.length());
        }
        return uri.endsWith("/external/execute") || uri.endsWith("/external/execute-multipart");
    }

    /**
     * 仅校验 AppKey、状态、过期与 IP。
     */
    private boolean authenticateWithAppKeyOnly(HttpServletRequest request, HttpServletResponse response,
                                               String appKey, String requestId) {
        // Checks run in the same order as on the HMAC path but stop at the IP: no path permission
        // check and no signature are applied here.
        ThirdPartyApp client = apiAuthService.getClientByAppKey(appKey);
        if (client == null) {
            log.warn("API app-key-only auth failed: invalid appKey, requestId={}", requestId);
            sendError(response, HttpServletResponse.SC_UNAUTHORIZED, "Invalid app key");
            return false;
        }
        if (!"ACTIVE".equals(client.getStatus())) {
            sendError(response, HttpServletResponse.SC_FORBIDDEN, "Client is disabled");
            return false;
        }
        // A null expireTime means the credentials never expire; otherwise any expiry earlier than
        // now rejects the call with 403.
        if (client.getExpireTime() != null && client.getExpireTime().isBefore(java.time.LocalDateTime.now())) {
            sendError(response, HttpServletResponse.SC_FORBIDDEN, "Client credentials expired");
            return false;
        }
        String clientIp = HttpRequestClientIp.resolve(request);
        if (!apiAuthService.checkIpOnly(client, clientIp)) {
            log.warn("API app-key-only auth failed: IP not allowed, appKey={}, ip={}, requestId={}", appKey, clientIp, requestId);
            sendError(response, HttpServletResponse.SC_FORBIDDEN, "clientIp: + " + clientIp + " Access denied");
            return false;
        }
        request.setAttribute("apiClient", client);
        log.debug("API app-key-only auth success, appKey={}, requestId={}", appKey, requestId);
        return true;
    }

    private boolean authenticateWithHmac(HttpServletRequest request, HttpServletResponse response,
                                         String appKey, String timestamp, String nonce, String signature,
                                         String requestId) {
        // 获取客户端
        ThirdPartyApp client = apiAuthService.getClientByAppKey(appKey);
        // Both paths use the same statuses: 401 when the app key or signature is wrong, 403 when
        // the app is known but disabled, expired or not permitted.
        if (client == null) {
            log.warn("API auth failed: invalid appKey={}, requestId={}", appKey, requestId);
            sendError(response, HttpServletResponse.SC_UNAUTHORIZED, "Invalid app key");
            return false;
        }

        // 检查客户端状态
        if (!"ACTIVE".equals(client.getStatus())) {
            log.warn("API auth failed: client disabled, appKey={}, requestId={}", appKey, requestId);
            sendError(response, HttpServletResponse.SC_FORBIDDEN, "Client is disabled");
            return false;
        }

        // 检查是否过期
        if (client.getExpireTime() != null && client.getExpireTime().isBefore(java.time.LocalDateTime.now())) {
            log.warn("API auth failed: client expired, appKey={}, requestId={}", appKey, requestId);
            sendError(response, HttpServletResponse.SC_FORBIDDEN, "Client credentials expired");
            return false;
        }

        // 验证IP和API访问权限
        String clientIp = HttpRequestClientIp.resolve(request);
        // Unlike the app-key-only path, this checks the request URI against the app's permissions
        // as well as the IP.
        if (!apiAuthService.checkAccess(client, clientIp, request.getRequestURI())) {
            log.warn("API auth failed: access denied, appKey={}, ip={}, path={}, requestId={}",
                    appKey, clientIp, request.getRequestURI(), requestId);
            sendError(response, HttpServletResponse.SC_FORBIDDEN, "Access denied");
            return false;
        }

        // 验证签名
        String method = request.getMethod();
        String path = request.getRequestURI();
        boolean verified = apiAuthService.verifySignature(appKey, client.getAppSecret(), timestamp, nonce, method, path, signature);

        if (!verified) {
            log.warn("API auth failed: signature verification failed, appKey={}, requestId={}", appKey, requestId);
            sendError(response, HttpServletResponse.SC_UNAUTHORIZED, "Signature verification failed");
            return false;
        }

        // 将客户端信息放入请求属性
        request.setAttribute("apiClient", client);
        return true;
    }

    /**
     * 发送错误响应
     */
    private void sendError(HttpServletResponse response, int status, String message) {
        // Errors while writing are logged and swallowed; the caller still returns false, so the
        // handler is skipped even if no body was written.
        try {
            response.setStatus(status);
            response.setContentType("application/json;charset=UTF-8");
            response.getWriter().write(objectMapper.writeValueAsString(Result.fail(status, message)));
        } catch (Exception e) {
            log.error("Failed to send error response", e);
        }
    }
}
