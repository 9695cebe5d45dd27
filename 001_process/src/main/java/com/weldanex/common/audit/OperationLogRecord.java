/*
 * Service-side form of an operation log, passed to an OperationLogSink. OperationLogMappers.toDto
 * copies it field for field into OperationLogDTO.
 */
package com.weldanex.common.audit;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 一条操作日志
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OperationLogRecord {

    private String title;
    private String businessType;
    /** 类名.方法名() */
    private String method;
    private String requestMethod;
    private String requestUrl;
    private String operIp;
    /** 请求参数 JSON（不含文件/流） */
    private String operParam;
    /** 返回结果 JSON（文件下载不记录） */
    private String jsonResult;
    /** SUCCESS / FAIL */
    private String status;
    private String errorMsg;
    /** 耗时（毫秒） */
    private Long costTime;
    /**
     * operTime is a LocalDateTime with no zone, so it reads as local time in whatever zone
     * produced it.
     */
    private LocalDateTime operTime;
    private String operUserId;
    private String operName;
}
