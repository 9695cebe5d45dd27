/*
 * Wires operation-log auditing: OperLogAspect is built around a sink that maps each record to a
 * DTO and sends it to the remote log service through a Feign client. Class-based proxies are
 * enabled so that the aspect can advise beans that implement no interface.
 */
package com.weldanex.process.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.weldanex.api.client.OperationLogFeignClient;
import com.weldanex.api.dto.OperationLogMappers;
import com.weldanex.common.audit.OperLogAspect;
import com.weldanex.common.audit.OperationLogSink;
import com.weldanex.common.result.Result;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;

/**
 * 操作日志横切：通过 Feign 远程写入操作日志。
 */
@Configuration(proxyBeanMethods = false)
@EnableAspectJAutoProxy(proxyTargetClass = true)
public class RemoteOperationLogConfig {

    private static final Logger log = LoggerFactory.getLogger(RemoteOperationLogConfig.class);

    @Bean
    public OperationLogSink operationLogSink(OperationLogFeignClient operationLogFeignClient) {
        // A null response, a non-success response and any thrown exception are only logged as
        // warnings. A log-service outage therefore never propagates out of the sink.
        return record -> {
            try {
                Result<Void> r = operationLogFeignClient.saveOperationLog(
                        OperationLogMappers.toDto(record));
                if (r == null || !r.isSuccess()) {
                    log.warn("远程写入操作日志失败: {}", r);
                }
            } catch (Exception e) {
                log.warn("远程写入操作日志异常: {}", e.toString());
            }
        };
    }

    @Bean
    public OperLogAspect operLogAspect(OperationLogSink operationLogSink, ObjectMapper objectMapper) {
        return new OperLogAspect(operationLogSink, objectMapper);
    }
}
