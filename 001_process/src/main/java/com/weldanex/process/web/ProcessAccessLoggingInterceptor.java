/*
 * Spring MVC interceptor that saves one ThirdPartyAccessLog row for each controller request it
 * does not skip. preHandle decides whether to skip: excluded paths, per-app permission-tree paths,
 * "/query" paths, and handler methods whose names start with "query". If the request is not
 * skipped, preHandle records a start time. The skip decision and the start time reach
 * afterCompletion through ProcessRequestAttributes request attributes. afterCompletion derives the
 * duration, trace id, calling app, request parameters and success state, truncates each column,
 * then saves the row. Reading the body for parameters or the app works only when the request is a
 * ContentCachingRequestWrapper; otherwise those steps give null.
 */
package com.weldanex.process.web;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.weldanex.common.util.IdGenerator;
import com.weldanex.process.entity.ThirdPartyAccessLog;
import com.weldanex.process.entity.ThirdPartyApp;
import com.weldanex.process.mapper.ThirdPartyAppMapper;
import com.weldanex.process.service.ThirdPartyAccessLogService;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.Locale;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.util.ContentCachingRequestWrapper;

/**
 * 第三方接口访问落库：记录请求 URL、query 参数、请求体（如 JSON）及响应 HTTP 状态。
 */
@RequiredArgsConstructor
@Component
public class ProcessAccessLoggingInterceptor implements HandlerInterceptor {

    /**
     * 不写入访问日志的请求路径（与日志中的 path 一致，不含 query；matcher 后缀匹配）。
     */
    private static final Set<String> ACCESS_LOG_EXCLUDED_PATHS = Set.of(
            "/internal/process/ability/tree",
            "/internal/process/ability/list",
            "/internal/process/third-party-app/access-log/api-names"
    );

    /**
     * Shared by the permission-tree check and the single-segment appId extraction, so both assume
     * the same trailing slash.
     */
    private static final String THIRD_PARTY_APP_PREFIX = "/internal/process/third-party-app/";

    /** apiCode 截断长度 */
    private static final int MAX_API_CODE = 64;
    /** apiName 截断长度 */
    private static final int MAX_API_NAME = 128;
    /** requestParams 截断长度 */
    private static final int MAX_REQUEST_PARAMS = 32_000;
    /** responseMsg 截断长度 */
    private static final int MAX_RESPONSE_MSG = 512;
    /** errorMsg 截断长度 */
    private static final int MAX_ERROR_MSG = 4000;
    /** requestUrl 截断长度 */
    private static final int MAX_REQUEST_URL = 512;
    /** 解析 JSON 请求体取 appId 时的最大字节数 */
    private static final int MAX_JSON_BODY_FOR_APP_RESOLVE = 200_000;

    /**
     * The log service writes the rows; the app mapper only looks up the app recorded on each row.
     */
    private final ThirdPartyAccessLogService thirdPartyAccessLogService;
    private final ThirdPartyAppMapper thirdPartyAppMapper;

    /**
     * 指定路由不计入访问日志。
     */
    private static boolean isExcludedFromAccessLogPath(String path) {
        // The exact lookup runs first. The suffix loop then also catches paths with extra leading
        // segments, e.g. "/x/internal/process/ability/list".
        if (ACCESS_LOG_EXCLUDED_PATHS.contains(path)) {
            return true;
        }
        for (String suffix : ACCESS_LOG_EXCLUDED_PATHS) {
            if (path.endsWith(suffix)) {
                return true;
            }
        }
        return isThirdPartyPermissionTreePath(path);
    }

    /**
     * {@code /internal/process/third-party-app/{appId}/permission-tree}，appId 为单段（不含 `/`）。
     */
    private static boolean isThirdPartyPermissionTreePath(String path) {
        if (!path.startsWith(THIRD_PARTY_APP_PREFIX) || !path.endsWith("/permission-tree")) {
            return false;
        }
        // The segment between the prefix and "/permission-tree" must be non-empty and contain no
        // slash. ".../third-party-app/abc/permission-tree" gives "abc" and is skipped;
        // ".../third-party-app/a/b/permission-tree" gives "a/b" and is logged.
        String mid = path.substring(THIRD_PARTY_APP_PREFIX.length(), path.length() - "/permission-tree".length());
        return !mid.isEmpty() && !mid.contains("/");
    }

    /**
     * 排除路径及查询类接口（路径含 {@code /query} 或方法名以 query 开头）不写入访问日志。
     */
    private static boolean shouldSkipAccessLog(HttpServletRequest request, HandlerMethod handlerMethod) {
        // The exclusion check uses the path with the context path stripped, while the query check
        // below uses the raw URI.
        if (isExcludedFromAccessLogPath(normalizeRequestPath(request))) {
            return true;
        }
        if (isQueryRelatedPath(request.getRequestURI())) {
            return true;
        }
        String name = handlerMethod.getMethod().getName();
        // The prefix check ignores case, so "queryList" and "QueryById" are skipped; names shorter
        // than five characters never match.
        return name.length() >= 5 && name.regionMatches(true, 0, "query", 0, 5);
    }

    /**
     * Cuts any "?" part and the context path, then makes sure the path starts with "/". With
     * context "/proc", "/proc/internal/x" becomes "/internal/x", and a URI equal to the context
     * becomes "/".
     */
    private static String normalizeRequestPath(HttpServletRequest request) {
        String uri = request.getRequestURI();
        if (uri == null) {
            return "";
        }
        int q = uri.indexOf('?');
        if (q >= 0) {
            uri = uri.substring(0, q);
        }
        String cp = request.getContextPath();
        if (cp != null && !cp.isEmpty() && uri.startsWith(cp)) {
            uri = uri.substring(cp.length());
        }
        if (uri.isEmpty()) {
            return "/";
        }
        if (!uri.startsWith("/")) {
            return "/" + uri;
        }
        return uri;
    }

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
        // Handlers that are not HandlerMethods get neither the skip flag nor a start time;
        // afterCompletion ignores them anyway. preHandle always returns true, so logging never
        // blocks a request.
        if (handler instanceof HandlerMethod handlerMethod && shouldSkipAccessLog(request, handlerMethod)) {
            request.setAttribute(ProcessRequestAttributes.SKIP_THIRD_PARTY_ACCESS_LOG, Boolean.TRUE);
            return true;
        }
        // Autoboxed to Long; afterCompletion casts it back and treats a missing value as zero
        // duration.
        request.setAttribute(ProcessRequestAttributes.ACCESS_LOG_START_MS, System.currentTimeMillis());
        return true;
    }

    private static boolean isQueryRelatedPath(String uri) {
        if (uri == null || uri.isEmpty()) {
            return false;
        }
        int q = uri.indexOf('?');
        String path = q >= 0 ? uri.substring(0, q) : uri;
        // "/a/query" and "/a/query/list" match, but "/a/queryAll" does not.
        return path.endsWith("/query") || path.contains("/query/");
    }

    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) {
        // Honours the decision made in preHandle, so skipped requests cost no database work.
        if (Boolean.TRUE.equals(request.getAttribute(ProcessRequestAttributes.SKIP_THIRD_PARTY_ACCESS_LOG))) {
            return;
        }
        if (!(handler instanceof HandlerMethod handlerMethod)) {
            return;
        }
        String normalizedPath = normalizeRequestPath(request);

        Long startMs = (Long) request.getAttribute(ProcessRequestAttributes.ACCESS_LOG_START_MS);
        // A missing start time gives 0, and a negative difference, for example when the clock
        // moves back, is clamped to 0.
        long duration = startMs == null ? 0L : Math.max(0L, System.currentTimeMillis() - startMs);

        // Reuses the request id so the row can be matched to other records of the same request; a
        // fresh UUID is used only when none is set.
        String traceId = (String) request.getAttribute(ProcessRequestAttributes.REQUEST_ID);
        if (traceId == null || traceId.isBlank()) {
            traceId = IdGenerator.uuid();
        }

        ThirdPartyApp logApp = resolveAppForAccessLog(request, normalizedPath);

        String uri = request.getRequestURI();
        String method = request.getMethod();
        // Built from the method and the raw URI, then cut to 64 characters, e.g. "POST
        // /internal/process/...".
        String apiCode = truncate(method + " " + uri, MAX_API_CODE);
        String apiName = buildApiName(handlerMethod);
        apiName = truncate(apiName, MAX_API_NAME);

        String requestParams = buildRequestParams(request);
        requestParams = truncate(requestParams, MAX_REQUEST_PARAMS);

        int responseStatus = response.getStatus();
        // Success needs no exception and a status from 1 to 399. A handler that sets 500 without
        // throwing, or a status of 0, is logged as FAIL.
        boolean success = ex == null && responseStatus > 0 && responseStatus < 400;
        String status = success ? "SUCCESS" : "FAIL";
        String responseMsg = truncate(buildResponseMsg(responseStatus), MAX_RESPONSE_MSG);
        // Stays null when the exception carries no message.
        String errorMsg = ex != null ? truncate(ex.getMessage(), MAX_ERROR_MSG) : null;

        ThirdPartyAccessLog row = ThirdPartyAccessLog.builder()
                .traceId(traceId)
                .appId(logApp != null ? logApp.getAppId() : null)
                .appName(logApp != null ? logApp.getAppName() : null)
                .apiCode(apiCode)
                .apiName(apiName)
                .requestMethod(method)
                .requestUrl(truncate(uri, MAX_REQUEST_URL))
                .requestParams(requestParams)
                .responseCode(responseStatus > 0 ? responseStatus : null)
                .responseMsg(responseMsg)
                .durationMs(duration)
                .clientIp(HttpRequestClientIp.resolve(request))
                .status(status)
                .errorMsg(errorMsg)
                .accessTime(LocalDateTime.now())
                .build();

        // Runs inside afterCompletion on the request thread, one row per logged request.
        thirdPartyAccessLogService.save(row);
    }

    /**
     * 优先使用请求属性中已解析的 {@code apiClient}；否则依次从 query 参数、JSON body、
     * {@code /third-party-app/{appId}} 路径按 appId/appName 解析。
     */
    private ThirdPartyApp resolveAppForAccessLog(HttpServletRequest request, String normalizedPath) {
        // An app already stored on the request wins over every lookup below.
        Object attr = request.getAttribute(ProcessRequestAttributes.THIRD_PARTY_APP);
        if (attr instanceof ThirdPartyApp app) {
            return app;
        }
        // The camelCase parameter wins over snake_case. An unknown id falls through to the name
        // lookup instead of stopping.
        String qpAppId = firstNonBlank(request.getParameter("appId"), request.getParameter("app_id"));
        if (StringUtils.isNotBlank(qpAppId)) {
            ThirdPartyApp row = thirdPartyAppMapper.selectByAppId(qpAppId.trim());
            if (row != null) {
                return row;
            }
        }
        String qpAppName = firstNonBlank(request.getParameter("appName"), request.getParameter("app_name"));
        if (StringUtils.isNotBlank(qpAppName)) {
            // LIMIT 1 picks a single row when several apps share a name.
            ThirdPartyApp row = thirdPartyAppMapper.selectOne(new LambdaQueryWrapper<ThirdPartyApp>()
                    .eq(ThirdPartyApp::getAppName, qpAppName.trim())
                    .last("LIMIT 1"));
            if (row != null) {
                return row;
            }
        }
        ThirdPartyApp fromJson = tryResolveAppFromJsonBody(request);
        if (fromJson != null) {
            return fromJson;
        }
        String pathAppId = extractAppIdFromThirdPartyAppDetailPath(normalizedPath);
        if (StringUtils.isNotBlank(pathAppId)) {
            ThirdPartyApp row = thirdPartyAppMapper.selectByAppId(pathAppId.trim());
            if (row != null) {
                return row;
            }
            // 接口路径上有 appId，即使库中未查到也能落库，避免一律 NULL
            return ThirdPartyApp.builder().appId(pathAppId.trim()).appName(null).build();
        }
        // With no source, the row is saved with null appId and appName.
        return null;
    }

    /**
     * Returns the value as given, untrimmed; callers trim before querying.
     */
    private static String firstNonBlank(String a, String b) {
        if (StringUtils.isNotBlank(a)) {
            return a;
        }
        if (StringUtils.isNotBlank(b)) {
            return b;
        }
        return null;
    }

    private ThirdPartyApp tryResolveAppFromJsonBody(HttpServletRequest request) {
        // The wrapper only holds the bytes the handler has already read, so an unread body is
        // empty here.
        if (!(request instanceof ContentCachingRequestWrapper wrapper)) {
            return null;
        }
        String rawCt = request.getContentType();
        if (rawCt == null || !rawCt.toLowerCase(Locale.ROOT).contains("json")) {
            return null;
        }
        byte[] content = wrapper.getContentAsByteArray();
        // Bodies over 200,000 bytes are not parsed, which caps the cost of app resolution.
        if (content == null || content.length == 0 || content.length > MAX_JSON_BODY_FOR_APP_RESOLVE) {
            return null;
        }
        // Always decoded as UTF-8, whatever charset the request declares.
        String text = new String(content, StandardCharsets.UTF_8).trim();
        if (!text.startsWith("{")) {
            return null;
        }
        try {
            JSONObject o = JSON.parseObject(text);
            if (o == null) {
                return null;
            }
            // Fields at the root are tried first, then a nested "params" object, e.g.
            // {"params":{"appId":"x"}}.
            ThirdPartyApp fromRoot = resolveAppFromJsonObject(o);
            if (fromRoot != null) {
                return fromRoot;
            }
            JSONObject params = o.getJSONObject("params");
            if (params == null) {
                return null;
            }
            return resolveAppFromJsonObject(params);
        } catch (Exception e) {
            return null;
        }
    }

    private ThirdPartyApp resolveAppFromJsonObject(JSONObject o) {
        if (o == null) {
            return null;
        }
        String aid = firstNonBlank(o.getString("appId"), o.getString("app_id"));
        if (StringUtils.isNotBlank(aid)) {
            ThirdPartyApp row = thirdPartyAppMapper.selectByAppId(aid.trim());
            if (row != null) {
                return row;
            }
        }
        String aname = firstNonBlank(o.getString("appName"), o.getString("app_name"));
        if (StringUtils.isNotBlank(aname)) {
            // Unlike the id lookup, a name miss returns null directly instead of falling further.
            return thirdPartyAppMapper.selectOne(new LambdaQueryWrapper<ThirdPartyApp>()
                    .eq(ThirdPartyApp::getAppName, aname.trim())
                    .last("LIMIT 1"));
        }
        return null;
    }

    /**
     * 从单段路径 {@code .../third-party-app/{appId}} 解析（query、access-log 除外）。
     */
    private static String extractAppIdFromThirdPartyAppDetailPath(String path) {
        if (!path.startsWith(THIRD_PARTY_APP_PREFIX)) {
            return null;
        }
        String rest = path.substring(THIRD_PARTY_APP_PREFIX.length());
        if (rest.isEmpty() || rest.contains("/")) {
            return null;
        }
        // ".../third-party-app/app123" gives "app123"; the "query" and "access-log" segments are
        // not app ids.
        if ("query".equals(rest) || "access-log".equals(rest)) {
            return null;
        }
        return rest;
    }

    private static String buildApiName(HandlerMethod handlerMethod) {
        Operation op = handlerMethod.getMethodAnnotation(Operation.class);
        if (op != null && op.summary() != null && !op.summary().isBlank()) {
            // With an Operation summary the name looks like "AppController.create — Create app";
            // otherwise the suffix is left off.
            return handlerMethod.getBeanType().getSimpleName() + "." + handlerMethod.getMethod().getName() + " — " + op.summary();
        }
        return handlerMethod.getBeanType().getSimpleName() + "." + handlerMethod.getMethod().getName();
    }

    /**
     * 拼接 query string 与已缓存的请求体（换行分隔），两者皆无时返回 null。
     */
    private static String buildRequestParams(HttpServletRequest request) {
        String qs = request.getQueryString();
        boolean hasQs = qs != null && !qs.isBlank();
        String body = extractCachedRequestBody(request);
        boolean hasBody = body != null && !body.isBlank();
        if (!hasQs && !hasBody) {
            return null;
        }
        if (!hasBody) {
            return qs;
        }
        if (!hasQs) {
            return body;
        }
        // Both parts are joined with a newline, e.g. "a=1\n{\"k\":2}".
        return qs + "\n" + body;
    }

    /**
     * 读 {@link ContentCachingRequestWrapper} 已缓存的 body；multipart 不记录；
     * 二进制类 Content-Type 不转字符串，只记字节数。
     */
    private static String extractCachedRequestBody(HttpServletRequest request) {
        if (!(request instanceof ContentCachingRequestWrapper wrapper)) {
            return null;
        }
        byte[] content = wrapper.getContentAsByteArray();
        if (content == null || content.length == 0) {
            return null;
        }
        String rawCt = wrapper.getContentType();
        String ct = rawCt != null ? rawCt.toLowerCase(Locale.ROOT) : "";
        // Parameters are dropped before comparing, so "application/json; charset=UTF-8" gives
        // "application/json". A missing type gives "" and is decoded as text.
        String baseCt = ct.split(";")[0].trim();
        if (baseCt.startsWith("multipart/")) {
            return null;
        }
        if (baseCt.startsWith("image/") || baseCt.startsWith("video/") || baseCt.startsWith("audio/")
                || "application/octet-stream".equals(baseCt)) {
            // Only a placeholder with the byte count is stored, e.g. "[binary body 2048 bytes]".
            return "[binary body " + content.length + " bytes]";
        }
        Charset charset = StandardCharsets.UTF_8;
        String enc = wrapper.getCharacterEncoding();
        // A declared, supported encoding overrides the UTF-8 default.
        if (enc != null && Charset.isSupported(enc)) {
            charset = Charset.forName(enc);
        }
        return new String(content, charset);
    }

    /** 写 HTTP 状态行摘要。 */
    private static String buildResponseMsg(int status) {
        // A status of 0 or below gives null, matching the null responseCode.
        return status > 0 ? "HTTP " + status : null;
    }

    private static String truncate(String s, int max) {
        if (s == null) {
            return null;
        }
        // Counts Java chars: with max 64, a 100-char string keeps its first 64.
        return s.length() <= max ? s : s.substring(0, max);
    }
}
