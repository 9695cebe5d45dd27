/*
 * MyBatis-Plus entity for one row of third_party_app, holding a third-party caller's credentials,
 * contact details, access rules, limits and status. The management service creates and updates it.
 * It stores the IP, ability and permission lists as text and parses them back as "*", a single
 * value or a JSON array. Lombok supplies accessors, a builder and both constructors.
 */
package com.weldanex.process.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.time.LocalDateTime;

/**
 * 第三方接入应用实体
 */
@TableName("third_party_app")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ThirdPartyApp {

    /**
     * Database-generated primary key, used by updateById and deleteById; the management service
     * finds rows by appId instead.
     */
    @TableId(type = IdType.AUTO)
    private Long id;

    @TableField("app_id")
    private String appId;

    /**
     * Set at creation to "ak" plus 30 hex characters made from 15 random bytes, so 32 characters
     * in all.
     */
    @TableField("app_key")
    private String appKey;

    /**
     * 64 hex characters from 32 random bytes, set at creation and replaced by resetSecret.
     */
    @TableField("app_secret")
    private String appSecret;

    @TableField("app_name")
    private String appName;

    @TableField("app_desc")
    private String appDesc;

    @TableField("contact_name")
    private String contactName;

    @TableField("contact_email")
    private String contactEmail;

    @TableField("contact_phone")
    private String contactPhone;

    /** IP 白名单："*"、单个 IP 或 JSON 数组 */
    @TableField("allowed_ips")
    private String allowedIps;

    /** 可调用能力："*"、单个编码或 JSON 数组（能力编码和/或 /路径前缀） */
    @TableField("allowed_apis")
    private String allowedApis;

    /** 权限列表（JSON 数组） */
    @TableField("permissions")
    private String permissions;

    @TableField("qps_limit")
    private Integer qpsLimit;

    @TableField("daily_limit")
    private Integer dailyLimit;

    @TableField("expire_time")
    private LocalDateTime expireTime;

    /** ACTIVE / DISABLED */
    @TableField("status")
    private String status;

    @TableField("remark")
    private String remark;

    @TableField("create_time")
    private LocalDateTime createTime;

    @TableField("update_time")
    private LocalDateTime updateTime;
}
