/*
 * Static helper with no instances that turns the audit record into the DTO sent to
 * med-operation-log.
 */
package com.weldanex.api.dto;

import com.weldanex.common.audit.OperationLogRecord;

/**
 * OperationLogRecord -> OperationLogDTO
 */
public final class OperationLogMappers {

    private OperationLogMappers() {
    }

    /**
     * Copies each of the fourteen fields unchanged, and null values pass through as null. record
     * itself must not be null, or the first getter call throws NullPointerException. A field left
     * out of this chain stays null in the DTO.
     */
    public static OperationLogDTO toDto(OperationLogRecord record) {
        return OperationLogDTO.builder()
                .title(record.getTitle())
                .businessType(record.getBusinessType())
                .method(record.getMethod())
                .requestMethod(record.getRequestMethod())
                .requestUrl(record.getRequestUrl())
                .operIp(record.getOperIp())
                .operParam(record.getOperParam())
                .jsonResult(record.getJsonResult())
                .status(record.getStatus())
                .errorMsg(record.getErrorMsg())
                .costTime(record.getCostTime())
                .operTime(record.getOperTime())
                .operUserId(record.getOperUserId())
                .operName(record.getOperName())
                .build();
    }
}
