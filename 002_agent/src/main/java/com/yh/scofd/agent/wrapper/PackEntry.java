/*
 * wrap turns a null stream into a null entry, so optional streams need no separate check.
 */
package com.yh.scofd.agent.wrapper;

import java.io.InputStream;

/**
 * 打包时才读取的二进制条目；Packet 写入并关闭它的流
 */
public class PackEntry {
    final InputStream stream;

    private PackEntry(InputStream stream) {
        this.stream = stream;
    }

    public static PackEntry wrap(InputStream stream) {
        return stream == null ? null : new PackEntry(stream);
    }
}
