/*
 * Extracts a document's attachments through the client's getAttachment call and returns the
 * archive bytes it writes. Only sourceFileUrl is validated. The source (default name source.ofd)
 * is written to a temp file, the client streams into an in-memory buffer, and finally deletes the
 * temp file whether or not the call succeeds.
 */
package com.weldanex.process.handler.process;

import com.weldanex.common.result.BizException;
import com.weldanex.common.result.ErrorCode;
import com.weldanex.process.client.ConversionServiceClient;
import com.weldanex.process.handler.AbstractProcessHandler;
import com.weldanex.storage.core.StorageService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

/**
 * 获取OFD附件处理能力，结果为ZIP压缩包
 */
@Slf4j
@Component
public class GetAttachmentHandler extends AbstractProcessHandler {

    public static final String ABILITY_CODE = "GET_ATTACHMENT";

    public GetAttachmentHandler(ConversionServiceClient client,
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
    }

    @Override
    protected byte[] doProcess(Map<String, Object> taskParams, byte[] sourceData) {
        String fileName = getStringParam(taskParams, "sourceFileName", "source.ofd");
        File tempFile = writeTempFile(sourceData, fileName);
        try {
            // The whole archive is held in memory before toByteArray copies it out, so memory use
            // grows with the total size of the attachments.
            ByteArrayOutputStream baos = createOutputStream();
            client.getAttachment(tempFile, baos);
            return baos.toByteArray();
        } finally {
            deleteTempFile(tempFile);
        }
    }

    @Override
    protected String getDefaultExtension() {
        // The extension is .zip rather than .ofd because the result is the archive, not a changed
        // document.
        return ".zip";
    }
}
