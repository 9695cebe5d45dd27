/*
 * Returned by IndexFeignClient.getFileStorageMeta for one fileId, pairing its name with storeKey
 * and encryptKey.
 */
package com.weldanex.api.dto;

import lombok.Data;

/**
 * med-index 文件存储元数据
 */
@Data
public class IndexFileStorageMetaDTO {

    private Long fileId;
    private String fileName;
    private String storeKey;
    private String encryptKey;
}
