/*
 * Encrypts a document with a user password and an owner password. validateParams rejects a request
 * that lacks a source URL or a cipher map. doProcess writes the incoming bytes to a temporary file
 * and builds a Cipher from the map's userPass and ownerPass. The conversion client then writes the
 * encrypted result into an in-memory stream, and its bytes are returned.
 */
package com.weldanex.process.handler.security;

import com.weldanex.common.result.BizException;
import com.weldanex.common.result.ErrorCode;
import com.weldanex.process.client.ConversionServiceClient;
import com.weldanex.process.handler.AbstractProcessHandler;
import com.weldanex.storage.core.StorageService;
import com.yh.scofd.agent.wrapper.model.Cipher;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

/**
 * 加密 Handler（ENCRYPT）
 *
 * 参数说明：
 * - sourceFileUrl: 源文件URL
 * - cipher: 密码信息（userPass/ownerPass 字段）
 */
@Component
public class EncryptHandler extends AbstractProcessHandler {

    private static final Logger log = LoggerFactory.getLogger(EncryptHandler.class);
    /** 能力编码常量 */
    public static final String ABILITY_CODE = "ENCRYPT";

    public EncryptHandler(ConversionServiceClient client, StorageService storageService, RestTemplate processRestTemplate) {
        super(client, storageService, processRestTemplate);
    }

    @Override
    public String getAbilityCode() {
        return ABILITY_CODE;
    }

    @Override
    protected void validateParams(Map<String, Object> params) {
        // Only the presence of each entry is checked, with PARAM_ERROR for a missing one; the
        // passwords inside the cipher map are not validated here.
        if (getStringParam(params, "sourceFileUrl") == null) {
            throw new BizException(ErrorCode.PARAM_ERROR, "sourceFileUrl不能为空");
        }
        if (getObjectMapParam(params, "cipher") == null) {
            throw new BizException(ErrorCode.PARAM_ERROR, "cipher不能为空");
        }
    }

    @Override
    protected byte[] doProcess(Map<String, Object> params, byte[] sourceData) {
        // 写入临时文件
        String fileName = getStringParam(params, "sourceFileName", "source.ofd");
        // When sourceFileName is absent the temporary file is named source.ofd.
        File tempFile = writeTempFile(sourceData, fileName);

        try {
            // 构建 Cipher
            Map<String, Object> cipherMap = getObjectMapParam(params, "cipher");
            String userPass = getStringParam(cipherMap, "userPass");
            String ownerPass = getStringParam(cipherMap, "ownerPass");
            Cipher cipher = new Cipher(userPass, ownerPass);

            ByteArrayOutputStream baos = createOutputStream();
            // The whole encrypted document is collected in memory and returned as one byte array,
            // so memory use grows with the output size.
            client.encrypt(tempFile, baos, cipher);
            return baos.toByteArray();

        } finally {
            // This sits in finally, so cleanup of the temporary file is attempted even when
            // building the Cipher or the encrypt call throws.
            deleteTempFile(tempFile);
        }
    }

    @Override
    protected String getDefaultExtension() {
        // The encrypted output keeps the .ofd extension.
        return ".ofd";
    }
}
