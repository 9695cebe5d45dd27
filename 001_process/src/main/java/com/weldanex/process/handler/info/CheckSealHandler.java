/*
 * Checks a seal in a document through the conversion service client and reports a single valid
 * flag. validateParams requires both sourceFileUrl and sealId, and doProcess returns null without
 * using its input. buildEmptyResult fetches the source itself with downloadSourceFile, writes it
 * to a temporary file and passes that file with sealId to client.checkSeal. The temp file is
 * deleted in a finally block even when the check throws.
 */
package com.weldanex.process.handler.info;

import com.weldanex.common.result.BizException;
import com.weldanex.common.result.ErrorCode;
import com.weldanex.process.client.ConversionServiceClient;
import com.weldanex.process.handler.AbstractProcessHandler;
import com.weldanex.storage.core.StorageService;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

/**
 * OES印章检测处理能力
 * <p>
 * 检测文档中的签章信息。
 * </p>
 *
 * <h3>请求参数</h3>
 * <ul>
 *   <li>sourceFileUrl: 源文件URL/fileId（必填）</li>
 *   <li>sourceFileName: 源文件名（可选，默认source.ofd）</li>
 *   <li>sealId: 印章ID（必填）</li>
 * </ul>
 *
 * <h3>响应格式</h3>
 * <pre>
 * { "valid": true }
 * </pre>
 *
 * @see ConversionServiceClient#checkSeal(File, String)
 */
@Component
public class CheckSealHandler extends AbstractProcessHandler {

    private static final Logger log = LoggerFactory.getLogger(CheckSealHandler.class);

    /** 处理能力编码 */
    public static final String ABILITY_CODE = "CHECK_SEAL_OES";

    public CheckSealHandler(ConversionServiceClient client,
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
        // Only sourceFileUrl is accepted as the source here; a request giving just sourceFileId or
        // sourceFileBase64 fails this check.
        if (getStringParam(params, "sourceFileUrl") == null) {
            throw new BizException(ErrorCode.PARAM_ERROR, "sourceFileUrl不能为空");
        }
        if (getStringParam(params, "sealId") == null) {
            throw new BizException(ErrorCode.PARAM_ERROR, "sealId不能为空");
        }
    }

    @Override
    protected byte[] doProcess(Map<String, Object> params, byte[] sourceData) {
        return null;
    }

    @Override
    protected Map<String, Object> buildEmptyResult(Map<String, Object> params) {
        // The source is downloaded here rather than taken from doProcess, since doProcess keeps
        // nothing from sourceData.
        byte[] sourceData = downloadSourceFile(params);
        String fileName = getStringParam(params, "sourceFileName", "source.ofd");
        File tempFile = writeTempFile(sourceData, fileName);
        try {
            String sealId = getStringParam(params, "sealId");
            // The boolean from the client is returned as-is; any exception it throws propagates
            // after the temp file is removed.
            boolean valid = client.checkSeal(tempFile, sealId);
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("valid", valid);
            return result;
        } finally {
            deleteTempFile(tempFile);
        }
    }
}
