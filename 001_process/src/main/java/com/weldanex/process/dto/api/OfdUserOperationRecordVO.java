/*
 * Describes one OFD user operation record for API responses, with Swagger schema annotations and a
 * plain getter and setter for each field. Each record pairs a category code with a display label.
 * Its outcome is split into a status, a summary, the raw response data as JSON and an error
 * message.
 */
package com.weldanex.process.dto.api;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.LocalDateTime;

@Schema(description = "OFD 原子能力用户操作记录")
public class OfdUserOperationRecordVO {

    @Schema(description = "记录ID")
    private String recordId;

    /**
     * Holds the category code, such as DOWNLOAD or MERGE, while operationTypeLabel carries the
     * readable text shown on the tab.
     */
    @Schema(description = "操作大类编码：DOWNLOAD/MERGE/…")
    private String operationCategory;

    @Schema(description = "操作类型中文，与页签一致")
    private String operationTypeLabel;

    @Schema(description = "底层能力编码")
    private String abilityCode;

    @Schema(description = "涉及文件名称摘要")
    private String fileNames;

    /**
     * A plain string rather than an enum: the schema expects SUCCESS or FAIL, but this class does
     * not check the value.
     */
    @Schema(description = "SUCCESS / FAIL")
    private String status;

    @Schema(description = "结果摘要")
    private String resultSummary;

    /**
     * Kept as a JSON string rather than an object, so callers must parse it to read the fields of
     * the ability result.
     */
    @Schema(description = "能力执行返回 data 的 JSON（与 /execute 的 data 字段一致）")
    private String responseData;

    @Schema(description = "失败时的错误信息")
    private String errorMessage;

    /**
     * A boxed Long so that it can be null, which the schema notes may happen for downloads.
     */
    @Schema(description = "执行耗时(ms)，下载可能为空")
    private Long durationMs;

    /**
     * LocalDateTime carries no time zone or offset.
     */
    @Schema(description = "操作时间")
    private LocalDateTime createTime;

    public String getRecordId() {
        return recordId;
    }

    public void setRecordId(String recordId) {
        this.recordId = recordId;
    }

    public String getOperationCategory() {
        return operationCategory;
    }

    public void setOperationCategory(String operationCategory) {
        this.operationCategory = operationCategory;
    }

    public String getOperationTypeLabel() {
        return operationTypeLabel;
    }

    public void setOperationTypeLabel(String operationTypeLabel) {
        this.operationTypeLabel = operationTypeLabel;
    }

    public String getAbilityCode() {
        return abilityCode;
    }

    public void setAbilityCode(String abilityCode) {
        this.abilityCode = abilityCode;
    }

    public String getFileNames() {
        return fileNames;
    }

    public void setFileNames(String fileNames) {
        this.fileNames = fileNames;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getResultSummary() {
        return resultSummary;
    }

    public void setResultSummary(String resultSummary) {
        this.resultSummary = resultSummary;
    }

    public String getResponseData() {
        return responseData;
    }

    public void setResponseData(String responseData) {
        this.responseData = responseData;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public Long getDurationMs() {
        return durationMs;
    }

    public void setDurationMs(Long durationMs) {
        this.durationMs = durationMs;
    }

    public LocalDateTime getCreateTime() {
        return createTime;
    }

    public void setCreateTime(LocalDateTime createTime) {
        this.createTime = createTime;
    }
}
