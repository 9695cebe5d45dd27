/*
 * Adds placement options to SimpleImageInfo: tiling, printability, visibility, rotation and
 * alignment. The short constructors chain down to the six-argument one, so ImageInfo(type, data)
 * ends up with alpha 255, tiled false, printable and visible true, and rotate 0. Both alignments
 * start as Absolute, and this class has setters only for tiled and the two alignments.
 */
package com.yh.scofd.agent.wrapper.model;

import com.yh.scofd.agent.wrapper.Const;

import java.io.InputStream;

public class ImageInfo extends SimpleImageInfo {

    private boolean tiled, printable, visible;

    private int rotate;

    private Const.XAlign xAlign = Const.XAlign.Absolute;
    private Const.YAlign yAlign = Const.YAlign.Absolute;

    public ImageInfo(String type, InputStream data) {
        this(type, data, 255);
    }

    public ImageInfo(String type, InputStream data, int alpha) {
        this(type, data, alpha, false);
    }

    /**
     * Goes through the five-argument constructor with tiled false, which is the path that stores
     * rotate.
     */
    public ImageInfo(String type, InputStream data, int alpha, int rotate) {
        this(type, data, alpha, false, rotate);
    }

    public ImageInfo(String type, InputStream data, int alpha, boolean tiled) {
        this(type, data, alpha, tiled, true, true);
    }

    /**
     * The six-argument constructor has no rotate parameter, so rotate is assigned after
     * delegation.
     */
    public ImageInfo(String type, InputStream data, int alpha, boolean tiled, int rotate) {
        this(type, data, alpha, tiled, true, true);
        this.rotate = rotate;
    }

    public ImageInfo(String type, InputStream data, int alpha, boolean tiled, boolean printable, boolean visible) {
        super(type, data, alpha);
        this.tiled = tiled;
        this.printable = printable;
        this.visible = visible;
    }

    /**
     * The forms that take dpi, width and height pass them to the superclass and leave rotate at 0.
     */
    public ImageInfo(String type, InputStream data, int dpi, float width, float height, int alpha, boolean tiled, boolean printable,
                     boolean visible) {
        super(type, data, dpi, width, height, alpha);
        this.tiled = tiled;
        this.printable = printable;
        this.visible = visible;
    }

    /**
     * Same as the previous form, with printable and visible fixed to true.
     */
    public ImageInfo(String type, InputStream data, int dpi, float width, float height, int alpha, boolean tiled) {
        super(type, data, dpi, width, height, alpha);
        this.tiled = tiled;
        this.printable = true;
        this.visible = true;
    }

    public boolean isTiled() {
        return tiled;
    }

    public boolean isPrintable() {
        return printable;
    }

    public boolean isVisible() {
        return visible;
    }

    public int getRotate() {
        return rotate;
    }

    public Const.XAlign getxAlign() {
        return xAlign;
    }

    public void setxAlign(Const.XAlign xAlign) {
        this.xAlign = xAlign;
    }

    public void setyAlign(Const.YAlign yAlign) {
        this.yAlign = yAlign;
    }

    public Const.YAlign getyAlign() {
        return yAlign;
    }

    public void setTiled(boolean tiled) {
        this.tiled = tiled;
    }
}
