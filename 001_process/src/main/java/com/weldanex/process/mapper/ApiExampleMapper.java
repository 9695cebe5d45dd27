/*
 * MyBatis-Plus mapper for api_example rows, with generic CRUD from BaseMapper plus a list lookup
 * by API code.
 */
package com.weldanex.process.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.weldanex.process.entity.ApiExample;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Select;

/**
 * ApiExample Mapper接口
 */
@Mapper
public interface ApiExampleMapper extends BaseMapper<ApiExample> {

    /**
     * Skips rows whose deleted flag is set and returns the rest in sort_order order; an unknown
     * code gives an empty list.
     */
    @Select("SELECT * FROM api_example WHERE api_code = #{apiCode} AND deleted = 0 ORDER BY sort_order")
    List<ApiExample> selectByApiCode(String apiCode);
}
