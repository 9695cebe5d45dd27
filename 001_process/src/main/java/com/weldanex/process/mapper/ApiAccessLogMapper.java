package com.weldanex.process.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.weldanex.process.entity.ApiAccessLog;

import org.apache.ibatis.annotations.Mapper;

/**
 * ApiAccessLog Mapper接口
 */
@Mapper
public interface ApiAccessLogMapper extends BaseMapper<ApiAccessLog> {
}
