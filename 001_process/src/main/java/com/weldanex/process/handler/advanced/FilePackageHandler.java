/*
 * Packs several source files into one OFD. The list under sourceFileUrls must be non-empty. Each
 * entry is downloaded, named after its last path segment and written to a temporary file. The
 * temporary files go, with optional metas, to the conversion client, whose written bytes become
 * the result, and .ofd is the default extension.
 */
package com.weldanex.process.handler.advanced;

import com.weldanex.common.result.BizException;
import com.weldanex.common.result.ErrorCode;
import com.weldanex.process.client.ConversionServiceClient;
import com.weldanex.process.handler.AbstractProcessHandler;
import com.weldanex.storage.core.StorageService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

/**
 * 文件打包处理器
 * <p>
 * 将多个源文件打包为一个OFD文件。
 * </p>
 */
@Component
public class FilePackageHandler extends AbstractProcessHandler {
    
    private static final Logger log = LoggerFactory.getLogger(FilePackageHandler.class);
    
    public static final String ABILITY_CODE = "FILE_PACKAGE";
    
    public FilePackageHandler(ConversionServiceClient client, StorageService storageService, RestTemplate processRestTemplate) {
        super(client, storageService, processRestTemplate);
    }
    
    @Override
    public String getAbilityCode() {
        return ABILITY_CODE;
    }
    
    @Override
    protected void validateParams(Map<String, Object> params) {
        List<String> sourceFileUrls = getListParam(params, "sourceFileUrls");
        // A null list and an empty list are both rejected here, so doProcess can assume at least
        // one entry.
        if (sourceFileUrls == null || sourceFileUrls.isEmpty()) {
            throw new BizException(ErrorCode.PARAM_ERROR, "sourceFileUrls不能为空");
        }
    }
    
    @Override
    protected byte[] doProcess(Map<String, Object> params, byte[] sourceData) {
        List<String> sourceFileUrls = getListParam(params, "sourceFileUrls");
        
        // 批量下载所有文件
        List<byte[]> dataList = downloadFiles(sourceFileUrls);
        
        // 从URL提取文件名
        List<String> fileNames = sourceFileUrls.stream()
                .map(url -> {
                    int idx = url.lastIndexOf('/');
                    return idx >= 0 ? url.substring(idx + 1) : "file";
                })
                .collect(Collectors.toList());
        
        // 写入临时文件
        List<File> tempFiles = writeTempFiles(dataList, fileNames);
        
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // 读取metas参数
            Map<String, String> metas = getMapParam(params, "metas");
            
            client.multiFilesToOFD(tempFiles, out, metas);
            return out.toByteArray();
        } catch (Exception e) {
            throw new BizException(ErrorCode.DOC_CONVERT_FAILED, "文件打包失败: " + e.getMessage(), e);
        } finally {
            // This removes the temporary files whether the client succeeds or fails. Exceptions
            // from the download and write steps above occur before the try and are not rewrapped
            // as DOC_CONVERT_FAILED.
            deleteTempFiles(tempFiles);
        }
    }
    
    @Override
    protected String getDefaultExtension() {
        return ".ofd";
    }
}
