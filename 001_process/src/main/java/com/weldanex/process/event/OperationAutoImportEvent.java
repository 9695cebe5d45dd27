/*
 * Carries one finished operation through Spring's event publishing so that a listener can import
 * the resulting document. The constructor stores the record, category, ability code, call
 * parameters and result exactly as passed, and each getter hands back the same reference.
 */
package com.weldanex.process.event;

import com.weldanex.process.entity.OfdUserOperationRecord;

import java.util.Map;

import org.springframework.context.ApplicationEvent;

/**
 * 操作完成后的文档自动入库事件
 * @param record      操作记录实体
 * @param operationCategory  操作类别
 * @param abilityCode 能力标识
 * @param params      原调用参数
 * @param result      调用结果
 */
public class OperationAutoImportEvent extends ApplicationEvent {

    /**
     * ApplicationEvent is serializable through EventObject, so the version id is fixed here.
     */
    private static final long serialVersionUID = 1L;

    private final OfdUserOperationRecord record;
    private final String operationCategory;
    private final String abilityCode;
    /**
     * Both maps are kept by reference, not copied, so later changes by the publisher or a listener
     * show through this event.
     */
    private final Map<String, Object> params;
    private final Map<String, Object> result;

    public OperationAutoImportEvent(Object source,
                                    OfdUserOperationRecord record,
                                    String operationCategory,
                                    String abilityCode,
                                    Map<String, Object> params,
                                    Map<String, Object> result) {
        // EventObject rejects a null source with IllegalArgumentException.
        super(source);
        this.record = record;
        this.operationCategory = operationCategory;
        this.abilityCode = abilityCode;
        this.params = params;
        this.result = result;
    }

    public OfdUserOperationRecord getRecord() {
        return record;
    }

    public String getOperationCategory() {
        return operationCategory;
    }

    public String getAbilityCode() {
        return abilityCode;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public Map<String, Object> getResult() {
        return result;
    }
}
