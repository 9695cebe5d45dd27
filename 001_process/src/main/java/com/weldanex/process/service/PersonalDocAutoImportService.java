/*
 * Listens for operation-success events on a background pool, drops check and query abilities,
 * pulls output file descriptions out of the event's result map, and sends them in one request to
 * the index service's auto-import endpoint. extractOutputItems first looks for a list of output
 * maps under several alternative keys. It treats the whole result map as a single output only when
 * that list yields no usable item. buildFromMap turns one map into an item by probing alias keys
 * through pickFirst and firstString, and a map with no storage key gives no item. Remote failures
 * and rejections are logged, not rethrown.
 */
package com.weldanex.process.service;

import com.alibaba.fastjson2.JSON;
import com.weldanex.api.client.IndexFeignClient;
import com.weldanex.api.dto.PersonalDocAutoImportItemDTO;
import com.weldanex.api.dto.PersonalDocAutoImportRequest;
import com.weldanex.api.dto.PersonalDocAutoImportResult;
import com.weldanex.common.result.Result;
import com.weldanex.process.entity.OfdUserOperationRecord;
import com.weldanex.process.event.OperationAutoImportEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * 能力执行成功后自动入库服务。
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class PersonalDocAutoImportService {
    /**
     * Client for the index service, called at most once per accepted event.
     */
    private final IndexFeignClient indexFeignClient;

    /** 排除的校验／查询类能力，不入库 */
    private static final Set<String> EXCLUDE_ABILITY_CODES = Set.of(
            "CHECK_FILE", "CHECK_SIGNATURE", "CHECK_SEAL",
            "GET_FILE_INFO", "GET_PAGE_COUNT", "GET_METADATA",
            "GET_SIGNATURE", "GET_SEAL", "GET_EXPAND",
            "GET_ATTACHMENT", "GET_FILE_TEXT", "GET_OCR_TEXT");

    /**
     * Runs on the processTaskExecutor pool, so the thread that publishes the event does not wait
     * for the remote import.
     */
    @Async("processTaskExecutor")
    @EventListener(OperationAutoImportEvent.class)
    public void onOperationSuccess(OperationAutoImportEvent event) {
        if (event == null) {
            log.debug("[AutoImport] 事件为空");
            return;
        }
        OfdUserOperationRecord record = event.getRecord();
        if (record == null || !StringUtils.hasText(record.getUserId())) {
            log.debug("[AutoImport] 事件记录为空或 userId 为空 record={}", record);
            return;
        }
        log.info("[AutoImport] 收到自动入馆事件 recordId={}, userId={}, abilityCode={}, category={}",
                record.getRecordId(), record.getUserId(), event.getAbilityCode(), event.getOperationCategory());
        // 排除不需要入库的接口
        String abilityCode = event.getAbilityCode();
        // The code is trimmed before lookup, so " CHECK_FILE " is excluded too, but the match is
        // case-sensitive. A null or blank ability code is not excluded.
        if (StringUtils.hasText(abilityCode) && EXCLUDE_ABILITY_CODES.contains(abilityCode.trim())) {
            log.info("[AutoImport] 跳过校验类能力 abilityCode={}, recordId={}", abilityCode, record.getRecordId());
            return;
        }

        // Empty when the result map is missing or empty, or when no candidate map carries a
        // storage key.
        List<PersonalDocAutoImportItemDTO> items = extractOutputItems(event);
        if (items.isEmpty()) {
            // 结果中可能含有密钥，只记录字段名
            log.info("[AutoImport] 无可入馆的输出文件 recordId={}, abilityCode={}, result={}",
                    record.getRecordId(), abilityCode,
                    event.getResult() == null ? null : event.getResult().keySet());
            return;
        }

        // One request carries every item for this record, with userId and recordId taken from the
        // operation record rather than from the items.
        PersonalDocAutoImportRequest req = new PersonalDocAutoImportRequest();
        req.setUserId(record.getUserId());
        req.setUserAccount(record.getUserAccount());
        req.setFolderId(0L);
        req.setRecordId(record.getRecordId());
        req.setItems(items);

        try {
            Result<PersonalDocAutoImportResult> resp = indexFeignClient.autoImportOperationResult(req);
            // A null response and an unsuccessful response both end handling with a warning, and
            // the event is not retried.
            if (resp == null) {
                log.warn("[AutoImport] Feign 返回空 userId={}, recordId={}", record.getUserId(), record.getRecordId());
                return;
            }
            if (!resp.isSuccess()) {
                log.warn("[AutoImport] Feign 失败 userId={}, recordId={}, code={}, msg={}",
                        record.getUserId(), record.getRecordId(), resp.getCode(), resp.getMsg());
                return;
            }
            PersonalDocAutoImportResult data = resp.getData();
            // When data is null, all four counts are logged as 0.
            log.info("[AutoImport] 自动入馆完成 userId={}, recordId={}, total={}, success={}, skipped={}, failed={}",
                    record.getUserId(),
                    record.getRecordId(),
                    data == null ? 0 : data.getTotalRequested(),
                    data == null ? 0 : data.getSuccessCount(),
                    data == null ? 0 : data.getSkippedCount(),
                    data == null ? 0 : data.getFailedCount());
            if (data != null && !CollectionUtils.isEmpty(data.getFailures())) {
                log.warn("[AutoImport] 部分条目失败 userId={}, recordId={}, failures={}",
                        record.getUserId(), record.getRecordId(), JSON.toJSONString(data.getFailures()));
            }
        } catch (Exception e) {
            // Catches any failure from the call, including transport errors, and logs it with the
            // stack trace, so the event is dropped here.
            log.error("[AutoImport] Feign 调用异常 userId={}, recordId={}: {}",
                    record.getUserId(), record.getRecordId(), e.getMessage(), e);
        }
    }

    /**
     * Worked example: with outputFiles [{storeKey:"a/b.ofd"}, "x", {name:"n"}], the first map
     * becomes an item named "b.ofd". The string "x" is skipped, and the last map has no store key,
     * so the result is one item and the single-file path is never reached.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private List<PersonalDocAutoImportItemDTO> extractOutputItems(OperationAutoImportEvent event) {
        List<PersonalDocAutoImportItemDTO> items = new ArrayList<>();
        Map<String, Object> result = event.getResult();
        Map<String, Object> params = event.getParams();
        String opCategory = event.getOperationCategory();
        String abilityCode = event.getAbilityCode();
        // Reads the record null-safely on its own, without relying on the caller's earlier check.
        String recordId = event.getRecord() != null ? event.getRecord().getRecordId() : null;
        if (result == null || result.isEmpty()) {
            return items;
        }

        // 1. 多文件数组：outputFiles / outputList / files / results / outputs
        Object multi = pickFirst(result, "outputFiles", "outputList", "files", "results", "outputs");
        // Only a Collection is iterated. If one of these keys holds something else, such as a
        // string, step 1 yields nothing and step 2 runs.
        if (multi instanceof Collection) {
            int idx = 0;
            for (Object o : (Collection<?>) multi) {
                if (!(o instanceof Map)) {
                    continue;
                }
                Map<String, Object> m = (Map<String, Object>) o;
                PersonalDocAutoImportItemDTO item = buildFromMap(m, opCategory, abilityCode, recordId);
                if (item != null) {
                    if (!StringUtils.hasText(item.getFileName())) {
                        // Only needed when basename gives a blank name, e.g. a store key ending in
                        // '/'. idx advances for map entries only, so non-map elements do not shift
                        // the numbering.
                        item.setFileName("output-" + (idx + 1));
                    }
                    items.add(item);
                }
                idx++;
            }
        }
        // A non-empty list result wins, and the top-level map is then not also imported as a
        // single file.
        if (!items.isEmpty()) {
            return items;
        }

        // 2. 单文件：data 中直接包含 outputStoreKey 、 storeKey 等——以 outputFileName 兜底命名
        PersonalDocAutoImportItemDTO single = buildFromMap(result, opCategory, abilityCode, recordId);
        if (single != null) {
            if (!StringUtils.hasText(single.getFileName())) {
                // Name priority: params.outputFileName, then result.outputFileName or fileName,
                // then the fixed default label.
                single.setFileName(firstString(
                        pickFirst(params, "outputFileName"),
                        pickFirst(result, "outputFileName", "fileName"),
                        "能力输出文件"));
            }
            items.add(single);
        }
        return items;
    }

    @SuppressWarnings("unchecked")
    private PersonalDocAutoImportItemDTO buildFromMap(Map<String, Object> m,
            String opCategory,
            String abilityCode,
            String recordId) {
        if (m == null) {
            return null;
        }
        // Aliases are tried in the listed order, so if both storeKey and filePath are present,
        // storeKey is used.
        String storeKey = firstString(
                pickFirst(m, "storeKey", "resultFileUrl", "outputStoreKey", "storageKey", "objectKey", "minioKey", "key", "filePath"),
                null);
        if (!StringUtils.hasText(storeKey)) {
            return null;
        }
        String fileName = firstString(
                pickFirst(m, "fileName", "outputFileName", "name", "displayName"),
                null);
        if (!StringUtils.hasText(fileName)) {
            // Falls back to the last path segment of the store key, e.g. "dir/out.ofd?x=1" gives
            // "out.ofd".
            fileName = basename(storeKey);
        }
        PersonalDocAutoImportItemDTO d = new PersonalDocAutoImportItemDTO();
        d.setRecordId(recordId);
        d.setOperationCategory(opCategory);
        d.setAbilityCode(abilityCode);
        d.setStoreKey(storeKey.trim());
        d.setFileName(fileName);
        d.setFileType(firstString(pickFirst(m, "fileType", "outputFileType", "type"), null));
        d.setMimeType(firstString(pickFirst(m, "mimeType", "contentType", "mime"), null));
        // Storage type defaults to MINIO when neither alias key is present.
        d.setStoreType(firstString(pickFirst(m, "storeType", "storageType"), "MINIO"));
        d.setEncryptType(firstString(pickFirst(m, "encryptType", "encryption"), null));
        d.setSm4KeyHex(firstString(pickFirst(m, "sm4KeyHex", "keyHex", "sm4Key"), null));
        d.setSm3Hash(firstString(pickFirst(m, "sm3Hash", "hash", "sm3"), null));
        // Null when absent or not a whole number; see toLong.
        d.setFileSize(toLong(pickFirst(m, "fileSize", "size", "length", "outputFileSize")));
        return d;
    }

    /**
     * Returns the value of the first key whose value is non-null and, for strings, not blank;
     * non-strings come back untyped. Example: {storeKey:"  ", key:"k"} gives "k".
     */
    private static Object pickFirst(Map<String, Object> m, String... keys) {
        if (m == null || keys == null) {
            return null;
        }
        for (String k : keys) {
            Object v = m.get(k);
            if (v != null) {
                if (v instanceof String) {
                    String s = (String) v;
                    if (StringUtils.hasText(s)) {
                        return s;
                    }
                } else {
                    return v;
                }
            }
        }
        return null;
    }

    /**
     * Uses String.valueOf on each candidate and returns the first non-blank trimmed text. A
     * trailing null candidate therefore means "no default", and the result is null.
     */
    private static String firstString(Object... candidates) {
        if (candidates == null) {
            return null;
        }
        for (Object o : candidates) {
            if (o != null) {
                String s = String.valueOf(o).trim();
                if (StringUtils.hasText(s)) {
                    return s;
                }
            }
        }
        return null;
    }

    /**
     * Numbers are truncated by longValue (12.9 becomes 12). Other values are parsed after
     * trimming, and "12.5" or "abc" give null instead of throwing.
     */
    private static Long toLong(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        try {
            return Long.parseLong(String.valueOf(v).trim());
        } catch (Exception ignore) {
            return null;
        }
    }

    /**
     * The query part is cut off before splitting on either slash kind, e.g. "a\\b/c.pdf?t=1" gives
     * "c.pdf". A trailing separator gives "".
     */
    private static String basename(String s) {
        if (s == null) {
            return "";
        }
        String t = s.trim();
        int q = t.indexOf('?');
        if (q >= 0) {
            t = t.substring(0, q);
        }
        int slash = Math.max(t.lastIndexOf('/'), t.lastIndexOf('\\'));
        return slash >= 0 ? t.substring(slash + 1) : t;
    }
}
