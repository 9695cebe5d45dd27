/*
 * Converts OFD documents to one PDF through the conversion client, either from a list of URLs or
 * from a single source held in sourceData. validateParams accepts the request when
 * sourceFileBase64, sourceFileUrl or sourceFileUrls is non-empty. doProcess takes the multi-file
 * path whenever sourceFileUrls is non-empty; otherwise it writes sourceData to one temporary file.
 * In both paths metas are forwarded only when non-empty, and temporary files are deleted in a
 * finally block.
 */
package com.weldanex.process.handler.convert;

import com.weldanex.common.result.BizException;
import com.weldanex.common.result.ErrorCode;
import com.weldanex.process.client.ConversionServiceClient;
import com.weldanex.process.handler.AbstractProcessHandler;
import com.weldanex.storage.core.StorageService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

/**
 * OFD转PDF处理器（支持单个或多个文件）
 */
@Component
public class OfdToPdfHandler extends AbstractProcessHandler {

    private static final Logger log = LoggerFactory.getLogger(OfdToPdfHandler.class);
    public static final String ABILITY_CODE = "OFD_TO_PDF";

    public OfdToPdfHandler(ConversionServiceClient client, StorageService storageService, RestTemplate processRestTemplate) {
        super(client, storageService, processRestTemplate);
    }

    @Override
    public String getAbilityCode() {
        return ABILITY_CODE;
    }

    @Override
    protected void validateParams(Map<String, Object> params) {
        // sourceFileBase64、sourceFileUrl 或 sourceFileUrls 至少需要一个
        String fileBase64Data = getStringParam(params, "sourceFileBase64");
        String singleUrl = getStringParam(params, "sourceFileUrl");
        List<String> multiUrls = getListParam(params, "sourceFileUrls");
        // Returns on the first non-empty source. Null and empty values count as missing for every
        // key, so the exception is thrown only when all three are missing.
        if ((fileBase64Data != null && !fileBase64Data.isEmpty())
                || (singleUrl != null && !singleUrl.isEmpty())
                || (multiUrls != null && !multiUrls.isEmpty())) {
            return;
        }
        throw new BizException(ErrorCode.PARAM_ERROR, "sourceFileBase64、sourceFileUrl或sourceFileUrls至少提供一个");
    }

    @Override
    protected byte[] doProcess(Map<String, Object> params, byte[] sourceData) {
        List<String> multiUrls = getListParam(params, "sourceFileUrls");
        Map<String, String> metas = getMapParam(params, "metas");

        // The list takes priority: if sourceFileUrl is set and sourceFileUrls holds two URLs, the
        // two downloaded files are converted and the single URL is not read here.
        if (multiUrls != null && !multiUrls.isEmpty()) {
            // 多文件转换
            List<byte[]> dataList = downloadFiles(multiUrls);
            List<String> fileNames = extractFileNames(multiUrls, ".ofd");
            List<File> tempFiles = writeTempFiles(dataList, fileNames);
            try {
                ByteArrayOutputStream baos = createOutputStream();
                // An empty metas map is treated like a missing one and selects the overload
                // without metadata.
                if (metas != null && !metas.isEmpty()) {
                    client.OFDToPDF(tempFiles, baos, metas);
                } else {
                    client.OFDToPDF(tempFiles, baos);
                }
                return baos.toByteArray();
            } finally {
                deleteTempFiles(tempFiles);
            }
        } else {
            // 单文件转换
            String fileName = getStringParam(params, "sourceFileName", "source.ofd");
            // The temp file is named from sourceFileName, or source.ofd when that is absent, and
            // is removed in finally even if the conversion throws.
            File tempFile = writeTempFile(sourceData, fileName);
            try {
                ByteArrayOutputStream baos = createOutputStream();
                if (metas != null && !metas.isEmpty()) {
                    client.OFDToPDF(tempFile, baos, metas);
                } else {
                    client.OFDToPDF(tempFile, baos);
                }
                return baos.toByteArray();
            } finally {
                deleteTempFile(tempFile);
            }
        }
    }

    /**
     * Reports .pdf as the output extension in place of the base class default.
     */
    @Override
    protected String getDefaultExtension() {
        return ".pdf";
    }
}
