/*
 * Checks file format compliance through the conversion service client, either for one source file
 * or for a batch of numeric fileIds. doProcess does no conversion: it stores the already resolved
 * source bytes in params under sourceFileBytes and returns null. buildEmptyResult later removes
 * them and builds the response, so the two must run in that order on the same map. When a fileIds
 * or sourceFileIds list is present, buildEmptyResult ignores those bytes and reads each id from
 * indexedFileReader instead, collecting a per-id result. Each client call goes through a temporary
 * file deleted in a finally block.
 */
package com.weldanex.process.handler.info;

import com.weldanex.common.result.BizException;
import com.weldanex.common.result.ErrorCode;
import com.weldanex.process.client.ConversionServiceClient;
import com.weldanex.process.handler.AbstractProcessHandler;
import com.weldanex.process.support.ProcessIndexedFileReader;
import com.weldanex.storage.core.StorageService;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

/**
 * 文件检验能力处理器
 * <p>
 * 检查文件格式合规性。
 * </p>
 *
 * <h3>请求参数（批量）</h3>
 * <ul>
 *   <li>fileIds / sourceFileIds: 数字 fileId 数组（必填其一）</li>
 * </ul>
 *
 * <h3>请求参数（单文件）</h3>
 * <ul>
 *   <li>sourceFileUrl、sourceFileId、sourceFileBase64、sourceFileUrls[0] 等单文件参数</li>
 *   <li>sourceFileName: 源文件名（可选，默认source.ofd）</li>
 * </ul>
 *
 * <h3>响应格式（单文件）</h3>
 * <pre>
 * { "checkResult": { ... } }
 * </pre>
 *
 * <h3>响应格式（批量 fileIds）</h3>
 * <ul>
 *   <li><code>results</code> 与 <code>total</code>；
 *   每条含 <code>fileId</code>、<code>success</code>、<code>checkResult</code>，失败时带 <code>error</code></li>
 * </ul>
 *
 * @see ConversionServiceClient#checkFile
 */
@Component
public class CheckFileHandler extends AbstractProcessHandler {

    private static final Logger log = LoggerFactory.getLogger(CheckFileHandler.class);

    /** 处理能力编码 */
    public static final String ABILITY_CODE = "CHECK_FILE";

    public CheckFileHandler(ConversionServiceClient client,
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
        // A list, once present, decides the mode: every token must pass the numeric fileId check,
        // and the single-file parameters are then not looked at.
        List<String> fileIds = resolveFileIdList(params);
        if (fileIds != null) {
            if (fileIds.isEmpty()) {
                throw new BizException(ErrorCode.PARAM_ERROR, "fileIds/sourceFileIds 不能为空数组");
            }
            for (String id : fileIds) {
                if (!ProcessIndexedFileReader.isSingleFileIdToken(id)) {
                    throw new BizException(ErrorCode.PARAM_ERROR, "fileIds 每项须为数字 fileId: " + id);
                }
            }
            return;
        }
        if (!hasResolvableSourceFile(params)) {
            throw new BizException(ErrorCode.PARAM_ERROR,
                    "请提供 fileIds 或 sourceFileIds（批量），或单文件参数：sourceFileUrl、sourceFileId、sourceFileBase64、sourceFileUrls[0] 等");
        }
    }

    /**
     * Reads fileIds, falling back to sourceFileIds only when fileIds is absent; a fileIds value
     * that is not a List yields null without trying sourceFileIds. Null entries and blank strings
     * are dropped and the rest are trimmed, so [" 12 ", null, ""] gives ["12"]. An empty or
     * all-blank list returns null rather than an empty list, so callers treat it as if no list was
     * sent.
     */
    private static List<String> resolveFileIdList(Map<String, Object> params) {
        Object raw = params.get("fileIds");
        if (raw == null) {
            raw = params.get("sourceFileIds");
        }
        if (!(raw instanceof List<?> list)) {
            return null;
        }
        List<String> out = new ArrayList<>();
        for (Object o : list) {
            if (o == null) {
                continue;
            }
            String s = o.toString().trim();
            if (!s.isEmpty()) {
                out.add(s);
            }
        }
        return out.isEmpty() ? null : out;
    }

    @Override
    protected byte[] doProcess(Map<String, Object> params, byte[] sourceData) {
        params.put("sourceFileBytes", sourceData); // handle() 已取得源文件（含 Base64、multipart 字节）
        return null;
    }

    @Override
    protected Map<String, Object> buildEmptyResult(Map<String, Object> params) {
        // The bytes are removed before the mode is chosen, so they do not stay in params on either
        // path.
        byte[] sourceData = (byte[]) params.remove("sourceFileBytes");
        List<String> fileIds = resolveFileIdList(params);
        if (fileIds != null && !fileIds.isEmpty()) {
            return buildBatchResults(fileIds);
        }
        // Only the single-file path needs sourceData; an empty array is rejected the same as a
        // missing one.
        if (sourceData == null || sourceData.length == 0) {
            throw new BizException(ErrorCode.PARAM_ERROR, "无法解析源文件内容");
        }
        String fileName = getStringParam(params, "sourceFileName", "source.ofd");
        File tempFile = writeTempFile(sourceData, fileName);
        try {
            Map<String, String> checkResult = client.checkFile(tempFile);
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("checkResult", checkResult);
            return result;
        } finally {
            deleteTempFile(tempFile);
        }
    }

    /**
     * Processes ids one by one in request order. A read failure or a check failure is recorded on
     * that id's entry with success=false, an error message and a null checkResult, and the loop
     * moves on to the next id.
     */
    private Map<String, Object> buildBatchResults(List<String> fileIds) {
        List<Map<String, Object>> results = new ArrayList<>();
        for (String idToken : fileIds) {
            Map<String, Object> one = new LinkedHashMap<>();
            one.put("fileId", idToken);
            // 校验阶段已保证为纯数字
            long fileId = Long.parseLong(idToken.trim());
            byte[] data;
            try {
                data = indexedFileReader.readBytesByFileId(fileId);
            } catch (Exception e) {
                log.warn("CHECK_FILE batch read fileId={} failed: {}", fileId, e.getMessage());
                one.put("success", false);
                one.put("error", e.getMessage());
                one.put("checkResult", null);
                results.add(one);
                continue;
            }
            String preferredName = indexedFileReader.getOriginalFileName(fileId);
            // Without a usable stored original name, the name passed to writeTempFile is built
            // from the id, so fileId 42 becomes 42.ofd.
            if (preferredName == null || preferredName.isBlank()) {
                preferredName = idToken + ".ofd";
            }
            File tempFile = writeTempFile(data, preferredName);
            try {
                Map<String, String> checkResult = client.checkFile(tempFile);
                one.put("success", true);
                one.put("checkResult", checkResult);
            } catch (BizException e) {
                one.put("success", false);
                one.put("error", e.getMessage());
                one.put("checkResult", null);
            } catch (Exception e) {
                one.put("success", false);
                one.put("error", e.getMessage());
                one.put("checkResult", null);
            } finally {
                deleteTempFile(tempFile);
            }
            results.add(one);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("results", results);
        // total counts result entries; each id processed adds exactly one entry on both the
        // failure and the success path.
        out.put("total", results.size());
        return out;
    }
}
