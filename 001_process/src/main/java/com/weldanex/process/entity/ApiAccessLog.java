/*
 * Maps one row of the api_access_log table through MyBatis-Plus, while Lombok generates accessors,
 * both constructors and a builder. A row describes one API call: who made it, what was requested,
 * and how and when it was answered.
 */
package com.weldanex.process.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * API接口访问日志实体类
 */
@TableName("api_access_log")
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class ApiAccessLog {

    /**
     * Filled by the database's auto-increment, so it is left null when a new row is built for
     * insert.
     */
    @TableId(type = IdType.AUTO)
    private Long id;

    @TableField("app_key")
    private String appKey;

    @TableField("client_name")
    private String clientName;

    @TableField("request_path")
    private String requestPath;

    @TableField("http_method")
    private String httpMethod;

    /**
     * 请求参数快照
     */
    @TableField("request_params")
    private String requestParams;

    @TableField("client_ip")
    private String clientIp;

    @TableField("user_agent")
    private String userAgent;

    /**
     * Boxed types let an unset status or duration stay null instead of defaulting to zero.
     */
    @TableField("response_status")
    private Integer responseStatus;

    @TableField("response_time")
    private LocalDateTime responseTime;

    /**
     * 响应耗时（毫秒）
     */
    @TableField("duration_ms")
    private Long durationMs;

    @TableField("request_id")
    private String requestId;

    @TableField("create_time")
    private LocalDateTime createTime;
}
