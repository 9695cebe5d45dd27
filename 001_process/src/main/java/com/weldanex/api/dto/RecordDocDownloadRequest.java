/*
 * fileCount is a primitive int, so it falls back to 0 when the body leaves it out.
 */
package com.weldanex.api.dto;

import lombok.Data;

/**
 * 上报文档下载统计
 */
@Data
public class RecordDocDownloadRequest {

    private String userId;
    private String userAccount;
    private int fileCount;
    private String fileSummary;
    private String abilityCode;
}
