/*
 * MyBatis-Plus entity for the document table, where folders and files share one row shape and nest
 * through parentId. A file row also points to its stored bytes through fileId and fileKey.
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
 * 文档（文件夹/文件）实体
 */
@TableName("document")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Document {

    @TableId(type = IdType.AUTO)
    private Long id;

    @TableField("name")
    private String name;

    /** 0 = 文件夹，其它 = 文件 */
    @TableField("type")
    private Integer type;

    @TableField("suffix")
    private String suffix;

    /**
     * size is a boxed Long and can be null.
     */
    @TableField("size")
    private Long size;

    /** 父目录 ID，null 为根 */
    @TableField("parent_id")
    private Long parentId;

    /**
     * ownId is a Long, unlike the String userId in UserContext.
     */
    @TableField("own_id")
    private Long ownId;

    @TableField("create_date")
    private LocalDateTime createDate;

    /** 索引服务文件 ID */
    @TableField("file_id")
    private Long fileId;

    /** 存储 key */
    @TableField("file_key")
    private String fileKey;
}
