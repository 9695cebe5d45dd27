/*
 * Extends IOException, so methods declaring IOException pass it on unchanged.
 */
package com.yh.scofd.agent.wrapper;

import java.io.IOException;

/**
 * 打包失败（如源文件没有扩展名）
 */
public class PackException extends IOException {
    public PackException(String message) {
        super(message);
    }
}
