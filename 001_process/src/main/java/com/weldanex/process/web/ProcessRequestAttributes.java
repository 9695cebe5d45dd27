package com.weldanex.process.web;

/**
 * med-process HTTP 请求作用域属性键（由拦截器写入 {@link jakarta.servlet.http.HttpServletRequest}）。
 */
public final class ProcessRequestAttributes {

    /** {@code ThirdPartyApp}：第三方鉴权通过后的应用实体 */
    public static final String THIRD_PARTY_APP = "apiClient";
    /** String：链路 ID / 请求 ID */
    public static final String REQUEST_ID = "requestId";
    /** Long：本进程内请求开始时间（毫秒） */
    public static final String REQUEST_START_MS = "requestStartTime";
    /** Boolean：为 true 时本次请求不写入第三方访问日志 */
    public static final String SKIP_THIRD_PARTY_ACCESS_LOG = "_skipThirdPartyAccessLog";
    /** Long：{@link ProcessAccessLoggingInterceptor} 在 preHandle 记录的时刻（毫秒），用于统计耗时 */
    public static final String ACCESS_LOG_START_MS = "_accessLogStartMs";

    private ProcessRequestAttributes() {
    }
}
