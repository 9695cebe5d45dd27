/*
 * Batch sent to med-index: the owning user, a target folderId, the source recordId and the items
 * to import.
 */
package com.weldanex.api.dto;

import java.util.List;

import lombok.Data;

/**
 * 能力输出文件自动入库请求（med-index）
 */
@Data
public class PersonalDocAutoImportRequest {

    private String userId;
    private String userAccount;
    private Long folderId;
    private String recordId;
    private List<PersonalDocAutoImportItemDTO> items;
}
