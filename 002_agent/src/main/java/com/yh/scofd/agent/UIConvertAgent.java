/*
 * Abstract base for user-side agents. Subclasses supply executor, which close stops with
 * shutdownNow, and can call getMethodName to find out which method called them.
 */
package com.yh.scofd.agent;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;

/**
 * 用户端转换代理基类（UIHTTPAgent）
 */
public abstract class UIConvertAgent implements Closeable {
    protected ExecutorService executor;

    public abstract void convert(InputStream packet, OutputStream result, String token, boolean raise)
            throws ConvertException, IOException;

    public abstract String submit(InputStream packet, String token, boolean raise) throws IOException;

    /**
     * 调用本代理方法的那个方法名（调用 getMethodName 的代理方法的调用者）
     */
    protected String getMethodName() {
        // Element 0 is getStackTrace, 1 is getMethodName, 2 is the agent method, and 3 is that
        // method's caller.
        return Thread.currentThread().getStackTrace()[3].getMethodName();
    }

    @Override
    public void close() throws IOException {
        executor.shutdownNow();
    }
}
