/*
 * Receives the fields from a successful merge or OFD conversion response so that the result file
 * can be downloaded. Lombok generates the accessors.
 */
package com.weldanex.process.dto.api;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;
import lombok.Data;

/**
 * 下载合并 / OFD 转换结果文件的请求参数（与成功响应 data 字段对齐）
 */
@Data
@Schema(description = "处理结果下载参数（回传合并/转换成功响应 data 中的字段）")
public class ProcessResultDownloadRequest {

    @NotBlank
    @Schema(description = "存储路径，对应 data.resultFileUrl", example = "2026/05/09/OFD_MERGE_1778320420508.enc")
    private String resultFileUrl;

    /**
     * May be left out when the stored file is not encrypted.
     */
    @Schema(description = "SM4 密钥 hex，对应 data.sm4KeyHex；无加密时可不传")
    private String sm4KeyHex;

    @Schema(description = "下载文件名，对应 data.outputFileName")
    private String outputFileName;

    @Schema(description = "字节长度，对应 data.fileSize，可选（用于 Content-Length）")
    private Long fileSize;

    @Schema(description = "存储类型，对应 data.storageType，可选")
    private String storageType;

    @Schema(description = "结果文档 ID，对应 data.resultDocId，可选")
    private String resultDocId;
}
