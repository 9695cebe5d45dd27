package com.weldanex.process.auth;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * API认证配置属性
 */
@Data
@ConfigurationProperties(prefix = "process.auth")
public class ApiAuthProperties {

    /**
     * 是否启用API认证
     */
    private boolean enabled = true;

    /**
     * 时间戳有效期（毫秒），默认5分钟
     */
    private long timestampExpireMs = 300000;

    /**
     * Nonce过期时间（秒），默认5分钟
     */
    private int nonceExpireSeconds = 300;

    /**
     * 签名算法
     */
    private String algorithm = "SHA256";
}
