package com.weldanex.process.service;

import com.weldanex.process.entity.ApiAccessLog;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

/**
 * 接口调用日志服务接口
 * <p>
 * 记录接口调用日志，支持按条件组合查询。
 */
public interface ApiAccessLogService {

    /**
     * 记录接口调用日志
     *
     * @param accessLog 接口调用日志实体
     */
    void saveLog(ApiAccessLog accessLog);

    /**
     * 根据条件查询接口调用日志
     *
     * @param apiName   接口名称
     * @param appId     应用ID
     * @param startTime 开始时间
     * @param endTime   结束时间
     * @return 符合条件的日志列表
     */
    List<ApiAccessLog> queryLogs(String apiName, String appId,
                                 LocalDateTime startTime, LocalDateTime endTime);

    /**
     * 获取指定时间范围内的调用统计信息
     *
     * @param apiName   接口名称
     * @param startTime 开始时间
     * @param endTime   结束时间
     * @return 统计信息Map
     */
    Map<String, Object> getStatistics(String apiName,
                                      LocalDateTime startTime, LocalDateTime endTime);
}
