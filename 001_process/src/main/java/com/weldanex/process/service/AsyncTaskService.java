/*
 * Contract for asynchronous tasks: a request is submitted for a response, and the task is later
 * queried or cancelled by its id.
 */
package com.weldanex.process.service;

import com.weldanex.process.dto.api.AsyncTaskQueryResponse;
import com.weldanex.process.dto.api.AsyncTaskSubmitRequest;
import com.weldanex.process.dto.api.AsyncTaskSubmitResponse;
import com.weldanex.process.entity.ProcessTask;

public interface AsyncTaskService {

    AsyncTaskSubmitResponse submitTask(AsyncTaskSubmitRequest request);

    AsyncTaskQueryResponse queryTask(String taskId);

    void cancelTask(String taskId);

    /**
     * 执行异步任务
     */
    void executeTask(ProcessTask task);
}
