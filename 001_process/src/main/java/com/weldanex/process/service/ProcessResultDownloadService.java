/*
 * Serves a stored result file as an HTTP attachment download. download checks the storage path,
 * opens the stream through StorageService with the request's SM4 key hex, and derives a file name.
 * It then records the download and builds the headers, with the content type picked from the
 * name's extension. The stream is wrapped unread, so its bytes are sent only when Spring writes
 * the response body, after the download has already been recorded.
 */
package com.weldanex.process.service;

import com.weldanex.common.result.BizException;
import com.weldanex.common.result.ErrorCode;
import com.weldanex.process.dto.api.ProcessResultDownloadRequest;
import com.weldanex.storage.core.StorageService;

import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import lombok.RequiredArgsConstructor;
import org.springframework.core.io.InputStreamResource;
import org.springframework.core.io.Resource;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * process 侧结果下载服务。
 * 负责从存储读取结果文件并返回下载响应。
 */
@Service
@RequiredArgsConstructor
public class ProcessResultDownloadService {
    private final StorageService storageService;
    private final OfdUserOperationRecorder ofdUserOperationRecorder;

    public ResponseEntity<Resource> download(ProcessResultDownloadRequest request) {
        // A null or whitespace-only path becomes empty and is rejected as a parameter error.
        String storagePath = request.getResultFileUrl() == null ? "" : request.getResultFileUrl().trim();
        if (storagePath.isEmpty()) {
            throw new BizException(ErrorCode.PARAM_ERROR, "resultFileUrl 不能为空");
        }

        // A null stream is reported as DOC_NOT_FOUND with the path in the message.
        InputStream in = storageService.download(storagePath, request.getSm4KeyHex());
        if (in == null) {
            throw new BizException(ErrorCode.DOC_NOT_FOUND, "结果文件不存在或无法读取: " + storagePath);
        }

        String fileName = resolveFileName(request.getOutputFileName(), storagePath);

        // 下载成功记录：只记录最小可追溯信息（文件名）
        ofdUserOperationRecorder.recordDownloadSuccess(fileName);
        InputStreamResource body = new InputStreamResource(in);
        // Passing UTF-8 lets Spring emit an encoded filename* form for non-ASCII names.
        ContentDisposition disposition = ContentDisposition.attachment().filename(fileName, StandardCharsets.UTF_8).build();
        ResponseEntity.BodyBuilder builder = ResponseEntity.ok()
                .header(HttpHeaders.CONTENT_DISPOSITION, disposition.toString())
                .header("X-Content-Type-Options", "nosniff")
                // 跨域场景下，浏览器默认只暴露“安全响应头”；这里显式暴露常用下载头，便于前端读取文件名与大小。
                .header(HttpHeaders.ACCESS_CONTROL_EXPOSE_HEADERS,
                        HttpHeaders.CONTENT_DISPOSITION
                                + ", " + HttpHeaders.CONTENT_LENGTH
                                + ", " + HttpHeaders.CONTENT_TYPE
                                + ", X-Suggested-Filename")
                .header("X-Suggested-Filename", encodeFilenameForHeader(fileName))
                .contentType(resolveContentType(fileName));

        // The length comes from the request, not from storage. A missing or non-positive size
        // leaves Content-Length unset.
        if (request.getFileSize() != null && request.getFileSize() > 0) {
            builder.contentLength(request.getFileSize());
        }

        return builder.body(body);
    }

    /**
     * A supplied name has separators replaced, e.g. "a/b\\c.pdf" becomes "a_b_c.pdf". Otherwise
     * the last '/' segment of the path is used, and "dir/" falls back to "result.bin".
     */
    private static String resolveFileName(String outputFileName, String storagePath) {
        if (StringUtils.hasText(outputFileName)) {
            String n = outputFileName.trim();
            // Content-Disposition 中避免包含路径分隔符，防止被误解析
            return n.replace("\\", "_").replace("/", "_");
        }
        int slash = storagePath.lastIndexOf('/');
        String fallback = slash >= 0 ? storagePath.substring(slash + 1) : storagePath;
        return fallback.isEmpty() ? "result.bin" : fallback;
    }

    /**
     * Names with any character outside printable ASCII, or with a quote or backslash, are
     * percent-encoded as UTF-8, with spaces as %20 instead of URLEncoder's '+'.
     */
    private static String encodeFilenameForHeader(String fileName) {
        if (fileName == null || fileName.isEmpty()) {
            return "";
        }
        // 仅对包含非可打印 ASCII、双引号或反斜杠的文件名做编码，保持常规文件名可读性。
        boolean simpleAscii =
                fileName.chars().allMatch(c -> c >= 0x20 && c < 0x7F && c != '"' && c != '\\');
        if (simpleAscii) {
            return fileName;
        }
        return URLEncoder.encode(fileName, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /**
     * Matching is by suffix on the lowercased name, so "A.PDF" maps to application/pdf. Unknown
     * extensions fall back to application/octet-stream.
     */
    private static MediaType resolveContentType(String fileName) {
        if (fileName == null) {
            return MediaType.APPLICATION_OCTET_STREAM;
        }
        String lower = fileName.toLowerCase();
        if (lower.endsWith(".pdf")) {
            return MediaType.APPLICATION_PDF;
        }
        if (lower.endsWith(".ofd")) {
            // 常见 ofd MIME（不同环境略有差异，这里做兼容回退）
            try {
                return MediaType.parseMediaType("application/ofd");
            } catch (Exception ignored) {
                // fallback
            }
            return MediaType.APPLICATION_OCTET_STREAM;
        }
        if (lower.endsWith(".json")) {
            return MediaType.APPLICATION_JSON;
        }
        if (lower.endsWith(".xml")) {
            return MediaType.APPLICATION_XML;
        }
        if (lower.endsWith(".zip")) {
            return MediaType.parseMediaType("application/zip");
        }
        return MediaType.APPLICATION_OCTET_STREAM;
    }
}
