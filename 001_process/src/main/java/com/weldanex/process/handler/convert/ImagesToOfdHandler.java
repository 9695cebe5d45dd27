/*
 * Packs one or more images, listed by URL in sourceFileUrls, into a single OFD document through
 * the conversion client. doProcess downloads every URL and derives a name for each file, passing
 * .jpg to extractFileNames. It writes the images to temporary files and picks a client overload
 * from the optional pgWidth, dpi and metas parameters. The sourceData argument is ignored.
 */
package com.weldanex.process.handler.convert;

import com.weldanex.common.result.BizException;
import com.weldanex.common.result.ErrorCode;
import com.weldanex.process.client.ConversionServiceClient;
import com.weldanex.process.handler.AbstractProcessHandler;
import com.weldanex.storage.core.StorageService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

/**
 * 图片转OFD处理器（支持单个或多个图片）
 */
@Component
public class ImagesToOfdHandler extends AbstractProcessHandler {

    private static final Logger log = LoggerFactory.getLogger(ImagesToOfdHandler.class);
    public static final String ABILITY_CODE = "IMAGES_TO_OFD";

    public ImagesToOfdHandler(ConversionServiceClient client, StorageService storageService, RestTemplate processRestTemplate) {
        super(client, storageService, processRestTemplate);
    }

    @Override
    public String getAbilityCode() {
        return ABILITY_CODE;
    }

    @Override
    protected void validateParams(Map<String, Object> params) {
        List<String> urls = getListParam(params, "sourceFileUrls");
        // A missing list and an empty list are both rejected, so doProcess can rely on at least
        // one URL.
        if (urls == null || urls.isEmpty()) {
            throw new BizException(ErrorCode.PARAM_ERROR, "sourceFileUrls不能为空");
        }
    }

    @Override
    protected byte[] doProcess(Map<String, Object> params, byte[] sourceData) {
        // 下载所有图片文件
        List<String> urls = getListParam(params, "sourceFileUrls");
        List<byte[]> dataList = downloadFiles(urls);
        List<String> fileNames = extractFileNames(urls, ".jpg");

        List<File> tempFiles = writeTempFiles(dataList, fileNames);

        // The try starts only once all temp files are written, so the finally block deletes them
        // after the conversion whether it succeeds or throws.
        try {
            ByteArrayOutputStream baos = createOutputStream();
            // 获取可选的页面尺寸信息
            Float pgWidth = getFloatParam(params, "pgWidth");
            Integer dpi = getIntParam(params, "dpi");
            Map<String, String> metas = getMapParam(params, "metas");

            // Branch order sets precedence: pgWidth beats dpi, and metas are sent only together
            // with one of them. For example, pgWidth=297 and dpi=300 with no metas select the
            // pgWidth-only overload and dpi is ignored. With neither pgWidth nor dpi, a page width
            // of 210f is used and any metas given alone are dropped.
            if (pgWidth != null && metas != null) {
                // 带元数据版本
                client.imagesToOFD(tempFiles, baos, metas, pgWidth);
            } else if (dpi != null && metas != null) {
                client.imagesToOFD(tempFiles, baos, metas, dpi);
            } else if (pgWidth != null) {
                client.imagesToOFD(tempFiles, baos, pgWidth);
            } else if (dpi != null) {
                client.imagesToOFD(tempFiles, baos, dpi);
            } else {
                // 使用默认页面宽度
                client.imagesToOFD(tempFiles, baos, 210f);
            }

            return baos.toByteArray();
        } finally {
            deleteTempFiles(tempFiles);
        }
    }
}
