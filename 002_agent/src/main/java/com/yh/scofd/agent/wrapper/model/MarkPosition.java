package com.yh.scofd.agent.wrapper.model;

import com.yh.scofd.agent.wrapper.Const;

/**
 * 标记位置
 */
public class MarkPosition {

    /**
     * 从原始文档的第一页到最后一页
     */
    public static final int INDEX_ALL[] = new int[0];

    private float x;

    private float y;

    private float width;

    private float height;

    private int index[];

    /**
     * 从原始文档剪切的页面
     */
    @SuppressWarnings("unchecked")
    private Pair<Integer, Integer>[] pages;

    private boolean isPattern;

    /**
     * 颜色(16位)
     */
    private String color;

    /**
     * 是否在内容区域
     */
    private boolean inContent;

    /**
     * 页面参考
     */
    private Const.PageSizeReference pageSizeReference;

    /**
    * 水印缩放比例
    */
    private double scale;

    /**
     * 水印缩放方式
     */
    private Const.WaterMarkScaleType scaleType = Const.WaterMarkScaleType.AUTO;

    /**
     * 水印、智童印、印悦图常量
     * 
     * @param index 必填，用于标记的页面范围
     */
    public MarkPosition(int index[]) {

        this.index = index;
    }

    /**
     * 以平铺模式打上水印、智童印、印悦图常量
     * 
     * @param index 必填，用于标记的页面范围
     * @param type 必填，平铺的样式
     */
    public MarkPosition(int[] index, Const.PatternType type) {

        this.index = index;
        this.isPattern = true;
        if (type.value() == null || type.value().length != 2) {
            return;
        }
        this.width = type.value()[0];
        this.height = type.value()[1];
    }

    /**
     * 水印、智童印、印悦图常量
     * 
     * @param width 标记宽度
     * @param height 标记高度
     * @param index 必填，用于标记的页面范围
     */
    public MarkPosition(float width, float height, int index[]) {

        this.width = width;
        this.height = height;
        this.index = index;
    }

    /**
     * 水印、智童印、印悦图常量
     * 
     * @param x 标记的x坐标
     * @param y 标记的y坐标
     * @param width 标记宽度
     * @param height 标记高度
     * @param index 必填，用于标记的页面范围
     */
    public MarkPosition(float x, float y, float width, float height, int index[]) {

        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.index = index;
    }

    /**
     * 水印、智童印、印悦图常量
     * 
     * @param x 标记的x坐标
     * @param y 标记的y坐标
     * @param width 标记宽度
     * @param height 标记高度
     * @param pages 必填，用于标记的页面范围
     */
    @SuppressWarnings("unchecked")
    public MarkPosition(float x, float y, float width, float height, Pair... pages) {

        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.pages = pages;
    }

    /**
     * 水印、智童印、印悦图常量
     * 
     * @param x 标记的x坐标
     * @param y 标记的y坐标
     * @param width 标记宽度
     * @param height 标记高度
     * @param index 必填，用于标记的页面范围
     * @param pages 用于标记的页面范围(Pair的From - To)
     */
    @SuppressWarnings("unchecked")
    public MarkPosition(float x, float y, float width, float height, int[] index, Pair... pages) {

        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.index = index;
        this.pages = pages;
    }

    /**
     * 水印、智童印常量
     * 
     * @param x 标记的x坐标
     * @param y 标记的y坐标
     * @param width 标记宽度
     * @param height 标记高度
     * @param color 颜色(16位)
     */
    public MarkPosition(float x, float y, float width, float height, String color) {

        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.color = color;
    }

    public float getX() {

        return x;
    }

    public float getY() {

        return y;
    }

    public float getWidth() {

        return width;
    }

    public float getHeight() {

        return height;
    }

    /**
     * 用于标记的页面索引
     * 
     * @return int[] 用于标记的页面范围
     */
    public int[] getIndex() {

        return index;
    }

    /**
     * 用于标记的页面区间，设置的是多少到多少页
     * 
     * @return page 用于标记的页面范围(Pair的From - To)
     */
    @SuppressWarnings("unchecked")
    public Pair<Integer, Integer>[] getPages() {

        return pages;
    }

    /**
     * 是否平铺
     * 
     * @return boolean 是否平铺
     */
    public boolean isPattern() {

        return isPattern;
    }

    /**
     * 颜色
     * 
     * @return String(16位颜色信息)
     */
    public String getColor() {
    
        return color;
    }

    /**
     * 颜色(16位)
     * 
     * @param color 颜色
     */
    public void setColor(String color) {
    
        this.color = color;
    }

    /**
     * 是否在内容区域
     * 
     * @return boolean 是否在内容区域
     */
    public boolean isInContent() {
    
        return inContent;
    }

    /**
     * 设置是否对在内容区域添加标记
     * 
     * @param inContent 是否在内容区域
     */
    public void setInContent(boolean inContent) {
    
        this.inContent = inContent;
    }

    /**
     * 页面参考
     * 
     * @return 页面参考
     */
    public Const.PageSizeReference getPageSizeReference() {
    
        return pageSizeReference;
    }

    /**
     * 设置页面参考
     * 
     * @param pageSizeReference 页面参考
     */
    public void setPageSizeReference(Const.PageSizeReference pageSizeReference) {
    
        this.pageSizeReference = pageSizeReference;
    }

    /**
     * 水印缩放比例
     * 
     * @param scale 缩放比例
     */
    public void setScale(double scale) {
        this.scale = scale;
    }

    /**
     * 水印缩放比例，支持单边缩放
     * 
     * @param scale 缩放比例
     * @param scaleType 缩放方式
     */
    public void setScale(double scale, Const.WaterMarkScaleType scaleType) {
        this.scale = scale;
        this.scaleType = scaleType;
    }

    /**
     * 水印缩放比例
     * @return double
     */
    public double getScale() {
        return scale;
    }

    /**
     * 水印缩放方式
     * @return WaterMarkScaleType
     */
    public Const.WaterMarkScaleType getScaleType() {
        return scaleType;
    }
}
