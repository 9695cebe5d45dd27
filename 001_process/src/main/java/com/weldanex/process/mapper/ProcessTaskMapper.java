/*
 * MyBatis-Plus mapper for process_task rows, adding a lookup by the task_id column to BaseMapper's
 * CRUD.
 */
package com.weldanex.process.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.weldanex.process.entity.ProcessTask;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Select;

/**
 * ProcessTask Mapper接口
 */
@Mapper
public interface ProcessTaskMapper extends BaseMapper<ProcessTask> {

    /**
     * Matches task_id, not the primary key that selectById uses; gives null when absent.
     */
    @Select("SELECT * FROM process_task WHERE task_id = #{taskId}")
    ProcessTask selectByTaskId(String taskId);
}
