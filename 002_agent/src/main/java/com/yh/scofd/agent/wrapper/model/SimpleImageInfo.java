package com.yh.scofd.agent.wrapper.model;

import java.io.File;
import java.io.InputStream;

public class SimpleImageInfo {
	private String type;
	private InputStream data;
	private File file;
	private int dpi = 96;
	private float width;
	private float height;
	private int alpha;
	
	/**
	 * 构建用于图片转换前的文件
	 * @param file
	 * @param dpi
	 */
	public SimpleImageInfo(File file, int dpi) {
		this.file = file;
		this.dpi = dpi;
	}
	
	/**
	 * 构建用于图片转换后的文件
	 * @param type
	 * @param data
	 * @param alpha
	 */
	public SimpleImageInfo(String type, InputStream data, int alpha) {
		this.type = type;
		this.data = data;
		this.alpha = alpha;
	}
	
	/**
	 * 构建用于图片转换后的文件
	 * @param type
	 * @param data
	 * @param dpi
	 * @param width
	 * @param height
	 * @param alpha
	 */
	public SimpleImageInfo(String type, InputStream data, int dpi, float width, float height, int alpha) {
		this.type = type;
		this.data = data;
		this.dpi = dpi;
		this.width = width;
		this.height = height;
		this.alpha = alpha;
	}
	
	public String getType() {
		return type;
	}

	public InputStream getData() {
		return data;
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
	
	public int getAlpha() {
		return alpha;
	}
	
	public File getFile() {
		return file;
	}
}
