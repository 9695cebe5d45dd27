/*
 * Checks an electronic signature in a document through the conversion service client and reports a
 * single valid flag. validateParams requires sourceFileUrl and signatureId, and doProcess returns
 * null without using its input. buildEmptyResult downloads the source itself with
 * downloadSourceFile, writes it to a temporary file and passes that file with signatureId to
 * client.checkSignature. The temp file is removed in a finally block whether or not the check
 * succeeds.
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
 * OES电子签名检测处理能力
 * <p>
 * 检测文档中的电子签名。
 * </p>
 *
 * <h3>请求参数</h3>
 * <ul>
 *   <li>sourceFileUrl: 源文件URL/fileId（必填）</li>
 *   <li>sourceFileName: 源文件名（可选，默认source.ofd）</li>
 *   <li>signatureId: 签名ID（必填）</li>
 * </ul>
 *
 * <h3>响应格式</h3>
 * <pre>
 * { "valid": true }
 * </pre>
 *
 * @see ConversionServiceClient#checkSignature(File, String)
 */
@Component
public class CheckSignatureHandler extends AbstractProcessHandler {

    private static final Logger log = LoggerFactory.getLogger(CheckSignatureHandler.class);

    /** 处理能力编码 */
    public static final String ABILITY_CODE = "CHECK_SIGNATURE";

    public CheckSignatureHandler(ConversionServiceClient client,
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
        // Only sourceFileUrl counts as a source here, so a request giving just sourceFileId or
        // sourceFileBase64 is rejected.
        if (getStringParam(params, "sourceFileUrl") == null) {
            throw new BizException(ErrorCode.PARAM_ERROR, "sourceFileUrl不能为空");
        }
        if (getStringParam(params, "signatureId") == null) {
            throw new BizException(ErrorCode.PARAM_ERROR, "signatureId不能为空");
        }
    }

    @Override
    protected byte[] doProcess(Map<String, Object> params, byte[] sourceData) {
        return null;
    }

    @Override
    protected Map<String, Object> buildEmptyResult(Map<String, Object> params) {
        // Fetched here instead of through doProcess, which discards sourceData.
        byte[] sourceData = downloadSourceFile(params);
        String fileName = getStringParam(params, "sourceFileName", "source.ofd");
        File tempFile = writeTempFile(sourceData, fileName);
        try {
            String signatureId = getStringParam(params, "signatureId");
            // The client's boolean becomes the valid flag unchanged; exceptions propagate after
            // the finally block deletes the temp file.
            boolean valid = client.checkSignature(tempFile, signatureId);
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("valid", valid);
            return result;
        } finally {
            deleteTempFile(tempFile);
        }
    }
}
