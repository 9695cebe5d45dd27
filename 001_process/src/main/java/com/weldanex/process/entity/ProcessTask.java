/*
 * MyBatis-Plus entity for process_task, one row per asynchronous ability call. The database
 * assigns id, while taskId is a separate string of the kind the async task DTOs carry. params and
 * result hold JSON text.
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
 * 异步处理任务实体
 */
@TableName("process_task")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ProcessTask {

    @TableId(type = IdType.AUTO)
    private Long id;

    @TableField("task_id")
    private String taskId;

    @TableField("ability_code")
    private String abilityCode;

    @TableField("call_mode")
    private String callMode;

    /** 请求参数 JSON */
    @TableField("params")
    private String params;

    /** PENDING / RUNNING / SUCCESS / FAILED / CANCELLED */
    @TableField("status")
    private String status;

    @TableField("callback_url")
    private String callbackUrl;

    @TableField("caller_service")
    private String callerService;

    @TableField("caller_ip")
    private String callerIp;

    /** 结果 JSON */
    @TableField("result")
    private String result;

    @TableField("error_message")
    private String errorMessage;

    /**
     * retryCount and maxRetry are boxed Integers, so a row can hold null for either, and nothing
     * in this class compares them.
     */
    @TableField("retry_count")
    private Integer retryCount;

    @TableField("max_retry")
    private Integer maxRetry;

    @TableField("start_time")
    private LocalDateTime startTime;

    @TableField("end_time")
    private LocalDateTime endTime;

    /**
     * durationMs is a column of its own, and this class does not derive it from startTime and
     * endTime.
     */
    @TableField("duration_ms")
    private Long durationMs;

    @TableField("create_time")
    private LocalDateTime createTime;

    @TableField("update_time")
    private LocalDateTime updateTime;
}
