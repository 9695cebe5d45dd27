/*
 * Holds one category's code, name and icon with its list of ability items; Lombok supplies the
 * accessors, builder and both constructors.
 */
package com.weldanex.process.dto.api;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AbilityPermissionTreeVO {

    private String categoryCode;
    private String categoryName;
    private String categoryIcon;
    private List<AbilityPermissionItemVO> abilities;
}
