/*
 * Merges several OFD files into one for the OFD_MERGE ability. validateParams rejects a missing or
 * empty sourceFileUrls list. doProcess downloads the remaining URLs into memory and writes
 * sourceData to a temp file. The conversion client then appends the other files to it, and the
 * handler returns the merged bytes.
 */
package com.weldanex.process.handler.process;

import com.weldanex.common.result.BizException;
import com.weldanex.common.result.ErrorCode;
import com.weldanex.process.client.ConversionServiceClient;
import com.weldanex.process.constant.ProcessConstants;
import com.weldanex.process.handler.AbstractProcessHandler;
import com.weldanex.storage.core.StorageService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

/**
 * OFD 文件合并能力处理器 (OFD_MERGE)
 * <p>
 * 规范参数:
 *   - sourceFileUrls: 待合并文件列表（必填），第一项为合并目标，其余依次合并到其后
 *   - outputFileName: 输出文件名（选填）
 * <p>
 * 返回：合并后的 OFD 字节数组
 */
@Component
public class OfdMergeHandler extends AbstractProcessHandler {

    /**
     * Returned by getAbilityCode to identify this handler.
     */
    public static final String ABILITY_CODE = ProcessConstants.ABILITY_OFD_MERGE;

    public OfdMergeHandler(ConversionServiceClient client,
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
        List<String> sourceFileUrls = getListParam(params, "sourceFileUrls");
        if (sourceFileUrls == null || sourceFileUrls.isEmpty()) {
            throw new BizException(ErrorCode.PARAM_ERROR, "sourceFileUrls不能为空");
        }
    }

    @Override
    protected byte[] doProcess(Map<String, Object> params, byte[] sourceData) {
        // With a single URL, subList(1, 1) is empty and the client gets no further streams. An
        // empty list would make subList(1, 0) throw, which is why validateParams rejects it.
        List<String> sourceFileUrls = getListParam(params, "sourceFileUrls");
        // 第一项已由模板方法下载为 sourceData，其余项作为待合并流
        List<InputStream> others = downloadFiles(sourceFileUrls.subList(1, sourceFileUrls.size())).stream()
                .map(b -> (InputStream) new ByteArrayInputStream(b)).toList();
        // The client takes the base file as a File, so sourceData goes to disk under the
        // sourceFileName parameter, or source.ofd when that is absent.
        File tempFile = writeTempFile(sourceData, getStringParam(params, "sourceFileName", "source.ofd"));
        try {
            ByteArrayOutputStream out = createOutputStream();
            client.OFDMerge(tempFile, others, out);
            return out.toByteArray();
        } finally {
            deleteTempFile(tempFile);
        }
    }
}
