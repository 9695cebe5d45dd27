package com.weldanex.storage.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 上传结果
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class StorageUploadResult {

    /** 存储类型，如 LOCAL */
    private String storageType;
    /** 存储路径 yyyy/MM/dd/&lt;name&gt; */
    private String storagePath;
    private Long fileSize;
    /** 内容 SM3 摘要（hex） */
    private String sm3Hash;
    /** SM4 密钥 hex；未加密为 null */
    private String sm4KeyHex;
}
