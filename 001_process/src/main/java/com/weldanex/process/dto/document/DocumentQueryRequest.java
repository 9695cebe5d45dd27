/*
 * Paged document filter that inherits page and pageSize from PageQuery. The boxed fields stay null
 * when a filter is not given.
 */
package com.weldanex.process.dto.document;

import com.weldanex.common.dto.PageQuery;

import lombok.Getter;
import lombok.Setter;

/**
 * 文档分页查询请求
 */
@Getter
@Setter
public class DocumentQueryRequest extends PageQuery {

    /** 名称（模糊） */
    private String name;
    private Integer type;
    private String suffix;
    private Long parentId;
    private Long ownId;
}
