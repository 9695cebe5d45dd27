/*
 * Holds the layout settings for a catalog page: the font, size, colour, spacing and margins of the
 * title and of the content lines, the page size, a wrap flag and a title alignment. Every field
 * except the title alignment starts with a default, so a freshly constructed instance is usable
 * without calling any setter. The getters and setters read and write the fields directly, with no
 * validation and no link between fields. Whatever values are set are therefore passed on unchanged
 * to the code that reads this style.
 */
package com.yh.scofd.agent.wrapper.model.catelog;

import com.yh.scofd.agent.wrapper.Const;

/**
 * <b>说明：</b><br/>
 * 目录样式类。<br/>
 * <br/>
 * <b>子节点：</b>无 <br/>
 */
public class CatalogStyle {
    /**
     * 是否换行。
     * 默认value：false
     */
    private boolean catalogContentWrap;

    /**
     * 目录标题字体
     * 默认value：黑体
     */
    private String catalogTitleFont = "黑体";

    /**
     * 目录标题字体大小
     * 默认value：8
     */
    private float catalogTitleFontSize = 8f;

    /**
     * 目录标题字体颜色
     * 默认value：#000000
     */
    private String catalogTitleFontColor = "#000000";

    /**
     * 目录标题内容间距
     * 默认value：0f
     */
    private float catalogTitleSpace = 0f;

    /**
     * 目录标题上边距
     * 默认value：10
     */
    private float catalogTitleMarginTop = 10f;

    /**
     * 目录标题下边距
     * 默认value：10f
     */
    private float catalogTitleMarginBottom = 10f;

    /**
     * 目录标题位置
     */
    private Const.XAlign catalogTitlePosition;

    /**
     * 页宽
     * 默认value：210f
     */
    private float pageWidth = 210f;

    /**
     * 页高
     * 默认value：297f
     */
    private float pageHeight = 297f;

    /**
     * 目录内容字体
     * 默认value：黑体
     */
    private String catalogContentFont = "黑体";

    /**
     * 目录内容字体大小
     * 默认value：4f
     */
    private float catalogContentFontSize = 4f;

    /**
     * 目录内容字体颜色
     * 默认value：#000000
     */
    private String catalogContentFontColor = "#000000";

    /**
     * 目录内容行间距
     * 默认value：4f
     */
    private float catalogContentLineSpace = 4f;

    /**
     * 页左边距
     * 默认value：10f
     */
    private float pageMarginLeft = 10f;

    /**
     * 页右边距
     * 默认value：10f
     */
    private float pageMarginRight = 10f;

    /**
     * 页上边距
     * 默认value：10f
     */
    private float pageMarginTop = 10f;

    /**
     * 页下边距
     * 默认value：10f
     */
    private float pageMarginBottom = 10f;

    /**
     * The flag is a primitive with no initializer, so it reads false until setCatalogContentWrap
     * is called.
     */
    public boolean isCatalogContentWrap() {
        return catalogContentWrap;
    }

    public void setCatalogContentWrap(boolean catalogContentWrap) {
        this.catalogContentWrap = catalogContentWrap;
    }

    public String getCatalogTitleFont() {
        return catalogTitleFont;
    }

    /**
     * The font name is stored as given, including null or blank text. Nothing here checks that
     * such a font exists.
     */
    public void setCatalogTitleFont(String catalogTitleFont) {
        this.catalogTitleFont = catalogTitleFont;
    }

    public float getCatalogTitleFontSize() {
        return catalogTitleFontSize;
    }

    /**
     * Sizes are plain floats with no range check, so zero or negative values are kept as they are.
     */
    public void setCatalogTitleFontSize(float catalogTitleFontSize) {
        this.catalogTitleFontSize = catalogTitleFontSize;
    }

    public String getCatalogTitleFontColor() {
        return catalogTitleFontColor;
    }

    /**
     * A colour string keeps whatever format the caller supplies. The defaults use the six-digit
     * hex form "#000000".
     */
    public void setCatalogTitleFontColor(String catalogTitleFontColor) {
        this.catalogTitleFontColor = catalogTitleFontColor;
    }

    public float getCatalogTitleSpace() {
        return catalogTitleSpace;
    }

    /**
     * The title space defaults to 0, while the title top and bottom margins each default to 10.
     */
    public void setCatalogTitleSpace(float catalogTitleSpace) {
        this.catalogTitleSpace = catalogTitleSpace;
    }

    public float getCatalogTitleMarginTop() {
        return catalogTitleMarginTop;
    }

    public void setCatalogTitleMarginTop(float catalogTitleMarginTop) {
        this.catalogTitleMarginTop = catalogTitleMarginTop;
    }

    public float getCatalogTitleMarginBottom() {
        return catalogTitleMarginBottom;
    }

    public void setCatalogTitleMarginBottom(float catalogTitleMarginBottom) {
        this.catalogTitleMarginBottom = catalogTitleMarginBottom;
    }

    /**
     * This is the only field with no default, so this returns null until setCatalogTitlePosition
     * is called.
     */
    public Const.XAlign getCatalogTitlePosition() {
        return catalogTitlePosition;
    }

    public void setCatalogTitlePosition(Const.XAlign catalogTitlePosition) {
        this.catalogTitlePosition = catalogTitlePosition;
    }

    public float getPageWidth() {
        return pageWidth;
    }

    /**
     * Width and height are independent fields, so setting one neither rescales the other nor
     * adjusts the margins.
     */
    public void setPageWidth(float pageWidth) {
        this.pageWidth = pageWidth;
    }

    public float getPageHeight() {
        return pageHeight;
    }

    public void setPageHeight(float pageHeight) {
        this.pageHeight = pageHeight;
    }

    public String getCatalogContentFont() {
        return catalogContentFont;
    }

    public void setCatalogContentFont(String catalogContentFont) {
        this.catalogContentFont = catalogContentFont;
    }

    public float getCatalogContentFontSize() {
        return catalogContentFontSize;
    }

    /**
     * The content size defaults to 4, half of the title's default size of 8.
     */
    public void setCatalogContentFontSize(float catalogContentFontSize) {
        this.catalogContentFontSize = catalogContentFontSize;
    }

    public String getCatalogContentFontColor() {
        return catalogContentFontColor;
    }

    public void setCatalogContentFontColor(String catalogContentFontColor) {
        this.catalogContentFontColor = catalogContentFontColor;
    }

    public float getCatalogContentLineSpace() {
        return catalogContentLineSpace;
    }

    /**
     * The line space defaults to 4, the same as the default content font size.
     */
    public void setCatalogContentLineSpace(float catalogContentLineSpace) {
        this.catalogContentLineSpace = catalogContentLineSpace;
    }

    public float getPageMarginLeft() {
        return pageMarginLeft;
    }

    /**
     * The four page margins each default to 10 and are set separately. None of them is compared
     * with the page width or height, so margins larger than the page are stored without error.
     */
    public void setPageMarginLeft(float pageMarginLeft) {
        this.pageMarginLeft = pageMarginLeft;
    }

    public float getPageMarginRight() {
        return pageMarginRight;
    }

    public void setPageMarginRight(float pageMarginRight) {
        this.pageMarginRight = pageMarginRight;
    }

    public float getPageMarginTop() {
        return pageMarginTop;
    }

    public void setPageMarginTop(float pageMarginTop) {
        this.pageMarginTop = pageMarginTop;
    }

    public float getPageMarginBottom() {
        return pageMarginBottom;
    }

    public void setPageMarginBottom(float pageMarginBottom) {
        this.pageMarginBottom = pageMarginBottom;
    }
}
