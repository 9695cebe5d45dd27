/*
 * Location, name and size of the single file produced by merging OFD documents.
 */
package com.weldanex.process.dto.api;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * OFD 合并响应
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OfdMergeResponse {

    private String fileUrl;
    private String fileName;
    private Long fileSize;
}
