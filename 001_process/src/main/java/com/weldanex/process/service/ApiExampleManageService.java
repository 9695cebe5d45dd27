package com.weldanex.process.service;

import com.weldanex.process.dto.thirdparty.ApiExampleCreateRequest;
import com.weldanex.process.dto.thirdparty.ApiExampleVO;

import java.util.List;

/**
 * API示例管理服务接口
 * <p>
 * 提供API示例的 CRUD 操作。
 */
public interface ApiExampleManageService {

    /**
     * 创建API示例
     *
     * @param request 创建请求DTO
     * @return 创建结果VO
     */
    ApiExampleVO createExample(ApiExampleCreateRequest request);

    /**
     * 根据ID获取API示例
     *
     * @param exampleId 示例ID
     * @return 示例VO
     */
    ApiExampleVO getExample(String exampleId);

    /**
     * 更新API示例
     *
     * @param exampleId 示例ID
     * @param request   更新请求DTO
     * @return 更新后的示例VO
     */
    ApiExampleVO updateExample(String exampleId, ApiExampleCreateRequest request);

    /**
     * 删除API示例
     *
     * @param exampleId 示例ID
     */
    void deleteExample(String exampleId);

    /**
     * 根据API编码查询示例列表
     *
     * @param apiCode API编码
     * @return 示例VO列表
     */
    List<ApiExampleVO> listExamplesByApiCode(String apiCode);
}
