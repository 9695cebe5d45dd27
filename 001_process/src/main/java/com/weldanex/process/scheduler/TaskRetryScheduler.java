/*
 * Runs two scheduled jobs over process tasks read through ProcessTaskMapper. One job hands pending
 * tasks that have failed before back to AsyncTaskService for another run. The other marks tasks
 * stuck in RUNNING as FAILED. Both build MyBatis-Plus lambda query wrappers and share no state
 * besides the mapper.
 */
package com.weldanex.process.scheduler;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.weldanex.process.constant.ProcessConstants;
import com.weldanex.process.entity.ProcessTask;
import com.weldanex.process.mapper.ProcessTaskMapper;
import com.weldanex.process.service.AsyncTaskService;

import java.time.LocalDateTime;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * 任务重试调度器
 * <p>
 * 定时扫描处于PENDING状态且有重试次数的任务，重新执行。
 * <p>
 * 触发条件：status = 'PENDING' AND retry_count > 0 AND retry_count < 3，且最近5分钟内未更新
 */
@Slf4j
@Component
@RequiredArgsConstructor
@EnableScheduling
public class TaskRetryScheduler {

    private final ProcessTaskMapper processTaskMapper;
    private final AsyncTaskService asyncTaskService;

    /**
     * 每分钟扫描一次需要重试的任务
     */
    @Scheduled(fixedDelay = 60000)
    public void retryPendingTasks() {
        // 查询：状态为PENDING且retry_count>0，表示之前执行失败过需要重试
        LocalDateTime threshold = LocalDateTime.now().minusMinutes(5);
        LambdaQueryWrapper<ProcessTask> wrapper = new LambdaQueryWrapper<>();
        // A task matches only if it is PENDING, its retry count is at least 1 and below
        // ProcessConstants.MAX_RETRY_COUNT, and its update time is at or before now minus five
        // minutes. For example, a task last updated at 10:00 is first picked up by a scan that
        // runs at 10:05 or later.
        wrapper.eq(ProcessTask::getStatus, "PENDING")
               .gt(ProcessTask::getRetryCount, 0)
               .le(ProcessTask::getUpdateTime, threshold)
               .lt(ProcessTask::getRetryCount, ProcessConstants.MAX_RETRY_COUNT);

        List<ProcessTask> tasks = processTaskMapper.selectList(wrapper);
        if (tasks.isEmpty()) {
            return;
        }

        log.info("Found {} pending tasks for retry", tasks.size());
        for (ProcessTask task : tasks) {
            // Each task has its own try block, so an exception from one task is logged and the
            // loop goes on to the next task.
            try {
                log.info("Retrying task, taskId={}, retryCount={}", task.getTaskId(), task.getRetryCount());
                asyncTaskService.executeTask(task);
            } catch (Exception e) {
                log.error("Task retry failed, taskId={}", task.getTaskId(), e);
            }
        }
    }

    /**
     * 每5分钟检查是否有卡住的任务
     * 超过2小时的RUNNING状态任务标记为FAILED
     */
    @Scheduled(fixedDelay = 300000)
    public void cleanupStaleRunningTasks() {
        LocalDateTime staleThreshold = LocalDateTime.now().minusHours(2);
        LambdaQueryWrapper<ProcessTask> wrapper = new LambdaQueryWrapper<>();
        // The start time must be strictly earlier than now minus two hours. A RUNNING task with a
        // null start time is not matched by the SQL comparison.
        wrapper.eq(ProcessTask::getStatus, "RUNNING")
               .lt(ProcessTask::getStartTime, staleThreshold);

        List<ProcessTask> staleTasks = processTaskMapper.selectList(wrapper);
        if (staleTasks.isEmpty()) {
            return;
        }

        log.warn("Found {} stale running tasks (running > 2h), marking as failed", staleTasks.size());
        for (ProcessTask task : staleTasks) {
            // Each stale task gets a status, an error message and end and update times, and is
            // then written back with its own updateById call.
            task.setStatus("FAILED");
            task.setErrorMessage("Task timed out (running > 2 hours)");
            task.setEndTime(LocalDateTime.now());
            task.setUpdateTime(LocalDateTime.now());
            processTaskMapper.updateById(task);
        }
    }
}
