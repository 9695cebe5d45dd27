/*
 * Five states of an asynchronous task, from pending to cancelled.
 */
package com.weldanex.process.enums;

/**
 * 异步任务状态
 */
public enum ProcessTaskStatus {
    PENDING,
    RUNNING,
    SUCCESS,
    FAILED,
    CANCELLED
}
