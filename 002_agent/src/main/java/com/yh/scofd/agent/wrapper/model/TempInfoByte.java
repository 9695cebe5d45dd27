/*
 * Describes a fill, drawn either from binary image data or from a colour string, with its size,
 * resolution, size unit, opacity and optional pattern tiling. The field initialisers supply
 * defaults (dpi 96, alpha 255, reflect method Normal). The guarded constructors replace a default
 * only with an argument in range. Width and height are the only values that can change after
 * construction.
 */
package com.yh.scofd.agent.wrapper.model;

import com.yh.scofd.agent.BytesFile;

public class TempInfoByte {
	private BytesFile bytesFile;
	/**
	 * Kept when a guarded constructor receives dpi of 0 or less; for example dpi -1 leaves 96.
	 */
	private int dpi = 96;
	private float width;
	private float height;
	private boolean mmUnit;
	/**
	 * The guarded constructors store alpha only when it lies strictly between 0 and 255; passing 0
	 * or 300 keeps 255, while 128 is stored.
	 */
	private int alpha = 255;
	private String colorVal;
	private boolean isPattern = false;
	private float patternWidth;
	private float patternHeight;
	private String reflectMethod = "Normal";
	
	/**
	 * Stores dpi without the positivity check and leaves mmUnit false, so the integer width and
	 * height are not treated as millimetres.
	 */
	public TempInfoByte(BytesFile bytesFile, int dpi, int width, int height) {
		this.bytesFile = bytesFile;
		this.dpi = dpi;
		this.width = width;
		this.height = height;
	}
	
	/**
	 * Marks the sizes as millimetres and keeps the default dpi of 96.
	 */
	public TempInfoByte(BytesFile bytesFile, float width, float height) {
		this.bytesFile = bytesFile;
		this.width = width;
		this.height = height;
		this.mmUnit = true;
	}
	
	public TempInfoByte(BytesFile bytesFile, int dpi, float width, float height, boolean mmUnit, int alpha) {
		this.bytesFile = bytesFile;
		if (dpi > 0) {
			this.dpi = dpi;
		}
		// A width of 0 or less is ignored, so the field keeps its initial 0.
		if (width > 0)
			this.width = width;
		if (height > 0)
			this.height = height;
		this.mmUnit = mmUnit;
		if (alpha > 0 && alpha < 255)
			this.alpha = alpha;
	}
	
	/**
	 * Colour-fill variant: bytesFile stays null and colorVal carries the fill instead.
	 */
	public TempInfoByte(String colorVal, int dpi, float width, float height, boolean mmUnit, int alpha) {
		if (dpi > 0) {
			this.dpi = dpi;
		}
		if (width > 0)
			this.width = width;
		if (height > 0)
			this.height = height;
		this.mmUnit = mmUnit;
		if (alpha > 0 && alpha < 255)
			this.alpha = alpha;

		this.colorVal = colorVal;
	}
	
	/**
	 * 构建图案对象
	 * @param bytesFile 图案的二进制文件数据
	 * @param dpi 
	 * @param width 对象的实际宽度
	 * @param height 对象的实际高度
	 * @param mmUnit  width、height字段是否为毫米单位
	 * @param alpha 透明度
	 * @param patternWidth 图案宽度
	 * @param patternHeight 图案高度
	 * @param reflectMethod 图案的反射方式，为null时使用Normal
	 */
	public TempInfoByte(BytesFile bytesFile, int dpi, float width, float height, boolean mmUnit, int alpha,  float patternWidth, float patternHeight, String reflectMethod) {
		this.bytesFile = bytesFile;
		if (dpi > 0) {
			this.dpi = dpi;
        }
		if (width > 0)
			this.width = width;
		if (height > 0)
			this.height = height;
		this.mmUnit = mmUnit;
		if (alpha > 0 && alpha < 255)
			this.alpha = alpha;
		
		// Unlike width and height, the pattern sizes are stored with no positivity check.
		this.patternWidth = patternWidth;
		this.patternHeight = patternHeight;
		
		if (reflectMethod != null)
			this.reflectMethod = reflectMethod;
		
		// Only this constructor sets the pattern flag, so isPattern() is false for every other
		// overload.
		this.isPattern = true;
	}

	public BytesFile getBytesFile() {
		return bytesFile;
	}

	public int getDpi() {
		return dpi;
	}

	public float getWidth() {
		return width;
	}

	public float getHeight() {
		return height;
	}
	
	public void setWidth(float width) {
		this.width = width;
	}
	
	public void setHeight(float height) {
		this.height = height;
	}
	
	public boolean isMmUnit() {
		return mmUnit;
	}

	public int getAlpha() {
		return alpha;
	}

	public String getColorVal() {
		return colorVal;
	}
	
	public boolean isPattern() {
		return this.isPattern;
	}

	public float getPatternWidth() {
		return patternWidth;
	}

	public float getPatternHeight() {
		return patternHeight;
	}

	public String getReflectMethod() {
		return reflectMethod;
	}
}
