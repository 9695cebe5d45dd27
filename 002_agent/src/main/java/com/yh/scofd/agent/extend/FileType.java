/*
 * Says which of three representations a data source holds.
 */
package com.yh.scofd.agent.extend;

/**
 * FileDataSource 的数据类型
 */
public enum FileType {
    FILE, BYTE_ARRAY, INPUT_STREAM
}
