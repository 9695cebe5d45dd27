/*
 * Fills a flow template with XML data through the conversion client and returns the generated
 * bytes. validateParams requires, for both the template and the XML, at least one of a URL, a
 * Base64 string or a non-empty byte array. doProcess resolves both inputs with resolveFileData and
 * ignores its sourceData argument. Only the template is written to a temporary file; the XML is
 * wrapped in memory. Output is collected in a byte stream, the temporary template file is deleted
 * in finally, and any failure is rethrown as DOC_CONVERT_FAILED.
 */
package com.weldanex.process.handler.advanced;

import com.weldanex.common.result.BizException;
import com.weldanex.common.result.ErrorCode;
import com.weldanex.process.client.ConversionServiceClient;
import com.weldanex.process.handler.AbstractProcessHandler;
import com.weldanex.storage.core.StorageService;
import com.yh.scofd.agent.extend.FileDataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

/**
 * 流式模板套打。
 * <p>参数：
 * {@code templateFileUrl} / {@code templateFileBase64} / {@code templateFileBytes} + 可选 {@code templateFileName} +
 * {@code xmlFileUrl} / {@code xmlFileBase64} / {@code xmlFileBytes} + 可选 {@code xmlFileName}.</p>
 */
@Component
public class FlowTemplateToOfdHandler extends AbstractProcessHandler {
    
    private static final Logger log = LoggerFactory.getLogger(FlowTemplateToOfdHandler.class);
    
    public static final String ABILITY_CODE = "FLOW_TEMPLATE_TO_OFD";
    
    public FlowTemplateToOfdHandler(ConversionServiceClient client, StorageService storageService, RestTemplate processRestTemplate) {
        super(client, storageService, processRestTemplate);
    }
    
    @Override
    public String getAbilityCode() {
        return ABILITY_CODE;
    }
    
    @Override
    protected void validateParams(Map<String, Object> params) {
        // A byte array only satisfies the check if the value really is a byte[] with at least one
        // element; an empty array or a value of another type does not count.
        if (getStringParam(params, "templateFileUrl") == null 
                && getStringParam(params, "templateFileBase64") == null 
                && !(params.get("templateFileBytes") instanceof byte[] && ((byte[]) params.get("templateFileBytes")).length > 0)) {
            throw new BizException(ErrorCode.PARAM_ERROR,
                    "模板文件不能为空: 请提供 templateFileUrl(URL/fileId)、templateFileBase64(Base64) 或 templateFileBytes(byte[]) 中的至少一个");
        }
        // The XML input follows the same rule as the template: URL, Base64 or a non-empty byte[].
        if (getStringParam(params, "xmlFileUrl") == null 
                && getStringParam(params, "xmlFileBase64") == null 
                && !(params.get("xmlFileBytes") instanceof byte[] && ((byte[]) params.get("xmlFileBytes")).length > 0)) {
            throw new BizException(ErrorCode.PARAM_ERROR,
                    "XML数据不能为空: 请提供 xmlFileUrl(URL/fileId)、xmlFileBase64(Base64) 或 xmlFileBytes(byte[]) 中的至少一个");
        }
    }
    
    @Override
    protected byte[] doProcess(Map<String, Object> params, byte[] sourceData) {
        // 从 URL、Base64 或 byte[] 参数解析文件数据
        byte[] templateData = resolveFileData(params, "templateFileUrl", "templateFileBase64", "templateFileBytes");
        // "template.ofd" is the fallback name and only names the temporary file.
        String templateFileName = getStringParam(params, "templateFileName", "template.ofd");
        byte[] xmlData = resolveFileData(params, "xmlFileUrl", "xmlFileBase64", "xmlFileBytes");
        // "data.xml" is the fallback name passed, together with the "xml" type, to the in-memory
        // data source.
        String xmlFileName = getStringParam(params, "xmlFileName", "data.xml");
        
        // Only the sizes of both inputs are logged, never their content.
        log.info("[流式模板套打] 文件数据解析完成: templateSize={}, xmlSize={}", templateData.length, xmlData.length);

        // 模板写入临时文件后包装为 FileDataSource
        File templateFile = writeTempFile(templateData, templateFileName);
        FileDataSource dataSource = FileDataSource.fromFile(templateFile);
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // The XML bytes are wrapped directly with fromBytes, so no temporary file is created
            // for them.
            client.flowTemplateToOFD(dataSource, FileDataSource.fromBytes(xmlData, "xml", xmlFileName), out);
            return out.toByteArray();
        } catch (Exception e) {
            throw new BizException(ErrorCode.DOC_CONVERT_FAILED,
                    "流式模板转OFD失败: " + e.getMessage(), e);
        } finally {
            // The template file is deleted on both success and failure.
            deleteTempFile(templateFile);
        }
    }
}
