/*
 * Exposes internal REST endpoints for managing service abilities, each keyed by an ability code
 * taken from the URL. Every handler passes straight through: it calls the matching
 * ServiceAbilityService method and wraps the return value, or nothing, in Result.success. Lookups,
 * rules and errors are therefore handled in the service, and any exception it throws skips the
 * wrapping. Status changes use separate body-less POST endpoints rather than a field in the update
 * body.
 */
package com.weldanex.process.controller;

import com.weldanex.common.result.Result;
import com.weldanex.process.dto.api.AbilityCategoryTreeVO;
import com.weldanex.process.dto.api.AbilityVO;
import com.weldanex.process.service.ServiceAbilityService;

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
 * 能力管理控制器。
 *
 * <p>管理平台上的服务能力，包括：</p>
 * <ul>
 *   <li>创建/更新/删除能力</li>
 *   <li>查询能力列表/详情</li>
 *   <li>能力状态管理（启用/禁用/维护）</li>
 * </ul>
 */
@Tag(name = "Ability Management", description = "Service ability CRUD management")
@RestController
@RequestMapping("/internal/process/ability")
public class AbilityManageController {

    /**
     * This is the controller's only collaborator, injected through the constructor; the controller
     * keeps no other state.
     */
    private final ServiceAbilityService serviceAbilityService;

    public AbilityManageController(ServiceAbilityService serviceAbilityService) {
        this.serviceAbilityService = serviceAbilityService;
    }

    // ==================== CRUD ====================

    @Operation(summary = "Create ability")
    @PostMapping
    public Result<AbilityVO> createAbility(@Valid @RequestBody AbilityVO abilityVO) {
        // @Valid makes Spring check the body's constraints first, and a violation rejects the
        // request before the service is called.
        AbilityVO created = serviceAbilityService.createAbility(abilityVO);
        return Result.success(created);
    }

    @Operation(summary = "Update ability")
    @PutMapping("/{abilityCode}")
    public Result<AbilityVO> updateAbility(@PathVariable("abilityCode") String abilityCode,
                                            @Valid @RequestBody AbilityVO abilityVO) {
        // Both the path code and the body are passed on unchanged, and nothing here compares the
        // path code with any code inside the body.
        AbilityVO updated = serviceAbilityService.updateAbility(abilityCode, abilityVO);
        return Result.success(updated);
    }

    @Operation(summary = "Delete ability")
    @DeleteMapping("/{abilityCode}")
    public Result<Void> deleteAbility(@PathVariable("abilityCode") String abilityCode) {
        serviceAbilityService.deleteAbility(abilityCode);
        return Result.success();
    }

    @Operation(summary = "Get ability detail")
    @GetMapping("/{abilityCode}")
    public Result<AbilityVO> getAbility(@PathVariable("abilityCode") String abilityCode) {
        AbilityVO ability = serviceAbilityService.getAbility(abilityCode);
        return Result.success(ability);
    }

    /**
     * Spring prefers literal paths over the /{abilityCode} pattern. GET /list and GET /tree
     * therefore reach these handlers, and an ability coded list or tree cannot be read through the
     * detail endpoint.
     */
    @Operation(summary = "List all abilities")
    @GetMapping("/list")
    public Result<List<AbilityVO>> listAbilities() {
        List<AbilityVO> abilities = serviceAbilityService.listAbilities();
        return Result.success(abilities);
    }

    @Operation(summary = "获取能力树形结构", description = "返回一级分类+二级能力列表的树形结构，用于前端能力展示")
    @GetMapping("/tree")
    public Result<List<AbilityCategoryTreeVO>> listAbilityTree() {
        List<AbilityCategoryTreeVO> tree = serviceAbilityService.listAbilityTree();
        return Result.success(tree);
    }

    // ==================== 状态管理 ====================

    @Operation(summary = "Enable ability")
    @PostMapping("/{abilityCode}/enable")
    public Result<Void> enableAbility(@PathVariable("abilityCode") String abilityCode) {
        // Enable, disable and maintenance each map to their own service call. With no request
        // body, only the URL suffix chooses the target state.
        serviceAbilityService.enableAbility(abilityCode);
        return Result.success();
    }

    @Operation(summary = "Disable ability")
    @PostMapping("/{abilityCode}/disable")
    public Result<Void> disableAbility(@PathVariable("abilityCode") String abilityCode) {
        serviceAbilityService.disableAbility(abilityCode);
        return Result.success();
    }

    @Operation(summary = "Set ability to maintenance")
    @PostMapping("/{abilityCode}/maintenance")
    public Result<Void> setMaintenance(@PathVariable("abilityCode") String abilityCode) {
        serviceAbilityService.setMaintenance(abilityCode);
        return Result.success();
    }
}
