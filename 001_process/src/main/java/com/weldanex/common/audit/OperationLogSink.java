/*
 * Destination for log records with a single method, so a lambda or a method reference can
 * implement it.
 */
package com.weldanex.common.audit;

/**
 * 操作日志写出目标
 */
@FunctionalInterface
public interface OperationLogSink {

    void save(OperationLogRecord record);
}
