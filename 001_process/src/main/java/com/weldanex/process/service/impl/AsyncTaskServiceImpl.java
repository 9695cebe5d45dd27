/*
 * Accepts asynchronous processing requests, stores each one as a PENDING task row, and after the
 * transaction commits hands it to one of three dispatch paths chosen by configuration: a RabbitMQ
 * message, an HTTP call to the service's own internal execute endpoint, or a thread pool. The HTTP
 * and thread paths, and the thread fallback used when MQ is unavailable, end in the private
 * executeTask. It skips cancelled tasks, marks the row RUNNING, runs the work, writes SUCCESS,
 * PENDING-for-retry or FAILED, and saves a call log. On success with a callback URL it also posts
 * the outcome to that URL. Status writes during execution use a conditional update, so a
 * cancellation written by cancelTask is not overwritten. Query and cancel read the same rows by
 * task id.
 */
package com.weldanex.process.service.impl;

import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.weldanex.common.result.BizException;
import com.weldanex.common.result.ErrorCode;
import com.weldanex.common.result.Result;
import com.weldanex.common.util.IdGenerator;
import com.weldanex.process.auth.ProcessInternalAuthProperties;
import com.weldanex.process.config.ProcessAsyncProperties;
import com.weldanex.process.constant.ProcessConstants;
import com.weldanex.process.dto.api.AsyncTaskCallbackRequest;
import com.weldanex.process.dto.api.AsyncTaskQueryResponse;
import com.weldanex.process.dto.api.AsyncTaskSubmitRequest;
import com.weldanex.process.dto.api.AsyncTaskSubmitResponse;
import com.weldanex.process.engine.ProcessEngine;
import com.weldanex.process.entity.ProcessTask;
import com.weldanex.process.entity.ServiceAbility;
import com.weldanex.process.entity.ServiceCallLog;
import com.weldanex.process.mapper.ProcessTaskMapper;
import com.weldanex.process.mapper.ServiceAbilityMapper;
import com.weldanex.process.service.AsyncTaskService;
import com.weldanex.process.service.ServiceCallLogService;
import com.weldanex.process.util.FormatAbilityCodeResolver;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.function.Supplier;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.util.StringUtils;
import org.springframework.web.client.RestTemplate;

/**
 * 异步任务服务实现
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class AsyncTaskServiceImpl implements AsyncTaskService {
    
    private final ProcessTaskMapper processTaskMapper;
    private final ServiceAbilityMapper serviceAbilityMapper;
    private final ServiceCallLogService serviceCallLogService;
    private final ProcessEngine processEngine;
    private final ObjectMapper objectMapper;
    private final ProcessAsyncProperties asyncProperties;
    private final ProcessInternalAuthProperties internalAuthProperties;

    /**
     * Optional dependency that stays null when no RabbitTemplate bean exists; publishToMq then
     * falls back to the thread pool.
     */
    @Autowired(required = false)
    private RabbitTemplate rabbitTemplate;

    /**
     * Runs thread-mode work, HTTP-mode work and every success callback, so callbacks share threads
     * with task execution.
     */
    @Autowired
    @Qualifier("processCallbackExecutor")
    private Executor processCallbackExecutor;

    /**
     * Used for all three outbound HTTP calls: the internal self-call, third-party ability URLs and
     * callback URLs.
     */
    @Autowired
    @Qualifier("processRestTemplate")
    private RestTemplate processRestTemplate;
    
    /**
     * Runs in one transaction: a missing or non-ENABLED ability throws before anything is written,
     * and because dispatch is hooked to commit, a rollback after the insert means no dispatch. The
     * returned status is always PENDING, since dispatch only starts after this method returns and
     * commits.
     */
    @Override
    @Transactional
    public AsyncTaskSubmitResponse submitTask(AsyncTaskSubmitRequest request) {
        // 解析 abilityCode：优先用 abilityCode，为空时从 sourceFormat+targetFormat 反查
        String abilityCode = resolveAbilityCode(request);

        // 验证服务能力是否存在
        ServiceAbility ability = serviceAbilityMapper.selectByAbilityCode(abilityCode);
        if (ability == null) {
            throw new BizException(ErrorCode.PARAM_ERROR, "Ability not found: " + abilityCode);
        }

        // Status must equal ENABLED exactly; any other value, including null, is rejected as
        // SERVICE_DOWN.
        if (!"ENABLED".equals(ability.getStatus())) {
            throw new BizException(ErrorCode.SERVICE_DOWN, "Ability is not available: " + abilityCode);
        }

        // 创建任务
        String taskId = IdGenerator.taskId();
        // retryCount starts at 0 against the MAX_RETRY_COUNT ceiling checked in executeTask; null
        // params are stored as null by toJson.
        ProcessTask task = ProcessTask.builder()
                .taskId(taskId)
                .abilityCode(abilityCode)
                .callMode("ASYNC")
                .params(toJson(request.getParams()))
                .status("PENDING")
                .callbackUrl(request.getCallbackUrl())
                .retryCount(0)
                .maxRetry(ProcessConstants.MAX_RETRY_COUNT)
                .createTime(LocalDateTime.now())
                .updateTime(LocalDateTime.now())
                .build();

        processTaskMapper.insert(task);

        // 根据配置的模式分发任务
        dispatchAsyncTask(task);

        return AsyncTaskSubmitResponse.builder()
                .taskId(taskId)
                .status(task.getStatus())
                .build();
    }
    
    /**
     * 解析 abilityCode
     * 优先使用请求中显式传入的 abilityCode，为空时从 sourceFormat+targetFormat 自动匹配
     */
    private String resolveAbilityCode(AsyncTaskSubmitRequest request) {
        // An explicit abilityCode wins even when formats are also given; a blank or
        // whitespace-only code counts as absent.
        if (StringUtils.hasText(request.getAbilityCode())) {
            return request.getAbilityCode();
        }
        String resolved = FormatAbilityCodeResolver.resolve(
                request.getSourceFormat(), request.getTargetFormat());
        // A null from the resolver becomes an IllegalArgumentException rather than a BizException.
        if (resolved == null) {
            throw new IllegalArgumentException(
                    "Cannot resolve abilityCode: either abilityCode or sourceFormat+targetFormat must be provided");
        }
        return resolved;
    }

    /**
     * 根据配置的模式分发异步任务
     */
    private void dispatchAsyncTask(ProcessTask task) {
        // 提交后再分发：否则执行方可能读不到、改不到尚未提交的任务行（MQ 消费者会确认丢弃消息，线程执行的结果会丢失）
        TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
            // Mode check order is MQ first, then Feign, then the thread pool as the default when
            // neither flag is set.
            @Override
            public void afterCommit() {
                if (asyncProperties.isMqMode()) {
                    publishToMq(task);
                } else if (asyncProperties.isFeignMode()) {
                    dispatchViaFeign(task);
                } else {
                    dispatchViaThread(task);
                }
            }
        });
    }

    /**
     * 线程池模式：提交到线程池异步执行
     */
    private void dispatchViaThread(ProcessTask task) {
        // Exceptions are only logged; the task row keeps whatever status executeTask last wrote.
        processCallbackExecutor.execute(() -> {
            try {
                executeTask(task);
            } catch (Exception e) {
                log.error("Thread-based async execution failed, taskId={}", task.getTaskId(), e);
            }
        });
        log.info("Async task dispatched to thread pool, taskId={}", task.getTaskId());
    }

    /**
     * Feign 模式：通过 HTTP 自调用内部执行接口分发任务，失败时直接执行
     */
    private void dispatchViaFeign(ProcessTask task) {
        processCallbackExecutor.execute(() -> {
            try {
                String url = buildSelfCallUrl("/internal/process/execute");

                Map<String, Object> requestBody = new HashMap<>();
                requestBody.put("abilityCode", task.getAbilityCode());
                if (task.getParams() != null) {
                    try {
                        // Stored params are parsed back into a map so the internal endpoint
                        // receives a JSON object; unparsable params are replaced by an empty map
                        // instead of failing the dispatch.
                        Map<String, Object> params = objectMapper.readValue(task.getParams(), Map.class);
                        requestBody.put("params", params);
                    } catch (JsonProcessingException e) {
                        requestBody.put("params", Map.of());
                    }
                }

                HttpHeaders headers = new HttpHeaders();
                headers.setContentType(MediaType.APPLICATION_JSON);

                // The bearer token is trimmed and sent only when internal protection is enabled.
                if (internalAuthProperties.isProtectionEnabled()) {
                    headers.setBearerAuth(internalAuthProperties.getBearerToken().trim());
                }

                HttpEntity<Map<String, Object>> entity = new HttpEntity<>(requestBody, headers);
                // A transport or HTTP error thrown here skips executeTask and lands in the
                // fallback below, which runs the ability locally.
                Result<Map<String, Object>> response = processRestTemplate.postForObject(url, entity, Result.class);
                log.info("Feign-based async task dispatched, taskId={}, response={}", task.getTaskId(),
                        response != null ? "received" : "null");
                // 自调用的应答交给任务，与 executeTask 一样记录成功/失败并回调
                executeTask(task, () -> {
                    // The remote endpoint has already done the work, so this supplier only turns
                    // its Result into the task outcome; a non-success Result is recorded as a
                    // failure carrying its message.
                    if (!response.isSuccess()) {
                        throw new BizException(ErrorCode.DOC_CONVERT_FAILED, response.getMsg());
                    }
                    return response.getData();
                });
            } catch (Exception e) {
                // Only exceptions that escape executeTask reach here, because executeTask catches
                // failures of the supplier itself and records them on the task.
                log.error("Feign-based async dispatch failed, taskId={}, falling back to direct execution",
                        task.getTaskId(), e);
                try {
                    executeTask(task);
                } catch (Exception ex) {
                    log.error("Fallback execution also failed, taskId={}", task.getTaskId(), ex);
                }
            }
        });
        log.info("Async task dispatched via Feign, taskId={}", task.getTaskId());
    }

    /**
     * 发布消息到 RabbitMQ 队列
     */
    private void publishToMq(ProcessTask task) {
        // A missing template and a publish error both fall back to the thread pool, so the task
        // still runs in-process.
        if (rabbitTemplate == null) {
            log.warn("RabbitTemplate not available, falling back to thread execution, taskId={}", task.getTaskId());
            dispatchViaThread(task);
            return;
        }
        try {
            // The message body is only the task id, sent to a fixed exchange with a fixed routing
            // key.
            rabbitTemplate.convertAndSend(
                    "process.task.exchange",
                    "process.task.submit",
                    task.getTaskId()
            );
            log.info("Async task published to MQ, taskId={}, abilityCode={}", task.getTaskId(), task.getAbilityCode());
        } catch (Exception e) {
            log.error("MQ publish failed, taskId={}, falling back to thread execution", task.getTaskId(), e);
            dispatchViaThread(task);
        }
    }

    /**
     * 构建自调用URL
     */
    private String buildSelfCallUrl(String path) {
        // Targets the local host on fixed port 8083 and appends the path as given.
        return "http://localhost:8083" + path;
    }
    
    @Override
    public AsyncTaskQueryResponse queryTask(String taskId) {
        ProcessTask task = processTaskMapper.selectByTaskId(taskId);
        if (task == null) {
            throw new BizException(ErrorCode.PARAM_ERROR, "Task not found: " + taskId);
        }
        
        // 根据状态设置进度和结果
        Map<String, Object> resultMap = new HashMap<>();
        // Progress comes from the status alone, not from how much work has been done.
        resultMap.put("progress", calculateProgress(task));
        resultMap.put("resultFileUrl", extractResultFileUrl(task));
        // A task's error message appears twice in the response: inside the result map and as
        // errorMsg.
        if (task.getErrorMessage() != null) {
            resultMap.put("errorMessage", task.getErrorMessage());
        }
        
        return AsyncTaskQueryResponse.builder()
                .taskId(task.getTaskId())
                .status(task.getStatus())
                .result(resultMap)
                .errorMsg(task.getErrorMessage())
                .build();
    }
    
    @Override
    @Transactional
    public void cancelTask(String taskId) {
        ProcessTask task = processTaskMapper.selectByTaskId(taskId);
        if (task == null) {
            throw new BizException(ErrorCode.PARAM_ERROR, "Task not found: " + taskId);
        }
        
        // 只有待执行或执行中的任务才能取消
        if ("PENDING".equals(task.getStatus()) || "RUNNING".equals(task.getStatus())) {
            // SUCCESS, FAILED and CANCELLED tasks are left unchanged and the call returns
            // silently, so cancelling twice does nothing the second time. A RUNNING task is not
            // interrupted; executeTask detects the CANCELLED row through its guarded update.
            task.setStatus("CANCELLED");
            task.setEndTime(LocalDateTime.now());
            task.setUpdateTime(LocalDateTime.now());
            // updateById writes unconditionally by primary key, unlike the status-guarded updates
            // in executeTask.
            processTaskMapper.updateById(task);
            log.info("Task cancelled: {}", taskId);
        }
    }
    
    @Override
    @Async("processTaskExecutor")
    @Transactional
    public void executeTask(ProcessTask task) {
        // Wraps doExecute as the work, so local execution and the HTTP path share the same status,
        // log and callback handling.
        executeTask(task, () -> doExecute(task));
    }

    /** 执行 work，记录任务成功/失败与调用日志，成功时回调 */
    private void executeTask(ProcessTask task, Supplier<Map<String, Object>> work) {
        // 分发后已被取消的任务不再执行
        ProcessTask stored = processTaskMapper.selectByTaskId(task.getTaskId());
        // A missing row does not stop execution; only a stored CANCELLED status does.
        if (stored != null && "CANCELLED".equals(stored.getStatus())) {
            log.info("Task already cancelled, taskId={}, skipping", task.getTaskId());
            return;
        }
        long startTime = System.currentTimeMillis();

        // 创建调用日志
        ServiceCallLog callLog = new ServiceCallLog();
        callLog.setLogId(IdGenerator.uuid());
        callLog.setTaskId(task.getTaskId());
        callLog.setAbilityCode(task.getAbilityCode());
        // Whether callerService is present alone decides INTERNAL versus EXTERNAL.
        callLog.setCallerType(task.getCallerService() != null ? "INTERNAL" : "EXTERNAL");
        callLog.setCallerId(task.getCallerService());  // 从 callerService 字段获取
        callLog.setCallerIp(task.getCallerIp());
        callLog.setRequestParams(task.getParams());
        
        try {
            // 更新状态为执行中
            task.setStatus("RUNNING");
            task.setStartTime(LocalDateTime.now());
            task.setUpdateTime(LocalDateTime.now());
            // If the row was cancelled between the check above and here, this update matches
            // nothing, but the work still runs and the later guarded update keeps the row
            // cancelled.
            updateUnlessCancelled(task);
            
            // 执行任务
            Map<String, Object> result = work.get();
            
            // 更新任务成功状态
            task.setStatus("SUCCESS");
            // A result that cannot be serialised is stored as null while the status is still
            // SUCCESS.
            task.setResult(toJson(result));
            task.setEndTime(LocalDateTime.now());
            task.setDurationMs(System.currentTimeMillis() - startTime);
            task.setUpdateTime(LocalDateTime.now());
            // The guarded update returns false when the row became CANCELLED meanwhile, so none of
            // the SUCCESS fields are persisted.
            if (!updateUnlessCancelled(task)) {
                // 执行期间被取消：保持取消状态，不回调
                task.setStatus("CANCELLED");
            }
            
            // The call log records 200 for any success, whatever HTTP status the work itself saw.
            callLog.setResponseStatus(200);
            callLog.setResponseResult(toJson(result));
            callLog.setDurationMs(System.currentTimeMillis() - startTime);
            
        } catch (Exception e) {
            log.error("Task execution failed, taskId={}", task.getTaskId(), e);
            
            // 更新任务失败状态
            task.setErrorMessage(e.getMessage());
            task.setEndTime(LocalDateTime.now());
            task.setDurationMs(System.currentTimeMillis() - startTime);
            task.setUpdateTime(LocalDateTime.now());
            
            // 检查是否需要重试
            if (task.getRetryCount() + 1 < task.getMaxRetry()) {
                task.setRetryCount(task.getRetryCount() + 1);
                task.setStatus("PENDING");
                log.info("Task scheduled for retry, taskId={}, retryCount={}", 
                    task.getTaskId(), task.getRetryCount());
            } else {
                task.setStatus("FAILED");
            }
            
            // The result is ignored here: a cancelled row stays cancelled, and no callback follows
            // because the status is not SUCCESS.
            updateUnlessCancelled(task);
            
            callLog.setResponseStatus(500);
            callLog.setErrorMessage(e.getMessage());
            callLog.setDurationMs(System.currentTimeMillis() - startTime);
        } finally {
            // The finally block saves the call log on both paths, so every attempt that passes the
            // cancel check leaves one log row.
            callLog.setCreateTime(LocalDateTime.now());
            serviceCallLogService.saveLog(callLog);
        }
        
        // 发送回调通知
        if ("SUCCESS".equals(task.getStatus()) && task.getCallbackUrl() != null) {
            // Callbacks fire only for SUCCESS; failed or retry-pending tasks do not notify their
            // callback URL.
            processCallbackExecutor.execute(() -> sendCallback(task));
        }
    }
    
    /** 按 taskId 更新任务，已取消的任务不被覆盖；返回是否更新 */
    private boolean updateUnlessCancelled(ProcessTask task) {
        // Matches on taskId with status not CANCELLED and returns true when at least one row
        // changed; a row cancelled mid-run yields 0 rows and false.
        return processTaskMapper.update(task, new LambdaUpdateWrapper<ProcessTask>()
                .eq(ProcessTask::getTaskId, task.getTaskId()).ne(ProcessTask::getStatus, "CANCELLED")) > 0;
    }

    /**
     * 实际执行任务
     */
    private Map<String, Object> doExecute(ProcessTask task) {
        // 查询服务能力
        ServiceAbility ability = serviceAbilityMapper.selectByAbilityCode(task.getAbilityCode());
        // The ability is re-read at execution time and may have been removed since submit; its
        // ENABLED status is not re-checked here. Routes are tried in order: an enabled third-party
        // URL, then a registered engine handler, then a placeholder result.
        if (ability == null) {
            throw new BizException(ErrorCode.PARAM_ERROR, "Ability not found: " + task.getAbilityCode());
        }
        
        // 检查是否有第三方API配置
        if (Boolean.TRUE.equals(ability.getThirdPartyEnabled()) && ability.getThirdPartyUrl() != null) {
            // 调用第三方API
            return callThirdParty(ability, task);
        }
        
        // 有对应处理器时使用 ProcessEngine 执行
        if (processEngine.hasHandler(task.getAbilityCode())) {
            // 解析参数
            Map<String, Object> params;
            try {
                // Null params become an empty map; malformed JSON raises JSON_PARSE_ERROR, which
                // executeTask records as a failure.
                params = task.getParams() != null 
                    ? objectMapper.readValue(task.getParams(), Map.class) 
                    : new HashMap<>();
            } catch (JsonProcessingException e) {
                throw new BizException(ErrorCode.JSON_PARSE_ERROR, "Failed to parse task params");
            }
            
            // 使用引擎执行
            return processEngine.execute(task.getAbilityCode(), params);
        }

        // 无对应处理器时返回默认结果
        Map<String, Object> result = new HashMap<>();
        // When neither route applies, the task still ends as SUCCESS with this two-entry
        // placeholder map.
        result.put("abilityCode", task.getAbilityCode());
        result.put("message", "Task completed (no specific handler)");
        return result;
    }
    
    /**
     * 调用第三方API
     */
    private Map<String, Object> callThirdParty(ServiceAbility ability, ProcessTask task) {
        try {
            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON);
            
            // The API key is added as a bearer Authorization header only when it is configured.
            if (ability.getThirdPartyApiKey() != null) {
                headers.set("Authorization", "Bearer " + ability.getThirdPartyApiKey());
            }
            
            Map<String, Object> body = new HashMap<>();
            body.put("abilityCode", task.getAbilityCode());
            // params stays the stored JSON text, so the third party receives it as a string value,
            // not as a nested object.
            body.put("params", task.getParams());
            
            HttpEntity<Map<String, Object>> entity = new HttpEntity<>(body, headers);
            
            Map<String, Object> response = processRestTemplate.postForObject(
                ability.getThirdPartyUrl(), 
                entity, 
                Map.class
            );
            
            // A null body becomes an empty map, which executeTask still treats as success.
            return response != null ? response : new HashMap<>();
            
        } catch (Exception e) {
            // Any exception from building or sending the request is wrapped as SERVICE_DOWN, with
            // the cause kept.
            throw new BizException(ErrorCode.SERVICE_DOWN, "Third-party API call failed: " + e.getMessage(), e);
        }
    }
    
    /**
     * 发送回调通知
     */
    private void sendCallback(ProcessTask task) {
        try {
            Map<String, Object> resultMap = null;
            try {
                // The stored JSON result is parsed back so the callback carries an object; a null
                // or unparsable result is sent as null.
                resultMap = task.getResult() != null ? objectMapper.readValue(task.getResult(), Map.class) : null;
            } catch (JsonProcessingException e) {
                // 结果无法解析时回调中不带结果
            }
            
            // createTime and endTime are LocalDateTime values converted to epoch milliseconds in
            // the JVM default zone, and null stays null.
            AsyncTaskCallbackRequest callback = AsyncTaskCallbackRequest.builder()
                    .taskId(task.getTaskId())
                    .status(task.getStatus())
                    .abilityCode(task.getAbilityCode())
                    .result(resultMap)
                    .errorMessage(task.getErrorMessage())
                    .durationMs(task.getDurationMs())
                    .createTime(task.getCreateTime() != null ? task.getCreateTime().atZone(ZoneId.systemDefault()).toInstant().toEpochMilli() : null)
                    .endTime(task.getEndTime() != null ? task.getEndTime().atZone(ZoneId.systemDefault()).toInstant().toEpochMilli() : null)
                    .build();
            
            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON);
            
            HttpEntity<AsyncTaskCallbackRequest> entity = new HttpEntity<>(callback, headers);
            
            // The response body is ignored; any failure is only logged below and the callback is
            // not retried.
            processRestTemplate.postForObject(task.getCallbackUrl(), entity, Map.class);
            
            log.info("Callback sent successfully, taskId={}, status={}", task.getTaskId(), task.getStatus());
            
        } catch (Exception e) {
            log.error("Callback failed, taskId={}, callbackUrl={}", 
                task.getTaskId(), task.getCallbackUrl(), e);
        }
    }
    
    /**
     * 计算任务进度
     */
    private Integer calculateProgress(ProcessTask task) {
        // PENDING maps to 0, RUNNING to 50, each terminal status to 100, and any unrecognised
        // status to 0.
        switch (task.getStatus()) {
            case "PENDING":
                return 0;
            case "RUNNING":
                return 50;
            case "SUCCESS":
                return 100;
            case "FAILED":
                return 100;
            case "CANCELLED":
                return 100;
            default:
                return 0;
        }
    }
    
    /**
     * 从结果中提取结果文件URL
     */
    private String extractResultFileUrl(ProcessTask task) {
        // A null result, an unparsable result or a missing resultFileUrl key all yield null; a
        // non-string value is returned via toString.
        if (task.getResult() == null) {
            return null;
        }
        try {
            Map<String, Object> result = objectMapper.readValue(task.getResult(), Map.class);
            Object url = result.get("resultFileUrl");
            return url != null ? url.toString() : null;
        } catch (JsonProcessingException e) {
            return null;
        }
    }
    
    /**
     * 转换为 JSON 字符串
     */
    private String toJson(Object obj) {
        // Serialisation failures return null, the same as a null input, so callers cannot tell the
        // two apart.
        if (obj == null) {
            return null;
        }
        try {
            return objectMapper.writeValueAsString(obj);
        } catch (JsonProcessingException e) {
            return null;
        }
    }
}
