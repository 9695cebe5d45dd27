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
 * 服务调用日志实体类
 *
 * 记录对外服务能力的调用日志
 *
 * <p>功能说明：</p>
 * <ul>
 *   <li>记录调用方信息</li>
 *   <li>记录请求参数和响应结果</li>
 *   <li>记录性能指标（耗时、状态码）</li>
 * </ul>
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@TableName("service_call_log")
public class ServiceCallLog {

    /**
     * 主键ID（自动递增）
     */
    @TableId(type = IdType.AUTO)
    private Long id;

    /**
     * 日志唯一ID
     */
    @TableField("log_id")
    private String logId;

    /**
     * 关联任务ID
     */
    @TableField("task_id")
    private String taskId;

    /**
     * 服务码
     */
    @TableField("ability_code")
    private String abilityCode;

    /**
     * 调用方类型
     */
    @TableField("caller_type")
    private String callerType;

    /**
     * 调用方ID
     */
    @TableField("caller_id")
    private String callerId;

    /**
     * 调用方IP
     */
    @TableField("caller_ip")
    private String callerIp;

    /**
     * 请求参数
     */
    @TableField("request_params")
    private String requestParams;

    /**
     * 响应状态
     */
    @TableField("response_status")
    private Integer responseStatus;

    /**
     * 响应结果摘要
     */
    @TableField("response_result")
    private String responseResult;

    /**
     * 耗时(毫秒)
     */
    @TableField("duration_ms")
    private Long durationMs;

    /**
     * 错误信息
     */
    @TableField("error_message")
    private String errorMessage;

    /**
     * 创建时间
     */
    @TableField("create_time")
    private LocalDateTime createTime;
}
