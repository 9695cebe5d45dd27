/*
 * Holds the picture for an ArchiveStamp, given either as bytes with a format string or as a file,
 * plus a target width and height.
 */
package com.yh.scofd.agent.wrapper.model;

import java.io.File;

public class ArchiveStampImage {

    private byte[] imageData;
    private String format;
    private double width, height;
    private File imageFile;
    private int dpi;

    /**
     * Leaves imageFile null; dpi stays 0 until setDpi is called.
     */
    public ArchiveStampImage(byte[] imageData, String format, double width, double height) {
        this.imageData = imageData;
        this.format = format;
        this.width = width;
        this.height = height;
    }

    /**
     * Leaves imageData and format null, so readers must check which source is set.
     */
    public ArchiveStampImage(File imageFile, double width, double height) {
        this.imageFile = imageFile;
        this.width = width;
        this.height = height;
    }

    public byte[] getImageData() {
        return imageData;
    }

    public String getFormat() {
        return format;
    }

    public double getWidth() {
        return width;
    }

    public double getHeight() {
        return height;
    }

    public File getImageFile() {
        return imageFile;
    }

    public int getDpi() {
        return dpi;
    }

    public void setDpi(int dpi) {
        this.dpi = dpi;
    }
}
