package com.weldanex.process.dto.api;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 能力分类树形结构VO
 * <p>
 * 每个能力分类下包含其所属的能力列表
 * </p>
 *
 * @see AbilityVO
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class AbilityCategoryTreeVO {

    /** 能力分类编码（对应一级分类） */
    private String categoryCode;

    /** 分类名称 */
    private String categoryName;

    /** 分类描述 */
    private String categoryDesc;

    /** 分类图标 */
    private String categoryIcon;

    /** 排序顺序 */
    private Integer sortOrder;

    /** 分类状态 */
    private String status;

    /** 该分类下的能力列表 */
    private List<AbilityVO> abilities;
}
