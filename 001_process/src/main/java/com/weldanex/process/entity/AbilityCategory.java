/*
 * MyBatis-Plus entity mapped to ability_category. The id is left null on insert and filled from
 * the database's auto-increment column, and each other field names its column explicitly.
 */
package com.weldanex.process.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 服务能力分类实体
 */
@TableName("ability_category")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AbilityCategory {

    @TableId(type = IdType.AUTO)
    private Long id;

    @TableField("category_code")
    private String categoryCode;

    @TableField("category_name")
    private String categoryName;

    @TableField("category_desc")
    private String categoryDesc;

    @TableField("category_icon")
    private String categoryIcon;

    /**
     * sortOrder is a boxed Integer, so a row without a value reads as null rather than 0.
     */
    @TableField("sort_order")
    private Integer sortOrder;

    /** ENABLED / DISABLED */
    @TableField("status")
    private String status;
}
