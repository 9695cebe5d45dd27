/*
 * Report of one outgoing operation: the user, the ability used, file and result summaries, and the
 * raw response data.
 */
package com.weldanex.api.dto;

import lombok.Data;

/**
 * 上报外发操作记录
 */
@Data
public class RecordOutgoingOperationRequest {

    private String userId;
    private String userAccount;
    private String abilityCode;
    private String fileSummary;
    private String resultSummary;
    private String responseData;
}
