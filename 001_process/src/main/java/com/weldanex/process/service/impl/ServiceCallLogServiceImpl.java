/*
 * Stores and queries service call logs and summarises them into counts and an average duration.
 * Query and statistics apply the same optional filters, where a null argument adds no condition
 * and both time bounds are inclusive on createTime.
 */
package com.weldanex.process.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.weldanex.process.entity.ServiceCallLog;
import com.weldanex.process.mapper.ServiceCallLogMapper;
import com.weldanex.process.service.ServiceCallLogService;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 调用日志服务实现
 */
@Service
public class ServiceCallLogServiceImpl implements ServiceCallLogService {
    private static final Logger log = LoggerFactory.getLogger(ServiceCallLogServiceImpl.class);

    private final ServiceCallLogMapper serviceCallLogMapper;

    @Override
    public void saveLog(ServiceCallLog callLog) {
        if (callLog.getCreateTime() == null) {
            callLog.setCreateTime(LocalDateTime.now());
        }
        serviceCallLogMapper.insert(callLog);
    }

    @Override
    public List<ServiceCallLog> queryLogs(String abilityCode, String callerType, LocalDateTime startTime, LocalDateTime endTime) {
        LambdaQueryWrapper<ServiceCallLog> wrapper = new LambdaQueryWrapper<>();
        if (abilityCode != null) {
            wrapper.eq(ServiceCallLog::getAbilityCode, abilityCode);
        }
        if (callerType != null) {
            wrapper.eq(ServiceCallLog::getCallerType, callerType);
        }
        if (startTime != null) {
            wrapper.ge(ServiceCallLog::getCreateTime, startTime);
        }
        if (endTime != null) {
            wrapper.le(ServiceCallLog::getCreateTime, endTime);
        }
        wrapper.orderByDesc(ServiceCallLog::getCreateTime);
        return serviceCallLogMapper.selectList(wrapper);
    }

    @Override
    public Map<String, Object> getStatistics(String abilityCode, LocalDateTime startTime, LocalDateTime endTime) {
        LambdaQueryWrapper<ServiceCallLog> wrapper = new LambdaQueryWrapper<>();
        if (abilityCode != null) {
            wrapper.eq(ServiceCallLog::getAbilityCode, abilityCode);
        }
        if (startTime != null) {
            wrapper.ge(ServiceCallLog::getCreateTime, startTime);
        }
        if (endTime != null) {
            wrapper.le(ServiceCallLog::getCreateTime, endTime);
        }
        List<ServiceCallLog> logs = serviceCallLogMapper.selectList(wrapper);

        Map<String, Object> stats = new HashMap<>();
        stats.put("totalCalls", logs.size());
        // Status below 400 counts as success and 400 or above as failure. For statuses 200, 404
        // and null, the result is total 3, success 1 and failed 1.
        stats.put("successCalls", logs.stream().filter(l -> l.getResponseStatus() != null && l.getResponseStatus() < 400).count());
        stats.put("failedCalls", logs.stream().filter(l -> l.getResponseStatus() != null && l.getResponseStatus() >= 400).count());
        // Null durations are skipped rather than counted as zero, so durations 100, 300 and null
        // average to 200.0; with no durations at all the result is 0.0.
        stats.put("avgDurationMs", logs.stream().filter(l -> l.getDurationMs() != null).mapToLong(ServiceCallLog::getDurationMs).average().orElse(0.0));
        return stats;
    }

    public ServiceCallLogServiceImpl(final ServiceCallLogMapper serviceCallLogMapper) {
        this.serviceCallLogMapper = serviceCallLogMapper;
    }

}
