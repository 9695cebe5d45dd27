/*
 * Strips seals from an OFD document. doProcess writes the source bytes to a temporary file and
 * turns the optional wipeList parameter into an array of (seal mode, remove-data flag) pairs. It
 * hands the file and pairs to the conversion client, whose output stream becomes the result.
 * buildWipePairs normalises each entry: a missing or unknown mode becomes Signature, a missing
 * removeData becomes true, and an absent or empty list yields the single pair (Signature, true).
 * Only sourceFileUrl is required, and the temporary file is deleted in a finally block.
 */
package com.weldanex.process.handler.security;

import com.weldanex.common.result.BizException;
import com.weldanex.common.result.ErrorCode;
import com.weldanex.process.client.ConversionServiceClient;
import com.weldanex.process.handler.AbstractProcessHandler;
import com.weldanex.storage.core.StorageService;
import com.yh.scofd.agent.wrapper.Const;
import com.yh.scofd.agent.wrapper.model.Pair;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

/**
 * 除章 Handler（REMOVE_SEAL）
 *
 * 参数说明：
 * - sourceFileUrl: 源文件URL
 * - wipeList: 要移除的印章类型列表，未提供时默认移除 Signature
 *   [{"mode": "Signature", "removeData": true}]
 */
@Component
public class RemoveSealHandler extends AbstractProcessHandler {

    private static final Logger log = LoggerFactory.getLogger(RemoveSealHandler.class);
    /** 能力编码常量 */
    public static final String ABILITY_CODE = "REMOVE_SEAL";

    public RemoveSealHandler(ConversionServiceClient client,
                             StorageService storageService,
                             RestTemplate processRestTemplate) {
        super(client, storageService, processRestTemplate);
    }

    @Override
    public String getAbilityCode() {
        return ABILITY_CODE;
    }

    /**
     * wipeList is not checked here because buildWipePairs supplies a default when it is missing.
     */
    @Override
    protected void validateParams(Map<String, Object> params) {
        if (getStringParam(params, "sourceFileUrl") == null) {
            throw new BizException(ErrorCode.PARAM_ERROR, "sourceFileUrl不能为空");
        }
    }

    @Override
    protected byte[] doProcess(Map<String, Object> params, byte[] sourceData) {
        // 写入临时文件
        String fileName = getStringParam(params, "sourceFileName", "source.ofd");
        File tempFile = writeTempFile(sourceData, fileName);

        try {
            // 构建 wipe 参数
            List<Map<String, Object>> wipeList = getListOfMapParam(params, "wipeList");
            Pair<Const.SealMode, Boolean>[] pairs = buildWipePairs(wipeList);

            ByteArrayOutputStream baos = createOutputStream();
            client.removeSeal(tempFile, baos, pairs);
            return baos.toByteArray();

        } finally {
            deleteTempFile(tempFile);
        }
    }

    /**
     * The suppression covers the final toArray into a raw Pair array, since Java cannot create a
     * generic array such as Pair<SealMode, Boolean>[] directly.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private Pair<Const.SealMode, Boolean>[] buildWipePairs(List<Map<String, Object>> wipeList) {
        List<Pair<Const.SealMode, Boolean>> result = new ArrayList<>();

        if (wipeList != null) {
            for (Map<String, Object> wipe : wipeList) {
                // getOrDefault only covers an absent key. A key present with a null value gives a
                // null modeStr, which matches no constant in the stream below, so the catch picks
                // Signature.
                String modeStr = (String) wipe.getOrDefault("mode", "Signature");
                boolean removeData = wipe.get("removeData") != null ?
                        (Boolean) wipe.get("removeData") : true;

                Const.SealMode sealMode;
                try {
                    // Matching ignores case against the enum constant names, so "signature" maps
                    // to Signature. A name matching no constant makes orElseThrow throw, and the
                    // catch turns that into Signature.
                    sealMode = Arrays.stream(Const.SealMode.values())
                            .filter(m -> m.name().equalsIgnoreCase(modeStr)).findFirst().orElseThrow();
                } catch (Exception e) {
                    sealMode = Const.SealMode.Signature;
                }
                result.add(new Pair<>(sealMode, removeData));
            }
        }

        // Covers both a null list and an empty one, so the client is always given at least one
        // pair.
        if (result.isEmpty()) {
            result.add(new Pair<>(Const.SealMode.Signature, true));
        }

        return result.toArray(new Pair[0]);
    }

    @Override
    protected String getDefaultExtension() {
        return ".ofd";
    }
}
