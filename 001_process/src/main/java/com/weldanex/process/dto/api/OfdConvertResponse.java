/*
 * Output file of an OFD conversion, given by its location, name and size, plus the processor's
 * whole result map.
 */
package com.weldanex.process.dto.api;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * OFD 转换响应
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OfdConvertResponse {

    private String fileUrl;
    private String fileName;
    private Long fileSize;
    /** 处理器返回的完整结果 */
    private Map<String, Object> extra;
}
