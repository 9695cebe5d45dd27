/*
 * Binds process.internal-auth.bearer-token. isProtectionEnabled is true only when the token
 * contains a character that is not whitespace, so a null, empty or blank value turns protection
 * off.
 */
package com.weldanex.process.auth;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 内部接口 Bearer 鉴权配置
 */
@Data
@ConfigurationProperties(prefix = "process.internal-auth")
public class ProcessInternalAuthProperties {

    /**
     * 内部调用共享的 Bearer Token；为空时不启用保护
     */
    private String bearerToken;

    public boolean isProtectionEnabled() {
        return bearerToken != null && !bearerToken.isBlank();
    }
}
