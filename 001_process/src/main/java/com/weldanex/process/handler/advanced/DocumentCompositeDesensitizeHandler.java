/*
 * Applies up to four desensitization passes to an OFD document through the conversion client, in a
 * fixed order: semantic, keyword mask, keyword desensitizer, region mask. Each pass writes the
 * current bytes to a temp file and buffers the client's output, which becomes the input of the
 * next pass. Settings come from the nested `semantic`, `keyword` and `region` maps. The
 * `keyword.sdk` value routes the rules to exactly one of the two keyword passes. Requests that use
 * a single source go to the superclass `handle`. When there is no single source and
 * `sourceFileUrls` has more than one entry, each ref is downloaded and processed on its own. The
 * successful results are then zipped, uploaded and returned as one flat result map.
 */
package com.weldanex.process.handler.advanced;

import com.weldanex.common.result.BizException;
import com.weldanex.common.result.ErrorCode;
import com.weldanex.process.client.ConversionServiceClient;
import com.weldanex.process.handler.AbstractProcessHandler;
import com.weldanex.process.support.ProcessIndexedFileReader;
import com.weldanex.storage.core.StorageService;
import com.weldanex.storage.dto.StorageUploadResult;
import com.yh.scofd.agent.wrapper.Const;
import com.yh.scofd.agent.wrapper.model.MarkPosition;
import com.yh.scofd.agent.wrapper.model.TextMask;
import com.yh.scofd.agent.wrapper.model.semantic.SemanticMask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;
import org.springframework.web.client.RestTemplate;

/**
 * 对 OFD 进行「组合脱敏」，按顺序依次执行：
 * 第一步（可选） semantic：semanticDesensitize，语义脱敏；
 * 第二步（可选） keyword 且 sdk=FILE_TEXT_MASK（缺省）：fileTextMask，按关键词定位与打码；
 * 第三步（可选） keyword 且 sdk 为其他值（如 FILE_TEXT_DESENSITIZER）：fileTextDesensitizer；
 * 第四步（可选） region：addMask，按页码与坐标打遮蔽块。
 *
 * <p><strong>多源批量</strong>：未指定单文件 {@code sourceFileUrl} / {@code sourceFileBase64} / {@code sourceFileId}
 * 且 {@code sourceFileUrls} 多于一项时，每项各下载并按上述步骤处理一次，成功项汇总为 ZIP。
 * 此时<strong>不支持区域脱敏</strong>：配置了 {@code region.positions} 的请求将被拒绝。
 *
 * <p>ZIP 内文件名取 {@code sourceFileName}（由 ref 推断：fileId 时查原始文件名，否则取地址末段），
 * 统一为 {@code .ofd} 扩展名，重名时追加序号。可选 {@code outputFileName} 作为 ZIP 包名。
 */
@Component
public class DocumentCompositeDesensitizeHandler extends AbstractProcessHandler {

    private static final Logger log = LoggerFactory.getLogger(DocumentCompositeDesensitizeHandler.class);

    /**
     * Returned by getAbilityCode; its lowercase form also prefixes the default ZIP name, e.g.
     * document_composite_desensitize_<millis>.zip.
     */
    public static final String ABILITY_CODE = "DOCUMENT_COMPOSITE_DESENSITIZE";

    public static final String PARAM_SEMANTIC = "semantic";
    public static final String PARAM_KEYWORD = "keyword";
    public static final String PARAM_REGION = "region";

    /**
     * normalizeKeywordSdk maps a missing, empty or "MASK" sdk to this value, so it is the default
     * keyword route.
     */
    public static final String KEYWORD_SDK_FILE_TEXT_MASK = "FILE_TEXT_MASK";
    public static final String KEYWORD_SDK_FILE_TEXT_DESENSITIZER = "FILE_TEXT_DESENSITIZER";

    public DocumentCompositeDesensitizeHandler(ConversionServiceClient client,
                                               StorageService storageService,
                                               RestTemplate processRestTemplate) {
        super(client, storageService, processRestTemplate);
    }

    @Override
    public String getAbilityCode() {
        return ABILITY_CODE;
    }

    @Override
    public Map<String, Object> handle(Map<String, Object> params) {
        // 仅当「未使用单文件源」且 sourceFileUrls 有多项时：多源批量（每项一份），走特殊处理
        if (isMultiSourceFileUrlsOnly(params)) {
            // The batch path never calls super.handle, so validation is invoked explicitly here;
            // this is where region positions are rejected for multi-source requests.
            validateParams(params);
            return handleMultiSourceCompositeDesensitize(params);
        }
        return super.handle(params);
    }

    /**
     * 多源（sourceFileUrls 多项且未用单文件）：每项各处理一次，成功项汇总为 ZIP，内部文件名按各源区分。
     */
    private Map<String, Object> handleMultiSourceCompositeDesensitize(Map<String, Object> params) {
        // Null and blank entries are dropped here, so a raw list such as ["a.ofd", ""] passes the
        // multi-source check yet yields one ref and falls back to the single-source path.
        List<String> refs = extractAllSourceFileRefs(params);
        if (refs.size() < 2) {
            return super.handle(params);
        }
        List<NamedOfdForZip> forZip = new ArrayList<>();
        Set<String> usedZipEntryNames = new HashSet<>();
        int failCount = 0;
        // Works on a copy so the per-item sourceFileName writes never reach the caller's map; the
        // original params still carry outputFileName for the ZIP name.
        Map<String, Object> loopParams = new LinkedHashMap<>(params);
        loopParams.remove("outputFileName");
        for (String ref : refs) {
            // Overwritten on every iteration; doProcess uses it as the temp file name and
            // zipEntryBaseName uses it for the entry name.
            loopParams.put("sourceFileName", resolveSourceDisplayName(ref));
            // 下载失败、处理失败或结果为空则<strong>不写 ZIP 条目</strong>，计入 failCount
            byte[] data;
            // Each failure only skips its own ref, so one bad source does not abort the batch.
            try {
                data = downloadFile(ref);
            } catch (Exception e) {
                failCount++;
                log.warn("DOCUMENT_COMPOSITE_DESENSITIZE 批量：下载失败 ref={} {}", ref, e.getMessage());
                continue;
            }
            byte[] resultData;
            try {
                resultData = doProcess(loopParams, data);
            } catch (Exception e) {
                failCount++;
                log.warn("DOCUMENT_COMPOSITE_DESENSITIZE 批量：处理失败 ref={} {}", ref, e.getMessage());
                continue;
            }
            if (resultData == null) {
                failCount++;
                log.warn("DOCUMENT_COMPOSITE_DESENSITIZE 批量：处理结果为空 ref={}", ref);
                continue;
            }
            // Entry names are reduced to a last path segment with an .ofd extension and made
            // unique against the names already used in this batch.
            String entryBase = zipEntryBaseName(loopParams, ref);
            String zipEntryName = uniqueZipEntryName(sanitizeZipEntryName(entryBase), usedZipEntryNames);
            forZip.add(new NamedOfdForZip(zipEntryName, resultData));
        }
        // The request fails only when no ref succeeded; partial failures appear in the logs but
        // not in the returned map.
        if (forZip.isEmpty()) {
            throw new BizException(ErrorCode.DOC_CONVERT_FAILED,
                    "多源批量脱敏无成功项，无法生成 ZIP（共 " + refs.size() + " 项，失败或跳过 " + failCount + " 项）");
        }
        return buildZipOnlyFlatResult(params, forZip);
    }

    /**
     * 可选 {@code sourceFileName} 作为 ZIP 内文件名，否则从下载 ref 推断；统一为 .ofd 扩展名。
     */
    private static String zipEntryBaseName(Map<String, Object> loopParams, String ref) {
        // Example: sourceFileName "dir\\report.pdf" becomes "report.pdf", then "report.ofd".
        // "X.OFD" is kept unchanged because the extension check ignores case. A name with its only
        // dot at index 0, such as ".pdf", keeps the whole name as stem and becomes ".pdf.ofd".
        String name = getStringParamStatic(loopParams, "sourceFileName");
        if (name == null || name.isBlank()) {
            name = sanitizeZipEntryName(ref);
        } else {
            name = sanitizeZipEntryName(name);
        }
        String lower = name.toLowerCase();
        if (lower.endsWith(".ofd")) {
            return name;
        }
        int dot = name.lastIndexOf('.');
        String stem = dot > 0 ? name.substring(0, dot) : name;
        return stem.isBlank() ? "output.ofd" : stem + ".ofd";
    }

    /**
     * The ZIP is built fully in memory and uploaded under a freshly generated doc id. The result
     * carries the storage type, path, doc id, size and the chosen ZIP name. An IOException from
     * packing is rethrown as STORAGE_UPLOAD_FAILED.
     */
    private Map<String, Object> buildZipOnlyFlatResult(Map<String, Object> params, List<NamedOfdForZip> parts) {
        try {
            byte[] zipBytes = buildZipOfOfdEntries(parts);
            String docId = generateDocId();
            StorageUploadResult zipUpload = uploadToStorage(docId, zipBytes);
            String outputZipName = resolveZipOutputFileName(params);
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("storageType", zipUpload.getStorageType());
            data.put("resultFileUrl", zipUpload.getStoragePath());
            data.put("resultDocId", docId);
            data.put("fileSize", zipUpload.getFileSize());
            data.put("outputFileName", outputZipName);
            return data;
        } catch (IOException e) {
            log.error("DOCUMENT_COMPOSITE_DESENSITIZE 批量：ZIP 打包失败", e);
            throw new BizException(ErrorCode.STORAGE_UPLOAD_FAILED, "ZIP 打包失败: " + e.getMessage());
        }
    }

    /**
     * Examples: "batch.ofd" becomes "batch.zip", "out/x" becomes "x.zip" and "a.ZIP" is kept. With
     * no custom name, the ability code and the current time in milliseconds are used.
     */
    private String resolveZipOutputFileName(Map<String, Object> params) {
        String custom = getStringParam(params, "outputFileName");
        if (custom != null && !custom.isBlank()) {
            String t = sanitizeZipEntryName(custom.trim());
            if (t.toLowerCase().endsWith(".zip")) {
                return t;
            }
            if (t.toLowerCase().endsWith(".ofd")) {
                return t.substring(0, t.length() - 4) + ".zip";
            }
            return t + ".zip";
        }
        return getAbilityCode().toLowerCase() + "_" + System.currentTimeMillis() + ".zip";
    }

    /**
     * Pairs a final ZIP entry name with the processed OFD bytes; the array is stored as given.
     */
    private static final class NamedOfdForZip {
        private final String entryName;
        private final byte[] bytes;

        NamedOfdForZip(String entryName, byte[] bytes) {
            this.entryName = entryName;
            this.bytes = bytes;
        }

        String entryName() {
            return entryName;
        }

        byte[] bytes() {
            return bytes;
        }
    }

    /**
     * The try-with-resources closes the ZipOutputStream before toByteArray, which writes the
     * archive's trailing directory. Names must be distinct, since ZipOutputStream rejects a
     * duplicate entry name, and uniqueZipEntryName ensures this.
     */
    private static byte[] buildZipOfOfdEntries(List<NamedOfdForZip> parts) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(bos)) {
            for (NamedOfdForZip p : parts) {
                ZipEntry entry = new ZipEntry(p.entryName());
                zos.putNextEntry(entry);
                zos.write(p.bytes());
                zos.closeEntry();
            }
        }
        return bos.toByteArray();
    }

    /**
     * Backslashes become slashes and only the text after the last slash is kept, so entries stay
     * flat. Example: "a\\b\\c.ofd" becomes "c.ofd", while "dir/" has an empty last segment and
     * falls back to "output.ofd".
     */
    private static String sanitizeZipEntryName(String name) {
        if (name == null || name.isBlank()) {
            return "output.ofd";
        }
        String s = name.replace('\\', '/').trim();
        int slash = s.lastIndexOf('/');
        if (slash >= 0) {
            s = s.substring(slash + 1);
        }
        return s.isBlank() ? "output.ofd" : s;
    }

    /**
     * Mutates the shared set so later calls see this name. Example: if "a.ofd" is taken, this
     * tries "a_2.ofd", then "a_3.ofd", and so on. A name whose only dot is at index 0 is treated
     * as having no extension, so ".ofd" becomes ".ofd_2".
     */
    private static String uniqueZipEntryName(String base, Set<String> used) {
        if (!used.contains(base)) {
            used.add(base);
            return base;
        }
        int dot = base.lastIndexOf('.');
        String stem = dot > 0 ? base.substring(0, dot) : base;
        String ext = dot > 0 ? base.substring(dot) : "";
        int n = 2;
        String candidate;
        do {
            candidate = stem + "_" + n + ext;
            n++;
        } while (used.contains(candidate));
        used.add(candidate);
        return candidate;
    }

    //-------------------------------------------------------------------------

    private static List<String> extractAllSourceFileRefs(Map<String, Object> params) {
        // Any non-list value gives an empty list. Elements are converted with toString and
        // trimmed, and null or empty results are skipped.
        Object value = params.get("sourceFileUrls");
        if (!(value instanceof List)) {
            return new ArrayList<>();
        }
        List<String> out = new ArrayList<>();
        for (Object o : (List<?>) value) {
            if (o == null) {
                continue;
            }
            String s = o.toString().trim();
            if (!s.isEmpty()) {
                out.add(s);
            }
        }
        return out;
    }

    /**
     * 为 ZIP 内单项生成文件名：源若为 {@code fileId}，尽量用库中原始文件名，否则为 {@code id.ofd}；
     * 若为地址/路径 ref，取其 path 末段作名称。
     */
    private String resolveSourceDisplayName(String ref) {
        // For a file id token, the stored original name is used when the reader exists and returns
        // a non-blank name. A parse or lookup error falls back to "<id>.ofd". For any other ref,
        // the text after the last slash is kept with any query part cut off, e.g. "dir/a.ofd?t=1"
        // gives "a.ofd".
        if (ref == null || ref.isBlank()) {
            return "source.ofd";
        }
        String t = ref.trim();
        if (ProcessIndexedFileReader.isSingleFileIdToken(t)) {
            try {
                long fid = Long.parseLong(t);
                String n = indexedFileReader != null ? indexedFileReader.getOriginalFileName(fid) : null;
                if (n != null && !n.isBlank()) {
                    return n;
                }
            } catch (Exception ignored) {
                // 忽略，回退为 id.ofd
            }
            return t + ".ofd";
        }
        int slash = t.lastIndexOf('/');
        String name = slash >= 0 ? t.substring(slash + 1) : t;
        int q = name.indexOf('?');
        if (q >= 0) {
            name = name.substring(0, q);
        }
        return name.isBlank() ? "source.ofd" : name;
    }

    @Override
    protected void validateParams(Map<String, Object> params) {
        // Three checks run in order: a source must be present, region is refused on the
        // multi-source path, and at least one pass must have usable settings. A non-empty raw
        // sourceFileUrls list counts as a source even when every entry is blank.
        String url = getStringParam(params, "sourceFileUrl");
        String b64 = getStringParam(params, "sourceFileBase64");
        int urlsSize = sourceFileUrlsSize(params);
        boolean hasUrl = url != null && !url.isBlank();
        boolean hasB64 = b64 != null && !b64.isBlank();
        boolean hasFileUrls = urlsSize > 0;
        Object sfi = params.get("sourceFileId");
        boolean hasFileId = sfi != null && !sfi.toString().trim().isEmpty();
        if (!hasUrl && !hasB64 && !hasFileUrls && !hasFileId) {
            throw new BizException(ErrorCode.PARAM_ERROR,
                    "请提供 sourceFileUrl、sourceFileBase64、sourceFileId 或非空 sourceFileUrls（与 OFD_MERGE 相同数组形态）");
        }
        if (isMultiSourceFileUrlsOnly(params) && !resolveRegionPositions(params).isEmpty()) {
            throw new BizException(ErrorCode.PARAM_ERROR,
                    "多个源文件（sourceFileUrls 含多项且未指定单文件 sourceFileUrl/Base64/sourceFileId）时，"
                            + "仅支持语义脱敏(semantic)与关键字脱敏(keyword)，不支持区域脱敏(region)。"
                            + "单文件时可同时使用 region；"
                            + "或请先合并为单文件后再配置 region。");
        }
        if (!hasAnyDesenseConfig(params)) {
            throw new BizException(ErrorCode.PARAM_ERROR,
                    "至少配置一种脱敏：在 semantic、keyword、region 中任选其一或以上，且内含有效配置");
        }
    }

    /**
     * Counts the raw list, including null and blank elements, unlike extractAllSourceFileRefs.
     */
    private static int sourceFileUrlsSize(Map<String, Object> params) {
        Object v = params.get("sourceFileUrls");
        if (v instanceof List) {
            return ((List<?>) v).size();
        }
        return 0;
    }

    /**
     * 未指定单文件 URL/Base64/fileId 时，表示多源；若多于 1 项则走「每项一份、ZIP 汇总」路径。
     */
    private static boolean isMultiSourceFileUrlsOnly(Map<String, Object> params) {
        // Any single source takes precedence. Example: sourceFileUrl plus three sourceFileUrls
        // still takes the single-source path, while exactly one sourceFileUrls entry alone also
        // returns false.
        if (getStringParamStatic(params, "sourceFileUrl") != null
                && !getStringParamStatic(params, "sourceFileUrl").isBlank()) {
            return false;
        }
        String b64 = getStringParamStatic(params, "sourceFileBase64");
        if (b64 != null && !b64.isBlank()) {
            return false;
        }
        Object sfi = params.get("sourceFileId");
        if (sfi != null && !sfi.toString().trim().isEmpty()) {
            return false;
        }
        return sourceFileUrlsSize(params) > 1;
    }

    /**
     * Static form usable from static helpers; it returns null only when the key is absent or maps
     * to null, otherwise the trimmed string form.
     */
    private static String getStringParamStatic(Map<String, Object> params, String key) {
        Object value = params.get(key);
        return value != null ? value.toString().trim() : null;
    }

    /**
     * Mirrors the conditions doProcess uses to run each pass, so a request accepted here runs at
     * least one pass.
     */
    private boolean hasAnyDesenseConfig(Map<String, Object> params) {
        return !buildSemanticMaskList(params).isEmpty()
                || !CollectionUtils.isEmpty(resolveKeywordMaskRules(params))
                || !CollectionUtils.isEmpty(resolveKeywordDesensitizerRules(params))
                || !resolveRegionPositions(params).isEmpty();
    }

    @Override
    protected byte[] doProcess(Map<String, Object> params, byte[] sourceData) {
        // Guards all four passes, since each one writes these bytes to a temp file.
        if (sourceData == null) {
            // 无源文件内容（拉取/下载失败或传参无效）时给出明确提示
            throw new BizException(ErrorCode.PARAM_ERROR,
                    "源文件未加载：请检查 sourceFileUrl、sourceFileUrls[0] 是否可下载/fileId 是否有效，或 sourceFileBase64 是否正确");
        }
        String fileName = getStringParam(params, "sourceFileName", "source.ofd");
        // Holds the output of the latest pass; when no pass applies, the input bytes are returned
        // unchanged.
        byte[] current = sourceData;

        // ---------- 第一步：semantic → semanticDesensitize ----------
        List<SemanticMask> semanticMasks = buildSemanticMaskList(params);
        if (!semanticMasks.isEmpty()) {
            log.info("Composite desensitize: semanticDesensitize, maskCount={}, nodes={}",
                    semanticMasks.size(), semanticMasks.stream().map(SemanticMask::getSemanticName).collect(Collectors.toList()));
            current = runSemanticStep(current, fileName, semanticMasks);
        }

        // ---------- 第二步：sdk=FILE_TEXT_MASK → fileTextMask ----------
        List<Map<String, Object>> maskRules = resolveKeywordMaskRules(params);
        if (maskRules != null && !maskRules.isEmpty()) {
            log.info("Composite desensitize: fileTextMask, rules={}", maskRules.size());
            current = runFileTextMaskStep(current, fileName, maskRules);
        }

        // ---------- 第三步：sdk=FILE_TEXT_DESENSITIZER → fileTextDesensitizer ----------
        List<Map<String, Object>> desensRules = resolveKeywordDesensitizerRules(params);
        if (desensRules != null && !desensRules.isEmpty()) {
            // Page defaults to 0, mode to AUTO and target to OFD. An invalid target or mode name
            // throws PARAM_ERROR, which in batch mode counts as a failure for that ref only.
            Map<String, Object> kw = getObjectMapParam(params, "keyword");
            int page = kw != null ? getIntParam(kw, "page", 0) : 0;
            Const.DesensitizationMode mode = kw != null ? resolveMode(kw, "fileTextMode", Const.DesensitizationMode.AUTO) : Const.DesensitizationMode.AUTO;
            Const.Target target = kw != null ? resolveTarget(kw) : Const.Target.OFD;
            log.info("Composite desensitize: fileTextDesensitizer, rules={}, mode={}, page={}", desensRules.size(), mode, page);
            current = runFileTextStep(current, fileName, desensRules, target, mode, page);
        }

        // ---------- 第四步：region → addMask ----------
        List<Map<String, Object>> positions = resolveRegionPositions(params);
        if (!positions.isEmpty()) {
            log.info("Composite desensitize: addMask, areas={}", positions.size());
            current = runAddMaskStep(current, fileName, positions);
        }

        return current;
    }

    //-------------------------------------------------------------------------
    private byte[] runSemanticStep(byte[] data, String fileName, List<SemanticMask> semanticMasks) {
        // The temp file is deleted in finally even when the client call throws; the whole output
        // is buffered in memory.
        File in = writeTempFile(data, fileName);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            client.semanticDesensitize(in, semanticMasks, out);
            return out.toByteArray();
        } finally {
            deleteTempFile(in);
        }
    }

    /** 第二步：fileTextMask */
    private byte[] runFileTextMaskStep(byte[] data, String fileName, List<Map<String, Object>> ruleMaps) {
        // Same temp-file pattern as the semantic pass, with the rule maps converted to TextMask
        // objects.
        File in = writeTempFile(data, fileName);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            client.fileTextMask(in, out, buildTextMasks(ruleMaps));
            return out.toByteArray();
        } finally {
            deleteTempFile(in);
        }
    }

    /** 第三步：fileTextDesensitizer */
    private byte[] runFileTextStep(byte[] data, String fileName, List<Map<String, Object>> ruleMaps,
                                   Const.Target target, Const.DesensitizationMode mode, int page) {
        // Receives the target, mode and page resolved from the keyword map in doProcess.
        File in = writeTempFile(data, fileName);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            client.fileTextDesensitizer(in, buildTextMasks(ruleMaps), target, mode, page, out);
            return out.toByteArray();
        } finally {
            deleteTempFile(in);
        }
    }

    private byte[] runAddMaskStep(byte[] data, String fileName, List<Map<String, Object>> positions) {
        // Converts the positions to MarkPosition objects only after the temp file is written; the
        // file is removed in every case.
        File in = writeTempFile(data, fileName);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            client.addMask(in, out, buildMarkPositions(positions));
            return out.toByteArray();
        } finally {
            deleteTempFile(in);
        }
    }

    //-------------------------------------------------------------------------
    @SuppressWarnings("unchecked")
    private List<SemanticMask> buildSemanticMaskList(Map<String, Object> params) {
        // Masks from `masks` come first, then those from `types`. A `types` element may be a map,
        // handled like a `masks` entry, or a plain value used as the node name. Duplicates are not
        // removed, so the same node can appear twice.
        if (!params.containsKey(PARAM_SEMANTIC)) {
            return List.of();
        }
        Map<String, Object> sem = getObjectMapParam(params, PARAM_SEMANTIC);
        if (sem == null) {
            return List.of();
        }
        List<SemanticMask> result = new ArrayList<>();
        List<Map<String, Object>> maskMaps = getListOfMapParam(sem, "masks");
        if (maskMaps != null) {
            for (Map<String, Object> m : maskMaps) {
                SemanticMask sm = semanticMaskFromRuleMap(m);
                if (sm != null) {
                    result.add(sm);
                }
            }
        }
        Object raw = sem.get("types");
        if (raw instanceof List) {
            for (Object o : (List<?>) raw) {
                if (o == null) {
                    continue;
                }
                if (o instanceof Map) {
                    SemanticMask sm = semanticMaskFromRuleMap((Map<String, Object>) o);
                    if (sm != null) {
                        result.add(sm);
                    }
                    continue;
                }
                String name = normalizeSemanticNodeName(o.toString().trim());
                if (!name.isEmpty()) {
                    result.add(new SemanticMask(name));
                }
            }
        }
        return result;
    }

    /**
     * 将语义节点名规范化为 SDK 可识别的名称：「身份证号」统一为「身份证号码」，其余原样返回。
     */
    private static String normalizeSemanticNodeName(String name) {
        // Only one exact alias is rewritten, after the caller's trim; every other name passes
        // through unchanged.
        if (name == null || name.isEmpty()) {
            return name;
        }
        if ("身份证号".equals(name)) {
            return "身份证号码";
        }
        return name;
    }

    /**
     * 从配置 Map 构建 {@link SemanticMask}：名称依次取 semanticName、name、type，并写入可选项；无名称时返回 null。
     */
    private SemanticMask semanticMaskFromRuleMap(Map<String, Object> m) {
        // Name precedence is semanticName, then name, then type, and a blank value falls through
        // to the next. Example: {"semanticName": " ", "type": "X"} yields a mask named "X".
        String name = null;
        if (m.get("semanticName") != null) {
            name = String.valueOf(m.get("semanticName")).trim();
        }
        if ((name == null || name.isEmpty()) && m.get("name") != null) {
            name = String.valueOf(m.get("name")).trim();
        }
        if ((name == null || name.isEmpty()) && m.get("type") != null) {
            name = String.valueOf(m.get("type")).trim();
        }
        name = normalizeSemanticNodeName(name);
        if (name == null || name.isEmpty()) {
            return null;
        }
        SemanticMask sm = new SemanticMask(name);
        applySemanticMaskOptions(sm, m);
        return sm;
    }

    /**
     * 从 {@code masks[]} / {@code types[]} 条目中，为 {@link SemanticMask} 写入可选：替换串、遮罩颜色、遮罩模式、关键字。
     */
    private void applySemanticMaskOptions(SemanticMask sm, Map<String, Object> m) {
        // Each option is set only when present, so absent keys leave the mask's own defaults. An
        // unknown maskMode name is ignored, and keywords are applied only when given as a list.
        if (m.get("replacement") != null) {
            sm.setReplacement(String.valueOf(m.get("replacement")));
        }
        if (m.get("maskColor") != null) {
            sm.setMaskColor(String.valueOf(m.get("maskColor")));
        }
        if (m.get("maskMode") != null) {
            try {
                sm.setMaskMode(SemanticMask.MaskMode.valueOf(String.valueOf(m.get("maskMode")).trim()));
            } catch (Exception ignored) {
                // 非法值不设置，由 SDK 使用默认
            }
        }
        Object keywords = m.get("keywords");
        if (keywords instanceof List) {
            sm.setKeywords(((List<?>) keywords).stream().map(Object::toString).toArray(String[]::new));
        }
    }

    /**
     * 兼容 `{ rules }`（平铺）与 `{ sdk, rules }`：`sdk` 缺省时按 `FILE_TEXT_MASK` 处理。
     * 返回 null 表示未启用第二步；空列表表示显式传入空 rules（跳过）。
     */
    private List<Map<String, Object>> resolveKeywordMaskRules(Map<String, Object> params) {
        if (!params.containsKey(PARAM_KEYWORD)) {
            return null;
        }
        Map<String, Object> kw = getObjectMapParam(params, PARAM_KEYWORD);
        if (kw == null) {
            return null;
        }
        String sdk = normalizeKeywordSdk(getStringParam(kw, "sdk"));
        // A lowercase sdk such as "mask" is normalized first, so it also selects this pass.
        if (KEYWORD_SDK_FILE_TEXT_MASK.equals(sdk)) {
            return getListOfMapParam(kw, "rules");
        }
        return null;
    }

    /**
     * 与 {@link #resolveKeywordMaskRules} 对称：仅在 `sdk` 不为 {@link #KEYWORD_SDK_FILE_TEXT_MASK} 时返回规则列表，供第三步使用。
     */
    private List<Map<String, Object>> resolveKeywordDesensitizerRules(Map<String, Object> params) {
        // Any sdk other than the mask value, including an unrecognized one such as "FOO", sends
        // the rules to the third pass; the two keyword passes therefore never both run.
        if (!params.containsKey(PARAM_KEYWORD)) {
            return null;
        }
        Map<String, Object> kw = getObjectMapParam(params, PARAM_KEYWORD);
        if (kw == null) {
            return null;
        }
        String sdk = normalizeKeywordSdk(getStringParam(kw, "sdk"));
        if (KEYWORD_SDK_FILE_TEXT_MASK.equals(sdk)) {
            return null;
        }
        return getListOfMapParam(kw, "rules");
    }

    /**
     * Unknown values are returned uppercased rather than rejected. Examples: "desensitizer"
     * becomes FILE_TEXT_DESENSITIZER, and "file_text_mask" becomes FILE_TEXT_MASK.
     */
    private static String normalizeKeywordSdk(String sdk) {
        if (sdk == null || sdk.isEmpty()) {
            return KEYWORD_SDK_FILE_TEXT_MASK;
        }
        String u = sdk.trim().toUpperCase();
        if ("MASK".equals(u)) {
            return KEYWORD_SDK_FILE_TEXT_MASK;
        }
        if ("DESENSITIZER".equals(u)) {
            return KEYWORD_SDK_FILE_TEXT_DESENSITIZER;
        }
        return u;
    }

    /**
     * Never returns null, so callers can test isEmpty directly.
     */
    private List<Map<String, Object>> resolveRegionPositions(Map<String, Object> params) {
        if (!params.containsKey(PARAM_REGION)) {
            return List.of();
        }
        Map<String, Object> region = getObjectMapParam(params, PARAM_REGION);
        if (region == null) {
            return List.of();
        }
        List<Map<String, Object>> p = getListOfMapParam(region, "positions");
        return p != null ? p : List.of();
    }

    /**
     * Matching is exact and case-sensitive on the enum constant name; a missing or empty value
     * gives OFD.
     */
    private Const.Target resolveTarget(Map<String, Object> params) {
        String t = getStringParam(params, "target");
        if (t == null || t.isEmpty()) {
            return Const.Target.OFD;
        }
        try {
            return Const.Target.valueOf(t);
        } catch (Exception e) {
            throw new BizException(ErrorCode.PARAM_ERROR, "target 非法，需为 Const.Target 枚举名，如 OFD、PDF、IMAGE: " + t);
        }
    }

    /**
     * Same exact-name rule as resolveTarget; the error text names the offending key.
     */
    private Const.DesensitizationMode resolveMode(Map<String, Object> params, String key, Const.DesensitizationMode defaultMode) {
        String m = getStringParam(params, key);
        if (m == null || m.isEmpty()) {
            return defaultMode;
        }
        try {
            return Const.DesensitizationMode.valueOf(m);
        } catch (Exception e) {
            throw new BizException(ErrorCode.PARAM_ERROR, "脱敏模式 " + key + " 非法，需为 Const.DesensitizationMode 枚举名: " + m);
        }
    }

    /**
     * Defaults: keyword "", replacement "***", mode REPLACE and color "#000000". Keyword,
     * replaceStr and color must be strings, because they are cast directly. A non-string or
     * unknown maskMode falls back to REPLACE inside the try. ignoreCase is true only for a Boolean
     * true, so the string "true" gives false.
     */
    private List<TextMask> buildTextMasks(List<Map<String, Object>> rulesMapList) {
        List<TextMask> masks = new ArrayList<>();
        for (Map<String, Object> ruleMap : rulesMapList) {
            String keyword = ruleMap.get("keyword") != null ? (String) ruleMap.get("keyword") : "";
            String replacement = ruleMap.get("replaceStr") != null ? (String) ruleMap.get("replaceStr") : "***";
            TextMask.MaskMode maskMode = TextMask.MaskMode.REPLACE;
            if (ruleMap.get("maskMode") != null) {
                try {
                    maskMode = TextMask.MaskMode.valueOf((String) ruleMap.get("maskMode"));
                } catch (Exception ignored) {
                    // default REPLACE
                }
            }
            String color = ruleMap.get("color") != null ? (String) ruleMap.get("color") : "#000000";
            boolean ignoreCase = Boolean.TRUE.equals(ruleMap.get("ignoreCase"));
            masks.add(new TextMask(keyword, replacement, maskMode, color, ignoreCase));
        }
        return masks;
    }

    /**
     * 将 region.positions 转为 {@link MarkPosition}：页码取 pages 或 page，均缺省时为第 1 页。
     */
    private List<MarkPosition> buildMarkPositions(List<Map<String, Object>> positions) {
        // Missing coordinates default to x 0, y 0, width 200 and height 100. Pages come from
        // `pages`, else from `page`, else page 1. Example: {"page": 3} gives pages [3].
        List<MarkPosition> markPositions = new ArrayList<>();
        for (Map<String, Object> position : positions) {
            float x = safeFloat(position.get("x"), 0f);
            float y = safeFloat(position.get("y"), 0f);
            float width = safeFloat(position.get("width"), 200f);
            float height = safeFloat(position.get("height"), 100f);
            int[] pages;
            if (position.get("pages") != null) {
                pages = safeIntArray(position.get("pages"), null);
            } else if (position.get("page") != null) {
                pages = new int[]{safeInt(position.get("page"), 1)};
            } else {
                pages = new int[]{1};
            }
            MarkPosition mp = new MarkPosition(x, y, width, height, pages);
            String maskColor = regionMaskColor(position);
            if (maskColor != null) {
                mp.setColor(maskColor);
            }
            markPositions.add(mp);
        }
        return markPositions;
    }

    /** 区域脱敏单框遮蔽块颜色，字段 {@code color} 或 {@code maskColor}，#RRGGBB 等（供 SDK {@link MarkPosition#setColor}）。*/
    private static String regionMaskColor(Map<String, Object> position) {
        // `color` takes precedence over `maskColor`. A blank value returns null, so the caller
        // leaves the mark's color unset.
        Object c = position.get("color");
        if (c == null) {
            c = position.get("maskColor");
        }
        if (c == null) {
            return null;
        }
        String s = String.valueOf(c).trim();
        return s.isEmpty() ? null : s;
    }

}
