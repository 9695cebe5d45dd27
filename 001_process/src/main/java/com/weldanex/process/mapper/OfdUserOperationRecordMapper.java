package com.weldanex.process.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.weldanex.process.entity.OfdUserOperationRecord;

import org.apache.ibatis.annotations.Mapper;

/**
 * OfdUserOperationRecord Mapper接口
 */
@Mapper
public interface OfdUserOperationRecordMapper extends BaseMapper<OfdUserOperationRecord> {
}
