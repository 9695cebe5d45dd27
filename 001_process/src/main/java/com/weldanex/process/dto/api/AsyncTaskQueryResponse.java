/*
 * Status of a queried task. result is a free-form map, and errorMsg is a top-level field apart
 * from any errorMessage entry inside that map.
 */
package com.weldanex.process.dto.api;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 异步任务查询响应
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AsyncTaskQueryResponse {

    private String taskId;
    private String status;
    /** progress、resultFileUrl、errorMessage */
    private Map<String, Object> result;
    private String errorMsg;
}
