/*
 * Converts HTML to OFD through the conversion client from one of three sources: a URI, an inline
 * HTML string, or the request's sourceData written to a temporary file. validateParams requires at
 * least one of uri, htmlStr or sourceFileUrl. doProcess uses the first non-empty source in that
 * order and returns the bytes the client writes to a buffer.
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
 * HTML转OFD处理器
 */
@Component
public class HtmlToOfdHandler extends AbstractProcessHandler {

    private static final Logger log = LoggerFactory.getLogger(HtmlToOfdHandler.class);
    public static final String ABILITY_CODE = "HTML_TO_OFD";

    public HtmlToOfdHandler(ConversionServiceClient client, StorageService storageService, RestTemplate processRestTemplate) {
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

        // Null and empty strings both count as missing, so uri="" with no other keys is rejected.
        if ((uri == null || uri.isEmpty()) &&
            (htmlStr == null || htmlStr.isEmpty()) &&
            (fileUrl == null || fileUrl.isEmpty())) {
            throw new BizException(ErrorCode.PARAM_ERROR, "uri、htmlStr、sourceFileUrl至少提供一个");
        }
    }

    @Override
    protected byte[] doProcess(Map<String, Object> params, byte[] sourceData) {
        String uri = getStringParam(params, "uri");
        String htmlStr = getStringParam(params, "htmlStr");

        ByteArrayOutputStream baos = createOutputStream();

        // Order decides the source: when both uri and htmlStr are set, only uri is converted.
        // sourceFileUrl is never read here, because the file branch converts sourceData instead.
        if (uri != null && !uri.isEmpty()) {
            // URI方式
            client.htmlToOFD(uri, baos);
        } else if (htmlStr != null && !htmlStr.isEmpty()) {
            // HTML字符串方式
            client.htmlStrToOFD(htmlStr, baos);
        } else {
            // HTML文件方式
            String fileName = getStringParam(params, "sourceFileName", "index.html");
            // The temp file is named from sourceFileName, or index.html when that is absent. It is
            // deleted in the finally block even when the conversion throws.
            File tempFile = writeTempFile(sourceData, fileName);
            try {
                // 获取可选的宽高参数
                Float width = getFloatParam(params, "width");
                Float height = getFloatParam(params, "height");

                // Width and height work only as a pair: if just one is given, both are ignored and
                // the default-size overload runs.
                if (width != null && height != null) {
                    client.htmlFileToOFD(tempFile, baos, width, height);
                } else {
                    client.htmlFileToOFD(tempFile, baos);
                }
            } finally {
                deleteTempFile(tempFile);
            }
        }

        return baos.toByteArray();
    }
}
