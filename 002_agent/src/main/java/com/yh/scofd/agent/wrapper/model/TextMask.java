/*
 * Describes one text-masking rule: a keyword, the text that replaces it, the mode applied, a
 * colour for the masked text and a case-insensitivity flag. Every value is fixed by the single
 * constructor and only read through getters. Nothing is validated, so null arguments are stored as
 * given.
 */
package com.yh.scofd.agent.wrapper.model;

/**
 * 文本掩码类
 */
public class TextMask {
    /**
     * 关键词
     */
    private String keyword;
    /**
     * 替换文本
     */
    private  String replacement;
    /**
     * 掩码方式
     */
    private MaskMode maskMode;
    /**
     * 掩码字体颜色
     */
    private String color;
    /**
     * 掩码忽略大小写
     */
    private boolean ignoreCase;

    public String getReplacement() {
        return replacement;
    }

    public MaskMode getMaskMode() {
        return maskMode;
    }

    public String getColor() {
        return color;
    }

    public boolean isIgnoreCase() {
        return ignoreCase;
    }

    public String getKeyword() {
        return keyword;
    }

    /**
     * Selects how the keyword is treated: replaced by the replacement text, masked, or replaced in
     * full as a single keyword.
     */
    public enum MaskMode{
        /**
         *关键词替换
         */
        REPLACE,
        /**
         *关键词掩码
         */
        MASK,
        /**
         *单个关键词全替换
         */
        ALL;
    }

    public TextMask(String keyword, String replacement, MaskMode maskMode, String color, boolean ignoreCase) {
        this.replacement = replacement;
        this.maskMode = maskMode;
        this.color = color;
        this.ignoreCase = ignoreCase;
        this.keyword = keyword;
    }
}
