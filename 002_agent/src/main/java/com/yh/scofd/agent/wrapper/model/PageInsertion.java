package com.yh.scofd.agent.wrapper.model;

import java.io.File;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * PDF页面插接信息项
 * 
 */
@Data
@EqualsAndHashCode
@ToString
public class PageInsertion {

    /**
     * 页面源
     */
    private File source;

    /**
     * 页面起始索引（0-n）
     * <p>
     * 如果页面源为PDF，则srcStart表示用于插接的起始页面。
     * </p>
     */
    private int srcStart;

    /**
     * 页面结束索引（0-n）
     * <p>
     * 如果页面源为PDF，则srcEnd表示用于插接的结束页面。
     * </p>
     */
    private int srcEnd;

    /**
     * 插接位置
     * <p>
     * 插接位置意味着源文件将被插接在文档索引的前面。
     * </p>
     */
    private int index;

    /**
     * 页面
     * @param source 源文件
     * @param srcStart 开始索引
     * @param srcEnd 结束索引
     * @param index 添加的页码
     */
    public PageInsertion(File source, int srcStart, int srcEnd, int index) {
        this.source = source;
        this.srcStart = srcStart;
        this.srcEnd = srcEnd;
        this.index = index;
    }

    /**
     * 设置源文档
     * 
     * @param source
     *            源文档
     */
    public void setSource(File source) {

        this.source = source;
    }

    /**
     * 设置起始页面
     * 
     * @param srcStart
     *            子源文档起始页面索引
     */
    public void setSrcStart(int srcStart) {

        this.srcStart = srcStart;
    }

    /**
     * 设置结束页面
     * 
     * @param srcEnd
     *            子源文档结束页面索引
     */
    public void setSrcEnd(int srcEnd) {

        this.srcEnd = srcEnd;
    }

    /**
     * 设置插接页码
     * 
     * @param index
     *            插接页码＜目标文档页码＞
     */
    public void setIndex(int index) {

        this.index = index;
    }
}
