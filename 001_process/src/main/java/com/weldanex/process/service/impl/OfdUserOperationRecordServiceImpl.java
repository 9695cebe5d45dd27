/*
 * Lets the calling user page through, delete one of, or clear their own OFD operation records,
 * with every query and delete scoped to a user id. That id comes from resolveCallerUserId, which
 * tries the user context, then the X-User-Id header for internal callers, then a Bearer JWT
 * checked against the primary and, if set, the legacy secret. Stored records become view objects
 * with a display label taken from OfdUserOperationCategory.
 */
package com.weldanex.process.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.weldanex.common.context.UserContext;
import com.weldanex.common.context.UserContextHolder;
import com.weldanex.common.dto.PageResult;
import com.weldanex.common.result.BizException;
import com.weldanex.common.result.ErrorCode;
import com.weldanex.process.auth.PortalJwtParser;
import com.weldanex.process.auth.ProcessInternalAuthProperties;
import com.weldanex.process.domain.OfdUserOperationCategory;
import com.weldanex.process.dto.api.OfdUserOperationQueryDTO;
import com.weldanex.process.dto.api.OfdUserOperationRecordVO;
import com.weldanex.process.entity.OfdUserOperationRecord;
import com.weldanex.process.mapper.OfdUserOperationRecordMapper;
import com.weldanex.process.service.IOfdUserOperationRecordService;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * OFD 操作记录表服务实现
 */
@Service
@RequiredArgsConstructor
public class OfdUserOperationRecordServiceImpl implements IOfdUserOperationRecordService {

    private final OfdUserOperationRecordMapper recordMapper;
    /**
     * Supplies whether internal protection is on and the shared bearer token that marks a request
     * as internal.
     */
    private final ProcessInternalAuthProperties internalAuthProperties;

    /** JWT 密钥，用于在用户上下文为空时从 {@code Authorization: Bearer} 解析用户 */
    @Value("${jwt.secret:}")
    private String jwtSecret;

    /**
     * Tried only when parsing with jwtSecret yields no context and this value has text; it is
     * trimmed before use.
     */
    @Value("${jwt.legacy-secret:}")
    private String jwtLegacySecret;

    @Override
    public PageResult<OfdUserOperationRecordVO> pageMyRecords(OfdUserOperationQueryDTO query) {
        // Every page is scoped to the caller's id. The category filter is optional but, when
        // present, is trimmed and must match a constant name or the call fails. The page number
        // and size returned are those of the query, not of the mapper's page.
        String userId = resolveCallerUserId();
        LambdaQueryWrapper<OfdUserOperationRecord> wrapper = new LambdaQueryWrapper<OfdUserOperationRecord>()
                .eq(OfdUserOperationRecord::getUserId, userId)
                .orderByDesc(OfdUserOperationRecord::getCreateTime);
        if (StringUtils.hasText(query.getOperationCategory())) {
            String cat = query.getOperationCategory().trim();
            validateCategory(cat);
            wrapper.eq(OfdUserOperationRecord::getOperationCategory, cat);
        }
        Page<OfdUserOperationRecord> page = new Page<>(query.getPage(), query.getPageSize());
        Page<OfdUserOperationRecord> result = recordMapper.selectPage(page, wrapper);
        List<OfdUserOperationRecordVO> list = result.getRecords().stream()
                .map(this::toVo)
                .collect(Collectors.toList());
        return PageResult.of(result.getTotal(), query.getPage(), query.getPageSize(), list);
    }

    @Override
    public void deleteMyRecord(String recordId) {
        String userId = resolveCallerUserId();
        OfdUserOperationRecord row = recordMapper.selectById(recordId);
        if (row == null) {
            throw new BizException(ErrorCode.PARAM_ERROR, "记录不存在");
        }
        // Ownership is checked against the stored row, so a valid id belonging to someone else is
        // rejected; a missing row and a foreign one both raise PARAM_ERROR.
        if (!userId.equals(row.getUserId())) {
            throw new BizException(ErrorCode.PARAM_ERROR, "无权删除该记录");
        }
        recordMapper.deleteById(recordId);
    }

    @Override
    public void clearMyRecords() {
        // Deletes every record of the caller in one statement; with none it removes nothing.
        String userId = resolveCallerUserId();
        recordMapper.delete(new LambdaQueryWrapper<OfdUserOperationRecord>()
                .eq(OfdUserOperationRecord::getUserId, userId));
    }

    /**
     * 解析当前调用者 userId：优先 {@link UserContextHolder}，
     * 若为空则在当前请求上读取 {@code X-User-Id}（仅内部调用方），再不行则验签 {@code Authorization: Bearer}。
     */
    private String resolveCallerUserId() {
        // Example: with an empty context and header "Authorization: Bearer abc" that is not the
        // internal token, X-User-Id is ignored and abc is verified as a JWT; on success its user
        // id is returned trimmed. If every source fails, AUTH_UNAUTHORIZED is thrown.
        String userId = UserContextHolder.getUserId();
        if (StringUtils.hasText(userId)) {
            return userId.trim();
        }
        RequestAttributes attrs = RequestContextHolder.getRequestAttributes();
        // Outside a servlet request there are no request attributes, so the header step is
        // skipped.
        if (attrs instanceof ServletRequestAttributes servletRequestAttributes) {
            String fromHeaders = tryResolveUserIdFromHeaders(servletRequestAttributes.getRequest());
            if (StringUtils.hasText(fromHeaders)) {
                return fromHeaders.trim();
            }
        }
        userId = UserContextHolder.getUserId();
        if (!StringUtils.hasText(userId)) {
            throw new BizException(ErrorCode.AUTH_UNAUTHORIZED, "未登录，无法查询操作记录");
        }
        return userId.trim();
    }

    /**
     * 从当前 HTTP 请求解析用户 id：携带内部共享密钥（或未启用内部鉴权）时 {@code X-User-Id} 优先；
     * 否则校验 {@code Authorization} 中的 Bearer JWT
     */
    private String tryResolveUserIdFromHeaders(HttpServletRequest request) {
        String fromXUserId = request.getHeader("X-User-Id");
        // X-User-Id is honoured only when isInternalCaller holds; otherwise the header is ignored
        // and the JWT path is used.
        if (StringUtils.hasText(fromXUserId) && isInternalCaller(request)) {
            return fromXUserId.trim();
        }
        String auth = request.getHeader("Authorization");
        if (!StringUtils.hasText(auth)) {
            return null;
        }
        String trimmed = auth.trim();
        // The seven-character prefix, trailing space included, is matched without regard to case,
        // so "bearer x" is accepted and "Bearerx" is not.
        if (!trimmed.regionMatches(true, 0, "Bearer ", 0, 7)) {
            return null;
        }
        String token = trimmed.substring(7).trim();
        if (!StringUtils.hasText(token)) {
            return null;
        }
        // A null context means the token did not verify under that secret, and the legacy secret
        // then gets a second try.
        UserContext ctx = PortalJwtParser.parseUserContext(token, jwtSecret);
        if (ctx == null && StringUtils.hasText(jwtLegacySecret)) {
            ctx = PortalJwtParser.parseUserContext(token, jwtLegacySecret.trim());
        }
        if (ctx != null && StringUtils.hasText(ctx.getUserId())) {
            // 供当前请求后续读取
            UserContextHolder.setContext(ctx);
            return ctx.getUserId();
        }
        return null;
    }

    /** 携带内部共享密钥（或未启用内部鉴权）的请求为内部调用方 */
    private boolean isInternalCaller(HttpServletRequest request) {
        String auth = request.getHeader("Authorization");
        // With protection disabled every request counts as internal; otherwise the Bearer token
        // must equal the configured shared token, both trimmed. Because && binds tighter than ||,
        // the null check and comparison apply only when protection is on.
        return !internalAuthProperties.isProtectionEnabled() || auth != null
                && auth.trim().regionMatches(true, 0, "Bearer ", 0, 7)
                && auth.trim().substring(7).trim().equals(internalAuthProperties.getBearerToken().trim());
    }

    /**
     * Accepts only an exact, case-sensitive match with an enum constant name; anything else fails
     * with PARAM_ERROR.
     */
    private static void validateCategory(String cat) {
        for (OfdUserOperationCategory c : OfdUserOperationCategory.values()) {
            if (c.name().equals(cat)) {
                return;
            }
        }
        throw new BizException(ErrorCode.PARAM_ERROR, "非法的 operationCategory: " + cat);
    }

    private OfdUserOperationRecordVO toVo(OfdUserOperationRecord e) {
        OfdUserOperationRecordVO vo = new OfdUserOperationRecordVO();
        vo.setRecordId(e.getRecordId());
        vo.setOperationCategory(e.getOperationCategory());
        vo.setAbilityCode(e.getAbilityCode());
        vo.setFileNames(e.getFileNames());
        vo.setStatus(e.getStatus());
        vo.setResultSummary(e.getResultSummary());
        vo.setResponseData(e.getResponseData());
        vo.setErrorMessage(e.getErrorMessage());
        vo.setDurationMs(e.getDurationMs());
        vo.setCreateTime(e.getCreateTime());
        OfdUserOperationCategory c = parseCategory(e.getOperationCategory());
        // A blank or unknown stored category falls back to the raw stored string as its label.
        vo.setOperationTypeLabel(c != null ? c.getDisplayName() : e.getOperationCategory());
        return vo;
    }

    /**
     * Returns null instead of throwing, so a stored value that matches no constant still renders.
     */
    private static OfdUserOperationCategory parseCategory(String name) {
        if (!StringUtils.hasText(name)) {
            return null;
        }
        try {
            return OfdUserOperationCategory.valueOf(name.trim());
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }
}
