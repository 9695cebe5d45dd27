package com.weldanex.process.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.weldanex.process.entity.Document;

import org.apache.ibatis.annotations.Mapper;

/**
 * Document 文档实体 Mapper接口
 */
@Mapper
public interface DocumentMapper extends BaseMapper<Document> {
}
