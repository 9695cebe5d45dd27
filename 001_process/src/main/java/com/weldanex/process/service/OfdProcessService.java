/*
 * Contract for OFD document processing, with typed merge and convert operations plus one generic
 * ability call.
 */
package com.weldanex.process.service;

import com.weldanex.process.dto.api.OfdConvertRequest;
import com.weldanex.process.dto.api.OfdConvertResponse;
import com.weldanex.process.dto.api.OfdMergeRequest;
import com.weldanex.process.dto.api.OfdMergeResponse;

import java.util.Map;

public interface OfdProcessService {

    OfdMergeResponse mergeOfd(OfdMergeRequest request);

    OfdConvertResponse convertOfd(OfdConvertRequest request);

    /**
     * Selects the operation by ability code and passes untyped parameter and result maps instead
     * of request and response objects.
     */
    Map<String, Object> executeAbility(String abilityCode, Map<String, Object> params);
}
