/*
 * Posts one operation log to med-operation-log. OperationLogMappers.toDto builds the
 * OperationLogDTO body this call takes from an OperationLogRecord, and the reply carries no data.
 */
package com.weldanex.api.client;

import com.weldanex.api.dto.OperationLogDTO;
import com.weldanex.common.result.Result;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;

/**
 * med-operation-log：操作日志
 */
@FeignClient(name = "med-operation-log", path = "/internal/operation-log")
public interface OperationLogFeignClient {

    @PostMapping("/logs")
    Result<Void> saveOperationLog(@RequestBody OperationLogDTO dto);
}
