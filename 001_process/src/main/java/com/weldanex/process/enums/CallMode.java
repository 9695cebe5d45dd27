package com.weldanex.process.enums;

/**
 * 能力调用模式
 */
public enum CallMode {
    /** 同步 */
    SYNC,
    /** 异步 */
    ASYNC
}
