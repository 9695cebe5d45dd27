/*
 * Validates and runs a fast template fill that merges a template file with XML data into a single
 * OFD document. validateParams requires at least one of three inputs for the template and again
 * for the XML: a URL or file id string, a Base64 string, or a non-empty byte array. doProcess
 * resolves each of the two inputs from those same three keys and wraps the bytes in in-memory
 * streams. It hands them, with optional metas, to the conversion client and returns the bytes the
 * client wrote.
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
 * 快速模板套打。
 * <p>参数：{@code templateFileUrl} / {@code templateFileBase64} / {@code templateFileBytes} +
 * {@code xmlFileUrl} / {@code xmlFileBase64} / {@code xmlFileBytes} + 可选 {@code metas}，输出单个 OFD。</p>
 */
@Component
public class FastTemplateToOfdHandler extends AbstractProcessHandler {
    
    private static final Logger log = LoggerFactory.getLogger(FastTemplateToOfdHandler.class);
    
    public static final String ABILITY_CODE = "FAST_TEMPLATE_TO_OFD";
    
    public FastTemplateToOfdHandler(ConversionServiceClient client, StorageService storageService, RestTemplate processRestTemplate) {
        super(client, storageService, processRestTemplate);
    }
    
    @Override
    public String getAbilityCode() {
        return ABILITY_CODE;
    }
    
    @Override
    protected void validateParams(Map<String, Object> params) {
        // A byte value satisfies the check only when it is an actual byte[] with at least one
        // element. An empty array, or a value of another type under this key, counts as absent, so
        // the check then rests on the two string keys.
        Object templateFileBytesObj = params.get("templateFileBytes");
        if (getStringParam(params, "templateFileUrl") == null 
                && getStringParam(params, "templateFileBase64") == null 
                && !(templateFileBytesObj instanceof byte[] && ((byte[]) templateFileBytesObj).length > 0)) {
            throw new BizException(ErrorCode.PARAM_ERROR,
                    "模板文件不能为空: 请提供 templateFileUrl(URL/fileId)、templateFileBase64(Base64) 或 templateFileBytes(byte[]) 中的至少一个");
        }
        Object xmlFileBytesObj = params.get("xmlFileBytes");
        if (getStringParam(params, "xmlFileUrl") == null 
                && getStringParam(params, "xmlFileBase64") == null 
                && !(xmlFileBytesObj instanceof byte[] && ((byte[]) xmlFileBytesObj).length > 0)) {
            throw new BizException(ErrorCode.PARAM_ERROR,
                    "XML数据不能为空: 请提供 xmlFileUrl(URL/fileId)、xmlFileBase64(Base64) 或 xmlFileBytes(byte[]) 中的至少一个");
        }
    }
    
    @Override
    protected byte[] doProcess(Map<String, Object> params, byte[] sourceData) {
        // 从 URL、Base64 或 byte[] 参数解析文件数据
        byte[] templateData = resolveFileData(params, "templateFileUrl", "templateFileBase64", "templateFileBytes");
        // Template and XML are resolved independently, so each may arrive in a different form, for
        // example the template as a URL and the XML as Base64.
        byte[] xmlData = resolveFileData(params, "xmlFileUrl", "xmlFileBase64", "xmlFileBytes");
        Map<String, String> metas = getMapParam(params, "metas");
        
        log.info("[快速模板套打] 文件数据解析完成: templateSize={}, xmlSize={}", templateData.length, xmlData.length);

        // 以字节流输入调用快速模板套打
        try (ByteArrayOutputStream out = new ByteArrayOutputStream();
             ByteArrayInputStream templateStream = new ByteArrayInputStream(templateData);
             ByteArrayInputStream xmlStream = new ByteArrayInputStream(xmlData)) {
            // Any exception in this block, from the client or from closing the streams, is
            // rethrown as DOC_CONVERT_FAILED with the original message and cause. Failures while
            // resolving the inputs above happen outside the try and are not rewrapped.
            client.fastTemplateToOFD("fast", templateStream, xmlStream, out, metas);
            return out.toByteArray();
        } catch (Exception e) {
            throw new BizException(ErrorCode.DOC_CONVERT_FAILED,
                    "快速模板转OFD失败: " + e.getMessage(), e);
        }
    }
}
