/*
 * One output file to import. storeKey points to its stored bytes, and the file also carries its
 * SM4 key as hex and its SM3 hash.
 */
package com.weldanex.api.dto;

import lombok.Data;

/**
 * 自动入库的一个文件
 */
@Data
public class PersonalDocAutoImportItemDTO {

    private String recordId;
    private String operationCategory;
    private String abilityCode;
    private String storeKey;
    private String fileName;
    private String fileType;
    private String mimeType;
    private String storeType;
    private String encryptType;
    private String sm4KeyHex;
    private String sm3Hash;
    private Long fileSize;
}
