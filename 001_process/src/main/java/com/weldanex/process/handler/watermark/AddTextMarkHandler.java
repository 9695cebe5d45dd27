/*
 * Adds a text watermark to an OFD document. doProcess writes the source bytes to a temporary file,
 * builds a TextInfo from the required textInfo map and a MarkPosition from the optional
 * markPosition map, and reads the printable and visible flags. It passes everything to the
 * conversion client and returns the bytes the client writes to an in-memory stream. buildTextInfo
 * chooses among TextInfo constructors according to which optional values (color, rotate, tiled)
 * are present. The temporary file is deleted in a finally block.
 */
package com.weldanex.process.handler.watermark;

import com.weldanex.common.result.BizException;
import com.weldanex.common.result.ErrorCode;
import com.weldanex.process.client.ConversionServiceClient;
import com.weldanex.process.handler.AbstractProcessHandler;
import com.weldanex.storage.core.StorageService;
import com.yh.scofd.agent.wrapper.model.MarkPosition;
import com.yh.scofd.agent.wrapper.model.TextInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

/**
 * 添加文本水印 Handler（ADD_TEXT_MARK）
 *
 * 参数说明：
 * - sourceFileUrl: 源文件URL
 * - textInfo: 文本信息
 *   - text: 文本内容
 *   - fontName: 字体名称
 *   - fontSize: 字体大小
 *   - color: 颜色
 *   - rotate: 旋转角度
 *   - tiled: 是否平铺
 * - markPosition: 文本位置信息
 * - printable: 是否可打印
 * - visible: 是否可见
 */
@Component
public class AddTextMarkHandler extends AbstractProcessHandler {

    private static final Logger log = LoggerFactory.getLogger(AddTextMarkHandler.class);
    /** 能力编码常量 */
    public static final String ABILITY_CODE = "ADD_TEXT_MARK";

    public AddTextMarkHandler(ConversionServiceClient client,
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
        if (getObjectMapParam(params, "textInfo") == null) {
            throw new BizException(ErrorCode.PARAM_ERROR, "textInfo不能为空");
        }
    }

    @Override
    protected byte[] doProcess(Map<String, Object> params, byte[] sourceData) {
        // 写入临时源文件
        String fileName = getStringParam(params, "sourceFileName", "source.ofd");
        File tempFile = writeTempFile(sourceData, fileName);

        try {
            // 获取 TextInfo
            TextInfo textInfo = buildTextInfo(getObjectMapParam(params, "textInfo"));

            // 获取 MarkPosition，未提供时使用默认值
            Map<String, Object> markPosMap = getObjectMapParam(params, "markPosition");
            // An empty map lets buildMarkPosition fall back to all of its defaults instead of
            // reading from null.
            if (markPosMap == null) {
                markPosMap = new HashMap<>();
            }
            MarkPosition mk = buildMarkPosition(markPosMap);

            Boolean printableParam = getBooleanParam(params, "printable");
            Boolean visibleParam = getBooleanParam(params, "visible");
            // A missing flag leaves the Boolean null, which is read as true, so the mark is
            // printable and visible unless the caller sends false.
            boolean printable = printableParam != null ? printableParam : true;
            boolean visible = visibleParam != null ? visibleParam : true;

            ByteArrayOutputStream baos = createOutputStream();
            client.addTextMark(tempFile, baos, textInfo, mk, printable, visible);
            return baos.toByteArray();

        } finally {
            deleteTempFile(tempFile);
        }
    }

    /**
     * The defaults passed are an empty string for text, "宋体" for fontName and 20 for fontSize when
     * those keys are missing.
     */
    private TextInfo buildTextInfo(Map<String, Object> map) {
        String text = safeStringValue(map.get("text"), "");
        String fontName = safeStringValue(map.get("fontName"), "宋体");
        float textSize = safeFloat(map.get("fontSize"), 20);

        // 处理可选参数
        Object colorObj = map.get("color");
        String color = colorObj != null ? safeStringValue(colorObj, null) : null;

        // A null default lets rotate and tiled stay null when absent, and the constructor
        // selection below relies on that.
        Integer rotate = safeInt(map.get("rotate"), null);
        Boolean tiled = safeBoolean(map.get("tiled"), null);

        // 优先匹配完整构造函数（6参数）
        if (color != null && rotate != null && tiled != null) {
            return new TextInfo(text, fontName, textSize, color, rotate, tiled);
        }
        // 5参数: TextInfo(text, fontName, textSize, fontColor, rotate)
        if (color != null && rotate != null) {
            return new TextInfo(text, fontName, textSize, color, rotate);
        }
        // 4参数: TextInfo(text, fontName, textSize, fontColor)
        if (color != null) {
            return new TextInfo(text, fontName, textSize, color);
        }
        // 3参数
        return new TextInfo(text, fontName, textSize);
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
     * Missing keys fall back to the defaults passed here: x and y 0, width 200, height 100, and
     * pages {1}.
     */
    private MarkPosition buildMarkPosition(Map<String, Object> map) {
        float x = safeFloat(map.get("x"), 0);
        float y = safeFloat(map.get("y"), 0);
        float width = safeFloat(map.get("width"), 200);
        float height = safeFloat(map.get("height"), 100);

        int[] pages = safeIntArray(map.get("pages"), new int[]{1});

        // 使用完整参数构造函数 MarkPosition(x, y, width, height, pageNumbers)
        return new MarkPosition(x, y, width, height, pages);
    }

    @Override
    protected String getDefaultExtension() {
        return ".ofd";
    }
}
