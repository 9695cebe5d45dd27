/*
 * One node of a document tree, with the same fields as Document plus children, a list of nested
 * nodes of the same type.
 */
package com.weldanex.process.dto.document;

import java.time.LocalDateTime;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 文档目录树节点VO
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DocumentTreeVO {

    private Long id;
    private String name;
    /** 0 = 文件夹 */
    private Integer type;
    private String suffix;
    private Long size;
    private Long parentId;
    private Long ownId;
    private LocalDateTime createDate;
    private Long fileId;
    private String fileKey;
    private List<DocumentTreeVO> children;
}
