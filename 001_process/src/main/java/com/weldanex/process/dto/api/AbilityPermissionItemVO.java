package com.weldanex.process.dto.api;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 应用权限分配树形结构中的能力叶节点
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
// 权限项：能力编码、名称、描述、是否已分配
public class AbilityPermissionItemVO {

    /** 能力编码（ability_code） */
    private String abilityCode;

    /** 能力名称 */
    private String abilityName;

    /** 能力描述 */
    private String abilityDesc;

    /** 当前应用是否已拥有该能力 */
    private Boolean assigned;
}
