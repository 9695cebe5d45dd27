/*
 * Converts Office documents to OFD by writing the input to temporary files and passing them to the
 * conversion client, which writes the OFD result into an in-memory stream that is returned as
 * bytes. When sourceFileUrls is non-empty, every listed file is downloaded, written out and
 * converted together in one client call. Otherwise the sourceData given to doProcess is written to
 * a single temp file and converted alone. A non-empty metas map selects the client overloads that
 * take metadata, and temp files are deleted in finally blocks whether or not conversion succeeds.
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
 * Office转OFD能力处理器
 * <p>
 * 将Office文档转换为OFD格式。
 * 支持单文件和多文件转换。
 * </p>
 *
 * <h3>请求参数</h3>
 * <ul>
 *   <li>sourceFileBase64 / sourceFileUrl / sourceFileUrls: 至少提供一个</li>
 *   <li>sourceFileName: 源文件名（可选，默认source.docx）</li>
 *   <li>sourceFileUrls: 多文件URL/fileId列表（可选，多文件转换时使用）</li>
 *   <li>metas: OFD元数据Map（可选）</li>
 * </ul>
 *
 * @see ConversionServiceClient#officeToOFD
 * @see ConversionServiceClient#officesToOFD
 */
@Component
public class OfficeToOfdHandler extends AbstractProcessHandler {

    private static final Logger log = LoggerFactory.getLogger(OfficeToOfdHandler.class);

    /** 处理能力编码 */
    public static final String ABILITY_CODE = "OFFICE_TO_OFD";

    /**
     * 构造函数
     *
     * @param client            转换服务客户端
     * @param storageService    存储服务
     * @param processRestTemplate RestTemplate
     */
    public OfficeToOfdHandler(ConversionServiceClient client,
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
        // The check passes if any one of the three sources is non-empty. For example,
        // sourceFileBase64 = "" and sourceFileUrls = [] with sourceFileUrl set passes, but all
        // three null or empty throws PARAM_ERROR.
        String fileBase64Data = getStringParam(params, "sourceFileBase64");
        String singleUrl = getStringParam(params, "sourceFileUrl");
        List<String> multiUrls = getListParam(params, "sourceFileUrls");
        if ((fileBase64Data == null || fileBase64Data.isEmpty())
                && (singleUrl == null || singleUrl.isEmpty())
                && (multiUrls == null || multiUrls.isEmpty())) {
            throw new BizException(ErrorCode.PARAM_ERROR, "sourceFileBase64、sourceFileUrl或sourceFileUrls至少提供一个");
        }
    }

    @Override
    protected byte[] doProcess(Map<String, Object> params, byte[] sourceData) {
        List<String> multiFileUrls = getListParam(params, "sourceFileUrls");
        Map<String, String> metas = getMapParam(params, "metas");

        // The multi-file path wins whenever the list is non-empty, so sourceFileName and
        // sourceData are not used on that path.
        if (multiFileUrls != null && !multiFileUrls.isEmpty()) {
            List<byte[]> dataList = downloadFiles(multiFileUrls);
            // Names come from the URL list with ".docx" passed to extractFileNames, not from
            // sourceFileName.
            List<String> fileNames = extractFileNames(multiFileUrls, ".docx");
            List<File> tempFiles = writeTempFiles(dataList, fileNames);
            try {
                ByteArrayOutputStream baos = createOutputStream();
                // An empty metas map is treated like a missing one and goes to the overload
                // without metadata.
                if (metas != null && !metas.isEmpty()) {
                    client.officesToOFD(tempFiles, baos, metas);
                } else {
                    client.officesToOFD(tempFiles, baos);
                }
                return baos.toByteArray();
            } finally {
                // Deleting in finally removes the temp files even when the client throws; the
                // exception still propagates to the caller.
                deleteTempFiles(tempFiles);
            }
        } else {
            // Falls back to "source.docx" when sourceFileName is absent, so the temp file always
            // has a name to write under.
            String fileName = getStringParam(params, "sourceFileName", "source.docx");
            File tempFile = writeTempFile(sourceData, fileName);
            try {
                ByteArrayOutputStream baos = createOutputStream();
                if (metas != null && !metas.isEmpty()) {
                    client.officeToOFD(tempFile, baos, metas);
                } else {
                    client.officeToOFD(tempFile, baos);
                }
                return baos.toByteArray();
            } finally {
                deleteTempFile(tempFile);
            }
        }
    }

    @Override
    protected String getDefaultExtension() {
        return ".ofd";
    }
}
