/*
 * Compresses a PDF (default name source.pdf) through the client's compressionPDF call and returns
 * the bytes it writes to an in-memory buffer. The source is written to a temp file that finally
 * deletes whether or not the call succeeds. Unlike the OFD compression handler, a quality value is
 * always passed, either supplied or defaulted.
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
 * PDF压缩处理能力
 */
@Slf4j
@Component
public class CompressionPdfHandler extends AbstractProcessHandler {

    public static final String ABILITY_CODE = "COMPRESSION_PDF";

    public CompressionPdfHandler(ConversionServiceClient client,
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
        // 压缩质量可选（默认 0.5）
        if (getStringParam(taskParams, "sourceFileUrl") == null) {
            throw new BizException(ErrorCode.PARAM_ERROR, "sourceFileUrl不能为空");
        }
    }

    @Override
    protected byte[] doProcess(Map<String, Object> taskParams, byte[] sourceData) {
        String fileName = getStringParam(taskParams, "sourceFileName", "source.pdf");
        // The temp file is created before the try, so finally only runs once writeTempFile has
        // returned a file.
        File tempFile = writeTempFile(sourceData, fileName);
        try {
            Float quality = getFloatParam(taskParams, "quality");
            // A missing quality falls back to 0.5f. A supplied value such as 0.8 passes through
            // unchanged, with no bounds check in this class.
            float compressQuality = quality != null ? quality : 0.5f;
            ByteArrayOutputStream baos = createOutputStream();
            client.compressionPDF(tempFile, baos, compressQuality);
            return baos.toByteArray();
        } finally {
            deleteTempFile(tempFile);
        }
    }

    @Override
    protected String getDefaultExtension() {
        return ".pdf";
    }
}
