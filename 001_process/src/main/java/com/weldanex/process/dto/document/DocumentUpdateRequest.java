/*
 * Patch for a Document. Every field is a boxed type or a String, so a field left out of the body
 * arrives as null.
 */
package com.weldanex.process.dto.document;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 更新文档请求（字段均可选）
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DocumentUpdateRequest {

    private String name;
    private Integer type;
    private String suffix;
    private Long size;
    private Long parentId;
    private Long fileId;
    private String fileKey;
}
