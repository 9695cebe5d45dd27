/*
 * Implements the ADD_ATTACHMENT ability. validateParams checks that a source OFD can be located
 * and that at least one attachment source is described. doProcess picks a temporary file name and
 * collects attachments as (name, format, stream) groups, then hands them with the temporary file
 * to the conversion client's addAttachment call. buildAttachments reads exactly one of three input
 * shapes, taking the first one present: the files list, the attachments list, or the single
 * attachmentName keys. resolveAttachmentSdkFormatField derives each group's format string, and the
 * temporary file and collected streams are released in finally.
 */
package com.weldanex.process.handler.process;

import com.weldanex.common.result.BizException;
import com.weldanex.common.result.ErrorCode;
import com.weldanex.process.client.ConversionServiceClient;
import com.weldanex.process.handler.AbstractProcessHandler;
import com.weldanex.process.support.ProcessIndexedFileReader;
import com.weldanex.storage.core.StorageService;
import com.yh.scofd.agent.wrapper.model.Group;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

/**
 * 添加附件能力处理器 (ADD_ATTACHMENT)
 * <p>
 * 顶层 params：
 *   - sourceFileBytes / sourceFileBase64 / sourceFileId / sourceFileUrl / sourceFileUrls[0]：承载 OFD（必填其一）
 *   - sourceFileName：可省略（可从 sourceFileId 单文件 token 回退解析）
 * <p>
 * 附件来源按以下顺序取第一个非空的来源（见 {@code buildAttachments}）：
 * - files：数组，元素：
 *   {@code fileBytes} / {@code fileBase64} / {@code base64} / {@code contentBase64}，
 *   或 {@code fileId} / {@code fileUrl} / {@code attachmentUrl}（服务端下载）；
 *   可选 {@code fileName}/{@code name}、{@code format}/{@code fileFormat}、{@code desc}
 * - attachments：[{ name, fileId|fileUrl|attachmentUrl, ... }]
 * - attachmentName + attachmentUrl 或 attachmentFileId（格式字段由可选 attachmentFormat / 文件名扩展名 / 兼容 attachmentDesc 短串推导，空则 dat）
 */
@Component
public class AddAttachmentHandler extends AbstractProcessHandler {

    private static final Logger log = LoggerFactory.getLogger(AddAttachmentHandler.class);
    public static final String ABILITY_CODE = "ADD_ATTACHMENT";

    public AddAttachmentHandler(ConversionServiceClient client,
                               StorageService storageService,
                               RestTemplate processRestTemplate) {
        super(client, storageService, processRestTemplate);
    }

    @Override
    public String getAbilityCode() {
        return ABILITY_CODE;
    }

    @Override
    protected void validateParams(Map<String, Object> params) {
        if (!hasResolvableSourceFile(params)) {
            throw new BizException(ErrorCode.PARAM_ERROR,
                    "请提供源 OFD：sourceFileBytes、sourceFileBase64、sourceFileId、sourceFileUrl、sourceFileUrls[0] 之一");
        }
        if (!hasAttachmentSpec(params)) {
            throw new BizException(ErrorCode.PARAM_ERROR,
                    "请提供 files 数组（每项 fileId / fileUrl / fileBase64 之一，或 multipart 的 fileBytes），或 attachments 数组，或 attachmentName + (attachmentUrl | attachmentFileId) 单附件");
        }
    }

    /**
     * A files list counts only if some entry has non-empty bytes, Base64 text or a reference. An
     * attachments list counts as soon as it is non-empty. The single form needs a non-blank
     * attachmentName plus a non-blank attachmentUrl or attachmentFileId.
     */
    private boolean hasAttachmentSpec(Map<String, Object> params) {
        if (hasResolvableEntryInFilesList(params)) {
            return true;
        }
        List<Map<String, Object>> list = getListOfMapParam(params, "attachments");
        if (list != null && !list.isEmpty()) {
            return true;
        }
        String name = getStringParam(params, "attachmentName");
        if (name == null || name.isBlank()) {
            return false;
        }
        String url = getStringParam(params, "attachmentUrl");
        String fid = getStringParam(params, "attachmentFileId");
        return (url != null && !url.isBlank()) || (fid != null && !fid.isBlank());
    }

    /**
     * Returns true at the first entry carrying data. It checks raw bytes, then the Base64 keys,
     * then the reference keys, which is the same precedence buildAttachments uses for data.
     */
    private boolean hasResolvableEntryInFilesList(Map<String, Object> params) {
        List<Map<String, Object>> fileList = getListOfMapParam(params, "files");
        if (fileList == null || fileList.isEmpty()) {
            return false;
        }
        for (Map<String, Object> f : fileList) {
            // An empty byte array is treated as absent, as in buildAttachments.
            if (f.get("fileBytes") instanceof byte[] && ((byte[]) f.get("fileBytes")).length > 0) {
                return true;
            }
            String b64 = firstNonBlank(
                    getStringParam(f, "fileBase64"),
                    getStringParam(f, "base64"),
                    getStringParam(f, "contentBase64"));
            if (b64 != null && !b64.isBlank()) {
                return true;
            }
            String ref = firstNonBlank(
                    getStringParam(f, "fileId"),
                    getStringParam(f, "fileUrl"),
                    getStringParam(f, "attachmentUrl"));
            // firstNonBlank returns null for blank strings, so a null check is enough here.
            if (ref != null) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected byte[] doProcess(Map<String, Object> params, byte[] sourceData) {
        // The name is resolved in this order: explicit sourceFileName, then the original name
        // recorded for a single sourceFileId token, then source.ofd.
        String fileName = getStringParam(params, "sourceFileName");
        if (fileName == null || fileName.isBlank()) {
            Object sfi = params.get("sourceFileId");
            // Only a value accepted by isSingleFileIdToken is parsed. If Long.parseLong still
            // throws, the name is simply left unresolved.
            if (sfi != null && ProcessIndexedFileReader.isSingleFileIdToken(sfi.toString())) {
                try {
                    String indexed = indexedFileReader.getOriginalFileName(Long.parseLong(sfi.toString().trim()));
                    if (indexed != null && !indexed.isBlank()) {
                        fileName = indexed;
                    }
                } catch (NumberFormatException ignored) {
                    // ignore
                }
            }
        }
        if (fileName == null || fileName.isBlank()) {
            fileName = "source.ofd";
        }
        File tempFile = writeTempFile(sourceData, fileName);
        // Declared before the try block so the finally block can close every group added,
        // including when buildAttachments throws partway through.
        List<Group<String, String, ByteArrayInputStream>> attachs = new ArrayList<>();
        try {
            buildAttachments(params, attachs);
            // Reached when every entry was skipped. One example is a non-empty files list whose
            // items carry no data. The files branch returns without reading attachments or
            // attachmentName, so such requests end here with PARAM_ERROR.
            if (attachs.isEmpty()) {
                throw new BizException(ErrorCode.PARAM_ERROR, "未解析到有效附件数据");
            }
            ByteArrayOutputStream baos = createOutputStream();
            // Uses a raw Group[0] array because generic arrays cannot be created. Groups reach the
            // client in the order they were added.
            client.addAttachment(tempFile, baos, attachs.toArray(new Group[0]));
            return baos.toByteArray();
        } finally {
            deleteTempFile(tempFile);
            // Calls close on each group's type() and swallows any exception. One failing close
            // therefore neither stops the rest nor replaces an exception already propagating from
            // the try block.
            attachs.forEach(attach -> {
                try {
                    attach.type().close();
                } catch (Exception ignored) {
                    // ignore
                }
            });
        }
    }

    /**
     * Once a branch is taken, the later sources are not read, even if that branch adds nothing.
     */
    private void buildAttachments(Map<String, Object> params, List<Group<String, String, ByteArrayInputStream>> attachs) {
        List<Map<String, Object>> files = getListOfMapParam(params, "files");
        if (files != null && !files.isEmpty()) {
            // index counts every entry, skipped ones included, because it is incremented before
            // any continue. For example, the second entry gets attachment_2 as its fallback name
            // even if the first entry was skipped.
            int index = 0;
            for (Map<String, Object> f : files) {
                index++;
                String ref = firstNonBlank(
                        getStringParam(f, "fileId"),
                        getStringParam(f, "fileUrl"),
                        getStringParam(f, "attachmentUrl"));
                byte[] data;
                Object fileBytes = f.get("fileBytes");
                // Data precedence per entry: non-empty raw bytes first. Next is Base64 text,
                // passed through stripDataUrlBase64 before decoding. Last is a download of fileId,
                // fileUrl or attachmentUrl, in that order. An entry with none of these is skipped.
                if (fileBytes instanceof byte[] && ((byte[]) fileBytes).length > 0) {
                    data = (byte[]) fileBytes;
                } else {
                    String b64 = firstNonBlank(
                            getStringParam(f, "fileBase64"),
                            getStringParam(f, "base64"),
                            getStringParam(f, "contentBase64"));
                    if (b64 != null && !b64.isBlank()) {
                        try {
                            data = Base64.getDecoder().decode(AbstractProcessHandler.stripDataUrlBase64(b64));
                        } catch (IllegalArgumentException e) {
                            // Malformed Base64 fails the whole request rather than skipping the
                            // entry.
                            throw new BizException(ErrorCode.PARAM_ERROR, "附件 Base64 不合法: " + e.getMessage());
                        }
                    } else if (ref != null) {
                        data = downloadFile(ref);
                    } else {
                        continue;
                    }
                }
                String name = firstNonBlank(
                        getStringParam(f, "fileName"),
                        getStringParam(f, "name"));
                if (name == null || name.isBlank()) {
                    String fidOnly = getStringParam(f, "fileId");
                    // With no fileName or name given, a single fileId token is looked up for its
                    // original name. A null or blank result falls through to the next step.
                    if (fidOnly != null && ProcessIndexedFileReader.isSingleFileIdToken(fidOnly)) {
                        try {
                            name = indexedFileReader.getOriginalFileName(Long.parseLong(fidOnly.trim()));
                        } catch (NumberFormatException ignored) {
                            name = null;
                        }
                    }
                }
                if (name == null || name.isBlank()) {
                    String fidOnly = getStringParam(f, "fileId");
                    // Last-resort name: attachment_ plus the trimmed fileId, or otherwise
                    // attachment_ plus the entry's position, for example attachment_3.
                    name = fidOnly != null ? ("attachment_" + fidOnly.trim()) : ("attachment_" + index);
                }
                String formatField = resolveAttachmentSdkFormatField(
                        name,
                        firstNonBlank(getStringParam(f, "format"), getStringParam(f, "fileFormat")),
                        getStringParam(f, "desc"));
                attachs.add(new Group<>(name.trim(), formatField, new ByteArrayInputStream(data)));
            }
            return;
        }

        List<Map<String, Object>> list = getListOfMapParam(params, "attachments");
        if (list != null && !list.isEmpty()) {
            for (Map<String, Object> attachment : list) {
                String name = getStringParam(attachment, "name");
                String ref = firstNonBlank(
                        getStringParam(attachment, "fileId"),
                        getStringParam(attachment, "fileUrl"),
                        getStringParam(attachment, "attachmentUrl"));
                // In this branch an entry needs both a non-blank name and a reference. Inline
                // bytes and Base64 are not read here, and entries lacking either are skipped
                // silently.
                if (name == null || name.isBlank() || ref == null) {
                    continue;
                }
                byte[] data = downloadFile(ref);
                String formatField = resolveAttachmentSdkFormatField(
                        name,
                        firstNonBlank(getStringParam(attachment, "format"), getStringParam(attachment, "fileFormat")),
                        getStringParam(attachment, "desc"));
                attachs.add(new Group<>(name.trim(), formatField, new ByteArrayInputStream(data)));
            }
            return;
        }

        String name = getStringParam(params, "attachmentName");
        // fileId is preferred over the URL when both are given. The format comes from
        // attachmentFormat, then format, with attachmentDesc as the fallback.
        String ref = firstNonBlank(
                getStringParam(params, "attachmentFileId"),
                getStringParam(params, "attachmentUrl"));
        // If the name or the reference is missing, nothing is added, and doProcess then rejects
        // the empty result.
        if (name != null && !name.isBlank() && ref != null) {
            byte[] data = downloadFile(ref);
            String formatField = resolveAttachmentSdkFormatField(
                    name,
                    firstNonBlank(getStringParam(params, "attachmentFormat"), getStringParam(params, "format")),
                    getStringParam(params, "attachmentDesc"));
            attachs.add(new Group<>(name.trim(), formatField, new ByteArrayInputStream(data)));
        }
    }

    /**
     * 推导 {@code Group<String, String, ...>} 的第二个 String（附件格式字段）。
     * 优先级：显式 format → 文件名扩展名 → 若 desc 像短扩展名（不超过 15 位字母数字）则用之 → 兜底 {@code dat}。
     */
    private static String resolveAttachmentSdkFormatField(String displayName, String explicitFormat, String legacyDesc) {
        // Examples: an explicit .Docx gives docx. With no format, the name report.PDF gives pdf.
        // The name readme with desc TXT gives txt. The desc "my file" fails the pattern and yields
        // dat.
        String fmt = firstNonBlank(normalizeFormatToken(explicitFormat), inferExtensionFromFileName(displayName));
        if (fmt != null) {
            return fmt;
        }
        String ld = legacyDesc == null ? "" : legacyDesc.trim();
        // desc is used only when it looks like a bare extension of 1 to 15 ASCII letters or
        // digits, and it is returned lower-cased.
        if (!ld.isEmpty() && ld.length() <= 15 && ld.matches("[A-Za-z0-9]+")) {
            return ld.toLowerCase();
        }
        return "dat";
    }

    private static String normalizeFormatToken(String s) {
        if (s == null || s.isBlank()) {
            return null;
        }
        String t = s.trim();
        // One leading dot is removed, so .PDF and PDF both become pdf. A lone dot leaves an empty
        // token, which yields null.
        if (t.startsWith(".")) {
            t = t.substring(1).trim();
        }
        if (t.isEmpty()) {
            return null;
        }
        return t.toLowerCase();
    }

    private static String inferExtensionFromFileName(String fileName) {
        if (fileName == null) {
            return null;
        }
        String n = fileName.trim();
        int dot = n.lastIndexOf('.');
        // dot <= 0 rejects names with no dot (-1) and names that start with one, such as .bashrc.
        // The upper bound rejects a trailing dot, as in "report.".
        if (dot <= 0 || dot >= n.length() - 1) {
            return null;
        }
        // Only the text after the last dot counts, so archive.tar.gz gives gz.
        String ext = n.substring(dot + 1).trim().toLowerCase();
        if (ext.isEmpty()) {
            return null;
        }
        for (int i = 0; i < ext.length(); i++) {
            // Any character that is not a letter or digit rejects the extension, as in x.p-d.
            // Character.isLetterOrDigit also accepts non-ASCII letters, unlike the ASCII pattern
            // applied to desc.
            if (!Character.isLetterOrDigit(ext.charAt(i))) {
                return null;
            }
        }
        return ext;
    }

    /**
     * Returns the first argument that is neither null nor blank, trimmed, or null if there is
     * none. Callers rely on both the trimming and on blank being treated as absent.
     */
    private static String firstNonBlank(String... ss) {
        if (ss == null) {
            return null;
        }
        for (String s : ss) {
            if (s != null && !s.isBlank()) {
                return s.trim();
            }
        }
        return null;
    }

    @Override
    protected String getDefaultExtension() {
        return ".ofd";
    }
}
