/*
 * Reads extension data from a document (default name source.ofd) and returns it as a map instead
 * of a file. doProcess returns null, and the work is done in buildEmptyResult. That method
 * downloads the source itself and writes it to a temp file. It then asks the client for the data,
 * wraps it under the "expandData" key and deletes the temp file in finally, even if getExpand
 * throws.
 */
package com.weldanex.process.handler.process;

import com.weldanex.common.result.BizException;
import com.weldanex.common.result.ErrorCode;
import com.weldanex.process.client.ConversionServiceClient;
import com.weldanex.process.handler.AbstractProcessHandler;
import com.weldanex.storage.core.StorageService;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

/**
 * OFD扩展数据获取处理能力
 *
 * 返回扩展数据 Map<String, String>，无需生成文件
 */
@Slf4j
@Component
public class GetExpandHandler extends AbstractProcessHandler {

    public static final String ABILITY_CODE = "GET_EXPAND";

    public GetExpandHandler(ConversionServiceClient client,
                            StorageService storageService,
                            RestTemplate processRestTemplate) {
        super(client, storageService, processRestTemplate);
    }

    @Override
    public String getAbilityCode() {
        return ABILITY_CODE;
    }

    @Override
    protected void validateParams(Map<String, Object> taskParams) {
        if (getStringParam(taskParams, "sourceFileUrl") == null) {
            throw new BizException(ErrorCode.PARAM_ERROR, "sourceFileUrl不能为空");
        }
    }

    @Override
    protected byte[] doProcess(Map<String, Object> taskParams, byte[] sourceData) {
        // 不生成文件，实际处理在 buildEmptyResult 中完成
        return null;
    }

    @Override
    protected Map<String, Object> buildEmptyResult(Map<String, Object> taskParams) {
        // This method receives only taskParams, so it fetches the source bytes itself with
        // downloadSourceFile instead of being handed them.
        byte[] sourceData = downloadSourceFile(taskParams);
        String fileName = getStringParam(taskParams, "sourceFileName", "source.ofd");
        File tempFile = writeTempFile(sourceData, fileName);
        try {
            // The client's map is stored unchanged, so client data {"k": "v"} yields
            // {"expandData": {"k": "v"}}.
            Map<String, String> expandData = client.getExpand(tempFile);

            Map<String, Object> result = new LinkedHashMap<>();
            result.put("expandData", expandData);
            return result;
        } finally {
            deleteTempFile(tempFile);
        }
    }
}
