/*
 * Maps one row of the third_party_access_log table as a MyBatis-Plus entity, recording one call to
 * an interface: request details, response outcome, duration, client address and time. Lombok
 * generates the accessors, constructors and builder, and nothing here fills the fields.
 */
package com.weldanex.process.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.time.LocalDateTime;

/**
 * Builder needs an all-arguments constructor, and declaring the no-arguments one (used when
 * mapping query rows) suppresses the implicit one, so both are listed.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@TableName("third_party_access_log")
@Builder
//访问日志实体类
public class ThirdPartyAccessLog {
    /**
     * The database assigns the key on insert, so leave it null when building a new entry.
     */
    @TableId(type = IdType.AUTO)
    private Long id;                    // ID

    @TableField("trace_id")
    private String traceId;             // 追踪ID

    @TableField("app_id")
    private String appId;               // 调用方应用ID

    @TableField("app_name")
    private String appName;             // 应用名称

    @TableField("api_code")
    private String apiCode;             // 接口编码

    @TableField("api_name")
    private String apiName;             // 接口名称

    @TableField("request_method")
    private String requestMethod;       // 请求方法

    @TableField("request_url")
    private String requestUrl;          // 请求URL

    @TableField("request_params")
    private String requestParams;       // 请求参数

    @TableField("response_code")
    private Integer responseCode;       // 响应码

    @TableField("response_msg")
    private String responseMsg;         // 响应消息

    @TableField("duration_ms")
    private Long durationMs;            // 耗时(毫秒)

    @TableField("client_ip")
    private String clientIp;            // 客户端IP

    @TableField("status")
    private String status;              // 状态

    @TableField("error_msg")
    private String errorMsg;            // 错误信息

    /**
     * LocalDateTime carries no time zone, so the stored value depends on the writer's clock.
     */
    @TableField("access_time")
    private LocalDateTime accessTime;   // 访问时间
}
