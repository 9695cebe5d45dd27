/*
 * Converts one or several PDF documents to OFD through the conversion service client.
 * validateParams only requires that at least one source form is present. doProcess then takes the
 * multi-file path when sourceFileUrls is non-empty, downloading each entry and converting them
 * together; otherwise it converts the single sourceData passed in. Optional metas are forwarded
 * unchanged to either client call, and the result is collected in an in-memory buffer.
 */
package com.weldanex.process.handler.convert;

import com.weldanex.common.result.BizException;
import com.weldanex.common.result.ErrorCode;
import com.weldanex.process.client.ConversionServiceClient;
import com.weldanex.process.handler.AbstractProcessHandler;
import com.weldanex.storage.core.StorageService;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

/**
 * PDF转OFD能力处理器
 * <p>
 * 将PDF文档转换为OFD格式。
 * 支持单文件和多文件转换。
 * </p>
 *
 * <h3>请求参数</h3>
 * <ul>
 *   <li>sourceFileBase64 / sourceFileUrl / sourceFileUrls: 至少提供一个</li>
 *   <li>sourceFileUrls: 多文件URL/fileId列表（可选，多文件转换时使用）</li>
 *   <li>metas: OFD元数据Map（可选）</li>
 * </ul>
 *
 * @see ConversionServiceClient#pdfToOFD
 * @see ConversionServiceClient#pdfsToOFD
 */
@Component
public class PdfToOfdHandler extends AbstractProcessHandler {

    private static final Logger log = LoggerFactory.getLogger(PdfToOfdHandler.class);

    /** 处理能力编码 */
    public static final String ABILITY_CODE = "PDF_TO_OFD";

    public PdfToOfdHandler(ConversionServiceClient client,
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
        String fileBase64Data = getStringParam(params, "sourceFileBase64");
        String singleUrl = getStringParam(params, "sourceFileUrl");
        List<String> multiUrls = getListParam(params, "sourceFileUrls");
        // A null and an empty string or list count the same, so a request with only sourceFileUrl
        // set to an empty string is rejected.
        if ((fileBase64Data == null || fileBase64Data.isEmpty())
                && (singleUrl == null || singleUrl.isEmpty())
                && (multiUrls == null || multiUrls.isEmpty())) {
            throw new BizException(ErrorCode.PARAM_ERROR, "sourceFileUrl或sourceFileUrls至少提供一个");
        }
    }

    @Override
    protected byte[] doProcess(Map<String, Object> params, byte[] sourceData) {
        List<String> multiFileUrls = getListParam(params, "sourceFileUrls");
        Map<String, String> metas = getMapParam(params, "metas");

        // The list wins over the single source: given both sourceFileUrl and a two-entry
        // sourceFileUrls, the two list entries are downloaded and passed to pdfsToOFD, and
        // sourceData is not used.
        if (multiFileUrls != null && !multiFileUrls.isEmpty()) {
            List<byte[]> dataList = downloadFiles(multiFileUrls);
            ByteArrayOutputStream baos = createOutputStream();
            client.pdfsToOFD(dataList, baos, metas);
            return baos.toByteArray();
        } else {
            ByteArrayOutputStream baos = createOutputStream();
            // Single-file path; relies on sourceData already holding the resolved file bytes.
            client.pdfToOFD(sourceData, baos, metas);
            return baos.toByteArray();
        }
    }

    @Override
    protected String getDefaultExtension() {
        return ".ofd";
    }
}
