/*
 * One page of results, built by the static factory PageResult.of, whose arguments follow field
 * order: total, page, pageSize, list.
 */
package com.weldanex.common.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * 分页结果
 */
@Data
@AllArgsConstructor(staticName = "of")
public class PageResult<T> {

    private long total;
    private int page;
    private int pageSize;
    private List<T> list;
}
