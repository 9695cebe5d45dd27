/*
 * MyBatis-Plus mapper for service_ability rows, extending BaseMapper's CRUD with a lookup by
 * ability code.
 */
package com.weldanex.process.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.weldanex.process.entity.ServiceAbility;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Select;

/**
 * ServiceAbility Mapper接口
 */
@Mapper
public interface ServiceAbilityMapper extends BaseMapper<ServiceAbility> {

    /**
     * Queries ability_code directly with no deleted filter; gives null when no row matches.
     */
    @Select("SELECT * FROM service_ability WHERE ability_code = #{abilityCode}")
    ServiceAbility selectByAbilityCode(String abilityCode);
}
