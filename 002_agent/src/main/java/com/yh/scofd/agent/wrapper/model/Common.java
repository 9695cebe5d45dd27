/*
 * Describes one source file of a packet by name, extension and data stream, plus optional size,
 * dpi, unit, attachment and compression settings. Each byte[] constructor wraps the array in a
 * ByteArrayInputStream and ends in a stream constructor. Each specialised constructor sets one
 * option group on top of the three-argument base.
 */
package com.yh.scofd.agent.wrapper.model;

import lombok.Setter;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.List;

/**
 * 包裹中的一个源文件；未设置的选项为 null，不写入包裹
 */
public class Common {
    private final String name;
    private final String ext;
    private final InputStream data;
    /**
     * Only width, height and dpi can be changed after construction; the other options are fixed by
     * the constructor chosen.
     */
    @Setter
    private Float width;
    @Setter
    private Float height;
    @Setter
    private Integer dpi;
    /**
     * Set only by the boolean byte[] constructor; boxed so that an unset value stays null.
     */
    private Boolean mmUnit;
    private List<String> attachmentNames;
    /**
     * Set only by the float byte[] constructor.
     */
    private Float compressionRatio;

    public Common(String name, String ext, InputStream data) {
        this.name = name;
        this.ext = ext;
        this.data = data;
    }

    public Common(String name, String ext, float width, float height, InputStream data) {
        this(name, ext, data);
        this.width = width;
        this.height = height;
    }

    public Common(String name, String ext, int dpi, InputStream data) {
        this(name, ext, data);
        this.dpi = dpi;
    }

    public Common(String name, String ext, InputStream data, List<String> attachmentNames) {
        this(name, ext, data);
        this.attachmentNames = attachmentNames;
    }

    public Common(String name, String ext, byte[] data) {
        this(name, ext, new ByteArrayInputStream(data));
    }

    public Common(String name, String ext, float width, float height, byte[] data) {
        this(name, ext, width, height, new ByteArrayInputStream(data));
    }

    public Common(String name, String ext, int dpi, byte[] data) {
        this(name, ext, dpi, new ByteArrayInputStream(data));
    }

    public Common(String name, String ext, byte[] data, List<String> attachmentNames) {
        this(name, ext, new ByteArrayInputStream(data), attachmentNames);
    }

    public Common(String name, String ext, boolean mmUnit, byte[] data) {
        this(name, ext, data);
        this.mmUnit = mmUnit;
    }

    public Common(String name, String ext, byte[] data, float compressionRatio) {
        this(name, ext, data);
        this.compressionRatio = compressionRatio;
    }
}
