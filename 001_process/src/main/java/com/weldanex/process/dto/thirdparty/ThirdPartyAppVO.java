/*
 * View of one registered third-party app: its credentials, contact details, and the IP addresses,
 * APIs and permissions it is allowed, each held as a list of strings.
 */
package com.weldanex.process.dto.thirdparty;

import java.time.LocalDateTime;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 第三方应用VO
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ThirdPartyAppVO {

    private Long id;
    private String appId;
    private String appKey;
    private String appSecret;
    private String appName;
    private String appDesc;
    private String contactName;
    private String contactEmail;
    private String contactPhone;
    private List<String> allowedIps;
    private List<String> allowedApis;
    private List<String> permissions;
    /**
     * dailyLimit and qpsLimit are boxed Integers, so either one can be null.
     */
    private Integer dailyLimit;
    private Integer qpsLimit;
    private LocalDateTime expireTime;
    private String status;
    private String remark;
    private LocalDateTime createTime;
    private LocalDateTime updateTime;
}
