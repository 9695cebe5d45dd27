package com.weldanex.api.dto;

import lombok.Data;

/**
 * med-auth 配置项（configValue 为 JSON 文本）
 */
@Data
public class ConfigVO {

    private String configKey;
    private String configValue;
}
