/*
 * Two constants telling internal callers apart from external ones.
 */
package com.weldanex.process.enums;

/**
 * 调用方类型
 */
public enum CallerType {
    INTERNAL,
    EXTERNAL
}
