/*
 * Checked exception, so callers of the agents' convert and submit methods must handle or declare
 * it.
 */
package com.yh.scofd.agent;

/**
 * 转换失败、超时或授权失败
 */
public class ConvertException extends Exception {
    public ConvertException(String message) {
        super(message);
    }

    public ConvertException(String message, Throwable cause) {
        super(message, cause);
    }
}
