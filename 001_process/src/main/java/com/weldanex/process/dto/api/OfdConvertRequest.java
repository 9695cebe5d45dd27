/*
 * Carries one OFD ability execution request: an ability code, source and target formats, and a
 * free-form parameter map. Lombok generates the accessors and the builder.
 */
package com.weldanex.process.dto.api;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Map;

/**
 * OFD 原子能力执行请求
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class OfdConvertRequest {
    private String abilityCode;
    private String sourceFormat;
    private String targetFormat;
    private Map<String, Object> params;
}
