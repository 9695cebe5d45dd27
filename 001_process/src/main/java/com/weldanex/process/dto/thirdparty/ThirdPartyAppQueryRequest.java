/*
 * Paged filter for third-party apps. appKey and status are plain strings, and nothing in this
 * class validates them.
 */
package com.weldanex.process.dto.thirdparty;

import com.weldanex.common.dto.PageQuery;

import lombok.Getter;
import lombok.Setter;

/**
 * 第三方应用分页查询（GET 查询参数）
 */
@Getter
@Setter
public class ThirdPartyAppQueryRequest extends PageQuery {

    /** 应用名称（模糊） */
    private String appName;
    private String appKey;
    /** ACTIVE / DISABLED */
    private String status;
}
