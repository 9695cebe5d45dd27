/*
 * Implements the ROTATE_PAGE ability. validateParams requires sourceFileUrl and a rotate value.
 * doProcess copies the source bytes to a temporary file and hands it to the conversion client's
 * rotate call with the angle and the target pages. It returns the bytes written to the output
 * stream. The temporary file is deleted in finally whether or not the client call succeeds.
 */
package com.weldanex.process.handler.page;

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
 * 页面旋转能力处理器 (ROTATE_PAGE)
 * <p>
 * 规范参数:
 *   - sourceFileUrl: 完整地址（必填）
 *   - sourceFileName: 源文件名（选填）
 *   - rotate: 旋转角度（必填）
 *   - pages: 目标页码（选填，缺省时传空数组）
 * <p>
 * 返回：处理后的 OFD 字节数组
 */
@Component
public class RotatePageHandler extends AbstractProcessHandler {

    private static final Logger log = LoggerFactory.getLogger(RotatePageHandler.class);
    public static final String ABILITY_CODE = "ROTATE_PAGE";

    public RotatePageHandler(ConversionServiceClient client,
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
        if (getStringParam(params, "sourceFileUrl") == null) {
            throw new BizException(ErrorCode.PARAM_ERROR, "sourceFileUrl不能为空");
        }
        // rotate is read as a float, so fractional angles are accepted. No range check or
        // multiple-of-90 check is done here.
        if (getFloatParam(params, "rotate") == null) {
            throw new BizException(ErrorCode.PARAM_ERROR, "rotate不能为空");
        }
    }

    @Override
    protected byte[] doProcess(Map<String, Object> params, byte[] sourceData) {
        String fileName = getStringParam(params, "sourceFileName", "source.ofd");
        File tempFile = writeTempFile(sourceData, fileName);
        try {
            float rotate = getFloatParam(params, "rotate");
            // Null when pages is omitted.
            int[] pages = getIntArrayParam(params, "pages");

            ByteArrayOutputStream baos = createOutputStream();
            // A missing pages list becomes an empty array rather than null. The empty array is
            // passed on unchanged, and the client decides which pages it covers.
            client.rotate(tempFile, baos, rotate, pages != null ? pages : new int[0]);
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
