/*
 * Counts for each outcome of an import batch, together with the failure messages and the new file
 * IDs.
 */
package com.weldanex.api.dto;

import java.util.List;

import lombok.Data;

/**
 * 自动入库结果；fileIds 为新文件 ID，与条目顺序一致
 */
@Data
public class PersonalDocAutoImportResult {

    private Integer totalRequested;
    private Integer successCount;
    private Integer skippedCount;
    private Integer failedCount;
    private List<String> failures;
    private List<Long> fileIds;
}
