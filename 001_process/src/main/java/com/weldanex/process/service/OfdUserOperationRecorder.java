/*
 * Turns ability calls, file downloads and outgoing shares into operation-record rows and inserts
 * them through the record mapper. The ability and plain download paths take the user from
 * UserContextHolder or, failing that, from the current servlet request's headers, and write
 * nothing when no user id is found. The trusted paths instead build a context from the user id the
 * caller passes. Every path ends in tryInsert, which turns a mapper exception into a warn log and
 * a false result. Only a successful ability record that was actually inserted publishes an
 * OperationAutoImportEvent.
 */
package com.weldanex.process.service;

import com.alibaba.fastjson2.JSON;
import com.weldanex.common.context.UserContext;
import com.weldanex.common.context.UserContextHolder;
import com.weldanex.common.util.IdGenerator;
import com.weldanex.process.auth.PortalJwtParser;
import com.weldanex.process.domain.OfdUserOperationCategory;
import com.weldanex.process.entity.OfdUserOperationRecord;
import com.weldanex.process.event.OperationAutoImportEvent;
import com.weldanex.process.integration.AuthUserSnapshotClient;
import com.weldanex.process.mapper.OfdUserOperationRecordMapper;

import jakarta.servlet.http.HttpServletRequest;

import java.time.LocalDateTime;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 用户操作记录插入器
 *
 * <p>根据能力调用结果构建 {@link OfdUserOperationRecord} 并写入数据库。
 * 所有写入操作均隔离为 try-catch，任何记录写入失败只打 warn 日志，不影响主链路响应。</p>
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class OfdUserOperationRecorder {

    /** 文件名摘要长度上限 */
    private static final int MAX_FILE_NAMES_LEN = 1900;
    private static final int MAX_ERR_LEN = 1900;
    /** response_data JSON 长度上限 */
    private static final int MAX_RESPONSE_DATA_LEN = 32000;

    /**
     * Its insert is called only from tryInsert, where any exception is caught and logged.
     */
    private final OfdUserOperationRecordMapper recordMapper;

    /**
     * 用于从 Authorization 头解析 JWT，在线程上下文缺失时回填 {@link UserContext}。
     */
    @Value("${jwt.secret:}")
    private String jwtSecret;

    /** 兼容旧密钥签发的 Token */
    @Value("${jwt.legacy-secret:}")
    private String jwtLegacySecret;

    /**
     * 上下文无 account 时，按 userId 查询快照用于写入 user_account。
     */
    private final AuthUserSnapshotClient authUserSnapshotClient;

    /** 成功记录写入后发布自动入库事件（PersonalDocAutoImportService 监听） */
    private final ApplicationEventPublisher eventPublisher;

    // ==================== 公共API ====================

    /**
     * 记录能力调用成功
     *
     * @param abilityCode 能力码
     * @param params      调用方传入的参数
     * @param result      能力实现返回的结果
     * @param durationMs  耗时（毫秒）
     */
    public void recordAbilitySuccess(String abilityCode,
                                     Map<String, Object> params,
                                     Map<String, Object> result,
                                     long durationMs) {
        // An ability code that fromAbilityCode maps to no category is not recorded and publishes
        // no event.
        OfdUserOperationCategory cat = OfdUserOperationCategory.fromAbilityCode(abilityCode);
        if (cat == null) {
            return;
        }
        // buildBase returns null when no user can be resolved. tryInsert then returns false, so
        // anonymous calls publish no event.
        OfdUserOperationRecord row = buildBase(cat, abilityCode, "SUCCESS", null, durationMs, params, result);
        // Publishing only after a true insert means listeners see only rows the mapper accepted.
        // The event carries the same params and result maps that this method received.
        if (tryInsert(row)) {
            eventPublisher.publishEvent(new OperationAutoImportEvent(this, row, cat.name(), abilityCode, params, result));
        }
    }

    /**
     * 记录能力调用失败
     */
    public void recordAbilityFailure(String abilityCode,
                                     Map<String, Object> params,
                                     Throwable error,
                                     long durationMs) {
        OfdUserOperationCategory cat = OfdUserOperationCategory.fromAbilityCode(abilityCode);
        if (cat == null) {
            return;
        }
        // A null error, or one with a blank message, falls back to the fixed failure text. Longer
        // messages keep their first 1900 characters. The result is passed as null, so
        // response_data stays empty on failure rows.
        String msg = error != null && StringUtils.hasText(error.getMessage())
                ? truncate(error.getMessage(), MAX_ERR_LEN) : "执行失败";
        OfdUserOperationRecord row = buildBase(cat, abilityCode, "FAIL", msg, durationMs, params, null);
        tryInsert(row);
    }

    /**
     * 记录结果文件下载成功
     *
     * @param displayFileName 展示用文件名
     */
    public void recordDownloadSuccess(String displayFileName) {
        // Unlike the trusted variants, this path needs a user from the thread context or the
        // request headers. Without one, nothing is written.
        UserContext ctx = resolveContextForRecording();
        if (ctx == null || !StringUtils.hasText(ctx.getUserId())) {
            return;
        }
        // A null display name becomes "文件" both in file_names, inside insertDownloadRow, and in
        // the serialized outputFileName. No duration is passed.
        insertDownloadRow(ctx, "RESULT_DOWNLOAD", displayFileName, "下载1个文件", null,
                serializeResponse(Map.of("outputFileName", displayFileName != null ? displayFileName : "文件")));
    }

    /**
     * 凭受信 {@code userId} 记录下载操作。
     *
     * @param userAccount 可空；有则写入操作记录，避免再查 auth_user
     */
    public void recordTrustedIndexDownload(String userId, String userAccount, int fileCount, String fileSummary,
            String abilityCode) {
        if (!StringUtils.hasText(userId)) {
            return;
        }
        // The id is trimmed, so "  u1 " and "u1" produce the same user_id.
        String uid = userId.trim();
        String code = StringUtils.hasText(abilityCode) ? abilityCode.trim() : "DOC_DOWNLOAD_BY_IDS";
        // Any count of 0 or 1 gives the single-file summary. For example, fileCount 3 gives
        // "批量下载ZIP，共3个文件".
        String summary = fileCount <= 1 ? "下载1个文件" : "批量下载ZIP，共" + fileCount + "个文件";
        // The context is built fresh from the caller's values and is not stored in
        // UserContextHolder, so other recordings on this thread are not affected.
        UserContext ctx = new UserContext();
        ctx.setUserId(uid);
        if (StringUtils.hasText(userAccount)) {
            ctx.setAccount(userAccount.trim());
        }
        // insertDownloadRow trims, defaults and truncates fileSummary for file_names. The JSON
        // copy in response_data keeps the raw value, or an empty string when it is null.
        insertDownloadRow(ctx, code, fileSummary, summary, null,
                serializeResponse(Map.of(
                        "fileCount", fileCount,
                        "fileSummary", fileSummary != null ? fileSummary : "")));
    }

    /**
     * 凭受信 {@code userId}（可选 userAccount）记录外发操作。
     *
     * @param abilityCode   为空时回退 PATIENT_SHARE_OUTGOING
     * @param resultSummary 可读结果摘要，进入 result_summary
     * @param responseData  写入 response_data（超长截断）
     */
    public void recordTrustedOutgoingOperation(String userId, String userAccount, String abilityCode,
            String fileSummary, String resultSummary, String responseData) {
        if (!StringUtils.hasText(userId)) {
            return;
        }
        UserContext ctx = new UserContext();
        ctx.setUserId(userId.trim());
        if (StringUtils.hasText(userAccount)) {
            ctx.setAccount(userAccount.trim());
        }
        // A blank ability code, result summary or file summary each falls back to a fixed default,
        // so the row never carries empty display text.
        String code = StringUtils.hasText(abilityCode) ? abilityCode.trim() : "PATIENT_SHARE_OUTGOING";
        String summary = StringUtils.hasText(resultSummary) ? resultSummary.trim() : "外发分享成功";
        String files = StringUtils.hasText(fileSummary) ? fileSummary.trim() : "文件";
        // The row is built here rather than through insertDownloadRow because the category is
        // OUTGOING. result_summary is capped at 1000 characters, and truncate turns a null
        // responseData into an empty string rather than null. No duration is set.
        OfdUserOperationRecord row = OfdUserOperationRecord.builder()
                .recordId(IdGenerator.uuid())
                .userId(ctx.getUserId())
                .userAccount(resolveAccountForLog(ctx))
                .operationCategory(OfdUserOperationCategory.OUTGOING.name())
                .abilityCode(code)
                .fileNames(truncate(files, MAX_FILE_NAMES_LEN))
                .resultSummary(truncate(summary, 1000))
                .responseData(truncate(responseData, MAX_RESPONSE_DATA_LEN))
                .status("SUCCESS")
                .createTime(LocalDateTime.now())
                .build();
        tryInsert(row);
    }

    /**
     * Both download recorders share this method; the category is always DOWNLOAD and the status
     * always SUCCESS. resultSummary and responseData are stored without truncation, so callers
     * pass values that are already bounded.
     */
    private void insertDownloadRow(UserContext ctx, String abilityCode, String displayFileNames, String resultSummary,
            Long durationMs, String responseData) {
        if (ctx == null || !StringUtils.hasText(ctx.getUserId())) {
            return;
        }
        String name = StringUtils.hasText(displayFileNames) ? displayFileNames.trim() : "文件";
        String account = resolveAccountForLog(ctx);
        OfdUserOperationRecord row = OfdUserOperationRecord.builder()
                .recordId(IdGenerator.uuid())
                .userId(ctx.getUserId())
                .userAccount(account)
                .operationCategory(OfdUserOperationCategory.DOWNLOAD.name())
                .abilityCode(abilityCode)
                .fileNames(truncate(name, MAX_FILE_NAMES_LEN))
                .resultSummary(resultSummary)
                .responseData(responseData)
                .status("SUCCESS")
                .durationMs(durationMs)
                .createTime(LocalDateTime.now())
                .build();
        tryInsert(row);
    }

    // ==================== 内部方法 ====================

    private OfdUserOperationRecord buildBase(OfdUserOperationCategory cat,
                                             String abilityCode,
                                             String status,
                                             String errorMessage,
                                             long durationMs,
                                             Map<String, Object> params,
                                             Map<String, Object> result) {
        // 无登录用户上下文时不记录
        UserContext ctx = resolveContextForRecording();
        // A missing context and a context with a blank user id both count as no logged-in user.
        if (ctx == null || !StringUtils.hasText(ctx.getUserId())) {
            return null;
        }

        // On the failure path result is null, so only names taken from params appear there.
        String fileNames = summarizeFileNames(params, result);
        String summary = buildResultSummary(cat, abilityCode, params, result, status);

        String account = resolveAccountForLog(ctx);
        // A durationMs of 0 or less is stored as null rather than 0.
        return OfdUserOperationRecord.builder()
                .recordId(IdGenerator.uuid())
                .userId(ctx.getUserId())
                .userAccount(account)
                .operationCategory(cat.name())
                .abilityCode(abilityCode)
                .fileNames(fileNames)
                .resultSummary(summary)
                .responseData(serializeResponse(result))
                .status(status)
                .errorMessage(errorMessage)
                .durationMs(durationMs > 0 ? durationMs : null)
                .createTime(LocalDateTime.now())
                .build();
    }

    /** 写入记录；row 为空或写入失败时返回 false */
    private boolean tryInsert(OfdUserOperationRecord row) {
        // A null row here means buildBase found no user.
        if (row == null) {
            return false;
        }
        // Any exception from the mapper is caught here so the calling request still completes. The
        // boolean lets recordAbilitySuccess decide whether to publish its event.
        try {
            recordMapper.insert(row);
            return true;
        } catch (Exception e) {
            // 记录失败绝不影响主链路
            log.warn("写入 ofd_user_operation_record 失败: {}", e.getMessage());
            return false;
        }
    }

    /**
     * 统一从当前线程上下文或请求头中获取登录用户信息。
     *
     * <p>{@link UserContextHolder} 中无用户时，在 Servlet 线程上从 {@code X-User-Id} /
     * {@code Authorization: Bearer} 头解析，成功则写入 {@link UserContextHolder}。</p>
     *
     * <p>无请求上下文的线程无法从请求头解析，需由调用方显式传入用户信息。</p>
     */
    private UserContext resolveContextForRecording() {
        // A context already on the thread takes precedence over any request header.
        UserContext holder = UserContextHolder.getContext();
        if (holder != null && StringUtils.hasText(holder.getUserId())) {
            return holder;
        }
        RequestAttributes attrs = RequestContextHolder.getRequestAttributes();
        // Only servlet request threads have headers to read. On other threads, such as async
        // workers, this check fails and the method returns whatever the holder had.
        if (attrs instanceof ServletRequestAttributes servletRequestAttributes) {
            UserContext fallback = tryResolveUserContextFromHeaders(servletRequestAttributes.getRequest());
            if (fallback != null && StringUtils.hasText(fallback.getUserId())) {
                // Storing the parsed context means later calls on the same thread take the fast
                // path above instead of parsing the headers again.
                UserContextHolder.setContext(fallback);
                return fallback;
            }
        }
        // The returned context may be null or carry a blank user id; every caller checks userId
        // before using it.
        return holder;
    }

    private UserContext tryResolveUserContextFromHeaders(HttpServletRequest request) {
        // When X-User-Id is present, Authorization is not read. The account comes from
        // X-User-Account and may be null, in which case resolveAccountForLog looks it up.
        String fromXUserId = request.getHeader("X-User-Id");
        if (StringUtils.hasText(fromXUserId)) {
            UserContext ctx = new UserContext();
            ctx.setUserId(fromXUserId.trim());
            ctx.setAccount(request.getHeader("X-User-Account"));
            return ctx;
        }
        String auth = request.getHeader("Authorization");
        if (!StringUtils.hasText(auth)) {
            return null;
        }
        String trimmed = auth.trim();
        // The match is case-insensitive over the 7 characters "Bearer " including the space, so
        // "bearer abc" matches and substring(7) yields "abc".
        if (!trimmed.regionMatches(true, 0, "Bearer ", 0, 7)) {
            return null;
        }
        String token = trimmed.substring(7).trim();
        if (!StringUtils.hasText(token)) {
            return null;
        }
        // The current secret is tried first. The legacy secret is tried only when that parse
        // returns null and a legacy secret is configured.
        UserContext ctx = PortalJwtParser.parseUserContext(token, jwtSecret);
        if (ctx == null && StringUtils.hasText(jwtLegacySecret)) {
            ctx = PortalJwtParser.parseUserContext(token, jwtLegacySecret.trim());
        }
        return ctx;
    }

    private String resolveAccountForLog(UserContext ctx) {
        if (ctx == null) {
            return null;
        }
        // An account already on the context avoids the snapshot lookup. Otherwise the user id goes
        // to the snapshot client, and a missing or blank account ends as null.
        if (StringUtils.hasText(ctx.getAccount())) {
            return ctx.getAccount().trim();
        }
        return authUserSnapshotClient.findByUserId(ctx.getUserId())
                .map(UserContext::getAccount)
                .filter(StringUtils::hasText)
                .map(String::trim)
                .orElse(null);
    }

    /**
     * FAIL rows always get the generic failure text. Success text depends on the category, and
     * each branch adds a count only when it is above zero.
     */
    private static String buildResultSummary(OfdUserOperationCategory cat,
                                             String abilityCode,
                                             Map<String, Object> params,
                                             Map<String, Object> result,
                                             String status) {
        if ("FAIL".equals(status)) {
            return "操作失败";
        }
        // This is computed once, but the ENCAPSULATION, ADD_ATTACHMENT and OUTGOING branches use
        // their own counters instead.
        int n = countSourceItems(params, abilityCode);
        return switch (cat) {
            case MERGE -> n > 0 ? "文档合并成功，共" + n + "个源文件" : "文档合并成功";
            case VALIDATE -> n > 0 ? "验证成功，共" + n + "个源项" : "验证成功";
            // Within ATOMIC, CHECK_FILE gets file-verification text and any other code is named in
            // the text. For example, code X with two sourceFileUrls gives "能力 X 执行成功，涉及2个源项".
            case ATOMIC -> "CHECK_FILE".equals(abilityCode)
                    ? (n > 0 ? "验证文件成功，共" + n + "个源项" : "验证文件成功")
                    : (n > 0 ? "能力 " + abilityCode + " 执行成功，涉及" + n + "个源项" : "能力 " + abilityCode + " 执行成功");
            case ENCAPSULATION -> {
                int att = countArchiveAttachments(params);
                yield att > 0 ? "封装成功，涉及" + att + "个附件/源项" : "封装成功";
            }
            case ADD_ATTACHMENT -> {
                int items = countAddAttachmentItems(params);
                yield items > 0 ? "加附件成功，共" + items + "项" : "加附件成功";
            }
            case DESENSITIZE -> n > 0 ? "脱敏处理" + n + "个文件" : "脱敏处理成功";
            case OUTGOING -> {
                // 按 sourceFileUrls 列表计数
                int files = countUrlList(params, "sourceFileUrls");
                yield files > 0 ? "外发打包，共" + files + "个文件" : "外发打包成功";
            }
            default -> "操作成功";
        };
    }

    /**
     * Checks run in order: for CHECK_FILE, the size of a non-empty fileIds or sourceFileIds
     * collection; then the size of sourceFileUrls; then 1 if a single sourceFileUrl or
     * sourceFileId is a non-blank value; otherwise 0.
     */
    private static int countSourceItems(Map<String, Object> params, String abilityCode) {
        if (params == null) {
            return 0;
        }
        if ("CHECK_FILE".equals(abilityCode)) {
            Object raw = params.get("fileIds");
            // sourceFileIds is consulted only when fileIds is absent. An empty fileIds list
            // instead falls through to the generic checks below.
            if (raw == null) {
                raw = params.get("sourceFileIds");
            }
            if (raw instanceof Collection<?> c && !c.isEmpty()) {
                return c.size();
            }
        }
        if ("DOCUMENT_COMPOSITE_DESENSITIZE".equals(abilityCode)) {
            int m = countUrlList(params, "sourceFileUrls");
            if (m > 0) {
                return m;
            }
        }
        int urls = countUrlList(params, "sourceFileUrls");
        if (urls > 0) {
            return urls;
        }
        // For example, {sourceFileId: "abc"} with no URL list gives 1.
        if (stringParam(params, "sourceFileUrl") != null || stringParam(params, "sourceFileId") != null) {
            return 1;
        }
        return 0;
    }

    /**
     * Sums three sources. For example, two attachmentFileIds, a non-blank attachmentFileId, and
     * attachmentGroups whose files lists hold 3 and 1 give 7. Group entries that are not maps, or
     * that lack a files collection, add nothing.
     */
    private static int countArchiveAttachments(Map<String, Object> params) {
        if (params == null) {
            return 0;
        }
        int n = 0;
        Object ids = params.get("attachmentFileIds");
        if (ids instanceof Collection<?> c) {
            n += c.size();
        }
        if (stringParam(params, "attachmentFileId") != null) {
            n++;
        }
        Object groups = params.get("attachmentGroups");
        if (groups instanceof Collection<?> gc) {
            for (Object g : gc) {
                if (g instanceof Map<?, ?> gm) {
                    Object files = gm.get("files");
                    if (files instanceof Collection<?> fc) {
                        n += fc.size();
                    }
                }
            }
        }
        return n;
    }

    /**
     * An attachments collection, even an empty one, decides the count by its size alone. Only when
     * it is absent or not a collection does a single attachmentUrl or attachmentFileId count as 1.
     */
    private static int countAddAttachmentItems(Map<String, Object> params) {
        if (params == null) {
            return 0;
        }
        Object atts = params.get("attachments");
        if (atts instanceof Collection<?> c) {
            return c.size();
        }
        if (stringParam(params, "attachmentUrl") != null || stringParam(params, "attachmentFileId") != null) {
            return 1;
        }
        return 0;
    }

    /**
     * A value that is not a collection, such as a single string, counts as 0.
     */
    private static int countUrlList(Map<String, Object> params, String key) {
        Object v = params != null ? params.get(key) : null;
        if (v instanceof Collection<?> c) {
            return c.size();
        }
        return 0;
    }

    /**
     * 从请求参数与结果中汇总展示用文件名（URL 取末段，另加显式给出的文件名）。
     */
    private static String summarizeFileNames(Map<String, Object> params, Map<String, Object> result) {
        // LinkedHashSet drops duplicates and keeps first-seen order, so the same file named by two
        // parameters appears once.
        Set<String> names = new LinkedHashSet<>();
        if (params != null) {
            addBasenames(names, params.get("sourceFileUrls"));
            String single = stringParam(params, "sourceFileUrl");
            if (single != null) {
                names.add(basename(single));
            }
            // Attachment ids also go through basename; an id with no '/' or '?' is kept whole.
            addBasenames(names, params.get("attachmentFileIds"));
            Object atts = params.get("attachments");
            // Each attachment map adds the basename of its URL (or of its fileId when there is no
            // URL) and its explicit name, so one attachment can add two entries.
            if (atts instanceof List<?> list) {
                for (Object o : list) {
                    if (o instanceof Map<?, ?> m) {
                        Object u = m.get("fileUrl");
                        if (u == null) {
                            u = m.get("fileId");
                        }
                        if (u != null) {
                            names.add(basename(String.valueOf(u)));
                        }
                        Object nm = m.get("name");
                        if (nm != null && StringUtils.hasText(String.valueOf(nm))) {
                            names.add(String.valueOf(nm).trim());
                        }
                    }
                }
            }
            String attUrl = stringParam(params, "attachmentUrl");
            if (attUrl != null) {
                names.add(basename(attUrl));
            }
            String attName = stringParam(params, "attachmentName");
            if (attName != null) {
                names.add(attName);
            }
        }
        if (result != null) {
            Object out = result.get("outputFileName");
            if (out != null && StringUtils.hasText(String.valueOf(out))) {
                names.add(String.valueOf(out).trim());
            }
        }
        // Returns an empty string rather than null when no name was found.
        if (names.isEmpty()) {
            return "";
        }
        // Names are joined with ", " and cut at 1900 characters, so the last name can be split
        // midway.
        return truncate(String.join(", ", names), MAX_FILE_NAMES_LEN);
    }

    /**
     * Null and blank entries are skipped; non-string entries are converted with String.valueOf.
     */
    private static void addBasenames(Set<String> names, Object raw) {
        if (raw instanceof Collection<?> c) {
            for (Object o : c) {
                if (o == null) {
                    continue;
                }
                String s = String.valueOf(o).trim();
                if (!s.isEmpty()) {
                    names.add(basename(s));
                }
            }
        }
    }

    private static String stringParam(Map<String, Object> params, String key) {
        if (params == null) {
            return null;
        }
        Object v = params.get(key);
        if (v == null) {
            return null;
        }
        // Any non-null value is converted, so numbers count too; whitespace-only values become
        // null.
        String s = String.valueOf(v).trim();
        return s.isEmpty() ? null : s;
    }

    private static String basename(String ref) {
        if (ref == null || ref.isBlank()) {
            return "";
        }
        String s = ref.trim();
        int q = s.indexOf('?');
        if (q >= 0) {
            s = s.substring(0, q);
        }
        int slash = s.lastIndexOf('/');
        return slash >= 0 ? s.substring(slash + 1) : s;
    }

    /**
     * Null becomes "" and the cut counts chars. For example, a 2000-char string with max 1900
     * keeps its first 1900 chars.
     */
    private static String truncate(String s, int max) {
        if (s == null) {
            return "";
        }
        if (s.length() <= max) {
            return s;
        }
        return s.substring(0, max);
    }

    /**
     * A null or empty map gives null. A serialization exception also gives null, so response_data
     * is left empty and the record is still written.
     */
    private static String serializeResponse(Map<String, Object> result) {
        if (result == null || result.isEmpty()) {
            return null;
        }
        try {
            return truncate(JSON.toJSONString(result), MAX_RESPONSE_DATA_LEN);
        } catch (Exception e) {
            return null;
        }
    }

}
