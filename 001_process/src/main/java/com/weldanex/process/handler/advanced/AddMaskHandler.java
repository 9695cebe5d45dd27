/*
 * Applies mask regions to a source document through the conversion client and returns the masked
 * document bytes. validateParams requires sourceFileUrl and a positions list. doProcess turns each
 * position map into a MarkPosition, writes the source bytes to a temporary file and has the client
 * write its output into an in-memory stream. The temporary file is removed in a finally block
 * whether the client succeeds or fails.
 */
package com.weldanex.process.handler.advanced;

import com.weldanex.common.result.BizException;
import com.weldanex.common.result.ErrorCode;
import com.weldanex.process.client.ConversionServiceClient;
import com.weldanex.process.handler.AbstractProcessHandler;
import com.weldanex.storage.core.StorageService;
import com.yh.scofd.agent.wrapper.model.MarkPosition;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

/**
 * 添加掩码处理器
 * <p>
 * 在指定位置为OFD文件添加掩码（遮盖）效果。
 * 支持颜色设置和多页面指定。
 * </p>
 */
@Component
public class AddMaskHandler extends AbstractProcessHandler {
    
    private static final Logger log = LoggerFactory.getLogger(AddMaskHandler.class);
    
    public static final String ABILITY_CODE = "ADD_MASK";
    
    public AddMaskHandler(ConversionServiceClient client, StorageService storageService, RestTemplate processRestTemplate) {
        super(client, storageService, processRestTemplate);
    }
    
    @Override
    public String getAbilityCode() {
        return ABILITY_CODE;
    }
    
    @Override
    protected void validateParams(Map<String, Object> params) {
        String sourceFileUrl = getStringParam(params, "sourceFileUrl");
        if (sourceFileUrl == null) {
            throw new BizException(ErrorCode.PARAM_ERROR, "sourceFileUrl不能为空");
        }
        
        // Only a null list is rejected; an empty list passes validation and yields an empty
        // MarkPosition list.
        List<Map<String, Object>> positions = getListOfMapParam(params, "positions");
        if (positions == null) {
            throw new BizException(ErrorCode.PARAM_ERROR, "positions不能为空");
        }
    }
    
    @Override
    protected byte[] doProcess(Map<String, Object> params, byte[] sourceData) {
        // The name falls back to "source.ofd" and is used only to name the temporary file.
        String fileName = getStringParam(params, "sourceFileName", "source.ofd");
        List<Map<String, Object>> positions = getListOfMapParam(params, "positions");
        
        // 转换位置参数
        List<MarkPosition> markPositions = buildMarkPositions(positions);
        
        // 写入临时文件
        File tempFile = writeTempFile(sourceData, fileName);
        
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            client.addMask(tempFile, out, markPositions);
            return out.toByteArray();
        } catch (Exception e) {
            // Any exception, including one from the client, is rethrown as DOC_CONVERT_FAILED with
            // the original message appended.
            throw new BizException(ErrorCode.DOC_CONVERT_FAILED, "添加掩码失败: " + e.getMessage(), e);
        } finally {
            deleteTempFile(tempFile);
        }
    }
    
    /**
     * 构建掩码位置列表
     */
    private List<MarkPosition> buildMarkPositions(List<Map<String, Object>> positions) {
        List<MarkPosition> markPositions = new ArrayList<>();
        
        // One MarkPosition is built per map, in the list's order.
        for (Map<String, Object> position : positions) {
            // Missing values fall back to x=0, y=0, width=200, height=100, so {"x":10} gives the
            // region (10, 0, 200, 100).
            float x = safeFloat(position.get("x"), 0f);
            float y = safeFloat(position.get("y"), 0f);
            float width = safeFloat(position.get("width"), 200f);
            float height = safeFloat(position.get("height"), 100f);
            
            // 处理pages参数
            int[] pages;
            // "pages" takes precedence over "page": {"page":3,"pages":[2,4]} uses the "pages"
            // value and ignores page 3.
            if (position.get("pages") != null) {
                pages = safeIntArray(position.get("pages"), null);
            } else if (position.get("page") != null) {
                // A single page is wrapped in a one-element array, with 1 as the fallback passed
                // to safeInt.
                pages = new int[]{safeInt(position.get("page"), 1)};
            } else {
                pages = new int[]{1};  // 默认第一页
            }
            
            MarkPosition mp = new MarkPosition(x, y, width, height, pages);

            // The color is set only when a non-blank value is found; otherwise the MarkPosition
            // keeps whatever color it was constructed with.
            String maskColor = regionMaskColor(position);
            if (maskColor != null) {
                mp.setColor(maskColor);
            }

            markPositions.add(mp);
        }
        
        return markPositions;
    }

    /** 读取区域掩码颜色，依次取 color、maskColor，空白视为未设置 */
    private static String regionMaskColor(Map<String, Object> position) {
        Object c = position.get("color");
        // maskColor is consulted only when the color key is null, so {"color":"
        // ","maskColor":"red"} yields null rather than "red".
        if (c == null) {
            c = position.get("maskColor");
        }
        if (c == null) {
            return null;
        }
        // String.valueOf lets non-string values such as numbers pass through as their text.
        String s = String.valueOf(c).trim();
        return s.isEmpty() ? null : s;
    }
}
