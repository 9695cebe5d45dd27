/*
 * Carries the inputs for one attachment: type, title, a content stream, a visibility flag, a
 * custom-file-name flag and a usage string. The stream is stored as given; this class neither
 * reads nor closes it.
 */
package com.yh.scofd.agent.wrapper.model;

import java.io.InputStream;

public class AttachmentInfo {
	
	private String type;
	
	private String title;
	private InputStream inputStream;
	private boolean visible;

	// 是否自定义文件名称
	private boolean customFileName;
	
	/*
	 * 用途
	 */
	private String usage;
	
	/**
	 * Leaves customFileName false and usage null.
	 */
	public AttachmentInfo(String type, String title, InputStream inputStream, boolean visible) {
		super();
		this.type = type;
		this.title = title;
		this.inputStream = inputStream;
		this.visible = visible;
	}

	/**
	 * Same as the four-argument form plus the custom-file-name flag; usage stays null until
	 * setUsage is called.
	 */
	public AttachmentInfo(String type, String title, InputStream inputStream, boolean visible, boolean customFileName) {
		super();
		this.type = type;
		this.title = title;
		this.inputStream = inputStream;
		this.visible = visible;
		this.customFileName = customFileName;
	}

	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public InputStream getInputStream() {
		return inputStream;
	}
	public void setInputStream(InputStream inputStream) {
		this.inputStream = inputStream;
	}
	public boolean isVisible() {
		return visible;
	}
	public void setVisible(boolean visible) {
		this.visible = visible;
	}
	public boolean isCustomFileName() {
		return customFileName;
	}

	public void setCustomFileName(boolean customFileName) {
		this.customFileName = customFileName;
	}

	public String getUsage() {
		return usage;
	}

	public void setUsage(String usage) {
		this.usage = usage;
	}
	
}
