/*
 * Adds an operation-category filter to the inherited paging query so that OFD user operation
 * records can be listed one category at a time.
 */
package com.weldanex.process.dto.api;

import com.weldanex.common.dto.PageQuery;

/**
 * OFD 原子能力用户操作记录分页查询（按操作大类过滤）
 */
public class OfdUserOperationQueryDTO extends PageQuery {

    private String operationCategory;

    public String getOperationCategory() {
        return operationCategory;
    }

    public void setOperationCategory(String operationCategory) {
        this.operationCategory = operationCategory;
    }
}
