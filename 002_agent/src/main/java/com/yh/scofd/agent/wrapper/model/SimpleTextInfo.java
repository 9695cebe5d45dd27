/*
 * Carries a font name, a text size and a colour string for plain text; the constructor sets them
 * once and they are only read through getters afterwards.
 */
package com.yh.scofd.agent.wrapper.model;

public class SimpleTextInfo {
	/**
	 * 字体名称
	 */
	private String fontName;
	/**
	 * 字体大小
	 */
	private float textSize;
	/**
	 * 字体颜色，值#000000 #ffffff等
	 */
	private String color;
	
	 public SimpleTextInfo(String fontName, float textSize, String color) {
		this.fontName = fontName;
		this.textSize = textSize;
		this.color = color;
	}

	public String getFontName() {
		return fontName;
	}

	public float getTextSize() {
		return textSize;
	}

	public String getColor() {
		return color;
	}
}
