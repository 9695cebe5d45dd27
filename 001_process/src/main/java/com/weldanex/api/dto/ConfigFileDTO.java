/*
 * Pairs the requested relative path with the file bytes, which must be Base64-decoded before use.
 */
package com.weldanex.api.dto;

import lombok.Data;

/**
 * med-auth 配置文件内容（Base64）
 */
@Data
public class ConfigFileDTO {

    private String relativePath;
    private String contentBase64;
}
