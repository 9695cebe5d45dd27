/*
 * Manages API example records, which are created, fetched, updated and deleted by example code and
 * listed by API code. The request and response example objects are written as JSON strings and
 * parsed back into objects by toVO, and every returned view goes through toVO. Update and delete
 * first look up the row by its example code with selectOne and then act on the entity or its id. A
 * code that matches no row raises a BizException with PARAM_ERROR for get, update and delete.
 */
package com.weldanex.process.service.impl;

import com.alibaba.fastjson2.JSON;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.weldanex.common.result.BizException;
import com.weldanex.common.result.ErrorCode;
import com.weldanex.common.util.IdGenerator;
import com.weldanex.process.dto.thirdparty.ApiExampleCreateRequest;
import com.weldanex.process.dto.thirdparty.ApiExampleVO;
import com.weldanex.process.entity.ApiExample;
import com.weldanex.process.mapper.ApiExampleMapper;
import com.weldanex.process.service.ApiExampleManageService;

import java.time.LocalDateTime;
import java.util.List;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
@RequiredArgsConstructor
public class ApiExampleManageServiceImpl implements ApiExampleManageService {

    private final ApiExampleMapper apiExampleMapper;

    @Override
    @Transactional
    public ApiExampleVO createExample(ApiExampleCreateRequest request) {
        ApiExample entity = ApiExample.builder()
                .exampleCode("EX" + IdGenerator.uuid().substring(0, 8).toUpperCase())
                .apiCode(request.getApiCode())
                .exampleName(request.getExampleName())
                .exampleDesc(request.getExampleDesc())
                .requestExample(request.getRequestExample() != null ? JSON.toJSONString(request.getRequestExample()) : null)
                .responseExample(request.getResponseExample() != null ? JSON.toJSONString(request.getResponseExample()) : null)
                .callExample(request.getCallExample())
                .sortOrder(request.getSortOrder() != null ? request.getSortOrder() : 0)
                .deleted(0)
                .createTime(LocalDateTime.now())
                .updateTime(LocalDateTime.now())
                .build();
        apiExampleMapper.insert(entity);
        // The view is built from the entity in memory, so no second read from the database is
        // made.
        return toVO(entity);
    }

    @Override
    public ApiExampleVO getExample(String exampleCode) {
        LambdaQueryWrapper<ApiExample> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(ApiExample::getExampleCode, exampleCode);
        ApiExample entity = apiExampleMapper.selectOne(wrapper);
        if (entity == null) {
            throw new BizException(ErrorCode.PARAM_ERROR, "示例不存在: " + exampleCode);
        }
        return toVO(entity);
    }

    @Override
    @Transactional
    public ApiExampleVO updateExample(String exampleCode, ApiExampleCreateRequest request) {
        LambdaQueryWrapper<ApiExample> queryWrapper = new LambdaQueryWrapper<>();
        queryWrapper.eq(ApiExample::getExampleCode, exampleCode);
        ApiExample entity = apiExampleMapper.selectOne(queryWrapper);
        if (entity == null) {
            throw new BizException(ErrorCode.PARAM_ERROR, "示例不存在: " + exampleCode);
        }

        // On the entity, every editable field except the sort order is replaced with the request
        // value, so a null in the request clears that field. The sort order keeps its current
        // value when omitted. The example code, id and create time are left as they were.
        entity.setApiCode(request.getApiCode());
        entity.setExampleName(request.getExampleName());
        entity.setExampleDesc(request.getExampleDesc());
        entity.setRequestExample(request.getRequestExample() != null ? JSON.toJSONString(request.getRequestExample()) : null);
        entity.setResponseExample(request.getResponseExample() != null ? JSON.toJSONString(request.getResponseExample()) : null);
        entity.setCallExample(request.getCallExample());
        entity.setSortOrder(request.getSortOrder() != null ? request.getSortOrder() : entity.getSortOrder());
        entity.setUpdateTime(LocalDateTime.now());
        // The returned view reflects the entity as changed in memory, not a fresh read of the row.
        apiExampleMapper.updateById(entity);
        return toVO(entity);
    }

    @Override
    @Transactional
    public void deleteExample(String exampleCode) {
        LambdaQueryWrapper<ApiExample> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(ApiExample::getExampleCode, exampleCode);
        ApiExample entity = apiExampleMapper.selectOne(wrapper);
        if (entity == null) {
            throw new BizException(ErrorCode.PARAM_ERROR, "示例不存在: " + exampleCode);
        }
        // Deletion uses the primary key of the row found above, so the code must first resolve to
        // an existing row.
        apiExampleMapper.deleteById(entity.getId());
    }

    @Override
    public List<ApiExampleVO> listExamplesByApiCode(String apiCode) {
        // Row selection and order come from the mapper query. Each row is then converted through
        // toVO.
        return apiExampleMapper.selectByApiCode(apiCode).stream()
                .map(this::toVO)
                .collect(Collectors.toList());
    }

    /**
     * Converts an entity to its view, parsing the stored JSON strings back into objects and
     * leaving null columns as null. A stored value that is not a JSON object will fail in
     * JSON.parseObject.
     */
    private ApiExampleVO toVO(ApiExample entity) {
        return ApiExampleVO.builder()
                .id(entity.getId())
                .exampleCode(entity.getExampleCode())
                .apiCode(entity.getApiCode())
                .exampleName(entity.getExampleName())
                .exampleDesc(entity.getExampleDesc())
                .requestExample(entity.getRequestExample() != null ? JSON.parseObject(entity.getRequestExample()) : null)
                .responseExample(entity.getResponseExample() != null ? JSON.parseObject(entity.getResponseExample()) : null)
                .callExample(entity.getCallExample())
                .sortOrder(entity.getSortOrder())
                .createTime(entity.getCreateTime())
                .updateTime(entity.getUpdateTime())
                .build();
    }
}
