/*
 * MyBatis-Plus entity for api_example: one named example of calling an API, linked to that API by
 * apiCode, with request, response and call samples kept as text.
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

import java.time.LocalDateTime;

/**
 * 接口示例实体
 */
@TableName("api_example")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ApiExample {

    /**
     * AUTO leaves the id to the database's auto-increment column.
     */
    @TableId(type = IdType.AUTO)
    private Long id;

    /**
     * exampleCode and apiCode are plain strings, and nothing in this class ties apiCode to another
     * table or checks that it exists.
     */
    @TableField("example_code")
    private String exampleCode;

    @TableField("api_code")
    private String apiCode;

    @TableField("example_name")
    private String exampleName;

    @TableField("example_desc")
    private String exampleDesc;

    /** 请求示例 JSON */
    @TableField("request_example")
    private String requestExample;

    /** 响应示例 JSON */
    @TableField("response_example")
    private String responseExample;

    @TableField("call_example")
    private String callExample;

    @TableField("sort_order")
    private Integer sortOrder;

    /** 0 = 正常，1 = 已删除 */
    @TableField("deleted")
    private Integer deleted;

    @TableField("create_time")
    private LocalDateTime createTime;

    @TableField("update_time")
    private LocalDateTime updateTime;
}
