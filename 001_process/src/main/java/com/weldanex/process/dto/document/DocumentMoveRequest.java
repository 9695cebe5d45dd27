package com.weldanex.process.dto.document;

import jakarta.validation.constraints.NotNull;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 移动文件夹请求DTO
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DocumentMoveRequest {

    /**
     * 目标父文件夹ID（必填）
     */
    @NotNull(message = "目标父文件夹ID不能为空")
    private Long targetParentId;
}
