/*
 * Maps one row of the service_ability table to a service capability record through MyBatis-Plus,
 * with each field bound to its snake_case column by annotation. Lombok generates accessors, a
 * builder and both constructors. A row holds the capability's code, name, category, status and
 * version, its API path, HTTP method, parameter and result schemas and examples, an optional
 * third-party endpoint with key and enabled flag, a sort order and timestamps.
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
 * 服务能力实体
 */
@TableName("service_ability")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ServiceAbility {

    /**
     * The database assigns this key by auto-increment, so it stays null on a newly built instance
     * and MyBatis-Plus writes the generated value back after insert.
     */
    @TableId(type = IdType.AUTO)
    private Long id;

    /**
     * 能力编码
     */
    @TableField("ability_code")
    private String abilityCode;

    /**
     * 能力名称
     */
    @TableField("ability_name")
    private String abilityName;

    /**
     * 能力描述
     */
    @TableField("ability_desc")
    private String abilityDesc;

    /**
     * 能力分类
     */
    @TableField("ability_category")
    private String abilityCategory;

    /**
     * 状态
     */
    @TableField("status")
    private String status;

    /**
     * 版本
     */
    @TableField("version")
    private String version;

    /**
     * 参数格式
     */
    @TableField("param_schema")
    private String paramSchema;

    /**
     * 返回格式
     */
    @TableField("result_schema")
    private String resultSchema;

    /**
     * API 路径
     */
    @TableField("api_path")
    private String apiPath;

    /**
     * HTTP 方法
     */
    @TableField("api_method")
    private String apiMethod;

    /**
     * 参数列表描述
     */
    @TableField("request_params_desc")
    private String requestParamsDesc;

    /**
     * 返回列表描述
     */
    @TableField("response_params_desc")
    private String responseParamsDesc;

    /**
     * 请求样例
     */
    @TableField("request_example")
    private String requestExample;

    /**
     * 返回样例
     */
    @TableField("response_example")
    private String responseExample;

    /**
     * 第三方API地址
     */
    @TableField("third_party_url")
    private String thirdPartyUrl;

    /**
     * 第三方API密钥
     */
    @TableField("third_party_api_key")
    private String thirdPartyApiKey;

    /**
     * 第三方API启用状态
     */
    @TableField("third_party_enabled")
    private Boolean thirdPartyEnabled;

    /**
     * 排序顺序
     */
    @TableField("sort_order")
    private Integer sortOrder;

    /**
     * The annotation declares no fill strategy, so the value is whatever the caller sets or the
     * database supplies.
     */
    @TableField("create_time")
    private LocalDateTime createTime;

    /**
     * Like the creation time, this is not filled by any annotation here and must be set by the
     * caller or the database on each change.
     */
    @TableField("update_time")
    private LocalDateTime updateTime;
}
