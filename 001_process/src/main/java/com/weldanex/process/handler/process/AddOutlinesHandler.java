/*
 * Adds outlines to a document (default name source.ofd) by sending a title-to-page map to the
 * conversion service client. validateParams requires sourceFileUrl and a non-empty outlines map.
 * doProcess then writes the source bytes to a temp file and turns each 1-based page into a 0-based
 * string through normalizeOutlines. It streams the client's output into an in-memory buffer and
 * returns those bytes, deleting the temp file in finally whether the call succeeds or throws.
 */
package com.weldanex.process.handler.process;

import com.weldanex.common.result.BizException;
import com.weldanex.common.result.ErrorCode;
import com.weldanex.process.client.ConversionServiceClient;
import com.weldanex.process.handler.AbstractProcessHandler;
import com.weldanex.storage.core.StorageService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

/**
 * 添加大纲处理能力
 *
 * ─── outlines 参数规范 ───
 * 类型: Map<String, Number|String>（必填）
 * 语义: 大纲标题 → 页码（1-based 人类可读页码，从 1 开始，第 1 页 = 1）
 * 校验: 每个页码必须 ≥ 1，自动转 0-based 传给转换服务
 * 示例: { "第一章 总则": 1, "第二章 基础概念": 15 }
 */
@Slf4j
@Component
public class AddOutlinesHandler extends AbstractProcessHandler {

    public static final String ABILITY_CODE = "ADD_OUTLINES";

    public AddOutlinesHandler(ConversionServiceClient client,
                              StorageService storageService,
                              RestTemplate processRestTemplate) {
        super(client, storageService, processRestTemplate);
    }

    @Override
    public String getAbilityCode() {
        return ABILITY_CODE;
    }

    @Override
    protected void validateParams(Map<String, Object> taskParams) {
        if (getStringParam(taskParams, "sourceFileUrl") == null) {
            throw new BizException(ErrorCode.PARAM_ERROR, "sourceFileUrl不能为空");
        }
        Object outlinesObj = taskParams.get("outlines");
        if (outlinesObj == null) {
            log.error("[ADD_OUTLINES] outlines参数为null | paramsKeys={}", taskParams.keySet());
            throw new BizException(ErrorCode.PARAM_ERROR, "outlines不能为空");
        }
        // Only the container is checked here. Bad individual page values are caught later, in
        // normalizeOutlines.
        if (!(outlinesObj instanceof Map<?, ?> outlinesMap)) {
            log.error("[ADD_OUTLINES] outlines参数类型错误 | actualType={}, value={}",
                    outlinesObj.getClass().getName(), outlinesObj);
            throw new BizException(ErrorCode.PARAM_ERROR,
                    "outlines参数格式错误，应为键值对对象，实际类型: " + outlinesObj.getClass().getSimpleName());
        }
        if (outlinesMap.isEmpty()) {
            throw new BizException(ErrorCode.PARAM_ERROR, "outlines不能为空Map");
        }
        log.info("[ADD_OUTLINES] 参数校验通过 | sourceFileUrl={}, outlineCount={}, outlineKeys={}",
                getStringParam(taskParams, "sourceFileUrl"),
                outlinesMap.size(), outlinesMap.keySet());
    }

    @Override
    protected byte[] doProcess(Map<String, Object> taskParams, byte[] sourceData) {
        // With no sourceFileName the name falls back to "source.ofd", and it is handed to
        // writeTempFile together with the bytes.
        String fileName = getStringParam(taskParams, "sourceFileName", "source.ofd");
        File tempFile = writeTempFile(sourceData, fileName);
        try {
            // Normalizing inside the try means a bad page value throws after the temp file exists,
            // and finally still removes it.
            Map<String, String> outlines = normalizeOutlines(taskParams.get("outlines"));

            log.info("[ADD_OUTLINES] 开始添加大纲 | outlineCount={}, keys={}",
                    outlines.size(), outlines.keySet());
            ByteArrayOutputStream baos = createOutputStream();
            client.addOutlines(tempFile, baos, outlines);
            return baos.toByteArray();
        } finally {
            deleteTempFile(tempFile);
        }
    }

    /**
     * 标准化 outlines 参数: 将 1-based 人类可读页码 → 0-based 转换服务页码。
     * 同时负责 Number/String 类型兼容 + 页码校验。
     * <p>
     * 环节中只要有一步校验异常，直接抛 {@link BizException}，Message 明确拼接 key + 实际值。
     *
     * @param outlinesObj 原始 outlines 参数（已在校验阶段确保非 null 且 instanceof Map）
     * @return 转换服务所需的 Map，value 均为 0-based 页码字符串
     */
    private Map<String, String> normalizeOutlines(Object outlinesObj) {
        // The unchecked cast depends on validateParams having already confirmed a non-null Map.
        // Values stay raw Objects so that both numeric and text pages can be handled below.
        @SuppressWarnings("unchecked")
        Map<String, Object> raw = (Map<String, Object>) outlinesObj;

        // LinkedHashMap keeps the outlines in the incoming map's iteration order, so the client
        // receives them in that order.
        Map<String, String> result = new LinkedHashMap<>();

        for (Map.Entry<String, Object> entry : raw.entrySet()) {
            String key = entry.getKey();
            Object val = entry.getValue();

            if (val == null) {
                throw new BizException(ErrorCode.PARAM_ERROR,
                        "outlines.[" + key + "] 页码不能为空");
            }

            // ① 提取整数值（兼容 Number / String）
            int page1Based;
            if (val instanceof Number) {
                // intValue truncates fractions: 2.9 becomes 2 and is sent as "1", while 0.5
                // becomes 0 and fails the range check below.
                page1Based = ((Number) val).intValue();
            } else {
                String s = val.toString().trim();
                if (s.isEmpty()) {
                    throw new BizException(ErrorCode.PARAM_ERROR,
                            "outlines.[" + key + "] 页码不能为空字符串");
                }
                try {
                    // Only plain integer text parses. "15" works, but "15.0" or "1e2" throw
                    // NumberFormatException, which becomes a PARAM_ERROR naming the key.
                    page1Based = Integer.parseInt(s);
                } catch (NumberFormatException e) {
                    throw new BizException(ErrorCode.PARAM_ERROR,
                            "outlines.[" + key + "] 页码格式错误，必须为整数页码(从1开始)，实际值=" + s);
                }
            }

            // ② 校验 1-based 范围
            if (page1Based < 1) {
                throw new BizException(ErrorCode.PARAM_ERROR,
                        "outlines.[" + key + "] 页码必须 >= 1（1-based，第1页 = 1），实际值=" + page1Based);
            }

            // ③ 1-based → 0-based（转换服务以 0-based 编址）
            int page0Based = page1Based - 1;

            // For example, {"Chapter 1": 1, "Chapter 2": "15"} yields {"Chapter 1": "0", "Chapter
            // 2": "14"}. Pages are stored as strings because the client takes Map<String, String>.
            result.put(key, Integer.toString(page0Based));
        }

        return result;
    }

    @Override
    protected String getDefaultExtension() {
        return ".ofd";
    }
}
