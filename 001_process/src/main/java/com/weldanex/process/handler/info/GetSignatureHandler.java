/*
 * Reads the signature information in an OFD file and returns the client's map under "signatures".
 * A non-null sourceFileUrl is required. buildEmptyResult downloads the file, writes it to a
 * temporary file named after sourceFileName, falling back to "source.ofd", and hands that file to
 * the conversion client's getSignature. Cleanup runs in finally, so the temporary file is deleted
 * even if the lookup throws. doProcess leaves its input unused and returns null.
 */
package com.weldanex.process.handler.info;

import com.weldanex.common.result.BizException;
import com.weldanex.common.result.ErrorCode;
import com.weldanex.process.client.ConversionServiceClient;
import com.weldanex.process.handler.AbstractProcessHandler;
import com.weldanex.storage.core.StorageService;

import java.io.File;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

/**
 * 获取OFD文件中签名信息接口
 *
 * 能力编码: GET_SIGNATURE
 *
 */
@Component
public class GetSignatureHandler extends AbstractProcessHandler {

    private static final Logger log = LoggerFactory.getLogger(GetSignatureHandler.class);
    public static final String ABILITY_CODE = "GET_SIGNATURE";

    public GetSignatureHandler(ConversionServiceClient client, StorageService storageService, RestTemplate processRestTemplate) {
        super(client, storageService, processRestTemplate);
    }

    @Override
    public String getAbilityCode() {
        return ABILITY_CODE;
    }

    @Override
    protected void validateParams(Map<String, Object> params) {
        // Validation looks only at sourceFileUrl, so a fileId or Base64 source is rejected with
        // PARAM_ERROR.
        if (getStringParam(params, "sourceFileUrl") == null) {
            throw new BizException(ErrorCode.PARAM_ERROR, "sourceFileUrl不能为空");
        }
    }

    @Override
    protected byte[] doProcess(Map<String, Object> params, byte[] sourceData) {
        return null;
    }

    @Override
    protected Map<String, Object> buildEmptyResult(Map<String, Object> params) {
        byte[] sourceData = downloadSourceFile(params);
        String fileName = getStringParam(params, "sourceFileName", "source.ofd");
        File tempFile = writeTempFile(sourceData, fileName);
        try {
            Map<String, Object> signatures = client.getSignature(tempFile);
            Map<String, Object> result = new java.util.LinkedHashMap<>();
            result.put("signatures", signatures);
            return result;
        } finally {
            deleteTempFile(tempFile);
        }
    }
}
