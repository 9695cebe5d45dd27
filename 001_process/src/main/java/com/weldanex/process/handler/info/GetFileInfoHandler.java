/*
 * Returns one kind of OFD file information, chosen by the fileInfoType parameter, as an integer
 * map under "fileInfo". The source must be given as sourceFileUrl. buildEmptyResult downloads it,
 * writes it to a temporary file named after sourceFileName (default "source.ofd"), asks the
 * conversion client for the information and deletes the file afterwards. doProcess ignores its
 * data and returns null.
 */
package com.weldanex.process.handler.info;

import com.weldanex.common.result.BizException;
import com.weldanex.common.result.ErrorCode;
import com.weldanex.process.client.ConversionServiceClient;
import com.weldanex.process.handler.AbstractProcessHandler;
import com.weldanex.storage.core.StorageService;
import com.yh.scofd.agent.wrapper.Const;

import java.io.File;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

/**
 * 获取OFD文件基本信息接口
 *
 * 能力编码: GET_FILE_INFO
 *
 */
@Component
public class GetFileInfoHandler extends AbstractProcessHandler {

    private static final Logger log = LoggerFactory.getLogger(GetFileInfoHandler.class);
    public static final String ABILITY_CODE = "GET_FILE_INFO";

    public GetFileInfoHandler(ConversionServiceClient client, StorageService storageService, RestTemplate processRestTemplate) {
        super(client, storageService, processRestTemplate);
    }

    @Override
    public String getAbilityCode() {
        return ABILITY_CODE;
    }

    @Override
    protected void validateParams(Map<String, Object> params) {
        // Only sourceFileUrl is accepted; a source given as a fileId or Base64 fails validation
        // here.
        if (getStringParam(params, "sourceFileUrl") == null) {
            throw new BizException(ErrorCode.PARAM_ERROR, "sourceFileUrl不能为空");
        }
    }

    @Override
    protected byte[] doProcess(Map<String, Object> params, byte[] sourceData) {
        return null;
    }

    @Override
    protected Map<String, Object> buildEmptyResult(Map<String, Object> params) {
        byte[] sourceData = downloadSourceFile(params);
        String fileName = getStringParam(params, "sourceFileName", "source.ofd");
        File tempFile = writeTempFile(sourceData, fileName);
        try {
            // 获取信息类型，默认 PAGE_COUNT
            String fileInfoTypeStr = getStringParam(params, "fileInfoType", "PAGE_COUNT");
            Const.FileInfoType fileInfoType;
            try {
                // Matching is case-insensitive through toUpperCase, and any name that is not an
                // enum constant falls back to PAGE_COUNT instead of failing, so "page_count" and
                // "unknown" both give PAGE_COUNT.
                fileInfoType = Const.FileInfoType.valueOf(fileInfoTypeStr.toUpperCase());
            } catch (Exception e) {
                fileInfoType = Const.FileInfoType.PAGE_COUNT;
            }

            Map<String, Integer> fileInfo = client.getOfdFileInfo(tempFile, fileInfoType);
            Map<String, Object> result = new java.util.LinkedHashMap<>();
            result.put("fileInfo", fileInfo);
            return result;
        } finally {
            // Deletion sits in finally, so the temporary file is removed whether the client call
            // returns or throws.
            deleteTempFile(tempFile);
        }
    }
}
