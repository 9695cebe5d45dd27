/*
 * Implements the SWAP_PAGE ability. The swapPairs list of {a, b} maps is turned into an array of
 * Pair objects. That array is passed, with a temporary copy of the source OFD, to the conversion
 * client's swapPage call, whose output bytes are returned. Validation requires sourceFileUrl and a
 * non-null swapPairs list. Entries missing a page number are dropped later, in buildSwapPairs, and
 * the temporary file is deleted in finally.
 */
package com.weldanex.process.handler.page;

import com.weldanex.common.result.BizException;
import com.weldanex.common.result.ErrorCode;
import com.weldanex.process.client.ConversionServiceClient;
import com.weldanex.process.handler.AbstractProcessHandler;
import com.weldanex.storage.core.StorageService;
import com.yh.scofd.agent.wrapper.model.Pair;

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
 * 页面交换能力处理器 (SWAP_PAGE)
 * <p>
 * 规范参数:
 *   - sourceFileUrl: 完整地址（必填）
 *   - sourceFileName: 源文件名（选填）
 *   - swapPairs: 需要交换的页码组合 [{"a":5,"b":8}]（必填）
 * <p>
 * 返回：处理后的 OFD 字节数组
 */
@Component
public class SwapPageHandler extends AbstractProcessHandler {

    private static final Logger log = LoggerFactory.getLogger(SwapPageHandler.class);
    public static final String ABILITY_CODE = "SWAP_PAGE";

    public SwapPageHandler(ConversionServiceClient client,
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
        // Only a null list is rejected. A list whose entries all lack a or b still passes this
        // check and yields an empty swap array.
        if (getListOfMapParam(params, "swapPairs") == null) {
            throw new BizException(ErrorCode.PARAM_ERROR, "swapPairs不能为空");
        }
    }

    @Override
    protected byte[] doProcess(Map<String, Object> params, byte[] sourceData) {
        String fileName = getStringParam(params, "sourceFileName", "source.ofd");
        File tempFile = writeTempFile(sourceData, fileName);
        try {
            // 解析交换页码参数
            List<Map<String, Object>> swapPairsRaw = getListOfMapParam(params, "swapPairs");
            Pair<Integer, Integer>[] swap = buildSwapPairs(swapPairsRaw);

            ByteArrayOutputStream baos = createOutputStream();
            client.swapPage(tempFile, baos, swap);
            return baos.toByteArray();
        } finally {
            deleteTempFile(tempFile);
        }
    }

    /**
     * 构建 Pair<Integer, Integer>[] 数组，跳过 a 或 b 缺失的项
     */
    @SuppressWarnings("unchecked")
    private Pair<Integer, Integer>[] buildSwapPairs(List<Map<String, Object>> swapPairsRaw) {
        // Each entry's a and b go through safeInt with a null default, and an entry is kept only
        // when both resolve. For [{"a":5,"b":8},{"a":3}] the result holds the single pair (5, 8).
        // Entries keep their list order.
        List<Pair<Integer, Integer>> pairs = new ArrayList<>();
        for (Map<String, Object> pair : swapPairsRaw) {
            Integer a = safeInt(pair.get("a"), null);
            Integer b = safeInt(pair.get("b"), null);
            if (a != null && b != null) {
                pairs.add(new Pair<>(a, b));
            }
        }
        // A raw Pair[0] is used because a generic array cannot be created directly, which is why
        // the unchecked warning is suppressed above.
        return pairs.toArray(new Pair[0]);
    }

    @Override
    protected String getDefaultExtension() {
        return ".ofd";
    }
}
