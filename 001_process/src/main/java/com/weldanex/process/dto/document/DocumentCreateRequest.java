/*
 * Request body for creating a document or folder; only name is validated, as non-blank, type 0
 * marks a folder, and the other fields pass through unchecked.
 */
package com.weldanex.process.dto.document;

import jakarta.validation.constraints.NotBlank;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 创建文档请求
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DocumentCreateRequest {

    @NotBlank(message = "文档名称不能为空")
    private String name;
    /** 0 = 文件夹 */
    private Integer type;
    private String suffix;
    private Long size;
    private Long parentId;
    private Long ownId;
    private Long fileId;
    private String fileKey;
}
