/*
 * Provides internal endpoints to create, read, update and delete API examples addressed by an
 * example code in the URL, plus a lookup of all examples for one API code. Each handler forwards
 * to ApiExampleManageService and wraps the result in Result.success; delete returns an empty
 * success.
 */
package com.weldanex.process.controller;

import com.weldanex.common.result.Result;
import com.weldanex.process.dto.thirdparty.ApiExampleCreateRequest;
import com.weldanex.process.dto.thirdparty.ApiExampleVO;
import com.weldanex.process.service.ApiExampleManageService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import java.util.List;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * API 示例管理接口控制器。
 *
 * <p>提供 API 示例的增删改查接口。</p>
 */
@Tag(name = "API Example Management", description = "API示例数据管理接口")
@RestController
@RequestMapping("/internal/process/api-example")
public class ApiExampleController {

    /**
     * This is the only state the controller holds, injected through the constructor.
     */
    private final ApiExampleManageService apiExampleManageService;

    public ApiExampleController(ApiExampleManageService apiExampleManageService) {
        this.apiExampleManageService = apiExampleManageService;
    }

    @Operation(summary = "创建API示例")
    @PostMapping
    public Result<ApiExampleVO> createExample(@Valid @RequestBody ApiExampleCreateRequest request) {
        // Create and update share ApiExampleCreateRequest, so @Valid applies the same constraints
        // to both before the service runs.
        return Result.success(apiExampleManageService.createExample(request));
    }

    @Operation(summary = "查询示例详情")
    @GetMapping("/{exampleCode}")
    public Result<ApiExampleVO> getExample(@PathVariable("exampleCode") String exampleCode) {
        return Result.success(apiExampleManageService.getExample(exampleCode));
    }

    @Operation(summary = "更新示例")
    @PutMapping("/{exampleCode}")
    public Result<ApiExampleVO> updateExample(@PathVariable("exampleCode") String exampleCode,
                                              @Valid @RequestBody ApiExampleCreateRequest request) {
        // The example code comes only from the path, and nothing here compares it with the request
        // body.
        return Result.success(apiExampleManageService.updateExample(exampleCode, request));
    }

    @Operation(summary = "删除示例")
    @DeleteMapping("/{exampleCode}")
    public Result<Void> deleteExample(@PathVariable("exampleCode") String exampleCode) {
        apiExampleManageService.deleteExample(exampleCode);
        return Result.success();
    }

    /**
     * The extra /api segment gives this route two segments, which keeps it apart from
     * /{exampleCode}, so example codes and API codes cannot collide.
     */
    @Operation(summary = "查询API的所有示例")
    @GetMapping("/api/{apiCode}")
    public Result<List<ApiExampleVO>> listExamplesByApiCode(@PathVariable("apiCode") String apiCode) {
        return Result.success(apiExampleManageService.listExamplesByApiCode(apiCode));
    }
}
