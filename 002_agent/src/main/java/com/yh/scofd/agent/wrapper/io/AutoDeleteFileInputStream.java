/*
 * Deletes the file on close, after closing the stream. Deletion errors are swallowed, and if the
 * close itself throws, the file is not deleted.
 */
package com.yh.scofd.agent.wrapper.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * 关闭时删除文件的文件输入流
 */
public class AutoDeleteFileInputStream extends FileInputStream {
    private final File file;

    public AutoDeleteFileInputStream(File file) throws FileNotFoundException {
        super(file);
        this.file = file;
    }

    @Override
    public void close() throws IOException {
        super.close();
        FileUtils.deleteQuietly(file);
    }
}
