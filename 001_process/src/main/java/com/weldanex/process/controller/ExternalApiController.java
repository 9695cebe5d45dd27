/*
 * Spring REST controller for third-party callers under /api/process/external. It runs document
 * abilities synchronously (JSON or multipart), uploads temporary files, downloads results, manages
 * async tasks and lists abilities. Execution requests first resolve an ability code, either from
 * an explicit abilityCode or from a sourceFormat/targetFormat pair. They then check the calling
 * app's permission and rate limits, and only then delegate to the service layer. The calling app
 * comes from the "apiClient" request attribute, and when that attribute is missing, every
 * permission and rate check in this class is skipped.
 */
package com.weldanex.process.controller;

import com.weldanex.common.audit.OperLog;
import com.weldanex.common.result.BizException;
import com.weldanex.common.result.ErrorCode;
import com.weldanex.common.result.Result;
import com.weldanex.process.auth.RequireApiAuth;
import com.weldanex.process.auth.ThirdPartyAbilityPermissions;
import com.weldanex.process.dto.api.AbilityCategoryTreeVO;
import com.weldanex.process.dto.api.AbilityVO;
import com.weldanex.process.dto.api.AsyncTaskQueryResponse;
import com.weldanex.process.dto.api.AsyncTaskSubmitRequest;
import com.weldanex.process.dto.api.AsyncTaskSubmitResponse;
import com.weldanex.process.dto.api.ProcessResultDownloadRequest;
import com.weldanex.process.entity.ThirdPartyApp;
import com.weldanex.process.service.AsyncTaskService;
import com.weldanex.process.service.OfdProcessService;
import com.weldanex.process.service.ProcessResultDownloadService;
import com.weldanex.process.service.RateLimitService;
import com.weldanex.process.service.ServiceAbilityService;
import com.weldanex.process.util.FormatAbilityCodeResolver;
import com.weldanex.process.util.ProcessMultipartExecuteSupport;
import com.weldanex.storage.core.StorageService;
import com.weldanex.storage.dto.StorageUploadResult;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.Resource;
import org.springframework.http.MediaType;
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
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.multipart.MultipartFile;

/**
 * 外部第三方调用接口
 */
@RestController
@RequestMapping("/api/process/external")
@Tag(name = "External API", description = "外部第三方调用接口")
public class ExternalApiController {

    private static final Logger log = LoggerFactory.getLogger(ExternalApiController.class);
	private final OfdProcessService ofdProcessService;
	private final AsyncTaskService asyncTaskService;
	private final RateLimitService rateLimitService;
	private final ServiceAbilityService serviceAbilityService;
	private final ProcessResultDownloadService processResultDownloadService;
	/**
	 * Field-injected, unlike the other services, which the constructor sets; only the upload
	 * endpoint uses it.
	 */
	@Autowired
	private StorageService storageService;

    @PostMapping("/execute")
    @OperLog(title = "外部文档能力执行", businessType = "UPDATE")
    @Operation(summary = "同步执行能力",
            description = "鉴权：可传完整 HMAC 头；或本接口与 execute-multipart 仅传 X-App-Key（无 HMAC）。能力须在 allowed_apis 中。")
    @RequireApiAuth(required = true, logAccess = true)
    public Result<Map<String, Object>> execute(@RequestBody Map<String, Object> request) {
        // The code is resolved before any permission or rate check, so a body with neither
        // abilityCode nor a mappable format pair fails with IllegalArgumentException first.
        String abilityCode = resolveAbilityCode(request);
        applyExternalRateLimitAndPermission(abilityCode);

        // 参数优先取 params 字段；否则使用平铺在根节点的其余字段
        Map<String, Object> executeParams = resolveExecuteParams(request);

        return Result.success(ofdProcessService.executeAbility(abilityCode, executeParams));
    }

    @PostMapping(value = "/execute-multipart", consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    @OperLog(title = "外部文档能力执行(multipart)", businessType = "UPDATE")
    @Operation(summary = "同步执行能力（multipart）")
    @RequireApiAuth(required = true, logAccess = true)
    public Result<Map<String, Object>> executeMultipart(
            @RequestPart("metadata") String metadataJson,
            @RequestPart(value = "sourceFile", required = false) MultipartFile sourceFile,
            @RequestPart(value = "files", required = false) List<MultipartFile> attachmentParts) {
        // The metadata part follows the same abilityCode-or-format-pair rules as the JSON body of
        // execute.
        Map<String, Object> metadataMap = ProcessMultipartExecuteSupport.parseMetadataObject(metadataJson);
        String abilityCode = resolveAbilityCode(metadataMap);
        applyExternalRateLimitAndPermission(abilityCode);
        Map<String, Object> params = ProcessMultipartExecuteSupport.resolveHandlerParams(metadataMap, false);
        // The uploaded source file and attachments are merged into the same params map the handler
        // receives.
        ProcessMultipartExecuteSupport.mergeSourceFileAndAttachments(params, sourceFile, attachmentParts);
        return Result.success(ofdProcessService.executeAbility(abilityCode, params));
    }

    /**
     * 校验当前应用的能力权限、QPS 与日限额。
     */
    private void applyExternalRateLimitAndPermission(String abilityCode) {
        // A null app means no authenticated client object is on the request, and both checks are
        // skipped.
        ThirdPartyApp app = getCurrentApp();
        if (app != null) {
            // The permission check runs before the rate check, so a disallowed ability is rejected
            // without reaching the rate limiter.
            ThirdPartyAbilityPermissions.requireAllowedAbility(app, abilityCode);
            checkRateLimit(app);
        }
    }

    /**
     * 校验应用的 QPS 与日限额，超出时拒绝。
     */
    private void checkRateLimit(ThirdPartyApp app) {
        // Missing limits default to 100 QPS and 10000 per day; for example, qpsLimit null and
        // dailyLimit 500 checks 100 and 500. Because of short-circuiting, the daily check is not
        // called when the QPS check already fails.
        if (!rateLimitService.checkQpsLimit(app.getAppKey(), app.getQpsLimit() != null ? app.getQpsLimit() : 100)
                || !rateLimitService.checkDailyLimit(app.getAppKey(), app.getDailyLimit() != null ? app.getDailyLimit() : 10000)) {
            throw new BizException(ErrorCode.FORBIDDEN, "超出调用频率或每日调用量限制");
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> resolveExecuteParams(Map<String, Object> request) {
        // A map under "params" is returned as is, and sibling root fields are ignored. For
        // example, {"abilityCode":"x","params":{"a":1},"b":2} yields {"a":1}. If "params" holds a
        // non-map value, the flat path runs and copies the "params" key itself.
        Object nested = request.get("params");
        if (nested instanceof Map) {
            return (Map<String, Object>) nested;
        }
        // Flat mode keeps request key order and drops only the three routing keys. For example,
        // {"abilityCode":"x","a":1} yields {"a":1}.
        Map<String, Object> flat = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : request.entrySet()) {
            String k = e.getKey();
            if ("abilityCode".equals(k) || "sourceFormat".equals(k) || "targetFormat".equals(k)) {
                continue;
            }
            flat.put(k, e.getValue());
        }
        return flat;
    }


	// 上传处理文件
	@PostMapping("/upload")
	@OperLog(title = "上传处理文件", businessType = "UPLOAD")
	@RequireApiAuth(required = true, logAccess = true)
	public Result<StorageUploadResult> uploadProcessFile(@RequestParam("file") MultipartFile file) throws IOException {
		// An empty file returns a failure result instead of throwing.
		if (file.isEmpty()) {
			return Result.fail("上传文件参数不能为空");
		}
		String fileName = file.getOriginalFilename();
		// 存储名格式：tmp_[timestamp]_[原文件名]
		String fileStoreName = "tmp_" + System.currentTimeMillis() + "_" + fileName;
		// The multipart stream goes straight to storage, and an IOException from reading it
		// propagates to the caller.
		StorageUploadResult storageUploadResult = storageService.upload(fileStoreName, file.getInputStream(), false, true);
		return Result.success(storageUploadResult);
	}

    /**
     * 下载同步处理结果文件，请求体为 execute 返回 data 中的存储字段。
     */
    @PostMapping(value = "/result/download", consumes = MediaType.APPLICATION_JSON_VALUE)
    @OperLog(title = "外部下载处理结果文件", businessType = "EXPORT")
    @Operation(
            summary = "下载同步处理结果文件",
            description = "请求体为 execute 返回 data 中的存储字段，用于合并/转换后下载")
    @RequireApiAuth(required = true, logAccess = true)
    public ResponseEntity<Resource> downloadResult(@Valid @RequestBody ProcessResultDownloadRequest request) {
        // Downloads carry no ability code, so only the rate limit applies, not the ability
        // permission.
        ThirdPartyApp app = getCurrentApp();
        if (app != null) {
            checkRateLimit(app);
        }
        return processResultDownloadService.download(request);
    }

    private String resolveAbilityCode(Map<String, Object> request) {
		// 优先使用 abilityCode
		String abilityCode = (String) request.get("abilityCode");
		// A non-string abilityCode value makes the cast above fail with ClassCastException, and a
		// blank string falls through to format mapping.
		if (StringUtils.hasText(abilityCode)) {
			return abilityCode;
		}

		// 降级：通过 sourceFormat + targetFormat 映射
		String sourceFormat = (String) request.get("sourceFormat");
		String targetFormat = (String) request.get("targetFormat");

		String resolved = FormatAbilityCodeResolver.resolve(sourceFormat, targetFormat);
		// A null result means the format pair gave no ability code, including when either format
		// is absent from the request.
		if (resolved != null) {
			return resolved;
		}

		// Reached only when neither an explicit code nor a mapped format pair produced a code.
		throw new IllegalArgumentException("Cannot resolve abilityCode: either abilityCode or sourceFormat+targetFormat must be provided");
	}

	// ==================== 异步任务接口 ====================

	@PostMapping("/async/submit")
	@OperLog(title = "外部提交异步处理任务", businessType = "INSERT")
	@Operation(summary = "异步提交任务")
	@RequireApiAuth(required = true, logAccess = true)
	public Result<AsyncTaskSubmitResponse> submitTask(
			@Valid @RequestBody AsyncTaskSubmitRequest request) {
		// Unlike execute, an unresolvable ability code does not throw here. The permission check
		// is skipped, the rate check still runs, and the request reaches the service unchanged.
		ThirdPartyApp app = getCurrentApp();
		if (app != null) {
			String abilityCode = StringUtils.hasText(request.getAbilityCode()) ? request.getAbilityCode()
					: FormatAbilityCodeResolver.resolve(request.getSourceFormat(), request.getTargetFormat());
			if (abilityCode != null) {
				ThirdPartyAbilityPermissions.requireAllowedAbility(app, abilityCode);
			}
			checkRateLimit(app);
		}
		return Result.success(asyncTaskService.submitTask(request));
	}

	/**
	 * Query and cancel do no permission or rate checks in this controller, and logAccess is false
	 * for both.
	 */
	@GetMapping("/async/task/{taskId}")
	@Operation(summary = "查询异步任务状态")
	@RequireApiAuth(required = true, logAccess = false)
	public Result<AsyncTaskQueryResponse> queryTask(@PathVariable("taskId") String taskId) {
		return Result.success(asyncTaskService.queryTask(taskId));
	}

	@PostMapping("/async/task/{taskId}/cancel")
	@OperLog(title = "外部取消异步任务", businessType = "UPDATE")
	@Operation(summary = "取消异步任务")
	@RequireApiAuth(required = true, logAccess = false)
	public Result<Void> cancelTask(@PathVariable("taskId") String taskId) {
		// Any ownership or state check on the task is left to the service; the controller returns
		// success if no exception is thrown.
		asyncTaskService.cancelTask(taskId);
		return Result.success();
	}

	// ==================== 能力发现接口 ====================

	@GetMapping("/abilities")
	@Operation(summary = "查询可用能力列表（平铺）")
	public Result<List<AbilityVO>> listAbilities() {
		List<AbilityVO> abilities = serviceAbilityService.listAbilities();
		return Result.success(abilities);
	}

	@GetMapping("/abilities/tree")
	@Operation(summary = "查询可用能力列表（树形）")
	public Result<List<AbilityCategoryTreeVO>> listAbilitiesAsTree() {
		List<AbilityCategoryTreeVO> tree = serviceAbilityService.listAbilityTree();
		return Result.success(tree);
	}

	@GetMapping("/ability/{abilityCode}")
	@Operation(summary = "获取单个能力详情及API说明")
	public Result<AbilityVO> getAbilityDetail(@PathVariable("abilityCode") String abilityCode) {
		AbilityVO ability = serviceAbilityService.getAbility(abilityCode);
		return Result.success(ability);
	}

	/**
	 * 从 request attribute "apiClient" 获取当前认证应用
	 */
	private ThirdPartyApp getCurrentApp() {
		// This assumes it runs on a request-handling thread; outside one, getRequestAttributes
		// returns null and the chained call throws.
		Object attr = RequestContextHolder
				.getRequestAttributes()
				.getAttribute("apiClient", org.springframework.web.context.request.RequestAttributes.SCOPE_REQUEST);
		// Any non-ThirdPartyApp value, or no attribute at all, is treated as "no app", which
		// disables the callers' checks.
		if (attr instanceof ThirdPartyApp) {
			return (ThirdPartyApp) attr;
		}
		return null;
	}

    /**
     * Spring supplies these five services through the constructor; storageService is injected
     * separately on its field.
     */
    public ExternalApiController(final OfdProcessService ofdProcessService, final AsyncTaskService asyncTaskService,
            final RateLimitService rateLimitService, final ServiceAbilityService serviceAbilityService,
            final ProcessResultDownloadService processResultDownloadService) {
        this.ofdProcessService = ofdProcessService;
        this.asyncTaskService = asyncTaskService;
        this.rateLimitService = rateLimitService;
        this.serviceAbilityService = serviceAbilityService;
        this.processResultDownloadService = processResultDownloadService;
    }
}
