/*
 * Wire form of an operation log that OperationLogFeignClient posts. Its fourteen fields match
 * OperationLogRecord one for one and OperationLogMappers copies them across, so a field added here
 * must also be added there and in the mapper.
 */
package com.weldanex.api.dto;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 写入 med-operation-log 的操作日志
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OperationLogDTO {

    private String title;
    private String businessType;
    private String method;
    private String requestMethod;
    private String requestUrl;
    private String operIp;
    private String operParam;
    private String jsonResult;
    /** SUCCESS / FAIL */
    private String status;
    private String errorMsg;
    /** 耗时（毫秒） */
    private Long costTime;
    private LocalDateTime operTime;
    private String operUserId;
    private String operName;
}
