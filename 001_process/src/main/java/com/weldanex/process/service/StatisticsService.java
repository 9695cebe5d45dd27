package com.weldanex.process.service;

import java.time.LocalDate;
import java.util.Map;

/**
 * 统计接口
 */
public interface StatisticsService {

    /**
     * 统计能力调用次数、成功率、平均耗时
     */
    Map<String, Object> getCallStatistics(LocalDate startDate, LocalDate endDate);

    /**
     * 统计各能力调用分布
     */
    Map<String, Object> getAbilityStatistics();

    /**
     * 统计性能指标（QPS、响应时间、错误率）
     */
    Map<String, Object> getPerformanceStatistics();
}
