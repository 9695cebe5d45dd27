/*
 * Holds the result of a system watermark attempt. The all-args constructor is private, so the two
 * factories below set applied together with the other fields.
 */
package com.weldanex.api.dto;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 系统水印结果：applied=false 表示未加水印（配置未启用或类型不支持）
 */
@Data
@NoArgsConstructor
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class ApplySystemWatermarkVO {

    private boolean applied;
    private String fileName;
    private String contentBase64;

    /**
     * Sets applied to false and leaves fileName and contentBase64 null.
     */
    public static ApplySystemWatermarkVO skipped() {
        return new ApplySystemWatermarkVO(false, null, null);
    }

    public static ApplySystemWatermarkVO of(String fileName, String contentBase64) {
        return new ApplySystemWatermarkVO(true, fileName, contentBase64);
    }
}
