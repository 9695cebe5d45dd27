/*
 * MyBatis-Plus mapper for third_party_app rows, adding two single-row lookups, by app key and by
 * app id, to BaseMapper's CRUD.
 */
package com.weldanex.process.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.weldanex.process.entity.ThirdPartyApp;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Select;

/**
 * ThirdPartyApp Mapper接口
 */
@Mapper
public interface ThirdPartyAppMapper extends BaseMapper<ThirdPartyApp> {

    /**
     * Gives null for an unknown key.
     */
    @Select("SELECT * FROM third_party_app WHERE app_key = #{appKey}")
    ThirdPartyApp selectByAppKey(String appKey);

    /**
     * Same shape as the key lookup but matches the app_id column.
     */
    @Select("SELECT * FROM third_party_app WHERE app_id = #{appId}")
    ThirdPartyApp selectByAppId(String appId);
}
