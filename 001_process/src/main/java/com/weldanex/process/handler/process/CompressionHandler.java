/*
 * Compresses a document (default name source.ofd) through the conversion service and returns the
 * compressed bytes. Once validateParams confirms sourceFileUrl, doProcess writes the source to a
 * temp file and reads the optional ratio. It picks the matching client overload and collects the
 * output in memory, and finally deletes the temp file even if compression throws.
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
 * OFD压缩处理能力
 */
@Slf4j
@Component
public class CompressionHandler extends AbstractProcessHandler {

    public static final String ABILITY_CODE = "COMPRESSION";

    public CompressionHandler(ConversionServiceClient client,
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
        // 压缩比可选
        if (getStringParam(taskParams, "sourceFileUrl") == null) {
            throw new BizException(ErrorCode.PARAM_ERROR, "sourceFileUrl不能为空");
        }
    }

    @Override
    protected byte[] doProcess(Map<String, Object> taskParams, byte[] sourceData) {
        String fileName = getStringParam(taskParams, "sourceFileName", "source.ofd");
        File tempFile = writeTempFile(sourceData, fileName);
        try {
            // A missing ratio comes back null, which selects the two-argument call with no ratio.
            // A supplied value such as 0.7 goes to the three-argument overload unchanged.
            Float ratio = getFloatParam(taskParams, "ratio");
            ByteArrayOutputStream baos = createOutputStream();
            if (ratio != null) {
                client.compression(tempFile, baos, ratio);
            } else {
                client.compression(tempFile, baos);
            }
            return baos.toByteArray();
        } finally {
            deleteTempFile(tempFile);
        }
    }

    @Override
    protected String getDefaultExtension() {
        // The result keeps the .ofd extension, matching the default source name.
        return ".ofd";
    }
}
