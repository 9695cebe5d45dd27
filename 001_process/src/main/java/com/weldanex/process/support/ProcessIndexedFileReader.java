/*
 * Reads the bytes of a stored source file by numeric fileId before processing. It first asks the
 * index service, through IndexFeignClient, for the file's storage metadata, then streams the
 * content from StorageService using the returned store key and encrypt key. Two static helpers
 * sort raw input strings into a comma-separated list of fileIds or a single fileId, so callers can
 * tell them apart from download URLs. getOriginalFileName and readBytesByFileId each make their
 * own metadata call. The first falls back to null on any problem, while the second throws
 * BizException with STORAGE_DOWNLOAD_FAILED.
 */
package com.weldanex.process.support;

import com.weldanex.api.client.IndexFeignClient;
import com.weldanex.api.dto.IndexFileStorageMetaDTO;
import com.weldanex.common.result.BizException;
import com.weldanex.common.result.ErrorCode;
import com.weldanex.common.result.Result;
import com.weldanex.storage.core.StorageService;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.regex.Pattern;

import org.springframework.stereotype.Component;

/**
 * 处理执行前：根据 med-index 文件表元数据，从本地 storage 按 fileId 读取源文件字节。
 */
@Component
public class ProcessIndexedFileReader {

    /**
     * Matches one or more digit runs joined by commas, with optional whitespace around each comma,
     * e.g. "12, 34,5". A leading comma, a trailing comma or an empty item such as "12,,34" fails.
     */
    private static final Pattern COMMA_SEPARATED_DIGITS = Pattern.compile("^\\d+(\\s*,\\s*\\d+)*$");

    private final IndexFeignClient indexFeignClient;
    private final StorageService storageService;

    public ProcessIndexedFileReader(IndexFeignClient indexFeignClient, StorageService storageService) {
        this.indexFeignClient = indexFeignClient;
        this.storageService = storageService;
    }

    /**
     * 是否像“逗号分隔的 fileId 列表”，而非 HTTP(S) 下载地址。
     */
    public static boolean looksLikeCommaSeparatedFileIds(String raw) {
        if (raw == null) {
            return false;
        }
        String s = raw.trim();
        if (s.isEmpty()) {
            return false;
        }
        // URL-like values are rejected before the regex: anything containing "://" or starting
        // with "http" in any case, e.g. "HTTPS..." or "http123".
        if (s.contains("://") || s.regionMatches(true, 0, "http", 0, 4)) {
            return false;
        }
        return COMMA_SEPARATED_DIGITS.matcher(s).matches();
    }

    /** 是否为单个 fileId（{@code ^\\d+$}）。 */
    public static boolean isSingleFileIdToken(String raw) {
        if (raw == null) {
            return false;
        }
        // Surrounding whitespace is ignored, so " 42 " counts. Empty or blank input trims to ""
        // and fails the pattern.
        return raw.trim().matches("^\\d+$");
    }

    /**
     * 从 med-index 元数据取原始文件名；取不到或为空白时返回 null。
     */
    public String getOriginalFileName(long fileId) {
        Result<IndexFileStorageMetaDTO> res = indexFeignClient.getFileStorageMeta(fileId);
        // A missing response, an unsuccessful result or missing data all give null instead of an
        // exception, unlike readBytesByFileId.
        if (res == null || !res.isSuccess() || res.getData() == null) {
            return null;
        }
        String n = res.getData().getFileName();
        // A blank name becomes null; otherwise the name comes back trimmed, e.g. " a.pdf " gives
        // "a.pdf".
        return n == null || n.isBlank() ? null : n.trim();
    }

    /**
     * 按 med-index 元数据中的 store_key / encrypt_key 从本地 {@link StorageService} 读取完整字节。
     */
    public byte[] readBytesByFileId(long fileId) {
        Result<IndexFileStorageMetaDTO> res = indexFeignClient.getFileStorageMeta(fileId);
        if (res == null || !res.isSuccess()) {
            // A null response has no message of its own, so a fixed text is used instead.
            String msg = res != null ? res.getMsg() : "med-index 无响应";
            throw new BizException(ErrorCode.STORAGE_DOWNLOAD_FAILED, "获取文件存储元数据失败: " + msg);
        }
        IndexFileStorageMetaDTO meta = res.getData();
        if (meta == null || meta.getStoreKey() == null || meta.getStoreKey().isBlank()) {
            throw new BizException(ErrorCode.STORAGE_DOWNLOAD_FAILED, "存储路径为空: fileId=" + fileId);
        }
        // Try-with-resources closes the storage stream on both success and failure.
        try (InputStream in = storageService.download(meta.getStoreKey(), meta.getEncryptKey())) {
            if (in == null) {
                throw new BizException(ErrorCode.STORAGE_DOWNLOAD_FAILED, "存储返回空流: fileId=" + fileId);
            }
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            // The whole file is buffered in memory, with no size limit applied here.
            in.transferTo(buffer);
            return buffer.toByteArray();
        } catch (BizException e) {
            throw e;
        } catch (Exception e) {
            // Any other failure, such as an I/O error, is wrapped with the fileId, and the
            // original exception is kept as the cause.
            throw new BizException(ErrorCode.STORAGE_DOWNLOAD_FAILED,
                    "按 fileId 读本地存储失败: " + fileId + ", " + e.getMessage(), e);
        }
    }
}
