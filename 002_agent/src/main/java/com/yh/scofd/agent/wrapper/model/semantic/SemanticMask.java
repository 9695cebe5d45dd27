/*
 * Holds the settings for hiding or replacing one named semantic item: replacement text, mask or
 * replace mode, mask color, keywords to match, and whether the keywords are plain text or regular
 * expressions. Fields start with defaults ("*", REPLACE, "#000000", NORMAL) and change through
 * setters. validate() then checks the result and restores a null replacement to "*".
 */
package com.yh.scofd.agent.wrapper.model.semantic;

/**
 * <b>说明：</b><br/>
 * 语义项遮挡/替换参数POJO类。<br/>
 * <br/>
 * <b>父节点：</b>无 <br/>
 * <br/>
 * <b>子节点：</b>无 <br/>
 */
public class SemanticMask {

    // 语义名称（如手机号、USCC）
    private String semanticName;

    // 遮挡字符（默认*）
    private String replacement = "*";

    // 遮挡模式：遮挡或替换（默认替换）
    private MaskMode maskMode = MaskMode.REPLACE;

    // 遮挡颜色：#RRGGBB格式（如#FF0000红色）
    private String maskColor = "#000000";

    // 替换关键字列表（如["13*", " 地址*"]）
    private String[] keywords;

    // 关键字匹配模式：普通或正则
    private KeywordMatchMode keywordMatchMode = KeywordMatchMode.NORMAL;

    /**
     * 有参构造函数
     *
     * @param semanticName 语义名称
     */
    public SemanticMask(String semanticName) {
        this.semanticName = semanticName;
    }

    /**
     * 遮挡模式枚举
     */
    public enum MaskMode {

        /**
         * 遮挡
         */
        MASK,

        /**
         * 替换
         */
        REPLACE

    }

    /**
     * 关键字匹配模式枚举
     */
    public enum KeywordMatchMode {

        /**
         * 普通
         */
        NORMAL,

        /**
         * 正则
         */
        REGEX

    }

    /**
     * 参数校验（确保遮挡/替换规则有效）
     */
    public void validate() {
        // A null name fails, and so does a name of only whitespace such as "  ".
        if (semanticName == null || semanticName.trim().isEmpty()) {
            throw new IllegalArgumentException("语义项名称semanticName不能为空");
        }
        // 遮挡颜色校验（仅遮挡模式生效，确保是合法#RRGGBB）
        if (maskMode == MaskMode.MASK) {
            // The color is checked only in MASK mode, so in REPLACE mode any color string is kept
            // unchecked. Surrounding spaces are trimmed only for this check, and the stored value
            // keeps them.
            String color = maskColor.trim();
            // The color must be "#" plus exactly six hex digits in either case: "#ff0000" passes,
            // while "#F00" and "FF0000" fail.
            boolean isHex = color.matches("^#[0-9A-Fa-f]{6}$");
            if (!isHex) {
                throw new IllegalArgumentException("遮挡颜色maskColor格式错误，支持#RRGGBB格式颜色值（如#FF0000）");
            }
        }
        // 遮挡字符默认值填充
        if (replacement == null) {
            // Only null is replaced here. An empty string stays empty.
            replacement = "*";
        }
    }

    public String getSemanticName() {
        return semanticName;
    }

    public void setSemanticName(String semanticName) {
        this.semanticName = semanticName;
    }

    public String getReplacement() {
        return replacement;
    }

    public void setReplacement(String replacement) {
        this.replacement = replacement;
    }

    public MaskMode getMaskMode() {
        return maskMode;
    }

    public void setMaskMode(MaskMode maskMode) {
        this.maskMode = maskMode;
    }

    public String getMaskColor() {
        return maskColor;
    }

    public void setMaskColor(String maskColor) {
        this.maskColor = maskColor;
    }

    public String[] getKeywords() {
        return keywords;
    }

    public void setKeywords(String[] keywords) {
        this.keywords = keywords;
    }

    public KeywordMatchMode getKeywordMatchMode() {
        return keywordMatchMode;
    }

    public void setKeywordMatchMode(KeywordMatchMode keywordMatchMode) {
        this.keywordMatchMode = keywordMatchMode;
    }

}
