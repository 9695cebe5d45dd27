/*
 * Converts an uploaded Office document into image output through the conversion service client.
 * doProcess reads the optional parameters and writes the source bytes to a temporary file. The
 * client then streams the result into an in-memory buffer, and the temp file is deleted in a
 * finally block whatever the outcome. Only sourceFileUrl is checked up front; every other
 * parameter falls back to a default.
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
 * Office转图片处理能力
 * <p>
 * 将Office文档转换为图片。
 * 支持指定宽度或DPI，以及是否合并为长图。
 * </p>
 *
 * <h3>请求参数</h3>
 * <ul>
 *   <li>sourceFileUrl: 源文件URL/fileId（必填）</li>
 *   <li>sourceFileName: 源文件名（可选，默认source.docx）</li>
 *   <li>width: 图片宽度（可选，优先于dpi）</li>
 *   <li>dpi: DPI（可选，未指定width时使用）</li>
 *   <li>merge: 是否合并为长图（可选，默认false）</li>
 *   <li>imageSuffix: 图片格式（可选，默认jpg）</li>
 * </ul>
 *
 * @see ConversionServiceClient#officeToImage
 */
@Component
public class OfficeToImageHandler extends AbstractProcessHandler {

    private static final Logger log = LoggerFactory.getLogger(OfficeToImageHandler.class);

    /** 处理能力编码 */
    public static final String ABILITY_CODE = "OFFICE_TO_IMAGE";

    public OfficeToImageHandler(ConversionServiceClient client,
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
        // Only presence is checked here; fileName, width, dpi, merge and imageSuffix all get
        // defaults in doProcess, so none of them can fail validation.
        if (getStringParam(params, "sourceFileUrl") == null) {
            throw new BizException(ErrorCode.PARAM_ERROR, "sourceFileUrl不能为空");
        }
    }

    @Override
    protected byte[] doProcess(Map<String, Object> params, byte[] sourceData) {
        String fileName = getStringParam(params, "sourceFileName", "source.docx");
        Float width = getFloatParam(params, "width");
        Integer dpi = getIntParam(params, "dpi");
        Boolean merge = getBooleanParam(params, "merge");
        String imageSuffix = getStringParam(params, "imageSuffix", "jpg");
        boolean mergeFlag = merge != null ? merge : false;

        File tempFile = writeTempFile(sourceData, fileName);
        try {
            ByteArrayOutputStream baos = createOutputStream();
            // Width takes precedence: with width=800 and dpi=150 the width branch runs and dpi is
            // ignored. The Float and Integer arguments select different officeToImage overloads.
            if (width != null) {
                client.officeToImage(tempFile, baos, width, mergeFlag, imageSuffix);
            } else if (dpi != null) {
                client.officeToImage(tempFile, baos, dpi, mergeFlag, imageSuffix);
            } else {
                // 未指定宽度与DPI时按默认宽度转换
                client.officeToImage(tempFile, baos, 200f, mergeFlag, imageSuffix);
            }
            // The bytes are copied out of the buffer after the client call has returned and before
            // the finally block deletes the temp file.
            return baos.toByteArray();
        } finally {
            deleteTempFile(tempFile);
        }
    }

    @Override
    protected String getDefaultExtension() {
        // Default extension for the stored result; it is .zip no matter what imageSuffix or merge
        // were given.
        return ".zip";
    }
}
