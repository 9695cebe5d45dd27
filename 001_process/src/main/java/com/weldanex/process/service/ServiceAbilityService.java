package com.weldanex.process.service;

import com.weldanex.process.dto.api.AbilityCategoryTreeVO;
import com.weldanex.process.dto.api.AbilityVO;

import java.util.List;

/**
 * 服务能力接口
 */
public interface ServiceAbilityService {

    /**
     * 查询所有能力列表
     */
    List<AbilityVO> listAbilities();

    /**
     * 查询能力树形展示（按分类分组）
     */
    List<AbilityCategoryTreeVO> listAbilityTree();

    /**
     * 查询能力详情
     */
    AbilityVO getAbility(String abilityCode);

    /**
     * 启用能力
     */
    void enableAbility(String abilityCode);

    /**
     * 禁用能力
     */
    void disableAbility(String abilityCode);

    /**
     * 检查能力是否可用
     */
    boolean checkAbilityAvailable(String abilityCode);

    /**
     * 添加能力
     */
    AbilityVO createAbility(AbilityVO ability);

    /**
     * 更新能力
     */
    AbilityVO updateAbility(String abilityCode, AbilityVO ability);

    /**
     * 删除能力
     */
    void deleteAbility(String abilityCode);

    /**
     * 能力维护（设置为维护状态）
     */
    void setMaintenance(String abilityCode);

    /**
     * 按分类查询能力列表
     */
    List<AbilityVO> listAbilitiesByCategory(String category);
}
