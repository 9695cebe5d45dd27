/*
 * Converts Office documents to PDF using the same temp-file flow as the OFD handler, with the
 * client writing the PDF into an in-memory stream that is returned as bytes. A non-empty
 * sourceFileUrls list makes every listed file download and convert in one call. Otherwise the
 * sourceData given to doProcess is converted as one file. Metadata is passed only when metas is
 * non-empty, and temp files are removed in finally blocks.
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
 * Office转PDF能力处理器
 * <p>
 * 将Office文档转换为PDF格式。
 * 支持单文件和多文件转换，支持添加元数据。
 * </p>
 *
 * <h3>请求参数</h3>
 * <ul>
 *   <li>sourceFileUrl / sourceFileUrls: 至少提供一个</li>
 *   <li>sourceFileName: 源文件名（可选，默认source.docx）</li>
 *   <li>sourceFileUrls: 多文件URL/fileId列表（可选，多文件转换时使用）</li>
 *   <li>metas: PDF元数据Map（可选）</li>
 * </ul>
 *
 * @see ConversionServiceClient#officeToPDF
 * @see ConversionServiceClient#officesToPDF
 */
@Component
public class OfficeToPdfHandler extends AbstractProcessHandler {

    private static final Logger log = LoggerFactory.getLogger(OfficeToPdfHandler.class);

    /** 处理能力编码 */
    public static final String ABILITY_CODE = "OFFICE_TO_PDF";

    public OfficeToPdfHandler(ConversionServiceClient client,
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
        // Only URL sources are checked here. A request carrying only sourceFileBase64 therefore
        // fails with PARAM_ERROR, unlike in the OFD handler.
        String singleUrl = getStringParam(params, "sourceFileUrl");
        List<String> multiUrls = getListParam(params, "sourceFileUrls");
        if ((singleUrl == null || singleUrl.isEmpty())
                && (multiUrls == null || multiUrls.isEmpty())) {
            throw new BizException(ErrorCode.PARAM_ERROR, "sourceFileUrl或sourceFileUrls至少提供一个");
        }
    }

    @Override
    protected byte[] doProcess(Map<String, Object> params, byte[] sourceData) {
        List<String> multiFileUrls = getListParam(params, "sourceFileUrls");
        Map<String, String> metas = getMapParam(params, "metas");

        // A non-empty sourceFileUrls list takes precedence even when sourceFileUrl is also set;
        // sourceData and sourceFileName are then ignored.
        if (multiFileUrls != null && !multiFileUrls.isEmpty()) {
            List<byte[]> dataList = downloadFiles(multiFileUrls);
            // ".docx" is handed to extractFileNames with the URLs; the resulting names, not
            // sourceFileName, label the temp files.
            List<String> fileNames = extractFileNames(multiFileUrls, ".docx");
            List<File> tempFiles = writeTempFiles(dataList, fileNames);
            try {
                ByteArrayOutputStream baos = createOutputStream();
                // Both null and empty metas fall through to the overload without metadata.
                if (metas != null && !metas.isEmpty()) {
                    client.officesToPDF(tempFiles, baos, metas);
                } else {
                    client.officesToPDF(tempFiles, baos);
                }
                return baos.toByteArray();
            } finally {
                // The finally block deletes the temp files on success and on client failure alike.
                deleteTempFiles(tempFiles);
            }
        } else {
            // Without sourceFileName the single temp file is written as "source.docx".
            String fileName = getStringParam(params, "sourceFileName", "source.docx");
            File tempFile = writeTempFile(sourceData, fileName);
            try {
                ByteArrayOutputStream baos = createOutputStream();
                if (metas != null && !metas.isEmpty()) {
                    client.officeToPDF(tempFile, baos, metas);
                } else {
                    client.officeToPDF(tempFile, baos);
                }
                return baos.toByteArray();
            } finally {
                deleteTempFile(tempFile);
            }
        }
    }

    @Override
    protected String getDefaultExtension() {
        return ".pdf";
    }
}
