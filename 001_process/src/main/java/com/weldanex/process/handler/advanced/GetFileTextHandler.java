/*
 * Extracts the text of a source file and returns it as data rather than as an output file.
 * doProcess produces no bytes. buildEmptyResult downloads the source itself and writes it to a
 * temporary file named from sourceFileName, default source.ofd. It then asks the client for the
 * file's text and returns a map holding that text under the single key textMap.
 */
package com.weldanex.process.handler.advanced;

import com.weldanex.common.result.BizException;
import com.weldanex.common.result.ErrorCode;
import com.weldanex.process.client.ConversionServiceClient;
import com.weldanex.process.handler.AbstractProcessHandler;
import com.weldanex.storage.core.StorageService;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

/**
 * 获取文件文本处理器
 * <p>
 * 获取OFD文件的文本内容，结果放在 textMap 中返回。
 * </p>
 */
@Component
public class GetFileTextHandler extends AbstractProcessHandler {
    
    private static final Logger log = LoggerFactory.getLogger(GetFileTextHandler.class);
    
    public static final String ABILITY_CODE = "GET_FILE_TEXT";
    
    public GetFileTextHandler(ConversionServiceClient client, StorageService storageService, RestTemplate processRestTemplate) {
        super(client, storageService, processRestTemplate);
    }
    
    @Override
    public String getAbilityCode() {
        return ABILITY_CODE;
    }
    
    @Override
    protected void validateParams(Map<String, Object> params) {
        String sourceFileUrl = getStringParam(params, "sourceFileUrl");
        if (sourceFileUrl == null) {
            throw new BizException(ErrorCode.PARAM_ERROR, "sourceFileUrl不能为空");
        }
    }
    
    @Override
    protected byte[] doProcess(Map<String, Object> params, byte[] sourceData) {
        // 结果在 buildEmptyResult 中构建，这里不产出文件
        return null;
    }
    
    @Override
    protected Map<String, Object> buildEmptyResult(Map<String, Object> params) {
        byte[] sourceData = downloadSourceFile(params);
        String fileName = getStringParam(params, "sourceFileName", "source.ofd");
        File tempFile = writeTempFile(sourceData, fileName);
        
        try {
            // The Integer-keyed map is placed in the result as returned by the client. Any
            // exception from this call propagates unwrapped, and the finally block still deletes
            // the temporary file.
            Map<Integer, String> textMap = client.getFileText(tempFile);
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("textMap", textMap);
            return result;
        } finally {
            deleteTempFile(tempFile);
        }
    }
}
