/*
 * Holds one access-log record of an API call: the calling app, the target interface, request and
 * response details, status and error, duration and access time. Lombok generates accessors,
 * equals/hashCode, a builder and both constructors, so the record can be built fluently or filled
 * through the no-arg constructor.
 */
package com.weldanex.process.dto.thirdparty;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AccessLogVO {

    /**
     * Boxed Long, so it stays null when the builder leaves it unset.
     */
    private Long id;
    /** 请求唯一标识 */
    private String traceId;
    /** APPID */
    private String appId;
    /** 应用名称 */
    private String appName;
    /** 接口编码 */
    private String apiCode;
    /** 接口名称 */
    private String apiName;
    /** HTTP方法 */
    private String requestMethod;
    /** 请求路径 */
    private String requestUrl;
    /** 请求参数 */
    private String requestParams;
    /** 响应状态码 */
    private Integer responseCode;
    /** 响应消息 */
    private String responseMsg;
    /** 请求耗时(ms) */
    private Long durationMs;
    /** 客户端IP */
    private String clientIp;
    /** 状态 */
    private String status;
    /** 错误信息 */
    private String errorMsg;
    /** 访问时间 */
    private LocalDateTime accessTime;
}
