/*
 * Base class for paged queries, defaulting to page 1 with 10 rows. No bounds are checked here.
 */
package com.weldanex.common.dto;

import lombok.Data;

/**
 * 分页查询参数（页码从 1 开始）
 */
@Data
public class PageQuery {

    private int page = 1;
    private int pageSize = 10;
}
