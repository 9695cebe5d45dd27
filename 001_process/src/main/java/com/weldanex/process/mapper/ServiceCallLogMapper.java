package com.weldanex.process.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.weldanex.process.entity.ServiceCallLog;

import org.apache.ibatis.annotations.Mapper;

/**
 * ServiceCallLog Mapper接口
 */
@Mapper
public interface ServiceCallLogMapper extends BaseMapper<ServiceCallLog> {
}
