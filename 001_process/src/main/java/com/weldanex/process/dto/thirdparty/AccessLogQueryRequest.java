/*
 * Paged access-log filter bound from query parameters.
 */
package com.weldanex.process.dto.thirdparty;

import com.weldanex.common.dto.PageQuery;

import java.time.LocalDateTime;

import org.springframework.format.annotation.DateTimeFormat;

import lombok.Getter;
import lombok.Setter;

/**
 * 访问日志分页查询（GET 查询参数）
 */
@Getter
@Setter
public class AccessLogQueryRequest extends PageQuery {

    private String appId;
    private String apiName;
    /** SUCCESS / FAIL */
    private String status;

    /**
     * DateTimeFormat controls query-parameter binding, so startTime and endTime must put a space
     * between date and time. FlexibleLocalDateTimeDeserializer is a Jackson deserializer and plays
     * no part in binding query parameters.
     */
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private LocalDateTime startTime;

    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private LocalDateTime endTime;
}
