/*
 * Exposes internal HTTP endpoints for managing third-party app registrations, their secrets,
 * enabled state, API permissions and access logs. Each handler passes its path variable, bound
 * query object or JSON body to ThirdPartyAppManageService. It wraps the return value, or nothing
 * for void operations, in Result.success, so business rules and failures are decided in that
 * service. The controller keeps no state besides the injected service.
 */
package com.weldanex.process.controller;

import com.weldanex.common.dto.PageResult;
import com.weldanex.common.result.Result;
import com.weldanex.process.dto.api.AbilityPermissionTreeVO;
import com.weldanex.process.dto.thirdparty.AccessLogQueryRequest;
import com.weldanex.process.dto.thirdparty.AccessLogVO;
import com.weldanex.process.dto.thirdparty.ThirdPartyAppCreateRequest;
import com.weldanex.process.dto.thirdparty.ThirdPartyAppQueryRequest;
import com.weldanex.process.dto.thirdparty.ThirdPartyAppVO;
import com.weldanex.process.service.ThirdPartyAppManageService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 第三方应用接入管理接口
 * <p>
 * 对第三方应用接入信息进行管理，
 * 包括注册（创建APP）、编辑、删除、查询、重置密钥、启用、禁用等操作。
 * </p>
 * <p>
 * 接口统一前缀：/internal/process/third-party-app
 * </p>
 */
@RestController
@Tag(name = "Third-Party App Management", description = "第三方应用接入管理接口")
@RequestMapping("/internal/process/third-party-app")
@RequiredArgsConstructor
public class ThirdPartyAppController {

    /**
     * Final field filled through the constructor Lombok generates, so Spring injects the service
     * once and every handler shares it.
     */
    private final ThirdPartyAppManageService thirdPartyAppManageService;

    // ========== 应用 CRUD ==========

    /**
     * 注册新应用
     *
     * @param request 创建请求
     * @return 创建成功的应用信息
     */
    @PostMapping
    @Operation(summary = "注册第三方应用")
    public Result<ThirdPartyAppVO> createApp(@Valid @RequestBody ThirdPartyAppCreateRequest request) {
        // @Valid makes Spring check the body's constraints before this line runs, so a body that
        // fails them never reaches the service.
        return Result.success(thirdPartyAppManageService.createApp(request));
    }

    /**
     * 查询应用详情
     *
     * @param appId 应用唯一标识（AppID）
     * @return 应用详情
     */
    @GetMapping("/{appId}")
    @Operation(summary = "查询应用详情")
    public Result<ThirdPartyAppVO> getApp(@PathVariable("appId") String appId) {
        // What happens for an unknown appId is decided by the service; any exception it throws
        // propagates instead of producing a success result.
        return Result.success(thirdPartyAppManageService.getApp(appId));
    }

    /**
     * 更新应用信息
     *
     * @param appId   应用唯一标识
     * @param request 更新请求
     * @return 更新后的应用信息
     */
    @PutMapping("/{appId}")
    @Operation(summary = "更新应用信息")
    public Result<ThirdPartyAppVO> updateApp(@PathVariable("appId") String appId,
                                              @Valid @RequestBody ThirdPartyAppCreateRequest request) {
        // Update reuses the create request type, so the same validation constraints apply to both
        // create and edit bodies.
        return Result.success(thirdPartyAppManageService.updateApp(appId, request));
    }

    /**
     * 删除应用
     *
     * @param appId 应用唯一标识
     * @return 删除结果
     */
    @DeleteMapping("/{appId}")
    @Operation(summary = "删除应用")
    public Result<Void> deleteApp(@PathVariable("appId") String appId) {
        // Result.success() without data is returned only if the delete call returns normally.
        thirdPartyAppManageService.deleteApp(appId);
        return Result.success();
    }

    // ========== 应用查询 ==========

    /**
     * 分页查询应用列表
     *
     * @param request 查询请求，支持分页
     * @return 分页查询结果
     */
    @GetMapping("/query")
    @Operation(summary = "分页查询应用列表")
    public Result<PageResult<ThirdPartyAppVO>> queryApps(ThirdPartyAppQueryRequest request) {
        // With no @RequestBody, the query string is bound onto the request object's fields, and
        // without @Valid nothing is checked here. Spring prefers the literal /query pattern over
        // /{appId}, so GET /query always lands in this method rather than in getApp.
        return Result.success(thirdPartyAppManageService.queryApps(request));
    }

    // ========== 密钥管理 ==========

    /**
     * 重置应用密钥
     *
     * @param appId 应用唯一标识
     * @return 重置后的应用信息
     */
    @PatchMapping("/{appId}/reset-secret")
    @Operation(summary = "重置应用密钥")
    public Result<ThirdPartyAppVO> resetSecret(@PathVariable("appId") String appId) {
        // Whatever the service puts into the returned view object after the reset goes back to the
        // caller unchanged.
        return Result.success(thirdPartyAppManageService.resetSecret(appId));
    }

    // ========== 应用状态管理 ==========

    /**
     * 启用应用
     *
     * @param appId 应用唯一标识
     * @return 操作结果
     */
    @PatchMapping("/{appId}/enable")
    @Operation(summary = "启用应用")
    public Result<Void> enableApp(@PathVariable("appId") String appId) {
        // Enable and disable are separate PATCH endpoints with no body; the target state comes
        // from the path alone.
        thirdPartyAppManageService.enableApp(appId);
        return Result.success();
    }

    /**
     * 禁用应用
     *
     * @param appId 应用唯一标识
     * @return 操作结果
     */
    @PatchMapping("/{appId}/disable")
    @Operation(summary = "禁用应用")
    public Result<Void> disableApp(@PathVariable("appId") String appId) {
        thirdPartyAppManageService.disableApp(appId);
        return Result.success();
    }

    // ========== 权限管理 ==========

    /**
     * 为应用分配API权限
     *
     * @param appId    应用唯一标识
     * @param apiCodes 要分配的 API 编码列表
     * @return 处理结果
     */
    @PatchMapping("/{appId}/permissions")
    @Operation(summary = "分配API权限")
    public Result<Void> assignPermissions(@PathVariable("appId") String appId,
                                           @RequestBody List<String> apiCodes) {
        // The body is a bare JSON array such as ["A","B"]; it is not validated here, so an empty
        // array or duplicate codes reach the service as sent.
        thirdPartyAppManageService.assignPermissions(appId, apiCodes);
        return Result.success();
    }

    /**
     * 获取应用的权限分配树形结构
     * <p>
     * 返回一级分类作为父节点，下挂二级能力列表，
     * 并标记当前应用已分配的能力，用于权限配置页面。
     * </p>
     *
     * @param appId 应用唯一标识
     * @return 权限分配树形结构列表
     */
    @GetMapping("/{appId}/permission-tree")
    @Operation(summary = "获取权限分配树形结构", description = "返回一级分类+二级能力列表的树形结构，并标记当前应用已分配的能力，用于第三方应用权限配置页面")
    public Result<List<AbilityPermissionTreeVO>> getPermissionTree(
            @PathVariable("appId") String appId) {
        return Result.success(thirdPartyAppManageService.getPermissionTree(appId));
    }

    // ========== 访问日志管理 ==========

    /**
     * 分页查询访问日志
     *
     * @param request 查询请求，支持分页
     * @return 分页查询结果
     */
    @GetMapping("/access-log/query")
    @Operation(summary = "查询访问日志")
    public Result<PageResult<AccessLogVO>> queryAccessLogs(AccessLogQueryRequest request) {
        // The two-segment path /access-log/query cannot be matched by the one-segment /{appId}
        // pattern, so it never clashes with getApp.
        return Result.success(thirdPartyAppManageService.queryAccessLogs(request));
    }

    @GetMapping("/access-log/api-names")
    @Operation(summary = "访问日志 API 名称列表", description = "取自访问日志表 api_name 字段，去重后按名称排序，用于筛选等")
    public Result<List<String>> listAccessLogApiNames() {
        // Takes no filter, so the whole list the service returns is sent in one response without
        // paging.
        return Result.success(thirdPartyAppManageService.listAccessLogDistinctApiNames());
    }
}
