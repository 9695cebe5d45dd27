/*
 * Saves a third-party access log record, stamping the current time when the caller gave none. A
 * failed insert is logged with the record's trace id and is not passed back to the caller.
 */
package com.weldanex.process.service.impl;

import com.weldanex.process.entity.ThirdPartyAccessLog;
import com.weldanex.process.mapper.ThirdPartyAccessLogMapper;
import com.weldanex.process.service.ThirdPartyAccessLogService;

import java.time.LocalDateTime;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class ThirdPartyAccessLogServiceImpl implements ThirdPartyAccessLogService {

    private final ThirdPartyAccessLogMapper thirdPartyAccessLogMapper;

    @Override
    public void save(ThirdPartyAccessLog accessLog) {
        if (accessLog.getAccessTime() == null) {
            accessLog.setAccessTime(LocalDateTime.now());
        }
        // Exceptions from the insert are caught and logged, so an access-log failure does not
        // break the calling request.
        try {
            thirdPartyAccessLogMapper.insert(accessLog);
        } catch (Exception e) {
            log.error("Failed to insert third_party_access_log, traceId={}", accessLog.getTraceId(), e);
        }
    }
}
