/*
 * Builds dashboard-style summary maps from three tables: process tasks in a date range, every
 * service ability, and every service call log. Each method runs one mapper query, loads the
 * matching rows into memory, and then counts, groups and averages them with Java streams. The keys
 * of each returned map are fixed strings that callers read by name. The methods share only the
 * injected mappers and keep no state between calls.
 */
package com.weldanex.process.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.weldanex.process.entity.ProcessTask;
import com.weldanex.process.entity.ServiceAbility;
import com.weldanex.process.entity.ServiceCallLog;
import com.weldanex.process.mapper.ProcessTaskMapper;
import com.weldanex.process.mapper.ServiceAbilityMapper;
import com.weldanex.process.mapper.ServiceCallLogMapper;
import com.weldanex.process.service.StatisticsService;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;

/**
 * 统计分析服务
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class StatisticsServiceImpl implements StatisticsService {

    private final ProcessTaskMapper processTaskMapper;
    private final ServiceAbilityMapper serviceAbilityMapper;
    private final ServiceCallLogMapper serviceCallLogMapper;

    @Override
    public Map<String, Object> getCallStatistics(LocalDate startDate, LocalDate endDate) {
        // Widens the dates to whole days: startDate begins at midnight, and endDate ends at
        // LocalTime.MAX (23:59:59.999999999). If both dates are the same day, the query covers
        // that one full day.
        LocalDateTime startTime = startDate.atStartOfDay();
        LocalDateTime endTime = endDate.atTime(LocalTime.MAX);

        LambdaQueryWrapper<ProcessTask> wrapper = new LambdaQueryWrapper<>();
                wrapper.ge(ProcessTask::getCreateTime, startTime)
                .le(ProcessTask::getCreateTime, endTime);

        // Every task in the range is loaded into memory, and each statistic below walks that list
        // again.
        List<ProcessTask> tasks = processTaskMapper.selectList(wrapper);

        Map<String, Object> stats = new HashMap<>();
        stats.put("totalTasks", tasks.size());
        // Each status counter compares exact strings. A task with any other status adds to
        // totalTasks but to none of these five counters.
        stats.put("successTasks", tasks.stream().filter(t -> "SUCCESS".equals(t.getStatus())).count());
        stats.put("failedTasks", tasks.stream().filter(t -> "FAILED".equals(t.getStatus())).count());
        stats.put("runningTasks", tasks.stream().filter(t -> "RUNNING".equals(t.getStatus())).count());
        stats.put("pendingTasks", tasks.stream().filter(t -> "PENDING".equals(t.getStatus())).count());
        stats.put("cancelledTasks", tasks.stream().filter(t -> "CANCELLED".equals(t.getStatus())).count());

        // Tasks with a null duration are left out of the average, so durations 100, 300 and null
        // give 200.0. If no task has a duration, the value is 0.
        stats.put("avgDurationMs", tasks.stream()
                .filter(t -> t.getDurationMs() != null)
                .mapToLong(ProcessTask::getDurationMs)
                .average().orElse(0));

        // 按能力分组
        Map<String, Long> byAbility = tasks.stream()
                .collect(Collectors.groupingBy(ProcessTask::getAbilityCode, Collectors.counting()));
        stats.put("byAbility", byAbility);

        // 按调用方式分组
        Map<String, Long> byCallMode = tasks.stream()
                .collect(Collectors.groupingBy(
                        t -> t.getCallMode() != null ? t.getCallMode() : "UNKNOWN",
                        Collectors.counting()));
        stats.put("byCallMode", byCallMode);

        return stats;
    }

    @Override
    public Map<String, Object> getAbilityStatistics() {
        // A null wrapper means no condition, so every ability row is read.
        List<ServiceAbility> abilities = serviceAbilityMapper.selectList(null);

        Map<String, Object> stats = new HashMap<>();
        stats.put("totalAbilities", abilities.size());
        stats.put("enabledAbilities", abilities.stream().filter(a -> "ENABLED".equals(a.getStatus())).count());
        stats.put("disabledAbilities", abilities.stream().filter(a -> "DISABLED".equals(a.getStatus())).count());
        stats.put("maintenanceAbilities", abilities.stream().filter(a -> "MAINTENANCE".equals(a.getStatus())).count());

        // 按分类统计
        Map<String, Long> byCategory = abilities.stream()
                .collect(Collectors.groupingBy(
                        a -> a.getAbilityCategory() != null ? a.getAbilityCategory() : "UNCATEGORIZED",
                        Collectors.counting()));
        stats.put("byCategory", byCategory);

        // 按状态统计
        Map<String, Long> byStatus = abilities.stream()
                .collect(Collectors.groupingBy(ServiceAbility::getStatus, Collectors.counting()));
        stats.put("byStatus", byStatus);

        return stats;
    }

    @Override
    public Map<String, Object> getPerformanceStatistics() {
        LambdaQueryWrapper<ServiceCallLog> wrapper = new LambdaQueryWrapper<>();
        // Sorts newest first, but no limit is set, so the totals cover every log row.
        wrapper.orderByDesc(ServiceCallLog::getCreateTime);

        List<ServiceCallLog> recentLogs = serviceCallLogMapper.selectList(wrapper);

        Map<String, Object> stats = new HashMap<>();
        stats.put("totalCalls", recentLogs.size());
        // Average, max and min each skip null durations and fall back to 0 when no log has one.
        stats.put("avgDurationMs", recentLogs.stream()
                .filter(l -> l.getDurationMs() != null)
                .mapToLong(ServiceCallLog::getDurationMs)
                .average().orElse(0));
        stats.put("maxDurationMs", recentLogs.stream()
                .filter(l -> l.getDurationMs() != null)
                .mapToLong(ServiceCallLog::getDurationMs)
                .max().orElse(0));
        stats.put("minDurationMs", recentLogs.stream()
                .filter(l -> l.getDurationMs() != null)
                .mapToLong(ServiceCallLog::getDurationMs)
                .min().orElse(0));

        // 按能力统计平均耗时
        Map<String, Double> avgByAbility = recentLogs.stream()
                .filter(l -> l.getDurationMs() != null)
                .collect(Collectors.groupingBy(
                        l -> l.getAbilityCode() != null ? l.getAbilityCode() : "UNKNOWN",
                        Collectors.averagingLong(ServiceCallLog::getDurationMs)));
        stats.put("avgDurationByAbility", avgByAbility);

        return stats;
    }
}
