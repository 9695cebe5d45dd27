package com.yh.scofd.agent.wrapper.model;

public class Media {

    /**
     * 页面ID
     */
    private Integer pageID;

    /**
     * 多媒体名称
     */
    private String name;

    /**
     * 多媒体数据
     */
    private byte[] data;

    /**
     * 多媒体格式
     */
    private String format;

    /**
     * 多媒体缩略图数据
     */
    private byte[] thumbnailData;

    /**
     * 多媒体缩略图URL
     */
    private String thumbnailUrl;

    /**
     * 多媒体
     * 
     * @param pageID 页面ID
     * @param name 多媒体名称
     * @param data 多媒体数据
     * @param format 多媒体格式
     */
    public Media(Integer pageID, String name, byte[] data, String format) {

        this.pageID = pageID;
        this.name = name;
        this.data = data;
        this.format = format;
    }

    /**
     * 多媒体
     * 
     * @param pageID 页面ID
     * @param name 多媒体名称
     * @param data 多媒体数据
     * @param format 多媒体格式
     * @param thumbnailData 多媒体缩略图数据
     */
    public Media(Integer pageID, String name, byte[] data, String format, byte[] thumbnailData) {

        this.pageID = pageID;
        this.name = name;
        this.data = data;
        this.format = format;
        this.thumbnailData = thumbnailData;
    }

    /**
     * 多媒体
     * 
     * @param pageID 页面ID
     * @param name 多媒体名称
     * @param data 多媒体数据
     * @param format 多媒体格式
     * @param thumbnailUrl 多媒体缩略图URL
     */
    public Media(Integer pageID, String name, byte[] data, String format, String thumbnailUrl) {

        this.pageID = pageID;
        this.name = name;
        this.data = data;
        this.format = format;
        this.thumbnailUrl = thumbnailUrl;
    }

    /**
     * 页面ID
     * 
     * @return Integer
     */
    public Integer getPageID() {
        return pageID;
    }

    /**
     * 多媒体名称
     * 
     * @return String
     */
    public String getName() {
        return name;
    }

    /**
     * 多媒体数据
     * 
     * @return byte[]
     */
    public byte[] getData() {
        return data;
    }

    /**
     * 多媒体格式
     * 
     * @return String
     */
    public String getFormat() {
        return format;
    }

    /**
     * 多媒体缩略图数据
     * 
     * @return byte[]
     */
    public byte[] getThumbnailData() {
        return thumbnailData;
    }

    /**
     * 多媒体缩略图URL
     * 
     * @return String
     */
    public String getThumbnailUrl() {
        return thumbnailUrl;
    }
}
