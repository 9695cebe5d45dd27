/*
 * Administers third-party apps and reads their access logs. Every per-app operation loads the row
 * by its appId through requireApp, and writes go back through updateById or deleteById on the
 * numeric primary key. List fields (IPs, abilities, permissions) travel as lists in requests and
 * VOs but are stored as JSON text. toJson writes them and parseList reads them back, also
 * accepting a bare "*" or single value. getPermissionTree combines the ability tree from
 * ServiceAbilityService with an app's allowed list to mark which abilities are assigned.
 */
package com.weldanex.process.service.impl;

import com.alibaba.fastjson2.JSON;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.weldanex.common.dto.PageResult;
import com.weldanex.common.result.BizException;
import com.weldanex.common.result.ErrorCode;
import com.weldanex.common.util.IdGenerator;
import com.weldanex.process.constant.ProcessConstants;
import com.weldanex.process.dto.api.AbilityPermissionItemVO;
import com.weldanex.process.dto.api.AbilityPermissionTreeVO;
import com.weldanex.process.dto.thirdparty.AccessLogQueryRequest;
import com.weldanex.process.dto.thirdparty.AccessLogVO;
import com.weldanex.process.dto.thirdparty.ThirdPartyAppCreateRequest;
import com.weldanex.process.dto.thirdparty.ThirdPartyAppQueryRequest;
import com.weldanex.process.dto.thirdparty.ThirdPartyAppVO;
import com.weldanex.process.entity.ThirdPartyAccessLog;
import com.weldanex.process.entity.ThirdPartyApp;
import com.weldanex.process.mapper.ThirdPartyAccessLogMapper;
import com.weldanex.process.mapper.ThirdPartyAppMapper;
import com.weldanex.process.service.ServiceAbilityService;
import com.weldanex.process.service.ThirdPartyAppManageService;

import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.util.HexFormat;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

/**
 * 第三方接入应用管理服务实现
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class ThirdPartyAppManageServiceImpl implements ThirdPartyAppManageService {

    /**
     * Shared by every randomHex call, so keys and secrets all come from one SecureRandom.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private final ThirdPartyAppMapper thirdPartyAppMapper;
    private final ThirdPartyAccessLogMapper thirdPartyAccessLogMapper;
    private final ServiceAbilityService serviceAbilityService;

    @Override
    @Transactional
    public ThirdPartyAppVO createApp(ThirdPartyAppCreateRequest request) {
        // The key is "ak" plus 15 random bytes as 30 hex characters, and the secret is 32 bytes as
        // 64 hex characters. New apps start ACTIVE.
        ThirdPartyApp app = ThirdPartyApp.builder()
                .appId(IdGenerator.uuid())
                .appKey("ak" + randomHex(15))
                .appSecret(randomHex(32))
                .status(ProcessConstants.CLIENT_STATUS_ACTIVE)
                .createTime(LocalDateTime.now())
                .build();
        // Runs after the builder, so request fields and updateTime are applied on top; null
        // request fields stay null on the new row.
        copyRequest(request, app);
        thirdPartyAppMapper.insert(app);
        log.info("Third-party app created: appId={}, appName={}", app.getAppId(), app.getAppName());
        return toVO(app);
    }

    @Override
    public ThirdPartyAppVO getApp(String id) {
        return toVO(requireApp(id));
    }

    @Override
    @Transactional
    public ThirdPartyAppVO updateApp(String id, ThirdPartyAppCreateRequest request) {
        ThirdPartyApp app = requireApp(id);
        copyRequest(request, app);
        thirdPartyAppMapper.updateById(app);
        // Re-reads the row by appId so the returned VO shows what was stored, including columns
        // that a null request field left untouched.
        return getApp(id);
    }

    @Override
    @Transactional
    public void deleteApp(String id) {
        // The row is looked up by appId first, so an unknown appId fails with PARAM_ERROR rather
        // than deleting nothing; the delete itself uses the numeric id.
        thirdPartyAppMapper.deleteById(requireApp(id).getId());
        log.info("Third-party app deleted: appId={}", id);
    }

    @Override
    public PageResult<ThirdPartyAppVO> queryApps(ThirdPartyAppQueryRequest request) {
        // Each condition is added only when its request value has text, so an empty request lists
        // all apps, newest first. appName matches by substring, while appKey and status must match
        // exactly.
        LambdaQueryWrapper<ThirdPartyApp> wrapper = new LambdaQueryWrapper<ThirdPartyApp>()
                .like(StringUtils.hasText(request.getAppName()), ThirdPartyApp::getAppName, request.getAppName())
                .eq(StringUtils.hasText(request.getAppKey()), ThirdPartyApp::getAppKey, request.getAppKey())
                .eq(StringUtils.hasText(request.getStatus()), ThirdPartyApp::getStatus, request.getStatus())
                .orderByDesc(ThirdPartyApp::getCreateTime);
        // Page number and size pass through unchanged and are echoed into PageResult alongside the
        // total counted by MyBatis-Plus.
        Page<ThirdPartyApp> result = thirdPartyAppMapper.selectPage(new Page<>(request.getPage(), request.getPageSize()), wrapper);
        return PageResult.of(result.getTotal(), request.getPage(), request.getPageSize(),
                result.getRecords().stream().map(this::toVO).toList());
    }

    @Override
    @Transactional
    public ThirdPartyAppVO resetSecret(String id) {
        ThirdPartyApp app = requireApp(id);
        // The old secret is replaced by a new 64-character one. The returned VO is built from the
        // updated entity without re-reading it.
        app.setAppSecret(randomHex(32));
        app.setUpdateTime(LocalDateTime.now());
        thirdPartyAppMapper.updateById(app);
        log.info("Third-party app secret reset: appId={}", id);
        return toVO(app);
    }

    @Override
    @Transactional
    public void enableApp(String id) {
        updateStatus(id, ProcessConstants.CLIENT_STATUS_ACTIVE);
    }

    @Override
    @Transactional
    public void disableApp(String id) {
        updateStatus(id, ProcessConstants.CLIENT_STATUS_DISABLED);
    }

    @Override
    @Transactional
    public void assignPermissions(String id, List<String> abilityApiIds) {
        ThirdPartyApp app = requireApp(id);
        // Replaces the whole allowed list rather than merging. A null list becomes a null column,
        // which updateById then leaves unchanged.
        app.setAllowedApis(toJson(abilityApiIds));
        app.setUpdateTime(LocalDateTime.now());
        thirdPartyAppMapper.updateById(app);
    }

    @Override
    public List<AbilityPermissionTreeVO> getPermissionTree(String id) {
        // An app with no allowed text gives an empty list, so no ability is marked assigned.
        List<String> allowed = parseList(requireApp(id).getAllowedApis());
        // A "*" entry marks every ability assigned. Otherwise an ability is marked only when its
        // exact code is in the list, so path-prefix entries never mark an item. For example,
        // allowed ["A"] marks ability A and leaves B unassigned.
        boolean all = allowed.contains("*");
        return serviceAbilityService.listAbilityTree().stream()
                .map(cat -> AbilityPermissionTreeVO.builder()
                        .categoryCode(cat.getCategoryCode())
                        .categoryName(cat.getCategoryName())
                        .categoryIcon(cat.getCategoryIcon())
                        .abilities(cat.getAbilities().stream()
                                .map(a -> AbilityPermissionItemVO.builder()
                                        .abilityCode(a.getAbilityCode())
                                        .abilityName(a.getAbilityName())
                                        .abilityDesc(a.getAbilityDesc())
                                        .assigned(all || allowed.contains(a.getAbilityCode()))
                                        .build())
                                .toList())
                        .build())
                .toList();
    }

    @Override
    public PageResult<AccessLogVO> queryAccessLogs(AccessLogQueryRequest request) {
        // Filters apply only when given: appId, apiName and status match exactly, startTime and
        // endTime bound accessTime inclusively, and rows come newest first.
        LambdaQueryWrapper<ThirdPartyAccessLog> wrapper = new LambdaQueryWrapper<ThirdPartyAccessLog>()
                .eq(StringUtils.hasText(request.getAppId()), ThirdPartyAccessLog::getAppId, request.getAppId())
                .eq(StringUtils.hasText(request.getApiName()), ThirdPartyAccessLog::getApiName, request.getApiName())
                .eq(StringUtils.hasText(request.getStatus()), ThirdPartyAccessLog::getStatus, request.getStatus())
                .ge(request.getStartTime() != null, ThirdPartyAccessLog::getAccessTime, request.getStartTime())
                .le(request.getEndTime() != null, ThirdPartyAccessLog::getAccessTime, request.getEndTime())
                .orderByDesc(ThirdPartyAccessLog::getAccessTime);
        Page<ThirdPartyAccessLog> result = thirdPartyAccessLogMapper.selectPage(
                new Page<>(request.getPage(), request.getPageSize()), wrapper);
        return PageResult.of(result.getTotal(), request.getPage(), request.getPageSize(),
                result.getRecords().stream().map(row -> {
                    // Properties are copied by name from the log row into the VO.
                    AccessLogVO vo = new AccessLogVO();
                    BeanUtils.copyProperties(row, vo);
                    return vo;
                }).toList());
    }

    @Override
    public List<String> listAccessLogDistinctApiNames() {
        return thirdPartyAccessLogMapper.selectDistinctApiNames();
    }

    /**
     * Every per-app method depends on this check. The id from callers is treated as an appId, and
     * a missing row ends the call with PARAM_ERROR before any write.
     */
    private ThirdPartyApp requireApp(String appId) {
        ThirdPartyApp app = thirdPartyAppMapper.selectByAppId(appId);
        if (app == null) {
            throw new BizException(ErrorCode.PARAM_ERROR, "应用不存在: " + appId);
        }
        return app;
    }

    private void updateStatus(String appId, String status) {
        // No current-status check: enabling an already active app still writes the row and
        // refreshes updateTime.
        ThirdPartyApp app = requireApp(appId);
        app.setStatus(status);
        app.setUpdateTime(LocalDateTime.now());
        thirdPartyAppMapper.updateById(app);
        log.info("Third-party app {}: appId={}", status, appId);
    }

    /** 请求字段写入实体；列表字段存为 JSON 数组（null 字段 updateById 不更新） */
    private static void copyRequest(ThirdPartyAppCreateRequest request, ThirdPartyApp app) {
        app.setAppName(request.getAppName());
        app.setAppDesc(request.getAppDesc());
        app.setContactName(request.getContactName());
        app.setContactEmail(request.getContactEmail());
        app.setContactPhone(request.getContactPhone());
        app.setAllowedIps(toJson(request.getAllowedIps()));
        app.setAllowedApis(toJson(request.getAllowedApis()));
        app.setPermissions(toJson(request.getPermissions()));
        app.setDailyLimit(request.getDailyLimit());
        app.setQpsLimit(request.getQpsLimit());
        app.setExpireTime(request.getExpireTime());
        app.setRemark(request.getRemark());
        // Set on every copy, so both create and update stamp the modification time.
        app.setUpdateTime(LocalDateTime.now());
    }

    /**
     * Scalar fields are copied by name. The three list fields are then set from parseList, so the
     * VO carries parsed lists instead of the stored JSON text.
     */
    private ThirdPartyAppVO toVO(ThirdPartyApp app) {
        ThirdPartyAppVO vo = new ThirdPartyAppVO();
        BeanUtils.copyProperties(app, vo);
        vo.setAllowedIps(parseList(app.getAllowedIps()));
        vo.setAllowedApis(parseList(app.getAllowedApis()));
        vo.setPermissions(parseList(app.getPermissions()));
        return vo;
    }

    private static String toJson(List<String> list) {
        // Null stays null, so updateById skips the column; an empty list becomes "[]", which
        // parseList reads back as an empty list.
        return list == null ? null : JSON.toJSONString(list);
    }

    /** 与 ApiAuthServiceImpl 一致："*"、单个值或 JSON 数组 */
    private static List<String> parseList(String text) {
        if (!StringUtils.hasText(text)) {
            return List.of();
        }
        String trimmed = text.trim();
        // Text starting with "[" after trimming is parsed as a JSON array, and a malformed array
        // makes parseArray throw. Any other text, including "*", becomes a one-element list. For
        // example, " * " gives ["*"] and ["A","B"] gives [A, B].
        return trimmed.startsWith("[") ? JSON.parseArray(trimmed, String.class) : List.of(trimmed);
    }

    private static String randomHex(int bytes) {
        byte[] buf = new byte[bytes];
        RANDOM.nextBytes(buf);
        // Each byte becomes two lowercase hex characters, so the result is twice the byte count
        // long.
        return HexFormat.of().formatHex(buf);
    }
}
