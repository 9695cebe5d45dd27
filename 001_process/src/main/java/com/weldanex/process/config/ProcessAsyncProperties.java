/*
 * Binds process.async.mode, which defaults to THREAD. Both checks ignore case, and any value other
 * than MQ or FEIGN, including THREAD or an unknown word, makes both return false.
 */
package com.weldanex.process.config;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 异步任务分发配置
 */
@Data
@ConfigurationProperties(prefix = "process.async")
public class ProcessAsyncProperties {

    /**
     * 分发模式：THREAD（线程池）、FEIGN（HTTP 自调用）或 MQ（RabbitMQ），不区分大小写
     */
    private String mode = "THREAD";

    public boolean isMqMode() {
        return "MQ".equalsIgnoreCase(mode);
    }

    public boolean isFeignMode() {
        return "FEIGN".equalsIgnoreCase(mode);
    }
}
