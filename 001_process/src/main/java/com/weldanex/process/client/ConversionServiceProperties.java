package com.weldanex.process.client;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 文档转换服务配置
 */
@Data
@ConfigurationProperties(prefix = "process.conversion")
public class ConversionServiceProperties {

    /**
     * 转换服务地址
     */
    private String baseUrl;
}
