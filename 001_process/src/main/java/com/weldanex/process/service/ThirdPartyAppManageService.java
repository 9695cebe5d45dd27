/*
 * Declares the management contract for third-party access applications: lifecycle operations keyed
 * by a string id, paged querying, secret reset, enable and disable switching, permission
 * assignment with a tree view, and access log queries.
 */
package com.weldanex.process.service;

import com.weldanex.common.dto.PageResult;
import com.weldanex.process.dto.api.AbilityPermissionTreeVO;
import com.weldanex.process.dto.thirdparty.AccessLogQueryRequest;
import com.weldanex.process.dto.thirdparty.AccessLogVO;
import com.weldanex.process.dto.thirdparty.ThirdPartyAppCreateRequest;
import com.weldanex.process.dto.thirdparty.ThirdPartyAppQueryRequest;
import com.weldanex.process.dto.thirdparty.ThirdPartyAppVO;

import java.util.List;

/**
 * 第三方接入应用管理服务
 */
public interface ThirdPartyAppManageService {

    ThirdPartyAppVO createApp(ThirdPartyAppCreateRequest request);

    ThirdPartyAppVO getApp(String id);

    /**
     * Takes the same request type as createApp, so creation and update accept one shared set of
     * fields.
     */
    ThirdPartyAppVO updateApp(String id, ThirdPartyAppCreateRequest request);

    void deleteApp(String id);

    PageResult<ThirdPartyAppVO> queryApps(ThirdPartyAppQueryRequest request);

    ThirdPartyAppVO resetSecret(String id);

    void enableApp(String id);

    void disableApp(String id);

    /**
     * Permissions are given as a list of ability API ids for the app with this id.
     */
    void assignPermissions(String id, List<String> abilityApiIds);

    List<AbilityPermissionTreeVO> getPermissionTree(String id);

    PageResult<AccessLogVO> queryAccessLogs(AccessLogQueryRequest request);

    /**
     * 获取访问日志中出现的 API 列表（去重，用于筛选框选项）
     *
     * @return API 名称列表
     */
    List<String> listAccessLogDistinctApiNames();
}
