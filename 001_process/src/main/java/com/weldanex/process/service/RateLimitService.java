package com.weldanex.process.service;

/**
 * 限流服务
 */
public interface RateLimitService {

    /**
     * 检查QPS限流
     */
    boolean checkQpsLimit(String userId, int limit);

    /**
     * 检查每日限流
     */
    boolean checkDailyLimit(String userId, int limit);

    /**
     * 重置每日计数
     */
    void resetDailyCount(String userId);
}
