/*
 * Text watermark options built on SimpleTextInfo, which receives the font name, size and color.
 * The shorter constructors chain to the full one, defaulting color to null, rotate to 0 and tiled
 * to false. All three of this class's own fields are final.
 */
package com.yh.scofd.agent.wrapper.model;

/**
 * 文字水印
 */
public class TextInfo extends SimpleTextInfo {
    private final String text;
    private final int rotate;
    private final boolean tiled;

    public TextInfo(String text, String fontName, float fontSize) {
        this(text, fontName, fontSize, null);
    }

    public TextInfo(String text, String fontName, float fontSize, String color) {
        this(text, fontName, fontSize, color, 0);
    }

    public TextInfo(String text, String fontName, float fontSize, String color, int rotate) {
        this(text, fontName, fontSize, color, rotate, false);
    }

    public TextInfo(String text, String fontName, float fontSize, String color, int rotate, boolean tiled) {
        super(fontName, fontSize, color);
        this.text = text;
        this.rotate = rotate;
        this.tiled = tiled;
    }
}
