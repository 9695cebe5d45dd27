package com.weldanex.process.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.weldanex.process.entity.ThirdPartyAccessLog;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Select;

/**
 * ThirdPartyAccessLog Mapper接口
 */
@Mapper
public interface ThirdPartyAccessLogMapper extends BaseMapper<ThirdPartyAccessLog> {

    /**
     * 仅查询日志表中真实出现过的 API 名称。
     */
    @Select("SELECT DISTINCT api_name FROM third_party_access_log "
            + "WHERE api_name IS NOT NULL "
            + "  AND TRIM(api_name) <> '' "
            + "ORDER BY api_name")
    List<String> selectDistinctApiNames();
}
