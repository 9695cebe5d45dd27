/*
 * Contract for the current user's OFD operation records: paged listing, deleting one record by id,
 * and clearing them all.
 */
package com.weldanex.process.service;

import com.weldanex.common.dto.PageResult;
import com.weldanex.process.dto.api.OfdUserOperationQueryDTO;
import com.weldanex.process.dto.api.OfdUserOperationRecordVO;

/**
 * No method takes a user parameter, so the implementation decides who the current user is.
 */
public interface IOfdUserOperationRecordService {

    /**
     * 分页查询当前用户的 OFD 操作记录
     */
    PageResult<OfdUserOperationRecordVO> pageMyRecords(OfdUserOperationQueryDTO query);

    /**
     * 根据记录ID删除当前用户的操作记录
     */
    void deleteMyRecord(String id);

    /**
     * 清空当前用户的全部操作记录
     */
    void clearMyRecords();
}
