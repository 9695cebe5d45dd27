package com.weldanex.process.dto.thirdparty;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.weldanex.common.jackson.FlexibleLocalDateTimeDeserializer;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.time.LocalDateTime;
import java.util.List;

/**
 * 创建第三方应用请求
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ThirdPartyAppCreateRequest {
    
    /**
     * 应用名称
     */
    @NotBlank(message = "应用名称不能为空")
    @Size(max = 128, message = "应用名称最长128字符")
    private String appName;
    
    /**
     * 应用描述
     */
    @Size(max = 512, message = "应用描述最长512字符")
    private String appDesc;
    
    /**
     * 联系人
     */
    @NotBlank(message = "联系人不能为空")
    private String contactName;
    
    /**
     * 联系邮箱
     */
    private String contactEmail;
    
    /**
     * 联系电话
     */
    private String contactPhone;
    
    /**
     * IP白名单
     */
    private List<String> allowedIps;
    
    /**
     * API白名单
     */
    private List<String> allowedApis;
    
    /**
     * 权限列表
     */
    private List<String> permissions;
    
    /**
     * 每日调用限制
     */
    private Integer dailyLimit;
    
    /**
     * 每秒调用限制
     */
    private Integer qpsLimit;
    
    /**
     * 过期时间
     */
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    @JsonDeserialize(using = FlexibleLocalDateTimeDeserializer.class)
    private LocalDateTime expireTime;
    
    /**
     * 备注
     */
    private String remark;
}
