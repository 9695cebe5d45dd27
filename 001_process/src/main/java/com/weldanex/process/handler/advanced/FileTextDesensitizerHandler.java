/*
 * Masks chosen text in a single source file and returns the result as OFD. validateParams requires
 * sourceFileUrl and a non-null rules list. doProcess turns each rule map into a TextMask and
 * writes the incoming source bytes to a temporary file named from sourceFileName, default
 * source.ofd. It then calls the client with OFD as target, automatic desensitization mode and the
 * page parameter, and deletes the temporary file afterwards.
 */
package com.weldanex.process.handler.advanced;

import com.weldanex.common.result.BizException;
import com.weldanex.common.result.ErrorCode;
import com.weldanex.process.client.ConversionServiceClient;
import com.weldanex.process.handler.AbstractProcessHandler;
import com.weldanex.storage.core.StorageService;
import com.yh.scofd.agent.wrapper.Const;
import com.yh.scofd.agent.wrapper.model.TextMask;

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
 * 文本脱敏处理器
 * <p>
 * 对文件中的指定文本进行脱敏处理。支持多种脱敏模式。
 * </p>
 */
@Component
public class FileTextDesensitizerHandler extends AbstractProcessHandler {
    
    private static final Logger log = LoggerFactory.getLogger(FileTextDesensitizerHandler.class);
    
    public static final String ABILITY_CODE = "FILE_TEXT_DESENSITIZER";
    
    public FileTextDesensitizerHandler(ConversionServiceClient client, StorageService storageService, RestTemplate processRestTemplate) {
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
        
        List<Map<String, Object>> rules = getListOfMapParam(params, "rules");
        // Only a missing rules list is rejected; an empty list passes and leads to an empty mask
        // list.
        if (rules == null) {
            throw new BizException(ErrorCode.PARAM_ERROR, "rules不能为空");
        }
    }
    
    @Override
    protected byte[] doProcess(Map<String, Object> params, byte[] sourceData) {
        String fileName = getStringParam(params, "sourceFileName", "source.ofd");
        List<Map<String, Object>> rulesMapList = getListOfMapParam(params, "rules");
        // page defaults to 0 when absent and is passed to the client unchanged.
        int page = getIntParam(params, "page", 0);
        
        // 转换脱敏规则参数
        List<TextMask> textMasks = buildTextMasks(rulesMapList);
        
        // 写入临时文件
        File tempFile = writeTempFile(sourceData, fileName);
        
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // 输出目标固定为OFD
            Const.Target target = Const.Target.OFD;
            
            // Errors from the client are rethrown as DOC_CONVERT_FAILED. Errors from
            // buildTextMasks or from writing the temporary file happen before the try and
            // propagate as they are.
            client.fileTextDesensitizer(tempFile, textMasks, target, Const.DesensitizationMode.AUTO, page, out);
            return out.toByteArray();
        } catch (Exception e) {
            throw new BizException(ErrorCode.DOC_CONVERT_FAILED, "文本脱敏失败: " + e.getMessage(), e);
        } finally {
            deleteTempFile(tempFile);
        }
    }
    
    /**
     * 构建脱敏规则列表
     */
    private List<TextMask> buildTextMasks(List<Map<String, Object>> rulesMapList) {
        List<TextMask> masks = new ArrayList<>();
        
        // Masks are added in the same order as the rule maps, one mask per rule.
        for (Map<String, Object> ruleMap : rulesMapList) {
            // 使用实际的字段名：keyword, replaceStr
            String keyword = ruleMap.get("keyword") != null ? (String) ruleMap.get("keyword") : "";
            String replacement = ruleMap.get("replaceStr") != null ? (String) ruleMap.get("replaceStr") : "***";
            
            TextMask.MaskMode maskMode = TextMask.MaskMode.REPLACE;
            if (ruleMap.get("maskMode") != null) {
                try {
                    // A name that matches no MaskMode constant, or a non-String value, throws
                    // inside this try and leaves the mode at REPLACE. For example, "replace" in
                    // lower case stays REPLACE because valueOf is case-sensitive.
                    maskMode = TextMask.MaskMode.valueOf((String) ruleMap.get("maskMode"));
                } catch (Exception e) {
                    // 使用默认值
                }
            }
            
            String color = ruleMap.get("color") != null ? (String) ruleMap.get("color") : "#000000";
            // The cast unboxes, so a present ignoreCase value must be a Boolean; a String such as
            // "true" throws ClassCastException.
            boolean ignoreCase = ruleMap.get("ignoreCase") != null ? (boolean) ruleMap.get("ignoreCase") : false;
            
            // 使用5参数构造方法：String keyword, String replacement, MaskMode maskMode, String color, boolean ignoreCase
            TextMask mask = new TextMask(keyword, replacement, maskMode, color, ignoreCase);
            masks.add(mask);
        }
        
        return masks;
    }
}
