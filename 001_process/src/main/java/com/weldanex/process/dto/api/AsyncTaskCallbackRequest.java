/*
 * Body that reports a finished async task. Its times are in milliseconds, unlike the LocalDateTime
 * fields of ProcessTask, so converting them needs a time zone.
 */
package com.weldanex.process.dto.api;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 异步任务完成回调请求体（时间为毫秒时间戳）
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AsyncTaskCallbackRequest {

    private String taskId;
    private String status;
    private String abilityCode;
    private Map<String, Object> result;
    private String errorMessage;
    private Long durationMs;
    private Long createTime;
    private Long endTime;
}
