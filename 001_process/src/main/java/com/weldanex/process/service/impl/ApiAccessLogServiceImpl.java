/*
 * Stores API access log rows through the mapper and reads them back, either as a filtered list
 * with the newest first or as summary statistics. Both read methods build their filters the same
 * way: each null argument drops its condition, so passing all nulls selects every row. The
 * statistics are worked out in memory over the fetched rows, not in SQL.
 */
package com.weldanex.process.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.weldanex.process.entity.ApiAccessLog;
import com.weldanex.process.mapper.ApiAccessLogMapper;
import com.weldanex.process.service.ApiAccessLogService;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class ApiAccessLogServiceImpl implements ApiAccessLogService {

    private final ApiAccessLogMapper apiAccessLogMapper;

    @Override
    public void saveLog(ApiAccessLog accessLog) {
        // A create time the caller has already set is kept. Only a missing one is stamped with the
        // current time, so that the time range filters below can still match the row.
        if (accessLog.getCreateTime() == null) {
            accessLog.setCreateTime(LocalDateTime.now());
        }
        apiAccessLogMapper.insert(accessLog);
    }

    @Override
    public List<ApiAccessLog> queryLogs(String appKey, String requestPath,
                                        LocalDateTime startTime, LocalDateTime endTime) {
        LambdaQueryWrapper<ApiAccessLog> wrapper = new LambdaQueryWrapper<>();
        if (appKey != null) {
            wrapper.eq(ApiAccessLog::getAppKey, appKey);
        }
        if (requestPath != null) {
            // The path is matched as a substring, while appKey must match exactly.
            wrapper.like(ApiAccessLog::getRequestPath, requestPath);
        }
        if (startTime != null) {
            // The start and end bounds are both inclusive, since ge and le are used.
            wrapper.ge(ApiAccessLog::getCreateTime, startTime);
        }
        if (endTime != null) {
            wrapper.le(ApiAccessLog::getCreateTime, endTime);
        }
        wrapper.orderByDesc(ApiAccessLog::getCreateTime);
        return apiAccessLogMapper.selectList(wrapper);
    }

    @Override
    public Map<String, Object> getStatistics(String appKey, LocalDateTime startTime, LocalDateTime endTime) {
        LambdaQueryWrapper<ApiAccessLog> wrapper = new LambdaQueryWrapper<>();
        if (appKey != null) {
            wrapper.eq(ApiAccessLog::getAppKey, appKey);
        }
        if (startTime != null) {
            wrapper.ge(ApiAccessLog::getCreateTime, startTime);
        }
        if (endTime != null) {
            wrapper.le(ApiAccessLog::getCreateTime, endTime);
        }
        List<ApiAccessLog> logs = apiAccessLogMapper.selectList(wrapper);

        Map<String, Object> stats = new HashMap<>();
        // Total is an int, but the other counts are longs. A row with a null status counts toward
        // the total and toward neither success nor failure. For example, statuses 200, 404 and
        // null give total 3, success 1 and failed 1.
        stats.put("totalRequests", logs.size());
        stats.put("successRequests", logs.stream()
                .filter(l -> l.getResponseStatus() != null && l.getResponseStatus() < 400).count());
        stats.put("failedRequests", logs.stream()
                .filter(l -> l.getResponseStatus() != null && l.getResponseStatus() >= 400).count());
        // The average is taken only over rows that have a duration. If no row has one, the result
        // is 0.0 as a double.
        stats.put("avgDurationMs", logs.stream()
                .filter(l -> l.getDurationMs() != null)
                .mapToLong(ApiAccessLog::getDurationMs).average().orElse(0));
        return stats;
    }
}
