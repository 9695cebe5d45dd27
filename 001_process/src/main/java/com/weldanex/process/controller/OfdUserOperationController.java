/*
 * Exposes HTTP endpoints under /internal/process/ofd-user-operations for reading and deleting a
 * user's OFD operation records, and for other callers to report download and outgoing operations.
 * The read and delete endpoints pass only the query or the record id to
 * IOfdUserOperationRecordService, so the service decides whose records are affected. The two
 * report endpoints instead take the user id from the request body, check it, and hand the fields
 * to OfdUserOperationRecorder. Each endpoint wraps its outcome in Result.success, and a failed
 * check surfaces as a BizException with PARAM_ERROR.
 */
package com.weldanex.process.controller;

import com.weldanex.api.dto.RecordDocDownloadRequest;
import com.weldanex.api.dto.RecordOutgoingOperationRequest;
import com.weldanex.common.dto.PageResult;
import com.weldanex.common.result.BizException;
import com.weldanex.common.result.ErrorCode;
import com.weldanex.common.result.Result;
import com.weldanex.process.dto.api.OfdUserOperationQueryDTO;
import com.weldanex.process.dto.api.OfdUserOperationRecordVO;
import com.weldanex.process.service.IOfdUserOperationRecordService;
import com.weldanex.process.service.OfdUserOperationRecorder;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 门户「我的 OFD 操作记录」查询
 */
@Tag(name = "OFD用户操作记录", description = "门户用户查看自己的 OFD 原子能力操作记录（下载/合并/外发/封装/加附件/脱敏）")
@RestController
@RequestMapping("/internal/process/ofd-user-operations")
public class OfdUserOperationController {

    /**
     * Handles paged queries and deletions; no user id goes into these calls, so limiting them to
     * one user depends on this service.
     */
    private final IOfdUserOperationRecordService ofdUserOperationRecordService;
    private final OfdUserOperationRecorder ofdUserOperationRecorder;

    @GetMapping("/page")
    @Operation(summary = "分页查询我的操作记录",
            description = "按当前登录用户（网关 X-User-Id 或本机 JWT 拦截器写入的 UserContext）隔离。"
                    + "operationCategory 可选：DOWNLOAD/MERGE/OUTGOING/ENCAPSULATION/ADD_ATTACHMENT/VALIDATE/DESENSITIZE/ATOMIC；不传查全部。")
    public Result<PageResult<OfdUserOperationRecordVO>> page(OfdUserOperationQueryDTO query) {
        return Result.success(ofdUserOperationRecordService.pageMyRecords(query));
    }

    @DeleteMapping("/{recordId}")
    @Operation(summary = "删除一条我的操作记录")
    public Result<Void> delete(@PathVariable("recordId") String recordId) {
        // Only the path id is passed, so deleteMyRecord is responsible for checking whether the
        // record belongs to the caller.
        ofdUserOperationRecordService.deleteMyRecord(recordId);
        return Result.success();
    }

    @DeleteMapping("/mine/all")
    @Operation(summary = "清空我的全部操作记录")
    public Result<Void> clear() {
        ofdUserOperationRecordService.clearMyRecords();
        return Result.success();
    }

    @PostMapping("/record-doc-download")
    @Operation(
            summary = "上报文档下载统计",
            description = "写入 ofd_user_operation_record，operation_category=DOWNLOAD，ability_code 默认 DOC_DOWNLOAD_BY_IDS。")
    public Result<Void> recordDocDownload(@RequestBody RecordDocDownloadRequest request) {
        // A null body, or a userId that is empty or only whitespace, is rejected before anything
        // is written, because the record is attributed to this supplied id.
        if (request == null || !StringUtils.hasText(request.getUserId())) {
            throw new BizException(ErrorCode.PARAM_ERROR, "userId 不能为空");
        }
        // Zero or negative counts are rejected: fileCount 0 fails this check, while 1 passes.
        if (request.getFileCount() < 1) {
            throw new BizException(ErrorCode.PARAM_ERROR, "fileCount 须 >= 1");
        }
        // userAccount, fileSummary and abilityCode are forwarded without checks; only userId and
        // fileCount are validated here.
        ofdUserOperationRecorder.recordTrustedIndexDownload(
                request.getUserId(), request.getUserAccount(), request.getFileCount(),
                request.getFileSummary(), request.getAbilityCode());
        return Result.success();
    }

    @PostMapping("/record-outgoing")
    @Operation(
            summary = "上报外发操作记录",
            description = "供 med-perm 等内部服务调用，写入 operation_category=OUTGOING。")
    public Result<Void> recordOutgoing(@RequestBody RecordOutgoingOperationRequest request) {
        // Unlike the download report, this endpoint has no count check. Only userId is required,
        // and the other fields are forwarded as given.
        if (request == null || !StringUtils.hasText(request.getUserId())) {
            throw new BizException(ErrorCode.PARAM_ERROR, "userId 不能为空");
        }
        ofdUserOperationRecorder.recordTrustedOutgoingOperation(
                request.getUserId(), request.getUserAccount(), request.getAbilityCode(),
                request.getFileSummary(), request.getResultSummary(), request.getResponseData());
        return Result.success();
    }

    /**
     * Constructor injection sets both final dependencies once.
     */
    public OfdUserOperationController(final IOfdUserOperationRecordService ofdUserOperationRecordService, final OfdUserOperationRecorder ofdUserOperationRecorder) {
        this.ofdUserOperationRecordService = ofdUserOperationRecordService;
        this.ofdUserOperationRecorder = ofdUserOperationRecorder;
    }
}
