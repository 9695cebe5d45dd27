/*
 * Describes one ability as a plain Lombok bean: its code, name, category, status and version, its
 * HTTP path and method, request and response descriptions with examples, and a sort order.
 */
package com.weldanex.process.dto.api;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AbilityVO {

    private String abilityCode;
    private String abilityName;
    private String abilityDesc;
    private String abilityCategory;
    private String status;
    private String version;
    /**
     * The schema is a loose string-keyed map, so this class does not check its structure.
     */
    private Map<String, Object> paramSchema;
    private String apiPath;
    private String apiMethod;
    private List<Map<String, Object>> requestParamsDesc;
    private List<Map<String, Object>> responseParamsDesc;
    private Map<String, Object> requestExample;
    private Map<String, Object> responseExample;
    private Integer sortOrder;
}
