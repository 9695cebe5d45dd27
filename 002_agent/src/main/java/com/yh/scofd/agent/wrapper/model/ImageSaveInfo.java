package com.yh.scofd.agent.wrapper.model;

import java.io.File;

public class ImageSaveInfo {

    public static final int INDEX_ALL[] = new int[0];

    private File                srcFile;

    private int                 dpi;

    private float               width;

    private float               height;

    private int                 pageIndex[];

    @SuppressWarnings("unchecked")
    private Pair<Integer, Integer>[] pageRange;

    public ImageSaveInfo(File srcFile) {
        this.srcFile = srcFile;
        this.pageIndex = INDEX_ALL;
    }

    public ImageSaveInfo(File srcFile, int dpi, int pageIndex[]) {
        this.dpi = dpi;
        this.pageIndex = pageIndex;
        this.srcFile = srcFile;
    }

    @SuppressWarnings("unchecked")
    public ImageSaveInfo(File srcFile, int dpi, Pair<Integer, Integer>[] pageRange) {
        this.dpi = dpi;
        this.pageRange = pageRange;
        this.srcFile = srcFile;
    }

    public ImageSaveInfo(File srcFile, float width, int pageIndex[]) {
        this.srcFile = srcFile;
        this.width = width;
        this.pageIndex = pageIndex;
    }

    @SuppressWarnings("unchecked")
    public ImageSaveInfo(File srcFile, float width, Pair<Integer, Integer>[] pageRange) {
        this.srcFile = srcFile;
        this.width = width;
        this.pageRange = pageRange;
    }

    /**
     * get source file
     * 
     * @return File source file
     */
    public File getSrcFile() {
        return srcFile;
    }

    /**
     * set source file
     * 
     * @param srcFile Source File
     */
    public void setSrcFile(File srcFile) {
        this.srcFile = srcFile;
    }

    /**
     * get dpi
     * 
     * @return int dpi
     */
    public int getDpi() {
        return dpi;
    }

    /**
     * set dpi
     * 
     * @param dpi dpi
     */
    public void setDpi(int dpi) {
        this.dpi = dpi;
    }

    /**
     * get width
     * 
     * @return float width
     */
    public float getWidth() {
        return width;
    }

    /**
     * set width
     * 
     * @param width width
     */
    public void setWidth(float width) {
        this.width = width;
    }

    /**
     * get image height
     * 
     * @return float image height
     */
    public float getHeight() {
        return height;
    }

    /**
     * set image height
     * 
     * @param height image height
     */
    public void setHeight(float height) {
        this.height = height;
    }

    /**
     * get page index
     * 
     * @return int[] page index
     */
    public int[] getPageIndex() {
        return pageIndex;
    }

    /**
     * set page index
     * 
     * @param pageIndex page index
     */
    public void setPageIndex(int[] pageIndex) {
        this.pageIndex = pageIndex;
    }

    /**
     * get page range
     * 
     * @return Pair[] page range
     */
    public Pair<Integer, Integer>[] getPageRange() {
        return pageRange;
    }

    /**
     * set page range
     * 
     * @param pageRange page range
     */
    public void setPageRange(Pair<Integer, Integer>[] pageRange) {
        this.pageRange = pageRange;
    }
}
