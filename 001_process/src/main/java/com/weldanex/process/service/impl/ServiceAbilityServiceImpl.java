/*
 * Manages service ability records: listing them, building a category tree, reading one by code,
 * creating, updating, deleting and switching status. Every read funnels rows through toVO, which
 * turns the JSON text columns into maps and lists, while writes go the other way through toJson.
 * Each single-ability operation first looks the row up by ability code and throws PARAM_ERROR when
 * it is absent (createAbility instead throws DOC_ALREADY_EXISTS when present). Status only changes
 * through enableAbility, disableAbility and setMaintenance, never through updateAbility.
 */
package com.weldanex.process.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.weldanex.common.result.BizException;
import com.weldanex.common.result.ErrorCode;
import com.weldanex.process.dto.api.AbilityCategoryTreeVO;
import com.weldanex.process.dto.api.AbilityVO;
import com.weldanex.process.entity.AbilityCategory;
import com.weldanex.process.entity.ServiceAbility;
import com.weldanex.process.mapper.AbilityCategoryMapper;
import com.weldanex.process.mapper.ServiceAbilityMapper;
import com.weldanex.process.service.ServiceAbilityService;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 能力服务实现
 */
@Service
public class ServiceAbilityServiceImpl implements ServiceAbilityService {
    private static final Logger log = LoggerFactory.getLogger(ServiceAbilityServiceImpl.class);

    /**
     * Mapper for ability rows; every operation here reads or writes through it.
     */
    private final ServiceAbilityMapper serviceAbilityMapper;
    /**
     * Mapper for categories, read only by listAbilityTree.
     */
    private final AbilityCategoryMapper abilityCategoryMapper;
    /**
     * Shared Jackson mapper used both to parse stored JSON columns and to write incoming objects
     * back as JSON text.
     */
    private final ObjectMapper objectMapper;

    @Override
    public List<AbilityVO> listAbilities() {
        LambdaQueryWrapper<ServiceAbility> wrapper = new LambdaQueryWrapper<>();
        wrapper.orderByAsc(ServiceAbility::getSortOrder);
        List<ServiceAbility> abilities = serviceAbilityMapper.selectList(wrapper);
        return abilities.stream().map(this::toVO).collect(Collectors.toList());
    }

    @Override
    public List<AbilityCategoryTreeVO> listAbilityTree() {
        // 1. 查询所有启用的分类
        LambdaQueryWrapper<AbilityCategory> catWrapper = new LambdaQueryWrapper<>();
        catWrapper.eq(AbilityCategory::getStatus, "ENABLED")
                  .orderByAsc(AbilityCategory::getSortOrder);
        List<AbilityCategory> categories = abilityCategoryMapper.selectList(catWrapper);

        // 2. 查询所有能力
        LambdaQueryWrapper<ServiceAbility> abilityWrapper = new LambdaQueryWrapper<>();
        abilityWrapper.orderByAsc(ServiceAbility::getSortOrder);
        List<ServiceAbility> allAbilities = serviceAbilityMapper.selectList(abilityWrapper);

        // 3. 按分类code分组能力
        Map<String, List<AbilityVO>> abilityMap = allAbilities.stream()
                .map(this::toVO)
                .filter(vo -> vo.getAbilityCategory() != null)
                .collect(Collectors.groupingBy(AbilityVO::getAbilityCategory,
                        LinkedHashMap::new, Collectors.toList()));

        // 4. 构建树形结构
        return categories.stream()
                .map(cat -> AbilityCategoryTreeVO.builder()
                        .categoryCode(cat.getCategoryCode())
                        .categoryName(cat.getCategoryName())
                        .categoryDesc(cat.getCategoryDesc())
                        .categoryIcon(cat.getCategoryIcon())
                        .sortOrder(cat.getSortOrder())
                        .status(cat.getStatus())
                        .abilities(abilityMap.getOrDefault(cat.getCategoryCode(), new ArrayList<>()))
                        .build())
                .collect(Collectors.toList());
    }

    @Override
    public AbilityVO getAbility(String abilityCode) {
        ServiceAbility ability = serviceAbilityMapper.selectByAbilityCode(abilityCode);
        if (ability == null) {
            throw new BizException(ErrorCode.PARAM_ERROR, "Ability not found: " + abilityCode);
        }
        return toVO(ability);
    }

    @Override
    public void enableAbility(String abilityCode) {
        updateAbilityStatus(abilityCode, "ENABLED");
        log.info("Ability enabled: {}", abilityCode);
    }

    @Override
    public void disableAbility(String abilityCode) {
        updateAbilityStatus(abilityCode, "DISABLED");
        log.info("Ability disabled: {}", abilityCode);
    }

    @Override
    public void setMaintenance(String abilityCode) {
        updateAbilityStatus(abilityCode, "MAINTENANCE");
        log.info("Ability set to maintenance: {}", abilityCode);
    }

    @Override
    public boolean checkAbilityAvailable(String abilityCode) {
        ServiceAbility ability = serviceAbilityMapper.selectByAbilityCode(abilityCode);
        return ability != null && "ENABLED".equals(ability.getStatus());
    }

    @Override
    public AbilityVO createAbility(AbilityVO abilityVO) {
        ServiceAbility existing = serviceAbilityMapper.selectByAbilityCode(abilityVO.getAbilityCode());
        if (existing != null) {
            throw new BizException(ErrorCode.DOC_ALREADY_EXISTS, "Ability already exists: " + abilityVO.getAbilityCode());
        }

        ServiceAbility ability = ServiceAbility.builder()
                .abilityCode(abilityVO.getAbilityCode())
                .abilityName(abilityVO.getAbilityName())
                .abilityDesc(abilityVO.getAbilityDesc())
                .abilityCategory(abilityVO.getAbilityCategory())
                .status(abilityVO.getStatus() != null ? abilityVO.getStatus() : "ENABLED")
                .version(abilityVO.getVersion() != null ? abilityVO.getVersion() : "1.0.0")
                .paramSchema(toJson(abilityVO.getParamSchema()))
                .apiPath(abilityVO.getApiPath())
                .apiMethod(abilityVO.getApiMethod() != null ? abilityVO.getApiMethod() : "POST")
                .requestParamsDesc(toJson(abilityVO.getRequestParamsDesc()))
                .responseParamsDesc(toJson(abilityVO.getResponseParamsDesc()))
                .requestExample(toJson(abilityVO.getRequestExample()))
                .responseExample(toJson(abilityVO.getResponseExample()))
                .sortOrder(abilityVO.getSortOrder() != null ? abilityVO.getSortOrder() : 0)
                .createTime(LocalDateTime.now())
                .updateTime(LocalDateTime.now())
                .build();

        // The returned VO is built from the in-memory entity, so its JSON fields are re-parsed
        // from the text just written.
        serviceAbilityMapper.insert(ability);
        log.info("Ability created: {}", abilityVO.getAbilityCode());

        return toVO(ability);
    }

    @Override
    public AbilityVO updateAbility(String abilityCode, AbilityVO abilityVO) {
        ServiceAbility ability = serviceAbilityMapper.selectByAbilityCode(abilityCode);
        if (ability == null) {
            throw new BizException(ErrorCode.PARAM_ERROR, "Ability not found: " + abilityCode);
        }

        LambdaUpdateWrapper<ServiceAbility> wrapper = new LambdaUpdateWrapper<>();
        wrapper.eq(ServiceAbility::getAbilityCode, abilityCode)
               .set(abilityVO.getAbilityName() != null, ServiceAbility::getAbilityName, abilityVO.getAbilityName())
               .set(abilityVO.getAbilityDesc() != null, ServiceAbility::getAbilityDesc, abilityVO.getAbilityDesc())
               .set(abilityVO.getAbilityCategory() != null, ServiceAbility::getAbilityCategory, abilityVO.getAbilityCategory())
               .set(abilityVO.getVersion() != null, ServiceAbility::getVersion, abilityVO.getVersion())
               .set(abilityVO.getParamSchema() != null, ServiceAbility::getParamSchema, toJson(abilityVO.getParamSchema()))
               .set(abilityVO.getApiPath() != null, ServiceAbility::getApiPath, abilityVO.getApiPath())
               .set(abilityVO.getApiMethod() != null, ServiceAbility::getApiMethod, abilityVO.getApiMethod())
               .set(abilityVO.getRequestParamsDesc() != null, ServiceAbility::getRequestParamsDesc, toJson(abilityVO.getRequestParamsDesc()))
               .set(abilityVO.getResponseParamsDesc() != null, ServiceAbility::getResponseParamsDesc, toJson(abilityVO.getResponseParamsDesc()))
               .set(abilityVO.getRequestExample() != null, ServiceAbility::getRequestExample, toJson(abilityVO.getRequestExample()))
               .set(abilityVO.getResponseExample() != null, ServiceAbility::getResponseExample, toJson(abilityVO.getResponseExample()))
               .set(abilityVO.getSortOrder() != null, ServiceAbility::getSortOrder, abilityVO.getSortOrder())
               .set(ServiceAbility::getUpdateTime, LocalDateTime.now());

        serviceAbilityMapper.update(null, wrapper);
        log.info("Ability updated: {}", abilityCode);

        // Re-reads the row so the caller receives the stored state rather than a merge of request
        // and old entity.
        return getAbility(abilityCode);
    }

    @Override
    public void deleteAbility(String abilityCode) {
        ServiceAbility ability = serviceAbilityMapper.selectByAbilityCode(abilityCode);
        if (ability == null) {
            throw new BizException(ErrorCode.PARAM_ERROR, "Ability not found: " + abilityCode);
        }
        serviceAbilityMapper.deleteById(ability.getId());
        log.info("Ability deleted: {}", abilityCode);
    }

    @Override
    public List<AbilityVO> listAbilitiesByCategory(String category) {
        LambdaQueryWrapper<ServiceAbility> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(ServiceAbility::getAbilityCategory, category)
               .orderByAsc(ServiceAbility::getSortOrder);
        List<ServiceAbility> abilities = serviceAbilityMapper.selectList(wrapper);
        return abilities.stream().map(this::toVO).collect(Collectors.toList());
    }

    /**
     * Checks existence first so an unknown code raises PARAM_ERROR; otherwise the update would
     * simply match no rows and nothing would report it. Only status and updateTime are written.
     */
    private void updateAbilityStatus(String abilityCode, String status) {
        ServiceAbility ability = serviceAbilityMapper.selectByAbilityCode(abilityCode);
        if (ability == null) {
            throw new BizException(ErrorCode.PARAM_ERROR, "Ability not found: " + abilityCode);
        }
        LambdaUpdateWrapper<ServiceAbility> wrapper = new LambdaUpdateWrapper<>();
        wrapper.eq(ServiceAbility::getAbilityCode, abilityCode)
               .set(ServiceAbility::getStatus, status)
               .set(ServiceAbility::getUpdateTime, LocalDateTime.now());
        serviceAbilityMapper.update(null, wrapper);
    }

    /**
     * Copies the plain columns and parses the JSON text columns; any column that is null or not
     * valid JSON becomes null in the VO.
     */
    private AbilityVO toVO(ServiceAbility ability) {
        Map<String, Object> paramSchemaMap = parseJsonToMap(ability.getParamSchema());
        List<Map<String, Object>> requestParamsDescList = parseJsonToList(ability.getRequestParamsDesc());
        List<Map<String, Object>> responseParamsDescList = parseJsonToList(ability.getResponseParamsDesc());
        Map<String, Object> requestExampleMap = parseJsonToMap(ability.getRequestExample());
        Map<String, Object> responseExampleMap = parseJsonToMap(ability.getResponseExample());

        return AbilityVO.builder()
                .abilityCode(ability.getAbilityCode())
                .abilityName(ability.getAbilityName())
                .abilityDesc(ability.getAbilityDesc())
                .abilityCategory(ability.getAbilityCategory())
                .status(ability.getStatus())
                .version(ability.getVersion())
                .paramSchema(paramSchemaMap)
                .apiPath(ability.getApiPath())
                .apiMethod(ability.getApiMethod())
                .requestParamsDesc(requestParamsDescList)
                .responseParamsDesc(responseParamsDescList)
                .requestExample(requestExampleMap)
                .responseExample(responseExampleMap)
                .sortOrder(ability.getSortOrder())
                .build();
    }

    /**
     * Null input gives null; malformed JSON is logged at warn level and also gives null, so a bad
     * stored value never fails a read.
     */
    private Map<String, Object> parseJsonToMap(String json) {
        if (json == null) {
            return null;
        }
        try {
            return objectMapper.readValue(json, Map.class);
        } catch (JsonProcessingException e) {
            log.warn("Failed to parse JSON to Map: {}", json);
            return null;
        }
    }

    /**
     * Same contract as parseJsonToMap, but for columns that hold a JSON array of objects.
     */
    private List<Map<String, Object>> parseJsonToList(String json) {
        if (json == null) {
            return null;
        }
        try {
            return objectMapper.readValue(json, List.class);
        } catch (JsonProcessingException e) {
            log.warn("Failed to parse JSON to List: {}", json);
            return null;
        }
    }

    /**
     * Null stays null so absent fields are stored as SQL null; a serialization failure also yields
     * null, without a log entry.
     */
    private String toJson(Object obj) {
        if (obj == null) {
            return null;
        }
        try {
            return objectMapper.writeValueAsString(obj);
        } catch (JsonProcessingException e) {
            return null;
        }
    }

    public ServiceAbilityServiceImpl(final ServiceAbilityMapper serviceAbilityMapper,
            final AbilityCategoryMapper abilityCategoryMapper, final ObjectMapper objectMapper) {
        this.serviceAbilityMapper = serviceAbilityMapper;
        this.abilityCategoryMapper = abilityCategoryMapper;
        this.objectMapper = objectMapper;
    }

}
