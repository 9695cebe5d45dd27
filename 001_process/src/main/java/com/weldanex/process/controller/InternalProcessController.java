/*
 * Exposes internal HTTP endpoints under /internal/process that hand document work to service beans
 * and wrap their answers in Result.success. It covers synchronous OFD merge and convert, generic
 * ability execution from a JSON body or a multipart request, system watermarking, temporary file
 * upload, result download, and submit, query and cancel for async tasks. Both execute endpoints
 * share resolveAbilityCode, so they apply the same rule for choosing the handler. Service
 * exceptions are not caught here and propagate to the caller.
 */
package com.weldanex.process.controller;

import com.weldanex.api.dto.ApplySystemWatermarkRequest;
import com.weldanex.api.dto.ApplySystemWatermarkVO;
import com.weldanex.common.audit.OperLog;
import com.weldanex.common.result.Result;
import com.weldanex.process.dto.api.AsyncTaskQueryResponse;
import com.weldanex.process.dto.api.AsyncTaskSubmitRequest;
import com.weldanex.process.dto.api.AsyncTaskSubmitResponse;
import com.weldanex.process.dto.api.OfdConvertRequest;
import com.weldanex.process.dto.api.OfdConvertResponse;
import com.weldanex.process.dto.api.OfdMergeRequest;
import com.weldanex.process.dto.api.OfdMergeResponse;
import com.weldanex.process.dto.api.ProcessResultDownloadRequest;
import com.weldanex.process.engine.ProcessEngine;
import com.weldanex.process.service.AsyncTaskService;
import com.weldanex.process.service.OfdProcessService;
import com.weldanex.process.service.ProcessResultDownloadService;
import com.weldanex.process.service.SystemWatermarkApplyService;
import com.weldanex.process.util.FormatAbilityCodeResolver;
import com.weldanex.process.util.ProcessMultipartExecuteSupport;
import com.weldanex.storage.core.StorageService;
import com.weldanex.storage.dto.StorageUploadResult;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.Resource;
import org.springframework.http.ResponseEntity;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * 内部微服务调用的文档处理API
 */
@Tag(name = "Internal Process", description = "内部微服务调用的文档处理API")
@RestController
@RequestMapping("/internal/process")
public class InternalProcessController {

    /**
     * Collaborators set once by the constructor; storageService is instead field-injected further
     * down.
     */
    private final OfdProcessService ofdProcessService;
    private final AsyncTaskService asyncTaskService;
    private final ProcessEngine processEngine;
    private final ProcessResultDownloadService processResultDownloadService;
    private final SystemWatermarkApplyService systemWatermarkApplyService;

    @PostMapping("/ofd/merge")
    @OperLog(title = "OFD文档合并", businessType = "UPDATE")
    @Operation(summary = "OFD文件合并（同步）")
    public Result<OfdMergeResponse> mergeOfd(
            @Valid @RequestBody OfdMergeRequest request) {
        // Because of @Valid, a request that fails bean validation is rejected before this call, so
        // the service only sees validated input.
        OfdMergeResponse response = ofdProcessService.mergeOfd(request);
        return Result.success(response);
    }

    @PostMapping("/ofd/convert")
    @OperLog(title = "OFD格式转换", businessType = "UPDATE")
    @Operation(summary = "OFD格式转换（同步）", description = "根据sourceFormat和targetFormat自动路由到对应的转换Handler")
    public Result<OfdConvertResponse> convertOfd(
            @Valid @RequestBody OfdConvertRequest request) {
        OfdConvertResponse response = ofdProcessService.convertOfd(request);
        return Result.success(response);
    }

    @PostMapping("/execute")
    @OperLog(title = "文档处理能力执行(内部)", businessType = "UPDATE")
    @Operation(summary = "通用能力执行（同步）",
        description = "通过abilityCode路由到对应的Handler执行处理，也支持通过sourceFormat+targetFormat自动推导abilityCode。" +
                      "支持所有已注册的文档处理能力，包括格式转换、水印、页面操作、安全控制、文档加工等。")
    public Result<Map<String, Object>> executeProcess(@RequestBody Map<String, Object> request) {
        // The ability code is resolved first, so an unresolvable request throws
        // IllegalArgumentException before params are read or any handler runs.
        String abilityCode = resolveAbilityCode(request);
        // A body without "params" runs the ability with an empty map; a "params" value that is not
        // a JSON object fails this cast with ClassCastException.
        Map<String, Object> params = (Map<String, Object>) request.getOrDefault("params", new HashMap<>());
        Map<String, Object> result = ofdProcessService.executeAbility(abilityCode, params);
        return Result.success(result);
    }

    @PostMapping(value = "/execute-multipart", consumes = "multipart/form-data")
    @OperLog(title = "文档处理能力执行(multipart)", businessType = "UPDATE")
    @Operation(summary = "通用能力执行（同步，multipart）",
            description = "metadata 为 JSON 字符串，结构同 /execute 的 body（含 abilityCode 与 params）；"
                    + "sourceFile 为主 OFD（可选）；files 为多个附件（可重复同名 part）。")
    public Result<Map<String, Object>> executeProcessMultipart(
            @RequestPart("metadata") String metadataJson,
            @RequestPart(value = "sourceFile", required = false) MultipartFile sourceFile,
            @RequestPart(value = "files", required = false) List<MultipartFile> attachmentParts) {
        // The metadata part is a JSON string with the same shape as the /execute body, so it is
        // parsed into a map before the shared resolution logic can use it.
        Map<String, Object> meta = ProcessMultipartExecuteSupport.parseMetadataObject(metadataJson);
        String abilityCode = resolveAbilityCode(meta);
        // Handler params are taken from the parsed metadata by the helper rather than read
        // directly as in /execute.
        Map<String, Object> params = ProcessMultipartExecuteSupport.resolveHandlerParams(meta, true);
        // Both file parts are optional and are merged into params in place, so the ability may
        // receive no file at all when neither part is sent.
        ProcessMultipartExecuteSupport.mergeSourceFileAndAttachments(params, sourceFile, attachmentParts);
        Map<String, Object> result = ofdProcessService.executeAbility(abilityCode, params);
        return Result.success(result);
    }

    @PostMapping("/apply-system-watermark")
    @Operation(summary = "按系统水印配置加水印",
            description = "读取 auth 域 watermark / 键 watermark-config，对 OFD/PDF 加水印并返回 Base64，不落存储。"
                    + "配置未启用或不支持的类型返回 applied=false。")
    public Result<ApplySystemWatermarkVO> applySystemWatermark(@RequestBody ApplySystemWatermarkRequest request) {
        // The service's result, including the case where nothing was applied, is always wrapped as
        // success here.
        return Result.success(systemWatermarkApplyService.apply(request));
    }

    @PostMapping(value = "/upload")
    @OperLog(title = "上传处理文件", businessType = "UPLOAD")
    public Result<StorageUploadResult> uploadProcessFile(@RequestParam("file") MultipartFile file) throws IOException {
        // An empty upload returns a failure Result instead of throwing, so the caller receives a
        // normal response body carrying the message.
        if(file.isEmpty()) {
            return Result.fail("上传文件参数不能为空");
        }
        String fileName = file.getOriginalFilename();
        // The store name is the original name prefixed with the current milliseconds, e.g. "a.ofd"
        // becomes "tmp_<millis>_a.ofd"; two uploads with the same name in the same millisecond get
        // the same store name, and a missing original name is concatenated as "null".
        String fileStoreName = "tmp_"+ System.currentTimeMillis()+"_"+fileName;
        // storageService is field-injected, so it is only available after construction and not
        // inside the constructor.
        StorageUploadResult storageUploadResult = storageService.upload(fileStoreName, file.getInputStream(), false, true);
        return Result.success(storageUploadResult);
    }

    @PostMapping(value = "/result/download", consumes = "application/json")
    @OperLog(title = "下载文档处理结果", businessType = "EXPORT")
    @Operation(summary = "下载处理结果文件", description = "请求体传入 execute 同步返回 data 中的 resultFileUrl、outputFileName、sm4KeyHex、fileSize 等字段")
    public ResponseEntity<Resource> downloadProcessResult(
            @Valid @RequestBody ProcessResultDownloadRequest request) {
        // The service's ResponseEntity is returned as is, not wrapped in Result, so status,
        // headers and body all come from the download service.
        return processResultDownloadService.download(request);
    }

    /**
     * 解析 abilityCode：优先使用 abilityCode 字段，其次通过 sourceFormat+targetFormat 自动推导
     */
    private String resolveAbilityCode(Map<String, Object> request) {
        // A non-string abilityCode value fails this cast; hasText treats null, empty and
        // whitespace-only values as absent, so those fall through to format-based resolution.
        String abilityCode = (String) request.get("abilityCode");
        if (StringUtils.hasText(abilityCode)) {
            return abilityCode;
        }
        String sourceFormat = (String) request.get("sourceFormat");
        String targetFormat = (String) request.get("targetFormat");
        // If the format fields are missing or not strings, the outcome depends on the resolver;
        // for example, a "pdf"/"ofd" pair yields whatever code it maps to.
        String resolved = FormatAbilityCodeResolver.resolve(sourceFormat, targetFormat);
        // A null from the resolver is turned into IllegalArgumentException, so the ability service
        // never receives a null code.
        if (resolved == null) {
            throw new IllegalArgumentException(
                    "Cannot resolve abilityCode: either abilityCode or sourceFormat+targetFormat must be provided");
        }
        return resolved;
    }

    // ==================== 异步任务 API ====================

    @PostMapping("/task/submit")
    @OperLog(title = "提交异步文档处理任务", businessType = "INSERT")
    @Operation(summary = "提交异步任务")
    public Result<AsyncTaskSubmitResponse> submitTask(
            @Valid @RequestBody AsyncTaskSubmitRequest request) {
        // Bean validation runs before submission, and the response from the service is returned as
        // is.
        AsyncTaskSubmitResponse response = asyncTaskService.submitTask(request);
        return Result.success(response);
    }

    @GetMapping("/task/{taskId}")
    @Operation(summary = "查询任务状态")
    public Result<AsyncTaskQueryResponse> queryTask(@PathVariable("taskId") String taskId) {
        // The taskId path segment is passed unchanged to the service, which decides how an unknown
        // id is reported.
        AsyncTaskQueryResponse response = asyncTaskService.queryTask(taskId);
        return Result.success(response);
    }

    @PostMapping("/task/{taskId}/cancel")
    @OperLog(title = "取消异步文档处理任务", businessType = "UPDATE")
    @Operation(summary = "取消任务")
    public Result<Void> cancelTask(@PathVariable("taskId") String taskId) {
        // Success is returned without a body once the service returns without throwing; any
        // failure to cancel surfaces only as a propagated exception.
        asyncTaskService.cancelTask(taskId);
        return Result.success();
    }

    /**
     * This dependency is injected into the field after construction and is used only by the upload
     * endpoint.
     */
    @Autowired
    private StorageService storageService;

    /**
     * Spring uses this constructor to supply the final collaborators.
     */
    public InternalProcessController(final OfdProcessService ofdProcessService, final AsyncTaskService asyncTaskService, final ProcessEngine processEngine, final ProcessResultDownloadService processResultDownloadService, final SystemWatermarkApplyService systemWatermarkApplyService) {
        this.ofdProcessService = ofdProcessService;
        this.asyncTaskService = asyncTaskService;
        this.processEngine = processEngine;
        this.processResultDownloadService = processResultDownloadService;
        this.systemWatermarkApplyService = systemWatermarkApplyService;
    }
}
