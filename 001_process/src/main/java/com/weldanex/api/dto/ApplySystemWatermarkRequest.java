/*
 * Request body that names one stored file to watermark under the system watermark settings.
 */
package com.weldanex.api.dto;

import lombok.Data;

/**
 * 按系统水印配置加水印的请求
 */
@Data
public class ApplySystemWatermarkRequest {

    private Long fileId;
    private String fileName;
    private String fileType;
    private String mimeType;
}
