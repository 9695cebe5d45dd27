/*
 * Declares the med-auth calls. OpenFeign builds the implementation, finds the service by name and
 * puts /internal/auth in front of each mapping. Every reply is wrapped in Result, so callers check
 * isSuccess before they use data.
 */
package com.weldanex.api.client;

import com.weldanex.api.dto.ConfigFileDTO;
import com.weldanex.api.dto.ConfigVO;
import com.weldanex.common.context.UserContext;
import com.weldanex.common.result.Result;

import java.util.List;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * med-auth：用户与配置中心
 */
@FeignClient(name = "med-auth", path = "/internal/auth")
public interface AuthFeignClient {

    @GetMapping("/users/{userId}")
    Result<UserContext> getUserById(@PathVariable("userId") String userId);

    @GetMapping("/configs/domain/{domain}")
    Result<List<ConfigVO>> getConfigListByDomain(@PathVariable("domain") String domain);

    /**
     * The path goes in a query parameter, so a value that holds slashes still arrives as one
     * value.
     */
    @GetMapping("/configs/file")
    Result<ConfigFileDTO> getConfigFile(@RequestParam("relativePath") String relativePath);
}
