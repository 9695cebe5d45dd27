package com.yh.scofd.agent.wrapper.model;

import com.yh.scofd.agent.wrapper.PackEntry;

import java.io.InputStream;

/**
 * 印章图片
 *
 */
public class SealImage {

    /** 印章ID **/
    private String    sealID;

    /** 印章图片字节集 **/
    private PackEntry data;

    /** 图片缩放宽度 **/
    private float     width;

    /** 图片缩放高度 **/
    private float     height;

    /**
     * 印章图片
     *
     * @param sealID 印章ID
     * @param data 印章图片数据
     * @param width 图片缩放宽度
     * @param height 图片缩放高度
     */
    public SealImage(String sealID, InputStream data, float width, float height) {

        this(sealID, PackEntry.wrap(data), width, height);
    }

    /**
     * 印章图片
     *
     * @param sealID 印章ID
     * @param data 印章图片数据
     * @param width 图片缩放宽度
     * @param height 图片缩放高度
     */
    public SealImage(String sealID, PackEntry data, float width, float height) {

        this.sealID = sealID;
        this.data = data;
        this.width = width;
        this.height = height;
    }

    /**
     * get 印章ID
     *
     * @return String 印章ID
     */
    public String getSealID() {

        return sealID;
    }

    /**
     * get 印章图片字节集
     *
     * @return PackEntry 印章图片字节集
     */
    public PackEntry getData() {

        return data;
    }

    /**
     * get 图片缩放宽度
     *
     * @return float 图片缩放宽度
     */
    public float getWidth() {

        return width;
    }

    /**
     * get 图片缩放高度
     *
     * @return float 图片缩放高度
     */
    public float getHeight() {

        return height;
    }

}
