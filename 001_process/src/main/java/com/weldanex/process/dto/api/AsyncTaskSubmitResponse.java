/*
 * Returned on submission: the task ID to poll with and the task's status at that moment.
 */
package com.weldanex.process.dto.api;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 异步任务提交响应
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AsyncTaskSubmitResponse {

    private String taskId;
    private String status;
}
