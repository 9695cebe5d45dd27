/*
 * Stamps several text watermarks onto one source document with a single call to the conversion
 * client. validateParams rejects a request with no sourceFileUrl, with an empty or missing
 * waterMarkInfos list, or with any item lacking a textInfo map. doProcess writes the source bytes
 * to a temporary file and turns every item into a TextWaterMarkInfo built from text, position and
 * flag values. The client writes its result into an in-memory stream, and the temporary file is
 * deleted in a finally block whether or not that call succeeds.
 */
package com.weldanex.process.handler.watermark;

import com.weldanex.common.result.BizException;
import com.weldanex.common.result.ErrorCode;
import com.weldanex.process.client.ConversionServiceClient;
import com.weldanex.process.handler.AbstractProcessHandler;
import com.weldanex.storage.core.StorageService;
import com.yh.scofd.agent.wrapper.model.MarkPosition;
import com.yh.scofd.agent.wrapper.model.TextInfo;
import com.yh.scofd.agent.wrapper.model.TextWaterMarkInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

/**
 * 添加多行文本水印能力处理器。
 */
@Component
public class AddTextMarkMultiLineHandler extends AbstractProcessHandler {

    private static final Logger log = LoggerFactory.getLogger(AddTextMarkMultiLineHandler.class);
    public static final String ABILITY_CODE = "ADD_TEXT_MARK_MULTI_LINE";

    public AddTextMarkMultiLineHandler(ConversionServiceClient client,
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
        // Only textInfo is required per item; markPosition, printable and visible are optional and
        // get defaults when the models are built.
        List<Map<String, Object>> markInfos = getListOfMapParam(params, "waterMarkInfos");
        if (markInfos == null || markInfos.isEmpty()) {
            throw new BizException(ErrorCode.PARAM_ERROR, "waterMarkInfos不能为空");
        }
        for (Map<String, Object> item : markInfos) {
            if (getObjectMapParam(item, "textInfo") == null) {
                throw new BizException(ErrorCode.PARAM_ERROR, "waterMarkInfos中每项的textInfo不能为空");
            }
        }
    }

    @Override
    protected byte[] doProcess(Map<String, Object> params, byte[] sourceData) {
        // When no file name is sent, source.docx is passed to writeTempFile together with the
        // downloaded bytes.
        String sourceFileName = getStringParam(params, "sourceFileName", "source.docx");
        File inputFile = writeTempFile(sourceData, sourceFileName);
        try {
            List<TextWaterMarkInfo> waterMarkInfos = buildWaterMarkInfos(
                    getListOfMapParam(params, "waterMarkInfos"));

            // The client writes the watermarked document into this stream, and its bytes become
            // the handler's result.
            ByteArrayOutputStream baos = createOutputStream();
            client.addTextMarkMultiLine(
                    inputFile, baos, waterMarkInfos);

            return baos.toByteArray();
        } finally {
            // This runs even when model building or the client call throws, so the temporary file
            // never outlives the request.
            deleteTempFile(inputFile);
        }
    }

    @SuppressWarnings("unchecked")
    private List<TextWaterMarkInfo> buildWaterMarkInfos(List<Map<String, Object>> items) {
        List<TextWaterMarkInfo> result = new ArrayList<>();
        for (Map<String, Object> item : items) {
            // These casts are unchecked; textInfo has already passed validation, but markPosition
            // may be null, and then an empty map is used so that every position field takes its
            // default.
            Map<String, Object> textInfoMap = (Map<String, Object>) item.get("textInfo");
            Map<String, Object> markPosMap = (Map<String, Object>) item.get("markPosition");

            TextInfo textInfo = buildTextInfo(textInfoMap);
            MarkPosition markPosition = buildMarkPosition(markPosMap != null ? markPosMap : new HashMap<>());
            // A missing printable or visible flag counts as true.
            boolean printable = safeBoolean(item.get("printable"), true);
            boolean visible = safeBoolean(item.get("visible"), true);

            result.add(new TextWaterMarkInfo(textInfo, markPosition, printable, visible));
        }
        return result;
    }

    private TextInfo buildTextInfo(Map<String, Object> map) {
        // TextInfo 公共部分：text, fontName, fontSize, color, rotate
        String text = getStringParam(map, "text", "");
        // Missing fields fall back to empty text, font 宋体 at size 12, colour #000000 and rotation
        // 0.
        String fontName = getStringParam(map, "fontName", "宋体");
        float fontSize = safeFloat(map.get("fontSize"), 12f);
        String color = getStringParam(map, "color", "#000000");
        int rotate = safeInt(map.get("rotate"), 0);

        return new TextInfo(text, fontName, fontSize, color, rotate);
    }

    private MarkPosition buildMarkPosition(Map<String, Object> map) {
        float x = safeFloat(map.get("x"), 0f);
        float y = safeFloat(map.get("y"), 0f);
        // With no size given, the box is 200 by 100 at origin 0,0.
        float width = safeFloat(map.get("width"), 200f);
        float height = safeFloat(map.get("height"), 100f);

        // 页码：优先 pages，其次 startPage~endPage 区间，否则默认第 1 页
        int[] pages;
        if (map.get("pages") != null) {
            // Whenever pages is present it wins, and any startPage and endPage values are ignored;
            // null is passed as the fallback here.
            pages = safeIntArray(map.get("pages"), null);
        } else if (map.get("startPage") != null && map.get("endPage") != null) {
            // This branch is reached only when both bounds are present; if just one is sent, the
            // last branch marks page 1 alone.
            int start = safeInt(map.get("startPage"), 1);
            int end = safeInt(map.get("endPage"), 1);
            // The range is inclusive: startPage 3 and endPage 5 give a count of 3 and pages {3, 4,
            // 5}, while startPage 5 and endPage 3 give -1 and a PARAM_ERROR.
            int count = end - start + 1;
            if (count < 1) {
                throw new BizException(ErrorCode.PARAM_ERROR, "startPage不能大于endPage");
            }
            pages = new int[count];
            for (int i = 0; i < count; i++) {
                pages[i] = start + i;
            }
        } else {
            pages = new int[]{1};
        }

        return new MarkPosition(x, y, width, height, pages);
    }

    @Override
    protected String getDefaultExtension() {
        // The output extension is reported as .ofd, whatever extension the source file name
        // carries.
        return ".ofd";
    }
}
