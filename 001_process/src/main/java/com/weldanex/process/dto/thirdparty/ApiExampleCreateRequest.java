/*
 * Carries the input for creating an API example, with request and response samples as JSON maps
 * plus free-text call notes. When validation runs, apiCode and exampleName reject null, empty or
 * whitespace-only values, and every other field is optional.
 */
package com.weldanex.process.dto.thirdparty;

import jakarta.validation.constraints.NotBlank;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Map;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ApiExampleCreateRequest {

    @NotBlank(message = "API编码不能为空")
    private String apiCode;

    @NotBlank(message = "示例名称不能为空")
    private String exampleName;

    private String exampleDesc;

    /** 请求示例参数 JSON */
    private Map<String, Object> requestExample;

    /** 响应示例 JSON */
    private Map<String, Object> responseExample;

    /** 调用说明文本 */
    private String callExample;

    /**
     * Boxed Integer, so it is null when not supplied.
     */
    private Integer sortOrder;
}
