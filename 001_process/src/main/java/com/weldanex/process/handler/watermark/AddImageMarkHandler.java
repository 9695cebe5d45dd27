/*
 * Adds an image watermark to a document. doProcess writes the source bytes to a temporary file and
 * turns the imageInfo map into an ImageInfo. It turns the optional markPosition map into a
 * MarkPosition, then has the conversion client write the marked document into an in-memory stream.
 * The image comes from imagePath, which is downloaded, or else from raw imageData bytes; missing,
 * unreadable or wrongly typed image input is reported as PARAM_ERROR. Size, rotation and position
 * fields fall back to fixed defaults.
 */
package com.weldanex.process.handler.watermark;

import com.weldanex.common.result.BizException;
import com.weldanex.common.result.ErrorCode;
import com.weldanex.process.client.ConversionServiceClient;
import com.weldanex.process.handler.AbstractProcessHandler;
import com.weldanex.storage.core.StorageService;
import com.yh.scofd.agent.wrapper.model.ImageInfo;
import com.yh.scofd.agent.wrapper.model.MarkPosition;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

/**
 * 添加图片水印 Handler（ADD_IMAGE_MARK）
 *
 * 参数说明：
 * - sourceFileUrl: 源文件URL
 * - imageInfo: 图片信息
 *   - imageType: 图片类型，默认 png
 *   - rotate: 旋转角度
 *   - tiled: 是否平铺
 *   - width: 图片宽度
 *   - height: 图片高度
 *   - dpi: 分辨率，默认 72
 *   - imagePath: 图片路径
 *   - imageData: 图片数据（byte[]，与imagePath二选一）
 * - markPosition: 水印位置
 *   - x: X坐标
 *   - y: Y坐标
 *   - width: 宽度
 *   - height: 高度
 *   - pages: 页码数组，如 [1,2,3]
 */
@Component
public class AddImageMarkHandler extends AbstractProcessHandler {

    private static final Logger log = LoggerFactory.getLogger(AddImageMarkHandler.class);
    /** 能力编码常量 */
    public static final String ABILITY_CODE = "ADD_IMAGE_MARK";

    public AddImageMarkHandler(ConversionServiceClient client,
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
        // Only imageInfo is required here; markPosition may be omitted because doProcess supplies
        // defaults for it.
        if (getObjectMapParam(params, "imageInfo") == null) {
            throw new BizException(ErrorCode.PARAM_ERROR, "imageInfo不能为空");
        }
    }

    @Override
    protected byte[] doProcess(Map<String, Object> params, byte[] sourceData) {
        // 写入临时源文件
        String fileName = getStringParam(params, "sourceFileName", "source.ofd");
        File tempFile = writeTempFile(sourceData, fileName);

        try {
            // 获取 ImageInfo
            ImageInfo imageInfo = buildImageInfo(getObjectMapParam(params, "imageInfo"));

            // 获取 MarkPosition
            Map<String, Object> markPosMap = getObjectMapParam(params, "markPosition");
            // An absent markPosition becomes an empty map, so buildMarkPosition yields x=0, y=0, a
            // 200 by 100 area on page 1 only.
            if (markPosMap == null) {
                markPosMap = new HashMap<>();
            }
            MarkPosition mk = buildMarkPosition(markPosMap);

            ByteArrayOutputStream baos = createOutputStream();
            client.addImageMark(tempFile, baos, imageInfo, mk);
            return baos.toByteArray();

        } finally {
            // This runs in finally, so removal of the temporary source file is attempted even if
            // image download or marking fails.
            deleteTempFile(tempFile);
        }
    }

    /**
     * Reads the basic image settings, resolves the image bytes from imagePath or imageData, then
     * picks one of two ImageInfo constructors depending on whether a positive width and height
     * were given.
     */
    private ImageInfo buildImageInfo(Map<String, Object> map) {
        Object typeObj = map.get("imageType");
        // A non-null value is converted with toString, so a number 5 becomes "5"; a missing value
        // gives png.
        String imageType = typeObj != null ? safeStringValue(typeObj, "png") : "png";
        int rotate = safeInt(map.get("rotate"), 0);
        boolean tiled = safeBoolean(map.get("tiled"), false);

        InputStream imageStream = null;

        // 优先处理 imagePath（文件路径）
        Object pathObj = map.get("imagePath");
        String imagePath = pathObj != null ? safeStringValue(pathObj, null) : null;
        // A non-empty imagePath takes priority, while an empty string falls through to imageData.
        // A failed download is rethrown as PARAM_ERROR carrying the original message, and
        // imageData is not tried afterwards.
        if (imagePath != null && !imagePath.isEmpty()) {
            try {
                byte[] fileData = downloadFile(imagePath);
                imageStream = new ByteArrayInputStream(fileData);
            } catch (Exception e) {
                throw new BizException(ErrorCode.PARAM_ERROR, "下载水印图片失败: " + e.getMessage());
            }
        }

        // 再处理 imageData（byte[] 二进制数据）
        if (imageStream == null) {
            Object imgDataObj = map.get("imageData");
            // Only an actual byte[] is accepted. A String value, as a JSON request would carry, is
            // rejected with String named in the message.
            if (imgDataObj instanceof byte[]) {
                imageStream = new ByteArrayInputStream((byte[]) imgDataObj);
            } else if (imgDataObj != null) {
                throw new BizException(ErrorCode.PARAM_ERROR,
                        "imageInfo.imageData 类型错误，应为 byte[] 二进制数组，实际类型=" + imgDataObj.getClass().getSimpleName());
            }
        }

        // 都未提供时报错
        if (imageStream == null) {
            // Reached only when imagePath is absent or empty and imageData is absent.
            throw new BizException(ErrorCode.PARAM_ERROR, "imageInfo中必须提供imagePath或imageData");
        }

        float width = safeFloat(map.get("width"), 0);
        float height = safeFloat(map.get("height"), 0);
        int dpi = safeInt(map.get("dpi"), 72);

        // Both sizes must be positive to use the sized constructor with dpi. For example, width
        // 100 with height 0 falls through to the other constructor, which drops dpi, width and
        // height. The rotate value is passed only in that unsized case.
        if (width > 0 && height > 0) {
            return new ImageInfo(imageType, imageStream, dpi, width, height, 255, tiled);
        }

        return new ImageInfo(imageType, imageStream, 255, tiled, rotate);
    }

    /**
     * 安全获取 String 值：null 时返回默认值，非 null 时始终转为 String
     */
    private static String safeStringValue(Object obj, String defaultValue) {
        if (obj == null) {
            return defaultValue;
        }
        return obj.toString();
    }

    /**
     * Builds the placement from the map with defaults x=0, y=0, width 200, height 100 and pages
     * [1].
     */
    private MarkPosition buildMarkPosition(Map<String, Object> map) {
        float x = safeFloat(map.get("x"), 0);
        float y = safeFloat(map.get("y"), 0);
        float width = safeFloat(map.get("width"), 200);
        float height = safeFloat(map.get("height"), 100);

        // Without pages the mark is placed on the first page only.
        int[] pages = safeIntArray(map.get("pages"), new int[]{1});

        // 使用完整参数构造函数 MarkPosition(x, y, width, height, pageNumbers)
        return new MarkPosition(x, y, width, height, pages);
    }

    @Override
    protected String getDefaultExtension() {
        // The watermarked output keeps the .ofd extension.
        return ".ofd";
    }
}
