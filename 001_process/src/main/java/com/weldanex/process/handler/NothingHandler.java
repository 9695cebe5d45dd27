/*
 * Registers a processing handler under the ability code "nothing" that performs no transformation
 * and passes the source bytes straight back.
 */
package com.weldanex.process.handler;

import com.weldanex.process.client.ConversionServiceClient;
import com.weldanex.storage.core.StorageService;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

/**
 * 无加工处理器
 * <p>
 * 不执行任何加工操作，直接返回源文档。
 * </p>
 */
@Component
public class NothingHandler extends AbstractProcessHandler {

    private static final Logger log = LoggerFactory.getLogger(NothingHandler.class);
    public static final String ABILITY_CODE = "nothing";

    /**
     * Dependencies are only forwarded to the superclass; this class uses none of them itself.
     */
    protected NothingHandler(ConversionServiceClient client, StorageService storageService, RestTemplate processRestTemplate) {
        super(client, storageService, processRestTemplate);
    }

    /**
     * Ignores params and returns the very array it received, not a copy, so null input yields
     * null.
     */
    @Override
    protected byte[] doProcess(Map<String, Object> params, byte[] sourceData) {
        // 无实际加工，直接返回
        return sourceData;
    }

    @Override
    public String getAbilityCode() {
        return ABILITY_CODE;
    }
}
