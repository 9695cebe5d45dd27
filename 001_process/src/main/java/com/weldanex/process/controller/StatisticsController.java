/*
 * Exposes three read-only statistics endpoints under /internal/process/statistics. Each one calls
 * a single StatisticsService method and wraps the returned map in Result.success. Only the call
 * statistics endpoint takes input: a start date and an end date bound from ISO query parameters.
 */
package com.weldanex.process.controller;

import com.weldanex.common.result.Result;
import com.weldanex.process.service.StatisticsService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.time.LocalDate;
import java.util.Map;

import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 统计查询API
 */
@Tag(name = "Process Statistics", description = "Process service statistics")
@RestController
@RequestMapping("/internal/process/statistics")
public class StatisticsController {

    /**
     * This is the only dependency, assigned in the constructor; the controller holds no other
     * state.
     */
    private final StatisticsService statisticsService;

    /**
     * Both dates are required request parameters in yyyy-MM-dd form. A missing or malformed value
     * fails binding before this method runs, and the controller does not compare the two dates, so
     * their order is left to the service.
     */
    @GetMapping("/calls")
    @Operation(summary = "Get call statistics")
    public Result<Map<String, Object>> getCallStatistics(
            @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate startDate,
            @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate endDate) {
        // The map's keys and values come entirely from the service; the controller adds nothing.
        Map<String, Object> stats = statisticsService.getCallStatistics(startDate, endDate);
        return Result.success(stats);
    }

    @GetMapping("/abilities")
    @Operation(summary = "Get ability statistics")
    public Result<Map<String, Object>> getAbilityStatistics() {
        // No parameters are taken, so these figures are whatever the service computes without a
        // date range.
        Map<String, Object> stats = statisticsService.getAbilityStatistics();
        return Result.success(stats);
    }

    @GetMapping("/performance")
    @Operation(summary = "Get performance statistics")
    public Result<Map<String, Object>> getPerformanceStatistics() {
        // Like the ability endpoint, this returns the service's map unchanged and has no date
        // filter.
        Map<String, Object> stats = statisticsService.getPerformanceStatistics();
        return Result.success(stats);
    }

    public StatisticsController(final StatisticsService statisticsService) {
        this.statisticsService = statisticsService;
    }
}
