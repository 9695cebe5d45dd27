/*
 * Implements the INSERT_PAGE ability as a Spring component. validateParams rejects requests that
 * lack sourceFileUrl, insertFileUrl or index. doProcess writes the source bytes it receives to a
 * temporary file and downloads the insert file. It then asks the conversion client to insert pages
 * srcStart to srcEnd of that file at the given index, and returns the bytes written to the output
 * stream. The temporary file is removed in a finally block.
 */
package com.weldanex.process.handler.page;

import com.weldanex.common.result.BizException;
import com.weldanex.common.result.ErrorCode;
import com.weldanex.process.client.ConversionServiceClient;
import com.weldanex.process.handler.AbstractProcessHandler;
import com.weldanex.storage.core.StorageService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

/**
 * 插入页能力处理器 (INSERT_PAGE)
 * <p>
 * 规范参数:
 *   - sourceFileUrl: 完整地址（必填）
 *   - sourceFileName: 源文件名（选填）
 *   - insertFileUrl: 插入源文件地址（必填）
 *   - srcStart: 起始页码（选填，默认 1）
 *   - srcEnd: 结束页码（选填，默认 1）
 *   - index: 插入位置参考页码（必填）
 * <p>
 * 返回：处理后的 OFD 字节数组
 */
@Component
public class InsertPageHandler extends AbstractProcessHandler {

    private static final Logger log = LoggerFactory.getLogger(InsertPageHandler.class);
    public static final String ABILITY_CODE = "INSERT_PAGE";

    public InsertPageHandler(ConversionServiceClient client,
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
        // Only presence is checked here. Page numbers are not range-checked in this handler, so
        // they reach the client as given.
        if (getStringParam(params, "sourceFileUrl") == null) {
            throw new BizException(ErrorCode.PARAM_ERROR, "sourceFileUrl不能为空");
        }
        if (getStringParam(params, "insertFileUrl") == null) {
            throw new BizException(ErrorCode.PARAM_ERROR, "insertFileUrl不能为空");
        }
        if (getIntParam(params, "index") == null) {
            throw new BizException(ErrorCode.PARAM_ERROR, "index不能为空");
        }
    }

    @Override
    protected byte[] doProcess(Map<String, Object> params, byte[] sourceData) {
        String fileName = getStringParam(params, "sourceFileName", "source.ofd");
        // Falls back to source.ofd when sourceFileName is absent. The name is used only for
        // writeTempFile.
        File tempFile = writeTempFile(sourceData, fileName);
        try {
            // 获取插入文件
            String insertFileUrl = getStringParam(params, "insertFileUrl");
            // Downloaded inside the try block, so the temporary file is still deleted if the
            // download fails.
            byte[] insertData = downloadFile(insertFileUrl);

            // With neither srcStart nor srcEnd given, both default to 1, so only page 1 of the
            // insert file is inserted.
            int srcStart = getIntParam(params, "srcStart", 1);
            int srcEnd = getIntParam(params, "srcEnd", 1);
            // Unboxed without a default, because validateParams is what rejects a missing index.
            int index = getIntParam(params, "index");

            ByteArrayOutputStream baos = createOutputStream();
            client.insertPage(tempFile, baos,
                    new ByteArrayInputStream(insertData),
                    srcStart, srcEnd, index);
            return baos.toByteArray();
        } finally {
            deleteTempFile(tempFile);
        }
    }

    @Override
    protected String getDefaultExtension() {
        return ".ofd";
    }
}
