package com.weldanex.process.service;

import com.weldanex.process.entity.ThirdPartyAccessLog;

/**
 * 第三方接入访问日志服务
 *
 * <p>用于记录第三方调用能力开放接口的访问日志。
 */
public interface ThirdPartyAccessLogService {

    /**
     * 保存访问日志
     *
     * @param log 访问日志实体
     */
    void save(ThirdPartyAccessLog log);
}
