/*
 * Turns a multipart execute request into one handler parameter map. parseMetadataObject reads the
 * metadata JSON into a mutable ordered map, and resolveHandlerParams picks the handler parameters
 * out of it. mergeSourceFileAndAttachments then writes the uploaded bytes into that same returned
 * map, so callers run the steps in that order. Empty metadata, bad JSON, a non-object params and
 * an unreadable upload all raise BizException with PARAM_ERROR.
 */
package com.weldanex.process.util;

import com.alibaba.fastjson2.JSON;
import com.weldanex.common.result.BizException;
import com.weldanex.common.result.ErrorCode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.util.StringUtils;
import org.springframework.web.multipart.MultipartFile;

/**
 * multipart 执行共用：metadata 解析、handler 参数归一、源文件与附件读入。
 */
public final class ProcessMultipartExecuteSupport {

    private ProcessMultipartExecuteSupport() {
    }

    public static Map<String, Object> parseMetadataObject(String metadataJson) {
        if (metadataJson == null || metadataJson.isBlank()) {
            throw new BizException(ErrorCode.PARAM_ERROR, "metadata 不能为空");
        }
        try {
            Map<String, Object> parsed = JSON.parseObject(metadataJson, Map.class);
            // Copying into a LinkedHashMap keeps keys in parse order and gives callers a map they
            // can change; a null parse result becomes an empty map instead of null.
            return parsed != null ? new LinkedHashMap<>(parsed) : new LinkedHashMap<>();
        } catch (Exception e) {
            throw new BizException(ErrorCode.PARAM_ERROR, "metadata 不是合法 JSON: " + e.getMessage());
        }
    }

    /**
     * @param internalNestedOnly 仅从嵌套 {@code params} 字段取 handler 参数；
     *                           {@code false} 时优先 {@code params}，否则用除保留键以外的顶层字段。
     */
    public static Map<String, Object> resolveHandlerParams(Map<String, Object> metadataRoot,
                                                           boolean internalNestedOnly) {
        // In nested-only mode a missing params key gives an empty map, while a params value that
        // is not an object, such as a string or array, is rejected.
        if (internalNestedOnly) {
            Object p = metadataRoot.getOrDefault("params", new HashMap<>());
            if (!(p instanceof Map)) {
                throw new BizException(ErrorCode.PARAM_ERROR, "metadata.params 须为 JSON 对象");
            }
            return new LinkedHashMap<>((Map<String, Object>) p);
        }
        Object nested = metadataRoot.get("params");
        // A nested params object wins: {"abilityCode":"X","params":{"a":1},"b":2} yields {a=1},
        // while {"abilityCode":"X","b":2} yields {b=2}; a non-object params falls through and is
        // copied as an ordinary flat key.
        if (nested instanceof Map) {
            return new LinkedHashMap<>((Map<String, Object>) nested);
        }
        Map<String, Object> flat = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : metadataRoot.entrySet()) {
            String k = e.getKey();
            if ("abilityCode".equals(k) || "sourceFormat".equals(k) || "targetFormat".equals(k)) {
                continue;
            }
            flat.put(k, e.getValue());
        }
        return flat;
    }

    public static void mergeSourceFileAndAttachments(Map<String, Object> params,
                                                       MultipartFile sourceFile,
                                                       List<MultipartFile> attachmentParts) {
        // A null or empty source file adds no keys, and the file name is stored only when it has
        // non-blank text.
        if (sourceFile != null && !sourceFile.isEmpty()) {
            try {
                params.put("sourceFileBytes", sourceFile.getBytes());
            } catch (IOException e) {
                throw new BizException(ErrorCode.PARAM_ERROR, "读取 sourceFile 失败: " + e.getMessage());
            }
            if (StringUtils.hasText(sourceFile.getOriginalFilename())) {
                params.put("sourceFileName", sourceFile.getOriginalFilename());
            }
        }

        List<MultipartFile> parts = attachmentParts != null ? attachmentParts : List.of();
        List<Map<String, Object>> fileRows = new ArrayList<>();
        for (MultipartFile mf : parts) {
            if (mf == null || mf.isEmpty()) {
                continue;
            }
            Map<String, Object> row = new LinkedHashMap<>();
            try {
                row.put("fileBytes", mf.getBytes());
            } catch (IOException e) {
                throw new BizException(ErrorCode.PARAM_ERROR, "读取附件失败: " + e.getMessage());
            }
            if (StringUtils.hasText(mf.getOriginalFilename())) {
                row.put("fileName", mf.getOriginalFilename());
            }
            fileRows.add(row);
        }
        // The files key is written only when at least one attachment was read, so a files value
        // already in params survives a request with no attachments but is replaced otherwise.
        if (!fileRows.isEmpty()) {
            params.put("files", fileRows);
        }
    }
}
