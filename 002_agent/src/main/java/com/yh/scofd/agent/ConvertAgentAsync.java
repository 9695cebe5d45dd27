/*
 * Abstract base for asynchronous conversion agents. convert writes to an OutputStream and returns
 * a String, convertNoWait reports through a callback, and submit returns a String. Subclasses must
 * assign executor, which close stops with shutdownNow, interrupting running tasks.
 */
package com.yh.scofd.agent;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;

/**
 * 异步转换代理基类（HTTPAgentAsync）
 */
public abstract class ConvertAgentAsync implements Closeable {
    protected ExecutorService executor;

    public abstract String convert(InputStream packet, OutputStream result, String token, boolean raise)
            throws ConvertException, IOException;

    public abstract void convertNoWait(InputStream packet, ConvertCallback callback, String token, boolean raise)
            throws IOException;

    public abstract String submit(InputStream packet, String token, boolean raise) throws IOException, ConvertException;

    @Override
    public void close() throws IOException {
        executor.shutdownNow();
    }
}
