/*
 * Fields are set only through the all-args constructor and read through getters.
 */
package com.yh.scofd.agent;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 内存中的源文件：字节与扩展名（不含点）
 */
@Getter
@AllArgsConstructor
public class BytesFile {
    private byte[] srcFileBytes;
    private String srcExt;
}
