/*
 * MyBatis-Plus mapper for the ability_category table; it inherits generic CRUD from BaseMapper and
 * adds one lookup by category code.
 */
package com.weldanex.process.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.weldanex.process.entity.AbilityCategory;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Select;

/**
 * AbilityCategory Mapper接口
 */
@Mapper
public interface AbilityCategoryMapper extends BaseMapper<AbilityCategory> {

    /**
     * A single-object return gives null when nothing matches.
     */
    @Select("SELECT * FROM ability_category WHERE category_code = #{categoryCode}")
    AbilityCategory selectByCategoryCode(String categoryCode);
}
