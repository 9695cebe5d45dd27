/*
 * Implements the SET_METADATA ability. validateParams requires a metadata map. doProcess writes
 * the source bytes to a temporary file, passes it with the map to the conversion client's
 * setMetaData call, and returns the bytes written to the output stream. The temporary file is
 * deleted in finally, even when the client call throws.
 */
package com.weldanex.process.handler.process;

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
 * OFD元数据设置处理器。
 * 基于已有文件追加元数据，输出新的 OFD 文件。
 * <p>
 * 能力代码: SET_METADATA
 * <p>
 * 输入参数:
 * - metadata: 元数据键值对 {key: value}（必填）
 * <p>
 * 输出:
 * - OFD 文件字节数组
 */
@Component
public class AddMetaDataHandler extends AbstractProcessHandler {
    private static final Logger log = LoggerFactory.getLogger(AddMetaDataHandler.class);
    public static final String ABILITY_CODE = "SET_METADATA";

    public AddMetaDataHandler(ConversionServiceClient client,
                               StorageService storageService,
                               RestTemplate processRestTemplate) {
        super(client, storageService, processRestTemplate);
    }

    @Override
    protected void validateParams(Map<String, Object> params) {
        // Only the presence of metadata is checked. An empty map is not rejected here, and this
        // handler does not check sourceFileUrl.
        if (getMapParam(params, "metadata") == null) {
            throw new BizException(ErrorCode.PARAM_ERROR, "metadata不能为空");
        }
    }

    @Override
    public byte[] doProcess(Map<String, Object> params, byte[] sourceData) {
        // Falls back to metadata.ofd, unlike the source.ofd default used by the page handlers.
        String fileName = getStringParam(params, "sourceFileName", "metadata.ofd");
        File tempFile = writeTempFile(sourceData, fileName);
        try {
            // The map is read again here rather than carried over from validateParams, and goes to
            // the client with no further checks.
            Map<String, String> metaData = getMapParam(params, "metadata");
            ByteArrayOutputStream baos = createOutputStream();
            client.setMetaData(tempFile, baos, metaData);
            return baos.toByteArray();
        } finally {
            deleteTempFile(tempFile);
        }
    }

    @Override
    public String getAbilityCode() {
        return ABILITY_CODE;
    }
}
