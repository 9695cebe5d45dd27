/*
 * Stamps a single text watermark onto a PDF through the conversion client. The request must carry
 * sourceFileUrl and a textInfo map. doProcess writes the source bytes to a temporary file, builds
 * text and position models, reads printable and visible with true as their default, and lets the
 * client write the result into an in-memory stream. The temporary file is removed in a finally
 * block.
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
 * 在 PDF 上添加文字水印能力处理器。
 */
@Component
public class AddTextMarkToPdfHandler extends AbstractProcessHandler {

    private static final Logger log = LoggerFactory.getLogger(AddTextMarkToPdfHandler.class);
    public static final String ABILITY_CODE = "ADD_TEXT_MARK_TO_PDF";

    public AddTextMarkToPdfHandler(ConversionServiceClient client,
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
        // When no file name is sent, source.pdf is used for the temporary file.
        String sourceFileName = getStringParam(params, "sourceFileName", "source.pdf");
        File inputFile = writeTempFile(sourceData, sourceFileName);
        try {
            TextInfo textInfo = buildTextInfo(getObjectMapParam(params, "textInfo"));
            Map<String, Object> markPos = getObjectMapParam(params, "markPosition");
            // An absent markPosition becomes an empty map, so the watermark sits at 0,0 with size
            // 200 by 100 on page 1.
            MarkPosition markPosition = buildMarkPosition(markPos != null ? markPos : new HashMap<>());

            Boolean printableVal = getBooleanParam(params, "printable");
            Boolean visibleVal = getBooleanParam(params, "visible");
            // The Boolean wrappers tell a missing flag apart from false; only a missing flag
            // becomes true, and an explicit false is kept.
            boolean printable = printableVal != null ? printableVal : true;
            boolean visible = visibleVal != null ? visibleVal : true;

            ByteArrayOutputStream baos = createOutputStream();
            client.addTextMarkToPDF(
                    inputFile, baos,
                    textInfo, markPosition, printable, visible);

            return baos.toByteArray();
        } finally {
            deleteTempFile(inputFile);
        }
    }

    private TextInfo buildTextInfo(Map<String, Object> map) {
        String text = safeStringValue(map.get("text"), "");
        String fontName = safeStringValue(map.get("fontName"), "宋体");
        // The default font size here is 20, not the 12 used by the multi-line handler.
        float textSize = safeFloat(map.get("fontSize"), 20f);
        // color、rotate、tiled 为可选参数，未提供时为 null
        Object colorObj = map.get("color");
        // Any non-null color is turned into text with toString, so a number 255 becomes "255".
        String color = colorObj != null ? safeStringValue(colorObj, null) : null;
        Integer rotate = safeInt(map.get("rotate"), null);
        Boolean tiled = safeBoolean(map.get("tiled"), null);

        // 根据提供的参数选择合适的 TextInfo 构造器
        if (color != null && rotate != null && tiled != null) {
            // Color "#FF0000" with rotate 45 and no tiled picks the five-argument form. Rotate or
            // tiled sent without color fall through to the three-argument form and are not passed
            // to the client.
            return new TextInfo(text, fontName, textSize, color, rotate, tiled);
        } else if (color != null && rotate != null) {
            return new TextInfo(text, fontName, textSize, color, rotate);
        } else if (color != null) {
            return new TextInfo(text, fontName, textSize, color);
        } else {
            return new TextInfo(text, fontName, textSize);
        }
    }

    /**
     * Any non-null value is returned as its toString result; the default is returned only for
     * null.
     */
    private static String safeStringValue(Object obj, String defaultValue) {
        if (obj == null) {
            return defaultValue;
        }
        return obj.toString();
    }

    private MarkPosition buildMarkPosition(Map<String, Object> map) {
        float x = safeFloat(map.get("x"), 0f);
        float y = safeFloat(map.get("y"), 0f);
        float width = safeFloat(map.get("width"), 200f);
        float height = safeFloat(map.get("height"), 100f);
        // A missing pages value falls back to page 1 alone; this handler reads no startPage or
        // endPage range.
        int[] pages = safeIntArray(map.get("pages"), new int[]{1});

        return new MarkPosition(x, y, width, height, pages);
    }

    @Override
    protected String getDefaultExtension() {
        // The output extension is reported as .pdf.
        return ".pdf";
    }
}
