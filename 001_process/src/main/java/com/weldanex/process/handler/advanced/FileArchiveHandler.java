/*
 * Builds one archived OFD from a template OFD, downloaded attachments and cover or form key-value
 * data, then passes the assembled ArchiveInfo to client.fileArchive and returns the bytes it
 * writes. doProcess chooses a path by whether templateFileUrl is blank. The simple path reads a
 * numbered template and its dataN.xml from the classpath, taking the number from templateId or
 * from the auth encapsulation config. The full path downloads the template and builds every group
 * from request parameters. Both paths record each temp file in a local list that a finally block
 * deletes, rethrow BizException unchanged, wrap other failures as DOC_CONVERT_FAILED, and log a
 * reflective dump of the structure first.
 */
package com.weldanex.process.handler.advanced;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.weldanex.api.client.AuthFeignClient;
import com.weldanex.api.dto.ConfigVO;
import com.weldanex.common.result.BizException;
import com.weldanex.common.result.ErrorCode;
import com.weldanex.common.result.Result;
import com.weldanex.process.client.ConversionServiceClient;
import com.weldanex.process.handler.AbstractProcessHandler;
import com.weldanex.storage.core.StorageService;
import com.yh.scofd.agent.wrapper.model.ArchiveInfo;
import com.yh.scofd.agent.wrapper.model.Attachment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

/**
 * 文件封装处理器。
 * <p>
 * 将模板 OFD 与附件、业务数据（封面/表单/附件属性）组装为一个最终 OFD。
 * <p>
 * 业务规则：
 * <ul>
 *   <li>未传 {@code templateFileUrl} 时，走<strong>内置模板</strong>简化模式：附件来自 {@code attachmentFileIds}
 *       （或 {@code attachmentFileIdList}、{@code attachmentFileId}），附件名用 {@code attachmentFileNames} 与每项一一对应；
 *       模板编号优先取参数 {@code templateId}，否则取 auth 配置域 {@code encapsulation} 的 {@code configValue} 数组中
 *       第一项 {@code enabled=true} 的下标（0→template1、1→template2），无启用项则拒绝。
 *       <ul>
 *         <li>{@code 1} → 附件写入分组 2（JNML），扩展字段 WJCLTM、XH、WJBH、RQ、ZRZ、YC、BZ。</li>
 *         <li>{@code 2} → 附件写入分组 1（fileInfo），扩展字段 xh、category、tm、md5（md5 留空）。</li>
 *       </ul>
 *   </li>
 *   <li>简化模式下封面与表单数据取自 classpath {@code /template/dataN.xml}。</li>
 *   <li>完整模式：提供 {@code templateFileUrl} 与 attachmentGroups（index、tag、attachments），
 *       另可传 coverDataGroups、formDataGroups、metas。</li>
 * </ul>
 */
@Component
public class FileArchiveHandler extends AbstractProcessHandler {

    private static final Logger log = LoggerFactory.getLogger(FileArchiveHandler.class);

    public static final String ABILITY_CODE = "FILE_ARCHIVE";

    /** 内置模板路径前缀（classpath:/template/templateN.ofd） */
    private static final String CLASSPATH_TEMPLATE_PREFIX = "/template/template";

    /** 内置封面数据 XML（classpath:/template/dataN.xml） */
    private static final String CLASSPATH_DATA_XML_PREFIX = "/template/data";

    /** auth 配置域 domain=encapsulation，configValue 为模板启用 JSON 数组 */
    private static final String ENCAPSULATION_CONFIG_DOMAIN = "encapsulation";

    /** 内置模板索引上限（与 classpath 下 template1.ofd、template2.ofd 对应） */
    private static final int MAX_BUILTIN_TEMPLATE_INDEX = 2;

    /**
     * Used only by resolveEncapsulationTemplateIndexFromConfig, and only when the request has no
     * non-null templateId.
     */
    private final AuthFeignClient authFeignClient;

    public FileArchiveHandler(ConversionServiceClient client,
                              StorageService storageService,
                              RestTemplate processRestTemplate,
                              AuthFeignClient authFeignClient) {
        super(client, storageService, processRestTemplate);
        this.authFeignClient = authFeignClient;
    }

    @Override
    public String getAbilityCode() {
        return ABILITY_CODE;
    }

    @Override
    protected void validateParams(Map<String, Object> params) {
        // Simple mode skips every check here, so a bad templateId or a blank attachment id only
        // surfaces inside doProcessSimple; an absent or empty id list is accepted.
        if (isSimpleArchiveMode(params)) {
            // 简化模式：模板编号在处理阶段解析
            return;
        }

        if (getStringParam(params, "templateFileUrl") == null || getStringParam(params, "templateFileUrl").isBlank()) {
            throw new BizException(ErrorCode.PARAM_ERROR,
                    "请提供 templateFileUrl（完整模式封装模板 OFD 的 URL 或 fileId），或不传 templateFileUrl 走内置模板（由 encapsulation-config 数组下标决定）");
        }
        // Each group needs a non-blank tag and at least one attachment whose reference resolves
        // through attachmentFileRef; the group index is not checked here and defaults to 2 in
        // doProcessFull.
        List<Map<String, Object>> groups = getListOfMapParam(params, "attachmentGroups");
        if (groups == null || groups.isEmpty()) {
            throw new BizException(ErrorCode.PARAM_ERROR, "attachmentGroups不能为空，至少包含一组 index、tag、attachments");
        }
        // The first offending group or attachment stops validation with PARAM_ERROR; for example,
        // a group whose tag is only spaces fails before its attachments are examined.
        for (Map<String, Object> g : groups) {
            if (g.get("tag") == null || String.valueOf(g.get("tag")).isBlank()) {
                throw new BizException(ErrorCode.PARAM_ERROR, "attachmentGroups 每项须包含非空 tag（如 JNML）");
            }
            List<Map<String, Object>> atts = getListOfMapParam(g, "attachments");
            if (atts == null || atts.isEmpty()) {
                throw new BizException(ErrorCode.PARAM_ERROR, "attachmentGroups.attachments 不能为空");
            }
            for (Map<String, Object> a : atts) {
                String ref = attachmentFileRef(a);
                if (ref == null || ref.isBlank()) {
                    throw new BizException(ErrorCode.PARAM_ERROR, "附件须提供 sourceFileUrl 或 sourceFileUrls[0]");
                }
            }
        }
    }

    @Override
    protected byte[] doProcess(Map<String, Object> params, byte[] sourceData) {
        // Uses the same test as validateParams, so the path taken matches the checks already
        // applied; sourceData is not used on either path.
        if (isSimpleArchiveMode(params)) {
            return doProcessSimple(params);
        }
        return doProcessFull(params);
    }

    /**
     * 内置模板简化模式：附件完全由 attachmentFileIds（+ attachmentFileNames）驱动，
     * 每一项对应一个附件；封面与表单数据取自 classpath dataN.xml。
     */
    private byte[] doProcessSimple(Map<String, Object> params) {
        // Resolved before the try block, so a failure here has no temp files to clean up and is
        // not wrapped; a non-numeric templateId escapes as a NumberFormatException.
        int tplIndex = resolveEncapsulationTemplateIndexFromConfig(params);
        String tplFileName = "template" + tplIndex + ".ofd";

        List<File> allTemps = new ArrayList<>();
        try {
            byte[] tplBytes = readBuiltinTemplate(tplIndex);
            // Each temp file is added to allTemps right after it is created, so the finally block
            // removes it even if a later download or the archive call fails.
            File templateFile = writeTempFile(tplBytes, tplFileName);
            allTemps.add(templateFile);

            ArchiveInfo archiveInfo = new ArchiveInfo();
            archiveInfo.addTemplateFile(templateFile);
            // Simple mode always turns on unzipFile and parseAttachDir, whereas full mode sets
            // them only when the matching boolean parameter is true.
            archiveInfo.setUnzipFile(true);
            archiveInfo.setParseAttachDir(true);
            // Cover and form data are loaded before any attachment is downloaded, so a missing or
            // malformed dataN.xml fails the request first.
            applyCoverDataFromBuiltinDataXml(archiveInfo, tplIndex);

            // With no usable ids, no attachment group is added and the archive holds only the
            // template and the data-XML content.
            List<?> idList = attachmentIdList(params);
            if (idList != null && !idList.isEmpty()) {
                List<String> nameList = getStringListParam(params, "attachmentFileNames");
                // 按 idList 顺序收集附件，一次写入同一分组
                List<Attachment> attachments = new ArrayList<>();
                for (int i = 0; i < idList.size(); i++) {
                    // A null or blank entry rejects the whole request with its 1-based position;
                    // ids ['a', ' '] fail on item 2 after item 1 has already been downloaded.
                    String ref = idList.get(i) != null ? idList.get(i).toString().trim() : "";
                    if (ref.isEmpty()) {
                        throw new BizException(ErrorCode.PARAM_ERROR, "附件第 " + (i + 1) + " 项 fileId/地址为空");
                    }
                    byte[] bytes = downloadFile(ref);
                    // fn keeps the caller's name, trimmed, for the WJCLTM or tm property, while
                    // the temp file gets only the last path segment: 'dir/a.ofd' sets the property
                    // to 'dir/a.ofd' and names the file 'a.ofd'.
                    String fn = resolveAttachmentFileName(params, nameList, i, ref);
                    File f = writeTempFile(bytes, baseFileName(fn, "attachment_" + (i + 1) + ".ofd"));
                    allTemps.add(f);
                    Attachment attachment = new Attachment(f);
                    // For template 1, XH is the 1-based position and WJBH counts up from 1000, so
                    // the third attachment gets XH 3 and WJBH 1002; RQ is the temp file's
                    // modification time.
                    if (tplIndex == 1) {
                        // 模板 1 的附件扩展字段
                        attachment.customProperties("WJCLTM", fn);
                        attachment.customProperties("XH", String.valueOf(i + 1));
                        attachment.customProperties("WJBH", String.valueOf(1000 + i));
                        String attachmentInstantIso = attachmentFileInstantIsoUtc(f);
                        attachment.customProperties("RQ", attachmentInstantIso);
                        attachment.customProperties("ZRZ", "sun");
                        attachment.customProperties("YC", "**");
                        attachment.customProperties("BZ", "无");
                    }
                    // For template 2, xh is the 1-based position and tm is the caller's name, and
                    // md5 is written as an empty string.
                    if (tplIndex == 2) {
                        attachment.customProperties("xh", String.valueOf(i + 1));
                        attachment.customProperties("category", "ofd");
                        attachment.customProperties("tm", fn);
                        attachment.customProperties("md5", "");
                    }
                    attachments.add(attachment);
                }
                // All attachments are added in one call, in idList order: template 1 places them
                // in group 2 tagged JNML, template 2 in group 1 tagged fileInfo.
                if (tplIndex == 1) {
                    archiveInfo.addAttachments(2, "JNML", attachments);
                } else if (tplIndex == 2) {
                    archiveInfo.addAttachments(1, "fileInfo", attachments);
                }
            }

            // metas is optional; when present its values are stringified by toStringMap, with null
            // becoming an empty string, and passed alongside the archive info.
            Map<String, Object> metaObj = getObjectMapParam(params, "metas");
            Map<String, String> metas = metaObj != null ? toStringMap(metaObj) : null;
            logArchiveInfoDump("简化模式 encapsulation-config tplIndex=" + tplIndex, archiveInfo, metas);

            // client.fileArchive writes the finished OFD into this in-memory stream, and its bytes
            // become the handler's result.
            try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                client.fileArchive(archiveInfo, out, metas);
                return out.toByteArray();
            }
        } catch (BizException e) {
            throw e;
        } catch (Exception e) {
            throw new BizException(ErrorCode.DOC_CONVERT_FAILED, "文件封装失败: " + e.getMessage(), e);
        } finally {
            // Runs after success and failure alike; on success the output bytes have already been
            // copied out of the stream.
            deleteTempFiles(allTemps);
        }
    }

    /**
     * 调用 connector 前记录 {@link ArchiveInfo} 结构（toString + 递归反射字段），便于核对 data 结构。
     */
    private void logArchiveInfoDump(String scene, ArchiveInfo archiveInfo, Map<String, String> metas) {
        // The dump is built in one StringBuilder and logged as a single info entry; reflection
        // errors are appended to the text instead of failing the archive call.
        StringBuilder sb = new StringBuilder(8192);
        sb.append("\n========== ArchiveInfo 结构 dump [").append(scene).append("] ==========\n");
        sb.append("metas: ").append(metas != null ? metas : "(null)").append('\n');
        if (archiveInfo == null) {
            sb.append("archiveInfo: null\n");
            sb.append("============================================================\n");
            log.info("{}", sb);
            return;
        }
        sb.append("archiveInfo.class: ").append(archiveInfo.getClass().getName()).append('\n');
        sb.append("archiveInfo.toString(): ").append(archiveInfo).append('\n');
        try {
            // The depth limit of 8 and the identity-based seen map keep shared or cyclic
            // references inside ArchiveInfo from being expanded more than once.
            dumpReflectStructure(sb, "archiveInfo", archiveInfo, new IdentityHashMap<>(), 0, 8);
        } catch (Exception e) {
            sb.append("反射 dump 异常: ").append(e).append('\n');
        }
        sb.append("============================================================\n");
        log.info("{}", sb);
    }

    /**
     * Appends one line per value, indented two spaces per depth, with paths such as
     * archiveInfo.field[0].name. Strings, enums, numbers, booleans, Files and byte arrays are
     * printed as leaves, while maps, collections, arrays and other objects recurse into their
     * contents.
     */
    private static void dumpReflectStructure(StringBuilder sb, String path, Object obj,
            IdentityHashMap<Object, Boolean> seen, int depth, int maxDepth) {
        if (obj == null) {
            sb.append("  ".repeat(Math.max(0, depth))).append(path).append(" = null\n");
            return;
        }
        // With maxDepth 8, depths 0 through 8 are printed and any value at depth 9 is replaced by
        // a marker, which bounds the output even when there are no cycles.
        if (depth > maxDepth) {
            sb.append("  ".repeat(Math.max(0, depth))).append(path).append(" = <maxDepth ").append(maxDepth).append(">\n");
            return;
        }
        Class<?> cls = obj.getClass();
        if (cls == String.class || cls.isEnum()) {
            sb.append("  ".repeat(Math.max(0, depth))).append(path).append(" = ").append(obj).append('\n');
            return;
        }
        if (obj instanceof Number || obj instanceof Boolean) {
            sb.append("  ".repeat(Math.max(0, depth))).append(path).append(" = ").append(obj).append('\n');
            return;
        }
        // A File shows its path and current length instead of its fields, and a byte array shows
        // only its length, so file contents stay out of the log.
        if (obj instanceof File f) {
            sb.append("  ".repeat(Math.max(0, depth))).append(path).append(" = File{absolutePath=")
                    .append(f.getAbsolutePath()).append(", length=").append(f.length()).append("}\n");
            return;
        }
        if (obj instanceof byte[] bytes) {
            sb.append("  ".repeat(Math.max(0, depth))).append(path).append(" = byte[len=").append(bytes.length).append("]\n");
            return;
        }
        if (obj instanceof Map<?, ?> map) {
            // Containers and plain objects are recorded in seen by identity before recursion, and
            // a second encounter prints a cycle marker; leaves are not recorded, so a repeated
            // string prints each time.
            if (seen.containsKey(obj)) {
                sb.append("  ".repeat(Math.max(0, depth))).append(path).append(" = <cycle Map>\n");
                return;
            }
            seen.put(obj, Boolean.TRUE);
            sb.append("  ".repeat(Math.max(0, depth))).append(path).append(" Map size=").append(map.size())
                    .append(" type=").append(cls.getName()).append('\n');
            for (Map.Entry<?, ?> e : map.entrySet()) {
                String k = e.getKey() != null ? String.valueOf(e.getKey()) : "null";
                dumpReflectStructure(sb, path + "[" + k + "]", e.getValue(), seen, depth + 1, maxDepth);
            }
            return;
        }
        if (obj instanceof Collection<?> coll) {
            if (seen.containsKey(obj)) {
                sb.append("  ".repeat(Math.max(0, depth))).append(path).append(" = <cycle Collection>\n");
                return;
            }
            seen.put(obj, Boolean.TRUE);
            sb.append("  ".repeat(Math.max(0, depth))).append(path).append(" Collection size=").append(coll.size())
                    .append(" type=").append(cls.getName()).append('\n');
            int i = 0;
            for (Object o : coll) {
                dumpReflectStructure(sb, path + "[" + i++ + "]", o, seen, depth + 1, maxDepth);
            }
            return;
        }
        // Arrays other than byte[] are read element by element through java.lang.reflect.Array,
        // which boxes primitives, so int or boolean elements print as Number or Boolean leaves.
        if (cls.isArray()) {
            int len = Array.getLength(obj);
            if (seen.containsKey(obj)) {
                sb.append("  ".repeat(Math.max(0, depth))).append(path).append(" = <cycle array>\n");
                return;
            }
            seen.put(obj, Boolean.TRUE);
            sb.append("  ".repeat(Math.max(0, depth))).append(path).append(" array len=").append(len)
                    .append(" component=").append(cls.getComponentType().getName()).append('\n');
            for (int i = 0; i < len; i++) {
                dumpReflectStructure(sb, path + "[" + i + "]", Array.get(obj, i), seen, depth + 1, maxDepth);
            }
            return;
        }
        if (seen.containsKey(obj)) {
            sb.append("  ".repeat(Math.max(0, depth))).append(path).append(" = <cycle ").append(cls.getName()).append(">\n");
            return;
        }
        seen.put(obj, Boolean.TRUE);
        sb.append("  ".repeat(Math.max(0, depth))).append(path).append(" :: ").append(cls.getName()).append('\n');
        // Walks the class and each superclass up to, but not including, Object, so inherited
        // instance fields follow the class's own; static fields are skipped.
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                // setAccessible can throw the unchecked InaccessibleObjectException for classes
                // whose module does not open the package; that ends the dump in
                // logArchiveInfoDump's catch, which keeps the text built so far.
                field.setAccessible(true);
                Object v;
                try {
                    v = field.get(obj);
                } catch (IllegalAccessException e) {
                    sb.append("  ".repeat(Math.max(0, depth + 1))).append(field.getName()).append(" = <inaccessible>\n");
                    continue;
                }
                dumpReflectStructure(sb, path + "." + field.getName(), v, seen, depth + 1, maxDepth);
            }
        }
    }

    /**
     * Prefers the last path segment of the reference: ref 'files/abc.ofd' gives 'abc.ofd', while
     * 'abc123', having no separator, gives 'attachment_3.ofd' at index 2.
     */
    private static String defaultAttachmentName(String ref, int index) {
        String g = guessFileName(ref, "");
        if (!g.isEmpty()) {
            return g;
        }
        return "attachment_" + (index + 1) + ".ofd";
    }

    /**
     * Returns null when the value is absent or is not a List. Null elements become empty strings,
     * so positions stay aligned with the id list.
     */
    private List<String> getStringListParam(Map<String, Object> params, String key) {
        Object v = params.get(key);
        if (!(v instanceof List)) {
            return null;
        }
        List<String> r = new ArrayList<>();
        for (Object o : (List<?>) v) {
            r.add(o != null ? o.toString() : "");
        }
        return r;
    }

    /**
     * Lookup order: a non-blank entry at the same position in nameList; for the first attachment
     * only, the single attachmentFileName; otherwise a name derived from the reference. Names ['',
     * 'b.ofd'] with attachmentFileName 'a.ofd' give 'a.ofd' for index 0 and 'b.ofd' for index 1.
     */
    private String resolveAttachmentFileName(Map<String, Object> params, List<String> nameList, int index, String ref) {
        if (nameList != null && index < nameList.size()) {
            String n = nameList.get(index);
            if (n != null && !n.isBlank()) {
                return n.trim();
            }
        }
        if (index == 0) {
            String one = getStringParam(params, "attachmentFileName");
            if (one != null && !one.isBlank()) {
                return one.trim();
            }
        }
        return defaultAttachmentName(ref, index);
    }

    /**
     * Returns the first non-empty source among attachmentFileIds, attachmentFileIdList and a
     * one-element list from a non-blank attachmentFileId. Otherwise it returns the last empty list
     * seen, or null when neither list parameter is a List, and the caller treats both as no
     * attachments.
     */
    private static List<?> attachmentIdList(Map<String, Object> params) {
        List<?> emptyHolder = null;
        Object v = params.get("attachmentFileIds");
        if (v instanceof List<?> list) {
            emptyHolder = list;
            if (!list.isEmpty()) {
                return list;
            }
        }
        v = params.get("attachmentFileIdList");
        if (v instanceof List<?> list) {
            emptyHolder = list;
            if (!list.isEmpty()) {
                return list;
            }
        }
        Object single = params.get("attachmentFileId");
        if (single != null) {
            String s = single.toString().trim();
            if (!s.isEmpty()) {
                return List.of(s);
            }
        }
        return emptyHolder;
    }

    /**
     * 判断是否走简化（内置模板）模式：仅当未提供 templateFileUrl 时生效。
     */
    private static boolean isSimpleArchiveMode(Map<String, Object> params) {
        // Takes a plain toString of the raw value, so a whitespace-only templateFileUrl also
        // selects simple mode.
        String url = getStringParamStatic(params, "templateFileUrl");
        return url == null || url.isBlank();
    }

    /**
     * 简化模式：参数中有 {@code templateId} 时直接使用；否则从 auth 拉取 {@code domain=encapsulation}，
     * 按 configValue（JSON 数组）选 template 下标；
     * <ul>
     *   <li>仅某项 {@code enabled=true} 时才使用；多项为 true 时取最小下标。</li>
     *   <li>下标 {@code 0→template1.ofd}，{@code 1→template2.ofd}（仅内置 1～2）。</li>
     *   <li>无启用项则拒绝。</li>
     * </ul>
     *
     * @return template 文件名编号
     */
    private int resolveEncapsulationTemplateIndexFromConfig(Map<String, Object> params) {
        // A non-null templateId wins and is parsed from its string form, so 2 and '2' both give 2.
        // It is not compared with MAX_BUILTIN_TEMPLATE_INDEX, and a number with no matching
        // classpath template fails later in readBuiltinTemplate.
        String templateIdField = "templateId";
        if (params!=null && params.containsKey(templateIdField)){
            Object templateIdValue = params.get(templateIdField);
            if(templateIdValue!=null) {
                return Integer.parseInt("" + templateIdValue);
            }
        }
        // A null response or an unsuccessful result is rejected, quoting the remote message when
        // there is one.
        Result<List<ConfigVO>> result = authFeignClient.getConfigListByDomain(ENCAPSULATION_CONFIG_DOMAIN);
        if (result == null || !result.isSuccess()) {
            throw new BizException(ErrorCode.PARAM_ERROR,
                    "封装配置拉取失败(domain=" + ENCAPSULATION_CONFIG_DOMAIN + "): " + (result != null ? result.getMsg() : "无响应"));
        }
        List<ConfigVO> rows = result.getData();
        if (rows == null || rows.isEmpty()) {
            throw new BizException(ErrorCode.PARAM_ERROR, "封装配置为空(domain=" + ENCAPSULATION_CONFIG_DOMAIN + ")");
        }
        // Rows are tried in the order returned. A blank or non-JSON configValue, or an empty
        // array, moves on to the next row, and the first enabled entry found decides.
        for (ConfigVO vo : rows) {
            String raw = vo.getConfigValue();
            if (raw == null || raw.isBlank()) {
                continue;
            }
            JSONArray arr;
            try {
                arr = JSON.parseArray(raw.trim());
            } catch (Exception e) {
                log.warn("encapsulation-config 中 configValue 非 JSON 数组，已跳过: {}", e.getMessage());
                continue;
            }
            if (arr == null || arr.isEmpty()) {
                continue;
            }
            // Array position i maps to template number i + 1. [{"enabled":false},{"enabled":true}]
            // returns 2, while [{},{},{"enabled":true}] gives 3, above the limit of 2, and throws
            // instead of trying later rows. Entries whose enabled is missing or not true are
            // skipped.
            for (int i = 0; i < arr.size(); i++) {
                JSONObject o = arr.getJSONObject(i);
                if (o == null || !Boolean.TRUE.equals(o.getBoolean("enabled"))) {
                    continue;
                }
                int tplIndex = i + 1;
                if (tplIndex < 1 || tplIndex > MAX_BUILTIN_TEMPLATE_INDEX) {
                    throw new BizException(ErrorCode.PARAM_ERROR,
                            "encapsulation-config 中 enabled=true 的项位于数组下标 " + i
                                    + "，当前仅支持下标 0～1（对应内置 template1～template2）");
                }
                return tplIndex;
            }
        }
        // Reached when no row holds an enabled entry, including when every configValue was blank
        // or unparsable.
        throw new BizException(ErrorCode.PARAM_ERROR,
                "请在 auth 配置域 encapsulation 的 configValue(JSON 数组) 中至少有一项 enabled=true（且该项下标须在 0～1 范围内）");
    }

    /**
     * The leading '/' makes the path relative to the classpath root, so index 1 reads
     * /template/template1.ofd. A missing resource is PARAM_ERROR and a read failure is
     * DOC_CONVERT_FAILED.
     */
    private static byte[] readBuiltinTemplate(int index) {
        String path = CLASSPATH_TEMPLATE_PREFIX + index + ".ofd";
        try (InputStream in = FileArchiveHandler.class.getResourceAsStream(path)) {
            if (in == null) {
                throw new BizException(ErrorCode.PARAM_ERROR, "内置模板不存在: classpath:template/template" + index + ".ofd");
            }
            return in.readAllBytes();
        } catch (IOException e) {
            throw new BizException(ErrorCode.DOC_CONVERT_FAILED, "读取内置模板失败: " + e.getMessage(), e);
        }
    }

    private byte[] doProcessFull(Map<String, Object> params) {
        List<File> allTemps = new ArrayList<>();
        try {
            // No null checks on templateFileUrl or attachmentGroups here; the code relies on the
            // non-blank reference and non-empty groups that validateParams requires.
            String templateRef = getStringParam(params, "templateFileUrl").trim();
            byte[] tplBytes = downloadFile(templateRef);
            String tplName = getStringParam(params, "templateFileName", "template.ofd");
            // The template name defaults to template.ofd and is cut to its last path segment
            // before the temp file is written.
            File templateFile = writeTempFile(tplBytes, baseFileName(tplName, "template.ofd"));
            allTemps.add(templateFile);

            ArchiveInfo archiveInfo = new ArchiveInfo();
            archiveInfo.addTemplateFile(templateFile);

            if (Boolean.TRUE.equals(getBooleanParam(params, "unzipFile"))) {
                archiveInfo.setUnzipFile(true);
            }
            if (Boolean.TRUE.equals(getBooleanParam(params, "parseAttachDir"))) {
                archiveInfo.setParseAttachDir(true);
            }

            // Cover and form groups are optional. Each item's index defaults to 1, and a missing
            // or non-map data field adds an empty map for that index.
            List<Map<String, Object>> coverGroups = getListOfMapParam(params, "coverDataGroups");
            if (coverGroups != null) {
                for (Map<String, Object> g : coverGroups) {
                    int idx = intFrom(g.get("index"), 1);
                    archiveInfo.addCoverData(idx, toStringMap(g.get("data")));
                }
            }
            List<Map<String, Object>> formGroups = getListOfMapParam(params, "formDataGroups");
            if (formGroups != null) {
                for (Map<String, Object> g : formGroups) {
                    int idx = intFrom(g.get("index"), 1);
                    archiveInfo.addFormData(idx, toStringMap(g.get("data")));
                }
            }

            List<Map<String, Object>> attachmentGroups = getListOfMapParam(params, "attachmentGroups");
            for (Map<String, Object> g : attachmentGroups) {
                // The group index defaults to 2 when it is absent or blank; a non-numeric string
                // throws NumberFormatException, which is wrapped as DOC_CONVERT_FAILED.
                int idx = intFrom(g.get("index"), 2);
                String tag = String.valueOf(g.get("tag")).trim();
                List<Map<String, Object>> attMaps = getListOfMapParam(g, "attachments");
                // 按 attachments 顺序收集附件，整组一次写入
                List<Attachment> attachments = new ArrayList<>();
                for (Map<String, Object> am : attMaps) {
                    String ref = attachmentFileRef(am);
                    byte[] bytes = downloadFile(ref.trim());
                    // Name order is fileName, then the last path segment of the reference, then
                    // attachment.ofd; ref 'files/b.ofd' without a fileName gives 'b.ofd'.
                    String fn = getStringParam(am, "fileName");
                    if (fn == null || fn.isBlank()) {
                        fn = guessFileName(ref, "attachment.ofd");
                    }
                    File f = writeTempFile(bytes, baseFileName(fn, "attachment.ofd"));
                    allTemps.add(f);
                    Attachment attachment = new Attachment(f);
                    // customProperties are copied only when given as a map, with null keys skipped
                    // and null values stored as empty strings; unlike simple mode, the caller
                    // chooses every property.
                    Object cp = am.get("customProperties");
                    if (cp instanceof Map) {
                        for (Map.Entry<?, ?> e : ((Map<?, ?>) cp).entrySet()) {
                            if (e.getKey() == null) {
                                continue;
                            }
                            String v = e.getValue() != null ? String.valueOf(e.getValue()) : "";
                            attachment.customProperties(String.valueOf(e.getKey()), v);
                        }
                    }
                    attachments.add(attachment);
                }
                // Each group is added once, with all its attachments in input order.
                archiveInfo.addAttachments(idx, tag, attachments);
            }

            Map<String, Object> metaObj = getObjectMapParam(params, "metas");
            Map<String, String> metas = metaObj != null ? toStringMap(metaObj) : null;
            logArchiveInfoDump("完整模式 templateFileUrl", archiveInfo, metas);

            try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                client.fileArchive(archiveInfo, out, metas);
                return out.toByteArray();
            }
        } catch (BizException e) {
            throw e;
        } catch (Exception e) {
            throw new BizException(ErrorCode.DOC_CONVERT_FAILED, "文件封装失败: " + e.getMessage(), e);
        } finally {
            deleteTempFiles(allTemps);
        }
    }

    /**
     * A non-blank sourceFileUrl wins and is returned untrimmed; otherwise the first element of
     * sourceFileUrls is trimmed and returned, and null means neither exists. Later elements of
     * sourceFileUrls are ignored.
     */
    private static String attachmentFileRef(Map<String, Object> am) {
        String u = getStringParamStatic(am, "sourceFileUrl");
        if (u != null && !u.isBlank()) {
            return u;
        }
        Object urls = am.get("sourceFileUrls");
        if (urls instanceof List && !((List<?>) urls).isEmpty() && ((List<?>) urls).get(0) != null) {
            return ((List<?>) urls).get(0).toString().trim();
        }
        return null;
    }

    /**
     * Static variant for the static helpers: returns toString of the value, or null, without
     * trimming.
     */
    private static String getStringParamStatic(Map<String, Object> params, String key) {
        Object value = params.get(key);
        return value != null ? value.toString() : null;
    }

    /**
     * Numbers are truncated by intValue, so 2.9 gives 2. Non-blank strings are parsed after
     * trimming, and null, blank strings and other types give defaultVal.
     */
    private static int intFrom(Object o, int defaultVal) {
        if (o instanceof Number) {
            return ((Number) o).intValue();
        }
        if (o instanceof String && !((String) o).isBlank()) {
            return Integer.parseInt(((String) o).trim());
        }
        return defaultVal;
    }

    /**
     * 从类路径 {@code /template/dataN.xml} 读取封面字段（页内节点按路径展平），并将 {@code Items} 表格按「每行一条记录」写入表单组。
     * <p>
     * 表格容器（多行 {@code <Items>}）的每一行（含第 1 行）均经 {@code addFormData(页码, 该行键值)} 写入。
     */
    private void applyCoverDataFromBuiltinDataXml(ArchiveInfo archiveInfo, int templateIndex) {
        // Reads /template/data<N>.xml for the same number as the template, so template1.ofd is
        // paired with data1.xml.
        String path = CLASSPATH_DATA_XML_PREFIX + templateIndex + ".xml";
        try (InputStream in = FileArchiveHandler.class.getResourceAsStream(path)) {
            if (in == null) {
                throw new BizException(ErrorCode.PARAM_ERROR, "内置封面数据不存在: classpath:template/data" + templateIndex + ".xml");
            }
            ArchiveDataXmlParseResult parsed = parseArchiveDataXml(in);
            // Cover data is added per page id in document order, and empty maps are skipped.
            for (Map.Entry<Integer, Map<String, String>> e : parsed.flatFieldsByPageId.entrySet()) {
                if (e.getValue().isEmpty()) {
                    continue;
                }
                archiveInfo.addCoverData(e.getKey(), e.getValue());
            }
            // g.key() is used as the page index and g.type() is cast back to the row map built in
            // appendItemsTableRowsAsFormGroups, so each Items row becomes its own addFormData
            // call.
            for (com.yh.scofd.agent.wrapper.model.Group<Integer, String, Object> g : parsed.itemsTableFormGroups) {
                @SuppressWarnings("unchecked")
                Map<String, String> row = (Map<String, String>) g.type();
                if (row == null || row.isEmpty()) {
                    continue;
                }
                archiveInfo.addFormData(g.key(), row);
            }
        } catch (BizException e) {
            throw e;
        } catch (Exception e) {
            throw new BizException(ErrorCode.DOC_CONVERT_FAILED, "解析内置封面数据失败: " + e.getMessage(), e);
        }
    }

    /** dataN.xml 解析结果：按页封面字段 + 连续 {@code Items} 各行表单组 */
    private static final class ArchiveDataXmlParseResult {
        /**
         * Maps page id to flattened fields. LinkedHashMap keeps page order, and a repeated page id
         * replaces the earlier page's map.
         */
        private final Map<Integer, Map<String, String>> flatFieldsByPageId = new LinkedHashMap<>();
        /**
         * Holds one entry per non-empty Items row in document order, each with the page id, the
         * container name and the row map.
         */
        private final List<com.yh.scofd.agent.wrapper.model.Group<Integer, String, Object>> itemsTableFormGroups = new ArrayList<>();
    }

    /**
     * 解析 dataN.xml：
     * <ul>
     *   <li>某 {@code Page} 下直接子节点均为<strong>叶子元素</strong>：叶节点 → 该页封面字段。</li>
     *   <li>某 {@code Page} 下<strong>仅由 Items 组成的表格容器</strong>（例：{@code lcxx>Items...}）：
     *       每个 {@code <Items>} 行 → 一个表单组（页码、容器名、该行键值）。</li>
     *   <li>其余节点：按展平路径写入封面键值。</li>
     * </ul>
     */
    private static ArchiveDataXmlParseResult parseArchiveDataXml(InputStream in) throws Exception {
        // Only the direct Page children of the root element are read; other root children are
        // ignored.
        SAXReader reader = new SAXReader();
        try {
            // Asks the parser to reject any document that contains a DOCTYPE declaration; if the
            // parser does not recognise the feature, the exception is ignored and parsing proceeds
            // without it.
            reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (Exception ignored) {
            // 部分解析器不支持
        }
        Document doc = reader.read(in);
        Element root = doc.getRootElement();
        ArchiveDataXmlParseResult out = new ArchiveDataXmlParseResult();
        for (Element page : root.elements("Page")) {
            int pageIdx = pageIndexFromPageElement(page);
            // A page whose children are all leaves becomes one flat map keyed by element name, so
            // <Page pageID="1"><title>A</title></Page> gives page 1 the cover data {title=A}. A
            // page with no children also passes this test but adds nothing.
            if (pageHasOnlyLeafChildren(page)) {
                Map<String, String> flat = new LinkedHashMap<>();
                for (Element el : page.elements()) {
                    putLeaf(flat, el.getName(), el);
                }
                if (!flat.isEmpty()) {
                    out.flatFieldsByPageId.put(pageIdx, flat);
                }
                continue;
            }
            // For a mixed page, pure Items containers become form rows, leaf children go into rest
            // by name, and other subtrees are flattened with keys joined by underscores.
            Map<String, String> rest = new LinkedHashMap<>();
            for (Element el : page.elements()) {
                if (isDirectItemsTableContainer(el)) {
                    appendItemsTableRowsAsFormGroups(pageIdx, el, out.itemsTableFormGroups);
                } else {
                    if (el.elements().isEmpty()) {
                        putLeaf(rest, el.getName(), el);
                    } else {
                        flattenTopLevelPageChild(el, rest);
                    }
                }
            }
            if (!rest.isEmpty()) {
                out.flatFieldsByPageId.put(pageIdx, rest);
            }
        }
        return out;
    }

    private static boolean pageHasOnlyLeafChildren(Element page) {
        for (Element el : page.elements()) {
            if (!el.elements().isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * 是否为「仅由多行 {@code <Items>} 组成的表格容器」（如 {@code <lcxx><Items>…</Items><Items>…</Items></lcxx>}）。
     */
    private static boolean isDirectItemsTableContainer(Element el) {
        // True only when there is at least one child and every child is named Items; an element
        // with no children is treated as a leaf, not as an empty table.
        List<Element> children = el.elements();
        if (children.isEmpty()) {
            return false;
        }
        for (Element c : children) {
            if (!"Items".equals(c.getName())) {
                return false;
            }
        }
        return true;
    }

    /** 表格每个 {@code <Items>} 行（含第 1 行）生成一个表单组。 */
    private static void appendItemsTableRowsAsFormGroups(
            int pageId,
            Element tableContainer,
            List<com.yh.scofd.agent.wrapper.model.Group<Integer, String, Object>> formGroups) {
        // Every row is kept separate and tagged with the container's name:
        // <lcxx><Items><a>1</a></Items><Items><a>2</a></Items></lcxx> on page 3 gives (3, lcxx,
        // {a=1}) and (3, lcxx, {a=2}). Rows without child elements are dropped.
        String columnName = tableContainer.getName();
        for (Element items : tableContainer.elements("Items")) {
            Map<String, String> row = new LinkedHashMap<>();
            for (Element field : items.elements()) {
                putLeaf(row, field.getName(), field);
            }
            if (!row.isEmpty()) {
                formGroups.add(new com.yh.scofd.agent.wrapper.model.Group<>(pageId, columnName, row));
            }
        }
    }

    /**
     * pageID is tried before PageID, and the value is trimmed and parsed as an int.
     */
    private static int pageIndexFromPageElement(Element page) {
        String a = page.attributeValue("pageID");
        if (a == null || a.isBlank()) {
            a = page.attributeValue("PageID");
        }
        if (a == null || a.isBlank()) {
            throw new BizException(ErrorCode.PARAM_ERROR, "内置 data.xml 中 Page 缺少 pageID 或 PageID");
        }
        return Integer.parseInt(a.trim());
    }

    /**
     * 混合页面或含嵌套子树的顶层节点展平。
     */
    private static void flattenTopLevelPageChild(Element el, Map<String, String> out) {
        // Keys join element names with underscores from this child downwards:
        // <info><a>1</a><b><c>2</c></b></info> gives info_a=1 and info_b_c=2. A child made only of
        // Items rows is numbered from 1, so <t><Items><x>5</x></Items></t> gives t_1_x=5.
        String name = el.getName();
        List<Element> children = el.elements();
        if (children.isEmpty()) {
            putLeaf(out, name, el);
            return;
        }
        boolean allItems = true;
        for (Element c : children) {
            if (!"Items".equals(c.getName())) {
                allItems = false;
                break;
            }
        }
        if (allItems) {
            int row = 1;
            for (Element rowEl : children) {
                for (Element field : rowEl.elements()) {
                    putLeaf(out, name + "_" + row + "_" + field.getName(), field);
                }
                row++;
            }
        } else {
            for (Element c : children) {
                if (c.elements().isEmpty()) {
                    putLeaf(out, name + "_" + c.getName(), c);
                } else {
                    flattenNestedContainer(name + "_" + c.getName(), c, out);
                }
            }
        }
    }

    /**
     * Applies the same rules one level deeper, with prefix already holding the joined path. An
     * empty container adds nothing, and a key produced twice keeps the last value.
     */
    private static void flattenNestedContainer(String prefix, Element container, Map<String, String> out) {
        List<Element> children = container.elements();
        boolean allItems = !children.isEmpty();
        for (Element c : children) {
            if (!"Items".equals(c.getName())) {
                allItems = false;
                break;
            }
        }
        if (allItems) {
            int row = 1;
            for (Element rowEl : children) {
                for (Element field : rowEl.elements()) {
                    putLeaf(out, prefix + "_" + row + "_" + field.getName(), field);
                }
                row++;
            }
        } else {
            for (Element c : children) {
                if (c.elements().isEmpty()) {
                    putLeaf(out, prefix + "_" + c.getName(), c);
                } else {
                    flattenNestedContainer(prefix + "_" + c.getName(), c, out);
                }
            }
        }
    }

    /**
     * Stores the trimmed text under key and each attribute under key_attributeName, so <name
     * type="x"> a </name> gives name=a and name_type=x. getText returns only the element's own
     * text, not text inside child elements.
     */
    private static void putLeaf(Map<String, String> map, String key, Element el) {
        String text = el.getText();
        map.put(key, text != null ? text.trim() : "");
        for (Attribute a : el.attributes()) {
            map.put(key + "_" + a.getName(), a.getValue() != null ? a.getValue() : "");
        }
    }

    /**
     * Returns a new empty map when data is not a Map; null keys are dropped and null values become
     * empty strings.
     */
    private static Map<String, String> toStringMap(Object data) {
        if (!(data instanceof Map<?, ?> m)) {
            return new LinkedHashMap<>();
        }
        Map<String, String> out = new LinkedHashMap<>();
        for (Map.Entry<?, ?> e : m.entrySet()) {
            if (e.getKey() == null) {
                continue;
            }
            out.put(String.valueOf(e.getKey()), e.getValue() != null ? String.valueOf(e.getValue()) : "");
        }
        return out;
    }

    /**
     * Keeps only the part after the last / or \ and falls back when nothing usable is left:
     * 'x/y\z.ofd' gives 'z.ofd', while 'dir/' and '..' give the fallback.
     */
    private static String baseFileName(String name, String fallback) {
        String n = name != null ? name.trim() : "";
        int slash = Math.max(n.lastIndexOf('/'), n.lastIndexOf('\\'));
        n = n.substring(slash + 1).trim();
        if (n.isEmpty() || ".".equals(n) || "..".equals(n)) {
            return fallback;
        }
        return n;
    }

    /**
     * ref must be non-null. The text after the last slash or backslash is returned when something
     * follows it and it is under 200 characters; 'a/b.ofd' gives 'b.ofd', while 'abc' and 'a/'
     * give the fallback.
     */
    private static String guessFileName(String ref, String fallback) {
        int slash = Math.max(ref.lastIndexOf('/'), ref.lastIndexOf('\\'));
        if (slash >= 0 && slash < ref.length() - 1) {
            String tail = ref.substring(slash + 1).trim();
            if (!tail.isEmpty() && tail.length() < 200) {
                return tail;
            }
        }
        return fallback;
    }

    /**
     * 人类可读文件大小（1024 进制递进），如 {@code 12.50 KB}。
     */
    private static String formatAttachmentSizeBytes(long bytes) {
        if (bytes < 0L) {
            bytes = 0L;
        }
        if (bytes < 1024L) {
            return bytes + " B";
        }
        double kb = bytes / 1024.0;
        if (kb < 1024.0) {
            return String.format(Locale.ROOT, "%.2f KB", kb);
        }
        double mb = kb / 1024.0;
        if (mb < 1024.0) {
            return String.format(Locale.ROOT, "%.2f MB", mb);
        }
        double gb = mb / 1024.0;
        return String.format(Locale.ROOT, "%.2f GB", gb);
    }

    /**
     * 附件本地落盘时的最后修改时间（UTC），序列化为 ISO-8601（Instant）；无有效时间时取当前时间。
     */
    private static String attachmentFileInstantIsoUtc(File f) {
        // lastModified reports 0 when the time cannot be read, and the current time is used
        // instead. The result is a UTC ISO-8601 instant ending in Z, with a fractional part only
        // when the milliseconds are non-zero.
        long ms = f.lastModified();
        if (ms <= 0L) {
            ms = System.currentTimeMillis();
        }
        return DateTimeFormatter.ISO_INSTANT.format(Instant.ofEpochMilli(ms));
    }
}
