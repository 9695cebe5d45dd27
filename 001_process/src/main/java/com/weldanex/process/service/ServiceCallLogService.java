package com.weldanex.process.service;

import com.weldanex.process.entity.ServiceCallLog;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

/**
 * 能力调用日志接口
 */
public interface ServiceCallLogService {

    /**
     * 保存调用日志
     */
    void saveLog(ServiceCallLog log);

    /**
     * 查询调用日志
     */
    List<ServiceCallLog> queryLogs(String userId, String abilityCode, LocalDateTime startTime, LocalDateTime endTime);

    /**
     * 统计调用次数、成功率、平均耗时
     */
    Map<String, Object> getStatistics(String abilityCode, LocalDateTime startTime, LocalDateTime endTime);
}
