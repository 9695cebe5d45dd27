/*
 * Discards every written byte while counting how many were passed in; count() returns the running
 * total and close() resets it to zero.
 */
package com.yh.scofd.agent.wrapper.io;

import java.io.IOException;
import java.io.OutputStream;

public class EmptyOutputStream extends OutputStream {
    private long count;
    @Override
    public void write(byte b[], int off, int len) throws IOException {
        count += len;
    }

    @Override
    public void write(int b) throws IOException {
        count += 1L;
    }

    public long count(){
        return this.count;
    }

    @Override
    public void close() {
        this.count = 0L;
    }


}
