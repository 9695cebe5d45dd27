/*
 * Turns OFD merge, convert and generic ability requests into parameter maps, dispatches them to
 * ProcessEngine by ability code, and maps the engine's result map back onto response objects.
 * Conversion takes its code from the request or, failing that, from the source and target formats
 * through FormatAbilityCodeResolver.
 */
package com.weldanex.process.service.impl;

import com.weldanex.process.dto.api.OfdConvertRequest;
import com.weldanex.process.dto.api.OfdConvertResponse;
import com.weldanex.process.dto.api.OfdMergeRequest;
import com.weldanex.process.dto.api.OfdMergeResponse;
import com.weldanex.process.engine.ProcessEngine;
import com.weldanex.process.service.OfdProcessService;
import com.weldanex.process.util.FormatAbilityCodeResolver;

import java.util.HashMap;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * OFD文件处理服务实现
 * <p>
 * 通过 ProcessEngine 按能力码分发到具体的处理能力。
 * 格式转换的能力码可由 FormatAbilityCodeResolver 根据源格式和目标格式解析得到。
 * </p>
 *
 * @see com.weldanex.process.service.OfdProcessService
 * @see com.weldanex.process.util.FormatAbilityCodeResolver
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class OfdProcessServiceImpl implements OfdProcessService {

    private final ProcessEngine processEngine;

    @Override
    public OfdMergeResponse mergeOfd(OfdMergeRequest request) {
        // getSourceFileUrls must be non-null here, since its size is logged before anything else.
        log.info("OFD merge requested, sourceCount={}", request.getSourceFileUrls().size());

        Map<String, Object> params = new HashMap<>();
        // targetFileName goes to the engine under the key outputFileName and only when set; the
        // response echoes the requested name rather than one read from the result.
        params.put("sourceFileUrls", request.getSourceFileUrls());
        if (request.getTargetFileName() != null) {
            params.put("outputFileName", request.getTargetFileName());
        }

        Map<String, Object> result = processEngine.execute("OFD_MERGE", params);

        // fileSize is read as Number and widened to long, so either an Integer or a Long in the
        // result works; a missing size stays null.
        return OfdMergeResponse.builder()
                .fileUrl((String) result.get("resultFileUrl"))
                .fileName(request.getTargetFileName())
                .fileSize(result.get("fileSize") != null ? ((Number) result.get("fileSize")).longValue() : null)
                .build();
    }

    @Override
    public OfdConvertResponse convertOfd(OfdConvertRequest request) {
        // 解析能力码：优先使用显式指定的 abilityCode，否则通过 sourceFormat+targetFormat 自动解析
        String abilityCode = resolveAbilityCode(request);

        log.info("OFD convert requested, abilityCode={}, sourceFormat={}, targetFormat={}",
                abilityCode, request.getSourceFormat(), request.getTargetFormat());

        // Request params are copied into a new map, so the engine receives its own map rather than
        // the caller's.
        Map<String, Object> params = request.getParams() != null
                ? new HashMap<>(request.getParams())
                : new HashMap<>();

        Map<String, Object> result = processEngine.execute(abilityCode, params);

        // The full engine result goes back as extra, alongside the three fields picked out of it.
        return OfdConvertResponse.builder()
                .fileUrl((String) result.get("resultFileUrl"))
                .fileName((String) result.get("outputFileName"))
                .fileSize(result.get("fileSize") != null ? ((Number) result.get("fileSize")).longValue() : null)
                .extra(result)
                .build();
    }

    /**
     * 解析能力码：优先使用请求中显式指定的 abilityCode，
     * 若未指定则通过 sourceFormat+targetFormat 自动解析，
     * 两者都未提供时抛出 IllegalArgumentException
     */
    private String resolveAbilityCode(OfdConvertRequest request) {
        // An explicit abilityCode wins even when formats are also given; a null from the resolver
        // becomes an IllegalArgumentException.
        if (StringUtils.hasText(request.getAbilityCode())) {
            return request.getAbilityCode();
        }
        String resolved = FormatAbilityCodeResolver.resolve(request.getSourceFormat(), request.getTargetFormat());
        if (resolved == null) {
            throw new IllegalArgumentException(
                "Cannot resolve abilityCode: either abilityCode or sourceFormat+targetFormat must be provided");
        }
        return resolved;
    }

    @Override
    public Map<String, Object> executeAbility(String abilityCode, Map<String, Object> params) {
        // Passes straight to the engine; params must be non-null because its size is logged.
        log.info("Execute ability: {}, params size: {}", abilityCode, params.size());
        return processEngine.execute(abilityCode, params);
    }

}
