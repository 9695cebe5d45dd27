/*
 * Routes an ability code to the ProcessHandler registered for it, timing each call and reporting
 * its outcome to the operation recorder. Spring supplies every handler bean at construction, and
 * they are keyed by their own ability code; execute looks the code up, runs the handler, then
 * records success or failure before returning or rethrowing.
 */
package com.weldanex.process.engine;

import com.weldanex.common.result.BizException;
import com.weldanex.common.result.ErrorCode;
import com.weldanex.process.handler.ProcessHandler;
import com.weldanex.process.service.OfdUserOperationRecorder;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ProcessEngine {

    private static final Logger log = LoggerFactory.getLogger(ProcessEngine.class);

    private final Map<String, ProcessHandler> handlerMap = new ConcurrentHashMap<>();
    private final OfdUserOperationRecorder ofdUserOperationRecorder;

    public ProcessEngine(final List<ProcessHandler> handlers,
            final OfdUserOperationRecorder ofdUserOperationRecorder) {
        this.ofdUserOperationRecorder = ofdUserOperationRecorder;
        for (ProcessHandler handler : handlers) {
            // Handlers sharing an ability code overwrite each other, so the last one in the
            // injected list wins.
            handlerMap.put(handler.getAbilityCode(), handler);
            log.info("Registered process handler: {}", handler.getAbilityCode());
        }
    }

    public Map<String, Object> execute(final String abilityCode, final Map<String, Object> params) {
        ProcessHandler handler = handlerMap.get(abilityCode);
        // An unknown code fails with PARAM_ERROR before any timing or recording, so no operation
        // entry is written for it.
        if (handler == null) {
            throw new BizException(ErrorCode.PARAM_ERROR,
                    "No handler found for ability: " + abilityCode);
        }
        // Params must be non-null, since its size is read here.
        log.info("ProcessEngine dispatching to handler: {}, params size: {}",
                abilityCode, params.size());
        long t0 = System.currentTimeMillis();
        try {
            Map<String, Object> result = handler.handle(params);
            long durationMs = System.currentTimeMillis() - t0;
            ofdUserOperationRecorder.recordAbilitySuccess(abilityCode, params, result, durationMs);
            return result;
        } catch (RuntimeException e) {
            long durationMs = System.currentTimeMillis() - t0;
            ofdUserOperationRecorder.recordAbilityFailure(abilityCode, params, e, durationMs);
            throw e;
        }
    }

    /**
     * Lets callers check a code before calling execute and so avoid its PARAM_ERROR.
     */
    public boolean hasHandler(final String abilityCode) {
        return handlerMap.containsKey(abilityCode);
    }
}
