package com.weldanex.process.dto.thirdparty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.time.LocalDateTime;
import java.util.Map;

/**
 * 接口示例VO
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ApiExampleVO {
    
    /**
     * 示例ID
     */
    private Long id;
    
    /**
     * 示例编码
     */
    private String exampleCode;
    
    /**
     * 接口编码
     */
    private String apiCode;
    
    /**
     * 示例名称
     */
    private String exampleName;
    
    /**
     * 示例描述
     */
    private String exampleDesc;
    
    /**
     * 请求示例
     */
    private Map<String, Object> requestExample;
    
    /**
     * 响应示例
     */
    private Map<String, Object> responseExample;
    
    /**
     * 调用示例代码
     */
    private String callExample;
    
    /**
     * 排序
     */
    private Integer sortOrder;
    
    /**
     * 创建时间
     */
    private LocalDateTime createTime;
    
    /**
     * 更新时间
     */
    private LocalDateTime updateTime;
}
