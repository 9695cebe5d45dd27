/*
 * The two constructors select the sizing mode. The int form sets dpi and converts the int sizes to
 * float. The float form keeps the default dpi of 96 and sets mmUnit.
 */
package com.yh.scofd.agent.wrapper.model;

import lombok.Getter;

import java.io.File;

/**
 * 图片源文件与尺寸（TempInfoByte 的文件版）
 */
@Getter
public class TempInfo {
    private final File file;
    private int dpi = 96;
    private float width;
    private float height;
    private boolean mmUnit;

    public TempInfo(File file, int dpi, int width, int height) {
        this.file = file;
        this.dpi = dpi;
        this.width = width;
        this.height = height;
    }

    public TempInfo(File file, float width, float height) {
        this.file = file;
        this.width = width;
        this.height = height;
        this.mmUnit = true;
    }
}
