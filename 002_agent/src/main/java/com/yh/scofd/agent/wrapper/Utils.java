/*
 * Thin wrapper over Commons IO FilenameUtils.getExtension, e.g. "a.b.OFD" gives "OFD".
 */
package com.yh.scofd.agent.wrapper;

import org.apache.commons.io.FilenameUtils;

public class Utils {
    /** 最后一个点之后的扩展名，保留大小写；没有则为空串 */
    public static String getSuffix(String fileName) {
        return FilenameUtils.getExtension(fileName);
    }
}
