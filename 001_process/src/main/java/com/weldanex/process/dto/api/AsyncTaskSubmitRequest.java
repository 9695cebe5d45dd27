/*
 * Carries the fields for submitting an asynchronous task: the ability code, source and target
 * formats, a free-form params map and a callback URL.
 */
package com.weldanex.process.dto.api;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AsyncTaskSubmitRequest {

    private String abilityCode;
    private String sourceFormat;
    private String targetFormat;
    private Map<String, Object> params;
    private String callbackUrl;
}
