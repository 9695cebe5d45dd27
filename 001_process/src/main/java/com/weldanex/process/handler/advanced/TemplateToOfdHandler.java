/*
 * Fills a template file with an XML data file and produces one OFD document through the conversion
 * client. validateParams checks that each of the two inputs is supplied in at least one of three
 * forms. doProcess resolves both inputs to bytes with resolveFileData, wraps them as in-memory
 * streams and returns the bytes the client writes to a buffer. The sourceData argument is not
 * used, and the optional metas are passed along unchanged.
 */
package com.weldanex.process.handler.advanced;

import com.weldanex.common.result.BizException;
import com.weldanex.common.result.ErrorCode;
import com.weldanex.process.client.ConversionServiceClient;
import com.weldanex.process.handler.AbstractProcessHandler;
import com.weldanex.storage.core.StorageService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

/**
 * 模板套打转OFD处理器（从模板和XML生成OFD文件）
 * <p>
 * 将模板文件和XML数据套打转换为OFD文件
 * </p>
 * <p>
 * 参数说明:
 * - templateFileUrl/templateFileBase64: 模板文件
 * - xmlFileUrl/xmlFileBase64: XML数据文件
 * - metas: 元数据(可选)
 * </p>
 */
@Component
public class TemplateToOfdHandler extends AbstractProcessHandler {

    private static final Logger log = LoggerFactory.getLogger(TemplateToOfdHandler.class);
    public static final String ABILITY_CODE = "TEMPLATE_TO_OFD";

    public TemplateToOfdHandler(ConversionServiceClient client, StorageService storageService, RestTemplate processRestTemplate) {
        super(client, storageService, processRestTemplate);
    }

    @Override
    public String getAbilityCode() {
        return ABILITY_CODE;
    }

    @Override
    protected void validateParams(Map<String, Object> params) {
        // 验证模板文件 - 支持 templateFileUrl(URL/fileId) 或 templateFileBase64(Base64) 或 templateFileBytes(byte[])
        Object templateFileBytesObj = params.get("templateFileBytes");
        // Byte input counts only when the value really is a byte[] with at least one byte, so an
        // empty array or a value of another type falls through to the URL and Base64 checks.
        boolean hasTemplateBytes = templateFileBytesObj instanceof byte[] && ((byte[]) templateFileBytesObj).length > 0;
        boolean hasTemplateUrl = getStringParam(params, "templateFileUrl") != null;
        boolean hasTemplateBase64 = getStringParam(params, "templateFileBase64") != null;
        // One form is enough for each input: for example, only templateFileBase64 together with
        // only xmlFileBytes passes, while a request missing all three template keys fails here.
        if (!hasTemplateUrl && !hasTemplateBase64 && !hasTemplateBytes) {
            throw new BizException(ErrorCode.PARAM_ERROR, "模板文件不能为空: 请提供 templateFileUrl(URL/fileId)、templateFileBase64(Base64) 或 templateFileBytes(byte[]) 中的至少一个");
        }

        // 验证XML数据文件
        Object xmlFileBytesObj = params.get("xmlFileBytes");
        boolean hasXmlBytes = xmlFileBytesObj instanceof byte[] && ((byte[]) xmlFileBytesObj).length > 0;
        boolean hasXmlUrl = getStringParam(params, "xmlFileUrl") != null;
        boolean hasXmlBase64 = getStringParam(params, "xmlFileBase64") != null;
        if (!hasXmlUrl && !hasXmlBase64 && !hasXmlBytes) {
            throw new BizException(ErrorCode.PARAM_ERROR, "XML数据不能为空: 请提供 xmlFileUrl(URL/fileId)、xmlFileBase64(Base64) 或 xmlFileBytes(byte[]) 中的至少一个");
        }
    }

    @Override
    protected byte[] doProcess(Map<String, Object> params, byte[] sourceData) {
        // 从params中解析文件数据（支持 byte[]、URL/fileId、Base64 三种方式）
        byte[] templateData = resolveFileData(params, "templateFileUrl", "templateFileBase64", "templateFileBytes");
        // Both inputs are resolved before the try block, so a failure while fetching or decoding
        // them is not rewrapped as DOC_CONVERT_FAILED.
        byte[] xmlData = resolveFileData(params, "xmlFileUrl", "xmlFileBase64", "xmlFileBytes");

        Map<String, String> metas = getMapParam(params, "metas");

        log.info("[模板套打] 文件数据解析完成: templateSize={}, xmlSize={}",
                templateData.length, xmlData.length);

        try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
             ByteArrayInputStream templateStream = new ByteArrayInputStream(templateData);
             ByteArrayInputStream xmlStream = new ByteArrayInputStream(xmlData)) {
            // Any exception from the client call or the stream handling is rethrown as a
            // DOC_CONVERT_FAILED BizException that keeps the original message and cause.
            client.templateToOFD("default", templateStream, xmlStream, byteArrayOutputStream, metas);
            return byteArrayOutputStream.toByteArray();
        } catch (Exception e) {
            throw new BizException(ErrorCode.DOC_CONVERT_FAILED, "模板转OFD失败: " + e.getMessage(), e);
        }
    }
}
