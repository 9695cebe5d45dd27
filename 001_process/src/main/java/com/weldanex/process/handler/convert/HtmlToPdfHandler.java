/*
 * Converts HTML to PDF through the conversion client from a URI, an inline HTML string, or the
 * request's sourceData saved as a temporary file. validateParams accepts the request when any of
 * uri, htmlStr or sourceFileUrl is non-empty. doProcess uses uri if it is non-empty, then htmlStr,
 * and otherwise the file branch, collecting the output in a byte buffer.
 */
package com.weldanex.process.handler.convert;

import com.weldanex.common.result.BizException;
import com.weldanex.common.result.ErrorCode;
import com.weldanex.process.client.ConversionServiceClient;
import com.weldanex.process.handler.AbstractProcessHandler;
import com.weldanex.storage.core.StorageService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

/**
 * HTML转PDF处理器
 * <p>
 * 支持通过URI、HTML字符串或HTML文件转换为PDF
 * </p>
 */
@Component
public class HtmlToPdfHandler extends AbstractProcessHandler {

    private static final Logger log = LoggerFactory.getLogger(HtmlToPdfHandler.class);
    public static final String ABILITY_CODE = "HTML_TO_PDF";

    public HtmlToPdfHandler(ConversionServiceClient client, StorageService storageService, RestTemplate processRestTemplate) {
        super(client, storageService, processRestTemplate);
    }

    @Override
    public String getAbilityCode() {
        return ABILITY_CODE;
    }

    @Override
    protected void validateParams(Map<String, Object> params) {
        // uri、htmlStr或sourceFileUrl至少需要一个
        String uri = getStringParam(params, "uri");
        String htmlStr = getStringParam(params, "htmlStr");
        String fileUrl = getStringParam(params, "sourceFileUrl");

        // For each of the three keys, a null or empty value counts as absent.
        if ((uri == null || uri.isEmpty())
                && (htmlStr == null || htmlStr.isEmpty())
                && (fileUrl == null || fileUrl.isEmpty())) {
            throw new BizException(ErrorCode.PARAM_ERROR, "uri、htmlStr、sourceFileUrl至少提供一个");
        }
    }

    @Override
    protected byte[] doProcess(Map<String, Object> params, byte[] sourceData) {
        String uri = getStringParam(params, "uri");
        String htmlStr = getStringParam(params, "htmlStr");

        ByteArrayOutputStream baos = createOutputStream();

        // uri wins over htmlStr when both are set. sourceFileUrl itself is not read; the file
        // branch converts sourceData.
        if (uri != null && !uri.isEmpty()) {
            // URI方式
            client.htmlToPDF(uri, baos);
        } else if (htmlStr != null && !htmlStr.isEmpty()) {
            // HTML字符串方式
            client.htmlStrToPDF(htmlStr, baos);
        } else {
            // HTML文件方式
            String fileName = getStringParam(params, "sourceFileName", "index.html");
            // The file is named from sourceFileName, defaulting to index.html, and is removed in
            // finally whether or not htmlFileToPDF succeeds. This branch passes no size options.
            File tempFile = writeTempFile(sourceData, fileName);
            try {
                client.htmlFileToPDF(tempFile, baos);
            } finally {
                deleteTempFile(tempFile);
            }
        }

        return baos.toByteArray();
    }

    /**
     * Reports .pdf as the output extension in place of the base class default.
     */
    @Override
    protected String getDefaultExtension() {
        return ".pdf";
    }
}
